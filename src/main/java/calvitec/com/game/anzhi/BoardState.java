/*
 * Holds two bare int grids, the cells and a separate copy.
 */
package calvitec.com.game.anzhi;

class BoardState {
    public int[][] cells;
    public int[][] cellsCopy;
}
