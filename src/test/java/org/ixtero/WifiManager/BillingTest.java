/*
 * Robolectric tests of the in-app purchase path: the premium screen opened from the main menu,
 * IabHelper's inventory query and purchase result handling with RSA signatures, the purchase
 * restore at app start, and the Firebase user-agent component. A billing service is offered by
 * registering a binder that Robolectric returns when the app binds the Play Store billing intent.
 * Host.settle is called after each asynchronous step before anything is checked. Purchases count
 * only when their signature verifies with the key the helper was given.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersion;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's Play Store offers its billing service for the bind intent. */
    private void offerBillingService() {
        // Offers the base service class with none of its methods overridden.
        offerBillingService(new InAppBillingServiceStandIn());
    }

    private void offerBillingService(IInAppBillingService.Stub service) {
        // Robolectric hands the given binder to a bindService for this exact action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                service);
    }

    /** A billing service of the test's own that owns the given purchases with their signatures. */
    private static IInAppBillingService.Stub owning(List<String> data, List<String> signatures) {
        return new InAppBillingServiceStandIn() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Keeps whatever else the base reply holds and replaces only the purchase data and
                // signature lists.
                Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(data));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
                return result;
            }
        };
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes the result, the signature the
        // helper checks against the matching public key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64Util.encode(signer.sign());
    }

    @Test
    public void thePurchaseScreenFindsNothingOwnedAndBuyEndsInItsErrorState() {
        offerBillingService();
        WifiControlActivity main = Host.startMain();
        Host.menu(main, R.id.menu_buy_premium);
        // The menu item starts the premium purchase screen, caught here as the next started
        // activity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ZBillingActivityV3.class.getName(), open.getComponent().getClassName());

        ZBillingActivityV3 billing = Robolectric.buildActivity(ZBillingActivityV3.class, open).setup().get();
        Host.settle();
        ViewGroup features = billing.findViewById(R.id.billing_text_premium_feature_container);
        // The premium feature container holds five rows.
        assertEquals(5, features.getChildCount());
        View buy = billing.findViewById(R.id.billing_buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // Buying with this service ends in the send-error state, stores no purchase and starts no
        // activity.
        buy.performClick();
        Host.settle();
        TextView state = billing.findViewById(R.id.billing_state_text);
        assertEquals(context.getString(R.string.billing_state_sent_error), state.getText().toString());
        assertFalse(APList.checkPurchase(context, null));
        assertNull(shadowOf(billing).getNextStartedActivity());
    }

    @Test
    public void withoutABillingServiceTheScreenSaysItCannotConnect() {
        // No billing service is registered here, so the buy button and the state wheel stay
        // hidden.
        ZBillingActivityV3 billing = Robolectric.buildActivity(ZBillingActivityV3.class).setup().get();
        Host.settle();
        assertEquals(View.GONE, billing.findViewById(R.id.billing_buy_button).getVisibility());
        assertEquals(View.GONE, billing.findViewById(R.id.billing_state_wheel).getVisibility());
    }

    @Test
    public void onlyPurchasesSignedWithTheKeyGivenAreTaken() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The tampered data differs only in purchaseState, so the signature made for bought does
        // not verify it.
        String bought = "{\"productId\":\"prem\",\"purchaseState\":0}";
        String tampered = "{\"productId\":\"prem\",\"purchaseState\":2}";
        String signature = sign(keys, bought);
        // Three data entries against two signatures; the inventory still holds prem in state 0,
        // the only entry the signature verifies.
        offerBillingService(owning(Arrays.asList(bought, tampered, tampered), Arrays.asList(signature, signature)));
        // The helper verifies with the public half of the generated pair, encoded in Base64.
        IabHelper helper = new IabHelper(context, Base64Util.encode(keys.getPublic().getEncoded()));
        Inventory[] found = new Inventory[1];
        // The query starts only from the setup callback, after setup has finished.
        helper.startSetup(setup -> helper.queryInventoryAsync(false, null, (result, inventory) -> found[0] = inventory));
        Host.settle();
        assertEquals(0, found[0].getPurchase("prem").getPurchaseState());

        Object[] outcome = new Object[2];
        IabHelper.PurchaseListener listener = (result, purchase) -> {
            outcome[0] = result;
            outcome[1] = purchase;
        };
        Intent returned = new Intent().putExtra("INAPP_PURCHASE_DATA", bought).putExtra("INAPP_DATA_SIGNATURE", signature);
        // Registers a pending flow for request code 7; handleActivityResult takes the result
        // because its code matches.
        helper.restorePurchaseFlow("inapp", 7, listener);
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, returned));
        assertTrue(((IabResult) outcome[0]).isSuccess());
        assertEquals(0, ((Purchase) outcome[1]).getPurchaseState());

        helper.restorePurchaseFlow("inapp", 7, listener);
        // putExtra replaces the data on the same intent, so the signature no longer matches and
        // the listener gets a verification failure and no purchase.
        helper.handleActivityResult(7, Activity.RESULT_OK, returned.putExtra("INAPP_PURCHASE_DATA", tampered));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) outcome[0]).getResponse());
        assertNull(outcome[1]);
    }

    @Test
    public void restoringAtStartStoresNoPurchaseTheAppsKeyCannotVerify() throws Exception {
        // A fresh key pair rather than the app's own, so the purchase returned at start cannot
        // verify.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String bought = "{\"productId\":\"prem\",\"purchaseState\":0}";
        offerBillingService(owning(Arrays.asList(bought), Arrays.asList(sign(keys, bought))));
        Host.startMain();
        // The restore asked the billing service and let it go again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Nothing was stored: the check fails and the stored state keeps its default of 0.
        assertFalse(APList.checkPurchase(context, null));
        assertEquals(0L, context.getSharedPreferences("billing_prefs", 0).getLong("purchase_state_prem", 0L));
    }

    @Test
    public void theUserAgentPublisherJoinsTheRegisteredLibraryVersions() {
        Component<UserAgentPublisher> component = DefaultUserAgentPublisher.component();
        // Two library versions registered under LibraryVersion.
        ComponentContainer container = new ComponentContainer()
                .add(LibraryVersion.class, new LibraryVersion("a", "1"))
                .add(LibraryVersion.class, new LibraryVersion("b", "2"));
        // Each version is written as name/version and joined with a space, in registration order.
        assertEquals("a/1 b/2", component.create(container).getUserAgent());
        assertEquals(LibraryVersion.class, component.getDependencies().get(0).getInterface());
    }
}
