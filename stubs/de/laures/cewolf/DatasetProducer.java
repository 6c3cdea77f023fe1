/*
 * Stand-in for de.laures.cewolf.DatasetProducer of a chart tag library that no registry serves:
 * the producer of a chart's data set, asked by the chart tag for the data and whether cached
 * data has expired.
 */
package de.laures.cewolf;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface DatasetProducer extends Serializable {
	/** the data set (a JFreeChart Dataset) for the given parameters */
	public Object produceDataset(Map params) throws Exception;

	/** whether data produced at the given time for these parameters is out of date */
	public boolean hasExpired(Map params, Date since);

	/** an id unique to this producer */
	public String getProducerId();
}
