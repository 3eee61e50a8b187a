package com.zf.socialgamingnetwork;

/**
 * A game network (sign-in, saves) that the engine finds under "gameNetwork".
 */
public interface GameNetwork {
}
