/*
 * Wraps the token from efsGetToken as one long; efsListBucket takes it by value and
 * efsReleaseToken receives it afterwards.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSTokenHandle extends Structure {
    public long handle;

    public EFSTokenHandle() {
    }

    protected List<String> getFieldOrder() {
        return Arrays.asList("handle");
    }

    public static class ByValue extends EFSTokenHandle implements Structure.ByValue {
    }

    public static class ByReference extends EFSTokenHandle implements Structure.ByReference {
    }
}
