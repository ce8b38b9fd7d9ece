/*
 * Shows a stopwatch screen that does no counting of its own. Its buttons send numbered commands to
 * StopwatchService through startService, and a receiver registered for the update-progress
 * broadcast writes the time it is sent, swaps the start/pause and reset/lap controls and refreshes
 * the lap grid. Laps sit in the static laps list of string maps, which the GridView adapter and
 * the file code share, and the run state is kept in SettingsStore under SWState. Share and save
 * check storage permission first, then write the laps to a padded text file whose text is also
 * kept in lapText. A long press on save reads such a file back.
 */
package com.evribex.timerstopwatch;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.TextUtilsCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class StopwatchFragment extends Fragment {
	
	/**
	 * Inflated once and kept, so a later onCreateView returns the same view tree with its
	 * listeners and state intact.
	 */
	private View rootView;
	private Activity activity;
	private TextView timeText;
	private ImageView startButton, resetButton, lapButton, shareButton, saveButton;
	private GridView listLaps;
	private LapAdapter lapAdapter;
	private LayoutInflater inflater;
	private RelativeLayout stopWatchTimeLayout;
	private LinearLayout stopWatchTimeLay;
	private Handler handler;
	/**
	 * Static and never assigned in this class; it is read to decide whether share/save start
	 * hidden and whether the receiver stays registered.
	 */
	static boolean stopWatchActive;
	private boolean soundMuted;
	private Drawable startDrawable, pauseDrawable, timerStartDrawable, timerStart2Drawable, timerPauseDrawable;
	private Context appContext;
	/**
	 * Static, so the laps outlive this fragment instance. The adapter wraps this same list object,
	 * and loadLapsFromStream clears and refills it in place, so notifyDataSetChanged is enough to
	 * show new rows.
	 */
	static ArrayList<HashMap<String, Object>> laps;
	/**
	 * Pixel values that are computed on first use; 0 means not computed yet.
	 */
	private int margin = 0, bottomMargin = 0, rightMargin=0;
	/**
	 * Built on the first rotation into each orientation, then reused on every later rotation.
	 */
	private RelativeLayout.LayoutParams landscapeTimeParams, landscapeLayoutParams, portraitTimeParams, portraitLayoutParams;
	/**
	 * swState mirrors the stored SWState: 1 is treated as running, 0 as stopped. pendingAction is
	 * 1 for share and 2 for save, and it is remembered across the permission request.
	 */
	private int swState, pendingAction;
	private ObjectAnimator blinkAnimator;
	/**
	 * Set after laps are loaded from a file so that the next start click skips the step that
	 * forces SWState to 1.
	 */
	private boolean restoreFlag = false;
	/**
	 * lapText holds the full text of the last file written, and both the share intent and
	 * writeLapsToUri send it.
	 */
	private String updateLabel, cancelLabel, shotTitle,shotSavedMsg, noSupportMsg, shareTitle, saveFileName, defaultFileName, lapHeader, lapText;
	private EditText labelInput;
	/**
	 * Column padding widths derived once from the localized header lengths, then floored at 8 when
	 * each file is written.
	 */
	private int lapNumberWidth, lapTimeWidth, cumulativeWidth;
	/**
	 * dialogOpen is 1 while the label dialog is up and blocks a second one. scrollCount is the lap
	 * count the grid last scrolled to.
	 */
	private int dialogOpen = 0, scrollCount = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {

		// With no container there is nowhere to attach the layout, so no view is returned.
		if(container ==null){
			return null;
		}
		
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.stopwatch, container ,false);
			activity = getActivity();
			Objects.requireNonNull(activity);
			appContext = activity.getApplicationContext();
			super.onCreate(savedInstanceState);
			
			// Localized strings are read once here and reused by the file and dialog code.
			defaultFileName = getString(R.string.StopWatch);
			shareTitle = getString(R.string.ShareApp);
			shotTitle = getString(R.string.ShotTitle);
			shotSavedMsg = getString(R.string.ShotSaved);
			noSupportMsg = getString(R.string.NoSupport);
			updateLabel = getString(R.string.update);
			cancelLabel = getString(R.string.Cancel);

			soundMuted = SettingsStore.getBoolean(appContext,"SoundMute", false);
			startDrawable = ContextCompat.getDrawable(appContext,R.drawable.ic_start);
			pauseDrawable = ContextCompat.getDrawable(appContext,R.drawable.ic_pause);
			timerStartDrawable = ContextCompat.getDrawable(appContext,R.drawable.timer_start);
			timerStart2Drawable = ContextCompat.getDrawable(appContext,R.drawable.timer_start2);
			timerPauseDrawable = ContextCompat.getDrawable(appContext,R.drawable.timer_pause);
			
			this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//STOPWATCH
			timeText = rootView.findViewById(R.id.StopWatchtime);
			startButton = rootView.findViewById(R.id.StartStopwatch);
			resetButton = rootView.findViewById(R.id.ResetStopwatch);
			lapButton = rootView.findViewById(R.id.LapStopwatch);
			shareButton = rootView.findViewById(R.id.ShareStopwatch);
			saveButton = rootView.findViewById(R.id.SaveStopwatch);

			// The lap-number header fades between full and 0.95 alpha, reversing forever after a
			// half-second delay, while running; setBlinking controls it.
			if (blinkAnimator == null) {
				TextView lapNumberTitleText = rootView.findViewById(R.id.LapNumberTitle);
				blinkAnimator = ObjectAnimator.ofFloat(lapNumberTitleText, "alpha", 1f, 0.95f);
				blinkAnimator.setDuration(600L);
				blinkAnimator.setStartDelay(500L);
				blinkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
				blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
				blinkAnimator.setRepeatMode(ObjectAnimator.REVERSE);
			}

			// LayoutTransition plays these on whichever child of the control row appears or
			// disappears, so reset fades in and lap fades out as the grid of buttons swaps.
			ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(resetButton, "alpha", 0f, 1f);
			ObjectAnimator disappearAnimator = ObjectAnimator.ofFloat(lapButton, "alpha", 1f, 0f);
			LinearLayout controlLayout = rootView.findViewById(R.id.ControlLayout);
			LayoutTransition transitioner = new LayoutTransition();
			setTransitionAnimators(transitioner, appearAnimator, disappearAnimator);
			transitioner.setDuration(500);
			controlLayout.setLayoutTransition(transitioner);

			stopWatchTimeLayout = rootView.findViewById(R.id.StopWatchTimeLayout);
			stopWatchTimeLay = rootView.findViewById(R.id.StopWatchtimeLay);
			listLaps = rootView.findViewById(R.id.ListLaps);
			// A fresh list means nothing was timed yet. Otherwise the time text is restored from
			// the last lap's cumulative value, minus its final character. An empty list makes
			// get(-1) throw, which falls back to the zero time.
			if (laps == null) {
				laps = new ArrayList<>();
				timeText.setText(formatTime(0));
			} else {
				try {
					int size = laps.size();
					String lastTotal = Objects.requireNonNull(laps.get(size - 1).get("StopWatchTime")).toString();
					timeText.setText(lastTotal.substring(0, lastTotal.length() - 1));
				} catch (Exception ignored) {
					timeText.setText(formatTime(0));
				}
			}
			lapAdapter = new LapAdapter(appContext, R.layout.stopwatchlistitems, laps);
			listLaps.setAdapter(lapAdapter);
			// A stored state of 1 means the stopwatch is running while this view is being rebuilt,
			// so the pause icon and the lap button are shown instead of start and reset.
			swState = SettingsStore.getInt(appContext,"SWState", 0);
			if(swState == 1) {
				startButton.setImageDrawable(pauseDrawable);
				startButton.setBackground(timerPauseDrawable);
				lapButton.setVisibility(View.VISIBLE);
				resetButton.setVisibility(View.GONE);
			}

			shareButton.setOnClickListener(this::onShareClick);
			saveButton.setOnClickListener(this::onSaveClick);
			saveButton.setOnLongClickListener(this::onSaveLongClick);
			startButton.setOnClickListener (this::onStartClick);
		    resetButton.setOnClickListener (this::onResetClick);
			// Bound to the current thread's looper; the adapter uses it to queue and cancel grid
			// scrolls.
			handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
			lapButton.setOnClickListener (this::onLapClick);
			
			if(!stopWatchActive){
				shareButton.setVisibility(View.INVISIBLE);
				saveButton.setVisibility(View.INVISIBLE);
			}

		}else{
			// A view can have only one parent, so the cached root is detached from its old
			// container before it is returned for re-adding.
			try{
				ViewGroup parent = ((ViewGroup)(rootView.getParent()));
				parent.removeView(rootView);
			}catch(Exception ignored){
			}
		}
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			WindowManager wManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
			// Quarter turns of 90 or 270 degrees pick the landscape arrangement, and 0 or 180 pick
			// portrait. Any failure leaves the layout as it was.
			int rotation = WindowHelper.getRotation(wManager, activity);
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				applyLandscapeLayout();
			} else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				applyPortraitLayout();
			}
		}catch (Exception ignored){
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Broadcasts are listened for only when there is something to show: the stopwatch is
			// flagged active, the stored state is running, or laps exist.
			swState = SettingsStore.getInt(appContext, "SWState", 0);
			if (stopWatchActive || swState == 1 || (laps != null && laps.size() > 0)) {
				appContext.registerReceiver(progressReceiver,
						new IntentFilter("com.evribex.timerstopwatch.updateprogress"));
			}
		}catch (Exception ignored){
		}
		// Reapplies the rotation layout on every resume, since a rotation may have happened while
		// the fragment was paused.
		onConfigurationChanged(appContext.getResources().getConfiguration());
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws if the receiver was never registered, which onResume
			// allows, so the exception is swallowed.
			appContext.unregisterReceiver(progressReceiver);
		}catch (Exception ignored){
		}
	}
	
	/**
	 * Caches a row's three text views in the row's tag so that rebinding skips findViewById.
	 */
	class ViewHolder{
		TextView lapTime;
		TextView lapNumber;
		TextView stopWatchTime;
	}

	/**
	 * Adding 5 ms rounds to the nearest hundredth before truncating to tenths. For example, 61995
	 * ms becomes 62000, which gives 00:01:02.0, and 1234 ms becomes 1239, which gives 00:00:01.2.
	 * Only the tenths digit of the milliseconds is printed.
	 */
	private String formatTime(long millis) {
		int milliSeconds = (int) ((millis +5 ) % 1000);
		int seconds = (int) ((millis +5 ) / 1000);
		int minutes = seconds / 60;
		seconds %= 60;
		int hours = minutes / 60;
		minutes %= 60;
		return String.format(Locale.US,"%02d:%02d:%02d.%d", hours, minutes, seconds, milliSeconds / 100);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private boolean isInMultiWindow() {
		boolean mode = false;
		// Multi-window mode exists only from API 24, so older devices always report false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			try {
				mode = activity.isInMultiWindowMode();
			}catch(Exception ignored){
			}
		}
		return mode;
	}

	private void onCancelDialog(DialogInterface dialog, int id) {
		dialogOpen = 0;
		dialog.cancel();
	}

	private void onDialogDismissed(DialogInterface dialogInterface) {
		dialogOpen = 0;
	}

	private void clearLabel(View v) {
		labelInput.setText("");
	}

	/**
	 * The typed label becomes the suggested document name. shareLaps(true) then builds lapText and
	 * opens the document-create picker.
	 */
	private void onSaveLabel(DialogInterface dialog, int id) {
		dialogOpen = 0;
		saveFileName = labelInput.getText().toString();
		shareLaps(true);
	}

	class LapAdapter extends ArrayAdapter<HashMap<String, Object>> {

		/**
		 * A single holder field is reused; each getView call points it at the row being bound
		 * before filling it.
		 */
		ViewHolder holder;

		LapAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> laps) {
			super(context, layoutResourceId, laps);
		}

		/**
		 * Scrolls to the last row so that the newest lap is visible; it runs from the handler
		 * after the delay queued in getView.
		 */
		private void scrollToLatest(){
			try {
				int latest = lapAdapter.getCount() - 1;
				listLaps.smoothScrollToPosition(latest);
			} catch(Exception ignored) {
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with a null parent, so layout parameters come from the GridView when it
				// attaches the row.
				convertView = inflater.inflate(R.layout.stopwatchlistitems, null);
				holder = new ViewHolder();

				holder.lapTime = convertView.findViewById(R.id.LapTime);
				holder.lapNumber = convertView.findViewById(R.id.LapNumber);
				holder.stopWatchTime = convertView.findViewById(R.id.StopWatchTime);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(laps != null){
				try {
					int size = laps.size();
					// scrollCount holds the lap count last scrolled to, so one scroll is queued
					// per change of the count instead of one per bound row, also after a reset or
					// a shorter file. The 20 ms delay lets the grid take the new item first.
					if (size > 0 && scrollCount != size) {
						scrollCount = size;
						handler.removeCallbacksAndMessages(null);
						handler.postDelayed(this::scrollToLatest, 20);
					}
					// Rows are read from the static laps list by position, using the keys LapTime,
					// LapNumber and StopWatchTime. A missing key throws inside the try, which
					// leaves the row as it was bound before.
					holder.lapTime.setText(Objects.requireNonNull(laps.get(position).get("LapTime")).toString());
					holder.lapNumber.setText(Objects.requireNonNull(laps.get(position).get("LapNumber")).toString());
					holder.stopWatchTime.setText(Objects.requireNonNull(laps.get(position).get("StopWatchTime")).toString());
				}catch(Exception ignored){
				}
			}
			return convertView;
		}
	}

	/**
	 * Both refresh methods make the same call; a failed cast to MainActivity or a detached
	 * fragment is swallowed.
	 */
	private void refreshMainOnStart(){
		try {
			((MainActivity) requireActivity()).maybeShowInterstitial(appContext, 0);
		}catch (Exception ignored){
		}
	}

	private void refreshMainOnStop(){
		try {
			((MainActivity) requireActivity()).maybeShowInterstitial(appContext, 0);
		}catch (Exception ignored){
		}
	}

	private void onShareClick(View v) {
		pendingAction = 1;
		// Without permission the request is sent and the action runs later from
		// onRequestPermissionsResult using pendingAction.
		if (checkStoragePermission()) {
			shareLaps(false);
		}
	}

	private void onSaveClick(View v) {
		pendingAction = 2;
		if (checkStoragePermission()) {
			showLabelDialog();
		}
	}

	/**
	 * Opens the system picker for a text document. The result comes back under request code 3447
	 * and is read by readLapsFromUri. Returning true consumes the long press, so the normal save
	 * click does not also fire.
	 */
	private boolean onSaveLongClick(View v){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/*");
		startActivityForResult(intent, 3447);
		return true;
	}

	private void onStartClick(View v) {
		// After a restore, the restore flag is consumed instead. Otherwise, a stored start time
		// above 0 with state 0 is rewritten as running, which makes this click send the pause
		// command. Re-reading the state then decides the branch: state 0 sends command 1,
		// registers for updates and hides share/save, and any other state sends command 2 and
		// shows them.
		long startTime = SettingsStore.getLong(appContext, "StopwatchStartTime", 0);
		swState = SettingsStore.getInt(appContext, "SWState", 0);
		if (restoreFlag) {
			restoreFlag = false;
		} else if (startTime > 0 && swState == 0) {
			SettingsStore.putInt(appContext, "SWState", 1);
		}
		swState = SettingsStore.getInt(appContext, "SWState", 0);
		if (swState == 0) {
			appContext.registerReceiver(progressReceiver,
					new IntentFilter("com.evribex.timerstopwatch.updateprogress"));
			sendServiceCommand(appContext, 1);
			shareButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.INVISIBLE);
			// Lets the stopwatch stay visible over the lock screen once it has been started.
			setShowOverLockScreen(activity, activity.getWindow(), true);
		} else {
			sendServiceCommand(appContext, 2);
			shareButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			if(!soundMuted) {
				Looper looper = Looper.myLooper();
				Objects.requireNonNull(looper);
				new Handler(looper).postDelayed(this::refreshMainOnStart, 300);
			}
		}
	}
	
	private void onResetClick(View v) {
		// Command 3 is sent, and the controls are reset when the service broadcasts a zero time.
		sendServiceCommand(appContext, 3);
		shareButton.setVisibility(View.INVISIBLE);
		saveButton.setVisibility(View.INVISIBLE);
		if(!soundMuted) {
			Looper looper = Looper.myLooper();
			Objects.requireNonNull(looper);
			new Handler(looper).postDelayed(this::refreshMainOnStop, 300);
		}
	}

	private void onLapClick(View v) {
		// Command 4 is sent; the grid refreshes when a broadcast arrives with flag 3.
		sendServiceCommand(appContext, 4);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkStoragePermission() {
		// Runtime permissions exist only from API 23; older devices have them granted at install
		// time.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3106);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 3106) {
			// An empty result array happens when the request is interrupted, and it is treated as
			// a denial. A denial offers a dialog whose OK button opens this app's settings page.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int action = pendingAction;
				if (action == 1) {
					shareLaps(false);
				} else if (action == 2) {
					showLabelDialog();
				}
			} else {
				showMessageDialog(getString(R.string.PermissionsWarn), this::openAppSettings);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private Uri getFileUri(File file) {
		Uri fileUri;
		// From API 24, file URIs cannot be passed to other apps, so a content URI from the
		// FileProvider with this authority is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(appContext, "com.evribex.timerstopwatch.fileprovider", file);
		} else {
			fileUri = Uri.fromFile(file);
		}
		return fileUri;
	}

	private void openAppSettings(DialogInterface dialog, int id) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + appContext.getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, 3106);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Cancelled pickers are ignored. The request codes are 1647 for the created save document,
		// 3447 for the document picked for loading, and 5416, whose URI path is mapped onto the
		// app's external files directory.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 5416) {
				Uri fileURI = resultData.getData();
				Objects.requireNonNull(fileURI);
				String path = Objects.requireNonNull(fileURI.getLastPathSegment()).replace("primary:", "");
				String filePath = (appContext.getExternalFilesDir(null) + File.separator + path).replace("/files/Android/data/com.evribex.milleniumalarmplus/files/", "/files/");
				File lapFile = new File(filePath);
				if (lapFile.exists()) {
					try {
						loadLapsFromStream(new FileInputStream(lapFile));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}else if(requestCode == 1647){
				writeLapsToUri(resultData.getData());
			}else if(requestCode == 3447){
				readLapsFromUri(resultData.getData());
			}
		}
	}

	/**
	 * Returns the intended path even when writing fails. Any failure shows the noSupport toast and
	 * leaves lapText empty, and shareLaps checks for that. Only shareAction 0 shows the saved
	 * toast.
	 */
	private String writeLapsToFile(String fname,int shareAction){
		if(fname.length() == 0){
			fname = defaultFileName;
		}
		lapText = "";
		String path = appContext.getExternalFilesDir(null) + File.separator + fname + ".txt";
		File lapFile = new File(path);
		try {
			if (lapFile.exists()) {
				lapFile.delete();
			}
		} catch (Exception ignored) {
		}
		try {
			lapFile.createNewFile();
			BufferedWriter out = new BufferedWriter(new FileWriter(lapFile, true), 1024);
			// The header and the widths are computed once per fragment instance and cached. In
			// right-to-left locales the header is built in reverse column order with wider gaps.
			if (lapHeader == null) {
				String lapNumberHeader = getString(R.string.LapNumb);
				String lapTimeHeader = getString(R.string.LapTime);
				String cumulativeHeader = getString(R.string.CumulativeTime);
				lapHeader = lapNumberHeader + "        " + lapTimeHeader + "        " + cumulativeHeader;
				int layoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
				if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
					lapHeader = cumulativeHeader + "          " + lapTimeHeader + "            " + lapNumberHeader;
				}
				lapNumberWidth = lapNumberHeader.length();
				lapTimeWidth = lapTimeHeader.length();
				// The lap time header's length is split into two paddings. For example, a header
				// of 8 characters gives 4 and 4, and both are raised to 8 below.
				lapTimeWidth = lapTimeWidth / 2;
				cumulativeWidth = lapTimeHeader.length() - lapTimeWidth;
			}
			out.write(lapHeader);
			out.newLine();
			out.newLine();
			StringBuilder lapBuilder = new StringBuilder(this.lapText);
			lapBuilder.append(lapHeader);
			lapBuilder.append("\n\n");
			if (lapNumberWidth < 8) {
				lapNumberWidth = 8;
			}
			if (lapTimeWidth < 8) {
				lapTimeWidth = 8;
			}
			if (cumulativeWidth < 8) {
				cumulativeWidth = 8;
			}
			char[] numberWidthChars = new char[lapNumberWidth];
			Arrays.fill(numberWidthChars, ' ');
			String numberInputString = new String(numberWidthChars);

			char[] lapTimeWidthChars = new char[lapTimeWidth];
			Arrays.fill(lapTimeWidthChars, ' ');
			String lapTimeInputString = new String(lapTimeWidthChars);

			char[] cumulativeWidthChars;
			// When the two paddings are equal, the cumulative one is one space shorter. For the
			// 8-character example, a line is the lap number, 8 spaces, a bar, 8 spaces, the lap
			// time, 7 spaces, a bar and two spaces, then the cumulative time.
			if (cumulativeWidth == lapTimeWidth) {
				cumulativeWidthChars = new char[cumulativeWidth - 1];
			} else {
				cumulativeWidthChars = new char[cumulativeWidth];
			}
			Arrays.fill(cumulativeWidthChars, ' ');
			String cumulativeInputString = new String(cumulativeWidthChars);

			for (int i = 0; i < laps.size(); i++) {
				HashMap<String, Object> lap = laps.get(i);
				String lapNumber = Objects.requireNonNull(lap.get("LapNumber")).toString();
				String lapTime = Objects.requireNonNull(lap.get("LapTime")).toString();
				String cumulativeTime = Objects.requireNonNull(lap.get("StopWatchTime")).toString();
				String line = lapNumber + numberInputString + "|" + lapTimeInputString + lapTime + cumulativeInputString + "|  " + cumulativeTime;
				out.write(line);
				out.newLine();
				lapBuilder.append(line);
				lapBuilder.append("\n");
			}
			lapText = lapBuilder.toString();
			out.close();
			if (shareAction == 0) {
				Toast.makeText(appContext, shotSavedMsg, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(appContext, noSupportMsg, Toast.LENGTH_LONG).show();
		}
		return path;
	}

	/**
	 * Must run after writeLapsToFile has filled lapText. The order is save click, label dialog,
	 * shareLaps(true), then the picker result. The text is written with the platform default
	 * charset.
	 */
	private void writeLapsToUri(Uri uri){
		try {
			ParcelFileDescriptor pfd = requireActivity().getContentResolver().
					openFileDescriptor(uri, "w");
			Objects.requireNonNull(pfd);
			FileDescriptor fd = pfd.getFileDescriptor();
			FileOutputStream fileOutputStream = new FileOutputStream(fd);
			fileOutputStream.write(lapText.getBytes());
			fileOutputStream.close();
			pfd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readLapsFromUri(Uri uri){
		try {
			ParcelFileDescriptor pfd = requireActivity().getContentResolver().
					openFileDescriptor(uri, "r");
			Objects.requireNonNull(pfd);
			FileDescriptor fd = pfd.getFileDescriptor();
			FileInputStream fis = new FileInputStream(fd);
			loadLapsFromStream(fis);
			pfd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Three reads skip the header and the blank line, so that line already holds the first lap row
	 * when the loop starts.
	 */
	private void loadLapsFromStream(FileInputStream fis){
		if(fis != null) {
			String line = null;
			BufferedReader bufferIn = new BufferedReader(new InputStreamReader(fis));
			try {
				line = bufferIn.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				line = bufferIn.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				line = bufferIn.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (laps == null) {
				laps = new ArrayList<>();
			} else {
				laps.clear();
			}
			while (line != null) {
				// Splits on a bar with two spaces on each side, the separator that writeLapsToFile
				// produces, then strips every space. A line with fewer than three parts, such as a
				// blank line, throws and is skipped.
				String[] splitLine = line.split(" {2}\\| {2}");
				try{
					String lapNumber = splitLine[0].replace(" ", "");
					String lapIntervalTime = splitLine[1].replace(" ", "");
					String cumulativeTime =  splitLine[2].replace(" ", "");
					HashMap<String, Object> item = new HashMap<>();
					item.put("LapNumber", lapNumber);
					item.put("LapTime",lapIntervalTime );
					item.put("StopWatchTime", cumulativeTime);
					laps.add(item);
				}catch(Exception ignored){}
				try {
					line = bufferIn.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try{
				lapAdapter.notifyDataSetChanged();
			}catch(Exception ignored){
			}
			// Sends the same command as the lap button after loading, and the restore flag keeps
			// the next start click from marking the state as running.
			sendServiceCommand(appContext, 4);
			restoreFlag = true;
		}
	}

	private void shareLaps(boolean saveAction){
		String fileName = defaultFileName + "-" + shareTitle;
		// The file is always written under the default name plus the share title. saveFileName
		// only names the document offered in the create picker.
		String path = writeLapsToFile(fileName, 1);
		// The empty text left by a failed write shows the noSupport toast instead of an intent.
		if (lapText != null && !lapText.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			if(saveAction){
				Intent intentFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intentFile.addCategory(Intent.CATEGORY_OPENABLE);
				intentFile.setType("text/*");
				intentFile.putExtra(Intent.EXTRA_TITLE, saveFileName + ".txt");
				startActivityForResult(intentFile, 1647);
			}else {
				intent.setType("text/*");
				Uri fileURI = getFileUri(new File(path));
				intent.putExtra(Intent.EXTRA_TEXT, lapText);
				intent.putExtra(Intent.EXTRA_STREAM, fileURI);
				startActivity(Intent.createChooser(intent, shareTitle));
			}
		}else{
			Toast.makeText(appContext, noSupportMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void showLabelDialog(){
		// A second tap while the dialog is up does nothing. Cancel, back and the positive button
		// all reset the guard through their listeners.
		if(dialogOpen == 0) {
			dialogOpen = 1;
			View alarmLabelLayout = LayoutInflater.from(activity).inflate(R.layout.addalarm_label_dialog, null);
			final int bgColor = SettingsStore.getInt(appContext,"BgColor", -16615491);
			LinearLayout labelMainLayout = alarmLabelLayout.findViewById(R.id.LabelMainLayout);
			labelMainLayout.setBackgroundColor(bgColor);
			labelInput = alarmLabelLayout.findViewById(R.id.AlarmLabel);
			labelInput.setText("");
			labelInput.setHint(defaultFileName);
			ImageView deleteLabelBtn = alarmLabelLayout.findViewById(R.id.AlarmDelLabelBtn);
			AlertDialog.Builder labelDialog = new AlertDialog.Builder(activity);
			labelDialog.setView(alarmLabelLayout);
			labelDialog.setTitle(shotTitle);
			deleteLabelBtn.setOnClickListener(this::clearLabel);
			labelDialog.setPositiveButton(updateLabel, this::onSaveLabel);
			labelDialog.setNegativeButton(cancelLabel, this::onCancelDialog);
			labelDialog.setOnCancelListener(this::onDialogDismissed);
			Dialog dialogBox = labelDialog.create();
			try {
				dialogBox.show();
				Window dialogWindow = dialogBox.getWindow();
				Objects.requireNonNull(dialogWindow);
				dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} catch (Exception ignored) {
			}
		}
	}

	private void showMessageDialog(String warningMsg,  DialogInterface.OnClickListener sListener){
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		String yes = getString(R.string.Ok);
		String no = getString(R.string.Cancel);
		alert.setMessage(warningMsg)
				.setPositiveButton(yes, sListener)
				.setNegativeButton(no, null);
		Dialog dialogBox = alert.create();
		dialogBox.show();
	}

	// Service communication functions
	private void setShowOverLockScreen(Activity activity, Window window, boolean showOverLockScreen){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			activity.setShowWhenLocked(showOverLockScreen);
		}else{
			if(showOverLockScreen) {
				window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}else{
				window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}
	}

	private void startStopwatchService(Context context, Intent stopwatchIntent) {
		context.startService(stopwatchIntent);
	}

	/**
	 * Every command goes through startService with an int extra. Any exception, such as the system
	 * refusing a background start, is swallowed.
	 */
	private void sendServiceCommand(Context context, int startFlag) {
		try {
			Intent stopwatchIntent = new Intent(context, StopwatchService.class);
			stopwatchIntent.putExtra("StopWatchStart", startFlag);
			startStopwatchService(context, stopwatchIntent);
		} catch (Exception ignored) {
		}
	}

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null){
				// The broadcast carries its own flag: 3 refreshes the lap list, 0 shows the
				// stopped controls, and 1 shows the running controls only if reset is still
				// visible, so repeated running broadcasts do not restart the blink.
				int startFlag  =  intent.getIntExtra("stopWatchStart", -1);
				boolean resetShown = (resetButton.getVisibility() == View.VISIBLE);
				if (startFlag == 3 ){
					try {
						lapAdapter.notifyDataSetChanged();
					}catch(Exception ignored){
					}
				}else if (startFlag == 0 ) {
					startButton.setImageDrawable(startDrawable);
					startButton.setBackground(timerStart2Drawable);
					resetButton.setVisibility(View.VISIBLE);
					lapButton.setVisibility(View.GONE);
					setBlinking(false);
				} else if (resetShown &&
						(startFlag == 1)) {
					startButton.setImageDrawable(pauseDrawable);
					startButton.setBackground(timerPauseDrawable);
					lapButton.setVisibility(View.VISIBLE);
					resetButton.setVisibility(View.GONE);
					setBlinking(true);
				}
				String data = intent.getStringExtra("CurentTime");
				if(data != null && data.length() > 0) {
					timeText.setText(data);
				}
				// A zero time such as 00:00:00.0 resets the controls. Unless the flag is 7 or the
				// stopwatch is flagged active, updates also stop and SWState is stored as 0.
				if (data != null && data.equals(formatTime(0))){
					resetButton.setVisibility(View.VISIBLE);
					lapButton.setVisibility(View.GONE);
					startButton.setImageDrawable(startDrawable);
					startButton.setBackground(timerStartDrawable);
					if (startFlag != 7 &&
							! stopWatchActive){
						try {
							context.unregisterReceiver(progressReceiver);
						} catch (Exception ignored) {
						}
						SettingsStore.putInt(context,"SWState",0);
					}
				}
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTransitionAnimators(LayoutTransition transitioner, ObjectAnimator appearAnimator,ObjectAnimator disappearAnimator ){
		transitioner.setAnimator(LayoutTransition.APPEARING, appearAnimator);
		transitioner.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);
		// With no change animators, the sibling buttons jump to their new places while the added
		// or removed one fades.
		transitioner.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
		transitioner.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
	}

	private void applyLandscapeLayout() {
		// In multi-window mode the portrait arrangement is used whatever the rotation.
		if(isInMultiWindow()){
				applyPortraitLayout();
		}else{
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
			// A margin of 0 means it has not been computed yet. For example, 6 dp at density 2
			// gives 12 px, which makes rightMargin 8 and bottomMargin 6.
			if(margin == 0) {
				// The margin is 6 dp converted to pixels at the current density.
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, appContext.getResources().getDisplayMetrics());
			}
			if (landscapeTimeParams == null) {
				if(rightMargin == 0) {
					rightMargin = margin * 2 / 3;
				}
				landscapeTimeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				landscapeTimeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				landscapeTimeParams.setMargins(0, margin, rightMargin, margin);
			}
			if (landscapeLayoutParams == null ) {
				landscapeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				landscapeLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.StopWatchtimeLay);
				landscapeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				landscapeLayoutParams.addRule(RelativeLayout.ABOVE, R.id.ControlLayout);
				landscapeLayoutParams.setMargins(0, margin, 0, 0);
			}
			stopWatchTimeLay.setLayoutParams(landscapeTimeParams);
			stopWatchTimeLayout.setLayoutParams(landscapeLayoutParams);
		}
	}

	private void applyPortraitLayout() {
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		if(margin == 0) {
			margin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, appContext.getResources().getDisplayMetrics());
		}
		if (portraitTimeParams == null) {
			if(bottomMargin == 0) {
				// Half the 6 dp margin goes below the time text in portrait.
				bottomMargin = margin / 2;
			}
			portraitTimeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			portraitTimeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			portraitTimeParams.setMargins(0, margin, 0, bottomMargin);
		}
		if (portraitLayoutParams == null) {
			portraitLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			portraitLayoutParams.addRule(RelativeLayout.BELOW, R.id.StopWatchtimeLay);
			portraitLayoutParams.addRule(RelativeLayout.ABOVE, R.id.ControlLayout);
		}
		stopWatchTimeLay.setLayoutParams(portraitTimeParams);
		stopWatchTimeLayout.setLayoutParams(portraitLayoutParams);
	}

	private void setBlinking(boolean blinking) {
		try {
            if (blinking) {
				blinkAnimator.end();
				blinkAnimator.cancel();
				// The delay lines the blink up with the next whole second of uptime; for example,
				// an uptime of 12345 ms gives 655 ms. Ending and cancelling first stops any blink
				// already running so that the new delay takes effect.
				long delay = 1000 - (SystemClock.uptimeMillis() % 1000);
				blinkAnimator.setStartDelay(delay);
				blinkAnimator.start();
			} else {
				blinkAnimator.end();
				blinkAnimator.cancel();
			}
		} catch (Exception ignored) {
		}
	}

}
