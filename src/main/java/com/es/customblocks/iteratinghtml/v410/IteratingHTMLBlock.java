/*
 * Holds the markup fragments and options for a block that renders data source rows as HTML. Each
 * markup getter passes a fixed key to expandKey and returns an empty string instead of null, so
 * callers can append the result without checks.
 */
package com.es.customblocks.iteratinghtml.v410;

import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

public class IteratingHTMLBlock extends Block
{

    @Override
    public String getType()
    {
        return "iteratingHtmlBlockV410";
    }

    @Override
    public Class getSettingClass()
    {
        return null;
    }

    public String getHeaderMarkUp()
    {
        String value = expandKey("headContent");
        return Util.blankIfNull(value);
    }

    public String getCSSMarkUp()
    {
        String value = expandKey("cssContent");
        return Util.blankIfNull(value);
    }

    public String getPrologueMarkUp()
    {
        String value = expandKey("prologueMarkup");
        return Util.blankIfNull(value);
    }

    public String getIteratingMarkUp()
    {
        // The controller calls this once per result row, after moving the shared cursor to that
        // row.
        String value = expandKey("iteratingMarkup");
        return Util.blankIfNull(value);
    }

    public String getNoResultsMarkUp()
    {
        String value = expandKey("noResultsMarkUp");
        return Util.blankIfNull(value);
    }

    public String getEpilogueMarkUp()
    {
        String value = expandKey("epilogueMarkup");
        return Util.blankIfNull(value);

    }

    public DataSourcePath getDataSource()
    {
        // Unlike the markup keys, the data source attribute is read raw with getAttribute rather
        // than through expandKey.
        return new DataSourcePath(this.getAttribute("dataSource"));
    }
    
    public boolean enableZoom()
    {
    	return Util.getBool(expandKey("enableZoom"));
    }
}
