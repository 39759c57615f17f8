/*
 * Checks EGlobalFileSystem, which lists clusters as regions and hands out an EFileSystem for each
 * one. twoClusters clears the store and connects once at ports 38501 and 38502, so that two
 * clusters exist before any test. Tests init the global object, list regions, and share options
 * and the listener with the file systems it hands out. They also round-trip region file names
 * through fileNameConcat and fileNameSplit.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.constants.EFSState;
import com.talberel.efs.struct.EFSRegionFileName;
import com.talberel.efs.struct.EFSRegionInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EGlobalFileSystemTest {

    @BeforeClass
    public static void twoClusters() {
        StandIn.reset();
        StandIn.connect(38501).close();
        StandIn.connect(38502).close();
    }

    @Test
    public void regionsAreTheClustersAndTheirFileSystemsWork() {
        EGlobalFileSystem global = new EGlobalFileSystem();
        // With false, init lists every cluster as a region named by its port, at 127.0.0.1.
        assertTrue(global.init(StandIn.config(38501), false));
        List<String> regions = new ArrayList<String>();
        for (EFSRegionInfo region : global.listRegion())
            regions.add(region.getName() + "@" + region.getAddress() + ":" + region.getPort());
        assertEquals(Arrays.asList("38501@127.0.0.1:38501", "38502@127.0.0.1:38502"), regions);

        // An option set on the global object is already in place on a file system it hands out
        // afterwards.
        assertTrue(global.setOptions(EFSOption.efsTimeOut, 9));
        assertEquals(9, global.getOptions(EFSOption.efsTimeOut));
        EFileSystem fs = global.getFileSystem("38502");
        assertEquals(9, fs.getOptions(EFSOption.efsTimeOut));
        assertNotNull(fs.createBucket("g"));
        StandIn.put(fs, "g/f", "region".getBytes());
        // A separate direct connection to 38502 reads the file, so the handed-out file system
        // wrote to that cluster.
        assertArrayEquals("region".getBytes(), StandIn.read(StandIn.connect(38502), "g/f", 100));
        // A region without a cluster gives null.
        assertNull(global.getFileSystem("38503"));
        assertTrue(global.close());

        EGlobalFileSystem single = new EGlobalFileSystem();
        // With true, only the cluster at the given port is a region, and after close the same
        // object can init again.
        assertTrue(single.init(StandIn.config(38501), true));
        assertEquals(1, single.listRegion().size());
        assertEquals("38501", single.listRegion().get(0).getName());
        assertTrue(single.close());
        assertTrue(single.init(StandIn.config(38501), true));
        assertTrue(single.close());

        EGlobalFileSystem far = new EGlobalFileSystem();
        // Port 0 has no cluster, so init fails.
        assertFalse(far.init(StandIn.config(0), false));
    }

    @Test
    public void listenerHearsTheFileSystemsItHandedOut() throws Exception {
        EGlobalFileSystem global = new EGlobalFileSystem();
        assertTrue(global.init(StandIn.config(38501), false));
        final List<EFSState> heard = new ArrayList<EFSState>();
        // A listener set on the global object hears state changes of file systems handed out by
        // getFileSystem.
        assertTrue(global.setListener((efs, state) -> heard.add(state)));
        EFileSystem fs = global.getFileSystem("38501");

        StandIn.delete(StandIn.cluster(38501));
        assertNull(fs.getSystemInfo());
        assertEquals(Arrays.asList(EFSState.efsStateException), heard);
        Files.createDirectories(StandIn.cluster(38501));
        assertNotNull(fs.getSystemInfo());
        assertEquals(Arrays.asList(EFSState.efsStateException, EFSState.efsStateNormal), heard);
        assertTrue(global.close());
    }

    @Test
    public void splitGivesBackWhatConcatJoined() {
        EFSRegionFileName name = new EFSRegionFileName();
        // Copies each name into its byte field, and concat joins the three as region:bucket/file.
        System.arraycopy("r1".getBytes(), 0, name.regionName, 0, 2);
        System.arraycopy("bkt".getBytes(), 0, name.bucketName, 0, 3);
        System.arraycopy("dir/f".getBytes(), 0, name.fileName, 0, 5);
        String full = EGlobalFileSystem.fileNameConcat(name);
        assertEquals("r1:bkt/dir/f", full);

        // Split reverses concat, and getFilePath gives bucket/file without the region.
        EFSRegionFileName back = EGlobalFileSystem.fileNameSplit(full);
        assertEquals(Arrays.asList("r1", "bkt", "dir/f", "bkt/dir/f"), Arrays.asList(back.getRegionName(),
                back.getBucketName(), back.getFileName(), back.getFilePath()));
        assertEquals("r1:bkt/dir/f", EGlobalFileSystem.fileNameConcat(back));

        // A name without a region and colon, or without a slash after the bucket, is refused with
        // null. So is concat of an empty name.
        assertNull(EGlobalFileSystem.fileNameSplit("bkt/dir/f"));
        assertNull(EGlobalFileSystem.fileNameSplit("r1:bkt"));
        assertNull(EGlobalFileSystem.fileNameConcat(new EFSRegionFileName()));
    }
}
