package com.talbevo.jpradio.tasks;

/**
 * The outcome of a GenericRequestTask2 run, handed to handleTaskOutput.
 */
public class TaskOutput {
    /**
     * null when nothing could be fetched, so there was nothing to parse.
     */
    ParseResult parseResult;
    /**
     * true when the parsed text was the cached answer, not a fresh one.
     */
    boolean cached;
}
