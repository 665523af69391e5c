package com.yahoo.mobile.client.share.search.metrics;

/**
 * This class represents a timed search event recorded by {@link QueueMetricsLogger}.
 */
public final class SearchEvent {
    private final ISearchMetricsLogger.SearchEventType eventType;
    private final String queueName;
    private long timestamp;
    private final String queryString;

    /**
     * Constructor
     * @param eventType The event type
     * @param queueName The event queueName
     * @param queryString The event queryString
     */
    public SearchEvent(ISearchMetricsLogger.SearchEventType eventType, String queueName, String queryString) {
        this.eventType = eventType;
        this.queueName = queueName;
        this.queryString = queryString;
        // The timestamp defaults to creation time in milliseconds.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * This allows overridding SearchEvent timestamp
     */
    public final void setTimestamp(long timestamp) {
        // QueueMetricsLogger treats a timestamp of 0 as not recorded, so an event set to 0 keeps
        // its interval from being logged.
        this.timestamp = timestamp;
    }

    /**
     * This allows consuming the event type
     */
    public final ISearchMetricsLogger.SearchEventType getEventType() {
        return eventType;
    }

    /**
     * This allows consuming the timestamp
     */
    public final long getTimestamp() {
        return timestamp;
    }
}
