package it.bridelin.offline.common.util;

import android.content.DialogInterface;

final class ItemConfirmListener
implements DialogInterface.OnClickListener {
	final InputCallback	handler;
	final int position;
	final Long itemId;

	ItemConfirmListener(
			InputCallback handler,
			int position,
			Long itemId) {
		this.handler = handler;
		this.position = position;
		this.itemId = itemId;
	}

	@Override
	public void onClick(DialogInterface dialog, int n) {
		this.handler.onResult(this.position, this.itemId, null);
	}
}
