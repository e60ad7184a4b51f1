/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5 and keeps all key material in a Cookie. In
 * generated-key mode, encrypt draws random values and turns them into key and IV strings through
 * HexPermutationEncoder. It stores the values, both IVs, the wrapped-key length and a SHA-1 of the
 * output in the cookie, and decrypt reads those fields back in reverse order. Without a cookie
 * name and domain, both directions use the static secret key and nonce from Cookie. Every failure
 * is swallowed and returned as null.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

    private final Cookie cookie;

    public CipherHelper(Context context) {
        cookie = new Cookie(AppSettings.getInstance(context).getCookieSize());
    }

    public CipherHelper(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Formatter prints a negative Byte as unsigned, so (byte) -1 gives "ff" and every byte gives
     * exactly two lowercase digits.
     */
    private static String toHex(byte[] bytes) {
        String hex = null;

        Formatter formatter = null;
        try {
            formatter = new Formatter();
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }

            hex = formatter.toString();
        } catch (Exception e) {
        } finally {
            formatter.close();
        }

        return hex;
    }

    /**
     * Returns 40 lowercase hex characters for the 20-byte digest, or null if hashing fails.
     */
    public static String sha1Hex(byte[] data) {
        String value = null;

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hashBytes = sha1.digest(data);
            value = toHex(hashBytes);
        } catch (Exception e) {
        }

        return value;
    }

    public String getCookieText() {
        return this.cookie.toString();
    }

    public byte[] decrypt(byte[] cryptotext) {
        byte[] plaintext = null;

        try {
            String path = cookie.getPath();
            boolean validateHash = false;
            // Decryption goes ahead only if the input hashes to the path recorded by encrypt; a
            // null path or any mismatch leaves plaintext null.
            if (path != null) {
                String hash = sha1Hex(cryptotext);
                if ((hash != null) && (hash.equals(path))) {
                    validateHash = true;
                }
            }

            if (validateHash) {
                if (!TextUtils.isEmpty(cookie.getDomain()) && !TextUtils.isEmpty(cookie.getName())) {
                    // Rebuilds the value key from the stored values in the order encrypt drew
                    // them. Each value gives 16 characters, so size 1 gives a 16-byte AES key and
                    // size 2 a 32-byte key.
                    long[] valueVector = new long[this.cookie.getSize()];
                    for (int i = 0; i < valueVector.length; i++) {
                        valueVector[i] = this.cookie.getValue(i);
                    }

                    String valuePermutation = HexPermutationEncoder.encode(valueVector);
                    // Expires holds the wrapped-key length, which is where the key block ends and
                    // the message starts. For size 1 it is 32: the 16 key bytes plus a full PKCS5
                    // padding block.
                    int keyBlockSize = this.cookie.getExpires();

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                    byte[] keyBytes = copyRange(valuePermutation.getBytes("UTF-8"), 0, valuePermutation.getBytes("UTF-8").length);
                    byte[] keyBlock = copyRange(cryptotext, 0, keyBlockSize);

                    // The name string serves as the IV for unwrapping the key, and the domain
                    // string as the IV for the message.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES"), new IvParameterSpec(this.cookie.getName().getBytes("UTF-8")));
                    keyBytes = cipher.doFinal(keyBlock);

                    byte[] ciphertext = copyRange(cryptotext, keyBlockSize, cryptotext.length);
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES"), new IvParameterSpec(this.cookie.getDomain().getBytes("UTF-8")));
                    plaintext = cipher.doFinal(ciphertext);
                } else {
                    // Static branch: one pass with Cookie's shared secret key and nonce.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                    byte[] keyBytes = Cookie.getSecretKey().getBytes("UTF-8");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES"), new IvParameterSpec(Cookie.getNonce().getBytes("UTF-8")));

                    plaintext = cipher.doFinal(cryptotext);
                }
            }
        } catch (Exception e) {

        }

        return plaintext;
    }

    /**
     * end is exclusive; a range outside buffer throws, which decrypt turns into a null result.
     */
    public byte[] copyRange(byte[] buffer, int start, int end) {
        byte[] dst = new byte[end - start];
        System.arraycopy(buffer, start, dst, 0, end - start);
        return dst;
    }

    /**
     * With generateKeys, the cookie's values, name, domain and expires are overwritten with fresh
     * ones; otherwise the static key is used and only the path changes.
     */
    public byte[] encrypt(byte[] plaintext, boolean generateKeys) {
        byte[] cryptotext = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            if (generateKeys) {
                SecureRandom secureRandom = new SecureRandom();
                long[] valuePos = new long[this.cookie.getSize()];

                for (int i = 0; i < valuePos.length; i++) {
                    long value = secureRandom.nextLong();
                    // Masking keeps each value below 2^44, about 1.76e13, which is under 16!
                    // (about 2.09e13), the range HexPermutationEncoder accepts.
                    valuePos[i] = value & 0xFFFFFFFFFFFL;
                    this.cookie.setValue(i, valuePos[i]);
                }

                // This is the value key; it is never stored itself, and decrypt rebuilds it from
                // the cookie values set above.
                String valuePosPermutation = HexPermutationEncoder.encode(valuePos);
                long[] keyBlockIv = new long[valuePos.length];

                for (int i = 0; i < keyBlockIv.length; i++) {
                    long value = secureRandom.nextLong();
                    keyBlockIv[i] = value;
                    keyBlockIv[i] &= 0xFFFFFFFFFFFL;
                }

                String keyBlockIvPermutation = HexPermutationEncoder.encode(keyBlockIv);
                long[] ciphertextIv = new long[1];
                ciphertextIv[0] = secureRandom.nextLong();
                ciphertextIv[0] &= 0xFFFFFFFFFFFL;

                String ciphertextIvPermutation = HexPermutationEncoder.encode(ciphertextIv);

                byte[] keyBytes = keyBlockIvPermutation.getBytes("UTF-8");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES"), new IvParameterSpec(ciphertextIvPermutation.getBytes("UTF-8")));
                this.cookie.setDomain(ciphertextIvPermutation);

                byte[] ciphertext = cipher.doFinal(plaintext);
                long[] keyBlockValue = new long[1];
                keyBlockValue[0] = secureRandom.nextLong();
                keyBlockValue[0] &= 0xFFFFFFFFFFFL;

                String keyBlockValuePermutation = HexPermutationEncoder.encode(keyBlockValue);

                byte[] plaintextKey = valuePosPermutation.getBytes("UTF-8");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(plaintextKey, 0, plaintextKey.length, "AES"), new IvParameterSpec(keyBlockValuePermutation.getBytes("UTF-8")));
                this.cookie.setName(keyBlockValuePermutation);

                // Wraps the data key under the value key. The result is placed before the
                // ciphertext and its length is saved as expires so decrypt can split the two.
                byte[] keyBlock = cipher.doFinal(keyBytes);

                this.cookie.setExpires(keyBlock.length);
                cryptotext = new byte[keyBlock.length + ciphertext.length];
                System.arraycopy(keyBlock, 0, cryptotext, 0, keyBlock.length);
                System.arraycopy(ciphertext, 0, cryptotext, keyBlock.length, ciphertext.length);
            } else if (!TextUtils.isEmpty(Cookie.getSecretKey()) && !TextUtils.isEmpty(Cookie.getNonce())) {
                byte[] keyBytes = Cookie.getSecretKey().getBytes("UTF-8");

                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES"), new IvParameterSpec(Cookie.getNonce().getBytes("UTF-8")));

                cryptotext = cipher.doFinal(plaintext);
            }

            this.cookie.setPath(sha1Hex(cryptotext));
        } catch (Exception e) {

        }

        return cryptotext;
    }

    public String getHash() {
        return cookie.getPath();
    }
}
