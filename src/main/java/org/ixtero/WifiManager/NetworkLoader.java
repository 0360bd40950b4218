/*
 * Fetches the saved network configurations and current scan results on a background HandlerThread
 * and hands them to a LoadListener on the main thread. One Worker serves as the callback for both
 * a worker-thread handler and a main-looper handler and dispatches by message code: 0 preload, 1
 * load, 100 deliver, 10 quit. Repeated load requests and pending deliveries are collapsed so only
 * the newest is processed, and stop clears the listener before queueing the quit.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.List;

import org.ixtero.WifiManager.fonts.CacheWarmer;

public class NetworkLoader {
    private final WifiManager wifiManager;
    private final Worker worker;
    /**
     * Not final: it is read on the main thread at delivery time, so a listener set or cleared
     * after a load still decides who receives the result; null discards the snapshot.
     */
    private LoadListener listener;
    
    public NetworkLoader(final Context context, final boolean preLoad, final LoadListener loadListener) {
        this.wifiManager = WifiUtils.getWifiManager(context);
        this.worker = new Worker(this, context, preLoad);
        this.listener = loadListener;
    }
    
    public void load() {
        this.worker.requestLoad(this.wifiManager);
    }
    
    public void setListener(final LoadListener listener) {
        this.listener = listener;
    }
    
    public void stop() {
        // Clearing the listener first drops any snapshot already queued on the main thread; the
        // quit message runs on the worker only after loads queued before it.
        this.listener = null;
        this.worker.requestQuit();
    }
    
public interface LoadListener {
        public void onNetworksLoaded(final List<WifiConfiguration> networks, final List<ScanResult> scanResults);
    }
    
    private static class Worker extends HandlerThread implements Callback {
        private final NetworkLoader owner;
        private final Handler workerHandler;
        private final Handler mainHandler;
        /**
         * Keeps more than one quit message from being queued; it is checked and set on the
         * caller's thread.
         */
        private boolean quitRequested;
        
        Worker(final NetworkLoader loader, final Context context, final boolean preLoad) {
            // The thread must be started before getLooper, which blocks until the looper is ready.
            super("NetworkLoader.Worker", Process.THREAD_PRIORITY_BACKGROUND);
            super.start();
            this.owner = loader;
            final Looper looper = this.getLooper();
            this.workerHandler = new Handler(looper, this);
            // Sharing this callback makes code 100 run on the main thread, while codes 0, 1 and 10
            // run on the worker.
            this.mainHandler = new Handler(Looper.getMainLooper(), this);
            if (preLoad) {
                this.workerHandler.removeMessages(0);
                this.workerHandler.obtainMessage(0, context.getApplicationContext()).sendToTarget();
            }
        }
        
        void requestLoad(final WifiManager manager) {
            // A still-queued load is dropped first, so three load calls made before the worker
            // wakes produce a single fetch.
            this.workerHandler.removeMessages(1);
            this.workerHandler.obtainMessage(1, manager).sendToTarget();
        }
        
        void requestQuit() {
            if (!this.quitRequested) {
                this.workerHandler.sendEmptyMessage(10);
                this.quitRequested = true;
            }
        }
        
        // 0 and 1 run on the worker thread, 100 delivers results on the main thread
        @Override
        public boolean handleMessage(final Message message) {
            switch (message.what) {
                case 0: {
                    FileLogger.logInfo("NetworkLoader.Worker", "preload");
                    final Context context = (Context)message.obj;
                    if (context != null) {
                        CacheWarmer.preload(context);
                    }
                    break;
                }
                case 1: {
                    FileLogger.logInfo("NetworkLoader.Worker", "load");
                    final WifiManager manager = (WifiManager)message.obj;
                    if (manager != null) {
                        final NetworkSnapshot snapshot = new NetworkSnapshot();
                        snapshot.networks = manager.getConfiguredNetworks();
                        snapshot.scanResults = manager.getScanResults();
                        // An older snapshot not yet delivered is removed, so the main thread hands
                        // over only the newest one.
                        this.mainHandler.removeMessages(100);
                        this.mainHandler.obtainMessage(100, snapshot).sendToTarget();
                    }
                    break;
                }
                case 100: {
                    FileLogger.logInfo("NetworkLoader.Worker", "deliver");
                    final NetworkSnapshot snapshot = (NetworkSnapshot)message.obj;
                    if (this.owner.listener != null) {
                        this.owner.listener.onNetworksLoaded(snapshot.networks, snapshot.scanResults);
                    }
                    break;
                }
                case 10: {
                    // quit stops the looper, and messages still queued behind it are discarded.
                    this.quit();
                    break;
                }
            }
            // Every code, unknown ones included, is reported as handled, so the Handler's own
            // handleMessage is never called.
            return true;
        }
        
        /**
         * Carries both lists together in one main-thread message.
         */
        private static class NetworkSnapshot
        {
            List<WifiConfiguration> networks;
            List<ScanResult> scanResults;
        }
    }
}
