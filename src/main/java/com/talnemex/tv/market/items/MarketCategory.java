/*
 * Models a browsable market category that is passed between Android components as a parcel. It
 * holds a fixed id, name, description, optional logo and content type, plus a browse href and an
 * optional separate content href. Callers that want the category's content call getContentRequest.
 * It returns either the category itself or a private wrapper that differs only in browsing
 * mContentHref instead of mHref. The wrapper's parcel form is the category's own, so both
 * round-trip through one field layout.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;

public class MarketCategory extends BaseItemChild implements ItemUi {
	/**
	 * Type code returned by describeContents for this item.
	 */
	public static final int TYPE = 14; 
	public static final Parcelable.Creator<MarketCategory> CREATOR = new Creator<MarketCategory>() {
		
		@Override
		public MarketCategory[] newArray(int size) {
			return new MarketCategory[size];
		}
		
		@Override
		public MarketCategory createFromParcel(final Parcel source) {
			return new MarketCategory(source);
		}
	};
	
	/**
	 * Values for mContentType; nothing in this class branches on them.
	 */
	public static final int CONTENT_TYPE_VARIOUS = 0;
	public static final int CONTENT_TYPE_VIDEO_CATEGORIES = 1;
	public static final int CONTENT_TYPE_VIDEO_LIST = 2;
	
	public final String mId;
	public final String mName;
	/**
	 * The only mutable field. Because equals and hashCode include it, changing it after the object
	 * is stored in a hash-based collection leaves the object under a stale hash.
	 */
	public String mHref;
	public final String mContentHref; 
	public final String mDescription;
	public final Image mLogo;
	public final int mContentType;
	/**
	 * Leaves mContentHref empty, so getContentRequest on a category built here always returns the
	 * category itself.
	 */
	public MarketCategory(final String href, 
						  final String name, 
						  final String description, 
						  final Image logo,
						  final String id,
						  final int contentType) {
		this.mId = id;
		this.mHref = href;
		this.mContentHref = "";
		this.mName = name;
		this.mDescription = description;
		this.mContentType = contentType;
		this.mLogo = logo;
	}
	
	/**
	 * When contentHref is non-empty and differs from href, getContentRequest returns a wrapper
	 * that browses contentHref.
	 */
	public MarketCategory(final String href,
						  final String contentHref,
						  final String name, 
						  final String description, 
						  final Image logo,
						  final String id,
						  final int contentType) {
		this.mId = id;
		this.mHref = href;
		this.mContentHref = contentHref;
		this.mName = name;
		this.mDescription = description;
		this.mContentType = contentType;
		this.mLogo = logo;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later field. The wrapper's parcel constructor also reuses this.
	 */
	private MarketCategory(final Parcel parcel) {
		this.mId = parcel.readString();
		this.mHref = parcel.readString();
		this.mContentHref = parcel.readString();
		this.mName = parcel.readString();
		this.mDescription = parcel.readString();
		this.mContentType = parcel.readInt();
		this.mLogo = readParcelableItem(parcel, Image.CREATOR);
	}
	
	@Override
	public int getParcelSize() {
		// Counts the logo slot, then the logo's own size when present, then the five string fields
		// via getStringsSize.
		int size = 1/*logo*/;
		if (mLogo != null) size += mLogo.getParcelSize();
		size += getStringsSize(mId, mHref, mContentHref, mName, mDescription);
		return size; 
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getBrowseHref() {
		return mHref;
	}
	
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getLogoUrl(int desiredWidth) {
		return mLogo == null ? "" : mLogo.mUrl;
	}
	
	/**
	 * Example: with mHref "a", a mContentHref of "" or "a" returns this. A mContentHref of "b"
	 * returns a wrapper whose getBrowseHref is "b", while its id, name and the rest still come
	 * from this category. TextUtils.isEmpty also treats a null content href as empty.
	 */
	public ItemBrowsable getContentRequest() {
		if (TextUtils.isEmpty(mContentHref) || TextUtils.equals(mHref, mContentHref)) {
			return this;
		} else {
			return new MarketCategoryContentRequest(this);
		}
	}


	@Override
	public String getHref() {
		return mHref;
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mId);
		dest.writeString(mHref);
		dest.writeString(mContentHref);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeInt(mContentType);
		writeParcelableItem(mLogo, flags, dest);
	}
	
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public String toString() {
		return "MarketCategory [mId=" + mId + ", mHref=" + mHref
				+ ", mContentHref=" + mContentHref + ", mName=" + mName
				+ ", mDescription=" + mDescription + ", mLogo=" + mLogo
				+ ", mContentType=" + mContentType + "]";
	}

	/**
	 * Combines the same seven fields that equals compares, so equal categories hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mContentHref == null) ? 0 : mContentHref.hashCode());
		result = prime * result + mContentType;
		result = prime * result
				+ ((mDescription == null) ? 0 : mDescription.hashCode());
		result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mLogo == null) ? 0 : mLogo.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses instanceof rather than a class check, so a subclass instance with the same field
		// values compares equal.
		if (!(obj instanceof MarketCategory)) {
			return false;
		}
		MarketCategory other = (MarketCategory) obj;
		if (mContentHref == null) {
			if (other.mContentHref != null) {
				return false;
			}
		} else if (!mContentHref.equals(other.mContentHref)) {
			return false;
		}
		if (mContentType != other.mContentType) {
			return false;
		}
		if (mDescription == null) {
			if (other.mDescription != null) {
				return false;
			}
		} else if (!mDescription.equals(other.mDescription)) {
			return false;
		}
		if (mHref == null) {
			if (other.mHref != null) {
				return false;
			}
		} else if (!mHref.equals(other.mHref)) {
			return false;
		}
		if (mId == null) {
			if (other.mId != null) {
				return false;
			}
		} else if (!mId.equals(other.mId)) {
			return false;
		}
		if (mLogo == null) {
			if (other.mLogo != null) {
				return false;
			}
		} else if (!mLogo.equals(other.mLogo)) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		return true;
	}

	/**
	 * Adapts a category so that browsing goes to its content href. Every other call, including
	 * setting and getting the parent, is forwarded, so the wrapper and the category share one
	 * parent.
	 */
	private static class MarketCategoryContentRequest implements ItemUi{
		private final MarketCategory mCategory;
		
		public MarketCategoryContentRequest(final MarketCategory category) {
			this.mCategory = category;
		}
		
		/**
		 * Rebuilds the wrapped category from the layout that MarketCategory.writeToParcel
		 * produces, which is exactly what this wrapper's writeToParcel emits.
		 */
		private MarketCategoryContentRequest(final Parcel parcel) {
			this.mCategory = new MarketCategory(parcel);
		}
		
		@Override
		public boolean isLocked() {
			return mCategory.isLocked();
		}
		
		@Override
		public String getHref() {
			return mCategory.getHref();
		}
		
		@Override
		public String getId() {
			return mCategory.getId();
		}

		@Override
		public String getBrowseHref() {
			// Reads the field directly; calling getBrowseHref would return the category's mHref
			// instead.
			return mCategory.mContentHref;
		}
		
		@Override
		public String getName() {
			return mCategory.getName();
		}

		@Override
		public String getDescription() {
			return mCategory.getDescription();
		}

		@Override
		public String getLogoUrl(int desiredWidth) {
			return mCategory.getLogoUrl(desiredWidth);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			mCategory.writeToParcel(dest, flags);
		}

		@Override
		public int describeContents() {
			return 140;
		}

		@Override
		public int getParcelSize() {
			return mCategory.getParcelSize();
		}
		
		@Override
		public void setParent(ItemBase parent) {
			mCategory.setParent(parent);
		}
		
		@Override
		public ItemBase getParent() {
			return mCategory.getParent();
		}
		
		/**
		 * Unparcelling through this creator yields a wrapper again. MarketCategory.CREATOR on the
		 * same data would yield a bare category.
		 */
		public static final Parcelable.Creator<MarketCategoryContentRequest> CREATOR = new Creator<MarketCategoryContentRequest>() {
			
			@Override
			public MarketCategoryContentRequest[] newArray(int size) {
				return new MarketCategoryContentRequest[size];
			}
			
			@Override
			public MarketCategoryContentRequest createFromParcel(final Parcel source) {
				return new MarketCategoryContentRequest(source);
			}
		};
	}

}
