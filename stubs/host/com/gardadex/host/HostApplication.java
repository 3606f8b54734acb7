package com.gardadex.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * The application the module runs in under Robolectric. Robolectric only records startService and
 * bindService, so here Services plays Android's part: only a startService starts the service, and
 * a bind reaches the running one.
 */
public class HostApplication extends Application {
    public final Services services = new Services(this);

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        services.start(intent);
        return name;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // A service that does not run, and that the flags do not create, hands over no binder yet.
        return !services.bind(intent, flags) || super.bindService(intent, connection, flags);
    }
}
