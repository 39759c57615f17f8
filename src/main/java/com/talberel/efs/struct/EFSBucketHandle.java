/*
 * Wraps the native bucket handle as a single long; efsCreateBucket and efsGetBucket return it by
 * value and the bucket calls take it back the same way.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSBucketHandle extends Structure {
    public long handle;

    public EFSBucketHandle() {
        super();
    }

    protected List<String> getFieldOrder() {
        return Arrays.asList("handle");
    }

    public static class ByValue extends EFSBucketHandle implements Structure.ByValue {
    }

    public static class ByReference extends EFSBucketHandle implements Structure.ByReference {
    }
}
