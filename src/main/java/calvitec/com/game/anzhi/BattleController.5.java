package calvitec.com.game.anzhi;

import app.gfx.UiPainter;
import com.badlogic.gdx.graphics.Texture;

class BattleController {
    private static final int[] TILE_POOL_A = {1, 2, 3, 8, 13, 14, 15, 15, 30, 30, 49, 52, 53, 50, 51, 55, 90, 95, 100, 25, 26,
            27, 28, 29, 52, 53, 25, 26, 27, 28, 29, 31, 32, 91, 96, 101};
    private static final int[] TILE_POOL_B = {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 48, 54, 58, 59, 60, 61, 62, 63,
            64, 65, 66, 67, 68, 69, 70};
    public Actor[][] unitGrid;
    public byte[][][] layerData;
    public int[][] fogGrid;
    public int mapWidth;
    public int[][] layouts = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 0, 0, 0}};
    public int unitCount = 0; //units的实际数量
    public Actor playerUnit = null; //玩家单位
    public Actor selectedUnit = null;
    public int activeTeam;
    public int cityLevel = 0;
    public int fullValue = 0;
    public int mode;
    public int cursorX2 = 0;
    public int[] flagBits = {0, 0, 0, 0}; //可见地图范围：起始x、起始y、结束x、结束y
    private int eventIndex = 0; //标题横幅剩余显示帧数
    public int lastEventId = 0; //pendingQueue数量

    public int[] pendingQueue;
    public int[] queuedIds;
    public int[] peaceQueue;

    public GameData game;
    public int height;

    public Spawner camera;
    public OptionSelector effectPool;

    public ScriptRunner battle;

    public int pendingCount;//queuedIds数量
    public Actor[] units;

    public Texture sceneTexture;
    public SceneData[] areas;
    public BattleRecord battleData;
    public int[][] occupancy; //2维数组，值为0表示没有单位，值>0表示单位序号 如：occupancy[1][2]=10，表示在map中位置(1,2)有个单位序号为10

    /**
     * Order matters: activeTeam is set before loading, occupancy is built after the grid exists,
     * and cityTable[team][21] is set to 1, which drawStage checks before drawing a city name.
     */
    public void loadStage(int team) {
        activeTeam = team;
        loadSceneMap(team);
        initGrid();
        updateOccupancy(team);
        System.gc();
        clearUnitsOfType(activeTeam);
        GameData.cityTable[activeTeam][21] = 1;

        int findByState = battle.findByState(this);
        if (findByState > 0) {
            battle.startScript(this, findByState);
        }
        beginStage();

        playBattleBgm(team);

        // The name banner in drawStage shows for 30 frames.
        UiPainter.titleY = -40;
        eventIndex = 30;
    }

    public void placeUnit(Actor unit, int area, int mode) {
        unit.stats[8] = 0;
        if (mode == 0) {
            int[][] gameTable = GameData.cityTable;
            // Mode 0 places the unit one row below the city's stored coordinates, in area 1
            // regardless of the area argument.
            placeUnitAt(unit, 1, gameTable[area][5], gameTable[area][6] + 1);
        } else {
            // Row 0 and column 0 are never scanned. The first cell with layer 4 equal to 0 and no
            // unit is used. If there is none, the unit is left unplaced.
            for (int i = 1; i < areas[area].height; i++) { //从上往下扫描
                for (int j = 1; j < areas[area].width; j++) { //从左往右扫描
                    if ((areas[area].layers[4][i][j] & 255) <= 0 && areas[area].unitCells[i][j] <= 0) { //地图值为0，单位值为0
                        placeUnitAt(unit, area, j, i);
                        return;
                    }
                }
            }
        }
    }

    public int[] pickRouteTiles(Actor unit) {
        if (unit == null) {
            return null;
        }
        int targetTile = 0;
        int randomA = 0;
        int randomB = 0;
        switch (unit.stats[4]) {
            case 65:
                // Each kind draws from TILE_POOL_A with its own bound. Bounds must stay within its
                // 36 entries, and 67 uses all of them.
                int[] pool = TILE_POOL_A;
                targetTile = pool[UiPainter.randomBelow(29)];
                randomA = UiPainter.randomBelow(4);
                randomB = UiPainter.randomBelow(3);
                break;
            case 66:
                int[] pool2 = TILE_POOL_A;
                targetTile = pool2[UiPainter.randomBelow(24)];
                randomA = UiPainter.randomBelow(3);
                randomB = UiPainter.randomBelow(3);
                break;
            case 67:
                int[] pool3 = TILE_POOL_A;
                targetTile = pool3[UiPainter.randomBelow(36)];
                randomA = UiPainter.randomBelow(4);
                randomB = UiPainter.randomBelow(4);
                break;
            case 68:
                int[] pool4 = TILE_POOL_A;
                targetTile = pool4[UiPainter.randomBelow(33)];
                randomA = UiPainter.randomBelow(4);
                randomB = UiPainter.randomBelow(4);
                break;
            case 69:
                int[] pool5 = TILE_POOL_A;
                targetTile = pool5[UiPainter.randomBelow(13)];
                randomA = UiPainter.randomBelow(3);
                randomB = UiPainter.randomBelow(2);
                break;
            case 70:
                int[] pool7 = TILE_POOL_A;
                targetTile = pool7[UiPainter.randomBelow(8)];
                randomA = 1;
                randomB = 0;
                break;
            // Every other kind uses the whole TILE_POOL_B.
            default:
                int[] pool6 = TILE_POOL_B;
                targetTile = pool6[UiPainter.randomBelow(pool6.length)];
                randomA = UiPainter.randomBelow(4);
                randomB = UiPainter.randomBelow(4);
                break;
        }
        return camera.scaledRow(targetTile, randomA, randomB);
    }

    /**
     * Returns 1 for an index at or past pendingCount or an empty queue entry, 2 when the queue is
     * full and the entry exceeds one slot's cap, and 0 after a merge or swap.
     */
    public int tryMergeSlot(Actor unit, int slotIndex, int queueIndex) {
        if (queueIndex >= pendingCount || queuedIds[queueIndex] < 1 || peaceQueue[queueIndex] < 1) {
            return 1;
        }
        // Slot n keeps its id at frames[3+2n] and its count at frames[4+2n]. Each count is capped
        // at unit.range.
        int base = 3 + (slotIndex * 2);
        if (unit.frames[base] == queuedIds[queueIndex]) {
            int[] frames = unit.frames;
            // Same id: counts are added and any excess stays in the queue. With range 100, slot 80
            // and queued 50, the slot becomes 100 and the queue entry 30.
            frames[base + 1] = frames[base + 1] + peaceQueue[queueIndex];
            if (unit.frames[base + 1] > unit.range) {
                peaceQueue[queueIndex] = unit.frames[base + 1] - unit.range;
                unit.frames[base + 1] = unit.range;
            } else {
                removePending(queuedIds[queueIndex], peaceQueue[queueIndex]);
            }
        } else {
            if (peaceQueue[queueIndex] > unit.range && pendingCount >= queuedIds.length) {
                return 2;
            }
            int[] frames2 = unit.frames;
            // An occupied slot trades places with the queue entry. An empty slot takes the entry
            // and the entry is removed.
            if (frames2[base] > 0 && frames2[base + 1] > 0) {
                int old_id = queuedIds[queueIndex];
                int old_num = peaceQueue[queueIndex];
                queuedIds[queueIndex] = frames2[base];
                peaceQueue[queueIndex] = unit.frames[base + 1];
                unit.frames[base] = old_id;
                unit.frames[base + 1] = old_num;
            } else {
                unit.frames[base] = queuedIds[queueIndex];
                unit.frames[base + 1] = peaceQueue[queueIndex];
                removePending(queuedIds[queueIndex], peaceQueue[queueIndex]);
            }
            // Any count over the cap goes back to the queue as a new pending entry.
            if (unit.frames[base + 1] > unit.range) {
                addPending(unit.frames[base], unit.frames[base + 1] - unit.range);
                unit.frames[base + 1] = unit.range;
            }
        }
        // The total covers only the three slots (counts at 4, 6 and 8), so a fourth slot would
        // need adding here.
        unit.frames[0] = unit.frames[4] + unit.frames[6] + unit.frames[8];
        return 0;
    }

    public void drawHud() {
        // Exceptions are printed and swallowed, so a bad frame skips drawing instead of ending the
        // loop.
        try {
            drawStage();
            int panelStartX = UiPainter.screenWidth - 166;
            UiPainter.drawTextureRegion(UiPainter.utilSheet, 196, 62, 166, 24, panelStartX, 0);
            UiPainter.drawNumber(0, panelStartX + 7, 6, Calendar.year, 0);
            // Single-digit values move 15 px right so they stay aligned with two-digit ones.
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
            if ((GameData.cityTable[activeTeam][1] == 99 || GameData.cityTable[activeTeam][1] < 3) && GameData.cityTable[activeTeam][13] != 6) {
                game.statusPanel.draw();
            }
            if (battle.isRunning()) {
                battle.markDone(game.touchInput);
            }
            // The overlay counts up each frame and clears itself after frame 20.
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
        // The loop does not stop at the first hit, so with duplicate ids only the last one is
        // removed.
        for (int i = 0; i < lastEventId; i++) {
            if (pendingQueue[i] == id) {
                index = i;
            }
        }
        if (index == -1) {
            return;
        }
        if (index == lastEventId - 1) {
            pendingQueue[index] = 0;
            lastEventId--;
            return;
        }
        // Later entries shift down by one. The old last slot keeps its value but sits past
        // lastEventId.
        lastEventId--;
        for (int i2 = index; i2 < lastEventId; i2++) {
            pendingQueue[i2] = pendingQueue[i2 + 1];
        }
    }

    public void replaceUnitRef(int oldId, int newId) {
        int[][] factions = GameData.factionTable;
        factions[oldId][4] = 0;
        factions[newId][6] = 0;
        for (int i = 1; i < GameData.cityTable.length; i++) {
            if (GameData.cityTable[i][1] == 1 && GameData.cityTable[i][2] == oldId) {
                GameData.cityTable[i][2] = newId;
            }
        }
        // Units are scanned from index 80 up to the template count, so units must be at least that
        // long.
        for (int i2 = 80; i2 < GameData.unitTemplates.length; i2++) {
            if (this.units[i2].stats[16] == 3 && this.units[i2].xs[2] == oldId) {
                this.units[i2].xs[2] = newId;
                this.units[i2].stats[18] = newId;
                this.units[i2].stats[25] = 1;
                this.units[i2].stats[24] = 60;
            }
        }
    }

    public void applyLevelTier(Actor unit) {
        copySkills(unit, 30, 2);
        copySkills(unit, 56, 7);
        clearActionRow(unit, 11);

        // xs[25] outside 0 to 5 leaves row 10 as it was, while row 11 stays cleared.
        switch (unit.xs[25]) {
            case 0:
            case 1:
                copySkills(unit, 52, 10);
                break;
            case 2:
                copySkills(unit, 49, 10);
                break;
            case 3:
                copySkills(unit, 50, 10);
                copySkills(unit, 55, 11);
                break;
            case 4:
                copySkills(unit, 51, 10);
                copySkills(unit, 51, 11);
                break;
            case 5:
                copySkills(unit, 53, 10);
                break;
        }
        // All slot data and the total are reset. frames[1] is the only one set to 1.
        for (int i = 0; i < unit.frames.length; i++) {
            unit.frames[i] = 0;
        }
        unit.frames[1] = 1;
    }

    public void clearActionRow(Actor unit, int a) {
        for (int i = 0; i < GameData.skillSlotCount; i++) {
            unit.skills.grid[a][i] = 0;
        }
    }

    /**
     * Returns 1 and deducts when funds are at least the cost. Otherwise it returns 0 and leaves
     * funds unchanged.
     */
    public int trySpend(int cost) {
        if (getFunds() < cost) {
            return 0;
        }
        setFunds(getFunds() - cost);
        return 1;
    }

    /**
     * Checks the three slot ids first, then the children. A child match reports 1, not a count.
     */
    public int getSlotValue(Actor unit, int id) {
        int[] frames = unit.frames;
        if (frames == null) {
            return 0;
        }
        if (frames[3] == id) {
            return frames[4];
        }
        if (frames[5] == id) {
            return frames[6];
        }
        if (frames[7] == id) {
            return frames[8];
        }
        for (int i = 0; i < unit.state; i++) {
            if (unit.children[i].stats[4] == id) {
                return 1;
            }
        }
        return 0;
    }

    public void drawStage() {
        try {
            updateView();
            //横版清屏选择不同的颜色
            if (GameData.cityTable[activeTeam][7] == 1) {
                UiPainter.clearScreen(0);
            } else if (GameData.cityTable[activeTeam][7] == 2) {
                UiPainter.clearScreen(7);
            } else if (GameData.cityTable[activeTeam][7] == 3) {
                UiPainter.clearScreen(2);
            }
            // wobbleOffsets[0][0] counts down and selects the row to add. The offsets are added to
            // the scroll and are not undone here.
            if (UiPainter.wobbleOffsets[0][0] > 0) {
                GameData.scrollX += UiPainter.wobbleOffsets[UiPainter.wobbleOffsets[0][0]][0];
                GameData.scrollY += UiPainter.wobbleOffsets[UiPainter.wobbleOffsets[0][0]][1];
                UiPainter.wobbleOffsets[0][0]--;
            }
            // While the countdown in bounceOffsets[0] runs, the screen is filled with a colour and
            // the map is skipped, but units are still drawn.
            if (UiPainter.bounceOffsets[0] > 0) {
                UiPainter.clearScreen(UiPainter.bounceOffsets[UiPainter.bounceOffsets[0]]);
                UiPainter.bounceOffsets[0] = UiPainter.bounceOffsets[0] - 1;
            } else {
                //绘制底图和阴影图
                for (int i = flagBits[1]; i < flagBits[3]; i++) {
                    int screenY = (i * 48) - GameData.scrollY;
                    for (int j = flagBits[0]; j < flagBits[2]; j++) {
                        int screenX = (j * 48) - GameData.scrollX;
                        int z = layerData[0][i][j] & 255;
                        if (z > 0) {
                            // Four copies shifted diagonally by 4 px, then the tile itself, give a
                            // border around each base tile. fogGrid[z] holds the source x and y in
                            // sceneTexture.
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z][0], fogGrid[z][1], 48, 48, screenX - 4, screenY - 4);
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z][0], fogGrid[z][1], 48, 48, screenX - 4, screenY + 4);
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z][0], fogGrid[z][1], 48, 48, screenX + 4, screenY + 4);
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z][0], fogGrid[z][1], 48, 48, screenX + 4, screenY - 4);
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z][0], fogGrid[z][1], 48, 48, screenX, screenY);
                        }
                    }
                }
                //绘制地图
                for (int i2 = flagBits[1]; i2 < flagBits[3]; i2++) {
                    int screenY2 = (i2 * 48) - GameData.scrollY;
                    for (int j2 = flagBits[0]; j2 < flagBits[2]; j2++) {
                        int screenX2 = (j2 * 48) - GameData.scrollX;
                        int z2 = layerData[0][i2][j2] & 255;
                        if (z2 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z2][0], fogGrid[z2][1], 48, 48, screenX2, screenY2);
                        }
                        int z22 = layerData[1][i2][j2] & 255;
                        if (z22 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z22][0], fogGrid[z22][1], 48, 48, screenX2, screenY2);
                        }
                        // A nonzero layer 4 draws layers 2 and 3 under units. See the pass after
                        // the units for the overlap rule.
                        if ((layerData[4][i2][j2] & 255) != 0) {
                            int z23 = layerData[2][i2][j2] & 255;
                            if (z23 > 0) {
                                UiPainter.drawTextureRegion(sceneTexture, fogGrid[z23][0], fogGrid[z23][1], 48, 48, screenX2, screenY2);
                            }
                            int z24 = layerData[3][i2][j2] & 255;
                            if (z24 > 0) {
                                UiPainter.drawTextureRegion(sceneTexture, fogGrid[z24][0], fogGrid[z24][1], 48, 48, screenX2, screenY2);
                            }
                        }
                    }
                }
            }
            //绘制兵力
            for (int i3 = flagBits[1]; i3 < flagBits[3]; i3++) {
                for (int j3 = flagBits[0]; j3 < flagBits[2]; j3++) {
                    // 0 means an empty cell, so index 0 of units is never drawn from the grid.
                    int index = occupancy[i3][j3];
                    if (index >= 1 && units[index].stats[13] != 0 && units[index].stats[23] != 0) {
                        if (isActive(units[index])) {
                            int y = units[index].xs[0] == 9 ? -6 : 3;
                            UiPainter.drawTextureAnchored(UiPainter.utilSheet, 396, 256, 34, 10, units[index].sprite.drawX - GameData.scrollX, (units[index].sprite.drawY - GameData.scrollY) + y, 1);
                        }
                        units[index].sprite.draw(UiPainter.batch, GameData.scrollX, GameData.scrollY);
                        if (isActive(units[index]) && units[index].stats[17] == 1) {
                            // Name colour is 7 when stats[16] is 3, otherwise 1. A faction with a
                            // nonzero column 6 overrides both with 2.
                            int z3 = units[index].stats[16] == 3 ? 7 : 1;
                            if (GameData.factionTable[units[index].xs[2]][6] > 0) {
                                z3 = 2;
                            }
                            // Drawn once 1 px down and right in colour 0, then in place, to give a
                            // drop shadow.
                            UiPainter.drawTextureAligned(GameData.unitNames[units[index].stats[4]], units[index].stats[11] - UiPainter.charWidth - GameData.scrollX + 1, (units[index].stats[12] - 112) - GameData.scrollY + 1, 0);
                            UiPainter.drawTextureAligned(GameData.unitNames[units[index].stats[4]], units[index].stats[11] - UiPainter.charWidth - GameData.scrollX, (units[index].stats[12] - 112) - GameData.scrollY, z3);
                        }
                    }
                }
            }
            for (int i4 = flagBits[1]; i4 < flagBits[3]; i4++) {
                int screenY3 = (i4 * 48) - GameData.scrollY;
                for (int j4 = flagBits[0]; j4 < flagBits[2]; j4++) {
                    // Second pass for layers 2 and 3, drawn above units. Cells with layer 4 equal
                    // to 0 draw them only here, cells equal to 1 only under units, and any other
                    // nonzero value in both places.
                    if ((layerData[4][i4][j4] & 255) != 1) {
                        int screenX3 = (j4 * 48) - GameData.scrollX;
                        int z4 = layerData[2][i4][j4] & 255;
                        if (z4 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z4][0], fogGrid[z4][1], 48, 48, screenX3, screenY3);
                        }
                        int z25 = layerData[3][i4][j4] & 255;
                        if (z25 > 0) {
                            UiPainter.drawTextureRegion(sceneTexture, fogGrid[z25][0], fogGrid[z25][1], 48, 48, screenX3, screenY3);
                        }
                    }
                }
            }
            if (!battle.isRunning()) {
                UiPainter.drawTextureRegion(UiPainter.maskTexture, 0, 0, UiPainter.screenWidth, 25, 0, 0);
                UiPainter.drawTextureFaded(GameData.headerText, 0, 0, 1, 1.0f);
            }
            if (activeTeam == 1) {
                for (int i5 = 2; i5 < GameData.cityTable.length; i5++) {
                    // Only team 1 shows city names, starting at city index 2. A column 1 value of
                    // 1 draws faded, and other values draw with a shadow.
                    if (GameData.cityTable[i5][1] <= 2 && GameData.cityTable[i5][21] != 0) {
                        int tx = (GameData.cityTable[i5][5] * 48) - GameData.scrollX + 2;
                        int ty = ((GameData.cityTable[i5][6] * 48) - GameData.scrollY) - 12;
                        if (GameData.cityTable[i5][1] == 1) {
                            UiPainter.drawTextureFaded(GameData.cityNames[i5], tx, ty, 0, 0.8f);
                        } else {
                            UiPainter.drawTextureAligned(GameData.cityNames[i5], tx + 1, ty + 1, 0);
                            UiPainter.drawTextureAligned(GameData.cityNames[i5], tx, ty, 1);
                        }
                    }
                }
            }
            if (eventIndex > 0) {
                eventIndex--;
                int panelX = (UiPainter.screenWidth - 120) / 2;
                UiPainter.drawPanel(panelX, 10, 120, 32);
                UiPainter.drawTextureAligned(GameData.cityNames[activeTeam], (UiPainter.screenWidth - UiPainter.measureWidth(GameData.cityNames[activeTeam])) / 2, 14, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void boostRelation(int unitSlot, int option) {
        int gain = camera.entries[option][7];
        int targetId = camera.entries[option][0];
        // Gain doubles when the target matches xs 5, 6 or 7. For example, 15 becomes 30, and
        // relation 85 is then capped at 100.
        if (units[unitSlot].xs[5] == targetId || units[unitSlot].xs[6] == targetId || units[unitSlot].xs[7] == targetId) {
            gain *= 2;
        }
        units[unitSlot].stats[21] = units[unitSlot].stats[21] + gain;
        if (units[unitSlot].stats[21] > 100) {
            units[unitSlot].stats[21] = 100;
        }
        camera.weakenEntry(option, 1);
        // Loyalty also rises, capped at 100, only for units in the player's faction.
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
        unit.stats[13] = 1;
        unit.xs[34] = unit.xs[44];
        unit.xs[35] = unit.xs[45];
        unit.frames[3] = GameData.unitTemplates[kind][31];
        unit.frames[5] = GameData.unitTemplates[kind][32];
        unit.frames[7] = GameData.unitTemplates[kind][33];
        // A slot with a template id starts full at unit.range. Without one, its count is 0.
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
        int[] frames = unit.frames;
        frames[0] = frames[4] + frames[6] + frames[8];
        refreshUnit(unit);
    }

    public int countUnitsOfType(Actor unit, int type) {
        int count = 0;
        for (int i = 0; i < unit.state; i++) {
            if (unit.children[i].stats[0] == type) {
                count++;
            }
        }
        return count;
    }

    public Actor findUnitById(int id) {
        if (id == 0) {
            return null;
        }
        // Index 0 is not searched. An id of 0 always returns null, and the first match wins.
        for (int i = 1; i < unitCount; i++) {
            if (units[i] != null && units[i].stats[4] == id) {
                return units[i];
            }
        }
        return null;
    }
}
