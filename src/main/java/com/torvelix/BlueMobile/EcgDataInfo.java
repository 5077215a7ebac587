/*
 * Plain holder tying a timestamp and 2-D float samples to a view and index.
 */
package com.torvelix.BlueMobile;

import android.view.View;

import java.util.Date;

public class EcgDataInfo {
	public Date timestamp;
	public float[][] rawdata;
	public View reportview;
	public int index;
	public int totalViews;
}
