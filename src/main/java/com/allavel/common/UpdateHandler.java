/*
 * Reacts to the results of the background update check on the looper of the thread that
 * initialized UpdateUtil. For MSG_UPDATE it shows a dialog with the new app's name, version and
 * notes, whose buttons go to the confirm and cancel listeners. For MSG_NETWORK_PROBLEM it shows a
 * short toast. It reads UpdateUtil._context, so checkUpdate must have stored a context before any
 * message arrives.
 */
package com.allavel.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.ksfamily.KSApp;

class UpdateHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// a newer version is available
		case UpdateUtil.MSG_UPDATE:
			// msg.obj is the KSApp that the checker thread built from the server reply.
			final KSApp latestVersion = (KSApp) msg.obj;
			View updaterView = LayoutInflater.from(UpdateUtil._context)
					.inflate(R.layout.updater_view, null);
			TextView updatecontentTV = (TextView) updaterView.findViewById(R.id.updatecontent);
			updatecontentTV.setText(latestVersion.getAppname()+" "+latestVersion.getVersionname()+"\n"+latestVersion.getUpdateinfo());
			Dialog dialog = new AlertDialog.Builder(UpdateUtil._context).setIcon(
					R.drawable.ksicon).setTitle(R.string.updater_dialog_title).setView(updaterView)
					.setPositiveButton(R.string.updater_dialog_ok, new ConfirmUpdateListener(this,latestVersion))
					.setNegativeButton(R.string.updater_dialog_cancel, new CancelUpdateListener(this)).create();
					
			dialog.show();

			break;
		// network problem
		case UpdateUtil.MSG_NETWORK_PROBLEM:
			Toast.makeText(UpdateUtil._context, UpdateUtil._context
					.getString(R.string.network_problem), Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			break;
		}
		super.handleMessage(msg);

	}

}
