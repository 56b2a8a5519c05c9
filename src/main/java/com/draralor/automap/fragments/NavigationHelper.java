/*
 * Builds and drives the app's navigation: a material drawer topped by an account header of saved
 * profiles and, on non-handset layouts, a mini drawer and crossfader that switch between the full
 * drawer and an icon strip. Screens other than the map are BaseFragment instances added into one
 * container view, and each back stack entry is named by its fragment's tag, so getLastFragmentTag
 * reads the top screen from the stack. setFragment pushes, removeFragment pops and shows the
 * screen underneath, and both end in setupToolbar so the navigation icon follows the stack depth.
 * changeOrientation tears down and rebuilds the drawer and views while carrying the map state
 * across. setupNavigation must run before initFragments or any navigation call, because those use
 * the drawer, crossfader and fragment array it stores.
 */
package com.draralor.automap.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.draralor.automap.Metrics;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.ProfileActivity_;
import com.draralor.automap.graphics.AdvancedPanelSlideListener;
import com.draralor.automap.graphics.MainSlidingPaneLayout;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.profile.CustomPrimaryDrawerItem;
import com.draralor.automap.profile.CustomProfileDrawerItem;
import com.draralor.automap.profile.CustomProfileSettingDrawerItem;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.MiniDrawer;
import com.mikepenz.materialdrawer.interfaces.ICrossfader;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialize.util.UIUtils;

import java.io.File;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

/**
 * Holds one activity's navigation state. The fragment array's first entry must be a MapFragment
 * and its second a CarsFragment, because setupNavigation and animateFragment cast them.
 */
public class NavigationHelper {

    private static final String LOG_TAG = "NavigationHelper";
    /**
     * Set by changeOrientation to whether the map was in follow-car mode when the rotation began,
     * and read back through isRotationInFollowMode.
     */
    private boolean rotationInFollowMode = false;

    private Drawer mDrawer;
    private MiniDrawer mMiniDrawer;
    private Crossfader<MainSlidingPaneLayout> mCrossfader;
    private AccountHeader mAccountHeader;
    /**
     * Screens in drawer order. Drawer positions are one past array indexes, as
     * navigateToFragment(position - 1) and setSelectionAtPosition(index + 1) show.
     */
    private BaseFragment[] mFragments;

    private Toolbar mToolbar;

    private MainActivity mActivity;
    private FragmentManager mFragmentManager;
    private MapFragment mMapFragment;
    /**
     * Header item for the profile that ProfilePrefs reports as current. Clicking another profile
     * re-activates this item, and the actual switch is left to User.changeProfile.
     */
    private IProfile mCurProfile;
    private ViewGroup mMainContainer;
    private ViewGroup mLeftsideContainer;
    /**
     * Toggle in the crossfader layout. It is set only by createCrossfader, so it stays null on
     * handsets.
     */
    private ImageView mLandToggle;

    /**
     * Creates the single fragment container (id container) that every pushed screen is added to.
     * It goes into the main container on handsets and into the left-side container otherwise.
     * tabletToLandscape and tabletToPortrait later move it between the two.
     */
    public NavigationHelper(MainActivity activity) {
        mActivity = activity;
        mFragmentManager = activity.getFragmentManager();
        mMainContainer = (ViewGroup) mActivity.findViewById(R.id.mainContainer);
        mLeftsideContainer = (ViewGroup) mActivity.findViewById(R.id.leftsideContainer);
        FrameLayout container = new FrameLayout(mActivity);
        container.setId(R.id.container);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Utils.inHandsetMode()) {
            mMainContainer.addView(container);
        } else {
            mLeftsideContainer.addView(container);
        }
    }

    /**
     * Confirms and then removes a profile. An item with no ProfileInfo tag, such as the
     * delete-user settings item, stands for the current profile: it is dropped, the current
     * profile is cleared, and the user is switched to the first remaining profile when online, or
     * logged out when offline or when none remain. A tagged item removes just that profile and its
     * header entry. Either way, the server's external car data is deleted once no remaining
     * profile uses that server.
     */
    @SuppressWarnings("ConstantConditions")
    private void askRemoveProfile(final IDrawerItem item, final List<ProfileInfo> profileInfos) {
        final ProfileInfo info = (ProfileInfo) item.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(info == null ? mActivity.getResources().getString(R.string.confirm_remove_current_profile) :
                mActivity.getResources().getString(R.string.confirm_remove_profile, info.getLogin(), info.getServer()));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Metrics.Methods.sendMetric("OnClick Log out");
                if (info == null) {

                    // The list is saved without the current profile before the current profile is
                    // cleared, so profileInfos.get(0) below picks a profile other than the removed
                    // one.
                    ProfileInfo curProfile = ProfilePrefs.getCurrentProfile();
                    profileInfos.remove(curProfile);
                    ProfilePrefs.saveProfiles(profileInfos);
                    ProfilePrefs.setCurrentProfile(null);
                    // Example: removing the only profile on server A while one remains on server B
                    // deletes A's directory and keeps B's.
                    if (!haveProfilesOnServer(profileInfos, curProfile.getServer())) {
                        removeExternalCarData(curProfile.getServer());
                    }
                    if (NetworkUtil.isOnline()) {
                        if (profileInfos.size() > 0) {
                            User.getInstance().changeProfile(profileInfos.get(0), mActivity);
                        }
                        else {
                            User.getInstance().logout(mActivity);
                        }
                    }
                    else {
                        User.getInstance().logout(mActivity);
                    }
                } else {

                    profileInfos.remove(info);
                    ProfilePrefs.saveProfiles(profileInfos);
                    if (!haveProfilesOnServer(profileInfos, info.getServer())) {
                        removeExternalCarData(info.getServer());
                    }
                    // Only the header entry is removed here; the current profile and the drawer
                    // selection are left as they are.
                    mAccountHeader.removeProfileByIdentifier(item.getIdentifier());
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Scans linearly for a profile whose server string equals the given one. An empty list returns
     * false, which lets the caller delete that server's data.
     */
    private boolean haveProfilesOnServer(List<ProfileInfo> profiles, String server) {
        for (ProfileInfo profile : profiles) {
            if (profile.getServer().equals(server))
                return true;
        }
        return false;
    }

    /**
     * Deletes the server's external directory on an AsyncTask background thread, so the file work
     * stays off the UI thread. No completion or failure is reported back.
     */
    private static void removeExternalCarData(final String server) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                String storagePath = Utils.getServerExternalDir(server);
                Utils.deleteDirectory(new File(storagePath));
                return null;
            }
        }.execute();
    }

    /**
     * Builds the account header before the drawer because createDrawerBuilder attaches
     * mAccountHeader. Handsets get a full activity drawer with zero elevation. Other layouts get
     * the drawer as a bare view, wrapped with a mini drawer in a crossfader that is faded once
     * right after building and then linked to the mini drawer through CrossfadeWrapper.
     * changeOrientation calls this again after nulling the drawer fields.
     */
    public void setupNavigation(BaseFragment[] fragments, Toolbar toolbar) {
        mFragments = fragments;
        mMapFragment = (MapFragment) mFragments[0];
        mToolbar = toolbar;

        mAccountHeader = createAccountHeader();
        DrawerBuilder drawerBuilder = createDrawerBuilder();
        if (Utils.inHandsetMode()) {
            mDrawer = drawerBuilder.build();
            mDrawer.getDrawerLayout().setDrawerElevation(0);
        } else {
            mDrawer = drawerBuilder.buildView();
            mMiniDrawer = new MiniDrawer().withDrawer(mDrawer).withEnableSelectedMiniDrawerItemBackground(true);
            mCrossfader = createCrossfader();
            mCrossfader.crossFade();
            mMiniDrawer.withCrossFader(new CrossfadeWrapper(mCrossfader));
        }
    }

    /**
     * Re-syncs container visibility, the shown fragments and the drawer selection with whatever
     * the back stack already holds. With an empty stack it does nothing.
     */
    public void initFragments() {
        String entryName = getLastFragmentTag();
        if (!entryName.isEmpty()) {
            if (!Utils.inHandsetMode()) {
                mLeftsideContainer.setVisibility(View.VISIBLE);
                mCrossfader.getCrossFadeSlidingPaneLayout().removeFlingDetection();
            } else {
                mMainContainer.setVisibility(View.VISIBLE);
            }

            setupAddedFragment();

            // Only the top entry should stay visible, so every entry below it is hidden in one
            // transaction; with three entries, indexes 0 and 1 are hidden.
            if (mFragmentManager.getBackStackEntryCount() > 1) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                for (int i = 0; i < mFragmentManager.getBackStackEntryCount()-1; ++i) {
                    String tag = mFragmentManager.getBackStackEntryAt(i).getName();
                    transaction.hide(mFragmentManager.findFragmentByTag(tag));
                }
                transaction.commit();
            }

            // A popup-added screen has no drawer entry, so the selection stays on index 0, the
            // map. Otherwise the root entry's tag is matched against each fragment's tag to find
            // its drawer index.
            int fragmentNom = 0;
            if (!addedFromPopup(entryName)) {
                String rootEntryName = mFragmentManager.getBackStackEntryAt(0).getName();
                for (int i = 0; i < mFragments.length; ++i) {
                    if (rootEntryName.equals(mFragments[i].makeTag())) {
                        fragmentNom = i;
                        break;
                    }
                }
            }
            int identifier = mDrawer.getDrawerItems().get(fragmentNom).getIdentifier();
            if (!Utils.inHandsetMode()) {
                mMiniDrawer.setSelection(identifier);
            }
            // The array index is shifted by one into a drawer position, so index 2 selects
            // position 3. The false argument keeps the drawer's click listener from firing and
            // navigating again.
            mDrawer.setSelectionAtPosition(fragmentNom + 1, false);
        }
    }

    /**
     * Builds the profile switcher, which holds one item per saved profile plus an add-user and a
     * delete-user settings item. The remove listener and the delete item both pass allProfileInfos
     * to askRemoveProfile, so a removal edits that same list. It also sets mCurProfile to the item
     * matching the stored current profile.
     */
    private AccountHeader createAccountHeader() {
        final List<ProfileInfo> allProfileInfos = ProfilePrefs.getProfiles();
        final List<ProfileInfo> shownProfileInfos = ProfilePrefs.getProfiles();
        shownProfileInfos.remove(ProfilePrefs.getCurrentProfile());
        // Sized for every profile plus the two settings items; three profiles give five slots.
        IProfile[] items = new IProfile[allProfileInfos.size() + 2];
        int i = 0;

        CustomProfileDrawerItem.OnRemoveListener onCloseListener = new CustomProfileDrawerItem.OnRemoveListener() {
            @Override
            public void onRemove(IDrawerItem drawerItem) {
                askRemoveProfile(drawerItem, allProfileInfos);
            }
        };

        for (final ProfileInfo info : allProfileInfos) {
            items[i] = new CustomProfileDrawerItem(onCloseListener).withName(info.getLogin()).withNameShown(true).
                    withEmail(info.getServer()).withSelectedColor(Color.parseColor("#4E555B")).withTextColor(Color.WHITE)
                    .withTag(info).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                            // Clicking another profile resets the active header entry to the
                            // current one and asks User to switch; clicking the current one does
                            // nothing. Returning true tells the drawer the click was handled.
                            if (drawerItem != mCurProfile) {
                                mAccountHeader.setActiveProfile(mCurProfile);
                                User.getInstance().changeProfile((ProfileInfo) drawerItem.getTag(), mActivity);
                            }
                            return true;
                        }
                    });

            // Matched with equals against the stored current profile. If nothing matches,
            // mCurProfile keeps its previous value, which is null on the first build.
            if (info.equals(ProfilePrefs.getCurrentProfile())) {
                mCurProfile = items[i];
            }
            i++;
        }
        items[i++] = new CustomProfileSettingDrawerItem()
                .withName(mActivity.getResources().getString(R.string.profile_add_user))
                .withIcon(R.drawable.ico_adduser).withSelectedColor(Color.parseColor("#4E555B")).withTextColor(Color.WHITE)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The light background is on while the profile list is shown, so leaving
                        // the list through either settings item restores the dark background
                        // first.
                        changeDrawerBackground(false);
                        mDrawer.closeDrawer();
                        ProfileActivity_.intent(mActivity).start();
                        return true;
                    }
                });

        items[i++] = new CustomProfileSettingDrawerItem()
                .withName(mActivity.getResources().getString(R.string.profile_del_user))
                .withIcon(R.drawable.ico_delprofile).withSelectedColor(Color.parseColor("#4E555B")).withTextColor(Color.WHITE)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        changeDrawerBackground(false);
                        askRemoveProfile(drawerItem, allProfileInfos);
                        return true;
                    }
                });

        AccountHeader result = new AccountHeaderBuilder().withActivity(mActivity).withCompactStyle(true).
                withAccountHeader(R.layout.custom_profile_header).withTranslucentStatusBar(false)
                .addProfiles(items).withProfileImagesVisible(false).withSelectionSecondLineShown(true)
                .withCurrentProfileHiddenInList(true)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {

                        // Read before the header toggles its list: if the list is not shown yet it
                        // is about to open, so the light background goes on. Returning false lets
                        // the header do its own toggle.
                        boolean lightBackground = !mAccountHeader.isSelectionListShown();
                        changeDrawerBackground(lightBackground);
                        return false;

                    }
                })
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // Only non-handset layouts have a mini drawer, and it must refresh its
                        // profile display when the profile changes.
                        if (mMiniDrawer != null) {
                            mMiniDrawer.onProfileClick();
                        }
                        return true;
                    }
                })
                .withHeightPx(UIUtils.getActionBarHeight(mActivity)).build();

        // Marks the current profile as active; withCurrentProfileHiddenInList then leaves it out
        // of the list below the header.
        result.setActiveProfile(mCurProfile);

        return result;
    }

    /**
     * Creates one primary item per fragment, titled from the navigation_drawer string array and
     * given the icon at the same index. Titles, icons and items are indexed in step with
     * mFragments, so their orders must match.
     */
    private DrawerBuilder createDrawerBuilder() {
        Integer[] mMenuIcons = new Integer[]{R.drawable.ic__map, R.drawable.ic__list, R.drawable.ic__organizations,
                R.drawable.ic__reports, R.drawable.ic__layers, R.drawable.ic__label,
                R.drawable.ic_info_outline_white};
        String[] titles = mActivity.getResources().getStringArray(R.array.navigation_drawer);
        IDrawerItem[] items = new IDrawerItem[7];
        for (int i = 0; i < mFragments.length; ++i) {

            items[i] = new CustomPrimaryDrawerItem().withName(titles[i]).withIcon(mMenuIcons[i])
                    .withSelectedColor(Color.parseColor("#4E555B")).withSelectedTextColor(Color.WHITE).withTextColor(Color.WHITE);
        }
        return new DrawerBuilder().withActivity(mActivity).withAccountHeader(mAccountHeader).
                withSliderBackgroundColorRes(R.color.action_bar_color).addDrawerItems(items)
                .withTranslucentStatusBar(false)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Closing the drawer while the profile list is open collapses the list and
                        // restores the dark background, so the next open shows the main menu.
                        if (mAccountHeader.isSelectionListShown()) {
                            changeDrawerBackground(false);
                            mAccountHeader.toggleSelectionList(mActivity);
                        }
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .withDrawerWidthRes(R.dimen.sliding_pane_width)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // On handsets, clicks delivered with no view are ignored; on other layouts
                        // they still navigate.
                        if (view == null && Utils.inHandsetMode()) {
                            return false;
                        }

                        Utils.hideSoftKeyboard(mActivity);
                        // Position 1 is the first item, so it navigates to mFragments[0], the map.
                        navigateToFragment(position - 1);
                        mDrawer.closeDrawer();
                        // Handsets have no mini drawer and count the click as handled; otherwise
                        // the mini drawer syncs its selection and its result is returned.
                        return mMiniDrawer == null || mMiniDrawer.onItemClick(drawerItem);
                    }
                });
    }

    /**
     * Chooses the navigation icon in one of three cases. In follow-car mode, unless the layer
     * objects screen is on top, the home icon and the follow toolbar's icon are hidden. On
     * handsets a back arrow shows when more than one screen is stacked or the top one came from a
     * popup, and the menu icon shows otherwise; one drawer screen gives the menu icon, two give
     * the arrow. On other layouts the main toolbar has no icon, and the crossfader toggle shows
     * the menu icon for an empty stack or the arrow otherwise.
     */
    private void setupToolbar() {

        if (mMapFragment.isFollowCarMode() && !getLastFragmentTag().equals(
                LayersObjectsFragment_.makeTag(LayersObjectsFragment_.class))) {
            if (mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
            Toolbar followToolbar = (Toolbar) mActivity.findViewById(R.id.toolbar_follow_mode);
            if (followToolbar != null) {
                followToolbar.setNavigationIcon(null);
            }
        } else if (Utils.inHandsetMode()) {
            if (mFragmentManager.getBackStackEntryCount() > 1 || addedFromPopup(getLastFragmentTag())) {
                mToolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            } else {
                mToolbar.setNavigationIcon(R.drawable.ic_menu);
            }
            mActivity.setSupportActionBar(mToolbar);
        } else {
            mToolbar.setNavigationIcon(null);
            if (getLastFragmentTag().isEmpty()) {
                mLandToggle.setImageResource(R.drawable.ic_menu);
            } else {
                mLandToggle.setImageResource(R.drawable.ic_arrow_left_white_24dp);
            }
        }
    }

    /**
     * Assembles the tablet layout. The first pane holds the drawer slider plus a new left-side
     * container and is sliding_pane_width wide; the second holds the mini drawer strip and is
     * sliding_pane_icons_width wide. mMiniDrawer must already exist, because its view is built
     * here.
     */
    private Crossfader<MainSlidingPaneLayout> createCrossfader() {
        View miniDrawerView = mMiniDrawer.build(mActivity);
        miniDrawerView.setBackgroundResource(R.color.action_bar_color);
        final Crossfader<MainSlidingPaneLayout> result = new Crossfader<>();
        result.withBaseLayout(R.layout.crossfader).withContent(mActivity.findViewById(R.id.mainRoot))
                .withFirst(createOpenedDrawerLayout(mDrawer.getSlider()),
                        mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_width))
                .withSecond(miniDrawerView,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_icons_width))
                .withPanelSlideListener(new AdvancedPanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                    }

                    @Override
                    public void onPanelOpened(View panel) {
                    }

                    @Override
                    public void onPanelClosed(View panel) {
                        if (mAccountHeader.isSelectionListShown()) {
                            changeDrawerBackground(false);
                            mAccountHeader.toggleSelectionList(mActivity);
                        }
                    }

                    @Override
                    public void beforePanelOpening() {
                        // Opening the full pane first pops every stacked screen, so the pane opens
                        // with nothing in the left-side container.
                        while (!getLastFragmentTag().isEmpty()) {
                            removeFragment();
                        }
                    }

                    @Override
                    public void beforePanelClosing() {
                    }

                }).build();

        // The toggle sits in the crossfader's layout beside the mini drawer and is found through
        // the second pane's parent.
        mLandToggle = (ImageView) ((View)result.getSecond().getParent()).findViewById(R.id.toggle);
        mLandToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing stacked, the toggle fades between the full pane and the icon strip;
                // otherwise it acts as back and pops one screen.
                if (getLastFragmentTag().isEmpty()) {
                    result.crossFade();
                } else {
                    removeFragment();
                }
            }
        });
        return result;
    }

    /**
     * Uses the light navigation_bg while the profile list is shown and action_bar_color otherwise.
     */
    private void changeDrawerBackground(boolean light) {
        mDrawer.getSlider().setBackgroundResource(light ? R.color.navigation_bg : R.color.action_bar_color);
    }

    /**
     * Stacks the drawer slider and a new options container in one FrameLayout. The container is
     * offset by the icon strip width on the left and 60 pixels from the top, and it gets the
     * leftsideContainer id so later lookups by id can find it.
     */
    private ViewGroup createOpenedDrawerLayout(RelativeLayout drawerLayout) {
        FrameLayout result = new FrameLayout(mActivity);
        result.setLayoutParams(new FrameLayout.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_width), ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout optionsContainer = new FrameLayout(mActivity);
        FrameLayout.LayoutParams optionsParams = new FrameLayout.LayoutParams(mActivity.getResources().
                getDimensionPixelSize(R.dimen.sliding_pane_container_width), ViewGroup.LayoutParams.MATCH_PARENT);
        optionsParams.setMargins(mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_icons_width), 60, 0, 0);
        optionsContainer.setLayoutParams(optionsParams);
        optionsContainer.setId(R.id.leftsideContainer);
        result.addView(drawerLayout);
        result.addView(optionsContainer);
        return result;
    }

    /**
     * Handles a drawer choice by array index. Re-choosing the top screen only closes a handset
     * drawer, and a screen already on the stack is reached by popping down to it. Otherwise the
     * top screen clears its search, index 0 (the map) empties the stack, and any other index
     * replaces the whole stack with the new screen through setFragment(..., true).
     */
    public void navigateToFragment(int position) {

        // The metric item is the text after the last dot of Class.toString(); for example, "class
        // a.b.Foo" gives "Foo".
        String[] names = mFragments[position].getClass().toString().split("\\.");
        Metrics.Methods.sendMetric("OnClick Menu", "Item", names[names.length - 1]);
        String fragmentTag = mFragments[position].makeTag();
        if (getLastFragmentTag().equals(fragmentTag)) {
            if (Utils.inHandsetMode()) {
                mDrawer.closeDrawer();
            }
        } else {
            // A non-empty stack is also required, because with an empty stack the popping loop
            // below could never reach the tag.
            boolean fragmentExistsInHistory = mFragmentManager.findFragmentByTag(fragmentTag) != null && !getLastFragmentTag().isEmpty();
            if (fragmentExistsInHistory) {
                while (!getLastFragmentTag().equals(fragmentTag)) {
                    removeFragment();
                }
            } else {
                String lastTag = getLastFragmentTag();
                if (!lastTag.isEmpty()) {
                    ((BaseFragment)mFragmentManager.findFragmentByTag(lastTag)).cleanLandSearch();
                }

                // On handsets, an animated cars search screen is slid away with a single pop;
                // otherwise the main container is hidden and the stack emptied so the map shows.
                // The loop that follows empties any remainder on every layout.
                if (position == 0) {
                    if (Utils.inHandsetMode()) {
                        boolean animatedFragment = animateFragment(getLastFragmentTag());
                        if (animatedFragment) {
                            removeFragment();
                        } else {
                            mMainContainer.setVisibility(View.GONE);
                            while (mFragmentManager.getBackStackEntryCount() > 0) {
                                removeFragment();
                            }
                            setupToolbar();
                        }
                    }
                    while (!getLastFragmentTag().isEmpty()) {
                        removeFragment();
                    }
                    mDrawer.closeDrawer();
                } else {
                    setFragment(mFragments[position], true);
                }
                // Runs for index 0 as well. Only index 2 has a setup, which marks the map's
                // organization data dirty.
                fragmentSpecialSetups(position);
            }
        }
    }

    /**
     * Makes the matching container visible and pushes the fragment unless it is already on top;
     * popup-added tags are pushed even when they are on top. With setOnTop true, every stacked
     * screen is removed in the same transaction before the add, so the new screen becomes the only
     * entry. With false, the stack is kept and the previous top is hidden.
     */
    public void setFragment(BaseFragment fragment, boolean setOnTop) {
        closeMenu();
        if (!Utils.inHandsetMode()) {
            mLeftsideContainer.setVisibility(View.VISIBLE);
            mCrossfader.getCrossFadeSlidingPaneLayout().removeFlingDetection();
        } else {
            mMainContainer.setVisibility(View.VISIBLE);
        }
        if (!getLastFragmentTag().equals(fragment.makeTag()) || BaseFragment.addedFromPopup(fragment.makeTag())) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            if (animateFragment(fragment.makeTag())) {
                transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_to_bottom);
            }
            if (setOnTop) {
                // Each popBackStackImmediate drops one entry, so getLastFragmentTag moves down one
                // screen per loop while the removals wait in the transaction.
                while (!getLastFragmentTag().isEmpty()) {
                    transaction.remove(mFragmentManager.findFragmentByTag(getLastFragmentTag()));
                    mFragmentManager.popBackStackImmediate();
                }
                transaction.add(R.id.container, fragment, fragment.makeTag());
            } else {
                transaction.add(R.id.container, fragment, fragment.makeTag());
                Fragment lastFragment = mFragmentManager.findFragmentByTag(getLastFragmentTag());
                if (lastFragment != null) {
                    transaction.hide(mFragmentManager.findFragmentByTag(getLastFragmentTag()));
                }
            }
            transaction.commit();
            // The back stack entry is pushed in its own empty transaction named by the tag, which
            // is what getLastFragmentTag reads. Popping it does not undo the add, which is why
            // removeFragment removes the fragment explicitly.
            addToBackStack(fragment);
            // setupAddedFragment executes pending transactions first, so the new fragment and
            // entry exist when they are looked up by tag.
            setupAddedFragment();
        }
    }

    /**
     * Pops the top screen: removes its fragment, executes that removal, pops the matching entry,
     * shows whatever is now on top through setupShownFragment, and refreshes the toolbar. The
     * animated cars search screen also hides the soft keyboard, and on handsets the options menu
     * is rebuilt after non-animated screens. Callers loop on this until the top tag is empty or
     * matches a target, so each call must shrink the stack by one.
     */
    public void removeFragment() {
        boolean handsetMode = Utils.inHandsetMode();
        if (mFragmentManager.getBackStackEntryCount() == 0 && handsetMode) {
            mLeftsideContainer.setVisibility(View.GONE);
        } else {
            Log.d(LOG_TAG, "removeFragment: getLastFragmentTag() = " + getLastFragmentTag());
            BaseFragment removedFragment = (BaseFragment) mFragmentManager.findFragmentByTag(getLastFragmentTag());
            removedFragment.cleanLandSearch();
            boolean animatedFragment = animateFragment(removedFragment.makeTag());
            if (animatedFragment) {
                Utils.hideSoftKeyboard(mActivity);
                mFragmentManager.beginTransaction().remove(removedFragment).commit();
                mFragmentManager.executePendingTransactions();
                mFragmentManager.popBackStackImmediate();
                setupShownFragment(true);
            } else {
                mFragmentManager.beginTransaction().remove(removedFragment).commit();
                mFragmentManager.executePendingTransactions();
                mFragmentManager.popBackStackImmediate();
                setupShownFragment(false);
                if (handsetMode) {
                    mActivity.invalidateOptionsMenu();
                }
            }
            setupToolbar();
        }
    }

    /**
     * True only for the cars screen at index 1 while it is in search-only mode; that screen slides
     * in from the bottom and is popped with different container handling.
     */
    private boolean animateFragment(String tag) {
        CarsFragment carsFragment = ((CarsFragment) mFragments[1]);
        return tag.equals(carsFragment.makeTag()) && carsFragment.isForSearchOnly();
    }

    /**
     * Executes pending transactions so the new top is attached, then shows it, puts up its title
     * and refreshes the toolbar and options menu. The stack must be non-empty and its top tag must
     * resolve to a BaseFragment.
     */
    private void setupAddedFragment() {
        mFragmentManager.executePendingTransactions();
        String tag = getLastFragmentTag();
        BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(tag);
        mFragmentManager.beginTransaction().show(fragment).commit();
        fragment.showTitle();
        setupToolbar();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Called after a pop. With an empty stack it hides the left-side container and the title and
     * selects the map item; handsets then hide the main container unless the popped screen was
     * animated and show the map's title, while other layouts re-enable fling on the sliding pane.
     * With screens left, the new top is shown and its title and toolbar are restored.
     */
    private void setupShownFragment(boolean animatedFragment) {
        int count = mFragmentManager.getBackStackEntryCount();
        mDrawer.closeDrawer();
        if (count == 0) {
            mLeftsideContainer.setVisibility(View.GONE);
            hideFragmentTitle();
            // Position 1 is the first drawer item, the map at index 0.
            mDrawer.setSelectionAtPosition(1);
            if (Utils.inHandsetMode()) {
                if (!animatedFragment) {
                    mMainContainer.setVisibility(View.GONE);
                }
                mMapFragment.showTitle();
            } else {
                mCrossfader.getCrossFadeSlidingPaneLayout().setFlingDetection();
            }
        } else {
            String tag = getLastFragmentTag();
            BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(tag);
            mFragmentManager.beginTransaction().show(fragment).commit();
            mFragmentManager.executePendingTransactions();
            fragment.showTitle();
            setupToolbar();
        }
    }

    private void fragmentSpecialSetups(int position) {
        switch (position) {
            case 2: {
                // Index 2 is the third drawer screen; choosing it marks the map's organization
                // data as needing a refresh.
                mMapFragment.getCarsRenderer().setOrgIsDirty(true);
                break;
            }
        }
    }

    /**
     * Moves the shared fragment container, with its fragment views, from the main container into
     * the left-side container. Unless the map is following a car, it posts the top screen's title
     * to run after layout. A visible main container means a screen was showing, so the left-side
     * container takes over that visibility.
     */
    private void tabletToLandscape() {
        View container = mMainContainer.findViewById(R.id.container);
        mMainContainer.removeView(container);
        mLeftsideContainer.removeAllViews();
        mLeftsideContainer.addView(container);

        final BaseFragment lastFragment = (BaseFragment) mFragmentManager.findFragmentByTag(getLastFragmentTag());
        if (lastFragment != null && !mMapFragment.isFollowCarMode()) {
            mMainContainer.post(new Runnable() {
                @Override
                public void run() {
                    lastFragment.showTitle();
                }
            });
        }

        if (mMainContainer.getVisibility() == View.VISIBLE) {
            mMainContainer.setVisibility(View.GONE);
            mLeftsideContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Moves the container back into the main container, which becomes visible only if the left
     * side was showing a screen. The left side is hidden afterwards in every case.
     */
    private void tabletToPortrait() {
        View container = mLeftsideContainer.findViewById(R.id.container);
        mLeftsideContainer.removeView(container);
        mMainContainer.removeAllViews();
        mMainContainer.addView(container);

        if (mLeftsideContainer.getVisibility() == View.VISIBLE) {
            mMainContainer.setVisibility(View.VISIBLE);
        }
        mLeftsideContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the title block of whichever toolbar is showing: the main toolbar when it is visible,
     * otherwise the follow-mode toolbar if it exists.
     */
    public void hideFragmentTitle() {
        View titleView = null;
        if (mToolbar.getVisibility() != View.VISIBLE) {
            Toolbar followToolbar = (Toolbar) mActivity.findViewById(R.id.toolbar_follow_mode);
            if (followToolbar != null) {
                titleView = followToolbar.findViewById(R.id.actionBarTitleContainer);
            }
        } else {
            titleView = mToolbar.findViewById(R.id.actionBarTitleContainer);
        }
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * With no mini drawer (handsets), closes the drawer. With one, it fades back only when the
     * full pane is showing, since crossfade toggles.
     */
    public void closeMenu() {
        if (mMiniDrawer == null) {
            mDrawer.closeDrawer();
        } else if (mMiniDrawer.getCrossFader().isCrossfaded()) {
            mMiniDrawer.getCrossFader().crossfade();
        }
    }

    /**
     * Mirrors closeMenu: the fade runs only when the icon strip is showing.
     */
    public void openMenu() {
        if (mMiniDrawer == null) {
            mDrawer.openDrawer();
        } else if (!mMiniDrawer.getCrossFader().isCrossfaded()) {
            mMiniDrawer.getCrossFader().crossfade();
        }
    }

    /**
     * The handset drawer reports whether it is open; otherwise the full pane counts as open while
     * crossfaded.
     */
    public boolean isMenuOpened() {
        return mMiniDrawer == null ? mDrawer.isDrawerOpen() : mMiniDrawer.getCrossFader().isCrossfaded();
    }

    /**
     * Returns the name of the top back stack entry, which is a fragment tag set by addToBackStack.
     * For an empty stack it returns the empty string, which callers test with isEmpty().
     */
    public String getLastFragmentTag() {
        int count = mFragmentManager.getBackStackEntryCount();
        return count > 0 ? mFragmentManager.getBackStackEntryAt(count - 1).getName() : "";
    }

    /**
     * Commits an otherwise empty transaction only to record the tag as a back stack entry. commit
     * is asynchronous, so the entry appears once pending transactions execute.
     */
    private void addToBackStack(BaseFragment fragment) {
        mFragmentManager.beginTransaction().addToBackStack(fragment.makeTag()).commit();
    }

    /**
     * On handsets, hides stacked screens and locks the drawer closed. On other layouts, closes the
     * drawer, disables swiping on the sliding pane and zeroes the content's left margin so the
     * content starts at the left edge.
     */
    public void enableFollowCarMode() {

        if (Utils.inHandsetMode()) {
            mMainContainer.setVisibility(View.GONE);
            mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawer.closeDrawer();
            mCrossfader.getCrossFadeSlidingPaneLayout().removeFlingDetection();
            LinearLayout contentParent = (LinearLayout) mCrossfader.getCrossFadeSlidingPaneLayout().findViewById(R.id.content);
            SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams) contentParent.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            contentParent.setLayoutParams(params);
        }
    }

    /**
     * Undoes enableFollowCarMode. Handsets unlock the drawer. Other layouts restore fling and the
     * icon-strip-wide left margin, register the toolbar again, and reshow the title of the layer
     * objects screen if it is on top. The toolbar icon is refreshed on every layout.
     */
    @SuppressWarnings("ConstantConditions")
    public void disableFollowCarMode() {
        if (Utils.inHandsetMode()) {
            mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mCrossfader.getCrossFadeSlidingPaneLayout().setFlingDetection();
            LinearLayout contentParent = (LinearLayout) mCrossfader.getCrossFadeSlidingPaneLayout().findViewById(R.id.content);
            SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams) contentParent.getLayoutParams();
            params.setMargins(mActivity.getResources().getDimensionPixelSize(R.dimen.sliding_pane_icons_width), 0, 0, 0);
            contentParent.setLayoutParams(params);
            mActivity.setSupportActionBar(mToolbar);
            if (mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
            if (getLastFragmentTag().equals(LayersObjectsFragment_.makeTag(LayersObjectsFragment_.class))) {
                BaseFragment fragment = (BaseFragment) mFragmentManager.findFragmentByTag(getLastFragmentTag());
                fragment.showTitle();
            }
        }
        setupToolbar();
    }

    /**
     * On non-handset layouts the map always counts as visible; on handsets it counts only while
     * the main container over it is not visible.
     */
    public boolean isMapVisible() {
        return !Utils.inHandsetMode() || mMainContainer.getVisibility() != View.VISIBLE;
    }

    /**
     * Rebuilds the layout for a new orientation while keeping the stacked fragments. It saves the
     * map's center, zoom, layers and any followed-car path, removes the map fragment, re-roots the
     * activity view and moves the fragment container. It then rebuilds the drawer, mini drawer and
     * crossfader with the old selection, re-adds the map, and restores the map state once its view
     * is ready.
     */
    public void changeOrientation() {

        final boolean landOriented = Utils.isLandscape();

        // These map values are read before the map fragment is removed below and are reapplied in
        // the posted runnable.
        final IGeoPoint geoPoint = mMapFragment.mapView.getMapCenter();
        final int zoom = mMapFragment.mapView.getZoomLevel();
        final boolean hasLayers = mMapFragment.getLayersEnabled();
        rotationInFollowMode = mMapFragment.isFollowCarMode();
        final Polyline polyline = mMapFragment.getCarsRenderer().getPolyline();
        final GeoPoint startPoint;
        if (rotationInFollowMode) {
            startPoint = mMapFragment.getCarsRenderer().getStartPathFollowedCarMarker().getPosition();
        } else {
            startPoint = null;
        }

        // In follow mode the layer objects screen is dropped instead of being carried across the
        // rotation.
        if (rotationInFollowMode) {
            String fragmentTag = getLastFragmentTag();
            if (fragmentTag.equals(LayersObjectsFragment_.makeTag(LayersObjectsFragment_.class))) {
                Fragment fragment = mFragmentManager.findFragmentByTag(fragmentTag);
                hideFragmentTitle();
                mMainContainer.setVisibility(View.GONE);
                mLeftsideContainer.setVisibility(View.GONE);
                // commitAllowingStateLoss lets these transactions run even after the activity has
                // saved its state, where plain commit would throw.
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                mFragmentManager.popBackStackImmediate();
            }
        }

        mFragmentManager.beginTransaction().remove(mMapFragment).commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();

        // The activity root is detached from its parent and placed directly under
        // android.R.id.content, dropping the crossfader wrapping, so createCrossfader can wrap it
        // again.
        View activityRoot = mActivity.findViewById(R.id.mainRoot);
        if (activityRoot != null) {
            ((ViewGroup) activityRoot.getParent()).removeAllViews();
        }

        ViewGroup contentRoot = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (contentRoot != null) {
            contentRoot.removeAllViews();
            contentRoot.addView(activityRoot);
        }

        if (landOriented) {
            tabletToLandscape();
        } else {
            tabletToPortrait();
        }

        // The drawer position is read before the old drawer is dropped and is reapplied to the new
        // one without firing its click listener.
        int selectedPos = mDrawer.getCurrentSelectedPosition();
        // Cleared so setupNavigation builds fresh views; on handsets mMiniDrawer and mCrossfader
        // stay null afterwards.
        mDrawer = null;
        mMiniDrawer = null;
        mCrossfader = null;
        setupNavigation(mFragments, mToolbar);
        mDrawer.setSelectionAtPosition(selectedPos, false);
        if (mMiniDrawer != null) {
            mMiniDrawer.setSelection(mDrawer.getCurrentSelection());
            mMiniDrawer.updateItem(mDrawer.getCurrentSelection());
        }
        setupToolbar();

        // The map is re-added to mapContainer and executed at once, so mapView exists when the
        // runnable is posted below.
        mFragmentManager.beginTransaction().add(R.id.mapContainer, mMapFragment).commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();

        // Posted to run later on the UI thread, after the re-added map view is attached, so
        // center, zoom, layers and path apply to the new view.
        mMapFragment.mapView.post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.mapView.getController().setCenter(geoPoint);
                mMapFragment.mapView.getController().setZoom(zoom);

                if (landOriented) {
                    mMapFragment.showTitle();
                }
                if (hasLayers) {
                    mMapFragment.getLayerController().setNeedToRedraw(true);
                    mMapFragment.setLayersEnabled();
                    mMapFragment.drawLayers();
                }
                // startPoint is non-null only when the rotation began in follow mode; the saved
                // path is then redrawn from it.
                if (startPoint != null) {
                    mMapFragment.getCarsRenderer().setPolyline(polyline, startPoint);
                }
            }
        });

        // In portrait the top screen's title is shown right away; in landscape, tabletToLandscape
        // has already posted it.
        String lastShownFragmentTag = getLastFragmentTag();
        if (!landOriented && !lastShownFragmentTag.isEmpty()) {
            ((BaseFragment) mFragmentManager.findFragmentByTag(lastShownFragmentTag)).showTitle();
        }
    }

    /**
     * True when the tag equals the simple class name of the car screen or the layer objects
     * screen; these screens are treated as popup-added rather than as drawer entries.
     */
    private boolean addedFromPopup(String tag) {
        return tag.equals(CarFragment_.class.getSimpleName()) || tag.equals(LayersObjectsFragment_.class.getSimpleName());
    }

    public boolean isRotationInFollowMode() {
        return rotationInFollowMode;
    }

    /**
     * Adapts Crossfader to the ICrossfader interface that MiniDrawer expects, mapping crossfade
     * and isCrossfaded onto crossFade and isCrossFaded. closeMenu, openMenu and isMenuOpened reach
     * the crossfader through it.
     */
    class CrossfadeWrapper implements ICrossfader {

        private Crossfader mCrossfader;

        public CrossfadeWrapper(Crossfader crossfader) {
            mCrossfader = crossfader;
        }

        @Override
        public void crossfade() {
            mCrossfader.crossFade();
        }

        @Override
        public boolean isCrossfaded() {
            return mCrossfader.isCrossFaded();
        }
    }
}
