/*
 * Lets the user save the app's settings to an XML file on external storage and load them back. A
 * click starts a BackupTask or RestoreTask (both FileTask, then ActivityTask, an AsyncTask). The
 * task shows a progress dialog that the user cannot cancel in onPreExecute, does the file work in
 * doInBackground, and on completion hides the dialog and posts a result message to the activity. A
 * running task survives a configuration change: onRetainNonConfigurationInstance hands it over,
 * onCreate reattaches it, and onDestroy detaches it from the dying instance. mProgressDialog and
 * mProgressTask are set and cleared together.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ixtero.WifiManager.compat.ActionBarCompat;
import org.ixtero.WifiManager.best.BestNetworkSwitcher;
import org.ixtero.WifiManager.fonts.BackupHelper;
import org.ixtero.WifiManager.fonts.XmlUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class BackupRestoreActivity extends Activity implements
        DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Minimum time in milliseconds a task takes (see sleepRemaining), so the progress dialog stays
     * up for at least about a second.
     */
    private static final int MIN_RUN_TIME = 1000;
    private static final String TAG = "BackupRestore";

    /**
     * Resolved relative to the external storage root; restore also falls back to the public
     * Downloads directory.
     */
    private static final String BACKUP_DIR = "backup/WiFiManager";
    private static final String BACKUP_FILE = "WiFiManager.settings.backup";

    /**
     * Written as Version attributes; on restore a section whose Version does not equal its
     * constant is skipped without error.
     */
    private static final String BACKUP_VERSION_1 = "1";
    private static final String ADVANCED_OPTIONS_VERSION_1 = "1";
    private static final String BEST_NETWORK_SWITCHER_VERSION_1 = "1";

    private static final String XML_TAG_BACKUP = "Backup";
    private static final String XML_TAG_ADVANCED_OPTIONS = "AdvancedOptions";
    private static final String XML_TAG_BEST_NETWORK_SWITCHER = "BestNetworkSwitcher";

    private static final String XML_ATTR_VERSION = "Version";

    private Button mButtonBackup;
    private Button mButtonRestore;
    private TextView mViewMessageBasic;
    private TextView mViewMessageFileName;
    private TextView mViewMessageFileTime;
    /**
     * The task that owns mProgressDialog; null whenever no dialog is showing.
     */
    private ActivityTask mProgressTask;
    private ProgressDialog mProgressDialog;
    private ActionBarCompat mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        WifiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        mActionBar = ActionBarCompat.create(this);
        mActionBar.enableHomeUp();

        setContentView(R.layout.backup_restore_activity);

        mButtonBackup = (Button) findViewById(R.id.backup_button_backup);
        mButtonBackup.setOnClickListener(this);
        mButtonRestore = (Button) findViewById(R.id.backup_button_restore);
        mButtonRestore.setOnClickListener(this);
        mViewMessageBasic = (TextView) findViewById(R.id.backup_message_basic);
        mViewMessageFileName = (TextView) findViewById(R.id.backup_message_file_name);
        mViewMessageFileTime = (TextView) findViewById(R.id.backup_message_file_time);

        // After a configuration change this is the task retained by the previous instance; it is
        // pointed at this activity and its dialog rebuilt, because the old dialog was dismissed in
        // the old onDestroy.
        final Object lastInstance = getLastNonConfigurationInstance();
        if (lastInstance instanceof ActivityTask) {
            ActivityTask task = (ActivityTask) lastInstance;
            task.setActivity(this);
            showProgressDialog(task);
        }

        updateState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && mActionBar != null &&
                mActionBar.isHomeItem(item.getItemId())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a dismissal of our own dialog clears the pair, so a stale dialog cannot reset the
        // state of a newer one.
        if (mProgressDialog == dialog) {
            mProgressDialog = null;
            mProgressTask = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clicks are ignored while a dialog is up, so a second task cannot be started over a
        // running one.
        if (mProgressDialog == null) {
            if (id == R.id.backup_button_backup) {
                // Null when there is no external storage or the backup directory could not be
                // created; the click then does nothing.
                File file = getBackupFile(true);
                if (file != null) {
                    startTask(new BackupTask(this, file));
                }
            } else if (id == R.id.backup_button_restore) {
                File file = getBackupFile(false);
                if (file != null) {
                    startTask(new RestoreTask(this, file));
                } else {
                    // No backup file exists in either searched location, so restore is turned off
                    // until a backup is written.
                    mButtonRestore.setEnabled(false);
                }
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null when no task is running, so onCreate of the next instance then finds nothing to
        // reattach.
        return mProgressTask;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressTask != null) {
            // Detaching stops finishTask and onCancelled from touching this destroyed instance
            // while the task keeps running.
            mProgressTask.setActivity(null);
            mProgressTask = null;
        }
        if (mProgressDialog != null) {
            // Dismissed here so the dialog window does not outlive its activity; a retained task
            // gets a fresh dialog in the next onCreate.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void updateState() {
        // A found file shows its path and modification time; otherwise the message shows only the
        // primary backup directory, and no path at all if external storage is unavailable.
        File file = getBackupFile(false);
        if (file != null && file.exists()) {
            setMessageFile(getString(R.string.backup_msg_found_file), file);
            mButtonRestore.setEnabled(true);
        } else {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                dir = new File(dir, BACKUP_DIR);
            }
            setMessageDirectory(getString(R.string.backup_msg_no_file), dir);
            mButtonRestore.setEnabled(false);
        }
    }

    /**
     * Used for error messages: only the text is shown and the file lines are hidden.
     */
    private void setMessageBasic(String message) {
        mViewMessageBasic.setText(message);
        mViewMessageFileName.setVisibility(View.GONE);
        mViewMessageFileTime.setVisibility(View.GONE);
    }

    private void setMessageDirectory(String message, File directory) {
        mViewMessageBasic.setText(message);
        if (directory != null) {
            mViewMessageFileName.setText(directory.getAbsolutePath());
            mViewMessageFileName.setVisibility(View.VISIBLE);
        } else {
            mViewMessageFileName.setVisibility(View.GONE);
        }
        mViewMessageFileTime.setVisibility(View.GONE);
    }

    private void setMessageFile(String message, File file) {
        mViewMessageBasic.setText(message);
        mViewMessageFileName.setText(file.getAbsolutePath());
        mViewMessageFileName.setVisibility(View.VISIBLE);
        mViewMessageFileTime.setText(formatFileDateTime(this, file));
        mViewMessageFileTime.setVisibility(View.VISIBLE);
        // Reached after a successful backup as well, which turns restore on as soon as a file has
        // been written.
        mButtonRestore.setEnabled(true);
    }

    /**
     * For backup the returned path always points into the primary directory, whether or not the
     * file exists yet. For restore it returns the primary file if present, else the copy in
     * Downloads, else null.
     */
    private File getBackupFile(boolean forBackup) {
        File file = null;

        final File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            File backupDir = new File(dir, BACKUP_DIR);
            file = new File(backupDir, BACKUP_FILE);
            if (forBackup) {
                // For backup, make sure the backup directory exists
                if (!backupDir.exists()) {
                    backupDir.mkdirs();
                    // mkdirs can fail without throwing, so existence is checked again and null
                    // returned if the directory is still missing.
                    if (!backupDir.exists()) {
                        file = null;
                    }
                }
            } else {
                // For restore, check the external storage directory, then the download directory
                if (!file.exists()) {
                    file = null;
                    final File dirDownload = Environment.
                            getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (dirDownload != null) {
                        final File downloadFile = new File(dirDownload, BACKUP_FILE);
                        if (downloadFile.exists()) {
                            file = downloadFile;
                        }
                    }
                }
            }
        }

        return file;
    }

    private static String formatFileDateTime(Context context, File file) {
        // Milliseconds since the epoch, turned into an abbreviated, locale-formatted date with
        // year and time.
        long time = file.lastModified();
        int publicFlags = DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(context, time, publicFlags);
    }

    private void startTask(ActivityTask task) {
        // AsyncTask.execute runs onPreExecute on the calling UI thread before returning, so the
        // dialog is already set when the next click arrives.
        task.execute();
    }

    private void showProgressDialog(ActivityTask task) {
        if (mProgressDialog == null) {
            // The dialog is built once and reused; it cannot be cancelled, so it disappears only
            // through hideProgressDialog or onDestroy.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.backup_restore_title));
            dialog.setOnDismissListener(this);
            dialog.setCancelable(false);
            mProgressDialog = dialog;
        }
        // A new task, or a reattached one after a configuration change (mProgressTask is then
        // still null), gets its own title as the message.
        if (mProgressTask != task) {
            mProgressDialog.setMessage(getString(task.getTitleResId()));
        }
        mProgressDialog.show();
        mProgressTask = task;
    }

    private void hideProgressDialog(ActivityTask task) {
        // Only the task that owns the dialog may hide it.
        if (mProgressDialog != null && mProgressTask == task) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mProgressTask = null;
        }
    }

    private static class BackupTask extends FileTask {
        BackupTask(BackupRestoreActivity activity, File file) {
            super(activity, R.string.backup_button_backup, file);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runBackup(params);
        }

        protected Void runBackup(Void... params) {
            FileLogger.logInfo(TAG, "Backup task doInBackground");
            // Kept for sleepRemaining in the finally block, which runs on success and on failure.
            final long startTime = System.currentTimeMillis();

            // The options snapshot is taken before the file is opened.
            AdvancedOptions.OptionBackup option = AdvancedOptions.getInstance(appContext).createBackup();
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
                outStream = new BufferedOutputStream(outStream, 8 * 1024);

                // Produces Backup(Version) with an AdvancedOptions section and then a
                // BestNetworkSwitcher section inside, each with its own Version attribute.
                XmlSerializer xml = XmlUtils.createSerializer(outStream, "UTF-8");
                xml.startDocument("UTF-8", null);

                xml.startTag(null, XML_TAG_BACKUP);
                xml.attribute(null, XML_ATTR_VERSION, BACKUP_VERSION_1);

                xml.startTag(null, XML_TAG_ADVANCED_OPTIONS);
                xml.attribute(null, XML_ATTR_VERSION, ADVANCED_OPTIONS_VERSION_1);
                AdvancedOptions.writeBackup(xml, option);
                xml.endTag(null, XML_TAG_ADVANCED_OPTIONS);

                xml.startTag(null, XML_TAG_BEST_NETWORK_SWITCHER);
                xml.attribute(null, XML_ATTR_VERSION, BEST_NETWORK_SWITCHER_VERSION_1);
                BestNetworkSwitcher.writePriorityList(xml, appContext);
                xml.endTag(null, XML_TAG_BEST_NETWORK_SWITCHER);

                xml.endTag(null, XML_TAG_BACKUP);

                xml.endDocument();
                // Pushes the 8 KB buffer to the file before the success message is set, so a write
                // failure lands in the catch block instead.
                outStream.flush();
                setMessageResId(R.string.backup_msg_backup_done);
            } catch (Exception e) {
                // Any failure, including one partway through writing, yields an error message
                // containing the exception text; a partly written file may remain.
                setMessageFormat(R.string.backup_msg_backup_error, e.toString());
            } finally {
                XmlUtils.closeQuietly(outStream);
                sleepRemaining(startTime);
            }

            return null;
        }
    }

    private static class RestoreTask extends FileTask {
        /**
         * Set on the background thread, read in finishTask on the UI thread; true only when the
         * options section was read and merged.
         */
        private boolean restored;

        RestoreTask(BackupRestoreActivity activity, File file) {
            super(activity, R.string.backup_button_restore, file);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runRestore(params);
        }

        protected Void runRestore(Void... params) {
            FileLogger.logInfo(TAG, "Backup task doInBackground");
            final long startTime = System.currentTimeMillis();

            InputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                inStream = new BufferedInputStream(inStream, 8 * 1024);

                XmlPullParser parser = XmlUtils.createParser(inStream, "UTF-8");

                AdvancedOptions.OptionBackup option = null;
                // Walks every parser event until END_DOCUMENT; sections are found by tag name
                // wherever they occur, and unknown tags are passed over.
                for (;;) {
                    int type = parser.next();
                    if (type == XmlPullParser.START_TAG) {
                        final String tagName = parser.getName();
                        if (tagName.equals(XML_TAG_ADVANCED_OPTIONS)) {
                            final String version = parser.getAttributeValue(null, XML_ATTR_VERSION);
                            if (version != null && version.equals(ADVANCED_OPTIONS_VERSION_1)) {
                                option = AdvancedOptions.readBackupXml(parser, tagName);
                            }
                        } else if (tagName.equals(XML_TAG_BEST_NETWORK_SWITCHER)) {
                            final String version = parser.getAttributeValue(null, XML_ATTR_VERSION);
                            if (version != null && version.equals(BEST_NETWORK_SWITCHER_VERSION_1)) {
                                // The switcher section goes to readPriorityList as soon as its tag
                                // is seen, while the options are merged only after the whole
                                // document has been read without an exception.
                                BestNetworkSwitcher.readPriorityList(parser, appContext, tagName);
                            }
                        }
                    }

                    if (type == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }

                if (option != null) {
                    AdvancedOptions.getInstance(appContext).mergeBackup(option);
                    restored = true;
                }
                // The done message is set even when the file held no matching options section.
                setMessageResId(R.string.backup_msg_restore_done);
            } catch (Exception e) {
                setMessageFormat(R.string.backup_msg_backup_error, e.toString());
            } finally {
                XmlUtils.closeQuietly(inStream);
                sleepRemaining(startTime);
            }

            return null;
        }

        @Override
        protected void finishTask(Void result) {
            super.finishTask(result);
            if (restored) {
                // Runs on the UI thread after the dialog is hidden, and only when options were
                // actually merged.
                BackupHelper.notifyRestored(appContext);
            }
        }
    }

    private static abstract class FileTask extends ActivityTask {
        final File file;
        /**
         * Written on the background thread and read in finishTask; AsyncTask makes the background
         * writes visible to onPostExecute.
         */
        String message;
        /**
         * True for error text (setMessageBasic, file lines hidden), false for success
         * (setMessageFile, path and time shown).
         */
        boolean useBasicMessage;

        FileTask(BackupRestoreActivity activity, int titleResId, File file) {
            super(activity, titleResId);
            this.file = file;
        }

        @Override
        protected void finishTask(Void result) {
            super.finishTask(result);
            // With no activity attached, or no message set, the result is dropped without any UI
            // update.
            if (activity != null && message != null) {
                if (useBasicMessage) {
                    activity.setMessageBasic(message);
                } else {
                    activity.setMessageFile(message, file);
                }
            }
        }

        void sleepRemaining(long startTime) {
            final long endTime = System.currentTimeMillis();
            // Example: work taking 300 ms gives a 700 ms sleep; work taking 1200 ms gives a
            // negative remainder and no sleep.
            long remaining = MIN_RUN_TIME - (endTime - startTime);
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {}
            }
        }

        void setMessageResId(int resId) {
            useBasicMessage = false;
            message = appContext.getString(resId);
        }

        void setMessageFormat(int formatResId, Object... args) {
            useBasicMessage = true;
            // The args are filled into the format string, here the exception text.
            message = appContext.getString(formatResId, args);
        }
    }

    private static abstract class ActivityTask
            extends AsyncTask<Void, Void, Void> {
        /**
         * Null once the activity is destroyed; set again when a new instance reattaches the task.
         */
        BackupRestoreActivity activity;
        /**
         * The application context stays valid after the activity is gone, so background work uses
         * it instead of activity.
         */
        final Context appContext;
        final int titleResId;

        ActivityTask(BackupRestoreActivity activity, int titleResId) {
            this.activity = activity;
            appContext = activity.getApplicationContext();
            this.titleResId = titleResId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No null check: execute must be called while the task is attached to a live activity.
            activity.showProgressDialog(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Delegates to finishTask so subclasses add their completion steps there and keep the
            // base dialog handling.
            finishTask(result);
        }

        protected void finishTask(Void result) {
            super.onPostExecute(result);
            if (activity != null) {
                activity.hideProgressDialog(this);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (activity != null) {
                activity.hideProgressDialog(this);
            }
        }

        int getTitleResId() {
            return titleResId;
        }

        void setActivity(BackupRestoreActivity activity) {
            this.activity = activity;
        }
    }
}
