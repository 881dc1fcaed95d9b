/*
 * Describes a saved site connection: its address, credentials, title, auth mode, server version
 * and two session cookies, and lets it travel between components as a Parcel. Two connections are
 * equal when url, username, domain, password and auth mode match; id, title, version and cookies
 * do not count. writeToParcel() and the Parcel constructor must use the same field order. CREATOR
 * hands incoming parcels to that constructor through SiteConnectionCreator.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.StringUtils;

public class SiteConnection implements Parcelable {
    /**
     * Starts at -1, which the constructor without an id also passes.
     */
    public int id = -1;
    public String url = "";
    public String username = "";
    public String domain = "";
    public String password = "";
    public String title = "";
    /**
     * 3 applies only to the no-argument constructor; every other constructor sets the mode.
     */
    public int authMode = 3;
    public String fullSharePointVersion = "";
    /**
     * The cookies start as null, unlike the string fields above, which start empty.
     */
    public String fedAuthCookie;
    public String rtFaCookie;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof SiteConnection)) return false;
        SiteConnection rhs = (SiteConnection) obj;
        // StringUtils.equals treats two nulls as equal, so null fields compare without throwing.
        return (StringUtils.equals(username, rhs.username)
                && StringUtils.equals(domain, rhs.domain)
                && StringUtils.equals(password, rhs.password)
                && StringUtils.equals(url, rhs.url)
                && (authMode == rhs.authMode));
    }

    @Override
    public String toString() {
        return "(_ID = " + id
                + ", Title = " + title
                + ", Url = " + url
                + ", Username = " + username
                + ", Domain = " + domain
                + ", Password = " + password
                + ", _AuthMode = " + authMode
                + ", _FullSharePointVersion = " + fullSharePointVersion
                + ", _FedAuthCookie = " + fedAuthCookie
                + "_rtFaCookie = " + rtFaCookie
                + ")";
    }

    public SiteConnection() {
    }

    public SiteConnection(String url, String username, String domain, String password, String title, int mode) {
        this(-1, url, username, domain, password, title, mode);
    }

    public SiteConnection(int id, String url, String username, String domain, String password, String title, int mode) {
        this.id = id;
        this.url = url;
        this.username = username;
        this.domain = domain;
        this.password = password;
        this.title = title;
        authMode = mode;
    }

    /**
     * Copies every field, including the version and cookies, which the other constructors leave at
     * their defaults.
     */
    public SiteConnection(SiteConnection conn) {
        this(conn.id, conn.url, conn.username, conn.domain, conn.password, conn.title, conn.authMode);
        fullSharePointVersion = conn.fullSharePointVersion;
        fedAuthCookie = conn.fedAuthCookie;
        rtFaCookie = conn.rtFaCookie;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SiteConnection> CREATOR
            = new SiteConnectionCreator();

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in SiteConnection(Parcel); writeString accepts null, so null
        // cookies come back as null.
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(username);
        dest.writeString(domain);
        dest.writeString(password);
        dest.writeString(title);
        dest.writeInt(authMode);
        dest.writeString(fullSharePointVersion);
        dest.writeString(fedAuthCookie);
        dest.writeString(rtFaCookie);
    }

    /**
     * Reads the fields in the order writeToParcel() wrote them; any change there must be made here
     * too, or values would shift into the wrong fields.
     */
    public SiteConnection(Parcel source) {
        id = source.readInt();
        url = source.readString();
        username = source.readString();
        domain = source.readString();
        password = source.readString();
        title = source.readString();
        authMode = source.readInt();
        fullSharePointVersion = source.readString();
        fedAuthCookie = source.readString();
        rtFaCookie = source.readString();
    }
}
