/*
 * Holds one market subscription offer and carries it between Android components as a Parcelable.
 * The buy helpers choose between the unsubscribe link and the first entry of mPayments, which
 * serves as the main payment, depending on mSubscribed. getTypeDescriptionNotNull fills
 * mTypeDescription lazily from resources or from that first payment, then keeps it. writeToParcel
 * must write fields in exactly the order the private parcel constructor reads them. Equality and
 * hashing cover every field except mTypeDescription.
 */
package com.talnemex.tv.market.items;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.baselib.parcelables.BaseItem;
import com.talnemex.tv.market.items.interfaces.ItemBase;

import java.util.ArrayList;
import java.util.List;

public class MarketSubscription extends BaseItem implements ItemBase {
	/**
	 * Values for mType. In getTypeDescriptionNotNull, any value other than TYPE_NONE (5) is used
	 * directly as an index into the subscription_types_description string array.
	 */
	public static final int TYPE_DAY = 0;
	public static final int TYPE_WEEK = 1;
	public static final int TYPE_MONTH = 2;
	public static final int TYPE_YEAR = 3;
	public static final int TYPE_FREE = 4;
	public static final int TYPE_NONE = 5;
	/**
	 * Returned by describeContents.
	 */
	public static final int TYPE = 18;
	
	public final int mType;
	/**
	 * Not final because it is filled either from the parcel or lazily by
	 * getTypeDescriptionNotNull.
	 */
	private String mTypeDescription;
	public final String mId;
	public final String mHref;
	public String mUnsubscribeHref;
	public String mName;
	public String mChannelsPromo;
	public String mDescription;
	public String mConfirmation;
	public final boolean mSubscribed;
	/**
	 * Ordered list whose index 0 is the main payment read by getMainPayment, getBuyUrl,
	 * getBuyPrice and getTypeDescriptionNotNull.
	 */
	public final List<MarketPayment> mPayments;
	
	/**
	 * Starts with an empty payment list that callers fill through mPayments; the other text fields
	 * stay null until assigned.
	 */
	public MarketSubscription(String id, int type, String href, boolean subscribed) {
		mType = type;
		mId = id;
		mHref = href;
		mSubscribed = subscribed;
		mPayments = new ArrayList<MarketPayment>();
	}
	
	private MarketSubscription(Parcel parcel) {
		mType = parcel.readInt();
		mId = parcel.readString();
		mTypeDescription = parcel.readString();
		mHref = parcel.readString();
		mUnsubscribeHref = parcel.readString();
		mName = parcel.readString();
		mDescription = parcel.readString();
		mChannelsPromo = parcel.readString();
		mConfirmation = parcel.readString();
		// The boolean is stored inverted: 0 means subscribed, matching writeToParcel, which writes
		// 0 for true.
		mSubscribed = parcel.readInt() == 0;
		// Payments are read last because writeToParcel writes them last.
		mPayments = parcel.createTypedArrayList(MarketPayment.CREATOR);
		
	}
	
	/**
	 * Returns null when no payment has been added.
	 */
	public MarketPayment getMainPayment() {
		return mPayments.size() == 0?null:mPayments.get(0);
	}
	
	/**
	 * A subscribed item yields its unsubscribe link; otherwise the first payment's href is
	 * returned, or an empty string when there are no payments.
	 */
	public String getBuyUrl() {
		return (mSubscribed?mUnsubscribeHref:(mPayments.size() > 0?mPayments.get(0).mHref:""));
	}
	
	/**
	 * Subscribed items get the localized unsubscribe label, and all others get the formatted price
	 * from getBuyPrice.
	 */
	public String getBuyText(Resources resources) {
		return (mSubscribed?resources.getString(R.string.unsubscribe):getBuyPrice());
	}
	
	public String getBuyPrice() {
		return (mPayments.size() > 0?mPayments.get(0).mPrice.mFormattedPrice:"");
	}
	
	/**
	 * Only does work while the cached value is null or empty. For example, mType 2 (TYPE_MONTH)
	 * overwrites any payment period with entry 2 of the array, while TYPE_NONE keeps the first
	 * payment's mPeriod. With TYPE_NONE and no payments, the field stays as it was. A non-empty
	 * result is kept, so later calls skip resources.
	 */
	public String getTypeDescriptionNotNull(Resources resources) {
		if (TextUtils.isEmpty(mTypeDescription)) {
			if (mPayments.size() > 0) {
				mTypeDescription = mPayments.get(0).mPeriod;
			}
			// The literal 5 equals TYPE_NONE.
			if (mType != 5)
				mTypeDescription = resources.getStringArray(R.array.subscription_types_description)[mType];
		}
		return mTypeDescription;
	}
	
	/**
	 * Subscribed items have no type description and get null.
	 */
	public String getTypeDescription(Resources resources) {
		return (mSubscribed?null:getTypeDescriptionNotNull(resources));
	}
	
	@Override
	public int getParcelSize() {
		// Adds the fixed 5*4 to the value getStringsSize gives for the eight string fields.
		return 5*4 + getStringsSize(mConfirmation, mDescription, mChannelsPromo, mHref, 
				mId, mName, mTypeDescription, mUnsubscribeHref);
	}

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public void setParent(ItemBase parent) {
		
	}

	@Override
	public ItemBase getParent() {
		return null;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeString(mId);
		dest.writeString(mTypeDescription);
		dest.writeString(mHref);
		dest.writeString(mUnsubscribeHref);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeString(mChannelsPromo);
		dest.writeString(mConfirmation);
		// Writes 0 for subscribed; the parcel constructor relies on this inverted encoding.
		dest.writeInt(mSubscribed?0:1);
		// mPayments goes last and must stay last to match the read order.
		dest.writeTypedList(mPayments);
	}

	/**
	 * Combines every field except mTypeDescription, the same set equals checks, so caching the
	 * description lazily never changes the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mConfirmation == null) ? 0 : mConfirmation.hashCode());
		result = prime * result
				+ ((mDescription == null) ? 0 : mDescription.hashCode());
		result = prime * result
				+ ((mChannelsPromo == null) ? 0 : mChannelsPromo.hashCode());
		result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result
				+ ((mPayments == null) ? 0 : mPayments.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (mSubscribed ? 1231 : 1237);
		result = prime * result + mType;
		result = prime * result
				+ ((mUnsubscribeHref != null) ? mUnsubscribeHref.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An instanceof test, so subclass instances also pass this check.
		if (!(obj instanceof MarketSubscription))
			return false;
		MarketSubscription other = (MarketSubscription) obj;
		if (mConfirmation == null) {
			if (other.mConfirmation != null)
				return false;
		} else if (!mConfirmation.equals(other.mConfirmation))
			return false;
		if (mDescription == null) {
			if (other.mDescription != null)
				return false;
		} else if (!mDescription.equals(other.mDescription))
			return false;
		if (mChannelsPromo == null) {
			if (other.mChannelsPromo != null)
				return false;
		} else if (!mChannelsPromo.equals(other.mChannelsPromo))
			return false;
		if (mHref == null) {
			if (other.mHref != null)
				return false;
		} else if (!mHref.equals(other.mHref))
			return false;
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mPayments == null) {
			if (other.mPayments != null)
				return false;
		} else if (!mPayments.equals(other.mPayments))
			return false;
		if (mSubscribed != other.mSubscribed)
			return false;
		if (mType != other.mType)
			return false;
		if (mUnsubscribeHref == null) {
			if (other.mUnsubscribeHref != null)
				return false;
		} else if (!mUnsubscribeHref.equals(other.mUnsubscribeHref))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MarketSubscription [mType=" + mType + ", mTypeDescription="
				+ mTypeDescription + ", mId=" + mId + ", mHref=" + mHref
				+ ", mUnsubscribeHref=" + mUnsubscribeHref + ", mName=" + mName
				+ ", mChannelsPromo=" + mChannelsPromo + ", mDescription="
				+ mDescription + ", mConfirmation=" + mConfirmation
				+ ", mSubscribed=" + mSubscribed + ", mPayments=" + mPayments
				+ "]";
	}

	/**
	 * Lets Parcel rebuild instances, singly or in typed lists, through the private parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<MarketSubscription> CREATOR = new Parcelable.Creator<MarketSubscription>() {

		@Override
		public MarketSubscription[] newArray(int size) {
			return new MarketSubscription[size];
		}

		@Override
		public MarketSubscription createFromParcel(Parcel source) {
			return new MarketSubscription(source);
		}
	};
}
