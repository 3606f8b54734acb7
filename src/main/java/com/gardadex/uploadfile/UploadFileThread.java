/*
 * Uploads the bytes of one temporary part file as the body of a single HTTP request, retrying
 * until the server answers 200 or three attempts are used. run drives the attempts and
 * runUploadTask performs each one. They share the attempt counter and the exception field, which
 * each failed attempt overwrites so that run can hand the latest failure to the listener. Progress
 * callbacks fire only during the first attempt, and exactly one of onSuccess or onFail is called
 * at the end. UploadFileInfo and its Header carry the request target, method, headers and file
 * path.
 */
package com.gardadex.uploadfile;

import android.util.Log;

import com.gardadex.uploadfile.utils.ULog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UploadFileThread implements Runnable {


    public static final String TAG = UploadFileThread.class.getSimpleName();
    /**
     * 24 seconds in milliseconds, passed to setConnectTimeout, so it bounds establishing the
     * connection only.
     */
    public static final int CONNECT_TIME_OUT = 24 * 1000;
    /**
     * Number of attempts already made; run increments it after each call to runUploadTask, and 0
     * marks the first attempt for progress reporting.
     */
    private int mTryTime = 0;
    private UploadFileInfo mUploadFileInfo;
    private UploadFileListener mListener;
    /**
     * Failure from the most recent failed attempt; a later successful attempt does not clear it,
     * but run only reads it when every attempt failed.
     */
    private Exception exception;
    /**
     * Together with mTryTime == 0 this gates onProgress, so a retry does not report the same bytes
     * a second time.
     */
    private boolean mIsCalcProgress = true;

    public UploadFileThread(UploadFileInfo mUploadFileInfo, UploadFileListener listener) {
        this.mUploadFileInfo = mUploadFileInfo;
        mListener = listener;
    }


    @Override
    public void run() {
        int respCode = 0;
        // Starting respCode at 0 guarantees at least one attempt; responses 500, 500, 200 give
        // three attempts and success, while three non-200 results stop the loop with mTryTime at
        // 3.
        while (respCode != HttpURLConnection.HTTP_OK && mTryTime < 3) {
            respCode = runUploadTask();
            mTryTime++;
        }

        // The listener is called synchronously on whichever thread runs this Runnable.
        if (respCode == HttpURLConnection.HTTP_OK) {
            mListener.onSuccess(mUploadFileInfo);
        } else {
            mListener.onFail(exception);
        }
    }

    /**
     * Performs one attempt and returns the HTTP status, or 0 when an exception stops it before a
     * status is read; run treats 0 like any other non-200 value and tries again.
     */
    private int runUploadTask() {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream err = null;
        ByteArrayOutputStream baos = null;
        int respCode = 0;
        FileInputStream tempFileInputStream = null;

        try {
            URL url = new URL(mUploadFileInfo.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setUseCaches(false);// 不允许使用缓存
            conn.setRequestMethod(mUploadFileInfo.getMethod());// 请求方式
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            conn.setRequestProperty("Charset", "UTF-8");
            // Content-Type and Content-Md5 come from the part's Header, set before connect() so
            // they go out with the request.
            conn.setRequestProperty("Content-Type", mUploadFileInfo.getHeader().getContentType());
            conn.setRequestProperty("Content-Md5", String.valueOf(mUploadFileInfo.getHeader().getContentMd5()));
            conn.connect();
            // The body is the whole temp file, streamed in 50 KB chunks through the connection's
            // output stream.
            dos = new DataOutputStream(conn.getOutputStream());
            File tempPartFile = new File(mUploadFileInfo.getTempFilePath());
            //标准 输入流
            tempFileInputStream = new FileInputStream(tempPartFile);
            byte[] buffer = new byte[50 * 1024];
            int read_size = 0;
            while ((read_size = tempFileInputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, read_size);
                if (mTryTime == 0 && mIsCalcProgress) {
                    // Receives the size of each chunk just written, not a running total, so a
                    // listener must sum the values; a 120 KB file read in full buffers reports
                    // 51200, 51200 and 20480.
                    mListener.onProgress(read_size);
                }
            }
            dos.flush();
            // Completes the request and blocks until the server's status line arrives.
            respCode = conn.getResponseCode();
            if (respCode != HttpURLConnection.HTTP_OK) {// 读取服务器返回的错误信息
                // getErrorStream can return null when there is no error body, in which case the
                // read loop is skipped and the message stays empty.
                err = conn.getErrorStream();
                baos = new ByteArrayOutputStream();
                if (err != null) {
                    while ((read_size = err.read(buffer)) != -1) {
                        baos.write(buffer, 0, read_size);
                    }
                }
                String error_msg = new String(baos.toByteArray());

                // An empty body is replaced by a fixed placeholder so the exception text is never
                // blank.
                if (error_msg.equals("")) {
                    error_msg = "unknown error 93";
                }


                ULog.e("UploadFileService", "UploadFileThread -> runUploadTask error_code:" +
                        respCode + "/n" +
                        "error_msg : " + error_msg +
                        "/n" +
                        "tryTime:" + mTryTime);

                // Stored rather than thrown, so run can pass it to onFail if no attempt succeeds.
                exception = new Exception("传输文件失败 respCode :" + respCode + "error_msg : " + error_msg);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Each caught exception is recorded for run, and the method falls through to return
            // the status read so far, which stays 0 unless getResponseCode had already returned.
            exception = e;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        } finally {
            try {
                // Streams and the connection are released after each attempt, success or failure,
                // before a retry opens a new connection.
                if (tempFileInputStream != null) {
                    tempFileInputStream.close();
                }
                if (dos != null) {
                    dos.close();
                }
                if (conn != null) {
                    conn.disconnect();// 断开连接
                }
                if (err != null) {
                    err.close();
                }
                if (baos != null) {
                    baos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "run: 流关闭错误 ,line:93");
            }
        }
        return respCode;
    }

    /**
     * onProgress may be called many times during the first attempt, then exactly one of onSuccess
     * or onFail follows.
     */
    public interface UploadFileListener {
        public void onProgress(int progress);

        public void onSuccess(UploadFileInfo uploadFileInfo);

        public void onFail(Exception exception);
    }

    /**
     * Parameters of one part upload; runUploadTask reads the url, method, header and temp file
     * path, and the whole object is handed back through onSuccess.
     */
    public static class UploadFileInfo {
        private int part_number;
        private int part_length;
        private String url;
        private String method;
        private Header header;
        private String tempFilePath;


        public int getPart_length() {
            return part_length;
        }

        public void setPart_length(int part_length) {
            this.part_length = part_length;
        }

        public int getPart_number() {
            return part_number;
        }

        public void setPart_number(int part_number) {
            this.part_number = part_number;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public Header getHeader() {
            return header;
        }

        public void setHeader(Header header) {
            this.header = header;
        }

        public String getTempFilePath() {
            return tempFilePath;
        }

        public void setTempFilePath(String tempFilePath) {
            this.tempFilePath = tempFilePath;
        }

        /**
         * Values copied into the Content-Type and Content-Md5 request headers on every attempt.
         */
        public static class Header {

            private String contentType;
            private String contentMd5;//part md5

            public String getContentType() {
                return contentType;
            }

            public void setContentType(String contentType) {
                this.contentType = contentType;
            }


            public String getContentMd5() {
                return contentMd5;
            }

            public void setContentMd5(String contentMd5) {
                this.contentMd5 = contentMd5;
            }
        }
    }


}
