// Stand-in for the controller SDK's ControllerService interface (the SDK is not available here).
package com.hp.of.ctl;

import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.MessageType;
import com.hp.util.pkt.ProtocolId;

import java.util.Set;

/**
 * The OpenFlow controller: connected datapaths and the packet and message listeners.
 */
public interface ControllerService {

    /**
     * Returns true when the controller runs in hybrid mode.
     */
    boolean isHybridMode();

    /**
     * Registers a packet listener in the given role and altitude for packets holding any of the
     * given protocols.
     */
    void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude,
                           Set<ProtocolId> interest);

    void removePacketListener(SequencedPacketListener listener);

    /**
     * Registers a listener for OpenFlow messages of the given types.
     */
    void addMessageListener(MessageListener listener, Set<MessageType> types);

    void removeMessageListener(MessageListener listener);

    /**
     * Returns information about every connected datapath.
     */
    Set<DataPathInfo> getAllDataPathInfo();

    /**
     * Returns information about the given datapath, or null when it is not connected.
     */
    DataPathInfo getDataPathInfo(DataPathId dpid);
}
