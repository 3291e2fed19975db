/*
 * Extends the parsed album entry with a thumbnail link read from the same JSON object after the
 * parent has filled url, download link and type.
 */
package kr.co.i2l.platform2.domain.common;

import common.lib.utility.JSONParser;

import org.json.JSONObject;

public class AlbumVideoItem extends AlbumItem {
    private String thumb;

    public String getThumb() {
        return this.thumb;
    }

    public AlbumVideoItem(JSONObject aJSONObject) {
        super(aJSONObject);

        this.thumb        = JSONParser.getJSONString(aJSONObject, "thumb");
    }

    @Override
    public String toString() {
        // Lists the parent fields itself rather than calling super.toString(), so a new AlbumItem
        // field must be added here too.
        String result = "";

        result += "\n getUrl = "        + getUrl();
        result += "\n getDownloadUrl = "        + getDownloadUrl();
        result += "\n getType = "       + getType().toString();
        result += "\n getThumb = "      + getThumb();

        return "--- AlbumVideoItem ---"+ result;
    }
}
