/*
 * Declares the factory methods for queries over stored filters, endpoints, monitored users,
 * capture sessions, users, applications, configs and agents. A caller builds a query here and
 * passes it to the data store to get its result. Capture sessions are keyed by UUID ids; every
 * other stored type is keyed by Long ids.
 */
package com.hp.mvisor.dao.api;

import com.hp.admin.dao.model.AppFilter;
import com.hp.admin.dao.model.ConfigFilter;
import com.hp.admin.dao.model.UserFilter;
import com.hp.agent.dao.model.AgentFilter;
import com.hp.api.Id;
import com.hp.endpoint.dao.model.EndPointFilter;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.monitor.dao.model.MonitoredUsersFilter;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.L7AppDTO;
import com.hp.mvisor.misc.admin.UserDTO;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitoredUsersDTO;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.util.dao.ReadQuery;

import java.util.List;
import java.util.UUID;

/**
 * Makes the queries that {@link MvDataStoreService#execute} runs. A find query with a null filter
 * returns every row; sortBy is not used (always null).
 */
public interface MvQueryService {

    /**
     * Returns every filter row that passes all conditions set on the filter, each row pointed at
     * its stored capture session.
     */
    ReadQuery<List<FiltersDTO>> createFindFiltersQuery(FiltersFilter filter, String sortBy);

    ReadQuery<List<EndpointDevice>> createFindEndpointQuery(EndPointFilter filter, String sortBy);

    ReadQuery<List<MonitoredUsersDTO>> createFindMonitoredUsersQuery(MonitoredUsersFilter filter, String sortBy);

    /**
     * The filter narrows capture sessions by session type only.
     */
    ReadQuery<List<DefaultMonitorConfig>> createFindTapConfigQuery(MonitorConfigFilter filter, String sortBy);

    ReadQuery<List<UserDTO>> createFindUserQuery(UserFilter filter, String sortBy);

    ReadQuery<List<L7AppDTO>> createFindApplicationQuery(AppFilter filter, String sortBy);

    ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, String sortBy);

    ReadQuery<List<DefaultAgent>> createFindAgentQuery(AgentFilter filter, String sortBy);

    /**
     * Looks up one capture session by its UUID id; the result is null when no session has that id.
     */
    ReadQuery<DefaultMonitorConfig> createGetTapConfigQuery(Id<DefaultMonitorConfig, UUID> id);

    /**
     * Looks up one filter row by its Long id, with its capture session resolved as in the find
     * query.
     */
    ReadQuery<FiltersDTO> createGetFiltersQuery(Id<FiltersDTO, Long> id);

    /**
     * An add query returns the stored row; a row without an id gets one when the query runs.
     */
    ReadQuery<FiltersDTO> createAddFiltersQuery(FiltersDTO filter);

    /**
     * An update query returns the row when a row with the same id exists, otherwise null.
     */
    ReadQuery<FiltersDTO> createUpdateFiltersQuery(FiltersDTO filter);

    /**
     * A delete query returns whether a row with that id was removed.
     */
    ReadQuery<Boolean> createDeleteFiltersQuery(Id<FiltersDTO, Long> id);

    ReadQuery<DefaultMonitorConfig> createUpdateTapConfigQuery(DefaultMonitorConfig config);

    ReadQuery<ConfigDTO> createAddConfigQuery(ConfigDTO config);

    ReadQuery<ConfigDTO> createUpdateConfigQuery(ConfigDTO config);

    ReadQuery<Boolean> createDeleteConfigQuery(Id<ConfigDTO, Long> id);

    ReadQuery<EndpointDevice> createUpdateEndpointQuery(EndpointDevice device);

    ReadQuery<Boolean> createDeleteEndpointQuery(Id<EndpointDevice, Long> id);

    /**
     * A session added without an id gets a new random UUID.
     */
    ReadQuery<DefaultMonitorConfig> createAddTapConfigQuery(DefaultMonitorConfig config);

    ReadQuery<Boolean> createDeleteTapConfigQuery(Id<DefaultMonitorConfig, UUID> id);

    ReadQuery<MonitoredUsersDTO> createAddMonitoredUsersQuery(MonitoredUsersDTO user);

    ReadQuery<Boolean> createDeleteMonitoredUsersQuery(Id<MonitoredUsersDTO, Long> id);

    ReadQuery<UserDTO> createAddUserQuery(UserDTO user);

    ReadQuery<UserDTO> createUpdateUserQuery(UserDTO user);

    ReadQuery<EndpointDevice> createAddEndpointQuery(EndpointDevice device);

    ReadQuery<L7AppDTO> createAddApplicationQuery(L7AppDTO app);

    ReadQuery<DefaultAgent> createAddAgentQuery(DefaultAgent agent);
}
