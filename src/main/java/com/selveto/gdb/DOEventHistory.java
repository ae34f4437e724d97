/*
 * Appends timestamped event lines to one private file and reads the whole file back as text. Both
 * methods lock the instance, so a read never sees half of a write made through the same object.
 */
package com.selveto.gdb;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The event history, kept in the app's files/eventhistory; GDBApp's crash handler appends its
 * logcat dump to the same file, so the diagnostics mail carries both.
 */
public class DOEventHistory {

    private static final String FILE_NAME = "eventhistory";

    public synchronized void addEvent(String event, Context context) {
        // Locale.US keeps the timestamp's digits ASCII whatever the device language is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The true flag opens the file for appending and creates it on first use; a failed write
        // drops the event and nothing reaches the caller.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(time + " " + event + "\n");
        } catch (IOException e) {
        }
    }

    public synchronized String getEvents(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file gives an empty history instead of an error.
            return "";
        }
    }
}
