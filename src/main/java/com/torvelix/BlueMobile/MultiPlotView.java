/*
 * Draws a scrolling multi-lead trace over a millimetre grid: each frame paints a white background,
 * a light 1 mm grid and a darker 5 mm grid, then twelve traces laid out as two columns of six
 * rows. addPoints stores the sample arrays, the write position, the scales and the lead names,
 * recomputes the pixel factors and requests a redraw, so onDraw always renders the latest data
 * handed over. A frames-per-second counter is drawn on top of every frame.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MultiPlotView extends View
{
   
  
	/**
	 * Refreshed from the canvas on every draw, so a resized view is laid out again on the next
	 * frame.
	 */
	float canvasHeight = 0, canvasWidth = 0;
	int densityDpi = 0;
	
	private float horizontalScale = 25;
	private float verticalScale = 10;
	private float sampleRate = 1000;

	private float[][] yvalues;
	/**
	 * onemillimeter is the number of pixels in one physical millimetre; pixelinmv turns a sample
	 * value into vertical pixels and pixelforx is the horizontal distance between consecutive
	 * samples.
	 */
	private float onemillimeter,pixelinmv, pixelforx;
	Path path = null;
    /**
     * Sample index at which the 40-sample blank gap in each trace begins.
     */
    private int linePosition = 0;
    private Paint paint = null;
    private boolean leadStatus[];
    private boolean showSpecialLeadStatus;
    private String specialLeadName;
    private Paint pgrid = null; 
    private Paint paintLeadText = null; 
    private String[] leadsName = null;
    
    public MultiPlotView(Context context, AttributeSet attributeSet)
	{
        super(context,attributeSet);
        init();
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
			drawGraph(canvas);
	}
	
	private void init()
	{
		// Preferences hold the scales as strings; a non-numeric value makes parseFloat or parseInt
		// throw during construction.
		horizontalScale = Float.parseFloat(Globals.sharedPref.getString("key_hscale", "25"));
		verticalScale = Float.parseFloat(Globals.sharedPref.getString("key_vscale", "10"));;
		sampleRate = Integer.parseInt(Globals.sharedPref.getString("key_sample_rate", "500"));;
		// Converts the density factor back to dpi, e.g. 2.0 becomes 320, which is compared later
		// in drawGraphWithLine.
		densityDpi = (int)(getResources().getDisplayMetrics().density * 160f);
		
	    paint = new Paint();
	    paint.setDither(true);
	    paint.setStrokeWidth(2);
	    paint.setColor(Color.RED);
	    paint.setStrokeWidth((float) 1.0);
	    
	    pgrid = new Paint();
	    pgrid.setColor(Color.parseColor("#E69A8A"));
	    pgrid.setStrokeWidth((float) 1.0);
	    
        paintLeadText=new Paint();
        paintLeadText.setStyle(Paint.Style.FILL);
        paintLeadText.setColor(Color.RED);
        paintLeadText.setTextSize(40);
        paintLeadText.setShadowLayer(4, 2, 2, 0x80000000);
	    onemillimeter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1,
	            getResources().getDisplayMetrics());
	    // The vertical factor is proportional to verticalScale, so raising it from 10 to 20
	    // doubles the height of every trace.
	    pixelinmv = verticalScale*onemillimeter/409.6f;
	    pixelforx = (onemillimeter*(float) 1.0)/(sampleRate/horizontalScale); // horizontal scale 25mm/sec   500 samples/25 mm thus 20 samples are one mm
		
    }
    
    private long mLastTime = 0; 
    private int fps = 0;
    private int ifps = 0;

    protected void drawGraph(Canvas canvas){

        long time = System.currentTimeMillis();      
     
		drawGrid(canvas);
		
        if(yvalues !=null)
		{
			drawGraphWithLine(canvas, linePosition);
		}

        canvas.drawText("FPS :"+fps, 100, 100, paintLeadText);

        long now = time;
        ifps++;
        // ifps counts frames; once more than 1000 ms have passed since the last update it is
        // published as fps and reset. Because mLastTime starts at 0, the first frame publishes at
        // once.
        if (now > (mLastTime + 1000)) {
            mLastTime = now;
            fps = ifps;
            ifps = 0;
        }
    }
    private void drawGrid(Canvas canvas)
	{

    	 canvasHeight = canvas.getHeight();
    	 canvasWidth =  canvas.getWidth();

   	 paint.setStrokeWidth((float) 2.0);
	 canvas.drawARGB(255, 255, 255, 255);
     paint.setColor(Color.RED);
     paint.setStrokeWidth((float) 1.0);
     
     //now we will draw the lighter colored grid
     float currentpixel = canvasHeight/2;
     // Horizontal lines start at the vertical centre and step outward both ways, so one line
     // always lies on the centre line.
     while(currentpixel < canvasHeight)
     {
    	 canvas.drawLine(0, currentpixel, canvasWidth , currentpixel, pgrid);
    	 currentpixel+=onemillimeter*(float)1.0;
     }
     currentpixel = canvasHeight/2;
     while(currentpixel >= 0)
     {
    	 canvas.drawLine(0, currentpixel, canvasWidth , currentpixel, pgrid);
    	 currentpixel-=onemillimeter*(float)1.0;
     }
     
     // Vertical lines start at the left edge rather than the centre.
     currentpixel = 0;
     while(currentpixel < canvasWidth)
     {
    	 canvas.drawLine(currentpixel, 0, currentpixel , canvasHeight, pgrid);
    	 currentpixel+=onemillimeter*(float)1.0;
     }
     // now we will draw the darker color grid   
     currentpixel = canvasHeight/2;
     //draw from zero to bottom side of grid; lower part of number line
     while(currentpixel < canvasHeight)
     {
    	   // The darker lines reuse the same 1-pixel red paint as the traces' paint at this point,
    	   // every 5 mm.
    	   canvas.drawLine(0, currentpixel, canvasWidth , currentpixel, paint);
       currentpixel+=onemillimeter*5;
     }
     
     currentpixel = canvasHeight/2;

     //now choose the values from 0 to upper part of plane; draw in negative direction 
     //to positive part of the number line
     while(currentpixel >= 0)
     {
        	canvas.drawLine(0, currentpixel, canvasWidth , currentpixel, paint);
        currentpixel-=onemillimeter*5;
     }
         
     float vertical= 0;
     while(vertical < canvasWidth)
     {
    		 canvas.drawLine(vertical, 0 , vertical, canvasHeight, paint);
    	 vertical+= onemillimeter*5;
     }

	}

    /**
     * Each lead's path is rebuilt from scratch on every frame; leadsName and yvalues must hold at
     * least twelve entries and every sample row must be non-empty, since index 0 is read
     * unconditionally.
     */
    private Canvas drawGraphWithLine(Canvas canvas, int position){
        paint.setAntiAlias(false);
        canvasHeight = canvas.getHeight();
        canvasWidth =  canvas.getWidth();
        int counter = 0;

        paint.setStyle(Paint.Style.STROKE);
        float firstPointy=0,firstPointx=0;
        paint.setStrokeWidth(2);
	    
        paint.setColor(Color.BLACK);
        for(int lead=0;lead < 12;lead++)
		{
	    	path = new Path();
		    	// Leads 0-5 take rows 0-5 of the left column and counter maps leads 6-11 onto the
		    	// same rows in the right half; with a height of 1200 each row is 200 pixels and
		    	// lead 2 or 8 has its baseline at 2*200+100 = 500.
		    	if(lead < 6)
		    	{
				   firstPointy = ((canvasHeight/6)*lead)+(canvasHeight/6)/2;
		    	}
				else if(lead>=6)
				{
					firstPointy = ((canvasHeight/6)*counter)+(canvasHeight/6)/2;
					counter++;
				}
		    	firstPointx = 0;
				if(lead >= 6)
				 firstPointx = canvasWidth/2;
				
				// The label sits a third of a row above the baseline, e.g. at 433 for a 200-pixel
				// row centred on 500.
				canvas.drawText(leadsName[lead], firstPointx, firstPointy-(canvasHeight/6)/3, paintLeadText);
				path.moveTo( firstPointx,firstPointy-(float)(yvalues[lead][0])*pixelinmv);
				
				int index=1;
				while(index  < yvalues[lead].length)
				{
					// leave a 40-sample gap after the current position
					if(index < position || index >= position+40)
					{
						// Restarting the path at the first sample after the gap keeps lineTo from
						// bridging the blank region.
						if(index == position+40)
						{
							path.moveTo(index*pixelforx+firstPointx, firstPointy-yvalues[lead][index]*pixelinmv);
						}
						float pointx = (index*pixelforx)+firstPointx;		
						float pointy = firstPointy-(float)(yvalues[lead][index]*pixelinmv);
						
						// Points are clamped to the canvas so a large value flattens at the edge.
						if(pointy < 0)
							pointy = 0;
						if(pointy > canvasHeight)
							pointy = canvasHeight;
						
						path.lineTo(pointx, pointy);
					}
					index++;
				}
			// Below 320 dpi, text and stroke settings are reapplied before every path is drawn.
			if(densityDpi<320)
       	    {
                paint.setTextSize(20);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paintLeadText.setTextSize(40);
       	    }
		    canvas.drawPath(path, paint);
        }
        
        return canvas;
    }

    //method for resetting the points
    public void addPoints(float[][] values, int position, float hScale, float vScale, boolean[] status, String[] leadNames, boolean showSpecialLeads,String specialNames){
        // The new arrays are kept by reference, not copied, so the caller's later writes to them
        // show up on the next redraw.
        this.yvalues = values;
        this.linePosition = position;
        this.horizontalScale = hScale;
        this.verticalScale = vScale;
        // the pixel factors follow the new scales, as in init
        pixelinmv = verticalScale*onemillimeter/409.6f;
        // With the 500 Hz default, an hScale of 50 gives 10 samples per millimetre.
        pixelforx = (onemillimeter*(float) 1.0)/(sampleRate/horizontalScale);
        this.leadStatus = status;
        this.showSpecialLeadStatus = showSpecialLeads;
        this.specialLeadName = specialNames;
        this.leadsName = leadNames;
        // postInvalidate schedules onDraw on the UI thread, so this can be called from a worker
        // thread.
        postInvalidate();
    }
}
