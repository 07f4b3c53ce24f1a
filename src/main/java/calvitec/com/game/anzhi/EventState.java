package calvitec.com.game.anzhi;

/**
 * A saved group of game-wide flags, counters, unlocked marks and script values.
 */
class EventState {
    public int[] flags = new int[32];
    public int[] counters = new int[32];
    public int[] unlocked = new int[32];
    public int[] values = new int[100];
}
