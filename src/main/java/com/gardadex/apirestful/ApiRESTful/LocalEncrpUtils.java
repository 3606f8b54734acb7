/*
 * Wraps a pair of javax.crypto ciphers, one for encrypting and one for decrypting, built from an
 * in-class key for either DESede in CBC mode or AES in ECB mode. init, initDES or initAES must run
 * before any encrypt or decrypt call, because those methods use the cipher fields directly. The
 * string methods add UTF-8 and Base64 steps on top of the byte methods, and getHex is a standalone
 * byte-to-hex helper.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalEncrpUtils {
    private static final String TAG = LocalEncrpUtils.class.getSimpleName();
    public static final int ALGORIGHM_DES = 0x0;
    public static final int ALGORIGHM_AES = 0x1;
    private Cipher cipher = null;
    private Cipher decipher = null;

    /**
     * 加密解密用到的key
     */
    private byte[] keyBytes = new byte[32];
    /**
     * 24 bytes is the length DESede takes; keyBytes has 32, which selects AES-256.
     */
    private byte[] keyBytesDESede = new byte[24];

    /**
     * 根据算法类型初始化加密器和解密器
     */
    public void init(int algorigHm) {
        // Any value other than ALGORIGHM_DES selects AES, not only ALGORIGHM_AES.
        if (algorigHm == ALGORIGHM_DES) {
            initDES();
        } else {
            initAES();
        }
    }

    public void initDES() {
        SecretKeySpec deskeySpec = null;
        try {
            deskeySpec = new SecretKeySpec(keyBytesDESede, "DESede");
            // The same IV object goes to both ciphers, so decryption reverses encryption. Because
            // doFinal resets a cipher to its initialized state, equal input always gives equal
            // output.
            IvParameterSpec ips = new IvParameterSpec(new byte[8]);
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,deskeySpec,ips) ;
            decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE,deskeySpec,ips);
        } catch (Exception e) {
            // A failure is only printed here, so callers find out when a later encrypt or decrypt
            // call fails.
            e.printStackTrace();
        }
    }

    public void initAES() {
        /* 根据字节数组生成AES密钥 */
        SecretKeySpec aeskeySpec = null;
        try {
            /* 根据指定算法AES自成密码器 */
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aeskeySpec = new SecretKeySpec(keyBytes, "AES");
            /* 初始化密码器，第一个参数为加密(Encrypt_mode)或者解密(Decrypt_mode)操作，第二个参数为使用的KEY */
            cipher.init(Cipher.ENCRYPT_MODE, aeskeySpec);
            decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, aeskeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 加密字符串并返回Base64编码结果
     */
    public String encryptBase64String(String content) throws Exception {
        byte[] result = encrypt(content);
        // Base64.DEFAULT ends the text with a newline, which trim removes.
        return new String(Base64.encode(result, Base64.DEFAULT)).trim();
    }

    public String decryptBase64String(String mResult) throws Exception {
        byte[] incoming = Base64.decode(mResult, Base64.DEFAULT);
        byte[] result = decrypt(incoming);
        // trim also strips any whitespace that the original plaintext began or ended with.
        return new String(result, "UTF-8").trim();
    }

    public byte[] encrypt(String content) throws Exception {
        byte[] byteContent = content.getBytes("UTF-8");
        return cipher.doFinal(byteContent);
    }

    public byte[] encrypt(byte[] contentBytes) throws Exception {
        return cipher.doFinal(contentBytes);
    }

    /**
     * 解密字节数组
     */
    public byte[] decrypt(byte[] content) throws Exception {
        return decipher.doFinal(content);
    }

    static final String HEXES = "0123456789ABCDEF";

    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Masking before shifting keeps sign extension out. Byte 0xA7 gives 0xA0 >> 4 = 10,
            // which is 'A', and then 7, which is '7', so the result is "A7".
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
}
