// Stand-in for the controller SDK's MatchField type (the SDK is not available here).
package com.hp.of.lib.match;

/**
 * One field of a match.
 */
public interface MatchField {
}
