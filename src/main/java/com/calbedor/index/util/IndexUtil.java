/*
 * Builds full-text index entries for documents and channel-document links, and hands them to
 * IndexMrg for adding, updating or deleting. On the listener path, makeIndexForListener assembles
 * a SQL query from the shared index configuration held by LuceneContext. It reads each result row
 * into an IndexField with readData and dispatches on the operation code. field2Doc later turns an
 * IndexField into a Lucene Document by matching its properties against the configured fields and
 * converting each value with getIndexField. The object path fills an IndexField from loaded
 * Document, Channel and ChnlDoc objects instead of SQL, again limited to the configured fields.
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
import com.calbedor.infra.util.CMyString;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;

/**
 * 
 * @Description  生成索引工具类
 */
public class IndexUtil
{
    /**
     * The make* methods compare against these codes; any value other than INDEX_ADD or INDEX_DEL
     * is treated as an update.
     */
    public static int INDEX_ADD = 1;// 添加索引，对应文档发布操作
    
    public static int INDEX_UPD = 2;// 更新索引，对应文档修改操作

    public static int INDEX_DEL = 3;// 删除索引，对应文档删除操作


	/**
	 * 按照文档对象，构造IndexField
	 * 
	 * @param doc
	 * @return
	 */
	public static IndexField doc2IndexField(Document doc) {
		if (doc == null) {
			return null;
		}
		IndexField field = new IndexField();
		// A WCMException from any getter is printed, and the partly filled field is still returned
		// with the remaining setters skipped.
		try {
			field.setId(doc.getId());
			field.setTitle(doc.getTitle());
			field.setContent(doc.getContent());
			field.setCruser(doc.getCrUserName());
			field.setKeyWords(doc.getKeywords());
			field.setCreateDate(doc.getCrTime());
			// The source name is copied only when the document has a source; otherwise docSource
			// stays unset.
			if(doc.getSource()!=null){
				field.setDocSource(doc.getSource().getName());
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}
		return field;
	}

	/**
	 * 为监听器的数据库表添加索引(WCMCHNLDOC)
	 * 
	 * @param obj
	 * @param columnsPara
	 * @param operateType
	 * @throws WCMException
	 */
	public static void makeIndexForListener(Object obj, String columnsPara, int operateType) throws WCMException {
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try {
			// By default the clause selects one ChnlDoc row by RECID, so a ChnlDoc with RECID 15
			// gives WCMCHNLDOC.RECID=15. A String argument replaces the whole clause, letting the
			// caller supply any condition.
			String whereClause = "WCMCHNLDOC.RECID=";
			if (obj instanceof ChnlDoc) {
				ChnlDoc chnldoc = (ChnlDoc) obj;
				whereClause += (chnldoc.getProperty("RECID") + "");
			} else if (obj instanceof String) {
				whereClause = (String) obj;
			}
			StringBuilder from = new StringBuilder();
			StringBuilder select = new StringBuilder();
			StringBuilder where = new StringBuilder();
			where.append(whereClause); // WCMCHNLDOC.RECID=15
			IndexConfig config = LuceneContext.getInstance().getIndexConfig();
			where.append(" AND ");
			// A non-empty columnsPara replaces the configured join condition instead of being
			// added to it.
			if (!CMyString.isEmpty(columnsPara))
				where.append(columnsPara);
			else {
				// 相连表的连接条件
				where.append(config.getRelative());
			}
			// 生成链接条件后的附加条件
			if (!CMyString.isEmpty(config.getWhere())) {
				where.append(" AND ");
				where.append(config.getWhere());
			}
			WCMFilter filter = new WCMFilter();
			List<TableDesc> tables = config.getTableDescList();
			// Every configured table goes into FROM and each of its fields into SELECT as
			// TABLE.FIELD. For example, tables A with fields X and Y plus B with field Z give FROM
			// A,B and SELECT A.X,A.Y,B.Z.
			for (int i = 0; i < tables.size(); i++) {
				TableDesc table = tables.get(i);
				// 构造表名字
				from.append(table.getTableName() + ",");
				// 构造表字段
				List<TableFieldDesc> tableFields = table.getTableFieldDescList();
				for (int j = 0; j < tableFields.size(); j++) {
					TableFieldDesc fieldDesc = tableFields.get(j);
					select.append(table.getTableName() + "." + fieldDesc.getFieldName() + ",");
				}
			}
			// 去掉最后一个逗号
			select.deleteCharAt(select.length() - 1);
			from.deleteCharAt(from.length() - 1);
			filter.setFrom(from.toString());
			filter.setSelect(select.toString());
			filter.setWhere(where.toString());
			String lastFilter = "";
			ResultSetMetaData rsMetaData = null; // 缓存ResultSetMetaData来提高性能
			// With RECID 15, join condition R and extra condition W, the WHERE part becomes
			// WCMCHNLDOC.RECID=15 AND R AND W.
			String sql = filter.toSQL();
			// The connection is handed back through freeConnection in the finally block, after the
			// result set and then the statement are closed.
			conn = DBManager.getDBManager().getConnection();
			pStmt = conn.prepareStatement(sql);
			rs = pStmt.executeQuery();
			IndexMrg indexMgr = new IndexMrg();
			// Each matching row is indexed on its own, so one call touches as many index entries
			// as the query returns rows, and none when nothing matches.
			while (rs.next()) {
				if (rsMetaData == null) {
					// Column metadata is fetched once, from the first row, and reused by readData
					// for every later row.
					rsMetaData = rs.getMetaData();
				}
				IndexField indexField = IndexUtil.readData(rs, rsMetaData);
				if (operateType == IndexUtil.INDEX_ADD) {
					indexMgr.addIndex(indexField, true, operateType);
				} else if (operateType == IndexUtil.INDEX_DEL) {
					// Deletion needs only the record id read from the row, not the other fields.
					indexMgr.deleteIndex(indexField.getRecId(), true, operateType);
				} else {
					// INDEX_UPD and any unknown code both lead to an update.
					indexMgr.updateIndex(indexField, true, operateType);
				}
			}
		} catch (WCMException wcmEx) {
			// Rethrown unchanged so configuration and index errors keep their own code instead of
			// being wrapped as a database error.
			throw wcmEx;
		} catch (SQLException e) {
			// SQL failures are wrapped with code 40 and a message naming the listener class.
			throw new WCMException(40, I18NMessage.get(ViewDocuments.class,
					"ViewDocuments.label2", "\u9884\u5148\u8bfb\u5165\u5c0f\u6570\u636e\u53d1\u751f\u6570\u636e\u5e93\u5f02\u5e38\uff08") + ChnlDocLCListenerForIndex.class.getName()
					+ ".refresh)\uff1a\n", e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					throw new WCMException("\u5173\u95edResultSet\u51fa\u73b0\u5f02\u5e38", e);
				}
			if (pStmt != null) {
				try {
					pStmt.close();
				} catch (Exception e) {
					throw new WCMException("\u5173\u95edPreparedStatement\u51fa\u73b0\u5f02\u5e38", e);
				}
			}
			if (conn != null) {
				try {
					DBManager.getDBManager().freeConnection(conn);
				} catch (Exception e) {
					throw new WCMException("\u91ca\u653e\u6570\u636e\u5e93\u8fde\u63a5\u51fa\u73b0\u5f02\u5e38", e);
				}
			}
		}
	}

	/**
	 * 获取所有的状态值
	 * 
	 * @return
	 */
	public static String getAllStatus() {
		// Collects the value of each public static final Integer field of Status by reflection
		// into a comma-separated list; two such constants 10 and 20 yield "10,20".
		Field[] fields = Status.class.getDeclaredFields();
		// field.get receives an instance here, but reflection ignores the object argument for
		// static fields.
		Status status = new Status();
		StringBuilder stautBuffer = new StringBuilder();
		for (Field field : fields) {
			// Fields that are not public, static and final, or whose value is not an Integer, are
			// left out.
			if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())
					&& Modifier.isPublic(field.getModifiers())) {
				try {
					Object value = field.get(status);
					if (value instanceof Integer) {
						Integer intStatus = (Integer) field.get(status);
						stautBuffer.append(intStatus + ",");
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		// Removing the trailing comma needs at least one value to have been appended.
		stautBuffer.deleteCharAt(stautBuffer.length() - 1);
		return stautBuffer.toString();
	}

	/**
	 * 生成是否存储的索引字段类型
	 * 
	 * @param store
	 * @return
	 */
	private static org.apache.lucene.document.Field.Store getStore(boolean store) {
		return store ? org.apache.lucene.document.Field.Store.YES : org.apache.lucene.document.Field.Store.NO;
	}

	/**
	 * 生成是否分析的索引字段类型
	 * 
	 * @param index
	 * @param analyzed
	 * @return
	 */
	private static org.apache.lucene.document.Field.Index getAnalyzed(boolean index, boolean analyzed) {
		// When the field is not indexed, the analyzed flag is ignored and Index.NO is returned.
		if (!index) { // 无索引
			return org.apache.lucene.document.Field.Index.NO;
		} else { // 有索引
			if (analyzed) { // 是否分析
				return org.apache.lucene.document.Field.Index.ANALYZED;
			} else { // 不分析
				return org.apache.lucene.document.Field.Index.NOT_ANALYZED;
			}
		}
	}

	/**
	 * 根据字段描述和字段值构造索引字段对象<br>
	 * 如果类型为long或date，使用NumericField；如果为其它类型，对应Field
	 * 
	 * @param fieldDesc
	 * @param val
	 * @return
	 */
	private static Fieldable getIndexField(TableFieldDesc fieldDesc, Object val) {
		// A null value yields null, and field2Doc then simply leaves the field out.
		if (val == null) {
			return null;
		}
		Fieldable ff = null;
		NumericField nf = null;
		String strVal = "";
		boolean analyzed = fieldDesc.isAnalyzed();
		boolean store = fieldDesc.isStore();
		String type = fieldDesc.getType();
		String name = fieldDesc.getKey();
		boolean index = fieldDesc.isIndex();
		// Long-typed fields need a Long value, which readData produces for integer and zero-scale
		// numeric columns. The true argument makes the numeric field indexed whatever the index
		// and analyzed flags say.
		if ("long".equalsIgnoreCase(type)) {
			nf = new NumericField(name, getStore(store), true);
			nf.setLongValue(((Long) val).longValue());
			ff = nf;
		} else if ("date".equalsIgnoreCase(type)) {
			// Date-typed fields need a CMyDateTime value, which readData produces for DATE, TIME
			// and TIMESTAMP columns, and they are indexed as a millisecond count.
			long dt = ((CMyDateTime) val).getTimeInMillis();
			nf = new NumericField(name, getStore(store), true);
			nf.setLongValue(dt);
			ff = nf;
		} else {
			// Any value type not listed here, such as Double, is indexed by its string form.
			if (val instanceof Long) { // 页面更改索引字段为编号等
				strVal = ((Long) val).toString();
			} else if (val instanceof String) {
				strVal = (String) val;
			} else if (val instanceof CDBText) {
				strVal = ((CDBText) val).getText();
				// A CDBText with no text is skipped like a null value rather than indexed as an
				// empty string.
				if (strVal == null) { // 空对象
					return null;
				}
			} else {
				strVal = String.valueOf(val);
			}
			// The Lucene field is named by the descriptor's key, not by its column name.
			ff = new org.apache.lucene.document.Field(name, strVal, getStore(store), getAnalyzed(index, analyzed));
		}
		return ff;
	}

	/**
	 * 将IndexField转换为org.apache.lucene.document.Document
	 * 
	 * @param indexField
	 * @return
	 */
	public static org.apache.lucene.document.Document field2Doc(IndexField indexField) {
		org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
		// Only properties named in the configured field map are converted; any other property of
		// the IndexField is not indexed, and a configured name with no value adds no field.
		Map<String, TableFieldDesc> outPutFields = LuceneContext.getInstance().getIndexConfig().getAllFieldMap();
		Set<Map.Entry<String, TableFieldDesc>> entrys = outPutFields.entrySet();
		for (Map.Entry<String, TableFieldDesc> entry : entrys) {
			String propName = entry.getKey();// 字段名
			Object val = indexField.getProperty(propName);
			Fieldable ff = getIndexField(entry.getValue(), val);
			if (ff != null) {
				doc.add(ff);
			}
		}
		return doc;
	}

	/**
	 * 按操作类型为文档添加、删除或更新索引
	 * 
	 * @param obj
	 * @param type
	 */
	public static void makeIndex(BaseObj obj, int type) {
		// obj must be a Document; any other BaseObj type fails the cast with ClassCastException.
		IndexMrg indexMgr = new IndexMrg();
		IndexField indexField = IndexUtil.doc2IndexField((com.calbedor.components.wcm.content.persistent.Document) obj);
		try {
			// Same dispatch as makeIndexForListener, but deletion uses the document id instead of
			// a record id. A WCMException is printed rather than thrown, so the caller is not told
			// of a failure.
			if (type == IndexUtil.INDEX_ADD) {
				indexMgr.addIndex(indexField, true, type);
			} else if (type == IndexUtil.INDEX_DEL) {
				indexMgr.deleteIndex(indexField.getId(), true, type);
			} else {
				indexMgr.updateIndex(indexField, true, type);
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}

	public static IndexField chnlDoc2Field(ChnlDoc chnlDoc) {
		if (chnlDoc == null) {
			return null;
		}
		try {
			// A WCMException here or while filling is printed and null is returned, the same
			// result as for a null argument.
			Channel channel = chnlDoc.getChannel();
			Document doc = chnlDoc.getDocument();
			IndexField indexField = new IndexField();
			// The three fills read separate configured tables, WCMDOCUMENT, WCMCHANNEL and
			// WCMCHNLDOC, which the configuration must define.
			fillIndexField(indexField, doc); // 填充Document表
			fillIndexField(indexField, channel); // 填充Channel表
			fillIndexField(indexField, chnlDoc); // 填充ChnlDoc表
			return indexField;
		} catch (WCMException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static DBManager getDBManager() {
		DBManager manager = DBManager.getDBManager();
		// A missing or unstarted manager raises an Error rather than a WCMException, so it escapes
		// readData's catch blocks, none of which catch Error.
		if ((manager == null) || (!manager.isStarted()))
			throw new Error(I18NMessage.get(BaseObj.class, "BaseObj.label42", "\u6570\u636e\u5e93\u6ca1\u6709\u6b63\u5e38\u542f\u52a8\uff01"));
		return manager;
	}

	/**
	 * 从resultset中读取当前行的字段，构造IndexField
	 * 
	 * @param rs
	 *            要读取的resultset
	 * @param rsMeta
	 *            缓存的ResultSetMetaData，为null时从rs中获取
	 * @return IndexField对象
	 */
	public static IndexField readData(ResultSet rs, ResultSetMetaData rsMeta) throws WCMException {
		try {
			// 如果没有数据从数据库中读出来则返回NULL
			if (rs == null) {
				return null;
			}

			// Passing null makes each call fetch the metadata from rs again.
			ResultSetMetaData meta = rsMeta != null ? rsMeta : rs.getMetaData();
			IndexField indexField = new IndexField();

			// 获取所有字段名
			int count = meta.getColumnCount();
			for (int i = 1; i <= count; ++i) {
				// Labels are upper-cased, so a column aliased recid is stored as property RECID.
				String propName = meta.getColumnLabel(i).toUpperCase();// 字段名
				Object propVal = null;// 字段值

				switch (meta.getColumnType(i)) {
				/*****************************************************************/
				/** 数字类型 */
				/*****************************************************************/
				// 整数类型统一转换为Long
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					// getLong returns 0 for SQL NULL, so wasNull is needed to tell a NULL from a
					// real 0; a NULL leaves propVal null and the property unset.
					long lvalue = rs.getLong(i);
					if (!rs.wasNull()) {
						propVal = new Long(lvalue);// 如果值为NULL，就设置为NULL(为null)
					}
					break;

				/*****************************************************************/
				/** 字符串类型 */
				/*****************************************************************/
				// 长字符串型（MYSql - TEXT）
				case Types.LONGVARCHAR:
				// CLOB and long text columns are read through CDBText with the database type,
				// which needs a started DBManager.
				case Types.CLOB: // 特殊类型的大对象
					// 处理text大字符串， 为处理数据库的兼容性，统一采用CDBText类
					propVal = new CDBText(getDBManager().getDBType());
					((CDBText) propVal).readFromRs(rs, i);
					break;

				case Types.NUMERIC:
				case Types.DECIMAL:
					// Scale decides the Java type: NUMERIC(10,0) becomes a Long and NUMERIC(10,2)
					// a Double; a negative scale also maps to Long.
					if (meta.getScale(i) <= 0) { // 小数点位数为0，则保存为整形
						lvalue = rs.getLong(i);
						if (!rs.wasNull()) {
							propVal = new Long(lvalue);// 如果值为NULL，就设置为NULL(为null)
						}
					} else { // 其它的保存为浮点型
						Double dvalue = new Double(rs.getDouble(i));
						if (!rs.wasNull()) {
							propVal = dvalue;// 如果值为NULL，就设置为NULL(为null)
						}
					}
					break;
				case Types.DOUBLE:
					double dvalue = rs.getDouble(i);
					if (!rs.wasNull()) {
						propVal = new Double(dvalue);
					}
					break;

				// 如果是字符串类型
				case Types.VARCHAR:
					// A NULL VARCHAR gives null, which the check below skips.
					propVal = rs.getString(i);
					break;

				/*****************************************************************/
				/** 日期类型 */
				/*****************************************************************/
				// 如果是日期类型
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					// Date and time columns become CMyDateTime, the type that getIndexField
					// expects for date fields.
					propVal = new CMyDateTime();
					((CMyDateTime) propVal).setDateTimeWithRs(rs, i);
					break;

				/*****************************************************************/
				/** 未处理的类型：转换为对象，采用默认方式 */
				/*****************************************************************/
				default:// 其它类型，采用默认方式
					// Other column types are stored as the driver returns them, and
					// getIndexField's string branch later converts them with String.valueOf.
					propVal = rs.getObject(i);
					break;
				}

				// 如果对像对于一个字段值，那么就把此值设进去
				if (propVal != null) {
					// Null values are never set, so a column with no value is absent from the
					// IndexField.
					indexField.setProperty(propName, propVal);
				}
			}
			return indexField;
		} catch (SQLException sqlEx) {
			// SQL errors get code 40, CMyException gets code 1 and anything else gets code 0, each
			// with the same message.
			throw new WCMException(40, I18NMessage.get(ViewDocument.class,
					"ViewDocument.label15", "\u4ece\u6570\u636e\u5e93\u4e2d\u8bfb\u53d6\u5bf9\u8c61\u4fe1\u606f\u65f6\u51fa\u9519\uff08") + IndexUtil.class.getName()
					+ ".readChnlDocPropertyFromRs).", sqlEx);
		} catch (CMyException ccEx) {
			throw new WCMException(1, I18NMessage.get(ViewDocument.class,
					"ViewDocument.label15", "\u4ece\u6570\u636e\u5e93\u4e2d\u8bfb\u53d6\u5bf9\u8c61\u4fe1\u606f\u65f6\u51fa\u9519\uff08") + IndexUtil.class.getName()
					+ ".readChnlDocPropertyFromRs).", ccEx);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(ViewDocument.class,
					"ViewDocument.label15", "\u4ece\u6570\u636e\u5e93\u4e2d\u8bfb\u53d6\u5bf9\u8c61\u4fe1\u606f\u65f6\u51fa\u9519\uff08") + IndexUtil.class.getName()
					+ ".readChnlDocPropertyFromRs).", e);
		}
	}

	/**
	 * 填充IndexField表，CMSObj是那些使用参数表来获取数据的对象表<br>
	 * 说明： <br>
	 * 1.填充的字段是那些在配置中定义过的字段，没有定义过的字段就不再这里填充<br>
	 * <br>
	 * 
	 * @param indexField
	 *            被填充的IndexField
	 * @param cmsObj
	 *            数据来源（Channel、ChnlDoc或Document）
	 */
	public static void fillIndexField(IndexField indexField, CMSObj cmsObj) {
		// 填充数据的字段要与配置中定义的一致
		Map<String, TableDesc> tableMap = LuceneContext.getInstance().getIndexConfig().getTableDescMap();
		// Each branch copies exactly the fields the configuration lists for that object's table,
		// reading them as properties of the object; any other CMSObj type adds nothing.
		if (cmsObj instanceof Channel) {
			Channel channel = (Channel) cmsObj;
			// The configuration must contain WCMCHANNEL; a missing entry leaves tableDesc null
			// here.
			TableDesc tableDesc = tableMap.get("WCMCHANNEL");
			List<TableFieldDesc> fileds = tableDesc.getTableFieldDescList();
			for (int i = 0; i < fileds.size(); i++) {
				String fieldName = fileds.get(i).getFieldName();
				indexField.setProperty(fieldName, channel.getProperty(fieldName));
			}
		} else if (cmsObj instanceof ChnlDoc) {
			ChnlDoc chnlDoc = (ChnlDoc) cmsObj;
			TableDesc tableDesc = tableMap.get("WCMCHNLDOC");
			List<TableFieldDesc> fileds = tableDesc.getTableFieldDescList();
			for (int i = 0; i < fileds.size(); i++) {
				String fieldName = fileds.get(i).getFieldName();
				indexField.setProperty(fieldName, chnlDoc.getProperty(fieldName));
			}
		} else if (cmsObj instanceof Document) {
			Document doc = (Document) cmsObj;
			TableDesc tableDesc = tableMap.get("WCMDOCUMENT");
			List<TableFieldDesc> fileds = tableDesc.getTableFieldDescList();
			for (int i = 0; i < fileds.size(); i++) {
				String fieldName = fileds.get(i).getFieldName();
				indexField.setProperty(fieldName, doc.getProperty(fieldName));
			}
		}
	}
}
