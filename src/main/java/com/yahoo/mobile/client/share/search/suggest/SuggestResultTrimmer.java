/*
 * Shortens suggestion lists in place inside dataMap by clearing their tail sublists. Inserted
 * containers are first cut to their own per-query cap. When the second inserted container is not a
 * web container, the first two share a budget of three items. Invalidated containers are then each
 * cut to what remains of a six-item total.
 */
package com.yahoo.mobile.client.share.search.suggest;

import com.yahoo.mobile.client.share.search.data.SearchAssistData;
import com.yahoo.mobile.client.share.search.data.SearchQuery;

import java.util.List;
import java.util.Map;

/**
 * Class to handle trimming of suggestion results
 */
public final class SuggestResultTrimmer implements SearchSuggestController.ISuggestTrimmer {

    @Override
    public void trimSearchResults(SearchQuery query,
                                  List<ISuggestContainer> insertedContainers,
                                  List<ISuggestContainer> invalidatedContainers,
                                  Map<ISuggestContainer, List<SearchAssistData>> dataMap){
        // An exactly empty query string, or no data map, leaves every list untouched; a null query
        // or null query string still proceeds.
        if(dataMap == null || (query != null && query.getQueryString() != null && query.getQueryString().equals(""))){
            return;
        }
        int MAX_SUGGESTION_COUNT = 6;
        int MAX_APP_COUNT = 3;
        int appCount = 0;
        int webCount = 0;
        if(insertedContainers != null) {
            for(int index = 0; index < insertedContainers.size(); index++){
                ISuggestContainer container = insertedContainers.get(index);
                List<SearchAssistData> results = dataMap.get(container);
                // A cap of zero or less means no cap, so such containers, including
                // WebSuggestContainer, keep every result here.
                if(container != null && container.getMaxResultCount(query) > 0 && results != null && results.size() > container.getMaxResultCount(query)){
                    results.subList(container.getMaxResultCount(query),results.size()).clear();
                }
            }

            if(insertedContainers.size() > 1){
                ISuggestContainer container1 = insertedContainers.get(0);
                ISuggestContainer container2 = insertedContainers.get(1);

                if(!(container2 instanceof WebSuggestContainer)){
                    List<SearchAssistData> results1 = dataMap.get(container1);
                    List<SearchAssistData> results2 = dataMap.get(container2);
                    // If both lists together exceed the budget and the first fills it alone, the
                    // first gives up one slot so the second can show at least one item.
                    if(results1.size() + results2.size() > MAX_APP_COUNT){
                        if(results1.size() == MAX_APP_COUNT){
                            results1.subList(MAX_APP_COUNT - 1, results1.size()).clear();
                        }

                    }

                    appCount = results1.size();
                    // Example: first list 3 and second 2 becomes first 2 after the step above, so
                    // index is 1, the second is cut to 1 and appCount ends at 3.
                    int index = MAX_APP_COUNT - appCount;
                    if(index >= 0 && index < results2.size()){
                        results2.subList(index, results2.size()).clear();
                    }
                    appCount += results2.size();
                    webCount = 0;
                }
            }
        }

        if(invalidatedContainers != null){
            for(int index = 0; index < invalidatedContainers.size(); index++){
                ISuggestContainer container = invalidatedContainers.get(index);
                List<SearchAssistData> results = dataMap.get(container);
                if(results != null){
                    // Every invalidated container is cut against the same limit rather than a
                    // shared running total: with appCount 3 the limit is 3, and when the
                    // two-container branch is skipped it stays 6.
                    int limit = MAX_SUGGESTION_COUNT - appCount - webCount;
                    if(limit < results.size()){
                        results.subList(limit, results.size()).clear();
                    }
                }
            }
        }
    }
}
