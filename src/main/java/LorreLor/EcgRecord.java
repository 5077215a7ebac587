/*
 * Groups one ECG recording as public fields: processed and raw sample streams, pacemaker lists, a
 * lead-off value, channel names, and demo and real-time flags.
 */
package LorreLor;

import java.util.List;

public class EcgRecord {

    public boolean IsDemoRecord;
    public boolean IsRealTime;

    /// Data to be recorded.
    public DataStream<Short> Ecg;
    public  DataStream<Short> RawEcg;

    public List<Long>[] PacemakerRaw;
    public List<Long> Pacemaker;
    public short EcgExtrLeadOff;

    public String[] ChannelName;
}
