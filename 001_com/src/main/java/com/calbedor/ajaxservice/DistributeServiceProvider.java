/*
 * Serves AJAX requests for publish distribution settings attached to a publish folder. Folders are
 * resolved from the FolderType and FolderId request values through PublishElementFactory. Reads
 * and writes check the caller's right on the folder's underlying object, but delete, findByIds and
 * the status updates skip that check for administrators. Persistence and listing go through a
 * PublishDistributionMgr that is created once per provider instance. updateStatusAll reuses query
 * with paging disabled, so the listing filters decide which distributions get enabled or disabled.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.distribute.PublishDistributionMgr;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistributions;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class DistributeServiceProvider implements IGlueServiceProvider {

    /**
     * Created in the constructor by id through DreamFactory and shared by every method of this
     * instance.
     */
    private PublishDistributionMgr m_oPublishDistributionMgr = null;

    public DistributeServiceProvider()
    {
        this.m_oPublishDistributionMgr =
                (PublishDistributionMgr) DreamFactory.createObjectById("PublishDistributionMgr");
    }

    /**
     * Deletes each distribution found for the request's object ids and skips null entries. A right
     * failure on one entry stops the loop, and entries deleted before it stay deleted.
     */
    @Override
    public void delete(MethodContext _methContext) throws Throwable
    {
        User loginUser = getLoginUser();
        String sObjectIds = _methContext.getObjectIds();
        PublishDistributions distributions = PublishDistributions.findByIds(loginUser, sObjectIds);
        int nSize = distributions.size();
        for (int i = 0; i < nSize; i++)
        {
            PublishDistribution distribution = (PublishDistribution) distributions.getAt(i);
            if (distribution == null)
            {
                continue;
            }
            if (!loginUser.isAdministrator())
            {
                validateRight(loginUser, distribution.getFolder().getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label1", "删除分发信息"));
            }
            this.m_oPublishDistributionMgr.delete(distribution);
        }
    }

    /**
     * Checks the right on the folder before listing. FilterType 1 keeps Enabled=1 rows, 2 keeps
     * Enabled=0 rows, and any other value adds no condition. Extra filters from the request are
     * merged on top.
     */
    @Override
    public Object query(MethodContext _methContext) throws Throwable
    {
        User loginUser = getLoginUser();
        IPublishFolder folder = findFolder(_methContext);
        validateRight(loginUser, folder.getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label2", "获取"));

        // Defaults to false and is passed to the manager separately from the FilterType filter.
        boolean bExcludeDisabled = _methContext.getValue("ExcludeDisabled", false);

        // 显示模式：0 所有，1 使用中，2 已停用
        WCMFilter filter = new WCMFilter();
        int nFilterType = _methContext.getValue("FilterType", 0);
        switch (nFilterType)
        {
            case 1:
                filter.setWhere("Enabled=?");
                filter.addSearchValues(0, 1);
                break;
            case 2:
                filter.setWhere("Enabled=?");
                filter.addSearchValues(0, 0);
                break;
            default:
                break;
        }
        filter.mergeWith(_methContext.getExtraWCMFilter());
        return this.m_oPublishDistributionMgr.getDistributionsOf(folder, bExcludeDisabled, filter);
    }

    /**
     * ObjectId 0 creates a new distribution bound to the request's folder. Otherwise the stored
     * distribution's own folder is checked and the record is locked for editing before its
     * properties are copied. Returns the id once the manager has saved the record.
     */
    @Override
    public int save(MethodContext _methodContext) throws Throwable
    {
        User loginUser = getLoginUser();
        IPublishFolder folder = null;
        PublishDistribution distribution = null;
        int nObjectId = _methodContext.getObjectId();
        if (nObjectId == 0)
        {
            folder = findFolder(_methodContext);
            validateRight(loginUser, folder.getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label3", "保存"));
            distribution = PublishDistribution.createNewInstance();
            distribution.setFolder(folder);
        }
        else
        {
            distribution = findById(nObjectId);
            folder = distribution.getFolder();
            validateRight(loginUser, folder.getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label3", "保存"));
            // Runs only after the right check, so a user without the right fails before any lock
            // is taken.
            distribution.validCanEditAndLock(loginUser);
        }
        String[] pLogicFields =
        { "FolderType", "FolderId" };
        WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, distribution, pLogicFields);
        this.m_oPublishDistributionMgr.save(distribution);
        return distribution.getId();
    }

    /**
     * Throws error 200006 with the localized object-not-found message, so callers never get null.
     */
    private PublishDistribution findById(int nObjectId) throws WCMException
    {
        PublishDistribution distribution = PublishDistribution.findById(nObjectId);
        if (distribution == null)
        {
            throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]
            { String.valueOf(nObjectId), WCMTypes.getLowerObjName(955) }));
        }
        return distribution;
    }

    /**
     * Follows the same pattern as save. Id 0 returns a new, unsaved distribution on the request's
     * folder; any other id returns the stored one. Both paths apply the same right check.
     */
    @Override
    public Object findById(MethodContext _methContext) throws Throwable
    {
        User loginUser = getLoginUser();
        IPublishFolder folder = null;
        PublishDistribution distribution = null;
        if (_methContext.getObjectId() == 0)
        {
            folder = findFolder(_methContext);
            validateRight(loginUser, folder.getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label5", "查看具体的分发信息"));
            distribution = new PublishDistribution();
            distribution.setFolder(folder);
        }
        else
        {
            distribution = findById(_methContext.getObjectId());
            folder = distribution.getFolder();
            validateRight(loginUser, folder.getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label5", "查看具体的分发信息"));
        }
        return distribution;
    }

    /**
     * Administrators get the list without checks. For other users, each non-null entry is checked,
     * and a single failure throws for the whole request.
     */
    @Override
    public Object findByIds(MethodContext _methContext) throws Throwable
    {
        User loginUser = getLoginUser();
        PublishDistributions distributions = PublishDistributions.findByIds(loginUser, _methContext.getObjectIds());
        if (loginUser.isAdministrator())
        {
            return distributions;
        }
        int nSize = distributions.size();
        for (int i = 0; i < nSize; i++)
        {
            PublishDistribution distribution = (PublishDistribution) distributions.getAt(i);
            if (distribution == null)
            {
                continue;
            }
            validateRight(loginUser, distribution.getFolder().getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label5", "查看具体的分发信息"));
        }
        return distributions;
    }

    public void updateStatus(MethodContext _methodContext) throws Throwable
    {
        User loginUser = getLoginUser();
        PublishDistributions distributions = PublishDistributions.findByIds(loginUser, _methodContext.getObjectIds());
        // Enable defaults to false, so a request without it disables the chosen distributions.
        boolean bEnabled = _methodContext.getValue("Enable", false);
        updateStatus(distributions, bEnabled, loginUser);
    }

    /**
     * 为所有符合条件的分发任务更改状态
     * 
     * @param _methodContext
     * @throws Throwable
     */
    public void updateStatusAll(MethodContext _methodContext) throws Throwable
    {
        User loginUser = getLoginUser();
        _methodContext.setValue("PageSize", -1);// 把页面大小设为-1可以得到所有满足条件的数据
        // query applies the same folder right check and FilterType filter as a normal listing, so
        // the update covers the set the list would show without paging.
        PublishDistributions distributions = (PublishDistributions) query(_methodContext);
        boolean bEnabled = _methodContext.getValue("Enable", false);
        updateStatus(distributions, bEnabled, loginUser);
    }

    /**
     * Entries already in the requested state are skipped before any right check or lock, so
     * repeating a request changes nothing.
     */
    private void updateStatus(PublishDistributions distributions, boolean bEnabled, User loginUser) throws Throwable
    {
        int nSize = distributions.size();
        for (int i = 0; i < nSize; i++)
        {
            PublishDistribution distribution = (PublishDistribution) distributions.getAt(i);
            if ((distribution == null) || (distribution.isEnabled() == bEnabled))
            {
                continue;
            }
            if (!loginUser.isAdministrator())
            {
                validateRight(loginUser, distribution.getFolder().getSubstance(), I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label6", "更新分发服务状态")); // 更新分发服务状态
            }
            // Each record is locked, changed and saved on its own, so a failure midway leaves the
            // earlier records updated.
            distribution.validCanEditAndLock(loginUser);
            distribution.setEnabled(bEnabled);
            this.m_oPublishDistributionMgr.save(distribution);
        }
    }

    /**
     * Returns the values of the configured target-type map as an array, in that map's iteration
     * order.
     */
    public Object[] queryTargetTypes() throws Throwable
    {
        return PublishServerConfigMapper.getDistributionTargetTypes().values().toArray();
    }

    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }

    /**
     * Maps the object's type to a right index (101 gives 13, 103 gives 1) and throws a localized
     * message when hasRight fails. Any other type keeps index 0 and is checked against that.
     */
    private void validateRight(User loginUser,
                               CMSObj _currObj,
                               String _sOprDesc) throws Throwable
    {
        // 101: 栏目，103: 站点
        int nRightIndex = 0;
        switch (_currObj.getWCMType())
        {
            case 101:
                nRightIndex = 13;
                break;
            case 103:
                nRightIndex = 1;
                break;
        }
        if (!AuthServer.hasRight(loginUser, _currObj, nRightIndex))
        {
            throw new WCMException(I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label7", "您[") + loginUser.getName() + I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label8", "]没有权限") + _sOprDesc + " " + _currObj + I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label9", " 的分发设置"));
        }
    }

    /**
     * FolderType and FolderId default to 0. A lookup that returns null throws, so callers always
     * get a folder.
     */
    private IPublishFolder findFolder(MethodContext _methodContext) throws WCMException
    {
        int nObjectType = _methodContext.getValue("FolderType", 0);
        int nObjectId = _methodContext.getValue("FolderId", 0);
        IPublishFolder publishElement = (IPublishFolder) PublishElementFactory.lookupElement(nObjectType, nObjectId);
        if (publishElement == null)
        {
            throw new WCMException(I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label10", "指定的栏目[Type=") + nObjectType + ", Id=" + nObjectId + I18NMessage.get(DistributeServiceProvider.class, "DistributeServiceProvider.label11", "]不存在！"));
        }
        return publishElement;
    }
}
