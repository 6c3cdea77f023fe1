/*
 * Builds file distributors from distribution settings and saves, deletes and queries the
 * distribution records of a publish folder. The per-folder cap MAXTARGETS_EACHFOLDER starts at 2
 * and is reloaded from the distribution config whenever a manager is constructed. save uses it to
 * limit new records, and getDistributionsOf passes it when opening the query.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.config.PublishDistributionTargetType;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistributions;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import org.apache.log4j.Logger;

public class PublishDistributionMgr
{
	private static final Logger s_logger = Logger
			.getLogger(PublishDistributionMgr.class);
	/**
	 * Static and shared, so the value loaded by the most recent constructor applies to every
	 * instance.
	 */
	public static int MAXTARGETS_EACHFOLDER = 2;

	private PublishDistributionCacheMgr m_oCache;

	/**
	 * The target type name is looked up in the server config. An unknown name throws WCMException
	 * 1100, and a failing setTargetRoot is wrapped as WCMException 220 with its cause.
	 */
	public static final IFileDistristributor makeDistristributor(
			PublishDistribution _distribution) throws WCMException
	{
		// 获取配置
		PublishDistributionTargetType targetType = null;
		String sTargetType = _distribution.getTargetType();
		//根据目标类型名称查找分发目标类型
		targetType = PublishServerConfigMapper
				.lookupDistributionTargetTypeByName(sTargetType);
		if (targetType == null)
			throw new WCMException(
					1100,
					"Unknown publish distribution target type [" + sTargetType
							+ "]!");

		IFileDistristributor distributor = targetType.createDistributor();

		try
		{
			distributor.setTargetRoot(_distribution);
			return distributor;
		} catch (Exception e)
		{
			throw new WCMException(
					220,
					"Failed to create file distributors!", e);
		}
	}

	public PublishDistributionMgr()
	{
		try
		{
			m_oCache = (PublishDistributionCacheMgr) DreamFactory
					.createObjectById("PublishDistributionCacheMgr");
			// If loading the config fails, the error is logged and the cap keeps its previous
			// value.
			MAXTARGETS_EACHFOLDER = PublishServerConfigMapper
					.getDistributionConfig().getMaxTargetsEachFolder();
		} catch (Exception ex)
		{
			s_logger.error("Failed to load publish distribution config!",
					ex);
		}
	}

	public void save(PublishDistribution _distribution) throws WCMException
	{
		if (_distribution == null)
			throw new WCMException(10,
					"Valid distribution required!");

		// Only new records are counted. With a cap of 2 and two existing rows for the folder,
		// adding a third throws 1100, while editing an existing record is not checked.
		if(_distribution.isAddMode())	// === to check the max count of distributions
		{
			String sSql = "SELECT COUNT(*) FROM " + _distribution.getDbTableName()
				+ " WHERE FolderId=" + _distribution.getFolderId() + " AND FolderType="
				+ _distribution.getFolderType();
			// Counts the rows that already share this folder's ID and type.
			int nExisted = DBManager.getDBManager().sqlExecuteIntQuery(sSql);
			
			if(nExisted >= MAXTARGETS_EACHFOLDER)
				//"分发目标已超过设置的最大数["
				//"],不能再添加分发设置!"
				throw new WCMException(
					1100,
					I18NMessage.get(PublishDistributionMgr.class, 
							"PublishDistributionMgr.label1", "分发目标已超过设置的最大数[")
					+ MAXTARGETS_EACHFOLDER + I18NMessage.get(PublishDistributionMgr.class,
					"PublishDistributionMgr.label2", "],不能再添加分发设置!"));
		}

		_distribution.save(ContextHelper.getLoginUser());
	}

	public void delete(PublishDistribution _distribution) throws WCMException
	{
		if (_distribution == null)
			throw new WCMException(10,
					"Valid distribution required!");

		_distribution.delete(ContextHelper.getLoginUser());
	}

	public PublishDistributions getDistributionsOf(IPublishFolder _folder,
			boolean _bExcludingDisabled, WCMFilter _filter) throws WCMException
	{
		if (_folder == null)
			throw new WCMException(10,
					"Valid publish folder required!");

		try
		{
			// Folder ID 7 and type 1 give "FOLDERID=7 AND FOLDERTYPE=1", with " AND ENABLED=1"
			// added when disabled settings are excluded.
			String sWhere = "FOLDERID=" + _folder.getId()
					+ " AND FOLDERTYPE=" + _folder.getType();
			if (_bExcludingDisabled)
				sWhere += " AND ENABLED=1";

			PublishDistributions distributions = new PublishDistributions(
					ContextHelper.getLoginUser(), MAXTARGETS_EACHFOLDER, 1);
			WCMFilter aFilter = new WCMFilter("", sWhere, "");
			// The caller's filter is combined with the folder condition.
			aFilter.mergeWith(_filter);
			distributions.open(aFilter);

			return distributions;
		} catch (Exception ex)
		{
			// Any failure while building or opening the query is reported as WCMException 1100,
			// with the original as cause.
			throw new WCMException(
					1100,
					"Failed to fetch the publish distribution settings!", ex);
		}
	}

}
