/*
 * Kinds of player; STREAM is the only one defined.
 */
package com.valvoria.aishanahlaoffline;

enum PlayerType {
    STREAM
}
