/*
 * Holds the state of one chunked file upload: the source file and its metadata and hashes, how it
 * is split into part_sum parts of part_size bytes, and which parts are current or already done.
 * getPartLength derives the byte count of the current part from part_number, part_size, part_sum
 * and file_size and caches it in part_length. The static overload does the same arithmetic for any
 * part without touching fields. Collections are stored and returned by reference, so callers share
 * them with this object.
 */
package com.gardadex.uploadfile;

import com.gardadex.uploadfile.utils.FileTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UploadInfo {
    private static final String DEFAULT_MANAGE_TYPE = "user";
    private static final String DEFAULT_DIRECTORY = "common/other";
    private static final String DEFAULT_DEVICE_TYPE = "android";
    //上传的唯一id
    private String file_id;
    //文件部分url地址
    private String url;
    //上传完成的文件碎片id
    private List<Integer> done_parts = new ArrayList<>();
    /**
     * Completed part numbers as a set, so adding the same number twice keeps one entry, unlike the
     * done_parts list.
     */
    private Set<Integer> uploaded_part = new HashSet<>();
    //上传的文件碎片id
    private int part_number;
    //文件碎片长度
    private int part_length;
    //上传文件md5
    private String md5_base64;
    /**
     * Kept as a string, "false" by default, rather than a boolean.
     */
    private String is_header_array;
    //文件上传path 后的原始文件名
    private String file_name;
    //上传文件管理文件夹
    private String manage_type;
    /// 上传文件管理目录
    private String directory;
    //源文件
    private File originalFile;
    //源文件path
    private String originalFilePath;
    //上传文件大小
    private long file_size;
    //上传文件类型
    private String file_type;
    //上传文件最后修改时间
    private String last_modified;
    private String device_type;
    //文件碎片大小
    private int part_size;
    //文件碎片总数
    private int part_sum;
    //上传文件md5
    private String file_md5;
    //上传文件sha1
    private String file_sha1;
    //文件的crc32码
    private String file_crc32;
    //文件部分内容取md5之后小写
    private String file_part_md5_lower;
    //文件部分内容取md5之后大写
    private String file_part_md5_upper;

    /**
     * Fills defaults: device "android", management type "user", directory "common/other", header
     * flag "false".
     */
    public UploadInfo() {
        this(DEFAULT_DEVICE_TYPE, DEFAULT_MANAGE_TYPE, DEFAULT_DIRECTORY, "false");
    }

    private UploadInfo(String device_type, String manage_type, String directory, String is_header_array) {
        this.manage_type = manage_type;
        this.directory = directory;
        this.is_header_array = is_header_array;
        this.device_type = device_type;
        // Part numbers start at 1, so 0 means no part is selected and getPartLength returns 0
        // until setPart_number is called.
        this.part_number = 0;
    }

    /**
     * Recomputes the current part's length and stores it in part_length, which getPart_length then
     * returns unchanged. Parts before the last get part_size and the last gets the remainder; with
     * file_size 250, part_size 100 and part_sum 3, parts 1 and 2 give 100 and part 3 gives 250 -
     * 200 = 50.
     */
    public int getPartLength() {
        if (part_number < 1 || part_number > part_sum) {
            // Out of range, including while part_sum is still 0, returns 0 and leaves the cached
            // part_length as it was.
            return 0;
        } else if (part_number < part_sum) {
            part_length = part_size;
        } else {
            // The long cast keeps part_size times (part_sum - 1) from overflowing int for files
            // above 2 GB before the subtraction.
            part_length = (int) (file_size - ((long) part_size * (part_sum - 1)));
        }
        return part_length;
    }

    /**
     * Same rule as the instance method for arbitrary values, with no side effects:
     * getPartLength(3, 3, 100, 250) returns 50 and getPartLength(4, 3, 100, 250) returns 0.
     */
    public static int getPartLength(int part_number, int part_sum, int part_size, long file_size) {
        if (part_number < 1 || part_number > part_sum) {
            return 0;
        } else if (part_number < part_sum) {
            return part_size;
        } else {
            return (int) (file_size - ((long) (part_sum - 1) * part_size));
        }
    }

    public Set<Integer> getUploaded_part() {
        return uploaded_part;
    }

    public void setUploaded_part(Set<Integer> uploaded_part) {
        this.uploaded_part = uploaded_part;
    }

    /**
     * Reads the file system on each call, so originalFile must be set first; File.lastModified
     * gives milliseconds since the epoch, or 0 if the file does not exist.
     */
    public long getLastModified() {
        return originalFile.lastModified();
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(File mOriginalFile) {
        this.originalFile = mOriginalFile;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String mOriginalFilePath) {
        this.originalFilePath = mOriginalFilePath;
    }


    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public int getPart_size() {
        return part_size;
    }

    public void setPart_size(int part_size) {
        this.part_size = part_size;
    }

    public int getPart_sum() {
        return part_sum;
    }

    public void setPart_sum(int part_sum) {
        this.part_sum = part_sum;
    }

    public String getFile_md5() {
        return file_md5;
    }

    public void setFile_md5(String file_md5) {
        this.file_md5 = file_md5;
    }

    public String getFile_sha1() {
        return file_sha1;
    }

    public void setFile_sha1(String file_sha1) {
        this.file_sha1 = file_sha1;
    }

    public String getFile_crc32() {
        return file_crc32;
    }

    public void setFile_crc32(String file_crc32) {
        this.file_crc32 = file_crc32;
    }

    public String getFile_part_md5_lower() {
        return file_part_md5_lower;
    }

    public void setFile_part_md5_lower(String file_part_md5_lower) {
        this.file_part_md5_lower = file_part_md5_lower;
    }

    public String getFile_part_md5_upper() {
        return file_part_md5_upper;
    }

    public void setFile_part_md5_upper(String file_part_md5_upper) {
        this.file_part_md5_upper = file_part_md5_upper;
    }


    /**
     * Derived from originalFile through FileTool on each call, so the value passed to setFile_name
     * is not what this returns.
     */
    public String getFile_name() {
        return FileTool.getFileNameWithEx(originalFile);
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public String getManage_type() {
        return manage_type;
    }

    public void setManage_type(String manage_type) {
        this.manage_type = manage_type;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the live list, so adding to it changes this object's state.
     */
    public List<Integer> getDone_parts() {
        return done_parts;
    }

    public void setDone_parts(List<Integer> done_parts) {
        this.done_parts = done_parts;
    }

    public int getPart_number() {
        return part_number;
    }

    public void setPart_number(int part_number) {
        this.part_number = part_number;
    }


    /**
     * Returns the value last cached by getPartLength or setPart_length without recomputing it.
     */
    public int getPart_length() {
        return part_length;
    }

    public void setPart_length(int part_length) {
        this.part_length = part_length;
    }

    public String getMd5_base64() {
        return md5_base64;
    }

    public void setMd5_base64(String md5_base64) {
        this.md5_base64 = md5_base64;
    }

    public String getIs_header_array() {
        return is_header_array;
    }

    public void setIs_header_array(String is_header_array) {
        this.is_header_array = is_header_array;
    }


}
