/*
 * Uploads a queue of local files one after another, each in numbered parts through a REST server,
 * and reports start, progress, per-file and final results to one listener. A new file runs this
 * chain: part-size request, hashing on a worker, file-id request, the server's list of done parts,
 * then parts cut and signed one at a time while each signed part is sent by PUT on a thread pool.
 * A resumed file skips straight to the done-parts request. Each part outcome ends in
 * requestIsUploadSuccess, which waits until every part has reported, then either starts one retry
 * round for failed parts or asks the server to complete the file. Each file ends in
 * uploadOneFinish, which calls startUpload for the next file, so mUploadInfo, uploadData and the
 * byte counters hold per-file state that all the callbacks share.
 */
package com.gardadex.uploadfile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardadex.apirestful.ApiRESTful.ApiCallback;
import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.gardadex.uploadfile.database.bean.UploadInfoBean;
import com.gardadex.uploadfile.database.dao.UploadInfoDao;
import com.gardadex.uploadfile.interfaces.IUploadFileListener;
import com.gardadex.uploadfile.utils.FileTool;
import com.gardadex.uploadfile.utils.ULog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager implements IUploadFileListener itself, so its internal steps call the same hooks,
 * and each hook passes the event on to the listener from setUploadListener when one is set. Files
 * run strictly in sequence: the next one starts only from uploadOneFinish or from addUploadTask
 * when nothing is uploading.
 */
public class UploadManager implements IUploadFileListener {

    public static final String TAG = "UploadManager";

    private ExecutorService mUploadThreadPool;
    private IUploadFileListener mListener;

    /**
     * Relative endpoint paths handed to ApiRESTful. The first four are sent with put and the
     * completion path with post. They are public and static, so changing one affects every
     * instance.
     */
    public static String GET_PART_SIZE_PATH = "v2_0/api/upload/file_part_size";
    public static String GET_FILE_ID = "v2_0/api/upload/file_id";
    public static String GET_SUCCESS_UPLOAD_PART_INFO = "v2_0/api/upload/file_part_info";
    public static String GET_PART_SIGN = "v2_0/api/upload/file_part_md5";
    public static String POST_IS_FILE_SUCCESS_UPLOAD = "v2_0/api/upload/complete";

    /**
     * Sent as auth_type in the file-id request only when it is non-null and non-empty. Being
     * static, it is shared by all instances.
     */
    public static String auth_type = "";

    private static final String DEVICE_TYPE = "android";

    /**
     * Message codes for mHandler. uploadFile posts MSG_UPLOAD_PROGRESS with the chunk's byte count
     * in arg1, and that is the case the handler's switch acts on.
     */
    private static final int MSG_UPLOAD_PROGRESS = 1001;
    private static final int MSG_UPLOAD_SUCCESS = 1002;
    private static final int MSG_UPLOAD_ERROR = 1003;
    private static final int MSG_UPLOAD_STOP = 1004;
    private static final int MSG_UPLOAD_PAUSE = 1005;

    private Context mContext;
    /**
     * Replaced with a fresh object at the start of each file (in startUpload for a resumed file,
     * in getPartSizeAndPartSum otherwise). Worker and network callbacks read it, so it is volatile
     * to make the new reference visible across threads.
     */
    private volatile UploadInfo mUploadInfo;

    /**
     * True from the moment a real file starts until the queue is exhausted or stopUpload runs.
     * addUploadTask checks it so a second upload chain is never started alongside a running one.
     */
    private boolean mIsUploading = false;
    /**
     * Bytes counted toward the current file's progress. It starts at the size of the parts the
     * server already holds and then grows by each chunk reported in calcProgress.
     */
    private long mUploadedBytes = 0;
    /**
     * Bytes accumulated since the last progress report. calcProgress resets it to zero after each
     * report.
     */
    private long mMinBytes = 0;
    /**
     * Denominator for the progress percentage. It is taken from the local file size on a fresh
     * start, and from the server's file_size when the done parts are read.
     */
    private long mFileSize = 0;
    private int mUploadErrorTryTime = 0;//失败分块已重试次数
    private int mReUploadLeft = 0;//重试中尚未结束的分块数
    /**
     * Part numbers that failed during the first pass. A successful retry removes its number, and
     * whatever remains when completion is requested stays in the list until startUpload clears it
     * for the next file.
     */
    private List<Integer> mUploadErrorPartList;

    /**
     * Index of the next bean in mUploadFileList. It is advanced before the file is worked on, so
     * it also equals the number of files started so far.
     */
    private int mCurrentUploadIndex = 0;

    /**
     * 标志 文件上传状态：-2 未开始，1 正在上传，-1 已停止
     */
    private int state = -2;
    /**
     * 文件是否续传
     */
    private boolean mIsContinue = false;

    /**
     * 多文件上传 数据封装
     */
    private UploadData uploadData;

    /**
     * 上传文件并发执行
     */
    private volatile int mConcurrence = 0;

    private Object lockObject = new Object();

    /**
     * Bound to the main looper, so calcProgress and the progress hook run on the main thread even
     * though chunk progress comes from upload threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD_PROGRESS:
                    int uploadBytes = msg.arg1;
                    calcProgress(uploadBytes);
            }
        }
    };

    /**
     * Collects every queued bean and every per-file result across the whole queue, and is handed
     * to onUploadAllFinish when the last file ends.
     */
    private UploadResult mUploadResult = new UploadResult();

    /**
     * The queue is read by index and never shrinks, so finished entries stay in it and still take
     * part in the duplicate-path check.
     */
    private List<UploadInfoBean> mUploadFileList = new ArrayList<>();

    private int MAX_CONCURRENCE = Runtime.getRuntime().availableProcessors() + 1;

    /**
     * Only the application context is kept, and each UploadInfoDao is built from it. mUploadInfo
     * starts as an empty object, so getCurrentState and stopUpload have something to read before
     * any file begins.
     */
    public UploadManager(Context context) {
        mContext = context.getApplicationContext();
        mUploadInfo = new UploadInfo();
        mUploadErrorPartList = new ArrayList<>();

        //初始化文件上传数据封装
        uploadData = new UploadData();
    }

    /**
     * Queues a file and, when autoStart is set and nothing is uploading, fires onUploadStart and
     * starts the chain. With autoStart false, or while another file is running, the bean waits
     * until startUpload reaches its index.
     */
    public void addUploadTask(UploadInfoBean bean, boolean autoStart) {
        String filePath = bean.getFile_path();
        // A null or empty path is dropped silently, with no result recorded for it.
        if (filePath == null || filePath.equals("")) {
            return;
        }

        // Paths are compared by exact string, so a path that was already queued, even one that has
        // finished, is ignored for the life of this manager.
        for (UploadInfoBean uploadInfoBean : mUploadFileList) {
            if (uploadInfoBean.getFile_path().equals(filePath)) {
                return;
            }
        }
        mUploadFileList.add(bean);
        mUploadResult.getUploadFileList().add(bean);
        if (!mIsUploading && autoStart) {
            onUploadStart(this.uploadData);
            startUpload();
        }
    }

    /**
     * Starts the next queued file. The per-file counters and the error list are reset first,
     * because each file's progress and retry bookkeeping begins from zero.
     */
    public void startUpload() {
        mUploadedBytes = 0;
        mMinBytes = 0;
        mUploadErrorPartList.clear();
        mUploadErrorTryTime = 0;

        // The end of the queue is reached when the index equals the list size. Example: with three
        // beans, the fourth call sees index 3 equal to size 3 and reports the whole result.
        if (mUploadFileList.size() == mCurrentUploadIndex) {
            //全部上传完成
            mIsUploading = false;
            onUploadAllFinish(mUploadResult);
            return;
        }

        UploadInfoBean uploadInfoBean = mUploadFileList.get(mCurrentUploadIndex);
        File file = new File(uploadInfoBean.getFile_path());
        // The index moves past the bean before any check, so a missing or failing file is reported
        // once and never picked up again.
        mCurrentUploadIndex++;

        if (!file.exists() || !file.isFile()) {
            // The missing file is reported as itself, with no id or type of the file before it.
            uploadData = new UploadData();
            uploadData.setFile_path(uploadInfoBean.getFile_path());
            Exception exception = new Exception("文件不存在或不是一个文件");
            UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
            result.setSuccess(false);
            result.setException(exception);
            // uploadOneFinish records the failure and calls startUpload again, so a run of missing
            // files is skipped one after another within nested calls.
            uploadOneFinish(result);
            ULog.e(TAG, "startUpload: 文件不存在 filePath = " + file.getPath());
        } else {
            mIsUploading = true;
            /**
             * 正在上传
             */
            state = 1;
            // A resumed file takes its id, hashes and URL from the saved bean, and its size and
            // part layout come back from the server in getSuccessUploadPartInfo. No new part-size
            // or hashing step runs.
            if (UploadInfoBean.ACTION_TYPE_CONTINUE.equals(uploadInfoBean.getAction_type())) {
                mUploadInfo = new UploadInfo();
                mUploadInfo.setFile_id(uploadInfoBean.getFile_id());
                mUploadInfo.setFile_md5(uploadInfoBean.getFile_md5());
                mUploadInfo.setFile_sha1(uploadInfoBean.getFile_sha1());
                mUploadInfo.setFile_crc32(uploadInfoBean.getFile_crc32());
                mUploadInfo.setUrl(uploadInfoBean.getUrl());
                mUploadInfo.setOriginalFilePath(uploadInfoBean.getFile_path());
                mUploadInfo.setOriginalFile(file);

                /**
                 * 多文件上传 数据封装uploadData 初始化
                 */
                String file_type = FileTool.getMimeTypeFromFilePath(uploadInfoBean.getFile_path());
                uploadData.setFile_id(uploadInfoBean.getFile_id());
                uploadData.setFile_path(uploadInfoBean.getFile_path());
                uploadData.setFile_type(file_type);

                //获取文件成功上传信息
                getSuccessUploadPartInfo();
                mIsContinue = true;
            } else {
                //获取上传文件分块信息
                getPartSizeAndPartSum(file, uploadInfoBean.getFile_path());
            }
        }
    }

    /**
     * 返回当前文件的上传状态
     */
    public UploadState getCurrentState() {
        // Returns only the state code before the first file has started. Otherwise it reads the
        // current mUploadInfo, which may still describe the previous file until
        // getPartSizeAndPartSum replaces it.
        UploadState uploadState = new UploadState();
        uploadState.setState(state);
        if (state == -2) {
            return uploadState;
        }
        uploadState.setFile_path(mUploadInfo.getOriginalFilePath());
        uploadState.setFile_name(mUploadInfo.getFile_name());
        uploadState.setFile_size(mUploadInfo.getFile_size());
        uploadState.setUploadedBytes(mUploadedBytes);
        return uploadState;
    }

    /**
     * Stops the current file and saves a resume record for it. state is set to -1 before the pool
     * is shut down, so executeThread drops any work that callbacks still in flight try to submit.
     */
    public void stopUpload() {
        //标记状态为停止
        state = -1;
        mIsUploading = false;
        //停止前要关闭线程池
        destroyThread();
        UploadInfoDao uploadInfoDao = new UploadInfoDao(mContext);
        // This counts parts that have reported, including failed ones, and also the done parts
        // read from the server.
        int hasUplaodPartSize = mUploadInfo.getUploaded_part().size();
        UploadInfoBean bean = uploadInfoDao.find(mUploadInfo.getOriginalFilePath());
        boolean isUpdate = false;
        if (bean == null) {
            bean = new UploadInfoBean();
        } else {
            isUpdate = true;
        }
        bean.setFile_path(mUploadInfo.getOriginalFilePath());
        // Identifiers are saved and the file is marked to continue only when more than one part is
        // counted. Example: with zero or one part counted, the record is saved as a fresh start,
        // and its old id and hashes are left untouched on an existing row.
        if (hasUplaodPartSize > 1) {
            bean.setUrl(mUploadInfo.getUrl());
            bean.setFile_id(mUploadInfo.getFile_id());
            bean.setFile_sha1(mUploadInfo.getFile_sha1());
            bean.setFile_md5(mUploadInfo.getFile_md5());
            bean.setFile_crc32(mUploadInfo.getFile_crc32());
            bean.setAction_type(UploadInfoBean.ACTION_TYPE_CONTINUE);
        } else {
            bean.setAction_type(UploadInfoBean.ACTION_TYPE_START);
        }
        // An existing row found by the original path is updated, and otherwise a new row is added,
        // so each path keeps one resume record.
        if (isUpdate) {
            uploadInfoDao.update(bean);
        } else {
            uploadInfoDao.add(bean);
        }
        onUploadStop();
    }

    /**
     * 单个文件上传结束，记录结果并开始上传下一个文件
     */
    private void uploadOneFinish(UploadResult.UploadFileResult result) {
        // Ends one file: records its result, tells the listener, clears the temp directory and
        // moves on to the next file. The DAO lookup's result is not used.
        UploadInfoDao uploadInfoDao = new UploadInfoDao(mContext);
        uploadInfoDao.find(mUploadInfo.getOriginalFilePath());
        // The result URL is always overwritten with the URL held in mUploadInfo, whether or not
        // the caller set one.
        result.setUrl(mUploadInfo.getUrl());
        if (result.isSuccess()) {
            ULog.i(TAG, "uploadOneFinish: 单个文件上传成功 url:" + result.getUrl());
        } else {
            ULog.e(TAG, "uploadOneFinish :单个文件上传失败 " + result.getException().toString());
        }
        /**
         * 上传进度 100%
         */
        if (mListener != null) {
            // Progress is reported as 100 for failures as well as successes, so the listener's bar
            // always closes before onUploadOneFinish.
            mListener.onUploadProgress(this.uploadData, 100);
        }
        mUploadResult.getUploadFileResultList().add(result);

        onUploadOneFinish(this.uploadData, result);
        // Part files are cut into the app's temp directory, and clearing it here removes any
        // leftovers from failed or interrupted parts before the next file starts.
        FileTool.deleteFiles(FileTool.getAppTempFileDefaultDir(mContext));
        //开始上传
        startUpload();

    }

    public void setUploadListener(IUploadFileListener listener) {
        mListener = listener;
    }

    /**
     * The cached pool is created lazily and grows as needed, so cutting, hashing and several part
     * uploads can run at the same time.
     */
    private void initThreadPool() {
        if (mUploadThreadPool == null) {
            mUploadThreadPool = Executors.newCachedThreadPool();
        }
    }

    private void executeThread(Runnable runnable) {
        // Work is accepted only while state is 1. After stopUpload sets state to -1, submissions
        // are dropped without any callback, which ends the chain.
        if (state == 1) {
            initThreadPool();
            mUploadThreadPool.execute(runnable);
        }
    }

    private void destroyThread() {
        if (mUploadThreadPool != null) {
            // shutdownNow interrupts running tasks, and the field is nulled so the next
            // executeThread builds a fresh pool. onUploadAllFinish also ends up here.
            mUploadThreadPool.shutdownNow();
            mUploadThreadPool = null;
        }
    }


    /**
     * 获取文件分快信息
     *
     * @param file
     */
    private void getPartSizeAndPartSum(File file, String original_file_path) {
        // Starts a fresh upload: it sets up a new mUploadInfo for the file and asks the server how
        // to split it into parts.
        final long file_size = FileTool.getFileSize(file);
        final String file_type = FileTool.getMimeTypeFromFile(file);
        // An empty file cannot be split into parts, so it is reported as a failure before any
        // request is sent.
        if (file_size == 0) {
            // The empty file is reported as itself, with no id or type of the file before it.
            uploadData = new UploadData();
            uploadData.setFile_path(original_file_path);
            Exception exception = new Exception(" getPartSizeAndPartSum() 文件大小为0");
            UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
            result.setSuccess(false);
            result.setException(exception);
            uploadOneFinish(result);
            ULog.e(TAG, "getPartSizeAndPartSum: 文件大小为0 filePath = " + file.getPath());
            return;
        }
        //初始化mUploadInfo
        mUploadInfo = new UploadInfo();
        mUploadInfo.setOriginalFile(file);
        mUploadInfo.setFile_size(file_size);
        mUploadInfo.setFile_type(file_type);
        mUploadInfo.setOriginalFilePath(original_file_path);
        //初始化UploadData
        uploadData.setFile_path(file.getPath());
        uploadData.setFile_type(file_type);

        //初始化文件大小
        mFileSize = file_size;
        ULog.i(TAG, "getPartSizeAndPartSum: ----------获取上传文件分块信息--------------");
        ULog.i(TAG, "getPartSizeAndPartSum: file_path = " + file.getPath());
        ULog.i(TAG, "getPartSizeAndPartSum: file_size = " + file_size);
        ULog.i(TAG, "getPartSizeAndPartSum: file_type = " + file_type);
        // The server chooses part_size and part_sum from the file size and type sent here.
        Map<String, Object> params = new HashMap<>();
        params.put("file_size", file_size);
        params.put("file_type", file_type);
        params.put("device_type", DEVICE_TYPE);
        //发送请求 分块信息
        ApiRESTful.getApiRESTful().put(GET_PART_SIZE_PATH, params, new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {
                try {
                    // Expects a body shaped like {"data":{"part_size":..,"part_sum":..}}. A
                    // missing key throws JSONException, which ends the file as failed.
                    JSONObject obj = new JSONObject(rowrawRes.bodyToString());
                    JSONObject dataEntry = obj.getJSONObject("data");
                    int part_size = dataEntry.getInt("part_size");
                    int part_sum = dataEntry.getInt("part_sum");
                    ULog.i(TAG, "getPartSizeAndPartSum->success");
                    ULog.i(TAG, "getPartSizeAndPartSum->success part_size = " + part_size);
                    ULog.i(TAG, "getPartSizeAndPartSum->success part_sum = " + part_sum);
                    ULog.i(TAG, "getPartSizeAndPartSum: ----------获取上传文件分块信息--------------");
                    mUploadInfo.setPart_size(part_size);
                    mUploadInfo.setPart_sum(part_sum);
                    //计算文件的 MD5, SHA1, CRC32
                    encryptFile();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ULog.e(TAG, "getPartSizeAndPartSum->success: jsonDecode fail line 126");
                    ULog.i(TAG, "getPartSizeAndPartSum: ----------获取上传文件分块信息--------------");
                    Exception exception = new Exception("json decode fail line 279");
                    UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                    result.setSuccess(false);
                    result.setException(exception);
                    uploadOneFinish(result);
                }
            }

            @Override
            public void fail(RowrawRes rowrawRes) {
                // A request failure ends only this file, and uploadOneFinish moves on to the next
                // one.
                Exception exception = new Exception(rowrawRes.getErrorMsg() + "error_code:" + rowrawRes.getCode());
                UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                result.setSuccess(false);
                result.setException(exception);
                uploadOneFinish(result);
                ULog.e(TAG, " getPartSizeAndPartSum->fail: error_code = " + rowrawRes.getCode() +
                        "; error_msg = " + rowrawRes.getErrorMsg());
                ULog.i(TAG, "getPartSizeAndPartSum: ==========获取上传文件分块信息=============");
            }
        });
    }

    /**
     * 计算 MD5, SHA1, CRC32
     */
    private void encryptFile() {
        ULog.i(TAG, "encryptFile: -------开始计算MD5，SHA-1,CRC32--------");
        // Hashes the whole file (MD5, SHA-1, CRC32) plus the per-part MD5 values the server
        // expects, using the part layout just received. It runs on the pool, so it is dropped if
        // the upload was stopped.
        EncryptThread encryptThread = new EncryptThread(mUploadInfo.getOriginalFile(), mUploadInfo.getPart_size(),
                mUploadInfo.getPart_sum(), new EncryptThread.EncryptListener() {
            @Override
            public void onSuccess(EncryptThread.EncryptResult result) {
                ULog.i(TAG, "encryptFile->onSuccess，EncryptResult = " + result.toString());
                ULog.i(TAG, "encryptFile: ===========计算MD5，SHA-1,CRC32==========");
                mUploadInfo.setFile_md5(result.getFile_md5());
                mUploadInfo.setFile_sha1(result.getFile_sha1());
                mUploadInfo.setFile_crc32(result.getFile_crc32());
                mUploadInfo.setFile_part_md5_lower(result.getFile_part_md5_lower());
                mUploadInfo.setFile_part_md5_upper(result.getFile_part_md5_upper());
                // Hashing must finish before the id request, because those hashes are the
                // parameters of the file-id request.
                getFileId();
            }

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onFail(String errorMsg) {
                ULog.e(TAG, "encryptFile->onFail，errorMsg = " + errorMsg);
                ULog.i(TAG, "encryptFile: ===========计算MD5，SHA-1,CRC32==========");
                Exception exception = new Exception(errorMsg);
                UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                result.setSuccess(false);
                result.setException(exception);
                uploadOneFinish(result);
            }
        });
        executeThread(encryptThread);
    }

    /**
     * 获取 上传id
     */
    private void getFileId() {
        ULog.i(TAG, "getFileId: -----------获取上传id------------");
        // Identifies the file to the server by its hashes and metadata. The server answers with
        // the file_id and URL that every later request uses.
        Map<String, Object> params = new HashMap<>();
        params.put("file_md5", mUploadInfo.getFile_md5());
        params.put("file_sha1", mUploadInfo.getFile_sha1());
        params.put("file_crc32", mUploadInfo.getFile_crc32());
        params.put("file_part_md5_lower", mUploadInfo.getFile_part_md5_lower());
        params.put("file_part_md5_upper", mUploadInfo.getFile_part_md5_upper());
        params.put("file_name", mUploadInfo.getFile_name());
        params.put("file_size", mUploadInfo.getFile_size());
        params.put("file_type", mUploadInfo.getFile_type());
        params.put("last_modified", mUploadInfo.getLastModified());
        params.put("manage_type", mUploadInfo.getManage_type());
        params.put("directory", mUploadInfo.getDirectory());
        params.put("device_type", mUploadInfo.getDevice_type());
        if (auth_type != null && !auth_type.equals("")) {
            params.put("auth_type", auth_type);
        }
        ULog.i(TAG, "getFileId: auth_type:" + auth_type);
        ApiRESTful.getApiRESTful().put(GET_FILE_ID, params, new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {
                ULog.i(TAG, "getFileId->success: rowrawRes=" + rowrawRes.toString());
                ULog.i(TAG, "getFileId: ============获取上传id==============");
                try {
                    JSONObject jsonData = (new JSONObject(rowrawRes.bodyToString())).getJSONObject("data");
                    String url = jsonData.getString("url");
                    String file_id = jsonData.getString("file_id");
                    // When is_upload_end is true the server already holds the whole file, so it is
                    // reported as a success with no parts sent.
                    boolean is_upload_end = jsonData.getBoolean("is_upload_end");
                    mUploadInfo.setFile_id(file_id);
                    mUploadInfo.setUrl(url);
                    //uploadData封装
                    uploadData.setFile_id(file_id);
                    if (is_upload_end) {//上传成功
                        UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                        result.setUrl(mUploadInfo.getUrl());
                        result.setSuccess(true);
                        uploadOneFinish(result);
                    } else {
                        //获取文件成功上传信息
                        getSuccessUploadPartInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ULog.e(TAG, "getFileId->success: jsonError line=230");
                    ULog.i(TAG, "getFileId: ============获取上传id==============");
                    Exception exception = new Exception("json decode error line 326");
                    UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                    result.setSuccess(false);
                    result.setException(exception);
                    uploadOneFinish(result);
                }
            }

            @Override
            public void fail(RowrawRes rowrawRes) {
                ULog.e(TAG, "getFileId->fail: rowrawRes=" + rowrawRes.bodyToString());
                ULog.e(TAG, "getFileId->fail: rowrawRes=" + rowrawRes.getErrorMsg());
                ULog.i(TAG, "getFileId: ============获取上传id==============");
                Exception e = new Exception(rowrawRes.getErrorMsg() + "error_code:" + rowrawRes.getCode());
                UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                result.setSuccess(false);
                result.setException(e);
                uploadOneFinish(result);
            }
        });
    }

    /**
     * 获取文件成功上传信息
     */
    private void getSuccessUploadPartInfo() {
        // Asks which parts the server already holds. This is the common step for fresh files after
        // getFileId and for resumed files straight from startUpload.
        ULog.i(TAG, "getSuccessUploadPartInfo: ------------获取文件成功上传信息-----------");
        Map<String, Object> params = new HashMap<>();
        params.put("file_id", mUploadInfo.getFile_id());
        params.put("file_md5", mUploadInfo.getFile_md5());
        params.put("file_sha1", mUploadInfo.getFile_sha1());
        params.put("file_crc32", mUploadInfo.getFile_crc32());
        ULog.i(TAG, "getSuccessUploadPartInfo: file_id=" + mUploadInfo.getFile_id());
        ULog.i(TAG, "getSuccessUploadPartInfo: file_md5=" + mUploadInfo.getFile_md5());
        ULog.i(TAG, "getSuccessUploadPartInfo: file_sha1=" + mUploadInfo.getFile_sha1());
        ULog.i(TAG, "getSuccessUploadPartInfo: file_crc32=" + mUploadInfo.getFile_crc32());
        ApiRESTful.getApiRESTful().put(GET_SUCCESS_UPLOAD_PART_INFO, params, new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {
                ULog.i(TAG, "getSuccessUploadPartInfo ->success: rowrawRes=" + rowrawRes.bodyToString());
                ULog.i(TAG, "getSuccessUploadPartInfo: ============获取文件成功上传信息=============");
                try {
                    JSONObject jsonObject = new JSONObject(rowrawRes.bodyToString());
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    JSONArray done_parts = jsonData.getJSONArray("done_parts");
                    int part_sum = jsonData.getInt("part_sum");
                    int part_size = jsonData.getInt("part_size");
                    long file_size = jsonData.getLong("file_size");
                    boolean is_upload_end = jsonData.getBoolean("is_upload_end");
                    // The server's part layout and file size replace the local values, so a
                    // resumed file follows the layout it was started with.
                    mUploadInfo.setPart_sum(part_sum);
                    mUploadInfo.setPart_size(part_size);
                    mUploadInfo.setFile_size(file_size);
                    mFileSize = file_size;
                    if (is_upload_end) { //上传成功
                        UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                        result.setUrl(mUploadInfo.getUrl());
                        result.setSuccess(true);
                        uploadOneFinish(result);
                    } else {
                        //保存done_parts 已经上传的块数
                        for (int index = 0; index < done_parts.length(); index++) {
                            int part_number = done_parts.getInt(index);
                            mUploadInfo.getDone_parts().add(part_number);//已经上传的块数
                            mUploadInfo.getUploaded_part().add(part_number);//将已经上传的块进行保存
                            // Bytes of parts already on the server count as uploaded, so progress
                            // resumes from where it stopped rather than from 0.
                            mUploadedBytes += UploadInfo.getPartLength(part_number, part_sum, mUploadInfo.getPart_size(), mFileSize); //上传了多少字节
                        }
                        //判断part_sum 与 done_parts 块数 是否相同 如果相同直接发请求 判断文件是否上传完成
                        //如果不同 进行文件切割
                        int uploadedSize = mUploadInfo.getDone_parts().size();
                        // Example: part_sum 3 with done_parts [1,2,3] gives size 3, so completion
                        // is requested at once; with done_parts [1] it is 1, and cutting starts at
                        // part 2.
                        if (uploadedSize == part_sum) {//所有分块已上传 确认上传完成
                            requestIsUploadSuccess(false);
                        } else {//接着开始上传
                            cutFile();
                        }

                    }
                } catch (JSONException e) {
                    ULog.e(TAG, "getSuccessUploadPartInfo->success: " + e.toString());
                    ULog.i(TAG, "getSuccessUploadPartInfo: ============获取文件成功上传信息=============");
                    Exception exception = new Exception("json decode error line 462");
                    // The new exception carries the parser's stack trace, so the report still
                    // points at the parse failure.
                    exception.setStackTrace(e.getStackTrace());
                    UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                    result.setException(exception);
                    result.setSuccess(false);
                    uploadOneFinish(result);
                }
            }

            @Override
            public void fail(RowrawRes rowrawRes) {
                ULog.e(TAG, "getSuccessUploadPartInfo ->fail: rowrawRes=" + rowrawRes.bodyToString());
                ULog.i(TAG, "getSuccessUploadPartInfo: ============获取文件成功上传信息=============");
                Exception exception = new Exception(rowrawRes.getErrorMsg() + "error_code : " + rowrawRes.getCode());
                UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                result.setException(exception);
                result.setSuccess(false);
                uploadOneFinish(result);
            }
        });
    }

    /**
     * 文件分块
     */
    private void cutFile() {
        // Cuts the next part after the last one handled, one at a time. The chain moves on only
        // from getPartSign's success or from partFailed, so at most one cut or sign step is in
        // progress.
        int part_number = mUploadInfo.getPart_number() + 1;
        // Past the last part the chain stops. Here part_number stays at part_sum, so later calls
        // return at once.
        if (part_number > mUploadInfo.getPart_sum()) {
            return;
        }
        mUploadInfo.setPart_number(part_number);
        //判断此快有没有上传过 如果已经上传也不进行切割
        for (int number : mUploadInfo.getDone_parts()) {
            if (part_number == number) {
                // Parts the server already has are skipped by moving straight to the next number.
                // Each skipped part adds one nested call.
                cutFile();
                return;
            }
        }

        ULog.i(TAG, "cutFile: ------------文件分块----------");
        ULog.i(TAG, "cutFile: 文件分块 当前块数 part_number = " + part_number);
        // The part is written to a temp file by a worker on the pool. Its onSuccess hands the
        // result to getPartSign as a first-pass part.
        CutFileAndGetPartThread cutThread = new CutFileAndGetPartThread(mContext, mUploadInfo.getPart_number(),
                mUploadInfo.getPart_size(), mUploadInfo.getPartLength(), mUploadInfo.getOriginalFile(), new CutFileAndGetPartThread.CutFileListener() {
            @Override
            public void onSuccess(CutFileAndGetPartThread.CutPartResult result) {
                ULog.i(TAG, "cutFile->onSuccess: result = " + result.toString());
                ULog.i(TAG, "cutFile: ===============文件分块============");
                getPartSign(result, false);
            }

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onFail(Exception e) {
                ULog.e(TAG, "cutFile->onFail: Exception = " + e.toString());
                ULog.i(TAG, "cutFile: ===============文件分块============");
                Exception exception = new Exception(e.getMessage());
                // The retry round cuts the part again.
                onUploadError(uploadData, exception);
                // partFailed records the part as failed and cuts the next one, so one bad part
                // does not halt the file.
                partFailed(part_number, false);
            }
        });
        executeThread(cutThread);
    }

    /**
     * 获取分块签名
     *
     * @param cutPartResult
     */
    private void getPartSign(final CutFileAndGetPartThread.CutPartResult cutPartResult, final boolean isReUpload) {
        // Requests the signed URL and headers for one cut part. isReUpload marks the retry round,
        // where failures no longer add to the error list.
        ULog.i(TAG, "getPartSign: ------------获取分块签名---------------");
        ULog.i(TAG, "getPartSign: file_id = " + mUploadInfo.getFile_id());
        ULog.i(TAG, "getPartSign: file_md5 = " + mUploadInfo.getFile_md5());
        ULog.i(TAG, "getPartSign: file_sha1 = " + mUploadInfo.getFile_sha1());
        ULog.i(TAG, "getPartSign: file_crc32 = " + mUploadInfo.getFile_crc32());
        ULog.i(TAG, "getPartSign: part_number = " + cutPartResult.getPart_number());
        ULog.i(TAG, "getPartSign: part_length = " + cutPartResult.getPart_length());
        ULog.i(TAG, "getPartSign: md5_base64 = " + cutPartResult.getPartFileMd5Base64());
        ULog.i(TAG, "getPartSign: device_type = " + mUploadInfo.getDevice_type());
        Map<String, Object> params = new HashMap<>();
        params.put("file_id", mUploadInfo.getFile_id());
        params.put("file_md5", mUploadInfo.getFile_md5());
        params.put("file_sha1", mUploadInfo.getFile_sha1());
        params.put("file_crc32", mUploadInfo.getFile_crc32());
        params.put("part_number", cutPartResult.getPart_number());
        params.put("part_length", cutPartResult.getPart_length());
        params.put("md5_base64", cutPartResult.getPartFileMd5Base64());
        params.put("device_type", mUploadInfo.getDevice_type());
        params.put("is_header_array", mUploadInfo.getIs_header_array());

        ApiRESTful.getApiRESTful().put(GET_PART_SIGN, params, new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {
                ULog.i(TAG, "getPartSign->success: rowrawRes = " + rowrawRes.bodyToString());
                try {
                    JSONObject resJson = new JSONObject(rowrawRes.bodyToString());
                    JSONObject dataJsonObject = resJson.getJSONObject("data");
                    JSONObject headersJsonObject = dataJsonObject.getJSONObject("headers");
                    String path = dataJsonObject.getString("url");
                    // Both header keys must be present under data.headers. A missing one throws
                    // JSONException, and the part is handled as failed.
                    String headerContentMd5 = headersJsonObject.getString("Content-Md5");
                    String headerContentType = headersJsonObject.getString("Content-Type");
                    ULog.i(TAG, "getPartSign->success: url = " + path);
                    ULog.i(TAG, "getPartSign->success: contentMD5 = " + headerContentMd5);
                    ULog.i(TAG, "getPartSign->success: contentType = " + headerContentType);
                    ULog.i(TAG, "getPartSign: ============获取分块签名===========");
                    UploadFileThread.UploadFileInfo uploadFileInfo = new UploadFileThread.UploadFileInfo();
                    UploadFileThread.UploadFileInfo.Header header = new UploadFileThread.UploadFileInfo.Header();
                    header.setContentMd5(headerContentMd5);
                    header.setContentType(headerContentType);
                    uploadFileInfo.setUrl(path);
                    uploadFileInfo.setHeader(header);
                    // The signed URL takes the part's bytes by PUT, using the Content-Md5 and
                    // Content-Type headers the server returned.
                    uploadFileInfo.setMethod("PUT");
                    uploadFileInfo.setTempFilePath(cutPartResult.getPartFilePath());
                    uploadFileInfo.setPart_number(cutPartResult.getPart_number());
                    uploadFileInfo.setPart_length(cutPartResult.getPart_length());
                    // The upload is submitted before the next cut, so this part's transfer
                    // overlaps the cutting of the next part. In the retry round the part counter
                    // already equals part_sum, so the cutFile call below returns at its first
                    // check.
                    uploadFile(uploadFileInfo, isReUpload);
                    //获取分块签名成功 继续切割文件
                    cutFile();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ULog.e(TAG, "getPartSign-> success: json decode error line 586");
                    ULog.i(TAG, "getPartSign: ============获取分块签名===========");
                    partFailed(cutPartResult.getPart_number(), isReUpload);
                }
            }

            @Override
            public void fail(RowrawRes rowrawRes) {
                ULog.e(TAG, "getPartSign->fail: errorMsg = " + rowrawRes.getErrorMsg());
                ULog.i(TAG, "getPartSign: ============获取分块签名===========");
                partFailed(cutPartResult.getPart_number(), isReUpload);
            }
        });
    }

    /**
     * A part that could not be cut or signed is counted like a failed upload: on the first pass it
     * goes into the error list and the next part is cut, and either way the completion check runs.
     */
    private void partFailed(int part_number, boolean isReUpload) {
        // Marking the part as processed as well as failed keeps the uploaded_part count able to
        // reach part_sum, and that is what lets completion or the retry round run.
        if (!isReUpload) {
            mUploadInfo.getUploaded_part().add(part_number);
            mUploadErrorPartList.add(part_number);
            cutFile();
        }
        requestIsUploadSuccess(isReUpload);
    }

    /**
     * 上传文件
     *
     * @param uploadFileInfo
     */
    private void uploadFile(final UploadFileThread.UploadFileInfo uploadFileInfo, final boolean isReUpload) {

        ULog.i(TAG, "uploadFile: --------提交上传任务---------");
        // Sends one part on the pool. Every outcome deletes the part's temp file and ends in
        // requestIsUploadSuccess with the same isReUpload flag.
        UploadFileThread uploadFileThread = new UploadFileThread(uploadFileInfo, new UploadFileThread.UploadFileListener() {
            @Override
            public void onSuccess(UploadFileThread.UploadFileInfo info) {
                ULog.i(TAG, "uploadFile -> onSuccess: 上传成功");
                ULog.i(TAG, "uploadFile -> onSuccess: part_number = " + info.getPart_number());
                ULog.i(TAG, "uploadFile -> onSuccess: part_length = " + info.getPart_length());
                //试图删除该文件
                FileTool.deleteFile(uploadFileInfo.getTempFilePath());
                if (isReUpload) {
                    // A retried part that succeeds is removed from the error list; on the first
                    // pass a success adds the part to uploaded_part instead. indexOf is used, so
                    // only the first matching entry is removed.
                    int index = mUploadErrorPartList.indexOf(uploadFileInfo.getPart_number());
                    if (index != -1) {
                        mUploadErrorPartList.remove(index);
                    }
                } else {
                    mUploadInfo.getUploaded_part().add(uploadFileInfo.getPart_number());
                }
                requestIsUploadSuccess(isReUpload);
            }

            @Override
            public void onFail(Exception e) {
                ULog.e(TAG, "uploadFile-> onFail: line : 578 exception = " + e.toString());
                //试图删除该文件
                FileTool.deleteFile(uploadFileInfo.getTempFilePath());
                // A first-pass failure counts toward uploaded_part and goes into the error list
                // for the retry round. A retry failure only reports, and its number stays in the
                // error list.
                if (!isReUpload) {
                    mUploadInfo.getUploaded_part().add(uploadFileInfo.getPart_number());
                    mUploadErrorPartList.add(uploadFileInfo.getPart_number());
                }
                requestIsUploadSuccess(isReUpload);
            }

            @Override
            public void onProgress(int byteCount) {
                // Only first-pass chunks are posted to the main-thread handler, so bytes sent
                // again in the retry round do not add to progress.
                if (!isReUpload) {
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = byteCount;
                    msg.what = MSG_UPLOAD_PROGRESS;
                    mHandler.sendMessage(msg);
                }
            }
        });
        executeThread(uploadFileThread);
    }

    private void reUploadErrorPart() {
        // Incremented before any retry starts, so requestIsUploadSuccess sees the count at 1 and
        // never starts a second round. Each retried part ends in one requestIsUploadSuccess(true),
        // and the last of them requests completion.
        mUploadErrorTryTime++;
        mReUploadLeft = mUploadErrorPartList.size();
        for (int partNumber : mUploadErrorPartList) {
            // Each failed part is cut again by its own number. Its length comes from the static
            // getPartLength, because the instance part counter no longer points at this part.
            CutFileAndGetPartThread cutThread = new CutFileAndGetPartThread(mContext, partNumber,
                    mUploadInfo.getPart_size(),
                    UploadInfo.getPartLength(partNumber, mUploadInfo.getPart_sum(), mUploadInfo.getPart_size(), mUploadInfo.getFile_size()),
                    mUploadInfo.getOriginalFile(), new CutFileAndGetPartThread.CutFileListener() {
                @Override
                public void onSuccess(CutFileAndGetPartThread.CutPartResult result) {
                    ULog.i(TAG, "cutFile->onSuccess: result = " + result.toString());
                    ULog.i(TAG, "cutFile: ===============文件分块============");
                    getPartSign(result, true);
                }

                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                    ULog.e(TAG, "cutFile->onFail: Exception = " + e.toString());
                    ULog.i(TAG, "cutFile: ===============文件分块============");
                    Exception exception = new Exception(e.getMessage());
                    onUploadError(uploadData, exception);
                    partFailed(partNumber, true);

                }
            });

            // All retried parts are submitted together and run in parallel on the cached pool.
            executeThread(cutThread);
        }
    }

    /**
     * 判断文件是否上传成功
     */
    private synchronized void requestIsUploadSuccess(boolean isReUpload) {
        // synchronized because parts finish on different pool threads. It waits until every part
        // number has reported, whatever the outcome.
        int uploadedSize = mUploadInfo.getUploaded_part().size();
        if (uploadedSize != mUploadInfo.getPart_sum()) {
            ULog.e(TAG, "requestIsUploadSuccess: uploadedParts : " + uploadedSize + "part_sum : " + mUploadInfo.getPart_sum());
            return;
        }
        // In the retry round only the last retried part to end goes on.
        if (isReUpload && --mReUploadLeft > 0) {
            return;
        }
        // Example: part_sum 4 with part 2 failing leaves uploaded_part at size 4, the error list
        // at [2] and mUploadErrorTryTime at 0, so the retry round starts. When retried part 2
        // reports, mReUploadLeft drops from 1 to 0 and completion is requested.
        if (!mUploadErrorPartList.isEmpty() && mUploadErrorTryTime < 1) {//分块有上传失败 重试
            if (!isReUpload) {
                reUploadErrorPart();
            }

        } else {
            // Reached after the retry round or when no part failed. Completion is requested even
            // if the error list is not empty, and the server's answer decides the file result.
            // Only one callback a file reaches this branch.
            ULog.i(TAG, "requestIsUploadSuccess: 文件是否上传成功");
            ULog.i(TAG, "requestIsUploadSuccess: file_id = " + mUploadInfo.getFile_id());
            ULog.i(TAG, "requestIsUploadSuccess: file_md5 = " + mUploadInfo.getFile_md5());
            ULog.i(TAG, "requestIsUploadSuccess: file_sha1 = " + mUploadInfo.getFile_sha1());
            ULog.i(TAG, "requestIsUploadSuccess: file_crc32 = " + mUploadInfo.getFile_crc32());
            ULog.i(TAG, "-------------------------------------");
            Map<String, Object> params = new HashMap<>();
            params.put("file_id", mUploadInfo.getFile_id());
            params.put("file_md5", mUploadInfo.getFile_md5());
            params.put("file_sha1", mUploadInfo.getFile_sha1());
            params.put("file_crc32", mUploadInfo.getFile_crc32());

            // The server decides whether the file is complete; its success or failure becomes the
            // file's result.
            ApiRESTful.getApiRESTful().post(POST_IS_FILE_SUCCESS_UPLOAD, params, new ApiCallback() {
                @Override
                public void success(RowrawRes rowrawRes) {
                    UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                    result.setUrl(mUploadInfo.getUrl());
                    result.setSuccess(true);
                    uploadOneFinish(result);
                    ULog.i(TAG, "requestIsUploadSuccess->success: 文件上传成功");
                }

                @Override
                public void fail(RowrawRes rowrawRes) {
                    ULog.i(TAG, "requestIsUploadSuccess->fail: 文件上传失败:" + rowrawRes.bodyToString());
                    try {
                        new JSONObject(rowrawRes.bodyToString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The failure text combines the server's error message and its code.
                    Exception exception = new Exception(rowrawRes.getErrorMsg() + "error_code:" + rowrawRes.getCode());
                    UploadResult.UploadFileResult result = new UploadResult.UploadFileResult();
                    result.setSuccess(false);
                    result.setException(exception);
                    uploadOneFinish(result);
                }

            });
        }
    }

    /**
     * 计算上传进度
     *
     * @param bytes
     */
    private void calcProgress(int bytes) {
        // Runs on the main thread from mHandler. It reports progress only after at least 1% of the
        // file has been sent since the last report, which limits listener calls.
        mUploadedBytes += bytes;
        mMinBytes += bytes;
        // Example: for a 5,000,000-byte file the threshold is 50,000 bytes. After chunks adding up
        // to 50,000, with mUploadedBytes at 2,550,000, it reports 2,550,000*100/5,000,000 = 51.
        if (mMinBytes >= mFileSize / 100) {
            ULog.i(TAG, "onUploadProgress: mUploadedBytes : " + mUploadedBytes + "mFileSize : " + mFileSize);
            // The multiplication is done in long before the division, so the percentage keeps its
            // precision and does not overflow int for large files.
            int progress = (int) (mUploadedBytes * 100 / mFileSize);
            onUploadProgress(this.uploadData, progress);
            mMinBytes = 0;
        }
    }

    @Override
    public void onUploadStart(UploadData uploadData) {
        // Each hook below forwards to mListener only when one is set, so the manager runs without
        // a listener.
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
    }

    @Override
    public void onUploadError(UploadData uploadData, Exception exception) {
        // Error events are logged whether or not a listener is set. cutFile and reUploadErrorPart
        // report cut failures here, and the file still goes on.
        ULog.e(TAG, "onUploadError : error_msg:" + exception.toString());
        if (mListener != null) {
            mListener.onUploadError(uploadData, exception);
        }
    }

    @Override
    public void onUploadAllFinish(UploadResult uploadResult) {
        if (mListener != null) {
            mListener.onUploadAllFinish(uploadResult);
        }
        // The pool is shut down once the queue is done; executeThread builds a new one if more
        // files are added and started later.
        destroyThread();
    }

    @Override
    public void onUploadOneFinish(UploadData uploadData, UploadResult.UploadFileResult uploadFileResult) {
        // Called once for each queued file from uploadOneFinish, before the temp directory is
        // cleared and the next file starts.
        if (mListener != null) {
            mListener.onUploadOneFinish(uploadData, uploadFileResult);
        }

    }

}
