package com.hp.agent.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Conditions for finding stored capture agents. Unset conditions match any row.
 */
public class AgentFilter {

    private EqualityCondition<String> agentIpCondition;

    public EqualityCondition<String> getAgentIpCondition() {
        return agentIpCondition;
    }

    public void setAgentIpCondition(EqualityCondition<String> condition) {
        this.agentIpCondition = condition;
    }
}
