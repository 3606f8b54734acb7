/*
 * Holds six plain strings of server settings, set and read through getters and setters that do no
 * checks or conversion.
 */
package com.gardadex.uploadfile;

/**
 * 服务器端配置信息
 */

public class UploadConfig {


    /**
     * The five path-like fields start as empty strings, so each getter returns "" until its setter
     * is called.
     */
    private String mPartSizePath = "";
    private String mFileIdPath = "";
    private String mSuccessUploadPartPath = "";
    private String mPartSignPath = "";
    private String mIsFileSuccessUpload = "";
    /**
     * Unlike the other fields, the host has no initialiser and stays null until it is set.
     */
    private String mUploadHost;


    public String getmPartSizePath() {
        return mPartSizePath;
    }

    public void setmPartSizePath(String mPartSizePath) {
        this.mPartSizePath = mPartSizePath;
    }

    public String getmFileIdPath() {
        return mFileIdPath;
    }

    public void setmFileIdPath(String mFileIdPath) {
        this.mFileIdPath = mFileIdPath;
    }

    public String getmSuccessUploadPartPath() {
        return mSuccessUploadPartPath;
    }

    public void setmSuccessUploadPartPath(String mSuccessUploadPartPath) {
        this.mSuccessUploadPartPath = mSuccessUploadPartPath;
    }

    public String getmPartSignPath() {
        return mPartSignPath;
    }

    public void setmPartSignPath(String mPartSignPath) {
        this.mPartSignPath = mPartSignPath;
    }

    public String getmIsFileSuccessUpload() {
        return mIsFileSuccessUpload;
    }

    public void setmIsFileSuccessUpload(String mIsFileSuccessUpload) {
        this.mIsFileSuccessUpload = mIsFileSuccessUpload;
    }

    public String getmUploadHost() {
        return mUploadHost;
    }

    public void setmUploadHost(String mUploadHost) {
        this.mUploadHost = mUploadHost;
    }
}
