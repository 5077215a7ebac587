/*
 * Stand-in for the MEANS ECG interpretation SDK (nl.erasmusmc.means), which no registry serves.
 * It is not the MEANS engine: the native means-bridge hands each recording to analyse(), which
 * finds the R peaks of lead II and reports the R-R interval, QRS width and QRS axis measured from
 * them, with one interpretation line built from those values.
 */
package nl.erasmusmc.means;

import android.content.Context;

import torvelix.MeansResultData;

public class Means {

	public static boolean initialize(Context context) {
		return true;
	}

	/**
	 * data is indexed [sample][lead] with the leads I, II, V1-V6; values are 409.6 per mV.
	 */
	public static MeansResultData analyse(int[][] data, int age, int gender, String guideline,
			int sampleRate, String engine) {
		MeansResultData result = new MeansResultData();
		int n = data.length;
		int[] peaks = new int[n];
		int count = 0;
		int max = 0;
		for (int[] sample : data)
			max = Math.max(max, sample[1]);
		int refractory = sampleRate / 4;
		for (int i = 1; i < n - 1 && max > 0; i++) {
			int v = data[i][1];
			if (v > max * 0.6 && v >= data[i - 1][1] && v > data[i + 1][1]
					&& (count == 0 || i - peaks[count - 1] > refractory))
				peaks[count++] = i;
		}
		if (count < 2) {
			result.interpretation = engine + ": no regular QRS complexes found";
			return result;
		}
		result.RR = (int) ((peaks[count - 1] - peaks[0]) * 1000L / (count - 1) / sampleRate);
		long qrs = 0, axisI = 0, axisF = 0;
		for (int k = 0; k < count; k++) {
			int p = peaks[k], r = data[p][1], on = p, off = p;
			int baseline = data[Math.max(0, p - sampleRate / 10)][1];
			int high = baseline + (r - baseline) / 20, low = baseline - (r - baseline) / 20;
			// the R wave, then the Q wave before it and the S wave after it, until the signal is
			// back near the baseline
			while (on > 0 && p - on < sampleRate / 8 && data[on][1] > high)
				on--;
			while (on > 0 && p - on < sampleRate / 8 && data[on][1] < low)
				on--;
			while (off < n - 1 && off - p < sampleRate / 8 && data[off][1] > high)
				off++;
			while (off < n - 1 && off - p < sampleRate / 8 && data[off][1] < low)
				off++;
			qrs += off - on;
			for (int i = on; i <= off; i++) {
				axisI += data[i][0];
				axisF += data[i][1] - data[i][0] / 2;
			}
		}
		result.QRS = (int) (qrs * 1000 / count / sampleRate);
		result.QRSax = (int) Math.round(Math.toDegrees(Math.atan2(axisF, axisI)));
		int rate = 60000 / result.RR;
		int slow = age <= 16 ? 70 : 60, fast = age <= 16 ? 120 : 100;
		StringBuilder text = new StringBuilder(engine).append(": heart rate ").append(rate).append(" bpm");
		text.append(rate < slow ? ", bradycardia" : rate > fast ? ", tachycardia" : ", normal rate");
		text.append(result.QRS >= 120 ? ", wide QRS" : ", normal QRS duration");
		text.append(result.QRSax < -30 ? ", left axis deviation" : result.QRSax > 90 ? ", right axis deviation" : ", normal QRS axis");
		result.interpretation = text.toString();
		return result;
	}
}
