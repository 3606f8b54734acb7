/*
 * Checks what the delegate's application start leaves behind in HTTP mode, and that the preference
 * store writes items to disk in a form that hides their names and values while reading them back,
 * removing and clearing them.
 */
package com.gardadex.apirestful;

import android.content.Context;

import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.ApiRESTful.PreferenceAppService;
import com.gardadex.uploadfile.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ModuleTestBase {

    @Test
    public void applicationCreateMakesTheHttpModeInstanceWithTheDelegatesSettings() {
        // The no-argument getter returns the instance the delegate made in setup; in HTTP mode no
        // service starts and both upload paths stay empty.
        ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();
        assertEquals("x-hz-", apiRESTful.getHeadersPrefix());
        assertFalse(apiRESTful.isAutoToWs());
        assertEquals("/session/init", apiRESTful.getSessionInitPath());
        assertNull("HTTP mode starts no service", shadowOf(app).getNextStartedService());
        assertEquals("", UploadManager.GET_PART_SIZE_PATH);
        assertEquals("", UploadManager.POST_IS_FILE_SUCCESS_UPLOAD);

        // Once the instance is destroyed, getApiRESTful(app, false) builds a new one that accepts
        // and reports a model URL.
        apiRESTful.destroy();
        ApiRESTful again = ApiRESTful.getApiRESTful(app, false);
        again.setModelUrl("http://h.test");
        assertEquals("http://h.test", again.getModelUrl());
    }

    @Test
    public void preferencesAreStoredEncryptedAndReadBackRemovedAndCleared() {
        PreferenceAppService prefs = PreferenceAppService.getInstance();
        // Clearing first means the size check below counts only this test's two items.
        prefs.clearAllItem();
        prefs.setItem("color", "blue");
        prefs.setItemAndroid("session_id", "abc123");
        assertEquals("blue", prefs.getItem("color"));
        assertEquals("abc123", prefs.getItemAndroid("session_id"));

        // Reads the raw preference file: neither entry's name nor its value may contain the plain
        // text.
        Map<String, ?> file = app.getSharedPreferences(PreferenceAppService.HTTP_DATA, Context.MODE_PRIVATE).getAll();
        assertEquals(2, file.size());
        for (Map.Entry<String, ?> entry : file.entrySet()) {
            assertFalse(entry.getKey().contains("color") || entry.getKey().contains("session_id"));
            assertFalse(String.valueOf(entry.getValue()).contains("blue") || String.valueOf(entry.getValue()).contains("abc123"));
        }

        prefs.removeItem("color");
        // A removed item reads back as "0", not null, and the other item is left untouched.
        assertEquals("0", prefs.getItem("color"));
        assertEquals("abc123", prefs.getItemAndroid("session_id"));
        prefs.clearAllItem();
        assertTrue(prefs.getALL().isEmpty());
    }
}
