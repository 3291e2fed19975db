/*
 * Holds app-wide constants that other code refers to by name, so that senders and receivers agree
 * on the same values. They cover permission request codes, activity request and result codes,
 * notification channel and IDs, and string keys for broadcasts and for audio information. Enums
 * describe storage state, storage type, cache type and audio control commands. AUDIO_CONTROL also
 * converts between its constants and integer codes in both directions.
 */
package common.lib;

import common.lib.utility.Util;

/**
 * 공통 Constants 관리
 * 상수형 데이터 관리.
 */
public class CommonConstant {

    /**
     * Permission codes occupy 1000–1002, apart from the 300-range request codes and the 600-range
     * result codes, so one incoming value can be checked against every group without a clash.
     */
    public static final int MY_PERMISSION_ALL = 1000;
    public static final int MY_PERMISSION_PHONE_STATE = 1001;
    public static final int MY_PERMISSION_STORAGE = 1002;

    /**
     * Together with the codes below, request codes run contiguously from 300 to 306; a new request
     * code needs an unused value so it cannot be mistaken for an existing one.
     */
    public static final int REQ_PHOTO = 300;


    public static final int REQ_TAKE_PHOTO = 301;
    public static final int REQ_VIDEO_CAPTURE = 302;
    public static final int REQ_VIDEO = 303;
    public static final int REQ_CROP_IMAGE = 304;
    public static final int REQ_AUDIO = 305;
    public static final int REQ_FILE = 306;


    //orientation 변경
    public static final int RES_ORIENTATION = 600;
    //Login or Logout state 변경
    public static final int RES_LOGIN_LOGOUT_CHANGE = 601;

    //업로드 채널
    public static final String CHANNEL_UPLOAD_ID = "kr.co.i2l.platfarm.UPLOAD";
    public static final String CHANNEL_UPLOAD_NAME = "UPLOAD Service";

    /**
     * The two notification IDs are kept distinct from each other.
     */
    public static final int NOTIFICATION_AUDIO_ID = 1;
    public static final int NOTIFICATION_UPLOAD_ID = 2;

    public static final String EXIST_APP = "EXIST_APP";

    //youtube
    public static final String YOUTUBE_ID = "YOUTUBE_ID";
    public static final String DEVELOPER_KEY = "DEVELOPER_KEY";

    //broadcast key
    public static final String BROADCAST_KEY_VOLUME_CHANGE = "broadcast.key.volume.changed";
    public static final String BROADCAST_KEY_VOLUME_VALUE = "broadcast.key.volume.value";


    //Audio activity & service connection
    public static final String AUDIO_INFO_IDX = "AUDIO_INFO_IDX";
    public static final String AUDIO_INFO_DB = "AUDIO_INFO_DB";
    public static final String AUDIO_INFO_TITLE = "AUDIO_INFO_TITLE";
    public static final String AUDIO_INFO_DESC = "AUDIO_INFO_DESC";
    public static final String AUDIO_INFO_URL = "AUDIO_INFO_URL";
    public static final String AUDIO_URL = "AUDIO_URL";
    public static final String SEEKING_POSITION = "SEEKING_POSITION";
    public static final String SERVICE_AUDIO_CONTROL = "SERVICE_AUDIO_CONTROL";
    public static final String ACTION_TYPE = "ACTION_TYPE";

    public static String BROADCAST_PHONE_BELL = "broadcast.phone.bell";
    public static String BROADCAST_PHONE_IDLE = "broadcast.phone.idle";


    //click handler
    public static final int CLICK_ACTION_PLAYER = 0;



    public static final String EXTERNAL_STORAGE_CACHE = "CACHE";

    //cache
    public static enum EXTERANL_STORAGE_STATE{
        MOUNTED, READ_ONLY, UNMOUNTED;
    }

    public static enum INTERNAL_STORAGE_TYPE{
        CACHE, FILE
    }

    public static enum CACHE_TYPE{
        LRU_DISK_CACHE, TTL_DISK_CACHE, NO_CACHE
    }

    /**
     * Each command carries an integer code from 0 to 5 that value() exposes and fromInteger
     * reverses.
     */
    public static enum AUDIO_CONTROL{
        PLAY(0), PAUSE(1), STOP(2), REWIN(3), FAST_FORWORD(4), SEEKING(5);

        private final int value;
        /**
         * Runs once per constant when the enum is first initialized, so the first use of
         * AUDIO_CONTROL logs six lines, one per constant in declaration order.
         */
        private AUDIO_CONTROL(int value) {
            this.value = value;
            Util.log("AUDIO_CONTROL " + value);
        }
        public int value() { return value; }


        /**
         * The switch must stay in step with the constructor arguments above; for example,
         * fromInteger(3) yields REWIN because REWIN was built with 3.
         */
        public static AUDIO_CONTROL fromInteger(int x) {
            switch(x) {
                case 0:
                    return PLAY;
                case 1:
                    return PAUSE;
                case 2:
                    return STOP;
                case 3:
                    return REWIN;
                case 4:
                    return FAST_FORWORD;
                case 5:
                    return SEEKING;
            }

            // Any code outside 0–5, such as -1 or 6, falls through to null, so callers must check
            // the result before using it.
            return null;
        }
    }

}
