package com.torvelix.BlueMobile;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

	private int min;
	private int max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		try {
			// Checks the text as it will be after the edit: with 1..99, "9" then "5" tests 95, and
			// typing "8" over a selected "95" tests 8; "0" or non-digits are dropped.
			String newText = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
					+ dest.subSequence(dend, dest.length());
			int input = Integer.parseInt(newText);
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException nfe) {
		}
		return "";
	}

	private boolean isInRange(int bound1, int bound2, int value) {
		// The bounds may come in either order.
		return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
	}
}
