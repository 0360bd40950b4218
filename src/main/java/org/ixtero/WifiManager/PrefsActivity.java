/*
 * A settings screen built from R.xml.prefs that keeps list summaries, the ringtone summary, the
 * pure-black option and the debug-log entries in step with the stored values. onResume registers
 * the shared-preference listener and refreshes every summary. onPause unregisters the listener and
 * dismisses any MarshCompat prompt, so values changed while the screen was paused show up on the
 * next resume. Six checkboxes enable or disable home-screen widget provider components. Turning on
 * best-network switching can be refused through MarshCompat, and an intent extra can open the
 * exclude-by-regex dialog as soon as the screen loads.
 */
package org.ixtero.WifiManager;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;

import org.ixtero.WifiManager.compat.MarshCompat;
import org.ixtero.WifiManager.best.BestNetworkWidget;
import org.ixtero.WifiManager.best.BestPrefsActivity;

public class PrefsActivity extends BestPrefsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Binds one checkbox to the enabled state of one widget provider component. The instance stays
     * alive as the checkbox's change listener, so the caller need not keep a reference to it.
     */
    static class WidgetToggleListener implements Preference.OnPreferenceChangeListener {
        PreferenceActivity activity;
        PackageManager packageManager;
        ComponentName component;
        CheckBoxPreference checkBox;

        WidgetToggleListener(PreferenceActivity activity, String checkboxKey, Class<? extends AppWidgetProvider> providerClass) {
            this.activity = activity;
            this.packageManager = activity.getApplicationContext().getPackageManager();
            component = new ComponentName(activity, providerClass);
            int widgetEnabled = packageManager.getComponentEnabledSetting(component);
            // DEFAULT counts as enabled because onPreferenceChange writes DEFAULT, not ENABLED,
            // when the box is checked. A provider that was never toggled therefore shows as
            // checked.
            boolean enabled = widgetEnabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                              widgetEnabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            checkBox = (CheckBoxPreference) this.activity.findPreference(checkboxKey);
            checkBox.setChecked(enabled);
            checkBox.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final boolean enabled = (Boolean) newValue;
            // DONT_KILL_APP keeps this process running while the component state changes. The
            // toast that follows tells the user the change needs a restart.
            packageManager.setComponentEnabledSetting(
                    component,
                    (enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                    PackageManager.DONT_KILL_APP
            );
            Toast.makeText(activity, R.string.pref_widget_restart, Toast.LENGTH_LONG).show();
            // Returning true lets the checkbox store the new value.
            return true;
        }
    }

    public PrefsActivity() {
        setPrefsResourceId(R.xml.prefs);
    }

    private IntegerListPreference mPrefControlSignal;
    private IntegerListPreference mPrefAutoInterval;
    private IntegerListPreference mPrefTheme;
    private CheckBoxPreference mPrefPureBlack;
    private IntegerListPreference mPref24GHzChannels;
    private IntegerListPreference mPref5GHzChannels;

    private CheckBoxPreference mPrefPlaySoundOpenNetworksOnOff;
    private RingtonePreference mPrefPlaySoundOpenNetworksRingtone;

    /**
     * This is created in onCreate, and every use checks it for null.
     */
    private MarshCompat mMarshCompat;

    private Preference      mPrefDebugLogReset;
    private CheckBoxPreference mPrefDebugLogEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager pm = getPreferenceManager();
        PreferenceScreen ps = getPreferenceScreen();

        // These casts need the XML to declare these keys with these preference types. The keys
        // must also match the cases in onSharedPreferenceChanged for the summaries to stay
        // current.
        mPrefControlSignal = (IntegerListPreference) ps.findPreference("managerSignalTypeNew");
        mPrefAutoInterval = (IntegerListPreference) ps.findPreference("managerAutoIntervalNew");
        mPrefTheme = (IntegerListPreference) ps.findPreference("managerThemeNew");
        mPrefPureBlack = (CheckBoxPreference) ps.findPreference("managerPureBlack");

        mPref24GHzChannels = (IntegerListPreference) ps.findPreference("managerChannelRangeTwoFour");
        mPref5GHzChannels = (IntegerListPreference) ps.findPreference("managerChannelRangeFive");

        mPrefPlaySoundOpenNetworksOnOff = (CheckBoxPreference) ps.findPreference("managerPlaySoundOpenNetworksOnOff");
        mPrefPlaySoundOpenNetworksRingtone = (RingtonePreference) ps.findPreference("managerPlaySoundOpenNetworksRingtone");
        // The ringtone summary is driven by this change listener rather than by
        // onSharedPreferenceChanged, whose switch has no case for this key. The listener receives
        // the new value before it is stored.
        mPrefPlaySoundOpenNetworksRingtone.setOnPreferenceChangeListener(this::onPrefRingtoneChange);
        SharedPreferences sp = pm.getSharedPreferences();
        if (sp != null) {
            // A null stored value means no sound was chosen, and updateRingtone then also unchecks
            // the on/off box.
            String ringtone = sp.getString("managerPlaySoundOpenNetworksRingtone", null);
            updateRingtone(ringtone);
        }

        new WidgetToggleListener(this, "prefWidgetTether", WifiTetherWidget.class);
        new WidgetToggleListener(this, "prefWidgetBest", BestNetworkWidget.class);
        new WidgetToggleListener(this, "prefWidget1x1", WifiWidget_1x1.class);
        new WidgetToggleListener(this, "prefWidget2x1", WifiWidget_2x1.class);
        new WidgetToggleListener(this, "prefWidget3x1", WifiWidget_3x1.class);
        new WidgetToggleListener(this, "prefWidget4x1", WifiWidget_4x1.class);

        final Intent intent = getIntent();
        final RegexPreference regexPref = (RegexPreference) findPreference("managerExcludeByRegex");
        if (regexPref != null) {
            // The dialog is opened from the callback given to APList.checkPurchase. It opens only
            // when the launching intent carries EXTRA_SHOW_EXCLUDE_BY_REGEX set to true, and it
            // opens with no saved state.
            APList.checkPurchase(this, new Callback() {
                @Override
                public void call() {
                    if (intent != null && intent.getBooleanExtra(EXTRA_SHOW_EXCLUDE_BY_REGEX, false)) {
                        regexPref.showDialog(null);
                    }
                }
            });
        }

        mMarshCompat = MarshCompat.create(this);

        @SuppressWarnings("deprecation")
        CheckBoxPreference bestNetworkPref = (CheckBoxPreference) findPreference("bestNetworkSwitching");
        // Turning this on goes through onPrefBestNetworkChange, which can reject the change.
        bestNetworkPref.setOnPreferenceChangeListener(this::onPrefBestNetworkChange);

        mPrefDebugLogEnable = (CheckBoxPreference) findPreference("prefDebugLogFileEnable");
        mPrefDebugLogReset = findPreference("prefDebugLogFileReset");
        mPrefDebugLogReset.setOnPreferenceClickListener(preference -> {
            onClickDebugLogReset();
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceScreen ps = getPreferenceScreen();
        SharedPreferences sp = ps.getSharedPreferences();
        // The listener is registered here and unregistered in onPause, so live summary updates
        // happen only while the screen is in front. The refreshes below cover changes made while
        // it was paused.
        sp.registerOnSharedPreferenceChangeListener(this);

        // Each summary shows the label of the currently chosen entry.
        mPrefControlSignal.setSummary(mPrefControlSignal.getEntryText());
        mPrefAutoInterval.setSummary(mPrefAutoInterval.getEntryText());
        mPrefTheme.setSummary(mPrefTheme.getEntryText());

        mPref5GHzChannels.setSummary(mPref5GHzChannels.getEntryText());
        mPref24GHzChannels.setSummary(mPref24GHzChannels.getEntryText());

        updateDebugLog();

        updateTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();

        PreferenceScreen ps = getPreferenceScreen();
        SharedPreferences sp = ps.getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);

        if (mMarshCompat != null) {
            mMarshCompat.dismiss();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys without a case here, such as the ringtone and widget keys, are ignored. A theme
        // change also re-evaluates whether pure black can be toggled.
        switch (key) {
            case "managerChannelRangeFive":
                mPref5GHzChannels.setSummary(mPref5GHzChannels.getEntryText());
                break;
            case "managerChannelRangeTwoFour":
                mPref24GHzChannels.setSummary(mPref24GHzChannels.getEntryText());
                break;
            case "managerSignalTypeNew":
                mPrefControlSignal.setSummary(mPrefControlSignal.getEntryText());
                break;
            case "managerAutoIntervalNew":
                mPrefAutoInterval.setSummary(mPrefAutoInterval.getEntryText());
                break;
            case "managerThemeNew":
                mPrefTheme.setSummary(mPrefTheme.getEntryText());
                updateTheme();
                break;
            case "prefDebugLogFileEnable":
                onChangeDebugLogFileEnable();
                break;
        }
    }

    private void updateRingtone(Object newValue) {
        // A value that is not a string counts as empty. An empty value unchecks the sound toggle
        // and shows "---". Otherwise the URI is resolved to a ringtone title, and "---" is shown
        // when no ringtone can be found for it.
        String ringtone = newValue instanceof String ? (String) newValue : null;
        if (TextUtils.isEmpty(ringtone)) {
            mPrefPlaySoundOpenNetworksOnOff.setChecked(false);
            ringtone = "---";
        } else {
            Uri ringtoneUri = Uri.parse(ringtone);
            if (ringtoneUri != null) {
                Ringtone sound = RingtoneManager.getRingtone(this, ringtoneUri);
                ringtone = (sound != null) ? sound.getTitle(this) : "---";
            } else {
                ringtone = "---";
            }
        }
        mPrefPlaySoundOpenNetworksRingtone.setSummary(ringtone);
    }

    private boolean onPrefRingtoneChange(Preference pref, Object newValue) {
        updateRingtone(newValue);
        return true;
    }

    private boolean onPrefBestNetworkChange(Preference pref, Object newValue) {
        // Only turning the option on is checked. If promptIfDisabled returns true, false is
        // returned, so the value is not stored and the checkbox stays off. Turning it off is
        // always accepted.
        if (newValue instanceof Boolean && (Boolean) newValue) {
            if (mMarshCompat != null && mMarshCompat.promptIfDisabled()) {
                // this preference takes no effect
                return false;
            }
        }
        return true;
    }

    private void onChangeDebugLogFileEnable() {
        // FileLogger.init runs again on every toggle, and then both debug-log entries are
        // refreshed.
        FileLogger.init(getApplication());
        updateDebugLog();
    }

    private void onClickDebugLogReset() {
        // After the reset the entries are refreshed, so the reset entry shows the new size or
        // becomes disabled if the file no longer exists.
        FileLogger.resetLog(true);
        updateDebugLog();
    }

    private void updateDebugLog() {
        File logFile = FileLogger.getLogFile(this);
        // The enable checkbox depends only on FileLogger supplying a log file path; its summary is
        // the file name.
        if (logFile != null) {
            mPrefDebugLogEnable.setEnabled(true);
            mPrefDebugLogEnable.setSummary(logFile.getName());
        } else {
            mPrefDebugLogEnable.setEnabled(false);
            mPrefDebugLogEnable.setSummary(null);
        }

        // The reset entry also needs the file to exist on disk. Its summary shows the current
        // length as a human-readable size through Formatter.formatFileSize.
        if (logFile != null && logFile.exists()) {
            long currentSize = logFile.length();
            mPrefDebugLogReset.setEnabled(true);
            mPrefDebugLogReset.setSummary(getString(R.string.pref_log_file_reset_current_size, Formatter.formatFileSize(this, currentSize)));
        } else {
            mPrefDebugLogReset.setEnabled(false);
            mPrefDebugLogReset.setSummary(null);
        }
    }

    private void updateTheme() {
        // Pure black can be toggled only while the theme preference holds the integer value 1.
        // Disabling the checkbox leaves its stored value as it is.
        mPrefPureBlack.setEnabled(mPrefTheme.getIntValue() == 1);
    }

    /**
     * The intent extra key; a boolean true opens the exclude-by-regex dialog once the screen is
     * created.
     */
    public static final String EXTRA_SHOW_EXCLUDE_BY_REGEX = "ShowExcludeByRegEx";

}
