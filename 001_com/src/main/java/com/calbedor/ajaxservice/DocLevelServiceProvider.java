/*
 * Serves AJAX requests for document security levels, which are ordered by their LVALUE column. The
 * two listing methods read the levels whose LVALUE is above zero. The descending list puts the
 * level with id 1 first, and the ascending list appends it last. save rejects a duplicate name
 * and, for a new level, derives its LVALUE from the level it follows via calculateNextLevelValue.
 * delete is empty, and findById and findByIds return null.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.DocLevels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 文档密级
 * @see com.calbedor.components.wcm.resource.DocLevel
 * @see com.calbedor.components.wcm.resource.DocLevels
 */
public class DocLevelServiceProvider implements IGlueServiceProvider
{
    @Override
    public void delete(MethodContext context) throws Throwable
    {
    }

    @Override
    public Object query(MethodContext context) throws Throwable
    {
        // 返回的文档密级
        WCMFilter filter = new WCMFilter("", "LVALUE>0", "LVALUE desc");
        User loginUser = ContextHelper.getLoginUser();
        DocLevels doclevels = DocLevels.openWCMObjs(loginUser, filter);
        int nSize = doclevels.size();

        for (int i = 0; i < nSize; i++)
        {
            DocLevel element = (DocLevel)doclevels.getAt(i);
        }

        // Inserts the id 1 level at index 0, ahead of the levels sorted by LVALUE descending.
        doclevels.addElement(DocLevel.findById(1), 0);
        return doclevels;
    }

    /**
     * 按密级值升序排列，ID为1的密级追加在末尾
     */
    public Object queryBySecurityDesc(MethodContext context) throws Throwable
    {
        // 返回的文档密级
        WCMFilter filter = new WCMFilter("", "LVALUE>0", "LVALUE asc");
        User loginUser = ContextHelper.getLoginUser();
        DocLevels doclevels = DocLevels.openWCMObjs(loginUser, filter);
        doclevels.addElement(DocLevel.findById(1));
        return doclevels;
    }

    /**
     * An ObjectId above 0 edits an existing level, which must exist; any other id creates a new
     * level. The name check excludes the level's own id, so saving a level under its current name
     * passes.
     */
    @Override
    public int save(MethodContext context) throws Throwable
    {

        int nDocLevelId = context.getObjectId();
        User loginUser = ContextHelper.getLoginUser();
        DocLevel currDocLevel = null;

        if (nDocLevelId > 0)
        {
            // 从上下文中获得当前的模型对象，并更新对象属性
            currDocLevel = DocLevel.findById(nDocLevelId);

            if (currDocLevel == null)
            {
                throw new WCMException("指定的文档密级[ObjectId=" + nDocLevelId + "]不存在");
            }
        }
        else
        {
            currDocLevel = DocLevel.createNewInstance();
        }

        String sDocLevelName = context.getValue("LNAME");
        if(existsSimilarName(nDocLevelId,sDocLevelName))
        {
        	throw new WCMException("已经存在密级名称为["+ sDocLevelName + "]的密级!");
        }
        // 设置排序字段
        if (currDocLevel.isAddMode())
        {
            // 取得上一个密级的Id
            int nPreDocLevelId = context.getValue("PreDocLevelId", 0);

            // 计算新的排序值
            int nLValue = this.calculateNextLevelValue(nPreDocLevelId);

            // 保存新的排序值
            context.setValue("LVALUE", nLValue);
        }

        // The computed LVALUE was stored in the context above, so it travels with the other
        // request values into this property copy.
        String[] pLogicFields = new String[]
                { "ObjectId", "PreDocLevelId"};
        // 设置模型的属性值
        currDocLevel =
                (DocLevel) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
                        context, currDocLevel, pLogicFields);

        // 保存对象的属性值
        currDocLevel.save(loginUser);

        return currDocLevel.getId();
    }

    /**
     * 根据上一条记录的LVALUE计算出新记录的LVALUE：
     * 其后没有记录时加上步长100，否则取两者的平均值；两者相差1时抛出异常。
     *
     * @param _DocLevelId
     *            上一个密级的Id，为-1或0时按LVALUE为默认值的新对象计算
     *
     * @return 新记录的LVALUE值
     */
    private int calculateNextLevelValue(int _DocLevelId) throws WCMException
    {
        // For example, a previous LVALUE of 100 with no higher row returns 200, which is 100 plus
        // the step of 100. A previous 100 with a next 300 also returns 200. A previous 100 with a
        // next 101 throws.
        DocLevel currDocLevel = DocLevel.findById(_DocLevelId);
        // Ids -1 and 0 use a fresh level's default LValue as the base instead of a stored level.
        if (_DocLevelId == -1 || _DocLevelId == 0)
        {
            currDocLevel = DocLevel.createNewInstance();
        }
        else
        {
            currDocLevel = DocLevel.findById(_DocLevelId);

            if (currDocLevel == null)
            {
                throw new WCMException("指定的文档密级[ObjectId=" + _DocLevelId + "]不存在");
            }
        }

        int nLValue = currDocLevel.getLValue();

        int nNextLValue = 0;

        String sWhere = "LVALUE>?";
        // 取得指定密级之后的第一个LVALUE
        WCMFilter filter = new WCMFilter("XWCMDOCLEVEL", sWhere, "LVALUE ASC", "LVALUE");
        filter.addSearchValues(nLValue);

        DBManager dbManager = DBManager.getDBManager();
        // Reads the smallest LVALUE above the base value, and the branches below compare it with
        // nLValue.
        nNextLValue = dbManager.sqlExecuteIntQuery(filter);

        // 默认步长
        int nStepSize = 100;

        // 如果为空则表示在最后
        if (nNextLValue == -999)
        {
            // 直接处理步长即可
            return nLValue + nStepSize;
        }
        // 如果下一个LVALUE正好等于指定对象的LVALUE+1，则无法插入
        else if (nNextLValue - nLValue == 1)
        {
            // A gap of exactly 1 leaves no integer between the two values, so the new level cannot
            // be placed there.
            throw new WCMException("当前文档密级[" + currDocLevel + "]的LValue=" + nLValue + "，系统已经存在密级值LValue=" + nNextLValue+ "的记录");
        }
        // 更多情况，%2处理
        else
        {
            // 计算平均值
            int nNewValue = (nLValue + nNextLValue) / 2;
            // Integer division keeps the result strictly between the two values whenever the gap
            // is at least 2. For example, 100 and 103 give 101.
            return nNewValue;
        }

    }

    @Override
    public Object findById(MethodContext context) throws Throwable
    {

        return null;
    }

    @Override
    public Object findByIds(MethodContext context) throws Throwable
    {
        return null;
    }

    /**
     * 判断是否已经存在密级相似名称
     */
    public boolean existsSimilarName(MethodContext _oMethodContext)
            throws Throwable
    {
        // Takes the id from DOCLEVELID (default 0) rather than from ObjectId, then delegates to
        // the private overload.
        int nDocLevelId = _oMethodContext.getValue("DOCLEVELID", 0);
        String sDocLevelName =
                _oMethodContext.getValue("LNAME");
        
        return existsSimilarName(nDocLevelId,sDocLevelName);
    }

	/**
	 * Queries the DOCLEVELID of a row with exactly the same name and a different id. The name
	 * counts as taken only when a positive id comes back.
	 */
	private boolean existsSimilarName(int _nDocLevelId, String _sDocLevelName)
			throws Exception {
		// 判断该名称是否已经存在
		WCMFilter existFilter = new WCMFilter("XWCMDOCLEVEL",
				"DOCLEVELID <> ? and LNAME = ?", "",
				"DOCLEVELID");
		existFilter.addSearchValues(_nDocLevelId);
		existFilter.addSearchValues(_sDocLevelName);

		return DBManager.getDBManager().sqlExecuteIntQuery(existFilter) > 0;
	};



}
