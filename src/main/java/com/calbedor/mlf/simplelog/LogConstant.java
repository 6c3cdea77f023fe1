package com.calbedor.mlf.simplelog;

/**
 * 操作日志的常量
 */
public class LogConstant {
	/**
	 * 写日志的模块，desc为记入日志的模块名
	 */
	public static enum Module {
		/**
		 * desc is the text written to the MODULE field, so changing it changes what new records
		 * show.
		 */
		EDITORCENTER("编辑中心"),
		SYSTEMMANAGEMENT("系统管理"),
		OPERATIONCENTER("运营中心"),
		OTHERMODULE("其他模块");

		public final String desc;

		private Module(String _sDesc) {
			this.desc = _sDesc;
		}
	}
}
