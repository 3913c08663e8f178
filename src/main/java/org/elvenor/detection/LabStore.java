package org.elvenor.detection;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipOutputStream;

/**
 * The Detection Lab's local files: the event log, raw sensor CSVs and guided recordings. Called
 * from the main, IO and event-writer threads, so every file operation is synchronized.
 */
final class LabStore {
    /** Past this size a lab file is rotated to name.1, replacing the previous rotation. */
    static final long ROTATE_BYTES = 4L * 1024L * 1024L;

    private LabStore() { }

    static File directory(Context c) {
        File dir = new File(c.getFilesDir(), "lab");
        dir.mkdirs();
        return dir;
    }

    /** One line of wall time, elapsed time, type and detail; failures only show in storageError. */
    static void event(Context c, String type, String detail) {
        // Fields are tab-separated. Newlines in detail become spaces, so each event stays one
        // line, and a null detail is written as "null".
        append(c, "events.log", System.currentTimeMillis() + "\t" + SystemClock.elapsedRealtime()
                + "\t" + type + "\t" + String.valueOf(detail).replace('\n', ' '));
    }

    static synchronized void append(Context c, String name, String line) {
        try {
            File file = new File(directory(c), name);
            // The size is checked before writing, so a file can pass 4 MiB by one line. At most
            // the file and name.1 exist.
            if (file.length() > ROTATE_BYTES) {
                File old = new File(file.getPath() + ".1");
                // The old rotation is deleted first, since renameTo onto an existing file may
                // fail.
                old.delete();
                file.renameTo(old);
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true),
                    StandardCharsets.UTF_8)) {
                out.write(line);
                out.write('\n');
            }
        } catch (Exception e) {
            // Failures are swallowed here. The caller is never told.
            MonitorService.storageError = "Lab log not saved: " + e.getMessage();
        }
    }

    /** Zips the lab files, the confirmation diagnostics and the saved motion events. */
    static synchronized void export(Context c, OutputStream target) throws IOException {
        // Closing the zip also closes target.
        try (ZipOutputStream zip = new ZipOutputStream(target)) {
            add(zip, "lab/", directory(c));
            add(zip, "confirmation-diagnostics/",
                    new File(c.getFilesDir(), "confirmation-diagnostics"));
            WindowEventStore.export(c, zip);
        }
    }

    private static void add(ZipOutputStream zip, String prefix, File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Subdirectories are skipped, and only plain files are zipped.
        for (File file : files) if (file.isFile()) WindowEventStore.zip(zip, prefix + file.getName(), file);
    }

    static synchronized void clear(Context c) {
        // Holds the same lock as append and export, so none of them interleaves with the deletion.
        for (File dir : new File[]{directory(c), new File(c.getFilesDir(), "confirmation-diagnostics")}) {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) if (f.isFile()) f.delete();
        }
        WindowEventStore.clear(c);
    }
}
