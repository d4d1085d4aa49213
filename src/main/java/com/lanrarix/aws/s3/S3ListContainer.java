package com.lanrarix.aws.s3;

import java.util.List;

/**
 * A simple container for a list of S3 items.
 */
public class S3ListContainer {
    /**
     * This may be null. The List constructor stores null for an empty list, and the no-argument
     * constructor never sets it.
     */
    private S3ListItem[] items;

    // Tag indicating that some items in the container have been stripped from raw list results because their
    // meta data could not be fetched.
    private boolean inconsistentObjectsStripped;

    // The next page token to obtain the next page.  If this is null, then there are no items remaining.
    private String nextPageToken;

    // Flag to record whether the underlying S3 list call actually encountered any objects at all satisfying the requested prefix.  This remains set even
    // if all the objects are subsequently filtered out.
    private boolean anyResultFound;


    public S3ListContainer() {}

    public S3ListContainer(S3ListItem[] items) {
        this(items, false);
    }

    /**
     * nextPageToken and anyResultFound keep their defaults (null, false) until set through their
     * setters.
     */
    public S3ListContainer(S3ListItem[] items, boolean inconsistentObjectsStripped) {
        this.items = items;
        this.inconsistentObjectsStripped = inconsistentObjectsStripped;
    }

    /**
     * The list is constructed by converting a List object to an array.
     * @param itemList the list to use.
     */
    public S3ListContainer(List<S3ListItem> itemList, boolean inconsistentObjectsStripped) {
        // An empty list yields null items rather than a zero-length array.
        S3ListItem[] results = null;
        if (itemList.size() > 0) {
            results = new S3ListItem[itemList.size()];
            results = itemList.toArray(results);
        }
        items = results;
        this.inconsistentObjectsStripped = inconsistentObjectsStripped;
    }

    public S3ListItem[] getItems() {
        return items;
    }

    public void setItems(S3ListItem[] items) {
        this.items = items;
    }

    public boolean isInconsistentObjectsStripped() {
        return inconsistentObjectsStripped;
    }

    public void setInconsistentObjectsStripped(boolean inconsistentObjectsStripped) {
        this.inconsistentObjectsStripped = inconsistentObjectsStripped;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public boolean isAnyResultFound() {
        return anyResultFound;
    }

    public void setAnyResultFound(boolean anyResultFound) {
        this.anyResultFound = anyResultFound;
    }
}
