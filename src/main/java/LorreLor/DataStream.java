package LorreLor;

/**
 * The encoder reads Data values of 32766 or more as lead-off.
 */
public class DataStream<T> {

    public short Data[][]; //channel index is the first parameter, sample index is the second parameter.
    public double SampleRate;
    public int NumChannels;
    public int NumSamples;
    public int Resolution;
    public int ProcessedSamples;
    public short Extr;
}
