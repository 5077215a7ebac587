/*
 * Custom Android view that paints a full ECG report page with Canvas calls, laid out in
 * millimeters converted to pixels. The page has clinic, patient, remarks and measurement boxes, a
 * footer with scales, filters, dates and version, a millimeter grid, twelve lead traces in four
 * time columns, and a long strip of lead index 10. Samples are a float array indexed
 * [lead][sample], loaded from Globals.dbHelper by the report's file name or passed in by the
 * caller. onDraw calls drawReport, which draws the text and boxes, then drawGrid, then
 * drawGraphWithLine once per trace, and finally notifies the callback. Scales and text come from
 * the shared Globals.report, and Remarks in it is rewritten while drawing.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class ReportView extends View {
	Paint p;
	private ICallback callback;
	private Canvas canvas = null;
	/**
	 * Millimeter offset added to every layout coordinate; -5 moves the whole page 5 mm up and
	 * left, so a box placed at +10 starts 5 mm from the view edge.
	 */
	private int start_x = -5;
	private int start_y = -5;
	private Paint paint_text;
	private Paint paint_large_text;
	private Paint paint_lines;
	private Paint paint_graph, paint_grid;
	float canvasHeight = 0;
	float canvasWidth = 0;
	private float onemillimeter;

	/**
	 * Indexed [lead][sample]; drawReport reads lead indices 0 to 11, so fewer rows make the
	 * missing leads throw inside its per-lead catch.
	 */
	float ecgSamples[][];

	/**
	 * Paper speed in mm per second, read once when the view is built; initGraphics raises it to at
	 * least 25.
	 */
	private float horizontalScale = Globals.report.HorizontalScale;
	private float verticalScale=Globals.report.VerticalScale;

	private int sampleRate = Globals.report.SampleRate;// data point per sec

	/**
	 * Seconds of signal shown in each of the four trace columns, set in initGraphics.
	 */
	private float secForLead = 0;
	Path path = null;
	/**
	 * pixelforx is horizontal pixels per sample; pixelinmv is vertical pixels per raw sample unit.
	 */
	private float pixelforx;
	private float pixelinmv;

	/**
	 * Used when inflated from a layout: init reads samples for Globals.report.FileName, and
	 * callback stays null.
	 */
	public ReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReportView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init();
	}

	/**
	 * Samples come from the database like the layout constructors, but finish() is called on c
	 * after each draw.
	 */
	public ReportView(Context context, ICallback c) {
		super(context);
		callback = c;
		init();
	}

	/**
	 * Uses the caller's array and skips init, so no database read is made and nothing here is
	 * wrapped in a try.
	 */
	public ReportView(Context context, ICallback c,float[][] data) {
		super(context);
		callback = c;
		loadDataFromDB(data);
		setWillNotDraw(false);
		initGraphics();
	}

	// initialization
	private void init() {
		// One try covers both steps, so if loading throws, initGraphics is skipped and the
		// exception is only logged.
		try {
			loadDataObjectFromFile();
			setWillNotDraw(false);

			initGraphics();
		} catch (Exception ex) {
			Log.e("", ex.getMessage());
		}
	}

	private void loadDataObjectFromFile() {

		String filePath = Globals.StoragePath;
		// Samples are looked up by the report's FileName; the filePath above is not passed in.
		ecgSamples = Globals.dbHelper
				.getRawData(Globals.report.FileName);
		Log.e("", "");

	}
	/**
	 * Only swaps the array reference; nothing calls invalidate, so the new data appears on the
	 * next draw pass.
	 */
	public void loadDataFromDB(float[][] data) {
		this.ecgSamples = data;
		Log.e("", "");

	}
	private void initGraphics() {
		paint_text = new Paint();
		paint_text.setStrokeWidth(1);
		paint_text.setStyle(Paint.Style.FILL);
		paint_text.setTextSize(45);
		paint_text.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint_text.setColor(Color.BLACK);

		paint_large_text = new Paint();
		paint_large_text.setStrokeWidth(1);
		paint_large_text.setStyle(Paint.Style.FILL);
		paint_large_text.setTextSize(200);
		paint_large_text.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint_large_text.setColor(Color.BLACK);
		
		paint_lines = new Paint();
		paint_lines.setStrokeWidth(4);
		paint_lines.setStyle(Paint.Style.STROKE);
		paint_lines.setColor(Color.BLACK);

		paint_graph = new Paint();
		paint_grid = new Paint();
		if (horizontalScale < 25) {
			horizontalScale = 25;// minimum scale
		}

		// applyDimension with COMPLEX_UNIT_MM gives pixels per physical millimeter; half a pixel
		// is added to the float.
		onemillimeter = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
				1, getResources().getDisplayMetrics()) + (float) 0.5);// pixels per millimeter
		// density times 160 gives dpi, e.g. density 2.0 gives 320, which is below 480, so each
		// millimeter grows by 10 pixels.
		int densityDpi = (int) (getResources().getDisplayMetrics().density * 160f);
		if (densityDpi < 480) // lower density screens get a larger millimeter
			onemillimeter += 5 + 5;

		// 409.6 raw units map to verticalScale millimeters, which is one millivolt at the mm/mv
		// scale in the footer. At 10 mm/mv, 409.6 units rise 10 mm.
		pixelinmv = verticalScale * onemillimeter / 409.6f;
		// sampleRate / horizontalScale is samples per millimeter, e.g. 500 / 25 = 20, so each
		// sample advances one twentieth of a millimeter.
		pixelforx = onemillimeter / (sampleRate / horizontalScale);

		// The trace area is four 62.5 mm columns (250 mm), so 250 / speed seconds fill it and each
		// column gets a quarter. At 25 mm/s that is 2.5 s.
		secForLead = 250 / horizontalScale / 4;
		if (secForLead > 10)
			secForLead = 10;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The returned canvas is the same one passed in; it is kept in the field.
		this.canvas = drawReport(canvas);
		// Runs after every draw pass; a view inflated from a layout has no callback.
		if (callback != null)
			callback.finish();

	}

	/**
	 * Every position is (start_x or start_y + millimeters) * onemillimeter + d, so changing
	 * onemillimeter scales the whole page.
	 */
	public Canvas drawReport(Canvas canvas) {

		int d = 0;


		// clinic data box
		DateFormat dateFormat = new DateFormat();
		Rect rect = new Rect((int) ((start_x + 10) * onemillimeter) + d, (int) ((start_y + 10) * onemillimeter) + d,
				(int) ((start_x + 70) * onemillimeter) + d, (int) ((start_y + 40) * onemillimeter) + d);
		canvas.drawRect(rect, paint_lines);
		canvas.drawText(Globals.report.ClinicName, (start_x + 15) * onemillimeter + d, (start_y + 15) * onemillimeter + d, paint_text);
		canvas.drawText(Globals.report.ClinicAddress, (start_x + 15) * onemillimeter + d, (start_y + 20) * onemillimeter + d, paint_text);
		canvas.drawText(this.getResources().getString(R.string.title_signature), (start_x + 15) * onemillimeter + d, (start_y + 30)* onemillimeter + d, paint_text);
		canvas.drawText(Globals.report.DoctorName, (start_x + 30) * onemillimeter + d, (start_y + 35) * onemillimeter + d, paint_text);
		canvas.drawLine((int) ((start_x + 30) * onemillimeter + d), (int) ((start_y + 30) * onemillimeter + d), (int) ((start_x + 60) * onemillimeter + d),
				(int) ((start_y + 30) * onemillimeter + d), paint_lines);

		
		// patient data box
		Rect rect2 = new Rect((int) ((start_x + 10 + 65) * onemillimeter) + d, (int) ((start_y + 10) * onemillimeter) + d,
				(int) ((start_x + 70 + 65) * onemillimeter) + d, (int) ((start_y + 40) * onemillimeter) + d);
		canvas.drawRect(rect2, paint_lines);
		String id = this.getResources().getString(R.string.title_identification) + Globals.report.PatientID;
		canvas.drawText(id, (start_x + 80) * onemillimeter + d, (start_y + 15) * onemillimeter + d, paint_text);
		String last_name = this.getResources().getString(R.string.title_last_name) + Globals.report.LastName;;
		canvas.drawText(last_name, (start_x + 80) * onemillimeter + d, (start_y + 20) * onemillimeter + d, paint_text);
		String name = this.getResources().getString(R.string.title_first_name) + Globals.report.FirstName;
		canvas.drawText(name, (start_x + 80) * onemillimeter + d, (start_y + 25) * onemillimeter + d, paint_text);
		
		// Remarks must not be null here, unlike Measurements. Carriage returns are dropped and
		// newlines become spaces before the text is re-wrapped. The result is written back to
		// Globals.report, but every pass first turns the inserted newlines back into spaces, so
		// each pass wraps the same way.
		if(Globals.report.Remarks.length()>0) {
			float x = (start_x + 137) * onemillimeter + d;
			float y = (start_y + 13) * onemillimeter + d;
			
			String txt=Globals.report.Remarks;
			int lineBreaks=0;
			Globals.report.Remarks=Globals.report.Remarks.replace("\r", "");
			Globals.report.Remarks=Globals.report.Remarks.replace("\n", " ");
			StringBuilder newstr = new StringBuilder(Globals.report.Remarks);// insert line breaks
			// The counter counts characters since the last break; once it passes 65, the next
			// space becomes a newline and the count restarts. A 70 character run with a space at
			// index 68 breaks there.
			for(int i=0;i<Globals.report.Remarks.length();i++) {
				if(lineBreaks>65) {
					if(Globals.report.Remarks.charAt(i)==' ') {
						newstr.setCharAt(i, '\n');
						lineBreaks=0;
					}
				}
				lineBreaks++;
			}

			Globals.report.Remarks = newstr.toString();
			String[] lines = Globals.report.Remarks.split("\n");
			for(int j=0;j<lines.length;j++) {
				canvas.drawText(lines[j], x, y, paint_text);
				// Moves down one font line, as ascent is negative.
				y += paint_text.descent() - paint_text.ascent();
			}
		}
		String lastname = this.getResources().getString(R.string.title_last_name) + Globals.report.LastName;
		canvas.drawText(lastname, (start_x + 80) * onemillimeter + d, (start_y + 20) * onemillimeter + d, paint_text);
		String birthdate = this.getResources().getString(R.string.lbl_birth_date) + " : " + DateFormat.format("dd-MM-yyyy", Globals.report.BirthDate).toString();
		canvas.drawText(birthdate, (start_x + 80) * onemillimeter + d, (start_y + 30) * onemillimeter + d, paint_text);
		String age = this.getResources().getString(R.string.title_age) + Globals.getAge(Globals.report.BirthDate.getYear(), Globals.report.BirthDate.getMonth(),
				Globals.report.BirthDate.getDate());
		canvas.drawText(age, (start_x + 80 + 40) * onemillimeter + d, (start_y + 30) * onemillimeter + d, paint_text);
		String sex = this.getResources().getString(R.string.title_sex) + Globals.report.Sex;
		canvas.drawText(sex, (start_x + 80) * onemillimeter + d, (start_y + 35) * onemillimeter + d, paint_text);
		
		// remarks box
		Rect rect3 = new Rect((int) ((start_x + 136) * onemillimeter) + d, (int) ((start_y + 10) * onemillimeter) + d,
				(int) ((start_x + 239) * onemillimeter) + d, (int) ((start_y + 40) * onemillimeter) + d);
		canvas.drawRect(rect3, paint_lines);

		// measurements box
		Rect rect4 = new Rect((int) ((start_x + 241 - 1) * onemillimeter) + d, (int) ((start_y + 10) * onemillimeter) + d,
				(int) ((start_x + 271 - 1) * onemillimeter) + d, (int) ((start_y + 40) * onemillimeter) + d);
		canvas.drawRect(rect4, paint_lines);
		// Each newline-separated measurement goes on its own line inside the 30 mm wide box; null
		// or empty text draws nothing.
		if(Globals.report.Measurements!=null && Globals.report.Measurements.length()>0) {
			float x = (start_x + 241 + 0) * onemillimeter + d;
			float y = (start_y + 13) * onemillimeter + d;
			String[] lines = Globals.report.Measurements.split("\n");
			for(int j=0;j<lines.length;j++) {
				canvas.drawText(lines[j], x, y, paint_text);
				y += paint_text.descent() - paint_text.ascent();
			}
		}
		String hr = "HR : " + Globals.report.HeartRate;
		canvas.drawText(hr, (start_x + 261) * onemillimeter + d, (start_y + 9) * onemillimeter + d, paint_text);

		
		String speed = horizontalScale + " mm/sec " + verticalScale + " mm/mv";
		canvas.drawText(speed, (start_x + 10) * onemillimeter + d, (start_y + 195) * onemillimeter + d, paint_text);
		

		String s = "";
		// Filter summary lists the 50-60Hz, baseline and EMG filter flags with their cutoff
		// values.
		s += getResources().getString(R.string.title_filters) + " [50-60Hz] - " + (Globals.report._50HzFilter ? "On" : "Off")
				+ " " + Globals.report._5060FilterEx + "Hz";
		s += ", [BL] - " + (Globals.report._BLFilter ? "On" : "Off");
		s += ", [EMG] - " + (Globals.report._EMGFilter ? "On" : "Off") + " 0.05-" + Globals.report._EMGFilterEx + "Hz";
		canvas.drawText(s, (start_x + 10 + 43) * onemillimeter + d, (start_y + 195) * onemillimeter + d, paint_text);

		String testDate= "" + DateFormat.format("dd-MM-yyyy hh:mm:ss", Globals.report.TestDate);
		canvas.drawText(testDate, (start_x + 10 + 85 + 50) * onemillimeter + d, (start_y + 195) * onemillimeter + d, paint_text);

		String ecgDevice = "ECG Device:" + Globals.report.ECG_DEVICE;
		canvas.drawText(ecgDevice, (start_x + 10 + 85 + 85) * onemillimeter + d, (start_y + 195) * onemillimeter + d, paint_text);

		String appVersion = "Acme Health Rev:" + Globals.report.APP_VERSION;
		canvas.drawText(appVersion, (start_x + 10 + 85 + 140) * onemillimeter + d, (start_y + 195) * onemillimeter + d, paint_text);

		// graph box
		canvas.drawRect((int) ((start_x + 10) * onemillimeter) + d, (int) ((start_y + 40 + 2) * onemillimeter) + d, (int) ((start_x + 270) * onemillimeter) + d,
				(int) ((start_y + 190 + 2) * onemillimeter) + d, paint_lines);

		// draw grid
		drawGrid(canvas);
		
		String simulatedEcgs = "";
		// The watermark appears if the simulator is on or the patient ID is exactly "SIMULATOR";
		// the simulatedEcgs suffix is not drawn.
		if(BluetoothChat.simulatorEnabled==true || Globals.report.PatientID.equals("SIMULATOR")) {
			simulatedEcgs = " - " + this.getResources().getString(R.string.title_simulator_mode);
			String simulatedEcgsMsg = this.getResources().getString(R.string.title_simulated_ecg);
			canvas.drawText(simulatedEcgsMsg, 90 * onemillimeter + d, 100 * onemillimeter + d, paint_large_text);
		}
		
		// draw graphs
		for(int i=0;i<4;i++) {
			boolean isCalibration;
			if(i>0) {
				isCalibration=false;
			} else {
				isCalibration=true;
			}
			for(int j=0;j<3;j++)
			{				
				// A failure in one lead, such as a missing sample row, is logged and the remaining
				// leads are still drawn.
				try {
					int lead=j+(i*3);

					float start=secForLead*i; float end=secForLead*(i+1);

					Rect rect5;
					if(isCalibration==true) {
						// Each cell is 62.5 mm wide and 34.5 mm tall, starting 20 mm from the left
						// and 42 mm from the top before the offset.
						rect5=new Rect((int) ((start_x + 10 + 10 +(62.5*i))*onemillimeter) + d, (int) ((start_y + 42 +(34.5*j))*onemillimeter) + d, (int) ((start_x + 10 + 10 + 62.5*(i+1))*onemillimeter) + d, (int) ((start_y + 42 + 34.5*(j+1))*onemillimeter) + d);
					} else {
						rect5=new Rect((int) ((start_x + 10 + 10 +(62.5*i))*onemillimeter) + d, (int) ((start_y + 42 +(34.5*j))*onemillimeter) + d, (int) ((start_x + 10 + 10 + 62.5*(i+1))*onemillimeter) + d, (int) ((start_y + 42 + 34.5*(j+1))*onemillimeter) + d);
					}
	
					drawGraphWithLine(canvas, lead, start, end, rect5,isCalibration);
					String leadDescr="";
					if(BluetoothChat.simulatorEnabled==true  || Globals.report.PatientID.equals("SIMULATOR")) {
						leadDescr = " - Simulator Mode";
					}
					
					switch(lead) {
					case 0: leadDescr = "I" + leadDescr;
					break;
					case 1: leadDescr = "II" + leadDescr;
					break;
					case 2: leadDescr = "III" + leadDescr;
					break;
					case 3: leadDescr = "aVR" + leadDescr;
					break;
					case 4: leadDescr = "aVL" + leadDescr;
					break;
					case 5: leadDescr = "aVF" + leadDescr;
					break;
					case 6: leadDescr = "V1" + leadDescr;
					break;
					case 7: leadDescr = "V2" + leadDescr;
					break;
					case 8: leadDescr = "V3" + leadDescr;
					break;
					case 9: leadDescr = "V4" + leadDescr;
					break;
					case 10: leadDescr = "V5" + leadDescr;
					break;
					case 11: leadDescr = "V6" + leadDescr;
					break;
					}
					// The int cast truncates the millimeter sum before scaling, e.g. 52.5 becomes
					// 52. The label sits 5 mm below the cell top, near its middle.
					canvas.drawText(leadDescr, (int) (start_x + 10 +10 +32.5 +(62.5*i))*onemillimeter + d, (int) (start_y + 42 +5+(34.5*j))*onemillimeter + d, paint_text);
					
				}
				catch (java.lang.Exception ex)
				{
					Log.e("", ex.getMessage());
				}

			}

		}

		// draw ritmo
		canvas.drawText("V5", (int) ((start_x + 10 + 10 + 32.5 ) * onemillimeter) + d, (int) ((start_y + 147 + 5) * onemillimeter) + d, paint_text);
		// The strip shows lead index 10 from 0 to 250 / speed seconds, e.g. 10 s at 25 mm/s. Only
		// the rect's left edge and vertical center guide the trace, so it runs 250 mm from that
		// edge.
		float start = 0; float end = 250 / horizontalScale;
		int lead = 10;
		rect = new Rect((int) ((start_x + 10 + 10 + 0) * onemillimeter) + d, (int) ((start_y + 147) * onemillimeter) + d,
				(int) ((start_x + 10 + 10 + 90) * onemillimeter) + d, (int) ((start_y + 147 + 35) * onemillimeter) + d);
		
		drawGraphWithLine(canvas, lead, start, end, rect,true);
		
		
		
		return canvas;
	}

	/**
	 * Covers the same 260 by 150 mm area as the graph box in drawReport. The loops stop before the
	 * far edge, so no line is drawn exactly on it.
	 */
	private void drawGrid(Canvas canvas) {
		int d = 0;

		int x = (int) ((start_x + 10) * onemillimeter) + d, y = (int) ((start_y + 40 + 2) * onemillimeter) + d, width = (int) ((start_x + 270) * onemillimeter)
				+ d - x, height = (int) ((start_y + 190 + 2) * onemillimeter) + d - y;

		Paint expgraph = new Paint();
		expgraph.setStrokeWidth(1);
		expgraph.setAntiAlias(true);
		expgraph.setColor(Color.argb(125, 224, 160, 128));

		paint_grid.setStrokeWidth(1);
		paint_grid.setAntiAlias(true);
		paint_grid.setColor(Color.argb(125, 255, 0, 0));

		// Fine 1 mm lines in pale orange go first; the 5 mm red lines below are drawn over them.
		for (float i = y; i < y+height; i += onemillimeter*1) // horizontal
		{
			canvas.drawLine(x, (float) i, x + width, (float) i, expgraph);
		}
		for (float j = x; j < x+width; j += onemillimeter*1) // vertical
		{

			canvas.drawLine((float) j, y , (float) j, y + height, expgraph);
		}

		// draw grid
		for (float i = y; i < y+height; i += onemillimeter*5) // draw horizantal
																// lines
		{
			canvas.drawLine(x, (float) i, x + width, (float) i, paint_grid);
		}
		for (float j = x; j < x+width; j += onemillimeter*5) // draw vertical lines
		{
			canvas.drawLine((float) j, y, (float) j, y + height, paint_grid);
		}
	}

	/**
	 * Sample i is placed at rect.left + (i - first sample) * pixelforx and at the rect's vertical
	 * center minus value * pixelinmv. rect only supplies the left edge and center line.
	 */
	private void drawGraphWithLine(Canvas canvas, int lead, float startSec, float endSec, Rect rect,Boolean isCal) {

		int height = rect.height();
		paint_graph.setStyle(Paint.Style.STROKE);
		paint_graph.setStrokeWidth(4);
		paint_graph.setColor(Color.BLACK);

		// start from sec
		int start = (int) (sampleRate * startSec);
		// A start second past the data is clamped to the last sample index.
		if (start >= ecgSamples[lead].length)
			start = ecgSamples[lead].length - 1;

		// start draw
		path = new Path();
		
		// In the 10 mm left of the rect it draws a 2.5 mm baseline, a 1 mV rise, a 5 mm top, a
		// fall and 2.5 mm back to rect.left. The trace then continues from that point.
		if(isCal==true) {
			// draw calibraiton
			path.moveTo(rect.left - (float) onemillimeter * 10, rect.top + (int) (height / 2));
			path.lineTo(rect.left - (float) onemillimeter * 7.5f, rect.top + (int) (height / 2));
			path.lineTo(rect.left - (float) onemillimeter * 7.5f, rect.top + (int) (height / 2) - (float) pixelinmv * (float)409.6f);
			path.lineTo(rect.left - (float) onemillimeter * 2.5f, rect.top + (int) (height / 2) - (float) pixelinmv * (float)409.6f);
			path.lineTo(rect.left - (float) onemillimeter * 2.5f, rect.top + (int) (height / 2));
			path.lineTo(rect.left , rect.top + (int) (height / 2));

		} else {
			// Without calibration, it draws a 10 mm vertical tick through the first sample to mark
			// the column start, then moves the pen onto that sample.
			path.moveTo(rect.left, rect.top + (int) (height / 2) - ecgSamples[lead][start] * (float) pixelinmv - (float) onemillimeter * 5);
			path.lineTo(rect.left, rect.top + (int) (height / 2) - ecgSamples[lead][start] * (float) pixelinmv + (float) onemillimeter * 5);
			path.moveTo(rect.left, rect.top + (int) (height / 2) - ecgSamples[lead][start] * (float) pixelinmv);
		}

		for (int i = start + 1; i < ecgSamples[lead].length; i++) {
			float startx = rect.left + (i - (int) (sampleRate * startSec)) * (float) pixelforx;
			float starty = rect.top + (int) (height / 2) - ecgSamples[lead][i] * pixelinmv;
			if (starty < 0) // do not draw above the top of the canvas
				starty = 0;
			// Stops once the index passes sampleRate * endSec. At 500 samples per second and
			// endSec 5.0, index 2500 is drawn and 2501 is not.
			if (i > sampleRate * endSec)
				break;

			path.lineTo(startx, starty);

		}
		canvas.drawPath(path, paint_graph);

	}
}
