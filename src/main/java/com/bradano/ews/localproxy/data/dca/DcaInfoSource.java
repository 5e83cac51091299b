/*
 * A source that returns a list of MonitorDcaInfo entries paired with a Boolean flag.
 */
package com.bradano.ews.localproxy.data.dca;

import com.bradano.ews.common.tuple.Pair;
import com.bradano.ews.localproxy.config.MonitorDcaInfo;

import java.util.List;

public interface DcaInfoSource {

	public abstract Pair<Boolean, List<MonitorDcaInfo>> getDcaInfo();
	
}
