/*
 * Starts the plug-in through Start.start and checks that each service it wires up holds exactly
 * one listener, from the expected component package. It then stops the plug-in and checks that
 * every listener collection is empty again. Services with no accessor for their listeners are read
 * by reflection on a private field named "listeners". The stop call sits in a finally block so a
 * failed assertion still removes the registrations.
 */
package com.hp.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.of.lib.msg.MessageType;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The start job: the plug-in's components bound and activated through the start class, their
 * listeners registered with the services they use, and removed again on stop.
 */
class StartTest {

    /**
     * Package prefixes that the listener class names must start with.
     */
    private static final String MONITOR = "com.hp.mvisor.adm.monitor.impl.";
    private static final String NODE = "com.hp.mvisor.adm.node.impl.";

    @Test
    void startBindsAndActivatesEveryComponentAndStopUndoesIt() throws Exception {
        Start s = Start.start();
        try {
            assertNotNull(s.admin().getUser("unknown"), "admin activated");
            assertOnlyFrom(MONITOR, s.licence().listeners());
            assertOnlyFrom(MONITOR, s.devices().listeners());
            assertOnlyFrom(MONITOR, listeners(s.admin()));
            assertOnlyFrom(MONITOR + "MonitorListenerHandler", listeners(s.net()));
            assertOnlyFrom(MONITOR + "TunnelPortHandler", s.controller().messageListeners().keySet());
            // The single message listener's type set must be PORT_STATUS alone; the line above
            // checks that exactly one entry exists.
            assertEquals(Set.of(MessageType.PORT_STATUS), s.controller().messageListeners().values().iterator().next());
            assertOnlyFrom(NODE + "DhcpObserver", s.controller().packetListeners());
            assertOnlyFrom(NODE + "MvNodeListener", s.controller().nodeListeners());
        } finally {
            s.stop();
        }
        // These checks run only after stop, so they show that stop removes what start registered.
        assertTrue(s.licence().listeners().isEmpty());
        assertTrue(s.devices().listeners().isEmpty());
        assertTrue(listeners(s.admin()).isEmpty());
        assertTrue(listeners(s.net()).isEmpty());
        assertTrue(s.controller().messageListeners().isEmpty());
        assertTrue(s.controller().packetListeners().isEmpty());
        assertTrue(s.controller().nodeListeners().isEmpty());
    }

    private static void assertOnlyFrom(String classPrefix, Collection<?> listeners) {
        // Exactly one listener is required, so a listener added twice or one from another
        // component fails the test.
        assertEquals(1, listeners.size(), classPrefix + " listeners: " + listeners);
        assertTrue(listeners.iterator().next().getClass().getName().startsWith(classPrefix),
                listeners + " not from " + classPrefix);
    }

    /** The listeners a service of the project keeps (it offers no accessor for them). */
    private static List<?> listeners(Object service) throws Exception {
        // getDeclaredField looks only in the service's own runtime class, not its superclasses,
        // and throws NoSuchFieldException if that class has no such field; the cast requires a
        // List.
        Field f = service.getClass().getDeclaredField("listeners");
        f.setAccessible(true);
        return (List<?>) f.get(service);
    }
}
