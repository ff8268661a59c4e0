package com.sellerex.titan;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: GameApp launched under Robolectric with the Play Store stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    /**
     * Must match the intent the manager binds with, package included, or Robolectric binds
     * nothing.
     */
    static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    /** Binds a Play Store stand-in, as the host would, for the billing intent. */
    static PlayStoreStandIn bindStore() {
        PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
        // Robolectric hands store to the connection as the binder. Being a Stub, it is used
        // directly as the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BILLING_BIND, new ComponentName("com.android.vending", PlayStoreStandIn.class.getName()), store);
        return store;
    }

    /** Runs the main looper until condition holds, while worker threads do their part. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper so callbacks
        // posted by workers run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Test
    public void startsAndConnectsToTheStore() {
        bindStore();
        GameApp game = Robolectric.buildActivity(GameApp.class).setup().get();
        // Lets the connection callback run before isReady is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(game, GameApp.getInstance());
        assertTrue(game.purchaseManager.isReady());
    }
}
