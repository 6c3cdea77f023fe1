/*
 * Collection of Config records over table WCMCONFIG. It supplies the table, id field and element
 * class that the base collection needs to query and build Config objects. Static helpers create an
 * empty collection, open one from a filter, or add a string of ids.
 */
package com.calbedor.infra.support.config;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 系统配置集合<br>
 */
public class Configs extends BaseObjs {
  public Configs() {
  }

  public Configs(int nCurrentIndex, int nPageSize) {
    super(nCurrentIndex, nPageSize);
  }

  protected String getDbTableName() {
    return Config.DB_TABLE_NAME;
  }

  public String getIdFieldName() {
    return Config.DB_ID_NAME;
  }

  public Class getElementClass() {
    return Config.class;
  }

  public BaseObjs newInstance() throws Exception {
    return new Configs();
  }

  /**
   * 根据ID序列查询系统配置
   * 
   * @param strIds
   * @return
   */
  public static final Configs findByIds(String strIds)  {
    Configs oRets = createNewInstance();
    // A null or empty id string returns an empty collection without calling addElement.
    if (strIds == null || strIds.length() <= 0)
      return oRets;
    oRets.addElement(strIds);
    return oRets;
  }

  /**
   * 使用指定条件查询系统配置信息
   * 
   * @param oFilter
   * @return
   * @throws WCMException
   */
  public static final Configs openWCMObjs(WCMFilter oFilter) throws WCMException {
    Configs oRets = createNewInstance();
    // Runs the query for the filter; failures propagate as WCMException.
    oRets.open(oFilter);
    return oRets;
  }

  public static Configs createNewInstance() {
    return new Configs();
  }
}
