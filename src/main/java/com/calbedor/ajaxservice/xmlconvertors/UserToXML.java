/*
 * Converts User and Users objects to XML through the base converter, forcing a fixed field list
 * before each conversion and registering PASSWORD as a special property whose value is replaced by
 * a fixed mask.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

/**
 * User及其Users对象到XML字符串的转换器
 */
public class UserToXML extends BaseWCMObjectToXML {

   private static final String USER_SELECT_FIELDS = "UserId,UserName,NickName,TrueName,LoginTime,Attribute,Address";

   /**
    * The special-property id for PASSWORD; it must be above 0 for the base class to treat the
    * field as special.
    */
   private static final int PASSWORD = 1;

   protected String[][] getSpecialElementAttributes(MethodContext context,
         BaseObj baseobj) throws ConvertException {
      return null;
   }

   protected String[][] getSpecialProperty(MethodContext context, BaseObj baseobj,
         int nId, Object objValue) throws ConvertException {
      switch (nId) {
      case PASSWORD:
         // A single-cell result, so the base class writes xxxxxx as the element text in place of
         // the stored value.
         return new String[][] { { "xxxxxx" } };
      default:
         return null;
      }
   }

   protected String[][] getSpecialRootAttributes(MethodContext context, BaseObjs baseobjs)
         throws ConvertException {
      return null;
   }

   protected String[][] getSpecialRootAttributes(MethodContext context, BaseObj baseobj)
         throws ConvertException {
      return null;
   }

   protected void registerHostSpecialProperties() {
      registerHostSpecialProperty("PASSWORD", PASSWORD);
   }

   public String[] registerTargetClassName() {
      return new String[] { User.class.getName(), Users.class.getName() };
   }

   protected void specialDoWith(MethodContext context) {
      // Overwrites any SelectFields the caller sent, so the output is limited to these seven
      // columns.
      context.setValue("SelectFields", USER_SELECT_FIELDS);
   }
}
