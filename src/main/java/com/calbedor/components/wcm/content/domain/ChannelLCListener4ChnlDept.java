/*
 * Delete listener that removes every department statistics record whose CHANNELID equals the
 * deleted channel's id; sites and other objects are logged and skipped.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.stat.ChnlDepts;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

/**
 * 实现频道与部门统计关联的监听类
 * 删除一个频道时的监听
 *
 */
public class ChannelLCListener4ChnlDept implements IObjectLCListenerOnDel {

    private static Logger logger = Logger.getLogger(ChannelLCListener4ChnlDept.class);//获取log4j的日志对象
    /**
     * 对监听的对象（频道）进行删除时触发监听事件，
     * 将该频道可能存在的部门统计数据一起删除。
     */
    public void notifyOnDelObj(BaseObj oBaseObj, int nEventType) throws WCMException {
        //判断对象是否为频道，如果非频道则不作处理。
        if (!(oBaseObj instanceof Channel))
        {
            // Only Channel is handled here, not every BaseChannel, so deleting a site logs this
            // error.
            logger.error(this.getClass()+"不能监听对象["+oBaseObj.getClass()+"]的删除！");
            return ;
        }
        //删除该栏目(频道)所属的部门数据
        int nObjId = ((Channel)oBaseObj).getId();//获取频道的id
        WCMFilter filter = new WCMFilter("","CHANNELID = ?","");//过滤器的条件
        filter.addSearchValues(nObjId);//条件参数
        // The collection is opened with a null user and the channel id bound to the single
        // placeholder; removeAll then deletes the whole matched set.
        ChnlDepts duties = ChnlDepts.openWCMObjs(null,filter);//过滤获取对象的集合，登陆用户可置为null
        duties.removeAll();

    }
}
