/*
 * Keeps a single global game date in static fields and advances it: addProgress rolls into a tick
 * at 100, three ticks make a day, and days roll over into months and years using the daysInMonth
 * table.
 */
package calvitec.com.game.anzhi;

/**
 * Calendar.
 */
class Calendar {
    /**
     * Indexed directly by month from 1 to 12, so entry 0 goes unused while month stays in that
     * range; February always has 28 days.
     */
    public static int[] daysInMonth = { 90, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public static int year;
    public static int day;
    public static int month;
    public static int tick;
    public static int progress;

    /**
     * Packs year and month into one int, with months 10 to 12 all mapped to 9; for example, year 3
     * and month 11 give 39.
     */
    public static int dateKey() {
          if(month<10)  return year*10+month;
          else return year*10+9;

    }

    public static void advanceDays(int days) {
        if (days > 1) {

            for (int j = 0; j < days; j++) {
                nextDay();
            }
        } else
            nextDay();
    }

    public static void setDate(int year, int month, int day, int tick) {
        Calendar.year = year;
        Calendar.month = month;
        Calendar.day = day;
        Calendar.tick = tick;
        Calendar.progress = 0;
    }

    public static void nextDay() {
        day++;
        if (day > daysInMonth[month]) {
            day = 1;
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
        }
    }

    public static void stepTicks(int ticks) {
        if (ticks > 1) {
            for (int j = 0; j < ticks; j++) {
                stepTick();
            }
        } else
            stepTick();
    }

    public static void stepTick() {

        tick++;
        if (tick > 2) {
            tick = 0;
            nextDay();
        }
    }

    public static void addProgress(int amount) {
        progress += amount;
        if (progress >= 100) {
            progress = 0;
            stepTick();
        }
    }
}
