/*
 * Custom view that draws a sampled trace over a red grid with 5 mm spacing. addPoints stores the
 * sample array, sweep position, scales and lead-off state, then calls postInvalidate. onDraw
 * paints the grid, then the trace with a 100-sample gap after the position, then a lead-off label.
 * Scaling uses the screen's millimetre size: verticalScale mm per 409.6 units vertically, and one
 * millimetre per samplingFreq/horizontalScale samples horizontally. getBitmapFromView renders any
 * view into a bitmap.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

public class plot2d extends View {
    private Paint paint;                                //paint object defining canvas attributes
    Paint paintLeadText;
    /**
     * Density times 160 gives dots per inch; below 320 drawGraphWithLine switches to smaller text.
     */
    int densityDpi=0;
    private int linePosition = 0;                       //current position (in pixel) of plotted line
    private float[] yvalues;                            //array of ECG data points (defined by user) to be plotted
    Path path = null;                                   //path defines series of points
    Paint pgrid = null;
    /**
     * The starting scales come from the shared report when the view is built; addPoints replaces
     * them.
     */
    private float horizontalScale=Globals.report.HorizontalScale;                           //horizontal scale of the plot
    private float verticalScale=Globals.report.VerticalScale;                             //vertical content of plot
    /**
     * Set once a frame with data has been drawn; clearGrid acts only after that.
     */
    public Canvas graphCanvas = null;
    private long mLastTime = 0;
    private int fps = 0;
    private int ifps = 0;
    float canvasHeight = 0;
    float canvasWidth = 0;
    private String leadName;
    private String leadAlerts;
    private  boolean leadStatus;
    private   boolean showSpecialLeadStatus;
    private  String specialLeadName;

    private float onemillimeter;                        //length in pixels of 1mm measure;
    private float pixelinmv;                            //length in pixels of one signal unit;
    private float pixelforx;
    //x pixels related to 1 data point (according to the frequency)
    public plot2d(Context context,
                  int samplingFreq,
                  String leadName,
                  String leadAlerts
    ) {
        super(context);
        this.leadName = leadName;
        this.leadAlerts = leadAlerts;
        paint = new Paint();
        paint.setDither(false);
        onemillimeter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        // With verticalScale 10 and 6 px per mm this is 60/409.6, about 0.146 px per unit, so
        // 409.6 units span 10 mm.
        pixelinmv = verticalScale * onemillimeter / 409.6f;
        // At samplingFreq 500 and horizontalScale 25, 20 samples fit in one millimetre, so with 6
        // px per mm each sample is 0.3 px wide.
        pixelforx = (float) onemillimeter / (float) ((float) (samplingFreq / (float)horizontalScale)); // pixels per data point
        paintLeadText=new Paint();
        paintLeadText.setStyle(Paint.Style.FILL);
        paintLeadText.setColor(Color.RED);
        paintLeadText.setTextSize(40);
        paintLeadText.setShadowLayer(4, 2, 2, 0x81000000);
        densityDpi = (int) (getResources().getDisplayMetrics().density * 160);
        pgrid = new Paint();
        pgrid.setColor(Color.parseColor("#E69A8A"));
        pgrid.setStrokeWidth(1);
    }

    //Draw every time when invalidate is called.
    @Override
    protected void onDraw(final Canvas canvas) {
        drawGrid(canvas);
        if (yvalues != null) {
            drawGraphWithLine(canvas, linePosition);
            if(!leadStatus && !showSpecialLeadStatus){
                String leadStatusText=this.leadName + " - " + this.getResources().getString(R.string.title_lead_off);
                canvas.drawText(leadStatusText,onemillimeter , onemillimeter*3, paintLeadText);
            }
            if(!leadStatus && showSpecialLeadStatus){
                String leadStatusText=this.specialLeadName + " - " + this.getResources().getString(R.string.title_lead_off);
                canvas.drawText(leadStatusText, onemillimeter*7, onemillimeter*3, paintLeadText);
            }

            this.graphCanvas = canvas;
        }

    }

    // Set the data to plot with its display settings and redraw
    public void addPoints(float[] fvalues,
                          int position,
                          float hScale,
                          float vScale,
                          boolean lStatus,
                          boolean showSpecialLeadStatus,
                          String sLeadName) {


        // The caller's array is kept by reference, not copied, and its monitor is held only while
        // the fields are set.
        synchronized (fvalues) {
            this.yvalues = fvalues;
            this.linePosition = position;
            // the pixel factors follow the new scales; pixelforx grows with the horizontal scale
            this.pixelforx = pixelforx * hScale / horizontalScale;
            this.pixelinmv = vScale * onemillimeter / 409.6f;
            this.horizontalScale=hScale;
            this.verticalScale=vScale;
            this.leadStatus=lStatus;
            this.showSpecialLeadStatus=showSpecialLeadStatus;
            this.specialLeadName=sLeadName;
            postInvalidate();
        }
    }

    // Method to Clear Grid
    public void clearGrid() {
        // No redraw is requested, so the trace stays until the next onDraw.
        if (this.graphCanvas != null) {
            this.yvalues = null;
        }
    }

    // draw grid
    private void drawGrid(Canvas canvas) {

        float yAxis = 0, xAxis = 0;
        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();
        paint.setStrokeWidth(2);
        canvas.drawARGB(0xff, 0xff, 0xff, 0xff);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        // Horizontal lines start at the vertical centre and step 5 mm each way, so one line always
        // lies on the zero baseline.
        for (yAxis = canvasHeight / 2; yAxis < canvasHeight; )  // draw positive lines
        {
            canvas.drawLine(0, yAxis, canvasWidth, yAxis, paint);
            yAxis += 5 * onemillimeter;
        }

        for (yAxis = canvasHeight / 2; yAxis >= 0; )  // draw negative lines
        {
            canvas.drawLine(0, yAxis, canvasWidth, yAxis, paint);
            yAxis -= 5 * onemillimeter;
        }

        for (xAxis = 0; xAxis < canvasWidth; )  // draw vertical lines
        {
            canvas.drawLine(xAxis, 0, xAxis, canvasHeight, paint);
            xAxis += 5 * onemillimeter;
        }

    }

    // draw line
    private Canvas drawGraphWithLine(Canvas canvas, int position) {
        paint.setDither(true);
        path = new Path();
        // Stroke Style and Paint Color Black
        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLACK);

        // Sample i is drawn at x = i * pixelforx and y = centre - value * pixelinmv, so positive
        // values rise.
        path.moveTo(0, canvasHeight / 2 - yvalues[0] * pixelinmv);
        for (int x = 1; x < yvalues.length; x++) {
            // leave a 100-point gap after the current position
            if (x < position || x >= position + 100)
            {
                // For position 200, samples 200 to 299 are skipped, and moveTo starts sample 300
                // as a new subpath so no line crosses the gap.
                if (x == position + 100)
                    path.moveTo(x * pixelforx, canvasHeight / 2 - yvalues[x] * pixelinmv);
                float pointY = (canvasHeight / 2 - yvalues[x] * pixelinmv);
                // Values beyond the view are clamped to the top or bottom edge.
                if (pointY < 0) {
                    pointY = 0;
                }
                if (pointY > canvasHeight) {
                    pointY = canvasHeight;
                }
                path.lineTo(x * pixelforx, pointY);
            }

        }

        paint.setTextSize(30);
        // Under 320 dpi the lead-off text shrinks to 30, which already applies to the label onDraw
        // draws right after this call.
        if (densityDpi<320) {
            paint.setTextSize(20);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paintLeadText.setTextSize(30);
        }

        graphCanvas = canvas;
        graphCanvas.drawPath(path, paint);
        // The lead name uses the trace paint, so it is drawn in black 2 mm from the top-left
        // corner.
        canvas.drawText(this.leadName, 2 * onemillimeter, 2 * onemillimeter, paint);

        return canvas;
    }

    public Bitmap getBitmapFromView(View v, int width, int height) {
        // RGB_565 has no alpha channel, so the background drawable, or white when there is none,
        // is painted before the view draws itself.
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(returnedBitmap);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(c);
        else
            c.drawColor(Color.WHITE);
        v.draw(c);
        return returnedBitmap;
    }
}
