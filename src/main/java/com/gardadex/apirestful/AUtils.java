/*
 * Helper routines for the upload module: building success and error JSON replies, splitting a
 * base64 data URL into its header and payload, writing a decoded payload to a file in the cache
 * directory, and reading a video's duration. A typical path is decodeBase64Url to get the header
 * and data, then saveBase64TempFile with both, where getExtension takes the file suffix from the
 * header.
 */
package com.gardadex.apirestful;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AUtils {
	public static final int ERROR_CODE_API = 0;
	public static final int ERROR_CODE_JS = 1;
	private static final String TAG = "AUtils";
	public static final String ERROR_MSG_JSON_DECODE = "JSON decode error";

	static public JSONObject createErrorJO(int error_code, String error_msg, String status_text, String body) {
		// The numeric code is turned into text so both overloads produce the same JSON shape.
		return createErrorJO(String.valueOf(error_code), error_msg, status_text, body);
	}

	static public JSONObject createErrorJO(String error_code, String error_msg, String status_text, String body) {
		JSONObject errorBack = null;
		try {
			errorBack = new JSONObject();
			// error_code and error_msg are left out when null, while status_text and body are
			// always present, with null turned into an empty string.
			if (error_code != null) {
				errorBack.put("error_code", error_code);
			}
			if (error_msg != null) {
				errorBack.put("error_msg", error_msg);
			}
			errorBack.put("status_text", status_text == null ? "" : status_text);
			errorBack.put("body", body == null ? "" : body);
		} catch (JSONException e) {
			e.printStackTrace();
			ALog.e(TAG, "createErrorJO:  put object error");
			// On failure an empty object is returned, so callers never get null.
			errorBack = new JSONObject();
		}
		return errorBack;
	}

	/**
	 * 根据传来的success_msg 返回一个json数据
	 */
	public static JSONObject createSuccessJO(String success_msg) {
		JSONObject successBack = null;
		try {
			// The object is assigned before put, so an exception still returns an empty object,
			// not null.
			successBack = new JSONObject();
			successBack.put("success_msg", success_msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return successBack;
	}

	public static String getExtension(String baseUrlDataStr) {
		// 例如 data:audio/mpeg;base64 取 / 与 ; 之间的部分
		int slashIndex = baseUrlDataStr.indexOf("/");
		int semicolonIndex = baseUrlDataStr.indexOf(";");
		// Without a slash, slashIndex is -1 and the result starts at index 0. Without a semicolon,
		// or with it before the slash, substring throws.
		return baseUrlDataStr.substring(slashIndex + 1, semicolonIndex);
	}

	public static String getExtension(byte[] baseUrlData) {
		// The bytes are read with the platform default charset.
		String baseUrlDataStr = new String(baseUrlData);
		return getExtension(baseUrlDataStr);
	}

	/**
	 * 将Base64数据保存为临时文件
	 * 
	 * @return 文件对象，失败时为null
	 */
	public static File saveBase64TempFile(String base64Str, String extensionData, Context context) {
		// Not the upload temp dir: UploadManager empties that after each file, while this one may
		// still wait in the queue.
		File dir = context.getCacheDir();
		File saveFile = null;
		// The long millisecond value and the random int are added as numbers before the text is
		// joined. For example 1000 plus 5 gives "1005.mpeg" for an mpeg header, not "10005.mpeg".
		String fileName = System.currentTimeMillis() + new Random().nextInt(1024) + "." + getExtension(extensionData);
		saveFile = new File(dir, fileName);
		// An existing file of that name is kept and then overwritten by the write below.
		if (!saveFile.exists()) {
			try {
				boolean isSuccess = saveFile.createNewFile();
				if (!isSuccess) {
					ALog.e(TAG, "create file error path:" + saveFile.getAbsolutePath());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		byte[] base64;
		try {
			base64 = Base64.decode(base64Str, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Text that is not base64: the empty file made above is not kept.
			saveFile.delete();
			return null;
		}
		if (base64 == null) {
			return null;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			fos.write(base64, 0, base64.length);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write returns null but leaves the partly written file in the cache
			// directory.
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		ALog.d(TAG, "saveBase64TempFile: path:" + saveFile.getPath());
		return saveFile;
	}

	/**
	 * 数据属性key为：extensionData 逗号之前的部分
	 * 数据属性key为：base64 逗号之后的数据
	 * 
	 * @return 没有逗号时为null
	 */
	public static Map<String, String> decodeBase64Url(String base64Url) {
		Map<String, String> infoMap = null;
		// Only the first comma splits the text. For example "data:image/png;base64,xyz" gives
		// extensionData "data:image/png;base64" and base64 "xyz".
		int dataAndBase64SpecIndex = base64Url.indexOf(",");
		if (dataAndBase64SpecIndex == -1) {
			return infoMap;
		}
		String extensionData = base64Url.substring(0, dataAndBase64SpecIndex);
		String base64 = base64Url.substring(dataAndBase64SpecIndex + 1, base64Url.length());
		infoMap = new HashMap<String, String>();
		infoMap.put("extensionData", extensionData);
		infoMap.put("base64", base64);
		return infoMap;
	}

	/**
	 * 获取视频文件的播放时长，获取单位为毫秒
	 * 
	 * @param videoFilePath
	 *            视频文件路径
	 * @return 小于0时表示有错误
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static long getVideoDuration(String videoFilePath) {
		// Returns -1 when the source cannot be opened or has no duration. The retriever is released
		// on both paths.
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		try {
			retr.setDataSource(videoFilePath);
		} catch (Exception e) {
			release(retr);
			return -1;
		}
		String value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		release(retr);
		// A duration that is not a whole number makes parseLong throw NumberFormatException.
		return value == null ? -1 : Long.parseLong(value);
	}

	// release() declares IOException from API 29 on.
	private static void release(MediaMetadataRetriever retr) {
		try {
			retr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
