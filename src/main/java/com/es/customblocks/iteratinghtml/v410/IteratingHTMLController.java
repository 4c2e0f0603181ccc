package com.es.customblocks.iteratinghtml.v410;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.EventHandler;
import com.elrevio.models.other.scripts.ESEventScripts;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.services.ZipFileContentProvider;
import com.elrevio.util.ConnectionChangeReceiver;
import com.elrevio.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handles a block whose content is built from a DataSource and displayed within a WebView.
 *
 */
public class IteratingHTMLController extends BlockViewController
{
    private static final String CLASS_TAG = IteratingHTMLController.class.getSimpleName();
    private WebView mWebView;
    private IteratingHTMLBlock mBlock;
    private static final String VIDEO_MP4_MIMETYPE 	= "video/mp4";
    private static final String YOU_TUBE 			= "vnd.youtube";
    private static final String YOUTUBE_PLAYER 		= "playeryoutube:";
    private static final String MP4 				= ".mp4";
    private static final String RTSP 				= "rtsp:";
    private static final String PLAYER 				= "player:";
    public static final String HOOK 				= "hook:";
    public static final String SEPARATOR 			= "|";

    public static final String EXTERNAL 			= "external:";
    private static final String MARKET 				= "market:";
    
    private static final String SCRIPT 				= "script:";
    private static final String CUSTOM 				= "custom";
    
    
    /**
     * Constructor
     *
     * @param block - The block which we are to be displayed by this view.
     */
    public IteratingHTMLController(Block block)
    {
        super(block);
        mBlock = (IteratingHTMLBlock) block;

    } // IteratingHTMLController()

    /**
     * Returns the top level View for the block, holding the WebView.
     *
     * @param context - the AppViewControllerActivity this View object is being created in.
     * @return The view holding the web view
     */
    @Override
    protected View getViewLayout(AppViewControllerActivity context)
    {

        mContext = context;

        // Create the webView
        mWebView = getWebView(mContext);

        ViewGroup layout;
        
        if(((IteratingHTMLBlock) block).enableZoom())
		{
        	layout = getLayoutWithZoom(mWebView);
		}
        else
        {
        	layout = new FrameLayout(mContext);
        	layout.addView(mWebView);        	
        }
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        setLayoutBackground(context, layout, block);

        // use software layer rendering
        Util.setLayerTypeSoftware(layout);

        return layout;
    }

    /**
     * Builds the markup from the block's data source and loads it into the web view.
     */
    @Override
    public void refreshView()
    {
        StringBuilder markupBuilder = new StringBuilder("<html><head>");
        markupBuilder.append(mBlock.getHeaderMarkUp());
        markupBuilder.append("<style type=\"text/css\">");
        markupBuilder.append(mBlock.getCSSMarkUp());
        markupBuilder.append("</style></head>"); // close style tag and head tag
        // Prologue
        markupBuilder.append("<body>");
        markupBuilder.append(mBlock.getPrologueMarkUp());
        // Loop
        // get the QueryMgr
        QueryMgr queryMgr =
                AppResource.getQueryMgrWithDataSourcePath(((IteratingHTMLBlock) getBlock()).getDataSource());
        if (queryMgr != null) // else show no results
        {
            QueryResults queryResults = queryMgr.getCurrentQueryResults();
            if (queryResults != null && queryResults.getCount() > 0)
            {
                // The shared cursor is put back once every row is written.
                int cursorIndex = queryResults.getCursorIndex();
                for (int i = 0; i < queryResults.getCount(); i++)
                {
                    queryResults.setCursorIndex(i); // set the cursor to the (i)th row
                    markupBuilder.append(mBlock.getIteratingMarkUp());
                }
                queryResults.setCursorIndex(cursorIndex);
            }
            else
            {
                markupBuilder.append(mBlock.getNoResultsMarkUp());
            }
        }
        else
        {
            // add noResults markUp
            markupBuilder.append(mBlock.getNoResultsMarkUp());
        }
        // Epilogue
        markupBuilder.append(mBlock.getEpilogueMarkUp());
        markupBuilder.append("</body></html>");

        String htmlData = markupBuilder.toString();
        htmlData = updateLocalDataResourcePaths(htmlData);
        mWebView.loadDataWithBaseURL("file:///android_asset/", htmlData, null, "utf-8", "about:blank");
    }

    /**
     * Runs a "javascript:..." call in the page (the js_call action).
     */
    public void runJavaScript(String javascript)
    {
        mWebView.loadUrl(javascript);
    }

    /**
     * Get the WebView object for this view.
     *
     * @param context of this AppViewControllerActivity
     * @return the WebView for this View
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView getWebView(final AppViewControllerActivity context)
    {
        // Create web view for this myView
        WebView webView = new WebView(context);
        // Set listeners and clients for this web view.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            boolean backgroundSet = false;
            if (!block.hasPadding())
            {
                backgroundSet = setLayoutBackground(context, webView, block);
            }
            if (!backgroundSet)
            {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        else
        {
            // Set the background to be transparent so as to use layout background.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Overlay scroll bars inside the content area
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Turn on JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Turn off horizontal scrolling
        webView.setHorizontalScrollBarEnabled(false);

        // Load images automatically
        webView.getSettings().setLoadsImagesAutomatically(true);
        
        if(((IteratingHTMLBlock) block).enableZoom())
		{
        	webView.getSettings().setUseWideViewPort(true);
        	webView.getSettings().setLoadWithOverviewMode(true);
        }

        // Turn on plugin support.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Set an onclick listener on the webView
        boolean clickable = block.handlesEvent("tap");
        if (clickable)
        {
            webView.setOnClickListener(onClickedListener);
        }

        return webView;
    }

    @Override
    public void onPause()
    {
        if (mWebView != null)
        {
            callHiddenWebViewMethod(mWebView, "onPause");
        }
    }

    @Override
    public void onResume()
    {
        if (mWebView != null)
        {
            callHiddenWebViewMethod(mWebView, "onResume");
        }
    }

    /**
     * Get the layout which is to hold the webView so as to display a Zoom Control on the browser.
     *
     * @param webView The webView on which the Zoom Controls are to be added. The Zoom Controls are initially hidden.
     * @return The layout on which the webView identified by parameter webView is added to a relative layout and the
     *         Zoom Controls added to the relative layout.
     */
    protected ViewGroup getLayoutWithZoom(WebView webView)
    {
    	ViewGroup layout = webView;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            RelativeLayout relativeLayout;
            View zoomControls;
            try
            {
                Method method = webView.getClass().getMethod("getZoomControls");
                zoomControls = (View) method.invoke(webView);
            }
            catch (Exception e)
            {
                if (LogMgr.isLoggable(Log.INFO))
                {
                    LogMgr.info(CLASS_TAG, e);
                }
                return webView; // Couldn't get the method. Return the original web view to maintain app functionality
            }

            relativeLayout = new RelativeLayout(mContext);
            relativeLayout.addView(webView);

            // Set the zoom control view's layout params and visibility zoomControls
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(zoomControls, params);
            zoomControls.setVisibility(View.GONE);
            layout = relativeLayout;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        	webView.getSettings().setBuiltInZoomControls(true);
        }
        return layout;
    }

    private View.OnClickListener onClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            eventTriggered();
            block.handleEvent(mContext, "tap", view);

        }
    };
    private WebChromeClient chromeClient = new WebChromeClient()
    {
        // JavaScript console message
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID)
        {
            if (LogMgr.isLoggable(Log.INFO))
            {
                LogMgr.info(CLASS_TAG,String.format("[Line: %d] Msg: %s", lineNumber, message));
            }
        }
    };
    
    private void callHiddenWebViewMethod(WebView webView, String name) 
    {
        if (webView != null) 
        {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                LogMgr.error("No such method: " + name, e);
            } catch (IllegalAccessException e) {
                LogMgr.error("Illegal Access: " + name, e);
            } catch (InvocationTargetException e) {
                LogMgr.error("Invocation Target Exception: " + name, e);
            }
        }
    }

    private String updateLocalDataResourcePaths(String markup)
    {
        // Point local data resources at the expansion file content provider when one is used
        if (AppResource.getInstance().getApp().usesExpansionFile() && markup != null && markup.contains("local_data"))
        {
            return markup.replace("local_data_",
                    String.format(ZipFileContentProvider.ZIP_FILE_CONTENT_PROVIDER, "local_data_"));
        }
        return markup;
    }
    
    private WebViewClient webViewClient = new WebViewClient()
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            boolean consume = true;
            if ((mContext == null) || (mContext.isFinishing()))
            {
                // don't handle the event if there is no activity on which to present an intent
            }
            else  if (url.startsWith("mailto:"))
            {
                url = url.replace("mailto:", "").trim();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] { url });
                mContext.startActivity(i);
            }
            else if (url.startsWith(SCRIPT))
            {
            	int start = SCRIPT.length();
            	if(url.length() > start)
            	{
            		int queryIndex = url.indexOf("?");
	            	if(queryIndex > 0 )
	            	{
	            		String queryString = url.substring(queryIndex + 1, url.length());
	  					Map<String, String> queryDict = Util.getMapWithQueryString(queryString);
	  					Set<String> keys = queryDict.keySet();
	  					for(String key : keys)
	  					{
	  						DictMgr.getInstance().setDictValue(key, queryDict.get(key));
	  					}
	            		url = url.substring(0, queryIndex);
	            	}
            		StringBuilder methodName = new StringBuilder(CUSTOM);
            		methodName.append(url.substring(start, start + 1).toUpperCase());// first char upper case
            		methodName.append(url.substring(start + 1, url.length()).toLowerCase());
            		try
                    {
                        ArrayList<Script> scripts = ESEventScripts.getEventScript(methodName.toString());
                        if (scripts != null)
                        {
                        	EventHandler.runScripts(mContext, scripts, null);
                        }
                        else 
                        {
                        	LogMgr.error(CLASS_TAG, "CUSTOM SCRIPT DOES NOT EXIST: " + methodName.toString());
                        }
                    }
                    catch (Exception e)
                    {
                    	LogMgr.error(CLASS_TAG, "CUSTOM SCRIPT ERROR: " + e.getLocalizedMessage());
                    }
            	}
            }
            else if(url.startsWith("event"))
            {
            	((IteratingHTMLBlock) block).handleEvent(mContext, url.substring("event".length() + 1), view);
            }
            else if (url.startsWith(HOOK))
            {
                url = url.substring(HOOK.length());
                HashMap<String, String> attributesMap = new HashMap<String, String>();
                attributesMap.put("action", "pre_hook");
                String split[] = url.split("\\" + SEPARATOR);
                switch (split.length)
                {
                case 3:
                	attributesMap.put("paramValue", split[2]);
                default:
                }
                attributesMap.put("class", split[0]);
                attributesMap.put("method", split[1]);
                try
                {
                	Script.getScriptWithDict(attributesMap).exec(mContext, view);
                	consume = true;
                }
                catch (Exception ex)
                {
                    LogMgr.error(CLASS_TAG, "Failed Trying to call Hook script: " + ex.getMessage());
                    consume = false;
                }
            }
            else if ((url.startsWith(EXTERNAL)) || (url.startsWith(WebView.SCHEME_TEL)) ||
            		(url.startsWith(YOU_TUBE)) || (url.startsWith(YOUTUBE_PLAYER)) || (url.contains(MP4)) || (url.startsWith(RTSP)) || url.startsWith(MARKET))
            {
                if (url.startsWith(EXTERNAL))
                {
                    url = url.substring(EXTERNAL.length());
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (url.endsWith(MP4))
                {
                    intent.setDataAndType(Uri.parse(url), VIDEO_MP4_MIMETYPE);
                }
                else
                {
                    intent.setData(Uri.parse(url));
                }
                try
                {
                    mContext.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    LogMgr.error(CLASS_TAG, "No app opens " + url);
                }
            }
            else
            {
                consume = false;
            }
            return consume;
        }

        private String getUrl(String url)
        {
        	String alternateUrl = null;
        	String defaultUrl = url.substring(PLAYER.length(), url.length());
        	String [] urls = defaultUrl.split("\\|");
        	int count = 1;
        	for (String string : urls)
			{
        		if(count == 1)
        		{
        			defaultUrl = string;
        		}
        		else if(count == 2)
        		{
        			alternateUrl = string;
        			break;
        		}
        		count++;
			}
        	if(TextUtils.isEmpty(defaultUrl) || (ConnectionChangeReceiver.getConnectivityType() == ConnectivityManager.TYPE_WIFI && !TextUtils.isEmpty(alternateUrl)))
        	{
        		defaultUrl = alternateUrl;
        	}
        	return defaultUrl;
        }
    };
}
