/*
 * Draws a 12-lead ECG report onto an Android view: a one-line patient header, then the twelve
 * leads in a 4-column by 3-row layout, with each column showing the next slice of time. Sample
 * arrays come either from the database by Globals.report.FileName (through init) or from a
 * supplied EcgDataInfo. initGraphics turns the report scales into pixel factors at a fixed 2.827
 * pixels per millimetre. onDraw then calls drawReport, which calls drawGraphWithLine once per
 * lead, and both use those factors for every position.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ReportViewNarrow extends View
{
    /**
     * Pixels per millimetre, set in initGraphics; every layout position written in mm is
     * multiplied by it.
     */
    private float onemillimeter;
    /**
     * Horizontal pixels per sample, derived from sampleRate and horizontalScale in initGraphics.
     */
    private float pixelforx;
    /**
     * Vertical pixels per raw sample unit; 409.6 units draw as verticalScale millimetres, the
     * height of the calibration pulse.
     */
    private float pixelinmv;
    private Canvas canvas = null;
    private int start_x = 5;
    private int start_y = 0;
    /**
     * One array per lead, indexed 0 to 11 in the order labelled in drawReport: I, II, III, aVR,
     * aVL, aVF, V1 to V6.
     */
    float[][] ecgSamples;
    Paint p;
    /**
     * Field initializers run before any constructor body, so the scales and sample rate are read
     * from Globals.report once, when the view is created.
     */
    private float horizontalScale = Globals.report.HorizontalScale;
    private float verticalScale = Globals.report.VerticalScale;

    private EcgDataInfo rawDataInfo;
    private float secForLead;
    private int sampleRate = Globals.report.SampleRate;
    private Paint paint_text;
    Path path = null;
    private Paint paint_medium_text;
    private Paint paint_large_text;
    private Paint paint_lines;
    private ICallback callback;
    private Paint paint_graph;
    private Paint paint_grid;

    float canvasHeight = 0;
    float canvasWidth = 0;

    /**
     * Inflated from XML; init loads the samples from the database for Globals.report.FileName.
     */
    public ReportViewNarrow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ReportViewNarrow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public ReportViewNarrow(Context context, ICallback callback)
    {
        super(context);
        this.callback = callback;
        init();
    }

    /**
     * Does not call init, so nothing is read from the database; the locale from the "key_language"
     * preference (default "en") is applied first so that string resources used in drawReport come
     * out in that language.
     */
    public ReportViewNarrow(Context context, ICallback callback, EcgDataInfo rawDataInfo)
    {
        super(context);
        String locale = PreferenceManager.getDefaultSharedPreferences(context).getString("key_language", "en");
        Globals.setLocale(locale, getResources());

        this.callback = callback;
        loadDataFromDB(rawDataInfo.rawdata);
        setWillNotDraw(false);
        initGraphics();
        // Only this constructor sets rawDataInfo; views built the other ways keep it null and get
        // an empty recording time in the header.
        this.rawDataInfo = rawDataInfo;
    }

    public void loadDataFromDB( float[][] _data )
    {
        ecgSamples =_data;
        Log.e("","");
    }


    private void init()
    {
        try
        {
            // If loading throws, setWillNotDraw and initGraphics are skipped as well.
            loadDataObjectFromFile();
            setWillNotDraw(false);
            initGraphics();
        }
        catch (Exception e)
        {
            Log.e("",e.getMessage());
        }
    }


    private void loadDataObjectFromFile()
    {
        ecgSamples = Globals.dbHelper.getRawData(Globals.report.FileName);
        Log.e("","");
    }


    private void initGraphics()
    {


        paint_text = new Paint();
        // Set text size
        paint_text.setTextSize(10);
        // Set text color
        paint_text.setColor(Color.BLACK);
        paint_text.setTypeface(Typeface.SANS_SERIF);

        paint_medium_text = new Paint();
        paint_medium_text.setStrokeWidth(1);
        paint_medium_text.setStyle(Paint.Style.FILL);
        paint_medium_text.setTextSize(6);
        paint_medium_text.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint_medium_text.setColor(Color.BLACK);


        paint_large_text = new Paint();
        paint_large_text.setStrokeWidth(1);
        paint_large_text.setStyle(Paint.Style.FILL);
        paint_large_text.setTextSize(20);
        paint_large_text.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint_large_text.setColor(Color.BLACK);

        paint_lines = new Paint();
        paint_lines.setStrokeWidth(1);
        paint_lines.setStyle(Paint.Style.STROKE);
        paint_lines.setColor(Color.BLACK);

        paint_graph = new Paint();
        paint_grid = new Paint();

        // Speeds below 25 mm/s are raised to 25 before pixelforx and secForLead are derived from
        // them.
        if( horizontalScale < 25) horizontalScale =25;

        onemillimeter = 2.827f;

        // With verticalScale 10: 28.27 / 409.6 ≈ 0.069 px per unit, so 409.6 units span 28.27 px,
        // which is 10 mm.
        pixelinmv = (2.827f * verticalScale)/409.6f;
        // With sampleRate 500 and 25 mm/s: 500 / 25 = 20 samples per mm, so each sample advances
        // 2.827 / 20 ≈ 0.141 px.
        pixelforx = 2.827f /( sampleRate / horizontalScale );
        // A 250 mm strip split into 4 columns gives 62.5 mm per column, so 62.5 / speed seconds
        // fit in each: 2.5 s at 25 mm/s, 1.25 s at 50 mm/s.
        secForLead = ( 250f/ horizontalScale/4); // seconds shown per lead column


        if (secForLead > 10) secForLead = 10;

    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The canvas passed in is returned unchanged and kept in the field.
        this.canvas = drawReport(canvas);
    }

    
    public Canvas drawReport(Canvas canvas)
    {

        DateFormat dateFormat = new DateFormat();
        String sDateFormat = "";

        String sDateTime = "";
        String sDateOfBirth = "";

        // A dateFormatType outside 0 to 2 leaves both date strings empty; a view built without an
        // EcgDataInfo has no recording time.
        switch (Globals.report.dateFormatType)
        {
            case 0: // MM-DD-YY
                sDateFormat = "MM-dd-yyyy HH:mm:ss";
                sDateTime = rawDataInfo != null ? dateFormat.format(sDateFormat, rawDataInfo.timestamp).toString() : "";
                sDateOfBirth = dateFormat.format("MM-dd-yyyy", Globals.report.BirthDate).toString();

                break;
            case 1: // DD-MM-YY
                sDateFormat = "dd-MM-yyyy HH:mm:ss";
                sDateTime = rawDataInfo != null ? dateFormat.format(sDateFormat, rawDataInfo.timestamp).toString() : "";
                sDateOfBirth = dateFormat.format("dd-MM-yyyy", Globals.report.BirthDate).toString();
                break;

            case 2: // YY-MM-DD
                sDateFormat = "yyyy-MM-dd HH:mm:ss";
                sDateTime = rawDataInfo != null ? dateFormat.format(sDateFormat, rawDataInfo.timestamp).toString() : "";
                sDateOfBirth = dateFormat.format("yyyy-MM-dd", Globals.report.BirthDate).toString();
                break;
        }

        // The header is drawn 5 mm from the top and 5 mm from the left edge.
        String line1 = sDateTime + "   HR: " + Globals.report.HeartRate + "   ID: " + Globals.report.PatientID + "   Name: " + Globals.report.LastName + " " + Globals.report.FirstName + "   DOB: " + sDateOfBirth + "   Age:" + Globals.getAge(Globals.report.BirthDate.getYear(), Globals.report.BirthDate.getMonth(), Globals.report.BirthDate.getDate()) + "   Sex: " + Globals.report.Sex + "   Scale: " + horizontalScale + " mm/sec " + verticalScale + " mm/mv";
        canvas.drawText(line1, (start_x) * onemillimeter, (start_y + 5) * onemillimeter, paint_text);
        String patientId = Globals.report.PatientID;

        String devMode = "";
        if(patientId.equals("SIMULATOR"))
        {
            devMode = " - " + getResources().getString(R.string.title_simulator_mode);

            // The simulated-signal notice is drawn 90 mm across and 50 mm down, on top of the
            // traces.
            float x = 90, y = 50;
            String simSignal = getResources().getString(R.string.title_simulated_ecg);
                canvas.drawText(simSignal , x * onemillimeter, y * onemillimeter, paint_large_text);

        }

        // Leads are drawn in 4 columns of 3 rows, each column covering secForLead seconds
        for (int j = 0; j < (12 /3); j++)
        {
            // Only the first column gets the 1 mV pulse; its box starts at 10 mm, leaving exactly
            // the 10 mm the pulse is drawn in to its left.
            boolean calibration = (j <= 0 ? true : false);
            for (int i = 0; i < 3; i++)
            {
                // Column j holds leads 3j to 3j+2, so column 0 is I, II, III and column 3 is V4,
                // V5, V6.
                int leadIdx = (j * 3) + i;
                try
                {
                    // For j=1, i=2 the box spans 72.5 to 132 mm across and 36 to 56 mm down, and
                    // the time range is 2.5 to 5.0 s at 25 mm/s. Rows are 17 mm apart but boxes
                    // are 20 mm tall, so neighbouring rows overlap by 3 mm.
                    drawGraphWithLine(canvas, leadIdx, (j * secForLead), (((j + 1) * secForLead)), new Rect((int) ((start_x + 5 + j * 62.5) * onemillimeter), (int) ((start_y + 2 + i * 17) * onemillimeter), (int) ((start_x + 2 + (j + 1) * 62.5) * onemillimeter), (int) ((start_y + 5 + (i + 1) * 17) * onemillimeter)), calibration);

                    // Inside the loop the suffix becomes this fixed text, replacing the
                    // resource-based suffix set above.
                    if(Globals.report.PatientID.equals("SIMULATOR"))
                        devMode = " - Simulator Mode";

                    String strLead = "";

                    switch(leadIdx)
                    {
                        case 0:  strLead =  "I" + devMode; break;
                        case 1:  strLead =  "II" + devMode; break;
                        case (2): strLead =  "III" + devMode; break;
                        case (3): strLead =  "aVR" +devMode; break;
                        case (4): strLead =  "aVL" + devMode; break;
                        case (5): strLead =  "aVF" + devMode; break;
                        case (6): strLead =  "V1" + devMode; break;
                        case (7): strLead =  "V2" + devMode; break;
                        case (8): strLead =  "V3" + devMode; break;
                        case (9): strLead =  "V4" + devMode; break;
                        case (10): strLead = "V5" + devMode; break;
                        case (11): strLead = "V6" + devMode; break;
                    }

                    // The int cast truncates the millimetre value before scaling: for j=1 the
                    // label sits at 94 mm across and (15 + 17i) mm down.
                    canvas.drawText(strLead, (int) (start_x + 10 + 17 + j * 62.5) * onemillimeter, (start_y + 10 + 5 + i * 17) * onemillimeter, paint_text);

                } catch (Exception e)
                {
                    // A failure in one lead is logged and the loop moves on to the next lead; the
                    // failed lead's label is not drawn because it comes after the trace in the
                    // same try.
                    Log.e("",e.getMessage());
                }
            }
        }
        return canvas;
    }


    private void drawGrid(Canvas canvas)
    {
        int left = (int) ((start_x + 10) * onemillimeter);
        int top = (int) ((start_y + 40 + 2) * onemillimeter);
        int width = (int) ((start_x + 270) * onemillimeter) - left;
        int height = (int) ((start_y + 190 + 2) * onemillimeter) - top;

        Paint line_paint = new Paint();
        line_paint.setStrokeWidth((float) 0.2);
        line_paint.setAntiAlias(true);
        line_paint.setColor(Color.argb(125, (int) (0xe0), (int) (0xa0), (int) (0x80)));

        paint_grid.setStrokeWidth((float) 0.2);
        paint_grid.setAntiAlias(true);
        paint_grid.setColor(Color.argb(125, (int) (0xff), (int) (0x00), (int) (0x00)));

        float i_min = top;
        float i_max = top + height;
        float j_min = left;
        float j_max = left + width;

        // 1 mm lines
        for (float y = i_min; y < i_max; y += (onemillimeter * 1.0f))
        {
            canvas.drawLine((float) j_min, (float) y, (float) width + j_min, (float) y, line_paint);
        }
        for (float x = j_min; x < j_max; x += (onemillimeter * 1.0f))
        {
            canvas.drawLine((float) x, (float) i_min, (float) x, (float) height + i_min, line_paint);
        }
        // 5 mm lines
        for (float y = i_min; y < i_max; y += (onemillimeter * 5.0f))
        {
            canvas.drawLine((float) j_min, (float) y, (float) width + j_min, (float) y, paint_grid);
        }
        for (float x = j_min; x < j_max; x += (onemillimeter * 5.0f))
        {
            canvas.drawLine((float) x, (float) i_min, (float) x, (float) height + i_min, paint_grid);
        }
    }


    private void drawGraphWithLine(Canvas canvas, int lead, float intervalStart, float intervalEnd, Rect box, Boolean isCalibration)
    {
        // Traces are centred vertically in the box; positive sample values go up from that centre
        // line.
        int height = box.height();
        paint_graph.setStyle(Paint.Style.STROKE);
        paint_graph.setStrokeWidth((float) 0.2);
        paint_graph.setColor(Color.BLACK);
        // First sample index of this column, clamped to the last sample when the recording is
        // shorter than the interval start. An empty lead array gives index -1 and the access
        // throws, which the caller catches.
        int i = (int) (intervalStart * sampleRate);
        if (i >= ecgSamples[lead].length) i = (int) (ecgSamples[lead].length - 1);
        float y1 = 0;
        float x1 = 0;

        path = new Path();
        if (isCalibration)
        {
            // 1 mV calibration pulse before the trace
            path.moveTo((float)(box.left - 10 * onemillimeter), (float)(box.top + height / 2));
            path.lineTo((float)(box.left - 7.5f*onemillimeter), (float)(box.top + height / 2));

            // The pulse rises by 409.6 units, which is verticalScale mm. It runs 5 mm wide, from
            // 7.5 to 2.5 mm left of the box, and ends at box.left where the trace begins.
            path.lineTo((float)(box.left - 7.5f*onemillimeter), (float)(box.top + height/2 - 409.6f*pixelinmv));
            path.lineTo((float)(box.left - 2.5f*onemillimeter), (float)(box.top + height/2 - 409.6f*pixelinmv));

            path.lineTo((float)(box.left - 2.5f*onemillimeter), (float)(box.top + height / 2));
            path.lineTo((float)(box.left), (float)(box.top + height / 2));
        }
        else
        {
            // Vertical separator mark at the start of the column
            path.moveTo((float)(box.left), (float)(box.top + height / 2 - ecgSamples[lead][i]*pixelinmv - 5*onemillimeter));
            path.lineTo((float)(box.left), (float)(box.top + height / 2 - ecgSamples[lead][i]*pixelinmv + 5*onemillimeter));
            path.moveTo((float)(box.left), (float)(box.top + height / 2 - ecgSamples[lead][i]*pixelinmv ));
        }


        // Each step adds one sample to the right of the previous one. At 500 Hz over 2.5 to 5.0 s
        // it draws samples 1251 to 2500, which at 0.141 px each is about 176.7 px, or 62.5 mm.
        for (int x = (int) (intervalStart * sampleRate) + 1; x < ecgSamples[lead].length; x++)
        {
            x1 = (float) (box.left + (x - (int) (intervalStart * sampleRate))*pixelforx);
            y1 = (float) (box.top + height / 2 - ecgSamples[lead][x]*pixelinmv);

            // Points above the canvas top are pinned to y = 0; nothing limits them at the bottom.
            if (y1 < 0) y1 = 0;
            // The end test comes after x1 and y1 are computed but before lineTo, so the last
            // sample drawn is the one at index sampleRate × intervalEnd.
            if (x > sampleRate*intervalEnd) break;
            path.lineTo(x1, y1);
        }
        canvas.drawPath(path, paint_graph);
    }

    private String getLeadName(int idx)
    {
        String leadName = "Undefined";
        switch (idx)
        {
            case(0): leadName = "I"; break;
            case(1): leadName = "II"; break;
            case(2): leadName = "III"; break;
            case(3): leadName = "aVR"; break;
            case(4): leadName = "aVL"; break;
            case(5): leadName = "aVF"; break;
            case(6): leadName = "V1"; break;
            case(7): leadName = "V2"; break;
            case(8): leadName = "V3"; break;
            case(9): leadName = "V4"; break;
            case(10): leadName = "V5"; break;
            case(11): leadName = "V6"; break;
        }
        return leadName;
    }

}
