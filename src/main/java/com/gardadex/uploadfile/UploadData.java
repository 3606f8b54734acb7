/*
 * Holds the path, type and id of an uploaded file as three plain strings. The setters store values
 * as given, with no checks, and each field reads null until it is set.
 */
package com.gardadex.uploadfile;

/**
 * The file being uploaded, as the listener callbacks report it.
 */
public class UploadData {
    private String file_path;
    private String file_type;
    private String file_id;

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }
}
