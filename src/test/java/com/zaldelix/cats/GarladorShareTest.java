/*
 * Drives sharing end to end the way the engine would: each test calls the bridge, waits for the
 * ShareActivity it starts, takes the chooser that activity opens, and plays the user's pick and
 * the chooser's result back into it. What the share produced is then read from three places: the
 * chooser's intents and the content they point to, the fake server GarladorSdkTest runs (share
 * records, uploaded media and events), and the share messages the game's listener logs. The
 * helpers must run in order, shareActivity before chooser and pick last, since each takes the next
 * started intent off the same queue.
 */
package com.zaldelix.cats;

import static android.os.Looper.getMainLooper;
import static com.zaldelix.cats.GarladorSdkTest.await;
import static com.zaldelix.cats.GarladorSdkTest.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** Sharing through the chooser and the share's result, on GarladorSdkTest's set-up: the engine calls the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GarladorSdkTest.TestApplication.class, shadows = GarladorSdkTest.ShadowGarladorSdk.class)
public class GarladorShareTest {
    /**
     * The app pick() reports as chosen; the expected channel is its package, a slash, then its
     * .Send activity.
     */
    private static final String CHAT = "com.example.chat";
    /**
     * Supplies the game's set-up and tear-down; await and server come from the same class as
     * statics.
     */
    private final GarladorSdkTest sdk = new GarladorSdkTest();
    private final Application app = RuntimeEnvironment.getApplication();
    private GarladorSdk bridge;

    /** The game up, two apps that take shared images, and the engine's bridge made and initialised. */
    @Before
    public void setUp() throws Exception {
        // The game comes up first, so the bridge made below finds it running.
        sdk.setUp();
        // The in-progress flag is static, so it is cleared here; left set by an earlier test, it
        // could hold back this test's share the way the third test shows an open share does.
        GarladorSdkTest.setStatic("co.garlador.garlador.SharingManager.shareInProgress", false);
        for (String pkg : new String[] {CHAT, "com.example.photos"}) {
            ComponentName target = new ComponentName(pkg, pkg + ".Send");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "image/*"));
        }
        // The bridge is initialised here, before any test calls it.
        bridge = new GarladorSdk(7);
        bridge.init();
    }

    @After
    public void tearDown() {
        sdk.tearDown();
    }

    /** The ShareActivity the share started, shown: it has opened the chooser. */
    private ShareActivity shareActivity() throws Exception {
        // The share starts its activity asynchronously, so the queue is polled until an intent
        // shows up.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; the chooser it opens there
        // becomes the next started intent, which chooser() takes.
        return Robolectric.buildActivity(ShareActivity.class, started).setup().get();
    }

    /** The chooser the ShareActivity opened. */
    private Intent chooser() {
        // Only meaningful right after shareActivity(); with nothing further started it returns
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** What the app chosen reads (left open: closing a provider's stream needs java.io opened to Robolectric). */
    private byte[] read(Uri uri) throws Exception {
        return app.getContentResolver().openInputStream(uri).readAllBytes();
    }

    private static String shareId(ShareActivity activity) {
        // The share id rides on the ShareActivity's start intent; the server keys the share by it
        // and its GIF by the id plus ".gif".
        return activity.getIntent().getStringExtra("EXTRA_SHARE_ID");
    }

    /** The user picks the chat app in the chooser, which then returns result. */
    private void pick(ShareActivity activity, Intent chooser, int result) throws Exception {
        // The chooser carries an IntentSender for reporting which target was picked; firing it
        // with EXTRA_CHOSEN_COMPONENT plays back the system's report of the pick.
        IntentSender selection = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        selection.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(CHAT, CHAT + ".Send")), null, null);
        // Idling delivers that report before the result below, so the activity learns of the pick
        // first.
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).receiveResult(chooser, result, null);
    }

    /** What the game's share listener heard. */
    private static List<String> heard() {
        // Messages not starting with "share" are dropped, so other logging under the tag cannot
        // break the list comparisons.
        return ShadowLog.getLogsForTag(GarladorSdk.LOG_TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("share")).collect(Collectors.toList());
    }

    private Set<String> storedShares() {
        // Gives an empty set when nothing is stored yet; the third test expects one id for each
        // share that actually started.
        return app.getSharedPreferences("garlador", 0).getStringSet("garlador-shares", Collections.emptySet());
    }

    @Test
    public void aRecordedShareReachesTheChooserWithItsGif() throws Exception {
        // Text and referral are set before the share so both reach it.
        bridge.setSharingText("Look at my cat!");
        bridge.setReferralEnabled(true);
        bridge.startRecording();
        // Three frames, each 200 ms of main-looper time apart; the count is awaited below because
        // it can lag behind the calls.
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            bridge.captureFrame();
        }
        await(() -> Garlador.getInstance().getNumberOfFrames(null) == 3);
        bridge.stopRecording();

        bridge.presentShare("https://game.example/level/1");
        ShareActivity activity = shareActivity();
        Intent chooser = chooser();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first initial intent must point at the same GIF URI as the main target.
        Intent other = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The sharing text comes first, then a newline; the last test shows the link follows it.
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).startsWith("Look at my cat!\n"));
        Uri gif = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(gif, other.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/gif", target.getType());
        // Decoding with ImageIO counts the GIF's frames, which must equal the three captures.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(read(gif))));
        assertEquals(3, reader.getNumImages(true));

        String shareId = shareId(activity);
        // The upload is asynchronous, so both the share record and its media are awaited.
        await(() -> server.share(shareId) != null && server.media(shareId + ".gif") != null);
        JsonObject data = server.share(shareId).getAsJsonObject("data");
        assertEquals("game", data.get("source").getAsString());
        // With referral enabled the record stores "t".
        assertEquals("t", data.get("referral").getAsString());
        assertArrayEquals(read(gif), server.media(shareId + ".gif"));

        // Picking the chat app then cancelling still counts as possibly completed, unlike the
        // dismissal with no pick in the next test.
        pick(activity, chooser, Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList("sharePossiblyCompleted"), heard());
        // The pick is also sent as an event whose channel is package/activity, here
        // com.example.chat/com.example.chat.Send.
        await(() -> server.events().stream().anyMatch(event -> event.get("event").getAsString().equals("share-channel-selected")
                && event.getAsJsonObject("data").get("channel").getAsString().equals(CHAT + "/" + CHAT + ".Send")));
    }

    @Test
    public void withoutARecordingTheFallbackImageIsSharedAndTheChooserDismissed() throws Exception {
        // No recording was made, so the share uses the bundled sharing/sharing.png, compared byte
        // for byte below.
        bridge.presentShareImage("https://game.example/store");
        ShareActivity activity = shareActivity();
        Intent chooser = chooser();
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream asset = app.getAssets().open("sharing/sharing.png")) {
            assertArrayEquals(asset.readAllBytes(), read(image));
        }
        String shareId = shareId(activity);
        await(() -> server.share(shareId) != null);
        // The server record notes the fallback, and presentShareImage sends source "store" where
        // presentShare sent "game".
        assertEquals("fallback", server.share(shareId).get("gifState").getAsString());
        assertEquals("store", server.share(shareId).getAsJsonObject("data").get("source").getAsString());

        // A cancel with no pick is a dismissal, and the ShareActivity finishes.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("shareDismissed"), heard());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondShareWaitsForTheResultOfTheFirst() throws Exception {
        // The second call comes while the first share is open; only one share gets stored, so that
        // call is not queued for later.
        bridge.presentShare("https://game.example/level/1");
        bridge.presentShare("https://game.example/level/2");
        ShareActivity first = shareActivity();
        assertEquals(1, storedShares().size());
        // RESULT_OK after a pick reports shareCompleted and ends the first share.
        pick(first, chooser(), Activity.RESULT_OK);

        // With the first share ended, a new share goes through.
        bridge.presentShare("https://game.example/level/2");
        ShareActivity second = shareActivity();
        Intent chooser = chooser();
        RoboIntentSender selection = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The pick report's saved intent carries the second share's id, tying each report to its
        // own share.
        assertEquals(shareId(second), shadowOf(selection.getPendingIntent()).getSavedIntent().getStringExtra("EXTRA_SHARE_ID"));
        // The first share's pick does not count for the second.
        shadowOf(second).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("shareCompleted", "shareDismissed"), heard());
        // Two shares are stored, from the first and third calls; the call made while the first was
        // open left none.
        assertEquals(2, storedShares().size());
    }

    @Test
    public void aShareKeepsItsEscapedUrlAlsoWhenSerialized() throws Exception {
        // The clock is moved and the referral link awaited so the share text below is built on it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> app.getSharedPreferences("garlador", 0).contains("garlador-referral-link"));
        // The escaped space and ampersand must survive unchanged.
        bridge.presentShare("https://game.example/level%201?name=a%26b");
        shareActivity();
        String text = ((Intent) chooser().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        await(() -> !Garlador.getInstance().getShares(null).isEmpty());
        Share share = Garlador.getInstance().getShares(null).get(0);
        // The stored URL keeps only path and query, still escaped.
        assertEquals("/level%201?name=a%26b", share.getUrl().toString());
        // In the text the host is the SDK's and the referral code is added as _m after an
        // ampersand, since a query is already there.
        assertTrue(text, text.endsWith("\nhttps://api.sdk.example/level%201?name=a%26b&_m=" + share.getReferralCode()));

        // the share as the game may keep it, Java-serialized
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(share);
        Share copy = (Share) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A Java serialization round trip must give a share with the same toString.
        assertEquals(share.toString(), copy.toString());
    }
}
