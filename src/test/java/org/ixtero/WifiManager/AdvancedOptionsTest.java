/*
 * Robolectric tests for per-network options stored by SSID and by BSSID, the ongoing status
 * notification, and backing up and restoring those options with the best-network priority list,
 * both through BackupRestoreActivity's file and through WifiBackupAgent. A BSSID entry takes
 * precedence over the SSID entry of the same network, and the SSID entry fills in what the BSSID
 * entry does not set. Options come from a shared AdvancedOptions instance, so a change made in one
 * step is visible in the next.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.ixtero.WifiManager.best.BestNetworkSwitcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void descriptionAndIconBySsidAndByBssidAreSavedAndReadBack() {
        AdvancedOptions options = AdvancedOptions.getInstance(context);
        options.setSsidDescription("Home", "Living room");
        options.setSsidIcon("Home", 0);
        options.setBssidDescription("00:00:0c:12:34:56", "Upstairs");
        // The first save writes the changes and returns true; a second with nothing changed
        // returns false.
        assertTrue(options.savePrefs());
        assertFalse(options.savePrefs());

        // Reloads from what was saved, and the same options object then reads back the stored
        // values.
        AdvancedOptions.reloadRestored(context);
        AdvancedOptions.AdvancedItem upstairs = options.resolveOption("Home", "00:00:0c:12:34:56");
        assertEquals("Upstairs", AdvancedOptions.getDescription(upstairs));
        // The BSSID entry has no icon, so the SSID entry's icon index 0 is used.
        assertEquals(R.drawable.aptype_home_onebit_01, options.getIconId(upstairs));
        // A BSSID with no entry of its own gets the SSID entry's description.
        AdvancedOptions.AdvancedItem other = options.resolveOption("Home", "00:00:0c:99:99:99");
        assertEquals("Living room", AdvancedOptions.getDescription(other));

        options.setBssidIcon("00:00:0c:12:34:56", 9);
        assertEquals(R.drawable.aptype_save_onebit_17, options.getIconId(options.resolveOption("Home", "00:00:0c:12:34:56")));
        // Setting a null description clears it.
        options.setSsidDescription("Home", null);
        assertNull(AdvancedOptions.getDescription(options.resolveOption("Home", null)));
        // An SSID that never had options resolves to null.
        assertNull(options.resolveOption("Cafe", null));
    }

    @Test
    public void statusNotificationShowsTheStateAndIsCancelledWhenOff() {
        context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0).edit()
                .putBoolean("managerNotificationIcon", true).putInt("managerSignalTypeNew", 1).commit();
        AdvancedOptions.getInstance(context).setSsidDescription("Kitchen", "Living room");
        APState state = new APState();
        state.state = 15;
        state.ssid = "Kitchen";
        state.bssid = "00:00:0c:aa:aa:01";
        state.ipAddress = 0x1401a8c0;
        state.linkSpeed = 433;
        state.rssi = -58;
        state.goodLink = true;
        NotificationHelper.notifyState(context, state);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1972);
        // The title shows the SSID's description rather than the SSID itself.
        assertEquals("Living room", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("192.168.1.20", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("433 Mbps, 5 GHz, -58 dBm", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Another state value switches the text to the connecting message.
        state.state = 11;
        NotificationHelper.notifyState(context, state);
        assertEquals(context.getString(R.string.widget_connecting),
                shadowOf(manager).getNotification(1972).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With the icon setting off, the same call cancels notification 1972.
        context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0).edit().putBoolean("managerNotificationIcon", false).commit();
        NotificationHelper.notifyState(context, state);
        assertNull(shadowOf(manager).getNotification(1972));
    }

    private static void waitForTask(BackupRestoreActivity activity, TextView message, String before) throws InterruptedException {
        // Polls up to 100 times every 20 ms, about two seconds, idling the main looper each round
        // so results posted by the background task are applied, and stops as soon as the message
        // changes.
        for (int i = 0; i < 100 && before.equals(message.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void backupAndRestoreThroughAFile() throws Exception {
        AdvancedOptions options = AdvancedOptions.getInstance(context);
        options.setSsidDescription("Den", "Living room");
        options.setBssidIcon("00:00:0c:aa:aa:02", 3);
        // A one-entry best-network priority list, so the restore can be checked to bring it back
        // too.
        context.getSharedPreferences("BestNetworkSwitcher", 0).edit().putInt("bestNetworkPriorityCount", 1)
                .putString("bestNetwork_0_name", "Den").putInt("bestNetwork_0_level", -70).commit();

        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.backup_message_basic);
        Button restore = activity.findViewById(R.id.backup_button_restore);
        // With no backup file yet, the screen says so and restore is disabled.
        assertEquals(activity.getString(R.string.backup_msg_no_file), message.getText().toString());
        assertFalse(restore.isEnabled());

        activity.findViewById(R.id.backup_button_backup).performClick();
        // The message leaving its no-file text marks the end of the backup task.
        waitForTask(activity, message, activity.getString(R.string.backup_msg_no_file));
        assertEquals(activity.getString(R.string.backup_msg_backup_done), message.getText().toString());
        TextView fileName = activity.findViewById(R.id.backup_message_file_name);
        // The file name shown on screen points to the written file, which must not be empty.
        assertTrue(new File(fileName.getText().toString()).length() > 0);

        // Clears the description, icon and priority list so the restore has something to bring
        // back.
        options.setSsidDescription("Den", null);
        options.setBssidIcon("00:00:0c:aa:aa:02", -1);
        context.getSharedPreferences("BestNetworkSwitcher", 0).edit().clear().commit();

        BackupRestoreActivity again = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        TextView againMessage = again.findViewById(R.id.backup_message_basic);
        // A newly built screen finds the file the backup left.
        assertEquals(again.getString(R.string.backup_msg_found_file), againMessage.getText().toString());
        again.findViewById(R.id.backup_button_restore).performClick();
        waitForTask(again, againMessage, again.getString(R.string.backup_msg_found_file));
        assertEquals(again.getString(R.string.backup_msg_restore_done), againMessage.getText().toString());

        AdvancedOptions.AdvancedItem home = options.resolveOption("Den", "00:00:0c:aa:aa:02");
        assertEquals("Living room", AdvancedOptions.getDescription(home));
        // The restored BSSID icon index 3 resolves to its drawable again.
        assertEquals(R.drawable.aptype_other_onebit_24, options.getIconId(home));
        List<BestNetworkSwitcher.PriorityEntry> priority = BestNetworkSwitcher.loadPriorityList(context);
        assertEquals(1, priority.size());
        assertEquals("Den", priority.get(0).ssid);
        assertEquals(-70, priority.get(0).level);
    }

    @Test
    public void theBackupAgentReloadsTheOptionsAfterARestore() throws Exception {
        AdvancedOptions options = AdvancedOptions.getInstance(context);
        options.setSsidDescription("Porch", "Front porch");
        options.savePrefs();
        // What the restore wrote to the file is newer than what the running app holds.
        options.setSsidDescription("Porch", null);

        WifiBackupAgent agent = Robolectric.buildBackupAgent(WifiBackupAgent.class).create().get();
        // A temporary file for the new backup state the agent is handed.
        java.io.File state = java.io.File.createTempFile("state", null);
        agent.onRestore(org.robolectric.shadows.BackupDataInputBuilder.newBuilder()
                .addEntity(org.robolectric.shadows.BackupDataEntity.create("advanced_prefs:AdvancedPrefs", new byte[] {1}))
                .build(), 1, android.os.ParcelFileDescriptor.open(state, android.os.ParcelFileDescriptor.MODE_READ_WRITE));
        // The shared instance reads Front porch again, so onRestore made it reload from storage.
        assertEquals("Front porch", AdvancedOptions.getDescription(options.resolveOption("Porch", null)));
    }
}
