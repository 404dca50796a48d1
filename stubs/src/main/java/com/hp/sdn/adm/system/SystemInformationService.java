// Stand-in for the controller SDK's SystemInformationService interface (the SDK is not available here).
package com.hp.sdn.adm.system;

import com.hp.sdn.system.SystemInformation;

import java.util.Collection;

/**
 * The controller systems of the team.
 */
public interface SystemInformationService {

    Collection<SystemInformation> getSystems();
}
