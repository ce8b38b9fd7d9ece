package com.evribex.timerstopwatch;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * Runs a Drive download on an executor and hands back the stream it was given.
 */
public final class DriveDownloadTask implements Callable {
    public final Drive drive;
    public final String fileId;
    public final ByteArrayOutputStream output;

    public DriveDownloadTask(Drive drive, String str, ByteArrayOutputStream byteArrayOutputStream) {
        this.drive = drive;
        this.fileId = str;
        this.output = byteArrayOutputStream;
    }

    @Override
    public final Object call() {
        Drive drive2 = this.drive;
        String str = this.fileId;
        ByteArrayOutputStream byteArrayOutputStream = this.output;
        // Returns the same stream passed to the constructor, once downloadFile has run with it.
        BackupUtils.downloadFile(drive2, str, byteArrayOutputStream);
        return byteArrayOutputStream;
    }
}
