/*
 * Static helpers that share no state. They split paths into name and extension and look up MIME
 * types with Android's MimeTypeMap. They also hex-encode bytes, pick and create a temp directory
 * on external storage or in internal files, and delete files. The File overloads pass the path to
 * the String versions.
 */
package com.gardadex.uploadfile.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileTool {
    private static final String TAG = FileTool.class.getSimpleName();

    /**
     * 获取文件扩展名,不带.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // Takes the text after the last dot only when a dot exists and is not the final
            // character. For example, "b.tar.gz" gives "gz". Otherwise the input comes back
            // unchanged: "notes" gives "notes" and "x." gives "x.".
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    public static String getExtensionName(File file) {
        return getExtensionName(file.getAbsolutePath());
    }

    /**
     *【 获得带有扩展名的文件名 】
     */
    public static String getFileNameWithEx(String filePath) {
        StringBuilder buffer = new StringBuilder(filePath);
        // lastIndexOf returns -1 when there is no slash, so +1 makes the substring start at 0 and
        // the whole string is returned. For example, "/sdcard/a.jpg" gives "a.jpg".
        String fileName = buffer.substring(buffer.lastIndexOf("/") + 1);

        return fileName;
    }

    public static String getFileNameWithEx(File file) {
        return getFileNameWithEx(file.getPath());
    }

    /**
     * 【获取不带扩展名的文件名 】
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Cuts at the last dot, so "photo.big.jpg" gives "photo.big". A name with no dot is
            // returned as is.
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    public static String getMimeTypeFromExtension(String fileExtension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

    public static String getMimeTypeFromFilePath(String filePath) {
        // MimeTypeMap returns null for an extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtensionName(filePath));
    }

    public static String getMimeTypeFromFile(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtensionName(file));
    }

    public static long getFileSize(File file) {
        // Both missing paths and directories give 0, so 0 alone does not mean an empty file.
        if (file.exists() && file.isFile()) {
            return file.length();
        } else {
            return 0;
        }
    }

    /**
     * 字节数组转为16进制字符串形式
     *
     * @param src 字节数组
     */
    public static String byteArrayToHexString(byte[] src) {
        String stmp;
        StringBuilder sb = new StringBuilder("");
        // A null or empty array gives null, not an empty string.
        if (src != null && src.length > 0) {
            for (int n = 0; n < src.length; n++) {
                // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes "ff". Single
                // digits get a leading "0", so 10 becomes "0a".
                stmp = (Integer.toHexString(src[n] & 0XFF));
                sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     *【 判断是否有SD卡】
     */
    public static boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; other states, such as read-only mounts, give false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取应用包名后缀, 例如包名com.example.video,获取到的是video.
     */
    public static String getDefaultAppName(Context context) {
        String packageName = context.getPackageName();
        // With no dot, index is -1, and the +1 makes the whole package name come back.
        int index = packageName.lastIndexOf(".");

        return packageName.substring(index + 1);
    }

    /**
     * 初始化应用储存路径
     */
    public static File getAppTempFileDefaultDir(Context context) {
        return getAppTempFileDefaultDir(null, context);
    }

    /**
     * 初始化应用储存路径
     */
    public static File getAppTempFileDefaultDir(String appName, Context context) {
        // A null or empty appName falls back to the last segment of the package name.
        if (appName == null || appName.equals("")) {
            appName = getDefaultAppName(context);
        }
        String appNameFilePath;

        // External storage gives <external root>/<appName>/temp. Internal storage gives <files
        // dir>/temp, which ignores appName.
        if (hasSdcard()) {
            appNameFilePath = Environment.getExternalStorageDirectory()
                            + File.separator+appName+ File.separator+"temp";
        } else {
            appNameFilePath = context.getFilesDir().getPath()+ File.separator+ "temp";
        }

        File appNameFile = new File(appNameFilePath);
        // Also runs when the path exists as a plain file. A failed mkdirs is only logged and the
        // File is still returned, so callers cannot assume the directory exists.
        if (!appNameFile.exists() || !appNameFile.isDirectory()) {
            boolean isSucuess = appNameFile.mkdirs();
            if(!isSucuess) {
                Log.e(TAG, "getAppTempFileDefaultDir: 创建文件夹失败"+appNameFilePath);
            }
        }

        return appNameFile;
    }

    public static void deleteFile(String filePath) {
        deleteFile(new File(filePath));
    }

    public static void deleteFile(File file) {
        // Only regular files are deleted; missing paths and directories are skipped without a
        // message.
        if (file.exists() && file.isFile()) {
            boolean isSuccess = file.delete();
            if(!isSuccess) {
                Log.e(TAG, "deleteFile: 删除文件失败");
            }
        }
    }

    public static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Recursion deletes only files, so the directory tree itself is left in place.
        if (file.isFile()) {
            deleteFile(file);
        } else {
            File[] children = file.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (children == null) {
                return;
            }
            for (File f : children) {
                deleteFiles(f);
            }
        }
    }
}
