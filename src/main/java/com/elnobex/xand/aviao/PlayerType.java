/*
 * The kinds of player; STREAM is the only one.
 */
package com.elnobex.xand.aviao;

public enum PlayerType {
    STREAM
}
