// Stand-in for the controller's licence server behind VisualizerLicensingService (not available here).
package com.hp.standin;

import com.hp.mvisor.adm.license.VisualizerLicenseChangeListener;
import com.hp.mvisor.adm.license.VisualizerLicensingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence server: no licence is ever installed, so the check always refuses. It keeps the
 * change listeners and can tell them the licence expired or was deactivated.
 */
public class LicenceStandIn implements VisualizerLicensingService {

    private final List<VisualizerLicenseChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** Tells the listeners the licence expired. */
    public void expire() {
        for (VisualizerLicenseChangeListener l : listeners) {
            l.licenseExpired();
        }
    }

    /** Tells the listeners the licence was deactivated. */
    public void deactivate() {
        for (VisualizerLicenseChangeListener l : listeners) {
            l.licenseDeavtivated();
        }
    }

    /** The registered change listeners. */
    public List<VisualizerLicenseChangeListener> listeners() {
        return List.copyOf(listeners);
    }

    @Override
    public void addLiceseChangeListener(VisualizerLicenseChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLiceseChangeListener(VisualizerLicenseChangeListener listener) {
        listeners.remove(listener);
    }

    /** Always false: nothing passes the licence check. */
    @Override
    public boolean isLicenseCompliant() {
        return false;
    }
}
