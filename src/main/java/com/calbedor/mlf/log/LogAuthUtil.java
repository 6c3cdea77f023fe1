/*
 * Builds a one-line description of a failed permission check and sends it as a warning through
 * SimpleLogServer, under the other-module category, with the log user from LogUserUtil. The
 * description names the current login user, the object class with its ID or IDs, and the requested
 * operations. Both overloads share the same message layout. The collection form joins the IDs of
 * every element with commas and takes the class name from the first element only.
 */
package com.calbedor.mlf.log;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import org.apache.log4j.Logger;

public class LogAuthUtil {
	
	private static Logger logger = Logger.getLogger(LogAuthUtil.class);
	/**
	 * 记录权限校验错误
	 * @param baseObj
	 * @param operations
	 */
	 public static void logAuthError(BaseObj  baseObj, String...operations){
		 // A null object writes nothing at all, not even a warning.
		 if (baseObj == null) {
			return;
		}
		 User loginUser = ContextHelper.getLoginUser();
		 StringBuilder msg = new StringBuilder();
		 msg.append("====AuthError==== ")
		 .append("User:").append(loginUser.toString())
		 .append(", object:").append(baseObj.getClassName(true)).append("[ID=").append(baseObj.getId()).append("]")
		 .append(", operation:");
		 // The operations are joined with commas and the trailing comma is removed, so ("read",
		 // "edit") gives "operation:read,edit"; with no operations the message ends at
		 // "operation:".
		 if (operations != null && operations.length > 0) {
			 for (String operation : operations) {
				msg.append(operation);
				msg.append(",");
			}
			msg.deleteCharAt(msg.length()-1);
		}
		SimpleLogServer.warn(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "权限校验", "权限校验不通过", msg.toString());
	}
	 
	 /**
		 * 记录权限校验错误
		 * @param baseObjs
		 * @param operations
		 */
	 public static void logAuthError(BaseObjs  baseObjs, String...operations){
		 if (baseObjs == null) {
			return;
		}
		 User loginUser = ContextHelper.getLoginUser();
		 
		 StringBuilder msg = new StringBuilder();
		 msg.append("====AuthError==== ")
		 .append("User:").append(loginUser.toString());
		 
		 String baseObjClassName = "";
		 StringBuilder ids = new StringBuilder();
		 for(int i = 0; i < baseObjs.size(); ++i){
			 BaseObj baseObj = baseObjs.getAt(i);
			 // Only the first element supplies the class name; for an empty collection the name
			 // stays empty and the object part reads "object:[ID=]".
			 if(i == 0){
				 baseObjClassName = baseObj.getClassName(true);
			 }
			 ids.append(baseObj.getId()).append(",");
		 }
		 // The guard keeps deleteCharAt from running on an empty builder when the collection has
		 // no elements; for IDs 5 and 7 the result is "5,7".
		 if(ids.length() > 0){
			 ids.deleteCharAt(ids.length()-1);
		 }
		 msg.append(", object:").append(baseObjClassName).append("[ID=").append(ids.toString()).append("]");
		 msg.append(", operation:");
		 if (operations != null && operations.length > 0) {
			 for (String operation : operations) {
				msg.append(operation);
				msg.append(",");
			}
			msg.deleteCharAt(msg.length()-1);
		}
		SimpleLogServer.warn(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "权限校验", "权限校验不通过", msg.toString());
	}

}
