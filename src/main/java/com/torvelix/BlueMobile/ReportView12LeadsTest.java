/*
 * Renders a fixed-layout 12-lead ECG report page onto an Android canvas, with every position given
 * in millimetres and scaled to pixels by one factor. Sample data comes either from the database by
 * the report's file name (the init path) or from an EcgDataInfo passed in. Patient, clinic, filter
 * and display settings are read from the shared Globals.report object at draw time. initGraphics
 * must run before any drawing, since it builds the paints and derives the per-millimetre,
 * per-sample and per-unit scales. drawReport lays out the header boxes, footer text and grid, then
 * calls drawGraphWithLine once for each of the twelve lead rows.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ReportView12LeadsTest extends View {

    Paint  p;
    private Paint paint_text;
    private Paint paint_middle_text;
    private Paint paint_medium_text;
    private Paint paint_large_text;
    private Paint paint_lines;
    private Paint paint_graph;
    private Paint paint_grid;

    private Canvas  canvas=null;

    /**
     * Pixels per millimetre; every layout coordinate in this class is a millimetre figure
     * multiplied by it, so changing it scales the whole page together.
     */
    private float onemillimeter;
    private int start_x = 5;//*onemillimeter - left margin
    private int start_y = 0;//*onemillimeter  - top margin
    float canvasHeight=0;
    float canvasWidth=0;

    /**
     * These three are copied from Globals.report once, when the view is constructed, because field
     * initializers run before any constructor body; later changes to the report do not reach an
     * existing view.
     */
    private float horizontalScale = Globals.report.HorizontalScale;
    private float verticalScale   = Globals.report.VerticalScale;
    private int sampleRate        = Globals.report.SampleRate;
    /**
     * Set in initGraphics; a raw sample value multiplied by it gives the vertical pixel offset
     * from the row baseline.
     */
    private float pixelinmv;
    /**
     * Horizontal pixels between consecutive samples, set in initGraphics from the sample rate and
     * paper speed.
     */
    private float pixelforx;
    private float secForLead      = 0;
    /**
     * Indexed as [lead][sample]; drawReport reads rows 0 to 11, so the array needs at least twelve
     * rows.
     */
    float[][] ecgSamples;

    /**
     * Rebuilt from scratch for every lead in drawGraphWithLine.
     */
    Path path = null;
    private ICallback callback;
    private EcgDataInfo rawDataInfo;


    public ReportView12LeadsTest(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReportView12LeadsTest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Like the XML constructors, this goes through init, which pulls samples from the database by
     * Globals.report.FileName rather than from an EcgDataInfo.
     */
    public ReportView12LeadsTest(Context context, ICallback callback) {
        super(context);
        this.callback = callback;
        init();
    }

    /**
     * Only the constructors that take an EcgDataInfo set rawDataInfo. drawReport reads it for the
     * page number and timestamp, and draws neither without it.
     */
    public ReportView12LeadsTest(Context context, ICallback callback, EcgDataInfo rawDataInfo) {
        super(context);

        // The locale is applied before initGraphics and any resource lookups, so the report
        // strings resolve in the chosen language; "en" is used when the preference is unset.
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("key_language", "en");
        Globals.setLocale(lang, getResources());


        this.callback = callback;

        // rawDataInfo must be non-null here, since its rawdata is read before the field is stored.
        loadDataFromDB(rawDataInfo.rawdata);

        // Clearing the will-not-draw flag makes the framework call onDraw for this view.
        setWillNotDraw(false);
        initGraphics();

        this.rawDataInfo = rawDataInfo;

    }

    public void loadDataFromDB(float[][] ecgSamples) {
        this.ecgSamples = ecgSamples;
        Log.e("","");
    }
    /**
     * Same as the constructor above, but keeps the current locale and sets no callback.
     */
    public ReportView12LeadsTest(Context context, EcgDataInfo rawDataInfo){
        super(context);

        loadDataFromDB(rawDataInfo.rawdata);
        setWillNotDraw(false);
        initGraphics();

        this.rawDataInfo = rawDataInfo;
    }


    /**
     * Any exception during loading or paint setup is caught and logged, so construction still
     * completes even if the samples or paints were not set up.
     */
    private void init() {

        try {
            loadDataObjectFromFile();
            setWillNotDraw(false);

            initGraphics();

        }catch (Exception ex){
            Log.e("",ex.getMessage());
        }
    }

    private void loadDataObjectFromFile( ) {

        // Loads all leads for the report named in Globals.report.FileName.
        ecgSamples = Globals.dbHelper.getRawData(Globals.report.FileName);
        Log.e("","");
    }

    private void initGraphics(){

        paint_text = new Paint();
        paint_text.setStrokeWidth(1);
        paint_text.setStyle(Paint.Style.FILL);
        paint_text.setTextSize(7.5f);
        paint_text.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint_text.setColor(Color.BLACK);

        paint_middle_text = new Paint();
        paint_middle_text.setStrokeWidth(1);
        paint_middle_text.setStyle(Paint.Style.FILL);
        paint_middle_text.setTextSize(12f);
        paint_middle_text.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint_middle_text.setColor(Color.BLUE);

        paint_medium_text = new Paint();
        paint_medium_text.setStrokeWidth(1);
        paint_medium_text.setStyle(Paint.Style.FILL);
        paint_medium_text.setTextSize(6f);
        paint_medium_text.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint_medium_text.setColor(Color.BLACK);

        paint_large_text = new Paint();
        paint_large_text.setStrokeWidth(1);
        paint_large_text.setStyle(Paint.Style.FILL);
        paint_large_text.setTextSize(40f);
        paint_large_text.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint_large_text.setColor(Color.BLACK);

        paint_lines = new Paint();

        paint_lines.setStrokeWidth(0.5f);
        paint_lines.setStyle(Paint.Style.STROKE);
        paint_lines.setColor(Color.BLACK);

        paint_graph = new Paint();

        paint_grid = new Paint();

        // Paper speeds below 25 mm/s are raised to 25, so every scale derived below uses at least
        // 25.
        if (horizontalScale < 25){
            horizontalScale = 25;
        }

        onemillimeter = 2.827f;
        // Worked example: with verticalScale 10, a sample value of 409.6 maps to 10 × 2.827 =
        // 28.27 pixels, that is ten millimetres.
        pixelinmv = verticalScale*onemillimeter / 409.6f;

        // Equals onemillimeter × horizontalScale / sampleRate; at 500 samples per second and 25
        // mm/s this is 2.827 × 25 / 500 ≈ 0.141 pixels, so 20 samples fill one millimetre.
        pixelforx = onemillimeter / ((float)(sampleRate)/(float)horizontalScale);

        // Float division because horizontalScale is a float: at 25 mm/s this gives 250 / 25 / 4 =
        // 2.5 seconds, and the result is capped at 10.
        secForLead = 250/horizontalScale/4;
        if (secForLead>10)
            secForLead=10;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The returned canvas is kept in the field; it is the same object onDraw received.
        this.canvas = drawReport(canvas);
    }

    /**
     * Draws everything in one pass: header boxes, optional personal details, measurement and
     * vitals text, footer, grid, then the twelve traces, so the traces land on top of the grid.
     * Offsets are millimetres added to start_x and start_y.
     */
    public Canvas drawReport(Canvas canvas){

        DateFormat df = new DateFormat();

        /////////////////////////////////////////////////
        canvas.drawRect(new Rect((int) ((start_x+0+10) * onemillimeter),(int)((start_y+0+10) * onemillimeter),(int)((start_x+70) * onemillimeter),(int)((start_y+40) * onemillimeter)),paint_lines);
        // The clinic box drawn just above spans start_x+10 to +70 mm across and start_y+10 to +40
        // mm down; its text starts 5 mm inside it.
        canvas.drawText(Globals.report.ClinicName,(start_x+15)*onemillimeter,(start_y+15)*onemillimeter,paint_text);
        canvas.drawText(Globals.report.ClinicAddress,(start_x+15)*onemillimeter,(start_y+20)*onemillimeter,paint_text);
        String ss = getResources().getString(R.string.title_signature);
        canvas.drawText(ss,(start_x+15) * onemillimeter,(start_y+30)*onemillimeter,paint_text);
        canvas.drawText(Globals.report.DoctorName,(start_x+30) * onemillimeter,(start_y+35)*onemillimeter,paint_text);
        // The signature line sits at the same height as the signature title and is 30 mm long,
        // with the doctor name 5 mm below it.
        canvas.drawLine((int)((start_x+30)*onemillimeter),(int)((start_y+30)*onemillimeter),(int)((start_x+60)*onemillimeter),(int)((start_y+30)*onemillimeter),paint_lines);
        /////////////////////////////////////////////////
        canvas.drawRect(new Rect((int) ((start_x+0+75) * onemillimeter),(int)((start_y+0+10) * onemillimeter),(int)((start_x+135) * onemillimeter),(int)((start_y+40) * onemillimeter)),paint_lines);
        // Patient details go in the second box, spanning start_x+75 to +135 mm.
        ss = getResources().getString(R.string.title_identification) + Globals.report.PatientID;
        canvas.drawText(ss,(start_x+80)*onemillimeter,(start_y+15)*onemillimeter,paint_text);
        String s1 = getResources().getString(R.string.title_first_name) + Globals.report.FirstName;
        canvas.drawText(s1,(start_x+80) * onemillimeter,(start_y+20)*onemillimeter,paint_text);
        String s2 = getResources().getString(R.string.title_last_name) + Globals.report.LastName;
        canvas.drawText(s2,(start_x+80) * onemillimeter,(start_y+25)*onemillimeter,paint_text);

        /////////////////////////////////////////////////
        if (Globals.report.Remarks.length()>0){

            // Remarks are wrapped by character count: 85 per line, or 55 when the auto-diagnosis
            // language preference is "JP".
            int lettersPerLine = 85;

            String key = "key_auto_diagnosis_language";
            String language = Globals.sharedPref.getString(key, "US");
            if (language.equals("JP")){
                lettersPerLine = 55;
            }


            float x = (start_x + 137) * onemillimeter;
            float y = (start_y + 13) * onemillimeter;

            int count = 0 ;
            //while process String and replace spaces with\n if white space is found
            Globals.report.Remarks = Globals.report.Remarks.replace("\r","");
            Globals.report.Remarks = Globals.report.Remarks.replace("\n"," ");
            StringBuilder str = new StringBuilder(Globals.report.Remarks);

            for(int i = 0 ;i < Globals.report.Remarks.length();i++){
                // A break goes only at a space once more than lettersPerLine characters have
                // passed; with 85, the first space at index 86 or later becomes a newline. The
                // counter is reset to 0 and then incremented, so the next line counts from 1, and
                // a run longer than the limit with no space is never split.
                if (count > lettersPerLine && Globals.report.Remarks.charAt(i) == ' ') {
                    str.setCharAt(i, '\n');
                    count = 0;
                }
                count++;
            }

            Globals.report.Remarks =str.toString();
            String s = Globals.report.Remarks;
            // One drawn line for each piece between the breaks inserted above.
            List<String> strings = new ArrayList<String>();
            for (String line : s.split("\n"))
                strings.add(line);

            for (String line : strings) {
                canvas.drawText(line, x, y, paint_text);
                // Each line moves down by the text paint's full line height, descent minus ascent.
                y += (paint_text.descent() - paint_text.ascent());
            }
        }

        /////////////////////////////////////////////////
        if(Globals.sharedPref.getBoolean("show_personalinfo_key",false)) {
            // Only format types 0, 1 and 2 draw a birth date; any other value leaves it out, while
            // age and sex are still drawn.
            switch (Globals.report.dateFormatType) {
                case 0:
                    s1 = getResources().getString(R.string.lbl_birth_date) + " : " + df.format("MM-dd-yyyy", Globals.report.BirthDate).toString();
                    canvas.drawText(s1, (start_x + 80) * onemillimeter, (start_y + 30) * onemillimeter, paint_text);
                    break;
                case 1:
                    s1 = getResources().getString(R.string.lbl_birth_date) + " : " + df.format("dd-MM-yyyy", Globals.report.BirthDate).toString();
                    canvas.drawText(s1, (start_x + 80) * onemillimeter, (start_y + 30) * onemillimeter, paint_text);
                    break;
                case 2:
                    s1 = getResources().getString(R.string.lbl_birth_date) + " : " + df.format("yyyy-MM-dd", Globals.report.BirthDate).toString();
                    canvas.drawText(s1, (start_x + 80) * onemillimeter, (start_y + 30) * onemillimeter, paint_text);
                    break;
            }

            s1 = getResources().getString(R.string.title_age) + Globals.getAge(Globals.report.BirthDate.getYear(), Globals.report.BirthDate.getMonth(), Globals.report.BirthDate.getDate());
            canvas.drawText(s1, (start_x + 120) * onemillimeter, (start_y + 30) * onemillimeter, paint_text);


            String sex = "";
            // The comparison is exact after trimming, so only "Male" and "Female" in that case are
            // recognized; anything else, including an empty string, shows the unknown label.
            if (Globals.report.Sex.trim().equals("Male"))
                sex = getResources().getString(R.string.lbl_sex_male);
            else if (Globals.report.Sex.trim().equals("Female"))
                sex = getResources().getString(R.string.lbl_sex_female);
            else
                sex = getResources().getString(R.string.lbl_sex_unknown);

            s1 = getResources().getString(R.string.title_sex) + sex;
            canvas.drawText(s1, (start_x + 80) * onemillimeter, (start_y + 35) * onemillimeter, paint_text);
        }
        /////////////////////////////////////////////////
        canvas.drawRect(new Rect((int) ((start_x+0+136) * onemillimeter),(int)((start_y+0+10) * onemillimeter),(int)((start_x+239) * onemillimeter),(int)((start_y+40) * onemillimeter)),paint_lines);
        canvas.drawRect(new Rect((int) ((start_x+0+240) * onemillimeter),(int)((start_y+0+10) * onemillimeter),(int)((start_x+270) * onemillimeter),(int)((start_y+40) * onemillimeter)),paint_lines);

        if (Globals.report.Measurements != null && Globals.report.Measurements.length()>0){

            float x = (start_x+241)*onemillimeter;
            float y = (start_y+13)*onemillimeter;

            // Each newline-separated entry is drawn on its own line in the smaller text paint,
            // starting 3 mm below the box top.
            String[] lines = Globals.report.Measurements.split("\n");
            for ( String s: lines){
                canvas.drawText(s,x,y,paint_medium_text);
                y += (paint_text.descent() - paint_medium_text.ascent());
            }
        }

        // Any vital still null is replaced with an empty string just below, so the summary shows
        // blanks instead of the word null.
        Globals.dbHelper.GetExternalMeasurements(Globals.report.FileName);
        if ( Globals.report.Bp_high == null)
            Globals.report.Bp_high = "";
        if ( Globals.report.Bp_low == null)
            Globals.report.Bp_low = "";
        if ( Globals.report.Spo2 == null)
            Globals.report.Spo2 = "";
        if ( Globals.report.Temp == null)
            Globals.report.Temp = "";
        if ( Globals.report.Glu == null)
            Globals.report.Glu = "";
        // The digits in %1s to %5s are minimum field widths, not argument positions; the five
        // values are used in order, with blood pressure given as high/low.
        String s = String.format("HR : %1s    BP:%2s    SpO2:%3s    T:%4s    GLU:%5s    ",Globals.report.HeartRate,Globals.report.Bp_high+"/"+Globals.report.Bp_low,Globals.report.Spo2,Globals.report.Temp,Globals.report.Glu);

        canvas.drawText(s,(start_x+195)*onemillimeter,(start_y+8)*onemillimeter,paint_text);

        /////////////////////////////////////////////////
        // Views built without an EcgDataInfo have no page number or timestamp to show.
        s = rawDataInfo != null ? " Page " + rawDataInfo.index + " of " + rawDataInfo.totalViews : "";
        // Footer text sits below the grid, mostly at start_y+195 mm, with the page number lower at
        // +205 mm.
        canvas.drawText(s,(start_x+125L)*onemillimeter,(start_y+205)*onemillimeter,paint_text);
        s = horizontalScale + " mm/sec " +verticalScale +" mm/mv";
        canvas.drawText(s,(start_x+10)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);
        // Each filter is shown as On or Off from its flag, followed by its extra frequency value
        // in Hz.
        s = getResources().getString(R.string.title_filters)
                +" [50-60Hz] - " + (Globals.report._50HzFilter ?"On":"Off") + " " + Globals.report._5060FilterEx+"Hz"
                +", [BL] - " + (String.valueOf(Globals.report._BLFilter)=="true"?"On":"Off")
                +", [EMG] - " + (String.valueOf(Globals.report._EMGFilter)=="true"?"On":"Off") + " 0.05 - " + Globals.report._EMGFilterEx.trim()+"Hz";
        canvas.drawText(s,(start_x+53L)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);

        // The timestamp uses the same three format types as the birth date; any other type, or a
        // view without rawDataInfo, draws no timestamp.
        if (rawDataInfo != null)
        switch (Globals.report.dateFormatType){
            case 0:
                s = "" + df.format("MM-dd-yyyy HH:mm:ss",rawDataInfo.timestamp);
                canvas.drawText(s,(start_x+145L)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);
                break;
            case 1:
                s = "" + df.format("dd-MM-yyyy HH:mm:ss",rawDataInfo.timestamp);
                canvas.drawText(s,(start_x+145L)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);
                break;
            case 2:
                s = "" + df.format("yyyy-MM-dd HH:mm:ss",rawDataInfo.timestamp);
                canvas.drawText(s,(start_x+145L)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);
                break;
        }
        s ="ECG Device:" + Globals.report.ECG_DEVICE;
        canvas.drawText(s,(start_x + 180)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);

        s = "Example Health Rev:" + Globals.report.APP_VERSION;
        canvas.drawText(s, (start_x + 235)*onemillimeter,(start_y+195L)*onemillimeter,paint_text);

        /////////////////////////////////////////////////

        canvas.drawRect((int)(( start_x+0+10)*onemillimeter),(int)((start_y+40+2)*onemillimeter),(int)((start_x+270)*onemillimeter),(int)((start_y+190+2)*onemillimeter),paint_lines);
        // The grid covers the framed area from start_x+10 to +270 mm across and start_y+42 to +192
        // mm down, matching the rectangle just drawn.
        drawGrid(canvas);
        String  lead = "";

        // A simulator record gets a suffix on the lead names and a large label drawn across the
        // grid area.
        if (Globals.report.PatientID.equals("SIMULATOR")){
            lead = " - " + getResources().getString(R.string.title_simulator_mode);
            String simulatedText = getResources().getString(R.string.title_simulated_ecg);
            canvas.drawText(simulatedText,90*onemillimeter,100*onemillimeter,paint_large_text);
        }

        // move is an int, so move += 12.5 truncates each time to 0, 12, 24 and so on, giving 12 mm
        // between rows; baselines run from start_y+55 to +187 mm, and each label sits 10 mm above
        // its baseline.
        int i=0;
        int move = 0;
        Rect r;
        for(;i<12;i++){

            // Top and bottom are equal, so the rect has zero height and drawGraphWithLine uses its
            // top as the baseline; the trace runs 250 mm, from start_x+20 to +270, which is ten
            // seconds at 25 mm/s.
            r = new Rect((int)((start_x+20)*onemillimeter),(int)((start_y+55+move)*onemillimeter),(int)((start_x+270)*onemillimeter),(int)((start_y+55+move)*onemillimeter));

            // Every lead is drawn from 0 to 10 seconds with a calibration pulse in front of it.
            drawGraphWithLine(canvas, i, 0, 10, r, true);
            canvas.drawText(getLeadName(i,lead),(start_x+15)*onemillimeter,(start_y+45+move)*onemillimeter,paint_middle_text);

            move += 12.5;
        }

        return canvas;
    }

    /**
     * Maps 0 to 11 to I, II, III, aVR, aVL, aVF and V1 to V6 with the suffix appended; any other
     * index returns an empty string. In simulator mode the passed suffix is replaced by the fixed
     * text " - Simulator Mode".
     */
    private String getLeadName(int i,String lead){
        String ll ="";
        if (Globals.report.PatientID.equals("SIMULATOR"))
            lead = " - " + "Simulator Mode";

        switch ( i ){
            case 0: ll = "I" + lead; break;
            case 1: ll = "II" + lead; break;
            case 2: ll = "III" + lead; break;
            case 3: ll = "aVR" + lead; break;
            case 4: ll = "aVL" + lead; break;
            case 5: ll = "aVF" + lead; break;
            case 6: ll = "V1" + lead; break;
            case 7: ll = "V2" + lead; break;
            case 8: ll = "V3" + lead; break;
            case 9: ll = "V4" + lead; break;
            case 10: ll = "V5" + lead; break;
            case 11: ll = "V6" + lead; break;
            default: ll = "";break;
        }
        return ll;
    }

    /**
     * Draws 1 mm lines in a pale tint first, then 5 mm lines in translucent red over them, so the
     * major lines stay visible where both meet. Each loop stops before the far edge, so the right
     * and bottom borders come from the frame drawn in drawReport.
     */
    private void drawGrid(Canvas canvas){
        //// draw grid
        int x0 = (int)((start_x+10)*onemillimeter);
        int y0 = (int)((start_y+40+2)*onemillimeter);
        int width = (int)((start_x+270)*onemillimeter) - x0;
        int heigh = (int)((start_y+190+2)*onemillimeter) - y0;

        // paint1 is built anew on each call, while paint_grid is the shared field and only has its
        // settings applied here.
        Paint paint1 = new Paint();
        paint1.setStrokeWidth(.2f);
        paint1.setAntiAlias(true);
        paint1.setColor(Color.argb(125, 0xe0, 0xa0,0x80));

        paint_grid.setStrokeWidth(.2f);
        paint_grid.setAntiAlias(true);
        paint_grid.setColor(Color.argb(125, 0xff, 0x00, 0x00));

        //draw horisontal lines
        for(float ypos=y0; ypos<y0+heigh; ypos+=onemillimeter*1) {
            canvas.drawLine(x0, ypos, x0 + width, ypos, paint1);
        }

        //draw vertical lines
        for(float xpos=x0; xpos<x0+width; xpos+=onemillimeter*1) {
            canvas.drawLine(xpos, y0, xpos, y0+heigh, paint1);
        }

        // draw grid
        //draw horizontal lines
        for(float ypos=y0; ypos<y0+heigh; ypos+=onemillimeter*5) {
            canvas.drawLine(x0, ypos, x0+width, ypos, paint_grid);
        }

        //draw vertical lines
        for(float xpos=x0; xpos<x0+width; xpos+=onemillimeter*5) {
            canvas.drawLine(xpos, y0, xpos, y0+heigh, paint_grid);
        }

        /////// end grid
    }

    /**
     * Traces one lead into r from startSec to endSec seconds; only r.left, r.right, r.top and the
     * height of r are used, with the baseline at the vertical middle of r.
     */
    private void drawGraphWithLine(Canvas canvas, int lead, float startSec, float endSec, Rect r, Boolean calibrateFlag){

        int height = r.height();

        paint_graph.setStyle(Paint.Style.STROKE);
        paint_graph.setStrokeWidth(0.5f);
        paint_graph.setColor(Color.BLACK);

        // startPoint is clamped to the last sample so the start marker never indexes past the end;
        // the loop below does not use this clamp and draws nothing when the start lies beyond the
        // data.
        int startPoint = (int)(startSec * sampleRate);
        if ( startPoint >= ecgSamples[lead].length) {
            startPoint = ecgSamples[lead].length-1;
        }

        path = new Path();
        // The calibration pulse starts 10 mm left of the trace: 2.5 mm flat, up by pixelinmv ×
        // 409.6 (verticalScale millimetres, e.g. 28.27 px at 10 mm/mV), 5 mm across, back down,
        // then 2.5 mm flat to r.left at the baseline.
        if (calibrateFlag){
            path.moveTo(r.left-10*onemillimeter , r.top + height/2);
            path.lineTo(r.left-7.5f*onemillimeter , r.top + height/2);
            path.lineTo(r.left-7.5f*onemillimeter , r.top + height/2 - pixelinmv * 409.6f);
            path.lineTo(r.left-2.5f*onemillimeter , r.top + height/2 - pixelinmv * 409.6f);
            path.lineTo(r.left-2.5f*onemillimeter , r.top + height/2);
            path.lineTo(r.left , r.top + height/2);
        }else{

            // Without calibration, a 10 mm vertical tick centred on the first sample marks the
            // start, and the pen then moves to that sample so the trace continues from it.
            path.moveTo(r.left , r.top + height/2 - ecgSamples[lead][startPoint] * pixelinmv - 5* onemillimeter);
            path.lineTo(r.left , r.top + height/2  - ecgSamples[lead][startPoint] * pixelinmv + 5* onemillimeter);

            path.moveTo(r.left, r.top + height/2  - ecgSamples[lead][startPoint] * pixelinmv );
        }

        float x, y;

        // The start index is skipped because the path already ends at the start position; in
        // calibration mode the trace runs from the baseline at r.left straight to the next sample.
        for (int i = (int)(startSec * sampleRate) + 1; i < ecgSamples[lead].length; i++) {
            x = r.left + (i - (int)(startSec * sampleRate)) * pixelforx;
            y = r.top + height/2 - ecgSamples[lead][i] * pixelinmv;
            // Only the top of the canvas is enforced, so a large sample can still cross into
            // neighbouring rows.
            if (y < 0) y = 0;
            // This test comes after x and y are computed, so a sample is dropped once its index
            // passes sampleRate × endSec or its x passes r.right; at 500 samples per second and 10
            // s, the last drawn index is 5000.
            if ( i > sampleRate * endSec || x > r.right){
                break;
            }
            path.lineTo(x, y);
        }


        // The whole lead is drawn in one call, using the 0.5-pixel black stroke set above.
        canvas.drawPath(path, paint_graph);
    }

}
