/*
 * Moves the selected row of SortView one place up by swapping its sort number with the row above
 * in the database. It then re-queries the list, scrolls if the row has reached the top edge, and
 * clears the selected state of the row view at the new position.
 */
package it.bridelin.offlinepro.list;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

class MoveUpClickListener implements View.OnClickListener {

	final SortView sortView;

	MoveUpClickListener(SortView sortView)
	{
		this.sortView = sortView;
	}

	@Override
	public void onClick(View v) {			
		// Position 0 cannot move up, and -1 means no row is selected.
		if (sortView.selectedPosition < 1)
			return;
		long otherId = sortView.getListView().getItemIdAtPosition(sortView.selectedPosition - 1);					
		boolean result = sortView.database.swapSortNumbers(sortView.selectedId, otherId);
		if (result)
		{
			Log.d("OffLine", "UP: " + sortView.selectedId + " -> " + otherId);
			sortView.selectedPosition--;
			SortCursorAdapter adapter = (SortCursorAdapter) sortView.getListAdapter();	
			SortView.refreshCursor(sortView);
			adapter.notifyDataSetChanged();
			if (sortView.getListView().getFirstVisiblePosition() >= sortView.selectedPosition)
				sortView.setSelection(sortView.selectedPosition);

			// clear the selected state of the moved row
			// TODO: forse si può fare meglio?
			final int pos = sortView.selectedPosition;
			ListView list = sortView.getListView();
			int firstPosition = list.getFirstVisiblePosition();
			int wantedChild = pos - firstPosition;
			
			int lastPosition = firstPosition + list.getChildCount() - 1;
		
			View rowView = null;
			// An off-screen position gets a fresh row view from the adapter; a visible one is
			// indexed from the first visible position, so position 7 with first visible 5 is child
			// 2.
			if (pos < firstPosition || pos > lastPosition)
			{							
				rowView = list.getAdapter().getView(pos, null, list);
			}
			else
			{			   
				rowView = list.getChildAt(wantedChild);
			}
			rowView.setSelected(false); 
		}		
	}
}
