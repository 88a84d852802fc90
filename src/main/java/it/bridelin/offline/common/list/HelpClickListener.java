/*
 * Opens a help dialog: loads the raw help HTML into a zoomable WebView, places it above a Close
 * button in a panel sized from the screen, and shows it.
 */
package it.bridelin.offline.common.list;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import it.bridelin.offlinepro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

class HelpClickListener implements View.OnClickListener {
	final NoteEdit noteEdit;

	HelpClickListener(NoteEdit noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void onClick(View v) {
		WebView wv = new WebView(noteEdit);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(this.noteEdit.getResources().openRawResource(R.raw.help)), 1024);
			String line = null;
			while ((line = in.readLine()) != null) {
				// readLine drops line breaks, so lines are joined with nothing between them.
				sb.append(line);
			}
			in.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the message is appended after whatever was already read, and the
			// dialog still opens.
			sb.append("Failed loading help web page!");

		}
		wv.loadData(sb.toString(),"text/html","utf-8");
		Dialog dlg = new EscapeDismissDialog(noteEdit,noteEdit);
		dlg.setTitle("Help");
		LinearLayout panel = new LinearLayout(noteEdit);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(3, 0, 3, 0);
		Display display = noteEdit.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Panel is 7/8 of screen width and the smaller of width or 3/4 of height tall; on 480x800
		// that gives 420x480.
		dlg.addContentView(panel, new LayoutParams((width/8)*7, Math.min(width, (height/4)*3)));
		LayoutParams lp = new LayoutParams(FILL_PARENT, WRAP_CONTENT);
		// Weight 1 lets the WebView take the space the Close button leaves.
		lp.weight = 1f;
		panel.addView(wv,lp);
		Button closeButton = new Button(noteEdit);
		closeButton.setText("Close");
		// Close dismisses here; other keys except D-pad left do so through EscapeDismissDialog.
		closeButton.setOnClickListener(new DismissDialogListener(noteEdit,dlg));
		panel.addView(closeButton, new LayoutParams(FILL_PARENT, WRAP_CONTENT));
		dlg.show();
	}
}
