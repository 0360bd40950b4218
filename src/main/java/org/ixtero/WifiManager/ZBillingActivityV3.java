/*
 * Runs the premium upgrade screen on top of IabHelper in-app billing. onCreate builds the feature
 * list and views, then starts helper setup. On success it queries inventory, and
 * onQueryInventoryFinished chooses between the restored, refunded and not-purchased states. The
 * buy button launches a purchase whose result comes back through onActivityResult to
 * onIabPurchaseFinished. Every UI change goes through updateUIState, which also records restored,
 * refunded and completed purchases with APList. The pending request ID and payload are saved
 * across recreation, and mHelper is nulled in onDestroy so late callbacks exit early.
 */
package org.ixtero.WifiManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ZBillingActivityV3 extends Activity
    implements
    View.OnClickListener,
    IabHelper.InventoryListener, IabHelper.PurchaseListener
{
    /**
     * Debug logs below run only when LOG is true; errors go through complain regardless.
     */
    static private final String TAG = "ZBillingActivityNew";
    static private boolean LOG;

    // Request ID for purchases always 1
    static private final int REQUEST_PURCHASE = 1;

    // Dialog IDs
    static private final int DIALOG_CONNECT_ERROR_ID = 1;
    /**
     * Dialog IDs are passed to showDialog and resolved in onCreateDialog.
     */
    static private final int DIALOG_CONNECT_BILLING_NOT_SUPPORTED_ID = 2;

    // Keys for the saved pending request
    private static final String KEY_PENDING_REQUEST_ID = "pendingRequestId";
    /**
     * Both keys are written in onSaveInstanceState and read back in onCreate, so a purchase
     * started before recreation can still be matched.
     */
    private static final String KEY_PENDING_DEVELOPER_PAYLOAD = "pendingDeveloperPayload";

    // Brief description of the features we know about.
    private static final int[] FEATURE_STRINGS =
    {
        R.string.billing_feature_no_ads,
        R.string.billing_feature_themes,
        R.string.billing_feature_widget,
        R.string.billing_feature_advanced,
        R.string.billing_feature_backup,
    };

    // The billing helper
    private IabHelper mHelper;

    /**
     * The single product: it is queried for ownership and price, purchased, and recorded locally
     * under this ID.
     */
    private static final String PREMIUM_SKU = "prem";

    /**
     * Localized price from the SKU details; it is null when none were returned, and the buy button
     * then shows its label alone.
     */
    private String mBuyPrice;
    private String mPendingDeveloperPayload;
    /**
     * Stays 0 until the buy button is pressed; onActivityResult does nothing with request codes
     * that differ from it.
     */
    private int mPendingRequestId;

    // The current UI state
    private int mUIState;
    /**
     * Values are grouped by phase: 0 to 2 for setup, 10 to 13 for purchase, 20 and 21 for already
     * owned. updateUIState switches on them, and the buy button checks for PURCHASE_PENDING.
     */
    static private final int STATE_CONNECTING = 0;
    static private final int STATE_CONNECT_ERROR = 1;
    static private final int STATE_INITIAL_QUERY = 2;
    static private final int STATE_NOT_PURCHASED = 10;
    static private final int STATE_PURCHASE_PENDING = 11;
    static private final int STATE_PURCHASE_ERROR = 12;
    static private final int STATE_PURCHASE_DONE = 13;
    static private final int STATE_RESTORED = 20;
    static private final int STATE_REFUNDED = 21;

    // Views
    private Button mLearnMoreButton;

    /**
     * The state group holds the status text and progress wheel; its visibility is derived from
     * theirs at the end of updateUIState.
     */
    private ViewGroup mStateGroup;
    private TextView mStateText;
    private ProgressBar mStateProgress;

    private TextView mBuySafety;
    private Button mBuyButton;
    private Button mCloseButton;

    /**
     * Holds the buy controls and is moved between the top and bottom containers by
     * adjustLayoutForScreenHeight.
     */
    private ViewGroup mBuyGroupBottom;
    private TransitionHelper mTransitionHelper;

    /**
     * The base version does nothing, so UI state changes apply instantly on older devices; create
     * returns the animating subclass from KitKat up.
     */
    static class TransitionHelper
    {
        static TransitionHelper create()
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            {
                return new TransitionHelperApi19();
            }
            else
            {
                return new TransitionHelper();
            }
        }


        void beginTransition( ViewGroup group )
        {
        }
    }

    /**
     * beginDelayedTransition animates the visibility changes that updateUIState makes to the group
     * right after this call.
     */
    @TargetApi ( Build.VERSION_CODES.KITKAT )
    static class TransitionHelperApi19 extends TransitionHelper
    {
        @Override
        void beginTransition( ViewGroup group )
        {
            TransitionManager.beginDelayedTransition( group );
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The content view must be set first, since every findViewById below reads from it.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.billing_main_new );

        // Create many items in the list of features
        LayoutInflater inflater = LayoutInflater.from( this );
        ViewGroup contents = (ViewGroup) findViewById( R.id.billing_text_premium_feature_container );

        // Each feature string gets its own inflated row. Inflating against contents without
        // attaching gives the row the container's layout params before addView.
        for ( int id : FEATURE_STRINGS )
        {
            View item = inflater.inflate(
                R.layout.billing_feature_item,
                contents,
                false );
            TextView text = (TextView) item.findViewById( R.id.billing_feature_item_text );
            text.setText( id );
            contents.addView( item );
        }

        // Other views
        mLearnMoreButton = (Button) findViewById( R.id.billing_learn_more_prem_button );
        mStateGroup = (ViewGroup) findViewById( R.id.billing_state_group );
        mStateText = (TextView) findViewById( R.id.billing_state_text );
        mStateProgress = (ProgressBar) findViewById( R.id.billing_state_wheel );
        mBuySafety = (TextView) findViewById( R.id.billing_buy_safety );
        mBuyButton = (Button) findViewById( R.id.billing_buy_button );
        mCloseButton = (Button) findViewById( R.id.billing_close_button );
        mBuyGroupBottom = (ViewGroup) findViewById( R.id.billing_group_bottom );
        // The buy group and transition helper must be assigned before adjustLayoutForScreenHeight
        // and updateUIState run, because both dereference them.
        mTransitionHelper = TransitionHelper.create();

        // Setup listeners
        mLearnMoreButton.setOnClickListener( this );
        mBuyButton.setOnClickListener( this );
        mCloseButton.setOnClickListener( this );

        // Adjust the layout for screen height
        adjustLayoutForScreenHeight( getResources().getConfiguration() );

        // Set initial UI state
        updateUIState( STATE_CONNECTING );

        // Restore pending request
        if ( savedInstanceState != null )
        {
            // Defaults of 0 and null mean no purchase was pending when the state was saved.
            mPendingRequestId = savedInstanceState.getInt( KEY_PENDING_REQUEST_ID, 0 );
            mPendingDeveloperPayload = savedInstanceState.getString( KEY_PENDING_DEVELOPER_PAYLOAD,
                null );
        }

        // Create the helper

        if ( LOG )
        {
            Log.d( TAG, "Creating IAB helper." );
        }

        // A new helper is made on every creation; its setup result arrives through the callback
        // below.
        mHelper = new IabHelper( this, APList.buildKey() );
        mHelper.enableDebugLogging( true );

        // Start setup
        if ( LOG )
        {
            Log.d( TAG, "Starting setup." );
        }

        mHelper.startSetup( result ->
        {

            if ( LOG )
            {
                Log.d( TAG, "Setup finished." );
            }

            // Failure stops here: the screen shows the connect-error state and dialog, and no
            // inventory query is made.
            if ( !result.isSuccess() )
            {
                // Setup failed
                complain( "Problem setting up in-app billing: " + result );
                updateUIState( STATE_CONNECT_ERROR );
                showDialog( DIALOG_CONNECT_ERROR_ID );
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if ( mHelper == null )
            {
                return;
            }

            updateUIState( STATE_INITIAL_QUERY );

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            if ( LOG )
            {
                Log.d( TAG, "Setup successful. Querying inventory." );
            }

            // The premium SKU is listed so its details can be looked up later for the buy button
            // price.
            List<String> moreSkus = new ArrayList<String>();
            moreSkus.add( PREMIUM_SKU );

            // This activity is the listener, so the result lands in onQueryInventoryFinished.
            mHelper.queryInventoryAsync( true, moreSkus, this );
        } );
    }

    /** Called when the activity is going to be destroyed. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( LOG )
        {
            Log.d( TAG, "Destroying helper." );
        }

        if ( mHelper != null )
        {
            // Nulling the field after dispose is what the null checks in each callback rely on to
            // stop work after destruction.
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Builds the two error dialogs by ID; any other ID returns null.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            case DIALOG_CONNECT_ERROR_ID:
                return createDialog( R.string.billing_cannot_connect_title,
                    R.string.billing_cannot_connect_message );
            case DIALOG_CONNECT_BILLING_NOT_SUPPORTED_ID:
                return createDialog( R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message );
        }
        return null;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch. OK just closes it, and the
     * negative button opens the help URL.
     */
    private Dialog createDialog( int titleId, int messageId )
    {
        ZBillingActivityV3 activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder
            .setTitle( titleId )
            .setIcon( android.R.drawable.stat_sys_warning )
            .setMessage( messageId )
            .setCancelable( false )
            .setPositiveButton( android.R.string.ok, null )
            .setNegativeButton( R.string.billing_learn_more_help,
                ( dialog, which ) -> activity.startWebActivity( R.string.billing_help_url ) );
        return builder.create();
    }

    @Override
    public void onClick( View v )
    {
        // Close finishes the activity, learn-more opens a web page, and buy starts the purchase
        // flow.
        switch ( v.getId() )
        {
            case R.id.billing_close_button:
                finish();
                break;

            case R.id.billing_learn_more_prem_button:
                startWebActivity( R.string.billing_learn_more_prem_url );
                break;

            case R.id.billing_buy_button:
                // Start the purchase flow; the result arrives in onActivityResult()
                if ( mUIState != STATE_PURCHASE_PENDING )
                {
                    // Entering the pending state first hides the buy button and makes the guard
                    // above drop repeat taps until a result changes the state.
                    updateUIState( STATE_PURCHASE_PENDING );

                    // The request ID and a fresh random payload are kept in fields so
                    // onSaveInstanceState can preserve them across recreation.
                    mPendingRequestId = REQUEST_PURCHASE;
                    mPendingDeveloperPayload = generateDeveloperPayload();

                    // The purchase result reaches onIabPurchaseFinished because this activity is
                    // passed as the listener.
                    mHelper.launchPurchaseFlow(
                        this, PREMIUM_SKU,
                        mPendingRequestId, this, mPendingDeveloperPayload );
                }
                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( LOG )
        {
            Log.d( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data );
        }

        if ( mHelper != null )
        {
            // Only the pending purchase request is routed to the helper.
            if ( requestCode == mPendingRequestId )
            {
                // After recreation the helper is a new instance that never launched the flow. This
                // call hands it the saved request ID and this listener before handleActivityResult
                // parses the result.
                mHelper.restorePurchaseFlow( "inapp", mPendingRequestId, this );

                if ( mHelper.handleActivityResult( requestCode, resultCode, data ) )
                {
                    // handled by the IAB util
                    if ( LOG )
                    {
                        Log.d( TAG, "onActivityResult handled by IABUtil." );
                    }
                }
            }
        }
        else
        {
            // No billing helper
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Saved so a result arriving after recreation can still be matched in onActivityResult.
        outState.putInt( KEY_PENDING_REQUEST_ID, mPendingRequestId );
        outState.putString( KEY_PENDING_DEVELOPER_PAYLOAD, mPendingDeveloperPayload );
    }

    @Override
    public void onConfigurationChanged(
        Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        // Re-checks the height so the buy group moves when the screen crosses the 500dp threshold,
        // for example on rotation.
        adjustLayoutForScreenHeight( newConfig );
    }

    /*
     * Setup methods
     */

    // Callback called when item purchases are queried
    @Override
    public void onQueryInventoryFinished( IabResult result, Inventory inventory )
    {
        if ( LOG )
        {
            Log.d( TAG, "Query inventory finished." );
        }

        // Have we been disposed of in the meantime? If so, quit.
        if ( mHelper == null )
        {
            return;
        }

        // Is it a failure?
        if ( result.isFailure() )
        {
            // A failed query still falls back to the not-purchased state, so the buy button is
            // still offered.
            complain( "Failed to query inventory: " + result );
            updateUIState( STATE_NOT_PURCHASED );
            return;
        }

        if ( LOG )
        {
            Log.d( TAG, "Query inventory was successful." );
        }

        // Check for the premium purchase
        int purchaseState = 100;

        // purchaseState starts at 100, which matches neither 0 nor 2, so a missing inventory or
        // premium purchase ends in the not-purchased branch.
        if ( inventory != null )
        {
            Purchase premiumPurchase = inventory.getPurchase( PREMIUM_SKU );

            if ( premiumPurchase != null && verifyDeveloperPayload( premiumPurchase ) )
            {
                purchaseState = premiumPurchase.getPurchaseState();

                if ( LOG )
                {
                    Log.d( TAG, "Purchase state: " + purchaseState );
                }
            }
        }

        // State 0 leads to RESTORED and 2 to REFUNDED. Both count as premium here, so either one
        // hides the buy button; any other value, such as the initial 100, shows it.
        boolean isPremium = ( purchaseState == 0
            || purchaseState == 2 );

        if ( isPremium )
        {
            if ( purchaseState == 2 )
            {
                updateUIState( STATE_REFUNDED );
            }
            else
            {
                updateUIState( STATE_RESTORED );
            }
        }
        else
        {
            // The price is reset and filled only from SKU details that are present, so without
            // them the buy button shows its label alone.
            mBuyPrice = null;
            if ( inventory != null )
            {
                SkuDetails details = inventory.getSkuDetails( PREMIUM_SKU );
                if ( details != null )
                {
                    mBuyPrice = details.getPrice();
                }
            }
            updateUIState( STATE_NOT_PURCHASED );
        }

        if ( LOG )
        {
            Log.d( TAG, "User is " + ( isPremium ? "PREMIUM" : "NOT PREMIUM" ) );
        }

        if ( LOG )
        {
            Log.d( TAG, "Initial inventory query finished; enabling main UI." );
        }
    }

    /**
     * Accepts every purchase; the developer payload is not checked.
     */
    private boolean verifyDeveloperPayload( Purchase p )
    {
        return true;
    }

    @Override
    public void onIabPurchaseFinished( IabResult result, Purchase purchase )
    {
        if ( LOG )
        {
            Log.d( TAG, "Purchase finished: " + result + ", purchase: " + purchase );
        }

        // if we were disposed of in the meantime, quit.
        if ( mHelper == null )
        {
            return;
        }

        if ( result.isFailure() )
        {
            complain( "Error purchasing: " + result );
            int response = result.getResponse();
            // The branch follows the response code: -1005 returns to the buy state, 7 goes to
            // RESTORED, which also records the purchase, and any other code shows the purchase
            // error with the buy button.
            if ( response == -1005 )
            {
                // This isn't an error
                updateUIState( STATE_NOT_PURCHASED );
            }
            else if ( response == 7 )
            {
                // Treat as restored
                updateUIState( STATE_RESTORED );
            }
            else
            {
                updateUIState( STATE_PURCHASE_ERROR );
            }
            return;
        }

        if ( !verifyDeveloperPayload( purchase ) )
        {
            complain( "Error purchasing. Authenticity verification failed." );
            updateUIState( STATE_PURCHASE_ERROR );
            return;
        }

        if ( LOG )
        {
            Log.d( TAG, "Purchase successful." );
        }

        // bought the premium upgrade!
        if ( LOG )
        {
            Log.d( TAG, "Purchase is premium upgrade. Congratulating user." );
        }
        // PURCHASE_DONE also makes updateUIState store the purchase through APList.
        updateUIState( STATE_PURCHASE_DONE );
    }

    /**
     * User interface related methods
     */

    private void startWebActivity( int id )
    {
        // The URL comes from a string resource. If the viewer fails to start, for example because
        // no app handles it, the error is shown as a toast instead of crashing.
        Uri uri = Uri.parse( getString( id ) );
        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
        try
        {
            startActivity( intent );
        }
        catch ( Exception x )
        {
            Toast.makeText( this, x.toString(), Toast.LENGTH_SHORT ).show();
        }
    }

    private void complain( String message )
    {
        // Errors are written to FileLogger only; the user sees the UI state change, not this
        // message.
        FileLogger.logInfo( "ZBillingActivityNew", "**** Error: %s", message );
    }

    // Manage the main bottom bar - will move when height reduces
    private void adjustLayoutForScreenHeight( Configuration conf )
    {
        ViewGroup barParent = (ViewGroup) findViewById( R.id.billing_group_bottom_container );
        ViewGroup topParent = (ViewGroup) findViewById( R.id.billing_group_top_container );
        ViewParent buyParent = mBuyGroupBottom.getParent();

        // For example, a screenHeightDp of 420 moves the buy group into the top container and
        // hides the bottom bar; 640 moves it back and shows the bar.
        if ( conf.screenHeightDp < 500 )
        {
            // Checking the current parent makes repeat calls do nothing, which matters because
            // addView on a view that still has a parent throws.
            if ( buyParent == barParent )
            {
                barParent.removeView( mBuyGroupBottom );
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                topParent.addView( mBuyGroupBottom, -1, -2 );
                barParent.setVisibility( View.GONE );
            }
        }
        else
        {
            if ( buyParent == topParent )
            {
                topParent.removeView( mBuyGroupBottom );
                barParent.addView( mBuyGroupBottom, -1, -2 );
                barParent.setVisibility( View.VISIBLE );
            }
        }
    }

    private void updateUIState( int newState )
    {
        // No window token means the view is not attached yet, as during onCreate, so the first
        // state is applied without a transition.
        if ( mBuyGroupBottom.getWindowToken() != null )
        {
            mTransitionHelper.beginTransition( mBuyGroupBottom );
        }

        // Read by the buy-button guard in onClick.
        mUIState = newState;

        switch ( newState )
        {
            // Every case sets the visibility of the same six controls, so no state depends on the
            // one before it.
            case STATE_CONNECTING:
            case STATE_INITIAL_QUERY:
                mLearnMoreButton.setEnabled( false );
                mStateText.setText( R.string.billing_restoring_transactions );
                mStateText.setVisibility( View.VISIBLE );
                mStateProgress.setVisibility( View.VISIBLE );
                mBuySafety.setVisibility( View.GONE );
                mBuyButton.setVisibility( View.GONE );
                mCloseButton.setVisibility( View.GONE );
                break;

            case STATE_CONNECT_ERROR:
                mLearnMoreButton.setEnabled( true );
                mStateText.setVisibility( View.GONE );
                mStateProgress.setVisibility( View.GONE );
                mBuySafety.setVisibility( View.GONE );
                mBuyButton.setVisibility( View.GONE );
                mCloseButton.setVisibility( View.GONE );
                break;

            case STATE_NOT_PURCHASED:
                mLearnMoreButton.setEnabled( true );
                mStateText.setVisibility( View.GONE );
                mStateProgress.setVisibility( View.GONE );
                mBuySafety.setVisibility( View.VISIBLE );
                mBuyButton.setVisibility( View.VISIBLE );
                // Refreshes the label with mBuyPrice, which is set only in
                // onQueryInventoryFinished.
                updateBuyButtonWithPrice();
                mCloseButton.setVisibility( View.GONE );
                break;

            case STATE_PURCHASE_PENDING:
                mLearnMoreButton.setEnabled( false );
                mStateText.setVisibility( View.GONE );
                mStateProgress.setVisibility( View.VISIBLE );
                mBuySafety.setVisibility( View.GONE );
                mBuyButton.setVisibility( View.GONE );
                mCloseButton.setVisibility( View.GONE );
                break;

            case STATE_PURCHASE_ERROR:
                mLearnMoreButton.setEnabled( true );
                mStateText.setText( R.string.billing_state_sent_error );
                mStateText.setVisibility( View.VISIBLE );
                mStateProgress.setVisibility( View.GONE );
                mBuySafety.setVisibility( View.VISIBLE );
                mBuyButton.setVisibility( View.VISIBLE );
                updateBuyButtonWithPrice();
                mCloseButton.setVisibility( View.GONE );
                break;

            case STATE_RESTORED:
            case STATE_REFUNDED:
                mLearnMoreButton.setEnabled( true );
                mStateText.setText( newState == STATE_RESTORED
                    ? R.string.billing_state_restored
                    : R.string.billing_state_refunded );
                mStateText.setVisibility( View.VISIBLE );
                mStateProgress.setVisibility( View.GONE );
                mBuySafety.setVisibility( View.GONE );
                mBuyButton.setVisibility( View.GONE );
                mCloseButton.setVisibility( View.VISIBLE );
                break;

            case STATE_PURCHASE_DONE:
                mLearnMoreButton.setEnabled( true );
                mStateText.setText( R.string.billing_state_purchased );
                mStateText.setVisibility( View.VISIBLE );
                mStateProgress.setVisibility( View.GONE );
                mBuySafety.setVisibility( View.GONE );
                mBuyButton.setVisibility( View.GONE );
                mCloseButton.setVisibility( View.VISIBLE );
                break;
        }

        // Update local prefs too
        if ( newState == STATE_REFUNDED
            || newState == STATE_RESTORED
            || newState == STATE_PURCHASE_DONE )
        {
            // Refunded is stored as 2, and restored or completed as 0; these are the same values
            // onQueryInventoryFinished reads from purchases.
            APList.storePurchase( this, PREMIUM_SKU,
                newState == STATE_REFUNDED ? 2
                    : 0 );
        }

        // Show/hide the state group
        if ( mStateProgress.getVisibility() == View.VISIBLE
            || mStateText.getVisibility() == View.VISIBLE )
        {
            // The group shows when its wheel or text is visible; for example, PURCHASE_PENDING
            // shows it for the wheel alone, and CONNECT_ERROR hides it.
            mStateGroup.setVisibility( View.VISIBLE );
        }
        else
        {
            mStateGroup.setVisibility( View.GONE );
        }
    }

    private void updateBuyButtonWithPrice()
    {
        StringBuilder b = new StringBuilder( getString( R.string.billing_buy ) );
        // With a price, the label becomes the buy string followed by ": " and the price; an empty
        // or null price leaves the bare buy string.
        if ( !TextUtils.isEmpty( mBuyPrice ) )
        {
            b.append( ": " );
            b.append( mBuyPrice );
        }
        mBuyButton.setText( b );
    }

    /**
     * Generates a random developer payload of 64 bytes.
     */
    private String generateDeveloperPayload()
    {
        // A fresh payload is made on each buy tap; 64 bytes from SecureRandom are encoded with
        // Base64Util into a string.
        int numBytes = 64;

        byte[] bytes = new byte[numBytes];
        Random generator = new SecureRandom();
        generator.nextBytes( bytes );

        return Base64Util.encode( bytes );
    }
}
