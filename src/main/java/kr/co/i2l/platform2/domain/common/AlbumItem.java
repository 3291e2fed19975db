/*
 * Builds an album entry from a JSON object, reading its url, download link and media kind, and
 * maps the kind text to the nested Type enum without regard to case. AlbumVideoItem extends it
 * with a thumbnail, and no setters exist, so values stay as the constructor set them.
 */
package kr.co.i2l.platform2.domain.common;

import common.lib.utility.JSONParser;
import common.lib.utility.Util;

import org.json.JSONObject;

public class AlbumItem {

    public enum Type {
        NONE(0),
        VIDEO(1),           // 비디오
        IMAGE(2),           // 이미지
        AUDIO(3),           // 오디오
        YOUTUBE(4);          // 유튜브

        private final int value;
        private Type(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Unknown codes, including 0, map to NONE; e.g. 4 gives YOUTUBE.
         */
        public static Type fromInteger(int value) {
            switch(value) {
                case 1 : return VIDEO;
                case 2 : return IMAGE;
                case 3 : return AUDIO;
                case 4 : return YOUTUBE;
                default : return NONE;
            }
        }
        /**
         * Lowercases before matching, so "Video" and "VIDEO" both give VIDEO; any other text gives
         * NONE.
         */
        public static Type fromString(String text) {
            text = Util.IsEmpty(text).toLowerCase();
            switch(text) {
                case "video"    : return VIDEO;
                case "image"    : return IMAGE;
                case "audio"    : return AUDIO;
                case "youtube"  : return YOUTUBE;
                default         : return NONE;
            }
        }
    }


    private String url;
    private String downloadUrl;
    private Type type;



    public String getUrl() {
        return this.url;
    }
    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public Type getType() {
        return this.type;
    }


    public AlbumItem (JSONObject aJSONObject) {
        this.url          = JSONParser.getJSONString(aJSONObject, "url");
        this.downloadUrl    = JSONParser.getJSONString(aJSONObject, "download");

        // The "type" text is lowercased here and again in fromString, so either step alone gives
        // the same result.
        this.type         = Type.fromString(Util.IsEmpty(JSONParser.getJSONString(aJSONObject, "type")).toLowerCase());

    }

    @Override
    public String toString() {
        String result = "";

        result += "\n getUrl = "                + getUrl();
        result += "\n getDownloadUrl = "        + getDownloadUrl();
        // getType() is not null after the constructor, because fromString returns a constant for
        // every text it switches on.
        result += "\n getType = "                + getType().toString();

        return "--- AlbumItem ---"+ result;
    }
}
