package com.gardadex.apirestful;

import android.app.Application;

import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.ApiRESTful.PreferenceAppService;
import com.gardadex.host.Backend;
import com.gardadex.host.HostApplication;
import com.gardadex.host.Services;
import com.gardadex.uploadfile.database.DatabaseHelper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the module as the start does (delegate, then modules made with a UZWebView) against the
 * stand-in back end in-process, with a fresh set of the module's singletons for every test.
 */
@Config(application = HostApplication.class)
public abstract class ModuleTestBase {
    protected Application app;
    protected Services services;
    protected Backend backend;
    protected final ByteArrayOutputStream backendLog = new ByteArrayOutputStream();
    protected UZWebView webView;

    /** The answers one call got. */
    protected static class Answers implements UZModuleContext.Answer {
        public final List<JSONObject> successes = new CopyOnWriteArrayList<>();
        public final List<JSONObject> errors = new CopyOnWriteArrayList<>();

        @Override
        public void success(JSONObject ret, boolean delete) {
            successes.add(ret);
        }

        @Override
        public void error(JSONObject ret, JSONObject err, boolean delete) {
            errors.add(err);
        }

        public int count() {
            return successes.size() + errors.size();
        }
    }

    @Before
    public void startModule() throws Exception {
        reset(ApiRESTful.class, "apiRESTful");
        reset(PreferenceAppService.class, "preferenceAppService");
        reset(DatabaseHelper.class, "instance");
        app = RuntimeEnvironment.getApplication();
        services = ((HostApplication) app).services;
        backend = new Backend(new PrintStream(backendLog, true));
        backend.start(0);
        new ApiRESTfulDelegate().onApplicationCreate(app, new AppInfo());
        webView = new UZWebView(app);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    protected static void reset(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Calls jsmethod_method with these options, as the start does. */
    protected Answers call(UZModule module, String method, String options) throws Exception {
        Answers answers = new Answers();
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, new UZModuleContext(new JSONObject(options), answers));
        return answers;
    }

    /** How many lines of the back end's log end with the text. */
    protected int logged(String text) {
        int count = 0;
        for (String line : backendLog.toString().split("\n")) {
            if (line.endsWith(text)) {
                count++;
            }
        }
        return count;
    }

    /** Calls, then lets the app run until the call has its first answer. */
    protected Answers answered(UZModule module, String method, String options) throws Exception {
        Answers answers = call(module, method, options);
        services.runUntil(() -> answers.count() > 0, 10000);
        return answers;
    }
}
