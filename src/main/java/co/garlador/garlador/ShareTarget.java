/*
 * Holds one share destination as fixed values set once in the constructor: package, activity,
 * label, icon resource and media flag bits.
 */
package co.garlador.garlador;

/** An app activity a share can go to, with the media it takes (flag bits, see SharingManager.pickUri). */
final class ShareTarget {
    private final String packageName;
    private final String activityName;
    private final CharSequence label;
    private final int icon;
    private final int mediaFlags;

    ShareTarget(String packageName, String activityName, CharSequence label, int icon, int mediaFlags) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.icon = icon;
        this.mediaFlags = mediaFlags;
    }

    /**
     * Static, so a channel name can be built without a ShareTarget; for example "a.b" and
     * "a.b.Main" give "a.b/a.b.Main".
     */
    static String channelName(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }

    String getPackageName() {
        return packageName;
    }

    String getActivityName() {
        return activityName;
    }

    CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }

    int getMediaFlags() {
        return mediaFlags;
    }
}
