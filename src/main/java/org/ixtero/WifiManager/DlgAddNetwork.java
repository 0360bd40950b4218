/*
 * Lets the user enter a new network's SSID, hidden flag, security and advanced IP and proxy
 * settings, then hands an APList.AddRequest to the AddNetworkListener when Add is pressed. Every
 * SSID edit and every validation callback from the security and advanced controllers reruns
 * validate, which enables Add only when all three checks pass. Add has its own view click
 * listener, so pressing it does not dismiss the dialog here. On stop, the dialog drops any open
 * hidden-network warning and posts a message to the supplied handler.
 */
package org.ixtero.WifiManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.ixtero.WifiManager.alpha.AdvancedSettingsController;
import org.ixtero.WifiManager.alpha.EapSecurityController;
import org.ixtero.WifiManager.alpha.SecurityValidator;
import org.ixtero.WifiManager.alpha.ValidationListener;

/**
 * @brief A comfortable dialog used to allow adding
 * a new network in the application.
 */
public class DlgAddNetwork extends AlertDialog
                           implements DialogInterface.OnClickListener, View.OnClickListener,
                           CompoundButton.OnCheckedChangeListener, ValidationListener
{
    /**
     * Receives the message posted from onStop.
     */
    private Handler mHandler;
    /**
     * Receives the completed request; this dialog does not dismiss itself after Add.
     */
    private DialogListeners.AddNetworkListener mListener;

    private EditText mSSID;
    private CheckBox mHidden;
    private Spinner mSecuritySpinner;
    private EapSecurityController mSecurityController;
    private AdvancedSettingsController mAdvancedSettingsController;

    /**
     * Fetched only after super.onCreate, because the alert's buttons do not exist before then.
     */
    private Button mAddNetworkButton;

    /**
     * Non-null only while the hidden-SSID warning is open; it is cleared by that warning's cancel
     * listener or in onStop.
     */
    private Dialog mDlgHiddenWarning;

    public DlgAddNetwork(Context context, Handler handler, DialogListeners.AddNetworkListener listener)
    {
        super(context);
        mHandler = handler;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        View content = this.getLayoutInflater().inflate(
            R.layout.apaction_dialog_add, null);
        this.setView(content);

        this.setTitle(R.string.add_network_title);
        this.setCancelable(true);

        Context context = this.getContext();
        this.setButton(BUTTON_POSITIVE, context.getString(R.string.button_add_network), this);
        this.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        // Must run after setView and setButton and before the getButton and findViewById calls
        // below, which need the views it creates.
        super.onCreate(savedInstanceState);

        // Keep the dialog buttons visible while the soft keyboard is shown
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mAddNetworkButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts disabled because the SSID field is empty, so validate would fail anyway until
        // text is typed.
        mAddNetworkButton.setEnabled(false);
        // Replacing the button's listener stops AlertDialog from dismissing after Add, so the
        // dialog stays open if the request is not accepted; the click arrives in onClick(View)
        // rather than onClick(DialogInterface, int).
        mAddNetworkButton.setOnClickListener(this);

        mSSID = this.findViewById(R.id.edit_ssid);
        mSSID.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs on every change, so Add turns on with the first typed character and off
                // again when the field is emptied, provided the other checks pass.
                validate();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        mHidden = this.findViewById(R.id.button_hidden_network);
        mSecuritySpinner = this.findViewById(R.id.spinner_security);
        mSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner position is passed unchanged as the security type, so the position
                // doubles as the controller's type index.
                mSecurityController.setSecurityType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mSecuritySpinner.setSelection(0);
        mSecurityController = new EapSecurityController(content, this);
        // Sets type 0 explicitly after construction, so the controller's views match the spinner's
        // initial selection even before any selection callback arrives.
        mSecurityController.setSecurityType(0);

        mAdvancedSettingsController = new AdvancedSettingsController(content, this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered in onStart rather than onCreate, so a checked state applied before the dialog
        // starts does not open the warning.
        mHidden.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Closes the warning together with this dialog so that it does not outlive it.
        if (mDlgHiddenWarning != null)
        {
            mDlgHiddenWarning.dismiss();
            mDlgHiddenWarning = null;
        }

        // Tells the handler this dialog stopped, with 102 as arg1.
        mHandler.sendMessage(Message.obtain(mHandler, WifiControlActivity.MSG_TYPE_DIALOG, 102, 0));
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // The warning appears only when the box becomes checked; unchecking does nothing.
        if ((mHidden == button) && isChecked)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());

            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok, (dialog, id) -> dialog.cancel());

            builder.setMessage(R.string.hidden_ssid_warning);
            builder.setCancelable(true);

            mDlgHiddenWarning = builder.create();
            // Cancelling the warning, through its OK button or back, clears the field so that
            // onStop does not dismiss a dialog that is already closed.
            mDlgHiddenWarning.setOnCancelListener((dialog) -> this.mDlgHiddenWarning = null);
            mDlgHiddenWarning.show();
        }
    }

    @Override
    public void onValidationChanged(SecurityValidator validator)
    {
        validate();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only Cancel is handled here; Add goes to onClick(View) through its own listener.
        if (which == BUTTON_NEGATIVE)
        {
            dismiss();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (mAddNetworkButton == view)
        {
            APList.AddRequest request = new APList.AddRequest();

            request.ssid     = mSSID.getText().toString();
            request.hidden   = mHidden.isChecked();
            // The request holds the controller itself, so the listener reads security settings from
            // the live dialog views.
            request.security = mSecurityController;

            // IP and proxy settings are read from the advanced controller at the moment of the
            // click.
            request.address = mAdvancedSettingsController.getIpSettings();
            request.proxy   = mAdvancedSettingsController.getProxySettings();

            mListener.onDlgAddNetwork(this, request);
        }
    }

    private void validate()
    {
        // Each check runs only if the previous one passed: non-empty SSID, then security, then
        // advanced settings. For example, an empty SSID disables Add without consulting either
        // controller.
        boolean valid = false;

        if (mSSID.length() != 0)
        {
            valid = true;
        }

        if (valid)
        {
            valid = mSecurityController.isValid();
        }

        if (valid)
        {
            valid = mAdvancedSettingsController.isValid();
        }

        mAddNetworkButton.setEnabled(valid);
    }
}
