package com.talberel.efs.constants;

/**
 * These lengths size the byte arrays of EFSRegionFileName, the names of EFSFileInfo and
 * EFSRegionInfo and the name slots of the bucket and file lists, so changing one changes those
 * native layouts.
 */
public interface EFSConstants {
    //每个存储区域的名称长度，单位字节
    public static final int MAX_REGION_NAME_LEN = 64 ;
    //桶名称长度，单位字节
    public static final int MAX_BUCKET_NAME_LEN = 64;
    //文件名称长度，单位字节
    public static final int MAX_FILE_NAME_LEN = 256;
    //文件路径长度，单位字节
    public static final int MAX_FILE_PATH_LEN = 256 ;
}
