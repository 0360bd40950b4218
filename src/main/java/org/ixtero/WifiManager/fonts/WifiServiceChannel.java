package org.ixtero.WifiManager.fonts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * A one-way message channel to the Wi-Fi service's messenger: requests carry the source
 * messenger as replyTo, so the replies reach the source handler.
 */
public class WifiServiceChannel {

	/** Sent to the source handler once the channel can be used. */
	public static final int CMD_CHANNEL_HALF_CONNECTED = 69632;
	/** Sent to the destination when the source leaves. */
	public static final int CMD_CHANNEL_DISCONNECT = 69635;

	private Messenger srcMessenger;
	private Messenger dstMessenger;

	public void connect(Context context, Handler srcHandler, Messenger dst) {
		srcMessenger = new Messenger(srcHandler);
		dstMessenger = dst;
		Message msg = srcHandler.obtainMessage(CMD_CHANNEL_HALF_CONNECTED);
		msg.arg1 = dst != null ? 0 : 1;
		srcHandler.sendMessage(msg);
	}

	public void sendMessage(int what, int arg1, int arg2) {
		sendMessage(what, arg1, arg2, null);
	}

	public void sendMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.replyTo = srcMessenger;
		send(msg);
	}

	public void disconnect() {
		if (dstMessenger != null) {
			Message msg = Message.obtain(null, CMD_CHANNEL_DISCONNECT);
			msg.replyTo = srcMessenger;
			send(msg);
		}
		srcMessenger = null;
		dstMessenger = null;
	}

	private void send(Message msg) {
		if (dstMessenger == null) {
			return;
		}
		try {
			dstMessenger.send(msg);
		} catch (RemoteException x) {
			// the service is gone: the request is dropped like on a dead channel
		}
	}
}
