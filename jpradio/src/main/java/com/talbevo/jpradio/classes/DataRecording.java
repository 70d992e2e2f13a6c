/*
 * Holds one file name; toString returns it, so printing the object shows just the name.
 */
package com.talbevo.jpradio.classes;

/**
 * One file of the recording folder.
 */
public class DataRecording {
    /**
     * The file name inside the recording folder.
     */
    public String Name;

    @Override
    public String toString() {
        return Name;
    }
}
