/*
 * Click handler that closes the sort screen by finishing the SortView it was given.
 */
package it.bridelin.offlinepro.list;

import android.view.View;

class CloseClickListener implements View.OnClickListener
{

	final SortView sortView;

	CloseClickListener(SortView view)
	{
		this.sortView = view;
	}
	
	@Override
	public void onClick(View v) {
		sortView.finish();	
	}
	
}
