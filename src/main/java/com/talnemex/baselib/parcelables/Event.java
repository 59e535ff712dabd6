/*
 * Pairs a condition, given as a type code and a string, with an optional Action, and parcels all
 * three. The action is written with writeParcelableItem, as Action's tag or the null marker
 * followed by its fields, and read back through readParcelableItem with Action.CREATOR. Equality
 * and hashing rely on Action's own, so two events whose actions differ only in delay compare
 * equal.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;

public class Event extends BaseItem {

    public static final int TYPE = 8;

    public static final int TYPE_NONE = -1;
    public static final int TYPE_URL_PATTERN = 0;
    public static final int TYPE_LIFECYCLE = 1;
    public static final int TYPE_CONTENT_PATTERN = 2;

    public final int mConditionType;
    public final String mCondition;
    /**
     * May be null; the parcel then holds only the null marker in its place.
     */
    private final Action mAction;

    public Event(final int conditionType, final String condition, final Action action) {
        mConditionType = conditionType;
        mCondition = condition;
        mAction = action;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private Event(Parcel parcel) {
        mConditionType = parcel.readInt();
        mCondition = parcel.readString();
        // Consumes the tag int written by writeParcelableItem before the Action's own fields; the
        // tag is checked only against the null marker.
        mAction = readParcelableItem(parcel, Action.CREATOR);
    }

    public Action getAction() {
        return mAction;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mConditionType);
        out.writeString(mCondition);
        writeParcelableItem(mAction, flags, out);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAction == null) ? 0 : mAction.hashCode());
        result = prime * result + ((mCondition == null) ? 0 : mCondition.hashCode());
        result = prime * result + mConditionType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof, so a subclass instance can equal an Event.
        if (!(obj instanceof Event))
            return false;
        Event other = (Event) obj;
        if (mAction == null) {
            if (other.mAction != null)
                return false;
        } else if (!mAction.equals(other.mAction))
            return false;
        if (mCondition == null) {
            if (other.mCondition != null)
                return false;
        } else if (!mCondition.equals(other.mCondition))
            return false;
        if (mConditionType != other.mConditionType)
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        // Returns 8, the same value as ItemsConsts.EVENT.
        return TYPE;
    }

    @Override
    public String toString() {
        return "Event [mConditionType=" + mConditionType + ", mCondition="
                + mCondition + ", mAction=" + mAction +  "]";
    }
}
