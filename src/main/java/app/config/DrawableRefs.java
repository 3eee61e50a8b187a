package app.config;

import com.zaldelix.cats.R;

/**
 * Drawable ids that SDK configurations take: the notification icon (white on transparent) and the
 * app's primary icon.
 */
public final class DrawableRefs {
	public static final int DRAWABLE_ALPHA_NOTIFICATION_ICON = R.drawable.smallicon;
	public static final int DRAWABLE_PRIMARY_ICON = R.drawable.bigicon;

	private DrawableRefs() {
	}
}
