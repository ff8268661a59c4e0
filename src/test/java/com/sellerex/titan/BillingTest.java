/*
 * Runs GameApp's purchase manager against PlayStoreStandIn, bound for the billing intent, and
 * reads the fields and lists the manager fills. Each store sells four products and the game
 * registers three, so stranger is sold but unknown to the game. The manager answers on other
 * threads, so results are awaited while the main looper is idled.
 */
package com.sellerex.titan;

import static com.sellerex.titan.GameAppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Billing through GameApp's own purchase manager, bound to the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayStoreStandIn store;
    private ActivityController<GameApp> controller;
    private GameApp game;
    private PurchaseManager manager;

    /**
     * Runs before each test, so each store starts owning nothing.
     */
    @Before
    public void setUpStore() throws Exception {
        store = GameAppTest.bindStore();
        store.addProduct("gems", "inapp", "$0.99", "Gems");
        store.addProduct("coins", "inapp", "$1.99", "Coins");
        store.addProduct("pass", "subs", "$4.99", "Pass");
        store.addProduct("stranger", "inapp", "$9.99", "Not one of the game's");
    }

    /** Creates GameApp, and registers the game's products before its manager connects. */
    private void create() {
        // Builds the manager without connecting it, which the no-service test relies on.
        controller = Robolectric.buildActivity(GameApp.class).create();
        game = controller.get();
        manager = game.purchaseManager;
        manager.addProduct("gems", "inapp", true);
        manager.addProduct("coins", "inapp", false);
        manager.addProduct("pass", "subs", false);
    }

    private void start() {
        create();
        // Idling runs what starting posted to the main looper, letting the manager connect.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent purchaseFlow() throws InterruptedException {
        // Takes the launched flow's intent off Robolectric's record, so a later call sees only a
        // newer flow.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        return shadowOf(game).getNextStartedActivityForResult().intent;
    }

    @Test
    public void productDetailsArePublishedAfterConnecting() throws Exception {
        start();
        // productDetails stays empty until the query ends.
        await(() -> !manager.productDetails.isEmpty());

        JSONArray details = new JSONArray(manager.productDetails);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < details.length(); i++) {
            ids.add(details.getJSONObject(i).getString("productId"));
        }
        // Only the three registered products come back, inapp and subs together.
        assertEquals(Set.of("gems", "coins", "pass"), ids);
        assertEquals(0, manager.productDetailsErrorCode);
    }

    @Test
    public void queriesStartedWhileWorkersTakeBatchesLeaveTheQueueIntact() throws Exception {
        // A default handler collects exceptions from the manager's threads, which would not fail
        // the test by themselves.
        Set<Throwable> failures = ConcurrentHashMap.newKeySet();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            start();
            // 300 products make the query large enough for several batches, and 50 resets start
            // queries that overlap those still running.
            for (int i = 0; i < 300; i++) {
                store.addProduct("item" + i, "inapp", "$1", "Item " + i);
                manager.addProduct("item" + i, "inapp", false);
            }
            for (int i = 0; i < 50; i++) {
                manager.resetState();
            }
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Set.of(), failures);
    }

    @Test
    public void getPriceGivesTheDetailsOfOneProduct() throws Exception {
        start();
        // Gives the product's whole details JSON; an unregistered id gives the empty string.
        assertEquals("$4.99", new JSONObject(manager.getPrice("pass")).getString("price"));
        assertEquals("", manager.getPrice("nothing"));
    }

    @Test
    public void cancelledPurchaseCanBeRetried() throws Exception {
        start();
        manager.purchase("coins");
        Intent flow = purchaseFlow();
        assertEquals("coins", flow.getStringExtra("sku"));
        // The open flow counts as pending.
        assertEquals(1, manager.pendingPurchaseCount);

        // A cancel is filed under cancelledProductIds, not failedPurchases, and clears the pending
        // count.
        shadowOf(game).receiveResult(flow, Activity.RESULT_CANCELED, null);
        assertEquals("coins", manager.cancelledProductIds.get(0));
        assertEquals(0, manager.pendingPurchaseCount);
        assertTrue(manager.failedPurchases.isEmpty());
    }

    @Test
    public void completedPurchaseIsTakenAndConsumed() throws Exception {
        start();
        manager.purchase("gems");
        // completePurchase marks gems owned and returns the data of the flow's RESULT_OK.
        shadowOf(game).receiveResult(purchaseFlow(), Activity.RESULT_OK, store.completePurchase("gems"));

        Purchase purchase = manager.takePurchase();
        assertEquals("gems", purchase.productId);
        assertTrue(purchase.isNew);
        assertNull(manager.takePurchase());
        // A taken consumable waits in consumablePurchases until consume gets its orderId.
        assertSame(purchase, manager.consumablePurchases.get(0));

        manager.consume(purchase.orderId);
        assertTrue(manager.consumablePurchases.isEmpty());
        // The store drops ownership only when the manager's consume call reaches it, so its list
        // is polled.
        await(() -> store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void ownedItemsAreRestoredOnConnectAndOnUpdate() throws Exception {
        // Owned before connecting, so the restore finds it, marked not new.
        store.completePurchase("pass");
        start();
        Purchase restored = manager.purchases.get(0);
        assertEquals("pass", restored.productId);
        assertFalse(restored.isNew);

        store.completePurchase("coins");
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        // anyMatch, because pass is still in the list.
        assertTrue(manager.purchases.stream().anyMatch(p -> p.productId.equals("coins") && !p.isNew));
    }

    @Test
    public void purchasesTheGameOrTheStoreDoesNotKnowFail() throws Exception {
        start();
        manager.purchase("stranger");
        // The store completes it, but the game never registered stranger, so it fails.
        shadowOf(game).receiveResult(purchaseFlow(), Activity.RESULT_OK, store.completePurchase("stranger"));
        assertEquals("stranger", manager.failedPurchases.get(0).productId);
        assertTrue(manager.purchases.isEmpty());

        // vanished is in neither catalogue, so the buy call answers code 4 and no flow starts.
        manager.purchase("vanished");
        await(() -> manager.failedPurchases.size() == 2);
        PurchaseResult unavailable = manager.failedPurchases.get(1);
        assertEquals(4, unavailable.responseCode);
        assertEquals("BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE", unavailable.error);
        assertEquals(0, manager.pendingPurchaseCount);
    }

    @Test
    public void withoutServiceDetailsReportAnErrorAndPurchaseWaitsForTheConnection() throws Exception {
        create();
        // Before connecting, resetState reports -101 and purchase starts no flow.
        manager.resetState();
        assertEquals(-101, manager.productDetailsErrorCode);
        manager.purchase("gems");
        assertNull(shadowOf(game).peekNextStartedActivityForResult());

        controller.start().resume();
        assertEquals("gems", purchaseFlow().getStringExtra("sku"));

        // With the billing action unbindable, a new GameApp gets no service, which resetState
        // reports as -100.
        shadowOf(app).declareActionUnbindable(GameAppTest.BILLING_BIND.getAction());
        create();
        manager.resetState();
        assertEquals(-100, manager.productDetailsErrorCode);
    }

    @Test
    public void accountIdTakesTheVersion6Path() throws Exception {
        start();
        manager.setAccountId("player-account");
        manager.purchase("gems");
        // The id reaches the flow because the store copies the extras of getBuyIntentExtraParams
        // into its intent.
        assertEquals("player-account", purchaseFlow().getStringExtra("accountId"));
    }

    @Test
    public void closingUnbindsTheService() {
        start();
        // onDestroy disposes the manager and clears instance, which was this activity.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")).isEmpty());
        assertNull(GameApp.getInstance());
    }
}
