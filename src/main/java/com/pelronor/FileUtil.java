/*
 * Recursively empties a directory, depth first, so a subdirectory is emptied before it is deleted.
 * The non-short-circuit &= keeps deleting after a failure, and a path that is missing or not a
 * directory returns true.
 */
package com.pelronor;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 删除目录下的全部内容，保留目录本身；全部删除成功时返回true
     */
    public static boolean clearDirectory(String path) {
        File[] files = new File(path).listFiles();
        boolean result = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    result &= clearDirectory(file.getPath());
                }
                result &= file.delete();
            }
        }
        return result;
    }
}
