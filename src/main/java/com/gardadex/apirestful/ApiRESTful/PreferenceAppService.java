/*
 * A process-wide key-value store on one private SharedPreferences file, set up once through init
 * and reached through getInstance. On API 18 and above, both key and value are encrypted with a
 * new DESede LocalEncrpUtils and Base64-encoded before storage, and reads encrypt the requested
 * key the same way to find the stored name. Below API 18, entries are stored as given.
 * setItemAndroid and getItemAndroid also wrap values as JSON strings with Gson, so each of the two
 * pairs must be used with its own partner. getALL gives every read, write and removal a view of
 * the current entries.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

public class PreferenceAppService {
    private static final String TAG = PreferenceAppService.class.getSimpleName();
    /**
     * Name of the SharedPreferences file that every method opens.
     */
    public static final String HTTP_DATA = "se";
    private Context context;

    private PreferenceAppService(Context context) {
        this.context = context;
    }

    private static PreferenceAppService preferenceAppService;

    /**
     * Only the first call's Context is kept, and later calls are ignored.
     */
    public synchronized static void init(Context cxt) {
        if (preferenceAppService == null) {
            preferenceAppService = new PreferenceAppService(cxt);
        }
    }

    /**
     * Before init, this prints a stack trace and returns null instead of throwing.
     */
    public static PreferenceAppService getInstance() {
        if (preferenceAppService == null) {
            try {
                throw new EncrypException("please init first!");
            } catch (EncrypException e) {
                e.printStackTrace();
            }
        }
        return preferenceAppService;
    }

    public void setItemAndroid(String key, String value) {
        // A null value writes nothing and leaves any existing entry unchanged.
        if (value == null) {
            return;
        }
        Gson gson = new Gson();
        // Gson turns the string into a quoted JSON literal: ab"c becomes "ab\"c", which
        // getItemAndroid parses back.
        value = gson.toJson(value);
        SharedPreferences preferences = context.getSharedPreferences(HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils localEncrpUtils = new LocalEncrpUtils();
            localEncrpUtils.init(LocalEncrpUtils.ALGORIGHM_DES);
            // Encryption is deterministic, so the same plain key always maps to the same stored
            // name, and a second write replaces the first.
            try {
                key = localEncrpUtils.encryptBase64String(key);
                value = localEncrpUtils.encryptBase64String(value);
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing half-encrypted is stored.
                return;
            }
            editor.putString(key, value);
        } else {
            editor.putString(key, value);
        }
        // Every other existing entry is put back unchanged. The current key, which already holds
        // its stored form here, is skipped, because its old value would be put after the new one
        // and would win, undoing the write.
        Map<String, String> svMap = getALL();
        if (svMap == null) {
            editor.commit();
        } else {
            for (String mKey : svMap.keySet()) {
                if (!mKey.equals(key)) {
                    editor.putString(mKey, svMap.get(mKey));
                }
            }
            editor.commit();
        }

    }

    /**
     * Same flow as setItemAndroid, but it stores the value as given, with no JSON wrapping and no
     * null check; read it back with getItem.
     */
    public void setItem(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils localEncrpUtils = new LocalEncrpUtils();
            localEncrpUtils.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                key = localEncrpUtils.encryptBase64String(key);
                value = localEncrpUtils.encryptBase64String(value);
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing half-encrypted is stored.
                return;
            }
            editor.putString(key, value);
        } else {
            editor.putString(key, value);
        }
        Map<String, String> svMap = getALL();
        if (svMap == null) {
            editor.commit();
        } else {
            for (String mKey : svMap.keySet()) {
                if (!mKey.equals(key)) {
                    editor.putString(mKey, svMap.get(mKey));
                }
            }
            editor.commit();
        }

    }

    public String getItemAndroid(String key) {
        // This is the default for a missing key. "0" is valid JSON, so Gson parses it to the
        // string 0.
        String value = "0";
        Map<String, String> svMap = getALL();
        if (svMap == null) {
            Gson gson = new Gson();
            return gson.fromJson(value, String.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils localEncrpUtils = new LocalEncrpUtils();
            localEncrpUtils.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                // Lookup works by encrypting the plain key, matching it to the stored encrypted
                // name, and then decrypting that entry's value.
                key = localEncrpUtils.encryptBase64String(key);
                if (svMap.get(key) != null) {
                    value = svMap.get(key);
                    value = localEncrpUtils.decryptBase64String(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (svMap.get(key) != null) {
                value = svMap.get(key);
            }
        }
        Gson gson = new Gson();
        // Removes the JSON quoting that setItemAndroid added.
        return gson.fromJson(value, String.class);
    }

    public String getItem(String key) {
        // Returned as-is when the store or the key is absent.
        String value = "0";
        Map<String, String> svMap = getALL();
        if (svMap == null) {
            return value;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils localEncrpUtils = new LocalEncrpUtils();
            localEncrpUtils.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                key = localEncrpUtils.encryptBase64String(key);
                if (svMap.get(key) != null) {
                    value = svMap.get(key);
                    value = localEncrpUtils.decryptBase64String(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (svMap.get(key) != null) {
                value = svMap.get(key);
            }
        }
        return value;
    }

    /**
     * Returns true only when the key was found; the result of commit is not reported.
     */
    public boolean removeItem(String key) {
        boolean removeResult = false;
        SharedPreferences preferences = context.getSharedPreferences(HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, String> svMap = getALL();
        if (svMap == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LocalEncrpUtils localEncrpUtils = new LocalEncrpUtils();
            localEncrpUtils.init(LocalEncrpUtils.ALGORIGHM_DES);
            try {
                key = localEncrpUtils.encryptBase64String(key);
                for (String mKey : svMap.keySet()) {
                    if (mKey.equals(key)) {
                        editor.remove(key);
                        removeResult = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            for (String mKey : svMap.keySet()) {
                if (mKey.equals(key)) {
                    editor.remove(key);
                    removeResult = true;
                }
            }
        }
        editor.commit();
        return removeResult;
    }

    /**
     * Empties the whole file, including entries not written by this class, and returns commit's
     * success flag.
     */
    public boolean clearAllItem() {
        SharedPreferences preferences = context.getSharedPreferences(HTTP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * The cast to a String map is unchecked and holds only while every value in the file is a
     * String, as every writer here stores with putString. Any exception gives null, which each
     * caller treats as a store with no entries.
     */
    public Map<String, String> getALL() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(HTTP_DATA, Context.MODE_PRIVATE);
            return (Map<String, String>) sharedPreferences.getAll();
        } catch (Exception e) {
            Log.i(TAG, "数据为空");
            return null;
        }
    }

}
