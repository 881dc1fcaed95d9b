/*
 * Base tree node holding a row id, title, icon and parent row id, with title-based matching and
 * Parcelable support that writes and reads these four fields in the same order.
 */
package com.evravex.spconnect3.bookmarks;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

public class BookmarkNode implements Parcelable {

        public int nodeId;
        public String title, icon;
        public int parentId;

        public BookmarkNode(int itemId, String title, String icon, int parentId) {
                this.nodeId = itemId;
                this.title = title;
                this.icon = icon;
                this.parentId = parentId;
        }

        /**
         * Looks the parent up through the store on each call; returns null when no row has
         * parentId, and the cast expects that row to be one of the folder types.
         */
        public BookmarkFolder getParent(){
        	return (BookmarkFolder)BookmarkStore.getInstance().getNodeById(parentId);
        }

        public String toString() {
                return "(" + title + ")";
        }

        /**
         * Null-safe title comparison: two null titles match.
         */
        public boolean matchesNode(BookmarkNode n){
        	
        	return StringUtils.equals(this.title, n.title);
        	
        }

		@Override
		public int describeContents() {
			
			return 0;
			
		}

		@Override
		public void writeToParcel(Parcel p, int flags) {
	         p.writeInt(nodeId);
	         p.writeString(title);
	         p.writeString(icon);
	         p.writeInt(parentId);
			
		}
		
		/**
		 * The creator always rebuilds a plain BookmarkNode, so a subclass sent through a Parcel
		 * comes back with only these four fields.
		 */
		public static final Parcelable.Creator<BookmarkNode> CREATOR = new NodeParcelCreator();
		
		public BookmarkNode(Parcel p){
			
			nodeId = p.readInt();
			title = p.readString();
			icon = p.readString();
			parentId = p.readInt();

		}
		
}
