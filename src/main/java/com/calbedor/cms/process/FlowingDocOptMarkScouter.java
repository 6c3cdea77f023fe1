/*
 * Stores the operation mark chosen during a workflow step as properties on the flowing object.
 * Every public entry point funnels into the private updateOperationMark: with post set to true for
 * normal steps and false for pre-process steps. That method first writes a log entry through
 * FlowingDocLogger.info, then dispatches on content type as the logger does. For normal steps a
 * missing mark falls back to the selected branch's mark, and nothing is stored when branch marks
 * are disabled; pre-process marks bypass that check. The mark goes to FLOWOPERATIONMARK or
 * FLOWPREOPERATIONMARK, the flow's OperationMarkEnum goes to a third property, and the object is
 * saved as the login user.
 */
package com.calbedor.cms.process;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNodeBranch;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.process.element.FlowContentDocumentImpl;
import com.calbedor.infra.common.WCMException;

/**
 * 工具类<br>
 * 用于处理公文流转中的操作标记
 *
 */
public class FlowingDocOptMarkScouter
{
    // 私有的构造器，防止实例化
    private FlowingDocOptMarkScouter()
    {
    }

    /**
     * Property names written onto documents and apply-form objects; readers of those objects look
     * up the same keys.
     */
    public static final String FLOWING_DOC_OPT_MARK = "FLOWOPERATIONMARK";//流转过程中的操作标记
	public static final String FLOWING_DOC_PRE_OPT_MARK = "FLOWPREOPERATIONMARK"; //前置操作节点上的备注信息
	public static final String FLOWING_DOC_OPT_MARK_ENUM = "FLOWOPERATIONMASKENUM"; //工作流操作标记枚举名称
	public static final String MARK_FORCE_END = "RESERVED_FORCED_END"; //保留字"强制回收操作"

	//申请表的类名
    public static final String IFLOWCONTENT_APPLYFORM_CLASSNAME = "com.calbedor.components.wcm.process.element.FlowContentApplyFormImpl";
    /**
     *
     * 更新工作流操作<br>
     * 相当于 updateOperationMark(context, null)
     *
     * @param context 流转上下文
     *
     * @throws WCMException
     */
    public static void updateOperationMark(FlowContext context) throws WCMException
    {
    	// A null mark means the selected branch's mark is used, if that branch has marks enabled.
    	updateOperationMark(context, null, true);
    }

    /**
	 *
	 * 更新工作流操作<br>
	 *
	 * @param context  流转上下文
	 * @param mark  操作描述信息
	 *
	 * @throws WCMException
	 */
    public static void updateOperationMark(FlowContext context, String mark) throws WCMException
    {
    	updateOperationMark(context, mark, true);
    }

    /**
     * <p>保存工作流的操作标记<p>
     * <p>
     * 在这里需要考虑 如果节点是可选操作节点，则允许添加操作描述信息，本处的属性字段是FlowOperationMark <br>
     * 如果节点是流转过程前置节点，则需要添加的属性是FLOWPREOPERATIONMARK
     *
     * @param context  流转上下文
     * @param mark 操作描述信息
     * @param post 是否为流转过程中的节点操作，如果不是则为前置操作
     *
     * @throws WCMException
     */
    private static void updateOperationMark(FlowContext context, String mark, boolean post) throws WCMException{

    	IFlowContent fc = context.getFlowContent();
    	if(fc == null)
    	{
    		return;
    	}

    	 //先记日志，再存操作标记
        //记录工作流转的操作日志
        FlowingDocLogger.info(context,mark);
        // The log entry is written before, and independently of, the mark being stored, so a step
        // can be logged even when no property changes.
        if(fc instanceof FlowContentDocumentImpl)
        {
            saveDocumentOperationMark(context, mark, fc, post);
        }
        else if (fc.getClass().getName().equals(IFLOWCONTENT_APPLYFORM_CLASSNAME))
        {
            saveCMSObjOperationMark(context, mark, fc, post);
        }
    }

    /**
     *
     * 保存公文类工作流的操作标记
     *
     * @param context 流转上下文
     * @param mark 操作描述信息
     * @param fc 公文类型
     * @param post 是否为流转过程中的节点操作，如果不是则为前置操作
     *
     * @throws WCMException
     */
    private static void saveDocumentOperationMark(FlowContext context, String mark, IFlowContent fc, boolean post)
            throws WCMException
    {
		// A document flow content without a document is ignored.
		Document doc = ((FlowContentDocumentImpl) fc).getDocument();
		if (doc == null)
			return;
		String opstr = mark;
		// 判断是否允许记录标注信息
		// 事项图前置节点标记信息不受节点的操作标记启用影响
		if (post) {
			// For normal steps with no explicit mark, the branch mark is taken; if there is no
			// branch or marks are disabled, the method returns without writing. Pre-process calls
			// skip this block because updatePreOperationMark already rejects a null mark.
			if (opstr == null) {
				FlowNodeBranch flownodebranch = context.getBranch();
				if (flownodebranch == null
						|| (!flownodebranch.isOperationMarkEnable()))
					// 不记录操作标记信息

					return;
				opstr = flownodebranch.getOperationMark();
			}

			if (opstr == null)
				// 操作标记信息为空

				return;
		}
		boolean bChanged = false;
		// 更新操作标记信息
		Document doc1 = Document.findById( doc.getId( ) );

		// Properties are written to a copy looked up again by id, and the save below runs as this
		// login user.
		User user = ContextHelper.getLoginUser();
		if (post) {
			// A property is written only when it is absent or differs; e.g. stored "Approve" and
			// opstr "Approve" leaves bChanged false.
			if (doc1.getProperty(FLOWING_DOC_OPT_MARK) == null
					|| (doc1.getProperty(FLOWING_DOC_OPT_MARK) != null && (!doc1
							.getProperty(FLOWING_DOC_OPT_MARK).equals(opstr)))) {
				bChanged = true;
				doc1.setProperty(FLOWING_DOC_OPT_MARK, opstr);

			}
		} else {
			if (doc1.getProperty(FLOWING_DOC_PRE_OPT_MARK) == null
					|| (doc1.getProperty(FLOWING_DOC_PRE_OPT_MARK) != null && (!doc1
							.getProperty(FLOWING_DOC_PRE_OPT_MARK)
							.equals(opstr)))) {
				bChanged = true;
				doc1.setProperty(FLOWING_DOC_PRE_OPT_MARK, opstr);

			}
		}

		// 保存操作标记对应的枚举名称
		Flow flow = context.getCurrFlow();
		if (flow != null) {
			if (doc1.getProperty(FLOWING_DOC_OPT_MARK_ENUM) == null
					|| (doc1.getProperty(FLOWING_DOC_OPT_MARK_ENUM) != null && (!doc1
							.getProperty(FLOWING_DOC_OPT_MARK_ENUM).equals(
									flow.getProperty("OperationMarkEnum"))))) {
				bChanged = true;
				doc1.setProperty(FLOWING_DOC_OPT_MARK_ENUM, flow
						.getProperty("OperationMarkEnum"));
			}
		}


		// The document is saved only when some property changed and the login user may edit it;
		// otherwise the new values are dropped.
		if (bChanged && doc1.canEdit(user)) {
			doc1.save(user);

		}

    }

    /**
     *
     * 保存申请表类工作流的操作标记
     *
     * @param context 流转上下文
     * @param mark 操作描述信息
     * @param fc
     * @param post 是否为流转过程中的节点操作，如果不是则为前置操作
     *
     * @throws WCMException
     */
    private static void saveCMSObjOperationMark(FlowContext context, String mark, IFlowContent fc, boolean post)
            throws WCMException
    {
        // Apply-form content keeps its persistent object as the subinstance; without one there is
        // nothing to mark.
        CMSObj cmsObj = fc.getSubinstance();
        if (cmsObj == null)
        {
            return;
        }

        // 获取工作流节点信息
        String opstr = mark;
        if (post)
        {
	        if (opstr == null)
	        {
				FlowNodeBranch flownodebranch = context.getBranch( );
				if ( flownodebranch == null || ( !flownodebranch.isOperationMarkEnable( ) ) ) {
					// 不记录操作标记信息
					return;
				}
	            // 选中的操作分支标记信息
                opstr = flownodebranch.getOperationMark();
	        }

            if (opstr == null)
            {
                // 操作标记信息为空
                return;
            }
        }

        // 更新操作标记信息
        CMSObj cmsObj1 = (CMSObj) CMSObj.findById(cmsObj.getWCMType(), cmsObj.getId());
        User user = ContextHelper.getLoginUser();
        // Unlike the document path, edit rights are checked before writing, and the properties are
        // then set and saved with no change detection.
        if (!cmsObj1.canEdit(user))
        {
            return;
        }

        if (post)
        {
            cmsObj1.setProperty(FLOWING_DOC_OPT_MARK, opstr);
        }
        else
        {
            cmsObj1.setProperty(FLOWING_DOC_PRE_OPT_MARK, opstr);
        }

        // 保存操作标记对应的枚举名称
        Flow flow = context.getCurrFlow();
        if (flow != null)
        {
            cmsObj1.setProperty(FLOWING_DOC_OPT_MARK_ENUM, flow.getProperty("OperationMarkEnum"));
        }

        cmsObj1.save(user);
    }

    /**
     *
     * 更新前置操作标记
     *
     * @param context  流转上下文
     * @param mark 操作描述信息
     *
     * @throws WCMException
     */
    public static void updatePreOperationMark(FlowContext context, String mark) throws WCMException
    {
        // A null pre-process mark does nothing, and no log entry is written for it either.
        if (mark == null)
        {
            return;
        }
        // post is false, so the mark is stored under FLOWPREOPERATIONMARK and the branch-enable
        // check is skipped.
        updateOperationMark(context, mark, false);
    }
}
