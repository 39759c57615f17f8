package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSSystemInfo  extends Structure {
    public int totalNodes;      //storage node total count
    public int totalClient;     //client link total count
    public int curWriteFiles;   //current total write count
    public long totalFiles;     //total files count
    public long totalSpace;     //Total capacity
    public long spaceLeft;      //unused capacity
    public byte[] uuid = new byte[32];              //storage system unique code
    public long spaceQuotaLeft; //remaining quota
    public long spaceUsed;      //used capacity
    public byte[] reserved = new byte[44];          //Reserved data

    /**
     * ByValue passes a copy of the struct in native calls, while ByReference passes a pointer.
     */
    public static class ByValue extends EFSSystemInfo implements Structure.ByValue { }
    public static class ByReference extends EFSSystemInfo implements Structure.ByReference { }

    /**
     * Native layout follows this list, which matches declaration order here. Reordering entries or
     * resizing an array shifts the offsets of every later field.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList("totalNodes", "totalClient", "curWriteFiles","totalFiles", "totalSpace", "spaceLeft",
                "uuid", "spaceQuotaLeft", "spaceUsed","reserved");
    }
}
