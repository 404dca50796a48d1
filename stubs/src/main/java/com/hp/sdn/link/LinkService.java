// Stand-in for the controller SDK's LinkService interface (the SDK is not available here).
package com.hp.sdn.link;

import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.Link;

import java.util.Set;

/**
 * The links between the devices.
 */
public interface LinkService {

    /** Returns the links that start or end at the connection point (empty when none). */
    Set<Link> getLinks(ConnectionPoint cp);
}
