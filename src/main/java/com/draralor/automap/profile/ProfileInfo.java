/*
 * Holds one account profile (server, login, password, mFio text and a bounding-box string) and
 * moves it between Android components as a Parcel or through Java serialization. The field order
 * in writeToParcel is the order readFromParcel reads back, so the two must change together.
 * Identity rests on login and server alone: equals and hashCode ignore password, mFio and bounding
 * box. Because of this, list lookups in ProfilePrefs match a saved profile whatever its password.
 */
package com.draralor.automap.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ProfileInfo implements Parcelable, Serializable{
    private String mLogin;
    private String mPassword;
    private String mServer;
    private String mFio;
    private String mBoundingBox;

    public static final Parcelable.Creator<ProfileInfo> CREATOR
            = new Parcelable.Creator<ProfileInfo>() {
        public ProfileInfo createFromParcel(Parcel in) {
            return new ProfileInfo(in);
        }

        public ProfileInfo[] newArray(int size) {
            return new ProfileInfo[size];
        }
    };

    public ProfileInfo(Parcel in) {
        readFromParcel(in);
    }
    public ProfileInfo() {

    }

    public ProfileInfo(String server, String login, String password) {
       // mFio becomes "" and the bounding box null.
       this(server,login,password,"",null);
    }

    public ProfileInfo(ProfileInfo profileInfo) {
        // Copies field references; the String fields cannot be changed in place, so the copy and
        // the source can be edited independently through the setters.
        this(profileInfo.getServer(), profileInfo.getLogin(), profileInfo.getPassword(), profileInfo.getFio(), profileInfo.getBoundingBox());
    }

    public ProfileInfo(String server, String login, String password, String fio){
        this(server,login,password,fio,null);
    }

    public ProfileInfo(String server, String login, String password,String fio, String boundingBox) {
        this.mLogin = login;
        this.mPassword = password;
        this.mServer = server;
        this.mFio = fio;
        this.mBoundingBox=boundingBox;
    }

    public String getLogin() {
        return mLogin;
    }
    public void setLogin(String login) {
        this.mLogin = login;
    }

    public String getServer() {
        return mServer;
    }
    public void setServer(String mServer) {
        this.mServer = mServer;
    }

    public String getPassword() {
        return mPassword;
    }
    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written order login, password, server, mFio, bounding box must match readFromParcel
        // exactly, or the values land in the wrong fields.
        out.writeString(mLogin);
        out.writeString(mPassword);
        out.writeString(mServer);
        out.writeString(mFio);
        out.writeString(mBoundingBox);
    }

    public void readFromParcel(Parcel in) {
        mLogin = in.readString();
        mPassword = in.readString();
        mServer = in.readString();
        mFio = in.readString();
        mBoundingBox=in.readString();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Login and server must be non-null here and in equals. A profile built with the
        // no-argument constructor throws NullPointerException if it is hashed or compared.
        return this.mLogin.hashCode()^this.mServer.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain ProfileInfo.
        if (ProfileInfo.class != obj.getClass())
            return false;
        ProfileInfo o = (ProfileInfo) obj;
        if (o.mLogin.equals(this.mLogin) && o.mServer.equals(this.mServer))
            return true;
        return false;
    }

    public String getFio() {
        return mFio;
    }

    public void setFio(String mFio) {
        this.mFio = mFio;
    }

    public String getBoundingBox() {
        return mBoundingBox;
    }

    public void setBoundingBox(String mBoundingBox) {
        this.mBoundingBox = mBoundingBox;
    }
}
