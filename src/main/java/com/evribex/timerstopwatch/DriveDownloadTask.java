/*
 * Callable that passes its drive, file ID and stream to BackupUtils.downloadFile and returns that
 * same stream, so a caller running it on an executor gets the buffer back from the Future.
 */
package com.evribex.timerstopwatch;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

public final class DriveDownloadTask implements Callable {
    public final Drive drive;
    public final String fileId;
    public final ByteArrayOutputStream output;

    public DriveDownloadTask(Drive drive, String fileId, ByteArrayOutputStream output) {
        this.drive = drive;
        this.fileId = fileId;
        this.output = output;
    }

    @Override
    public final Object call() {
        BackupUtils.downloadFile(drive, fileId, output);
        return output;
    }
}
