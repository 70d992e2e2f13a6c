/*
 * Builds the recording folder path under the external storage root and lists the plain files there
 * as DataRecording names.
 */
package com.talbevo.jpradio;

import android.os.Environment;

import com.talbevo.jpradio.classes.DataRecording;

import java.io.File;
import java.util.Arrays;

/**
 * The recording folder on the shared storage and the recordings it holds.
 */
public class RecordingsManager {

    public static String getRecordDir() {
        return new File(Environment.getExternalStorageDirectory(), "Recordings").getPath();
    }

    /**
     * The plain files of the recording folder, sorted by name; none when the folder is missing.
     */
    public static DataRecording[] getRecordings() {
        // listFiles returns null when the path isn't a readable directory; File::isFile drops
        // subfolders.
        File[] files = new File(getRecordDir()).listFiles(File::isFile);
        if (files == null) {
            return new DataRecording[0];
        }
        // File order compares the paths with case counted, so on Android "B.mp3" sorts before
        // "a.mp3".
        Arrays.sort(files);
        DataRecording[] recordings = new DataRecording[files.length];
        for (int i = 0; i < files.length; i++) {
            recordings[i] = new DataRecording();
            recordings[i].Name = files[i].getName();
        }
        return recordings;
    }
}
