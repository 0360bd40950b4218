/*
 * Asks the user to confirm a widget toggle. Tapping OK broadcasts the wrapped intent. The screen
 * closes on its own after FINISH_DELAY ms, whenever it is paused, or at once when either extra is
 * missing.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ToggleConfirmActivity extends Activity implements Handler.Callback, View.OnClickListener {
	public static String EXTRA_CONFIRMED_INTENT = "ConfirmedIntent";
	public static String EXTRA_MESSAGE = "Message";
	
	private static final int FINISH_DELAY = 3000;
	private static final int FINISH_MSG_WHAT = 0;

	private Intent mOriginalIntent;
	
	private Button mButtonOk;
	
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// The intent to broadcast on confirmation; WidgetUpdateReceiver places it here with its
		// Confirmed extra already set to true.
		mOriginalIntent = intent.getParcelableExtra(EXTRA_CONFIRMED_INTENT);
		
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		// Finishing here happens before mHandler is created, which is why onPause checks it for
		// null.
		if (mOriginalIntent == null || TextUtils.isEmpty(message)) {
			finish();
			return;
		}
		
		setContentView(R.layout.toggle_confirm_activity);
		
		String fullMessage = getString(R.string.widget_toggle_confirm_title)
				.concat(":\n")
				.concat(message);
		
		TextView v = (TextView) findViewById(R.id.toggle_message);
		v.setText(fullMessage);
		
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(this);
		
		mHandler = new Handler(this);
		// Schedules the automatic close; handleMessage finishes the activity when this message
		// arrives.
		mHandler.sendEmptyMessageDelayed(FINISH_MSG_WHAT, FINISH_DELAY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mHandler != null) {
			// Removes the pending close so that it cannot fire after the activity has already gone
			// away.
			mHandler.removeMessages(FINISH_MSG_WHAT);
		}
		
		// Leaving the screen in any way counts as declining; the wrapped intent is never sent.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case FINISH_MSG_WHAT:
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_ok) {
			// Because the re-sent intent carries Confirmed=true, the receiver runs the action this
			// time instead of asking again.
			sendBroadcast(mOriginalIntent);
			finish();
		}
	}
}
