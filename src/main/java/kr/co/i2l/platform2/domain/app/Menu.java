/*
 * Holds a navigation menu and its entries as Android Parcelable objects so they can travel between
 * components through a Parcel. A Menu carries an id, name, order and a typed list of Item. Each
 * Item names its kind through a Type whose string value is mapped to ITEM_TYPE, and may carry a
 * Board, Page or Ftp payload, each parcelled as a nested object. Every writeToParcel has a
 * matching Parcel constructor that reads the same fields in the same order, so a field added to
 * one must be added to the other at the same position.
 */
package kr.co.i2l.platform2.domain.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kr.co.i2l.platform2.domain.common.Type;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class Menu implements Parcelable {
	private long idx;
	private String name;
	private int order;
	
    /**
     * Created eagerly because the Parcel constructor hands this list to readTypedList, which fills
     * an existing list rather than allocating one.
     */
    private List<Item> items = new ArrayList<Item>();

    public List<Item> getItems() {
        if( items == null && items.size() <= 0 ) return null;

        return items;
    }

	public Menu() {
	}
	
	/**
	 * Reads idx, name, order and then the items in exactly the order writeToParcel writes them; a
	 * mismatch would shift every later read onto the wrong bytes.
	 */
	public Menu (Parcel aParcel) {
		this ();
		
		idx = aParcel.readLong ();
		name = aParcel.readString ();
		order = aParcel.readInt ();
		aParcel.readTypedList (items, Item.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong (idx);
		dest.writeString (name);
		dest.writeInt (order);
		// Writes a count and then each Item through Item.writeToParcel, which readTypedList pairs
		// with Item.CREATOR to rebuild the list.
		dest.writeTypedList (items);
	}
	
	public static final Parcelable.Creator<Menu> CREATOR = new Parcelable.Creator<Menu>() {
		@Override
        public Menu[] newArray(int size) {
			return new Menu[size];
		}

		@Override
        public Menu createFromParcel(Parcel in) {
			return new Menu(in);
		}
	};

	// 내비게이션바구분
	public enum ITEM_TYPE {
		CATEGORY(0), // 카테고리
		PAGE(1), // 페이지
		BOARD(2), // 게시판
		NOTICE(3),
		FAQ(4), // 자주하는질문
		INQUIRY(5),
		MEAL(6),
		FTP(7);
		
		private final int value;
		
		private ITEM_TYPE(int value) {
			this.value = value;
		}
		
		public int value() {
			return this.value;
		}
		
		/**
		 * Reverses value(): codes 0 to 7 give their constant, e.g. 6 gives MEAL, while any other
		 * code such as 8 or -1 falls back to CATEGORY.
		 */
		public static ITEM_TYPE fromInteger(int value) {
			switch(value) {
			case 0:
				return CATEGORY;
			case 1:
				return PAGE;
			case 2:
				return BOARD;
			case 3:
                return NOTICE;
            case 4:
                return FAQ;
            case 5:
                return INQUIRY;
            case 6:
                return MEAL;
            case 7:
                return FTP;
			default:
				return CATEGORY;
			}
		}
		
		/**
		 * Matches the exact, case-sensitive strings carried in a Type value, which differ from the
		 * constant names for three kinds, e.g. "CONTENTS_FAQ" gives FAQ; null, "FAQ" or any
		 * unknown text falls back to CATEGORY.
		 */
		public static ITEM_TYPE fromString(String value) {
			if ("CATEGORY".equals(value)) {
				return CATEGORY;
			} else if ("PAGE".equals(value)) {
				return PAGE;
			} else if ("BOARD".equals(value)) {
				return BOARD;
			} else if ("CONTENTS_NOTICE".equals(value)) {
                return NOTICE;
            } else if ("CONTENTS_FAQ".equals(value)) {
                return FAQ;
            } else if ("CONTENTS_INQUIRY".equals(value)) {
                return INQUIRY;
            } else if ("MEAL".equals(value)) {
                return MEAL;
            } else if ("FTP".equals(value)) {
                return FTP;
            } else {
				return CATEGORY;
			}
		}
	}

	/**
	 * Has one kind, so both lookups below return GENERAL for every input, known or not.
	 */
	public enum BOARD_TYPE {
		GENERAL(0); // 일반게시
		
		
		private final int value;
		
		private BOARD_TYPE(int value) {
			this.value = value;
		}
		
		public int value() {
			return this.value;
		}
		
		public static BOARD_TYPE fromInteger(int value) {
			switch(value) {
			case 0:
				return GENERAL;
			default:
				return GENERAL;
			}
		}
		
		public static BOARD_TYPE fromString(String value) {
			if ("GENERAL".equals(value)) {
				return GENERAL;
			} else {
				return GENERAL;
			}
		}
	}

	/**
	 * A single menu entry with only a Parcel constructor, so instances are built from a Parcel,
	 * normally by Item.CREATOR.
	 */
	@Getter
	@ToString
	public static class Item implements Parcelable {
		private long idx;
		private Type gubun;
		private long referIdx;
		private int order;
		
		/**
		 * Replaces the Lombok getter for gubun, returning the ITEM_TYPE parsed from the Type's
		 * string value instead of the Type itself; gubun must be non-null when this is called.
		 */
		public ITEM_TYPE getGubun() {
			return ITEM_TYPE.fromString(gubun.getValue());
		}
		
		private Board board;
		private Page page;
		private Ftp ftp;
		private String name;
		
		protected Item(Parcel in) {
			idx = in.readLong();
			// writeParcelable records the class name, so readParcelable needs a class loader that
			// can see Type; a null written on one side comes back as null here, and the same holds
			// for board, page and ftp below.
			gubun = in.readParcelable(Type.class.getClassLoader());
			referIdx = in.readLong();
			order = in.readInt();
			board = in.readParcelable(Board.class.getClassLoader());
			page = in.readParcelable(Page.class.getClassLoader());
			ftp = in.readParcelable(Ftp.class.getClassLoader());
			this.name = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(idx);
			dest.writeParcelable(gubun, flags);
			dest.writeLong(referIdx);
			dest.writeInt(order);
			dest.writeParcelable(board, flags);
			dest.writeParcelable(page, flags);
			dest.writeParcelable(ftp, flags);
			dest.writeString (name);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Item> CREATOR = new Creator<Item>() {
			@Override
			public Item createFromParcel(Parcel in) {
			    
				return new Item(in);
			}

			@Override
			public Item[] newArray(int size) {
			    
				return new Item[size];
			}
		};

		@Getter
		@ToString
		public static class Board implements Parcelable {
			private long idx;
			private String boardCode;
			private String name;
			private Type type; //0:기본 (일반 게시판용)
			private String desc;
			/**
			 * Like Item.getGubun, exposes the parsed BOARD_TYPE, which is GENERAL for any value,
			 * and needs type to be non-null.
			 */
			public BOARD_TYPE getType() {
				return BOARD_TYPE.fromString(type.getValue());
			}
			
			protected Board(Parcel in) {
				idx = in.readLong();
				boardCode = in.readString();
				name = in.readString();
				type = in.readParcelable(Type.class.getClassLoader());
				desc = in.readString();
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeLong(idx);
				dest.writeString(boardCode);
				dest.writeString(name);
				dest.writeParcelable(type, flags);
				dest.writeString(desc);
				
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public static final Creator<Board> CREATOR = new Creator<Board>() {
				@Override
				public Board createFromParcel(Parcel in) {
					return new Board(in);
				}

				@Override
				public Board[] newArray(int size) {
					return new Board[size];
				}
			};
		}

		@Getter
		@ToString
		public static class Page implements Parcelable {
			private long idx;
			private String sessionId;
			private String pageCode;
            private String name; //페이지 메뉴명
			private String desc;
			private String link;
			private boolean enableLink;
			
			protected Page(Parcel in) {
				idx = in.readLong();
				sessionId = in.readString();
				pageCode = in.readString();
				name = in.readString();
				desc = in.readString();
				link = in.readString();
				// enableLink travels as one byte, written as 1 for true and 0 for false; any
				// nonzero byte reads back as true.
				enableLink = in.readByte() != 0;
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeLong(idx);
				dest.writeString(sessionId);
				dest.writeString(pageCode);
				dest.writeString(name);
				dest.writeString(desc);
				dest.writeString(link);
				dest.writeByte((byte)(enableLink ? 1 : 0));
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public static final Creator<Page> CREATOR = new Creator<Page>() {
				@Override
				public Page createFromParcel(Parcel in) {
					return new Page(in);
				}

				@Override
				public Page[] newArray(int size) {
					return new Page[size];
				}
			};
		}

		@Getter
		@ToString
		public static class Ftp implements Parcelable {
			private long idx;
			private String path;
            private String name; //FTP 메뉴명
			
			protected Ftp(Parcel in) {
				idx = in.readLong();
				path = in.readString();
				name = in.readString();
			}
			
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeLong(idx);
				dest.writeString(path);
				dest.writeString (name);
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public static final Creator<Ftp> CREATOR = new Creator<Ftp>() {
				@Override
				public Ftp createFromParcel(Parcel in) {
					return new Ftp(in);
				}

				@Override
				public Ftp[] newArray(int size) {
					return new Ftp[size];
				}
			};
		}

	}
}
