/*
 * Builds and removes a search task across three places: a view in the application database, a
 * database of the same name on the search server whose columns follow the view's columns, and a
 * task on the gateway that names both. saveTask runs these steps in that order, because the server
 * columns are read from the view and the gateway task refers to the other two. deleteTask undoes
 * them in reverse. isAddMode decides whether the existing view, server database and gateway task
 * are dropped first and whether pending property values are read. Gateway and server connections
 * are opened per call from the task's TRSGateway and TRSServer records.
 */
package com.calbedor.wcm.trsserver.task;

import com.eprobiti.trs.TRSConnection;
import com.eprobiti.trs.TRSDataBase;
import com.eprobiti.trs.TRSDataBaseColumn;
import com.eprobiti.trs.TRSException;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gateway.client.GWConnection;
import com.calbedor.gateway.client.GWManager;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.ConnectPasswordEncrypter;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.wcm.trsserver.task.persistent.SearchTask;
import com.calbedor.wcm.trsserver.task.persistent.SearchTasks;
import com.calbedor.wcm.trsserver.task.persistent.TRSGateway;
import com.calbedor.wcm.trsserver.task.persistent.TRSServer;

import java.util.HashMap;
import java.util.Properties;

public class SearchTaskMgr implements ISearchTaskMgr {
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#queryTasks(com.calbedor.infra.persistent.WCMFilter)
	 */
	public SearchTasks queryTasks(WCMFilter filter)throws WCMException{
		return SearchTasks.openWCMObjs(null, filter);
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#saveTask(com.calbedor.cms.auth.persistent.User, com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public SearchTask saveTask(User user, SearchTask task)throws WCMException{
		// The trimmed name is checked for use. A different free name is applied only to a new
		// task: a new task named "News" becomes "News2" when "News" is taken, while an existing
		// task keeps its name and has its view replaced.
		String sViewName = task.getViewName().trim();
		String sNewViewName = createDBViewNameNotUsed(task.getViewType(), sViewName);
		if(!sNewViewName.equalsIgnoreCase(sViewName) && task.isAddMode()){
			task.setViewName(sNewViewName);
		}
		// The view must exist before the server database is built, since that step reads the
		// view's columns. The gateway task comes last, and its returned name is stored on the task
		// so later status and delete calls can find it.
		createViewOnDB(task);
		createTableOnTRSServerFrom(task);
		task.setTRSGWTaskName(createTaskOnGateway(task));
		// The task is persisted only after all three steps have returned without an exception.
		task.save(user);
		return task;
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#createViewOnDB(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public void createViewOnDB(SearchTask task)throws WCMException{
		// For an existing task, createDBViewSQL already drops the old view before this create
		// statement runs.
		String sSQL = createDBViewSQL(task);
		DBManager.getDBManager().sqlExecuteUpdate(sSQL);
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#deleteViewOnDB(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public void deleteViewOnDB(SearchTask task)throws WCMException{
		String sSQL = "drop view " + task.getViewName();//$NON-NLS-1$
		DBManager.getDBManager().sqlExecuteUpdate(sSQL);//$NON-NLS-1$
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#queryTaskStatus(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public int queryTaskStatus(SearchTask task)throws WCMException{
		// Opens a new gateway connection from the task's gateway host, port and credentials. A
		// running gateway task maps to STATUS_LISTENING and anything else to STATUS_FAIL, so this
		// method never returns CREATING or SYN. Any error, including a failed status lookup, is
		// thrown with the connection-failure message.
		TRSGateway trsGateway = task.getTRSGateway();
		try{
			Properties gwProps = new Properties();
			gwProps.setProperty("property_gw_host", trsGateway.getIP());
			gwProps.setProperty("property_gw_port", String.valueOf(trsGateway.getPort()));
			gwProps.setProperty("property_gw_username", trsGateway.getUserName());
			gwProps.setProperty("property_gw_password", trsGateway.getPassword());
			GWConnection gwClient = null;
			gwClient = GWManager.getConnection(gwProps);	//创建Gateway连接
			if(gwClient.getTaskStatus(task.getTRSGWTaskName()).isRunning()){
				return SearchTaskConstants.STATUS_LISTENING;
			}
			return SearchTaskConstants.STATUS_FAIL;
		}catch(Exception ex){
			throw new WCMException("创建Gateway连接失败！", ex);//$NON-NLS-1$
		}
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#deleteTask(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public boolean deleteTask(SearchTask task)throws WCMException{
		// Reverse of the creation order: gateway task, then server database, then view. An
		// exception stops the remaining steps, so true is returned only when all three succeed.
		deleteTaskOnGateway(task);
		deleteTableOnTRSServerFrom(task);
		deleteViewOnDB(task);
		return true;
	}

	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#createDBViewSQL(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public String createDBViewSQL(SearchTask task) throws WCMException{
		String sFields = null;
		//处理修改状态、字段发生变更的情况
		if (task.isAddMode() || !task.isChangeProperty("FIELDS")) {
			sFields = task.getFields();
		} else {
			sFields = task.getNewPropertyAsString("FIELDS");		
		}
		// Blank entries are skipped. Unless the main table is wcmchnldoc, each field goes through
		// createSelectExpress, so "DOCID, DOCTITLE" becomes "DOCID DOCID2,DOCTITLE".
		String[] sArrFields = sFields.split(",");
		StringBuffer buf = new StringBuffer(sFields.length()+100);		
		for(int i = 0;i<sArrFields.length;i++){
			String sTempField = null;
			if ((sTempField = sArrFields[i].trim()).length()==0) continue;
			if(!task.getMainTableName().equalsIgnoreCase(SearchTaskConstants.DBNAME_DEFAULT_WCMCHNLDOC)){
				buf.append(createSelectExpress(sTempField));
			}else{
				//wcmchnldoc 直接查询就可以了，不需要改任何内容
				buf.append(sTempField);
			}
			buf.append(",");	//$NON-NLS-1$
		} 
		// Removes the comma added after the last field.
		buf.setLength(buf.length()-1);
		// 处理修改状态的情况

		String sToReplace = "create";		
		// The old view of an existing task is dropped here, during SQL generation, so the create
		// statement built below does not clash with it. Calling this method therefore changes the
		// database even when the returned SQL is never run.
		if (!task.isAddMode()) {
			String	sSQL = "drop view " + task.getViewName();
			DBManager.getDBManager().sqlExecuteUpdate(sSQL);
		}
		// Produces "create view <name> as select <columns> from <from> where <where>", with the
		// task's from and where text inserted as given.
		return sToReplace + " view " + task.getViewName()+" as \n"//$NON-NLS-1$ //$NON-NLS-2$
				+"select  "+ buf +"\n from "+ task.getFrom() +"\n where "+ task.getWhere();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#createDBViewNameNotUsed(int, java.lang.String)
	 */
	public String createDBViewNameNotUsed(int nViewType, String sViewName)throws WCMException{
		// Tries the name itself, then the name with suffixes 2, 3 and so on, because nIndex is
		// raised before each new candidate is formed. A candidate is free only when no saved
		// search task has TName equal to it and "select 1 from <candidate>" throws. If "News"
		// exists as a table or view, that query succeeds and "News2" is tried next. The loop ends
		// only when a free name is found.
		String sViewNameTrimed = sViewName;
		DBManager dbm = DBManager.getDBManager();
		String sViewName2 = sViewNameTrimed;
		int nIndex = 1;
		do{
			nIndex++;
			WCMFilter filter = new WCMFilter("", "TName=?", "");	//$NON-NLS-1$ //$NON-NLS-2$
			filter.addSearchValues(sViewName2);
			SearchTasks tasks = SearchTasks.openWCMObjs(null, filter);
			if(tasks.isEmpty()){
				try{
					dbm.sqlExecuteIntQuery("select 1 from " + sViewName2);
				}catch(Exception exNameNotUsed){
					break;
				}
			}
			sViewName2 = sViewNameTrimed + nIndex;
		}while(true);
		return sViewName2;
	}
	
	/**
	 * Looks up the trimmed field in LOGIC_FIELDS, ignoring case, and stops at the first match. It
	 * returns the expression at that index when one exists; otherwise it returns the field as
	 * passed, untrimmed. "siteid" becomes the SITEID-with-WCMDocument-SiteName expression, while
	 * "WCMCHNLDOC.SITEID" (index 5) has no expression and comes back unchanged.
	 */
	public static final String createSelectExpress(String sField){
		String sTempField = sField.trim();
		for(int i=0;i<SearchTaskConstants.LOGIC_FIELDS.length;i++){
			if(SearchTaskConstants.LOGIC_FIELDS[i].equalsIgnoreCase(sTempField)){
				//无对应表达式时按原字段处理
				if(i < SearchTaskConstants.LOGIC_FIELD_SELECT_EXPRESS.length){
					return SearchTaskConstants.LOGIC_FIELD_SELECT_EXPRESS[i];
				}
				break;
			}
		}
		return sField;
	}
	
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#createTaskOnGateway(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public String createTaskOnGateway(SearchTask task)throws WCMException{
		// The database settings come from DBManager's own configuration, and its password is
		// decoded with ConnectPasswordEncrypter before being sent. The server and gateway
		// passwords are sent as stored.
		DBConnectionConfig dbConfig = DBManager.getDBManager().getDBConnConfig();
		TRSServer trsServer = task.getTRSServer();	//获取所属TRSServer
		TRSGateway trsGateway = task.getTRSGateway();	//获取所属TRSGateway
		try{
			//连接Gateway
			Properties gwProps = new Properties();
			gwProps.setProperty("property_gw_host", trsGateway.getIP());
			gwProps.setProperty("property_gw_port", String.valueOf(trsGateway.getPort()));
			gwProps.setProperty("property_gw_username", trsGateway.getUserName());
			gwProps.setProperty("property_gw_password", trsGateway.getPassword());
			GWConnection gwClient = null;
			gwClient = GWManager.getConnection(gwProps);	//创建Gateway连接
			
			Properties props = new Properties();

			props.put("property_rdb_url", dbConfig.getConnectionURL());
			props.put("property_product_name", SearchTaskConstants.PRODUCT_NAME);
			props.put("property_rdb_username", dbConfig.getConnectionUser());
			props.put("property_rdb_password", ConnectPasswordEncrypter.deEncrypt(dbConfig.getConnectionPassword()));
			// The view name is used both as the source view and as property_trs_database, matching
			// the server database that createTableOnTRSServerFrom creates under that name.
			props.put("property_rdb_viewname", task.getViewName());
			props.put("property_rdb_view_primarykey", task.getViewIDName());
			props.put("property_rdb_tablename", task.getMainTableName());
			props.put("property_rdb_primarykey", task.getMainIDName());

			props.put("property_trs_host", trsServer.getIP());
			props.put("property_trs_port", String.valueOf(trsServer.getPort()));
			props.put("property_trs_username", trsServer.getUserName());
			props.put("property_trs_password", trsServer.getPassword());
			props.put("property_trs_database", task.getViewName());

			HashMap/*<String,Object>*/ params = new HashMap();
			String sTaskName = null;

			// For an existing task, the previous gateway task is deleted before a new one is
			// created, and saveTask stores the new name in place of the old.
			if (!task.isAddMode()) {
				String sGWTaskName = task.getTRSGWTaskName();
				gwClient.deleteTask(sGWTaskName);
			}
	
			sTaskName = gwClient.createTask(props , params);	//创建Gateway任务
			if(sTaskName!=null){
				System.out.println("创建任务："+sTaskName);
			}
			// The name is returned as the gateway gave it, and that can be null; saveTask stores
			// it either way.
			return sTaskName;
		}catch(Exception ex){
			throw new WCMException("创建Gateway连接失败！", ex);//$NON-NLS-1$
		}
	}	
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#deleteTaskOnGateway(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public void deleteTaskOnGateway(SearchTask task)throws WCMException{
		TRSGateway trsGateway = task.getTRSGateway();
		try{
			Properties gwProps = new Properties();
			gwProps.setProperty("property_gw_host", trsGateway.getIP());
			gwProps.setProperty("property_gw_port", String.valueOf(trsGateway.getPort()));
			gwProps.setProperty("property_gw_username", trsGateway.getUserName());
			gwProps.setProperty("property_gw_password", trsGateway.getPassword());
			GWConnection gwClient = null;
			gwClient = GWManager.getConnection(gwProps);	//创建Gateway连接
			// Deletes by the gateway task name stored on the task by saveTask.
			gwClient.deleteTask(task.getTRSGWTaskName());
		}catch(Exception ex){
			throw new WCMException("删除Gateway任务失败！", ex);//$NON-NLS-1$
		}		
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#createTableOnTRSServerFrom(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public void createTableOnTRSServerFrom(SearchTask task)throws WCMException{
		TRSServer trsServer = null;
		// A new task uses its current TRSServer. An existing task looks up the server by the
		// pending TRSERVERID value, with 0 as the default, and fails with WCMException when no
		// server has that id.
		if (task.isAddMode()) {
			trsServer = task.getTRSServer();	//获取所属TRSServer
		} else {
			trsServer = TRSServer.findById(task.getNewPropertyAsInt("TRSERVERID", 0)); //$NON-NLS-1$
			if (trsServer == null){
				throw new WCMException("指定的TRSServer不存在[ID="+task.getNewPropertyAsInt("TRSERVERID", 0)+"]");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		TRSConnection conn = null;
		try{
			//连接TRSServer
			conn = new TRSConnection();
			String sHost = trsServer.getIP();
			String sPort = String.valueOf(trsServer.getPort());
			String sUserName = trsServer.getUserName();
			String sPwd = trsServer.getPassword();		
			conn.connect(sHost, sPort, sUserName, sPwd);
	
			//创建表
			String sTableName = task.getViewName();
			TRSDataBase db  = new TRSDataBase(conn, task.getViewName());
			//处理修改状态的情况
			if (!task.isAddMode()) {
				db.delete();
				db = new TRSDataBase(conn, task.getViewName());				
			}			
			
			db.setProperty("FIRSTTEXTCOL", task.getDefaultSearchName());
			String sUIName = task.getViewIDName();
			// Reads the columns of the view just created in the database, which is why
			// createViewOnDB must run first. Each view column becomes one server column typed by
			// makeTRSColumn.
			DBHelper.DBFieldInfo[] infos = DBHelper.queryDBFields(task.getViewName());
			TRSDataBaseColumn[] columns = new TRSDataBaseColumn[infos.length];
			for (int i = 0; i < infos.length; ++ i) {
				columns[i] = makeTRSColumn(sTableName, sUIName, infos[i]);
			}
			db.addColumn(columns);
	
			db.create();
		}catch(Exception ex){
			throw new WCMException("操作TRSserver失败！TaskId=" + task.getId(), ex);//$NON-NLS-1$
		}finally{
			// The server connection is closed on both success and failure.
			if(conn!=null){
				conn.close();
				conn = null;
			}
		}
	}
	/* (非 Javadoc)
	 * @see com.calbedor.wcm.trsserver.task.ISearchTaskMgr#deleteTableOnTRSServerFrom(com.calbedor.wcm.trsserver.task.persistent.SearchTask)
	 */
	public void  deleteTableOnTRSServerFrom(SearchTask task)throws WCMException{
		// Uses the task's current TRSServer, not a pending one, and deletes the first database the
		// server returns for the view name.
		TRSServer trsServer = task.getTRSServer();	

		TRSConnection conn = null;
		try{
			//连接TRSServer
			conn = new TRSConnection();
			String sHost = trsServer.getIP();
			String sPort = String.valueOf(trsServer.getPort());
			String sUserName = trsServer.getUserName();
			String sPwd = trsServer.getPassword();
						
			conn.connect(sHost, sPort, sUserName, sPwd);
			TRSDataBase[] dbs = conn.getDataBases(task.getViewName());
			dbs[0].delete();
		}catch(Exception ex){
			throw new WCMException("操作TRSserver失败！TaskId=" + task.getId(), ex);//$NON-NLS-1$
		}finally{
			if(conn!=null){
				conn.close();
				conn = null;
			}
		}
	}
	/**
	 * Maps a JDBC type code to the server column TYPE. Numeric and boolean columns get 65; date
	 * and time columns get 64 plus CACHEDATA; CLOB gets 68 plus RELEVANCE. Other types, such as
	 * VARCHAR, get 67, or 66 for CHNLNAME, SITENAME and DOCPUBURL, plus RELEVANCE.
	 */
	private TRSDataBaseColumn makeTRSColumn(String sTableName, String sUIName, DBHelper.DBFieldInfo info) throws TRSException {
		TRSDataBaseColumn column = new TRSDataBaseColumn(sTableName, info.getName());
		switch (info.getType()) {
		case java.sql.Types.BIGINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.FLOAT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.NUMERIC:
			column.setIntProperty("TYPE", 65);
			// Only a numeric column whose name equals the view key, such as an INTEGER DOCID2, is
			// marked UNIQUEVALUE. A key column of any other type gets no such mark.
			if (info.getName().equalsIgnoreCase(sUIName)) {
				column.setIntProperty("UNIQUEVALUE", 1);//$NON-NLS-1$
			}
			break;
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			column.setIntProperty("TYPE", 64);
			column.setIntProperty("CACHEDATA", 1);//$NON-NLS-1$
			break;
		case java.sql.Types.CLOB:
			column.setIntProperty("TYPE", 68);
			column.setIntProperty("RELEVANCE", 1);
			break;
		default:
			if (info.getName().equalsIgnoreCase("CHNLNAME") || info.getName().equalsIgnoreCase("SITENAME") ||
					info.getName().equalsIgnoreCase("DOCPUBURL")) {
				column.setIntProperty("TYPE", 66);
			} else {
				column.setIntProperty("TYPE", 67);
			}
			column.setIntProperty("RELEVANCE", 1);
			// DOCKEYWORDS is the one text column marked MULTIVALUE.
			if (info.getName().equalsIgnoreCase("DOCKEYWORDS")) {
				column.setIntProperty("MULTIVALUE", 1);
			}
			break;
		}
		return column;
	}
}
