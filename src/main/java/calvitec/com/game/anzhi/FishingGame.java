/*
 * Runs a timed fishing minigame in which a hook swings on a line from a fixed anchor at the top of
 * the screen. A cast pays the line out until it snags a fish, leaves the play area or slows down,
 * and then it reels back in. The owner calls start, then calls update once per tick, draw once per
 * frame and onAction for input. state goes from 1 (instructions) to 2 (swinging), then 3 (line
 * out), back to 2 when the line is reeled in, and to 4 when time runs out while swinging. Slot 0
 * of fishData is never a fish: fishes[0] draws the background, and hookedIndex 0 means nothing is
 * hooked.
 */
package calvitec.com.game.anzhi;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;

import app.gfx.AnimationData;
import app.gfx.Animator;
import app.gfx.UiPainter;

class FishingGame {
	private static int SLOT_COUNT = 20;
	private static int BASE_LENGTH = 20;
	private static int CAST_VELOCITY = 15;
	private static int MIN_VELOCITY = -5;
	private static int STEP_INTERVAL = 5;
	private static int BUCKET_COUNT = 10;
	/**
	 * Kinds are picked uniformly by spawnFish, and a pick of 0 ends that spawn pass, so 7 of the
	 * 28 entries act as a pause; the picked kind also indexes FISH_SPEEDS.
	 */
	private static int[] FISH_KIND_TABLE = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 7,
			7, 8};
	/**
	 * Play area as x, y, width, height, filled by start; it is static, so every instance shares
	 * it.
	 */
	private static int[] BOUNDS = {0, 0, 0, 0};
	private static int[] FISH_SPEEDS = {2, 3, 4, 5, 6, 7, 8, 9, 2, 2, 2, 2, 2, 2};
	public int timeLeft;
	public int catchCount;
	private int state;
	private int waveX;
	private int scrollX;
	// Per slot: [0] kind, [1] x, [2] y, [3..6] hit box offset and size,
	// [7] 0 free / 1 swimming / 2 hooked, [8] direction, [9] speed
	private int[][] fishData;
	private int anchorX;
	private int anchorY;
	private int hookX;
	private int hookY;
	private int angle;
	private int lineLength;
	private int velocity;
	private int stepTimer;
	private AnimationData atlas;
	private int spawnTimer;
	private int hookedIndex;
	/**
	 * Gates tryCatchFish; it is cleared once velocity turns negative, after a snag, or when the
	 * hook leaves the play area, so fish are caught only while the line pays out.
	 */
	private boolean lineActive;
	private int swingDown;
	private Texture sheet;
	private Animator[] fishes;
	public int[] caughtByKind;
	private Sprite barSprite;
	private Sprite hookSprite;
	private Sprite lineSprite;

	FishingGame() {
		state = 0;
		atlas = null;
		spawnTimer = 0;
		hookedIndex = 0;
		lineActive = true;
		swingDown = 0;
		sheet = UiPainter.loadTexture((new StringBuilder()).append("res/fishing").append(GameData.imageExt).toString());
		atlas = new AnimationData();
		atlas.setTexture(0, sheet);
		atlas.load("res/fishing.anu");
		fishes = new Animator[SLOT_COUNT];
		for (int i = 0; i < SLOT_COUNT; i++) {
			fishes[i] = new Animator(atlas);
		}

		caughtByKind = new int[BUCKET_COUNT];
		state = 0;
		barSprite = new Sprite(sheet, 0, 482, 489, 30);
		hookSprite = new Sprite(sheet, 162, 302, 24, 17);
		lineSprite = new Sprite(sheet, 0, 480, 512, 2);
		hookSprite.setOrigin(0.0F, 8F);
	}

	/**
	 * Action 0 means swimming and 1 means hooked: kinds 2 to 9 use animations 2k-2 and 2k-1 (kind
	 * 4 uses 6 and 7), kind 1 always uses 1, and any other kind falls back to 0.
	 */
	private void setFishAction(int slot, int action) {
		switch (fishData[slot][0]) {
			case 1:
				fishes[slot].setAnimation(1);
				return;

			case 2:
				if (action == 0)
					fishes[slot].setAnimation(2);
				if (action == 1)
					fishes[slot].setAnimation(3);
				return;

			case 3:
				if (action == 0)
					fishes[slot].setAnimation(4);
				if (action == 1)
					fishes[slot].setAnimation(5);
				return;

			case 4:
				if (action == 0)
					fishes[slot].setAnimation(6);
				if (action == 1)
					fishes[slot].setAnimation(7);
				return;

			case 5:
				if (action == 0)
					fishes[slot].setAnimation(8);
				if (action == 1)
					fishes[slot].setAnimation(9);
				return;

			case 6:
				if (action == 0)
					fishes[slot].setAnimation(10);
				if (action == 1)
					fishes[slot].setAnimation(11);
				return;

			case 7:
				if (action == 0)
					fishes[slot].setAnimation(12);
				if (action == 1)
					fishes[slot].setAnimation(13);
				return;

			case 8:
				if (action == 0)
					fishes[slot].setAnimation(14);
				if (action == 1)
					fishes[slot].setAnimation(15);
				return;

			case 9:
				if (action == 0)
					fishes[slot].setAnimation(16);
				if (action == 1)
					fishes[slot].setAnimation(17);
				return;
		}
		fishes[slot].setAnimation(0);
	}

	/**
	 * Acts only on every 30th call. A pass fills free slots from 1 upward until a pick of 0 ends
	 * it, so several fish can appear at once. Direction 0 starts 50 to 200 px left of the area and
	 * 1 starts as far right. Depth grows with kind: kind 3 gets y = 120 + 50 + 40 + 0..29, that is
	 * 210 to 239. The hit box is read from frame 0 after the animation is set.
	 */
	private void spawnFish() {
		spawnTimer++;
		if (spawnTimer < 30) {
			return;
		}
		spawnTimer = 0;
		for (int i = 1; i < SLOT_COUNT; i++) {
			if (hookedIndex == i) {
				continue;
			}
			if (fishData[i][0] == 0 && fishData[i][7] == 0) {
				int pick = UiPainter.randomBelow(FISH_KIND_TABLE.length);
				if (FISH_KIND_TABLE[pick] == 0) {
					return;
				}
				fishData[i][0] = FISH_KIND_TABLE[pick];
				fishData[i][8] = UiPainter.randomBelow(2);
				fishData[i][1] = 50 + UiPainter.randomBelow(6) * 30;
				if (fishData[i][8] == 0) {
					fishData[i][1] = BOUNDS[0] - fishData[i][1];
				} else {
					fishData[i][1] = fishData[i][1] + (BOUNDS[0] + BOUNDS[2]);
				}
				fishData[i][2] = fishData[i][0] * 40 + BOUNDS[1] + 40 + UiPainter.randomBelow(30);
				fishData[i][9] = FISH_SPEEDS[FISH_KIND_TABLE[pick]];
				fishes[i].setOffset(fishData[i][1], fishData[i][2]);
				setFishAction(i, 0);
				fishData[i][3] = fishes[i].getX(0);
				fishData[i][4] = fishes[i].getY(0);
				fishData[i][5] = fishes[i].getWidth(0);
				fishData[i][6] = fishes[i].getHeight(0);
				fishData[i][7] = 1;
			}
		}

	}

	/**
	 * Places the hook lineLength along angle from the anchor; the >> 8 divides each product by
	 * 256.
	 */
	private void updateHook() {
		hookX = (lineLength * UiPainter.cosLookup(angle)) >> 8;
		hookY = (lineLength * UiPainter.sinLookup(angle)) >> 8;
		hookX += anchorX;
		hookY += anchorY;
	}

	/**
	 * The hit box test excludes every edge, and only the first matching slot counts. A kind-1 fish
	 * returns true without being hooked, so update still stops the line but nothing is tallied; a
	 * higher kind is marked hooked (7 = 2), which stops it swimming.
	 */
	private boolean tryCatchFish() {
		if (!lineActive) {
			return false;
		}
		for (int i = 1; i < SLOT_COUNT; i++) {
			if (fishData[i][0] == 0 || fishData[i][7] != 1) {
				continue;
			}
			int left = fishData[i][1] + fishData[i][3];
			int right = left + fishData[i][5];
			int top = fishData[i][2] + fishData[i][4];
			int bottom = top + fishData[i][6];
			if (hookX <= left || hookX >= right || hookY <= top || hookY >= bottom) {
				continue;
			}
			if (fishData[i][0] > 1) {
				hookedIndex = i;
				setFishAction(i, 1);
				fishData[i][7] = 2;
				catchCount++;
				caughtByKind[fishData[i][0]]++;
			}
			return true;
		}
		return false;
	}

	/**
	 * The hooked fish is drawn 20 px below the hook, not at its own position. start must run
	 * first, because fishData is only allocated there.
	 */
	public void draw() {
		int centerX = UiPainter.screenWidth / 2;
		int centerY = UiPainter.screenHeight / 2;
		fishes[0].setAnimation(0);
		fishes[0].setOffset(centerX, centerY);
		fishes[0].draw(UiPainter.batch, 0, 0);
		for (int slot = 1; slot < SLOT_COUNT; slot++) {
			if (fishData[slot][0] == 0 || fishData[slot][7] == 0) {
				continue;
			}
			if (fishData[slot][8] == 0) {
				fishes[slot].setFlipMode(0);
			} else {
				fishes[slot].setFlipMode(1);
			}
			if (slot != hookedIndex) {
				fishes[slot].setOffset(fishData[slot][1], fishData[slot][2]);
			} else {
				fishes[slot].setOffset(hookX, hookY + 20);
			}
			fishes[slot].draw(UiPainter.batch, 0, 0);
		}

		// Each strip is drawn at four offsets of its own width, so it keeps covering the area
		// around scrollX and waveX as they wrap from screen width back to 0.
		int barWidth = (int) barSprite.getWidth();
		UiPainter.drawSprite(barSprite, scrollX - barWidth, 40);
		UiPainter.drawSprite(barSprite, scrollX - barWidth * 2, 40);
		UiPainter.drawSprite(barSprite, scrollX, 40);
		UiPainter.drawSprite(barSprite, scrollX + barWidth, 40);
		UiPainter.drawSprite(barSprite, waveX - barWidth, 50);
		UiPainter.drawSprite(barSprite, waveX - barWidth * 2, 50);
		UiPainter.drawSprite(barSprite, waveX, 50);
		UiPainter.drawSprite(barSprite, waveX + barWidth, 50);
		lineSprite.setSize(lineLength, 2.0F);
		lineSprite.setOrigin(0.0F, 0.0F);
		lineSprite.setRotation(-angle + 180);
		UiPainter.drawSprite(lineSprite, hookX, hookY);
		// Shown time is timeLeft / 20, so level 1 starts at 1500 and shows 75; only kinds 3 to 8
		// have counters.
		UiPainter.drawNumber(3, centerX - 352, centerY - 227, timeLeft / 20, 0);
		UiPainter.drawNumber(0, centerX + 73, centerY - 213, caughtByKind[3], 0);
		UiPainter.drawNumber(0, centerX + 130, centerY - 213, caughtByKind[4], 0);
		UiPainter.drawNumber(0, centerX + 177, centerY - 213, caughtByKind[5], 0);
		UiPainter.drawNumber(0, centerX + 235, centerY - 213, caughtByKind[6], 0);
		UiPainter.drawNumber(0, centerX + 306, centerY - 213, caughtByKind[7], 0);
		UiPainter.drawNumber(0, centerX + 358, centerY - 213, caughtByKind[8], 0);
		if (state == 1) {
			UiPainter.drawPanel(centerX - 150, centerY - 100, 300, 200);
			UiPainter.drawWrappedText(
					"鱼钩会自行摆动，点击屏幕下钩。乌龟会阻挡鱼钩，请避开！&点击屏幕开始钓鱼！", centerX - 130,
					centerY - 80, 260, 160, 0, 1);
		}
	}

	/**
	 * Time is 1200 plus 300 per level. The hook hangs from the anchor at angle 90 at minimum
	 * length, and all fish slots are emptied. state stays at 1, so update does nothing until
	 * onAction(5).
	 */
	public void start(int level) {
		state = 1;
		timeLeft = level * 300 + 1200;
		for (int j = 0; j < caughtByKind.length; j++) {
			caughtByKind[j] = 0;
		}

		anchorX = hookX = UiPainter.screenWidth / 2;
		anchorY = hookY = 10;
		angle = 90;
		lineLength = BASE_LENGTH;
		fishData = new int[SLOT_COUNT][10];
		BOUNDS[0] = 0;
		BOUNDS[1] = 50;
		BOUNDS[2] = UiPainter.screenWidth;
		BOUNDS[3] = UiPainter.screenHeight - 50;
		hookedIndex = 0;
		catchCount = 0;
		updateHook();
	}

	/**
	 * Returns 1 only on the tick the round ends, otherwise 0. Time can only end the round while
	 * swinging, so a cast in progress is reeled in first. Exceptions are printed and swallowed.
	 */
	public int update() {
		try {
			if (state < 2) {
				return 0;
			}
			if (timeLeft == 0 && state == 2) {
				state = 4;
				UiPainter.showTitle("钓鱼结束");
				return 1;
			}
			if (state > 1) {
				timeLeft--;
				if (timeLeft < 0) {
					timeLeft = 0;
				}
			}
			waveX += 4;
			if (waveX > UiPainter.screenWidth) {
				waveX = 0;
			}
			scrollX++;
			if (scrollX > UiPainter.screenWidth) {
				scrollX = 0;
			}
			for (int i = 1; i < SLOT_COUNT; i++) {
				if (fishData[i][0] == 0 || fishData[i][7] == 0) {
					continue;
				}
				// Swimming fish are freed once 50 px past the right edge or past x = -40; hooked
				// fish stay put.
				if (fishData[i][7] == 1) {
					if (fishData[i][8] == 0) {
						fishData[i][1] += fishData[i][9];
						if (fishData[i][1] > BOUNDS[0] + BOUNDS[2] + 50) {
							fishData[i][7] = 0;
							fishData[i][0] = 0;
						}
					} else {
						fishData[i][1] -= fishData[i][9];
						if (fishData[i][1] < -40) {
							fishData[i][7] = 0;
							fishData[i][0] = 0;
						}
					}
				}
				if (fishData[i][7] == 1) {
					fishes[i].reset();
				}
			}

			spawnFish();
			// The sweep between 30 and 150 in steps of 5 takes 24 ticks each way.
			if (state == 2) {
				if (swingDown == 0) {
					angle += 5;
					if (angle > 150) {
						angle = 150;
						swingDown = 1;
					}
				} else {
					angle -= 5;
					if (angle < 30) {
						angle = 30;
						swingDown = 0;
					}
				}
				updateHook();
			}
			// Every STEP_INTERVAL ticks velocity drops by 1, down to -5. Starting from 15, 16
			// drops (about 80 ticks) make it negative; from then on the line cannot catch and
			// reels in at up to 5 per tick. A snag or leaving the area zeroes velocity, and the
			// next drop starts the return.
			if (state == 3) {
				if (--stepTimer < 1) {
					stepTimer = STEP_INTERVAL;
					velocity--;
					if (velocity < MIN_VELOCITY) {
						velocity = MIN_VELOCITY;
					}
					if (velocity < 0) {
						lineActive = false;
					}
				}
				if (tryCatchFish()) {
					lineActive = false;
					velocity = 0;
				}
				lineLength += velocity;
				// A hooked fish is removed here; its catch was already counted in tryCatchFish.
				if (lineLength < BASE_LENGTH) {
					lineLength = BASE_LENGTH;
					state = 2;
					if (hookedIndex > 0) {
						fishData[hookedIndex][0] = 0;
						fishData[hookedIndex][7] = 0;
						hookedIndex = 0;
					}
				}
				updateHook();
				if (hookX < BOUNDS[0] || hookX > BOUNDS[0] + BOUNDS[2] || hookY > BOUNDS[1] + BOUNDS[3]) {
					lineActive = false;
					velocity = 0;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * Actions 1 and 2 nudge the angle within 0 to 180 while swinging; the next update pulls the
	 * angle back into 30..150. Action 5 dismisses the instructions or casts. Anything else returns
	 * 0.
	 */
	public int onAction(int action) {
		switch (action) {
			case 1:
				if (state == 2) {
					angle += 5;
					if (angle > 180) {
						angle = 180;
					}
					updateHook();
					return 4;
				}
				break;

			case 2:
				if (state == 2) {
					angle -= 5;
					if (angle < 0) {
						angle = 0;
					}
					updateHook();
					return 3;
				}
				break;

			case 5:
				if (state == 1) {
					state = 2;
					return 2;
				}
				if (state == 2) {
					velocity = CAST_VELOCITY;
					stepTimer = STEP_INTERVAL;
					lineActive = true;
					state = 3;
					return 1;
				}
				break;
		}
		return 0;
	}
}
