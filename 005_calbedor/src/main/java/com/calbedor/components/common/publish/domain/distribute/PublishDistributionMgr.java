/*
 * Service for distribution settings. It builds the file distributor for a distribution from the
 * target type found by name. It enforces a per-folder limit on new distributions when saving, and
 * deletes or queries distributions as the login user. The limit is a static field that the
 * constructor reloads from the publish server config.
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
	private static final Logger s_logger = Logger.getLogger(PublishDistributionMgr.class);

	/**
	 * Throws code 1100 when the target type name has no registered type. Any failure of
	 * setTargetRoot is wrapped as code 220.
	 */
	public static final IFileDistristributor makeDistristributor(PublishDistribution pDist) throws WCMException
	{
		IFileDistristributor oDistributor = null;
		String distributeTarget = pDist.getTargetType();
		PublishDistributionTargetType targetType = PublishServerConfigMapper.lookupDistributionTargetTypeByName(distributeTarget);
		if(targetType == null){
			throw new WCMException(1100, "Unknown publish distribution target type [" + distributeTarget + "]!");
		}else{
			oDistributor = targetType.createDistributor();
		}
		
		try
		{
			oDistributor.setTargetRoot(pDist);
		} catch (Exception oParamException)
		{
			throw new WCMException(220, "Failed to create file distributors!",
					oParamException);
		}				
		return oDistributor;
	}

	/**
	 * Shared by every instance and overwritten each time a constructor loads the config. It stays
	 * at its last value if loading fails.
	 */
	public static int MAXTARGETS_EACHFOLDER = 2;

	/**
	 * Config failures are only logged, so construction never throws.
	 */
	public PublishDistributionMgr()
	{
		try
		{
			m_oCache = (PublishDistributionCacheMgr) DreamFactory.createObjectById("PublishDistributionCacheMgr");
			MAXTARGETS_EACHFOLDER = PublishServerConfigMapper.getDistributionConfig().getMaxTargetsEachFolder();
			s_logger.info("load config: MAXTARGETS_EACHFOLDER=" + MAXTARGETS_EACHFOLDER);
		} catch (Exception ign)
		{
			s_logger.error("Failed to load publish distribution config!", ign);
		}
	}

	public void save(PublishDistribution pDist) throws WCMException
	{
		if (pDist == null)
			throw new WCMException(10, "Valid distribution required!");
		// The limit applies only to new distributions. With a limit of 2 and two rows already
		// stored for the folder, 2 >= 2 refuses a third, while edits to existing rows pass.
		if (pDist.isAddMode())
		{
			String sSQL = "SELECT COUNT(*) FROM " + pDist.getDbTableName() + " WHERE FolderId="
					+ pDist.getFolderId() + " AND FolderType=" + pDist.getFolderType();
			if (DBManager.getDBManager().sqlExecuteIntQuery(sSQL) >= MAXTARGETS_EACHFOLDER)
				throw new WCMException(
						1100,
						I18NMessage.get(PublishDistributionMgr.class,
								"PublishDistributionMgr.label1", "分发目标已超过设置的最大数[") + MAXTARGETS_EACHFOLDER
								+ I18NMessage.get(PublishDistributionMgr.class,
										"PublishDistributionMgr.label2", "],不能再添加分发设置!"));
		}
		pDist.save(ContextHelper.getLoginUser());
	}

	public void delete(PublishDistribution pDist) throws WCMException
	{
		if (pDist == null)
			throw new WCMException(10, "Valid distribution required!");
		pDist.delete(ContextHelper.getLoginUser());
	}

	/**
	 * With bActiveOnly set, only rows with ENABLED=1 are matched. The caller's filter is merged
	 * into the folder condition, and any failure is wrapped as code 1100.
	 */
	public PublishDistributions getDistributionsOf(IPublishFolder pFolder, boolean bActiveOnly, WCMFilter oFilter)
			throws WCMException
	{
		if (pFolder == null)
			throw new WCMException(10, "Valid publish folder required!");
		try
		{
			String sCondition = "FOLDERID=" + pFolder.getId() + " AND FOLDERTYPE=" + pFolder.getType();
			if (bActiveOnly)
				sCondition += " AND ENABLED=1";
			PublishDistributions pDists = new PublishDistributions(ContextHelper.getLoginUser(),
					MAXTARGETS_EACHFOLDER, 1);
			WCMFilter oFltQurey = new WCMFilter("", sCondition, "");
			oFltQurey.mergeWith(oFilter);
			pDists.open(oFltQurey);
			return pDists;
		} catch (Exception pEx)
		{
			throw new WCMException(1100,
					"Failed to fetch the publish distribution settings!", pEx);
		}
	}

	private PublishDistributionCacheMgr m_oCache;

}
