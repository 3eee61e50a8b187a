package com.zaldelix.cats;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zf.GameLauncher;
import com.zf.ZActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: starts the game as the launcher does (the manifest's Application and launcher
 * activity), runs it until the game view is up, and prints what the screen holds.
 * mvn -B -q test -Dtest=RunGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunGame {
    @Test
    public void run() throws Exception {
        ActivityController<ZActivity> controller = GameLauncher.launch(null);
        ZActivity activity = controller.get();
        boolean up = GameLauncher.idleUntil(() -> activity.view != null);
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + " in "
                + activity.getApplication().getClass().getName() + (up ? "; the game view is up." : "; no game view.")
                + " The screen holds:");
        print(activity.getWindow().getDecorView(), "  ");
        GameLauncher.stop(controller);
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
