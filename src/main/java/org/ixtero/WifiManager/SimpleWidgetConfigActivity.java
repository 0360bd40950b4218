/*
 * Configures a home-screen widget: it reads the widget id from the launching intent, lets the user
 * choose a style, a label option, two-in-one mode and alpha, then saves them and returns RESULT_OK
 * with that id. Subclasses supply the prefs object, the update after saving and which style sets
 * the spinner offers, and checkIsSupported can stop setup early. A purchase check may set
 * mIsPremium, which decides whether choosing the promo item in the spinner opens billing instead.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.ixtero.WifiManager.alpha.AlphaController;

public abstract class SimpleWidgetConfigActivity extends Activity {
    private StyleSpinner mSpinnerStyle;
    private CheckBox mCheckLabel;
    private CheckBox mCheckTwoInOne;
    /**
     * Stays invalid when the intent has no extras, and prefs are then saved under that value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean mIsPremium;
    private AlphaController mAlphaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_widget_config_activity);
        ((TextView) findViewById(R.id.widget_config_title)).setText(getTitle());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Returning here leaves the create button without a listener, so no widget can be created
        // from this screen.
        if (!checkIsSupported()) {
            return;
        }

        ((Button) findViewById(R.id.button_create)).setOnClickListener(view -> createWidget());

        APList.checkPurchase(this, new Callback() {
            @Override
            public void call() {
                mIsPremium = true;
            }
        });

        final boolean legacyMode = shouldEnableLegacyStyle();
        final boolean showBlueIcons = shouldEnableBlueIconsStyle();
        mSpinnerStyle = (StyleSpinner) findViewById(R.id.widget_style_spinner);
        // Receives mIsPremium as it stands when this line runs; a later callback changes only the
        // promo check in the listener.
        mSpinnerStyle.setStyleMode(legacyMode, mIsPremium, showBlueIcons);
        mSpinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // A non-premium user who picks the promo item is sent to billing, and this
                // activity closes without calling createWidget.
                if (!mIsPremium && mSpinnerStyle.isPurchasePromoItem(position)) {
                    final Context context = parent.getContext();
                    final Intent intent = new Intent(context, ZBillingActivityV3.class);

                    SimpleWidgetConfigActivity.this.startActivity(intent);
                    SimpleWidgetConfigActivity.this.finish();

                } else {
                    int value = mSpinnerStyle.getValueAt(position);
                    // The label option is enabled only for style values 0 and 3.
                    mCheckLabel.setEnabled(value == 0 || value == 3);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        mCheckTwoInOne = (CheckBox) findViewById(R.id.check_2in1);
        mCheckTwoInOne.setVisibility(View.VISIBLE);
        mCheckLabel = (CheckBox) findViewById(R.id.check_show_label);
        // The label option is shown only in legacy mode.
        if (!legacyMode)
            mCheckLabel.setVisibility(View.GONE);

        mAlphaController = AlphaController.create(this);
    }

    private void createWidget() {
        final WidgetPrefs widgetPrefs = makeWidgetPrefs();
        widgetPrefs.showLabel = mCheckLabel.isChecked();
        widgetPrefs.twoInOne = mCheckTwoInOne != null && mCheckTwoInOne.isChecked();
        widgetPrefs.style = mSpinnerStyle.getSelectedValue();
        widgetPrefs.alpha = mAlphaController.getAlpha();

        // Prefs are saved before postInitialUpdate, which expects them to exist, and the result
        // carries the widget id back to the host.
        widgetPrefs.saveWidgetPrefs(this, mAppWidgetId);

        postInitialUpdate(mAppWidgetId);

        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Checks whether the widget can be supported. Optional implementation
     * point if any errors should prevent the user from configuring the app
     * client-side. The method should display the error itself.
     */
    protected boolean checkIsSupported() {
        return true;
    }

    /**
     * Construct an appropriate {@link WidgetPrefs} object for this widget.
     */
    protected abstract WidgetPrefs makeWidgetPrefs();

    /**
     * Called after the widget prefs have been saved.
     */
    protected abstract void postInitialUpdate(int appWidgetId);

    /**
     * Implementation point for whether to show the legacy style, which includes
     * a user-selectable label.
     */
    protected abstract boolean shouldEnableLegacyStyle();

    /**
     * Implementation point for whether to show black-and-blue style icons.
     */
    protected abstract boolean shouldEnableBlueIconsStyle();
}
