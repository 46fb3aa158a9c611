package com.allavel.common;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * Cancel of the update dialog: only closes it.
 */
class CancelUpdateListener implements DialogInterface.OnClickListener {
	/**
	 * The handler is taken but not kept.
	 */
	public CancelUpdateListener(Handler handler) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
