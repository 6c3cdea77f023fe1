package com.calbedor.gateway.client;

import java.util.Map;
import java.util.Properties;

/**
 * 连接
 *
 */
public interface GWConnection {

    /**
     * 取得元数据信息
     *
     * @return
     * @throws GWException
     */
    public GWMetaData getMetaData() throws GWException;

    /**
     * 创建任务
     *
     * @param props
     * @return 任务名
     * @throws GWException
     */
    public String createTask(Properties props, Map<String, String> optionMap) throws GWException;

    /**
     * 删除任务
     *
     * @param taskName
     * @throws GWException
     */
    public void deleteTask(String taskName) throws GWException;

    /**
     * 获取正在执行的任务列表
     *
     * @return 任务名
     * @throws GWException
     */
    public String[] getTaskNames() throws GWException;

    /**
     * 获取任务状态
     *
     * @param taskName
     * @return
     * @throws GWException
     */
    public GWTaskStatus getTaskStatus(String taskName) throws GWException;

}
