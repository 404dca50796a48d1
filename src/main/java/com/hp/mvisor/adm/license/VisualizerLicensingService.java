package com.hp.mvisor.adm.license;

/**
 * The licence check that guards session activation.
 */
public interface VisualizerLicensingService {

    void addLiceseChangeListener(VisualizerLicenseChangeListener listener);

    void removeLiceseChangeListener(VisualizerLicenseChangeListener listener);

    boolean isLicenseCompliant();
}
