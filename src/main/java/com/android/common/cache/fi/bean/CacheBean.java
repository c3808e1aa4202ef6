/*
 * Holds a plain bean that BaseDao maps to a table by reflection, one column per field with the
 * field's name. Renaming a field renames its column, and values are set directly on the fields,
 * not through setters.
 */
package com.android.common.cache.fi.bean;

/**
 * A cached http answer: the url, the answer's JSON text, the time it was saved (epoch ms as
 * text) and the cache type.
 */
public class CacheBean
{
    private String url;
    private String parseResult;
    private String cacheTime;
    /**
     * Written as a long through Number and read back with getInt.
     */
    private int cacheType;

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getParseResult()
    {
        return parseResult;
    }

    public void setParseResult(String parseResult)
    {
        this.parseResult = parseResult;
    }

    public String getCacheTime()
    {
        return cacheTime;
    }

    public void setCacheTime(String cacheTime)
    {
        this.cacheTime = cacheTime;
    }

    public void setCacheType(int cacheType)
    {
        this.cacheType = cacheType;
    }
}
