/*
 * Lets the user order, add, edit and remove entries of the best-network priority list, each entry
 * being a network name plus a signal level. The list is loaded through BestNetworkSwitcher, gets a
 * sentinel add row appended at its end, and is shown by NetworkListAdapter. Drag callbacks from
 * the list view reorder the list in place, and ItemEditDialog reports edits back through
 * onItemEditAccept and onItemEditDelete. Known network names come from NetworkLoader: until
 * onNetworksLoaded has run, taps open no dialog, and a dialog saved across recreation is only
 * reopened then. The list, minus the sentinel, is written back when the activity finishes.
 */
package org.ixtero.WifiManager.best;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixtero.WifiManager.FileLogger;
import org.ixtero.WifiManager.NetworkLoader;
import org.ixtero.WifiManager.R;
import org.ixtero.WifiManager.AppSettings;
import org.ixtero.WifiManager.WifiUtils;
import org.ixtero.WifiManager.compat.ActionBarCompat;
import org.ixtero.WifiManager.fonts.BackupHelper;

public class BestNetworkPriorityListActivity extends Activity implements NetworkLoader.LoadListener {
    private static final String TAG = "BestNetworkPriorityListActivity";

    /**
     * Bundle key under which onSaveInstanceState stores the open edit dialog's state and onCreate
     * reads it back.
     */
    private static final String KEY_ITEM_EDIT_DIALOG = "itemEditDialog";

    /**
     * Position given to the dialog for a new entry: onItemEditAccept then inserts before the add
     * row instead of updating, and the dialog offers no delete button.
     */
    private static final int POSITION_ADD_NEW = -1;

    /**
     * Works on the activity's own list object, so changes made to mList appear after
     * notifyDataSetChanged; the add row is drawn with its own layout.
     */
    private static class NetworkListAdapter extends BaseAdapter {
        /**
         * Sentinel row, recognized everywhere by reference equality rather than by its fields, and
         * kept as the last element of the list.
         */
        static final BestNetworkSwitcher.PriorityEntry ADD_ITEM = new BestNetworkSwitcher.PriorityEntry(null, 0);

        private final Context context;
        private final LayoutInflater inflater;
        private final NumberFormat numberFormat;
        private final Drawable icon;

        private List<BestNetworkSwitcher.PriorityEntry> items;

        NetworkListAdapter(Context _context, List<BestNetworkSwitcher.PriorityEntry> data) {
            context = _context;
            inflater = LayoutInflater.from(context);
            numberFormat = new DecimalFormat();
            numberFormat.setGroupingUsed(false);

            AppSettings settings = new AppSettings(context);
            // Reorder icon shown on every network row, picked to match the current theme.
            icon = ContextCompat.getDrawable(context, settings.isDarkTheme() ?
                    R.drawable.ic_unfold_more_dark :
                    R.drawable.ic_unfold_more_light);

            items = data;
        }

        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the recycled view passed to getView always come from the same
            // layout as the row being drawn, since only network rows look up the name and level
            // views.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (items.get(position) == ADD_ITEM) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which change when rows are dragged, so they are not stable.
            return false;
        }

        public Object getItem(int position) {
            BestNetworkSwitcher.PriorityEntry entry = items.get(position);
            // The add row exposes no item.
            return (entry != ADD_ITEM) ? entry : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            BestNetworkSwitcher.PriorityEntry entry = items.get(position);
            if (entry == ADD_ITEM) {
                if (view == null) {
                    view = inflater.inflate(R.layout.priority_network_list_item_add, parent, false);
                }
            }
            else {
                if (view == null) {
                    view = inflater.inflate(R.layout.priority_network_list_item, parent, false);
                }
                ImageView image = (ImageView) view.findViewById(R.id.priority_network_list_item_image);
                TextView ssid = (TextView) view.findViewById(R.id.priority_network_list_item_ssid);
                TextView level = (TextView) view.findViewById(R.id.priority_network_list_item_level);

                image.setImageDrawable(icon);
                ssid.setText(entry.ssid);
                // Uses the same formatting as the edit dialog's level choices.
                level.setText(WifiUtils.formatSignal(entry.level, 1));
            }

            return view;
        }
    }

    /**
     * Edit dialog with one spinner for the network name and one for the level. Spinner selections
     * are copied into ssid and level as they happen, and the buttons hand position, ssid and level
     * to the activity.
     */
    private static class ItemEditDialog extends AlertDialog
            implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {
        final BestNetworkPriorityListActivity activity;
        /**
         * Set owned by the activity; it is only read here to build the name choices.
         */
        final Set<String> knownNames;

        int position;
        String ssid;
        // -200 means no level chosen
        int level;

        int[] levelValues;
        List<String> ssidChoices;

        /**
         * State from an earlier instance, used by onCreate when the dialog itself has no saved
         * state.
         */
        Bundle pendingState;

        ItemEditDialog(BestNetworkPriorityListActivity _activity, Set<String> _knownNames) {
            super(_activity);
            activity = _activity;
            knownNames = _knownNames;
            level = -200;
        }

        void setPosition(int _position) {
            position = _position;
        }

        void setSsid(String _ssid) {
            ssid = _ssid;
        }

        void setLevel(int _level) {
            level = _level;
        }

        void setPendingState(Bundle state) {
            pendingState = state;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTitle(R.string.best_network_priority_edit_title);

            Context context = getContext();
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.priority_network_list_item_edit, null, false);


            // setView, the buttons and the spinner adapters are all set up before super.onCreate
            // at the end, because AlertDialog builds its content from them there.
            setView(view);

            // Saved state overrides the setters: a recreated dialog restores ssid, level and
            // position, and missing keys fall back to no level and a new entry.
            Bundle dlgState = savedInstanceState == null ? pendingState : savedInstanceState;
            if (dlgState != null) {
                ssid = dlgState.getString("ssid");
                level = dlgState.getInt("level", -200);
                position = dlgState.getInt("position", POSITION_ADD_NEW);
            }

            setButton(BUTTON_POSITIVE, context.getString(R.string.apply_ok), this);
            setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
            // Delete is offered only when an existing row is being edited.
            if (position >= 0) {
                setButton(BUTTON_NEUTRAL, context.getString(R.string.delete), this);
            }

            Spinner ssid_spinner = (Spinner) view.findViewById(R.id.priority_network_list_item_ssid);
            boolean isCaseMatch = false;

            ssidChoices = new ArrayList<String>();

            for (String choice : knownNames) {
                ssidChoices.add(choice);
                if (ssid != null && ssid.equals(choice)) {
                    isCaseMatch = true;
                }
            }
            // When no known name equals the current name exactly, the current name is added as an
            // extra choice, so an entry for a network that is no longer configured can still be
            // shown and kept.
            if (ssid != null && !isCaseMatch) {
                ssidChoices.add(ssid);
            }

            // Sorted ignoring case; the selection below still uses exact equality.
            Collections.sort(ssidChoices, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            });

            ArrayAdapter<String> ssidAdapter = new ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_spinner_item,
                    ssidChoices);
            ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ssid_spinner.setAdapter(ssidAdapter);

            if (ssid != null) {
                for (int i = 0; i < ssidChoices.size(); i++) {
                    if (ssid.equals(ssidChoices.get(i))) {
                        ssid_spinner.setSelection(i);
                        break;
                    }
                }
            }

            levelValues = context.getResources().getIntArray(R.array.best_network_priority_level_array_values);
            // A level missing from the resource array is appended, so the entry's existing value
            // stays selectable.
            if (level != -200) {
                boolean isValueMatch = false;

                for (int value : levelValues) {
                    if (level == value) {
                        isValueMatch = true;
                        break;
                    }
                }
                if (!isValueMatch) {
                    int len = levelValues.length;
                    levelValues = Arrays.copyOf(levelValues, len + 1);
                    levelValues[len] = level;
                }
            }

            // Sorting ascending and then reversing puts the strongest level first; for example,
            // values -90, -70 and -80 plus an edited -75 become -70, -75, -80, -90.
            Arrays.sort(levelValues);
            reverseArray(levelValues);

            // The labels line up with levelValues index by index, which onItemSelected relies on
            // to map a spinner position back to a value.
            String[] levelChoices = new String[levelValues.length];
            for (int i = 0; i < levelValues.length; i++) {
                levelChoices[i] = WifiUtils.formatSignal(levelValues[i], 1);
            }

            Spinner level_spinner = (Spinner) view.findViewById(R.id.priority_network_list_item_level);
            ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_spinner_item,
                    levelChoices);
            levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            level_spinner.setAdapter(levelAdapter);

            // With no level chosen (-200), no selection is made and the spinner keeps its default.
            if (level != -200) {
                for (int i = 0; i < levelValues.length; i++) {
                    if (level == levelValues[i]) {
                        level_spinner.setSelection(i);
                        break;
                    }
                }
            }

            ssid_spinner.setOnItemSelectedListener(this);
            level_spinner.setOnItemSelectedListener(this);

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
        }

        @Override
        public Bundle onSaveInstanceState() {
            // Only values that are set are stored; the keys and the fallback defaults match what
            // onCreate reads.
            Bundle b = new Bundle();
            if (ssid != null) {
                b.putString("ssid", ssid);
            }
            if (level != -200) {
                b.putInt("level", level);
            }
            b.putInt("position", position);
            return b;
        }

        @Override
        public void onClick(DialogInterface dlg, int which) {
            // Cancel needs no handling here; the dialog just closes.
            if (activity != null) {
                if (which == BUTTON_POSITIVE) {
                    activity.onItemEditAccept(position, ssid, level);
                }
                else if (which == BUTTON_NEUTRAL) {
                    activity.onItemEditDelete(position);
                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int parentId = parent.getId();
            if (parentId == R.id.priority_network_list_item_ssid) {
                if (ssidChoices != null && position >= 0 && position < ssidChoices.size()) {
                    ssid = ssidChoices.get(position);
                }
            }
            else if (parentId == R.id.priority_network_list_item_level) {
                if (levelValues != null && position >= 0 && position < levelValues.length) {
                    level = levelValues[position];
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Reverses in place by swapping from both ends: [1, 2, 3, 4] swaps indexes 0 and 3, then 1
         * and 2, giving [4, 3, 2, 1]; the middle element of an odd-length array stays put.
         */
        private static void reverseArray(int[] a) {
            for (int left = 0, right = a.length - 1; left < right; left++, right--) {
                int temp = a[right];
                a[right] = a[left];
                a[left] = temp;
            }
        }
    }

    private ActionBarCompat mActionBar;

    private NetworkLoader mNetworkLoader;
    /**
     * Rows in display order with ADD_ITEM last; the adapter holds this same object, and it is
     * carried across configuration changes.
     */
    private List<BestNetworkSwitcher.PriorityEntry> mList;

    private ItemEditDialog mItemEditDialog;
    /**
     * Unquoted names of configured networks; null until the first load, which keeps taps from
     * opening a dialog.
     */
    private Set<String> mKnownNameSet;

    private NetworkListAdapter mAdapter;

    /**
     * Dialog state from the saved bundle, held until onNetworksLoaded can build the dialog with
     * the known names.
     */
    private Bundle mPendingItemEditDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views created afterwards use it.
        WifiUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mPendingItemEditDialog = savedInstanceState.getBundle(KEY_ITEM_EDIT_DIALOG);
        }
        else {
            mPendingItemEditDialog = null;
        }

        setContentView(R.layout.priority_network_list_activity);

        TouchInterceptorListView listView = (TouchInterceptorListView) findViewById(R.id.priority_network_list);

        Object nonConfigurationInstance = getLastNonConfigurationInstance();
        // A retained list already carries its add row; only a freshly loaded list gets one
        // appended.
        if (nonConfigurationInstance instanceof List) {
            mList = (List<BestNetworkSwitcher.PriorityEntry>) nonConfigurationInstance;
        }
        else {
            mList = BestNetworkSwitcher.loadPriorityList(this);
            mList.add(NetworkListAdapter.ADD_ITEM);
        }

        mAdapter = new NetworkListAdapter(this, mList);

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent,view,position,id)
                -> onListItemClick(parent, view, position, id));
        // The source callback refuses the add row and the drag callback refuses it as a target,
        // which keeps it last.
        listView.setSourceListener((position) -> onTouchItemSource(position));
        listView.setDragListener((from,to) -> onTouchItemDrag(from, to));
        listView.setDropListener((from,to) -> onTouchItemDrop(from, to));

        mActionBar = ActionBarCompat.create(this);
        mActionBar.enableHomeUp();

        // Results arrive in onNetworksLoaded.
        mNetworkLoader = new NetworkLoader(this, false, this);
        mNetworkLoader.load();
    }

    private boolean onTouchItemSource(int position) {
        FileLogger.logInfo(TAG, "source %d", position);
        // Returning false for the add row keeps it from being picked up.
        return (mList.get(position) != NetworkListAdapter.ADD_ITEM);
    }

    private boolean onTouchItemDrag(int from,int to) {
        FileLogger.logInfo(TAG, "drag %d -> %d", from, to);
        return (mList.get(to) != NetworkListAdapter.ADD_ITEM);
    }

    private void onTouchItemDrop(int from,int to) {
        FileLogger.logInfo(TAG, "drop %d -> %d", from, to);
        if (mList.get(from) != NetworkListAdapter.ADD_ITEM &&
            mList.get(to) != NetworkListAdapter.ADD_ITEM &&
            from != to) {
            // Removes the row, then inserts it at the target index: for [A, B, C, add], a drop
            // from 0 to 2 gives [B, C, A, add].
            BestNetworkSwitcher.PriorityEntry entry = mList.remove(from);
            mList.add(to, entry);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving only when finishing skips pauses that lead to recreation; in that case the list
        // is carried over instead.
        if (isFinishing()) {
            ArrayList<BestNetworkSwitcher.PriorityEntry> listToSave = new ArrayList<BestNetworkSwitcher.PriorityEntry>();
            for (BestNetworkSwitcher.PriorityEntry entry : mList) {
                if (entry != NetworkListAdapter.ADD_ITEM) {
                    listToSave.add(entry);
                }
            }

            // Backup is requested only when savePriorityList reports a change.
            boolean changed = BestNetworkSwitcher.savePriorityList(this, listToSave);
            if (changed) {
                BackupHelper.dataChanged(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mNetworkLoader != null) {
            mNetworkLoader.stop();
            mNetworkLoader = null;
        }
        // Dismissed so that the dialog does not outlive its activity's window.
        if (mItemEditDialog != null) {
            mItemEditDialog.dismiss();
            mItemEditDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (mActionBar != null && mActionBar.isHomeItem(item.getItemId())) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // Network loader callback
    @Override
    public void onNetworksLoaded(List<WifiConfiguration> configuredList, List<ScanResult> scanResultList) {
        // On devices for which WifiUtils.isSpecialDevice returns true, a null configured list
        // counts as empty so that the name set still gets built.
        if (configuredList == null && WifiUtils.isSpecialDevice()) {
            configuredList = Collections.emptyList();
        }
        // A null mNetworkLoader means onDestroy has already run, so late results are ignored.
        if (mNetworkLoader != null && configuredList != null) {
            mKnownNameSet = new HashSet<String>();
            for (WifiConfiguration conf : configuredList) {
                if (conf.SSID != null) {
                    // Quotes are stripped and empty names dropped before the names become dialog
                    // choices.
                    String unquoted = WifiUtils.unquote(conf.SSID);
                    if (!TextUtils.isEmpty(unquoted)) {
                        mKnownNameSet.add(unquoted);
                    }
                }
            }

            // The saved dialog is restored once, and not if a dialog is already open; clearing the
            // pending bundle keeps later loads from reopening it.
            if (mPendingItemEditDialog != null && mItemEditDialog == null) {
                mItemEditDialog = new ItemEditDialog(this, mKnownNameSet);
                // Clearing the field on dismiss lets onSaveInstanceState and showItemEditDialog
                // see that no dialog is open.
                mItemEditDialog.setOnDismissListener((dlg) -> mItemEditDialog = null);
                mItemEditDialog.setPendingState(mPendingItemEditDialog);
                mItemEditDialog.show();

                mPendingItemEditDialog = null;
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The list, add row included, survives rotation so unsaved edits are kept.
        return mList;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ItemEditDialog dlg = mItemEditDialog;
        // Only a dialog that is showing is saved; onCreate reads it back under the same key.
        if (dlg != null && dlg.isShowing()) {
            outState.putBundle(KEY_ITEM_EDIT_DIALOG, dlg.onSaveInstanceState());
        }
    }


    // ------------------------------------------------------------------
    // Item editing

    void onItemEditAccept(int position, String ssid, int level) {
        // Paranoid checks
        if (TextUtils.isEmpty(ssid)) return;
        // -200 is the dialog's no-level value, so an entry without a chosen level is never stored.
        if (level == -200) return;

        int len = mList.size();
        if (position == POSITION_ADD_NEW) {
            // A new entry goes just before the trailing add row: [A, B, add] with len 3 becomes
            // [A, B, X, add].
            if (len > 0 && mList.get(len - 1) == NetworkListAdapter.ADD_ITEM) {
                BestNetworkSwitcher.PriorityEntry entry = new BestNetworkSwitcher.PriorityEntry(ssid, level);
                mList.add(len - 1, entry);
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (position >= 0 && position < len) {
            BestNetworkSwitcher.PriorityEntry entry = mList.get(position);
            // Existing entry objects are updated in place rather than replaced.
            if (entry != NetworkListAdapter.ADD_ITEM) {
                entry.ssid = ssid;
                entry.level = level;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    void onItemEditDelete(int position) {
        if (mList != null && position >= 0 && position < mList.size()) {
            BestNetworkSwitcher.PriorityEntry entry = mList.get(position);
            // The add row cannot be deleted.
            if (entry != NetworkListAdapter.ADD_ITEM) {
                mList.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < mList.size()) {
            BestNetworkSwitcher.PriorityEntry entry = mList.get(position);
            if (entry != null) {
                if (entry == NetworkListAdapter.ADD_ITEM) {
                    // An empty set after a load means there are no configured networks, so a toast
                    // replaces the dialog; a null set falls through to showItemEditDialog, which
                    // then does nothing.
                    if (mKnownNameSet != null && mKnownNameSet.isEmpty()) {
                        WifiUtils.showToast(this, R.string.error_no_networks);
                    }
                    else {
                        showItemEditDialog(POSITION_ADD_NEW, null, -200);
                    }
                }
                else {
                    showItemEditDialog(position, entry.ssid, entry.level);
                }
            }
        }
    }

    private void showItemEditDialog(int position, String ssid, int level) {
        // Nothing opens before the known names are loaded.
        if (mKnownNameSet != null) {
            // Any open dialog is dismissed first, so at most one exists at a time.
            if (mItemEditDialog != null) {
                mItemEditDialog.dismiss();
                mItemEditDialog = null;
            }

            mItemEditDialog = new ItemEditDialog(this, mKnownNameSet);
            mItemEditDialog.setOnDismissListener((dlg) -> mItemEditDialog = null);
            mItemEditDialog.setPosition(position);
            mItemEditDialog.setSsid(ssid);
            mItemEditDialog.setLevel(level);
            mItemEditDialog.show();
        }
    }
}
