/*
 * Wraps the handle from efsGlobalCreate as one long; the efsGlobal calls take it by value, and
 * efsGlobalClose receives it last.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSGlobalHandle extends Structure {
    public long handle;

    public EFSGlobalHandle() {
    }

    protected List<String> getFieldOrder() {
        return Arrays.asList("handle");
    }

    public static class ByValue extends EFSGlobalHandle implements Structure.ByValue {
    }

    public static class ByReference extends EFSGlobalHandle implements Structure.ByReference {
    }
}
