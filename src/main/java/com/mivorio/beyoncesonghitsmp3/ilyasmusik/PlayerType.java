/*
 * Defines STREAM, the only player kind here, and the int code that stands for it between the
 * screens and AudioService.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * Kind of player the screens ask AudioService for. The code is what travels as the PLAYER_TYPE
 * extra and in AudioService.playerType.
 */
public enum PlayerType
{
    STREAM(0);

    public final int code;

    PlayerType(int code)
    {
        this.code = code;
    }
}
