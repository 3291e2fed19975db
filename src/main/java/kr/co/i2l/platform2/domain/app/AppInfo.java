/*
 * Bundles the data needed to start the app: its App configuration, a menu list, the main page, a
 * version number and a force-update flag. It is Parcelable, and the Parcel constructor reads back
 * in exactly the order writeToParcel writes, so both must change together.
 */
package kr.co.i2l.platform2.domain.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class AppInfo implements Parcelable {
    private App app;
    /**
     * Starts as an empty list so readTypedList can fill it in the Parcel constructor.
     */
    private List<Menu> menus = new ArrayList<>();
    private MainPage mainpage;

    private int appVersion;
    private boolean forceUpdate;

    public AppInfo() {
    }

    /**
     * The read order is App, menu list, MainPage, version int, then the force-update byte.
     */
    public AppInfo(Parcel in) {
        this();
        app = in.readParcelable(App.class.getClassLoader());
        in.readTypedList(menus, Menu.CREATOR);
        mainpage = in.readParcelable(MainPage.class.getClassLoader());
        appVersion = in.readInt();
        forceUpdate = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(app, flags);
        dest.writeTypedList(menus);
        dest.writeParcelable(mainpage, flags);
        dest.writeInt(appVersion);
        // The flag is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
