/*
 * Stores a widget row of XWCMWIDGET through the CMSObj property map, with typed accessors for its
 * columns and static finders that delegate to BaseObj. Its own logic is the WIDGETORDER sequence.
 * isValid checks the object and then calls changeOrder. changeOrder shifts the orders of other
 * rows with an immediate SQL UPDATE and sets this widget's new order in its properties. Because
 * that UPDATE runs at once, a call to isValid can change other rows before the widget itself is
 * saved.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

/**
 * 资源实体
 */
public class Widget extends CMSObj
{
	public static final int OBJ_TYPE = 665370270;
	public static final String DB_TABLE_NAME = "XWCMWIDGET";
	public static final String DB_ID_NAME = "WIDGETID";
	/* 资源排序：移动方向*/
	private static final int DIRECTION_MOVE_FORWARD = 1;
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;
	
	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getWname() {
		return getPropertyAsString("WNAME");
	}

	public boolean setWname(String _sWname) throws WCMException {
		return setProperty("WNAME",_sWname);
	}

	public String getWdesc() {
		return getPropertyAsString("WDESC");
	}

	public boolean setWdesc(String _sWdesc) throws WCMException {
		return setProperty("WDESC",_sWdesc);
	}

	public String getWCategory() {
		return getPropertyAsString("WIDGETCATEGORY");
	}

	public boolean setWCategory(int _sWCategory) throws WCMException {
		return setProperty("WIDGETCATEGORY",_sWCategory);
	}

	public String getWidgetcontent() {
		// The column is held as a CDBText, so the text is unwrapped here, and null is returned
		// when the property is absent.
		CDBText txtValue = (CDBText)getProperty("WIDGETCONTENT");
		if( txtValue == null ) return null;
	
		return txtValue.getText();
	}

	public boolean setWidgetcontent(String _sWidgetcontent) throws WCMException {
		return setProperty(
				"WIDGETCONTENT",
				new CDBText(getDBManager().getDBTypeAsInt(), _sWidgetcontent) );
	}

	public String getWidgetpic() {
		return getPropertyAsString("WIDGETPIC");
	}

	public boolean setWidgetpic(String _sWidgetpic) throws WCMException {
		return setProperty("WIDGETPIC",_sWidgetpic);
	}

	public String getWDefaultStyle() {
		return getPropertyAsString("WDEFAULTSTYLE");
	}

	public boolean setWDefaultStyle(String _sWDefaultStyle) throws WCMException {
		return setProperty("WDEFAULTSTYLE",_sWDefaultStyle);
	}

	public String getCDefaultStyle() {
		return getPropertyAsString("CDEFAULTSTYLE");
	}

	public boolean setCDefaultStyle(int _nCDefaultStyle) throws WCMException {
		return setProperty("CDEFAULTSTYLE",_nCDefaultStyle);
	}

	public String getWidgetAttrURL() {
		return getPropertyAsString("WIDGETATTRURL");
	}

	public boolean setWidgetAttrURL(String _sWidgetAttrURL) throws WCMException {
		return setProperty("WIDGETATTRURL",_sWidgetAttrURL);
	}

	public String getContentStyle() {
		return getPropertyAsString("CONTENTSTYLE");
	}

	public boolean setContentStyle(String _sContentStyle) throws WCMException {
		return setProperty("CONTENTSTYLE",_sContentStyle);
	}

	public int getWidgetType() {
		return getPropertyAsInt("WIDGETTYPE", 0);
	}

	public boolean setWidgetType(int _nWidgetType) throws WCMException {
		return setProperty("WIDGETTYPE", _nWidgetType);
	}
	
	//获取标识
	public String getIdentityFlag(String _sWidgetName) throws WCMException
	{
		// An empty name yields "" without calling LetterConvertor.
		if( CMyString.isEmpty(_sWidgetName) ) return "";
			return LetterConvertor.convertToFirstLetter(_sWidgetName);
	} 
	
	public int getOrder()
	{
		return getPropertyAsInt("WIDGETORDER", 0);
	}
	
	public boolean setOrder(int _order) throws WCMException
	{
		return setProperty("WIDGETORDER", _order);
	}
	
	/**
	 * 对资源进行重新排序
	 * 1、添加的时候，根据所传的参数，决定是否根据自增长来给定值，否则根据指定值，排在指定值所在位置，指定值与其之后所有值的内容进行域值增加
	 * 2、修改的时候，需要分情况处理，
	 * （1）、不改变原始域值，即不存在机制；
	 * （2）、改变原始域值，判断是否值传进的是否是有效，否则小于原域值放在指定位置，前面一个值到原始值减少一个域单位；大于原域值前面一个值添加一个域单位
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException{
		// Begin and end bound the inclusive range of orders to shift. When no branch sets them
		// they stay 0..0 with direction 0, so the UPDATE still runs but changes nothing.
		int nMoveBeginAt = 0;
		int nMoveEndAt = 0;
		int nMoveDirection = DIRECTION_MOVE_NO;
		int nNewOrder;
		
		if (this.isAddMode())
		{		
			// getOrder falls back to 0 when no order was set, so only -1 appends after the
			// maximum; any other value shifts rows [value, max] forward. Example: with orders
			// 1..5, a new widget with order 3 moves rows 3,4,5 to 4,5,6 and takes 3.
			nNewOrder = getOrder();
			int nMaxOrder = this.getMaxOrder();// 此时，自己的顺序，默认是表中的最后一个
			if(nNewOrder==-1){
				// 如果自己的顺序默认设定的是 最后一个，则不需要移动其他资源的顺序
				nNewOrder = nMaxOrder + 1;
			}else{
				nMoveDirection = DIRECTION_MOVE_FORWARD;
				nMoveEndAt = nMaxOrder;
				nMoveBeginAt = nNewOrder;
			}
		}else  {
			// Edit mode treats getOrder() as the current position and the value read by
			// getNewPropertyAsInt as the requested one, with -1 meaning last.
			if (!this.isChangeProperty("WIDGETORDER")) return;// 如果这次没有修改顺序，则无需更新顺序
			nNewOrder = getNewPropertyAsInt("WIDGETORDER", -1);// 还是读取内存中的值（这样就可以合并多次的修改）
			if (nNewOrder==-1){
				// 判断是否本来就在最后位置
				int nMaxOrder = this.getMaxOrder();
				if(nMaxOrder == getOrder()){//该值不应该改变
					nNewOrder = this.getOrder();
				}else{//该值应该改变为最后一个
					// Example: with orders 1..5, a widget at 2 sent to -1 moves rows 3..5 to 2..4
					// and takes 5, the old maximum.
					nMoveDirection = DIRECTION_MOVE_BACK;
					nMoveEndAt = nMaxOrder;
					nMoveBeginAt = getOrder()+1;
					nNewOrder = nMaxOrder;// 排在最后
				}
			}else if (nNewOrder > getOrder()){
				// 往后移动：范围为[原序号+1，目标序号-1]
				// 变化：范围内每个资源往小的变化一个序号
				nNewOrder--; // 如果是1，2，3，4，5...，要把“3”的顺序改为“5”的话，其实现在就该是4（因为1,3,5 --> 1,2,3），由于上面的操作多算了一次，故在此只需采用(目标-1)即可
				// Example: with orders 1..5, moving the widget at 3 to 5 makes the target 4, row 4
				// drops to 3, row 5 stays, and the widget takes 4.
				nMoveDirection = DIRECTION_MOVE_BACK;
				nMoveEndAt = nNewOrder;
				nMoveBeginAt = getOrder() + 1;
			}else{
				// Moving 4 to 2 shifts rows 2 and 3 to 3 and 4. A new order equal to the old one
				// gives the empty range [old, old-1], so nothing moves.
				nMoveDirection = DIRECTION_MOVE_FORWARD;
				nMoveEndAt = getOrder()-1;
				nMoveBeginAt = nNewOrder;
			}
		}
		// No category or other filter is applied, so the shift covers every row of the table.
		String sRegionWhere = new StringBuilder()
				.append("WIDGETORDER>=").append(nMoveBeginAt)
				.append(" AND WIDGETORDER <= ").append(nMoveEndAt).toString();
		// 移动要移动的顺序
		String sMoveSql = new StringBuilder()
				.append("UPDATE ").append(DB_TABLE_NAME)
				.append(" SET WIDGETORDER = WIDGETORDER+(").append(nMoveDirection)
				.append(") WHERE ").append(sRegionWhere).toString();
		
		// 必须在数据库立即更新
		DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
	
		// Edit-mode ranges start at old+1 or end at old-1, so the UPDATE never shifts this
		// widget's stored row; its position comes only from this setOrder.
		setOrder(nNewOrder);
	}
	/**
	 * 获取当前最大的排序值
	 * 
	 * @return
	 * @throws WCMException
	 */
	private synchronized int getMaxOrder() throws WCMException{
		// synchronized only serialises calls on the same Widget object, while the query spans the
		// whole table.
		StringBuffer buff = new StringBuffer("SELECT max(WIDGETORDER) FROM ");
		buff.append(DB_TABLE_NAME);

		// 数据库立即查询
		return DBManager.getDBManager().sqlExecuteIntQuery(buff.toString());
	}	
	@Override
	public boolean isValid() throws WCMException {
		// A new widget needs WNAME (error 1106) and an existing one needs a changed property
		// (error 1107); reordering runs only after these checks pass.
		if(this.isAddMode()) {			
        	if(this.getProperty("WNAME")==null)
        		throw new WCMException(1106, "属性Wname没有设置(Widget.isValid)");
        }else {
        	if(!isModified()) {
        		throw new WCMException(1107, "对象属性没有更改(Widget.isValid)");
        	}        		
        }
		
		changeOrder();// 对资源进行重新排序
		return true;
	}

	@Override
	public void insert(User _currUser) throws WCMException {		
		// A new widget with no property set, or any object not in add mode, is skipped without
		// error.
		if( isAddMode() && isModified())
			super.insert(_currUser);			
	}

	public static final Widget findById( int _nId ) throws WCMException
	{
		// Ids of zero or below return null without a lookup.
		if( _nId <= 0 ) return null;

		return (Widget)BaseObj.findById( Widget.class, _nId ) ;
	}

	public static final Widget createNewInstance() throws WCMException
	{
		return (Widget)BaseObj.createNewInstance( Widget.class ) ;
	}

	public static final Widget findByKey( Object _oKey ) throws WCMException
	{
		return (Widget)BaseObj.findByKey( Widget.class, _oKey ) ;
	}
}
