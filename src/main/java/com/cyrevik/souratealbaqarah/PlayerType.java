/*
 * Names the playback kinds that the preferences store by name.
 */
package com.cyrevik.souratealbaqarah;

/** How AudioService plays a track; STREAM, the only one, is ordinal 0 as the PLAYER_TYPE extra says. */
public enum PlayerType {
    STREAM
}
