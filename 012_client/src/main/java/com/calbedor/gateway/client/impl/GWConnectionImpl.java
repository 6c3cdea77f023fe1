/*
 * Turns task requests into gateway agent configurations and sends them through a config-logic
 * object that shares one DAO and one robot connection config set up in the constructor. Task
 * creation reads connection, database and table settings from a Properties object, parses the JDBC
 * URL, qualifies and verifies table or view names, and collects field lists with a marked primary
 * key. Each created task is a pair: a full task and an incremental copy named with an "_INC"
 * suffix. Deletion, listing, status lookup, metadata and connection checks query the same
 * config-logic object.
 */
package com.calbedor.gateway.client.impl;

import com.calbedor.cis4.gateway.bean.AgentConfig;
import com.calbedor.cis4.gateway.bean.DbParams;
import com.calbedor.cis4.gateway.bean.FieldData;
import com.calbedor.cis4.gateway.bean.MachineData;
import com.calbedor.cis4.gateway.bean.RdbConfig;
import com.calbedor.cis4.gateway.bean.RunConfig;
import com.calbedor.cis4.gateway.bean.TaskStatus;
import com.calbedor.cis4.gateway.bean.TrsConfig;
import com.calbedor.cis4.gateway.dao.IRobotDAO;
import com.calbedor.cis4.gateway.dao.impl.RobotDAOImpl;
import com.calbedor.cis4.gateway.logic.impl.BaseConfigLogicImpl;
import com.calbedor.cis4.socket.config.RobotConfig;
import com.calbedor.cis4.util.ExceptionUtil;
import com.calbedor.cis4.util.GenerateUtil;
import com.calbedor.gateway.client.GWConnection;
import com.calbedor.gateway.client.GWException;
import com.calbedor.gateway.client.GWMetaData;
import com.calbedor.gateway.client.GWTaskStatus;
import com.calbedor.gateway.client.common.GWDbURLParams;
import com.calbedor.gateway.client.util.GWStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Client-side connection; each instance talks to the gateway at the host and port held in
 * robotConfig.
 */
public class GWConnectionImpl implements GWConnection {

	/**
	 * Performs every remote operation; both constructors inject robotDAO and robotConfig into it,
	 * so it cannot be used before construction finishes.
	 */
	private BaseConfigLogicImpl baseConfigLogic;

	private IRobotDAO robotDAO;

	/**
	 * Connection settings passed to baseConfigLogic: host, port, a generated id, charset, a fixed
	 * value of 4000 and a machine code that testConnection compares against the server's.
	 */
	private RobotConfig robotConfig;

	private String host;

	private String port;

	/**
	 * Used in generated task names; buildTaskName sets it to "system" when it is empty, so this
	 * field can change as a side effect of task creation.
	 */
	private String username;

	/**
	 * The four-argument constructor also stores this value as robotConfig's machine code.
	 */
	private String password;

	public GWConnectionImpl() {
		baseConfigLogic = new BaseConfigLogicImpl();

		robotDAO = new RobotDAOImpl();

		robotConfig = new RobotConfig();
		// A new random id per instance, so two connections never share a robot id unless the
		// generator repeats.
		robotConfig.setRobotid(new StringBuilder(String.valueOf(GenerateUtil.generate32())).toString());
		robotConfig.setRobothost("127.0.0.1");
		robotConfig.setRobotport(8004);
		robotConfig.setCharset("GBK");
		robotConfig.setRobotvalue(4000);
		robotConfig.setMachineCode("12345678");
		// Wiring must happen here because every public method calls baseConfigLogic immediately.
		baseConfigLogic.setRobotDAO(this.robotDAO);
		baseConfigLogic.setRobotConfig(this.robotConfig);
	}

	/**
	 * Builds the same objects as the default constructor, but from caller values.
	 */
	public GWConnectionImpl(String host, String port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;

		this.robotConfig = new RobotConfig();
		this.robotConfig.setRobothost(host);
		// A non-numeric port throws NumberFormatException out of the constructor.
		this.robotConfig.setRobotport(Integer.parseInt(port));
		this.robotConfig.setRobotid(new StringBuilder(String.valueOf(GenerateUtil.generate32())).toString());
		this.robotConfig.setCharset("GBK");
		this.robotConfig.setRobotvalue(4000);
		// The password is what testConnection later compares with the machine code the server
		// reports.
		this.robotConfig.setMachineCode(password);

		this.robotDAO = new RobotDAOImpl();

		this.baseConfigLogic = new BaseConfigLogicImpl();
		this.baseConfigLogic.setRobotDAO(this.robotDAO);
		this.baseConfigLogic.setRobotConfig(this.robotConfig);
	}

	@Override
	public GWMetaData getMetaData() throws GWException {
		try {
			String serverVersion = "";
			// Any failure while parsing below, including a missing marker or "Build" (indexOf
			// returns -1 and substring throws), ends up in the catch blocks and is rethrown as
			// GWException.
			serverVersion = baseConfigLogic.getServerVersion();
			if (GWStringUtil.isEmpty(serverVersion)) {
				throw new GWException("获取网关元数据信息失败");
			}

			GWMetaDataImpl gwMeta = new GWMetaDataImpl();
			gwMeta.setServerVersion(serverVersion);
			// Takes the text between the product marker and "Build"; for example, " 4.2 " becomes
			// "4.2" after the trim and splits into major 4 and minor 2.
			String versionInfo = serverVersion.substring(serverVersion.indexOf("TRS Gateway") + "TRS Gateway".length(), serverVersion.indexOf("Build"));
			versionInfo = versionInfo.trim();
			String[] versions = versionInfo.split("\\.");
			// With a single component such as "4", major and minor are left unset but the metadata
			// is still returned.
			if (versions.length >= 2) {
				int serverMajorVersion = Integer.parseInt(versions[0]);
				int serverMinorVersion = Integer.parseInt(versions[1]);

				gwMeta.setServerMajorVersion(serverMajorVersion);
				gwMeta.setServerMinorVersion(serverMinorVersion);
			}
			return gwMeta;
		} catch (ExceptionUtil e) {
			throw new GWException("获取网关元数据信息失败", e);
		} catch (Exception e) {
			throw new GWException("获取网关元数据信息失败", e);
		}
	}

	/**
	 * Adds a full task, then an incremental copy of the same config, and returns the incremental
	 * name. If the incremental add fails, the full task is deleted again.
	 */
	@Override
	public String createTask(Properties properties, Map<String, String> fieldsMap) throws GWException {
		String taskname = "";
		String taskName_inc = "";
		try {
			/* script params get field list */
			AgentConfig agentConfig = this.getAgentConfigFromProperties(properties, fieldsMap);
			if (agentConfig == null) {
				throw new GWException("任务参数获取失败");
			}

			/* add TRSAgent config */
			taskname = agentConfig.getTask_name();
			boolean addSuccess = false;
			addSuccess = this.baseConfigLogic.add(agentConfig);
			// Waits one second after the first add before checking the result and adding the
			// incremental task.
			Thread.sleep(1000);

			if (!addSuccess) {
				throw new GWException("创建任务失败");
			} else {
				/* add incremental TRSAgent config */
				taskName_inc = agentConfig.getTask_name();
				taskName_inc = new StringBuilder(String.valueOf(taskName_inc)).append("_INC").toString();
				agentConfig.getRdbConfig().setRdb_policy(1);
				agentConfig.getRdbConfig().setRdb_temp(taskName_inc);
				agentConfig.getRdbConfig().setRdb_all_type(0);
				agentConfig.setTask_name(taskName_inc);

				addSuccess = this.baseConfigLogic.add(agentConfig);
				if (!addSuccess) {
					// Removes the full task so a failed pair does not leave a task without its
					// incremental partner.
					rollbackCreateTask(taskname);
					throw new GWException("创建增量任务失败");
				} else {
					/* add success, return the taskname_inc */
					return taskName_inc;
				}
			}
		} catch (ExceptionUtil e) {
			// taskname is still empty if the failure happened before the config was built, and
			// rollbackCreateTask then does nothing.
			rollbackCreateTask(taskname);
			throw new GWException("创建任务失败", e);
		} catch (InterruptedException e) {
			rollbackCreateTask(taskname);
			throw new GWException("创建任务失败", e);
		}
	}

	/**
	 * An empty name is ignored. For an incremental task (policy 1), the matching full task is
	 * found by stripping the last "_INC", checked for consistency, and both are deleted, the
	 * incremental one first. Any other task is deleted alone.
	 */
	@Override
	public void deleteTask(String taskName) throws GWException {
		if (!GWStringUtil.isEmpty(taskName)) {
			try {
				/* check whether inc task */
				AgentConfig agentInc = this.baseConfigLogic.get(taskName);
				if (agentInc == null) {
					throw new GWException(new StringBuilder("任务[").append(taskName).append("]删除失败,").append("找不到该任务").toString());
				} else {
					// Policy 1 is the marker createTask sets on the incremental half of a pair.
					if (agentInc.getRdbConfig().getRdb_policy() == 1) {
						/* get correlative task's name */
						String taskname_all = agentInc.getTask_name();
						// For example, "prod_news_1_INC" gives "prod_news_1"; lastIndexOf handles
						// names that contain "_INC" earlier.
						taskname_all = taskname_all.substring(0, taskname_all.lastIndexOf("_INC"));
						/* get correlative task's config */
						AgentConfig agentAll = this.baseConfigLogic.get(taskname_all);

						/* check the incremental task and it's correlative task */
						if (!checkIsRelatedTask(agentAll, agentInc)) {
							throw new GWException(new StringBuilder("任务[").append(taskName).append("]删除失败,").append("找不到相关的全量任务").append(taskname_all).toString());
						}
						// The full task is removed only after the incremental delete succeeds, so
						// a failure here leaves both tasks in place.
						if (!baseConfigLogic.delete(taskName)) {
							throw new GWException(new StringBuilder("任务[").append(taskName).append("]删除失败").toString());
						}
						this.baseConfigLogic.delete(taskname_all);
					} else {
						// Passing a full task's name deletes only that task, even if an "_INC"
						// partner exists.
						this.baseConfigLogic.delete(taskName);
					}
				}
			} catch (ExceptionUtil e) {
				throw new GWException(new StringBuilder("任务[").append(taskName).append("]删除失败").toString(), e);
			}
		}
	}

	/**
	 * Names come back in the order that gets() lists the configs; an empty list gives an empty
	 * array.
	 */
	@Override
	public String[] getTaskNames() throws GWException {
		try {
			List<AgentConfig> agentconfigs = baseConfigLogic.gets();
			List<String> taskList = new ArrayList<String>();
			for (AgentConfig agentconfig : agentconfigs) {
				taskList.add(agentconfig.getTask_name());
			}
			return taskList.toArray(new String[taskList.size()]);
		} catch (ExceptionUtil e) {
			throw new GWException("获取任务列表失败", e);
		}
	}

	/**
	 * Scans every status for an exact, case-sensitive name match and returns null when none
	 * matches. buildTaskName depends on that null to detect free names.
	 */
	@Override
	public GWTaskStatus getTaskStatus(String taskName) throws GWException {
		try {
			List<TaskStatus> taskStatusList = baseConfigLogic.getTaskStatus();
			GWTaskStatusImpl gwTaskStaus = new GWTaskStatusImpl();
			for (TaskStatus ts : taskStatusList) {
				if (ts.getTask_name().equals(taskName)) {
					gwTaskStaus.setTaskName(taskName);
					AgentConfig agentConfig = this.baseConfigLogic.get(taskName);
					int status = ts.getStatus();
					gwTaskStaus.setRunStatus(status);
					int run_policy = agentConfig.getRunConfig().getRun_policy();
					// Any run policy of 1 or more counts as scheduled; policy 0, which createTask
					// always sets, leaves the flag at its default.
					if (run_policy >= 1) {
						gwTaskStaus.setScheduled(true);
					}
					gwTaskStaus.setNext_runtime(ts.getNext_runtime());
					gwTaskStaus.setRun_time(ts.getRun_time());
					return gwTaskStaus;
				}
			}
			return null;
		} catch (ExceptionUtil e) {
			throw new GWException("获取任务状态失败", e);
		}
	}

	@Override
	public void testConnection() throws GWException {
		try {
			List<AgentConfig> agentConfigList = baseConfigLogic.gets();
			if (agentConfigList == null || agentConfigList.size() == 0) {
				String robotHost = this.robotConfig.getRobothost();
				if (!robotHost.equals("127.0.0.1") && !robotHost.toLowerCase().equals("localhost")) {
					String rMac = this.robotDAO.getMachineCode();
					// The comparison ignores case, so "ABCD" matches "abcd".
					if ((rMac.equalsIgnoreCase(this.robotConfig.getMachineCode()))) {
						return;
					}
					throw new GWException(new StringBuilder("远程服务器地址(").append(robotHost).append(")验证码错误!").toString());
				}
			}
		} catch (ExceptionUtil e) {
			throw new GWException("连接网关服务器失败", e);
		}
	}

	/**
	 * Validates the required properties, each missing one raising its own GWException, and builds
	 * the full-task config: base info, the TRS view, the charset, the relational source parsed
	 * from the URL, qualified table or view names checked against the database, the all-type,
	 * fixed policies and the field list with its primary key marked. Returns null only if URL
	 * parsing yields nothing.
	 */
	private AgentConfig getAgentConfigFromProperties(Properties taskProperties, Map<String, String> fieldsMap) throws GWException {
		/*----- get config from script and config it for the GW -----*/
		String trs_host = taskProperties.getProperty("property_trs_host");
		if (GWStringUtil.isEmpty(trs_host)) {
			throw new GWException("接收TRSServer地址参数存在空值[property_trs_host]");
		}

		String trs_port = taskProperties.getProperty("property_trs_port");
		if (GWStringUtil.isEmpty(trs_port)) {
			throw new GWException("接收TRSServer端口参数存在空值[property_trs_port]");
		}

		String trs_username = taskProperties.getProperty("property_trs_username");
		if (GWStringUtil.isEmpty(trs_username)) {
			throw new GWException("接收TRSServer用户名参数存在空值[property_trs_username]");
		}

		String trs_password = taskProperties.getProperty("property_trs_password");
		if (GWStringUtil.isEmpty(trs_password)) {
			throw new GWException("接收TRSServer密码参数存在空值[property_trs_password]");
		}

		String trs_database = taskProperties.getProperty("property_trs_database");
		if (GWStringUtil.isEmpty(trs_database)) {
			throw new GWException("接收TRSServer数据名称参数存在空值[property_trs_database]");
		}

		// check trs_database
		if (!trs_database.startsWith(new StringBuilder(String.valueOf(trs_username)).append(".").toString())) {
			// Prefixes the username unless it is already there; for example, user "u" with
			// database "news" becomes "u.news", while "u.news" stays unchanged.
			trs_database = new StringBuilder(String.valueOf(trs_username)).append(".").append(trs_database).toString();
		}

		/*----- build the task config ----- */
		AgentConfig agentConfig = new AgentConfig();
		RdbConfig rdbConfig = new RdbConfig();
		MachineData virtual_view = new MachineData();
		RunConfig runConfig = new RunConfig();
		TrsConfig trsConfig = new TrsConfig();

		List<MachineData> machine_list = new ArrayList<MachineData>();

		// 0.task base info
		String createtime = buildCreatetime();
		// The creation time is Unix seconds; the same string also serves as the seed for names
		// generated without a product tag.
		agentConfig.setCreate_time(Long.parseLong(createtime));
		String productName = taskProperties.getProperty("property_product_name");
		// May call getTaskStatus repeatedly to find an unused name, so this step needs a reachable
		// gateway.
		String taskname = buildTaskName(productName, trs_database, createtime);
		agentConfig.setTask_name(taskname);

		// 1.virtual_view
		virtual_view.setMachine_no(0);
		virtual_view.setTrs_server(trs_host);
		virtual_view.setTrs_port(trs_port);
		virtual_view.setTrs_username(trs_username);
		virtual_view.setTrs_password(trs_password);
		virtual_view.setTrs_database(trs_database);
		virtual_view.setMachine_view(0);
		virtual_view.setGroup_name("0,0");

		machine_list.add(virtual_view);
		agentConfig.setVirtual_view(virtual_view);
		agentConfig.setMachine_list(machine_list);

		// 2.trsConfig
		String trscharset = taskProperties.getProperty("property_rdb_client_charset");
		if (!GWStringUtil.isEmpty(trscharset)) {
			// Only the prefix matters: "GB2312" or "GBK" give 0, "UTF-8" gives 1, and anything
			// else, including "utf-8" in lower case, falls back to 0.
			if (trscharset.startsWith("GB")) {
				trsConfig.setTrs_charset(0);
			} else if (trscharset.startsWith("UTF-8")) {
				trsConfig.setTrs_charset(1);
			} else {
				trsConfig.setTrs_charset(0);
			}
		} else {
			trsConfig.setTrs_charset(0);
		}

		trsConfig.setTrs_prefix(taskProperties.getProperty("property_trs_prefix"));
		trsConfig.setTrs_ctrl(taskProperties.getProperty("property_trs_control"));
		trsConfig.setTrs_policy(1);
		trsConfig.setTrs_batch(5000);

		String gw_workPath = getGWWorkPath();
		// The temp directory sits under the work path the gateway reports, joined with this JVM's
		// path separator.
		trsConfig.setTrs_directory(new StringBuilder(String.valueOf(gw_workPath)).append(File.separatorChar).append("temp").toString());
		agentConfig.setTrsConfig(trsConfig);

		// 3.rdb_config
		String rdb_url = taskProperties.getProperty("property_rdb_url");
		if (GWStringUtil.isEmpty(rdb_url)) {
			throw new GWException("接收关系库URL参数存在空值[property_rdb_url]");
		}
		// Only the five known JDBC prefixes give a type of 1 to 5; anything else gives -1 and is
		// rejected here.
		int rbd_type = this.checkRbdTypeFromURL(rdb_url);
		if (rbd_type < 1) {
			throw new GWException(new StringBuilder("无法识别关系库URL格式：").append(rdb_url).toString());
		}
		rdbConfig.setRdb_type(rbd_type);
		rdbConfig.setRdb_temp(taskname);

		// getRdbServer either returns parsed params or throws, so the null branch below returns
		// null and createTask reports that as a parameter failure.
		GWDbURLParams gwRdbparame = getRdbServer(rbd_type, rdb_url);
		if (gwRdbparame != null) {
			// 4.1.set rdb server
			if (rbd_type == 2) {
				// Type 2 stores host:port/database as the server; for example, host h, port 1521
				// and database orcl give "h:1521/orcl".
				String oraSrvName = new StringBuilder(String.valueOf(gwRdbparame.getHost())).append(":").append(gwRdbparame.getPort()).append("/").append(gwRdbparame.getDatabase()).toString();
				rdbConfig.setRdb_server(oraSrvName);
			} else {
				rdbConfig.setRdb_server(gwRdbparame.getHost());
			}
		} else {
			return null;
		}

		// 4.2.set rdb username and password
		String rdb_username = taskProperties.getProperty("property_rdb_username");
		if (GWStringUtil.isEmpty(rdb_username)) {
			throw new GWException("接收关系库用户名参数存在空值[property_rdb_username]");
		}
		String rbd_password = taskProperties.getProperty("property_rdb_password");
		if (GWStringUtil.isEmpty(rbd_password)) {
			throw new GWException("接收关系库密码参数存在空值[property_rdb_password]");
		}
		rdbConfig.setRdb_username(rdb_username);
		rdbConfig.setRdb_password(rbd_password);

		// 4.3.set rdb dbname

		if (!GWStringUtil.isEmpty(gwRdbparame.getDatabase())) {
			// A database name in the URL wins; the property is used only when the URL has none.
			rdbConfig.setRdb_database(gwRdbparame.getDatabase());
		} else {
			rdbConfig.setRdb_database(taskProperties.getProperty("property_rdb_dbname"));
		}
		// The check applies to the final value, so both sources being empty is an error.
		if (GWStringUtil.isEmpty(rdbConfig.getRdb_database())) {
			throw new GWException("接收关系库数据库名称参数存在空值");
		}

		String schemaName = taskProperties.getProperty("property_rdb_schema");

		String tableName = taskProperties.getProperty("property_rdb_tablename");
		rdbConfig.setRdb_table(tableName);
		String rdb_pk = taskProperties.getProperty("property_rdb_primarykey");

		String viewName = taskProperties.getProperty("property_rdb_viewname");
		String rdb_view_pk = taskProperties.getProperty("property_rdb_view_primarykey");

		// At least one of table or view must be named, and one of the two primary keys must be
		// given; the branches below tighten this per case.
		if (GWStringUtil.isEmpty(tableName) && GWStringUtil.isEmpty(viewName)) {
			throw new GWException("接收关系库主表或视图参数存在空值[property_rdb_tablename]or[property_rdb_viewname]");
		}
		if (GWStringUtil.isEmpty(rdb_pk) && GWStringUtil.isEmpty(rdb_view_pk)) {
			throw new GWException("接收关系库表或视图主键参数存在空值[property_rdb_primarykey]or[property_rdb_view_primarykey]");
		}

		// 4.4.set table or view name
		if (!GWStringUtil.isEmpty(viewName)) {
			// The view path still requires both a table and a table primary key, which
			// checkTablePkFieldExsit later verifies against the table's columns.
			rdbConfig.setRdb_view(true);
			rdbConfig.setRdb_vname(viewName);

			// For views, sync uses the view's key column; for tables, it uses the table key.
			agentConfig.setNode_sync_field(rdb_view_pk);
			if (GWStringUtil.isEmpty(tableName)) {
				throw new GWException("接收关系库主表参数存在空值[property_rdb_tablename]");
			}
			if (GWStringUtil.isEmpty(rdb_pk)) {
				throw new GWException("接收关系库主表主键参数存在空值[property_rdb_primarykey]");
			}
		} else {
			rdbConfig.setRdb_view(false);
			if (GWStringUtil.isEmpty(rdb_pk)) {
				throw new GWException("接收关系库主表主键参数存在空值[property_rdb_primarykey]");
			} else {
				agentConfig.setNode_sync_field(rdb_pk);
			}
		}

		// SQL Server: qualify names as [schema].[name]
		if (rbd_type == 1) {
			// Only a dot after the first character counts as qualified. "news" becomes
			// "[dbo].[news]" when no schema is given, and "[news]" becomes "[dbo].[news]" without
			// extra brackets.
			if (!GWStringUtil.isEmpty(viewName)) {
				if (viewName.indexOf(".") <= 0) {
					if (GWStringUtil.isEmpty(schemaName)) {
						schemaName = "dbo";
					}
					if (viewName.startsWith("[") || viewName.endsWith("]")) {
						viewName = new StringBuilder("[").append(schemaName).append("].").append(viewName).toString();
					} else {
						viewName = new StringBuilder("[").append(schemaName).append("].[").append(viewName).append("]").toString();
					}
					rdbConfig.setRdb_vname(viewName);
				} else {
					// Only the last two dot-separated parts are kept and bracketed; for example,
					// "db.sales.news" becomes "[sales].[news]", and existing brackets on a part
					// are left as written.
					String[] viewModle = viewName.split("\\.");
					int len = viewModle.length;
					if (len >= 2) {
						String model = viewModle[len - 2];
						if (model.startsWith("[") || model.endsWith("]")) {
							viewName = new StringBuilder(String.valueOf(model)).append(".").toString();
						} else {
							viewName = new StringBuilder("[").append(model).append("].").toString();
						}
						String last = viewModle[len - 1];
						if (last.startsWith("[") || last.endsWith("]")) {
							viewName = new StringBuilder(String.valueOf(viewName)).append(last).toString();
						} else {
							viewName = new StringBuilder(String.valueOf(viewName)).append("[").append(last).append("]").toString();
						}
						rdbConfig.setRdb_vname(viewName);
					}
				}
			}
			// Applies the same qualification to the table name; schemaName may already have been
			// set to "dbo" by the view step.
			if (!GWStringUtil.isEmpty(tableName)) {
				if (tableName.indexOf(".") <= 0) {
					if (GWStringUtil.isEmpty(schemaName)) {
						schemaName = "dbo";
					}
					if (tableName.startsWith("[") || tableName.endsWith("]")) {
						tableName = new StringBuilder("[").append(schemaName).append("].").append(tableName).toString();
					} else {
						tableName = new StringBuilder("[").append(schemaName).append("].[").append(tableName).append("]").toString();
					}
					rdbConfig.setRdb_table(tableName);
				} else {
					String[] tableModle = tableName.split("\\.");
					int len = tableModle.length;
					if (len >= 2) {
						String model = tableModle[len - 2];
						if (model.startsWith("[") || model.endsWith("]")) {
							tableName = new StringBuilder(String.valueOf(model)).append(".").toString();
						} else {
							tableName = new StringBuilder("[").append(model).append("].").toString();
						}
						String last = tableModle[len - 1];
						if (last.startsWith("[") || last.endsWith("]")) {
							tableName = new StringBuilder(String.valueOf(tableName)).append(last).toString();
						} else {
							tableName = new StringBuilder(String.valueOf(tableName)).append("[").append(last).append("]").toString();
						}
						rdbConfig.setRdb_table(tableName);
					}
				}
			}
		} else if (rbd_type == 2) {
			// Oracle: qualify names as "SCHEMA"."name"
			if (GWStringUtil.isEmpty(schemaName)) {
				// Without an explicit schema, the relational username becomes the schema and is
				// upper-cased; for example, user "app" and table "news" give "APP"."news".
				schemaName = rdb_username;
			}
			if (!GWStringUtil.isEmpty(viewName)) {
				if (viewName.indexOf(".") <= 0) {
					// A name that already contains a dot is kept exactly as given.
					viewName = new StringBuilder("\"").append(schemaName.toUpperCase()).append("\".\"").append(viewName).append("\"").toString();
				}
				rdbConfig.setRdb_vname(viewName);
			}
			if (!GWStringUtil.isEmpty(tableName)) {
				if (tableName.indexOf(".") <= 0) {
					tableName = new StringBuilder("\"").append(schemaName.toUpperCase()).append("\".\"").append(tableName).append("\"").toString();
				}
				rdbConfig.setRdb_table(tableName);
			}

		}

		// 4.5.judge rdb_all_type
		String rbd_all_type = taskProperties.getProperty("property_rdb_all_type");
		// The default is 2. A numeric value outside 0 to 2 also becomes 2, so "5" gives 2 and "1"
		// stays 1; a non-numeric value keeps the default.
		int irdb_all_type = 2;
		if (GWStringUtil.isNumberic(rbd_all_type)) {
			irdb_all_type = Integer.parseInt(rbd_all_type);
			if (irdb_all_type < 0 || irdb_all_type > 2) {
				irdb_all_type = 2;
			}
		}
		rdbConfig.setRdb_all_type(irdb_all_type);

		// 4.6.check that the view and table exist
		DbParams dbParams1 = new DbParams();
		// These params are used only to list tables and views; the client charset is read before
		// the step below sets it.
		dbParams1.setDbdatabase(rdbConfig.getRdb_database());
		dbParams1.setDbtype(rdbConfig.getRdb_type());
		dbParams1.setRdbClientCharset(rdbConfig.getRdb_client_charset());
		dbParams1.setDbuser(rdbConfig.getRdb_username());
		dbParams1.setDbpassword(rdbConfig.getRdb_password());
		dbParams1.setDbserver(rdbConfig.getRdb_server());

		boolean flag = false;
		if (!GWStringUtil.isEmpty(viewName)) {
			try {
				List<String> views = baseConfigLogic.getView(dbParams1);
				for (String vname : views) {
					// The names are compared ignoring case, and the spelling the database returns
					// replaces the built name, so later column lookups use the database's own
					// form.
					if (vname.equalsIgnoreCase(viewName)) {
						rdbConfig.setRdb_vname(vname);
						flag = true;
						break;
					}
				}
			} catch (ExceptionUtil e) {
				throw new GWException("获取关系库视图失败", e);
			}
			if (!flag) {
				throw new GWException(new StringBuilder("获取关系库视图不存在,").append(viewName).toString());
			}
		}

		flag = false;
		if (!GWStringUtil.isEmpty(tableName)) {
			try {
				List<String> table = baseConfigLogic.getTable(dbParams1);
				for (String tablename : table) {
					// Like the view check: the table must appear in the listing, or creation stops
					// with an error naming it.
					if (tablename.equalsIgnoreCase(tableName)) {
						rdbConfig.setRdb_table(tablename);
						flag = true;
						break;
					}
				}
			} catch (ExceptionUtil e) {
				throw new GWException("获取关系库表失败", e);
			}
			if (!flag) {
				throw new GWException(new StringBuilder("获取关系库表不存在,").append(tableName).toString());
			}
		}

		// 4.7.set rdb server_charset and client_charset
		String charset = taskProperties.getProperty("property_rdb_server_charset");
		if (!GWStringUtil.isEmpty(charset)) {
			// Same prefix mapping as the TRS charset: GB to 0, UTF-8 to 1, all else 0.
			if (charset.startsWith("GB")) {
				rdbConfig.setRdb_charset(0);
			} else if (charset.startsWith("UTF-8")) {
				rdbConfig.setRdb_charset(1);
			} else {
				rdbConfig.setRdb_charset(0);
			}
		} else {
			// set 0 as the default charset
			rdbConfig.setRdb_charset(0);
		}

		String clientCharset = taskProperties.getProperty("property_rdb_client_charset");
		if (!GWStringUtil.isEmpty(clientCharset)) {
			// The raw string is kept here, unlike the numeric server charset above.
			rdbConfig.setRdb_client_charset(clientCharset);
		} else {
			// set GB18030 as the default charset
			rdbConfig.setRdb_client_charset("GB18030");
		}

		// 5.set rdb where
		rdbConfig.setRdb_select(taskProperties.getProperty("property_rdb_where"));
		rdbConfig.setRdb_user_pk(true);
		// Policy 0 marks the full task; createTask changes it to 1 for the incremental copy, and
		// checkIsRelatedTask checks both values.
		rdbConfig.setRdb_policy(0);
		rdbConfig.setRdb_seg_thread(1);
		rdbConfig.setRdb_seg_record(5000);

		agentConfig.setRdbConfig(rdbConfig);

		// 6.run config
		runConfig.setRun_policy(0);
		// Run policy 0 means getTaskStatus never reports these tasks as scheduled.
		agentConfig.setRunConfig(runConfig);

		// 7.get field list from rdb
		RdbConfig rbdConfig2 = agentConfig.getRdbConfig();
		List<FieldData> field_list = new ArrayList<FieldData>();
		if (rbdConfig2 != null) {
			DbParams dbParams = new DbParams();
			dbParams.setDbdatabase(rbdConfig2.getRdb_database());
			dbParams.setDbtype(rbdConfig2.getRdb_type());
			dbParams.setRdbClientCharset(rbdConfig2.getRdb_client_charset());
			dbParams.setDbuser(rbdConfig2.getRdb_username());
			dbParams.setDbpassword(rbdConfig2.getRdb_password());
			dbParams.setDbserver(rbdConfig2.getRdb_server());
			dbParams.setView(rbdConfig2.getRdb_vname());
			dbParams.setTable(rbdConfig2.getRdb_table());

			// get field_list from view or table
			if (fieldsMap != null && fieldsMap.size() > 0) {
				// With a field map, only the mapped columns are kept, each taking the map value as
				// its alias; otherwise all columns of the view or table are used.
				field_list = getFieldListFromFieldMap(dbParams, fieldsMap);
			} else {
				field_list = getFieldList(dbParams);
			}
			// Throws if the list is empty or null, or if the key column is missing; in the view
			// case this overwrites aliases set from the field map.
			field_list = processFieldList(field_list, rdb_pk, rdb_view_pk, rbdConfig2.isRdb_view());
			if (rbdConfig2.isRdb_view()) {
				// A view's key maps to the table key, so the table key must exist among the
				// table's own columns as well.
				checkTablePkFieldExsit(dbParams, rdb_pk);
			}
		}
		agentConfig.setField_list(field_list);
		return agentConfig;
	}

	/**
	 * Matches the name ignoring case against the table's columns and throws when it is absent.
	 */
	private void checkTablePkFieldExsit(DbParams dbParams, String rdb_pk) throws GWException {
		boolean tflag = false;
		try {
			List<FieldData> fieldList = baseConfigLogic.getTableColumn(dbParams);
			for (FieldData field : fieldList) {
				if (field.getField_name().equalsIgnoreCase(rdb_pk)) {
					tflag = true;
					break;
				}
			}
			if (!tflag) {
				throw new GWException(new StringBuilder("主表主键字段不存在,").append(rdb_pk).toString());
			}
		} catch (ExceptionUtil e) {
			throw new GWException("获取数据库字段失败,", e);
		}
	}

	/**
	 * Whole seconds since the epoch; two tasks created in the same second get the same seed.
	 */
	private String buildCreatetime() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	/**
	 * Used when there is no product tag: "gw_" + username + "_" + seed, for example
	 * "gw_system_<seconds>" when no username is set.
	 */
	private String buildTaskName(String seed) {
		if (GWStringUtil.isEmpty(this.username)) {
			this.username = "system";
		}
		String taskname = new StringBuilder("gw_").append(this.username).append("_").append(seed).toString();
		return taskname;
	}

	/**
	 * Drops everything up to the first dot: "u.news" gives "news", while "news" and ".news" are
	 * returned unchanged.
	 */
	private String cutUsernameFormDatabase(String targetDatabase) {
		if (targetDatabase == null) {
			return null;
		}
		int index = targetDatabase.indexOf('.');
		if (index <= 0) {
			return targetDatabase;
		}
		return targetDatabase.substring(index + 1);
	}

	/**
	 * Builds tag_database_N, starting at N = 1 and increasing until neither the name nor its
	 * "_INC" form has a status. For example, if "prod_news_1" exists, the result is "prod_news_2".
	 * Falls back to the username, then "system", when no database part remains.
	 */
	private String buildTaskName(String tag, String targetDatabase, String seed) throws GWException {
		if (GWStringUtil.isEmpty(tag)) {
			return buildTaskName(seed);
		}
		targetDatabase = cutUsernameFormDatabase(targetDatabase);
		if (GWStringUtil.isEmpty(targetDatabase)) {
			targetDatabase = this.username;
		}
		if (GWStringUtil.isEmpty(targetDatabase)) {
			targetDatabase = "system";
		}
		int index = 0;
		String taskname = new StringBuilder(String.valueOf(tag)).append("_").append(targetDatabase).append("_").append(++index).toString();

		// Each step costs two full status listings, so the cost grows with the number of names
		// already taken.
		while ((getTaskStatus(taskname) != null) || (getTaskStatus(new StringBuilder(String.valueOf(taskname)).append("_INC").toString()) != null)) {
			taskname = new StringBuilder(String.valueOf(tag)).append("_").append(targetDatabase).append("_").append(++index).toString();
		}
		return taskname;
	}

	/**
	 * Matching is by prefix and case-sensitive; 1 to 5 are the type codes that getRdbServer and
	 * the name qualification branch on.
	 */
	private int checkRbdTypeFromURL(String url) {
		if (!GWStringUtil.isEmpty(url)) {
			if ((url.startsWith("jdbc:microsoft:sqlserver")) || (url.startsWith("jdbc:jtds:sqlserver")) || (url.startsWith("jdbc:sqlserver"))) {
				return 1;
			}
			if (url.startsWith("jdbc:oracle")) {
				return 2;
			}
			if (url.startsWith("jdbc:db2")) {
				return 3;
			}
			if (url.startsWith("jdbc:sybase")) {
				return 4;
			}
			if (url.startsWith("jdbc:mysql")) {
				return 5;
			}
		}
		return -1;
	}

	/**
	 * Public helper; an unrecognised URL has type -1, which reaches the default branch and throws.
	 */
	public GWDbURLParams getGWDbURLParamsFromURL(String url) throws GWException {
		int type = checkRbdTypeFromURL(url);
		return getRdbServer(type, url);
	}

	/**
	 * Splits a JDBC URL into host, port and database by string positions. Any index error from an
	 * unexpected layout is caught and rethrown as the same "illegal URL" GWException.
	 */
	private GWDbURLParams getRdbServer(int type, String url) throws GWException {
		GWDbURLParams gwRdbParame = new GWDbURLParams();
		gwRdbParame.setType(type);
		int index = -1;
		try {
			switch (type) {
			case 1: {
				String temp2 = null;
				if ((url.startsWith("jdbc:microsoft:sqlserver")) || (url.startsWith("jdbc:sqlserver"))) {
					temp2 = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
					gwRdbParame.setHost(temp2);
					temp2 = url.substring(url.lastIndexOf(":") + 1, ((url.indexOf(";") > 0) ? url.indexOf(";") : url.length()));
					gwRdbParame.setPort(temp2);

					// The database is taken from the first parameter that starts with
					// "DatabaseName=" after splitting on semicolons; if none matches, the port
					// string is stored as the database.
					index = url.indexOf("DatabaseName=");
					if (index > 0) {
						String[] params = url.split(";");
						for (String param : params) {
							if (param.startsWith("DatabaseName=")) {
								temp2 = param.substring(param.indexOf("DatabaseName=") + "DatabaseName=".length(), param.length());
								break;
							}
						}
						gwRdbParame.setDatabase(temp2);
					}
				} else if (url.startsWith("jdbc:jtds:sqlserver")) {
					temp2 = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
					gwRdbParame.setHost(temp2);
					temp2 = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
					gwRdbParame.setPort(temp2);

					index = url.indexOf(";");
					if (index > 0) {
						temp2 = url.substring(url.lastIndexOf("/") + 1, url.indexOf(";"));
					} else {
						temp2 = url.substring(url.lastIndexOf("/") + 1, url.length());
					}
					gwRdbParame.setDatabase(temp2);
				}
				break;
			}
			case 2: {
				// For example, "jdbc:oracle:thin:@h:1521:orcl": the part after @ is "h:1521:orcl",
				// giving host h, port 1521 and database orcl after the last colon.
				String temp2 = url.substring(url.indexOf("@") + 1, url.length());
				temp2 = temp2.substring(0, temp2.indexOf(":"));
				gwRdbParame.setHost(temp2);
				temp2 = url.substring(url.indexOf("@") + 1, url.length());
				temp2 = temp2.substring(temp2.indexOf(":") + 1, temp2.lastIndexOf(":"));
				gwRdbParame.setPort(temp2);
				temp2 = url.substring(url.lastIndexOf(":") + 1, url.length());
				gwRdbParame.setDatabase(temp2);
				break;
			}
			case 3: {
				String temp2 = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
				gwRdbParame.setHost(temp2);
				temp2 = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
				gwRdbParame.setPort(temp2);
				temp2 = url.substring(url.lastIndexOf("/") + 1, url.length());
				gwRdbParame.setDatabase(temp2);
				break;
			}
			case 4: {
				String temp2 = null;
				// For example, "jdbc:sybase:Tds:h:5000/d" gives host h, port 5000 and database d;
				// without a slash the database stays unset.
				temp2 = url.substring(url.indexOf("jdbc:sybase:Tds:") + "jdbc:sybase:Tds:".length(), url.lastIndexOf(":"));
				gwRdbParame.setHost(temp2);
				int i = url.lastIndexOf("/");
				temp2 = url.substring(url.lastIndexOf(":") + 1, ((i > 0) ? url.lastIndexOf("/") : url.length()));
				gwRdbParame.setPort(temp2);
				if (i > 0) {
					temp2 = url.substring(url.lastIndexOf("/") + 1, url.length());
					gwRdbParame.setDatabase(temp2);
				}
				break;
			}
			case 5: {
				String temp2 = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
				gwRdbParame.setHost(temp2);
				temp2 = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
				gwRdbParame.setPort(temp2);
				temp2 = url.substring(url.lastIndexOf("/") + 1, url.length());
				if (temp2.indexOf("?") >= 0) {
					temp2 = temp2.substring(0, temp2.indexOf("?"));
				}
				gwRdbParame.setDatabase(temp2);
				break;

			}
			default: {
				throw new GWException(new StringBuilder("数据库URL格式非法,").append(url).toString());
			}
			}
		} catch (Exception e) {
			// This also catches the GWException from the default branch, so unknown types are
			// wrapped with the same message.
			throw new GWException(new StringBuilder("数据库URL格式非法,").append(url).toString(), e);
		}
		return gwRdbParame;
	}

	/**
	 * The work path is used only to build the temp directory for the TRS config.
	 */
	private String getGWWorkPath() throws GWException {
		try {
			return this.baseConfigLogic.getWorkPath();
		} catch (ExceptionUtil e) {
			throw new GWException("获取网关工作路径失败,", e);
		}
	}

	/**
	 * A non-empty view name takes precedence, so view tasks list the view's columns, not the
	 * table's.
	 */
	private List<FieldData> getFieldList(DbParams dbParams) throws GWException {
		try {
			if (!GWStringUtil.isEmpty(dbParams.getView())) {
				return this.baseConfigLogic.getViewColumn(dbParams);
			}
			return this.baseConfigLogic.getTableColumn(dbParams);
		} catch (ExceptionUtil e) {
			throw new GWException("获取数据库字段失败,", e);
		}
	}

	/**
	 * Order follows the map's key iteration. Keys with no case-insensitive column match are
	 * dropped, and the alias is written onto the listed FieldData object itself.
	 */
	private List<FieldData> getFieldListFromFieldMap(DbParams dbParams, Map<String, String> fieldMap) throws GWException {
		List<FieldData> fieldList = getFieldList(dbParams);
		List<FieldData> fieldList2;
		if (fieldList != null) {
			fieldList2 = new ArrayList<FieldData>();
		} else {
			return null;
		}
		// The inner break keeps only the first matching column for each key.
		for (String fieldName : fieldMap.keySet()) {
			for (FieldData fieldData : fieldList) {
				if (fieldData.getField_name().equalsIgnoreCase(fieldName)) {
					fieldData.setAlias(fieldMap.get(fieldName));
					fieldList2.add(fieldData);
					break;
				}
			}
		}
		return fieldList2;
	}

	/**
	 * Marks exactly the columns whose name matches the key (ignoring case) as the primary key and
	 * clears the flag on all others. At least one match is required.
	 */
	private List<FieldData> processFieldList(List<FieldData> fieldList, String rdb_pk, String rbd_view_pk, boolean isView) throws GWException {
		if ((fieldList == null) || (fieldList.size() == 0)) {
			throw new GWException("字段列表为空");
		}
		boolean flag = false;
		if (isView) {
			if (GWStringUtil.isEmpty(rbd_view_pk)) {
				throw new GWException("视图主键为空");
			}
			for (FieldData field : fieldList) {
				if (field.getField_name().equalsIgnoreCase(rbd_view_pk)) {
					field.setField_upk(true);
					// In a view, the key column takes the table key's name as its alias and all
					// other aliases are cleared.
					field.setAlias(rdb_pk);
					flag = true;
				} else {
					field.setField_upk(false);
					field.setAlias("");
				}
			}
		} else {
			if (GWStringUtil.isEmpty(rdb_pk)) {
				throw new GWException("主表主键为空");
			}
			for (FieldData field : fieldList) {
				if (field.getField_name().equalsIgnoreCase(rdb_pk)) {
					field.setField_upk(true);
					flag = true;
				} else {
					field.setField_upk(false);
				}
			}
		}

		if (!flag) {
			if (isView) {
				throw new GWException(new StringBuilder("视图主键字段不存在,").append(rbd_view_pk).toString());
			}
			throw new GWException(new StringBuilder("主表主键字段不存在,").append(rdb_pk).toString());
		}
		return fieldList;
	}

	// rollback
	private boolean rollbackCreateTask(String taskName) throws GWException {
		// An empty name makes this a no-op returning false; callers ignore the boolean.
		if (!GWStringUtil.isEmpty(taskName)) {
			try {
				return baseConfigLogic.delete(taskName);
			} catch (ExceptionUtil e) {
				throw new GWException(new StringBuilder("任务[").append(taskName).append("]回滚失败").toString(), e);
			}
		}
		return false;
	}

	/**
	 * Accepts a pair only if both configs exist, the policies are 0 (full) and 1 (incremental),
	 * the names differ by "_INC", the field counts match, the first key columns agree in name and
	 * type, and the sync fields match, all compared ignoring case.
	 */
	private boolean checkIsRelatedTask(AgentConfig agentAll, AgentConfig agentInc) throws GWException {
		if ((agentAll == null) || (agentInc == null)) {
			return false;
		}
		// 1.check policy
		if ((agentAll.getRdbConfig().getRdb_policy() != 0) || (agentInc.getRdbConfig().getRdb_policy() != 1)) {
			// This guards against deleting a full task whose "_INC" partner was not created by
			// createTask.
			return false;
		}
		// 2.check task name
		String all_taskname = agentAll.getTask_name();
		String inc_taskname = agentInc.getTask_name();
		// For example, "prod_news_1" plus "_INC" must equal the incremental name, ignoring case.
		all_taskname = new StringBuilder(String.valueOf(all_taskname)).append("_INC").toString();
		if (!all_taskname.equalsIgnoreCase(inc_taskname)) {
			return false;
		}
		// 3.check field
		List<FieldData> all_FieldList = agentAll.getField_list();
		List<FieldData> inc_FieldList = agentInc.getField_list();
		// createTask gives both halves the same field list, so a size mismatch means the configs
		// have diverged.
		if (all_FieldList.size() != inc_FieldList.size()) {
			return false;
		}
		FieldData all_field_pk = null;
		FieldData inc_field_pk = null;
		for (FieldData field : all_FieldList) {
			if (field.isField_upk()) {
				all_field_pk = field;
				break;
			}
		}
		for (FieldData field : inc_FieldList) {
			if (field.isField_upk()) {
				inc_field_pk = field;
				break;
			}
		}

		// Only the first key field on each side is compared.
		if ((all_field_pk == null) || (inc_field_pk == null) || (!all_field_pk.getField_name().equalsIgnoreCase(inc_field_pk.getField_name())) || (all_field_pk.getField_type() != inc_field_pk.getField_type())) {
			return false;
		}

		// 4.check Node_sync_field
		if (agentAll.getNode_sync_field().equalsIgnoreCase(agentInc.getNode_sync_field())) {
			// The full task's sync field must be present, or this comparison would throw.
			return true;
		}

		return false;
	}

	/**
	 * Changes only the stored field; robotConfig keeps the host it was given at construction.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}

	/**
	 * Affects only names generated later by buildTaskName.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
