// Stand-in for the controller SDK's ReadQuery (the SDK is not available here).
package com.hp.util.dao;

/**
 * A query that gives a T when the data store executes it.
 */
public interface ReadQuery<T> {
}
