/*
 * Filters one stream of 16-bit samples through up to three optional stages, applied in order by
 * Update: two cascaded second-order recursive sections selected by the electricity-filter
 * preference, a second-order recursive low-pass selected by the EMG-filter preference, and a
 * first-order high-pass. The first two stages take coefficients from four-entry tables indexed by
 * sampleRateIndex, which the constructor derives from the sample rate; the high-pass chooses its
 * constants by a switch on the rate. Each stage keeps its input and output history in instance
 * fields. One instance must therefore receive one signal's samples in order, and a stage that is
 * switched off keeps its old history until it is switched on again.
 */
package com.torvelix.BlueMobile;

public class Filter {
    public enum LowPassFreq { _50Hz, _60Hz }
    public enum PassType { EMG, BASELINE }

    public float value;
    private float resonance;
    private float frequency;
    private int sampleRate;
    private PassType passType;
    private float a1, a2, b, b0, b1, b2;
    private double window_duration;
    private float[] inputHistory = new float[2];
    private float[] outputHistory = new float[3];


    /**
     * Field initializers run before this body even though they appear below it, so sampleRateIndex starts at
     * 0 here.
     */
    public Filter(int sampleRate) {
        this.sampleRate = sampleRate;

        // index into the coefficient tables: 250 Hz -> 0, 500 Hz -> 1, 1000 Hz -> 2, ...
        int  sr = sampleRate / 250;
        // Counts halvings of sampleRate/250 until the value reaches 1: 750 gives 3, then 1, so
        // index 1; any rate below 500 gives 0. The four-entry tables cover indices 0 to 3.
        while (sr > 1){
            sr = sr>>1;
            this.sampleRateIndex++;
        }
    }
    /**
     * Stage-one tables; the 50 pair or the 60 pair is used depending on the electricity-filter
     * preference, and the stage-two tables below (_b150/_a150 or _b180/_a180) follow the same
     * choice.
     */
    double[] _b50 =  {0.618, 1.618, 1.9021, 1.9754};
    double[] _b60 =  {0.1256, 1.4579, 1.8596, 1.9646};
    double[] _a50 =  {0.6119, 1.6019, 1.8831, 1.9556};
    double[] _a60 =  {0.1243, 1.4434, 1.8410, 1.9449};

    double[] _b150 = {1.618, 0.618, -1.1756, -1.7820};
    double[] _b180 = {1.9842, 1.2748, -0.8516, -1.6887};
    double[] _a150 = {1.4562, 0.5562, -1.0580, -1.6038};
    double[] _a180 = {1.7858, 1.1474, -0.7664, -1.5198};

    /**
     * Coefficients on the output from two samples back, one per stage, the same at every sample
     * rate.
     */
    double _a2_5060  =  0.9801;
    double _a2_150   =  0.81;

    /**
     * Low-pass coefficient sets; Update picks one set per call from the EMG-filter preference.
     */
    double _b0LP_100 = 0.2066, _b1LP_100=0.4131, _a1LP_100=0.3695, _a2LP_100 = 0.1958;
    double _b0LP_40 = 0.0461, _b1LP_40=0.0923, _a1LP_40=1.3072, _a2LP_40 = 0.4918;
    double _b0LP_35 = 0.0325, _b1LP_35=0.0651, _a1LP_35=1.429, _a2LP_35 = 0.5591;
    double _b0LP_20 = 0.0138, _b1LP_20=0.0275, _a1LP_20=1.6419, _a2LP_20 = 0.6969;
    /**
     * Per-stage histories: in the two-element arrays index 0 holds the previous sample and index 1
     * the one before it; the low-pass arrays use only indices 1 and 2. Inputs are kept as int, so
     * fractions are dropped.
     */
    double[] yn5060 = new double[2];
    int[] xn5060 = new int[2];
    double[] yn150 = new double[2];
    int[] xn150 = new int[2];
    double[] ynLP = new double[3];
    int[] xnLP = new int[3];

    /**
     * highPassX[0] holds the previous high-pass input and highPassX[1] the current one.
     */
    double[] highPassX = new double[2];
    double highPassY;

    /**
     * 0 means the high-pass has not yet seen a sample; it is set to 1 on the first filtered sample
     * and never reset.
     */
    int count = 0;
    private static final boolean USE_get_BaseLineExtractor = false;
    int sampleRateIndex=0;

    /**
     * Each enabled stage's output is cut to short before it feeds the next stage, and the final
     * value is rounded. The Boolean arguments are unboxed, so passing null throws
     * NullPointerException.
     */
    public short Update(short sampleIn, Boolean EmgFilter, Boolean _5060FilterEx, Boolean BaseLineFilt) {
        double x1 = 0;
        double x = sampleIn;
        double y;

        if (_5060FilterEx) {
            if (Globals.sharedPref.getString("key_electricity_filter", "50").equals("50")) {
                // y[n] = x[n] + x[n-2] - b*x[n-1] + a*y[n-1] - a2*y[n-2]; the stored preference
                // value "50" or a missing key selects these tables.
                y = (xn5060[1] + x)
                        // Digital Filter Stage 1
                        - (_b50[sampleRateIndex] * xn5060[0]) + (_a50[sampleRateIndex] * yn5060[0])
                        // Digital Filter Stage 2
                        - (_a2_5060*yn5060[1]);

                // Outputs smaller than 0.001 are set to exactly 0, so those tiny values do not
                // circulate through the feedback terms.
                if (Math.abs(y)<0.001) y = 0;

                xn5060[1] = xn5060[0];
                xn5060[0] = (int)x;
                yn5060[1] = yn5060[0];
                yn5060[0] = y;

                // Casting to short drops the fraction and wraps any value outside -32768..32767
                // before it feeds stage two.
                double x1_5060 = (short)y;
                y =  (xn150[1] + x1_5060)
                        + (_b150[sampleRateIndex] * xn150[0]) - (_a150[sampleRateIndex] * yn150[0])
                        // Digital Filter Stage 2
                        - (_a2_150*yn150[1]);

                if (Math.abs(y)<0.001) y = 0;

                xn150[1] = xn150[0];
                xn150[0] = (int)x1_5060;
                yn150[1] = yn150[0];
                yn150[0] = y;
            }
            else {
                //      '60 Hz Filter
                y = (xn5060[1] + x)
                        // Digital Filter Stage 1
                        - (_b60[sampleRateIndex] * xn5060[0]) + (_a60[sampleRateIndex] * yn5060[0])
                        // Digital Filter Stage 2
                        - (_a2_5060*yn5060[1]);

                if (Math.abs(y)<0.001) y = 0;

                xn5060[1] = xn5060[0];
                xn5060[0] = (int)x;
                yn5060[1] = yn5060[0];
                yn5060[0] = y;

                double x1_5060 = (short)y;


                y = (xn150[1] + x1_5060)
                        // Digital Filter Stage 1
                        + (_b180[sampleRateIndex] * xn150[0]) - (_a180[sampleRateIndex] * yn150[0])
                        // Digital Filter Stage 2
                        - (_a2_150*yn150[1]);

                if (Math.abs(y)<0.001) y = 0;

                xn150[1] = xn150[0];
                xn150[0] = (int)x1_5060;
                yn150[1] = yn150[0];
                yn150[0] = y;
            }

            // The notch output is scaled to 90%, for example y = 1000 gives 900.
            x1 = (short)(y * 0.90);
        }
        else {
            x1 = sampleIn;
        }

        if (EmgFilter) {
            double b0LP = _b0LP_35, b1LP = _b1LP_35, a1LP = _a1LP_35, a2LP = _a2LP_35;
            // A missing key returns "40" here, so 40 is chosen; otherwise each later call returns
            // the same stored value, giving 20 or 100 for those strings and 35 for anything else.
            if (Globals.sharedPref.getString("key_emg_filter", "40").equals( "40")) {
                b0LP = _b0LP_40;
                b1LP = _b1LP_40;
                a1LP = _a1LP_40;
                a2LP = _a2LP_40;
            }
            else if (Globals.sharedPref.getString("key_emg_filter", "20").equals( "20")) {
                b0LP = _b0LP_20;
                b1LP = _b1LP_20;
                a1LP = _a1LP_20;
                a2LP = _a2LP_20;
            }
            else if (Globals.sharedPref.getString("key_emg_filter", "100").equals( "100")) {
                b0LP = _b0LP_100;
                b1LP = _b1LP_100;
                a1LP = _a1LP_100;
                a2LP = _a2LP_100;
            }

            // y[n] = b0*(x[n] + x[n-2]) + b1*x[n-1] + a1*y[n-1] - a2*y[n-2], using index 1 as one
            // sample back and index 2 as two back.
            y =  b0LP * (xnLP[2] + x1) +
                    b1LP * xnLP[1] +
                    (a1LP * ynLP[1]) -
                    (a2LP * ynLP[2]);

            if (Math.abs(y)<0.0001) y = 0;

            xnLP[2] = xnLP[1];
            xnLP[1] = (int)x1;
            ynLP[2] = ynLP[1];
            ynLP[1] = y;
            x1 = (short)y;
        }

        if (BaseLineFilt) {
            // The first sample only primes the history and passes through unchanged.
            if (count == 0) {
                highPassX[0] = x1;
                highPassY = 0;
                count = 1;
            } else {
                highPassX[1] = x1;
                double d50 = 0;
                double d5 = 0;
                // Any rate other than 250, 500 or 1000 leaves both constants at 0, which makes
                // every later high-pass output 0.
                switch (sampleRate) {
                    case 250:
                        d50 = 0.9987449049949646;
                        d5 = 0.9974899291992188;
                        break;
                    case 500:
                        d50 = 0.999372124671936;
                        d5  = 0.9987441897392273;
                        break;
                    case 1000:
                        d50 = 0.9996858835220337;
                        d5 = 0.9993718862533569;
                        break;
                }


                // y[n] = d50*(x[n] - x[n-1]) + d5*y[n-1]. At 500 Hz, a constant 100 after priming
                // gives 0.99937*0 + 0.99874*0 = 0, and a step from 0 to 100 gives about 99.94,
                // which rounds to 100.
                highPassY = d50 * (highPassX[1] - highPassX[0]) + d5 * highPassY;
                x1 = (short)(Math.round(highPassY));
                highPassX[0] = highPassX[1];
            }
        }
        return (short)(Math.round(x1));
    }
}
