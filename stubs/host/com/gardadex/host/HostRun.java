package com.gardadex.host;

import android.media.MediaMetadataRetriever;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.gardadex.apirestful.ApiRESTfulDelegate;
import com.gardadex.apirestful.HzApiRESTful;
import com.gardadex.apirestful.HzUpload;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine's part, under Robolectric: creates the application, calls the delegate as the engine
 * does at start, then reads the calls file line by line. "Module method {options}" calls
 * jsmethod_method of that module (one instance each); "wait ms" lets the app run; "#" starts a
 * comment. "$name" in the options stands for the value of name in the latest answer that had
 * one. Every answer is printed as it comes: "Module.method success|error {json}".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostRun {
    static final String CALLS_FILE = "host.calls";
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Test
    public void run() throws Exception {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        Services services = app.services;
        new ApiRESTfulDelegate().onApplicationCreate(app, new AppInfo());
        UZWebView webView = new UZWebView(app);
        Map<String, UZModule> modules = Map.of("HzApiRESTful", new HzApiRESTful(webView), "HzUpload", new HzUpload(webView));
        for (String line : Files.readAllLines(Paths.get(System.getProperty(CALLS_FILE)))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            if (call[0].equals("wait")) {
                services.runFor(Long.parseLong(call[1]));
                continue;
            }
            String name = call[0] + "." + (call.length > 1 ? call[1] : "");
            UZModule module = modules.get(call[0]);
            try {
                JSONObject options = new JSONObject(substitute(call.length > 2 ? call[2] : "{}"));
                readVideo(options.optString("videoFilePath"));
                module.getClass().getMethod("jsmethod_" + call[1], UZModuleContext.class)
                        .invoke(module, new UZModuleContext(options, answer(name)));
            } catch (InvocationTargetException e) {
                System.out.println("host: " + name + " threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("host: cannot call " + line.trim() + ": " + e);
            }
        }
        services.runFor(1000);
    }

    /**
     * Robolectric's media retriever reads no file and answers only what is registered. Here the file
     * is read as Android would, with metadata-extractor: an MP4 or QuickTime video's duration is
     * registered in milliseconds, and a path that cannot be read as a video is refused, as Android's
     * setDataSource does.
     */
    private static void readVideo(String path) {
        String duration = null;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(path));
            Mp4Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
            QuickTimeDirectory mov = metadata.getFirstDirectoryOfType(QuickTimeDirectory.class);
            if (mp4 != null) {
                duration = String.valueOf(mp4.getLong(Mp4Directory.TAG_DURATION) * 1000 / mp4.getLong(Mp4Directory.TAG_TIME_SCALE));
            } else if (mov != null) {
                duration = String.valueOf(mov.getLong(QuickTimeDirectory.TAG_DURATION) * 1000 / mov.getLong(QuickTimeDirectory.TAG_TIME_SCALE));
            }
        } catch (ImageProcessingException | IOException | MetadataException e) {
            // Not a video that can be read: refused below.
        }
        if (duration == null) {
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("cannot read a video at " + path));
        } else {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        }
    }

    private String substitute(String options) {
        Matcher matcher = VARIABLE.matcher(options);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(sb).toString();
    }

    private UZModuleContext.Answer answer(String name) {
        return new UZModuleContext.Answer() {
            @Override
            public void success(JSONObject ret, boolean delete) {
                print(name + " success ", ret);
            }

            @Override
            public void error(JSONObject ret, JSONObject err, boolean delete) {
                print(name + " error ", err);
            }
        };
    }

    private synchronized void print(String prefix, JSONObject json) {
        System.out.println(prefix + json);
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.optString(key));
            }
        }
    }
}
