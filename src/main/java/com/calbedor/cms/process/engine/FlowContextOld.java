/*
 * Holds the content, node and posting user of a flow step, set only through the constructor and
 * read through getters, so the no-argument constructor leaves all three null.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowNode;

public class FlowContextOld {
	/**
	 * 当前流转到的工作流节点
	 */
	private FlowNode currNode;

	/**
	 * 当前所将要（或者已经）处理的文档
	 */
	private IFlowContent currObj;

	/**
	 * 当前操作的用户
	 */
	private User postUser;

	public FlowContextOld() {
		super();
	}

	public FlowContextOld(IFlowContent currObj, FlowNode currNode,
			User postUser) {
		super();
		this.currObj = currObj;
		this.currNode = currNode;
		this.postUser = postUser;
	}

	public IFlowContent getFlowContent() {
		return currObj;
	}

	public FlowNode getFlowNode() {
		return currNode;
	}

	public User getPostUser() {
		return postUser;
	}
}
