/*
 * Runs a spinning pick over 24 item ids. configure chooses the sequence, the first start call sets
 * the marker moving, and a later call sets a stopping goal. tick, called repeatedly, steps and
 * slows the marker until it stops; draw shows the grid with the marker framed, and currentValue
 * returns the id under it.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class FishingRound {
	private static int[] SPEED_TABLE = {10, 8, 12, 0, 8, 10, 9, 11, 9, 8, 7, 8, 7, 11, 7, 7, 8, 7, 9, 10, 7, 8, 9, 0};
	private static int[] KIND_TABLE = {2, 6, 0, 5, 2, 3, 4, 1, 3, 2, 1, 2, 4, 2, 1, 3, 1, 4, 1, 3, 5, 1, 0, 2};
	/**
	 * buildSequence shuffles this array in place, so its order carries over between calls;
	 * repeated ids are more likely to be drawn.
	 */
	private static int[] FISH_POOL = {25, 26, 27, 28, 29, 25, 26, 27, 28, 29, 25, 26, 27, 28, 29, 25, 26, 27, 28, 29,
			83, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 25, 26, 27, 28, 29, 54, 55, 56,
			57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 25, 26, 27, 28, 29, 82, 83};
	public int[] sequence;
	private int index;
	public int mode;
	public int difficulty;
	public int current;
	public int progress;
	public int goal;
	public int elapsed;
	private int tickCount;
	private int tickPeriod;

	FishingRound() {
		index = 0;
	}

	public void buildSequence() {
		int[] picked = new int[24];
		for (int i = 0; i < 128; i++) {
			int j = UiPainter.randomBelow(FISH_POOL.length);
			int k = UiPainter.randomBelow(FISH_POOL.length);
			int held = FISH_POOL[j];
			FISH_POOL[j] = FISH_POOL[k];
			FISH_POOL[k] = held;
		}

		for (int j = 0; j < 24; j++) {
			picked[j] = FISH_POOL[j];
		}

		sequence = picked;
		current = sequence[0];
	}

	/**
	 * Any mode other than 1, 2 or 3 keeps the previous sequence. Every counter is reset, so the
	 * marker sits on cell 0 until start.
	 */
	public void configure(int newMode, int level) {
		difficulty = level;
		mode = newMode;
		if (newMode == 1) {
			sequence = SPEED_TABLE;
		} else if (newMode == 2) {
			sequence = KIND_TABLE;
		} else if (newMode == 3) {
			buildSequence();
		}
		index = 0;
		goal = 0;
		elapsed = 0;
		tickCount = 0;
		tickPeriod = 1;
		progress = 0;
		current = sequence[0];
	}

	public void draw(MenuAnimation menu) {
		int centerX = UiPainter.screenWidth / 2;
		int centerY = UiPainter.screenHeight / 2;
		int[][] layout = menu.sprites[28].cells;
		menu.menuItems[1].setAnimation(28);
		menu.menuItems[1].setOffset(centerX, centerY);
		menu.menuItems[1].start();
		menu.menuItems[1].draw(UiPainter.batch, 0, 0);
		for (int cell = 0; cell < 24; cell++) {
			// Zero entries, as in SPEED_TABLE, leave their cell empty.
			if (sequence[cell] > 0) {
				GameApp.screen.drawIcon(sequence[cell], layout[cell][0], layout[cell][1]);
			}
			if (cell == index) {
				UiPainter.drawFrame(layout[cell][0], layout[cell][1], 48, 48);
			}
		}

		if (elapsed == 0) {
			UiPainter.drawText("开始", layout[24][0] + 40, layout[24][1] + 10);
		} else if (elapsed > 30 && goal == 0) {
			UiPainter.drawText("停止", layout[24][0] + 40, layout[24][1] + 10);
		}
		UiPainter.drawWrappedText(UiPainter.statusText, layout[26][0], layout[26][1], layout[26][2], layout[26][3], 0, 1);
		UiPainter.drawText(GameData.itemNames[current], layout[26][0], (layout[26][1] + layout[26][3]) - 22);
	}

	public int currentValue() {
		return sequence[index];
	}

	/**
	 * Calls between the first one and step 30 do nothing, and so do calls after a goal exists.
	 */
	public void start() {
		if (elapsed == 0) {
			elapsed = 1;
		} else if (elapsed > 30 && goal == 0) {
			goal = UiPainter.randomRange(17, 25);
		}
	}

	/**
	 * Acts only on every tickPeriod-th call. Once a goal exists, each step lengthens the period:
	 * after 8 steps it is 3 calls and after 20 it is 6. On reaching the goal it returns 1 before
	 * moving, so index stays on the chosen cell.
	 */
	public int tick() {
		tickCount++;
		if (tickCount < tickPeriod) {
			return 0;
		}
		tickCount = 0;
		if (goal > 0) {
			progress++;
			tickPeriod = progress / 4 + 1;
			if (progress >= goal) {
				return 1;
			}
		}
		if (elapsed > 0) {
			index++;
			if (index > 23) {
				index = 0;
			}
			elapsed++;
			current = sequence[index];
			GameData.sound.playSound(36);
		}
		return 0;
	}
}
