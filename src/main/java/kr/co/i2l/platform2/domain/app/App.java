/*
 * Holds one app's configuration: identity, login mode, section, design settings, splash startups,
 * feature flags and header texts, with nested enums that turn string or integer codes into typed
 * constants. Type values are kept raw and parsed only when a getter is called, and most parsers
 * fall back to a default for unknown input. App, Design and Startup are Parcelable, so each can be
 * passed between Android components. In each class the Parcel constructor must read fields in
 * exactly the order writeToParcel writes them, because a Parcel is read back by position, not by
 * name.
 */
package kr.co.i2l.platform2.domain.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kr.co.i2l.platform2.domain.common.Image;
import kr.co.i2l.platform2.domain.common.Type;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class App implements Parcelable {
    /**
     * These are the exact, case-sensitive strings that LOGIN_TYPE.fromString compares against.
     */
    public static String LOGIN_EXTERNAL = "EXTERNAL";
    public static String LOGIN_INAPP    = "INAPP";

    private String          id;
    private String          name;
    private String          desc;
    private Type loginType;
    private String          externalLoginUrl;
    private Type section;
    private Design          design;
    /**
     * Starts as an empty list so readTypedList in the Parcel constructor has a list to fill.
     */
    private List<Startup> startups = new ArrayList<>();   // 스플래시
    private boolean         showNotice;
    private boolean         showFaq;
    private boolean         showInquiry;
    private boolean         showPersonalNotice;
    private String          domain;
    private String          homeTitle;
    private String          pushHeader;

    /**
     * This replaces the Lombok getter and parses the Type's string, so "EXTERNAL" gives EXTERNAL
     * and anything else gives INAPP; loginType itself must be non-null.
     */
    public LOGIN_TYPE getLoginType () {
        return LOGIN_TYPE.fromString(loginType.getValue());
    }

    public enum LOGIN_TYPE {
        INAPP(0), EXTERNAL(1);

        private final int value;

        private LOGIN_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * Here 0 maps to INAPP and 1 to EXTERNAL, and any other number, such as 5, also falls back
         * to INAPP.
         */
        public static LOGIN_TYPE fromInteger (int _value) {
            switch (_value) {
                case 0: return LOGIN_TYPE.INAPP;
                case 1: return LOGIN_TYPE.EXTERNAL;
            }

            return LOGIN_TYPE.INAPP;
        }

        public static LOGIN_TYPE fromString (String text) {
            // Calling equals on the constant means a null text reaches the INAPP fallback instead
            // of throwing.
            if ( LOGIN_INAPP.equals(text) ) {
                return LOGIN_TYPE.INAPP;
            } else if ( LOGIN_EXTERNAL.equals(text) ) {
                return LOGIN_TYPE.EXTERNAL;
            }

            return LOGIN_TYPE.INAPP;
        }
    }

    // 스플래시 타입
    public enum STARTUP_TYPE {
        IMAGE(1), POPUP(2), VIDEO(3);

        private final int value;

        private STARTUP_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * Only the exact lowercase words match, so "Video" falls back to IMAGE. Because equals is
         * called on _value, a null argument throws NullPointerException.
         */
        public static STARTUP_TYPE fromString (String _value) {
            STARTUP_TYPE type = null;
            if ( _value.equals("image") ) {
                type = STARTUP_TYPE.IMAGE;
            } else if ( _value.equals("popup") ) {
                type = STARTUP_TYPE.POPUP;
            } else if ( _value.equals("video") ) {
                type = STARTUP_TYPE.VIDEO;
            } else {
                type = STARTUP_TYPE.IMAGE;
            }

            return type;
        }

        /**
         * Unlike fromString, this returns null for any value outside 1 to 3, so callers must
         * handle null.
         */
        public static STARTUP_TYPE fromInteger (int _value) {
            switch (_value) {
                case 1: return STARTUP_TYPE.IMAGE;
                case 2: return STARTUP_TYPE.POPUP;
                case 3: return STARTUP_TYPE.VIDEO;
                default: return null;
            }
        }
    }

    // 메뉴 타입
    public enum NAVIGATION_STYLE {
        B_TAB(0),
        SLIDE(1),
        S_TAB(2);

        private final int value;

        private NAVIGATION_STYLE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * 0, 1 and 2 map directly; any other value, such as -1, falls back to SLIDE.
         */
        public static NAVIGATION_STYLE fromInteger (int _value) {
            switch (_value) {
                case 0: return NAVIGATION_STYLE.B_TAB;
                case 1: return NAVIGATION_STYLE.SLIDE;
                case 2: return NAVIGATION_STYLE.S_TAB;
                default: return NAVIGATION_STYLE.SLIDE;
            }
        }

        public static NAVIGATION_STYLE fromString (String _value) {
            NAVIGATION_STYLE type = null;
            // With the literal first, a null _value reaches the SLIDE fallback instead of
            // throwing.
            if ( "btab".equals(_value)) {
                type = B_TAB;
            } else if ( "slide".equals(_value)) {
                type = SLIDE;
            } else if ( "stab".equals(_value)) {
                type = S_TAB;
            } else {
                type = NAVIGATION_STYLE.SLIDE;
            }

            return type;
        }
    }

    /**
     * Leaves every field at its default, with startups as an empty list.
     */
    public App () {}

    public App(Parcel in) {
        this();
        id = in.readString();
        name = in.readString();
        desc = in.readString();
        // Each nested Parcelable is read with its own class loader so the Parcel can find its
        // CREATOR.
        loginType = in.readParcelable(Type.class.getClassLoader());
        externalLoginUrl = in.readString();
        section = in.readParcelable(Type.class.getClassLoader());
        design = in.readParcelable(Design.class.getClassLoader());
        // Fills the existing startups list in place with elements built by Startup.CREATOR.
        in.readTypedList(startups, Startup.CREATOR);
        // Each boolean takes one byte, and any non-zero byte reads as true.
        showNotice = in.readByte() != 0;
        showFaq = in.readByte() != 0;
        showInquiry = in.readByte() != 0;
        showPersonalNotice = in.readByte() != 0;
        domain = in.readString();
        homeTitle = in.readString();
        pushHeader = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeParcelable(loginType, flags);
        dest.writeString(externalLoginUrl);
        dest.writeParcelable(section, flags);
        dest.writeParcelable(design, flags);
        dest.writeTypedList(startups);
        dest.writeByte((byte) (showNotice ? 1 : 0));
        dest.writeByte((byte) (showFaq ? 1 : 0));
        dest.writeByte((byte) (showInquiry ? 1 : 0));
        dest.writeByte((byte) (showPersonalNotice ? 1 : 0));
        dest.writeString(domain);
        dest.writeString(homeTitle);
        dest.writeString(pushHeader);
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android calls this to rebuild an App from a Parcel, or to allocate an array of them.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    @ToString
    @Getter
    public static class Design implements Parcelable {
        private String  naviStyle;
        private String  titleBgColor;
        private String  titleColor;
        private String  textBgColor;
        private String  textColor;
        private String  sideBgColor;
        private String  sideNormalTextColor;
        private String  sidePressedTextColor;
        private String  sidePressedTextBgColor;
        private String  configBgColor;
        private String  configTextColor;
        private Image loginBg;
        private Image titleLogo;
        private Image titleBg;
        private Image sideBanner;
        private Image configBanner;

        /**
         * This replaces the Lombok getter and parses the stored string, so "stab" gives S_TAB and
         * null or unknown text gives SLIDE.
         */
        public NAVIGATION_STYLE getNaviStyle () {
            return NAVIGATION_STYLE.fromString(naviStyle);
        }

        /**
         * This reads eleven strings and then five Images, the same order writeToParcel uses.
         */
        protected Design(Parcel in) {
            naviStyle = in.readString();
            titleBgColor = in.readString();
            titleColor = in.readString();
            textBgColor = in.readString();
            textColor = in.readString();
            sideBgColor = in.readString();
            sideNormalTextColor = in.readString();
            sidePressedTextColor = in.readString();
            sidePressedTextBgColor = in.readString();
            configBgColor = in.readString();
            configTextColor = in.readString();
            loginBg = in.readParcelable(Image.class.getClassLoader());
            titleLogo = in.readParcelable(Image.class.getClassLoader());
            titleBg = in.readParcelable(Image.class.getClassLoader());
            sideBanner = in.readParcelable(Image.class.getClassLoader());
            configBanner = in.readParcelable(Image.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(naviStyle);
            dest.writeString(titleBgColor);
            dest.writeString(titleColor);
            dest.writeString(textBgColor);
            dest.writeString(textColor);
            dest.writeString(sideBgColor);
            dest.writeString(sideNormalTextColor);
            dest.writeString(sidePressedTextColor);
            dest.writeString(sidePressedTextBgColor);
            dest.writeString(configBgColor);
            dest.writeString(configTextColor);
            dest.writeParcelable(loginBg, flags);
            dest.writeParcelable(titleLogo, flags);
            dest.writeParcelable(titleBg, flags);
            dest.writeParcelable(sideBanner, flags);
            dest.writeParcelable(configBanner, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Design> CREATOR = new Creator<Design>() {
            @Override
            public Design createFromParcel(Parcel in) {
                return new Design(in);
            }

            @Override
            public Design[] newArray(int size) {
                return new Design[size];
            }
        };
    }

    @ToString
    @Getter
    public static class Startup implements Parcelable {
        private long            idx;
        private Type            type;
        private int             duration;
        private Image           resource;
        private boolean         enable;

        public int getDuration () {
            return this.duration;
        }

        /**
         * The Type's value must be non-null, since STARTUP_TYPE.fromString calls equals on it.
         */
        public STARTUP_TYPE getType () {
            return STARTUP_TYPE.fromString(type.getValue());
        }

        /**
         * The read order is long, Type, int, Image, then the enable byte, mirroring writeToParcel.
         */
        protected Startup(Parcel in) {
            idx = in.readLong();
            type = in.readParcelable(Type.class.getClassLoader());
            duration = in.readInt();
            resource = in.readParcelable(Image.class.getClassLoader());
            enable = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(idx);
            dest.writeParcelable(type, flags);
            dest.writeInt(duration);
            dest.writeParcelable(resource, flags);
            dest.writeByte((byte) (enable ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Startup> CREATOR = new Creator<Startup>() {
            @Override
            public Startup createFromParcel(Parcel in) {
                return new Startup(in);
            }

            @Override
            public Startup[] newArray(int size) {
                return new Startup[size];
            }
        };
    }
}
