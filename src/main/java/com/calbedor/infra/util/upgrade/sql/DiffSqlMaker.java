/*
 * Builds an upgrade script from the schema differences between an old and a new database described
 * by a config file. make opens both connections, loads each schema's metadata and compares them.
 * It then sorts the table differences by name and asks the dialect maker for each table's
 * statements, writing every non-empty one to a GBK output file.
 */
package com.calbedor.infra.util.upgrade.sql;

import com.calbedor.infra.util.upgrade.DbConfig;
import com.calbedor.infra.util.upgrade.dbcompare.MetaDataLoader;
import com.calbedor.infra.util.upgrade.dbcompare.SchemaCompare;
import com.calbedor.infra.util.upgrade.dbcompare.TableDiff;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 根据新旧两个版本的数据库结构差异，生成差异部分的数据库更新SQL。<br>
 * 暂不考虑数据迁移。
 */
public class DiffSqlMaker {
	private String dbconf = null;
	private String output = null;

	public DiffSqlMaker(String dbconf, String output) {
		this.dbconf = dbconf;
		this.output = output;
	}

	public void make() throws Exception {
		DbConfig config = new DbConfig();
		config.load(dbconf);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output),
				"GBK"));
		
		// load jdbc driver
		Class.forName(config.getJdbcDriver());

		// open connections
		Connection oldConn = DriverManager.getConnection(config.getOldUrl(), config.getOldUser(), config.getOldPasswd());
		Connection newConn = DriverManager.getConnection(config.getNewUrl(), config.getNewUser(), config.getNewPasswd());
		
		// load datastructure
		MetaDataLoader oldLoader = new MetaDataLoader(oldConn, config.getOldSchema());
		MetaDataLoader newLoader = new MetaDataLoader(newConn, config.getNewSchema());

		// compare and make sql
		SchemaCompare sc = new SchemaCompare(oldLoader, newLoader);
		// Orders differences by case-sensitive table name, so the script lists tables
		// alphabetically.
		Comparator comp = new Comparator() {
			public int compare(Object a, Object b) {
				TableDiff td1 = (TableDiff)a;
				TableDiff td2 = (TableDiff)b;
				return td1.getTableName().compareTo(td2.getTableName());
			}
		};
		List diffs = sc.getDiff4Source();
		Collections.sort(diffs, comp);
		// The dbtype must be a key known to the factory, otherwise maker is null.
		SchemaUpdSqlMaker maker = SchemaUpdSqlMakerFactory.makeSqlMaker(config.getDbtype());
		int len = diffs.size();
		for(int i = 0; i < len; ++i) {
			String[] sqls = maker.getSql((TableDiff)diffs.get(i));
			for(String sql : sqls) {
				// Skips the empty strings returned for unchanged parts and the null the DB2 maker
				// returns.
				if(sql != null && sql.length() > 0) {
					writer.write(sql);
					writer.write("\n\r");
				}
			}
			writer.flush();
		}
		writer.close();

		oldConn.close();
		newConn.close();
	}

	/**
	 * args[0] is the config path, args[1] the output file.
	 */
	public static void main(String[] args) throws Exception {
		new DiffSqlMaker(args[0], args[1]).make();
	}
}
