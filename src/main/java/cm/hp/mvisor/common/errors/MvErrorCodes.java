package cm.hp.mvisor.common.errors;

/**
 * Error and status codes of the capture application, each with a message fit for the user.
 * ACTIVE, INACTIVE and TUNNELDOWN are also written as filter status and spell the same as the
 * matching MonitorState names.
 */
public enum MvErrorCodes {
    ACTIVE("Active"),
    AGENT_NOT_EXIST("The destination agent does not exist"),
    APP_NOT_MAPED("The application is not mapped to a port and protocol"),
    AUTHENTICATION_FAILURE("Authentication with the device failed"),
    DATABASE_ERROR("Database error"),
    DATAPATH_DISCONNECTED("The datapath is disconnected"),
    DEVICE_FAILED_CREATE("The capture flow could not be created on the device"),
    DEVICE_NOT_SUPPORT("The device is not supported"),
    FAILED("The operation failed"),
    INACTIVE("Inactive"),
    INSUFFICIENT_RESOURCE("The device has insufficient resources"),
    INVALID_OPERATION_REQUEST("The operation is not allowed in the current session state"),
    INVALID_SESSION("The capture session is not valid"),
    LICENSE_ERROR("No valid license is installed"),
    MONITOR_ACTIVATE_FAILED("The capture session could not be activated"),
    MONITOR_ACTIVATE_PARTIAL("The capture session was only partially activated"),
    NETWORK_NODE_NOT_ASSOCIATED("The network node is not associated with a switch"),
    NETWORK_NODE_UNAVAILABLE("The network node is unavailable"),
    NO_NETWORK_NODE("No network node found"),
    OPENFLOW_PROTOCOL_VERSION_NOT_SUPPORTED("The OpenFlow protocol version is not supported"),
    RULE_EXISTS("The capture rule already exists on the device"),
    SCHEDULER_EXP("Scheduler error"),
    SNMP_OPERATION_FAILED("The SNMP operation failed"),
    SNMP_TIMEOUT("The SNMP request timed out"),
    TUNNELDOWN("The tunnel is down"),
    UNABLE_GET_STATS("Unable to get the session statistics"),
    UNDEPLOY_FAILED("The capture flow could not be removed from the device"),
    UNKNOWN("Unknown error");

    private final String friendlyMsg;

    MvErrorCodes(String friendlyMsg) {
        this.friendlyMsg = friendlyMsg;
    }

    /**
     * The message shown to the user for this code.
     */
    public String getFriendlyMsg() {
        return friendlyMsg;
    }
}
