package co.garlador.garlador;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** The SDK's helpers: threads, files, links and time. */
final class ThreadUtils {
    /** Files the SDK left longer than this are stale. */
    private static final long STALE_MS = 7L * 24 * 60 * 60 * 1000;

    private ThreadUtils() {
    }

    static Handler createHandler(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Runs a host app callback on the main thread; what it throws is reported, not passed on. */
    static void postCallback(Callback callback, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Tracer.reportError(e);
                }
            }
        });
    }

    static String wrapName(String name) {
        return "Garlador." + name;
    }

    static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static Date now() {
        return new Date(Clock.now());
    }

    /**
     * The link base when GarladorConfig names none. The key stays opaque (it is not decoded), so
     * this is the SDK's own placeholder host.
     */
    static Uri createBaseUri(String appKey, Resources resources) {
        return Uri.parse("https://api.sdk.example/");
    }

    static boolean isDeepLink(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null;
    }

    /** Null unless link is an http(s) link on base's host under base's path. */
    static LinkParser.ParsedLink parseLink(Uri base, Uri link) {
        String basePath = base.getPath() == null ? "" : base.getPath().replaceAll("/+$", "");
        String path = link.getPath() == null ? "" : link.getPath();
        if (!isDeepLink(link.toString()) || !link.getHost().equalsIgnoreCase(base.getHost())
                || !path.startsWith(basePath)) {
            return null;
        }
        Uri.Builder url = link.buildUpon().clearQuery();
        for (String name : link.getQueryParameterNames()) {
            if (!name.equals("_m")) {
                for (String value : link.getQueryParameters(name)) {
                    url.appendQueryParameter(name, value);
                }
            }
        }
        return new LinkParser.ParsedLink(link.getQueryParameter("_m"), url.build().toString());
    }

    static File getCacheDir(Context context) {
        return directory(new File(context.getCacheDir(), "garlador"));
    }

    static File getFilesDir(Context context) {
        return directory(new File(context.getFilesDir(), "garlador"));
    }

    /** Media waiting for upload, named by share id. */
    static File getMediaDir(Context context) {
        return directory(new File(getFilesDir(context), "media"));
    }

    private static File directory(File dir) {
        dir.mkdirs();
        return dir;
    }

    /** Makes the SDK's folders before the first recording needs them. */
    static void warmUp(Context context) {
        getMediaDir(context);
        getCacheDir(context);
    }

    /** Deletes the files under dir not changed for a week. */
    static void deleteStaleFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteStaleFiles(file);
            } else if (System.currentTimeMillis() - file.lastModified() > STALE_MS && !file.delete()) {
                Tracer.warn("Failed to delete stale file %s", file);
            }
        }
    }

    /** The extension of a file name with its dot (".gif"), or "" when it has none. */
    static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** Copies in to out, up to the end of in. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    static List<File> sortByLastModified(List<File> files, final boolean oldestFirst) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                return oldestFirst ? order : -order;
            }
        });
        return files;
    }

    /** Writes the config's fallback image (a drawable or an asset) to the cache; null when it has none. */
    static File writeFallbackImage(Context context, ImmutableShareConfig config) {
        String asset = config.getFallbackImageAsset();
        if (config.getFallbackImage() == 0 && asset == null) {
            return null;
        }
        File file = new File(getCacheDir(context), "fallback" + (asset == null ? ".png" : getExtension(asset)));
        try (InputStream in = config.getFallbackImage() != 0
                ? context.getResources().openRawResource(config.getFallbackImage())
                : context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return file;
        } catch (IOException | Resources.NotFoundException e) {
            Tracer.warn("Failed to write the fallback image: %s", e);
            return null;
        }
    }
}
