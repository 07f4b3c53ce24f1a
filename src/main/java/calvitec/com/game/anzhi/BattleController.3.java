package calvitec.com.game.anzhi;

import app.gfx.AnimationData;
import app.gfx.Animator;
import app.gfx.TableBase;
import app.gfx.UiPainter;
import java.lang.reflect.Array;

class BattleController {

    public static int battleStep;
    public static int[] slotScores;
    public int previousRow;
    public int battleArea;
    public BattleScene battleData;
    public int battleType;
    public int[][] buffGrid;
    public int[][] unitCounts;
    public int stage;
    public Actor[][] sideActors;
    public int[][] grid;
    public int previousMap;
    public int previousCol;
    public int[][] layouts = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 0, 0, 0}};
    public int actorCount = 0;
    public Actor playerActor = null;
    public Actor selectedActor = null;
    public int cursor = 0;
    public int tick = 0;
    public GameData game;
    public Actor[] battleActors;
    public AnimationData[] animations;
    public MapLayer[] mapLayers;
    public int currentMap;
    public Scoreboard scoreboard;
    public int[] pendingActorIds;
    public int[] pendingCounts;
    public int pendingCount;
    public ItemBag itemBag;

    public void assignTargets() {
        // Type-1 cities lose their garrison unless they are held by the player's faction while the
        // player's stats[25] is at least 5.
        for (int i2 = 2; i2 < GameData.cityTable.length; i2++) {
            if (GameData.cityTable[i2][1] == 1 && (GameData.cityTable[i2][2] != this.playerActor.xs[2] || this.playerActor.stats[25] < 5)) {
                GameData.cityTable[i2][4] = 0;
            }
        }
        for (int i22 = 80; i22 < GameData.actorTable.length; i22++) {
            if (this.battleActors[i22].stats[13] != 0 && this.battleActors[i22].stats[3] != 0 && this.battleActors[i22].xs[2] != 0 && this.battleActors[i22].stats[27] != this.playerActor.stats[4] && this.battleActors[i22].xs[2] != 20) {
                if (this.battleActors[i22].stats[25] != 5) {
                    this.battleActors[i22].stats[25] = 1;
                }
                // Each actor from id 80 takes the first ungarrisoned type-1 city of its faction
                // among rows 2 to 48. A stats[25] value of 5 is never overwritten.
                for (int i3 = 2; i3 < 49; i3++) {
                    if (GameData.cityTable[i3][1] == 1 && GameData.cityTable[i3][2] == this.battleActors[i22].xs[2] && GameData.cityTable[i3][4] <= 0) {
                        GameData.cityTable[i3][4] = i22;
                        if (this.battleActors[i22].stats[25] != 5) {
                            this.battleActors[i22].stats[25] = 3;
                        }
                        assignGarrison(this.battleActors[i22], i3, 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Entries are keyed by squareIdx, and a repeated key adds id to its count. When the arrays are
     * full, a new key is dropped without notice.
     */
    public void addPending(int squareIdx, int id) {
        for (int i = 0; i < this.pendingCount; i++) {
            if (this.pendingActorIds[i] == squareIdx) {
                this.pendingCounts[i] = this.pendingCounts[i] + id;
                return;
            }
        }
        if (this.pendingCount >= this.pendingActorIds.length) {
            return;
        }
        this.pendingActorIds[this.pendingCount] = squareIdx;
        this.pendingCounts[this.pendingCount] = id;
        this.pendingCount++;
    }

    public void beginTurn(int kind, int x0, int y0, int z0) {
        GameData.mapChanged = 1;
        // With kind below 2, the current location is saved before moving, so a later kind >= 2
        // call can return here.
        if (kind < 2) {
            this.previousMap = this.currentMap;
            this.previousCol = this.playerActor.stats[1];
            this.previousRow = this.playerActor.stats[2];
            placeUnit(this.playerActor, x0, y0, z0);
            loadMap(x0);
            changeScene(5, x0);
        } else {
            // return to the previously saved location
            int lastMap = this.previousMap;
            int lastCol = this.previousCol;
            int lastRow = this.previousRow;
            this.previousMap = this.currentMap;
            this.previousCol = this.playerActor.stats[1];
            this.previousRow = this.playerActor.stats[2];
            placeUnit(this.playerActor, lastMap, lastCol, lastRow);
            loadMap(lastMap);
            changeScene(5, lastMap);
        }
        this.playerActor.gold = 0;
        this.playerActor.stats[14] = 0;
        this.playerActor.stats[15] = 0;
        applyFrame(this.playerActor);
    }

    public void claimReward(int idx, Actor a) {
        TableBase table = this.scoreboard;
        // Returns for a negative idx or one above table.count. The fields of areas[idx] are then
        // used in this order: 9, 10, 11 with amount 12, and 13.
        if (idx > table.count || idx < 0) {
            return;
        }
        if (this.scoreboard.areas[idx][9] > 0) {
            addExperience(a, this.scoreboard.areas[idx][9]);
            UiPainter.showTitle(GameData.expGainText + String.valueOf(this.scoreboard.areas[idx][9]));
        }
        if (this.scoreboard.areas[idx][10] > 0) {
            addGold(this.scoreboard.areas[idx][10]);
            UiPainter.showTitle(GameData.goldGainText + String.valueOf(this.scoreboard.areas[idx][10]));
        }
        if (this.scoreboard.areas[idx][11] > 0) {
            this.itemBag.addItem(this.scoreboard.areas[idx][11], this.scoreboard.areas[idx][12]);
            this.game.registerItem(this.scoreboard.areas[idx][11]);
            UiPainter.showTitle(GameData.itemGainText + GameData.itemNames[this.scoreboard.areas[idx][11]]);
        }
        if (this.scoreboard.areas[idx][13] > 0) {
            gainExperience(a, this.scoreboard.areas[idx][13]);
        }
        if (this.scoreboard.rewardType(idx) == 1) {
            this.itemBag.grantReward(this.scoreboard.areas[idx][6], this.scoreboard.areas[idx][7]);
        }
        // This counter grows by 10 on every claim, even when no reward field is set.
        GameData.playRecord.counters[8] = GameData.playRecord.counters[8] + 10;
    }

    public void highlightRange(int mode, Actor a, int x, int y) {
        // Only mode 1 with the target reachable within 20 changes the actor. Any other call leaves
        // it untouched.
        if (mode == 1 && 1 == canReach(a.stats[1], a.stats[2], x, y, 20)) {
            a.hp = x;
            a.maxHp = y;
            a.grid = buildPath();
            a.zIndex = 1;
            a.gold = 1;
            // For a path of 5 cells, 5 * 8 - 8 = 32.
            a.attack = (a.grid.length * 8) - 8;
        }
    }

    public void refreshSprite(Actor a) {
        if (a == null || !isNotCommander(a)) {
            return;
        }
        int id = a.stats[4];
        // Animation data is cached per actor id and shared by every Animator made for that id.
        if (animations[id] == null) {
            animations[id] = new AnimationData();
            // Only actors with stats[16] below 4 get a body texture in slot 1.
            if (a.stats[16] < 4) {
                animations[id].setTexture(0, loadHeadTexture(GameData.actorTable[id][13]));
                animations[id].setTexture(1, loadBodyTexture(GameData.actorTable[id][14]));
            } else {
                animations[id].setTexture(0, loadHeadTexture(GameData.actorTable[id][13]));
            }
            // Table value 3 gives "man/XD3.anu".
            String path = "man/XD" + String.valueOf(GameData.actorTable[id][11]) + ".anu";
            animations[id].load(path);
        }
        a.sprite = new Animator(animations[id]);
        a.sprite.setOffset(a.stats[11], a.stats[12]);
        if (isActive(a)) {
            // The layouts row comes from stats[14] and the column from stats[5]. Row 2 always
            // selects animation 0.
            a.sprite.setAnimation(layouts[a.stats[14]][a.stats[5]]);
        } else {
            a.sprite.setAnimation(0);
        }
    }

    public void copySkills(Actor a, int someId, int offset) {
        // Copies skillFieldCount fields of template someId into row offset of the actor's state.
        for (int i = 0; i < GameData.skillFieldCount; i++) {
            a.state.rows[offset][i] = GameData.skillTemplates[someId][i];
        }
    }

    public void placeUnit(Actor actor, int mapId, int col, int row) {
        if (actor == null) {
            return;
        }
        // The old cell is cleared only if it still holds this actor's id, so a unit already
        // standing there is not erased. The old position must be read before stats[1..3] are
        // overwritten.
        if (this.mapLayers[actor.stats[3]].occupants[actor.stats[2]][actor.stats[1]] == actor.stats[0]) {
            this.mapLayers[actor.stats[3]].occupants[actor.stats[2]][actor.stats[1]] = 0;
        }
        actor.stats[3] = mapId;
        actor.stats[1] = col;
        actor.stats[2] = row;
        // Pixel centre of a 48-pixel cell: column 3 gives 3 * 48 + 24 = 168.
        actor.stats[11] = (actor.stats[1] * 48) + 24;
        actor.stats[12] = (actor.stats[2] * 48) + 24;
        this.mapLayers[actor.stats[3]].occupants[actor.stats[2]][actor.stats[1]] = actor.stats[0];
        refreshSprite(actor);
    }

    public void placeInArea(Actor a, int mapId, int x1, int y1, int x2, int y2, int stepX) {
        if (a == null) {
            return;
        }
        int oldMapId = a.stats[3];
        // fallback cell when the area has no free tile
        int col = 7;
        int row = 7;
        // The break leaves only the inner loop. A later row with a free cell therefore replaces an
        // earlier one, so the result is the first free column (stepping by stepX) in the lowest
        // row that has one.
        for (int y = y1; y < y1 + y2; y++) {
            for (int x = x1; x < x1 + x2; x += stepX) {
                if (this.mapLayers[mapId].occupants[y][x] == 0) {
                    row = y;
                    col = x;
                    break;
                }
            }
        }
        // The old cell is found through oldMapId and the old stats before they are rewritten
        // below. It is cleared only if it still holds this actor's id.
        if (this.mapLayers[oldMapId].occupants[a.stats[2]][a.stats[1]] == a.stats[0]) {
            this.mapLayers[oldMapId].occupants[a.stats[2]][a.stats[1]] = 0;
        }
        a.stats[3] = mapId;
        a.stats[1] = col;
        a.stats[2] = row;
        a.stats[11] = (col * 48) + 24;
        a.stats[12] = (row * 48) + 24;
        this.mapLayers[mapId].occupants[a.stats[2]][a.stats[1]] = a.stats[0];
        refreshSprite(a);
    }

    public void startBattle(Actor myActor, Actor enemyActor, int battleType, int areaIndex) {
        this.battleType = battleType;
        // Per side, buffGrid[side][0] is a mode and [1] counts the units with xs[34] >= 1.
        // unitCounts marks which sideActors slots hold such a unit.
        this.buffGrid = (int[][]) Array.newInstance(Integer.TYPE, 2, 3);
        this.unitCounts = (int[][]) Array.newInstance(Integer.TYPE, 2, 10);
        this.sideActors = (Actor[][]) Array.newInstance(Actor.class, 2, 10);
        battleStep = 0;
        slotScores = new int[10];
        for (int i = 0; i < 10; i++) {
            slotScores[i] = 50;
        }
        int spawnPortal = -1;
        if (enemyActor != null) {
            spawnPortal = enemyActor.stats[4];
        }
        switch (this.battleType) {
            // Types 1 and 2 start combat at once and switch to state 16. All other types go to
            // state 27. Types 1, 2, 3 and 5 need a non-null enemyActor.
            case 1:
            case 2:
                prepareUnit(enemyActor);
                GameData.enemyActorId = enemyActor.stats[4];
                GameData.enemyUnitId = enemyActor.stats[0];
                this.buffGrid[0][0] = 1;
                this.buffGrid[0][1] = 1;
                this.buffGrid[0][2] = 0;
                this.buffGrid[1][0] = 1;
                this.buffGrid[1][1] = 1;
                this.buffGrid[1][2] = 0;
                this.unitCounts[0][0] = 1;
                this.unitCounts[1][0] = 1;
                this.sideActors[0][0] = myActor;
                this.sideActors[1][0] = enemyActor;
                startCombat(this.sideActors[0][0], this.sideActors[1][0], false);
                this.game.changeState((short) 16);
                break;
            case 3:
                prepareUnit(enemyActor);
                GameData.enemyActorId = enemyActor.stats[4];
                GameData.enemyUnitId = enemyActor.stats[0];
                this.buffGrid[0][0] = 1;
                this.buffGrid[0][1] = 0;
                this.buffGrid[0][2] = 0;
                this.buffGrid[1][0] = 1;
                this.buffGrid[1][1] = 0;
                this.buffGrid[1][2] = 0;
                this.sideActors[0][0] = myActor;
                if (myActor.xs[34] < 1) {
                    this.unitCounts[0][0] = 0;
                } else {
                    this.unitCounts[0][0] = 1;
                    this.buffGrid[0][1]++;
                }
                this.sideActors[1][0] = enemyActor;
                if (enemyActor.xs[34] < 1) {
                    this.unitCounts[1][0] = 0;
                } else {
                    this.unitCounts[1][0] = 1;
                    this.buffGrid[1][1]++;
                }
                this.game.changeState((short) 27);
                break;
            case 4:
                GameData.enemyActorId = 0;
                GameData.enemyUnitId = 0;
                this.battleArea = areaIndex;
                // xs[44] is the city value times 1000; a value of 3 gives 3000.
                this.selectedActor.xs[44] = GameData.cityTable[areaIndex][10] * 1000;
                setTerrain(GameData.cityTable[areaIndex][7]);
                this.buffGrid[0][0] = 1;
                this.buffGrid[0][1] = 0;
                this.buffGrid[0][2] = 0;
                Actor defender;
                // A city garrison (column 4 > 0) becomes the defender with mode 2. selectedActor
                // is then appended after the garrison's children at slot childCount.
                if (GameData.cityTable[areaIndex][4] > 0) {
                    defender = this.battleActors[GameData.cityTable[areaIndex][4]];
                    this.buffGrid[1][0] = 2;
                    this.buffGrid[1][1] = 0;
                    this.buffGrid[1][2] = 0;
                    for (int i2 = 0; i2 < defender.childCount; i2++) {
                        prepareUnit(defender.children[i2]);
                    }
                } else {
                    defender = this.selectedActor;
                    this.buffGrid[1][0] = 1;
                    this.buffGrid[1][1] = 0;
                    this.buffGrid[1][2] = 0;
                }
                this.sideActors[0][0] = myActor;
                if (myActor.xs[34] < 1) {
                    this.unitCounts[0][0] = 0;
                } else {
                    this.unitCounts[0][0] = 1;
                    this.buffGrid[0][1]++;
                }
                this.sideActors[1][0] = defender;
                if (defender.xs[34] < 1) {
                    this.unitCounts[1][0] = 0;
                } else {
                    this.unitCounts[1][0] = 1;
                    this.buffGrid[1][1]++;
                }
                if (GameData.cityTable[areaIndex][4] > 0) {
                    int slot = defender.childCount;
                    this.sideActors[1][slot] = this.selectedActor;
                    this.unitCounts[1][slot] = 1;
                    this.buffGrid[1][1]++;
                }
                this.game.changeState((short) 27);
                break;
            case 5:
                GameData.enemyActorId = 0;
                GameData.enemyUnitId = 0;
                this.battleArea = areaIndex;
                this.selectedActor.xs[44] = GameData.cityTable[areaIndex][10] * 1000;
                setTerrain(GameData.cityTable[areaIndex][7]);
                prepareUnit(enemyActor);
                this.buffGrid[1][0] = 1;
                this.buffGrid[1][1] = 0;
                this.buffGrid[1][2] = 0;
                Actor attacker;
                if (GameData.cityTable[areaIndex][4] > 0) {
                    attacker = this.battleActors[GameData.cityTable[areaIndex][4]];
                    this.buffGrid[0][0] = 2;
                    this.buffGrid[0][1] = 0;
                    this.buffGrid[0][2] = 0;
                } else {
                    attacker = this.selectedActor;
                    this.buffGrid[0][0] = 1;
                    this.buffGrid[0][1] = 0;
                    this.buffGrid[0][2] = 0;
                }
                this.sideActors[0][0] = attacker;
                if (attacker.xs[34] < 1) {
                    this.unitCounts[0][0] = 0;
                } else {
                    this.unitCounts[0][0] = 1;
                    this.buffGrid[0][1]++;
                }
                this.sideActors[1][0] = enemyActor;
                if (enemyActor.xs[34] < 1) {
                    this.unitCounts[1][0] = 0;
                } else {
                    this.unitCounts[1][0] = 1;
                    this.buffGrid[1][1]++;
                }
                if (GameData.cityTable[areaIndex][4] > 0) {
                    int slot = attacker.childCount;
                    this.sideActors[0][slot] = this.selectedActor;
                    this.unitCounts[0][slot] = 1;
                    this.buffGrid[0][1]++;
                }
                this.game.changeState((short) 27);
                break;
            default:
                this.game.changeState((short) 27);
                break;
        }
        GameData.battleFx.start(10);
    }

    public void startCombat(Actor myActor, Actor enemyActor, boolean autoBattle) {
        GameData.battleFx.reset();
        // Types 1 and 2 skip the move records. For other types, each actor gets a fresh 150 x 4
        // table and a record set for each frame pair (3,4), (5,6) or (7,8) whose two values are
        // both positive.
        if (this.battleType != 1 && this.battleType != 2) {
            myActor.records = (int[][]) Array.newInstance(Integer.TYPE, 150, 4);
            myActor.timer = 0;
            if (myActor.frames[3] > 0 && myActor.frames[4] > 0) {
                addMoveRecords(myActor, myActor.frames[3], myActor.frames[4], 1);
            }
            if (myActor.frames[5] > 0 && myActor.frames[6] > 0) {
                addMoveRecords(myActor, myActor.frames[5], myActor.frames[6], 2);
            }
            if (myActor.frames[7] > 0 && myActor.frames[8] > 0) {
                addMoveRecords(myActor, myActor.frames[7], myActor.frames[8], 3);
            }
            setupSide(myActor, 0);
            enemyActor.records = (int[][]) Array.newInstance(Integer.TYPE, 150, 4);
            enemyActor.timer = 0;
            if (enemyActor.frames[3] > 0 && enemyActor.frames[4] > 0) {
                addMoveRecords(enemyActor, enemyActor.frames[3], enemyActor.frames[4], 1);
            }
            if (enemyActor.frames[5] > 0 && enemyActor.frames[6] > 0) {
                addMoveRecords(enemyActor, enemyActor.frames[5], enemyActor.frames[6], 2);
            }
            if (enemyActor.frames[7] > 0 && enemyActor.frames[8] > 0) {
                addMoveRecords(enemyActor, enemyActor.frames[7], enemyActor.frames[8], 3);
            }
            setupSide(enemyActor, 1);
        }
        findAllies(enemyActor);
        this.battleData = new BattleScene(this, GameData.cityTable[this.currentMap][22]);
        this.battleData.startBattle(this.battleType, myActor, enemyActor);
        if (myActor == this.selectedActor) {
            this.battleData.spawnLine(myActor, 0);
        } else if (enemyActor == this.selectedActor) {
            this.battleData.spawnLine(enemyActor, 1);
        }
        this.battleData.initBattle();
        this.battleData.autoBattle = autoBattle;
        // The camera follows only in auto battle.
        if (autoBattle) {
            this.battleData.cameraFollows = true;
        } else {
            this.battleData.cameraFollows = false;
        }
    }

    /**
     * Rank xs[29] is capped at 10, and at most one rank is gained per call. The surplus carries
     * over: with xs[38] = 40, ex = 30 and a threshold of 50, the rank rises and 20 remains.
     * Returns 1 only on promotion.
     */
    public int gainExperience(Actor a, int ex) {
        if (a.xs[29] >= 10) {
            a.xs[29] = 10;
            return 0;
        }
        a.xs[38] = a.xs[38] + ex;
        int frequency = getAttackBonus(a);
        if (a.xs[38] < frequency) {
            return 0;
        }
        a.xs[29] = a.xs[29] + 1;
        a.xs[38] = a.xs[38] - frequency;
        // The promotion event and title are shown only for actors in the player's faction.
        if (a.xs[2] == this.playerActor.xs[2]) {
            GameData.postEvent(8, a.stats[4]);
            UiPainter.showTitle(GameData.actorNames[a.stats[4]] + "晋升为" + GameData.rankNames[a.xs[29]]);
        }
        return 1;
    }

    /**
     * The checks run in order. Returns 3 when raw[cost] has reached the table maximum, 1 when
     * keys[techId] is below the requirement, 2 when the required skill is under its level,
     * otherwise 0. The cost argument indexes both unit.raw and the techTable row.
     */
    public int getActionStatus(Actor unit, int techId, int cost) {
        sumStatGroups(unit);
        if (unit.raw[cost] >= GameData.techTable[cost][6]) {
            return 3;
        }
        if (unit.keys[techId] < GameData.techTable[cost][14]) {
            return 1;
        }
        int requiredSkillId = GameData.techTable[cost][15];
        int requiredLevel = GameData.techTable[cost][16];
        if (requiredSkillId != 0) {
            return unit.raw[requiredSkillId] < requiredLevel ? 2 : 0;
        }
        return 0;
    }

    public void countUnitTypes() {
        // Index 0 is skipped. Counts are added to the existing values, and nothing here resets
        // them.
        for (int i = 1; i < this.actorCount; i++) {
            if (this.battleActors[i] != null) {
                GameData.actorCounts[this.battleActors[i].stats[4]]++;
            }
        }
    }

    public void addGold(int gd) {
        seedScramble(checksum() + gd);
    }

    public void updateRelation(int id, int value) {
        if (id < 1) {
            return;
        }
        // Capped at 200 with no lower bound. Ids below 1 are ignored.
        GameData.factionTable[id][6] = GameData.factionTable[id][6] + value;
        if (GameData.factionTable[id][6] > 200) {
            GameData.factionTable[id][6] = 200;
        }
        int custId = this.playerActor.xs[2];
        // Columns 7 to 9 hold linked ids and 10 to 12 their paired values. Links between this
        // faction and the player's faction are cleared in both directions.
        for (int i2 = 7; i2 < 10; i2++) {
            if (GameData.factionTable[id][i2] == custId) {
                GameData.factionTable[id][i2] = 0;
                GameData.factionTable[id][i2 + 3] = 0;
            }
            if (GameData.factionTable[custId][i2] == id) {
                GameData.factionTable[custId][i2] = 0;
                GameData.factionTable[custId][i2 + 3] = 0;
            }
        }
    }

    public void findAllies(Actor a) {
        // Only actors with stats[4] >= 80 collect allies. Slot 0 is left as it is, and slots 1 to
        // 4 are filled from id 94 upward with members of the same faction; the scan stops at five
        // children.
        if (a.stats[4] < 80) {
            return;
        }
        a.childCount = 1;
        for (int i2 = 94; i2 < GameData.actorTable.length; i2++) {
            if (this.battleActors[i2].stats[4] != a.stats[4] && this.battleActors[i2].stats[13] != 0 && this.battleActors[i2].stats[3] != 0 && this.battleActors[i2].xs[2] > 0 && this.battleActors[i2].xs[2] == a.xs[2]) {
                a.children[a.childCount] = this.battleActors[i2];
                a.childCount = a.childCount + 1;
                if (a.childCount >= 5) {
                    return;
                }
            }
        }
    }

    public void joinTeam(Actor a, Actor b) {
        // No-op when both are already in the same positive faction.
        if (a.xs[2] == b.xs[2] && b.xs[2] > 0) {
            return;
        }
        applyLevelTier(a);
        clearUnitState(a);
        a.xs[2] = b.xs[2];
        a.stats[21] = 30;
        a.stats[24] = 60;
        a.stats[25] = 1;
        a.stats[27] = b.stats[4];
        // xs[34] and xs[35] are reset from xs[44] and xs[45].
        a.xs[34] = a.xs[44];
        a.xs[35] = a.xs[45];
        a.xs[42] = 0;
        a.xs[43] = 0;
        if (a.xs[0] == 9) {
            a.stats[26] = b.stats[0];
        }
        if (b == this.playerActor) {
            // The event is posted only when joining the player: 6 for xs[0] == 9, otherwise 5.
            GameData.postEvent(a.xs[0] == 9 ? 6 : 5, a.stats[4]);
        }
    }
}
