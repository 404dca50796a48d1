package com.hp.mvisor.adm.license;

/**
 * Told when the product licence is added, expires or is deactivated.
 */
public interface VisualizerLicenseChangeListener {

    void licenseAdded(boolean isLicense);

    void licenseExpired();

    void licenseDeavtivated();
}
