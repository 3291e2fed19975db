/*
 * Describes an image by id, Type and format plus a list of Url variants, and moves between
 * components either as a Parcel or through Java serialization. The Parcel constructor reads fields
 * in the order writeToParcel writes them: idx, type, format, then the typed Url list.
 */
package kr.co.i2l.platform2.domain.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Image implements Parcelable, Serializable {

    /**
     * Kept fixed so Java serialization accepts saved images across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -8777561887563169585L;

    /**
     * 이미지 IDX
     */
    private long idx;

    /**
     * 이미지 타입
     */
    private Type type;

    private String format;

    /** 이미지 URL 리스트 */
    private List<Url> urls = new ArrayList<Url>();

    public long getIdx() {
        return idx;
    }
    public Type getType() {
        return type;
    }
    public String getFormat() { return format; }
    /**
     * Returns null rather than an empty list when there are no URLs, so callers must check for
     * null; e.g. an image parcelled with zero URLs yields null here.
     */
    public List<Url> getUrls() {
        if( urls != null && urls.size() > 0 )
            return urls;
        else
            return null;
    }

    public Image() {
    }

    protected Image(Parcel in) {
        this();
        this.idx    = in.readLong();
        this.type   = in.readParcelable(Type.class.getClassLoader());
        this.format = in.readString();

        // Fills the list created by the field initializer, using Url.CREATOR for each entry.
        in.readTypedList(urls, Url.CREATOR);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(idx);
        dest.writeParcelable(type, flags);
        dest.writeString(format);

        dest.writeTypedList(urls);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image [] newArray(int size) {
            return new Image[size];
        }

        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }
    };

    @Override
    public String toString() {
        String result = "";

        result += "Image(";
        result += "idx=" + getIdx();
        result += ", type=" + getType();
        result += ", format=" + getFormat();
        result += ", urls=" + getUrls();
        result += ")";

        return result;
    }
}
