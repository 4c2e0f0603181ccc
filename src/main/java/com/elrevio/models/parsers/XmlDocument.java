package com.elrevio.models.parsers;

import android.text.TextUtils;

import com.elrevio.managers.LogMgr;
import com.elrevio.util.JSONtoXML;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

///\cond INTERNAL

/**
 * This class can be used to hold some arbitrary XML within a document object
 * that is using the dom4j library under the hood.
 */
public class XmlDocument {

	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------
	
	private static final String CLASS_TAG = XmlDocument.class.getSimpleName();
	
	private static final String JSON_TAG_NAME = "json";
	
	private static final String DEFAULT_NAMESPACE_PREFIX = "def";
	
	//--------------------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------------------

	private Document mDocument;
	
	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------
	
	public XmlDocument(String xmlData) {
		this(xmlData, false);
	}
	
	/**
	 * With jsonAsSource, data is read as a JSON object, else as an array, then turned into XML
	 * under JSON_TAG_NAME. If either step fails, the raw data is parsed as XML. Any parse failure
	 * leaves mDocument null and is only logged.
	 */
	public XmlDocument(String data, boolean jsonAsSource) {
		String xml = data;

		if (jsonAsSource) {
			Object json = null;
			boolean isArray = false;
			try {
				json = new JSONObject(data);
			} catch (JSONException ex) {
				try {
					json = new JSONArray(data);
					isArray = true;
				} catch (JSONException ex2) {
					LogMgr.error(CLASS_TAG, "JSON Exception1: " + ex2.getLocalizedMessage());
				}
			}
			if (json != null) {
				try {
					if (isArray) {
						// Arrays need toStringES; objects go through toString.
						xml = JSONtoXML.toStringES((JSONArray) json, JSON_TAG_NAME);
					} else {
						xml = JSONtoXML.toString(json, JSON_TAG_NAME);
					}
				} catch (JSONException ex) {
					LogMgr.error(CLASS_TAG, "JSON Exception2: " + ex.getLocalizedMessage());
				} catch (OutOfMemoryError ex1) {
					LogMgr.error(CLASS_TAG, "Device ran out of memory when parsing an xml document" + ex1.getLocalizedMessage());
				}
			} else {
				LogMgr.error(CLASS_TAG, "JSON not valid: " + data);
			}
		}
		try {
			//don't support multiple namespace xml - get rid of it
			xml = xml.replaceFirst("\\sxmlns=(?:'[^']*'|\"[^\"]*\")", "");
			SAXReader reader = new SAXReader();
			// external entities and DTDs resolve to nothing
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			mDocument = reader.read(new StringReader(xml));
			Namespace defNamespace = mDocument.getRootElement().getNamespace();
			if (defNamespace != null) {
				Namespace nonDefNamespace = null;
				// A prefixed root namespace gets the "def" alias only if the root also declares an
				// unprefixed namespace. The alias always carries the root's URI.
				if (!TextUtils.isEmpty(defNamespace.getPrefix())) {
					for (Namespace namespace : mDocument.getRootElement().additionalNamespaces()) {
						if (TextUtils.isEmpty(namespace.getPrefix())) {
							nonDefNamespace = DocumentHelper.createNamespace(DEFAULT_NAMESPACE_PREFIX, defNamespace.getURI());
							break;
						}
					}
				} else {
					//We only end up with a namespace with no prefix if in fact there was a namespace with no prefix
					nonDefNamespace = DocumentHelper.createNamespace(DEFAULT_NAMESPACE_PREFIX, defNamespace.getURI());
				}
				if (nonDefNamespace != null) {
					mDocument.getRootElement().add(nonDefNamespace);
				}
			}
		} catch (Exception ex) {
			LogMgr.error(CLASS_TAG, ex);
		}
	}
	
	
	//--------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------

	/**
	 * Extract an integer from the XML document using XPath.
	 * @param xpath The XPath expression.
	 * @return An integer.
	 */
	@SuppressWarnings("unchecked")
	public int getIntForXPath(String xpath) {
		// Returns 0 when nothing was parsed. A NaN result, such as from an empty node set, also
		// becomes 0 through intValue().
		Number nodeValue = null;
		if (mDocument != null) {
			nodeValue = mDocument.numberValueOf(xpath);
		}
		return nodeValue != null ? nodeValue.intValue() : 0;
	}

	/**
	 * Select nodes from the XML document using XPath.
	 * @param xpath The XPath expression.
	 * @return the matching nodes, or null if something went wrong.
	 */	
	@SuppressWarnings("unchecked")
	public List getNodesForXPath(String xpath) {
		// Null means no document or a failed expression; no match gives an empty list.
		if (mDocument != null) {
			try {
				return mDocument.selectNodes(xpath);
			}
			catch (Exception ex) {}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public String getStringForXPath(String xpath) {
		Node nodeValue = null;
		boolean tryInt = false;
		if (mDocument != null) {
			try {
				List nodes = mDocument.selectNodes(xpath);
				if (nodes != null && nodes.size() > 0) {
					nodeValue = (Node) nodes.get(0);
				}
			} 
			catch (Exception ex) {
				// Any expression that selectNodes throws on is retried through getIntForXPath, and
				// its integer value is returned as text.
				tryInt = true;
			}
		}
		
		String value;
		if (tryInt) {
			try {
				value = Integer.toString(getIntForXPath(xpath));
				return value;
			}
			catch (Exception ex) {
				LogMgr.error(CLASS_TAG, "Invalid XPath: " + xpath);
			}
		}
		// Only the first matching node is used. No match, or a null string value, gives "".
		if (nodeValue == null) {
			value = "";
		}
		else {
			if ((value = nodeValue.getStringValue()) == null) {
				value = "";
			}
		}
		return value;
	}
}
///\endcond
