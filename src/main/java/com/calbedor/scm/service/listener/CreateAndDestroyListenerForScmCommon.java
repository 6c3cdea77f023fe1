/*
 * Records and removes comment bookkeeping rows after comment services run, choosing the branch by
 * service method name regardless of case. After createComment returns a non-null Comment, it
 * builds an SCMCommentInfo from request context values, the login user, the current time and the
 * platform of the account found by AccountId, then inserts it. After destroyComment returns true,
 * it deletes the XWCMSCMCOMMENTINFO rows with the request's CommentId through a prepared statement
 * on a DBManager connection. Statement and connection are released in a finally block.
 */
package com.calbedor.scm.service.listener;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.SCMCommentInfo;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 描述：创建评论和删除评论监听器类
 */
public class CreateAndDestroyListenerForScmCommon implements IServiceListener {

	Logger logger = Logger.getLogger(CreateAndDestroyListenerForScmCommon.class);
	// 服务方法常量
	private final String sCreateComment = "createComment";
	private final String sdestroyComment = "destroyComment";
	
	/**
	 * The third argument is the service's return value, so its type depends on the branch: a
	 * Comment after creation, a Boolean after deletion.
	 */
	public void afterServiceExecuted(ServiceListenerConfig config, MethodContext ctx, Object context){
		String methodName = config.getMethodName();
		// 1. 创建评论监听器逻辑
		if (sCreateComment.equalsIgnoreCase(methodName)) {
			Comment oComment = (Comment) context;
			if ( null != oComment ) {
				User loginUser = ContextHelper.getLoginUser();
				CMyDateTime crTime = CMyDateTime.now();
				// Missing context keys fall back to the given defaults, false here and 0 for
				// AccountId below.
				boolean isReplyComment = ctx.getValue("isReplyComment", false);
				String sCommentContent = ctx.getValue("Content");
				String sCommentId = oComment.getCommentId();
				long iWeiboAccountId = (long)ctx.getValue("AccountId", 0);
				String sMicroContentId = ctx.getValue("MicroContentId");
				String sPlatform = null;
				try {
					// If findById throws WCMException, sPlatform stays null and the insert below
					// still runs with a null platform.
					sPlatform = Account.findById(ctx.getValue("AccountId", 0)).getPlatform();
				} catch ( WCMException e1 ) {
					e1.printStackTrace();
				}
				
				// 保存评论时，需要保存的数据
				SCMCommentInfo commentInfo = new SCMCommentInfo();
				try {
					commentInfo.setIsReplyComment( isReplyComment );
					commentInfo.setCommentContent( sCommentContent );
					commentInfo.setCommentId( sCommentId );
					commentInfo.setWeiboAccountId( iWeiboAccountId ); // 这个是内部主键，不是微博用户id
					commentInfo.setMicrocontentId( sMicroContentId );
					commentInfo.setCrUser( loginUser );
					commentInfo.setCrTime( crTime );
					commentInfo.setPlatform( sPlatform );
					commentInfo.insert();
				} catch ( WCMException e ) {
					// The wrapping exception is caught at once and only printed, so a failed
					// insert does not reach the service caller.
					try {
						throw new WCMException( "保存评论信息时，出现异常", e );
					} catch ( WCMException e1 ) {
						e1.printStackTrace();
					}
				}
			}
		}
		
		
		// 2. 删除评论监听器逻辑
		if (sdestroyComment.equalsIgnoreCase(methodName)) {
			Boolean bres = (Boolean) context;
			// Cleanup runs only when the service reported success; a null or false result skips
			// it.
			if ( null != bres && bres)
			{
				 String sCommentId = ctx.getValue("CommentId");
				 if(null == sCommentId){
					 try {
							throw new Exception( "要删除的评论ID为空，CommentId is null！" );
						} catch ( Exception e ) {
							e.printStackTrace();
						}
				 }
				
				 Connection oConn = null;
				 PreparedStatement oPreStmt = null;
				 ResultSet oRset = null;
				 
				 // Equality on COMMENTID with no other condition removes every row carrying that
				 // comment ID.
				 String sSql_delete = "delete from XWCMSCMCOMMENTINFO where COMMENTID = ?";
				 
				 DBManager oDBManager = DBManager.getDBManager();
				 
				 try {
					 oConn = oDBManager.getConnection();
					 oPreStmt = oConn.prepareStatement(sSql_delete);
					 oPreStmt.setString(1, sCommentId);
					 oPreStmt.executeUpdate();
				 } catch (Exception e) {
					 logger.error("请检查监听器[CreateAndDestroyListenerForScmCommon]中sSql_delete语句是否支持当前数据库，不支持的话请另加语句或其它原因", e);
					 e.printStackTrace();
					// Returning from inside the catch still runs the finally block, so the
					// statement and connection are closed on failure too.
					return;
				} finally {
					if (null != oRset) {
						try {
							oRset.close();
						} catch (SQLException e) {
							logger.error("Failed to close oRset", e);
							e.printStackTrace();
						}
					}
					// Each close sits in its own try, so an error closing the statement is logged
					// and the connection is still closed.
					if (null != oPreStmt) {
						try {
							oPreStmt.close();
						} catch (Exception e) {
							logger.error("Failed to close oPreStmt", e);
							e.printStackTrace();
						}
					}
					if (null != oConn) {
						try {
							oConn.close();
						} catch (Exception e) {
							logger.error("Failed to close oConn", e);
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
