/*
 * Keeps per-network user settings in memory: a description and icon index keyed by SSID or by
 * BSSID, plus sets of excluded SSIDs and BSSIDs. A single process-wide instance loads them from
 * shared preferences when first requested. Setters change the collections under one lock and mark
 * the state dirty, and savePrefs writes everything back only when dirty. Lookups combine the SSID
 * and BSSID entries into an AdvancedItem, with BSSID values winning. Backups are copied out under
 * the lock, written to or read from XML, and merged back in by filling only empty fields, after
 * which listeners and widgets are notified.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.ixtero.WifiManager.fonts.XmlUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AdvancedOptions {
    public static final byte[] KEY_BYTES = new byte[98];

    /**
     * Drawables addressed by the stored icon index; getIconId wraps larger indexes with modulo, so
     * the order of this array decides which drawable each saved index shows.
     */
    private static final int[] ICON_IDS = {
        R.drawable.aptype_home_onebit_01,
        R.drawable.aptype_work_onebit_12,
        R.drawable.aptype_friends_onebit_17,
        R.drawable.aptype_other_onebit_24,
        R.drawable.aptype_bad_onebit_35,
        R.drawable.aptype_briefcase_onebit_14,
        R.drawable.aptype_clock_onebit_15,
        R.drawable.aptype_music_onebit_40,
        R.drawable.aptype_piechart_onebit_15,
        R.drawable.aptype_save_onebit_17
    };
    
    /**
     * Result of resolveOption: the SSID and BSSID values are kept separately, while description
     * and icon hold the merged value with the BSSID one preferred; -1 in an icon field means no
     * icon.
     */
    public static class AdvancedItem {
        public String ssidDescription;
        public String bssidDescription;
        public int ssidIcon = -1;
        public int bssidIcon = -1;
        public String description;
        public int icon;
    }

    /**
     * Detached snapshot of all four collections; a null field means that section was absent, and
     * mergeBackup skips it.
     */
    static public class OptionBackup {
        public Map<String, OptionEntry> ssidOptions;
        public Map<String, OptionEntry> bssidOptions;
        public Set<String> excludedSsids;
        public Set<String> excludedBssids;
    }

    /**
     * One network's settings; an entry is empty when its description is null or empty and its icon
     * is negative, and the setters, loaders and copy routines drop empty entries instead of
     * keeping them.
     */
    static public class OptionEntry {
        public String description;
        public int icon;
        
        public OptionEntry() {
            description = null;
            icon = -1;
        }

        OptionEntry(OptionEntry other) {
            description = other.description;
            icon = other.icon;
        }

        public OptionEntry(String ssidDesc, int ssidIcon) {
            description = ssidDesc;
            icon = ssidIcon;
        }
        
        boolean isEmpty() {
            return TextUtils.isEmpty(description) && icon < 0;
        }
    }

    /**
     * Preference key names for the two maps: entry i is stored under prefix+i, descriptionKey+i
     * and iconKey+i, and the number of slots under countKey. The SSID names match the keys read by
     * the constructor's per-index loop, so both stored layouts share the same entry keys.
     */
    private enum PrefKey {
        SSID("AdvOptCount", "ssid", "desc", "icon"),
        BSSID("adv_bssid_count", "adv_bssid", "adv_bssid_desc", "adv_bssid_icon");

        final String countKey;
        final String prefix;
        final String descriptionKey;
        final String iconKey;

        PrefKey(String countKey, String prefix, String descriptionKey, String iconKey) {
            this.countKey = countKey;
            this.prefix = prefix;
            this.descriptionKey = descriptionKey;
            this.iconKey = iconKey;
        }
    }

    private final Context context;
    /**
     * Keyed by SSID and by BSSID; these maps, the exclusion sets and dirty are all guarded by
     * mLock.
     */
    private final Map<String, OptionEntry> ssidOptions;
    private final Map<String, OptionEntry> bssidOptions;
    private final Set<String> excludedSsids;
    private final Set<String> excludedBssids;
    /**
     * Set by every mutation and by loading from the fallback preferences file; cleared only when
     * savePrefs writes or a restored file is reloaded.
     */
    private boolean dirty;

    /**
     * Guards only the singleton reference, not the instance's collections.
     */
    private static final Object LOCK = new Object();
    private static AdvancedOptions instance;

    private final Object mLock = new Object();

    /**
     * Lazily creates the single instance and keeps the application context, so the object never
     * holds on to the caller's own context; the first call pays for the whole preference load in
     * the constructor.
     */
    public static AdvancedOptions getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AdvancedOptions(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Re-reads restored preferences into an existing instance; with no instance nothing is done,
     * because the constructor reads the file itself when first needed. The instance is taken under
     * LOCK but reloaded outside it, so LOCK is not held while mLock and the broadcasts run.
     */
    public static void reloadRestored(Context context) {
        AdvancedOptions ao;
        synchronized (LOCK) {
            if (instance == null) {
                FileLogger.logInfo("AdvancedOptions", "No instance, don't need to read from restored file");
                return;
            }
            ao = instance;
        }
        ao.reloadFromRestored();
    }

    /**
     * Returns true only when there were unsaved changes and an editor was obtained. apply() queues
     * the write asynchronously and dirty is cleared right after queuing, so a second call with no
     * new changes returns false.
     */
    public boolean savePrefs() {
        synchronized (mLock) {
            if (dirty) {
                SharedPreferences.Editor editor = context.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE).edit();
                if (editor != null) {
                    writePrefs(editor);
                    editor.apply();
                    dirty = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies under mLock so the snapshot is consistent and later edits do not alter it; each
     * OptionEntry is duplicated and empty ones are left out.
     */
    public OptionBackup createBackup() {
        OptionBackup backup = new OptionBackup();
        synchronized (mLock) {
            backup.ssidOptions = copyOptionMap(ssidOptions);
            backup.bssidOptions = copyOptionMap(bssidOptions);
            backup.excludedSsids = new HashSet<String>(excludedSsids);
            backup.excludedBssids = new HashSet<String>(excludedBssids);
        }
        return backup;
    }

    /**
     * Fills in backup data without overwriting: new keys are added, an existing entry only gains a
     * description or icon it lacks, and exclusion sets are unioned. Example: local entry ("", 3)
     * merged with backup entry ("Home", 5) becomes ("Home", 3). The notification is sent after
     * mLock is released.
     */
    public void mergeBackup(OptionBackup backup) {
        if (backup == null) {
            return;
        }
        synchronized (mLock) {
            if (backup.ssidOptions != null) {
                mergeOptionMap(ssidOptions, backup.ssidOptions);
            }
            if (backup.bssidOptions != null) {
                mergeOptionMap(bssidOptions, backup.bssidOptions);
            }
            if (backup.excludedSsids != null) {
                mergeStringSet(excludedSsids, backup.excludedSsids);
            }
            if (backup.excludedBssids != null) {
                mergeStringSet(excludedBssids, backup.excludedBssids);
            }
            // Forced so savePrefs writes even when the backup added nothing; savePrefs can take
            // mLock again here because Java monitors are re-entrant.
            dirty = true;
            
            savePrefs();
        }
        notifyRestored();
    }

    /**
     * Writes the four sections as sibling elements into an already open serializer; an empty
     * collection produces no element at all, so readBackupXml leaves that field null.
     */
    public static void writeBackup(XmlSerializer ser, OptionBackup backup) throws IOException {
        writeOptionMapXml(ser, backup.ssidOptions, "ItemMapSSID");
        writeOptionMapXml(ser, backup.bssidOptions, "ItemMapBSSID");
        writeStringSetXml(ser, backup.excludedSsids, "ExcludeSSID");
        writeStringSetXml(ser, backup.excludedBssids, "ExcludeBSSID");
    }

    /**
     * Reads sections until the END_TAG named endTag or the document end; each section reader
     * consumes its own closing tag, so only endTag stops this loop. Unrecognised elements are
     * passed over, and a section seen twice keeps the later content.
     */
    public static OptionBackup readBackupXml(XmlPullParser xpp, String endTag) throws IOException, XmlPullParserException {
        OptionBackup backup = new OptionBackup();
        
        for (;;) {
            final int evtype = xpp.next();
            if (evtype == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (evtype == XmlPullParser.START_TAG) {
                final String tag = xpp.getName();
                if (tag.equals("ItemMapSSID")) {
                    backup.ssidOptions = readOptionMapXml(xpp, tag);
                }
                else if (tag.equals("ItemMapBSSID")) {
                    backup.bssidOptions = readOptionMapXml(xpp, tag);
                }
                else if (tag.equals("ExcludeSSID")) {
                    backup.excludedSsids = readStringSetXml(xpp, tag);
                }
                else if (tag.equals("ExcludeBSSID")) {
                    backup.excludedBssids = readStringSetXml(xpp, tag);
                }
            }
            if (evtype == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(endTag)) {
                    break;
                }
            }
        }

        return backup;
    }

    /**
     * Looks up both maps, skipping empty ids, and returns null only when neither has an entry.
     * Example: SSID entry ("Office", 2) and BSSID entry ("Desk", -1) give description "Desk" and
     * icon 2. Only a null BSSID description falls back to the SSID one; an empty string is kept.
     */
    public AdvancedItem resolveOption(String ssid, String bssid) {
        synchronized (mLock) {
            OptionEntry ssidEntry = null;
            OptionEntry bssidEntry = null;
            
            if (!TextUtils.isEmpty(ssid)) {
                ssidEntry = ssidOptions.get(ssid);
            }
            if (!TextUtils.isEmpty(bssid)) {
                bssidEntry = bssidOptions.get(bssid);
            }
            if (ssidEntry == null && bssidEntry == null) {
                return null;
            }

            AdvancedItem result = new AdvancedItem();
            if (ssidEntry != null) {
                result.ssidDescription = ssidEntry.description;
                result.ssidIcon = ssidEntry.icon;
            }
            if (bssidEntry != null) {
                result.bssidDescription = bssidEntry.description;
                result.bssidIcon = bssidEntry.icon;
            }
            
            result.description = result.bssidDescription;
            if (result.description == null) {
                result.description = result.ssidDescription;
            }
            
            result.icon = result.bssidIcon;
            if (result.icon < 0) {
                result.icon = result.ssidIcon;
            }
            
            return result;
        }
    }

    public void setSsidDescription(String ssid, String description) {
        synchronized (mLock) {
            setMapDescription(ssidOptions, ssid, description);
            dirty = true;
        }
    }

    /**
     * A negative icon clears it; if the description is also empty the key is removed from the map.
     */
    public void setSsidIcon(String ssid, int icon) {
        synchronized (mLock) {
            setMapIcon(ssidOptions, ssid, icon);
            dirty = true;
        }
    }

    public void setBssidDescription(String bssid, String description) {
        synchronized (mLock) {
            setMapDescription(bssidOptions, bssid, description);
            dirty = true;
        }
    }

    public void setBssidIcon(String bssid, int icon) {
        synchronized (mLock) {
            setMapIcon(bssidOptions, bssid, icon);
            dirty = true;
        }
    }

    /**
     * Adds or removes the ids in both exclusion sets; a null id leaves its set untouched, so one
     * call can affect just the SSID or just the BSSID. dirty is set even if nothing changed.
     */
    public void setExcluded(String ssid, String bssid, boolean exclude) {
        synchronized (mLock) {
            if (exclude) {
                if (ssid != null) {
                    excludedSsids.add(ssid);
                }
                if (bssid != null) {
                    excludedBssids.add(bssid);
                }
            }
            else {
                if (ssid != null) {
                    excludedSsids.remove(ssid);
                }
                if (bssid != null) {
                    excludedBssids.remove(bssid);
                }
            }
            dirty = true;
        }
    }

    /**
     * True when either id is excluded; null ids never match.
     */
    public boolean isExcluded(String ssid, String bssid) {
        synchronized (mLock) {
            return (ssid != null && excludedSsids.contains(ssid)) ||
                   (bssid != null && excludedBssids.contains(bssid));
        }
    }

    /**
     * Maps the merged icon index to a drawable, wrapping with modulo so out-of-range indexes still
     * resolve: index 12 gives 12 % 10 = 2, the third drawable. A null result or negative icon
     * returns 0.
     */
    public int getIconId(AdvancedItem result) {
        if (result != null && result.icon >= 0) {
            return ICON_IDS[result.icon % ICON_IDS.length];
        }
        return 0;
    }
    
    /**
     * Turns an empty description into null so callers need only one check.
     */
    public static String getDescription(AdvancedItem result) {
        String rv = null;
        if (result != null) {
            rv = result.description;
            if (TextUtils.isEmpty(rv)) {
                rv = null;
            }
        }
        return rv;
    }

    /**
     * Writing AdvFileFormat 1 is what makes the constructor and reloadFromRestored treat this file
     * as the current layout on the next load.
     */
    private void writePrefs(SharedPreferences.Editor editor) {
        editor.putInt("AdvFileFormat", 1);
        
        writeOptionMap(editor, ssidOptions, PrefKey.SSID);
        writeOptionMap(editor, bssidOptions, PrefKey.BSSID);
        
        writeStringSet(editor, "advanced_exclude_by_ssid", excludedSsids);
        writeStringSet(editor, "advanced_exclude_by_bssid", excludedBssids);
    }

    /**
     * Reads "AdvancedPrefs" when it holds AdvFileFormat; otherwise falls back to
     * "org.ixtero.WifiControl.Prefs" and marks the state dirty if that file had any data, so the
     * next savePrefs copies it into "AdvancedPrefs". In whichever file is used, a format number of
     * 0 or none selects the per-index loop below; anything else selects loadPrefs.
     */
    private AdvancedOptions(Context context) {
        this.context = context;

        ssidOptions = new HashMap<String, OptionEntry>();
        bssidOptions = new HashMap<String, OptionEntry>();
        excludedSsids = new HashSet<String>();
        excludedBssids = new HashSet<String>();

        SharedPreferences sharedPrefs;
        sharedPrefs = context.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE);
        if (sharedPrefs.contains("AdvFileFormat")) {
            FileLogger.logInfo("AdvancedOptions", "Loading from new file");
        }
        else {
            sharedPrefs = context.getSharedPreferences("org.ixtero.WifiControl.Prefs", Context.MODE_PRIVATE);
            FileLogger.logInfo("AdvancedOptions", "Loading from old file");
            dirty = sharedPrefs.getInt("AdvFileFormat", 0) > 0 || sharedPrefs.getInt("AdvOptCount", 0) > 0;
        }
        
        if (sharedPrefs.getInt("AdvFileFormat", 0) == 0) {
            // Old format: SSID entries with a per-entry exclude flag
            int count = sharedPrefs.getInt("AdvOptCount", 0);
            for (int i = 0; i < count; i++) {
                final String index = String.valueOf(i);
                final String key = "ssid" + index;
                final String key_desc = "desc" + index;
                final String key_excl = "excl" + index;
                final String key_icon = "icon" + index;
                
                final String ssid = sharedPrefs.getString(key, null);
                // Slots without an SSID are skipped, so gaps in the numbering are harmless.
                if (TextUtils.isEmpty(ssid)) {
                    continue;
                }
                
                final String desc = sharedPrefs.getString(key_desc, null);
                final int icon = sharedPrefs.getInt(key_icon, -1);
                final OptionEntry entry = new OptionEntry(desc, icon);
                
                if (!entry.isEmpty()) {
                    ssidOptions.put(ssid, entry);
                }
                
                // The exclude flag is honoured even when the description and icon were empty and
                // no entry was kept.
                final boolean excluded = sharedPrefs.getBoolean(key_excl, false);
                if (excluded) {
                    excludedSsids.add(ssid);
                }
            }
        }
        else {
            loadPrefs(sharedPrefs);
        }
    }

    /**
     * Adds to whatever the maps already hold: readStringSet clears its set but readOptionMap does
     * not clear its map, which is why reloadFromRestored clears the maps first.
     */
    private void loadPrefs(SharedPreferences sharedPrefs) {
        readOptionMap(sharedPrefs, ssidOptions, PrefKey.SSID);
        readOptionMap(sharedPrefs, bssidOptions, PrefKey.BSSID);
        
        readStringSet(excludedSsids, sharedPrefs, "advanced_exclude_by_ssid");
        readStringSet(excludedBssids, sharedPrefs, "advanced_exclude_by_bssid");
    }

    /**
     * Acts only when the restored file carries AdvFileFormat; the in-memory state is then replaced
     * wholesale and dirty is cleared because it matches storage again. Listeners are notified
     * outside mLock and only after a successful load.
     */
    private void reloadFromRestored() {
        boolean loaded = false;
        
        synchronized (mLock) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE);
            if (sharedPrefs.contains("AdvFileFormat")) {
                FileLogger.logInfo("AdvancedOptions", "Loading from (restored) new file");

                ssidOptions.clear();
                bssidOptions.clear();
                excludedSsids.clear();
                excludedBssids.clear();
                
                loadPrefs(sharedPrefs);
                dirty = false;
                
                loaded = true;
            }
        }
        
        if (loaded) {
            notifyRestored();
        }
    }

    /**
     * Sends the local broadcast "actionAdvancedRestored" and asks WidgetUpdater to refresh the
     * widgets, so both in-process listeners and widgets learn that the settings changed.
     */
    private void notifyRestored() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(new Intent("actionAdvancedRestored"));
        
        WidgetUpdater.sendWifiWidgetsUpdate(context, 0);
    }

    /**
     * Reads count slots; a slot with an empty key or an empty entry is skipped, and a key repeated
     * in a later slot replaces the earlier entry.
     */
    private static void readOptionMap(SharedPreferences sharedPrefs, Map<String, OptionEntry> map, 
            PrefKey k) {

        final int count = sharedPrefs.getInt(k.countKey, 0);
        
        for (int i = 0; i < count; i++) {
            final String index = String.valueOf(i);
            final String key = k.prefix + index;
            final String key_desc = k.descriptionKey + index;
            final String key_icon = k.iconKey + index;
            
            final String ssid = sharedPrefs.getString(key, null);
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            
            final String desc = sharedPrefs.getString(key_desc, null);
            final int icon = sharedPrefs.getInt(key_icon, -1);
            final OptionEntry entry = new OptionEntry(desc, icon);
            
            if (!entry.isEmpty()) {
                map.put(ssid, entry);
            }
        }
    }

    /**
     * Numbers non-empty entries consecutively from 0 in map iteration order, so slot numbers can
     * change between saves. Example: three entries are written as prefix0 to prefix2 with matching
     * description and icon keys.
     */
    private static void writeOptionMap(SharedPreferences.Editor editor, Map<String, OptionEntry> map,
            PrefKey k) {
        
        int index = 0;
        for (Map.Entry<String, OptionEntry> e : map.entrySet()) {
            final OptionEntry entry = e.getValue();
            if (entry.isEmpty()) {
                continue;
            }
            
            final String suffix = String.valueOf(index);
            final String key = k.prefix + suffix;
            final String key_desc = k.descriptionKey + suffix;
            final String key_icon = k.iconKey + suffix;
            
            editor.putString(key, e.getKey());
            editor.putString(key_desc, entry.description);
            editor.putInt(key_icon, entry.icon);

            index++;
        }
        
        final int count = map.size();
        editor.putInt(k.countKey, count);
    }

    /**
     * The target set is cleared first, so the default passed to getStringSet is empty and a
     * missing key yields an empty set; each stored string goes through WifiUtils.urlDecode and is
     * dropped if that returns null.
     */
    private static void readStringSet(Set<String> set, SharedPreferences prefs, String key) {
        set.clear();
        
        Set<String> temp = prefs.getStringSet(key, set);
        if (!temp.isEmpty()) {
            for (String s : temp) {
                s = WifiUtils.urlDecode(s);
                if (s != null) {
                    set.add(s);
                }
            }
        }
    }

    /**
     * Stores the values after WifiUtils.urlEncode in a new set, skipping any that come back null;
     * an empty set is still written, so the key is overwritten rather than left with earlier
     * values.
     */
    private static void writeStringSet(SharedPreferences.Editor editor, String key, Set<String> set) {
        Set<String> temp = new HashSet<String>();
        if (!set.isEmpty()) {
            for (String s : set) {
                s = WifiUtils.urlEncode(s);
                if (s != null) {
                    temp.add(s);
                }
            }
        }
        editor.putStringSet(key, temp);
    }

    /**
     * Shared by the SSID and BSSID setters: the entry is created on demand and removed again if
     * the new description leaves it empty, keeping the map free of empty entries. Example: entry
     * ("Lab", -1) given description null becomes empty and its key is removed.
     */
    private static void setMapDescription(Map<String, OptionEntry> map, String ssid, String description) {
        OptionEntry entry = map.get(ssid);
        
        if (entry == null) {
            entry = new OptionEntry();
            map.put(ssid, entry);
        }
        
        entry.description = description;
        
        if (entry.isEmpty()) {
            map.remove(ssid);
        }
    }

    private static void setMapIcon(Map<String, OptionEntry> map, String ssid, int icon) {
        OptionEntry entry = map.get(ssid);
        
        if (entry == null) {
            entry = new OptionEntry();
            map.put(ssid, entry);
        }
        
        entry.icon = icon;
        
        if (entry.isEmpty()) {
            map.remove(ssid);
        }
    }

    private Map<String,OptionEntry> copyOptionMap(Map<String, OptionEntry> src) {
        Map<String, OptionEntry> dst = new HashMap<String, OptionEntry>();

        for (Map.Entry<String, OptionEntry> e : src.entrySet()) {
            final OptionEntry entry = e.getValue();
            if (entry.isEmpty()) {
                continue;
            }
            dst.put(e.getKey(), new OptionEntry(entry));
        }
        
        return dst;
    }

    /**
     * New keys get a copy rather than the backup's own object, so later changes to the backup
     * cannot reach the live map.
     */
    private void mergeOptionMap(Map<String, OptionEntry> dst, Map<String, OptionEntry> src) {
        for (Map.Entry<String, OptionEntry> e : src.entrySet()) {
            String key = e.getKey();
            OptionEntry entry = e.getValue();
            
            OptionEntry old = dst.get(key);
            if (old == null) {
                dst.put(key, new OptionEntry(entry));
                continue;
            }
            
            if (TextUtils.isEmpty(old.description) && !TextUtils.isEmpty(entry.description)) {
                old.description = entry.description;
            }
            if (old.icon < 0 && entry.icon >= 0) {
                old.icon = entry.icon;
            }
        }
    }

    private void mergeStringSet(Set<String> dst, Set<String> src) {
        dst.addAll(src);
    }

    /**
     * Empty entries are skipped and Description or Icon appear only when set, so on reading those
     * fields keep their defaults of null and -1.
     */
    private static void writeOptionMapXml(XmlSerializer ser, Map<String, OptionEntry> map, String tag)
            throws IOException {
        
        if (!map.isEmpty()) {
            ser.startTag(null, tag);
            
            for (Map.Entry<String, OptionEntry> e : map.entrySet()) {
                final String ssid = e.getKey();
                final OptionEntry entry = e.getValue();
                
                if (entry.isEmpty()) {
                    continue;
                }
                
                ser.startTag(null, "Entry");
                
                ser.startTag(null, "Key");
                ser.text(ssid);
                ser.endTag(null, "Key");
                
                if (!TextUtils.isEmpty(entry.description)) {
                    ser.startTag(null, "Description");
                    ser.text(entry.description);
                    ser.endTag(null, "Description");
                }
                if (entry.icon >= 0) {
                    ser.startTag(null, "Icon");
                    ser.text(String.valueOf(entry.icon));
                    ser.endTag(null, "Icon");
                }
                
                ser.endTag(null, "Entry");
            }
            
            ser.endTag(null, tag);
        }
    }

    /**
     * Each value becomes an Entry holding a single Key element, the shape readStringSetXml
     * expects.
     */
    private static void writeStringSetXml(XmlSerializer ser, Set<String> set, String tag)
            throws IOException {
        
        if (!set.isEmpty()) {
            ser.startTag(null, tag);
            
            for (String s : set) {
                ser.startTag(null, "Entry");
                
                ser.startTag(null, "Key");
                ser.text(s);
                ser.endTag(null, "Key");
                
                ser.endTag(null, "Entry");
            }
            
            ser.endTag(null, tag);
        }
    }

    /**
     * Builds one OptionEntry per Entry element from its Key, Description and Icon children and
     * stores it at the Entry end tag if both key and entry are non-empty. Child tags outside an
     * Entry are ignored, a later Entry with the same key replaces the earlier one, and parsing
     * stops at the END_TAG named endTag or the document end.
     */
    private static Map<String, OptionEntry> readOptionMapXml(XmlPullParser xpp, String endTag) throws IOException, XmlPullParserException {
        Map<String, OptionEntry> map = new HashMap<String, OptionEntry>();
        
        OptionEntry option = null;
        String key = null;
        
        for (;;) {
            final int evtype = xpp.next();
            
            if (evtype == XmlPullParser.END_DOCUMENT) {
                break;
            }
            else if (evtype == XmlPullParser.START_TAG) {
                final String tag = xpp.getName();
                if (tag.equals("Entry")) {
                    option = new OptionEntry();
                    key = null;
                }
                else if (option != null) {
                    if (tag.equals("Key")) {
                        key = XmlUtils.readText(xpp);
                    }
                    else if (tag.equals("Description")) {
                        option.description = XmlUtils.readText(xpp);
                    }
                    else if (tag.equals("Icon")) {
                        option.icon = XmlUtils.readInt(xpp, -1);
                    }
                }
            }
            else if (evtype == XmlPullParser.END_TAG) {
                final String tag = xpp.getName();
                if (tag.equals(endTag)) {
                    break;
                }
                if (tag.equals("Entry")) {
                    if (option != null) {
                        if (!TextUtils.isEmpty(key) && !option.isEmpty()) {
                            map.put(key, option);
                        }
                        option = null;
                    }
                }
            }
        }
        
        return map;
    }

    /**
     * Collects the Key text of each Entry element, skipping empty keys; duplicates collapse in the
     * set, and parsing stops at endTag or the document end.
     */
    private static Set<String> readStringSetXml(XmlPullParser xpp, String endTag) throws IOException, XmlPullParserException {
        Set<String> set = new HashSet<String>();
        
        boolean entry = false;
        String key = null;
        
        for (;;) {
            final int evtype = xpp.next();
            if (evtype == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (evtype == XmlPullParser.START_TAG) {
                final String tag = xpp.getName();
                if (tag.equals("Entry")) {
                    entry = true;
                    key = null;
                }
                else if (entry) {
                    if (tag.equals("Key")) {
                        key = XmlUtils.readText(xpp);
                    }
                }
            }
            if (evtype == XmlPullParser.END_TAG) {
                final String tag = xpp.getName();
                if (tag.equals(endTag)) {
                    break;
                }
                if (tag.equals("Entry")) {
                    if (entry) {
                        entry = false;
                        if (!TextUtils.isEmpty(key)) {
                            set.add(key);
                        }
                    }
                }
            }
        }
        
        return set;
    }
}
