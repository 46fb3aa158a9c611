package com.allavel.common;

import android.content.DialogInterface;
import android.os.Handler;

import com.allavel.ksfamily.KSApp;

/**
 * OK of the update dialog: downloads the new version.
 */
class ConfirmUpdateListener implements DialogInterface.OnClickListener {
	private KSApp ksApp;

	public ConfirmUpdateListener(Handler handler, KSApp ksApp) {
		this.ksApp = ksApp;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The handler is not kept, and the dialog is not dismissed here; only the download of the
		// given app starts.
		UpdateUtil.downloadAPK(ksApp);
	}
}
