/*
 * Shows the group layers stored under one layer id as a multi-choice list. onViewCreated sets the
 * title, shows the progress dialog and starts getLayers on the background thread with id
 * "groupsLayersThread". getLayers reads the list from the GROUPS_LAYERS store and hands it to
 * setLayers on the UI thread, which attaches the adapter and closes the dialog. onDestroy cancels
 * that background id, so a late load does not run after the fragment is gone.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.LayersArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.storeModels.GroupLayers;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;

@EFragment(R.layout.fragment_layers)
public class LayersFragment extends BaseFragment {
    private static final String LOG_TAG = LayersFragment.class.getSimpleName();

    private List<GroupLayer> mLayerList;
    private ListView mListView;
    private LayersArrayAdapter mLayersArrayAdapter = null;

    public static LayersFragment newInstance(String title, String layerID) {
        LayersFragment fragment = new LayersFragment_();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("layerID", layerID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is emptied, so no option items show while this fragment is on screen.
        menu.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        // Cancels any queued or running getLayers task with this id and interrupts it if it is
        // running.
        BackgroundExecutor.cancelAll("groupsLayersThread", true);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = getArguments().getString("title");
        showTitle();
        mListView = (ListView) view.findViewById(R.id.listView);
        showProgressDialog();
        getLayers();
    }

    /**
     * Runs off the UI thread because the store lookup may block. mLayerList is written here and
     * read in setLayers, which this method queues only after the write.
     */
    @Background(id = "groupsLayersThread")
    protected void getLayers() {
        GroupsLayers store = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        GroupLayers groupLayers = store.getGroupLayersById(getArguments().getString("layerID"));
        mLayerList = groupLayers.getGroupLayers();
        setLayers();
    }

    @UiThread
    protected void setLayers() {
        // With an empty list the ListView gets no adapter, but the dialog is still closed.
        if (mLayerList.size() != 0) {
            mLayersArrayAdapter = new LayersArrayAdapter(getActivity(), mLayerList, mListView);
            mListView.setAdapter(mLayersArrayAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        dismissProgressDialog();
    }

}
