/*
 * Connection settings that efsCreate and efsGlobalCreate take by reference.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSConfig extends Structure {
    public String address;
    public int port;
    public String userName;
    public String password;
    /**
     * JNA writes each String field as a pointer to native text, so on a 64-bit platform port sits
     * at 8 and reserved fills the last 120 of 152 bytes.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "address",
                "port",
                "userName",
                "password",
                "reserved"
        );
    }
    public byte[] reserved = new byte[120];
    public static class ByValue extends EFSConfig implements Structure.ByValue {
    }
    public static class ByReference extends EFSConfig implements Structure.ByReference {
    }
}
