/*
 * Screen with two buttons, each starting a background job. Backup uploads the database through
 * BackupUtils. Restore looks up the stored copies, downloads the first one and writes it over the
 * database. Each job returns a string resource id, which the main-thread step shows in the status
 * line. Any exception becomes the matching failure message, so nothing is thrown to the screen.
 */
package com.evribex.timerstopwatch;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Backs the timer database up to Google Drive and restores it; the status line says what happened.
 */
public class BackupActivity extends AppCompatActivity {

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
        statusText = findViewById(R.id.BackupStatus);
        Button backupBtn = findViewById(R.id.BackupBtn);
        Button restoreBtn = findViewById(R.id.RestoreBtn);
        backupBtn.setOnClickListener(view -> backup());
        restoreBtn.setOnClickListener(view -> restore());
    }

    private void backup() {
        final Context context = getApplicationContext();
        // The result is a string resource id, so onPostExecute can pass it straight to setText.
        new AsyncTaskBase<Void, Integer>() {
            @Override
            public Integer doInBackground(Void... params) {
                try {
                    BackupUtils.uploadDatabase(context, BackupUtils.getDrive(context));
                    return R.string.BackupDone;
                } catch (Exception e) {
                    return R.string.BackupFailed;
                }
            }

            @Override
            public void onPostExecute(Integer message) {
                statusText.setText(message);
            }
        }.execute();
    }

    private void restore() {
        final Context context = getApplicationContext();
        new AsyncTaskBase<Void, Integer>() {
            @Override
            public Integer doInBackground(Void... params) {
                try {
                    Drive drive = BackupUtils.getDrive(context);
                    // When several copies exist, only the first id in the returned list is
                    // restored.
                    List<String> ids = BackupUtils.findBackups(drive);
                    if (ids.isEmpty()) {
                        return R.string.RestoreNone;
                    }
                    // Any exception from here on, including a cast that does not hold or a wrapped
                    // download failure, ends in RestoreFailed through the catch below.
                    ByteArrayOutputStream out = (ByteArrayOutputStream)
                            new DriveDownloadTask(drive, ids.get(0), new ByteArrayOutputStream()).call();
                    BackupUtils.writeDatabase(context, out.toByteArray());
                    return R.string.RestoreDone;
                } catch (Exception e) {
                    return R.string.RestoreFailed;
                }
            }

            @Override
            public void onPostExecute(Integer message) {
                // message unboxes here, so the comparison is by value. The shared timer list is
                // cleared only after a successful restore, and only when the list exists.
                if (message == R.string.RestoreDone && TimerListHolder.timersList != null) {
                    // The Timers page rebuilds an empty list from the restored table.
                    TimerListHolder.timersList.clear();
                }
                statusText.setText(message);
            }
        }.execute();
    }
}
