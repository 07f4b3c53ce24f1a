/*
 * Keeps a fixed table of 20 short-lived units, each an int row of kind, position, value, age,
 * lifetime and direction. spawn fills the first free slot. ageUnits advances each live unit of
 * kinds 1 to 5 and frees it once its age reaches its lifetime. drawUnits paints live units offset
 * by the scroll, rising two pixels per age step.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

/**
 * Generic unit pool.
 */
class UnitPool {
    /**
     * Row 0 is never used because every loop starts at 1, so spawn returning 0 means no slot was
     * free.
     */
    public int[][] units;

    public UnitPool() {
        units = new int[20][8];
    }

    public int spawn(int kind, int x, int y, int value, int dir) {
        int i = 1;
        while (i < units.length) {
            // A kind of 0 or less marks the slot free; a spawned unit's lifetime is always set to
            // 10.
            if (units[i][0] <= 0) {
                units[i][0] = kind;
                units[i][1] = x;
                units[i][2] = y;
                units[i][3] = value;
                units[i][4] = 0;
                units[i][5] = 10;
                units[i][6] = dir;
                return i;
            }
            i++;
        }
        return 0;
    }

    public void ageUnits() {

        int i = 1;
        while (i < units.length) {
            if (units[i][0] != 0) {
                switch (units[i][0]) {
                    case 5:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // With lifetime 10, a unit survives ten ageUnits calls; other nonzero
                        // kinds are never aged here and keep their slot.
                        units[i][4]++;
                        if (units[i][4] >= units[i][5])
                            units[i][0] = 0;
                        break;
                }
            }
            i++;
        }
    }

    public void drawUnits(int scrollX, int scrollY) {
        {
            int i = 1;
            while (i < units.length) {
                if (units[i][0] != 0) {
                    if (units[i][0] == 1) {
                        // Kind 1 draws a number whose first drawNumber argument depends on
                        // direction and age. With direction 1, ages 0 to 3 draw 1 and then 2 over
                        // it, ages 4 to 6 draw 1, and ages 7 and up draw 2. Other directions use 3
                        // and 4 in the same pattern.
                        if (units[i][6] == 1) {
                            if (units[i][4] < 4)
                                UiPainter.drawNumber(1, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2, units[i][3], 0);
                            if (units[i][4] < 4 || units[i][4] >= 7)
                                UiPainter.drawNumber(2, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2, units[i][3], 0);
                            else
                                UiPainter.drawNumber(1, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2, units[i][3], 0);
                        } else {
                            if (units[i][4] < 4)
                                UiPainter.drawNumber(3, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2, units[i][3], 0);
                            if (units[i][4] < 4 || units[i][4] >= 7)
                                UiPainter.drawNumber(4, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2, units[i][3], 0);
                            else
                                UiPainter.drawNumber(3, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2, units[i][3], 0);
                        }
                    }
                    if (units[i][0] == 2) {
                        UiPainter.drawTextureRegion(UiPainter.utilSheet, 85, 61, 83, 49, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2);
                    }
                    if (units[i][0] == 4) {
                        UiPainter.drawTextureRegion(UiPainter.utilSheet, 0, 63, 81, 45, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2);
                    }
                    if (units[i][0] == 5)
                        UiPainter.drawTextureRegion(UiPainter.utilSheet, 368, 380, 71, 36, units[i][1] - scrollX, units[i][2] + scrollY - units[i][4] * 2);
                }
                i++;
            }
            return;
        }
    }
}
