/*
 * Carries the text and patient data that WriteRecordInfo turns into frames. A null or empty string
 * leaves its frame out, but the four device parts always produce a frame.
 */
package LorreLor;

public class MferEncoderParams {

    public String RecordType;
    public String RecordTypeInfo;
    public String ProductInfo;
    public String VersionString;

    public String RecorderName;
    public String RecorderSerial;
    public String FiltersInfo;
    public Patient Patient;

    public EcgRecord Record;
    public int StartOffset;
    public int EndOffset;
    public boolean ExportLeadoffAsZero;
    public boolean ExportRawEcg;
}
