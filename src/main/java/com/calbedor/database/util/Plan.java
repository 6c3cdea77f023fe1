/*
 * Collects Row objects and prints them as four tab-separated columns, padding the option, object
 * and cost text by its gap to the matching width field. rows is static, so every Plan shares one
 * list while the width fields belong to each instance; reset clears both.
 */
package com.calbedor.database.util;

import java.util.LinkedList;
import java.util.List;

class Plan{
  static List rows = new LinkedList();
  int maxOptLen = 0;
  int maxObjLen = 0;
  int maxCostLen = 0;
  int maxOptimizer = 0;

  void addRow(Row r){
    rows.add(r);

    maxOptLen = Utils.max(maxOptLen,r.optlen);
    maxObjLen = Utils.max(maxObjLen, r.objlen);
    maxCostLen = Utils.max(maxCostLen, r.costlen);

  }

  void reset(){
    rows.clear();
    maxOptLen = 0;
     maxObjLen = 0;
     maxCostLen = 0;
    maxOptimizer = 0;
  }

  public String toString(){
    StringBuffer sb = new StringBuffer(128);
    Row r = null;

    int i = 0, size = rows.size();
    for(; i < size; i++){
      r = (Row) rows.get(i);
      sb.append(r.option);
      sb.append(Utils.rpad(maxOptLen - r.optlen));
      sb.append('\t');
      sb.append(r.objname);
      sb.append(Utils.rpad(maxObjLen - r.objlen));
      sb.append('\t');
      sb.append(r.cost);
      sb.append(Utils.rpad(maxCostLen - r.costlen));
      sb.append('\t');
      sb.append(r.optimizer);
      sb.append('\n');
    }

    return sb.toString();
  }

}
