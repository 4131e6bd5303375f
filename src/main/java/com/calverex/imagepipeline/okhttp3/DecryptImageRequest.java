/*
 * Attaches a decryption key to an image pipeline request and turns an encrypted response body into
 * a plaintext stream. decryptStream first consumes a fixed 64-byte header through decryptHead,
 * which fills the caller's 16-byte IV buffer and returns a level number. It then maps that number
 * to an EncryptLevel and hands the remaining body bytes, the IV and the key to
 * DecryptFilter.buildStream. The key is fixed at construction, and isValid reports only whether it
 * is non-null.
 */
package com.calverex.imagepipeline.okhttp3;

import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calverex.smart.android.common.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;

import okhttp3.ResponseBody;

public class DecryptImageRequest extends ImageRequest {
    private static final String TAG = DecryptImageRequest.class.getSimpleName();

    /**
     * Passed unchanged to DecryptFilter; the constructors accept null, which isValid then reports
     * as false.
     */
    private byte[] key;
    /**
     * Only stored and returned here; defaults to false until setExtraDiskCacheDisabled is called.
     */
    private boolean extraDiskCacheDisabled;

    /**
     * token and sessionid are ignored; only the builder and key are kept.
     */
    @Deprecated
    public DecryptImageRequest(ImageRequestBuilder builder, String token, String sessionid, byte[] key) {
        this(builder, key);
    }

    public DecryptImageRequest(ImageRequestBuilder builder, byte[] key) {
        super(builder);
        this.key = key;
    }

    public InputStream decryptStream(ResponseBody responseBody) throws IOException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        byte[] ivBytes = new byte[16];
        // 1 is NONE;2 is ChaCha20;3 is AES
        int encryptLevelInt = decryptHead(responseBody.byteStream(), ivBytes);
        EncryptLevel encryptLevel = EncryptLevel.valueOf(encryptLevelInt);
        L.d(TAG, "encryptLevel is " + encryptLevel);
        return DecryptFilter.buildStream(responseBody.byteStream(), encryptLevel, ivBytes, key);
    }

    @SuppressWarnings("all")
    private int decryptHead(InputStream stream, byte[] iv) throws IOException {
        // 文件的格式为：
        // 4字节 version 版本
        // 16字节 iv
        // 4字节 保留
        // 1字节 加密等级
        byte[] bytes = new byte[4];
        stream.read(bytes);
        // For example, version bytes 02 00 00 00 decode to 2, which selects the branch that reads
        // the level byte below.
        int fileVersion = byteArray2Int(bytes);
        int bytesRead = stream.read(iv);
        if (bytesRead != 16) {
            throw new IOException("iv length error");
        }
        stream.skip(4);
        // For any version other than 2, the level byte is skipped and the level stays 3, so the
        // stream position after this block is the same either way.
        int encryptInt = 3;
        if (fileVersion == 2) {
            // read() returns -1 at end of stream, and EncryptLevel.valueOf maps -1 to AES.
            encryptInt = stream.read();
        } else {
            stream.skip(1);
        }
        // Skips the rest of the header, so 4 + 16 + 4 + 1 + 39 = 64 bytes are consumed before the
        // payload starts.
        stream.skip(39);
        L.d(TAG, String.format("decryptHead version:%1$s, level:%2$s", fileVersion, encryptInt));
        return encryptInt;
    }

    /**
     * Decodes little-endian by walking from the last byte to the first, so {1,0,0,0} yields 1 and
     * {0,1,0,0} yields 256. Only the first four bytes count, and an empty array throws.
     */
    private int byteArray2Int(byte[] byteNum) throws IOException {
        int fileVersion = 0;
        if (byteNum.length < 1) {
            throw new IOException("version length error");
        }
        byteNum = byteNum.length > 4 ? Arrays.copyOf(byteNum, 4) : byteNum;
        for (int i = byteNum.length - 1; i >= 0; i--) {
            fileVersion = (fileVersion << 8) + (byteNum[i] & 0xff);
        }
        return fileVersion;
    }

    public byte[] getKey() {
        return key;
    }

    public boolean isExtraDiskCacheDisabled() {
        return extraDiskCacheDisabled;
    }

    public boolean isValid() {
        return (null != key);
    }

    public void setExtraDiskCacheDisabled(boolean extraDiskCacheDisabled) {
        this.extraDiskCacheDisabled = extraDiskCacheDisabled;
    }
}
