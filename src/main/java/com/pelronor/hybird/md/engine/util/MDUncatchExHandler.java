/*
 * Process-wide crash recorder. getAppExceptionHandler gives one shared instance, and init installs
 * it as the default handler while keeping the previous one. Each uncaught exception is written to
 * a timestamped text file before being passed on. init must run before a crash for anything to be
 * saved, because the context is needed to find the folder.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：异常写入 MDFileUtil.getExceptionFile 目录下的文件，再交给原来的处理器
 */
public class MDUncatchExHandler implements Thread.UncaughtExceptionHandler {
    private static MDUncatchExHandler appExceptionHandler;
    private Context mContext;
    /**
     * The handler that was installed before init, or null.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized MDUncatchExHandler getAppExceptionHandler() {
        if (appExceptionHandler == null) {
            appExceptionHandler = new MDUncatchExHandler();
        }
        return appExceptionHandler;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 再次 init 时不把自己当作原来的处理器
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Saved first so the record exists before the previous handler runs, since that handler
        // may end the process.
        saveException(thread, ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveException(Thread thread, Throwable ex) {
        // The time, down to the millisecond, is used in the file name.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date());
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The first line holds the time and thread name, followed by the stack trace with its
        // causes.
        printWriter.println(time + " " + thread.getName());
        ex.printStackTrace(printWriter);
        printWriter.close();
        File file = new File(MDFileUtil.getExceptionFile(mContext), "exception_" + time + ".txt");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(writer.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
