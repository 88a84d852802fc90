/*
 * Dialog button listener that passes its stored index and item id, with a null third value, to the
 * InputCallback; unlike the cancel listener it doesn't cancel the dialog itself.
 */
package it.bridelin.offline.common.util;

import android.content.DialogInterface;

final class ItemConfirmListener
implements DialogInterface.OnClickListener {
	final InputCallback	handler;
	final int index;
	final Long itemId;

	ItemConfirmListener(
			InputCallback handler,
			int index,
			Long itemId) {
		this.handler = handler;
		this.index = index;
		this.itemId = itemId;
	}

	@Override
	public void onClick(DialogInterface dialog, int n) {
		this.handler.onResult(this.index, this.itemId, null);
	}
}
