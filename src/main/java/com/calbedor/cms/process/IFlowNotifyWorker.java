package com.calbedor.cms.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;

/**
 * <p>
 * Title: IFlowNotifyWorker
 * </p>
 * 
 * <p>
 * Description: 目前工作流中用来发消息通知的接口
 * </p>
 * 
 */
public interface IFlowNotifyWorker {


	/**
     * 发送消息
     *
     * @param from
     *            发送方
     * @param msgReceiveUsers
     *            接收方
     * @param usName
     *            发送方的用户别名
     * @param msgContent2
     *            发送的内容
     * @param appType
     */
    public void addMsgEvent(User from, Users msgReceiveUsers, String usName,
            String msgContent2,int appType);

	/**
     * 发送消息
     *
     * @param fromUser
     *            发送方
     * @param receivers
     *            接收方
     * @param UserName
     * @param msgRtext
     * @param notifTypes
     */
    public void addMsgEvent(User fromUser, Users receivers,String UserName,
            String msgRtext,String notifTypes);

    /**
     * 发送消息
     * @param fromUser
     *            from user
     * @param receivers
     *            msg receiver
     * @param UserName
     *            user name
     * @param msgRtext
     *            msg text
     * @param notifTypes
     */
    public void addMsgEvent(User fromUser, User receivers,String UserName,
            String msgRtext,String notifTypes);

}
