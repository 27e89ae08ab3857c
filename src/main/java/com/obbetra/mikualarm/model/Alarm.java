/*
 * Holds one alarm's fields in memory and carries them between components as a Parcelable.
 * writeToParcel and CREATOR write and read the same five values in the same order (id, time,
 * label, days, enabled), so a change to one side must be made on the other. Only the id is fixed;
 * the other fields change through setters before DatabaseHelper.updateAlarm stores them.
 */
package com.obbetra.mikualarm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored alarm: the time (only its hour and minute count), a memo and the week days it rings
 * on. Day indices: 1 = Monday ... 7 = Sunday.
 */
public final class Alarm implements Parcelable {

    private final long id;
    private long time;
    private String label;
    // Index 0 is unused, so a day index reads its own slot.
    private final boolean[] days;
    private boolean isEnabled;

    public Alarm(long id, long time, String label, boolean[] days, boolean isEnabled) {
        this.id = id;
        this.time = time;
        this.label = label;
        // The array is kept as given, not copied, so setDay also writes into the caller's array.
        // It needs at least eight slots for days 1 to 7.
        this.days = days;
        this.isEnabled = isEnabled;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean getDay(int day) {
        // With an eight-slot array, a day outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return days[day];
    }

    public void setDay(int day, boolean checked) {
        days[day] = checked;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(time);
        dest.writeString(label);
        dest.writeBooleanArray(days);
        // Written as an int and read back as == 1 in createFromParcel.
        dest.writeInt(isEnabled ? 1 : 0);
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in.readLong(), in.readLong(), in.readString(), in.createBooleanArray(),
                    in.readInt() == 1);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
