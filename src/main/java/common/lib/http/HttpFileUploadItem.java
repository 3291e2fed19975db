/*
 * Describes one part of a multipart upload, either a plain form field or a file, and carries it
 * across an Intent as a Parcelable so HttpFileUploadService can rebuild the list on its side.
 * writeToParcel and readFromParcel must keep the same field order: the type as its int code, then
 * name, value and path.
 */
package common.lib.http;

import android.os.Parcel;
import android.os.Parcelable;

import common.lib.utility.Util;

public class HttpFileUploadItem implements Parcelable {

	/**
	 * The int codes are what travels in the parcel; fromInteger maps them back and returns null
	 * for any other code.
	 */
	public enum UPLOAD_ITEM_TYPE {
		PARAMETER(1),
		FILE(2);
		private final int value;

		UPLOAD_ITEM_TYPE(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		public static UPLOAD_ITEM_TYPE fromInteger(int value) {
			switch (value) {
				case 1:
					return PARAMETER;
				case 2:
					return FILE;
			}
			return null;
		}
	}

	/**
	 * For a PARAMETER item the service sends name and value; for a FILE item it uses name as the
	 * field name, value as the filename attribute and path as the file whose bytes are sent.
	 */
	private UPLOAD_ITEM_TYPE type;
	private String name;
	private String value;
	private String path;

	public HttpFileUploadItem(UPLOAD_ITEM_TYPE type, String name, String value, String path) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.path = path;
	}

	public HttpFileUploadItem(Parcel pParcel) {
		readFromParcel(pParcel);
	}

	public UPLOAD_ITEM_TYPE getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String getPath() {
		return this.path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type.value());
		dest.writeString(this.name);
		dest.writeString(this.value);
		dest.writeString(this.path);
	}

	public void readFromParcel(Parcel src) {
		this.type = UPLOAD_ITEM_TYPE.fromInteger(src.readInt());
		this.name = src.readString();
		this.value = src.readString();
		this.path = src.readString();
	}

	public String toString() {
		String sSap = "";
		sSap += "\ntype = " + this.type.toString();
		sSap += "\nname = " + Util.IsEmpty(name);
		sSap += "\nvalue = " + Util.IsEmpty(value);
		sSap += "\npath = " + Util.IsEmpty(path);
		sSap = "------ HttpFileUploadItem ------" + sSap;
		return sSap;
	}

	/**
	 * Parcelable needs this creator to rebuild items from Intent extras; each item is read back
	 * through the Parcel constructor.
	 */
	public static final Parcelable.Creator<HttpFileUploadItem> CREATOR = new Parcelable.Creator<HttpFileUploadItem>() {

		public HttpFileUploadItem[] newArray(int size) {
			return new HttpFileUploadItem[size];
		}

		public HttpFileUploadItem createFromParcel(Parcel parcel) {
			return new HttpFileUploadItem(parcel);
		}
	};
}
