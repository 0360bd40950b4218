/*
 * Maintains a filtered, sorted list of Wi-Fi networks and shows it in a RecyclerView, reacting to
 * scan, connection-state and enable callbacks from the hosting activity. Scan updates store the
 * state source and AP list, rebuildItems turns them into the items field, and the inner adapter
 * converts items into rows: network rows, at most one ad row placed after the second network, and
 * an optional footer counting excluded networks. The adapter reads the outer fields items,
 * listMode, settings, stateSource and excludeFilter directly. attach must run before any other
 * callback, and rebuildItems needs a prior onScanUpdated. Taps and context-menu choices end in
 * activity dialogs or preference and billing screens.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NetworkListBase extends WifiControlCallbacks
{
	
	/**
	 * Both listView and adapter are set in attach; the callbacks below use adapter without null
	 * checks, so they need attach to have run.
	 */
	private NetworkListView   listView;
	private NetworkListAdapter adapter;
	
	private AppSettings       settings;
	/**
	 * apList and stateSource are set only by onScanUpdated and stay null until the first scan
	 * update.
	 */
	private APList            apList;
	private APList.SsidFilter excludeFilter;
	private WifiStateMonitor stateSource;
	private AdvancedOptions   advancedOptions;
	
	/**
	 * Copied from settings.listKind in rebuildItems. 0 selects getItemsWithKnown and enables name
	 * merging and duplicate detection in the adapter; any other value uses getItems.
	 */
	private int       listMode;
	/**
	 * Rebuilt by rebuildItems and read by the adapter's refreshItems. Items are shared objects, so
	 * onStateChanged can change a level in place without a rebuild.
	 */
	private List<APList.Item> items;

	NetworkListBase()
	{
	}
	
	@Override
	public void attach(final WifiControlActivity activity, View view)
	{
		// The superclass attach runs first so that activity is set before the adapter and context
		// menu use it.
		super.attach(activity, view);

		listView = view.findViewById(R.id.network_list_list_view);
		excludeFilter = activity.getExcludeFilter();
		// Re-enabling the filter on every attach makes the excluded-networks footer available
		// again after an earlier tap on it turned the filter off.
		excludeFilter.enabled = true;
		settings = activity.getSettings();
		advancedOptions = activity.getAdvancedOptions();

		adapter = new NetworkListAdapter(activity);
		listView.setAdapter(adapter);

		// Long clicks call showContextMenu on a row, which reaches onCreateContextMenu only
		// because the list is registered here.
		activity.registerForContextMenu(listView);
	}

	@Override
	public void onListUpdated(AppSettings settings, APList apList)
	{
		// Only the settings reference is updated; the list is neither rebuilt nor redrawn, and the
		// apList argument is not stored.
		this.settings = settings;
	}

	/**
	 * Other methods also call this with true as a general rebuild-and-redraw entry point. The
	 * adapter refresh runs even when disabled, so rows are redrawn from the current items.
	 */
	@Override
	public void onEnabledChanged(boolean enabled)
	{
		// Before the first scan update there is nothing to rebuild from (see rebuildItems).
		if (enabled && stateSource != null) {
			rebuildItems();
		}
		FileLogger.logInfo("NetworkList", "redrawNetworkList");
		adapter.refreshItems();
	}

	@Override
	public void onScanUpdated(WifiStateMonitor wifiStateMonitor, APList apList)
	{
		// Both fields must be stored before rebuildItems, which reads them without null checks.
		this.stateSource = wifiStateMonitor;
		this.apList = apList;
		rebuildItems();
		FileLogger.logInfo("NetworkList", "updateNetworkList");
		adapter.refreshItems();
	}

	/**
	 * Fast path: when the top row is the network this state refers to, only that row is rebound;
	 * otherwise the whole list is rebuilt.
	 */
	@Override
	public void onStateChanged(Context context, APState state)
	{
		FileLogger.logInfo("ScanViewModeList", "Updating the list with state = %s", state);
		// Attempt a quick update of the first item only
		if (adapter.getItemCount() > 0) {
			APList.Item itemAt0 = adapter.getItem(0);
			if (itemAt0 != null && state.matchesListItem(itemAt0)) {
				// State 15 is the value bindState and stateText treat as connected; only then is
				// the live RSSI copied into the shared item, so the next bind shows it.
				if (state.state == 15) {
					itemAt0.level = state.rssi;
				}
				adapter.notifyItemChanged(0);
				return;
			}
		}
		// Last resort, rebuild the whole list from items.
		onEnabledChanged(true);
	}

	/**
	 * Builds the long-press menu for one network row. Rows without an item, such as the footer and
	 * ad rows, get no menu because getItem returns null for them.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			if (adapter == null || activity == null) {
				return;
			}
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			APList.Item item = adapter.getItem(adapterMenuInfo.position);
			if (item != null) {
				// Inflate a menu
				MenuInflater inflater = activity.getMenuInflater();
				inflater.inflate(R.menu.network_list_context_menu, menu);
				menu.setHeaderTitle(activity.getString(R.string.ap_actions_caption) + ": " + item.ssid);
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_change_address,  true, item.known);
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_change_proxy,    true, item.known);
				// The password entry is enabled only for known networks that are secured (security
				// not 0).
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_change_password, true, item.known && item.security != 0);


				// Exclude toggles apply only to unknown networks with a BSSID. Exactly one of
				// exclude_on and exclude_off gets both flags true, chosen by whether the network
				// is already excluded by the block list or the pattern filter; in every other case
				// both get false.
				if (item.bssid != null && !item.known)
				{
					boolean excluded = item.blockable || item.filterHit;
					if (excluded) {
						WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_on,  false, false);
						WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_off, true,  true);
					} else {
						WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_on,  true,  true);
						WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_off, false, false);
					}
				}
				else
				{
					WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_on,  false, false);
					WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_off, false, false);
				}

			}
		}
	}

	/**
	 * Always returns true, so the selection is consumed even when nothing is done.
	 */
	@Override
	public boolean onMenuItemSelected(MenuItem item)
	{
		ContextMenu.ContextMenuInfo contextMenuInfo = item.getMenuInfo();
		if (contextMenuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			if (adapter == null || activity == null) {
				return true;
			}
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
			// target and itemId are final so the anonymous callback can capture them; the item is
			// resolved now, so later list rebuilds don't change which network the action applies
			// to.
			final APList.Item target = adapter.getItem(adapterMenuInfo.position);
			final int itemId = item.getItemId();
			if (target != null) {
				if (itemId == R.id.menu_advanced_change_proxy ||
					itemId == R.id.menu_advanced_change_password ||
					itemId == R.id.menu_advanced_change_address)
				{
					// Address, proxy and password edits on networks created by another app show
					// the read-only dialog instead of an editor.
					if (target.foreignCreator)
						activity.showNetworkIsReadOnlyDialog();
					else
						handleMenuAction(target, itemId);
				}
				else
				{
					// Every other action is routed through APList.checkPurchase, which decides
					// whether the callback runs handleMenuAction.
					APList.checkPurchase(activity, new Callback()
					{
						@Override
						public void call()
						{
							handleMenuAction(target, itemId);
						}
					});
				}
			}
		}
		return true;
	}

	/**
	 * Maps a context-menu id to its effect; ids not listed here do nothing.
	 */
	private void handleMenuAction(APList.Item item, int action)
	{
		switch (action)
		{
			case R.id.menu_advanced_exclude_on:
				// Turning the filter back on makes sure the newly excluded network is hidden and
				// counted in the footer.
				excludeFilter.enabled = true;
				setExcluded(item, true);
				break;

			case R.id.menu_advanced_exclude_off:
				setExcluded(item, false);
				break;

			case R.id.menu_advanced_description:
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_DESC);
				break;

			case R.id.menu_advanced_change_password:
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_PASSWORD);
				break;

			case R.id.menu_advanced_change_proxy:
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_PROXY);
				break;

			case R.id.menu_advanced_change_address:
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_ADDRESS);
				break;

			case R.id.menu_advanced_icon:
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_ICON);
				break;
		}
	}


	@Override
	public void onWifiEvent(AdHelper.NativeAdRenderer section)
	{
		// setSection redraws only when the renderer object differs from the current one.
		adapter.setSection(section);
	}

	private void onItemClick(View view, int position)
	{
		FileLogger.logInfo("ScanViewModeList", "onScanListItemClick %s, %d ", view, position);
		final APList.Item item = adapter.getItem(position);
		if (item != null)
		{
			// Ad-hoc (IBSS) networks get the unsupported dialog only while settings.adHocMessage
			// is set; otherwise they get the normal action dialog.
			if (item.ibss && settings.adHocMessage)
			{
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_IBSS_UNSUPPORTED);
			}
			else
			{
				activity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ACTION);
			}
		}
	}

	/**
	 * Stores the per-network exclusion and rebuilds the list, except when the network was excluded
	 * by pattern, which cannot be undone per network.
	 */
	private void setExcluded(APList.Item item, boolean excluded)
	{
		if (!excluded && item.filterHit)
		{
			// when an item is excluded by the pattern matching
			// the settings menu has to be shown instead
			Intent intent = new Intent(activity, PrefsActivity.class);
			intent.putExtra(PrefsActivity.EXTRA_SHOW_EXCLUDE_BY_REGEX, true);
			// Request code 1 identifies the preferences screen result.
			activity.startActivityForResult(intent, 1);
			return;
		}

		// Keyed by both SSID and BSSID; onEnabledChanged(true) then rebuilds so the change shows
		// at once.
		advancedOptions.setExcluded(item.ssid, item.bssid, excluded);
		onEnabledChanged(true);
	}


	/**
	 * Rebuild the list of items.
	 */
	void rebuildItems()
	{
		settings = activity.getSettings();
		// The filter is configured before fetching items because both item queries apply it and
		// fill its hit count.
		excludeFilter.configure(settings);
		listMode = settings.listKind;

		APState state = stateSource.getState();
		if (listMode == 0) {
			items = apList.getItemsWithKnown(state, excludeFilter, settings.assumeHiddenLive);
		} else {
			items = apList.getItems(state, excludeFilter, settings.assumeHiddenLive);
		}

		// Sorting mutates items in place. A listSort value other than 0, 1 or 2 keeps the order
		// returned by APList.
		switch (settings.listSort)
		{
			case 0:
				Collections.sort(items, APList.LEVEL_COMPARATOR);
				break;

			case 1:
				Collections.sort(items, APList.ACTIVE_FIRST_BY_NAME);
				break;

			case 2:
				Collections.sort(items, APList.KNOWN_LEVEL_COMPARATOR);
				break;
		}
	}

	private void openBillingScreen()
	{
		Intent intent = new Intent(activity, ZBillingActivityV3.class);
		// Request code 2 identifies the billing screen result.
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Turns the outer items into AdapterEntry rows. View type 0 is a network, 1 the excluded
	 * footer, and 2, 3 and 4 are native, express and banner ad rows.
	 */
	private class NetworkListAdapter extends RecyclerView.Adapter<ItemViewHolder>
		implements View.OnClickListener, View.OnLongClickListener
	{
		private final WifiControlActivity activity;
		private final LayoutInflater inflater;
		private final Resources resources;

		/**
		 * Only ever set to true, so once a duplicate is seen, onListHasDuplicateNames is called
		 * after every later refresh.
		 */
		private boolean duplicateNamesFound;

		private final List<AdapterEntry> rows;
		/**
		 * Holds the previous refresh's rows so their entries can be reused; it is emptied at the
		 * end of each refresh.
		 */
		private final Deque<AdapterEntry> recycledRows;
		/**
		 * Maps item.key to the row holding it during one refresh, for merging in easy mode and for
		 * duplicate detection otherwise.
		 */
		private final Map<String, AdapterEntry> rowsByName;
		private AdHelper.NativeAdRenderer section;
		/**
		 * Position of the ad row in rows, or -1 when no ad row was added.
		 */
		private int headerIndex;
		/**
		 * Fetched again on each refresh; while null, bindVendor shows no vendor.
		 */
		private org.ixtero.WifiManager.fonts.CacheWarmer vendorDb;

		private Drawable errorIcon;
		private Drawable signalLevelIcons[];
		private Drawable noSignalIcon;
		private Drawable hiddenIcon;
		private Drawable lingerIcon;
		private Drawable openIcon;
		private Drawable securedIcon;
		private Drawable knownIcon;
		private Drawable connectedIcon;

		private SpannableStringBuilder signalTextBuilder;
		private Object dbmSpan;

		/**
		 * Loads every drawable once so binding rows doesn't reload them.
		 */
		NetworkListAdapter(WifiControlActivity activity)
		{
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resources = activity.getResources();

			// Stable ids require getItemId to give the same id to the same network across
			// refreshes.
			setHasStableIds(true);

			Resources.Theme theme = this.activity.getTheme();

			errorIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_error, theme);
			int iconSize = resources.getDimensionPixelSize(R.dimen.network_list_features_size);
			// Bounds are set because setCompoundDrawables, used for the features text, draws only
			// drawables that already have bounds.
			errorIcon.setBounds(0, 0, iconSize, iconSize);


			int textSize = resources.getDimensionPixelSize(R.dimen.network_list_dbm_size);
			dbmSpan = new TextAppearanceSpan(org.ixtero.WifiManager.fonts.AppContextProvider.getFamilyName(), 0, textSize, null, null);
			signalTextBuilder = new SpannableStringBuilder();

			connectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_connected, theme);
			openIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_open, theme);
			securedIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_secured, theme);
			knownIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_known, theme);
			signalLevelIcons = new Drawable[4];
			signalLevelIcons[0] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_1, theme);
			signalLevelIcons[1] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_2, theme);
			signalLevelIcons[2] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_3, theme);
			signalLevelIcons[3] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_4, theme);
			hiddenIcon = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_hidden, theme);
			noSignalIcon = ResourcesCompat.getDrawable(resources, R.drawable.signal_level_none, theme);
			lingerIcon = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_linger, theme);

			rows = new ArrayList<>(128);
			recycledRows = new ArrayDeque<>(128);
			rowsByName = new HashMap<>(128);
		}

		/**
		 * Rebuilds rows from items and redraws the whole list. When items or stateSource is null,
		 * the list becomes empty.
		 */
		void refreshItems()
		{
			vendorDb = org.ixtero.WifiManager.fonts.CacheWarmer.getInstance(activity);
			rowsByName.clear();
			recycledRows.addAll(rows);
			rows.clear();
			headerIndex = -1;

			if (items != null && stateSource != null)
			{
				// merge Knowns and live
				boolean isKnownNets = listMode == 0;
				// In easy mode with list mode 0, items sharing a key collapse into one row instead
				// of appearing once per access point.
				boolean mergeLiveKnowns = settings.easyMode && isKnownNets;
				APState state = stateSource.getState();

				AdHelper.NativeAdRenderer section = this.section;

				for (APList.Item item : items)
				{
					AdapterEntry row;
					if (mergeLiveKnowns)
					{
						row = rowsByName.get(item.key);
						if (row != null)
						{
							APList.Item currentItem = row.item;
							// With && binding tighter than ||, a new item replaces the row's item
							// when it is stronger and the current one isn't the active network, or
							// when the new item is the active one. Example: current at -70 and
							// inactive, new at -60, so it replaces; if the current one were
							// active, the stronger item would not replace it.
							if (item.level > currentItem.level && (state == null || !state.matchesListItem(currentItem))
									|| state != null && state.matchesListItem(item))
							{
								row.item = item;
							}
							continue;
						}
					}
					else
					{
						if (!duplicateNamesFound && isKnownNets && rowsByName.get(item.key) != null) {
							duplicateNamesFound = true;
						}
					}
					
					row = recycledRows.pollFirst();
					// Only network entries are reused, since viewType is final; a footer or ad
					// entry taken from the pool is dropped and a new entry created.
					if (row == null || row.viewType != 0) {
						row = new AdapterEntry(0);
					}
					row.item = item;
					rows.add(row);
					rowsByName.put(item.key, row);

					// The ad row goes after the second network row; clearing the local copy stops
					// it from being added again.
					if (section != null && rows.size() == 2)
					{
						addSection(section);
						section = null;
					}
				}

				// With fewer than two network rows, the ad row is appended after them instead.
				if (section != null)
					addSection(section);

				// The footer appears only while the filter is enabled and at least one network was
				// excluded. Tapping the footer clears enabled. Attaching the screen or excluding a
				// network sets it again.
				final int excludedCount = excludeFilter.hits;
				if (excludeFilter.enabled && excludedCount != 0)
					rows.add(new AdapterEntry(1));

			}
			// Leftover pooled entries are discarded so they don't pile up over refreshes.
			recycledRows.clear();
			rowsByName.clear();
			super.notifyDataSetChanged();
			if (duplicateNamesFound) {
				activity.onListHasDuplicateNames();
			}
		}

		/**
		 * Returns null for positions out of range and for footer or ad rows, which carry no item;
		 * callers check for null.
		 */
		APList.Item getItem(int position)
		{
			if (position >= 0 && position < rows.size()) {
				return rows.get(position).item;
			} else {
				return null;
			}
		}
		
		void setSection(AdHelper.NativeAdRenderer section)
		{
			if (this.section != section) {
				this.section = section;
				refreshItems();
			}
		}

		/**
		 * Adds one ad row of the first kind the renderer has, in the order native, express,
		 * banner, and adds nothing if it has none.
		 */
		private void addSection(AdHelper.NativeAdRenderer section)
		{
			AdapterEntry e;
			if (section.hasNativeAd())
				e = new AdapterEntry(2);
			else if (section.hasExpressAd())
				e = new AdapterEntry(3);
			else if (section.hasBannerAd())
				e = new AdapterEntry(4);
			else
				return; // no point
			e.section = section;
			headerIndex = rows.size();
			rows.add(e);
		}

		@Override
		public int getItemCount()
		{
			return rows.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return rows.get(position).viewType;
		}

		/**
		 * Network ids carry a bit (bit 40 in mode 0, bit 41 otherwise) to keep the two modes' ids
		 * apart; for example id 5 in mode 0 becomes 0x10000000005. Each refresh has at most one
		 * footer and one ad row, so their fixed negative ids stay unique.
		 */
		@Override
		public long getItemId(final int position)
		{
			final AdapterEntry row = rows.get(position);
			
			if (row.item != null)
			{
				APList.Item item = row.item;
				long id, prefix;
				if (listMode == 0)
				{
					prefix = 0x10000000000L;
					id = item.id;

				}
				else
				{
					prefix = 0x20000000000L;
					id = item.sortKey;
				}
				id |= prefix;
				return id;
			}
			else
			{
				if (row.viewType == 1)
					return -10L;
				if (row.viewType == 2)
					return -22L;
				if (row.viewType == 3)
					return -23L;
				if (row.viewType == 4)
					return -24L;
			}
			return -1;
		}

		/**
		 * Network rows get click and long-click listeners, the footer only a click listener, and
		 * ad rows only a listener on their remove button when the layout has one. onClick tells
		 * them apart by view id.
		 */
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			View itemView;
			if (viewType == 0) {
				itemView = inflater.inflate(R.layout.wifiscan_listitem_description, viewGroup, false);
				itemView.setOnClickListener(this);
				itemView.setOnLongClickListener(this);
			} else if (viewType == 1) {
				itemView = inflater.inflate(R.layout.wifiscan_listitem_excluded, viewGroup, false);
				itemView.setOnClickListener(this);
			} else if (viewType == 2) {
				itemView = inflater.inflate(R.layout.native_ad_advanced_content, viewGroup, false);
			} else if (viewType == 3) {
				itemView = inflater.inflate(R.layout.native_ad_express, viewGroup, false);
			} else if (viewType == 4) {
				itemView = inflater.inflate(R.layout.native_ad_banner, viewGroup, false);
			} else {
				throw new IllegalArgumentException("Illegal view type");
			}

			ItemViewHolder holder = new ItemViewHolder(itemView);

			if (viewType == 0) {
				holder.signalToggle = itemView.findViewById(R.id.wifi_item_signal_toggle);
				holder.signalToggle.setOnClickListener(this);

				holder.apIcon = itemView.findViewById(R.id.wifi_ap_icon);
				holder.ssidView = itemView.findViewById(R.id.wifi_ap_ssid);
				holder.bssidView = itemView.findViewById(R.id.wifi_ap_bssid);
				holder.readonlyView = itemView.findViewById(R.id.wifi_ap_readonly);
				holder.descriptionView = itemView.findViewById(R.id.wifi_ap_description);
				holder.vendorView = itemView.findViewById(R.id.wifi_ap_vendor);
				holder.featuresView = itemView.findViewById(R.id.wifi_ap_features);
				holder.addressView = itemView.findViewById(R.id.wifi_ap_address);
				holder.proxyView = itemView.findViewById(R.id.wifi_ap_proxy);
				holder.channelView = itemView.findViewById(R.id.wifi_ap_chan);
				holder.stateIcon = itemView.findViewById(R.id.wifi_ap_state);
				holder.signalText = itemView.findViewById(R.id.wifi_ap_signal_text);
				holder.signalIcon = itemView.findViewById(R.id.wifi_ap_signal_img);
			} else if (viewType == 1) {
				holder.excludedCountView = itemView.findViewById(R.id.excluded_network_count);
			} else {
				holder.adContainer = (ViewGroup) itemView;
				holder.adView = itemView.findViewById(R.id.native_ad_view);
				holder.adRemoveButton = itemView.findViewById(R.id.native_ad_remove);
				
				if (holder.adRemoveButton != null) {
					holder.adRemoveButton.setOnClickListener(this);
				}
			}
			FileLogger.logInfo("NetworkList", "onCreateViewHolder %d", System.identityHashCode(itemView));
			return holder;
		}

		/**
		 * Holders are reused, so each binder sets text and visibility in both branches to clear
		 * the previous row's values.
		 */
		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position)
		{
			final AdapterEntry row = rows.get(position);
			if (row.item != null)
			{
				APState state = stateSource.getState();
				APList.Item item = row.item;

				// icon
				ImageView apIcon = holder.apIcon;
				// An icon id of 0 means no custom icon, and the view is hidden.
				int icon = advancedOptions.getIconId(item.advanced);
				if (icon != 0) {
					apIcon.setImageResource(icon);
					apIcon.setVisibility(View.VISIBLE);
				} else {
					apIcon.setVisibility(View.GONE);
				}

				bindSsid(holder, item);
				// bindDescription must run before bindVendor, which reads the description's
				// visibility in vendor mode 1.
				bindDescription(holder, item);
				bindVendor(holder, item);
				bindAddress(holder, item);
				bindProxy(holder, item);

				TextView featuresView = holder.featuresView;
				String features = item.describeSecurity(activity);
				// The active network's connection state is appended only when it is live and the
				// state code has a message; a network that matches the state only by matchesItem
				// is shown as discovering.
				boolean isActive = state.matchesListItem(item);
				if (isActive) {
					String stateText = stateText(state);
					if (stateText != null && item.live) {
						features = features.concat(" - ").concat(stateText);
					}
				} else if (state.matchesItem(item)) {
					features = features + " - " + activity.getString(R.string.state_msg_discovering);
				}
				featuresView.setText(features);
				if (item.ibss && settings.adHocMessage) {
					featuresView.setCompoundDrawables(errorIcon, null, null, null);
				} else {
					featuresView.setCompoundDrawables(null, null, null, null);
				}

				bindChannel(holder, item);
				bindState(holder, item, state);
				bindSignal(holder, item);

			}
			else if (row.viewType == 2)
			{
				// Ad rows use the adapter's current renderer, not the one stored in the entry.
				section.populateNativeAdView(holder.adView);
			}
			else if (row.viewType == 3)
			{
				// The returned view is kept in the holder so the next bind can pass it back in.
				holder.adView = section.getExpressAdView(holder.adContainer, holder.adView);
			}
			else if (row.viewType == 4)
			{
				holder.adView = section.getBannerAdView(holder.adContainer, holder.adView);
			}
			else if (row.viewType == 1)
			{
				// The footer shows the filter's hit count from the most recent filtered query,
				// with plural wording from resources.
				final int excludedCount = excludeFilter.hits;
				final String msg = resources.getQuantityString(R.plurals.excluded_network_count, excludedCount, excludedCount);
				holder.excludedCountView.setText(msg);
			}
		}

		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			if (id == R.id.wifi_item_signal_toggle)
			{
				// Cycles the signal display type in the activity's settings and redraws every row
				// so all of them switch at once.
				activity.getSettings().cycleSignalType();
				notifyDataSetChanged();
			}
			else if (id == R.id.wifi_item_root)
			{
				ItemViewHolder holder = (ItemViewHolder) listView.getChildViewHolder(view);
				if (holder == null)
					return;
				
				if (holder.getItemViewType() == 0) {
					// The position is -1 while the row is not bound to a current position, and
					// such clicks are ignored.
					int position = holder.getAdapterPosition();
					if (position >= 0) {
						NetworkListBase.this.onItemClick(view, position);
					}
				}
			}
			else if (id == R.id.wifi_excluded_footer_root)
			{
				// Turning the filter off and rebuilding shows the excluded networks and removes
				// the footer, since the footer needs the filter enabled.
				NetworkListBase.this.excludeFilter.enabled = false;
				onEnabledChanged(true);
			}
			else if (id == R.id.native_ad_remove)
			{
				NetworkListBase.this.openBillingScreen();
			}
		}

		@Override
		public boolean onLongClick(View view)
		{
			return view.showContextMenu();
		}

		/**
		 * Shows the SSID with the excluded style when the network is blocked or matched by the
		 * pattern filter.
		 */
		private void bindSsid(ItemViewHolder holder, APList.Item item)
		{
			TextView ssidView = holder.ssidView;
			ssidView.setText(item.ssid);
			if (item.blockable || item.filterHit) {
				TextViewCompat.setTextAppearance(ssidView, R.style.Text_List_SSID_Excluded);
			} else {
				TextViewCompat.setTextAppearance(ssidView, R.style.Text_List_SSID);
			}

			TextView bssidView = holder.bssidView;
			// An empty BSSID shows "any" in list mode 1 and the hidden-network label for hidden
			// networks in mode 0; otherwise the empty value itself is set so stale text is
			// cleared.
			if (TextUtils.isEmpty(item.bssid)) {
				if (listMode == 1) {
					bssidView.setText(R.string.known_bssid_is_any);
				} else if (listMode == 0 && item.hidden) {
					bssidView.setText(R.string.button_hidden_network);
				} else {
					bssidView.setText(item.bssid);
				}
			} else {
				bssidView.setText(item.bssid);
			}

			TextView readonlyView = holder.readonlyView;
			if (listMode == 1 && item.foreignCreator) {
				readonlyView.setVisibility(View.VISIBLE);
			} else {
				readonlyView.setVisibility(View.GONE);
			}
		}

		private void bindDescription(ItemViewHolder holder, APList.Item item)
		{
			TextView descriptionView = holder.descriptionView;
			if (item.advanced != null && !TextUtils.isEmpty(item.advanced.description))
			{
				descriptionView.setText(item.advanced.description);
				descriptionView.setVisibility(View.VISIBLE);
			}
			else
			{
				descriptionView.setVisibility(View.GONE);
			}
		}

		private void bindVendor(ItemViewHolder holder, APList.Item item)
		{
			TextView vendorView = holder.vendorView;
			String vendor = null;
			if (item.bssid != null && this.vendorDb != null)
			{
				boolean show = false;
				// decide if the Vendor Name must be shown
				switch (settings.showVendorNames)
				{
					case 0:
						break;
					case 1:
						// show when the description is hidden
						show = holder.descriptionView.getVisibility() != View.VISIBLE;
						break;
					case 2:
						// always show
						show = true;
						break;
				}
				if (show)
				{
					vendor = this.vendorDb.lookup(item.bssid);
				}
			}
			if (vendor != null) {
				vendorView.setText(vendor);
				vendorView.setVisibility(View.VISIBLE);
			} else {
				vendorView.setVisibility(View.GONE);
			}
		}
		
		private void bindAddress(ItemViewHolder holder, APList.Item item)
		{
			TextView addressView = holder.addressView;

			AddressConfig ipConfig = activity.getConnector().getOptions().getIpConfig(item);
			// Both null and the EMPTY config mean no custom address, so the line is hidden.
			if (ipConfig == null || ipConfig == AddressConfig.EMPTY)
			{
				addressView.setVisibility(View.GONE);
			}
			else
			{
				addressView.setText(ipConfig.describe());
				addressView.setVisibility(View.VISIBLE);
			}
		}
		
		private void bindProxy(ItemViewHolder holder, APList.Item item)
		{
			TextView proxyView = holder.proxyView;

			ProxyConfig proxyConfig = activity.getConnector().getOptions().getProxyConfig(item);
			// As for addresses, null or EMPTY hides the proxy line.
			if (proxyConfig == null || proxyConfig == ProxyConfig.EMPTY)
			{
				proxyView.setVisibility(View.GONE);
			}
			else
			{
				proxyView.setText(proxyConfig.describe());
				proxyView.setVisibility(View.VISIBLE);
			}
		}

		private void bindChannel(ItemViewHolder holder, APList.Item item)
		{
			TextView channelView = holder.channelView;
			// Networks not currently seen show "-" because they have no frequency to report.
			if (item.live) {
				channelView.setText(item.frequencyText());
			} else {
				channelView.setText("-");
			}
		}

		/**
		 * Picks one icon by priority: connected (state 15 and this network), then known, then open
		 * (security 0), then secured.
		 */
		private void bindState(ItemViewHolder holder, APList.Item item, APState state)
		{
			ImageView stateIcon = holder.stateIcon;
			Drawable icon;
			if (state.state == 15 && state.matchesListItem(item))
			{
				icon = connectedIcon;
			}
			else if (item.known)
			{
				icon = knownIcon;
			}
			else if (item.security == 0)
			{
				icon = openIcon;
			}
			else
			{
				icon = securedIcon;
			}
			stateIcon.setImageDrawable(icon);
			// mark up the connected network for the screen reader
			stateIcon.setContentDescription(
					icon == connectedIcon ? activity.getString(R.string.state_msg_connected) : "");
		}

		/**
		 * signalType 0 shows an icon, 1 shows text with a smaller " dBm" suffix, and any other
		 * type shows plain formatted text.
		 */
		private void bindSignal(ItemViewHolder holder, APList.Item item)
		{
			TextView signalText = holder.signalText;
			ImageView signalIcon = holder.signalIcon;
			AppSettings settings = activity.getSettings();
			boolean isIconVisible = false;
			boolean isDbm = settings.signalType == 1;
			if (settings.signalType == 0) {
				isIconVisible = true;
			}

			if (isIconVisible)
			{
				if (item.live) {
					signalIcon.setImageDrawable(WifiUtils.getSignalDrawable(item.level, signalLevelIcons));
					signalIcon.setContentDescription(WifiUtils.formatSignal(item.level, 1));
				} else if (item.hidden) {
					signalIcon.setImageDrawable(hiddenIcon);
					signalIcon.setContentDescription("?");
				} else if (item.recentlyLost) {
					signalIcon.setImageDrawable(lingerIcon);
					signalIcon.setContentDescription("-");
				} else {
					signalIcon.setImageDrawable(noSignalIcon);
					signalIcon.setContentDescription("-");
				}
			}
			else
			{
				if (item.live) {
					String text = WifiUtils.formatSignal(item.level, settings.signalType);
					// The span is applied only in dBm mode when the text ends with " dBm".
					// Example: "-67 dBm" has length 7 and the suffix length is 4, so the span
					// covers characters 3 to 7.
					if (!(text == null || !isDbm || !text.endsWith(" dBm")))
					{
						int textLength = text.length();
						int suffixLength = " dBm".length();
						SpannableStringBuilder spanned = signalTextBuilder;
						spanned.clear();
						spanned.append(text);
						spanned.setSpan(dbmSpan, textLength - suffixLength, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						signalText.setText(spanned);
					}
					else
					{
						signalText.setText(text);
					}
				} else if (item.hidden) {
					signalText.setText("?");
				} else if (item.recentlyLost) {
					// In text mode, a recently lost network still switches to the linger icon
					// instead of text.
					signalIcon.setImageResource(R.drawable.signal_new_linger);
					signalIcon.setContentDescription("-");
					isIconVisible = true;
				} else {
					signalText.setText("-");
				}
			}

			if (isIconVisible)
			{
				signalText.setVisibility(View.GONE);
				signalIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				signalText.setVisibility(View.VISIBLE);
				signalIcon.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Maps state codes to messages and returns null for any code without a message; the caller
		 * appends text only when it is non-null.
		 */
		String stateText(APState state)
		{
			int msg = -1;
			switch (state.state)
			{
				case 20:
					msg = R.string.state_msg_scaning;
					break;
				case 11:
					msg = R.string.state_msg_connecting;
					break;
				case 15:
					msg = R.string.state_msg_connected;
					break;
				case 17:
					msg = R.string.state_msg_disconnecting;
					break;
				case 10:
					msg = R.string.state_msg_disconnected;
					break;
				case 12:
					msg = R.string.state_msg_authenticating;
					break;
				case 14:
					msg = R.string.state_msg_getting_ip;
					break;
				case 13:
					msg = R.string.state_msg_auth_error;
					break;
			}
			return msg != -1 ? activity.getString(msg) : null;
		}
	}

	
	
	/**
	 * One row of the adapter. viewType is fixed at creation, so pooled entries are reused only for
	 * the same kind of row.
	 */
	private static class AdapterEntry
	{
		final int viewType;
		APList.Item item;
		AdHelper.NativeAdRenderer section;

		AdapterEntry(final int viewType)
		{
			this.viewType = viewType;
		}
	}

	/**
	 * Fields are filled in onCreateViewHolder according to view type; fields belonging to other
	 * types stay null.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder
	{
		ViewGroup adContainer;
		View adView;
		View adRemoveButton;
		ImageView signalIcon;
		TextView excludedCountView;

		View signalToggle;

		ImageView apIcon;

		TextView ssidView;
		TextView bssidView;
		TextView readonlyView;
		TextView descriptionView;
		TextView vendorView;
		TextView featuresView;
		TextView addressView;
		TextView proxyView;
		TextView channelView;

		ImageView stateIcon;

		TextView signalText;

		ItemViewHolder(View itemView)
		{
			super(itemView);
		}
	}
}
