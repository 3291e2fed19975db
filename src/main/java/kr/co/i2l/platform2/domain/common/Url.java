/*
 * Describes one rendition of an image as its pixel width, pixel height and address, parcelled as
 * two ints followed by a string. Image keeps a list of these, and validation() lets callers reject
 * incomplete entries before use.
 */
package kr.co.i2l.platform2.domain.common;

import android.os.Parcel;
import android.os.Parcelable;

import common.lib.utility.Util;

import java.io.Serializable;

public class Url implements Parcelable, Serializable {

    private static final long serialVersionUID = 7159319933768575891L;

    public static final Parcelable.Creator<Url> CREATOR = new Parcelable.Creator<Url>() {

        @Override
        public Url[] newArray(int size) {
            return new Url[size];
        }

        @Override
        public Url createFromParcel(Parcel source) {
            return new Url(source);
        }
    };

    /** URL 가로 사이즈(픽셀) */
    private int width;
    public int getWidth() { return width; }

    /** URL 세로 사이즈(픽셀) */
    private int height;
    public int getHeight() { return height; }

    /** URL 주소 */
    private String url;
    public String getUrl() { return url; }

    public Url(Parcel pin) {
        readFromParcel(pin);
    }

    /**
     * Accepts only a positive width and height and a url that is not empty after Util.IsEmpty;
     * e.g. 640 by 0 fails at the height check before the url is looked at.
     */
    public boolean validation() {
        if (width <= 0)
            return false;

        if (height <= 0)
            return false;

        if (Util.IsEmpty(url).equals(""))
            return false;

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);

        dest.writeString(url);
    }

    /**
     * Order must mirror writeToParcel: width, height, then url.
     */
    public void readFromParcel(Parcel pin) {
        width = pin.readInt();
        height = pin.readInt();

        url = pin.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String result = "";

        result += "Url(";
        result += "width=" + getWidth();
        result += ", height=" + getHeight();
        result += ", url=" + getUrl();
        result += ")";

        return result;
    }
}
