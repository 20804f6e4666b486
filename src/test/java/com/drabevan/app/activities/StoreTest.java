/*
 * Opens the lobby, gives its bound connections a stubbed in-app billing service, and drives the
 * store activity that the lobby starts for a result. The stub records each item asked for in
 * buyRequests and can report items as already owned, which is how purchases restored at start are
 * tested. Pages are found in the store's pager by the id of the tab item kept as each page's tag.
 * Before the guarded menu action is chosen, the premium guard's free uses are spent through
 * PremiumOptionsController.
 */
package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.models.InAppModel;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.InitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store: its items in tabs, buying through the billing service, and purchases restored when
 * the service answers at start.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The Robolectric application, cast to the app class for its store model and its bound service
     * connections.
     */
    private final DrabeVan app = (DrabeVan) RuntimeEnvironment.getApplication();

    private MainActivity openLobby() throws Exception {
        TestSupport.setWifi(true);
        // Wifi goes on before the lobby is built, and the test waits up to 30000 ms for the init
        // task; connectBilling reaches only connections bound before it runs, so each test calls
        // it after this.
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> InitTask.instance.isFinished(), 30000);
        return lobby;
    }

    /**
     * Items passed to getBuyIntent, in call order, so a single refused buy leaves exactly one
     * entry.
     */
    private final List<String> buyRequests = new ArrayList<>();

    /** The billing service answers the app's binding; it reports the given items as bought. */
    private void connectBilling(String... owned) {
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                buyRequests.add(sku);
                // After recording the item, the stub's own answer is returned unchanged.
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
        };
        for (String sku : owned) {
            // Owned items are added before the connection is handed over, so they are already
            // there when the app queries the service on connect.
            billing.addPurchaseForTest(sku);
        }
        // Every connection the application has bound receives the stub, as if the billing service
        // had answered.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName("com.android.vending", "InAppBillingService"), billing);
        }
    }

    private boolean buyShown(MainActivity lobby) {
        Menu menu = new RoboMenu(lobby);
        // A fresh menu is filled by the lobby's own callback, so the buy item's visibility
        // reflects the current premium state.
        lobby.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_buy).isVisible();
    }

    private StoreActivity openStore(ShadowActivity.IntentForResult started) {
        // The store must have been started for a result with request code 1002, and the activity
        // is built from that same intent.
        assertEquals(1002, started.requestCode);
        return Robolectric.buildActivity(StoreActivity.class, started.intent).setup().get();
    }

    private View page(StoreActivity store, String id) {
        // Only pages the pager holds as children are searched, and a missing id fails the test.
        for (int i = 0; i < store.mPager.getChildCount(); ++i) {
            View page = store.mPager.getChildAt(i);
            if (((TabbedActivityBase.ITabItem) page.getTag()).getId().equals(id)) {
                return page;
            }
        }
        throw new AssertionError("no page " + id);
    }

    @Test
    public void theLobbyMenuOpensTheStoreWithATabForEachItem() throws Exception {
        MainActivity lobby = openLobby();
        connectBilling();
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_buy));
        StoreActivity store = openStore(shadowOf(lobby).getNextStartedActivityForResult());

        PlayStoreModel model = app.getPlayStoreModel();
        // One tab for each in-app item of the store model.
        assertEquals(model.inAppsList.size(), store.getActionBar().getTabCount());
        for (InAppModel item : model.inAppsList) {
            View page = page(store, item.getId());
            assertEquals(store.getString(item.getTitle()), ((TextView) page.findViewById(R.id.purchase_item_title)).getText().toString());
            assertEquals(store.getString(item.getDescription()), ((TextView) page.findViewById(R.id.purchase_item_text)).getText().toString());
            // the billing service gives no price
            assertEquals(store.getString(R.string.MESSAGE_BUY), ((Button) page.findViewById(R.id.buy_button)).getText().toString());
        }
    }

    @Test
    public void aBuyThatTheBillingServiceRefusesLeavesTheLimitInForce() throws Exception {
        MainActivity lobby = openLobby();
        connectBilling();
        // Using history as many times as its limit leaves no free use, so the history menu item
        // shows the guard dialog instead.
        for (int i = 0; i < GameConstants.LIMIT_HISTORY; ++i) {
            PremiumOptionsController.instance.premiumUsed(R.string.guard_history);
        }

        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
        // The guard's positive button opens the store for a result, which is read below.
        guard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        StoreActivity store = openStore(shadowOf(lobby).getNextStartedActivityForResult());
        // Cleared so that the final check sees only activities started after the store is closed.
        shadowOf(lobby).clearNextStartedActivities();
        assertEquals(3, store.mPager.getCurrentItem());
        page(store, "feature_history").findViewById(R.id.buy_button).performClick();
        TestSupport.idle();

        // The buy button asked the service once, for this item only; the stub's answer grants
        // nothing, so the feature stays locked and ads stay on.
        assertEquals(Collections.singletonList("feature_history"), buyRequests);
        assertFalse(app.getPlayStoreModel().hasFeature("feature_history"));
        assertTrue(app.getPlayStoreModel().hasAds());
        store.finish();
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        // The history item shows a new guard dialog and starts no activity, because the limit is
        // still spent.
        assertNotSame(guard, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void aPurchaseReportedAtStartUnlocksEverything() throws Exception {
        MainActivity lobby = openLobby();
        // Before any purchase, the lobby menu offers the buy item.
        assertTrue(buyShown(lobby));
        for (int i = 0; i < GameConstants.LIMIT_HISTORY; ++i) {
            PremiumOptionsController.instance.premiumUsed(R.string.guard_history);
        }

        // The service reports unlocked_version as owned when it connects, and the model must pick
        // it up within 10000 ms.
        connectBilling("unlocked_version");
        final PlayStoreModel model = app.getPlayStoreModel();
        TestSupport.waitFor(() -> model.hasPremium(), 10000);

        assertFalse(model.hasAds());
        // Premium lifts the history limit even though every free use was spent above, so history
        // opens directly.
        assertFalse(PremiumOptionsController.instance.isOverLimit(R.string.guard_history));
        assertFalse(buyShown(lobby));
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        assertEquals(HistoryActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        // A store opened now marks the owned item's button as purchased.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals(store.getString(R.string.MESSAGE_PURCHASED),
                ((Button) page(store, "unlocked_version").findViewById(R.id.buy_button)).getText().toString());
    }
}
