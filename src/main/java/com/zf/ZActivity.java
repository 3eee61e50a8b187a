/*
 * Hosts the game. onCreate shows a loading screen and starts a LoaderTask thread; ViewCreator then
 * builds the view on the UI thread. Start, resume, pause and stop calls that arrive before then
 * are queued and replayed. Other callbacks pass input, intents, sensor data, results and saved
 * state to the view when it exists, and post matching events on the ServiceLocator event bus. The
 * static main flag allows one acting instance per process, and its onDestroy ends the process once
 * a view exists. Immersive mode is applied at creation and reapplied on focus, visibility changes
 * and dialog dismissal.
 */
package com.zf;

import services.ServiceLocator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf3.core.ZLog;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.core.events.PermissionsResultReceived;

import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ZActivity extends AppCompatActivity implements SensorEventListener {
    private static final String TAG = "ZActivity";
    /**
     * True only on the instance that passed the main check in onCreate; lifecycle forwarding and
     * the process exit in onDestroy depend on it.
     */
    protected boolean isMainActivity = false;
    /**
     * Set by a back press so that onKeyUp acts only on a release whose press this activity
     * consumed.
     */
    private boolean isBackButtonPressed = false;
    private IntentInterpreter intentInterpreter;

    /**
     * Shared by all instances in the process: set by the first instance to pass onCreate and
     * cleared by its onDestroy. Any instance created while it is set finishes at once.
     */
    protected static boolean main = false;
    /**
     * Assigned by ViewCreator on the UI thread; it is null until then, so each use here checks it
     * first.
     */
    public BaseGameSurfaceView view;
    /**
     * Built by applyImmersiveMode or applyEdgeToEdgeMode; rerun on focus gain, on system UI
     * reappearing and after dialog dismissal.
     */
    private Runnable immersiveRunnable = null;
    /**
     * Set true by ViewCreator just before the queue is replayed; from then on runWhenViewReady
     * runs calls directly.
     */
    volatile boolean viewInitialized = false;
    /**
     * Start, resume, pause and stop calls that arrive before the view exists are queued here and
     * replayed in arrival order by ViewCreator, under this list's lock.
     */
    final List<Runnable> pendingLifecycleEvents = new ArrayList<>();

    /**
     * Builds the black placeholder shown while the library loads: a centered spinner with white
     * text 40 px below it, placed by the spinner's generated id.
     */
    private RelativeLayout createLoadingLayout() {
        RelativeLayout loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(Color.BLACK);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setId(View.generateViewId());
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParams);

        TextView loadingText = new TextView(this);
        loadingText.setText("Loading...");
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(18);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        textParams.setMargins(0, 40, 0, 0);
        loadingText.setLayoutParams(textParams);

        loadingLayout.addView(progressBar);
        loadingLayout.addView(loadingText);

        return loadingLayout;
    }

    /**
     * Copies push details from the chosen intent into ZPushes' static fields, or resets them when
     * none qualifies, then passes the given intent to the view's interpreter.
     */
    final void handlePushIntent(Intent intent) {
        Intent startIntent = getIntent();
        // An unhandled push on the start intent wins over a new, different intent
        Intent targetIntent = (startIntent == intent || !startIntent.getBooleanExtra("hasUnhandledPush", false) ? (intent.getBooleanExtra("isPush", false) ? intent : null) : startIntent);
        // Example: started by a push with hasUnhandledPush true, then given a plain new intent;
        // the intents differ and the flag is still set, so the start intent's push is used.
        // Otherwise an intent counts only if its isPush extra is true.
        if (targetIntent != null) {
            ZPushes.pushType = targetIntent.getIntExtra("pushType", ZPushes.PushType.None.ordinal());
            ZPushes.pushId = targetIntent.getIntExtra("requestCode", -1);
            ZPushes.pushTitle = targetIntent.getStringExtra("title");
            ZPushes.pushMessage = targetIntent.getStringExtra("message");
            // Clearing the flag lets the start intent's push be delivered once; after that, each
            // new intent is judged by its own isPush extra.
            targetIntent.putExtra("hasUnhandledPush", false);
        } else {
            ZPushes.pushType = ZPushes.PushType.None.ordinal();
            ZPushes.pushId = -1;
            ZPushes.pushTitle = "";
            ZPushes.pushMessage = "";
        }

        // With the base setUpIntentInterpreter the interpreter stays null, so only the ZPushes
        // fields change and nothing is dispatched.
        if (intentInterpreter != null && view != null) {
            view.dispatchEvent(intentInterpreter.interpret(intent));
        }
    }

    /**
     * On VANILLA_ICE_CREAM and later this hands off to applyEdgeToEdgeMode. Older versions OR the
     * fullscreen and sticky-immersive flags into the current system UI visibility and apply them
     * at once.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            applyEdgeToEdgeMode();
        } else {
            // The flags are computed once from the visibility at this moment, so each later rerun
            // applies this same fixed value.
            final int flags = getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            immersiveRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            };
            immersiveRunnable.run();
        }

        // Short-edges cutout mode lets content use the area beside display cutouts on P and later;
        // on the edge-to-edge path this repeats what applyEdgeToEdgeMode already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Visibility 0 means no hiding flags are set, that is, the bars have come back, so the
        // runnable hides them again. Both paths set immersiveRunnable before this point.
        final Runnable immersiveReapply = immersiveRunnable;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == 0 && immersiveReapply != null) {
                    immersiveReapply.run();
                }
            }
        });
    }

    /**
     * Draws behind the system bars and hides them, letting a swipe show them briefly. It stores a
     * runnable that fetches the insets controller again and repeats the hide.
     */
    @SuppressLint("NewApi")
    private void applyEdgeToEdgeMode() {
        EdgeToEdge.enable(this);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        immersiveRunnable = new Runnable() {
            @Override
            public void run() {
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        };
    }

    /**
     * The dialog is not cancelable, so the only way out is OK, which finishes the activity.
     */
    final void showLoadFailureDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Failed to load game. Please reinstall the application.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Warns when the always_finish_activities setting is on. The text matches the locale code from
     * ZSystemInfo when that code is a key, else English.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void showAlwaysFinishWarning() {
        Map<String, String> titles = new TreeMap<>();
        titles.put("en", "Warning");
        titles.put("ru", "Внимание");
        titles.put("fr", "Attention ");
        titles.put("de", "Warnung");
        titles.put("ko", "경고");
        titles.put("zh", "警告");
        titles.put("ja", "警告");
        titles.put("es", "¡Advertencia!");
        titles.put("it", "Attenzione");
        titles.put("nl", "Let op");
        titles.put("br", "Aviso");
        titles.put("tr", "Uyarı");
        titles.put("he", "אזהרה");
        titles.put("ar", "تحذير");

        Map<String, String> messages = new TreeMap<>();
        messages.put("en", "Please disable the \"Do not keep activities\" option in the device settings (Settings -> Developer options -> Do not keep activities).");
        messages.put("ru", "В настройках устройства выключите параметр «Не сохранять операции» (Настройки -> Параметры разработчика -> Не сохранять операции).");
        messages.put("fr", "Désactivez l'option \"Ne pas garder les activités\" dans les paramètres de l'appareil (Paramètres -> Options pour les développeurs -> Ne pas conserver activités).");
        messages.put("de", "Bitte deaktivieren Sie die \"Aktivitäten nicht beibehalten\"-Option in den Einstellungen des Geräts (Einstellungen -> Entwickleroptionen -> Aktionen nicht speichern).");
        messages.put("ko", "장치 설정에서 “액티비티 유지 안함” 옵션을 비활성화시키세요 (설정 -> 개발자 옵션 -> 액티비티 유지 안함)");
        messages.put("zh", "请在设备设置里取消“不要保存活动”选项 （设置－＞开发商选项－＞不要保存活动）。");
        messages.put("ja", "端末の設定の「アクティビティを保持しない」オプションを無効にしてください (「設定」→「開発者向けオプション」→「アクティビティを保持しない」)。");
        messages.put("es", "Deshabilita la opción \"No mantener actividades\" en los ajustes del dispositivo (Ajustes -> Opciones del desarrollo -> Destruir actividades).");
        messages.put("it", "Disattiva l'opzione \"Non conservare le attività\" nelle impostazioni del dispositivo (Impostazioni -> Opzioni sviluppatore -> Non conservare attività).");
        messages.put("nl", "Schakel de optie 'Activiteiten niet opslaan' uit in de apparaatinstellingen (Instellingen -> Opties voor ontwikkelaars -> Activiteiten niet opslaan).");
        messages.put("br", "Desative a opção \"Não manter atividades\" nas configurações do dispositivo (Configurações -> Opções do desenvolvedor -> Não manter atividades).");
        messages.put("tr", "Cihaz ayarlarında (Ayarlar -> Geliştirici seçenekleri -> Etkinlikleri saklama) \"Etkinlikleri saklama\" seçeneğini lütfen devre dışı bırakın.");
        messages.put("he", "בטל את האפשרות \"אל תשמור פעילויות\" בהגדרות המכשיר (הגדרות > אפשרויות מפתח > אל תשמור פעילויות).");
        messages.put("ar", "الرجاء تعطيل الخيار \"عدم الاحتفاظ بالأنشطة\" في إعدادات الجهاز (الإعدادات -> خيارات المطور -> عدم الاحتفاظ بالأنشطة).");

        String lang = ZSystemInfo.getLocaleStatic();
        // Only titles is checked, but messages has the same fourteen keys, so the lookup below
        // cannot miss.
        if (!titles.containsKey(lang)) {
            lang = "en";
        }

        // A missing setting reads as 0, so no dialog is shown.
        int alwaysFinishActivities = Settings.Global.getInt(getContentResolver(), "always_finish_activities", 0);
        if (alwaysFinishActivities != 0) {
            new AlertDialog.Builder(this)
                    .setTitle(titles.get(lang))
                    .setMessage(messages.get(lang))
                    .setNeutralButton("Ok", null)
                    .show();
        }
    }

    /**
     * Request code 0 is taken as finished playback, and the native notification is queued on the
     * view with queueEvent rather than called directly. Every result also goes to the view and the
     * event bus.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && view != null) {
            view.queueEvent(new Runnable() {
                public void run() {
                    ZVideoActivity.nativePlaybackFinished();
                }
            });
        }

        if (view != null) {
            view.dispatchActivityResult(requestCode, resultCode, data);
        }

        ServiceLocator.getInstance().getEventBus().post(new ActivityResultReceived(requestCode, resultCode, data));
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZLog.info(TAG, "blood-activity");

        // A second instance finishes before building anything, so it never sets isMainActivity and
        // its onDestroy leaves main untouched.
        if (main) {
            ZLog.info(TAG, "destroing half-blood-activity");
            finish();
            return;
        }

        applyImmersiveMode();
        showAlwaysFinishWarning();

        isMainActivity = true;
        main = true;

        // The loading layout shows for now; ViewCreator replaces it with gameLayout through
        // setContentView once the view is built.
        setContentView(createLoadingLayout());

        RelativeLayout gameLayout = new RelativeLayout(this);

        LoaderTask loaderTask = new LoaderTask(this, gameLayout);
        // Library loading runs off the UI thread; everything after it is posted back by
        // LoaderTask.
        new Thread(loaderTask).start();
    }

    /**
     * Supplied by subclasses and called on the UI thread by ViewCreator, which adds the returned
     * view to the container itself.
     */
    abstract protected BaseGameSurfaceView createView(RelativeLayout container);

    protected void onDestroy() {
        if (isMainActivity) {
            main = false;
            ZLog.info(TAG, "blood-activity destroyed");
            // The event is posted and the view destroyed before super.onDestroy runs.
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());

            if (view != null) {
                view.destroy();
            }
        }

        super.onDestroy();

        // Once the main instance has a view, saves are flushed and the process exits after
        // super.onDestroy. With no view, the process keeps running.
        if (isMainActivity && view != null) {
            view.flushSaves();
            System.runFinalization();
            System.exit(0);
        }
    }

    /**
     * Reapplies immersive mode 500 ms after a dialog closes, posted on the decor view.
     */
    public void onDialogDismiss() {
        if (immersiveRunnable != null) {
            getWindow().getDecorView().postDelayed(immersiveRunnable, 500);
        }
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    /**
     * Consumes back, menu and search presses; back is only recorded here and acted on in onKeyUp.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                isBackButtonPressed = true;
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled on release only if its press was recorded and the view exists;
                // otherwise the flag stays set and the release goes to super.onKeyUp.
                if (isBackButtonPressed && view != null) {
                    isBackButtonPressed = false;
                    view.handleBackPress();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // Menu reaches the view on release; with no view the release goes to
                // super.onKeyUp.
                if (view != null) {
                    view.onMenuPressed();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This runs before setIntent, so getIntent() inside handlePushIntent still returns the
        // previous intent and its pending-push check compares against it.
        handlePushIntent(intent);

        if (view != null) {
            view.onNewIntent(intent);
        }

        setIntent(intent);
        ServiceLocator.getInstance().getEventBus().post(new NewIntentReceived());
    }

    /**
     * Runs the call now, or queues it while the view is missing. Runs on the UI thread like
     * ViewCreator. The queued runnable checks view again when replayed.
     */
    private void runWhenViewReady(final Runnable call) {
        // Either a false flag or a null view sends the call to the queue.
        if (!viewInitialized || view == null) {
            synchronized (pendingLifecycleEvents) {
                pendingLifecycleEvents.add(new Runnable() {
                    public void run() {
                        if (view != null) {
                            call.run();
                        }
                    }
                });
            }
        } else {
            call.run();
        }
    }

    public void onPause() {
        if (isMainActivity) {
            // The pause is queued rather than dropped before the view exists, and super.onPause
            // runs after it is run or queued.
            runWhenViewReady(new Runnable() {
                public void run() {
                    view.onPause();
                    ServiceLocator.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
                }
            });
        }

        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to the super class and the event bus; the view is not told
        // directly.
        ServiceLocator.getInstance().getEventBus().post(new PermissionsResultReceived(requestCode, permissions, grantResults));
    }

    public void onRestart() {
        super.onRestart();
        // Only the main instance with a built view tells the view it is ready.
        if (isMainActivity && view != null) {
            view.onReady();
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // super.onRestoreInstanceState is not called. An empty bundle, as saved when no view
        // existed, is ignored; otherwise the view restores from it if built.
        if (savedInstanceState.isEmpty()) return;

        if (view != null) {
            view.restoreState(savedInstanceState);
        }
    }

    public void onResume() {
        super.onResume();
        if (isMainActivity) {
            runWhenViewReady(new Runnable() {
                public void run() {
                    view.onResume();
                    ServiceLocator.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
                }
            });
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // super is not called, so the bundle holds only what the view writes; with no view it
        // stays empty.
        if (view != null) {
            view.saveState(outState);
        }
    }

    public void onSensorChanged(SensorEvent event) {
        if (view != null) {
            // Each event is paired with the current display rotation; events arriving before the
            // view exists are dropped.
            final int orientation = getWindowManager().getDefaultDisplay().getRotation();
            view.dispatchSensorEvent(event, orientation);
        }
    }

    public boolean onSearchRequested() {
        // Returning false declines the search UI; onKeyDown and onKeyUp also consume search keys.
        return false;
    }

    /**
     * Queued like resume, pause and stop. Restart is not queued and does nothing before the view
     * exists.
     */
    public void onStart() {
        super.onStart();
        if (isMainActivity) {
            runWhenViewReady(new Runnable() {
                public void run() {
                    view.startServices();
                    ServiceLocator.getInstance().getEventBus().post(new GameActivityOnStartCalled());
                }
            });
        }
    }

    public void onStop() {
        // super.onStop runs first, then the stop call is run or queued, the same order as onStart.
        super.onStop();

        if (isMainActivity) {
            runWhenViewReady(new Runnable() {
                public void run() {
                    view.stopServices();
                    ServiceLocator.getInstance().getEventBus().post(new GameActivityOnStopCalled());
                }
            });
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reruns the stored runnable so the bars are hidden again; before either
        // mode method has run it is null and nothing happens.
        if (hasFocus && immersiveRunnable != null) {
            immersiveRunnable.run();
        }
    }

    /**
     * Stores the interpreter for handlePushIntent and also hands it to the view if one exists.
     */
    public void setIntentInterpreter(IntentInterpreter interpreter) {
        intentInterpreter = interpreter;
        if (view != null) {
            view.setIntentInterpreter(interpreter);
        }
    }

    /**
     * Called by ViewCreator after createView and before handlePushIntent; the base clears the
     * interpreter, and subclasses can override it to set one.
     */
    protected void setUpIntentInterpreter() {
        setIntentInterpreter(null);
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged is forwarded.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
