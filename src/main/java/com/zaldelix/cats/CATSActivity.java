package com.zaldelix.cats;

import android.widget.RelativeLayout;

import com.zf.BaseGameSurfaceView;
import com.zf.ZActivity;

/**
 * The launcher activity: the game's view is a CatsView.
 */
public class CATSActivity extends ZActivity {
    @Override
    protected BaseGameSurfaceView createView(RelativeLayout container) {
        return new CatsView(this, container);
    }
}
