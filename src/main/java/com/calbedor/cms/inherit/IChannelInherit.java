package com.calbedor.cms.inherit;

import com.calbedor.components.wcm.content.persistent.BaseChannel;

/**
 * 
 * 描述 :  栏目继承 接口，如果想实现栏目继承，请先实现该接口
 * 			执行顺序量化为  2^(pos - 1)
 */
public interface IChannelInherit {

	public int getPos();

	public void setPos(int pos);

	public String getDesc();

	public void setDesc(String desc);

	/**
	 * 
	 * 描述 :  源 、 目标 栏目 ，继承方法
	 * @param sourceChan 源栏目
	 * @param destChan	 目标栏目
	 */
	public void doInherit(BaseChannel sourceChan, BaseChannel destChan);

}
