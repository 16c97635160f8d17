package com.garnovo.ht6000api.ht6000;

/**
 * State of the scope connection.
 */
public enum ConnectionStatus {
    Disconnected, Demo, Connected
}
