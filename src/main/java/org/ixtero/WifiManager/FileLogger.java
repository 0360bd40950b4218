/*
 * Static logging front end that sends formatted lines either to logcat or to a text file in
 * external storage, as chosen by init from the build flag or a saved preference. In file mode the
 * first write creates a single FileLogger instance under instanceLock. That instance owns the open
 * stream, prefixes each line with time, thread id and tag, and, when crash logging is on, installs
 * itself once as the default uncaught exception handler, writing the trace before chaining to the
 * previous handler. resetLog closes the instance, optionally deleting the file, so the next file
 * write starts a new session.
 */
package org.ixtero.WifiManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ixtero.WifiManager.fonts.BuildFlags;

public class FileLogger implements Thread.UncaughtExceptionHandler {
    /**
     * 10 MiB, that is 10,485,760 bytes; an existing file of at least this size is overwritten
     * rather than appended to when an instance opens it.
     */
    private static final int MAX_LOG_FILE_LENGTH = 10 * 1048576;
  
    /**
     * Created lazily by log and cleared by closeLogFile, both under instanceLock, so at most one
     * stream is open at a time.
     */
    private static FileLogger instance;
    /**
     * Written by init without a lock and read by logging threads, hence volatile; while it is
     * null, file-mode writes are dropped.
     */
    private static volatile Application appContext;
    
    private static final Object instanceLock = new Object();
    

    public static void logInfo(final String tag, final String format, final Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void logWarning(final String tag, final String message, final Throwable e) {
        // The message is not used as a format string. It becomes the first %s value and is
        // followed by the full trace, so '%' characters in it are printed literally.
        log(Log.WARN, tag, "%s: %s", message, getStackTrace(e));
    }

    public static void resetLog(final boolean delete) {
        closeLogFile(delete);
    }

    /**
     * Until this runs logFlags is 0, so every log call is dropped. A debug build logs to logcat
     * without crash capture. Otherwise the preference turns on file output plus crash capture, or
     * else any open log is closed without deleting it and logging is turned off.
     */
    public static void init(final Application application) {
        appContext = application;
        if (BuildFlags.isDebug()) {
            outputMode = OUTPUT_MODE_LOGCAT;
            logFlags = LOG_ON;
        } else {
            final SharedPreferences prefs = application.getSharedPreferences("org.ixtero.WifiControl.Prefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                if (prefs.getBoolean("prefDebugLogFileEnable", false)) {
                    outputMode = OUTPUT_MODE_FILE;
                    logFlags = LOG_CRASH|LOG_ON;
                } else {
                    resetLog(false);
                    outputMode = OUTPUT_MODE_LOGCAT;
                    logFlags = 0;
                }
            }
        }
    }

    /**
     * The context is not used. The name comes from the last package segment, so
     * "org.ixtero.WifiManager" gives "log-WifiManager.txt" in the external storage root. Returns
     * null when there is no external storage directory.
     */
    public static File getLogFile(final Context context) {
    	final File dir = Environment.getExternalStorageDirectory();
        if (dir == null) {
            return null;
        }
        String prefix = "org.ixtero.WifiManager";
        final int pkgdot = prefix.lastIndexOf('.');
        if (pkgdot != -1) {
            prefix = prefix.substring(pkgdot + 1);
        }
        return new File(dir, "log-" + prefix + ".txt");
    }

    /**
     * Bit flags in logFlags: LOG_ON gates all output and LOG_CRASH gates crash writing and handler
     * installation, so LOG_CRASH|LOG_ON is 3.
     */
    private static final int LOG_ON = 2;
    private static final int LOG_CRASH = 1;
    private static final int OUTPUT_MODE_LOGCAT = 1;
    private static final int OUTPUT_MODE_FILE = 0;
    /**
     * VERBOSE is the lowest Log priority, so with this default the level check passes for every
     * priority.
     */
    private static int minLevel = Log.VERBOSE;
    private static int outputMode = OUTPUT_MODE_LOGCAT;
    private static int logFlags;
    private static boolean flushOnWrite;
    
    /**
     * Formatting happens only after the level and LOG_ON checks. In file mode the create-and-write
     * step holds instanceLock, so concurrent threads cannot create two instances or interleave
     * their lines.
     */
    private static void log(final int prio, final String tag, final String format, final Object... args) {
        if (prio >= minLevel && (logFlags & LOG_ON) != 0) {
            if (outputMode == OUTPUT_MODE_LOGCAT) {
                Log.println(prio, tag, String.format(Locale.US, format, args));
            } else if (outputMode == OUTPUT_MODE_FILE) {
                synchronized (instanceLock) {
                    if (instance == null && appContext != null) {
                        instance = new FileLogger(appContext);
                    }
                    if (instance != null) {
                        instance.writeLine(prio, tag, String.format(Locale.US, format, args));
                    }
                }
            }
        }
    }

    private static void reportCrash(final Thread t, final String trace) {
        synchronized (instanceLock) {
            // Crashes are recorded only if an instance already exists, which happens only after a
            // file-mode log call has created it.
            if (instance != null && (logFlags & LOG_CRASH) != 0) {
                instance.writeCrash(t, trace);
            }
        }
    }
    
    private static final Object handlerLock = new Object();
    private static Thread.UncaughtExceptionHandler previousHandler;
    private OutputStream stream;
    private DateFormat dateFormat;
    /**
     * Static, so the handler is installed once per process even when resetLog drops the instance
     * and a new one is created; uncaughtException writes through reportCrash, which targets the
     * current instance rather than the installed object.
     */
    private static boolean handlerInstalled;

    private FileLogger(final Application application) {
        final File file = getLogFile(application);
        if (file != null) {
            try {
                // Append to a small existing file, start over once it grows too large
                if (file.exists() && file.length() < MAX_LOG_FILE_LENGTH) {
                    this.stream = new FileOutputStream(file, true); 
                } else {
                    this.stream = new FileOutputStream(file);
                }
            } catch (IOException e) {
                Log.e(file.getName(), "Error creating log file " + file.toString(), e);
            }
        }
        if (this.stream != null) {
            // The format is created only with an open stream, and writeLine and writeCrash check
            // the stream first, so they never reach a null format.
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            final String startime = this.dateFormat.format(new Date());
            final String header = String.format(Locale.US, "*\n* New log file session: %s\n* Build: %s\n*\n", startime, getBuildInfo());
            try {
                this.stream.write(header.getBytes());
            } catch (IOException e) {
                closeStream();
            }
        }
        if (this.stream != null && (logFlags & LOG_CRASH) != 0) {
            synchronized (handlerLock) {
                if (!handlerInstalled) {
                    handlerInstalled = true;
                    FileLogger.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                    Thread.setDefaultUncaughtExceptionHandler(this);
                }
            }
        }
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // The trace is written and flushed first, then the previous default handler gets the same
        // exception so its own handling still runs.
        reportCrash(t, getStackTrace(e));
        final Thread.UncaughtExceptionHandler ph = FileLogger.previousHandler;
        if (ph != null) {
            ph.uncaughtException(t, e);
        }
    }

    private void writeLine(final int prio, final String tag, final String line) {
        if (this.stream != null) {
            final long tid = Thread.currentThread().getId();
            final String now = this.dateFormat.format(new Date());
            // Tab-separated timestamp, bracketed thread id, tag and message; thread 12 logging
            // under tag Connector gives "<time>\t[12]\tConnector\t<message>". A write error closes
            // the stream, after which this instance writes nothing until resetLog replaces it.
            final String output = String.format(Locale.US, "%s\t[%d]\t%s\t%s\n", now, tid, tag, line);
            try {
                this.stream.write(output.getBytes());
            } catch (IOException e) {
                closeStream();
            }
            if (FileLogger.flushOnWrite && this.stream != null) {
                try {
                    this.stream.flush();
                } catch (IOException e2) {
                    closeStream();
                }
            }
        }
    }

    private void writeCrash(final Thread t, final String trace) {
        if (this.stream != null) {
            final long tid = t.getId();
            final String now = this.dateFormat.format(new Date());
            final String output = String.format(Locale.US, "%s\t[%d]\t<<CRASH>>\n%s\n", now, tid, trace);
            try {
                this.stream.write(output.getBytes());
            } catch (IOException e) {
                closeStream();
            }
            // Unlike writeLine, a crash record is flushed regardless of flushOnWrite, since the
            // process may end once the handler returns.
            try {
                if (this.stream != null) {
                    this.stream.flush();
                }
            } catch (IOException e) {
                closeStream();
            }
        }
    }

    private void closeStream() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException ex) {}
        // Nulling the stream even when close fails makes every later write by this instance a
        // no-op.
        this.stream = null;
    }

    private static void closeLogFile(final boolean delete) {
        // Holding instanceLock keeps a concurrent log call from writing to the stream while it is
        // being closed.
        synchronized (instanceLock) {
            if (instance != null) {
                instance.closeStream();
                instance = null;
            }
            final Application application = appContext;
            if (delete && application != null) {
                final File file = getLogFile(application);
                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    private static String getBuildInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Build.PRODUCT);
        sb.append(' ');
        sb.append(Build.MODEL);
        sb.append(", ver. ");
        sb.append(Build.DISPLAY);
        sb.append(", ");
        sb.append(Build.FINGERPRINT);
        return sb.toString();
    }

    /**
     * Builds the throwable's toString line and its printStackTrace output, then for each cause in
     * the chain appends a "Caused by:" marker and that cause's own trace.
     */
    private static String getStackTrace(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        pw.println(t);
        t.printStackTrace(pw);
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
            pw.append("\nCaused by:\n");
            cause.printStackTrace(pw);
        }
        final String trace = sw.toString();
        pw.close();
        return trace;
    }
}
