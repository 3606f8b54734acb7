/*
 * Routes upload events from the upload library to script callbacks registered per upload id.
 * addUploadTask maps a file path to a fresh random pid, and on() stores a UZModuleContext for that
 * pid under one of three event types. The shared listener, handed out by getListener, looks up the
 * pid by the file path of each upload event, builds a small JSON payload and calls emit. emit
 * finds the context for that pid and type and calls success or error on it. A pid must therefore
 * be registered through addUploadTask before its uploads start, or their events find no pid and
 * are ignored.
 */
package com.gardadex.apirestful;

import android.app.Activity;

import com.gardadex.uploadfile.UploadData;
import com.gardadex.uploadfile.UploadResult;
import com.gardadex.uploadfile.interfaces.IUploadFileListener;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {
	public static final String HANDLER_TYPE_SUCCESS = "success";
	public static final String HANDLER_TYPE_PROGRESS = "progress";
	public static final String HANDLER_TYPE_ERROR = "error";

	private static APIManager mInstance;
	private WeakReference<Activity> mActivity;
	/**
	 * One listener serves every upload. Events are told apart only by the file path in UploadData.
	 */
	private IUploadFileListener listener = new IUploadFileListener() {

		@Override
		public void onUploadStart(UploadData data) {

		}

		@Override
		public void onUploadProgress(UploadData uploadData, int progress) {
			String file_path = uploadData.getFile_path();
			String file_type = uploadData.getFile_type();
			String file_id = uploadData.getFile_id();
			// The pid is looked up by file path, so two tasks for the same path share the pid set
			// by the later addUploadTask call.
			String pid = pids.get(file_path);
			if (pid != null) {
				if (!pid.equals("")) {
					// 结构【file_id file_type progress】
					JSONObject jo = new JSONObject();
					try {
						jo.put("file_type", file_type);
						jo.put("file_id", file_id);
						jo.put("progress", progress);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Progress goes through the JSONObject form of emit, which calls success even
					// for progress events.
					emit(pid, APIManager.HANDLER_TYPE_PROGRESS, jo);
				}
			}
		}

		@Override
		public void onUploadPause() {

		}

		@Override
		public void onUploadStop() {
		}

		@Override
		public void onUploadAllFinish(UploadResult uploadResult) {

		}

		@Override
		public void onUploadOneFinish(UploadData uploadData, UploadResult.UploadFileResult result) {
			String file_path = uploadData.getFile_path();
			String file_type = uploadData.getFile_type();
			String file_id = uploadData.getFile_id();
			String url = result.getUrl();
			String pid = pids.get(file_path);
			if (pid != null) {
				// Success sends the URL. Failure takes its message from the result's exception and
				// is sent as an error event.
				if (result.isSuccess()) {
					// 结构【file_id url type】
					JSONObject jo = new JSONObject();
					try {
						jo.put("file_id", file_id);
						jo.put("file_type", file_type);
						jo.put("url", url);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					emit(pid, APIManager.HANDLER_TYPE_SUCCESS, jo);
				} else {
					// 结构【file_id msg type】
					JSONObject jo = new JSONObject();
					String msg = result.getException().getMessage();
					try {
						jo.put("file_id", file_id);
						jo.put("file_type", file_type);
						jo.put("msg", msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					emit(pid, APIManager.HANDLER_TYPE_ERROR, jo);
				}
			}
		}

		@Override
		public void onUploadError(UploadData uploadData, Exception e) {
			String file_path = uploadData.getFile_path();
			String file_id = uploadData.getFile_id();
			String file_type = uploadData.getFile_type();
			String msg = e.getMessage();
			String pid = pids.get(file_path);
			if (pid != null) {
				// 结构【file_id msg type】
				JSONObject jo = new JSONObject();
				try {
					jo.put("file_id", file_id);
					jo.put("file_type", file_type);
					jo.put("msg", msg);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				emit(pid, APIManager.HANDLER_TYPE_ERROR, jo);
			}
		}
	};

	/**
	 * Keyed by pid, one map per event type. Entries stay after firing and are removed only by
	 * off().
	 */
	private Map<String, UZModuleContext> mOnUploadSuccessCallbacks = new HashMap<>();
	private Map<String, UZModuleContext> mOnUploadProgressCallbacks = new HashMap<>();
	private Map<String, UZModuleContext> mOnUploadErrorCallbacks = new HashMap<>();
	/**
	 * Maps a file path to the pid returned by addUploadTask.
	 */
	private Map<String, String> pids = new HashMap<>();

	public static APIManager getInstance() {
		if (mInstance == null) {
			synchronized (APIManager.class) {
				if (mInstance == null) {
					mInstance = new APIManager();
				}
			}
		}
		return mInstance;
	}

	public IUploadFileListener getListener() {
		return listener;
	}

	public String addUploadTask(String file_path) {
		String pid = getPid();
		// Re-adding the same file path overwrites its pid, so events for that path then go to the
		// new pid only.
		pids.put(file_path, pid);
		return pid;
	}

	public static String getPid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * This form parses the text first; when parsing fails, null is passed to success.
	 */
	public void emit(String pid, String type, String jsonString) {
		UZModuleContext uzContext = null;
		if (type.equals(HANDLER_TYPE_SUCCESS)) {
			uzContext = mOnUploadSuccessCallbacks.get(pid);
		} else if (type.equals(HANDLER_TYPE_PROGRESS)) {
			uzContext = mOnUploadProgressCallbacks.get(pid);
		} else if (type.equals(HANDLER_TYPE_ERROR)) {
			uzContext = mOnUploadErrorCallbacks.get(pid);
		}
		if (uzContext != null) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Even an error-type event is delivered through success in this form.
			uzContext.success(jsonObject, false);
		}
	}

	public void emit(String pid, String type, JSONObject jsonObject) {
		UZModuleContext uzContext = null;
		if (type.equals(HANDLER_TYPE_SUCCESS)) {
			uzContext = mOnUploadSuccessCallbacks.get(pid);
		} else if (type.equals(HANDLER_TYPE_PROGRESS)) {
			uzContext = mOnUploadProgressCallbacks.get(pid);
		} else if (type.equals(HANDLER_TYPE_ERROR)) {
			uzContext = mOnUploadErrorCallbacks.get(pid);
		}
		if (uzContext != null) {
			// Errors pass the same object as both arguments of error(); progress and success go
			// through success().
			if (type.equals(HANDLER_TYPE_ERROR)) {
				uzContext.error(jsonObject, jsonObject, false);
			} else {
				uzContext.success(jsonObject, false);
			}
		}
	}

	/**
	 * Returns false only for an unknown type, and then nothing is stored. A second call for the
	 * same pid and type replaces the earlier context.
	 */
	public boolean on(String type, String pid, UZModuleContext uzModuleContext) {
		if (type.equals(HANDLER_TYPE_ERROR)) {
			mOnUploadErrorCallbacks.put(pid, uzModuleContext);
		} else if (type.equals(HANDLER_TYPE_PROGRESS)) {
			mOnUploadProgressCallbacks.put(pid, uzModuleContext);
		} else if (type.equals(HANDLER_TYPE_SUCCESS)) {
			mOnUploadSuccessCallbacks.put(pid, uzModuleContext);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * "pid" drops all three callbacks for one pid, "all" clears every callback, and "progress",
	 * "success" or "error" drops that callback of the pid. Any other type does nothing.
	 */
	public void off(String type, String pid) {
		if (type.equals("pid")) {
			try {
				mOnUploadErrorCallbacks.remove(pid);
				mOnUploadProgressCallbacks.remove(pid);
				mOnUploadSuccessCallbacks.remove(pid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type.equals("all")) {
			mOnUploadProgressCallbacks.clear();
			mOnUploadSuccessCallbacks.clear();
			mOnUploadErrorCallbacks.clear();
		} else if (type.equals(HANDLER_TYPE_PROGRESS)) {
			mOnUploadProgressCallbacks.remove(pid);
		} else if (type.equals(HANDLER_TYPE_SUCCESS)) {
			mOnUploadSuccessCallbacks.remove(pid);
		} else if (type.equals(HANDLER_TYPE_ERROR)) {
			mOnUploadErrorCallbacks.remove(pid);
		}
	}
}
