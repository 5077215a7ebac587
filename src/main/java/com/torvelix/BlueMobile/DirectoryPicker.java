/*
 * A folder browser rooted at external storage. show makes a folder current and rebuilds mEntries
 * and mNames in the same order, so a tapped position maps to its File. The button returns the
 * current folder, and the result stays RESULT_CANCELED until it is pressed.
 */
package com.torvelix.BlueMobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Walks the folders of external storage. Tapping a folder opens it ("..", when shown, goes up to
 * the parent); the button returns RESULT_OK with the shown folder in the extra chosenDir.
 */
public class DirectoryPicker extends Activity {

	public static final String CHOSEN_DIRECTORY = "chosenDir";

	private File mRoot;
	private File mDir;
	/**
	 * Parallel to mNames, with the parent first whenever ".." is shown.
	 */
	private final List<File> mEntries = new ArrayList<File>();
	private ArrayAdapter<String> mNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_picker);
		setResult(Activity.RESULT_CANCELED);
		mRoot = Environment.getExternalStorageDirectory();
		mNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.lstDirs);
		list.setAdapter(mNames);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				show(mEntries.get(position));
			}
		});
		Button choose = (Button) findViewById(R.id.btnChooseDir);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(CHOSEN_DIRECTORY, mDir.getAbsolutePath());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
		show(mRoot);
	}

	private void show(File dir) {
		mDir = dir;
		((TextView) findViewById(R.id.txtCurrentDir)).setText(dir.getAbsolutePath());
		mEntries.clear();
		mNames.clear();
		// ".." is offered only below the root, so browsing cannot go above it.
		if (!dir.equals(mRoot)) {
			mEntries.add(dir.getParentFile());
			mNames.add("..");
		}
		// listFiles returns null when the folder cannot be read, which leaves only "..", if any,
		// in the list.
		File[] children = dir.listFiles();
		if (children != null) {
			// File ordering compares path names, which is case-sensitive on Unix-like systems.
			Arrays.sort(children);
			for (File child : children) {
				// Plain files are skipped; only folders can be opened or chosen.
				if (child.isDirectory()) {
					mEntries.add(child);
					mNames.add(child.getName());
				}
			}
		}
	}
}
