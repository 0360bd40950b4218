/*
 * Lets the user set up a home-screen widget for one Wi-Fi network: it reads the widget id from the
 * launching intent, makes sure Wi-Fi is on, lists known and scanned networks in a spinner, and on
 * Create saves the chosen network, style, alpha and optional description under that widget id.
 * Wi-Fi broadcasts reach the activity through a nested receiver. An enabled event triggers a first
 * load plus a scan, and each scan-results event triggers a reload through NetworkLoader, whose
 * callback rebuilds the spinner list. The result stays canceled unless createWidget finishes with
 * RESULT_OK and the widget id.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixtero.WifiManager.alpha.AlphaController;
import org.ixtero.WifiManager.fonts.BackupHelper;

/**
 * Configuration activity for AP State widget.
 */
public class ApStateWidgetConfigActivity extends Activity
        implements AdapterView.OnItemSelectedListener, CheckBox.OnCheckedChangeListener, NetworkLoader.LoadListener {

    /**
     * Holds the id from EXTRA_APPWIDGET_ID; when the extra is absent it stays INVALID_APPWIDGET_ID
     * and onCreate stops before inflating the layout.
     */
    private int mAppWidgetId;

    private TextView mTextError;
    private ViewGroup mSpinnerViewGroup;
    private ViewGroup mEnablingViewGroup;
    private Spinner mNetworkListSpinner;
    private NetworkListAdapter mNetworkListAdapter;
    private NetworkItem mSelectedItem;
    private CheckBox mCheckShowDescription;
    private EditText mEditDescription;
    private Button mButtonCreate;
    private StyleSpinner mSpinnerStyle;
    private AlphaController mAlphaController;

    private WifiManager mWifiManager;
    private WifiStateReceiver mWifiReceiver;
    private NetworkLoader mNetworkLoader;

    private boolean mIsWaitingForEnabled;
    /**
     * Set on the first list update so the connected network is preselected once; later reloads
     * from scan results leave the user's selection alone.
     */
    private boolean mNetworkListInitDone;

    private AdvancedOptions mAdvancedOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any check so that every early return below leaves the widget host with a
        // canceled result.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);
        // When checkPurchase returns false, onCreate returns with no content view and without
        // finishing; the callback passed here does nothing.
        if (!APList.checkPurchase(this, new Callback() {
            @Override
            public void call() {
                // Do nothing
            }
        })) {
            return;
        }

        // Find the widget id from the intent.
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If we have no valid widget id, then we can't proceed (and don't want to).
        if (mAppWidgetId <= AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        setContentView(R.layout.apstate_widget_config_activity);

        mTextError = findViewById(R.id.apstate_widget_error_text);
        mSpinnerViewGroup = findViewById(R.id.apstate_widget_config_spinner_group);
        mEnablingViewGroup = findViewById(R.id.apstate_widget_config_enabling_group);
        mNetworkListSpinner = findViewById(R.id.apstate_widget_spinner_network_list);
        mCheckShowDescription = findViewById(R.id.apstate_widget_config_show_description);
        mEditDescription = findViewById(R.id.apstate_widget_config_description);
        mButtonCreate = findViewById(R.id.apstate_widget_button_create);

        mCheckShowDescription.setOnCheckedChangeListener(this);
        // The listener only reacts to later changes, so the field's enabled state is synced with
        // the checkbox's initial state here.
        mEditDescription.setEnabled(mCheckShowDescription.isChecked());

        mAlphaController = AlphaController.create(this);
        mSpinnerStyle = (StyleSpinner) findViewById(R.id.widget_style_spinner);
        mSpinnerStyle.setStyleMode(true, true, false);
        mSpinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the style spinner disables the alpha controls; any other position
                // enables them.
                mAlphaController.setControlsEnabled(position != 0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mNetworkListAdapter = new NetworkListAdapter(this);
        // The spinner stays disabled until updateNetworkList receives a non-empty list; until then
        // the adapter shows a single loading row.
        mNetworkListSpinner.setEnabled(false);
        mNetworkListSpinner.setAdapter(mNetworkListAdapter);
        mNetworkListSpinner.setOnItemSelectedListener(this);

        mButtonCreate.setOnClickListener(view -> createWidget());

        mWifiManager = WifiUtils.getWifiManager(this);
        // This return comes before the receiver is registered and before mAdvancedOptions is set,
        // so onDestroy finds mWifiReceiver null and skips unregistering.
        if (mWifiManager == null) {
            setErrorState(R.string.apstate_widget_config_no_wifi_manager);
            return;
        }

        mWifiReceiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiReceiver, filter);

        // Three cases: already enabled loads and scans now; enabling only waits for the broadcast;
        // any other state asks Wi-Fi to turn on and waits for the enabled broadcast.
        int state = mWifiManager.getWifiState();
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            loadNetworksAndStartScan();
        } else if (state != WifiManager.WIFI_STATE_ENABLING) {
            mIsWaitingForEnabled = true;
            // On special devices the enabling view is shown even when setWifiEnabled returns
            // false.
            if (mWifiManager.setWifiEnabled(true) || WifiUtils.isSpecialDevice()) {
                setEnablingState();
            } else {
                setErrorState(R.string.error_enabling_wifi);
            }
        } else {
            // Already enabling: only the enabled broadcast is awaited.
            mIsWaitingForEnabled = true;
        }

        mAdvancedOptions = AdvancedOptions.getInstance(this);
    }

    /**
     * The item is null while the adapter shows only its loading or no-networks row, which keeps
     * Create disabled. For a real network, any typed description is replaced by the stored one or
     * cleared.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedItem = (NetworkItem) parent.getItemAtPosition(position);
        mButtonCreate.setEnabled(mSelectedItem != null);
        if (mSelectedItem != null) {
            String existingDescription = getExistingDescription(mSelectedItem);
            if (!TextUtils.isEmpty(existingDescription)) {
                mEditDescription.setText(existingDescription);
            } else {
                mEditDescription.setText(null);
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        mButtonCreate.setEnabled(false);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mEditDescription.setEnabled(isChecked);
    }

    /**
     * Callback from NetworkLoader with the configured and scanned lists; each load replaces the
     * spinner contents.
     */
    @Override
    public void onNetworksLoaded(List<WifiConfiguration> configuredNetworks, List<ScanResult> results) {
        updateNetworkList(configuredNetworks, results);
    }

    @Override
    protected void onDestroy() {
        // Both the receiver and the loader may be null when onCreate returned early, hence the
        // checks.
        super.onDestroy();
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        if (mNetworkLoader != null) {
            mNetworkLoader.stop();
            mNetworkLoader = null;
        }
    }

    /**
     * Shows the error text in place of the spinner group; the enabling group is left as it is.
     */
    private void setErrorState(int error) {
        mSpinnerViewGroup.setVisibility(View.GONE);
        mTextError.setVisibility(View.VISIBLE);
        mTextError.setText(error);
    }

    private void setEnablingState() {
        mSpinnerViewGroup.setVisibility(View.GONE);
        mEnablingViewGroup.setVisibility(View.VISIBLE);
        if (WifiUtils.isSpecialDevice()) {
            // On special devices the spinner group comes back after 5 seconds whether or not the
            // enabled broadcast has arrived; posting on the view runs this on the UI thread.
            mSpinnerViewGroup.postDelayed(() -> {
                mSpinnerViewGroup.setVisibility(View.VISIBLE);
                mEnablingViewGroup.setVisibility(View.GONE);
            }, 5000L);
        }
    }

    private void onWifiIsEnabled() {
        // The flag is set only when this activity asked for Wi-Fi to be turned on or found it
        // turning on, so the load runs once and later enable broadcasts are ignored.
        if (mIsWaitingForEnabled) {
            mIsWaitingForEnabled = false;
            mTextError.setVisibility(View.GONE);
            mEnablingViewGroup.setVisibility(View.GONE);
            mSpinnerViewGroup.setVisibility(View.VISIBLE);
            loadNetworksAndStartScan();
        }
    }

    /**
     * Reloads the list on each scan-results broadcast without starting a new scan.
     */
    private void onWifiScanResults() {
        loadNetworks();
    }

    private void loadNetworksAndStartScan() {
        loadNetworks();
        mWifiManager.startScan();
    }

    private void loadNetworks() {
        // Created lazily and reused, so every reload goes through one loader, which onDestroy
        // stops.
        if (mNetworkLoader == null) {
            mNetworkLoader = new NetworkLoader(this, false, this);
        }
        mNetworkLoader.load();
    }

    /**
     * Merges configured and scanned networks through APList, takes its items for the current
     * connection state, sorts them with ACTIVE_FIRST_BY_NAME and maps each to a NetworkItem. The
     * copied fields keep the adapter's names: secured holds item.live and securityIcon holds
     * item.level, which getView passes to signalIconRes.
     */
    private void updateNetworkList(List<WifiConfiguration> configuredNetworks, List<ScanResult> scannedNetworks) {
        APList all = new APList(this);
        all.rebuild(configuredNetworks, scannedNetworks, null, null);

        APState current = new APState();
        current.refreshState(mWifiManager);
        List<APList.Item> items = all.getItems(current, null, false);
        Collections.sort(items, APList.ACTIVE_FIRST_BY_NAME);

        List<NetworkItem> networks = new ArrayList<NetworkItem>();
        int index = -1;
        for (APList.Item item : items) {
            NetworkItem newItem = new NetworkItem();
            newItem.ssid = item.ssid;
            newItem.bssid = item.bssid;
            newItem.security = item.security;
            newItem.itemId = item.sortKey;
            newItem.secured = item.live;
            newItem.securityIcon = item.level;

            // Only the first item whose networkId equals the current one is marked connected; when
            // current.networkId is -1, no item is marked and nothing is preselected.
            if (index < 0 && current.networkId >= 0 && current.networkId == item.networkId) {
                index = networks.size();
            }
            networks.add(newItem);
        }
        if (index >= 0) {
            networks.get(index).connected = true;
        }
        mNetworkListSpinner.setEnabled(!networks.isEmpty());
        mNetworkListAdapter.setItems(networks);
        // Preselection happens only on the first update and only when a connected item was found;
        // setSelection with animate false just jumps to the row.
        if (!mNetworkListInitDone) {
            mNetworkListInitDone = true;
            if (index >= 0) {
                mNetworkListSpinner.setSelection(index, false);
            }
        }
    }

    /**
     * Looks up a stored description by SSID first and falls back to the BSSID, returning the first
     * non-null one or null.
     */
    private String getExistingDescription(NetworkItem item) {
        if (!TextUtils.isEmpty(item.ssid)) {
            String desc = AdvancedOptions.getDescription(mAdvancedOptions.resolveOption(item.ssid, null));
            if (desc != null) {
                return desc;
            }
        }
        if (!TextUtils.isEmpty(item.bssid)) {
            String desc = AdvancedOptions.getDescription(mAdvancedOptions.resolveOption((String) null, item.bssid));
            if (desc != null) {
                return desc;
            }
        }
        return null;
    }

    private void createWidget() {
        ApWidgetState state = new ApWidgetState();
        state.style = mSpinnerStyle.getSelectedValue();
        state.networkSsid = mSelectedItem.ssid;
        state.securityCode = mSelectedItem.security;
        state.showDescription = mCheckShowDescription.isChecked();
        state.alpha = mAlphaController.getAlpha();
        // The widget state is saved under the widget id before the description is written.
        state.save(this, mAppWidgetId);

        if (state.showDescription) {
            // The description is stored per SSID only when trimToNull yields a non-null value that
            // differs from the one already stored for that SSID; a backup is requested only when
            // savePrefs returns true.
            String description = WifiUtils.trimToNull(mEditDescription.getText());
            String existingDescription = !TextUtils.isEmpty(mSelectedItem.ssid) ?
                    AdvancedOptions.getDescription(mAdvancedOptions.resolveOption(mSelectedItem.ssid, null)) : null;
            if (description != null && !description.equals(existingDescription)) {
                mAdvancedOptions.setSsidDescription(mSelectedItem.ssid, description);
                if (mAdvancedOptions.savePrefs()) {
                    BackupHelper.requestBackup(this);
                }
            }
        }

        // The refreshed widget is built from the same state object that was just saved.
        ApStateWidget.refreshWidget(this, state, mAppWidgetId);

        Intent resultValue = new Intent();
        // The host expects the widget id back in the OK result to confirm placement.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(Activity.RESULT_OK, resultValue);
        finish();
    }

    /**
     * Flat row model built by updateNetworkList; connected is set afterwards on at most one item.
     */
    private static class NetworkItem {
        String ssid;
        String bssid;
        int security;
        long itemId;
        boolean secured;
        boolean connected;
        int securityIcon;
    }

    private static class NetworkListAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private List<NetworkItem> items;

        NetworkListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        void setItems(List<NetworkItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null or empty list still reports one row so the spinner can show a loading or
            // no-networks placeholder; for that row getItem returns null and getItemId returns 0.
            return items == null || items.isEmpty() ? 1 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null || items.isEmpty() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items == null || items.isEmpty() ? 0L : items.get(position).itemId;
        }

        /**
         * Ids come from the APList item's sortKey copied into itemId.
         */
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every branch below sets the visibility of both views to clear
            // state left by an earlier row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apstate_list_item, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.apstate_list_item_image);
            TextView text = (TextView) convertView.findViewById(R.id.apstate_list_item_ssid);
            if (items == null) {
                image.setVisibility(View.GONE);
                text.setText(R.string.widget_loading);
                text.setVisibility(View.VISIBLE);
            } else if (items.isEmpty()) {
                image.setVisibility(View.GONE);
                text.setText(R.string.error_no_networks);
                text.setVisibility(View.VISIBLE);
            } else {
                NetworkItem item = items.get(position);
                // The connected icon wins over the signal icon; rows whose secured flag is false
                // show no image.
                if (item.connected) {
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.apstate_icon_connected);
                } else if (item.secured) {
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(WifiUtils.signalIconRes(item.securityIcon));
                } else {
                    image.setVisibility(View.GONE);
                }
                text.setText(item.ssid);
                text.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    private static class WifiStateReceiver extends BroadcastReceiver {

        /**
         * Strong reference to the activity; the receiver is unregistered in onDestroy.
         */
        private final ApStateWidgetConfigActivity activity;

        WifiStateReceiver(ApStateWidgetConfigActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Wi-Fi state changes are sticky, so registering delivers the last state at once;
            // skipping that delivery leaves the current state to onCreate, which has already
            // handled it.
            if (action == null || isInitialStickyBroadcast()) {
                return;
            }
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to disabled, so it never triggers a load.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    activity.onWifiIsEnabled();
                }
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                activity.onWifiScanResults();
            }
        }
    }
}
