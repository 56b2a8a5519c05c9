package com.draralor.automap.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.LayersGroupsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.GroupLayers;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Фрагмент со списком групп слоев. По нажатию на группу открывается
 * фрагмент со слоями этой группы.
 */
@EFragment(R.layout.fragment_groups_layers)
public class GroupsLayersFragment extends BaseFragment {

    private static final String LOG_TAG = GroupsLayersFragment.class.getSimpleName();
    /** Список подгрупп слоев */
    private ArrayList<GroupLayers> groupsLayers;

    /** Адаптер для ListView */
    private LayersGroupsArrayAdapter mLayersGroupsArrayAdapter = null;
    private ListView mListView;
    private RelativeLayout mErrorInfo;
    private FragmentsCallbacks mCallbacks;

    /**
     * Scroll state of the list. It is saved on item click, in onSaveInstanceState and in
     * onDestroy, and restored in onResume.
     */
    private Parcelable mListViewState;

    /**
     * Returns the generated subclass so the annotations take effect.
     */
    public static GroupsLayersFragment newInstance() {
        return new GroupsLayersFragment_();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Текст для фильтрации
     * @param searchText
     */
    @Override
    public void filter(String searchText) {
        // Filtering is ignored until the list has been loaded and the adapter exists.
        if (mLayersGroupsArrayAdapter != null)
            mLayersGroupsArrayAdapter.getFilter().filter(searchText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(R.id.listView);
        mErrorInfo = (RelativeLayout) view.findViewById(R.id.errorInfo);

        // The reload button in the error panel starts the background load again.
        RelativeLayout reload = (RelativeLayout) mErrorInfo.findViewById(R.id.btnReload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLayers();
            }
        });

        // нажатие на группу
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // перезапишем в любом случае
                saveListViewPosition();

                // Name and id are read from the row's views, so each row layout must contain
                // textLayerId and layerName.
                TextView layerIdField = (TextView) view.findViewById(R.id.textLayerId);
                TextView layerNameField = (TextView) view.findViewById(R.id.layerName);
                String layerName = layerNameField.getText().toString();
                String layerID = layerIdField.getText().toString();

                // окошко со слоями
                mCallbacks.getNavigationHelper().setFragment(LayersFragment.newInstance(layerName, layerID), false);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        mTitle = getString(R.string.layers);
        showTitle();

        mCallbacks = (FragmentsCallbacks) getActivity();

        // Without a system bundle, falls back to the copy that onDestroy stored in the activity's
        // shared states under makeTag(). A new instance can then reuse the list without reloading;
        // a state saved before the first load ended holds no list, so it loads.
        if (state == null)
            state = mCallbacks.getSavedStates().getBundle(makeTag());

        if (state != null && state.getParcelableArrayList("groupsLayers") != null) {
            // восстановим список слоев
            groupsLayers = state.getParcelableArrayList("groupsLayers");
            mListViewState = state.getParcelable("mListViewState");
            // A restored list is shown directly, without a background load.
            setLayers();
        } else {
            getLayers();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again with an empty list, it reloads. The adapter is refreshed because the
        // data may have changed while hidden.
        if ( getActivity()!=null &&  !hidden) {
            if (groupsLayers == null || groupsLayers.size() == 0) {
                getLayers();
            }

            if (mLayersGroupsArrayAdapter != null)
                mLayersGroupsArrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // убрать диалог загрузки, если он видим
        dismissProgressDialog();
        // восстановим позицию, если она была сохранена
        setListViewPosition();

        // Loads with a progress dialog only when this fragment is the last one in the navigation
        // helper.
        if (((FragmentsCallbacks) getActivity()).getNavigationHelper().getLastFragmentTag()
                .equals(makeTag())) {
            if (groupsLayers == null || groupsLayers.size() == 0) {
                mListView.setVisibility(View.VISIBLE);

                showProgressDialog();
                getLayers();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // сохраним состояние ListView (Позицию)
        saveListViewPosition();

        outState.putParcelable("mListViewState", mListViewState);
        // сохраняем сохраненный слои
        outState.putParcelableArrayList("groupsLayers", groupsLayers);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still queued or running would fill the views of a destroyed fragment.
        BackgroundExecutor.cancelAll("groupsLayersThread", true);

        //  если есть данные по ссылке
        if (groupsLayers != null && !groupsLayers.isEmpty()) {
            saveListViewPosition();

            // сохраняем в общем хранилище
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("groupsLayers", groupsLayers);
            bundle.putParcelable("mListViewState", mListViewState);

            // пакуем ключ на главном хранилище
            Bundle mainBundle =  mCallbacks.getSavedStates();
            mainBundle.putBundle(makeTag(), bundle);
        } else if (mCallbacks.getSavedStates().containsKey(makeTag())) {  // если удаляется, удаляем сохраненные настройки из главного хранилища
            mCallbacks. getSavedStates().remove(makeTag());
        }
    }

    /** ================================================== РАБОТА С ПОТОКАМИ ========================================== **/
    /**
     * Метод получения списка групп слоев из хранилища
     */
    @Background(id="groupsLayersThread")
    protected void getLayers() {

        Store storeGroupLayers = StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        groupsLayers = (ArrayList<GroupLayers>) storeGroupLayers.getAll();

        setLayers();
    }

    /**
     * Отобразим слои на форме
     */
    @UiThread
    protected void setLayers() {

        mErrorInfo.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        if (!groupsLayers.isEmpty()) {
            mLayersGroupsArrayAdapter = new LayersGroupsArrayAdapter(getActivity(), groupsLayers);

            mListView.setAdapter(mLayersGroupsArrayAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mLayersGroupsArrayAdapter.notifyDataSetChanged();
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
        }

        dismissProgressDialog();
    }


    /**=================================================== РАБОТА СО СОСТОЯНИЕМ ФРАГМЕНТА ============================ */

    /**
     * Устанавливаем ListView в сохраненную позицию
     */
    private void setListViewPosition() {
        // Skipped until a state has been saved at least once.
        if (mListViewState != null)
            mListView.onRestoreInstanceState(mListViewState);
    }

    /**
     * Сохраняем текущую позицию ListView
     */
    private void saveListViewPosition() {
        mListViewState = mListView.onSaveInstanceState();
    }
}
