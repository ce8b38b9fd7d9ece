/*
 * Lets the user pick an alarm sound from three tabbed lists, previewing each choice and returning
 * it to the caller. Each page is a fragment whose soundItems maps hold a "SoundPath" and a
 * "SoundPlay" flag. Tapping a row goes through playSound: it stops any running preview, resolves
 * the row's path on the current page, and plays it in a looping MediaPlayer. While it plays, a
 * one-second ticker asks that row to redraw. The chosen title, path and type live in static fields
 * and come back as RESULT_OK extras. Do Not Disturb is relaxed on entry and the saved filter is
 * restored on exit.
 */
package com.evribex.timerstopwatch;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evribex.timerstopwatch.helper.ViewPagerFixed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

//region Static Fields
public class SoundPickerActivity extends AppCompatActivity {

    /**
     * Runs on a worker thread started by onDestroy. It releases the player and clears the field,
     * swallowing any exception from a player that is already gone.
     */
    private class PlaybackReleaseTask implements Runnable {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
            } catch (Exception ignored) { }
        }
    }

    /**
     * Fragments and titles are kept in parallel lists, so the entries at index i describe page i
     * and addFragment must always add to both. Page order is the order of the addFragment calls.
     * setupPager fixes it as 0 loud sounds, 1 ringtones and 2 music, and every switch on a tab
     * number in this class relies on that numbering.
     */
    private static class PickerPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        PickerPagerAdapter(androidx.fragment.app.FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

	/**
	 * Static, so the value is shared by every instance and survives until onDestroy resets it. It
	 * is the checked row that clearSelection unchecks; -1 stands for the random entry handled by
	 * uncheckRandomDelayed.
	 */
	static int selectedPos;

    /**
     * Page chosen from the alarm type in onCreate; -1 means none. clearSelection falls back to it
     * when passed -1.
     */
    static int alarmTab = -1;

    /**
     * Written by onCreate from the intent and by saveAlarmState, then returned by returnResult;
     * getStringExtra yields null when an extra is absent.
     */
    static String alarmRingTitle = "", alarmRingPath = "";
    static int alarmType;

    /**
     * mediaPlayer plays the preview, while previewPlayer is only opened by getDurationSeconds to
     * measure a sound. currentSoundPos is the row being previewed and duration is its length in
     * whole seconds.
     */
    private MediaPlayer mediaPlayer, previewPlayer;
    private int currentSoundPos, duration;

    private int ringDurationNum = 0;

    /**
     * Tab and row currently shown as playing, with a playerTab of -1 meaning none.
     * rememberSelection sets them and stopPlayback clears the tab.
     */
    private int playerTab = -1, playerListPos;

    private String ringDuration;

    /**
     * Handler on the creating thread's looper; ticker re-posts itself on it once a second until
     * its callbacks are removed.
     */
    private Handler handler;
    private Runnable ticker;
    /**
     * Seconds since the preview started, wrapped back to 0 once it passes duration.
     */
    int elapsedSeconds;

    /**
     * Its current item selects which fragment getSoundPath, markSoundPlayed and the search
     * listener act on.
     */
    private ViewPagerFixed viewPager;

    private SoundPickerFragment musicFragment;
    private LoudSoundListFragment loudSoundFragment;
    private RingtoneListFragment ringtoneFragment;

    private androidx.appcompat.widget.SearchView searchView;

    /**
     * Lower-cased text last typed into the search box.
     */
    private String searchQuery = "";

    //endregion

    //region Notifications / DND (Do Not Disturb) Handling

	private boolean dndCheckPending = true;

    
	/**
	 * Set when the filter found is not INTERRUPTION_FILTER_ALL and policy access is granted, so
	 * that onBackPressed restores savedInterruptionFilter. That field starts at 0 until
	 * applyDndFilter(true) captures the filter.
	 */
	private boolean changeDnd = false;
	private int savedInterruptionFilter = 0;

    /**
     * Creates the "millenium_loud" channel that showDndNotification posts to. Channels exist only
     * from Android O, so older versions skip this; creating an existing id again updates it rather
     * than adding a second channel.
     */
    private void createNotificationChannel(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			String title = "Notification";
			// If the string resource cannot be read, the literal title is kept so the channel is
			// still created.
			try { title = getString(R.string.TaskNotif); } catch (Exception ignored) { }
			final NotificationChannel notificationChannel = new NotificationChannel("millenium_loud", title, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.canShowBadge();
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * Caps tab titles at eight characters: longer ones keep seven and gain a dot. For example,
	 * "Loud Sounds" (11 characters) is cut to "Loud Sou" and then becomes "Loud So.". A title of
	 * exactly eight characters is returned unchanged.
	 */
	private String shortenTitle(String title) {
		int len = title.length();
		final boolean over8 = (len > 8);
		if (over8) { len = 8; }
		final String result = title.substring(0, len);
		return (!over8 ? result : result.substring(0, len - 1) + ".");
	}
	
	/**
	 * Resolves the sound path for a row of the visible page and records that row as the one now
	 * playing.
	 */
	private String getSoundPath(int soundPos) {
		
		final int tab = viewPager.getCurrentItem();
		String soundPath = "";
		
		// This must run before the lookup, because it resets the previously playing row using the
		// old playerTab and playerListPos before they are overwritten.
		rememberSelection(tab, soundPos);
		
		switch (tab) {

			//region Loud Sound
			case 0:
				try {
					final ArrayList<HashMap<String, Object>> loudSoundItems = loudSoundFragment.soundItems;
					soundPath = (String) loudSoundItems.get(soundPos).get("SoundPath");
					// currentSoundPos still holds the previous preview's row here, because
					// playSound updates it only after this method returns. The partial update
					// therefore goes to the old row with payload "5".
					loudSoundFragment.soundAdapter.notifyItemChanged(currentSoundPos, "5");
				} catch (Exception e) {
					// Any failure, such as a position outside the list, falls back to a full list
					// refresh. soundPath stays "" unless the lookup itself had already succeeded.
					loudSoundFragment.notifyAdapterChanged();
				}
				break;
			//endregion

			//region Ringtone
			case 1:
				try {
					final ArrayList<HashMap<String, Object>> ringtoneItems = ringtoneFragment.soundItems;
					soundPath = (String) ringtoneItems.get(soundPos).get("SoundPath");
					ringtoneFragment.soundAdapter.notifyItemChanged(currentSoundPos, "5");
				} catch (Exception e) {
					ringtoneFragment.notifyAdapterChanged();
				}
				break;
			//endregion

			//region Music
			case 2:
				try {
					final ArrayList<HashMap<String, Object>> musicItems = musicFragment.soundItems;
					soundPath = (String) musicItems.get(soundPos).get("SoundPath");
					musicFragment.soundAdapter.notifyItemChanged(currentSoundPos, "5");
				} catch (Exception e) {
					musicFragment.notifyAdapterChanged();
				}
				break;
			//endregion
		}
		
		// Returns "" for a tab outside 0 to 2, and null when the item has no "SoundPath";
		// playSound treats null as an unsupported sound.
		return soundPath;
	}

    //endregion

    //region Android Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate and setContentView add content.
		// A null container means this is a top-level window, and the plain Window call is the
		// fallback if the support call throws.
		final Window window = this.getWindow();
		if (window.getContainer() == null) {
			try {
				supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception ignored1) {

				try {
					window.requestFeature(Window.FEATURE_NO_TITLE);
				} catch (Exception ignored2) {
				}

			}
		}

		
		
		//region Set Theme
		final Context appContext = getApplicationContext();
		// Read before super.onCreate so full screen is set before the content exists;
		// refreshFullScreen reapplies it once the layout is inflated.
		final boolean fullScreen = SettingsStore.getBoolean(appContext, "FullScreenState", false);
		
		if (fullScreen)
			WindowHelper.setFullScreen(getWindow(), true);
		//endregion 
				
        super.onCreate(savedInstanceState);
		
		//region SetContentView
		setContentView(R.layout.sound_picker);
		//endregion 
		
		//region Apply Theme
		if (fullScreen)
			WindowHelper.refreshFullScreen(window);
		//endregion 
		
        //region Initialize Views

        viewPager = findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps all three fragments alive, so the activity can
        // reach each page's adapter whichever tab is visible.
        viewPager.setOffscreenPageLimit(2);
        final CoordinatorLayout mainLayout = findViewById(R.id.mainLayout);

        final TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
		
        //endregion

		//region Setting ActionBar
		try {
			// Shows the up arrow; when there is no action bar, requireNonNull throws and the catch
			// skips this step.
			Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
			Objects.requireNonNull(getSupportActionBar()).setDefaultDisplayHomeAsUpEnabled(false);
		} catch (Exception ignored) { }
        //endregion
		
		//region Getting extras from Intent
		final Intent intent = getIntent();
		alarmRingTitle = intent.getStringExtra("AlarmRingTitle");
		alarmRingPath = intent.getStringExtra("AlarmRingPath");
		alarmType = intent.getIntExtra("AlarmType", 0);
		//endregion

		//region Select tab
		int Tab = 0;
		// Maps the alarm type to a starting page: 0 to 1, 1 to 2, 2 to 3, 3 to 3, 4 and 5 to 0, 6
		// to 0, 7 to 1 and 8 to 2.
		if (alarmType < 4) {
			Tab = alarmType == 3 ? alarmType : alarmType + 1;
		} else if (alarmType > 5) { Tab = alarmType - 6; }
		
		alarmTab = Tab;
		//endregion

		//region Create List tabs
		setupPager(viewPager, Tab);
		//endregion

		//region Apply background colour		
		mainLayout.setBackgroundColor(SettingsStore.getInt(appContext, "BgColor", -16615491));
		//endregion

		//region Search sound list
		searchView = findViewById(R.id.SoundSearch);		
		// A click on the collapsed search view expands it.
		searchView.setOnClickListener(v -> onSearchClick(v));
		searchView.setOnQueryTextListener(
			new androidx.appcompat.widget.SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String query) {

					// Locale.ROOT keeps lower-casing independent of the device language.
					searchQuery = query.toLowerCase(Locale.ROOT);

					final int currentTab = viewPager.getCurrentItem();

					// A single character neither stops playback nor filters. An empty query, for
					// example after clearing the box, still reaches filterTab with "".
					if (searchQuery.length() == 1) return true;

					stopPlayer();

					filterTab(currentTab, searchQuery);
					return true;
				}
			}
		);
		//endregion

		//region Ok/Cancel button action listeners

		final Button OkBtn = findViewById(R.id.OkBtn);
		final Button CancelBtn = findViewById(R.id.CancelBtn);

		// Cancel sets no result, so the caller gets the default RESULT_CANCELED; going through
		// onBackPressed still restores Do Not Disturb.
		CancelBtn.setOnClickListener(v -> onCancelClick(v));
		OkBtn.setOnClickListener(v -> onOkClick(v));
		//endregion

		//region Animation handler and controller (ticker)
		final Looper myLooper = Looper.myLooper();
        // Throws if this runs on a thread without a Looper; onCreate runs on the main thread,
        // whose looper the handler then uses.
        Objects.requireNonNull(myLooper);
		handler = new Handler(myLooper);
		// Each tick redraws the playing row, then wraps the counter. With duration 3 it goes 1, 2,
		// 3, 4, and at 4 it resets to 0.
		ticker = new Runnable() {
			public void run() {
				++elapsedSeconds;

				updateListItemProgress(currentSoundPos);

				if (elapsedSeconds > duration) {
					elapsedSeconds = 0;
				}

				// Reschedules itself indefinitely; only removeCallbacksAndMessages(null), called
				// in stopPlayer, startTicker and stopItemPlayback, breaks the chain.
				handler.postDelayed(this, 1000);
			}
		};
		//endregion

		applyDndFilter(true);
    }

    //endregion

    //region Button Click Handlers

    private void onSearchClick(View v){ searchView.setIconified(false); }
    /**
     * Leaves through onBackPressed so the Do Not Disturb restore runs.
     */
    private void onCancelClick(View v) {
        onBackPressed();
    }
    private void onOkClick(View v) {
        returnResult();
    }

    //endregion

    //region my Methods
			
	private void onPlaybackCompleted(MediaPlayer mp) {
		// Restarts the same player when a preview finishes, so previews loop until stopPlayer
		// releases the player, and restarts the ticker from 0.
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				startTicker();
			}
		}			
	}
	
    private void showNoSupportToast() {
		final String result = getString(R.string.NoSupport);
		Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
	}

    //endregion

    //region Personal Methods
	
	private void rememberSelection(int tab, int soundPos) {

		// Resets the row shown as playing before remembering the new one, so at most one row per
		// selection carries the playing state.
		if (playerTab > -1) { stopItemPlayback(playerTab, playerListPos); }
		playerTab = tab;
		playerListPos = soundPos;
	}
	
	/**
	 * Flags the row on the visible page as playing by setting "SoundPlay" to 1. A tab outside 0 to
	 * 2 leaves everything unchanged.
	 */
	private void markSoundPlayed(int soundPos) {
		final int tabIndex = viewPager.getCurrentItem();
		
		ArrayList<HashMap<String, Object>> items;
		
		switch (tabIndex) {
			
			//region Loud Sound
			case 0: 
				items = loudSoundFragment.soundItems;
				break;
			//endregion 
			 
			//region Ringtone
			case 1: 
				items = ringtoneFragment.soundItems;
				break;
			//endregion 
			 
			//region Music
			case 2: 
				items = musicFragment.soundItems;
				break;
			 
			//endregion 
			 
			default: return;
		}

		// Throws for a position outside the list; playSound wraps this call in a try.
		items.get(soundPos).put("SoundPlay", 1);
	}

    /**
     * Sends the ticker's progress redraw with payload "0" to the row on the tab recorded as
     * playing.
     */
    private void updateListItemProgress(int soundPos) {

        // With no tab recorded, for example after stopPlayback, the visible page is used and
        // stored.
        if (playerTab == -1) { playerTab = viewPager.getCurrentItem(); }

        switch (playerTab) {

            //region Loud Sound
            case 0:
				try {
					loudSoundFragment.soundAdapter.notifyItemChanged(soundPos, "0");
				} catch (Exception e) {
					loudSoundFragment.notifyAdapterChanged();
				}
				break;
            //endregion

            //region Ringtone
            case 1:
				try {
					ringtoneFragment.soundAdapter.notifyItemChanged(soundPos, "0");
				} catch (Exception e) {
					ringtoneFragment.notifyAdapterChanged();
				}
				break;
            //endregion

            //region Music
            case 2:
				try {
					musicFragment.soundAdapter.notifyItemChanged(soundPos, "0");
				} catch (Exception e) {
					musicFragment.notifyAdapterChanged();
				}
				break;
            //endregion

        }
    }

	//region ViewPager Setup

    private void setupPager(ViewPagerFixed viewPager, int tab) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach RESUMED, while
        // the other pages stay at STARTED.
        final PickerPagerAdapter pagerAdapter = new PickerPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        loudSoundFragment = new LoudSoundListFragment();
        ringtoneFragment = new RingtoneListFragment();
        musicFragment = new SoundPickerFragment();

        final String loudSound = shortenTitle(getString(R.string.LoudSound));
        final String ringtones = shortenTitle(getString(R.string.SelectRingtone));
        final String songs = shortenTitle(getString(R.string.SelectMusic));

        pagerAdapter.addFragment(loudSoundFragment, loudSound);
        pagerAdapter.addFragment(ringtoneFragment, ringtones);
        pagerAdapter.addFragment(musicFragment, songs);

        viewPager.setAdapter(pagerAdapter);
        // Set after the adapter so that the starting tab index refers to existing pages.
        viewPager.setCurrentItem(tab);

		//region Page Scroll listeners
        viewPager.addOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {

						// On a page switch the search box collapses and the new page restores its
						// full list, so a filter typed on one page does not carry over.
						final int currentTab = viewPager.getCurrentItem();

						collapseSearch();
						refreshTab(currentTab);
					}
			
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
					@Override
					public void onPageScrollStateChanged(int state) { }
				}
        );
		//endregion

	}

	//endregion

	//region applyDndFilter

    private void applyDndFilter(boolean saveCurrent) {

		// Interruption filters exist only from Android M. Only onCreate passes true to capture the
		// user's filter; playSound's later call leaves the captured value unchanged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

			final NotificationManager notManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			final int CurrentInterruptionFilter = notManager.getCurrentInterruptionFilter();

            if (saveCurrent)
                savedInterruptionFilter = CurrentInterruptionFilter;

			final boolean isAccess = notManager.isNotificationPolicyAccessGranted();

			if (CurrentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL && isAccess)
			{ changeDnd = true; }

			// If total silence is on, let alarms through so the previewed sound can be heard.
			if (CurrentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
				// Without policy access the filter cannot be changed, so a notification leading to
				// the access settings screen is posted instead.
				if (isAccess)
				{ notManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS); }
                else {

					final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

					try {

                        showDndNotification(getApplicationContext(), intent);

					} catch (Exception e) {
						// A first failure is retried after creating the channel; if the retry also
						// fails, a toast reports the first error.
						createNotificationChannel(this);

						try {
                            showDndNotification(getApplicationContext(), intent);
						} catch (Exception ex) {
							Toast.makeText(
									getApplicationContext(),
									"Please try to reinstall the App. Error: " + e.toString(),
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
			}
		}

	}

	//endregion

	private void showDndNotification(Context context, Intent intent) {
		final String title = getString(R.string.DoNotDisturb);
		final String content = getString(R.string.DoNotDisturb2);

		final Intent notificationIntent = (intent == null ? new Intent(context, MainActivity.class) : intent);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
		// extras. A null intent opens MainActivity instead.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 120854, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context, "millenium_loud");

		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSmallIcon(R.drawable.ic_empt_notif);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(content);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setWhen(System.currentTimeMillis());

		final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		// A fixed notification id replaces any earlier notice instead of stacking a new one.
		notificationManagerCompat.notify(10192, notificationBuilder.build());
	}

    /**
     * Clearing pending callbacks first keeps a single ticker chain. The playing row redraws at
     * once, and the first tick follows one second later.
     */
    private void startTicker() {
        elapsedSeconds = 0;
        handler.removeCallbacksAndMessages(null);
        updateListItemProgress(currentSoundPos);
        handler.postDelayed(ticker, 1000);
    }

    /**
     * Stops the player, resets the playing row and clears playerTab, so later progress updates
     * fall back to the visible page.
     */
    private void stopPlayback() {
        stopPlayer();
        if (playerTab > -1) {
            stopItemPlayback(playerTab, playerListPos);
            playerTab = -1;
        }
    }

	//region collapseSearch

    private void collapseSearch() {
		// When the query is not empty, the first setIconified(true) only clears the text and the
		// second collapses the view.
		if (!searchView.isIconified()) {
			searchView.setIconified(true);
			searchView.setIconified(true);
		}
		
	}

    //endregion

	private void refreshTab(int tab) {
		switch (tab) {
			case 0: loudSoundFragment.restoreSoundList(); break;
			case 1: ringtoneFragment.restoreSoundList(); break;
			case 2: musicFragment.restoreSoundList(); break;
		}
	}

	private void filterTab(int tab, String query) {
		switch (tab) {
			case 0: loudSoundFragment.filterSounds(query); break;
			case 1: ringtoneFragment.filterSounds(query); break;
			case 2: musicFragment.filterSounds(query); break;
		}
	}

	//region returnResult
	
	private void returnResult() {

		// Returns whatever saveAlarmState last stored; it then leaves through onBackPressed so Do
		// Not Disturb is restored before finishing.
		final Intent retIntent = new Intent();
		retIntent.putExtra("AlarmRingTitle", alarmRingTitle);
		retIntent.putExtra("AlarmRingPath", alarmRingPath);
		retIntent.putExtra("AlarmType", alarmType);
		retIntent.putExtra("RingDuration", ringDuration);
		retIntent.putExtra("RingDurationNum", ringDurationNum);
		setResult(RESULT_OK, retIntent);
		onBackPressed();

	}

	//endregion 
	
	@Override
	public void onBackPressed() {
		// Restores the filter only if this screen changed it. If the normal back handling throws,
		// finish() still closes the screen.
		if (changeDnd)
		{ restoreInterruptionFilter(); }
		try
		{ super.onBackPressed(); }
		catch (Exception ignored) { finish(); }
	}

	//region restoreInterruptionFilter

	@TargetApi(Build.VERSION_CODES.M)
	private void restoreInterruptionFilter() {
		try {
			final NotificationManager notManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// A saved value of 0, the field's starting value, restores INTERRUPTION_FILTER_NONE
			// instead.
			notManager.setInterruptionFilter(savedInterruptionFilter > 0 ? savedInterruptionFilter : NotificationManager.INTERRUPTION_FILTER_NONE);
		} catch (Exception ignored) { }
	}

	//endregion
	
	//region stopItemPlayback

	private void stopItemPlayback(int tab, int soundPos) {
		
		// A position of -1 means the remembered playing row, and it also stops the player. A tab
		// outside 0 to 2 returns without cancelling the ticker.
		if (soundPos == -1) {
			soundPos = playerListPos;
			
			stopPlayer();
			
		}
		
		switch (tab) {
			
			//region Loud Sound
			case 0: 
				// Cancelling the ticker first keeps it from redrawing a row that is about to lose
				// its playing state.
				handler.removeCallbacksAndMessages(null);
				try {
					loudSoundFragment.soundItems.get(soundPos).put("SoundPlay", 0);
					// A full rebind with no payload redraws the row after "SoundPlay" returns to
					// 0.
					loudSoundFragment.soundAdapter.notifyItemChanged(soundPos);
				} catch (Exception e) {
					loudSoundFragment.notifyAdapterChanged();
				}
				break;
			//endregion 
			 
			//region Ringtone
			case 1: 
				handler.removeCallbacksAndMessages(null);
				try {
					ringtoneFragment.soundItems.get(soundPos).put("SoundPlay", 0);
					ringtoneFragment.soundAdapter.notifyItemChanged(soundPos);
				} catch (Exception e) {
					ringtoneFragment.notifyAdapterChanged();
				}
				break;
			//endregion 
			 
			//region Music
			case 2: 
				handler.removeCallbacksAndMessages(null);
				try {
					musicFragment.soundItems.get(soundPos).put("SoundPlay", 0);
					musicFragment.soundAdapter.notifyItemChanged(soundPos);
				} catch (Exception e) {
					musicFragment.notifyAdapterChanged();
				}
				break;
			 
			//endregion 
			 
			default: return;
		}
	}

	//endregion 
			
	//endregion
	
	//region Methods For Inner Classes
    //region getDurationSeconds

    public int getDurationSeconds(Uri soundUri) {
		// Opens a temporary player only to read the length, then releases it. Integer division
		// truncates: 2500 ms gives 2, and a sound under a second gives 0. A null Uri, a failure,
		// or a null from create leaves the default of 1.
		int duration = 1;
		
		try { 
			if (soundUri != null) {
				previewPlayer = MediaPlayer.create(getApplicationContext(), soundUri);
			}
			if (previewPlayer != null) {
				duration = previewPlayer.getDuration() / 1000;
				previewPlayer.release();
			}
		} catch (Exception e) { }
		
		return duration;
	}

	//endregion 
    
	//region playSound
	
	void playSound(int soundPos) {
		
		// Order matters here. The old preview stops first, and getSoundPath then resets the old
		// row before currentSoundPos moves to the new one.
		stopPlayer();
		
		final String soundPath = getSoundPath(soundPos);
		if (soundPath == null) {
			//region Notify user that app can not support this rigtone
			showNoSupportToast();
			//endregion 
			 
			return;
		}
		
		final Uri soundUri = Uri.parse(soundPath);
		
		if (soundUri == null) {
			//region Notify user that app can not support this rigtone
			showNoSupportToast();
			//endregion 
			 
			return;
		}
		
		try {
			// MediaPlayer.create returns null when the source cannot be opened; its player comes
			// back prepared, so getDuration and start are valid.
			mediaPlayer = MediaPlayer.create(getApplicationContext(), soundUri);				
		} catch (Exception e) {
			mediaPlayer = null;
		}
		
		if (mediaPlayer == null) {
			//region Notify user that app can not support this rigtone
			showNoSupportToast();
			//endregion 
			 
			return;
		}
		
		
		elapsedSeconds = 0;

		currentSoundPos = soundPos;

		// Whole seconds, so 2500 ms gives 2; this is the ticker's wrap point.
		duration = mediaPlayer.getDuration() / 1000;
		
		//region Loop playback on completion

		mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);

		//endregion	
				
		//region Set media stream to Music
		
		if (dndCheckPending) {
			// The Do Not Disturb check repeats once, at the first preview, without overwriting the
			// filter captured in onCreate.
			applyDndFilter(false);
			dndCheckPending = false;
		}

		// From Lollipop this sets alarm usage with STREAM_MUSIC as the legacy stream type; below
		// Lollipop only the stream type is set.
		setStreamType(mediaPlayer, AudioManager.STREAM_MUSIC);

		//endregion 
		
		//region Make sure the stream is not muted
		
		final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		//region Force a Value
		final int forceValue = 1;
		
		// A muted stream is raised to 1; any other level is written back unchanged.
		if (currentVolume == 0)
		{ currentVolume = forceValue; }
		//endregion 
		 
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
		} catch (Exception e) {
		}

		//endregion 
		
		//region set Sound Played
		try {
			// Failures are swallowed so that a bad row index cannot block playback.
			markSoundPlayed(soundPos);
		} catch (Exception e) {
		}
		//endregion 
		
		//region Start playback and Scroller		
		if (mediaPlayer != null) {
			mediaPlayer.start();				
		}
		
		// The ticker starts even if start() was skipped.
		startTicker();
		//endregion 
		 
	}
	
	//endregion 
	
	//region setStreamType
		
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	private void setStreamType(MediaPlayer mediaPlayer, int type) {
		
		// Below Lollipop only the legacy stream type exists. Later versions describe the sound
		// with AudioAttributes that mark it as an alarm.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioStreamType(type);
			return;
		}
		
		mediaPlayer.setAudioAttributes(
			
			new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_ALARM)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.setLegacyStreamType(type)
			.build()
		);		
	}
	
	//endregion 
		
	//region saveAlarmState
	
	void saveAlarmState(String alarmRingTitle, String alarmRingPath, int alarmType,
	String ringDuration, int ringDurationNum, int selectedPos, int alarmTab) {

		// Title, path, type, selected row and tab go into the static fields, while both duration
		// values go into instance fields. All of them are read by returnResult or
		// onSaveInstanceState.
		SoundPickerActivity.alarmRingTitle = alarmRingTitle;
		SoundPickerActivity.alarmRingPath = alarmRingPath;
		SoundPickerActivity.alarmType = alarmType;
		this.ringDuration = ringDuration;
		this.ringDurationNum = ringDurationNum;
		SoundPickerActivity.selectedPos = selectedPos;
		SoundPickerActivity.alarmTab = alarmTab;
	}
	
	//endregion 
	
	//region stopPlayer
	
	void stopPlayer() {

		try
		{
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// Each preview creates a new player, so the stopped one is released here.
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// Cancels the ticker even when no player exists. A failure anywhere in this block is
			// swallowed.
			handler.removeCallbacksAndMessages(null);
		}
		catch (Exception ignored) { }
		
	}
	
	//endregion 
	
	//region clearSelection
	
	void clearSelection(int selectedTab) {
		// Unchecks the remembered row on a page. -1 selects the page from alarmTab, and a
		// selectedPos of -1 unchecks the random entry instead.
		try {

			if (selectedTab == -1)
			{ selectedTab = alarmTab; }

			if (selectedTab > -1)
			{
				switch (selectedTab) {
				
					//region Loud Sound
					case 0: 
						if (loudSoundFragment != null) {
							if (selectedPos == -1) {
								loudSoundFragment.uncheckRandomDelayed();
							}
							else {
								final  ArrayList<Boolean> checkedStates = loudSoundFragment.checkedStates;
								if (checkedStates != null && checkedStates.size() > 0) {
									// The index must lie inside checkedStates; any exception is
									// swallowed by the outer catch.
									loudSoundFragment.checkedStates.set(selectedPos, false);

									try {
										loudSoundFragment.soundAdapter.notifyItemChanged(selectedPos);
									} catch (Exception e) {
										loudSoundFragment.notifyAdapterChanged();
									}
								}
							}
						}
						break;
					//endregion 
					
					//region Ringtone
					case 1: 
						if (ringtoneFragment != null) {

							if (selectedPos == -1) {
								ringtoneFragment.uncheckRandomDelayed();
							}
							else {
								final  ArrayList<Boolean> checkedStates = ringtoneFragment.checkedStates;
								if (checkedStates != null && checkedStates.size() > 0) {
									ringtoneFragment.checkedStates.set(selectedPos, false);

									try {
										ringtoneFragment.soundAdapter.notifyItemChanged(selectedPos);
									} catch (Exception e) {
										ringtoneFragment.notifyAdapterChanged();
									}
								}
							}
						}
						break;
					//endregion 
					
					//region Music
					case 2: 
						if (musicFragment != null) {

							if (selectedPos == -1) {
								musicFragment.uncheckRandomDelayed();
							}
							else {
								final  ArrayList<Boolean> checkedStates = musicFragment.checkedStates;
								if (checkedStates != null && checkedStates.size() > 0) {
									musicFragment.checkedStates.set(selectedPos, false);

									try {
										musicFragment.soundAdapter.notifyItemChanged(selectedPos);
									} catch (Exception e) {
										musicFragment.notifyAdapterChanged();
									}
								}
							}
						}
						break;
					//endregion 
					
				}
			}
						 
		} catch (Exception ignored) {
		}
	}
	
	//endregion 
	
	//endregion
		
	//region Android Lifecycle

    @Override
    protected void onDestroy() {

        // Stops a player that is still active and leaves its release to the worker thread.
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
			new Thread(new PlaybackReleaseTask()).start();			
        }

        // Clears the shared statics so the next picker starts without stale values.
        selectedPos = 0;
		alarmTab = -1;
        alarmRingTitle = ""; alarmRingPath = "";
        alarmType = 0;

        super.onDestroy();
    }
    @Override
    public void onResume() {
		// Any Throwable from the framework's resume handling is swallowed.
		try
		{ super.onResume(); }
		catch (Throwable ignored) { }
    }

    @Override  
    public void onSaveInstanceState(Bundle outState) {
		try
		{
			// super runs first; the extras then carry the picker's state into
			// onRestoreInstanceState.
			super.onSaveInstanceState(outState);
			outState.putInt("AlarmType", alarmType);
			outState.putInt("PlayerTab", playerTab);
			outState.putInt("PlayerListPos", playerListPos);
			outState.putString("RingDuration", ringDuration);
			outState.putInt("RingDurationNum", ringDurationNum);
			outState.putString("AlarmRingTitle", alarmRingTitle);
			outState.putString("AlarmRingPath", alarmRingPath);
			outState.putBoolean("changeDND", changeDnd);
			outState.putInt("SavedInterruptionFilter", savedInterruptionFilter);
		} catch (Throwable ignored) {
		}
    }

    @Override  
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // This runs after onCreate, so it overwrites the values that onCreate read from the
            // intent and the filter that onCreate captured.
            alarmType = savedInstanceState.getInt("AlarmType");

            playerTab = savedInstanceState.getInt("PlayerTab");
            playerListPos = savedInstanceState.getInt("PlayerListPos");

            ringDuration = savedInstanceState.getString("RingDuration");
            ringDurationNum = savedInstanceState.getInt("RingDurationNum");

            alarmRingTitle = savedInstanceState.getString("AlarmRingTitle");
            alarmRingPath = savedInstanceState.getString("AlarmRingPath");

            changeDnd = savedInstanceState.getBoolean("changeDND");
            // onCreate saved the filter this screen had already changed; the user's one is kept.
            savedInterruptionFilter = savedInstanceState.getInt("SavedInterruptionFilter");
        } catch (Throwable ignored) { }
    }

    @Override
    protected void onStop() {

        // Leaving the screen stops the preview and ticker and resets the playing row before the
        // field is cleared.
        stopPlayback();

        mediaPlayer = null;

        super.onStop();
    }

    //endregion
}
