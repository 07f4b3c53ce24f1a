/*
 * Loads a table from the class path through Gdx.files and checks its row count, row width and
 * several cells. The second test feeds the same file through a stream that returns at most three
 * bytes per read.
 */
package app.gfx;

import static org.junit.Assert.*;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import org.junit.Test;

public class TableLoaderTest {
    @Test
    public void readsUnsignedBigEndianRows() {
        ClasspathFiles.install();
        int[][] t = TableLoader.loadTable("/tables/missdef.dat");
        assertEquals(3, t.length);
        assertEquals(9, t[0].length);
        // An unsigned big-endian 16-bit cell: 258 is bytes 1 and 2, 1*256+2.
        assertEquals(258, t[0][6]);
        // 40000 is above 32767, so it only reads back like this when the cell is treated as
        // unsigned.
        assertEquals(40000, t[1][6]);
        assertEquals(60, t[2][5]);
        // A path that resolves to no file gives null rather than an exception.
        assertNull(TableLoader.loadTable("tables/missing.dat"));
    }

    @Test
    public void readsWholeRowsFromAStreamThatGivesThreeBytesAtATime() {
        // Replaces Gdx.files so that every handle's stream is wrapped in the short-reading filter
        // below.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class},
                (proxy, method, args) -> new FileHandle((String) args[0], Files.FileType.Internal) {
                    @Override
                    public InputStream read() {
                        return new FilterInputStream(super.read()) {
                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                // Caps each bulk read at 3 bytes, so one row arrives over several
                                // calls; the loader must keep reading until the row is full.
                                return super.read(b, off, Math.min(len, 3));
                            }
                        };
                    }
                });
        // The values must match the first test despite the short reads.
        int[][] t = TableLoader.loadTable("/tables/missdef.dat");
        assertEquals(9, t[0].length);
        assertEquals(258, t[0][6]);
        assertEquals(40000, t[1][6]);
        assertEquals(60, t[2][5]);
    }
}
