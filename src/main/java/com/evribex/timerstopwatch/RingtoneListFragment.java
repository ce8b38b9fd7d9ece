/*
 * Supplies the picker's ringtone page from the device's ringtone and alarm sounds. It reshapes
 * RingtoneManager's cursor into rows in the column order the picker's music query uses.
 */
package com.evribex.timerstopwatch;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtoneListFragment extends SoundPickerFragment {

    public RingtoneListFragment() {
        pageTab = 1;
        pickType = 0;
        titleRes = R.string.SelectRingtone;
        // The rows' _ID holds the whole ringtone URI.
        pathPrefix = "";
    }

    /**
     * The device's ringtones and alarms, as rows in the music query's columns.
     */
    @Override
    Cursor querySounds(Uri uriMedia, String[] projection, String selection) {
        SoundPickerActivity activity = (SoundPickerActivity) requireActivity();
        RingtoneManager manager = new RingtoneManager(activity.getApplicationContext());
        manager.setType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
        Cursor ringtones = manager.getCursor();
        MatrixCursor cur = new MatrixCursor(projection);
        // getRingtoneUri takes the cursor's current position, so each URI matches the title read
        // in the same pass. The duration goes from seconds to milliseconds as a long. The source
        // cursor is closed once every row is copied.
        while (ringtones.moveToNext()) {
            Uri uri = manager.getRingtoneUri(ringtones.getPosition());
            cur.addRow(new Object[]{ringtones.getString(RingtoneManager.TITLE_COLUMN_INDEX), null,
                    null, null, uri.toString(), activity.getDurationSeconds(uri) * 1000L});
        }
        ringtones.close();
        return cur;
    }
}
