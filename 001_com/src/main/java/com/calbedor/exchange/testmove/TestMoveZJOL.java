/*
 * Moves rows from a source database into the content system. saveInfor turns each row into a
 * channel, links it to a parent found by source id, stores a publish folder path and attaches a
 * metadata view. saveNews reads a CLOB column and stores it as the "content" property of a new
 * metadata record. Both start by calling initLogger, which replaces the shared DataMigrationLogger
 * and points this class's log at an appended file. Both stop early when the logger reports -1. A
 * failure is logged and rethrown as WCMException after the result set, statement and connection
 * are released.
 */
package com.calbedor.exchange.testmove;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.exchange.DataMigrationLogger;
import com.calbedor.exchange.ExchangeHelper;
import com.calbedor.exchange.MyDBManager;
import com.calbedor.exchange.metadata.WebSiteConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class TestMoveZJOL {

	private static Logger logger = Logger.getLogger(TestMoveZJOL.class);
	// 源数据库操作管理
	protected MyDBManager m_oDBMgr = null;
	/**
	 * Used only by initLogger, to find the log directory.
	 */
	protected FilesMan filesMan = null;
	/**
	 * Replaced on every initLogger call. saveInfor and saveNews both set it first, before any
	 * record call uses it.
	 */
	protected DataMigrationLogger m_oDLogger = null;
	
	MetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	//
	//
	public TestMoveZJOL(MyDBManager _dbMgr) {
		super();
		m_oDBMgr = _dbMgr;
		//
		filesMan = FilesMan.getFilesMan();
		// Looked up by id from the factory and cast, so a differently typed registration would
		// fail here with ClassCastException.
		m_oMetaViewEmployerMgr = 
				(MetaViewEmployerMgr)
				DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}
	
	
	
	
	public void saveInfor(String sql,int orgGroup) throws Exception{
		//
		initLogger(orgGroup);
		
		//
		//1.查询数据的时候需要判断，是不是已经迁移完了
		//读取上次迁移的id
		int nLasMigrationId = m_oDLogger.readLastInfo();
		//如果迁移成功，不进行处理
		if(nLasMigrationId==-1){
			//已经迁移到了尽头
			logger.warn("[ID="+orgGroup+"]已经迁移完，重复执行！");
			return;
		}
		
		logger.info("End Data Migration to ["+orgGroup+"]!");
		//
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		//
		int nSrcId = 0;
		//
		try{
			//1.获取连接
			oConn = m_oDBMgr.getConnection();
			//2.查询数据库数据
			oPreStmt = oConn.prepareStatement(sql);	
			result = oPreStmt.executeQuery();
			while(result.next()){
				// Rows are numbered from 1 in query order. This counter is the id passed to the
				// migration logger and used in error messages.
				nSrcId++;
				//
				Channel channel = Channel.createNewInstance();	//新建栏目对象
				//记录开始迁移
				m_oDLogger.recordStartData(nSrcId);
				
				//4.把查询数据 rs 中的参数加到栏目对象中
				ExchangeHelper.readFromRs(channel, result,
				result.getMetaData(), m_oDBMgr.getDbType());
			
				//parent_id为0时是顶级栏目
				if(result.getInt("parent_id")==0 ){
					// A parent_id of 0 marks a top-level channel, named just by CHNLDESC.
					channel.setParent(0);
					channel.setName(result.getString("CHNLDESC"));
				}else{
					// The parent is the channel whose sourceid equals this row's parent_id, so
					// parents must already have been migrated. If none exists, the row is skipped
					// after recordStartData but without recordEndData.
					WCMFilter oFilter = new WCMFilter("wcmchannel","sourceid=?","");
	    			oFilter.addSearchValues(result.getString("parent_id"));
	    			Channels channels = Channels.openWCMObjs(null, oFilter); 
	    			if(channels.isEmpty()){
	    				logger.info("第"+nSrcId+"条数据找不到父节点");
	    				continue;
	    			}
	    			Channel channel1 = (Channel)channels.getAt(0);
	    			int nId = channel1.getId();
	    			
	    			channel.setParent(nId);
	    			
	    			String sName = channel1.getDesc();
	    			// A child is named parentDesc_CHNLDESC; for example, parent desc "News" and
	    			// CHNLDESC "Local" give "News_Local".
	    			channel.setName(sName+"_"+result.getString("CHNLDESC") );
				}
				//判断数据是否存在，如果已存在则记录并跳过
				WCMFilter oFilter = new WCMFilter("wcmchannel","chnlname=? ","");
    			oFilter.addSearchValues(channel.getName());
    			Channels channels = Channels.openWCMObjs(null, oFilter); 
    			// An existing channel with the same name counts as a duplicate. Its source id goes
    			// to ZjolChannel and the row ends without recordEndData.
    			if(!channels.isEmpty()){
    				Channel mChannel = (Channel)channels.getAt(0);
    				m_oDLogger.ZjolChannel(result.getString("SOURCEID"));
    				continue;
    			}
	    			
	    		channel.save();
	    		//处理本节点的path结果
	    		String sDataPath = result.getString("full_path_name");
	    		// Drops the first and last characters, then keeps the text after the last '/'. For
	    		// example, "/a/b/c/" becomes "a/b/c" and then "c". A null value, or one shorter
	    		// than two characters, throws and ends in error().
	    		sDataPath = sDataPath.substring(1, sDataPath.length()-1);
	    		sDataPath = sDataPath.substring(sDataPath.lastIndexOf("/")+1);
	    		FolderPublishConfig oConfig = FolderPublishConfig.createNewInstance();
	    		oConfig.setFolder(101, channel.getId());
	    		oConfig.setDataPath(""+sDataPath);
	    		oConfig.save();
	    		
	    		// 为栏目设置视图
				int nViewId = WebSiteConstants.getWebSiteMetaViewId();
				MetaView oMetaView = MetaView.findById(nViewId);
	    		if(oMetaView == null)
					throw new WCMException("系统中找不到视图ID为【"+nViewId+"】的视图");
				m_oMetaViewEmployerMgr.setEmployer(ContextHelper.getLoginUser(), 
						channel, oMetaView);
	    			
	    			
				//记录结束时间
				m_oDLogger.recordEndData(nSrcId);
				
			}
		}catch(Exception ex){
			// A positive counter means at least one row was fetched, so the failure is reported
			// against that row. Otherwise the query itself failed.
			if(nSrcId>0){
				//处理这条数据出现了问题，返回错误信息
				error("处理这条数据出现问题！[数据ID="+nSrcId+"]",ex);
			}else{
				//无法查询出相应的数据，返回错误信息
				error("查询数据出现问题？[SQL="+sql+"]",ex);
			}
	   }finally{
			// error() always throws, but this finally block still runs. Each close is guarded on
			// its own, so one failing close does not skip the rest.
			if (result != null) {
				try {
					result.close();
				}
				catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				}
				catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oDBMgr.freeConnection(oConn);
			}
		}
		
	}
	
	public void saveNews(String sql,int orgGroup) throws Exception{
		//
		initLogger(orgGroup);
		
		//
		//1.查询数据的时候需要判断，是不是已经迁移完了
		//读取上次迁移的id
		int nLasMigrationId = m_oDLogger.readLastInfo();
		//如果迁移成功，不进行处理
		if(nLasMigrationId==-1){
			//已经迁移到了尽头
			logger.warn("[ID="+orgGroup+"]已经迁移完，重复执行！");
			return;
		}
		
		logger.info("End Data Migration to ["+orgGroup+"]!");
		//
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;
		
		//
		int nSrcId = 0;
		Reader inStream=null;
		try{
			//1.获取连接
			oConn = m_oDBMgr.getConnection();
			//2.查询数据库数据
			oPreStmt = oConn.prepareStatement(sql);	
			result = oPreStmt.executeQuery();
			while(result.next()){
				nSrcId++;
				// Resumes after the last recorded id: with a last id of 40, rows 1 to 40 are
				// passed over and work starts at row 41.
				if(nSrcId<=nLasMigrationId){
					continue;
				}
				
				//读取大字段数据
				Clob clob = result.getClob("attribute_value");
				inStream = clob.getCharacterStream();  
		        // The buffer is sized from clob.length() cast to int. Reads repeat until the
		        // buffer is full or the stream ends.
		        char[] c=new char[(int)clob.length()];  
		        int nRead = 0;
		        while(nRead < c.length){
		        	int n = inStream.read(c, nRead, c.length - nRead);
		        	if(n < 0){
		        		break;
		        	}
		        	nRead += n;
		        }
		        //data是读出的数据，类型是String  
		        String data=new String(c, 0, nRead); 
		        System.out.println(data);
		        inStream.close();
		        //
		        MetaViewData metaViewData = MetaViewData.createNewInstance();
				//记录开始迁移
				m_oDLogger.recordStartData(nSrcId);
				//4.把查询数据 rs 中的参数加到对象中
				ExchangeHelper.readFromRs(metaViewData, result,
				result.getMetaData(), m_oDBMgr.getDbType());
				HashMap<Object, Object> map = new HashMap<Object, Object>();
				map.put("content", data);
				// The CLOB text is stored as the "content" property after the other columns were
				// copied from the row.
				metaViewData.setProperties(map);
	    			
	    		metaViewData.save();
				//记录结束时间
				m_oDLogger.recordEndData(nSrcId);
				
			}
		}catch(Exception ex){
			if(nSrcId>0){
				//处理这条数据出现了问题，返回错误信息
				error("处理这条数据出现问题！[数据ID="+nSrcId+"]",ex);
			}else{
				//无法查询出相应的数据，返回错误信息
				error("查询数据出现问题？[SQL="+sql+"]",ex);
			}
	   }finally{
			if (result != null) {
				try {
					result.close();
				}
				catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			}
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				}
				catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (oConn != null) {
				m_oDBMgr.freeConnection(oConn);
			}
		}
		
	}
	
	//
	private void initLogger(int _nDstChannelId)
			throws Exception {
		//
		m_oDLogger = new DataMigrationLogger(m_oDBMgr.getSrcNameOfDB(),
				_nDstChannelId);
		//
		String sLogFilePath = filesMan.getPathConfigValue("N0", 0);
		// Guarantees a trailing separator before the file name is appended.
		sLogFilePath = CMyString.setStrEndWith(sLogFilePath, File.separatorChar);
		//
		String sLogFileName = sLogFilePath + 
				"exchange_" + m_oDBMgr.getSrcNameOfDB() + ".log";

		//
		PatternLayout layout = new PatternLayout(
				"[ExchangeLog] %m - %d - %-5p %x  - %c%l -%-4r [%t] %n");
		
		// Opened in append mode, so each run adds to the same exchange_<source name>.log file.
		WriterAppender appender = new WriterAppender(layout,
				new FileOutputStream(sLogFileName, true));
		appender.setEncoding("UTF-8");
		
		// The logger is static, so this replaces the appender for every instance, and each
		// initLogger call leaves exactly the one it adds.
		logger.removeAllAppenders();
		logger.addAppender(appender);
		
	}
	
	
	protected void warn(String _sInfo, Exception _ex) throws WCMException {
		logger.error(_sInfo, _ex);
	}

	/**
	 * Delegates with a null exception, so it too always throws.
	 */
	protected void error(String _sInfo) throws WCMException {
		error(_sInfo, null);
	}

	/**
	 * Always throws after logging. Callers inside the row loops end the whole run at the first
	 * failure.
	 */
	protected void error(String _sInfo, Exception _ex) throws WCMException {
		//
		//记录日志
		logger.error(_sInfo, _ex);
		//
		//抛出异常
		throw new WCMException(_sInfo, _ex);
	}

}
