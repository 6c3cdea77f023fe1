/*
 * Stand-in for COM.ibm.db2.jdbc.app.DB2Clob of the old DB2 JDBC driver, which no registry serves:
 * the CLOB value that driver returns. Only the java.sql.Clob members are used.
 */
package COM.ibm.db2.jdbc.app;

public interface DB2Clob extends java.sql.Clob {
}
