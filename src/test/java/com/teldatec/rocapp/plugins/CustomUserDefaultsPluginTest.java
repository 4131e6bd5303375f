/*
 * Drives the CustomUserDefaults plugin through App calls and compares each answer's data as JSON
 * text. It covers the key-value calls in the default group, configure choosing the group that
 * later calls use, and rejection of calls without a key. The field gives each test a new App,
 * since JUnit makes a new instance per test.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;

import com.teldatec.rocapp.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomUserDefaultsPluginTest {
    private final App app = App.start();

    @Test
    public void setGetRemoveClearAndGetKeysWorkInTheDefaultGroup() throws Exception {
        answer("set", "{\"key\":\"a\",\"value\":\"1\"}");
        answer("set", "{\"key\":\"b\",\"value\":\"2\"}");
        assertEquals("{\"value\":\"1\"}", answer("get", "{\"key\":\"a\"}"));

        answer("remove", "{\"key\":\"a\"}");
        // A removed key reads back as a null value, not as a reject.
        assertEquals("{\"value\":null}", answer("get", "{\"key\":\"a\"}"));
        assertEquals("{\"keys\":[\"b\"]}", answer("getKeys", "{}"));

        answer("clear", "{}");
        assertEquals("{\"keys\":[]}", answer("getKeys", "{}"));
    }

    @Test
    public void configureChoosesTheGroupThatTheCallsUse() throws Exception {
        answer("set", "{\"key\":\"a\",\"value\":\"default\"}");
        answer("configure", "{\"group\":\"other\"}");
        answer("set", "{\"key\":\"a\",\"value\":\"other\"}");
        answer("clear", "{}");
        assertEquals("{\"keys\":[]}", answer("getKeys", "{}"));

        answer("configure", "{}");
        // Clearing group other left the default group's a in place, and configure without a group
        // makes it readable again.
        assertEquals("{\"value\":\"default\"}", answer("get", "{\"key\":\"a\"}"));
    }

    @Test
    public void callsWithoutKeyReject() throws Exception {
        for (String method : new String[] {"get", "set", "remove"}) {
            assertEquals("{\"message\":\"Must provide key\"}", answer(method, "{\"value\":\"1\"}"));
        }
    }

    private String answer(String method, String options) throws Exception {
        // await returns null when no answer comes within 5 s, and reading data from that null then
        // throws.
        return app.await(app.call("CustomUserDefaults." + method, options), Duration.ofSeconds(5)).data.toString();
    }
}
