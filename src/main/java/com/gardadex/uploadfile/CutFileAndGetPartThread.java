/*
 * Copies one part of a file into a new temp file and reports its path and the Base64 MD5 of its
 * bytes through a listener. run() does all the work in cutFile(). It checks the source file, skips
 * to the part's offset and copies up to part_length bytes while hashing and reporting progress. It
 * then fills a CutPartResult and calls onSuccess, or calls onFail on a checked failure. Callbacks
 * run on whatever thread runs this Runnable.
 */
package com.gardadex.uploadfile;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.gardadex.uploadfile.utils.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class CutFileAndGetPartThread implements Runnable {

    private static final String TAG = CutFileAndGetPartThread.class.getSimpleName();
    /**
     * 1-based index of the part, so part 1 starts at byte 0.
     */
    private int part_number;
    /**
     * Stride between part starts. It is used only to find the offset, and the result carries it
     * back.
     */
    private int part_size;
    /**
     * Bytes to copy for this part, which may be less than part_size. It sizes the buffer and
     * divides the progress, so it must be above zero.
     */
    private int part_length;
    private CutFileListener mListener;
    private File mOriginalFile;
    private Context mContext;

    public CutFileAndGetPartThread(Context context, int part_number, int part_size, int part_length, File mOriginalFile, CutFileListener listener) {
        this.part_number = part_number;
        this.part_size = part_size;
        this.part_length = part_length;
        this.mOriginalFile = mOriginalFile;
        this.mListener = listener;
        this.mContext = context;
    }

    @Override
    public void run() {
        cutFile();
    }

    /**
     * synchronized locks this instance only, so it keeps apart two runs of the same object but not
     * runs of separate instances.
     */
    private synchronized void cutFile() {
        if (mOriginalFile == null || !mOriginalFile.exists())        //判断原始文件是否存在，不存在直接返回错误
        {
            mListener.onFail(new Exception("文件不存在"));
            return;
        }
        if (!mOriginalFile.isFile()) {
            mListener.onFail(new Exception("不是一个文件"));
            return;
        }
        MessageDigest md5;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        File tempPartFile;
        // The buffer holds a whole part, so one read may ask for every byte still missing.
        byte[] buff = new byte[part_length];
        try {
            md5 = MessageDigest.getInstance("MD5");
            tempPartFile = getUploadCutPartTempFile(mContext);
            fis = new FileInputStream(mOriginalFile);
            fos = new FileOutputStream(tempPartFile);
            int onceReadLength;
            int hasReadLength = 0;
            // Offset example: part 3 with part_size 1000 skips 2000 bytes. The long cast keeps
            // large offsets from overflowing int.
            long skip = (long) (part_number - 1) * part_size;
            long skipped = fis.skip(skip);    //跳过待读取的部分
            // A short skip is only logged, and the part then starts wherever the stream stopped.
            if (skipped != skip) {
                Log.e(TAG, "run: 请求跳过字节数：" + skip + "实际跳过字节数：" + skipped);
            }
            // Each read asks only for the bytes still missing, so it never passes the end of the
            // part, and it refills from index 0 because each chunk is written out before the next
            // read. End of file also ends the loop. For example, a 2500-byte file cut as part 3 of
            // size 1000 copies 500 bytes and then gets -1.
            while ((onceReadLength = fis.read(buff, 0, part_length - hasReadLength)) != -1) {
                fos.write(buff, 0, onceReadLength);
                md5.update(buff, 0, onceReadLength);
                hasReadLength += onceReadLength;
                // Percent of part_length: 250 of 1000 bytes gives 25. The 100L makes the multiply
                // long, so large parts do not overflow int.
                mListener.onProgress((int) (hasReadLength * 100L / part_length));
                if (hasReadLength == part_length) {
                    break;
                }
            }
            // Flushed here because the streams are closed only in finally, which runs after
            // onSuccess has already handed the path to the listener.
            fos.flush();

            // The digest covers exactly the bytes written to the temp file. NO_WRAP keeps a line
            // break out of the text, which goes into the part's Content-Md5 header.
            byte[] encode = Base64.encode(md5.digest(), Base64.NO_WRAP);//MD5码

            String file_md5_bs64 = new String(encode);

            CutPartResult result = new CutPartResult();
            result.setPartFilePath(tempPartFile.getPath());
            result.setPartFileMd5Base64(file_md5_bs64);
            // This records the requested length, not the count of bytes actually copied.
            result.setPart_length(part_length);
            result.setPart_number(part_number);
            result.setPart_size(part_size);
            mListener.onSuccess(result);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mListener.onFail(e);
        } catch (IOException e) {
            e.printStackTrace();
            mListener.onFail(e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mListener.onFail(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The name is the current millis followed by a random number from 0 to 999. For example,
     * millis 1000 and random 42 give "100042.text".
     */
    private File getUploadCutPartTempFile(Context context) throws IOException {
        String time = Long.toString(System.currentTimeMillis());
        String randomPre = Integer.toString(new Random().nextInt(1000)); //增加随机性，防止同时请求时创建的文件同名
        String tempFileName = time + randomPre + ".text";
        File tempFileDefaultDir = FileTool.getAppTempFileDefaultDir(context);
        File file = new File(tempFileDefaultDir, tempFileName);
        // A failed create is only logged and the file is still returned. The FileOutputStream in
        // cutFile then creates the file or throws FileNotFoundException, which ends in onFail.
        if (!file.exists()) {
            if (!file.createNewFile()) {//创建文件结果，false失败，true 成功
                Log.e(TAG, "getUploadCutPartTempFile: 创建文件失败 path:" + file.getPath());
            }
        }
        return file;
    }

    public interface CutFileListener {
        void onSuccess(CutPartResult result);

        void onProgress(int progress);

        void onFail(Exception e);
    }

    /**
     * Holds the values handed to onSuccess. part_size is the stride and part_length the requested
     * bytes for this part. cutFile fills partFilePath but not tempPartFile.
     */
    public static class CutPartResult {
        private String partFilePath;  //分段文件路径
        private String partFileMd5Base64;  //分段文件的md5
        private File tempPartFile;
        private int part_number;
        private int part_length;
        private int part_size;

        @Override
        public String toString() {
            String str = "partFilePath = " + partFilePath + "/r" +
                    "partFileMd5Base64 = " + partFileMd5Base64 + "r" +
                    "/tempPartFile = " + tempPartFile + "/r" +
                    "part_number = " + part_number + "/r" +
                    "part_length = " + part_length;
            return str;
        }

        public String getPartFilePath() {
            return partFilePath;
        }

        public int getPart_size() {
            return part_size;
        }

        public void setPart_size(int part_size) {
            this.part_size = part_size;
        }

        public File getTempPartFile() {
            return tempPartFile;
        }

        public void setTempPartFile(File tempPartFile) {
            this.tempPartFile = tempPartFile;
        }

        public int getPart_number() {
            return part_number;
        }

        public void setPart_number(int part_number) {
            this.part_number = part_number;
        }

        public int getPart_length() {
            return part_length;
        }

        public void setPart_length(int part_length) {
            this.part_length = part_length;
        }

        public void setPartFilePath(String partFilePath) {
            this.partFilePath = partFilePath;
        }

        public String getPartFileMd5Base64() {
            return partFileMd5Base64;
        }

        public void setPartFileMd5Base64(String partFileMd5Base64) {
            this.partFileMd5Base64 = partFileMd5Base64;
        }
    }
}
