/*
 * Moves the selected row of SortView one place down by swapping its sort number in the database
 * with the next row's. On success it re-queries the list and scrolls so the moved row stays
 * visible.
 */
package it.bridelin.offlinepro.list;

import android.util.Log;
import android.view.View;

class MoveDownClickListener implements View.OnClickListener {

	final SortView sortView;

	MoveDownClickListener(SortView sortView)
	{
		this.sortView = sortView;
	}

	@Override
	public void onClick(View v) {	
		// Returns when no row is selected (-1) or the last row is selected; for example, with
		// itemCount 5, position 4 returns.
		if (sortView.selectedPosition < 0 || sortView.selectedPosition >= sortView.itemCount - 1)		
			return;

		long otherId = sortView.getListView().getItemIdAtPosition(sortView.selectedPosition + 1);					
		boolean result = sortView.database.swapSortNumbers(sortView.selectedId, otherId);
		if (result)
		{
			Log.d("OffLine", "DOWN: " + sortView.selectedId + " -> " + otherId);
			// The selection follows the moved row, so repeated clicks keep moving the same link.
			sortView.selectedPosition++;		
			SortCursorAdapter adapter = (SortCursorAdapter) sortView.getListAdapter();		
			SortView.refreshCursor(sortView);
			adapter.notifyDataSetChanged();
			if (sortView.getListView().getLastVisiblePosition() <= sortView.selectedPosition)
				sortView.setSelection(sortView.selectedPosition);			
		}		
	}
}
