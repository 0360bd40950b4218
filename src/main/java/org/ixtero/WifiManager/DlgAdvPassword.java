/*
 * Edits the security settings of one network item with an EapSecurityController preset from the
 * item's security type and EAP method. Pressing Change hands the AdvPasswordListener a
 * PasswordResult holding the item and the live controller, without closing the dialog; Cancel
 * dismisses it. validate keeps Change enabled only while the controller reports valid input.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.ixtero.WifiManager.alpha.EapSecurityController;
import org.ixtero.WifiManager.alpha.SecurityValidator;
import org.ixtero.WifiManager.alpha.ValidationListener;

public class DlgAdvPassword extends DlgNetwork
                            implements DialogInterface.OnClickListener, View.OnClickListener,
                                       ValidationListener
{
    /**
     * Carries the controller itself rather than extracted values, so the listener reads settings
     * from its views while the dialog is still open.
     */
    public static class PasswordResult
    {
        APList.Item item;
        EapSecurityController controller;
    };

    private DialogListeners.AdvPasswordListener mListener;
    private EapSecurityController mSecurityController;

    private Button mButtonOk;

    public DlgAdvPassword(Context context, Handler handler,
                          DialogListeners.AdvPasswordListener listener, APList.Item item)
    {
        super(context, item, R.string.advanced_options_password_title, handler, 403);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.setCancelable(true);

        Context context = this.getContext();
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        View content = this.getLayoutInflater().inflate(
            R.layout.advanced_network_password_content, null);
        this.setView(content);

        // The base onCreate creates the buttons and window, which getWindow and getButton below
        // depend on.
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mSecurityController = new EapSecurityController(content, this);
        // The item's stored security type and EAP method seed the controller before the first
        // validation.
        mSecurityController.setSecurityType(mItem.security);
        mSecurityController.setEapMethod(mItem.eapMethod);

        mButtonOk = getButton(DialogInterface.BUTTON_POSITIVE);
        // The replaced listener sends Change to onClick(View) and stops AlertDialog from
        // dismissing automatically.
        mButtonOk.setOnClickListener(this);
        validate();
    }

    @Override
    public void onValidationChanged(SecurityValidator validator)
    {
        validate();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == BUTTON_NEGATIVE)
        {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view)
    {
        // No view check is needed here, because only the Change button has this listener.
        PasswordResult result = new PasswordResult();
        result.item = mItem;
        result.controller = mSecurityController;
        mListener.OnDlgAdvPassword(this, result);
    }

    private void validate()
    {
        // Validation callbacks that arrive before getButton has run are skipped; the call at the
        // end of onCreate then sets the real state.
        if (mButtonOk != null)
        {
            boolean valid = (mSecurityController != null) ? mSecurityController.isValid() : true;
            mButtonOk.setEnabled(valid);
        }
    }
}
