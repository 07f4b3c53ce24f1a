package calvitec.com.game.anzhi;

import app.gfx.AnimationData;
import app.gfx.UiPainter;

// 交互指令处理、装备更换、任务与物品队列，以及每月的城市与势力结算
class BattleController {
  public int mapLeft;
  public int playerIndex;
  public int activeTeam;
  public BattleScene battleData;
  public int[][] countdowns;
  public int[][] flagGrid;
  public int height;
  public Actor[][] enemyCityGrid;
  public byte[][][] dialogBuf;
  public int[][] unitGrid;
  public int[][] layouts =
      {
          { 0, 1, 2, 3 },
          { 4, 5, 6, 7 },
          { 0, 0, 0, 0 }
      };
  public int unitCount = 0;
  public Actor playerUnit = null; // 玩家角色
  public int cityLevel = 0;
  public int missionCount = 0;
  public GameData game;
  public Actor[] units;
  public AnimationData[] animations;
  public int cursorX;
  public ScriptRunner scriptRunner;
  public MissDefTable missions;
  public int[] missionIds;
  public int[] queuedIds;
  public int[] peaceQueue;
  public int pendingCount;
  public Inventory camera;

  public int handleAction() {
    int key = 0;
    if (GameData.busyCount > 0)
      return 1;
    if (GameData.screenState != 15)
      return 1;
    // Index 0 means no adjacent unit. This returns 0, unlike the busy and wrong-screen guards,
    // which return 1.
    key = findAdjacentTile(playerUnit);
    if (key == 0 || units[key] == playerUnit)
      return 0;
    int type = units[key].attrs[16];
    int subtype = units[key].attrs[4];
    playerIndex = key;
    if (type == 1 || type == 2) {
      units[key].attrs[17] = 1; // 标记已触发
      if (useItemOnUnit(key) == 1)
        return 1;
      if (subtype == 14) {
        showScene(1);
      } else if (subtype == 15) {
        showScene(2);
      } else if (subtype == 13) {
        scriptRunner.start(this.game.scriptHost, 4);
      } else if (subtype == 17) {
        showScene(99);
      } else if (subtype == 20) {
        // 招兵
        if (this.playerUnit.stats[2] < 1 && GameData.cities[this.cursorX][1] == 1) {
          UiPainter.showMessage("驻兵重地，老百姓请走开！");
        } else if (GameData.cities[this.cursorX][2] != this.playerUnit.stats[2]) {
          if (GameData.cities[this.cursorX][2] == 0) {
            UiPainter.showMessage("只有本势力的武将才能在这招募士兵！");
          } else {
            UiPainter
                .showMessage(
                    "只有" + GameData.factionNames[GameData.cities[this.cursorX][2]]
                        + "势力的武将能在此招兵！");
          }
          this.game.setPage((short) 15);
        } else {
          // 检查城中剩余可招士兵
          if (GameData.cities[this.cursorX][28] != 0) {
            this.game.setPage((short) 25);
          } else {
            UiPainter.showMessage("已经没有士兵了，请下月再来吧！");
          }
        }
      } else {
        scriptRunner.start(this.game.scriptHost, 1);
        vacateUnit(key);
        scriptRunner.eventId = subtype;
      }
      // 重置状态
      units[key].attrs[14] = 0;
      playerUnit.attrs[14] = 0;
      playerUnit.attrs[15] = 0;
      return 1;
    }
    if (type == 3) {
      units[key].attrs[17] = 1; // 标记已触发
      // While the unit's faction has factions[..][6] above zero, the interaction only marks the
      // unit as triggered.
      if (GameData.factions[units[key].stats[2]][6] > 0)
        return 1;
      if (units[key].stats[0] == 8) {
        if (useItemOnUnit(key) == 1)
          return 1;
        this.scriptRunner.start(this.game.scriptHost, 10);
        return 1;
      }
      if (units[key].stats[2] > 0 && units[key].stats[2] == this.playerUnit.stats[2]) {
        // 同势力武将
        if (units[key].attrs[27] == this.playerUnit.attrs[4])
          activeTeam = 4;
        else
          activeTeam = 3;
      }
      else if (units[key].stats[0] == 9) {
        activeTeam = 2;
      }
      else {
        activeTeam = 1;
      }
      // This runs after the chain above, so an unaffiliated unit linked to the player through
      // attrs[27] gets team 4 even when stats[0] is 9.
      if (units[key].stats[2] == 0 && units[key].attrs[27] == this.playerUnit.attrs[4])
        activeTeam = 4;
      this.game.setPage((short) 30);
      return 1;
    }
    if (type == 6) {
      resetSavedStats(this.playerUnit, 1);
      UiPainter.showMessage("全队恢复生命和精力！");
      return 1;
    }
    if (type == 7) {
      if (subtype == 6) {
        // 钓鱼需要鱼饵
        if (camera.count(20) > 0) {
          camera.removeItem(20, 1);
          this.game.fishingGame.start(getTierLevel(this.playerUnit, 3));
          this.game.setPage((short) 39);
          GameData.effects.playEffect(3);
          return 1;
        }
        UiPainter.showMessage("没有鱼饵了");
        return 1;
      }
      if (subtype != 4 && subtype != 5)
        return 1;
      // attrs[7] == 1 marks a spot that is already used up.
      if (units[key].attrs[7] == 1) {
        UiPainter.showMessage(GameData.usedUpText);
        return 1;
      }
      if (subtype == 4)
        this.game.gatherGame.start(1, getTierLevel(this.playerUnit, 1) + 1);
      else
        this.game.gatherGame.start(2, getTierLevel(this.playerUnit, 2) + 1);
      GameData.effects.playEffect(3);
      this.game.setPage((short) 21);
      return 1;
    }
    if (type == 10) {
      // 开箱需要钥匙
      String msg;
      // Bag fullness is tested before the key, so no key is spent when the reward could not be
      // stored.
      if (camera.isFull()) {
        msg = GameData.bagFullText;
      } else if (camera.count(21) < 1) {
        msg = "没有钥匙了！";
      } else {
        if (subtype == 9) {
          // 随机生成箱内物品
          units[key].attrs[8] = GameData.chestItemPool[UiPainter.random(GameData.chestItemPool.length)];
          if (GameData.itemDefs[units[key].attrs[8]][22] == 1)
            units[key].attrs[9] = UiPainter.random(7) + 1;
          else
            units[key].attrs[9] = 1;
          units[key].attrs[10] = 2;
        }
        // The key is spent on both paths. In chestMode 1 an empty chest (attrs[8] <= 0) still uses
        // it and is released without a message.
        camera.removeItem(21, 1);
        if (GameData.chestMode != 1) {
          this.game.chestDialog.open(units[key].attrs[8], units[key].attrs[9], units[key].attrs[10],
              getTierLevel(this.playerUnit, 5));
          this.game.setPage((short) 20);
          return 1;
        }
        releaseSlot(key);
        GameData.eventFlags[7] = 1;
        if (units[key].attrs[8] <= 0)
          return 1;
        camera.addItem(units[key].attrs[8], units[key].attrs[9]);
        this.game.onItemObtained(units[key].attrs[8]);
        msg = GameData.obtainPrefix + String.valueOf(units[key].attrs[9]) + GameData.obtainMiddle
            + GameData.itemNames[units[key].attrs[8]];
      }
      UiPainter.showMessage(msg);
      return 1;
    }
    return 1;
  }

  public int equipItem(Actor unit, int itemBagIndex, int type) {
    boolean needUnequipOffhand = false;
    int oldItem[] = new int[GameData.itemFieldCount];
    // itemBagIndex: camera.items 的索引
    // 换上长武器或弓(42/43)作主武器时，需把副手武器卸回背包
    if (type == 10 && unit.equipment.slots[11][0] > 0)
    {
      if (camera.items[itemBagIndex][1] == 42 ||
          camera.items[itemBagIndex][1] == 43) {
        needUnequipOffhand = true;
        // This check runs before anything moves, so a refusal leaves both the bag and the
        // equipment unchanged.
        if (camera.isFull()) {
          UiPainter.showMessage("背包已满！需要空位来装载卸下的武器！");
          return 0;
        }
      }
    }
    // 主武器为长武器或弓时不能装备副手武器
    if (type == 11 && unit.equipment.slots[10][0] > 0)
    {
      if (unit.equipment.slots[10][1] == 42 || unit.equipment.slots[10][1] == 43) {
        UiPainter.showMessage("主武器为长武器或弓时，不能装备副手武器！");
        return 0;
      }
    }
    // 换上新装备，旧装备暂存
    for (int i = 0; i < GameData.itemFieldCount; ++i) {
      oldItem[i] = unit.equipment.slots[type][i];
      unit.equipment.slots[type][i] = camera.items[itemBagIndex][i];
    }
    // 从背包移除新装备
    camera.removeAt(itemBagIndex, 1);
    // 如果原来有装备,放回背包
    if (oldItem[0] > 0) {
      camera.put(oldItem);
    }
    if (needUnequipOffhand == true) {
      camera.put(unit.equipment.slots[11]);
      unit.equipment.slots[11][0] = 0;
    }
    return 1;
  }

  public void releaseSlot(int personIndex) {
    if (personIndex == 0 || personIndex >= this.unitCount
        || this.units[personIndex] == null)
      return;
    // The unit's own attrs[13] is cleared here before the heir search below, which requires
    // attrs[13] != 0, so a departing ruler can never be chosen as his own heir.
    if (units[personIndex].attrs[13] > 0) {
      units[personIndex].attrs[13] = 0;
      // 从当前地图的格子上移除
      if (units[personIndex].attrs[3] == this.cursorX)
        if (this.unitGrid[units[personIndex].attrs[2]][units[personIndex].attrs[1]] == units[personIndex].attrs[0])
          this.unitGrid[units[personIndex].attrs[2]][units[personIndex].attrs[1]] = 0;
    }
    if (units[personIndex].attrs[16] == 3) {
      int faction = units[personIndex].stats[2];
      if (faction == 0)
        return;
      // The count in [15] is lowered but never below zero.
      if (GameData.factions[faction][15] > 0)
        --GameData.factions[faction][15];
      if (units[personIndex].attrs[25] == 3) {
        // 解除其太守职务
        for (int i = 1; i < GameData.cities.length; i++) {
          if (GameData.cities[i][4] == this.units[personIndex].attrs[4])
            GameData.cities[i][4] = 0;
        }
      } else if (units[personIndex].attrs[25] == 5) {
        // 君主离开时由同势力的武将继位
        for (int heir = 1; heir < this.unitCount; heir++) {
          // The first matching unit by index becomes ruler and the method returns. disbandFaction
          // runs only when no placed unit of that faction remains.
          if (units[heir].attrs[16] == 3
              && units[heir].attrs[13] != 0
              && units[heir].stats[2] == faction) {
            units[heir].attrs[25] = 5;
            UiPainter.addNews(
                GameData.personNames[this.units[heir].attrs[4]] + "继承了"
                    + GameData.personNames[this.units[personIndex].attrs[4]] + "的遗志，成为了新的君主");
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
    for (int i = 0; i < this.missionCount; i++) {
      int missionIdx = this.missionIds[i];
      if (missions.getType(missionIdx) != missionType)
        continue;
      switch (missionType) {
        case 0: // 计数型：目标匹配时进度加一
          if (missions.getTarget(missionIdx) == targetId) {
            missions.addProgress(missionIdx, 1);
          }
          // Completion is checked on every call of this type, even when the target did not match.
          if (missions.entries[missionIdx][8] >= missions.entries[missionIdx][7]) {
            missions.complete(missionIdx);
          }
          break;
        case 1: // 物品型：进度为背包中该物品的数量
          int itemId = missions.getTarget(missionIdx);
          // Progress follows the current bag count, so it can drop. Falling below the required
          // amount [7] marks the mission pending.
          int held = camera.count(itemId);
          missions.setProgress(missionIdx, held);
          if (missions.entries[missionIdx][8] < missions.entries[missionIdx][7]) {
            missions.markPending(missionIdx);
            break;
          }
          missions.complete(missionIdx);
          break;

        case 2:
        case 4:
        case 5: // 一次型：目标匹配即完成
          if (missions.getTarget(missionIdx) == targetId) {
            missions.setProgress(missionIdx, 1);
            missions.complete(missionIdx);
          }
          break;
      }
    }
  }

  // 清除此人担任的太守职务
  public void clearRelations(Actor deserter) {
    if (deserter == null || deserter.attrs[16] != 3)
      return;
    int deserterIndex = deserter.attrs[0];
    // Only cities 2 through 48 are scanned, and governors are matched by attrs[0].
    for (int i = 2; i < 49; i++) {
      if (GameData.cities[i][4] == deserterIndex) {
        GameData.cities[i][4] = 0;
      }
    }
    if (deserter.attrs[25] == 3) {
      // Rank 3 drops to 1. Other ranks are kept.
      deserter.attrs[25] = 1;
    }
  }

  // 将武将编入队伍
  public void enlistUnit(Actor leader, int subordinateIndex) {
    if (this.units[subordinateIndex] == null || leader == null)
      return;
    // 已在队伍中
    for (int i = 0; i < leader.memberCount; i++) {
      if (leader.members[i] == this.units[subordinateIndex])
        return;
    }
    if (this.units[subordinateIndex].stats[2] != leader.stats[2])
      joinTeam(this.units[subordinateIndex], leader);
    // Capacity is limited both by memberLimit and by a hard cap of 7. When full, the unit is not
    // added, though joinTeam above has already run.
    if (leader.memberCount < leader.memberLimit && leader.memberCount < 7) {
      leader.members[leader.memberCount] = this.units[subordinateIndex];
      leader.memberCount++;
      this.units[subordinateIndex].attrs[13] = 3;
      relocateUnit(this.units[subordinateIndex], 0, 1, 1);
    }
  }

  // 从队列中取出指定数量，返回实际取出的数量；取空的条目被移除
  public int takeFromQueue(int targetIndex, int amount) {
    int count = 0;
    int matchIdx = -1;
    for (int i = 0; i < this.pendingCount; i++) {
      if (this.queuedIds[i] == targetIndex) {
        // Example: ids [4,7,9] with amounts [2,5,1]. take(7,3) leaves 2 and returns 3. take(7,5)
        // returns 5, removes the entry and shifts 9 left, so pendingCount becomes 2.
        if (this.peaceQueue[i] > amount) {
          this.peaceQueue[i] -= amount;
          return amount;
        }
        count = this.peaceQueue[i];
        this.peaceQueue[i] = 0;
        matchIdx = i;
      }
    }
    if (matchIdx >= 0) {
      if (matchIdx == this.pendingCount - 1) {
        this.queuedIds[matchIdx] = 0;
        --this.pendingCount;
      } else {
        --this.pendingCount;
        for (; matchIdx < this.pendingCount; ++matchIdx) {
          this.queuedIds[matchIdx] = this.queuedIds[matchIdx + 1];
          this.peaceQueue[matchIdx] = this.peaceQueue[matchIdx + 1];
        }
      }
    }
    return count;
  }

  // 检查物品的属性要求，不满足时返回要求的类型，否则返回0
  public int checkTierRequirement(Actor actor, int recruitIdx) {
    // Column 20 selects the requirement kind: 1 to 5 map to stats 19, 20, 21, 22 and 36. Column 21
    // holds the minimum. Kind 0 or any other value passes.
    int reqConst = camera.items[recruitIdx][20];
    int conf = camera.items[recruitIdx][21];
    if (reqConst == 0)
      return 0;
    if (reqConst == 1) {
      if (actor.stats[19] < conf)
        return reqConst;
    } else if (reqConst == 2) {
      if (actor.stats[20] < conf)
        return reqConst;
    } else if (reqConst == 3) {
      if (actor.stats[21] < conf)
        return reqConst;
    } else if (reqConst == 4) {
      if (actor.stats[22] < conf)
        return reqConst;
    } else if (reqConst == 5) {
      if (actor.stats[36] < conf)
        return reqConst;
    }
    return 0;
  }

  // 每月结算
  public void monthlyUpdate() {
    refreshTurnState();
    int spawnCity = UiPainter.randomRange(2, 48);
    placeUnit(this.units[17], spawnCity, 1);
    int totalTax = 0;
    for (int cityIdx = 2; cityIdx < GameData.cities.length; cityIdx++) {
      // Recruitable soldiers [28] are refilled every month for every city, including cities
      // skipped below. For example, [7] = 40 gives 80.
      GameData.cities[cityIdx][29] = GameData.cities[cityIdx][7] * 2;
      GameData.cities[cityIdx][28] = GameData.cities[cityIdx][29];
      if (GameData.cities[cityIdx][1] != 1)
        continue;
      // 非玩家君主所辖的城市属性自然增长
      if (this.playerUnit.attrs[25] < 5 ||
          (this.playerUnit.attrs[25] >= 5 && GameData.cities[cityIdx][2] != this.playerUnit.stats[2])) {
        GameData.cities[cityIdx][7] += UiPainter.random(2);
        if (GameData.cities[cityIdx][7] > 100)
          GameData.cities[cityIdx][7] = 100;
        GameData.cities[cityIdx][8] += UiPainter.random(3);
        if (GameData.cities[cityIdx][8] > 100)
          GameData.cities[cityIdx][8] = 100;
        GameData.cities[cityIdx][9] += UiPainter.random(4);
        if (GameData.cities[cityIdx][9] > 100)
          GameData.cities[cityIdx][9] = 100;
        GameData.cities[cityIdx][10] += UiPainter.random(2);
        if (GameData.cities[cityIdx][10] > 100)
          GameData.cities[cityIdx][10] = 100;
      }
      // 玩家为君主时，本势力城市的收入与随机事件
      if (GameData.cities[cityIdx][2] == this.playerUnit.stats[2] && this.playerUnit.stats[2] > 0
          && this.playerUnit.attrs[25] >= 5) {
        // Example: [8] = 60 yields 300 gold from that city.
        int taxInc = GameData.cities[cityIdx][8] * 5;
        totalTax += taxInc;
        int rng = UiPainter.random(100);
        // The three events share one roll: below 5, then 5 to 7, then 8 to 9. Each decrease
        // happens only when the value stays at zero or above.
        if (rng < 5) {
          UiPainter.addNews(
              GameData.cityNames[cityIdx] +
                  "城里有人在散布谣言！治安下降了！");
          if (GameData.cities[cityIdx][12] >= 3)
            GameData.cities[cityIdx][12] -= 3;
        }
        else if (rng < 8) {
          UiPainter.addNews(
              GameData.cityNames[cityIdx] +
                  "城里有人在搞破坏！城防下降了！");
          if (GameData.cities[cityIdx][10] >= 4)
            GameData.cities[cityIdx][10] -= 4;
        }
        else if (rng < 10) {
          if (GameData.cities[cityIdx][4] > 0) {
            UiPainter.addNews(
                GameData.cityNames[cityIdx] +
                    "城里有人在离间太守！");
            int stateIdx = GameData.cities[cityIdx][4];
            if (this.units[stateIdx].attrs[24] >= 5)
              this.units[stateIdx].attrs[24] -= 5;
          }
        }
      }
    }
    if (totalTax > 0) {
      addGold(totalTax);
      String incomeMsg2 = "获得城市收入" + String.valueOf(totalTax);
      UiPainter.showMessage(incomeMsg2);
      GameData.effects.playSound(32);
    }
    // 非君主的武将领取月俸
    else {
      // Salary is paid only when no city tax was collected this month. stats[29] = 2 gives
      // 2*100+300 = 500.
      if (this.playerUnit.stats[29] > 0
          && this.playerUnit.stats[2] > 0
          && this.playerUnit.attrs[25] < 5) {
        int monthlyIncome = this.playerUnit.stats[29] * 100 + 300;
        addGold(monthlyIncome);
        String incomeMsg3 = "获得月俸" + String.valueOf(monthlyIncome);
        UiPainter.showMessage(incomeMsg3);
        GameData.effects.playSound(32);
      }
    }
    // 在野武将可能被其他势力拉拢
    for (int i = 80; i < GameData.personTable.length; i++) {
      // Only persons from index 80 on are considered, and only after turn 194.
      if (this.units[i].stats[2] == 0 && this.units[i].attrs[3] != 0) {
        if (Calendar.turns > 194) {
          int faction = this.units[i].stats[10];
          int bossIdx = this.units[i].attrs[27];
          if (bossIdx != this.playerUnit.attrs[4] && faction != this.playerUnit.stats[2]
              && faction != 0) {
            if (GameData.factions[faction][4] == 1)
              if (UiPainter.random(12) == 3)
                spreadInfluence(this.units[i], faction);
          }
        }
      }
    }
    assignTargets();
    // Debuts and reappearances happen only while monthIndex is below 10.
    if (Calendar.monthIndex < 10) {
      for (int ulIdx = 80; ulIdx < GameData.personTable.length; ulIdx++) {
        if (this.units[ulIdx].attrs[3] <= 0 && this.units[ulIdx].attrs[13] != 0) {
          // 到了登场日期的人物出现在城市附近
          if (this.units[ulIdx].attrs[13] == 1 && this.units[ulIdx].stats[26] > 0) {
            if (Calendar.currentDate() >= this.units[ulIdx].stats[26]) {
              int birthCity = this.units[ulIdx].stats[27];
              // A birth city of 0 or 1 is replaced by a random city from 2 up.
              if (birthCity <= 1)
                birthCity = UiPainter.randomRange(2, 50);
              placeUnit(this.units[ulIdx], birthCity, 1);
              UiPainter.addNews("一个名叫" + GameData.personNames[ulIdx]
                  + "的人出现在" + GameData.cityNames[birthCity] + "附近");
            }
          }
          if (this.units[ulIdx].attrs[13] == 2) {
            int thrCity = UiPainter.randomRange(2, 50);
            resetUnitStats(this.units[ulIdx]);
            placeUnit(this.units[ulIdx], thrCity, 0);
          }
        }
      }
    }
    if (Calendar.turns > 195) {
      for (int stateI = 1; stateI < 14; ++stateI) {
        // 同盟期限倒数
        for (int n = 10; n < 13; ++n) {
          // Columns 10 to 12 are alliance countdowns, paired with the partner factions in columns
          // 7 to 9 (n - 3). At zero the partner is cleared.
          if (GameData.factions[stateI][n] > 0) {
            --GameData.factions[stateI][n];
            if (GameData.factions[stateI][n] == 0) {
              if (GameData.factions[stateI][n - 3] == this.playerUnit.stats[2])
                UiPainter.addNews("与" + GameData.factionNames[stateI] + "势力的同盟到期了！");
              GameData.factions[stateI][n - 3] = 0;
            }
          }
        }
        // A faction ruled by the player does not accumulate [18] and never attacks on its own.
        if (stateI == this.playerUnit.stats[2]
            && this.playerUnit.attrs[25] >= 5)
          continue;
        // Each month adds [17] and [15] to [18]. Above 900 an attack is tried.
        GameData.factions[stateI][18] +=
            GameData.factions[stateI][17] +
                GameData.factions[stateI][15];
        // The first successful attack ends the whole update, so higher-numbered factions skip
        // their alliance countdowns and accumulation this month.
        if (GameData.factions[stateI][18] > 900
            && tryCityAttack(stateI) > 0)
          return;
      }
    }
  }

}
