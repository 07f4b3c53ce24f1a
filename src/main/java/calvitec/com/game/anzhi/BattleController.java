package calvitec.com.game.anzhi;

import app.gfx.CellLayer;
import app.gfx.UiPainter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

import java.io.InputStream;

class BattleController {
    public static int sharedIndex;
    public static int[] sharedTable;
    public static int[] sharedList;
    public static Texture[] sceneTextures;
    public static int baseSize = 64;
    private static final int[] EXTRA_TILE_IDS = { 65, 66, 69, 70 };
    private static final int[] TILE_IDS = { 34, 35, 36, 37, 38, 39, 40, 41, 42,
            43, 44, 45, 46, 47, 48, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67,
            68, 69 };
    // neighbour offsets: the four sides first, then the four corners
    private static int[][] DIR_DELTA = { { -1, 0 }, { 0, -1 }, { 0, 1 },
            { 1, 0 }, { -1, 1 }, { 1, -1 }, { -1, -1 }, { 1, 1 } };
    private static final int[] CODE_TABLE = { 1, 2, 3, 8, 13, 14, 15, 15, 30, 30, 49, 52, 53, 50, 51, 55, 90, 95,
            100, 25, 26, 27, 28, 29, 52, 53, 25, 26, 27, 28, 29, 31, 32, 91, 96, 101 };
    private static final int[] TILE_IDS_WIDE = { 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 48, 54, 58, 59,
            60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70 };
    public int activeIndex;
    public Texture sceneTexture;
    public int itemIndex;
    public int jobIndex;
    public int keyIndex;
    public int listIndex;
    public int menuIndex;
    private int nextIndex;
    public String title;
    public EventState eventState;
    public int selectedIndex;
    public int[][] flagInfo;
    public int[][] flagStates;
    public int listCount;
    public Actor[][] flagTiles;
    public byte[][][] layers;
    // unit id standing on each cell, 0 when empty
    public int[][] cellUnits;
    // distance marks used by the path search
    private int[][] pathGrid;
    public int[][] marks;
    public int targetX;
    public int targetY;
    public int[][] indexGroups = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 0, 0, 0, 0 } };
    public int npcCount = 0;
    public Actor player = null;
    public Actor keyNpc = null;
    public int stepCount = 0;
    // last cell reached by the path search: x, y, distance
    private int[] pathEnd = { 0, 0, 0 };
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int pixelWidth = 0;
    public int pixelHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int[] viewRect = { 0, 0, 240, 320 };
    public int[] clipRect = { 0, 0, 0, 0 };
    private int tick = 0;
    public int historySize = 150;
    public int extraCount = 0;
    private int[] scratchX = new int[8];
    private int[] scratchY = new int[8];
    private int scratchCount = 0;
    private String[] cityColumnNames = { "ID", "\u5206\u7c7b", "\u9635\u8425", "\u4e3b\u89d2\u5173\u7cfb",
            "\u592a\u5b88ID", "\u4e16\u754c\u5750\u6807X", "\u4e16\u754c\u5750\u6807Y", "\u519b\u4e8b",
            "\u5546\u4e1a", "\u6280\u672f", "\u57ce\u9632", "\u519c\u4e1a", "\u6cbb\u5b89", "BGM",
            "\u6c11\u5fc3", "\u4eba\u53e3", "\u7cae\u98df" };
    private int[][] levelTable = { { 8, 36, 39, 0 }, { 15, 36, 42, 39 }, { 20, 37, 42, 39 }, { 25, 37, 42, 39 },
            { 25, 37, 42, 39 }, { 30, 37, 43, 39 }, { 30, 37, 43, 40 }, { 35, 38, 43, 40 }, { 40, 38, 44, 40 },
            { 45, 38, 44, 41 }, { 45, 38, 44, 51 } };
    public GameData game;
    public Actor[] npcs;
    public CellLayer[] cellLayers;
    public SetData[] scenes;
    public int nationId;
    public ScriptRunner scripts;
    public MissDefTable missDefs;
    public int[] history;
    public int[] slotIds;
    public int[] slotValues;
    public int slotCount;
    public Spawner primarySpawner;
    public Spawner secondarySpawner;
    public Spawner tertiarySpawner;
    public Spawner slowSpawner;
    public Spawner extraSpawner;
    public OptionSelector optionSelector;
    public Shop shop;

    BattleController(GameData game) {
        this.game = game;
        npcs = new Actor[1500];
        cellLayers = new CellLayer[GameData.cellLayerDefs.length];
        sceneTextures = new Texture[5];
        scenes = new SetData[GameData.cityTable.length];
        for (int yc11 = 0; yc11 < GameData.cityTable.length; yc11++) {
            scenes[yc11] = new SetData();
            scenes[yc11].loadScene(yc11);
        }
        nationId = 0;
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = UiPainter.screenWidth;
        viewRect[3] = UiPainter.screenHeight;
        // Loops over npcs run from 1 up to this row count, and keyNpc below reads slot 71, so the
        // NPC file must be loaded first.
        npcCount = loadNpcData("/db/Npcs.dat");
        keyNpc = npcs[71];
        Calendar.setDate(192, 2, 20, 9);
        this.scripts = new ScriptRunner();
        this.scripts.load();
        this.missDefs = new MissDefTable();
        this.missDefs.load();
        this.history = new int[historySize];
        this.slotIds = new int[8];
        this.slotValues = new int[8];
        this.slotCount = 0;
        this.primarySpawner = new Spawner();
        primarySpawner.init(20);
        this.secondarySpawner = new Spawner();
        secondarySpawner.init(20);
        this.tertiarySpawner = new Spawner();
        tertiarySpawner.init(20);
        this.slowSpawner = new Spawner();
        slowSpawner.init(60);
        this.extraSpawner = new Spawner();
        extraSpawner.init(20);
        this.optionSelector = new OptionSelector();
        this.shop = new Shop();
        countUnitTypes();
        System.out.print("\n=====统计信息:======\n");
        for (int i = 1; i < GameData.idCounts.length; i++) {
            System.out.printf("ID[%d]=%d\n", i, GameData.idCounts[i]);
        }
    }

    private int tryCityAttack(int iNation) {
        int j;
        int attacker, defTownId;
        int[] defTowns = new int[9];
        int defTownNum = 0;

        // Cities 0 and 1 are never scanned. Only cities whose column 1 is 1 and that this nation
        // owns are used.
        for (j = 2; j < GameData.cityTable.length; j++) {
            if (GameData.cityTable[j][1] != 1)
                continue;

            attacker = GameData.cityTable[j][2];
            if (attacker != iNation)
                continue;

            if (GameData.cityTable[j][7] == iNation || GameData.cityTable[j][8] == iNation
                    || GameData.cityTable[j][9] == iNation)
                continue;

            int i;
            // Columns 17 to 20 hold neighbouring town ids, and 0 means no neighbour. A town
            // bordering two of the nation's cities is collected twice. Collection stops at 8
            // towns.
            for (i = 17; i < 21; i++) {
                defTownId = GameData.cityTable[j][i];
                if (defTownId > 0) {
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

        if (defTownNum == 0)
            return 0;

        int minForce = 99999;
        int minForceIdx = 0;

        int i;
        for (i = 0; i < defTownNum; i++) {
            int townId = defTowns[i];
            // This local shadows the nationId field.
            int nationId = GameData.cityTable[townId][2];
            int tecIdx = GameData.factionTable[nationId][18];

            // The search keeps the first town whose owner has the lowest column 18 value, so ties
            // go to the earliest town collected.
            if (tecIdx >= minForce)
                continue;
            minForce = GameData.factionTable[nationId][18];
            minForceIdx = i;
        }

        int townId = defTowns[minForceIdx];
        int nationId = GameData.cityTable[townId][2];

        // An attack on the player's faction needs player.info[25] of at least 5 and a defender.
        // Otherwise nothing changes and 0 is returned.
        if (nationId == player.stats[2]) {
            if (player.info[25] >= 5) {
                GameData.attackedCity = townId;// 当主城被攻击时

                // 找一个能开战的将领和敌人作战
                GameData.defenderId = findNpcOfKind(iNation);
                if (GameData.defenderId > 0) {
                    GameData.factionTable[iNation][18] = 0;
                    UiPainter.statusText = GameData.factionNames[iNation]
                            + "\u52bf\u529b\u5bf9\u4f60\u7684\u57ce\u5e02\u3010" + GameData.cityNames[townId]
                            + "\u3011\u53d1\u8d77\u4e86\u8fdb\u653b\uff01\u8bf7\u8fdb\u884c\u9632\u5b88\u6218\uff01";
                    game.doMenu((short) 40);
                    return 1;
                }
            }
        } else {
            // Ties go to the attacker. The attacker's column 18 is reset to 0 whether it wins or
            // loses.
            if (GameData.factionTable[iNation][18] >= minForce) {
                transferCity(townId, iNation);
                GameData.factionTable[iNation][18] = 0;
                UiPainter.enqueueToast(GameData.factionNames[iNation] + "\u519b\u5bf9"
                        + GameData.cityNames[townId]
                        + "\u53d1\u52a8\u653b\u51fb!   \u5e76\u8d62\u5f97\u4e86\u80dc\u5229");
                GameData.recordEvent(9, townId);
            } else {
                GameData.factionTable[iNation][18] = 0;
                UiPainter.enqueueToast(GameData.factionNames[iNation] + "\u519b\u5bf9"
                        + GameData.cityNames[townId]
                        + "\u53d1\u52a8\u653b\u51fb!   \u4f46\u5931\u8d25\u4e86\uff01");
                GameData.recordEvent(10, townId);
            }

            return 1;
        }

        return 0;
    }

    private void disbandFaction(int forceIdx) {
        // Loops start at index 1, so city 0 and NPC 0 are never reassigned.
        GameData.factionTable[forceIdx][4] = 0;

        int i;
        for (i = 1; i < GameData.cityTable.length; i++) {
            if (GameData.cityTable[i][1] == 1) {
                if (GameData.cityTable[i][2] == forceIdx) {
                    GameData.cityTable[i][2] = 0;
                }
            }
        }

        for (i = 1; i < npcCount; i++) {
            if (npcs[i] == null) {
                continue;
            }

            if (npcs[i].info[16] == 3) {
                if (npcs[i].stats[2] == forceIdx) {
                    npcs[i].stats[2] = 0;
                    npcs[i].info[25] = 0;
                    npcs[i].info[24] = 0;
                    npcs[i].stats[29] = 0;
                }
            }
        }

        UiPainter.enqueueToast(GameData.factionNames[forceIdx] + "\u52bf\u529b\u706d\u4ea1\u4e86\uff01");
    }

    private boolean isFortressType(int facilityIdx) {
        // Ids 13 to 17, 19, 20 and 65 to 70 count as fortresses; 18 does not.
        return facilityIdx == 19 || facilityIdx == 14 || facilityIdx == 13
                || facilityIdx == 15 || facilityIdx == 16
                || facilityIdx == 17 || facilityIdx == 20
                || (facilityIdx >= 65 && facilityIdx <= 70);
    }

    private void loadSceneTexture(int mapIdx) {
        int mapType = scenes[mapIdx].mapType;

        this.mapWidth = scenes[mapIdx].width;
        this.mapHeight = scenes[mapIdx].height;
        // cellUnits and layers refer to the scene's own arrays, so writes to them change the scene
        // data.
        this.cellUnits = scenes[mapIdx].cellTypes;
        this.pixelWidth = scenes[mapIdx].pixelWidth;
        this.pixelHeight = scenes[mapIdx].pixelHeight;
        this.layers = scenes[mapIdx].layers;
        // pathGrid is reallocated to match each scene's size.
        this.pathGrid = new int[mapHeight][mapWidth];

        // Textures are cached per mapType in a static array of 5 entries, so mapType must be
        // between 0 and 4.
        if (sceneTextures[mapType] == null) {
            String fileName = "/sence/img" + mapType + GameData.imageExt;
            sceneTextures[mapType] = UiPainter.loadTexture(fileName);
        }

        this.sceneTexture = sceneTextures[mapType];
    }

    // breadth-first search over free cells; returns 1 when (Ex, Ey) is reachable within energy steps
    private int canReach(int Sx, int Sy, int Ex, int Ey, int energy) {
        int px, py, i, j, k;
        int[][] DIRX = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        int c;

        // Energies below 2 report success without searching, which leaves pathGrid and pathEnd as
        // they were.
        if (energy < 2)
            return 1;

        for (i = 0; i < mapHeight; i++) {
            for (j = 0; j < mapWidth; j++) {
                // The target cell is left open even when a unit stands on it, so an occupied
                // target still counts as reachable. Every other occupied cell, and any cell whose
                // layer 4 byte is 1, is blocked with -1.
                if (Ex == j && Ey == i && this.cellUnits[i][j] > 0) {
                    this.pathGrid[i][j] = 0;
                } else if (layers[4][i][j] == 1 || this.cellUnits[i][j] != 0) {
                    this.pathGrid[i][j] = -1;
                } else {
                    this.pathGrid[i][j] = 0;
                }
            }
        }

        // The start cell usually holds the moving unit and was just marked -1; setting it to 1
        // makes it the seed of the search.
        this.pathGrid[Sy][Sx] = 1;

        // Pass c expands only cells marked c, so cells marked c + 1 during this pass wait for the
        // next pass. With energy 3, cells up to mark 4 (three steps from the start) can be
        // reached.
        for (c = 1; c <= energy; c++) {
            for (py = 0; py < mapHeight; py++) {
                for (px = 0; px < mapWidth; px++) {
                    if (this.pathGrid[py][px] != c)
                        continue;
                    for (k = 0; k < 4; k++) {
                        int dx, dy;
                        dx = px + DIRX[k][0];
                        dy = py + DIRX[k][1];
                        if (dx >= 0 && dx < mapWidth && dy >= 0 && dy < mapHeight
                                && (this.pathGrid[dy][dx] == 0)) {
                            this.pathGrid[dy][dx] = c + 1;
                            // pathEnd is overwritten by every newly marked cell. On success it is
                            // the target; otherwise it is the last cell marked in the final pass.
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
        return 0;
    }

    // 加载NPC
    private int loadNpcData(String Filename) {
        byte[] data_buf;
        int[] ibuf;
        int loaded = 0;

        String path = UiPainter.normalizePath(Filename);
        data_buf = new byte[4];

        try {
            InputStream file = Gdx.files.internal(path).read();
            file.read(data_buf);
            // header: row count and column count, both big-endian shorts
            int nRow = (data_buf[0] & 0xFF) * 256 + (data_buf[1] & 0xFF);
            int nCol = (data_buf[2] & 0xFF) * 256 + (data_buf[3] & 0xFF);
            data_buf = new byte[nCol * 2];
            ibuf = new int[nCol];
            for (int r = 0; r < nRow; r++) {
                file.read(data_buf);
                for (int c = 0; c < nCol; c++) {
                    ibuf[c] = data_buf[c * 2] & 0xFF;
                    ibuf[c] = ibuf[c] * 256 + (data_buf[c * 2 + 1] & 0xFF);
                }

                Actor pnpc1 = this.createUnit(ibuf);
                if (pnpc1 != null)
                    this.npcs[pnpc1.info[0]] = pnpc1;
            }

            file.close();
            // The row count is returned even when some rows produced no unit. On any exception,
            // loaded stays 0.
            loaded = nRow;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return loaded;
    }

    public static int directionTo(int nCsrX, int nCsrY, int nCsrXOld,
                                  int nCsrYOld) {
        // Horizontal wins only when strictly larger, so diagonal ties and identical points fall to
        // the vertical branch. The result is 2 or 3 for x growing or shrinking, and 0 or 1 for y
        // growing or shrinking.
        if (UiPainter.abs(nCsrX - nCsrXOld) > UiPainter.abs(nCsrY - nCsrYOld)) {
            if (nCsrX > nCsrXOld)
                return 2;
            else
                return 3;
        } else {
            if (nCsrY > nCsrYOld)
                return 0;
            else
                return 1;
        }
    }

    private void addMoveRecords(Actor player, int foot_type, int nSteps1,
                                int action_type) {
        int yc1;
        if (foot_type < 1)
            return;

        if (nSteps1 < 1)
            return;

        if (player == null)
            return;
        if (player.tables == null)
            return;

        // This is all or nothing: when the steps would reach 150 records, none are written.
        // Example: speed 148 plus 2 steps is rejected.
        if (player.speed + nSteps1 >= 150)
            return;

        for (yc1 = 0; yc1 < nSteps1; yc1++) {
            player.tables[player.speed][0] = foot_type;
            player.tables[player.speed][1] = 0;
            player.tables[player.speed][2] = 0;
            player.tables[player.speed][3] = action_type;
            player.speed++;
        }
    }

    private void transferCity(int nCity1, int nation1) {
        GameData.cityTable[nCity1][2] = nation1;
        GameData.cityTable[nCity1][4] = 0;
        // Columns 7 to 10 are halved with integer division, for example 7 becomes 3.
        GameData.cityTable[nCity1][7] /= 2;
        GameData.cityTable[nCity1][8] /= 2;
        GameData.cityTable[nCity1][9] /= 2;
        GameData.cityTable[nCity1][10] /= 2;
        GameData.cityTable[nCity1][24] = 0;
        GameData.cityTable[nCity1][25] = 0;
        GameData.cityTable[nCity1][26] = 0;
        GameData.cityTable[nCity1][27] = 0;
        GameData.cityTable[nCity1][28] = 0;
    }

    public static void addFood(Actor player1, int nNum1) {
        player1.stats[34] += nNum1;
        // Only the amount actually added is shown. Example: food 90, cap 100, adding 30 stores 100
        // and shows 10. A result of 0 or less shows nothing.
        if (player1.stats[34] > player1.stats[44]) {
            nNum1 -= player1.stats[34] - player1.stats[44];
            player1.stats[34] = player1.stats[44];
        }

        if (nNum1 > 0)
            UiPainter.showTitle(GameData.foodGainText + nNum1);
    }

    private void clearStatus(Actor player){
    	if (player.info[14] != 1)
            return;

        player.info[14] = 0;
        player.info[15] = 0;
        applyFrame(player);
    }

    public static void addMorale(Actor player1, int nNum1) {
        player1.stats[35] += nNum1;
        // Only the upper cap in stats[45] is enforced. Negative amounts can lower stats[35]
        // without limit.
        if (player1.stats[35] > player1.stats[45]) {
            player1.stats[35] = player1.stats[45];
        }
    }
    
    private void resetAction(Actor player) {
    	// Nothing is reset while the sprite is still animating. State 4 clears info[13] and
    	// stats[34] instead of the state fields.
    	if (player.sprite.animating) { 
    		return;
    	}
    	
        if (player.info[14] == 4) {
            player.info[13] = 0;
            player.stats[34] = 0;
        } else {
            player.info[14] = 0;
            player.info[15] = 0;
            applyFrame(player);
        }
    }
    
    private void stateChange(Actor player, int direct) { 
    	if (player.info[14] != 0) {
    		if (player.info[14] != 1) {
    			return;	
    		}
    	}

        // This avoids restarting the animation when the same move in the same direction is already
        // playing.
        if (player.sprite.animating && player.info[14] == 1
                && player.info[5] == direct)
            return;

        player.info[14] = 1;
        player.info[5] = direct;
        player.info[15] = player.stats[53];
        applyFrame(player);
    }

    /**
     * 查找到对面最近的单位
     */
    private int findAdjacentTile(Actor idx) {
        int direct;
        int opponent1;
        int dx, dy;

        if (idx == null) {
            return 0;
        }

        direct = idx.info[5];

        // The three front cells come from GameData.frontOffsets and are checked in order. The
        // first occupied one wins, and off-map cells are skipped.
        for (int i = 0; i < 3; i++) {
            dx = idx.info[1] + GameData.frontOffsets[direct][i][0];
            dy = idx.info[2] + GameData.frontOffsets[direct][i][1];

            if (dx < 0 || dx >= mapWidth || dy < 0 || dy >= mapHeight)
                continue;

            // 这些地方有玩家时，才能攻击
            opponent1 = this.cellUnits[dy][dx];

            if (opponent1 > 0) {
                return opponent1;
            }
        }

        return 0;
    }

    public static boolean isActive(Actor unit) {
        // Values of 6 and above count as inactive.
        if (unit.info[16] >= 6) {
            return false;
        }

        return true;
    }

    // walks the distance marks back from the last reached cell
    private int[][] buildPath() {
        int xx = 0, yy = 0;
        int px, py, currEnergy, k;
        int[][] DIRX = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        boolean bFound;

        int[][] p;
        // The walk starts from pathEnd, so it is only meaningful right after canReach has filled
        // pathGrid and pathEnd for the same scene.
        px = this.pathEnd[0];
        py = this.pathEnd[1];
        currEnergy = this.pathEnd[2];

        // The path has currEnergy + 1 rows so that the mark value doubles as the row index. The
        // walk fills rows currEnergy down to 1, where mark 1 is the start cell, and row 0 stays
        // {0, 0}. Example: an end mark of 3 gives rows 3 (end), 2 and 1 (start).
        p = new int[currEnergy + 1][2];

        p[currEnergy][0] = px;
        p[currEnergy][1] = py;

        while (true) {
            bFound = false;
            for (k = 0; k < 4; k++) {
                if (bFound == true)
                    break;

                xx = px + DIRX[k][0];
                yy = py + DIRX[k][1];
                if (xx >= 0 && xx < mapWidth && yy >= 0 && yy < mapHeight) {
                    // Any neighbour one mark lower will do, and the first in DIRX order wins, so
                    // among equal-length paths the one chosen depends on that order.
                    if (this.pathGrid[yy][xx] == currEnergy - 1) {
                        bFound = true;
                        p[currEnergy - 1][0] = xx;
                        p[currEnergy - 1][1] = yy;
                    }
                }
            }
            if (bFound == true) {
                currEnergy--;
                px = xx;
                py = yy;
            } else {
                break;
            }

            if (currEnergy != 1) {
                continue;
            } else {
                break;
            }
        }
        return p;
    }

    private void findFirstFlag() {
        // If no flag has state 1, flagInfo[1][2] keeps its previous value.
        for (int i = 0; i < flagInfo[1][0]; i++) {
            if (this.flagStates[1][i] == 1) {
                flagInfo[1][2] = i;
                break;
            }
        }
    }

    private void clearUnitsOfType(int type) {
        int i;

        if (npcs == null)
            return;

        for (i = 1; i < npcCount; i++) {
            if (npcs[i] == null)
                continue;

            if (npcs[i].info[3] == type)
                refreshSprite(npcs[i]);
        }
    }

    public static boolean isNotCommander(Actor player) {
        return player.info[4] != 1
                && player.info[4] != 12;
    }

    public static int getMarchCost(Actor player){
    	// Example: stats[36] of 3 gives a cost of 600.
    	int iCost = (player.stats[36] * 200);
    	 
    	return iCost;
    }

    private void updateEventCountdown() {
        // 事件处理
        Actor pz;
        int k, ni, nj;
        int myTile;

        pz = npcs[30];
        if (pz.info[3] == 0)
            return;

        // The unit acts on every third call: the counter goes 1, 2, 3 and then resets to 0.
        pz.info[22]++;
        if (pz.info[22] < 3)
            return;
        pz.info[22] = 0;

        GameData.factionTable[20][6] = 10;

        removeUnit(player, 30);
        npcs[30].info[13] = 1;
        npcs[30].info[17] = 1;
        npcs[30].info[27] = 0;
        npcs[30].stats[2] = 20;
        npcs[30].stats[18] = 30;
        npcs[30].stats[19] = 44;
        npcs[30].stats[20] = 44;
        npcs[30].stats[21] = 44;
        npcs[30].stats[22] = 44;
        npcs[30].stats[31] = 0;

        initUnit(npcs[30]);
        myTile = player.info[3];
        // place the unit on the first free cell around the player
        for (k = 0; k < DIR_DELTA.length; k++) {
            ni = player.info[1] + DIR_DELTA[k][0];
            nj = player.info[2] + DIR_DELTA[k][1];
            if (nj < 0 || nj >= mapHeight)
                continue;
            if (ni < 0 || ni >= mapWidth)
                continue;
            int opponent = this.cellUnits[nj][ni];
            int cs0 = layers[4][nj][ni] & 0xff;
            if (cs0 != 0)
                continue;
            if (opponent != 0)
                continue;

            placeUnit(npcs[30], myTile, ni, nj);
            break;
        }
    }

    private void playBattleBgm(int nation) {
        boolean play = false;
        // Months 12 to 3 give an 80% chance of weather 2, and months 6 to 8 a 70% chance of
        // weather 1. Months 4, 5 and 9 to 11 always use the music from column 13 of the city
        // indexed by the argument.
        if (Calendar.month == 12 || Calendar.month < 4) {
            if (UiPainter.randomBelow(100) < 80) {
                game.weather.start(2);
                GameData.music.play(14);
                play = true;
            }
        } else if (Calendar.month > 5 && Calendar.month < 9) {
            if (UiPainter.randomBelow(100) < 70) {
                game.weather.start(1);
                GameData.music.play(12);
                play = true;
            }
        }

        if (!play) {
            game.weather.stop();
            GameData.music.play(GameData.cityTable[nation][13]);
        }
    }

    public static int getAttackBonus(Actor unit) {
        // Example: stats[29] of 2 gives 300.
        return 100 + unit.stats[29] * 100;
    }
}
