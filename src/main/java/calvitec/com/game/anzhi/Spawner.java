package calvitec.com.game.anzhi;

import app.gfx.TableBase;
import app.gfx.UiPainter;

class Spawner extends TableBase {
    public int[] matches;
    public int matchCount;
    /**
     * Shared by all instances and allocated once. It holds 50 rows, so one wave query may match at
     * most 50 records.
     */
    public static int[][] rowCache;

    Spawner() {
        if (Spawner.rowCache == null) {
            Spawner.rowCache = new int[50][GameData.recordTable[0].length];
        }
    }

    private void removeFirst(int recordId) {
        int rowIdx = findRow(0, recordId);
        if (rowIdx < 0) return;
        removeRow(rowIdx);
    }

    private void removeAt(int index) {
        if (index < 0 || index >= count || count < 1 || capacity < 1) return;
        removeRow(index);
    }

    /**
     * With minSub 0, any subcategory strictly between tier*10 and tier*10+10 qualifies, e.g. tier
     * 3 takes 31 to 39. Otherwise only tier*10+minSub qualifies. Either way only records with
     * column 2 = 0 are used.
     */
    public void spawnWave(int tier, int minSub, int count, int maxSub) {
        int level;
        int candidates;
        int catStart;
        if ((level = maxSub) < 1) level = 1;
        if (minSub == 0) {
            catStart = tier * 10;
            candidates = 0;
            for (int r = 1; r < GameData.recordTable.length; r++) {
                if (GameData.recordTable[r][1] > catStart && GameData.recordTable[r][1] < catStart + 10 && GameData.recordTable[r][2] == 0) {
                    for (int rr = 0; rr < GameData.recordTable[0].length; rr++) {
                        rowCache[candidates][rr] = GameData.recordTable[r][rr];
                    }
                    candidates++;
                }
            }
        } else {
            catStart = tier * 10 + minSub;
            candidates = 0;
            for (int r = 1; r < GameData.recordTable.length; r++) {
                if (GameData.recordTable[r][1] == catStart && GameData.recordTable[r][2] == 0) {
                    for (int rr = 0; rr < GameData.recordTable[0].length; rr++) {
                        rowCache[candidates][rr] = GameData.recordTable[r][rr];
                    }
                    candidates++;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            int pick = UiPainter.randomBelow(candidates);
            // Non-stacking records with column 4 above 1 get a scaled copy with a level of at most
            // 5. The rest go through summon().
            if (rowCache[pick][4] > 1 && rowCache[pick][22] == 0) {
                int itemLevel = UiPainter.randomRange(1, level);
                if (itemLevel > 5) itemLevel = 5;
                addEntry(scaledRow(rowCache[pick][0], itemLevel, UiPainter.randomBelow(3)));
            } else {
                summon(rowCache[pick][0], level);
            }
        }
    }

    // An entry holds one item (a non-stacking row), whatever count the row copied from a stock or a slot carries.
    public int addEntry(int[] row) {
        if (row.length != table[0].length) return 0;
        int idx = insertRow(row);
        addToCell(idx, 6, 1 - row[6]);
        return idx;
    }

    public void clearEntries() {
        clear();
    }

    // Copies a record; categories 3x and 4x get their level and bonus applied.
    public int[] scaledRow(int recordId, int itemLevel, int bonusLevel) {
        int[] row = new int[GameData.recordTable[0].length];
        for (int i = 0; i < row.length; i++) {
            row[i] = GameData.recordTable[recordId][i];
        }
        int category = row[1] / 10;
        if (category != 3 && category != 4) {
            return row;
        }
        // itemLevel is kept within 1 and the record's column 4 cap; the bonus is kept within 0 and 4.
        int clamped = itemLevel < 1 ? 1 : itemLevel;
        itemLevel = clamped > GameData.recordTable[recordId][4] ? GameData.recordTable[recordId][4] : clamped;
        row[3] = itemLevel;
        // Category 37 never gets a bonus.
        bonusLevel = row[1] == 37 ? 0 : bonusLevel;
        int bonus = bonusLevel < 0 ? 0 : bonusLevel;
        if (bonus > 4) bonus = 4;
        row[23] = bonus;
        // Each step adds a quarter of the base, rounded down. For example, base [5] = 100 with
        // itemLevel 3 and bonus 2 adds 25 * 4, giving 200.
        row[15] += GameData.recordTable[recordId][15] / 4 * (itemLevel - 1);
        row[5] += GameData.recordTable[recordId][5] / 4 * (bonus + itemLevel - 1);
        return row;
    }

    /**
     * Drops the collected matches that point at rows of this record; call it while the row is
     * still in the table.
     */
    public void unregister(int recordId) {
        int kept = 0;
        for (int i = 0; i < this.matchCount; i++) {
            if (this.table[this.matches[i]][0] != recordId) {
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
     * Appends to the matches already collected, so call resetMatches() first.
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
    public int summon(int recordId, int level) {
        if (recordId == 0 || level == 0) return -1;
        if (recordId >= GameData.recordTable.length) return -1;
        if (!isBoss(recordId)) return addRow(recordId);
        // A stacking record already in the table only grows its count, even when the table is
        // full.
        int idx = findRow(0, recordId);
        int newIdx;
        if (idx < 0) {
            if (this.count >= this.capacity) return -1;
            newIdx = insertRow(GameData.recordTable[recordId]);
        } else {
            newIdx = idx;
        }
        addToCell(newIdx, 6, level);
        if (this.table[newIdx][6] > 999) {
            this.table[newIdx][6] = 999;
        }
        return newIdx;
    }

    public int addRow(int recordId) {
        if (this.count >= this.capacity) return -1;
        int idx = insertRow(GameData.recordTable[recordId]);
        addToCell(idx, 6, 1);
        return idx;
    }

    public void dismiss(int recordId, int amount) {
        if (recordId == 0 || amount == 0) return;
        if (!isBoss(recordId)) {
            removeFirst(recordId);
            return;
        }
        int idx = findRow(0, recordId);
        if (idx < 0) return;
        int[] row = getRow(idx);
        // An amount at or above the stored count removes the whole row.
        if (row[6] > amount) {
            addToCell(idx, 6, -amount);
        } else {
            removeRow(idx);
        }
    }

    public void init(int capacity) {
        allocate(capacity, GameData.recordTable[0].length);
        this.matches = new int[capacity];
    }

    public void weakenEntry(int idx, int amount) {
        // A non-stacking row is removed outright, whatever the amount.
        if (!isBoss(this.table[idx][0])) {
            removeAt(idx);
            return;
        }
        if (this.table[idx][0] < 1 || this.table[idx][6] < 1) return;
        if (this.table[idx][6] > amount) {
            addToCell(idx, 6, -amount);
        } else {
            removeRow(idx);
        }
    }

    /**
     * For a stacking record this is the stored quantity; otherwise it is the number of rows.
     */
    public int countKind(int recordId) {
        if (isBoss(recordId)) {
            for (int i = 0; i < this.count; i++) {
                if (this.table[i][0] == recordId) return this.table[i][6];
            }
            return 0;
        }
        int total = 0;
        for (int i = 0; i < this.count; i++) {
            if (this.table[i][0] == recordId) total++;
        }
        return total;
    }

    /**
     * Returns 1 only when the row was used up and removed. Stacking records are never consumed
     * here.
     */
    public int consume(int recordId, int amount) {
        if (isBoss(recordId)) return 0;
        int idx = findRow(0, recordId);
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

    public boolean isBoss(int recordId) {
        return GameData.recordTable[recordId][22] == 1;
    }
}
