package com.talbevo.jpradio.tasks;

/**
 * The outcome of a GenericRequestTask2 run, handed to handleTaskOutput.
 */
public class TaskOutput {
    /**
     * The server's answer, or the cached one; null when nothing could be fetched.
     */
    String response;
    /**
     * true when the response is the cached answer, not a fresh one.
     */
    boolean cached;
}
