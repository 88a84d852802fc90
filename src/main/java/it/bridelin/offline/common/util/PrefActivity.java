/*
 * Preferences screen backed by the private 'it.bridelin.offline.common.common' file, with buttons
 * to back up and restore the link list. backupLinks writes the list, ordered by sortnumber, to a
 * file named by timestamp. A restore result (request 2) returns a file path; its records are
 * updated or inserted in _id order, and the stored categories are rebuilt from them. On API 19 and
 * later the root-folder preference opens DialogText, and its result (request 3) is stored as the
 * root folder.
 */
package it.bridelin.offline.common.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class PrefActivity extends PreferenceActivity {
	/**
	 * Set only on API 19 and later, when external files directories exist and the preference is
	 * found.
	 */
	protected Preference rootPreference;	

	static void backupLinks(
			PrefActivity activity) { //Back up the link list to a file
		try {
			File backupDir=CacheFiles.getBackupDir(activity);
			Date now=new Date();
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String ds=df.format(now);

			// Names such as 'BK_yyyy-MM-dd_HH-mm-ss.bk' sort in time order and differ from second
			// to second.
			String fname="BK_"+ds+".bk";

			File backupFile=new File(backupDir, fname);
			LinkDatabase db=new LinkDatabase(activity);
			db.open();
			String  text=db.exportLinks("sortnumber");
			db.close();

			CacheFiles.writeUtf8Text(backupFile, text);

			String bkMessage=activity.getString(R.string.msg_links_backuped,backupFile.toString());			

			DialogHelper.showMessage(activity, "Link list backup", bkMessage);

		} catch(LocalizedException e) {
			Toast.makeText(activity, e.describe(activity), Toast.LENGTH_LONG).show();
		}		
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String root;
		switch(requestCode) {
		case 3:
			if(data!=null) {
				root=data.getStringExtra(DialogText.EXTRA_VALUE);
				Log.d("OffLine","Store root vlue : "+root);
				// The result code isn't checked: any non-null data intent has its value stored.
				CacheFiles.putStringPref(this, getString(R.string.pref_root_folder_key), root);
			}
			break;
		case 2://REstore backup
			if(data!=null) {
				String fName=data.getStringExtra(DialogText.EXTRA_VALUE);
				File backupFile=new File(fName);
				if(backupFile.exists()) {
					String text=CacheFiles.readFileText(backupFile);

					LinkDatabase db=new LinkDatabase(this);
					db.open();

					// A TreeSet keeps the rebuilt categories sorted and without duplicates.
					TreeSet<String> cats=new TreeSet<String>();						
					StringTokenizer strT=new StringTokenizer(text, "\n");

					ArrayList<TreeMap<String, String>> records=new ArrayList<TreeMap<String, String>>();

					while(strT.hasMoreTokens()) {
						String nextToken=strT.nextToken();

						TreeMap<String, String> record=LinkDatabase.parseRecord(nextToken);
						records.add(record);
						String cat=record.get("category");
						if(!StringUtils.isBlank(cat)) cats.add(cat);
					}

					// Records are applied in ascending numeric _id order.
					Collections.sort(records, new IdComparator());

					for(TreeMap<String, String> record: records) {										

						String link=record.get("link");
						String id=record.get("_id");									

						int rowId=Integer.parseInt(id);

						Cursor cur=db.getLinkCursor(rowId);

						// A row that already has this id keeps its sort number and gets its other
						// fields updated. A new row is inserted with the stored sortnumber, or
						// with id*100 if that is missing or invalid, so id 7 gets 700.
						if(cur!=null && cur.moveToFirst()) {

							Log.d("OffLine","update "+link);
							db.updateLinkDetails(rowId, link, record.get("options"), record.get("title"), record.get("category"));									
						} else {
							Log.d("OffLine","create "+link);
							String sns=record.get("sortnumber");
							int sn=rowId*100;
							try {
								sn=Integer.parseInt(sns);
							} catch(Exception e) {
								Log.d("OffLine","no sort number.. set to "+sn);
							}

							db.insertLinkWithId(rowId, link, record.get("options"),record.get("title"),record.get("category"), sn);
						}	
						if(cur!=null) cur.close();
					}
					db.close();	

					// The categories preference is replaced, not merged: {home, work} becomes
					// ';home;work;'.
					String categories=";";
					for(String cat: cats) {
						categories+=cat+";";
					}		


					SharedPreferences settings = getSharedPreferences("it.bridelin.offline.common.common", MODE_PRIVATE);
					SharedPreferences.Editor ed=settings.edit();
					ed.putString("categories", categories);
					ed.commit();								

					Toast.makeText(this, R.string.msg_links_restored, Toast.LENGTH_SHORT).show();;


				} else Toast.makeText(this, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
			} 
			break;
		}


	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("OffLine", "onCreate PrefActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_layout);

		Button btnB=(Button)findViewById(R.id.backup_links);
		btnB.setOnClickListener(new BackupClickListener(this));

		Button btnR=(Button)findViewById(R.id.restore_links);
		btnR.setOnClickListener(new RestoreClickListener(this));

		try {
			// If reading the use-volume preference fails, it is reset to "N".
			CacheFiles.getStringPref(this, getString(R.string.pref_usevolume_key), "N");
		} catch(Exception e) {
			CacheFiles.putStringPref(this, getString(R.string.pref_usevolume_key), "N");
		}

		// These must come before addPreferencesFromResource so the screen reads and writes the
		// same 'common' file used elsewhere.
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		getPreferenceManager().setSharedPreferencesName("it.bridelin.offline.common.common");

		addPreferencesFromResource(R.xml.prefs);

		// getExternalFilesDirs exists only from API 19, so older versions get no root-folder
		// listeners.
		if(Build.VERSION.SDK_INT>=19) {

			try {

				final File[] files = getExternalFilesDirs(null);

				if(files!=null && files.length > 0) {
					Log.d("OffLine", "external files dir >0");
					rootPreference=getPreferenceManager().findPreference(getString(R.string.pref_root_folder_key));
					if(rootPreference!=null) {
						Log.d("OffLine", "prefRoot != null");
						rootPreference.setOnPreferenceClickListener(new RootFolderClickListener(this));
						rootPreference.setOnPreferenceChangeListener(new PreferenceChangeLogger(this));
					}

				}
			} catch(Exception e) {
				Log.e("OffLine","Error in PreferenceActivity"+e);
			}
		}

	}

}
