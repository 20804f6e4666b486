package com.drabevan.app.types;

import java.io.Serializable;

/**
 * An int the engine writes into, for a native call that returns a second value.
 */
public class IntRef implements Serializable {
    private static final long serialVersionUID = 1L;

    public int value;

    public int getValue() {
        return value;
    }
}
