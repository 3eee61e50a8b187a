/*
 * Checks how intents handed to the running game's activity through newIntent reach four readers.
 * Each reader's handler is shadowed by a recorder that appends one line to the static calls list,
 * so a test builds only the readers it wants to hear from and compares the list, in arrival order,
 * with what it expects. The game is launched fresh before each test and stopped after, with the
 * destroy event posted by hand.
 */
package com.zaldelix.cats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.net.Uri;

import com.zaldelix.cats.deeplinks.DeeplinkManager;
import com.zaldelix.cats.shortcuts.ShortcutManager;
import com.zaldelix.cats.swrve.SwrveWrapper;
import com.zf.GameLauncher;
import com.zf.ZActivity;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.deeplink.DeeplinkDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.ServiceLocator;

/** Deep links, Swrve push actions and launcher shortcuts, each reaching the engine through CATSActivity.onNewIntent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NewIntentTest.ShadowDeeplinkManager.class, NewIntentTest.ShadowDeeplinkDelegate.class,
        NewIntentTest.ShadowShortcutManager.class, NewIntentTest.ShadowSwrveWrapper.class})
public class NewIntentTest {
    // Shared by the four shadows and cleared before each test; entries keep the order in which the
    // readers were called.
    static final List<String> calls = new ArrayList<>();

    @Implements(DeeplinkManager.class)
    public static class ShadowDeeplinkManager {
        @Implementation
        protected void onDeeplink(Object uri) {
            // uri is added in its string form, which is how the expected lists spell LINK.
            calls.add("deeplink " + uri);
        }
    }

    @Implements(DeeplinkDelegate.class)
    public static class ShadowDeeplinkDelegate {
        @Implementation
        protected void openedWithDeeplink(String uri) {
            calls.add("delegate " + uri);
        }
    }

    @Implements(ShortcutManager.class)
    public static class ShadowShortcutManager {
        @Implementation
        protected void onShortcut(String shortcutId) {
            calls.add("shortcut " + shortcutId);
        }
    }

    @Implements(SwrveWrapper.class)
    public static class ShadowSwrveWrapper {
        @Implementation
        protected void onSwrvePushAction(long nativeInstance, String deeplink) {
            // The expected line shows the instance number passed to the constructor, then the deep
            // link without its scheme.
            calls.add("swrve " + nativeInstance + " " + deeplink);
        }
    }

    // An internal-scheme link with path and query; the second test shows an https link reaches
    // only DeeplinkManager.
    private static final Uri LINK = Uri.parse("zeptocatsinternal://offers/spring?id=3");
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ZActivity> game;

    @Before
    public void startTheGame() throws Exception {
        calls.clear();
        // launch() starts from a fresh process; once the locator holds the activity, the game is
        // up.
        game = GameLauncher.launch(null);
        GameLauncher.idleUntil(() -> ServiceLocator.getInstance().getActivity() != null);
    }

    /** What the activity posts when destroyed: the readers leave the bus. */
    @After
    public void stopTheGame() {
        GameLauncher.stop(game);
        // GameLauncher.stop only pauses and stops, so the destroy event is posted here to take
        // readers made by the test off the bus before the next test.
        ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
    }

    @Test
    public void aDeepLinkReachesDeeplinkManagerDelegateAndSwrve() {
        Intent link = new Intent(Intent.ACTION_VIEW, LINK);
        // Confirms the manifest sends this link to CATSActivity, so the test goes through the real
        // routing.
        assertEquals(CATSActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        new DeeplinkManager();
        DeeplinkDelegate delegate = new DeeplinkDelegate();
        // The delegate hears links only after init, and cleanup takes it off again once the link
        // is delivered.
        delegate.init();
        new SwrveWrapper(77);

        game.newIntent(link);
        delegate.cleanup();

        // All three readers hear the link, in this order.
        assertEquals(List.of("deeplink " + LINK, "delegate " + LINK, "swrve 77 offers/spring?id=3"), calls);
    }

    @Test
    public void intentsWithoutDataOrAnotherSchemeReachOnlyTheirReaders() {
        new DeeplinkManager();
        new ShortcutManager();
        new SwrveWrapper(77);

        // An intent with no data reaches no reader.
        game.newIntent(new Intent(context, CATSActivity.class));
        assertEquals(List.of(), calls);

        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/cats")));
        assertEquals(List.of("deeplink https://example.com/cats"), calls);
    }

    @Test
    public void theFourShortcutsOpenTheGameWithTheirAction() {
        // Each add pushes a dynamic shortcut to the system launcher; their ids are store,
        // championship, city_kings and ult_league.
        ShortcutManager shortcuts = new ShortcutManager();
        shortcuts.addStoreDynamicShortcut("Store");
        shortcuts.addChampionshipDynamicShortcut("Championship");
        shortcuts.addGangsDynamicShortcut("City Kings");
        shortcuts.addUltimateLeagueDynamicShortcut("Ultimate League");
        android.content.pm.ShortcutManager launcher = context.getSystemService(android.content.pm.ShortcutManager.class);

        Map<String, ShortcutInfo> pushed = new HashMap<>();
        for (ShortcutInfo shortcut : launcher.getDynamicShortcuts())
            pushed.put(shortcut.getId(), shortcut);
        assertEquals("City Kings", pushed.get("city_kings").getShortLabel());
        // The ultimate league shortcut uses its own drawable.
        assertEquals(R.drawable.shortcut_ultimate_league, pushed.get("ult_league").getIcon().getResId());

        // Each shortcut's own intent is delivered, and ShortcutManager hears its id.
        for (String id : List.of("store", "championship", "city_kings", "ult_league"))
            game.newIntent(pushed.get(id).getIntent());
        // An action the game does not know is handed on as it is; the engine decides.
        game.newIntent(new Intent(context, CATSActivity.class).putExtra("cats_action", "arena"));
        assertEquals(List.of("shortcut store", "shortcut championship", "shortcut city_kings", "shortcut ult_league",
                "shortcut arena"), calls);

        // Cleaning removes every dynamic shortcut this test pushed.
        shortcuts.cleanDynamicShortcuts();
        assertTrue(launcher.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void swrveTracksEventsAndPurchasesForItsUserUntilCleanedUp() {
        SwrveWrapper swrve = new SwrveWrapper(77);
        swrve.trackEvent("level_up");
        HashMap<String, String> payload = new HashMap<>();
        payload.put("arena", "3");
        swrve.trackEventWithParams("battle", payload);
        swrve.trackPurchase("gems_100", "gems", "USD", 0.99, 2);

        List<String> sent = new ArrayList<>();
        // Swrve's calls are read from its log tag; the user id is replaced by ME so the expected
        // lines stay fixed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SwrveSDK"))
            sent.add(item.msg.replace(SwrveWrapper.getUserId(), "ME"));
        // trackPurchase's arguments show up as quantity 2, price 0.99 USD and a single gems reward
        // of 1.
        assertEquals(List.of("event: name=level_up payload={} user=ME", "event: name=battle payload={arena=3} user=ME",
                "iap: quantity=2 product=gems_100 price=0.99 USD rewards={gems=1} user=ME"), sent);

        // After cleanup the wrapper no longer hears deep links, and no other reader was built
        // here, so nothing is recorded.
        swrve.cleanup();
        game.newIntent(new Intent(Intent.ACTION_VIEW, LINK));
        assertEquals(List.of(), calls);
    }
}
