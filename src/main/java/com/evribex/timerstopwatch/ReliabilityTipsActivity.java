/*
 * Shows the device name and three Android settings that affect timer reliability: battery
 * optimisation, Do Not Disturb access and drawing over other apps. Each setting has a
 * SwitchIconView that reflects the current permission state and a button that opens the matching
 * system screen. The three pending flags start true, so the first onStart reads all three states.
 * Opening a settings screen sets only its own flag, so the next onStart, on returning, re-reads
 * only that state. onCreate applies the stored screen and colour preferences before and after
 * inflating the layout, and it hides rows the device's API level cannot use.
 */
package com.evribex.timerstopwatch;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.zagum.switchicon.SwitchIconView;

import java.util.Locale;

public class ReliabilityTipsActivity extends AppCompatActivity {
    private SwitchIconView batterySwitch, dndSwitch, overlaySwitch;
    /**
     * A true flag means the next update call re-reads the system state and redraws its switch.
     */
    private boolean batteryCheckPending = true;
    private boolean dndCheckPending = true;
    private boolean overlayCheckPending = true;

    @TargetApi(Build.VERSION_CODES.M)
    private void updateBatteryState(){
        //Battery
        if (batteryCheckPending) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            // True means the app is exempt from battery optimisation, so the switch shows enabled.
            boolean ignoringBatteryOptim = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            batterySwitch.setIconEnabled(ignoringBatteryOptim, true);
            // Clearing the flag keeps later onStart calls from re-querying until the settings
            // button is pressed again.
            batteryCheckPending = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateDndState(){
        //Do Not Disturb Mode
        if (dndCheckPending) {
            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reports whether the user has granted this app access to the Do Not Disturb policy.
            boolean dndAllowed = nManager.isNotificationPolicyAccessGranted();
            dndSwitch.setIconEnabled(dndAllowed, true);
            dndCheckPending = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateOverlayState(){
        //Overlay
        if (overlayCheckPending) {
            boolean overlayAllowed = Settings.canDrawOverlays(this);
            overlaySwitch.setIconEnabled(overlayAllowed, true);
            overlayCheckPending = false;
        }
    }

    /**
     * The flag is set before leaving, so the onStart that runs on return refreshes this switch.
     */
    private void openBatterySettings(View v){
        batteryCheckPending = true;
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    private void openDndSettings(View v){
        dndCheckPending = true;
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivity(intent);
    }

    private void openOverlaySettings(View v){
        overlayCheckPending = true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens the overlay permission page for this app rather than the general
        // list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void goBack(View v){
        onBackPressed();
    }

    private void applyBackgroundColor(){
        try {
            // The stored colour is an ARGB int with a fixed default; any failure, such as a
            // missing layout view, leaves the background unchanged.
            int backgroudColor = SettingsStore.getInt(getApplicationContext(), "BgColor", -16615491);
            RelativeLayout rLayout = findViewById(R.id.MainLayout);
            rLayout.setBackgroundColor(backgroudColor);
        }
        catch (Exception ignored){
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Fullscreen/KeepScreen STATE
        final boolean keepScreenOn = SettingsStore.getBoolean(getApplicationContext(), "CheckKeppScreenOnState", false);
        final Window window  = getWindow();
        // Window flags and features are applied before super.onCreate and setContentView, because
        // requestFeature fails once content has been set.
        if(keepScreenOn) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            catch (Exception ignored){
            }
        }
        // The title bar is removed only for a top-level window; if the support call throws, the
        // plain Window call is tried, and a second failure is ignored.
        if(getWindow().getContainer()==null){
            try{
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            catch (Exception quiet){
                try {
                    window.requestFeature(Window.FEATURE_NO_TITLE);
                }
                catch (Exception quiet1){
                }
            }
        }

        final boolean fullScreen = SettingsStore.getBoolean(getApplicationContext(), "FullScreenState", false);
        if(fullScreen) {
            // Fullscreen is set on the window before inflating and refreshed after setContentView,
            // through WindowHelper.
            WindowHelper.setFullScreen(getWindow(), true);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reliability_tips);

        if(fullScreen) {
            WindowHelper.refreshFullScreen(getWindow());
        }

        LinearLayout headerColorLayout = findViewById(R.id.HeaderLayout);
        int topBarColor = SettingsStore.getInt(getApplicationContext(), "HeaderColor", -11171025);
        headerColorLayout.setBackgroundColor(topBarColor);

        applyBackgroundColor();

        //Continue creation.
        ImageView backButton = findViewById(R.id.btnBack);
        TextView aboutDevice = findViewById(R.id.AboutDevice);
        TextView notice = findViewById(R.id.AboutDeviceDescription2);
        batterySwitch = findViewById(R.id.BatteryActivate);
        dndSwitch = findViewById(R.id.DNDActivate);
        overlaySwitch = findViewById(R.id.OverlayActivate);
        Button batterySettings = findViewById(R.id.BatterySettings);
        Button dndSettings = findViewById(R.id.DNDSettings);
        Button overlaySettings = findViewById(R.id.OverlaySettings);

        int apiLevel = Build.VERSION.SDK_INT;
        try {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            final String androidVersion = Build.VERSION.RELEASE ;
            // The field at index apiLevel of Build.VERSION_CODES supplies the version name; any
            // Throwable in this block hides the device line.
            final String androidName = Build.VERSION_CODES.class.getFields()[apiLevel].getName();

            aboutDevice.setText(manufacturer + " " + model + ", Android " + androidVersion + " [" + androidName + "]");

            final String manufacturerToUpperCase = manufacturer.toUpperCase(Locale.ROOT);
            // The manufacturer is upper-cased with Locale.ROOT so the matches do not depend on the
            // device language; for these makers the second notice is hidden.
            final boolean isSamsung = manufacturerToUpperCase.contains("SAMSUNG");
            final boolean isLg = manufacturerToUpperCase.contains("LG");
            final boolean isGoogle = manufacturerToUpperCase.contains("GOOGLE");
            final boolean isPixel = manufacturerToUpperCase.contains("PIXEL");
            if (isSamsung || isLg || isGoogle | isPixel) {
                notice.setVisibility(View.GONE);
            }
        }
        catch (Throwable unVerifiedAndroid){
            aboutDevice.setVisibility(View.GONE);
        }

        // Battery and Do Not Disturb rows need Marshmallow; below it the rows are hidden and their
        // buttons get no listener.
        if(apiLevel >= Build.VERSION_CODES.M) {
            batterySettings.setOnClickListener(this::openBatterySettings);
            dndSettings.setOnClickListener(this::openDndSettings);
        }
        else{
            LinearLayout batteryLay = findViewById(R.id.BatteryLay);
            LinearLayout dndLay = findViewById(R.id.DNDLay);
            batteryLay.setVisibility(View.GONE);
            dndLay.setVisibility(View.GONE);
        }
        // The overlay row is shown only from Android Q, but its state is still read from
        // Marshmallow on in onStart.
        if(apiLevel >= Build.VERSION_CODES.Q) {
            overlaySettings.setOnClickListener(this::openOverlaySettings);
        }
        else{
            LinearLayout overlayLay = findViewById(R.id.OverlayLay);
            overlayLay.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(this::goBack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any Throwable thrown while restoring or saving state is dropped, so the screen opens
        // with its default view state instead of failing.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStart() {
    	super.onStart();
        // onStart runs on first display and on every return from a settings screen. The checks
        // need API 23; below it their rows are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each call does work only while its pending flag is true, so returning from one
            // settings screen refreshes only that switch.
            updateBatteryState();
            updateDndState();
            updateOverlayState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
