/*
 * Maps a row of the "PushHistory" table through ORMLite and records one received push message,
 * with its type, title, optional description, arrival time and read flag. The constructor
 * validates its input, stamps the current time and starts the entry as unread, while the Lombok
 * no-arg constructor lets ORMLite build instances when reading rows.
 */
package kr.co.i2l.platform2.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import common.lib.utility.Util;

import java.util.Date;

import kr.co.i2l.platform2.service.FCMIntentService;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Push 수신 이력 저장을 위한 클래스
 */

@DatabaseTable(tableName = PushHistory.TABLE_NAME)
@ToString
@Getter
@NoArgsConstructor
public class PushHistory {
    /**
     * These name the table and its columns; ORMLite takes column names from field names by
     * default, so each constant matches its field.
     */
    public static final String TABLE_NAME   = "PushHistory";
    public static final String MESSAGE_ID   = "messageId";
    public static final String PUSH_TYPE    = "pushType";
    public static final String TITLE        = "title";
    public static final String DESC         = "desc";
    public static final String DATE         = "date";
    public static final String READ         = "read";

    @DatabaseField(id = true)   private String      messageId;        // ID
    @DatabaseField(canBeNull = false) private int      pushType;        // PUSH_TYPE
    @DatabaseField(canBeNull = false) private String    title;
    @DatabaseField(canBeNull = true)  private String    desc;
    @DatabaseField(dataType = DataType.DATE) private Date date;         // 수신일시
    @DatabaseField  private boolean read;         // 읽음여부

    public PushHistory (String _messageId, int _pushType, String _title, String _desc) throws Exception {
        // Input is rejected when Util.IsEmpty returns "" for the id or the title, or when pushType
        // is zero or negative.
        if (Util.IsEmpty(_messageId).equals("") || _pushType <= 0 || Util.IsEmpty(_title).equals("")) {
            throw new Exception("PushHistory parameter is invalid");
        }

        this.messageId  = _messageId;
        this.pushType   = _pushType;
        this.title      = _title;
        this.desc       = _desc;
        this.date       = new Date();
        this.read       = false;
    }

    /**
     * This replaces the Lombok getter, converting the stored int code through
     * PUSH_TYPE.fromInteger.
     */
    public FCMIntentService.PUSH_TYPE getPushType () {
        return FCMIntentService.PUSH_TYPE.fromInteger(this.pushType);
    }
}
