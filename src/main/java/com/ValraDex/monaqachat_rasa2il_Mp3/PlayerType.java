/*
 * Two plain constants; the code that reads them gives them their meaning.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

/** How a podcast episode is played by default: streamed, or downloaded into the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
