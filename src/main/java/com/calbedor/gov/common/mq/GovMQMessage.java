/*
 * Publishes messages to RabbitMQ exchanges for the content system. sendMessage takes a channel
 * from GovMQClient, declares the exchange as durable, publishes the UTF-8 body and closes the
 * channel; it catches and logs failures rather than throwing them. The sendTopicMessage overloads
 * fix the exchange type to topic. For content, they resolve a ChnlDoc from a MetaViewData or from
 * a Document and Channel pair, tag it with its creator's group ids, and wrap it with an action
 * type into a JSON API result before sending.
 */
package com.calbedor.gov.common.mq;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJsonUtil;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 消息相关，交换器，类型，路由key,消息体
 *
 */
public class GovMQMessage {
    /**
     * Uses the GovMQClient logger, so these entries appear under the client's category.
     */
    private static Logger logger = Logger.getLogger(GovMQClient.class);

    private GovMQMessage() {
    }

    /**
     * 发送消息
     */
    public static void sendMessage(String exchangeName, String exchangeType, String routingKey, String messageBody) {

        Channel channel = null;
        try {
            channel = GovMQClient.getRMQChannel();
            // 声明交换器
            channel.exchangeDeclare(exchangeName, exchangeType, true);
            // 发送消息
            channel.basicPublish(exchangeName, routingKey, null, messageBody.getBytes("UTF-8"));
            // 关闭通道
            channel.close();
            // Both log lines run only after publish and close have succeeded.
            logger.info(String.format("exchangeName:[%s],routingKey:[%s],exchangeType:[%s],body:[%s]", exchangeName, routingKey, exchangeType, messageBody));
            SimpleLogServer.debug(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                    SystemWarn.MQMESSAGE.oper, "消息队列",String.format("exchangeName:[%s],routingKey:[%s],exchangeType:[%s],body:[%s]", exchangeName, routingKey, exchangeType, messageBody));
        } catch (Exception e) {
            logger.error("消息队列推送消息失败");
            SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                    SystemWarn.MQMESSAGE.oper,SystemWarn.MQMESSAGE.type, "消息队列推送消息失败", e);
        }
    }

    /**
     * 发送消息体
     */
    public static void sendTopicMessage(String exchangeName, String routingKey, String messageBody) {
        // Passes the type string of BuiltinExchangeType.TOPIC.
        sendMessage(exchangeName, BuiltinExchangeType.TOPIC.getType(), routingKey, messageBody);
    }

    /**
     * 发送消息体 直接传入ChnlDoc
     */
    public static void sendTopicMessage(String exchangeName, String routingKey, ChnlDoc chnlDoc, MQDocActionType mqDocActionType) {
        try {
            // The ParameterError is caught below, so a null ChnlDoc is logged, not thrown, to the
            // caller.
            if (chnlDoc == null) {
                throw new ParameterError("MQ发送消息失败，chnldoc为空");
            }
            // Loading the creator or their groups may raise WCMException, which the first catch
            // handles.
            User user = chnlDoc.getCrUser();
            Groups groups = user.getGroups();
            //将 Groups中group的ID 储存在list
            List<Integer> idList = doWithGroupId(groups);
            //将 idlist设置到 chnldoc 的扩展属性中： CRDEPTID
            chnlDoc.setExtProperty("CRDEPTID", idList);

            // Payload shape: TYPE holds the action value and DATA holds the ChnlDoc; for a publish
            // event, TYPE is MQDocActionType.DOCPUBLISH.value.
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("TYPE", mqDocActionType.value);
            resultMap.put("DATA", chnlDoc);

            // ApiResult carries the map as its data, apiResultToMap turns it into a plain map, and
            // fastjson serializes that map.
            String body = JSON.toJSONString(WCMJsonUtil.apiResultToMap(new ApiResult().data(resultMap)));
            sendMessage(exchangeName, BuiltinExchangeType.TOPIC.getType(), routingKey, body);
        } catch (WCMException e) {
            logger.error("MQ发送消息失败，获取用户组织出错");
            SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                    SystemWarn.MQMESSAGE.oper,SystemWarn.MQMESSAGE.type, "MQ发送消息失败，获取用户组织出错,chnldoc="+chnlDoc.getId(), e);
        } catch (ParameterError parameterError) {
            logger.error("MQ发送消息失败，chnldoc为null");
            SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                     SystemWarn.MQMESSAGE.oper,SystemWarn.MQMESSAGE.type, "MQ发送消息失败，chnldoc为空", parameterError);
        }
    }
    /**
     * 将 组织中的组的ID 储存在 List<Integer>
     * */
    private static List<Integer> doWithGroupId(Groups groups){
        // Null entries are skipped, so the list can be shorter than groups.size(). An empty Groups
        // gives an empty list.
        List<Integer> idlist = new ArrayList<>();
        for (int i=0;i<groups.size();i++){
            Group group = (Group) groups.getAt(i);
            if (group!=null){
                idlist.add(group.getId());
            }
        }
        return idlist;
    }
    /**
     * 发送消息体 传入 MetaData
     */
    public static void sendTopicMessage(String exchangeName, String routingKey, MetaViewData oViewData, MQDocActionType mqDocActionType) {
        int channelId = oViewData.getChannelId();
        int docId = oViewData.getDocumentId();
        try {
            // The lookup uses the document id and channel id. A null result is passed on and
            // logged by the ChnlDoc overload as an empty chnldoc.
            ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(docId, channelId);
            sendTopicMessage(exchangeName, routingKey, chnlDoc, mqDocActionType);
        } catch (WCMException e) {
            logger.error("MQ发送消息失败，获取chnldoc失败");
            // Lookup failures here are logged at warn level, while the Document and Channel
            // overload logs them as errors.
            SimpleLogServer.warn(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                    SystemWarn.MQMESSAGE.oper,SystemWarn.MQMESSAGE.type, "MQ发送消息失败，获取chnldoc失败，元数据ID="+oViewData.getId(), e);
        }
    }

    /**
     * 发送消息体  传入 Document ，Channel
     */
    public static void sendTopicMessage(String exchange, String routingkey, Document fromDocument, com.calbedor.components.wcm.content.persistent.Channel toChannel, MQDocActionType mqDocActionType) {
        ChnlDoc chnlDoc = null;
        try {
            // Same lookup, but by the document and channel objects. A null result is logged by the
            // ChnlDoc overload.
            chnlDoc = ChnlDoc.findByDocAndChnl(fromDocument, toChannel);
            sendTopicMessage(exchange, routingkey, chnlDoc, mqDocActionType);
        } catch (WCMException e) {
            logger.error("MQ发送消息失败，获取chnldoc失败");
            SimpleLogServer.error(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
                    SystemWarn.MQMESSAGE.oper,SystemWarn.MQMESSAGE.type, "MQ发送消息失败，获取chnldoc失败，文档ID="+fromDocument.getId()+",栏目ID="+toChannel.getId(), e);
        }
    }

}
