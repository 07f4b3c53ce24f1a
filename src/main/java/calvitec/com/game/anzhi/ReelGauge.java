/*
 * Runs a timing test over up to five bars. For the active segment, a first advance starts a marker
 * sweeping, a second makes it coast, and update moves it each tick and judges where it stops. A
 * stop inside one of that segment's zones passes it. update returns 1 for a miss, 2 for the next
 * segment and 3 when all are done or once for pendingEvent; otherwise it returns 0.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;

class ReelGauge {
	public int segmentCount;
	public int tightness;
	public int itemId;
	public int itemCount;
	/**
	 * Per segment: 0 idle, 1 sweeping, 2 coasting, 3 missed, 4 passed.
	 */
	public int[] segmentStates;
	public int[] segmentProgress;
	public int activeSegment;
	public int ticksLeft;
	public int maxProgress;
	public boolean pendingEvent;
	/**
	 * Per segment, up to three [start, end] ranges on the 0..300 bar; update and draw skip a pair
	 * only when both values are 0.
	 */
	public int[][][] zones;

	ReelGauge() {
		segmentCount = 1;
		tightness = 0;
		itemId = 0;
		itemCount = 0;
		segmentStates = (new int[] {0, 0, 0, 0, 0} );
		segmentProgress = (new int[] {0, 0, 0, 0, 0} );
		activeSegment = 0;
		ticksLeft = 0;
		maxProgress = 300;
		pendingEvent = false;
		zones = (new int[][][] { { {160, 190}, {0, 0}, {0, 0}}, {{30, 60}, {250, 280}, {0, 0}}, {{80, 100}, {210, 230}, {0, 0}},
				{{50, 60}, {180, 190}, {260, 267}}, {{70, 76}, {0, 0}, {0, 0}}});
	}

	/**
	 * A missed or passed segment ignores further calls.
	 */
	public void advance() {
		if (segmentStates[activeSegment] == 0) {
			segmentStates[activeSegment] = 1;
			ticksLeft = 32;
		} else if (segmentStates[activeSegment] == 1) {
			segmentStates[activeSegment] = 2;
		}
	}

	/**
	 * Both caps keep indexes within the five-element arrays. Level 3 gives a spread of 6, so the
	 * first zone becomes 154 to 196. ticksLeft is not reset here.
	 */
	public void reset(int item, int amount, int count, int level) {
		itemId = item;
		itemCount = amount;
		segmentCount = count;
		if (segmentCount > 5) {
			segmentCount = 5;
		}
		tightness = level;
		if (tightness > 5) {
			tightness = 5;
		}
		segmentStates[0] = 0;
		segmentStates[1] = 0;
		segmentStates[2] = 0;
		segmentStates[3] = 0;
		segmentStates[4] = 0;
		segmentProgress[0] = 0;
		segmentProgress[1] = 0;
		segmentProgress[2] = 0;
		segmentProgress[3] = 0;
		segmentProgress[4] = 0;
		activeSegment = 0;
		// Zones widen by the requested level, not the capped tightness
		int spread = level * 2;
		zones = (new int[][][] { { {160 - spread, 190 + spread}, {0, 0}, {0, 0}}, {{30 - spread, 60 + spread}, {250 - spread, 280 + spread}, {0, 0}},
				{{80 - spread, 100 + spread}, {210 - spread, 230 + spread}, {0, 0}},
				{{50 - spread, 60 + spread}, {180 - spread, 190 + spread}, {260 - spread, 267 + spread}},
				{{70 - spread, 76 + spread}, {0, 0}, {0, 0}}});
		pendingEvent = false;
	}

	public void draw(MenuAnimation menu) {
		int centerX = UiPainter.screenWidth / 2;
		int centerY = UiPainter.screenHeight / 2;
		int[][] layout = menu.sprites[29].cells;
		menu.menuItems[1].setAnimation(29);
		menu.menuItems[1].setOffset(centerX, centerY);
		menu.menuItems[1].start();
		menu.menuItems[1].draw(UiPainter.batch, 0, 0);
		UiPainter.drawNumberPair(layout[5][0], layout[5][1], activeSegment, segmentCount);
		UiPainter.drawWrappedText(GameData.reelHint, layout[6][0], layout[6][1], layout[6][2], layout[6][3], 0, 1);
		for (int k = 0; k < segmentCount; k++) {
			UiPainter.drawTextureRegion(UiPainter.utilSheet, 0, 304, 307, 30, layout[k][0], layout[k][1]);
			for (int l = 0; l < 3; l++) {
				if (zones[k][l][0] != 0 || zones[k][l][1] != 0) {
					UiPainter.drawTextureRegion(UiPainter.utilSheet, 5, 281, zones[k][l][1] - zones[k][l][0], 21,
							(layout[k][0] + 4) + zones[k][l][0], layout[k][1] + 4);
				}
			}

		}

		// The marker sits at the active bar's left edge plus its progress, minus 1.
		UiPainter.drawTextureRegion(UiPainter.utilSheet, 313, 300, 3, 34, layout[activeSegment][0]
				+ segmentProgress[activeSegment] - 1, layout[activeSegment][1] - 2);
	}

	/**
	 * While sweeping, ticksLeft stays 32, so the marker moves 8 per tick and drops 300 once past
	 * it. While coasting, ticksLeft falls by 1 each tick, so the steps shrink from 8 to 0 and the
	 * marker travels 4 × (1 + … + 7) + 8 = 120 more. Zone ends count as inside. After judging,
	 * ticksLeft is 0, so update returns 0 until advance starts the next segment.
	 */
	public int update() {
		if (ticksLeft < 1) {
			return 0;
		}
		if (pendingEvent) {
			pendingEvent = false;
			return 3;
		}
		if (segmentStates[activeSegment] == 1) {
			segmentProgress[activeSegment] += ticksLeft >> 2;
			if (segmentProgress[activeSegment] > maxProgress) {
				segmentProgress[activeSegment] -= maxProgress;
			}
		} else if (segmentStates[activeSegment] == 2) {
			segmentProgress[activeSegment] += ticksLeft >> 2;
			if (segmentProgress[activeSegment] > maxProgress) {
				segmentProgress[activeSegment] -= maxProgress;
			}
			ticksLeft--;
			if (ticksLeft == 0) {
				segmentStates[activeSegment] = 3;
				for (int j = 0; j < 3; j++) {
					if (zones[activeSegment][j][0] == 0 && zones[activeSegment][j][1] == 0) {
						continue;
					}
					if (segmentProgress[activeSegment] >= zones[activeSegment][j][0]
							&& segmentProgress[activeSegment] <= zones[activeSegment][j][1]) {
						segmentStates[activeSegment] = 4;
						if (activeSegment == segmentCount - 1) {
							return 3;
						} else {
							activeSegment++;
							return 2;
						}
					}
				}

				return 1;
			}
		}
		return 0;
	}
}
