package com.drabevan.app.types;

import java.io.Serializable;

/**
 * Starting stack in chips and blind level interval in seconds of a sit and go.
 */
public class SitAndGoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long startingStack;
    public long interval;

    /**
     * Left empty for callers that fill the fields afterwards; both stay 0 until then.
     */
    public SitAndGoInfo() {
    }

    public SitAndGoInfo(long startingStack, long interval) {
        this.startingStack = startingStack;
        this.interval = interval;
    }
}
