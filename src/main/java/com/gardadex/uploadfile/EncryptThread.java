/*
 * Reads a file once in PART_SIZE chunks and, in that single pass, computes its whole MD5, SHA-1
 * and CRC32 plus a combined hash of per-part MD5s. Each chunk's MD5 is appended as hex to a
 * string. After the last chunk that string is hashed twice, once lowercased and once uppercased,
 * and each result gets "-" and PART_SUM appended. onProgress is called after each chunk, and the
 * EncryptResult goes to onSuccess. Failed checks and caught exceptions end in onFail with a
 * message instead. Callbacks run on the thread that runs this Runnable.
 */
package com.gardadex.uploadfile;

import com.gardadex.uploadfile.utils.EncryptTools;
import com.gardadex.uploadfile.utils.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class EncryptThread implements Runnable {

    private File mEncryptFile;
    /**
     * Chunk size in bytes. It sizes the buffer, so it must be above zero.
     */
    private int PART_SIZE;

    private EncryptListener mListener;
    /**
     * Part count written after the combined part hash. It is taken as given and not checked
     * against the number of chunks read.
     */
    private int PART_SUM;

    public EncryptThread(String filePath, int part_size, int part_sum, EncryptListener listener) {
        this(new File(filePath), part_size, part_sum, listener);
    }

    public EncryptThread(File file, int part_size, int part_sum, EncryptListener listener) {
        this.mEncryptFile = file;
        this.PART_SIZE = part_size;
        this.mListener = listener;
        this.PART_SUM = part_sum;
    }

    @Override
    public void run() {
        if (mEncryptFile == null || !mEncryptFile.exists())        //判断原始文件是否存在，不存在直接返回错误
        {
            mListener.onFail("文件不存在");
            return;
        }
        if (!mEncryptFile.isFile()) {
            mListener.onFail("not a file");
            return;
        }


        FileInputStream fis = null;

        // Each chunk of PART_SIZE bytes (less only at the end of the file) is hashed on its own, so
        // chunk boundaries are part boundaries whatever each read returns.
        byte[] buff = new byte[PART_SIZE];

        long fileSize = mEncryptFile.length();
        int onceReadLength;
        long hasReadLength = 0;

        try {
            fis = new FileInputStream(mEncryptFile);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            MessageDigest partMD5 = MessageDigest.getInstance("MD5");

            CRC32 crc32 = new CRC32();
            String partMD5TempStr = "";

            while ((onceReadLength = fis.read(buff)) != -1) {
                int more;
                // The inner loop also stops at end of file, so the last chunk keeps only the bytes
                // left, and the next outer read then returns -1.
                while (onceReadLength < PART_SIZE && (more = fis.read(buff, onceReadLength, PART_SIZE - onceReadLength)) != -1) {
                    onceReadLength += more;
                }

                md5.update(buff, 0, onceReadLength);
                sha1.update(buff, 0, onceReadLength);
                crc32.update(buff, 0, onceReadLength);

                // partMD5 is reset before each chunk, and digest() also resets it, so each hex
                // piece covers one chunk only. Three chunks give three digests, joined in read
                // order.
                partMD5.reset();
                partMD5.update(buff, 0, onceReadLength);
                partMD5TempStr += FileTool.byteArrayToHexString(partMD5.digest());

                hasReadLength += onceReadLength;
                // Percent of the whole file: 3000 of 10000 bytes gives 30. The float cast keeps
                // the long division from truncating to zero.
                int progress = (int) ((hasReadLength / (float) fileSize) * 100);
                mListener.onProgress(progress);
            }

            //计算分块md5
            String file_part_md5_lower = EncryptTools.getMD5(partMD5TempStr.toLowerCase(), 1);
            String file_part_md5_upper = EncryptTools.getMD5(partMD5TempStr.toUpperCase(), 1);

            file_part_md5_lower = file_part_md5_lower + '-' + String.valueOf(PART_SUM);
            file_part_md5_upper = file_part_md5_upper + '-' + String.valueOf(PART_SUM);
            // Uppercasing after the suffix changes only the hash, since "-" and digits have no
            // case. With PART_SUM 4 the result reads HASH-4.
            file_part_md5_lower = file_part_md5_lower.toUpperCase();
            file_part_md5_upper = file_part_md5_upper.toUpperCase();

            EncryptResult result = new EncryptResult();
            result.setFile_md5(FileTool.byteArrayToHexString(md5.digest()).toUpperCase());
            result.setFile_sha1(FileTool.byteArrayToHexString(sha1.digest()).toUpperCase());
            // Long.toString with radix 16 drops leading zeros, so a CRC of 0x00ABCDEF becomes
            // "ABCDEF", not eight digits.
            result.setFile_crc32(Long.toString(crc32.getValue(), 16).toUpperCase());
            result.setFile_part_md5_lower(file_part_md5_lower);
            result.setFile_part_md5_upper(file_part_md5_upper);

            mListener.onSuccess(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mListener.onFail("EncryptThread 加密文件出错 95");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mListener.onFail("EncryptThread 文件未找到 100");
        } catch (IOException e) {
            e.printStackTrace();
            mListener.onFail("EncryptThread IOException 103");
        } finally {
            // Closed in finally, so the stream is released after success or after any caught
            // failure.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface EncryptListener {

        void onSuccess(EncryptResult result);

        void onProgress(int progress);

        void onFail(String errMsg);
    }

    /**
     * Holds uppercase hex digests. The CRC32 is hex without leading zeros, and both part fields
     * end in "-" and the part count.
     */
    public static class EncryptResult {
        private String file_md5;
        private String file_sha1;
        private String file_crc32;
        private String file_part_md5_lower;//小写
        private String file_part_md5_upper;//大写

        @Override
        public String toString() {
            String str = "file_md5=" + file_md5 + "/r" +
                    "file_sha1=" + file_sha1 + "/r" +
                    "file_crc32=" + file_crc32 + "/r" +
                    "file_part_md5_lower=" + file_part_md5_lower + "r" +
                    "file_part_md5_upper=" + file_part_md5_upper;
            return str;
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
    }
}
