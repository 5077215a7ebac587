/*
 * Shows a date picker dialog that opens on the current date and, once a date is chosen, writes it
 * into the host activity's txtDOB text view in the layout selected by
 * Globals.report.dateFormatType.
 */
package com.torvelix.BlueMobile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

  
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.getInstance uses the default time zone and locale, so the dialog starts on the
        // device's current day.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
      	    final TextView txtDOB = getActivity().findViewById(R.id.txtDOB);

    	// DatePicker months run from 0 to 11, so one is added: index 2 is shown as 3.
    	int nonUSmonth = (month+1);
			
			// Parts are not zero-padded, so month index 0 with day 7 shows as 1/7/year under type
			// 0; a type other than 0, 1 or 2 leaves the field unchanged.
			switch(Globals.report.dateFormatType){
			case 0:                                
				txtDOB.setText((month+1) + "/" + day + "/" + year); 
				break;
			case 1:
				txtDOB.setText((day) + "/" + nonUSmonth + "/" + year); 
				break;
			case 2:
				txtDOB.setText((year) + "/" + nonUSmonth + "/" + day); 								
				break;
				default: 
				break;
			}   
    }
	


	
}
