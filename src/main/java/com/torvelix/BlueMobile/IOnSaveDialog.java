package com.torvelix.BlueMobile;

//Calling class should be implement this methods.
public interface IOnSaveDialog {
	/**
	 * Takes no arguments; Globals implements it with an empty body.
	 */
	public void onSaveDialog();
}
