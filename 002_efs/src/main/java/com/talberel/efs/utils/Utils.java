/*
 * Static helpers that measure a zero-terminated byte buffer and pick a native library suffix from
 * the JVM's data model.
 */
package com.talberel.efs.utils;

public class Utils {
    /**
     * 计算结构体中字符数组的实际长度
     */
    public static int strlen(byte[] buf) {
        int len = 0;
        // With no zero byte, the whole array length is returned.
        while (len < buf.length) {
            if (buf[len] == 0) {
                break;
            }
            len++;
        }
        return len;
    }

    /**
     * 获取动态库文件名后缀，64位添加64来区分
     */
    public static String getEFSLibSuffix() {
        String jvmBits = System.getProperty("sun.arch.data.model", "32");
        // A missing property counts as 32; any other value, such as "64", gives "64".
        String libSuffix = jvmBits.equals("32") ? "" : "64";
        return libSuffix;
    }
}
