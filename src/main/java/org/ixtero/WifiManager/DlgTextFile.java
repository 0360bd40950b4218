package org.ixtero.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Alert dialog displays text content
 */
public class DlgTextFile extends AlertDialog
{
	/**
	 * Dialog title
	 */
	private final int mTitleResId;

	/**
	 * Dialog content text
	 */
	private final CharSequence mContent;

	/**
	 * Initializes new instance
	 *
	 * @param context    Operation context
	 * @param titleResId Dialog title resource identifier
	 * @param content    Text to display
	 */
	public DlgTextFile(
		Context context,
		int titleResId,
		CharSequence content)
	{
		super(context);
		mTitleResId = titleResId;
		mContent = content;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Title comes straight from the resource; unlike DlgNetwork there is no SSID suffix.
		this.setTitle(mTitleResId);
		this.setCancelable(true);

		// The Close button only dismisses; cancelling also closes the dialog.
		this.setButton(
			DialogInterface.BUTTON_POSITIVE,
			getContext().getString(R.string.close),
			this::onButtonClick);

		{
			LayoutInflater inflater = getLayoutInflater();
			View content = inflater.inflate(R.layout.alert_small_text_content, null);
			TextView textView = content.findViewById(R.id.alert_small_text);
			// Content is set as given; a CharSequence keeps any styling spans.
			textView.setText(mContent);
			this.setView(content);
		}
		// Base onCreate runs after the button and view are set so both appear in the built dialog.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Closes dialog on button click
	 *
	 * @param dlg Dialog being clicked
	 * @param id  Clicked button identifier
	 */
	private void onButtonClick(DialogInterface dlg, int id)
	{
		dlg.dismiss();
	}
}
