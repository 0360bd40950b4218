package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.firebase.components.b;
import com.google.firebase.d.g;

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
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new InAppBillingServiceStandIn());
    }

    @Test
    public void thePurchaseScreenFindsNothingOwnedAndBuyEndsInItsErrorState() {
        offerBillingService();
        WifiControlActivity main = Host.startMain();
        Host.menu(main, R.id.menu_buy_premium);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ZBillingActivityV3.class.getName(), open.getComponent().getClassName());

        ZBillingActivityV3 billing = Robolectric.buildActivity(ZBillingActivityV3.class, open).setup().get();
        Host.settle();
        ViewGroup features = billing.findViewById(R.id.billing_text_premium_feature_container);
        assertEquals(5, features.getChildCount());
        View buy = billing.findViewById(R.id.billing_buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Host.settle();
        TextView state = billing.findViewById(R.id.billing_state_text);
        assertEquals(context.getString(R.string.billing_state_sent_error), state.getText().toString());
        assertFalse(APList.checkPurchase(context, null));
        assertNull(shadowOf(billing).getNextStartedActivity());
    }

    @Test
    public void withoutABillingServiceTheScreenSaysItCannotConnect() {
        ZBillingActivityV3 billing = Robolectric.buildActivity(ZBillingActivityV3.class).setup().get();
        Host.settle();
        assertEquals(View.GONE, billing.findViewById(R.id.billing_buy_button).getVisibility());
        assertEquals(View.GONE, billing.findViewById(R.id.billing_state_wheel).getVisibility());
    }

    @Test
    public void restoringAtStartFindsNothingAndStoresNothing() {
        offerBillingService();
        Host.startMain();
        // The restore asked the billing service and let it go again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(APList.checkPurchase(context, null));
        assertEquals(0L, context.getSharedPreferences("billing_prefs", 0).getLong("purchase_state_prem", 0L));
    }

    @Test
    public void theUserAgentPublisherJoinsTheRegisteredLibraryVersions() {
        b<g> component = com.google.firebase.d.b.b();
        com.google.firebase.components.e container = new com.google.firebase.components.e()
                .a(com.google.firebase.d.e.class, new com.google.firebase.d.e("a", "1"))
                .a(com.google.firebase.d.e.class, new com.google.firebase.d.e("b", "2"));
        assertEquals("a/1 b/2", component.a(container).a());
        assertEquals(com.google.firebase.d.e.class, component.b().get(0).a());
    }
}
