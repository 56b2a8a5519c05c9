/*
 * Store of icons fetched as a raw HTTP response, so the Play-Etag header can be read alongside the
 * body. fetch stores that header as a Long in eTag, turns the body into text with fromStream and
 * parses it with Gson into the icon list. A failure at any step is logged, and _list is replaced
 * only when parsing succeeds.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Icon;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Response;

public class Icons extends Store<Icon> {
    /**
     * Null until a response carries the header. A response without it keeps the earlier value.
     */
    private Long eTag;

    protected Icons(Context context) {
        super(context);
    }

    /**
     * carIconId is compared with the Long id. A null argument (a car without an icon) finds none.
     */
    public Icon getIconById(Integer carIconId) {
        for (Icon icon : _list) {
            if (carIconId != null && icon.getId() == carIconId.longValue()) {
                return icon;
            }
        }
        return null;
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            Response resp = Api.getService().getIcons(token.getValue());
            List<Header> headers = resp.getHeaders();
            for (Header header : headers) {
                if(header.getName().equals("Play-Etag")){
                    // A non-numeric header value throws here, which ends fetch before the body is
                    // parsed, so the old list stays.
                    eTag = Long.valueOf(header.getValue());
                    break;
                }
            }
            InputStream inputStream = resp.getBody().in();
            Gson gson = new Gson();
            _list = gson.fromJson(fromStream(inputStream), new TypeToken<List<Icon>>(){}.getType());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public Long getEtag() {
        return eTag;
    }

    private static String fromStream(InputStream in) throws IOException {
        // InputStreamReader uses the platform's default charset to decode the body.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = "\r\n";
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            // Every line, the last included, gets "\r\n" appended; the JSON parser treats these as
            // whitespace.
            out.append(newLine);
        }
        return out.toString();
    }
}
