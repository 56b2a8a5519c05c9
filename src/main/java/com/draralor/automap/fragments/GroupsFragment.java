/*
 * Shows the groups of one organization as a checkable list and keeps the organization's selection
 * state and the map statistics in step with the checkboxes. onActivityCreated opens a progress
 * dialog and starts getGroups on the "groupsThread" background thread; getGroups reads the groups
 * and the organization from the stores, counts the selected groups and hands off to setGroups on
 * the UI thread. After that, the toggle label and the per-item checkbox listener both update the
 * shared mCheckedItemsCount and showAllChecked. They then call setStateForCurrentOrganization and
 * may run updateOrg, which reports to the target fragment through onActivityResult.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.GroupsArrayAdapter;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.api.BackgroundExecutor;

@EFragment(R.layout.fragment_groups)
public class GroupsFragment extends  BaseFragment{

    /**
     * Request code for every answer updateOrg sends; the next two are the result codes it chooses
     * between.
     */
    protected final static  int GROUPS_FRAGMENT_ANSWER = 12;
    protected final static  int GROUPS_FRAGMENT_CHECKED = 13;
    protected final static int GROUPS_FRAGMENT_CHECKED_ALL = 14;

    private static final String LOG_TAG = GroupsFragment.class.getSimpleName();

    // элементы формы
    private ListView mListView;
    private TextView mShowAllGroupsTV;
    @StringRes
    String hide_all, show_all;
    /**
     * True while the toggle reads hide_all; the toggle click and the item listener flip it.
     */
    private boolean showAllChecked;

    private List<Group> mGroupList;
    private Organization mCurrentOrganization;
    private GroupsArrayAdapter mGroupsArrayAdapter;
    // счетчик отмеченных групп
    private int mCheckedItemsCount = 0;

    /**
     * Title and orgId travel in the arguments and are read back in onActivityCreated and
     * getGroups; orgId must be non-null because putLong unboxes it.
     */
    public static GroupsFragment newInstance(String title, Long orgId) {
        GroupsFragment fragment = new GroupsFragment_();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("orgId", orgId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views must be set before setGroups runs on the UI thread, which
        // onActivityCreated's load guarantees by starting later.
        mListView = (ListView) view.findViewById(R.id.groupsList);
        mShowAllGroupsTV = (TextView) view.findViewById(R.id.showAllGroupsCheckBox);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitle = getArguments().getString("title");

        showTitle();
        // The dialog opened here is closed by setGroups once loading ends, or by onPause.
        showProgressDialog();
        getGroups();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        // Cancels queued or running getGroups work by its id and interrupts it, so a late load
        // does not reach setGroups after the fragment is gone.
        BackgroundExecutor.cancelAll("groupsThread", true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    @Background(id="groupsThread")
    protected void getGroups() {
        Long orgId = getArguments().getLong("orgId");

        Groups storeGroups = (Groups) StoreManager.getInstance().getStore(Stores.GROUPS);
        mGroupList = storeGroups.getGroupsByOrgId(orgId);

        // Получим current organization и поменяем ей статус, когда выберем группу.
        Organizations orgStore = (Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
        mCurrentOrganization = orgStore.getById(orgId);

        // Example: selections [true, true, false] give sameness false and mCheckedItemsCount 2;
        // all equal gives sameness true.
        if (mGroupList != null && mGroupList.size() != 0) {
            boolean checkboxesValue = mGroupList.get(0).isSelected();
            boolean sameness = true;

            for (int i = 0; i < mGroupList.size(); i++) {
                if (mGroupList.get(i).isSelected() != checkboxesValue) sameness = false;

                // Adds to the current counter, which starts at 0 for a new fragment instance.
                if (mGroupList.get(i).isSelected()) mCheckedItemsCount++;  // для того что бы узнать, все ли группы незаполнены
            }

            setGroups(sameness);
        } else {
            setGroups(false);
        }
    }

    @UiThread
    protected void setGroups(boolean sameness) {

        // With no groups nothing is bound and the toggle gets no click listener; only the dialog
        // is closed.
        if (mGroupList.size() != 0) {
            // The adapter gets mItemCheckedChangeListener, and that listener reads each Group from
            // the checkbox tag, so the adapter must tag each checkbox with its Group.
            mGroupsArrayAdapter = new GroupsArrayAdapter(getActivity(), mGroupList, mItemCheckedChangeListener);

            mListView.setAdapter(mGroupsArrayAdapter);


            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // если все флаги выбраны
            // или невыбраны, меняем значение показать все
            if (sameness) {
                // When selections are mixed neither branch runs, so the label keeps its layout
                // text and showAllChecked stays false.
                if (mGroupList.get(0).isSelected()) {
                    showAllChecked = true;
                    mShowAllGroupsTV.setText(hide_all);
                }
                else {
                    showAllChecked = false;
                    mShowAllGroupsTV.setText(show_all);
                }
            }

            // Обработчик для выбора всех групп
            mShowAllGroupsTV.setOnClickListener(mGroupsListener);
        }

        dismissProgressDialog();
    }

    private View.OnClickListener mGroupsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAllChecked = !showAllChecked; //  меняем состояние
            // получаем выбранные или нет группы в зависимости от флага showAll
            mShowAllGroupsTV.setText(showAllChecked ? hide_all : show_all);

            // Rewrites the groups only when something would change: with 5 groups all checked,
            // switching to show-all skips the loop, and switching to hide-all with none checked
            // skips it too.
            if ((showAllChecked && (mCheckedItemsCount != mGroupList.size())) || (!showAllChecked && (mCheckedItemsCount != 0)))
            {
                for (int i = 0; i < mGroupList.size(); i++ ) {
                    mGroupList.get(i).setSelected(showAllChecked);
                }
                // The cast requires the host activity to implement FragmentsCallbacks.
                mGroupsArrayAdapter.notifyDataSetChanged();
                ((FragmentsCallbacks) getActivity()).updateMapStatistics();
            }
            //переопределим количество выбранных - все или не одного
            mCheckedItemsCount = (showAllChecked) ? mGroupList.size() : 0;
            /** Меняем состояние активной организации */
                setStateForCurrentOrganization();
            // Runs after the organization state is set, so the store scan in updateOrg sees the
            // new state.
            updateOrg();
        }
    };

    private CompoundButton.OnCheckedChangeListener mItemCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Group group = (Group) buttonView.getTag();
            group.setSelected(isChecked);
            // Keeps the counter in step one change at a time; it relies on the callback firing
            // only on real changes.
            mCheckedItemsCount += isChecked ? 1 : -1;

            // для того что бы узнать, все ли группы выбраны
            if (mCheckedItemsCount == mGroupList.size() && !showAllChecked)
            {
                showAllChecked = true;
                mShowAllGroupsTV.setText(hide_all);
            }
            else if (showAllChecked) {
                // Reached whenever showAllChecked is true and not every group is checked, e.g. 4
                // groups all checked and one unchecked gives count 3, so the label returns to
                // show_all.
                showAllChecked = false;
                mShowAllGroupsTV.setText(show_all);
            }

            /** Меняем состояние активной организации */
            setStateForCurrentOrganization();

            /** посылаем сигнал на обновление каунтера, если снято или добавлено.*/
            if (mCheckedItemsCount == 0 || (mCheckedItemsCount == 1 && isChecked))
                {
                    // Called only when the count drops to 0 or rises from 0 to 1, that is when the
                    // organization moves between none and some; a move to or from all does not
                    // call it here.
                    updateOrg();
                }

            /** Обновляем статистику для карты*/
            ((FragmentsCallbacks) getActivity()).updateMapStatistics();
        }
    };

    /**
     * Меняем состояние активной организации
     */
    private void setStateForCurrentOrganization() {

        // Example with 3 groups: 3 gives SELECTED_ALL, 0 gives NOT_SELECTED, 1 or 2 gives
        // SELECTED_NOT_ALL; an empty list with count 0 matches the first test.
        if (mCheckedItemsCount == mGroupList.size())
            mCurrentOrganization.setSelected(State.SELECTED_ALL);
        else if (mCheckedItemsCount == 0)
            mCurrentOrganization.setSelected(State.NOT_SELECTED);
        else
            mCurrentOrganization.setSelected(State.SELECTED_NOT_ALL);
    }

    @Background
    public void updateOrg() {
        Organizations
                orgStore = (Organizations)
                StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);

        List<Organization> allOrgs = orgStore.getAll();
        int checkedOrgsCount = 0;

        /** Просто узнаем количестов всех организаций с выбранным ВСЕ */
        for (int i = 0; i < allOrgs.size(); i++ ) {
            if (allOrgs.get(i).getSelected() == State.SELECTED_ALL) checkedOrgsCount++;
        }

        // Example with 5 organizations: 5 fully selected sends CHECKED_ALL; 0, 1 or 4 sends
        // CHECKED; 2 or 3 sends nothing.
        if (checkedOrgsCount == allOrgs.size())
            getTargetFragment().onActivityResult(GROUPS_FRAGMENT_ANSWER, GROUPS_FRAGMENT_CHECKED_ALL, null);
        else if (checkedOrgsCount <= 1 || checkedOrgsCount == allOrgs.size()-1) {
            getTargetFragment().onActivityResult(GROUPS_FRAGMENT_ANSWER, GROUPS_FRAGMENT_CHECKED, null);
        }
    }

}
