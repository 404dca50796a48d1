// Stand-in for the controller SDK's SequencedPacketListener interface (the SDK is not available here).
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.ErrorEvent;

/**
 * Receives packet-ins in sequence with the other packet listeners.
 */
public interface SequencedPacketListener {

    void event(MessageContext context);

    void errorEvent(ErrorEvent event);
}
