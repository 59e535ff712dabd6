/*
 * Pairs an image URL with its pixel width and parcels them as the URL, then the width.
 * getBestImage picks the entry nearest a target width and penalises images narrower than the
 * target. It returns the shared EMPTY instance when the list is null or empty. getImagesSize adds
 * up getParcelSize over a list of images.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseItem;

import java.util.Comparator;
import java.util.List;

public class Image extends BaseItem {
	public final static int TYPE = 12;
	
	/**
	 * Shared result for missing images; its fields are final, so callers cannot change it.
	 */
	public final static Image EMPTY = new Image("", 0);
	
	public static final Comparator<Image> COMPARATOR_WIDTH = new ComparatorWidth();
	
	public final String mUrl;
	public final int mWidth;

	public Image(String url, int width) {
		super();
		mUrl = url;
		mWidth = width;
	}

	protected Image(Parcel parcel) {
		mUrl = parcel.readString();
		mWidth = parcel.readInt();
	}
	
	public int getParcelSize() {
		return getStringSize(mUrl) + 1;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeInt(mWidth);
	}
	
	public static final Parcelable.Creator<Image> CREATOR =
        new Parcelable.Creator<Image>() {
            public Image createFromParcel(Parcel source) {
                return new Image(source);
            }
            
            public Image[] newArray(int size) {
                return new Image[size];
            }
        }
    ;
    
    @Override
    public boolean equals(Object o) {
	  if (this == o)
	    return true;
	  if (!(o instanceof Image))
	    return false;
	  Image act = (Image)o;
    return mWidth == act.mWidth
    		&& TextUtils.equals(mUrl, act.mUrl)
    		;
    }
    
    @Override
    public int hashCode() {
    	int hashCode = 17;
    	hashCode = 31 * hashCode + (mUrl == null ? 0 : mUrl.hashCode());
    	hashCode = 31 * hashCode + mWidth;
    	return hashCode;
    }
	
	@Override
	public String toString() {
		return getClass().getName() + "[Url=" + mUrl + ";Width=" + mWidth + "]";
	}

	/**
	 * Sorts narrowest first.
	 */
	private static class ComparatorWidth implements Comparator<Image> {
		@Override
		public int compare(Image lhs, Image rhs) {
			return lhs.mWidth - rhs.mWidth;
		}
	}

	/**
	 * Scores each image by its distance from targetWidth and triples the score when the image is
	 * narrower: for target 300, a 200-wide image scores 300 and a 450-wide one scores 150, so the
	 * 450 wins. The first image is always taken, and later ones replace it only on a strictly
	 * lower score, so ties keep the earlier image.
	 */
	public static Image getBestImage(List<? extends Image> images, int targetWidth) {
		int bestScore = 100000;
		Image outImage = null;
		if (images != null) {
			for (Image im : images) {
				int have = im.mWidth;
				int score = Math.abs(have - targetWidth);
				if (have < targetWidth) {
					score *= 3;
				}
				if (outImage == null || score < bestScore) {
					outImage = im;
					bestScore = score;
				}
			}
		}
		// A null or empty list ends here, so the method returns EMPTY rather than null.
		if (outImage == null)
			outImage = EMPTY;
		return outImage;
	}

	public static int getImagesSize(List<Image> list) {
		if (list != null && !list.isEmpty()) {
			int len = 0;
			for (Image item : list) {
				len += item.getParcelSize();
			}
			return len;
		} else
			return 0;
	}
}
