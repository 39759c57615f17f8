package com.talberel.efs;

import com.talberel.efs.constants.EFSFileMode;
import com.talberel.efs.struct.EFSConfig;
import com.talberel.efs.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: connections at 127.0.0.1 to the stand-in's clusters under EFS_STUB_ROOT, loading
 * the library the way a program does, through Utils.setEFSLibPath before its first use.
 */
final class StandIn {
    static final Path ROOT = Paths.get(System.getenv("EFS_STUB_ROOT"));

    static {
        Utils.setEFSLibPath(System.getProperty("jna.library.path") + java.io.File.separator);
    }

    private StandIn() {
    }

    /** Empties the store, so that a test class starts without clusters. */
    static void reset() {
        delete(ROOT);
    }

    static Path cluster(int port) {
        return ROOT.resolve(String.valueOf(port));
    }

    static void delete(Path path) {
        if (!Files.exists(path))
            return;
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static EFSConfig config(int port) {
        EFSConfig cfg = new EFSConfig();
        cfg.address = "127.0.0.1";
        cfg.port = port;
        cfg.userName = "root";
        cfg.password = "";
        return cfg;
    }

    static EFileSystem connect(int port) {
        EFileSystem fs = new EFileSystem();
        assertTrue(fs.init(config(port)));
        return fs;
    }

    /** Creates the file name holding data. */
    static void put(EFileSystem fs, String name, byte[] data) {
        File file = fs.createFile(name);
        assertNotNull(file);
        assertEquals(data.length, file.write(data, data.length));
        assertTrue(file.close());
    }

    /** The first len bytes of the file name. */
    static byte[] read(EFileSystem fs, String name, int len) {
        File file = fs.openFile(name, EFSFileMode.fileModeRead);
        assertNotNull(file);
        byte[] buf = new byte[len];
        int done = 0;
        for (int n; done < len && (n = file.read(buf, done, len - done)) > 0; )
            done += n;
        assertTrue(file.close());
        return Arrays.copyOf(buf, done);
    }
}
