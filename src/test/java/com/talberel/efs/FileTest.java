/*
 * Checks File reading, writing, seeking, stats, options, attributes and listeners, and
 * EFileSystem's calls for renaming, removing and locking files. connect gives each test a new
 * port, and so a new cluster, holding bucket b. close ends that connection after the test. Files
 * are made with createFile or StandIn.put and read back with StandIn.read to see what reached the
 * cluster.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSFileLocation;
import com.talberel.efs.constants.EFSFileMode;
import com.talberel.efs.constants.EFSFileState;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.struct.EFSFileStat;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FileTest {
    /**
     * Ten bytes whose values show their positions, so reads after seeks can be checked byte by
     * byte.
     */
    private static final byte[] DIGITS = "0123456789".getBytes();
    /**
     * Bumped before each test, so the first test uses 38401 and no two tests in the class share a
     * cluster.
     */
    private static int port = 38400;
    private EFileSystem fs;

    @BeforeClass
    public static void emptyStore() {
        StandIn.reset();
    }

    /** Each test has a cluster of its own with the bucket "b". */
    @Before
    public void connect() {
        fs = StandIn.connect(++port);
        assertNotNull(fs.createBucket("b"));
    }

    @After
    public void close() {
        fs.close();
    }

    @Test
    public void createdFileStoresDataCountsAndSize() {
        File file = fs.createFile("b/dir/a");
        assertEquals(4, file.write(DIGITS, 4));
        // The three-argument write takes an offset: 6 bytes from index 4, so the file ends up with
        // all ten digits.
        assertEquals(6, file.write(DIGITS, 4, 6));
        assertEquals("b/dir/a", file.getName());
        EFSFileStat stat = file.getFileStat();
        // Defaults are mode 2, isAppend 0, dataNum 4, parityNum 1, and 10 bytes in total.
        assertEquals(Arrays.asList(2, 0, 4, 1, 10), Arrays.asList((int) stat.mode, (int) stat.isAppend,
                (int) stat.dataNum, (int) stat.parityNum, (int) stat.totalSize));
        assertTrue(file.close());
        // A second close returns false and leaves the last error at 0.
        assertFalse(file.close());
        assertEquals("a closed file leaves the library alone", 0, EFileSystem.getLastError());
        assertArrayEquals(DIGITS, StandIn.read(fs, "b/dir/a", 100));

        // The four-argument form sets dataNum and parityNum; 2 + 1 is accepted, while 4 + 2 is
        // refused with null.
        File small = fs.createFile("b/small", 2, 1, false);
        assertEquals(2, small.getFileStat().dataNum);
        assertEquals(1, small.getFileStat().parityNum);
        small.close();

        assertNull(fs.createFile("b/wide", 4, 2, true));
        // Creating a name that exists fails with 'already exists'.
        assertNull(fs.createFile("b/dir/a"));
        assertEquals("already exists", EFileSystem.getErrorMsg(EFileSystem.getLastError()));
    }

    @Test
    public void readGivesTheBytesBackAndSeeks() {
        StandIn.put(fs, "b/r", DIGITS);
        File file = fs.openFile("b/r", EFSFileMode.fileModeRead);
        byte[] buf = new byte[4];
        assertEquals(4, file.read(buf, 4));
        assertArrayEquals("0123".getBytes(), buf);
        // Reading 0123 leaves the position at 4. Seeking -2 from the end puts it at 8. Reading 3
        // bytes into buf at offset 1 gets only 8 and 9, so it returns 2 and buf becomes 0893.
        assertEquals(4, file.tell());
        assertTrue(file.seek(-2, EFSFileLocation.efsEnd));
        assertEquals(2, file.read(buf, 1, 3));
        assertArrayEquals("0893".getBytes(), buf);
        // At the end of the file read returns -2.
        assertEquals(-2, file.read(buf, 4));
        // -3 from the current position 10 gives 7.
        assertTrue(file.seek(-3, EFSFileLocation.efsCurrent));
        assertEquals(7, file.tell());
        // A seek past the end is refused.
        assertFalse(file.seek(1, EFSFileLocation.efsEnd));
        assertTrue(file.seek(1, EFSFileLocation.efsBegin));
        assertEquals(1, file.tell());
        file.close();

        // The existing file is not opened in write mode, and a missing file is not opened at all.
        assertNull(fs.openFile("b/r", EFSFileMode.fileModeWrite));
        assertNull(fs.openFile("b/missing", EFSFileMode.fileModeRead));
    }

    @Test
    public void appendAddsDataAtTheEnd() {
        StandIn.put(fs, "b/log", "abc".getBytes());
        // Append mode starts at the end, position 3, and sets isAppend to 1.
        File file = fs.openFile("b/log", EFSFileMode.fileModeAppend);
        assertEquals(3, file.tell());
        assertEquals(1, file.getFileStat().isAppend);
        assertEquals(3, file.write("def".getBytes(), 3));
        file.close();
        assertArrayEquals("abcdef".getBytes(), StandIn.read(fs, "b/log", 100));
    }

    @Test
    public void removeAndRenameStayInsideTheBucket() {
        StandIn.put(fs, "b/x", DIGITS);
        StandIn.put(fs, "b/taken", DIGITS);
        assertNotNull(fs.createBucket("c"));
        assertTrue(fs.renameFile("b/x", "b/y"));
        // After the rename the old name reports lock state -1, the same value as a missing file.
        assertEquals(-1, fs.getFileLockStat("b/x"));
        assertArrayEquals(DIGITS, StandIn.read(fs, "b/y", 100));

        // Rename fails across buckets and onto a name that exists.
        assertFalse(fs.renameFile("b/y", "c/y"));
        assertFalse(fs.renameFile("b/y", "b/taken"));
        assertTrue(fs.removeFile("b/y"));
        assertNull(fs.openFile("b/y", EFSFileMode.fileModeRead));
        // Only taken is left in b.
        assertEquals(Arrays.asList("taken"), fs.getBucket("b").getAllBucketFile());
    }

    @Test
    public void lockedFileCannotBeRemoved() {
        StandIn.put(fs, "b/l", DIGITS);
        // Lock state 0 means unlocked and 1 locked. A locked file is not removed, and the failure
        // reads 'locked'.
        assertEquals(0, fs.getFileLockStat("b/l"));
        assertTrue(fs.lockFile("b/l"));
        assertEquals(1, fs.getFileLockStat("b/l"));
        assertFalse(fs.removeFile("b/l"));
        assertEquals("locked", EFileSystem.getErrorMsg(EFileSystem.getLastError()));
        assertTrue(fs.unlockFile("b/l"));
        assertEquals(0, fs.getFileLockStat("b/l"));
        assertEquals(-1, fs.getFileLockStat("b/missing"));
        assertTrue(fs.removeFile("b/l"));
    }

    @Test
    public void fileOptionsReadBackAsSet() {
        // A connection option set before createFile is read back from the file. The file can also
        // set its own options, and a String for the int timeout is refused.
        assertTrue(fs.setOptions(EFSOption.efsConcurrent, 3));
        File file = fs.createFile("b/o");
        assertEquals(3, file.getOption(EFSOption.efsConcurrent));
        assertTrue(file.setOption(EFSOption.efsTimeOut, 7));
        assertEquals(7, file.getOption(EFSOption.efsTimeOut));
        assertFalse(file.setOption(EFSOption.efsTimeOut, "7"));
        file.close();
    }

    @Test
    public void attributeOfUpTo32BytesReadsBack() {
        File file = fs.createFile("b/attr");
        byte[] attr = new byte[32];
        Arrays.fill(attr, (byte) 'a');
        attr[31] = 'z';
        // 32 bytes are accepted here, and 33 are refused further down.
        assertTrue(file.setAttribute(attr, 32));
        file.close();

        // The attribute survives close and a reopen in read mode.
        file = fs.openFile("b/attr", EFSFileMode.fileModeRead);
        byte[] got = new byte[32];
        assertEquals(32, file.getAttribute(got, 32));
        assertArrayEquals(attr, got);
        assertFalse(file.setAttribute(new byte[33], 33));
        file.close();
    }

    @Test
    public void listenerHearsItsFileRemovedWhileOpen() {
        StandIn.put(fs, "b/gone", DIGITS);
        File file = fs.openFile("b/gone", EFSFileMode.fileModeRead);
        final List<EFSFileState> heard = new ArrayList<EFSFileState>();
        assertTrue(file.setListener((f, state) -> heard.add(state)));
        // Removing the open file calls the listener once with fileStateException. After that, read
        // returns -1 and close still succeeds.
        assertTrue(fs.removeFile("b/gone"));
        assertEquals(Arrays.asList(EFSFileState.fileStateException), heard);
        assertEquals(-1, file.read(new byte[4], 4));
        assertTrue(file.close());
    }
}
