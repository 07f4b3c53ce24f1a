/*
 * Wraps the rows loaded from db/MissDef.dat and reads or updates fixed columns by row index.
 * Column 3 holds a state, 5 a duration, 6 a cost and 8 an accumulated damage value. markBusy and
 * markAttacking move a row into states 2 and 3, and finish ends it.
 */
package calvitec.com.game.anzhi;

import app.gfx.TableBase;

/**
 * Table loaded from db/MissDef.dat.
 */
class MissDefTable extends TableBase {
    public static String missDefFile = "db/MissDef.dat";

    public void load() {
        loadTable(missDefFile, 1);
    }

    /**
     * Unlike the state methods, there is no bounds check here, so an index outside the table
     * throws.
     */
    public void addDamage(int i, int amount) {
        table[i][8] += amount;
    }

    public void setDamage(int i, int damage) {
        table[i][8] = damage;
    }

    public int getCost(int i) {
        return table[i][6];
    }

    public void setState(int i, int state) {
        if (i >= 0 && i <= maxIndex)
            table[i][3] = state;
    }

    public int getDuration(int i) {
        return table[i][5];
    }

    /**
     * States above 1 count as active; states 2 and 3 also count as busy, and state 4 counts as
     * dead.
     */
    public boolean isActive(int i) {
        if (i <= maxIndex && i >= 0 && table[i][3] > 1)
            return true;
        else
            return false;
    }

    public boolean isBusy(int i) {
        if (i <= maxIndex && i >= 0 && (table[i][3] == 2 || table[i][3] == 3))
            return true;
        else
            return false;
    }

    public boolean isDead(int i) {
        if (i <= maxIndex && i >= 0 && table[i][3] == 4)
            return true;
        else
            return false;
    }

    public void markBusy(int i) {
        if (i <= maxIndex && i >= 0)
            table[i][3] = 2;
    }

    public void markAttacking(int i) {
        if (i <= maxIndex && i >= 0)
            table[i][3] = 3;
    }

    /**
     * Column 4 equal to 1 makes the row repeatable: it returns to state 1 with damage cleared. Any
     * other value sets the final state 4, which isDead reports.
     */
    public void finish(int i) {
        if (i <= maxIndex && i >= 0) {
            if (table[i][4] == 1) {
                table[i][3] = 1;
                table[i][8] = 0;
            } else {
                table[i][3] = 4;
            }
        }
    }

    // task kind in column 1: 0 kill count, 1 item count, 2/4/5 one-off target
    public int getType(int i) {
        return table[i][1];
    }
}
