/*
 * Mirrors one native file-list entry: a 256-byte name, a long size and two int times, in
 * getFieldOrder order; efsListBucketFileInfo fills arrays of them.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSFileInfo extends Structure {
    public byte[] name = new byte[256];
    public long size;
    public int cTime;
    public int mTime;

    public static class ByValue extends EFSFileInfo implements Structure.ByValue {
    }
    public static class ByReference extends EFSFileInfo implements Structure.ByReference {
    }

    /**
     * Decodes with the platform default charset; trim strips trailing zero padding, since NUL
     * sorts below space.
     */
    public String getName() {
        return new String(this.name).trim();
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "name",
                "size",
                "cTime",
                "mTime"
        );
    }

}
