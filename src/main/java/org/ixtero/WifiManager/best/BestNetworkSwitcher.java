/*
 * Switches automatically from a weak Wi-Fi connection to a better known network. Broadcasts go to
 * handleIntent on a single shared instance. Connection changes schedule or cancel a repeating
 * alarm. RSSI and periodic events start a scan when the signal has dropped to the minimum level,
 * no more often than the set interval. Scan results are handed to a wakeful service that calls
 * onScanResults, which picks a target from a stored SSID priority list or by comparing signal
 * levels with optional 5 GHz rules, then connects through a Connector with this object as host.
 * User settings come from one preferences file; timestamps and the priority list live in the
 * "BestNetworkSwitcher" file, which the static list helpers and the preference listener also read
 * and write.
 */
package org.ixtero.WifiManager.best;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.ixtero.WifiManager.APList;
import org.ixtero.WifiManager.APList.Item;
import org.ixtero.WifiManager.APState;
import org.ixtero.WifiManager.FileLogger;
import org.ixtero.WifiManager.IntegerListPreference;
import org.ixtero.WifiManager.Connector;
import org.ixtero.WifiManager.R;
import org.ixtero.WifiManager.RegexPreference;
import org.ixtero.WifiManager.WidgetUpdater;
import org.ixtero.WifiManager.WifiUtils;
import org.ixtero.WifiManager.fonts.WakefulIntentService;
import org.ixtero.WifiManager.fonts.XmlUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * As a Connector host it supplies the WifiManager and application context, starts scans on
 * request, and ignores scan-state and network-list updates.
 */
public class BestNetworkSwitcher implements Connector.ConnectorHost
{
    // Created by getInstance()
	private final Context appContext;
	private final WifiManager wifiManager;
	/**
	 * User settings: the enable flag, signal thresholds, regex filters and 5 GHz options.
	 */
	private final SharedPreferences settingsPrefs;
	/**
	 * Last-event timestamps used for throttling; the same file also holds the priority list
	 * written by the static helpers.
	 */
	private final SharedPreferences statePrefs;
	private final AlarmManager alarmManager;
	/**
	 * Partial wake lock held while a switch is in progress; null when no power service was
	 * returned.
	 */
	private final PowerManager.WakeLock wakeLock;
	
	/**
	 * Created lazily on the first getInstance call and shared by the receiver path and the wakeful
	 * service.
	 */
	private static BestNetworkSwitcher sInstance;
	
	/*
	 * Singleton accessor
	 */
	public static BestNetworkSwitcher getInstance( Context context )
	{
		// Locking on the class ensures concurrent first calls create only one instance; later
		// callers' contexts are ignored.
		synchronized (BestNetworkSwitcher.class)
		{
			if (sInstance == null)
			{
				sInstance = new BestNetworkSwitcher(context);
			}
			return sInstance;
		}
	}
	
	public static Intent createSettingsIntent( Context context )
	{
		// FLAG_ACTIVITY_NEW_TASK lets the settings screen be started from a context that is not an
		// activity.
		Intent intent = new Intent(context,BestPrefsActivity.class);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}
	
	public boolean isEnabled()
	{
		// Switching stays off until the user turns it on.
		return settingsPrefs.getBoolean("bestNetworkSwitching", false);
	}
	
	/*
	 * Enable or disable switching, then update the component state.
	 */
	public void setEnabled( boolean value )
	{
		// Update the pref
		
		boolean current = isEnabled();
		// The preference is written only when it changes, but the time reset and component update
		// below run on every call.
		if( current != value )
		{
			SharedPreferences.Editor editor = settingsPrefs.edit();
			editor.putBoolean("bestNetworkSwitching", value);
			editor.apply();
		}
		
		// Reset last event times
		
		if( value )
		{
			// Zero timestamps make isIntervalElapsed true for any real clock time, so the first
			// RSSI scan, periodic scan and switch after enabling are not throttled.
			resetAllTimes( 0 );
		}
		
		// Update receiver state
		
		applyComponentState();
	}
	
	/*
	 * Handle the intent
	 */
	public void handleIntent( Intent intent )
	{
		String action = intent.getAction();
		// Intents without an action, and every intent while switching is disabled, are only
		// logged.
		if( action != null )
		{
			boolean enabled = isEnabled();
			
			FileLogger.logInfo(TAG, "trackEvent: enabled = %b, intent = %s", enabled, intent);
			
			if( enabled )
			{
				if( action.equals(Intent.ACTION_BOOT_COMPLETED) )
				{
					// Alarms do not survive a reboot, so the periodic alarm is set again here.
					scheduleAlarm();
				}
				else if( action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) )
				{
					onWifiStateChanged( intent );
				}
				else if( action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) )
				{
					onNetworkStateChanged( intent );
				}
				else if( action.equals(WifiManager.RSSI_CHANGED_ACTION ) )
				{
					// RSSI and periodic events use separate timestamp keys, so each is throttled
					// on its own.
					onRssiOrPeriodic( intent, "LastRssiScanTime" );
				}
				else if( action.equals("org.sample.best.BestNetworkSwitcher.ACTION_PERIODIC") )
				{
					onRssiOrPeriodic( intent, "LastPeriodicScanTime" );
				}
				else if( action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) )
				{
					// Scan results are processed in WakefulService, whose doWakefulWork calls
					// onScanResults; only the action is forwarded, since onScanResults reads no
					// extras.
					final Intent forward = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
					forward.setClass(appContext, WakefulService.class);
					WakefulService.sendWakefulWork(appContext, forward);
				}
			}
		}
	}
	
	/*
	 * Reset all the last-* times
	 */
	public void resetLastTimes()
	{
		// Setting every timestamp to now blocks scans and switches for a full interval; with the
		// default 300 seconds, none happen for five minutes.
		resetAllTimes( System.currentTimeMillis() );
	}
	
	/*
	 * Update the receiver component, WiFi and alarm state
	 */
	public void applyComponentState()
	{
	    final PackageManager packageManager = appContext.getPackageManager();
        // The manifest receiver is enabled when switching is on; when switching is off it is left
        // as is, and handleIntent ignores its events.
        final ComponentName componentName = new ComponentName( appContext, BestNetworkReceiver.class );

        final boolean enabled = isEnabled();
        
        if( enabled )
        {
	        if( packageManager.getComponentEnabledSetting(componentName) !=
	        		PackageManager.COMPONENT_ENABLED_STATE_ENABLED )
	        {
	            packageManager.setComponentEnabledSetting(
	            		componentName,
	                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	                    PackageManager.DONT_KILL_APP);
	        }
        }

        // We may be enabled, but WiFi may be off. So enable it too
        // if we're enabled.

        if( enabled )
        {
	        // When Wi-Fi is on, the alarm is set if connection info is available and a scan starts
	        // at once so a switch can be considered right away. When Wi-Fi is off or turning off,
	        // it is turned on. Other states change nothing.
	        switch( wifiManager.getWifiState() )
	        {
		        case WifiManager.WIFI_STATE_ENABLED:
		        {
		        	final WifiInfo info = wifiManager.getConnectionInfo();
		        	
		        	if( info != null )
		        	{
		        		scheduleAlarm();
		        	}
		        	
		        	wifiManager.startScan();
					break;
		        }
		        
		        case WifiManager.WIFI_STATE_DISABLING:
		        case WifiManager.WIFI_STATE_DISABLED:
		        {
	            	wifiManager.setWifiEnabled(true);
		        	break;
		        }
	        }
        } else {
        	// With switching off, periodic checks stop.
        	cancelAlarm();
        }
        
        // Widgets are refreshed whether switching was turned on or off.
        WidgetUpdater.sendBestWidgetsUpdate( appContext );
	}

	
	public static Refreshable createPrefsListener( PreferenceActivity activity, PreferenceScreen screen )
	{
		// The screen must contain the priority list, minimum level and both 5 GHz preferences,
		// because the listener looks them up and casts them in its constructor.
		return new BestSwitcherPrefsListener( activity, screen );
	}
	
	public static List<PriorityEntry> loadPriorityList( Context context )
	{
		return loadPriorityFromPrefs( context.getSharedPreferences("BestNetworkSwitcher", Context.MODE_PRIVATE) );
	}
	
	/*
	 * Update priority list from the given list, then return true if it changes.
	 */
	public static boolean savePriorityList( Context context, List<PriorityEntry> newList )
	{
		// The stored list uses a count key plus per-index name and level keys.
		final SharedPreferences state = context.getSharedPreferences("BestNetworkSwitcher", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = state.edit();
		
		final int oldCount = state.getInt("bestNetworkPriorityCount", 0);
		final int newCount = newList.size();
		
		// Lists of different lengths differ without any further comparison.
		boolean differ = oldCount != newCount;
		
		if( !differ )
		{
			/*
			 * The counts match, so look for differences
			 */
			List<PriorityEntry> oldList = readPriorityEntries( state, oldCount );
			
			differing:
			{
				for( int i=0 ; i<newCount ; i++ )
				{
					// The size check is needed because readPriorityEntries skips indexes with an
					// empty name and can return fewer entries than the count. For example, old
					// [Home,-60],[Work,-70] against new [Home,-60],[Work,-65] differs at index 1.
					if( i >= oldList.size() || !newList.get(i).equals( oldList.get(i) ) )
					{
						differ = true;
						break differing;
					}
				}
			}
		}
		
		/*
		 * Save the new list
		 */
		for( int i=0 ; i<newCount ; i++ )
		{
			String nameKey = "bestNetwork_" + i + "_name";
			String levelKey = "bestNetwork_" + i + "_level";
			
			PriorityEntry entry = newList.get(i);
			
			// An empty SSID is not stored under its index, and an older entry there is removed,
			// although the stored count below still includes it.
			if( !TextUtils.isEmpty(entry.ssid) )
			{
				editor.putString(nameKey, entry.ssid);
				editor.putInt(levelKey, entry.level);
			}
			else
			{
				editor.remove(nameKey);
				editor.remove(levelKey);
			}
		}
		
		/*
		 * Clean any left over old entries
		 */
		for( int i=newCount ; i<oldCount ; i++ )
		{
			String nameKey = "bestNetwork_" + i + "_name";
			String levelKey = "bestNetwork_" + i + "_level";
				
			editor.remove(nameKey);
			editor.remove(levelKey);
		}
		
		editor.putInt("bestNetworkPriorityCount", newCount);
		// All writes are queued in a single apply, so the count and its entries are committed
		// together.
		editor.apply();
		
		return differ;
	}
	
	/*
	 * Save the priority list to the given XML serializer
	 */
	public static void writePriorityList( XmlSerializer ser, Context context ) throws IOException
	{
		// Each stored entry becomes an Entry element with Name and Level children; the caller
		// writes any enclosing element. readPriorityList reads this same shape.
		final List<BestNetworkSwitcher.PriorityEntry> list = BestNetworkSwitcher.loadPriorityList( context );
		
		for( BestNetworkSwitcher.PriorityEntry e : list )
		{
			ser.startTag(null, "Entry");
			
			ser.startTag(null, "Name");
			XmlUtils.writeText(ser, e.ssid);
			ser.endTag(null, "Name");
			
			ser.startTag(null, "Level");
			XmlUtils.writeInt(ser, e.level);
			ser.endTag(null, "Level");
			
			ser.endTag(null, "Entry");
		}
	}
	
	/*
	 * Read the priority list from the given XML parser, up to the given end tag
	 * or the end of the document, then save it.
	 */
	public static void readPriorityList( XmlPullParser parser, Context context, String endTag )
			throws IOException, XmlPullParserException
	{
		// The parsed list replaces the stored one through savePriorityList, both when the end tag
		// is reached and at end of document.
		List<PriorityEntry> list = new ArrayList<PriorityEntry>();

		int type;
		PriorityEntry curEntry = null;

		while( (type = parser.next()) != XmlPullParser.END_DOCUMENT )
		{
			switch( type )
			{
				case XmlPullParser.START_TAG:
				{
					String tagName = parser.getName();
					
					if( tagName.equals("Entry") )
					{
						// An Entry starts with a null name and level 0. Name and Level tags
						// outside an Entry are ignored.
						curEntry = new PriorityEntry(null, 0);
						continue;
					}
					
					if( curEntry != null )
					{
						if( tagName.equals("Name") )
						{
							curEntry.ssid = XmlUtils.readText(parser);
							continue;
						}
						
						if( tagName.equals("Level") )
						{
							curEntry.level = XmlUtils.readInt(parser, 0);
							continue;
						}
					}
					continue;
				}
				
				case XmlPullParser.END_TAG:
				{
					String tagName = parser.getName();
					
					// The section's end tag ends parsing at once; any Entry still open is not
					// added.
					if( tagName.equals(endTag) )
					{
						/*
						 * We've hit the end tag for this section. Save
						 * the list and return.
						 */
						savePriorityList( context, list );
						return;
					}
					
					if( tagName.equals("Entry") && curEntry != null )
					{
						// An entry without a name, or whose level is still 0 (for example when
						// Level is absent), is dropped.
						if( !TextUtils.isEmpty(curEntry.ssid) && curEntry.level != 0 )
						{
							list.add(curEntry);
						}
						curEntry = null;
					}
					continue;
				}
			}
		}
		
		savePriorityList( context, list );
	}
	
	private static List<PriorityEntry> loadPriorityFromPrefs( SharedPreferences state )
	{
		// With no stored count the result is an empty list.
		int count = state.getInt("bestNetworkPriorityCount", 0);
		return readPriorityEntries(state, count);
	}

	private static List<PriorityEntry> readPriorityEntries( SharedPreferences sp, int count )
	{
		// A missing level reads as -65, and indexes with an empty or missing name are skipped.
		List<PriorityEntry> out = new ArrayList<PriorityEntry>();
		
		for( int i=0 ; i<count ; i++ )
		{
			String nameKey = "bestNetwork_" + i + "_name";
			String levelKey = "bestNetwork_" + i + "_level";
			
			String ssid = sp.getString(nameKey, null);
			int level = sp.getInt(levelKey, -65);
			
			if( !TextUtils.isEmpty(ssid) )
			{
				out.add( new PriorityEntry(ssid, level) );
			}
		}
		
		return out;
	}
	
	private static final String TAG = "BestNetworkSwitcher";
	
	/*
	 * Private ctor, see getInstance()
	 */
	private BestNetworkSwitcher( Context context )
	{
		appContext = context.getApplicationContext();
		// All members are final and set here, so they are fixed for the life of the process.
		wifiManager =  WifiUtils.getWifiManager( appContext );
		settingsPrefs = appContext.getSharedPreferences("org.ixtero.WifiControl.Prefs", Context.MODE_PRIVATE);
		statePrefs = appContext.getSharedPreferences("BestNetworkSwitcher", Context.MODE_PRIVATE);
		alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		
		final PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		if( pm != null )
		{
			// The wake lock is taken in connectTo and released on a network connection or when
			// Wi-Fi turns off.
			wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "BestNetworkSwitcher" );
		} else {
			wakeLock = null;
		}
	}

	@Override
	public WifiManager connectorGetWifiManager()
	{
		return wifiManager;
	}

	@Override
	public void connectorSetScanState( int networkId, String ssid )
	{
		// Ignore
	}

	/**
	 * The requested delay is ignored; the scan starts immediately.
	 */
	@Override
	public void connectorStartScan( int delayMillis )
	{
		wifiManager.startScan();
	}

	@Override
	public void connectorUpdateNetworks()
	{
		// Ignore
	}

	@Override
	public Context connectorGetContext()
	{
		return appContext;
	}
    /*
     * Handle WIFI_STATE_CHANGED_ACTION
     */
    private void onWifiStateChanged( Intent intent )
    {
        int newState = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        // Only the fully disabled state acts: the alarm stops and any wake lock from a pending
        // switch is released.
        if( newState == WifiManager.WIFI_STATE_DISABLED )
        {
        	cancelAlarm();
        	releaseWakeLock();
        }
    }

    /*
     * Handle NETWORK_STATE_CHANGED_ACTION
     */
    private void onNetworkStateChanged( Intent intent )
    {
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );

        // A connection restarts the alarm period and ends the wake lock taken in connectTo. Any
        // other network state cancels the alarm, so periodic checks run only while connected.
        if( networkInfo != null && networkInfo.isConnected() )
        {
        	scheduleAlarm();
        	releaseWakeLock();
        } else {
        	cancelAlarm();
        }
    }

    /*
     * Schedule the periodic alarm
     */
    private void scheduleAlarm()
    {
    	// The action, package and request code 0 must match cancelAlarm so both produce the same
    	// PendingIntent and cancel works.
    	Intent intent = new Intent( "org.sample.best.BestNetworkSwitcher.ACTION_PERIODIC" )
    		.setPackage( appContext.getPackageName() );
    	
        PendingIntent pendingIntent = PendingIntent.getBroadcast( appContext, 0, intent, 0 );

        final long now = System.currentTimeMillis();
        // The setting is in seconds: the default 300 becomes 300000 ms, so the first alarm fires
        // five minutes from now and then repeats at that interval. RTC alarms do not wake the
        // device.
        final int maxSwitchFreq = settingsPrefs.getInt( "bestNetworkMaxSwitchFreq", 300 ) * 1000;
        
        alarmManager.setRepeating(
        		AlarmManager.RTC,
        		now + maxSwitchFreq,
        		maxSwitchFreq,
        		pendingIntent );
    }

    /*
     * Cancel the periodic alarm
     */
    private void cancelAlarm()
    {
    	Intent intent = new Intent( "org.sample.best.BestNetworkSwitcher.ACTION_PERIODIC" )
    		.setPackage( appContext.getPackageName() );
    	
    	PendingIntent pendingIntent = PendingIntent.getBroadcast( appContext, 0, intent, 0 );

        alarmManager.cancel( pendingIntent );
    }

    /*
     * Acquire the wake lock, with a timeout
     */
    private void acquireWakeLock()
    {
    	FileLogger.logInfo(TAG, "Acquiring the wake lock");
        try
        {
        	wakeLock.acquire( 10 * 1000 );
        }
        catch( Exception x )
        {
        	FileLogger.logWarning(TAG, "Cannot acquire the wake lock", x);
        }
    }

    /*
     * Release the wake lock, if held
     */
    private void releaseWakeLock()
    {
    	if( wakeLock.isHeld() )
    	{
        	FileLogger.logInfo(TAG, "Releasing the wake lock");
	        try
	        {
	        	wakeLock.release();
	        }
	        catch( Exception x )
	        {
	        	FileLogger.logWarning(TAG, "Cannot release the wake lock", x);
	        }
    	}
    }

    /*
     * Called on ACTION_PERIODIC or RSSI_CHANGED_ACTION
     */
    private void onRssiOrPeriodic( Intent intent, String valueName )
    {
    	// Periodic intents carry no RSSI extra, so 0 means "no reading" and the level comes from
    	// the current connection instead.
    	int newRssi = intent.getIntExtra( WifiManager.EXTRA_NEW_RSSI, 0 );
    	
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	String ssid = null;
    	if( wifiInfo != null )
    	{
    		ssid = WifiUtils.unquote( wifiInfo.getSSID() );
    		
    		if( newRssi == 0 )
    		{
    			newRssi = wifiInfo.getRssi();
    		}
    	}

    	FileLogger.logInfo(TAG, "onActionPeriodicOrRssiChanged: ssid %s, new RSSI: %d", ssid, newRssi);
    	
    	/*
    	 * Check for SSID match for continuing
    	 */
    	if( !isCurrentSsidAllowed(ssid) )
    	{
    		FileLogger.logInfo(TAG, "Current connection ssid does not match reg ex");
    		return;
    	}
    	
        final long now = System.currentTimeMillis();
        final int minLevel = settingsPrefs.getInt( "bestNetworkMinLevel", -65 );
        // This setting is read in seconds here, unlike in scheduleAlarm.
        final int maxSwitchFreq = settingsPrefs.getInt( "bestNetworkMaxSwitchFreq", 300 );

    	// A scan starts only for a known reading at or below the minimum. With the default -65, a
    	// reading of -70 scans if the interval has passed, and -60 does nothing. The timestamp is
    	// recorded only when a scan actually starts.
    	if( newRssi != 0 && newRssi <= minLevel )
    	{
    		if( isIntervalElapsed( valueName, now, maxSwitchFreq ) )
    		{
    			recordTime( valueName, now );
    			
    			startScan();
    		}
    		else
    		{
    			FileLogger.logInfo(TAG, "onActionPeriodicOrRssiChanged: too fast under %s", valueName);
    		}
    	}
    }

    /*
     * Start wifi scan
     */
    private void startScan()
    {
    	FileLogger.logInfo(TAG, "startScanForBetterNetwork: Starting scan");
    	
    	wifiManager.startScan();
    }
    
    /*
     * Process a scan result; called from the wakeful service
     */
    private void onScanResults( Intent intent )
    {
        // Every threshold is in dBm and maxSwitchFreq is in seconds; minLevel is not final because
        // the Choose 5 GHz option overrides it.
        int minLevel = settingsPrefs.getInt( "bestNetworkMinLevel", -65 );
        final int diffLevel = settingsPrefs.getInt( "bestNetworkDiffLevel", 10 );
        final int maxSwitchFreq = settingsPrefs.getInt( "bestNetworkMaxSwitchFreq", 300 );
        
        final boolean prefer5Enabled = settingsPrefs.getBoolean( "bestNetworkPrefer5GHz", false );
        final int prefer5Bias = settingsPrefs.getInt( "bestNetworkPrefer5GHzBias", 10 );
        
        final boolean choose5Enabled = settingsPrefs.getBoolean( "bestNetworkChoose5GHz", false );
        final int choose5Level = settingsPrefs.getInt( "bestNetworkChoose5GHzLevel", -45 );
        
        final boolean keep5Enabled = settingsPrefs.getBoolean( "bestNetworkKeep5GHz", false );
        final int keep5Level = settingsPrefs.getInt( "bestNetworkKeep5GHzLevel", -65 );
        
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    	FileLogger.logInfo(
    		TAG,
    		"onActionScanResults: MinLevel = %d, DiffLevel = %d, MaxFreq = %d"
    			+ ", Prefer5Enabled = %b, Prefer5Bias = %d"
    			+ ", Choose5Enabled = %b, Choose5Level = %d"
    			+ ", Keep5Enabled = %b, Keep5Level = %d"
    			+ ", Current connection: %s",
    		minLevel, diffLevel, maxSwitchFreq,
    		prefer5Enabled, prefer5Bias,
    		choose5Enabled, choose5Level,
    		keep5Enabled, keep5Level,
    		wifiInfo);
    	
    	if( wifiInfo == null )
    	{
    		// No current connection
    		return;
    	}

        final long now = System.currentTimeMillis();
        
    	final int networkId = wifiInfo.getNetworkId();
    	final String ssid = WifiUtils.unquote( wifiInfo.getSSID() );
    	final String bssid = wifiInfo.getBSSID();
    	int curLevel = wifiInfo.getRssi();
    	
    	FileLogger.logInfo(
    			TAG,
    			"onActionScanResults: connected to %d, ssid %s, bss %s, current level %d",
    			networkId, ssid, bssid, curLevel);
    	
    	/*
    	 * With the Choose5GHz option enabled, force minLevel to ANY (100).
    	 */
    	if( minLevel < 100 && choose5Enabled )
    	{
    		FileLogger.logInfo(TAG, "onActionScanResults: Choose5Enabled is true, forcing minLevel to ANY");
    		minLevel = 100;
    	}
    	
    	/*
    	 * Do we have current connection status ready?
    	 */
    	if( networkId < 0 || TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid) )
    	{
    		FileLogger.logInfo(TAG, "NO: current connection networkId < 0 or no ssid or no bssid");
    		return;
    	}
    	
    	/*
		 * Determine the priority option list.
		 */
    	List<PriorityEntry> priorityList = loadPriorityList(appContext);
    	
    	List<Item> candidateList = null;
		Item bestPriorityNetwork = null;
		Item topScoringCandidate = null;
		int topScore = -1;
		
		// Level of the current network, without the 5 GHz bias
		int realLevel = curLevel;
		
		// A priority match skips the regex filter, level threshold, throttle and ignore list
		// below. Its level becomes topScore for logging.
		if( !priorityList.isEmpty() )
		{
			/*
			 * The priority option will override all other options, it will
			 * connect to the best priority network if one is available.
			 */
			
			candidateList = buildCandidates( wifiInfo );
			bestPriorityNetwork = findPriorityMatch( candidateList, priorityList );
			
			if( bestPriorityNetwork != null )
			{
				topScore = bestPriorityNetwork.level;
			}
		}
		
		if( bestPriorityNetwork == null )
		{
	    	/*
	    	 * The checks below only apply when no priority network matched.
	    	 */
	    	if( !isCurrentSsidAllowed( ssid ) )
	    	{
	    		FileLogger.logInfo(TAG, "NO: current connection ssid does not match reg ex");
	    		return;
	    	}
	    	
	    	/*
	    	 * Fine, now check if the current network is bad enough to want to switch it
	    	 */
	    	if( curLevel > minLevel )
	    	{
	    		FileLogger.logInfo(TAG, "NO: current connection not too bad");
	    		return;
	    	}
	    	
	    	/*
	    	 * Are things happening to fast?
	    	 */
	    	if( !isIntervalElapsed( "LastSwitchTime", now, maxSwitchFreq ) )
	    	{
	    		FileLogger.logInfo(TAG, "NO: Things happening too fast");
	    		return;
	    	}
	    	
	    	/*
	    	 * Build the candidate list, if not already built
	    	 */
	    	if( candidateList == null )
	    	{
	    		candidateList = buildCandidates( wifiInfo );
	    	}
	    	
	    	/*
	    	 * Check site exclusions
	    	 */
	    	Pattern ignorePattern = RegexPreference.compileFromPrefs( settingsPrefs, "bestNetworkIgnoreByRegex" );
	    	if( ignorePattern != null )
	    	{
	    	    WifiUtils.filterInPlace( candidateList, item -> doesNotMatch(ignorePattern, item) );
	    	}
	    	
	    	if( candidateList.isEmpty() )
	    	{
	    		FileLogger.logInfo(TAG, "NO: There are no candidate networks");
	    		return;
	    	}
	    	
	    	/*
	    	 * Sort the candidate list on RSSI level
	    	 */
	    	Collections.sort( candidateList, APList.LEVEL_COMPARATOR );
	    	
	    	/*
	    	 * Take the current connection's level from the scan results, when the
	    	 * connection info has none or a 5 GHz option is enabled.
	    	 */
	    	
	    	boolean currentNetworkIs5GHz = false;
	    	
	    	// -200 or less marks the connection level as unknown. When a 5 GHz option is on, the
	    	// current network's scan entry is needed to learn its band.
	    	if( curLevel <= -200 || prefer5Enabled || choose5Enabled )
	    	{
	        	FileLogger.logInfo(TAG, "Need to update scan results from current connection");
	        	
	        	int threshLevel = curLevel;
	        	
	        	for( Item item : candidateList )
	        	{
	        		if( item.networkId == networkId && bssid.equals(item.bssid) )
	        		{
	        			curLevel = item.level;
	        			threshLevel = item.level;
	        			
	        			FileLogger.logInfo(TAG, "Found current network: %s", item);
	        			
	        			// Frequencies from 4900 MHz up count as 5 GHz. With the 5 GHz preference,
	        			// the comparison base is raised by the bias: a current 5 GHz network at
	        			// -70 with bias 10 gives a base of -60, while realLevel stays -70.
	        			if( threshLevel > -200 && item.frequency >= 4900 )
	        			{
	        				currentNetworkIs5GHz = true;
	        				
	        				if( prefer5Enabled )
	        				{
	        					threshLevel += prefer5Bias;
	        				}
	        			}
	        			break;
	        		}
	        	}
	        	
	        	/*
	        	 * Without a usable level for the current network, give up.
	        	 */
	        	if( curLevel <= -200 )
	        	{
	        		FileLogger.logInfo(TAG, "NO: Could not find current network");
	        		return;
	        	}
	        	
	        	realLevel = curLevel;
	        	curLevel = threshLevel;
	    	}
	    	
	    	/*
	    	 * See if we have a better network to choose: one whose signal level exceeds
	    	 * the current one by more than diffLevel.
	    	 */
	    	for( Item item : candidateList )
	    	{
	    		if( bssid.equals(item.bssid) )
	    		{
	    			continue;
	    		}
	    		
	    		// Other BSSes of the current network stay eligible. Example: base -75 and diff 10
	    		// require a score above -65, so a 2.4 GHz network at -60 qualifies, and so does a
	    		// 5 GHz network at -68 with bias 10, which scores -58.
	    		int newScore = item.level;
	    		
	    		if( prefer5Enabled && item.frequency >= 4900 )
	    		{
	    			newScore += prefer5Bias;
	    		}
	    		
	    		// The null check lets the first qualifying candidate in whatever topScore holds.
	    		if( newScore > ( curLevel + diffLevel ) && ( topScore < newScore || topScoringCandidate == null ) )
	    		{
	    			topScore = newScore;
	    			topScoringCandidate = item;
	    		}
	    	}
	    	
	    	/*
	    	 * If there's no better connection found, look for a 2.4 -> 5 connection,
	    	 * for signal level >= choose5Level.
	    	 */
	    	if( topScoringCandidate == null )
	    	{
	    		// choose5Enabled also guarantees that the band lookup above ran. The strongest 5
	    		// GHz candidate at or above choose5Level wins; with -45, a network at -44
	    		// qualifies and one at -50 does not.
	    		if( choose5Enabled && !currentNetworkIs5GHz )
	    		{
	    			FileLogger.logInfo(TAG, "Looking for 2.4 -> 5 switch");
	    			
	    			for( Item item : candidateList )
	    			{
	    	    		if( bssid.equals(item.bssid) )
	    	    		{
	    	    			continue;
	    	    		}
	    	    		
	    	    		if( item.frequency < 4900 )
	    	    		{
	    	    			continue;
	    	    		}
	    	    		
	    	    		int newScore = item.level;
	    	    		if( newScore < choose5Level )
	    	    		{
	    	    			continue;
	    	    		}
	    	    		
	    	    		if( topScore < newScore || topScoringCandidate == null )
	    	    		{
	    	    			topScore = newScore;
	    	    			topScoringCandidate = item;
	    	    		}
	    			}
	    		}
	    	}
	    	
	    	/*
	    	 * If there's still no better connection found and the current 5 GHz level
	    	 * is below keep5Level, look for a 5 -> any connection with a higher level.
	    	 */
	    	if( topScoringCandidate == null )
	    	{
	    		// Requiring choose5Enabled also ensures currentNetworkIs5GHz was computed. With
	    		// keep5Level -65 and the current network at -72, the strongest other candidate
	    		// above -72, on any band, is taken.
	    		if( choose5Enabled && keep5Enabled && currentNetworkIs5GHz && realLevel < keep5Level )
	    		{
	    			FileLogger.logInfo(TAG, "Looking for 5 -> any switch");
	    			
	    			for( Item item : candidateList )
	    			{
	    	    		if( bssid.equals(item.bssid) )
	    	    		{
	    	    			continue;
	    	    		}
	    	    		
	    	    		int newScore = item.level;
	    	    		if( newScore <= realLevel )
	    	    		{
	    	    			continue;
	    	    		}
	    	    		
	    	    		if( topScore < newScore || topScoringCandidate == null )
	    	    		{
	    	    			topScore = newScore;
	    	    			topScoringCandidate = item;
	    	    		}
	    			}
	    		}
	    	}
		}
		
    	/*
    	 * If enabled, take another BSS of the current network instead.
    	 */
    	if( sScanPending )
    	{
        	// The first same-network candidate on another BSSID replaces both the priority match
        	// and the scored choice.
        	for( Item item : candidateList )
        	{
        		if( networkId == item.networkId && !bssid.equals(item.bssid) )
        		{
        			bestPriorityNetwork = item;
        			topScore = item.level;
        			break;
        		}
        	}
    	}
    	
    	/*
    	 * Connect, if the ssid changed, or the bssid changed. We only bother
    	 * for the same SSID if the user has chosen it. Default is no.
    	 */
    	Item bestNetwork = bestPriorityNetwork != null ? bestPriorityNetwork : topScoringCandidate;
    	
    	if( bestNetwork != null )
    	{
        	String targetBssid = bestNetwork.bssid;
        	boolean matchBssid = false;
        	
    		final boolean sameSsid = settingsPrefs.getBoolean( "bestNetworkSameSSID", false );
        	
    		// Switching within the same network needs the same-SSID option, and then the current
    		// network is disconnected first.
    		if( networkId == bestNetwork.networkId )
    		{
    			if( !sameSsid )
    			{
    				FileLogger.logInfo(TAG, "NO: Same network ID");
    				return;
    			}
    			
    			matchBssid = true;
    		}
    		
    		// A specific BSSID is kept only when the option is on and the target has several
    		// BSSes. Otherwise "any" is passed and no disconnect precedes the connect, even for
    		// the same network.
    		if( !sameSsid || !bestNetwork.multiple )
    		{
    			targetBssid = "any";
        		matchBssid = false;
    		}
        	
        	FileLogger.logInfo(TAG, "Switching %d (%d), %s %s -> %d (%d), %s %s",
        			realLevel, curLevel,
        			ssid, bssid,
        			bestNetwork.level, topScore,
        			bestNetwork.ssid, targetBssid);
        	
        	/*
        	 * We don't want to do that very often!
        	 */
        	recordTime( "LastSwitchTime", now );
        	connectTo( networkId, bestNetwork, targetBssid, matchBssid );
    	}
    	else
    	{
    		FileLogger.logInfo(TAG, "NO: Could not find better network");
    	}
	}

    private static boolean doesNotMatch( Pattern ignorePattern, Item item )
    {
        // A whole-string match is needed; items that match are the ones filtered out.
        return !ignorePattern.matcher( item.ssid ).matches();
    }

    /*
     * Build the list of candidate networks.
     */
	private List<APList.Item> buildCandidates( WifiInfo wifiInfo )
	{
        // The state from the current connection lets APList relate scan results to the configured
        // networks.
        final APState state = new APState();
        state.initFromWifiInfo( wifiInfo );
        
        final List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        final List<ScanResult> wifiScanList = wifiManager.getScanResults();

        final APList apList = new APList( appContext );
        apList.rebuild( wifiConfigList, wifiScanList, state, null );

        List<Item> candidateList = apList.getItemsWithKnown( state, null, false );
        
        // Only items with both known and live set remain.
        WifiUtils.filterInPlace( candidateList, item -> isFiveGhz(item) );
        return candidateList;
	}

    /*
     * Candidate filter
     */
    private static boolean isFiveGhz( Item item )
	{
        // Returns true only for items with both known and live set.
        return item.known && item.live;
	}
    
    /*
     * Find a priority list entry from the given candidate list.
     */
	private APList.Item findPriorityMatch( List<APList.Item> candidateList, List<PriorityEntry> priorityList )
	{
		Set<String> candidateNameList = new HashSet<String>();
		
		for( APList.Item candidate : candidateList )
		{
			// The name set is a quick membership test before scanning the candidates for an entry.
			candidateNameList.add( candidate.ssid );
		}
		
		// Priority order decides: the first entry with an adequate candidate wins. Within that
		// entry, the first candidate at or above its level is chosen; for an entry [Home,-70], a
		// Home BSS at -75 is skipped and one at -65 is returned.
		for( PriorityEntry entry : priorityList )
		{
			if( candidateNameList.contains(entry.ssid) )
			{
	        	for( APList.Item candidate : candidateList )
	        	{
	        		if( candidate.ssid.equals(entry.ssid) && candidate.level >= entry.level )
	        		{
	    				FileLogger.logInfo(
	    						TAG,
	    						"Found match %s for priority network %s",
	    						candidate,
	    						entry);
	        			return candidate;
	        		}
	        	}
			}
		}
		return null;
	}
	
    /*
     * Connect to a new network, according to Item and the bssid string
     */
	private void connectTo( final int netId, final Item item, final String bssid, boolean matchBssid )
	{
		// The 10-second lock keeps the device awake until a connection event releases it or the
		// timeout passes.
		acquireWakeLock();
		
    	final Connector connector = Connector.create( this );
    	final Connector.ConnectCallback connectCallback = ( success, reason ) -> onConnectDone( connector, item, bssid, success, reason );
		
    	// When matchBssid is set, the current network is disconnected first and the BSSID connect
    	// runs in the callback. Otherwise the BSSID connect runs at once.
    	if( matchBssid )
    	{
    		// The BSSID connect then runs from the disconnect callback.
    		connector.disconnectNetworkAsync( netId, connectCallback );
    	} else {
    		connectCallback.onDone( true, 0 );
    	}
	}

	/**
	 * The success and reason results are not used; the BSSID connect always follows.
	 */
	private static void onConnectDone( final Connector connector, final Item item, final String bssid, boolean success, int reason )
	{
		// The item's own network ID is used, not the current one, and bssid may be the string
		// "any".
		connector.connectWithBssid( item.networkId, item.knownBssid, item.foreignCreator, item.ssid, bssid );
	}

	/*
     * Has the given interval passed since the recorded time?
     */
    private boolean isIntervalElapsed( String key, long now, int maxFreqSeconds )
	{
        // Seconds are converted to milliseconds. With a last time of 1,000,000 ms and 300 seconds,
        // the interval has passed from 1,300,000 ms on.
        final long elapsedTime = maxFreqSeconds * 1000;
        final long lastTime = statePrefs.getLong( key, 0 );
        return now >= lastTime + elapsedTime;
	}
    
    /*
     * Update a tracking time value
     */
	private void recordTime( String key, long value )
	{
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putLong( key, value );
        editor.apply();
	}

	/**
	 * Applies one value to the periodic, RSSI and switch keys in a single write.
	 */
	private void resetAllTimes( long value )
	{
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putLong( "LastPeriodicScanTime", value );
        editor.putLong( "LastRssiScanTime", value );
        editor.putLong( "LastSwitchTime", value );
        editor.apply();
	}
	
    /*
     * See if the current SSID passes our filters
     */
	private boolean isCurrentSsidAllowed( String ssid )
	{
    	// The include pattern is checked before the exclude pattern, and both must match the whole
    	// SSID.
    	if( TextUtils.isEmpty(ssid) )
    	{
    		return true;
    	}
    	
    	/*
    	 * First, if there is a match pattern, the current ssid must match it.
    	 */
    	Pattern matchPattern = RegexPreference.compileFromPrefs(settingsPrefs, "bestNetworkCurrentByRegex");
    	if( matchPattern != null )
    	{
    	    if( !matchPattern.matcher(ssid).matches() )
    	    {
    	        return false;
    	    }
    	}
    	
    	/*
    	 * Next, if there is a non-match pattern and it matches, the current
    	 * ssid is not allowed.
    	 */

    	final Pattern nonMatchPattern = RegexPreference.compileFromPrefs(settingsPrefs, "bestNetworkCurrentNotByRegex");

    	if( nonMatchPattern != null )
    	{
    		if( nonMatchPattern.matcher(ssid).matches() )
    		{
    			FileLogger.logInfo(TAG, "Current network %s matches NOT regexp", ssid);
    			return false;
    		}
    	}
    	
    	return true;
    }
	
	// When set, another BSS of the current network is preferred
	private static boolean sScanPending;
    
	/**
	 * The fields are mutable because readPriorityList fills them after creating the entry.
	 */
	public static class PriorityEntry
	{
		public String ssid;
		public int level;
		
		PriorityEntry( String _ssid, int _level )
		{
			this.ssid = _ssid;
			this.level = _level;
		}
		
		@Override
		public int hashCode()
		{
			// Combines the same fields that equals compares, so equal entries hash alike,
			// including those with a null SSID.
			if( ssid == null ) return level;
			return ssid.hashCode() * 31 + level;
		}
		
		@Override
		public boolean equals( Object o )
		{
			if( o instanceof PriorityEntry )
			{
				PriorityEntry oo = (PriorityEntry) o;
				return WifiUtils.equalsIgnoreNull(ssid, oo.ssid) && level == oo.level;
			}
			return false;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("ssid: ").append(ssid);
			sb.append("level: ").append(level);
			return sb.toString();
		}
	}

	/*
	 * Preferences listener class
	 */
	private static class BestSwitcherPrefsListener implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener,
		Refreshable
	{
		/**
		 * The four preferences are looked up once, so they must exist on the screen when this is
		 * built.
		 */
		private final PreferenceActivity activity;
		private final PreferenceScreen screen;
		
		private final Preference priorityPref;
		private final IntegerListPreference minLevelPref;
		private final CheckBoxPreference choose5Pref;
		private final CheckBoxPreference keep5Pref;

		BestSwitcherPrefsListener( PreferenceActivity _activity, PreferenceScreen _screen )
		{
			activity = _activity;
			screen = _screen;
			
	    	priorityPref = _screen.findPreference( "bestNetworkPriorityList" );
	    	priorityPref.setOnPreferenceClickListener( this );
	    	
	    	minLevelPref = (IntegerListPreference) _screen.findPreference( "bestNetworkMinLevel" );
	    	
	    	choose5Pref = (CheckBoxPreference) _screen.findPreference( "bestNetworkChoose5GHz" );
	    	keep5Pref = (CheckBoxPreference) _screen.findPreference( "bestNetworkKeep5GHz" );

	    	/*
	    	 * If either Choose or Keep is set, then force minimum ANY signal level
	    	 */
	    	if( choose5Pref.isChecked() || keep5Pref.isChecked() )
	    	{
	    		minLevelPref.setIntValue( 100 );
	    	}
	    	
	    	/*
	    	 * Set listener, after presetting values
	    	 */
	    	minLevelPref.setOnPreferenceChangeListener( this );
	    	choose5Pref.setOnPreferenceChangeListener( this );
	    	keep5Pref.setOnPreferenceChangeListener( this );
		}

		@Override
		public void refresh()
		{
			updateSummary();
		}
		
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			// Opens the screen for editing the priority list.
			if( priorityPref == preference )
			{
				Intent intent = new Intent( activity, BestNetworkPriorityListActivity.class );
				activity.startActivity( intent );
			}
			return true;
		}

		@Override
		public boolean onPreferenceChange( Preference preference, Object newValue )
		{
			// The one-pass loop lets each case exit with break. Turning a 5 GHz option on forces
			// the minimum to 100; choosing any other minimum clears both options; turning an
			// option off changes nothing.
			do
			{
				if( preference == choose5Pref || preference == keep5Pref )
				{
					if( newValue instanceof Boolean && (Boolean) newValue )
					{
						minLevelPref.setIntValue( 100 );
					}
					break;
				}
				
				if( preference == minLevelPref && newValue instanceof Integer )
				{
					if( ((Integer) newValue) != 100 )
					{
						choose5Pref.setChecked( false );
						keep5Pref.setChecked( false );
					}
					break;
				}
			}
			while( false );
			// Returning true accepts every change, including the values adjusted above.
			return true;
		}

		private void updateSummary()
		{
			// Reads the same file and keys that savePriorityList writes.
			final SharedPreferences sp = activity.getSharedPreferences( "BestNetworkSwitcher", 0 );
			final int count = sp.getInt( "bestNetworkPriorityCount", 0 );

			if( count <= 0 )
			{
				priorityPref.setSummary( R.string.best_network_priority_list_none );
				return;
			}
			
			StringBuilder sb = new StringBuilder();
			
			// Builds a comma-separated list of names in stored order, such as "Home, Office".
			for( int i=0 ; i<count ; i++ )
			{
				if( i != 0 )
				{
					sb.append(", ");
				}
				
				sb.append( sp.getString("bestNetwork_" + i + "_name", null) );
			}
			
			priorityPref.setSummary( sb.toString() );
		}
	}
	
	/**
	 * Lets the settings activity ask the listener to update its summaries.
	 */
	public interface Refreshable
	{
		void refresh();
	}

	public static class WakefulService extends WakefulIntentService
	{
		public WakefulService()
		{
			// The name is passed to the WakefulIntentService superclass.
			super("BestNetworkSwitcher");
		}
		
		@Override
		protected void doWakefulWork( Intent intent )
		{
			// The singleton keeps the application context, so passing the service as context does
			// not tie the switcher to this service.
			BestNetworkSwitcher.getInstance( this ).onScanResults( intent );
		}
	}
}
