/*
 * Turns CMS documents and channel-document rows into IndexField property bags, then into Lucene
 * documents, and drives IndexMrg to add, update or delete index entries. makeIndex converts one
 * Document directly. makeIndexForListener builds a SQL join from the IndexConfig held by
 * LuceneContext, reads each row with readData and dispatches by operation type. field2Doc maps an
 * IndexField back through the same config's field map, and getIndexField picks a numeric or text
 * Lucene field for each configured type. The configured tables and fields are the shared state
 * that every builder reads.
 */
package com.calbedor.index.util;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.index.LuceneContext;
import com.calbedor.index.config.IndexConfig;
import com.calbedor.index.config.TableDesc;
import com.calbedor.index.config.TableFieldDesc;
import com.calbedor.index.domain.ChnlDocLCListenerForIndex;
import com.calbedor.index.domain.IndexMrg;
import com.calbedor.index.vo.IndexField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.util.CMyString;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;

/**
 * 复合索引相关的方法util类
 */
public class IndexUtil {
	
	/**
	 * Operation codes. makeIndex and makeIndexForListener treat ADD and DEL specially and send any
	 * other value, including UPD, to updateIndex.
	 */
	public static int INDEX_ADD = 1;
	
	public static int INDEX_UPD = 2;
	
	public static int INDEX_DEL = 3;
	
	/**
	 * 将Document转换成IndexField
	 * @param doc
	 * @return IndexField实例
	 */
	public static IndexField doc2IndexField(Document doc){
		// A null document gives null. A WCMException during conversion is only printed, so the
		// caller may get a partly filled IndexField.
		if (doc == null) {
			return null;
		}
		IndexField indexField = new IndexField();
		try {
			//转换
			indexField.setId(doc.getId());
			indexField.setTitle(doc.getTitle());
			indexField.setContent(doc.getContent());
			indexField.setCruser(doc.getCrUserName());
			indexField.setKeyWords(doc.getKeywords());
			indexField.setCreateDate(doc.getCrTime());
			if (doc.getSource() != null) {
				indexField.setDocSource(doc.getSource().getName());
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}
		return indexField;
	}
	
	
	/**
	 * Runs one query built from the configuration and indexes each returned row. For example, a
	 * ChnlDoc with RECID 12 and one table WCMCHNLDOC with fields RECID and DOCID gives SELECT
	 * WCMCHNLDOC.RECID,WCMCHNLDOC.DOCID FROM WCMCHNLDOC WHERE WCMCHNLDOC.RECID=12 AND the join
	 * condition.
	 */
	public static void makeIndexForListener(Object obj,String relation,int operType) throws WCMException {
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		try
		{

			StringBuilder from = new StringBuilder();
			StringBuilder select = new StringBuilder();
			StringBuilder where = new StringBuilder();
	 		
			String s_where = "WCMCHNLDOC.RECID=";
			if(obj instanceof ChnlDoc){
				ChnlDoc chnlDoc = (ChnlDoc)obj;
				s_where +=  chnlDoc.getProperty("RECID") + "";
			}else if(obj instanceof String){
				// A String argument replaces the whole leading condition, so it must be a complete
				// SQL predicate.
				s_where = (String)obj;
			}
			where.append(s_where);
			IndexConfig indexConfig = LuceneContext.getInstance().getIndexConfig();
			where.append(" AND ");
			// An explicit relation overrides the join condition from the configuration.
			if( ! CMyString.isEmpty(relation)){
				where.append(relation);
			}else{
				where.append(indexConfig.getRelative());
			}
			if(!CMyString.isEmpty(indexConfig.getWhere())){	//自定义限制条件
				where.append(" AND ");
				where.append(indexConfig.getWhere());
			}
			WCMFilter _filter = new WCMFilter();
			List<TableDesc> tableDescList = indexConfig.getTableDescList();
			// At least one table with one field must be configured, because the trailing-comma
			// removal below deletes the character at length minus one.
			for(int i=0; i <tableDescList.size(); i++){ //循环各表名 ，构建from和select语句
				TableDesc tableDesc = tableDescList.get(i);
				from.append(tableDesc.getTableName()+",");
				List<TableFieldDesc> tableFieldDescList = tableDesc.getTableFieldDescList();
				for(int j=0; j < tableFieldDescList.size(); j++){
					TableFieldDesc tableField = tableFieldDescList.get(j);
					select.append(tableDesc.getTableName()+"."+tableField.getFieldName()+","); 
				}
			}
			//剔除末尾多余的 ,
			select.deleteCharAt(select.length() - 1);
			from.deleteCharAt(from.length() - 1);
			_filter.setFrom(from.toString());
			_filter.setSelect(select.toString());
			_filter.setWhere(where.toString());
			
			String strSQL = "";
			ResultSetMetaData rsmdData = null;
			strSQL = _filter.toSQL();
			oConn = (DBManager.getDBManager()).getConnection();
			oPreStmt = oConn.prepareStatement(strSQL);
			rsData = oPreStmt.executeQuery();
			IndexMrg indeMrg = new IndexMrg();
			while (rsData.next()) {
				// Metadata is fetched once from the first row and reused for every later row.
				if ( rsmdData == null ){
					rsmdData = rsData.getMetaData();
				}
				IndexField indexField = readData(rsData,rsmdData);
				if (operType == INDEX_ADD) {
					indeMrg.addIndex(indexField, true,operType);
				} else if (operType == INDEX_DEL) {
					// Deletion is keyed by the row's RecId, whereas makeIndex deletes by the
					// document id.
					indeMrg.deleteIndex(indexField.getRecId(), true,operType);
				} else {
					indeMrg.updateIndex(indexField, true,operType);
				}
			}
		}
		catch (WCMException e)
		{
			// A WCMException from reading a row or from IndexMrg ends the loop, and the remaining
			// rows are not indexed. It is printed, not rethrown.
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			// SQL failures are wrapped with code 40.
			throw new WCMException(40,
					I18NMessage.get(ViewDocuments.class,"ViewDocuments.label2",
							"预先读入小数据发生数据库异常（")+
							ChnlDocLCListenerForIndex.class.getName() + ".refresh)：\n" , e);
		}
		finally
		{
			// Resources are released in reverse order of acquisition: result set, then statement,
			// then the connection handed back to DBManager.
			if (rsData != null){
				try{
					rsData.close();
				}catch(Exception e){
					throw new WCMException("关闭ResultSet出现异常",e);
				}
			}
			if (oPreStmt != null){
				try{
					oPreStmt.close();
				}catch(Exception e){
					throw new WCMException("关闭PreparedStatement出现异常",e);
				}
			}
			if(oConn != null){
				try
				{
					(DBManager.getDBManager()).freeConnection(oConn);
				}
				catch(Exception e)
				{
					throw new WCMException("释放数据库连接出现异常",e);
				}
			}
		}
	}
	
	/**
	 * 得到所有状态
	 * @return
	 */
	public static String getAllStatus() {
		// Collects every public static final Integer constant declared in Status into a
		// comma-separated list, for example "1,10". getDeclaredFields does not guarantee any
		// order.
		Field[] fields = Status.class.getDeclaredFields();
		// The instance only serves as the argument to Field.get, which ignores it for static
		// fields.
		Status status = new Status();
		StringBuilder s_Status = new StringBuilder();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
				try {
					if (field.get(status) instanceof Integer) {
						Integer value = (Integer) field.get(status);
						s_Status.append(value + ",");
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		// At least one matching constant must exist, or deleting at index minus one throws.
		s_Status.deleteCharAt(s_Status.length() -1);
		return s_Status.toString();
	}
	
	private static org.apache.lucene.document.Field.Store getStore(boolean store){
		if(store){
			return org.apache.lucene.document.Field.Store.YES;
		}else{
			return org.apache.lucene.document.Field.Store.NO;
		}		
	}
	
	/**
	 * A field that is not indexed is never analysed, whatever the analysed flag says.
	 */
	private static org.apache.lucene.document.Field.Index getAnalyzed(boolean index,boolean analyzed){
		if( !index){
			return org.apache.lucene.document.Field.Index.NO;
		}
		
		if( analyzed){
			return  org.apache.lucene.document.Field.Index.ANALYZED;
		}
		return org.apache.lucene.document.Field.Index.NOT_ANALYZED;
	}
	
	/**
	 * Builds one Lucene field from a configured field description. A null value, or a CDBText with
	 * null text, yields null so that field2Doc skips it.
	 */
	private static Fieldable getIndexField(TableFieldDesc tableFieldDesc,Object value){
		if(value == null){
			return null;
		}
		Fieldable fieldAble = null;
		String v;
		boolean analyzed= tableFieldDesc.isAnalyzed();
		boolean store = tableFieldDesc.isStore();
		String tpye = tableFieldDesc.getType();
		String key = tableFieldDesc.getKey();
		boolean index = tableFieldDesc.isIndex();
		// For "long" the value must be a Long, which readData produces for integer columns. The
		// field is always indexed numerically, so the index and analysed flags are not consulted.
		if("long".equalsIgnoreCase(tpye)){
			NumericField numericField = new NumericField(key,getStore(store),true);
			Long v1 = (Long)value;
			numericField.setLongValue(v1);
			fieldAble = numericField;
		}else if("date".equalsIgnoreCase(tpye)){
			CMyDateTime date = (CMyDateTime)value;
			long time = date.getTimeInMillis();
			NumericField numericField = new NumericField(key,getStore(store),true);
			numericField.setLongValue(time);
			fieldAble = numericField;
		}else{
			// Values other than Long, String or CDBText, such as Double, are indexed by their
			// string form.
			v = "";
			if(value instanceof Long){
				Long temp = (Long)value;
				v = temp.toString();
			}else if(value instanceof String){
				v = (String)value;
			}else if(value instanceof CDBText){
				CDBText text = (CDBText)value;
				v = text.getText();
				if(v==null)
					return null;
			}else{
				v = String.valueOf(value);
			}
			fieldAble= new org.apache.lucene.document.Field(key, v,getStore(store),getAnalyzed(index,analyzed));
		}
		return fieldAble;
	}
	
	
	/**
	 * Builds a fresh Lucene document from every field in the configuration's combined map. Each
	 * IndexField property is looked up by the map key, and the Lucene field is named by the
	 * description's key.
	 */
	public static org.apache.lucene.document.Document field2Doc(IndexField indexField){
		org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
		Map<String,TableFieldDesc> tableFieldMap = LuceneContext.getInstance().getIndexConfig().getAllFieldMap();
		Set<Map.Entry<String, TableFieldDesc>> set = tableFieldMap.entrySet();
		Iterator<Map.Entry<String, TableFieldDesc>> it = set.iterator();
		while(it.hasNext()){
			Map.Entry<String, TableFieldDesc> entry = it.next();
			Object object = indexField.getProperty(entry.getKey());
			TableFieldDesc tableFieldDesc = entry.getValue();
			Fieldable field = getIndexField(tableFieldDesc,object);
			if(field != null){
				doc.add(field);
			}
		}
		return doc;
	}

	/**
	 * obj must be a Document, because the cast fails for any other BaseObj. Index failures are
	 * printed and not thrown.
	 */
	public static void makeIndex(BaseObj obj, int operType){
		IndexMrg indeMrg = new IndexMrg();
		Document document = (Document)obj;
		IndexField indexField = IndexUtil.doc2IndexField(document);
		try {
			if (operType == INDEX_ADD) {
				indeMrg.addIndex(indexField, true,operType);
			} else if (operType == INDEX_DEL) {
				indeMrg.deleteIndex(indexField.getId(), true,operType);
			} else {
				indeMrg.updateIndex(indexField, true,operType);
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The objects are filled in the order document, channel, channel-document. If a field name is
	 * configured for more than one table, the ChnlDoc value is set last.
	 */
	public static IndexField chnlDoc2Field(ChnlDoc chnlDoc){
		if(chnlDoc == null){
			return null;
		}
		try{
			Channel channel = chnlDoc.getChannel();
			Document document = chnlDoc.getDocument();
			IndexField indexField = new IndexField();
			fillIndexField(indexField,document);
			fillIndexField(indexField,channel);
			fillIndexField(indexField,chnlDoc);
			return indexField;
		}catch(WCMException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies every column of the current row into an IndexField, named by its upper-cased column
	 * label. SQL errors give code 40, CMyException gives 1 and any other exception gives 0.
	 */
	public static IndexField readData(ResultSet _rsData, ResultSetMetaData _rsmdData)throws WCMException
	{ 
		try{
			if(_rsData == null)
				return null;

			Object objValue = null;

			ResultSetMetaData rsmdData = (_rsmdData != null) ? _rsmdData : 
				_rsData.getMetaData();

			IndexField indexField = new IndexField();

			int nColCount = rsmdData.getColumnCount();
			for (int i = 1; i <= nColCount; i++) {
				// Upper-casing lets property lookups ignore the case a database uses for labels.
				String sFieldName = rsmdData.getColumnLabel(i).toUpperCase();

				objValue = null;

				switch (rsmdData.getColumnType(i)) {
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.TINYINT:
				case Types.SMALLINT:
					long lValue = _rsData.getLong(i);
					if (!_rsData.wasNull()) {
						objValue = new Long(lValue);
					}
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// A scale of zero or less means a whole number. For example, NUMERIC(10,0)
					// holding 42 becomes Long 42, while NUMERIC(10,2) holding 3.50 becomes Double
					// 3.5.
					if (rsmdData.getScale(i) <= 0) {
						lValue = _rsData.getLong(i);
						if (!_rsData.wasNull()) {
							objValue = new Long(lValue);
						}
					} else {
						Double dValue = new Double(_rsData.getDouble(i));
						if (!_rsData.wasNull()) {
							objValue = dValue;
						}
					}
					break;
				case Types.DOUBLE:
					double dValue = _rsData.getDouble(i);
					if (!_rsData.wasNull()) {
						objValue = new Double(dValue);
					}
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				{
					objValue = new CMyDateTime();
					((CMyDateTime)objValue).setDateTimeWithRs(_rsData, i);
				}
				break;
				// -1 is Types.LONGVARCHAR. Like CLOB, it is read into a CDBText built for the
				// running database type.
				case Types.CLOB:
				case -1:
				{
					objValue =  new CDBText(getDBManager().getDBType());
					((CDBText)objValue).readFromRs(_rsData, i);
				}
				break;
				case Types.VARCHAR:
					objValue = _rsData.getString(i);
					break;
				default:
					objValue = _rsData.getObject(i);
				}

				// SQL NULLs from the checked branches leave the property absent instead of storing
				// null.
				if (objValue != null) {
					indexField.setProperty(sFieldName, objValue);
				}
			}
			return indexField;
		} catch (SQLException ex) {
			throw new WCMException(40, I18NMessage.get(ViewDocument.class,
					"ViewDocument.label15","从数据库中读取对象信息时出错（")+
					IndexUtil.class.getName() + ".readChnlDocPropertyFromRs).", ex);
		} catch (CMyException ex) {
			throw new WCMException(1, I18NMessage.get(
					ViewDocument.class,"ViewDocument.label15","从数据库中读取对象信息时出错（")+
					IndexUtil.class.getName() + ".readChnlDocPropertyFromRs).", ex);
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(
					ViewDocument.class,"ViewDocument.label15","从数据库中读取对象信息时出错（")+
					IndexUtil.class.getName() + ".readChnlDocPropertyFromRs).", ex);
		}
	}
	/**
	 * Copies the fields configured for WCMCHANNEL, WCMCHNLDOC or WCMDOCUMENT from the matching
	 * object type. Any other CMSObj adds nothing. The matching table must be present in the
	 * configuration map, or map.get returns null.
	 */
	public static void fillIndexField(IndexField indexField,CMSObj cmsObj){
		Map<String,TableDesc> map = LuceneContext.getInstance().getIndexConfig().getTableDescMap();
		if(cmsObj instanceof Channel){
			Channel channel = (Channel)cmsObj;
			List<TableFieldDesc> list = map.get("WCMCHANNEL").getTableFieldDescList();
			for(int i=0; i < list.size();i++){
				TableFieldDesc tableFieldDesc = list.get(i);
				String name = tableFieldDesc.getFieldName();
				indexField.setProperty(name, channel.getProperty(name));
			}
		}else if(cmsObj instanceof ChnlDoc){
			ChnlDoc chnlDoc = (ChnlDoc)cmsObj;
			List<TableFieldDesc> list = map.get("WCMCHNLDOC").getTableFieldDescList();
			for(int i=0; i < list.size();i++){
				TableFieldDesc tableFieldDesc = list.get(i);
				String name = tableFieldDesc.getFieldName();
				indexField.setProperty(name, chnlDoc.getProperty(name));
			}
		}else if(cmsObj instanceof Document){
			Document document = (Document)cmsObj;
			List<TableFieldDesc> list = map.get("WCMDOCUMENT").getTableFieldDescList();
			for(int i=0; i < list.size();i++){
				TableFieldDesc tableFieldDesc = list.get(i);
				String name = tableFieldDesc.getFieldName();
				indexField.setProperty(name, document.getProperty(name));
			}
		}
	}
	private static DBManager getDBManager()
	{
		DBManager currDBManager = DBManager.getDBManager();
		// An Error is thrown instead of an exception when the manager is missing or not started,
		// so readData's exception handlers do not catch it.
		if(currDBManager == null || !currDBManager.isStarted())
			throw new java.lang.Error(I18NMessage.get(BaseObj.class,"BaseObj.label42","数据库没有正常启动！"));
		return currDBManager;
	}
}
