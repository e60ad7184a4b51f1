/*
 * Turns field text into UTF-8 bytes and encrypts them with an RSA public key given as Base64 X.509
 * text, returning single-line Base64.
 */
package com.evdelia.webaxn.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts a field value with the RSA public key the page names (Base64 X.509), for the
 * "%nsi://...%" bindings of FormSerializer.
 */
public class Encryptor {

    /** The UTF-8 bytes of the text. */
    public byte[] toBytes(String text) {
        // Null text gives an empty array, which still encrypts to one padded block.
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    /** RSA/ECB/PKCS1 encryption of the data with the Base64 X.509 public key; Base64 result. */
    public String encrypt(String key, byte[] data) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        // PKCS#1 padding caps the data at the key length minus 11 bytes, 245 bytes for a 2048-bit
        // key; longer input makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
