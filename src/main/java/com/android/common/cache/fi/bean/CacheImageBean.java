/*
 * Holds a plain bean that BaseDao stores by reflection, with each field name used as a column.
 * Fields are read directly, so there are no getters here.
 */
package com.android.common.cache.fi.bean;

/**
 * A downloaded image: its url, the local file, the server's Last-Modified and when it was saved.
 */
public class CacheImageBean
{
    private String url;
    private String imageName;
    private String lastModified;
    /**
     * A long field, written through Number and read back with getLong.
     */
    private long cacheDate;

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public void setCacheDate(long cacheDate)
    {
        this.cacheDate = cacheDate;
    }
}
