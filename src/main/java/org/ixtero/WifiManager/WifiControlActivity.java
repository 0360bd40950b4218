/*
 * Runs the main Wi-Fi screen. It ties together scanning, the list and radar pages, the per-network
 * dialogs, connecting, and the billing and ad state. Scans start either through
 * WifiManager.startScan or from a NetworkSource. Results arrive through ScanResultReceiver, then
 * pass through processScanResults and postUpdateLoadNetworks to NetworkLoader, which calls back
 * onNetworksLoaded; that rebuilds APList and fans the update out to the pages through
 * mPageCallbacks. WifiStateMonitor reports connection changes to onUpdateWifiState, while managed
 * dialogs are opened by id and torn down when they post MSG_TYPE_DIALOG messages back to
 * handleMessage. onCreate builds settings, views and the loader, and onStart either waits for
 * Wi-Fi to come on or finishes startup, restoring RetainedState after a configuration change.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;

import org.ixtero.WifiManager.alpha.EapSecurityController;
import org.ixtero.WifiManager.best.BestNetworkSwitcher;
import org.ixtero.WifiManager.compat.MarshCompat;
import org.ixtero.WifiManager.fonts.BackupHelper;
import org.ixtero.WifiManager.fonts.BuildFlags;
import org.ixtero.WifiManager.fonts.DialogUtils;

/**
 * The activity implements the callback interfaces of its own dialogs, the state monitor, the
 * connector and the network loader, so each of them calls back into this one instance; the two
 * pages reach it through mPageCallbacks and the getters below.
 */
public class WifiControlActivity extends Activity implements
        DialogInterface.OnDismissListener,
        Handler.Callback,
        ViewPager.OnPageChangeListener,
        WifiStateMonitor.WifiStateListener,
        DialogListeners,
        DialogListeners.AddNetworkListener,
        DialogListeners.AdvAddressListener,
        DialogListeners.AdvDescriptionListener,
        DialogListeners.AdvIconListener,
        DialogListeners.AdvPasswordListener,
        DialogListeners.AdvProxyListener,
        DialogListeners.NetworkActionListener,
        Connector.ConnectorHost,
        NetworkLoader.LoadListener {

    /**
     * Ids given to showDialog and removeDialog, which onCreateDialog maps back to a dialog class.
     * They are distinct from the arg1 codes read in handleMessage; for example, the code 102 there
     * removes the dialog with this id.
     */
    public static final int DIALOG_ID_ADD_NETWORK = 101;

    public static final int DIALOG_ID_ADV_DESC = 201;
    public static final int DIALOG_ID_ADV_ICON = 301;
    public static final int DIALOG_ID_ADV_PASSWORD = 401;
    public static final int DIALOG_ID_ADV_ADDRESS = 501;
    public static final int DIALOG_ID_ADV_PROXY = 601;
    public static final int DIALOG_ID_IBSS_UNSUPPORTED = 1001;
    public static final int DIALOG_ID_ACTION = 2001;
    /**
     * Used only for the easy-mode prompt, which is built by createHasDuplicateNetworks and shown
     * from showHasDuplicateNetworksImpl.
     */
    private static final int DIALOG_ID_DUPLICATE_NETWORKS = 3001;

    private static final String TAG = "WifiControlActivity";
    /**
     * Bundle key under which showNetworkDialog stores the APList.Item and from which
     * onCreateDialog reads it back.
     */
    private static final String KEY_DIALOG_ITEM = "org.kman.WifiManager.DialogItem";

    /**
     * Object handed across a configuration change by onRetainNonConfigurationInstance. onCreate
     * takes only the network loader from it; onStart takes the list and flags, and only when Wi-Fi
     * is already enabled.
     */
    private static class RetainedState {
        APList apList;
        boolean autoScanEnabled;
        NetworkLoader networkLoader;
        boolean marshState;
        boolean easyModePrompted;
    }

    private AppSettings mSettings;
    private WifiManager mWifiManager;
    private WifiStateMonitor mAPStateWatcher;

    private Dialog mDlgAbout;
    private Dialog mDlgChangeLog;
    private Dialog mDlgNetworkIsReadOnly;
    private Dialog mDlgRadarHelp;
    private Dialog mWifiEnableDialog;
    private ColorProgressView mViewProgress;
    private CheckableImageView mButtonAutoScan;
    private View mButtonStartScan;

    private ViewPager mViewPager;
    private View mViewPagerListView;
    private View mViewPagerRadarView;
    private Spinner mSpinnerWifiListKind;
    private Spinner mSpinnerWifiListSort;

    private View mRadarHelpView;
    private WifiControlDispatcher mPageCallbacks;
    /**
     * Runs the enable-Wi-Fi, auto-scan, startup and duplicate-name tasks on the main thread;
     * onStop and onDestroy drop everything still queued on it.
     */
    private Handler mTaskHandler = new Handler();
    private PowerManager.WakeLock mWakeLock;
    /**
     * Passed to APList.shouldNotify in onNetworksLoaded; processScanResults switches it on
     * whenever results arrive while auto scan is off.
     */
    private APList.SsidFilter mExcludeFilter;
    private APList mAPList;

    private boolean mAutoScanEnabled = false;
    /**
     * Set once an auto-scan tick has started a scan, and cleared when results arrive or auto scan
     * stops, so onNextAutoScan does not stack a second scan on a pending one.
     */
    private boolean mAutoScanInProgress;
    /**
     * False while the activity waits for Wi-Fi to come on; onUpdateWifiState uses it to run the
     * delayed startup path once, on the first state update after enabling.
     */
    private boolean mStartupDone;
    /**
     * Set first in onDestroy so handleMessage and the easy-mode prompt ignore calls that arrive
     * afterwards.
     */
    private boolean mIsDestroyed;

    private ScanResultReceiver mScanReceiver;

    /**
     * Marks that the vibrator service lookup was done, so a null result is not looked up again on
     * every notification.
     */
    private boolean mVibratorInitialized;
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;

    private boolean mBillingIsPremium;
    private Callback mBillingHandler;
    private RestorePurchase mBillingRestorePurchase;

    private BroadcastReceiver mLocalBroadcastReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    private MarshCompat mMarshCompat;
    private AdvancedOptions mAdvancedOptions;
    private Connector mConnector;
    private NetworkOptions mNetworkOptions;
    private NetworkLoader mNetworkLoader;

    /**
     * Set on the first report of duplicate network names; from then on each dismissal of an info
     * dialog retries the easy-mode prompt.
     */
    private boolean mIsEasyModeNeeded;
    /**
     * Kept in RetainedState so a rotation does not bring the easy-mode prompt back once it has
     * been shown.
     */
    private boolean mIsEasyModePrompted;

    private boolean mIsAdsEnabled;
    private AdHelper mAdHelper;
    private AdHelper.NativeAdRenderer mNativeAdRenderer;

    private FirebaseAnalytics mFirebaseAnalytics;

    public WifiControlActivity() {
    }

    /**
     * The theme and window background are applied before super.onCreate and before any layout is
     * inflated, so the views created later pick them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FileLogger.logInfo(TAG, "onCreate");

        mSettings = new AppSettings(this);

        Window window = getWindow();

        // Theme 0 selects the light style; any other value keeps the default theme, which may also
        // get a pure black window background.
        if (mSettings.theme == 0) {
            setTheme(R.style.WifiTheme_Light);
        } else {
            if (mSettings.pureBlack) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        super.onCreate(savedInstanceState);

        mMarshCompat = MarshCompat.create(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Forwards local broadcasts to onLocalBroadcastAction and drops any intent without an
        // action; the receiver stays registered until onDestroy.
        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action != null) {
                    onLocalBroadcastAction(action);
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("actionAdvancedRestored");
        filter.addAction("actionForgetWhenCycled");
        filter.addAction("actionPurchaseRestored");
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);

        // When called, this callback takes the non-premium path if a NetworkSource instance exists
        // and is active, and otherwise calls onBillingIsPremium. The non-premium path resets the
        // title, starts purchase restoration and clears mBillingIsPremium.
        if (mBillingHandler == null) {
            mBillingHandler = new Callback() {
                @Override
                public void call() {
                    final NetworkSource source = NetworkSource.getInstance();

                    if (source != null && source.isActive()) {
                        onNotPremium();
                    } else {
                        onBillingIsPremium();
                    }
                }

                public void onNotPremium() {
                    setTitle(R.string.app_name);
                    startRestorePurchase();

                    mBillingIsPremium = false;
                }
            };
        }

        mAPList = new APList(this);
        mAPStateWatcher = new WifiStateMonitor(this);
        mScanReceiver = new ScanResultReceiver();

        mExcludeFilter = new APList.SsidFilter();

        // Without a WifiManager the screen cannot work, so a toast is shown and the activity
        // finishes; the early return skips the loader, connector, views and wake lock set up
        // below.
        mWifiManager = WifiUtils.getWifiManager(this);
        if (mWifiManager == null) {
            WifiUtils.showToast(this, R.string.apstate_widget_config_no_wifi_manager);
            finish();
            return;
        }

        /*
         * Retained state test
         */
        final Object lastNonConfig = getLastNonConfigurationInstance();

        if (lastNonConfig != null && lastNonConfig instanceof RetainedState) {
            final RetainedState retained = (RetainedState) lastNonConfig;

            mNetworkLoader = retained.networkLoader;
        }

        if (mNetworkLoader == null) {
            mNetworkLoader = new NetworkLoader(this, true, this);
        } else {
            mNetworkLoader.setListener(this);
        }

        // Each activity instance builds its own Connector; mNetworkOptions comes from it and
        // supplies the address and proxy dialogs, network adding and the support checks in
        // showNetworkDialog.
        mConnector = Connector.create(this);
        mNetworkOptions = mConnector.getOptions();

        mAdvancedOptions = AdvancedOptions.getInstance(this);

        // Inflates the pager layout on this first call and selects the page saved in settings, 0
        // for the list or 1 for the radar.
        initializeViewMode(mSettings.viewMode);

        // The screen-dim wake lock keeps the display on while auto scan runs; startAutoScan
        // acquires it and stopAutoScan releases it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Leaving the foreground saves settings and advanced options, and asks for a backup only when
     * savePrefs reports a change. Auto scan is stopped here, but mAutoScanEnabled is kept, so
     * onStart or startupIsComplete restarts the chain.
     */
    @Override
    protected void onPause() {
        FileLogger.logInfo(TAG, "Entering onPause");

        super.onPause();

        mSettings.savePreferences();

        if (mAdvancedOptions.savePrefs()) {
            triggerBackup();
        }

        stopAutoScan();

        // The three info dialogs close on pause; haveVisibleDialogs reads these same fields to
        // decide whether the easy-mode prompt may appear.
        mDlgAbout = DialogUtils.dismiss(mDlgAbout);
        mDlgChangeLog = DialogUtils.dismiss(mDlgChangeLog);
        mDlgRadarHelp = DialogUtils.dismiss(mDlgRadarHelp);

        if (mMarshCompat != null) {
            mMarshCompat.dismiss();
        }

        // The interstitial hook runs only when the activity is finishing, not on an ordinary
        // pause.
        if (mAdHelper != null) {
            if (mIsAdsEnabled && isFinishing()) {
                mAdHelper.onInterstitialClosed();
            }
            mAdHelper.onPause();
        }
    }

    @Override
    protected void onStart() {
        FileLogger.logInfo(TAG, "onStart");

        super.onStart();

        // Assumed done at first and cleared again below when Wi-Fi is off, which sends startup
        // through onUpdateWifiState instead.
        mStartupDone = true;
        mAutoScanInProgress = false;

        // A false result from the purchase check starts purchase restoration; a positive result
        // reaches mBillingHandler.
        if (!APList.checkPurchase(this, mBillingHandler)) {
            startRestorePurchase();
        }

        // The state watcher is registered here and removed in onStop, so state callbacks only
        // arrive while the activity is started.
        mAPStateWatcher.register(this);
        mAPStateWatcher.setListener(this);

        final IntentFilter broadcasts = new IntentFilter();
        // All three actions go to onScanResults, so network id and link configuration changes also
        // trigger a list reload, not only new scan results.
        broadcasts.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        broadcasts.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        broadcasts.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");

        registerReceiver(mScanReceiver, broadcasts);

        NotificationHelper.notifyFromParams(this, mSettings, mAPStateWatcher.getState());

        /*
         * Retained state test
         */
        final Object lastNonConfig = getLastNonConfigurationInstance();

        /*
         * Are we enabled? Or do we require to enable as a pre-condition?
         */
        if (!WifiUtils.isSpecialDevice() && !mWifiManager.isWifiEnabled()) {
            // Wi-Fi-off path: scan controls are disabled and the dialogs tied to list items are
            // removed. Wi-Fi is then either enabled at once or the user is prompted, but no prompt
            // appears while the radio is already enabling. Startup resumes in onUpdateWifiState
            // because mStartupDone is now false.
            mStartupDone = false;

            updateScanButtonState(false);

            removeDialog(DIALOG_ID_ACTION);
            removeDialog(DIALOG_ID_ADD_NETWORK);
            removeDialog(DIALOG_ID_IBSS_UNSUPPORTED);
            removeDialog(DIALOG_ID_DUPLICATE_NETWORKS);

            if (mSettings.enableWifiAuto) {
                mTaskHandler.post(mEnableWifiTask);
            } else if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                displayWiFiEnableDialog();
            }
        } else {
            /*
             * We're enabled, check if we're re-starting because of changed screen orientation
             */
            if (lastNonConfig != null && lastNonConfig instanceof RetainedState) {
                // Rotation path: the previous list and flags are reused, so no new scan starts;
                // the pages are redrawn from the retained list, and auto scan resumes if it was
                // on.
                final RetainedState retained = (RetainedState) lastNonConfig;

                mAPList = retained.apList;
                mAutoScanEnabled = retained.autoScanEnabled;
                mIsEasyModePrompted = retained.easyModePrompted;

                if (mMarshCompat != null) {
                    mMarshCompat.setShown(retained.marshState);
                }

                updateScanButtonState(true);
                if (mAutoScanEnabled) {
                    startAutoScan();
                }

                mPageCallbacks.onListUpdated(mSettings, mAPList);
                mPageCallbacks.onScanUpdated(mAPStateWatcher, mAPList);

            } else {
                // Fresh start: startupIsComplete(false) reloads networks and then starts auto scan
                // or a list-resetting scan that shows a toast on failure.
                updateScanButtonState(true);
                startupIsComplete(false);
            }
        }

        // The ad helper is created when ads are allowed for the current premium flag. When ads are
        // not allowed, the pages get null to drop the native ad and the helper is destroyed.
        mIsAdsEnabled = AdHelper.isAdsEnabled(mBillingIsPremium);

        if (mIsAdsEnabled && mAdHelper == null) {
            mAdHelper = new AdHelper(this,
                    nativeAdRenderer -> onNativeAdChange(nativeAdRenderer));

        } else if (!mIsAdsEnabled && mAdHelper != null) {
            mPageCallbacks.onWifiEvent(null);
            mAdHelper.onDestroy();
            mAdHelper = null;
            mNativeAdRenderer = null;
        }

        if (mAdHelper != null) {
            // The helper is told whether this start follows a configuration change.
            mAdHelper.refreshConfig(lastNonConfig != null);
        }

        // The change log is shown on a start that is not a rotation until oldVersionCode holds 1;
        // the value is set here, so later starts skip it.
        if (lastNonConfig == null && mSettings.oldVersionCode != 1) {
            mSettings.oldVersionCode = 1;
            showDialogChangeLog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdHelper != null) {
            mAdHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        FileLogger.logInfo(TAG, "Entering onStop");

        // Undoes the registrations made in onStart, so no state or scan callbacks reach a stopped
        // activity.
        super.onStop();

        mAPStateWatcher.clearListener(this);
        mAPStateWatcher.unregister(this);

        unregisterReceiver(mScanReceiver);

        // Drops every queued task, including the auto-scan chain, the startup-after-enable tasks
        // and a pending duplicate-names prompt.
        mTaskHandler.removeCallbacksAndMessages(null);

        // The player is released while the activity is stopped; onNetworksLoaded creates a new one
        // on the next notification.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mWifiEnableDialog = DialogUtils.dismiss(mWifiEnableDialog);
        mDlgNetworkIsReadOnly = DialogUtils.dismiss(mDlgNetworkIsReadOnly);

        FileLogger.resetLog(false);
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so that dialog messages and prompts arriving during teardown
        // are ignored.
        mIsDestroyed = true;

        super.onDestroy();

        mDialogHandler.removeMessages(MSG_TYPE_DIALOG);
        mTaskHandler.removeCallbacksAndMessages(null);

        if (mConnector != null) {
            mConnector.shutdown();
        }

        // After onRetainNonConfigurationInstance this field is already null, so a loader handed to
        // the next instance is not stopped here.
        if (mNetworkLoader != null) {
            mNetworkLoader.stop();
            mNetworkLoader = null;
        }

        if (mLocalBroadcastManager != null && mLocalBroadcastReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
            mLocalBroadcastReceiver = null;
        }

        if (mAdHelper != null) {
            mAdHelper.onDestroy();
            mAdHelper = null;
        }
    }

    /**
     * The current list, auto-scan flag and easy-mode flag are packed for the next instance. The
     * loader is handed over and detached by setting its listener to null, so callbacks arriving
     * before the new onCreate do not reach this instance. The field is cleared so onDestroy does
     * not stop the loader.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        FileLogger.logInfo(TAG, "onRetainNonConfigurationInstance");

        final RetainedState retained = new RetainedState();

        retained.apList = mAPList;
        retained.autoScanEnabled = mAutoScanEnabled;
        retained.easyModePrompted = mIsEasyModePrompted;

        if (mNetworkLoader != null) {
            retained.networkLoader = mNetworkLoader;
            mNetworkLoader.setListener(null);
            mNetworkLoader = null;
        }

        if (mMarshCompat != null) {
            retained.marshState = mMarshCompat.isShown();
        }

        return retained;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the field of the dialog that closed, so the next show creates a fresh one and
        // haveVisibleDialogs sees it gone.
        if (mDlgChangeLog == dialog) {
            mDlgChangeLog = null;
        } else if (mDlgAbout == dialog) {
            mDlgAbout = null;
        } else if (mDlgRadarHelp == dialog) {
            mDlgRadarHelp = null;
        } else if (mDlgNetworkIsReadOnly == dialog) {
            mDlgNetworkIsReadOnly = null;
        }

        // Once duplicates have been reported, each dismissal retries the easy-mode prompt, which
        // may have been held back while an info dialog was up.
        if (mIsEasyModeNeeded) {
            showHasDuplicateNetworksImpl();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Adding a network needs no list item, so this id is handled before the Bundle is read.
        if (id == DIALOG_ID_ADD_NETWORK) {
            return new DlgAddNetwork(this, mDialogHandler, this);
        }

        APList.Item item = null;

        // If args are present they must carry an item, or no dialog is created; without args the
        // item stays null, as for the duplicate-networks prompt opened by showDialog(id).
        if (args != null) {
            args.setClassLoader(getClassLoader());

            item = args.getParcelable(KEY_DIALOG_ITEM);
            if (item == null) {
                return null;
            }
        }

        if (id == DIALOG_ID_ACTION) {
            // The code 803 given here is the one handleMessage maps back to removing
            // DIALOG_ID_ACTION.
            return new DlgNetworkAction(this, mDialogHandler, 803, this, item, mAPStateWatcher, mSettings);
        }

        if (id == DIALOG_ID_ADV_DESC) {
            return new DlgAdvDescription(this, mDialogHandler, this, item);
        }

        if (id == DIALOG_ID_ADV_ICON) {
            return new DlgAdvIcon(this, mDialogHandler, this, item);
        }

        if (id == DIALOG_ID_ADV_PASSWORD) {
            return new DlgAdvPassword(this, mDialogHandler, this, item);
        }

        if (id == DIALOG_ID_ADV_ADDRESS) {
            // The address and proxy dialogs are pre-filled with the network's current settings
            // from mNetworkOptions.
            final AddressConfig ipConfig = mNetworkOptions.getIpConfig(item);
            return new DlgAdvAddress(this, mDialogHandler, this, item, ipConfig);
        }

        if (id == DIALOG_ID_ADV_PROXY) {
            final ProxyConfig proxyConfig = mNetworkOptions.getProxyConfig(item);
            return new DlgAdvProxy(this, mDialogHandler, this, item, proxyConfig);
        }

        if (id == DIALOG_ID_IBSS_UNSUPPORTED) {
            return new DlgIbssUnsupportedNetwork(this, mDialogHandler, item);
        }

        if (id == DIALOG_ID_DUPLICATE_NETWORKS) {
            return createHasDuplicateNetworks();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Each info dialog is built once and reused until it is dismissed, when onDismiss clears the
     * field; the change log uses styled text, the radar help plain text.
     */
    public void showDialogAbout() {
        if (mDlgAbout == null) {
            mDlgAbout = new DlgAbout(this);
            mDlgAbout.setOnDismissListener(this);
        }
        mDlgAbout.show();
    }

    public void showDialogChangeLog() {
        if (mDlgChangeLog == null) {
            final CharSequence text = WifiUtils.readRawResourceStyledText(this, R.raw.changelog);

            mDlgChangeLog = new DlgTextFile(this, R.string.change_log_title, text);
            mDlgChangeLog.setOnDismissListener(this);
        }
        mDlgChangeLog.show();
    }

    public void showDialogRadarHelp() {
        if (mDlgRadarHelp == null) {
            final CharSequence text = WifiUtils.readRawResourceText(this, R.raw.radar);

            mDlgRadarHelp = new DlgTextFile(this, R.string.radar_help_title, text);
            mDlgRadarHelp.setOnDismissListener(this);
        }
        mDlgRadarHelp.show();
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public AdvancedOptions getAdvancedOptions() {
        return mAdvancedOptions;
    }

    public APList.SsidFilter getExcludeFilter() {
        return mExcludeFilter;
    }

    /**
     * A negative id from WifiInfo means the radio is not on a configured network, so nothing
     * counts as connected. For example, an info id of 3 matches only an item whose networkId is 3.
     */
    public boolean isCurrentlyConnected(APList.Item item) {
        final WifiInfo info = mWifiManager.getConnectionInfo();

        if (info != null) {
            final int currentNetId = info.getNetworkId();
            if (currentNetId >= 0) {
                return item.networkId == currentNetId;
            }
        }

        return false;
    }

    public Connector getConnector() {
        return mConnector;
    }

    public void showNetworkIsReadOnlyDialog() {
        if (mDlgNetworkIsReadOnly == null) {
            mDlgNetworkIsReadOnly = new DlgMarshOwnNetworks(this);
            mDlgNetworkIsReadOnly.setOnDismissListener(this);
        }
        mDlgNetworkIsReadOnly.show();
    }

    /**
     * Address and proxy dialogs are skipped without a message when the network does not support
     * them; the password dialog is refused with a toast while connected. The item is passed as a
     * parcelable through showDialog to onCreateDialog.
     */
    public void showNetworkDialog(APList.Item item, int id) {
        /*
         * Don't allow certain dialogs, when the network doesn't support them
         */
        switch (id) {
            case DIALOG_ID_ADV_ADDRESS:
                if (!mNetworkOptions.supportsIp(item)) {
                    return;
                }
                break;
            case DIALOG_ID_ADV_PASSWORD:
                if (isCurrentlyConnected(item)) {
                    WifiUtils.showToast(this, R.string.disconnect_first_to_change_password, item.ssid);
                    return;
                }
                break;
            case DIALOG_ID_ADV_PROXY:
                if (!mNetworkOptions.supportsProxy(item)) {
                    return;
                }
                break;
        }

        /*
         * Have the dialog controller create the dialog and show it
         */
        final Bundle args = new Bundle();
        args.putParcelable(KEY_DIALOG_ITEM, item);

        showDialog(id, args);
    }

    /**
     * The prompt is posted rather than run here, so it happens on a later turn of the main loop
     * instead of inside the caller.
     */
    public void onListHasDuplicateNames() {
        mTaskHandler.post(mDuplicateNamesTask);
    }

    /**
     * Only the about, change-log and radar-help dialogs count; the managed dialogs and the
     * read-only dialog do not block the easy-mode prompt.
     */
    private boolean haveVisibleDialogs() {
        return mDlgAbout != null || mDlgChangeLog != null || mDlgRadarHelp != null;
    }


    /**
     * The UI is built only on the first call, while mViewPager is null; later calls only switch
     * the page. The progress bar is added as a second content view over the layout.
     */
    private void initializeViewMode(int currentViewMode) {
        if (mViewPager == null) {
            setContentView(R.layout.controlactivity_viewpager);

            final View progressBarView = LayoutInflater.from(this).inflate(R.layout.scan_progress_bar, null);
            addContentView(progressBarView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            mViewProgress = (ColorProgressView) progressBarView
                    .findViewById(R.id.network_list_progress_view);

            mPageCallbacks = new WifiControlDispatcher();

            /*
             * View pager initialization
             */
            mViewPager = (ViewPager) findViewById(R.id.view_pager);
            // The two pages are the pager's existing children from the layout, which PageAdapter
            // hands back rather than inflating new views.
            mViewPagerListView = mViewPager.getChildAt(0);
            mViewPagerRadarView = mViewPager.getChildAt(1);

            final PageAdapter pageAdapter = new PageAdapter();
            mViewPager.setAdapter(pageAdapter);
            mViewPager.setOnPageChangeListener(this);

            final Resources res = getResources();
            mViewPager.setPageMargin(res.getDimensionPixelSize(R.dimen.view_pager_margin));
            // The page margin is light grey for theme 0 and black for any other theme.
            mViewPager.setPageMarginDrawable(new ColorDrawable(
                    mSettings.theme == 0 ? 0xffd0d0d0 : 0xff000000));

            /*
             * Top panel - Auto scan and Start buttons
             */
            mButtonAutoScan = (CheckableImageView) findViewById(R.id.button_auto_scan);
            findViewById(R.id.group_auto_scan).setOnClickListener(v -> toggleAutoScan());

            mButtonStartScan = findViewById(R.id.button_start_scan);
            findViewById(R.id.group_start_scan).setOnClickListener(v -> startScan(true));

            /*
             * Scanner sorting spinners
             */
            mSpinnerWifiListKind = (Spinner) findViewById(R.id.wifi_list_kind_spinner);
            mSpinnerWifiListSort = (Spinner) findViewById(R.id.wifi_list_sort_spinner);

            /*
             * Radar help link
             */
            mRadarHelpView = findViewById(R.id.button_radar_help);

            /*
             * Update visibility of stuff for selected page
             */
            updateForSelectedPage(currentViewMode);
        }
        // Changing the current item also calls onPageSelected, which stores the mode and updates
        // the toolbar visibility.
        mViewPager.setCurrentItem(currentViewMode);
    }

    /**
     * Acts only when the mode differs from the saved one, so picking the page already shown does
     * nothing.
     */
    private void switchViewMode(int newViewMode) {
        if (mSettings.viewMode != newViewMode) {
            mSettings.viewMode = newViewMode;
            initializeViewMode(newViewMode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from the settings screen and request 2 from the billing screen.
        if (requestCode == 1) {
            /*
             * Reload settings, update stuff
             */
            final int prevTheme = mSettings.theme;
            final boolean prevPureBlack = mSettings.pureBlack;

            mSettings.loadPreferences();

            // A theme change needs a new activity, so a fresh instance is started and this one
            // finishes. A pure-black change counts only when the previous theme was 1; with theme
            // 0 it does not restart.
            if (prevTheme != mSettings.theme || (prevTheme == 1 && prevPureBlack != mSettings.pureBlack)) {
                Toast.makeText(getApplicationContext(), R.string.theme_apply_toast, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, WifiControlActivity.class));
                finish();
            } else {
                // Without a theme change, the connector is rebuilt so it reads the new settings,
                // the pages are redrawn, and the menu is invalidated so the close item title
                // follows exitButton.
                mConnector.shutdown();
                mConnector = Connector.create(this);

                mPageCallbacks.onListUpdated(mSettings, mAPList);
                mPageCallbacks.onScanUpdated(mAPStateWatcher, mAPList);

                invalidateOptionsMenu();

                NotificationHelper.notifyFromParams(this, mSettings, mAPStateWatcher.getState());
            }
        } else if (requestCode == 2) {
            if (mBillingHandler != null) {
                APList.checkPurchase(this, mBillingHandler);
            }
        }
    }

    /**
     * The what value used by dialogs posting to mDialogHandler; arg1 says which dialog finished
     * and arg2 carries an extra choice.
     */
    static final int MSG_TYPE_DIALOG = 0x1234;

    /**
     * Uses this activity as its callback, so handleMessage runs on the main thread for every
     * message the dialogs post.
     */
    private Handler mDialogHandler = new Handler(this);

    @Override
    public boolean handleMessage(Message msg) {
        // After onDestroy every message is swallowed without touching dialogs or pages.
        if (mIsDestroyed) return true;

        // Each arg1 code removes its managed dialog, so the next showDialog builds it again with
        // the new item instead of reusing the old one.
        if (msg.what == MSG_TYPE_DIALOG) {
            final int dialogId = msg.arg1;

            if (dialogId == 102) {
                removeDialog(DIALOG_ID_ADD_NETWORK);
            } else if (dialogId == 303) {
                removeDialog(DIALOG_ID_ADV_DESC);
            } else if (dialogId == 203) {
                removeDialog(DIALOG_ID_ADV_ICON);
            } else if (dialogId == 403) {
                removeDialog(DIALOG_ID_ADV_PASSWORD);
            } else if (dialogId == 502) {
                removeDialog(DIALOG_ID_ADV_ADDRESS);
            } else if (dialogId == 603) {
                removeDialog(DIALOG_ID_ADV_PROXY);
            } else if (dialogId == 703) {
                removeDialog(DIALOG_ID_IBSS_UNSUPPORTED);

                // A nonzero arg2 turns off the ad-hoc message in both the stored preferences and
                // the live settings, then redraws the pages so it disappears at once.
                if (msg.arg2 != 0) {
                    final SharedPreferences prefs = getSharedPreferences("org.ixtero.WifiControl.Prefs", MODE_PRIVATE);

                    if (prefs != null) {
                        SharedPreferences.Editor ed = prefs.edit();

                        if (ed != null) {
                            ed.putBoolean("managerAdHocMessage", false);
                            ed.apply();
                        }
                    }

                    mSettings.adHocMessage = false;

                    mPageCallbacks.onListUpdated(mSettings, mAPList);
                    mPageCallbacks.onScanUpdated(mAPStateWatcher, mAPList);
                }
            } else if (dialogId == 803) {
                removeDialog(DIALOG_ID_ACTION);
            } else if (dialogId == 5000) {
                mPageCallbacks.onEnabledChanged(false);
            }
        }

        return true;
    }

    @Override
    public void onDlgAddNetwork(DlgAddNetwork dialog, APList.AddRequest addRequest) {
        // A negative id means the add failed; the dialog then stays open. On success the list
        // reloads and a scan starts without resetting the list.
        final int netId = mAPList.addNetwork(this, addRequest, mNetworkOptions);

        if (netId >= 0) {
            postUpdateLoadNetworks();
            startScan(false);

            DialogUtils.dismiss(dialog);
        }
    }

    @Override
    public void OnDlgNetworkAction(DlgNetworkAction dialog, DlgNetworkAction.ActionRequest actionRequest) {
        // The dialog closes only when the action succeeded; on failure onNetworkAction has already
        // shown a toast.
        if (onNetworkAction(actionRequest)) {
            DialogUtils.dismiss(dialog);
        }
    }

    @Override
    public void OnDlgNetworkIsReadOnly(DlgNetworkAction dialog, APList.Item item) {
        DialogUtils.dismiss(dialog);
        showNetworkIsReadOnlyDialog();
    }

    @Override
    public void OnDlgAdvPassword(DlgAdvPassword dialog, DlgAdvPassword.PasswordResult passwordResult) {
        // Nothing happens without a security controller, or when no known network matches the id,
        // SSID and security; in both cases the dialog stays open.
        final EapSecurityController config = passwordResult.controller;
        if (config != null) {
            final APList.Item current = passwordResult.item;
            final APList.Item existing = mAPList.findKnown(current.networkId, current.ssid, current.security);

            if (existing != null) {
                final APList.Item updated = mAPList.updateNetwork(existing.networkId, passwordResult.controller);
                if (updated != null) {
                    // The updated credentials are saved through WifiManager before a fresh scan
                    // and before the dialog closes.
                    mWifiManager.saveConfiguration();
                    startScan(false);
                    DialogUtils.dismiss(dialog);
                } else {
                    WifiUtils.showToast(this, R.string.error_config_net, current.ssid);
                }
            }
        }
    }

    @Override
    public void OnDlgAdvAddress(DlgAdvAddress dialog, DlgAdvAddress.AddressResult addressResult) {
        // The address is stored and, if this is the connected network, reapplied so it takes
        // effect now; the dialog closes in either case.
        mNetworkOptions.setIpConfig(addressResult.item, addressResult.address);

        if (isCurrentlyConnected(addressResult.item)) {
            WifiUtils.showToast(this, R.string.advanced_options_address_updating, addressResult.item.ssid);
            mNetworkOptions.resetIpConfig(addressResult.item, addressResult.address);
        }

        mPageCallbacks.onEnabledChanged(true);
        DialogUtils.dismiss(dialog);
    }


    @Override
    public void OnDlgAdvProxy(DlgAdvProxy dialog, DlgAdvProxy.ProxyResult proxyResult) {
        // Same order as the address case: store the proxy, reapply it if connected, refresh the
        // pages, close the dialog.
        mNetworkOptions.setProxy(proxyResult.item, proxyResult.proxy);

        if (isCurrentlyConnected(proxyResult.item)) {
            WifiUtils.showToast(this, R.string.advanced_options_proxy_updating, proxyResult.item.ssid);
            mNetworkOptions.resetProxy(proxyResult.item, proxyResult.proxy);
        }

        mPageCallbacks.onEnabledChanged(true);
        DialogUtils.dismiss(dialog);
    }

    @Override
    public void OnDlgAdvIcon(DlgAdvIcon dialog, APList.Item item, int icon, boolean forBSSID) {
        // A per-BSSID choice falls back to the SSID when the item has no BSSID.
        if (forBSSID && item.bssid != null) {
            mAdvancedOptions.setBssidIcon(item.bssid, icon);
        } else {
            mAdvancedOptions.setSsidIcon(item.ssid, icon);
        }

        mPageCallbacks.onEnabledChanged(true);
        DialogUtils.dismiss(dialog);
    }

    @Override
    public void OnDlgAdvDescription(DlgAdvDescription dialog, APList.Item item, String description, boolean forBSSID) {
        if (forBSSID && item.bssid != null) {
            mAdvancedOptions.setBssidDescription(item.bssid, description);
        } else {
            mAdvancedOptions.setSsidDescription(item.ssid, description);
        }

        mPageCallbacks.onEnabledChanged(true);

        // Home-screen widgets also show descriptions, so an update broadcast limited to this
        // package is sent.
        Intent updateIntent = new Intent("org.ixtero.WifiManager.UPDATE_WIDGETS_ACTION");
        updateIntent.setPackage(getPackageName());
        sendBroadcast(updateIntent);

        DialogUtils.dismiss(dialog);
    }

    /**
     * Context menus for list items are built and handled by the active pages through
     * mPageCallbacks.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        mPageCallbacks.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (mPageCallbacks.onMenuItemSelected(item)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater infl = getMenuInflater();

        infl.inflate(R.menu.main_activity_menu, menu);

        // The debug menu items are added only when BuildFlags reports a debug build.
        if (BuildFlags.isDebug()) {
            infl.inflate(R.menu.main_activity_menu_debug, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The buy-premium item is hidden and disabled once premium is known.
        final MenuItem premiumItem = menu.findItem(R.id.menu_buy_premium);
        if (premiumItem != null) {
            premiumItem.setVisible(!mBillingIsPremium);
            premiumItem.setEnabled(!mBillingIsPremium);
        }

        final MenuItem closeItem = menu.findItem(R.id.menu_close);
        if (closeItem != null) {
            // exitButton 0 means closing also turns Wi-Fi off, and the title says so; any other
            // value keeps Wi-Fi on.
            if (mSettings.exitButton == 0) {
                closeItem.setTitle(R.string.menu_disable_and_close);
            } else {
                closeItem.setTitle(R.string.menu_keep_and_close);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.menu_add_network:
                showDialog(DIALOG_ID_ADD_NETWORK);
                break;
            case R.id.menu_list:
                switchViewMode(0);
                break;
            case R.id.menu_radar:
                switchViewMode(1);
                break;
            // Without premium, backup and restore opens the billing screen with request 2, so
            // onActivityResult rechecks the purchase when it returns.
            case R.id.menu_backup_restore:
                if (!mBillingIsPremium) {
                    startActivityForResult(new Intent(this, ZBillingActivityV3.class), 2);
                } else {
                    startActivity(new Intent(this, BackupRestoreActivity.class));
                }
                break;
            case R.id.menu_buy_premium:
                if (!mBillingIsPremium) {
                    startActivityForResult(new Intent(this, ZBillingActivityV3.class), 2);
                }
                break;
            case R.id.menu_settings:
                startActivityForResult(new Intent(this, PrefsActivity.class), 1);
                break;
            case R.id.menu_about:
                showDialogAbout();
                break;
            case R.id.menu_change_log:
                showDialogChangeLog();
                break;
            // Debug reset clears the stored purchase and closes the screen, so the next launch
            // starts without it.
            case R.id.menu_debug_reset_license:
                APList.clearPurchase(this);
                finish();
                break;
            case R.id.menu_debug_purchase_screen:
                startActivityForResult(new Intent(this, ZBillingActivityV3.class), 2);
                break;
            case R.id.menu_close:
                // With exitButton 0, Wi-Fi is turned off before finishing, but only when it is
                // currently on.
                if (mSettings.exitButton == 0) {
                    if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
                        mWifiManager.setWifiEnabled(false);
                    }
                }
                finish();
                break;
            default:
                return false;
        }

        return true;
    }

    /*
     * Connector.ConnectorHost
     */
    @Override
    public Context connectorGetContext() {
        // The ConnectorHost methods give the connector its context, WifiManager, scan triggering
        // and state updates, so it never holds the activity type itself.
        return this;
    }

    @Override
    public WifiManager connectorGetWifiManager() {
        return mWifiManager;
    }

    @Override
    public void connectorStartScan(int delayMillis) {
        // Starts a scan right away without resetting the list; a failure shows the scan error
        // toast.
        startScan(false);
    }

    @Override
    public void connectorSetScanState(int networkId, String ssid) {
        // Tells the state watcher which network the connector is moving to, then refreshes the
        // pages.
        mAPStateWatcher.updateState(networkId, ssid);
        mPageCallbacks.onEnabledChanged(false);
    }

    @Override
    public void connectorUpdateNetworks() {
        postUpdateLoadNetworks();
    }

    /*
     * Override startActivity to catch a possible SecurityException
     * or ActivityNotFoundException.
     */
    @Override
    public void startActivity(Intent intent) {
        // Every startActivity call from this activity, including the restart after a theme change,
        // shows a toast instead of crashing on these two exceptions.
        try {
            super.startActivity(intent);
        } catch (SecurityException e) {
            WifiUtils.showToast(this, e.toString());
        } catch (ActivityNotFoundException e) {
            WifiUtils.showToast(this, e.toString());
        }
    }

    /*
     * NetworkLoader.LoadListener
     */

    @Override
    public void onNetworksLoaded(List<WifiConfiguration> configuredNetworks, List<ScanResult> scanResults) {
        // Called by NetworkLoader after each load; it rebuilds the list and may notify, then
        // resumes a connect that was waiting for the keystore.
        FileLogger.logInfo(TAG, "onNetworksLoaded");

        // Returns early when the list or watcher is missing, so a late load cannot rebuild from
        // half-built state.
        if (mAPList == null || mAPStateWatcher == null) {
            return;
        }

        if (mMarshCompat != null) {
            // MarshCompat learns whether the scan returned anything and whether an info dialog is
            // showing.
            mMarshCompat.update(scanResults != null && scanResults.size() != 0, haveVisibleDialogs());
        }

        // The list merges configured networks with scan results, using the current connection
        // state and settings.
        mAPList.rebuild(configuredNetworks, scanResults, mAPStateWatcher.getState(), mSettings);

        mPageCallbacks.onScanUpdated(mAPStateWatcher, mAPList);

        /*
         * If we have something new, play the sound and vibrate
         */
        if (mAPList.shouldNotify(mExcludeFilter)) {
            // Sound plays only when enabled and a ringtone is set. The player is reused through
            // reset. An IOException clears the ringtone, so later notifications skip sound until
            // settings are reloaded.
            if (mSettings.playSoundOpen && !TextUtils.isEmpty(mSettings.ringtone)) {
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                } else {
                    mMediaPlayer.reset();
                }

                try {
                    final Uri uri = Uri.parse(mSettings.ringtone);

                    mMediaPlayer.setDataSource(this, uri);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (IOException e) {
                    mSettings.ringtone = null;
                }
            }

            if (mSettings.vibrateOpen) {
                if (!mVibratorInitialized) {
                    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    mVibratorInitialized = true;
                }
                if (mVibrator != null) {
                    // A fixed 500 ms vibration, only when the setting is on and the service
                    // exists.
                    mVibrator.vibrate(500);
                }
            }
        }

        /*
         * See if we need to connect something
         */
        if (mDelayedKeystoreConnectId >= 0) {
            final String bssid = mDelayedKeystoreConnectBSSID;

            final APList.Item keystoreItem = mAPList.findKnown(mDelayedKeystoreConnectId, mDelayedKeystoreConnectSSID,
                    mDelayedKeystoreConnectSecurity);

            mDelayedKeystoreConnectId = -1;
            mDelayedKeystoreConnectSSID = null;
            mDelayedKeystoreConnectBSSID = null;
            mDelayedKeystoreConnectSecurity = -1;

            if (keystoreItem != null) {
                EapCompat eap = EapCompat.create();

                if (eap != null) {
                    if (eap.isKeystoreUnlocked()) {
                        initiateConnection(keystoreItem, bssid);
                    }
                }
            }
        }
    }

    /**
     * Returns false after showing a toast when the action fails, and true otherwise, which lets
     * the caller close the dialog. Disconnect and forget reload the list after succeeding.
     */
    boolean onNetworkAction(DlgNetworkAction.ActionRequest actionRequest) {
        APList.Item item = actionRequest.item;

        switch (actionRequest.action) {
            case DISCONNECT: {
                if (!mConnector.disconnectNetwork(item.networkId)) {
                    WifiUtils.showToast(this, R.string.error_disconnect_net, item.ssid);
                    return false;
                }
                postUpdateLoadNetworks();
                break;
            }
            case FORGET: {
                if (!mConnector.forgetNetwork(item.networkId)) {
                    WifiUtils.showToast(this, R.string.error_remove_net, item.ssid);
                    return false;
                }
                postUpdateLoadNetworks();
                break;
            }
            case CONNECT: {
                // A pending item with a security controller, as set up by onUpdateWifiState, gets
                // its credentials saved. The resulting id, SSID, known BSSID and creator are
                // copied back into the item before connecting.
                if (item.pending && actionRequest.securityController != null) {
                    final EapSecurityController controller = actionRequest.securityController;
                    /*
                     * Save the key back to the network and get the network id
                     */
                    final APList.Item newItem = mAPList.updateNetwork(item.networkId, controller);
                    if (newItem == null) {
                        WifiUtils.showToast(this, R.string.error_config_net, item.ssid);
                        return false;
                    }
                    item.networkId = newItem.networkId;
                    item.ssid = newItem.ssid;
                    item.knownBssid = newItem.knownBssid;
                    item.foreignCreator = newItem.foreignCreator;
                } else {
                    /*
                     * See if a known network matches this one, if so,
                     * use its network id
                     */
                    final APList.Item knownItem = mAPList.findKnownFor(item);
                    if (knownItem != null && knownItem.networkId >= 0) {
                        item.networkId = knownItem.networkId;
                    } else {
                        /*
                         * Unknown item, add it to the known networks
                         */
                        if (!item.skipConfigure) {
                            final int netId = mAPList.addNetworkToKnown(
                                    item.ssid,
                                    null,
                                    actionRequest.securityController,
                                    actionRequest.address,
                                    actionRequest.proxy,
                                    mNetworkOptions
                            );

                            if (netId < 0) {
                                WifiUtils.showToast(this, R.string.error_config_net, item.ssid);
                                return false;
                            }

                            item.networkId = netId;
                        }
                    }
                }

                // The forget-when-cycled choice is updated and saved before the connect starts.
                if (actionRequest.forgetWhenCycled != null) {
                    actionRequest.forgetWhenCycled.update(item.ssid, item.security, actionRequest.forgetWhenCycledChecked);
                    actionRequest.forgetWhenCycled.save();
                }

                initiateConnection(item, actionRequest.bssid);
                break;
            }
        }

        return true;
    }

    private final Runnable mEnableWifiTask = this::enableWifi;

    /**
     * The prompt cannot be cancelled: Yes posts the enable task, and No finishes the activity. The
     * dialog is kept in a field so onStop can dismiss it.
     */
    void displayWiFiEnableDialog() {
        FileLogger.logInfo(TAG, "Wifi is not enabled, prompting the user");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.dlg_response_yes, (dialog, id) -> {
            FileLogger.logInfo(TAG, "About to enable WiFi");
            mTaskHandler.post(mEnableWifiTask);
            dialog.cancel();
        })
                .setNegativeButton(R.string.dlg_response_no, (dialog, id) -> finish())
                .setMessage(R.string.wifi_disabled_msg)
                .setCancelable(false);

        mWifiEnableDialog = builder.create();
        mWifiEnableDialog.show();
    }

    /**
     * WifiApHelper.disableWifiAp runs before enabling. Any exception from setWifiEnabled counts as
     * failure, and the centred toast reports which of the two outcomes happened.
     */
    boolean enableWifi() {
        WifiApHelper.disableWifiAp(mWifiManager);

        boolean isEnabling = false;

        try {
            isEnabling = mWifiManager.setWifiEnabled(true);
        } catch (Exception e) {
            // ignore
        }

        Toast toast = Toast.makeText(WifiControlActivity.this,
                isEnabling ? R.string.enabling_wifi : R.string.error_enabling_wifi,
                Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return isEnabling;
    }

    /**
     * The manual scan button is disabled while auto scan runs, since the chain does the scanning.
     * For example, with isEnabled true and auto scan on, the auto button is enabled and checked,
     * and the start button is disabled.
     */
    void updateScanButtonState(boolean isEnabled) {
        mButtonAutoScan.setEnabled(isEnabled);
        mButtonAutoScan.setChecked(mAutoScanEnabled);
        mButtonStartScan.setEnabled(isEnabled && !mAutoScanEnabled);

        mSpinnerWifiListKind.setEnabled(isEnabled);
        mSpinnerWifiListSort.setEnabled(isEnabled);
    }

    /**
     * Flips auto scan with a toast and refreshes the buttons so the checked state and the start
     * button follow.
     */
    void toggleAutoScan() {
        if (mAutoScanEnabled) {
            WifiUtils.showToast(this, R.string.auto_scan_stopped);

            mAutoScanEnabled = false;
            stopAutoScan();
        } else {
            WifiUtils.showToast(this, R.string.auto_scan_started);

            mAutoScanEnabled = true;
            startAutoScan();
        }

        updateScanButtonState(true);
    }

    /**
     * Pending ticks are removed first so repeated calls never run two chains. The first scan comes
     * after autoInterval seconds, not at once; for example, 15 gives 15000 ms. The wake lock has
     * no timeout and stays held until stopAutoScan.
     */
    void startAutoScan() {
        mTaskHandler.removeCallbacks(mUpdateTimeTask);
        mTaskHandler.postDelayed(mUpdateTimeTask, mSettings.autoInterval * 1000);

        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Clears the in-progress flag as well, so a restarted chain scans on its first tick.
     */
    void stopAutoScan() {
        mAutoScanInProgress = false;

        mTaskHandler.removeCallbacks(mUpdateTimeTask);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private final Runnable mUpdateTimeTask = this::onNextAutoScan;

    /**
     * Each run reposts itself, forming a chain at autoInterval seconds; an interval of 10
     * gives 10000 ms between runs. A new scan is skipped while the previous one has not yet
     * delivered results, but the chain keeps going. If starting a scan fails, nothing is reposted
     * and the chain stops until auto scan is started again.
     */
    boolean onNextAutoScan() {
        if (!mAutoScanInProgress) {
            if (!startScan(false)) {
                return false;
            }
        }
        mAutoScanInProgress = true;
        mTaskHandler.postDelayed(mUpdateTimeTask, mSettings.autoInterval * 1000);

        return true;
    }

    /**
     * Called with false from onStart and with true 500 ms after getScanResultsAfterEnabling. It
     * reloads networks, then picks one of several paths: keep auto scan going, turn it on when
     * startScanAuto is set, run a silent scan after enabling, or run a list-resetting scan that
     * shows a toast on failure.
     */
    void startupIsComplete(boolean delayed) {
        FileLogger.logInfo(TAG, "startupIsComplete: delayed = %b", delayed);

        if (mAPStateWatcher != null) {
            postUpdateLoadNetworks();
        }

        if (mAutoScanEnabled) {
            startAutoScan();
        } else {
            if (mSettings.startScanAuto) {
                mAutoScanEnabled = true;

                WifiUtils.showToast(this, R.string.auto_scan_started);

                startAutoScan();
                updateScanButtonState(true);
            } else if (delayed) {
                startScanSilent(false);
            } else {
                startScan(true);
            }
        }
    }

    /**
     * Same as startScanSilent, plus an error toast when the scan could not start.
     */
    boolean startScan(boolean resetList) {
        if (startScanSilent(resetList)) {
            return true;
        }
        WifiUtils.showToast(this, R.string.scan_start_error);
        return false;
    }

    /**
     * Returns whether a scan or a source load started; onNextAutoScan stops its chain on false.
     */
    boolean startScanSilent(boolean resetList) {
        FileLogger.logInfo(TAG, "startScanSilent, reset = %b", resetList);

        /*
         * Notify scan state watcher, before sending the scan
         */
        if (resetList) {
            // The watcher is told before the scan is sent, so it can expect the coming results.
            FileLogger.logInfo(TAG, "reset the network list");
            mAPStateWatcher.checkExpectedScan();
        }

        /*
         * If a network source is present, load its results instead of scanning
         */
        NetworkSource source = NetworkSource.getInstance();
        // When a NetworkSource instance exists, it stands in for the radio: the list and state are
        // rebuilt from it and the pages refreshed. The method returns true without calling
        // WifiManager or showing progress.
        if (source != null) {
            mAPList.reset(source);
            mAPStateWatcher.updateFromRadio(source, this);

            mPageCallbacks.onScanUpdated(mAPStateWatcher, mAPList);
            return true;
        }

        // Finally, start the scan

        boolean ok = mWifiManager.startScan();

        FileLogger.logInfo(TAG, "WifiManager.startScan returned %b", ok);

        /*
         * Show progress while the scan is running
         */
        if (ok) {
            // Progress is shown only when the platform accepted the scan; processScanResults hides
            // it again.
            mViewProgress.show();
        }

        return ok;
    }

    /*
     * BroadCast Receivers for WiFi Scans
     */
    private class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.logInfo(TAG, "() ScanResultReceiver: " + intent.getAction());
            onScanResults(intent);
        }
    }

    /**
     * Runs 250 ms after the first state update once Wi-Fi comes on. It processes whatever results
     * exist, then starts the delayed startup 500 ms later, about 750 ms after that update.
     */
    void getScanResultsAfterEnabling() {
        FileLogger.logInfo(TAG, "getScanResultsAfterEnabling");

        updateScanButtonState(true);

        processScanResults();

        /*
         * Initiate a scan after a short delay
         */
        mTaskHandler.postDelayed(mStartupInitiateScanTimeTask, 500);
    }

    private final Runnable mStartupGetResultsTimeTask = this::getScanResultsAfterEnabling;

    private final Runnable mStartupInitiateScanTimeTask = () -> startupIsComplete(true);

    /**
     * The watcher is told results arrived before the list is reloaded.
     */
    void onScanResults(Intent intent) {
        FileLogger.logInfo(TAG, "onScanResults: %s", intent);

        /*
         * Notify scan state watcher that scan results have arrived
         */
        mAPStateWatcher.checkExpectedScan();
        processScanResults();
    }

    void processScanResults() {
        FileLogger.logInfo(TAG, "processScanResults");

        // Clearing the flag lets the next auto-scan tick start a new scan.
        mAutoScanInProgress = false;

        if (!mAutoScanEnabled) {
            // The exclude filter is switched on whenever results arrive while auto scan is off.
            mExcludeFilter.enabled = true;
        }

        mViewProgress.hide();

        /*
         * Update the UI
         */
        postUpdateLoadNetworks();

        FileLogger.logInfo(TAG, "processScanResults new APStateWatcher state = [%s]",
                mAPStateWatcher.getState());
    }

    /**
     * Every refresh path ends here; the loaded data comes back through onNetworksLoaded.
     */
    void postUpdateLoadNetworks() {
        FileLogger.logInfo(TAG, "postUpdateLoadNetworks");
        mNetworkLoader.load();
    }

    /**
     * Two fixed pages, list at 0 and radar at 1. Each page gets its panel while instantiated and
     * is registered with mPageCallbacks so it receives list, scan and ad updates.
     */
    private class PageAdapter extends PagerAdapter {
        private WifiControlCallbacks listPage;
        private WifiControlCallbacks radarPage;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WifiControlCallbacks callbacks = null;
            View page = null;

            switch (position) {
                case 0:
                    if (listPage == null) {
                        listPage = callbacks = new WifiListSpinnerPanel();
                        page = mViewPagerListView;
                    }
                    break;

                case 1:
                    if (radarPage == null) {
                        radarPage = callbacks = new ScanRadarPanel();
                        page = mViewPagerRadarView;
                    }
                    break;
            }

            // A position outside 0 to 1, or one that is already instantiated, leaves callbacks
            // null and throws.
            if (callbacks == null) {
                throw new IllegalArgumentException("Illegal view position / instantiation");
            }

            // A newly attached panel is given the current list, ad and scan state at once, so a
            // page created late is not blank.
            callbacks.attach(WifiControlActivity.this, page);
            mPageCallbacks.addCallbacks(callbacks);

            /*
             * Ensure that the data and ads are up-to-date
             */
            callbacks.onListUpdated(mSettings, mAPList);

            if (mIsAdsEnabled && mAdHelper != null && mNativeAdRenderer != null) {
                callbacks.onWifiEvent(mNativeAdRenderer);
            }

            callbacks.onScanUpdated(mAPStateWatcher, mAPList);

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            WifiControlCallbacks callbacks = null;

            switch (position) {
                case 0:
                    if (listPage != null) {
                        callbacks = listPage;
                        listPage = null;
                    }
                    break;

                case 1:
                    if (radarPage != null) {
                        callbacks = radarPage;
                        radarPage = null;
                    }
                    break;
            }

            // Only the panel is unregistered and forgotten; the page view stays in the layout for
            // the next instantiateItem.
            if (callbacks != null) {
                mPageCallbacks.removeCallbacks(callbacks);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The chosen page is stored in settings viewMode so it is the page shown on the next start;
     * other positions change nothing.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                mSettings.viewMode = position;
                break;
            case 1:
                mSettings.viewMode = position;
                break;
        }

        updateForSelectedPage(position);
    }

    /**
     * The list page shows the kind and sort spinners, and the radar page shows the help button
     * instead.
     */
    private void updateForSelectedPage(int position) {
        switch (position) {
            case 0:
                mSpinnerWifiListKind.setVisibility(View.VISIBLE);
                mSpinnerWifiListSort.setVisibility(View.VISIBLE);
                mRadarHelpView.setVisibility(View.GONE);
                break;
            case 1:
                mSpinnerWifiListKind.setVisibility(View.GONE);
                mSpinnerWifiListSort.setVisibility(View.GONE);
                mRadarHelpView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A connect put off until the keystore is unlocked; an id of -1 means none is pending.
     * initiateConnection sets these fields and onNetworksLoaded consumes them.
     */
    private String mDelayedKeystoreConnectSSID;
    private int mDelayedKeystoreConnectId = -1;
    private int mDelayedKeystoreConnectSecurity;
    private String mDelayedKeystoreConnectBSSID;

    /**
     * Any earlier pending keystore connect is cancelled first. If the network needs the keystore
     * and it is locked, an unlock is requested and the target recorded, and the connect resumes on
     * a later onNetworksLoaded.
     */
    void initiateConnection(APList.Item item, String bssid) {
        mDelayedKeystoreConnectId = -1;
        mDelayedKeystoreConnectSSID = null;
        mDelayedKeystoreConnectBSSID = null;
        mDelayedKeystoreConnectSecurity = -1;

        if (item.usesKeystore || EapCompat.usesKeystoreCert(item.config)) {
            EapCompat eap = EapCompat.create();

            if (eap != null && !eap.isKeystoreUnlocked()) {
                eap.unlockCredentials(this);

                mDelayedKeystoreConnectId = item.networkId;
                mDelayedKeystoreConnectSSID = item.ssid;
                mDelayedKeystoreConnectBSSID = bssid;
                mDelayedKeystoreConnectSecurity = item.security;

                return;
            }
        }

        // The best-network switcher's timers are reset before every connect started here.
        BestNetworkSwitcher switcher = BestNetworkSwitcher.getInstance(this);
        switcher.resetLastTimes();

        FileLogger.logInfo(TAG, "Connecting to %d, %s, %s", item.networkId, item.ssid, bssid);

        // With a BSSID, the connect goes through connectWithBssid inside the callback, which
        // ignores its result arguments. When the device is already on this network id,
        // disconnectNetworkAsync runs first and the BSSID connect follows when it reports back.
        // Otherwise the callback is run at once.
        if (bssid != null) {
            final Connector connector = mConnector;

            Connector.ConnectCallback callback = (success, reason) -> {
                if (!connector.connectWithBssid(item.networkId, item.knownBssid, item.foreignCreator, item.ssid, bssid)) {
                    WifiUtils.showToast(WifiControlActivity.this, R.string.error_connect_net, item.ssid);
                }
            };

            WifiInfo info = mWifiManager.getConnectionInfo();
            if (info != null && info.getNetworkId() == item.networkId) {
                FileLogger.logInfo(TAG, "Disconnecting first to connect to different bssid");
                mConnector.disconnectNetworkAsync(item.networkId, callback);
            } else {
                callback.onDone(true, 0);
            }
        } else {
            // Without a BSSID, the connector picks the access point by network id alone.
            if (!mConnector.connectToNetwork(item.networkId, item.ssid)) {
                WifiUtils.showToast(this, R.string.error_connect_net, item.ssid);
            }
        }
    }

    /*
     * Back up, for premium users only
     */
    void triggerBackup() {
        if (mBillingIsPremium) {
            BackupHelper.requestBackup(this);
        }
    }

    /**
     * A single RestorePurchase is created lazily and reused; each call starts it again.
     */
    void startRestorePurchase() {
        if (mBillingRestorePurchase == null) {
            mBillingRestorePurchase = new RestorePurchase(this);
        }
        mBillingRestorePurchase.start();
    }


    /**
     * Restored advanced options and forget-when-cycled changes both reload the list; a restored
     * purchase reruns the check with the billing callback.
     */
    void onLocalBroadcastAction(String action) {
        switch (action) {
            case "actionAdvancedRestored":
                postUpdateLoadNetworks();
                break;
            case "actionPurchaseRestored":
                APList.checkPurchase(this, mBillingHandler);
                break;
            case "actionForgetWhenCycled":
                postUpdateLoadNetworks();
                break;
            default:
                break;
        }
    }

    /**
     * After setting premium, ads are checked again for premium users. If they are then off, the
     * helper is destroyed and the pages get null so the native ad disappears; if they stay on,
     * nothing changes.
     */
    void onBillingIsPremium() {
        setTitle(R.string.app_name_premium);
        mBillingIsPremium = true;

        mIsAdsEnabled = AdHelper.isAdsEnabled(true);

        if (!mIsAdsEnabled) {
            if (mAdHelper != null) {
                mAdHelper.onDestroy();
                mAdHelper = null;
            }
            if (mNativeAdRenderer != null) {
                mNativeAdRenderer = null;
                mPageCallbacks.onWifiEvent(null);
            }
        }
    }

    @Override
    public void onUpdateWifiState(APState apState) {
        FileLogger.logInfo(TAG, "onUpdateWifiState: state = %s, startupDone = %b, wifiEnabled = %b",
                apState, mStartupDone, mWifiManager.isWifiEnabled());

        // Normal path, taken once startup is done or whenever Wi-Fi is off. The levels and pages
        // update first, then a few state codes trigger extra work.
        if (mStartupDone || !mWifiManager.isWifiEnabled()) {
            mAPList.updateLevels(apState);
            mPageCallbacks.onStateChanged(this, apState);

            switch (apState.state) {
                case 15:
                    // State 15 reloads only when it is newly entered, not on repeats, and also
                    // tells the ad helper.
                    if (apState.previousState != 15) {
                        postUpdateLoadNetworks();
                    }

                    if (mIsAdsEnabled && mAdHelper != null) {
                        mAdHelper.onNetworkConnected();
                    }
                    break;

                case 16:
                    postUpdateLoadNetworks();
                    break;

                case 13: {
                    // A missing id is looked up by SSID. For example, networkId -1 with a known
                    // SSID whose network has id 4 gives 4. That network is disabled and its action
                    // dialog reopened with the item marked pending, so a connect from the dialog
                    // saves new credentials.
                    if (apState.networkId < 0 && apState.ssid != null) {
                        if (mAPList != null) {
                            apState.networkId = mAPList.findNetworkId(apState.ssid);
                        }
                    }

                    if (apState.networkId >= 0) {
                        mWifiManager.disableNetwork(apState.networkId);

                        APList.Item item = mAPList.getKnownItem(apState.networkId);
                        if (item != null) {
                            item.pending = true;
                            showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ACTION);
                        }
                    }
                    break;
                }

                case 10:
                    postUpdateLoadNetworks();
                    break;
            }
        } else {
            // First state update after Wi-Fi came on during startup: the flag is set and the
            // controls enabled, and results are fetched 250 ms later through
            // getScanResultsAfterEnabling.
            mStartupDone = true;
            FileLogger.logInfo(TAG, "mStartupDone = false, posted mStartupGetResultsTimeTask");

            updateScanButtonState(true);

            mTaskHandler.postDelayed(mStartupGetResultsTimeTask, 250);
        }
    }

    @Override
    public void onReloadNetworks() {
        postUpdateLoadNetworks();
    }

    @Override
    public void onExpectedScanCleared() {
        // The pages are refreshed when the expected-scan mark clears.
        mPageCallbacks.onEnabledChanged(false);
    }

    /**
     * The pages are notified only when the renderer object changes, so repeated reports of the
     * same ad are ignored.
     */
    private void onNativeAdChange(AdHelper.NativeAdRenderer renderer) {
        FileLogger.logInfo(TAG, "onNativeAdChange: %s", renderer);
        if (mNativeAdRenderer != renderer) {
            mNativeAdRenderer = renderer;
            mPageCallbacks.onWifiEvent(mNativeAdRenderer);
        }
    }

    private final Runnable mDuplicateNamesTask = this::showHasDuplicateNetworks;

    /**
     * The first report sets mIsEasyModeNeeded and tries to prompt; later reports do nothing here,
     * and retries come from onDismiss.
     */
    private void showHasDuplicateNetworks() {
        if (!mIsEasyModeNeeded) {
            mIsEasyModeNeeded = true;
            showHasDuplicateNetworksImpl();
        }
    }

    /**
     * The prompt appears only when the activity is alive, easy mode is off, it was not shown yet,
     * no info dialog is up, and settings allow it. The flag is set before showing, so it appears
     * at most once.
     */
    private void showHasDuplicateNetworksImpl() {
        if (!mIsDestroyed
                && !mSettings.easyMode
                && !mIsEasyModePrompted
                && !haveVisibleDialogs()
                && mSettings.shouldPromptEasyMode()) {
            mIsEasyModePrompted = true;
            showDialog(DIALOG_ID_DUPLICATE_NETWORKS);
        }
    }

    /**
     * Both buttons share one handler, which tells them apart by the button id.
     */
    private Dialog createHasDuplicateNetworks() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.easy_mode);
        builder.setMessage(R.string.easy_mode_dialog_prompt);
        builder.setPositiveButton(R.string.dlg_response_yes, (dialog, id) ->
                onHasDuplicateNetworksChoice(dialog, id));
        builder.setNegativeButton(R.string.dlg_response_no, (dialog, id) ->
                onHasDuplicateNetworksChoice(dialog, id));

        return builder.create();
    }

    /**
     * The answer is recorded in settings either way; Yes also turns easy mode on and redraws the
     * scan view.
     */
    private void onHasDuplicateNetworksChoice(DialogInterface dialog, int id) {
        final boolean isPrepared = id == DialogInterface.BUTTON_POSITIVE;

        mSettings.markEasyModePrompted(isPrepared);

        if (isPrepared) {
            mSettings.easyMode = true;
            mPageCallbacks.onScanUpdated(mAPStateWatcher, mAPList);
        }
    }
}
