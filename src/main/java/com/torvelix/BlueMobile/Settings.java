/*
 * Runs the app's settings screen. It builds the preference list from R.xml.settings and shows each
 * preference's current value as its summary. Several entries open dialogs or child activities: the
 * export folder, the Bluetooth ECG device, the remark list, the auto-ID reset and the QTc
 * calculation methods. Results from the child activities come back through onActivityResult, which
 * writes them to Globals.sharedPref and refreshes the matching summary. While in the foreground it
 * listens for preference changes to keep summaries current and to restart into the home screen
 * when the language changes, and on destroy it copies stored values into Globals for the rest of
 * the app.
 */
package com.torvelix.BlueMobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class Settings extends PreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Characters that the clinic-name field refuses; the filter below tests each inserted
	 * character against this string with indexOf.
	 */
	private String blockCharacterSet = "~#^|$%&*!:?<>\\/\"";

	/**
	 * InputFilter attached to the clinic name EditText in onCreate; it runs on every insertion or
	 * replacement, whether typed or pasted.
	 */
	private InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Each inserted character in the set is dropped, and the rest of the chunk is kept.
			if (source != null) {
				StringBuilder kept = new StringBuilder();
				for (int i = start; i < end; i++) {
					if (blockCharacterSet.indexOf(source.charAt(i)) < 0)
						kept.append(source.charAt(i));
				}
				// Returning null tells the EditText to accept the source as is, so a new string is
				// returned only when something was dropped. Example: pasting "a#b" gives kept
				// "ab", length 2 against 3 inserted, so "ab" replaces the paste; typing "ab" keeps
				// both characters and returns null.
				if (kept.length() < end - start)
					return kept;
			}
			return null;
		}
	};

	/**
	 * Locale last applied by setLocale; it is assigned only there.
	 */
	Locale myLocale;

	/**
	 * Applies the language code to this activity's resources, then opens BluetoothChatHome and
	 * finishes this screen so the views are rebuilt in the new locale. Called from
	 * onSharedPreferenceChanged when key_language changes.
	 */
	public void setLocale(String lang) {

		myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		Intent refresh = new Intent(this, BluetoothChatHome.class);
		startActivity(refresh);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records in shared global state that the settings screen is the active one.
		Globals.currentScreen = Globals.AppScreen.SettingsScreen;
		// All preference wiring sits in this try; an exception at any step stops the remaining
		// setup, and onCreate still returns normally.
		try {
			// Load the preferences from an XML resource

			Globals.setLocale(
					PreferenceManager.getDefaultSharedPreferences(this)
							.getString("key_language", "en"), getResources());
			// Runs after Globals.setLocale so the inflated titles and summaries come from the
			// chosen language's string resources.
			addPreferencesFromResource(R.xml.settings);

			// With readAgain false the XML defaults are applied only once, and values the user
			// already stored are left alone.
			PreferenceManager.setDefaultValues(this, R.xml.settings, false);

			// Initialize pref summary

			initSummary(getPreferenceScreen());
			// export dir
			Preference exportDirPref = findPreference("key_edit_export_path");
			// Opens DirectoryPicker for a result; onActivityResult matches the same request code,
			// stores chosenDir under key_edit_export_path and refreshes this summary.
			exportDirPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							Intent intent = new Intent(Settings.this,
									DirectoryPicker.class);
							startActivityForResult(intent, 43522432);
							return false;
						}
					});

			// Shows the stored path, or "Not Set" when the key has never been written.
			exportDirPref
					.setSummary("Export Path : "
							+ Globals.sharedPref.getString("key_edit_export_path",
									"Not Set"));
			// bluetooth device address (ecg machine)
			Preference btECGDevPref = findPreference("key_bt_device_address");
			// Lets the user pick a device in DeviceListActivity; request code 1 is handled in
			// onActivityResult, which saves both the address and the name.
			btECGDevPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent serverIntent = new Intent(Settings.this,
									DeviceListActivity.class);
							startActivityForResult(serverIntent, 1);
							return false;
						}
					});
			// Shows the stored device name rather than the address; bt_device_name is written
			// together with bt_device_address in onActivityResult.
			btECGDevPref
					.setSummary(getResources().getString(
							R.string.dialog_bt_device_address)
							+ Globals.sharedPref
									.getString("bt_device_name", "Not Set"));

			Preference prefEditRemarks = getPreferenceScreen().findPreference(
					"key_editRemarks");
			// Opens a dialog for managing physician remarks held by Globals.dbHelper; each add,
			// edit or delete writes to the database and then calls fillRemarks to reload the whole
			// list from it.
			prefEditRemarks
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							LayoutInflater li = LayoutInflater
									.from(Settings.this);
							final View promptsView = li.inflate(
									R.layout.doctor_remarks_editor, null);

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									Settings.this);
							alertDialogBuilder.setView(promptsView);
							// The dialog is created here but shown only after all button listeners
							// are attached; the close button needs this reference to dismiss it.
							final AlertDialog alert = alertDialogBuilder
									.create();
							// init remarks list
							fillRemarks(promptsView);

							// attach action listener (delete)
							ImageButton btnDelete = (ImageButton) promptsView
									.findViewById(R.id.btn_delete_remarks_editor);
							btnDelete
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ListView lvRemarks = (ListView) promptsView
													.findViewById(R.id.lstRemarks);

											// getCheckedItemPosition is -1 when no row is checked,
											// so the delete button does nothing until a row is
											// selected.
											if (lvRemarks
													.getCheckedItemPosition() > -1) {
												// The adapter set by fillRemarks holds
												// RemarkItemData, so the cast matches; its id is the
												// database key passed to deleteRemark.
												final RemarkItemData selectedItem = (RemarkItemData) lvRemarks
														.getAdapter()
														.getItem(
																lvRemarks
																		.getCheckedItemPosition());

												if (selectedItem != null) {

													Globals.dbHelper
															.deleteRemark(selectedItem.id);
													fillRemarks(promptsView);

												}
											}
										}
									});

							// attach action listener (edit)
							ImageButton btnEdit = (ImageButton) promptsView
									.findViewById(R.id.btn_edit_remarks_editor);
							// Edits the checked remark in a second dialog layered over the remarks
							// dialog, with the same selection rule as delete.
							btnEdit.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									ListView lvRemarks = (ListView) promptsView
											.findViewById(R.id.lstRemarks);

									if (lvRemarks.getCheckedItemPosition() > -1) {

										final RemarkItemData selectedItem = (RemarkItemData) lvRemarks
												.getAdapter().getItem(
														lvRemarks
																.getCheckedItemPosition());

										if (selectedItem != null) {

											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
													Settings.this);

											// set dialog message
											final EditText edittext = new EditText(
													Settings.this);
											alertDialogBuilder
													.setMessage("Edit Remark");
											// The editor starts with the current remark text so
											// the user changes it rather than retyping it.
											edittext.setText(selectedItem.remark);
											alertDialogBuilder
													.setView(edittext);

											alertDialogBuilder
													.setPositiveButton(
															"Save",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	Editable text = edittext
																			.getText();
																	// Saves the trimmed text under the same id, then
																	// reloads the list so the change appears in the
																	// still-open remarks dialog.
																	Globals.dbHelper
																			.updateRemark(
																					selectedItem.id,
																					text.toString()
																							.trim());
																	fillRemarks(promptsView);
																}
															});

											alertDialogBuilder
													.setNegativeButton(
															"Cancel",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {

																}
															});
											// create alert dialog
											AlertDialog alertDialog = alertDialogBuilder
													.create();

											// show it
											alertDialog.show();
										}
									}
								}
							});
							ImageButton btnAdd = (ImageButton) promptsView
									.findViewById(R.id.btn_add_remarks_editor);
							// Adds a new remark through a second dialog; the remarks dialog stays
							// open underneath and is refreshed after a successful add.
							btnAdd.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											Settings.this);

									// set dialog message
									final EditText edittext = new EditText(
											Settings.this);
									alertDialogBuilder.setMessage("Add Remark");
									alertDialogBuilder.setView(edittext);

									alertDialogBuilder
											.setPositiveButton(
													"Add",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															Editable text = edittext
																	.getText();
															// The length check runs before trimming: only a
															// fully empty field shows the toast, and any other
															// text is trimmed and stored.
															if (text.length() > 0) {
																Globals.dbHelper
																		.addRemark(text
																				.toString()
																				.trim());
																fillRemarks(promptsView);
															} else {
																Toast t = Toast
																		.makeText(
																				Settings.this,
																				"No Text, Please enter the remark",
																				Toast.LENGTH_SHORT);
																t.show();

															}

														}
													});

									alertDialogBuilder.setNegativeButton(
											"Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

												}
											});
									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder
											.create();

									// show it
									alertDialog.show();
								}
							});

							ImageButton btnClose = (ImageButton) promptsView
									.findViewById(R.id.btn_close_remarks_editor);
							btnClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									alert.dismiss();
								}
							});
							// The close button is the only way out wired here; the remarks dialog
							// has no positive or negative buttons of its own.
							alert.show();

							return false;
						}
					});

			Preference prefReset = getPreferenceScreen().findPreference(
					"key_resetGroup");
			// Asks whether to reset the automatic ID; the answer only sets Globals.resetAutoID,
			// leaving the reset itself to code that reads the flag.
			prefReset
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference arg0) {

							AlertDialog dialog = new AlertDialog.Builder(
									Settings.this).create();
							dialog.setTitle(getResources().getString(
									R.string.dialog_reset_auto_id));
							dialog.setMessage(getResources().getString(
									R.string.dialog_reset_user_id));

							dialog.setButton(DialogInterface.BUTTON_POSITIVE,
									getResources().getString(
											R.string.dialog_button_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Globals.resetAutoID = true;
											dialog.dismiss();
										}
									});

							dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
									getResources().getString(
											R.string.dialog_button_no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Globals.resetAutoID = false;
											dialog.dismiss();
										}
									});

							dialog.show();
							return false;
						}
					});

			// for clinic name
			((EditTextPreference) getPreferenceScreen().findPreference(
					"clinic_name_key")).getEditText().setFilters(
					new InputFilter[] { filter });

			// calculate methods
			Preference prefCalcMethod = getPreferenceScreen().findPreference(
					"key_qtc_calc_method");
			// Lets the user pick two different QTc calculation methods from two radio groups, one
			// per report slot, starting from the methods now in Globals.report.
			prefCalcMethod
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference arg0) {
							LayoutInflater factory = LayoutInflater
									.from(Settings.this);
							final RadioButton radio_first_bazett;
							final RadioButton radio_first_framingham;
							final RadioButton radio_first_fridericia;
							final RadioButton radio_first_hodges;
							final RadioButton radio_second_bazett;
							final RadioButton radio_second_framingham;
							final RadioButton radio_second_fridericia;
							final RadioButton radio_second_hodges;
							RadioGroup grp1;
							RadioGroup grp2;

							final View textEntryView = factory
									.inflate(
											R.layout.calculation_method_selection_panel,
											null);

							radio_first_bazett = (RadioButton) textEntryView
									.findViewById(R.id.radio_first_bazett);
							radio_first_framingham = (RadioButton) textEntryView
									.findViewById(R.id.radio_first_framingham);
							radio_first_fridericia = (RadioButton) textEntryView
									.findViewById(R.id.radio_first_fridericia);
							radio_first_hodges = (RadioButton) textEntryView
									.findViewById(R.id.radio_first_hodges);
							radio_second_bazett = (RadioButton) textEntryView
									.findViewById(R.id.radio_second_bazett);
							radio_second_framingham = (RadioButton) textEntryView
									.findViewById(R.id.radio_second_framingham);
							radio_second_fridericia = (RadioButton) textEntryView
									.findViewById(R.id.radio_second_fridericia);
							radio_second_hodges = (RadioButton) textEntryView
									.findViewById(R.id.radio_second_hodges);

							grp1 = (RadioGroup) textEntryView
									.findViewById(R.id.radio_group_first);
							grp2 = (RadioGroup) textEntryView
									.findViewById(R.id.radio_group_second);

							// Clearing first means that when a stored method matches no case
							// below, its group shows nothing checked instead of a layout default.
							grp1.clearCheck();
							grp2.clearCheck();

							switch (Globals.report.firstCalcMethod) {
							case Bazett:
								radio_first_bazett.setChecked(true);
								break;
							case Framingham:
								radio_first_framingham.setChecked(true);
								break;
							case Fridericia:
								radio_first_fridericia.setChecked(true);
								break;
							case Hodges:
								radio_first_hodges.setChecked(true);
								break;
							}
							switch (Globals.report.secondCalcMethod) {
							case Bazett:
								radio_second_bazett.setChecked(true);
								break;
							case Framingham:
								radio_second_framingham.setChecked(true);
								break;
							case Fridericia:
								radio_second_fridericia.setChecked(true);
								break;
							case Hodges:
								radio_second_hodges.setChecked(true);
								break;
							}

							// A null listener still creates the OK button; onShow then replaces
							// its click handler, which bypasses the automatic dismissal so the
							// dialog stays open when the choice is rejected.
							final AlertDialog alertDialog = new AlertDialog.Builder(
									Settings.this)
									.setPositiveButton(android.R.string.ok,
											null).create();
							alertDialog.setView(textEntryView);
							alertDialog
									.setTitle(getResources()
											.getString(
													R.string.title_select_calc_methods));
							alertDialog
									.setOnShowListener(new DialogInterface.OnShowListener() {

										@Override
										public void onShow(
												DialogInterface dialogInterface) {

											// The button exists only once the dialog is shown,
											// which is why its handler is set in onShow rather
											// than before show().
											Button b = ((AlertDialog) dialogInterface)
													.getButton(AlertDialog.BUTTON_POSITIVE);
											b.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View view) {

													// The current methods are saved so they can be put
													// back if the new pair is rejected, because the
													// checks below write straight into Globals.report.
													Globals.CalcMethod firstBefore = Globals.report.firstCalcMethod;
													Globals.CalcMethod secondBefore = Globals.report.secondCalcMethod;
													// A radio group holds at most one checked button, so
													// at most one assignment per group fires, and a
													// group with nothing checked leaves its method
													// unchanged. Example: first Fridericia and second
													// Hodges sets firstCalcMethod to Fridericia and
													// secondCalcMethod to Hodges.
													if (radio_first_bazett
															.isChecked())
														Globals.report.firstCalcMethod = Globals.CalcMethod.Bazett;
													if (radio_first_framingham
															.isChecked())
														Globals.report.firstCalcMethod = Globals.CalcMethod.Framingham;
													if (radio_first_fridericia
															.isChecked())
														Globals.report.firstCalcMethod = Globals.CalcMethod.Fridericia;
													if (radio_first_hodges
															.isChecked())
														Globals.report.firstCalcMethod = Globals.CalcMethod.Hodges;
													if (radio_second_bazett
															.isChecked())
														Globals.report.secondCalcMethod = Globals.CalcMethod.Bazett;
													if (radio_second_framingham
															.isChecked())
														Globals.report.secondCalcMethod = Globals.CalcMethod.Framingham;
													if (radio_second_fridericia
															.isChecked())
														Globals.report.secondCalcMethod = Globals.CalcMethod.Fridericia;
													if (radio_second_hodges
															.isChecked())
														Globals.report.secondCalcMethod = Globals.CalcMethod.Hodges;

													// && binds tighter than ||, so this is true when
													// both groups hold the same method. The choice is
													// then not saved, the report keeps its methods and
													// the dialog stays open.
													if (radio_first_bazett
															.isChecked()
															&& radio_second_bazett
																	.isChecked()
															|| radio_first_framingham
																	.isChecked()
															&& radio_second_framingham
																	.isChecked()
															|| radio_first_fridericia
																	.isChecked()
															&& radio_second_fridericia
																	.isChecked()
															|| radio_first_hodges
																	.isChecked()
															&& radio_second_hodges
																	.isChecked()) {

														Toast.makeText(
																Settings.this,
																"You can't select the same method twice.",
																Toast.LENGTH_LONG)
																.show();
														// Puts back the pair saved before the checks, so a
														// rejected choice leaves the report unchanged.
														Globals.report.firstCalcMethod = firstBefore;
														Globals.report.secondCalcMethod = secondBefore;
													} else {
														// update the settings
														SharedPreferences.Editor e = Globals.sharedPref
																.edit();
														// Methods are stored by enum name under
														// key_first_calc_method and key_second_calc_method,
														// and commit writes them synchronously before the
														// dialog closes.
														e.putString(
																"key_first_calc_method",
																Globals.report.firstCalcMethod
																		.toString());
														e.putString(
																"key_second_calc_method",
																Globals.report.secondCalcMethod
																		.toString());
														e.commit();
														alertDialog.dismiss();
													}

												}
											});

										}
									});
							alertDialog.show();

							// Unlike the other entries, this listener returns true, reporting the
							// click as handled.
							return true;
						}
					});// end of calc methods
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Rebuilds the remark list from the database on every call; ArrayAdapter shows each
	 * RemarkItemData through its toString in a one-line row. The view passed in must be the
	 * inflated remarks editor, since R.id.lstRemarks is looked up inside it.
	 */
	public void fillRemarks(View promptsView) {
		ListView lstRemarks = (ListView) promptsView
				.findViewById(R.id.lstRemarks);
		final List<RemarkItemData> remarks = Globals.dbHelper
				.getPhysicianRemarksDic();
		lstRemarks.setAdapter(new ArrayAdapter<RemarkItemData>(this,
				android.R.layout.simple_list_item_1, remarks));
	}

	/**
	 * Returns false for null or empty input; otherwise the whole string must match Android's
	 * built-in email pattern.
	 */
	private boolean validateEmail(String email) {
		if (TextUtils.isEmpty(email))
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(email)
					.matches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles results from the two child activities started in onCreate; a result other than
	 * RESULT_OK leaves the stored values and summaries unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 43522432) {
			if (resultCode == RESULT_OK) {
				// DirectoryPicker returns the chosen folder in the chosenDir extra.
				String newDir = (String) (data.getExtras().get("chosenDir"));
				SharedPreferences.Editor e = Globals.sharedPref.edit();
				e.putString("key_edit_export_path", newDir);
				e.commit();
				Preference exportDirPref = findPreference("key_edit_export_path");
				// Unlike in onCreate, the fallback text here comes from R.string.title_not_set.
				exportDirPref
						.setSummary("Export Path : "
								+ Globals.sharedPref.getString(
										"key_edit_export_path",
										getResources().getString(R.string.title_not_set)));
			}
		}
		if (requestCode == 1) {
			// When DeviceListActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				Preference btECGDevPref = findPreference("key_bt_device_address");

				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				String deviceName = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_NAME);
				// The summary is set directly from the returned name, and the address and name are
				// then committed so onCreate shows the same name next time.
				btECGDevPref.setSummary("ECG Device Name : " + deviceName);
				SharedPreferences.Editor e = Globals.sharedPref.edit();
				e.putString("bt_device_address", address);
				e.putString("bt_device_name", deviceName);
				e.commit();
			}
		}
	}

	/**
	 * Re-reads the default preferences and copies the values that other screens use into
	 * Globals.report and Globals.RemoteAppName, so edits made here take effect once the screen
	 * closes. When a key was never stored, the clinic and physician fields become empty, the
	 * electricity filter becomes "50" and the EMG filter becomes "35".
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Globals.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		Globals.report.ClinicName = Globals.sharedPref.getString(
				"clinic_name_key", "");
		Globals.report.ClinicAddress = Globals.sharedPref.getString(
				"clinic_address_key", "");
		Globals.report.DoctorName = Globals.sharedPref.getString(
				"physician_name_key", "");
		Globals.report._5060FilterEx = Globals.sharedPref.getString(
				"key_electricity_filter", "50");
		Globals.report._EMGFilterEx = Globals.sharedPref.getString(
				"key_emg_filter", "35");

		Globals.report._5060FilterEx = Globals.sharedPref.getString(
				"key_electricity_filter", "50");
		Globals.report._EMGFilterEx = Globals.sharedPref.getString(
				"key_emg_filter", "35");
		Globals.RemoteAppName = Globals.sharedPref.getString("key_RemoteAppName",
				"com.example.mobileecgapitester");
	}

	@Override
	protected void onResume() {
		// The listener is registered only while the screen is in the foreground; onPause removes
		// the same listener, so changes made while paused trigger no summary update.
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// findPreference returns null for keys with no entry on this screen, and updatePrefSummary
		// then does nothing because every instanceof test fails.
		updatePrefSummary(findPreference(key));
		if (key.equals("key_language")) {

			setLocale(sharedPreferences.getString("key_language", "english"));

		}
	}

	/**
	 * Initializes the summary for all of the preferences.
	 * 
	 * @param p
	 *            The {@link android.preference.PreferenceScreen} to iterate all
	 *            of the preferences from.
	 */
	private void initSummary(Preference p) {
		// Groups such as categories and nested screens are walked recursively, so every leaf
		// preference gets a summary however deep it sits.
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
				initSummary(pGrp.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * Updates the summary for the preference
	 * 
	 * @param p
	 *            The preference to update
	 */
	private void updatePrefSummary(Preference p) {
		// The three checks are independent ifs; a preference that matches none keeps the summary
		// from the XML.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// getEntry gives the visible label of the selected value rather than the stored value,
			// and null when nothing is selected.
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			// Any EditTextPreference whose title contains "password" (case-sensitive) shows a
			// fixed mask instead of its text.
			if (p.getTitle().toString().contains("password")) {
				p.setSummary("******");
			} else {
				p.setSummary(editTextPref.getText());
			}
		}
		if (p instanceof MultiSelectListPreference) {
			// The summary is the selected set in its bracketed toString form, in whatever order
			// the set iterates.
			p.setSummary(((MultiSelectListPreference) p).getValues().toString());
		}
	}

}
