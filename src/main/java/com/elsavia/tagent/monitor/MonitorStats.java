/*
 * Keeps counters as decimal text in files in a tagent_monitor folder, and init must run first to
 * set that folder. Errors are swallowed: an absent or unparsable counter reads as 0, and a failed
 * write is dropped.
 */
package com.elsavia.tagent.monitor;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debug counters kept in small files: distinct events saved ("on_event.log"), files saved
 * ("save_file.log") and files loaded for upload ("get_file.log"), plus appended logs.
 */
public class MonitorStats {
    private static File dir;

    public static void init(Context context) {
        dir = new File(context.getFilesDir(), "tagent_monitor");
        dir.mkdirs();
    }

    public static int getEventCount() {
        return readCount("on_event.log");
    }

    public static int getSaveCount() {
        return readCount("save_file.log");
    }

    public static int getGetCount() {
        return readCount("get_file.log");
    }

    private static int readCount(String name) {
        try {
            // trim removes trailing newlines or spaces before parsing; for example, a file holding
            // "12\n" gives 12.
            return Integer.parseInt(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void writeCount(String name, int count) {
        // With append set to false the file is overwritten, so it holds only the latest count.
        write(name, String.valueOf(count), false);
    }

    public static void appendLog(String name, String line) {
        // Each line gets a newline and is added at the end of the file.
        write(name, line + "\n", true);
    }

    private static void write(String name, String text, boolean append) {
        try (FileWriter writer = new FileWriter(new File(dir, name), append)) {
            writer.write(text);
        } catch (Exception ignored) {
        }
    }
}
