/*
 * Player kinds a screen can choose; STREAM is the only one.
 */
package com.mivorio.dev665279.app946753;

/**
 * The player a screen uses; the radio screens use STREAM.
 */
public enum PlayerType {
    STREAM
}
