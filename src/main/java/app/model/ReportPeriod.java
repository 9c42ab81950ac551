/*
 * Three report lengths, each storing its day count: 7, 14 or 30.
 */
package app.model;

public enum ReportPeriod {
    Seven(7),
    Foruteen(14),
    Thirdty(30);

    private final int days;

    private ReportPeriod(int days) {
        this.days = days;
    }
}
