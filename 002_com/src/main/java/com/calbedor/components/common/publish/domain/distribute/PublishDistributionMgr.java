/*
 * Manages per-folder publish distribution settings: it builds a file distributor for one setting,
 * saves and deletes settings on behalf of the logged-in user, and loads the settings of a publish
 * folder. The per-folder target limit is a static field shared by all instances; each constructor
 * call reloads it from the distribution config, and both the add-mode check in save and the list
 * size in getDistributionsOf read it.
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

/**
 * 
 *       发布分发配置管理器
 *
 */
public class PublishDistributionMgr {
	private static final Logger s_logger = Logger.getLogger(PublishDistributionMgr.class);
	 
	/**
	 * Starts at 2 and keeps its last value when the constructor fails to load the config.
	 */
	public static int MAXTARGETS_EACHFOLDER =2;  //每个目录支持的最大分发目标数量  
	 
	private PublishDistributionCacheMgr m_oCache;

	/**
	 * 创建指定的分发配置器实例
	 * @param _distribution    分发配置
	 */  
	public final static IFileDistristributor makeDistristributor(PublishDistribution _distribution) throws WCMException {
		PublishDistributionTargetType targetType = null;
		//获取目标类型
		String sTargetType = _distribution.getTargetType();
		//获取与此配置相适配的目标分发器类型
		targetType = PublishServerConfigMapper.lookupDistributionTargetTypeByName(sTargetType);
		// The type name is resolved through the server config mapper, so a name with no registered
		// type is rejected here before any distributor is created.
		if (targetType == null) {
			//遇到未知的分发方式时，直接抛出异常!
			throw new WCMException(1100,
					"Unknown publish distribution target type [" + sTargetType+"]!");
		}
		IFileDistristributor distributor = targetType.createDistributor();
		// Only failures from setTargetRoot are wrapped as code 220; exceptions from
		// createDistributor propagate unchanged.
		try {
			distributor.setTargetRoot(_distribution);
			return distributor;
		} catch (Exception e) {
			 
			throw new WCMException(220, 
					"Failed to create file distributors!", e);
		}

	}
	 
	public PublishDistributionMgr() {
		try {
			//通过工厂获取缓存管理器实例
			m_oCache = (PublishDistributionCacheMgr) DreamFactory
					.createObjectById("PublishDistributionCacheMgr");
			// Runs only if the cache manager lookup above did not throw, since both share one try
			// block.
			MAXTARGETS_EACHFOLDER = PublishServerConfigMapper.getDistributionConfig().getMaxTargetsEachFolder();
			 
			s_logger.info("load config: MAXTARGETS_EACHFOLDER="+MAXTARGETS_EACHFOLDER);

		} catch (Exception e) {
			s_logger.error("Failed to load publish distribution config!", e);
		}
	}
 
	/**
	 * 保存指定的分发配置
	 * @param _distribution
	 * @throws WCMException
	 */
	public void save(PublishDistribution _distribution) throws WCMException {
		if (_distribution == null)
			throw new WCMException(10,
					"Valid distribution required!");

		// The limit applies only to new settings: with a limit of 2 and 2 rows already stored for
		// the same folder id and type, nExisted is 2 and the save is rejected. Edits skip the
		// count.
		if (_distribution.isAddMode()) {
			//查询某个栏目的分发是否超过数量
			String sSql = "SELECT COUNT(*) FROM " + _distribution.getDbTableName()
					+ " WHERE FolderId=" + _distribution.getFolderId()
					+ " AND FolderType=" + _distribution.getFolderType();
			int nExisted = DBManager.getDBManager().sqlExecuteIntQuery(sSql);
			if (nExisted >= MAXTARGETS_EACHFOLDER) {
				throw new WCMException(
						1100, I18NMessage.get(PublishDistributionMgr.class,"PublishDistributionMgr.label1","分发目标已超过设置的最大数[")
								+ MAXTARGETS_EACHFOLDER + I18NMessage.get(PublishDistributionMgr.class,"PublishDistributionMgr.label2","],不能再添加分发设置!"));
			}
		}
		_distribution.save(ContextHelper.getLoginUser());
	}

	/**
	 * 删除指定的分发配置
	 * @param _distribution
	 * @throws WCMException
	 */
	public void delete(PublishDistribution _distribution) throws WCMException {
		if (_distribution == null)
			throw new WCMException(10,
					"Valid distribution required!");
		_distribution.delete(ContextHelper.getLoginUser());
	}

	public PublishDistributions getDistributionsOf(IPublishFolder _folder,
			boolean _bExcludingDisabled, WCMFilter _filter) throws WCMException {
		if (_folder == null)
			throw new WCMException(10,
					"Valid publish folder required!");
		try {
			String sWhere = "FOLDERID=" + _folder.getId() + " AND "
					+ "FOLDERTYPE=" + _folder.getType();
			// Disabled settings are filtered out in the WHERE clause, not after loading.
			if (_bExcludingDisabled)
				sWhere += " AND ENABLED=1";

			PublishDistributions distributions = new PublishDistributions(ContextHelper.getLoginUser(),
					MAXTARGETS_EACHFOLDER, 1);
			WCMFilter aFilter = new WCMFilter("", sWhere, "");
			// The caller's filter is merged onto the folder condition.
			aFilter.mergeWith(_filter);
			distributions.open(aFilter);
			return distributions;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to fetch the publish distribution settings!", ex);
		}
	}
}
