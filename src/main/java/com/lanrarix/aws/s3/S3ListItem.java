/*
 * Wraps one entry of an S3 listing: the key, timestamp and size are fixed when built, while the
 * metadata and system-file flag can change afterwards.
 */
package com.lanrarix.aws.s3;

import java.util.Date;

/**
 * A simple container to map the AWS returned summary list of files objects.
 */
public class S3ListItem {
    private final String key;
    private final Date lastModified;
    private final long    size;
    /**
     * Not set by the constructor, so it stays false until setSystemFile is called.
     */
    private boolean systemFile;
    /**
     * Not final, so setMetaData can attach or replace metadata after the item is built.
     */
    private S3MetaData metaData;

    public S3ListItem(String key, Date lastModified, long size, S3MetaData metaData)
    {
        this.key = key;
        this.lastModified = lastModified;
        this.size = size;
        this.metaData = metaData;
    }

    public String getKey() {
        return key;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public S3MetaData getMetaData() {
        return metaData;
    }

    public void setSystemFile(boolean is) {
        systemFile = is;
    }

    public boolean isSystemFile() {
        return systemFile;
    }

    public void setMetaData(S3MetaData metaData) {
        this.metaData = metaData;
    }
}
