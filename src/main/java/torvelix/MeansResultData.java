package torvelix;

/**
 * Result of a MEANS run: the interpretation text and the measurements in ms or degrees.
 */
public class MeansResultData {
    public String interpretation;
    public int RR;
    public int P;
    public int PR;
    public int QRS;
    public int QT;
    public int Pax;
    public int QRSax;
    public int Tax;
}
