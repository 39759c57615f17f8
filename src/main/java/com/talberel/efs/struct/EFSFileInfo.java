/*
 * Maps a native file-information record through JNA; getFieldOrder, not declaration order, fixes
 * the memory layout, with name first.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import static com.talberel.efs.constants.EFSConstants.MAX_FILE_NAME_LEN;

public class EFSFileInfo extends Structure {
    public long size;
    public int cTime;       //create time
    public int mTime;       //modify time
    public byte reserved[] = new byte[48];

    public static class ByValue extends EFSFileInfo implements Structure.ByValue {}
    public static class ByReference extends EFSFileInfo implements Structure.ByReference {}

    public byte[] name = new byte[MAX_FILE_NAME_LEN];

    public String getName() {
        // Decodes with the default charset; trim drops the trailing NUL padding because NUL counts
        // as whitespace to trim.
        return new String(name).trim();
    }

    protected List<String> getFieldOrder() {
        return Arrays.asList("name", "size", "cTime", "mTime", "reserved");
    }
}
