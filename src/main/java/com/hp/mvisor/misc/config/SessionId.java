package com.hp.mvisor.misc.config;

import java.util.UUID;

import com.hp.api.Id;

/**
 * Identifies a capture session by its UUID. Two session ids are equal when their UUIDs are.
 */
public final class SessionId {

    private final Id<SessionId, UUID> uid;

    public SessionId(UUID uuid) {
        this.uid = Id.valueOf(uuid);
    }

    /**
     * Parses the UUID text; throws IllegalArgumentException when it is not a UUID.
     */
    public static SessionId valueOf(String uuid) {
        return new SessionId(UUID.fromString(uuid));
    }

    public Id<SessionId, UUID> uid() {
        return uid;
    }

    /**
     * The UUID text; used in the names of the session's files.
     */
    public String name() {
        return uid.getValue().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && uid.equals(((SessionId) o).uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return name();
    }
}
