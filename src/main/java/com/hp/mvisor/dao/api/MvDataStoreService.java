package com.hp.mvisor.dao.api;

import com.hp.util.dao.ReadQuery;

/**
 * Runs the queries made by {@link MvQueryService} against the data store.
 */
public interface MvDataStoreService {

    /**
     * Runs the query and returns its result: the rows found, the row read, added or updated, or
     * whether a delete removed a row.
     */
    <T> T execute(ReadQuery<T> query);
}
