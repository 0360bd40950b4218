/*
 * Drives Wi-Fi connect, add, disconnect, forget and save by sending numbered request messages to
 * the Wi-Fi service's Messenger. The constructor fetches that Messenger through reflection on
 * WifiManager and hands it to a WifiServiceChannel. Each request registers a listener in
 * ListenerRegistry and sends the returned id as arg2. The reply carries that id back, and
 * MessageHandler, running on the main looper, removes the listener and calls onSuccess or
 * onFailure. Most requests share one ActionCallback without a ConnectCallback, so their results
 * are only logged. disconnectNetworkAsync wraps its caller's callback so the outcome reaches it.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.ixtero.WifiManager.fonts.WifiServiceChannel;

/**
 * Jelly Bean and newer: sends requests to the Wi-Fi service through its
 * messenger, obtained via reflection, and receives the results as
 * messages that are routed back to per-request callbacks.
 */
class ConnectorJellyBean extends ConnectorBase {

    /** Result callback for one request sent to the Wi-Fi service. */
    interface ActionListener {
        void onSuccess();
        void onFailure(int reason);
    }

    /**
     * Maps integer ids to pending listeners and owns the channel and the handler that receives
     * replies. mLock guards nextId and callbacks, because register and take may be called from
     * different threads.
     */
    private static class ListenerRegistry {
        final Object mLock = new Object();

        /** next listener id, incremented for every registration */
        private int nextId;
        private final SparseArray<ActionListener> callbacks;

        /**
         * Set once in the constructor; every request method checks it for null before sending.
         */
        WifiServiceChannel channel;
        MessageHandler handler;

        /**
         * The looper chosen here decides which thread handleMessage runs on.
         */
        ListenerRegistry(Looper looper) {
            nextId = 0;
            callbacks = new SparseArray<ActionListener>();

            channel = new WifiServiceChannel();
            handler = new MessageHandler(looper);
        }

        /**
         * allocate a new internal listener id and associate the supplied
         * ActionListener with it.
         *
         * @return the new id, or -1 for a null callback
         */
        int register(ActionListener callback) {
            // -1 is reserved to mean no listener, and take maps it back to null.
            if (callback == null)
                return -1;
            int ret;
            synchronized (mLock) {
                // Retries when the counter yields -1. After nextId passes Integer.MAX_VALUE it
                // wraps to Integer.MIN_VALUE and counts up, and on reaching -1 the loop steps on
                // to 0, so -1 is never handed out.
                do {
                    ret = nextId;
                    nextId = ret + 1;
                } while (ret == -1);
                // After wraparound, a reused id replaces any listener still pending under it.
                callbacks.put(ret, callback);
            }

            return ret;
        }

        /**
         * @param id
         *            a message arg2 value (see register)
         * @return the ActionListener registered under that id, removed
         *         from the registry
         */
        ActionListener take(int id) {
            if (id == -1)
                return null;
            synchronized (mLock) {
                // Reading and removing under one lock delivers each listener at most once, even if
                // two replies carry the same id.
                ActionListener ret = callbacks.get(id);
                callbacks.remove(id);
                return ret;
            }
        }

        class MessageHandler extends Handler {

            MessageHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // The listener is taken before msg.what is checked, so a reply of an unlisted kind
                // still removes its listener without calling it.
                ActionListener listener = take(msg.arg2);

                switch (msg.what) {
                case 151554: // connect failed
                case 151557: // forget failed
                case 151560: // save failed
                case 151570: // disable failed
                    // For failure replies, arg1 carries the reason code handed to onFailure.
                    if (listener != null)
                        listener.onFailure(msg.arg1);
                    break;
                case 151555: // connect succeeded
                case 151558: // forget succeeded
                case 151561: // save succeeded
                case 151571: // disable succeeded
                    if (listener != null)
                        listener.onSuccess();
                    break;

                // Channel handshake progress is only logged here.
                case WifiServiceChannel.CMD_CHANNEL_HALF_CONNECTED:
                    FileLogger.logInfo("ConnectorJellyBean", "Half connected");
                    break;

                // Logged only; no state changes.
                case 69634:
                    FileLogger.logInfo("ConnectorJellyBean", "Fully connected");
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * A single shared callback with no ConnectCallback, so results of requests that use it are
     * only logged.
     */
    private final ActionCallback actionCallback = new ActionCallback(null);
    private ListenerRegistry registry;

    /**
     * Reflection failures are logged and rethrown, so construction fails and the caller must
     * handle these exceptions.
     */
    ConnectorJellyBean(ConnectorHost host) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        super(host);
        Method methodGetService;
        Messenger msgService;

        // Get the private Object serviceMsg =
        // wifiManager.getWifiServiceMessenger()
        try {
            // Looked up by name through reflection; if the method is absent this throws
            // NoSuchMethodException.
            methodGetService = WifiManager.class.getDeclaredMethod(
                    "getWifiServiceMessenger", new Class[0]);
        } catch (Exception e) {
            FileLogger.logWarning("ConnectorJellyBean", "Can't get Jelly Bean Wifi APIs", e);
            throw e;
        }
        try {
            // Invoked with no arguments, and the result is cast to Messenger.
            msgService = (Messenger) methodGetService.invoke(wifiManager, new Object[0]);
        } catch (Exception e) {
            FileLogger.logWarning("ConnectorJellyBean", "Can't get Jelly Bean Wifi service object", e);
            throw e;
        }

        // The main looper makes listener callbacks, and so ConnectCallback.onDone, run on the main
        // thread.
        registry = new ListenerRegistry(context.getMainLooper());
        // Replies from the service are routed to registry.handler.
        registry.channel.connect(context, registry.handler, msgService);
    }

    @Override
    public boolean connectToNetwork(int netId, String ssid) {
        if (registry != null && registry.channel != null) {
            // The host is told before the request goes out, so it tracks the network as pending
            // whatever the service answers.
            host.connectorSetScanState(netId, ssid);
            // arg1 is the network id and arg2 the listener id.
            registry.channel.sendMessage(151553, netId,
                    registry.register(actionCallback));
            return true;
        }
        return false;
    }

    @Override
    public boolean addAndConnect(WifiConfiguration config, String ssid) {
        if (registry != null && registry.channel != null) {
            host.connectorSetScanState(config.networkId, ssid);
            // Same request code as connectToNetwork, but arg1 is -1 and the full config is
            // attached instead.
            registry.channel.sendMessage(151553, -1,
                    registry.register(actionCallback), config);
            return true;
        }
        return false;
    }

    @Override
    public boolean disconnectNetwork(int netId) {
        if (registry != null && registry.channel != null) {
            registry.channel.sendMessage(151569, netId,
                    registry.register(actionCallback));
            return true;
        }
        return false;
    }

    @Override
    public boolean disconnectNetworkAsync(int netId, ConnectCallback callback) {
        if (registry != null && registry.channel != null) {
            // A fresh ActionCallback per call carries this caller's callback.
            registry.channel.sendMessage(151569, netId,
                    registry.register(new ActionCallback(callback)));
            return true;
        }
        // Without a channel, the callback still gets a failure with reason -1, synchronously.
        if (callback != null)
            callback.onDone(false, -1);
        return false;
    }

    @Override
    public boolean forgetNetwork(int netId) {
        if (registry != null && registry.channel != null) {
            registry.channel.sendMessage(151556, netId,
                    registry.register(actionCallback));
            return true;
        }
        return false;
    }

    @Override
    public boolean saveNetwork(WifiConfiguration config) {
        if (registry != null && registry.channel != null) {
            // arg1 is 0 here; the config itself is attached.
            registry.channel.sendMessage(151559, 0,
                    registry.register(actionCallback), config);
            return true;
        }
        return false;
    }

    @Override
    public void shutdown() {
        if (registry != null && registry.channel != null) {
            registry.channel.disconnect();
        }
    }

    /**
     * Logs the service's result and forwards it to an optional
     * ConnectCallback via "onDone".
     */
    private static class ActionCallback implements ActionListener {
        /**
         * When null, results are only logged.
         */
        private final ConnectCallback callback;

        ActionCallback(ConnectCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            FileLogger.logInfo("MyActionListener", "onSuccess");
            if (callback != null)
                callback.onDone(true, 0);
        }

        @Override
        public void onFailure(int reason) {
            FileLogger.logInfo("MyActionListener", "onFailure: " + reason);
            if (callback != null)
                callback.onDone(false, reason);
        }
    }
}
