package com.hp.mvisor.misc.admin;

/**
 * Status of a session's destination agent ("connected" or an error message), as written to JSON.
 */
public class DestinationStatusDTO {

    private final String ip;
    private final String status;

    public DestinationStatusDTO(String ip, String status) {
        this.ip = ip;
        this.status = status;
    }

    @Override
    public String toString() {
        return "DestinationStatusDTO[ip=" + ip + ", status=" + status + "]";
    }
}
