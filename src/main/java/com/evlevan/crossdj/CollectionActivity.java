/*
 * Hosts a track browser for one deck: a navigation drawer chooses a source (SoundCloud, local
 * library, folders, history, mixes) and the matching fragment is swapped into a single container.
 * When a track is picked, its id goes into static per-deck and history state, the automix
 * controller may get the query that produced the list, and the activity finishes with a result
 * Intent. That Intent carries the media plus the current fragment's saved state, class name and
 * drawer item; passing those back in a later launching Intent lets onCreate reopen the same view.
 * Hardware controller commands are bound by passing the names of the public int-taking methods
 * below as strings, and each is forwarded on the UI thread to the current fragment. Binding
 * follows the mix session's mode changes, and interstitial ads are loaded on some openings and
 * shown only while the activity is started.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.fragments.concrete.FileExplorerFragment;
import com.evlevan.crossdj.fragments.concrete.HistoryFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLoggedFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import virtual.dj.mixer.circle.CircleApp_Const;
import virtual.dj.mixer.circle.R;

/**
 * Acts as the drawer's item listener and as a MixSession mode listener, so controller bindings can
 * be dropped before a mode change and rebuilt after it.
 */
@SuppressWarnings({"deprecation"})
public class CollectionActivity extends AppCompatActivity
	implements NavigationView.OnNavigationItemSelectedListener, MixSession.ModeListener {

	private static final String pageIndexSettings = "page_index";
	private static final boolean useFfmpeg = false;
	// Result extra holding the picked MediaInfo; only onMediaSelected writes it.
	public static final String MEDIA_INFO_KEY = "mediaInfoKey";
	public static final int PAGE_NUMBER = 9;
	public static final String TITLE_KEY = "titleName";
	public static final String SUBTITLE_KEY = "subtitleName";
	public static final String LIMITED_TRACKS_KEY = "limited_tracks";
	public static final String POSITION_KEY = "cursorPosition";
	// Used both in the launching Intent (a Fragment.SavedState) and in result Intents;
	// loadTrackWithNoDb stores the caller's Bundle under it instead.
	public static final String FRAGMENT_STATE_KEY = "fragmentState";
	public static final String FRAGMENT_CLASS_KEY = "fragmentClassName";
	public static final String DRAWER_ITEM_KEY = "drawerItem";
	public static final String LOADER_INFO_KEY = "loader_info_key";

	// Static, so it counts across instances for the life of the process; manageAdsDisplay bumps it
	// on every onCreate, recreations included.
	public static int numCollectionsOpened = 0;

	public static String trackAutomixPlayingStr = null;
	// Track ids last sent to deck A and deck B; set by manageTrackLoaded and reset to null when a
	// file is loaded without a database id.
	public static String trackLoadedPlayerAStr = null;
	public static String trackLoadedPlayerBStr = null;

	public static final String PLAYLIST_LIMITED_TRACKS = "Selected Tracks";
	// Insertion-ordered and duplicate-free, so a replayed track keeps its first position;
	// AddLimitedTrackToPlaylistTask reads its size to detect the first track of a session.
	public static final Set<String> trackPlayed = new LinkedHashSet<>();

	public static boolean tracksLocked = false;

	public static final int REMOTEMEDIA_AUTH_CODE = 1;

	private NavigationView mNavigationView;
	// Drawer item id restored from DRAWER_ITEM_KEY and returned in results; selecting the close
	// item never overwrites it.
	private int mCurrentCheckedItem;

	// Retries a failed load once and shows a loaded ad at once if started, otherwise flags it so
	// onStart shows it.
	private AdListener mAdListener = new AdListener() {

		int numberOfAttempt = 0;

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			// Resetting the counter gives the next load its own retry.
			numberOfAttempt = 0;

			if (mInterstitial.isLoaded()) {
				if (mStarted) {
					mInterstitial.show();
				} else {
					shouldDisplayAdOnStart = true;
				}
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			++numberOfAttempt;
			// Trace: first failure makes the count 1, which is below 2, so the ad is requested
			// again; a second failure makes it 2 and loading stops.
			if (numberOfAttempt < 2 && mInterstitial != null) {
				mInterstitial.loadAd(new AdRequest.Builder().build());
			}
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}

		@Override
		public void onAdClosed() {
			super.onAdClosed();
		}
	};

	// Lets fragments ask for a swap; the new fragment receives this same listener so chained
	// navigation keeps reaching the activity.
	AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener = new AbstractSongsFragment.ChangeFragmentListener() {
		@Override
		public void onNeedToChangeFragment(Fragment currentFragment, Fragment newFragment, Fragment.SavedState savedStateToRestore) {
			if (newFragment instanceof AbstractSongsFragment) {
				((AbstractSongsFragment) newFragment).setChangeFragmentListener(this);
			}

			// The initial saved state must be set before the transaction below adds the fragment.
			if (savedStateToRestore != null) {
				newFragment.setInitialSavedState(savedStateToRestore);
			}

			// Uses commit(), unlike replaceFragment, so a swap requested after state is saved
			// throws instead of being dropped.
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, newFragment)
				.commit();
		}

		@Override
		public void refreshTitleIfNeeded(AbstractSongsFragment<?> currentFragment) {
			currentFragment.generateTitleAndSubtitle(getSupportActionBar());
		}
	};
	private InterstitialAd interstitialAd;
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
	// Recreated on each manageAdsDisplay call; the listener, onStart and onAdFailedToLoad all use
	// this instance.
	private com.google.android.gms.ads.InterstitialAd mInterstitial;
	// True only between onStart and onStop, so an ad is never shown while the activity is hidden.
	private boolean mStarted = false;

	// Deck the pick is for, from the "PlayerIdx" extra: 0 is deck A, 1 deck B, -1 none;
	// onMediaSelected ignores picks while it is negative, and loadInDeck overwrites it.
	private int playerIdx = -1;
	private int googleadd_id;
	private int fbadd_id;
	private SharedPreferences sharedPrefs;
	private boolean shouldDisplayAdOnStart = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Called from onCreate; the load happens on counts 2, 5, 8 and so on, since only those leave
	// remainder 2.
	public void manageAdsDisplay() {
		mInterstitial = new com.google.android.gms.ads.InterstitialAd(getApplicationContext());
		mInterstitial.setAdUnitId(CircleApp_Const.ADMOB_INTRESTITIAL_AD_PUB_ID2);
		mInterstitial.setAdListener(mAdListener);

		numCollectionsOpened++;

		// An interstitial is requested on every third opening of the collection
		if (mInterstitial != null && numCollectionsOpened % 3 == 2) {
			mInterstitial.loadAd(new AdRequest.Builder().
					addTestDevice("AC21E671E8D521EDEEE7A4E04F77477A")
				.build());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStarted = true;

		// Shows an ad that finished loading while the activity was stopped.
		if (shouldDisplayAdOnStart && (mInterstitial != null && mInterstitial.isLoaded())) {
			shouldDisplayAdOnStart = false;
			mInterstitial.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStarted = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so the views inflate with the deck's
		// colours.
		playerIdx = getIntent().getIntExtra("PlayerIdx", -1);
		switch (playerIdx){
			case 0:
				setTheme(ThemeUtils.sPlayerAThemeStyle);
				break;
			case 1:
				setTheme(ThemeUtils.sPlayerBThemeStyle);
				break;
			default:
				setTheme(R.style.CrossDJTheme);
				break;
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.collection_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
			this, drawer, toolbar, R.string.open_navigation, R.string.close_navigation);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = getIntent();

		// Each restore extra is removed after reading because getIntent survives recreation;
		// without this a recreated activity would apply the stale state over the one the fragment
		// manager restores.
		Fragment.SavedState fragmentSavedState = intent.getParcelableExtra(FRAGMENT_STATE_KEY);
		intent.removeExtra(FRAGMENT_STATE_KEY);

		final String fragmentClassName = getIntent().getStringExtra(FRAGMENT_CLASS_KEY);
		intent.removeExtra(FRAGMENT_CLASS_KEY);

		// The default drawer item matches the welcome fragment shown on a plain first launch.
		mCurrentCheckedItem = getIntent().getIntExtra(DRAWER_ITEM_KEY, R.id.nav_soundcloud);
		intent.removeExtra(DRAWER_ITEM_KEY);

		mNavigationView = findViewById(R.id.nav_view);
		mNavigationView.setNavigationItemSelectedListener(this);

		mNavigationView.setCheckedItem(mCurrentCheckedItem);

		// A fresh launch with no state gets the welcome screen, a launch carrying state rebuilds
		// the named fragment class, and a recreation without Intent state adds nothing because the
		// fragment manager restores the container itself.
		if (fragmentSavedState == null && savedInstanceState == null) {
			replaceFragment(new SoundCloudWelcomeFragment());
		} else if (fragmentSavedState != null) {
			Fragment fragment = Fragment.instantiate(this, fragmentClassName);
			fragment.setInitialSavedState(fragmentSavedState);
			replaceFragment(fragment);
		}

		// The collection is synchronized with the media store each time it is opened, not when recreated.
		if (savedInstanceState == null)
			new SongsSynchronizer(getApplicationContext()).execute();

		// Runs on every creation, so the opening counter advances on rotations too.
		manageAdsDisplay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNavigationView = null;
	}

	// runOnUiThread posts the call when the caller is not on the UI thread; nothing happens when
	// the current fragment does not implement CrossFragmentInterface.
	public void browseCollection(int value) {
		final int finalValue = value;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (currentFragment instanceof CrossFragmentInterface) {
					((CrossFragmentInterface) currentFragment).performNavigation(finalValue);
				}
			}
		});
	}

	// A positive value pages right and a negative one pages left, wrapping when pageRight or
	// pageLeft returns false; zero does nothing. For example, with three pages and the last shown,
	// a value of 1 gets false from pageRight and jumps to page 0.
	public void changeTab(int value) {
		final int finalValue = value;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

				if (currentFragment instanceof LocalLibraryPagerFragment) {
					LocalLibraryPagerFragment pagerFragment = (LocalLibraryPagerFragment) currentFragment;
					if (finalValue > 0) {
						if (!pagerFragment.pageRight()) {
							pagerFragment.getViewPager().setCurrentItem(0, true);
						}
					} else if (finalValue < 0) {
						if (!pagerFragment.pageLeft()) {
							pagerFragment.getViewPager().setCurrentItem(pagerFragment.getPagerAdapter().getCount() - 1, true);
						}
					}
				}
			}
		});

	}

	public void loadInDeck(int value) {
		final int finalValue = value;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Stored before forwarding so a pick that follows goes to the requested deck.
				playerIdx = finalValue;
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

				if (currentFragment instanceof CrossFragmentInterface) {
					((CrossFragmentInterface) currentFragment).performLoadInDeck(finalValue);
				}

			}
		});
	}

	public void selectItem(int value) {
		final int finalValue = value;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

				if (currentFragment instanceof CrossFragmentInterface) {
					((CrossFragmentInterface) currentFragment).performSelection(finalValue);
				}

			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CrossDJActivity.displayNotification(this);
	}

	// Controller bindings depend on the mode listener, so it is registered only while the activity
	// is attached to a window.
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MixSession.unRegisterModeListener(this);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		MixSession.registerModeListener(this);
	}

	// The strings must match the public method names above, which take one int; renaming those
	// methods breaks the binding. Only modeHasChanged calls this.
	private void registerNativeListeners() {
		MixSession.getDjMixInstance().collectionCommand()
			.registerListener(DjMixCollectionCommand.ListenableParam.BROWSE, "browseCollection", this);

		MixSession.getDjMixInstance().collectionCommand()
			.registerListener(DjMixCollectionCommand.ListenableParam.LOAD_IN_DECK, "loadInDeck", this);

		MixSession.getDjMixInstance().collectionCommand()
			.registerListener(DjMixCollectionCommand.ListenableParam.ENTER_BACK, "selectItem", this);

		MixSession.getDjMixInstance().collectionCommand()
			.registerListener(DjMixCollectionCommand.ListenableParam.CHANGE_TAB, "changeTab", this);
	}

	// Writes nothing when the container is empty, so the next launch fed this Intent falls back to
	// the welcome screen.
	private void saveFragmentState(Intent data) {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (currentFragment != null) {
			data.putExtra(FRAGMENT_STATE_KEY, getSupportFragmentManager().saveFragmentInstanceState(currentFragment));
			data.putExtra(FRAGMENT_CLASS_KEY, currentFragment.getClass().getName());
			data.putExtra(DRAWER_ITEM_KEY, mCurrentCheckedItem);

		}
	}

	// Rejects tracks with no duration, records the id, feeds automix when the list came from a
	// content query, then returns RESULT_OK with the media, deck and fragment state.
	public void onMediaSelected(AbstractSongsFragment<?> currentFragment, MediaInfo mediaInfo, LocalQueryMediaInfo localQueryInfo, String automixDescription){
		if (playerIdx >= 0) {
			//test if media duration is > 0


			if (mediaInfo.durationMs <= 0) {

				new AlertDialog.Builder(this)
					.setMessage(R.string.invalid_track_the_duration_is_0)
					.setPositiveButton(R.string.ok, null)
					.show();

			} else {

				// manageTrackIdControl returns true in every case, so recording the id for the
				// deck and history always precedes the result.
				if (manageTrackIdControl(String.valueOf(mediaInfo.mvUniqueId))) {
					if (localQueryInfo != null) {
						// Folder listings count media_file rows and other lists count
						// media_content rows, so non-track rows such as headers are left out of
						// the track count.
						int position = mediaInfo.tmpQueueIndex;
						int trackCount;
						if (currentFragment instanceof FileExplorerFragment) {
							trackCount = currentFragment.getRecyclerViewAdapter().getItemCountFor(R.id.media_file);
						} else {
							trackCount = currentFragment.getRecyclerViewAdapter().getItemCountFor(R.id.media_content);
						}
						// Automix gets the same Uri, selection, arguments and sort order that
						// built the list, so it can re-query it and go on from this position.
						AutomixController.getInstance().updatePlaylistInfo(
							localQueryInfo.contentMediaUri,
							localQueryInfo.selectionAndFilterStr,
							localQueryInfo.selectionAndFilterArgs,
							localQueryInfo.sortOrder,
							trackCount,
							position,
							automixDescription
						);
						AutomixController.getInstance().updatePlayerIndex(playerIdx);
					} else {
						// Without query info the list cannot be rebuilt; the toast appears only
						// while automix is running, and the pick still goes through.
						if (((CrossDJApplication) getApplication()).automixEngine.isAutomixStarted()) {
							Toast.makeText(getApplicationContext(),
								R.string.automix_mode_is_not_compatible_with_this_section,
								Toast.LENGTH_SHORT).show();
						}
					}
					Intent data = new Intent();
					data.putExtra(MEDIA_INFO_KEY, mediaInfo);
					data.putExtra("playerIdx", playerIdx);
					saveFragmentState(data);

					setResult(Activity.RESULT_OK, data);
					finish();
					// Deck A slides in from the right and deck B from the left; with no deck the
					// default transition is kept.
					if (playerIdx == 0) {
						overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
					} else if (playerIdx == 1) {
						overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
					}
				}

			}
		}

	}

	// Matches rows by track_code_id and rewrites the metadata and file path; the id column itself
	// is left unchanged.
	private void needToUpdateRemoteMediaInDB(long referenceId, String currentTrackUniqueId, String title, String artist, String duration, String coverInfo, String downloadPath) {
		ContentValues cloudContents = new ContentValues();
		cloudContents.put("title", title);
		cloudContents.put("artist", artist);
		cloudContents.put("duration", duration);
		cloudContents.put("cover_art", coverInfo);
		cloudContents.put("_data", downloadPath);
		getContentResolver().update(CrossMediaStore.CollectionCloud.CONTENT_URI,
				cloudContents,
				"track_code_id=?",
				new String[]{currentTrackUniqueId});
	}

	// Stays -1 unless the insert returns a Uri whose last path segment passes the digit check,
	// which is then parsed as the new row id.
	private long needToInsertRemoteMediaInDB(String currentTrackUniqueId, String title, String artist, String duration, String coverInfo, String downloadPath) {
		long referenceId = -1;
		ContentValues cloudContents = new ContentValues();
		cloudContents.put("title", title);
		cloudContents.put("artist", artist);
		cloudContents.put("duration", duration);
		cloudContents.put("cover_art", coverInfo);
		cloudContents.put("track_code_id", currentTrackUniqueId);
		cloudContents.put("_data", downloadPath);
		Uri insertedUri = getContentResolver().insert(CrossMediaStore.CollectionCloud.CONTENT_URI, cloudContents);
		if (insertedUri != null) {
			final String referenceStr = insertedUri.getLastPathSegment();
			if (referenceStr != null && referenceStr.matches("\\d*")) {
				referenceId = Long.parseLong(insertedUri.getLastPathSegment());
			}
		}
		return referenceId;
	}


	public int getPlayerIdx() {
		return playerIdx;
	}

	// Returns true in every case.
	protected boolean manageTrackIdControl(String trackIdStr) {
		boolean isAllowedToPLay = true;
		manageTrackLoaded(trackIdStr);
		manageTrackHistory(trackIdStr);
		return isAllowedToPLay;
	}

	// Any index other than 0 writes deck B; onMediaSelected only calls this with 0 or 1.
	protected void manageTrackLoaded(String trackIdStr) {
		if (playerIdx == 0) {
			trackLoadedPlayerAStr = trackIdStr;
		} else {
			trackLoadedPlayerBStr = trackIdStr;
		}

	}

	protected void manageTrackHistory(String trackIdStr) {
		trackPlayed.add(trackIdStr);
	}

	// Appends the track id in params[0] to the "Selected Tracks" MediaStore playlist off the UI
	// thread; the resolver is fetched in onPreExecute, on the UI thread.
	public class AddLimitedTrackToPlaylistTask extends AsyncTask<String, Void, Void> {
		ContentResolver contentResolver = null;
		ProgressDialog progress = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			contentResolver = getContentResolver();
		}

		@Override
		protected Void doInBackground(String... params) {
			// A missing id or resolver makes the task do nothing.
			if (params.length > 0 && contentResolver != null) {
				Cursor tempCursor = contentResolver.query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.Audio.Playlists.NAME + " = ?",
					new String[]{PLAYLIST_LIMITED_TRACKS},
					null);

				long playlistId;
				if (tempCursor != null) {
					// The first played track of the session starts a fresh playlist
					if (trackPlayed.size() <= 1) {
						// The old playlist is deleted by name so the new session starts with no
						// members.
						if (tempCursor.moveToFirst()) {
							contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
								MediaStore.Audio.Playlists.NAME + " = ?",
								new String[]{PLAYLIST_LIMITED_TRACKS});
						}
						playlistId = createLimitedTrackPlaylist();
					} else {
						if (tempCursor.moveToFirst()) {
							final int playlistColumnIndex = tempCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
							// Without an _ID column the playlist cannot be addressed, so the task
							// stops.
							if (playlistColumnIndex < 0) {
								tempCursor.close();
								return null;
							}
							playlistId = tempCursor.getLong(playlistColumnIndex);
							if (playlistId <= 0) {
								Log.e("CrossDJ Free", "Cannot have Limited Tracks Playlist ID");
								tempCursor.close();
								return null;
							}
						} else {
							// No playlist of that name yet, so one is created.
							playlistId = createLimitedTrackPlaylist();
						}
					}
				} else {
					return null;
				}

				tempCursor.close();
				// Skips the insert when creation failed and left the Integer.MIN_VALUE sentinel.
				if (playlistId >= 0) {
					Uri playlistLimitedTracksUri = MediaStore.Audio.Playlists.Members
						.getContentUri("external", playlistId);

					final String trackIdStr = params[0];
					Cursor numberTracksCursor = contentResolver.query(
						playlistLimitedTracksUri,
						new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
						null,
						null,
						null);

					// Append the track at the end of the playlist
					if(numberTracksCursor != null){
						// The current member count becomes the new PLAY_ORDER, placing the track
						// last; if the orders run from 0 to 2, the new one gets 3.
						int numTracks = numberTracksCursor.getCount();
						numberTracksCursor.close();
						ContentValues addTrackContent = new ContentValues();
						addTrackContent.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,trackIdStr);
						addTrackContent.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,numTracks);
						contentResolver.insert(playlistLimitedTracksUri,addTrackContent);
					}
				}
			}
			return null;
		}

		/**
		 * Returns Integer.MIN_VALUE when the insert gives no Uri or its last segment is not a
		 * number.
		 */
		protected long createLimitedTrackPlaylist() {
			long playlistId = Integer.MIN_VALUE;
			ContentValues playlistValues = new ContentValues();
			playlistValues.put(MediaStore.Audio.Playlists.NAME, PLAYLIST_LIMITED_TRACKS);
			Uri playlistCreatedUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
			if (playlistCreatedUri != null) {
				try {
					playlistId = Long.parseLong(playlistCreatedUri.getLastPathSegment());
				} catch (NumberFormatException nfe) {
					playlistId = Integer.MIN_VALUE;
				}
			}
			return playlistId;
		}
	}


	// Loads a bare file with no database row: duration comes from the decoder and the id is
	// computed from the path. The result carries path, id, duration, file name and the caller's
	// Bundle, but no MEDIA_INFO_KEY or deck index, and history is not updated.
	public void loadTrackWithNoDb(File fileTrack, Bundle dataToSave) {
		long durationMs = DjMixDroidDecoder.getTrackSize(fileTrack.getAbsolutePath());

		if (durationMs <= 0) {

			new AlertDialog.Builder(this)
				.setMessage(R.string.invalid_track_the_duration_is_0)
				.setPositiveButton("Ok", null)
				.show();

		} else {
			// The deck's loaded id is cleared rather than set, since this track has no database
			// id.
			if (playerIdx == 0) {
				trackLoadedPlayerAStr = null;
			} else {
				trackLoadedPlayerBStr = null;
			}

			long trackId = CollectionUtils.computeFakeTrackId(fileTrack.getAbsolutePath());

			Intent data = new Intent();
			data.putExtra("trackPath", fileTrack.getAbsolutePath());
			data.putExtra("trackUniqueId", String.valueOf(trackId));
			data.putExtra("duration", "" + durationMs);
			data.putExtra("title", fileTrack.getName());
			data.putExtra(FRAGMENT_STATE_KEY, dataToSave);

			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	public void startFragment(Fragment fragment) {
		startFragmentWithInfo(fragment, null);
	}

	// Only attaches arguments; nothing is added to the container here.
	public void startFragmentWithInfo(Fragment fragment, Bundle infos) {
		if (infos != null) {
			fragment.setArguments(infos);
		}
	}

	public void setTitlesFromFragment(String title, String subtitle, Fragment fragment) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// The fragment gets the first chance to handle back, for example to go up a level, and the
	// activity finishes only when it returns false or does not implement the interface.
	private void performBackOperation() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (!(currentFragment instanceof CrossFragmentInterface)) {
			finishWithFragmentState();
		} else {
			if (!((CrossFragmentInterface) currentFragment).performBackOperation()) {
				finishWithFragmentState();
			}
		}
	}

	// Finishes with RESULT_CANCELED but still returns the fragment state, so the caller can reopen
	// the same browsing position.
	private void finishWithFragmentState() {
		Intent intent = new Intent();

		saveFragmentState(intent);

		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		if (playerIdx == 0) {
			overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
		} else if (playerIdx == 1) {
			overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
		}

	}

	@Override
	public void onBackPressed() {
		performBackOperation();
	}

	@Override
	public void modeWillChange() {
		MixSession.getDjMixInstance().collectionCommand().unRegisterListener(this);
	}

	@Override
	public void modeHasChanged() {
		registerNativeListeners();
	}

	// commitAllowingStateLoss lets a swap run after state is saved without throwing, at the cost
	// that such a swap can be lost on recreation.
	public void replaceFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();

		if (fragment instanceof AbstractSongsFragment) {
			((AbstractSongsFragment) fragment).setChangeFragmentListener(mChangeFragmentListener);
		}

		fm.beginTransaction()
		  .replace(R.id.fragment_container, fragment)
		  .commitAllowingStateLoss();
	}

	// On LGE-branded devices at API 16 or below, key-down for the menu key is consumed here and
	// onKeyUp opens the options menu itself.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (!mightCrash(keyCode))
			return super.onKeyUp(keyCode, event);

		openOptionsMenu();
		return true;
	}

	private boolean mightCrash(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}

	// The drawer uses returned false, which leaves selection display to the explicit
	// setCheckedItem call below.
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// The close item is never stored, so the saved drawer item always names a content section.
		if (id != R.id.nav_close) {
			mCurrentCheckedItem = id;
		}

		mNavigationView.setCheckedItem(id);

		// SoundCloud shows the logged-in fragment only when a mix session exists and holds
		// SoundCloud auth; otherwise it shows the welcome fragment.
		if (id == R.id.nav_soundcloud) {
			if (MixSession.getDjMixInstance() == null) {
				replaceFragment(new SoundCloudWelcomeFragment());
			} else {
				if (MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD))
					replaceFragment(new SoundCloudLoggedFragment());
				else
					replaceFragment(new SoundCloudWelcomeFragment());
			}
		} else if (id == R.id.nav_library) {
			replaceFragment(new LocalLibraryPagerFragment());
		} else if (id == R.id.nav_folders) {
			replaceFragment(new FileExplorerFragment());
		} else if (id == R.id.nav_history) {
			replaceFragment(new HistoryFragment());
		} else if (id == R.id.nav_mymixes) {
			replaceFragment(new MyMixesFragment());
		} else if (id == R.id.nav_close) {
			finishWithFragmentState();
		}

		// The drawer closes after every choice, close included.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return false;
	}
}
