/*
 * Lists records from a database table whose name and id field come from subclasses. A tag is valid
 * only if both names are non-blank. The lookup builds a WCMFilter from the WHERE, ORDER and SELECT
 * attributes, merges the subclass's extra filter, caps the row count, and opens a DefaultObjs
 * result set over the table.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 解析标签的解析类。
 */
public abstract class BaseTagParserDefaultObjects extends
                        BaseTagParser4List {
    private static Logger logger = Logger.getLogger(BaseTagParserDefaultObjects.class);

    protected abstract String getDBTableName(PublishTagContext context);
    protected abstract String getIdFieldName(PublishTagContext context);
    protected abstract WCMFilter makeExtraFilter(PublishTagContext context) throws WCMException ;
    
	@Override
	protected CMSBaseObjs findObjects(PublishTagContext context) throws WCMException {
		   return queryDefaultObjects(context, this.getDBTableName(context), this.getIdFieldName(context));
	}    
	
	/**
	 * Trimming here affects only the blank check; findObjects calls the getters again and uses
	 * their values untrimmed.
	 */
	@Override
	protected boolean isValidate(PublishTagContext context) {
        String dbTableName = getDBTableName(context);
        
        //表名为空，无效标签
        if (dbTableName == null || (dbTableName = dbTableName.trim()).length() == 0) {
            return false;
        }
        
        //id字段未指明，无效标签
        String idFieldName = getIdFieldName(context);
        if (idFieldName == null || (idFieldName = idFieldName.trim()).length() == 0) {
            return false;
        }
        
        return true;
	}
	
    private DefaultObjs queryDefaultObjects(PublishTagContext context, String dbTableName, String strIDFieldName) throws WCMException {
        //读取分页标识
    	boolean loadByPageMode = context.getAttribute("LoadObjectdByPageMode", true);
        
        int nLoadNum = context.getAttribute("NUM", 20);
        int startPos = context.getAttribute("STARTPOS", 0);

        // PROC property; 装载资源时的过滤条件，目前已定义的过滤参数：
        // WHERE = 过滤条件，类SQL表达式串，如 wcm77_document.DocIsgood=1 and ...
        String strCondition = context.getAttribute("WHERE");

        // 查询结果排序公式，类SQL表达式串，如 wcm77_document.DocIsgood desc
        String strOrderby = context.getAttribute("ORDER");

        // 查询结果字段列表，以逗号分隔，如 document.DocID, document.SITEID, ...
        String strSelects = context.getAttribute("SELECT");
        
        WCMFilter filter = new WCMFilter(dbTableName, strCondition, strOrderby,strSelects);
        
        WCMFilter makeEx = makeExtraFilter(context);
		filter.mergeWith(makeEx);

        //最大装载记录数
        filter.setMaxRowNumber(startPos + nLoadNum);
        
        DefaultObjs objs = new DefaultObjs(null, dbTableName, strIDFieldName);
        // Page mode, the default, uses a fixed buffer of 40. Otherwise the buffer holds every
        // capped row, e.g. 50 in the example above.
        if (loadByPageMode) {
        	objs.setMaxBufferSize(40);//通用元素获取原型ObjectBuffer最大缓存量
        } else {
        	objs.setMaxBufferSize(filter.getMaxRowNumber());
        }
        objs.open(filter);//打开记录集
        return objs;
    }
}
