/*
 * Filled by AgentStore.getStatistics, one object per sq_statistics row of the requested page, by
 * default ordered by date, hour, component and name.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One statistics row of an agent; count is the total of matching rows.
 */
public class Statistic implements IsSerializable {

	private String component;
	private String statname;
	/**
	 * Boxed types so a NULL column stays null here; the reader checks getObject before reading
	 * value, max, min and avg.
	 */
	private Integer value;
	private Integer max;
	private Integer min;
	private Double avg;
	/**
	 * Text of the SQL date as java.sql.Date prints it, in yyyy-mm-dd form, or null.
	 */
	private String statdate;
	private Integer stathour;
	/**
	 * The same total on every row of the page, so the pager can read it from any row; an empty
	 * page brings no count.
	 */
	private int count;

	public Statistic() {
	}

	public String getComponent() {
		return component;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public String getStatname() {
		return statname;
	}
	public void setStatname(String statname) {
		this.statname = statname;
	}
	public Integer getValue() {
		return value;
	}
	public void setValue(Integer value) {
		this.value = value;
	}
	public Integer getMax() {
		return max;
	}
	public void setMax(Integer max) {
		this.max = max;
	}
	public Integer getMin() {
		return min;
	}
	public void setMin(Integer min) {
		this.min = min;
	}
	public Double getAvg() {
		return avg;
	}
	public void setAvg(Double avg) {
		this.avg = avg;
	}
	public String getStatdate() {
		return statdate;
	}
	public void setStatdate(String statdate) {
		this.statdate = statdate;
	}
	public Integer getStathour() {
		return stathour;
	}
	public void setStathour(Integer stathour) {
		this.stathour = stathour;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

}
