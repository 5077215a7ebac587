/*
 * Draws a one-page ECG report as a custom View: header boxes with clinic, patient, remark and
 * measurement text, a millimetre grid, a four-by-three block of lead traces and one longer strip
 * of a lead picked in preferences. Samples come either from Globals.dbHelper for
 * Globals.report.FileName, or from an EcgDataInfo handed to a constructor, which also supplies the
 * page number and timestamp. Each constructor loads samples and then calls initGraphics, which
 * derives the pixel scales that drawReport and drawGraphWithLine read on every onDraw. Text and
 * settings are read from Globals.report and Globals.sharedPref at draw time, and drawing writes
 * some of them back: Remarks is rewrapped and null vital fields become empty strings.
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

/**
 * Every layout position is a millimetre offset from (start_x, start_y) multiplied by onemillimeter
 * to get pixels, so changing those two fields shifts the whole page except the simulator
 * watermark.
 */
public class ReportViewTest extends View {
    /**
     * Holds the canvas returned by drawReport on each onDraw, which is the same object Android
     * passed in.
     */
    private Canvas canvas = null;

    Paint p;
    private Paint paint_text,paint_medium_text,paint_large_text, paint_lines, paint_graph, paint_grid;
    /**
     * onemillimeter is pixels per millimetre of paper and pixelinmv turns a raw sample value into
     * pixels; both are set in initGraphics.
     */
    private float onemillimeter,pixelinmv;
    /**
     * Indexed as [lead][sample]; the grid reads rows 0 to 11 and the strip reads the row chosen in
     * preferences, each row holding sampleRate samples per second.
     */
    float[][] ecgSamples;
    private int start_x = 5;
    private int start_y = 0;
    float canvasHeight = 0;
    float canvasWidth = 0;
    /**
     * These are copied from Globals.report when the field initializers run, before any constructor
     * body, so Globals.report must already be filled in, and later changes to it don't reach an
     * existing view.
     */
    private float horizontalScale = Globals.report.HorizontalScale;
    private float verticalScale = Globals.report.VerticalScale;
    private int sampleRate = Globals.report.SampleRate;
    private EcgDataInfo rawDataInfo;
    private ICallback callback;

    /**
     * The two inflation constructors and the callback constructor all go through init, which reads
     * the samples from the database.
     */
    public ReportViewTest(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReportViewTest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ReportViewTest(Context context, ICallback callback ) {
        super(context);
        this.callback = callback;
        init();
    }

    /**
     * Takes samples from rawDataInfo instead of the database and applies the saved language first,
     * so resource strings drawn later use it; rawDataInfo must not be null because its rawdata is
     * read at once, and keeping it enables the page number and timestamp.
     */
    public ReportViewTest(Context context, ICallback callback, EcgDataInfo rawDataInfo) {
        super(context);
        String locale = PreferenceManager.getDefaultSharedPreferences(context).getString("key_language", "en" );
        Globals.setLocale(locale,getResources());
        this.callback = callback;
        loadDataFromDB( rawDataInfo.rawdata );
        setWillNotDraw(false);
        initGraphics();
        this.rawDataInfo = rawDataInfo;
    }

    /**
     * Keeps the array reference itself, so later changes to rawData by the caller change what is
     * drawn.
     */
    public void loadDataFromDB(float[][] rawData){
        ecgSamples = rawData;
        Log.e("","");
    }

    /**
     * Any exception from loading is logged and the later steps are skipped, leaving the paints
     * unset and setWillNotDraw not turned off.
     */
    private void init(){
        try{
            loadDataObjectFromFile();
            setWillNotDraw(false);
            initGraphics();
        }catch (Exception e){
            Log.e("",e.getMessage());
        }
    }

    private void loadDataObjectFromFile() {
        ecgSamples = Globals.dbHelper.getRawData(Globals.report.FileName);
        Log.e("","");
    }

    /**
     * Builds the paints and the scales every draw call depends on; it has to run before the first
     * onDraw.
     */
    private void initGraphics() {
        paint_text = new Paint(); // Create the brush for small text
        paint_text.setStrokeWidth((float) 1.0);
        paint_text.setStyle(Paint.Style.FILL);
        paint_text.setTextSize(7.5f);
        paint_text.setFlags(Paint.ANTI_ALIAS_FLAG); // Make it smoothened and enhance the anti aliasing.
        paint_text.setColor(Color.BLACK);

        paint_medium_text = new Paint(); // Create the brush for medium text
        paint_medium_text.setStrokeWidth((float) 1.0);
        paint_medium_text.setStyle(Paint.Style.FILL);
        paint_medium_text.setTextSize(6);
        paint_medium_text.setFlags(Paint.ANTI_ALIAS_FLAG); // Make it smoothened and enhance the anti aliasing.
        paint_medium_text.setColor(Color.BLACK);

        paint_large_text = new Paint(); // Create the brush for large text
        paint_large_text.setStrokeWidth((float) 1.0);
        paint_large_text.setStyle(Paint.Style.FILL);
        paint_large_text.setTextSize(40f);
        paint_large_text.setFlags(Paint.ANTI_ALIAS_FLAG); // Make it smoothened and enhance the anti aliasing.
        paint_large_text.setColor(Color.BLACK);

        paint_lines = new Paint();
        // Create the brush (pen) for frame lines
        paint_lines.setStrokeWidth((float) 1.0);
        paint_lines.setStyle(Paint.Style.STROKE);
        paint_lines.setColor(Color.BLACK);

        paint_graph = new Paint();
        paint_grid = new Paint();
        // Speeds under 25 are raised to 25, which also keeps secForLead at or below 2.5 seconds.
        if (horizontalScale < 25)
            horizontalScale = 25;
        onemillimeter=2.827f;
        // Example: with verticalScale 10, 2.827 * 10 / 409.6 is about 0.069 pixels per unit, so a
        // value of 409.6 spans 10 mm, the same height as the calibration step.
        pixelinmv=onemillimeter*verticalScale/409.6f;
        // One sample advances horizontalScale / sampleRate millimetres; for a rate of 500 at 25,
        // that is 500 / 25 = 20 samples per mm, so 2.827 / 20 is about 0.141 pixels per sample.
        pixelforx = onemillimeter/((float)sampleRate/(float)horizontalScale);
        // Seconds per grid column, chosen so each column spans 62.5 mm, the cell width in
        // drawReport: 25 gives 2.5 s, 50 gives 1.25 s.
        secForLead = 250/horizontalScale/4;
        if (secForLead > 10)
            secForLead = 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // initialize drawing canvas
        this.canvas = drawReport(canvas);
    }

    /**
     * Paints in a fixed order of header boxes, remarks, vitals, footer text, grid and then traces,
     * so the traces land on top of the grid; returns the canvas it was given.
     */
    public Canvas drawReport(Canvas canvas){
        // Used only for its static format(pattern, date) calls below.
        DateFormat format = new DateFormat();

        //region | Draw Clinic Rectangle |
        canvas.drawRect(new Rect((int) (onemillimeter * (start_x +10)), (int) (onemillimeter * (start_y + 10)), (int) (onemillimeter * (start_x + 70)), (int) (onemillimeter * (start_y + 40))), paint_lines);
        canvas.drawText(Globals.report.ClinicName, onemillimeter* (start_x + 15), onemillimeter * (start_y + 15), paint_text);
        canvas.drawText(Globals.report.ClinicAddress, onemillimeter * (start_x + 15), onemillimeter * (start_y + 20), paint_text);
        canvas.drawText(getResources().getString(R.string.title_signature), onemillimeter * (start_x + 15), onemillimeter * (start_y + 30), paint_text);
        canvas.drawText(Globals.report.DoctorName, onemillimeter * (start_x + 30), onemillimeter * (start_y + 35), paint_text);

        canvas.drawLine((int) (onemillimeter * (start_x + 30)), (int) (onemillimeter * (start_y + 30)), (int) (onemillimeter * (start_x + 60)), (int) (onemillimeter * (start_y + 30)), paint_lines);
        //endregion


        //region | Draw Patient's Info Rectangle |
        ////draw patientID and patient Info Rect
        canvas.drawRect(new Rect((int) (onemillimeter * (start_x + 75)), (int) (onemillimeter * (start_y + 10)), (int) (onemillimeter * (start_x + 135)), (int) (onemillimeter * (start_y + 40))), paint_lines);
        canvas.drawText(getResources().getString(R.string.title_identification) + Globals.report.PatientID, onemillimeter * (start_x + 80), onemillimeter * (start_y + 15), paint_text);
        canvas.drawText(getResources().getString(R.string.title_first_name) + Globals.report.FirstName , onemillimeter * (start_x + 80), onemillimeter * (start_y + 20), paint_text);
        canvas.drawText(getResources().getString(R.string.title_last_name) + Globals.report.LastName, onemillimeter * (start_x + 80), onemillimeter * (start_y + 25), paint_text);

        //draw remarks
        if (!Globals.report.Remarks.equals("")){
            // A character count, not pixels; the "JP" setting narrows it to 55.
            int linewidth = 85;
            if(Globals.sharedPref.getString("key_auto_diagnosis_language","US").equals("JP"))
                linewidth = 55;

            float x = onemillimeter*(start_x+137);
            float y = onemillimeter*(start_y+13);
            // Existing line breaks become spaces so the loop below decides every break; since the
            // result is written back to Globals.report.Remarks, a later draw turns those breaks
            // into spaces again and rewraps them the same way.
            Globals.report.Remarks = Globals.report.Remarks.replace("\r","");
            Globals.report.Remarks = Globals.report.Remarks.replace("\n"," ");
            StringBuilder str= new StringBuilder(Globals.report.Remarks);

            // break the text at the first space after each full line
            int currentLine = 0;
            // Reads the unwrapped string while editing the copy, which lines up because every
            // replacement is one character; with linewidth 85 a break goes at the first space once
            // more than 85 characters have passed since the last break, the counter restarts at 1
            // on that space, and a run with no spaces is never split.
            for (int strNum=0;strNum<Globals.report.Remarks.length();strNum++)
            {
                if (currentLine>linewidth && Globals.report.Remarks.charAt(strNum) == ' ') {
                    str.setCharAt(strNum, '\n');
                    currentLine = 0;
                }
                currentLine++;
            }

            Globals.report.Remarks = str.toString();
            // One drawn line for each piece between the breaks inserted above.
            List < String > remarkLines = new ArrayList< String >();
            for (String line : Globals.report.Remarks.split("\n")) {
                remarkLines.add(line);
            }

            for (String line : remarkLines) {
                canvas.drawText(line, x, y, paint_text);
                // descent minus ascent, where ascent is negative, is one full text line height.
                y += paint_text.descent() - paint_text.ascent();
            }
        }

        // Birth date, age and sex appear only when show_personalinfo_key is true; a dateFormatType
        // other than 0, 1 or 2 leaves out the birth date but still draws age and sex.
        if (Globals.sharedPref.getBoolean("show_personalinfo_key",false)){
            if(Globals.report.dateFormatType == 0) {
                CharSequence dobSeq = format.format("MM-dd-yyyy", Globals.report.BirthDate);
                canvas.drawText(getResources().getString(R.string.lbl_birth_date) + " : " + dobSeq.toString(), onemillimeter * (start_x + 80), onemillimeter * (start_y + 30), paint_text);
            }else if(Globals.report.dateFormatType == 1){
                CharSequence dobSeq = format.format("dd-MM-yyyy", Globals.report.BirthDate);
                canvas.drawText(getResources().getString(R.string.lbl_birth_date) + " : " + dobSeq.toString(), onemillimeter * (start_x + 80), onemillimeter * (start_y + 30), paint_text);
            }else if(Globals.report.dateFormatType == 2){
                CharSequence dobSeq = format.format("yyyy-MM-dd", Globals.report.BirthDate);
                canvas.drawText(getResources().getString(R.string.lbl_birth_date) + " : " + dobSeq.toString(), onemillimeter * (start_x + 80), onemillimeter * (start_y + 30), paint_text);
            }


            canvas.drawText(getResources().getString(R.string.title_age) + Globals.getAge(Globals.report.BirthDate.getYear(), Globals.report.BirthDate.getMonth(), Globals.report.BirthDate.getDate()), onemillimeter * (start_x + 120), onemillimeter * (start_y + 30), paint_text);

            String sex="";
            // Compared after trimming and case-sensitively; any other value, including an empty
            // one, gets the unknown label.
            if (Globals.report.Sex.trim().equals("Male"))
                sex=getResources().getString(R.string.lbl_sex_male);
            else if (Globals.report.Sex.trim().equals("Female"))
                sex=getResources().getString(R.string.lbl_sex_female);
            else
                sex=getResources().getString(R.string.lbl_sex_unknown);
            canvas.drawText(getResources().getString(R.string.title_sex)+sex, onemillimeter*(start_x+80), onemillimeter*(start_y+35), paint_text);
        }
        //endregion

        //region | Draw Device's Info Rectangle |
        ////draw device info
        canvas.drawRect(new Rect((int) (onemillimeter * (start_x + 136)), (int) (onemillimeter * (start_y + 10)), (int) (onemillimeter * (start_x + 239)), (int) (onemillimeter * (start_y + 40))), paint_lines);

        //draw Measurements
        //region | Measurements Rectangle |
        canvas.drawRect(new Rect((int) (onemillimeter * (start_x + 240)), (int) (onemillimeter * (start_y + 10)), (int) (onemillimeter * (start_x + 270)), (int) (onemillimeter * (start_y + 40))), paint_lines);
        // Each newline-separated measurement gets its own line in medium text inside the 30 mm
        // box; nothing is drawn when the field is null or empty.
        if (!(Globals.report.Measurements == null) && Globals.report.Measurements.length()>0) {
            float x = onemillimeter * (start_x + 241);
            float y = onemillimeter * (start_y + 13);

            String[] texts = Globals.report.Measurements.split("\n");

            for (String line : texts) {
                canvas.drawText(line, x, y, paint_medium_text);
                y += paint_text.descent() - paint_medium_text.ascent();
            }
        }
        //endregion

        //region | Draw complementary device's measurements |
        Globals.dbHelper.GetExternalMeasurements(Globals.report.FileName);

        // Null vital fields are replaced in Globals.report itself, so the line below prints blanks
        // rather than "null".
        if (Globals.report.Bp_high == null)
            Globals.report.Bp_high = "";
        if (Globals.report.Bp_low == null)
            Globals.report.Bp_low = "";
        if (Globals.report.Spo2 == null)
            Globals.report.Spo2 = "";
        if (Globals.report.Temp == null)
            Globals.report.Temp = "";
        if (Globals.report.Glu == null)
            Globals.report.Glu = "";
        if (Globals.report.RR == null)
            Globals.report.RR = "";
        if (Globals.report.ETCO2 == null)
            Globals.report.ETCO2 = "";

        // The digits in %1s to %7s are minimum widths, not argument positions, so arguments are
        // used in order; with both pressure values empty the BP field shows "/".
        String measurementsText = String.format("HR:    %1s    BP:%2s    SpO2:%3s    T:%4s    GLU:%5s    RR:%6s    EtCO2:%7s ",Globals.report.HeartRate,(Globals.report.Bp_high + "/" + Globals.report.Bp_low),Globals.report.Spo2, Globals.report.Temp, Globals.report.Glu, Globals.report.RR, Globals.report.ETCO2);
        canvas.drawText(measurementsText, onemillimeter*(start_x+195), onemillimeter*(start_y+8), paint_text);

        //endregion

        // Views built without an EcgDataInfo have no page number or timestamp to show.
        if (rawDataInfo != null)
        canvas.drawText(" Page "+rawDataInfo.index +" of "+rawDataInfo.totalViews,onemillimeter*(start_x+125),onemillimeter*(start_y+205),paint_text);
        //draw time/mm
        canvas.drawText( horizontalScale+" mm/sec "+verticalScale+" mm/mv",onemillimeter*(start_x+10),onemillimeter*(start_y+195),paint_text);
        //draw filters
        canvas.drawText( getResources().getString(R.string.title_filters)+" [50-60Hz] - "+(Globals.report._50HzFilter ? "On" : "Off")+" "+Globals.report._5060FilterEx +"Hz"
                +", [BL] - "+ (String.valueOf(Globals.report._BLFilter)  =="true" ? "On" : "Off")
                +", [EMG] - "+ (String.valueOf(Globals.report._EMGFilter)=="true" ? "On" : "Off")+" 0.05 - "+Globals.report._EMGFilterEx.trim() +"Hz"
                ,onemillimeter*(start_x+53),onemillimeter*(start_y+195),paint_text);

        //draw year-month-day-hour-minute
        if (rawDataInfo != null && Globals.report.dateFormatType == 0) {
            // Pattern order follows dateFormatType: 0 month-day-year, 1 day-month-year, 2
            // year-month-day; other values, or a view without rawDataInfo, show no timestamp.
            CharSequence dateSeq = format.format("MM-dd-yyyy HH:mm:ss", rawDataInfo.timestamp);
            canvas.drawText("" + dateSeq, onemillimeter * (start_x + 145), onemillimeter * (start_y + 195), paint_text);
        }else if(rawDataInfo != null && Globals.report.dateFormatType == 1){
            CharSequence dateSeq = format.format("dd-MM-yyyy HH:mm:ss", rawDataInfo.timestamp);
            canvas.drawText("" + dateSeq, onemillimeter * (start_x + 145), onemillimeter * (start_y + 195), paint_text);
        }else if(rawDataInfo != null && Globals.report.dateFormatType == 2){
            CharSequence dateSeq = format.format("yyyy-MM-dd HH:mm:ss", rawDataInfo.timestamp);
            canvas.drawText("" + dateSeq, onemillimeter * (start_x + 145), onemillimeter * (start_y + 195), paint_text);
        }

        //draw device
        canvas.drawText("ECG Device:"+Globals.report.ECG_DEVICE,onemillimeter*(start_x+180),onemillimeter*(start_y+195),paint_text);
        canvas.drawText("Acme Devices Rev:"+Globals.report.APP_VERSION,onemillimeter*(start_x+235),onemillimeter*(start_y+195),paint_text);

        //draw grid
        canvas.drawRect((int)(onemillimeter*(start_x+10)),(int)(onemillimeter*(start_y+40+2)),(int)(onemillimeter*(start_x+270)),(int)(onemillimeter*(start_y+190+2)),paint_lines);
        // Covers the same area as the frame just drawn: 260 mm wide from start_x+10 and 150 mm
        // tall from start_y+42.
        drawGrid(canvas);
        // Simulator mode - draw simulation text
        String simulatorMode="";
        // Only the exact ID "SIMULATOR" adds a label suffix and a large watermark, placed at fixed
        // 90 by 100 mm without the start offsets.
        if(Globals.report.PatientID.equals("SIMULATOR")){
            simulatorMode=" - "+getResources().getString(R.string.title_simulator_mode);
            canvas.drawText(getResources().getString(R.string.title_simulated_ecg),onemillimeter*90,onemillimeter*100,paint_large_text);
        }
        // draw graphs
        boolean isFirstLine = false;
        // Column l and row i show dataIndex = l*3+i, so column 0 holds rows 0 to 2 and column 3
        // holds rows 9 to 11; column l covers seconds secForLead*l to secForLead*(l+1), so at 25
        // mm/s column 2 shows 5.0 to 7.5 s.
        for (int l=0;l<4;l++) //line
        {
            // Only column 0 gets the calibration step in the 10 mm margin left of start_x+20; the
            // other columns start with a short vertical tick.
            if (l>0)
                isFirstLine = false;
            else
                isFirstLine = true;
            for (int i=0;i<3;i++)
            {
                int dataIndex=l*3+i;
                // A failure in one cell, such as a missing sample row, is logged and the remaining
                // cells still draw.
                try
                {
                    float secStart = secForLead* l;
                    float secEnd= secForLead* (l+1);
                    // Each cell starts at start_x+20+62.5*l and start_y+42+34.5*i and is 62.5 by
                    // 34.5 mm, cast to int after scaling to pixels.
                    drawGraphWithLine(canvas,dataIndex,secStart,secEnd,new Rect((int)(onemillimeter*(start_x+20+l*62.5)),(int)(onemillimeter*(start_y+42+i*34.5)),(int)(onemillimeter*(start_x+20+62.5*(l+1))),(int)(onemillimeter*(start_y+42+34.5*(i+1)))),isFirstLine);
                    if(Globals.report.PatientID.equals("SIMULATOR"))
                        simulatorMode = " - Simulator Mode";
                    // label position is rounded to whole millimeters
                    switch(dataIndex){
                        // Example: with start_x 5, column 0 gives 5+20+32.5 = 57.5, cut to 57 mm,
                        // and column 1 gives 120 mm; row 1 gives 0+42+5+34.5 = 81.5, cut to 81 mm.
                        case 0: canvas.drawText("I"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 1: canvas.drawText("II"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 2: canvas.drawText("III"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 3: canvas.drawText("aVR"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 4: canvas.drawText("aVL"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 5: canvas.drawText("aVF"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 6: canvas.drawText("V1"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 7: canvas.drawText("V2"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 8: canvas.drawText("V3"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 9: canvas.drawText("V4"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 10: canvas.drawText("V5"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                        case 11: canvas.drawText("V6"+simulatorMode,(int)(start_x+20+32.5+l*62.5)*onemillimeter,(int)(start_y+42+5+i*34.5)*onemillimeter,paint_text);
                            break;
                    }
                }
                catch(Exception e)
                {
                    Log.e("",e.getMessage());
                }

            }
        }

        //draw full-length strip of the selected lead
        int lead = Integer.parseInt(Globals.sharedPref.getString( "key_strip_lead", "10" ));
        // parseInt throws on a non-numeric preference, and the default "10" selects the row
        // labelled V5; this strip is outside any try block, so a bad index ends the rest of the
        // draw.
        String leadName = getLeadName(lead);
        canvas.drawText(leadName,(int)(onemillimeter*(start_x+20+32.5)),(int)(onemillimeter*(start_y+147+5)),paint_text);
        // Seconds for the strip: 250 / 25 = 10 s, or 5 s at 50 mm/s, always starting at second 0
        // with a calibration step.
        float stripSecEnd=250/horizontalScale;
        drawGraphWithLine(canvas,lead,0,stripSecEnd,new Rect((int)(onemillimeter*(start_x+10+10)),(int)(onemillimeter*(start_y+147)),(int)(onemillimeter*(start_x+10+100)),(int)(onemillimeter*(start_y+147+35))),true);
        return canvas;

    }

    /**
     * Set by initGraphics and read by drawReport to split time across the grid columns.
     */
    private float secForLead=0;

    //region | Grid Methods |
    private void drawGrid(Canvas canvas){
        // Repeats drawReport's frame corners, with width and height taken from the int-cast
        // corners so the lines end on the same pixel edges.
        int left = (int)(onemillimeter*(start_x+10));
        int top = (int)(onemillimeter*(start_y+40+2));
        int width = (int)(onemillimeter*(start_x+270)) - left;
        int height = (int)(onemillimeter*(start_y+190+2)) - top;
        // A new thin paint is built on every call, and paint_grid is restyled each time, so
        // anything set on it elsewhere is overwritten here.
        Paint paint = new Paint();
        paint.setStrokeWidth(0.2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(125, 224, 160, 128));
        paint_grid.setStrokeWidth(0.2f);
        paint_grid.setAntiAlias(true);
        paint_grid.setColor(Color.argb(125, 255, 0, 0));

        // Thin lines go every millimetre first and bold lines every 5 mm over them; the strict <
        // stops each loop before the far edge, which the frame rectangle supplies.
        for (float x = top; x < top + height; x = x + 1*onemillimeter) {
            canvas.drawLine(left, x, left + width, x, paint);
        }
        for (float x = left; x < left + width; x = x + 1*onemillimeter) {
            canvas.drawLine(x, top, x, top + height, paint);

        }
        //bold grid
        for (float x = top; x < top + height; x = x + 5*onemillimeter) {
            canvas.drawLine(left, x, left + width, x, paint_grid);
        }
        for (float x = left; x < left + width; x = x + 5*onemillimeter) {
            canvas.drawLine(x, top, x, top + height, paint_grid);
        }
    }
    //endregion

    //region | Draw Methods |
    Path path = null;
    /**
     * Pixels per sample, set in initGraphics.
     */
    private float pixelforx=0;

    /**
     * Draws one sample row from secStart to secEnd with zero at the rectangle's vertical middle
     * and positive values going up; x comes only from pixelforx, so the rectangle's width does not
     * clip the trace.
     */
    private void drawGraphWithLine(Canvas canvas1, int indexInSamplesArray, float secStart, float secEnd, Rect rect,Boolean addCalibration) {
        int rectHeight = rect.height();
        paint_graph.setStyle(Paint.Style.STROKE);
        paint_graph.setStrokeWidth((float) 0.5);
        paint_graph.setColor(Color.BLACK);


        // Example: at 500 Hz a secStart of 2.5 gives 1250; a start past the data is clamped to the
        // last index so a first point still exists, while an empty row gives -1 and throws.
        int startPlace=(int)(sampleRate*secStart);
        if ((startPlace) >= ecgSamples[indexInSamplesArray].length)
            startPlace = ecgSamples[indexInSamplesArray].length-1;
        // start the graph exactly in the start of the rectangle


        path=new Path();

        // The step begins 10 mm left of the rectangle: 2.5 mm of baseline, a rise of 409.6 *
        // pixelinmv (verticalScale millimetres), 5 mm across, a drop, then 2.5 mm to rect.left,
        // and the trace joins from that baseline.
        if (addCalibration){
            path.moveTo(rect.left-10*onemillimeter,rect.top+rectHeight/2);
            path.lineTo(rect.left-7.5f*onemillimeter,rect.top+rectHeight/2);
            path.lineTo(rect.left-7.5f*onemillimeter,rect.top+rectHeight/2-409.6f*pixelinmv);
            path.lineTo(rect.left-2.5f*onemillimeter,rect.top+rectHeight/2-409.6f*pixelinmv);
            path.lineTo(rect.left-2.5f*onemillimeter,rect.top+rectHeight/2);
            path.lineTo(rect.left,rect.top+rectHeight/2);
        }
        else {
            // Without calibration, a 10 mm vertical tick is centred on the first sample at
            // rect.left, then the pen moves to that sample.
            path.moveTo(rect.left,rect.top+rectHeight/2 - ecgSamples[indexInSamplesArray][startPlace] * pixelinmv - 5*onemillimeter);
            path.lineTo(rect.left,rect.top+rectHeight/2 - ecgSamples[indexInSamplesArray][startPlace] * pixelinmv + 5*onemillimeter);
            path.moveTo(rect.left,rect.top+rectHeight/2-ecgSamples[indexInSamplesArray][startPlace]*pixelinmv);
        }

        //start the graph from the mid left of the rectangle
        for (int i=(int)(sampleRate*secStart)+1;i<ecgSamples[indexInSamplesArray].length;i++)
        {
            // The loop starts one past the unclamped start index, so it draws nothing when the
            // start lay beyond the data; at 0.141 px per sample, sample 1260 after a start of 1250
            // sits 1.41 px right of rect.left.
            float x=rect.left+(i-(int)(sampleRate*secStart))*pixelforx;
            float y=rect.top+rectHeight/2-ecgSamples[indexInSamplesArray][i]*pixelinmv;
            // The floor is the canvas top, not rect.top, so large values can reach into the cells
            // above.
            if (y<0)
                y=0;
            // Checked before lineTo and with >, so the sample at exactly sampleRate*secEnd is
            // included: at 500 Hz, 0 to 2.5 s draws samples 1 through 1250.
            if (i>sampleRate*secEnd)
                break;
            path.lineTo(x, y);

        }
        // The path field is replaced on every call and keeps only the last trace drawn.
        canvas1.drawPath(path,paint_graph);
    }

    //endregion

    private String getLeadName(int index) {
        // Maps 0 to 11 to the same names the grid labels use; any other index returns "Undefined".
        String result;
        switch(index){
            case 0: result = "I";
                break;
            case 1: result = "II";
                break;
            case 2: result = "III";
                break;
            case 3: result = "aVR";
                break;
            case 4: result = "aVL";
                break;
            case 5: result = "aVF";
                break;
            case 6: result = "V1";
                break;
            case 7: result = "V2";
                break;
            case 8: result = "V3";
                break;
            case 9: result = "V4";
                break;
            case 10: result = "V5";
                break;
            case 11: result = "V6";
                break;
            default:
                result = "Undefined";
                break;
        }
        return result;
    }
}
