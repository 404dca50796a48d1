package com.hp.mvisor.misc.admin;

/**
 * Status of a session's destination agent ("connected" or an error message), as written to JSON.
 */
public class DestinationStatusDTO {

    private String ip;
    private String status;

    public DestinationStatusDTO() {
    }

    public DestinationStatusDTO(String ip, String status) {
        this.ip = ip;
        this.status = status;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DestinationStatusDTO[ip=" + ip + ", status=" + status + "]";
    }
}
