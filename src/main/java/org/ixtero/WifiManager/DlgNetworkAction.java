package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import org.ixtero.WifiManager.alpha.AdvancedSettingsController;
import org.ixtero.WifiManager.alpha.EapSecurityController;
import org.ixtero.WifiManager.alpha.SecurityValidator;
import org.ixtero.WifiManager.alpha.ValidationListener;
import org.ixtero.WifiManager.fonts.CacheWarmer;

/**
 * Network info dialog
 */
public class DlgNetworkAction extends DlgNetwork implements
	DialogInterface.OnClickListener,
	View.OnClickListener,
	ValidationListener
{
	/**
	 * Identifies connect button
	 */
	private final static int BUTTON_CONNECT = 1;

	/**
	 * Identifies disconnect button
	 */
	private final static int BUTTON_DISCONNECT = 2;

	/**
	 * Identifies forget button
	 */
	private final static int BUTTON_FORGET = 4;

	/**
	 * Connection watcher
	 */
	private WifiStateMonitor mAPStateWatcher;

	/**
	 * Application settings
	 */
	private AppSettings mSettings;

	/**
	 * Active buttons
	 */
	private int mButtons;

	/**
	 * Receives settings change notifications
	 */
	private Handler mHandler;

	/**
	 * Listens for network actions, use this to react to user actions
	 */
	private DialogListeners.NetworkActionListener mListener;

	/**
	 * Security controller
	 */
	private EapSecurityController mSecurityController;

	/**
	 * Advanced settings controller
	 */
	private AdvancedSettingsController mAdvancedSettingsController;

	/**
	 * Connect button
	 */
	private Button mButtonConnect;

	/**
	 * Disconnect button
	 */
	private Button mButtonDisconnect;

	/**
	 * Forget button
	 */
	private Button mButtonForget;

	/**
	 * Checkbox allows to add network and connect to given bss
	 */
	private CheckBox mCheckConnectToBSS;

	/**
	 * Checkbox allows mark ssid to be forgot once the session cycled
	 */
	private CheckBox mCheckForgetWhenCycled;

	/**
	 * List of the SSID to be forgotten once the Wi-Fi state cycled
	 */
	private ForgetStore mForgetWhenCycled;

	/**
	 * Initializes new instance of network action dialog
	 *
	 * @param context           Operation context
	 * @param handler           Receives dialog removal and settings change notifications
	 * @param removeArg         Remove this dialog action argument
	 * @param listener          Action watcher
	 * @param item              Access point item
	 * @param stateMonitor      Connection information provider
	 * @param settings          Application settings
	 */
	public DlgNetworkAction(
		Context context,
		Handler handler,
		int removeArg,
		DialogListeners.NetworkActionListener listener,
		APList.Item item,
		WifiStateMonitor stateMonitor,
		AppSettings settings)
	{
		super(context, item, R.string.ap_actions_caption, handler, removeArg);
		mHandler = handler;
		mListener = listener;
		mAPStateWatcher = stateMonitor;
		mSettings = settings;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = this.getContext();
		APState wifiInfo = mAPStateWatcher.getState();
		// Counts as connected only when no password is pending, state is 15, and a non-negative
		// network ID matches the item's; negative IDs never match.
		boolean connectedAP = !mItem.pending && wifiInfo.state == 15 &&
						  wifiInfo.networkId >= 0 && wifiInfo.networkId == mItem.networkId;

		WifiManager wifiManager = WifiUtils.getWifiManager(context);
		WifiInfo connectionInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();

		// IP address and link speed below read connectionInfo, so without a WifiManager or
		// connection info the network is shown as not connected.
		if (connectedAP && connectionInfo == null)
		{
			connectedAP = false;
		} else if (connectedAP)
		{
			// Fills the state object with the live address and BSSID used for the IP row and the
			// BSSID comparison below.
			wifiInfo.ipAddress = connectionInfo.getIpAddress();
			wifiInfo.bssid = connectionInfo.getBSSID();
		}

		// Create Connect/Disconnect/cancel buttons
		int buttons;
		int layout;

		// Button mask: password needed gives Connect+Forget; a known connected network gives
		// Disconnect+Forget; known and seen gives Connect+Forget; known but unseen gives Forget
		// only; unknown gives Connect only.
		if (mItem.pending)
		{
			buttons = BUTTON_CONNECT | BUTTON_FORGET;
			layout = R.layout.advanced_network_password_content;
		}
		else if (mItem.known)
		{
			if (connectedAP)
			{
				buttons = BUTTON_DISCONNECT | BUTTON_FORGET;
				layout = R.layout.apaction_dialog_live;
			}
			else if (mItem.live || mItem.live || mItem.recentlyLost)
			{
				buttons = BUTTON_CONNECT | BUTTON_FORGET;
				layout = R.layout.apaction_dialog_live;
			}
			else
			{
				buttons = BUTTON_FORGET;
				layout = R.layout.apaction_dialog_known_notvisible;
			}
		}
		else
		{
			buttons = BUTTON_CONNECT;
			layout = R.layout.apaction_dialog_live;
		}

		// Create Connect button
		if ((buttons & BUTTON_CONNECT) != 0)
		{
			this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.connect), this);
		}

		// Create Disconnect button
		if ((buttons & BUTTON_DISCONNECT) != 0)
		{
			// Connect and Disconnect share the positive slot; no branch above sets both bits, so
			// they never overwrite each other.
			this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.disconnect), this);
		}

		// Create Forget button
		if ((buttons & BUTTON_FORGET) != 0)
		{
			this.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.forget), this);
		}

		// Kept for onClick(View), which accepts a click only if the matching bit is set.
		mButtons = buttons;

		// Create Cancel button
		this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);

		LayoutInflater inflater = getLayoutInflater();
		View content = inflater.inflate(layout, null);
		this.setView(content);
		this.setCancelable(true);

		// getButton and findViewById return the views only after the base onCreate has built the
		// dialog, so everything below must follow it.
		super.onCreate(savedInstanceState);

		final Window window = getWindow();
		// The keyboard starts hidden, and the window resizes when it opens so input fields stay
		// reachable.
		window.setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Required read-only network behaviour
		boolean readOnlyNetwork = mItem.known && mItem.foreignCreator;

		if (readOnlyNetwork)
		{
			final TextView readOnly = (TextView) this.findViewById(R.id.apaction_readonly);
			if (readOnly != null)
			{
				readOnly.setVisibility(View.VISIBLE);
				readOnly.setText(R.string.network_is_read_only_msg_short);
				readOnly.setOnClickListener(v -> showKnownIsReadOnly());
			}
		}

		final TextView textView = (TextView) this.findViewById(R.id.apaction_message);

		if (mItem.pending)
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.auth_error_msg);
			// Retry after an authentication error: only a security controller is made, so validate
			// checks security fields alone.
			mSecurityController = new EapSecurityController(content, this);
			mSecurityController.setSecurityType(mItem.security);
			mSecurityController.setEapMethod(mItem.eapMethod);
		}
		else
		{
			// Bind network information onto the controls
			final TextView bssidTextView = (TextView) findViewById(R.id.apaction_bss);
			final TextView levelTextView = (TextView) findViewById(R.id.apaction_level_text);
			final TextView channelTextView = (TextView) findViewById(R.id.apaction_channel);
			final TextView featuresTextView = (TextView) findViewById(R.id.apaction_features);
			final TextView vendorLabelText = (TextView) findViewById(R.id.apaction_vendor_label);
			final TextView vendorText = (TextView) findViewById(R.id.apaction_vendor);

			String vendorName = null;

			if (connectedAP)
			{
				WifiUtils.setVisibilityById(content, R.id.apaction_ipaddr_value, View.VISIBLE);
				WifiUtils.setVisibilityById(content, R.id.apaction_ipaddr_label, View.VISIBLE);
				TextView ipAddrTextView = content.findViewById(R.id.apaction_ipaddr_value);
				if (ipAddrTextView != null)
				{
					ipAddrTextView.setText(WifiUtils.formatIpAddress(wifiInfo.ipAddress));
				}

				WifiUtils.setVisibilityById(content, R.id.apaction_speed_label, View.VISIBLE);
				TextView linkSpeedTextView = (TextView) findViewById(R.id.apaction_speed_value);
				if (linkSpeedTextView!= null)
				{
					linkSpeedTextView.setVisibility(View.VISIBLE);
					linkSpeedTextView.setText(WifiUtils.formatLinkSpeed(connectionInfo.getLinkSpeed()));
				}
			}
			else
			{
				WifiUtils.setVisibilityById(content, R.id.apaction_ipaddr_value, View.GONE);
				WifiUtils.setVisibilityById(content, R.id.apaction_ipaddr_label, View.GONE);
				WifiUtils.setVisibilityById(content, R.id.apaction_speed_label, View.GONE);
				WifiUtils.setVisibilityById(content, R.id.apaction_speed_value, View.GONE);
			}

			if (mItem.live)
			{
				// True when connected and this item's BSSID differs from the one actually
				// connected; the BSSID is then shown in italics.
				boolean connectedByBssid = connectedAP &&
					mItem.bssid != null && !mItem.bssid.equals(wifiInfo.bssid);

				if (bssidTextView != null)
				{
					bssidTextView.setText(mItem.bssid);
					if (connectedByBssid)
					{
						bssidTextView.setTypeface(null, Typeface.ITALIC);
					}
				}
				if (levelTextView != null)
				{
					bindSignalLevel(levelTextView);
				}
				if (channelTextView != null)
				{
					StringBuilder linkSpeedText = new StringBuilder(mItem.frequencyText());
					// Channel width values -1 (unknown) and 0 skip the width; otherwise the text becomes
					// "<frequency> / <width>", or just the frequency if no width text is returned.
					if (mItem.channelWidth != -1 && mItem.channelWidth != 0)
					{
						String channelWidthText = WifiUtils.formatChannelWidth(mItem.channelWidth);
						if (channelWidthText != null)
						{
							linkSpeedText.append(" / ");
							linkSpeedText.append(channelWidthText);
						}
					}

					channelTextView.setText(linkSpeedText);
				}
				if (featuresTextView != null)
				{
					featuresTextView.setText(mItem.describeSecurity(context));
				}

				// Vendor lookup runs only with the setting on and a known BSSID; a null result
				// hides both vendor views.
				if (mSettings.showVendorNames != 0 && mItem.bssid != null)
				{
					vendorName = CacheWarmer.getInstance(context).lookup(mItem.bssid);
				}

				if (vendorName != null)
				{
					if (vendorLabelText != null)
					{
						vendorLabelText.setVisibility(View.VISIBLE);
					}
					if (vendorText != null)
					{
						vendorText.setVisibility(View.VISIBLE);
						vendorText.setText(vendorName);
					}
				}
				else
				{
					if (vendorLabelText != null)
					{
						vendorLabelText.setVisibility(View.GONE);
					}
					if (vendorText != null)
					{
						vendorText.setVisibility(View.GONE);
					}
				}
			}
			else
			{// Not live
				if (bssidTextView != null)
				{
					bssidTextView.setText("?");
				}
				if (levelTextView != null)
				{
					levelTextView.setText("?");
				}
				if (channelTextView != null)
				{
					channelTextView.setText("?");
				}
				if (featuresTextView != null)
				{
					featuresTextView.setText(mItem.describeSecurity(context));
				}

				if (vendorLabelText != null)
				{
					vendorLabelText.setVisibility(View.GONE);
				}
				if (vendorText != null)
				{
					vendorText.setVisibility(View.GONE);
				}

				// The not-live notice appears only when the network was also not scanned and
				// Connect is offered.
				if (textView != null && !mItem.live && (buttons & BUTTON_CONNECT) != 0)
				{
					textView.setVisibility(View.VISIBLE);
					textView.setText(R.string.network_not_live_msg);
				}
			}

			// Known networks already have a stored configuration, so their security fields are
			// hidden; unknown ones get security and advanced-settings controllers.
			if (mItem.known)
			{
				EapSecurityController.hideFields(content);
			}
			else
			{
				mSecurityController = new EapSecurityController(content, this);
				mSecurityController.setSecurityType(mItem.security);

				// Advanced settings
				mAdvancedSettingsController = new AdvancedSettingsController(content, this);
			}

			// Update forget/reconnect option
			mCheckForgetWhenCycled = findViewById(R.id.apaction_forget_when_cycled);

			if (mCheckForgetWhenCycled != null)
			{
				// Offered only for unknown, writable networks that can be connected; the initial
				// state is read from ForgetStore by SSID and security type.
				if ((buttons & BUTTON_CONNECT) != 0 && !mItem.foreignCreator && !mItem.known)
				{
					mCheckForgetWhenCycled.setVisibility(View.VISIBLE);
					mForgetWhenCycled = ForgetStore.getInstance(context);
					mCheckForgetWhenCycled.setChecked(mForgetWhenCycled.contains(mItem.ssid, mItem.security));
				}
				else
				{
					mCheckForgetWhenCycled.setVisibility(View.GONE);
				}
			}

			// Update connect to BSSID option
			mCheckConnectToBSS = (CheckBox) findViewById(R.id.apaction_connect_to_bssid);
			if (mCheckConnectToBSS != null)
			{
				// Pinning to a BSSID is hidden in easy mode and for items that do not support it.
				if ((buttons & BUTTON_CONNECT) != 0 && !mItem.foreignCreator && mItem.multiple && !mSettings.easyMode)
				{
					mCheckConnectToBSS.setText(context.getString(R.string.connect_to_bssid, mItem.ssid));
					mCheckConnectToBSS.setVisibility(View.VISIBLE);
				}
				else
				{
					mCheckConnectToBSS.setVisibility(View.GONE);
				}
			}
		}

		// Attach click listeners to the buttons
		if ((buttons & BUTTON_CONNECT) != 0)
		{
			// Replacing the button's own listener keeps AlertDialog from closing the dialog on
			// click; the click goes to onClick(View). validate() sets the initial enabled state.
			mButtonConnect = getButton(DialogInterface.BUTTON_POSITIVE);
			mButtonConnect.setOnClickListener(this);
			validate();
		}
		if ((buttons & BUTTON_DISCONNECT) != 0)
		{
			// Same positive button as Connect; only one of the two fields is ever set.
			mButtonDisconnect = getButton(DialogInterface.BUTTON_POSITIVE);
			mButtonDisconnect.setOnClickListener(this);
		}
		if ((buttons & BUTTON_FORGET) != 0)
		{
			mButtonForget = getButton(DialogInterface.BUTTON_NEUTRAL);
			mButtonForget.setOnClickListener(this);
		}

		// Read-only networks cannot be forgotten, and a pending password cannot be saved; the
		// security fields cannot be edited.
		if (readOnlyNetwork)
		{
			if (mButtonForget != null)
			{
				mButtonForget.setEnabled(false);
			}
			if (mItem.pending && mButtonConnect != null)
			{
				mButtonConnect.setEnabled(false);
			}

			EapSecurityController.disableFields(content);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only Cancel reaches here: every other button had its listener replaced in onCreate.
		switch (which)
		{
			case DialogInterface.BUTTON_NEGATIVE:
				this.dismiss();
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View listenedView)
	{
		Action action = null;

		// Button click
		if (mButtonConnect == listenedView)
		{
			if ((mButtons & BUTTON_CONNECT) != 0)
			{
				action = Action.CONNECT;
			}
		}
		else if (mButtonDisconnect == listenedView)
		{
			if ((mButtons & BUTTON_DISCONNECT) != 0)
			{
				action = Action.DISCONNECT;
			}
		}
		else if (mButtonForget == listenedView)
		{
			if ((mButtons & BUTTON_FORGET) != 0)
			{
				action = Action.FORGET;
			}
		}

		if (action != null)
		{
			ActionRequest request = new ActionRequest();
			request.item = new APList.Item(mItem);
			request.action = action;

			if (action == Action.CONNECT)
			{
				if (mCheckConnectToBSS != null && mCheckConnectToBSS.getVisibility() == View.VISIBLE &&
						mCheckConnectToBSS.isChecked())
				{
					request.bssid = mItem.bssid;
				}
				else
				{
					// "any" is sent whenever the BSSID checkbox is hidden or unchecked.
					request.bssid = "any";
				}

				if (mSecurityController != null)
				{
					request.securityController = mSecurityController;
				}

				if (mAdvancedSettingsController != null)
				{
					request.address = mAdvancedSettingsController.getIpSettings();
					request.proxy = mAdvancedSettingsController.getProxySettings();
				}

				// The forget-when-cycled fields stay null and false unless the checkbox was
				// offered and the store loaded.
				if (mCheckForgetWhenCycled != null && mCheckForgetWhenCycled.getVisibility() == View.VISIBLE
					&& mForgetWhenCycled != null)
				{
					request.forgetWhenCycled = mForgetWhenCycled;
					request.forgetWhenCycledChecked = mCheckForgetWhenCycled.isChecked();
				}
			}

			// The dialog is not dismissed here; the listener decides what follows.
			mListener.OnDlgNetworkAction(this, request);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onValidationChanged(SecurityValidator validator)
	{
		validate();
	}

	/**
	 * Performs validation of the controls and updates OK buttons state
	 * accordingly
	 */
	private void validate()
	{
		if (mButtonConnect != null)
		{
			boolean valid = true;

			if (mSecurityController != null)
			{
				valid = mSecurityController.isValid();
			}

			// Connect is enabled only when every present controller is valid; with none it is
			// always enabled.
			if (valid && mAdvancedSettingsController != null)
			{
				valid = mAdvancedSettingsController.isValid();
			}

			mButtonConnect.setEnabled(valid);
		}
	}

	/**
	 * Binds signal level to the control from client settings
	 *
	 * @param target Text view where to bind signal to
	 */
	private void bindSignalLevel(final TextView target)
	{
        final APList.Item item = mItem;
        // Signal type 0 draws an icon and clears the text; other types show formatted text with no
        // drawable.
        if (mSettings.signalType == 0) // Show icon
        {
            target.setText(null);
            target.setCompoundDrawablesWithIntrinsicBounds(
                WifiUtils.signalIconRes(item.level), 0, 0, 0);
        } else
        {
            target.setText(WifiUtils.formatSignal(item.level, mSettings.signalType));
            target.setCompoundDrawables(null, null, null, null);
        }

        // setOnClickListener makes the view clickable, so this check adds the listener once even
        // though each click calls this method again.
        if(!target.isClickable())
        {
            target.setOnClickListener(v-> {
                // Cycle signal type
                mSettings.cycleSignalType();
                // Notify about settings change
                Message msg = mHandler.obtainMessage(WifiControlActivity.MSG_TYPE_DIALOG, 5000, 0);
                msg.sendToTarget();
                bindSignalLevel(target);
            });
        }
	}

	/**
	 * Shows hint for user advising on why the known network is read only
	 */
	private void showKnownIsReadOnly()
	{
		mListener.OnDlgNetworkIsReadOnly(this, mItem);
	}

	/**
	 * Action type
	 */
	enum Action
	{
		/**
		 * Connect to networking referenced by {@link ActionRequest#item}
		 */
		CONNECT,
		/**
		 * Disconnect from networking referenced by {@link ActionRequest#item}
		 */
		DISCONNECT,
		/**
		 * Forget configuration of the access point referenced by {@link ActionRequest#item}
		 */
		FORGET
	}

	/**
	 * Required connect/disconnect/forget action
	 */
	static public class ActionRequest
	{
		/**
		 * Linked access point item
		 */
		APList.Item item;
		/**
		 * Required action
		 */
		Action action;
		/**
		 * BSSID related to explicit connect operation
		 */
		String bssid;

		/**
		 * 802.1x ssid security settings
		 */
		EapSecurityController securityController;

		/**
		 * Advanced IP settings, only valid when {@link AdvancedSettingsController} is not null
		 */
		AddressConfig address;

		/**
		 * Advanced proxy settings, only valid when {@link AdvancedSettingsController} is not null
		 */
		ProxyConfig proxy;

		/**
		 * Optional set of the networks to forget when Wi-Fi cycled, applied together with
		 * {@link #forgetWhenCycledChecked}.
		 */
		ForgetStore forgetWhenCycled;

		/**
		 * The state of the {@link #forgetWhenCycled} to be applied.
		 *
		 * @see #forgetWhenCycled
		 */
		boolean forgetWhenCycledChecked;
	}
}
