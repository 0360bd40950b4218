package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Ad Hoc 802.11b IBSS Network warning dialog
 */
public class DlgIbssUnsupportedNetwork extends DlgNetwork implements DialogInterface.OnClickListener
{
	/**
	 * Button IDs
	 */
	private final static int BUTTON_CANCEL = DialogInterface.BUTTON_POSITIVE;

	/**
	 * Receives the ad hoc warning preference once the dialog stops
	 */
	private Handler mHandler;

    private CheckBox mDisableAdhocWarningCheckbox;

	private boolean mAdHocMessageDisable;

	/**
	 * Initializes new instance of ad hoc network warning dialog
	 *
	 * @param context Operation context
	 * @param handler Receives the ad hoc warning preference
	 * @param item    Access point item
	 */
	public DlgIbssUnsupportedNetwork(
		Context context,
		Handler handler,
		APList.Item item)
	{
		// Uses the constructor without a remove handler, so DlgNetwork posts nothing on stop; this
		// class posts its own message instead.
		super(context, item, R.string.ap_actions_caption);
		mHandler = handler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Sent on every stop, including Back or outside-touch cancels, so the owner always gets
		// one answer: arg2 is 1 once the user asked to stop the warning, otherwise 0. mHandler is
		// not null-checked here and must be set.
		mHandler.sendMessage(Message.obtain(mHandler, WifiControlActivity.MSG_TYPE_DIALOG, 703, (mAdHocMessageDisable ? 1 : 0)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Create Close button
		this.setCancelable(true);
		this.setButton(BUTTON_CANCEL, getContext().getString(R.string.close), this);
		{
			LayoutInflater inflater = getLayoutInflater();
			View content = inflater.inflate(R.layout.unsupported_network_warning_content, null);
			this.setView(content);
		}

		// Button and view are set before the base onCreate so AlertDialog builds them into its
		// layout.
		super.onCreate(savedInstanceState);

		final TextView messageTextView = findViewById(R.id.unsupported_network_msg);
		final TextView linkTextView = findViewById(R.id.unsupported_network_link);

		// setup ad hoc message
		messageTextView.setText(R.string.adhoc_network_msg);

		// setup 802.11 links
		linkTextView.setVisibility(View.VISIBLE);

		// Looked up only after the base onCreate has inflated the view; stays null if the layout
		// lacks the id.
		mDisableAdhocWarningCheckbox = findViewById(R.id.adhoc_disable_message_button);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only ever switches the flag on; an unchecked box at Close leaves an earlier true in
		// place.
		if (mDisableAdhocWarningCheckbox != null && mDisableAdhocWarningCheckbox.isChecked()){
			mAdHocMessageDisable = true;
		}
		this.dismiss();
	}
}
