/*
 * Turns voice-assistant intents into launches of MainActivity and then closes itself without
 * showing any layout. onCreate reads the intent action: the show-timers action opens MainActivity
 * on tab 0 through launchMainActivity, and a set-timer action with a length forwards the seconds
 * and a label as extras. The label is the caller's message, or the Timer string when it is absent
 * or empty, and appendGoogleEmoji adds a bracketed marker to it, built by toSpanned from an HTML
 * entity.
 */
package com.evribex.timerstopwatch;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;

public class GoogleNowActivity extends AppCompatActivity  {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Below KitKat, and for a null intent, nothing is launched, but the activity still reaches
        // finish.
        if(intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String action = intent.getAction();
            if(action!=null) {
                switch (action) {
                    case "android.intent.action.SHOW_TIMERS":
                        launchMainActivity(0);
                        break;
                    case android.provider.AlarmClock.ACTION_SET_TIMER:
                        if (intent.hasExtra(android.provider.AlarmClock.EXTRA_LENGTH)) {
                            int seconds = intent.getIntExtra(android.provider.AlarmClock.EXTRA_LENGTH, -1);
                            // Zero seconds passes this check; only a missing or negative length is
                            // dropped, since -1 is also the default when the extra cannot be read
                            // as an int.
                            if (seconds > -1){
                                String message = null;
                                try{
                                    message = intent.getStringExtra(android.provider.AlarmClock.EXTRA_MESSAGE);
                                    // An empty message is made null so that it falls back to the
                                    // Timer string just below.
                                    if (message != null && message.length()==0){
                                        message = null;
                                    }
                                }
                                catch (Exception ignored){
                                }
                                message=appendGoogleEmoji(message == null ? getString(R.string.Timer) : message);
                                Intent mIntent = new Intent(this, MainActivity.class);
                                // MainActivity reads these keys; TimerTimeSeconds carries the
                                // requested length, for example 300 for a five-minute timer.
                                mIntent.putExtra("EditTimerPosition", -8);
                                mIntent.putExtra("TimerTimeSeconds", seconds);
                                mIntent.putExtra("TimerLabel", message);
                                mIntent.putExtra("StopWatchOpen", 0);
                                // ACTION_MAIN with the launcher category makes the intent look
                                // like a launch from the home screen.
                                mIntent.setAction(Intent.ACTION_MAIN);
                                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                startActivity(mIntent);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

        }

        // This runs on every path, so the activity never stays on screen.
        finish();
    }

    /**
     * Only the StopWatchOpen extra is set here; the show-timers case passes 0.
     */
    private void launchMainActivity(int tab) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mIntent = new Intent(this, MainActivity.class);
            mIntent.putExtra("StopWatchOpen", tab);
            mIntent.setAction(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(mIntent);
        }
    }

    @SuppressWarnings("deprecation")
    private Spanned toSpanned(String text) {
        // From Nougat on, the flag form of fromHtml is used; older versions use the deprecated
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }

    private String appendGoogleEmoji(String message) {
        try {
            //Microphone emoji (U+1F3A4)
            final String googleEmoji = " [" + toSpanned("&#127908;") + "]";
            return  message + googleEmoji;
        } catch (Exception e) {
            final String googleStar = " [Google*]";
            return message + googleStar;
        }
    }
}
