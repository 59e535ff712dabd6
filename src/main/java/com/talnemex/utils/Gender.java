/*
 * Immutable gender value that holds one int code: 1 for male, 2 for female, 0 for not specified.
 * Values come from the factory methods, from parse() on a string (which the Gson deserializer
 * uses), or from a Parcel. Two values compare equal by code alone, so separately created male
 * instances are equal. getGender() gives the canonical lowercase English string, and
 * getGenderLocalized() gives a resource string indexed by the code.
 */
package com.talnemex.utils;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.baselib.R;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.lang.reflect.Type;

public final  class Gender extends BaseParcelable {
    private static final int MALE = 1;
    private static final int FEMALE = 2;
    private static final int OTHER = 0;
    private static final String GENDER_NOT_SPECIFIED = "not specified";
    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";
    /**
     * One shared instance is returned for not-specified values, while male and female get a new
     * instance on each call.
     */
    private static final Gender NOT_SPECIFIED = new Gender(OTHER);

    public static class GenderJsonTypeAdapter implements JsonDeserializer<Gender> {

        @Override
        public Gender deserialize(final JsonElement arg0, final Type arg1, final JsonDeserializationContext arg2)
                throws JsonParseException {

            // Reads the JSON value as a string, so "Male" gives male; any text that does not match
            // gives the not-specified instance.
            return Gender.parse(arg0.getAsString());

        }

    }

    public final static JsonDeserializer<Gender> JSON_DESERIALIZER = new GenderJsonTypeAdapter();

    public static final Parcelable.Creator<Gender> CREATOR = new Parcelable.Creator<Gender>() {
        @Override
        public Gender[] newArray(final int size) {
            return new Gender[size];
        }

        @Override
        public Gender createFromParcel(final Parcel source) {
            // Reads back the single int written by writeToParcel, so the two methods must stay in
            // step.
            return new Gender(source);
        }
    };
    private final int mGenderCode;

    private Gender(final int code) {
        this.mGenderCode = code;
    }

    private Gender(final Parcel source) {
        mGenderCode = source.readInt();
    }

    public boolean isMale() {
        return mGenderCode == MALE;
    }

    public boolean isFemale() {
        return mGenderCode == FEMALE;
    }

    /**
     * Valid means male or female; isInvalid is its exact opposite.
     */
    public boolean isValid() {
        return mGenderCode != OTHER;
    }

    public boolean isInvalid() {
        return mGenderCode == OTHER;
    }

    /**
     *
     * @return
     *          a 'male', or a 'female', or a 'not specified' string respectively
     */
    public String getGender() {
        String gender;
        if(mGenderCode == MALE) {
            gender =  GENDER_MALE;
        } else if(mGenderCode == FEMALE) {
            gender =  GENDER_FEMALE;
        } else {
            gender =  GENDER_NOT_SPECIFIED;
        }
        return gender;
    }

    /**
     * returns the human-readable localized string for this gender
     */
    public String getGenderLocalized(final Resources res){
        // The array is indexed directly by the code, so its entries must be ordered not specified,
        // male, female, and it needs at least three of them; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        final String[] genders = res.getStringArray(R.array.preferences_gender_values);
        return genders[mGenderCode];
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mGenderCode);
    }

    @SuppressWarnings("boxing")
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on the code, matching equals; male hashes to 31 + 1 = 32.
        result = prime * result + mGenderCode;
        return result;
    }

    /**
     * Returns true if other gender has same type of gender
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match; because the class is final, this behaves like an
        // instanceof check.
        if (getClass() != obj.getClass())
            return false;
        final Gender other = (Gender) obj;
        if (mGenderCode != other.mGenderCode)
            return false;
        return true;
    }

    /**
     * Calls to {@link Gender#getGender()} method
     */
    @Override
    public String toString() {
        return getGender();
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    //                      Methods
    //
    //////////////////////////////////////////////////////////////////////////////

    /**
     *
     * @return
     *          instance of Gender that means unspecified Gender
     */
    public static final Gender getNotSpecified() {
        return NOT_SPECIFIED;
    }

    /**
     *
     * @return
     *          instance of Gender that means female
     */
    public static final Gender getFemale() {
        return new Gender(FEMALE);
    }

    /**
     *
     * @return
     *          instance of Gender that means male
     */
    public static final Gender getMale() {
        return new Gender(MALE);
    }

    /**
     *
     * @param gender
     *          input string, 'male' or 'female' for predefined Gender objects
     * @return
     *          instance of Gender that means male, female or not specified
     */
    public static final Gender parse(final String gender) {
        Gender res;
        if(!TextUtils.isEmpty(gender)) {
            // Case and surrounding whitespace are ignored, so " FEMALE " parses as female;
            // toLowerCase uses the default locale.
            final String s = gender.toLowerCase().trim();
            if(TextUtils.equals(GENDER_FEMALE, s)) {
                res = new Gender(FEMALE);
            } else if(TextUtils.equals(GENDER_MALE, s)) {
                res = new Gender(MALE);
            } else {
                // Any other text, such as "other" or "not specified", maps to the shared
                // not-specified instance, as does null or empty input.
                res = NOT_SPECIFIED;
            }
        } else {
            res = NOT_SPECIFIED;
        }
        return res;
    }

}
