package com.talberel.efs;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProgramsTest {

    @BeforeClass
    public static void emptyStore() {
        StandIn.reset();
    }

    @Test
    public void demoRoundTripsAFileAndLeavesNoBucket() {
        Main.main(new String[]{"127.0.0.1"});
        // A connection at 38100 sees no bucket, so Main leaves none behind on that cluster.
        EFileSystem fs = StandIn.connect(38100);
        assertTrue(fs.getAllBucket().isEmpty());
        fs.close();
    }

    @Test
    public void loadTestWriterStopsWhenItsBucketIsFull() throws InterruptedException {
        EFileSystem fs = StandIn.connect(38601);
        assertTrue(fs.createBucket("load").setCapacity(1));
        Performance.createFilePerThread(fs, "load/f", 4, 1, true);
        // Polls every 100 ms, up to 300 times, until the file is unlocked and nothing is being
        // written.
        for (int i = 0; i < 300 && (fs.getFileLockStat("load/f") != 0 || fs.getSystemInfo().curWriteFiles != 0); i++)
            Thread.sleep(100);
        // Nothing is still being written, and the file holds only zero bytes, read with a 2 MB
        // limit above the expected size.
        assertEquals(0, fs.getSystemInfo().curWriteFiles);
        // 51 chunks of 20 KB fit in 1 MB; the 52nd is refused
        assertArrayEquals(new byte[51 * 20 * 1024], StandIn.read(fs, "load/f", 2 * 1048576));
        fs.close();
    }
}
