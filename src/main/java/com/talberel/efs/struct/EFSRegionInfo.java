/*
 * Describes one region; efsGlobalListRegion fills a caller array of these, with address, name and
 * nickname as fixed byte arrays and port an int.
 */
package com.talberel.efs.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import static com.talberel.efs.constants.EFSConstants.MAX_REGION_NAME_LEN;

public class EFSRegionInfo extends Structure {
    public byte[] address = new byte[32];
    public int port = 0;
    public byte[] name = new byte[MAX_REGION_NAME_LEN];
    public byte[] nickname = new byte[64];

    public static class ByValue extends EFSRegionInfo implements Structure.ByValue {
    }

    public static class ByReference extends EFSRegionInfo implements Structure.ByReference {
    }

    /**
     * The string getters decode with the platform default charset and trim away zero padding.
     */
    public String getAddress() {
        return new String(this.address).trim();
    }

    public int getPort() {
        return this.port;
    }

    public String getName() {
        return new String(this.name).trim();
    }

    public String getNickname() {
        return new String(this.nickname).trim();
    }

    /**
     * address takes 32 bytes, so port lands at 32 with no padding, name at 36 and nickname at 100,
     * making 164 bytes per entry.
     */
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "address",
                "port",
                "name",
                "nickname"
        );
    }
}
