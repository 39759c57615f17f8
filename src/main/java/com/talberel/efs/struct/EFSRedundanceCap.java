/*
 * One pair of shorts, four bytes in all; efsGetRedundanceCaps fills a contiguous array of these,
 * so order and short width must match the native entry.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSRedundanceCap extends Structure {
    public short dataNum;
    public short parityNum;

    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "dataNum",
                "parityNum"
        );
    }

    public static class ByValue extends EFSRedundanceCap implements Structure.ByValue{
    }

    public static class ByReference extends EFSRedundanceCap implements Structure.ByReference{
    }
}
