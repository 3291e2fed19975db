package kr.co.i2l.platform2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vercoop.kids.hanyang";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "s_hanyang";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "2.57.00";
  // Field from build type: release
  public static final String NFC_HOST = "nfc-host.example";
  // Field from build type: release
  public static final String NFC_SCHEME = "si2l-hyms";
}
