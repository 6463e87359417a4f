/*
 * Encrypts and decrypts strings with AES in CBC mode without padding, using a key and IV fetched
 * from ApiConfig as UTF-8 bytes and carrying ciphertext as Base64. Both methods go through one
 * lazily created shared instance.
 */
package com.elvozo.org;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {
    private static CryptoManager shared;

    private CryptoManager(){}

    public static CryptoManager getShared(){
        if (shared != null) return shared;
        shared = new CryptoManager();
        return shared;
    }

    /**
     * The key must be 16, 24 or 32 bytes, the IV 16 bytes, and the input a multiple of 16 bytes;
     * otherwise the cipher throws and null is returned.
     */
    public String encrypt(String plainText){
        try{
            IvParameterSpec ivSpec = new IvParameterSpec(ApiConfig.getData(ApiConfig.Route.iv).getBytes("UTF-8"));
            SecretKeySpec secretKey = new SecretKeySpec(ApiConfig.getData(ApiConfig.Route.key).getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the Base64 text, then decrypts it; any failure, including a length that is not a
     * multiple of 16, returns null.
     */
    public String decrypt(String cipherText){
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(ApiConfig.getData(ApiConfig.Route.iv).getBytes("UTF-8"));
            SecretKeySpec secretKey = new SecretKeySpec(ApiConfig.getData(ApiConfig.Route.key).getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decrypted = Base64.decode(cipherText, Base64.NO_WRAP);
            decrypted = cipher.doFinal(decrypted);
            return new String(decrypted);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
