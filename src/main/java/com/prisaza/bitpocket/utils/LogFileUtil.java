/*
 * Appends timestamped log lines to a per-day text file in a PrisazaLogs folder under the app's
 * external Documents directory. writeLog queues each line on one shared background thread. That
 * thread resolves the file through getLogFile when the write runs and opens it in append mode.
 * shutdown stops that thread for good.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志文件工具类
 */
public class LogFileUtil {
    private static final String TAG = "LogFileUtil";
    /**
     * One worker thread runs the writes one at a time in submission order, so lines never
     * interleave.
     */
    private static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();

    /**
     * 获取日志文件对象
     */
    public static File getLogFile(Context context) {
        // 使用应用专属的外部存储目录，不需要存储权限
        File logDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PrisazaLogs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        // 按日期创建日志文件
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The date is read when the write task runs, so a line queued just before midnight can
        // land in the next day's file.
        String fileName = "app_log_" + sdf.format(new Date()) + ".log";
        return new File(logDir, fileName);
    }

    /**
     * 获取日志目录路径
     */
    public static String getLogDirectoryPath(Context context) {
        // Resolves the same folder as getLogFile but does not create it.
        File logDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PrisazaLogs");
        return logDir.getAbsolutePath();
    }

    /**
     * 写入日志：在 logExecutor 上把一条日志（时间、类型、内容）追加到当天的日志文件
     */
    public static void writeLog(Context context, String logContent, String logType) {
        logExecutor.execute(() -> {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(getLogFile(context), true), StandardCharsets.UTF_8)) {
                writer.write(time + " [" + logType + "] " + logContent + "\n");
            } catch (IOException e) {
                Log.e(TAG, "写入日志失败", e);
            }
        });
    }



    /**
     * 日志类型常量
     */
    public static final String TYPE_PROXY = "PROXY";
    public static final String TYPE_REQUEST = "REQUEST";
    public static final String TYPE_ERROR = "ERROR";

    /**
     * 关闭日志执行器
     */
    public static void shutdown() {
        // After shutdown the executor rejects new tasks, so any later writeLog call throws
        // RejectedExecutionException to its caller.
        logExecutor.shutdown();
    }
}
