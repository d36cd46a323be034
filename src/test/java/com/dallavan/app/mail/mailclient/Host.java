package com.dallavan.app.mail.mailclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.app.mail.mailclient.base.BaseApplication;
import com.dallavan.app.mail.mailclient.service.LoadingService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app under Robolectric: it creates the services the app starts or
 * binds, opens the activities the app starts, answers permission requests the way the user is set
 * to, and lets the main looper run alongside the app's own threads, the clock following real time.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> created = new HashSet<>();
    private final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, ShadowActivity.IntentForResult> results = new HashMap<>();
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    private final Set<Activity> ended = new HashSet<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** What the app asked of other apps and the system (intents that name no class of its own). */
    public final List<Intent> outside = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    /** The user's answer to the system's permission prompt; null leaves it open. */
    public Boolean grant = true;

    public Host() {
        // A device has been up for a while when the app starts (the app drops taps within 300 ms
        // of boot time 0).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // A test starts the app in a new process, but the JVM keeps the app's statics: its event bus
        // and list of open screens start empty again, so the services and screens that earlier
        // tests left behind no longer take this test's events.
        BaseApplication.applicationEventBus = new EventBus();
        BaseApplication.applicationEventBus.register(app);
        BaseApplication.list.clear();
        // The device plays any sound the app asks for (Robolectric's MediaPlayer knows none).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // LoadingService is bound before it is started: the binder the app gets is the one of the
        // instance that serve() creates when the bind arrives, as Android does.
        ServiceController<LoadingService> loading = Robolectric.buildService(LoadingService.class);
        services.put(LoadingService.class, loading);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LoadingService.class), loading.get().onBind(null));
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return launch(new Intent(app, activity));
    }

    /**
     * Opens the activity the intent names as Android would: when the intent clears the top or the
     * activity is singleTask, the ones above an instance already in the stack finish, and that
     * instance gets the intent through onNewIntent, or, for a standard activity, is finished and
     * made anew; otherwise a new instance goes on top of the stack.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity caller = top();
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity a = screens.get(i);
                if (a.isFinishing() || a.getClass() != c) continue;
                int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
                boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
                if (!clearTop && mode != ActivityInfo.LAUNCH_SINGLE_TASK) break;
                for (int j = i + 1; j < screens.size(); j++) screens.get(j).finish();
                if (mode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                    a.finish(); // a standard activity under CLEAR_TOP is finished and made anew
                    caller = null;
                    break;
                }
                controllers.get(a).newIntent(intent);
                return (T) a;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
            Activity a = controller.get();
            controllers.put(a, controller);
            if (caller != null && !caller.isFinishing()) {
                if (stopped.add(caller)) controllers.get(caller).pause().stop();
                // a start for a result: the result goes back to the caller when this one finishes
                ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                // (Robolectric also logs plain starts there, with request code -1)
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    if (forResult.requestCode >= 0) {
                        results.put(a, forResult);
                        resultTo.put(a, caller);
                    }
                }
            }
            screens.add(a);
            return (T) a;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the screens that finished and brings the one below back to the front; a finished
     * screen's result reaches the screen that asked for it when that one comes back.
     */
    private void settle() {
        for (int i = 0; i < screens.size(); i++) {
            Activity a = screens.get(i);
            if (!a.isFinishing() || !ended.add(a)) continue;
            boolean wasTop = true;
            for (int j = i + 1; j < screens.size(); j++) wasTop &= ended.contains(screens.get(j));
            destroy(a);
            Activity back = top();
            if (!wasTop || back == null) continue;
            for (Activity done : new ArrayList<>(resultTo.keySet())) {
                if (resultTo.get(done) != back || !ended.contains(done)) continue;
                resultTo.remove(done);
                shadowOf(back).callOnActivityResult(results.remove(done).requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            if (stopped.remove(back)) controllers.get(back).restart().resume();
        }
    }

    /** Leaves the app: every screen pauses, stops and is destroyed, as the system does with a closed app's activities. */
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i);
            if (!ended.add(a)) continue;
            destroy(a);
        }
        run(500);
    }

    private void destroy(Activity a) {
        if (stopped.remove(a)) controllers.get(a).destroy();
        else controllers.get(a).pause().stop().destroy();
    }

    /** The screen on top, or null when none is open. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing() && !screens.get(i).isDestroyed()) return screens.get(i);
        }
        return null;
    }

    public List<Activity> screens() {
        return screens;
    }

    public void run(long millis) {
        until(() -> false, millis);
    }

    /** Runs until the condition holds or the time is up; returns whether it holds. */
    public boolean until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        while (true) {
            serve();
            while (!main.isIdle()) {
                main.runOneTask();
                serve();
            }
            // The app interrupts the main thread at times (Thread.currentThread().interrupt() in its
            // tasks' stop methods); Android's looper ignores that, and so does this one.
            Thread.interrupted();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) {
                // The time the last pass took shows on the clock too, so run(ms) moves it ms on.
                ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - last));
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // ignored, as above
            }
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // the system's permission prompt, answered below
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
            } else {
                launch(intent);
            }
        }
        settle();
        Activity top = top();
        if (top == null || grant == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(c);
            if (controller == null) {
                controller = Robolectric.buildService(c, intent);
                services.put(c, controller);
            }
            if (created.add(c)) controller.create();
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        return activity == null ? new ArrayList<>() : texts(activity.getWindow().getDecorView());
    }

    /** The texts shown under a view, e.g. a dialog's decor view. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the screen at 480x800 into a PNG (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
