/*
 * Keeps the filter-table entries that describe which traffic a monitor config taps, and reads and
 * writes them through the MonitorManager's query and data-store services. createOrUpdateFilter
 * looks up entries by MAC key with getFilterByMacKey. It then either rewrites the matches or adds
 * one new entry per resolved DNS address. updateFilter finds entries by MAC and by IP with
 * getFilterByMac and getFilterByIp and stamps a new status on each. Each lookup builds a
 * FiltersFilter with macKeyFilter, macFilter or ipFilter, runs it, then re-checks the matching
 * field in memory; the reverse flag means the host is the destination, otherwise the source.
 */
package com.hp.mvisor.adm.monitor.impl;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.api.Id;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.mvisor.common.admin.L7App;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.MvisorUtils;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.net.DNSRecordDTO;
import com.hp.sdn.model.Node;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.SetCondition;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

public class FilterHelper {



    /**
     * Logger shared by every static method here.
     */
    private static final Logger log = MvisorLog.MONITOR.getLogger();

    /**
     * Creates the filter entries for the given node or endpoint, or updates the
     * existing ones. Returns null if an existing entry is still active.
     */
    static List<FiltersDTO> createOrUpdateFilter(Node node, EndpointDevice ep, L7App appToTap, IpAddress hostSwitch, BigPortNumber hostPort,
            MonitorConfig tc, boolean reverse, DNSRecordDTO dnsDTO, String status, MonitorManager tapManager) {
        // When node is null the endpoint supplies the MAC and IP, and when only ep is null the
        // node does; when both are given neither branch runs and these defaults stay.
        IpAddress ip = IpAddress.UNDETERMINED_IPv4;
        MacAddress macKey = MacAddress.BROADCAST;
        if (node == null) {
            macKey = ep.mac();
            ip = ep.ip();
        } else if (ep == null) {
            macKey = node.mac();
            ip = node.ip();
        }
        log.info("mac in search:" + macKey);
        // The cast requires tc to be a DefaultMonitorConfig. The lookup also filters on the
        // priority for this direction, so forward and reverse entries of the same host are handled
        // separately.
        List<FiltersDTO> fromTable = getFilterByMacKey(macKey, ((DefaultMonitorConfig) tc).getId(), reverse,tapManager);
        // A null result (failed lookup) and an empty one both fall through to the create branch.
        if (fromTable != null && fromTable.size() > 0) {
            for (FiltersDTO fromTableEntry : fromTable) {
                log.info("status {}", fromTableEntry.getStatus());
                // Returns null at the first entry still ACTIVE; entries earlier in the list have
                // already been written with the new values by then.
                if (fromTableEntry.getStatus().equals(MvErrorCodes.ACTIVE.name())) {
                    log.info("failed to remove previous flow , hence ignoring this event");
                    return null;
                }
                // Only the host side of the pair is rewritten; the resolved-address side, the
                // ports and the priority keep their stored values.
                if (reverse) {
                    fromTableEntry.setDstIp(ip);
                } else {
                    fromTableEntry.setSrcIp(ip);
                }
                fromTableEntry.setTargetSwitch(hostSwitch);
                fromTableEntry.setIpProtocol(MvisorUtils.getApp(appToTap));
                fromTableEntry.setMacKey(macKey);
                // The datapath id is taken from the node's location only when a node was given;
                // for an endpoint the stored dpid is kept.
                if(node != null)
                fromTableEntry.setDpid(node.location().elementId().fingerprint());
                fromTableEntry.setStatus(status);
                // A null hostPort keeps the stored in-port.
                if (hostPort != null) {
                    fromTableEntry.setInPort(hostPort);
                }
                log.debug("Time the entry updated:" + new Date().toString());
                fromTableEntry.setTimeStamp(MvisorUtils.getCurrentTime());
                try {
                    // The reassignment changes only the local variable, so the returned list keeps
                    // the object updated in place. A failed update is logged and the loop goes on
                    // to the next entry.
                    fromTableEntry = tapManager.dataStoreSrvc()
                            .execute(tapManager.querySrvc().createUpdateFiltersQuery(fromTableEntry));
                } catch (Exception e) {
                    log.error("update filter {}", e);
                }
            }
        } else {
            log.debug("creating filter in db for mac:" + macKey);
            fromTable = new ArrayList<FiltersDTO>();
            // One entry is built per resolved address; with an empty address list, nothing is
            // written and the returned list is empty.
            for (IpAddress destinationIp : dnsDTO.getAdresses()) {
                log.info("resolved ip {}", destinationIp);
                FiltersDTO fromTableEntry = new FiltersDTO();
                // Each entry gets its own config object carrying only tc's id and current state.
                DefaultMonitorConfig dconfig = new DefaultMonitorConfig(((DefaultMonitorConfig) tc).getId());
                dconfig.setState(tc.getState());
                fromTableEntry.setTapConfig(dconfig);
                fromTableEntry.setTargetSwitch(hostSwitch);

                fromTableEntry.setIpProtocol(MvisorUtils.getApp(appToTap));
                fromTableEntry.setMacKey(macKey);
                if(node != null )
                fromTableEntry.setDpid(node.location().elementId().fingerprint());
                if (reverse) {
                    fromTableEntry.setDstIp(ip);
                    fromTableEntry.setSrcPort(BigPortNumber.valueOf(appToTap.port().toString()));
                    fromTableEntry.setSrcIp(destinationIp);
                    fromTableEntry.setPriority(SessionCache.REVERSE_PRIORITY);
                } else {
                    fromTableEntry.setSrcIp(ip);
                    fromTableEntry.setDstPort(BigPortNumber.valueOf(appToTap.port().toString()));
                    fromTableEntry.setDstIp(destinationIp);
                    fromTableEntry.setPriority(SessionCache.FORWARD_PRIORITY);
                }
                fromTableEntry.setStatus(status);
                if (hostPort != null) {
                    fromTableEntry.setInPort(hostPort);
                }
                log.debug("Time the entry updated:" + new Date().toString());
                fromTableEntry.setTimeStamp(MvisorUtils.getCurrentTime());
                try {
                    // The list holds what the add query returns. A failed add is logged and adds
                    // no element, so the list can be shorter than the address count.
                    fromTable.add(tapManager.dataStoreSrvc()
                            .execute(tapManager.querySrvc().createAddFiltersQuery(fromTableEntry)));
                } catch (Exception e) {
                    log.error("update filter {}", e);
                }
            }
        }
        return fromTable;
    }

    /**
     *
     * @param endPoint
     *            endpoint for which session needs to be updated
     * @param tc
     *            monitor config for which session needs to update
     * @param reverse
     *            whether source or destination should be searched
     * @param status
     *            to be updated
     */
    static void updateFilter(EndpointDevice endPoint, MonitorConfig tc, boolean reverse, String status,
            MonitorManager tapManager) {
        // Runs two passes: first over entries whose source (or, if reverse, destination) MAC
        // equals the endpoint's MAC, then over entries matching its IP. An entry that matches both
        // is written twice with the same values.
        log.info("ip/mac in search for given tap config:" + tc.name());
        List<FiltersDTO> macBasedfilterDtos = getFilterByMac(endPoint.mac(), ((DefaultMonitorConfig) tc).getId(),
                reverse,tapManager);
        log.debug("Datapath Disconnect  & macBasedfilterDtos size {} ", (macBasedfilterDtos != null) ? macBasedfilterDtos.size() : null);
        // A null (failed lookup) or empty list skips this pass; the IP pass still runs.
        if (macBasedfilterDtos != null && macBasedfilterDtos.size() > 0) {
            log.debug("Mac Address based Session");
            for (FiltersDTO filterDto : macBasedfilterDtos) {
                log.debug("Updating status {}", MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name());
                filterDto.setStatus(status);
                // The tunnel index is reset to 0 with every status change made here.
                filterDto.setTunnelIndex(0L);
                try {
                    tapManager.dataStoreSrvc()
                            .execute(tapManager.querySrvc().createUpdateFiltersQuery(filterDto));
                } catch (Exception e) {
                    log.error("update filter {}", e);
                }
            }
        }

        log.debug("IP Address based Session");
        List<FiltersDTO> ipBasedfilterDtos = getFilterByIp(endPoint.ip(), ((DefaultMonitorConfig) tc).getId(), reverse,tapManager);
        if (ipBasedfilterDtos != null && ipBasedfilterDtos.size() > 0) {
            for (FiltersDTO filterDto : ipBasedfilterDtos) {
                log.debug("Updating status {}", MvErrorCodes.NETWORK_NODE_UNAVAILABLE.name());
                filterDto.setStatus(status);
                filterDto.setTunnelIndex(0L);
                try {
                    tapManager.dataStoreSrvc()
                            .execute(tapManager.querySrvc().createUpdateFiltersQuery(filterDto));
                } catch (Exception e) {
                    log.error("update filter {}", e);
                }
            }
        }
    }

    /**
     * Method to get the entry from the filter table for a given mac address and
     * monitor config
     */
    static List<FiltersDTO> getFilterByMacKey(MacAddress mac, Id<DefaultMonitorConfig, UUID> id, boolean reverse,MonitorManager tapManager) {
        log.info("In the getFilterByMacKey searching for the mac:" + mac.toString());
        // The store query narrows the entries to this MAC key within this config.
        ReadQuery<List<FiltersDTO>> rq = tapManager.querySrvc().createFindFiltersQuery(macKeyFilter(mac, id), null);
        // Stays null if the query throws, so the method then returns null rather than an empty
        // list.
        List<FiltersDTO> l = null;
        try {
            l = tapManager.dataStoreSrvc().execute(rq);
            log.debug("In the getFilterByMacKey list size:" + l.size());
        } catch (Exception e) {
            log.error("Error while reading the entry in the filter table:" + mac.toString());
        }

        List<FiltersDTO> filterList = null;
        if (l != null) {
            filterList = new ArrayList<FiltersDTO>();
            for (FiltersDTO te : l) {
                // Reverse keeps only REVERSE_PRIORITY entries and forward only FORWARD_PRIORITY
                // ones; the priority is what tells the two directions apart under one MAC key.
                if (reverse) {
                    log.info("In the getFilterByMacKey:" + te.getMacKey());
                    if (te.getPriority() == SessionCache.REVERSE_PRIORITY && te.getMacKey().equals(mac))
                        filterList.add(te);
                } else {
                    log.info("In the getFilterByMacKey:" + te.getMacKey());
                    if (te.getPriority() == SessionCache.FORWARD_PRIORITY && te.getMacKey().equals(mac))
                        filterList.add(te);
                }
            }
        }
        return filterList;
    }

    static List<FiltersDTO> getFilterByMac(MacAddress mac, Id<DefaultMonitorConfig, UUID> id, boolean reverse,MonitorManager tapManager) {
        log.info("In the getFilterByMac searching for the mac:" + mac.toString());
        // macFilter already restricts the query to the source MAC (or the destination MAC when
        // reverse) within the config.
        ReadQuery<List<FiltersDTO>> rq = tapManager.querySrvc().createFindFiltersQuery(macFilter(mac, id, reverse), null);
        List<FiltersDTO> l = null;
        try {
            l = tapManager.dataStoreSrvc().execute(rq);
            log.info("In the getFilterByMac list size:" + l.size());
        } catch (Exception e) {
            log.error("Error while reading the entry in the filter table:" + mac.toString());
        }

        List<FiltersDTO> rawDeviceList = null;
        if (l != null) {
            rawDeviceList = new ArrayList<FiltersDTO>();
            for (FiltersDTO te : l) {
                // The same MAC field is compared again in memory, and entries that differ from mac
                // are dropped.
                if (reverse) {
                    log.info("In the getFilterByMac dst mac:" + te.getDstMac());

                    if (te.getDstMac().equals(mac))
                        rawDeviceList.add(te);
                } else {
                    log.info("In the getFilterByMac src mac:" + te.getSrcMac());
                    if (te.getSrcMac().equals(mac))
                        rawDeviceList.add(te);
                }
            }
        }
        return rawDeviceList;
    }

    static List<FiltersDTO> getFilterByIp(IpAddress ip, Id<DefaultMonitorConfig, UUID> id, boolean reverse,MonitorManager tapManager) {
        ReadQuery<List<FiltersDTO>> rq = tapManager.querySrvc().createFindFiltersQuery(ipFilter(ip, id, reverse), null);
        // As in the MAC lookups, a failed query yields null rather than an empty list.
        List<FiltersDTO> l = null;
        try {
            l = tapManager.dataStoreSrvc().execute(rq);
            log.info("In the getFilterByIp list size:" + l.size());
        } catch (Exception e) {
            log.error("Error while reading the entry in the filter table:" + ip.toString());
        }

        List<FiltersDTO> rawDeviceList = null;
        if (l != null) {
            rawDeviceList = new ArrayList<FiltersDTO>();
            // Reverse compares the destination IP and forward the source IP, matching the
            // condition ipFilter put on the query.
            for (FiltersDTO te : l) {
                if (reverse) {
                    log.info("In the getFilterByIp dst ip:" + te.getDstIp());
                    if (te.getDstIp().equals(ip))
                        rawDeviceList.add(te);
                } else {
                    log.info("In the getFilterByIp src ip:" + te.getSrcIp());
                    if (te.getSrcIp().equals(ip))
                        rawDeviceList.add(te);
                }
            }
        }
        return rawDeviceList;

    }

   /**
    * Matches entries on the MAC key and on the owning config, both as text: the MAC's string form
    * and the config id's UUID string.
    */
   static FiltersFilter macKeyFilter(MacAddress mac, Id<DefaultMonitorConfig, UUID> id) {
        FiltersFilter f = new FiltersFilter();
        f.setMacKeyEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode.EQUAL));
        f.setTapConfigEqualityCondition(
                new EqualityCondition(id.getValue().toString(), EqualityCondition.Mode.EQUAL));
        return f;
    }

    /**
     * Reverse puts the condition on the destination MAC, otherwise on the source MAC; the
     * config-id condition is added in both cases.
     */
    static FiltersFilter macFilter(MacAddress mac, Id<DefaultMonitorConfig, UUID> id, boolean reverse) {
        FiltersFilter f = new FiltersFilter();
        if (reverse)
            f.setDstMacAddressEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode.EQUAL));
        else {
            f.setSrcMacAddressEqualityCondition(new EqualityCondition(mac.toString(), EqualityCondition.Mode.EQUAL));
        }
        f.setTapConfigEqualityCondition(
                new EqualityCondition(id.getValue().toString(), EqualityCondition.Mode.EQUAL));
        return f;
    }

    /**
     * Reverse puts the condition on the destination IP, otherwise on the source IP; the config-id
     * condition is added in both cases.
     */
    static FiltersFilter ipFilter(IpAddress ip, Id<DefaultMonitorConfig, UUID> id, boolean reverse) {
        FiltersFilter f = new FiltersFilter();
        if (reverse)
            f.setDstIpEqualityCondition(new EqualityCondition(ip.toString(), EqualityCondition.Mode.EQUAL));
        else {
            f.setSrcIpEqualityCondition(new EqualityCondition(ip.toString(), EqualityCondition.Mode.EQUAL));
        }
        f.setTapConfigEqualityCondition(
                new EqualityCondition(id.getValue().toString(), EqualityCondition.Mode.EQUAL));
        return f;
    }

    /**
     * Finds the entries whose monitor config is any of sessions. The set drops duplicate configs,
     * and a failed query returns null.
     */
    static List<FiltersDTO> getFilterBySessionList(List<DefaultMonitorConfig> sessions,MonitorManager tapManager) {
        List<FiltersDTO> filterDtos = null;
        FiltersFilter filter = new FiltersFilter();
        filter.setMonitorConfigSetCondition(new SetCondition(new HashSet<DefaultMonitorConfig>(sessions), SetCondition.Mode.IN));
        try {
            filterDtos = tapManager.dataStoreSrvc()
                    .execute(tapManager.querySrvc().createFindFiltersQuery(filter, null));
        } catch (Exception e) {
            log.error("Error in returning filter DTO's ");
            return null;
        }
        return filterDtos;
    }

}
