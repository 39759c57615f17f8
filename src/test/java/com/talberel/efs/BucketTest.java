/*
 * Exercises Bucket operations on connections made by StandIn. Each test uses its own port, so it
 * gets its own cluster, and emptyStore wipes every cluster once before the class runs. Tests
 * create buckets and files through EFileSystem and write data with StandIn.put. They then check
 * what Bucket reports: listings, capacity and used space, privileges, life-cycle rules, file
 * counts and file info. Failures are checked through the static EFileSystem.getLastError and
 * getErrorMsg pair.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSAccessPrivilege;
import com.talberel.efs.constants.EFSRecycleAction;
import com.talberel.efs.struct.EFSFileInfo;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BucketTest {
    /**
     * Bytes in 1024 × 1024. Capacity and used space below count in these units and round up, so a
     * write of MB + 1 bytes occupies 2.
     */
    private static final int MB = 1048576;

    /**
     * Runs once before this class's tests, so clusters from earlier test classes cannot add
     * buckets to the listings checked here.
     */
    @BeforeClass
    public static void emptyStore() {
        StandIn.reset();
    }

    @Test
    public void bucketsAreListedInOrderOverSeveralPages() {
        EFileSystem fs = StandIn.connect(38301);
        List<String> names = new ArrayList<String>();
        // Creates b59 down to b00, so getAllBucket must sort rather than echo creation order.
        // Inserting at index 0 builds the expected list b00 to b59. The test's name expects these
        // 60 names to come back over several listing pages.
        for (int i = 59; i >= 0; i--) {
            Bucket bucket = fs.createBucket(String.format("b%02d", i));
            assertTrue(bucket.close());
            names.add(0, String.format("b%02d", i));
        }
        assertEquals(names, fs.getAllBucket());
        Bucket bucket = fs.getBucket("b07");
        assertEquals("b07", bucket.getName());
        assertTrue(bucket.close());

        // A duplicate name is refused with null rather than handing back the existing bucket.
        assertNull(fs.createBucket("b07"));
        // b08 now holds a file, so removing it fails, while the empty b07 is removed.
        StandIn.put(fs, "b08/file", new byte[1]);
        assertFalse(fs.removeBucket("b08"));
        assertTrue(fs.removeBucket("b07"));
        // Once removed, the name is gone: lookup gives null, a second removal fails, and the
        // listing drops from 60 to 59.
        assertNull(fs.getBucket("b07"));
        assertFalse(fs.removeBucket("b07"));
        assertEquals(59, fs.getAllBucket().size());
        fs.close();
    }

    @Test
    public void usedSpaceFollowsWritesUpToTheCapacity() {
        EFileSystem fs = StandIn.connect(38302);
        Bucket bucket = fs.createBucket("cap");
        // Capacity 2 means 2 × MB bytes, and used space starts at 0.
        assertTrue(bucket.setCapacity(2));
        assertEquals(2, bucket.getCapacity());
        assertEquals(0, bucket.getUsedSpace());

        File file = fs.createFile("cap/f");
        // MB + 1 bytes fit under 2 MB and round used space up to 2. The next MB would bring the
        // total to 2 MB + 1, so it is refused with -1 and 'no space', and used space stays 2.
        assertEquals(MB + 1, file.write(new byte[MB + 1], MB + 1));
        assertEquals(2, bucket.getUsedSpace());
        assertEquals(-1, file.write(new byte[MB], MB));
        assertEquals("no space", EFileSystem.getErrorMsg(EFileSystem.getLastError()));
        assertEquals(2, bucket.getUsedSpace());
        file.close();
        fs.close();
    }

    @Test
    public void readOnlyBucketCannotBeRemoved() {
        EFileSystem fs = StandIn.connect(38303);
        Bucket bucket = fs.createBucket("priv");
        // A new bucket starts private. The read privilege, seen through a fresh getBucket, blocks
        // removal, and switching to write lets removal succeed.
        assertEquals(EFSAccessPrivilege.privilegePrivate, bucket.getBucketPrivilege());
        assertTrue(bucket.setBucketPrivilege(EFSAccessPrivilege.privilegeRead));
        assertEquals(EFSAccessPrivilege.privilegeRead, fs.getBucket("priv").getBucketPrivilege());
        assertFalse(fs.removeBucket("priv"));
        assertTrue(bucket.setBucketPrivilege(EFSAccessPrivilege.privilegeWrite));
        assertEquals(EFSAccessPrivilege.privilegeWrite, bucket.getBucketPrivilege());
        assertTrue(fs.removeBucket("priv"));
        fs.close();
    }

    @Test
    public void lifeCycleRulesAreKeptPerPrefix() {
        EFileSystem fs = StandIn.connect(38304);
        Bucket bucket = fs.createBucket("life");
        // Rules are keyed by prefix. The third call replaces the first logs/ rule, so logs/ reads
        // back delay 7, enable 1, remove 1, and the doDelete action as 0.
        assertTrue(bucket.setLifeCycle(30, true, false, EFSRecycleAction.doDelete, "logs/"));
        assertTrue(bucket.setLifeCycle(5, false, true, EFSRecycleAction.doDelete, "tmp/"));
        assertTrue(bucket.setLifeCycle(7, true, true, EFSRecycleAction.doDelete, "logs/"));

        LongByReference delay = new LongByReference();
        // act starts at -1, so the assert below shows that getLifeCycle really wrote 0 into it.
        IntByReference enable = new IntByReference(), remove = new IntByReference(), act = new IntByReference(-1);
        assertTrue(bucket.getLifeCycle(delay, enable, remove, act, "logs/"));
        assertEquals(Arrays.asList(7L, 1L, 1L, 0L), Arrays.asList(delay.getValue(),
                (long) enable.getValue(), (long) remove.getValue(), (long) act.getValue()));
        // tmp/ keeps its own rule, and its false enable flag reads back as 0.
        assertTrue(bucket.getLifeCycle(delay, enable, remove, act, "tmp/"));
        assertEquals(Arrays.asList(5L, 0L, 1L), Arrays.asList(delay.getValue(),
                (long) enable.getValue(), (long) remove.getValue()));
        // A prefix without a rule fails and leaves 'not found' as the last error.
        assertFalse(bucket.getLifeCycle(delay, enable, remove, act, "other/"));
        assertEquals("not found", EFileSystem.getErrorMsg(EFileSystem.getLastError()));
        fs.close();
    }

    @Test
    public void fileNumCountsTheBucketsFilesAndBytes() {
        EFileSystem fs = StandIn.connect(38305);
        Bucket bucket = fs.createBucket("num");
        // A name starting with a dot still counts: 2 files with 10 + 20 = 30 bytes.
        StandIn.put(fs, "num/a", new byte[10]);
        StandIn.put(fs, "num/.b", new byte[20]);
        LongByReference count = new LongByReference(), size = new LongByReference();
        assertTrue(bucket.getFileNum(count, size));
        assertEquals(2, count.getValue());
        assertEquals(30, size.getValue());
        fs.close();
    }

    @Test
    public void fileNamesAreListedInOrderWithinBoundsOverSeveralPages() {
        EFileSystem fs = StandIn.connect(38306);
        Bucket bucket = fs.createBucket("names");
        List<String> names = new ArrayList<String>();
        // Puts f54 down to f00 so that the listing must sort them; 55 names come back in order.
        for (int i = 54; i >= 0; i--) {
            StandIn.put(fs, String.format("names/f%02d", i), new byte[0]);
            names.add(0, String.format("f%02d", i));
        }
        assertEquals(names, bucket.getAllBucketFile());
        // Both bounds are exclusive: from f10 to f15 gives f11 through f14, well under the limit
        // of 100.
        assertEquals(Arrays.asList("f11", "f12", "f13", "f14"), bucket.listBucketFile("f10", "f15", 100));
        // A null start and an empty end set no bounds, and the count 2 cuts the list to f00 and
        // f01.
        assertEquals(Arrays.asList("f00", "f01"), bucket.listBucketFile(null, "", 2));
        // A count of 2049 is refused with null, and the prefix listing below refuses it too.
        assertNull(bucket.listBucketFile(null, null, 2049));
        fs.close();
    }

    @Test
    public void fileInfoHasSizesAndTimesAndRollsUpFolders() {
        EFileSystem fs = StandIn.connect(38307);
        Bucket bucket = fs.createBucket("info");
        // Taken in seconds before any file exists, as the lower bound for the creation time
        // checked below.
        long before = System.currentTimeMillis() / 1000;
        // Each file's content is its own name, so sizes are name lengths: dir/sub/b is 9, dir/a
        // and dir/z are 5, top is 3.
        for (String name : new String[]{"dir/a", "dir/sub/b", "dir/sub/c", "dir/z", "top"})
            StandIn.put(fs, "info/" + name, name.getBytes());

        // The plain listing is flat and sorted, so entry 1 is dir/sub/b, right after dir/a.
        List<EFSFileInfo> all = bucket.listBucketFileInfo(null, null, 10);
        assertEquals(5, all.size());
        assertEquals("dir/sub/b", all.get(1).getName());
        assertEquals(9, all.get(1).size);
        assertTrue(all.get(1).cTime >= before && all.get(1).mTime >= all.get(1).cTime);

        // With prefix dir/ and delimiter /, everything under dir/sub/ rolls into one entry,
        // dir/sub/, with size 0. That entry sorts between dir/a and dir/z.
        assertEquals(Arrays.asList("dir/a:5", "dir/sub/:0", "dir/z:5"),
                namesAndSizes(bucket.listBucketFileInfoByPrefix("dir/", "/", null, 10)));
        // With no prefix and a null delimiter, the top level still groups dir/ into one size-0
        // entry beside top.
        assertEquals(Arrays.asList("dir/:0", "top:3"), namesAndSizes(bucket.listBucketFileInfoByPrefix(null, null, null, 10)));
        // The third argument is a start marker: listing resumes after dir/sub/, leaving only
        // dir/z.
        assertEquals(Arrays.asList("dir/z:5"), namesAndSizes(bucket.listBucketFileInfoByPrefix("dir/", "/", "dir/sub/", 10)));
        assertNull(bucket.listBucketFileInfoByPrefix("dir/", "/", null, 2049));
        fs.close();
    }

    /**
     * Renders each entry as name:size so that listings compare as plain string lists.
     */
    private static List<String> namesAndSizes(List<EFSFileInfo> infos) {
        List<String> list = new ArrayList<String>();
        for (EFSFileInfo info : infos)
            list.add(info.getName() + ":" + info.size);
        return list;
    }
}
