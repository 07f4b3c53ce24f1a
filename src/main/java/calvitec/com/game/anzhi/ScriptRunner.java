/*
 * Runs event scripts for a scene. load reads the script definition table. The find methods scan it
 * for the first unfinished row whose trigger type and key match, and check it with canRun.
 * startScript then loads that script's command table and dialog lines and makes it current. The
 * caller calls step each frame, which runs commands from pc until one needs to wait. render draws
 * whatever caption, narration, dialog, choice or effect those commands switched on, and tickChoice
 * feeds input back. A status written into the definitions by markDone or command 16 keeps a
 * finished script from being picked again.
 */
package calvitec.com.game.anzhi;

import app.gfx.AnimatedSprite;
import app.gfx.AnimationData;
import app.gfx.Animator;
import app.gfx.TableLoader;
import app.gfx.UiPainter;

class ScriptRunner {
	/**
	 * The directory and the two extensions below are joined with a script id in startScript to
	 * name its command and dialog files.
	 */
	public static String scriptDir = "/script/";
	public static String dialogExt = ".dlg";
	public static String scriptExt = ".spt";
	/**
	 * Position and map that command 6 mode 9 uses to put savedUnit back; nothing in this class
	 * writes these four fields.
	 */
	public static int savedUnit;
	public static int savedMap;
	public static int savedX;
	public static int savedY;
	/**
	 * Lines of the current script's dialog file; command rows select one through column 6, and
	 * commands 2, 4 and 36 can overwrite entries.
	 */
	public String[] texts;
	/**
	 * Speaker that command 4 uses when its row gives 0; startScript resets it to 0.
	 */
	public int defaultSpeaker;
	public int defaultPortrait;
	/**
	 * cameraX and cameraY are the top-left corner of the view in pixels, set by command 18. While
	 * cameraFocus is positive, step returns before running any command.
	 */
	public int cameraX;
	public int cameraY;
	public int cameraFocus;
	public AnimatedSprite background;
	/**
	 * Definition rows addressed by script id. Columns used here: 0 id, 1 status, 2 trigger type, 3
	 * trigger key, 4 condition kind, 5 and 6 condition operands, 7 prerequisite script, 8 backdrop
	 * flag, 9 value compared with the player's xs[2], 10 a second status, 11 unit flag row, 12 to
	 * 16 unit ids.
	 */
	public int[][] defs;
	public int textIndex;
	public String speakerName;
	/**
	 * The three arrays are sized by command 25 with one spare entry, so slots 1 through the
	 * requested count are valid.
	 */
	public AnimatedSprite[] portraits;
	public AnimationData[] animations;
	public Animator[] effects;
	/**
	 * Rows of the running script: column 0 is the opcode, 1 to 5 are operands and 6 is a text
	 * index.
	 */
	public int[][] commands;
	public int portraitSlot;
	/**
	 * Id of the running script, or 0 when none runs; every per-frame method checks it first.
	 */
	private int current;
	public int pc;
	/**
	 * Counts step calls, including calls that wait. Commands 2 and 3 reset it, and render uses it
	 * to scroll narration and to hold back the portrait.
	 */
	public int ticks;
	public int portraitSide;
	/**
	 * Number of step calls still to skip before the next command runs.
	 */
	public int delay;
	/**
	 * Set by the dialog commands; while positive, step runs no command until tickChoice clears it
	 * on a dialog advance.
	 */
	public int waitInput;
	public int dialogShowing;
	public int captionShowing;
	public int narrationShowing;
	public int pendingMoves;
	public int effectShowing;
	public int cameraDelay;
	public int choiceShowing;
	/**
	 * When 1, render first fills the screen with the background image or, without one, with black.
	 */
	public int backdrop;
	public int captionStyle;
	public int hasBackground;
	/**
	 * Row 0 holds {active flag, choice count}. Rows 1 onward hold {jump target pc, text index} for
	 * each choice, so there is room for at most 8 choices.
	 */
	public int[][] choices;
	/**
	 * Replacement lines that command 4 copies over texts when an entry is non-null; this class
	 * never fills them itself.
	 */
	public String[] overrideTexts;
	public int[] spriteIds;
	/**
	 * Script variable slots for commands 31 to 35. Commands 31 and 32 only write slots 1 and
	 * above.
	 */
	public int[] vars;

	/**
	 * Leaves the runner idle with current at 0. defs, commands and texts stay null until load and
	 * startScript fill them.
	 */
	public ScriptRunner() {
		this.current = 0;
		this.pc = 0;
		this.ticks = 0;
		this.portraitSide = 0;
		this.delay = 0;
		this.waitInput = 0;
		this.dialogShowing = 0;
		this.captionShowing = 0;
		this.narrationShowing = 0;
		this.pendingMoves = 0;
		this.effectShowing = 0;
		this.cameraDelay = 0;
		this.choiceShowing = 0;
		this.backdrop = 0;
		this.captionStyle = 0;
		this.hasBackground = 0;
		this.choices = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
		this.overrideTexts = new String[50];
		this.spriteIds = new int[20];
		this.vars = new int[65];
	}

	/**
	 * Loads the sprite through the screen, then stores the shared GameData entry in a portrait
	 * slot; the slot must lie inside the array built by command 25.
	 */
	private void setSprite(int slot, int spriteId) {
		GameApp.screen.loadPortrait(spriteId);
		this.portraits[slot] = GameData.portraits[spriteId];
	}

	/**
	 * Drops all three arrays before rebuilding them, so a count of 0 leaves that array null. For
	 * example, allocate(3, 0, 2) gives 4 portrait slots, no animations and 3 effect slots.
	 */
	private void allocate(int portraitCount, int animationCount, int effectCount) {
		this.animations = null;
		this.effects = null;
		this.portraits = null;
		if (portraitCount > 0) {
			this.portraits = new AnimatedSprite[portraitCount + 1];
		}
		if (animationCount > 0) {
			this.animations = new AnimationData[animationCount + 1];
		}
		if (effectCount > 0) {
			this.effects = new Animator[effectCount + 1];
		}
	}

	private void skipCommand(int first, int second, int third) {
	}

	/**
	 * Empties effect and animation entries but keeps the arrays and their lengths; portraits are
	 * left untouched.
	 */
	private void clearSlots() {
		int i;
		if (this.effects != null) {
			i = 0;
			while (i < this.effects.length) {
				this.effects[i] = null;
				i += 1;
			}
		}
		if (this.animations != null) {
			i = 0;
			while (i < this.animations.length) {
				this.animations[i] = null;
				i += 1;
			}
		}
	}

	// true when the comparison op (0 ==, 1 >, 2 <, 3 !=) holds
	private static boolean compare(int op, int value, int target) {
		switch (op) {
			case 0:
				return value == target;
			case 1:
				return value > target;
			case 2:
				return value < target;
			case 3:
				return value != target;
			default:
				return false;
		}
	}

	/**
	 * Returns 0 when no script runs and 1 otherwise. It clears the input wait when the dialog
	 * reports an advance, then turns a tap into a jump. For example, with 3 choices the layout is
	 * 31, and a hitTest result of 1 sends pc to choices[2][0]. That target is used as is, without
	 * the minus one of the jump commands, because step's increment for command 10 has already
	 * happened.
	 */
	public int tickChoice(MenuAnimation menu, int x, int y) {
		int layout;
		if (this.current < 1) {
			return 0;
		}
		if (this.waitInput > 0 && UiPainter.advanceDialog() == 1) {
			this.waitInput = 0;
		}
		if (this.choiceShowing > 0) {
			// Counts 2, 3 and 4 use layouts 30 to 32; any other count falls through to 33, which
			// render uses as well.
			int count = this.choices[0][1];
			if (count == 2) {
				layout = 30;
			} else if (count == 3) {
				layout = 31;
			} else if (count == 4) {
				layout = 32;
			} else {
				layout = 33;
			}
			int choice = menu.hitTest(layout, x, y);
			if (choice >= 0) {
				this.choiceShowing = 0;
				// hitTest returns a 0-based choice, while choices row 0 is the header, so the jump
				// target sits at choice + 1.
				this.pc = this.choices[choice + 1][0];
			}
		}
		return 1;
	}

	/**
	 * Row 0 is skipped and the id in column 0 is returned, not the row index. It matches type 0
	 * rows for the current map.
	 */
	public int findByState(BattleController scene) {
		int i = 1;
		while (i < this.defs.length) {
			// A status of 0 or less means the script has not finished; type 0 rows are also keyed
			// on column 3 against the current map.
			if (this.defs[i][1] <= 0 && this.defs[i][2] == 0 && this.defs[i][3] == scene.currentMap && this.canRun(scene, this.defs[i][0]) == 1) {
				return this.defs[i][0];
			}
			i += 1;
		}
		return 0;
	}

	/**
	 * Returns 1 once the script is loaded and current, or 0 when id is below 1, the script already
	 * has a positive status, or another script is still running.
	 */
	public int startScript(BattleController scene, int id) {
		int i;
		if (id < 1 || this.defs[id][1] > 0 || this.current > 0) {
			return 0;
		}
		// Both files are named by the id. For example, id = 12 loads "/script/12.spt" and
		// "/script/12.dlg".
		this.commands = TableLoader.loadTable(scriptDir + String.valueOf(id) + scriptExt);
		this.current = id;
		this.pc = 0;
		UiPainter.readTextFile(scriptDir + String.valueOf(id) + dialogExt);
		// Commands select a line by its position in this array, so the line order of the dialog
		// file is part of the script format.
		this.texts = UiPainter.splitLines(UiPainter.fileText);
		this.defaultSpeaker = 0;
		this.delay = 0;
		this.waitInput = 0;
		this.dialogShowing = 0;
		this.captionShowing = 0;
		this.narrationShowing = 0;
		this.pendingMoves = 0;
		this.effectShowing = 0;
		this.cameraDelay = 0;
		this.choiceShowing = 0;
		this.textIndex = 0;
		// Column 8 of the definition decides whether render starts with a full-screen backdrop.
		this.backdrop = this.defs[id][8];
		this.cameraX = 0;
		this.cameraY = 0;
		this.hasBackground = 0;
		// Clearing the choice table keeps a stale count or target from an earlier script out of
		// render and tickChoice.
		i = 0;
		while (i < this.choices.length) {
			this.choices[i][0] = 0;
			this.choices[i][1] = 0;
			i += 1;
		}
		// Trace output of the script id, matched by the per-command trace in step.
		System.out.print("\n Script Run: ");
		System.out.print(id);
		System.out.print(" ==============================\n");
		return 1;
	}

	public void load() {
		// Must run before any other method here, since they all index defs. It also ends any
		// running script by zeroing current.
		this.defs = TableLoader.loadTable("/db/ScriptDef.dat");
		this.current = 0;
		this.background = new AnimatedSprite();
	}

	/**
	 * Ends the running script. The value goes into its status column, and any positive value keeps
	 * canRun, startScript and the find methods from choosing it again. All overlays are hidden,
	 * effect and animation slots cleared, and GameData.nextState set to 8.
	 */
	public void markDone(int value) {
		this.defs[this.current][1] = value;
		this.captionShowing = 0;
		this.dialogShowing = 0;
		this.effectShowing = 0;
		this.choiceShowing = 0;
		this.narrationShowing = 0;
		this.cameraDelay = 0;
		this.clearSlots();
		this.effectShowing = 0;
		this.current = 0;
		GameData.nextState = 8;
	}

	/**
	 * Draw order is backdrop, then one main overlay. A caption, dialog or choice returns at once.
	 * Narration falls through, so a dialog can draw over it. Effects only draw when none of those
	 * returned first.
	 */
	public void render(MenuAnimation menu) {
		if (this.current < 1) {
			return;
		}
		if (this.backdrop == 1) {
			if (this.hasBackground == 1) {
				this.background.setSize(UiPainter.screenWidth, UiPainter.screenHeight);
				this.background.drawAt(UiPainter.batch, 0, 0);
			} else {
				UiPainter.drawTextureAt(UiPainter.blackTexture, 0, 0, UiPainter.screenWidth, UiPainter.screenHeight);
			}
		}
		if (this.captionShowing > 0) {
			int width = UiPainter.screenWidth - 30;
			int height = UiPainter.measureTextHeight(this.texts[this.textIndex]);
			// Centres the caption block vertically, using the measured height of the wrapped line.
			int top = (UiPainter.screenHeight - height) / 2;
			if (this.captionStyle == 1) {
				UiPainter.drawWrappedText(this.texts[this.textIndex], 10, top, width, height, 2, 1);
			} else {
				UiPainter.drawWrappedText(this.texts[this.textIndex], 10, top, width, height, 0, 1);
			}
			return;
		}
		if (this.narrationShowing > 0) {
			int width = UiPainter.screenWidth - 40;
			// Narration rises 2 pixels per tick from the bottom and stops at 100. With a screen
			// height of 480, ticks 50 gives 380, and from tick 190 on it stays at 100.
			int top = UiPainter.screenHeight - this.ticks * 2;
			if (top < 100) {
				top = 100;
			}
			UiPainter.drawWrappedText(this.texts[this.textIndex], 25, top + 5, width, UiPainter.screenHeight, 0, 1);
		}
		if (this.dialogShowing > 0) {
			// The portrait appears only after 5 ticks and only when its slot is filled. Side 0
			// pins it to the left edge and any other side to the right. It is raised 120 pixels,
			// the same height passed to drawDialog.
			if (this.portraitSlot > 0 && this.portraits[this.portraitSlot] != null && this.ticks > 5) {
				int width = this.portraits[this.portraitSlot].width;
				int height = this.portraits[this.portraitSlot].height;
				if (this.portraitSide == 0) {
					this.portraits[this.portraitSlot].setOrigin(0, UiPainter.screenHeight - height - 120);
					this.portraits[this.portraitSlot].setAlpha(1.0f);
					this.portraits[this.portraitSlot].setScale(1.0f);
					this.portraits[this.portraitSlot].drawAt(UiPainter.batch, 0, 0);
				} else {
					this.portraits[this.portraitSlot].setOrigin(UiPainter.screenWidth - width, UiPainter.screenHeight - height - 120);
					this.portraits[this.portraitSlot].setAlpha(1.0f);
					this.portraits[this.portraitSlot].setScale(1.0f);
					this.portraits[this.portraitSlot].drawAt(UiPainter.batch, 0, 0);
				}
			}
			UiPainter.drawDialog(this.speakerName, this.texts[this.textIndex], 120);
			return;
		}
		if (this.choiceShowing > 0) {
			int[][] cells;
			// two choices per row, 60 pixels per row
			int panelHeight = ((this.choices[0][1] + 1) / 2 + 1) * 60 + 35;
			UiPainter.drawPanel(0, UiPainter.screenHeight - panelHeight, UiPainter.screenWidth, panelHeight);
			if (this.choices[0][1] == 2) {
				cells = menu.sprites[30].cells;
				menu.menuItems[1].setAnimation(30);
			} else if (this.choices[0][1] == 3) {
				cells = menu.sprites[31].cells;
				menu.menuItems[1].setAnimation(31);
			} else if (this.choices[0][1] == 4) {
				cells = menu.sprites[32].cells;
				menu.menuItems[1].setAnimation(32);
			} else {
				cells = menu.sprites[33].cells;
				menu.menuItems[1].setAnimation(33);
			}
			menu.menuItems[1].setOffset(UiPainter.screenWidth / 2, UiPainter.screenHeight / 2);
			menu.menuItems[1].start();
			menu.menuItems[1].draw(UiPainter.batch, 0, 0);
			int y = 1;
			// Choice y is drawn at cell y - 1 of the chosen layout's sprite, and its text index
			// comes from choices[y][1].
			while (y <= this.choices[0][1]) {
				UiPainter.drawScaledText(this.texts[this.choices[y][1]], cells[y - 1][0], cells[y - 1][1] + 9, 1, 1.0f);
				y += 1;
			}
			UiPainter.drawScaledText(this.texts[this.textIndex], 20, UiPainter.screenHeight - panelHeight + 2, 1, 1.0f);
			return;
		}
		// Every active effect slot is drawn at the shared GameData effect position; the slot's own
		// offset is set by command 28.
		if (this.effectShowing > 0 && this.effects != null) {
			int i = 0;
			while (i < this.effects.length) {
				if (this.effects[i] != null && this.effects[i].active) {
					this.effects[i].draw(UiPainter.batch, GameData.effectX, GameData.effectY);
				}
				i += 1;
			}
		}
	}

	/**
	 * Like the other finders, but for trigger type 4 it ignores the key in column 3.
	 */
	public int findTypeFour(BattleController scene) {
		int i = 1;
		while (i < this.defs.length) {
			if (this.defs[i][1] <= 0 && this.defs[i][2] == 4 && this.canRun(scene, this.defs[i][0]) == 1) {
				return this.defs[i][0];
			}
			i += 1;
		}
		return 0;
	}

	/**
	 * Returns 1 when script id may run now, 0 otherwise. Column 7 names a prerequisite script that
	 * must have reached status 2. Each nonzero unit id in columns 12..16 blocks the script when
	 * that unit's stats[13] is 0 or its stats[27] matches the player's stats[4].
	 */
	public int canRun(BattleController scene, int id) {
		// A positive status means the script already finished.
		if (this.defs[id][1] > 0) {
			return 0;
		}
		// Column 7 names another script whose status must be at least 2.
		if (this.defs[id][7] > 0 && this.defs[this.defs[id][7]][1] < 2) {
			return 0;
		}
		int i;
		// These extra checks apply only while the player's stats[25] is 5.
		if (scene.playerUnit.stats[25] == 5) {
			if (this.defs[id][11] > 0 && GameData.unitFlags[this.defs[id][11]][2] == scene.playerUnit.xs[2]) {
				return 0;
			}
			i = 12;
			while (i < 17) {
				if (this.defs[id][i] >= 1 && (scene.units[this.defs[id][i]].xs[2] == scene.playerUnit.xs[2] || scene.units[this.defs[id][i]].stats[13] == 0)) {
					return 0;
				}
				i += 1;
			}
		}
		i = 12;
		while (i < 17) {
			if (this.defs[id][i] >= 1 && (scene.units[this.defs[id][i]].stats[13] == 0 || scene.units[this.defs[id][i]].stats[27] == scene.playerUnit.stats[4])) {
				return 0;
			}
			i += 1;
		}
		boolean first;
		boolean second;
		// Column 4 picks the condition, with operands in columns 5 and 6. Kind 0 always passes;
		// kinds 13, 14 and any kind not listed fail.
		switch (this.defs[id][4]) {
			case 0:
				break;
			case 1:
				if (this.defs[id][5] != scene.currentMap) {
					return 0;
				} else {
					break;
				}
			case 2:
				// Each operand names a script that must have status exactly 2; an operand of 0 or
				// less sets no requirement.
				if (this.defs[id][5] <= 0 || this.defs[this.defs[id][5]][1] == 2) {
					first = true;
				} else {
					first = false;
				}
				if (this.defs[id][6] <= 0 || this.defs[this.defs[id][6]][1] == 2) {
					second = true;
				} else {
					second = false;
				}
				if (!first || !second) {
					return 0;
				} else {
					break;
				}
			case 3:
				// Passes when the bag holds at least column 6 of the item in column 5.
				if (scene.bag.countItem(this.defs[id][5]) >= this.defs[id][6]) {
					break;
				}
				return 0;
			case 4:
				if (this.defs[id][5] > 0) {
					first = scene.taskTable.isActive(this.defs[id][5]);
				} else {
					first = true;
				}
				if (this.defs[id][6] > 0) {
					second = scene.taskTable.isActive(this.defs[id][6]);
				} else {
					second = true;
				}
				if (!first || !second) {
					return 0;
				} else {
					break;
				}
			case 5:
				// Each nonzero operand must match stats[0] of one of the player's first state
				// children; an operand of 0 or less passes.
				if (this.defs[id][5] > 0) {
					first = false;
					i = 0;
					while (i < scene.playerUnit.state) {
						if (scene.playerUnit.children[i].stats[0] == this.defs[id][5]) {
							first = true;
							break;
						}
						i += 1;
					}
				} else {
					first = true;
				}
				if (this.defs[id][6] > 0) {
					second = false;
					i = 0;
					while (i < scene.playerUnit.state) {
						if (scene.playerUnit.children[i].stats[0] == this.defs[id][6]) {
							second = true;
							break;
						}
						i += 1;
					}
				} else {
					second = true;
				}
				if (!first || !second) {
					return 0;
				} else {
					break;
				}
			case 6:
				// Compares one byte of the player's raw array, selected by column 5, against
				// column 6.
				if (scene.playerUnit.raw[this.defs[id][5]] >= this.defs[id][6]) {
					break;
				}
				return 0;
			case 7:
				if (!scene.taskTable.isBusy(this.defs[id][5])) {
					break;
				}
				return 0;
			case 8:
				// Needs a child whose stats[0] equals column 5 and whose stats[6] is at least
				// column 6; an operand of 0 or less fails.
				if (this.defs[id][5] <= 0) {
					return 0;
				}
				first = false;
				i = 0;
				while (i < scene.playerUnit.state) {
					if (scene.playerUnit.children[i].stats[0] == this.defs[id][5] && scene.playerUnit.children[i].stats[6] >= this.defs[id][6]) {
						first = true;
						break;
					}
					i += 1;
				}
				if (!first) {
					return 0;
				} else {
					break;
				}
			case 9:
				if (this.defs[id][5] > 0) {
					first = !scene.taskTable.isDead(this.defs[id][5]);
				} else {
					first = true;
				}
				if (this.defs[id][6] > 0) {
					second = !scene.taskTable.isDead(this.defs[id][6]);
				} else {
					second = true;
				}
				if (!first || !second) {
					return 0;
				} else {
					break;
				}
			case 10:
				if (this.defs[id][5] == 0) {
					// Operand 0 passes on any screen. 1 passes only on screen 20, and 2 only on
					// screen 30.
					first = true;
				} else if (GameData.screenId == 20 && this.defs[id][5] == 1) {
					first = true;
				} else if (GameData.screenId == 30 && this.defs[id][5] == 2) {
					first = true;
				} else {
					first = false;
				}
				if (!first) {
					return 0;
				} else {
					break;
				}
			case 11:
				// Passes only when the status of the script named in column 5 equals column 6
				// exactly.
				if (this.defs[this.defs[id][5]][1] != this.defs[id][6]) {
					return 0;
				} else {
					break;
				}
			case 12:
				// The unit named in column 5 must have stats[13] equal to column 6; a unit id
				// below 1 fails.
				int unit = this.defs[id][5];
				if (unit < 1) {
					return 0;
				} else if (scene.units[unit].stats[13] != this.defs[id][6]) {
					return 0;
				} else {
					break;
				}
			case 15:
				if (scene.playerUnit.xs[29] >= this.defs[id][5]) {
					break;
				}
				return 0;
			default:
				return 0;
		}
		return 1;
	}

	public boolean isRunning() {
		return this.current > 0;
	}

	/**
	 * Returns 0 on ordinary frames. Command 1 can return 1, a code from its action table, or 8 to
	 * 19 for the caller to act on. Commands run only when nothing is waiting, and each call
	 * normally runs one command.
	 */
	public int step(BattleController scene) {
		if (this.current < 1) {
			return 0;
		}
		// Running off the table ends the script without markDone, so its status is not written and
		// the find methods can pick it again.
		if (this.pc >= this.commands.length) {
			this.current = 0;
			this.pc = 1;
			return 0;
		}
		// Counted even while waiting, so narration keeps scrolling and the portrait delay runs
		// during input waits.
		this.ticks += 1;
		if (this.waitInput <= 0 && this.pendingMoves <= 0 && this.choiceShowing <= 0) {
			if (this.cameraFocus > 0) {
				return 0;
			}
			// Restarts each active effect every frame and holds the script until none is active.
			if (this.effectShowing > 0 && this.effects != null) {
				int active = 0;
				int i = 0;
				while (i < this.effects.length) {
					if (this.effects[i] != null && this.effects[i].active) {
						this.effects[i].start();
						active += 1;
					}
					i += 1;
				}
				if (active > 0) {
					return 0;
				}
			}
			// Counts down one call at a time. A delay of 40 makes 40 calls return before the 41st
			// runs the next command.
			if (this.delay > 0) {
				this.delay -= 1;
				return 0;
			}
			// a move command with mode 2 goes straight on to the next command
			int repeat;
			do {
				System.out.print(this.pc);
				System.out.print("  ");
				System.out.print(this.commands[this.pc][0]);
				System.out.print("  ");
				System.out.print(this.commands[this.pc][1]);
				System.out.print("  ");
				System.out.print(this.commands[this.pc][2]);
				System.out.print("  ");
				System.out.print(this.commands[this.pc][3]);
				System.out.print("  ");
				System.out.print(this.commands[this.pc][4]);
				System.out.print("  ");
				System.out.print(this.commands[this.pc][5]);
				System.out.print("\n");
				// 8888 stands for the player unit, 9999 for contactIndex, the unit the player met
				int col = 1;
				// The substituted id is written back into the command table, so it stays fixed
				// until startScript reloads the file.
				while (col < 6) {
					if (this.commands[this.pc][col] == 8888) {
						this.commands[this.pc][col] = scene.playerUnit.stats[0];
					}
					if (this.commands[this.pc][col] == 9999) {
						this.commands[this.pc][col] = scene.contactIndex;
					}
					col += 1;
				}
				int[] row = this.commands[this.pc];
				repeat = 0;
				switch (row[0]) {
					case 1: {
						// Command 1 ends the script. A row[2] of 1 just returns 1, 2 saves
						// progress first, and otherwise row[3] picks a scene to show or a code to
						// return.
						this.markDone(row[1]);
						if (row[2] == 1) {
							return 1;
						}
						if (row[2] == 2) {
							scene.game.saveProgress();
							return 1;
						}
						int action = row[3];
						if (action == 1) {
							scene.showScene(row[4]);
						} else if (action == 8) {
							// A positive row[4] sets opponentIndex and contactIndex from row[4]
							// and row[5] before the code is returned.
							if (row[4] > 0) {
								scene.opponentIndex = row[4];
								scene.contactIndex = row[5];
							}
							return 8;
						} else if (action == 9) {
							if (row[4] > 0) {
								scene.opponentIndex = row[4];
								scene.contactIndex = row[5];
							}
							return 9;
						} else if (action == 10) {
							if (row[4] > 0) {
								scene.opponentIndex = row[4];
								scene.contactIndex = row[5];
							}
							return 10;
						} else if (action == 11) {
							if (row[4] > 0) {
								scene.opponentIndex = row[4];
								scene.contactIndex = row[5];
							}
							return 11;
						} else if (action == 12) {
							if (row[4] > 0) {
								scene.opponentIndex = row[4];
								scene.contactIndex = row[5];
							}
							return 12;
						} else if (action == 17) {
							return 17;
						} else if (action == 18) {
							scene.mergeFaction(row[4], row[5]);
							return 18;
						} else if (action == 19) {
							return 19;
						}
						break;
					}
					case 2:
						this.captionShowing = 1;
						this.dialogShowing = 0;
						this.choiceShowing = 0;
						// Captions wait 40 calls unless row[1] gives a positive length; a row[3]
						// of 1 turns the caption into scrolling narration.
						this.delay = 40;
						this.textIndex = row[6];
						if (row[1] > 0) {
							this.delay = row[1];
						}
						this.captionStyle = row[2];
						this.narrationShowing = row[3];
						if (this.narrationShowing == 1) {
							this.captionShowing = 0;
						}
						this.ticks = 0;
						if (row[4] == 1) {
							// Overwrites the dialog line itself with the player's name, so later
							// uses of that line show the name too.
							this.texts[row[6]] = scene.playerName;
						}
						break;
					case 3:
						this.dialogShowing = 1;
						this.narrationShowing = 0;
						this.captionShowing = 0;
						this.choiceShowing = 0;
						this.waitInput = 1;
						this.textIndex = row[6];
						if (row[1] == 0) {
							this.speakerName = null;
						} else {
							// The name comes from generalNames, indexed by the speaking unit's
							// stats[4]; a speaker of 0 leaves no name.
							this.speakerName = GameData.generalNames[scene.units[row[1]].stats[4]];
						}
						this.portraitSlot = row[2];
						this.portraitSide = row[3];
						this.ticks = 0;
						break;
					case 4: {
						this.dialogShowing = 1;
						this.narrationShowing = 0;
						this.captionShowing = 0;
						this.choiceShowing = 0;
						this.waitInput = 1;
						this.textIndex = row[6];
						// Like command 3, but a 0 speaker or portrait falls back to the defaults.
						// Unlike command 3, ticks is not reset.
						int speaker = row[1];
						if (speaker == 0) {
							speaker = this.defaultSpeaker;
						}
						if (speaker == 0) {
							this.speakerName = null;
						} else {
							this.speakerName = GameData.generalNames[scene.units[speaker].stats[4]];
						}
						this.portraitSlot = row[2];
						if (this.portraitSlot == 0) {
							this.portraitSlot = this.defaultPortrait;
						}
						this.portraitSide = row[3];
						if (this.overrideTexts[row[6]] != null) {
							this.texts[row[6]] = this.overrideTexts[row[6]];
						}
						break;
					}
					case 5:
						if (row[2] > 0) {
							scene.resetSavedStats(scene.units[row[1]], 1);
						} else {
							scene.resetSavedStats(scene.units[row[1]], 0);
						}
						break;
					case 6:
						// Mode 0 places the unit on map row[2], through the three-argument
						// placeUnit when both coordinates are 0. Modes 1 and 2 give it a move
						// order to row[3], row[4] and count it in pendingMoves, which holds step.
						// Mode 2 also runs the next command in the same call.
						if (row[5] == 0) {
							if (row[3] == 0 && row[4] == 0) {
								scene.placeUnit(scene.units[row[1]], row[2], 1);
							} else {
								scene.placeUnit(scene.units[row[1]], row[2], row[3], row[4]);
							}
						} else if (row[5] == 1 || row[5] == 2) {
							int id = row[1];
							if (id != 0) {
								scene.units[id].counts[0] = 8;
								scene.units[id].counts[2] = row[3];
								scene.units[id].counts[3] = row[4];
								scene.units[id].grid = null;
								this.pendingMoves += 1;
								if (row[5] == 2) {
									repeat = 1;
								}
							}
						} else if (row[5] == 9) {
							scene.placeUnit(scene.units[savedUnit], savedMap, savedX, savedY);
						}
						break;
					case 7: {
						int id = row[1];
						if (id >= 1 && scene.units[id] != null && scene.units[id].sprite != null) {
							scene.units[id].sprite.setAnimation(row[2]);
						}
						break;
					}
					case 8: {
						int id = row[1];
						int field = row[3];
						// row[2] picks what to change, row[3] the field, row[4] the operation (0
						// set, 1 add, 2 subtract) and row[5] the amount; any other operation
						// changes nothing.
						switch (row[2]) {
							case 1:
								if (row[4] == 0) {
									scene.units[id].stats[field] = row[5];
								} else if (row[4] == 1) {
									scene.units[id].stats[field] += row[5];
								} else if (row[4] == 2) {
									scene.units[id].stats[field] -= row[5];
								}
								break;
							case 2:
								if (row[4] == 0) {
									scene.units[id].xs[field] = row[5];
								} else if (row[4] == 1) {
									scene.units[id].xs[field] += row[5];
								} else if (row[4] == 2) {
									scene.units[id].xs[field] -= row[5];
								}
								// Only a change to xs[2] triggers a stats refresh here. Command 35
								// calls refreshStats for every xs field.
								if (field == 2) {
									scene.refreshStats(scene.units[id]);
								}
								break;
							case 3:
								if (row[4] == 0) {
									scene.units[id].xs[37] = row[5];
								} else if (row[4] == 1) {
									// Adding to xs[37] goes through addExperience, while setting
									// and subtracting write the field directly.
									scene.addExperience(scene.units[id], row[5]);
								} else if (row[4] == 2) {
									scene.units[id].xs[37] -= row[5];
								}
								break;
							case 5:
								if (row[4] == 0) {
									// Byte fields wrap. For example, a stored 100 plus 50 becomes
									// -106.
									scene.units[id].raw[field] = (byte) row[5];
								} else if (row[4] == 1) {
									scene.units[id].raw[field] += (byte) row[5];
								} else if (row[4] == 2) {
									scene.units[id].raw[field] -= (byte) row[5];
								}
								break;
							case 6:
								if (row[4] == 0) {
									GameData.unitSlots[id][field] = row[5];
								} else if (row[4] == 1) {
									GameData.unitSlots[id][field] += row[5];
								} else if (row[4] == 2) {
									GameData.unitSlots[id][field] -= row[5];
								}
								break;
							case 7:
								if (row[4] == 0) {
									// Here the unit id is not used: operation 0 seeds the
									// scramble, 1 adds gold and 2 spends.
									scene.seedScramble(row[5]);
								} else if (row[4] == 1) {
									scene.addGold(row[5]);
								} else if (row[4] == 2) {
									scene.spend(row[5]);
								}
								break;
							case 8:
								if (row[4] == 0) {
									scene.units[id].timer = row[5];
								} else if (row[4] == 1) {
									scene.units[id].timer += row[5];
								} else if (row[4] == 2) {
									scene.units[id].timer -= row[5];
								}
								break;
							case 9:
								if (row[4] == 0) {
									scene.units[id].progressMax = row[5];
								} else if (row[4] == 1) {
									scene.units[id].progressMax += row[5];
								} else if (row[4] == 2) {
									scene.units[id].progressMax -= row[5];
								}
								break;
							case 10:
								if (row[4] == 0) {
									GameData.varBank.values[field] = row[5];
								} else if (row[4] == 1) {
									GameData.varBank.values[field] += row[5];
								} else if (row[4] == 2) {
									GameData.varBank.values[field] -= row[5];
								}
								break;
							case 11:
								if (row[4] == 0) {
									GameData.itemCounts[field][1] = row[5];
								} else if (row[4] == 1) {
									GameData.itemCounts[field][1] += row[5];
								} else if (row[4] == 2) {
									GameData.itemCounts[field][1] -= row[5];
								}
								break;
							case 12:
								if (row[4] == 0) {
									GameData.itemFlags[field] = (byte) row[5];
								} else if (row[4] == 1) {
									GameData.itemFlags[field] += (byte) row[5];
								} else if (row[4] == 2) {
									GameData.itemFlags[field] -= (byte) row[5];
								}
								break;
							case 13:
								if (row[4] == 0) {
									GameData.unitFlags[id][field] = row[5];
								} else if (row[4] == 1) {
									GameData.unitFlags[id][field] += row[5];
								} else if (row[4] == 2) {
									GameData.unitFlags[id][field] -= row[5];
								}
								break;
							case 14:
								if (row[4] == 0) {
									GameData.unitCounters[id][field] = row[5];
								} else if (row[4] == 1) {
									GameData.unitCounters[id][field] += row[5];
								} else if (row[4] == 2) {
									GameData.unitCounters[id][field] -= row[5];
								}
								break;
							default:
								break;
						}
						break;
					}
					case 9:
						if (row[1] > 0) {
							Calendar.advanceDays(row[1]);
						}
						if (row[2] > 0) {
							Calendar.stepTicks(row[2]);
						}
						if (row[3] > 0) {
							Calendar.addProgress(row[3]);
						}
						break;
					case 10: {
						// Opens a choice of row[1] options with row[6] as the prompt. Each option
						// row gives its jump target in column 1 and its text in column 6. For
						// example, at pc 5 with 2 options, rows 6 and 7 are read and pc ends at 8.
						this.choiceShowing = 1;
						this.captionShowing = 0;
						this.dialogShowing = 0;
						this.choices[0][0] = 1;
						this.choices[0][1] = row[1];
						this.textIndex = row[6];
						// each choice is read from the rows that follow
						int c = 1;
						while (c <= this.choices[0][1]) {
							this.pc += 1;
							this.choices[c][0] = this.commands[this.pc][1];
							this.choices[c][1] = this.commands[this.pc][6];
							c += 1;
						}
						break;
					}
					case 12:
						// The loop adds 1 after every command, so row[1] = 20 runs row 20 next.
						this.pc = row[1] - 1;
						break;
					case 13:
						if (row[1] == 1) {
							UiPainter.initBounceOffsets();
						}
						if (row[2] == 1) {
							UiPainter.initWobbleOffsets();
						}
						if (row[3] == 1) {
							this.backdrop = 1;
						}
						if (row[3] == 2) {
							this.backdrop = 0;
						}
						if (row[4] > 0) {
							this.delay = row[4];
						}
						// A positive row[5] hides every overlay, for example to clear the screen
						// before a delay.
						if (row[5] > 0) {
							this.captionShowing = 0;
							this.dialogShowing = 0;
							this.effectShowing = 0;
							this.choiceShowing = 0;
							this.narrationShowing = 0;
						}
						break;
					case 14: {
						int remove = row[1];
						boolean add;
						if (row[2] <= 0) {
							add = false;
						} else {
							add = true;
						}
						if (remove > 0) {
							// removeItem and addItem take the same two arguments. With both set, the
							// removal runs before the addition.
							scene.bag.removeItem(row[3], row[4]);
						}
						if (add) {
							scene.bag.addItem(row[3], row[4]);
						}
						break;
					}
					case 15:
						// Ends the script, moves the player when both coordinates are positive,
						// then loads stage row[1].
						this.markDone(row[4]);
						if (row[2] > 0 && row[3] > 0) {
							scene.placeUnit(scene.playerUnit, row[1], row[2], row[3]);
						}
						GameData.needsRefresh = 1;
						scene.loadStage(row[1]);
						break;
					case 16:
						if (row[3] > 0) {
							scene.taskTable.setState(row[3], row[4]);
						}
						// A positive row[5] writes the second status column of script row[1];
						// otherwise row[2] becomes its status.
						if (row[1] > 0) {
							if (row[5] > 0) {
								this.defs[row[1]][10] = row[5];
							} else {
								this.defs[row[1]][1] = row[2];
							}
						}
						break;
					case 17:
						if (row[1] > 0 && scene.registerId(row[1]) == 0) {
							scene.taskTable.markBusy(row[1]);
						}
						if (row[2] > 0) {
							scene.claimReward(row[2], scene.playerUnit);
							scene.removeFromQueue(row[2]);
							scene.taskTable.finish(row[2]);
							GameData.postEvent(3, row[2]);
						}
						if (row[3] > 0) {
							scene.taskTable.markAttacking(row[3]);
						}
						break;
					case 18:
						if (row[1] == 0) {
							// A row[1] of 0 only stores a delay; a row[5] of 1 resets the view and
							// releases the focus.
							this.cameraDelay = row[2];
						} else if (row[5] == 1) {
							this.cameraX = 0;
							this.cameraY = 0;
							this.cameraFocus = 0;
						} else {
							// center the view on the tile and keep it inside the map
							this.cameraFocus = 1;
							// Tiles are 48 pixels. For example, tile (10, 6) with a 480 by 320
							// view gives 480 - 240 = 240 and 288 - 160 = 128, before clamping to
							// the bounds.
							this.cameraX = row[3] * 48;
							this.cameraY = row[4] * 48;
							this.cameraX -= scene.clipRect[2] >> 1;
							this.cameraY -= scene.clipRect[3] >> 1;
							if (this.cameraX < scene.clipRect[0]) {
								this.cameraX = scene.clipRect[0];
							}
							if (this.cameraX + scene.clipRect[2] > scene.mapPixelWidth) {
								this.cameraX = scene.mapPixelWidth - scene.clipRect[2];
							}
							if (this.cameraY < scene.clipRect[1]) {
								this.cameraY = scene.clipRect[1];
							}
							if (this.cameraY + scene.clipRect[3] > scene.mapHeight) {
								this.cameraY = scene.mapHeight - scene.clipRect[3];
							}
						}
						break;
					case 19: {
						int op = row[1];
						// Operation 1 enlists or adds and 2 removes or takes. The unit defaults to
						// the player when row[5] is 0 or less.
						int unit = row[5] > 0 ? row[5] : scene.playerUnit.stats[0];
						if (row[2] > 0) {
							if (op == 1) {
								scene.enlistUnit(scene.units[unit], row[2]);
							}
							if (op == 2) {
								scene.removeUnit(scene.units[unit], row[2]);
							}
						}
						if (row[3] > 0) {
							if (op == 1) {
								scene.addPending(row[3], row[4]);
							}
							if (op == 2) {
								// Takes row[4] single entries one at a time. A count of 0 or less
								// takes none.
								for (int k = 0; k < row[4]; k += 1) {
									scene.takeFromQueue(row[3], 1);
								}
							}
						}
						break;
					}
					case 20:
						if (row[1] == 0) {
							// A 0 unit id is replaced by contactIndex and written back into
							// the table.
							row[1] = scene.contactIndex;
						}
						// the value is only read for a known comparison
						if (row[3] >= 0 && row[3] <= 3 && compare(row[3], scene.units[row[1]].stats[row[2]], row[4])) {
							// Branches land on row[5] itself, because of the increment after the
							// switch.
							this.pc = row[5] - 1;
						}
						break;
					case 21:
						if (row[1] == 0) {
							row[1] = scene.contactIndex;
						}
						// Same test as command 20, on the unit's xs array.
						if (row[3] >= 0 && row[3] <= 3 && compare(row[3], scene.units[row[1]].xs[row[2]], row[4])) {
							this.pc = row[5] - 1;
						}
						break;
					case 22:
						// Tests a unit flag entry and needs no unit object.
						if (row[3] >= 0 && row[3] <= 3 && compare(row[3], GameData.unitFlags[row[1]][row[2]], row[4])) {
							this.pc = row[5] - 1;
						}
						break;
					case 23:
						// Tests the bag count of item row[2].
						if (row[3] >= 0 && row[3] <= 3 && compare(row[3], scene.bag.countItem(row[2]), row[4])) {
							this.pc = row[5] - 1;
						}
						break;
					case 24:
						// row[1] picks the value to test. Sources 7, 11 and 13 jump on their own
						// test and ignore row[3] and row[4], and source 12 never jumps. The others
						// call compare, which is false for operators outside 0 to 3.
						switch (row[1]) {
							case 1:
								if (row[3] >= 0 && row[3] <= 3 && compare(row[3], scene.taskTable.table[row[2]][3], row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							case 2:
								if (row[3] >= 0 && row[3] <= 3 && compare(row[3], this.defs[row[2]][1], row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							case 3:
								if (row[3] >= 0 && row[3] <= 3 && compare(row[3], GameData.varBank.values[row[2]], row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							case 4: {
								int count = scene.getSlotValue(scene.playerUnit, row[2]);
								if (compare(row[3], count, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 5: {
								int value = scene.playerUnit.stats[0];
								if (compare(row[3], value, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 6: {
								int gold = scene.getGold();
								if (compare(row[3], gold, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 7:
								if (scene.playerUnit.state >= scene.playerUnit.timer) {
									this.pc = row[5] - 1;
								}
								break;
							case 8: {
								// Counts the player's state minus one, for example 3 gives 2.
								int count = scene.playerUnit.state - 1;
								if (compare(row[3], count, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 9: {
								int level = scene.getTierLevel(scene.playerUnit, row[2]);
								if (compare(row[3], level, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 10: {
								byte flag = GameData.itemFlags[row[2]];
								if (compare(row[3], flag, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 11:
								if (scene.bag.isFull()) {
									this.pc = row[5] - 1;
								}
								break;
							case 12:
								break;
							case 13:
								if (scene.playerUnit.progress >= scene.playerUnit.progressMax) {
									this.pc = row[5] - 1;
								}
								break;
							case 14: {
								int days = Calendar.day;
								if (compare(row[3], days, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							}
							case 15:
								if (row[3] >= 0 && row[3] <= 3 && compare(row[3], this.defs[row[2]][10], row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							case 16:
								if (compare(row[3], scene.currentMap, row[4])) {
									this.pc = row[5] - 1;
								}
								break;
							default:
								break;
						}
						break;
					case 25:
						// Resizes portrait, animation and effect slots to the counts in row[1] to
						// row[3].
						this.allocate(row[1], row[2], row[3]);
						break;
					case 26: {
						int sprite;
						int slot;
						// A positive row[1] takes the portrait of unit row[2], from its stats[4],
						// into slot row[1]. Otherwise slot row[3] gets spriteIds[row[4]], and a
						// row[3] of 0 or less does nothing.
						if (row[1] > 0) {
							sprite = scene.units[row[2]].stats[4];
							slot = row[1];
						} else {
							if (row[3] <= 0) {
								break;
							}
							sprite = this.spriteIds[row[4]];
							slot = row[3];
						}
						this.setSprite(slot, sprite);
						break;
					}
					case 27:
						this.skipCommand(row[1], row[2], row[3]);
						break;
					case 28:
						// The slot must lie between 1 and the effect count. The slot index also
						// becomes effectShowing, and 0 coordinates mean the screen centre.
						if (row[1] > 0 && row[1] < this.effects.length) {
							this.effectShowing = row[1];
							int x = row[3] == 0 ? UiPainter.screenWidth / 2 : row[3];
							int y = row[4] == 0 ? UiPainter.screenHeight / 2 : row[4];
							this.effects[this.effectShowing].setOffset(x, y);
							this.effects[this.effectShowing].setAnimation(row[2]);
						}
						break;
					case 29:
						if (row[1] > 0) {
							scene.relocateUnit(scene.units[row[1]], row[2]);
							scene.units[row[1]].stats[25] = row[3];
						}
						if (row[4] > 0) {
							scene.units[row[4]].stats[13] = 1;
							// Reactivates unit row[4]; units whose xs[0] is 9 only refresh their
							// sprite instead of resetting stats.
							if (scene.units[row[4]].xs[0] != 9) {
								scene.resetUnitStats(scene.units[row[4]]);
							} else {
								scene.refreshSprite(scene.units[row[4]]);
							}
						}
						break;
					case 30:
						if (row[1] > 0) {
							// A positive row[1] loads an event image and switches the backdrop on;
							// row[2] plays a sound and row[6] sets the scene title.
							this.background.loadTexture("res/evt" + String.valueOf(row[1]) + GameData.imageExt);
							this.hasBackground = 1;
							this.backdrop = 1;
						}
						if (row[2] > 0) {
							GameData.sound.playSound(row[2]);
						}
						if (row[6] > 0) {
							GameData.sceneTitle = this.texts[row[6]];
						}
						break;
					case 31: {
						int id = row[1];
						if (id >= 1 && scene.units[id] != null) {
							int field = row[3];
							int dest = row[4];
							if (dest >= 1) {
								// Copies a value into variable row[4], using the same source kinds
								// as command 8 except 3, 6, 11 and 12.
								switch (row[2]) {
									case 1:
										this.vars[dest] = scene.units[id].stats[field];
										break;
									case 2:
										this.vars[dest] = scene.units[id].xs[field];
										break;
									case 5:
										this.vars[dest] = scene.units[id].raw[field];
										break;
									case 7:
										this.vars[dest] = scene.getGold();
										break;
									case 8:
										this.vars[dest] = scene.units[id].timer;
										break;
									case 9:
										this.vars[dest] = scene.units[id].progressMax;
										break;
									case 10:
										this.vars[dest] = GameData.varBank.values[field];
										break;
									case 13:
										this.vars[dest] = GameData.unitFlags[id][field];
										break;
									case 14:
										this.vars[dest] = GameData.unitCounters[id][field];
										break;
									default:
										break;
								}
							}
						}
						break;
					}
					case 32:
						if (row[2] >= 1) {
							this.vars[row[2]] = row[1];
						}
						break;
					case 33: {
						int left = row[1];
						int right = row[3];
						int dest = row[4];
						// Integer arithmetic on variable slots. Division truncates toward zero, so
						// 7 / 2 is 3 and -7 % 2 is -1; a zero divisor throws ArithmeticException.
						switch (row[2]) {
							case 1:
								this.vars[dest] = this.vars[left] + this.vars[right];
								break;
							case 2:
								this.vars[dest] = this.vars[left] - this.vars[right];
								break;
							case 3:
								this.vars[dest] = this.vars[left] * this.vars[right];
								break;
							case 4:
								this.vars[dest] = this.vars[left] / this.vars[right];
								break;
							case 5:
								this.vars[dest] = this.vars[left] % this.vars[right];
								break;
							default:
								break;
						}
						break;
					}
					case 34: {
						int left = row[2];
						int right;
						// A row[1] of 1 compares variable row[2] with the literal row[4];
						// otherwise with variable row[4].
						if (row[1] == 1) {
							right = row[4];
						} else {
							right = this.vars[row[4]];
						}
						if (row[3] >= 0 && row[3] <= 3 && compare(row[3], this.vars[left], right)) {
							this.pc = row[5] - 1;
						}
						break;
					}
					case 35: {
						int id = row[1];
						if (id >= 1 && scene.units[id] != null) {
							int field = row[3];
							// the value operand names a variable slot; the row is a copy, so a
							// later pass over this command reads the slot again
							row = row.clone();
							row[5] = this.vars[row[5]];
							switch (row[2]) {
								case 1:
									if (row[4] == 0) {
										scene.units[id].stats[field] = row[5];
									} else if (row[4] == 1) {
										scene.units[id].stats[field] += row[5];
									} else if (row[4] == 2) {
										scene.units[id].stats[field] -= row[5];
									}
									break;
								case 2:
									if (row[4] == 0) {
										scene.units[id].xs[field] = row[5];
									} else if (row[4] == 1) {
										scene.units[id].xs[field] += row[5];
									} else if (row[4] == 2) {
										scene.units[id].xs[field] -= row[5];
									}
									// Unlike command 8, every xs change here triggers a refresh.
									scene.refreshStats(scene.units[id]);
									break;
								case 5:
									if (row[4] == 0) {
										scene.units[id].raw[field] = (byte) row[5];
									} else if (row[4] == 1) {
										scene.units[id].raw[field] += (byte) row[5];
									} else if (row[4] == 2) {
										scene.units[id].raw[field] -= (byte) row[5];
									}
									break;
								case 7:
									if (row[4] == 0) {
										scene.seedScramble(row[5]);
									} else if (row[4] == 1) {
										scene.addGold(row[5]);
									} else if (row[4] == 2) {
										scene.spend(row[5]);
									}
									break;
								case 8:
									if (row[4] == 0) {
										scene.units[id].timer = row[5];
									} else if (row[4] == 1) {
										scene.units[id].timer += row[5];
									} else if (row[4] == 2) {
										scene.units[id].timer -= row[5];
									}
									break;
								case 9:
									if (row[4] == 0) {
										scene.units[id].progressMax = row[5];
									} else if (row[4] == 1) {
										scene.units[id].progressMax += row[5];
									} else if (row[4] == 2) {
										scene.units[id].progressMax -= row[5];
									}
									break;
								case 10:
									if (row[4] == 0) {
										GameData.varBank.values[field] = row[5];
									} else if (row[4] == 1) {
										GameData.varBank.values[field] += row[5];
									} else if (row[4] == 2) {
										GameData.varBank.values[field] -= row[5];
									}
									break;
								case 11:
									if (row[4] == 0) {
										GameData.itemCounts[field][1] = row[5];
									} else if (row[4] == 1) {
										GameData.itemCounts[field][1] += row[5];
									} else if (row[4] == 2) {
										GameData.itemCounts[field][1] -= row[5];
									}
									break;
								case 12:
									if (row[4] == 0) {
										GameData.itemFlags[field] = (byte) row[5];
									} else if (row[4] == 1) {
										GameData.itemFlags[field] += (byte) row[5];
									} else if (row[4] == 2) {
										GameData.itemFlags[field] -= (byte) row[5];
									}
									break;
								case 13:
									if (row[4] == 0) {
										GameData.unitFlags[id][field] = row[5];
									} else if (row[4] == 1) {
										GameData.unitFlags[id][field] += row[5];
									} else if (row[4] == 2) {
										GameData.unitFlags[id][field] -= row[5];
									}
									break;
								case 14:
									if (row[4] == 0) {
										GameData.unitCounters[id][field] = row[5];
									} else if (row[4] == 1) {
										GameData.unitCounters[id][field] += row[5];
									} else if (row[4] == 2) {
										GameData.unitCounters[id][field] -= row[5];
									}
									break;
								default:
									break;
							}
						}
						break;
					}
					case 36:
						// Renames entry row[2] of titles (mode 1) or generalNames (mode 2) to
						// dialog line row[6].
						if (row[1] == 1) {
							GameData.titles[row[2]] = this.texts[row[6]];
						} else if (row[1] == 2) {
							GameData.generalNames[row[2]] = this.texts[row[6]];
						}
						break;
					default:
						break;
				}
				// Runs after every command, including jumps; that is why branch targets are stored
				// as target minus one.
				this.pc += 1;
			} while (repeat != 0);
		}
		return 0;
	}

	/**
	 * Returns id itself when usable, else 0. It needs a status of exactly 0, whereas the find
	 * methods also accept negative statuses.
	 */
	public int isAvailable(BattleController scene, int id) {
		if (id == 0) {
			return 0;
		} else if (this.defs[id][1] != 0) {
			return 0;
		} else if (this.canRun(scene, id) != 1) {
			return 0;
		} else {
			return id;
		}
	}

	public int findByDate(BattleController scene, int n) {
		int i = 1;
		while (i < this.defs.length) {
			// Type 3 rows keyed on n; column 9 must be 0 or differ from the player's xs[2].
			if (this.defs[i][1] <= 0 && this.defs[i][2] == 3 && this.defs[i][3] == n && (this.defs[i][9] != scene.playerUnit.xs[2] || this.defs[i][9] == 0) && this.canRun(scene, this.defs[i][0]) == 1) {
				return this.defs[i][0];
			}
			i += 1;
		}
		return 0;
	}

	public int findByCharacter(BattleController scene, int n) {
		int i = 1;
		while (i < this.defs.length) {
			// Type 2 rows keyed on n; column 9 must be 0 or equal the player's xs[2], the reverse
			// of findByDate.
			if (this.defs[i][1] <= 0 && this.defs[i][2] == 2 && this.defs[i][3] == n && (this.defs[i][9] == scene.playerUnit.xs[2] || this.defs[i][9] == 0) && this.canRun(scene, this.defs[i][0]) == 1) {
				return this.defs[i][0];
			}
			i += 1;
		}
		return 0;
	}

	public int findByFlag(BattleController scene, int n) {
		int i = 1;
		while (i < this.defs.length) {
			// Type 5 rows keyed on n, checked only through canRun.
			if (this.defs[i][1] <= 0 && this.defs[i][2] == 5 && this.defs[i][3] == n && this.canRun(scene, this.defs[i][0]) == 1) {
				return this.defs[i][0];
			}
			i += 1;
		}
		return 0;
	}

	public int findByCounter(BattleController scene, int n) {
		int i = 1;
		while (i < this.defs.length) {
			// Type 6 rows keyed on n; like the other finders it returns the first match in table
			// order.
			if (this.defs[i][1] <= 0 && this.defs[i][2] == 6 && this.defs[i][3] == n && this.canRun(scene, this.defs[i][0]) == 1) {
				return this.defs[i][0];
			}
			i += 1;
		}
		return 0;
	}
}
