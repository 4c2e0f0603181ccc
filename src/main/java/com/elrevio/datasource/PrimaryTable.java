package com.elrevio.datasource;

import android.text.TextUtils;

import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A table of a data source, as declared by a &lt;table&gt; element of app.xml. Attributes: name,
 * puk (the column holding each row's unique key; else the field marked puk="true").
 * Each table owns one query manager, made on first use.
 */
public abstract class PrimaryTable {
	protected HashMap<String, String> attributes;
	protected ArrayList<Field> fields = new ArrayList<Field>();
	protected DataSource dataSource;
	private QueryMgr queryMgr;

	public PrimaryTable(HashMap<String, String> attributes) {
		this.attributes = attributes != null ? attributes : new HashMap<String, String>();
	}

	protected abstract QueryMgr createQueryMgr();

	public synchronized QueryMgr getQueryMgr() {
		if (queryMgr == null)
			queryMgr = createQueryMgr();
		return queryMgr;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getName() {
		return Util.blankIfNull(attributes.get("name"));
	}

	public void addField(Field field) {
		if (field != null)
			fields.add(field);
	}

	public List<Field> getFields() {
		return fields;
	}

	/** Name of the column that identifies a row (used by favorites, visited and new flags). */
	public String getPuk() {
		String puk = attributes.get("puk");
		if (!TextUtils.isEmpty(puk))
			return puk;
		for (Field field : fields) {
			if (field.isPuk())
				return field.getName();
		}
		return null;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
