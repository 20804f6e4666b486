package com.drabevan.app.types;

/**
 * Whether the host keeps the game running or has paused it; not the saved state in
 * com.drabevan.app.state.
 */
public enum GameState {
    Running,
    Paused;

    public static GameState convert(long value) {
        // The ordinal is the engine's code; any other value throws.
        return values()[(int) value];
    }
}
