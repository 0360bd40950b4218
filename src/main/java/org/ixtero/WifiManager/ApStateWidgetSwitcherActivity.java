/*
 * Shows a small screen that connects the device to the network saved for the widget whose id
 * arrives in the launching intent. onCreate loads that widget's saved state, then connects at once
 * if Wi-Fi is on, or turns Wi-Fi on and waits for the enabled broadcast before connecting. Every
 * step runs as a message on one Handler, so connecting, the watchdog and the delayed finish are
 * ordered through its queue and are cancelled together in onPause. Progress and results appear as
 * rows in a vertical list, and the last row is rewritten in place when its pending step completes.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.ixtero.WifiManager.best.BestNetworkSwitcher;

public class ApStateWidgetSwitcherActivity extends Activity
		implements Handler.Callback, WifiStateMonitor.WifiStateListener, Connector.ConnectorHost {
	
	private static final String TAG = "ApStateWidgetSwitcherActivity";
	
	/**
	 * Message codes handled by handleMessage. ENABLED_CONNECT falls through into JUST_CONNECT, so
	 * both end in switchToNetwork.
	 */
	private static final int MSG_WHAT_FINISH = 0;
	private static final int MSG_WHAT_ENABLED_CONNECT = 1;
	private static final int MSG_WHAT_JUST_CONNECT = 2;
	private static final int MSG_WHAT_WATCHDOG = 3;
	private static final int MSG_WHAT_CONNECT_SCAN = 4;
	
	/**
	 * Delays in milliseconds. WATCHDOG plus FINISH_LONG gives the 20000 ms finish posted after a
	 * connect starts.
	 */
	private static final int TIMEOUT_ENABLED_CONNECT = 500;
	private static final int TIMEOUT_FINISH_SHORT = 500;
	private static final int TIMEOUT_FINISH_LONG = 5000;
	private static final int TIMEOUT_WATCHDOG = 15 * 1000;
	
	public static final String WIDGET_ID_EXTRA = "widget_id";
	
	private LinearLayout mTable;
	private View mButtonWrapper;
	
	private WifiManager mWifiManager;
	private WifiStateMonitor mWatcher;
	private BroadcastReceiver mReceiver;
	private Handler mHandler;
	
	private Connector mConnector;
	
	private ApWidgetState mWidgetPrefs;
	
	/**
	 * Unquoted SSID from the widget state, compared against unquoted SSIDs from the system.
	 */
	private String mNeedSSID;
	/**
	 * Set once a connect request is about to be sent. It stops a second switchToNetwork from
	 * connecting again, and it gates the state callbacks.
	 */
	private boolean mIsSwitching;
	/**
	 * True only between asking Wi-Fi to turn on and the first ENABLED broadcast, so the connect is
	 * queued only once.
	 */
	private boolean mIsWaitingForEnabled;
	/**
	 * Set only in the already-connected branch, the same branch that shows the disconnect and
	 * disable buttons.
	 */
	private int mCurrentConnectedNetworkId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    FileLogger.logInfo(TAG,  "onCreate");
	    if (!APList.checkPurchase(this, new org.ixtero.WifiManager.Callback() {
	    	
	    	@Override
	    	public void call() {
	    	}
	    })) {
	    	finish();
	    	return;
	    }
	    
	    setContentView(R.layout.apstate_switcher);
	    
	    Resources res = getResources();
	    // The masked size value orders small through xlarge, so this widens the window on large
	    // and xlarge screens.
	    if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
	    		Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    	Window w = getWindow();
	    	WindowManager.LayoutParams lp = w.getAttributes();

	    	lp.width = res.getDimensionPixelSize(R.dimen.apswitcher_window_width);
	    	w.setAttributes(lp);
	    }
	    
	    Intent intent = getIntent();
	    if (intent == null) {
	    	FileLogger.logInfo(TAG, "Intent is null");
	    	finish();
	    	return;
	    }
	    
	    FileLogger.logInfo(TAG, "Intent is %s", intent);

    	// A missing extra gives -1, which fails the check below just like an id of zero.
    	int widgetId = intent.getIntExtra(WIDGET_ID_EXTRA, -1);
    	FileLogger.logInfo(TAG, "WidgetId = %d", widgetId);
    	if (widgetId <= 0) {
    		finish();
    		return;
    	}
	    
	    mWidgetPrefs = new ApWidgetState();
	    // Widget state that can't be loaded leaves no SSID to switch to, so the screen closes.
	    if (!mWidgetPrefs.load(this, widgetId)) {
	    	finish();
	    	return;
	    }
	    
	    mNeedSSID = mWidgetPrefs.networkSsid;
	    FileLogger.logInfo(TAG, "SSID = %s", mNeedSSID);
	    setTitle(mNeedSSID);
	    
	    mWifiManager = WifiUtils.getWifiManager(this);
	    if (mWifiManager == null) {
	    	FileLogger.logInfo(TAG, "WiFiManager is NULL");
	    	
    		Toast.makeText(this, R.string.apstate_widget_config_no_wifi_manager, Toast.LENGTH_SHORT).show();
	    	finish();
	    	return;
	    }
	    
	    // The activity serves as the ConnectorHost, supplying the WifiManager and context through
	    // the connector callbacks below.
	    mConnector = Connector.create(this);
	    
	    mTable = (LinearLayout) findViewById(R.id.apstate_switcher_table);
	    mButtonWrapper = findViewById(R.id.apstate_button_wrapper);
	    
    	((Button) findViewById(R.id.apstate_disconnect_wifi)).setOnClickListener(view -> disconnectWifi());
        ((Button) findViewById(R.id.apstate_disable_wifi)).setOnClickListener(view -> disableWifi());
	    
	    mHandler = new Handler(this);
	    // The listener is set after register, and onUpdateWifiState relies on mHandler already
	    // existing.
	    mWatcher = new WifiStateMonitor(this);
	    mWatcher.register(this);
	    mWatcher.setListener(this);

	    int wifiState = mWifiManager.getWifiState();
	    FileLogger.logInfo(TAG, "WiFi state is %d", wifiState);
	    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
	    	// Sent without delay, but still through the queue, so switchToNetwork runs after
	    	// onCreate returns.
	    	mHandler.sendEmptyMessage(MSG_WHAT_JUST_CONNECT);
	    	
	    } else if (!enableWiFi()) {
	    	// enableWiFi returns false when the system refuses the request. The error row stays
	    	// for 5000 ms before the screen closes.
	    	addItemWithImage(R.string.apstate_switch_error_enabling_wifi, R.drawable.apstate_icon_error);
	    	postFinish(TIMEOUT_FINISH_LONG);
	    	
	    } else {
	    	mReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					onWifiStateChange(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
							WifiManager.WIFI_STATE_DISABLED));
				}
			};
			
			// The flag is set before the receiver is registered, so an ENABLED broadcast that
			// arrives right away is not ignored.
			mIsWaitingForEnabled = true;
			registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			addItemWithProgress(R.string.apstate_switch_enablng_wifi);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Clearing every code means that after a pause no queued step runs, not even the delayed
		// finish.
		mHandler.removeMessages(MSG_WHAT_ENABLED_CONNECT);
    	mHandler.removeMessages(MSG_WHAT_JUST_CONNECT);
    	mHandler.removeMessages(MSG_WHAT_FINISH);
    	mHandler.removeMessages(MSG_WHAT_WATCHDOG);
    	mHandler.removeMessages(MSG_WHAT_CONNECT_SCAN);
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if (mWatcher != null) {
			mWatcher.unregister(this);
			mWatcher = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The null check covers the early returns in onCreate that finish before the connector is
		// created.
		if (mConnector != null) {
			mConnector.shutdown();
			mConnector = null;
		}
	}

	@Override
	public void onUpdateWifiState(APState apstate) {
		switch (apstate.state) {
		// While a switch is in progress, state 14 drops any pending scan message.
		case 14:
			if (mIsSwitching) {
				mHandler.removeMessages(MSG_WHAT_CONNECT_SCAN);
			}
			break;
			
		// State 15 during a switch calls postFinish(500). That also removes the watchdog, so the
		// timeout row never shows and the screen closes half a second later.
		case 15:
			if (mIsSwitching) {
				postFinish(TIMEOUT_FINISH_SHORT);
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_WHAT_FINISH:
			finish();
			break;
			
		case MSG_WHAT_ENABLED_CONNECT:
			// No break here: the last row changes from progress to "enabled", then control falls
			// into switchToNetwork.
			replaceItemWithImage(R.string.apstate_switch_wifi_enabled, R.drawable.apstate_icon_connected);
			
		case MSG_WHAT_JUST_CONNECT:
			switchToNetwork();
			break;
			
		case MSG_WHAT_WATCHDOG:
			watchdog();
			break;
		
		case MSG_WHAT_CONNECT_SCAN:
			mWifiManager.startScan();
			break;
			
		default:
			return false;
		}
		
		return true;
	}
	
	@Override
	public WifiManager connectorGetWifiManager() {
		return mWifiManager;
	}

	@Override
	public void connectorStartScan(int delayMillis) {
		mWifiManager.startScan();
	}

	@Override
	public Context connectorGetContext() {
		return this;
	}

	@Override
	public void connectorSetScanState(int networkId, String ssid) {
	}

	@Override
	public void connectorUpdateNetworks() {
	}
	
	@Override
	public void onReloadNetworks() {
	}
	
	@Override
	public void onExpectedScanCleared() {
	}
	
	private void onWifiStateChange(int state) {
		// Only the first ENABLED broadcast counts. The connect is delayed by 500 ms after it.
		if (mIsWaitingForEnabled && state == WifiManager.WIFI_STATE_ENABLED) {
			mIsWaitingForEnabled = false;
			mHandler.sendEmptyMessageDelayed(MSG_WHAT_ENABLED_CONNECT, TIMEOUT_ENABLED_CONNECT);
		}
	}
	
	private void switchToNetwork() {
		FileLogger.logInfo(TAG, "switchToNetwork %s", mNeedSSID);
		
		// Wi-Fi is on at this point, so the enable broadcast is no longer needed. Unregistering
		// here also keeps onPause from unregistering it a second time.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if (mIsSwitching) {
			FileLogger.logInfo(TAG, "AlreadySwitching, return");
			return;
		}
		
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info != null) {
			int ip = info.getIpAddress();
			SupplicantState supplicantState = info.getSupplicantState();
			NetworkInfo.DetailedState networkState = WifiInfo.getDetailedStateOf(supplicantState);
			FileLogger.logInfo(TAG, "Current connection: %s, %s, %s, %s", info,
					Formatter.formatIpAddress(ip), supplicantState, networkState);
			
			// An address is already assigned, so treat the intermediate states as connected
			if (ip != 0 && (networkState == NetworkInfo.DetailedState.AUTHENTICATING ||
					networkState == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
				networkState = NetworkInfo.DetailedState.CONNECTED;
			}
			
			// Only a connection to the wanted SSID ends early. Being connected to another network
			// goes on to a switch.
			if (networkState == NetworkInfo.DetailedState.CONNECTED) {
				String ssid = WifiUtils.unquote(info.getSSID());
				if (mNeedSSID.equals(ssid)) {
					FileLogger.logInfo(TAG, "Network already connected");
					addItemWithImage(R.string.apstate_switch_already_connected, R.drawable.apstate_icon_connected);
					mButtonWrapper.setVisibility(View.VISIBLE);
					mCurrentConnectedNetworkId = info.getNetworkId();
					// The already-connected row and buttons stay visible for 5000 ms.
					postFinish(TIMEOUT_FINISH_LONG);
					return;
				}
			}
		}
		
		// The first configured entry whose unquoted SSID matches is used. Entries with a null SSID
		// are skipped.
		List<WifiConfiguration> knownNetworks = mWifiManager.getConfiguredNetworks();
		WifiConfiguration wifiConfig = null;
		
		if (knownNetworks != null) {
			for (WifiConfiguration config : knownNetworks) {
				String ssid = WifiUtils.unquote(config.SSID);
				if (ssid != null && ssid.equals(mNeedSSID)) {
					wifiConfig = config;
					break;
				}
			}
		}

		if (wifiConfig == null) {
			FileLogger.logInfo(TAG, "Network not in the known list");
			addItemWithImage(R.string.apstate_switch_not_configured, R.drawable.apstate_icon_error);
			return;
		}
		
		// If the network's certificate sits in a locked keystore, the user is sent to unlock it
		// and this screen closes without connecting.
		if (EapCompat.usesKeystoreCert(wifiConfig)) {
			EapCompat guard = EapCompat.create();
			if (guard != null && !guard.isKeystoreUnlocked()) {
				guard.unlockCredentials(this);
				finish();
				return;
			}
		}
		
		// The Item supplies the network id, known BSSID and creator flag passed to
		// connectWithBssid.
		APList.Item item = APList.createItem(this, wifiConfig);
		
		// Cleared before switching, together with setting mIsSwitching, ahead of the connect
		// request.
		BestNetworkSwitcher.getInstance(this).resetLastTimes();
		mIsSwitching = true;
		
        // On failure mIsSwitching stays true, so a repeated JUST_CONNECT logs and returns without
        // retrying.
        if (!mConnector.connectWithBssid(item.networkId, item.knownBssid, item.foreignCreator,
                mNeedSSID, "any")) {
			FileLogger.logInfo(TAG, "Error enabling the network");
			addItemWithImage(R.string.apstate_switch_connection_error, R.drawable.apstate_icon_error);
			return;
        }
		
		FileLogger.logInfo(TAG, "Enabled network %s, staring scan", mNeedSSID);
        
		addItemWithProgress(R.string.apstate_switch_connecting);
		// postFinish drops any pending watchdog, so it runs first. Its delay outlasts the watchdog,
		// which shows the timeout row and posts the finish again.
		postFinish(TIMEOUT_WATCHDOG + TIMEOUT_FINISH_LONG);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_WATCHDOG, TIMEOUT_WATCHDOG);
		// The widget is marked connecting here. The watchdog clears that mark if no result comes
		// in time.
		ApStateWidget.setConnecting(this, mWidgetPrefs, true);
	}
	
	private void watchdog() {
		// Rewrites the "connecting" progress row, which is the last row, into a timeout error.
		replaceItemWithImage(R.string.apstate_switch_connection_timeout, R.drawable.apstate_icon_error);
		ApStateWidget.setConnecting(this, mWidgetPrefs, false);
		postFinish(TIMEOUT_FINISH_LONG);
	}
	
	private void postFinish(int delay) {
		// Any finish request cancels the watchdog and a pending scan, so only the latest finish
		// delay applies.
		mHandler.removeMessages(MSG_WHAT_WATCHDOG);
		mHandler.removeMessages(MSG_WHAT_CONNECT_SCAN);
		mHandler.removeMessages(MSG_WHAT_FINISH);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_FINISH, delay);
	}
	
	private void addItemWithProgress(int messageId) {
    	View view = getLayoutInflater()
				.inflate(R.layout.apstate_switcher_item, mTable, false);
		((TextView) view.findViewById(R.id.apstate_switcher_message)).setText(messageId);
		((ProgressBar) view.findViewById(R.id.apstate_switcher_progress)).setVisibility(View.VISIBLE);
		mTable.addView(view);
	}
	
	private void addItemWithImage(int messageId, int resId) {
		View view = getLayoutInflater()
				.inflate(R.layout.apstate_switcher_item, mTable, false);
		((TextView) view.findViewById(R.id.apstate_switcher_message)).setText(messageId);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.apstate_switcher_image);
		imageView.setImageResource(resId);
		imageView.setVisibility(View.VISIBLE);
		mTable.addView(view);
	}
	
	private void replaceItemWithImage(int messageId, int resId) {
		// With an empty list there is nothing to rewrite, so the call does nothing instead of
		// indexing child -1.
		int count = mTable.getChildCount();
		if (count <= 0) {
			return;
		}
		
		View view = mTable.getChildAt(count - 1);
		((TextView) view.findViewById(R.id.apstate_switcher_message)).setText(messageId);
		((ProgressBar) view.findViewById(R.id.apstate_switcher_progress)).setVisibility(View.INVISIBLE);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.apstate_switcher_image);
		imageView.setImageResource(resId);
		imageView.setVisibility(View.VISIBLE);
	}
	
	private boolean enableWiFi() {
		if (mWifiManager != null) {
			// The hotspot is turned off before Wi-Fi is enabled. The result of setWifiEnabled
			// decides whether the screen shows an error.
			WifiApHelper.disableWifiAp(mWifiManager);
			return mWifiManager.setWifiEnabled(true);
		}
		
		return false;
	}
	
	private void disconnectWifi() {
		// Uses the id captured when the wanted network was found already connected.
		mConnector.disconnectNetwork(mCurrentConnectedNetworkId);
		finish();
	}
	
	private void disableWifi() {
		if (mWifiManager != null) {
			mWifiManager.setWifiEnabled(false);
		}
		finish();
	}
}
