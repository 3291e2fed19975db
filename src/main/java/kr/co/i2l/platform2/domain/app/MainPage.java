/*
 * Describes the main page: its name, whether its link is enabled, the link, and a page code. It is
 * Parcelable, and the Parcel constructor must read fields in the same order writeToParcel writes
 * them.
 */
package kr.co.i2l.platform2.domain.app;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class MainPage implements Parcelable {
    private String          name;
    private boolean         enableLink;
    private String          link;
    private String          pageCode;

    public MainPage () {}

    /**
     * This reads a string, the flag byte, then two strings; any non-zero byte counts as enabled.
     */
    public MainPage(Parcel in) {
        this();
        name = in.readString();
        enableLink = in.readByte() != 0;
        link = in.readString();
        pageCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The flag is written as one byte between name and link, and the read order matches that.
        dest.writeByte((byte) (enableLink ? 1 : 0));
        dest.writeString(link);
        dest.writeString(pageCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MainPage> CREATOR = new Creator<MainPage>() {
        @Override
        public MainPage createFromParcel(Parcel in) {
            return new MainPage(in);
        }

        @Override
        public MainPage[] newArray(int size) {
            return new MainPage[size];
        }
    };
}
