/*
 * Supplies a content manager whose normalization step returns the query string untouched and whose
 * commands are ContentCommand instances. Loading through loadQueryIfEnabled checks the global
 * content setting before handing the query to the inherited loadQuery.
 */
package com.yahoo.mobile.client.share.search.data.contentmanager;

import android.content.Context;

import com.yahoo.mobile.client.share.search.commands.ContentCommand;
import com.yahoo.mobile.client.share.search.commands.SearchCommand;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.settings.SearchSettings;

/**
 * Content manager that passes query strings through unchanged.
 */
public final class DefaultContentManager extends ContentManager {
    public DefaultContentManager(IContentHandler contentHandler, Context context) {
        super(contentHandler, context);
    }

    @Override
    protected final String normalize(String queryString) throws IllegalArgumentException {
        // No trimming or validation happens here, so an empty or null string reaches later steps
        // unchanged.
        return queryString;
    }

    @Override
    public final SearchCommand getNewCommandInstance(SearchQuery query) {
        // Passes this manager and its inherited viewName so each command is tied to this manager.
        return new ContentCommand(this.viewName, query, this);
    }

    /**
     * Only load if the content setting is enabled.
     */
    public final void loadQueryIfEnabled(SearchQuery query) throws NullPointerException,
            IllegalArgumentException {
        // When content is disabled the query is dropped silently, with no exception or callback.
        if (SearchSettings.isContentEnabled()) {
            super.loadQuery(query);
        }
    }
}
