/*
 * Checks EFileSystem itself: init, the last-error code and its text, typed options, cluster-wide
 * info, the recycle policy and the state listener. Each test connects through StandIn on its own
 * port. Tests that open two connections on one port see one cluster, which shows that system info
 * and the recycle policy are shared. The listener test deletes the port's directory with
 * StandIn.delete and recreates it to take the cluster away and bring it back.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSLogLevel;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.constants.EFSRecyclePolicy;
import com.talberel.efs.constants.EFSState;
import com.talberel.efs.struct.EFSConfig;
import com.talberel.efs.struct.EFSRedundanceCap;
import com.talberel.efs.struct.EFSSystemInfo;
import com.sun.jna.ptr.IntByReference;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EFileSystemTest {

    @BeforeClass
    public static void emptyStore() {
        StandIn.reset();
    }

    @Test
    public void connectsOnceAndOnlyToThisMachine() {
        EFSConfig cfg = StandIn.config(38201);
        EFileSystem fs = new EFileSystem();
        assertTrue(fs.init(cfg));
        // A second init on an already connected object fails, so each instance connects once.
        assertFalse(fs.init(cfg));
        assertTrue(fs.close());

        // An unreachable address makes init fail, and the static error pair gives 'cannot reach
        // the cluster' without any connected instance.
        cfg.address = "efs.invalid";
        assertFalse(new EFileSystem().init(cfg));
        assertEquals("cannot reach the cluster", EFileSystem.getErrorMsg(EFileSystem.getLastError()));
    }

    @Test
    public void failedCallLeavesItsCodeWithItsText() {
        EFileSystem fs = StandIn.connect(38202);
        assertNull(fs.getBucket("missing"));
        // The code stays readable after the failed call, and the next successful call resets it to
        // 0.
        int code = EFileSystem.getLastError();
        assertEquals("not found", EFileSystem.getErrorMsg(code));
        assertNotNull(fs.createBucket("present"));
        assertEquals(0, EFileSystem.getLastError());
        fs.close();
    }

    @Test
    public void optionsReadBackAsSetAndWrongTypesAreRefused() {
        EFileSystem fs = StandIn.connect(38203);
        // Each option has a value type: efsTimeOut takes an int, efsLogOutput a String, and
        // efsLogLevel an EFSLogLevel or its int code.
        assertTrue(fs.setOptions(EFSOption.efsTimeOut, 5000));
        assertEquals(5000, fs.getOptions(EFSOption.efsTimeOut));
        assertTrue(fs.setOptions(EFSOption.efsLogLevel, EFSLogLevel.WARNF));
        assertEquals(EFSLogLevel.WARNF, fs.getOptions(EFSOption.efsLogLevel));
        // The int 4 reads back as INFOF. The int 10 has no matching level, so it is accepted but
        // reads back as null.
        assertTrue(fs.setOptions(EFSOption.efsLogLevel, 4));
        assertEquals(EFSLogLevel.INFOF, fs.getOptions(EFSOption.efsLogLevel));
        assertTrue(fs.setOptions(EFSOption.efsLogLevel, 10));
        assertNull(fs.getOptions(EFSOption.efsLogLevel));
        assertTrue(fs.setOptions(EFSOption.efsLogOutput, "./log/"));
        assertEquals("./log/", fs.getOptions(EFSOption.efsLogOutput));

        // A value of the wrong type is refused and leaves the old setting in place, so the timeout
        // still reads 5000.
        assertFalse(fs.setOptions(EFSOption.efsTimeOut, "5000"));
        assertFalse(fs.setOptions(EFSOption.efsLogOutput, 1));
        assertEquals(5000, fs.getOptions(EFSOption.efsTimeOut));
        fs.close();
    }

    @Test
    public void systemInfoAndRedundanceCapsComeFromTheCluster() {
        // Two connections on one port count as 2 clients of the same cluster.
        EFileSystem fs = StandIn.connect(38204), other = StandIn.connect(38204);
        assertNotNull(fs.createBucket("info"));
        StandIn.put(fs, "info/done", new byte[1000]);
        File open = fs.createFile("info/open");
        // open is still unclosed, so it is the one file being written, and both files count in
        // totalFiles.
        assertEquals(10, open.write(new byte[10], 10));

        EFSSystemInfo info = fs.getSystemInfo();
        assertEquals(5, info.totalNodes);
        assertEquals(2, info.totalClient);
        assertEquals(1, info.curWriteFiles);
        assertEquals(2, info.totalFiles);
        // The 1000-byte and 10-byte files use 1 of the 1024 space units, leaving 1023.
        assertEquals(1024, info.totalSpace);
        assertEquals(1, info.spaceUsed);
        assertEquals(1023, info.spaceLeft);
        assertEquals(1023, info.spaceQuotaLeft);
        String uuid = new String(info.uuid);
        // The uuid is 32 lowercase hex characters and is the same on the second connection.
        assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, new String(other.getSystemInfo().uuid));

        List<String> caps = new ArrayList<String>();
        for (EFSRedundanceCap cap : fs.getRedundanceCaps())
            caps.add(cap.dataNum + "+" + cap.parityNum);
        // Every pair with both counts at least 1 and a sum of at most 5 (the totalNodes above) is
        // listed, ordered by data count, then by parity count.
        assertEquals(Arrays.asList("1+1", "1+2", "1+3", "1+4", "2+1", "2+2", "2+3", "3+1", "3+2", "4+1"), caps);
        open.close();
        other.close();
        fs.close();
    }

    @Test
    public void recyclePolicyIsReadBackByAnyConnection() {
        EFileSystem fs = StandIn.connect(38205), other = StandIn.connect(38205);
        // Both start at -1, so zeros read back show that a fresh cluster really reports the policy
        // disabled, at ordinal 0.
        IntByReference enabled = new IntByReference(-1), policy = new IntByReference(-1);
        assertTrue(other.getRecyclePolicy(enabled, policy));
        assertEquals(0, enabled.getValue());
        assertEquals(0, policy.getValue());

        // A policy set on one connection is seen on the other, with the policy given as the enum's
        // ordinal.
        assertTrue(fs.setRecyclePolicy(true, EFSRecyclePolicy.reduceByRatio));
        assertTrue(other.getRecyclePolicy(enabled, policy));
        assertEquals(1, enabled.getValue());
        assertEquals(EFSRecyclePolicy.reduceByRatio.ordinal(), policy.getValue());
        other.close();
        fs.close();
    }

    @Test
    public void listenerHearsTheClusterGoAndComeBack() throws Exception {
        EFileSystem fs = StandIn.connect(38206);
        final List<EFSState> heard = new ArrayList<EFSState>();
        // The listener fires on state changes, not on each call: two failed calls below give one
        // efsStateException.
        assertTrue(fs.setListener((efs, state) -> heard.add(state)));

        // Deleting the port's directory takes the cluster away.
        StandIn.delete(StandIn.cluster(38206));
        assertNull(fs.getSystemInfo());
        assertEquals("cannot reach the cluster", EFileSystem.getErrorMsg(EFileSystem.getLastError()));
        assertNull(fs.createBucket("b"));
        assertEquals(Arrays.asList(EFSState.efsStateException), heard);

        // Recreating the directory brings the cluster back, and the two successful calls report
        // efsStateNormal once.
        Files.createDirectories(StandIn.cluster(38206));
        assertNotNull(fs.getSystemInfo());
        assertNotNull(fs.createBucket("b"));
        assertEquals(Arrays.asList(EFSState.efsStateException, EFSState.efsStateNormal), heard);
        fs.close();
    }
}
