/*
 * Android Service that queues uploads from start intents and relays their progress. onCreate
 * builds an UploadManager and registers the service as its listener. Each onStartCommand turns the
 * intent extras into an UploadInfoBean and queues it. Manager callbacks are forwarded to one
 * optional listener set by a bound client. The service stops itself when the manager reports a
 * stop or that all uploads finished.
 */
package com.gardadex.uploadfile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.gardadex.uploadfile.database.bean.UploadInfoBean;
import com.gardadex.uploadfile.interfaces.IUploadFileListener;
import com.gardadex.uploadfile.utils.ULog;

public class UploadFileService extends Service implements IUploadFileListener {


    public static final String TAG = UploadFileService.class.getSimpleName();


    private UploadManager mUploadManager;

    private IUploadFileListener mListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here because Android calls onCreate before any onStartCommand, so the manager is
        // ready for the first task.
        mUploadManager = new UploadManager(this);
        mUploadManager.setUploadListener(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command queues one task. Action type "1" also carries the file id, hashes
        // and url.
        // A sticky restart brings a null intent: there is no task to queue.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        UploadInfoBean uploadInfoBean = new UploadInfoBean();
        String upload_file_path = intent.getStringExtra("file_path");
        String action_type = intent.getStringExtra("action_type");
        uploadInfoBean.setFile_path(upload_file_path);
        uploadInfoBean.setAction_type(action_type);
        // Only the continue action reads the extra fields; other actions leave them unset on the
        // bean.
        if (UploadInfoBean.ACTION_TYPE_CONTINUE.equals(action_type)) {
            String file_id = intent.getStringExtra("file_id");
            String file_md5 = intent.getStringExtra("file_md5");
            String file_sha1 = intent.getStringExtra("file_sha1");
            String file_crc32 = intent.getStringExtra("file_crc32");
            String file_download_url = intent.getStringExtra("url");
            uploadInfoBean.setUrl(file_download_url);
            uploadInfoBean.setFile_id(file_id);
            uploadInfoBean.setFile_crc32(file_crc32);
            uploadInfoBean.setFile_md5(file_md5);
            uploadInfoBean.setFile_sha1(file_sha1);
        }
        mUploadManager.addUploadTask(uploadInfoBean, false);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Start and stop calls come from bound clients, which reach this instance through
     * UploadFileBinder.
     */
    public void startUpload() {
        mUploadManager.startUpload();

    }

    public void pauseUpload() {
        mUploadManager.stopUpload();
    }

    public void stopUpload() {
        mUploadManager.stopUpload();
    }

    /**
     * Only one listener is held, and a new one replaces the old. With null, forwarding stops while
     * manager callbacks keep arriving.
     */
    public void setUploadFileListener(IUploadFileListener listener) {
        mListener = listener;
    }

    @Override
    public void onUploadStart(UploadData uploadData) {
        // Every callback checks for null, since no client may have bound or set a listener yet.
        if (mListener != null) {
            mListener.onUploadStart(uploadData);
        }
    }


    @Override
    public void onUploadProgress(UploadData uploadData, int progress) {
        if (mListener != null) {
            mListener.onUploadProgress(uploadData, progress);
        }
    }

    @Override
    public void onUploadPause() {
        if (mListener != null) {
            mListener.onUploadPause();
        }
    }

    @Override
    public void onUploadStop() {
        if (mListener != null) {
            mListener.onUploadStop();
        }
        // stopSelf runs after the listener is told, whether or not a listener is set. Errors alone
        // do not stop the service.
        this.stopSelf();
    }

    @Override
    public void onUploadError(UploadData uploadData, Exception e) {
        if (mListener != null) {
            mListener.onUploadError(uploadData, e);
        }
    }

    @Override
    public void onUploadAllFinish(UploadResult uploadResult) {
        if (mListener != null) {
            mListener.onUploadAllFinish(uploadResult);
        }
        this.stopSelf();
    }

    @Override
    public void onUploadOneFinish(UploadData uploadData, UploadResult.UploadFileResult uploadResult) {
        if (mListener != null) {
            mListener.onUploadOneFinish(uploadData, uploadResult);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ULog.i(TAG, "onDestroy: 服务终止");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Binder, but every one of them returns this same service.
        return new UploadFileBinder();
    }

    public class UploadFileBinder extends Binder {

        public UploadFileService getService() {
            return UploadFileService.this;
        }
    }
}
