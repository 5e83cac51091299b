package com.bradano.ews.localproxy.data.dca;

import com.bradano.ews.common.tuple.Pair;

/**
 * DcaInfoCollector returns a pair of the run-enabled flag and a list of MonitorDcaInfo.
 */
public interface DcaInfoSource {

	public abstract Pair getDcaInfo();
	
}
