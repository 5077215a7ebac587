/*
 * Writes an ECG record as a stream of tag-length-value frames to a LittleEndianOutputStream. The
 * constructor writes the fixed header frames at once. WriteRecordInfo then appends device,
 * patient, waveform-type, time and filter frames, and WriteEcgData appends sampling, channel and
 * sample frames. All of them share one writer, so frames appear in call order. Every frame head
 * goes through WriteFrameHead, which the string and int helpers wrap. Exceptions are printed and
 * swallowed, so a failure partway through leaves a partly written stream and the caller gets no
 * error.
 */
package LorreLor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class MferEncoder {

    /**
     * Shared by every write method; the encoder never closes it, so the caller must.
     */
    LittleEndianOutputStream writer;
    /**
     * Tolerance WriteEcgData uses to decide whether 1000 divides evenly by the sample rate.
     */
    double Epsilon = 1.0E-06;

    /**
     * Chooses the resolution layout in WriteEcgData: true writes Resolution unchanged, false
     * writes 1e9 / Resolution.
     */
    boolean netECGEncoding;

    public MferEncoder(LittleEndianOutputStream writer, boolean netEcgEncoding) {
                try {
                    this.writer = writer;
                    this.netECGEncoding = netEcgEncoding;

                    // The preamble is fixed at 32 bytes: the 24-byte text is followed by 8 zero
                    // bytes from the padding loop.
                    WriteFrameHead(FrameTag.PRE_Preamble, 32);
                    byte[] byteSource = "MFR Standard 12leads ECG".getBytes("UTF-8");
                    writer.write(byteSource);
                    for (int i = byteSource.length; i < 32; i++)
                        writer.write(0);

                    WriteFrameHead(FrameTag.VER, 3);
                    writer.write(1);
                    writer.write(1);
                    writer.write(0);

                    WriteFrameHead(FrameTag.BLE_ByteArrangement, 1);
                    // The writer is little-endian on every host. Long frame lengths from
                    // intToByteArray are most significant byte first on every host.
                    writer.write(1);

                    // The 7-byte name fits under the 16-byte cap, so this frame's length byte is
                    // 7.
                    WriteStringFrame(FrameTag.TXC_CharacterCode, "UNICODE", 16);

                    WriteFrameHead(FrameTag.DTP_TypeOfData, 1);
                    writer.write(0);

                    WriteFrameHead(FrameTag.OFF_Offset, 1);
                    writer.write(0);

                    // Raw data.
                    WriteFrameHead(FrameTag.CMP_Compression, 1);
                    writer.write(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

    /**
     * Writes the tag byte, then the length. A negative size writes only 0x80, a size from 0 to 127
     * fits in one byte, and anything larger writes 0x84 followed by the four bytes of
     * intToByteArray, so 120000 becomes 0x84 00 01 D4 C0.
     */
    private void WriteFrameHead(FrameTag tag, int blockSize) {
                try {
                    writer.writeByte(tag.val);
                    if (blockSize < 0)
                        writer.writeByte(-128);
                    else if (blockSize < 128) {
                        writer.writeByte(blockSize);
                    } else {

                        writer.writeByte(128 + 4);
                        writer.write(intToByteArray(blockSize));

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
    /**
     * ByteBuffer defaults to big-endian, so this yields the same bytes as intToByteArray.
     */
    public byte[] intToBytes( int i )
    {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(i);
        return bb.array();
    }
    /**
     * A null or empty string writes no frame at all. Otherwise the UTF-8 bytes are cut to maxLen,
     * which can split a multi-byte character; a 20-byte value with maxLen 16 writes a frame of
     * length 16 holding its first 16 bytes.
     */
    private void WriteStringFrame(FrameTag tag, String stringValue, int maxLen) {
                try {

                    if (stringValue != null && !stringValue.isEmpty())
                {
                    byte[] byteSource = stringValue.getBytes("UTF-8");
                    if (byteSource.length > maxLen)
                    {
                        byte[] truncated = new byte[maxLen];
                        System.arraycopy(byteSource,0,truncated,0,maxLen);
                        byteSource = truncated;
                    }
                    WriteFrameHead(tag, byteSource.length);
                    writer.write(byteSource);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

    public void WriteRecordInfo (MferEncoderParams p) {
                try
                {
                    // String.format prints a null part as null and an empty part as nothing, so
                    // the joined text always has three carets and this frame is never left out.
                    WriteStringFrame(FrameTag.MAN_DeviceInfo, String.format("%s^%s^%s^%s", p.ProductInfo, p.VersionString, p.RecorderName, p.RecorderSerial), 128);

                    // A null or empty RecordTypeInfo leaves out the comment frame.
                    WriteStringFrame(FrameTag.NTE_Comment, p.RecordTypeInfo, 16);
                    // Taken once so that the age byte and the measurement-time frame refer to the
                    // same instant.
                    Date measurementTime = new Date(System.currentTimeMillis());
                    // Without a Patient, the name, ID, birth and gender frames are all left out.
                    if (p.Patient != null)
                    {
                        // First and last name joined by a caret, capped at 128 bytes; a null part
                        // prints as null.
                        WriteStringFrame(FrameTag.PNM_PatientName, String.format("%s^%s", p.Patient.FirstName, p.Patient.LastName), 128);
                        WriteStringFrame(FrameTag.PID_PatientID, p.Patient.UniqueId, 64);
                        // 7 bytes: age (1), zero (2), year (2), month (1), day (1). A null
                        // BirthDate writes no frame.
                        if (p.Patient.BirthDate != null)
                        {
                            WriteFrameHead(FrameTag.AGE_DateOfBirth, 7);
                            // Age in whole years at measurementTime, so it is one less while the
                            // birthday in that year is still ahead.
                            writer.writeByte(Patient.calculateAge(p.Patient.BirthDate, measurementTime));
                            writer.writeShort(0);
                            Calendar birthDay = Calendar.getInstance();
                            birthDay.setTime(p.Patient.BirthDate);
                            writer.writeShort(birthDay.get(Calendar.YEAR));
                            // Calendar months count from 0, hence the + 1.
                            writer.writeByte(birthDay.get(Calendar.MONTH) + 1);
                            writer.writeByte(birthDay.get(Calendar.DAY_OF_MONTH));
                        }

                        // Always written when a patient is present. Unspecified falls to 0. A null
                        // Gender throws in the switch, and the catch below swallows it, which
                        // skips the waveform-type, time and filter frames.
                        WriteFrameHead(FrameTag.SEX_Gender, 1);
                        switch (p.Patient.Gender)
                    {
                        case Male:
                            writer.writeByte(1);
                            break;
                        case Female:
                            writer.writeByte(2);
                            break;
                        default:
                            writer.writeByte(0);
                            break;
                    }
                    }
                    WriteFrameHead(FrameTag.WFM_TypeOfWaveForm, 1);
                    writer.write(1);

                    Calendar instance = Calendar.getInstance();
                    instance.setTime(measurementTime);

                    // 11 bytes: year (2), month, day, hour, minute and second (1 each),
                    // milliseconds (2), then two zero bytes.
                    WriteFrameHead(FrameTag.TIM_MeasurementTime, 11);
                    writer.writeShort(instance.get(Calendar.YEAR));
                    writer.writeByte(instance.get(Calendar.MONTH) + 1);
                    writer.writeByte(instance.get(Calendar.DAY_OF_MONTH));
                    writer.writeByte(instance.get(Calendar.HOUR_OF_DAY));
                    writer.writeByte(instance.get(Calendar.MINUTE));
                    writer.writeByte(instance.get(Calendar.SECOND));
                    writer.writeShort(instance.get(Calendar.MILLISECOND));
                    writer.writeShort(0);
                    // A null or empty FiltersInfo writes no filter frame.
                    WriteStringFrame(FrameTag.FLT_FilterInformation, p.FiltersInfo, 32);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
    /**
     * Always 6 bytes: tag, length 4, then the value through writer.writeInt rather than the
     * most-significant-first intToByteArray.
     */
    private void WriteIntFrame(FrameTag tag, int value) {
                try {
                    WriteFrameHead(tag, 4);
                    writer.writeInt(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

    /**
     * startOffset is inclusive and endOffset exclusive, and both index into every channel array.
     * The header always declares 12 channels and one sequence. An 8-channel source has its 12
     * leads derived by GetData, a 12-channel source is copied, and any other count gets the
     * waveform frame head with no samples after it. A sample of 32766 or more counts as lead-off.
     */
    public void WriteEcgData(DataStream<Short> source, boolean exportLeadoffAsZero, int startOffset, int endOffset) {
                try {

                // Sampling interval in ms (exponent -3) if 1000 divides evenly by the rate, otherwise rate in Hz.
                WriteFrameHead(FrameTag.IVL_SamplingInterval, 6);
                // At 500 Hz, 1000 % 500 is 0, so this writes 1, -3 and 2. At 300 Hz the remainder
                // is 100, so the else branch writes 0, 0 and 300; a fractional rate such as 250.5
                // is truncated to 250.
                if (Math.abs(1.0E3 % source.SampleRate) < Epsilon) {
                    writer.writeByte(1);
                    writer.writeByte(-3);
                    writer.writeInt((int) (1.0E3 / source.SampleRate));
                } else {
                    writer.writeByte(0);

                    writer.writeByte(0);
                    writer.writeInt((int) source.SampleRate);
                }

                // Sampling resolution: raw value with exponent -9, or 1e9 / Resolution with exponent -12.
                WriteFrameHead(FrameTag.SEN_SamplingResolution, 6);
                if (netECGEncoding) {
                    writer.writeByte(0);
                    writer.writeByte(-9);
                    writer.writeInt(source.Resolution);
                } else {
                    writer.writeByte(0);
                    writer.writeByte(-12);
                    // With Resolution 2441, 1e9 / 2441 truncates to 409668.
                    writer.writeInt((int) (1.0E9 / source.Resolution));
                }

                // Samples per channel; offsets 0 to 5000 give 5000.
                int dataBlockLength = endOffset - startOffset;
                WriteIntFrame(FrameTag.BLK_DataBlockLength, dataBlockLength);
                WriteIntFrame(FrameTag.CHN_NumberOfChannels, 12);
                WriteIntFrame(FrameTag.SEQ_NumberOfSequences, 1);

                // Write lead attributes.
                byte[] waveTypes = {1, 2, 61, 62, 63, 64, 3, 4, 5, 6, 7, 8};
                // Each attribute is a 5-byte block written by hand: tag 63, the channel index and
                // length 3, then a nested 3-byte frame holding tag 9, length 1 and that index's
                // wave type.
                for (byte i = 0; i < 12; i++) {
                    writer.writeByte(FrameTag.ATT_ChannelAttributeDefinition.val);
                    writer.writeByte(i);
                    writer.writeByte(3);
                    WriteFrameHead(FrameTag.LDN_WaveFormAttribute, 1);
                    writer.writeByte(waveTypes[i]);

                }

                // Length is samples × 12 channels × 2 bytes, so 5000 samples give 120000 and need
                // the long length form.
                WriteFrameHead(FrameTag.WAV_WaveFormData, dataBlockLength * 12 * 2);

                switch (source.NumChannels) {
                    case 8:

                        // Leads 0 to 11 are computed from the 8 stored channels, and each lead's
                        // samples are written in full before the next lead starts.
                        for (int h = 0; h < 12; h++) {

                            for (int sampleIndex = startOffset; sampleIndex < endOffset; sampleIndex++) {
                                int sample = GetData(h, sampleIndex, source);

                                // Lead-off samples become 32767 when exportLeadoffAsZero is set;
                                // otherwise GetLeadoff gives a square wave. At 500 Hz and
                                // Resolution 2441, the period is 100 samples and the amplitude is
                                // 2441 / 5 = 488, so offsets 0 to 49 of each period write 488 and
                                // offsets 50 to 99 write -488.
                                int data = (sample < 32766 ? sample : (exportLeadoffAsZero ? 32767 : GetLeadoff(sampleIndex, source.SampleRate / 5.0, source.Resolution/5)));
                                writer.writeShort(data);

                            }

                        }

                        break;
                    case 12:

                        for (int i = 0; i < source.NumChannels; i++) {
                            // Output is channel-major: all of channel 0's samples come first, then
                            // channel 1's, and so on.
                            short[] chanData = source.Data[i];
                            for (int sampleIndex = startOffset; sampleIndex < endOffset; sampleIndex++) {
                                // Same lead-off rule as the 8-channel case, applied directly to
                                // the stored value.
                                short data1 = (chanData[sampleIndex] < 32766 ? chanData[sampleIndex] : (exportLeadoffAsZero ? 32767 : GetLeadoff(sampleIndex, source.SampleRate / 5.0, source.Resolution/5)));
                                writer.writeShort(data1);

                            }

                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                    e.printStackTrace();
                }

            }

    /**
     * Maps leads 0 to 11 onto the 8 stored channels. Leads 1 and 2 are channels 0 and 1, and leads
     * 6 to 11 are channels 2 to 7. Leads 0, 3, 4 and 5 combine channels 0 and 1 and return 32766
     * when either is lead-off. With channel 0 = 100 and channel 1 = 40, leads 0, 3, 4 and 5 give
     * 60, -80, 10 and 70.
     */
    private static int GetData(int lead, int sampleIndex, DataStream<Short> ecg) {
        switch (lead) {
            case 0: return ((ecg.Data[0][sampleIndex] < 32766 && ecg.Data[1][sampleIndex] < 32766) ? ecg.Data[0][sampleIndex] - ecg.Data[1][sampleIndex] : 32766);

            case 1: return ecg.Data[0][sampleIndex];

            case 2: return ecg.Data[1][sampleIndex];

            case 3: return ((ecg.Data[0][sampleIndex] < 32766 && ecg.Data[1][sampleIndex] < 32766) ? (ecg.Data[1][sampleIndex] - ecg.Data[0][sampleIndex] * 2) / 2 : 32766);

            case 4: return ((ecg.Data[0][sampleIndex] < 32766 && ecg.Data[1][sampleIndex] < 32766) ? (ecg.Data[0][sampleIndex] - ecg.Data[1][sampleIndex] * 2) / 2 : 32766);

            case 5: return ((ecg.Data[0][sampleIndex] < 32766 && ecg.Data[1][sampleIndex] < 32766) ? (ecg.Data[1][sampleIndex] + ecg.Data[0][sampleIndex]) / 2 : 32766);

            default: return ecg.Data[lead - 4][sampleIndex];
        }
    }

    /**
     * The sign flips halfway through each period of sampleIndex % period, so the output alternates
     * between +leadoffResolution and -leadoffResolution.
     */
    private static short GetLeadoff(int sampleIndex, double period, int leadoffResolution) {
        return (sampleIndex % period) >= (period / 2.0) ? (short) -leadoffResolution : (short) leadoffResolution;
    }

    /**
     * Most significant byte first, and each cast keeps only the low 8 bits of the shifted value,
     * so 200 gives 00 00 00 C8.
     */
    public final byte[] intToByteArray(int value) {
        return new byte[] {
        (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
    }
    /**
     * Any unqualified FrameTag in this class resolves to this nested enum, which repeats the names
     * and codes of Frames.FrameTag.
     */
    public enum FrameTag{

        ZRO_EndOfContents (0),
        BLE_ByteArrangement ( 1),
        VER (2),
        TXC_CharacterCode ( 3),
        BLK_DataBlockLength ( 4),
        CHN_NumberOfChannels ( 5),
        SEQ_NumberOfSequences ( 6),
        PNT_Pointer ( 7),
        WFM_TypeOfWaveForm ( 8),
        LDN_WaveFormAttribute ( 9),
        DTP_TypeOfData (  10),
        IVL_SamplingInterval ( 11),
        SEN_SamplingResolution ( 12),
        OFF_Offset ( 13),
        CMP_Compression ( 14),
        IPD_Interpolation ( 15),
        FLT_FilterInformation ( 17),
        NUL ( 18),
        INF_IncidentalInfo ( 21),
        NTE_Comment ( 22),
        MAN_DeviceInfo ( 23),
        WAV_WaveFormData ( 30),
        ATT_ChannelAttributeDefinitionPrimitive ( 31),
        ATT_ChannelAttributeDefinition ( 63),
        PRE_Preamble ( 64),
        EVT_Event ( 65),
        SKW_WaveformConversionError ( 67),
        CND_Condition ( 68),
        PNM_PatientName ( 129),
        PID_PatientID ( 130),
        AGE_DateOfBirth ( 131),
        SEX_Gender ( 132),
        TIM_MeasurementTime ( 133),
        MSS_Message ( 134);

        public final int val;

        FrameTag(int value) {
            this.val = value;
        }

    }

}
