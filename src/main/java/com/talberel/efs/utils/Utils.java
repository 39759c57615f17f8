/*
 * Static helpers for the native library: NUL-terminated length, a bitness-based library suffix,
 * and a settable library path.
 */
package com.talberel.efs.utils;

public class Utils {
    public static int strlen(byte[] buf) {
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return len;
    }

    public static String getEFSLibSuffix() {
        String jvmBits = System.getProperty("sun.arch.data.model", "32");        
        // Any value but "32" yields "64"; a missing property defaults to "32", giving an empty
        // suffix.
        String libSuffix = jvmBits.equals("32")? "" : "64";
        return libSuffix;
    }
    
    public static void setEFSLibPath(String path)
    {
    	Utils.libraryPath = path;
    }
    
    public static String getEFSLibPath()
    {
    	if (Utils.libraryPath != null) {
    		return Utils.libraryPath;
    	} else {
    		return "";
    	}
    }

    private static String libraryPath = "";
}
