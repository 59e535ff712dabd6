/*
 * Describes one command as a type code plus two string operands, a delay and a new or executed
 * status, and carries it across process boundaries as a Parcelable. getIntent maps the type to an
 * Intent that either wraps the whole action or passes one operand. The static convertAction
 * helpers build play actions from a switch-channel ad action or from a colon-separated target. The
 * parcel layout is type, value, value2, delay, status, and the private parcel constructor must
 * read exactly that order.
 */
package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;

public class Action extends BaseItem {

    /**
     * Returned by describeContents, so writeParcelableItem tags an Action with 10, the same value
     * as ItemsConsts.ACTION.
     */
    public static final int TYPE = 10;

    public static final int ACTION_TYPE_PLAY_CHANNEL = 0;
    public static final int ACTION_TYPE_CHANGE_CHANNEL = 1;
    public static final int ACTION_TYPE_PLAY_VIDEO = 2;
    public static final int ACTION_TYPE_CHANGE_VIDEO = 3;
    public static final int ACTION_TYPE_CHANGE_ITEM = 4;
    public static final int ACTION_TYPE_PLAY_ITEM = 5;
    public static final int ACTION_TYPE_LINK = 6;
    public static final int ACTION_TYPE_OK = 7;
    public static final int ACTION_TYPE_CANCEL = 8;
    public static final int ACTION_TYPE_INTENT = 9;
    public static final int ACTION_TYPE_EXIT = 10;

    public static final int ACTION_NONE = -1;

    public final int mType;
    public final String mValue;
    public final String mValue2;

    public static final int STATUS_NEW = 0;
    public static final int STATUS_EXECUTED = 1;

    /**
     * Not final: setExecuted sets it to STATUS_EXECUTED, and because it takes part in hashCode and
     * equals, that call changes both.
     */
    public int mStatus = STATUS_NEW;
    /**
     * Carried through the parcel but left out of hashCode, equals and toString, so actions that
     * differ only in delay compare equal.
     */
    public final int mDelayInSeconds;

    public Action(final int type, final String value, final String value2, final int delayInSeconds, int status) {
        mType = type;
        mValue = value;
        mValue2 = value2;
        mStatus = status;
        mDelayInSeconds = delayInSeconds;
    }

    /**
     * Shortcut with no delay, so delayInSeconds becomes 0.
     */
    public Action(final int type, final String value, final String value2, int status) {
        this(type, value, value2, 0, status);
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    public void setExecuted() {
        mStatus = STATUS_EXECUTED;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; reordering either side
     * misaligns every later field.
     */
    private Action(Parcel parcel) {
        mType = parcel.readInt();
        mValue = parcel.readString();
        mValue2 = parcel.readString();
        mDelayInSeconds = parcel.readInt();
        mStatus = parcel.readInt();
    }

    /**
     * Returns null for OK, CANCEL, EXIT and any unknown type.
     */
    public Intent getIntent() {
        Intent result = null;
        switch (mType) {
            case ACTION_TYPE_PLAY_CHANNEL:
            case ACTION_TYPE_PLAY_ITEM:
            case ACTION_TYPE_PLAY_VIDEO:
            case ACTION_TYPE_CHANGE_CHANNEL:
            case ACTION_TYPE_CHANGE_VIDEO:
            case ACTION_TYPE_CHANGE_ITEM:
                // The six play and change types share one intent that carries this Action itself
                // under "action", so the receiver gets every field.
                result = new Intent(".handle_action");
                result.putExtra("action", this);
                break;
            case ACTION_TYPE_LINK:
                // For links only mValue2 is sent, as "url"; mValue is not passed.
                result = new Intent(".page_send_url");
                result.putExtra("url", mValue2);
                break;
            case ACTION_TYPE_INTENT:
                // Here mValue is the Intent action string itself, and mValue2 is attached as
                // "value" only when it is present.
                Intent ii = new Intent(mValue);
                if (mValue2 != null)
                    ii.putExtra("value", mValue2);
                result = ii;
            default:
                break;
        }
        return result;
    }

    public int getType() {
        return mType;
    }


    @Override
    public int describeContents() {
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mType);
        out.writeString(mValue);
        out.writeString(mValue2);
        out.writeInt(mDelayInSeconds);
        out.writeInt(mStatus);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mStatus;
        result = prime * result + mType;
        result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
        result = prime * result + ((mValue2 == null) ? 0 : mValue2.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Action))
            return false;
        Action other = (Action) obj;
        if (mStatus != other.mStatus)
            return false;
        if (mType != other.mType)
            return false;
        if (mValue == null) {
            if (other.mValue != null)
                return false;
        } else if (!mValue.equals(other.mValue))
            return false;
        if (mValue2 == null) {
            if (other.mValue2 != null)
                return false;
        } else if (!mValue2.equals(other.mValue2))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Action [mType=" + mType + ", mValue=" + mValue + ", mValue2=" + mValue2 + ", mStatus=" + mStatus + "]";
    }

    /**
     * Only switch-channel ad actions convert, through their target string; a null ad action or any
     * other ad type yields null.
     */
    public static Action convertAction(AdAction act) {
        return (act != null && act.mType == AdAction.TYPE_SWITCH_CHANNEL) ? convertAction(act.mTarget) : null;
    }

    public static Action convertAction(String target) {
        Action action = null;
        if (!TextUtils.isEmpty(target)) {
            // Java's split drops trailing empty pieces: "7" gives a play-channel action with value
            // "7", "7:42" gives a play-video action with values "7" and "42", and "7:" behaves
            // like "7". "a:b:c" yields null, and so does ":", which splits into no pieces. Actions
            // built here start as STATUS_NEW.
            String[] values = target.split(":");
            switch (values.length) {
                case 1:
                    action = new Action(Action.ACTION_TYPE_PLAY_CHANNEL, values[0], null, 0);
                    break;
                case 2:
                    action = new Action(Action.ACTION_TYPE_PLAY_VIDEO, values[0], values[1], 0);
                    break;
                default:
                    break;
            }
        }

        return action;
    }
}
