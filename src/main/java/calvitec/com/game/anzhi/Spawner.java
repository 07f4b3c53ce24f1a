/*
 * Keeps an inventory table whose rows are copies of GameData.itemTable records, with the item id
 * in column 0 and the quantity in column 6. Records whose column 22 is 1 stack into one row capped
 * at 999, while every other record takes one row per item. stockRandom fills the table with random
 * records of a category, and matches holds row indexes gathered by collectMatches. init must run
 * first, because it sizes both the table and matches.
 */
package calvitec.com.game.anzhi;

import app.gfx.TableBase;
import app.gfx.UiPainter;

class Spawner extends TableBase {
    public int[] matches;
    public int matchCount;
    /**
     * Shared by all instances and allocated once. It holds 50 rows, so one stockRandom call may match at
     * most 50 records.
     */
    public static int[][] rowCache;

    Spawner() {
        if (Spawner.rowCache == null) {
            // The width comes from itemTable's first record when the first Spawner is built.
            Spawner.rowCache = new int[50][GameData.itemTable[0].length];
        }
    }

    private void removeFirst(int itemId) {
        int rowIdx = findRow(0, itemId);
        if (rowIdx < 0) return;
        removeRow(rowIdx);
    }

    private void removeAt(int index) {
        if (index < 0 || index >= count || count < 1 || capacity < 1) return;
        removeRow(index);
    }

    /**
     * The count parameter is the number of picks, and it hides the table's own count field. With
     * minSub 0, tier 3 takes categories 31 to 39; otherwise only category tier*10 + minSub
     * qualifies, for example 32. In both cases a record needs column 2 equal to 0, and itemTable
     * row 0 is skipped.
     */
    public void stockRandom(int tier, int minSub, int count, int maxLevel) {
        int level;
        int candidates;
        int catStart;
        if ((level = maxLevel) < 1) level = 1;
        if (minSub == 0) {
            catStart = tier * 10;
            candidates = 0;
            for (int r = 1; r < GameData.itemTable.length; r++) {
                if (GameData.itemTable[r][1] > catStart && GameData.itemTable[r][1] < catStart + 10 && GameData.itemTable[r][2] == 0) {
                    for (int rr = 0; rr < GameData.itemTable[0].length; rr++) {
                        rowCache[candidates][rr] = GameData.itemTable[r][rr];
                    }
                    candidates++;
                }
            }
        } else {
            catStart = tier * 10 + minSub;
            candidates = 0;
            for (int r = 1; r < GameData.itemTable.length; r++) {
                if (GameData.itemTable[r][1] == catStart && GameData.itemTable[r][2] == 0) {
                    for (int rr = 0; rr < GameData.itemTable[0].length; rr++) {
                        rowCache[candidates][rr] = GameData.itemTable[r][rr];
                    }
                    candidates++;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            int pick = UiPainter.randomBelow(candidates);
            // Non-stacking records with column 4 above 1 get a scaled copy with a level of at most
            // 5. The rest go through addItem().
            if (rowCache[pick][4] > 1 && rowCache[pick][22] == 0) {
                int itemLevel = UiPainter.randomRange(1, level);
                if (itemLevel > 5) itemLevel = 5;
                addEntry(scaledRow(rowCache[pick][0], itemLevel, UiPainter.randomBelow(3)));
            } else {
                // A stacking pick adds level units to one row, while another record whose column 4
                // is 1 or less gets one plain row.
                addItem(rowCache[pick][0], level);
            }
        }
    }

    // An entry holds one item (a non-stacking row), whatever count the row copied from a stock or a slot carries.
    public int addEntry(int[] row) {
        if (row.length != table[0].length) return 0;
        int idx = insertRow(row);
        // Adding 1 - row[6] always leaves a quantity of 1, so a copied 5 gets -4.
        addToCell(idx, 6, 1 - row[6]);
        return idx;
    }

    public void clearEntries() {
        clear();
    }

    // Copies a record; categories 3x and 4x get their level and bonus applied.
    public int[] scaledRow(int itemId, int itemLevel, int bonusLevel) {
        int[] row = new int[GameData.itemTable[0].length];
        for (int i = 0; i < row.length; i++) {
            row[i] = GameData.itemTable[itemId][i];
        }
        int category = row[1] / 10;
        if (category != 3 && category != 4) {
            return row;
        }
        // itemLevel is kept within 1 and the record's column 4 cap; the bonus is kept within 0 and 4.
        int clamped = itemLevel < 1 ? 1 : itemLevel;
        itemLevel = clamped > GameData.itemTable[itemId][4] ? GameData.itemTable[itemId][4] : clamped;
        row[3] = itemLevel;
        // Category 37 records never get a bonus.
        bonusLevel = row[1] == 37 ? 0 : bonusLevel;
        int bonus = bonusLevel < 0 ? 0 : bonusLevel;
        if (bonus > 4) bonus = 4;
        row[23] = bonus;
        // Each step adds a quarter of the base, rounded down. For example, base [5] = 100 with
        // itemLevel 3 and bonus 2 adds 25 * 4, giving 200.
        row[15] += GameData.itemTable[itemId][15] / 4 * (itemLevel - 1);
        // Column 15 grows with itemLevel only, while column 5 grows with both itemLevel and bonus.
        row[5] += GameData.itemTable[itemId][5] / 4 * (bonus + itemLevel - 1);
        return row;
    }

    /**
     * Drops the collected matches that point at rows of this record; call it while the row is
     * still in the table.
     */
    public void unregister(int itemId) {
        // Compacts matches in place and keeps their order.
        int kept = 0;
        for (int i = 0; i < this.matchCount; i++) {
            if (this.table[this.matches[i]][0] != itemId) {
                this.matches[kept] = this.matches[i];
                kept++;
            }
        }
        this.matchCount = kept;
    }

    public void resetMatches() {
        this.matchCount = 0;
    }

    public boolean isFull() {
        return this.count >= this.capacity;
    }

    /**
     * Appends to the matches already held, so call resetMatches first for a fresh list. matches
     * holds at most capacity entries between resets.
     */
    public void collectMatches(int col, int value) {
        for (int i = 0; i < this.count; i++) {
            if (this.table[i][col] == value) {
                this.matches[this.matchCount] = i;
                this.matchCount++;
            }
        }
    }

    // Stacking records keep their quantity in column 6, capped at 999.
    public int addItem(int itemId, int amount) {
        // Id 0, amount 0 or an id past the table returns -1.
        if (itemId == 0 || amount == 0) return -1;
        if (itemId >= GameData.itemTable.length) return -1;
        // A non-stacking record ignores amount and adds exactly one row.
        if (!isStacking(itemId)) return addRow(itemId);
        int idx = findRow(0, itemId);
        int newIdx;
        if (idx < 0) {
            // A new stack needs a free row, but adding to an existing stack does not.
            if (this.count >= this.capacity) return -1;
            newIdx = insertRow(GameData.itemTable[itemId]);
        } else {
            newIdx = idx;
        }
        addToCell(newIdx, 6, amount);
        // For example, 995 plus 10 is clamped to 999.
        if (this.table[newIdx][6] > 999) {
            this.table[newIdx][6] = 999;
        }
        return newIdx;
    }

    public int addRow(int itemId) {
        if (this.count >= this.capacity) return -1;
        int idx = insertRow(GameData.itemTable[itemId]);
        addToCell(idx, 6, 1);
        return idx;
    }

    public void removeItem(int itemId, int amount) {
        if (itemId == 0 || amount == 0) return;
        // A non-stacking record loses one row, whatever amount is.
        if (!isStacking(itemId)) {
            removeFirst(itemId);
            return;
        }
        int idx = findRow(0, itemId);
        if (idx < 0) return;
        int[] row = getRow(idx);
        // An amount equal to or above the quantity removes the whole row.
        if (row[6] > amount) {
            addToCell(idx, 6, -amount);
        } else {
            removeRow(idx);
        }
    }

    public void init(int capacity) {
        allocate(capacity, GameData.itemTable[0].length);
        this.matches = new int[capacity];
    }

    public void takeFromEntry(int idx, int amount) {
        if (!isStacking(this.table[idx][0])) {
            removeAt(idx);
            return;
        }
        // Stacking rows whose id or quantity is below 1 are left untouched.
        if (this.table[idx][0] < 1 || this.table[idx][6] < 1) return;
        if (this.table[idx][6] > amount) {
            addToCell(idx, 6, -amount);
        } else {
            removeRow(idx);
        }
    }

    public int countItem(int itemId) {
        // A stacking record reports the quantity of its first row, while other records are counted
        // row by row.
        if (isStacking(itemId)) {
            for (int i = 0; i < this.count; i++) {
                if (this.table[i][0] == itemId) return this.table[i][6];
            }
            return 0;
        }
        int total = 0;
        for (int i = 0; i < this.count; i++) {
            if (this.table[i][0] == itemId) total++;
        }
        return total;
    }

    public int consume(int itemId, int amount) {
        // Only non-stacking records are consumed. The result is 1 when the row is removed, and 0
        // otherwise, including for stacking ids and missing rows.
        if (isStacking(itemId)) return 0;
        int idx = findRow(0, itemId);
        if (idx < 0) return 0;
        int[] row = getRow(idx);
        if (row[6] > amount) {
            addToCell(idx, 6, -amount);
            return 0;
        }
        removeRow(idx);
        return 1;
    }

    public int getType(int index) {
        return this.table[index][0];
    }

    public int getTimer(int index) {
        return this.table[index][5];
    }

    public int getRange(int index) {
        return this.table[index][14];
    }

    public int getTarget(int index) {
        return this.table[index][15];
    }

    public boolean isStacking(int itemId) {
        return GameData.itemTable[itemId][22] == 1;
    }
}
