// Stand-in for the controller's OSGi runtime (Declarative Services), which is not available here: it
// creates the stand-ins and the plug-in's components, binds their references, activates and
// deactivates them.
package com.hp.standin;

import com.hp.mvisor.adm.admin.impl.AdminManager;
import com.hp.mvisor.adm.monitor.impl.MonitorManager;
import com.hp.mvisor.adm.net.impl.NetManager;
import com.hp.mvisor.adm.node.impl.ClassifierServiceProvider;
import com.hp.mvisor.adm.node.impl.EndpointManager;
import com.hp.mvisor.adm.service.impl.EventManager;
import com.hp.mvisor.dao.impl.MvDataStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Does the OSGi runtime's part and no more: creates the stand-ins and the components, binds each
 * component's references through its bind methods (the {@code @Reference} annotations are not kept
 * at run time, so the references are listed here per component, as the annotations name them),
 * calls {@code activate}, and on {@link #stop()} calls {@code deactivate} and the unbind methods in
 * reverse order. {@code main} runs the plug-in until the process is stopped (Ctrl-C).
 */
public final class Start {

    static {
        // The runtime logs at INFO (or -Dstandin.log=<level>); Maven's -q would otherwise set the
        // simple logger, which exec:java shares the JVM with, to errors only.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("standin.log", "info"));
    }

    private static final Logger log = LoggerFactory.getLogger(Start.class);

    private final ControllerStandIn controller = new ControllerStandIn();
    private final DeviceLayerStandIn devices = new DeviceLayerStandIn();
    private final AgentStandIn agents = new AgentStandIn();
    private final LicenceStandIn licence = new LicenceStandIn();

    private final MvDataStore store = new MvDataStore();
    private final EventManager events = new EventManager();
    private final AdminManager admin = new AdminManager();
    private final NetManager net = new NetManager();
    private final EndpointManager endpointManager = new EndpointManager();
    private final ClassifierServiceProvider classifier = new ClassifierServiceProvider();
    private final MonitorManager monitorManager = new MonitorManager();

    /** A component and its references: bind method name and the service bound. */
    private static final class Component {
        final Object instance;
        final List<Object[]> refs = new ArrayList<>();

        Component(Object instance) {
            this.instance = instance;
        }

        Component ref(String bindMethod, Object service) {
            refs.add(new Object[] {bindMethod, service});
            return this;
        }
    }

    private final List<Component> active = new ArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private Start() {
    }

    /** Starts the plug-in: every component bound and activated, in dependency order. */
    public static Start start() {
        Start s = new Start();
        s.run(new Component(s.store));
        s.run(new Component(s.events));
        s.run(new Component(s.admin)
                .ref("bindMvDataStoreService", s.store)
                .ref("bindMvQueryService", s.store));
        s.run(new Component(s.net)
                .ref("bindMvDeviceService", s.devices));
        s.run(new Component(s.endpointManager)
                .ref("bindMvDataStoreService", s.store)
                .ref("bindMvQueryService", s.store)
                .ref("bindAdminService", s.admin));
        s.run(new Component(s.classifier)
                .ref("bindControllerService", s.controller)
                .ref("bindNodeService", s.controller)
                .ref("bindMvDataStoreService", s.store)
                .ref("bindMvQueryService", s.store)
                .ref("bindAdminService", s.admin)
                .ref("bindLinkService", s.controller));
        s.run(new Component(s.monitorManager)
                .ref("bindVisualizerLicensingService", s.licence)
                .ref("bindNodeService", s.controller)
                .ref("bindFlareDeviceService", s.controller)
                .ref("bindControllerService", s.controller)
                .ref("bindAgentService", s.agents)
                .ref("bindAdminService", s.admin)
                .ref("bindDeviceService", s.devices)
                .ref("bindEventService", s.events)
                .ref("bindMvDataStoreService", s.store)
                .ref("bindMvQueryService", s.store)
                .ref("bindAppService", s.controller)
                .ref("bindEndpointService", s.endpointManager)
                .ref("bindNetService", s.net)
                .ref("bindSystemInformationService", s.controller));
        return s;
    }

    /** Deactivates the components and unbinds their references, last started first. */
    public synchronized void stop() {
        for (int i = active.size() - 1; i >= 0; i--) {
            Component c = active.get(i);
            try {
                call(c.instance, "deactivate");
                for (int r = c.refs.size() - 1; r >= 0; r--) {
                    call(c.instance, "un" + c.refs.get(r)[0], c.refs.get(r)[1]);
                }
                log.info("Deactivated {}", c.instance.getClass().getSimpleName());
            } catch (RuntimeException e) {
                log.error("Stopping {} failed", c.instance.getClass().getSimpleName(), e);
            }
        }
        active.clear();
        stopped.countDown();
    }

    public static void main(String[] args) throws InterruptedException {
        Start s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop, "standin-stop"));
        log.info("Plug-in started; Ctrl-C stops it");
        s.stopped.await();
    }

    private void run(Component c) {
        for (Object[] ref : c.refs) {
            call(c.instance, (String) ref[0], ref[1]);
        }
        call(c.instance, "activate");
        active.add(c);
        log.info("Activated {}", c.instance.getClass().getSimpleName());
    }

    /**
     * Calls the named method with the argument (none for activate/deactivate; activate gets an empty
     * properties map when it takes one).
     */
    private static void call(Object target, String name, Object... args) {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(name)) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                Object[] actual;
                if (args.length == 1 && types.length == 1 && types[0].isInstance(args[0])) {
                    actual = args;
                } else if (args.length == 0 && types.length == 0) {
                    actual = args;
                } else if (args.length == 0 && types.length == 1 && types[0].isAssignableFrom(HashMap.class)) {
                    actual = new Object[] {new HashMap<String, Object>()};
                } else {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    m.invoke(target, actual);
                    return;
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(target.getClass().getSimpleName() + "." + name + " failed",
                            e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + name + " on " + target.getClass().getName());
    }

    public ControllerStandIn controller() {
        return controller;
    }

    public DeviceLayerStandIn devices() {
        return devices;
    }

    public AgentStandIn agents() {
        return agents;
    }

    public LicenceStandIn licence() {
        return licence;
    }

    public MvDataStore store() {
        return store;
    }

    public EventManager events() {
        return events;
    }

    public AdminManager admin() {
        return admin;
    }

    public NetManager net() {
        return net;
    }

    public EndpointManager endpointManager() {
        return endpointManager;
    }

    public ClassifierServiceProvider classifier() {
        return classifier;
    }

    public MonitorManager monitorManager() {
        return monitorManager;
    }
}
