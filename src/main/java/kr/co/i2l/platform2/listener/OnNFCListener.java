/*
 * Declares NFC callbacks and the NFC_TYPE enum, which maps both ways between its two constants and
 * their ints or names.
 */
package kr.co.i2l.platform2.listener;

public interface OnNFCListener {
    String QUERY_USER_IDX = "userIdx";
    void onDialogWrite(String queryData);
    void onNFCEnable();
    void onNFCDisable();

    enum NFC_TYPE {
        ATTENDANCE_CALENDAR(0),
        ATTENDANCE_MANAGE(1),
        ;
        private final int value;
        NFC_TYPE(int _value) {
            value = _value;
        }

        public int value() {
            return value;
        }

        /**
         * Maps 0 and 1 to their constants; any other number, for example 7 or -1, falls back to
         * ATTENDANCE_CALENDAR instead of failing.
         */
        public static NFC_TYPE fromInteger(int value) {
            switch(value) {
                case 0:  return ATTENDANCE_CALENDAR;
                case 1:  return ATTENDANCE_MANAGE;
            }
            return ATTENDANCE_CALENDAR;
        }

        /**
         * Compares the exact constant names, case-sensitively; null, lowercase or unknown text all
         * return ATTENDANCE_CALENDAR.
         */
        public static NFC_TYPE fromString(String status) {
            if ("ATTENDANCE_CALENDAR".equals(status))
                return ATTENDANCE_CALENDAR;
            if ("ATTENDANCE_MANAGE".equals(status))
                return ATTENDANCE_MANAGE;
            return ATTENDANCE_CALENDAR;
        }

    }
}
