package com.hp.mvisor.misc.admin;

import com.hp.api.Id;

/**
 * Stored configuration entry: a type key and its text content (for example a session's
 * destination status list as JSON, keyed by the session UUID).
 */
public class ConfigDTO {

    private Id<ConfigDTO, Long> id;
    private String type;
    private String content;

    public ConfigDTO() {
    }

    public Id<ConfigDTO, Long> getId() {
        return id;
    }

    public void setId(Id<ConfigDTO, Long> id) {
        this.id = id;
    }

    public String type() {
        return type;
    }

    public void type(String type) {
        this.type = type;
    }

    public String content() {
        return content;
    }

    public void content(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "ConfigDTO[id=" + id + ", type=" + type + ", content=" + content + "]";
    }
}
