/*
 * Collects the outcome of a multi-file upload: the UploadInfoBean inputs, one UploadFileResult per
 * file, and an overall flag that any failed file result overrides.
 */
package com.gardadex.uploadfile;

import com.gardadex.uploadfile.database.bean.UploadInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadResult {
    private boolean isAllSuccess;


    private List<UploadInfoBean> uploadFileList = new ArrayList<>();
    private List<UploadFileResult> uploadFileResultList = new ArrayList<>();

    /**
     * Returns false as soon as any file result is unsuccessful; otherwise it falls back to the
     * stored flag, so an empty list or a list of successes still reports false until
     * setAllSuccess(true) is called.
     */
    public boolean isAllSuccess() {
        for (UploadFileResult fileResult : uploadFileResultList) {
            if (!fileResult.isSuccess()) {
                return false;
            }
        }
        return isAllSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        isAllSuccess = allSuccess;
    }

    public List<UploadInfoBean> getUploadFileList() {
        return uploadFileList;
    }

    public void setUploadFileList(List<UploadInfoBean> uploadFileList) {
        this.uploadFileList = uploadFileList;
    }

    public List<UploadFileResult> getUploadFileResultList() {
        return uploadFileResultList;
    }

    public void setUploadFileResultList(List<UploadFileResult> uploadFileResultList) {
        this.uploadFileResultList = uploadFileResultList;
    }


    /**
     * Result for one file: url starts empty and isSuccess false until set, errorPart holds maps
     * from an Integer key to an Exception, and exception holds one separate Exception.
     */
    public static class UploadFileResult {
        private String url = "";
        private boolean isSuccess = false;
        private List<Map<Integer, Exception>> errorPart = new ArrayList<>();
        private Exception exception;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public List<Map<Integer, Exception>> getErrorPart() {
            return errorPart;
        }

        public void setErrorPart(List<Map<Integer, Exception>> errorPart) {
            this.errorPart = errorPart;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }


}
