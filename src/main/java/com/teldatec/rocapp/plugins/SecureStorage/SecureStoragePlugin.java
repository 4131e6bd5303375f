/*
 * Stores strings encrypted with AES-GCM in SharedPreferences, with one keystore key per store.
 * Each store name serves as both the preferences file name and the Android keystore alias, so
 * getSymmetricKey finds or creates one key per store. set encrypts with a fresh random 12-byte IV
 * and saves Base64 of the IV followed by the ciphertext and tag; get splits that apart and
 * decrypts with the same key. delete removes only the preferences entry and leaves the keystore
 * key in place.
 */
package com.teldatec.rocapp.plugins.SecureStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "SecureStorage")
public class SecureStoragePlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {

        String key = call.getString("key");
        String storename = call.getString("storename");
        SharedPreferences prefs = getContext().getSharedPreferences(storename,  Context.MODE_PRIVATE);
        // An absent key reads as an empty string, which skips decryption and leads to a null
        // result.
        String encryptedBase64Encoded = prefs.getString(key, "");
        String decryptedData = "";
        if(!encryptedBase64Encoded.isEmpty()) {
            // 1. decode base64
            byte[] encrypted = Base64.decode(encryptedBase64Encoded, Base64.DEFAULT);

            // 2. split
            int ivLength = 12;
            // The first 12 bytes are the IV written by set; the rest is ciphertext with the
            // 16-byte GCM tag appended.
            byte[] iv = Arrays.copyOfRange(encrypted, 0, ivLength);
            byte[] payload = Arrays.copyOfRange(encrypted, ivLength, encrypted.length);

            // 3. decrypt
            try {
                Key secretKey = getSymmetricKey(storename);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length has to match the one used in set, or doFinal fails the
                // tag check.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                byte[] plaintext = cipher.doFinal(payload);
                decryptedData = new String(plaintext, StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A tag mismatch or keystore failure rejects the call.
                call.reject(e.toString());
                return;
            }
        }

        JSObject ret = new JSObject();
        // A stored empty string also decrypts to empty, so it comes back as null, the same as a
        // missing key.
        if (!decryptedData.isEmpty()) {
            ret.put("data", decryptedData);
        }else{
            ret.put("data", JSONObject.NULL);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void delete(PluginCall call) {
        String key = call.getString("key");
        String storename = call.getString("storename");
        try {
            SharedPreferences pref = getContext().getSharedPreferences(storename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            // commit writes synchronously, so the entry is gone from disk before the call
            // resolves; removing an absent key still resolves.
            editor.commit();
            call.resolve();
        }catch (Exception e){
            call.reject("Error in delete");
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String storename = call.getString("storename");
        String data = call.getString("data");
        String encryptedText = "";
        try {
            Key secretKey = getSymmetricKey(storename);
            SecureRandom rand = new SecureRandom();
            int ivLength = 12;
            // A new random IV on every write keeps GCM from reusing a nonce under the same key.
            byte[] iv = new byte[ivLength];
            rand.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            // A null data value makes getBytes throw here, inside the try, so the call is
            // rejected. A 5-byte string gives 5 + 16 = 21 cipher bytes, or 33 with the IV, before
            // Base64.
            byte[] cipherText = cipher.doFinal(data.getBytes("UTF-8"));
            byte[] encrypted = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            System.arraycopy(cipherText, 0, encrypted, iv.length, cipherText.length);
            // Base64.DEFAULT inserts line breaks, and get decodes with the same flag, which
            // accepts them.
            encryptedText = new String(Base64.encode(encrypted, Base64.DEFAULT));
        } catch(Exception e){
            call.reject(e.toString());
            return;
        }


        SharedPreferences pref = getContext().getSharedPreferences(storename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, encryptedText);
        // apply persists in the background, so the call resolves before the disk write completes.
        editor.apply();

        call.resolve();

    }


    /**
     * A lookup failure is rethrown unchecked and lands in the caller's catch block. A generation
     * failure is logged and returns null, which makes cipher.init throw in the caller, so the call
     * is rejected either way.
     */
    private Key getSymmetricKey(String alias) {
        KeyStore keyStore;
        Key key;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            key = keyStore.getKey(alias, null);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        if(key != null){
            return key;
        }

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            keyGenerator.generateKey();
            // Reads the new key back from the keystore instance loaded above.
            return keyStore.getKey(alias, null);

        } catch(Exception e) {
            Log.e("keyGenerator", e.getMessage());
            return null;
        }
    }
}
