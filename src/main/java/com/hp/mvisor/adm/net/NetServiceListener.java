package com.hp.mvisor.adm.net;

import com.hp.mvisor.common.net.AbstractResult;
import com.hp.mvisor.common.net.Result;
import com.hp.mvisor.common.net.ResultType;

/**
 * Receives the results of the net service's scheduled tasks (DNS records, flow statistics).
 */
public interface NetServiceListener {

    void onEvent(AbstractResult<? extends Result, ResultType> event);
}
