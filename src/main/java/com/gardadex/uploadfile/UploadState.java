/*
 * A snapshot of the current upload: a state code, the file's path, name and size, and the bytes
 * sent so far. Each field is a plain value with a getter and setter. Nothing checks them here, so
 * uploadedBytes is not bounded by file_size.
 */
package com.gardadex.uploadfile;

/**
 * Where the current file stands: state -2 not started, 1 uploading, -1 stopped.
 */
public class UploadState {
    /**
     * An unset state reads 0, which is none of the listed codes.
     */
    private int state;
    private String file_path;
    private String file_name;
    private long file_size;
    private long uploadedBytes;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public void setUploadedBytes(long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
    }
}
