package com.calbedor.components.wechat.service;

/**
 * 定义常量类型
 * @see (微信组件静态变量) 
 */
public class WXConstants {

	/** 菜单类型 ： 文本 */
	public static final int WX_MENUTYPE_TEXT = 0;
	/** 菜单类型 ：图文  */
	public static final int WX_MENUTYPE_IMAGETEXT = 1;
	/** 菜单类型 ：链接  */
	public static final int WX_MENUTYPE_LINK = 2;
	/** 菜单类型 ：APP  */
	public static final int WX_MENUTYPE_APP = 3;
	/** 菜单类型 ：菜单类型(父菜单) */
	public static final int WX_MENUTYPE_MENU = 4;
	
	/** 微信组件中的微信文章类型 默认值-自定义  */
	public static final int UNDEFAULT = -1;
	
	
	/**
	 * 发布状态枚举类
	 */
	public enum PubStatus {
		/** 定时发布 */
		TIMINGPUBLISHED(2),
		/** 已发布 */
		PUBLISHED(1),
		/** 未发布 */
		NOTPUBLISHED(0);
		
		/** 状态对应的整数值 */
		public final int value;
		/**
		 * 枚举类构造方法
		 * @param _nValue - 状态值
		 */
		private PubStatus(int _nValue) {
            this.value = _nValue;
        }
		/**
		 * 判断静态变量值跟int型变量值是否相等
		 * @param _nStatus - 需要比较的值
		 * @return boolean - 比较结果
		 */
		public boolean matches(int _nStatus) {
			// This lets raw int codes be tested without first looking up a constant.
			if (_nStatus == this.value) return true;
			return false;
		}
		/**
		 * 判断静态变量值跟静态变量值是否相等
		 * @param pubStatus - 需要比较的值
		 * @return boolean - 比较结果
		 */
		public boolean matches(PubStatus pubStatus) {
			// A null argument gives false. Since every constant has a distinct value, this is
			// equivalent to identity comparison.
			if (pubStatus != null && pubStatus.value == this.value) return true;
			return false;
		}
	}
	
	/**
	 * 状态枚举类
	 */
	public enum FlowStatus {
		/** 回收站 */
		RECYCLEBIN(-1),
		/** 待编 */
		DAIBIAN(1),
		/** 待审  */
		DAISHEN(18),
		/** 待签 */
		DAIQIAN(16),
		/** 已签发 */
		YIQIANFA(10);
		
		/** 状态对应的整数值 */
		public final int value;
		/**
		 * 枚举类构造方法
		 * @param _nValue - 状态值
		 */
		private FlowStatus(int _nValue) {
            // The codes are not in declaration order (-1, 1, 18, 16, 10), so matches compares
            // value rather than ordinal().
            this.value = _nValue;
        }
		/**
		 * 判断静态变量值跟int型变量值是否相等
		 * @param _nStatus - 需要比较的值
		 * @return boolean - 比较结果
		 */
		public boolean matches(int _nStatus) {
			if (_nStatus == this.value) return true;
			return false;
		}
		/**
		 * 判断静态变量值跟静态变量值是否相等
		 * @param flowStatus - 需要比较的值
		 * @return boolean - 比较结果
		 */
		public boolean matches(FlowStatus flowStatus) {
			// A null argument gives false, as in PubStatus.
			if (flowStatus != null && flowStatus.value == this.value) return true;
			return false;
		}
	}
	
}
