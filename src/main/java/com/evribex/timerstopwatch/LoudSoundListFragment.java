/*
 * Supplies the sound picker's loud-sound page: ten sounds packaged with the app. Each one is a row
 * whose fifth column holds the resource name that pathPrefix turns into a playable URI.
 */
package com.evribex.timerstopwatch;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class LoudSoundListFragment extends SoundPickerFragment {

    public LoudSoundListFragment() {
        pageTab = 0;
        pickType = 5;
        titleRes = R.string.LoudSound;
        pathPrefix = "android.resource://com.evribex.timerstopwatch/raw/";
    }

    /**
     * The bundled sounds raw/ringtone_1 … ringtone_10, as rows in the music query's columns.
     */
    @Override
    Cursor querySounds(Uri uriMedia, String[] projection, String selection) {
        SoundPickerActivity activity = (SoundPickerActivity) requireActivity();
        MatrixCursor cur = new MatrixCursor(projection);
        // For i = 3 the row is titled with the LoudSound text plus " 3" and holds "ringtone_3". A
        // sound measured at 7 seconds is stored as 7000 ms.
        for (int i = 1; i <= 10; i++) {
            String id = "ringtone_" + i;
            int seconds = activity.getDurationSeconds(Uri.parse(pathPrefix + id));
            cur.addRow(new Object[]{getString(R.string.LoudSound) + " " + i, null, null, null, id,
                    seconds * 1000L});
        }
        return cur;
    }
}
