/*
 * Pools short-lived battle effects in two independent groups of fixed slots, each a 25-int record
 * whose column 0 picks its behaviour in update: 1 hit box, 2 moving timed effect, 3 plain
 * countdown, 4 animation-bound effect, 5 area that drops projectiles, and 0 or less for a free
 * slot. The add methods claim the first free slot from index 1 and return it, or 0 when the group
 * is full; types 2 and 4 also claim one of the shared Animator emitters tracked in slotInfo. Each
 * update tick lets animated entries spawn type 1 hit boxes, which hitTest finds, and applyEmitters
 * draws the emitters centred on their owners.
 */
package calvitec.com.game.anzhi;

import app.gfx.Animator;
import app.gfx.UiPainter;

class EntityPool {
    // Two groups of 200 entities, 25 integer fields each; slot 0 is never used.
    public int[][][] cells = new int[2][200][25];
    /**
     * There is one Animator per slot, built up front. Slot 0 is never handed out, because
     * findFreeSlot starts at 1 and uses 0 to mean failure.
     */
    public Animator[] emitters = new Animator[200];
    // Per emitter slot: [0] in use, [1] group, [2] entity index.
    public int[][] slotInfo = new int[200][4];

    EntityPool() {
        int i = 0;
        while (i < this.emitters.length) {
            this.emitters[i] = new Animator(GameData.effectSprite);
            ++i;
        }
    }

    /**
     * Claims an emitter for entry index of group and returns its slot, or 0 when all 199 usable
     * slots are busy. Column 0 of slotInfo stores the slot number itself, which is nonzero and so
     * doubles as the in-use flag. Flip value 3 selects flip mode 0, and every other value selects
     * mode 1.
     */
    private int allocSlot(int group, int index, int anim, int flip) {
        int slot = this.findFreeSlot();
        if (slot == 0) {
            return 0;
        }
        this.emitters[slot].setAnimation(anim);
        this.slotInfo[slot][0] = slot;
        this.slotInfo[slot][1] = group;
        this.slotInfo[slot][2] = index;
        if (flip != 3) {
            this.emitters[slot].setFlipMode(1);
        } else {
            this.emitters[slot].setFlipMode(0);
        }
        return slot;
    }

    private int findFreeSlot() {
        int i = 1;
        while (i < this.emitters.length) {
            if (this.slotInfo[i][0] == 0) {
                return i;
            }
            ++i;
        }
        return 0;
    }

    // Returns the first sprite entity hit by the point or the swept box, or 0.
    public int hitTest(int group, int px, int py, int vx, int vy, int frame) {
        int i = 1;
        while (i < this.cells[0].length) {
            if (this.cells[group][i][0] == 1) {
                // Column 15 filters by frame. The value -1, which every add method sets, matches
                // any frame; otherwise frames within 1 match, so a box tagged 7 is hit on frames
                // 6, 7 and 8.
                if (this.cells[group][i][15] < 0 || UiPainter.abs(this.cells[group][i][15] - frame) <= 1) {
                    // The point test is strict, so a point lying on the box edge misses here,
                    // while the swept test below includes edges.
                    if (px > this.cells[group][i][1] && px < this.cells[group][i][1] + this.cells[group][i][3] && py > this.cells[group][i][2] && py < this.cells[group][i][2] + this.cells[group][i][4]) {
                        return i;
                    }
                    // Compares the bounding rectangle of the move from (px, py) to (px+vx, py+vy)
                    // with the box. For example, px 10 with vx 20 covers x 10 to 30 and overlaps a
                    // box spanning x 25 to 40.
                    if (Math.max(py, py + vy) >= this.cells[group][i][2] && Math.min(py, py + vy) <= this.cells[group][i][2] + this.cells[group][i][4] && Math.max(px, px + vx) >= this.cells[group][i][1] && Math.min(px, px + vx) <= this.cells[group][i][1] + this.cells[group][i][3]) {
                        return i;
                    }
                }
            }
            ++i;
        }
        return 0;
    }

    /**
     * Creates a type 4 anchor of 2x2 that ends when its emitter stops being active, or after 9999
     * ticks. If no emitter is free, the cell is released again and 0 is returned, so a live type 4
     * entry always owns an emitter.
     */
    public int addProjectile(int group, int x, int y, int level, int kind, int anim, int flip) {
        int idx = 1;
        while (idx < this.cells[0].length) {
            if (this.cells[group][idx][0] <= 0) {
                this.cells[group][idx][0] = 4;
                this.cells[group][idx][1] = x;
                this.cells[group][idx][2] = y;
                this.cells[group][idx][3] = 2;
                this.cells[group][idx][4] = 2;
                this.cells[group][idx][5] = 9999;
                this.cells[group][idx][6] = level;
                this.cells[group][idx][7] = 0;
                this.cells[group][idx][8] = 0;
                this.cells[group][idx][9] = 0;
                this.cells[group][idx][10] = 0;
                this.cells[group][idx][11] = 0;
                this.cells[group][idx][12] = anim;
                this.cells[group][idx][13] = flip;
                this.cells[group][idx][14] = kind;
                this.cells[group][idx][15] = -1;
                this.cells[group][idx][16] = 1;
                this.cells[group][idx][18] = 0;
                this.cells[group][idx][22] = 0;
                this.cells[group][idx][23] = 0;
                this.cells[group][idx][24] = 0;
                int emitterSlot = this.allocSlot(group, idx, anim, flip);
                if (emitterSlot == 0) {
                    this.cells[group][idx][0] = 0;
                    return 0;
                }
                this.cells[group][idx][17] = emitterSlot;
                return idx;
            }
            ++idx;
        }
        return 0;
    }

    /**
     * Creates a type 1 hit box with no emitter. With two ticks of life, update clears it on its
     * second pass. When update itself spawns the box at a higher index than the spawning entry,
     * that same pass already counts it down once. parentIndex lets remove take the spawner down
     * with the box.
     */
    public int addSprite(int group, int x, int y, int w, int h, int level, int kind, int payload, int parentIndex) {
        int i = 1;
        while (i < this.cells[0].length) {
            if (this.cells[group][i][0] <= 0) {
                this.cells[group][i][0] = 1;
                this.cells[group][i][1] = x;
                this.cells[group][i][2] = y;
                this.cells[group][i][3] = w;
                this.cells[group][i][4] = h;
                this.cells[group][i][5] = 2;
                this.cells[group][i][6] = level;
                this.cells[group][i][7] = 0;
                this.cells[group][i][8] = 0;
                this.cells[group][i][9] = 0;
                this.cells[group][i][10] = 0;
                this.cells[group][i][11] = 0;
                this.cells[group][i][12] = 0;
                this.cells[group][i][13] = 0;
                this.cells[group][i][14] = kind;
                this.cells[group][i][15] = -1;
                this.cells[group][i][16] = 1;
                this.cells[group][i][17] = 0;
                this.cells[group][i][18] = payload;
                this.cells[group][i][22] = 0;
                this.cells[group][i][23] = parentIndex;
                this.cells[group][i][24] = 0;
                return i;
            }
            ++i;
        }
        return 0;
    }

    /**
     * Creates a type 2 entry that moves by (vx, vy) each tick for lifetime ticks and owns an
     * emitter, returning 0 and freeing the cell when none is free. A lifetime of 1 frees it on the
     * first update, before it ever moves.
     */
    public int addTimed(int group, int x, int y, int level, int kind, int vx, int vy, int lifetime, int anim, int flip, int payload) {
        int i = 1;
        while (i < this.cells[0].length) {
            if (this.cells[group][i][0] <= 0) {
                this.cells[group][i][0] = 2;
                this.cells[group][i][1] = x;
                this.cells[group][i][2] = y;
                this.cells[group][i][3] = 2;
                this.cells[group][i][4] = 2;
                this.cells[group][i][5] = lifetime;
                this.cells[group][i][6] = level;
                this.cells[group][i][7] = 0;
                this.cells[group][i][8] = 0;
                this.cells[group][i][9] = vx;
                this.cells[group][i][10] = vy;
                this.cells[group][i][11] = 0;
                this.cells[group][i][12] = anim;
                this.cells[group][i][13] = flip;
                this.cells[group][i][14] = kind;
                this.cells[group][i][15] = -1;
                this.cells[group][i][16] = 1;
                this.cells[group][i][17] = 0;
                this.cells[group][i][18] = payload;
                this.cells[group][i][22] = 0;
                this.cells[group][i][23] = 0;
                this.cells[group][i][24] = 0;
                int emitterSlot = this.allocSlot(group, i, anim, flip);
                if (emitterSlot == 0) {
                    this.cells[group][i][0] = 0;
                    return 0;
                }
                this.cells[group][i][17] = emitterSlot;
                return i;
            }
            ++i;
        }
        return 0;
    }

    /**
     * Creates a type 5 area of w by h at (x, y) with no emitter of its own; anim and flip pass to
     * the projectiles it drops. effectId picks the sound row in GameData.effectTable. interval,
     * stepX and stepY must be nonzero, because update divides by them.
     */
    public int addLayered(int group, int x, int y, int w, int h, int level, int kind, int lifetime, int anim, int flip, int interval, int stepX, int stepY, int effectId) {
        int i = 1;
        while (i < this.cells[0].length) {
            if (this.cells[group][i][0] <= 0) {
                this.cells[group][i][0] = 5;
                this.cells[group][i][1] = x;
                this.cells[group][i][2] = y;
                this.cells[group][i][3] = w;
                this.cells[group][i][4] = h;
                this.cells[group][i][5] = lifetime;
                this.cells[group][i][6] = level;
                this.cells[group][i][7] = 0;
                this.cells[group][i][8] = 0;
                this.cells[group][i][9] = 0;
                this.cells[group][i][10] = 0;
                this.cells[group][i][11] = 0;
                this.cells[group][i][12] = anim;
                this.cells[group][i][13] = flip;
                this.cells[group][i][14] = kind;
                this.cells[group][i][15] = -1;
                this.cells[group][i][16] = 1;
                this.cells[group][i][17] = 0;
                this.cells[group][i][18] = 0;
                this.cells[group][i][19] = interval;
                this.cells[group][i][20] = stepX;
                this.cells[group][i][21] = stepY;
                this.cells[group][i][22] = effectId;
                this.cells[group][i][23] = 0;
                this.cells[group][i][24] = 0;
                return i;
            }
            ++i;
        }
        return 0;
    }

    /**
     * Empties both groups, slot 0 included, and marks every emitter slot free. Only column 0 of
     * slotInfo is cleared, since allocSlot rewrites the other columns.
     */
    public void reset() {
        int i = 0;
        while (i < this.cells[0].length) {
            int j = 0;
            while (j < this.cells[0][0].length) {
                this.cells[0][i][j] = 0;
                this.cells[1][i][j] = 0;
                ++j;
            }
            ++i;
        }
        i = 0;
        while (i < this.slotInfo.length) {
            this.slotInfo[i][0] = 0;
            ++i;
        }
    }

    // Removes an unlocked entity, frees its emitter and also removes its parent.
    public void remove(int group, int index) {
        // Column 11 is the lock set by setLocked. A locked entry is left in place, and so is its
        // parent, because the recursion happens only inside this branch.
        if (this.cells[group][index][11] == 0) {
            this.cells[group][index][0] = 0;
            int emitterSlot = this.cells[group][index][17];
            if (emitterSlot > 0) {
                this.emitters[emitterSlot].stop();
                this.slotInfo[emitterSlot][0] = 0;
            }
            // Index 0 means no parent. Hit boxes spawned in update point at the type 2 or 4 entry
            // that made them, so removing a box also ends its source effect and frees that
            // emitter.
            if (this.cells[group][index][23] > 0) {
                this.remove(group, this.cells[group][index][23]);
            }
        }
    }

    /**
     * Column 24 is a tag that update copies from a type 2 entry to the hit boxes it spawns;
     * getGroup reads it back.
     */
    public void setGroup(int group, int index, int g) {
        this.cells[group][index][24] = g;
    }

    /**
     * update fills these with the emitter's typeElevenThirteenCount and the centre x of the
     * spawned box.
     */
    public void setOffset(int group, int index, int ox, int oy) {
        this.cells[group][index][7] = ox;
        this.cells[group][index][8] = oy;
    }

    /**
     * Advances every occupied slot of both groups by one tick. Entries added during the pass at a
     * higher index are processed in the same pass, while those at a lower index wait for the next
     * call.
     */
    public void update() {
        int group = 0;
        while (group < 2) {
            int i = 1;
            while (i < this.cells[group].length) {
                if (this.cells[group][i][0] == 0) {
                    // skip empty slot
                } else {
                    this.cells[group][i][16] += 1;
                    switch (this.cells[group][i][0]) {
                        case 1: {
                            this.cells[group][i][5] -= 1;
                            if (this.cells[group][i][5] >= 1) break;
                            this.cells[group][i][0] = 0;
                            break;
                        }
                        case 2: {
                            this.cells[group][i][5] -= 1;
                            int slot = this.cells[group][i][17];
                            this.emitters[slot].reset();
                            // Expiry frees both the cell and its emitter slot before any movement,
                            // so the last tick neither moves the entry nor spawns from it.
                            if (this.cells[group][i][5] < 1) {
                                this.cells[group][i][0] = 0;
                                this.emitters[slot].stop();
                                this.slotInfo[slot][0] = 0;
                                break;
                            }
                            this.cells[group][i][1] += this.cells[group][i][9];
                            this.cells[group][i][2] += this.cells[group][i][10];
                            // A hit box is made only while countMarkerFrames() is positive. Its
                            // rectangle is the emitter's box 0 shifted by the entry's position, so
                            // a box x of -10 on an entry at x 200 gives a left edge of 190.
                            if (this.emitters[slot].countMarkerFrames() <= 0) break;
                            int srcLeft = this.emitters[slot].getX(0) + this.cells[group][i][1];
                            int srcTop = this.emitters[slot].getY(0) + this.cells[group][i][2];
                            int srcW = this.emitters[slot].getWidth(0);
                            int srcH = this.emitters[slot].getHeight(0);
                            int spriteIdx = this.addSprite(group, srcLeft, srcTop, srcW, srcH, this.cells[group][i][6], this.cells[group][i][14], this.cells[group][i][18], i);
                            if (spriteIdx == 0) break;
                            // Hit boxes whose emitter reports typeOneThreeCount 1 or 3 are locked.
                            // remove then leaves them and their source alone until they expire.
                            if (this.emitters[slot].typeOneThreeCount == 1 || this.emitters[slot].typeOneThreeCount == 3) {
                                this.setLocked(group, spriteIdx, 1);
                            }
                            if (this.emitters[slot].typeElevenThirteenCount > 0) {
                                // With left 190 and width 20, the stored centre is 200.
                                this.setOffset(group, spriteIdx, this.emitters[slot].typeElevenThirteenCount, srcLeft + srcW / 2);
                            }
                            // Only type 2 copies its group tag; hit boxes from type 4 keep tag 0.
                            this.setGroup(group, spriteIdx, this.cells[group][i][24]);
                            break;
                        }
                        case 3: {
                            this.cells[group][i][5] -= 1;
                            if (this.cells[group][i][5] >= 1) break;
                            this.cells[group][i][0] = 0;
                            break;
                        }
                        case 5: {
                            this.cells[group][i][5] -= 1;
                            // Expiry is checked before any drop, so the tick that reaches 0 drops
                            // nothing. With lifetime 10 and interval 3, drops happen at 9, 6 and 3
                            // ticks left, three in all.
                            if (this.cells[group][i][5] < 1) {
                                this.cells[group][i][0] = 0;
                                break;
                            }
                            // Every interval ticks, drop a projectile on a random grid cell of the area.
                            if (this.cells[group][i][5] % this.cells[group][i][19] != 0) break;
                            int stepX = this.cells[group][i][20];
                            int stepY = this.cells[group][i][21];
                            // Picks whole grid steps inside the area. Width 240 with stepX 48
                            // gives 5 columns, and column 2 lands at x + 96.
                            int col = UiPainter.randomBelow(this.cells[group][i][3] / stepX);
                            int startX = this.cells[group][i][1] + col * stepX;
                            int row = UiPainter.randomBelow(this.cells[group][i][4] / stepY);
                            int startY = this.cells[group][i][2] + row * stepY;
                            // A full group or a lack of free emitters drops nothing, yet the sound
                            // from column 5 of the effect row still plays.
                            this.addProjectile(group, startX, startY, this.cells[group][i][6], this.cells[group][i][14], this.cells[group][i][12], this.cells[group][i][13]);
                            GameData.sound.playSound(GameData.effectTable[this.cells[group][i][22]][5]);
                            break;
                        }
                        case 4: {
                            this.cells[group][i][5] -= 1;
                            int slot = this.cells[group][i][17];
                            // The entry ends as soon as the emitter reports it is no longer active
                            // or the count runs out, and its slot is freed at that point.
                            this.emitters[slot].start();
                            if (this.cells[group][i][5] < 1 || !this.emitters[slot].active) {
                                this.cells[group][i][0] = 0;
                                this.emitters[slot].stop();
                                this.slotInfo[slot][0] = 0;
                                break;
                            }
                            if (this.emitters[slot].countMarkerFrames() <= 0) break;
                            int srcLeft = this.emitters[slot].getX(0) + this.cells[group][i][1];
                            int srcTop = this.emitters[slot].getY(0) + this.cells[group][i][2];
                            int srcW = this.emitters[slot].getWidth(0);
                            int srcH = this.emitters[slot].getHeight(0);
                            int spriteIdx = this.addSprite(group, srcLeft, srcTop, srcW, srcH, this.cells[group][i][6], this.cells[group][i][14], this.cells[group][i][18], i);
                            if (spriteIdx == 0) break;
                            if (this.emitters[slot].typeOneThreeCount == 1 || this.emitters[slot].typeOneThreeCount == 3) {
                                this.setLocked(group, spriteIdx, 1);
                            }
                            if (this.emitters[slot].typeElevenThirteenCount <= 0) break;
                            this.setOffset(group, spriteIdx, this.emitters[slot].typeElevenThirteenCount, srcLeft + srcW / 2);
                            break;
                        }
                    }
                }
                ++i;
            }
            ++group;
        }
    }

    /**
     * Draws each busy emitter into UiPainter.batch after centring it on its owner's box. A 2x2
     * projectile at x 100 is centred at 101.
     */
    public void applyEmitters(int screenX, int screenY) {
        int i = 1;
        while (i < this.emitters.length) {
            if (this.slotInfo[i][0] != 0) {
                int group = this.slotInfo[i][1];
                int index = this.slotInfo[i][2];
                int centerX = this.cells[group][index][1] + this.cells[group][index][3] / 2;
                int centerY = this.cells[group][index][2] + this.cells[group][index][4] / 2;
                this.emitters[i].setOffset(centerX, centerY);
                this.emitters[i].draw(UiPainter.batch, screenX, screenY);
            }
            ++i;
        }
    }

    /**
     * A nonzero lock makes remove ignore the entry, but update still expires it.
     */
    public void setLocked(int group, int index, int locked) {
        this.cells[group][index][11] = locked;
    }

    public int getGroup(int group, int index) {
        return this.cells[group][index][24];
    }

    public void setKind(int group, int index, int kind) {
        this.cells[group][index][14] = kind;
    }

    public int getKind(int group, int index) {
        return this.cells[group][index][14];
    }

    public int getLevel(int group, int index) {
        return this.cells[group][index][6];
    }

    public int getOffsetX(int group, int index) {
        return this.cells[group][index][7];
    }

    public int getOffsetY(int group, int index) {
        return this.cells[group][index][8];
    }
}
