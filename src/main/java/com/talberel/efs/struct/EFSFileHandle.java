/*
 * Wraps the native file handle in a one-long struct that efsCreateFile and efsOpenFile return by
 * value and the read, write, seek, stat and close calls take back.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSFileHandle extends Structure {
    public long handle;
    public EFSFileHandle() {
        super();
    }
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "handle"
        );
    }
    public static class ByValue extends EFSFileHandle implements Structure.ByValue {
    }
    public static class ByReference extends EFSFileHandle implements Structure.ByReference {
    }
}
