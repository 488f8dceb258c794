/*
 * Bundles spatial query arguments with a source geo field name and a sort id; all three are set in
 * the sole constructor and have no setters.
 */
package com.adventnet.zoho.search.dfslucene9;

import org.apache.lucene.spatial.query.SpatialArgs;

public class SpatialObject
{
    private SpatialArgs spatialArgs;
    /**
     * The -1 initializer is always overwritten by the constructor.
     */
    private int sortId = -1;
    private String srcGeoField = null;

    public SpatialObject(SpatialArgs spatialArgs, String srcGeoField, int sortId)
    {
        this.spatialArgs = spatialArgs;
        this.srcGeoField = srcGeoField;
        this.sortId = sortId;
    }

    public SpatialArgs getSpatialArgs()
    {
        return spatialArgs;
    }

    public int getSortId()
    {
        return sortId;
    }

    public String getSrcGeoField()
    {
        return srcGeoField;
    }
}
