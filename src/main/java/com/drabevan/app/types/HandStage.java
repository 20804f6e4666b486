package com.drabevan.app.types;

/**
 * Stages of a hand in the order they are played; callers compare stages by ordinal, so the order
 * must stay as it is and match the engine.
 */
public enum HandStage {
    None,
    Started,
    PreFlop,
    Flop,
    Turn,
    River,
    Showdown,
    Ended,
    Canceled;

    public static HandStage convert(long value) {
        // An unknown code throws; it is not mapped to None.
        return values()[(int) value];
    }
}
