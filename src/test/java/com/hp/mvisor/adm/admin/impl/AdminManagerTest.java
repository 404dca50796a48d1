/*
 * Exercises AdminManager against a started plugin and its data store. It covers filing endpoints
 * by MAC under their users, resolving endpoint updates, and looking up stored L7 apps. JUnit
 * creates a new instance per test, so each test gets a fresh plugin from the field initialisers. A
 * listener registered before the test body records each endpoint event as "added|removed TYPE ip",
 * and the plugin is stopped afterwards. Comparing those strings as whole lists checks both the
 * order and the event type of every notification.
 */
package com.hp.mvisor.adm.admin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.hp.mvisor.common.errors.MvErrorCodes;
import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.common.config.SyntaxTranslationException;
import com.hp.mvisor.dao.impl.MvDataStore;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.standin.Start;
import com.hp.sdn.model.DeviceId;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminManagerTest {

    private static final MacAddress MAC = MacAddress.valueOf("00:11:22:33:44:55");

    /**
     * Field initialisers run in order, so the plugin must be started before store and admin are
     * read from it.
     */
    private final Start plugin = Start.start();
    private final MvDataStore store = plugin.store();
    private final AdminManager admin = plugin.admin();
    /**
     * Filled by the listener and compared against complete expected lists, so an extra, missing or
     * reordered event fails the test.
     */
    private final List<String> told = new ArrayList<>();

    @AfterEach
    void stop() {
        plugin.stop();
    }

    @BeforeEach
    void listen() {
        admin.addListener(new EndpointListener() {
            @Override
            public void endpointAdded(EndpointEvent event) {
                // Records the device IP at the moment of notification; the expected lists show
                // devices with no known IP as 0.0.0.0.
                told.add("added " + event.type() + " " + event.endpoint().ip());
            }

            @Override
            public void endpointRemoved(EndpointEvent event) {
                told.add("removed " + event.type() + " " + event.endpoint().ip());
            }
        });
    }

    @Test
    void endpointsAreFiledByMacUnderTheirUser() {
        // as the classifier files a new MAC: under "unknown", the MAC carried by the user
        UserDTO unknown = (UserDTO) admin.getUser("unknown");
        unknown.mac(MAC);
        admin.addorUpdateUser(unknown, TrackUserEventType.USER_REQUEST_FINGERPRINT, new EndpointDevice());
        assertEquals(MAC, admin.getEndPointDevices("unknown").get(0).mac());

        // as an endpoint is added through the EndpointService: the same MAC moves to its owner
        EndpointDevice device = new EndpointDevice();
        device.setMac(MAC);
        device.setIpAddr(IpAddress.valueOf("10.0.0.5"));
        device.setDeviceOwner(new UserDTO("alice"));
        plugin.endpointManager().add(device);

        // Exactly one stored endpoint shows that filing the same MAC a second time moved the row
        // instead of adding another.
        assertEquals(1, store.execute(store.createFindEndpointQuery(null, null)).size());
        assertTrue(admin.getEndPointDevices("unknown").isEmpty());
        EndpointDevice stored = admin.getEndPointDevices("alice").get(0);
        assertEquals(IpAddress.valueOf("10.0.0.5"), stored.ip());
        // The owner was passed as a new UserDTO without an id, so a non-null id shows the user was
        // stored along with the device.
        assertNotNull(((UserDTO) stored.getDeviceOwner()).getId());
        // EndpointDevice equality is by MAC only, so this checks the lookup finds a device with
        // that MAC, not the same object.
        assertEquals(stored, plugin.endpointManager().getEndpointDevice(MAC));
        assertEquals(List.of("added USER_REQUEST_FINGERPRINT 0.0.0.0",
                "added USER_REQUEST_FINGERPRINT_REST 10.0.0.5"), told);
    }

    @Test
    void resolveUserStoresTheNewAddressAndTellsTheEventType() {
        UserDTO bob = new UserDTO("bob");
        bob.setGroupName("eng");
        EndpointDevice device = new EndpointDevice();
        device.setMac(MAC);
        // Files bob with a device that has only a MAC, which produces the first recorded event
        // with no IP.
        admin.addorUpdateUser(bob, TrackUserEventType.USER_REQUEST_CONTROLLER, device);

        EndpointDevice moved = new EndpointDevice();
        moved.setMac(MAC);
        moved.setIpAddr(IpAddress.valueOf("10.0.0.9"));
        moved.setVlan(20);
        moved.setSeenOnSwitchId(DeviceId.valueOf("00:00:00:00:00:00:00:01"), 0);
        // Both calls are reported as "added", even the one with USER_DEVICE_REMOVED; only the
        // event type tells them apart. The stored device keeps the new IP, VLAN and switch.
        admin.resolveUser(moved, TrackUserEventType.USER_DEVICE_ADDED);
        admin.resolveUser(moved, TrackUserEventType.USER_DEVICE_REMOVED);

        assertEquals(Set.of(bob), admin.getUserByGroups("eng"));
        // A group with no users yields an empty set, not null.
        assertTrue(admin.getUserByGroups("ops").isEmpty());
        EndpointDevice stored = admin.getEndPointDevices("bob").get(0);
        assertEquals(IpAddress.valueOf("10.0.0.9"), stored.ip());
        assertEquals(20, stored.getVlan());
        assertEquals(DeviceId.valueOf("00:00:00:00:00:00:00:01"), stored.getSeenOnSwitchId(0));
        assertEquals(List.of("added USER_REQUEST_CONTROLLER 0.0.0.0", "added USER_DEVICE_ADDED 10.0.0.9",
                "added USER_DEVICE_REMOVED 10.0.0.9"), told);
    }

    @Test
    void getL7AppAnswersStoredAppsAndRefusesUnknownOnes() throws SyntaxTranslationException {
        // Seeds the application table directly through the store, so getL7App is tested only as a
        // reader.
        store.execute(store.createAddApplicationQuery(
                new L7AppDTO("http", PortNumber.valueOf(80), IpProtocol.TCP, "IPv4")));
        assertEquals(PortNumber.valueOf(80), admin.getL7App("http").port());
        // An unmapped name throws SyntaxTranslationException carrying APP_NOT_MAPED instead of
        // returning null.
        SyntaxTranslationException e = assertThrows(SyntaxTranslationException.class, () -> admin.getL7App("gopher"));
        assertEquals(MvErrorCodes.APP_NOT_MAPED, e.getErrorCode());
    }
}
