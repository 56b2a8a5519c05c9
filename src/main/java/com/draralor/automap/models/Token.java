/*
 * Carries an access token, its refresh token and the time at which it should be refreshed. Gson
 * maps the fields to the JSON names token, refreshToken and date_refresh. The three-argument
 * constructor turns a lifetime in seconds into an absolute refresh time counted from construction.
 */
package com.draralor.automap.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Token {
    public Token() {
    }
    public Token(String value, String refreshValue, int ttl){
        setValue(value);
        setRefreshValue(refreshValue);
        setDateRefresh(ttl);
    }

    public static final String TOKEN = "token";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String DATE_REFRESH = "date_refresh";
    public static final String TTL = "ttl";

    @SerializedName(TOKEN)
    private String mValue;

    @SerializedName(REFRESH_TOKEN)
    private String mRefreshValue;

    @SerializedName(DATE_REFRESH)
    private Date mDateRefresh;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getRefreshValue() {
        return mRefreshValue;
    }

    public void setRefreshValue(String refreshValue) {
        mRefreshValue = refreshValue;
    }

    public Date getDateRefresh() {
        return mDateRefresh;
    }

    public void setDateRefresh(Date dateRefresh) {
        mDateRefresh = dateRefresh;
    }

    /**
     * Adds ttl seconds to the current clock; for example ttl 3600 puts the refresh time one hour
     * from now. Multiplying by 1000L makes the product a long, so a large ttl doesn't overflow
     * int.
     */
    public void setDateRefresh(int ttl) {
        Date current = new Date();
        long refresh = current.getTime() + ttl * 1000L;
        setDateRefresh(new Date(refresh));
    }

    @Override
    public String toString() {
        // Builds the text by reflection, so every instance field is printed, the token strings
        // included.
        return ToStringBuilder.reflectionToString(this);
    }
}
