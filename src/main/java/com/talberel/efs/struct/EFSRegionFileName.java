/*
 * Holds a name split into region, bucket, file name and file path as fixed byte arrays sized by
 * EFSConstants: 64, 64, 256 and 256 bytes, 640 in total. efsGlobalFileNameSplit fills it from a
 * string and efsGlobalFileNameConcat reads it to build one, both by reference.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import static com.talberel.efs.constants.EFSConstants.MAX_BUCKET_NAME_LEN;
import static com.talberel.efs.constants.EFSConstants.MAX_FILE_NAME_LEN;
import static com.talberel.efs.constants.EFSConstants.MAX_FILE_PATH_LEN;
import static com.talberel.efs.constants.EFSConstants.MAX_REGION_NAME_LEN;

public class EFSRegionFileName extends Structure {
    public byte[] regionName = new byte[MAX_REGION_NAME_LEN];
    public byte[] bucketName = new byte[MAX_BUCKET_NAME_LEN];
    public byte[] fileName = new byte[MAX_FILE_NAME_LEN];
    public byte[] filePath = new byte[MAX_FILE_PATH_LEN];

    public static class ByValue extends EFSRegionFileName implements Structure.ByValue {
    }

    public static class ByReference extends EFSRegionFileName implements Structure.ByReference {
    }

    /**
     * Each getter decodes its array with the platform default charset and trims, dropping trailing
     * zero bytes left by native code or by a fresh array.
     */
    public String getRegionName() {
        return new String(this.regionName).trim();
    }

    public String getBucketName() {
        return new String(this.bucketName).trim();
    }

    public String getFileName() {
        return new String(this.fileName).trim();
    }

    public String getFilePath() {
        return new String(this.filePath).trim();
    }

    /**
     * All fields are byte arrays, so there is no padding: bucketName starts at 64, fileName at 128
     * and filePath at 384.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "regionName",
                "bucketName",
                "fileName",
                "filePath"
        );
    }
}
