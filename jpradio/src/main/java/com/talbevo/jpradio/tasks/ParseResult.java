package com.talbevo.jpradio.tasks;

/**
 * What parseResponse made of a weather answer.
 */
public enum ParseResult {OK, JSON_EXCEPTION, CITY_NOT_FOUND}
