package calvitec.com.game.anzhi;

import static org.junit.Assert.*;

import app.gfx.ClasspathFiles;
import org.junit.Test;

public class MissDefTableTest {
    @Test
    public void tableRows() {
        MissDefTable t = new MissDefTable();
        t.allocate(3, 9);
        int[] row = {5, 0, 0, 1, 0, 0, 0, 0, 0};
        assertEquals(0, t.insertRow(row));
        row[0] = 6;
        assertEquals(1, t.insertRow(row));
        row[0] = 7;
        assertEquals(2, t.insertRow(row));
        // rows are copies; a full table refuses
        assertEquals(5, t.getRow(0)[0]);
        assertEquals(-1, t.insertRow(row));
        assertEquals(3, t.count);
        assertEquals(2, t.maxIndex);
        assertEquals(1, t.findRow(0, 6));
        assertEquals(-1, t.findRow(0, 9));

        t.addToCell(2, 6, 4);
        t.addToCell(-1, 6, 4);
        t.removeRow(0);
        assertEquals(2, t.count);
        assertEquals(1, t.maxIndex);
        assertEquals(0, t.findRow(0, 6));
        assertEquals(4, t.getRow(1)[6]);
        assertArrayEquals(new int[9], t.table[2]);

        t.clear();
        assertEquals(0, t.count);
        assertEquals(-1, t.findRow(0, 7));
        assertArrayEquals(new int[9], t.table[1]);
    }

    @Test
    public void statesFromLoadedTable() {
        ClasspathFiles.install();
        String file = MissDefTable.missDefFile;
        MissDefTable t = new MissDefTable();
        try {
            MissDefTable.missDefFile = "tables/missdef.dat";
            t.load();
        } finally {
            MissDefTable.missDefFile = file;
        }
        assertEquals(2, t.maxIndex);
        assertEquals(30, t.getDuration(0));
        assertEquals(40000, t.getCost(1));
        assertFalse(t.isActive(0));
        assertTrue(t.isBusy(1));
        assertTrue(t.isDead(2));
        assertFalse(t.isActive(3));
        assertFalse(t.isBusy(-1));

        t.markAttacking(0);
        t.addDamage(0, 5);
        assertTrue(t.isBusy(0));
        // repeatable: back to idle with no damage; otherwise dead
        t.finish(0);
        assertFalse(t.isActive(0));
        assertEquals(0, t.table[0][8]);
        t.finish(1);
        assertTrue(t.isDead(1));
        t.setState(1, 1);
        t.markBusy(1);
        assertTrue(t.isActive(1));
    }
}
