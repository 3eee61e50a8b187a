package app.resources;

import com.zaldelix.cats.R;

/**
 * The app's resource ids under the names the code uses.
 */
public class AppResources {
	public static class LayoutIds {
		public static final int videoLayout = R.layout.video;
	}

	public static class ViewIds {
		public static final int videoView = R.id.video_view;
	}

	public static class DrawableIds {
		public static final int championshipShortcutIcon = R.drawable.shortcut_championship;
		public static final int gangsShortcutIcon = R.drawable.shortcut_gangs;
		public static final int storeShortcutIcon = R.drawable.shortcut_store;
		public static final int ultimateLeagueShortcutIcon = R.drawable.shortcut_ultimate_league;
	}
}
