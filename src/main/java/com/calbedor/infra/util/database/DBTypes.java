/*
 * Maps integer database type codes to single shared dialect instances; getDBType indexes
 * allDBTypes by code minus one.
 */
package com.calbedor.infra.util.database;

/**
 * 表示目前常用的数据库
 *
 */
public class DBTypes {
	public static final int UNKOWN = 0; //未知的数据库

	public static final int ORACLE = 1;

	public static final int SQLSERVER = 2;

	public static final int DB2UDB = 3; //IBM DB2的在Linux、Unix和Windows环境

    public static final int DB2UDB2 = 5; //IBM DB2的在Linux、Unix和Windows环境

    public static final int DB2AS400 = 6; //IBM DB2在AS400中的版本

	public static final int SybaseASE = 4; //Sybase ASE数据库

    public static final int MYSQL = 7; //MYSQL数据库

	public static final OracleDB ORACLEDB = new OracleDB();

	public static final SQLServerDB SQLSERVERDB = new SQLServerDB();

	public static final DB2UDB db2Instance = new DB2UDB();

	public static final DB2UDB2 db2Instance2 = new DB2UDB2();

    public static final DB2AS400DB db2AS400 = new DB2AS400DB();

    public static final SybaseASE dbSybaseASE = new SybaseASE();

    public static final MysqlDB MYSQLDB = new MysqlDB() ;

	/**
	 * Static fields initialize in textual order, so this array must stay below the instances it
	 * holds. The order follows the numeric codes, which is why SybaseASE (4) comes before DB2UDB2
	 * (5).
	 */
	private static DBType allDBTypes[] = { //按照预定义数据库类型的顺序加入
			DBTypes.ORACLEDB, DBTypes.SQLSERVERDB, DBTypes.db2Instance,DBTypes.dbSybaseASE, DBTypes.db2Instance2,
			DBTypes.db2AS400,DBTypes.MYSQLDB };

	 /**
     * 根据类型值获取数据库类型
     * @param dbType
     * @return
     */
	public static DBType getDBType(int dbType) {
		// Codes from 1 to the array length (7) are accepted; 0, negative and larger codes return
		// null. For example, MYSQL (7) reads index 6.
		if( dbType>=ORACLE && dbType<=allDBTypes.length ){
			return 	allDBTypes[dbType-1];
		}
		
		return null;
	}

	public static void main(String[] args){
		DBType db = DBTypes.getDBType(DBTypes.MYSQL);
		System.out.println(db.getType()==DBTypes.MYSQL);
	}

}
