/*
 * Runs as a plain text-entry dialog or as one of two link-list transfer screens, chosen by the
 * intent action. The export action hides the text field and shows a message with confirm and
 * cancel buttons. The import action at once reads records from the "link" extra into LinkDatabase,
 * may adopt the sender's root folder as the cache directory, and shows only a result message.
 * Otherwise the "title" and "value" extras fill an editable field, and finishWithValue returns the
 * edited text under "value" with RESULT_OK.
 */
package it.bridelin.offline.common.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DialogText extends Activity {	
	/**
	 * Extra keys shared with callers; DialogCategory and PrefActivity read the result under
	 * EXTRA_VALUE.
	 */
	public static String EXTRA_VALUE="value";
	public static String EXTRA_TITLE="title";
	public static String EXTRA_CUSTOM="custom";
	public static String EXTRA_ROOT_FOLDER="root_folder";

	EditText editText;
	Button customButton;

	static void finishWithValue(DialogText dialogText) {
		Intent i= new Intent();
		i.putExtra(EXTRA_VALUE, dialogText.editText.getText().toString());
		dialogText.setResult(RESULT_OK, i);
		dialogText.finish();

	}

	/**
	 * Sends every link, ordered by _id, together with this app's root folder to an activity that
	 * handles the import action, and returns true. Any failure, including the case where no
	 * activity handles the action, is logged and shown as a message, and the method returns false.
	 */
	static boolean exportLinksToPro(DialogText dialogText) {
		try {
			LinkDatabase db=new LinkDatabase(dialogText);

			db.open();
			String text=db.exportLinks("_id");
			db.close();
			Intent intent=new Intent("it.bridelin.offline.action.IMPORT_ALL");
			intent.setType("text/plain");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("link", text);
			intent.putExtra("root_folder", CacheFiles.getRootDir(dialogText));
			dialogText.startActivity(intent);
			return true;
		} catch(Exception e) {
			Log.e("OffLine","Export Pro error: "+e.toString());
			DialogHelper.showMessage(dialogText,"No Offline Pro","Error importing links: "+e.toString());
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle b;
		String title;

		Intent intent=getIntent();

		setContentView(R.layout.dialog);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		if("it.bridelin.offline.action.EXPORT_ALL".equals(intent.getAction())) { //Prepare export link list
			Log.d("OffLine", "Export all: ");
			setTitle(R.string.dlg_import_link_list_title);
			editText=(EditText)findViewById(R.id.editText);
			editText.setVisibility(View.GONE);

			TextView tv=(TextView)findViewById(R.id.custom_txt);
			tv.setText(R.string.dlg_import_link_list_message);
			tv.setVisibility(View.VISIBLE);

			Button button=(Button)findViewById(R.id.confirm);
			button.setOnClickListener(new DialogTextSaveListener(this));

			button=(Button)findViewById(R.id.cancel);
			button.setOnClickListener(new DialogTextCloseListener(this));

			customButton=(Button) findViewById(R.id.custom_button);
			
			customButton.setVisibility(View.GONE);
			
		} else if("it.bridelin.offline.action.IMPORT_ALL".equals(intent.getAction())) {			
			Log.d("OffLine", "Import all: ");
			String message;

			LinkDatabase db=null;

			try {
				db=new LinkDatabase(this);
				db.open();

				Bundle extras=intent.getExtras();

				String text=extras.getString("link");
				String rootFolder=extras.getString("root_folder");	

				// Each line of the "link" extra is one record, which LinkDatabase.parseRecord
				// turns into a map of fields.
				StringTokenizer strT=new StringTokenizer(text, "\n");

				while(strT.hasMoreTokens()) {
					String nextToken=strT.nextToken();

					TreeMap<String, String> row=LinkDatabase.parseRecord(nextToken);

					String strLink=row.get("link");
					String id=row.get("_id");

					String strSortNumber=row.get("sortnumber");

					// A row whose _id or sortnumber is missing or not a number is logged and
					// skipped, so the other rows still import.
					try {
						int _id=Integer.parseInt(id);
						int sortNumber=Integer.parseInt(strSortNumber);
						db.insertLinkWithId(_id, strLink, row.get("options"), row.get("title"), row.get("category"),sortNumber);
					} catch(Exception e) {
						Log.e("OffLine","error importing row: " + id +":"+e.toString());
					}

				}

				message=getString(R.string.dlg_import_link_list_message_imported);

				String cacheRoot=CacheFiles.getRootDir(this);

				// The sender's folder is adopted only if it differs from the current cache root,
				// is not under an '/it.bridelin.offline/' path, and is either blank or an existing
				// writable directory. Otherwise the message reports the mismatch.
				if(cacheRoot==null || !cacheRoot.equals(rootFolder)) {
					if(rootFolder.contains("/it.bridelin.offline/"))  {
						message=getString(R.string.dlg_import_link_list_message_no_root, rootFolder,rootFolder,cacheRoot);
					} else {						
						boolean rootIsOK=false;	

						if(!StringUtils.isBlank(rootFolder)) {
							File directory=new File(rootFolder);
							rootIsOK=directory.exists() && directory.canWrite();
						} else rootIsOK=true;

						if(!rootIsOK) {
							message=getString(R.string.dlg_import_link_list_message_no_root, rootFolder,rootFolder,cacheRoot);
						} else {
							CacheFiles.putStringPref(this, "cache_dir", rootFolder);
						}	
					}					
				}

			} catch(Exception e) {
				Log.e("OffLine","Export Pro error: "+e.toString());
				message="Error importing link list: "+e.toString();
			} finally {
				// The database is closed whether the import succeeded or failed.
				if(db!=null) db.close();
			}


			setTitle(R.string.dlg_import_link_list_title);
			editText=(EditText)findViewById(R.id.editText);
			editText.setVisibility(View.GONE);

			TextView tv=(TextView)findViewById(R.id.custom_txt);
			tv.setText(message);
			tv.setVisibility(View.VISIBLE);

			Button button=(Button)findViewById(R.id.confirm);
			button.setOnClickListener(new DialogTextDismissListener(this));

			button=(Button)findViewById(R.id.cancel);
			button.setVisibility(View.GONE);

			customButton=(Button) findViewById(R.id.custom_button);
			customButton.setVisibility(View.GONE);

			if(OffLine.handler!=null) DialogHelper.sendCancelMessage(OffLine.handler);

		} else {

			try {
				b = intent.getExtras();
				title = b.getString(EXTRA_TITLE);
				// If the bundle or the title is missing, the exception is swallowed and the
				// default title stays.
				if(title.length()>0) setTitle(title);
			} catch(Exception e) {
			}

			try {
				editText=(EditText)findViewById(R.id.editText);
				b = getIntent().getExtras();
				editText.setText(b.getString(EXTRA_VALUE));
			} catch(Exception e) {}
			Button button=(Button)findViewById(R.id.confirm);
			button.setOnClickListener(new DialogTextActionListener(this));

			button=(Button)findViewById(R.id.cancel);
			button.setOnClickListener(new DialogTextFinishListener(this));

			customButton=(Button) findViewById(R.id.custom_button);


			try {
				b = getIntent().getExtras();
				String custom=b.getString(EXTRA_CUSTOM);
				// The custom button is shown only for the root-folder request, and
				// StorageDirCycleListener handles its clicks.
				if(custom!=null && custom.equals(EXTRA_ROOT_FOLDER)) {
					customButton.setText("External 1");
					customButton.setVisibility(View.VISIBLE);

					customButton.setOnClickListener(new StorageDirCycleListener(this));
				} else customButton.setVisibility(View.GONE);

			} catch(Exception e) {}

		}

	}

}
