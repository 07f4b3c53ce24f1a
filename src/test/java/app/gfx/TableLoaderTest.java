package app.gfx;

import static org.junit.Assert.*;

import org.junit.Test;

public class TableLoaderTest {
    @Test
    public void readsUnsignedBigEndianRows() {
        ClasspathFiles.install();
        int[][] t = TableLoader.loadTable("/tables/missdef.dat");
        assertEquals(3, t.length);
        assertEquals(9, t[0].length);
        assertEquals(258, t[0][6]);
        assertEquals(40000, t[1][6]);
        assertEquals(60, t[2][5]);
        assertNull(TableLoader.loadTable("tables/missing.dat"));
    }
}
