/*
 * Stand-in for COM.ibm.db2.jdbc.app.DB2ResultSet of the old DB2 JDBC driver, which no registry
 * serves: the result set of that driver. Only the java.sql.ResultSet members are used.
 */
package COM.ibm.db2.jdbc.app;

public interface DB2ResultSet extends java.sql.ResultSet {
}
