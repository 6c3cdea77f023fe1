/*
 * Wraps the context of the node being executed, built from a running FlowContext or, before the
 * flow moves, from a single FlowDoc. Getters prefer the FlowContext and fall back to the FlowDoc.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.infra.common.WCMException;

/**
 * 标识当前正在执行的节点的上下文对象
 */
public class ExecuteContext {
	/**
	 * 当流程未走时，上下文对象实际上等于当前流文
	 */
	private FlowContext m_oFlowContext = null;
	/**
	 * 当前流文
	 */
	private FlowDoc m_oCurrFlowDoc = null;

	public ExecuteContext(FlowContext flowContext) {
		m_oFlowContext = flowContext;
		// flowContext must not be null; its current doc is copied once, so a later change to the
		// context's doc is not reflected by getCurrFlowDoc.
		m_oCurrFlowDoc = m_oFlowContext.getCurrFlowDoc();
	}

	public ExecuteContext(FlowDoc flowDoc) {
		m_oCurrFlowDoc = flowDoc;
		// 当流程未走时，上下文信息只包括当前流文信息
		FlowContext flowContext = new FlowContext();
		flowContext.setCurrFlowDoc(m_oCurrFlowDoc);
		User postUser = m_oCurrFlowDoc.getPostUser();
		flowContext.setPostUser(postUser);
		flowContext.setCurrUser(postUser);
		m_oFlowContext = flowContext;
	}

	public FlowContext getFlowContext() {
		return m_oFlowContext;
	}

	public void setFlowContext(FlowContext context) {
		m_oFlowContext = context;
	}

	public FlowNode getCurrNode() throws WCMException {
		// Both constructors set a FlowContext, so the FlowDoc fallbacks below apply only after
		// setFlowContext(null).
		if (m_oFlowContext != null) {
			return m_oFlowContext.getCurrNode();
		}
		if (m_oCurrFlowDoc == null)
			return null;
		return m_oCurrFlowDoc.getNode();
	}

	public User getPostUser() {
		if (m_oFlowContext != null) {
			return m_oFlowContext.getPostUser();
		}
		if (m_oCurrFlowDoc != null)
			return m_oCurrFlowDoc.getPostUser();
		return null;
	}

	public FlowDoc getCurrFlowDoc() {
		return m_oCurrFlowDoc;
	}

	public IFlowContent getFlowContent() throws WCMException {
		if (m_oFlowContext != null) {
			return m_oFlowContext.getFlowContent();
		}
		if (m_oCurrFlowDoc != null)
			return m_oCurrFlowDoc.getFlowContent();
		return null;
	}
}
