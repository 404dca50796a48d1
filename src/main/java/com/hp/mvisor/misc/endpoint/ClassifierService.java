package com.hp.mvisor.misc.endpoint;

/**
 * Classifies endpoint devices and keeps the endpoint table in step with the node manager.
 */
public interface ClassifierService {

    /**
     * Why an endpoint device is being updated.
     */
    enum TrackUserEventType {
        USER_DEVICE_ADDED,
        USER_DEVICE_REMOVED,
        USER_DEVICE_MOVED,
        USER_REQUEST_FINGERPRINT,
        USER_REQUEST_FINGERPRINT_REST,
        USER_REQUEST_CONTROLLER
    }
}
