package com.calbedor.cms.logger;

import com.calbedor.infra.persistent.BaseObj;

/**
 * <br>
 * <p>&Oslash; USED TO: 各种被操作日志记录的承载日志内容的瞬时对象logger
 * <br>&Oslash; 实现类型中需提供一个名称为getLogObjType的方法（无参）
 * 返回一个int类型的值，用以区分该logger对应哪一类型的对象；比如：
<pre>
    public int getLogObjType() {
        return WCMTypes.DOC;
    }
</pre>
 *
 */
public interface IObjLogger {
    /**
     * add当前对应操作的相关信息
     * @param obj
     * @return
     */
    public LogInfo makeLogOnAdd(BaseObj obj);

    /**
     * 修改当前对应操作的相关信息
     * @param obj
     * @return
     */
    public LogInfo makeLogOnModify(BaseObj obj);

    /**
     * 删除当前对应操作的相关信息
     * @param obj
     * @return
     */
    public LogInfo makeLogOnDel(BaseObj obj);

    /**
     * 适用于日志记录对象的类型
     * @see ObjSysLogger
     * 方法名称必须是getLogObjType
     * @return int
     */
    public int getLogObjType();
}
