/*
 * Hosts a five-page tabbed ViewPager of library lists (playlists, songs, albums, artists, genres)
 * as child fragments, with a tab strip and a back button that forwards to the activity. The
 * private adapter creates each page lazily in getItem and caches it in fragmentPages, so the
 * pager, the CrossFragmentInterface methods and saveState all see the same instances. A page can
 * swap itself for another fragment through mChangeFragmentListener. setFragment replaces the
 * cached entry and runs a child transaction, and getItemPosition then reports the old fragment
 * once as POSITION_NONE so the pager drops it. Back, navigation, load-in-deck and selection calls
 * are forwarded to whichever page is current.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.utils.Utils;
import com.evlevan.common.view.CrossViewPager;
import com.evlevan.common.widgets.PagerSlidingTabStrip;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.ArrayList;
import java.util.Iterator;

import virtual.dj.mixer.circle.R;

public class LocalLibraryPagerFragment extends Fragment implements CrossFragmentInterface {

    /**
     * Bundle key read in onCreateView to choose the page to reopen. Bundle.getInt returns 0 when
     * the key is absent, which is the playlists page.
     */
    private static final String PAGE_INDEX_KEY = "page_index";
    /**
     * Sizes fragmentPages and getCount. It must match the positions 0 to 4 handled in getItem and
     * getPageTitle.
     */
    public static final int PAGE_NUMBER = 5;


    private CrossViewPager mLibraryPager;
    private CollectionViewPagerAdapter mPagerAdapter;

    /**
     * Given to every page created in getItem or restored in restoreState, and passed on to each
     * replacement fragment, so a swapped-in page can swap again.
     */
    AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener = new AbstractSongsFragment.ChangeFragmentListener() {
        @Override
        public void onNeedToChangeFragment(Fragment currentFragment, Fragment newFragment, Fragment.SavedState savedStateToRestore) {
            if (newFragment instanceof AbstractSongsFragment)
                ((AbstractSongsFragment<?>) newFragment).setChangeFragmentListener(this);
            if (savedStateToRestore != null) {
                // setInitialSavedState only works on a fragment not yet added, so it must run
                // before setFragment's transaction adds it.
                newFragment.setInitialSavedState(savedStateToRestore);
            }
            // The swap always targets the page currently shown, not necessarily the page that
            // asked for it.
            mPagerAdapter.setFragment(newFragment, mLibraryPager.getCurrentItem(), true);
            // Makes the pager call getItemPosition, which returns POSITION_NONE for the replaced
            // fragment so its view is removed.
            mPagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void refreshTitleIfNeeded(AbstractSongsFragment<?> currentFragment) {
            // Only the visible page may rewrite the action bar; refresh requests from off-screen
            // pages are ignored.
            if (getActivity() != null && mPagerAdapter.getItem(mLibraryPager.getCurrentItem()) == currentFragment) {
                currentFragment.generateTitleAndSubtitle(((AppCompatActivity) getActivity()).getSupportActionBar());
            }
        }

    };

    /**
     * Both paging methods return whatever the CrossViewPager reports.
     */
    public boolean pageRight() {
        return mLibraryPager.pageRight();
    }

    public boolean pageLeft() {
        return mLibraryPager.pageLeft();
    }

    public CrossViewPager getViewPager() {
        return mLibraryPager;
    }

    public FragmentPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library_pager, container, false);
        mLibraryPager = rootView.findViewById(R.id.view_pager);
        ((ViewGroup.MarginLayoutParams) mLibraryPager.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
        mPagerAdapter = new CollectionViewPagerAdapter(getChildFragmentManager());
        mLibraryPager.setAdapter(mPagerAdapter);

        // Without saved state the pager opens on page 1, the songs list.
        int positionToRestore = 1;
        if (savedInstanceState != null) {
            positionToRestore = savedInstanceState.getInt(PAGE_INDEX_KEY);
        }
        mLibraryPager.setCurrentItem(positionToRestore);
        mLibraryPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4f, getResources().getDisplayMetrics()));


        PagerSlidingTabStrip pagerHeader = rootView.findViewById(R.id.pager_header);

        // Bound after setAdapter so the strip can read the page count and titles.
        pagerHeader.setViewPager(mLibraryPager);

        View backBtn = rootView.findViewById(R.id.FAB_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity)getActivity()).onBackPressed();
            }
        });

        // Before Lollipop, the back button's background is tinted with the theme's colorAccent
        // using ADD blending.
        if (!Utils.hasLollipop()) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            theme.resolveAttribute(android.support.design.R.attr.colorAccent, typedValue, true);
            backBtn.getBackground().setColorFilter(typedValue.data, PorterDuff.Mode.ADD);
        }

        return rootView;
    }

    @Override
    public boolean performBackOperation() {
        // getItem returns the cached page, or creates it if it is still absent. Back is handled
        // only when the current page implements CrossFragmentInterface and reports success;
        // otherwise this returns false.
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        return currentFragment instanceof CrossFragmentInterface
                && ((CrossFragmentInterface) currentFragment).performBackOperation();
    }

    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    @Override
    public void performNavigation(int value) {
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface)
            ((CrossFragmentInterface) currentFragment).performNavigation(value);
    }

    @Override
    public void performLoadInDeck(int value) {
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface)
            ((CrossFragmentInterface) currentFragment).performLoadInDeck(value);
    }

    @Override
    public void performSelection(int value) {
        Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (currentFragment instanceof CrossFragmentInterface)
            ((CrossFragmentInterface) currentFragment).performSelection(value);
    }

    @Override
    public void generateTitleAndSubtitle(ActionBar actionBar) {

    }


    /**
     * Keeps its own page cache instead of relying only on FragmentPagerAdapter lookups, so pages
     * can be replaced in place.
     */
    private class CollectionViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pre-filled with nulls in the constructor so get and set work by index; null means the
         * page has not been created yet.
         */
        private ArrayList<AbstractSongsFragment<?>> fragmentPages = new ArrayList<>(PAGE_NUMBER);
        private Bundle fragmentState = new Bundle();
        /**
         * Set by setFragment and cleared the first time getItemPosition sees that fragment.
         */
        private Fragment fragmentToBeInvalidated = null;
        /**
         * setPrimaryItem is called repeatedly by the pager, so the title is regenerated only when
         * the primary fragment actually changes.
         */
        private Fragment mCurrentFragment = null;

        /**
         * Integer.MIN_VALUE matches no page, so getItem attaches fragmentState as arguments only
         * after this is set to a page index, and then resets it.
         */
        int restoredPosition = Integer.MIN_VALUE;

        /**
         * @param fm The {@link android.support.v4.app.FragmentManager} that will be used to manage
         *           the fragments of this adapter.
         */
        public CollectionViewPagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < PAGE_NUMBER; i++) {
                fragmentPages.add(null);
            }
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Fragment fragment = (Fragment) object;
            if (fragment != mCurrentFragment) {
                if (fragment != null && fragment instanceof CrossFragmentInterface)
                    ((CrossFragmentInterface) fragment).generateTitleAndSubtitle(getActionBar());
                mCurrentFragment = fragment;
            }
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0 to 4 throw IndexOutOfBoundsException here, since the list always
            // holds exactly PAGE_NUMBER entries.
            AbstractSongsFragment<?> mFragment = fragmentPages.get(position);
            if (mFragment == null) {
                switch (position) {
                    case 0:
                        if (restoredPosition != position) {
                            mFragment = new PlaylistsFragment();
                        } else {
                            PlaylistsFragment playlistsFragment = new PlaylistsFragment();
                            mFragment = playlistsFragment;
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 1:
                        mFragment = new SongsFragment();
                        if (restoredPosition == position) {
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 2:
                        if (restoredPosition != position) {
                            mFragment = new AlbumsFragment();
                        } else {
                            AlbumsFragment albumsFragment = new AlbumsFragment();
                            mFragment = albumsFragment;
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 3:
                        if (restoredPosition != position) {
                            mFragment = new ArtistsFragment();
                        } else {
                            ArtistsFragment artistsFragment = new ArtistsFragment();
                            mFragment = artistsFragment;
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 4:
                        if (restoredPosition != position) {

                            mFragment = new GenresFragment();

                        } else {
                            GenresFragment mostplayedFragment = new GenresFragment();
                            mostplayedFragment = new GenresFragment();
                            mFragment = mostplayedFragment;
                            mFragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                }
                // Every page created here gets the swap listener and is cached, so later calls
                // return the same instance.
                mFragment.setChangeFragmentListener(mChangeFragmentListener);
                fragmentPages.set(position, mFragment);
            }

            return mFragment;
        }

        @Override
        public Parcelable saveState() {
            // Each created page is stored with putFragment under "fragmentPage" plus its index,
            // for example "fragmentPage3" for artists; pages never created are skipped.
            Bundle state = new Bundle();

            FragmentManager mFragmentManager = getChildFragmentManager();
            for (int i = 0; i < fragmentPages.size(); i++) {
                Fragment f = fragmentPages.get(i);
                if (f != null)
                    mFragmentManager.putFragment(state, "fragmentPage" + i, f);
            }
            return state;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                Bundle restoringState = (Bundle) state;
                restoringState.setClassLoader(loader);
                FragmentManager mFragmentManager = getChildFragmentManager();
                Iterator<String> it = restoringState.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith("fragmentPage")) {
                        // Strips the 12-character prefix "fragmentPage", so "fragmentPage3" gives
                        // index 3.
                        int index = Integer.parseInt(key.substring(12));
                        AbstractSongsFragment<?> f = (AbstractSongsFragment<?>) mFragmentManager.getFragment(restoringState, key);
                        if (f != null) {
                            // Restored pages start with their menus hidden; the base
                            // setPrimaryItem turns the menu back on for whichever page becomes
                            // current.
                            f.setMenuVisibility(false);
                            fragmentPages.set(index, f);
                            f.setChangeFragmentListener(mChangeFragmentListener);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }

        @Override
        public int getItemPosition(Object object) {
            int returnedPos;
            // The match is one-shot: the replaced fragment gets POSITION_NONE once, and every
            // other object gets the base answer.
            if (object != fragmentToBeInvalidated) {
                returnedPos = super.getItemPosition(object);
            } else {
                fragmentToBeInvalidated = null;
                returnedPos = POSITION_NONE;
            }

            return returnedPos;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence string;
            switch (position) {
                case 0:
                    string = getString(R.string.playlists);
                    break;
                case 1:
                    string = getString(R.string.songs);
                    break;
                case 2:
                    string = getString(R.string.albums);
                    break;
                case 3:
                    string = getString(R.string.artists);
                    break;
                case 4:
                    string = getString(R.string.genres);
                    break;
                default:
                    // Unreachable for the 0 to 4 range that getCount allows; the base class
                    // returns null.
                    string = super.getPageTitle(position);
            }


            return string;
        }

        private ActionBar getActionBar() {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }

        public void setFragment(Fragment fragment, int position, boolean doTransaction) {
            // With doTransaction true, the position must already hold a fragment, because its tag
            // is reused below.
            fragmentToBeInvalidated = fragmentPages.get(position);
            fragmentPages.set(position, (AbstractSongsFragment) fragment);
            if (doTransaction) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // The new fragment takes the old one's tag. When the pager re-instantiates this
                // position, FragmentPagerAdapter finds it by that tag instead of calling getItem.
                ft.add(R.id.view_pager, fragment, fragmentToBeInvalidated.getTag());
                ft.remove(fragmentToBeInvalidated);
                // Allowing state loss lets a swap happen even after state has been saved.
                // Executing the transaction immediately means it is complete before the caller's
                // notifyDataSetChanged runs.
                ft.commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }

}
