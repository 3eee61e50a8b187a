/*
 * Builds, launches and records app shares. startShare throttles repeated starts through a static
 * flag and timestamp, merges the per-call ShareConfig into the stored one, then posts the work to
 * a dedicated handler thread. On that thread createShareIntent creates a Share, encodes the
 * recording or writes a fallback image, submits and saves the share, and wraps a chooser of
 * per-app LabeledIntents in a ShareActivity launch intent. Shares persist as Gson JSON strings in
 * one SharedPreferences string set. ApiClient callbacks replace the behavior maps under a lock,
 * mark shares submitted and record the picked channel, which handleShareResult reads and clears.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Registers itself with the ApiClient as shares, behaviors and selection listener in the
 * constructor, and receives MediaProcessor callbacks through onMediaReady, which moves finished
 * media into the retry directory.
 */
class SharingManager implements ApiClient.SharesListener, ApiClient.BehaviorsListener, ApiClient.SelectionListener, MediaProcessor.Listener {

    @SuppressWarnings("unused")
    @Keep
    enum InternalShareStrategy {
        @SerializedName("link-gif") LINK_GIF,
        @SerializedName("link-image") LINK_IMAGE,
        @SerializedName("media-gif") MEDIA_GIF,
        @SerializedName("media-image") MEDIA_IMAGE
    }

    private final Context context;
    private final ReferralCodeFactory referralCodeProvider;
    private final RecordingManager recordingManager;
    private final ApiClient shareRepository;
    private final IdProvider idGenerator;
    private final Gson gson;
    private final SharedPreferences sharedPreferences;
    private final EventSender eventSender;
    private final Handler shareHandler;
    /**
     * Taken from Components in the constructor; it finds share targets, grants Uri access and is
     * told which activity was picked.
     */
    private ActivitySelector selector;
    /**
     * Set by onChannelSelected and read, then cleared, by handleShareResult, so it marks whether
     * the current chooser reported a pick.
     */
    private String selectedChannel;
    /**
     * The four behavior maps are replaced together under lock by onShareBehaviors; a null or empty
     * map makes selectBehavior use the matching DefaultBehaviors map.
     */
    @Nullable
    private Map<String, Integer> linkImageBehaviors;
    @Nullable
    private Map<String, Integer> linkGifBehaviors;
    @Nullable
    private Map<String, Integer> mediaImageBehaviors;
    @Nullable
    private Map<String, Integer> mediaGifBehaviors;

    /**
     * Time of the last cleanup in Clock.now() units; with the start value 0 the first
     * throttledCleanup runs unless Clock.now() is below five minutes.
     */
    private long lastCleanupMs = 0;
    /**
     * Guards the four behavior maps so selectBehavior never reads a mix of old and new maps.
     */
    private final Object lock = new Object();

    /**
     * Entries are matched as substrings of package names, and collectIntents compares this array
     * by identity to tag the channel, so an equal copy filters the same but is not tagged.
     */
    private static final String[] mailPackages = new String[] {"mail", ".gm", "outlook", "k9"};
    private static final String[] messagingPackages = new String[] {"messaging", "message", "mms", "sms", "text", "conversations", "com.calea.echo"};

    /**
     * Never null, since setShareConfig swaps null for a new ShareConfig; startShare merges each
     * call's config over it.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();

    /**
     * Static, so one flag spans all instances; read and written only under the
     * SharingManager.class lock, and cleared by resetInProgress.
     */
    private static boolean shareInProgress;
    private static long lastShareStartMs;

    /**
     * A start while the flag is set is dropped only within this window. Example: start at 10000
     * ms; a call at 11500 gives 1500 < 2000 and aborts, while a call at 12500 proceeds even if the
     * flag was never reset.
     */
    private static long minShareIntervalMs = 2000;

    /**
     * On by default from API 29; buildChooserIntent honours it only when more than three targets
     * are found, and setSimpleSharing can change it from any thread.
     */
    private volatile boolean simpleSharing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Pulls every collaborator from the Components singleton, so Components must be ready before
     * construction.
     */
    public SharingManager(Context context) {
        this.context = context;

        Components components = Components.getInstance();
        this.gson = components.gson();
        this.referralCodeProvider = components.referralCodeFactory();
        this.recordingManager = components.recordingManager();

        this.shareRepository = components.apiClient();
        this.idGenerator = components.idProvider();
        this.shareRepository.addListener((ApiClient.SharesListener) this);
        this.shareRepository.addListener((ApiClient.BehaviorsListener) this);
        this.eventSender = components.eventSender();
        this.sharedPreferences = Components.getInstance().preferences();
        // A single handler thread, so the initial sync, share work from postToShareThread and the
        // delayed syncs run one at a time in posting order.
        this.shareHandler = ThreadUtils.createHandler("ShareThread");
        this.selector = components.activitySelector();
        this.shareRepository.addListener((ApiClient.SelectionListener) this);
        // The first sync runs on the share thread two seconds after construction, not on the
        // caller's thread.
        this.shareHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shareRepository.sync();
            }
        }, 2000);
    }

    private static String joinLines(String a, String b) {
        // Plain-text body: the message, a newline, then the link.
        return a + "\n" + b;
    }

    private static String buildHtml(String message, String sharedLink) {
        return message + "<br /><a href=\"" + sharedLink + "\">" + sharedLink.replaceFirst("[a-z]+://", "") + "</a>";
    }

    /**
     * Below API 22 returns a plain chooser; from API 22 the chooser also gets an IntentSender so
     * the pick is broadcast with the share id.
     */
    private Intent createChooser(Intent shareIntent, String title, String shareId) {
        int sdkInt = Build.VERSION.SDK_INT;

        if (sdkInt < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return Intent.createChooser(shareIntent, title);
        } else {
            Intent selectionReceiver = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            // EXTRA_SHARE_ID is the same key createShareIntent puts on the ShareActivity launch
            // intent.
            selectionReceiver.putExtra("EXTRA_SHARE_ID", shareId);
            selectionReceiver.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", shareIntent);

            // PendingIntents on API 31 and later must declare their mutability. The broadcast
            // carries the share id and the original intent to the selection receiver.
            // Mutable, so the chooser can add the app picked; updated, so each share sends its own.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (sdkInt >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            return Intent.createChooser(
                    shareIntent,
                    title,
                    PendingIntent.getBroadcast(this.context, 0, selectionReceiver, flags).getIntentSender()
            );
        }
    }

    @NonNull
    private Intent buildShareIntent(@Nullable Uri mediaUri, String subjectText, String extraText, @Nullable Bundle extras, @Nullable String packageName) {
        Intent shareIntent = new Intent();
        // Null becomes "" so the YouTube check below never throws.
        packageName = (packageName != null) ? packageName : "";
        shareIntent.setAction(Intent.ACTION_SEND);
        if (mediaUri == null) {
            shareIntent.setType("text/plain");
        } else {
            // The MIME type comes from the content resolver for the Uri, so it follows the file
            // the FileProvider Uri points at.
            shareIntent.setType(context.getContentResolver().getType(mediaUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Besides the flag on the intent, read access is granted directly to the target
            // package and to the "android" package.
            context.grantUriPermission(packageName, mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission("android", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // For this one package the text goes into EXTRA_SUBJECT and EXTRA_TEXT becomes a fixed tag
        // list ending in the app label; every other package gets the text in EXTRA_TEXT and no
        // subject.
        if (packageName.equals("com.google.android.youtube")) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + ThreadUtils.getAppLabel(this.context));
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
        }

        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, extraText);

        // Added last, so caller extras override any extra set above under the same key.
        if (extras != null) {
            shareIntent.putExtras(extras);
        }

        return shareIntent;
    }

    void throttledCleanup() {
        // Runs at most once per five minutes (300000 ms). Example: last run at 1000000, call at
        // 1200000 gives 200000 and returns early.
        if ((Clock.now() - lastCleanupMs) < 5 * 60 * 1000) {
            // Routine cleanup is not needed as the
            // last one was performed a short while ago.
            return;
        }

        this.selector.cleanUp();

        // Stamped after cleanUp, so if cleanUp throws the next call tries again.
        lastCleanupMs = Clock.now();
    }

    /**
     * Picks the media Uri to attach, depending on the accepted media flags.
     *
     * @param acceptedTypes Bit flags of the media that is accepted.
     * @param fileUri       The fallback file Uri, or null if none.
     * @param recording     The recording being shared.
     * @param pngUri        An already encoded Uri, or null if none.
     * @param gifUri        An already encoded Uri, or null if none.
     * @param mp4Uri        An already encoded Uri, or null if none.
     * @return The picked Uri, or null if none are supported.
     */
    private static Uri pickUri(int acceptedTypes, @Nullable Uri fileUri, @NonNull GifRecorder recording, @Nullable Uri pngUri, @Nullable Uri gifUri, @Nullable Uri mp4Uri) {
        boolean hasFrames = recording.hasFrames();

        // A fallback file wins whenever bit 4 is set, even if the recording has frames.
        if (fileUri != null && (acceptedTypes & 4) != 0) {
            return fileUri;
        }

        // With bit 2 set, or no frames, no media is attached and the intent carries text only.
        if (hasFrames && (acceptedTypes & 2) == 0) {
            // A still image with bit 4 returns pngUri even when it is null, skipping the checks
            // below.
            if (recording.isStillImage() && (acceptedTypes & 4) != 0) {
                return pngUri;
            }

            if (gifUri != null && (acceptedTypes & 4) != 0) {
                return gifUri;
            }

            // MP4 is picked only when bit 8 is set and no GIF went out through bit 4. Example:
            // flags 8, animated, GIF and MP4 present gives mp4Uri; flags 0 gives gifUri.
            if (mp4Uri != null && (acceptedTypes & 8) != 0) {
                return mp4Uri;
            }

            // Last resort: the GIF is sent even to a target whose flags did not ask for it.
            if (gifUri != null) {
                return gifUri;
            }
        }

        return null;
    }

    private Uri resolveUri(@NonNull Uri baseUri, @NonNull Share share) {
        // Only the base Uri's host and path are passed to the share; its scheme, port and query
        // are not.
        return share.buildUrl(baseUri.getHost(), baseUri.getPath());
    }

    /**
     * Builds one explicit intent per share target the selector returns, filtered by the whitelist,
     * each with the media its flags select.
     */
    private List<LabeledIntent> collectIntents(@NonNull GifRecorder recording, @NonNull String subject, @NonNull String body, @Nullable File fallbackMedia, @Nullable String[] authorityWhitelist, @Nullable Bundle extras, @NonNull SharingStrategy strategy) {
        Map<String, Integer> selectedBehavior = selectBehavior(strategy, recording);
        // MP4 counts only for animated recordings on devices where MediaType reports MP4 support;
        // selectBehavior makes the same test.
        boolean recordingSupportsMp4 = recording.isAnimated() && MediaType.MP4.isSupported(context);
        List<ShareTarget> activities = selector.findActivities(recordingSupportsMp4, selectedBehavior);
        Tracer.addTag("activities", activities.size());
        List<LabeledIntent> intents = new ArrayList<>(activities.size());

        String recordingId = recording.getId();
        String token = recording.getMediaId();
        // The Uris are resolved once per call and shared by all targets; a null file gives a null
        // Uri.
        Uri pngUri = getFileUri(MediaType.PNG.getFile(context, recordingId, token));
        Uri gifUri = getFileUri(MediaType.GIF.getFile(context, recordingId, token));
        Uri mp4Uri = MediaType.MP4.isSupported(context) ? getFileUri(MediaType.MP4.getFile(context, recordingId, token)) : null;
        Uri fallbackUri = getFileUri(fallbackMedia);

        for (ShareTarget activity : activities) {
            String packageName = activity.getPackageName();

            if (!matchesTarget(authorityWhitelist, packageName)) {
                continue;
            }

            int media = activity.getMediaFlags();
            // Media is picked per target, so two apps in one chooser can receive different files.
            Uri uri = pickUri(media, fallbackUri, recording, pngUri, gifUri, mp4Uri);

            Intent intent = buildShareIntent(uri, subject, body, extras, packageName);
            // Explicit component, so the intent opens exactly this activity and not another
            // handler of the same MIME type.
            intent.setComponent(new ComponentName(packageName, activity.getActivityName()));

            // Bit 1 asks for the activity to be started in a new task.
            if ((media & 1) != 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The package name, label and icon are what the chooser shows for this entry.
            intents.add(new LabeledIntent(
                    intent,
                    packageName,
                    activity.getLabel(),
                    activity.getIcon()
            ));
        }

        if (authorityWhitelist != null) {
            if (intents.isEmpty()) {
                // No packages match the whitelist. Default to regular share.
                Tracer.warn("Unable to get targeted intents, defaulting to regular share");
                // Retries with no whitelist, which cannot recurse again because this branch needs
                // a non-null whitelist.
                return collectIntents(recording, subject, body, fallbackMedia, null, extras, strategy);
            }

            // Identity comparison, so only the two built-in arrays produce a channel tag.
            if (authorityWhitelist == mailPackages) {
                Tracer.addTag("targetChannel", "mail");
            } else if (authorityWhitelist == messagingPackages) {
                Tracer.addTag("targetChannel", "messages");
            }
        }

        return intents;
    }

    @NonNull
    private Map<String, Integer> selectBehavior(@NonNull SharingStrategy strategy, @NonNull GifRecorder recording) {
        boolean recordingSupportsMp4 = recording.isAnimated() && MediaType.MP4.isSupported(context);

        // The lock keeps this read consistent with the four-map swap in onShareBehaviors.
        synchronized (lock) {
            if (strategy == SharingStrategy.LINK) {
                return recordingSupportsMp4
                        ? linkGifBehavior("link-gif")
                        : linkImageBehavior("link-image");
            } else {
                return recordingSupportsMp4
                        ? mediaGifBehavior("media-gif")
                        : mediaImageBehavior("media-image");
            }
        }
    }

    /**
     * Each of these four tags the behavior name, then returns the server map or the built-in
     * default.
     */
    @NonNull
    private Map<String, Integer> linkImageBehavior(String strategy) {
        Tracer.addTag("behavior", strategy);
        return preferNonEmpty(linkImageBehaviors, DefaultBehaviors.LINK_IMAGE);
    }

    @NonNull
    private Map<String, Integer> linkGifBehavior(String strategy) {
        Tracer.addTag("behavior", strategy);
        return preferNonEmpty(linkGifBehaviors, DefaultBehaviors.LINK_GIF);
    }

    @NonNull
    private Map<String, Integer> mediaImageBehavior(String strategy) {
        Tracer.addTag("behavior", strategy);
        return preferNonEmpty(mediaImageBehaviors, DefaultBehaviors.MEDIA_IMAGE);
    }

    @NonNull
    private Map<String, Integer> mediaGifBehavior(String strategy) {
        Tracer.addTag("behavior", strategy);
        return preferNonEmpty(mediaGifBehaviors, DefaultBehaviors.MEDIA_GIF);
    }

    @NonNull
    private Map<String, Integer> preferNonEmpty(@Nullable Map<String, Integer> normal, @NonNull Map<String, Integer> fallback) {
        if (normal == null || normal.isEmpty()) {
            Tracer.addTag("localStrategy", true);
            return fallback;
        }

        return normal;
    }

    /**
     * Case-sensitive substring test. A null whitelist accepts every package, an empty one rejects
     * all; "a.b.mail" matches "mail".
     */
    private static boolean matchesTarget(@Nullable String[] whitelist, @NonNull String packageName) {
        if (whitelist == null) {
            return true;
        }

        for (String allowed : whitelist) {
            if (packageName.contains(allowed)) {
                return true;
            }
        }

        return false;
    }

    @RequiresApi(18)
    private void runEncoder(@NonNull MediaEncoder encoder, @NonNull GifRecorder recording, @NonNull ImmutableShareConfig shareConfig, @NonNull Share share, @Nullable CyclicBarrier barrier) {
        encoder.encode(context, recording, shareConfig, share, shareRepository, barrier);
    }

    private void notifyShares(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        // Each share is stored before the callback is posted, so a callback that reads stored
        // shares sees them.
        for (Share share : shares) {
            saveShare(share);
        }

        if (callback != null) {
            ThreadUtils.postCallback(callback, new Runnable() {
                @Override
                public void run() {
                    callback.shares(shares);
                }
            });
        }
    }

    /**
     * Synchronized read-modify-write of the whole stored set: a share with the same shareId is
     * replaced in place, otherwise appended.
     */
    private synchronized void saveShare(Share targetShare) {
        List<Share> shares = loadShares();
        boolean found = false;

        for (int i = 0; i < shares.size(); i++) {
            Share share = shares.get(i);

            if (share.getShareId().equals(targetShare.getShareId())) {
                shares.set(i, targetShare);
                found = true;
                break;
            }
        }

        if (!found) {
            shares.add(targetShare);
        }

        saveShares(shares);
    }

    private void saveShares(@NonNull List<Share> shares) {
        // Each share becomes one JSON string; two shares with identical JSON collapse into one set
        // entry.
        Set<String> ss = new HashSet<>();

        for (Share s : shares) {
            ss.add(gson.toJson(s));
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences.edit().putStringSet("garlador-shares", ss).apply();
    }

    @NonNull
    private List<Share> loadShares() {
        // An empty set is returned when nothing has been stored yet.
        Set<String> json = sharedPreferences.getStringSet("garlador-shares", Collections.<String>emptySet());
        List<Share> shares = new ArrayList<>();

        for (String string : json) {
            try {
                Share share = gson.fromJson(string, Share.class);
                // Malformed or null-parsing entries are skipped, so one bad entry never blocks the
                // rest.
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonParseException e) {
                Tracer.warn("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }

        // The set has no order, so shares are sorted by Share's own ordering to give callers a
        // stable list.
        Collections.sort(shares);

        return shares;
    }

    private void shareAsync(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        // The server's answer is stored locally before the caller's callback is posted.
        shareRepository.fetchShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> newShares) {
                notifyShares(newShares, callback);
            }
        });
    }

    @NonNull
    Intent createShareIntent(@NonNull ImmutableShareConfig shareConfig, @NonNull Uri baseUrl, @Nullable String[] appAuthorityWhitelist, @Nullable Bundle targetIntentExtras) {
        ReferralCode referralCode = referralCodeProvider.create();
        Tracer.addTag("hasUserId", referralCode.hasUserId());

        Share share = shareConfig.createShare(referralCode);
        share.setBaseUrlFromUri(baseUrl);

        RecordingConfig recordingConfig = new RecordingConfig().id(shareConfig.getRecordingId());
        GifRecorder recording = recordingManager.getRecording(recordingConfig);

        // A media id is assigned once and kept on the recording, so the share, the encoded files
        // and later shares of the same recording use the same id.
        if (recording.getMediaId() == null) {
            recording.setMediaId(idGenerator.getId());
        }

        share.setMediaId(recording.getMediaId());

        // Built only after the media id is set, since the share feeds its own fields into the
        // link.
        Uri sharedLink = resolveUri(baseUrl, share);

        File fallback = null;

        Tracer.addTag("media", "no-source");

        if (recording.hasFrames()) {
            if (recording.isStillImage()) {
                runEncoder(MediaEncoder.stillImageEncoder(), recording, shareConfig, share, null);
            } else {
                List<MediaEncoder> encoders = MediaEncoder.forContext(context);
                // One barrier party per encoder so all encoders wait for each other; with a single
                // encoder there is nothing to wait for and null is passed.
                CyclicBarrier barrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;

                for (MediaEncoder encoder : encoders) {
                    runEncoder(encoder, recording, shareConfig, share, barrier);
                }

            }

            Tracer.addTag("media", "encode");
        } else {
            // With no frames the share is marked as fallback and the image written from the config
            // becomes the attachment candidate passed to pickUri.
            share.markFallback();
            long startNanos = System.nanoTime();
            fallback = ThreadUtils.writeFallbackImage(context, shareConfig);
            Tracer.recordTiming("writeFallbackMs", startNanos);
        }

        // Submitted to the server and saved locally before the chooser is built;
        // retryUnfinishedShares resubmits saved shares not yet marked submitted.
        shareRepository.submitShare(share);
        saveShareIfPresent(share);

        String message = sharedLink.toString();
        Intent intent = buildChooserIntent(
                recording,
                joinLines(shareConfig.getMessage(), message),
                buildHtml(shareConfig.getMessage(), message),
                share.getShareId(),
                shareConfig,
                fallback,
                appAuthorityWhitelist,
                targetIntentExtras
        );

        // The chooser is not started directly; ShareActivity receives it together with the share
        // id.
        Intent launchIntent = new Intent(this.context, ShareActivity.class);
        launchIntent.putExtra("EXTRA_SHARE_INTENT", intent);
        launchIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        return launchIntent;
    }

    private Intent buildChooserIntent(@NonNull GifRecorder recording, @NonNull String text, @NonNull String htmlText, @NonNull String shareId, @NonNull ImmutableShareConfig shareConfig, @Nullable File fallbackMedia, @Nullable String[] appAuthorityWhitelist, @Nullable Bundle extras) {
        List<LabeledIntent> intents = collectIntents(recording, text, htmlText, fallbackMedia, appAuthorityWhitelist, extras, shareConfig.getStrategy());
        // The system chooser is used only when simple sharing is on and more than three targets
        // exist; with three or fewer the custom list is kept.
        boolean simpleSharing = this.simpleSharing && intents.size() > 3;

        // No matching targets forces the system chooser, whatever the simple-sharing setting.
        if (intents.isEmpty()) {
            Tracer.warn("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            simpleSharing = true;
        }

        Tracer.addTag("activityCount", intents.size());
        Tracer.addTag("simple_sharing", simpleSharing);

        if (simpleSharing) {
            // Flags 4 and no MP4: the fallback file first, then the PNG for a still image, then
            // the GIF.
            Uri uri = pickUri(
                    4,
                    getFileUri(fallbackMedia),
                    recording,
                    getFileUri(MediaType.PNG.getFile(this.context, recording.getId(), recording.getMediaId())),
                    getFileUri(MediaType.GIF.getFile(this.context, recording.getId(), recording.getMediaId())),
                    null
            );
            Intent chooser = buildShareIntent(uri, text, htmlText, null, null);
            if (uri != null) {
                selector.grantUriPermissions(uri, chooser);
            }

            return createChooser(chooser, shareConfig.getModalTitle(), shareId);
        }

        // The last intent becomes the chooser's main intent and the rest become initial intents.
        // Example: five intents fill indices 0 to 3 and the fifth is selected; one intent gives an
        // empty array.
        LabeledIntent[] initialIntents = new LabeledIntent[intents.size() - 1];
        Intent selectedIntent = null;

        int i = 0;
        for (Iterator<LabeledIntent> it = intents.iterator(); it.hasNext(); i++) {
            LabeledIntent labeledIntent = it.next();

            if (!it.hasNext()) {
                selectedIntent = labeledIntent;
                break;
            }

            initialIntents[i] = labeledIntent;
        }

        Intent chooser = createChooser(selectedIntent, shareConfig.getModalTitle(), shareId);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

        return chooser;
    }

    void shareWithDefaults(@NonNull Activity origin, @Nullable ShareConfig shareConfig, @NonNull Uri baseUrl) {
        // Restricts targets to packages containing one of the mail substrings, falling back to all
        // targets if none match.
        startShare(origin, shareConfig, baseUrl, mailPackages, null);
    }

    void shareWithSmsDefaults(@NonNull Activity origin, @Nullable ShareConfig shareConfig, @NonNull Uri baseUri) {
        // Same as shareWithDefaults but with the messaging substrings.
        startShare(origin, shareConfig, baseUri, messagingPackages, null);
    }

    public void startShare(@NonNull final Activity activity, @Nullable ShareConfig shareConfig, @NonNull final Uri baseUrl, @Nullable final String[] appAuthorityWhitelist, @Nullable final Bundle targetIntentExtras) {
        // Class-wide lock, so the throttle covers all instances; the flag stays set until
        // resetInProgress.
        synchronized (SharingManager.class) {
            long now = SystemClock.elapsedRealtime();
            if (shareInProgress && now - lastShareStartMs < minShareIntervalMs) {
                Tracer.error("Share already in progress, aborting");
                return;
            }

            shareInProgress = true;
            lastShareStartMs = now;
        }

        long startNanos = System.nanoTime();
        // Start time stored statically on ShareActivity for its own timing.
        ShareActivity.shareStartNanos = startNanos;

        // The merged, immutable config is captured by the runnable, so later setShareConfig calls
        // do not affect a share already queued.
        final ImmutableShareConfig immutableConfig = this.shareConfig.mergeWith(shareConfig);

        {
            // These tags are written on the caller's thread before the work is posted.
            Tracer.addTag("shareConfig", immutableConfig);
            Tracer.addTag("baseUrl", baseUrl.getHost() + baseUrl.getPath());
            Locale locale = Locale.getDefault();
            Tracer.addTag("locale_country", locale.getCountry());
            Tracer.addTag("locale_language", locale.getLanguage());
            Tracer.addTag("locale_script", locale.getScript());
        }

        postToShareThread(new Runnable() {
            @Override
            public void run() {
                Tracer.beginTrace("share.async");
                try {
                    Tracer.recordTiming(startNanos);
                    Tracer.addTag("shareConfig", immutableConfig);
                    Intent shareIntent = createShareIntent(immutableConfig, baseUrl, appAuthorityWhitelist, targetIntentExtras);
                    // Starts the ShareActivity launch intent from the share thread using the
                    // caller's activity.
                    activity.startActivity(shareIntent);
                    final String shareEventId = idGenerator.getId();
                    eventSender.send(ShareEvents.create(
                            shareEventId,
                            referralCodeProvider.current().getShareId()));
                    // Syncs ten seconds later so server-side changes from this share can come back
                    // through the listeners.
                    shareHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shareRepository.sync();
                        }
                    }, 10000);
                } catch (RuntimeException e) {
                    Tracer.reportError(e);
                } finally {
                    Tracer.endOperation();
                }
            }
        });
    }

    @Nullable
    Uri getFileUri(@Nullable File sharedFile) {
        if (sharedFile == null) {
            return null;
        }

        String fileProviderAuthority = fileProviderAuthority();
        Uri fileUri = null;

        try {
            fileUri = GarladorFileProvider.getUriForFile(this.context, fileProviderAuthority, sharedFile);
        } catch (NullPointerException e) {
            Tracer.warn("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", fileProviderAuthority);
            Tracer.addTag("error", "missing-authority");
        }

        return fileUri;
    }

    private String fileProviderAuthority() {
        // Must match the authority of the provider declared in the app manifest, or getFileUri
        // returns null.
        return this.context.getPackageName() + ".garlador_file_provider";
    }

    @NonNull
    ShareConfig getShareConfig() {
        return shareConfig;
    }

    /**
     * Returns the matching local shares at once and, if any, asks the server for their current
     * state, which is stored and then passed to the callback.
     */
    List<Share> getFilteredShares(final @Nullable Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        List<Share> loadedShares = loadShares();
        List<Share> validShares = new ArrayList<>();

        if (filter == null) {
            // The default filter counts only shares that reach it, so it accepts the first 25 that
            // are submitted and have a user id, in sorted order.
            filter = new Garlador.ShareFilter() {
                int numShares = 0;
                @Override
                public boolean accept(@NonNull Share share) {
                    return numShares++ < 25;
                }
            };
        }

        for (Share share : loadedShares) {
            if (!share.isSubmitted() || !share.getReferralCode().hasUserId()) {
                continue;
            }

            try {
                if (filter.accept(share)) {
                    validShares.add(share);
                }
            } catch (RuntimeException e) {
                // Exceptions from a caller's filter are wrapped so they can be told apart from
                // errors in this class.
                throw new WrappedException(e);
            }
        }

        if (!validShares.isEmpty()) {
            shareAsync(validShares, callback);
        }

        return validShares;
    }

    /**
     * Keeps only shares the filter rejects and rewrites the stored set; exceptions from the filter
     * propagate unwrapped.
     */
    void removeShares(Garlador.ShareFilter filter) {
        List<Share> loadedShares = loadShares();
        List<Share> validShares = new ArrayList<>();

        for (Share share : loadedShares) {
            if (!filter.accept(share)) {
                validShares.add(share);
            }
        }

        saveShares(validShares);
    }

    void saveShareIfPresent(@Nullable Share share) {
        if (share == null)
            return;

        saveShare(share);
    }

    void setShareConfig(@Nullable ShareConfig shareConfig) {
        // Null resets to a default ShareConfig, which keeps the field non-null.
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    void setSelectedChannel(@Nullable final String channel) {
        this.selectedChannel = channel;
    }

    void postToShareThread(final Runnable runnable) {
        shareHandler.post(runnable);
    }

    @Override
    public void onMediaReady(File file, Share share) {
        moveMediaFile(file, share);
    }

    @Override
    public void onChannelSelected(@NonNull String packageName, @NonNull String activityName) {
        // The channel name is built from the package and activity names.
        String channel = ShareTarget.channelName(packageName, activityName);
        setSelectedChannel(channel);

        VersionReporter event = new VersionReporter("share-channel-selected", idGenerator.getId());
        event.data.channel = channel;

        PackageManager pm = this.context.getPackageManager();
        try {
            // If the package cannot be found, the event is sent without an app version.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            event.data.appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        eventSender.send(event);
        selector.onActivitySelected(packageName, activityName);
    }

    @Override
    public void onShareBehaviors(@Nullable List<ApiClient.ShareBehavior> shareBehaviors) {
        if (shareBehaviors == null) {
            Tracer.warn("Received null share behaviors");
            return;
        }

        Map<String, Integer> linkImageBehaviors = null;
        Map<String, Integer> linkGifBehaviors = null;
        Map<String, Integer> mediaImageBehaviors = null;
        Map<String, Integer> mediaGifBehaviors = null;

        for (ApiClient.ShareBehavior shareBehavior : shareBehaviors) {
            if (shareBehavior.strategy == null) {
                Tracer.warn("Skipping share behaviors that failed to deserialize");
                continue;
            }

            switch (shareBehavior.strategy) {
                case LINK_IMAGE:
                    linkImageBehaviors = shareBehavior.behaviors;
                    break;
                case LINK_GIF:
                    linkGifBehaviors = shareBehavior.behaviors;
                    break;
                case MEDIA_IMAGE:
                    mediaImageBehaviors = shareBehavior.behaviors;
                    break;
                case MEDIA_GIF:
                    mediaGifBehaviors = shareBehavior.behaviors;
                    break;
            }
        }

        // Built in locals first, then swapped together under lock, so a reader sees either all old
        // or all new maps.
        synchronized (lock) {
            this.linkImageBehaviors = linkImageBehaviors;
            this.linkGifBehaviors = linkGifBehaviors;
            this.mediaImageBehaviors = mediaImageBehaviors;
            this.mediaGifBehaviors = mediaGifBehaviors;
        }
    }

    @Override
    public void setSimpleSharing(boolean on) {
        Tracer.debug("Setting simple sharing behavior to %s", on);
        this.simpleSharing = on;
    }

    @Nullable
    String getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Moves finished media into the media directory, named by share id, where retryPendingMedia
     * finds it.
     */
    void moveMediaFile(File file, Share share) {
        File newDir = ThreadUtils.getMediaDir(context);
        final String extension = ThreadUtils.getExtension(file.getName());
        File[] existingFiles = newDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });

        // Trim existing files with this extension down to one before moving the new file in.
        if (existingFiles == null) {
            Tracer.warn("Unable to delete existing media, none found");
        } else {
            List<File> sortedFiles = ThreadUtils.sortByLastModified(new ArrayList<>(Arrays.asList(existingFiles)), true);
            // Removes from the front of the sorted list until one file remains. Example: four
            // files give three deletions; which file survives depends on the sort order from
            // sortByLastModified.
            while (sortedFiles.size() >= 2) {
                File fileToRemove = sortedFiles.remove(0);
                boolean removed = fileToRemove.delete();
                if (!removed) {
                    Tracer.debug("Failed to delete file: %s", fileToRemove.getAbsolutePath());
                }
            }
        }

        // The name is share id plus extension, which retryPendingMedia splits back into the share
        // id.
        File newFile = new File(newDir.getAbsolutePath() + "/" + share.getShareId() + extension);

        // A failed rename is only logged and the source file stays where it was.
        if (!(file.renameTo(newFile))) {
            Tracer.error("Unable to rename " + file.getPath() + " to " + newFile.getPath());
        }
    }

    /**
     * Uploads each media-directory file whose name ends with a known extension, pairing it with
     * its stored share when one exists.
     */
    void retryPendingMedia() {
        File dir = ThreadUtils.getMediaDir(this.context);

        File[] files = dir.listFiles();
        if (files == null) {
            Tracer.error("Failed to get files in media retry directory");
            return;
        }

        for (File file : files) {
            MediaType type = null;

            // The first MediaType in declaration order whose extension ends the name is used;
            // other files are skipped.
            for (MediaType possibleType : MediaType.values()) {
                if (file.getName().endsWith(possibleType.extension)) {
                    type = possibleType;
                    break;
                }
            }

            if (type == null) {
                continue;
            }

            // Removes every occurrence of the extension text, leaving the share id written by
            // moveMediaFile.
            String shareId = file.getName().replace(type.extension, "");

            Share share = null;
            for (Share possibleShare : loadShares()) {
                if (possibleShare.getShareId().equals(shareId)) {
                    share = possibleShare;
                    break;
                }
            }

            if (share == null) {
                // No stored share: a minimal Share is built whose referral code carries only the
                // share id taken from the file name.
                share = new Share(null, null, new ReferralCode(null, shareId));
            }

            shareRepository.uploadMedia(this.context, type, file, share);
        }
    }

    void retryUnfinishedShares() {
        // Resubmits every stored share not yet marked submitted, for example one whose submission
        // from createShareIntent did not finish.
        for (Share share : loadShares()) {
            if (!share.isSubmitted()) {
                shareRepository.submitShare(share);
            }
        }
    }

    @Override
    public void onSharesChanged(List<Share> shares) {
        resendShares(shares);
    }

    @Override
    public void onSharesLoaded(List<Share> shares) {
        resendShares(shares);
    }

    private void resendShares(List<Share> shares) {
        // Shares reported by the server are marked submitted before storing, so
        // retryUnfinishedShares skips them.
        for (Share share : shares) {
            share.setSubmitted(true);
        }

        notifyShares(shares, null);
    }

    /**
     * The chooser's result: RESULT_OK completes the share; otherwise a share whose chooser
     * reported a pick (onChannelSelected) possibly completed, and one without was dismissed.
     */
    void handleShareResult(boolean completed, @Nullable String shareId) {
        // Read before the clear below, so the result still reflects this share's pick.
        boolean picked = getSelectedChannel() != null;
        // A pick counts for the result of its own share only.
        setSelectedChannel(null);
        BaseEventListener listener = Components.getInstance().eventListenerRegistry().getListener();
        // With no listener nothing is reported, though the pick has already been cleared.
        if (listener == null) {
            return;
        }
        if (completed) {
            listener.shareCompleted();
        } else if (picked) {
            listener.sharePossiblyCompleted();
        } else {
            listener.shareDismissed();
        }
    }

    /**
     * Lets the next startShare proceed at once; lastShareStartMs is left unchanged.
     */
    static void resetInProgress() {
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }
}
