package com.caldedex.layangdungorestu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does under Robolectric what Android does for the app: creates each service once, delivers each
 * intent that the app starts (startService, startForegroundService, PendingIntent.send) to its
 * onStartCommand, hands a bound service's binder to the caller's connection, runs AsyncTasks on a
 * worker thread, and idles the loopers until all is quiet.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private int startId;

    Host() {
        // A new process: no receivers left in the support library's static broadcast manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (S) service;
    }

    /**
     * Answers a bindService for the given service with the binder of its onBind.
     */
    Host servesBinds(Class<? extends Service> type) {
        final ComponentName name = new ComponentName(app, type);
        bound.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(name, service(type).onBind(new Intent().setComponent(name)));
        return this;
    }

    /**
     * Delivers the started intents and runs the loopers and tasks until nothing is left to do.
     */
    void idle() {
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric also records each bindService call here, as an intent without action.
                if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
                    continue;
                }
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            try {
                asyncTasks.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
