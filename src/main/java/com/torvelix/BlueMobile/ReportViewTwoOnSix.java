/*
 * Renders a printable 12-lead ECG report onto a custom View, with every position given in
 * millimetres and converted to pixels. Construction loads the report's raw sample arrays through
 * Globals.dbHelper and derives pixel scales from the shared Globals.report settings. Each onDraw
 * then runs drawReport, which lays out header boxes with clinic, patient, remarks and
 * measurements, a footer of scale and filter settings, the millimetre grid, two columns of six
 * lead traces and a rhythm strip. drawGraphWithLine turns one lead's samples into a Path, and
 * getLeadName maps lead indexes to labels. Globals.report must be filled before the view is built,
 * since the scales are read once then, and its text fields are read again on every draw.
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

public class ReportViewTwoOnSix extends View {
	
	/** The pixel dimension of an MM */
	private float onemillimeter;

	private Paint paint_graph;
	private Paint paint_lines;
	private Paint paint_text;
	private Paint paint_middle_text;	
	private Paint paint_large_text;
	private Paint paint_grid;
	
	private Canvas canvas = null;
	
	/**
	 * Millimetre offset added to every x and y layout value, so a layout value of 10 lands 5 mm
	 * from the view's left or top edge.
	 */
	private int start_x = -5;
	private int start_y = -5;
	
	float canvasHeight = 0;
	float canvasWidth = 0;

	/**
	 * These three are read from Globals.report by the field initializers, before any constructor
	 * body runs init; horizontalScale is later raised to at least 25 in initGraphics.
	 */
	private float horizontalScale = Globals.report.HorizontalScale; // mm/sec
	private float verticalScale = Globals.report.VerticalScale; // mm/mV
	private int sampleRate = Globals.report.SampleRate;

	/**
	 * Set in initGraphics as 250 / horizontalScale / 4; with the 25 mm/s minimum it is at most
	 * 2.5, so the cap of 10 is never reached.
	 */
	private float secForLead = 0;
	
	/**
	 * Raw samples indexed [lead][sample]; drawGraphWithLine reads a whole row by lead index, so
	 * every index passed there must exist in this array.
	 */
	float[][] ecgSamples;

	Path path = null;
	
	/**
	 * Pixels per sample unit vertically; pixelforx is pixels per sample horizontally. Both are set
	 * once in initGraphics and used for every trace.
	 */
	private float pixelinmv;
	private float pixelforx;
	Paint p;
    private ICallback callback;	
	
	/**
	 * Used when the view is created in code; the callback is notified after every draw pass.
	 */
	public ReportViewTwoOnSix(Context context, ICallback callback) 
	{
		super(context);
		this.callback = callback;		
		init();
	}

	/**
	 * Used for layout inflation; no callback is set, so onDraw skips the notification.
	 */
	public ReportViewTwoOnSix(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public ReportViewTwoOnSix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Samples load before the paints and scales are set up; an exception in either step is logged
	 * and the steps after it do not run.
	 */
	private void init() 
	{	
		try 
		{
			this.loadDataObjectFromFile();
			// Needed so the framework calls onDraw for this View subclass.
			this.setWillNotDraw(false);
			
			this.initGraphics();
		} 
		catch (Exception e) {
			Log.e("", e.getMessage());
		}
	}
	
	private void loadDataObjectFromFile()
	{
		// Loads every lead's samples for the report's file name; drawing later indexes this array
		// directly without further checks.
		ecgSamples = Globals.dbHelper.getRawData(Globals.report.FileName);
		Log.e("","");
	}

	private void initGraphics() {
		
		paint_text = new Paint();
		paint_text.setStrokeWidth(1);
		paint_text.setStyle(Paint.Style.FILL);
		paint_text.setTextSize(45);	
		paint_text.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint_text.setColor(Color.BLACK);

	    paint_middle_text = new Paint();
		paint_middle_text.setStrokeWidth(1);
		paint_middle_text.setStyle(Paint.Style.FILL);
		paint_middle_text.setTextSize(60);
		paint_middle_text.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint_middle_text.setColor(Color.BLUE);
		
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

	    // Values under 25 mm/s are raised to 25, which also feeds pixelforx, secForLead, the
	    // footer text and the rhythm strip length.
	    if(horizontalScale < 25)
	        horizontalScale =  25;

		// calibrate the number of pixels in one millimeter
	    onemillimeter = 0.5f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());

	    // Density 1.0 counts as 160 dpi, so for example density 2.0 gives 320, and the next step
	    // then adds 10 pixels to the millimetre.
	    int dpi = (int)(160 * getResources().getDisplayMetrics().density);

	    // screens below 480 dpi get a larger millimeter
	    if(dpi < 480)
	    	onemillimeter += 10;

		// A sample value of 409.6 is drawn verticalScale millimetres tall, the same height as the
		// calibration pulse; for example at 10 mm/mV a sample of 204.8 rises 5 mm.
		pixelinmv = verticalScale * onemillimeter / 409.6f;
	    // Pixels per sample: at 500 samples/s and 25 mm/s there are 20 samples per millimetre, so
	    // each sample advances onemillimeter / 20 pixels.
	    pixelforx = onemillimeter / ((float)(sampleRate) / horizontalScale);
	    secForLead = 250 / horizontalScale / 4;  //2.5s/4leads
	    if (secForLead > 10)
	    	secForLead = 10;
	 
	}

	/**
	 * Keeps the last canvas drawn on in the canvas field and notifies the callback once per draw
	 * pass.
	 */
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);		
		this.canvas = drawReport(canvas);
		// callback is only set by the (Context, ICallback) constructor; a view inflated from a
		// layout has none.
		if (callback != null)
			callback.finish();
	}

	// Main drawing routine
	public Canvas drawReport(Canvas canvas) 
	{
		// Positions below are layout millimetres scaled by onemillimeter and shifted by start_x
		// and start_y; the header boxes span y 10 to 40, the grid 42 to 192 and the footer text
		// sits at 195.
		String sHeartRate;
		// Draw Document Outer Box & lines
		new DateFormat();
		
		// Left header box, x 10 to 70: clinic name and address at y 15 and 20, signature label at
		// 30, and the physician name under a signature line running from x 30 to 60.
		Rect recMain = new Rect((int) (onemillimeter * (start_x + 10)), (int) (onemillimeter * (start_y + 10)),
				(int) (onemillimeter * (start_x + 70)), (int) (onemillimeter * (start_y + 40))); // left/top/right/bottom
		canvas.drawRect(recMain, paint_lines);

		// Clinic Name
		canvas.drawText(Globals.report.ClinicName, (onemillimeter * (start_x + 15)), onemillimeter * (start_y + 15), paint_text);

		// Clinic Address
		canvas.drawText(Globals.report.ClinicAddress, (onemillimeter * (start_x + 15)), onemillimeter * (start_y + 20), paint_text);

		// Signature of Physician Label
		canvas.drawText(getResources().getString(R.string.title_signature), (onemillimeter * (start_x + 15)), onemillimeter * (start_y + 30), paint_text);

		// Physician Name
	    canvas.drawText(Globals.report.DoctorName, (onemillimeter * (start_x + 30)), onemillimeter * (start_y + 35), paint_text);

	    // Signature of Physician line
	    canvas.drawLine((int) (onemillimeter * (start_x + 30)), (int) (onemillimeter * (start_y + 30)), (int) (onemillimeter * (start_x + 60)), (int) (onemillimeter * (start_y + 30)), paint_lines);

		 // Draw Another Document Outer Box (1)
		 recMain = new Rect((int) (onemillimeter * (start_x + 75)), (int) (onemillimeter * (start_y + 10)),
				 (int) (onemillimeter * (start_x + 135)), (int) (onemillimeter * (start_y + 40))); // left/top/right/bottom
		 // Middle box, x 75 to 135, holds the patient ID at y 15, last name at 20, first name at
		 // 25 and birth date at 30.
		 canvas.drawRect(recMain, paint_lines);

		 //Patient ID String
		 String sPatientID = getResources().getString(R.string.title_identification) + Globals.report.PatientID;
		 canvas.drawText(sPatientID, (onemillimeter * (start_x + 80)), onemillimeter * (start_y + 15), paint_text);

		 //Patient First Name String
		 String sFirstName = getResources().getString(R.string.title_first_name) + Globals.report.FirstName;
		 canvas.drawText(sFirstName, (onemillimeter * (start_x + 80)), onemillimeter * (start_y + 25), paint_text);

		 //Patient Last Name String
		 String sLastName = getResources().getString(R.string.title_last_name) + Globals.report.LastName;
		 canvas.drawText(sLastName, (onemillimeter * (start_x + 80)), onemillimeter * (start_y + 20), paint_text);
		   
		 // Draw Remarks Box
		    if(Globals.report.Remarks.length() > 0)
		    {
		    	// Remarks are written from x 137, starting 3 mm under the box top.
		    	float curLocX = (onemillimeter * (start_x + 137));
		    	float curLocY = onemillimeter * (start_y + 13);
		    	// Line breaks are flattened to spaces and the wrapped result is stored back into
		    	// Globals.report, so each redraw turns the previous wrap breaks into spaces again
		    	// and wraps the same text the same way.
		    	Globals.report.Remarks = Globals.report.Remarks.replace("\r", "");
		    	Globals.report.Remarks = Globals.report.Remarks.replace("\n", " ");
		    	// setCharAt keeps the length unchanged, so index k means the same character in the
		    	// original string and in the builder.
		    	StringBuilder sbRemarks = new StringBuilder(Globals.report.Remarks);
		    	// wrap at the first space after the line length limit
		    	int maxLineLength = Globals.sharedPref.getString("key_auto_diagnosis_language", "US").equals("JP") ? 55 : 85;
		    	// The counter also counts the character that became the break; with the 85 limit
		    	// the first space after 86 characters of a line becomes a newline, and a run with
		    	// no space past the limit stays on one line.
		    	int lineLength = 0;
		    	for (int k = 0; k < Globals.report.Remarks.length(); k++)
		    	{
		    		if (lineLength > maxLineLength && Globals.report.Remarks.charAt(k) == ' ')
		    		{
		    			sbRemarks.setCharAt(k, '\n');
		    			lineLength = 0;
		    		}
		    		lineLength++;
		    	}
		    	Globals.report.Remarks = sbRemarks.toString();
		    	String[] arrayOfRemarks = Globals.report.Remarks.split("\n");
		    	for (String sRemark : arrayOfRemarks)
		    	{
		    		canvas.drawText(sRemark, curLocX, curLocY, paint_text);
		    		// ascent is negative, so descent minus ascent steps down one full text line
		    		// height.
		    		curLocY = curLocY + paint_text.descent() - paint_text.ascent();
		    	}
		    }

		 //Patient Last Name String
		 sLastName = getResources().getString(R.string.title_last_name) + Globals.report.LastName;
		 canvas.drawText(sLastName, (onemillimeter * (start_x + 80)), onemillimeter * (start_y + 20), paint_text);

		 //Patient Birth Date String
		 String sBirthDate  = getResources().getString(R.string.lbl_birth_date) + " : " + DateFormat.format("dd-MM-yyyy", Globals.report.BirthDate).toString();
		 canvas.drawText(sBirthDate, (onemillimeter * (start_x + 80)), onemillimeter * (start_y + 30), paint_text);

		 // Show or Hide personal info
		 if(Globals.sharedPref.getBoolean("show_personalinfo_key", false))
		 {
			// Patient Age String
			String sAge = getResources().getString(R.string.title_age) + Globals.getAge(
					Globals.report.BirthDate.getYear(),
					Globals.report.BirthDate.getMonth(),
					Globals.report.BirthDate.getDate());
			// Age and sex are drawn only when the show_personalinfo_key preference is true; it
			// defaults to false.
			canvas.drawText(sAge, (onemillimeter * (start_x + 120)), onemillimeter * (start_y + 30), paint_text);
	
			// Patient Sex String
			String sSex = getResources().getString(R.string.title_sex) + Globals.report.Sex;
			canvas.drawText(sSex, (onemillimeter * (start_x + 80)), onemillimeter * (start_y + 35), paint_text);
		}

		// Draw Another Document Outer Box (2)
		recMain = new Rect((int) (onemillimeter * (start_x + 136)), (int) (onemillimeter * (start_y + 10)),
				(int) (onemillimeter * (start_x + 240 - 1)), (int) (onemillimeter * (start_y + 40))); // left/top/right/bottom
		// Box from x 136 to 239 frames the remarks text; the last box, x 240 to 270, frames the
		// measurements.
		canvas.drawRect(recMain, paint_lines);

		// Draw Another Document Outer Box (2)
		recMain = new Rect((int) (onemillimeter * (start_x + 240)), (int) (onemillimeter * (start_y + 10)),
				(int) (onemillimeter * (start_x + 270)), (int) (onemillimeter * (start_y + 40))); // left/top/right/bottom
		canvas.drawRect(recMain, paint_lines);

		// Draw Measurements Box
	    if(Globals.report.Measurements != null && Globals.report.Measurements.length() > 0)
	    {
	    	// Measurements are drawn one per newline-separated line with no wrapping, using the
	    	// same line stepping as the remarks; null or empty text leaves the box blank.
	    	float curLocX = (onemillimeter * (start_x + 241));
	    	float curLocY = onemillimeter * (start_y + 13);
			String[] arrayOfString = Globals.report.Measurements.split("\n"); 
			for (String s1 : arrayOfString) 	      
			{
				canvas.drawText(s1, curLocX, curLocY, paint_text);
				curLocY = curLocY + paint_text.descent() - paint_text.ascent();	
			}
	    }       

		sHeartRate = "HR : " + Globals.report.HeartRate;
		// Heart rate sits at y 9, just above the top edge of the header boxes at y 10.
		canvas.drawText(sHeartRate, onemillimeter * (start_x + 261), onemillimeter * (start_y + 9), paint_text);

		// Draw Parameters to show at the bottom (H scale, V Scale, 50Hz, BL, EMG)
		canvas.drawText(horizontalScale + " mm/sec " + verticalScale + " mm/mv", onemillimeter * (start_x + 10),  onemillimeter * (start_y + 195), paint_text);
		// Filter states and frequencies are read from Globals.report on every draw, so the footer
		// follows the report rather than the current settings.
		canvas.drawText(getResources().getString(R.string.title_filters) + " [50-60Hz] - " +
				(Globals.report._50HzFilter ? "On" : "Off") + " " + Globals.report._5060FilterEx + "Hz" + ", [BL] - " +
				(Globals.report._BLFilter ? "On" : "Off") + ", [EMG] - " +
				(Globals.report._EMGFilter ? "On" : "Off") + " 0.05-" + Globals.report._EMGFilterEx + "Hz",
				 (onemillimeter * (start_x + 53)), onemillimeter * (start_y + 195), paint_text);
		
		// Draw Test date time
		String sTestDate = "" + DateFormat.format("dd-MM-yyyy HH:mm:ss", Globals.report.TestDate);
		canvas.drawText(sTestDate, onemillimeter * (start_x + 145), onemillimeter * (start_y + 195), paint_text);

		// Draw ECG Device
		String sDevice = "ECG Device:" + Globals.report.ECG_DEVICE;
		canvas.drawText(sDevice, onemillimeter * (start_x + 180), onemillimeter * (start_y + 195), paint_text);
		
		// Draw App Version
		String sVersion = "Torvelix Medical Rev:" + Globals.report.APP_VERSION;
	    canvas.drawText(sVersion, onemillimeter * (start_x + 235), onemillimeter * (start_y + 195), paint_text);

	    // Draw Record Grid
		recMain = new Rect((int) (onemillimeter * (start_x + 10)), (int) (onemillimeter * (start_y + 40 + 2)),
				(int) (onemillimeter * (start_x + 270)), (int) (onemillimeter * (start_y + 190 + 2))); // left/top/right/bottom
		// Grid frame is 260 by 150 mm; drawGrid computes the same bounds independently, so both
		// must change together.
		canvas.drawRect(recMain, paint_lines);

		// now draw the 1 x 1 mm and 5 x 5 mm grid
		drawGrid(canvas);

        String sLeadName;
		String sTitle = "";

		// Simulator data is recognised either by the global simulator flag or by the patient ID
		// SIMULATOR; the large watermark is placed at a fixed 90, 100 mm without the start offset.
		if (BluetoothChat.simulatorEnabled || Globals.report.PatientID.equals("SIMULATOR"))
		{
			sTitle = " - " + getResources().getString(R.string.title_simulator_mode);
			sLeadName = getResources().getString(R.string.title_simulated_ecg);
			canvas.drawText(sLeadName, onemillimeter * 90,  onemillimeter * 100,  paint_large_text);	
		}
		// Only the left column and the rhythm strip get a calibration pulse; the right column
		// passes false and gets a 10 mm start tick instead.
		boolean bCalibration = true;		
		   
		// Leads 0 to 5 fill the left column, one row per 20 mm. Each rect has equal top and
		// bottom, so its baseline is exactly layout y 57, 77 and so on up to 157. Samples run from
		// second 5 until x passes the 125 mm width or second 10; at 25 mm/s the width and the 5 s
		// window coincide.
		for (int i = 0, j = 0; i < 6; i++, j += 20)
	    {
	        drawGraphWithLine(canvas, i, 5, 10, // timeFrom, timeTo
	        		new Rect((int) (onemillimeter * (start_x + 20)), (int) (onemillimeter * (start_y + 57 + j)),
	        				(int) (onemillimeter * (start_x + 20 + 125)), (int) (onemillimeter * (start_y + 57 + j))), bCalibration );

	        // Draw the ECG labels
	        switch (i)
	        {
	            case 0:
	                sLeadName = getLeadName(0, sTitle);
	                break;
	            case 1:
	                sLeadName = getLeadName(1, sTitle);
	                break;
	            case 2:
	                sLeadName = getLeadName(2, sTitle);
	                break;
	            case 3:
	                sLeadName = getLeadName(3, sTitle);
	                break;
	            case 4:
	                sLeadName = getLeadName(4, sTitle);
	                break;
	            case 5:
	                sLeadName = getLeadName(5, sTitle);
	                break;
	            default:
	            	sLeadName = "";
	            	break;
	        }
	            
			// Each label sits 12 mm above its trace's baseline, in the larger blue paint.
			canvas.drawText(sLeadName, (onemillimeter * (start_x + 15)), onemillimeter * (start_y + 45 + j), paint_middle_text);
			
	    }    
	
	    // Leads 6 to 11 fill the right column, layout x 145 to 270, with the same rows and the
	    // same 5 to 10 s window as the left column.
	    for (int i = 6, j = 0; i < 12; i++, j += 20)
	    {		
	        drawGraphWithLine(canvas, i, 5, 10, // timeFrom, timeTo
	        		new Rect((int) (onemillimeter * (start_x + 20 + 125)), (int) (onemillimeter * (start_y + 57 + j)),
	        				(int) (onemillimeter * (start_x + 20 + 250)), (int) (onemillimeter * (start_y + 57 + j))), false );

	        // Draw the ECG labels
	        switch (i)
	        {
	            case 6:
	                sLeadName = getLeadName(6, sTitle);
	                break;
	            case 7:
	                sLeadName = getLeadName(7, sTitle);
	                break;
	            case 8:
	                sLeadName = getLeadName(8, sTitle);
	                break;
	            case 9:
	                sLeadName = getLeadName(9, sTitle);
	                break;
	            case 10:
	                sLeadName = getLeadName(10, sTitle);
	                break;
	            case 11:
	                sLeadName = getLeadName(11, sTitle);
	                break;
	            default:
	            	sLeadName = "";
	            	break;
	        }
	        
			canvas.drawText(sLeadName, (onemillimeter * (start_x + 20 + 125)), onemillimeter * (start_y + 45 + j), paint_middle_text);
	    }
	    
	    // Lead shown in the rhythm strip
		int iStripLead = Integer.parseInt(Globals.sharedPref.getString("key_strip_lead", "10"));
		
		
		// Draw Rhythm Strip
	    sLeadName = getLeadName(iStripLead);
		canvas.drawText(sLeadName, (int)(onemillimeter * (start_x + 20 + 32.5)), (int)(onemillimeter * (start_y + 147 + 5)), paint_text);
	    // The strip starts at second 0 and may run to 250 / horizontalScale seconds, 10 s at 25
	    // mm/s, but the 90 mm width stops it first, at 3.6 s at that speed. Its rect is 35 mm
	    // tall, so the baseline sits 17.5 mm below its top.
	    drawGraphWithLine(canvas, iStripLead, 0, 250f / horizontalScale, // timeFrom, timeTo
	    		new Rect((int) (onemillimeter * (start_x + 10 + 10)), (int) (onemillimeter * (start_y + 147)),
	    				(int) (onemillimeter * (start_x + 10 + 100)), (int) (onemillimeter * (start_y + 147 + 35))), bCalibration );
        
		return canvas;
	}
	
	
	/**
	 * Draws 1 mm lines in a pale colour, then 5 mm lines in translucent red over them, within the
	 * same bounds as the grid frame. Each loop starts at the left or top edge and adds lines only
	 * while the position is strictly less than the far edge, so the right and bottom borders come
	 * from the frame.
	 */
	private void drawGrid(Canvas c)
	{
		int gleft = (int) (onemillimeter * (start_x + 10));
		int gtop = (int) (onemillimeter * (start_y + 40 + 2));
		int gwidth = (int) (onemillimeter * (start_x + 270)) - gleft;
		int gheight = (int) (onemillimeter * (start_y + 190 + 2)) - gtop;

		// Draw the 1mm^2 grid
        Paint whitePaint = new Paint(); // for the 1mm^2
        whitePaint.setStrokeWidth(0.2f);
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.argb(125, 224, 160, 128));

        // paint_grid receives its width and colour only here, on each draw.
        paint_grid.setStrokeWidth(0.2f);
        paint_grid.setAntiAlias(true);
        paint_grid.setColor(Color.argb(125, 255, 0, 0));

        float x = gleft;
        float y = gtop;

        while (y < gtop + gheight)
        {
            c.drawLine(gleft, y, gleft + gwidth, y, whitePaint);
            y += 1 * onemillimeter; // add 1mm^2's.
        }

        while (x < gleft + gwidth)
        {
            c.drawLine(x, gtop, x, gtop + gheight, whitePaint);
            x += 1 * onemillimeter; // add 1mm^2's.
        }
        
        

        // Draw the 5mm^2 grid
        x = gleft;
        y = gtop;

        while (y < (gtop + gheight))
        {
            c.drawLine(gleft, y, gleft + gwidth, y, paint_grid);
            y += 5 * onemillimeter; // add 5mm^2's.
        }

        while (x < (gleft + gwidth))
        {
            c.drawLine(x, gtop, x, gtop + gheight, paint_grid);
            x += 5 * onemillimeter; // add 5mm^2's.
        }		
	}
	
	/**
	 * @param canvas - canvas to draw on
	 * @param lead - which voltage from the model to select
	 * @param secFrom - second to start graphing from
	 * @param secTo - seconds to go to
	 * @param rect - area of the line; its vertical middle is the 0v point
	 * @param iscalibration - draw the calibration pulse before the line
	 */
	private void drawGraphWithLine(Canvas canvas, int lead, float secFrom, float secTo,
			Rect rect,
			Boolean iscalibration) 
	{
		// The rect may have zero height, in which case the baseline is rect.top; iHeight / 2 is
		// integer division.
		int iHeight = rect.height();	
			
		paint_graph.setStyle(Paint.Style.STROKE);
		paint_graph.setStrokeWidth(4);
		paint_graph.setColor(Color.BLACK);
		// First sample index; when secFrom lies past the data it is clamped to the last sample, so
		// the start tick still reads a real value.
		int from = (int) (sampleRate * secFrom);

		if (from >= ecgSamples[lead].length)
			from = ecgSamples[lead].length - 1;
		
		float cpx ;

		// A fresh Path for each call, kept in the path field until the next trace is drawn.
		path = new Path();
		if (iscalibration)
		{
			// Calibration pulse: flat from 10 mm to 7.5 mm left of the trace, up pixelinmv * 409.6
			// pixels (verticalScale mm), across 5 mm, back down, then flat to rect.left, where the
			// trace continues from the baseline.
			cpx =  onemillimeter * 7.5f;
			path.moveTo(rect.left-onemillimeter*10, rect.top+iHeight/2);		
			path.lineTo(rect.left-cpx, rect.top+iHeight/2);				
			path.lineTo(rect.left-cpx, rect.top+iHeight/2-pixelinmv*409.6f);		
			cpx =  onemillimeter * 2.5f;
			path.lineTo(rect.left-cpx, rect.top+iHeight/2-pixelinmv*409.6f);	
			path.lineTo(rect.left-cpx, rect.top+iHeight/2);	 
			path.lineTo(rect.left, rect.top+iHeight/2);
		}
		else
		{
			// Without calibration, a 10 mm vertical tick centred on the first sample marks the
			// trace start, then the pen moves back to that sample without drawing.
			path.moveTo(rect.left, rect.top+iHeight/2-ecgSamples[lead][from]*pixelinmv-onemillimeter*5);
			path.lineTo(rect.left, rect.top+iHeight/2-ecgSamples[lead][from]*pixelinmv+onemillimeter*5);
			path.moveTo(rect.left, rect.top+iHeight/2-ecgSamples[lead][from]*pixelinmv);
		}

		// The loop starts from the unclamped start index plus one, so the first point lies one
		// sample step right of rect.left; if the data ends before secFrom no points are added.
		for (int i = (int) (sampleRate * secFrom) + 1; i < ecgSamples[lead].length; i++)
		{
			float x = rect.left + (i - (int) (sampleRate * secFrom)) * pixelforx;
			float y = rect.top+iHeight/2 - ecgSamples[lead][i] * pixelinmv;
			// Clamping is to the top of the canvas, not of the rect, so tall peaks can extend into
			// the rows above.
			if(y < 0)
				y = 0;
				

			// stop after secTo or at the right edge of the area
			if(i > sampleRate * secTo)
				break;
			if(x > rect.right)
				break;
			path.lineTo(x, y);
		}

		// Stroked with the 4-pixel black style set at the top of this method.
		canvas.drawPath(path, paint_graph);		
	}
	
	
	/**
	 * Maps lead indexes 0 to 11 to the limb, augmented and chest lead names; any other index gives
	 * Undefined. Used for the rhythm strip label.
	 */
	private String getLeadName(int i)
    {
		String sLeadName;
    	switch(i)
    	{
    	    case 0:
    	    	sLeadName = "I";
    	        break;
    	    case 1:
    	    	sLeadName = "II";
    	        break;
    	    case 2:
    	    	sLeadName = "III";
    	        break;
    	    case 3:
    	    	sLeadName = "aVR";
    	        break;
    	    case 4:
    	    	sLeadName = "aVL";
    	        break;
    	    case 5:
    	    	sLeadName = "aVF";
    	        break;
    	    case 6:
    	    	sLeadName = "V1";
    	        break;
    	    case 7:
    	    	sLeadName = "V2";
    	        break;
    	    case 8:
    	    	sLeadName = "V3";
    	        break;
    	    case 9:
    	    	sLeadName = "V4";
    	        break;
    	    case 10:
    	    	sLeadName = "V5";
    	        break;
    	    case 11:
    	    	sLeadName = "V6";
    	        break;
    	    default:
    	    	sLeadName = "Undefined";
    	    	break;
 
    	}
    	return sLeadName;
    }
	
	/**
	 * Same mapping with a suffix appended. In simulator mode the passed title is replaced by the
	 * fixed English text " - Simulator Mode", and unknown indexes give an empty string.
	 */
	private String getLeadName(int i, String sTitle)
    {		
		if (BluetoothChat.simulatorEnabled || Globals.report.PatientID.equals("SIMULATOR"))
		{
			sTitle = " - Simulator Mode";
		}
		
		String sLeadName;
    	switch(i)
    	{
    	    case 0:
    	    	sLeadName = "I" + sTitle;
    	        break;
    	    case 1:
    	    	sLeadName = "II" + sTitle;
    	        break;
    	    case 2:
    	    	sLeadName = "III" + sTitle;
    	        break;
    	    case 3:
    	    	sLeadName = "aVR" + sTitle;
    	        break;
    	    case 4:
    	    	sLeadName = "aVL" + sTitle;
    	        break;
    	    case 5:
    	    	sLeadName = "aVF" + sTitle;
    	        break;
    	    case 6:
    	    	sLeadName = "V1" + sTitle;
    	        break;
    	    case 7:
    	    	sLeadName = "V2" + sTitle;
    	        break;
    	    case 8:
    	    	sLeadName = "V3" + sTitle;
    	        break;
    	    case 9:
    	    	sLeadName = "V4" + sTitle;
    	        break;
    	    case 10:
    	    	sLeadName = "V5" + sTitle;
    	        break;
    	    case 11:
    	    	sLeadName = "V6" + sTitle;
    	        break;
    	    default:
    	    	sLeadName = "";
    	    	break;
 
    	}
    	return sLeadName;
    }	

}
