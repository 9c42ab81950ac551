/*
 * Nine times of day in daily order, each carrying a slot id from 1 to 9 returned by getSlotId.
 */
package app.model;

public enum DailyTimeSlot {
    Morning(1),
    BeforeBreakfast(2),
    AfterBreakfast(3),
    BeforeLaunch(4),
    AfterLaunch(5),
    BeforeDinner(6),
    AfterDinner(7),
    BedTime(8),
    Midnight(9);

    private final int slot;

    private DailyTimeSlot(int slot) {
        this.slot = slot;
    }

    public int getSlotId() {
        return slot;
    }
}
