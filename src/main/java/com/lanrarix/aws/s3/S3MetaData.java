/*
 * Holds an S3 object's metadata: a custom key/value map, the standard S3 metadata map, content
 * type, length, last-modified date and an etag with its surrounding quotes removed. Every
 * constructor funnels into the six-argument one, which copies the custom map and cleans the etag.
 */
package com.lanrarix.aws.s3;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.S3Object;

public class S3MetaData {
    private Map<String,String> map;
    /**
     * Stored as the given reference, with no copy, by both the constructor and the setter.
     */
    private Map<String, String> standardS3MetaData;

    private final String contentType;
    private final Long   contentLength;
    private final Date   lastModified;
    private final String eTag;

    public S3MetaData(Map<String,String> dwsMetaData) {
        this(dwsMetaData, null, null, null, null, null);
    }

    public S3MetaData(S3Object obj) {
        this(obj, true);
    }

    public S3MetaData(S3Object s3os, boolean withMD5) {
        // A listed object supplies only size, last-modified and, when withMD5 is true, the etag;
        // both maps and the content type stay null.
        this(null, null, null, s3os.size(), Date.from(s3os.lastModified()), withMD5 ? s3os.eTag() : null);
    }

    public S3MetaData(Map<String,String> dwsMetaData, Map<String,String> standardS3MetaData, String contentType, Long contentLength, Date lastModified, String eTag) {
        // A null or empty input leaves map null rather than empty, so getMap callers must handle
        // null. Entries go into a new HashMap, so later changes to the caller's map don't show
        // here.
        if (dwsMetaData != null && !dwsMetaData.isEmpty()) {
            map = new HashMap<>();
            for (Map.Entry<String, String> entry : dwsMetaData.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        this.standardS3MetaData = standardS3MetaData;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.lastModified = lastModified;
        this.eTag = cleanup(eTag);
    }

    public Map<String,String> getStandardS3Metadata() {
        return standardS3MetaData;
    }

    /**
     * Sets just the "Standard" meta-data.  The keys are stored as given, no S3 prefix is added.
     *
     * @param map
     */
    public void setStandardS3Metadata(Map<String,String> map) {
        this.standardS3MetaData = map;
    }

    public Map<String,String> getMap() {
        return map;
    }

    public String getContentType() {
        return contentType;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getETag() {
        return eTag;
    }

    private static String cleanup(String etag) {
        // strip the surrounding quotes from the etag, if present
        if (etag != null && etag.startsWith("\"") && etag.endsWith("\"")) {
            etag = etag.substring(1, etag.length()-1);
        }

        return etag;
    }

}
