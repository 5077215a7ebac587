/*
 * Lists frame tag codes as an enum whose val field holds the number a frame starts with. The codes
 * skip 16, 19, 20 and 24 to 29, and run up to 134.
 */
package LorreLor;

public class Frames {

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

        /**
         * ordinal() matches val only up to IPD_Interpolation (15) and differs from
         * FLT_FilterInformation onward, so write val, never the ordinal.
         */
        public final int val;

        FrameTag(int value) {
            this.val = value;
        }

    }
}
