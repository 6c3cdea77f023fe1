/*
 * Implements the gateway connection by turning client calls into calls on one BaseConfigLogicImpl,
 * which each constructor wires to a RobotDAOImpl and a RobotConfig filled in first. Task creation
 * runs the caller's properties and optional field alias map through buildConfig. That step
 * validates parameters, parses the JDBC URL with checkRbdTypeFromURL and getRdbServer, quotes
 * table and view names, confirms they exist on the server and loads columns. createTask then
 * registers a full task, an incremental copy named with an "_INC" suffix, or both, and rolls back
 * the full task if a later step fails. deleteTask uses the same suffix and policy pair to remove
 * an incremental task together with its related full task.
 */
package com.calbedor.gateway.client.impl;

import com.calbedor.cis4.gateway.bean.AgentConfig;
import com.calbedor.cis4.gateway.bean.DbParams;
import com.calbedor.cis4.gateway.bean.DbStatus;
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

import org.apache.log4j.Logger;

/**
 * 
 * GW连接接口实现
 * 
 */
public class GWConnectionImpl implements GWConnection {

	/**
	 * Used only by rollbackCreateTask, to record a rollback delete that failed without masking the
	 * original error.
	 */
	private final static Logger s_logger = Logger.getLogger(GWConnectionImpl.class);

	/**
	 * Carries out every remote operation; all public methods go through this one instance, which
	 * shares robotDAO and robotConfig.
	 */
	private BaseConfigLogicImpl baseConfigLogic;

	private IRobotDAO robotDAO;

	/**
	 * Connection settings handed to the logic layer at construction; the setters at the end of the
	 * class change only the plain fields, never this object.
	 */
	private RobotConfig robotConfig;

	/**
	 * Plain copies of the constructor arguments; username also feeds task naming in buildTaskName
	 * and stays null after the no-argument constructor until setUsername is called.
	 */
	private String host;
	private String port;
	private String username;
	private String password;

	/**
	 * 构造方法
	 * 
	 */
	public GWConnectionImpl() {

		// The no-argument form targets the loopback host with built-in port, charset, value and
		// machine code, so testConnection never runs its machine-code check for it.
		robotDAO = new RobotDAOImpl();
		robotConfig = new RobotConfig();

		// Each connection object gets its own robot id from GenerateUtil.generate32.
		robotConfig.setRobotid(new StringBuilder().append(GenerateUtil.generate32()).toString());
		robotConfig.setRobothost("127.0.0.1");
		robotConfig.setRobotport(8004);
		robotConfig.setCharset("GBK");
		robotConfig.setRobotvalue(4000);
		robotConfig.setMachineCode("12345678");

		// The logic object receives the DAO and the config only after the config is fully
		// populated.
		baseConfigLogic = new BaseConfigLogicImpl();
		baseConfigLogic.setRobotDAO(robotDAO);
		baseConfigLogic.setRobotConfig(robotConfig);
	}

	/**
	 * 构造方法
	 * 
	 * @param host
	 *            网关服务器地址
	 * @param port
	 *            网关服务器端口
	 * @param username
	 *            网关用户名
	 * @param password
	 *            网关验证码
	 */
	public GWConnectionImpl(String host, String port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;

		robotDAO = new RobotDAOImpl();
		robotConfig = new RobotConfig();

		robotConfig.setRobothost(host);
		// Integer.parseInt throws NumberFormatException for a null or non-numeric port, so
		// construction fails before any logic object exists.
		robotConfig.setRobotport(Integer.parseInt(port));
		robotConfig.setRobotid(new StringBuilder().append(GenerateUtil.generate32()).toString());
		robotConfig.setCharset("GBK");
		robotConfig.setRobotvalue(4000);
		// The password doubles as the machine code that testConnection compares,
		// case-insensitively, with the code the DAO reports for a remote host.
		robotConfig.setMachineCode(password);

		baseConfigLogic = new BaseConfigLogicImpl();
		baseConfigLogic.setRobotDAO(robotDAO);
		baseConfigLogic.setRobotConfig(robotConfig);
	}

	/*
	 * 
	 * 获取网关元数据信息
	 * 
	 * @see
	 * com.calbedor.gateway.client.GWConnection#getMetaData()
	 */
	public GWMetaData getMetaData() throws GWException {

		try {
			String serverVersion = "";
			// An empty version reply is treated as a failed metadata read.
			serverVersion = baseConfigLogic.getServerVersion();
			if (GWStringUtil.isEmpty(serverVersion)) {
				throw new GWException("\u83b7\u53d6\u7f51\u5173\u5143\u6570\u636e\u4fe1\u606f\u5931\u8d25");
			}

			GWMetaDataImpl gwMeta = new GWMetaDataImpl();
			gwMeta.setServerVersion(serverVersion);
			// The version is parsed from the first space-separated word after the marker text,
			// split on dots: for example " 5.2 build 100" gives "5.2", so major 5 and minor 2. If
			// the marker is missing or there are fewer than two parts, major and minor are simply
			// not set; a non-numeric part makes parseInt throw, and the catch blocks wrap that.
			int start = serverVersion.indexOf("TRS Gateway");
			if (start >= 0) {
				serverVersion = serverVersion.substring(start + "TRS Gateway".length()).trim();
				String[] arrayVersion = serverVersion.split(" ");
				if (arrayVersion.length > 0) {
					String[] versions = arrayVersion[0].split("\\.");
					if (versions.length >= 2) {
						int serverMajorVersion = Integer.parseInt(versions[0]);
						int serverMinorVersion = Integer.parseInt(versions[1]);
						gwMeta.setServerMajorVersion(serverMajorVersion);
						gwMeta.setServerMinorVersion(serverMinorVersion);
					}
				}
			}

			// The currently loaded relational database status is attached after the version,
			// whether or not the version parse succeeded.
			DbStatus dbStatus = baseConfigLogic.getLoadedRdb();
			gwMeta.setDbStatus(dbStatus);

			return gwMeta;

		} catch (ExceptionUtil e) {
			throw new GWException("\u83b7\u53d6\u7f51\u5173\u5143\u6570\u636e\u4fe1\u606f\u5931\u8d25", e);
		} catch (Exception e1) {
			throw new GWException("\u83b7\u53d6\u7f51\u5173\u5143\u6570\u636e\u4fe1\u606f\u5931\u8d25", e1);
		}
	}

	/*
	 * 
	 * 创建网关任务
	 * 
	 * @see
	 * com.calbedor.gateway.client.GWConnection#createTask(java.util.Properties, java.util.Map)
	 */
	public String createTask(Properties properties, Map<String, String> fieldsMap) throws GWException {

		String result = null;
		try {
			// 构造任务结构
			AgentConfig agentConfig = buildConfig(properties, fieldsMap);
			// buildConfig returns null only when getRdbServer yields null; this is reported as a
			// parameter failure and ends in the rollback below.
			if (agentConfig == null) {
				throw new GWException("\u4efb\u52a1\u53c2\u6570\u83b7\u53d6\u5931\u8d25");
			}

			// The task type picks what gets created: absent means full then incremental, "ALL"
			// only full, "INC" only incremental; any other value adds nothing and the method
			// returns null.
			String taskType = properties.getProperty("property_task_type");

			// 创建全量任务
			if (taskType == null || taskType.equals("ALL")) {
				// The full task is added from agentConfig exactly as built, with rdb policy 0; it
				// must be added before the incremental branch mutates the same object.
				boolean zSuccess = baseConfigLogic.add(agentConfig);
				if (!zSuccess) {
					throw new GWException("\u521b\u5efa\u5168\u91cf\u4efb\u52a1\u5931\u8d25");
				}
				result = agentConfig.getTask_name();
			}

			if (taskType == null) {
				try {
					// The half-second pause happens only when both tasks are created back to back;
					// an interrupt is ignored.
					Thread.sleep(500);
				} catch (Exception e) {

				}
			}

			// 创建增量任务
			if (taskType == null || taskType.equals("INC")) {
				// Turns the same config into the incremental copy, e.g. "news_1" becomes
				// "news_1_INC" with policy 1, temp name equal to the new name and all_type 0.
				// deleteTask and checkIsRelatedTask depend on exactly this suffix and policy
				// pairing.
				String incTaskName = agentConfig.getTask_name();
				incTaskName += "_INC";

				agentConfig.getRdbConfig().setRdb_policy(1);
				agentConfig.getRdbConfig().setRdb_temp(incTaskName);
				agentConfig.getRdbConfig().setRdb_all_type(0);

				agentConfig.setTask_name(incTaskName);

				boolean zSuccess = baseConfigLogic.add(agentConfig);
				if (!zSuccess) {
					throw new GWException("\u521b\u5efa\u589e\u91cf\u4efb\u52a1\u5931\u8d25");
				}
				// When both tasks are created, the returned name is the incremental one.
				result = agentConfig.getTask_name();
			}

			return result;
		} catch (Exception e) {
			// result holds the full task name only when the full add succeeded and a later step
			// failed, so only that task is deleted; if buildConfig failed, result is null and
			// nothing is rolled back. Rollback failures are logged, not thrown.
			this.rollbackCreateTask(result);
			throw new GWException("\u521b\u5efa\u4efb\u52a1\u5931\u8d25", e);
		}
	}

	/*
	 * 
	 * 删除网关任务
	 * 
	 * @see
	 * com.calbedor.gateway.client.GWConnection#deleteTask(java.lang.String)
	 */
	public void deleteTask(String taskName) throws GWException {
		// A null or empty name is a silent no-op rather than an error.
		if (GWStringUtil.isEmpty(taskName)) {
			return;
		}
		try {
			AgentConfig agentInc = baseConfigLogic.get(taskName);
			if (agentInc == null) {
				throw new GWException("\u4efb\u52a1[" + taskName + "]\u5220\u9664\u5931\u8d25," + "\u627e\u4e0d\u5230\u8be5\u4efb\u52a1");
			}
			// Policy 1 marks an incremental task: it is deleted first, then its full partner is
			// found by cutting at the last "_INC", e.g. "news_1_INC" gives "news_1". The partner
			// is deleted only if checkIsRelatedTask confirms it belongs to this incremental task.
			if (agentInc.getRdbConfig().getRdb_policy() == 1) {
				if (!baseConfigLogic.delete(taskName)) {
					throw new GWException("\u4efb\u52a1[" + taskName + "]\u5220\u9664\u5931\u8d25");
				}

				String taskNameAll = agentInc.getTask_name();
				int indexForIncSurfix = taskNameAll.lastIndexOf("_INC");
				if (indexForIncSurfix != -1) {
					taskNameAll = taskNameAll.substring(0, indexForIncSurfix);
					AgentConfig agentAll = baseConfigLogic.get(taskNameAll);
					if (agentAll != null && this.checkIsRelatedTask(agentAll, agentInc)) {
						// 找到关联全量任务，删除全量任务
						if (!baseConfigLogic.delete(taskNameAll)) {
							throw new GWException("\u4efb\u52a1[" + taskNameAll + "]\u5220\u9664\u5931\u8d25");
						}
					}
				}
			} else {
				// Any other policy deletes only the named task, ignoring the returned flag; an
				// incremental task paired with it is left in place.
				baseConfigLogic.delete(taskName);
			}

		} catch (ExceptionUtil e) {
			throw new GWException("\u4efb\u52a1[" + taskName + "]\u5220\u9664\u5931\u8d25", e);
		}
	}

	/*
	 * 
	 * 获取网关任务列表
	 * 
	 * @see com.calbedor.gateway.client.GWConnection#getTaskNames()
	 */
	public String[] getTaskNames() throws GWException {
		try {
			List<AgentConfig> agentconfigs;
			// Names come back in the order gets() returns the configs.
			agentconfigs = baseConfigLogic.gets();
			List<String> taskList = new ArrayList<String>();
			for (AgentConfig agentconfig : agentconfigs) {

				taskList.add(agentconfig.getTask_name());
			}

			return taskList.toArray(new String[taskList.size()]);
		} catch (ExceptionUtil e) {
			throw new GWException("\u83b7\u53d6\u4efb\u52a1\u5217\u8868\u5931\u8d25", e);
		}
	}

	/*
	 * 
	 * 获取网关任务状态
	 * 
	 * @see
	 * com.calbedor.gateway.client.GWConnection#getTaskStatus(java.lang.String)
	 */
	public GWTaskStatus getTaskStatus(String taskName) throws GWException {
		try {
			// Fetches every task status and scans for an exact, case-sensitive name match,
			// returning null when none matches; each call costs a full status listing, which
			// buildTaskName repeats per candidate name.
			List<TaskStatus> taskStatusList = baseConfigLogic.getTaskStatus();

			GWTaskStatusImpl gwTaskStaus = new GWTaskStatusImpl();
			for (TaskStatus ts : taskStatusList) {
				if (ts.getTask_name().equals(taskName)) {
					gwTaskStaus.setTaskName(taskName);
					// The config is read only for its run policy; any policy of 1 or more marks
					// the task as scheduled, and createTask always builds tasks with policy 0.
					AgentConfig agentConfig = baseConfigLogic.get(taskName);

					int status = ts.getStatus();

					gwTaskStaus.setRunStatus(status);

					int run_policy = agentConfig.getRunConfig().getRun_policy();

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
			throw new GWException("\u83b7\u53d6\u4efb\u52a1\u72b6\u6001\u5931\u8d25", e);
		}
	}

	/**
	 * Listing tasks doubles as the connectivity check; the machine-code comparison runs only when
	 * the server has no tasks and the host is not a loopback name. Failures from the logic or DAO
	 * calls surface as GWException.
	 */
	public void testConnection() throws GWException {
		try {
			List<AgentConfig> agentConfigList = baseConfigLogic.gets();

			// 如果是远程服务器, 验证网关服务器验证码
			if (agentConfigList == null || agentConfigList.size() == 0) {
				String robotHost = robotConfig.getRobothost();
				// The loopback address must match exactly, while "localhost" is compared after
				// lowercasing.
				if (!robotHost.equals("127.0.0.1") && !robotHost.toLowerCase().equals("localhost")) {

					String rMac = robotDAO.getMachineCode();
					if (!rMac.equalsIgnoreCase(robotConfig.getMachineCode())) {
						throw new GWException("\u8fdc\u7a0b\u670d\u52a1\u5668\u5730\u5740(" + robotHost + ")\u9a8c\u8bc1\u7801\u9519\u8bef!");
					}
				}
			}

		} catch (ExceptionUtil e) {
			throw new GWException("\u8fde\u63a5\u7f51\u5173\u670d\u52a1\u5668\u5931\u8d25", e);
		}

	}

	/**
	 * 通过任务属性和字段列表构造任务结构
	 * 
	 * @param taskProperties
	 *            任务属性
	 * @param fieldsMap
	 *            字段列表
	 * @return 返回任务结构
	 * @throws GWException
	 */
	private AgentConfig buildConfig(Properties taskProperties, Map<String, String> fieldsMap) throws GWException {

		// ---------加载Trs库信息-----------

		String trs_host = taskProperties.getProperty("property_trs_host");
		// The five connection parameters are checked in order and the first empty one aborts, with
		// the property key in the message.
		if (GWStringUtil.isEmpty(trs_host)) {
			throw new GWException("\u63a5\u6536TRSServer\u5730\u5740\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_trs_host" + "]");
		}
		String trs_port = taskProperties.getProperty("property_trs_port");
		if (GWStringUtil.isEmpty(trs_port)) {
			throw new GWException("\u63a5\u6536TRSServer\u7aef\u53e3\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_trs_port" + "]");
		}
		String trs_username = taskProperties.getProperty("property_trs_username");
		if (GWStringUtil.isEmpty(trs_username)) {
			throw new GWException("\u63a5\u6536TRSServer\u7528\u6237\u540d\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_trs_username" + "]");
		}
		String trs_password = taskProperties.getProperty("property_trs_password");
		if (GWStringUtil.isEmpty(trs_password)) {
			throw new GWException("\u63a5\u6536TRSServer\u5bc6\u7801\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_trs_password" + "]");
		}
		String trs_database = taskProperties.getProperty("property_trs_database");
		if (GWStringUtil.isEmpty(trs_database)) {
			throw new GWException("\u63a5\u6536TRSServer\u6570\u636e\u540d\u79f0\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_trs_database" + "]");
		}

		// The database is qualified with the user name when not already: user "admin" and database
		// "news" give "admin.news"; "admin.news" stays as is.
		if (!trs_database.startsWith(new StringBuilder().append(trs_username).append(".").toString())) {
			trs_database = new StringBuilder().append(trs_username).append(".").append(trs_database).toString();
		}

		AgentConfig agentConfig = new AgentConfig();
		RdbConfig rdbConfig = new RdbConfig();
		MachineData virtual_view = new MachineData();
		RunConfig runConfig = new RunConfig();
		TrsConfig trsConfig = new TrsConfig();

		List<MachineData> machine_list = new ArrayList<MachineData>();

		// ---------构造任务名-----------
		String createtime = buildCreatetime();
		// Creation time in seconds; the same string seeds the fallback task name when no product
		// name is given.
		agentConfig.setCreate_time(Long.parseLong(createtime));
		String productName = taskProperties.getProperty("property_product_name");
		// Naming queries the server for existing task names, so building a config needs a working
		// connection.
		String taskname = buildTaskName(productName, trs_database, createtime);
		agentConfig.setTask_name(taskname);

		// A single machine entry numbered 0 is both the only list element and the virtual view.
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

		// ---------加载Trs库字符集-----------

		String trscharset = taskProperties.getProperty("property_rdb_client_charset");
		// The client charset property sets this code: a value starting "GB" gives 0, one starting
		// "UTF-8" gives 1, and anything else or empty gives 0.
		if (!GWStringUtil.isEmpty(trscharset)) {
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
		// ---------加载Trs库其他信息-----------

		trsConfig.setTrs_prefix(taskProperties.getProperty("property_trs_prefix"));
		trsConfig.setTrs_ctrl(taskProperties.getProperty("property_trs_control"));

		trsConfig.setTrs_policy(1);
		trsConfig.setTrs_batch(5000);

		// The temporary directory sits under the gateway work path, e.g. work path W becomes W, a
		// separator, then "temp".
		String gw_workPath = getGWWorkPath();
		trsConfig.setTrs_directory(new StringBuilder().append(gw_workPath).append(File.separatorChar).append("temp").toString());

		agentConfig.setTrsConfig(trsConfig);

		// ---------加载关系库信息-----------
		String rdb_url = taskProperties.getProperty("property_rdb_url");
		if (GWStringUtil.isEmpty(rdb_url)) {
			throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93URL\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_url" + "]");
		}
		// Types 1 to 5 come from the URL prefix and -1 is rejected here, so getRdbServer's default
		// branch is not reached from this path.
		int rbd_type = checkRbdTypeFromURL(rdb_url);
		if (rbd_type < 1) {
			throw new GWException("\u65e0\u6cd5\u8bc6\u522b\u5173\u7cfb\u5e93URL\u683c\u5f0f\uff1a" + rdb_url);
		}

		rdbConfig.setRdb_type(rbd_type);
		rdbConfig.setRdb_temp(taskname);
		GWDbURLParams gwRdbparame = this.getRdbServer(rbd_type, rdb_url);
		if (gwRdbparame == null) {
			return null;
		}

		// Server name for type 1: with no property it is "host,port"; a property such as "INST"
		// without a backslash becomes "host,port\INST"; a value that already contains a backslash
		// is used unchanged.
		if (rbd_type == 1) {
			String srvName = taskProperties.getProperty("property_rdb_srv_name");
			if (srvName == null) {
				srvName = new StringBuilder().append(gwRdbparame.getHost()).append(",").append(gwRdbparame.getPort()).toString();
			} else {
				int backSlash = srvName.indexOf('\\');
				if (backSlash < 0) {
					srvName = new StringBuilder().append(gwRdbparame.getHost()).append(",").append(gwRdbparame.getPort()).append("\\")
							.append(srvName).toString();
				}
			}
			rdbConfig.setRdb_server(srvName);
		} else if (rbd_type == 2) {
			String srvName = taskProperties.getProperty("property_rdb_srv_name");
			if (srvName == null) {
				srvName = gwRdbparame.getDescriptor();
			}
			if (srvName == null) {
				srvName = new StringBuilder().append(gwRdbparame.getHost()).append(":").append(gwRdbparame.getPort()).append("/")
						.append(gwRdbparame.getDatabase()).toString();
			}
			rdbConfig.setRdb_server(srvName);
		} else if (rbd_type == 4) {
			String srvName = taskProperties.getProperty("property_rdb_srv_name");
			if (srvName == null) {
				srvName = gwRdbparame.getHost();
			}
			rdbConfig.setRdb_server(srvName);
		} else {
			rdbConfig.setRdb_server(gwRdbparame.getHost());
		}

		String rdb_username = taskProperties.getProperty("property_rdb_username");
		if (GWStringUtil.isEmpty(rdb_username)) {
			throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u7528\u6237\u540d\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_username" + "]");
		}
		String rbd_password = taskProperties.getProperty("property_rdb_password");
		if (GWStringUtil.isEmpty(rbd_password)) {
			throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u5bc6\u7801\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_password" + "]");
		}

		rdbConfig.setRdb_username(rdb_username);
		rdbConfig.setRdb_password(rbd_password);

		// A database name parsed from the URL wins over property_rdb_dbname.
		if (!GWStringUtil.isEmpty(gwRdbparame.getDatabase())) {
			// URL中含有数据库名
			rdbConfig.setRdb_database(gwRdbparame.getDatabase());
		} else {
			// URL中没有数据库名, 取任务属性中的数据库名
			rdbConfig.setRdb_database(taskProperties.getProperty("property_rdb_dbname"));
		}

		// Fails only when both the database and the server name are empty.
		if (GWStringUtil.isEmpty(rdbConfig.getRdb_database()) && GWStringUtil.isEmpty(rdbConfig.getRdb_server())) {
			throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u6570\u636e\u5e93\u540d\u79f0\u53c2\u6570\u5b58\u5728\u7a7a\u503c");
		}

		// 视图/主表/主键信息
		// rbd_schema只用于表名前缀
		String schemaName = taskProperties.getProperty("property_rdb_schema");
		// The schema is used only to qualify bare table or view names in the quoting below.
		String tableName = taskProperties.getProperty("property_rdb_tablename");
		rdbConfig.setRdb_table(tableName);

		String rdb_pk = taskProperties.getProperty("property_rdb_primarykey");
		String viewName = taskProperties.getProperty("property_rdb_viewname");
		String rdb_view_pk = taskProperties.getProperty("property_rdb_view_primarykey");
		// At least one of table or view, and at least one of the two keys, must be present before
		// the view or no-view rules are applied.
		if (GWStringUtil.isEmpty(tableName) && GWStringUtil.isEmpty(viewName)) {
			throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u4e3b\u8868\u6216\u89c6\u56fe\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_tablename" + "]" + "or" + "[" + "property_rdb_viewname"
					+ "]");
		}
		if (GWStringUtil.isEmpty(rdb_pk) && GWStringUtil.isEmpty(rdb_view_pk)) {
			throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u8868\u6216\u89c6\u56fe\u4e3b\u952e\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_primarykey" + "]" + "or" + "[" + "property_rdb_view_primarykey"
					+ "]");
		}
		// With a view, the table and its key are still required and the view key becomes the node
		// sync field; without a view, the table key takes that role.
		if (!GWStringUtil.isEmpty(viewName)) { // 有视图的情况
			rdbConfig.setRdb_view(true);
			rdbConfig.setRdb_vname(viewName);
			agentConfig.setNode_sync_field(rdb_view_pk);
			if (GWStringUtil.isEmpty(tableName)) {
				throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u4e3b\u8868\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_tablename" + "]");
			}
			if (GWStringUtil.isEmpty(rdb_pk)) {
				throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u4e3b\u8868\u4e3b\u952e\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_primarykey" + "]");
			}
		} else { // 没有视图的情况
			rdbConfig.setRdb_view(false);
			if (GWStringUtil.isEmpty(rdb_pk)) {
				throw new GWException("\u63a5\u6536\u5173\u7cfb\u5e93\u4e3b\u8868\u4e3b\u952e\u53c2\u6570\u5b58\u5728\u7a7a\u503c" + "[" + "property_rdb_primarykey" + "]");
			}
			agentConfig.setNode_sync_field(rdb_pk);
		}

		// Type 1 names are wrapped in square brackets: bare "v" with no schema becomes
		// "[dbo].[v]", "[v]" becomes "[dbo].[v]", and "db.dbo.v" keeps only its last two parts as
		// "[dbo].[v]". A name starting with a dot counts as bare, because indexOf returns 0.
		if (rbd_type == 1) {

			// ---视图名和表名
			if (!GWStringUtil.isEmpty(viewName)) { // 有视图
				if (viewName.indexOf(".") <= 0) {
					if (GWStringUtil.isEmpty(schemaName)) {
						schemaName = "dbo";
					}
					// A bracket at either end is taken to mean the name is already quoted, so no
					// further brackets are added around it.
					if (viewName.startsWith("[") || viewName.endsWith("]")) {
						viewName = new StringBuilder().append("[").append(schemaName).append("].").append(viewName).toString();

					} else {
						viewName = new StringBuilder().append("[").append(schemaName).append("].[").append(viewName).append("]").toString();
					}
					rdbConfig.setRdb_vname(viewName);
				} else { // 视图名为xx.dbo.xxx格式
					// split drops empty trailing parts, so a name like "x." yields one part and
					// keeps the view name set earlier.
					String[] viewModle = viewName.split("\\.");
					int len = viewModle.length;
					if (len >= 2) {
						String model = viewModle[len - 2];
						if (model.startsWith("[") || model.endsWith("]")) {
							viewName = new StringBuilder().append(model).append(".").toString();
						} else {
							viewName = new StringBuilder().append("[").append(model).append("].").toString();
						}

						String last = viewModle[len - 1];
						if (last.startsWith("[") || last.endsWith("]")) {
							viewName = new StringBuilder().append(viewName).append(last).toString();
						} else {
							viewName = new StringBuilder().append(viewName).append("[").append(last).append("]").toString();
						}
						rdbConfig.setRdb_vname(viewName);
					}
				}
			}
			// The same bracket rules as for the view are applied to the table name.
			if (!GWStringUtil.isEmpty(tableName)) {
				if (tableName.indexOf(".") <= 0) {
					if (GWStringUtil.isEmpty(schemaName)) {
						schemaName = "dbo";
					}
					if (tableName.startsWith("[") || tableName.endsWith("]")) {
						tableName = new StringBuilder().append("[").append(schemaName).append("].").append(tableName).toString();

					} else {
						tableName = new StringBuilder().append("[").append(schemaName).append("].[").append(tableName).append("]").toString();
					}
					rdbConfig.setRdb_table(tableName);
				} else { // 表名为xx.dbo.xxx格式
					String[] tableModle = tableName.split("\\.");
					int len = tableModle.length;
					if (len >= 2) {
						String model = tableModle[len - 2];
						if (model.startsWith("[") || model.endsWith("]")) {
							tableName = new StringBuilder().append(model).append(".").toString();
						} else {
							tableName = new StringBuilder().append("[").append(model).append("].").toString();
						}

						String last = tableModle[len - 1];
						if (last.startsWith("[") || last.endsWith("]")) {
							tableName = new StringBuilder().append(tableName).append(last).toString();
						} else {
							tableName = new StringBuilder().append(tableName).append("[").append(last).append("]").toString();
						}
						rdbConfig.setRdb_table(tableName);
					}
				}
			}
		} else if (rbd_type == 2) {

			// For type 2 the schema defaults to the relational user and is uppercased and
			// double-quoted: user "scott" and table "t" give "\"SCOTT\".\"t\"". Names that already
			// contain a dot are kept as given, and the other types skip quoting entirely.
			if (GWStringUtil.isEmpty(schemaName)) {
				schemaName = rdb_username;
			}

			if (!GWStringUtil.isEmpty(viewName)) {
				if (viewName.indexOf(".") <= 0) {
					viewName = new StringBuilder().append("\"").append(schemaName.toUpperCase()).append("\".\"").append(viewName).append("\"")
							.toString();
				}
				rdbConfig.setRdb_vname(viewName);
			}

			if (!GWStringUtil.isEmpty(tableName)) {
				if (tableName.indexOf(".") <= 0) {
					tableName = new StringBuilder().append("\"").append(schemaName.toUpperCase()).append("\".\"").append(tableName).append("\"")
							.toString();
				}
				rdbConfig.setRdb_table(tableName);
			}
		}

		// all_type defaults to 2; a missing, non-numeric or out-of-range value keeps 2, so "5"
		// gives 2 and "1" gives 1. The incremental copy later forces it to 0.
		String rbd_all_type = taskProperties.getProperty("property_rdb_all_type");
		int irdb_all_type = 2;
		if (GWStringUtil.isNumberic(rbd_all_type)) {
			irdb_all_type = Integer.parseInt(rbd_all_type);
			if (irdb_all_type < 0 || irdb_all_type > 2) {
				irdb_all_type = 2;
			}
		}

		rdbConfig.setRdb_all_type(irdb_all_type);

		// ---------加载关系库其他信息-----------
		DbParams dbParams = new DbParams();
		dbParams.setDbdatabase(rdbConfig.getRdb_database());
		dbParams.setDbtype(rdbConfig.getRdb_type());
		dbParams.setRdbClientCharset(rdbConfig.getRdb_client_charset());
		dbParams.setDbuser(rdbConfig.getRdb_username());
		dbParams.setDbpassword(rdbConfig.getRdb_password());
		dbParams.setDbserver(rdbConfig.getRdb_server());

		// 检查库表是否存在
		boolean flag = false;
		// The quoted view name is matched case-insensitively against the server's list, and the
		// server's own spelling replaces it; no match is an error, so the quoting above must yield
		// the form the server lists.
		if (!GWStringUtil.isEmpty(viewName)) {
			try {
				List<String> views = this.baseConfigLogic.getView(dbParams);
				for (String vname : views) {
					if (vname.equalsIgnoreCase(viewName)) {
						rdbConfig.setRdb_vname(vname);
						flag = true;
						break;
					}
				}
			} catch (ExceptionUtil e) {
				throw new GWException("\u83b7\u53d6\u5173\u7cfb\u5e93\u89c6\u56fe\u5931\u8d25", e);
			}
			if (!flag) {
				throw new GWException("\u83b7\u53d6\u5173\u7cfb\u5e93\u89c6\u56fe\u4e0d\u5b58\u5728," + viewName);
			}
		}

		// The flag is reset so the table check is independent of the view result; the table
		// follows the same matching rule.
		flag = false;
		if (!GWStringUtil.isEmpty(tableName)) {
			try {
				List<String> table = this.baseConfigLogic.getTable(dbParams);
				for (String tablename : table) {
					if (tablename.equalsIgnoreCase(tableName)) {
						rdbConfig.setRdb_table(tablename);
						flag = true;
						break;
					}
				}
			} catch (ExceptionUtil e) {
				throw new GWException("\u83b7\u53d6\u5173\u7cfb\u5e93\u8868\u5931\u8d25", e);
			}
			if (!flag) {
				throw new GWException("\u83b7\u53d6\u5173\u7cfb\u5e93\u8868\u4e0d\u5b58\u5728," + tableName);
			}
		}

		// ---------加载关系库其他信息-----------

		String charset = taskProperties.getProperty("property_rdb_server_charset");

		// The server charset uses the same prefix mapping as the client charset: "GB" gives 0,
		// "UTF-8" gives 1, and anything else gives 0.
		if (!GWStringUtil.isEmpty(charset)) {
			if (charset.startsWith("GB")) {
				rdbConfig.setRdb_charset(0);
			} else if (charset.startsWith("UTF-8")) {
				rdbConfig.setRdb_charset(1);
			} else {
				rdbConfig.setRdb_charset(0);
			}
		} else {
			rdbConfig.setRdb_charset(0);
		}

		// The client charset name is stored as given, or "GB18030" when it is empty.
		String clientCharset = taskProperties.getProperty("property_rdb_client_charset");
		if (!GWStringUtil.isEmpty(clientCharset)) {
			rdbConfig.setRdb_client_charset(clientCharset);
		} else {
			rdbConfig.setRdb_client_charset("GB18030");
		}

		rdbConfig.setRdb_select(taskProperties.getProperty("property_rdb_where"));

		// Policy 0 marks the config as a full task, which deleteTask and checkIsRelatedTask read
		// back to tell full and incremental tasks apart.
		rdbConfig.setRdb_user_pk(true);
		rdbConfig.setRdb_policy(0);
		rdbConfig.setRdb_seg_thread(1);
		rdbConfig.setRdb_seg_record(5000);

		agentConfig.setRdbConfig(rdbConfig);

		// ---------加载运行信息-----------

		runConfig.setRun_policy(0);

		agentConfig.setRunConfig(runConfig);

		// ---------加载字段信息-----------
		RdbConfig rbdConfig2 = agentConfig.getRdbConfig();
		List<FieldData> field_list = new ArrayList<FieldData>();
		if (rbdConfig2 != null) {

			DbParams dbParams2 = new DbParams();
			dbParams2.setDbdatabase(rbdConfig2.getRdb_database());
			dbParams2.setDbtype(rbdConfig2.getRdb_type());
			dbParams2.setRdbClientCharset(rbdConfig2.getRdb_client_charset());
			dbParams2.setDbuser(rbdConfig2.getRdb_username());
			dbParams2.setDbpassword(rbdConfig2.getRdb_password());
			dbParams2.setDbserver(rbdConfig2.getRdb_server());
			dbParams2.setView(rbdConfig2.getRdb_vname());
			dbParams2.setTable(rbdConfig2.getRdb_table());

			// A non-empty fieldsMap limits the task to the mapped columns with their aliases;
			// otherwise every column of the view, or of the table when there is no view, is used.
			if (fieldsMap != null && fieldsMap.size() > 0) {
				field_list = this.getFieldListFromFieldMap(dbParams2, fieldsMap);
			} else {
				field_list = this.getFieldList(dbParams2);
			}

			// processFieldList marks the key column; for views the table key is then checked
			// against the table's own columns as well.
			field_list = this.processFieldList(field_list, rdb_pk, rdb_view_pk, rbdConfig2.isRdb_view());

			if (rbdConfig2.isRdb_view()) {
				this.checkTablePkFieldExsit(dbParams2, rdb_pk);
			}
		}
		agentConfig.setField_list(field_list);

		return agentConfig;
	}

	/**
	 * 检查主表是否存在主键字段
	 * 
	 * @throws GWException
	 */
	private void checkTablePkFieldExsit(DbParams dbParams, String rdb_pk) throws GWException {

		// Scans the columns from getTableColumn for the key, ignoring case; a missing key is
		// reported with its name.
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
				throw new GWException("\u4e3b\u8868\u4e3b\u952e\u5b57\u6bb5\u4e0d\u5b58\u5728," + rdb_pk);
			}

		} catch (ExceptionUtil e) {
			throw new GWException("\u83b7\u53d6\u6570\u636e\u5e93\u5b57\u6bb5\u5931\u8d25,", e);
		}

	}

	/**
	 * 生成任务创建时间
	 * 
	 * @return 返回时间戳（秒，从1970年1月1日00:00:00算起）
	 */
	private String buildCreatetime() {
		// Integer division drops the milliseconds, e.g. 1500999 ms gives "1500".
		return String.valueOf(System.currentTimeMillis() / 1000l);
	}

	/**
	 * 根据种子构造任务名
	 * 
	 * @param seed
	 *            种子
	 * @return 返回任务名
	 */
	private String buildTaskName(String seed) {
		// The fallback name has the form "gw_<username>_<seed>", e.g. "gw_u1_1500"; an empty
		// username is replaced by "system" and written back to the field, so getUsername returns
		// it afterwards. No uniqueness check is made on this path.
		if (GWStringUtil.isEmpty(username)) {
			username = "system";
		}
		String taskname = "gw_" + username + "_" + seed;
		return taskname;
	}

	/**
	 * 截取数据库名或描述信息的用户名
	 * 
	 * @param targetDatabase
	 * @return 若含有用户名,截取,否则返回原值
	 */
	private String cutUsernameFormDatabase(String targetDatabase) {
		// Drops everything up to the first dot: "admin.news" gives "news". No dot, or a leading
		// dot, returns the value unchanged, and null returns null.
		if (targetDatabase == null) {
			return null;
		}
		int index = targetDatabase.indexOf('.');
		if (index <= 0) {
			return targetDatabase;
		} else {
			return targetDatabase.substring(index + 1);
		}
	}

	/**
	 * 通过taskTag和basename构造任务名 确保任务名不重复
	 * 
	 * @param taskTag
	 *            前缀标示
	 * @param targetDatabase
	 *            目标源数据名称
	 * @param seed
	 *            种子
	 * @return 若传递的种子重复，则在此种子上增加计数器以确保生成任务不重复
	 * @throws GWException
	 */
	private String buildTaskName(String taskTag, String targetDatabase, String seed) throws GWException {
		// Without a product tag the name falls back to the time-based form.
		if (GWStringUtil.isEmpty(taskTag)) {
			return buildTaskName(seed);
		}
		targetDatabase = cutUsernameFormDatabase(targetDatabase);
		if (GWStringUtil.isEmpty(targetDatabase)) {
			targetDatabase = username;
		}
		if (GWStringUtil.isEmpty(targetDatabase)) {
			targetDatabase = "system";
		}

		// The base name is capped at 12 characters: tag "report" and "admin.news" give
		// "report_news", while "products" and "articles" give "products_art".
		String basename = taskTag + "_" + targetDatabase;
		if (basename.length() > 12) {
			basename = basename.substring(0, 12);
		}
		int index = 0;
		String taskname = basename + "_" + (++index);
		// The counter rises until neither the name nor its "_INC" form has a status: if
		// "report_news_1" exists, "report_news_2" is tried. Each probe lists all task statuses
		// twice.
		while (getTaskStatus(taskname) != null || getTaskStatus(taskname + "_INC") != null) {
			taskname = basename + "_" + (++index);
		}
		return taskname;
	}

	/**
	 * 验证URL是否合法
	 * 
	 * @param url
	 * @return 返回关系型数据库类型, -1表示非法
	 */
	private int checkRbdTypeFromURL(String url) {
		// Prefixes are matched case-sensitively: type 1 for the three sqlserver forms, 2 for
		// oracle, 3 for db2, 4 for both sybase forms, 5 for mysql, and -1 for anything else.
		if (GWStringUtil.isEmpty(url)) {
			return -1;
		}
		if (url.startsWith("jdbc:microsoft:sqlserver")) { // 微软
			return 1;
		} else if (url.startsWith("jdbc:jtds:sqlserver")) {
			return 1;
		} else if (url.startsWith("jdbc:sqlserver")) {
			return 1;
		} else if (url.startsWith("jdbc:oracle")) {
			return 2;
		} else if (url.startsWith("jdbc:db2")) {
			return 3;
		} else if (url.startsWith("jdbc:sybase:Tds:")) {
			return 4;
		} else if (url.startsWith("jdbc:jtds:sybase")) {
			return 4;
		} else if (url.startsWith("jdbc:mysql")) {
			return 5;
		}
		return -1;
	}

	/**
	 * 获取关系库URL参数
	 * 
	 * @param url
	 * @return 返回GWDbURLParams对象，若URL非法，则抛出异常
	 * @throws GWException
	 */
	public GWDbURLParams getGWDbURLParamsFromURL(String url) throws GWException {
		// An unrecognised URL gives type -1, and getRdbServer then throws instead of returning
		// partial parameters.
		int type = this.checkRbdTypeFromURL(url);
		return getRdbServer(type, url);
	}

	/**
	 * 截取得到GWDbURLParams对象
	 * 
	 * @param type
	 * @return 返回GWDbURLParams对象，如果type参数或URL非法，则抛出异常
	 * @throws GWException
	 */
	private GWDbURLParams getRdbServer(int type, String url) throws GWException {
		// Fields are cut out by separator positions rather than parsed; an index error from a URL
		// missing a separator is wrapped by the catch at the end with the URL in the message.
		GWDbURLParams gwRdbParame = new GWDbURLParams();
		gwRdbParame.setType(type);
		String temp = "";

		int index = -1;
		try {
			switch (type) {
			case 1: // jdbc:microsoft:sqlserver://127.0.0.1:1433;
				// DatabaseName=exampleDB
				if (url.startsWith("jdbc:microsoft:sqlserver") || url.startsWith("jdbc:sqlserver")) {
					temp = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
					gwRdbParame.setHost(temp);
					index = url.indexOf(";");
					temp = url.substring(url.lastIndexOf(":") + 1, index > 0 ? index : url.length());
					gwRdbParame.setPort(temp);
					if (index > 0) {
						String[] params = url.split(";");
						for (String param : params) {
							if (param.startsWith("DatabaseName=")) {
								temp = param.substring("DatabaseName=".length());
								gwRdbParame.setDatabase(temp);
								break;
							}
						}
					}
				} else if (url.startsWith("jdbc:jtds:sqlserver")) {
					// jdbc:jtds:sqlserver://127.0.0.1:1433/exampleDB;selectMethod=cursor
					temp = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
					gwRdbParame.setHost(temp);
					temp = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
					gwRdbParame.setPort(temp);
					index = url.indexOf(";");
					if (index > 0) {
						temp = url.substring(url.lastIndexOf("/") + 1, url.indexOf(";"));
					} else {
						temp = url.substring(url.lastIndexOf("/") + 1, url.length());
					}
					gwRdbParame.setDatabase(temp);
				}

				break;

			case 2: // jdbc:oracle:thin:@127.0.0.1:1521:ORCL
			// 或
			// jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=127.0.0.1)(PORT=1521))
			// (CONNECT_DATA=(SERVICE_NAME=ORCL)))
			{
				// The text after "@" is stored whole as the descriptor when it starts with
				// "(DESCRIPTION", leaving host, port and database unset. Otherwise "h:1521:ORCL"
				// splits into host "h", port "1521" and database "ORCL".
				temp = url.substring(url.indexOf("@") + 1, url.length());
				if (temp.startsWith("(DESCRIPTION")) { // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=127.0.0.1)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=ORCL)))
					gwRdbParame.setDescriptor(temp);
				} else { // jdbc:oracle:thin:@127.0.0.1:1521:ORCL
					temp = temp.substring(0, temp.indexOf(":"));
					gwRdbParame.setHost(temp);

					temp = url.substring(url.indexOf("@") + 1, url.length());
					temp = temp.substring(temp.indexOf(":") + 1, temp.lastIndexOf(":"));
					gwRdbParame.setPort(temp);

					temp = url.substring(url.lastIndexOf(":") + 1, url.length());
					gwRdbParame.setDatabase(temp);
				}
				break;
			}
			case 3: // jdbc:db2://127.0.0.1:50000/exampleDB
			{
				temp = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
				gwRdbParame.setHost(temp);
				temp = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
				gwRdbParame.setPort(temp);
				temp = url.substring(url.lastIndexOf("/") + 1, url.length());
				gwRdbParame.setDatabase(temp);
				break;
			}
			case 4: // jdbc:sybase:Tds:2.222.5:5000/databaseName
			{
				if (url.startsWith("jdbc:sybase:Tds:")) {
					// For "jdbc:sybase:Tds:h:5000/db;opt" the host runs from after the prefix to
					// the last colon ("h"), the port is "5000" and the database "db", with the
					// options after the semicolon dropped.
					int lastColon = url.lastIndexOf(":");
					int lastSlash = url.lastIndexOf("/");

					temp = url.substring("jdbc:sybase:Tds:".length(), lastColon);
					gwRdbParame.setHost(temp);

					if (lastSlash > 0) {
						temp = url.substring(lastColon + 1, lastSlash);
					} else {
						temp = url.substring(lastSlash + 1);
					}
					gwRdbParame.setPort(temp);
					if (lastSlash > 0) {
						int option = url.indexOf(';');
						if (option > 0) {
							temp = url.substring(lastSlash + 1, option);
						} else {
							temp = url.substring(lastSlash + 1);
						}
						gwRdbParame.setDatabase(temp);
					}
				} else if (url.startsWith("jdbc:jtds:sybase")) {
					// jdbc:jtds:sybase://11.222.33:5000/DBName;selectMethod=cursor
					int lastColon = url.lastIndexOf(":");
					// Same cut as the Tds form, but the host starts after "//".
					int lastSlash = url.lastIndexOf("/");

					temp = url.substring(url.indexOf("//") + 2, lastColon);
					gwRdbParame.setHost(temp);
					temp = url.substring(lastColon + 1, lastSlash);
					gwRdbParame.setPort(temp);

					int option = url.indexOf(";");
					if (option > 0) {
						temp = url.substring(lastSlash + 1, option);
					} else {
						temp = url.substring(lastSlash + 1);
					}
					gwRdbParame.setDatabase(temp);
				}
				break;
			}
			case 5: // mysql：jdbc:mysql://127.0.0.1:3306/exampleDB?propertyName1=propertyValue1&propertyName2=propertyValue2...
			{
				temp = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
				gwRdbParame.setHost(temp);
				temp = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
				gwRdbParame.setPort(temp);
				temp = url.substring(url.lastIndexOf("/") + 1, url.length());
				int option = temp.indexOf('?');
				if (option > 0) {
					temp = temp.substring(0, option);
				}
				gwRdbParame.setDatabase(temp);
				break;
			}
			default: {
				// Only a type outside 1 to 5 reaches this point.
				throw new GWException("\u6570\u636e\u5e93URL\u683c\u5f0f\u975e\u6cd5," + url);
			}
			}
			return gwRdbParame;
		} catch (Exception e) {
			throw new GWException("\u6570\u636e\u5e93URL\u683c\u5f0f\u975e\u6cd5," + url, e);
		}
	}

	/**
	 * 获取网关工作路径
	 * 
	 * @return 返回网关工作路径
	 * @throws GWException
	 */
	private String getGWWorkPath() throws GWException {

		try {

			// The work path comes from the logic layer, and its failure is wrapped with a
			// path-specific message.
			return baseConfigLogic.getWorkPath();
		} catch (ExceptionUtil e) {
			throw new GWException("\u83b7\u53d6\u7f51\u5173\u5de5\u4f5c\u8def\u5f84\u5931\u8d25,", e);
		}
	}

	/**
	 * 获取字段列表
	 * 
	 * @param dbParams
	 *            表连接参数
	 * @return 返回字段列表
	 * @throws GWException
	 */
	private List<FieldData> getFieldList(DbParams dbParams) throws GWException {
		try {
			// A set view name wins over the table when loading columns.
			if (!GWStringUtil.isEmpty(dbParams.getView())) {
				return baseConfigLogic.getViewColumn(dbParams);
			} else {
				return baseConfigLogic.getTableColumn(dbParams);
			}

		} catch (ExceptionUtil e) {
			throw new GWException("\u83b7\u53d6\u6570\u636e\u5e93\u5b57\u6bb5\u5931\u8d25,", e);
		}
	}

	/**
	 * 获取自定义字段列表
	 * 
	 * @param dbParams
	 *            表连接参数
	 * @param fieldMap
	 *            字段别名Map
	 * @return 返回字段列表
	 * @throws GWException
	 */
	private List<FieldData> getFieldListFromFieldMap(DbParams dbParams, Map<String, String> fieldMap) throws GWException {
		// The result follows the map's key order, matching names case-insensitively; keys with no
		// column are dropped silently, and the aliases are written onto the FieldData objects that
		// getFieldList returned.
		List<FieldData> fieldList = this.getFieldList(dbParams);
		if (fieldList != null) {
			List<FieldData> fieldList2 = new ArrayList<FieldData>();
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
		return null;
	}

	/**
	 * 处理字段列表
	 * 
	 * @param fieldList
	 *            字段列表
	 * @param rdb_pk
	 *            主表主键
	 * @param rbd_view_pk
	 *            视图主键
	 * @param isView
	 *            是否依赖视图
	 * @return 返回处理过的字段列表
	 * @throws GWException
	 */
	private List<FieldData> processFieldList(List<FieldData> fieldList, String rdb_pk, String rbd_view_pk, boolean isView) throws GWException {

		// An empty or null list, including a null from getFieldListFromFieldMap, is rejected.
		if (fieldList == null || fieldList.size() == 0) {
			throw new GWException("\u5b57\u6bb5\u5217\u8868\u4e3a\u7a7a");
		}

		boolean flag = false;
		// For a view every field is rewritten: the view key gets the table key name as its alias
		// and all others get "", replacing any alias from the field map. In table mode aliases are
		// kept and only the key flags change. Every field whose name matches the key, ignoring
		// case, is marked as key.
		if (isView) {
			if (GWStringUtil.isEmpty(rbd_view_pk)) {
				throw new GWException("\u89c6\u56fe\u4e3b\u952e\u4e3a\u7a7a");
			}
			for (FieldData field : fieldList) {
				if (field.getField_name().equalsIgnoreCase(rbd_view_pk)) {
					field.setField_upk(true);
					field.setAlias(rdb_pk);
					flag = true;
				} else {
					field.setField_upk(false);
					field.setAlias("");
				}
			}
		} else {
			if (GWStringUtil.isEmpty(rdb_pk)) {
				throw new GWException("\u4e3b\u8868\u4e3b\u952e\u4e3a\u7a7a");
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

		// If no field matched the key name, the error names whichever key was required.
		if (!flag) {
			if (isView) {
				throw new GWException("\u89c6\u56fe\u4e3b\u952e\u5b57\u6bb5\u4e0d\u5b58\u5728," + rbd_view_pk);
			} else {
				throw new GWException("\u4e3b\u8868\u4e3b\u952e\u5b57\u6bb5\u4e0d\u5b58\u5728," + rdb_pk);
			}
		}

		return fieldList;
	}

	/**
	 * 回滚创建的任务
	 * 
	 * @param taskName
	 *            任务名
	 * @return 返回回滚任务，结果true=回滚成功,false=回滚失败
	 * @throws GWException
	 */
	private boolean rollbackCreateTask(String taskName) throws GWException {
		// An empty name returns false without calling the server.
		if (GWStringUtil.isEmpty(taskName)) {
			return false;
		}
		try {
			return baseConfigLogic.delete(taskName);
		} catch (ExceptionUtil e) {
			s_logger.error("\u4efb\u52a1[" + taskName + "]\u56de\u6eda\u5931\u8d25", e);
		}
		return false;
	}

	/**
	 * 验证是否关联任务
	 * 
	 * @param agentAll
	 *            全量任务
	 * @param agentInc
	 *            增量任务
	 * @return 返回验证结果，true=关联
	 * @throws GWException
	 */
	private boolean checkIsRelatedTask(AgentConfig agentAll, AgentConfig agentInc) throws GWException {
		// Related means the full task has policy 0 and the incremental one policy 1, with names
		// differing only by "_INC" (ignoring case).
		if (agentAll == null || agentInc == null) {
			return false;
		}
		if (agentAll.getRdbConfig().getRdb_policy() != 0 || agentInc.getRdbConfig().getRdb_policy() != 1) {
			return false;
		}

		String all_taskname = agentAll.getTask_name();
		String inc_taskname = agentInc.getTask_name();
		all_taskname += "_INC";
		if (!all_taskname.equalsIgnoreCase(inc_taskname)) {
			return false;
		}

		// 主键字段名和主键字段类型一样
		List<FieldData> all_FieldList = agentAll.getField_list();
		List<FieldData> inc_FieldList = agentInc.getField_list();
		// Both tasks also need the same field count and matching first key fields by name
		// (ignoring case) and type, plus equal node sync fields.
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

		if (all_field_pk == null || inc_field_pk == null) {
			return false;
		}

		if (all_field_pk.getField_name().equalsIgnoreCase(inc_field_pk.getField_name())
				&& all_field_pk.getField_type() == inc_field_pk.getField_type()) {
			if (agentAll.getNode_sync_field().equalsIgnoreCase(agentInc.getNode_sync_field())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 设置网关服务器地址
	 * 
	 * @param host
	 *            网关服务器地址
	 */
	public void setHost(String host) {
		// The setters only store values: the RobotConfig built in the constructor keeps its host,
		// port and machine code, while a new username does change later task names.
		this.host = host;
	}

	/**
	 * 获取网关服务器地址
	 * 
	 * @return 返回网关服务器地址
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 设置网关服务器端口
	 * 
	 * @param port
	 *            网关服务器端口
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * 获取网关服务器端口
	 * 
	 * @return 返回网关服务器端口
	 */
	public String getPort() {
		return port;
	}

	/**
	 * 设置网关连接用户名
	 * 
	 * @param username
	 *            网关连接用户名
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 获取网关连接用户名
	 * 
	 * @return 返回网关连接用户名
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * 设置网关连接验证码
	 * 
	 * @param password
	 *            网关连接验证码
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 获取网关连接验证码
	 * 
	 * @return 返回网关连接验证码
	 */
	public String getPassword() {
		return password;
	}

}
