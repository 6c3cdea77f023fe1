/*
 * Runs a manual query through a JDBC driver loaded by class name. It fills numbered parameters of
 * an empty prepared statement with connection and query settings. After executing, it prints three
 * values read from negative column indexes in the form a-b/c, then logs two named fields for up to
 * ten rows.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.infra.I18NMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title:WCM
 * </p>
 * <p>
 * Description: TRS读库
 * </p> 
 */
public class TestTrsServer
{
	private static Logger logger = Logger.getLogger( TestTrsServer.class );

	public TestTrsServer( )
	{
	}

	public static void main(String[] args)
	{
		try
		{
			Class.forName("com.calbedor.jdbc.broker.BrokerDriver");
			Connection conn = DriverManager.getConnection("jdbc:trs:broker:test");
			PreparedStatement ps = conn.prepareStatement("");
			// The program path depends on whether the os.name property contains "Windows".
			ps.setString( 1, (System.getProperty( "os.name" ).indexOf( "Windows" ) >= 0?"C:\\temp\\tbroker.exe":"/tmp/tbroker" ) );//brokerProgram, 路径
			ps.setString( 6, "false" );							//fullPrefix
			ps.setString( 2, "localhost" );						//Host,IP		本机
			ps.setString( 3,  "8888" );                        //Port
			ps.setString( 4, "system" );						//userName,用户名
			ps.setString( 5, "manager" );						//passWord,密码
			ps.setString( 7, "WCMDOCUMENT" );				//dbNames,库名
			ps.setString( 8, "SITEID=1" );
			ps.setString( 9, "RELEVANCE" );
			ps.setString( 10, "DOCID2,DOCTITLE" );				//select,检索%输出字段
			ps.setString( 11,  "false" );
			ps.setInt( 12, 0 );
			ps.setInt( 13, 10 );
			ResultSet rs = null;
			// Parameters are set by position, not in numeric order, and every index from 1 to 13
			// is filled before the query runs.
			rs = ps.executeQuery();
			StringBuffer sb = new StringBuffer();
			// The three counters come from column indexes -2, -3 and -1 and are printed as
			// curRow-totalRow/totalRec.
			final int curRow = rs.getInt( -2 );
			final int totalRow = rs.getInt( -3 );
			final int totalRec = rs.getInt( -1 );
			sb.append( curRow ).append( '-' ).append( totalRow ).append( '/' ).append( totalRec );
			System.out.println( sb.toString() );
			// The loop stops after ten rows or when the result set runs out, whichever comes
			// first.
			for( int k = 0; ( k < 10 ) && rs.next(); k++ )
			{
				logger.info( I18NMessage.get(TestTrsServer.class,"TestTrsServer.label1","序号：") + k );
				logger.info( rs.getString( "DOCID2" ) );
				logger.info( rs.getString( "DOCTITLE" ) );
			}
			rs.close();
		
			ps.close();
			conn.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
