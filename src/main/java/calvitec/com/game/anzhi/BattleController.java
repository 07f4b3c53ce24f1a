/*
 * Runs the field part of the game around one shared unit table, filled from the NPC data file, and
 * the map arrays of whichever scene loadStage last bound. Each update call moves the camera, steps
 * the script runner, moves the player and the NPCs on the current map, and advances the calendar.
 * A new day runs updateCities and a new month runs monthlyUpdate, which grows cities, pays income,
 * places debuting units and lets factions attack one another. A battle passes through startBattle,
 * startCombat, resolveBattle and endBattle in that order, and those methods share mode,
 * terrainGrid, flagGrid and unitGrid. World state lives in the static GameData tables, and units
 * are looked up by their stats[0] id, which loadNpcData also uses as their slot in units.
 */
package calvitec.com.game.anzhi;

import app.gfx.AnimationData;
import app.gfx.Animator;
import app.gfx.TableBase;
import app.gfx.UiPainter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

import java.io.DataInputStream;

/**
 * Keeps the map grids, the unit table and the current selection, and runs rumors, task offers,
 * skill allocation, route movement and the camera.
 */
// 交互指令处理、装备更换、任务与物品队列，以及每月的城市与势力结算
class BattleController {
      /**
       * resolveBattle adds battleData.rewardGold here each time a defending unit falls, and the
       * total is paid out with addGold only when the attackers win in mode 3 or 4.
       */
      public static int battleGold;        // 战斗中累计的金钱
     /**
      * Item row chosen by pickLoot after a won battle. resolveBattle leaves it null while the bag
      * is full, and a null row skips both the bag insert and the focus call.
      */
     public static int[] lootRow;
     /**
      * startBattle fills all ten entries with 50. Only entry 0 grows after that, and resolveBattle
      * gives that value to every member of the winning leader's team.
      */
     public static int[] battleExp;         // [方] 战斗中累计的经验
    /**
     * Five cached textures, one per scene mapType. loadSceneTexture fills a slot the first time
     * that type is needed, and because the field is static every later map of that type reuses it.
     */
    public static Texture[] sceneTextures;
    /**
     * showIntro passes this value to travelTo as the map id, with cell (8, 8), when
     * eventState.flags[2] is clear.
     */
    public static int baseY = 64;
    /**
     * Unit kinds that assignTask can pick as the target of a task in slot 6.
     */
    private static final int[] targetKinds = {65, 66, 69, 70};
    /**
     * Item ids that assignTask can pick for a task in slot 7.
     */
    private static final int[] searchKinds = {34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
    // neighbour offsets: the four sides first, then the four corners
    private static int[][] DIR_DELTA = { { -1, 0 }, { 0, -1 }, { 0, 1 },
            { 1, 0 }, { -1, 1 }, { 1, -1 }, { -1, -1 }, { 1, 1 } };
    /**
     * 36 item ids for pickLoot. Repeated ids are more likely to be drawn, and each unit kind draws
     * only from a prefix of this array whose length is its randomBelow bound.
     */
    private static final int[] LOOT_POOL_A = {1, 2, 3, 8, 13, 14, 15, 15, 30, 30, 49, 52, 53, 50, 51, 55, 90, 95, 100, 25, 26,
            27, 28, 29, 52, 53, 25, 26, 27, 28, 29, 31, 32, 91, 96, 101};
    /**
     * 28 item ids. pickLoot draws from the whole array for every unit kind outside 65 to 70.
     */
    private static final int[] LOOT_POOL_B = {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 48, 54, 58, 59, 60, 61, 62, 63,
            64, 65, 66, 67, 68, 69, 70};
    public int activeIndex;
    public Texture sceneTexture;
    public int itemIndex;
    public int jobIndex;
    public int keyIndex;
    public int listIndex;
    public int menuIndex;
    /**
     * With cityLevel this holds the player's gold: seedScramble stores gold XOR a fresh random key
     * here, and getGold XORs the two again. Writing either field directly changes the gold.
     */
    private int hashSeed;
    /**
     * Filled by unlockAchievement just before it starts script 109.
     */
    public String endingText;
    /**
     * Battle type from 1 to 5, set by startBattle. startCombat, resolveBattle and endBattle branch
     * on it: 1 and 2 are one-to-one fights, 3 is a field fight, 4 attacks a city and 5 defends
     * one.
     */
    public int mode = 0;
    /**
     * startBattle allocates this as [2][3]. Per side, [0] is 2 when a city governor's team takes
     * part and 1 otherwise, and findFirstFlag scans the defender flags only up to that value.
     */
    public int[][] terrainGrid;        // [0]=进攻方, [1]=防守方; [1]=剩余部队数, [2]=当前部队序号
    /**
     * startBattle sets a slot to 1 when its unit has xs[34] of at least 1. findFirstFlag picks the
     * lowest defender slot still set.
     */
    public int[][] flagGrid;           // [方][部队] 战败后清零
    public int listCount;
    /**
     * startBattle fills a slot other than 0 only in modes 4 and 5, where selectedUnit is appended
     * at the garrison leader's state index.
     */
    public Actor[][] unitGrid;         // [方][0] = 对战双方主将 {进攻方, 防守方}
    /**
     * Bound by loadSceneTexture to the scene's own layer arrays. drawStage draws layers 0 to 3 as
     * tiles, and layer 4 marks blocked cells for movement and placement.
     */
    public byte[][][] layerData;
    // unit id standing on each cell, 0 when empty
    public int[][] occupancy; //2维数组，值为0表示没有单位，值>0表示单位序号 如：occupancy[1][2]=10，表示在map中位置(1,2)有个单位序号为10
    // distance marks used by the path search
    private int[][] pathGrid;
    /**
     * Source x and y in sceneTexture for each tile value. initGrid fills entries 1 to 252, and
     * tile value 0 means nothing is drawn.
     */
    public int[][] tileOrigins;
    public int targetX;
    public int targetY;
    /**
     * Animation index chosen as layouts[stats[14]][stats[5]], so stats[14] must be 0, 1 or 2 and
     * stats[5] 0 to 3 wherever applyFrame or refreshSprite use it.
     */
    public int[][] layouts = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 0, 0, 0, 0 } };
    /**
     * Units are stored at their own stats[0] id, not at their row in the file, so slots of units
     * can be filled beyond this count.
     */
    public int unitCount = 0; //units的实际数量
    /**
     * Many methods read its stats and xs without a null check, so selectGeneral must set it before
     * update, assignTargets or monthlyUpdate run.
     */
    public Actor playerUnit = null; // 玩家角色
    /**
     * Set to units[71] by the constructor. In sieges startBattle gives it a troop setup through
     * setupGeneral and xs[44] equal to the city's column 10 times 1000, and startCombat calls
     * setupFortress for whichever side holds it.
     */
    public Actor selectedUnit = null;
    /**
     * The random key for the gold value; seedScramble replaces it on every gold change.
     */
    public int cityLevel = 0;
    // last cell reached by the path search: x, y, distance
    private int[] pathEnd = { 0, 0, 0 };
    /**
     * Map size in tiles of 48 pixels, taken from the scene by loadSceneTexture.
     */
    public int mapColumns = 0;
    public int mapRows = 0;
    /**
     * Map size in pixels; movement, the camera clamp and the probe checks in moveMainUnit use
     * these as exclusive upper bounds.
     */
    public int mapPixelWidth = 0;
    public int mapHeight = 0;
    /**
     * Top-left corner of the camera in map pixels. updateVisibleTiles copies it into
     * GameData.scrollX and scrollY before drawing.
     */
    public int viewX = 0;
    public int viewY = 0;
    /**
     * [0] and [1] are the lowest allowed camera coordinates, and [2] and [3] are the viewport
     * width and height. The constructor replaces the default 240 by 320 with the real screen size.
     */
    public int[] clipRect = { 0, 0, 240, 320 };
    public int[] visibleTiles = {0, 0, 0, 0}; //可见地图范围：起始x、起始y、结束x、结束y
    private int bannerFrames = 0; //标题横幅剩余显示帧数
    /**
     * Capacity of pendingQueue. The constructor allocates the array once with this size, so a
     * later change here does not resize it.
     */
    public int maxRegistered = 150;
    public int registeredCount = 0; //pendingQueue数量
    /**
     * Scratch copies used by mergeLoot; eight entries match the length of queuedIds and
     * queuedCounts.
     */
    private int[] prevLootIds = new int[8];
    private int[] prevLootCounts = new int[8];
    private int prevLootSize = 0;
    /**
     * Names for cityTable columns 0 to 16, shown by updateCities after a city project finishes;
     * the column named is the one in cityTable[][24].
     */
    private String[] cityColumnNames = { "ID", "\u5206\u7c7b", "\u9635\u8425", "\u4e3b\u89d2\u5173\u7cfb",
            "\u592a\u5b88ID", "\u4e16\u754c\u5750\u6807X", "\u4e16\u754c\u5750\u6807Y", "\u519b\u4e8b",
            "\u5546\u4e1a", "\u6280\u672f", "\u57ce\u9632", "\u519c\u4e1a", "\u6cbb\u5b89", "BGM",
            "\u6c11\u5fc3", "\u4eba\u53e3", "\u7cae\u98df" };
    /**
     * Eleven rows indexed by the tier that setupGeneral derives. Column 0 is the group size copied
     * to range, and columns 1 to 3 are troop types for frames 3, 5 and 7, where 0 leaves that
     * group empty.
     */
    private int[][] levelTable = { { 8, 36, 39, 0 }, { 15, 36, 42, 39 }, { 20, 37, 42, 39 }, { 25, 37, 42, 39 },
            { 25, 37, 42, 39 }, { 30, 37, 43, 39 }, { 30, 37, 43, 40 }, { 35, 38, 43, 40 }, { 40, 38, 44, 40 },
            { 45, 38, 44, 41 }, { 45, 38, 44, 51 } };
    public GameData game;
    public Actor[] units;
    public AnimationData[] animations;
    public SceneData[] scenes;
    public int currentMap;
    public ScriptRunner scripts;
    public MissDefTable taskTable;
    /**
     * Task slot ids the player has accepted, in acceptance order. registerId prevents duplicates,
     * and registeredCount gives the number of valid entries.
     */
    public int[] pendingQueue;
    /**
     * Parallel arrays of at most eight id and count pairs. addPending merges a repeated id,
     * takeFromQueue removes an emptied entry by shifting later ones down, and tryMergeSlot moves
     * entries into a unit's troop groups.
     */
    public int[] queuedIds;
    public int[] queuedCounts;
    public int pendingCount;//queuedIds数量
    /**
     * Shop stocks that restockShops clears and refills every month; showScene hands one of them to
     * shop.
     */
    public Spawner armoryStock;
    public Spawner marketStock;
    public Spawner bazaarStock;
    /**
     * The player's inventory, with room for 60 entries.
     */
    public Spawner bag;
    public Spawner specialStock;
    public OptionSelector optionSelector;
    public Shop shop;
    /**
     * Unit id the player last touched or bumped into. update uses it as the defending unit for
     * battles started by scripts, and for results 11 and 12 it is also passed to startBattle as
     * the city index.
     */
    public int contactIndex;
    /**
     * Unit id that update sends into battle against contactIndex.
     */
    public int opponentIndex;
    // dialogue relation of the unit talked to: 1 stranger, 2 xs[0] == 9, 3 same faction, 4 own follower
    public int talkMode;
    /**
     * City fought over in modes 4 and 5, set by startBattle and handed to transferCity by
     * resolveBattle.
     */
    public int besiegedCity;
    /**
     * City id taken from a portal unit's stats[8] when moveMainUnit opens the city screen.
     */
    public int visitedCity;
    /**
     * Map and cell that travelTo records before each trip, so a later call with kind 2 or more can
     * go back; every trip overwrites them with the place being left.
     */
    public int previousRow;
    public int previousMap;
    public int previousCol;
    /**
     * Created in startCombat and dropped in endBattle, so it is null outside a battle.
     */
    public BattleScene battleData;
    public int defeatedId;            // = unitGrid[1][0].stats[0]
    public int mapWidth;
    public int mapHeight2;
    public int stage;
    public int[][] grid;
    public int tick = 0;
    public int mapLeft;
    public int mapIndex;
    public int zoneCount;
    public int[][] mapCellData;
    public int newUnitSlot = 0;
    public int moduleId;
    // the name typed on the name screen; scripts put it into their text lines
    public String playerName;

    /**
     * Loads every scene, then the NPC table, then the systems that refer to units, so the order of
     * these steps matters.
     */
    BattleController(GameData game) {
        this.game = game;
        // Slots are addressed by each unit's stats[0] id, so ids from the NPC file must stay below
        // 1500.
        units = new Actor[1500];
        // One shared animation per character kind, created lazily by refreshSprite and indexed by
        // stats[4].
        animations = new AnimationData[GameData.characterTable.length];
        sceneTextures = new Texture[5];
        // Every city row gets its own scene, so a city index and a map id name the same scene;
        // placeUnit and placeInArea index scenes with either.
        scenes = new SceneData[GameData.cityTable.length];
        for (int city = 0; city < GameData.cityTable.length; city++) {
            scenes[city] = new SceneData();
            scenes[city].loadScene(city);
        }
        // Before loadStage runs, occupancy and layerData are still null, so nothing that reads the
        // map may run yet.
        currentMap = 0;
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = UiPainter.screenWidth;
        clipRect[3] = UiPainter.screenHeight;
        // Loops over units run from 1 up to this row count, and selectedUnit below reads slot 71, so the
        // NPC file must be loaded first.
        unitCount = loadNpcData("/db/Npcs.dat");
        selectedUnit = units[71];
        // Start date. unlockAchievement counts the years of play from 192.
        Calendar.setDate(192, 2, 20, 9);
        this.scripts = new ScriptRunner();
        this.scripts.load();
        this.taskTable = new MissDefTable();
        this.taskTable.load();
        // Task queue with maxRegistered slots; registeredCount starts at 0 from its initialiser.
        this.pendingQueue = new int[maxRegistered];
        // Eight entries, matching the prevLoot arrays that mergeLoot copies into.
        this.queuedIds = new int[8];
        this.queuedCounts = new int[8];
        this.pendingCount = 0;
        // Each shop stock holds 20 entries; restockShops fills them.
        this.armoryStock = new Spawner();
        armoryStock.init(20);
        this.marketStock = new Spawner();
        marketStock.init(20);
        this.bazaarStock = new Spawner();
        bazaarStock.init(20);
        this.bag = new Spawner();
        bag.init(60);
        this.specialStock = new Spawner();
        specialStock.init(20);
        this.optionSelector = new OptionSelector();
        this.shop = new Shop();
        // countUnitTypes only adds to GameData.idCounts, so this single call gives the count of
        // loaded units per kind; a second call would double the figures.
        countUnitTypes();
        // Prints those per-kind counts to standard output.
        System.out.print("\n=====统计信息:======\n");
        for (int i = 1; i < GameData.idCounts.length; i++) {
            System.out.printf("ID[%d]=%d\n", i, GameData.idCounts[i]);
        }
    }

    /**
     * For faction iNation, gathers up to eight neighbouring cities held by other factions and
     * attacks the one whose owner has the lowest force in factionTable[][18]. It returns 1 when an
     * attack was resolved or the player's defence screen opened, and 0 when nothing happened.
     */
    private int tryCityAttack(int iNation) {
        int j;
        int attacker, defTownId;
        // Candidate targets; the scan stops after 8, so at most 8 of the 9 slots are used. A city
        // bordering several of the nation's cities can be listed more than once.
        int[] defTowns = new int[9];
        int defTownNum = 0;

        // Rows 0 and 1 are skipped, both as attackers and, through this loop, as the source of
        // targets.
        for (j = 2; j < GameData.cityTable.length; j++) {
            if (GameData.cityTable[j][1] != 1)
                continue;

            // Only cities with ownership flag 1 whose owner is iNation can launch an attack.
            attacker = GameData.cityTable[j][2];
            if (attacker != iNation)
                continue;

            // A city is skipped when column 7, 8 or 9 holds the nation's own id.
            if (GameData.cityTable[j][7] == iNation || GameData.cityTable[j][8] == iNation
                    || GameData.cityTable[j][9] == iNation)
                continue;

            int i;
            // Columns 17 to 20 are read as city ids; a value of 0 or less is ignored.
            for (i = 17; i < 21; i++) {
                defTownId = GameData.cityTable[j][i];
                if (defTownId > 0) {
                    // Cities already owned by the attacker are not targets.
                    if (GameData.cityTable[defTownId][2] != iNation) {
                        defTowns[defTownNum] = defTownId;
                        defTownNum++;
                    }
                }

                if (defTownNum == 8)
                    break;
            }

            if (defTownNum == 8)
                break;
        }

        // No foreign neighbour means no attack, and the faction keeps its accumulated force.
        if (defTownNum == 0)
            return 0;

        // Finds the candidate whose owning faction has the lowest factionTable[][18]. The
        // comparison is strict, so among equal values the first candidate listed wins.
        int minForce = 99999;
        int minForceIdx = 0;

        int i;
        for (i = 0; i < defTownNum; i++) {
            int townId = defTowns[i];
            // the nation owning this town
            int nationId = GameData.cityTable[townId][2];
            // Force values are per faction, so two candidate cities of one owner compare equal.
            int force = GameData.factionTable[nationId][18];

            if (force >= minForce)
                continue;
            minForce = GameData.factionTable[nationId][18];
            minForceIdx = i;
        }

        int townId = defTowns[minForceIdx];
        int nationId = GameData.cityTable[townId][2];

        // An attack on the player's faction needs playerUnit.stats[25] of at least 5 and a defender.
        // Otherwise nothing changes and 0 is returned.
        if (nationId == playerUnit.xs[2]) {
            if (playerUnit.stats[25] >= 5) {
                GameData.attackedCity = townId;// 当主城被攻击时

                // 找一个能开战的将领和敌人作战
                GameData.defenderId = findNpcOfKind(iNation);
                // findNpcOfKind returns 0 when no general of the attacker is found, and then
                // nothing happens and the method returns 0, leaving the attacker's force in place
                // for the next month.
                if (GameData.defenderId > 0) {
                    // The attacker spends its whole force on the attack, and screen 40 is the
                    // player's defence.
                    GameData.factionTable[iNation][18] = 0;
                    UiPainter.statusText = GameData.factionNames[iNation]
                            + "\u52bf\u529b\u5bf9\u4f60\u7684\u57ce\u5e02\u3010" + GameData.cityNames[townId]
                            + "\u3011\u53d1\u8d77\u4e86\u8fdb\u653b\uff01\u8bf7\u8fdb\u884c\u9632\u5b88\u6218\uff01";
                    game.setScreen((short) 40);
                    return 1;
                }
            }
        } else {
            // The attacker wins when its force is at least the defender's. For example 950 against
            // 700 transfers the town, while 950 against 1000 fails.
            if (GameData.factionTable[iNation][18] >= minForce) {
                transferCity(townId, iNation);
                // Force resets to 0 whether or not the attack succeeds, so monthlyUpdate must
                // build it past 900 again before the next attempt.
                GameData.factionTable[iNation][18] = 0;
                UiPainter.enqueueToast(GameData.factionNames[iNation] + "\u519b\u5bf9"
                        + GameData.cityNames[townId]
                        + "\u53d1\u52a8\u653b\u51fb!   \u5e76\u8d62\u5f97\u4e86\u80dc\u5229");
                // Event 9 records a conquered town and event 10 a failed attack; both carry the
                // town id.
                GameData.postEvent(9, townId);
            } else {
                GameData.factionTable[iNation][18] = 0;
                UiPainter.enqueueToast(GameData.factionNames[iNation] + "\u519b\u5bf9"
                        + GameData.cityNames[townId]
                        + "\u53d1\u52a8\u653b\u51fb!   \u4f46\u5931\u8d25\u4e86\uff01");
                GameData.postEvent(10, townId);
            }

            return 1;
        }

        return 0;
    }

    /**
     * Removes faction forceIdx: clears its factionTable[][4], leaves its cities with owner 0 and
     * turns its generals into unaffiliated ones. Because [4] becomes 0, the disband pass in
     * updateCities will not pick the same faction again.
     */
    private void disbandFaction(int forceIdx) {
        GameData.factionTable[forceIdx][4] = 0;

        int i;
        // Only cities with ownership flag 1 change owner.
        for (i = 1; i < GameData.cityTable.length; i++) {
            if (GameData.cityTable[i][1] == 1) {
                if (GameData.cityTable[i][2] == forceIdx) {
                    GameData.cityTable[i][2] = 0;
                }
            }
        }

        // Only generals (stats[16] of 3) of the faction are released; xs[2], stats[25], stats[24]
        // and xs[29] are all set to 0.
        for (i = 1; i < unitCount; i++) {
            if (units[i] == null) {
                continue;
            }

            if (units[i].stats[16] == 3) {
                if (units[i].xs[2] == forceIdx) {
                    units[i].xs[2] = 0;
                    units[i].stats[25] = 0;
                    units[i].stats[24] = 0;
                    units[i].xs[29] = 0;
                }
            }
        }

        // Only a toast is queued here; updateCities adds its own title after calling this.
        UiPainter.enqueueToast(GameData.factionNames[forceIdx] + "\u52bf\u529b\u706d\u4ea1\u4e86\uff01");
    }

    /**
     * Kinds 13 to 17, 19, 20 and 65 to 70. createUnit starts such units with stats[17] set to 1,
     * which drawStage reads before drawing a unit's name.
     */
    private boolean isFortressType(int facilityIdx) {
        return facilityIdx == 19 || facilityIdx == 14 || facilityIdx == 13
                || facilityIdx == 15 || facilityIdx == 16
                || facilityIdx == 17 || facilityIdx == 20
                || (facilityIdx >= 65 && facilityIdx <= 70);
    }

    /**
     * Binds the map fields of this controller to scene mapIdx and makes sure the tile texture for
     * its mapType is loaded. loadStage calls it before initGrid and updateOccupancy, which both
     * need these fields.
     */
    private void loadSceneTexture(int mapIdx) {
        int mapType = scenes[mapIdx].mapType;

        // Sizes in tiles, used as bounds by the path search, movement and drawing.
        this.mapColumns = scenes[mapIdx].width;
        this.mapRows = scenes[mapIdx].height;
        // occupancy and layerData refer to the scene's own arrays, so writes to them change the scene
        // data.
        this.occupancy = scenes[mapIdx].cellTypes;
        // Sizes in pixels, used by the camera clamp and pixel movement.
        this.mapPixelWidth = scenes[mapIdx].pixelWidth;
        this.mapHeight = scenes[mapIdx].pixelHeight;
        this.layerData = scenes[mapIdx].layers;
        // A fresh distance grid sized to this map, so canReach never reads marks left from another
        // map.
        this.pathGrid = new int[mapRows][mapColumns];

        // Textures are cached per mapType in the static array, so maps of the same type share one
        // texture.
        if (sceneTextures[mapType] == null) {
            String fileName = "/sence/img" + mapType + GameData.imageExt;
            sceneTextures[mapType] = UiPainter.loadTexture(fileName);
        }

        // initGrid returns early when this is null, so this must be set before initGrid is called.
        this.sceneTexture = sceneTextures[mapType];
    }

    // breadth-first search over free cells; returns 1 when (Ex, Ey) is reachable within energy steps
    private int canReach(int Sx, int Sy, int Ex, int Ey, int energy) {
        // Cells are marked -1 when blocked, 0 when free and not yet reached, and otherwise with 1
        // plus their step distance from the start.
        int px, py, i, j, k;
        // Neighbour order is up, right, down, left. buildPath uses the same order.
        int[][] DIRX = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        int c;

        // Below 2 steps the method answers 1 without searching, so pathGrid and pathEnd keep
        // whatever an earlier search left.
        if (energy < 2)
            return 1;

        // Rebuilds the whole grid on each call.
        for (i = 0; i < mapRows; i++) {
            for (j = 0; j < mapColumns; j++) {
                // The target cell counts as free even when a unit stands on it, so a route can end
                // on an occupied cell.
                if (Ex == j && Ey == i && this.occupancy[i][j] > 0) {
                    this.pathGrid[i][j] = 0;
                } else if (layerData[4][i][j] == 1 || this.occupancy[i][j] != 0) {
                    this.pathGrid[i][j] = -1;
                } else {
                    this.pathGrid[i][j] = 0;
                }
            }
        }

        // The start is marked 1, so a cell n steps away carries mark n + 1.
        this.pathGrid[Sy][Sx] = 1;

        // Wave c scans the whole grid for cells marked c and marks their free neighbours c + 1, so
        // the cost grows with energy times the map area.
        for (c = 1; c <= energy; c++) {
            for (py = 0; py < mapRows; py++) {
                for (px = 0; px < mapColumns; px++) {
                    if (this.pathGrid[py][px] != c)
                        continue;
                    for (k = 0; k < 4; k++) {
                        int dx, dy;
                        dx = px + DIRX[k][0];
                        dy = py + DIRX[k][1];
                        // Bounds are checked before the grid is read, so cells on the map edge are
                        // handled.
                        if (dx >= 0 && dx < mapColumns && dy >= 0 && dy < mapRows
                                && (this.pathGrid[dy][dx] == 0)) {
                            this.pathGrid[dy][dx] = c + 1;
                            // pathEnd follows the last cell marked. On success it is the target
                            // with its distance mark, which buildPath starts from; when the target
                            // is 3 steps away, pathEnd[2] is 4.
                            this.pathEnd[0] = dx;
                            this.pathEnd[1] = dy;
                            this.pathEnd[2] = c + 1;
                            if (dx == Ex && dy == Ey)
                                return 1;
                        }
                    }
                }
            }
        }
        // Not reached within energy steps; pathEnd then holds the last cell the search marked.
        return 0;
    }

    // 加载NPC
    private int loadNpcData(String Filename) {
        // Reads a table of unsigned 16-bit big-endian values: a 4-byte header with the row count
        // and the column count, then one record of nCol values per row. Each row goes through
        // createUnit and lands in units at its stats[0] id.
        byte[] data_buf;
        int[] ibuf;
        int loaded = 0;

        // The asset path is normalised before libGDX opens it as an internal file.
        String path = UiPainter.normalizePath(Filename);
        data_buf = new byte[4];

        try {
            DataInputStream file = new DataInputStream(Gdx.files.internal(path).read());
            file.readFully(data_buf);
            // header: row count and column count, both big-endian shorts
            int nRow = (data_buf[0] & 0xFF) * 256 + (data_buf[1] & 0xFF);
            // For example, header bytes 0x01 0x2C give 1 * 256 + 44 = 300 rows.
            int nCol = (data_buf[2] & 0xFF) * 256 + (data_buf[3] & 0xFF);
            // One buffer of nCol * 2 bytes is reused for every row.
            data_buf = new byte[nCol * 2];
            ibuf = new int[nCol];
            // readFully throws at end of file, so a file with fewer rows than its header lands in
            // the catch block.
            for (int r = 0; r < nRow; r++) {
                file.readFully(data_buf);
                for (int c = 0; c < nCol; c++) {
                    // The high byte is masked to 0 to 255 and shifted by one byte, so values run
                    // from 0 to 65535 without sign.
                    ibuf[c] = data_buf[c * 2] & 0xFF;
                    ibuf[c] = ibuf[c] * 256 + (data_buf[c * 2 + 1] & 0xFF);
                }

                // A row is handed over even when its kind is invalid; createUnit then returns null
                // and the row is skipped.
                Actor npc = this.createUnit(ibuf);
                if (npc != null)
                    this.units[npc.stats[0]] = npc;
            }

            // The stream is closed only on the normal path.
            file.close();
            // The header's row count is returned even when some rows were rejected, and the
            // constructor uses it as unitCount.
            loaded = nRow;
        } catch (Exception ex) {
            // On an error the count stays 0, but units already stored by earlier rows remain in
            // the table.
            ex.printStackTrace();
        }

        return loaded;
    }

    /**
     * Gives the direction code that leads from the first point toward the second: 2 means x falls
     * and 3 means x rises, 0 means y falls and 1 means y rises, which matches how moveMainUnit and
     * moveUnit move for each code.
     */
    public static int directionTo(int nCsrX, int nCsrY, int nCsrXOld,
                                  int nCsrYOld) {
        // The horizontal axis wins only when it has strictly the larger gap, so a diagonal tie
        // gives a vertical direction.
        if (UiPainter.abs(nCsrX - nCsrXOld) > UiPainter.abs(nCsrY - nCsrYOld)) {
            if (nCsrX > nCsrXOld)
                return 2;
            else
                return 3;
        } else {
            // Equal points fall through to here and give 1. For example, from (5, 3) toward (2, 3)
            // the x gap wins and the result is 2.
            if (nCsrY > nCsrYOld)
                return 0;
            else
                return 1;
        }
    }

    /**
     * Appends steps rows to player.tables, using player.speed as the write cursor. Each row holds
     * foot_type in column 0 and action_type in column 3; placeTroops later fills columns 1 and 2
     * with positions.
     */
    private void addMoveRecords(Actor player, int foot_type, int steps,
                                int action_type) {
        int step;
        // A type below 1 or a count below 1 adds nothing.
        if (foot_type < 1)
            return;

        if (steps < 1)
            return;

        if (player == null)
            return;
        if (player.tables == null)
            return;

        // A batch that would reach 150 rows is dropped whole, not cut short. For example, with
        // speed 100 a batch of 50 adds no rows.
        if (player.speed + steps >= 150)
            return;

        // Rows are written in call order, so group one occupies rows 0 to frames[4] - 1, which is
        // the layout placeTroops expects.
        for (step = 0; step < steps; step++) {
            player.tables[player.speed][0] = foot_type;
            player.tables[player.speed][1] = 0;
            player.tables[player.speed][2] = 0;
            player.tables[player.speed][3] = action_type;
            player.speed++;
        }
    }

    /**
     * Gives city to nation with no governor, halves columns 7 to 10 and clears columns 24 to 28.
     * Integer division rounds down, so 75 becomes 37.
     */
    private void transferCity(int city, int nation) {
        GameData.cityTable[city][2] = nation;
        GameData.cityTable[city][4] = 0;
        GameData.cityTable[city][7] /= 2;
        GameData.cityTable[city][8] /= 2;
        GameData.cityTable[city][9] /= 2;
        GameData.cityTable[city][10] /= 2;
        // Clearing 24 to 27 cancels any project that updateCities was counting, and 28 is the
        // number of recruits left this month.
        GameData.cityTable[city][24] = 0;
        GameData.cityTable[city][25] = 0;
        GameData.cityTable[city][26] = 0;
        GameData.cityTable[city][27] = 0;
        GameData.cityTable[city][28] = 0;
    }

    /**
     * Adds amount to xs[34], keeps it at or below xs[44], and shows a title with the part actually
     * added.
     */
    public static void addFood(Actor player, int amount) {
        player.xs[34] += amount;
        // For example, with xs[34] at 80 of 100 and an amount of 30, the value is capped at 100
        // and the title shows 20.
        if (player.xs[34] > player.xs[44]) {
            amount -= player.xs[34] - player.xs[44];
            player.xs[34] = player.xs[44];
        }

        // Nothing is shown when the value was already full or the amount was not positive; a
        // negative amount lowers xs[34] without a floor.
        if (amount > 0)
            UiPainter.showTitle(GameData.foodGainText + amount);
    }

    /**
     * Ends a walk: only state 1 returns to state 0 with speed 0. processTurn calls this when no
     * direction key is held.
     */
    private void clearStatus(Actor player){
    	if (player.stats[14] != 1)
            return;

        player.stats[14] = 0;
        player.stats[15] = 0;
        applyFrame(player);
    }

    /**
     * Adds amount to xs[35], the value that useItem refills for item kind 3.
     */
    public static void addMorale(Actor player, int amount) {
        player.xs[35] += amount;
        // Only the upper cap in xs[45] is enforced. Negative amounts can lower xs[35]
        // without limit.
        if (player.xs[35] > player.xs[45]) {
            player.xs[35] = player.xs[45];
        }
    }
    
    private void resetAction(Actor player) {
    	// Nothing is reset while the sprite is still animating. State 4 clears stats[13] and
    	// stats[34] instead of the state fields.
    	if (player.sprite.active) { 
    		return;
    	}
    	
        if (player.stats[14] == 4) {
            player.stats[13] = 0;
            // It is xs[34], not a stats entry, that is zeroed here together with stats[13], as
            // moveMainUnit also does in state 4.
            player.xs[34] = 0;
        } else {
            player.stats[14] = 0;
            player.stats[15] = 0;
            applyFrame(player);
        }
    }
    
    /**
     * Starts or turns a walk in direction direct, but only from state 0 or 1, so states 4 and 5
     * keep control until they end.
     */
    private void stateChange(Actor player, int direct) { 
    	if (player.stats[14] != 0) {
    		if (player.stats[14] != 1) {
    			return;	
    		}
    	}

        // An active walk already heading this way is left alone, so a held key does not restart
        // the animation each update.
        if (player.sprite.active && player.stats[14] == 1
                && player.stats[5] == direct)
            return;

        player.stats[14] = 1;
        player.stats[5] = direct;
        // Walking speed comes from xs[53], which refreshStats and createUnit set to 12.
        player.stats[15] = player.xs[53];
        applyFrame(player);
    }

    /**
     * 查找到对面最近的单位
     */
    private int findUnitInFront(Actor unit) {
        // Returns the stats[0] id of the first occupied cell among the three offsets that
        // GameData.frontOffsets gives for the unit's facing, or 0. handleAction uses the id as an
        // index into units, which works because units are stored at their stats[0].
        int direct;
        int occupant;
        int dx, dy;

        if (unit == null) {
            return 0;
        }

        // The facing must be 0 to 3, as frontOffsets is indexed by it.
        direct = unit.stats[5];

        for (int i = 0; i < 3; i++) {
            dx = unit.stats[1] + GameData.frontOffsets[direct][i][0];
            dy = unit.stats[2] + GameData.frontOffsets[direct][i][1];

            // Offsets that leave the map are skipped rather than stopping the search.
            if (dx < 0 || dx >= mapColumns || dy < 0 || dy >= mapRows)
                continue;

            // 这些地方有玩家时，才能攻击
            occupant = this.occupancy[dy][dx];

            // The first hit in offset order wins, even if another listed cell also holds a unit.
            if (occupant > 0) {
                return occupant;
            }
        }

        return 0;
    }

    /**
     * Categories 6 and above are not active. createUnit allocates xs and the other arrays only for
     * active units, so code that reads xs must first check this or the category.
     */
    public static boolean isActive(Actor unit) {
        if (unit.stats[16] >= 6) {
            return false;
        }

        return true;
    }

    // walks the distance marks back from the last reached cell
    private int[][] buildPath() {
        // Returns a path of cells indexed by distance mark: row i holds the cell whose mark is i,
        // from row 1, the start, to row pathEnd[2], the end.
        int xx = 0, yy = 0;
        int px, py, currEnergy, k;
        int[][] DIRX = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        boolean bFound;

        int[][] p;
        // The walk starts from the cell canReach recorded last, so canReach must have run on the
        // current pathGrid.
        px = this.pathEnd[0];
        py = this.pathEnd[1];
        currEnergy = this.pathEnd[2];

        // Row 0 is never written and stays at (0, 0); advanceRoute starts reading from row 1.
        p = new int[currEnergy + 1][2];

        p[currEnergy][0] = px;
        p[currEnergy][1] = py;

        // Each pass steps to the first neighbour, in up, right, down, left order, whose mark is
        // one lower; any such neighbour lies on a shortest path.
        while (true) {
            bFound = false;
            for (k = 0; k < 4; k++) {
                if (bFound == true)
                    break;

                xx = px + DIRX[k][0];
                yy = py + DIRX[k][1];
                if (xx >= 0 && xx < mapColumns && yy >= 0 && yy < mapRows) {
                    // Bounds are checked before the grid is read.
                    if (this.pathGrid[yy][xx] == currEnergy - 1) {
                        bFound = true;
                        p[currEnergy - 1][0] = xx;
                        p[currEnergy - 1][1] = yy;
                    }
                }
            }
            // For example, an end mark of 4 fills rows 3, 2 and 1 and then stops, giving a 5-row
            // array.
            if (bFound == true) {
                currEnergy--;
                px = xx;
                py = yy;
            } else {
                break;
            }

            // The loop ends once mark 1, the start, has been written.
            if (currEnergy != 1) {
                continue;
            } else {
                break;
            }
        }
        // If no lower neighbour is found the loop stops early and the unfilled low rows stay at
        // (0, 0).
        return p;
    }

    /**
     * Makes the lowest defender slot that is still flagged the current defender; resolveBattle
     * calls it when the attackers still have units.
     */
    private void findFirstFlag() {
        // If no flag has state 1, terrainGrid[1][2] keeps its previous value.
        for (int i = 0; i < terrainGrid[1][0]; i++) {
            if (this.flagGrid[1][i] == 1) {
                terrainGrid[1][2] = i;
                break;
            }
        }
    }

    /**
     * Rebuilds the sprite of every unit whose stats[3] is mapId, so units on a newly loaded map
     * are drawn at their stored pixel positions.
     */
    private void refreshUnitsOnMap(int mapId) {
        int i;

        if (units == null)
            return;

        for (i = 1; i < unitCount; i++) {
            if (units[i] == null)
                continue;

            if (units[i].stats[3] == mapId)
                refreshSprite(units[i]);
        }
    }

    /**
     * Kinds 1 and 12 give false. refreshSprite builds no sprite for them, and createUnit sets
     * their stats[23] to 0, so drawStage and update skip them.
     */
    public static boolean isNotCommander(Actor player) {
        return player.stats[4] != 1
                && player.stats[4] != 12;
    }

    public static int getLevelUpExp(Actor player){
    	// Example: xs[36] of 3 gives a need of 600.
    	return player.xs[36] * 200;
    }

    /**
     * Counts calls while units[30] is on a map, and on the third call rebuilds it as a member of
     * faction 20 next to the player. updateCities calls it once per day.
     */
    private void updateEventCountdown() {
        // 事件处理
        Actor pz;
        int k, ni, nj;
        int mapId;

        // stats[3] of 0 means the unit is on no map, and then its counter does not advance.
        pz = units[30];
        if (pz.stats[3] == 0)
            return;

        // stats[22] is the counter; it is reset on the third call.
        pz.stats[22]++;
        if (pz.stats[22] < 3)
            return;
        pz.stats[22] = 0;

        // A positive factionTable[][6] makes that faction's units close in on the player in
        // moveUnit and starts battles when they bump into the player.
        GameData.factionTable[20][6] = 10;

        // The unit leaves the player's team before its values are rewritten.
        removeUnit(playerUnit, 30);
        // Rewrites the unit from fixed values: faction 20, level base xs[18] of 30 and 44 for
        // xs[19] to xs[22].
        units[30].stats[13] = 1;
        units[30].stats[17] = 1;
        units[30].stats[27] = 0;
        units[30].xs[2] = 20;
        units[30].xs[18] = 30;
        units[30].xs[19] = 44;
        units[30].xs[20] = 44;
        units[30].xs[21] = 44;
        units[30].xs[22] = 44;
        units[30].xs[31] = 0;

        // initUnit re-derives level, limits and troops from the values just written.
        initUnit(units[30]);
        // The unit is placed on the player's map, on the first neighbour cell in DIR_DELTA order
        // that is inside the map, not blocked in layer 4 and empty.
        mapId = playerUnit.stats[3];
        // place the unit on the first free cell around the player
        for (k = 0; k < DIR_DELTA.length; k++) {
            ni = playerUnit.stats[1] + DIR_DELTA[k][0];
            nj = playerUnit.stats[2] + DIR_DELTA[k][1];
            if (nj < 0 || nj >= mapRows)
                continue;
            if (ni < 0 || ni >= mapColumns)
                continue;
            int occupant = this.occupancy[nj][ni];
            // Any nonzero layer 4 value blocks here.
            int block = layerData[4][nj][ni] & 0xff;
            if (block != 0)
                continue;
            if (occupant != 0)
                continue;

            placeUnit(units[30], mapId, ni, nj);
            break;
        }
    }

    /**
     * Sets weather and music for a city from the calendar month, with random chances in winter and
     * summer.
     */
    private void setWeatherAndMusic(int city) {
        boolean play = false;
        // December to March gives an 80 percent chance of weather mode 2 with track 14.
        if (Calendar.month == 12 || Calendar.month < 4) {
            if (UiPainter.randomBelow(100) < 80) {
                game.weather.setMode(2);
                GameData.sound.playMusic(14);
                play = true;
            }
        } else if (Calendar.month > 5 && Calendar.month < 9) {
            // June to August gives a 70 percent chance of weather mode 1 with track 12.
            if (UiPainter.randomBelow(100) < 70) {
                game.weather.setMode(1);
                GameData.sound.playMusic(12);
                play = true;
            }
        }

        // Without seasonal weather, and in months 4, 5 and 9 to 11, the city's own track in column
        // 13 plays.
        if (!play) {
            game.weather.reset();
            GameData.sound.playMusic(GameData.cityTable[city][13]);
        }
    }

    public static int getRankUpExp(Actor unit) {
        // Example: xs[29] of 2 gives 300.
        return 100 + unit.xs[29] * 100;
    }

    /**
     * Daily settlement called by update when the day changes: recount cities per faction, advance
     * city projects, refresh the player's team, run the unit 30 countdown, then check for victory
     * and disband factions with no cities.
     */
    private void updateCities() {
        // Only factions 1 to 21 are reset before the recount.
        for (int faction = 1; faction < 22; faction++) {
            GameData.factionTable[faction][13] = 0;
        }
        // faction 13's column 6 is cleared every day.
        GameData.factionTable[13][6] = 0;
        // City counts in factionTable[][13] are rebuilt here from ownership (cityTable[][1] == 1 and
        // owner cityTable[][2]). The victory and disband checks below depend on these fresh counts,
        // so this loop must stay ahead of them.
        for (int city = 1; city < GameData.cityTable.length; city++) {
            int[] row = GameData.cityTable[city];
            if (row[1] == 1) {
                GameData.factionTable[row[2]][13]++;
            }
            // Columns 24 to 27 of a city row describe a project: the column to raise, turns done,
            // turns needed and the amount.
            if (row[24] != 0) {
                // A project with no governor in cityTable[][4] is cancelled. Otherwise cityTable[][25]
                // counts turns up to the duration in cityTable[][26].
                if (row[4] == 0) {
                    row[24] = 0;
                    row[25] = 0;
                } else {
                    // For example, with 26 at 3 the project completes on the third day it is
                    // counted.
                    row[25]++;
                    if (row[25] >= row[26]) {
                        // index 24 names the city value being improved, 27 holds the amount
                        row[row[24]] += row[27];
                        if (row[row[24]] > 100) {
                            row[row[24]] = 100;
                        }
                        // The governor named in column 4 is looked up in units and given 100
                        // experience through addExperience.
                        UiPainter.enqueueToast(GameData.cityNames[city] + "城的内政完成！" + cityColumnNames[GameData.cityTable[city][24]] + "增加了" + String.valueOf(GameData.cityTable[city][27]));
                        // The governor id in column 4 is used directly as the units index.
                        addExperience(this.units[GameData.cityTable[city][4]], 100);
                        row[25] = 0;
                        row[24] = 0;
                    }
                }
            }
        }
        // Every member of the player's team is recalculated each day, so equipment and skill
        // changes take full effect by the next day at the latest.
        for (int i = 0; i < this.playerUnit.state; i++) {
            refreshStats(this.playerUnit.children[i]);
        }
        // Runs before the victory check.
        updateEventCountdown();
        // Victory: the first faction from 1 to 21 with at least 47 cities that is also the
        // player's faction, which must be above 0. It unlocks the achievement and returns,
        // skipping the disband pass and script 108 for that day.
        int candidate = 1;
        while (true) {
            if (candidate < 22) {
                if (GameData.factionTable[candidate][13] < 47 || this.playerUnit.xs[2] != candidate || this.playerUnit.xs[2] <= 0) {
                    candidate++;
                } else {
                    unlockAchievement(candidate);
                    return;
                }
            } else {
                break;
            }
        }
        for (int faction = 1; faction < 14; faction++) {
            // Factions 4 and 6 are never disbanded. A faction needs a nonzero factionTable[][4] and
            // zero cities to be removed.
            if (faction != 4 && faction != 6 && GameData.factionTable[faction][4] != 0 && GameData.factionTable[faction][13] == 0) {
                disbandFaction(faction);
                UiPainter.showTitle(GameData.factionNames[faction] + "势力灭亡了！");
            }
        }
        // While units[30] is off every map and eventState.counters[2] is positive, progress is
        // saved and script 108 is restarted each day after its defs[108][1] is reset.
        if (this.units[30].stats[3] == 0 && GameData.eventState.counters[2] > 0) {
            this.game.saveProgress();
            this.scripts.defs[108][1] = 0;
            this.scripts.startScript(this, 108);
        }
    }

    /**
     * Marks the achievement for the winning faction, saves, and starts ending script 109 with a
     * summary text. Factions without a listed entry still save and show the title.
     */
    private void unlockAchievement(int faction) {
        if (faction == 1) {
            GameData.eventState.unlocked[7] = 1;
        }
        if (faction == 2) {
            GameData.eventState.unlocked[8] = 1;
        }
        if (faction == 3) {
            GameData.eventState.unlocked[9] = 1;
        }
        if (faction == 14) {
            GameData.eventState.unlocked[10] = 1;
        }
        if (faction == 21) {
            GameData.eventState.unlocked[11] = 1;
        }
        if (faction == 17) {
            GameData.eventState.unlocked[12] = 1;
        }
        if (faction == 19) {
            GameData.eventState.unlocked[13] = 1;
        }
        if (faction == 15) {
            GameData.eventState.unlocked[14] = 1;
        }
        if (faction == 16) {
            GameData.eventState.unlocked[15] = 1;
        }
        this.game.saveProgress();
        UiPainter.showTitle("获得统一天下的成就");
        // The summary counts years from 192 inclusive, so year 200 gives 9, and adds victory and
        // defeat counts for the total number of battles.
        this.endingText = "你为" + GameData.factionNames[faction] + "势力统一了全国！其间历经" + String.valueOf((Calendar.year - 192) + 1) + "年，大小战役" + String.valueOf(GameData.victoryCount + GameData.defeatCount) + "次，并赢得其中的" + String.valueOf(GameData.victoryCount) + "次战斗，亲手斩杀敌人" + String.valueOf(GameData.enemiesKilled) + "人，比武胜利" + String.valueOf(GameData.duelCount) + "次，招募士兵" + String.valueOf(GameData.soldiersRecruited) + "人，你的功绩无人能及，你的名字" + GameData.generalNames[19] + "将镌刻在三国历史上！& &示例工作室制作开发&2015年1月&www.studio.example";
        this.scripts.startScript(this, 109);
    }

    /**
     * First unit from index 80 that is present in play (stats[13] not 0) and belongs to faction
     * kind, or 0. Every slot from 80 up to the character table length is read, so those slots must
     * hold units.
     */
    private int findNpcOfKind(int kind) {
        for (int i = 80; i < GameData.characterTable.length; i++) {
            if (this.units[i].stats[13] != 0 && this.units[i].xs[2] == kind) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Moves the player by stats[15] pixels in its facing and handles what it bumps into: script
     * triggers of kind 1, portals of kind 12, and plain blocking.
     */
    private void moveMainUnit() {
        int newX;
        int newY;
        Actor actor = this.playerUnit;
        // The sprite is started on each call, so the walk animation keeps running while moving.
        actor.sprite.start();
        // State 4 ends when its animation finishes, clearing stats[13] and xs[34].
        if (!actor.sprite.active && actor.stats[14] == 4) {
            actor.stats[13] = 0;
            actor.xs[34] = 0;
            return;
        }
        // Zero speed means the player is standing, so nothing moves.
        if (actor.stats[15] == 0) {
            return;
        }
        // newX/newY is the new position, probeX/probeY a probe point 10 pixels further ahead
        int probeX = actor.stats[11];
        int probeY = actor.stats[12];
        switch (actor.stats[5]) {
            case 0:
                newX = probeX;
                newY = probeY - actor.stats[15];
                probeY = newY - 10;
                break;
            case 1:
                newX = probeX;
                newY = probeY + actor.stats[15];
                probeY = newY + 10;
                break;
            case 2:
                newX = probeX - actor.stats[15];
                newY = probeY;
                probeX = newX - 10;
                break;
            case 3:
                newX = probeX + actor.stats[15];
                newY = probeY;
                probeX = newX + 10;
                break;
            default:
                newX = probeX;
                newY = probeY;
                break;
        }
        // The probe, not the new position, is bounds-checked, so the unit stops about 10 pixels
        // short of the map edge. Only the axis being moved is probed. Zero is excluded, and so are
        // mapHeight and mapPixelWidth.
        if (probeY <= 0 || probeY >= this.mapHeight || probeX <= 0 || probeX >= this.mapPixelWidth) {
            return;
        }
        // Pixel to tile: tiles are 48 pixels, so pixel 264 lies in tile 5.
        int tileX = newX / 48;
        int tileY = newY / 48;
        // Within the same tile only the pixel position changes, so occupancy stays as it is.
        if (tileY == actor.stats[2] && tileX == actor.stats[1]) {
            actor.stats[11] = newX;
            actor.stats[12] = newY;
        } else {
            // Any other tile is checked for blocking before the move.
            int occupantId = this.occupancy[tileY][tileX];
            if ((this.layerData[4][tileY][tileX] & 255) != 0 || occupantId != 0) {
                // Blocked ground with no unit simply stops the move.
                if (occupantId > 0) {
                    Actor occupant = this.units[occupantId];
                    if (occupant.stats[4] == 1) {
                        // A kind 1 trigger stops the player and runs its script only when canRun
                        // allows it; otherwise it just blocks.
                        if (this.scripts.canRun(this, occupant.stats[7]) > 0) {
                            this.contactIndex = occupantId;
                            actor.stats[15] = 0;
                            this.scripts.startScript(this, this.units[occupantId].stats[7]);
                            return;
                        }
                        return;
                    }
                    // Kind 12 units are portals whose stats[7] to stats[10] give travelTo its
                    // arguments.
                    if (occupant.stats[4] == 12) {
                        // The city screen (state 32) opens only for a city with ownership flag 1
                        // while currentMap is 1. Any other case goes through travelTo with the
                        // occupant's stats 7 to 10.
                        if (GameData.cityTable[this.units[occupantId].stats[8]][1] == 1 && this.currentMap == 1) {
                            this.contactIndex = occupantId;
                            this.visitedCity = this.units[occupantId].stats[8];
                            actor.stats[15] = 0;
                            this.game.setScreen((short) 32);
                            return;
                        }
                        travelTo(this.units[occupantId].stats[7], this.units[occupantId].stats[8], this.units[occupantId].stats[9], this.units[occupantId].stats[10]);
                        return;
                    }
                    // Other units block without any reaction.
                    return;
                }
                return;
            }
            // The old cell is cleared only if it still holds the player's id, so another unit's id
            // is never erased.
            if (this.occupancy[actor.stats[2]][actor.stats[1]] == actor.stats[0]) {
                this.occupancy[actor.stats[2]][actor.stats[1]] = 0;
            }
            // Moving into the new cell updates occupancy, the tile and the pixel position
            // together, keeping them consistent.
            this.occupancy[tileY][tileX] = actor.stats[0];
            actor.stats[1] = tileX;
            actor.stats[2] = tileY;
            actor.stats[11] = newX;
            actor.stats[12] = newY;
        }
        // The sprite follows the pixel position in both the same-tile and new-tile cases.
        actor.sprite.setOffset(newX, newY);
    }

    /**
     * Called by update for every unit whose stats[13] is 0. A general of kind 79 or below counts
     * calls in stats[22], and after more than 3000 calls it is put back into play one level higher
     * with xs[19] and xs[20] raised by one.
     */
    private void retireUnit(Actor unit) {
        if (unit.stats[13] != 0) {
            return;
        }
        // Only generals (category 3) count up.
        if (unit.stats[16] != 3) {
            return;
        }
        if (unit.stats[4] > 79) {
            return;
        }
        // The counter goes up by one per call, so it takes 3001 calls to reach the limit.
        unit.stats[22] = unit.stats[22] + 1;
        if (unit.stats[22] > 3000) {
            unit.stats[13] = 1;
            unit.stats[22] = 0;
            // Level, xs[19] and xs[20] each rise by 1. This keeps the sum that processTurn checks,
            // since xs[42] is untouched and the sum and the level both grow by one.
            unit.xs[36] = unit.xs[36] + 1;
            unit.xs[19] = unit.xs[19] + 1;
            unit.xs[20] = unit.xs[20] + 1;
            refreshStats(unit);
            resetUnitStats(unit);
        }
    }

    /**
     * Loads body image id once and keeps it in GameData.bodyTextures; ids below 1 use image 1.
     */
    private Texture loadBodyTexture(int id) {
        if (id < 1) {
            id = 1;
        }
        if (GameData.bodyTextures[id] == null) {
            GameData.bodyTextures[id] = UiPainter.loadTexture("/man/bd" + String.valueOf(id) + GameData.imageExt);
        }
        return GameData.bodyTextures[id];
    }

    /**
     * Fills tileOrigins for a 48-pixel tile sheet of 12 columns and 21 rows. Tile value n maps to
     * column (n - 1) % 12 and row (n - 1) / 12, so tile 1 is (0, 0), tile 12 is (528, 0) and tile
     * 13 is (0, 48).
     */
    private void initGrid() {
        // Needs the texture bound by loadSceneTexture.
        if (this.sceneTexture == null) {
            return;
        }
        this.tileOrigins = null;
        // 253 entries: index 0 is unused because tile 0 means empty.
        this.tileOrigins = new int[253][2];
        int row = 0;
        int index = 0;
        while (row < 21) {
            for (int col = 0; col < 12; col++) {
                // The index rises before use, so numbering starts at 1.
                index++;
                this.tileOrigins[index][0] = col * 48;
                this.tileOrigins[index][1] = row * 48;
            }
            row++;
        }
    }

    /**
     * Shows the animation for the unit's state and facing with flipping turned off.
     */
    private void applyFrame(Actor unit) {
        unit.sprite.setFlipMode(0);
        // stats[14] must be 0 to 2 to index layouts.
        unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
    }

    /**
     * Same cache rule as loadBodyTexture, for head images kept in GameData.headTextures.
     */
    private Texture loadHeadTexture(int id) {
        if (id < 1) {
            id = 1;
        }
        if (GameData.headTextures[id] == null) {
            GameData.headTextures[id] = UiPainter.loadTexture("/man/hd" + String.valueOf(id) + GameData.imageExt);
        }
        return GameData.headTextures[id];
    }

    /**
     * Per-update behaviour of a non-player unit on the current map: follow a scripted route, move
     * one step while walking, fight the player on contact when hostile, and otherwise choose a new
     * wander action once its animation stops.
     */
    private void moveUnit(Actor unit) {
        // While a script runs, only units with a scripted move command (counts[0] not 0) act.
        if (unit.counts[0] == 0 && this.scripts.isRunning()) {
            return;
        }
        // walkRoute only acts on units whose counts[0] is 8.
        walkRoute(unit);
        // Step size in pixels per update, from xs[53].
        int speed = unit.xs[53];
        int pixelWidth = this.mapPixelWidth;
        int pixelHeight = this.mapHeight;
        int newX = unit.stats[11];
        int newY = unit.stats[12];
        // The sprite is started on each call; it goes inactive when the animation ends or a move
        // is refused, and that inactivity triggers a new choice below.
        unit.sprite.start();
        // Movement happens only while walking (state 1) and while the animation is active.
        if (unit.stats[14] == 1 && unit.sprite.active) {
            switch (unit.stats[5]) {
                case 0:
                    newX = unit.stats[11];
                    newY = unit.stats[12] - speed;
                    break;
                case 1:
                    newX = unit.stats[11];
                    newY = unit.stats[12] + speed;
                    break;
                case 2:
                    newX = unit.stats[11] - speed;
                    newY = unit.stats[12];
                    break;
                case 3:
                    newX = unit.stats[11] + speed;
                    newY = unit.stats[12];
                    break;
            }
            // Bounds include zero but exclude mapPixelWidth and mapHeight. Leaving them only stops the
            // sprite.
            if (newX < 0 || newX >= pixelWidth || newY < 0 || newY >= pixelHeight) {
                // Leaving the map, with bounds 0 to width minus 1, only stops the sprite.
                unit.sprite.active = false;
            } else {
                int tileX = newX / 48;
                int tileY = newY / 48;
                // The unit may step into an empty cell or one it already holds, but only on ground
                // whose layer 4 value is 0.
                if ((this.occupancy[tileY][tileX] == 0 || this.occupancy[tileY][tileX] == unit.stats[0]) && this.layerData[4][tileY][tileX] == 0) {
                    unit.stats[11] = newX;
                    unit.stats[12] = newY;
                    unit.sprite.setOffset(newX, newY);
                    // The old cell is cleared only if it holds this unit's id.
                    if (this.occupancy[unit.stats[2]][unit.stats[1]] == unit.stats[0]) {
                        this.occupancy[unit.stats[2]][unit.stats[1]] = 0;
                    }
                    this.occupancy[tileY][tileX] = unit.stats[0];
                    unit.stats[1] = tileX;
                    unit.stats[2] = tileY;
                    unit.stats[11] = newX;
                    unit.stats[12] = newY;
                } else if (this.playerUnit.stats[1] != tileX || this.playerUnit.stats[2] != tileY) {
                    // Any blocked cell without the player just stops the unit.
                    unit.sprite.active = false;
                } else if (GameData.factionTable[unit.xs[2]][6] <= 0 && unit.stats[21] >= 0) {
                    // Bumping into the player starts a fight only when the unit's faction has a
                    // positive factionTable[][6] or its own stats[21] is negative.
                    unit.sprite.active = false;
                } else {
                    // Contact with a hostile unit starts a mode 3 battle with the player
                    // attacking.
                    startBattle(this.playerUnit, unit, 3, 0);
                }
            }
        }
        // No new choices are made while a script runs.
        if (this.scripts.isRunning()) {
            return;
        }
        if (!unit.sprite.active) {
            // A hostile general within 150 pixels (Manhattan distance) turns toward the player and
            // starts walking, so it closes in until contact.
            if (unit.stats[16] == 3 && GameData.factionTable[unit.xs[2]][6] > 0 && distance(unit, this.playerUnit) < 150) {
                // directionTo points from the unit toward the player.
                unit.stats[5] = directionTo(unit.stats[1], unit.stats[2], this.playerUnit.stats[1], this.playerUnit.stats[2]);
                unit.stats[14] = 1;
                unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                unit.stats[15] = unit.xs[53];
                return;
            }
            // stats[8] selects the wander pattern: 1 horizontal only, 2 vertical only, 3 standing,
            // anything else all four directions. placeUnit with an area resets it to 0.
            switch (unit.stats[8]) {
                case 1:
                    // Rolls 0 to 4: 2 stands, 0 and 1 go one way, 3 and 4 the other, so standing
                    // has a one in five chance.
                    int rollX = UiPainter.randomBelow(5);
                    if (rollX == 2) {
                        unit.stats[14] = 0;
                    } else if (rollX < 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 2;
                    } else if (rollX > 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 3;
                    }
                    unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                    return;
                case 2:
                    int rollY = UiPainter.randomBelow(5);
                    if (rollY == 2) {
                        unit.stats[14] = 0;
                    } else if (rollY < 2) {
                        unit.stats[14] = 1;
                        unit.stats[5] = 0;
                    } else if (rollY > 2) {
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
                    // Rolls 0 to 7: 0 to 3 walk that direction code and 4 to 7 stand, so half the
                    // choices stand.
                    int roll = UiPainter.randomBelow(8);
                    if (roll > 3) {
                        unit.stats[14] = 0;
                    } else {
                        unit.stats[14] = 1;
                        unit.stats[5] = roll;
                    }
                    unit.sprite.setAnimation(this.layouts[unit.stats[14]][unit.stats[5]]);
                    return;
            }
        }
    }

    /**
     * Accepts a task slot id into pendingQueue. Returns 0 when added, 2 when already present and 1
     * when the queue is full.
     */
    public int registerId(int id) {
        // The duplicate check runs only while there is room, so a full queue answers 1 even for an
        // id it already holds.
        if (this.registeredCount < this.maxRegistered) {
            for (int i = 0; i < this.registeredCount; i++) {
                if (this.pendingQueue[i] == id) {
                    return 2;
                }
            }
            this.pendingQueue[this.registeredCount] = id;
            this.registeredCount++;
            return 0;
        }
        return 1;
    }

    /**
     * Adds experience in xs[37] and raises the level in xs[36] by at most one per call. Returns 1
     * on a level-up and 0 otherwise.
     */
    public int addExperience(Actor unit, int value) {
        // A null unit or a value below 1 changes nothing.
        if (unit == null || value < 1) {
            return 0;
        }
        // Levels above 99 take no more experience.
        if (unit.xs[36] > 99) {
            UiPainter.showTitle("等级已满！");
            return 0;
        }
        // The threshold is xs[36] * 200, read before the level changes.
        unit.xs[37] = unit.xs[37] + value;
        int needed = getLevelUpExp(unit);
        // For example, at level 3 the need is 600: 550 plus 100 makes 650, giving level 4 with 50
        // left. Leftover experience above the next threshold waits for the next call.
        if (unit.xs[37] >= needed) {
            unit.xs[36] = unit.xs[36] + 1;
            unit.xs[37] = unit.xs[37] - needed;
            // A level-up adds one each to xs[42] and xs[43] and refills xs[34] and xs[35] to their
            // limits.
            unit.xs[42] = unit.xs[42] + 1;
            unit.xs[43] = unit.xs[43] + 1;
            unit.xs[34] = unit.xs[44];
            unit.xs[35] = unit.xs[45];
            // Only units of the player's faction post event 1.
            if (unit.xs[2] == this.playerUnit.xs[2]) {
                GameData.postEvent(1, unit.stats[4]);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Manhattan distance in pixels between the stored pixel positions.
     */
    public int distance(Actor from, Actor to) {
        return UiPainter.abs(from.stats[11] - to.stats[11]) + UiPainter.abs(from.stats[12] - to.stats[12]);
    }

    /**
     * Builds a unit from one NPC data row: params[0] is the id, [1] and [2] the tile, [3] the map,
     * [4] the kind indexing characterTable, and [5] to [10] and [19] go into stats. Rows with kind
     * 0 or beyond the table print a diagnostic and give null.
     */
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
        if (params != null && params[4] != 0 && params[4] < GameData.characterTable.length) {
            Actor actor = new Actor();
            actor.stats = new int[30];
            // The id is also the unit's slot in units and the value written into occupancy cells.
            actor.stats[0] = params[0];
            actor.stats[1] = params[1];
            actor.stats[2] = params[2];
            actor.stats[3] = params[3];
            // The kind selects the characterTable row used for category, starting values, images
            // and animation.
            actor.stats[4] = params[4];
            actor.stats[5] = params[5];
            actor.stats[6] = params[6];
            actor.stats[7] = params[7];
            actor.stats[8] = params[8];
            // Kinds 13 to 17 and 20 are forced to wander style 3, which keeps them standing.
            if (actor.stats[4] > 12 && actor.stats[4] < 18) {
                actor.stats[8] = 3;
            }
            if (actor.stats[4] == 20) {
                actor.stats[8] = 3;
            }
            actor.stats[9] = params[9];
            actor.stats[10] = params[10];
            // Pixel position is the centre of the tile: tile 5 gives 5 * 48 + 24 = 264.
            actor.stats[11] = (params[1] * 48) + 24;
            actor.stats[12] = (params[2] * 48) + 24;
            actor.stats[13] = 1;
            actor.stats[14] = 0;
            actor.stats[15] = 0;
            // Category from column 1: 1 and 2 are handled as townsfolk by handleAction, 3 as
            // generals, and 6 and above as inactive.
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
            // stats[23] is 0 for kinds 1 and 12, which drawStage and update then skip.
            if (isNotCommander(actor)) {
                actor.stats[23] = 1;
            } else {
                actor.stats[23] = 0;
            }
            actor.stats[24] = 0;
            actor.stats[25] = 0;
            actor.stats[26] = 0;
            // Inactive categories return with only stats filled, so xs, sprite and the other
            // arrays stay null for them.
            if (isActive(actor)) {
                actor.xs = new int[60];
                // Copies as many starting values as characterTable rows have columns; xs has 60
                // slots.
                for (int i = 0; i < GameData.characterTable[0].length; i++) {
                    actor.xs[i] = GameData.characterTable[params[4]][i];
                }
                // A unit that starts in a faction gets stats[24] of 80.
                if (actor.xs[2] > 0) {
                    actor.stats[24] = 80;
                }
                actor.xs[53] = 12;
                // Units whose xs[1] is 2 start facing direction 1.
                if (actor.xs[1] == 2) {
                    actor.stats[5] = 1;
                }
                // The starting level comes from the base value in xs[18], with experience and
                // points at 0.
                actor.xs[36] = actor.xs[18];
                actor.xs[37] = actor.xs[38] = 0;
                actor.xs[42] = actor.xs[43] = 0;
                // All units except kind 19 start with xs[18] pending points in xs[43], which
                // collectSkills spends below.
                if (actor.stats[4] != 19) {
                    actor.xs[43] = actor.xs[18];
                }
                actor.counts = new int[]{0, 0, 0, 0};
                actor.values = new int[]{0, 0, 0, 0, 0};
                actor.cols = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
                actor.colors = new int[]{0, 0, 0, 0, 0};
                actor.ys = new int[15];
                actor.hits = new int[15];
                // Default hits values that refreshStats adds to xs[48], xs[49] and xs[50].
                actor.hits[3] = 5;
                actor.hits[4] = 3;
                actor.hits[12] = 30;
                // The team list holds the leader at slot 0, state is the team size, and timer is
                // the capacity that hasRoom checks.
                actor.children = new Actor[7];
                actor.children[0] = actor;
                actor.state = 1;
                actor.timer = 5;
                // Officer positions filled by placeTroops from the formation map.
                actor.paths = new int[8][2];
                Spawner spawner = new Spawner();
                spawner.init(15);
                actor.spawner = spawner;
                // Starting equipment is copied from item ids in characterTable columns into
                // equipment rows: column 6 to slot 2 and column 17 to slot 11.
                if (actor.xs[6] > 0) {
                    copyItemToSlot(actor, actor.xs[6], 2);
                }
                if (actor.xs[17] > 0) {
                    copyItemToSlot(actor, actor.xs[17], 11);
                }
                // Units with xs[1] of 3 and kind above 80 take slots 7 and 10 from columns 7 and
                // 5; all others use columns 15 and 16.
                if (actor.xs[1] == 3 && actor.stats[4] > 80) {
                    if (actor.xs[7] > 0) {
                        copyItemToSlot(actor, actor.xs[7], 7);
                    }
                    if (actor.xs[5] > 0) {
                        copyItemToSlot(actor, actor.xs[5], 10);
                    }
                } else {
                    if (actor.xs[15] > 0) {
                        copyItemToSlot(actor, actor.xs[15], 7);
                    }
                    if (actor.xs[16] > 0) {
                        copyItemToSlot(actor, actor.xs[16], 10);
                    }
                }
                // A main weapon of type 42 or 43 in slot 10 clears slot 11, the same rule
                // equipItem applies.
                if (actor.spawner.table[10][0] > 0 && (actor.spawner.table[10][1] == 42 || actor.spawner.table[10][1] == 43)) {
                    clearEquipSlot(actor, 11);
                }
                // One skill level per skillTable row, used by sumStatGroups, collectSkills and
                // refreshStats.
                actor.raw = new byte[GameData.skillTable.length];
                actor.keys = new int[5];
                actor.offsets = new int[9];
                actor.rows = new int[8];
                refreshStats(actor);
                // frames is allocated after refreshStats, which set range, and before setupTroops,
                // which reads range for group sizes.
                actor.frames = new int[12];
                setupTroops(actor);
                // xs[34] and xs[35] are filled from xs[44] and xs[45] only after refreshStats and
                // setupTroops have run.
                actor.xs[34] = actor.xs[44];
                actor.xs[35] = actor.xs[45];
                // Spends the pending points in xs[43] on skills and records up to three skills in
                // xs[54] to xs[56].
                collectSkills(actor);
                return actor;
            }
            // Inactive units are still returned and stored in units.
            return actor;
        }
        return null;
    }

    /**
     * Monthly governor assignment: clears governors of cities not ruled by the player, then places
     * each eligible general from index 80 as governor of the first city of its faction that lacks
     * one.
     */
    public void assignTargets() {
        // The player's own cities keep their governors only while the player is a ruler (stats[25]
        // of 5 or more).
        for (int city = 2; city < GameData.cityTable.length; city++) {
            if (GameData.cityTable[city][1] == 1 && (GameData.cityTable[city][2] != this.playerUnit.xs[2] || this.playerUnit.stats[25] < 5)) {
                GameData.cityTable[city][4] = 0;
            }
        }
        for (int npc = 80; npc < GameData.characterTable.length; npc++) {
            // Eligible units are in play, on a map and in a faction, not led by the player
            // (stats[27] differs from the player's kind) and not in faction 20.
            if (this.units[npc].stats[13] != 0 && this.units[npc].stats[3] != 0 && this.units[npc].xs[2] != 0 && this.units[npc].stats[27] != this.playerUnit.stats[4] && this.units[npc].xs[2] != 20) {
                // Rulers (rank 5) keep their rank; others fall to rank 1 and rise to 3 only if
                // they get a city.
                if (this.units[npc].stats[25] != 5) {
                    this.units[npc].stats[25] = 1;
                }
                // Cities 2 to 48 are searched in order, so lower-indexed units fill earlier
                // cities.
                for (int city = 2; city < 49; city++) {
                    if (GameData.cityTable[city][1] == 1 && GameData.cityTable[city][2] == this.units[npc].xs[2] && GameData.cityTable[city][4] <= 0) {
                        // The governor entry stores the unit's index in units.
                        GameData.cityTable[city][4] = npc;
                        if (this.units[npc].stats[25] != 5) {
                            this.units[npc].stats[25] = 3;
                        }
                        // The governor is moved into the city scene on its first free cell.
                        placeUnit(this.units[npc], city, 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Entries are keyed by id, and a repeated id adds count to its total. When the arrays are
     * full, a new id is dropped without notice.
     */
    public void addPending(int id, int count) {
        // Each existing entry is searched first, so adding to an existing id works even when all
        // eight slots are taken.
        for (int i = 0; i < this.pendingCount; i++) {
            if (this.queuedIds[i] == id) {
                this.queuedCounts[i] = this.queuedCounts[i] + count;
                return;
            }
        }
        if (this.pendingCount >= this.queuedIds.length) {
            return;
        }
        this.queuedIds[this.pendingCount] = id;
        this.queuedCounts[this.pendingCount] = count;
        this.pendingCount++;
    }

    /**
     * Moves the player to another map. Kind below 2 goes to (mapId, col, row); any other kind goes
     * back to the place recorded by the previous trip. Either way the place being left is
     * recorded.
     */
    public void travelTo(int kind, int mapId, int col, int row) {
        // Marks the map change for code reading GameData.mapChanged.
        GameData.mapChanged = 1;
        if (kind < 2) {
            this.previousMap = this.currentMap;
            this.previousCol = this.playerUnit.stats[1];
            this.previousRow = this.playerUnit.stats[2];
            // The player is placed before loadStage so the rebuilt occupancy includes the player.
            placeUnit(this.playerUnit, mapId, col, row);
            // loadStage binds the new map's arrays, rebuilds occupancy and sprites, may start a
            // script, and recentres the camera.
            loadStage(mapId);
            changeScene(5, mapId);
        } else {
            // return to the previously saved location
            int lastMap = this.previousMap;
            int lastCol = this.previousCol;
            int lastRow = this.previousRow;
            this.previousMap = this.currentMap;
            this.previousCol = this.playerUnit.stats[1];
            this.previousRow = this.playerUnit.stats[2];
            placeUnit(this.playerUnit, lastMap, lastCol, lastRow);
            loadStage(lastMap);
            changeScene(5, lastMap);
        }
        // gold set to 0 cancels any route in progress, since advanceRoute returns at once when
        // gold is 0. The walk state is also reset so the player arrives standing.
        this.playerUnit.gold = 0;
        this.playerUnit.stats[14] = 0;
        this.playerUnit.stats[15] = 0;
        applyFrame(this.playerUnit);
    }

    /**
     * Pays out task slot idx to unit a: column 9 as experience, 10 as gold, 11 and 12 as an item
     * and count, and 13 as rank experience.
     */
    public void claimReward(int idx, Actor a) {
        TableBase table = this.taskTable;
        // Returns for a negative idx or one above table.count. The fields of table[idx] are then
        // used in this order: 9, 10, 11 with amount 12, and 13.
        if (idx > table.count || idx < 0) {
            return;
        }
        if (this.taskTable.table[idx][9] > 0) {
            addExperience(a, this.taskTable.table[idx][9]);
            UiPainter.showTitle(GameData.expGainText + String.valueOf(this.taskTable.table[idx][9]));
        }
        if (this.taskTable.table[idx][10] > 0) {
            addGold(this.taskTable.table[idx][10]);
            UiPainter.showTitle(GameData.goldGainText + String.valueOf(this.taskTable.table[idx][10]));
        }
        if (this.taskTable.table[idx][11] > 0) {
            this.bag.addItem(this.taskTable.table[idx][11], this.taskTable.table[idx][12]);
            this.game.registerItem(this.taskTable.table[idx][11]);
            UiPainter.showTitle(GameData.itemGainText + GameData.itemNames[this.taskTable.table[idx][11]]);
        }
        if (this.taskTable.table[idx][13] > 0) {
            gainExperience(a, this.taskTable.table[idx][13]);
        }
        // Task type 1 asks for items, so the items named in columns 6 and 7 are taken from the bag
        // after the reward.
        if (this.taskTable.getType(idx) == 1) {
            this.bag.removeItem(this.taskTable.table[idx][6], this.taskTable.table[idx][7]);
        }
        // Each claim adds 10 to eventState.counters[8].
        GameData.eventState.counters[8] = GameData.eventState.counters[8] + 10;
    }

    /**
     * Plans a route for a to tile (x, y) when mode is 1 and the target is within 20 steps. The
     * target goes to hp and maxHp, the path to grid, zIndex starts at row 1, gold 1 marks the
     * route active, and attack is the update budget.
     */
    public void setRoute(int mode, Actor a, int x, int y) {
        // A failed search leaves the actor unchanged, so walkRoute tries again on its next call
        // because grid is still null.
        if (mode == 1 && 1 == canReach(a.stats[1], a.stats[2], x, y, 20)) {
            a.hp = x;
            a.maxHp = y;
            a.grid = buildPath();
            a.zIndex = 1;
            a.gold = 1;
            // The budget is 8 updates per path row after the first; a 5-row path gives 32.
            a.attack = (a.grid.length * 8) - 8;
        }
    }

    /**
     * Builds a new sprite for a from the shared animation of its kind and places it at the unit's
     * pixel position. Kinds 1 and 12 and a null unit are skipped.
     */
    public void refreshSprite(Actor a) {
        if (a == null || !isNotCommander(a)) {
            return;
        }
        int id = a.stats[4];
        // The shared animation is built once per kind and kept in animations.
        if (animations[id] == null) {
            animations[id] = new AnimationData();
            // Categories below 4 use a head and a body image, from characterTable columns 13 and
            // 14; the rest use only a head image.
            if (a.stats[16] < 4) {
                animations[id].setTexture(0, loadHeadTexture(GameData.characterTable[id][13]));
                animations[id].setTexture(1, loadBodyTexture(GameData.characterTable[id][14]));
            } else {
                animations[id].setTexture(0, loadHeadTexture(GameData.characterTable[id][13]));
            }
            // The animation file is chosen by characterTable column 11.
            String path = "man/XD" + String.valueOf(GameData.characterTable[id][11]) + ".anu";
            animations[id].load(path);
        }
        // A new animator is built on every call, so its previous frame and active state are not
        // kept.
        a.sprite = new Animator(animations[id]);
        a.sprite.setOffset(a.stats[11], a.stats[12]);
        // Inactive units show animation 0 because they have no state or facing to choose from.
        if (isActive(a)) {
            a.sprite.setAnimation(layouts[a.stats[14]][a.stats[5]]);
        } else {
            a.sprite.setAnimation(0);
        }
    }

    public void copyItemToSlot(Actor a, int itemId, int slot) {
        // Copies itemFieldCount fields of item itemId into row slot of the actor's equipment.
        for (int i = 0; i < GameData.itemFieldCount; i++) {
            a.spawner.table[slot][i] = GameData.itemTable[itemId][i];
        }
    }

    /**
     * Moves actor to a tile of map mapId through the scenes arrays, so it works for maps that are
     * not loaded. When mapId is currentMap, these cells are the same array as occupancy.
     */
    public void placeUnit(Actor actor, int mapId, int col, int row) {
        if (actor == null) {
            return;
        }
        // The old cell is cleared only if it holds the actor's id. The old map and tile must be
        // valid indices into scenes.
        if (this.scenes[actor.stats[3]].cellTypes[actor.stats[2]][actor.stats[1]] == actor.stats[0]) {
            this.scenes[actor.stats[3]].cellTypes[actor.stats[2]][actor.stats[1]] = 0;
        }
        actor.stats[3] = mapId;
        actor.stats[1] = col;
        actor.stats[2] = row;
        // The pixel position is set to the tile centre.
        actor.stats[11] = (actor.stats[1] * 48) + 24;
        actor.stats[12] = (actor.stats[2] * 48) + 24;
        // The new cell is written without checking whether it is free.
        this.scenes[actor.stats[3]].cellTypes[actor.stats[2]][actor.stats[1]] = actor.stats[0];
        refreshSprite(actor);
    }

    /**
     * Moves a to a free cell in a rectangle of map mapId, stepping stepX columns at a time, and
     * refreshes its sprite.
     */
    public void placeInArea(Actor a, int mapId, int x1, int y1, int areaWidth, int areaHeight, int stepX) {
        if (a == null) {
            return;
        }
        int oldMapId = a.stats[3];
        // fallback cell when the area has no free tile
        int col = 7;
        int row = 7;
        // The break leaves only the column loop, so scanning continues down the rows; the result
        // is the first free column in the lowest row of the area that has one.
        for (int y = y1; y < y1 + areaHeight; y++) {
            for (int x = x1; x < x1 + areaWidth; x += stepX) {
                if (this.scenes[mapId].cellTypes[y][x] == 0) {
                    row = y;
                    col = x;
                    break;
                }
            }
        }
        // Clears the old cell on the unit's previous map, if it still holds this unit.
        if (this.scenes[oldMapId].cellTypes[a.stats[2]][a.stats[1]] == a.stats[0]) {
            this.scenes[oldMapId].cellTypes[a.stats[2]][a.stats[1]] = 0;
        }
        a.stats[3] = mapId;
        a.stats[1] = col;
        a.stats[2] = row;
        a.stats[11] = (col * 48) + 24;
        a.stats[12] = (row * 48) + 24;
        this.scenes[mapId].cellTypes[a.stats[2]][a.stats[1]] = a.stats[0];
        refreshSprite(a);
    }

    /**
     * Sets up the two sides of a battle of type battleType, then switches screen. Duels (modes 1
     * and 2) start combat at once; modes 3 to 5 only prepare the sides and switch to screen 27.
     */
    public void startBattle(Actor myActor, Actor enemyActor, int battleType, int areaIndex) {
        this.mode = battleType;
        // Per side, terrainGrid[side][0] is a mode and [1] counts the units with xs[34] >= 1.
        // flagGrid marks which unitGrid slots hold such a unit.
        this.terrainGrid = new int[2][3];
        this.flagGrid = new int[2][10];
        this.unitGrid = new Actor[2][10];
        // Gold and per-slot experience for this battle start fresh.
        battleGold = 0;
        battleExp = new int[10];
        for (int i = 0; i < 10; i++) {
            battleExp[i] = 50;
        }
        int enemyId = -1;
        if (enemyActor != null) {
            enemyId = enemyActor.stats[4];
        }
        // Each mode fills slot 0 of each side and flags it only if its xs[34] is at least 1.
        switch (this.mode) {
            // Duels pit the two units directly, each side counting one unit regardless of xs[34].
            case 1:
            case 2:
                setupTroops(enemyActor);
                GameData.enemyActorId = enemyActor.stats[4];
                GameData.enemyUnitId = enemyActor.stats[0];
                this.terrainGrid[0][0] = 1;
                this.terrainGrid[0][1] = 1;
                this.terrainGrid[0][2] = 0;
                this.terrainGrid[1][0] = 1;
                this.terrainGrid[1][1] = 1;
                this.terrainGrid[1][2] = 0;
                this.flagGrid[0][0] = 1;
                this.flagGrid[1][0] = 1;
                this.unitGrid[0][0] = myActor;
                this.unitGrid[1][0] = enemyActor;
                // Combat starts before the screen switch so battleData exists when screen 16
                // shows.
                startCombat(this.unitGrid[0][0], this.unitGrid[1][0], false);
                this.game.setScreen((short) 16);
                break;
            // Mode 3: one unit per side, counted only if it has xs[34] of 1 or more.
            case 3:
                setupTroops(enemyActor);
                GameData.enemyActorId = enemyActor.stats[4];
                GameData.enemyUnitId = enemyActor.stats[0];
                this.terrainGrid[0][0] = 1;
                this.terrainGrid[0][1] = 0;
                this.terrainGrid[0][2] = 0;
                this.terrainGrid[1][0] = 1;
                this.terrainGrid[1][1] = 0;
                this.terrainGrid[1][2] = 0;
                this.unitGrid[0][0] = myActor;
                if (myActor.xs[34] < 1) {
                    this.flagGrid[0][0] = 0;
                } else {
                    this.flagGrid[0][0] = 1;
                    this.terrainGrid[0][1]++;
                }
                this.unitGrid[1][0] = enemyActor;
                if (enemyActor.xs[34] < 1) {
                    this.flagGrid[1][0] = 0;
                } else {
                    this.flagGrid[1][0] = 1;
                    this.terrainGrid[1][1]++;
                }
                this.game.setScreen((short) 27);
                break;
            // Mode 4 attacks city areaIndex; the city's side is the defender.
            case 4:
                GameData.enemyActorId = 0;
                GameData.enemyUnitId = 0;
                this.besiegedCity = areaIndex;
                // The city's column 10 times 1000 becomes selectedUnit's xs[44]; column 10 of 45
                // gives 45000.
                this.selectedUnit.xs[44] = GameData.cityTable[areaIndex][10] * 1000;
                // The city's column 7 picks the troop tier for selectedUnit.
                setupGeneral(GameData.cityTable[areaIndex][7]);
                this.terrainGrid[0][0] = 1;
                this.terrainGrid[0][1] = 0;
                this.terrainGrid[0][2] = 0;
                Actor defender;
                // A city garrison (column 4 > 0) becomes the defender with mode 2. selectedActor
                // is then appended after the garrison's children at slot state.
                if (GameData.cityTable[areaIndex][4] > 0) {
                    defender = this.units[GameData.cityTable[areaIndex][4]];
                    this.terrainGrid[1][0] = 2;
                    this.terrainGrid[1][1] = 0;
                    this.terrainGrid[1][2] = 0;
                    // Every member of the garrison leader's team gets its troops set up, although
                    // only the leader is placed in unitGrid.
                    for (int i = 0; i < defender.state; i++) {
                        setupTroops(defender.children[i]);
                    }
                } else {
                    // Without a governor, selectedUnit alone defends the city.
                    defender = this.selectedUnit;
                    this.terrainGrid[1][0] = 1;
                    this.terrainGrid[1][1] = 0;
                    this.terrainGrid[1][2] = 0;
                }
                this.unitGrid[0][0] = myActor;
                if (myActor.xs[34] < 1) {
                    this.flagGrid[0][0] = 0;
                } else {
                    this.flagGrid[0][0] = 1;
                    this.terrainGrid[0][1]++;
                }
                this.unitGrid[1][0] = defender;
                if (defender.xs[34] < 1) {
                    this.flagGrid[1][0] = 0;
                } else {
                    this.flagGrid[1][0] = 1;
                    this.terrainGrid[1][1]++;
                }
                // With a governor, selectedUnit joins the defenders at the slot after the leader's
                // team size.
                if (GameData.cityTable[areaIndex][4] > 0) {
                    int slot = defender.state;
                    this.unitGrid[1][slot] = this.selectedUnit;
                    this.flagGrid[1][slot] = 1;
                    this.terrainGrid[1][1]++;
                }
                this.game.setScreen((short) 27);
                break;
            // Mode 5 defends city areaIndex: the city's side is the attacker and enemyActor
            // defends.
            case 5:
                GameData.enemyActorId = 0;
                GameData.enemyUnitId = 0;
                this.besiegedCity = areaIndex;
                this.selectedUnit.xs[44] = GameData.cityTable[areaIndex][10] * 1000;
                setupGeneral(GameData.cityTable[areaIndex][7]);
                // The enemy's troops are set up, but the city's governor or selectedUnit attacks.
                setupTroops(enemyActor);
                this.terrainGrid[1][0] = 1;
                this.terrainGrid[1][1] = 0;
                this.terrainGrid[1][2] = 0;
                Actor attacker;
                if (GameData.cityTable[areaIndex][4] > 0) {
                    attacker = this.units[GameData.cityTable[areaIndex][4]];
                    this.terrainGrid[0][0] = 2;
                    this.terrainGrid[0][1] = 0;
                    this.terrainGrid[0][2] = 0;
                } else {
                    attacker = this.selectedUnit;
                    this.terrainGrid[0][0] = 1;
                    this.terrainGrid[0][1] = 0;
                    this.terrainGrid[0][2] = 0;
                }
                this.unitGrid[0][0] = attacker;
                if (attacker.xs[34] < 1) {
                    this.flagGrid[0][0] = 0;
                } else {
                    this.flagGrid[0][0] = 1;
                    this.terrainGrid[0][1]++;
                }
                this.unitGrid[1][0] = enemyActor;
                if (enemyActor.xs[34] < 1) {
                    this.flagGrid[1][0] = 0;
                } else {
                    this.flagGrid[1][0] = 1;
                    this.terrainGrid[1][1]++;
                }
                // As in mode 4, selectedUnit joins the garrison side at slot state.
                if (GameData.cityTable[areaIndex][4] > 0) {
                    int slot = attacker.state;
                    this.unitGrid[0][slot] = this.selectedUnit;
                    this.flagGrid[0][slot] = 1;
                    this.terrainGrid[0][1]++;
                }
                this.game.setScreen((short) 27);
                break;
            // Other modes change the screen only.
            default:
                this.game.setScreen((short) 27);
                break;
        }
        // Starts the screen overlay at frame 10; drawHud counts it up to 20 and clears it.
        GameData.overlayFrame = 10;
    }

    /**
     * Starts one combat between myActor and enemyActor: for non-duels it rebuilds both sides'
     * soldier lists and positions, gathers the enemy's allies, and creates battleData for the
     * current map.
     */
    public void startCombat(Actor myActor, Actor enemyActor, boolean autoBattle) {
        GameData.overlayFrame = 0;
        // Duels keep the actors' existing tables.
        if (this.mode != 1 && this.mode != 2) {
            // Tables hold up to 150 soldier rows; speed is the write cursor that addMoveRecords
            // advances.
            myActor.tables = new int[150][4];
            myActor.speed = 0;
            // A group is added only when both its type and its count are positive, in group order
            // 1, 2, 3.
            if (myActor.frames[3] > 0 && myActor.frames[4] > 0) {
                addMoveRecords(myActor, myActor.frames[3], myActor.frames[4], 1);
            }
            if (myActor.frames[5] > 0 && myActor.frames[6] > 0) {
                addMoveRecords(myActor, myActor.frames[5], myActor.frames[6], 2);
            }
            if (myActor.frames[7] > 0 && myActor.frames[8] > 0) {
                addMoveRecords(myActor, myActor.frames[7], myActor.frames[8], 3);
            }
            // The first side is laid out unmirrored, the enemy mirrored so the two face each
            // other.
            placeTroops(myActor, 0);
            enemyActor.tables = new int[150][4];
            enemyActor.speed = 0;
            if (enemyActor.frames[3] > 0 && enemyActor.frames[4] > 0) {
                addMoveRecords(enemyActor, enemyActor.frames[3], enemyActor.frames[4], 1);
            }
            if (enemyActor.frames[5] > 0 && enemyActor.frames[6] > 0) {
                addMoveRecords(enemyActor, enemyActor.frames[5], enemyActor.frames[6], 2);
            }
            if (enemyActor.frames[7] > 0 && enemyActor.frames[8] > 0) {
                addMoveRecords(enemyActor, enemyActor.frames[7], enemyActor.frames[8], 3);
            }
            placeTroops(enemyActor, 1);
        }
        // findAllies only changes units of kind 80 or above.
        findAllies(enemyActor);
        // The battle scene is built from column 22 of the current map's city row.
        this.battleData = new BattleScene(this, GameData.cityTable[this.currentMap][22]);
        this.battleData.setup(this.mode, myActor, enemyActor);
        // Only the side holding selectedUnit gets fortress setup.
        if (myActor == this.selectedUnit) {
            this.battleData.setupFortress(myActor, 0);
        } else if (enemyActor == this.selectedUnit) {
            this.battleData.setupFortress(enemyActor, 1);
        }
        this.battleData.start();
        // Automatic battles make the camera follow the action.
        this.battleData.autoBattle = autoBattle;
        if (autoBattle) {
            this.battleData.cameraFollows = true;
        } else {
            this.battleData.cameraFollows = false;
        }
    }

    /**
     * Adds rank experience in xs[38] and raises the rank in xs[29] by at most one per call, up to
     * 10. Returns 1 on a rank-up.
     */
    public int gainExperience(Actor a, int ex) {
        // Rank 10 or above is clamped to 10 and takes no more experience.
        if (a.xs[29] >= 10) {
            a.xs[29] = 10;
            return 0;
        }
        a.xs[38] = a.xs[38] + ex;
        // The threshold is 100 plus 100 per rank. For example, at rank 2, 250 plus 100 makes 350,
        // which passes 300 and leaves 50 at rank 3.
        int threshold = getRankUpExp(a);
        if (a.xs[38] < threshold) {
            return 0;
        }
        a.xs[29] = a.xs[29] + 1;
        a.xs[38] = a.xs[38] - threshold;
        // Only units of the player's faction post event 8 and show the promotion title.
        if (a.xs[2] == this.playerUnit.xs[2]) {
            GameData.postEvent(8, a.stats[4]);
            UiPainter.showTitle(GameData.generalNames[a.stats[4]] + "晋升为" + GameData.rankNames[a.xs[29]]);
        }
        return 1;
    }

    /**
     * The checks run in order. Returns 3 when raw[skillId] has reached the table maximum, 1 when
     * keys[keyGroup] is below the requirement, 2 when the required skill is under its level,
     * otherwise 0. The skillId argument indexes both unit.raw and the skillTable row.
     */
    public int getActionStatus(Actor unit, int keyGroup, int skillId) {
        // Group totals are recalculated from raw first, so the keyGroup check sees the current
        // skill levels.
        sumStatGroups(unit);
        if (unit.raw[skillId] >= GameData.skillTable[skillId][6]) {
            return 3;
        }
        if (unit.keys[keyGroup] < GameData.skillTable[skillId][14]) {
            return 1;
        }
        int requiredSkillId = GameData.skillTable[skillId][15];
        int requiredLevel = GameData.skillTable[skillId][16];
        if (requiredSkillId != 0) {
            return unit.raw[requiredSkillId] < requiredLevel ? 2 : 0;
        }
        return 0;
    }

    /**
     * Counts loaded units per kind into GameData.idCounts.
     */
    public void countUnitTypes() {
        for (int i = 1; i < this.unitCount; i++) {
            if (this.units[i] != null) {
                GameData.idCounts[this.units[i].stats[4]]++;
            }
        }
    }

    /**
     * Re-encodes gold plus gd with a fresh key; a negative gd subtracts without a floor, while
     * spend refuses to go below zero.
     */
    public void addGold(int gd) {
        seedScramble(getGold() + gd);
    }

    /**
     * Raises faction id's factionTable[][6] by value up to 200 and breaks any alliance between
     * that faction and the player's. Columns 7 to 9 hold partner factions and 10 to 12 their
     * remaining months.
     */
    public void updateRelation(int id, int value) {
        // Ids below 1 are ignored, so fights with unaffiliated units change nothing.
        if (id < 1) {
            return;
        }
        // A positive value here makes moveUnit treat that faction's units as hostile.
        GameData.factionTable[id][6] = GameData.factionTable[id][6] + value;
        if (GameData.factionTable[id][6] > 200) {
            GameData.factionTable[id][6] = 200;
        }
        int playerFaction = this.playerUnit.xs[2];
        // The alliance is broken in both directions, clearing partner and months together.
        for (int col = 7; col < 10; col++) {
            if (GameData.factionTable[id][col] == playerFaction) {
                GameData.factionTable[id][col] = 0;
                GameData.factionTable[id][col + 3] = 0;
            }
            if (GameData.factionTable[playerFaction][col] == id) {
                GameData.factionTable[playerFaction][col] = 0;
                GameData.factionTable[playerFaction][col + 3] = 0;
            }
        }
    }

    /**
     * Rebuilds the team of a unit of kind 80 or above from itself plus up to four others of the
     * same faction found from index 94 that are in play and on a map.
     */
    public void findAllies(Actor a) {
        if (a.stats[4] < 80) {
            return;
        }
        // The team restarts at size 1, so earlier members are replaced.
        a.state = 1;
        // Candidates are taken in index order.
        for (int i = 94; i < GameData.characterTable.length; i++) {
            if (this.units[i].stats[4] != a.stats[4] && this.units[i].stats[13] != 0 && this.units[i].stats[3] != 0 && this.units[i].xs[2] > 0 && this.units[i].xs[2] == a.xs[2]) {
                a.children[a.state] = this.units[i];
                a.state = a.state + 1;
                // Stops at five members.
                if (a.state >= 5) {
                    return;
                }
            }
        }
    }

    /**
     * Makes a join b's faction. a's equipment is reset to the standard set, its governor posts are
     * removed, and its relation, rank and limits are rewritten. Nothing changes when both are
     * already in the same faction above 0.
     */
    public void joinTeam(Actor a, Actor b) {
        if (a.xs[2] == b.xs[2] && b.xs[2] > 0) {
            return;
        }
        // applyLevelTier also clears a's troop groups.
        applyLevelTier(a);
        // clearRelations removes a's governor posts and lowers rank 3 to 1.
        clearRelations(a);
        a.xs[2] = b.xs[2];
        // New members start with relation 30 and stats[24] of 60, at rank 1 under b's kind
        // (stats[27]).
        a.stats[21] = 30;
        a.stats[24] = 60;
        a.stats[25] = 1;
        a.stats[27] = b.stats[4];
        a.xs[34] = a.xs[44];
        a.xs[35] = a.xs[45];
        a.xs[42] = 0;
        a.xs[43] = 0;
        // Units with xs[0] of 9 also record b's id in stats[26].
        if (a.xs[0] == 9) {
            a.stats[26] = b.stats[0];
        }
        // Joining the player posts event 6 for xs[0] of 9 and event 5 otherwise.
        if (b == this.playerUnit) {
            GameData.postEvent(a.xs[0] == 9 ? 6 : 5, a.stats[4]);
        }
    }

  /**
   * Handles the action key on the field: finds the unit in front of the player and reacts by its
   * category and kind. Returns 0 only when there is nobody to act on, and 1 otherwise.
   */
  public int handleAction() {
    int unitIndex = 0;
    // Does nothing while GameData.busyCount is positive or the field screen 15 is not shown.
    if (GameData.busyCount > 0)
      return 1;
    if (GameData.screenId != 15)
      return 1;
    unitIndex = findUnitInFront(playerUnit);
    // The player's own cell can appear among the front offsets, and it is ignored.
    if (unitIndex == 0 || units[unitIndex] == playerUnit)
      return 0;
    // Category decides the branch; kind picks the reaction within categories 1, 2 and 7.
    int type = units[unitIndex].stats[16];
    int subtype = units[unitIndex].stats[4];
    contactIndex = unitIndex;
    // Townsfolk: mark the unit triggered so drawStage shows its name, then prefer any script the
    // unit or the player has for it.
    if (type == 1 || type == 2) {
      units[unitIndex].stats[17] = 1; // 标记已触发
      if (startUnitScript(unitIndex) == 1)
        return 1;
      // Kinds 14, 15 and 17 open shops; kind 13 runs script 4; kind 20 recruits; any other kind
      // gets the greeting script.
      if (subtype == 14) {
        showScene(1);
      } else if (subtype == 15) {
        showScene(2);
      } else if (subtype == 13) {
        scripts.startScript(this, 4);
      } else if (subtype == 17) {
        showScene(99);
      } else if (subtype == 20) {
        // 招兵
        if (this.playerUnit.xs[2] < 1 && GameData.cityTable[this.currentMap][1] == 1) {
          UiPainter.showTitle("驻兵重地，老百姓请走开！");
        } else if (GameData.cityTable[this.currentMap][2] != this.playerUnit.xs[2]) {
          if (GameData.cityTable[this.currentMap][2] == 0) {
            UiPainter.showTitle("只有本势力的武将才能在这招募士兵！");
          } else {
            UiPainter
                .showTitle(
                    "只有" + GameData.factionNames[GameData.cityTable[this.currentMap][2]]
                        + "势力的武将能在此招兵！");
          }
          this.game.setScreen((short) 15);
        } else {
          // 检查城中剩余可招士兵
          if (GameData.cityTable[this.currentMap][28] != 0) {
            this.game.setScreen((short) 25);
          } else {
            UiPainter.showTitle("已经没有士兵了，请下月再来吧！");
          }
        }
      } else {
        scripts.startScript(this, 1);
        introduceUnit(unitIndex);
        scripts.defaultSpeaker = subtype;
      }
      // 重置状态
      units[unitIndex].stats[14] = 0;
      // Resets the states of the unit and the player so neither keeps walking after the talk.
      playerUnit.stats[14] = 0;
      playerUnit.stats[15] = 0;
      return 1;
    }
    // Generals: mark triggered, and hostile factions get no dialogue.
    if (type == 3) {
      units[unitIndex].stats[17] = 1; // 标记已触发
      // While the unit's faction has factionTable[..][6] above zero, the interaction only marks the
      // unit as triggered.
      if (GameData.factionTable[units[unitIndex].xs[2]][6] > 0)
        return 1;
      // Units with xs[0] of 8 run their own script, or script 10 if they have none.
      if (units[unitIndex].xs[0] == 8) {
        if (startUnitScript(unitIndex) == 1)
          return 1;
        this.scripts.startScript(this, 10);
        return 1;
      }
      // The relation to the player picks talkMode; own faction gives 3, or 4 when the unit is led
      // by the player.
      if (units[unitIndex].xs[2] > 0 && units[unitIndex].xs[2] == this.playerUnit.xs[2]) {
        // 同势力武将
        if (units[unitIndex].stats[27] == this.playerUnit.stats[4])
          talkMode = 4;
        else
          talkMode = 3;
      }
      else if (units[unitIndex].xs[0] == 9) {
        talkMode = 2;
      }
      else {
        talkMode = 1;
      }
      // This runs after the chain above, so an unaffiliated unit linked to the player through
      // stats[27] gets team 4 even when xs[0] is 9.
      if (units[unitIndex].xs[2] == 0 && units[unitIndex].stats[27] == this.playerUnit.stats[4])
        talkMode = 4;
      // Screen 30 reads talkMode.
      this.game.setScreen((short) 30);
      return 1;
    }
    // Category 6 refills xs[34] and xs[35] for every member of the player's team.
    if (type == 6) {
      resetSavedStats(this.playerUnit, 1);
      UiPainter.showTitle("全队恢复生命和精力！");
      return 1;
    }
    if (type == 7) {
      // Category 7 kind 6 is fishing, which costs one item 20 and uses the player's tier in kind
      // 3.
      if (subtype == 6) {
        // 钓鱼需要鱼饵
        if (bag.countItem(20) > 0) {
          // The item is removed before the fishing game starts.
          bag.removeItem(20, 1);
          this.game.fishingGame.start(getTierLevel(this.playerUnit, 3));
          this.game.setScreen((short) 39);
          GameData.sound.playMusic(3);
          return 1;
        }
        UiPainter.showTitle("没有鱼饵了");
        return 1;
      }
      // Other category 7 kinds except 4 and 5 do nothing.
      if (subtype != 4 && subtype != 5)
        return 1;
      // stats[7] == 1 marks a spot that is already used up.
      if (units[unitIndex].stats[7] == 1) {
        UiPainter.showTitle(GameData.usedUpText);
        return 1;
      }
      // Kind 4 gathers with the player's kind 1 tier plus 1, and kind 5 with the kind 2 tier plus
      // 1. update clears the used-up mark after 9000 updates.
      if (subtype == 4)
        this.game.gatherGame.configure(1, getTierLevel(this.playerUnit, 1) + 1);
      else
        this.game.gatherGame.configure(2, getTierLevel(this.playerUnit, 2) + 1);
      GameData.sound.playMusic(3);
      this.game.setScreen((short) 21);
      return 1;
    }
    // Category 10 chests need a free bag entry and at least one item 21.
    if (type == 10) {
      // 开箱需要钥匙
      String msg;
      // A full bag is checked first so no key is spent when nothing could be stored.
      if (bag.isFull()) {
        msg = GameData.bagFullText;
      } else if (bag.countItem(21) < 1) {
        msg = "没有钥匙了！";
      } else {
        // Kind 9 chests roll new contents on each opening from GameData.chestItemPool.
        if (subtype == 9) {
          // 随机生成箱内物品
          units[unitIndex].stats[8] = GameData.chestItemPool[UiPainter.randomBelow(GameData.chestItemPool.length)];
          // Items whose itemTable column 22 is 1 get a count of 1 to 7; other items get 1.
          if (GameData.itemTable[units[unitIndex].stats[8]][22] == 1)
            units[unitIndex].stats[9] = UiPainter.randomBelow(7) + 1;
          else
            units[unitIndex].stats[9] = 1;
          units[unitIndex].stats[10] = 2;
        }
        // The key is spent on both paths. In chestMode 1 an empty chest (stats[8] <= 0) still uses
        // it and is released without a message.
        bag.removeItem(21, 1);
        // Any chestMode other than 1 hands the contents to the chest dialog with the player's kind
        // 5 tier.
        if (GameData.chestMode != 1) {
          this.game.chestDialog.reset(units[unitIndex].stats[8], units[unitIndex].stats[9], units[unitIndex].stats[10],
              getTierLevel(this.playerUnit, 5));
          this.game.setScreen((short) 20);
          return 1;
        }
        // In chestMode 1 the chest unit is removed from play and event flag 7 is set before the
        // item is given.
        releaseSlot(unitIndex);
        GameData.eventFlags[7] = 1;
        if (units[unitIndex].stats[8] <= 0)
          return 1;
        bag.addItem(units[unitIndex].stats[8], units[unitIndex].stats[9]);
        this.game.registerItem(units[unitIndex].stats[8]);
        msg = GameData.obtainPrefix + String.valueOf(units[unitIndex].stats[9]) + GameData.obtainMiddle
            + GameData.itemNames[units[unitIndex].stats[8]];
      }
      UiPainter.showTitle(msg);
      return 1;
    }
    // Other categories do nothing.
    return 1;
  }

  /**
   * Moves bag entry itemBagIndex into equipment slot type and puts any old item back in the bag.
   * Returns 0 when refused, with nothing changed, and 1 otherwise; stats are not recomputed here.
   */
  public int equipItem(Actor unit, int itemBagIndex, int type) {
    boolean needUnequipOffhand = false;
    int oldItem[] = new int[GameData.itemFieldCount];
    // itemBagIndex: bag.table 的索引
    // 换上长武器或弓(42/43)作主武器时，需把副手武器卸回背包
    if (type == 10 && unit.spawner.table[11][0] > 0)
    {
      // A main weapon of type 42 or 43 forces the off-hand item back into the bag, which needs a
      // free entry.
      if (bag.table[itemBagIndex][1] == 42 ||
          bag.table[itemBagIndex][1] == 43) {
        needUnequipOffhand = true;
        if (bag.isFull()) {
          UiPainter.showTitle("背包已满！需要空位来装载卸下的武器！");
          return 0;
        }
      }
    }
    // 主武器为长武器或弓时不能装备副手武器
    if (type == 11 && unit.spawner.table[10][0] > 0)
    {
      // The off-hand slot is refused while the main weapon is of type 42 or 43.
      if (unit.spawner.table[10][1] == 42 || unit.spawner.table[10][1] == 43) {
        UiPainter.showTitle("主武器为长武器或弓时，不能装备副手武器！");
        return 0;
      }
    }
    // 换上新装备，旧装备暂存
    for (int i = 0; i < GameData.itemFieldCount; ++i) {
      // Every field is swapped in one pass, so the old item is saved before being overwritten.
      oldItem[i] = unit.spawner.table[type][i];
      unit.spawner.table[type][i] = bag.table[itemBagIndex][i];
    }
    // 从背包移除新装备
    bag.takeFromEntry(itemBagIndex, 1);
    // 如果原来有装备,放回背包
    if (oldItem[0] > 0) {
      // Field 0 above 0 marks an occupied slot; an empty slot returns nothing to the bag.
      bag.addEntry(oldItem);
    }
    if (needUnequipOffhand == true) {
      // The off-hand item goes to the bag and slot 11 is then marked empty by zeroing field 0.
      bag.addEntry(unit.spawner.table[11]);
      unit.spawner.table[11][0] = 0;
    }
    return 1;
  }

  /**
   * Takes a unit out of play. A general also leaves its governor posts, or as a ruler passes rule
   * to an heir or disbands its faction when none is found.
   */
  public void releaseSlot(int personIndex) {
    // Index 0, indices at or past unitCount, and empty slots are ignored.
    if (personIndex == 0 || personIndex >= this.unitCount
        || this.units[personIndex] == null)
      return;
    // The unit's own stats[13] is cleared here before the heir search below, which requires
    // stats[13] != 0, so a departing ruler can never be chosen as his own heir.
    if (units[personIndex].stats[13] > 0) {
      // Clearing stats[13] makes update skip it as a moving unit and pass it to retireUnit.
      units[personIndex].stats[13] = 0;
      // 从当前地图的格子上移除
      if (units[personIndex].stats[3] == this.currentMap)
        if (this.occupancy[units[personIndex].stats[2]][units[personIndex].stats[1]] == units[personIndex].stats[0])
          this.occupancy[units[personIndex].stats[2]][units[personIndex].stats[1]] = 0;
    }
    // Only generals with a faction take part in the faction updates below.
    if (units[personIndex].stats[16] == 3) {
      int faction = units[personIndex].xs[2];
      if (faction == 0)
        return;
      // factionTable[][15] is recounted on every update call, so this decrement only lasts until
      // then.
      if (GameData.factionTable[faction][15] > 0)
        --GameData.factionTable[faction][15];
      // Rank 3 is a governor, matched against cityTable[][4] by kind stats[4].
      if (units[personIndex].stats[25] == 3) {
        // 解除其太守职务
        for (int i = 1; i < GameData.cityTable.length; i++) {
          if (GameData.cityTable[i][4] == this.units[personIndex].stats[4])
            GameData.cityTable[i][4] = 0;
        }
      } else if (units[personIndex].stats[25] == 5) {
        // 君主离开时由同势力的武将继位
        for (int heir = 1; heir < this.unitCount; heir++) {
          // The first general of the faction by index becomes ruler.
          if (units[heir].stats[16] == 3
              && units[heir].stats[13] != 0
              && units[heir].xs[2] == faction) {
            // Rank 5 marks a ruler.
            units[heir].stats[25] = 5;
            UiPainter.enqueueToast(
                GameData.generalNames[this.units[heir].stats[4]] + "继承了"
                    + GameData.generalNames[this.units[personIndex].stats[4]] + "的遗志，成为了新的君主");
            return;
          }
        }
        // 无人继位，势力解散
        disbandFaction(faction);
      }
    }
  }

  // 按任务类型更新进行中任务的进度
  public void updateQueue(int missionType, int targetId) {
    // Advances every accepted task of type missionType: types 0, 2, 4 and 5 react to a matching
    // target id, and type 1 copies the bag count. Column 7 is the goal and column 8 the progress.
    for (int i = 0; i < this.registeredCount; i++) {
      int missionIdx = this.pendingQueue[i];
      if (taskTable.getType(missionIdx) != missionType)
        continue;
      switch (missionType) {
        case 0: // 计数型：目标匹配时进度加一
          // For example, a task needing 5 defeats reaches completion on the fifth matching call.
          if (taskTable.getCost(missionIdx) == targetId) {
            taskTable.addDamage(missionIdx, 1);
          }
          // Completion is checked on every call, so a task already at its goal is marked again.
          if (taskTable.table[missionIdx][8] >= taskTable.table[missionIdx][7]) {
            taskTable.markAttacking(missionIdx);
          }
          break;
        case 1: // 物品型：进度为背包中该物品的数量
          // update calls this with type 1 on every call, so item tasks follow the bag continuously
          // and go back to busy if the items leave it.
          int itemId = taskTable.getCost(missionIdx);
          int held = bag.countItem(itemId);
          taskTable.setDamage(missionIdx, held);
          if (taskTable.table[missionIdx][8] < taskTable.table[missionIdx][7]) {
            taskTable.markBusy(missionIdx);
            break;
          }
          taskTable.markAttacking(missionIdx);
          break;

        case 2:
        case 4:
        case 5: // 一次型：目标匹配即完成
          // A single match completes these types.
          if (taskTable.getCost(missionIdx) == targetId) {
            taskTable.setDamage(missionIdx, 1);
            taskTable.markAttacking(missionIdx);
          }
          break;
      }
    }
  }

  // 清除此人担任的太守职务
  public void clearRelations(Actor deserter) {
    // Only generals are handled.
    if (deserter == null || deserter.stats[16] != 3)
      return;
    // Cities are matched by stats[0], the unit's id.
    int deserterIndex = deserter.stats[0];
    // Only cities 2 through 48 are scanned, and governors are matched by stats[0].
    for (int i = 2; i < 49; i++) {
      if (GameData.cityTable[i][4] == deserterIndex) {
        GameData.cityTable[i][4] = 0;
      }
    }
    // A governor drops to rank 1; other ranks are kept.
    if (deserter.stats[25] == 3) {
      deserter.stats[25] = 1;
    }
  }

  // 将武将编入队伍
  public void enlistUnit(Actor leader, int subordinateIndex) {
    // Does nothing when either unit is missing.
    if (this.units[subordinateIndex] == null || leader == null)
      return;
    // 已在队伍中
    for (int i = 0; i < leader.state; i++) {
      // A unit already in the team is not added twice.
      if (leader.children[i] == this.units[subordinateIndex])
        return;
    }
    // A unit from another faction joins the leader's faction first.
    if (this.units[subordinateIndex].xs[2] != leader.xs[2])
      joinTeam(this.units[subordinateIndex], leader);
    // When full, the unit is not added, though joinTeam above has already run.
    if (hasRoom(leader)) {
      // The new member takes the next slot, and the team size grows by one.
      leader.children[leader.state] = this.units[subordinateIndex];
      leader.state++;
      // stats[13] of 3 marks a team member.
      this.units[subordinateIndex].stats[13] = 3;
      // Members wait on map 0, tile (1, 1), so checks that need stats[3] not 0 treat them as off
      // the map.
      placeUnit(this.units[subordinateIndex], 0, 1, 1);
    }
  }

  // Capacity is limited both by timer and by a hard cap of 7.
  public boolean hasRoom(Actor leader) {
    // For example, a timer of 5 allows a team of at most 5, counting the leader.
    return leader.state < leader.timer && leader.state < 7;
  }

  // 从队列中取出指定数量，返回实际取出的数量；取空的条目被移除
  public int takeFromQueue(int id, int amount) {
    // Takes up to amount of id from the queue and returns how many were taken; 0 when id is
    // absent.
    int count = 0;
    int matchIdx = -1;
    for (int i = 0; i < this.pendingCount; i++) {
      if (this.queuedIds[i] == id) {
        // An entry with more than amount only loses amount. For example, 10 minus 4 leaves 6 and
        // returns 4.
        if (this.queuedCounts[i] > amount) {
          this.queuedCounts[i] -= amount;
          return amount;
        }
        // Otherwise the whole count is returned and the entry is removed.
        count = this.queuedCounts[i];
        this.queuedCounts[i] = 0;
        matchIdx = i;
      }
    }
    if (matchIdx >= 0) {
      // The last entry is removed by shortening the list; its count was already zeroed.
      if (matchIdx == this.pendingCount - 1) {
        this.queuedIds[matchIdx] = 0;
        --this.pendingCount;
      } else {
        // Later entries shift down one place to keep the list dense.
        --this.pendingCount;
        for (; matchIdx < this.pendingCount; ++matchIdx) {
          this.queuedIds[matchIdx] = this.queuedIds[matchIdx + 1];
          this.queuedCounts[matchIdx] = this.queuedCounts[matchIdx + 1];
        }
      }
    }
    return count;
  }

  // 检查物品的属性要求，不满足时返回要求的类型，否则返回0
  public int checkTierRequirement(Actor actor, int itemBagIndex) {
    // Bag columns 20 and 21 give the requirement kind and its minimum.
    int reqKind = bag.table[itemBagIndex][20];
    int minValue = bag.table[itemBagIndex][21];
    // Kind 0 means no requirement.
    if (reqKind == 0)
      return 0;
    if (reqKind == 1) {
      if (actor.xs[19] < minValue)
        return reqKind;
    } else if (reqKind == 2) {
      if (actor.xs[20] < minValue)
        return reqKind;
    } else if (reqKind == 3) {
      if (actor.xs[21] < minValue)
        return reqKind;
    } else if (reqKind == 4) {
      if (actor.xs[22] < minValue)
        return reqKind;
    } else if (reqKind == 5) {
      // Kinds 1 to 4 compare xs[19] to xs[22], and kind 5 compares the level in xs[36]; a level of
      // 18 against a minimum of 20 returns 5. Unknown kinds pass.
      if (actor.xs[36] < minValue)
        return reqKind;
    }
    return 0;
  }

  // 每月结算
  public void monthlyUpdate() {
    // Monthly settlement run by update when the month changes: restock, unit 17 moves, recruits
    // refill, cities grow, income or salary is paid, unaffiliated generals may be hired, governors
    // are assigned, new units appear, alliances expire and factions build force and may attack.
    restockShops();
    // Unit 17 moves to a random city each month.
    int spawnCity = UiPainter.randomRange(2, 48);
    placeUnit(this.units[17], spawnCity, 1);
    int totalTax = 0;
    for (int cityIdx = 2; cityIdx < GameData.cityTable.length; cityIdx++) {
      // Every city from 2 gets a recruit pool of twice its column 7, whatever its ownership flag.
      GameData.cityTable[cityIdx][29] = GameData.cityTable[cityIdx][7] * 2;
      GameData.cityTable[cityIdx][28] = GameData.cityTable[cityIdx][29];
      // Only cities with ownership flag 1 grow and pay income.
      if (GameData.cityTable[cityIdx][1] != 1)
        continue;
      // 非玩家君主所辖的城市属性自然增长
      if (this.playerUnit.stats[25] < 5 ||
          (this.playerUnit.stats[25] >= 5 && GameData.cityTable[cityIdx][2] != this.playerUnit.xs[2])) {
        // Growth adds 0 to 1, 0 to 2, 0 to 3 and 0 to 1 to columns 7 to 10, each capped at 100.
        GameData.cityTable[cityIdx][7] += UiPainter.randomBelow(2);
        if (GameData.cityTable[cityIdx][7] > 100)
          GameData.cityTable[cityIdx][7] = 100;
        GameData.cityTable[cityIdx][8] += UiPainter.randomBelow(3);
        if (GameData.cityTable[cityIdx][8] > 100)
          GameData.cityTable[cityIdx][8] = 100;
        GameData.cityTable[cityIdx][9] += UiPainter.randomBelow(4);
        if (GameData.cityTable[cityIdx][9] > 100)
          GameData.cityTable[cityIdx][9] = 100;
        GameData.cityTable[cityIdx][10] += UiPainter.randomBelow(2);
        if (GameData.cityTable[cityIdx][10] > 100)
          GameData.cityTable[cityIdx][10] = 100;
      }
      // 玩家为君主时，本势力城市的收入与随机事件
      if (GameData.cityTable[cityIdx][2] == this.playerUnit.xs[2] && this.playerUnit.xs[2] > 0
          && this.playerUnit.stats[25] >= 5) {
        // Tax is five times column 8; 60 gives 300.
        int taxInc = GameData.cityTable[cityIdx][8] * 5;
        totalTax += taxInc;
        // One roll per city: below 5 lowers column 12 by 3, 5 to 7 lowers column 10 by 4, 8 and 9
        // lower the governor's stats[24] by 5, and no value goes below 0.
        int rng = UiPainter.randomBelow(100);
        if (rng < 5) {
          UiPainter.enqueueToast(
              GameData.cityNames[cityIdx] +
                  "城里有人在散布谣言！治安下降了！");
          if (GameData.cityTable[cityIdx][12] >= 3)
            GameData.cityTable[cityIdx][12] -= 3;
        }
        else if (rng < 8) {
          UiPainter.enqueueToast(
              GameData.cityNames[cityIdx] +
                  "城里有人在搞破坏！城防下降了！");
          if (GameData.cityTable[cityIdx][10] >= 4)
            GameData.cityTable[cityIdx][10] -= 4;
        }
        else if (rng < 10) {
          if (GameData.cityTable[cityIdx][4] > 0) {
            UiPainter.enqueueToast(
                GameData.cityNames[cityIdx] +
                    "城里有人在离间太守！");
            int governor = GameData.cityTable[cityIdx][4];
            if (this.units[governor].stats[24] >= 5)
              this.units[governor].stats[24] -= 5;
          }
        }
      }
    }
    // City tax replaces salary for a ruling player.
    if (totalTax > 0) {
      addGold(totalTax);
      String incomeMsg = "获得城市收入" + String.valueOf(totalTax);
      UiPainter.showTitle(incomeMsg);
      GameData.sound.playSound(32);
    }
    // 非君主的武将领取月俸
    else {
      // Salary is paid only when no city tax was collected this month. xs[29] = 2 gives
      // 2*100+300 = 500.
      if (this.playerUnit.xs[29] > 0
          && this.playerUnit.xs[2] > 0
          && this.playerUnit.stats[25] < 5) {
        int monthlyIncome = this.playerUnit.xs[29] * 100 + 300;
        addGold(monthlyIncome);
        String salaryMsg = "获得月俸" + String.valueOf(monthlyIncome);
        UiPainter.showTitle(salaryMsg);
        GameData.sound.playSound(32);
      }
    }
    // 在野武将可能被其他势力拉拢
    for (int i = 80; i < GameData.characterTable.length; i++) {
      // Only persons from index 80 on are considered, and only after year 194.
      if (this.units[i].xs[2] == 0 && this.units[i].stats[3] != 0) {
        // Each unaffiliated general on a map has a one in twelve chance to join the faction in its
        // xs[10], if that faction is active and is not the player's.
        if (Calendar.year > 194) {
          int faction = this.units[i].xs[10];
          int bossIdx = this.units[i].stats[27];
          // Units led by the player are not hired.
          if (bossIdx != this.playerUnit.stats[4] && faction != this.playerUnit.xs[2]
              && faction != 0) {
            if (GameData.factionTable[faction][4] == 1)
              if (UiPainter.randomBelow(12) == 3)
                relocateUnit(this.units[i], faction);
          }
        }
      }
    }
    // Governors are assigned after the hiring so new recruits can receive cities.
    assignTargets();
    // Debuts and reappearances happen only while the month is below 10.
    if (Calendar.month < 10) {
      // Units on no map that are not removed either debut on their date or reappear.
      for (int person = 80; person < GameData.characterTable.length; person++) {
        if (this.units[person].stats[3] <= 0 && this.units[person].stats[13] != 0) {
          // 到了登场日期的人物出现在城市附近
          if (this.units[person].stats[13] == 1 && this.units[person].xs[26] > 0) {
            // Calendar.dateKey is compared against the debut date in xs[26].
            if (Calendar.dateKey() >= this.units[person].xs[26]) {
              // xs[27] is the home city; values of 1 or less pick a random city from 2 to 50.
              int birthCity = this.units[person].xs[27];
              if (birthCity <= 1)
                birthCity = UiPainter.randomRange(2, 50);
              placeUnit(this.units[person], birthCity, 1);
              UiPainter.enqueueToast("一个名叫" + GameData.generalNames[person]
                  + "的人出现在" + GameData.cityNames[birthCity] + "附近");
            }
          }
          // stats[13] of 2 marks a unit waiting to reappear; it is reset to its kind's defaults
          // and placed on the world map below a random city.
          if (this.units[person].stats[13] == 2) {
            int reappearCity = UiPainter.randomRange(2, 50);
            resetUnitStats(this.units[person]);
            placeUnit(this.units[person], reappearCity, 0);
          }
        }
      }
    }
    // Factions take part only after year 195.
    if (Calendar.year > 195) {
      for (int faction = 1; faction < 14; ++faction) {
        // 同盟期限倒数
        for (int n = 10; n < 13; ++n) {
          // Months count down in columns 10 to 12; on reaching 0 the matching partner in columns 7
          // to 9 is cleared.
          if (GameData.factionTable[faction][n] > 0) {
            --GameData.factionTable[faction][n];
            if (GameData.factionTable[faction][n] == 0) {
              // The player is told only of alliances with its own faction.
              if (GameData.factionTable[faction][n - 3] == this.playerUnit.xs[2])
                UiPainter.enqueueToast("与" + GameData.factionNames[faction] + "势力的同盟到期了！");
              GameData.factionTable[faction][n - 3] = 0;
            }
          }
        }
        // A ruling player's faction builds no force.
        if (faction == this.playerUnit.xs[2]
            && this.playerUnit.stats[25] >= 5)
          continue;
        // Force grows each month by column 17 plus column 15, the faction's general count. For
        // example, 50 plus 20 passes 900 after 13 months from 0.
        GameData.factionTable[faction][18] +=
            GameData.factionTable[faction][17] +
                GameData.factionTable[faction][15];
        // One attack per month at most: a successful attempt ends monthlyUpdate, and later
        // factions skip their growth that month.
        if (GameData.factionTable[faction][18] > 900
            && tryCityAttack(faction) > 0)
          return;
      }
    }
  }

    /**
     * Order matters: currentMap is set before loading, occupancy is built after the grid exists,
     * and cityTable[team][21] is set to 1, which drawStage checks before drawing a city name.
     */
    public void loadStage(int team) {
        // Set first because the later steps and drawStage use currentMap.
        currentMap = team;
        loadSceneTexture(team);
        initGrid();
        // Marks the cells of active units already on this map.
        updateOccupancy(team);
        System.gc();
        // Sprites are rebuilt for all units on this map.
        refreshUnitsOnMap(currentMap);
        GameData.cityTable[currentMap][21] = 1;

        // A script tied to this state starts before the camera is centred.
        int scriptId = scripts.findByState(this);
        if (scriptId > 0) {
            scripts.startScript(this, scriptId);
        }
        centerOnPlayer();

        setWeatherAndMusic(team);

        // Starts the banner that drawStage shows for 30 frames.
        UiPainter.titleY = -40;
        bannerFrames = 30;
    }

    /**
     * Places unit in city area: mode 0 puts it on the world map below the city, any other mode on
     * the first free cell of the city scene. The wander style stats[8] is reset to 0 either way.
     */
    public void placeUnit(Actor unit, int area, int mode) {
        unit.stats[8] = 0;
        // Mode 0 uses the city's world coordinates in columns 5 and 6, one row below.
        if (mode == 0) {
            placeUnit(unit, 1, GameData.cityTable[area][5], GameData.cityTable[area][6] + 1);
        } else {
            for (int i = 1; i < scenes[area].height; i++) { //从上往下扫描
                for (int j = 1; j < scenes[area].width; j++) { //从左往右扫描
                    // Scans rows then columns from 1, skipping row 0 and column 0, and takes the
                    // first cell with no blocking and no unit; with no such cell the unit is not
                    // moved.
                    if ((scenes[area].layers[4][i][j] & 255) <= 0 && scenes[area].cellTypes[i][j] <= 0) { //地图值为0，单位值为0
                        placeUnit(unit, area, j, i);
                        return;
                    }
                }
            }
        }
    }

    public int[] pickLoot(Actor unit) {
        // A null unit gives no loot.
        if (unit == null) {
            return null;
        }
        int itemId = 0;
        int level = 0;
        int bonus = 0;
        // The defeated unit's kind picks the pool, the item level and the bonus.
        switch (unit.stats[4]) {
            case 65:
                // Each kind draws from LOOT_POOL_A with its own bound. Bounds must stay within its
                // 36 entries, and 67 uses all of them.
                itemId = LOOT_POOL_A[UiPainter.randomBelow(29)];
                level = UiPainter.randomBelow(4);
                bonus = UiPainter.randomBelow(3);
                break;
            case 66:
                itemId = LOOT_POOL_A[UiPainter.randomBelow(24)];
                level = UiPainter.randomBelow(3);
                bonus = UiPainter.randomBelow(3);
                break;
            case 67:
                itemId = LOOT_POOL_A[UiPainter.randomBelow(36)];
                level = UiPainter.randomBelow(4);
                bonus = UiPainter.randomBelow(4);
                break;
            case 68:
                itemId = LOOT_POOL_A[UiPainter.randomBelow(33)];
                level = UiPainter.randomBelow(4);
                bonus = UiPainter.randomBelow(4);
                break;
            case 69:
                // Kind 69 draws only from the first 13 entries.
                itemId = LOOT_POOL_A[UiPainter.randomBelow(13)];
                level = UiPainter.randomBelow(3);
                bonus = UiPainter.randomBelow(2);
                break;
            case 70:
                // Kind 70 draws from the first 8 entries at fixed level 1 and bonus 0.
                itemId = LOOT_POOL_A[UiPainter.randomBelow(8)];
                level = 1;
                bonus = 0;
                break;
            // Every other kind uses the whole LOOT_POOL_B.
            default:
                itemId = LOOT_POOL_B[UiPainter.randomBelow(LOOT_POOL_B.length)];
                level = UiPainter.randomBelow(4);
                bonus = UiPainter.randomBelow(4);
                break;
        }
        // The bag builds the item row from the id, level and bonus.
        return bag.scaledRow(itemId, level, bonus);
    }

    public int tryMergeSlot(Actor unit, int slotIndex, int queueIndex) {
        // Moves queue entry queueIndex into troop group slotIndex of unit, limited to unit.range
        // soldiers per group. Returns 1 for an invalid entry, 2 when the overflow could not be
        // queued, and 0 on success.
        if (queueIndex >= pendingCount || queuedIds[queueIndex] < 1 || queuedCounts[queueIndex] < 1) {
            return 1;
        }
        // Group 0 uses frames 3 and 4, group 1 frames 5 and 6, and group 2 frames 7 and 8.
        int base = 3 + (slotIndex * 2);
        // Same type: counts add, and any excess stays in the queue entry.
        if (unit.frames[base] == queuedIds[queueIndex]) {
            unit.frames[base + 1] += queuedCounts[queueIndex];
            // For example, range 40 with 30 in the group and 25 queued gives 40 in the group and
            // 15 left in the queue.
            if (unit.frames[base + 1] > unit.range) {
                queuedCounts[queueIndex] = unit.frames[base + 1] - unit.range;
                unit.frames[base + 1] = unit.range;
            } else {
                // Everything fitted, so the entry is removed.
                takeFromQueue(queuedIds[queueIndex], queuedCounts[queueIndex]);
            }
        } else {
            // An entry larger than range is refused when the queue is full, since its overflow
            // could not be queued.
            if (queuedCounts[queueIndex] > unit.range && pendingCount >= queuedIds.length) {
                return 2;
            }
            // An occupied group of another type swaps places with the queue entry.
            if (unit.frames[base] > 0 && unit.frames[base + 1] > 0) {
                int old_id = queuedIds[queueIndex];
                int old_num = queuedCounts[queueIndex];
                queuedIds[queueIndex] = unit.frames[base];
                queuedCounts[queueIndex] = unit.frames[base + 1];
                unit.frames[base] = old_id;
                unit.frames[base + 1] = old_num;
            } else {
                // An empty group takes the whole entry.
                unit.frames[base] = queuedIds[queueIndex];
                unit.frames[base + 1] = queuedCounts[queueIndex];
                takeFromQueue(queuedIds[queueIndex], queuedCounts[queueIndex]);
            }
            // Any excess above range goes back to the queue as a new or merged entry.
            if (unit.frames[base + 1] > unit.range) {
                addPending(unit.frames[base], unit.frames[base + 1] - unit.range);
                unit.frames[base + 1] = unit.range;
            }
        }
        // frames[0] is the total of the three group counts.
        unit.frames[0] = unit.frames[4] + unit.frames[6] + unit.frames[8];
        return 0;
    }

    public void drawHud() {
        try {
            drawStage();
            // A 166-pixel panel at the top right shows the date.
            int panelStartX = UiPainter.screenWidth - 166;
            UiPainter.drawTextureRegion(UiPainter.utilSheet, 196, 62, 166, 24, panelStartX, 0);
            UiPainter.drawNumber(0, panelStartX + 7, 6, Calendar.year, 0);
            // Single-digit numbers are drawn 15 pixels further right so they stay right-aligned.
            if (Calendar.month > 9) {
                UiPainter.drawNumber(0, panelStartX + 70, 6, Calendar.month, 0);
            } else {
                UiPainter.drawNumber(0, panelStartX + 85, 6, Calendar.month, 0);
            }
            if (Calendar.day > 9) {
                UiPainter.drawNumber(0, panelStartX + 116, 6, Calendar.day, 0);
            } else {
                UiPainter.drawNumber(0, panelStartX + 131, 6, Calendar.day, 0);
            }
            // Weather is drawn for cities with column 1 of 99 or below 3, unless their music track
            // is 6.
            if ((GameData.cityTable[currentMap][1] == 99 || GameData.cityTable[currentMap][1] < 3) && GameData.cityTable[currentMap][13] != 6) {
                game.weather.draw();
            }
            // Running scripts draw their text over the map.
            if (scripts.isRunning()) {
                scripts.render(game.menu);
            }
            // The overlay counts up from startBattle's 10 or changeScene's 5 and clears after 20.
            if (GameData.overlayFrame > 0) {
                UiPainter.drawBackground(GameData.overlayFrame);
                GameData.overlayFrame++;
                if (GameData.overlayFrame > 20) {
                    GameData.overlayFrame = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeFromQueue(int id) {
        int index = -1;
        // The last matching entry is found; registerId keeps entries unique.
        for (int i = 0; i < registeredCount; i++) {
            if (pendingQueue[i] == id) {
                index = i;
            }
        }
        if (index == -1) {
            return;
        }
        // The last entry is removed by shortening the list.
        if (index == registeredCount - 1) {
            pendingQueue[index] = 0;
            registeredCount--;
            return;
        }
        // Later entries shift down by one. The old last slot keeps its value but sits past
        // registeredCount.
        registeredCount--;
        for (int i = index; i < registeredCount; i++) {
            pendingQueue[i] = pendingQueue[i + 1];
        }
    }

    public void mergeFaction(int oldId, int newId) {
        // Faction oldId is merged into newId: oldId is disbanded, newId's hostility is cleared,
        // and cities and generals from index 80 change owner.
        GameData.factionTable[oldId][4] = 0;
        GameData.factionTable[newId][6] = 0;
        for (int i = 1; i < GameData.cityTable.length; i++) {
            if (GameData.cityTable[i][1] == 1 && GameData.cityTable[i][2] == oldId) {
                GameData.cityTable[i][2] = newId;
            }
        }
        // Moved generals take rank 1 with stats[24] of 60, and stats[18] records the new faction.
        for (int i = 80; i < GameData.characterTable.length; i++) {
            if (this.units[i].stats[16] == 3 && this.units[i].xs[2] == oldId) {
                this.units[i].xs[2] = newId;
                this.units[i].stats[18] = newId;
                this.units[i].stats[25] = 1;
                this.units[i].stats[24] = 60;
            }
        }
    }

    public void applyLevelTier(Actor unit) {
        // Equipment is reset to the standard set: slot 2 item 30, slot 7 item 56, and an empty
        // off-hand.
        copyItemToSlot(unit, 30, 2);
        copyItemToSlot(unit, 56, 7);
        clearEquipSlot(unit, 11);

        // xs[25] picks the weapon; styles 3 and 4 also fill the off-hand, and unknown styles leave
        // slot 10 as it was.
        switch (unit.xs[25]) {
            case 0:
            case 1:
                copyItemToSlot(unit, 52, 10);
                break;
            case 2:
                copyItemToSlot(unit, 49, 10);
                break;
            case 3:
                copyItemToSlot(unit, 50, 10);
                copyItemToSlot(unit, 55, 11);
                break;
            case 4:
                copyItemToSlot(unit, 51, 10);
                copyItemToSlot(unit, 51, 11);
                break;
            case 5:
                copyItemToSlot(unit, 53, 10);
                break;
        }
        // Troop groups are cleared, with formation 1.
        for (int i = 0; i < unit.frames.length; i++) {
            unit.frames[i] = 0;
        }
        unit.frames[1] = 1;
    }

    public void clearEquipSlot(Actor unit, int slot) {
        for (int i = 0; i < GameData.itemFieldCount; i++) {
            unit.spawner.table[slot][i] = 0;
        }
    }

    public int spend(int cost) {
        // Refuses without change when gold is below cost; returns 1 when spent.
        if (getGold() < cost) {
            return 0;
        }
        seedScramble(getGold() - cost);
        return 1;
    }

    public int getSlotValue(Actor unit, int id) {
        int[] frames = unit.frames;
        if (frames == null) {
            return 0;
        }
        // Returns the soldier count of the group whose type is id.
        if (frames[3] == id) {
            return frames[4];
        }
        if (frames[5] == id) {
            return frames[6];
        }
        if (frames[7] == id) {
            return frames[8];
        }
        // Otherwise 1 when a team member's kind is id, else 0.
        for (int i = 0; i < unit.state; i++) {
            if (unit.children[i].stats[4] == id) {
                return 1;
            }
        }
        return 0;
    }

    public void drawStage() {
        try {
            // Draws the loaded map in layers: background colour, the outlined base layer, tiles
            // under units, units with their names, then overlay tiles, the header, city names and
            // the banner.
            updateVisibleTiles();
            //横版清屏选择不同的颜色
            if (GameData.cityTable[currentMap][7] == 1) {
                // Column 7 of the city row picks the clear colour; values other than 1 to 3 leave
                // the screen uncleared.
                UiPainter.clearScreen(0);
            } else if (GameData.cityTable[currentMap][7] == 2) {
                UiPainter.clearScreen(7);
            } else if (GameData.cityTable[currentMap][7] == 3) {
                UiPainter.clearScreen(2);
            }
            // wobbleOffsets[0][0] is a countdown that indexes the shake offsets added to the
            // scroll.
            if (UiPainter.wobbleOffsets[0][0] > 0) {
                GameData.scrollX += UiPainter.wobbleOffsets[UiPainter.wobbleOffsets[0][0]][0];
                GameData.scrollY += UiPainter.wobbleOffsets[UiPainter.wobbleOffsets[0][0]][1];
                UiPainter.wobbleOffsets[0][0]--;
            }
            // While bounceOffsets[0] counts down, the screen is filled with a colour and no map is
            // drawn.
            if (UiPainter.bounceOffsets[0] > 0) {
                UiPainter.clearScreen(UiPainter.bounceOffsets[UiPainter.bounceOffsets[0]]);
                UiPainter.bounceOffsets[0] = UiPainter.bounceOffsets[0] - 1;
            } else {
                //绘制底图和阴影图
                for (int i = visibleTiles[1]; i < visibleTiles[3]; i++) {
                    // Tiles are 48 pixels, placed relative to the scroll position.
                    int screenY = (i * 48) - GameData.scrollY;
                    for (int j = visibleTiles[0]; j < visibleTiles[2]; j++) {
                        int screenX = (j * 48) - GameData.scrollX;
                        int tile0 = layerData[0][i][j] & 255;
                        if (tile0 > 0) {
                            // Four copies shifted diagonally by 4 px, then the tile itself, give a
                            // border around each base tile. tileOrigins[tile0] holds the source x and y
                            // in sceneTexture.
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile0][0], tileOrigins[tile0][1], 48, 48, screenX - 4, screenY - 4);
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile0][0], tileOrigins[tile0][1], 48, 48, screenX - 4, screenY + 4);
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile0][0], tileOrigins[tile0][1], 48, 48, screenX + 4, screenY + 4);
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile0][0], tileOrigins[tile0][1], 48, 48, screenX + 4, screenY - 4);
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile0][0], tileOrigins[tile0][1], 48, 48, screenX, screenY);
                        }
                    }
                }
                //绘制地图
                for (int i = visibleTiles[1]; i < visibleTiles[3]; i++) {
                    // Layers 0 and 1 are drawn on every cell; layers 2 and 3 are drawn here only
                    // on cells with a nonzero layer 4 value, so they sit under units.
                    int screenY = (i * 48) - GameData.scrollY;
                    for (int j = visibleTiles[0]; j < visibleTiles[2]; j++) {
                        int screenX = (j * 48) - GameData.scrollX;
                        int tile0 = layerData[0][i][j] & 255;
                        if (tile0 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile0][0], tileOrigins[tile0][1], 48, 48, screenX, screenY);
                        }
                        int tile1 = layerData[1][i][j] & 255;
                        if (tile1 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile1][0], tileOrigins[tile1][1], 48, 48, screenX, screenY);
                        }
                        if ((layerData[4][i][j] & 255) != 0) {
                            int tile2 = layerData[2][i][j] & 255;
                            if (tile2 > 0) {
                                UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile2][0], tileOrigins[tile2][1], 48, 48, screenX, screenY);
                            }
                            int tile3 = layerData[3][i][j] & 255;
                            if (tile3 > 0) {
                                UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile3][0], tileOrigins[tile3][1], 48, 48, screenX, screenY);
                            }
                        }
                    }
                }
            }
            //绘制兵力
            for (int i = visibleTiles[1]; i < visibleTiles[3]; i++) {
                for (int j = visibleTiles[0]; j < visibleTiles[2]; j++) {
                    // Units are drawn by walking occupancy rows top to bottom, so lower units
                    // overlap higher ones.
                    int index = occupancy[i][j];
                    // Units not in play (stats[13] of 0) or hidden (stats[23] of 0) are not drawn.
                    if (index >= 1 && units[index].stats[13] != 0 && units[index].stats[23] != 0) {
                        if (isActive(units[index])) {
                            // Active units get a marker under the sprite, 6 pixels higher for
                            // xs[0] of 9.
                            int y = units[index].xs[0] == 9 ? -6 : 3;
                            UiPainter.drawTextureRegionAligned(UiPainter.utilSheet, 396, 256, 34, 10, units[index].sprite.offsetX - GameData.scrollX, (units[index].sprite.offsetY - GameData.scrollY) + y, 1);
                        }
                        units[index].sprite.draw(UiPainter.batch, GameData.scrollX, GameData.scrollY);
                        // Names appear only for triggered units (stats[17] of 1): colour 7 for
                        // generals, 1 for others, and 2 for hostile factions.
                        if (isActive(units[index]) && units[index].stats[17] == 1) {
                            int color = units[index].stats[16] == 3 ? 7 : 1;
                            if (GameData.factionTable[units[index].xs[2]][6] > 0) {
                                color = 2;
                            }
                            // The name is drawn twice, one pixel apart with colour 0 underneath,
                            // to give it an outline.
                            UiPainter.drawColoredText(GameData.generalNames[units[index].stats[4]], units[index].stats[11] - UiPainter.charWidth - GameData.scrollX + 1, (units[index].stats[12] - 112) - GameData.scrollY + 1, 0);
                            UiPainter.drawColoredText(GameData.generalNames[units[index].stats[4]], units[index].stats[11] - UiPainter.charWidth - GameData.scrollX, (units[index].stats[12] - 112) - GameData.scrollY, color);
                        }
                    }
                }
            }
            // Layers 2 and 3 are drawn again over units on every cell except those whose layer 4
            // value is 1.
            for (int i = visibleTiles[1]; i < visibleTiles[3]; i++) {
                int screenY = (i * 48) - GameData.scrollY;
                for (int j = visibleTiles[0]; j < visibleTiles[2]; j++) {
                    if ((layerData[4][i][j] & 255) != 1) {
                        int screenX = (j * 48) - GameData.scrollX;
                        int tile2 = layerData[2][i][j] & 255;
                        if (tile2 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile2][0], tileOrigins[tile2][1], 48, 48, screenX, screenY);
                        }
                        int tile3 = layerData[3][i][j] & 255;
                        if (tile3 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, tileOrigins[tile3][0], tileOrigins[tile3][1], 48, 48, screenX, screenY);
                        }
                    }
                }
            }
            // The header band is hidden while a script runs.
            if (!scripts.isRunning()) {
                UiPainter.drawTextureRegion(UiPainter.maskTexture, 0, 0, UiPainter.screenWidth, 25, 0, 0);
                UiPainter.drawScaledText(GameData.headerText, 0, 0, 1, 1.0f);
            }
            // On the world map, cities with ownership flag 2 or below that have been visited
            // (column 21 set) show their names.
            if (currentMap == 1) {
                for (int city = 2; city < GameData.cityTable.length; city++) {
                    if (GameData.cityTable[city][1] <= 2 && GameData.cityTable[city][21] != 0) {
                        int tx = (GameData.cityTable[city][5] * 48) - GameData.scrollX + 2;
                        int ty = ((GameData.cityTable[city][6] * 48) - GameData.scrollY) - 12;
                        // Owned cities (flag 1) use scaled text; others use outlined text.
                        if (GameData.cityTable[city][1] == 1) {
                            UiPainter.drawScaledText(GameData.cityNames[city], tx, ty, 0, 0.8f);
                        } else {
                            UiPainter.drawColoredText(GameData.cityNames[city], tx + 1, ty + 1, 0);
                            UiPainter.drawColoredText(GameData.cityNames[city], tx, ty, 1);
                        }
                    }
                }
            }
            // The banner counts down bannerFrames and shows the current map's city name.
            if (bannerFrames > 0) {
                bannerFrames--;
                int panelX = (UiPainter.screenWidth - 120) / 2;
                UiPainter.drawPanel(panelX, 10, 120, 32);
                UiPainter.drawColoredText(GameData.cityNames[currentMap], (UiPainter.screenWidth - UiPainter.textWidth(GameData.cityNames[currentMap])) / 2, 14, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void boostRelation(int unitSlot, int itemBagIndex) {
        // The gift's bag column 7 is the base gain.
        int gain = bag.table[itemBagIndex][7];
        int itemId = bag.table[itemBagIndex][0];
        // Gain doubles when the item id matches xs 5, 6 or 7. For example, 15 becomes 30, and
        // relation 85 is then capped at 100.
        if (units[unitSlot].xs[5] == itemId || units[unitSlot].xs[6] == itemId || units[unitSlot].xs[7] == itemId) {
            gain *= 2;
        }
        units[unitSlot].stats[21] = units[unitSlot].stats[21] + gain;
        if (units[unitSlot].stats[21] > 100) {
            units[unitSlot].stats[21] = 100;
        }
        // One gift item is used.
        bag.takeFromEntry(itemBagIndex, 1);
        // Units of the player's faction also gain stats[24] by the same amount, capped at 100.
        if (units[unitSlot].xs[2] == playerUnit.xs[2]) {
            units[unitSlot].stats[24] = units[unitSlot].stats[24] + gain;
            if (units[unitSlot].stats[24] > 100) {
                units[unitSlot].stats[24] = 100;
            }
            UiPainter.showTitle("关系和忠诚提高" + String.valueOf(gain) + "点！");
            return;
        }
        UiPainter.showTitle("关系提高" + String.valueOf(gain) + "点！");
    }

    public void resetUnitStats(Actor unit) {
        if (unit == null) {
            return;
        }
        int kind = unit.stats[4];
        // Puts the unit back in play at full xs[34] and xs[35] with its kind's default troop
        // types.
        unit.stats[13] = 1;
        unit.xs[34] = unit.xs[44];
        unit.xs[35] = unit.xs[45];
        // Troop types come from characterTable columns 31 to 33; each group with a type is filled
        // to range.
        unit.frames[3] = GameData.characterTable[kind][31];
        unit.frames[5] = GameData.characterTable[kind][32];
        unit.frames[7] = GameData.characterTable[kind][33];
        if (unit.frames[3] > 0) {
            unit.frames[4] = unit.range;
        } else {
            unit.frames[4] = 0;
        }
        if (unit.frames[5] > 0) {
            unit.frames[6] = unit.range;
        } else {
            unit.frames[6] = 0;
        }
        if (unit.frames[7] > 0) {
            unit.frames[8] = unit.range;
        } else {
            unit.frames[8] = 0;
        }
        // For example, range 28 with two types gives a total of 56.
        unit.frames[0] = unit.frames[4] + unit.frames[6] + unit.frames[8];
        refreshSprite(unit);
    }

    public int countUnitsOfType(Actor unit, int type) {
        // Members are compared by stats[0], the unit id, not by kind.
        int count = 0;
        for (int i = 0; i < unit.state; i++) {
            if (unit.children[i].stats[0] == type) {
                count++;
            }
        }
        return count;
    }

    public Actor findUnitById(int id) {
        // Searches by kind stats[4]; id 0 gives null.
        if (id == 0) {
            return null;
        }
        // The first unit by index with that kind is returned.
        for (int i = 1; i < unitCount; i++) {
            if (units[i] != null && units[i].stats[4] == id) {
                return units[i];
            }
        }
        return null;
    }

    public String getRumor() {
        // Ten outcomes; 8 and 9 both give the plain fallback.
        switch (UiPainter.randomBelow(10)) {
            case 0:
                // findStrongestUnit looks for the highest xs[46], xs[47] or xs[21].
                return "听说当今第一猛将是" + GameData.generalNames[findStrongestUnit(46)];
            case 1:
                return "听说目前防御力最高的武将是" + GameData.generalNames[findStrongestUnit(47)];
            case 2:
                return "听说当今第一聪明人是" + GameData.generalNames[findStrongestUnit(21)];
            case 3:
                int city1 = UiPainter.randomRange(2, 48);
                // City column 8 picks one of four messages at 90, 60 and 30; 75 gives the second.
                if (GameData.cityTable[city1][8] > 90) {
                    return "听说" + GameData.cityNames[city1] + "城是最繁荣的城市之一";
                }
                if (GameData.cityTable[city1][8] > 60) {
                    return "听说" + GameData.cityNames[city1] + "城的百姓过着富足的生活";
                }
                if (GameData.cityTable[city1][8] > 30) {
                    return "听说" + GameData.cityNames[city1] + "城的百姓生活清贫";
                }
                return "听说" + GameData.cityNames[city1] + "城民不聊生，百姓生活在绝望中";
            case 4:
                int city2 = UiPainter.randomRange(2, 48);
                if (GameData.cityTable[city2][10] > 90) {
                    return "听说" + GameData.cityNames[city2] + "城固若金汤，无人能破！";
                }
                if (GameData.cityTable[city2][10] > 60) {
                    return "听说" + GameData.cityNames[city2] + "城防御很高，想必很难进攻吧！";
                }
                if (GameData.cityTable[city2][10] > 30) {
                    return "听说" + GameData.cityNames[city2] + "城的城墙比较坚固";
                }
                return "听说" + GameData.cityNames[city2] + "城防御工事不足，要是有人攻城就危险了！";
            case 5:
                int city3 = UiPainter.randomRange(2, 48);
                // Column 23 is a kind whose name comes from GameData.generalNames.
                return "听说" + GameData.cityNames[city3] + "城的顶级兵种是" + GameData.generalNames[GameData.cityTable[city3][23]];
            case 6:
                // Factions are ranked by city count (column 13) or general count (column 15).
                return "当今天下第一势力是" + GameData.factionNames[findBestMatch(13)];
            case 7:
                return "当今天下武将最多的势力是" + GameData.factionNames[findBestMatch(15)];
            default:
                return "最近没什么传闻";
        }
    }

    public void collectSkills(Actor actor) {
        int cnt = 0;
        int style = 1;
        // Kind 19 and units without xs[1] of 3 have no skills.
        if (actor.stats[4] == 19) {
            return;
        }
        if (actor.xs[1] != 3) {
            return;
        }
        // xs[25] picks the base of the skill range: 1, 11, 21, 31 or 41.
        if (actor.xs[43] > 0) {
            if (actor.xs[25] == 2) {
                style = 11;
            }
            if (actor.xs[25] == 3) {
                style = 21;
            }
            if (actor.xs[25] == 4) {
                style = 31;
            }
            if (actor.xs[25] == 5) {
                style = 41;
            }
            // one skill point per pending level, spent on the highest learnable skill of the style
            for (int i = 0; i < actor.xs[43]; i++) {
                // Group totals are recounted before each point, since the previous point can
                // change them.
                sumStatGroups(actor);
                // The search starts at the top of the style's ten skills and moves down through
                // lower skills.
                int j = style + 9;
                while (true) {
                    if (j <= 0) {
                        break;
                    }
                    // Skill j belongs to group (j - 1) / 10; skill 20 is in group 1.
                    int k = (j - 1) / 10;
                    // A skill takes a point when it is below its maximum (column 6) and its group
                    // total meets column 14.
                    if (actor.raw[j] < GameData.skillTable[j][6] && actor.keys[k] >= GameData.skillTable[j][14]) {
                        actor.raw[j] = (byte) (actor.raw[j] + 1);
                        break;
                    }
                    j--;
                }
            }
            // All pending points are spent, even those that found no skill.
            actor.xs[43] = 0;
        }
        // Up to three learned skills with skillTable column 1 equal to 1 are recorded in xs[54] to
        // xs[56].
        for (int skill = 1; skill < actor.raw.length; skill++) {
            if (actor.raw[skill] > 0 && GameData.skillTable[skill][1] == 1) {
                actor.xs[54 + cnt] = skill;
                cnt++;
            }
            if (cnt >= 3) {
                return;
            }
        }
    }

    public int getGold() {
        // XORs the stored value with its key to give the gold back.
        return this.hashSeed ^ this.cityLevel;
    }

    public int assignTask(int unit) {
        // A giver gets only one open task at a time.
        for (int i = 0; i < this.registeredCount; i++) {
            if (this.taskTable.table[this.pendingQueue[i]][2] == unit) {
                return 0;
            }
        }
        // Slots 6 to 9 are the generated task types; the slot must have column 3 equal to 1.
        int t = UiPainter.randomBelow(4) + 6;
        if (this.taskTable.table[t][3] != 1) {
            return 0;
        }
        // Slot 6 asks for 5 to 10 defeats of a target kind, at 50 experience each, so 7 defeats
        // give 350.
        if (t == 6) {
            int target = targetKinds[UiPainter.randomBelow(targetKinds.length)];
            this.taskTable.table[t][2] = unit;
            this.taskTable.table[t][6] = target;
            this.taskTable.table[t][7] = UiPainter.randomRange(5, 10);
            this.taskTable.table[t][8] = 0;
            this.taskTable.table[t][9] = this.taskTable.table[t][7] * 50;
            GameData.taskNames[t] = "消灭" + GameData.generalNames[target];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "需要你消灭" + String.valueOf(this.taskTable.table[t][7]) + "队" + GameData.generalNames[target];
            this.scripts.overrideTexts[1] = "最近" + GameData.generalNames[target] + "活动很猖獗，你能帮忙消灭他们吗？";
        } else if (t == 7) {
            // Slot 7 asks for one item from searchKinds for 300 experience.
            int item = searchKinds[UiPainter.randomBelow(searchKinds.length)];
            this.taskTable.table[t][2] = unit;
            this.taskTable.table[t][6] = item;
            this.taskTable.table[t][7] = 1;
            this.taskTable.table[t][8] = 0;
            this.taskTable.table[t][9] = 300;
            GameData.taskNames[t] = "寻找" + GameData.itemNames[item];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "请你帮他寻找一个" + GameData.itemNames[item];
            this.scripts.overrideTexts[1] = "你听说过" + GameData.itemNames[item] + "吗？我很想要一个，你能帮我找到吗？";
        } else if (t == 8) {
            // Slot 8 asks for 5 to 10 of an item from 1 to 19, at 40 experience each.
            int item = UiPainter.randomBelow(19) + 1;
            this.taskTable.table[t][2] = unit;
            this.taskTable.table[t][6] = item;
            this.taskTable.table[t][7] = UiPainter.randomRange(5, 10);
            this.taskTable.table[t][8] = 0;
            this.taskTable.table[t][9] = this.taskTable.table[t][7] * 40;
            GameData.taskNames[t] = "收集" + GameData.itemNames[item];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "请你帮他收集" + String.valueOf(this.taskTable.table[t][7]) + "个" + GameData.itemNames[item];
            this.scripts.overrideTexts[1] = "我需要" + String.valueOf(this.taskTable.table[t][7]) + "个" + GameData.itemNames[item] + "，你能帮我吗？";
        } else if (t != 9) {
            return 0;
        } else {
            // first city not yet discovered
            int city = 2;
            // Returns 0 when every city has been visited.
            while (true) {
                if (city >= 60) {
                    city = 0;
                    break;
                } else if (GameData.cityTable[city][21] != 0) {
                    city++;
                } else {
                    break;
                }
            }
            if (city == 0) {
                return 0;
            }
            this.taskTable.table[t][2] = unit;
            this.taskTable.table[t][6] = city;
            this.taskTable.table[t][7] = 1;
            this.taskTable.table[t][8] = 0;
            this.taskTable.table[t][9] = 200;
            GameData.taskNames[t] = "探索" + GameData.cityNames[city];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "希望你能找到" + GameData.cityNames[city];
            this.scripts.overrideTexts[1] = "我听说有个叫" + GameData.cityNames[city] + "的地方，你能找到吗？";
        }
        // Returns the slot on success; the task is offered but not yet queued.
        return t;
    }

    public String[] getTaskNames() {
        // Sized by registeredCount, so pendingQueue must hold at least that many valid task slots.
        String[] names = new String[this.registeredCount];
        for (int i = 0; i < this.registeredCount; i++) {
            // Names follow the order of pendingQueue.
            names[i] = GameData.taskNames[this.pendingQueue[i]];
        }
        return names;
    }

    public void resetEvents() {
        // Units 94 and 95 join unit 80's team.
        enlistUnit(this.units[80], 94);
        enlistUnit(this.units[80], 95);
        // Unit 115 gets a fixed set of equipment.
        copyItemToSlot(this.units[115], 51, 10);
        copyItemToSlot(this.units[115], 51, 11);
        copyItemToSlot(this.units[115], 56, 7);
        copyItemToSlot(this.units[115], 30, 2);
        refreshStats(this.units[115]);
        // Unit 30's extra values rise to 900 before its stats are recalculated.
        this.units[30].hits[3] = 900;
        this.units[30].hits[4] = 900;
        this.units[30].hits[12] = 900;
        this.units[30].hits[13] = 900;
        this.units[30].hits[14] = 900;
        refreshStats(this.units[30]);
        // Clearing flags[2] makes showIntro take the plain travelTo path.
        GameData.eventState.flags[2] = 0;
    }

    public void showIntro() {
        // flags[2] set sends the player to the world map at (197, 65) and shows screen 1.
        if (GameData.eventState.flags[2] != 0) {
            travelTo(0, 1, 197, 65);
            this.game.setScreen((short) 1);
            return;
        }
        // Otherwise the start map from baseY is used.
        travelTo(0, baseY, 8, 8);
    }

    public void removeUnit(Actor actor, int id) {
        // Finds the member whose stats[0] is id.
        int idx = -1;
        for (int i = 0; i < actor.state; i++) {
            if (actor.children[i].stats[0] == id) {
                idx = i;
            }
        }
        // Nothing happens if the unit is not in the team.
        if (idx == -1) {
            return;
        }
        if (idx == actor.state - 1) {
            actor.children[idx] = null;
        }
        // Later members shift down to keep the team dense.
        actor.state--;
        while (idx < actor.state) {
            actor.children[idx] = actor.children[idx + 1];
            idx++;
        }
        refreshStats(actor);
        // The remaining members are renumbered before the removed unit's slot entries are cleared.
        reindexUnits(actor);
        // The removed unit's values[0] and values[1] are cleared, and both units are recalculated.
        this.units[id].values[0] = 0;
        this.units[id].values[1] = 0;
        refreshStats(actor);
        refreshStats(this.units[id]);
    }

    public int walkRoute(Actor actor) {
        // Only units with counts[0] of 8, a scripted move, follow routes; the target tile is in
        // counts[2] and counts[3].
        if (actor.counts[0] != 8) {
            return 0;
        }
        // The route is planned once, and the unit stops until it starts moving along it.
        if (actor.grid == null) {
            setRoute(1, actor, actor.counts[2], actor.counts[3]);
            actor.sprite.active = false;
        }
        // Returns 1 on every call in route mode, whether or not the route ended.
        advanceRoute(actor);
        return 1;
    }

    public int advanceRoute(Actor actor) {
        // No active route.
        if (actor.gold == 0) {
            return 0;
        }
        // One update is spent per call.
        actor.attack--;
        // keep walking while steps remain and the unit is not yet settled at its target
        if (actor.attack >= 1 && (actor.hp != actor.stats[1] || actor.maxHp != actor.stats[2] || UiPainter.abs(actor.defense - actor.stats[11]) + UiPainter.abs(actor.exp - actor.stats[12]) >= 6)) {
            // When the unit reaches its next path cell, the index moves to the following cell.
            if (actor.stats[1] == actor.grid[actor.zIndex][0] && actor.stats[2] == actor.grid[actor.zIndex][1]) {
                actor.zIndex++;
                if (actor.zIndex >= actor.grid.length) {
                    actor.stats[14] = 0;
                    actor.stats[15] = 0;
                    applyFrame(actor);
                    // pendingMoves is decremented once per finished route, on either exit path, and
                    // gold is cleared so later calls return 0 at once.
                    this.scripts.pendingMoves--;
                    actor.grid = null;
                    actor.gold = 0;
                    actor.counts[0] = 0;
                    return 1;
                }
                // The facing is turned toward the next cell.
                actor.stats[5] = directionTo(actor.stats[1], actor.stats[2], actor.grid[actor.zIndex][0], actor.grid[actor.zIndex][1]);
                applyFrame(actor);
            }
            // A stopped unit restarts walking at speed 8.
            if (!actor.sprite.active) {
                actor.stats[5] = directionTo(actor.stats[1], actor.stats[2], actor.grid[actor.zIndex][0], actor.grid[actor.zIndex][1]);
                actor.stats[14] = 1;
                actor.stats[15] = 8;
                applyFrame(actor);
            }
            return 0;
        }
        // The route ends when the budget runs out or the unit has settled at its target.
        actor.stats[14] = 0;
        actor.stats[15] = 0;
        applyFrame(actor);
        this.scripts.pendingMoves--;
        actor.grid = null;
        actor.gold = 0;
        actor.counts[0] = 0;
        actor.attack = 0;
        return 1;
    }

    public int getTierLevel(Actor actor, int kind) {
        // Values are clamped to 640 in the actor itself.
        if (actor.offsets[kind] > 640) {
            actor.offsets[kind] = 640;
        }
        // Thresholds 15, 50, 120, 300 and 500 give tiers 0 to 5; 130 gives 3.
        if (actor.offsets[kind] < 15) {
            return 0;
        }
        if (actor.offsets[kind] < 50) {
            return 1;
        }
        if (actor.offsets[kind] < 120) {
            return 2;
        }
        if (actor.offsets[kind] < 300) {
            return 3;
        }
        return actor.offsets[kind] < 500 ? 4 : 5;
    }

    public int getTierCap(Actor actor, int kind) {
        // Returns the upper bound of the current tier: 130 gives 300 and 640 gives 640.
        if (actor.offsets[kind] > 640) {
            actor.offsets[kind] = 640;
        }
        if (actor.offsets[kind] < 15) {
            return 15;
        }
        if (actor.offsets[kind] < 50) {
            return 50;
        }
        if (actor.offsets[kind] < 120) {
            return 120;
        }
        if (actor.offsets[kind] < 300) {
            return 300;
        }
        return actor.offsets[kind] < 500 ? 500 : 640;
    }

    public int findBestMatch(int field) {
        // Default 15 when no active faction has a positive value.
        int id = 15;
        int value = 0;
        for (int i = 1; i < 16; i++) {
            // Factions 1 to 15 with column 4 set; the comparison is strict, so ties keep the lower
            // id.
            if (GameData.factionTable[i][4] != 0 && GameData.factionTable[i][field] > value) {
                value = GameData.factionTable[i][field];
                id = i;
            }
        }
        return id;
    }

    public void selectGeneral(int id) {
        // The general is chosen by kind.
        Actor general = findUnitById(id);
        if (general == null) {
            return;
        }
        this.playerUnit = general;
        // The player's team can hold 5.
        this.playerUnit.timer = 5;
        // The player starts with no troops, in formation 1.
        for (int i = 0; i < this.playerUnit.frames.length; i++) {
            this.playerUnit.frames[i] = 0;
        }
        this.playerUnit.frames[1] = 1;
        refreshStats(this.playerUnit);
        this.playerUnit.xs[34] = this.playerUnit.xs[44];
        this.playerUnit.xs[35] = this.playerUnit.xs[45];
        // Starting items are added to the bag on each call.
        this.bag.addItem(22, 1);
        this.bag.addItem(23, 1);
        this.bag.addEntry(this.bag.scaledRow(52, 2, 1));
        this.bag.addItem(120, 10);
        this.bag.addItem(49, 1);
        this.bag.addItem(55, 1);
        this.playerUnit.xs[42] = 0;
        this.playerUnit.xs[43] = 0;
        // The player starts on map 79 at tile (12, 6).
        placeUnit(this.playerUnit, 79, 12, 6);
    }

    public int findStrongestUnit(int stat) {
        // Default 80 when no unit has a positive value.
        int best = 80;
        int value = 0;
        for (int i = 80; i < GameData.characterTable.length; i++) {
            // Units waiting to debut (stats[13] of 1 and on no map) are excluded.
            if (this.units[i].stats[13] != 0 && (this.units[i].stats[13] != 1 || this.units[i].stats[3] != 0)) {
                // Index 152 and indices 166 to 171 are excluded.
                if (i != 152 && (i <= 165 || i >= 172)) {
                    if (this.units[i].xs[stat] > value) {
                        value = this.units[i].xs[stat];
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    public void resetSavedStats(Actor actor, int wholeTeam) {
        // wholeTeam 1 refills every member, including the leader in slot 0.
        if (wholeTeam == 1) {
            for (int i = 0; i < actor.state; i++) {
                actor.children[i].xs[34] = actor.children[i].xs[44];
                actor.children[i].xs[35] = actor.children[i].xs[45];
            }
            return;
        }
        actor.xs[34] = actor.xs[44];
        actor.xs[35] = actor.xs[45];
    }

    public int startUnitScript(int id) {
        int unitId = this.units[id].stats[0];
        int script = this.units[id].stats[7];
        // The unit's own script wins when it can run; otherwise the script found for the player
        // faction and this unit is used.
        if (script > 0 && this.scripts.canRun(this, script) == 1) {
            this.scripts.startScript(this, script);
            GameData.postEvent(2, unitId);
            this.units[id].stats[14] = 0;
            this.playerUnit.stats[14] = 0;
            this.playerUnit.stats[15] = 0;
            return 1;
        }
        // The character script is looked up by the unit's id.
        int characterScript = this.scripts.findByCharacter(this, unitId);
        if (characterScript > 0) {
            this.scripts.startScript(this, characterScript);
            GameData.postEvent(2, unitId);
            this.units[id].stats[14] = 0;
            this.playerUnit.stats[14] = 0;
            this.playerUnit.stats[15] = 0;
            return 1;
        }
        return 0;
    }

    public void centerViewport(int x, int y) {
        // Centres the view on the given pixel, then clamps it inside the map.
        this.viewX = x - (this.clipRect[2] >> 1);
        this.viewY = y - (this.clipRect[3] >> 1);
        // The lower bounds come from clipRect[0] and clipRect[1].
        if (this.viewX < this.clipRect[0]) {
            this.viewX = this.clipRect[0];
        }
        if (this.viewX + this.clipRect[2] > this.mapPixelWidth) {
            this.viewX = this.mapPixelWidth - this.clipRect[2];
        }
        if (this.viewY < this.clipRect[1]) {
            this.viewY = this.clipRect[1];
        }
        if (this.viewY + this.clipRect[3] > this.mapHeight) {
            this.viewY = this.mapHeight - this.clipRect[3];
        }
        // A map narrower than the screen gives a negative x, which is halved to centre it: a
        // 192-pixel map on a 240-pixel screen gives -48, then -24.
        if (this.viewX < 0) {
            this.viewX /= 2;
        }
    }

    public void sendToCamp(Actor actor) {
        UiPainter.showTitle(GameData.generalNames[actor.stats[4]] + "回到军营！");
        // Map 78 is the camp, and the unit takes its first free cell.
        placeUnit(actor, 78, 1);
    }

    public void sendHome(Actor actor) {
        UiPainter.showTitle(GameData.generalNames[actor.stats[4]] + "回到家里！");
        // The later call to placeUnit moves the unit again, to the first free cell of map 77
        // scanning from (1, 1).
        placeInArea(actor, 77, 6, 5, 7, 3, 1);
        placeUnit(actor, 77, 1);
    }

	// 根据视口计算可见的地图块范围（地图块为48像素）
	public void updateVisibleTiles() {
		// The view is copied to the shared scroll values that drawing uses.
		GameData.scrollX = viewX;
		GameData.scrollY = viewY;
		visibleTiles[0] = GameData.scrollX / 48;
		// Start tiles below 0 are clamped to 0.
		if (visibleTiles[0] < 0) {
			visibleTiles[0] = 0;
		}
		visibleTiles[1] = GameData.scrollY / 48;
		if (visibleTiles[1] < 0) {
			visibleTiles[1] = 0;
		}
		// The end column is exclusive and rounds up when the right edge falls inside a tile. With
		// scrollX 30 and width 240, 270 / 48 = 5 with a remainder, giving 6.
		visibleTiles[2] = (clipRect[2] + GameData.scrollX) / 48;
		if ((GameData.scrollX + clipRect[2]) % 48 != 0) {
			visibleTiles[2]++;
		}
		if (visibleTiles[2] > mapColumns) {
			visibleTiles[2] = mapColumns;
		}
		visibleTiles[3] = (clipRect[3] + GameData.scrollY) / 48;
		if ((GameData.scrollY + clipRect[3]) % 48 != 0) {
			visibleTiles[3]++;
		}
		if (visibleTiles[3] > mapRows) {
			visibleTiles[3] = mapRows;
		}
	}

	public void setupTroops(Actor unit) {
		int[] troops = unit.frames;
		if (troops == null) {
			return;
		}
		int[] stats = unit.stats;
		// Frames layout: [0] total soldiers, [1] formation index used by placeTroops, then type
		// and count pairs at [3]/[4], [5]/[6] and [7]/[8]. If both stats[9] and xs[30] are 0,
		// frames stay unchanged.
		if (stats[9] > 0) {
			// A unit with stats[9] above 0 has a single fixed group: type stats[9] with count
			// stats[10], in formation 1.
			troops[0] = stats[10];
			troops[1] = 1;
			troops[2] = 100;
			troops[3] = stats[9];
			troops[4] = stats[10];
		} else {
			int[] xs = unit.xs;
			if (xs[30] > 0) {
				// Group size comes from range, which refreshStats sets, so refreshStats must run
				// first.
				int size = unit.range;
				troops[1] = xs[30];
				troops[2] = 100;
				troops[3] = xs[31];
				if (xs[31] > 0) {
					troops[4] = size;
				} else {
					troops[4] = 0;
				}
				troops[5] = xs[32];
				if (xs[32] > 0) {
					troops[6] = size;
				} else {
					troops[6] = 0;
				}
				troops[7] = xs[33];
				if (xs[33] > 0) {
					troops[8] = size;
				} else {
					troops[8] = 0;
				}
				// Each group with a type gets range soldiers, so two groups at size 40 give a
				// total of 80.
				troops[0] = troops[4] + troops[6] + troops[8];
			}
		}
	}

	public void relocateUnit(Actor unit, int place) {
		// Does nothing if the unit is already in faction place.
		if (unit.xs[2] == place) {
			return;
		}
		// Stats are recalculated first so that xs[44] and xs[45] are the current maxima used
		// for the refill.
		refreshStats(unit);
		unit.xs[2] = place;
		// stats[24] is set to 60 to 79.
		unit.stats[24] = UiPainter.randomBelow(20) + 60;
		unit.stats[25] = 1;
		int[] xs = unit.xs;
		xs[34] = xs[44];
		xs[35] = xs[45];
		xs[42] = 0;
		xs[43] = 0;
		// The unit is placed in the faction's city from column 1, on its first free cell.
		placeUnit(unit, GameData.factionTable[place][1], 1);
	}

	// 在任务栏6~9中查找已达成的任务并完成
	public int finishTask(int unit) {
		// Checks slots 6 to 9 for tasks from this giver whose progress has reached the goal.
		for (int slot = 6; slot < 10; slot++) {
			int[][] tasks = taskTable.table;
			// Only the first finished slot is completed per call.
			if (tasks[slot][2] == unit && tasks[slot][8] >= tasks[slot][7]) {
				// Posts event 3, pays the reward, removes the slot from the queue, then finishes
				// it in the table; returns the slot, or 0.
				GameData.postEvent(3, slot);
				claimReward(slot, playerUnit);
				removeFromQueue(slot);
				taskTable.finish(slot);
				return slot;
			}
		}
		return 0;
	}

	public void centerOnPlayer() {
		centerViewport(playerUnit.stats[11], playerUnit.stats[12]);
	}

	public void handleUnit(Actor unit) {}

	public void sellItem(Actor unit, int slot) {
		// Sells for a quarter of bag column 5, rounded down: 150 gives 37.
		int price = bag.table[slot][5] / 4;
		addGold(price);
		// The id is read before takeFromEntry(), which may empty the slot.
		bag.unregister(bag.table[slot][0]);
		bag.takeFromEntry(slot, 1);
		UiPainter.showTitle("\u5356\u51fa\u7269\u54c1\uff0c\u5f97\u5230\u91d1\u94b1" + String.valueOf(price));
		GameData.sound.playSound(31);
	}

	public void restockShops() {
		// Each shop is cleared and refilled, so unsold stock does not carry over.
		armoryStock.clearEntries();
		armoryStock.stockRandom(3, 0, 6, 3);
		armoryStock.stockRandom(4, 0, 4, 3);
		// Item 21 opens chests and item 20 is fishing bait in handleAction.
		armoryStock.addItem(21, 30);
		armoryStock.addItem(23, 1);
		marketStock.clearEntries();
		marketStock.stockRandom(2, 3, 4, 10);
		marketStock.addItem(20, 30);
		marketStock.addItem(22, 1);
		bazaarStock.clearEntries();
		bazaarStock.stockRandom(2, 1, 4, 20);
		bazaarStock.stockRandom(2, 2, 1, 10);
		bazaarStock.addItem(21, 30);
		bazaarStock.addItem(20, 30);
		bazaarStock.addItem(23, 1);
		bazaarStock.addItem(22, 1);
		specialStock.clearEntries();
		specialStock.addItem(71, 1);
		specialStock.addItem(72, 1);
		specialStock.addItem(73, 1);
		specialStock.addItem(74, 1);
		specialStock.addItem(75, 1);
	}

	// 随机生成角色属性，四项属性之和为235
	public void generateUnit(int index) {
		// Rolls a new unit's four base values to a fixed sum.
		if (units[index] == null) {
			return;
		}
		// Five pending points each in xs[42] and xs[43].
		units[index].xs[43] = 5;
		units[index].xs[42] = 5;
		int vitality;
		int strength;
		int wisdom;
		int endurance;
		// Rerolls until the fourth value is between 1 and 94; for example 60, 70 and 50 give 55.
		do {
			vitality = UiPainter.randomRange(30, 86);
			strength = UiPainter.randomRange(30, 85);
			wisdom = UiPainter.randomRange(30, 90);
			endurance = 235 - vitality - strength - wisdom;
		} while (endurance <= 0 || endurance >= 95);
		units[index].xs[19] = vitality;
		units[index].xs[20] = strength;
		units[index].xs[21] = wisdom;
		units[index].xs[22] = endurance;
		// xs[25] is a style from 1 to 5.
		units[index].xs[25] = UiPainter.randomBelow(5) + 1;
		// The preferences in xs[5..7] are set before refreshStats, because it compares the
		// equipment against them.
		setupTroops(units[index]);
		// xs[8] is a troop type picked from the troop type table.
		units[index].xs[8] = UiPainter.randomBelow(GameData.troopTypes.length - 3) + 1;
		units[index].xs[3] = UiPainter.randomRange(80, 123);
		units[index].xs[4] = UiPainter.randomRange(124, 199);
		units[index].xs[5] = UiPainter.randomRange(58, 70);
		units[index].xs[6] = UiPainter.randomRange(34, 46);
		units[index].xs[7] = UiPainter.randomRange(71, 75);
		refreshStats(units[index]);
		units[index].xs[34] = units[index].xs[44];
		units[index].xs[35] = units[index].xs[45];
	}

	// 根据装备、技能重新计算角色能力值
	public void refreshStats(Actor unit) {
		// Bonuses in ys are cleared and rebuilt from scratch.
		for (int i = 0; i < unit.ys.length; i++) {
			unit.ys[i] = 0;
		}
		// Generals take their values from equipment, skills and hits; other units get flat values.
		if (isGeneral(unit)) {
			for (int slot = 0; slot < unit.spawner.table.length; slot++) {
				Spawner equipment = unit.spawner;
				int[][] rows = equipment.table;
				// Field 0 above 0 marks an occupied slot.
				if (rows[slot][0] >= 1) {
					int[] bonus = unit.ys;
					// Equipment field 14 chooses which bonus the item's getTarget value adds to.
					switch (rows[slot][14]) {
						case 2:
							bonus[5] += equipment.getTarget(slot);
							break;
						case 4:
							bonus[6] += equipment.getTarget(slot);
							break;
						case 5:
							bonus[0] += equipment.getTarget(slot);
							break;
						case 6:
							bonus[1] += equipment.getTarget(slot);
							break;
						case 7:
							bonus[2] += equipment.getTarget(slot);
							break;
						case 8:
							bonus[3] += equipment.getTarget(slot);
							break;
						case 9:
							bonus[4] += equipment.getTarget(slot);
							break;
						case 10:
							bonus[7] += equipment.getTarget(slot);
							break;
						case 11:
							bonus[8] += equipment.getTarget(slot);
							break;
						case 12:
							bonus[9] += equipment.getTarget(slot);
							break;
						case 13:
							bonus[10] += equipment.getTarget(slot);
							break;
						case 16:
							bonus[11] += equipment.getTarget(slot);
							break;
						case 25:
							bonus[12] += equipment.getTarget(slot);
							break;
						case 26:
							bonus[13] += equipment.getTarget(slot);
							break;
						case 27:
							bonus[14] += equipment.getTarget(slot);
							break;
						default:
							break;
					}
					// Fields 30 to 34 add fixed extras.
					bonus[4] += rows[slot][30];
					bonus[0] += rows[slot][31];
					bonus[1] += rows[slot][32];
					bonus[14] += rows[slot][33];
					bonus[13] += rows[slot][34];
					// 兵种专属装备加成
					if (slot == 10) {
						// Troop types 32 to 34 add the weapon bonus again for a matching main
						// weapon type.
						if (unit.xs[8] == 32 && rows[slot][1] == 42) {
							bonus[0] += equipment.getTarget(slot);
						}
						if (unit.xs[8] == 33 && rows[slot][1] == 41) {
							bonus[0] += equipment.getTarget(slot);
						}
						if (unit.xs[8] == 34 && rows[slot][1] == 43) {
							bonus[0] += equipment.getTarget(slot);
						}
					}
					// Type 35 adds the off-hand bonus to bonus[1]; types 37 to 40 add bonuses from
					// slots 2, 3, 1 and 4.
					if (slot == 11 && unit.xs[8] == 35 && rows[slot][1] == 44) {
						bonus[1] += equipment.getTarget(slot);
					}
					if (slot == 2 && unit.xs[8] == 37) {
						bonus[1] += equipment.getTarget(slot);
					}
					if (slot == 3 && unit.xs[8] == 38) {
						bonus[14] += equipment.getTarget(slot);
					}
					if (slot == 1 && unit.xs[8] == 39) {
						bonus[13] += equipment.getTarget(slot);
					}
					if (slot == 4 && unit.xs[8] == 40) {
						bonus[3] += equipment.getTarget(slot);
					}
				}
			}
			int[] xs = unit.xs;
			int[] bonus = unit.ys;
			int[] extra = unit.hits;
			// xs[44] is 30 per point of xs[19] plus 100: xs[19] of 50 with 20 from equipment gives
			// 1620.
			xs[44] = (xs[19] + bonus[7]) * 30 + 100 + bonus[5] + extra[5];
			// xs[45] to xs[52] are derived from the other base values, the bonuses and hits.
			xs[45] = (xs[21] + bonus[9]) * 10 + bonus[6] + extra[6];
			xs[46] = (xs[20] + bonus[8]) * 2 + bonus[0] + extra[0];
			xs[47] = (xs[22] + bonus[10]) * 3 + bonus[1] + extra[1];
			xs[48] = bonus[3] + extra[3];
			xs[49] = bonus[4] + extra[4];
			xs[50] = bonus[12] + extra[12];
			xs[51] = bonus[13] + extra[13];
			xs[52] = bonus[14] + extra[14];
			xs[53] = 12;
			byte[] skills = unit.raw;
			// Skill levels add fixed amounts per level.
			xs[47] += skills[5] * 10;
			xs[48] += skills[38] * 5;
			xs[49] += skills[45] * 3;
			xs[51] += skills[8] * 10;
			xs[50] += skills[34] * 10;
			// The combo type picks which skill adds to xs[46] or xs[47] using skillTable column
			// 12.
			switch (BattleScene.comboType(unit)) {
				case 0:
				case 5:
					if (skills[11] > 0) {
						xs[46] += skills[11] * GameData.skillTable[11][12];
					}
					break;
				case 1:
				case 6:
					if (skills[31] > 0) {
						xs[46] += skills[31] * GameData.skillTable[31][12];
					}
					break;
				case 2:
				case 7:
					if (skills[21] > 0) {
						xs[47] += skills[21] * GameData.skillTable[21][12];
					}
					break;
				case 3:
				case 8:
					if (skills[1] > 0) {
						xs[46] += skills[1] * GameData.skillTable[1][12];
					}
					break;
				case 4:
				case 9:
					if (skills[41] > 0) {
						xs[46] += skills[41] * GameData.skillTable[41][12];
					}
					break;
				default:
					break;
			}
			// 装备与偏好一致时能力提升30%
			int[][] rows = unit.spawner.table;
			// Matching xs[5] in the weapon slots, xs[6] in slot 2 or xs[7] in slot 7 marks
			// values[2] to values[4].
			if (rows[10][0] != xs[5] && rows[11][0] != xs[5]) {
				unit.values[2] = 0;
			} else {
				unit.values[2] = 1;
			}
			if (rows[2][0] == xs[6]) {
				unit.values[3] = 1;
			} else {
				unit.values[3] = 0;
			}
			if (rows[7][0] == xs[7]) {
				unit.values[4] = 1;
			} else {
				unit.values[4] = 0;
			}
			// Each match multiplies the derived value by 13/10: 200 becomes 260.
			if (unit.values[2] > 0) {
				xs[46] = xs[46] * 13 / 10;
			}
			if (unit.values[3] > 0) {
				xs[47] = xs[47] * 13 / 10;
			}
			if (unit.values[4] > 0) {
				xs[44] = xs[44] * 13 / 10;
			}
			// The base is capped at 40 before the skill is added, then the total is capped at 45.
			// With xs[29] = 12: 46 becomes 40, plus skill 3 gives 43.
			unit.range = unit.xs[29] * 3 + 10;
			if (unit.range > 40) {
				unit.range = 40;
			}
			unit.range += unit.raw[27];
			if (unit.range > 45) {
				unit.range = 45;
			}
			// Every general's moveRange is 5.
			unit.moveRange = 5;
		} else {
			int[] xs = unit.xs;
			// Non-generals get fixed values.
			xs[44] = 100;
			xs[45] = 100;
			xs[46] = 100;
			xs[47] = 100;
			xs[48] = 20;
			xs[49] = 5;
		}
		// Current xs[34] and xs[35] are capped to the new limits.
		if (unit.xs[34] > unit.xs[44]) {
			unit.xs[34] = unit.xs[44];
		}
		if (unit.xs[35] > unit.xs[45]) {
			unit.xs[35] = unit.xs[45];
		}
		// Skill slots are recollected after the recalculation.
		collectSkills(unit);
	}

	// 按阵型图排列士兵与将领位置，mirrored不为0时左右翻转
	public void placeTroops(Actor unit, int mirrored) {
		// Needs the tables built by startCombat.
		if (unit.tables == null) {
			return;
		}
		int[] troops = unit.frames;
		// frames[1] picks the formation map.
		int formation = troops[1];
		int secondStart = troops[4];
		// Soldier slots are laid out by group: group one from 0, group two from troops[4], group
		// three from frames[4] + frames[6]. Columns run left to right and rows bottom to top, so
		// the lowest free cells of each column fill first. Map cells beyond a group's count are
		// ignored.
		int thirdStart = troops[4] + troops[6];
		int first = 0;
		int second = 0;
		int third = 0;
		// Columns are scanned left to right and rows bottom to top.
		for (int col = 0; col < 15; col++) {
			// A 15 by 15 formation map.
			for (int row = 14; row >= 0; row--) {
				int cell = GameData.formationMaps[formation][row][col];
				if (cell == 1 && first < unit.frames[4]) {
					int index = first;
					unit.tables[index][1] = col;
					// The mirrored side uses column 14 - col.
					if (mirrored != 0) {
						unit.tables[index][1] = 14 - col;
					}
					unit.tables[index][2] = row;
					first++;
				} else if (cell == 2 && second < unit.frames[6]) {
					int index = secondStart + second;
					unit.tables[index][1] = col;
					if (mirrored != 0) {
						unit.tables[index][1] = 14 - col;
					}
					unit.tables[index][2] = row;
					second++;
				} else if (cell == 3 && third < unit.frames[8]) {
					int index = thirdStart + third;
					unit.tables[index][1] = col;
					if (mirrored != 0) {
						unit.tables[index][1] = 14 - col;
					}
					unit.tables[index][2] = row;
					third++;
				} else if (cell >= 10 && cell < 17) {
					int officer = cell - 10;
					unit.paths[officer][0] = col;
					unit.paths[officer][1] = row;
					if (mirrored != 0) {
						unit.paths[officer][0] = 14 - col;
					}
				}
			}
		}
	}

	// 合并战利品列表中相同的物品
	public void mergeLoot() {
		// Rebuilds the queue from a copy, merging equal ids in order of first appearance.
		prevLootSize = pendingCount;
		pendingCount = 0;
		for (int i = 0; i < prevLootSize; i++) {
			prevLootIds[i] = queuedIds[i];
			queuedIds[i] = 0;
			prevLootCounts[i] = queuedCounts[i];
			queuedCounts[i] = 0;
		}
		// Entries with an id or count below 1 are dropped.
		for (int i = 0; i < prevLootSize; i++) {
			// For example, entries (5, 2), (7, 1) and (5, 3) become (5, 5) and (7, 1).
			if (prevLootIds[i] >= 1 && prevLootCounts[i] >= 1) {
				boolean merged = false;
				for (int j = 0; j < pendingCount; j++) {
					if (queuedIds[j] == prevLootIds[i]) {
						queuedCounts[j] += prevLootCounts[i];
						merged = true;
						break;
					}
				}
				if (!merged) {
					queuedIds[pendingCount] = prevLootIds[i];
					queuedCounts[pendingCount] = prevLootCounts[i];
					pendingCount++;
				}
			}
		}
	}

	public void introduceUnit(int index) {
		// Sets the greeting lines of the script text.
		scripts.texts[1] = "Who are u?";
		scripts.texts[2] = "\u6211\u662f" + GameData.generalNames[units[index].stats[4]];
		String[] greetings = GameData.greetings;
		// A random greeting from GameData.greetings.
		scripts.texts[3] = greetings[UiPainter.randomBelow(greetings.length)];
		// The portrait uses the same stats[4] index as the name.
		scripts.defaultPortrait = units[index].stats[4];
	}

	// 让跟随者与首领处于同一地点
	public void syncFollowers(Actor leader) {
		// Slot 0 is skipped. Only units with xs, stats[16] == 3 and stats[27] equal to the
		// leader's stats[4] are moved.
		for (int i = 1; i < GameData.unitSlots.length; i++) {
			if (units[i].xs != null && units[i].stats[16] == 3 && units[i].stats[27] == leader.stats[4]) {
				// Only the faction in xs[2] is changed; positions are not.
				units[i].xs[2] = leader.xs[2];
			}
		}
	}

	public void useItem(Actor unit, int slot) {
		// The item's effect amount comes from getTarget and its kind from getRange.
		int value = bag.getTarget(slot);
		switch (bag.getRange(slot)) {
			// Full HP or energy returns before takeFromEntry(), so the item is kept. Every other kind,
			// including unknown ones, consumes one.
			case 1:
				// Kind 1 refills xs[34] through addFood only when it is not full.
				if (unit.xs[34] < unit.xs[44]) {
					addFood(unit, value);
					break;
				}
				UiPainter.showTitle("\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u7528\u836f\uff01");
				return;
			case 2:
				// hits entries are permanent and are added in refreshStats. Kinds 10 to 13
				// raise the base attributes instead.
				unit.hits[5] += value;
				break;
			case 3:
				if (unit.xs[35] < unit.xs[45]) {
					addMorale(unit, value);
					break;
				}
				UiPainter.showTitle("\u7cbe\u529b\u5df2\u6ee1\uff0c\u65e0\u9700\u7528\u836f\uff01");
				return;
			case 4:
				// Kinds 2 and 4 to 9 add permanently to hits, which refreshStats adds in.
				unit.hits[6] += value;
				break;
			case 5:
				unit.hits[0] += value;
				break;
			case 6:
				unit.hits[1] += value;
				break;
			case 7:
				unit.hits[2] += value;
				break;
			case 8:
				unit.hits[3] += value;
				break;
			case 9:
				unit.hits[4] += value;
				break;
			case 10:
				// Kinds 10 to 13 raise a base value; stats are not recalculated here.
				unit.xs[19] += value;
				break;
			case 11:
				unit.xs[20] += value;
				break;
			case 12:
				unit.xs[21] += value;
				break;
			case 13:
				unit.xs[22] += value;
				break;
			case 14:
				// Kinds 14 and 15 add pending points to xs[43] and xs[42].
				unit.xs[43] += value;
				break;
			case 15:
				unit.xs[42] += value;
				break;
			case 17:
				// Kind 17 gives gold.
				addGold(value);
				break;
			case 18:
				// Kind 18 clears hostility for every faction.
				for (int i = 0; i < GameData.factionTable.length; i++) {
					GameData.factionTable[i][6] = 0;
				}
				break;
			case 19:
				// Kind 19 sets a special flag and shows its message.
				GameData.specialFlag = 1;
				UiPainter.showTitle(GameData.specialMessage);
				break;
			default:
				break;
		}
		// One item is used for every kind that reaches here.
		bag.takeFromEntry(slot, 1);
	}

//主逻辑与战斗逻辑--------------------------------------------------------------------------------------
      public void update()
     {
         // 镜头每帧8像素移向脚本指定位置
         if(scripts.cameraFocus>0)
         {
            // The camera moves 8 pixels per update on each axis toward the script's target.
            if(scripts.cameraX>viewX)viewX+=8;else
            if(scripts.cameraX<viewX)viewX-=8;
            if(scripts.cameraY>viewY)viewY+=8;else
            if(scripts.cameraY<viewY)viewY-=8;
            
            // Within 8 pixels it snaps to the target.
            if(UiPainter.abs(scripts.cameraX-viewX)<8)viewX=scripts.cameraX;
            if(UiPainter.abs(scripts.cameraY-viewY)<8)viewY=scripts.cameraY;
            
            // Reaching the target ends the camera focus.
            if(viewX==scripts.cameraX && viewY==scripts.cameraY)scripts.cameraFocus=0;
         }
         else if(scripts.cameraDelay>0)
         this.scrollToUnit(scripts.cameraDelay);
         else centerOnPlayer();
        // GameData.delayCounter counts down on every update.
        if(GameData.delayCounter>0)GameData.delayCounter--;
        // A positive result from the script step asks for an action: 1 opens screen 2, 8 to 12
        // start battles in modes 3, 1, 2, 4 and 5, and 17 switches session.
        int n=scripts.step(this);
        if(n>0)
        {
          // Weather and music are refreshed after any script result.
          setWeatherAndMusic(this.currentMap);
          switch(n)
          {
              case 1:
               game.setScreen((short)2);
               break;
              case 8:
               // opponentIndex attacks contactIndex.
               startBattle(units[opponentIndex],units[contactIndex],3,0);
               return;
              case 9:
               startBattle(units[opponentIndex],units[contactIndex],1,0);
               return;
              case 10:
               startBattle(units[opponentIndex],units[contactIndex],2,0);
               return;
              case 11:
               // For modes 4 and 5 contactIndex is also the city index.
               startBattle(units[opponentIndex],units[contactIndex],4,contactIndex);
               return;
              case 12:
               startBattle(units[opponentIndex],units[contactIndex],5,contactIndex);
               return;
              case 17:
               // Hands control to the session with arguments 1 and 0.
               GameApp.session.switchTo(1,0);
               return;
          }
        }
       
       // The player acts only while on the current map.
       if(playerUnit.stats[3]==currentMap)processTurn();//我方回合
      for(n=1;n<GameData.factionTable.length;n++)GameData.factionTable[n][15]=0;//重新统计各势力俘虏数
      // Every unit is updated.
      for(n=1;n<unitCount;++n)
         {
            if(units[n]==null)continue;
            // Units out of play count toward their return.
            if(units[n].stats[13]==0)retireUnit(units[n]);
            else if(units[n].stats[23]!=0 && units[n]!=playerUnit)
            {
              // 状态计时，满9000后复位
              if(units[n].stats[4]==4||units[n].stats[4]==5){if(units[n].stats[7]==1){if(units[n].stats[8]<9000)units[n].stats[8]++;else{units[n].stats[7]=0;units[n].stats[8]=0;units[n].sprite.setAnimation(0);}}}
              if(units[n].stats[16]==3)GameData.factionTable[units[n].xs[2]][15]++;//俘虏计数
              // Only units on the current map move or animate.
              if(units[n].stats[3]==currentMap)
              {
               switch(units[n].stats[16])
               {
                 case 1:
                 case 2:
                 case 3:
                 {
                   // Categories 1 to 3 move, and stats[21] and stats[24] are then kept within 0 to
                   // 100.
                   moveUnit(units[n]);
                   //限制在0~100之间
                   if(units[n].stats[21]>100)units[n].stats[21]=100;
                   if(units[n].stats[21]<0  )units[n].stats[21]=0;
                   if(units[n].stats[24]>100)units[n].stats[24]=100;
                   if(units[n].stats[24]<0  )units[n].stats[24]=0;
                  }
                 break;
                 case 7:
                  // Category 7 follows stats[7] as its animation, then falls through to advance
                  // the sprite.
                  if(units[n].stats[7]!=units[n].sprite.getAnimation())
                  {
                   units[n].sprite.setAnimation(units[n].stats[7]);//如果有变化则重设动画序号
                  }
                 default:
                  units[n].sprite.advance();
                 break;
                }
               }
            }
         }
      
         // Time stops while a script runs.
         if(scripts.isRunning())return;
      // The date is saved so changes can be detected.
      int oldMonth=Calendar.month;
      int oldDay=Calendar.day;
      int oldYear=Calendar.year;
      // Time runs four times faster on the world map.
      if(this.currentMap==1) Calendar.addProgress(8);
      else Calendar.addProgress(2);
         // A month change runs monthlyUpdate, then for months below 10 a script keyed by year * 10
         // + month, such as 1953.
         if(Calendar.month!=oldMonth)
         {
            monthlyUpdate();
            if(Calendar.month<10)
            {
               int script=scripts.findByDate(this,Calendar.year*10+Calendar.month);
               if(script>0){playerUnit.stats[14]=0;playerUnit.stats[15]=0;scripts.startScript(this,script);}
            }
         }
         // A day change runs updateCities and any type 4 script.
         if(Calendar.day!=oldDay)
         {
            updateCities();
            int script=scripts.findTypeFour(this);
            if(script>0){playerUnit.stats[14]=0;playerUnit.stats[15]=0;scripts.startScript(this,script);}
         }

         // Item tasks are updated on every update call.
         updateQueue(1,0);
      }
     public void seedScramble(int seed) {
         // Stores the new gold with a fresh random key.
         hashSeed = seed ^ (cityLevel = UiPainter.randomBelow(65535));
     }

     //功能方法
     // 分五组累加属性，相邻两组共用边界下标
     public void sumStatGroups(Actor unit)
     {
          int p;
          // For example, raw[10] counts in both keys[0] and keys[1].
          unit.keys[0]=0;for(p=1;p<=10;p++)unit.keys[0]+=unit.raw[p];
          unit.keys[1]=0;for(p=10;p<=20;p++)unit.keys[1]+=unit.raw[p];
          unit.keys[2]=0;for(p=20;p<=30;p++)unit.keys[2]+=unit.raw[p];
          unit.keys[3]=0;for(p=30;p<=40;p++)unit.keys[3]+=unit.raw[p];
          unit.keys[4]=0;for(p=40;p<=50;p++)unit.keys[4]+=unit.raw[p];
     }
    public void processTurn() {
        // Runs when the player has a scripted move or no script runs.
        if (this.playerUnit.counts[0] != 0 || !this.scripts.isRunning()) {
            this.walkRoute(this.playerUnit);
            // 数值超出上限时记下异常标志
            if (this.playerUnit.xs[19] > 100 || this.playerUnit.xs[20] > 100
                    || this.playerUnit.xs[21] > 100
                    || this.playerUnit.xs[22] > 100
                    || this.playerUnit.xs[36] > 100) {
                GameData.eventState.flags[2] = 1;
            }
            // The base values plus xs[42] must equal 239 plus the level; a new unit with sum 235,
            // xs[42] of 5 and level 1 gives 240.
            if (this.playerUnit.xs[19] + this.playerUnit.xs[20]
                    + this.playerUnit.xs[21]
                    + this.playerUnit.xs[22]
                    + this.playerUnit.xs[42] != 239 + this.playerUnit.xs[36]) {
                GameData.eventState.flags[2] = 1;
            }
            // Equipment field 15 above 399 or field 17 above 9 in slots 2, 10 and 11 also sets the
            // flag.
            if (this.playerUnit.spawner.table[10][15] > 399) {
                GameData.eventState.flags[2] = 1;
            }
            if (this.playerUnit.spawner.table[11][15] > 399) {
                GameData.eventState.flags[2] = 1;
            }
            if (this.playerUnit.spawner.table[2][17] > 9) {
                GameData.eventState.flags[2] = 1;
            }
            if (this.playerUnit.spawner.table[10][17] > 9) {
                GameData.eventState.flags[2] = 1;
            }
            if (this.playerUnit.spawner.table[11][17] > 9) {
                GameData.eventState.flags[2] = 1;
            }
            // The player's own faction is kept non-hostile.
            if (this.playerUnit.xs[2] > 0
                    && GameData.factionTable[this.playerUnit.xs[2]][6] > 0) {
                GameData.factionTable[this.playerUnit.xs[2]][6] = 0;
            }
            // Movement runs before input is read.
            this.moveMainUnit();
            if (!this.scripts.isRunning()) {
                // gold of 1 marks a route in progress, and then keys are ignored.
                if (this.playerUnit.gold != 1) {
                    // States 4 and 5 lock input.
                    if (this.playerUnit.stats[14] != 4 && this.playerUnit.stats[14] != 5) {
                        // Keys are checked in the order up, down, left, right; the first held key
                        // wins.
                        if (GameData.keyUp == 1) {
                            GameData.keyPressed = 0;
                            this.stateChange(this.playerUnit,0);
                        } else if (GameData.keyDown == 1) {
                            GameData.keyPressed = 0;
                            this.stateChange(this.playerUnit,1);
                        } else if (GameData.keyLeft == 1) {
                            GameData.keyPressed = 0;
                            this.stateChange(this.playerUnit,2);
                        } else if (GameData.keyRight == 1) {
                            GameData.keyPressed = 0;
                            this.stateChange(this.playerUnit,3);
                        } else {
                            // No key held stops a walk.
                            this.clearStatus(this.playerUnit);
                        }
                    }
                    // Once the animation stops, the state returns to standing.
                    this.resetAction(this.playerUnit);
                }
            }
        }
    }

     /// 更新网格占用
    public void updateOccupancy(int team) {
        // Writes the ids of in-play units on this map into their cells.
        int i = 1;
        while (i < unitCount) {
            if (units[i] != null
                    && units[i].stats[3] == team && units[i].stats[13] != 0) {
                occupancy[units[i].stats[2]][
                        units[i].stats[1]] = units[i].stats[0];
            }
            ++i;
        }
    }

    public void resolveBattle() {
        // The current slot of each side.
        int attackerTeam = terrainGrid[0][2];
        int defenderTeam = terrainGrid[1][2];
        // battleData sets GameData.battleResult: 20 means the defender lost this combat, 30 the
        // attacker.
        battleData.finishBattle();
        // A lost defender is unflagged and uncounted, and its gold and experience are added to the
        // totals.
        if (GameData.battleResult == 20) {
            flagGrid[1][defenderTeam] = 0;
            --terrainGrid[1][1];
            battleGold += battleData.rewardGold;
            battleExp[0] += battleData.rewardExp;
        } else if (GameData.battleResult == 30) {
            // A lost attacker is unflagged and uncounted.
            flagGrid[0][attackerTeam] = 0;
            --terrainGrid[0][1];
        }
        // 防守方全灭
        if (terrainGrid[1][1] < 1) {
            // A running script is marked done when the defenders are wiped out.
            if (scripts.isRunning()) {
                scripts.markDone(0);
            }
            // Duels count a win, give 10 experience and advance type 4 tasks.
            if (mode == 1 || mode == 2) {
                GameData.duelCount++;
                addExperience(unitGrid[0][0], 10);
                updateQueue(4, unitGrid[1][0].stats[4]);
                scripts.startScript(this,scripts.findByFlag(this,GameData.currentEvent));
                game.setScreen((short) 15);
            }
            else if (mode == 3) {
                // Field wins pay gold and experience to every team member.
                GameData.victoryCount++;
                addGold(battleGold);
                for (int i = 0; i < unitGrid[0][0].state; ++i) {
                    addExperience(unitGrid[0][0].children[i], battleExp[0]);
                }
                // A script tied to the current event takes precedence, refilling the leader and
                // ending the battle.
                int script = scripts.findByCounter(this, GameData.currentEvent);
                if (script > 0) {
                    unitGrid[0][0].xs[34] = unitGrid[0][0].xs[44];
                    unitGrid[0][0].xs[35] = unitGrid[0][0].xs[45];
                    scripts.startScript(this,script);
                    game.setScreen((short) 15);
                    this.endBattle();
                    return;
                }
                // While the bag is full no loot is picked, and the null result skips the
                // bag and focus calls.
                if (!bag.isFull()) {
                    lootRow = pickLoot(unitGrid[1][0]);
                } else {
                    lootRow = null;
                }
                // The defeated unit id is kept for screen 78.
                defeatedId = unitGrid[1][0].stats[0];
                // Screen 78 shows the result.
                game.setScreen((short)78);
                if (lootRow != null) {
                    // Items with column 22 set are added by id; others are added as full rows.
                    if (lootRow[22] == 1) {
                        bag.addItem(lootRow[0], 1);
                    } else {
                        bag.addEntry(lootRow);
                    }
                    game.focusOn(lootRow[0]);
                }
            }
            else if (mode == 4) {
                // A city capture pays gold, gives rank experience and transfers the city.
                GameData.victoryCount++;
                addGold(battleGold);
                 // The player gains 100 rank experience.
                 gainExperience(playerUnit, 100);
                 for (int i = 0; i < unitGrid[0][0].state; ++i) {
                    addExperience(unitGrid[0][0].children[i], battleExp[0]);
                }
                 // The city goes to the attacker's faction.
                 transferCity(besiegedCity, unitGrid[0][0].xs[2]);
                 UiPainter.showTitle("你攻下了" + GameData.cityNames[besiegedCity]);
                 UiPainter.enqueueToast(GameData.factionNames[unitGrid[0][0].xs[2]] + "势力攻下了" + GameData.cityNames[besiegedCity]);
                 GameData.postEvent(4, besiegedCity);
                 // Loot comes only from a garrison leader, not from selectedUnit.
                 if (unitGrid[1][0] != selectedUnit) {
                     defeatedId = unitGrid[1][0].stats[0];
                     if (!bag.isFull()) {
                         lootRow = pickLoot(unitGrid[1][0]);
                     } else {
                         lootRow = null;
                     }
                     if (lootRow != null) {
                        if (lootRow[22] == 1) {
                            bag.addItem(lootRow[0], 1);
                        } else {
                            bag.addEntry(lootRow);
                        }
                        game.focusOn(lootRow[0]);
                    }
                    game.setScreen((short)78);
                } else {
                    game.setScreen((short)15);
                }
            }
            else if (mode == 5) {
                // A successful defence returns to the field.
                game.setScreen((short)15);
            }
            else {
                // Other modes return without ending the battle.
                return;
            }
            this.endBattle();
            return;
        }
        // 进攻方仍有部队，继续下一场
        if (terrainGrid[0][1] >= 1) {
            findFirstFlag();
            game.setScreen((short)27);
            GameData.sound.playMusic(10);
            return;
        }
        // 进攻方全灭
        if (mode == 1 || mode == 2) {
            // A lost duel leaves the attacker with xs[34] of 10.
            unitGrid[0][0].xs[34] = 10;
            scripts.startScript(this,scripts.findByFlag(this,GameData.currentEvent));
            game.setScreen((short)15);
        }
        else if (mode == 3 || mode == 4) {
            // A lost field fight or attack counts a defeat.
            GameData.defeatCount++;
            int script = scripts.findByCounter(this, GameData.currentEvent);
            if (script > 0) {
                unitGrid[0][0].xs[34] = unitGrid[0][0].xs[44];
                unitGrid[0][0].xs[35] = unitGrid[0][0].xs[45];
                scripts.startScript(this,script);
                game.setScreen((short)15);
            } else {
                // Without a script, the leader is refilled, its stats[18] goes up and screen 42
                // shows.
                unitGrid[0][0].xs[34] = unitGrid[0][0].xs[44];
                unitGrid[0][0].xs[35] = unitGrid[0][0].xs[45];
                // stats[18] counts defeats.
                unitGrid[0][0].stats[18]++;
                findAllies(unitGrid[0][0]);
                game.setScreen((short)42);
            }
        }
        else if (mode == 5) {
            // A failed defence gives the city to the attacking faction.
            transferCity(besiegedCity, unitGrid[1][0].xs[2]);
            // The player's own defence shows a loss message.
            if (unitGrid[0][0] == selectedUnit) {
                UiPainter.showTitle("你的城市" + GameData.cityNames[besiegedCity] + "被攻下了");
                UiPainter.enqueueToast(GameData.factionNames[unitGrid[1][0].xs[2]] + "势力攻下了" + GameData.cityNames[besiegedCity]);
            } else {
                // A governor with xs[0] below 2 defects; otherwise it becomes unaffiliated with
                // stats[24] of 0 and half its relation.
                if (unitGrid[0][0].xs[0] < 2) {
                    unitGrid[0][0].xs[2] = unitGrid[1][0].xs[2];
                    placeUnit(unitGrid[0][0], 0, 1, 1);
                    UiPainter.showTitle("你的城市" + GameData.cityNames[besiegedCity] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "被招降了！");
                    UiPainter.enqueueToast("你的城市" + GameData.cityNames[besiegedCity] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "被招降了！");
                } else {
                    unitGrid[0][0].xs[2] = 0;
                    unitGrid[0][0].stats[24] = 0;
                    unitGrid[0][0].stats[21] /= 2;
                    placeUnit(unitGrid[0][0], 0, 1, 1);
                    UiPainter.showTitle("你的城市" + GameData.cityNames[besiegedCity] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "成了流浪武将！");
                    UiPainter.enqueueToast("你的城市" + GameData.cityNames[besiegedCity] + "被攻下了，太守" + GameData.generalNames[unitGrid[0][0].stats[4]] + "成了流浪武将！");
                }
            }
            game.setScreen((short)15);
        }
        else {
            // Other modes return without ending the battle.
            return;
        }
        this.endBattle();
    }

    public void scrollToUnit(int index)
    {
        // Centres the view on the unit's pixel position.
        centerViewport( units[index].stats[11],  units[index].stats[12]);
    }

    public void endBattle() {
        // A wiped-out defender raises hostility by 2 (except in mode 1), advances type 0 tasks and
        // counts a win.
        if (this.terrainGrid[1][1] < 1) {
            // Mode 1 duels do not change hostility.
            if (this.mode != 1) {
                this.updateRelation(this.unitGrid[1][0].xs[2], 2);
            }
            // The defeated kind advances defeat tasks.
            this.updateQueue(0,this.unitGrid[1][0].stats[4]);
            GameData.eventState.counters[8]++;
            // Members of the player's team other than the leader gain stats[6].
            if (this.unitGrid[0][0] == this.playerUnit) {
                int i = 1;
                while (i < this.playerUnit.state) {
                    this.playerUnit.children[i].stats[6]++;
                    ++i;
                }
            }
        } else if (this.terrainGrid[0][1] < 1 && this.mode != 1) {
            // A wiped-out attacker raises hostility by 1.
            this.updateRelation(this.unitGrid[1][0].xs[2], 1);
        }
        // The battle's animations are released and battleData is dropped before the gc call, so the
        // textures can be reclaimed. battleData is null afterwards.
        this.battleData.releaseAnimations();
        this.battleData = null;
        System.gc();
        // The music comes from the current map's row of cityTable.
        GameData.sound.playMusic( GameData.cityTable[currentMap][13]);
    }
    
//显示对战画面
     public void showScene(int scene)
     {
         // The scene type picks the shop stock.
         GameData.sceneType=scene;
         switch(scene)
         {
          case 1:
           // Shops use the player's kind 4 tier.
           shop.init(armoryStock   ,bag,0,getGold(),getTierLevel( playerUnit,4),0);
           game.setScreen((short)22);
          break;
          case 2:
           shop.init(marketStock,bag,0,getGold(),getTierLevel( playerUnit,4),0);
           game.setScreen((short)22);
          break;
          case 3:
           shop.init(bazaarStock,bag,0,getGold(),getTierLevel( playerUnit,4),0);
           game.setScreen((short)22);
          break;
          case 99:
           // The special stock uses tier 0.
           shop.init(specialStock,bag,0,getGold(),0,0);
           game.setScreen((short)22);
          break;
         }
         // The first stock row is shown for every value of scene, including values that skip the init call.
         game.showFrame(0);
     }

    public void setupGeneral(int roleId) {
        // selectedUnit is put in play with full xs[34] and xs[35] at 0.
        selectedUnit.stats[13] = 1;
        selectedUnit.xs[34] = selectedUnit.xs[44];
        selectedUnit.xs[35] = 0;
        // The tier is clamped to 0 to 10, so levelTable needs 11 rows. For example, roleId 57 gives
        // tier 5 and roleId 130 gives tier 10.
        int tier = roleId / 10;
        if (tier < 0) {
            tier = 0;
        }
        if (tier > 10) {
            tier = 10;
        }
        // For example, tier 0 gives range 8 and two groups, types 36 and 39, for a total of 16.
        selectedUnit.range = levelTable[tier][0];
        selectedUnit.frames[3] = levelTable[tier][1];
        selectedUnit.frames[5] = levelTable[tier][2];
        selectedUnit.frames[7] = levelTable[tier][3];
        if (selectedUnit.frames[3] > 0) {
            selectedUnit.frames[4] = selectedUnit.range;
        } else {
            selectedUnit.frames[4] = 0;
        }
        if (selectedUnit.frames[5] > 0) {
            selectedUnit.frames[6] = selectedUnit.range;
        } else {
            selectedUnit.frames[6] = 0;
        }
        if (selectedUnit.frames[7] > 0) {
            selectedUnit.frames[8] = selectedUnit.range;
        } else {
            selectedUnit.frames[8] = 0;
        }
        // The total of the three groups.
        selectedUnit.frames[0] = selectedUnit.frames[4] + selectedUnit.frames[6] + selectedUnit.frames[8];
    }

    // re-derives a unit whose base values were just rewritten, as createUnit does for a new unit
    private void initUnit(Actor unit) {
        unit.xs[36] = unit.xs[18];
        unit.xs[37] = 0;
        refreshStats(unit);
        setupTroops(unit);
        unit.xs[34] = unit.xs[44];
        unit.xs[35] = unit.xs[45];
    }

    // after a map change the overlay that drawHud counts up starts at the given frame, and the
    // view moves to the player on the new map
    private void changeScene(int frame, int map) {
        GameData.overlayFrame = frame;
        centerOnPlayer();
    }

    // each remaining member keeps its slot number in values[1], which removeUnit clears on leaving
    private void reindexUnits(Actor leader) {
        for (int i = 0; i < leader.state; i++) {
            leader.children[i].values[1] = i;
        }
    }

    // generals (kind 3) take their values from equipment and skills
    private boolean isGeneral(Actor unit) {
        return unit.stats[16] == 3;
    }
}
