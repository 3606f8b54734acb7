/*
 * Application hook for the upload module's host. At application creation it obtains the ApiRESTful
 * instance with the application context and sets its card id, header prefix and automatic switch
 * flag, then assigns the static UploadManager path fields. The activity resume, pause and finish
 * hooks do nothing.
 */
package com.gardadex.apirestful;

import android.app.Activity;
import android.content.Context;

import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.uploadfile.UploadManager;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class ApiRESTfulDelegate extends ApplicationDelegate {
	private static final String TAG = "ApiRESTfulDelegate";

	public ApiRESTfulDelegate() {
		ALog.d(TAG, "ApiRESTfulDelegate construct");
	}

	@Override
	public void onApplicationCreate(Context context, AppInfo appInfo) {
		ALog.d(TAG, "onApplicationCreate: ApiRESTfulDelegate application create ");
		// The application context is used so the instance does not hold any activity.
		ApiRESTful apiRESTful = ApiRESTful.getApiRESTful(context.getApplicationContext(), false);
		String cardId = "YOUR_CARD_ID";
		apiRESTful.setCardId(cardId);
		apiRESTful.setHeadersPrefix("x-hz-");
		apiRESTful.setAutoToWs(false);

		// These are static fields, so these assignments apply process-wide to every UploadManager
		// use after application creation.
		UploadManager.GET_PART_SIZE_PATH = "";
		UploadManager.GET_FILE_ID = "";
		UploadManager.GET_SUCCESS_UPLOAD_PART_INFO = "";
		UploadManager.GET_PART_SIGN = "";
		UploadManager.POST_IS_FILE_SUCCESS_UPLOAD = "";
	}

	@Override
	public void onActivityResume(Activity activity, AppInfo info) {
	}

	@Override
	public void onActivityPause(Activity activity, AppInfo info) {
	}

	@Override
	public void onActivityFinish(Activity activity, AppInfo info) {
	}
}
