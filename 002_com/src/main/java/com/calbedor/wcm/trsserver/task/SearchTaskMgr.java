/*
 * Provisions and tears down the three resources behind a SearchTask, then persists the task. The
 * three resources are a database view built from the task's fields, FROM and WHERE, a TRS database
 * with one column per view column, and a gateway task that links the two. saveTask runs the steps
 * in a fixed order: pick a free view name (new tasks only), create the view, build the TRS
 * database from that view's columns, create the gateway task and store its name, and only then
 * save. deleteTask removes the resources in reverse order. In edit mode, pending property values
 * such as FIELDS and TRSERVERID drive the rebuild, and each old view, TRS database and gateway
 * task is dropped before it is recreated. The class holds no state; each call opens its own
 * database, TRS or gateway connection.
 */
package com.calbedor.wcm.trsserver.task;

import com.eprobiti.trs.TRSConnection;
import com.eprobiti.trs.TRSDataBase;
import com.eprobiti.trs.TRSDataBaseColumn;
import com.eprobiti.trs.TRSException;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gateway.client.GWConnection;
import com.calbedor.gateway.client.GWManager;
import com.calbedor.gateway.client.GWTaskStatus;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.ConnectPasswordEncrypter;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.wcm.trsserver.task.persistent.SearchTask;
import com.calbedor.wcm.trsserver.task.persistent.SearchTasks;
import com.calbedor.wcm.trsserver.task.persistent.TRSGateway;
import com.calbedor.wcm.trsserver.task.persistent.TRSServer;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * SearchTask的控制类<br>
 * 所有SearchTask的操作, 都在这个类里完成;
 */
public class SearchTaskMgr implements ISearchTaskMgr {
	//--构造方法
	/**
	 * 缺省的构造方法
	 */
	public SearchTaskMgr() {
	}
	
	//--ISearchTaskMgr--
	/**
	 * 从数据库中, 查询SearchTask
	 * @param _filter 本次查询的条件(为null的话, 不设置查询条件, 也就是查询所有的SearchTask)
	 * @return 满足查询条件的SearchTasks
	 */
	public SearchTasks queryTasks(WCMFilter _filter) throws WCMException {		
		return SearchTasks.openWCMObjs(null, _filter);
	}
	
	
	/**
	 * <ol>
	 * 	<li>判断_oSearchTask.ViewName在数据库中是否不唯一, 如果不唯一将修改ViewName(按序重新产生一个新的ViewName)</li>
	 * 	<li>调用createViewOnDB方法, 创建查询需要的视图</li>
	 * 	<li>调用createTableOnTRSServer方法, 在TRSServer上面创建相应的表及字段</li>
	 * 	<li>调用createTaskOnGateway方法, 在TRSGateway上面穿件相应的任务</li>
	 * 	<li>将SearchTask保存到数据库中</li>
	 * </ol>
	 * @param _oCurrUser 当前获取操作权限
	 * @param _oSearchTask 即将保存的SearchTask
	 * @return 保存到数据库后, 新的SearchTask 
	 */
	public SearchTask saveTask(User _oCurrUser, SearchTask _oSearchTask) throws WCMException {
		// Trimmed copy used only for the comparison below; the task's own name changes only when a
		// different name is picked.
		String sCurrViewName = _oSearchTask.getViewName().trim();
		//① 判断_oSearchTask.ViewName在数据库中是否不唯一, 如果不唯一将修改ViewName(按序重新产生一个新的ViewName)
		String sNewViewName = createDBViewNameNotUsed(_oSearchTask.getViewType(), sCurrViewName);
		if (! sNewViewName.equalsIgnoreCase(sCurrViewName)) {
			// The comparison ignores case, so a name differing only in case is left alone. Only a
			// new task is renamed; in edit mode the stored name is kept, so the view, TRS database
			// and gateway task are rebuilt under the same name.
			if (_oSearchTask.isAddMode()) _oSearchTask.setViewName(sNewViewName);
		}
		//② 调用createViewOnDB方法, 创建查询需要的视图
		createViewOnDB(_oSearchTask);
		
		//③ 调用createTableOnTRSServer方法, 在TRSServer上面创建相应的表及字段
		createTableOnTRSServerFrom(_oSearchTask);
		
		//④ 调用createTaskOnGateway方法, 在TRSGateway上面穿件相应的任务
		String sGatewayTaskName = createTaskOnGateway(_oSearchTask);
		// The gateway-assigned name is kept on the task so queryTaskStatus and deleteTaskOnGateway
		// can address it later. In edit mode, createTaskOnGateway has already deleted the task
		// under the old stored name.
		_oSearchTask.setTRSGWTaskName(sGatewayTaskName);
		
		//⑤ 将SearchTask保存到数据库中
		_oSearchTask.save(_oCurrUser);
		// Saving is the last step, so an exception from any earlier step leaves the task unsaved.
		return _oSearchTask;
	}
	
	/**
	 * <ol>
	 * 	<li>调用createDBViewSQL方法, 产生创建视图SQL</li>
	 * 	<li>创建数据库连接, 调用sqlExecuteUpdate执行该SQL</li>
	 * </ol>
	 * @param _oSearchTask 即将创建视图的SearchTask
	 */
	public void createViewOnDB(SearchTask _oSearchTask) throws WCMException {
		//① 调用createDBViewSQL方法, 产生创建视图SQL
		String sSQL = createDBViewSQL(_oSearchTask);
		
		//② 创建数据库连接, 调用sqlExecuteUpdate执行该SQL
		DBManager dbManager = DBManager.getDBManager();
		// In edit mode createDBViewSQL has already dropped the old view, so this runs a plain
		// create view.
		dbManager.sqlExecuteUpdate(sSQL);		
	}
	/**
	 * 本次只是将_oSearchTask对应的视图在数据库中删除
	 */
	public void deleteViewOnDB(SearchTask _oSearchTask) throws WCMException {
		//① 得到删除SQL
		String sSQL = "drop view " + _oSearchTask.getViewName();
		
		// Called by deleteTask as its last step, after the gateway task and TRS database are
		// removed.
		DBManager dbManager = DBManager.getDBManager();
		dbManager.sqlExecuteUpdate(sSQL);
	}

	/**
	 * 连接TRSGateway, 查询SearchTask对应任务的运行状态
	 * @param _oSearchTask
	 * @return 任务正在运行返回2, 否则返回3
	 * @throws WCMException
	 */
	public int queryTaskStatus(SearchTask _oSearchTask) throws WCMException {
		// Gateway address and credentials come from the task's gateway; the same four connection
		// properties are built in createTaskOnGateway and deleteTaskOnGateway.
		TRSGateway gateway = _oSearchTask.getTRSGateway();
		try{
			Properties properties = new Properties();
			properties.setProperty("property_gw_host", 	gateway.getIP());    
			properties.setProperty("property_gw_port", 	String.valueOf(gateway.getPort()));   
			properties.setProperty("property_gw_username", gateway.getUserName());
			properties.setProperty("property_gw_password", gateway.getPassword()); 
			
			GWConnection gwconnection = GWManager.getConnection(properties);
			// Looks the task up by the gateway name that saveTask stored.
			GWTaskStatus status = gwconnection.getTaskStatus(_oSearchTask.getTRSGWTaskName());
			
			// A running task yields 2; any other status yields 3.
			return status.isRunning()? 2: 3;
		}catch(Exception e) {
			// Every failure, including the status lookup itself, is wrapped with the same
			// connection-failure message.
			throw new WCMException("创建Gateway连接失败！", e);
		}		
	}
	
	/**
	 * <ol>
	 * <li>调用deleteTaskOnGateway方法, 在Gateway服务器上面删除Task</li>
	 * <li>调用deleteTableOnTRSServerFrom方法, 把TRS中关于此数据源的所有东西都删除</li>
	 * <li>调用deleteViewOnDB方法, 把数据库中关于此数据源的view删除</li>
	 * </ol>
	 * @param _oSearchTask
	 * @return
	 * @throws WCMException
	 */
	public boolean deleteTask(SearchTask _oSearchTask) throws WCMException {
		// Removal runs in reverse order of creation. An exception at any step stops the remaining
		// steps and propagates, so true is returned only when all three succeed.
		deleteTaskOnGateway(_oSearchTask);
		deleteTableOnTRSServerFrom(_oSearchTask);
		deleteViewOnDB(_oSearchTask);
		return true;
	}

	
	
	//--辅助方法, 设计成为其它类也能使用
	/**
	 * 根据给定的SearchTask, 获得其对应的数据库视图建立的SQL<br>
	 * 如果是修改, 会先将原来的视图删除
	 * @param _oSearchTask 即将创建视图的SearchTask
	 * @return 创建视图的SQL
	 */
	public String createDBViewSQL(SearchTask _oSearchTask) throws WCMException {
		//检索字段SQL拼装
		String sSearchFields = null;
		// When an existing task has a changed FIELDS value, the pending new value is used, so the
		// rebuilt view reflects the edit before the task is saved.
		if (! _oSearchTask.isAddMode() && _oSearchTask.isChangeProperty("FIELDS")) {
			sSearchFields = _oSearchTask.getNewPropertyAsString("FIELDS");
		} else {
			sSearchFields = _oSearchTask.getFields();
		}
		// Example: "a, ,b" splits into "a", " ", "b"; the blank entry is skipped, giving "a,b".
		String[] pSearchFields = sSearchFields.split(",");
		StringBuffer sbSelect = new StringBuffer(sSearchFields.length() + 100);
		for(int i=0; i<pSearchFields.length; i++) {
			String sSearchField = pSearchFields[i];
			sSearchField = sSearchField.trim();
			if (sSearchField.length() == 0) continue;
			
			// When the main table is wcmchnldoc (compared without case), fields go in as written;
			// for any other table, each field may be replaced by a logic-field expression.
			if (! _oSearchTask.getMainTableName().equalsIgnoreCase("wcmchnldoc")) {
				sbSelect.append(createSelectExpress(sSearchField));
			} else {
				sbSelect.append(sSearchField);
			}
			sbSelect.append(",");
		}
		// Removes the comma appended after the last field.
		sbSelect.setLength(sbSelect.length()-1);
		
		String sSQL = "create";
		// Side effect: for an existing task the current view is dropped here, before the caller
		// executes the returned create statement.
		if (! _oSearchTask.isAddMode()) {
			String sTemp = "drop view " + _oSearchTask.getViewName();
			DBManager dbManager = DBManager.getDBManager();
			dbManager.sqlExecuteUpdate(sTemp);
		}
		// Example result: create view V as select a,b from T where x=1, with FROM and WHERE taken
		// verbatim from the task.
		sSQL += " view "+_oSearchTask.getViewName()+" as \n"+
					"select  "+sbSelect+"\n"+
						" from "+_oSearchTask.getFrom()+"\n"+
							" where "+_oSearchTask.getWhere();
		return sSQL;
	}
	
	/**
	 * 取得一个未被SearchTask和数据库使用的视图名, 已被使用时在名字后追加序号重试
	 * @param _nViewType 视图类型
	 * @param _sCurrViewName 期望使用的视图名
	 * @return 可用的视图名
	 * @throws WCMException
	 */
	public String createDBViewNameNotUsed(int _nViewType, String _sCurrViewName) throws WCMException {
		String sViewNamePre = _sCurrViewName;
		DBManager dbManager = DBManager.getDBManager();
		String sViewName = sViewNamePre;
		// Suffixes start at 2 because nCount is incremented before each check, so for "V" the
		// candidates are V, V2, V3 and so on.
		int nCount = 1;
		while(true) {
			nCount++;
			// Matches existing SearchTasks whose TName equals the candidate.
			WCMFilter filter = new WCMFilter("", "TName=?", "");
			filter.addSearchValues(sViewName);
			
			SearchTasks tasks = SearchTasks.openWCMObjs(null, filter);
			if (tasks.isEmpty()) {
				//查询表数据, 如果查询这个表根本不存在的话,
				//说明这个sViewName就没有被使用, 可以安全使用, 返回
				try {
					// A name is free only when no SearchTask uses it and this probe query fails;
					// any exception from the probe counts as the object not existing.
					dbManager.sqlExecuteIntQuery("select 1 from " + sViewName);
					//查询成功, 说明这个sViewName已经被使用, 进行下次尝试
				} catch(Exception _e) {
					//不做处理., 说明这个sViewName没有使用.
					return sViewName;
				}
			}
			sViewName = sViewNamePre + nCount;
		}
	}
		
	/**
	 * 根据_sFieldName构造创建视图的Select表达式<br>
	 * 如果是例外字段, 返回LOGIC_FIELD_SELECT_EXPRESS中相应的表达式, 否则返回_sFieldName本身
	 * @param _sFieldName 查询字段资源标识(参照SearchTask.FIELDS的描述)
	 */
	public final static String createSelectExpress(String _sFieldName) {
		// The trimmed name is used only for matching; an unmatched name is returned untrimmed.
		String sFieldName = _sFieldName.trim();
		//例外字段
		for(int i=0; i<SearchTaskConstants.LOGIC_FIELDS.length; i++) {
			// LOGIC_FIELDS and LOGIC_FIELD_SELECT_EXPRESS act as parallel arrays: a
			// case-insensitive match at index i returns the expression at the same index.
			if (SearchTaskConstants.LOGIC_FIELDS[i].equalsIgnoreCase(sFieldName)) {
				return SearchTaskConstants.LOGIC_FIELD_SELECT_EXPRESS[i];
			}
		}
		
		return _sFieldName;
	}
		
	/**
	 * 在gateway服务上面创建其他调用需要的任务<br>
	 * <ol>
	 * 	<li>如果是修改, 则先将原来的任务删除.</li>
	 * 	<li>创建一个新的任务</li>
	 * </ol>
	 * 
	 * @param _oSearchTask 根据将要保存的SearchTask创建或更新任务
	 * @return 任务名
	 * @throws WCMException 创建或更新过程中的所有异常
	 */
	public String createTaskOnGateway(SearchTask _oSearchTask) throws WCMException {
		//创建数据库连接配置对象
		DBConnectionConfig dbConfig = DBManager.getDBManager().getDBConnConfig();
		// TRS connection details for the gateway task come from the task's current TRS server.
		TRSServer oTRSServerConfig = _oSearchTask.getTRSServer();
		
		TRSGateway gateway = _oSearchTask.getTRSGateway();
		try{
			Properties properties = new Properties();
			properties.setProperty("property_gw_host", 	gateway.getIP());    
			properties.setProperty("property_gw_port", 	String.valueOf(gateway.getPort()));   
			properties.setProperty("property_gw_username", gateway.getUserName());
			properties.setProperty("property_gw_password", gateway.getPassword()); 
			GWConnection gwconnection =null;
			gwconnection = GWManager.getConnection(properties);
			Properties taskProperties = new Properties();
			
			// Database settings come from DBManager's connection config, and the stored password
			// is decrypted before it is passed to the gateway.
			taskProperties.put("property_rdb_url", dbConfig.getConnectionURL());
			taskProperties.put("property_product_name","wcm");  
			taskProperties.put("property_rdb_username", dbConfig.getConnectionUser());   
			taskProperties.put("property_rdb_password", ConnectPasswordEncrypter.deEncrypt(dbConfig.getConnectionPassword()));   
			taskProperties.put("property_rdb_viewname", _oSearchTask.getViewName());   
			taskProperties.put("property_rdb_view_primarykey", _oSearchTask.getViewIDName() ); 
			taskProperties.put("property_rdb_tablename", _oSearchTask.getMainTableName()); 
			taskProperties.put("property_rdb_primarykey",_oSearchTask.getMainIDName()); 
			
			//TRS
			taskProperties.put("property_trs_host",oTRSServerConfig.getIP());   //trs server的地址
			taskProperties.put("property_trs_port", String.valueOf(oTRSServerConfig.getPort()));  //trs server的端口号     
			taskProperties.put("property_trs_username", oTRSServerConfig.getUserName());  //trs server用户名  
			
			taskProperties.put("property_trs_password", oTRSServerConfig.getPassword());  //trs server用户密码  
			// The TRS database name equals the view name, matching the database built in
			// createTableOnTRSServerFrom.
			taskProperties.put("property_trs_database", _oSearchTask.getViewName());
			// Passed empty to createTask, so no field mappings are supplied.
			Map fieldsMap = new HashMap();
			//如果是修改, 先将原来的删除
			if (! _oSearchTask.isAddMode()) {
		        // Edit mode deletes the task under the previously stored gateway name before
		        // creating its replacement.
		        String sGWName = _oSearchTask.getTRSGWTaskName();
			    gwconnection.deleteTask(sGWName);
			}
					
			//产生新的任务
			String taskname = gwconnection.createTask(taskProperties, fieldsMap);
			// The returned name is stored on the task by saveTask whether or not it is null.
			if (taskname != null) {
				System.out.println("创建任务："+taskname);
			}
			return taskname;
		}catch(Exception e) {
			// Any failure, from decrypting the password through connecting to creating the task,
			// is wrapped with the same message.
			throw new WCMException("创建Gateway连接失败！", e);
		}		
	}
	
	/**
	 * 对应的gateway上面删除任务
	 * @param _oSearchTask 即将被删除的SearchTask
	 */
	public void deleteTaskOnGateway(SearchTask _oSearchTask) throws WCMException {
		// Deletes by the gateway task name stored on the task when it was saved.
		TRSGateway gateway = _oSearchTask.getTRSGateway();
		try{
			Properties properties = new Properties();
			properties.setProperty("property_gw_host", 	gateway.getIP());    
			properties.setProperty("property_gw_port", 	String.valueOf(gateway.getPort()));   
			properties.setProperty("property_gw_username", gateway.getUserName());
			properties.setProperty("property_gw_password", gateway.getPassword()); 
			
			GWConnection gwconnection =null;
			gwconnection = GWManager.getConnection(properties);
			gwconnection.deleteTask(_oSearchTask.getTRSGWTaskName());
		}catch(Exception e) {
			throw new WCMException("删除Gateway任务失败！", e);
		}	
	}
		
	/**
	 * 在TRSServer中, 创建查询结果对应的表及字段
	 * @param _oSearchTask 即将保存的SearchTask
	 */
	public void createTableOnTRSServerFrom(SearchTask _oSearchTask) throws WCMException {
		TRSServer server = null;
		if (_oSearchTask.isAddMode()) {
			server = _oSearchTask.getTRSServer();
		} else {
			// In edit mode the server comes from the pending TRSERVERID value, defaulting to 0, so
			// a change of server takes effect here; an ID with no matching server raises an error.
			server = TRSServer.findById(_oSearchTask.getNewPropertyAsInt("TRSERVERID", 0));
			if (server == null) throw new WCMException("指定的TRSServer不存在[ID=" + _oSearchTask.getNewPropertyAsInt("TRSERVERID", 0) + "]");
		}
		
		TRSConnection connection = null;
		try {
			//获得连接
			connection = new TRSConnection();
			connection.connect(server.getIP(), String.valueOf(server.getPort()), server.getUserName(), server.getPassword());
			
			//创建数据库
			String sTRSTableName = _oSearchTask.getViewName();
			TRSDataBase base = new TRSDataBase(connection, _oSearchTask.getViewName());
			// For an existing task, the old TRS database is deleted and a fresh TRSDataBase object
			// is built for the same name before columns are added.
			if (!_oSearchTask.isAddMode()) {
				base.delete();
				
				//重新获取base
				base = new TRSDataBase(connection, _oSearchTask.getViewName());
			}
			
			//设置FIRSTTEXTCOL属性
			base.setProperty("FIRSTTEXTCOL", _oSearchTask.getDefaultSearchName());
			String sViewIdName = _oSearchTask.getViewIDName();
			
			//查询view的字段信息, 根据view字段个数, 创建数据源字段
			DBHelper.DBFieldInfo[] pDBFieldInfos = DBHelper.queryDBFields(_oSearchTask.getViewName());
			TRSDataBaseColumn[] cols = new TRSDataBaseColumn[pDBFieldInfos.length];
			for(int i=0; i<pDBFieldInfos.length; i++) {
				cols[i] = makeTRSColumn(sTRSTableName, sViewIdName, pDBFieldInfos[i]);
			}
			base.addColumn(cols);
			
			// The database is created only after all columns have been added.
			base.create();
		} catch(Exception e) {
			throw new WCMException("操作TRSserver失败！TaskId=" + _oSearchTask.getId(), e);
		} finally {
			// The connection is closed whether or not the steps succeed.
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}
	/**
	 * 本次只是将_oSearchTask对应的表和数据在TRSServer服务器中删除
	 */
	public void deleteTableOnTRSServerFrom(SearchTask _oSearchTask) throws WCMException {
		//删除数据表及字段,
		TRSServer server = _oSearchTask.getTRSServer();
		TRSConnection connection = null;
		try {
			//获得连接
			connection = new TRSConnection();
			connection.connect(server.getIP(), String.valueOf(server.getPort()), server.getUserName(), server.getPassword());
			
			// Looks up TRS databases by the view name and deletes the first one returned.
			TRSDataBase[] dbs = connection.getDataBases(_oSearchTask.getViewName());
			dbs[0].delete();
		}catch(Exception e) {
			throw new WCMException("操作TRSserver失败！TaskId=" + _oSearchTask.getId(), e);
		}finally {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * 根据数据库字段信息创建对应的TRS字段
	 */
	private TRSDataBaseColumn makeTRSColumn(String _sTRSTableName, String _sIdName, DBHelper.DBFieldInfo _oDbFieldInfo) throws TRSException {
		// Maps the JDBC type of one view column to TRS column properties.
		TRSDataBaseColumn trscol = new TRSDataBaseColumn(_sTRSTableName, _oDbFieldInfo.getName());
		switch (_oDbFieldInfo.getType()) {
		//数字/主键
		case Types.BIGINT :
		case Types.NUMERIC : 
		case Types.INTEGER :
		case Types.SMALLINT :
		case Types.FLOAT :
		case Types.DOUBLE :
		case Types.BOOLEAN :
			// Numeric and boolean JDBC types share TYPE 65. Only in this branch is the column
			// whose name matches the view's ID column also marked UNIQUEVALUE, so an ID column of
			// any other type is not.
			trscol.setIntProperty("TYPE", 65);
			if (_oDbFieldInfo.getName().equalsIgnoreCase(_sIdName)) 
				trscol.setIntProperty("UNIQUEVALUE", 1);
			break;
		//日期
		case Types.DATE :
		case Types.TIME :
		case Types.TIMESTAMP :
			// Date and time types get TYPE 64 with CACHEDATA set.
			trscol.setIntProperty("TYPE", 64);
			trscol.setIntProperty("CACHEDATA", 1);
			break;
		//大文本
		case Types.CLOB : 
			trscol.setIntProperty("TYPE", 68);
			trscol.setIntProperty("RELEVANCE", 1);
			break;
		default :
			// Every other JDBC type gets RELEVANCE. CHNLNAME, SITENAME and DOCPUBURL take TYPE 66
			// and the rest take 67, with names compared without regard to case.
			if (_oDbFieldInfo.getName().equalsIgnoreCase("CHNLNAME") || _oDbFieldInfo.getName().equalsIgnoreCase("SITENAME") || _oDbFieldInfo.getName().equalsIgnoreCase("DOCPUBURL")) 
				trscol.setIntProperty("TYPE", 66);
			else 
				trscol.setIntProperty("TYPE", 67);
			trscol.setIntProperty("RELEVANCE", 1);
			// DOCKEYWORDS is additionally flagged MULTIVALUE.
			if (_oDbFieldInfo.getName().equalsIgnoreCase("DOCKEYWORDS")) {
				trscol.setIntProperty("MULTIVALUE", 1);
			}
		}
		return trscol;
	}
}
