package org.ixtero.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Network access point related dialog base class
 */
public class DlgNetwork extends AlertDialog
{
	/**
	 * Title resource ID
	 */
	private int mTitleResId;

	/**
	 * Handler where the "remove" arg would be send to
	 */
	private Handler mRemoveHandler;

	/**
	 * Remove dialog argument passed on OnStop
	 */
	private int mRemoveArg;

	/**
	 * Current access point item
	 */
	protected APList.Item mItem;

	/**
	 * Initializes new instance of network related dialog
	 *
	 * @param context    Operation context
	 * @param item       Access point item
	 * @param titleResId Dialog title resource identifier
	 */
	protected DlgNetwork(
		Context context,
		APList.Item item,
		int titleResId)
	{
		// No remove handler and arg 0, so onStop never posts a removal message for this form.
		this(context, item, titleResId, null, 0);
	}

	/**
	 * Initializes new instance of network related dialog
	 *
	 * @param context       Operation context
	 * @param item          Access point item
	 * @param titleResId    Dialog title resource identifier
	 * @param removeHandler Handler where the "remove" arg would be send to
	 * @param removeArg     Remove dialog argument passed on OnStop
	 */
	protected DlgNetwork(
		Context context,
		APList.Item item,
		int titleResId,
		Handler removeHandler,
		int removeArg)
	{
		super(context);
		this.mItem = item;
		this.mTitleResId = titleResId;
		this.mRemoveHandler = removeHandler;
		this.mRemoveArg = removeArg;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Decorate dialog title
		Context context = getContext();
		String title = context.getString(mTitleResId);
		if (mItem != null && mItem.ssid != null)
		{
			// Example: a caption "Actions" and SSID "home" give the title "Actions: home"; with no
			// item or SSID only the caption shows.
			title += ": " + mItem.ssid;
		}
		this.setTitle(title);
		// Title is set before the base onCreate so it is in place when the dialog builds.
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (mRemoveHandler != null)
		{
			// Issue command to remove dialog
			if (mRemoveArg != 0)
			{
				mRemoveHandler
					.obtainMessage(WifiControlActivity.MSG_TYPE_DIALOG, mRemoveArg, 0)
					.sendToTarget();

				// Avoid another dialog removal
				mRemoveHandler = null;
			}
		}
	}
}
