package com.teldatec.rocapp.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * README's start command: starts the app and makes the calls listed in the file that the
 * property start.calls names, one "Plugin.method {json options}" a line, in order. Each call
 * waits up to 3 s for its first answer; every answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Duration wait = Duration.ofSeconds(3);
        App app = App.start();
        System.out.println("MainActivity started");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            if (line.isBlank()) continue;
            int space = line.indexOf(' ');
            String callbackId = app.call(space < 0 ? line : line.substring(0, space), space < 0 ? "{}" : line.substring(space + 1).trim());
            System.out.println("> " + line);
            int printed = app.results.size();
            app.await(callbackId, wait);
            print(app, printed);
        }
        int printed = app.results.size();
        app.run(Duration.ofMillis(1000));
        print(app, printed);
    }

    private static void print(App app, int from) {
        for (App.Result result : app.results.subList(from, app.results.size())) {
            System.out.println(app.calls.get(result.callbackId) + " -> " + result);
        }
    }
}
