/*
 * Receives cluster counts and space figures from efsGetSystemInfo, which writes into it by
 * reference.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSSystemInfo extends Structure {
    public int totalNodes;
    public int totalClient;
    public int curWriteFiles;
    public long totalFiles;
    public long totalSpace;
    public long spaceLeft;

    /**
     * JNA lays fields out in this list's order, so reserved comes last; with 8-byte long
     * alignment, totalFiles sits at 16 after four pad bytes and reserved spans bytes 40 to 131.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "totalNodes", "totalClient", "curWriteFiles",
                "totalFiles", "totalSpace", "spaceLeft",
                "reserved"
        );
    }

    public static class ByValue extends EFSSystemInfo implements Structure.ByValue {
    }

    public static class ByReference extends EFSSystemInfo implements Structure.ByReference {
    }
    public byte[] reserved = new byte[92];
}
