/*
 * Keeps every stored type in its own in-memory table and builds query objects whose work runs only
 * when execute calls them, so one query can be run again and sees the rows as they are then. Find
 * queries first point filter and monitored-user rows at the stored capture session they name, then
 * apply the filter's conditions. Filter rows are returned as copies. All other rows are the stored
 * objects themselves, so a change a caller makes to them is visible to later reads. Each table
 * guards its rows with its own lock.
 */
package com.hp.mvisor.dao.impl;

import com.hp.admin.dao.model.AppFilter;
import com.hp.admin.dao.model.ConfigFilter;
import com.hp.admin.dao.model.UserFilter;
import com.hp.agent.dao.model.AgentFilter;
import com.hp.api.Id;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.SetCondition;
import com.hp.util.filter.StringCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Declarative Services component serving both the data store and its queries, over in-memory
 * tables (one per stored type, keyed by id, in insertion order). A query does its work when
 * {@link #execute} runs it; find queries keep the rows that satisfy every condition set on the
 * filter, add queries give the row an id when it has none.
 */
@Component(immediate = true)
@Service
public class MvDataStore implements MvDataStoreService, MvQueryService {

    /**
     * Lifecycle events are logged to the admin log.
     */
    private static final Logger log = MvisorLog.ADMIN.getLogger();

    /**
     * Filter ids come from a per-table counter, starting at 1 and growing by one for each added
     * row that has no id.
     */
    private final Table<FiltersDTO> filters = Table.longIds(FiltersDTO::getId, (r, v) -> r.setId(Id.valueOf(v)));
    private final Table<EndpointDevice> endpoints =
            Table.longIds(EndpointDevice::getId, (r, v) -> r.setId(Id.valueOf(v)));
    private final Table<MonitoredUsersDTO> monitoredUsers =
            Table.longIds(MonitoredUsersDTO::getId, (r, v) -> r.setId(Id.valueOf(v)));
    private final Table<UserDTO> users = Table.longIds(UserDTO::getId, (r, v) -> r.setId(Id.valueOf(v)));
    private final Table<L7AppDTO> apps = Table.longIds(L7AppDTO::getId, (r, v) -> r.setId(Id.valueOf(v)));
    private final Table<ConfigDTO> configs = Table.longIds(ConfigDTO::getId, (r, v) -> r.setId(Id.valueOf(v)));
    private final Table<DefaultAgent> agents = Table.longIds(DefaultAgent::getId, (r, v) -> r.setId(Id.valueOf(v)));
    /**
     * Session ids are random UUIDs; the setter casts the generated value back to UUID before
     * wrapping it in an Id.
     */
    private final Table<DefaultMonitorConfig> tapConfigs = new Table<>(DefaultMonitorConfig::getId,
            UUID::randomUUID, (r, v) -> r.setId(Id.valueOf((UUID) v)));

    /**
     * Only logs. The tables live in this instance, so stored data lasts only as long as the
     * component instance does.
     */
    @Activate
    void activate() {
        log.info("MvDataStore activated (in-memory tables)");
    }

    @Deactivate
    void deactivate() {
        log.info("MvDataStore deactivated");
    }

    /**
     * Only queries built by this class can be run here: any other ReadQuery fails the cast with a
     * ClassCastException. Each call runs the query's action again against the current rows.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(ReadQuery<T> query) {
        return ((StoreQuery<T>) query).action.get();
    }

    // ---- find ----

    @Override
    public ReadQuery<List<FiltersDTO>> createFindFiltersQuery(FiltersFilter f, String sortBy) {
        // The first condition compares the row's session id, while the set condition is tested
        // against the whole session object. A null filter keeps every row.
        ReadQuery<List<FiltersDTO>> found = find(filters, f == null ? null
                : r -> test(f.getTapConfigEqualityCondition(), sessionOf(r.getTapConfig()))
                        && test(f.getMacKeyEqualityCondition(), r.getMacKey())
                        && test(f.getSrcMacAddressEqualityCondition(), r.getSrcMac())
                        && test(f.getDstMacAddressEqualityCondition(), r.getDstMac())
                        && test(f.getSrcIpEqualityCondition(), r.getSrcIp())
                        && test(f.getDstIpEqualityCondition(), r.getDstIp())
                        && test(f.getSwitchIpEqualityCondition(), r.getTargetSwitch())
                        && test(f.getStatusEqualityCondition(), r.getStatus())
                        && test(f.getMonitorConfigSetCondition(), r.getTapConfig()));
        // Runs the inner find when the outer query runs, then copies the rows that were found.
        // Join has already replaced each stored row's session, so the copies carry the stored
        // session too.
        return new StoreQuery<>(() -> copies(execute(found)));
    }

    @Override
    public ReadQuery<List<EndpointDevice>> createFindEndpointQuery(EndPointFilter f, String sortBy) {
        // Endpoints match on MAC and IP address; a condition left unset passes every row.
        return find(endpoints, f == null ? null : r -> test(f.getMacAddressEqualityCondition(), r.mac())
                && test(f.getIpEqualityCondition(), r.ip()));
    }

    @Override
    public ReadQuery<List<MonitoredUsersDTO>> createFindMonitoredUsersQuery(MonitoredUsersFilter f, String sortBy) {
        // The user condition compares the user's Long id value. It compares null when the user is
        // not a UserDTO or has no id yet, so such rows pass only a condition that accepts null.
        return find(monitoredUsers, f == null ? null
                : r -> test(f.getTapConfigEqualityCondition(), sessionOf(r.getCapConfig()))
                        && test(f.getUserEqCondition(), r.getUser() instanceof UserDTO
                                && ((UserDTO) r.getUser()).getId() != null
                                ? ((UserDTO) r.getUser()).getId().getValue() : null));
    }

    @Override
    public ReadQuery<List<DefaultMonitorConfig>> createFindTapConfigQuery(MonitorConfigFilter f, String sortBy) {
        // Sessions are filtered by session type alone; join leaves session rows unchanged.
        return find(tapConfigs, f == null ? null : r -> test(f.getSessionTypeEqCondition(), r.getSessionType()));
    }

    @Override
    public ReadQuery<List<UserDTO>> createFindUserQuery(UserFilter f, String sortBy) {
        return find(users, f == null ? null : r -> test(f.getUserNameCondition(), r.name()));
    }

    @Override
    public ReadQuery<List<L7AppDTO>> createFindApplicationQuery(AppFilter f, String sortBy) {
        return find(apps, f == null ? null : r -> test(f.getNameCondition(), r.name()));
    }

    @Override
    public ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter f, String sortBy) {
        return find(configs, f == null ? null : r -> test(f.getConfigTypeCondition(), r.type()));
    }

    @Override
    public ReadQuery<List<DefaultAgent>> createFindAgentQuery(AgentFilter f, String sortBy) {
        return find(agents, f == null ? null : r -> test(f.getAgentIpCondition(), r.ip()));
    }

    // ---- get, add, update, delete ----

    @Override
    public ReadQuery<DefaultMonitorConfig> createGetTapConfigQuery(Id<DefaultMonitorConfig, UUID> id) {
        // Returns the stored session object itself, not a copy; a null or unknown id gives null.
        return new StoreQuery<>(() -> tapConfigs.get(id));
    }

    @Override
    public ReadQuery<FiltersDTO> createGetFiltersQuery(Id<FiltersDTO, Long> id) {
        // Join always returns true, so the result depends only on whether a row with the id
        // exists. That row is joined and then copied.
        return new StoreQuery<>(() -> {
            FiltersDTO row = filters.get(id);
            return row != null && join(row) ? row.copy() : null;
        });
    }

    @Override
    public ReadQuery<FiltersDTO> createAddFiltersQuery(FiltersDTO row) {
        // A row that already has an id replaces any stored row with the same id.
        return new StoreQuery<>(() -> filters.add(row));
    }

    @Override
    public ReadQuery<FiltersDTO> createUpdateFiltersQuery(FiltersDTO row) {
        // A row whose id is missing or not stored is not inserted, and the query returns null.
        return new StoreQuery<>(() -> filters.update(row));
    }

    @Override
    public ReadQuery<Boolean> createDeleteFiltersQuery(Id<FiltersDTO, Long> id) {
        // Gives false for a null id or an id that is not stored.
        return new StoreQuery<>(() -> filters.delete(id));
    }

    @Override
    public ReadQuery<DefaultMonitorConfig> createAddTapConfigQuery(DefaultMonitorConfig row) {
        // Sessions go through the same table logic, with random UUIDs in place of the counter.
        return new StoreQuery<>(() -> tapConfigs.add(row));
    }

    @Override
    public ReadQuery<DefaultMonitorConfig> createUpdateTapConfigQuery(DefaultMonitorConfig row) {
        return new StoreQuery<>(() -> tapConfigs.update(row));
    }

    @Override
    public ReadQuery<Boolean> createDeleteTapConfigQuery(Id<DefaultMonitorConfig, UUID> id) {
        return new StoreQuery<>(() -> tapConfigs.delete(id));
    }

    @Override
    public ReadQuery<MonitoredUsersDTO> createAddMonitoredUsersQuery(MonitoredUsersDTO row) {
        return new StoreQuery<>(() -> monitoredUsers.add(row));
    }

    @Override
    public ReadQuery<Boolean> createDeleteMonitoredUsersQuery(Id<MonitoredUsersDTO, Long> id) {
        return new StoreQuery<>(() -> monitoredUsers.delete(id));
    }

    @Override
    public ReadQuery<ConfigDTO> createAddConfigQuery(ConfigDTO row) {
        return new StoreQuery<>(() -> configs.add(row));
    }

    @Override
    public ReadQuery<ConfigDTO> createUpdateConfigQuery(ConfigDTO row) {
        return new StoreQuery<>(() -> configs.update(row));
    }

    @Override
    public ReadQuery<Boolean> createDeleteConfigQuery(Id<ConfigDTO, Long> id) {
        return new StoreQuery<>(() -> configs.delete(id));
    }

    @Override
    public ReadQuery<EndpointDevice> createAddEndpointQuery(EndpointDevice row) {
        return new StoreQuery<>(() -> endpoints.add(row));
    }

    @Override
    public ReadQuery<EndpointDevice> createUpdateEndpointQuery(EndpointDevice row) {
        return new StoreQuery<>(() -> endpoints.update(row));
    }

    @Override
    public ReadQuery<Boolean> createDeleteEndpointQuery(Id<EndpointDevice, Long> id) {
        return new StoreQuery<>(() -> endpoints.delete(id));
    }

    @Override
    public ReadQuery<UserDTO> createAddUserQuery(UserDTO row) {
        return new StoreQuery<>(() -> users.add(row));
    }

    @Override
    public ReadQuery<UserDTO> createUpdateUserQuery(UserDTO row) {
        return new StoreQuery<>(() -> users.update(row));
    }

    @Override
    public ReadQuery<L7AppDTO> createAddApplicationQuery(L7AppDTO row) {
        return new StoreQuery<>(() -> apps.add(row));
    }

    @Override
    public ReadQuery<DefaultAgent> createAddAgentQuery(DefaultAgent row) {
        return new StoreQuery<>(() -> agents.add(row));
    }

    // ---- helpers ----

    /**
     * Filter rows are handed out as copies, as a database hands out fresh rows: a reader that
     * changes a row in memory only (DeviceMediator.checkSwitchIpWithNodeMovement) leaves the
     * stored row as it was until the row is written back.
     */
    private static List<FiltersDTO> copies(List<FiltersDTO> found) {
        // Copying each row keeps a caller's in-memory changes to a filter row out of the stored
        // row.
        List<FiltersDTO> rows = new ArrayList<>();
        for (FiltersDTO row : found) {
            rows.add(row.copy());
        }
        return rows;
    }

    /** Finds the rows that pass keep (all rows when keep is null), each joined first. */
    private <R> ReadQuery<List<R>> find(Table<R> table, Predicate<R> keep) {
        // Join runs on every row before keep is tested, so even rows that fail the filter are
        // pointed at their stored session. It runs while this table's lock is held, and it takes
        // the session table's lock for each lookup.
        return new StoreQuery<>(() -> table.find(r -> join(r) && (keep == null || keep.test(r))));
    }

    /**
     * Points a filter or monitored-user row at the stored session it names, as a join on the
     * session id would, so readers see the session's current state and type. Always true.
     */
    private boolean join(Object row) {
        // A filter row whose session id is not in the session table keeps the session object it
        // already holds. For example, a row naming a deleted session still shows that session's
        // old state.
        if (row instanceof FiltersDTO) {
            FiltersDTO r = (FiltersDTO) row;
            DefaultMonitorConfig stored = r.getTapConfig() == null ? null : tapConfigs.get(r.getTapConfig().getId());
            if (stored != null) {
                r.setTapConfig(stored);
            }
        } else if (row instanceof MonitoredUsersDTO) {
            MonitoredUsersDTO r = (MonitoredUsersDTO) row;
            // Same rewiring for monitored-user rows, which hold their session under a different
            // accessor.
            DefaultMonitorConfig stored = r.getCapConfig() == null ? null : tapConfigs.get(r.getCapConfig().getId());
            if (stored != null) {
                r.setCapConfig(stored);
            }
        }
        // Constant true, which lets join sit inside find and get conditions.
        return true;
    }

    /** An unset condition passes every row. */
    private static boolean test(EqualityCondition<?> c, Object value) {
        // An unset condition passes every row; a set condition decides the row by itself.
        return c == null || c.matches(value);
    }

    private static boolean test(StringCondition c, Object value) {
        return c == null || c.matches(value);
    }

    private static boolean test(SetCondition<?> c, Object value) {
        return c == null || c.matches(value);
    }

    /** The session id of a row's capture session (its text is the UUID). */
    private static Id<DefaultMonitorConfig, UUID> sessionOf(DefaultMonitorConfig config) {
        // Gives null for a row with no session, which is then tested against the condition as
        // null.
        return config == null ? null : config.getId();
    }

    /** A query: the work to do when the store executes it. */
    private static final class StoreQuery<T> implements ReadQuery<T> {

        /**
         * Runs only when the store executes the query, not when the query is built.
         */
        private final Supplier<T> action;

        StoreQuery(Supplier<T> action) {
            this.action = action;
        }
    }

    /** One table: rows keyed by id value, guarded by the table's lock. */
    private static final class Table<R> {

        /**
         * Rows are keyed by the raw id value (a Long or a UUID), not by the Id wrapper. Putting an
         * existing key again keeps the row's original place in the iteration order.
         */
        private final Map<Object, R> rows = new LinkedHashMap<>();
        private final Function<R, Id<?, ?>> idOf;
        private final Supplier<Object> nextId;
        private final BiConsumer<R, Object> setId;

        Table(Function<R, Id<?, ?>> idOf, Supplier<Object> nextId, BiConsumer<R, Object> setId) {
            this.idOf = idOf;
            this.nextId = nextId;
            this.setId = setId;
        }

        /**
         * The counter starts at 0, so incrementAndGet hands out 1, 2, 3 and so on. It advances
         * only for rows added without an id; a row added with its own id leaves it where it was.
         */
        static <R> Table<R> longIds(Function<R, Id<?, ?>> idOf, BiConsumer<R, Long> setId) {
            AtomicLong seq = new AtomicLong();
            return new Table<>(idOf, seq::incrementAndGet, (r, v) -> setId.accept(r, (Long) v));
        }

        synchronized List<R> find(Predicate<R> keep) {
            // The list is new on each call, but the rows in it are the stored objects.
            List<R> found = new ArrayList<>();
            for (R r : rows.values()) {
                if (keep.test(r)) {
                    found.add(r);
                }
            }
            return found;
        }

        synchronized R get(Id<?, ?> id) {
            return id == null ? null : rows.get(id.getValue());
        }

        synchronized R add(R row) {
            // The id is read again after setting it, so the generated id is used as the key.
            if (idOf.apply(row) == null) {
                setId.accept(row, nextId.get());
            }
            rows.put(idOf.apply(row).getValue(), row);
            return row;
        }

        /** Replaces the row with the same id; null when there is none. */
        synchronized R update(R row) {
            Id<?, ?> id = idOf.apply(row);
            // A missing id or an unknown key leaves the table unchanged.
            if (id == null || !rows.containsKey(id.getValue())) {
                return null;
            }
            rows.put(id.getValue(), row);
            return row;
        }

        synchronized boolean delete(Id<?, ?> id) {
            // The null check comes first, so a null id gives false without touching the map.
            return id != null && rows.remove(id.getValue()) != null;
        }
    }
}
