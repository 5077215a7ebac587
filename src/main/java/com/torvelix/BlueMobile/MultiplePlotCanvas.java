/*
 * Renders ECG-style traces onto an Android Canvas as a millimetre grid background, then twelve
 * sample arrays in two columns of six rows, then a frames-per-second label. init reads the scales
 * and sample rate from shared preferences and derives pixel conversion factors. addPoints later
 * replaces the samples, labels, sweep position and scales, and it recomputes those factors.
 * drawGraph runs once per frame and draws the grid before the traces. The grid and trace drawing
 * share one Paint object, so each of them sets the colour and stroke it needs.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.TypedValue;

/**
 * This class draws on the canvas
 * 
 * 
 */
public class MultiplePlotCanvas {

    private String[] leadsName = null;
    float canvasHeight = 0;
    float canvasWidth = 0;
    int densityDpi = 0;

    private float verticalScale = 10f;
    private float horizontalScale = 25;
    private float sampleRate = 1000;

    Path path = null;

    /**
     * Sample index of the sweep position, which drawGraphWithLine uses as the start of a 40-sample
     * blank band.
     */
    private int linePosition = 0;

    /**
     * Vertical pixels per raw sample unit, because each sample is multiplied by this and
     * subtracted from its row's baseline.
     */
    private float pixelinmv;

    /**
     * Horizontal pixels per sample index, so sample j of a lead sits at j * pixelforx from its
     * column's left edge.
     */
    private float pixelforx;

    private Paint paint = null;
    private Paint pgrid = null;
    private Paint paintLeadText = null;
    private float onemillimeter;

    
    /**
     * ifps counts the frames drawn since mLastTime, and fps holds the last completed count that is
     * shown on screen.
     */
    private long mLastTime = 0;
    private int fps = 0;
    private int ifps = 0;

    private String leadName;
    private String specialLeadName;
    private boolean showSpecialLeadStatus;
    private boolean[] leadStatus;

    private Context mContext;

    /**
     * Samples are indexed as [lead][sample], and the drawing reads leads 0 to 11, so this array
     * and leadsName each need at least 12 entries.
     */
    private float yvalues[][];
    
    public MultiplePlotCanvas(Context context) {
	mContext = context;
	init();
    }

    private void init() {

	horizontalScale = Float.parseFloat(Globals.sharedPref.getString(
		"key_hscale", "25"));
	verticalScale = Float.parseFloat(Globals.sharedPref.getString(
		"key_vscale", "10"));
	sampleRate = Integer.parseInt(Globals.sharedPref.getString(
		"key_sample_rate", "500"));
	// density is relative to a 160 dpi baseline, so this gives the approximate dots per inch that
	// later decides the trace stroke width.
	densityDpi = (int) (mContext.getResources().getDisplayMetrics().density * 160.0f);
	paint = new Paint();
	paint.setStrokeWidth(2);
	paint.setColor(Color.RED);
	paint.setStrokeWidth(1);
	pgrid = new Paint();
	pgrid.setColor(Color.parseColor("#E69A8A"));
	pgrid.setStrokeWidth(1);

	paintLeadText = new Paint();
	paintLeadText.setStyle(Paint.Style.FILL);
	paintLeadText.setColor(Color.RED);
	paintLeadText.setTextSize(40);
	paintLeadText.setShadowLayer(4, 2, 2, 0x81000000);

	// one millimeter
	onemillimeter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
		1, mContext.getResources().getDisplayMetrics());

	pixelinmv = verticalScale * onemillimeter/ 409.6f;/*convert 1 mv millivolt to pixels*/
	// sampleRate / horizontalScale is the number of samples per millimetre; with 500 / 25 = 20,
	// each sample advances onemillimeter / 20 pixels.
	pixelforx = onemillimeter /(float) (sampleRate / horizontalScale);

    }

    /**
     * This method plot the data from the avaliable ECG data
     * 
     * @param canvas
     */

    protected void drawGraph(Canvas canvas) {
	long now = System.nanoTime() / 1000000L;

	    /* draw ecg grid */
    	  drawGrid(canvas);
	
	    /* draw line */
	
	if(yvalues != null){
		drawGraphWithLine(canvas, linePosition);
	}
	
	  
	canvas.drawText("FPS :"+ fps, 100, 100, paintLeadText);
	
	ifps ++;

	// Because mLastTime starts at 0, the first frame triggers a reset; after that, fps is
	// refreshed about once a second.
	if (now > mLastTime + 1000) {
		mLastTime = now;
		fps = ifps;
		ifps = 0;
	}

    }

    private void drawGrid(Canvas canvas) {

	canvasHeight = canvas.getHeight();
	canvasWidth = canvas.getWidth();
	paint.setStrokeWidth(2);
	canvas.drawARGB(255, 255, 255, 255); // this represents
						// white color
	paint.setColor(Color.RED);
	paint.setStrokeWidth(1);
	float y = canvasHeight / 2;
	float x = 0;

	// Horizontal lines are stepped outward from the vertical centre, so one line always crosses
	// the middle, while vertical lines start at the left edge.
	for (y = canvasHeight / 2; y < canvasHeight; y += onemillimeter * 1) {
	    canvas.drawLine(0, y, canvasWidth, y, pgrid);
	}

	for (y = canvasHeight / 2; y >= 0; y -= onemillimeter * 1) {
	    canvas.drawLine(0, y, canvasWidth, y, pgrid);
	}

	for (x = 0; x < canvasWidth; x += onemillimeter * 1) {
	    canvas.drawLine(x, 0, x, canvasHeight, pgrid);
	}

	// The 5 mm lines use the trace paint, which was reset to red at width 1 above;
	// drawGraphWithLine switches it to black on every frame, so this reset has to come first.
	for (y = canvasHeight / 2; y < canvasHeight; y += onemillimeter * 5) {
	    canvas.drawLine(0, y, canvasWidth, y, paint);
	}

	for (y = canvasHeight / 2; y >= 0; y -= onemillimeter * 5) {
	    canvas.drawLine(0, y, canvasWidth, y, paint);
	}

	for (x = 0; x < canvasWidth; x += onemillimeter * 5) {
	    canvas.drawLine(x, 0, x, canvasHeight, paint);
	}
    }

    private Canvas drawGraphWithLine(Canvas canvas, int index) {

	paint.setAntiAlias(true);
	canvasHeight = canvas.getHeight();
	canvasWidth = canvas.getWidth();

	paint.setStyle(Paint.Style.STROKE);
	paint.setStrokeWidth(4);
	paint.setColor(Color.BLACK);

	int c = 0;

	float x = 0;
	float y = 0;
	int gap = 40;
	
	// Leads 0 to 5 fill the left column and leads 6 to 11 fill the right column, and c counts rows
	// for the right column; on a 600 px canvas, lead 1 and lead 7 both have their baseline at 150,
	// with lead 7 starting at half the width.
	for (int i = 0; i < 12; i++) {
	    path = new Path();
	    
	    if (i < 6) {
		y = (canvasHeight / 6) * i + (canvasHeight / 6) / 2;
	    } else {
		y = (canvasHeight / 6) * c + (canvasHeight / 6) / 2;
		c++;
	    }
	    
	    if (i < 6) {
		x = 0;
	    } else {
		x = canvasWidth / 2;
	    }

	    // The label sits one third of a row above the baseline.
	    canvas.drawText(leadsName[i], x, y-((canvasHeight / 6)/3), paintLeadText);

	    float pos2 = y;
	    
	    pos2 = y - (yvalues[i][0] * pixelinmv);
	    path.moveTo(x, pos2);
	    Point[] mpoints = new Point[yvalues[i].length];
	    // samples inside the gap after the sweep position are skipped
	    for (int j = 1; j < yvalues[i].length; j++) {
			// Samples in [index, index + gap) are left out; with index 100, samples 100 to 139 are
			// skipped.
			if( !(j >= index && j < index + gap)){
						 
				// Moving the pen to the first sample after the band keeps lineTo from drawing
				// across the blank band.
				if( (j==(index + gap) ) ){
					path.moveTo ((j * pixelforx) + x, y - (yvalues[i][j] * pixelinmv));
				}
				pos2 = y - (yvalues[i][j] * pixelinmv);
				// Only the lineTo points are clamped to the canvas height.
				if(pos2 < 0){
					pos2=0;
				}
				if(pos2 > canvasHeight){
					pos2 = canvasHeight;
				}
				path.lineTo((j * pixelforx) + x, pos2);
			}
			 
	    }
	    
	    
	 	    // This runs before drawPath, so on screens below 320 dpi every lead is stroked at
	 	    // width 2 instead of 4.
	 	    if (densityDpi < 320) {
	    		paint.setTextSize(20);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paintLeadText.setTextSize(40);
		    }
	    canvas.drawPath(path, paint);
	}
	return canvas;
    }

    
    /**
     * The arrays are stored by reference, so later writes by the caller show up in the next frame.
     */
    public void addPoints(float[][] newPoints, int linePos, float hScales,
	    float vScales, boolean[] leadStatus, String[] leadsName,
	    boolean showSpecialLeadStatus, String specialLeadName) {

	    yvalues = newPoints;
	    linePosition = linePos;

	    horizontalScale = hScales;
	    verticalScale = vScales;
	    // the pixel factors follow the new scales, as in init
	    pixelinmv = verticalScale * onemillimeter/ 409.6f;
	    pixelforx = onemillimeter /(float) (sampleRate / horizontalScale);
	    this.leadStatus = leadStatus;
	    this.showSpecialLeadStatus = showSpecialLeadStatus;
	    this.specialLeadName = specialLeadName;
	    this.leadsName = leadsName;

    }

}
