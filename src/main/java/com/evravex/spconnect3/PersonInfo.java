package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the site's user information list (ows_ID, ows_Name, ows_Title); the title is the
 * name shown in the people pickers.
 */
public class PersonInfo implements Parcelable {
	public String id;
	public String name;
	public String title;

	/**
	 * The id and title are saved as "id;#title" when a person field is stored. The name is null
	 * for people built from a stored value.
	 */
	public PersonInfo(String id, String name, String title) {
		this.id = id;
		this.name = name;
		this.title = title;
	}

	/**
	 * Reads the three strings in the order writeToParcel writes them. A change to either method
	 * must change both.
	 */
	public PersonInfo(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.title = in.readString();
	}

	public static final Parcelable.Creator<PersonInfo> CREATOR = new Parcelable.Creator<PersonInfo>() {
		@Override
		public PersonInfo createFromParcel(Parcel in) {
			return new PersonInfo(in);
		}

		@Override
		public PersonInfo[] newArray(int size) {
			return new PersonInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(title);
	}
}
