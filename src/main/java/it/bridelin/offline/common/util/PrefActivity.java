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
	protected Preference rootPreference;	

	static void backupLinks(
			PrefActivity PrefActivity) { //Back up the link list to a file
		try {
			File cacheRootw=CacheFiles.getBackupDir(PrefActivity);
			Date n=new Date();
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String ds=df.format(n);

			String fname="BK_"+ds+".bk";

			File fl=new File(cacheRootw, fname);
			LinkDatabase db=new LinkDatabase(PrefActivity);
			db.open();
			String  text=db.exportLinks("sortnumber");
			db.close();

			CacheFiles.writeUtf8Text(fl, text);

			String bkMessage=PrefActivity.getString(R.string.msg_links_backuped,fl.toString());			

			DialogHelper.showMessage(PrefActivity, "Link list backup", bkMessage);

		} catch(LocalizedException e) {
			Toast.makeText(PrefActivity, e.describe(PrefActivity), Toast.LENGTH_LONG).show();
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
				CacheFiles.putStringPref(this, getString(R.string.pref_root_folder_key), root);
			}
			break;
		case 2://REstore backup
			if(data!=null) {
				String fName=data.getStringExtra(DialogText.EXTRA_VALUE);
				File fl=new File(fName);
				if(fl.exists()) {
					String text=CacheFiles.readFileText(fl);

					LinkDatabase db=new LinkDatabase(this);
					db.open();

					TreeSet<String> cats=new TreeSet<String>();						
					StringTokenizer strT=new StringTokenizer(text, "\n");

					ArrayList<TreeMap<String, String>> rs=new ArrayList<TreeMap<String, String>>();

					while(strT.hasMoreTokens()) {
						String nextToken=strT.nextToken();

						TreeMap<String, String> n=LinkDatabase.parseRecord(nextToken);
						rs.add(n);
						String cat=n.get("category");
						if(!StringUtils.isBlank(cat)) cats.add(cat);
					}

					Collections.sort(rs, new IdComparator());

					for(TreeMap<String, String> n: rs) {										

						String link=n.get("link");
						String id=n.get("_id");									

						int ID=Integer.parseInt(id);

						Cursor cur=db.getLinkCursor(ID);

						if(cur!=null && cur.moveToFirst()) {

							Log.d("OffLine","update "+link);
							db.updateLinkDetails(ID, link, n.get("options"), n.get("title"), n.get("category"));									
						} else {
							Log.d("OffLine","create "+link);
							String sns=n.get("sortnumber");
							int sn=ID*100;
							try {
								sn=Integer.parseInt(sns);
							} catch(Exception e) {
								Log.d("OffLine","no sort number.. set to "+sn);
							}

							db.insertLinkWithId(ID, link, n.get("options"),n.get("title"),n.get("category"), sn);
						}	
						if(cur!=null) cur.close();
					}
					db.close();	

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

		String s;
		try {
			s=CacheFiles.getStringPref(this, getString(R.string.pref_usevolume_key), "N");
		} catch(Exception e) {
			CacheFiles.putStringPref(this, getString(R.string.pref_usevolume_key), "N");
		}

		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		getPreferenceManager().setSharedPreferencesName("it.bridelin.offline.common.common");

		addPreferencesFromResource(R.xml.prefs);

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
