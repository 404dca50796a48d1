// Stand-in for the controller SDK's AppService interface (the SDK is not available here).
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;

/**
 * Administration of the controller's applications.
 */
public interface AppService {

    /** Returns the state of the application with the id. */
    Application.State state(String appId);
}
