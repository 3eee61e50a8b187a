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
}
