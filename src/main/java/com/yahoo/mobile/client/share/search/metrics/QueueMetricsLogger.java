package com.yahoo.mobile.client.share.search.metrics;

import com.yahoo.mobile.client.share.search.interfaces.IQuery;
import com.yahoo.mobile.client.share.search.settings.SearchSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This class records certain event times in its internal queues. It computes and logs the
 * intervals between these event times.
 */
public final class QueueMetricsLogger implements ISearchMetricsLogger {
    // Maps queueName to a queue of the events
    protected Map<String, Queue<SearchEvent>> queues = new HashMap<String, Queue<SearchEvent>>();

    private String viewName;

    /**
     * This is the most recent START_LOADING time across all queues; only the queued copy is used
     * for intervals.
     */
    private long startTime;

    /**
     * Constructs an instance with the given names of the queues to initialize.
     *
     * @param viewName The name of the view reported with the logged metrics
     * @param queueNames The names of the queues to initialize.
     */
    public QueueMetricsLogger(String viewName, List<String> queueNames) {
        this.viewName = viewName;
        createQueues(queueNames);
    }

    /**
     * Constructs an instance with a default queue name.
     *
     * @param viewName The name of the view reported with the logged metrics
     */
    public QueueMetricsLogger(String viewName) {
        this(viewName, null);
    }

    /**
     * Create queues using names in the given list. If the list has no elements, just
     * one default queue is created.
     */
    private void createQueues(List<String> queueNames) {
        // Default queue
        if ((queueNames == null) || (queueNames.size() == 0)) {
            // A fresh list is used so the caller's list is never modified; only "default" then
            // exists, the queue the two-argument logEvent targets.
            queueNames = new ArrayList<String>();
            queueNames.add("default");
        }

        // Create representation for queues
        Iterator<String> iter = queueNames.iterator();
        while (iter.hasNext()) {
            String queueName = iter.next();
            Queue<SearchEvent> queue = new LinkedList<SearchEvent>();
            // Duplicate names share one entry, and a later put replaces the earlier queue.
            queues.put(queueName, queue);
        }
    }

    /**
     * Logs a search event for the given queue. Events are ignored if the queue is unknown.
     *
     * START_LOADING: clears the queue and queues the event with the current time as the
     * start time.
     *
     * RESULT_RECEIVED: the event is queued.
     *
     * VIEW_CREATED: the event is queued, then the queue is drained. If start, result and
     * view times were all recorded, the result return interval and the refresh interval
     * are logged.
     *
     * @param queueName The name of the queue whose query is executed
     * @param eventType The type of the event
     * @param query The data associated with the query (event).
     */
    @Override
    public final synchronized void logEvent(String queueName, SearchEventType eventType,
            IQuery query) {
        // The query must be non-null, since its string is read before the queue lookup, even for
        // an unknown queue.
        SearchEvent evt = new SearchEvent(eventType, queueName, query.getQueryString());
        Queue<SearchEvent> queue = this.queues.get(queueName);

        if (queue != null) {
            switch (eventType) {
                case START_LOADING:
                    /*
                     * A new query is initiated. Clear all elements in the queue if any.
                     * Push this event into the queue.
                     */
                    this.startTime = System.currentTimeMillis();
                    // Clearing drops events from any unfinished earlier query, so they cannot pair
                    // with this start.
                    queue.clear();
                    evt.setTimestamp(this.startTime);
                    queue.add(evt);
                    break;

                case RESULT_RECEIVED:
                    /*
                     * A complete result list is received. Record the time.
                     */
                    queue.add(evt);
                    break;

                case VIEW_CREATED:
                    /*
                     * Drain queue. All elements must be the SearchEvents relevant to one
                     * result.
                     */
                    queue.add(evt);

                    // Zero marks a missing time; logging below happens only if all three event
                    // types were queued.
                    long t1 = 0, t2 = 0, t3 = 0;
                    // The query string reported is the one passed with VIEW_CREATED, not the one
                    // from START_LOADING.
                    String queryString = query.getQueryString();

                    Queue<SearchEvent> q = this.queues.get(queueName);
                    // The queue is always drained, logged or not; if a type appears more than
                    // once, its last timestamp wins.
                    SearchEvent se = q.poll();
                    while (se != null) {
                        switch (se.getEventType()) {
                            case START_LOADING:
                                t1 = se.getTimestamp();
                                break;
                            case RESULT_RECEIVED:
                                t2 = se.getTimestamp();
                                break;
                            case VIEW_CREATED:
                                t3 = se.getTimestamp();
                                break;
                            default:
                                break;
                        }

                        se = q.poll();
                    }

                    // Example: start 1000, result 1250 and view 1400 log result_return as 250 and
                    // the refresh interval as 400.
                    if ((t1 != 0) && (t2 != 0) && (t3 != 0)) {
                        Map<String, String> logParamMap = new HashMap<String, String>();
                        logParamMap.put("type", queueName);
                        logParamMap.put("query", queryString);
                        logParamMap.put("viewName", this.viewName);

                        /*
                         * Log result delay interval.
                         */
                        SearchSettings.getInstance().getInstrument()
                                .logDurationEvent("result_return", (t2 - t1), logParamMap);

                        /*
                         * Log the interval until the view was created.
                         */
                        SearchSettings.getInstance().getInstrument()
                                .logDurationEvent("refresh_query_" + this.viewName,
                                        t3 - t1, logParamMap);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void logEvent(SearchEventType eventType, IQuery query) {
        // If the instance was built with named queues that exclude "default", these events are
        // ignored.
        this.logEvent("default", eventType, query);
    }
}
