/*
 * Persistent definition of one field of a custom form in WCMFORMFIELDS (type 1002). It holds the
 * form id (FORMID), field name (FIELDNAME), description (FIELDDESC) and database column name
 * (FIELDDBNAME). getFieldInfo finds the owning WCMFormInfo through getWCMForm and asks the
 * database manager for column metadata in that form's table.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.database.FieldInfo;

public class WCMFormFields extends CMSObj{
    public final static int OBJ_TYPE = 1002;
    public final static String DB_TABLE_NAME = "WCMFORMFIELDS";
    public final static String DB_ID_NAME = "WCMFORMFIELDSID";

    public String getDbTableName(){
        return DB_TABLE_NAME;
    }

    public String getIdFieldName(){
        return "WCMFORMFIELDSID";
    }

    public int getWCMType(){
        return OBJ_TYPE;
    }

    public int getFormId(){
        return this.getPropertyAsInt( "FORMID" , 0 );
    }

    public WCMFormInfo getWCMForm() throws WCMException{
        int iId = getFormId();
        // An unset FORMID queries WCMFORMINFOID=0, and the method returns null when no form
        // matches.
        WCMFormInfos oInfos = new WCMFormInfos( User.getSystem() , 1 , 1 );
        oInfos.setMaxSize( 1 );
        oInfos.open( new WCMFilter( "" , "WCMFORMINFOID=" + iId ,"" ));
        if( oInfos.isEmpty()) {
            return null;
        }

        return (WCMFormInfo)oInfos.getAt(0 );
    }

    public boolean setFormId( int iFormId ) throws WCMException{
        return setProperty( "FORMID" , iFormId );
    }

    public String getFieldName(){
    	// The name is uppercased on read as well as on write, so values stored by other means also
    	// come back uppercased: "title" is returned as "TITLE".
    	return getPropertyAsString( "FIELDNAME" ).toUpperCase();
    }

    public boolean setFieldName( String sFieldName) throws WCMException {
        return setProperty( "FIELDNAME" , sFieldName.toUpperCase());
    }

    public String getFieldDesc(){
        return getPropertyAsString( "FIELDDESC" );
    }

    public boolean setFieldDesc( String sFieldDesc ) throws WCMException{
    	return setProperty( "FIELDDESC" , sFieldDesc );
    }

    public String getDBName(){
    	return getPropertyAsString( "FIELDDBNAME" );
    }

    public FieldInfo getFieldInfo() throws Exception{
         WCMFormInfo oFormInfo = getWCMForm();
         // A form that no longer exists throws code 1100 instead of returning null, because its
         // table name is needed for the lookup.
         if( oFormInfo == null ) {
             throw new WCMException( 1100, I18NMessage.get(WCMFormFields.class, "WCMFormFields.label1", "所属表单对象已被删除！"));
         }
         return getDBManager().getFieldInfo( oFormInfo.getFormTableName() , getDBName());
    }

    public boolean setDBName( String sDBName ) throws WCMException{
        return setProperty( "FIELDDBNAME" , sDBName );
    }

    /**
     * 是否为合法的对象
     * @throws WCMException 该方法未发现错误时，正常返回。
     */
    public boolean isValid() throws WCMException {

        // In add mode the method checks for the keys in the raw property table in the order
        // FORMID, FIELDNAME, FIELDDBNAME and throws code 1106 at the first one missing. Outside
        // add mode an unmodified object throws code 1107.
        if( isAddMode()) {
            if( this.getAllProperty().get( "FORMID" ) == null ) {
                throw new WCMException( 1106 , I18NMessage.get(WCMFormFields.class, "WCMFormFields.label2", "属性FormId没有设置(WCMFormFields.isValid)"));
            }
            if( this.getAllProperty().get( "FIELDNAME" ) == null ) {
                throw new WCMException( 1106 , I18NMessage.get(WCMFormFields.class, "WCMFormFields.label3", "属性FieldName没有设置(WCMFormFields.isValid)"));
            }
            if( this.getAllProperty().get( "FIELDDBNAME" ) == null ) {
                throw new WCMException( 1106 , I18NMessage.get(WCMFormFields.class, "WCMFormFields.label4", "属性DBName没有设置(WCMFormFields.isValid)"));
            }
        }else if(!isModified()) { //对象属性没有更改时
            throw new WCMException( 1107 , I18NMessage.get(WCMFormFields.class, "WCMFormFields.label5", "对象属性没有更改(WCMFormFields.isValid)"));
        }
        return true;
    }
}
