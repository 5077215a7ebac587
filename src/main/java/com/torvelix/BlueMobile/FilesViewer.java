/*
 * Shows the stored test reports in a searchable list, lets the user mark and delete them, and
 * opens a tapped report in ReportViewer. onCreate copies display and clinic preferences into the
 * shared Globals.report, prunes empty rows and fills the list; every later reload goes through
 * loadItemsInListView, which replaces arr, the list the delete path walks. The edit button
 * switches between view and edit mode, using its tag to hold the current mode. Deletion runs only
 * after a yes/no confirmation followed by a password prompt. Tapping a row copies the full stored
 * record into Globals.report before ReportViewer starts.
 */
package com.torvelix.BlueMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class FilesViewer extends Activity {
    EditText txtSearch;
    Button btnDeleteRecords;
    Button btnEditRecords;
    /**
     * Used only by the first load in onCreate; later reloads read txtSearch directly, so this
     * field keeps its empty value.
     */
    String query = ""; //search text
    /**
     * Reports from the most recent load, null until onCreate's first load; each reload replaces
     * it, and the password dialog deletes the entries whose checkedToDelete flag is set here.
     */
    List<ReportDetails> arr = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Globals.currentScreen = Globals.AppScreen.TestArchiveScreen;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before super.onCreate and setContentView, so the layout is inflated only after the
        // saved language (default "en") has been applied.
        Globals.setLocale(sharedPreferences.getString("key_language", "en"), getResources());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.files_view);
        txtSearch = findViewById(R.id.txtSearch);
        btnDeleteRecords = findViewById(R.id.btnDeleteRecords);
        btnEditRecords = findViewById(R.id.btnEditRecords);

        // Hides the soft keyboard if some view already holds focus; with no focused view there is
        // nothing to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The numeric preferences are stored as strings, so a non-numeric stored value makes
        // parseFloat or parseInt throw NumberFormatException; the defaults are 25, 10, 500 and 0.
        Globals.report.HorizontalScale = Float.parseFloat(Globals.sharedPref.getString("key_hscale", "25"));
        Globals.report.VerticalScale = Float.parseFloat(Globals.sharedPref.getString("key_vscale", "10"));
        Globals.report.SampleRate = Integer.parseInt(Globals.sharedPref.getString("key_sample_rate", "500"));
        Globals.report.ClinicAddress = Globals.sharedPref.getString("clinic_address_key", "");
        Globals.report.ClinicName = Globals.sharedPref.getString("clinic_name_key", "");
        Globals.report.DoctorName = Globals.sharedPref.getString("physician_name_key", "");
        Globals.report.dateFormatType = Integer.parseInt(Globals.sharedPref.getString("key_dateformat", "0"));
        // Runs before the first load, so the first list is read only after this cleanup.
        Globals.dbHelper.deleteEmptyDataRows();
        loadItemsInListView(query, false);


        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reloads the list in view mode; a reload in edit mode would need the
                // search box, which is disabled while editing.
                loadItemsInListView(txtSearch.getText().toString(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


        });
        btnEditRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the mode ("Edit" means currently viewing); toString on a null tag
                // throws, so the tag must be set before the first click.
                if (btnEditRecords.getTag().toString().equals("Edit")) {
                    loadItemsInListView(txtSearch.getText().toString(), true);
                    btnEditRecords.setText(R.string.doneEditing);
                    btnDeleteRecords.setVisibility(View.VISIBLE);
                    btnEditRecords.setTag("Done");
                    // Disabling search keeps the text watcher from reloading the list in view mode
                    // while rows are being marked.
                    txtSearch.setEnabled(false);
                    ListView lstMain = findViewById(R.id.lstMain);
                    // This count check decides the final visibility of the delete button, so an
                    // empty list hides it even though it was just made visible.
                    if (lstMain.getCount() > 0) {
                        btnDeleteRecords.setVisibility(View.VISIBLE);
                    } else {
                        btnDeleteRecords.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Leaving edit mode reloads the list, which replaces arr and so drops any
                    // checkedToDelete marks.
                    loadItemsInListView(txtSearch.getText().toString(), false);
                    btnEditRecords.setText(R.string.btnEditRecord);
                    btnDeleteRecords.setVisibility(View.INVISIBLE);
                    btnEditRecords.setTag("Edit");
                    txtSearch.setEnabled(true);
                }


            }
        });

        btnDeleteRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes opens the password prompt, and No only closes the dialog, so nothing is
                // deleted before the password step.
                AlertDialog ad = new AlertDialog.Builder(FilesViewer.this).create();
                ad.setTitle(getResources().getString(R.string.dialog_delete_test));
                ad.setMessage(getResources().getString(R.string.dialog_delete_test_message));
                ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showPasswordDialog();
                        dialog.dismiss();
                    }
                });
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            }
        });

    }

    /**
     * Only an exact, case-sensitive match with the string compared below deletes anything; a
     * mismatch closes the prompt and shows a notice that cannot be cancelled and whose OK does
     * nothing else.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(FilesViewer.this);
        final EditText passText = new EditText(FilesViewer.this);
        alert.setTitle(R.string.dialog_password_test_title);
        alert.setMessage(R.string.dialog_password_test_message);
        alert.setView(passText);
        alert.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                passText.getText();
                if (passText.getText().toString().equals("PASSWORD_PLACEHOLDER")) {
                    // Deleting changes only the database, not arr, so the indices stay valid
                    // throughout the loop; the rows deleted are the ones marked in the most recent
                    // load.
                    for (int i = 0; i < arr.size(); i++) {
                        if (arr.get(i).checkedToDelete) {
                            Globals.dbHelper.deleteTest(arr.get(i).FileName);
                        }
                    }
                    // Reloading in edit mode refreshes arr to the remaining reports, so the size
                    // check below hides the delete button once none are left.
                    loadItemsInListView(txtSearch.getText().toString(), true);
                    if (arr.size() > 0) {
                        btnDeleteRecords.setVisibility(View.VISIBLE);
                    } else {
                        btnDeleteRecords.setVisibility(View.INVISIBLE);
                    }
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(FilesViewer.this);
                    builder.setMessage(R.string.dialog_delete_test_wrong_password)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                                }
                            });
                    final AlertDialog alertPass = builder.create();
                    alertPass.show();
                }
            }
        });

        // Cancel closes the prompt and deletes nothing.
        alert.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }


    /**
     * Loads the stored reports matching the query into the list view
     * and opens the selected report in the report viewer
     */
    private void loadItemsInListView( String query, boolean isEditMode)
    {
        // Each call builds a new adapter over a fresh query result, so row state from the previous
        // list, such as delete marks, is not carried over.
        ListView lstMain = findViewById(R.id.lstMain);
        arr = Globals.dbHelper.getReportDetails(query);
        FileListItem item = new FileListItem(FilesViewer.this, (ArrayList)arr, isEditMode);
        lstMain.setAdapter(item);
        // The same listener is attached in both modes, so tapping a row in edit mode also opens
        // the report.
        lstMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Depends on the adapter tagging each row view with its ReportDetails; only its
                // FileName is used, to load the full record, including RawData.
                ReportDetails rep = (ReportDetails)view.getTag();
                ReportDetails report2 = Globals.dbHelper.readEcgData(rep.FileName);
                Globals.report.BirthDate = report2.BirthDate;
                Globals.report.DoctorName = report2.DoctorName;
                Globals.report.FileName = report2.FileName;
                Globals.report.FirstName = report2.FirstName;
                Globals.report.LastName = report2.LastName;
                Globals.report.HeartRate = report2.HeartRate;
                Globals.report.LastName = report2.LastName;
                Globals.report.PatientID = report2.PatientID;
                Globals.report.RawData = report2.RawData;
                Globals.report.Remarks = report2.Remarks;
                Globals.report.Sex = report2.Sex;
                Globals.report.TestDate = report2.TestDate;
                // The record's own sample rate replaces the preference value that onCreate stored.
                Globals.report.SampleRate = report2.SampleRate;
                Globals.report._50HzFilter = report2._50HzFilter;
                Globals.report._BLFilter = report2._BLFilter;
                Globals.report._EMGFilter = report2._EMGFilter;
                Globals.report.ECG_DEVICE = report2.ECG_DEVICE;
                Globals.report.APP_VERSION = report2.APP_VERSION;
                Globals.report._5060FilterEx = report2._5060FilterEx;
                Globals.report._EMGFilterEx = report2._EMGFilterEx;
                Globals.report.DoctorName = report2.DoctorName;
                Globals.report.Measurements = report2.Measurements;
                Globals.report.Diagnosis = report2.Diagnosis;
                Globals.report.Bp_low = report2.Bp_low;
                Globals.report.Bp_high = report2.Bp_high;
                Globals.report.Temp = report2.Temp;
                Globals.report.Glu = report2.Glu;
                Globals.report.Spo2 = report2.Spo2;
                Globals.report.RR = report2.RR;
                Globals.report.ETCO2 = report2.ETCO2;
                // The "FV" extra names this screen as the caller for ReportViewer.
                Intent intent = new Intent(FilesViewer.this, ReportViewer.class);
                intent.putExtra("CALLER_SCREEN", "FV");
                startActivity(intent);
            }
        });
    }
}
