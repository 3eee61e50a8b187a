/*
 * Lists the installed activities that accept ACTION_SEND for the chosen media type and orders them
 * by how often each was picked. The pick counts live in SharedPreferences under PREFIX plus
 * ShareTarget.channelName. onActivitySelected raises a count, findActivities reads the counts
 * through count, and cleanUp drops counts whose package is gone.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Finds the apps a share can go to, most chosen first, and counts the choices. */
final class ActivitySelector {
    private static final String PREFIX = "garlador-selected-";

    private final Context context;
    private final SharedPreferences preferences;

    ActivitySelector(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    List<ShareTarget> findActivities(boolean supportsMp4, Map<String, Integer> behavior) {
        PackageManager pm = context.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND).setType(supportsMp4 ? "video/mp4" : "image/*");
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            String pkg = info.activityInfo.packageName;
            // A package's own entry wins over "*". If neither is present, flags is null and the
            // target gets 0. For example, with behavior {"*": 4}, every package that is not listed
            // gets 4.
            Integer flags = behavior.containsKey(pkg) ? behavior.get(pkg) : behavior.get("*");
            targets.add(new ShareTarget(pkg, info.activityInfo.name, info.loadLabel(pm), info.getIconResource(),
                    flags == null ? 0 : flags));
        }
        Collections.sort(targets, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget a, ShareTarget b) {
                // b is compared before a so the order is descending: a target picked 5 times comes
                // before one picked 2. Collections.sort is stable, so ties keep the package
                // manager's order.
                return Integer.compare(count(b), count(a));
            }
        });
        return targets;
    }

    private int count(ShareTarget target) {
        return preferences.getInt(PREFIX + ShareTarget.channelName(target.getPackageName(), target.getActivityName()), 0);
    }

    /**
     * Grants read access to uri to every package that can handle the intent, so the app the user
     * picks can read the shared file.
     */
    void grantUriPermissions(Uri uri, Intent intent) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    void onActivitySelected(String packageName, String activityName) {
        String key = PREFIX + ShareTarget.channelName(packageName, activityName);
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }

    /** Forgets the counts of apps no longer installed. */
    void cleanUp() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(PREFIX)) {
                try {
                    // The package is taken as the text after PREFIX up to the first "/".
                    // getPackageInfo throws NameNotFoundException when that package is not
                    // installed, and only then is the key removed.
                    context.getPackageManager().getPackageInfo(key.substring(PREFIX.length()).split("/")[0], 0);
                } catch (PackageManager.NameNotFoundException e) {
                    editor.remove(key);
                }
            }
        }
        // All removals are batched in one editor and applied once, after the loop over the keys.
        editor.apply();
    }
}
