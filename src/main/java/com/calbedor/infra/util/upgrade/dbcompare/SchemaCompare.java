package com.calbedor.infra.util.upgrade.dbcompare;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compares the tables of two MetaDataLoader instances and returns one TableDiff per table walked.
 * compare0 walks its first map. A table absent from the second map becomes a whole-table diff;
 * otherwise its columns are sorted into new, updated, or present only in the second map. Tables
 * without differences still get an entry, which prints as an empty string.
 */
public class SchemaCompare
{

	private MetaDataLoader source;

	private MetaDataLoader dest;

	private List diff4Source;

	private List diff4Dest;

	public SchemaCompare(MetaDataLoader source, MetaDataLoader dest)
	{
		this.source = source;
		this.dest = dest;
	}

	public List getDiff4Source() throws SQLException
	{
		// Computed on the first call and cached; the list from compare is copied and then cleared.
		if (diff4Source == null)
		{
			// With reverse false the destination tables are walked against the source ones, so
			// entries describe the destination relative to the source.
			List r = compare(false);
			diff4Source = new ArrayList(r.size());
			diff4Source.addAll(r);
			r.clear();
		}
		return diff4Source;
	}

	public List getDiff4Dest() throws SQLException
	{
		if (diff4Dest == null)
		{
			List r = compare(true);
			diff4Dest = new ArrayList(r.size());
			diff4Dest.addAll(r);
			r.clear();
		}
		return diff4Dest;
	}

	public List compare(boolean reverse) throws SQLException
	{
		source.load();
		dest.load();

		Map sourceTables = source.getTables();
		Map destTables = dest.getTables();

		if (reverse)
		{
			return compare0(sourceTables, destTables);
		}
		else
		{
			return compare0(destTables, sourceTables);
		}

	}

	private List compare0(Map sourceTables, Map destTables)
	{
		Iterator itr = sourceTables.entrySet().iterator();
		List result = new ArrayList(10);
		Map.Entry tableEntry;
		Table sourceTable;
		Table destTable;
		while (itr.hasNext())
		{
			tableEntry = (Map.Entry) itr.next();
			sourceTable = (Table) tableEntry.getValue();
			destTable = (Table) destTables.get(tableEntry.getKey());
			if (destTable == null)
			{
				result.add(new TableDiff(sourceTable));
			}
			else
			{
				result.add(compareColumns(sourceTable, destTable));
			}
		}
		return result;
	}

	private TableDiff compareColumns(Table source, Table dest)
	{
		TableDiff diff = new TableDiff(source.getTableName());
		Map sourceColumns = source.getColumns();
		Map destColumns = dest.getColumns();
		Iterator itr = sourceColumns.entrySet().iterator();
		Map.Entry columnEntry;
		Column sourceColumn;
		Column destColumn;
		// Removing each column name found in the walked table from a copy of the other table's
		// columns leaves exactly the columns only the other table has.
		Map delCols = new HashMap(destColumns);
		while (itr.hasNext())
		{
			columnEntry = (Map.Entry) itr.next();
			sourceColumn = (Column) columnEntry.getValue();
			destColumn = (Column) destColumns.get(columnEntry.getKey());
			delCols.remove(columnEntry.getKey());
			if (destColumn == null)
			{
				diff.addColumn(sourceColumn, TableDiff.TYPE_COLNEW);
			}
			else if (sourceColumn.equals(destColumn) == false)
			{
				// Reached when the walked column is longer than the other one or the scales
				// differ, as Column.equals decides.
				diff.addColumn(sourceColumn, TableDiff.TYPE_COLUPD);
			}
		}
		if (delCols.size() > 0)
		{
			diff.setDelcols(Arrays.asList(delCols.values().toArray()));
		}
		return diff;
	}

}
