package com.zenvetec.musicedcosta;

/** How the player gets a track's audio; the PLAYER_TYPE extra carries its ordinal. */
public enum PlayerType {
    STREAM
}
