/*
 * Carries a code value and a display name as two strings, and is the kind marker that Menu items,
 * boards and images embed. It crosses component boundaries through a Parcel, where writeToParcel
 * and readFromParcel must keep value before name, or through Java serialization.
 */
package kr.co.i2l.platform2.domain.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Type implements Parcelable, Serializable {

    private static final long serialVersionUID = 7565756214226579938L;

    public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {

        @Override
        public Type[] newArray(int size) {
            return new Type[size];
        }

        @Override
        public Type createFromParcel(Parcel source) {
            return new Type(source);
        }
    };

    /** Value(String) */
    private String value;
    public String getValue() {
        return value;
    }

    /** Name(String) */
    private String name;
    public String getName() {
        return name;
    }

    /**
     * Delegates to readFromParcel, which also lets an existing instance be refilled from a Parcel.
     */
    public Type(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
    }

    /**
     * Reads value then name, mirroring writeToParcel; swapping them would put each string in the
     * other field.
     */
    public void readFromParcel(Parcel pin) {
        value = pin.readString();
        name = pin.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String result = "";

        result += "Type(";
        result += "value=" + getValue();
        result += ", name=" + getName();
        result += ")";

        return result;
    }
}
