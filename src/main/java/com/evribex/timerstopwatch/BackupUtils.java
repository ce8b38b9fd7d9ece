package com.evribex.timerstopwatch;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;

final class BackupUtils {
    static void downloadFile(Drive drive, String fileId, ByteArrayOutputStream out) {
    }
}
