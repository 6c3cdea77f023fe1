/*
 * Holds one plan line's text fields and the lengths of option, objname and cost, which Plan uses
 * for column padding; filter is appended to option after a space.
 */
package com.calbedor.database.util;

class Row{
  String option = null, objname = "",cost = "",optimizer = "";
  int optlen = 0,objlen = 0,costlen = 0;

  Row(String option, String filter, String objname,String cost,String optimizer){
    this.option = option;
    if(Utils.notNull(filter)) this.option += (" " + filter);
    optlen = this.option.length();

    if(Utils.notNull(objname)){
      this.objname = objname;
      objlen = this.objname.length();
    }

    if(Utils.notNull(cost)) {
      this.cost = cost;
      this.costlen = cost.length();
    }

    if(Utils.notNull(optimizer)) {
      this.optimizer = optimizer;
    }
  }
}
