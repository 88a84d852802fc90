/*
 * Lets the user pick, add, rename, delete and sort categories kept in one preference string
 * separated by ';', such as ';work;home;'. Tapping a row returns its text as the "value" extra,
 * while the last row and the context menu open DialogText to enter a name. DialogText's result
 * comes back through onActivityResult, which calls saveCategory to rewrite the string and refresh
 * the list. selPos carries the position from openCategoryEditor to onActivityResult, so the editor
 * has to be opened before its result arrives.
 */
package it.bridelin.offline.common.util;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.list.NoteEdit;
import it.bridelin.offlinepro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class DialogCategory extends ListActivity {

	private ListView listView;
	/**
	 * Position last given to openCategoryEditor: 0 means a new category and a higher value is the
	 * row being edited; onActivityResult checks it against the request code.
	 */
	private int selPos=0;
	
	private void refreshCategories() {
		
		ArrayList<String> cats=NoteEdit.loadCategories(this,true);
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice, cats);
		arrayAdapter.setDropDownViewResource(android.R.layout.activity_list_item);
		listView.setAdapter(arrayAdapter);
	}
	
	
	
	private void openCategoryEditor(int pos) {
		selPos=pos;
		ArrayList<String> strCategories=NoteEdit.loadCategories(this,true);		
		Intent i;
		// Position 0 counts as "new" and uses request code 2 with an empty value; any other
		// position edits that row's text under request code 3.
		if(selPos>0) {
			Log.d("OffLine","Edit category pos: "+selPos+": "+strCategories.get(selPos));
			i=new Intent(this, DialogText.class);
			i.putExtra("value", strCategories.get(selPos));
			i.putExtra("title", "Edit Category");
			startActivityForResult(i,3);			
		} else {
			Log.d("OffLine","New category...");
			i=new Intent(this, DialogText.class);
			i.putExtra("value", "");
			i.putExtra("title", "New Category");
			startActivityForResult(i,2);
			
		}
		
	}
	
	
	/**
	 * A null oldname adds newname, a blank newname removes oldname, and otherwise oldname is
	 * replaced by newname. Blank names and duplicate additions return without writing anything.
	 */
	private void saveCategory(String newname, String oldname) {
		
		// Semicolons are stripped because ';' separates entries, so 'a;b' is stored as 'ab'.
		if(newname!=null) newname=newname.replace(";", "");
		
		Log.d("OffLine","Change categoty "+oldname+"  to: "+newname);
		
		SharedPreferences settings = getSharedPreferences("it.bridelin.offline.common.common", MODE_PRIVATE);		
		String strCategories=settings.getString("categories", ";");
		String newCat=null;
		Log.d("OffLine","cats:"+strCategories);
		
		if(oldname==null) {
			if(StringUtils.isBlank(newname)) return;
			// Searching with the delimiters on both sides matches whole names only: ';home;' is
			// found in ';work;home;', but ';hom;' is not.
			if(strCategories.indexOf(";"+newname+";")>=0) return;
			newCat=strCategories+newname+";";			
		} else {
			if(StringUtils.isBlank(newname)) {
				if(StringUtils.isBlank(oldname)) return;
				// When the name isn't found, a ';' is prepended before replacing, so a stored
				// 'work;' becomes ';work;' and its first entry can still match.
				if(strCategories.indexOf(";"+oldname+";")>=0) newCat=strCategories.replace(";"+oldname+";", ";");
				else newCat=(";"+strCategories).replace(";"+oldname+";", ";");
			} else {
				if(StringUtils.isBlank(oldname)) return;
				if(strCategories.indexOf(";"+oldname+";")>=0) newCat=strCategories.replace(";"+oldname+";", ";"+newname+";");
				else newCat=(";"+strCategories).replace(";"+oldname+";", ";"+newname+";");
			} 
		}	
		
		SharedPreferences.Editor ed=settings.edit();
		ed.putString("categories", newCat);		
		ed.commit();
		refreshCategories();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String cat;
		if(resultCode==RESULT_CANCELED) return;

		switch(requestCode) {
			case 2://New:
				if(selPos==0) {
					cat=null;
					if(data!=null) cat=data.getStringExtra("value");		
					saveCategory(cat,null);				
				}
				break;		
			case 3: //Edit
				if(selPos>0) {
					cat=null;
					if(data!=null) cat=data.getStringExtra("value");					
					// The old name is read from the adapter at selPos, so the list must still be
					// the one that was shown when the editor opened.
					saveCategory(cat, (String) this.listView.getAdapter().getItem(selPos));
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();		
		switch(item.getItemId()) {
			case 2:
				// An ArrayAdapter's row id equals its position, so the id can be used as the
				// position to edit.
				openCategoryEditor((int) info.id);				
				return true;
			case 3:
				Log.d("OffLine","Delete: "+info.id);
				// An empty new name makes saveCategory remove the entry; row 0 is never deleted.
				if(info.id>0) saveCategory("", (String) listView.getAdapter().getItem((int) info.id));
				return true;
			case 4:
				openCategoryEditor(0);		
				return true;
			case 5:
				
				boolean sorted=true;
				Log.d("OffLine","Sort categories, ascending: "+sorted);
				
				SharedPreferences settings = getSharedPreferences("it.bridelin.offline.common.common", MODE_PRIVATE);		
				String strCategories=settings.getString("categories", null);
				
				// Rebuilds the string from its non-blank tokens, so empty entries are dropped,
				// then sorts them and rejoins them with ';' at both ends.
				ArrayList<String> cats=new ArrayList<String>();
				if(strCategories!=null)  {
					StringTokenizer st=new StringTokenizer(strCategories, ";");
					while(st.hasMoreTokens()) {
						String category=st.nextToken();
						if(!StringUtils.isBlank(category)) cats.add(category);					
					} 
					if(sorted) Collections.sort(cats);
					strCategories=";";
					for(String c: cats) strCategories+=c+";";
				}
				
				SharedPreferences.Editor ed=settings.edit();
				ed.putString("categories", strCategories);		
				ed.commit();
				refreshCategories();
				
				
				return true;
		}	
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_category);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		try {
			Bundle b = getIntent().getExtras();
			String title = b.getString("title");
			// If the extras bundle or the title is missing, the exception is swallowed and the
			// default title stays.
			if(title.length()>0) setTitle(title);
		} catch(Exception e) {
		}
		

		listView=getListView();
	
		refreshCategories();
		
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 2, 0, R.string.edit);
		menu.add(0, 3, 0, R.string.menu_delete);		
		menu.add(0, 5, 0, R.string.menu_do_sort);
		menu.add(0, 4, 0, R.string.menu_new);

		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("OffLine","Position "+position);
		
		// The last row works as the "new category" entry and opens the editor instead of returning
		// a value.
		if(position==l.getCount()-1) {
			openCategoryEditor(0);
		} else {
			String selection = l.getItemAtPosition(position).toString();

			Intent i= new Intent();
			i.putExtra("value", selection);
			setResult(RESULT_OK, i);
			finish();	
		}
		
	}

}
