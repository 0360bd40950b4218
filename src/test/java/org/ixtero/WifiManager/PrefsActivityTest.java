/*
 * Each test builds its own PrefsActivity and drives its preferences directly. Values written
 * through the list and checkbox preferences are read back through a new AppSettings. The debug-log
 * checkbox and reset entry control FileLogger's file. The regex preference's dialog turns its OK
 * button on or off as the pattern is typed, also after it is rebuilt from saved state. The widget
 * checkboxes change the enabled state of a widget provider component.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /**
     * Calls the click listener directly rather than clicking a list row; a preference without a
     * click listener makes this throw.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsAreStoredWhereAppSettingsReadsThem() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        IntegerListPreference signal = (IntegerListPreference) activity.findPreference("managerSignalTypeNew");
        // Value 2 is expected to read back as signalType 2, and the summary is expected to become
        // "Percent".
        signal.setIntValue(2);
        ((IntegerListPreference) activity.findPreference("managerChannelRangeFive")).setIntValue(3);
        ((CheckBoxPreference) activity.findPreference("managerStartScanAuto")).setChecked(true);
        // Runs the tasks queued on the main looper, so any work the preferences post there is done
        // before AppSettings reads the values.
        shadowOf(Looper.getMainLooper()).idle();

        // A new AppSettings reads what was stored; "managerChannelRangeFive" is expected to land
        // in channelRange5.
        AppSettings settings = new AppSettings(activity);
        assertEquals(2, settings.signalType);
        assertEquals(3, settings.channelRange5);
        assertTrue(settings.startScanAuto);
        assertEquals("Percent", signal.getSummary().toString());
    }

    @Test
    public void debugLogIsWrittenWhenEnabledAndEmptiedOnReset() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        File log = FileLogger.getLogFile(activity);
        // Starting without the file means the length check below only sees what this test wrote.
        log.delete();
        ((CheckBoxPreference) activity.findPreference("prefDebugLogFileEnable")).setChecked(true);
        // This write is expected to reach the file only because the checkbox was just enabled.
        FileLogger.logInfo("Test", "line %d", 1);
        assertTrue(log.length() > 0);

        click(activity.findPreference("prefDebugLogFileReset"));
        // Passes whether reset deletes the file or leaves it empty.
        assertFalse(log.exists() && log.length() > 0);
        ((CheckBoxPreference) activity.findPreference("prefDebugLogFileEnable")).setChecked(false);
    }

    @Test
    public void theRegexPreferenceRefusesABadPattern() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        RegexPreference regex = (RegexPreference) activity.findPreference("managerExcludeByRegex");
        // A null Bundle opens the dialog fresh, with no restored text.
        regex.showDialog(null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) regex.getDialog();
        regex.getEditText().setText("Guest.*");
        // The OK button's state is expected to follow the text as it is typed: enabled for
        // "Guest.*", disabled for "([a".
        assertTrue(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        regex.getEditText().setText("([a");
        assertFalse(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The dialog made again, as after a rotation, gets the typed text back and refuses it too.
        android.os.Bundle state = dialog.onSaveInstanceState();
        dialog.dismiss();
        // Rebuilding from the saved Bundle restores "([a", and the check runs again on the
        // restored text.
        regex.showDialog(state);
        dialog = (android.app.AlertDialog) regex.getDialog();
        assertEquals("([a", regex.getEditText().getText().toString());
        assertFalse(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void widgetCheckBoxesSwitchTheirProviders() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("prefWidget2x1");
        // Calls the change listener directly with the new value. False is expected to disable the
        // 2x1 provider, and true to put it back to the DEFAULT state, not ENABLED.
        box.getOnPreferenceChangeListener().onPreferenceChange(box, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, WifiWidget_2x1.class)));
        box.getOnPreferenceChangeListener().onPreferenceChange(box, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, WifiWidget_2x1.class)));
    }
}
