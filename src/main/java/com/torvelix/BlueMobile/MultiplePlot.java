/*
 * Draws a twelve-lead ECG chart on a canvas that the caller supplies, using millimetre-based
 * scaling so one grid square is one physical millimetre on screen. init reads the scales and
 * sample rate from shared preferences and derives the pixel-per-unit factors. Each addPoints call
 * stores a frame of samples and lead-status flags, recomputes the factors and redraws through
 * drawGraph, drawGrid and then drawGraphWithLine. The Paint objects and the canvasHeight and
 * canvasWidth fields are shared between these steps, so the grid must be drawn before the traces.
 * drawWaitingForConnection reuses the grid behind a centred message.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MultiplePlot extends SurfaceView {

	float canvasHeight = 0, canvasWidth = 0;
	int densityDpi=0;
	
	public SurfaceHolder surfaceHolder;
	
	/**
	 * Samples indexed as [lead][sample]; drawGraphWithLine reads rows 0 to 11, and each row needs
	 * at least one sample.
	 */
	private float[][] yvalues;

	private float horizontalScale=25;
	private float verticalScale=10;
	private float sampleRate=1000;

	
	private float onemillimeter;
	
	/**
	 * One Path per lead, created once in init and reset on every frame rather than reallocated.
	 */
	Path[] pathArr = new Path[12];

	private boolean [] leadStatus;
	
	/**
	 * Set to true after a complete trace pass and to false when drawGraphWithLine catches an
	 * exception; shared by every instance.
	 */
	public static boolean isDrawingGraph = false;

	/**
	 * Scratch rectangle reused by drawCenter for both the clip bounds and the text bounds.
	 */
	private Rect r = new Rect();
	/**
	 * Sample index where the 40-sample blank gap in each trace begins.
	 */
	private int linePosition = 0;

	private Paint paint = null;
	private Paint pgrid = null;

	private Paint paintS = null;
	private Paint paintLeadText = null;
	private Paint paintLeadText2 = null;
	private String[] leadsName = null;
	private boolean showSpecialLeadStatus;
	private String specialLeadName;

	private long mLastTime = 0;
	private int fps = 0;
	private int ifps = 0;
	
	/**
	 * Pixels per sample unit vertically, derived from verticalScale.
	 */
	private float pixelinmv;
	/**
	 * Pixels per sample horizontally, derived from sampleRate and horizontalScale.
	 */
	private float pixelforx;
	    

	boolean monitorStyle = false;

	public class myPoint {
		public float x, y;

		public myPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	public MultiplePlot(Context context) {
		super(context);
		init();
	}

	public MultiplePlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiplePlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Only pixelforx is refreshed, since pixelinmv does not depend on the sample rate;
	 * onemillimeter must already be set by init.
	 */
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
		pixelforx = onemillimeter / (this.sampleRate/this.horizontalScale);
	}
	

	public void init() {
		if(Globals.sharedPref==null)
			Globals.sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		boolean enableMonitorStyle = Globals.sharedPref.getBoolean("enable_monitor_style", false);
		
		if(enableMonitorStyle){
			monitorStyle = true;
		}
		
		surfaceHolder = getHolder();
			
			
		// Preferences are stored as strings; a value that does not parse throws out of the
		// constructor. The sample-rate default of 500 replaces the field's initial 1000.
		horizontalScale=Float.parseFloat(Globals.sharedPref.getString("key_hscale", "25"));
		verticalScale=Float.parseFloat(Globals.sharedPref.getString("key_vscale", "10"));
		sampleRate=Integer.parseInt(Globals.sharedPref.getString("key_sample_rate", "500"));
	
	
		// Multiplying by 160 turns the display density factor back into dpi, so density 2.0 gives
		// 320.
		densityDpi = (int) (getResources().getDisplayMetrics().density * 160f);
		
	    paint = new Paint();
	    paint.setDither(true);
	    paint.setStrokeWidth(2f);
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth(1f);

	    
	    paintS = new Paint();
	    paintS.setDither(true);
	    paintS.setStrokeWidth(3f);
	    paintS.setColor(Color.RED);
	    paintS.setStrokeWidth(3f);

	    pgrid = new Paint();
	    pgrid.setColor(Color.parseColor("#FFEAEB"));
	    pgrid.setStrokeWidth(2f);

	    paintLeadText = new Paint();
	    paintLeadText.setStyle(Paint.Style.FILL);
	    paintLeadText.setColor(android.graphics.Color.RED);
	    paintLeadText.setTextSize(40f);	        
	    paintLeadText.setShadowLayer(4.0f, 2.0f, 2.0f, 0x81000000);
	    
	    paintLeadText2 = new Paint();
	    paintLeadText2.setStyle(Paint.Style.FILL);
	    paintLeadText2.setColor(android.graphics.Color.BLUE);
	    paintLeadText2.setTextSize(60f);	        
	    paintLeadText2.setShadowLayer(4.0f, 2.0f, 2.0f, 0x81000000);
	    
	    for (int i = 0; i < 12; i++) {
	    	pathArr[i] = new Path();
		}
	    
	    
	    final SurfaceHolder holder = surfaceHolder;

		holder.addCallback(
				new SurfaceHolder.Callback() {
					public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
					}
					public void surfaceCreated(SurfaceHolder holder) {
					}
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
				});

	    BluetoothChat.dgEvent = new BluetoothChat.DrawGraphEvent() {
			
			public void drawGraphEvent() {
			}
		};
		
		// 1 mm in pixels for this display, the base unit for the grid, the pulse and both scale
		// factors.
		onemillimeter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
		// A sample value of 409.6 spans verticalScale millimetres; with scale 10, 409.6 units
		// cover 10 mm.
		pixelinmv = (onemillimeter*verticalScale) / (4096/10f);
		// With 500 samples per second and scale 25 there are 20 samples per millimetre, so each
		// sample advances 0.05 mm.
		pixelforx = onemillimeter / (this.sampleRate/this.horizontalScale);
	
	}
	
	/**
	 * Draws the grid, then 12 black rules spaced by integer division; a height of 1000 gives a
	 * step of 83 and rules from 0 to 913.
	 */
	protected void drawLine(Canvas canvas, int w){
		drawGrid(canvas);
    	
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.BLACK);
        
        int step = canvas.getHeight() / 12;
        
        for (int i = 0; i < 12; i++) {
			
        	canvas.drawLine( 0, step*i, w, step*i, paint);
        }
	}
	
    /**
     * The opaque fill here supplies the monitor-style black background, because drawGrid's
     * zero-alpha fill in that mode leaves the canvas unchanged.
     */
    protected void drawGraph(Canvas canvas) {
    	if(monitorStyle)
    		canvas.drawARGB(255, 0, 0, 0);
    	else
    		canvas.drawARGB(255, 255, 255, 255);
    	
		
    	drawGrid(canvas);
    	if(yvalues!=null)
    		drawGraphWithLine(canvas, linePosition);
    }
    
    /**
     * Also records the canvas size in the shared fields, which PaintPulseSignal reads before
     * drawGraphWithLine refreshes them. It leaves paint red or teal at width 1, so later drawing
     * must reset that paint.
     */
    public void drawGrid(Canvas canvas){
    	
    	canvasHeight = canvas.getHeight();
    	canvasWidth = canvas.getWidth();
    	
    	float top = 0;
    	float left = 0;
    	float right = canvasWidth;
    	
    	// Horizontal lines are stepped out from the vertical centre in both directions, so a line
    	// always lands exactly on the middle of the canvas.
    	float lineTopPosition = canvasHeight/2;
    	float bottom = canvasHeight;
    	
    	paint.setStrokeWidth(2f);
    	
    	if(monitorStyle){
	    	canvas.drawARGB(0, 0, 0, 0);
	    	paint.setColor(Color.argb(255, 24, 64, 67));
	    	pgrid.setColor(Color.argb(100, 24, 64, 67));
	    	paint.setStrokeWidth(1f);
    	}else{
	    	canvas.drawARGB(255, 255, 255, 255);
	    	paint.setColor(Color.RED);
	    	paint.setStrokeWidth(1f);
    	}
    	
    	
    	
    	float yGP = lineTopPosition;
   	    while (yGP < bottom){
   	    	canvas.drawLine(left, yGP, right, yGP, pgrid);
    		yGP += onemillimeter*1;
    	}
   	    
   	    yGP = lineTopPosition;
   	    
   	    while (yGP >= top){
   	    	canvas.drawLine(left, yGP, right, yGP, pgrid);
   	    	yGP -= onemillimeter*1;
    	}
   	    
    	float xGP = left;
    	while (xGP < right){
    		canvas.drawLine(xGP, top, xGP, bottom, pgrid);
    		xGP += (onemillimeter*1);
    	}
   	    
    	// Major lines every 5 mm use paint instead of pgrid and are drawn last so they sit over
    	// the 1 mm lines.
    	yGP = lineTopPosition;
    	while (yGP < bottom){
   	    	canvas.drawLine(left, yGP, right, yGP, paint);
    		yGP += (onemillimeter*5);
    	}

    	yGP = lineTopPosition;
    	while (yGP >= top){
   	    	canvas.drawLine(left, yGP, right, yGP, paint);
    		yGP -= (onemillimeter*5);
    	}
    	
    	xGP = left;
    	while (xGP < right){
    		canvas.drawLine(xGP, top, xGP, bottom, paint);
    		xGP += onemillimeter*5;
    	}
    }
    
	/**
	 * Baseline is at 5/12 of the height, the centre of the third row; at a height of 1200 that is
	 * 500. The step rises 409.6 units, which equals verticalScale millimetres, starts at 7.8 mm
	 * and ends at 12.3 mm: 1 mm flat, 2.5 mm high, then 1 mm flat again.
	 */
	private void PaintPulseSignal(final Canvas canvas){
		float pulseTopPosition= ((canvasHeight/6) + ((canvasHeight/6)/2) + canvasHeight/6);
		float pulseInitialPoint= (onemillimeter*7.8f);
		float pulseTopLimit= pulseTopPosition-(409.6f*pixelinmv);		
		float pulseOneMillimeterInGraph = onemillimeter*1;		
		canvas.drawLine(pulseInitialPoint, pulseTopPosition, pulseInitialPoint+pulseOneMillimeterInGraph, pulseTopPosition, paintS);				
		canvas.drawLine(pulseInitialPoint+pulseOneMillimeterInGraph, pulseTopPosition, pulseInitialPoint+pulseOneMillimeterInGraph, pulseTopLimit, paintS);
		canvas.drawLine(pulseInitialPoint+pulseOneMillimeterInGraph, pulseTopLimit, pulseInitialPoint+pulseOneMillimeterInGraph+(onemillimeter*2.5f), pulseTopLimit, paintS);
		canvas.drawLine(pulseInitialPoint+pulseOneMillimeterInGraph+(onemillimeter*2.5f), pulseTopLimit, pulseInitialPoint+pulseOneMillimeterInGraph+(onemillimeter*2.5f), pulseTopPosition, paintS);
		canvas.drawLine(pulseInitialPoint+pulseOneMillimeterInGraph+(onemillimeter*2.5f), pulseTopPosition, pulseInitialPoint+(onemillimeter*2)+(onemillimeter*2.5f), pulseTopPosition, paintS);
	}
    
    /**
     * A leadsName, leadStatus or yvalues array with fewer than 12 entries, or an empty sample row,
     * throws inside the try and is answered with null.
     */
    private Canvas drawGraphWithLine(Canvas canvas, int linePosition){
    	    	
    	try{
	    
	    PaintPulseSignal(canvas);
	    
	    paint.setDither(false);
	    
	    canvasHeight = canvas.getHeight();
	    canvasWidth = canvas.getWidth();
	    
	    // Draw the path
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(2f);
	    if(monitorStyle){
	    	paint.setColor(Color.GREEN);
	    }else{
		    paint.setColor(Color.BLACK);
	    }
	    
	    // Counts right-column rows so leads 6 to 11 reuse row centres 0 to 5; this local int hides
	    // the Rect field r.
	    int r = 0;
	    for (int i = 0; i < 12; i++) {
	    	pathArr[i].reset();

	    	float leadHeightPosition;
	    	if(i<6){
	    		// Row centres lie at (h/6)*row + h/12; at a height of 1200 that is 100, 300 and so
	    		// on up to 1100.
	    		leadHeightPosition = (canvasHeight/6)*i + canvasHeight/6/2;
	    	}else{
	    		leadHeightPosition = (canvasHeight/6)*r + canvasHeight/6/2;
	    		r++;
	    	}
	
	    	float x = 0;
	    	if(i>=6)
	    		x =  (canvasWidth/2) + (onemillimeter*5);
	    
	    	float mainY = leadHeightPosition-(canvasHeight/6/3);
	    	canvas.drawText(leadsName[i], x, mainY, paintLeadText);
	    	
			pathArr[i].moveTo(x, leadHeightPosition - (yvalues[i][0]*pixelinmv));

			
		    float lastx = 0;
		    
			// Samples in [linePosition, linePosition+40) are skipped, and at linePosition+40 the
			// path jumps with moveTo, so the gap is never bridged by a line.
			for (int j = 1; j < yvalues[i].length; j++) {
				// Leave a 40-sample gap starting at the current line position
				if(j<linePosition || j>=(linePosition+40)){
					if(j==(linePosition+40)){
						float y = leadHeightPosition - (yvalues[i][j]*pixelinmv);
						float gapEndX = j*pixelforx + x;
						pathArr[i].moveTo(gapEndX, y);
					}
					float beforeY = leadHeightPosition - (yvalues[i][j-1]*pixelinmv);
					
					float y = leadHeightPosition - (yvalues[i][j]*pixelinmv);
					
					// Points are rounded to whole pixels and clamped to the canvas height. A point
					// whose rounded x equals the previous one is dropped, which keeps one sample
					// per pixel column.
					float pointX = Math.round(j*pixelforx + x);
					float pointY = Math.round(y);
					if(pointY<0)
						pointY = 0;
					if(pointY>canvasHeight)
						pointY = canvasHeight;
					
					if(!(Math.round(lastx)==pointX)){
						pathArr[i].lineTo(pointX, pointY);
						lastx = pointX;
					}
					
				}
			}
			
			
			// Below 320 dpi the paint is reset to width 2 and the lead label returns to 40 px.
			if(densityDpi < 320){
			    paint.setTextSize(20f);
			    paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2f);
				paintLeadText.setTextSize(40f);
			}
			
			canvas.drawPath(pathArr[i], paint);
			
        	// For ECGBT8 devices, index 6 alone set gives an RA label, and index 8 alone set gives
        	// an LA label. If every flag except index 8 is clear and index 8 is clear as well, LL
        	// is labelled. Otherwise a clear flag 0 to 5 marks lead 6 to 11 respectively.
        	if(Globals.report.ECG_DEVICE.startsWith("ECGBT8")){
				boolean othersOffExceptRA = !leadStatus[0] && !leadStatus[1] && !leadStatus[2] && !leadStatus[3] && 
						!leadStatus[4] && !leadStatus[5] && !leadStatus[7] && !leadStatus[8] && !leadStatus[9] && 
						!leadStatus[10] && !leadStatus[11];
				
				boolean othersOffExceptLA = !leadStatus[0] && !leadStatus[1] && !leadStatus[2] && !leadStatus[3] && 
						!leadStatus[4] && !leadStatus[5] && !leadStatus[7] && !leadStatus[6] && !leadStatus[9] && 
						!leadStatus[10] && !leadStatus[11];
				
				if(othersOffExceptRA && leadStatus[6]){
					canvas.drawText(" [RA] - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
				}else if(othersOffExceptLA && leadStatus[8]){
					canvas.drawText(" [LA] - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
				}else if(othersOffExceptLA && !leadStatus[8]){
					canvas.drawText(" [LL] - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
				}else{
					if(!leadStatus[0] && i==6){
						canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
					}
					
					if(!leadStatus[1] && i==7){
						canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
					}
					
					if(!leadStatus[2] && i==8){
						canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
					}
					
					if(!leadStatus[3] && i==9){
						canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
					}
					
					if(!leadStatus[4] && i==10){
						canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
					}
					
					if(!leadStatus[5] && i==11){
						canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
					}
				}
			}
			
			
			// NR devices are checked separately, and a device name matching neither prefix gets no
			// labels. If any flag is clear, a clear index 8 labels RA on every lead but lead 6,
			// and a clear index 6 labels LA on every lead but lead 8. A clear index 7 labels LL on
			// all twelve; otherwise flags 0 to 5 map to leads 6 to 11.
			if(Globals.report.ECG_DEVICE.startsWith("NR")){
				
				boolean leadsAllOk = leadStatus[0] && leadStatus[1] && leadStatus[2] && leadStatus[3] && leadStatus[4] && 
									leadStatus[5] && leadStatus[6] && leadStatus[7] && leadStatus[8] && leadStatus[9] && 
									leadStatus[10] && leadStatus[11];
				
				if(!leadsAllOk){
					if(!leadStatus[8]){
						if((i==0 || i==1 || i==2 || i==3 || i==4 || i==5 || i==7 || i==8 || i==9 || i==10 || i==11)){
							canvas.drawText(" [RA] - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
					}else if(!leadStatus[6]){
						if(i==0 || i==1 || i==2 || i==3 || i==4 || i==5 || i==6 || i==7 || i==9 || i==10 || i==11){
							canvas.drawText(" [LA] - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
					}else if(!leadStatus[7]){
						if(i==0 || i==1 || i==2 || i==3 || i==4 || i==5 || i==6 || i==7 || i==8 || i==9 || i==10 || i==11){
							canvas.drawText(" [LL] - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
					}else{
			
						if(!leadStatus[0] && i==6){
							canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
	
						if(!leadStatus[1] && i==7){
							canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
						
						if(!leadStatus[2] && i==8){
							canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
						
						if(!leadStatus[3] && i==9){
							canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
						
						if(!leadStatus[4] && i==10){
							canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
	
						if(!leadStatus[5] && i==11){
							canvas.drawText(" - "+getResources().getString(R.string.title_lead_off), x+onemillimeter*3, mainY, paintLeadText);
						}
						
					}
				}
			}
		}
			
		
	 	isDrawingGraph = true;
	 	return canvas;
		
    	}catch (Exception e) {
    		isDrawingGraph = false;
    		return null;
		}
    	
    }
    
    /**
     * Locks the given values array while storing the frame and drawing, so any writer that
     * synchronizes on the same array is held off until the frame is drawn. Both scale factors are
     * recomputed from the passed scales, while sampleRate keeps its last value.
     */
    public void addPoints(float[][]values, int linePosition, float horizontalScale, float verticalScale, boolean [] leadStatus, String [] leadsName, boolean showSpecialLeadStatus, String specialLeadName, Canvas canvas) {
    
    	synchronized (values) {
    		yvalues = values;
    		this.linePosition = linePosition;
    		this.horizontalScale = horizontalScale;
    		this.verticalScale = verticalScale;
    		this.leadStatus = leadStatus;
    		this.showSpecialLeadStatus = showSpecialLeadStatus;
    		this.specialLeadName = specialLeadName;
    		this.leadsName = leadsName;
    		
    		pixelinmv = (onemillimeter*this.verticalScale) / (4096/10f);
    		pixelforx = onemillimeter / (this.sampleRate/this.horizontalScale);
    		drawGraph(canvas);
    	}
    }
    
    public void drawWaitingForConnection(Canvas canvas) {
    	drawGrid(canvas);
    	String s = getResources().getString(R.string.canvas_message_connectingToEcgDevice);
    	
		drawCenter(canvas, paintLeadText2, s);
    }
    
    /**
     * getTextBounds measures relative to the baseline origin, so r.left and r.bottom are
     * subtracted to centre the glyphs themselves. A width of 1000 and text bounds from left 2 to
     * right 402 give x = 500 - 200 - 2 = 298.
     */
    private void drawCenter(Canvas canvas, Paint paint, String text) {
		canvas.getClipBounds(r);
		int cHeight = r.height();
		int cWidth = r.width();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.getTextBounds(text, 0, text.length(), r);
		float x = cWidth / 2f - r.width() / 2f - r.left;
		float y = cHeight / 2f + r.height() / 2f - r.bottom;
		canvas.drawText(text, x, y, paint);
	}

}
