/*
 * Wraps the server handle from efsCreate or efsGlobalGetFileSystem as one long, passed by value to
 * the server, file and bucket calls and finally to efsClose.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSHandle extends Structure {
    public long handle;

    public EFSHandle() {
        super();
    }

    protected List<String> getFieldOrder() {
        return Arrays.asList("handle");
    }

    public static class ByValue extends EFSHandle implements Structure.ByValue {
    }

    public static class ByReference extends EFSHandle implements Structure.ByReference {
    }
}
