package com.drabevan.app.types;

import java.io.Serializable;

/**
 * One entry of the engine's stakes table: default blinds and the ranges the blinds and the ante
 * can be adjusted in.
 */
public class Stakes implements Serializable {
    private static final long serialVersionUID = 1L;

    public Blinds blinds;
    public Range range;
    public Range anteRange;

    /**
     * One type serves both the blinds' range and the ante's range.
     */
    public static class Range implements Serializable {
        private static final long serialVersionUID = 1L;

        public long min;
        public long max;
        /**
         * Values are adjusted from min to max in increments of step.
         */
        public long step;
    }
}
