package com.drabevan.app.types;

/**
 * An int the engine writes into, for a native call that returns a second value.
 */
public class IntRef {
    /**
     * Public and mutable so the engine can set it; read it after the call returns.
     */
    public int value;

    public int getValue() {
        return value;
    }
}
