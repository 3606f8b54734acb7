package com.gardadex.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

/**
 * The application the module runs in under Robolectric. Robolectric only records startService, so
 * here it also has the service created and started at once, as Android would before the module
 * binds to it.
 */
public class HostApplication extends Application {
    public final Services services = new Services(this);

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        services.serve();
        return name;
    }
}
