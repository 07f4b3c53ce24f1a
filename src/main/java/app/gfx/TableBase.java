package app.gfx;

import java.util.Arrays;

/**
 * Rows of ints. The first count rows are live; rows past them are kept zeroed, because some
 * callers read the whole table.
 */
public class TableBase {
    public int[][] table;
    public int count;
    public int capacity;
    /**
     * Highest valid row index, count - 1.
     */
    public int maxIndex = -1;

    public void allocate(int rows, int cols) {
        this.table = new int[rows][cols];
        this.capacity = rows;
        this.count = 0;
        this.maxIndex = -1;
    }

    /**
     * Every row of the file is live and keeps its file index. The second argument is not used
     * here.
     */
    public void loadTable(String path, int flag) {
        this.table = TableLoader.loadTable(path);
        this.capacity = this.table.length;
        this.count = this.capacity;
        this.maxIndex = this.count - 1;
    }

    /**
     * Copies the values into a new row at the end and returns its index, or -1 when the table is
     * full.
     */
    public int insertRow(int[] row) {
        if (this.count >= this.capacity) return -1;
        System.arraycopy(row, 0, this.table[this.count], 0, row.length);
        this.count++;
        this.maxIndex = this.count - 1;
        return this.count - 1;
    }

    /**
     * Returns the first live row whose column col holds value, or -1.
     */
    public int findRow(int col, int value) {
        for (int i = 0; i < this.count; i++) {
            if (this.table[i][col] == value) return i;
        }
        return -1;
    }

    /**
     * Later rows move up one, so the order is kept.
     */
    public void removeRow(int idx) {
        for (int i = idx; i < this.count - 1; i++) {
            System.arraycopy(this.table[i + 1], 0, this.table[i], 0, this.table[i].length);
        }
        this.count--;
        this.maxIndex = this.count - 1;
        Arrays.fill(this.table[this.count], 0);
    }

    /**
     * A negative row (a refused insertRow) is ignored.
     */
    public void addToCell(int row, int col, int delta) {
        if (row < 0) return;
        this.table[row][col] += delta;
    }

    public void clear() {
        for (int i = 0; i < this.count; i++) {
            Arrays.fill(this.table[i], 0);
        }
        this.count = 0;
        this.maxIndex = -1;
    }

    public int[] getRow(int idx) {
        return this.table[idx];
    }
}
