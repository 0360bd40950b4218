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
 * Alert dialog allow to enable location with Marshmallow.
 */
public class DlgMarshEnableLocation extends AlertDialog implements DialogInterface.OnClickListener
{
	private static final String DETAILS_URL = "https://issuetracker.google.com/issues/37060483";

	/**
	 * Initializes new instance of location information dialog
	 *
	 * @param context Operation context
	 */
	public DlgMarshEnableLocation(Context context)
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
		View content = getLayoutInflater().inflate(R.layout.alert_marsh_location_content, null);

		TextView contentTextView = content.findViewById(R.id.alert_small_text);
		// DETAILS_URL is substituted as the only format argument of the string resource.
		contentTextView.setText(
			context.getString(R.string.marsh_dialog_location_info, DETAILS_URL));

		// The view must be set before the base onCreate below, or it is not part of the built
		// dialog.
		this.setView(content);

		// Create button to show settings
		this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.menu_settings), this);

		// Create button to cancel dialog
		this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.ok), this);

		// Calling the base class only after content is created and all the buttons are defined
		// Without this all the buttons won't appear on the dialog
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
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Context context = getContext();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			// startActivity throws if nothing handles the settings action; the error is shown as a
			// toast instead of closing the app.
			try
			{
				context.startActivity(intent);
			} catch (Exception ex)
			{
				WifiUtils.showToast(context, ex.toString());
			}
		}
		// Every button ends the dialog; the negative button has no other effect.
		dialog.dismiss();
	}
}
