/*
 * Loads the organization list from the API into the store and gives each organization its own
 * translucent colour. fetch reads the response body as a JSON array, builds one Organization per
 * element with its name, numeric id and a hue from getDifferentColors, and only then replaces the
 * store's contents. If anything fails, such as a missing field or an id that is not numeric, the
 * exception is logged and the earlier contents stay.
 */
package com.draralor.automap.stores;

import android.content.Context;
import android.graphics.Color;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;

public class Organizations extends Store<Organization> {

    protected Organizations(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        List<Organization> orgsList = new ArrayList<>();
        try {
            Token token = TokenManager.getToken();
            Response orgs = Api.getService().getOrganizations(token.getValue());
            String stringOrgs = Utils.convertStreamToString(orgs.getBody().in());
            JSONArray jsonOrgs = new JSONArray(stringOrgs);

            int length = jsonOrgs.length();
            // The colours are computed once for the whole array, so colour i belongs to element i.
            Integer[] colors = getDifferentColors(length);
            for (int i = 0; i < length; i++) {
                JSONObject jsonObjectOrg = jsonOrgs.getJSONObject(i);
                String name = jsonObjectOrg.getString("name");
                String id = jsonObjectOrg.getString("id");

                Organization organization = new Organization();
                organization.setName(name);
                organization.setColor(colors[i]);
                orgsList.add(organization);
                // get(i) is the organization just added, because each pass adds exactly one. If
                // parseLong fails, the whole fetch is aborted.
                orgsList.get(i).setId(Long.parseLong(id));
            }

            // The list is replaced only after every element has parsed. clear() also re-arms a
            // released latch.
            clear();
            addAll(orgsList);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public static Integer[] getDifferentColors(int n) {
        // Hues spread evenly over the colour wheel
        Integer[] cols = new Integer[n];
        for (int i = 0; i < n; i++) {
            // With n = 4 the hues are 0, 90, 180 and 270. With n = 0 the loop never runs and an
            // empty array comes back. The alpha is 200 of 255.
            float[] pixelHSV = new float[]{(i * (360f / n)), 0.5f, 0.8f};
            cols[i] = Color.HSVToColor(200, pixelHSV);
        }
        return cols;
    }

}
