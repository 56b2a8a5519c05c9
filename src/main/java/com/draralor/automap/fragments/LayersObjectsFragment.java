/*
 * Shows the details of one feature of a layer: its name, an image slider and a table of its
 * fields. Below that it lists objects from the layers held by LayersObjectsManager so the user can
 * move to them. main() sets the title and toolbar and then calls showMainObjectInfo. That method
 * starts image loading on a background thread and builds the name and table at the same time.
 * showObjectsList then adds one titled section per layer. Tapping an item replaces this fragment
 * in the container with a new instance for that layer id and feature index. UI updates from the
 * image load are dropped once the view is destroyed, and the background id is cancelled in
 * onDestroy.
 */
package com.draralor.automap.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.layers.EIS;
import com.draralor.automap.models.layers.File;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.LayersObjectsManager;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.fragment_layers_objects)
public class LayersObjectsFragment extends BaseFragment {
    private static final String LOG_TAG = LayersObjectsFragment.class.getSimpleName();
    /**
     * A file from the EIS response becomes a slider image only when its type id equals this value;
     * every other file is skipped.
     */
    public static int IMAGE_TYPE=3;

    /**
     * Injected from the argument keys written in newInstance. mObjectIndex indexes the "features"
     * array of the main layer's info object.
     */
    @FragmentArg("mainLayerId") Long mMainLayerId;
    @FragmentArg("objectIndex") int mObjectIndex;


    @ViewById
    LinearLayout layersList;
    @ViewById
    SliderLayout slider;
    @ViewById
    TableLayout layerInfoTable;
    @ViewById
    ScrollView scrollView;
    @ViewById
    TextView objectNameField;

    private LayersObjectsManager mLOManager;

    public static LayersObjectsFragment newInstance(Long mainLayerId, int objectIndex) {
        LayersObjectsFragment fragment = new LayersObjectsFragment_();
        Bundle args = new Bundle();
        args.putLong("mainLayerId", mainLayerId);
        args.putInt("objectIndex", objectIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        dismissProgressDialog();
    }

    @AfterViews
    public void main() {
        GroupsLayers storeLayers = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        mTitle=storeLayers.getLayerById(mMainLayerId).getName();
        MainActivity activity = (MainActivity) getActivity();
        // In follow-car mode, the follow-mode toolbar becomes the action bar and shows a
        // left-arrow navigation icon.
        if(activity.getMapFragment().isFollowCarMode()) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_follow_mode);
            if(toolbar != null)
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            activity.setSupportActionBar(toolbar);
            if(activity.getSupportActionBar()!=null)
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        showTitle();
        mLOManager=LayersObjectsManager.getInstance();
        // Any exception is logged to Crashlytics and swallowed. Because showMainObjectInfo runs
        // first, a failure there also skips the objects list.
        try {
            showMainObjectInfo();
            showObjectsList(mLOManager.getData());
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
    }

    @Override
    public void onDestroyView() {
        // The generated subclass clears the @ViewById fields after this, before onDestroy.
        slider.stopAutoCycle();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops an image load that is still in progress when the fragment is destroyed.
        BackgroundExecutor.cancelAll("layersObjectsIconsLoadingThread", true);
        super.onDestroy();
    }

    private void showMainObjectInfo() throws JSONException, NoHttpResponseException, IOException, NoConnectionException {
        JSONObject layerInfo = mLOManager.getLayerInfoByLayerId(mMainLayerId);
        loadIconsAndShow(layerInfo);
        String objectName = mLOManager.getObjectTitle(layerInfo, mObjectIndex);
        objectNameField.setText(objectName);
        createTableInfo(layerInfo);
    }

    /**
     * Each value in data is cast to a layer info object and gets its own section, in the order the
     * keys are iterated.
     */
    private void showObjectsList(JSONObject data) throws JSONException {
        Iterator<String> iter = data.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            addListViewToContainer((JSONObject) data.get(key));
        }
    }
    /**
     * Fetches the layer description to read info.eisInfo.hasEis. The EIS files are requested only
     * when that flag is true. The request is asynchronous, and its callback adds one slider view
     * per image file and then calls setSliderSettings with the count. countOfImages is a
     * one-element array so the anonymous callback can increment it. If hasEis is false, the slider
     * stays GONE.
     */
    @Background(id = "layersObjectsIconsLoadingThread")
    public void loadIconsAndShow(JSONObject jsonLayer){
        try {
            slider.setVisibility(View.GONE);
            final int[] countOfImages = {0};
            Long layerId = jsonLayer.getLong("layerId");
            // The feature id ("fid") of the feature at mObjectIndex selects which feature's EIS
            // files are fetched.
            final Long featureId = ((JSONObject)jsonLayer.getJSONArray("features").get(mObjectIndex)).getLong("fid");

            Response layer = Api.getService().getLayer(TokenManager.getToken().getValue(), layerId);
            String stringLayer = Utils.convertStreamToString(layer.getBody().in());
            // Follows the path layer.layer.info.eisInfo.hasEis. A missing key throws a
            // JSONException, which the catch below logs.
            boolean layerHasEis = new JSONObject(stringLayer).getJSONObject("layer").getJSONObject("layer").getJSONObject("info").getJSONObject("eisInfo").getBoolean("hasEis");
            if (layerHasEis) {
                Api.getService().getLayerEis(layerId, featureId, TokenManager.getToken().getValue(), new Callback<EIS>() {
                    @Override
                    public void success(EIS eis, Response response) {
                        List<File> files = eis.getFiles();
                        for (File file : files) {
                            if (file.getType().getId() == IMAGE_TYPE) {
                                countOfImages[0]++;
                                DefaultSliderView sliderView = new DefaultSliderView(getActivity());
                                // The image URL is the profile's server, then "/geoportal", then
                                // the file's URL, then the token as a "token" query parameter.
                                String imageUrl= ProfilePrefs.getCurrentProfile().getServer()+"/geoportal"+file.getUrl()+"?token="+ TokenManager.getToken().getValue();
                                sliderView.image(imageUrl);
                                sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                                addImageToSlider(sliderView);
                            }
                        }
                        // Called once after the loop, including when no file matched. A count of 0
                        // keeps the slider hidden.
                        setSliderSettings(countOfImages[0]);
                    }

                    @Override
                    public void failure (RetrofitError error){
                        Crashlytics.logException(error);
                    }
                });
            }
            } catch(JSONException | NoHttpResponseException | AccessDeniedException | NoConnectionException | ResourcesNotFoundedException | IOException e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void setSliderSettings(int count){
        // For example: 0 images hides the slider. 1 image shows it with no indicator and no
        // auto-cycling. 3 images show the indicator and cycle automatically.
        if(count==0){
            slider.setVisibility(View.GONE);
        }
        else{
            slider.setVisibility(View.VISIBLE);
            if(count==1){
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                slider.stopAutoCycle();
            }
            else{
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                slider.startAutoCycle();
            }
        }
    }
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void addImageToSlider(DefaultSliderView sliderView){
        slider.addSlider(sliderView);
    }
    /**
     * Adds one row for each name in the manager's field map that the feature actually has. The
     * row's key is the mapped display name and its value is the feature's string. Backgrounds
     * alternate: plain first, then gray, then plain. Fields the feature lacks add no row and do
     * not change the alternation.
     */
    private void createTableInfo(JSONObject layerInfo) throws JSONException {

        Map<String, String> mapFieldsName = mLOManager.getNameFields(layerInfo);
        JSONArray features = layerInfo.getJSONArray("features");
        JSONObject feature;
        boolean evenRow = false;
        for (String fieldName : mapFieldsName.keySet()) {

            // mObjectIndex is fixed, so this fetches the same feature on every pass.
            feature = (JSONObject)features.get(mObjectIndex);
            if (feature.has(fieldName)) {
                String key = mapFieldsName.get(fieldName);
                String value = feature.getString(fieldName);
                addrow(key, value, evenRow);
                if (!evenRow)
                    evenRow = true;
                else
                    evenRow = false;
            }
        }
    }

    /**
     * The key column is right-aligned, and its width is capped at half the table later. The value
     * is rendered from HTML, then linkified for web URLs, email addresses and phone numbers, and
     * given a 20 dp left margin.
     */
    private void addrow(String key, String value, Boolean hasColor) {
        TableRow row = new TableRow(getActivity());
        if (hasColor)
            row.setBackgroundColor(getResources().getColor(R.color.gray));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        TextView column_key = new TextView(getActivity());
        column_key.setText(key);
        column_key.setTextSize(14);
        column_key.setPadding(Utils.dpToPixels(5, getActivity()), 0, 0, 0);
        column_key.setSingleLine(false);
        column_key.setTextColor(Color.parseColor("#6c6c6c"));
        column_key.setGravity(Gravity.RIGHT);
        row.addView(column_key);
        setMaxWidth(column_key);

        TextView column_value = new TextView(getActivity());
        column_value.setText(Html.fromHtml(value));
        column_value.setTextSize(14);
        column_value.setSingleLine(false);
        column_value.setTextColor(Color.parseColor("#222222"));
        column_value.setGravity(Gravity.LEFT);
        Linkify.addLinks(column_value, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        params.setMargins(Utils.dpToPixels(20, getActivity()), 0, 0, 0);
        column_value.setLayoutParams(params);
        row.addView(column_value);

        layerInfoTable.addView(row);
    }

    /**
     * Registers a listener that removes itself after the first layout pass. At that point the
     * table width is known, so, for example, a 600 px table caps the key column at 300 px. Older
     * API levels need the pre-Jelly Bean name of the remove method.
     */
    private void setMaxWidth(final TextView view) {
        final ViewTreeObserver vto = layerInfoTable.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                view.setMaxWidth(layerInfoTable.getWidth() / 2);
                ViewTreeObserver obs = layerInfoTable.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);

                }
            }
        });

    }

    /**
     * The main layer gets no section when it has only one object, since that object is already
     * shown above. Every other layer always gets a header, a separator and its list.
     */
    private void addListViewToContainer(JSONObject layerInfo) throws JSONException {
        List<String> objectsTitles = mLOManager.getObjectsTitles(layerInfo);
        final Long layerId = layerInfo.getLong("layerId");

        if(!layerId.equals(mMainLayerId) || objectsTitles.size()>1) {
            addLayerName(layerInfo);
            addSeparate();
            addObjectsListView(layerId, objectsTitles);

        }
    }

    private void addObjectsListView(Long layerId, List<String> objectsTitles) throws JSONException {
        LinearLayout pseudoListView = createPseudoListView();
        // The layer id is stored as a tag on the container and the item index as a tag on each
        // item; the click handler reads both back.
        pseudoListView.setTag(layerId);

            for (int i = 0; i < objectsTitles.size(); i++) {
                // The main layer's list skips the object currently shown. For example, with 3
                // objects and mObjectIndex 1, items 0 and 2 are listed, still tagged with their
                // original indices.
                if(!layerId.equals(mMainLayerId) || i!=mObjectIndex){
                    addItemToList(i, objectsTitles.get(i), pseudoListView);
                }
            }

        layersList.addView(pseudoListView,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void addItemToList(int indexInList, String title, final LinearLayout pseudoListView) {
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.list_item_layer_objects, pseudoListView, false);
        itemView.setTag(indexInList);
        TextView layerObjectName = (TextView) itemView.findViewById(R.id.layerObjectName);
        layerObjectName.setText(title);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll is posted so it runs after the current click is handled, which
                // returns the view to the top.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                });
                addLayersObjectsFragment((Long) pseudoListView.getTag(), (Integer) v.getTag());
            }
        });
        pseudoListView.addView(itemView);
    }

    /**
     * The transaction is not added to the back stack, so the new instance simply takes the place
     * of this one in R.id.container.
     */
    private void addLayersObjectsFragment(Long layerId, int index) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, LayersObjectsFragment.newInstance(layerId, index), makeTag())
                .commit();
    }

    private LinearLayout createPseudoListView() {
        LinearLayout pseudoListView = new LinearLayout(getActivity());
        pseudoListView.setOrientation(LinearLayout.VERTICAL);
        pseudoListView.setDividerDrawable(getResources().getDrawable(R.drawable.divider_with_paddings));
        // Dividers are drawn only between items, not before the first or after the last.
        pseudoListView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return pseudoListView;
    }

    /**
     * Adds a bold, upper-cased layer name as the section header. Its padding is in raw pixels, not
     * dp.
     */
    private void addLayerName(JSONObject layerInfo) throws JSONException {
        Layer layer = mLOManager.getLayerUsingJSONObject(layerInfo);
        TextView layerName = new TextView(getActivity());
        layerName.setText(layer.getName().toUpperCase());
        layerName.setTextColor(Color.parseColor("#999999"));
        layerName.setPadding(7, 27, 0, 0);
        layerName.setTextSize(14);
        layerName.setTypeface(null, Typeface.BOLD);
        layersList.addView(layerName);
    }

    private void addSeparate() {
        RelativeLayout separate = new RelativeLayout(getActivity());
        separate.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        separate.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2));
        separate.setBackgroundColor(Color.parseColor("#c4c4c4"));

        layersList.addView(separate);
    }
}
