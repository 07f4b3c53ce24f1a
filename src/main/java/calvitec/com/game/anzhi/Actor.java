/*
 * A plain data record for one unit, holding combat numbers, script progress, drawing handles and a
 * set of lookup arrays, with no methods of its own. Every field is public and starts at zero or
 * null until other code fills it.
 */
package calvitec.com.game.anzhi;

import app.gfx.Animator;

class Actor {
    public int hp;
    public int maxHp;
    public int timer;
    public int attack;
    public int defense;
    public int speed;
    public int state;
    public int zIndex;
    public int gold;
    public int range;
    public int exp;
    public int[] frames;
    /**
     * This uses mixed bracket syntax, so the declared type is int[][], an array of int rows.
     */
    public int[] paths[];
    public int[] stats = null;
    public Animator sprite = null;
    public int[] xs = null;
    public int[] ys = null;
    public int[] hits = null;
    public Spawner spawner = null;
    public Actor[] children = null;
    public byte[] raw = null;
    public int[] keys = null;
    public int[] values = null;
    public int[] counts = null;
    public int[] offsets = null;
    public int[] widths = null;
    public int[] heights = null;
    public int[][] tables = null;
    public int[] cols = null;
    public int[] rows = null;
    public int[] colors = null;
    public int[][] grid = null;
    public Animator shadow = null;
    public Animator icon = null;
    // progressMax is set by scripts (commands 8, 35) and read by 31; command 24 tests progress against it
    public int progress;
    public int progressMax;
    // moves a general may make, set by BattleController.refreshStats
    public int moveRange;
}
