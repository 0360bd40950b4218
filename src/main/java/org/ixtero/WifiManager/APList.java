/*
 * Keeps the app's in-memory model of Wi-Fi networks: configured networks taken from
 * WifiConfiguration and access points taken from ScanResult, each held in a list plus lookup
 * indexes by SSID, network ID and BSSID. rebuild merges fresh platform data into these lists.
 * getItems and getItemsWithKnown then join the two sides into Parcelable Item rows, which the
 * comparators sort and SsidFilter can hide. Both readers return items from NetworkSource instead
 * whenever NetworkSource.getInstance() is non-null. Write operations add, update or remove
 * configurations through WifiManager, and static helpers store and check an encoded purchase state
 * in shared preferences.
 */
package org.ixtero.WifiManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import org.ixtero.WifiManager.alpha.EapSecurityController;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APList {

	private static final String TAG = "APList";

	/**
	 * getApplicationContext() of the constructor argument; used for WifiManager, toasts and the
	 * local broadcast.
	 */
	private final Context context;
	/**
	 * Null before Android M, in which case every KnownNetwork gets foreign = false.
	 */
	private final CreatorChecker creatorChecker;
	/**
	 * Null before Android M, in which case each ScanEntry records channelWidth -1.
	 */
	private final ChannelWidthHelper channelHelper;

	/**
	 * Shared AdvancedOptions instance, consulted for exclusion (isExcluded) and for per-network
	 * advanced options.
	 */
	private final AdvancedOptions blockList;

	// Configured networks
	private final List<KnownNetwork> knownList;
	// quick lookup configured network using ssid
	private final NetworkIndex<String, KnownNetwork> knownBySsid;
	// quick lookup configured network using network id
	private final SparseArray<KnownNetwork> knownById;

	/**
	 * Next sortKey handed out by addKnown; starts at 1 and restarts at 1 on reset, so sortKeys are
	 * unique only between resets.
	 */
	private int nextKnownId;

	// List of scan
	private final List<ScanEntry> scanList;
	// quick lookup scan entries using ssid
	private final NetworkIndex<String, ScanEntry> scanBySsid;
	// quick lookup scan entries using bssid
	private final Map<String, ScanEntry> scanByBssid;

	/**
	 * Next id for a newly seen BSSID; an existing entry keeps its id across rebuilds because
	 * copyFrom leaves id alone.
	 */
	private int nextScanId;
	/**
	 * Stamp of the latest rebuild; after a rebuild, any entry whose generation differs was not
	 * refreshed by it and is dropped or left to linger.
	 */
	private int generation;

	public APList(Context context) {
		this.context = context.getApplicationContext();

		blockList = AdvancedOptions.getInstance(this.context);
		creatorChecker = CreatorChecker.create(this.context);
		channelHelper = ChannelWidthHelper.create(this.context);

		knownList = new ArrayList<>();
		knownBySsid = new NetworkIndex<>();
		knownById = new SparseArray<>();
		nextKnownId = 1;

		scanList = new ArrayList<>();
		scanBySsid = new NetworkIndex<>();
		scanByBssid = new HashMap<>();
		nextScanId = 1;
	}

	public void reset(NetworkSource s) {
		knownList.clear();
		knownById.clear();
		knownBySsid.clear();
		nextKnownId = 1;

		scanList.clear();
		scanBySsid.clear();
		scanByBssid.clear();
		nextScanId = 1;
	}

	/**
	 * Builds a known-network Item for a single config without touching any APList state; sortKey
	 * stays 0, and foreignCreator is false before Android M because the checker is then null.
	 */
	public static Item createItem(Context context, WifiConfiguration config) {
		CreatorChecker cchecker = CreatorChecker.create(context);
		KnownNetwork kw = new KnownNetwork(config, cchecker);
		return knownToItem(kw);
	}

	/**
	 * Merges configs and scan results in two passes: configured networks are matched by SSID plus
	 * security type, then scan results are matched by BSSID. Whatever this call does not touch is
	 * removed on the known side, and dropped or kept for a linger period on the scan side. A null
	 * list skips its merge but not its removal pass, so null configs removes every known network.
	 */
	public void rebuild(List<WifiConfiguration> configs, List<ScanResult> results,
	                    APState apState, AppSettings scanSettings) {
		FileLogger.logInfo(TAG, "rebuildNetworkList");

		// The lists are not rebuilt while an external network source is active
		if (NetworkSource.getInstance() != null) {
			return;
		}

		// Each call moves generation to a new value; adding 7 modulo 0xFFFFF keeps it within
		// 0..0xFFFFE and never equal to the previous value.
		generation += 7;
		// Prevent overflow
		generation %= 0x000fffff;

		// Add new entries, make existing entries
		// up to date from config
		if (configs != null) {
			FileLogger.logInfo(TAG, "knownList size is %d", configs.size());
			// Scratch list reused for every lookup; getInto refills it only when the SSID is
			// indexed.
			List<KnownNetwork> found = new ArrayList<>();
			for (WifiConfiguration config : configs) {
				FileLogger.logInfo(TAG, "\tK\t[%s]", config);
				KnownNetwork kw = new KnownNetwork(config, creatorChecker);
				// Networks without SSIDs are skipped
				if (!kw.hasSsid()) {
					continue;
				}

				// search by ssid, a known network may have no bssid
				KnownNetwork matched = null;
				// An existing entry is reused only if it has the same SSID and security type, so
				// an open and a PSK config both named Cafe stay two entries.
				if (knownBySsid.getInto(kw.ssid, found)) {
					for (KnownNetwork match : found) {
						if (match.sameSecurity(kw)) {
							matched = match;
							break;
						}
					}
				}

				if (matched == null) {
					// addKnown gives the new entry the next sortKey and places it in all three
					// indexes; it is then stamped like a matched one.
					matched = addKnown(config);
				}
				matched.updateFrom(kw);
				matched.generation = generation;
			}
		}
		else {
			FileLogger.logInfo(TAG, "knownList is null");
		}

		// Scan through all existing entries and throw out old ones
		knownById.clear();
		for(Iterator<KnownNetwork> itr = knownList.iterator(); itr.hasNext(); ) {
			KnownNetwork entry = itr.next();
			if (entry.generation != generation) {
				itr.remove();
				knownBySsid.remove(entry.ssid, entry);
			}
			else {
				knownById.put(entry.networkId, entry);
			}
		}

		if (results != null) {
			FileLogger.logInfo(TAG, "scanList size is %d", results.size());

			List<ScanEntry> entries = new ArrayList<>();
			for (ScanResult result : results) {
				// isValid drops results with an empty SSID or BSSID before matching, so beacons
				// without an SSID never reach the scan list.
				ScanEntry entry = new ScanEntry(result, channelHelper);
				if (entry.isValid()) {
					entries.add(entry);
				}
			}

			// Strongest signal first
			Collections.sort(entries, APList::compareByLevel);

			// Because the list was sorted first, new BSSIDs in one rebuild get ascending ids in
			// order of signal strength, the strongest getting the lowest id.
			for (ScanEntry entry : entries) {
				FileLogger.logInfo(TAG, "  L  %s", entry);

				// The BSSID is the identity of a scan entry; a matched entry keeps its id, and
				// only its SSID index slot moves if the SSID changed.
				ScanEntry matched = scanByBssid.get(entry.bssid);
				if (matched == null) {
					FileLogger.logInfo(TAG, "  -> new network");
					entry.id = nextScanId++;

					scanList.add(entry);
					scanBySsid.put(entry.ssid, entry);
					scanByBssid.put(entry.bssid, entry);

					// Only new open (security 0) entries are flagged; shouldNotify consumes the
					// flag.
					if (entry.security == 0) {
						// Remember this entry
						entry.notifyPending = true;
					}
					matched = entry;
				}
				else {
					if (!WifiUtils.equalsIgnoreNull(matched.ssid, entry.ssid)) {
						FileLogger.logInfo(TAG, "  -> SSID change from %s", matched.ssid);
						if (matched.ssid != null) {
							scanBySsid.remove(matched.ssid, matched);
						}
						matched.ssid = entry.ssid;
						if (matched.ssid != null) {
							scanBySsid.put(matched.ssid, matched);
						}
					}
					else {
						FileLogger.logInfo(TAG, "  -> seen before, same SSID");
					}
				}

				// Use the RSSI of the current connection for its own entry
				if (apState != null &&
					apState.state == 15 &&
					apState.bssid != null &&
					apState.bssid.equals(entry.bssid) &&
					apState.ssid != null &&
					apState.ssid.equals(entry.ssid)) {

					// The override goes onto the fresh entry before copyFrom so it reaches the
					// stored entry too; it applies only when apState.state is 15 and both SSID and
					// BSSID equal this entry's.
					entry.level = apState.rssi;
				}

				// Update with latest data
				matched.copyFrom(entry);
				// Mark that we have seen it in this generation
				matched.generation = generation;
			}
		}
		else {
			FileLogger.logInfo(TAG, "scanList is null");
		}

		// expiry stays 0 when lingering is off (no settings, or lingerLive <= 0), and the loop
		// below then drops every entry missing from this scan at once.
		long now = 0;
		long expiry = 0;
		if (scanSettings != null && scanSettings.lingerLive > 0) {
			now = SystemClock.elapsedRealtime();
			// lingerLive is in seconds; e.g. lingerLive 30 at now = 500000 ms gives expiry 470000.
			expiry = now - scanSettings.lingerLive * 1000L;
		}

		// Drop entries not seen in this scan unless they still linger
		for (Iterator<ScanEntry> itr = scanList.iterator(); itr.hasNext(); ) {
			ScanEntry entry = itr.next();
			boolean lose = false;
			if (entry.generation != generation) {
				if (expiry != 0) {
					// use lastSeen to keep some older
					// networks around
					if (entry.lastSeen == 0) {
						// First miss: the entry is stamped with now and kept, and scanToItem then
						// reports it as recentlyLost. If it is seen again, copyFrom copies the
						// fresh entry's lastSeen of 0 and it becomes live again.
						entry.lastSeen = now;
					}
					else if (entry.lastSeen < expiry) {
						// Stamped more than lingerLive seconds ago; e.g. lastSeen 460000 < expiry
						// 470000, so it is removed.
						lose = true;
					}
				}
				else {
					lose = true;
				}

				if (lose) {
					itr.remove();
					scanBySsid.remove(entry.ssid, entry);
					scanByBssid.remove(entry.bssid);
				}
				else {
					// Lingering entries take the current generation, like entries seen in this
					// pass.
					entry.generation = generation;
				}
			}
		}
	}

	/**
	 * Sorts by descending level: -40 against -70 gives -70 - -40 = -30, so the -40 entry sorts
	 * first.
	 */
	private static int compareByLevel(ScanEntry e1, ScanEntry e2) {
		return  e2.level - e1.level;
	}

	/**
	 * Overwrites the level of every scan entry that apState matches by SSID and BSSID with
	 * apState.rssi; apState must be non-null.
	 */
	public void updateLevels(APState apState) {
		// Update the levels in existing scan entries
		// Because newer level data is available
		for (ScanEntry entry : scanList) {
			if (apState.matchesSsidBssid(entry.ssid, entry.bssid)) {
				entry.level = apState.rssi;
			}
		}
	}

	/**
	 * Clears notifyPending on every entry, even after the answer is known, so each new open
	 * network can cause at most one true. Returns true if at least one pending entry passes: with
	 * a null filter any pending entry does; otherwise the entry must not be excluded by the block
	 * list, and filter.rejects must report no full pattern match for its SSID.
	 */
	public boolean shouldNotify(SsidFilter filter) {
		boolean shouldNotify = false;
		for (ScanEntry entry : scanList) {
			if (entry.notifyPending) {
				entry.notifyPending = false;
				if (!shouldNotify) {
					if (filter == null ||
						!blockList.isExcluded(entry.ssid, entry.bssid) &&
							filter.rejects(entry.ssid)) {
						shouldNotify = true;
					}
				}
			}
		}
		return shouldNotify;
	}

	// Construct list items for "known" networks
	// with optional live info if available
	public List<Item> getItems(APState apState, SsidFilter filter,
	                           boolean showUnseen) {
		List<Item> result = new ArrayList<>();
		// Scratch list refilled by getInto for each known network.
		List<ScanEntry> found = new ArrayList<>();

		NetworkSource networkSource = NetworkSource.getInstance();
		int sortKey = 0;
		// With an external source the stored lists are ignored; the source's known items are
		// returned in source order, with sortKey numbered 1, 2, 3 and so on.
		if (networkSource != null) {
			for (Item item : networkSource.getItems()) {
				if (item.known) {
					sortKey += 1;
					item.sortKey = sortKey;
					item.buildKey();
					result.add(item);
				}
			}

			return result;
		}

		// One row per known network, in knownList order, except that each active row is inserted
		// at the front.
		for (KnownNetwork entry : knownList) {

			Item item = knownToItem(entry);
			item.multiple = false;

			// checking for correct security type when calculating
			// level and matched multiple
			ScanEntry match = null;
			ScanEntry activeMatch = null;
			int matched = 0;
			// Among scan entries with the same SSID, the one apState reports as current always
			// becomes the match; otherwise the strongest entry that matchesScan accepts wins.
			// matched counts both kinds.
			if (scanBySsid.getInto(item.ssid, found)) {
				for (ScanEntry scan : found) {
					if (apState.matchesSsidBssid(scan.ssid, scan.bssid)) {
						matched += 1;
						item.bssid = scan.bssid;
						match = scan;
						activeMatch = match;
					}
					else if (entry.matchesScan(scan)) {
						matched += 1;

						// the active network wins over the strongest one
						if (activeMatch == null &&
							(match == null || match.level < scan.level)) {
							match = scan;
						}
					}
				}
			}

			if (match != null) {
				// A positive lastSeen means the AP is lingering after it left the scan, so the row
				// is marked recentlyLost instead of live.
				if (match.lastSeen > 0) {
					item.recentlyLost = true;
				}
				else {
					item.live = true;
				}
				item.bssid = match.bssid;
				item.frequency = match.frequency;
				item.channel = WifiUtils.channelFromFrequency(match.frequency);
				item.channelWidth = match.channelWidth;
				item.level = match.level;
				item.caps = match.caps;
				// The scan entry's id becomes the row id, so a row for the same BSSID keeps a
				// stable id across rebuilds.
				item.id = match.id;
				// security type may not same with
				// the known network security
				item.security = match.security;
				item.ibss = match.adHoc;
				item.multiple = (matched > 1);
			}
			else {
				// No signal
				item.level = -200;
				// Generate an artificial ID for it so we can order it in the list
				if (entry.hidden && showUnseen) {
					// Example: sortKey 3 gives id 0x10000003. Unmatched networks that are not
					// hidden, or any when showUnseen is false, keep id 0.
					item.id = 0x10000000L | item.sortKey;
				}
			}

			// Only networks that are not known can be marked as blockable
			item.blockable = (!item.known && blockList.isExcluded(item.ssid, item.bssid));

			// Get advanced options
			item.advanced = blockList.resolveOption(item.ssid, item.bssid);

			// apState decides whether this row is the current connection; that flag also sets its
			// position in the result below.
			item.active = apState.matchesListItem(item);

			// Build the sort key
			item.buildKey();

			if (item.active) {
				// Put active items at the top
				result.add(0, item);
			}
			else {
				result.add(item);
			}
		}

		return result;
	}

	// Construct list items for ALL networks including those
	// that are not "known" but are visible
	// with optional live info if available
	public List<Item> getItemsWithKnown(APState apState, SsidFilter filter,
	                                    boolean showUnseen) {
		List<Item> result = new ArrayList<>();
		// Holds the sortKeys of known networks already shown through a scan row, so the
		// hidden-network pass at the end does not add them again.
		SparseBooleanArray seenIds = new SparseBooleanArray();
		List<KnownNetwork> foundKnowns = new ArrayList<>();
		List<ScanEntry> foundScan = new ArrayList<>();

		NetworkSource networkSource = NetworkSource.getInstance();
		// With an external source only its live or hidden items are kept. Their blockable flag is
		// refreshed from the block list unless the source is in test mode, the filter may drop
		// them, and the survivors get ids 1, 2, 3 in order.
		if (networkSource != null) {
			int nextId = 0;
			for (Item item : networkSource.getItems()) {
				if (item.live || item.hidden) {
					if (!networkSource.isTestMode()) {
						// Get blocklist state
						item.blockable = blockList.isExcluded(item.ssid, item.bssid);
					}

					if (filter != null && !filter.filter(item)) {
						continue;
					}

					nextId += 1;
					item.id = nextId;
					item.buildKey();

					result.add(item);
				}
			}

			return result;
		}

		// One row per stored scan entry, in scanList order, except that active rows are inserted
		// at the front.
		for (ScanEntry scan : scanList) {
			Item item = scanToItem(scan);

			// Mark if it is known (configured) network
			KnownNetwork known = null;
			// The first configured network with this SSID that matchesScan accepts supplies the
			// known fields; any later candidates are ignored.
			if (knownBySsid.getInto(scan.ssid, foundKnowns)) {
				for (KnownNetwork config : foundKnowns) {
					// may be multiple match
					if (config.matchesScan(scan)) {
						known = config;
						break;
					}
				}
			}

			if (known != null) {
				item.known = true;
				item.hidden = known.hidden;

				item.sortKey = known.sortKey;
				item.networkId = known.networkId;
				item.knownBssid = known.bssid;
				item.foreignCreator = known.foreign;
				item.config = known.config;

				seenIds.put(known.sortKey, true);
			}

			// only scanned networks which match the current
			// security type is considered in calculation
			int matched = 0;
			// multiple counts this entry plus every other entry with the same SSID and the same
			// security value; e.g. two PSK BSSIDs named Home give 2.
			if (scanBySsid.getInto(item.ssid, foundScan)) {
				for (ScanEntry check : foundScan) {
					// and itself is matched
					if (check == scan) {
						matched += 1;
					}
					else if (check.security == scan.security) {
						matched += 1;
					}
				}
			}
			item.multiple = (matched > 1);

			// scanToItem always sets either live or recentlyLost, so every scan row passes this
			// test. filter.filter is consulted only for unknown rows, so its hit count covers only
			// unknown networks.
			if (item.live || item.recentlyLost ||
				(item.hidden && showUnseen)) {

				// Only networks that are not known can be marked as blockable
				item.blockable = (!item.known && blockList.isExcluded(item.ssid, item.bssid));

				// Get advanced options
				item.advanced = blockList.resolveOption(item.ssid, item.bssid);

				// If this is a known network then it should always be included
				// or if there is no filter, just add it. Only filter unknowns
				if (item.known || filter == null ||
					filter.filter(item)) {

					item.active = apState.matchesListItem(item);

					// Build the sort key
					item.buildKey();

					if (item.active) {
						// Put active items at the top
						result.add(0, item);
					}
					else {
						result.add(item);
					}
				}
			}
		}

		// Adds hidden known networks that no scan row claimed, as signal-less rows with level -200
		// and id 0x10000000 | sortKey; they skip the filter and are appended after the scan rows.
		if (showUnseen) {
			for (KnownNetwork entry : knownList) {
				if (entry.hidden && !seenIds.get(entry.sortKey)) {
					Item item = new Item();
					item.ssid = entry.ssid;
					item.bssid = null;
					item.level = -200;
					item.id = 0x10000000 | entry.sortKey;
					item.security = entry.security;

					item.networkId = -1;
					item.known = true;
					item.hidden = entry.hidden;

					item.sortKey = entry.sortKey;
					item.networkId = entry.networkId;
					item.knownBssid = entry.bssid;
					item.foreignCreator = entry.foreign;
					item.config = entry.config;

					seenIds.put(entry.sortKey, true);

					item.buildKey();
					result.add(item);
				}
			}
		}

		return result;
	}

	/**
	 * Tries networkId first and accepts that entry only if its SSID and security also agree;
	 * otherwise takes the first entry in SSID index order with the same SSID and security. A
	 * negative networkId goes straight to the SSID search. Returns a new Item, or null.
	 */
	public Item findKnown(int networkId, String targetSsid, int security) {
		KnownNetwork network = null;
		if (networkId >= 0) {
			KnownNetwork test = knownById.get(networkId);
			if (test != null && test.ssid.equals(targetSsid)
				&& test.security == security) {
				network = test;
			}
		}

		if (network == null) {
			List<KnownNetwork> found = new ArrayList<>();
			if (knownBySsid.getInto(targetSsid, found)) {
				for (KnownNetwork test : found) {
					if (test.ssid.equals(targetSsid) &&
						test.security == security) {
						network = test;
						break;
					}
				}
			}
		}

		return network != null ? knownToItem(network) : null;
	}

	public Item findKnownFor(Item item) {
		// First try using networkId then try ssid and security
		return findKnown(item.networkId, item.ssid, item.security);
	}

	/**
	 * Returns null when no known network has this id since the last rebuild or updateNetwork
	 * remap.
	 */
	public Item getKnownItem(int networkId) {
		KnownNetwork entry = knownById.get(networkId);
		return entry != null ? knownToItem(entry) : null;
	}

	/**
	 * Returns the id only when exactly one known network carries the SSID; no entry, or several
	 * entries (e.g. the same SSID with different security), gives -1.
	 */
	@SuppressWarnings("unused")
	public int findNetworkId(String forSsid) {
		int result = -1;

		List<KnownNetwork> found = new ArrayList<>();
		if (knownBySsid.getInto(forSsid, found) &&
			found.size() == 1) {
			result = found.get(0).networkId;
		}
		return result;
	}

	/**
	 * Returns -1 without calling WifiManager when a known network already has this SSID and the
	 * controller's security type. Otherwise it adds a disabled configuration with priority 40 and
	 * returns what addNetwork returns; the local lists change only on the next rebuild.
	 */
	public int addNetworkToKnown(String ssid, String bssid, EapSecurityController controller,
	                             AddressConfig address, ProxyConfig proxy, NetworkOptions options) {
		List<KnownNetwork> found = new ArrayList<>();
		if (knownBySsid.getInto(ssid, found)) {
			int type = controller.getSecurityType();
			for (KnownNetwork entry : found) {
				// check existing networks with same ssid and security type
				if (entry.ssid.equals(ssid) && entry.security == type) {
					// one of the known networks with this ssid
					// has the same security, just abort
					return -1;
				}
			}
		}

		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects the SSID in double quotes, e.g. Home becomes "Home".
		wifiConfig.SSID = "\"".concat(ssid).concat("\"");
		wifiConfig.BSSID = bssid;
		wifiConfig.status = WifiConfiguration.Status.DISABLED;
		wifiConfig.priority = 40;
		wifiConfig.hiddenSSID = false;

		// The controller fills key management and credentials; IP and proxy settings are applied
		// on top afterwards.
		controller.saveToConfig(wifiConfig);

		options.applyIpConfig(wifiConfig, address);
		options.applyProxy(wifiConfig, proxy);

		WifiManager wifiManager = WifiUtils.getWifiManager(context);
		int networkId = wifiManager.addNetwork(wifiConfig);

		FileLogger.logInfo(TAG, "addNetworkToKnown: [%s], = %d", wifiConfig, networkId);
		return networkId;
	}

	/**
	 * Refuses with -1 when any known network with the SSID has no BSSID, or when the security, IP
	 * or proxy step fails; the duplicate, IP and proxy refusals show a toast. Every refusal
	 * returns before addNetwork, so nothing is written to WifiManager.
	 */
	public int addNetwork(Context context, AddRequest request, NetworkOptions options) {
		List<KnownNetwork> found = new ArrayList<>();
		if (knownBySsid.getInto(request.ssid, found)) {
			for (KnownNetwork item : found) {
				if (item.bssid == null) {
					// an existing network without bssid counts as duplicate
					WifiUtils.showToast(context, R.string.add_network_duplicate, request.ssid);
					return -1;
				}
			}
		}

		// WifiManager comes from the stored application context, while the duplicate and error
		// toasts use the caller's context.
		WifiManager wifiManager = WifiUtils.getWifiManager(this.context);

		WifiConfiguration wifiConfig = new WifiConfiguration();
		// SSID wrapped in quote
		wifiConfig.SSID = WifiUtils.quote(request.ssid);
		wifiConfig.status = WifiConfiguration.Status.DISABLED;
		wifiConfig.priority = 40;
		wifiConfig.hiddenSSID = request.hidden;

		if (!request.security.saveToConfig(wifiConfig)) {
			return -1;
		}

		if (!options.applyIpConfig(wifiConfig, request.address)) {
			WifiUtils.showToast(context, R.string.error_set_ip_address);
			return -1;
		}

		if (!options.applyProxy(wifiConfig, request.proxy)) {
			WifiUtils.showToast(context, R.string.error_set_proxy_config);
			return -1;
		}

		int networkId = wifiManager.addNetwork(wifiConfig);

		FileLogger.logInfo(TAG, "addNetworkToKnown: \"%s\", [%s], = %d", request.ssid, wifiConfig, networkId);

		// A negative networkId means addNetwork failed, which selects the failure toast.
		WifiUtils.showToast(this.context, networkId >= 0 ?
			R.string.add_network_success : R.string.error_config_net, request.ssid);

		return networkId;
	}

	/**
	 * Pushes new credentials for a known network. The config carries only networkId, DISABLED
	 * status and what the controller writes. On success the entry and knownById follow the id that
	 * WifiManager returns; an unknown id or a negative result returns null and leaves the state
	 * unchanged.
	 */
	public Item updateNetwork(int networkId, EapSecurityController controller) {
		// Build a config with the credential changes
		KnownNetwork known = knownById.get(networkId);
		if (known != null) {
			WifiConfiguration config = new WifiConfiguration();
			config.networkId = known.networkId;
			config.status = WifiConfiguration.Status.DISABLED;
			controller.saveToConfig(config);

			// Update the credentials in the network
			WifiManager wifiManager = WifiUtils.getWifiManager(context);
			int newNetworkId = wifiManager.updateNetwork(config);
			if (newNetworkId >= 0) {
				known.networkId = newNetworkId;
				config.networkId = newNetworkId;
				// Example: updating id 4 that comes back as 7 moves the entry from key 4 to key 7
				// in knownById.
				if (newNetworkId != networkId) {
					// remap the ID
					knownById.remove(networkId);
					knownById.put(newNetworkId, known);
				}
				return knownToItem(known);
			}
		}
		return null;
	}

	/**
	 * Marks for removal each known network that matches an entry by SSID and security and was not
	 * created by another package. An entry whose match is the connected network stops its scan
	 * there and is left out of the result, although matches marked earlier for it stay marked.
	 * Every other entry is returned, including entries with no match.
	 */
	public Collection<ForgetStore.ForgetEntry> forgetWhenCycled(Collection<ForgetStore.ForgetEntry> fcList) {
		Collection<ForgetStore.ForgetEntry> results = new HashSet<>();

		SparseBooleanArray forget = new SparseBooleanArray();
		List<KnownNetwork> found = new ArrayList<>();

		WifiManager wifiManager = WifiUtils.getWifiManager(context);

		// Stays -1 when there is no connection info, so no known network counts as connected.
		int networkId = -1;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			networkId = wifiInfo.getNetworkId();
		}

		for (ForgetStore.ForgetEntry item : fcList) {
			// entries without SSID are not looked up
			if (item.ssid != null &&
				knownBySsid.getInto(item.ssid, found)) {
				for (KnownNetwork known : found) {
					if (known.security == item.security &&
						!known.foreign) {
						// Special case: cannot forget
						// if currently connected
						if (networkId >= 0 &&
							networkId == known.networkId) {
							FileLogger.logInfo(TAG, "Forget when cycled NOT IS CURRENT: %s", known);

							// skip to avoid forget connected network
							item = null;
							break;
						}

						FileLogger.logInfo(TAG, "Forget when cycled: %s", known);
						forget.put(known.networkId, true);
					}
				}
			}

			// the entry of the connected network is left out
			if (item != null) {
				results.add(item);
			}
		}

		// SparseBooleanArray keeps its keys ascending, so walking it backwards removes the highest
		// network ids first; saveConfiguration and the broadcast happen once, and only if
		// something was marked.
		int count = forget.size();
		if (count != 0) {
			// Remove in reverse order
			for (int i = count - 1; i >= 0; i -= 1) {
				wifiManager.removeNetwork(forget.keyAt(i));
			}
			wifiManager.saveConfiguration();

			LocalBroadcastManager mgr =
				LocalBroadcastManager.getInstance(context);
			mgr.sendBroadcast(new Intent("actionForgetWhenCycled"));
		}

		return results;
	}

	/**
	 * The sortKey is assigned only here and survives later updateFrom calls, so a row keeps its
	 * identity across rebuilds.
	 */
	private KnownNetwork addKnown(WifiConfiguration entry) {
		KnownNetwork kw = new KnownNetwork(entry, creatorChecker);
		kw.sortKey = nextKnownId++;

		knownList.add(kw);
		knownById.put(kw.networkId, kw);
		knownBySsid.put(kw.ssid, kw);
		return kw;
	}

	/**
	 * Copies identity and security only; level, bssid, frequency and the live flags stay at Item
	 * defaults for the caller to fill.
	 */
	private static Item knownToItem(KnownNetwork entry) {
		Item item = new Item();
		item.known = true;
		item.hidden = entry.hidden;
		item.sortKey = entry.sortKey;
		item.networkId = entry.networkId;
		item.config = entry.config;
		item.ssid = entry.ssid;
		item.knownBssid = entry.bssid;
		item.foreignCreator = entry.foreign;
		item.security = entry.security;
		return item;
	}

	/**
	 * A lingering entry (lastSeen set) becomes recentlyLost and any other becomes live, so exactly
	 * one of the two is set; networkId -1 marks the row as not linked to a configuration.
	 */
	private static Item scanToItem(ScanEntry scan) {
		Item item = new Item();
		if (scan.lastSeen > 0) {
			item.recentlyLost = true;
		}
		else {
			item.live = true;
		}
		item.ssid = scan.ssid;
		item.bssid = scan.bssid;
		item.frequency = scan.frequency;
		item.channel = WifiUtils.channelFromFrequency(scan.frequency);
		item.channelWidth = scan.channelWidth;
		item.level = scan.level;
		item.caps = scan.caps;
		item.id = scan.id;
		item.security = scan.security;
		item.ibss = scan.adHoc;
		item.networkId = -1;
		return item;
	}

	// Internal representation of a configured network.
	// Security types: 0 open, 1 WEP, 2 PSK, 3 EAP
	private static class KnownNetwork {
		String ssid;
		String bssid;
		boolean hidden;
		/**
		 * True when CreatorChecker reports another package as creator; always false before Android
		 * M.
		 */
		boolean foreign;
		int networkId;
		/**
		 * Set by rebuild and compared against APList.generation to find stale entries.
		 */
		int generation;
		/**
		 * Set by addKnown from nextKnownId; stays 0 for entries parsed only for comparison.
		 */
		int sortKey;

		int security;
		WifiConfiguration config;

		/**
		 * The SSID is unquoted, and a BSSID that is empty or any (in any letter case) is stored as
		 * null. Security is chosen in the order PSK, then EAP or 802.1X, then a WEP key in slot 0,
		 * else open, so a config allowing both PSK and EAP counts as 2.
		 */
		KnownNetwork(WifiConfiguration config, CreatorChecker checker) {
			if (config.SSID != null) {
				ssid = WifiUtils.unquote(config.SSID);
			}
			bssid = config.BSSID;
			if (bssid != null && (bssid.isEmpty() || bssid.equalsIgnoreCase("any"))) {
				bssid = null;
			}

			networkId = config.networkId;
			hidden = config.hiddenSSID;
			this.config = config;

			if (checker != null) {
				foreign = checker.hasForeignCreator(config);
			}

			// Work out security type from the key management
			if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
				// could be WPA1 or WPA2
				security = 2;
			}
			else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
				config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
				security = 3;
			}
			else if (config.wepKeys != null && config.wepKeys[0] != null) {
				// WEP
				security = 1;
			}
			else {
				security = 0;
			}
		}

		boolean hasSsid() {
			return !TextUtils.isEmpty(ssid);
		}

		boolean sameSecurity(KnownNetwork other) {
			return security == other.security;
		}

		/**
		 * Accepts a scan entry with an equal security value, or whose caps show this entry's
		 * scheme. Example: a known EAP network (3) against caps [WPA-PSK-CCMP][WPA2-EAP-CCMP] sees
		 * scan security 2, yet contains EAP matches. An open known network (0) matches only open
		 * scans.
		 */
		boolean matchesScan(ScanEntry scan) {
			if (security == scan.security) {
				return true;
			}

			// Otherwise check the capabilities for the security type
			boolean matched = false;
			if (scan.caps != null) {
				switch (security) {
					case 2:
						matched = scan.caps.contains("[WPA-PSK") ||
							scan.caps.contains("[WPA2-PSK");
						break;

					case 3:
						matched = scan.caps.contains("EAP");
						break;

					case 1:
						matched = scan.caps.contains("[WEP");
						break;
				}

			}
			return matched;
		}

		/**
		 * Takes the config-derived fields from a freshly parsed entry; ssid, sortKey and
		 * generation are kept, so the SSID index and the sortKey stay valid.
		 */
		void updateFrom(KnownNetwork other) {
			bssid = other.bssid;
			networkId = other.networkId;
			hidden = other.hidden;
			security = other.security;
			config = other.config;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "[kn ssid = %s, bssid = %s, networkId = %s, security = %s]",
				ssid, bssid, networkId, security);
		}
	}

	// A scan entry holds information about a seen
	// AccessPoint
	private static class ScanEntry {
		String ssid;
		String bssid;
		String caps;
		int level;
		int frequency;
		int channelWidth;
		/**
		 * Set only when rebuild first sees an open BSSID; cleared by shouldNotify.
		 */
		boolean notifyPending;
		int generation;
		boolean adHoc;
		int security;
		/**
		 * 0 while the AP appears in the latest scan; otherwise the elapsedRealtime milliseconds of
		 * its first miss while it lingers.
		 */
		long lastSeen;
		/**
		 * Assigned from nextScanId the first time the BSSID is seen.
		 */
		int id;

		/**
		 * Null capabilities become an empty string so the contains checks cannot fail. Security is
		 * tested as WPA2-PSK, WPA-PSK, WEP, then EAP, so mixed caps resolve to the first hit; e.g.
		 * [WPA2-PSK-CCMP][WPA2-EAP-CCMP] gives 2.
		 */
		ScanEntry(ScanResult scan, ChannelWidthHelper ch) {
			ssid = scan.SSID;
			bssid = scan.BSSID;
			caps = scan.capabilities;
			if (caps == null) caps = "";
			level = scan.level;
			frequency = scan.frequency;
			channelWidth = ch != null ? ch.channelWidthOf(scan) : -1;
			adHoc = caps.contains("[IBSS");

			// Work out security type
			if (caps.contains("[WPA2-PSK")) {
				security = 2;
			}
			else if (caps.contains("[WPA-PSK")) {
				security = 2;
			}
			else if (caps.contains("[WEP")) {
				security = 1;
			}
			else if (caps.contains("EAP")) { 
				security = 3;
			}
			else {
				security = 0;
			}
		}

		/**
		 * Both SSID and BSSID must be non-empty, because rebuild indexes entries by both.
		 */
		boolean isValid() {
			return !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(bssid);
		}

		/**
		 * Copies the per-scan values only; ssid, bssid, id, generation and notifyPending stay with
		 * the stored entry, and lastSeen comes from a fresh entry, so it is 0.
		 */
		void copyFrom(ScanEntry other) {
			caps = other.caps;
			level = other.level;
			frequency = other.frequency;
			channelWidth = other.channelWidth;
			security = other.security;
			adHoc = other.adHoc;
			lastSeen = other.lastSeen;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "[ln ssid = %s, bssid = %s, caps = %s, level = %d, freq = %d, sec = %d]",
				ssid, bssid, caps, level, frequency, security);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static class CreatorChecker {
		final Class<WifiConfiguration> configClass;
		final String packageName;
		Field creatorField;

		/**
		 * Returns null before Android M; KnownNetwork then treats every configuration as not
		 * foreign.
		 */
		static CreatorChecker create(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return new CreatorChecker(context);
			}

			return null;
		}

		/**
		 * Looks up the creatorName field by reflection once; if that fails, creatorField stays
		 * null and every check returns false.
		 */
		CreatorChecker(Context context) {
			packageName = context.getPackageName();
			configClass = WifiConfiguration.class;
			try {
				creatorField = configClass.getDeclaredField("creatorName");
			}
			catch (Exception ex) {
				FileLogger.logInfo(TAG, "Cannot get creatorName method", ex);
			}
		}

		/**
		 * A String creator counts as foreign when it differs from this app's package name, and a
		 * null or non-String value counts as foreign too; a reflection failure is logged and
		 * returns false.
		 */
		boolean hasForeignCreator(WifiConfiguration config) {
			// A network counts as foreign when another
			// package created it
			if (creatorField != null) {
				try {
					// access the field
					Object creator = creatorField.get(config);
					if (creator instanceof String) {
						return !((String) creator).equals(packageName);
					}
					return true;
				}
				catch (Exception ex) {
					FileLogger.logInfo(TAG, "Cannot get creatorName", ex);
				}
			}
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static class ChannelWidthHelper {
		/**
		 * Returns null before Android M, and ScanEntry then records -1 as the channel width.
		 */
		static ChannelWidthHelper create(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return new ChannelWidthHelper(context);
			}
			return null;
		}

		ChannelWidthHelper(Context context) {
		}

		/**
		 * Passes ScanResult.channelWidth through unmapped.
		 */
		int channelWidthOf(ScanResult scan) {
			// Return raw value
			return scan.channelWidth;
		}
	}

	/**
	 * Multimap from a key to a list of values in insertion order; a value put twice is listed
	 * twice.
	 */
	private static class NetworkIndex<K, V> {
		final Map<K, List<V>> entries;

		NetworkIndex() {
			entries = new HashMap<>();
		}

		void clear() {
			entries.clear();
		}

		void put(K key, V value) {
			List<V> items = entries.get(key);
			if (items == null) {
				items = new ArrayList<>();
				entries.put(key, items);
			}

			items.add(value);
		}

		/**
		 * Removes one occurrence; a list that becomes empty stays in the map, and getInto treats
		 * it like a missing key.
		 */
		void remove(K key, V value) {
			List<V> items = entries.get(key);
			if (items != null) {
				items.remove(value);
			}
		}

		/**
		 * Copies the values for key into result and returns true only if there is at least one. On
		 * false, result is left untouched, so callers may read it only after a true return.
		 */
		boolean getInto(K key, List<V> result) {
			List<V> list = entries.get(key);
			if (list != null && !list.isEmpty()) {
				result.clear();
				result.addAll(list);
				return true;
			}
			return false;
		}
	}

	/**
	 * A display row joining a configured network, a scan entry, or both; buildKey groups rows by
	 * SSID and security, and only some fields survive copying or parcelling.
	 */
	public static class Item implements Parcelable {
		public String ssid;
		public String bssid;
		public boolean hidden;

		// for foreign (those added by other apps) networks
		public boolean foreignCreator;

		/**
		 * The known network's sortKey, or a running number that getItems gives to external items.
		 */
		public long sortKey;
		public String key;
		/**
		 * BSSID stored in the configuration, kept apart from bssid, which comes from the scan
		 * match.
		 */
		public String knownBssid;
		public String caps;
		public int networkId;
		/**
		 * Scan entry id, 0x10000000 | sortKey for an unseen hidden network, or a 1-based counter
		 * for external items.
		 */
		public long id;
		public int security;
		public int frequency;
		public int channel;
		public int channelWidth;
		/**
		 * -200 marks a row with no signal.
		 */
		public int level;
		public WifiConfiguration config;
		public String eapMethod;
		public boolean usesKeystore;
		public boolean skipConfigure;

		public boolean active;
		public boolean known;
		public boolean live;
		public boolean ibss;
		public boolean recentlyLost;
		public boolean blockable;
		public boolean filterHit;
		public boolean multiple;
		public boolean pinned;

		public AddressConfig address;
		public ProxyConfig proxy;
		public boolean pending;
		public AdvancedOptions.AdvancedItem advanced;

		public Item() {
		}

		/**
		 * Copies a subset; id, sortKey, key, active, recentlyLost, blockable, filterHit, advanced,
		 * address, proxy, eapMethod, usesKeystore and skipConfigure stay at their defaults.
		 */
		public Item(Item other) {
			ssid = other.ssid;
			bssid = other.bssid;
			knownBssid = other.knownBssid;
			foreignCreator = other.foreignCreator;
			multiple = other.multiple;
			caps = other.caps;
			known = other.known;
			live = other.live;
			hidden = other.hidden;
			ibss = other.ibss;
			pinned = other.pinned;
			networkId = other.networkId;
			security = other.security;
			frequency = other.frequency;
			channel = other.channel;
			channelWidth = other.channelWidth;
			level = other.level;
			pending = other.pending;
			config = other.config;
		}

		/**
		 * An open network gets the localized open label, plus [IBSS] if ad hoc. A secured live row
		 * shows its raw caps, while any other row shows a name looked up from its security value.
		 */
		public String describeSecurity(Context context) {
			// open network
			if (security == 0) {
				String result = context.getString(R.string.auth_features_open);
				if (ibss) {
					result = result.concat(" [IBSS]");
				}
				return result;
			}
			// use plain caps if created from scan
			return live ? caps : WifiUtils.getAuthFeatureName(context, security);
		}

		/**
		 * A channel of 0 or below falls back to the frequency, e.g. 5180 gives 5180 MHz; otherwise
		 * only the channel number is shown.
		 */
		public String frequencyText() {
			if (channel <= 0) {
				return String.valueOf(frequency).concat(" MHz");
			}
			return String.valueOf(channel);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("ssid: ");
			sb.append(ssid);
			sb.append(", bss: ");
			sb.append(bssid);
			sb.append(", caps: ");
			sb.append(caps);
			if (known) {
				sb.append(", is_known");
				sb.append(", networkId: ");
				sb.append(networkId);
			}

			if (live) {
				sb.append(", is_live");
				sb.append(", channel: ");
				sb.append(channel);
				sb.append(", freq: ");
				sb.append(frequency);
				sb.append(", level: ");
				sb.append(level);
			}

			if (hidden) {
				sb.append(", is_hidden");
			}

			return sb.toString();
		}

		/**
		 * SSID Home with security 2 gives ssid:Home:2, so rows with the same SSID and security
		 * share a key; a row without an SSID uses its BSSID, and only a row with neither falls
		 * back to id and sortKey.
		 */
		private void buildKey() {
			StringBuilder sb = new StringBuilder();
			if (ssid != null) {
				sb.append("ssid:");
				sb.append(ssid);
				// security type added to group networks with same
				// ssid and security type
				sb.append(":");
				sb.append(security);
			}
			else if (bssid != null) {
				sb.append("bss:");
				sb.append(bssid);
			}
			else {
				sb.append("id:");
				sb.append(id);
				sb.append(":");
				sb.append(sortKey);
			}

			key = sb.toString();
		}

		// Parcellable implementation
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// Writes 16 values whose order must match the Parcel constructor exactly; booleans go
			// out as 1 or 0, and fields such as id, sortKey, key, config, pinned and pending are
			// not written.
			parcel.writeString(ssid);
			parcel.writeString(bssid);
			parcel.writeString(knownBssid);
			parcel.writeInt(foreignCreator ? 1 : 0);
			parcel.writeInt(multiple ? 1 : 0);
			parcel.writeString(caps);
			parcel.writeInt(known ? 1 : 0);
			parcel.writeInt(live ? 1 : 0);
			parcel.writeInt(hidden ? 1 : 0);
			parcel.writeInt(ibss ? 1 : 0);
			parcel.writeInt(networkId);
			parcel.writeInt(security);
			parcel.writeInt(frequency);
			parcel.writeInt(channel);
			parcel.writeInt(channelWidth);
			parcel.writeInt(level);
		}

		public static final Creator<Item> CREATOR =
			new Creator<Item>() {
				public Item createFromParcel(Parcel parcel) {
					return new Item(parcel);
				}

				public Item[] newArray(int size) {
					return new Item[size];
				}
			};

		/**
		 * Construct an Item from a {@link Parcel}.
		 *
		 * @param parcel a {@link Parcel} to construct a {@link Item} from.
		 */
		Item(Parcel parcel) {
			// Reads in the same order that writeToParcel wrote; fields that are not parcelled keep
			// their defaults, so config is null and id is 0.
			ssid = parcel.readString();
			bssid = parcel.readString();
			knownBssid = parcel.readString();
			foreignCreator = (parcel.readInt() != 0);
			multiple = (parcel.readInt() != 0);
			caps = parcel.readString();
			known = (parcel.readInt() != 0);
			live = (parcel.readInt() != 0);
			hidden = (parcel.readInt() != 0);
			ibss = (parcel.readInt() != 0);
			networkId = parcel.readInt();
			security = parcel.readInt();
			frequency = parcel.readInt();
			channel = parcel.readInt();
			channelWidth = parcel.readInt();
			level = parcel.readInt();
		}
	}

	/**
	 * Active rows first, then SSID ignoring case.
	 */
	public static final Comparator<Item> ACTIVE_FIRST_BY_NAME = new BaseComparator() {
		@Override
		public int compareActive(Item n1, Item n2) {
			int comparison = super.compareActive(n1, n2);
			if (comparison != 0) {
				return comparison;
			}

			return compareName(n1, n2);
		}
	};

	/**
	 * Active rows first, then stronger level, then SSID; -50 against -60 gives -60 - -50 = -10, so
	 * the -50 row sorts first.
	 */
	public static final Comparator<Item> LEVEL_COMPARATOR = new BaseComparator() {
		@Override
		public int compareActive(Item n1, Item n2) {
			int comparison = super.compareActive(n1, n2);
			if (comparison != 0) {
				return comparison;
			}

			if (n2.level != n1.level) {
				return n2.level - n1.level;
			}

			return compareName(n1, n2);
		}
	};

	/**
	 * Active rows first, then open before secured, then stronger level, then SSID.
	 */
	public static final Comparator<Item> KNOWN_LEVEL_COMPARATOR = new BaseComparator() {
		int compareSecured(Item n1, Item n2) {
			// Reduces security to 0 for open and 1 for any other value, so WEP, PSK and EAP tie
			// here.
			int s1 = n1.security == 0 ? 0 : 1;
			int s2 = n2.security == 0 ? 0 : 1;
			if (s1 != s2) {
				return s1 - s2;
			}
			return 0;
		}

		@Override
		public int compareActive(Item n1, Item n2) {
			int comparison = super.compareActive(n1, n2);
			if (comparison != 0) {
				return comparison;
			}

			comparison = compareSecured(n1, n2);
			if (comparison != 0) {
				return comparison;
			}

			if (n2.level != n1.level) {
				return n2.level - n1.level;
			}

			return compareName(n1, n2);
		}
	};

	/**
	 * compare delegates to compareActive, which each subclass overrides to add tie-breakers after
	 * the active test.
	 */
	private static class BaseComparator implements Comparator<Item> {
		@Override
		public int compare(Item o1, Item o2) {
			return compareActive(o1, o2);
		}

		public int compareActive(Item n1, Item n2) {
			if (n1.active != n2.active) {
				return n1.active ? -1 : 1;
			}
			return 0;
		}

		/**
		 * n1 must have a non-null ssid, or a NullPointerException is thrown.
		 */
		protected int compareName(Item n1, Item n2) {
			return n1.ssid.compareToIgnoreCase(n2.ssid);
		}
	}

	/**
	 * Hides rows that the block list marks blockable or whose SSID fully matches the exclude
	 * pattern; hits counts the hidden rows since the last configure.
	 */
	public static class SsidFilter {
		public int hits;
		public boolean enabled = true;
		private Pattern pattern;
		private Matcher matcher;

		public SsidFilter() {
		}

		/**
		 * Resets hits and takes the pattern from settings; a null pattern turns SSID matching off.
		 */
		public void configure(AppSettings settings) {
			hits = 0;
			pattern = settings.excludePattern;
		}

		/**
		 * Returns false to hide a row. When enabled, a blockable row is hidden before the pattern
		 * is tried; when disabled nothing is hidden, but filterHit is still set on a full match.
		 * Example: pattern Guest.* hides Guest-5G but not MyGuest, because matches needs the whole
		 * SSID.
		 */
		public boolean filter(Item item) {
			item.filterHit = false;
			if (enabled && item.blockable) {
				hits += 1;
				return false;
			}

			// Apply a filter based on SSID to determine if to block
			Matcher m = matcherFor(item.ssid);
			if (m != null && m.matches()) {
				// Just mark it as filter hit
				item.filterHit = true;
				if (enabled) {
					hits += 1;
					return false;
				}
			}

			return true;
		}

		/**
		 * True when there is no pattern or the SSID does not fully match it, the opposite of a
		 * pattern hit.
		 */
		public boolean rejects(String ssid) {
			Matcher m = matcherFor(ssid);
			if (m == null || !m.matches()) {
				return true;
			}
			return false;
		}

		/**
		 * Creates a Matcher on first use and afterwards resets that same object to the new SSID,
		 * so each call overwrites the previous match state; with no pattern it drops the Matcher
		 * and returns null.
		 */
		private Matcher matcherFor(String ssid) {
			if (pattern != null) {
				if (matcher == null) {
					matcher = pattern.matcher(ssid);
				}
				else {
					matcher.reset(ssid);
				}
			}
			else {
				matcher = null;
			}

			return matcher;
		}
	}

	// For pin and add
	public static class AddRequest {
		public String ssid;
		public boolean hidden;
		// The capabilities
		public EapSecurityController security;
		public AddressConfig address;
		public ProxyConfig proxy;
	}

	/**
	 * Stores the state as a long mixed with this device's Android ID, plus the current time under
	 * a second key; purchaseState reverses the mixing only with the same Android ID.
	 */
	public static void storePurchase(Context context, String signature, int state) {
		long androidId = WifiUtils.getAndroidIdLong(context);
		long time = System.currentTimeMillis();

		synchronized (purchaseLock) {
			// nextInt(49) gives a shift of 0 to 48, so state + 100 (201 for the largest accepted
			// state, 101) stays below bit 56, where the shift itself is kept.
			int offset = secureRandom.nextInt(49);
			// Java precedence groups this as (((state + 100) << offset) ^ constant) | (offset <<
			// 56), and the result is XORed with androidId; e.g. state 2 with offset 5 places 102
			// << 5 under the constant.
			long encryptedState =
				androidId ^
				(
					(long) (state + 100) << offset ^ 0x6a31314a4a6c39L |
					(long) offset << 56
				);
			SharedPreferences prefs = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putLong("purchase_state_prem", encryptedState);
					editor.putLong("purchase_time_prem", time);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Clears every key in billing_prefs, so purchaseState afterwards falls back to 100.
	 */
	public static void clearPurchase(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.clear();
				editor.apply();
			}
		}
	}

	/**
	 * Runs task and returns true only when the decoded state is 0 or 2; 1, 101 and the default 100
	 * return false.
	 */
	public static boolean checkPurchase(Context context, Callback task) {
		int state = purchaseState(context);

		boolean result = state == 0 || state == 2;

		if (result && task != null) {
			task.call();
		}

		return result;
	}

	/**
	 * Reverses storePurchase: XOR with the Android ID, read the shift from the top byte, XOR out
	 * the constant, shift right, keep 8 bits and subtract 100. Only 0, 1, 2 and 101 are accepted;
	 * a missing value, any other result, or test mode gives 100.
	 */
	private static int purchaseState(Context context) {
		NetworkSource ns = NetworkSource.getInstance();
		int state = 100;

		if (ns != null && ns.isTestMode()) {
			return 100;
		}

		long androidId = WifiUtils.getAndroidIdLong(context);
		long time = System.currentTimeMillis();

		synchronized (purchaseLock) {
			SharedPreferences prefs = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);

			if (prefs != null) {
				long encryptedState = prefs.getLong("purchase_state_prem", 0L);
				long purchaseTime = prefs.getLong("purchase_time_prem", 0L);

				if (encryptedState != 0L) {
					long decryptedState = androidId ^ encryptedState;
					// the shift is stored in the top byte
					int decoded = (int) ((decryptedState ^ 0x6a31314a4a6c39L) >>> (int) (decryptedState >>> 56) & 0xFFL) - 100;
					switch (decoded) {
						case 0:
						case 1:
						case 2:
						case 101:
							state = decoded;
							break;

						default:
							break;
					}

					// 4 hours grace period
					if (state == 101 && time - purchaseTime > 4L * 60L * 60L * 1000L) {
						// Example: 101 stored five hours ago becomes 1; the age comes from
						// purchase_time_prem, written together with the state.
						state = 1;
					}
				}
			}

			return state;
		}
	}

	/**
	 * Serializes storePurchase writes with purchaseState reads within this process.
	 */
	private static final Object purchaseLock = new Object();
	/**
	 * Supplies the random shift used in storePurchase.
	 */
	private static final Random secureRandom = new SecureRandom();

	/** The billing public key, base64 of the three stored fragments. */
	public static String buildKey() {
		// Base64-encodes the 294 bytes from assembleKeyBytes with Base64Util.
		return Base64Util.encode(assembleKeyBytes());
	}

	/**
	 * Concatenates the first 98 bytes of three static arrays, in fixed order, into 294 bytes; a
	 * source array shorter than 98 makes the copy throw ArrayIndexOutOfBoundsException.
	 */
	public static byte[] assembleKeyBytes() {
		byte[] bytes = new byte[98 * 3];
		int z = 0;
		for (int i = 0; i < 98; z += 1, i += 1) {
			bytes[z] = WidgetPrefs.publicKeyDer[i];
		}
		for (int i = 0; i < 98; z += 1, i += 1) {
			bytes[z] = ApWidgetState.ENCODED_TABLE[i];
		}
		for (int i = 0; i < 98; z += 1, i += 1) {
			bytes[z] = AdvancedOptions.KEY_BYTES[i];
		}

		return bytes;
	}
}
