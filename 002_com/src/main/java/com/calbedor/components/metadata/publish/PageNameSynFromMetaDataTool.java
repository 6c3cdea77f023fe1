/*
 * Builds a text script of SQL updates that copy each metadata view's URL field into
 * WCMDocument.PublishFileName. createSynSQL walks every view returned by MetaViews.openWCMObjs.
 * For each one it asks getURLFieldDBName for the column of the field flagged IsURLField, and skips
 * views that have none. For the rest it appends one update statement and a newline, reading from
 * the view's main table and matching MetaDataId to DocId.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 生成把各视图URL字段的值同步到WCMDocument.PublishFileName的SQL语句
 */
public class PageNameSynFromMetaDataTool 
{

	/**
	 * 获取指定视图中URL字段的数据库字段名，没有则返回null
	 */
	private static String getURLFieldDBName(int _nViewId) throws WCMException
	{
		IMetaDataDefCacheMgr oDataDefCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
		HashMap hFields = oDataDefCacheMgr.getMetaViewFields(_nViewId);
		
		// Fields come out in HashMap order, so if several fields are flagged IsURLField, which
		// column is returned is not fixed.
		Iterator itValues = hFields.values().iterator();
		while( itValues.hasNext())
		{
			MetaViewField field = (MetaViewField)itValues.next();
			if( field != null )
			{
				if( field.getPropertyAsBoolean("IsURLField",false) == true)
				{
					return field.getDBName();
				}
			}	
		}
		return null;
	}
	
	/**
	 * 每个含URL字段的视图生成一条update语句，每行一条
	 */
	public static String createSynSQL() throws WCMException
	{
	    DBManager.getDBManager();
	    MetaViews views = MetaViews.openWCMObjs(null,null);
	    // Estimates about 300 characters per view; this only sizes the buffer and sets no limit.
	    StringBuffer sbSQL = new StringBuffer( views.size()*300);
	    int nSize = views.size();
	    for( int i= 0;i<nSize;i++)
	    {
	    	MetaView view =(MetaView) views.getAt(i);
	    	if( view == null ) continue;
	    	
	    	String sURLFieldDBName = getURLFieldDBName(view.getId());
	    	// Views without a URL field add nothing, so the result can be an empty string when no
	    	// view has one.
	    	if( CMyString.isEmpty(sURLFieldDBName) ) continue;
	    	
	    	String sTableName  = MetaDataConstants.makeTrueTableName(view.getMainTableName());    	
	    	
	    	// Without the exists clause, documents with no row in this table would have
	    	// PublishFileName set to NULL, since the scalar subquery would return no value.
	    	String sSynSQL = "update WCMDocument set PublishFileName=(select "+sURLFieldDBName+" from "+sTableName+" where "+sTableName+".MetaDataId=WCMDocument.DocId) where exists(select 1 from "+sTableName+" where "+sTableName+".MetaDataId=WCMDocument.DocId);";
	    	sbSQL.append(sSynSQL);
	    	sbSQL.append("\n");
	    }
	    return sbSQL.toString();
	    
	}
}
