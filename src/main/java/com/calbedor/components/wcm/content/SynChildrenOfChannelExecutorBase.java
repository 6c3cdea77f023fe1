/*
 * Supplies the child-listing step for a synchronization executor whose objects are channels; both
 * constructors pass the source channel through to SynChildrenExecutorBase.
 */
package com.calbedor.components.wcm.content;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.util.SynChildrenExecutorBase;

import java.util.List;

public abstract class SynChildrenOfChannelExecutorBase extends
		SynChildrenExecutorBase {

	public SynChildrenOfChannelExecutorBase(BaseChannel src) {
		super(src);
	}

	public SynChildrenOfChannelExecutorBase(BaseChannel src, boolean bSource) {
		super(src, bSource);
	}

	/**
	 * Returns null rather than an empty collection when the channel has no children; otherwise it
	 * skips null entries and collects the rest into a Channels sized to the list.
	 */
	protected BaseObjs getChildren(BaseObj obj) throws WCMException {
		List list = ((BaseChannel) obj).getChildren(null);
		if (list == null || list.isEmpty())
			return null;
		int size = list.size();
		Channels rets = new Channels(null, size, 1);
		for (int i = 0; i < size; i++) {
			Channel tmp = (Channel) list.get(i);
			if (tmp == null)
				continue;
			rets.addElement(tmp);
		}
		return rets;
	}
}
