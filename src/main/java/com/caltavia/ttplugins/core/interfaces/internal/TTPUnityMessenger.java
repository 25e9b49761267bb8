package com.caltavia.ttplugins.core.interfaces.internal;

/** Handed in by a Unity host: sends a message to the game's Unity side. */
public interface TTPUnityMessenger {
    /**
     * methodName names the Unity-side receiver; message is its single string argument, which may
     * be empty.
     */
    void unitySendMessage(String methodName, String message);
}
