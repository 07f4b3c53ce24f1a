/*
 * Checks that the static Calendar rolls days into months (31 days in January, 28 in February) and
 * rolls December 31 into the next year. It also checks that ticks roll into days and progress into
 * ticks. Every call changes the same static state, so each assertion depends on the calls before
 * it.
 */
package calvitec.com.game.anzhi;

import static org.junit.Assert.*;

import org.junit.Test;

public class CalendarTest {
    @Test
    public void daysRollOverIntoMonthsAndYears() {
        Calendar.setDate(1, 1, 30, 0);
        Calendar.nextDay();
        assertEquals(31, Calendar.day);
        Calendar.nextDay();
        assertEquals(2, Calendar.month);
        assertEquals(1, Calendar.day);
        Calendar.advanceDays(28);
        assertEquals(3, Calendar.month);
        assertEquals(1, Calendar.day);

        Calendar.setDate(1, 12, 31, 0);
        Calendar.advanceDays(0);
        assertEquals(2, Calendar.year);
        assertEquals(1, Calendar.month);
        assertEquals(1, Calendar.day);

        // three ticks make a day; 100 progress makes a tick
        Calendar.stepTicks(3);
        assertEquals(2, Calendar.day);
        assertEquals(0, Calendar.tick);
        // 95 plus 10 passes 100 once: the tick goes from 0 to 1, and progress ends at 0, so the 5
        // over is not carried.
        Calendar.addProgress(95);
        Calendar.addProgress(10);
        assertEquals(1, Calendar.tick);
        assertEquals(0, Calendar.progress);
    }
}
