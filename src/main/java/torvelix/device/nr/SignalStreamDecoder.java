package torvelix.device.nr;

/**
 * Decodes the signal stream an NR recorder sends after StartSignalStream.
 *
 * Frame (recorder to app), laid out like the other answers Commands parses:
 * <pre>
 * [0..3]  23 18 FF 00             header
 * [4..5]  L, little-endian        bytes from [6] up to the checksum
 * [6..7]  03 00                   the StartSignalStream command
 * [8]     C                       channels: 8 (II, III, V1-V6) or 12 (I, II, III, aVR, aVL, aVF, V1-V6)
 * [9]     S                       samples in this frame
 * [10..11] lead-off bits, little-endian; a set bit is an electrode off:
 *          bits 0-5 V1-V6, bit 6 LA, bit 7 LL, bit 8 RA
 * [12..]  S samples of C values, each 2 bytes little-endian holding a 12-bit two's-complement
 *         value (409.6 per mV) in its low 12 bits
 * [6+L]   checksum: the low byte of the sum of all bytes before it (Commands.calcCheckSum)
 * </pre>
 * L = 6 + S * C * 2. Bytes may arrive split over several reads; frames with a wrong checksum are
 * dropped.
 */
public class SignalStreamDecoder {

    public interface OnSamplesListener {
        /**
         * leads is indexed [lead][sample] over the 12 standard leads; leadStatus is indexed as
         * MultiplePlot reads it (0-5 V1-V6, 6 LA, 7 LL, 8 RA), true when connected.
         */
        void onSamples(short[][] leads, boolean[] leadStatus);
    }

    private final OnSamplesListener mListener;
    private byte[] mPending = new byte[0];

    public SignalStreamDecoder(OnSamplesListener listener) {
        mListener = listener;
    }

    public void feed(byte[] data, int length) {
        byte[] joined = new byte[mPending.length + length];
        System.arraycopy(mPending, 0, joined, 0, mPending.length);
        System.arraycopy(data, 0, joined, mPending.length, length);
        int start = 0;
        while (joined.length - start >= 12) {
            if (!isFrameStart(joined, start)) {
                start++;
                continue;
            }
            int frameLength = 6 + ((joined[start + 4] & 0xFF) | (joined[start + 5] & 0xFF) << 8) + 1;
            if (joined.length - start < frameLength) {
                break;
            }
            byte[] frame = new byte[frameLength];
            System.arraycopy(joined, start, frame, 0, frameLength);
            if ((byte) Commands.calcCheckSum(frame) == frame[frameLength - 1] && decode(frame)) {
                start += frameLength;
            } else {
                start++;
            }
        }
        mPending = new byte[joined.length - start];
        System.arraycopy(joined, start, mPending, 0, mPending.length);
    }

    private static boolean isFrameStart(byte[] data, int i) {
        return (data[i] & 0xFF) == 0x23 && (data[i + 1] & 0xFF) == 0x18 && (data[i + 2] & 0xFF) == 0xFF
                && data[i + 3] == 0 && data[i + 6] == 0x03 && data[i + 7] == 0;
    }

    private boolean decode(byte[] frame) {
        int channels = frame[8] & 0xFF;
        int samples = frame[9] & 0xFF;
        if ((channels != 8 && channels != 12) || frame.length != 13 + samples * channels * 2) {
            return false;
        }
        int off = (frame[10] & 0xFF) | (frame[11] & 0xFF) << 8;
        boolean[] leadStatus = new boolean[12];
        for (int i = 0; i < 12; i++) {
            leadStatus[i] = (off & (1 << i)) == 0;
        }
        short[][] values = new short[channels][samples];
        for (int s = 0; s < samples; s++) {
            for (int c = 0; c < channels; c++) {
                int index = 12 + (s * channels + c) * 2;
                values[c][s] = Commands.SE((short) (((frame[index] & 0xFF) | (frame[index + 1] & 0xFF) << 8) & 0x0FFF));
            }
        }
        mListener.onSamples(channels == 12 ? values : toTwelveLeads(values), leadStatus);
        return true;
    }

    /**
     * Derives the limb leads from II and III as MferEncoder.GetData does; V1-V6 are taken as
     * sent.
     */
    static short[][] toTwelveLeads(short[][] eight) {
        int n = eight[0].length;
        short[][] leads = new short[12][n];
        for (int s = 0; s < n; s++) {
            int ii = eight[0][s], iii = eight[1][s];
            leads[0][s] = (short) (ii - iii);
            leads[1][s] = (short) ii;
            leads[2][s] = (short) iii;
            leads[3][s] = (short) ((iii - ii * 2) / 2);
            leads[4][s] = (short) ((ii - iii * 2) / 2);
            leads[5][s] = (short) ((iii + ii) / 2);
            for (int v = 0; v < 6; v++) {
                leads[6 + v][s] = eight[2 + v][s];
            }
        }
        return leads;
    }
}
