package com.gardadex.host;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the module's services under Robolectric, which records startService
 * and bindService but runs neither: a started service is created (or reused while it runs) and
 * gets onStartCommand with its intent; a bind is handed the running service's binder, and with
 * BIND_AUTO_CREATE creates the service without a start command; a service that called stopSelf is
 * destroyed.
 */
public class Services {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    public Services(Application app) {
        this.app = app;
    }

    /** Answers a startService: the service is created unless it runs, then gets onStartCommand with the intent. */
    void start(Intent intent) {
        find(intent, true).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Answers a bindService before Robolectric hands the connection the binder registered for the
     * service: answers whether the service runs, created here (with no start command) when the
     * flags hold BIND_AUTO_CREATE.
     */
    boolean bind(Intent intent, int flags) {
        return find(intent, (flags & Context.BIND_AUTO_CREATE) != 0) != null;
    }

    /** The running controller of the intent's service, created when asked; a service that called stopSelf is destroyed first. */
    private ServiceController<? extends Service> find(Intent intent, boolean create) {
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null && create) {
            controller = create(intent);
            running.put(name, controller);
        }
        return controller;
    }

    /** Lets the app run for a while: the main looper with its delayed posts, in step with real time. */
    public void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the app run until the condition holds or the time is up; answers the condition. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private ServiceController<? extends Service> create(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent);
            // create() runs the main looper, where a pending bindService is answered: the binder
            // is handed over first.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                    intent.getComponent(), controller.get().onBind(intent));
            return controller.create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
