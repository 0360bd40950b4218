/*
 * Holds the app's settings as plain fields backed by one private SharedPreferences file. The
 * constructor gives most fields a default and then calls loadPreferences, which overwrites the
 * loaded ones from their stored keys. The defaults therefore last only for fields that are not
 * loaded, such as mode and channelCount. savePreferences writes back the list, view, signal,
 * interval, sound, theme and channel-range fields. The Easy Mode prompt methods read and write
 * their own keys directly.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

/**
 * Persistent app-wide configuration.
 *
 * One SharedPreferences wrapper with typed fields populated from the
 * saved prefs, plus the "Easy Mode prompt shown" first-run helpers.
 */
public class AppSettings {
    /**
     * Shared null default for the ringtone, so a missing ringtone key yields null rather than an
     * empty string.
     */
    public static final String NULL_STRING = null;

    /**
     * Application context rather than the caller's, so this object does not hold on to a passed-in
     * component; also used to read the 5 GHz range default resource.
     */
    private final Context appContext;
    private final SharedPreferences prefs;

    int listKind;
    int listSort;
    int viewMode;

    /** 1 selects the dark theme, see {@link #isDarkTheme()}. */
    int theme;

    /**
     * Falls back to 5 when the key is absent.
     */
    int autoInterval;

    int mode;

    /**
     * Stepped through 0, 2, 1 by cycleSignalType; other values are left unchanged.
     */
    int signalType;
    /** Channel ranges for the 2.4 GHz and 5 GHz bands. */
    int channelRange24;
    /**
     * Its real default comes from a resource integer in loadPreferences, not from the 0 set in the
     * constructor.
     */
    int channelRange5;

    boolean playSoundOpen;
    /** Name of the notification sound to play when a new open network appears. */
    String ringtone;
    boolean vibrateOpen;
    int showVendorNames;
    int channelCount;

    boolean assumeHiddenLive;
    boolean notificationState;
    int lingerLive;

    boolean adHocMessage;

    boolean notificationIcon;

    boolean notificationMinPriority;

    boolean enableWifiAuto;

    boolean startScanAuto;

    boolean radarDbm;

    int exitButton;

    /** -1 means unknown; it is then not written back. */
    int oldVersionCode;

    /** Compiled "exclude by regex" preference, or null. */
    Pattern excludePattern;

    boolean pureBlack;

    boolean easyMode;
    boolean debugLogFile;


    /**
     * startScanAuto and exitButton are not set here, so they hold Java's false and 0 until
     * loadPreferences fills them.
     */
    public AppSettings(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("org.ixtero.WifiControl.Prefs", Context.MODE_PRIVATE);

        listKind = 0;
        listSort = 0;
        signalType = 0;
        autoInterval = 5;
        mode = 1;
        channelCount = 13;
        viewMode = 0;
        playSoundOpen = false;
        ringtone = NULL_STRING;
        vibrateOpen = false;
        oldVersionCode = -1;
        theme = 0;
        pureBlack = false;
        channelRange24 = 12;
        channelRange5 = 0;
        showVendorNames = 1;
        assumeHiddenLive = true;
        adHocMessage = true;
        notificationIcon = false;
        notificationState = true;
        notificationMinPriority = false;
        enableWifiAuto = false;
        radarDbm = false;
        excludePattern = null;
        lingerLive = 0;
        debugLogFile = false;

        easyMode = false;

        // Runs last because it reads prefs and appContext, and the stored values must override the
        // defaults above.
        loadPreferences();
    }

    /**
     * True until markEasyModePrompted has run once; a missing key counts as not yet prompted.
     */
    public boolean shouldPromptEasyMode() {
        return !prefs.getBoolean("promptEasyModeDone", false);
    }

    /**
     * managerEasyMode is only ever set to true here, never cleared, so passing false keeps any
     * earlier stored true. The easyMode field is not refreshed until the next loadPreferences.
     */
    public void markEasyModePrompted(boolean isEasy) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("promptEasyModeDone", true);
        if (isEasy) {
            editor.putBoolean("managerEasyMode", true);
        }
        editor.apply();
    }

    /**
     * Each read falls back to the same default the constructor uses, except channelRange5, which
     * uses the resource value. It can be called again to refresh the fields from storage.
     */
    public void loadPreferences() {
        listKind                    = prefs.getInt("ListKind", 0);
        listSort                    = prefs.getInt("ListSort", 0);
        signalType                  = prefs.getInt("managerSignalTypeNew", 0);
        autoInterval                = prefs.getInt("managerAutoIntervalNew", 5);
        viewMode                    = prefs.getInt("ViewMode", 0);
        playSoundOpen               = prefs.getBoolean("managerPlaySoundOpenNetworksOnOff", false);
        ringtone                    = prefs.getString("managerPlaySoundOpenNetworksRingtone", NULL_STRING);
        vibrateOpen                 = prefs.getBoolean("managerVibrateOpenNetworksOnOff",false);
        oldVersionCode              = prefs.getInt("OldVersionCode", -1);
        theme                       = prefs.getInt("managerThemeNew", 0);
        pureBlack                   = prefs.getBoolean("managerPureBlack", false);
        channelRange24              = prefs.getInt("managerChannelRangeTwoFour", 12);
        // Looked up on every load, so the resource default applies whenever the key is absent.
        int defaltRange5 = appContext.getResources().getInteger(R.integer.channel_range_5_default);
        channelRange5               = prefs.getInt("managerChannelRangeFive", defaltRange5);

        showVendorNames             = prefs.getInt("managerShowVendorNames", 1);
        assumeHiddenLive            = prefs.getBoolean("managerAssumeHiddenLive", true);
        adHocMessage                = prefs.getBoolean("managerAdHocMessage", true);
        notificationIcon            = prefs.getBoolean("managerNotificationIcon", false);
        notificationState           = prefs.getBoolean("managerNotificationState", true);
        notificationMinPriority     = prefs.getBoolean("managerNotificationMinPriority", false);
        enableWifiAuto              = prefs.getBoolean("managerEnableWiFiAuto", false);
        startScanAuto               = prefs.getBoolean("managerStartScanAuto", false);
        radarDbm                    = prefs.getBoolean("managerRadarDbm", false);
        exitButton                  = prefs.getInt("managerExitButton", 0);
        // The helper may leave excludePattern null, which means no exclusion pattern.
        excludePattern              = RegexPreference.compileFromPrefs(prefs, "managerExcludeByRegex");
        lingerLive                  = prefs.getInt("managerLingerLive", 0);

        debugLogFile                = prefs.getBoolean("prefDebugLogFileEnable", false);

        easyMode                    = prefs.getBoolean("managerEasyMode", false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously. Fields
     * not listed here, such as the notification, radar and easy-mode flags, are not written by
     * this method.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ListKind", listKind);
        editor.putInt("ListSort", listSort);
        editor.putInt("managerSignalTypeNew", signalType);
        editor.putInt("managerAutoIntervalNew", autoInterval);
        editor.putInt("ViewMode", viewMode);
        editor.putBoolean("managerPlaySoundOpenNetworksOnOff", playSoundOpen);
        editor.putString("managerPlaySoundOpenNetworksRingtone", ringtone);
        editor.putBoolean("managerVibrateOpenNetworksOnOff", vibrateOpen);
        // -1 marks an unknown version, so a previously stored version code is kept instead of
        // being overwritten.
        if (oldVersionCode != -1) {
            editor.putInt("OldVersionCode", oldVersionCode);
        }
        editor.putInt("managerThemeNew", theme);
        editor.putInt("managerChannelRangeTwoFour", channelRange24);
        editor.putInt("managerChannelRangeFive", channelRange5);
        editor.apply();

    }
    /**
     * Any theme value other than 1, including the default 0, counts as not dark.
     */
    public boolean isDarkTheme() {
        return theme == 1;
    }

    /** Steps the signal type backwards: 0 -> 2 -> 1 -> 0. */
    public void cycleSignalType() {
        // Example: starting from 1, successive calls give 0, then 2, then 1 again. A value outside
        // 0..2 hits default and stays as it is.
        switch (signalType) {
            case 0:
                signalType = 2;
                break;
            case 1:
                signalType = 0;
                break;
            case 2:
                signalType = 1;
                break;
            default:
                break;
        }
    }
}
