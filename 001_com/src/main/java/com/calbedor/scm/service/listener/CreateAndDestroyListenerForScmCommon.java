/*
 * Runs after ScmCommon service methods and keeps a local comment table in step with them: after
 * createComment it records the new comment, and after destroyComment it removes the matching rows.
 * The method name from the listener configuration picks the branch, compared ignoring case; other
 * methods do nothing. The create branch gathers request parameters from the method context, the
 * account's platform, the login user and the current time, then inserts an SCMCommentInfo. The
 * delete branch runs only when the service returned true and issues a parameterized delete by
 * CommentId. Caught errors are logged or printed rather than rethrown.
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
 * 适用于ScmCommon.java方法的后置拦截器
 * 
 */
public class CreateAndDestroyListenerForScmCommon implements IServiceListener {
	Logger logger = Logger.getLogger(CreateAndDestroyListenerForScmCommon.class);


	/**
	 * Method names matched against the configured method name, ignoring case.
	 */
	private final String sCreateComment = "createComment";
	private final String sdestroyComment = "destroyComment";


	@Override
	public void afterServiceExecuted(ServiceListenerConfig listenerConfig,
			MethodContext methodContext, Object serviceResult) {
		String sMethodName = listenerConfig.getMethodName();

		if (sCreateComment.equalsIgnoreCase(sMethodName)){
			// The service result is the created Comment; a null result means nothing is saved.
			Comment oComment = (Comment)serviceResult;
			if (null != oComment){
				User loginUser = com.calbedor.cms.ContextHelper.getLoginUser();
				CMyDateTime createTime = CMyDateTime.now();
				// Missing parameters fall back to defaults: not a reply, and account ID 0.
				boolean bIsReplyComment = methodContext.getValue("isReplyComment",false);
				String sContent = methodContext.getValue("Content");
				String sCommentId = oComment.getCommentId();
				long lAccountId = methodContext.getValue("AccountId",0);
				String sMicroContentId = methodContext.getValue("MicroContentId");

				//根据ID查找出Account对象，并获取Account中的Platform
				String sPlatform = null;
				try {
					// If the lookup throws, the trace is printed and the record is still saved
					// with a null platform.
					Account oAccount = Account.findById(methodContext.getValue("AccountId",0));
					sPlatform = oAccount.getPlatform();
				} catch (WCMException e2) {
					e2.printStackTrace();
				}


				SCMCommentInfo commentInfo=new SCMCommentInfo();
				//保存评论信息
				try {
					commentInfo.setIsReplyComment(bIsReplyComment);
					commentInfo.setCommentContent(sContent);
					commentInfo.setCommentId(sCommentId);
					commentInfo.setWeiboAccountId(lAccountId);
					commentInfo.setMicrocontentId(sMicroContentId);
					commentInfo.setCrUser(loginUser);
					commentInfo.setCrTime(createTime);
					commentInfo.setPlatform(sPlatform);
					commentInfo.insert();
				} catch (WCMException e) {
					// An insert failure is wrapped and printed here, not rethrown, so the service
					// call still completes normally.
					try {
						throw new WCMException("保存评论信息时，出现异常",e);
					} catch (WCMException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		if (sdestroyComment.equalsIgnoreCase(sMethodName)){
			Boolean bIsSuccess = (Boolean)serviceResult;
			// A null or false result means the service reported no deletion, so the local rows are
			// kept.
			if (null != bIsSuccess && bIsSuccess){	//结果不为空且为true
				String sCommentId = methodContext.getValue("CommentId");
				if (null == sCommentId){
					try {
						throw new Exception("要删除的评论ID为空，CommentId is null！");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//当前评论删除成功之后，根据评论ID，清除数据表中的相关数据项
				Connection oConn=null;
				PreparedStatement oPreStmt=null;
				ResultSet oRset=null;
				DBManager dbManager = DBManager.getDBManager();
				// Removes every row carrying this CommentId, so any duplicate records go together.
				String sSql_delete = "delete from XWCMSCMCOMMENTINFO where COMMENTID = ?";
				try{
					oConn = dbManager.getConnection();
					oPreStmt = oConn.prepareStatement(sSql_delete);
					oPreStmt.setString(1, sCommentId);

					oPreStmt.executeUpdate();
				}catch(Exception e){
					logger.error("请检查监听器[CreateAndDestroyListenerForScmCommon]中sSql_delete语句是否支持当前数据库，不支持的话请另加语句或其它原因",e);
					e.printStackTrace();
				} finally{
					// Nested finally blocks make each close run even if an earlier close throws,
					// with the statement closed before the connection.
					try {
						if (null != oRset)
							oRset.close();
					} catch (SQLException e1) {
						logger.error("Failed to close oRset",e1);
						e1.printStackTrace();
					} finally{
						try {
							if (null != oPreStmt)
								oPreStmt.close();
						} catch (Exception e) {
							logger.error("Failed to close oPreStmt",e);
							e.printStackTrace();
						} finally	{
							try {
								if (null != oConn)
									oConn.close();
							} catch (Exception e) {
								logger.error("Failed to close oConn",e);
								e.printStackTrace();
							}
						}
					}
				}

			}
		}
	}

}
