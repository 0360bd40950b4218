/*
 * Edits the proxy settings of one network item through a ProxyConfigController and reports them to
 * AdvProxyListener as a ProxyResult. Clear is shown only when the item has a proxy other than
 * ProxyConfig.EMPTY, and it reports a null proxy. Change reports the controller's settings unless
 * they are null. Both buttons use their own view listeners, so the dialog stays open after
 * reporting, while Cancel dismisses it.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import org.ixtero.WifiManager.alpha.ProxyConfigController;
import org.ixtero.WifiManager.alpha.SecurityValidator;
import org.ixtero.WifiManager.alpha.ValidationListener;

public class DlgAdvProxy extends DlgNetwork
                         implements DialogInterface.OnClickListener, View.OnClickListener,
                         ValidationListener
{
    public static class ProxyResult {
        APList.Item item;
        ProxyConfig proxy;
    }

    private DialogListeners.AdvProxyListener mListener;

    private ProxyConfigController mProxyConfigController;
    /**
     * The proxy at opening; it seeds the controller and decides whether Clear is offered.
     */
    private ProxyConfig mItemProxy;

    private Button mButtonClear;
    private Button mButtonSet;

    public DlgAdvProxy(Context context, Handler handler,
                       DialogListeners.AdvProxyListener listener,
                       APList.Item item, ProxyConfig proxyConfig)
    {
        super(context, item, R.string.advanced_options_proxy_title, handler, 603);
        mListener = listener;
        mItemProxy = proxyConfig;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        boolean haveClear = true;

        this.setCancelable(true);

        Context context = this.getContext();
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        // EMPTY is compared by identity, so a separate instance equal to it still shows Clear.
        if (mItemProxy == null || mItemProxy == ProxyConfig.EMPTY)
        {
            haveClear = false;
        }

        if (haveClear)
        {
            this.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.button_clear), this);
        }

        View content = this.getLayoutInflater().inflate(
            R.layout.advanced_network_proxy_content, null);
        this.setView(content);

        super.onCreate(savedInstanceState);

        ProxyConfig proxyConfig = null;
        // The item's proxy is applied only on a fresh start; after a restore, the controller
        // receives null.
        if (savedInstanceState == null)
        {
            proxyConfig = mItemProxy;
        }
        mProxyConfigController = new ProxyConfigController(content, this, proxyConfig);

        mButtonSet = getButton(DialogInterface.BUTTON_POSITIVE);
        mButtonSet.setOnClickListener(this);

        if (haveClear)
        {
            mButtonClear = getButton(DialogInterface.BUTTON_NEUTRAL);
            mButtonClear.setOnClickListener(this);
        }

        // Sets Change's enabled state from the controller's current validity before any edits.
        onValidationChanged(mProxyConfigController);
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
        // mButtonClear is null when Clear is not shown, so this comparison then never matches a
        // real view.
        if (mButtonClear == view)
        {
            ProxyResult result = new ProxyResult();
            result.item = mItem;
            result.proxy = null;

            mListener.OnDlgAdvProxy(this, result);
        }
        else
        {
            // Any other view that reaches this listener is the Change button.
            ProxyConfig prox = mProxyConfigController.getSettings();
            // A null result leaves the dialog open and reports nothing.
            if (prox == null)
            {
                return;
            }

            ProxyResult result = new ProxyResult();
            result.item = mItem;
            result.proxy = prox;

            mListener.OnDlgAdvProxy(this, result);
        }
    }

    @Override
    public void onValidationChanged(SecurityValidator validator)
    {
        mButtonSet.setEnabled(validator.isValid());
    }
}
