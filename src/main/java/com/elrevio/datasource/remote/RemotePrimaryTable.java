package com.elrevio.datasource.remote;

import android.text.TextUtils;

import com.elrevio.datasource.Field;
import com.elrevio.datasource.PrimaryTable;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.managers.LogMgr;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A table of a remote data source. Attributes: path (XPath selecting the row nodes of the
 * fetched document; JSON is read as XML under a "json" root), url (overrides the data
 * source's), nextPagePath (XPath giving the next page's URL), puk.
 */
public class RemotePrimaryTable extends PrimaryTable {
	private static final String TAG = RemotePrimaryTable.class.getSimpleName();

	public RemotePrimaryTable(HashMap<String, String> attributes) {
		super(attributes);
	}

	@Override
	protected QueryMgr createQueryMgr() {
		return new RemoteQueryMgr(this);
	}

	/** XPath of the rows; without one, every child of the document's root is a row. */
	public String getRowPath() {
		String path = getAttribute("path");
		return TextUtils.isEmpty(path) ? "/*/*" : path;
	}

	public String getUrl() {
		return getAttribute("url");
	}

	public String getNextPagePath() {
		return getAttribute("nextPagePath");
	}

	/**
	 * A row's values: the node's attributes and its leaf child elements by name, then each
	 * declared field's path evaluated against the node.
	 */
	static HashMap<String, String> readRow(Node node, List<Field> fields) {
		HashMap<String, String> row = new HashMap<String, String>();
		if (node instanceof Element) {
			Element element = (Element) node;
			for (Object o : element.attributes()) {
				Attribute attribute = (Attribute) o;
				row.put(attribute.getName(), attribute.getValue());
			}
			for (Object o : element.elements()) {
				Element child = (Element) o;
				if (child.elements().isEmpty() && !row.containsKey(child.getName()))
					row.put(child.getName(), child.getText());
			}
		} else if (node != null) {
			row.put(node.getName() != null ? node.getName() : "value", node.getStringValue());
		}
		for (Field field : fields) {
			String path = field instanceof RemoteField ? ((RemoteField) field).getPath() : field.getName();
			if (TextUtils.isEmpty(path) || node == null)
				continue;
			try {
				row.put(field.getName(), node.valueOf(path));
			} catch (Exception e) {
				LogMgr.warn(TAG, "Invalid field path " + path + ": " + e.getMessage());
			}
		}
		return row;
	}
}
