/*
 * Exports capture sessions to CSV. Convert turns each session into a CaptureSession row, and
 * exportToCsv reads that class's fields by reflection to write a header and one line per row.
 * createFile makes a new file with a timestamp in its name, and getCsvFile later picks the newest
 * one by comparing names. Names are compared as text, and the fixed-width timestamp makes text
 * order match time order for files with the same prefix and suffix.
 */
package com.hp.mvisor.misc;

import com.hp.mvisor.misc.config.DefaultMonitorConfig;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Exports capture sessions to CSV files.
 */
public final class CsvBuilder {

    /**
     * getCsvFile searches only for this prefix and suffix, so it finds only files that createFile
     * was given these same values for.
     */
    private static final String CSV_PREFIX = "capturesession";
    private static final String CSV_SUFFIX = ".csv";

    private CsvBuilder() {
    }

    /**
     * Writes a header row of the field names of {@code type} and one row of field values per item.
     */
    public static <T> File exportToCsv(Class<T> type, List<T> items, File file) throws IOException {
        List<Field> fields = new ArrayList<>();
        // Only fields declared on the type itself become columns, not inherited ones. Column order
        // is the order getDeclaredFields returns, which the platform does not promise matches
        // source order.
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                // Lets the private final fields of CaptureSession be read.
                f.setAccessible(true);
                fields.add(f);
            }
        }
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            List<String> cells = new ArrayList<>();
            for (Field f : fields) {
                cells.add(f.getName());
            }
            writeRow(w, cells);
            for (T item : items) {
                // The same cell list is cleared and reused for each item, after the header row has
                // used it.
                cells.clear();
                for (Field f : fields) {
                    Object v;
                    try {
                        v = f.get(item);
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read ends the export with an IOException. The
                        // try-with-resources closes the writer before the exception leaves this
                        // method.
                        throw new IOException("cannot read field " + f.getName(), e);
                    }
                    // A null value becomes an empty cell, so a missing value and an empty string
                    // look the same in the file.
                    cells.add(v == null ? "" : v.toString());
                }
                writeRow(w, cells);
            }
        }
        return file;
    }

    /**
     * Turns the sessions into rows for {@link #exportToCsv}.
     */
    public static List<CaptureSession> convert(List<DefaultMonitorConfig> configs) {
        List<CaptureSession> rows = new ArrayList<>();
        for (DefaultMonitorConfig c : configs) {
            rows.add(new CaptureSession(c));
        }
        return rows;
    }

    /**
     * Creates {@code dir} if needed and a new empty file named prefix + timestamp + suffix in it.
     * With {@code deleteOld}, earlier files with the same prefix and suffix are removed first.
     */
    public static File createFile(String prefix, String suffix, String dir, boolean deleteOld)
            throws IOException {
        File directory = new File(dir);
        // The directory is created only when it is not already a directory. A failure of mkdirs is
        // reported, but a path that exists as a regular file also fails here.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
        if (deleteOld) {
            // Old files are removed before the new file is created, so the new file is never among
            // them.
            for (File old : list(directory, prefix, suffix)) {
                old.delete();
            }
        }
        // The 17-digit stamp has millisecond precision and a fixed width, so it sorts by time as
        // text. createNewFile does not replace a file that already has that name.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        File file = new File(directory, prefix + stamp + suffix);
        file.createNewFile();
        return file;
    }

    /**
     * Returns the latest capturesession*.csv file in {@code dir}, or null when there is none.
     */
    public static File getCsvFile(String dir) {
        File latest = null;
        for (File f : list(new File(dir), CSV_PREFIX, CSV_SUFFIX)) {
            // The latest file is the greatest name in text order. This matches the newest file
            // only for names with the same prefix and the fixed-width stamp.
            if (latest == null || f.getName().compareTo(latest.getName()) > 0) {
                latest = f;
            }
        }
        return latest;
    }

    private static List<File> list(File dir, String prefix, String suffix) {
        List<File> found = new ArrayList<>();
        // listFiles gives null when dir does not exist or is not a directory; the list is then
        // empty, and getCsvFile returns null.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(suffix)) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    private static void writeRow(Writer w, List<String> cells) throws IOException {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                w.write(',');
            }
            w.write(escape(cells.get(i)));
        }
        // Every row, the header included, ends with a carriage return and a line feed.
        w.write("\r\n");
    }

    private static String escape(String s) {
        // A cell with a comma, quote or line break is wrapped in quotes, and each quote inside it
        // is doubled. For example, a"b becomes "a""b".
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * One exported row: the parts of a capture session worth exporting, read as fields by
     * {@link #exportToCsv}.
     */
    public static class CaptureSession {
        private final String name;
        private final String id;
        private final String state;
        private final String captureLevel;
        private final String mode;
        private final String destination;
        private final String sinkIp;
        private final String sinkFile;
        private final String created;

        public CaptureSession(DefaultMonitorConfig c) {
            this.name = c.name();
            // The id cell holds the text of the id value, which is the UUID string; a session
            // without an id gives an empty cell.
            this.id = c.getId() == null ? null : String.valueOf(c.getId().getValue());
            this.state = text(c.getState());
            this.captureLevel = c.captureLevel();
            this.mode = text(c.mode());
            this.destination = c.destination();
            this.sinkIp = c.tapSink() == null ? null : text(c.tapSink().sinkIp());
            this.sinkFile = c.tapSink() == null ? null : c.tapSink().sinkFile();
            // A creation time of 0 gives an empty cell. Any other value is read as epoch
            // milliseconds and formatted in the JVM's default time zone.
            this.created = c.getSessionCreated() == 0 ? null
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.getSessionCreated()));
        }

        private static String text(Object o) {
            return o == null ? null : o.toString();
        }
    }
}
