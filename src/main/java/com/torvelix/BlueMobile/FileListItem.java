/*
 * Adapter that builds one list row per ReportDetails item, showing patient ID, name, test date,
 * heart rate, age and a sex icon. Each call inflates a fresh layout, a right-to-left variant when
 * the saved language is "iw", fills its views and tags the row with its item. The delete checkbox
 * appears only when showCheckBoxes was set at construction, and toggling it sets checkedToDelete
 * on the item in the shared list, so the caller's list carries the selection.
 */
package com.torvelix.BlueMobile;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FileListItem extends ArrayAdapter<ReportDetails> {
	static final int MIN_DISTANCE = 150;
	private final Context context;
	private final ArrayList<ReportDetails> itemsArrayList;
	private float x1;
	private float x2;
	boolean showCheckBoxes = false;

	private final DateFormat df = new DateFormat();
	/**
	 * Holds the row most recently built; getView returns it even when filling that row fails
	 * partway.
	 */
	View rowView = null;

	public FileListItem(Context context, ArrayList<ReportDetails> itemsArrayList , boolean showCheckBoxes) {
		super(context, R.layout.file_info_fragment, itemsArrayList);
		this.context = context;
		this.itemsArrayList = itemsArrayList;
		this.showCheckBoxes = showCheckBoxes;



	}

	// called for every row
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// convertView is never reused, so a new row is inflated on every call.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// "iw" is Java's legacy code for Hebrew; an unset preference falls back to "en" and
			// the left-to-right layout.
			String language = Globals.sharedPref.getString("key_language", "en");
			if (language.equals("iw"))
				rowView = inflater.inflate(R.layout.file_info_fragment_rtl,
						parent, false);
			else
				rowView = inflater.inflate(R.layout.file_info_fragment, parent,
						false);
			TextView txtPID = rowView.findViewById(R.id.txtPID);
			TextView txtName = rowView.findViewById(R.id.txtPName);
			TextView txtPTDate = rowView.findViewById(R.id.txtPTDate);
			TextView txtAge = rowView.findViewById(R.id.txtAge);
			TextView txtHR = rowView.findViewById(R.id.txtHR);
			ImageView imgThumbnail = (ImageView) rowView
					.findViewById(R.id.imgThumbnail);

			// delete checkbox, shown only when selecting rows
			CheckBox chkDelete = ((CheckBox) rowView.findViewById(R.id.chkDelete));
			if(showCheckBoxes)
				chkDelete.setVisibility(View.VISIBLE);
			else
				chkDelete.setVisibility(View.GONE);
			String name = (itemsArrayList.get(position)).FirstName + " "
					+ (itemsArrayList.get(position)).LastName;			
			String patientId = (itemsArrayList.get(position)).PatientID;
			String heartRate = "" + (itemsArrayList.get(position)).HeartRate;
			String sex = (itemsArrayList.get(position)).Sex;
			// The listener is attached before setChecked below, so restoring the stored state also
			// fires it and writes the same value back.
			chkDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		           public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		           	ReportDetails rep = itemsArrayList.get(position);		            		
		           	rep.checkedToDelete = isChecked;
		           	itemsArrayList.set(position,rep);

		           }
		       });
			if((itemsArrayList.get(position)).checkedToDelete)
				chkDelete.setChecked(true);
			else
				chkDelete.setChecked(false);

			// Stays 0 when BirthDate is null or getAge throws, since the exception is swallowed;
			// Date.getYear gives years since 1900 and getMonth 0 to 11, passed as they are.
			int age = 0;
			// Stays "Undefined" when TestDate is null (setTime throws) or the format type is not
			// 0, 1 or 2.
			String testDate = "Undefined";

			try {

				Date birth = (itemsArrayList.get(position)).BirthDate;
				age = Globals.getAge(birth.getYear(), birth.getMonth(),
						birth.getDate());

			} catch (Exception e) {
			}
			try {

				Calendar calendar = Calendar.getInstance();
				Date testDateTime = (itemsArrayList.get(position)).TestDate;
				calendar.setTime(testDateTime);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Calendar months are 0-based: index 11 is shown as 12.
				int nonUSmonth = (month + 1);

				switch (Globals.report.dateFormatType) {
				case 0:
					testDate = (month + 1) + "/" + day + "/" + year;

					break;
				case 1:
					testDate = (day) + "/" + nonUSmonth + "/" + year;

					break;
				case 2:
					testDate = (year) + "/" + nonUSmonth + "/" + day;

					break;
				default:
					break;
				}

			} catch (Exception e) {
			}

			

		
				// show on screen
				if (sex.trim().equals("Male"))
					imgThumbnail.setImageResource(R.drawable.ic_man);
				// The checks are independent, so a value matching none, such as "M", keeps the
				// layout's default image; a null Sex throws at the first trim and skips every
				// setText below.
				if (sex.trim().equals("Female"))
					imgThumbnail.setImageResource(R.drawable.ic_woman);
				if (sex.trim().equals("Unknown") || sex.equals(""))
					imgThumbnail.setImageResource(R.drawable.ic_unknown);
				
				
				txtPID.setText(patientId);
				txtName.setText(name);
				txtPTDate.setText(testDate);
				txtHR.setText(heartRate);
				txtAge.setText(age + "");

				ReportDetails rep = itemsArrayList.get(position);
				// Lets code holding the row view get its ReportDetails back.
				rowView.setTag(rep);
			

		} catch (Exception e) {
			// Failures are only logged; the method still returns rowView, possibly half filled.
			Log.e("", String.valueOf(e.getMessage()));
		}
		return rowView;
	}

}
