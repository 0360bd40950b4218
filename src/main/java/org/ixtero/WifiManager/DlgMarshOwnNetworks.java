/*
 * Shows a cancelable alert about how own networks are handled, with text built from a string
 * resource filled with a details link and the app name. The Settings button opens the system Wi-Fi
 * settings screen, and every button click ends by dismissing the dialog.
 */
package org.ixtero.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

/**
 * Alert dialog informs about own networks handling with Marshmallow.
 */
public class DlgMarshOwnNetworks extends AlertDialog implements DialogInterface.OnClickListener
{
	private static final String DETAILS_URL =
		"http://developer.android.com/about/versions/marshmallow/android-6.0-changes.html#behavior-network";

	/**
	 * Initializes new instance of own networks information dialog
	 *
	 * @param context Operation context
	 */
	public DlgMarshOwnNetworks(Context context)
	{
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.setTitle(R.string.marsh_dialog_title);
		this.setCancelable(true);

		Context context = getContext();
		View content = getLayoutInflater().inflate(R.layout.alert_marsh_own_networks_content, null);

		this.setView(content);

		TextView contentTextView = content.findViewById(R.id.alert_small_text);
		// The format string takes the details link as its first argument and the app name as its
		// second.
		contentTextView.setText(context.getString(R.string.marsh_dialog_own_networks_info, DETAILS_URL, context.getString(R.string.app_name)));

		// Create button to show settings
		this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.menu_settings), this);

		// Create button to cancel dialog
		this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.ok), this);

		// The base creation runs last so that the view and both buttons set above are in place
		// when the alert is built.
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(
		DialogInterface dialog,
		int which)
	{
		// Only the Settings button opens settings; the OK button falls through to the dismiss.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Context context = getContext();
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// setFlags replaces any existing flags; NEW_TASK lets the start succeed even when the
			// dialog context is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Any start failure, such as no activity handling the settings action, becomes a toast
			// of the exception text, and the dialog is still dismissed.
			try
			{
				context.startActivity(intent);
			} catch (Exception ex)
			{
				WifiUtils.showToast(context, ex.toString());
			}
		}
		dialog.dismiss();
	}
}
