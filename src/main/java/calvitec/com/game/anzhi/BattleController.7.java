package calvitec.com.game.anzhi;

import base.app.Tools;

class BattleController {
	public int[][] mapCells;
	public int[][] mapEvents;
	public int mapIndex;
	public Unit[][] unitGrid;
	public byte[][][] mapBytes;
	public int[][] mapTiles;
	public int zoneCount;
	public int[][] indexTable = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 0, 0, 0}};
	public int stateFlag = 0;
	public Unit player = null;
	public Unit selectedUnit = null;
	public int counter = 0;
	public int mapColumns = 0;
	public int mapRows = 0;
	public int mode = 0;
	public int viewX = 0;
	public int viewY = 0;
	public int[] viewport = {0, 0, 240, 320};
	public int[] visibleTiles = {0, 0, 0, 0};
	private int[] prevLootIds = new int[8];
	private int[] prevLootCounts = new int[8];
	private int prevLootSize = 0;
	public GameCore game;
	public Unit[] units;
	public DialogBox dialog;
	public TaskBoard taskBoard;
	public int[] lootIds;
	public int[] lootCounts;
	public int lootSize;
	public ItemList armoryStock;
	public ItemList marketStock;
	public ItemList bazaarStock;
	public ItemList bag;
	public ItemList specialStock;

	// 根据视口计算可见的地图块范围（地图块为48像素）
	public void updateVisibleTiles() {
		GameCore.cameraX = viewX;
		GameCore.cameraY = viewY;
		visibleTiles[0] = GameCore.cameraX / 48;
		// Integer division truncates toward zero, so this clamp only takes effect at -48 and
		// below.
		if (visibleTiles[0] < 0) {
			visibleTiles[0] = 0;
		}
		visibleTiles[1] = GameCore.cameraY / 48;
		if (visibleTiles[1] < 0) {
			visibleTiles[1] = 0;
		}
		// The end column is exclusive and rounds up when the right edge falls inside a tile. With
		// cameraX 30 and width 240, 270 / 48 = 5 with a remainder, giving 6.
		visibleTiles[2] = (viewport[2] + GameCore.cameraX) / 48;
		if ((GameCore.cameraX + viewport[2]) % 48 != 0) {
			visibleTiles[2]++;
		}
		if (visibleTiles[2] > mapColumns) {
			visibleTiles[2] = mapColumns;
		}
		visibleTiles[3] = (viewport[3] + GameCore.cameraY) / 48;
		if ((GameCore.cameraY + viewport[3]) % 48 != 0) {
			visibleTiles[3]++;
		}
		if (visibleTiles[3] > mapRows) {
			visibleTiles[3] = mapRows;
		}
	}

	public void setupTroops(Unit unit) {
		int[] troops = unit.troops;
		if (troops == null) {
			return;
		}
		int[] info = unit.info;
		// Troops layout: [0] total soldiers, [1] formation index used by placeTroops, then type
		// and count pairs at [3]/[4], [5]/[6] and [7]/[8]. If both info[9] and stats[30] are 0,
		// troops stay unchanged.
		if (info[9] > 0) {
			troops[0] = info[10];
			troops[1] = 1;
			troops[2] = 100;
			troops[3] = info[9];
			troops[4] = info[10];
		} else {
			int[] stats = unit.stats;
			if (stats[30] > 0) {
				int size = unit.troopSize;
				troops[1] = stats[30];
				troops[2] = 100;
				troops[3] = stats[31];
				if (stats[31] > 0) {
					troops[4] = size;
				} else {
					troops[4] = 0;
				}
				troops[5] = stats[32];
				if (stats[32] > 0) {
					troops[6] = size;
				} else {
					troops[6] = 0;
				}
				troops[7] = stats[33];
				if (stats[33] > 0) {
					troops[8] = size;
				} else {
					troops[8] = 0;
				}
				// Each group with a type gets troopSize soldiers, so two groups at size 40 give a
				// total of 80.
				troops[0] = troops[4] + troops[6] + troops[8];
			}
		}
	}

	public void relocateUnit(Unit unit, int place) {
		// Moving to the current place returns early, so HP and energy are not refilled.
		if (unit.stats[2] == place) {
			return;
		}
		// Stats are recalculated first so that stats[44] and stats[45] are the current maxima used
		// for the refill.
		recalcStats(unit);
		unit.stats[2] = place;
		unit.info[24] = Tools.randomInt(20) + 60;
		unit.info[25] = 1;
		int[] stats = unit.stats;
		stats[34] = stats[44];
		stats[35] = stats[45];
		stats[42] = 0;
		stats[43] = 0;
		assignArea(unit, GameCore.placeTable[place][1], 1);
	}

	// 在任务栏6~9中查找已达成的任务并完成
	public int finishTask(int itemId) {
		for (int slot = 6; slot < 10; slot++) {
			int[][] tasks = taskBoard.tasks;
			// A task is finished when its progress [8] has reached its target [7].
			if (tasks[slot][2] == itemId && tasks[slot][8] >= tasks[slot][7]) {
				GameCore.postEvent(3, slot);
				giveTaskReward(slot, player);
				onTaskDone(slot);
				taskBoard.complete(slot);
				return slot;
			}
		}
		// Slot 0 is never searched, so 0 means no finished task was found.
		return 0;
	}

	public void centerOnPlayer() {
		int[] info = player.info;
		scrollTo(info[11], info[12]);
	}

	public void handleUnit(Unit unit) {}

	public void sellItem(Unit unit, int slot) {
		// Integer division, so a value of 30 sells for 7.
		int price = bag.items[slot][5] / 4;
		addGold(price);
		// The id is read before take(), which may empty the slot.
		bag.unregister(bag.items[slot][0]);
		bag.take(slot, 1);
		Tools.showMessage("\u5356\u51fa\u7269\u54c1\uff0c\u5f97\u5230\u91d1\u94b1" + String.valueOf(price));
		GameCore.soundPlayer.play(31);
	}

	public void restockShops() {
		// Each list is cleared first so that a restock replaces the stock instead of adding to it.
		armoryStock.clear();
		armoryStock.add(3, 0, 6, 3);
		armoryStock.add(4, 0, 4, 3);
		armoryStock.put(21, 30);
		armoryStock.put(23, 1);
		marketStock.clear();
		marketStock.add(2, 3, 4, 10);
		marketStock.put(20, 30);
		marketStock.put(22, 1);
		bazaarStock.clear();
		bazaarStock.add(2, 1, 4, 20);
		bazaarStock.add(2, 2, 1, 10);
		bazaarStock.put(21, 30);
		bazaarStock.put(20, 30);
		bazaarStock.put(23, 1);
		bazaarStock.put(22, 1);
		specialStock.clear();
		specialStock.put(71, 1);
		specialStock.put(72, 1);
		specialStock.put(73, 1);
		specialStock.put(74, 1);
		specialStock.put(75, 1);
	}

	// 随机生成角色属性，四项属性之和为235
	public void generateUnit(int index) {
		if (units[index] == null) {
			return;
		}
		units[index].stats[43] = 5;
		units[index].stats[42] = 5;
		int vitality;
		int strength;
		int wisdom;
		int endurance;
		// Rolls again until endurance is 1 to 94, so the four values always sum to 235. With 60,
		// 70 and 50, endurance is 55.
		do {
			vitality = Tools.randomBetween(30, 86);
			strength = Tools.randomBetween(30, 85);
			wisdom = Tools.randomBetween(30, 90);
			endurance = 235 - vitality - strength - wisdom;
		} while (endurance <= 0 || endurance >= 95);
		units[index].stats[19] = vitality;
		units[index].stats[20] = strength;
		units[index].stats[21] = wisdom;
		units[index].stats[22] = endurance;
		units[index].stats[25] = Tools.randomInt(5) + 1;
		// The preferences in stats[5..7] are set before recalcStats, because it compares the
		// equipment against them.
		prepareUnit(units[index]);
		units[index].stats[8] = Tools.randomInt(GameCore.troopTypes.length - 3) + 1;
		units[index].stats[3] = Tools.randomBetween(80, 123);
		units[index].stats[4] = Tools.randomBetween(124, 199);
		units[index].stats[5] = Tools.randomBetween(58, 70);
		units[index].stats[6] = Tools.randomBetween(34, 46);
		units[index].stats[7] = Tools.randomBetween(71, 75);
		recalcStats(units[index]);
		// The new unit starts with full HP and energy.
		units[index].stats[34] = units[index].stats[44];
		units[index].stats[35] = units[index].stats[45];
	}

	// 根据装备、技能重新计算角色能力值
	public void recalcStats(Unit unit) {
		// Bonuses are zeroed first so repeated calls do not stack the same equipment twice.
		for (int i = 0; i < unit.equipBonus.length; i++) {
			unit.equipBonus[i] = 0;
		}
		if (isGeneral(unit)) {
			for (int slot = 0; slot < unit.equipment.items.length; slot++) {
				ItemList equipment = unit.equipment;
				int[][] rows = equipment.items;
				if (rows[slot][0] >= 1) {
					int[] bonus = unit.equipBonus;
					switch (rows[slot][14]) {
						case 2:
							bonus[5] += equipment.getValue(slot);
							break;
						case 4:
							bonus[6] += equipment.getValue(slot);
							break;
						case 5:
							bonus[0] += equipment.getValue(slot);
							break;
						case 6:
							bonus[1] += equipment.getValue(slot);
							break;
						case 7:
							bonus[2] += equipment.getValue(slot);
							break;
						case 8:
							bonus[3] += equipment.getValue(slot);
							break;
						case 9:
							bonus[4] += equipment.getValue(slot);
							break;
						case 10:
							bonus[7] += equipment.getValue(slot);
							break;
						case 11:
							bonus[8] += equipment.getValue(slot);
							break;
						case 12:
							bonus[9] += equipment.getValue(slot);
							break;
						case 13:
							bonus[10] += equipment.getValue(slot);
							break;
						case 16:
							bonus[11] += equipment.getValue(slot);
							break;
						case 25:
							bonus[12] += equipment.getValue(slot);
							break;
						case 26:
							bonus[13] += equipment.getValue(slot);
							break;
						case 27:
							bonus[14] += equipment.getValue(slot);
							break;
						default:
							break;
					}
					bonus[4] += rows[slot][30];
					bonus[0] += rows[slot][31];
					bonus[1] += rows[slot][32];
					bonus[14] += rows[slot][33];
					bonus[13] += rows[slot][34];
					// 兵种专属装备加成
					if (slot == 10) {
						if (unit.stats[8] == 32 && rows[slot][1] == 42) {
							bonus[0] += equipment.getValue(slot);
						}
						if (unit.stats[8] == 33 && rows[slot][1] == 41) {
							bonus[0] += equipment.getValue(slot);
						}
						if (unit.stats[8] == 34 && rows[slot][1] == 43) {
							bonus[0] += equipment.getValue(slot);
						}
					}
					if (slot == 11 && unit.stats[8] == 35 && rows[slot][1] == 44) {
						bonus[1] += equipment.getValue(slot);
					}
					if (slot == 2 && unit.stats[8] == 37) {
						bonus[1] += equipment.getValue(slot);
					}
					if (slot == 3 && unit.stats[8] == 38) {
						bonus[14] += equipment.getValue(slot);
					}
					if (slot == 1 && unit.stats[8] == 39) {
						bonus[13] += equipment.getValue(slot);
					}
					if (slot == 4 && unit.stats[8] == 40) {
						bonus[3] += equipment.getValue(slot);
					}
				}
			}
			int[] stats = unit.stats;
			int[] bonus = unit.equipBonus;
			int[] extra = unit.itemBonus;
			stats[44] = (stats[19] + bonus[7]) * 30 + 100 + bonus[5] + extra[5];
			stats[45] = (stats[21] + bonus[9]) * 10 + bonus[6] + extra[6];
			stats[46] = (stats[20] + bonus[8]) * 2 + bonus[0] + extra[0];
			stats[47] = (stats[22] + bonus[10]) * 3 + bonus[1] + extra[1];
			stats[48] = bonus[3] + extra[3];
			stats[49] = bonus[4] + extra[4];
			stats[50] = bonus[12] + extra[12];
			stats[51] = bonus[13] + extra[13];
			stats[52] = bonus[14] + extra[14];
			stats[53] = 12;
			byte[] skills = unit.skillLevels;
			stats[47] += skills[5] * 10;
			stats[48] += skills[38] * 5;
			stats[49] += skills[45] * 3;
			stats[51] += skills[8] * 10;
			stats[50] += skills[34] * 10;
			switch (UnitRules.getCategory(unit)) {
				case 0:
				case 5:
					if (skills[11] > 0) {
						stats[46] += skills[11] * GameCore.skillTable[11][12];
					}
					break;
				case 1:
				case 6:
					if (skills[31] > 0) {
						stats[46] += skills[31] * GameCore.skillTable[31][12];
					}
					break;
				case 2:
				case 7:
					if (skills[21] > 0) {
						stats[47] += skills[21] * GameCore.skillTable[21][12];
					}
					break;
				case 3:
				case 8:
					if (skills[1] > 0) {
						stats[46] += skills[1] * GameCore.skillTable[1][12];
					}
					break;
				case 4:
				case 9:
					if (skills[41] > 0) {
						stats[46] += skills[41] * GameCore.skillTable[41][12];
					}
					break;
				default:
					break;
			}
			// 装备与偏好一致时能力提升30%
			int[][] rows = unit.equipment.items;
			// A match with the preferred items raises the stat by 30% with integer truncation,
			// e.g. 205 * 13 / 10 = 266.
			if (rows[10][0] != stats[5] && rows[11][0] != stats[5]) {
				unit.matchFlags[2] = 0;
			} else {
				unit.matchFlags[2] = 1;
			}
			if (rows[2][0] == stats[6]) {
				unit.matchFlags[3] = 1;
			} else {
				unit.matchFlags[3] = 0;
			}
			if (rows[7][0] == stats[7]) {
				unit.matchFlags[4] = 1;
			} else {
				unit.matchFlags[4] = 0;
			}
			if (unit.matchFlags[2] > 0) {
				stats[46] = stats[46] * 13 / 10;
			}
			if (unit.matchFlags[3] > 0) {
				stats[47] = stats[47] * 13 / 10;
			}
			if (unit.matchFlags[4] > 0) {
				stats[44] = stats[44] * 13 / 10;
			}
			// The base is capped at 40 before the skill is added, then the total is capped at 45.
			// With stats[29] = 12: 46 becomes 40, plus skill 3 gives 43.
			unit.troopSize = unit.stats[29] * 3 + 10;
			if (unit.troopSize > 40) {
				unit.troopSize = 40;
			}
			unit.troopSize += unit.skillLevels[27];
			if (unit.troopSize > 45) {
				unit.troopSize = 45;
			}
			unit.moveRange = 5;
		} else {
			// Units that are not generals get fixed values, and the equipment and skills are not
			// read.
			int[] stats = unit.stats;
			stats[44] = 100;
			stats[45] = 100;
			stats[46] = 100;
			stats[47] = 100;
			stats[48] = 20;
			stats[49] = 5;
		}
		// Current HP and energy are clamped to the new maxima, which can drop after equipment
		// changes.
		if (unit.stats[34] > unit.stats[44]) {
			unit.stats[34] = unit.stats[44];
		}
		if (unit.stats[35] > unit.stats[45]) {
			unit.stats[35] = unit.stats[45];
		}
		applyStats(unit);
	}

	// 按阵型图排列士兵与将领位置，mirrored不为0时左右翻转
	public void placeTroops(Unit unit, int mirrored) {
		if (unit.soldierCells == null) {
			return;
		}
		int[] troops = unit.troops;
		int formation = troops[1];
		int secondStart = troops[4];
		// Soldier slots are laid out by group: group one from 0, group two from troops[4], group
		// three from troops[4] + troops[6]. Columns run left to right and rows bottom to top, so
		// the lowest free cells of each column fill first. Map cells beyond a group's count are
		// ignored.
		int thirdStart = troops[4] + troops[6];
		int first = 0;
		int second = 0;
		int third = 0;
		for (int col = 0; col < 15; col++) {
			for (int row = 14; row >= 0; row--) {
				int cell = GameCore.formationMaps[formation][row][col];
				if (cell == 1 && first < unit.troops[4]) {
					int index = first;
					unit.soldierCells[index][1] = col;
					if (mirrored != 0) {
						// The grid is 15 wide, so mirroring maps column c to 14 - c, e.g. 3 to 11.
						unit.soldierCells[index][1] = 14 - col;
					}
					unit.soldierCells[index][2] = row;
					first++;
				} else if (cell == 2 && second < unit.troops[6]) {
					int index = secondStart + second;
					unit.soldierCells[index][1] = col;
					if (mirrored != 0) {
						unit.soldierCells[index][1] = 14 - col;
					}
					unit.soldierCells[index][2] = row;
					second++;
				} else if (cell == 3 && third < unit.troops[8]) {
					int index = thirdStart + third;
					unit.soldierCells[index][1] = col;
					if (mirrored != 0) {
						unit.soldierCells[index][1] = 14 - col;
					}
					unit.soldierCells[index][2] = row;
					third++;
				} else if (cell >= 10 && cell < 17) {
					int officer = cell - 10;
					unit.officerCells[officer][0] = col;
					unit.officerCells[officer][1] = row;
					if (mirrored != 0) {
						unit.officerCells[officer][0] = 14 - col;
					}
				}
			}
		}
	}

	// 合并战利品列表中相同的物品
	public void mergeLoot() {
		// The list is copied to the prev arrays and rebuilt in order of first appearance. Entries
		// with an id or count below 1 are dropped. Ids [5,7,5] with counts [2,1,3] become [5,7]
		// with [5,1].
		prevLootSize = lootSize;
		lootSize = 0;
		for (int i = 0; i < prevLootSize; i++) {
			prevLootIds[i] = lootIds[i];
			lootIds[i] = 0;
			prevLootCounts[i] = lootCounts[i];
			lootCounts[i] = 0;
		}
		for (int i = 0; i < prevLootSize; i++) {
			if (prevLootIds[i] >= 1 && prevLootCounts[i] >= 1) {
				boolean merged = false;
				for (int j = 0; j < lootSize; j++) {
					if (lootIds[j] == prevLootIds[i]) {
						lootCounts[j] += prevLootCounts[i];
						merged = true;
						break;
					}
				}
				if (!merged) {
					lootIds[lootSize] = prevLootIds[i];
					lootCounts[lootSize] = prevLootCounts[i];
					lootSize++;
				}
			}
		}
	}

	public void introduceUnit(int index) {
		String[] lines = dialog.lines;
		lines[1] = "Who are u?";
		lines[2] = "\u6211\u662f" + GameCore.names[units[index].info[4]];
		String[] greetings = GameCore.greetings;
		dialog.lines[3] = greetings[Tools.randomInt(greetings.length)];
		// The portrait uses the same info[4] index as the name.
		dialog.portrait = units[index].info[4];
	}

	// 让跟随者与首领处于同一地点
	public void syncFollowers(Unit leader) {
		// Slot 0 is skipped. Only units with stats, info[16] == 3 and info[27] equal to the
		// leader's info[4] are moved.
		for (int i = 1; i < GameCore.unitSlots.length; i++) {
			if (units[i].stats != null && units[i].info[16] == 3 && units[i].info[27] == leader.info[4]) {
				units[i].stats[2] = leader.stats[2];
			}
		}
	}

	public void useItem(Unit unit, int slot) {
		int value = bag.getValue(slot);
		switch (bag.getKind(slot)) {
			// Full HP or energy returns before take(), so the item is kept. Every other kind,
			// including unknown ones, consumes one.
			case 1:
				if (unit.stats[34] < unit.stats[44]) {
					healHp(unit, value);
					break;
				}
				Tools.showMessage("\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u7528\u836f\uff01");
				return;
			case 2:
				// itemBonus entries are permanent and are added in recalcStats. Kinds 10 to 13
				// raise the base attributes instead.
				unit.itemBonus[5] += value;
				break;
			case 3:
				if (unit.stats[35] < unit.stats[45]) {
					restoreEnergy(unit, value);
					break;
				}
				Tools.showMessage("\u7cbe\u529b\u5df2\u6ee1\uff0c\u65e0\u9700\u7528\u836f\uff01");
				return;
			case 4:
				unit.itemBonus[6] += value;
				break;
			case 5:
				unit.itemBonus[0] += value;
				break;
			case 6:
				unit.itemBonus[1] += value;
				break;
			case 7:
				unit.itemBonus[2] += value;
				break;
			case 8:
				unit.itemBonus[3] += value;
				break;
			case 9:
				unit.itemBonus[4] += value;
				break;
			case 10:
				unit.stats[19] += value;
				break;
			case 11:
				unit.stats[20] += value;
				break;
			case 12:
				unit.stats[21] += value;
				break;
			case 13:
				unit.stats[22] += value;
				break;
			case 14:
				unit.stats[43] += value;
				break;
			case 15:
				unit.stats[42] += value;
				break;
			case 17:
				addGold(value);
				break;
			case 18:
				// Clears field 6 of every place.
				for (int i = 0; i < GameCore.placeTable.length; i++) {
					GameCore.placeTable[i][6] = 0;
				}
				break;
			case 19:
				GameCore.specialFlag = 1;
				Tools.showMessage(GameCore.specialMessage);
				break;
			default:
				break;
		}
		bag.take(slot, 1);
	}
}
