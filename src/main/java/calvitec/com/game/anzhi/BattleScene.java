/*
 * Runs a battle between side 0, led by heroUnit, and side 1, led by partnerUnit, on a 60 by 15
 * grid of 80 by 32 pixel cells. setup fills the units array from the leaders' children and their
 * tables, and start loads animations, counts each unit's cell into occupancy and resets the lane
 * timers. Each update frame moves the camera, lets runAi and hero input issue orders, and then
 * processTurn steps every active unit through movement, AI, skill boxes and hit resolution.
 * Per-unit battle state lives in each Actor's heights and widths arrays. draw paints the HUD and
 * minimap, render paints the field, and finishBattle writes the results back to the leaders.
 */
package calvitec.com.game.anzhi;

import app.gfx.AnimatedSprite;
import app.gfx.AnimationData;
import app.gfx.Animator;
import app.gfx.UiPainter;
import com.badlogic.gdx.graphics.Texture;

class BattleScene {
    /**
     * Holds the live hit boxes and projectiles of both sides. Each entry keeps the slot of the
     * unit that made it, which strikeTarget reads back with getLevel, along with the damage values
     * it stores.
     */
    public EntityPool effectManager;
    /**
     * Pop-up markers drawn over units. This class spawns kind 1 with the damage dealt, 2 on a
     * doubled hit, 4 when a hit is avoided and 5 when a projectile is blocked.
     */
    public UnitPool hudManager;
    /**
     * Mode 1 places only the two leaders and mode 2 the leaders' children. Every other value also
     * spawns the troop tables and turns on the lane and all-out buttons.
     */
    public int battleMode = 0;
    /**
     * Supplies createUnit, refreshStats, selectedUnit and besiegedCity to this scene.
     */
    private BattleController owner;
    public Actor heroUnit;
    public Actor partnerUnit;
    /**
     * Indexed by slot and sized to 400 in setup. Slot 0 is never filled, because every loop starts
     * at 1, and heights[0] of each unit holds its own slot.
     */
    public Actor[] units;
    /**
     * Rows for fortress minions, read in order by setupFortress. Its loop reads at most six
     * entries, because the count is capped at 5 and the loop is inclusive.
     */
    private int[] spawnOrder = new int[] { 6, 9, 3, 12, 0, 14 };
    /**
     * One past the highest slot ever filled. Loops over units run from 1 to unitCount - 1, and
     * dead units stay inside that range until their slot is reused.
     */
    public int unitCount;
    /**
     * The slot where setup stopped. Later spawns search from here for an empty or dead slot, and
     * finishBattle looks only at slots below it, so units spawned during the battle are never
     * written back.
     */
    public int firstFreeSlot;
    /**
     * Result stars from computeResult: 5 minus the penalties on a win, 0 on a loss.
     */
    public int starsLeft;
    /**
     * Counts only frames in which update runs to its end. computeResult treats 20 frames as one
     * second, and runAi treats 90 frames as one wave.
     */
    public int frameCount;
    /**
     * Adds the victim's xs[9] for every kill the hero makes.
     */
    public int heroScore;
    /**
     * Hero hits and hits on the hero, both counted in strikeTarget before a zero-damage hit
     * returns.
     */
    public int hitsDealt;
    public int hitsTaken;
    public int unitsKilled;
    /**
     * Set in setup by mode: 20 in mode 1, partner.state + 30 in mode 2, and otherwise from
     * partner.frames[0].
     */
    public int rewardExp;
    public int rewardGold;

    /**
     * [side][row][column] count of that side's units in the cell. placeOnTile and moveUnitTo add
     * to it; clearTileOccupancy and moveUnitTo remove from it without going below 0.
     * canMoveForward and detectEnemyNearby read it.
     */
    public int[][][] occupancy;
    /**
     * Pairs of column and row. setup reads only the first pair, {10, 1}, to seat the hero in mode
     * 1, which puts the hero at x 840, y 48.
     */
    public int[][] spawnTable = new int[][] { { 10, 1 }, { 9, 0 }, { 9, 2 }, { 9, 1 }, { 8, 0 }, { 8, 2 }, { 8, 1 },
            { 7, 0 }, { 7, 2 }, { 7, 1 }, { 6, 0 }, { 6, 2 }, { 6, 1 }, { 5, 0 }, { 5, 2 }, { 5, 1 } };
    /**
     * Same layout for the partner. setup adds columns / 2 to its first pair, which gives column
     * 30, row 1.
     */
    public int[][] partnerSpawnTable = new int[][] { { 0, 1 }, { 1, 0 }, { 1, 2 }, { 1, 1 }, { 2, 0 }, { 2, 2 },
            { 2, 1 }, { 3, 0 }, { 3, 2 }, { 3, 1 }, { 4, 0 }, { 4, 2 }, { 4, 1 }, { 5, 0 }, { 5, 2 }, { 5, 1 } };
    /**
     * Pixel margins at the left and right world edges that movement may not enter. setup sets one
     * of them to 80 when a leader's card is 71; otherwise both stay 0.
     */
    public int leftBound;
    public int rightBound;
    /**
     * A unit in column n, row m sits at x = 80 * n + 40 and y = 32 * m + 16 when placeUnit seats
     * it. Cell lookups during movement divide pixel positions by 80 and 32.
     */
    public int cellWidth = 80;
    public int gridOriginX = 40;
    public int cellHeight = 32;
    public int gridOriginY = 16;

    /**
     * setup derives worldWidth = 80 * 60 = 4800 and worldHeight = 32 * 15 = 480 from these sizes,
     * and sizes occupancy to them.
     */
    public int columns = 60;
    public int rows = 15;
    public int worldWidth = 0;
    public int worldHeight = 0;

    /**
     * [side][button] visibility for the HUD: [0] the attack skill, [1..3] the lanes, and [4] the
     * all-out order. The array is static, so changes from setup and issueCommand apply to every
     * scene.
     */
    public static boolean[][] sideFlags = new boolean[2][5];

    /**
     * Rows of {dx, dy, facing} for the four cells touching the unit, checked in this order by
     * detectEnemyNearby.
     */
    private static int[][] frontFacingTable = new int[][] { { -1, 0, 2 }, { 1, 0, 3 }, { 0, -1, 0 }, { 0, 1, 1 } };
    /**
     * Cells one to four columns away on the same row. detectEnemyNearby uses these instead for
     * units whose heights[35] is 2.
     */
    private static int[][] rearFacingTable = new int[][] { { -1, 0, 2 }, { -2, 0, 2 }, { -3, 0, 2 }, { -4, 0, 2 }, { 1, 0, 3 }, { 2, 0, 3 }, { 3, 0, 3 }, { 4, 0, 3 } };
    /**
     * [side][kind] minimap dots: kind 0 for unit type 5, 1 for types 0 and 1, and 2 and 3 for lane
     * types 2 and 3. Types 4 and above 5 get no dot.
     */
    private AnimatedSprite[][] tileSprites = new AnimatedSprite[2][4];
    private static AnimatedSprite backdropSprite;
    private static AnimatedSprite skySprite;
    public int cameraX = 0;
    public int cameraY = 0;
    public int targetCameraX = 0;
    public int targetCameraY = 0;
    /**
     * {left, top, width, height} of the view in world pixels. The constructor replaces the size
     * with the screen size, and centerOn clamps the camera against it.
     */
    public int[] viewRect = new int[] { 0, 0, 800, 480 };
    /**
     * Written by updateCamera: the first visible column and row, the column and row just past the
     * view, and in [4] the middle column. A unit's distance from [4] sets its sound level.
     */
    private int[] visibleTiles = new int[] { 0, 0, 0, 0, 0 };

    /**
     * Camera script read by updateCamera: [0] frames left, [1] x speed, [2] x acceleration, [3]
     * frames of delay, [4] and [5] the point, and [6] the slot being tracked, or 0.
     */
    public int[] focusState = new int[8];
    /**
     * When false, startFocus does nothing and focusOn only recentres once. draw shows a different
     * arrow for each value.
     */
    public boolean cameraFollows = true;

    /**
     * Per-side morale. It starts at raw[25] * 10 + 100, so 3 gives 130, and strikeTarget keeps it
     * in 0..200. Below 1, non-leader units run back in updateAi, and strikeTarget uses it to scale
     * defence.
     */
    public int[] sideMorale = new int[2];
    /**
     * Morale a side loses when one of its units dies: 1, or 0 after applyUpgrades finds tag 30.
     */
    public int[] moraleGainFlags = new int[2];
    /**
     * Morale a side gains when an enemy unit dies: 1, or 2 after applyUpgrades finds tag 31.
     */
    public int[] moraleLossFlags = new int[2];
    /**
     * [side][0] becomes 1 on the all-out order, and update never counts it down. [side][1..3] are
     * lane timers that issueCommand sets to twice the lane length and that update counts down once
     * per frame.
     */
    public int[][] cooldowns = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
    /**
     * [side][1..3] are lane lengths from computeLaneLengths (35, 80 or 120 frames). [side][0] is a
     * shared 90-frame delay after any lane order, counted down in update.
     */
    public int[][] cooldownMax = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };

    /**
     * [side][1..4] are flat additions to spawned troops' heights[13..16]. [5] is added to the
     * value 50 passed for ranged shots, and [6] above 0 locks those shots. setup fills all of them
     * from the leader's raw values.
     */
    public int[][] statBonuses;
    /**
     * [side][1..4] steps added to a troop's heights[10], picked by unitSize of its card; each step
     * adds half, so 1 turns 200 into 300.
     */
    public int[][] attrBonus;
    /**
     * When true, runAi also drives the hero, and handleHeroInput is skipped.
     */
    public boolean autoBattle = false;
    /**
     * drawUnits zeroes [side][0..3] and [6] and recounts on every draw: [side][type] per unit type
     * and [side][6] for all active units. checkResult, runAi, chooseLane and chooseSkill read the
     * values from the last draw.
     */
    public int[][] sideUnitCounts = new int[2][7];
    /**
     * [side][tag] is set to 1 in setup for each tag xs[8] found among the leader's children.
     * applyUpgrades turns these tags into stat and morale bonuses.
     */
    public int[][] announcedUnits = new int[2][80];
    /**
     * Row f lists the facings scanFacing tries when it starts from facing f: straight on first,
     * then the two sideways ones, and the reverse last.
     */
    int[][] facingCycle = new int[][] {  { 0, 2, 3, 1 },
                    { 1, 3, 2, 0 },
                    { 2, 0, 1, 3 },
                    { 3, 1, 0, 2 } };
    /**
     * Frames left on each side's order banner, starting at 25. While either is above 0, update
     * returns at once and drawBanners counts it down.
     */
    public int[] sideBannerTimers = new int[2];
    public int[] sideBannerIds = new int[2];
    /**
     * Static per-side skill banner state set by triggerSkill. update pauses while a timer runs,
     * and drawSkillIcons counts it down.
     */
    public static int[] sideSkillTimers = new int[2];
    public static int[] sideSkillIds = new int[2];
    /**
     * The unit whose portrait drawSkillIcons shows next to its side's skill banner.
     */
    public static Actor[] sideSkillUnits = new Actor[2];
    /**
     * Frames left on the start banner, 45 from showStartBanner. Until it reaches 0, update does
     * nothing and render skips the floating texts.
     */
    private int resultTimer = 0;
    /**
     * [side][card] animation data shared by every unit of that card on that side, built on demand
     * by loadAnimation.
     */
    public AnimationData[][] animCache;

    /**
     * Loads the sky and backdrop, cuts eight minimap dots from UiPainter.utilSheet and creates
     * both pools. The units, bonuses and grid arrays come later, from setup. missionId is not read
     * here.
     */
    BattleScene(BattleController bc, int missionId) {
        owner = bc;

        // backdropSprite and skySprite are static, so constructing another scene replaces them for
        // every scene.
        backdropSprite = new AnimatedSprite();
        backdropSprite.loadTexture("/res/wbg" + GameData.imageExt);
        backdropSprite.setPivot(0, 0);
        backdropSprite.setSize(5700, 1000);
        skySprite = new AnimatedSprite();
        skySprite.loadTexture("/res/sky" + GameData.imageExt);
        skySprite.setPivot(0, 0);
        skySprite.setScale(2.4f);

        tileSprites[0][0] = new AnimatedSprite();
        tileSprites[0][0].setTextureRegion(UiPainter.utilSheet, 397, 167, 8, 8);
        tileSprites[0][1] = new AnimatedSprite();
        tileSprites[0][1].setTextureRegion(UiPainter.utilSheet, 398, 176, 6, 6);
        tileSprites[0][2] = new AnimatedSprite();
        tileSprites[0][2].setTextureRegion(UiPainter.utilSheet, 398, 183, 6, 6);
        tileSprites[0][3] = new AnimatedSprite();
        tileSprites[0][3].setTextureRegion(UiPainter.utilSheet, 398, 190, 6, 6);

        tileSprites[1][0] = new AnimatedSprite();
        tileSprites[1][0].setTextureRegion(UiPainter.utilSheet, 398, 199, 6, 6);
        tileSprites[1][1] = new AnimatedSprite();
        tileSprites[1][1].setTextureRegion(UiPainter.utilSheet, 398, 206, 6, 6);
        tileSprites[1][2] = new AnimatedSprite();
        tileSprites[1][2].setTextureRegion(UiPainter.utilSheet, 398, 213, 6, 6);
        tileSprites[1][3] = new AnimatedSprite();
        tileSprites[1][3].setTextureRegion(UiPainter.utilSheet, 398, 220, 6, 6);

        effectManager = new EntityPool();
        hudManager = new UnitPool();
        // One row per side, as wide as the character table, so a card id indexes it directly.
        animCache = new AnimationData[2][GameData.characterTable.length];

        // The view takes the real screen size, so centerOn keeps the whole screen inside the
        // world.
        viewRect[2] = UiPainter.screenWidth;
        viewRect[3] = UiPainter.screenHeight;
        battleMode = 0;
    }

    /**
     * Takes the hit off a separate pool, heights[21], of the hero or partner while heights[33] is
     * 0. It returns 1 when that pool runs out and the victim switches to state 11, so strikeTarget
     * skips its normal reaction animation. Other units, and units with xs[1] == 5, return 0
     * untouched. Example: 100 is halved to 50 by trait 36, then raw[14] = 2 removes 50 * 2 / 10 =
     * 10, which leaves 40.
     */
    private int applyDamage(Actor attacker, Actor victim, int amount) {
        if (victim.xs[1] == 5) {
            return 0;
        }
        if (victim.xs[8] == 36) {
            amount /= 2;
        }
        amount -= victim.raw[14] * amount / 10;
        if (victim == heroUnit || victim == partnerUnit) {
            // Only while heights[33] is 0. After state 11 ends, updateUnit sets heights[33] to 1,
            // so this pool can run out only once per battle.
            if (victim.heights[33] == 0) {
                victim.heights[21] -= amount;
                // Only a drop below 0 triggers this. A pool that lands exactly on 0 leaves the
                // unit as it is.
                if (victim.heights[21] < 0) {
                    victim.heights[21] = 0;
                    victim.heights[2] = 11;
                    victim.heights[20] = 0;
                    this.applyAnimation(victim);
                    GameData.sound.playSound(24);
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Starts overlay animation animIndex on units chosen by mode: 0 picks units of side, 1 picks
     * units of the other side, and any other mode picks all. Dead units (heights[18] == 0) are
     * skipped. Skill 23 calls it with mode 0, skill 26 with mode 1.
     */
    private void setSideAnimation(int side, int animIndex, int mode) {
        for (int i = 1; i < this.unitCount; i++) {
            if ((mode != 0 || this.units[i].heights[1] == side) && (mode != 1 || this.units[i].heights[1] != side) &&
                this.units[i].heights[18] != 0) {
                this.units[i].icon.setAnimation(animIndex);
            }
        }
    }

    /**
     * Seats a leader or one of a leader's children in slot idx at column nX, row mY, and resets
     * its battle state in heights and widths. Example: nX 10, mY 1 gives x 840, y 48. Side 0
     * starts facing right (3) and side 1 left (2). Occupancy is not touched; start counts the cell
     * later.
     */
    private void placeUnit(int idx, int side, int nX, int mY, Actor actor, int unitType) {
        if (this.units == null) {
            return;
        }
        if (actor == null) {
            return;
        }
        actor.icon = new Animator(GameData.effectAnim);
        this.units[idx] = actor;
        if (actor.heights == null) {
            actor.heights = new int[50];
        }
        actor.heights[0] = idx;
        actor.heights[1] = side;
        actor.heights[2] = 0;
        actor.heights[3] = 2;
        actor.heights[4] = 2;
        if (side == 0) {
            actor.heights[3] = 3;
            actor.heights[4] = 3;
        }
        actor.heights[5] = nX;
        actor.heights[6] = mY;
        actor.heights[7] = this.cellWidth * nX + this.gridOriginX;
        actor.heights[8] = this.cellHeight * mY + this.gridOriginY;
        // heights[9..16] copy the stat block starting from xs[34] and xs[44]. finishBattle later
        // writes heights[9] back to xs[34] and heights[11] back to xs[35], so a leader keeps the
        // values it ended with.
        actor.heights[9] = actor.xs[34];
        actor.heights[10] = actor.xs[44];
        actor.heights[11] = actor.xs[35];
        actor.heights[12] = actor.xs[45];
        actor.heights[13] = actor.xs[46];
        actor.heights[14] = actor.xs[47];
        actor.heights[15] = actor.xs[48];
        actor.heights[16] = actor.xs[49];
        // Walk speed in pixels per frame: 10, plus 2 with trait 41, plus the mount's table[7][17]
        // when table[7][0] is set.
        actor.heights[17] = 10;
        if (actor.xs[8] == 41) {
            actor.heights[17] += 2;
        }
        if (actor.spawner.table[7][0] > 0) {
            actor.heights[17] += actor.spawner.table[7][17];
        }
        actor.heights[18] = 1;
        actor.heights[19] = 0;
        actor.heights[20] = 0;
        actor.heights[21] = 0;
        // The mount pool that applyDamage drains and draw shows against table[7][15]; it stays 0
        // without a mount.
        if (actor.spawner.table[7][0] > 0) {
            actor.heights[21] = actor.spawner.table[7][15];
        }
        actor.heights[22] = actor.xs[50];
        actor.heights[23] = actor.xs[51];
        actor.heights[24] = actor.xs[52];
        actor.heights[25] = 0;
        // Rage cap. addRage clamps heights[25] to this value, and draw shows rage against it.
        actor.heights[26] = 300;
        actor.heights[27] = 0;
        actor.heights[28] = 0;
        actor.heights[29] = 0;
        actor.heights[30] = 0;
        // Per-frame trickle into heights[32]; each time that passes 100, updateUnit adds 1 to
        // heights[11].
        actor.heights[31] = actor.raw[18];
        actor.heights[32] = 0;
        actor.heights[33] = 0;
        actor.heights[34] = 100;
        // Class 5 marks leader-type units. applyUpgrades uses the first group of tags for them,
        // and strikeTarget's charge bonus applies only to class 3.
        actor.heights[35] = 5;
        actor.heights[36] = comboType(actor);
        // The value from actionDelay is used elsewhere as a skill id: tryCastSkill with index 0,
        // chooseSkill and draw all read heights[37] as the attack skill.
        actor.heights[37] = this.actionDelay(actor.heights[36]);
        actor.heights[38] = actor.heights[5];
        actor.heights[39] = actor.heights[6];
        // Skill cooldown. tryCastSkill refuses while it is above 0, so a leader waits the value
        // drawn by UiPainter.randomRange(200, 300) before its first skill.
        actor.heights[40] = UiPainter.randomRange(200, 300);
        actor.heights[41] = unitType;
        actor.heights[42] = 0;
        actor.heights[43] = 0;
        actor.heights[44] = 0;
        actor.heights[45] = 0;
        actor.heights[46] = 0;
        actor.heights[47] = 0;
        actor.heights[48] = 0;
        actor.heights[49] = 0;
        if (actor.widths == null) {
            actor.widths = new int[10];
        }
        // Cleared before summing, because placeUnit can run on an actor that still holds values
        // from an earlier battle.
        for (int i = 0; i < actor.widths.length; i++) {
            actor.widths[i] = 0;
        }
        // Each equipment row can carry two bonus pairs, type [14] with amount [15] and type [16]
        // with amount [17]. Types 20, 21 and 22 add to widths[4] (health back per hit dealt),
        // widths[0] (health per frame) and widths[2] (feeds the mana counter in updateUnit).
        for (int i = 0; i < actor.spawner.table.length; i++) {
            if (actor.spawner.table[i][14] == 20) {
                actor.widths[4] += actor.spawner.table[i][15];
            }
            if (actor.spawner.table[i][14] == 21) {
                actor.widths[0] += actor.spawner.table[i][15];
            }
            if (actor.spawner.table[i][14] == 22) {
                actor.widths[2] += actor.spawner.table[i][15];
            }
            if (actor.spawner.table[i][16] == 20) {
                actor.widths[4] += actor.spawner.table[i][17];
            }
            if (actor.spawner.table[i][16] == 21) {
                actor.widths[0] += actor.spawner.table[i][17];
            }
            if (actor.spawner.table[i][16] == 22) {
                actor.widths[2] += actor.spawner.table[i][17];
            }
        }
        if (actor.xs[8] == 58) {
            actor.widths[0]++;
        }
        if (actor.xs[8] == 59) {
            actor.widths[2] += 2;
        }
        // widths[5] is the rage each updateUnit frame adds: 2 with trait 60, otherwise 1.
        if (actor.xs[8] == 60) {
            actor.widths[5] = 2;
        } else {
            actor.widths[5] = 1;
        }
        if (actor.xs[8] == 61) {
            actor.widths[4] += 2;
        }
        if (actor.xs[8] == 62) {
            // Traits 62 to 65 switch on strikeTarget effects: widths[6] ignores defence, widths[7]
            // halves damage taken, widths[8] returns half the damage to the attacker, and
            // widths[9] removes the chance to dodge.
            actor.widths[6] = 100;
        }
        if (actor.xs[8] == 63) {
            actor.widths[7] = 50;
        }
        if (actor.xs[8] == 64) {
            actor.widths[8] = 50;
        }
        if (actor.xs[8] == 65) {
            actor.widths[9] = 1;
        }
        // Shows the text for the unit's trait xs[8] on its side, including for units whose tag is
        // 0.
        UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
    }

    /**
     * Builds a troop from spawnInfo {card, column, row, type} through owner.createUnit and seats
     * it in slot idx. For side 1 the column is shifted by columns / 2, and the shift is written
     * into the caller's spawnInfo array. Example: column 5, row 2 gives x = 400 + 20 +
     * UiPainter.randomBelow(40) and y = 80. Occupancy is left to the caller or start.
     */
    private void spawnUnit(int idx, int side, int[] spawnInfo) {
        if (this.units == null) {
            return;
        }
        this.units[idx] = null;
        int[] unitInfo = new int[20];
        unitInfo[0] = idx;
        unitInfo[1] = spawnInfo[1];
        unitInfo[2] = spawnInfo[2];
        unitInfo[3] = 999;
        unitInfo[4] = spawnInfo[0];
        unitInfo[5] = 2;
        unitInfo[6] = 1;
        // unitInfo[16] takes column 1 of the card's characterTable row. unitInfo[4] carries the
        // card id itself.
        unitInfo[16] = GameData.characterTable[spawnInfo[0]][1];
        Actor newUnit = this.owner.createUnit(unitInfo);
        this.units[idx] = newUnit;
        newUnit.icon = new Animator(GameData.effectAnim);
        if (side == 1) {
            spawnInfo[1] += this.columns / 2;
        }
        newUnit.heights = new int[50];
        newUnit.heights[0] = idx;
        newUnit.heights[1] = side;
        newUnit.heights[2] = 0;
        newUnit.heights[3] = 2;
        newUnit.heights[4] = 2;
        if (side == 0) {
            newUnit.heights[3] = 3;
            newUnit.heights[4] = 3;
        }
        newUnit.heights[5] = spawnInfo[1];
        newUnit.heights[6] = spawnInfo[2];
        newUnit.heights[7] = this.cellWidth * spawnInfo[1] + this.gridOriginX / 2 + UiPainter.randomBelow(this.gridOriginX);
        newUnit.heights[8] = this.cellHeight * spawnInfo[2] + this.gridOriginY;
        newUnit.heights[10] = newUnit.xs[44];
        // Maximum health grows by half per attrBonus step of the card's size group. Example:
        // xs[44] 200 with a bonus of 2 gives 200 + 200 * 2 * 5 / 10 = 400, and heights[9] then
        // starts full at that value.
        newUnit.heights[10] += newUnit.heights[10] * this.attrBonus[side][this.unitSize(spawnInfo[0])] * 5 / 10;
        newUnit.heights[9] = newUnit.heights[10];
        newUnit.heights[11] = newUnit.xs[35];
        newUnit.heights[12] = newUnit.xs[45];
        // Flat bonuses from the leader's raw values, set up per side in setup.
        newUnit.heights[13] = newUnit.xs[46] + this.statBonuses[side][1];
        newUnit.heights[14] = newUnit.xs[47] + this.statBonuses[side][2];
        newUnit.heights[15] = newUnit.xs[48] + this.statBonuses[side][3];
        newUnit.heights[16] = newUnit.xs[49] + this.statBonuses[side][4];
        newUnit.heights[17] = 10;
        if (newUnit.spawner.table[7][0] > 0) {
            newUnit.heights[17] += newUnit.spawner.table[7][17];
        }
        newUnit.heights[18] = 1;
        newUnit.heights[19] = 0;
        newUnit.heights[20] = 0;
        newUnit.heights[21] = 0;
        if (newUnit.spawner.table[7][0] > 0) {
            // Mounted troops get a pool so large that the mount never matters for them;
            // applyDamage only drains it on leaders.
            newUnit.heights[21] = 999999;
        }
        newUnit.heights[22] = newUnit.xs[50];
        newUnit.heights[23] = newUnit.xs[51];
        newUnit.heights[24] = newUnit.xs[52];
        newUnit.heights[25] = 0;
        newUnit.heights[26] = 300;
        newUnit.heights[27] = 0;
        newUnit.heights[28] = 0;
        newUnit.heights[29] = 0;
        newUnit.heights[30] = 0;
        newUnit.heights[31] = 0;
        newUnit.heights[32] = 0;
        newUnit.heights[33] = 0;
        newUnit.heights[34] = 100;
        // Troop class 1 to 3 from the card's rank. It picks the branch in updateUnitAi, updateAi,
        // applyUpgrades and detectEnemyNearby.
        newUnit.heights[35] = rarityOf(newUnit.stats[4]);
        newUnit.heights[36] = comboType(newUnit);
        newUnit.heights[37] = this.actionDelay(newUnit.heights[36]);
        newUnit.heights[38] = newUnit.heights[5];
        newUnit.heights[39] = newUnit.heights[6];
        newUnit.heights[40] = 0;
        // Unit type: 1 to 3 for a lane, 0 for fortress minions; findUnit, drawUnits and lane
        // timers use it as an index.
        newUnit.heights[41] = spawnInfo[3];
        newUnit.heights[42] = 0;
        newUnit.heights[43] = 0;
        newUnit.heights[44] = 0;
        newUnit.heights[45] = 0;
        newUnit.heights[46] = 0;
        newUnit.heights[47] = 0;
        newUnit.heights[48] = 0;
        newUnit.heights[49] = 0;
        if (newUnit.widths == null) {
            newUnit.widths = new int[10];
        }
    }

    private void spawnFromCommand(int side, int[] spawnInfo) {
        // Searches from firstFreeSlot for the first slot that is empty or holds a dead unit. It
        // returns without spawning when all 400 slots are in use.
        int slot = this.firstFreeSlot;
        while (true) {
            if (slot >= this.units.length) {
                return;
            }
            if (this.units[slot] == null || this.units[slot].heights[18] == 0) {
                break;
            }
            slot++;
        }
        // Only a never-used slot extends unitCount. A reused dead slot is already inside the loop
        // range.
        boolean isNewSlot = this.units[slot] == null;
        this.spawnUnit(slot, side, spawnInfo);
        this.loadAnimation(this.units[slot]);
        // No placeOnTile here: setupFortress, the only caller, runs before start(), which counts
        // every unit's cell.
        if (isNewSlot) {
            this.unitCount++;
        }
    }

    // Resolves a hit from the given projectile slot on the actor.
    private void strikeTarget(Actor actor, int side, int hitId) {
        // heights[42], set by skill 40, makes the unit ignore every hit while it counts down.
        if (actor.heights[42] > 0) {
            return;
        }
        // The slot of the unit that made this entry.
        int attacker = this.effectManager.getLevel(side, hitId);
        int damage;
        int hitType;
        int sourceX;
        // Entries whose cell [18] is 1 use the direct-hit formula from the attacker's stats. All
        // others take the hit type, source x and base damage stored on the projectile.
        if (this.effectManager.cells[side][hitId][18] == 1) {
            int attack = this.units[attacker].heights[13];
            // Morale scales defence: morale 100 keeps heights[14] as it is, 200 gives 1.5 times
            // and 0 gives half.
            int defense = actor.heights[14] * (this.sideMorale[actor.heights[1]] + 100) / 200;
            // Unless the attacker has widths[9], a random roll below heights[22] + 50 is compared
            // with the victim's roll below heights[15]. A lower attacker roll shows the avoided
            // marker and returns before any hit is counted.
            if (this.units[attacker].widths[9] == 0 &&
                UiPainter.randomBelow(this.units[attacker].heights[22] + 50) < UiPainter.randomBelow(actor.heights[15])) {
                this.hudManager.spawn(4, actor.heights[7], actor.heights[8] - 40, 0, actor.heights[1]);
                return;
            }
            // Example: attack 300 against defence 50 gives 300 * 100 / 150 = 200. With widths[6]
            // set, defence counts as 0, so the full 300 lands.
            damage = attack * 100 / ((this.units[attacker].widths[6] > 0 ? 0 : defense) + 100);
            if (actor.widths[7] > 0) {
                damage >>= 1;
            }
            // A doubled hit spawns its own marker and then the normal damage marker, both showing
            // the doubled value.
            if (UiPainter.randomBelow(this.units[attacker].heights[16]) > UiPainter.randomBelow(actor.heights[15] + 60)) {
                damage += damage;
                this.hudManager.spawn(2, actor.heights[7], actor.heights[8] - 40, damage, actor.heights[1]);
            }
            this.hudManager.spawn(1, actor.heights[7], actor.heights[8] - 40, damage, actor.heights[1]);
            GameData.sound.playSoundAtLevel(29, UiPainter.abs(actor.heights[5] - this.visibleTiles[4]));
            // Each direct hit gives the victim 6 rage and the attacker 2.
            this.addRage(actor, 6);
            this.addRage(this.units[attacker], 2);
            if (actor.widths[8] > 0) {
                // Half the damage comes back off the attacker's heights[9], but never below 1, so
                // this alone cannot kill.
                this.units[attacker].heights[9] -= damage / 2;
                if (this.units[attacker].heights[9] < 1) {
                    this.units[attacker].heights[9] = 1;
                }
            }
            if (actor.xs[8] == 66) {
                // Trait 66 turns damage taken into heights[11], up to its cap heights[12].
                actor.heights[11] += damage;
                if (actor.heights[11] > actor.heights[12]) {
                    actor.heights[11] = actor.heights[12];
                }
            }
            // Only leaders (type 5) with widths[4] heal per hit, up to heights[10]. The number
            // appears on the left only for the hero, and on the right for any side 1 leader.
            if (this.units[attacker].widths[4] > 0 && this.units[attacker].heights[41] == 5) {
                this.units[attacker].heights[9] += this.units[attacker].widths[4];
                if (this.units[attacker].heights[9] > this.units[attacker].heights[10]) {
                    this.units[attacker].heights[9] = this.units[attacker].heights[10];
                }
                if (this.units[attacker].heights[1] == 0) {
                    if (this.units[attacker] == this.heroUnit) {
                        UiPainter.startEffect(100, 36, this.units[attacker].widths[4]);
                    }
                } else {
                    UiPainter.startEffect(UiPainter.screenWidth - 106, 36, this.units[attacker].widths[4]);
                }
            }
            if (actor.heights[36] == 2) {
                // Combo type 2 takes off raw[24] * 10, with at least 1 left, so a hit that was
                // already counted never drops to zero here.
                damage -= actor.raw[24] * 10;
                if (damage < 1) {
                    damage = 1;
                }
            }
            hitType = 0;
            sourceX = 0;
        } else {
            hitType = this.effectManager.getOffsetX(side, hitId);
            sourceX = this.effectManager.getOffsetY(side, hitId);
            int baseDamage = this.effectManager.getKind(side, hitId);
            // Skill damage is reduced by heights[23]: base 150 against 50 gives 150 * 100 / 150 =
            // 100. Trait 68 cancels the hit entirely.
            damage = baseDamage * 100 / (actor.heights[23] + 100);
            if (actor.xs[8] == 68) {
                UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                damage = 0;
            }
        }
        // These run before the damage < 1 check, so a cancelled hit still counts. computeResult
        // reports them as hits dealt and hits taken.
        if (this.units[attacker] == this.heroUnit) {
            this.hitsDealt++;
        }
        if (actor == this.heroUnit) {
            this.hitsTaken++;
        }
        if (damage < 1) {
            return;
        }
        // Class 3 units in a charge add their charge counter plus 28, and the counter is halved.
        // Example: a counter of 10 adds 38 and leaves 5.
        if (this.units[attacker].heights[35] == 3 && this.units[attacker].heights[28] > 0) {
            damage += this.units[attacker].heights[27] + 28;
            this.units[attacker].heights[27] /= 2;
        }
        actor.heights[9] -= damage;
        // Counts hits taken. In hit type 0, the sixth and later hits knock the unit back and reset
        // the count.
        actor.heights[29]++;
        if (actor == this.heroUnit) {
            this.notifyEvent(1);
        }
        // Trait 67 spends all of heights[11] to refill health on a killing blow. Example: health
        // -20 with 50 stored gives 30, capped by heights[10], and the store drops to 0, so it
        // fires again only after heights[11] refills.
        if (actor.heights[9] <= 0 && actor.xs[8] == 67 && actor.heights[11] > 0) {
            UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
            actor.heights[9] += actor.heights[11];
            if (actor.heights[9] > actor.heights[10]) {
                actor.heights[9] = actor.heights[10];
            }
            if (actor.heights[1] == 0) {
                if (actor == this.heroUnit) {
                    UiPainter.startEffect(100, 36, actor.heights[11]);
                }
            } else {
                UiPainter.startEffect(UiPainter.screenWidth - 106, 36, actor.heights[11]);
            }
            actor.heights[11] = 0;
        }
        if (actor.heights[9] <= 0) {
            actor.heights[9] = 0;
            // State 4 plays the death animation. The cell is freed at once so other units can step
            // in, and updateUnit or updateUnitAi clears heights[18] when the animation ends.
            actor.heights[2] = 4;
            actor.heights[20] = 0;
            this.applyAnimation(actor);
            this.clearTileOccupancy(actor, actor.heights[5], actor.heights[6]);
            // The dying unit's side loses its moraleGainFlags value and the other side gains its
            // moraleLossFlags value. Both are then clamped to 0..200.
            if (actor.heights[1] == 0) {
                this.sideMorale[0] -= this.moraleGainFlags[0];
                this.sideMorale[1] += this.moraleLossFlags[1];
            } else {
                this.sideMorale[1] -= this.moraleGainFlags[1];
                this.sideMorale[0] += this.moraleLossFlags[0];
            }
            if (this.sideMorale[0] < 0) {
                this.sideMorale[0] = 0;
            }
            if (this.sideMorale[1] < 0) {
                this.sideMorale[1] = 0;
            }
            if (this.sideMorale[0] > 200) {
                this.sideMorale[0] = 200;
            }
            if (this.sideMorale[1] > 200) {
                this.sideMorale[1] = 200;
            }
            if (this.units[attacker] == this.heroUnit) {
                this.unitsKilled++;
                GameData.enemiesKilled++;
                this.heroScore += actor.xs[9];
            }
            GameData.sound.playSoundAtLevel(25, UiPainter.abs(actor.heights[5] - this.visibleTiles[4]));
        } else {
            // If the hit drained a leader's mount pool, state 11 has already been set, so no
            // reaction animation follows.
            if (this.applyDamage(this.units[attacker], actor, damage) > 0) {
                return;
            }
            // hitType chooses the reaction: 0 is a flinch (state 2), 1 to 3 knock the unit back at
            // -30, -10 or -15, 4 and 5 set states 8 and 9, and 6 gives troops state 11 and leaders
            // state 10. Any other type returns without a new animation.
            switch (hitType) {
                case 0: {
                    actor.heights[2] = 2;
                    if (actor.heights[29] > 5) {
                        actor.heights[29] = 0;
                        actor.heights[2] = 10;
                        actor.heights[20] = -15;
                        break;
                    }
                    actor.heights[20] = 0;
                    break;
                }
                case 1: {
                    actor.heights[2] = 10;
                    actor.heights[20] = -30;
                    // The unit faces the source, and the negative speed moves it backwards, away
                    // from the source. A victim right of sourceX faces left (2) and slides right.
                    if (actor.heights[7] > sourceX) {
                        actor.heights[3] = 2;
                        break;
                    }
                    actor.heights[3] = 3;
                    break;
                }
                case 2: {
                    actor.heights[2] = 10;
                    actor.heights[20] = -10;
                    if (actor.heights[7] > sourceX) {
                        actor.heights[3] = 2;
                        break;
                    }
                    actor.heights[3] = 3;
                    break;
                }
                case 3: {
                    actor.heights[2] = 10;
                    actor.heights[20] = -15;
                    if (actor.heights[7] > sourceX) {
                        actor.heights[3] = 2;
                        break;
                    }
                    actor.heights[3] = 3;
                    break;
                }
                case 4: {
                    actor.heights[2] = 8;
                    actor.heights[20] = 0;
                    break;
                }
                case 5: {
                    actor.heights[2] = 9;
                    actor.heights[20] = 0;
                    break;
                }
                case 6: {
                    if (actor != this.heroUnit && actor != this.partnerUnit) {
                        actor.heights[2] = 11;
                    } else {
                        actor.heights[2] = 10;
                    }
                    actor.heights[20] = 0;
                    break;
                }
                default: {
                    return;
                }
            }
            this.applyAnimation(actor);
        }
    }

    /**
     * Turns self toward target along the axis with the larger pixel gap; a tie goes to the
     * horizontal axis. Equal positions on the chosen axis leave the facing unchanged, and
     * heights[4] changes only for horizontal facings.
     */
    private void faceToward(Actor self, Actor target) {
        if (UiPainter.abs(self.heights[7] - target.heights[7]) < UiPainter.abs(self.heights[8] - target.heights[8])) {
            if (self.heights[8] > target.heights[8]) {
                self.heights[3] = 0;
            } else if (self.heights[8] < target.heights[8]) {
                self.heights[3] = 1;
            }
        } else if (self.heights[7] > target.heights[7]) {
            self.heights[3] = 2;
        } else if (self.heights[7] < target.heights[7]) {
            self.heights[3] = 3;
        }
        if (self.heights[3] > 1) {
            self.heights[4] = self.heights[3];
        }
    }

    /**
     * Starts at lane 1, then moves to lane 2 if lane 2 has more units than lane 1, and to lane 3
     * if lane 3 has more than lane 2. Example: counts 5, 2, 4 give lane 3, because only the last
     * comparison is checked.
     */
    private int pickLane(int side) {
        int lane = 1;
        if (this.sideUnitCounts[side][1] < this.sideUnitCounts[side][2]) {
            lane = 2;
        }
        if (this.sideUnitCounts[side][2] < this.sideUnitCounts[side][3]) {
            lane = 3;
        }
        return lane;
    }

    /**
     * Draws the minimap, one dot per active unit at 4 pixels per cell from (drawX, drawY), and
     * recounts sideUnitCounts for each side and unit type as it goes.
     */
    private void drawUnits(int drawX, int drawY, int scale) {
        this.sideUnitCounts[0][6] = 0;
        this.sideUnitCounts[1][6] = 0;
        this.sideUnitCounts[0][0] = 0;
        this.sideUnitCounts[0][1] = 0;
        this.sideUnitCounts[0][2] = 0;
        this.sideUnitCounts[0][3] = 0;
        this.sideUnitCounts[1][0] = 0;
        this.sideUnitCounts[1][1] = 0;
        this.sideUnitCounts[1][2] = 0;
        this.sideUnitCounts[1][3] = 0;
        for (int i = 1; i < this.unitCount; i++) {
            if (this.units[i] != null && this.units[i].heights[18] != 0) {
                this.sideUnitCounts[this.units[i].heights[1]][6]++;
                int px = drawX + this.units[i].heights[5] * scale;
                int py = drawY + this.units[i].heights[6] * scale;
                int unitType = this.units[i].heights[41];
                // The unit type is used directly as a column, so type 5 leaders add to [side][5],
                // which this method does not zero.
                this.sideUnitCounts[this.units[i].heights[1]][unitType]++;
                if (this.units[i].heights[1] == 0) {
                    if (unitType == 5) {
                        this.tileSprites[0][0].setOrigin(px, py);
                        this.tileSprites[0][0].drawAt(UiPainter.batch, 0, 0);
                    } else if (unitType < 2) {
                        this.tileSprites[0][1].setOrigin(px, py);
                        this.tileSprites[0][1].drawAt(UiPainter.batch, 0, 0);
                    } else if (unitType == 2) {
                        this.tileSprites[0][2].setOrigin(px, py);
                        this.tileSprites[0][2].drawAt(UiPainter.batch, 0, 0);
                    } else if (unitType == 3) {
                        this.tileSprites[0][3].setOrigin(px, py);
                        this.tileSprites[0][3].drawAt(UiPainter.batch, 0, 0);
                    }
                } else if (unitType == 5) {
                    this.tileSprites[1][0].setOrigin(px, py);
                    this.tileSprites[1][0].drawAt(UiPainter.batch, 0, 0);
                } else if (unitType < 2) {
                    this.tileSprites[1][1].setOrigin(px, py);
                    this.tileSprites[1][1].drawAt(UiPainter.batch, 0, 0);
                } else if (unitType == 2) {
                    this.tileSprites[1][2].setOrigin(px, py);
                    this.tileSprites[1][2].drawAt(UiPainter.batch, 0, 0);
                } else if (unitType == 3) {
                    this.tileSprites[1][3].setOrigin(px, py);
                    this.tileSprites[1][3].drawAt(UiPainter.batch, 0, 0);
                }
            }
        }
        // Frames the visible part of the field, placed at the first visible column and row from
        // updateCamera.
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 428, 273, 38, 66, drawX - 3 + this.visibleTiles[0] * scale, drawY - 3 + this.visibleTiles[1] * scale);
    }

    private void clearTileOccupancy(Actor actor, int nX, int mY) {
        // Never goes below 0, so freeing a cell twice has no further effect.
        if (this.occupancy[actor.heights[1]][mY][nX] > 0) {
            this.occupancy[actor.heights[1]][mY][nX]--;
        }
    }

    /**
     * Ranks a card: 3 when characterTable[card][15] is positive, 2 when the item in
     * characterTable[card][16] has type 43, and 1 otherwise. It sets troop class and lane length.
     */
    public static int rarityOf(int cardId) {
        if (GameData.characterTable[cardId][15] > 0) {
            return 3;
        }
        if (GameData.itemTable[GameData.characterTable[cardId][16]][1] == 43) {
            return 2;
        }
        return 1;
    }

    /**
     * Moves the unit's count from its old cell to the new one. The old cell is never taken below
     * 0, and the new cell always gains one.
     */
    private void moveUnitTo(Actor actor, int newNX, int newMY) {
        int side = actor.heights[1];
        if (this.occupancy[side][actor.heights[6]][actor.heights[5]] > 0) {
            this.occupancy[side][actor.heights[6]][actor.heights[5]]--;
        }
        actor.heights[5] = newNX;
        actor.heights[6] = newMY;
        this.occupancy[side][newMY][newNX]++;
    }

    /**
     * Returns {card, column, row, 0} for the cell numbered tileOffset, counting down each column
     * before moving to the next. Side 0 starts at column 2 and moves right; side 1 starts at
     * column 27 and moves left. Example: offset 17 on side 0 gives column 3, row 1. An offset of 0
     * or past the last cell leaves column and row at 0.
     */
    private int[] findSpawnTile(int side, int cardId, int tileOffset) {
        int[] result = new int[4];
        result[0] = cardId;
        result[3] = 0;
        int count = 0;
        if (side == 0) {
            for (int x = 2; x < this.columns; x++) {
                for (int y = 0; y < this.rows; y++) {
                    count++;
                    if (count == tileOffset) {
                        result[1] = x;
                        result[2] = y;
                        return result;
                    }
                }
            }
        } else {
            for (int x = this.columns / 2 - 3; x >= 0; x--) {
                for (int y = 0; y < this.rows; y++) {
                    count++;
                    if (count == tileOffset) {
                        result[1] = x;
                        result[2] = y;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps four groups of four cards to attrBonus columns 1, 2 and 3; every other card uses column
     * 4.
     */
    private int unitSize(int cardId) {
        if (cardId == 36 || cardId == 37 || cardId == 38 || cardId == 48) {
            return 1;
        }
        if (cardId == 39 || cardId == 40 || cardId == 41 || cardId == 51) {
            return 2;
        }
        if (cardId == 42 || cardId == 43 || cardId == 44 || cardId == 47) {
            return 3;
        }
        return 4;
    }

    /**
     * Counts the unit into its cell without freeing an old one. It is for units that have not been
     * counted yet: in start, and right after spawnReinforcement.
     */
    private void placeOnTile(Actor actor, int newNX, int newMY) {
        actor.heights[5] = newNX;
        actor.heights[6] = newMY;
        this.occupancy[actor.heights[1]][newMY][newNX]++;
    }

    /**
     * The mounted combo types 5 to 9 return the same values as their unmounted types 0 to 4.
     * placeUnit and spawnUnit store the result in heights[37] as the attack skill id.
     */
    private int actionDelay(int type) {
        switch (type) {
            case 0:
            case 5:
                return 12;
            case 1:
            case 6:
                return 32;
            case 2:
            case 7:
                return 22;
            case 3:
            case 8:
                return 2;
            case 4:
            case 9:
                return 42;
            default:
                return 0;
        }
    }

    /**
     * Picks a lane for the AI when the enemy has a lane active. If the enemy's card in lane
     * queryId has rank 1, it looks for rank 3 on its own side; otherwise it looks for rank 2. Its
     * first lane holding more than three units, or whose card has that rank, wins. If none
     * qualifies, pickLane decides.
     */
    private int chooseLane(int side, int queryId) {
        Actor ally;
        Actor enemy;
        if (side == 0) {
            ally = this.heroUnit;
            enemy = this.partnerUnit;
        } else {
            ally = this.partnerUnit;
            enemy = this.heroUnit;
        }
        int enemyCardId = enemy.frames[3];
        if (queryId == 2) {
            enemyCardId = enemy.frames[5];
        } else if (queryId == 3) {
            enemyCardId = enemy.frames[7];
        }
        int enemyRarity = rarityOf(enemyCardId);
        int targetRarity = 2;
        if (enemyRarity != 2 && enemyRarity == 1) {
            targetRarity = 3;
        }
        if (this.sideUnitCounts[side][1] <= 3 && rarityOf(ally.frames[3]) != targetRarity) {
            if (this.sideUnitCounts[side][2] <= 3 && rarityOf(ally.frames[5]) != targetRarity) {
                if (this.sideUnitCounts[side][3] <= 3 && rarityOf(ally.frames[7]) != targetRarity) {
                    return this.pickLane(side);
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Returns 1 and turns the unit toward the first enemy-occupied cell in its table. Cells
     * outside the grid are skipped. Because both heights[3] and heights[4] are set, heights[4] can
     * take a vertical facing here.
     */
    private int detectEnemyNearby(Actor actor) {
        int[][] directions = frontFacingTable;
        if (actor.heights[35] == 2) {
            directions = rearFacingTable;
        }
        int enemySide = actor.heights[1] == 0 ? 1 : 0;
        for (int i = 0; i < directions.length; i++) {
            int checkX = actor.heights[5] + directions[i][0];
            int checkY = actor.heights[6] + directions[i][1];
            if (checkX >= 0 && checkX < this.columns && checkY >= 0 && checkY < this.rows) {
                if (this.occupancy[enemySide][checkY][checkX] > 0) {
                    actor.heights[3] = directions[i][2];
                    actor.heights[4] = directions[i][2];
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Loads each body texture once into GameData.battleBodyTextures. A card below 1 uses 1.
     */
    public static Texture getBodyTexture(int cardId) {
        if (cardId < 1) {
            cardId = 1;
        }
        if (GameData.battleBodyTextures[cardId] == null) {
            GameData.battleBodyTextures[cardId] = UiPainter.loadTexture("/man/wbd" + String.valueOf(cardId) + GameData.imageExt);
        }
        return GameData.battleBodyTextures[cardId];
    }

    /**
     * Tries the facings in facingCycle order and stops at the first whose next cell is free. When
     * every direction is blocked, the unit keeps the last facing tried, which is the reverse of
     * where it started.
     */
    private void scanFacing(Actor actor) {
        int initialFacing = actor.heights[3];
        for (int step = 0; step < 4; step++) {
            actor.heights[3] = this.facingCycle[initialFacing][step];
            if (actor.heights[3] > 1) {
                actor.heights[4] = actor.heights[3];
            }
            if (this.canMoveForward(actor) == 1) {
                return;
            }
        }
    }

    /**
     * Starts walking toward facing at speed heights[17]. Units in any state other than idle (0) or
     * walking (1) are left alone. A unit already walking that way with its animation still playing
     * is not restarted, so holding a key does not reset the walk cycle.
     */
    private void engage(Actor actor, int facing) {
        if (actor.xs[1] == 5) {
            return;
        }
        if (actor.heights[2] != 0 && actor.heights[2] != 1) {
            return;
        }
        if (actor.shadow.active && actor.heights[2] == 1 && actor.heights[3] == facing) {
            return;
        }
        actor.heights[2] = 1;
        actor.heights[3] = facing;
        actor.heights[20] = actor.heights[17];
        this.applyAnimation(actor);
    }

    /**
     * Skill damage = base + perLevel * skill level + xs[52], raised by the passive skill 15 when
     * its value is positive. Example: 50 + 10 * 3 + 20 = 100, and a passive of 20 makes it 100 *
     * 120 / 100 = 120.
     */
    private int computeDamage(Actor actor, int skillId) {
        int power = 0;
        int base = GameData.skillTable[skillId][11];
        int perLevel = GameData.skillTable[skillId][12];
        int baseDamage = base + perLevel * actor.raw[skillId] + actor.xs[52];
        int traitSkillId = 15;
        int passiveBase = GameData.skillTable[traitSkillId][11];
        int passivePer = GameData.skillTable[traitSkillId][12];
        power = passiveBase + passivePer * actor.raw[traitSkillId];
        if (power > 0) {
            power += 100;
            baseDamage = baseDamage * power / 100;
        }
        return baseDamage;
    }

    /**
     * Loads each head texture once into GameData.headTextures. There is no lower clamp on cardId
     * here.
     */
    public static Texture getHeadTexture(int cardId) {
        if (GameData.headTextures[cardId] == null) {
            GameData.headTextures[cardId] = UiPainter.loadTexture("/man/hd" + String.valueOf(cardId) + GameData.imageExt);
        }
        return GameData.headTextures[cardId];
    }

    /**
     * Tests the unit's boxes against the enemy side's entries on its row. The block box (colors)
     * removes an enemy entry of group 1 and shows the block marker, and that ends the frame for
     * this unit. Otherwise any entry overlapping the hit box (cols) strikes the unit and is then
     * removed.
     */
    private void updateTarget(Actor actor) {
        int payload;
        int enemySide = 0;
        if (actor.heights[1] == 0) {
            enemySide = 1;
        }
        if (actor.colors[0] > 0) {
            payload = this.effectManager.hitTest(enemySide, actor.colors[1], actor.colors[2],
                actor.colors[3], actor.colors[4], actor.heights[6]);
            if (payload > 0 && this.effectManager.getGroup(enemySide, payload) == 1) {
                this.effectManager.remove(enemySide, payload);
                this.hudManager.spawn(5, actor.heights[7], actor.heights[8] - 40, 0, actor.heights[1]);
                return;
            }
        }
        if (actor.cols[0] == 0) {
            return;
        }
        payload = this.effectManager.hitTest(enemySide, actor.cols[1], actor.cols[2],
            actor.cols[3], actor.cols[4], actor.heights[6]);
        if (payload > 0) {
            // Units with card 30 still use up the entry but take no hit from it.
            if (actor.stats[4] != 30) {
                this.strikeTarget(actor, enemySide, payload);
            }
            this.effectManager.remove(enemySide, payload);
        }
    }

    /**
     * Loads each mount texture once into GameData.mountTextures.
     */
    public static Texture getMountTexture(int cardId) {
        if (GameData.mountTextures[cardId] == null) {
            GameData.mountTextures[cardId] = UiPainter.loadTexture("/man/hr" + String.valueOf(cardId) + GameData.imageExt);
        }
        return GameData.mountTextures[cardId];
    }

    /**
     * Puts the unit into the defend state 7 from idle or walking. For the hero this needs combo
     * type 2; without it a title message is shown instead. updateUnit keeps state 7 only while
     * GameData.defendKey is 1.
     */
    private void defend(Actor actor) {
        if (actor == this.heroUnit && actor.heights[36] != 2) {
            UiPainter.showTitle("只有配盾牌才能防御！");
            return;
        }
        if (actor.heights[2] != 0 && actor.heights[2] != 1) {
            return;
        }
        actor.heights[2] = 7;
        actor.heights[20] = 0;
        this.applyAnimation(actor);
    }

    /**
     * Maps skill ids 3, 6, 10 up to 50 onto skill banners 1 to 15 and starts a 25-frame banner for
     * the caster's side. Other ids return without a banner, although sideSkillUnits has already
     * been updated.
     */
    public static void triggerSkill(Actor actor, int skillType) {
        int animIndex = 1;
        int originSide = actor.heights[1];
        sideSkillUnits[originSide] = actor;
        switch (skillType) {
            case 3: {
                break;
            }
            case 6: {
                animIndex = 2;
                break;
            }
            case 10: {
                animIndex = 3;
                break;
            }
            case 13: {
                animIndex = 4;
                break;
            }
            case 16: {
                animIndex = 5;
                break;
            }
            case 20: {
                animIndex = 6;
                break;
            }
            case 23: {
                animIndex = 7;
                break;
            }
            case 26: {
                animIndex = 8;
                break;
            }
            case 30: {
                animIndex = 9;
                break;
            }
            case 33: {
                animIndex = 10;
                break;
            }
            case 36: {
                animIndex = 11;
                break;
            }
            case 40: {
                animIndex = 12;
                break;
            }
            case 43: {
                animIndex = 13;
                break;
            }
            case 46: {
                animIndex = 14;
                break;
            }
            case 50: {
                animIndex = 15;
                break;
            }
            default: {
                return;
            }
        }
        sideSkillTimers[originSide] = 25;
        sideSkillIds[originSide] = animIndex;
        GameData.skillBanners[animIndex].setModeParams(3, 0, 0, 0);
        GameData.sound.playSound(26);
    }

    /**
     * Loads each weapon texture once into GameData.weaponTextures; loadAnimation passes the item
     * table's column 12 here.
     */
    public static Texture getWeaponTexture(int cardId) {
        if (GameData.weaponTextures[cardId] == null) {
            GameData.weaponTextures[cardId] = UiPainter.loadTexture("/man/wq" + String.valueOf(cardId) + GameData.imageExt);
        }
        return GameData.weaponTextures[cardId];
    }

    /**
     * Ends a walk (state 1) and leaves any other state alone, so a release of keys never cancels
     * an attack or skill.
     */
    private void stopAttack(Actor actor) {
        if (actor.heights[2] != 1) {
            return;
        }
        actor.heights[2] = 0;
        actor.heights[20] = 0;
        this.applyAnimation(actor);
    }

    /**
     * Loads each shield texture once into GameData.shieldTextures. A card below 1 uses 1.
     * loadAnimation uses it for units with xs[1] 1 or 5.
     */
    public static Texture getShieldTexture(int cardId) {
        if (cardId < 1) {
            cardId = 1;
        }
        if (GameData.shieldTextures[cardId] == null) {
            GameData.shieldTextures[cardId] = UiPainter.loadTexture("/man/ws" + String.valueOf(cardId) + GameData.imageExt);
        }
        return GameData.shieldTextures[cardId];
    }

    /**
     * Per-frame update for leader-type units (type 5): timers, the effect overlay, regeneration,
     * the end-of-animation state changes, reinforcements, sensors and movement, in that order.
     * Units with xs[1] == 5 only play their animation, drop to idle when it ends, and refresh
     * their sensors.
     */
    private void updateUnit(Actor actor) {
        if (actor.xs[1] == 5) {
            actor.shadow.start();
            if (actor.shadow.active != true) {
                actor.heights[2] = 0;
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            }
            this.updateSensors(actor);
            return;
        }
        // Rage rises every frame by widths[5], which is 1 or 2.
        this.addRage(actor, actor.widths[5]);
        if (actor.heights[40] > 0) {
            actor.heights[40]--;
        }
        if (actor.heights[42] > 0) {
            actor.heights[42]--;
        }
        if (actor.heights[45] > 0) {
            actor.heights[45]--;
        }
        if (actor.heights[46] > 0) {
            actor.heights[46]--;
        }

        // While an overlay from skill 10, 36 or 40 plays, each frame with marker boxes adds a hit
        // box the size of the overlay box. Its damage comes from computeDamage for the skill in
        // heights[47].
        if (actor.icon.active) {
            actor.icon.start();
            if (actor.icon.countMarkerFrames() > 0) {
                int effectX = actor.icon.getX(0) + actor.heights[7];
                int effectY = actor.icon.getY(0) + actor.heights[8];
                int effectWidth = actor.icon.getWidth(0);
                int effectHeight = actor.icon.getHeight(0);
                int id = this.effectManager.addSprite(actor.heights[1], effectX, effectY, effectWidth, effectHeight, actor.heights[0], this.computeDamage(actor, actor.heights[47]), 0, 0);
                if (id > 0) {
                    if (actor.icon.typeOneThreeCount == 1 || actor.icon.typeOneThreeCount == 3) {
                        this.effectManager.setLocked(actor.heights[1], id, 1);
                    }
                    if (actor.icon.typeElevenThirteenCount > 0) {
                        this.effectManager.setOffset(actor.heights[1], id, actor.icon.typeElevenThirteenCount, effectX + effectWidth / 2);
                    }
                }
            }
        } else {
            // When the overlay ends and its timer is still running, it restarts. If several timers
            // run at once, the last branch checked wins, so skill 40 beats 36 beats 10.
            if (actor.heights[46] > 0) {
                actor.icon.setAnimation(1);
                actor.heights[47] = 10;
            }
            if (actor.heights[45] > 0) {
                actor.icon.setAnimation(2);
                actor.heights[47] = 36;
            }
            if (actor.heights[42] > 0) {
                actor.icon.setAnimation(3);
                actor.heights[47] = 40;
            }
        }
        // Example: heights[31] = 10 adds 10 per frame and passes 100 on the 11th frame, giving 1
        // point of heights[11] about every 11 frames.
        if (actor.heights[31] > 0) {
            actor.heights[32] += actor.heights[31];
            if (actor.heights[32] > 100) {
                actor.heights[32] = 0;
                if (actor.heights[11] < actor.heights[12]) {
                    actor.heights[11]++;
                }
            }
        }
        // Health regeneration only while alive, so a unit at 0 is never brought back here.
        if (actor.widths[0] > 0 && actor.heights[9] > 0) {
            actor.heights[9] += actor.widths[0];
            if (actor.heights[9] > actor.heights[10]) {
                actor.heights[9] = actor.heights[10];
            }
        }
        // Example: widths[2] = 2 makes the counter 2, 4, 6, so heights[11] gains 1 every third
        // frame.
        if (actor.widths[2] > 0 && actor.heights[9] > 0) {
            actor.widths[3] += actor.widths[2];
            if (actor.widths[3] > 5) {
                actor.widths[3] = 0;
                if (actor.heights[11] < actor.heights[12]) {
                    actor.heights[11]++;
                }
            }
        }
        actor.shadow.start();
        if (!actor.shadow.active) {
            int skillUsed;
            // The hero picks skills on its own only in auto battle. Otherwise handleHeroInput
            // drives it from input.
            if (actor == this.heroUnit && !this.autoBattle) {
                skillUsed = 0;
            } else {
                skillUsed = this.chooseSkill(actor);
            }
            // State 4 means the death animation has finished: the unit is marked inactive and
            // skips the rest of the frame.
            if (actor.heights[2] == 4) {
                actor.heights[9] = 0;
                actor.heights[18] = 0;
                return;
            }
            if (actor.heights[2] == 8) {
                if (actor.heights[45] > 0) {
                    actor.heights[2] = 8;
                } else {
                    actor.heights[2] = 0;
                }
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            } else if (actor.heights[2] == 10) {
                actor.heights[2] = 3;
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            } else if (actor.heights[2] == 7) {
                if (GameData.defendKey == 1) {
                    actor.heights[2] = 7;
                    actor.heights[20] = 0;
                    this.applyAnimation(actor);
                }
            } else if (actor.heights[2] == 5 && skillUsed == 0) {
                actor.heights[2] = 0;
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            } else if (actor.heights[2] == 11) {
                actor.heights[33] = 1;
                actor.heights[2] = 3;
                actor.heights[20] = 0;
                actor.heights[17] = 10;
                this.applyAnimation(actor);
            }
        }
        // Skill 30 left a count in heights[43]; one troop is spawned per frame until it reaches 0.
        if (actor.heights[43] > 0) {
            this.spawnReinforcement(actor);
            actor.heights[43]--;
        }
        this.updateSensors(actor);
        // Vertical steps move half the speed. Example: speed 10 moves 10 pixels sideways but 5 up
        // or down. A negative speed from a knockback moves the unit backwards.
        if (actor.heights[20] != 0) {
            int nextPX = actor.heights[7];
            int nextPY = actor.heights[8];
            switch (actor.heights[3]) {
                case 0: {
                    nextPY -= actor.heights[20] >> 1;
                    break;
                }
                case 1: {
                    nextPY += actor.heights[20] >> 1;
                    break;
                }
                case 2: {
                    nextPX -= actor.heights[20];
                    break;
                }
                case 3: {
                    nextPX += actor.heights[20];
                }
            }
            // A step that would leave the world or enter the edge margins is dropped whole, and
            // the unit stays where it was.
            if (nextPY >= 0 && nextPY < this.worldHeight) {
                if (nextPX >= this.leftBound && nextPX < this.worldWidth - this.rightBound) {
                    actor.heights[7] = nextPX;
                    actor.heights[8] = nextPY;
                    actor.shadow.setOffset(nextPX, nextPY);
                    // Example: x 845, y 50 gives column 10, row 1. Only a change of cell touches
                    // occupancy.
                    int newNX = nextPX / this.cellWidth;
                    int newMY = nextPY / this.cellHeight;
                    if (newNX != actor.heights[5] || newMY != actor.heights[6]) {
                        this.moveUnitTo(actor, newNX, newMY);
                    }
                }
            }
        }
    }

    /**
     * Per-frame update for troops: it advances animations, runs the lane charge cycle driven by
     * heights[28] (0 idle, 1 advancing, 2 returning), refreshes the sensors and then moves the
     * unit. Units with xs[1] == 5 attack over and over until their death animation ends.
     */
    private void updateUnitAi(Actor actor) {
        actor.shadow.start();
        if (actor.icon.active) {
            actor.icon.start();
        }
        if (actor.xs[1] == 5) {
            if (actor.shadow.active != true) {
                if (actor.heights[2] == 4) {
                    actor.heights[9] = 0;
                    actor.heights[18] = 0;
                } else {
                    actor.heights[2] = 12;
                    actor.heights[20] = 0;
                    this.applyAnimation(actor);
                }
            }
            this.updateSensors(actor);
            return;
        }
        // Class 3 units count charging frames in heights[27]; strikeTarget adds this count to
        // their damage.
        if (actor.heights[35] == 3 && actor.heights[2] == 5 && actor.heights[28] == 1) {
            actor.heights[27]++;
        }
        // A class 1 unit charging into an enemy next to it switches to state 13 and spends one of
        // the charges in heights[27], which updateAi started at 5.
        if (actor.heights[35] == 1 && actor.heights[2] == 5 && actor.heights[28] == 1 &&
            this.detectEnemyNearby(actor) == 1) {
            actor.heights[2] = 13;
            actor.heights[20] = 0;
            actor.heights[27]--;
            this.applyAnimation(actor);
        }
        if (actor.shadow.active != true) {
            if (actor.heights[2] != 4 && actor.heights[28] > 0) {
                if (actor.heights[35] == 3) {
                    // The lane timer starts at twice the lane length. Units advance while it is
                    // above the length, and once it falls below, an advancing unit turns to
                    // return.
                    if (this.cooldowns[actor.heights[1]][actor.heights[41]] < this.cooldownMax[actor.heights[1]][actor.heights[41]] &&
                        actor.heights[28] == 1) {
                        actor.heights[28] = 2;
                    }
                    if (actor.heights[28] == 1) {
                        actor.heights[2] = 5;
                        // Class 3 units speed up as they charge: 12 plus the frames counted in
                        // heights[27].
                        actor.heights[20] = actor.heights[27] + 12;
                        int startDir = 3;
                        // Side 0 advances right (3) and side 1 left (2); a returning unit faces
                        // the other way.
                        if (actor.heights[1] != 0) {
                            startDir = 2;
                        }
                        actor.heights[3] = startDir;
                        this.applyAnimation(actor);
                    } else if (actor.heights[28] == 2) {
                        actor.heights[2] = 1;
                        actor.heights[20] = 28;
                        int startDir = 2;
                        if (actor.heights[1] != 0) {
                            startDir = 3;
                        }
                        actor.heights[3] = startDir;
                        this.applyAnimation(actor);
                    }
                } else if (actor.heights[35] == 2 || actor.stats[4] == 48 || actor.stats[4] == 57) {
                    if (this.cooldowns[actor.heights[1]][actor.heights[41]] < this.cooldownMax[actor.heights[1]][actor.heights[41]] &&
                        actor.heights[28] == 1) {
                        actor.heights[28] = 0;
                        actor.heights[2] = 0;
                        actor.heights[20] = 0;
                        this.applyAnimation(actor);
                    }
                } else if (actor.heights[35] == 1) {
                    if (this.cooldowns[actor.heights[1]][actor.heights[41]] < this.cooldownMax[actor.heights[1]][actor.heights[41]] &&
                        actor.heights[28] == 1) {
                        actor.heights[28] = 2;
                    } else if (actor.heights[27] < 1) {
                        actor.heights[28] = 2;
                    }
                    actor.heights[2] = 5;
                    actor.heights[20] = 28;
                    int startDir = 3;
                    if (actor.heights[28] == 1) {
                        if (actor.heights[1] != 0) {
                            startDir = 2;
                        }
                    } else if (actor.heights[1] == 0) {
                        startDir = 2;
                    }
                    actor.heights[3] = startDir;
                    this.applyAnimation(actor);
                }
            } else if (actor.heights[2] == 4) {
                actor.heights[9] = 0;
                actor.heights[18] = 0;
                return;
            } else if (actor.heights[2] == 8) {
                if (actor.heights[45] > 0) {
                    actor.heights[2] = 8;
                } else {
                    actor.heights[2] = 0;
                }
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            } else if (actor.heights[2] == 10) {
                actor.heights[2] = 3;
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            } else if (actor.heights[2] == 7 && GameData.defendKey == 1) {
                actor.heights[2] = 7;
                actor.heights[20] = 0;
                this.applyAnimation(actor);
            }
        }
        this.updateSensors(actor);
        if (actor.heights[20] != 0) {
            int nextPX = actor.heights[7];
            int nextPY = actor.heights[8];
            switch (actor.heights[3]) {
                case 0: {
                    nextPY -= actor.heights[20] >> 1;
                    break;
                }
                case 1: {
                    nextPY += actor.heights[20] >> 1;
                    break;
                }
                case 2: {
                    nextPX -= actor.heights[20];
                    break;
                }
                case 3: {
                    nextPX += actor.heights[20];
                }
            }
            if (nextPY >= 0 && nextPY < this.worldHeight) {
                if (nextPX >= this.leftBound && nextPX < this.worldWidth - this.rightBound) {
                    actor.heights[7] = nextPX;
                    actor.heights[8] = nextPY;
                    actor.shadow.setOffset(nextPX, nextPY);
                    int newNX = nextPX / this.cellWidth;
                    int newMY = nextPY / this.cellHeight;
                    if (newNX != actor.heights[5] || newMY != actor.heights[6]) {
                        this.moveUnitTo(actor, newNX, newMY);
                        // A returning unit stops once it reaches or passes heights[38], the column
                        // it started from, and turns to face the enemy again.
                        if (actor.heights[1] == 0 && actor.heights[28] == 2 && newNX <= actor.heights[38]) {
                            actor.heights[28] = 0;
                            actor.heights[2] = 0;
                            actor.heights[20] = 0;
                            actor.heights[3] = 3;
                            this.applyAnimation(actor);
                        }
                        if (actor.heights[1] == 1 && actor.heights[28] == 2 && newNX >= actor.heights[38]) {
                            actor.heights[28] = 0;
                            actor.heights[2] = 0;
                            actor.heights[20] = 0;
                            actor.heights[3] = 2;
                            this.applyAnimation(actor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Side 0 targets the partner while it is alive, then the first living unit of side 1. Side 1
     * always gets the hero's slot, and so does side 0 when no enemy is left.
     */
    private int findTargetSlot(Actor actor) {
        int i;
        if (actor.heights[1] == 0) {
            if (this.partnerUnit.heights[9] > 0) {
                return this.partnerUnit.heights[0];
            }
            for (i = 1; i < this.unitCount; i++) {
                if (this.units[i].heights[1] != 0 && this.units[i].heights[9] >= 1) {
                    return i;
                }
            }
        }
        return this.heroUnit.heights[0];
    }

    /**
     * Classifies the weapon set from equipment rows 7 (mount), 10 and 11 by item type: 0 for type
     * 41 alone, 1 for two of type 41, 2 for 41 with 44, 3 for any 42 and 4 for any 43. Having a
     * mount adds 5. Sets matching none of these also give 0.
     */
    public static int comboType(Actor actor) {
        int mountSlot = 7;
        int mainHandSlot = 10;
        int offHandSlot = 11;
        int mount = actor.spawner.table[mountSlot][0];
        int mainHand = actor.spawner.table[mainHandSlot][0];
        int offHand = actor.spawner.table[offHandSlot][0];
        int mainHandType = GameData.itemTable[mainHand][1];
        int offHandType = GameData.itemTable[offHand][1];
        if (mount == 0) {
            if (mainHandType == 41 && offHandType == 0) {
                return 0;
            }
            if (mainHandType == 41 && offHandType == 41) {
                return 1;
            }
            if (mainHandType == 41 && offHandType == 44) {
                return 2;
            }
            if (mainHandType == 42 || offHandType == 42) {
                return 3;
            }
            if (mainHandType == 43 || offHandType == 43) {
                return 4;
            }
        } else {
            if (mainHandType == 41 && offHandType == 0) {
                return 5;
            }
            if (mainHandType == 41 && offHandType == 41) {
                return 6;
            }
            if (mainHandType == 41 && offHandType == 44) {
                return 7;
            }
            if (mainHandType == 42 || offHandType == 42) {
                return 8;
            }
            if (mainHandType == 43 || offHandType == 43) {
                return 9;
            }
        }
        return 0;
    }

    // Copies the hit boxes of the current animation frame into the actor.
    private void updateSensors(Actor actor) {
        if (actor.shadow == null) {
            return;
        }
        // cols, rows and colors are cleared every frame.
        actor.cols[0] = 0;
        actor.rows[0] = 0;
        actor.colors[0] = 0;
        // Box 0 goes to cols, the box enemy entries are tested against; box 1 goes to rows, the
        // skill box useSkill fires from, with its three marker counts; box 2 goes to colors, the
        // block box. A box under 10 pixels in both width and height is ignored.
        int markerCount = actor.shadow.countMarkerFrames();
        if (markerCount == 0) {
            return;
        }
        if (markerCount > 0) {
            actor.cols[0] = 1;
            actor.cols[1] = actor.shadow.getX(0) + actor.heights[7];
            actor.cols[2] = actor.shadow.getY(0) + actor.heights[8];
            actor.cols[3] = actor.shadow.getWidth(0);
            actor.cols[4] = actor.shadow.getHeight(0);
            if (actor.cols[3] < 10 && actor.cols[4] < 10) {
                actor.cols[0] = 0;
            }
        }
        if (markerCount > 1) {
            actor.rows[0] = 1;
            actor.rows[1] = actor.shadow.getX(1) + actor.heights[7];
            actor.rows[2] = actor.shadow.getY(1) + actor.heights[8];
            actor.rows[3] = actor.shadow.getWidth(1);
            actor.rows[4] = actor.shadow.getHeight(1);
            actor.rows[5] = actor.shadow.typeFiveCount;
            actor.rows[6] = actor.shadow.typeElevenThirteenCount;
            actor.rows[7] = actor.shadow.typeOneThreeCount;
            if (actor.rows[3] < 10 && actor.rows[4] < 10) {
                actor.rows[0] = 0;
            }
        }
        if (markerCount > 2) {
            actor.colors[0] = 1;
            actor.colors[1] = actor.shadow.getX(2) + actor.heights[7];
            actor.colors[2] = actor.shadow.getY(2) + actor.heights[8];
            actor.colors[3] = actor.shadow.getWidth(2);
            actor.colors[4] = actor.shadow.getHeight(2);
            if (actor.colors[3] < 10 && actor.colors[4] < 10) {
                actor.colors[0] = 0;
            }
        }
    }

    /**
     * Builds or reuses animation data for every unit and starts its current state. It relies on
     * releaseAnimations running first, because loadAnimation skips actors that already have a
     * shadow.
     */
    private void loadUnitAnimations() {
        if (this.units == null) {
            return;
        }
        System.out.print("\n载入动画，NPC数量:");
        System.out.print(this.unitCount);
        for (int i = 1; i < this.unitCount; i++) {
            if (this.units[i] != null) {
                this.loadAnimation(this.units[i]);
                this.applyAnimation(this.units[i]);
            }
        }
    }

    /**
     * Spawns one troop per frame while heights[43] (set by skill 30) counts down. Each troop goes
     * to the cell numbered by the remaining count, so a count of 3 uses cells 3, 2 and then 1.
     * The card is the lane-1 card frames[3], or 36 when there is none.
     */
    private void spawnReinforcement(Actor source) {
        int side = source.heights[1];
        int cardId = source.frames[3];
        if (cardId < 1) {
            cardId = 36;
        }
        int slot = this.firstFreeSlot;
        while (true) {
            if (slot >= this.units.length) {
                return;
            }
            if (this.units[slot] == null || this.units[slot].heights[18] == 0) {
                break;
            }
            slot++;
        }
        boolean isNewSlot = this.units[slot] == null;
        // The count still left in heights[43] picks the cell number, so each troop lands on a
        // different cell.
        this.spawnUnit(slot, side, this.findSpawnTile(side, cardId, source.heights[43]));
        this.loadAnimation(this.units[slot]);
        // The battle is already running, so the new troop has to be counted into its cell here,
        // unlike spawnFromCommand.
        this.placeOnTile(this.units[slot], this.units[slot].heights[5], this.units[slot].heights[6]);
        if (isNewSlot) {
            this.unitCount++;
        }
    }

    /**
     * Runs once from start. Each tag found in setup raises one stat of one troop class by half,
     * using integer division. Example: heights[13] 120 becomes 180. Tags 3, 9, 12 and 15 raise
     * both the health cap heights[10] and current health heights[9]. Tags 16 to 27 apply only to
     * single cards.
     */
    private void applyUpgrades() {
        for (int i = 1; i < this.unitCount; i++) {
            int side = this.units[i].heights[1];
            if (this.units[i].heights[35] == 5) {
                if (this.announcedUnits[side][1] > 0) {
                    this.units[i].heights[13] += this.units[i].heights[13] / 2;
                }
                if (this.announcedUnits[side][2] > 0) {
                    this.units[i].heights[14] += this.units[i].heights[14] / 2;
                }
                if (this.announcedUnits[side][3] > 0) {
                    this.units[i].heights[10] += this.units[i].heights[10] / 2;
                }
                if (this.announcedUnits[side][3] > 0) {
                    this.units[i].heights[9] += this.units[i].heights[9] / 2;
                }
                if (this.announcedUnits[side][4] > 0) {
                    this.units[i].heights[12] += this.units[i].heights[12] / 2;
                }
                if (this.announcedUnits[side][4] > 0) {
                    this.units[i].heights[11] += this.units[i].heights[11] / 2;
                }
                if (this.announcedUnits[side][5] > 0) {
                    this.units[i].heights[16] += this.units[i].heights[16] / 2;
                }
                if (this.announcedUnits[side][6] > 0) {
                    this.units[i].heights[15] += this.units[i].heights[15] / 2;
                }
            } else if (this.units[i].heights[35] == 3) {
                if (this.announcedUnits[side][7] > 0) {
                    this.units[i].heights[13] += this.units[i].heights[13] / 2;
                }
                if (this.announcedUnits[side][8] > 0) {
                    this.units[i].heights[14] += this.units[i].heights[14] / 2;
                }
                if (this.announcedUnits[side][9] > 0) {
                    this.units[i].heights[10] += this.units[i].heights[10] / 2;
                }
                if (this.announcedUnits[side][9] > 0) {
                    this.units[i].heights[9] += this.units[i].heights[9] / 2;
                }
            } else if (this.units[i].heights[35] == 1) {
                if (this.announcedUnits[side][10] > 0) {
                    this.units[i].heights[13] += this.units[i].heights[13] / 2;
                }
                if (this.announcedUnits[side][11] > 0) {
                    this.units[i].heights[14] += this.units[i].heights[14] / 2;
                }
                if (this.announcedUnits[side][12] > 0) {
                    this.units[i].heights[10] += this.units[i].heights[10] / 2;
                }
                if (this.announcedUnits[side][12] > 0) {
                    this.units[i].heights[9] += this.units[i].heights[9] / 2;
                }
            } else if (this.units[i].heights[35] == 2) {
                if (this.announcedUnits[side][13] > 0) {
                    this.units[i].heights[13] += this.units[i].heights[13] / 2;
                }
                if (this.announcedUnits[side][14] > 0) {
                    this.units[i].heights[14] += this.units[i].heights[14] / 2;
                }
                if (this.announcedUnits[side][15] > 0) {
                    this.units[i].heights[10] += this.units[i].heights[10] / 2;
                }
                if (this.announcedUnits[side][15] > 0) {
                    this.units[i].heights[9] += this.units[i].heights[9] / 2;
                }
            }
            if (this.announcedUnits[side][16] > 0 && this.units[i].stats[4] == 54) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
            if (this.announcedUnits[side][17] > 0 && this.units[i].stats[4] == 58) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
            if (this.announcedUnits[side][18] > 0 && this.units[i].stats[4] == 52) {
                this.units[i].heights[14] += this.units[i].heights[14] / 2;
            }
            if (this.announcedUnits[side][19] > 0 && this.units[i].stats[4] == 57) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
            if (this.announcedUnits[side][20] > 0 && this.units[i].stats[4] == 49) {
                this.units[i].heights[14] += this.units[i].heights[14] / 2;
            }
            if (this.announcedUnits[side][21] > 0 && this.units[i].stats[4] == 64) {
                this.units[i].heights[14] += this.units[i].heights[14] / 2;
            }
            if (this.announcedUnits[side][22] > 0 && this.units[i].stats[4] == 53) {
                this.units[i].heights[14] += this.units[i].heights[14] / 2;
            }
            if (this.announcedUnits[side][23] > 0 && this.units[i].stats[4] == 61) {
                this.units[i].heights[14] += this.units[i].heights[14] / 2;
            }
            if (this.announcedUnits[side][24] > 0 && this.units[i].stats[4] == 47) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
            if (this.announcedUnits[side][25] > 0 && this.units[i].stats[4] == 51) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
            if (this.announcedUnits[side][26] > 0 && this.units[i].stats[4] == 48) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
            if (this.announcedUnits[side][27] > 0 && this.units[i].stats[4] == 50) {
                this.units[i].heights[13] += this.units[i].heights[13] / 2;
            }
        }
        // Tag 28 adds 30 to the owner's morale and tag 29 takes 30 from the other side. These
        // values are not clamped here.
        if (this.announcedUnits[0][28] > 0) {
            this.sideMorale[0] += 30;
        }
        if (this.announcedUnits[0][29] > 0) {
            this.sideMorale[1] -= 30;
        }
        if (this.announcedUnits[1][28] > 0) {
            this.sideMorale[1] += 30;
        }
        if (this.announcedUnits[1][29] > 0) {
            this.sideMorale[0] -= 30;
        }
        // The flags are reset to 1 each time, then tag 30 stops the owner's morale loss on deaths
        // and tag 31 doubles its gain on enemy deaths.
        this.moraleGainFlags[0] = 1;
        this.moraleGainFlags[1] = 1;
        this.moraleLossFlags[0] = 1;
        this.moraleLossFlags[1] = 1;
        if (this.announcedUnits[0][30] > 0) {
            this.moraleGainFlags[0] = 0;
        }
        if (this.announcedUnits[1][30] > 0) {
            this.moraleGainFlags[1] = 0;
        }
        if (this.announcedUnits[0][31] > 0) {
            this.moraleLossFlags[0] = 2;
        }
        if (this.announcedUnits[1][31] > 0) {
            this.moraleLossFlags[1] = 2;
        }
    }

    /**
     * Fires whatever the second body box (rows) asks for this frame. The pool calls return an id,
     * kept in projectileId, which is above 0 on success and is used to tag the new projectile.
     */
    private void useSkill(Actor actor) {
        if (actor.heights[2] == 4) {
            return;
        }
        if (actor.rows[0] == 0) {
            return;
        }
        int projectileId = 0;
        int skill = actor.heights[30];
        int effectKind = actor.rows[5];
        int hitMode = actor.rows[6];
        int rangeHint = actor.rows[7];
        // Card 72 ignores the box's marker kinds and fires one timed shot per call. It cycles
        // heights[44] through 1, 2, 3, 4, 5, 0, and each step passes a different offset pair built
        // from plus or minus 70 and plus or minus 21.
        if (actor.stats[4] == 72) {
            actor.heights[44]++;
            if (actor.heights[44] > 5) {
                actor.heights[44] = 0;
            }
            switch (actor.heights[44]) {
                case 0: {
                    this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], 70, 0, 50, 1, 3, 1);
                    break;
                }
                case 1: {
                    this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], 70, -21, 50, 12, 3, 1);
                    break;
                }
                case 2: {
                    this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], -70, -21, 50, 13, 3, 1);
                    break;
                }
                case 3: {
                    this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], -70, 0, 50, 14, 3, 1);
                    break;
                }
                case 4: {
                    this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], -70, 21, 50, 11, 3, 1);
                    break;
                }
                case 5: {
                    this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], 70, 21, 50, 10, 3, 1);
                }
            }
            return;
        }
        // Kind 0 is a direct hit box at the skill box's rectangle. For leaders charging (state 5),
        // setKind stores raw[4] * 5 + 5, so raw 3 gives 20; strikeTarget reads that value with
        // getKind when the entry is not a direct hit.
        if (effectKind == 0) {
            projectileId = this.effectManager.addSprite(actor.heights[1], actor.rows[1], actor.rows[2], actor.rows[3], actor.rows[4], actor.heights[0], actor.heights[13], 1, 0);
            if (actor == this.heroUnit || this.partnerUnit == actor) {
                if (projectileId > 0 && actor.heights[2] == 5) {
                    this.effectManager.setKind(actor.heights[1], projectileId, actor.raw[4] * 5 + 5);
                }
            }
            if (actor == this.heroUnit && actor.heights[2] == 12) {
                GameData.sound.playSound(23);
            }
        } else if (effectKind == 1) {
            // Kind 1 is a ranged shot sent right when heights[4] is 3 and left otherwise. It is
            // tagged group 1, which lets the enemy's block box stop it in updateTarget.
            if (actor.heights[4] == 3) {
                projectileId = this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], 70, 0, this.statBonuses[actor.heights[1]][5] + 50, 1, 3, 1);
                if (projectileId > 0 && this.statBonuses[actor.heights[1]][6] > 0) {
                    this.effectManager.setLocked(actor.heights[1], projectileId, 1);
                }
            } else {
                projectileId = this.effectManager.addTimed(actor.heights[1], actor.rows[1], actor.rows[2], actor.heights[0], actor.heights[13], -70, 0, this.statBonuses[actor.heights[1]][5] + 50, 1, 2, 1);
                if (projectileId > 0 && this.statBonuses[actor.heights[1]][6] > 0) {
                    this.effectManager.setLocked(actor.heights[1], projectileId, 1);
                }
            }
            this.effectManager.setGroup(actor.heights[1], projectileId, 1);
            GameData.sound.playSoundAtLevel(22, UiPainter.abs(actor.heights[5] - this.visibleTiles[4]));
        }

        if (projectileId > 0) {
            // Marker counts 1 and 3 lock the entry. Hit modes 1 to 3 store the shooter's x, which
            // strikeTarget uses to push victims away. Higher modes store the skill value
            // skillTable[9] + skillTable[10] * level.
            if (rangeHint == 1 || rangeHint == 3) {
                this.effectManager.setLocked(actor.heights[1], projectileId, 1);
            }
            if (hitMode > 0) {
                if (hitMode == 1 || hitMode == 2 || hitMode == 3) {
                    this.effectManager.setOffset(actor.heights[1], projectileId, hitMode, actor.heights[7]);
                } else {
                    this.effectManager.setOffset(actor.heights[1], projectileId, hitMode, GameData.skillTable[skill][9] + GameData.skillTable[skill][10] * actor.raw[skill]);
                }
            }
        }
    }

    /**
     * The hero is skipped unless auto battle is on, because handleHeroInput runs it. Each unit
     * moves, thinks, attacks and then receives hits. Units with xs[1] >= 6 stay frozen with their
     * animation reset.
     */
    private void processTurn() {
        for (int i = 1; i < this.unitCount; i++) {
            if (this.units[i] != null) {
                if (this.units[i].heights[18] != 0) {
                    if (this.autoBattle || this.units[i] != this.heroUnit) {
                        if (this.units[i].xs[1] < 6) {
                            if (this.units[i].heights[41] == 5) {
                                this.updateUnit(this.units[i]);
                            } else {
                                this.updateUnitAi(this.units[i]);
                            }
                            this.updateAi(this.units[i]);
                            this.useSkill(this.units[i]);
                            this.updateTarget(this.units[i]);
                        } else if (this.units[i].shadow != null) {
                            this.units[i].shadow.reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the animation for state heights[2] from the row heights[33] of GameData.actionAnims.
     * The sprite is mirrored whenever the last horizontal facing is left (2), so vertical moves
     * keep the side the unit last faced.
     */
    private void applyAnimation(Actor actor) {
        if (actor.heights[3] > 1) {
            actor.heights[4] = actor.heights[3];
        }
        if (actor.heights[4] == 2) {
            actor.shadow.setFlipMode(1);
        } else {
            actor.shadow.setFlipMode(0);
        }
        actor.shadow.setAnimation(GameData.actionAnims[actor.heights[33]][actor.heights[2]]);
    }

    /**
     * Returns 1 when the next cell in the unit's facing lies on the grid and holds no unit of
     * either side, and 0 otherwise.
     */
    private int canMoveForward(Actor actor) {
        int nextNX = 0;
        int nextMY = 0;
        switch (actor.heights[3]) {
            case 0: {
                nextNX = actor.heights[5];
                nextMY = actor.heights[6] - 1;
                break;
            }
            case 1: {
                nextNX = actor.heights[5];
                nextMY = actor.heights[6] + 1;
                break;
            }
            case 2: {
                nextNX = actor.heights[5] - 1;
                nextMY = actor.heights[6];
                break;
            }
            case 3: {
                nextNX = actor.heights[5] + 1;
                nextMY = actor.heights[6];
            }
        }
        if (nextNX >= 0 && nextNX < this.columns && nextMY >= 0 && nextMY < this.rows) {
            if (this.occupancy[0][nextMY][nextNX] <= 0 && this.occupancy[1][nextMY][nextNX] <= 0) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Drives the hero from input when auto battle is off. updateUnit runs first, so a hero that
     * died this frame takes no input. The inputs are checked in a fixed priority: defend, charge
     * left, charge right, then up, down, left and right, and releasing everything stops a walk.
     */
    private void handleHeroInput() {
        // The view offset drops to 0 while the hero charges and is 20 otherwise.
        if (this.heroUnit.heights[2] == 5) {
            GameData.viewOffset = 0;
        } else {
            GameData.viewOffset = 20;
        }
        this.updateUnit(this.heroUnit);
        if (this.heroUnit.heights[18] == 0) {
            return;
        }
        if (this.heroUnit.heights[2] != 4) {
            if (GameData.defendKey == 1) {
                GameData.keyPressed = 0;
                this.defend(this.heroUnit);
            } else if (GameData.chargeLeft > GameData.chargeThreshold) {
                this.commandAttack(this.heroUnit, 2);
            } else if (GameData.chargeRight > GameData.chargeThreshold) {
                this.commandAttack(this.heroUnit, 3);
            } else if (GameData.keyUp == 1) {
                GameData.keyPressed = 0;
                this.engage(this.heroUnit, 0);
            } else if (GameData.keyDown == 1) {
                GameData.keyPressed = 0;
                this.engage(this.heroUnit, 1);
            } else if (GameData.keyLeft == 1) {
                GameData.keyPressed = 0;
                this.engage(this.heroUnit, 2);
            } else if (GameData.keyRight == 1) {
                GameData.keyPressed = 0;
                this.engage(this.heroUnit, 3);
            } else {
                this.stopAttack(this.heroUnit);
            }
        }
        this.useSkill(this.heroUnit);
        this.updateTarget(this.heroUnit);
        // When the hero's animation ends, the hero goes back to idle, so every one-shot action
        // returns to state 0.
        if (this.heroUnit.shadow.active != true) {
            this.heroUnit.heights[2] = 0;
            this.heroUnit.heights[20] = 0;
            this.applyAnimation(this.heroUnit);
        }
    }

    // Lets a unit use a charge or a skill on its own; returns 1 when one was started.
    private int chooseSkill(Actor actor) {
        int side = 1;
        // No skill starts while the camera is running a focus.
        if (this.focusState[0] > 0) {
            return 0;
        }

        if (actor.xs[1] == 5) {
            return 0;
        }
        // During an all-out order, the unit either tries a charge (with at least 70 rage, and on
        // foot or owning a mount) or its attack skill, each with half the chance. In the charge
        // branch it reports success even when its facing is vertical and no charge starts.
        if (this.cooldowns[actor.heights[1]][0] == 1) {

            if (UiPainter.randomBelow(2) == 0) {
                if (actor.heights[33] == 0 || actor.raw[35] > 0) {

                    if (actor.heights[25] >= 70) {
                        if (actor.heights[4] > 1) {
                            this.commandAttack(actor, actor.heights[4]);
                        }
                        return 1;
                    }
                }
            } else {

                int attackSkill = actor.heights[37];
                if (attackSkill > 0 && actor.raw[attackSkill] > 0 && actor.heights[25] >= GameData.skillTable[attackSkill][3]) {
                    this.tryCastSkill(actor, 0);
                    return 1;
                }
            }
        }

        if (actor.heights[40] > 0) {
            return 0;
        }

        // Skills in slots 1 to 3 come from xs[54..56] and need their full table cost in
        // heights[11]. Skills 6, 10, 33, 36 and 40 wait for an adjacent enemy, 13, 16, 46 and 50
        // for more than three enemy units, 30 for an all-out, 26 for enemy morale, 23 for own
        // morale at or below 180 and 20 for health at or below 300.
        for (int skillIndex = 1; skillIndex < 4; skillIndex++) {
            int skillId = actor.xs[skillIndex + 53];
            if (skillId != 0 && GameData.skillTable[skillId][3] <= actor.heights[11]) {

                if (skillId != 6 && skillId != 10 && skillId != 33 && skillId != 36 && skillId != 40) {
                    if (skillId == 13 || skillId == 16 || skillId == 46 || skillId == 50) {
                        if (actor.heights[1] == 0 && this.sideUnitCounts[1][6] > 3) {
                            this.tryCastSkill(actor, skillIndex);
                            return 1;
                        }
                        if (actor.heights[1] == 1 && this.sideUnitCounts[0][6] > 3) {
                            this.tryCastSkill(actor, skillIndex);
                            return 1;
                        }
                    } else {

                        if (skillId == 30) {
                            if (this.cooldowns[actor.heights[1]][0] != 0) {
                                this.tryCastSkill(actor, skillIndex);
                                return 1;
                            }
                            continue;
                        }
                        if (skillId == 26) {
                            side = actor.heights[1] == 0 ? 1 : 0;
                            if (this.sideMorale[side] >= 1) {
                                this.tryCastSkill(actor, skillIndex);
                                return 1;
                            }
                            continue;
                        }
                        if (skillId == 23) {
                            if (this.sideMorale[actor.heights[1]] <= 180) {
                                this.tryCastSkill(actor, skillIndex);
                                return 1;
                            }

                            continue;
                        }
                        if (skillId == 20) {
                            if (actor.heights[9] <= 300) {
                                this.tryCastSkill(actor, skillIndex);
                                return 1;
                            }

                            continue;
                        }

                        this.tryCastSkill(actor, skillIndex);
                        return 1;
                    }
                } else {

                    if (this.detectEnemyNearby(actor) != 0) {
                        this.tryCastSkill(actor, skillIndex);
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Drops every cached animation and each unit's shadow, so that the next loadAnimation call
     * builds them again.
     */
    public void releaseAnimations() {
        if (this.animCache != null) {
            for (int i = 0; i < this.animCache[0].length; i++) {
                this.animCache[0][i] = null;
                this.animCache[1][i] = null;
            }
        }

        if (this.units != null) {
            for (int i = 1; i < this.units.length; i++) {
                if (this.units[i] != null) {
                    this.units[i].shadow = null;
                }
            }
        }
    }

    /**
     * Has an empty body, so the calls made with 0 or 1 have no effect.
     */
    public void notifyEvent(int index) {
    }

    /**
     * Orders a lane (1 to 3) forward or the whole side to attack (4). A lane order needs no shared
     * delay, no all-out and an idle lane timer. It sets the lane timer to twice its length, so 35
     * becomes 70, starts the 90-frame shared delay and pans side 0's camera to the lane's unit.
     */
    public void issueCommand(int side, int lane) {
        if (this.cooldownMax[side][0] > 0) {
            return;
        }
        if (lane == 1 || lane == 2 || lane == 3) {
            if (this.cooldowns[side][0] != 0) {
                return;
            }
            if (this.cooldowns[side][lane] >= 1) {
                return;
            }
            Actor unit = this.findUnit(side, lane);
            if (unit == null) {
                return;
            }
            this.cooldowns[side][lane] = this.cooldownMax[side][lane] * 2;
            this.cooldownMax[side][0] = 90;
            if (side == 0) {
                // Class 2 units get a scripted pan starting at the unit, and any other class is
                // tracked for the lane length.
                if (unit.heights[35] == 2) {
                    this.startFocus(unit.heights[7], unit.heights[8], 75, 70, 0, 30);
                } else {
                    this.focusOn(unit, this.cooldownMax[side][lane]);
                }
            }
            this.showCommandBanner(side, unit.heights[35]);
            return;
        }
        if (lane != 4) {
            return;
        }
        if (this.cooldowns[side][0] != 0) {
            return;
        }
        // The all-out flag is never counted down, so this order can be given once per battle. Lane
        // timers are zeroed and all four lane and all-out buttons are hidden.
        this.cooldowns[side][0] = 1;
        this.cooldowns[side][1] = 0;
        this.cooldowns[side][2] = 0;
        this.cooldowns[side][3] = 0;
        sideFlags[side][4] = false;
        sideFlags[side][3] = false;
        sideFlags[side][2] = false;
        sideFlags[side][1] = false;
        this.showCommandBanner(side, 4);
        GameData.sound.playSound(30);
    }

    /**
     * Starts a scripted camera move lasting holdFrames frames. After delayFrames frames of waiting,
     * the point moves speedX pixels per frame in x, and that speed grows by accelX each
     * frame. It is ignored when the camera does not follow.
     */
    public void startFocus(int focusX, int focusY, int holdFrames, int speedX, int accelX, int delayFrames) {
        if (!this.cameraFollows) {
            return;
        }
        int[] t = this.focusState;
        t[0] = holdFrames;
        t[1] = speedX;
        t[2] = accelX;
        t[3] = delayFrames;
        t[4] = focusX;
        t[5] = focusY;
        t[6] = 0;
        this.centerOn(focusX, focusY);
    }

    /**
     * Fills the scene for one battle: leaders, side bonuses from the leaders' raw values, starting
     * morale, and units seated according to battleMode. It must run before start, which loads
     * animations and counts cells for these units. occupancy is created here, after placement, so
     * setup itself never counts cells.
     */
    public void setup(int mode, Actor hero, Actor partner) {
        int halfCols = this.columns / 2;
        this.battleMode = mode;
        this.heroUnit = hero;
        this.partnerUnit = partner;
        // A leader with card 71 closes an 80-pixel margin on its own side. If both leaders have
        // card 71, the partner's setting replaces the hero's.
        if (hero.stats[4] == 71) {
            this.leftBound = 80;
            this.rightBound = 0;
        }
        if (this.partnerUnit.stats[4] == 71) {
            this.leftBound = 0;
            this.rightBound = 80;
        }
        this.units = new Actor[400];
        this.statBonuses = new int[2][9];
        this.attrBonus = new int[2][5];
        this.unitCount = 1;
        GameData.keyDown = 0;
        GameData.keyRight = 0;
        GameData.keyLeft = 0;
        GameData.keyDown = 0;
        GameData.keyUp = 0;
        GameData.keyPressed = 0;
        // Tags from the leaders' children go into announcedUnits for applyUpgrades.
        for (int tag = 0; tag < this.announcedUnits.length; tag++) {
            this.announcedUnits[0][tag] = 0;
            this.announcedUnits[1][tag] = 0;
        }
        for (int i = 0; i < hero.state; i++) {
            if (hero.children[i].xs[8] > 0) {
                this.announcedUnits[0][hero.children[i].xs[8]] = 1;
            }
        }
        for (int i = 0; i < partner.state; i++) {
            if (partner.children[i].xs[8] > 0) {
                this.announcedUnits[1][partner.children[i].xs[8]] = 1;
            }
        }
        this.statBonuses[0][0] = 0;
        // Column 1 adds raw[7] * 10 to spawned troops' heights[13], so raw 2 gives +20; columns 2
        // to 4 follow with factors 10, 5 and 3.
        this.statBonuses[0][1] = hero.raw[7] * 10;
        this.statBonuses[0][2] = hero.raw[28] * 10;
        this.statBonuses[0][3] = hero.raw[37] * 5;
        this.statBonuses[0][4] = hero.raw[47] * 3;
        this.statBonuses[0][5] = hero.raw[44] * 2;
        this.statBonuses[0][6] = hero.raw[48];
        this.statBonuses[1][0] = 0;
        this.statBonuses[1][1] = partner.raw[7] * 10;
        this.statBonuses[1][2] = partner.raw[28] * 10;
        this.statBonuses[1][3] = partner.raw[37] * 5;
        this.statBonuses[1][4] = partner.raw[47] * 3;
        this.statBonuses[1][5] = partner.raw[44] * 2;
        this.statBonuses[1][6] = partner.raw[48];
        this.attrBonus[0][1] = hero.raw[19];
        this.attrBonus[0][2] = hero.raw[49];
        this.attrBonus[0][3] = hero.raw[9];
        this.attrBonus[0][4] = hero.raw[39];
        this.attrBonus[1][1] = partner.raw[19];
        this.attrBonus[1][2] = partner.raw[49];
        this.attrBonus[1][3] = partner.raw[9];
        this.attrBonus[1][4] = partner.raw[39];
        // Example: raw[25] = 3 gives 130 starting morale.
        this.sideMorale[0] = hero.raw[25] * 10 + 100;
        this.sideMorale[1] = partner.raw[25] * 10 + 100;
        if (this.battleMode == 1) {
            this.rewardExp = 20;
            this.rewardGold = 0;
            this.placeUnit(this.unitCount, 0, this.spawnTable[0][0], this.spawnTable[0][1], this.heroUnit, 5);
            this.unitCount++;
            this.placeUnit(this.unitCount, 1, halfCols + this.partnerSpawnTable[0][0], this.partnerSpawnTable[0][1], this.partnerUnit, 5);
            this.unitCount++;
        } else if (this.battleMode == 2) {
            // Mode 2 seats every child of each leader at its paths entry, and side 1 is shifted
            // right by half the columns.
            this.rewardExp = partner.state + 30;
            this.rewardGold = UiPainter.randomRange(20, 50);
            for (int i = 0; i < this.heroUnit.state; i++) {
                this.placeUnit(this.unitCount, 0, this.heroUnit.paths[i][0], this.heroUnit.paths[i][1], this.heroUnit.children[i], 5);
                this.unitCount++;
            }
            for (int i = 0; i < this.partnerUnit.state; i++) {
                this.placeUnit(this.unitCount, 1, halfCols + this.partnerUnit.paths[i][0], this.partnerUnit.paths[i][1], this.partnerUnit.children[i], 5);
                this.unitCount++;
            }
        } else {
            // rewardExp and rewardGold grow with partner.frames[0]: 5 gives 35 and 120.
            this.rewardExp = partner.frames[0] * 3 + 20;
            this.rewardGold = partner.frames[0] * 4 + 100;
            this.heroScore = 0;
            for (int i = 0; i < this.heroUnit.state; i++) {
                this.placeUnit(this.unitCount, 0, this.heroUnit.paths[i][0], this.heroUnit.paths[i][1], this.heroUnit.children[i], 5);
                this.unitCount++;
            }
            // Table rows with a negative column or row are skipped. spawnUnit shifts side 1's
            // columns by 30 as it places them.
            for (int i = 0; i < this.heroUnit.speed; i++) {
                if (this.heroUnit.tables[i][1] >= 0 && this.heroUnit.tables[i][2] >= 0) {
                    this.spawnUnit(this.unitCount, 0, this.heroUnit.tables[i]);
                    this.unitCount++;
                }
            }
            for (int i = 0; i < this.partnerUnit.state; i++) {
                this.placeUnit(this.unitCount, 1, halfCols + this.partnerUnit.paths[i][0], this.partnerUnit.paths[i][1], this.partnerUnit.children[i], 5);
                this.unitCount++;
            }
            for (int i = 0; i < this.partnerUnit.speed; i++) {
                if (this.partnerUnit.tables[i][1] >= 0 && this.partnerUnit.tables[i][2] >= 0) {
                    this.spawnUnit(this.unitCount, 1, this.partnerUnit.tables[i]);
                    this.unitCount++;
                }
            }
        }
        // Spawns during the battle search from here, so the units set up now keep their slots.
        this.firstFreeSlot = this.unitCount;
        BattleScene.sideFlags[0][4] = false;
        BattleScene.sideFlags[0][3] = false;
        BattleScene.sideFlags[0][2] = false;
        BattleScene.sideFlags[0][1] = false;
        BattleScene.sideFlags[0][0] = false;
        // The attack skill button shows only if the hero has learned heights[37]. The lane buttons
        // need both a card and a count in frames[3..8], and none of them appear in modes 1 and 2.
        if (this.heroUnit.raw[this.heroUnit.heights[37]] > 0) {
            BattleScene.sideFlags[0][0] = true;
        }
        if (this.battleMode != 1 && this.battleMode != 2) {
            if (this.heroUnit.frames[3] > 0 && this.heroUnit.frames[4] > 0) {
                BattleScene.sideFlags[0][1] = true;
            }
            if (this.heroUnit.frames[5] > 0 && this.heroUnit.frames[6] > 0) {
                BattleScene.sideFlags[0][2] = true;
            }
            if (this.heroUnit.frames[7] > 0 && this.heroUnit.frames[8] > 0) {
                BattleScene.sideFlags[0][3] = true;
            }
            BattleScene.sideFlags[0][4] = true;
        }
        BattleScene.sideFlags[1][4] = false;
        BattleScene.sideFlags[1][3] = false;
        BattleScene.sideFlags[1][2] = false;
        BattleScene.sideFlags[1][1] = false;
        BattleScene.sideFlags[1][0] = false;
        if (this.partnerUnit.raw[this.partnerUnit.heights[37]] > 0) {
            BattleScene.sideFlags[1][0] = true;
        }
        if (this.battleMode != 1 && this.battleMode != 2) {
            if (this.partnerUnit.frames[3] > 0 && this.partnerUnit.frames[4] > 0) {
                BattleScene.sideFlags[1][1] = true;
            }
            if (this.partnerUnit.frames[5] > 0 && this.partnerUnit.frames[6] > 0) {
                BattleScene.sideFlags[1][2] = true;
            }
            if (this.partnerUnit.frames[7] > 0 && this.partnerUnit.frames[8] > 0) {
                BattleScene.sideFlags[1][3] = true;
            }
            BattleScene.sideFlags[1][4] = true;
        }
        // With 80 by 32 cells and 60 by 15 of them, the world is 4800 by 480 pixels.
        this.worldWidth = this.cellWidth * this.columns;
        this.worldHeight = this.cellHeight * this.rows;
        this.occupancy = new int[2][this.rows][this.columns];
    }

    /**
     * Draws the HUD: the minimap, the skill buttons dimmed while heights[40] runs, the lane and
     * all-out buttons, unit counts, morale, and both leaders' bars. drawUnits, called here, also
     * refreshes sideUnitCounts.
     */
    public void draw(MenuAnimation g) {

        // The minimap is centred but never placed left of x 293. A screen width of 800 gives 266,
        // which is raised to 293.
        int mapX = UiPainter.screenWidth / 2 - 134;
        int mapY = UiPainter.screenHeight - 88;
        if (mapX < 293) {
            mapX = 293;
        }
        UiPainter.drawTextureRegion(MenuAnimation.iconTexture, 292, 35, 268, 88, mapX, mapY);
        this.drawUnits(mapX + 14, mapY + 14, 4);

        if (BattleScene.sideFlags[0][0]) {
            int skillId = this.heroUnit.heights[37];
            if (this.heroUnit.heights[40] > 0) {
                GameData.specialButton.setAlpha(0.3f);
            } else {
                GameData.specialButton.setAlpha(1.0f);
            }
            GameData.specialButton.drawAt(UiPainter.batch, 0, 0);
            Texture cdTex = this.heroUnit.heights[40] == 0 ? GameData.skillIconSheets[0] : GameData.skillIconSheets[1];
            int cdTexIdx = skillId - 1;
            UiPainter.drawTile(cdTex, cdTexIdx, GameData.specialButton.originX + 13, GameData.specialButton.originY + 12, 50, 10);
        }

        if (this.heroUnit.xs[54] > 0) {
            int skillId = this.heroUnit.xs[54];
            if (this.heroUnit.heights[40] > 0) {
                GameData.skillButton1.setAlpha(0.3f);
            } else {
                GameData.skillButton1.setAlpha(1.0f);
            }
            GameData.skillButton1.drawAt(UiPainter.batch, 0, 0);
            Texture cdTex = this.heroUnit.heights[40] == 0 ? GameData.skillIconSheets[0] : GameData.skillIconSheets[1];
            int cdTexIdx = skillId - 1;
            UiPainter.drawTile(cdTex, cdTexIdx, GameData.skillButton1.originX + 13, GameData.skillButton1.originY + 12, 50, 10);
        }

        if (this.heroUnit.xs[55] > 0) {
            int skillId = this.heroUnit.xs[55];
            if (this.heroUnit.heights[40] > 0) {
                GameData.skillButton2.setAlpha(0.3f);
            } else {
                GameData.skillButton2.setAlpha(1.0f);
            }
            GameData.skillButton2.drawAt(UiPainter.batch, 0, 0);
            Texture cdTex = this.heroUnit.heights[40] == 0 ? GameData.skillIconSheets[0] : GameData.skillIconSheets[1];
            int cdTexIdx = skillId - 1;
            UiPainter.drawTile(cdTex, cdTexIdx, GameData.skillButton2.originX + 13, GameData.skillButton2.originY + 12, 50, 10);
        }

        if (this.heroUnit.xs[56] > 0) {
            int skillId = this.heroUnit.xs[56];
            if (this.heroUnit.heights[40] > 0) {
                GameData.skillButton3.setAlpha(0.3f);
            } else {
                GameData.skillButton3.setAlpha(1.0f);
            }
            GameData.skillButton3.drawAt(UiPainter.batch, 0, 0);
            Texture cdTex = this.heroUnit.heights[40] == 0 ? GameData.skillIconSheets[0] : GameData.skillIconSheets[1];
            int cdTexIdx = skillId - 1;
            UiPainter.drawTile(cdTex, cdTexIdx, GameData.skillButton3.originX + 13, GameData.skillButton3.originY + 12, 50, 10);
        }

        if (sideFlags[0][1]) {
            // A lane button is bright only when both the shared delay and its own lane timer are
            // at 0.
            if (this.cooldownMax[0][0] <= 0 && this.cooldowns[0][1] <= 0) {
                GameData.laneButton1.setAlpha(1.0f);
            } else {
                GameData.laneButton1.setAlpha(0.3f);
            }
            GameData.laneButton1.drawAt(UiPainter.batch, 0, 0);
        }
        if (sideFlags[0][2]) {
            if (this.cooldownMax[0][0] <= 0 && this.cooldowns[0][2] <= 0) {
                GameData.laneButton2.setAlpha(1.0f);
            } else {
                GameData.laneButton2.setAlpha(0.3f);
            }
            GameData.laneButton2.drawAt(UiPainter.batch, 0, 0);
        }
        if (sideFlags[0][3]) {
            if (this.cooldownMax[0][0] <= 0 && this.cooldowns[0][3] <= 0) {
                GameData.laneButton3.setAlpha(1.0f);
            } else {
                GameData.laneButton3.setAlpha(0.3f);
            }
            GameData.laneButton3.drawAt(UiPainter.batch, 0, 0);
        }
        if (sideFlags[0][4]) {
            // The all-out button disappears once the order has been given, and is dimmed during
            // the shared delay.
            if (this.cooldowns[0][0] == 0) {
                if (this.cooldownMax[0][0] > 0) {
                    GameData.chargeButton.setAlpha(0.3f);
                } else {
                    GameData.chargeButton.setAlpha(1.0f);
                }
                GameData.chargeButton.drawAt(UiPainter.batch, 0, 0);
            }
        }

        UiPainter.drawTextureRegion(MenuAnimation.iconTexture, 0, 0, 262, 32, 0, 0);
        UiPainter.drawNumber(0, 52, 9, this.sideUnitCounts[0][6], 0);
        UiPainter.drawNumber(0, 183, 9, this.sideMorale[0], 0);

        int panelX = UiPainter.screenWidth - 262;
        UiPainter.drawTextureRegion(MenuAnimation.iconTexture, 262, 0, 262, 32, panelX, 0);
        UiPainter.drawNumber(0, 52 + panelX, 9, this.sideUnitCounts[1][6], 0);
        UiPainter.drawNumber(0, 183 + panelX, 9, this.sideMorale[1], 0);
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 319, 300, 20, 20, 0, 30);
        UiPainter.drawProgressBar(20, 30, 100, 100, 0);
        UiPainter.drawProgressBar(20, 30, this.heroUnit.heights[9], this.heroUnit.heights[10], 2);
        UiPainter.drawNumber(0, 22, 32, this.heroUnit.heights[9], 0);
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 339, 300, 20, 20, 0, 50);
        UiPainter.drawProgressBar(20, 50, 100, 100, 0);
        UiPainter.drawProgressBar(20, 50, this.heroUnit.heights[11], this.heroUnit.heights[12], 1);
        UiPainter.drawNumber(0, 22, 52, this.heroUnit.heights[11], 0);
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 319, 320, 20, 20, 126, 30);
        UiPainter.drawProgressBar(146, 30, 100, 100, 0);
        // The third and fourth bars show rage against heights[26] and the mount pool against the
        // mount's table[7][15].
        UiPainter.drawProgressBar(146, 30, this.heroUnit.heights[25], this.heroUnit.heights[26], 4);
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 339, 320, 20, 20, 126, 50);
        UiPainter.drawProgressBar(146, 50, 100, 100, 0);
        UiPainter.drawProgressBar(146, 50, this.heroUnit.heights[21], this.heroUnit.spawner.table[7][15], 3);
        panelX = UiPainter.screenWidth - 126;
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 319, 300, 20, 20, panelX, 30);
        UiPainter.drawProgressBar(20 + panelX, 30, 100, 100, 0);
        UiPainter.drawProgressBar(20 + panelX, 30, this.partnerUnit.heights[9], this.partnerUnit.heights[10], 2);
        UiPainter.drawNumber(0, 22 + panelX, 32, this.partnerUnit.heights[9], 0);
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 339, 300, 20, 20, panelX, 50);
        UiPainter.drawProgressBar(20 + panelX, 50, 100, 100, 0);
        UiPainter.drawProgressBar(20 + panelX, 50, this.partnerUnit.heights[11], this.partnerUnit.heights[12], 1);
        UiPainter.drawNumber(0, 22 + panelX, 52, this.partnerUnit.heights[11], 0);
        panelX = UiPainter.screenWidth - 252;
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 319, 320, 20, 20, panelX, 30);
        UiPainter.drawProgressBar(20 + panelX, 30, 100, 100, 0);
        UiPainter.drawProgressBar(20 + panelX, 30, this.partnerUnit.heights[25], this.partnerUnit.heights[26], 4);
        UiPainter.drawTextureRegion(UiPainter.utilSheet, 339, 320, 20, 20, panelX, 50);
        UiPainter.drawProgressBar(20 + panelX, 50, 100, 100, 0);
        UiPainter.drawProgressBar(20 + panelX, 50, this.partnerUnit.heights[21], this.partnerUnit.spawner.table[7][15], 3);

        if (this.cameraFollows) {
            UiPainter.arrowLeft.drawAt(UiPainter.batch, 0, 0);
        } else {
            UiPainter.arrowRight.drawAt(UiPainter.batch, 0, 0);
        }
    }

    /**
     * Gives the actor an animator built on shared data for its side and card, building that data
     * on first use. It returns early for null actors, actors that already have a shadow, and units
     * for which isNotCommander is false. Units with xs[1] 1 or 5 use a shield texture and an SZD
     * file; units with xs[1] 3 combine head, body, mount and weapon textures with an HZD file.
     */
    public void loadAnimation(Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.shadow != null) {
            return;
        }
        if (BattleController.isNotCommander(actor) != true) {
            return;
        }
        int cardId = actor.stats[4];
        int side = actor.heights[1];
        if (this.animCache[side][cardId] == null) {
            System.out.print("\n载入动画对象 ID：");
            System.out.print(cardId);
            System.out.print("\n");
            this.animCache[side][cardId] = new AnimationData();
            if (actor.xs[1] == 1 || actor.xs[1] == 5) {
                this.animCache[side][cardId].setTexture(0, getShieldTexture(actor.stats[4]));
                this.animCache[side][cardId].load("man/SZD" + String.valueOf(actor.xs[12]) + ".anu");
            } else if (actor.xs[1] == 3) {
                int layout;
                int mainHandId;
                int offHandId;
                int[][] equipment = actor.spawner.table;
                // The layout digit follows the weapon rows: 1 for type 41 alone, 2 with a type 44
                // off-hand, 3 with a second type 41, 4 and 5 for types 42 and 43, and 0 for none.
                // Example: xs[12] 2 with layout 3 loads man/HZD23.anu.
                if (equipment[10][1] == 41) {
                    mainHandId = equipment[10][0];
                    if (equipment[11][0] > 0) {
                        if (equipment[11][1] == 44) {
                            offHandId = equipment[11][0];
                            layout = 2;
                        } else {
                            offHandId = 0;
                            layout = 1;
                        }
                        if (equipment[11][1] == 41) {
                            offHandId = equipment[11][0];
                            layout = 3;
                        }
                    } else {
                        offHandId = 0;
                        layout = 1;
                    }
                } else if (equipment[10][1] == 42) {
                    mainHandId = equipment[10][0];
                    offHandId = 0;
                    layout = 4;
                } else if (equipment[10][1] == 43) {
                    mainHandId = equipment[10][0];
                    offHandId = 0;
                    layout = 5;
                } else {
                    offHandId = 0;
                    layout = 0;
                    mainHandId = 0;
                }
                this.animCache[side][cardId].setTexture(0, getHeadTexture(actor.xs[13]));
                this.animCache[side][cardId].setTexture(1, getBodyTexture(actor.xs[28]));
                this.animCache[side][cardId].setTexture(2, GameData.commonTexture);
                this.animCache[side][cardId].setTexture(3, getMountTexture(actor.spawner.table[7][12]));
                this.animCache[side][cardId].setTexture(4, getWeaponTexture(GameData.itemTable[mainHandId][12]));
                // Only layouts 2 and 3 have a second hand, so only they get texture slot 5.
                if (layout == 2 || layout == 3) {
                    this.animCache[side][cardId].setTexture(5, getWeaponTexture(GameData.itemTable[offHandId][12]));
                }
                this.animCache[side][cardId].load("man/HZD" + String.valueOf(actor.xs[12]) + String.valueOf(layout) + ".anu");
            }
        }
        actor.shadow = new Animator(this.animCache[side][cardId]);
        actor.shadow.setOffset(actor.heights[7], actor.heights[8]);
        actor.shadow.setAnimation(0);
    }

    /**
     * Adds n to heights[25], capped at heights[26]. There is no lower bound.
     */
    public void addRage(Actor actor, int n) {
        actor.heights[25] += n;
        if (actor.heights[25] > actor.heights[26]) {
            actor.heights[25] = actor.heights[26];
        }
    }

    /**
     * Casts the attack skill (index 0, paid from rage heights[25]) or skill slot 1 to 3 (paid from
     * heights[11]). Returns 0 on success, 1 when the state, index or payment blocks it, 2 when
     * dead, 3 while cooling and 4 when the slot is empty. A cast sets a 100-frame cooldown and the
     * skill's state, speed and effect.
     */
    public int tryCastSkill(Actor actor, int skillIndex) {
        int skillId = 0;
        int cost = 0;
        int amount = 0;
        if (actor.heights[2] == 4) {
            return 1;
        }
        if (actor.heights[2] == 5) {
            return 1;
        }
        if (actor.heights[2] == 11) {
            return 1;
        }
        if (skillIndex < 0 || skillIndex > 3) {
            return 1;
        }
        if (actor.heights[9] < 1) {
            return 2;
        }
        if (actor.heights[40] > 0) {
            if (actor == this.heroUnit && this.autoBattle != true) {
                UiPainter.showTitle(GameData.msgSkillCooling);
            }
            return 3;
        }
        if (skillIndex == 0) {
            skillId = actor.heights[37];
        } else if (skillIndex == 1) {
            skillId = actor.xs[54];
        } else if (skillIndex == 2) {
            skillId = actor.xs[55];
        } else if (skillIndex == 3) {
            skillId = actor.xs[56];
        }

        if (skillId < 1) {
            return 4;
        }
        cost = GameData.skillTable[skillId][3];

        // Trait 42 halves the cost. For slots 1 to 3, raw[17] then removes a further tenth per
        // point. Example: 40 with raw[17] 2 becomes 40 - 8 = 32.
        if (actor.xs[8] == 42) {
            cost /= 2;
            UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
        }
        if (skillIndex > 0) {
            amount = actor.raw[17] * cost / 10;
            cost -= amount;
        }
        if (skillIndex == 0 && actor.heights[25] < cost) {
            if (actor == this.heroUnit) {
                UiPainter.showTitle("怒气不足");
            }
            return 1;
        }
        if (skillIndex > 0 && actor.heights[11] < cost) {
            if (actor == this.heroUnit) {
                UiPainter.showTitle(GameData.msgNoMana);
            }
            return 1;
        }
        actor.heights[40] = 100;
        if (actor == this.heroUnit) {
            GameData.eventFlags[15] = 1;
        }

        actor.heights[30] = skillId;
        triggerSkill(actor, skillId);

        actor.heights[2] = GameData.skillTable[skillId][7];
        // Table speeds above 100 mean moving backwards: 130 becomes -30.
        amount = GameData.skillTable[skillId][13];
        if (amount > 100) {
            amount = -(amount - 100);
        }
        actor.heights[20] = amount;
        this.applyAnimation(actor);

        // A forward move points heights[3] back along the last horizontal facing, which undoes a
        // vertical facing.
        if (amount > 0) {
            actor.heights[3] = actor.heights[4];
        }
        int mainDamage = this.computeDamage(actor, skillId);

        switch (skillId) {
            case 3: {
                int fdx = 75;
                if (actor.xs[8] == 43) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                if (actor.heights[4] != 3) {
                    fdx = -75;
                }
                this.effectManager.addTimed(actor.heights[1], actor.heights[7], actor.heights[8], actor.heights[0], mainDamage, fdx, 0, 65, 2, actor.heights[4], 0);
                if (actor == this.heroUnit || this.autoBattle) {
                    this.startFocus(actor.heights[7], actor.heights[8], 50, fdx, 0, 0);
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            }
            case 6:
                if (actor.xs[8] == 44) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                this.effectManager.addProjectile(actor.heights[1], actor.heights[7], actor.heights[8] - 75, actor.heights[0], mainDamage, 3, actor.heights[4]);
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 10:
                actor.icon.setAnimation(1);
                actor.heights[47] = skillId;
                actor.heights[46] = GameData.skillTable[skillId][9];
                if (actor.xs[8] == 45) {
                    actor.heights[46] += GameData.skillTable[skillId][9];
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 13:
                if (actor.xs[8] == 46) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                if (actor == this.partnerUnit) {
                    // Area skills 13 and 46 land on the opposing leader: a cast by the partner
                    // centres 200 pixels left of the hero, and a cast by anyone else centres on
                    // the partner.
                    this.effectManager.addLayered(actor.heights[1], this.heroUnit.heights[7] - 200, 0, 400, UiPainter.screenHeight - 80, actor.heights[0], mainDamage, 60, 4, actor.heights[4], 2, 80, 60, skillId);
                    if (this.autoBattle) {
                        this.focusOn(this.heroUnit, 20);
                    }
                } else {
                    this.effectManager.addLayered(actor.heights[1], this.partnerUnit.heights[7] - 200, 0, 400, UiPainter.screenHeight - 80, actor.heights[0], mainDamage, 60, 4, actor.heights[4], 2, 80, 60, skillId);
                    if (actor == this.heroUnit || this.autoBattle) {
                        this.focusOn(this.partnerUnit, 20);
                    }
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                break;
            case 16:
                if (actor.xs[8] == 47) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                this.effectManager.addLayered(actor.heights[1], actor.heights[7] - 200, 0, 400, UiPainter.screenHeight - 80, actor.heights[0], mainDamage, 70, 5, actor.heights[4], 2, 80, 60, skillId);
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                break;
            case 20:
                // Skill 20 heals by its table value, twice with trait 48, capped at heights[10].
                actor.heights[9] += GameData.skillTable[skillId][11];
                if (actor.xs[8] == 48) {
                    actor.heights[9] += GameData.skillTable[skillId][11];
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                if (actor.heights[9] > actor.heights[10]) {
                    actor.heights[9] = actor.heights[10];
                }
                this.effectManager.addProjectile(actor.heights[1], actor.heights[7], actor.heights[8], actor.heights[0], 0, 6, actor.heights[4]);
                if (actor == this.heroUnit || this.autoBattle) {
                    this.focusOn(this.heroUnit, 10);
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 23:
                // Skill 23 raises the caster side's morale up to 200, and skill 26 lowers the
                // other side's morale down to 0.
                this.sideMorale[actor.heights[1]] += GameData.skillTable[skillId][11];
                if (actor.xs[8] == 49) {
                    this.sideMorale[actor.heights[1]] += GameData.skillTable[skillId][11];
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                if (this.sideMorale[actor.heights[1]] > 200) {
                    this.sideMorale[actor.heights[1]] = 200;
                }
                this.setSideAnimation(actor.heights[1], 5, 0);
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 26:
                if (actor.heights[1] == 0) {
                    this.sideMorale[1] -= GameData.skillTable[skillId][11];
                    if (actor.xs[8] == 50) {
                        this.sideMorale[1] -= GameData.skillTable[skillId][11];
                        UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                    }
                    if (this.sideMorale[1] < 0) {
                        this.sideMorale[1] = 0;
                    }
                } else {
                    this.sideMorale[0] -= GameData.skillTable[skillId][11];
                    if (actor.xs[8] == 50) {
                        this.sideMorale[0] -= GameData.skillTable[skillId][11];
                    }
                    if (this.sideMorale[0] < 0) {
                        this.sideMorale[0] = 0;
                    }
                }
                this.setSideAnimation(actor.heights[1], 6, 1);
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 30:
                if (actor.xs[8] == 51) {
                    // Skill 30 sets how many reinforcements updateUnit spawns, one per frame: base
                    // + per-level * level, with the base doubled by trait 51.
                    actor.heights[43] = GameData.skillTable[skillId][11] * 2 + GameData.skillTable[skillId][12] * actor.raw[skillId];
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                } else {
                    actor.heights[43] = GameData.skillTable[skillId][11] + GameData.skillTable[skillId][12] * actor.raw[skillId];
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 33:
                if (actor.xs[8] == 52) {
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;

            case 36:
                actor.icon.setAnimation(2);
                actor.heights[47] = skillId;
                actor.heights[45] = GameData.skillTable[skillId][9];
                if (actor.xs[8] == 53) {
                    actor.heights[45] += GameData.skillTable[skillId][9];
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;

            case 40:
                actor.icon.setAnimation(3);
                actor.heights[47] = skillId;
                actor.heights[42] = GameData.skillTable[skillId][9];
                if (actor.xs[8] == 54) {
                    actor.heights[42] += GameData.skillTable[skillId][9];
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            case 43: {
                if (actor.xs[8] == 55) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                int fdx;
                if (actor.heights[4] == 3) {
                    fdx = 75;
                } else {
                    fdx = -75;
                }
                this.effectManager.addTimed(actor.heights[1], actor.heights[7], actor.heights[8], actor.heights[0], mainDamage, fdx, 0, 70, 7, actor.heights[4], 0);
                if (actor == this.heroUnit || this.autoBattle) {
                    this.startFocus(actor.heights[7], actor.heights[8], 50, fdx, 0, 0);
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                GameData.sound.playSound(GameData.skillTable[skillId][5]);
                break;
            }
            case 46:
                if (actor.xs[8] == 56) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                if (actor == this.partnerUnit) {
                    this.effectManager.addLayered(actor.heights[1], this.heroUnit.heights[7] - 200, 0, 400, UiPainter.screenHeight - 80, actor.heights[0], mainDamage, 70, 8, actor.heights[4], 2, 70, 60, skillId);
                    if (this.autoBattle) {
                        this.focusOn(this.heroUnit, 20);
                    }
                } else {
                    this.effectManager.addLayered(actor.heights[1], this.partnerUnit.heights[7] - 200, 0, 400, UiPainter.screenHeight - 80, actor.heights[0], mainDamage, 70, 8, actor.heights[4], 2, 70, 60, skillId);
                    if (actor == this.heroUnit || this.autoBattle) {
                        this.focusOn(this.partnerUnit, 20);
                    }
                }
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                break;
            case 50:
                if (actor.xs[8] == 57) {
                    mainDamage += mainDamage;
                    UiPainter.addFloatText(GameData.traitTexts[actor.xs[8]], actor.heights[1]);
                }
                this.effectManager.addLayered(actor.heights[1], actor.heights[7] - 200, 0, 500, UiPainter.screenHeight - 80, actor.heights[0], mainDamage, 75, 9, actor.heights[4], 3, 120, 80, skillId);
                if (actor == this.heroUnit) {
                    this.notifyEvent(0);
                }
                break;

            default:
                break;
        }
        // The cost is taken only after the effect starts, from rage for the attack skill and from
        // heights[11] for the slots.
        if (skillIndex == 0) {
            actor.heights[25] -= cost;
        } else {
            actor.heights[11] -= cost;
        }

        return 0;
    }

    /**
     * Returns the first active unit with this side and type, scanning slots in order, or null when
     * there is none.
     */
    public Actor findUnit(int side, int unitType) {
        for (int i = 1; i < this.unitCount; i++) {
            if (this.units[i].heights[1] == side) {
                if (this.units[i].heights[18] > 0) {
                    if (this.units[i].heights[41] == unitType) {
                        return this.units[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ends the battle once battleState is 1. No enemy units left counts as a win. With enemies
     * left, the battle goes on while the hero's heights[9] is at least 1, unless the partner is
     * owner.selectedUnit and is down, which is also a win. A downed hero with enemies left is a
     * loss. The enemy count comes from the last drawUnits.
     */
    public void checkResult() {
        if (GameData.battleState == 1) {
            boolean isWin = this.sideUnitCounts[1][6] < 1;
            if (!isWin && this.heroUnit.heights[9] >= 1) {
                if (this.partnerUnit == this.owner.selectedUnit && this.partnerUnit.heights[9] < 1) {
                    isWin = true;
                } else if (this.heroUnit != this.owner.selectedUnit || this.heroUnit.heights[9] >= 1) {
                    return;
                }
            }
            if (isWin) {
                GameData.battleState = 2;
                UiPainter.initWobbleOffsets();
                GameData.sound.stopMusic();
                GameData.sound.playSound(34);
                GameApp.zoom = 1.0f;
            } else {
                GameData.battleState = 3;
                UiPainter.initWobbleOffsets();
                GameData.sound.stopMusic();
                GameData.sound.playSound(35);
                GameApp.zoom = 1.0f;
            }
        }
    }

    /**
     * Starts the attack state 12 along the last horizontal facing, but only from idle, walking or
     * defending.
     */
    public void attack(Actor actor) {
        if (actor.heights[2] == 0 || actor.heights[2] == 1 || actor.heights[2] == 7) {
            actor.heights[3] = actor.heights[4];
            actor.heights[2] = 12;
            actor.heights[20] = 0;
            this.applyAnimation(actor);
        }
    }

    /**
     * Order matters. Animations are rebuilt, then occupancy is filled from each unit's cell.
     * Cooldowns are zeroed before computeLaneLengths writes the lane lengths, and applyUpgrades runs
     * once near the end.
     */
    public void start() {
        this.releaseAnimations();
        this.loadUnitAnimations();
        for (int i = 1; i < this.unitCount; i++) {
            System.out.print("\nIndex:");
            System.out.print(this.units[i].heights[0]);
            System.out.print("  Side:");
            System.out.print(this.units[i].heights[1]);
            System.out.print("  nX:");
            System.out.print(this.units[i].heights[5]);
            System.out.print("  mY:");
            System.out.print(this.units[i].heights[6]);
            // Every unit placed by setup is counted into its cell here, once, now that occupancy
            // exists.
            this.placeOnTile(this.units[i], this.units[i].heights[5], this.units[i].heights[6]);
        }
        // This also zeroes cooldownMax, so computeLaneLengths has to come after it.
        for (int i = 0; i < this.cooldowns[0].length; i++) {
            this.cooldowns[0][i] = 0;
            this.cooldowns[1][i] = 0;
            this.cooldownMax[0][i] = 0;
            this.cooldownMax[1][i] = 0;
        }
        // Lane lengths must be written after the loop above has cleared them.
        this.computeLaneLengths();
        this.frameCount = 0;
        this.hitsDealt = 0;
        this.hitsTaken = 0;
        this.starsLeft = 0;
        this.unitsKilled = 0;
        GameData.battleState = 1;
        UiPainter.arrowLeft.setOrigin(270, 0);
        UiPainter.arrowRight.setOrigin(270, 0);
        // Sets the target on the hero. cameraX itself then eases toward it in updateCamera.
        this.centerCamera();
        this.effectManager.reset();
        UiPainter.titleY = -40;
        this.applyUpgrades();
        this.notifyEvent(0);
        this.showStartBanner();
        GameData.sound.playSound(21);
    }

    /**
     * Shows the order banner for a side for 25 frames and plays the order sound. Lanes 2 and 3
     * each add their own extra sound. Values outside 1 to 4 are ignored.
     */
    public void showCommandBanner(int side, int lane) {
        if (lane < 1 || lane > 4) {
            return;
        }
        this.sideBannerTimers[side] = 25;
        this.sideBannerIds[side] = lane;
        GameData.commandBanners[this.sideBannerIds[side]].setModeParams(3, 0, 0, 0);
        GameData.sound.playSound(26);
        if (this.sideBannerIds[side] == 3) {
            GameData.sound.playSound(28);
        }
        if (this.sideBannerIds[side] == 2) {
            GameData.sound.playSound(37);
        }
    }

    /**
     * Steers a non-commander unit from lane and all-out orders. With no morale left it walks away
     * toward its own edge. Otherwise an idle unit not in a lane charge attacks any adjacent enemy.
     * During an all-out it walks toward the target and stops when close. When a lane timer is
     * above its length, it starts that lane's charge.
     */
    public void updateAi(Actor actor) {
        if (actor.xs[1] == 5) {
            return;
        }
        int side = actor.heights[1];
        int troopClass = actor.heights[35];
        // Units with main-hand type 43 stop 500 pixels away rather than 100.
        int stopDistance = actor.spawner.table[10][1] == 43 ? 500 : 100;
        int unitType = actor.heights[41];

        if (this.sideMorale[side] < 1 && actor.heights[41] != 5) {
            if (actor.shadow.active != true) {
                actor.heights[2] = 1;
                actor.heights[20] = actor.heights[17];
                if (side == 0) {
                    actor.heights[3] = 2;
                } else {
                    actor.heights[3] = 3;
                }
                this.applyAnimation(actor);
            }
            return;
        }
        if ((actor.heights[2] == 0 || actor.heights[2] == 1) && actor.heights[28] == 0) {
            if (this.detectEnemyNearby(actor) == 1) {
                this.attack(actor);
            }
        }
        int target = this.findTargetSlot(actor);
        if (this.cooldowns[side][0] > 0) {
            actor.heights[28] = 0;
            if (target < 1) {
                actor.heights[2] = 0;
                actor.heights[20] = 0;
                this.applyAnimation(actor);
                return;
            }

            // While walking with its animation playing, a unit only turns toward the target when
            // they share a column or row.
            if (actor.heights[2] == 1 && actor.shadow.active) {
                if (actor.heights[5] == this.units[target].heights[5] || actor.heights[6] == this.units[target].heights[6]) {
                    this.faceToward(actor, this.units[target]);
                }
            }
            if (actor.shadow.active != true) {
                this.faceToward(actor, this.units[target]);

                int dx = UiPainter.abs(actor.heights[7] - this.units[target].heights[7]);
                int dy = UiPainter.abs(actor.heights[8] - this.units[target].heights[8]);
                // Stops within stopDistance pixels horizontally and one cell (32) vertically.
                // Otherwise it walks on and turns around blocked cells.
                if (dx <= stopDistance && dy <= this.cellHeight) {
                    actor.heights[2] = 0;
                    actor.heights[20] = 0;
                } else {

                    actor.heights[2] = 1;
                    actor.heights[20] = actor.heights[17];
                    this.scanFacing(actor);
                }
                this.applyAnimation(actor);
            }
        } else if (unitType == 5) {
            this.faceToward(actor, this.units[target]);
        } else if (unitType > 0 && unitType < 4) {
            // The charge starts only in the first half of the lane timer, while it is still above
            // the lane length.
            if (this.cooldowns[side][unitType] > this.cooldownMax[side][unitType]) {
                if (troopClass == 1) {
                    if (actor.heights[28] == 0) {
                        // Class 1 gets five charges and speed 28, while cards 48 and 57 start the
                        // charge standing still. Class 2 starts it in place, and class 3 starts at
                        // speed 12 with its counter at 0.
                        actor.heights[27] = 5;
                        actor.heights[28] = 1;
                        actor.heights[2] = 5;
                        actor.heights[20] = 28;
                        if (actor.stats[4] == 48 || actor.stats[4] == 57) {
                            actor.heights[20] = 0;
                        }
                        int startDir = 3;
                        if (side != 0) {
                            startDir = 2;
                        }
                        actor.heights[3] = startDir;
                        this.applyAnimation(actor);
                    }
                } else if (troopClass == 2) {
                    if (actor.heights[28] == 0) {
                        actor.heights[28] = 1;
                        actor.heights[2] = 5;
                        actor.heights[20] = 0;
                        int startDir = 3;
                        if (side != 0) {
                            startDir = 2;
                        }
                        actor.heights[3] = startDir;
                        this.applyAnimation(actor);
                    }
                } else if (troopClass == 3) {
                    if (actor.heights[28] == 0) {
                        actor.heights[28] = 1;
                        actor.heights[27] = 0;
                        actor.heights[2] = 5;
                        actor.heights[20] = 12;
                        int startDir = 3;
                        if (side != 0) {
                            startDir = 2;
                        }
                        actor.heights[3] = startDir;
                        this.applyAnimation(actor);
                    }
                }
            }
        }
        // When no animation is playing, the unit falls back to idle, or to defending (7) with
        // combo types 2 and 7.
        if (actor.shadow.active != true) {
            actor.heights[2] = 0;
            if (actor.heights[36] == 2 || actor.heights[36] == 7) {
                actor.heights[2] = 7;
            }
            actor.heights[20] = 0;
            this.applyAnimation(actor);
        }
    }

    /**
     * facing is the direction of the charge, which runs at speed 45. Only the hero and partner
     * pay 60 rage; troops charge for free.
     */
    public void commandAttack(Actor actor, int facing) {
        if (actor.heights[2] == 4 || actor.heights[2] == 5 || actor.heights[2] == 11) {
            return;
        }
        // The hero's pending input is cleared so the same press does not fire twice.
        if (actor == this.heroUnit) {
            GameData.keyPressed = 0;
            GameData.defendKey = 0;
            GameData.chargeLeft = 0;
            GameData.chargeRight = 0;
        }
        if (actor == this.heroUnit || actor == this.partnerUnit) {
            if (actor.heights[33] > 0 && actor.raw[35] < 1) {
                if (actor == this.heroUnit) {
                    UiPainter.showTitle("没有坐骑不能冲撞!");
                }
                return;
            }
            if (actor.heights[25] < 60) {
                if (actor == this.heroUnit) {
                    UiPainter.showTitle("怒气不足！");
                }
                return;
            }
            actor.heights[25] -= 60;
            GameData.sound.playSound(27);
        }
        actor.heights[2] = 5;
        actor.heights[20] = 45;
        actor.heights[3] = facing;
        this.applyAnimation(actor);
    }

    /**
     * Draws the field: it applies the screen shake, then the sky and backdrop or a flash colour,
     * then units row by row so lower rows cover higher ones. Next come the auto-battle sign,
     * projectiles, markers, the banners and the start banner.
     */
    public void render() {
        if (UiPainter.wobbleOffsets[0][0] > 0) {
            int step = UiPainter.wobbleOffsets[0][0];
            // wobbleOffsets[0][0] is both the steps left and the row read, so offsets play from the
            // last row down to row 1. updateCamera then pulls the camera back toward its target.
            this.cameraX += UiPainter.wobbleOffsets[step][0];
            this.cameraY += UiPainter.wobbleOffsets[step][1];
            UiPainter.wobbleOffsets[0][0]--;
        }
        if (UiPainter.bounceOffsets[0] > 0) {
            // While a flash runs, it replaces the backdrop with a cleared screen, reading its
            // colour entries from the end down.
            UiPainter.clearScreen(UiPainter.bounceOffsets[UiPainter.bounceOffsets[0]]);
            UiPainter.bounceOffsets[0]--;
        } else {
            skySprite.setOrigin(-450, -240);
            skySprite.draw(UiPainter.batch);
            backdropSprite.setOrigin(-this.cameraX - 450, -240);
            backdropSprite.draw(UiPainter.batch);
        }
        for (int row = 0; row < this.rows; row++) {
            for (int i = 1; i < this.unitCount; i++) {
                if (this.units[i] != null) {
                    if (this.units[i].heights[18] != 0) {
                        if (this.units[i].heights[6] == row) {
                            // Each unit gets a ground shadow under its position before its sprite,
                            // and an active overlay is moved onto the unit before it is drawn.
                            UiPainter.drawTextureRegionAligned(UiPainter.utilSheet, 433, 253, 78, 16, this.units[i].shadow.offsetX - this.cameraX, this.units[i].shadow.offsetY, 1);
                            this.units[i].shadow.draw(UiPainter.batch, this.cameraX, 0);
                            if (this.units[i].icon != null) {
                                if (this.units[i].icon.active) {
                                    this.units[i].icon.setOffset(this.units[i].heights[7], this.units[i].heights[8]);
                                    this.units[i].icon.draw(UiPainter.batch, this.cameraX, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The auto-battle sign blinks, visible for 10 of every 18 frames.
        if (this.autoBattle && this.frameCount % 18 < 10) {
            UiPainter.drawTextureRegionAligned(MenuAnimation.iconTexture, 494, 777, 185, 35, UiPainter.screenWidth / 2, 20, 1);
        }
        this.effectManager.applyEmitters(this.cameraX, 0);
        this.hudManager.drawUnits(this.cameraX, 0);

        if (this.sideBannerTimers[0] > 0 || this.sideBannerTimers[1] > 0
                || sideSkillTimers[0] > 0 || sideSkillTimers[1] > 0) {
            UiPainter.drawPanel(-427, -240, UiPainter.screenWidth << 1, UiPainter.screenHeight << 1);
        }
        this.drawSkillIcons();
        this.drawBanners();

        this.countdownResult();
        if (this.resultTimer == 0) {
            UiPainter.updateFloatTexts();
        }
    }

    /**
     * Sets the camera target so (x, y) sits in the middle of the view, clamped to the world.
     * Example: x 100 on an 800-wide view gives -300, which is clamped to 0; x 4700 gives 4300,
     * which is clamped to 4800 - 800 = 4000.
     */
    public void centerOn(int x, int y) {
        this.targetCameraX = x - (this.viewRect[2] >> 1);
        this.targetCameraY = y - (this.viewRect[3] >> 1);
        if (this.targetCameraX < this.viewRect[0]) {
            this.targetCameraX = this.viewRect[0];
        }
        if (this.targetCameraX + this.viewRect[2] > this.worldWidth) {
            this.targetCameraX = this.worldWidth - this.viewRect[2];
        }
        if (this.targetCameraY < this.viewRect[1]) {
            this.targetCameraY = this.viewRect[1];
        }
        if (this.targetCameraY + this.viewRect[3] > this.worldHeight) {
            this.targetCameraY = this.worldHeight - this.viewRect[3];
        }
    }

    // Picks a troop command for the commander's side.
    public void runAi(Actor actor) {
        int aiType = actor.xs[25];
        int side = actor.heights[1];
        int enemySide = 1;
        if (side != 0) {
            enemySide = 0;
        }
        // In modes 1 and 2, or when either side has fewer than 6 units, after wave 10 (frame 990),
        // or when the leaders are within 4 columns, the side orders an all-out.
        if (this.battleMode == 1 || this.battleMode == 2) {
            this.issueCommand(side, 4);
            return;
        }
        int wave = this.frameCount / 90;
        if (this.sideUnitCounts[side][6] < 6 || this.sideUnitCounts[enemySide][6] < 6 || wave > 10
                || UiPainter.abs(this.heroUnit.heights[5] - this.partnerUnit.heights[5]) < 4) {
            this.issueCommand(side, 4);
            return;
        }
        // xs[25] chooses the commander's style. 0 orders lanes until wave 3, and 1 answers an
        // enemy all-out and stops at wave 4. 2 prefers skills, and 3 answers enemy lanes with
        // chooseLane. 4 attacks once ahead in numbers, and 5 orders lanes and skills when ahead.
        switch (aiType) {
            case 0: {
                if (wave >= 3) {
                    this.issueCommand(side, 4);
                } else {
                    this.issueCommand(side, this.pickLane(side));
                }
                break;
            }
            case 1: {
                if (this.cooldowns[enemySide][0] > 0) {
                    this.issueCommand(side, 4);
                }
                if (wave >= 4) {
                    this.issueCommand(side, 4);
                    break;
                }
                this.issueCommand(side, this.pickLane(side));
                break;
            }
            case 2: {
                if (this.chooseSkill(actor) != 0) break;
                this.issueCommand(side, this.pickLane(side));
                break;
            }
            case 3: {
                if (this.cooldowns[enemySide][1] > 0) {
                    this.issueCommand(side, this.chooseLane(side, 1));
                    break;
                }
                if (this.cooldowns[enemySide][2] > 0) {
                    this.issueCommand(side, this.chooseLane(side, 2));
                    break;
                }
                if (this.cooldowns[enemySide][3] > 0) {
                    this.issueCommand(side, this.chooseLane(side, 3));
                    break;
                }
                if (this.cooldowns[enemySide][0] <= 0 || this.chooseSkill(actor) != 0) break;
                this.issueCommand(side, this.pickLane(side));
                break;
            }
            case 4: {
                if (this.sideUnitCounts[side][6] > this.sideUnitCounts[enemySide][6]) {
                    this.issueCommand(side, 4);
                    break;
                }
                this.issueCommand(side, this.pickLane(side));
                break;
            }
            case 5: {
                if (this.sideUnitCounts[side][6] > this.sideUnitCounts[enemySide][6]) {
                    this.issueCommand(side, this.pickLane(side));
                    this.chooseSkill(actor);
                    break;
                }
                if (this.chooseSkill(actor) != 0) break;
                this.issueCommand(side, this.pickLane(side));
            }
        }

        // Commanders with combo types 4 or 9 also attack whenever they are idle.
        if ((actor.heights[36] == 4 || actor.heights[36] == 9) && actor.heights[2] == 0) {
            this.attack(actor);
        }
    }

    /**
     * While the camera follows, it tracks the unit (focusState[6] holds its slot) for duration
     * frames. Otherwise it centres once on the hero's x and the unit's y.
     */
    public void focusOn(Actor unit, int duration) {
        int focusX = 0;
        int focusY = 0;
        if (this.cameraFollows != true) {
            focusX = this.heroUnit.heights[7];
            focusY = unit.heights[8];
        } else {
            this.focusState[0] = duration;
            this.focusState[1] = 0;
            this.focusState[2] = 0;
            this.focusState[3] = 0;
            this.focusState[4] = unit.heights[7];
            this.focusState[5] = unit.heights[8];
            this.focusState[6] = unit.heights[0];
            focusX = unit.heights[7];
            focusY = unit.heights[8];
        }
        this.centerOn(focusX, focusY);
    }

    /**
     * Sets each lane's length from the rank of its card in frames[3], [5] and [7]: rank 3 gives
     * 80, rank 2 gives 35 and rank 1 gives 120. The return value is the last one computed, side
     * 1's lane 3.
     */
    public int computeLaneLengths() {
        int laneLength = 0;
        int rarity = 0;
        for (int lane = 1; lane < 4; lane++) {
            rarity = rarityOf(this.heroUnit.frames[lane * 2 + 1]);
            if (rarity == 3) {
                laneLength = 80;
            } else if (rarity == 2) {
                laneLength = 35;
            } else {
                laneLength = 120;
            }
            this.cooldownMax[0][lane] = laneLength;
        }
        for (int lane = 1; lane < 4; lane++) {
            rarity = rarityOf(this.partnerUnit.frames[lane * 2 + 1]);
            if (rarity == 3) {
                laneLength = 80;
            } else if (rarity == 2) {
                laneLength = 35;
            } else {
                laneLength = 120;
            }
            this.cooldownMax[1][lane] = laneLength;
        }
        return laneLength;
    }

    /**
     * Places a fortress at its side's edge column, marks that whole column as occupied, and spawns
     * card 72 minions from the besieged city's value. It must run before start, because the
     * minions are only counted into cells there.
     */
    public void setupFortress(Actor fortress, int side) {
        int edgeColumn = 0;
        int minionColumn = 0;
        int facing = 0;
        if (side == 0) {
            facing = 3;
            edgeColumn = 0;
            minionColumn = 3;
        } else {
            facing = 2;
            edgeColumn = this.columns - 1;
            minionColumn = this.columns / 2 - 4;
        }
        fortress.heights[3] = facing;
        fortress.heights[4] = facing;
        int spawnX = edgeColumn;
        int spawnY = 0;
        fortress.heights[5] = spawnX;
        fortress.heights[6] = spawnY;
        // Side 1's fortress sits one cell past the last column: 80 * 59 + 80 = 4800.
        fortress.heights[7] = this.cellWidth * spawnX;
        if (side == 1) {
            fortress.heights[7] += this.cellWidth;
        }
        fortress.heights[8] = this.cellHeight * spawnY;

        for (int row = 0; row < this.rows; row++) {
            this.occupancy[side][row][spawnX] = 1;
        }

        // City column 10 / 20, clamped to 0..5. The loop is inclusive, so it spawns 1..6 minions,
        // one per spawnOrder row. 65 gives 3, so 4 minions.
        int minions = GameData.cityTable[this.owner.besiegedCity][10] / 20;
        if (minions > 5) {
            minions = 5;
        }
        if (minions < 0) {
            minions = 0;
        }
        for (int i = 0; i <= minions; i++) {
            int[] cmd = new int[4];
            cmd[0] = 72;
            // Side 1's minion column 26 becomes 56 after spawnUnit adds half the columns.
            cmd[1] = minionColumn;
            cmd[2] = this.spawnOrder[i];
            cmd[3] = 0;
            this.spawnFromCommand(side, cmd);
        }
    }

    /**
     * Turns the counters into result strings and stars. Frames become minutes and seconds at 20
     * frames per second: 2500 gives 2 minutes 5 seconds. A win starts at 5 stars and loses one for
     * taking any hit, one for fewer than 8 hits dealt, another for fewer than 4, and one for no
     * kills. Example: 5 dealt, 1 taken and 2 kills gives 3 stars. A loss gives 0 stars and no
     * gold.
     */
    public void computeResult() {
        int minutes = this.frameCount / 1200;
        int seconds = this.frameCount % 1200 / 20;
        GameData.resultTime = String.valueOf(minutes) + "分" + String.valueOf(seconds) + "秒";
        GameData.resultHits = String.valueOf(this.hitsDealt);
        GameData.resultHurt = String.valueOf(this.hitsTaken);
        GameData.resultKills = String.valueOf(this.unitsKilled);
        if (GameData.battleState == 3) {
            this.starsLeft = 0;
            this.rewardGold = 0;
        } else {
            this.starsLeft = 5;
            if (this.hitsTaken > 0) {
                this.starsLeft--;
            }
            if (this.hitsDealt < 8) {
                this.starsLeft--;
            }
            if (this.hitsDealt < 4) {
                this.starsLeft--;
            }
            if (this.unitsKilled == 0) {
                this.starsLeft--;
            }
        }
    }

    /**
     * Moves the camera and records the visible cells. During a focus it zooms in by 0.2 per frame
     * up to 2.0 and snaps straight onto the tracked unit or scripted point. Otherwise it zooms
     * back out to 1.0 and closes half the gap to the hero each frame, snapping the last pixel.
     */
    public void updateCamera() {
        int viewWidth = 0;
        int viewHeight = 0;
        if (this.focusState[0] > 0) {
            if (GameApp.zoom < 2.0f) {
                GameApp.zoom += 0.2f;
            }
            this.focusState[0]--;

            if (this.focusState[6] > 0) {
                this.centerOn(this.units[this.focusState[6]].heights[7], this.units[this.focusState[6]].heights[8]);
            } else {
                // A scripted move waits focusState[3] frames, then moves by its speed and adds the
                // acceleration to the speed each frame.
                if (this.focusState[3] > 0) {
                    this.focusState[3]--;
                } else {
                    this.focusState[4] += this.focusState[1];
                    this.focusState[1] += this.focusState[2];
                }
                this.centerOn(this.focusState[4], this.focusState[5]);
            }
            this.cameraX = this.targetCameraX;
            this.cameraY = this.targetCameraY;
        } else {
            GameApp.zoom -= 0.2f;
            if (GameApp.zoom < 1.0f) {
                GameApp.zoom = 1.0f;
            }
            this.centerCamera();
            if (this.cameraX != this.targetCameraX || this.cameraY != this.targetCameraY) {
                this.cameraX += (this.targetCameraX - this.cameraX) >> 1;
                this.cameraY += (this.targetCameraY - this.cameraY) >> 1;
                if (this.targetCameraX == this.cameraX + 1 || this.targetCameraX == this.cameraX - 1) {
                    this.cameraX = this.targetCameraX;
                }
                if (this.targetCameraY == this.cameraY + 1 || this.targetCameraY == this.cameraY - 1) {
                    this.cameraY = this.targetCameraY;
                }
            }
        }
        // Example: cameraX 400 on an 800-wide view gives columns 5 to 15 and a middle column of 5
        // + (15 - 5) / 2 = 10.
        this.visibleTiles[0] = this.cameraX / this.cellWidth;
        if (this.visibleTiles[0] < 0) {
            this.visibleTiles[0] = 0;
        }
        this.visibleTiles[1] = this.cameraY / this.cellHeight;
        if (this.visibleTiles[1] < 0) {
            this.visibleTiles[1] = 0;
        }
        viewWidth = this.viewRect[2];
        viewHeight = this.viewRect[3];
        this.visibleTiles[2] = (this.cameraX + viewWidth) / this.cellWidth;

        if ((this.cameraX + viewWidth) % this.cellWidth != 0) {
            this.visibleTiles[2]++;
        }
        if (this.visibleTiles[2] > this.columns) {
            this.visibleTiles[2] = this.columns;
        }
        this.visibleTiles[3] = (this.cameraY + viewHeight) / this.cellHeight;
        if ((this.cameraY + viewHeight) % this.cellHeight != 0) {
            this.visibleTiles[3]++;
        }
        if (this.visibleTiles[3] > this.rows) {
            this.visibleTiles[3] = this.rows;
        }
        this.visibleTiles[4] = this.visibleTiles[0] + (this.visibleTiles[2] - this.visibleTiles[0]) / 2;
    }

    /**
     * Writes the battle back to the leaders. Type 5 units store their health and heights[11] and
     * refresh their stats. Outside modes 1 and 2, the lane troop counts in frames[4], [6] and [8]
     * are rebuilt from the survivors, and a lane's card is cleared when no troops are left.
     */
    public void finishBattle() {
        for (int i = 1; i < this.firstFreeSlot; i++) {
            if (this.units[i].heights[41] == 5) {
                this.units[i].xs[34] = this.units[i].heights[9];
                this.units[i].xs[35] = this.units[i].heights[11];
                this.owner.refreshStats(this.units[i]);
            }
        }
        if (this.battleMode == 1 || this.battleMode == 2) {
            return;
        }
        this.heroUnit.frames[4] = 0;
        this.heroUnit.frames[6] = 0;
        this.heroUnit.frames[8] = 0;
        this.partnerUnit.frames[4] = 0;
        this.partnerUnit.frames[6] = 0;
        this.partnerUnit.frames[8] = 0;

        int saved = 0;
        int lost = 0;
        for (int i = 1; i < this.firstFreeSlot; i++) {
            int unitType = this.units[i].heights[41];
            if (unitType >= 1 && unitType <= 3) {
                if (this.units[i].heights[1] == 0) {
                    // A fallen side 0 troop is saved when randomBelow(100) is at most raw[29] * 10
                    // + 30, so raw 2 saves on rolls up to 50. Side 1 uses the same rule without
                    // counting lost and saved.
                    if (this.units[i].heights[9] < 1 || this.units[i].heights[18] < 1) {
                        if (UiPainter.randomBelow(100) > this.heroUnit.raw[29] * 10 + 30) {
                            lost++;
                            continue;
                        }
                        saved++;
                    }
                    if (unitType == 1) {
                        this.heroUnit.frames[4]++;
                    } else if (unitType == 2) {
                        this.heroUnit.frames[6]++;
                    } else if (unitType == 3) {
                        this.heroUnit.frames[8]++;
                    }
                } else if (this.units[i].heights[9] >= 1 && this.units[i].heights[18] >= 1
                        || UiPainter.randomBelow(100) <= this.partnerUnit.raw[29] * 10 + 30) {
                    if (unitType == 1) {
                        this.partnerUnit.frames[4]++;
                    } else if (unitType == 2) {
                        this.partnerUnit.frames[6]++;
                    } else if (unitType == 3) {
                        this.partnerUnit.frames[8]++;
                    }
                }
            }
        }
        if (this.heroUnit.frames[4] == 0) {
            this.heroUnit.frames[3] = 0;
        }
        if (this.heroUnit.frames[6] == 0) {
            this.heroUnit.frames[5] = 0;
        }
        if (this.heroUnit.frames[8] == 0) {
            this.heroUnit.frames[7] = 0;
        }
        if (this.partnerUnit.frames[4] == 0) {
            this.partnerUnit.frames[3] = 0;
        }
        if (this.partnerUnit.frames[6] == 0) {
            this.partnerUnit.frames[5] = 0;
        }
        if (this.partnerUnit.frames[8] == 0) {
            this.partnerUnit.frames[7] = 0;
        }
        if (saved > 0) {
            UiPainter.enqueueToast("士兵战死" + String.valueOf(lost) + "人！救活" + String.valueOf(saved) + "人！");
        }
    }

    /**
     * Same clamping as centerOn, aimed at the hero.
     */
    public void centerCamera() {
        this.targetCameraX = this.heroUnit.heights[7] - (this.viewRect[2] >> 1);
        this.targetCameraY = this.heroUnit.heights[8] - (this.viewRect[3] >> 1);
        if (this.targetCameraX < this.viewRect[0]) {
            this.targetCameraX = this.viewRect[0];
        }
        if (this.targetCameraX + this.viewRect[2] > this.worldWidth) {
            this.targetCameraX = this.worldWidth - this.viewRect[2];
        }
        if (this.targetCameraY < this.viewRect[1]) {
            this.targetCameraY = this.viewRect[1];
        }
        if (this.targetCameraY + this.viewRect[3] > this.worldHeight) {
            this.targetCameraY = this.worldHeight - this.viewRect[3];
        }
    }

    /**
     * Holds the game for 45 frames behind the start banner; countdownResult counts it down from
     * render.
     */
    public void showStartBanner() {
        this.resultTimer = 45;
        GameData.startBanner.setModeParams(3, 0, 0, 0);
        GameData.startBanner.setOrigin((UiPainter.screenWidth - GameData.startBanner.width) / 2, 100);
    }

    /**
     * One game frame. It does nothing while any banner shows. Otherwise it moves the camera,
     * checks for a result and counts down the timers, then lets the commanders and hero act before
     * processTurn steps every unit. frameCount and the pools advance only while the battle is
     * still running.
     */
    public void update() {
        if (this.resultTimer > 0) {
            return;
        }
        if (this.sideBannerTimers[0] > 0 || this.sideBannerTimers[1] > 0) {
            return;
        }
        if (sideSkillTimers[0] > 0 || sideSkillTimers[1] > 0) {
            return;
        }
        this.updateCamera();
        if (this.partnerUnit != null) {
            // A partner with card 30 is revived to a value from UiPainter.randomRange(800, 900)
            // whenever it is down, so it can never be beaten by damage.
            if (this.partnerUnit.stats[4] == 30) {
                if (this.partnerUnit.heights[9] < 1 || this.partnerUnit.heights[18] != 1) {
                    this.partnerUnit.heights[9] = UiPainter.randomRange(800, 900);
                    this.partnerUnit.heights[18] = 1;
                }
            }
        }

        this.checkResult();

        // Lane timers count down from index 1; the all-out flag at index 0 is left as it is.
        for (int i = 1; i < this.cooldowns[0].length; i++) {
            if (this.cooldowns[0][i] > 0) {
                this.cooldowns[0][i]--;
            }
            if (this.cooldowns[1][i] > 0) {
                this.cooldowns[1][i]--;
            }
        }

        if (this.cooldownMax[0][0] > 0) {
            this.cooldownMax[0][0]--;
        }
        if (this.cooldownMax[1][0] > 0) {
            this.cooldownMax[1][0]--;
        }
        if (this.autoBattle) {
            this.runAi(this.heroUnit);
        }
        this.runAi(this.partnerUnit);
        if (this.autoBattle != true) {
            this.handleHeroInput();
        }

        this.processTurn();
        if (GameData.battleState > 1) {
            return;
        }
        this.frameCount++;
        this.effectManager.update();
        this.hudManager.ageUnits();
    }

    /**
     * Shows each side's order banner with its leader portrait while the timer runs, and counts the
     * timer down; update stays paused until both reach 0.
     */
    public void drawBanners() {
        if (this.sideBannerTimers[0] > 0) {
            this.sideBannerTimers[0]--;

            if (GameData.portraits[this.heroUnit.stats[4]] != null) {
                GameData.portraits[this.heroUnit.stats[4]].setOrigin(0, UiPainter.screenHeight - 256);
                GameData.portraits[this.heroUnit.stats[4]].draw(UiPainter.batch);
            }
            GameData.commandBanners[this.sideBannerIds[0]].setOrigin(72, 130);
            GameData.commandBanners[this.sideBannerIds[0]].drawAt(UiPainter.batch, 0, 0);
        }

        if (this.sideBannerTimers[1] > 0) {
            this.sideBannerTimers[1]--;

            if (GameData.portraits[this.partnerUnit.stats[4]] != null) {
                GameData.portraits[this.partnerUnit.stats[4]].setOrigin(UiPainter.screenWidth - 256, UiPainter.screenHeight - 256);
                GameData.portraits[this.partnerUnit.stats[4]].draw(UiPainter.batch);
            }
            GameData.commandBanners[this.sideBannerIds[1]].setOrigin(472, 130);
            GameData.commandBanners[this.sideBannerIds[1]].drawAt(UiPainter.batch, 0, 0);
        }
    }

    /**
     * Same as drawBanners for skill banners, showing the portrait of the unit that cast the skill.
     */
    public void drawSkillIcons() {
        if (sideSkillTimers[0] > 0) {
            sideSkillTimers[0]--;

            if (GameData.portraits[sideSkillUnits[0].stats[4]] != null) {
                GameData.portraits[sideSkillUnits[0].stats[4]].setOrigin(0, UiPainter.screenHeight - 256);
                GameData.portraits[sideSkillUnits[0].stats[4]].draw(UiPainter.batch);
            }

            GameData.skillBanners[sideSkillIds[0]].setOrigin(72, 64);
            GameData.skillBanners[sideSkillIds[0]].drawAt(UiPainter.batch, 0, 0);
        }

        if (sideSkillTimers[1] > 0) {
            sideSkillTimers[1]--;

            if (GameData.portraits[sideSkillUnits[1].stats[4]] != null) {
                GameData.portraits[sideSkillUnits[1].stats[4]].setOrigin(UiPainter.screenWidth - 256, UiPainter.screenHeight - 256);
                GameData.portraits[sideSkillUnits[1].stats[4]].draw(UiPainter.batch);
            }
            GameData.skillBanners[sideSkillIds[1]].setOrigin(472, 64);
            GameData.skillBanners[sideSkillIds[1]].drawAt(UiPainter.batch, 0, 0);
        }
    }

    /**
     * Draws the start banner and counts down resultTimer, starting the battle music and returning
     * 1 on the frame it reaches 0. Otherwise it returns 0.
     */
    public int countdownResult() {
        if (this.resultTimer < 1) {
            return 0;
        }
        this.resultTimer--;
        GameData.startBanner.drawAt(UiPainter.batch, 0, 0);
        if (this.resultTimer == 0) {
            GameData.sound.playMusic(7);
            return 1;
        }
        return 0;
    }
}
