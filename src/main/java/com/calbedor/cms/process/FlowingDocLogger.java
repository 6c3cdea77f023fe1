/*
 * Writes one FlowdocLog record for each workflow step of the flow content held in a FlowContext.
 * info reads the content and current FlowDoc from the context, stops if either is missing, and
 * then dispatches on runtime type: document content goes to logDocument, and the apply-form
 * implementation, matched by its class name, goes to logApplyForm; any other type is not logged.
 * Both builders fill the same fields: action text, branch id, action flag, flowdoc id, starting
 * flag, previous operator, first user group and object identity. They then save the record as the
 * login user. A failure inside a builder is only written as a warning, so logging cannot interrupt
 * the step that called it.
 */
package com.calbedor.cms.process;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.definition.FlowdocLog;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.process.element.FlowContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * <li/><p>Description：定义工作流记录工作流操作的日志类</p>
 */
public class FlowingDocLogger {

	/** 正常操作 */
	public static final int ACTION_FLAG_NORMAL			= 0;

	/** 前置操作 */
	public static final int ACTION_FLAG_PREPROCESS		= 1;

	/**
	 * <p>构造函数</p>
	 */
	private FlowingDocLogger(){
		super();
	}

	/** 日志实例 */
	private static Logger logger						= Logger.getLogger( FlowingDocLogger.class );


	/**
	* <p>保存工作流的操作日志<p>
	*
	* @param context 工作流操作上下文
	*
	* @param desc  操作描述信息
	*/
	public static void info( FlowContext context, String desc )  {

		// Only WCMException is caught here; the builders catch every Throwable themselves.
		try{

			IFlowContent fc				= context.getFlowContent( );

			FlowDoc flowdoc				= context.getCurrFlowDoc();
			if( flowdoc == null || fc == null){
				return ;
			}

			// 记录工作流转的操作日志
			if ( fc instanceof FlowContentDocumentImpl ) {

				// 文档类型日志记录
				logDocument(context, desc, fc, flowdoc);

			} else if ( fc.getClass().getName().equals("com.calbedor.components.wcm.process.element.FlowContentApplyFormImpl")){

				// 申请表类型日志记录
				logApplyForm(context, desc, fc, flowdoc);
			}
		}catch( WCMException e ){
			e.printStackTrace( );
		}

	}

	/**
	 *
	 * <p>记录文档类型的操作日志</p>
	 *
	 * @param context
	 * @param desc
	 * @param fc
	 * @param flowdoc
	 */
	private static void logDocument( FlowContext context, String desc, IFlowContent fc, FlowDoc flowdoc) {

		try{
			// 获取工作流文档
			Document doc = ( ( FlowContentDocumentImpl ) fc ).getDocument( );

			if ( doc == null ) {

				return;
			}

			// 获取工作流节点信息
			String opstr				= desc;
			FlowNodeBranch flowbranch	= context.getBranch( );

			// An explicit desc wins, and the branch mark is used only when desc is null; an empty
			// desc such as "" is not null, so no fallback happens and the empty check below leaves
			// the action text unset.
			if( opstr == null && flowbranch != null && flowbranch.isOperationMarkEnable( ) ){
				opstr					= flowbranch.getOperationMark( );
			}

			// 保存工作流的操作日志
			FlowdocLog flowdocLog		= new FlowdocLog( );

			if( !CMyString.isEmpty( opstr ) ){
				flowdocLog.setActionDesc( opstr );
			}

			if( flowbranch != null ){
				flowdocLog.setBranchId( flowbranch.getId( ) );
			}

			// The flag comes from the original desc, not from opstr; e.g. desc null with branch
			// mark "Approve" gives flag 0, while desc "note" gives 1.
			flowdocLog.setActionFlag( getActionFlag( desc ) );
			flowdocLog.setFlowdocId( flowdoc.getId( ) );
			flowdocLog.setStarting( context.isStarting( ) );

			// 设置上一节点的操作用户名
			User user					= context.getPostUser( );

			if( user != null ){
				flowdocLog.setPostUser( user.getName( ) );
			}

			flowdocLog.setObjId( doc.getId( ) );
			flowdocLog.setObjType( Document.OBJ_TYPE );
			flowdocLog.setChannelId( doc.getChannelId( ) );
			int oldstatus				= 0;
			int newstatus				= 0;
			Groups groups				= null;
			Group group					= null;

			if ( user != null ) {

				// 记录用户组信息
				groups					= user.getGroups( );

				// Only the group at index 0 is recorded; a user with no groups leaves the user
				// group id unset.
				if ( !groups.isEmpty( ) ) {

					group				= ( Group ) groups.getAt( 0 );

					if ( group != null ) {

						flowdocLog.setUserGroupId( group.getId( ) );
					}
				}
			}

			// The record is saved as the current login user, which can differ from the post user
			// stored above.
			flowdocLog.save( ContextHelper.getLoginUser( ) );

		} catch ( Throwable e ) {

			// Throwable is caught, so even runtime errors end here as a warning line with the
			// exception message appended.
			logger.warn( I18NMessage.get(FlowingDocLogger.class, "FlowingDocLogger.label1", "记录工作流转的操作日志失败！") + e.getMessage( ) );
		}
	}

	/**
	 *
	 * <p>记录申请表类型的操作日志<p>
	 *
	 * @param context
	 * @param desc
	 * @param fc
	 * @param flowdoc
	 */
	private static void logApplyForm( FlowContext context, String desc, IFlowContent fc, FlowDoc flowdoc ) {

		try{

			// 记录工作流转的操作日志
			String opstr					= desc;

			FlowNodeBranch flowbranch		= context.getBranch( );

			if( opstr == null && flowbranch != null && flowbranch.isOperationMarkEnable( ) ){
				opstr						= flowbranch.getOperationMark( );
			}

			// 保存工作流的操作日志
			FlowdocLog flowdocLog			= new FlowdocLog( );

			if( !CMyString.isEmpty( opstr ) ){
				flowdocLog.setActionDesc( opstr );
			}
			if( flowbranch != null ){
				flowdocLog.setBranchId( flowbranch.getId( ) );
			}

			flowdocLog.setActionFlag( getActionFlag( desc ) );
			flowdocLog.setFlowdocId( flowdoc.getId( ) );
			flowdocLog.setStarting( context.isStarting( ) );

			// 设置上一节点的操作用户名
			User user						= context.getPostUser( );
			if( user != null ){
				flowdocLog.setPostUser( user.getName( ) );
			}

			// Apply-form records take their object id and type from the flow content itself, and
			// the channel is fixed at 0 because no document channel exists here.
			flowdocLog.setObjId( fc.getId( ) );
			flowdocLog.setObjType( fc.getType( ) );
			flowdocLog.setChannelId( 0 );
			int oldstatus					= 0;
			int newstatus					= 0;
			Groups groups					= null;
			Group group						= null;
			if ( user != null ) {
				// 记录用户组信息
				groups						= user.getGroups( );
				if ( !groups.isEmpty( ) ) {
					group					= ( Group ) groups.getAt( 0 );
					if ( group != null )
						flowdocLog.setUserGroupId( group.getId( ) );
				}
			}

			flowdocLog.save( ContextHelper.getLoginUser( ) );
		} catch ( Throwable e ) {

			logger.warn(I18NMessage.get(FlowingDocLogger.class, "FlowingDocLogger.label1", "记录工作流转的操作日志失败！") + e.getMessage( ) );
		}
	}

	/**
	 *
	 * <p>获取该操作的工作流日志标识</p>
	 *
	 * @param desc
	 *
	 * @return
	 */
	private static int getActionFlag( String desc ) {

		// Null or empty desc means a normal flow step; any text means it came from a pre-process
		// call.
		if(CMyString.isEmpty( desc )) {

			return ACTION_FLAG_NORMAL;
		}

		return ACTION_FLAG_PREPROCESS;
	}
}
