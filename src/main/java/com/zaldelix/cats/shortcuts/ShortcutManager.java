/*
 * Publishes launcher shortcuts that reopen CATSActivity with a shortcut id in an extra, and hands
 * that id to native code when a new intent carries it. Each public add method pairs one fixed id
 * with its icon and passes the caller's label to addDynamicShortcut. The instance stays on the
 * event bus from construction until the main activity reports its destruction.
 */
package com.zaldelix.cats.shortcuts;

import services.ServiceLocator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.zaldelix.cats.CATSActivity;
import com.zaldelix.cats.R;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.NewIntentReceived;

import org.greenrobot.eventbus.Subscribe;

public class ShortcutManager
{
    static final String LOG_TAG = "shortcuts";
    /**
     * Extra key under which each shortcut's intent carries its id; onNewIntent reads the same key
     * back.
     */
    static final String SHORTCUT_ACTION_KEY = "cats_action";

    /**
     * These ids serve both as the shortcut ids and as the value later passed to onShortcut.
     */
    static final String SHORTCUT_ID_STORE = "store";
    static final String SHORTCUT_ID_CHAMPIONSHIP = "championship";
    static final String SHORTCUT_ID_CITY_KINGS = "city_kings";
    static final String SHORTCUT_ID_ULTIMATE_LEAGUE = "ult_league";

    public ShortcutManager()
    {
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    private void addDynamicShortcut(String shortcutLabel, String id, int iconResourceId)
    {
        Log.d(LOG_TAG, "Adding dynamic shortcut..." );

        final Context context = ServiceLocator.getInstance().getContext();

        Intent intent = new Intent(context, CATSActivity.class);
        // Launcher shortcuts require an intent with an action set, so ACTION_VIEW is given even
        // though only the extra is read.
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(SHORTCUT_ACTION_KEY, id);

        // Pushing an id that is already published updates that shortcut instead of adding a second
        // one.
        ShortcutManagerCompat.pushDynamicShortcut
        (
            context,
            new ShortcutInfoCompat.Builder( context, id )
                .setShortLabel( shortcutLabel )
                .setIcon( IconCompat.createWithResource( context, iconResourceId ) )
                .setIntent( intent )
                .build()
        );

        Log.d(LOG_TAG, "Added dynamic shortcut" );
    }

    public void addChampionshipDynamicShortcut(String shortcutLabel)
    {
        addDynamicShortcut( shortcutLabel, SHORTCUT_ID_CHAMPIONSHIP, R.drawable.shortcut_championship );
    }

    public void addGangsDynamicShortcut(String shortcutLabel)
    {
        addDynamicShortcut( shortcutLabel, SHORTCUT_ID_CITY_KINGS, R.drawable.shortcut_gangs );
    }

    public void addStoreDynamicShortcut(String shortcutLabel)
    {
        addDynamicShortcut( shortcutLabel, SHORTCUT_ID_STORE, R.drawable.shortcut_store );
    }

    public void addUltimateLeagueDynamicShortcut(String shortcutLabel)
    {
        addDynamicShortcut( shortcutLabel, SHORTCUT_ID_ULTIMATE_LEAGUE, R.drawable.shortcut_ultimate_league );
    }

    /**
     * Removes every dynamic shortcut this app has published, including any of the four added here.
     */
    public void cleanDynamicShortcuts()
    {
        ShortcutManagerCompat.removeAllDynamicShortcuts( ServiceLocator.getInstance().getContext() );
    }

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event)
    {
        ServiceLocator.getInstance().getEventBus().unregister(this);
        Log.d(LOG_TAG, "ShortcutManager unregistered" );
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived event)
    {
        Log.d(LOG_TAG, "New intent received..." );

        final Activity activity = ServiceLocator.getInstance().getActivity();
        final Intent intent = activity.getIntent();

        // The id is read from the intent the activity currently holds, not from the event. A null
        // extra means the intent did not come from one of these shortcuts, so it is ignored.
        String actionId = intent.getStringExtra(SHORTCUT_ACTION_KEY);

        if(actionId == null )
        {
            return;
        }

        Log.d(LOG_TAG, "Get shortcutId: "  + actionId );

        Log.d(LOG_TAG, "Calling native 'onShortcut'" );

        onShortcut( actionId );
    }

    private native void onShortcut(String shortcutId);
}
