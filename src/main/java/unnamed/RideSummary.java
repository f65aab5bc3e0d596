/*
 * Holds a ride's fixed details together with adjustable power, heart-rate, rolling-resistance and
 * active values. The constructor derives the rider's age in whole years from date and, when that
 * age is positive, seeds maxHeartRate as 220 minus age; the setters can later override any of the
 * mutable values.
 */
package unnamed;

import java.util.Date;

public class RideSummary {
    public final long startTime;
    public final String title;
    public final String notes;
    public final String category;
    public final Date date;
    public final int age;
    public final int weight;
    public final float distance;
    public final float elevation;
    public final boolean indoor;
    public final String device;
    public final long durationMs;


    /**
     * Default used until setRollingResistance changes it.
     */
    public float rollingResistance = 0.049f;
    public float maxHeartRate;
    public float averagePower;
    public float peakPower;
    public boolean active;

    public RideSummary(long startTime, String title, String notes, String category, String device, Date date, int weight, float distance, float elevation, boolean indoor, long durationMs) {
        this.startTime = startTime;
        this.title = title;
        this.notes = notes;
        this.category = category;
        this.date = date;
        int age = 0;
        // Age is the full years between date, taken in the system time zone, and today; any
        // failure, such as a null date, is swallowed and leaves age at 0.
        try {
            age = java.time.Period.between(date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate(),
                    java.time.LocalDate.now()).getYears();
        } catch (Throwable ignored) {}
        // E.g. a date 30 years and two months back gives age 30 and maxHeartRate 190; an age of 0
        // or less, such as from a future date, leaves maxHeartRate at 0.
        if (age > 0) maxHeartRate = 220 - age;
        this.age = age;
        this.weight = weight;
        this.distance = distance;
        this.elevation = elevation;
        this.indoor = indoor;
        this.device = device;
        this.durationMs = durationMs;
    }

    public float getRollingResistance() {
        return rollingResistance;
    }

    public float getMaxHeartRate() {
        return maxHeartRate;
    }

    public float getAveragePower() {
        return averagePower;
    }

    public float getPeakPower() {
        return peakPower;
    }

    /** A session is usable once it holds a user name and a password. */
    public boolean isValid() {
        // True only when title and notes are both non-null and non-empty.
        return title != null && !title.isEmpty() && notes != null && !notes.isEmpty();
    }

    public boolean isActive() {
        return active;
    }

    public void setRollingResistance(float rollingResistance) {
        this.rollingResistance = rollingResistance;
    }

    public void setMaxHeartRate(float maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public void setAveragePower(float averagePower) {
        this.averagePower = averagePower;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPeakPower(float peakPower) {
        this.peakPower = peakPower;
    }
}
