package jp.co.galsaza.beebea.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.galsaza.beebea.Constants;

/**
 * Extracts zip archives while keeping every entry inside the target folder.
 */
public class ZipUtils {

    private static final String TAG = "ZipUtils";

    /**
     * Unzip all of files in zip file to pathToExtract
     *
     * @param context       Context
     * @param pathOfZip     Path and name of the zip file ex: path/name.zip
     * @param pathToExtract Path which will be created and unzip to
     * @return True if unzip complete, false if not
     */
    public static boolean extractZip(Context context, String pathOfZip, String pathToExtract) {
        // One buffer is reused for all entries; the 4096-byte size matches the stream buffers
        // below.
        byte buffer[] = new byte[4096];
        try {
            File file = new File(pathToExtract);
            // Failure to create the folder is only logged; the entries' writes then fail and the
            // error surfaces in the catch blocks below.
            if (!file.exists()) {
                if (file.mkdirs()) {
                    Log.e(TAG, "Create folder extract successed");
                } else {
                    Log.e(TAG, "Create folder extract failed");
                }
            }
            ZipInputStream streamZipped = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(pathOfZip), 4096));
            try {
                ZipEntry ze;
                while ((ze = streamZipped.getNextEntry()) != null) {
                    String filename = ze.getName();
                    // Throws for entries that resolve outside the target folder, which ends the
                    // loop through the outer catch and returns false.
                    File path = resolveEntry(file, filename);
                    if (ze.isDirectory()) {
                        if (!path.isDirectory()) {
                            //noinspection ResultOfMethodCallIgnored
                            path.mkdirs();
                        }
                        continue;
                    }
                    // A file entry's parent folders are created even when the archive has no
                    // directory entries for them.
                    //noinspection ResultOfMethodCallIgnored
                    path.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(path, false);
                    BufferedOutputStream out = new BufferedOutputStream(fout, 4096);
                    try {
                        for (; ; ) {
                            int size = streamZipped.read(buffer, 0, buffer.length);
                            if (size != -1) {
                                out.write(buffer, 0, size);
                            } else {
                                break;
                            }
                        }
                        streamZipped.closeEntry();
                    } catch (Exception e) {
                        // A read or write failure leaves the file truncated: the extraction fails.
                        Log.e("Exception", "Unzip exception 1:" + e.toString());
                        return false;
                    } finally {
                        // The finally block always closes the output, so each file handle is
                        // released even after a failed copy or flush.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Errors inside the loop end the extraction with false, as opening failures do.
                Log.e(TAG, "Unzip exception2 :" + e.toString());
                return false;
            } finally {
                streamZipped.close();

            }
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception :" + e.toString());
            return false;
        }
        return true;
    }

    private static File resolveEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        // Canonical paths resolve ".." and symlinks before comparing, e.g. "../x" under /a/b
        // becomes /a/x and is rejected.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath)
                && !targetPath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator)) {
            throw new IOException("Zip entry outside of extraction folder: " + entryName);
        }
        return target;
    }

    /**
     * Get the path of the zip file, creating its folder if needed
     *
     * @return path of the zip file in the destination folder
     */
    public static String getDestinationZipFiles() {
        // This only prepares the folder; the returned path may not yet hold a file.
        File file = new File(Constants.DESTINATIONAL_FOLDER_PATH);
        if (!file.exists()) {
            if (file.mkdirs()) {
                Log.e(TAG, "Create folder extract successed");
            } else {
                Log.e(TAG, "Create folder extract failed");
            }
        }
        return Constants.DESTINATIONAL_FOLDER_PATH + "/images.zip";
    }
}
