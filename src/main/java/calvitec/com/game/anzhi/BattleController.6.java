package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

/**
 * Keeps the map grids, the unit table and the current selection, and runs rumors, task offers,
 * skill allocation, route movement and the camera.
 */
class BattleController {
    public static int baseY = 64;
    /**
     * Indices into generalNames used as kill targets for task 6.
     */
    private static final int[] targetKinds = {65, 66, 69, 70};
    /**
     * Indices into itemNames used as search targets for task 7.
     */
    private static final int[] searchKinds = {34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
    private int hashSeed;
    public BattleScene battleData;
    public int unitCount;
    public int[][] terrainGrid;
    public int[][] flagGrid;
    public int mapWidth;
    public Actor[][] unitGrid;
    public int[][] occupancy;
    public int height;
    public int mapHeight2;
    public int[][] layouts = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 0, 0, 0}};
    public int mode = 0;
    public Actor playerUnit = null;
    public Actor selectedUnit = null;
    public int cityLevel = 0;
    public int fullValue = 0;
    public int mapHeight = 0;
    public int cursorX2 = 0;
    public int cursorY = 0;
    /**
     * View rectangle as {minX, minY, width, height}, read by centerViewport.
     */
    public int[] clipRect = {0, 0, 240, 320};
    public int lastEventId = 0;
    public GameData game;
    public Actor[] units;
    public ScriptRunner battle;
    public Scoreboard scoreboard;
    public int[] pendingQueue;
    public Spawner space;

    public String getRumor() {
        switch (UiPainter.randomBelow(10)) {
            case 0:
                return "听说当今第一猛将是" + GameData.generalNames[findStrongestUnit(46)];
            case 1:
                return "听说目前防御力最高的武将是" + GameData.generalNames[findStrongestUnit(47)];
            case 2:
                return "听说当今第一聪明人是" + GameData.generalNames[findStrongestUnit(21)];
            case 3:
                int city1 = UiPainter.randomRange(2, 48);
                // Thresholds are strict, so exactly 90 falls in the next tier down.
                if (GameData.cityStats[city1][8] > 90) {
                    return "听说" + GameData.cityNames[city1] + "城是最繁荣的城市之一";
                }
                if (GameData.cityStats[city1][8] > 60) {
                    return "听说" + GameData.cityNames[city1] + "城的百姓过着富足的生活";
                }
                if (GameData.cityStats[city1][8] > 30) {
                    return "听说" + GameData.cityNames[city1] + "城的百姓生活清贫";
                }
                return "听说" + GameData.cityNames[city1] + "城民不聊生，百姓生活在绝望中";
            case 4:
                int city2 = UiPainter.randomRange(2, 48);
                if (GameData.cityStats[city2][10] > 90) {
                    return "听说" + GameData.cityNames[city2] + "城固若金汤，无人能破！";
                }
                if (GameData.cityStats[city2][10] > 60) {
                    return "听说" + GameData.cityNames[city2] + "城防御很高，想必很难进攻吧！";
                }
                if (GameData.cityStats[city2][10] > 30) {
                    return "听说" + GameData.cityNames[city2] + "城的城墙比较坚固";
                }
                return "听说" + GameData.cityNames[city2] + "城防御工事不足，要是有人攻城就危险了！";
            case 5:
                int city3 = UiPainter.randomRange(2, 48);
                return "听说" + GameData.cityNames[city3] + "城的顶级兵种是" + GameData.generalNames[GameData.cityStats[city3][23]];
            case 6:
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
        if (actor.stats[4] == 19) {
            return;
        }
        if (actor.xs[1] != 3) {
            return;
        }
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
                sumStatGroups(actor);
                // The scan starts at the top of the style's block of ten and keeps falling through
                // lower indices down to 1, so a point can land in an earlier block; the key group
                // is (j-1)/10, e.g. j = 30 checks keys[2] and j = 20 checks keys[1].
                int j = style + 9;
                while (true) {
                    if (j <= 0) {
                        break;
                    }
                    int k = (j - 1) / 10;
                    if (actor.raw[j] < GameData.skillDefs[j][6] && actor.keys[k] >= GameData.skillDefs[j][14]) {
                        actor.raw[j] = (byte) (actor.raw[j] + 1);
                        break;
                    }
                    j--;
                }
            }
            // Pending points are cleared even when no skill could take them, so unspent points are
            // lost.
            actor.xs[43] = 0;
        }
        // Fills xs[54..56] with at most three active skill ids in ascending order; slots beyond
        // the number found keep their old values.
        for (int i2 = 1; i2 < actor.raw.length; i2++) {
            if (actor.raw[i2] > 0 && GameData.skillDefs[i2][1] == 1) {
                actor.xs[54 + cnt] = i2;
                cnt++;
            }
            if (cnt >= 3) {
                return;
            }
        }
    }

    public int checksum() {
        return this.hashSeed ^ this.cityLevel;
    }

    /**
     * Returns 0 without offering anything while this unit already owns a pending task; otherwise
     * returns the slot filled.
     */
    public int assignTask(int unit) {
        for (int i = 0; i < this.lastEventId; i++) {
            if (this.scoreboard.tasks[this.pendingQueue[i]][2] == unit) {
                return 0;
            }
        }
        // Picks one of the task slots 6 to 9 handled below; the slot is offered only when
        // tasks[t][3] is 1.
        int t = UiPainter.randomBelow(4) + 6;
        if (this.scoreboard.tasks[t][3] != 1) {
            return 0;
        }
        if (t == 6) {
            int g = targetKinds[UiPainter.randomBelow(targetKinds.length)];
            this.scoreboard.tasks[t][2] = unit;
            this.scoreboard.tasks[t][6] = g;
            this.scoreboard.tasks[t][7] = UiPainter.randomRange(5, 10);
            this.scoreboard.tasks[t][8] = 0;
            // The reward scales with the count; seven kills give 350.
            this.scoreboard.tasks[t][9] = this.scoreboard.tasks[t][7] * 50;
            GameData.taskNames[t] = "消灭" + GameData.generalNames[g];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "需要你消灭" + String.valueOf(this.scoreboard.tasks[t][7]) + "队" + GameData.generalNames[g];
            this.battle.labels[1] = "最近" + GameData.generalNames[g] + "活动很猖獗，你能帮忙消灭他们吗？";
        } else if (t == 7) {
            int g2 = searchKinds[UiPainter.randomBelow(searchKinds.length)];
            this.scoreboard.tasks[t][2] = unit;
            this.scoreboard.tasks[t][6] = g2;
            this.scoreboard.tasks[t][7] = 1;
            this.scoreboard.tasks[t][8] = 0;
            this.scoreboard.tasks[t][9] = 300;
            GameData.taskNames[t] = "寻找" + GameData.itemNames[g2];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "请你帮他寻找一个" + GameData.itemNames[g2];
            this.battle.labels[1] = "你听说过" + GameData.itemNames[g2] + "吗？我很想要一个，你能帮我找到吗？";
        } else if (t == 8) {
            // Item ids for collection tasks are 1 to 19.
            int g3 = UiPainter.randomBelow(19) + 1;
            this.scoreboard.tasks[t][2] = unit;
            this.scoreboard.tasks[t][6] = g3;
            this.scoreboard.tasks[t][7] = UiPainter.randomRange(5, 10);
            this.scoreboard.tasks[t][8] = 0;
            this.scoreboard.tasks[t][9] = this.scoreboard.tasks[t][7] * 40;
            GameData.taskNames[t] = "收集" + GameData.itemNames[g3];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "请你帮他收集" + String.valueOf(this.scoreboard.tasks[t][7]) + "个" + GameData.itemNames[g3];
            this.battle.labels[1] = "我需要" + String.valueOf(this.scoreboard.tasks[t][7]) + "个" + GameData.itemNames[g3] + "，你能帮我吗？";
        } else if (t != 9) {
            return 0;
        } else {
            // first city not yet discovered
            int c = 2;
            while (true) {
                if (c >= 60) {
                    c = 0;
                    break;
                } else if (GameData.cityStats[c][21] != 0) {
                    c++;
                } else {
                    break;
                }
            }
            if (c == 0) {
                return 0;
            }
            this.scoreboard.tasks[t][2] = unit;
            this.scoreboard.tasks[t][6] = c;
            this.scoreboard.tasks[t][7] = 1;
            this.scoreboard.tasks[t][8] = 0;
            this.scoreboard.tasks[t][9] = 200;
            GameData.taskNames[t] = "探索" + GameData.cityNames[c];
            GameData.taskDescriptions[t] = GameData.generalNames[this.units[unit].stats[4]] + "希望你能找到" + GameData.cityNames[c];
            this.battle.labels[1] = "我听说有个叫" + GameData.cityNames[c] + "的地方，你能找到吗？";
        }
        return t;
    }

    public String[] getTaskNames() {
        // Sized by lastEventId, so pendingQueue must hold at least that many valid task slots.
        String[] s = new String[this.lastEventId];
        for (int i = 0; i < this.lastEventId; i++) {
            s[i] = GameData.taskNames[this.pendingQueue[i]];
        }
        return s;
    }

    public void resetEvents() {
        setMarker(this.units[80], 94);
        setMarker(this.units[80], 95);
        copySkills(this.units[115], 51, 10);
        copySkills(this.units[115], 51, 11);
        copySkills(this.units[115], 56, 7);
        copySkills(this.units[115], 30, 2);
        refreshStats(this.units[115]);
        this.units[30].hits[3] = 900;
        this.units[30].hits[4] = 900;
        this.units[30].hits[12] = 900;
        this.units[30].hits[13] = 900;
        this.units[30].hits[14] = 900;
        refreshStats(this.units[115]);
        // Clearing flags[2] makes showIntro take the plain beginTurn path.
        GameData.eventState.flags[2] = 0;
    }

    public void showIntro() {
        // A nonzero flags[2] opens on the alternate turn setup and switches the game to state 1.
        if (GameData.eventState.flags[2] != 0) {
            beginTurn(0, 1, 197, 65);
            this.game.enterState(1);
            return;
        }
        beginTurn(0, baseY, 8, 8);
    }

    public void removeUnit(Actor actor, int id) {
        int idx = -1;
        // If the id appears more than once, the last match is the one removed.
        for (int i = 0; i < actor.state; i++) {
            if (actor.children[i].stats[0] == id) {
                idx = i;
            }
        }
        if (idx == -1) {
            return;
        }
        if (idx == actor.state - 1) {
            actor.children[idx] = null;
            actor.state--;
            return;
        }
        // Later entries shift down one place so the children keep their order.
        actor.state--;
        while (idx < actor.state) {
            actor.children[idx] = actor.children[idx + 1];
            idx++;
        }
        refreshStats(actor);
        reindexUnits(actor);
        this.units[id].values[0] = 0;
        this.units[id].values[1] = 0;
        refreshStats(actor);
        refreshStats(this.units[id]);
    }

    public int handleRetreat(Actor actor) {
        if (actor.counts[0] != 8) {
            return 0;
        }
        if (actor.grid == null) {
            highlightRange(1, actor, actor.counts[2], actor.counts[3]);
            actor.sprite.active = false;
        }
        advanceRoute(actor);
        return 1;
    }

    public int advanceRoute(Actor actor) {
        if (actor.gold == 0) {
            return 0;
        }
        actor.attack--;
        // keep walking while steps remain and the unit is not yet settled at its target
        if (actor.attack >= 1 && (actor.hp != actor.stats[1] || actor.maxHp != actor.stats[2] || UiPainter.abs(actor.defense - actor.stats[11]) + UiPainter.abs(actor.exp - actor.stats[12]) >= 6)) {
            // A waypoint counts as reached only when the tile position equals grid[zIndex]
            // exactly; past the last waypoint the route ends.
            if (actor.stats[1] == actor.grid[actor.zIndex][0] && actor.stats[2] == actor.grid[actor.zIndex][1]) {
                actor.zIndex++;
                if (actor.zIndex >= actor.grid.length) {
                    actor.stats[14] = 0;
                    actor.stats[15] = 0;
                    applyFrame(actor);
                    // animWaiting is decremented once per finished route, on either exit path, and
                    // gold is cleared so later calls return 0 at once.
                    this.battle.animWaiting--;
                    actor.grid = null;
                    actor.gold = 0;
                    actor.counts[0] = 0;
                    return 1;
                }
                actor.stats[5] = directionTo(actor.stats[1], actor.stats[2], actor.grid[actor.zIndex][0], actor.grid[actor.zIndex][1]);
                applyFrame(actor);
            }
            // When the sprite has stopped, it is pointed at the current waypoint and restarted
            // with stats[14]=1 and stats[15]=8; the end of a walk sets both back to 0.
            if (!actor.sprite.active) {
                actor.stats[5] = directionTo(actor.stats[1], actor.stats[2], actor.grid[actor.zIndex][0], actor.grid[actor.zIndex][1]);
                actor.stats[14] = 1;
                actor.stats[15] = 8;
                applyFrame(actor);
            }
            return 0;
        }
        actor.stats[14] = 0;
        actor.stats[15] = 0;
        applyFrame(actor);
        this.battle.animWaiting--;
        actor.grid = null;
        actor.gold = 0;
        actor.counts[0] = 0;
        actor.attack = 0;
        return 1;
    }

    public int getTierLevel(Actor actor, int kind) {
        // Values above 640 are clamped in place, so reading a tier also writes the actor.
        // getTierCap must keep the same thresholds; for example 130 gives level 3 and cap 300.
        if (actor.offsets[kind] > 640) {
            actor.offsets[kind] = 640;
        }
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
        int id = 15;
        int value = 0;
        for (int i = 1; i < 16; i++) {
            // Rows with column 4 at zero are skipped; ties keep the lower index, and 15 is
            // returned when no row has a positive value.
            if (GameData.generalStats[i][4] != 0 && GameData.generalStats[i][field] > value) {
                value = GameData.generalStats[i][field];
                id = i;
            }
        }
        return id;
    }

    public void selectGeneral(int id) {
        Actor g = findUnitById(id);
        if (g == null) {
            return;
        }
        this.playerUnit = g;
        this.playerUnit.timer = 5;
        for (int i = 0; i < this.playerUnit.frames.length; i++) {
            this.playerUnit.frames[i] = 0;
        }
        this.playerUnit.frames[1] = 1;
        refreshStats(this.playerUnit);
        // Restores xs[34]/[35] from xs[44]/[45], as resetSavedStats does.
        this.playerUnit.xs[34] = this.playerUnit.xs[44];
        this.playerUnit.xs[35] = this.playerUnit.xs[45];
        this.space.summon(22, 1);
        this.space.summon(23, 1);
        this.space.addEntry(this.space.scaledRow(52, 2, 1));
        this.space.summon(120, 10);
        this.space.summon(49, 1);
        this.space.summon(55, 1);
        // Clearing xs[43] drops any pending skill points that collectSkills would otherwise spend.
        this.playerUnit.xs[42] = 0;
        this.playerUnit.xs[43] = 0;
        placeUnitAt(this.playerUnit, 79, 12, 6);
    }

    public int findStrongestUnit(int stat) {
        // Only units from 80 up are ranked, excluding 152 and 166 to 171; ties keep the lower
        // index and 80 is returned when none beats zero.
        int best = 80;
        int value = 0;
        for (int i = 80; i < GameData.unitDefs.length; i++) {
            if (this.units[i].stats[13] != 0 && (this.units[i].stats[13] != 1 || this.units[i].stats[3] != 0)) {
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

    public void resetSavedStats(Actor actor, int isWorldMap) {
        // With 1, only the children are reset and the actor itself is left unchanged.
        if (isWorldMap == 1) {
            for (int i = 0; i < actor.state; i++) {
                actor.children[i].xs[34] = actor.children[i].xs[44];
                actor.children[i].xs[35] = actor.children[i].xs[45];
            }
            return;
        }
        actor.xs[34] = actor.xs[44];
        actor.xs[35] = actor.xs[45];
    }

    public int useItemOnUnit(int id) {
        int itemId = this.units[id].stats[0];
        int script = this.units[id].stats[7];
        // The unit's own script wins when it can run; otherwise the script found for the player
        // faction and item is used.
        if (script > 0 && this.battle.canRun(this, script) == 1) {
            this.battle.startScript(this, script);
            postEvent(2, itemId);
            // Zeroes stats[14]/[15] on the player and stats[14] on the unit, which stops the walk
            // animation as advanceRoute does when a route ends.
            this.units[id].stats[14] = 0;
            this.playerUnit.stats[14] = 0;
            this.playerUnit.stats[15] = 0;
            return 1;
        }
        int script2 = this.battle.findScript(this.game.playerFaction, itemId);
        if (script2 > 0) {
            this.battle.startScript(this, script2);
            postEvent(2, itemId);
            this.units[id].stats[14] = 0;
            this.playerUnit.stats[14] = 0;
            this.playerUnit.stats[15] = 0;
            return 1;
        }
        return 0;
    }

    public void centerViewport(int x, int y) {
        // clipRect holds {minX, minY, width, height}; x = 300 gives 300-120 = 180 before clamping.
        this.cursorX2 = x - (this.clipRect[2] >> 1);
        this.cursorY = y - (this.clipRect[3] >> 1);
        if (this.cursorX2 < this.clipRect[0]) {
            this.cursorX2 = this.clipRect[0];
        }
        if (this.cursorX2 + this.clipRect[2] > this.fullValue) {
            this.cursorX2 = this.fullValue - this.clipRect[2];
        }
        if (this.cursorY < this.clipRect[1]) {
            this.cursorY = this.clipRect[1];
        }
        if (this.cursorY + this.clipRect[3] > this.mapHeight) {
            this.cursorY = this.mapHeight - this.clipRect[3];
        }
        // When the map is narrower than the view, the upper clamp leaves a negative offset, and
        // halving it centres the map: width 200 gives 200-240 = -40, then -20.
        if (this.cursorX2 < 0) {
            this.cursorX2 /= 2;
        }
    }

    public void sendToCamp(Actor actor) {
        UiPainter.showTitle(GameData.generalNames[actor.stats[4]] + "回到军营！");
        placeUnit(actor, 78, 1);
    }

    public void sendHome(Actor actor) {
        UiPainter.showTitle(GameData.generalNames[actor.stats[4]] + "回到家里！");
        placeInArea(actor, 77, 6, 5, 7, 3, 1);
        placeUnit(actor, 77, 1);
    }
}
