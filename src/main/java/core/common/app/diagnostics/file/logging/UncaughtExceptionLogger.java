package core.common.app.diagnostics.file.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends every uncaught exception to a log file, then passes it on to the default handler that
 * was in place when this logger was made, so the process ends as it would without it.
 */
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private final String logFilePath;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtExceptionLogger(String logFilePath) {
        this.logFilePath = logFilePath;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A logger replacing another one takes over its delegate, so each exception is written
        // once even when the application is created more than once in a process.
        if (previous instanceof UncaughtExceptionLogger) {
            previous = ((UncaughtExceptionLogger) previous).defaultHandler;
        }
        this.defaultHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            writeLog(thread, throwable);
        } catch (Throwable ignored) {
            // Logging must never hide the original exception.
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeLog(Thread thread, Throwable throwable) throws Exception {
        File logFile = new File(logFilePath);
        File parent = logFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
        try {
            writer.println(time + " " + thread.getName());
            throwable.printStackTrace(writer);
            writer.println();
        } finally {
            writer.close();
        }
    }
}
