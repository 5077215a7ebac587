package com.torvelix.BlueMobile;

/**
 * One entry of a MultiSpinner: its label and whether it starts checked.
 */
public class CheckedItem {
	public String ParameterName;
	public boolean isChecked;
}
