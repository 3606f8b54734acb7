/*
 * Callbacks for an upload run: per-file start, progress and finish, the finish of the whole batch
 * with its UploadResult, per-file errors, and stop and pause.
 */
package com.gardadex.uploadfile.interfaces;

import com.gardadex.uploadfile.UploadData;
import com.gardadex.uploadfile.UploadResult;

public interface IUploadFileListener {
    void onUploadStart(UploadData uploadData);

    void onUploadProgress(UploadData uploadData, int progress);

    void onUploadOneFinish(UploadData uploadData, UploadResult.UploadFileResult uploadFileResult);

    void onUploadAllFinish(UploadResult uploadResult);

    void onUploadError(UploadData uploadData, Exception e);

    void onUploadStop();

    void onUploadPause();
}
