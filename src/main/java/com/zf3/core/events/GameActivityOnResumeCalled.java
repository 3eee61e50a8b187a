package com.zf3.core.events;

/** Posted on the ServiceLocator's event bus by the game activity. */
public class GameActivityOnResumeCalled {
}
