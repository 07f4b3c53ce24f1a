/*
 * Keeps a pool of up to 321 particles, each an int row: [0] alive, [1] x, [2] y, [3] dx, [4] dy,
 * [5] countdown to a direction change and [6] frame row. In mode 1, particles fall straight down
 * and draw from frameTableB. In mode 2, they pick a new direction from spawnTable every 16 updates
 * and draw from frameTableA. update moves and culls the live particles, then fills free slots
 * unless the mode is 0. draw picks its table by the current mode.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class SpriteEmitter
{
    /**
     * Each row supplies the four source-region values passed to drawTextureRegion. Frame indexes from
     * randomBelow(3) stay within these three rows.
     */
    public static int[][] frameTableA = new int[][]{{1, 0, 5, 5}, {7, 0, 8, 8}, {0, 9, 11, 11}};
    /**
     * Rows of (dx, dy). Every dy is positive, so mode-2 particles always move down, and dx lies
     * between -1 and 2.
     */
    public static int[][] spawnTable = new int[][]{{0, 3}, {1, 2}, {-1, 2}, {2, 1}, {2, 1}, {0, 4}};
    public static int[][] frameTableB = new int[][]{{0, 21, 4, 32}, {4, 21, 4, 32}, {8, 21, 4, 32}};
    
    public int mode;
    public int spawnLimit;
    public int count;
    /**
     * Holds x, y, width and height. The culling test treats the edges as inside.
     */
    public int[] bounds = new int[] {0,0,0,0};
    public int[][] sprites;

    SpriteEmitter()
    {
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = UiPainter.screenWidth;
        this.bounds[3] =  UiPainter.screenHeight;
        this.mode = 0;
        this.count = 0;
        this.spawnLimit = 0;
        // 321 rows cover the largest count, which is 320 in mode 1.
        this.sprites = new int[321][8];
    }
    
    public void reset()
    {
        // Only the mode changes. Live particles keep moving in update, but draw matches neither
        // table and draws nothing.
        this.mode = 0;
    }

    public void setMode(int modeId)
    {
        this.mode = modeId;

        // Other mode ids keep the previous count and spawnLimit.
        if (modeId != 1)
        {
            if (modeId == 2)
            {
                this.count = 300;
                this.spawnLimit = 2;
            }
        }
        else
        {
            this.count = 320;
            this.spawnLimit = 20;
        }
    }

    public void draw()
    {
        for (int i = 0; i < this.count; ++i)
        {
            if (this.sprites[i][0] == 0)
            {
                continue;
            }

            if (this.mode== 1)
            {
                UiPainter.drawTextureRegion(UiPainter.utilSheet, frameTableB[this.sprites[i][6]][0], frameTableB[this.sprites[i][6]][1],
                        frameTableB[this.sprites[i][6]][2], frameTableB[this.sprites[i][6]][3], this.sprites[i][1], this.sprites[i][2]);
            }
            else if (this.mode== 2)
            {
                UiPainter.drawTextureRegion(UiPainter.utilSheet, frameTableA[this.sprites[i][6]][0], frameTableA[this.sprites[i][6]][1],
                        frameTableA[this.sprites[i][6]][2],  frameTableA[this.sprites[i][6]][3], this.sprites[i][1], this.sprites[i][2]);
            }
        }
    }

    public void update()
    {
        for (int i = 0; i < this.count; ++i)
        {
            if (this.sprites[i][0] == 0)
            {
                continue;
            }

            // The check runs before the move, so a particle that steps past an edge stays alive
            // until the next update.
            if (this.sprites[i][1] < this.bounds[0] || this.sprites[i][1] > (this.bounds[0] + this.bounds[2])
                    || this.sprites[i][2] < this.bounds[1] || this.sprites[i][2] > (this.bounds[1] + this.bounds[3]))
            {
                this.sprites[i][0] = 0;
                continue;
            }

            this.sprites[i][1] = this.sprites[i][1] + this.sprites[i][3];
            this.sprites[i][2] = this.sprites[i][2] + this.sprites[i][4];

            if (this.mode== 2)
            {
                // Counts down 16 updates between random direction picks.
                --this.sprites[i][5];

                if (this.sprites[i][5] == 0)
                {
                    this.sprites[i][5] = 16;
                    int rnd = UiPainter.randomBelow(spawnTable.length);
                    this.sprites[i][3] = spawnTable[rnd][0];
                    this.sprites[i][4] = spawnTable[rnd][1];
                }
            }
        }

        if (this.mode== 0)
        {
            return;
        }

        // The budget at slot i is spawnLimit minus i. So each free slot below spawnLimit is
        // filled, plus the first free slot at or above it. With spawnLimit 2, slots 0, 1 and 2 can
        // all be filled in one update.
        int budget = this.spawnLimit;

        // The spawn budget shrinks with every slot scanned, not only with filled ones
        for (int i = 0; i < this.count; ++i, --budget)
        {
            if (this.sprites[i][0] <= 0)
            {
                this.sprites[i][0] = 1;

                if (this.mode== 1)
                {
                    this.sprites[i][1] = UiPainter.randomRange(this.bounds[0], (this.bounds[0] + this.bounds[2]));
                    // New particles start at the top, y=1, with only a downward speed of 13 plus
                    // randomBelow(10).
                    this.sprites[i][2] = 1;
                    this.sprites[i][3] = 0;
                    this.sprites[i][4] = UiPainter.randomBelow(10) + 13;
                    this.sprites[i][5] = 0;
                    this.sprites[i][6] = UiPainter.randomBelow(3);
                }
                else if (mode == 2)
                {
                    this.sprites[i][1] = UiPainter.randomRange(this.bounds[0], (this.bounds[0] + this.bounds[2]));
                    this.sprites[i][2] = 1;
                    int rnd = UiPainter.randomBelow(spawnTable.length);
                    this.sprites[i][3] = spawnTable[rnd][0];
                    this.sprites[i][4] = spawnTable[rnd][1];
                    this.sprites[i][5] = 16;
                    this.sprites[i][6] = UiPainter.randomBelow(3);
                }

                if (budget < 1)
                {
                    return;
                }
            }
        }
    }
}
