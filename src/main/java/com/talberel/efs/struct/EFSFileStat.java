/*
 * efsGetFileStat fills this through a reference.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSFileStat extends Structure {
    public byte mode;
    public byte isAppend;
    public byte dataNum;
    public byte parityNum;
    public int cTime;
    public int mTime;
    public long totalSize;

    /**
     * With 8-byte long alignment the four bytes take offsets 0 to 3, cTime 4 and mTime 8, then
     * four pad bytes put totalSize at 16 and reserved2 at 24 to 131.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "mode", "isAppend", "dataNum",
                "parityNum", "cTime", "mTime",
                "totalSize", "reserved2"
        );
    }
    public byte[] reserved2 = new byte[108];

    public EFSFileStat() {
    }

    public static class ByValue extends EFSFileStat implements Structure.ByValue {
    }

    public static class ByReference extends EFSFileStat implements Structure.ByReference {
    }
}
