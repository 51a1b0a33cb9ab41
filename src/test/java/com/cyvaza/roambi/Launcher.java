/*
 * Hand-driven harness. main passes its arguments through a system property into a JUnit run of the
 * single session test, which starts the chosen activity via Page and then reads commands line by
 * line. Each command drives the bridge, the web client's load progress, a new intent or a memory
 * trim. After each command the harness prints the page's queued messages, any newly loaded URL and
 * the splash state. The exit code is 0 only when the run succeeds.
 */
package com.cyvaza.roambi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, doing the host's part and no more, and reads lines on
 * standard input until "quit". Arguments: [RoambiAppController|MainActivity|CordovaWebActivity]
 * [data URI] [extra=value ...]. Not run by surefire: its name has no Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // JUnitCore creates the test class itself, so the arguments travel in a property; they are
        // joined by newlines, so no argument may contain one.
        System.setProperty("launch.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        // With no arguments the property is "" and split gives one empty string, so args[0] always
        // exists.
        String[] args = System.getProperty("launch.args", "").split("\n");
        Class<? extends CordovaActivity> type = RoambiAppController.class;
        if (args[0].equals("MainActivity")) {
            type = MainActivity.class;
        } else if (args[0].equals("CordovaWebActivity")) {
            type = org.apache.cordova.CordovaWebActivity.class;
        }
        int first = args[0].isEmpty() || args[0].equals(type.getSimpleName()) ? 1 : 0;
        String[] rest = Arrays.copyOfRange(args, first, args.length);
        Page page = new Page(type, Page.intent(type, rest));
        System.out.println("started " + type.getName());
        System.out.println("files root " + page.activity.getFilesDir() + "/files");
        String url = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Starting from "" prints the state once before any input is read; the loop ends on "quit"
        // or at end of input.
        for (String line = ""; line != null && !line.trim().equals("quit"); line = in.readLine()) {
            // A limit of 4 keeps a JSON array that contains spaces whole, as p[3].
            String[] p = line.trim().split(" ", 4);
            List<String> messages;
            if (p[0].equals("exec") && p.length == 4) {
                messages = page.exec(p[1], p[2], p[3]);
            } else {
                if (p[0].equals("progress")) {
                    page.webView.getWebChromeClient().onProgressChanged(page.webView, Integer.parseInt(p[1]));
                } else if (p[0].equals("intent")) {
                    // The line is split again with no limit, so an intent can take any number of
                    // extras.
                    String[] words = line.trim().split(" ");
                    page.controller.newIntent(Page.intent(type, Arrays.copyOfRange(words, 1, words.length)));
                } else if (p[0].equals("trim")) {
                    page.activity.onTrimMemory(Integer.parseInt(p[1]));
                } else if (!p[0].isEmpty()) {
                    System.out.println("commands: exec SERVICE ACTION JSONARRAY | progress N | intent URI [extra=value ...] | trim LEVEL | quit");
                }
                // Other commands still poll, so results posted by other threads get printed.
                messages = page.poll();
            }
            for (String message : messages) {
                System.out.println("page <- " + message);
            }
            // A URL is printed only when it differs from the last one printed.
            if (page.loadedUrl() != null && !page.loadedUrl().equals(url)) {
                url = page.loadedUrl();
                System.out.println("loaded " + url);
            }
            int progress = Page.splashProgress();
            System.out.println(progress < 0 ? "splash hidden" : "splash shown, progress " + progress);
        }
    }
}
