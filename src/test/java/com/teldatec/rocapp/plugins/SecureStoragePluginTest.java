/*
 * Checks the secure storage plugin's set, get and delete through the App harness. Values are kept
 * under the given key in the SharedPreferences file named by storename. The AndroidKeyStore holds
 * one key under each storename alias. Tests read both stores directly: they show the stored text
 * is not plain and that get fails once the key is lost.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.teldatec.rocapp.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SecureStoragePluginTest {
    /**
     * A new harness per test, since JUnit makes one instance for each test method.
     */
    private final App app = App.start();

    @Test
    public void setThenGetGivesTheDataBackWhileThePreferenceHoldsNoPlainText() throws Exception {
        answer("set", "{\"key\":\"pin\",\"storename\":\"vault\",\"data\":\"secret 1234\"}");

        assertEquals("{\"data\":\"secret 1234\"}", answer("get", "{\"key\":\"pin\",\"storename\":\"vault\"}"));
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("vault", Context.MODE_PRIVATE).getString("pin", "");
        // The stored preference must be non-empty and must not contain the plain data.
        assertFalse(stored.isEmpty() || stored.contains("secret"));
    }

    @Test
    public void getOfAMissingKeyGivesNullAndDeleteRemovesTheKey() throws Exception {
        // A missing key answers data null rather than rejecting.
        assertEquals("{\"data\":null}", answer("get", "{\"key\":\"none\",\"storename\":\"vault\"}"));

        answer("set", "{\"key\":\"pin\",\"storename\":\"vault\",\"data\":\"1234\"}");
        answer("delete", "{\"key\":\"pin\",\"storename\":\"vault\"}");
        assertEquals("{\"data\":null}", answer("get", "{\"key\":\"pin\",\"storename\":\"vault\"}"));
    }

    @Test
    public void twoStoreNamesKeepSeparateKeys() throws Exception {
        answer("set", "{\"key\":\"pin\",\"storename\":\"one\",\"data\":\"1111\"}");
        answer("set", "{\"key\":\"pin\",\"storename\":\"two\",\"data\":\"2222\"}");

        assertEquals("{\"data\":\"1111\"}", answer("get", "{\"key\":\"pin\",\"storename\":\"one\"}"));
        assertEquals("{\"data\":\"2222\"}", answer("get", "{\"key\":\"pin\",\"storename\":\"two\"}"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Each storename has its own key alias, so the two keys differ.
        assertNotEquals(keyStore.getKey("one", null), keyStore.getKey("two", null));
    }

    @Test
    public void getOfAnEntryThatNoLongerDecryptsIsRejected() throws Exception {
        answer("set", "{\"key\":\"pin\",\"storename\":\"vault\",\"data\":\"1234\"}");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the vault key deleted, the stored entry can no longer be decrypted, and get must
        // reject.
        keyStore.deleteEntry("vault");

        assertFalse(app.await(app.call("SecureStorage.get", "{\"key\":\"pin\",\"storename\":\"vault\"}"), Duration.ofSeconds(5)).success);
    }

    private String answer(String method, String options) throws Exception {
        // Returns the answer's data as JSON text, whether the call succeeded or not.
        return app.await(app.call("SecureStorage." + method, options), Duration.ofSeconds(5)).data.toString();
    }
}
