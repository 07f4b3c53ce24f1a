package calvitec.com.game.anzhi;
import app.gfx.AnimationData;
import app.gfx.UiPainter;
import com.badlogic.gdx.graphics.Texture;
import java.lang.reflect.Array;

class BattleController {
    public GameData game;
    public int playerIndex;
    public int activeTeam;
    public int mode;
    public int mapTop;
    public Actor[] units;
    public DialogBox battle;
    public String endingText;
    public int[][] layouts = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 0, 0, 0}};
    public int[] pendingQueue;
    public int unitCount = 0;
    public Actor playerUnit = null;
    public int playerLevel = 0;
    public int fullValue = 0;
    public int mapHeight = 0;
    public int lastEventId = 0;
    public int maxRegistered = 150;
    public Texture sceneTexture;
    public byte[][][] layerData;
    public int mapWidth;
    public int mapHeight2;
    public Actor[][] unitGrid;
    public int[][] occupancy;
    public AnimationData[] animations;
    public int[][] fogGrid;
    public int height;
    public int[][] flagGrid;

    private void updateCities() {
        for (int i3 = 1; i3 < 22; i3++) {
            GameData.factions[i3][13] = 0;
        }
        GameData.factions[13][6] = 0;
        // City counts in factions[][13] are rebuilt here from ownership (cities[][1] == 1 and
        // owner cities[][2]). The victory and disband checks below depend on these fresh counts,
        // so this loop must stay ahead of them.
        for (int i4 = 1; i4 < GameData.cities.length; i4++) {
            int[] iArr = GameData.cities[i4];
            if (iArr[1] == 1) {
                GameData.factions[iArr[2]][13]++;
            }
            int[] iArr3 = GameData.cities[i4];
            if (iArr3[24] != 0) {
                // A project with no governor in cities[][4] is cancelled. Otherwise cities[][25]
                // counts turns up to the duration in cities[][26].
                if (iArr3[4] == 0) {
                    iArr3[24] = 0;
                    iArr3[25] = 0;
                } else {
                    iArr3[25] = iArr3[25] + 1;
                    if (iArr3[25] >= iArr3[26]) {
                        // index 24 names the city value being improved, 27 holds the amount
                        int[] iArr4 = GameData.cities[i4];
                        int i5 = iArr4[24];
                        iArr4[i5] = iArr4[i5] + GameData.cities[i4][27];
                        int[] iArr5 = GameData.cities[i4];
                        int i6 = iArr5[24];
                        // The improved value is capped at 100. For example, 95 plus 10 is stored
                        // as 100, but the toast still reports the full amount of 10.
                        if (iArr5[i6] > 100) {
                            GameData.cities[i4][i6] = 100;
                        }
                        UiPainter.enqueueToast(GameData.cityNames[i4] + "城的内政完成！" + cityStatNames[GameData.cities[i4][24]] + "增加了" + String.valueOf(GameData.cities[i4][27]));
                        addExperience(this.units[GameData.cities[i4][4]], 100);
                        int[] iArr6 = GameData.cities[i4];
                        iArr6[25] = 0;
                        iArr6[24] = 0;
                    }
                }
            }
        }
        // Only the first playerUnit.state entries of children are recalculated. createUnit sets
        // state to 1 with children[0] pointing at the unit itself.
        for (int i7 = 0; i7 < this.playerUnit.state; i7++) {
            recalcStats(this.playerUnit.children[i7]);
        }
        updateEventCountdown();
        int i8 = 1;
        while (true) {
            if (i8 < 22) {
                // A faction wins only when it holds at least 47 cities and is the player's own
                // faction (xs[2] above zero). The early return skips the disband pass and the
                // event 108 check for this turn.
                if (GameData.factions[i8][13] < 47 || this.playerUnit.xs[2] != i8 || this.playerUnit.xs[2] <= 0) {
                    i8++;
                } else {
                    unlockAchievement(i8);
                    return;
                }
            } else {
                break;
            }
        }
        for (int i9 = 1; i9 < 14; i9++) {
            // Factions 4 and 6 are never disbanded. A faction needs a nonzero factions[][4] and
            // zero cities to be removed.
            if (i9 != 4 && i9 != 6 && GameData.factions[i9][4] != 0 && GameData.factions[i9][13] == 0) {
                disbandFaction(i9);
                UiPainter.showTitle(GameData.factionNames[i9] + "势力灭亡了！");
            }
        }
        if (this.units[30].stats[3] == 0 && GameData.achievements.counters[2] > 0) {
            this.game.saveProgress();
            this.battle.eventStates[108][1] = 0;
            this.battle.startEvent(this, 108);
        }
    }

    /**
     * Factions without a listed slot unlock nothing, but the game still saves, shows the title and
     * starts event 109.
     */
    private void unlockAchievement(int faction) {
        if (faction == 1) {
            GameData.achievements.unlocked[7] = 1;
        }
        if (faction == 2) {
            GameData.achievements.unlocked[8] = 1;
        }
        if (faction == 3) {
            GameData.achievements.unlocked[9] = 1;
        }
        if (faction == 14) {
            GameData.achievements.unlocked[10] = 1;
        }
        if (faction == 21) {
            GameData.achievements.unlocked[11] = 1;
        }
        if (faction == 17) {
            GameData.achievements.unlocked[12] = 1;
        }
        if (faction == 19) {
            GameData.achievements.unlocked[13] = 1;
        }
        if (faction == 15) {
            GameData.achievements.unlocked[14] = 1;
        }
        if (faction == 16) {
            GameData.achievements.unlocked[15] = 1;
        }
        this.game.saveProgress();
        UiPainter.showTitle("获得统一天下的成就");
        // The year count is inclusive, so Calendar.year 200 gives 200 - 192 + 1 = 9 years.
        this.endingText = "你为" + GameData.factionNames[faction] + "势力统一了全国！其间历经" + String.valueOf((Calendar.year - 192) + 1) + "年，大小战役" + String.valueOf(GameData.battlesWon + GameData.battlesLost) + "次，并赢得其中的" + String.valueOf(GameData.battlesWon) + "次战斗，亲手斩杀敌人" + String.valueOf(GameData.enemiesKilled) + "人，比武胜利" + String.valueOf(GameData.duelsWon) + "次，招募士兵" + String.valueOf(GameData.soldiersRecruited) + "人，你的功绩无人能及，你的名字" + GameData.characterNames[19] + "将镌刻在三国历史上！& &示例工作室制作开发&2015年1月&www.studio.example";
        this.battle.startEvent(this, 109);
    }

    /**
     * The search starts at index 80 and needs a nonzero stats[13]. It returns 0 when nothing
     * matches, so 0 means not found.
     */
    private int findNpcOfKind(int kind) {
        for (int i = 80; i < GameData.characterTable.length; i++) {
            if (this.units[i].stats[13] != 0 && this.units[i].xs[2] == kind) {
                return i;
            }
        }
        return 0;
    }

    private void moveMainUnit() {
        int i;
        int i2;
        Actor actor = this.playerUnit;
        actor.sprite.start();
        // A unit with stats[14] of 4 is deactivated once its sprite stops, and xs[34] is zeroed.
        if (!actor.sprite.active && actor.stats[14] == 4) {
            actor.stats[13] = 0;
            actor.xs[34] = 0;
            return;
        }
        if (actor.stats[15] == 0) {
            return;
        }
        // i/i2 is the new position, i7/i8 a probe point 10 pixels further ahead
        int i7 = actor.stats[11];
        int i8 = actor.stats[12];
        switch (actor.stats[5]) {
            case 0:
                i = i7;
                i2 = i8 - actor.stats[15];
                i8 = i2 - 10;
                break;
            case 1:
                i = i7;
                i2 = i8 + actor.stats[15];
                i8 = i2 + 10;
                break;
            case 2:
                i = i7 - actor.stats[15];
                i2 = i8;
                i7 = i - 10;
                break;
            case 3:
                i = i7 + actor.stats[15];
                i2 = i8;
                i7 = i + 10;
                break;
            default:
                i = i7;
                i2 = i8;
                break;
        }
        // The probe, not the new position, is bounds-checked, so the unit stops about 10 pixels
        // short of the map edge. Only the axis being moved is probed. Zero is excluded, and so are
        // mapHeight and fullValue.
        if (i8 <= 0 || i8 >= this.mapHeight || i7 <= 0 || i7 >= this.fullValue) {
            return;
        }
        // Tiles are 48 pixels. For example, x = 100, speed 12, direction 3 gives x = 112 (tile 2)
        // and a probe at 122.
        int i13 = i / 48;
        int i14 = i2 / 48;
        if (i14 == actor.stats[2] && i13 == actor.stats[1]) {
            actor.stats[11] = i;
            actor.stats[12] = i2;
        } else {
            int i15 = this.occupancy[i14][i13];
            // A blocking layer-4 tile or any nonzero occupancy stops the move. Only positive ids
            // interact: kind 1 runs its event and kind 12 opens a city. Negative markers just
            // block.
            if ((this.layerData[4][i14][i13] & 255) != 0 || i15 != 0) {
                if (i15 > 0) {
                    Actor actor2 = this.units[i15];
                    if (actor2.stats[4] == 1) {
                        if (this.battle.checkEvent(this, actor2.stats[7]) > 0) {
                            this.playerIndex = i15;
                            actor.stats[15] = 0;
                            this.battle.startEvent(this, this.units[i15].stats[7]);
                            return;
                        }
                        return;
                    }
                    if (actor2.stats[4] == 12) {
                        // The city screen (state 32) opens only for a city with ownership flag 1
                        // while activeTeam is 1. Any other case goes through beginTurn with the
                        // occupant's stats 7 to 10.
                        if (GameData.cities[this.units[i15].stats[8]][1] == 1 && this.activeTeam == 1) {
                            this.playerIndex = i15;
                            this.mapTop = this.units[i15].stats[8];
                            this.game.changeState((short) 32);
                            return;
                        }
                        beginTurn(this.units[i15].stats[7], this.units[i15].stats[8], this.units[i15].stats[9], this.units[i15].stats[10]);
                        return;
                    }
                    return;
                }
                return;
            }
            // The old cell is cleared only if it still holds this unit's id, so a marker written
            // by another unit is kept.
            if (this.occupancy[actor.stats[2]][actor.stats[1]] == actor.stats[0]) {
                this.occupancy[actor.stats[2]][actor.stats[1]] = 0;
            }
            this.occupancy[i14][i13] = actor.stats[0];
            actor.stats[1] = i13;
            actor.stats[2] = i14;
            actor.stats[11] = i;
            actor.stats[12] = i2;
        }
        actor.sprite.setOffset(i, i2);
    }

    private void retireUnit(Actor unit) {
        if (unit.stats[13] != 0) {
            return;
        }
        if (unit.stats[16] != 3) {
            return;
        }
        // Only inactive units with stats[16] of 3 and ids up to 79 are affected. After 3001 calls
        // they come back with xs[36], xs[19] and xs[20] each raised by one.
        if (unit.stats[4] > 79) {
            return;
        }
        unit.stats[22] = unit.stats[22] + 1;
        if (unit.stats[22] > 3000) {
            unit.stats[13] = 1;
            unit.stats[22] = 0;
            unit.xs[36] = unit.xs[36] + 1;
            unit.xs[19] = unit.xs[19] + 1;
            unit.xs[20] = unit.xs[20] + 1;
            recalcStats(unit);
            resetUnitStats(unit);
        }
    }

    private Texture loadBodyTexture(int id) {
        if (id < 1) {
            id = 1;
        }
        // Textures are loaded once and cached. Ids below 1 fall back to texture 1.
        if (GameData.bodyTextures[id] == null) {
            GameData.bodyTextures[id] = UiPainter.loadTexture("/man/bd" + String.valueOf(id) + GameData.imageExtension);
        }
        return GameData.bodyTextures[id];
    }

    private void initGrid() {
        if (this.sceneTexture == null) {
            return;
        }
        this.fogGrid = null;
        // Index 0 stays at (0, 0). Entries 1 to 252 hold the 21 rows by 12 columns of pixel
        // origins, at index row*12+col+1. For example, row 2, column 3 is index 28, at (144, 96).
        this.fogGrid = (int[][]) Array.newInstance(Integer.TYPE, new int[]{253, 2});
        int i2 = 0;
        int i3 = 0;
        while (i2 < 21) {
            int i4 = i2;
            int i5 = i3;
            for (int i6 = 0; i6 < 12; i6++) {
                i5++;
                this.fogGrid[i5][0] = i6 * 48;
                this.fogGrid[i5][1] = i4 * 48;
            }
            i2 = i4 + 1;
            i3 = i5;
        }
    }

    private void applyFrame(Actor unit) {
        unit.sprite.setFlipMode(0);
        // layouts is indexed [stats[14]][stats[5]]. Row 2 maps every direction to animation 0.
        unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
    }

    private Texture loadHeadTexture(int id) {
        if (id < 1) {
            id = 1;
        }
        if (GameData.headTextures[id] == null) {
            GameData.headTextures[id] = UiPainter.loadTexture("/man/hd" + String.valueOf(id) + GameData.imageExtension);
        }
        return GameData.headTextures[id];
    }

    private void moveUnit(Actor unit) {
        // A unit with counts[0] of 0 does nothing while a battle is busy.
        if (unit.counts[0] == 0 && this.battle.isBusy()) {
            return;
        }
        handleRetreat(unit);
        int i = unit.xs[53];
        int mapWidth = this.fullValue;
        int i2 = this.mapHeight;
        int i3 = unit.stats[11];
        int i4 = unit.stats[12];
        unit.sprite.start();
        if (unit.stats[14] == 1 && unit.sprite.active) {
            switch (unit.stats[5]) {
                case 0:
                    i3 = unit.stats[11];
                    i4 = unit.stats[12] - i;
                    break;
                case 1:
                    i3 = unit.stats[11];
                    i4 = unit.stats[12] + i;
                    break;
                case 2:
                    i3 = unit.stats[11] - i;
                    i4 = unit.stats[12];
                    break;
                case 3:
                    i3 = unit.stats[11] + i;
                    i4 = unit.stats[12];
                    break;
            }
            // Bounds include zero but exclude fullValue and mapHeight. Leaving them only stops the
            // sprite.
            if (i3 < 0 || i3 >= mapWidth || i4 < 0 || i4 >= i2) {
                unit.sprite.active = false;
            } else {
                int i5 = i3 / 48;
                int i6 = i4 / 48;
                // The target tile must be empty or already ours, and its layer-4 byte must be
                // zero. Otherwise the unit stops, unless the tile is the player's.
                if ((this.occupancy[i6][i5] == 0 || this.occupancy[i6][i5] == unit.stats[0]) && this.layerData[4][i6][i5] == 0) {
                    unit.stats[11] = i3;
                    unit.stats[12] = i4;
                    unit.sprite.setOffset(i3, i4);
                    if (this.occupancy[unit.stats[2]][unit.stats[1]] == unit.stats[0]) {
                        this.occupancy[unit.stats[2]][unit.stats[1]] = 0;
                    }
                    this.occupancy[i6][i5] = unit.stats[0];
                    unit.stats[1] = i5;
                    unit.stats[2] = i6;
                    unit.stats[11] = i3;
                    unit.stats[12] = i4;
                } else if (this.playerUnit.stats[1] != i5 || this.playerUnit.stats[2] != i6) {
                    unit.sprite.active = false;
                } else if (GameData.factions[unit.xs[2]][6] <= 0 && unit.stats[21] >= 0) {
                    unit.sprite.active = false;
                } else {
                    startBattle(this.playerUnit, unit, 3, 0);
                }
            }
        }
        if (this.battle.isBusy()) {
            return;
        }
        if (!unit.sprite.active) {
            // A hostile idle unit with stats[16] of 3 chases the player once the Manhattan
            // distance is under 150 pixels. It uses xs[53] as its speed.
            if (unit.stats[16] == 3 && GameData.factions[unit.xs[2]][6] > 0 && distance(unit, this.playerUnit) < 150) {
                unit.stats[5] = directionTo(unit.stats[1], unit.stats[2], this.playerUnit.stats[1], this.playerUnit.stats[2]);
                unit.stats[14] = 1;
                unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                unit.stats[15] = unit.xs[53];
                return;
            }
            // stats[8] picks the wander pattern. 1 walks left or right, 2 walks up or down, and 3
            // stays put. Any other value draws from 8, where 0 to 3 become a direction and 4 to 7
            // idle.
            switch (unit.stats[8]) {
                case 1:
                    // A roll of 2 idles, below 2 walks direction 2, and above 2 walks direction 3.
                    // The current direction is kept when idling.
                    int randomBelow = UiPainter.randomBelow(5);
                    if (randomBelow == 2) {
                        unit.stats[14] = 0;
                    } else if (randomBelow < 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 2;
                    } else if (randomBelow > 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 3;
                    }
                    unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                    return;
                case 2:
                    int randomBelow2 = UiPainter.randomBelow(5);
                    if (randomBelow2 == 2) {
                        unit.stats[14] = 0;
                    } else if (randomBelow2 < 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 0;
                    } else if (randomBelow2 > 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 1;
                    }
                    unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                    return;
                case 3:
                    unit.stats[14] = 0;
                    unit.stats[15] = 0;
                    unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                    return;
                default:
                    int randomBelow3 = UiPainter.randomBelow(8);
                    if (randomBelow3 > 3) {
                        unit.stats[14] = 0;
                    } else {
                        unit.stats[14] = 1;
                        unit.stats[5] = randomBelow3;
                    }
                    unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                    return;
            }
        }
    }

    /**
     * Returns 0 when the id is added, 2 when it is already queued, and 1 when maxRegistered
     * entries are full. pendingQueue must hold at least maxRegistered ids.
     */
    public int registerId(int id) {
        if (this.lastEventId < this.maxRegistered) {
            for (int i = 0; i < this.lastEventId; i++) {
                if (this.pendingQueue[i] == id) {
                    return 2;
                }
            }
            this.pendingQueue[this.lastEventId] = id;
            this.lastEventId++;
            return 0;
        }
        return 1;
    }

    public int addExperience(Actor unit, int value) {
        if (unit == null || value < 1) {
            return 0;
        }
        // Levels stop at 100. A unit whose xs[36] is above 99 gains nothing.
        if (unit.xs[36] > 99) {
            UiPainter.showTitle("等级已满！");
            return 0;
        }
        unit.xs[37] = unit.xs[37] + value;
        int needed = getMarchCost(unit);
        // At most one level is gained per call, and the surplus carries over. For example, 80 +
        // 100 against a need of 150 gives one level and leaves 30.
        if (unit.xs[37] >= needed) {
            unit.xs[36] = unit.xs[36] + 1;
            unit.xs[37] = unit.xs[37] - needed;
            unit.xs[42] = unit.xs[42] + 1;
            unit.xs[43] = unit.xs[43] + 1;
            unit.xs[34] = unit.xs[44];
            unit.xs[35] = unit.xs[45];
            // Only level-ups inside the player's faction are recorded.
            if (unit.xs[2] == this.playerUnit.xs[2]) {
                GameData.recordEvent(1, unit.stats[4]);
            }
            return 1;
        }
        return 0;
    }

    /**
     * This is the Manhattan distance in pixels, not in tiles.
     */
    public int distance(Actor from, Actor to) {
        return UiPainter.abs(from.stats[11] - to.stats[11]) + UiPainter.abs(from.stats[12] - to.stats[12]);
    }

    public Actor createUnit(int[] params) {
        if (params[4] >= GameData.characterTable.length || params[4] == 0) {
            System.out.print("\n错误生成NPC，[SID,id,Sen,XN,YM:]");
            System.out.print(params[0]);
            System.out.print(",");
            System.out.print(params[4]);
            System.out.print(",");
            System.out.print(params[3]);
            System.out.print(",");
            System.out.print(params[1]);
            System.out.print(",");
            System.out.print(params[2]);
            System.out.print(",");
        }
        // An unknown character id (0 or past the table) yields null after the diagnostic print.
        if (params != null && params[4] != 0 && params[4] < GameData.characterTable.length) {
            Actor actor = new Actor();
            actor.stats = new int[30];
            actor.stats[0] = params[0];
            actor.stats[1] = params[1];
            actor.stats[2] = params[2];
            actor.stats[3] = params[3];
            actor.stats[4] = params[4];
            actor.stats[5] = params[5];
            actor.stats[6] = params[6];
            actor.stats[7] = params[7];
            actor.stats[8] = params[8];
            // Character ids 13 to 17 and 20 always stay put (wander pattern 3).
            if (actor.stats[4] > 12 && actor.stats[4] < 18) {
                actor.stats[8] = 3;
            }
            if (actor.stats[4] == 20) {
                actor.stats[8] = 3;
            }
            actor.stats[9] = params[9];
            actor.stats[10] = params[10];
            // The pixel position is the tile centre. For example, tile 5 gives 5*48+24 = 264.
            actor.stats[11] = (params[1] * 48) + 24;
            actor.stats[12] = (params[2] * 48) + 24;
            actor.stats[13] = 1;
            actor.stats[14] = 0;
            actor.stats[15] = 0;
            actor.stats[16] = GameData.characterTable[params[4]][1];
            actor.stats[17] = 0;
            if (isFortressType(params[4])) {
                actor.stats[17] = 1;
            }
            actor.stats[18] = 0;
            actor.stats[19] = params[19];
            actor.stats[20] = 0;
            actor.stats[21] = 0;
            actor.stats[22] = 0;
            if (isNotCommander(actor)) {
                actor.stats[23] = 1;
            } else {
                actor.stats[23] = 0;
            }
            actor.stats[24] = 0;
            actor.stats[25] = 0;
            actor.stats[26] = 0;
            // If isActive is false, the unit is returned with xs and the other arrays unset.
            if (isActive(actor)) {
                actor.xs = new int[60];
                // Row 0's length sets how many columns are copied, so table rows must not exceed
                // the 60 slots of xs.
                for (int i = 0; i < GameData.characterTable[0].length; i++) {
                    actor.xs[i] = GameData.characterTable[params[4]][i];
                }
                if (actor.xs[2] > 0) {
                    actor.stats[24] = 80;
                }
                actor.xs[53] = 12;
                if (actor.xs[1] == 2) {
                    actor.stats[5] = 1;
                }
                actor.xs[36] = actor.xs[18];
                int[] iArr = actor.xs;
                actor.xs[38] = 0;
                iArr[37] = 0;
                int[] iArr2 = actor.xs;
                actor.xs[43] = 0;
                iArr2[42] = 0;
                if (actor.stats[4] != 19) {
                    actor.xs[43] = actor.xs[18];
                }
                actor.counts = new int[]{0, 0, 0, 0};
                actor.values = new int[]{0, 0, 0, 0, 0};
                actor.cols = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                actor.colors = new int[]{0, 0, 0, 0, 0};
                actor.ys = new int[15];
                actor.hits = new int[15];
                actor.hits[3] = 5;
                actor.hits[4] = 3;
                actor.hits[12] = 30;
                actor.children = new Actor[7];
                actor.children[0] = actor;
                actor.state = 1;
                actor.timer = 5;
                actor.paths = (int[][]) Array.newInstance(Integer.TYPE, new int[]{8, 2});
                Spawner spawner = new Spawner();
                spawner.init(15);
                actor.spawner = spawner;
                if (actor.xs[6] > 0) {
                    copySkills(actor, actor.xs[6], 2);
                }
                if (actor.xs[17] > 0) {
                    copySkills(actor, actor.xs[17], 11);
                }
                // A unit with xs[1] of 3 and an id above 80 takes skills from xs[7] and xs[5]. All
                // other units use xs[15] and xs[16].
                if (actor.xs[1] == 3 && actor.stats[4] > 80) {
                    if (actor.xs[7] > 0) {
                        copySkills(actor, actor.xs[7], 7);
                    }
                    if (actor.xs[5] > 0) {
                        copySkills(actor, actor.xs[5], 10);
                    }
                } else {
                    if (actor.xs[15] > 0) {
                        copySkills(actor, actor.xs[15], 7);
                    }
                    if (actor.xs[16] > 0) {
                        copySkills(actor, actor.xs[16], 10);
                    }
                }
                // Action 42 or 43 in row 10 clears row 11.
                if (actor.spawner.actions[10][0] > 0 && (actor.spawner.actions[10][1] == 42 || actor.spawner.actions[10][1] == 43)) {
                    clearActionRow(actor, 11);
                }
                actor.raw = new byte[GameData.itemData.length];
                actor.keys = new int[5];
                actor.offsets = new int[9];
                actor.slots = new int[5];
                recalcStats(actor);
                actor.frames = new int[12];
                prepareUnit(actor);
                // xs[34] and xs[35] are filled from xs[44] and xs[45] only after recalcStats and
                // prepareUnit have run.
                actor.xs[34] = actor.xs[44];
                actor.xs[35] = actor.xs[45];
                collectSkills(actor);
                return actor;
            }
            return actor;
        }
        return null;
    }
}
