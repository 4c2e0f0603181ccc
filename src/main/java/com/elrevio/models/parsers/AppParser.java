/*
 * Loads the app definition from two documents. The XML is read with a pull parser into the App
 * model: views, segments, blocks, settings, events, data sources and reporting. The JSON supplies
 * event scripts and the update parameters held in static fields. Each document is read from the
 * documents folder when a live copy exists, and from the bundled asset otherwise. Updates are
 * downloaded to a TMP path, validated, and then renamed over the live file. All state is static
 * and shared across calls, and parse failures are reported through hadParseError and
 * getErrorLineNumber rather than through return values.
 */
package com.elrevio.models.parsers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.datasource.DataSource;
import com.elrevio.datasource.Field;
import com.elrevio.datasource.PrimaryTable;
import com.elrevio.datasource.local.LocalDataSource;
import com.elrevio.datasource.local.LocalField;
import com.elrevio.datasource.local.LocalPrimaryTable;
import com.elrevio.datasource.remote.RemoteDataSource;
import com.elrevio.datasource.remote.RemoteField;
import com.elrevio.datasource.remote.RemotePrimaryTable;
import com.elrevio.datasource.remote.RemoteSecondaryTable;
import com.elrevio.managers.HttpManager;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.App;
import com.elrevio.models.other.ESView;
import com.elrevio.models.other.FontSpec;
import com.elrevio.models.other.Nav;
import com.elrevio.models.other.Segment;
import com.elrevio.models.other.scripts.ESEventScripts;
import com.elrevio.models.other.scripts.ESPrivateData;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.reporting.ReportingMgr;
import com.elrevio.util.Util;
import com.es.core.expansionpacks.ExpansionPackWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppParser {
	/**
	 * Attribute name and value that choose between remote and local data sources in parseXML; the
	 * comparison is exact and case-sensitive.
	 */
	private static final String REMOTE = "remote";
	private static final String TYPE = "type";

	/**
	 * Live copies of the app documents; when a file is absent, readers fall back to the bundled
	 * app.json or app.xml asset.
	 */
	public static final String JSON_PATH = AppResource.getDocumentsPathForFile("app.json");
	public static final String XML_PATH = AppResource.getDocumentsPathForFile("app.xml");
	/**
	 * Download targets that replace the live paths only after updatedAppFile has validated them.
	 */
	public static final String JSON_PATH_TMP = AppResource.getDocumentsPathForFile("app.jsonTMP");
	public static final String XML_PATH_TMP = AppResource.getDocumentsPathForFile("app.xmlTMP");
	private static final String CLASSTAG = AppParser.class.getSimpleName();
	
	/**
	 * Outcome of the last parseXML call, reset at its start, because parseXML itself returns true
	 * in every case.
	 */
	private static int errorLineNumber = 0;
	private static boolean hadParseError = false;
	/**
	 * Update parameters filled from the JSON by parseAppJsonJackson and used to build the update
	 * and HEAD URLs.
	 */
	private static boolean mUpdateFromServer = false;
	private static String mUpdateUrl = null;
	private static String mPlatformId = null;
	private static String mTimeStamp = null;
	private static boolean mRequestTestAds	= false;
		
	/**
	 * Parses the latest App XML
	 * @return always true; XML syntax and other parse errors are reported through hadParseError()
	 */
	public static boolean parseXML(Context context) {
		return parseXML(context, null);
	}

	/**
	 * Parses App XML
	 * @param xpp If null fetches latest 
	 * @return always true; XML syntax and other parse errors are reported through hadParseError()
	 */
	public static boolean parseXML(Context context, XmlPullParser xpp) {		
		// Each variable holds the element currently open: start tags create it, and the matching
		// end tag attaches it to its owner and resets it to null, so document nesting decides
		// ownership.
		App app = null;
		Block block = null;
		ESView view = null;
		Segment segment = null;
		Setting setting = null;
		PrimaryTable primaryTable = null;
		RemoteSecondaryTable secondaryTable = null;
		DataSource dataSource = null;
		Field field = null;
		// Only the first getSections() settings inside a nav are built; counter is never reset, so
		// it counts across the whole document.
		int navSections = 0;
		String eventName = null;
		String eventMethod = null;
		Nav nav = null;
		ReportingMgr reportMgr = null;
		
		boolean isAdvancedSection = false;
		// Cleared here so a failure from an earlier parse is not reported for this one.
		hadParseError = false;
		
		try {
			if(xpp == null)
				xpp = getApplXmlPullParser();
			int eventType = xpp.getEventType();
			int counter = 0;
			while(eventType != XmlPullParser.END_DOCUMENT) { 
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = xpp.getName();
						if(name.equalsIgnoreCase("app")) {
							// Later branches (nav, advanced settings, top-level block end tags,
							// views, data sources) call methods on app, so the app element is
							// expected to open before them.
							app = AppResource.getInstance().getApp(getAttributeMap(xpp));
						} else if(name.equals("advanced")) {
							isAdvancedSection = true;
						} else if(name.equalsIgnoreCase("nav")) {
							nav = new Nav(getAttributeMap(xpp));
							app.setNavIfNotEmpty(nav);
							navSections = nav.getSections();
						} else if(name.equalsIgnoreCase("font")) {
							HashMap<String, String> fontMap = getAttributeMap(xpp);
							FontSpec.importTypeFace(fontMap.get("family"), fontMap.get("file"));
						} else if(name.equalsIgnoreCase("setting")) {
							// Block settings come first: the block's setting class is built
							// through its HashMap constructor, and any reflection failure is
							// logged and leaves setting null, so the end tag attaches nothing.
							if(block != null) {
								Class settingClass = block.getSettingClass();
								if(settingClass != null) {
									try {
										HashMap<String, String> attributes = getAttributeMap(xpp);
										Constructor cons = settingClass.getConstructor(HashMap.class);
										setting = (Setting) cons.newInstance(attributes);	
									} catch (Exception e) {
										LogMgr.error(CLASSTAG, e);
									}
								}
							} else if(isAdvancedSection) {
								// Advanced settings go straight to app as attribute maps, so no
								// Setting is pending at the end tag.
								app.putAdvanced(getAttributeMap(xpp));
							} else if(counter < navSections) {
								setting = new Setting(getAttributeMap(xpp));
								counter++;
							} else if(nav == null) {
								setting = new Setting(getAttributeMap(xpp));
							}
						} else if(name.equalsIgnoreCase("event")) {
							// Kept until the end tag, where method selects the script list and
							// name becomes the event key.
							eventName = xpp.getAttributeValue(null, "name");
							eventMethod = xpp.getAttributeValue(null, "method");
						} else if(name.equalsIgnoreCase("block")) {
							// A block inside a segment refers by id to a block already registered
							// on app; outside a segment, a new block is built from its attributes.
							if(segment != null) {
								block = app.getBlockByBlockID(xpp.getAttributeValue(null, "id"));
							} else {
								block = Block.getBlockWithAttributes(getAttributeMap(xpp));
							}
						} else if(name.equalsIgnoreCase("segment")) {
							segment = new Segment();
							segment.setAnchor(xpp.getAttributeValue(null, "anchor"));
						} else if(name.equalsIgnoreCase("view")) {
							view = new ESView(getAttributeMap(xpp));
						} else if(name.equalsIgnoreCase("dataSource")) {
							if(app != null) {
								HashMap<String, String> attributesMap = getAttributeMap(xpp);
								String type = attributesMap.get(TYPE);
								// Any type other than exactly "remote", including a missing one,
								// yields a local data source.
								if(type != null && type.equals(REMOTE)){
									dataSource = new RemoteDataSource(attributesMap);
								}else{
									dataSource = new LocalDataSource(attributesMap);
								}
							}
						} else if(name.equalsIgnoreCase("table")) {
							if(dataSource!= null){
								HashMap<String,String> attrib = getAttributeMap(xpp);
								String type = attrib.get(TYPE);
								// Secondary tables are always remote, and the end tag casts the
								// data source to RemoteDataSource to add them.
								if(type != null && type.equals("secondary")){
									if(dataSource != null) {
										secondaryTable = new RemoteSecondaryTable(attrib);
									}
								}else{
									// A primary table's kind follows the class of the enclosing
									// data source.
									if(dataSource.getClass().equals(LocalDataSource.class)){
										primaryTable = new LocalPrimaryTable(attrib);
									}else{
										primaryTable = new RemotePrimaryTable(attrib);
									}
								}

							}
						} else if(name.equalsIgnoreCase("field")) {
							if(dataSource!= null){
								if(dataSource.getClass().equals(LocalDataSource.class)){
									field = new LocalField(getAttributeMap(xpp));
								}else{
									field = new RemoteField(getAttributeMap(xpp));
								}
							}
						} else if(name.equalsIgnoreCase("reporting")) {
							// Var children add data to this manager, and the reporting end tag
							// hands it to TrackingMgr.
							reportMgr = ReportingMgr.getReportingMgr(getAttributeMap(xpp));
						} else if(name.equalsIgnoreCase("var")) {
							if(reportMgr != null) {
								reportMgr.addReportingData(getAttributeMap(xpp));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = xpp.getName();
						if(name.equals("advanced")) {
							isAdvancedSection = false;
						} else if(name.equalsIgnoreCase("nav")) {
							nav = null;
						} else if(name.equalsIgnoreCase("reporting")) {
							if(reportMgr != null) {
								TrackingMgr.getInstance().addReportingMgr(reportMgr);
								reportMgr = null;
							}
						}
						else if(name.equalsIgnoreCase("setting")) {
							// Attaches to the innermost owner in the order block, nav, view; with
							// none of these open, the setting is dropped.
							if(setting != null) {
								if (block != null)
									block.addSetting(setting);
								else if (nav != null) {
									nav.addSetting(setting);
								}
								else if(view!=null)
									view.addSetting(setting);
								setting = null;
							}
						} else if(name.equalsIgnoreCase("event")) {
							// Scripts are looked up by method name among those loaded by
							// parseAppJson with scripts enabled, so the JSON must be parsed first.
							// A missing or empty list attaches nothing, and owners are tried as
							// setting, block, view, then app.
							ArrayList<Script> scripts = ESEventScripts.getEventScript(eventMethod);
							if(scripts != null && scripts.size()>0){
								if(setting != null) {
									setting.addEvent(eventName, scripts);
								} else if(block != null) {
									block.addEvent(eventName, scripts);
								} else if (view!= null){
									view.addEvent(eventName,scripts);
								}
								else {
									if(app != null)
										app.addEvent(eventName, scripts);
								}
							}
							eventName = null;
						} else if(name.equalsIgnoreCase("block")) {
							if(block != null) {
								// Segment blocks go to the segment, and a "middle" anchor marks
								// them. Top-level blocks go to app's registry, which segment
								// blocks look up by id.
								if(segment != null) {
									segment.addBlock(block);
									if("middle".equals(segment.getAnchor()))
										block.setIsMiddleBlock(true);
								}else{
									app.putBlock(block);
								}
							}
							block = null;
						} else if(name.equalsIgnoreCase("segment")) {
							if(view != null && segment != null) {
								view.putSegment(segment.getAnchor(), segment);
								segment = null;
							}
							// TODO: handle this error
						} else if(name.equalsIgnoreCase("view")) {
							if(view != null) {
								app.putView(view);
								view = null;
							}
							// TODO: handle this error
						} else if(name.equalsIgnoreCase("dataSource")) {
							if(dataSource != null) {
								app.putDataSource(dataSource);
								dataSource = null;
							}
							// TODO: handle this error
						} else if(name.equalsIgnoreCase("table")) {
							// Whichever table is open is attached to the current data source when
							// the table closes.
							if(primaryTable != null){
								dataSource.addPrimaryTable(primaryTable);
								primaryTable = null;
							}
							if(secondaryTable != null){
								((RemoteDataSource) dataSource).addSecondaryTable(secondaryTable);
								secondaryTable = null;
							}
						} else if(name.equalsIgnoreCase("field")) {
							if(field != null){
								// A field belongs to the open secondary table if there is one,
								// otherwise to the primary table.
								if(secondaryTable != null){
									secondaryTable.addField(field);
								}
								else{
									primaryTable.addField(field);	
								}
								field = null;
							}
							// TODO: handle this error
						}
						break;
					default:
						break;
				}	
				// Advances to the next event; the loop ends at END_DOCUMENT.
				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
		    // Syntax errors record the line from the exception and still return true, so callers
		    // must check hadParseError.
		    errorLineNumber = e.getLineNumber();
		    hadParseError = true;
		    LogMgr.error(CLASSTAG,"-XmlPullParserException at line: " + Integer.toString(errorLineNumber), e);
			return true;
		} catch(Exception e) {
			// Other failures take the line from the parser, or 0 if no parser was created.
			errorLineNumber = xpp == null ? 0 : xpp.getLineNumber();
			hadParseError = true;
			LogMgr.error(CLASSTAG, e);
			return true;
		}
		return true;
	}
	
	public static int getErrorLineNumber(){
		return errorLineNumber;
	}

	public static boolean hadParseError(){
		return hadParseError;
	}

	public static XmlPullParser getApplXmlPullParser () throws XmlPullParserException, IOException {
		XmlPullParser xpp = null;
		
		xpp = Xml.newPullParser();
		boolean isParsed = false;
		
		// While mUpdateFromServer is set, every call downloads the XML again before reading it.
		if(mUpdateFromServer) updatedAppFile(mUpdateUrl, false);
	
		File file = new File(XML_PATH);
		if(file.exists())
		{
			InputStream is = new FileInputStream(file);
			xpp.setInput(is, "UTF-8");
			isParsed = true;
		}

		// No live file, so the bundled asset is read.
		if(!isParsed) xpp.setInput(AppResource.getInstance().getAssets().open("app.xml"), "UTF-8");
		
		return xpp;
		
		}
	
	/**
	 * Needs a current activity; the toast is posted to its UI thread so this can be called from
	 * background work.
	 */
	private static void displayError(final String errorMessage) {
		final Activity context = AppResource.getInstance().getCurrentActivity();
		context.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		      Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
		      toast.show();
		    }
	    });
	}	
	
	/**
	 * Returns an empty map for a tag without attributes, so later lookups of absent keys give
	 * null.
	 */
	protected static HashMap<String, String> getAttributeMap(XmlPullParser xpp) {
		HashMap<String, String> attribMap = new HashMap<String, String>();
		int size = xpp.getAttributeCount();
		for(int i= 0; i<size; i++) {
			attribMap.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		return attribMap;
	}
	
	public final static boolean checkIfNewUpdateOnServer() {
		boolean updateAvailable = false;
		try {		
			// Reads the current JSON without scripts just to fill the update URL, platform id and
			// timestamp.
			if (mUpdateUrl == null) parseAppJsonJackson(JSON_PATH, false);
			
			// Only the token is URL-encoded; the other values are inserted as they are.
			String url = String.format("%s.json?platform=%s&token=%s&tryout_udid=%s&timestamp=%s",
			mUpdateUrl, mPlatformId, URLEncoder.encode(ESPrivateData.appUpdateToken), Util.getTryOutDeviceID(), mTimeStamp);
	
			HttpResponse response = HttpManager.executeHead(url);
			// A 304 means the server copy matches the timestamp, which clears mUpdateFromServer.
			// Any other status counts as an update, while an exception returns false.
			if(response.getStatusLine().getStatusCode() ==304){
				updateAvailable = mUpdateFromServer = false;
			} else {
				updateAvailable = true;
			}
		} catch (Exception e) {
			LogMgr.error(CLASSTAG, e);
		}	
		return updateAvailable;
	}
	
	public final static  void parseAppJson(boolean downloadUpdate) {
		try {
			// Downloading happens only for ad hoc builds with a token. The first parse gets the
			// update URL, then the JSON is downloaded, and the final parse loads scripts from
			// whichever file is now live.
			if(downloadUpdate && AppResource.getInstance().isAdHocBuild() && !TextUtils.isEmpty(ESPrivateData.appUpdateToken)) {
				{
					parseAppJsonJackson(JSON_PATH, false);
					updatedAppFile(mUpdateUrl, true);
				}
			}
			// Errors are logged and shown as a long toast holding the stack trace.
			parseAppJsonJackson(JSON_PATH, true);
		} catch (Exception e) {
			LogMgr.error(CLASSTAG, e);
			displayError(Log.getStackTraceString(e));
		}
	}
	
	private static void parseAppJsonJackson(String jsonFilePath, boolean setScripts) throws Exception
	{
		InputStream is;
		File file = new File(jsonFilePath);
		
		// Falls back to the bundled asset when no live or temp file exists at this path.
		if(file.exists())
		{
			is = new FileInputStream(file);
		}
		else is  = AppResource.getInstance().getAssets().open("app.json");
		
		 JsonFactory f = new JsonFactory();
		 JsonParser jp = f.createJsonParser(is);
         JsonToken current;
         String fieldName;
         current = jp.nextToken();
         
         // The top level must be an object, or parsing stops with an exception.
         if (current != JsonToken.START_OBJECT) throw new Exception("JSON NOT VALID");

         while (current != JsonToken.END_OBJECT) 
         {
        	 while (current == JsonToken.START_OBJECT || current == JsonToken.END_OBJECT) current = jp.nextToken();
        	 
        	 fieldName = jp.getCurrentName();
        	 
        	 // These sections are read elsewhere and skipped whole here.
        	 if (fieldName.equals("settings")
   					|| fieldName.equals("reporting")
   					|| fieldName.equals("dataSources")
   					|| fieldName.equals("views")
   					|| fieldName.equals("blocks")    
   					|| fieldName.equals("events")
					|| fieldName.equals("plugins")
   					) 
   			 {
        		 jp.nextToken(); // move to the value start
        		 jp.skipChildren(); // To skip to close bracket
        	 } 
        	 else if (fieldName.equals("scripts"))
   			 {        			 
   				if(setScripts) 
    			{
   		 			jp.nextToken(); // move to scripts object start
   		 			// Expected shape: {"onTap":[{"action":"show","target":"x"}]} gives
   		 			// ESEventScripts the name onTap with one action map of two entries.
   		 			current = jp.nextToken(); // first script name, or the end of an empty object
   		 			while (current != JsonToken.END_OBJECT) 
   		 			{
   		 				while (current != JsonToken.START_ARRAY) current = jp.nextToken();
   		 				
	   		 			String scriptName= jp.getCurrentName();

		   		 		current = jp.nextToken();	   			
		   		 				
		   		 		ArrayList<Map<String,String>> script =  new ArrayList<Map<String,String>>();
		   		 		
		   		 		while (current != JsonToken.END_ARRAY) 
		   		 		{ 		
		   		 			if (current == JsonToken.START_OBJECT) current = jp.nextToken();
		   		 			
		   		 			Map<String,String> action = new HashMap<String, String>();
		   		 			
		   		 			while (current != JsonToken.END_OBJECT) 
		   		 			{	
		   		 				fieldName = jp.getCurrentName();
		   		 				
		   		 				// Each action value is stored as its token text, so only flat
		   		 				// scalar values map cleanly.
		   		 				jp.nextToken(); // move to value			   		 							   					
		   		 				
		   		 				action.put(fieldName, jp.getText());
		   		 			
		   		 				current = jp.nextToken();
		   		 			}
		   		 			
		   		 			script.add(action);
			     	    	 
			     	    	current = jp.nextToken();
		   		 		}

		   		 		ESEventScripts.addEventScript(scriptName, script);

		   		 		current = jp.nextToken();
	   		 		}
   		 		
    			}
    			else
    			{
    				jp.nextToken(); // move to scripts object start		 			
   		 			jp.skipChildren();
    			}
   			 }else if (fieldName.equals("updateUrl")) {
   				// getValue moves to the value token and returns its text.
   				mUpdateUrl = getValue(jp);
   			 } else if (fieldName.equals("platformId")) {
   				mPlatformId = getValue(jp);
   			 } else if (fieldName.equals("timestamp")) {
   				mTimeStamp = getValue(jp);
   			 } else if (fieldName.equals("requestTestAds")) {
     			mRequestTestAds = Util.getBool(getValue(jp));
   			 } else {
		        // An unknown field moves onto its value token, which the nextToken below then
		        // passes.
		        jp.nextToken();		        
   		 }
        	current = jp.nextToken();
         }
         // Closes the parser and its stream.
         jp.close(); // ensure resources get cleaned up timely and properly
	}
	
	private static String getValue(JsonParser jp) throws Exception {
		jp.nextToken();
		return jp.getText();
	}
	
	public static void clearOldDocs() {
        // Deleting the live copies makes later reads fall back to the bundled assets; expansion
        // packs are removed as well.
        File[] filelist = {new File(XML_PATH), new File(JSON_PATH)};
 
        if (filelist != null) {
            for (File f : filelist) {
                if(f.exists()) f.delete();
            }
        }
        
        ExpansionPackWrapper.getInstance().deleteExpansionPacks();
    }
	
	/**
	 * An existing file is overwritten, and the stream is copied in 4096-byte chunks until read
	 * returns -1. An IOException is only logged, and the caller still goes on to validate what was
	 * written.
	 */
	private static void storeFileFromStream(String canonicalPath, InputStream is) {
		File file = new File(canonicalPath);

		try {
			boolean fileExists = file.exists();
			if(!fileExists) {
				file = new File(canonicalPath);
				file.createNewFile();
			}
			byte[] buf = new byte[4096];
    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
    		int numRead;
    		while((numRead = is.read(buf)) >= 0) {
    			bos.write(buf, 0, numRead);
    		}
    		bos.flush();
			bos.close();
			is.close();
		}catch(IOException e) {
			LogMgr.error(CLASSTAG, e);
		}
	}
	
	/**
	 * Downloads into the TMP path, validates it, and only then replaces the live file, so a failed
	 * download, an error status or an invalid file leaves the current app file in place.
	 * mUpdateFromServer is set first, so every later getApplXmlPullParser downloads again until
	 * checkIfNewUpdateOnServer sees a 304.
	 */
	private static void updatedAppFile(String updateUrl, boolean isJson){
		mUpdateFromServer = true;
		// %b writes requestTestAds as true or false, and the extension picks the document type.
		String url = String.format("%s%s?platform=%s&token=%s&tryout_udid=%s&requestTestAds=%b",
		updateUrl, isJson ? ".json" :".xml", mPlatformId, URLEncoder.encode(ESPrivateData.appUpdateToken), Util.getTryOutDeviceID(), mRequestTestAds);
			
		try {
			// The body is saved before the status is checked, and any status other than 200
			// rejects the file.
			HttpResponse response = HttpManager.executeGet(url, 60000);
			InputStream is = response.getEntity().getContent();
			if(is != null){
				String canonicalPath = isJson ? JSON_PATH_TMP : XML_PATH_TMP;
				storeFileFromStream(canonicalPath, is);
				// JSON validation runs a full parse of the temp file, which also overwrites the
				// static update parameters with its values.
				boolean isValid = response.getStatusLine().getStatusCode() == 200 && (isJson ? isJsonValid(JSON_PATH_TMP) : isXmlValid(XML_PATH_TMP));
										
				if(isValid)
				{												
					File oldFile = new File(isJson ? JSON_PATH : XML_PATH);
					
					if(oldFile.exists())
					{
						// The old file is deleted first, then the temp file is renamed into its
						// place.
						oldFile.delete();
						
					}
							
					
					//move the new App file to the live location
					File newFile = new File(canonicalPath);
					newFile.renameTo(oldFile);
					
					LogMgr.info(CLASSTAG, String.format("Updated %s file for autoupdate", isJson ? "json" : "xml")); 
				}
			}
			
		} catch (Exception e) {
			// the full URL carries the update token, so only the base URL is logged
			LogMgr.error(CLASSTAG, String.format("URL: %s", updateUrl), e);
		}
	}
	
	/**
	 * Parses with a handler that ignores every event, so success means only that the file is
	 * well-formed UTF-8 XML, not that it matches the app model.
	 */
	private static boolean isXmlValid(String canonicalPath) {
		boolean isValid = false;
		File file = new File(canonicalPath);
		try (InputStream is = new FileInputStream(file)) {
			Xml.parse(is, Xml.Encoding.UTF_8, new ContentHandler() {
				
				@Override
				public void startPrefixMapping(String prefix, String uri) throws SAXException {
				}
				
				@Override
				public void startElement(String uri, String localName, String qName,
						Attributes atts) throws SAXException {
				}
				
				@Override
				public void startDocument() throws SAXException {
				}
				
				@Override
				public void skippedEntity(String name) throws SAXException {
				}
				
				@Override
				public void setDocumentLocator(Locator locator) {
				}
				
				@Override
				public void processingInstruction(String target, String data)
						throws SAXException {
				}
				
				@Override
				public void ignorableWhitespace(char[] ch, int start, int length)
						throws SAXException {
				}
				
				@Override
				public void endPrefixMapping(String prefix) throws SAXException {
				}
				
				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
				}
				
				@Override
				public void endDocument() throws SAXException {
				}
				
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
				}
			});
			
			isValid = true;
		}
		catch (Exception e) {
			LogMgr.error(CLASSTAG, e);
			// A failure is also shown to the user as a toast.
			displayError("Failed to Update App Xml");
			
			isValid = false;
		}
		
		return isValid;
	}
	
	/**
	 * Validates by parsing without scripts, which sets mUpdateUrl, mPlatformId, mTimeStamp and
	 * mRequestTestAds from the checked file.
	 */
	private static boolean isJsonValid(String canonicalPath) {
		boolean isValid = false;
		try {
			parseAppJsonJackson(canonicalPath, false);			
			
			isValid = true;
		}
		catch(Exception e) {
			LogMgr.error(CLASSTAG, e);
			displayError("Failed to Update App Json");
			
			isValid = false;
		}
		
		return isValid;
	}
}
