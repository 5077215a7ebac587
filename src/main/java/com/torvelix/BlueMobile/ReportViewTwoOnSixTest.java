/*
 * Draws a printable 12-lead ECG report page onto a Canvas. The page has header boxes with clinic,
 * patient, remark and measurement text, and a footer with scales, filter states, timestamp and
 * page number. Below these sit a millimetre grid, six limb and six chest leads over the 5 to 10
 * second window, and a 10-second rhythm strip. Samples come either from the database record named
 * by Globals.report.FileName or from an EcgDataInfo, after which initGraphics derives the pixel
 * scales that drawGraphWithLine uses. Every layout coordinate is a millimetre value offset by
 * start_x/start_y and multiplied by onemillimeter. Report content and preferences are read from
 * shared Globals state at draw time, and drawReport writes back into Globals.report.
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

public class ReportViewTwoOnSixTest extends View{
	
	/**
	 * Indexed [lead][sample]. drawReport reads rows 0 to 11 plus the rhythm lead, so it needs at
	 * least that many rows. Values are raw units that pixelinmv turns into pixels.
	 */
	float[][] ecgSamples;
	
	private Canvas canvas = null;

	/**
	 * Page offsets in millimetres, added to every layout coordinate, so changing them shifts the
	 * whole page.
	 */
	private int     start_x                = 5;
	private int     start_y                = 0;
	
	float       canvasHeight       = 0;
	float       canvasWidth        = 0;
	
	private Paint paint_text; 
	private Paint paint_middle_text; 
	private Paint paint_medium_text; 
	private Paint paint_large_text; 
	private Paint paint_lines; 
	private Paint paint_graph; 
    private Paint paint_grid; 

	private float onemillimeter;
	/**
	 * Field initialisers run before any constructor body, so Globals.report must already be filled
	 * when this view is built. Later changes there do not reach this view.
	 */
	private float horizontalScale = Globals.report.HorizontalScale;
	private float verticalScale = Globals.report.VerticalScale;
	private float pixelinmv;
	private float pixelforx;
	
	/**
	 * Also captured at construction. It is the samples-per-second figure that converts seconds to
	 * sample indexes in drawGraphWithLine.
	 */
	private int   sampleRate= Globals.report.SampleRate;

	private float secForLead=0;
	Paint paint;
    Path  path = null;
	private ICallback     callback;
	private EcgDataInfo rawDataInfo;

	public void loadDataFromDB(float[][] ecgdata){
		// Only swaps the reference and does not invalidate, so new data appears on the next
		// onDraw.
		ecgSamples=ecgdata;
		Log.e("","");
	}
	
	public ReportViewTwoOnSixTest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

     // Init graphics and data objects
        init();
	}

	public ReportViewTwoOnSixTest(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	     // Init graphics and data objects
	     init();
	}
	
	public ReportViewTwoOnSixTest(Context context, ICallback callback) {
		super(context);
		this.callback=callback;
		
		// Init graphics and data objects
		init();
		
	}

	/**
	 * The locale is set before any resource string is read. This constructor takes samples from
	 * rawDataInfo rather than the database. drawReport reads rawDataInfo's index, totalViews and
	 * timestamp, and draws none of them without it.
	 */
	public ReportViewTwoOnSixTest(Context context, ICallback callback, EcgDataInfo rawDataInfo) {
		super(context);
		
		String lang=PreferenceManager.getDefaultSharedPreferences(context).getString("key_language", "en");
		Globals.setLocale(lang, this.getResources());

		this.callback=callback;

		// rawDataInfo must be non-null here, since its rawdata is read straight away.
		loadDataFromDB(rawDataInfo.rawdata);
		// Turns drawing on so that onDraw is called for this view.
		setWillNotDraw(false);
        initGraphics();
        this.rawDataInfo=rawDataInfo;
		
	}
	
	private void init(){
		// Both steps share one try, so if loading throws, initGraphics is skipped and the paints
		// stay null.
		try{
			loadDataObjectFromFile();

			setWillNotDraw(false);
            initGraphics();
        }
		catch (Exception e) {
			
			Log.e("", e.getMessage());
		}
	}
	
	private void loadDataObjectFromFile() {
		    ecgSamples=Globals.dbHelper.getRawData(Globals.report.FileName);
			Log.e("","");
	     
	}
	
    private void initGraphics() {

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
 				
 				paint_graph= new Paint();
 				paint_grid= new Paint();

 				// paper speed is at least 25 mm/sec
 				if(horizontalScale<25) horizontalScale=25;
 				
 				// Pixels per millimetre for the whole page; every position and step below is a
 				// millimetre count times this factor.
 				onemillimeter=2.827f;
 				
 				// A sample of 409.6 raw units becomes verticalScale*onemillimeter pixels, i.e.
 				// verticalScale mm tall; at 10 mm/mv that is 28.27 px.
 				pixelinmv=verticalScale*onemillimeter/409.6f; 
 				// sampleRate/horizontalScale samples fit in one millimetre. For example, at 500 Hz
 				// and 25 mm/sec that is 20, so each sample advances 2.827/20 ≈ 0.141 px.
 				pixelforx=onemillimeter/(sampleRate/horizontalScale);
 				
 				// At the minimum 25 mm/sec this gives (250/25)/4 = 2.5, and it shrinks as the
 				// speed rises.
 				secForLead=(250/horizontalScale)/4;
 				if(secForLead>10) secForLead=10;

    }

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawReport paints onto the canvas it is given and returns that same canvas, which is
        // kept in the field.
        this.canvas=drawReport(canvas);
    }

	public Canvas drawReport(Canvas canvas) {
        // DateFormat.format is static, so this instance serves only as a way to call it.
        DateFormat df = new DateFormat();

		// Frame around clinic info and signature
	    Rect rect20 = new Rect((int)(((start_x)+10)*onemillimeter), (int)(((start_y)+10)*onemillimeter), (int)(((start_x)+70)*onemillimeter), (int)(((start_y)+40)*onemillimeter));
        // Clinic box spans 10 to 70 mm across and 10 to 40 mm down. The patient, remarks and
        // measurement boxes follow to its right at the same height.
        canvas.drawRect(rect20, paint_lines);

        // Clinic Info
	    canvas.drawText(Globals.report.ClinicName                                  , (start_x+15)*onemillimeter, (start_y+15)*onemillimeter, paint_text);
	    canvas.drawText(Globals.report.ClinicAddress                               , (start_x+15)*onemillimeter, (start_y+20)*onemillimeter, paint_text);
	    canvas.drawText(getResources().getString(R.string.title_signature)         , (start_x+15)*onemillimeter, (start_y+30)*onemillimeter, paint_text);
	    canvas.drawText(Globals.report.DoctorName                                  , (start_x+30)*onemillimeter, (start_y+35)*onemillimeter, paint_text);
        canvas.drawLine((int) ((start_x+30)*onemillimeter), (int)(((start_y+30))*onemillimeter), (int) ((start_x+60)*onemillimeter), (int)(((start_y+30))*onemillimeter), paint_lines); // Add line to the right of signature
 	       

        Rect rect21;

        // Frame around Patient Info
	     rect21 = new Rect((int)(((start_x)+75)*onemillimeter), (int)(((start_y)+10)*onemillimeter), (int)(((start_x)+135)*onemillimeter), (int)(((start_y)+40)*onemillimeter));
        canvas.drawRect(rect21, paint_lines);

        // Patient Info
	    canvas.drawText(getResources().getString(R.string.title_identification) + Globals.report.PatientID, (start_x+80)*onemillimeter, (start_y+15)*onemillimeter, paint_text);
	    canvas.drawText(getResources().getString(R.string.title_first_name)     + Globals.report.FirstName, (start_x+80)*onemillimeter, (start_y+20)*onemillimeter, paint_text);
	    canvas.drawText(getResources().getString(R.string.title_last_name)      + Globals.report.LastName , (start_x+80)*onemillimeter, (start_y+25)*onemillimeter, paint_text);
	    
	    // Remarks
	    float text_y_remarks = (start_y+13)*onemillimeter;
	    float text_x_remarks = (start_x+137)*onemillimeter;
	    // Remarks must be non-null; an empty string skips wrapping and drawing.
	    if(Globals.report.Remarks.length()>0){
		    List<String> detach_remarks = new ArrayList<String>();
		    int total_line_length = 85;
		    int	k = 0;
		    int line_chars = 0;

	    	String autodiag_language = Globals.sharedPref.getString("key_auto_diagnosis_language", "US" );

	    	// shorter lines for Japanese auto-diagnosis
	    	if ( autodiag_language.equals("JP") )
	    		total_line_length = 55;
	    	
	    	// remove \r, replace \n with a space
	    	Globals.report.Remarks = Globals.report.Remarks.replace("\r", "");
	    	// Breaks inserted on an earlier draw turn back into spaces here, and the wrapped
	    	// result is written back to Globals.report.Remarks, so repeated draws wrap the same
	    	// way.
	    	Globals.report.Remarks = Globals.report.Remarks.replace("\n", " ");
	    	StringBuilder sb = new StringBuilder(Globals.report.Remarks);
	    	
		      // Step #1: determine spaces as line wrap, replace with \n
	    	for(k=0; k < Globals.report.Remarks.length(); k++){ 
	    	    // line_chars counts characters since the last break. Only after it passes the
	    	    // limit does the next space become a break, so a line runs at least limit+1
	    	    // characters and a run without spaces keeps going. Example with limit 85 and no
	    	    // earlier break: a space at index 86 becomes '\n', line_chars resets to 0 and then
	    	    // counts 1.
	    	    if(line_chars > total_line_length)
	    	    {
	    	    	if(Globals.report.Remarks.charAt(k) == 0x20) // space !!!
	    			{
	    				sb.setCharAt(k, '\n'); // replace it with '\n'
	    				line_chars = 0;
	    			}
	    	    }
	    	    line_chars++;
			}
	
	    	Globals.report.Remarks = sb.toString();
	    	
		    // Store each line, up to the breaks set above, to its own array index
	    	for (String line : Globals.report.Remarks.split("\n")) {
	    		detach_remarks.add(line);
	    	}
	    	 
	    	// Now go through each array index and draw text
	    	for (String item : detach_remarks) {
	    		canvas.drawText(item, text_x_remarks, text_y_remarks, paint_text);
	    	    // Each line moves down by the paint's full ascent-to-descent height.
	    	    text_y_remarks += paint_text.descent()-paint_text.ascent();
			}
	    }
	    
			// Birth date, age and sex are shown only when this preference is on; it defaults to
			// off.
			if(Globals.sharedPref.getBoolean("show_personalinfo_key", false)){
				// Types 0, 1 and 2 pick month-first, day-first and year-first order. Any other
				// value leaves out the birth date but still draws age and sex.
				switch (Globals.report.dateFormatType) {
				case 0:
					canvas.drawText(getResources().getString(R.string.lbl_birth_date) + " : " + df.format("MM-dd-yyyy",Globals.report.BirthDate).toString(),
							(start_x+80)*onemillimeter, (start_y+30)*onemillimeter, paint_text);
					break;
				case 1:
					canvas.drawText(getResources().getString(R.string.lbl_birth_date) + " : " + df.format("dd-MM-yyyy",Globals.report.BirthDate).toString(),
							(start_x+80)*onemillimeter, (start_y+30)*onemillimeter, paint_text);
					break;
				case 2:
					canvas.drawText(getResources().getString(R.string.lbl_birth_date) + " : " + df.format("yyyy-MM-dd",Globals.report.BirthDate).toString(),
							(start_x+80)*onemillimeter, (start_y+30)*onemillimeter, paint_text);
					break;
				default:
					break;
				}

				 canvas.drawText(getResources().getString(R.string.title_age) +
						         Globals.getAge(Globals.report.BirthDate.getYear(), Globals.report.BirthDate.getMonth(), Globals.report.BirthDate.getDate())   , (start_x+120)*onemillimeter, (start_y+30)*onemillimeter, paint_text);

		    // Matched case-sensitively after trimming; anything other than exactly "Male" or
		    // "Female" gets the unknown label.
		    String s_sex=Globals.report.Sex.trim().equals("Male")?
		    		getResources().getString(R.string.lbl_sex_male):Globals.report.Sex.trim().equals("Female")?getResources().getString(R.string.lbl_sex_female):getResources().getString(R.string.lbl_sex_unknown);
	    	 canvas.drawText(getResources().getString(R.string.title_sex)        + s_sex    , (start_x+80)*onemillimeter, (start_y+35)*onemillimeter, paint_text);
			}
	    
        // Remarks box from 136 to 239 mm, then the measurement box from 240 to 270 mm.
        Rect rect22 = new Rect((int)(((start_x)+136)*onemillimeter), (int)(((start_y)+10)*onemillimeter), (int)(((start_x)+239)*onemillimeter), (int)(((start_y)+40)*onemillimeter));
        canvas.drawRect(rect22, paint_lines);

        Rect rect23 = new Rect((int)(((start_x)+240)*onemillimeter), (int)(((start_y)+10)*onemillimeter), (int)(((start_x)+270)*onemillimeter), (int)(((start_y)+40)*onemillimeter));
        canvas.drawRect(rect23, paint_lines);


        // Measurement List 
	    float text_y_measure = (start_y+13)*onemillimeter;
	    float text_x_measure = (start_x+241)*onemillimeter;
	    if(Globals.report.Measurements!=null && Globals.report.Measurements.length()>0){
	        // Each newline-separated entry is drawn with the smaller paint_medium_text, stepping
	        // down by paint_text's descent minus paint_medium_text's ascent.
	        String[] measure_str = Globals.report.Measurements.split("\n" ); // split string on new line
		    
	    	for (String s_measure : measure_str) {
	    		canvas.drawText(s_measure, text_x_measure, text_y_measure, paint_medium_text);
	    		text_y_measure += paint_text.descent()-paint_medium_text.ascent();
			}
	    }

	    // External measurements
	    String text = "";
	    Globals.dbHelper.GetExternalMeasurements(Globals.report.FileName);
	    // Null fields become empty strings so the line below prints blanks instead of "null".
	    if (Globals.report.Bp_high == null) Globals.report.Bp_high = "";
	    if (Globals.report.Bp_low == null) Globals.report.Bp_low = "";
	    if (Globals.report.Spo2 == null) Globals.report.Spo2 = "";
	    if (Globals.report.Temp == null) Globals.report.Temp = "";
	    if (Globals.report.Glu == null) Globals.report.Glu = "";
	    if (Globals.report.RR == null) Globals.report.RR = "";
	    if (Globals.report.ETCO2 == null) Globals.report.ETCO2 = "";

	    // The digits in %1s to %7s are minimum widths, not positions. Arguments are used in order
	    // and short values are left-padded, so an empty EtCO2 prints as seven spaces. BP is high
	    // and low joined by "/".
	    text = String.format("HR : %1s    BP:%2s    SpO2:%3s    T:%4s    GLU:%5s    RR:%6s    EtCO2:%7s", Globals.report.HeartRate,Globals.report.Bp_high+"/"+Globals.report.Bp_low,Globals.report.Spo2,Globals.report.Temp,Globals.report.Glu,Globals.report.RR,Globals.report.ETCO2);
	    
	    // Drawn 8 mm from the top, above the header boxes.
	    canvas.drawText(text , (start_x+195)*onemillimeter, (start_y+8)*onemillimeter, paint_text);
	    
	    // Views built without an EcgDataInfo have no page number or timestamp to show.
	    text = rawDataInfo != null ? " Page " + rawDataInfo.index + " of " + rawDataInfo.totalViews : "";
  	    canvas.drawText(text, (start_x+125)*onemillimeter, (start_y+205)*onemillimeter, paint_text);
	    
  	    String filterStatus;
  	    
	    text = this.horizontalScale + " mm/sec " + this.verticalScale + " mm/mv";
  	    canvas.drawText(text, (start_x+10)*onemillimeter, (start_y+195)*onemillimeter, paint_text);
	    
  		// Footer text: 50/60 Hz, baseline and EMG filter states from Globals.report, with their
  		// frequency settings.
  		filterStatus = getResources().getString(R.string.title_filters)+  " [50-60Hz] - ";
		filterStatus += (Globals.report._50HzFilter ? "On" : "Off");
		filterStatus += " " + Globals.report._5060FilterEx + "Hz";
		filterStatus += ", [BL] - ";
		filterStatus += (Globals.report._BLFilter ? "On" : "Off");
		filterStatus += ", [EMG] - ";
		filterStatus += (Globals.report._EMGFilter ? "On" : "Off");
		filterStatus += " 0.05 - " + Globals.report._EMGFilterEx.trim() + "Hz";

		canvas.drawText(filterStatus, (start_x+53)*onemillimeter, (start_y+195)*onemillimeter, paint_text);

		// The recording time uses the same three date orders as the birth date; any other type,
		// or a view without an EcgDataInfo, draws no timestamp.
		if (rawDataInfo != null)
		switch (Globals.report.dateFormatType) {
		case 0:
			text = "" + df.format("MM-dd-yyyy HH:mm:ss",rawDataInfo.timestamp);
			canvas.drawText(text, (start_x+145)*onemillimeter, (start_y+195)*onemillimeter, paint_text);	
			break;
		case 1:
			text = "" + df.format("dd-MM-yyyy HH:mm:ss",rawDataInfo.timestamp);
			canvas.drawText(text, (start_x+145)*onemillimeter, (start_y+195)*onemillimeter, paint_text);	
			break;
		case 2:
			text = "" + df.format("yyyy-MM-dd HH:mm:ss",rawDataInfo.timestamp);
			canvas.drawText(text, (start_x+145)*onemillimeter, (start_y+195)*onemillimeter, paint_text);
			break;
		default:
			break;
		}
		
		text = "ECG Device:" + Globals.report.ECG_DEVICE;
		canvas.drawText(text, (start_x+180)*onemillimeter, (start_y+195)*onemillimeter, paint_text);
		text = "Example Cardio Rev:" + Globals.report.APP_VERSION;
		canvas.drawText(text, (start_x+235)*onemillimeter, (start_y+195)*onemillimeter, paint_text);

		// Frame around the ECG area, then the grid inside it
        Rect FrameRect = new Rect((int)((start_x+10)*onemillimeter), (int)(((start_y)+40+2)*onemillimeter), (int)((start_x+270)*onemillimeter), (int)(((start_y)+190+2)*onemillimeter));
        // Frame is 260 × 150 mm. drawGrid recomputes the same bounds separately, so changing one
        // needs the other changed too.
        canvas.drawRect(FrameRect, paint_lines);

    	drawGrid(canvas);
		
    		
        // PatientID must be non-null. In simulator mode a large notice is drawn across the grid
        // and filterStatus is reused as the lead-label suffix; otherwise the suffix is empty.
        if (Globals.report.PatientID.equals("SIMULATOR"))
        {
        	filterStatus = " - " + getResources().getString(R.string.title_simulator_mode);
        	String sim_message = getResources().getString(R.string.title_simulated_ecg);
        	float messageX = 90;
        	canvas.drawText(sim_message, messageX*onemillimeter, 100*onemillimeter, paint_large_text);
        }
        else{
        	filterStatus="";
        }
        
        // Limb Leads
		for (int i=0; i<6; i++) {
			// Each row's Rect has equal top and bottom, so its height is 0 and rect.top is the
			// trace baseline. Rows start at 57 mm and are 20 mm apart, with labels 12 mm above.
			// The 125 mm width equals 5 seconds at 25 mm/sec, and only this left column gets a
			// calibration pulse.
			drawGraphWithLine(canvas, i, 5,10, new Rect((int)((start_x+20)*onemillimeter), (int)(((start_y)+57+i*20)*onemillimeter), (int)((start_x+20+125)*onemillimeter), (int)(((start_y)+57+i*20)*onemillimeter)), true);

			canvas.drawText(getLeadName(i, filterStatus), (start_x+15)*onemillimeter, (start_y+45+i*20)*onemillimeter, paint_middle_text);
		}

		// V leads 
        int counter = 0;
		for (int i=6; i<12; i++) {
			counter++;
			// counter maps leads 6 to 11 onto rows 0 to 5 of the right column starting at 145 mm.
			// With calibration off, drawGraphWithLine marks the seam with a tick instead.
			drawGraphWithLine(canvas, i, 5,10, new Rect((int)((start_x+20+125)*onemillimeter), (int)(((start_y)+57+(counter-1)*20)*onemillimeter), (int)((start_x+20+250)*onemillimeter), (int)(((start_y)+57+(counter-1)*20)*onemillimeter)), false);

			canvas.drawText(getLeadName(i, filterStatus), (start_x+125+20)*onemillimeter, (start_y+45+(counter-1)*20)*onemillimeter, paint_middle_text);
		}

		//Rhythm line
		 int lead   = Integer.parseInt(Globals.sharedPref.getString("key_strip_lead", "10"));
		 // The rhythm lead comes from a preference string, default "10" (labelled V5). It must
		 // parse as an int and name an existing ecgSamples row. It spans seconds 0 to 10 over 250
		 // mm on row 6, at 177 mm.
		 drawGraphWithLine(canvas,  lead, 0,10, new Rect((int)((start_x+20)*onemillimeter), (int)(((start_y)+57+6*20)*onemillimeter), (int)((start_x+20+250)*onemillimeter), (int)(((start_y)+57+6*20)*onemillimeter)), true);
			canvas.drawText(getLeadName(lead, filterStatus), (start_x+125+15)*onemillimeter, (start_y+45+(6)*20)*onemillimeter, paint_middle_text);
		
    	return canvas;
	}
	
	/**
	 * Maps 0 to 11 onto lead labels plus a suffix; any other index returns an empty string. For
	 * PatientID "SIMULATOR" the fixed English suffix here replaces the one passed in.
	 */
	private String getLeadName(int index, String sim_mode) {
		String name="";
		
		if(Globals.report.PatientID.equals("SIMULATOR")) sim_mode=" - Simulator Mode";
		
		switch (index) {
			case 0:
				name = "I" + sim_mode;
				break;
			case 1:
				name = "II" + sim_mode;
				break;
			case 2:
				name = "III" + sim_mode;
				break;
			case 3:
				name = "aVR" + sim_mode;
				break;
			case 4:
				name = "aVL" + sim_mode;
				break;
			case 5:
				name = "aVF" + sim_mode;
				break;
			case 6:
				name = "V1" + sim_mode;
				break;
			case 7:
				name = "V2" + sim_mode;
				break;
			case 8:
				name = "V3" + sim_mode;
				break;
			case 9:
				name = "V4" + sim_mode;
				break;
			case 10:
				name = "V5" + sim_mode;
				break;
			case 11:
				name = "V6" + sim_mode;
				break;
		}
		
		return name;
	}
	
	    private void drawGrid(Canvas canvas) {
    	    	// Same bounds as the ECG frame in drawReport, each edge truncated to int before
    	    	// subtracting, so the grid lines up with the frame.
    	    	int height=(int) (((start_y)+190+2)*onemillimeter) - (int) (((start_y)+40+2)*onemillimeter);
    	    	int width=(int) ((start_x+270)*onemillimeter) - (int) (((start_x)+10)*onemillimeter);
    	    	int x=(int) (((start_x)+10)*onemillimeter);
    	    	int y=(int) (((start_y)+40+2)*onemillimeter);
    	    	
    	        // Minor-line paint is built on every call, while the major lines reuse the shared
    	        // paint_grid, whose settings are reapplied here each time.
    	        Paint paintgrid = new Paint();
    	        paintgrid.setStrokeWidth(0.2f);
    	        paintgrid.setAntiAlias(true);
    			paintgrid.setColor(Color.argb(125, 224, 160, 128));

    	            float i;

    	               paint_grid.setStrokeWidth(0.2f);
    	               paint_grid.setAntiAlias(true);
    	        	paint_grid.setColor(Color.argb(125, 255, 0, 0));

    	       //heights
    	            for( i = y; i < y +height; i += (1 * onemillimeter)){
    	               canvas.drawLine(x, i, x + width, i, paintgrid);
    	            }
    	           //widths
    	            for( i = x; i < x +width; i += (1 * onemillimeter)){                
    	               canvas.drawLine(i, y, i, y + height, paintgrid);
    	            }
    	           
                   // Now draw the Major (5 lines) grid
    	            for( i = y; i < y + height; i += (5 * onemillimeter)){
     	               canvas.drawLine(x, i, x + width, i, paint_grid);
     	            }
     	           //draw major vertical lines in the grid
     	            for( i = x; i < x + width; i += (5 * onemillimeter)){                
     	               canvas.drawLine(i, y, i, y + height, paint_grid);
     	            }
    	        }     
	    
	
	private void drawGraphWithLine(Canvas canvas, int lead, float startsec, float endsec, Rect rect, Boolean drawCalibration) {
        
		// Rects from drawReport have height 0, so height/2 is 0 and rect.top is the baseline; for
		// other rects the integer division drops half a pixel on odd heights.
		int height = rect.height();
    	paint_graph.setStyle(Paint.Style.STROKE);
    	paint_graph.setStrokeWidth(0.5f);
		paint_graph.setColor(Color.BLACK); 
		
		// For example, 5 s at 500 Hz gives 2500. If the row is shorter, the index is clamped to
		// the last sample and the loop below, which starts past it, adds no further points.
		int start_sample= (int)(sampleRate*startsec);
		
		if(start_sample>=ecgSamples[lead].length) start_sample=ecgSamples[lead].length-1;
		 
	    path = new Path();

	    if(drawCalibration){  
    	     // Calibration pulse ending at rect.left: 2.5 mm of baseline, a rise of
    	     // pixelinmv*409.6 (verticalScale mm), 5 mm across, a drop, then 2.5 mm back to the
    	     // trace start.
    	     path.moveTo(rect.left-10*onemillimeter,rect.top+height/2);

    	     path.lineTo(rect.left-7.5f*onemillimeter,rect.top+height/2);
    	     path.lineTo(rect.left-7.5f*onemillimeter,rect.top+height/2-pixelinmv*409.6f);
    	     path.lineTo(rect.left-2.5f*onemillimeter,rect.top+height/2-pixelinmv*409.6f);
    	     path.lineTo(rect.left-2.5f*onemillimeter,rect.top+height/2);
    	     path.lineTo(rect.left,rect.top+height/2);
	    } else{
	    	 // Draws a 10 mm vertical tick centred on the first sample at the column seam, then
	    	 // lifts the pen back to that sample to begin the trace.
	    	 path.moveTo(rect.left,(rect.top+height/2- ecgSamples[lead][start_sample]* pixelinmv- 5.0f*onemillimeter));
	    	 path.lineTo(rect.left,(rect.top+height/2- ecgSamples[lead][start_sample]* pixelinmv+ 5.0f*onemillimeter));

	    	 path.moveTo(rect.left,(rect.top+height/2- ecgSamples[lead][start_sample]* pixelinmv));
	    }
	    
	    // Stops at the end of the row, past endsec*sampleRate, or past rect.right. Example at 500
	    // Hz over seconds 5 to 10: i runs 2501 to 5000, and the last x offset is 2500*0.1414 ≈ 353
	    // px, which is 125 mm.
	    for (int i=(int)(startsec*sampleRate)+1; i<ecgSamples[lead].length; i++){
	    	float x = rect.left+((i-(int)(startsec*sampleRate))*pixelforx);
	    	float y = rect.top+height/2- ecgSamples[lead][i]* pixelinmv;
	    	
    	// Clamps only at the canvas top, so a large swing can still overlap neighbouring rows or
    	// the header.
    	if(y<0) y=0;
	    	
	    	if((i>endsec*sampleRate)) break;
    		if(x>rect.right) break;
    		
	    	path.lineTo(x, y);
	    }

	    canvas.drawPath(path,paint_graph);

	}
	


	/**
	 * Plain lead labels without a suffix; any index outside 0 to 11 gives "Undefined".
	 */
	private String getLeadName(int ix) {
		String name="";
		
		switch (ix) {
			case 0:
				name = "I";
				break;
			case 1:
				name = "II";
				break;
			case 2:
				name = "III";
				break;
			case 3:
				name = "aVR";
				break;
			case 4:
				name = "aVL";
				break;
			case 5:
				name = "aVF";
				break;
			case 6:
				name = "V1";
				break;
			case 7:
				name = "V2";
				break;
			case 8:
				name = "V3";
				break;
			case 9:
				name = "V4";
				break;
			case 10:
				name = "V5";
				break;
			case 11:
				name = "V6";
				break;
			default:
				name = "Undefined";
				break;
		}
		
		return name;
	}

}
