package com.evvizo.mobile.flow;

/**
 * Contract that ensures a renderer that is part of a FlowEngine contains an initialize method.
 */
public interface FlowRenderer {
    /**
     * FlowEngine calls this only after checking that the form URL is non-null.
     */
    public void initializeRenderer(final String url);
}
