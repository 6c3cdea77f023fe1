package com.calbedor.components.metadata.center;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 元数据视图与使用者（栏目、站点）之间的关联管理，关联存于表XWCMMetaViewEmployer。
 * 由DreamFactory以IMetaViewEmployerMgr创建。
 */
public class MetaViewEmployerMgr implements IMetaViewEmployerMgr
{
	private static Logger logger = Logger.getLogger(MetaViewEmployerMgr.class);

	public MetaView getViewOfEmployer(CMSObj _oEmployer) throws WCMException
	{
		if (_oEmployer == null || _oEmployer.getId() <= 0)
			return null;
		MetaViewEmployers oEmployers = openByEmployer(_oEmployer);
		try
		{
			// If several rows exist for one employer, the first whose view still exists wins. Rows
			// pointing at deleted views are skipped.
			for (int i = 0, nSize = oEmployers.size(); i < nSize; i++)
			{
				MetaViewEmployer oEmployer = (MetaViewEmployer) oEmployers.getAt(i);
				if (oEmployer == null)
					continue;
				MetaView oView = MetaView.findById(oEmployer.getViewId());
				if (oView != null)
					return oView;
			}
			return null;
		}
		finally
		{
			// Released in finally so the collection is cleared even when a view lookup throws.
			oEmployers.clear();
		}
	}

	public Channels getEmployers(MetaView _oView, WCMFilter _filter) throws WCMException
	{
		User currUser = getCurrUser();
		// A null view gives an empty collection, never null.
		if (_oView == null)
			return Channels.createNewInstance(currUser);
		WCMFilter filter = new WCMFilter("",
				"ChannelId in (select ChannelId from XWCMMetaViewEmployer where ViewId=?)", "");
		filter.addSearchValues(_oView.getId());
		if (_filter != null)
			filter.mergeWith(_filter);
		return Channels.openWCMObjs(currUser, filter);
	}

	public void setEmployer(User _currUser, CMSObj _oEmployer, MetaView _oView)
			throws WCMException
	{
		if (_oEmployer == null)
		{
			throw new WCMException(10, I18NMessage.get(MetaViewEmployerMgr.class,
					"MetaViewEmployerMgr.label1", "指定的栏目或站点无效！"));
		}
		// Clearing first keeps at most one row per employer. A null view therefore only removes
		// the existing link.
		clearEmployer(_currUser, _oEmployer);
		if (_oView == null)
			return;
		MetaViewEmployer oEmployer = new MetaViewEmployer();
		oEmployer.setViewId(_oView.getId());
		oEmployer.setChannelId(_oEmployer.getId());
		// A null user saves as the system user.
		oEmployer.save(_currUser == null ? User.getSystem() : _currUser);
		if (logger.isDebugEnabled())
			logger.debug("view[" + _oView.getId() + "] set on " + _oEmployer);
	}

	public void setViewOfEmployer(CMSObj _oEmployer, MetaView _oView) throws WCMException
	{
		setEmployer(User.getSystem(), _oEmployer, _oView);
	}

	public void clearEmployer(User _currUser, CMSObj _oEmployer) throws WCMException
	{
		if (_oEmployer == null)
			return;
		MetaViewEmployers oEmployers = openByEmployer(_oEmployer);
		oEmployers.removeAll(true);
	}

	public MetaView findOneAndSameViewOfEmployer(Channels _oChannels) throws WCMException
	{
		if (_oChannels == null || _oChannels.isEmpty())
			return null;
		MetaView oSameView = null;
		for (int i = 0, nSize = _oChannels.size(); i < nSize; i++)
		{
			Channel oChannel = (Channel) _oChannels.getAt(i);
			if (oChannel == null)
				continue;
			MetaView oView = getViewOfEmployer(oChannel);
			// One channel without a view makes the whole result null. If every entry is null, the
			// result is also null.
			if (oView == null)
				return null;
			if (oSameView == null)
				oSameView = oView;
			else if (oSameView.getId() != oView.getId())
				return null;
		}
		return oSameView;
	}

	private MetaViewEmployers openByEmployer(CMSObj _oEmployer) throws WCMException
	{
		WCMFilter filter = new WCMFilter("", "ChannelId=?", "");
		// Matches on the id alone, without the employer's type.
		filter.addSearchValues(_oEmployer.getId());
		return MetaViewEmployers.openWCMObjs(filter);
	}

	private User getCurrUser()
	{
		User currUser = ContextHelper.getLoginUser();
		// With no logged-in user, queries run as the system user.
		return currUser == null ? User.getSystem() : currUser;
	}
}
