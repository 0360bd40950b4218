/*
 * Base configuration screen for widgets. It reads the target widget id, fills the style spinner,
 * shows the optional 2in1 and large-widget controls, and tracks transparency with a seek bar.
 * Pressing Create copies the choices into a WidgetBase supplied by the subclass, saves it under
 * the widget id, updates the widget and returns RESULT_OK with that id. The option setters take
 * effect only if called before onCreate reads the flags.
 */
package org.ixtero.WifiManager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public abstract class WifiWidgetConfigActivity extends Activity {
	
	public abstract WidgetBase makeWidgetPrefs();
	
	/**
	 * Converts seek bar progress to alpha: progress times 16, then clamped.
	 */
	private static final int ALPHA_SCALE = 16;
	
	private boolean mEnable2in1Options = false;
	private boolean mEnableLargeOptions = true;
	private boolean mEnableBlueIconOptions = false;
	
	/**
	 * Set only by the purchase check callback; it decides whether Material styles or the promo
	 * entry appear.
	 */
	private boolean mIsPremium;
	
	/**
	 * Stays invalid when the launch intent has no extras.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private CheckBox mCheckLabel;
	private CheckBox mCheckTwoInOne;
	private StyleSpinner mSpinnerStyle;
	private Spinner mSpinnerSignal;
	private CheckBox mCheckShowDescription;
	
	private TextView mSignalLabel;
	private TextView mAlphaLabel;
	private SeekBar mAlphaSeekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appwidget_config_activity);
		
		((TextView) findViewById(R.id.widget_config_title)).setText(getTitle());
		
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
            		AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        findViewById(R.id.button_create).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createWidget();
			}
		});

		// The spinner below lists Material styles only if this callback has already set mIsPremium
		// by the time setStyleMode runs.
		APList.checkPurchase(this, new Callback() {
			@Override
			public void call() {
				mIsPremium = true;
			}
		});
		
		mSpinnerStyle = (StyleSpinner) findViewById(R.id.widget_style_spinner);
		// Legacy styles are always offered; blue icons depend on the subclass's flag.
		mSpinnerStyle.setStyleMode(true, mIsPremium, mEnableBlueIconOptions);
		mSpinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Promo item opens the purchase screen
				if (!mIsPremium && mSpinnerStyle.isPurchasePromoItem(position)) {
					Context context = adapterView.getContext();
					Intent intent = new Intent(context, ZBillingActivityV3.class);
					startActivity(intent);
					finish();
					return;
				}
				
				// Label option only applies to legacy styles
				int style = mSpinnerStyle.getValueAt(position);
				// Codes 0 and 3 are the legacy styles in StyleSpinner.
				mCheckLabel.setEnabled(style == 0 ||
						style == 3);
			}
		});
		
		// The flags are read at this point, so subclasses must set them earlier.
		if (mEnable2in1Options) {
			mCheckTwoInOne = (CheckBox) findViewById(R.id.check_2in1);
			mCheckTwoInOne.setVisibility(View.VISIBLE);
		}
		
		if (mEnableLargeOptions) {
			mSignalLabel = (TextView) findViewById(R.id.widget_level_title);
			mSignalLabel.setVisibility(View.VISIBLE);
			mSpinnerSignal = (Spinner) findViewById(R.id.widget_level_spinner);
			mSpinnerSignal.setVisibility(View.VISIBLE);
			mCheckShowDescription = (CheckBox) findViewById(R.id.check_show_description);
			mCheckShowDescription.setVisibility(View.VISIBLE);
		}

		mCheckLabel = (CheckBox) findViewById(R.id.check_show_label);
		mAlphaLabel = (TextView) findViewById(R.id.widget_alpha_label);
		mAlphaSeekBar = (SeekBar) findViewById(R.id.widget_alpha_seek);
		mAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateAlphaValue(progress);
			}
		});

		updateAlphaValue(mAlphaSeekBar.getProgress());
	}

	protected void setEnable2in1Options(boolean enable) {
		mEnable2in1Options = enable;
	}

	protected void setEnableLargeOptions(boolean enable) {
		mEnableLargeOptions = enable;
	}
	
	protected void setEnableBlueIconOptions(boolean enable) {
		mEnableBlueIconOptions = enable;
	}
	
	private void createWidget() {
		WidgetBase widgetPrefs = makeWidgetPrefs();
		widgetPrefs.showLabel = mCheckLabel.isChecked();
		// Stores the signal spinner's position directly; it is 0 when that control is hidden.
		widgetPrefs.signalStyle = (mSpinnerSignal != null ? mSpinnerSignal.getSelectedItemPosition() : 0);
		widgetPrefs.showDescription =
				(mCheckShowDescription != null && mCheckShowDescription.isChecked());
		widgetPrefs.twoInOne =
				(mCheckTwoInOne != null && mCheckTwoInOne.isChecked());
		// This is -1 when nothing is selected.
		widgetPrefs.style = mSpinnerStyle.getSelectedValue();
		
		if (mAlphaSeekBar != null) {
			// Example: progress 8 gives 128. Progress 16 gives 256, which is clamped to 255.
			widgetPrefs.alpha = mAlphaSeekBar.getProgress() * ALPHA_SCALE;
			if (widgetPrefs.alpha < 0) {
				widgetPrefs.alpha = 0;
			}
			else if (widgetPrefs.alpha > 0xff) {
				widgetPrefs.alpha = 0xff;
			}
		}
		
		// The prefs are saved under the widget id first, then the same object is pushed to the
		// widget.
		widgetPrefs.saveWidgetPrefs(this, mAppWidgetId);
		
		WifiWidgetProvider.updateWidget(this, widgetPrefs, mAppWidgetId);
		
		// The widget host expects RESULT_OK with EXTRA_APPWIDGET_ID before it keeps the new
		// widget.
		Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        
        finish();
	}
    
	/**
	 * The label clamps to 0x100 rather than 0xff. Example: progress 8 gives 128, shown as 50%, and
	 * progress 16 gives 256, shown as 100%.
	 */
	private void updateAlphaValue(int progressValue) {
		int alpha = progressValue * ALPHA_SCALE;
		if (alpha < 0) {
			alpha = 0;
		}
		else if (alpha > 0x100) {
			alpha = 0x100;
		}
		int alphaPercent = alpha * 100 / 0x100;
		mAlphaLabel.setText(getString(R.string.widget_alpha_title, alphaPercent));
	}
}
