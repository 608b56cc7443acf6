package com.cn.belveto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn.belveto.activity.LauncherActivity;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.core.BluetoothCore;
import com.cn.belveto.utils.Constants;
import com.facebook.FacebookSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import webservice.WebServiceStandIn;

/**
 * The host's part under Robolectric: what the phone, Android and the servers provide. Nothing here
 * does the app's work.
 */
public final class Host {

    public static WebServiceStandIn server;
    /** Background work the Facebook SDK would run on the network; kept, never run. */
    public static final List<Runnable> facebookWork = new ArrayList<Runnable>();
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private Host() {
    }

    /** Bluetooth LE on, runtime permissions granted, Facebook SDK initialised, web service up. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a new process: no Bluetooth state or service left from an earlier run
        for (Class<?> singleton : new Class<?>[]{BluetoothCore.class, LFBluetootService.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                facebookWork.add(command);
            }
        });
        FacebookSdk.sdkInitialize(app);
        if (server == null) {
            server = WebServiceStandIn.start();
        }
        Constants.MY_BASE_URL = server.baseUrl;
        Constants.MY_PIC_BASE_URL = server.picBaseUrl;
        return app;
    }

    /** Lets bindService deliver the real service, which Android creates for the first binding. */
    public static ServiceController<LFBluetootService> serviceForBinding() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LFBluetootService> service = Robolectric.buildService(LFBluetootService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LFBluetootService.class),
                service.get().onBind(new Intent(app, LFBluetootService.class)));
        return service;
    }

    /** Builds a screen and keeps its controller, so that closeScreens ends it after the test. */
    public static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller;
    }

    /** Ends the screens the test opened, newest first, so that no timer or toast of theirs reaches another test. */
    public static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
    }

    /** Starts the app from its launcher icon and lets the 3 s splash run; returns the screen it lands on. */
    public static Activity launch() {
        ServiceController<LFBluetootService> service = serviceForBinding();
        ActivityController<LauncherActivity> splash = build(LauncherActivity.class, null).create();
        service.create();
        splash.start().postCreate(null).resume().visible();
        idleFor(3500);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : build(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen an activity asked for, as Android would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : build(classOf(next), next).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs main-thread work posted from other threads (Volley, AsyncTask) until done() or 10 s. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            main.poll(100);
            main.idle();
        }
        return done.call();
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
