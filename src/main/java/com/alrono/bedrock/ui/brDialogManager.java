/*
 * The dialogs Bedrock shows on the application activity: the reconnection dialog while the
 * connection is being restored, its time-out, the connection-lost dialog and the error dialog.
 * Callers may be on any thread, so each dialog is shown on the UI thread. What a button does is
 * reported through BedrockInterface's close callback: retry and OK as BR_UI_CLOSED, quit as
 * BR_UI_CLOSE_SHUTDOWN.
 */
package com.alrono.bedrock.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.wrapper.BedrockWrapper;

public class brDialogManager {
	private BedrockInterface m_parent;
	private ProgressDialog m_reconnectionDialog;
	public AlertDialog m_connectionLostDialog;

	public brDialogManager(BedrockInterface parent) {
		m_parent = parent;
	}

	public void displayReconnectionDialog(final String title, final String message) {
		final Activity activity = m_parent.getM_applicationActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dismissReconnection();
				m_reconnectionDialog = ProgressDialog.show(activity, title, message, true, false);
			}
		});
	}

	/**
	 * The reconnection gave up: its dialog makes way for one the player closes with OK.
	 */
	public void timeoutReconnectionDialog(String title, String message) {
		dismissReconnectionDialog();
		displayErrorDialog(title, message);
	}

	public void dismissReconnectionDialog() {
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() {
			public void run() {
				dismissReconnection();
			}
		});
	}

	private void dismissReconnection() {
		if (m_reconnectionDialog != null) {
			m_reconnectionDialog.dismiss();
			m_reconnectionDialog = null;
		}
	}

	public void displayConnectionLostDialog(final String dialogTitle, final String message,
			final String retryButtonText, final String quitButtonText) {
		final Activity activity = m_parent.getM_applicationActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				m_connectionLostDialog = new AlertDialog.Builder(activity).setTitle(dialogTitle).setMessage(message)
						.setCancelable(false)
						.setPositiveButton(retryButtonText, closeWith(BedrockWrapper.BR_UI_CLOSED))
						.setNegativeButton(quitButtonText, closeWith(BedrockWrapper.BR_UI_CLOSE_SHUTDOWN)).create();
				m_connectionLostDialog.show();
			}
		});
	}

	public void displayErrorDialog(final String title, final String message) {
		final Activity activity = m_parent.getM_applicationActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton(m_parent.getLocalizedString("loc_OK"), closeWith(BedrockWrapper.BR_UI_CLOSED))
						.show();
			}
		});
	}

	private DialogInterface.OnClickListener closeWith(final int closeReason) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				m_parent.BedrockUICloseJavaCallback(closeReason);
			}
		};
	}
}
