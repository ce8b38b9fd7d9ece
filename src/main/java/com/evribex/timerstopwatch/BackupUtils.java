/*
 * Moves the timer database to and from Google Drive as a single named file. Upload first makes
 * sure the database file exists, then reads it whole into memory. It creates a new Drive file in
 * one request and then deletes the copies found before it. Restore looks copies up by name,
 * downloads one into memory and writes the bytes over the database file after removing it and its
 * side files. All calls block, so the callers run them on a background thread.
 */
package com.evribex.timerstopwatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Drive backup of the timer database: one Drive file with a fixed name holds a copy of the
 * TimerDbHelper file (tables Timers and TimersWidgets).
 */
final class BackupUtils {

    /**
     * The Drive file takes the local database's file name, and findBackups searches by exactly
     * this name.
     */
    static final String BACKUP_NAME = TimerDbHelper.DATABASE_NAME;

    /**
     * A Drive client for the root URL in the DriveRootUrl setting (default Google's). No account
     * service is rebuilt here, so requests go out without credentials.
     */
    static Drive getDrive(Context context) {
        String rootUrl = SettingsStore.getString(context, "DriveRootUrl", Drive.DEFAULT_ROOT_URL);
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(rootUrl)
                .setApplicationName(context.getPackageName())
                .build();
    }

    /**
     * Ids of the Drive files holding a backup; empty when there is none.
     */
    static List<String> findBackups(Drive drive) throws IOException {
        List<String> ids = new ArrayList<>();
        List<File> files = drive.files().list()
                .setQ("name='" + BACKUP_NAME + "' and trashed=false")
                .setFields("files(id)")
                .execute().getFiles();
        // Only ids are requested. A response with no files field leaves getFiles null, which
        // yields an empty list here instead of an exception.
        if (files != null) {
            for (File file : files) {
                ids.add(file.getId());
            }
        }
        return ids;
    }

    /**
     * Uploads the database file, then deletes the older copies so only the new one is left.
     */
    static void uploadDatabase(Context context, Drive drive) throws IOException {
        // Opening and closing the helper creates the file when no timer was ever saved.
        try (TimerDbHelper helper = new TimerDbHelper(context)) {
            helper.getWritableDatabase();
        }
        // The old ids are read before the upload, so the new file is not among them. Deleting only
        // after the create has succeeded means a failed upload leaves the earlier backups in
        // place.
        List<String> oldIds = findBackups(drive);
        byte[] data = readFile(context.getDatabasePath(TimerDbHelper.DATABASE_NAME));
        Drive.Files.Create create = drive.files().create(new File().setName(BACKUP_NAME),
                new ByteArrayContent("application/octet-stream", data));
        // One request with metadata and content instead of a resumable session.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        // Only the id is asked for, which keeps the response small; the returned file is not used.
        create.setFields("id").execute();
        for (String id : oldIds) {
            drive.files().delete(id).execute();
        }
    }

    /**
     * Writes downloaded bytes over the database file.
     */
    static void writeDatabase(Context context, byte[] data) throws IOException {
        java.io.File dbFile = context.getDatabasePath(TimerDbHelper.DATABASE_NAME);
        // Removes the journal/WAL files too, so none of the old database is replayed onto the new one.
        SQLiteDatabase.deleteDatabase(dbFile);
        try (OutputStream out = new FileOutputStream(dbFile)) {
            out.write(data);
        }
    }

    // DriveDownloadTask.call() declares no exception, so the IOException goes out unchecked.
    static void downloadFile(Drive drive, String fileId, ByteArrayOutputStream out) {
        try {
            drive.files().get(fileId).executeMediaAndDownloadTo(out);
        } catch (IOException e) {
            // Any download failure therefore leaves this method as a RuntimeException with the
            // IOException as its cause.
            throw new RuntimeException(e);
        }
    }

    private static byte[] readFile(java.io.File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            // Copies in chunks of up to 8192 bytes until read returns -1. A 20000-byte file
            // typically arrives as 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
