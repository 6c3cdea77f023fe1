/*
 * Reads a database URL, user and password from the request, connects through MyDBManager, and
 * prints every WCMWebSite row as name, dot, id, highest id first. Resources are released in
 * reverse order of opening, with the manager closed last.
 */
package com.calbedor.mobile;

import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * 创建手机站
 */
public class CreateMobileSite2 {

	private static Logger logger = Logger.getLogger(CreateMobileSite2.class);

	public void querySites(RequestHelper request) throws Exception {
		String sUrl = request.getString("URL");
		String sUser = request.getString("User");
		String sPasswrod = request.getString("Password");
		MyDBManager manager = null;
		try {
			manager = new MyDBManager();			
	        manager.connect(sUrl, sUser, sPasswrod);  
	        Connection connection = null;
			PreparedStatement prepared = null;
			ResultSet result = null;
			try {
				connection = manager.getConnection();
				String sql = "select SiteId,SiteName from WCMWebSite order by SiteId desc";
				prepared = connection.prepareStatement(sql);

				result = prepared.executeQuery();
				while (result.next()) {
					// A row named News with id 7 prints News.7.
					System.out.println(result.getString("SiteName")+"."+result.getInt("SiteId"));
				}
			} catch (Exception e) {
				throw new WCMException(1100,
						"Failed to Desc!", e);
			} finally {
				if(result!=null){
					try {
						result.close();						
					} catch (Exception e) {
						// Close errors are only logged, so the statement and connection are still
						// released.
						logger.error("Failed to close result", e);
					}					
				}
				if(prepared!=null){
					try {
						prepared.close();					
					} catch (Exception e) {
						logger.error("Failed to close prepared statement", e);
					}					
				}
				if(connection!=null){
					manager.freeConnection(connection);					
				}
			}			
		} finally {
			// Runs even when connecting fails, so a manager that was built but never connected is
			// still closed.
			if(manager!=null)
				manager.close();
		}
	}
}
