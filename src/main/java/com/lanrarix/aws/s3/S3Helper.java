package com.lanrarix.aws.s3;

import com.lanrarix.util.DataCoder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.DeletedObject;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

/**
 * Static helpers over the shared AWSConnection client. Folders are modelled as zero-length objects
 * whose key ends in "/", and most methods here create, list or delete those markers along with
 * ordinary objects.
 */
public class S3Helper {

    private static final Logger log = LogManager.getLogger(S3Helper.class);

    public static final String PROP_S3_LIST_MANUFACTURE_FOLDERS = "s3.list.manufactureImpliedFolders";
    public static final String PROP_S3_LIST_CREATE_DUMMY_MOD_DATE = "s3.list.createDummyModDate";
    public static final String PROP_S3_CREATE_FOLDERS_AS_REQUIRED = "s3.createFoldersAsRequired";
    /**
     * Used as maxKeys by the short listFiles overload, but it only takes effect when paging is on.
     */
    public static final int DEFAULT_MAX_KEYS = 1000;

    /**
     * Read once at class load. It stays null if the adapter cannot be created, and the failure is
     * only logged.
     */
    private static final PropertiesProvider PROPERTIES_PROVIDER = getPropertiesProvider();



    /**
     * Downloads the file from S3 to the local machine
     * 
     * @param file the file to download
     * @param storeTo the location on the local machine to write the file to
     * @param coder used to decode any metadata
     * @return the meta data associated with the file in a more usable form
     * @throws AmazonFailedException if something goes wrong in the AWS side of things
     * @throws S3InterfacingException if something goes wrong internally
     * @throws IOException if a error occurs reading the file and writing to the storeTo file
     * @throws S3NotFoundException
     * @throws S3ReliabilityLayer.S3NoPermissionException 
     */
    public static S3MetaData downloadFile(S3Item file, File storeTo, DataCoder coder)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException, IOException,
                    S3ReliabilityLayer.S3NotFoundException, S3ReliabilityLayer.S3NoPermissionException {

        log.info("Downloading " + file + " to " + storeTo.getPath());

        // The metadata is read from the response headers before the body is consumed. The finally
        // block closes the stream even when writing the local file fails.
        ResponseInputStream<GetObjectResponse> fileObject = AWSConnection.getS3Connection().getObject(file.bucket,
                file.key);
        try {

            Map<String, String> meta = fileObject.response().metadata();
            S3MetaData metaData = new S3MetaData(AWSMetaDataCoder.decode(meta, coder), meta,
                    fileObject.response().contentType(), fileObject.response().contentLength(),
                    Date.from(fileObject.response().lastModified()), fileObject.response().eTag());

            // Creates the local target directory so storeToFile can write into it. The result of
            // mkdirs is not checked.
            storeTo.getParentFile().mkdirs();
            FileUtilities.storeToFile(fileObject, storeTo);
            return metaData;
        } finally {
            FileUtilities.close(fileObject);
        }
    }

    public static InputStream getInputStream(S3Item file)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException, IOException,
            S3ReliabilityLayer.S3NotFoundException, S3ReliabilityLayer.S3NoPermissionException {
        return getInputStream(file, false);
    }

    /**
     * Returns the open response stream. The caller owns it and must close it, for example with
     * close(ResponseInputStream). isAdminRequest only adds an info log line.
     */
    public static InputStream getInputStream(S3Item file, boolean isAdminRequest)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException, IOException,
            S3ReliabilityLayer.S3NotFoundException, S3ReliabilityLayer.S3NoPermissionException {

        //get access to the the file data

        log.debug("Getting InputStream to " + file);
        if (isAdminRequest) {
            log.info("Lanrarix admin downloaded template:" + file);
        }

        return AWSConnection.getS3Connection().getObject(file.bucket, file.key);
    }

    /**
     * A simple file upload
     * 
     * @param dest the destination to write the file to
     * @param file the file to upload
     * 
     * @throws S3InterfacingException
     * @throws AmazonFailedException
     */
    public static void uploadFile(S3Item dest, File file, boolean enableSSE, String contentType)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        uploadFile(dest.bucket, dest.key, file, enableSSE, false, contentType);
    }

    /**
     * A simple file upload
     * 
     * @param bucket the bucket to write the file to
     * @param key the key to write the file to
     * @param file the file to upload
     * 
     * @throws S3InterfacingException
     * @throws AmazonFailedException
     */
    public static void uploadFile(String bucket, String key, File file, boolean enableSSE,
            boolean grantOwnerFullControl, String contentType)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        // true maps to BUCKET_OWNER_FULL_CONTROL. false passes null, so no ACL is set on the
        // request.
        uploadFile(bucket, key, file, enableSSE,
                grantOwnerFullControl ? ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL : null, contentType);
    }

    public static void uploadFile(String bucket, String key, File file, boolean enableSSE,
            ObjectCannedACL accessControlList, String contentType)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        PutObjectRequest.Builder por = PutObjectRequest.builder().bucket(bucket).key(key);
        boolean checkParentFoldersExist = true;
        if (accessControlList != null) {
            por.acl(accessControlList);

            if (accessControlList.toString().equals(ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL.toString())) //parent folders are not created for bucket-owner uploads
            {
                checkParentFoldersExist = false;
            }
        }

        if (enableSSE) {
            por.serverSideEncryption(ServerSideEncryption.AES256);
        }

        if (contentType != null) {
            por.contentType(contentType);
        }

        // Folder markers are written before the object. If the put then fails, they remain.
        if (checkParentFoldersExist) {
            ensureParentFoldersExist(bucket, key);
        }
        AWSConnection.getS3Connection().putObject(por.build(), file);
    }

    /**
     * Upload a file
     * 
     * @param dest the destination to write the file to
     * @param file the file to upload
     * @param metaData the meta data to attach that has the same values/keys as
     *            defined in AWSMetaDataKeys.
     * @param coder a data coder to use on the metadata
     * @param mimeType
     * @param enableSSE
     * @throws S3InterfacingException
     * @throws AmazonFailedException
     */
    public static void uploadFile(S3Item dest, File file, S3MetaData metaData, DataCoder coder, String mimeType,
            boolean enableSSE)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        PutObjectRequest.Builder por = PutObjectRequest.builder().bucket(dest.bucket).key(dest.key);

        if (mimeType != null) {
            por.contentType(mimeType);
        }
        if (enableSSE) {
            por.serverSideEncryption(ServerSideEncryption.AES256);
        }
        // Only values are encoded, and keys are sent as given. Null values become the encoded null
        // marker. Nothing is attached when the encoded map is empty.
        if (metaData != null && metaData.getMap() != null) {
            Map<String, String> encoded = AWSMetaDataCoder.encode(metaData.getMap(), coder);
            if (encoded != null && !encoded.isEmpty()) {
                Map<String, String> omd = new HashMap<>();
                for (Map.Entry<String, String> metaItem : encoded.entrySet()) {
                    omd.put(metaItem.getKey(), metaItem.getValue());
                }
                por.metadata(omd);
            }
        }

        ensureParentFoldersExist(dest);
        AWSConnection.getS3Connection().putObject(por.build(), file);
    }

    /**
     * Upload an input stream
     * 
     * @param dest the destination to write the file to
     * @param fileStream the input of the file to upload
     * @param fileLength
     * @param metaData the meta data to attach that has the same values/keys as
     *            defined in AWSMetaDataKeys.
     * @param coder a data coder to use on the metadata
     * @param mimeType
     * @param enableSSE
     * 
     * @throws S3InterfacingException
     * @throws AmazonFailedException
     */
    public static void uploadFile(S3Item dest, InputStream fileStream, long fileLength, S3MetaData metaData,
            DataCoder coder, String mimeType, boolean enableSSE)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException,
            IllegalArgumentException {
        // Empty content is rejected by this overload. The declared length is set on the request
        // and passed to putObject, so it must match the number of bytes the stream yields.
        if (fileLength < 1) {
            throw new IllegalArgumentException("fileLength must be greater than 0");
        }

        PutObjectRequest.Builder por = PutObjectRequest.builder().bucket(dest.bucket).key(dest.key);
        por.contentLength(fileLength);

        if (mimeType != null) {
            por.contentType(mimeType);
        }
        if (enableSSE) {
            por.serverSideEncryption(ServerSideEncryption.AES256);
        }

        if (metaData != null && metaData.getMap() != null) {
            Map<String, String> encoded = AWSMetaDataCoder.encode(metaData.getMap(), coder);
            if (encoded != null && !encoded.isEmpty()) {
                Map<String, String> omd = new HashMap<>();
                for (Map.Entry<String, String> metaItem : encoded.entrySet()) {
                    omd.put(metaItem.getKey(), metaItem.getValue());
                }
                por.metadata(omd);
            }
        }

        ensureParentFoldersExist(dest);
        AWSConnection.getS3Connection().putObject(por.build(), fileStream, fileLength);
    }

    /**
     * S3 keys are simply character strings that may include path separators. This method ensures
     * that folders that exist in the path provied by the key also exist. This method will
     * do nothing if {@value #PROP_S3_CREATE_FOLDERS_AS_REQUIRED}==false
     * 
     * @param child the child key for which to construct the parent paths and ensure exist
     * @throws S3InterfacingException
     * @throws AmazonFailedException
     */
    private static void ensureParentFoldersExist(S3Item child)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        ensureParentFoldersExist(child.bucket, child.key);
    }

    private static void ensureParentFoldersExist(String bucket, String childKey)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {

        // Defaults to true when the property is absent. The walk goes upward from the key's parent
        // until getParentPath yields an empty path. Each level costs one existence request per
        // upload.
        if (PROPERTIES_PROVIDER.getBoolean(PROP_S3_CREATE_FOLDERS_AS_REQUIRED, true)) {
            String parentPath = FileUtilities.getParentPath(childKey);
            while (!StringUtilities.isEmpty(parentPath)) {
                if (!folderExists(bucket, parentPath)) {
                    try {
                        // createFolder itself creates missing ancestors first, so later levels of
                        // this loop usually find them present. It throws FolderCreateException
                        // when the marker already exists, for example when another writer created
                        // it between the check and the put.
                        createFolder(bucket, parentPath);
                    } catch (FolderCreateException e) {
                        // The walk stops here, and higher ancestors are not checked on this call.
                        return; //ignore
                    }
                }
                parentPath = FileUtilities.getParentPath(parentPath);
            }
        }
    }

    /**
     * Deletes the file in S3
     * 
     * @param toDel
     * @throws S3InterfacingException
     * @throws AmazonFailedException 
     */
    public static void deleteFile(S3Item toDel)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        AWSConnection.getS3Connection().deleteObject(toDel.bucket, toDel.key);
    }

    /**
     * 
     * @param root the folder to delete
     * @param recursive
     * @return the keys of the deleted objects
     * @throws S3InterfacingException
     * @throws AmazonFailedException 
     */
    public static String[] deletePath(S3Item root, boolean recursive)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {

        // Lists everything under root in all pages, with no coder. The returned keys are
        // display keys with the root prefix stripped, so each one must be rejoined with
        // root.getKey() to get the real S3 key. For example, root "folder1" and display key
        // "/folder2/file1" give "folder1/folder2/file1". The filter keeps siblings that merely
        // share the prefix, such as "folder1x.txt", out of the delete.
        final String folderPrefix = joinPath(root.getKey(), "/");
        S3ListItem[] candidates = listFiles(root.getBucket(), root.getKey(), true, null,
                name -> name.startsWith(folderPrefix)).getItems();
        String[] deletedPaths = new String[0];

        if (candidates != null) {

            List<String> keysToDelete = new ArrayList<>();
            for (S3ListItem candidate : candidates) {
                String key = candidate.getKey();
                // A display key of exactly "/" is the marker object of root itself when root has
                // no trailing slash, for example "folder1/". It is queued whether or not the
                // delete is recursive.
                if ("/".equals(key)) {

                    //fake folder item - if we were asked to delete all (including the root path), then do it
                    keysToDelete.add(joinPath(root.getKey(), "/"));

                } else if (key.endsWith("/")) {

                    if (recursive) {
                        String folder = joinPath(root.getKey(), key);
                        keysToDelete.add(folder);
                    }
                    //else if the folder is listed but the call was that of deleting a folder, then the user has specified
                    //to not delete everything (including any folders) - so do nothing here

                } else {

                    /*
                     * Hmm - we are deleting the root path here so
                     * for all elements we need to:
                     * 
                     * 1) put root.getKey() first
                     * 2) put the key of the found item
                     * 
                     * ie this is a deletePath() call of "folder1" passed
                     * "folder1/folder2/file1" so we need to copy
                     * "folder1/folder2/file1"
                     * 
                     * This is of course, except for the special case of
                     * deleting the root (handled above).
                     */

                    if (key.length() <= 1 || key.indexOf('/', 1) == -1) {
                        //ok - this is the top level - delete it
                        String toDelKey = joinPath(root.getKey(), candidate.getKey());
                        keysToDelete.add(toDelKey);
                    } else {
                        //deep files - only delete this file if we are doing a recursive delete 
                        if (recursive) {
                            String toDelKey = joinPath(root.getKey(), candidate.getKey());
                            keysToDelete.add(toDelKey);
                        }
                    }

                }
            }

            if (!keysToDelete.isEmpty()) {
                // Longest keys come first, so deeper objects precede the folder markers that
                // contain them in the request. Equal lengths compare as 0, and the sort is stable,
                // so their listing order is kept.
                Collections.sort(keysToDelete, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        if (o1.length() < o2.length()) {
                            return 1;
                        } else if (o1.length() > o2.length()) {
                            return -1;
                        }
                        return 0;
                    }
                });

                log.info("deleting folder: [" + keysToDelete.size() + "] objects from bucket [" + root.getBucket()
                        + "]");
                DeleteObjectsRequest.Builder dor = DeleteObjectsRequest.builder().bucket(root.getBucket());
                List<ObjectIdentifier> s3Keys = new ArrayList<>();
                for (String key : keysToDelete) {
                    s3Keys.add(ObjectIdentifier.builder().key(key).build());
                }
                // S3 takes at most 1000 keys per request, so a larger folder is deleted in batches,
                // longest keys first as sorted above.
                List<DeletedObject> deletedObjects = new ArrayList<>();
                for (int from = 0; from < s3Keys.size(); from += 1000) {
                    dor.delete(Delete.builder().objects(s3Keys.subList(from, Math.min(from + 1000, s3Keys.size()))).build());
                    DeleteObjectsResponse delResponse = AWSConnection.getS3Connection().deleteObjects(dor.build());

                    // Only keys that S3 lists in deleted() are returned. Keys reported under errors()
                    // are not part of the result.
                    deletedObjects.addAll(delResponse.deleted());
                }
                deletedPaths = new String[deletedObjects.size()];
                for (int i = 0; i < deletedPaths.length; i++) {
                    deletedPaths[i] = deletedObjects.get(i).key();
                }
            }
        }

        return deletedPaths;
    }

    /**
     * Joins with exactly one "/" between the parts. "a"+"b", "a/"+"b", "a"+"/b" and "a/"+"/b" all
     * give "a/b".
     */
    private static final String joinPath(String folder, String path) {
        if (folder.endsWith("/")) {
            if (path.startsWith("/")) {
                return folder + path.substring(1);
            }
            return folder + path;
        } else {
            if (path.startsWith("/")) {
                return folder + path;
            }
            return folder + "/" + path;
        }
    }

    /**
     * 
     * @param file
     * @return true if the file exists
     * @throws AmazonFailedException
     * @throws S3InterfacingException
     */
    public static boolean fileExists(S3Item file)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
        // Only a not-found result maps to false. Permission and service failures still propagate.
        boolean found;
        try {
            AWSConnection.getS3Connection().getObjectMetadata(file.bucket, file.key);
            found = true;
        } catch (S3ReliabilityLayer.S3NotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Returns true if the given folder exists in this bucket
     * 
     * @param bucket
     * @param folder
     * @return
     * 
     * @throws AmazonFailedException
     * @throws S3InterfacingException
     */
    public static boolean folderExists(String bucket, String folder)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
        // A folder exists only if its marker object "name/" exists. A folder implied only by
        // deeper keys reads as absent.
        if (!folder.endsWith("/")) {
            folder += "/";
        }
        return AWSConnection.getS3Connection().doesObjectExist(bucket, folder);
    }

    /**
     * 
     * @param bucketName
     * @param key of the file for which to get details
     * @param coder used to decode any metadata
     * @return details a S3ListItem to fill with details about this file
     * @throws S3NoPermissionException
     * @throws S3NotFoundException
     * @throws AmazonFailedException
     * @throws S3InterfacingException
     */
    public static S3ListItem getFileDetails(String bucketName, String key, DataCoder coder)
            throws S3ReliabilityLayer.S3NotFoundException, S3ReliabilityLayer.S3NoPermissionException,
            S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
        S3ReliabilityLayer s3con = AWSConnection.getS3Connection();
        final HeadObjectResponse s3omd = s3con.getObjectMetadata(bucketName, key);

        // Stays null when no coder is given. The raw metadata is still kept in the S3MetaData.
        Map<String, String> customProps = null;
        if (s3omd != null) {
            if (coder != null) {
                customProps = AWSMetaDataCoder.decode(s3omd.metadata(), coder);
            }
        }

        return new S3ListItem(key, Date.from(s3omd.lastModified()), s3omd.contentLength(),
                new S3MetaData(customProps, s3omd.metadata(), s3omd.contentType(), s3omd.contentLength(),
                        Date.from(s3omd.lastModified()), s3omd.eTag()));
    }

    /**
     * Close failures are logged and swallowed, so this can be used in finally blocks.
     */
    public static void close(ResponseInputStream<GetObjectResponse> s3obj) {
        if (s3obj != null) {
            try {
                s3obj.close();
            } catch (IOException e) {
                log.warn("Error closing S3 input stream", e);
            }
        }
    }

    /**
     * List the files in the given S3 folder, for all files, not just those that may have
     * meta data we know how to decode
     * 
     * @param bucketName to list items from
     * @param prefix within the bucket, to list contents of. If you wish the root of the
     *            bucket include prefix=""
     * @param includeSubfolders true if the listing should include files/folders that occur
     *            below prefix
     * @param coder used to decode the meta data in the files
     * @param nameFilter an optional technique to check the fully qualified path of elements
     *            that are found and determine if we want to *include* in the results. Please note
     *            that the nameFilter is provided with fully qualified path, not path relative
     *            to prefix.
     * 
     * @return a list of the files in the given path - never null
     * @throws AmazonFailedException alternatively pass this up the line
     * @throws S3InterfacingException alternatively pass this up the line
     */
    public static S3ListContainer listFiles(String bucketName, String prefix, boolean includeSubfolders,
            DataCoder coder, NameFilter nameFilter)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {
        return listFiles(bucketName, prefix, includeSubfolders, coder, nameFilter, false, null, DEFAULT_MAX_KEYS);
    }

    public static S3ListContainer listFiles(String bucketName, String prefix, boolean includeSubfolders,
            DataCoder coder, NameFilter nameFilter,
            boolean paging, String pageToken, int maxKeys)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException {

        S3ReliabilityLayer s3con = AWSConnection.getS3Connection();

        ListObjectsV2Request.Builder lor = ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix);

        // Without subfolders, deeper entries come back grouped as common prefixes, one per
        // immediate child folder.
        if (!includeSubfolders) {
            lor.delimiter("/");
        }

        // Paging fetches only one page of at most maxKeys. A continuation token takes precedence.
        // On the first page, startAfter(prefix) skips the key equal to the prefix itself, for
        // example the marker "docs/" when listing "docs/".
        if (paging) {
            lor.maxKeys(maxKeys);
            if (!StringUtilities.isEmpty(pageToken)) {
                lor.continuationToken(pageToken);
            } else {
                lor.startAfter(prefix);
            }
        }

        List<S3ListItemWithRealKey> items = new ArrayList<>();
        ListObjectsV2Response listing = s3con.listObjects(lor.build());
        List<S3Object> summaries = listing.contents();

        //if we have any summaries or folders, we need to return true because there is stuff to list.
        boolean anyItemsFound = (summaries != null && summaries.size() > 0) || (listing.commonPrefixes() != null && listing.commonPrefixes().size() > 0 ) ;

        // Folders are deduplicated by full prefix across batches. File summaries are appended as
        // they arrive.
        Map<String, S3ListItemWithRealKey> uniqueCommonPrefixes = new HashMap<>();
        
        addCommonPrefixes(listing.commonPrefixes(), uniqueCommonPrefixes, nameFilter, prefix.length());
        addSummaries(summaries, items, s3con, prefix.length(), bucketName, coder, nameFilter);

        // Without paging, every truncated batch is followed, so the final listing is untruncated
        // and nextPageToken ends up null.
        boolean loadAll = !paging && StringUtilities.isEmpty(pageToken); //if we have a paging token or if paging=true then we don't load all

        while (listing != null && listing.isTruncated() && listing.nextContinuationToken() != null && loadAll) {
            // Reuses the same builder with only the continuation token replaced, so the prefix and
            // delimiter stay the same across batches.
            listing = s3con.listNextBatchOfObjects(lor.continuationToken(listing.nextContinuationToken()).build());
            summaries = listing.contents();
            addSummaries(summaries, items, s3con, prefix.length(), bucketName, coder, nameFilter);
            addCommonPrefixes(listing.commonPrefixes(), uniqueCommonPrefixes, nameFilter, prefix.length());
        }

        S3ListContainer result = addMetaData(items, uniqueCommonPrefixes.values(), s3con, coder, bucketName);

        result.setAnyResultFound(anyItemsFound);

        // In paging mode this is the token for the next page, or null once the last page is
        // reached.
        result.setNextPageToken(listing.nextContinuationToken());

        return result;
    }

    private static void addCommonPrefixes(List<CommonPrefix> commonPrefixes, Map<String, S3ListItemWithRealKey> addTo,
            NameFilter nameFilter, int prefixLen) {
        if (commonPrefixes != null) {
            for (CommonPrefix folderKey : commonPrefixes) {
                if (folderKey != null) {
                    String prefix = folderKey.prefix();

                    if (addTo.containsKey(prefix)) {
                        continue;
                    }

                    // Skips the marker of the listed folder itself, for example key "docs/" when
                    // the prefix is "docs/". Without this, it would show up as an entry with an
                    // empty display key.
                    if ((prefix != null) && (prefix.length() <= prefixLen) && prefix.endsWith("/")) {
                        continue;
                    }

                    //If nameFilter != null and !nameFilter.accept(...) then ignore this element
                    if ((nameFilter != null) && (!nameFilter.accept(prefix))) {
                        continue;
                    }

                    // The display key is the prefix with the listed prefix removed, for example
                    // "docs/sub/" under "docs/" becomes "sub/".
                    String displayKey = prefix.substring(prefixLen);

                    // Folders carry no date, a size of 0 and no metadata at this point. The full
                    // prefix is kept as the real key.
                    S3ListItemWithRealKey newItem = new S3ListItemWithRealKey(prefix,
                            displayKey, null, 0, null);

                    addTo.put(prefix, newItem);
                }
            }
        }
    }

    private static void addSummaries(List<S3Object> summaries, List<S3ListItemWithRealKey> addTo,
            S3ReliabilityLayer s3con, int prefixLen, String bucketName,
            DataCoder coder, NameFilter nameFilter)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
        if (summaries == null) {
            return;
        }

        // true only when a coder is supplied.
        boolean includeMd5 = coder != null;

        for (S3Object summary : summaries) {
            String key = summary.key();
            // Same rule as for common prefixes: a key that ends in "/" and is no longer than the
            // prefix is the listed folder's own marker.
            if ((key != null) && (key.length() <= prefixLen) && key.endsWith("/")) {
                continue;
            }

            if ((nameFilter != null) && (!nameFilter.accept(key))) {
                continue;
            }

            // For example, key "docs/a.txt" under prefix "docs/" gives display key "a.txt".
            String displayKey = key.substring(prefixLen);

            S3ListItemWithRealKey newItem = new S3ListItemWithRealKey(key, displayKey,
                    Date.from(summary.lastModified()),
                    summary.size(),
                    new S3MetaData(summary, includeMd5));

            addTo.add(newItem);
        }
    }

    /**
     * 
     * @param items we are currently working with
     * @param folderNames collection of folder names to find
     * @param s3con
     * @param coder the data coder used to coder the file name - can be null
     * @return
     * @throws AmazonFailedException
     * @throws S3InterfacingException
     */
    private static S3ListContainer addMetaData(List<S3ListItemWithRealKey> items,
            Collection<S3ListItemWithRealKey> folderNames,
            S3ReliabilityLayer s3con, DataCoder coder, String bucketName)
            throws S3ReliabilityLayer.AmazonFailedException, S3ReliabilityLayer.S3InterfacingException {
        
        return S3ParallelOMDFetcher.addMetaData(items, folderNames, s3con, coder, bucketName);

    }

    public static FromToList copyFiles(String sourceBucket, String sourcePath, NameFilter filter, String destBucket,
            String destPath) throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException,
            CopyRenameException {

        // The filter is asked with each full source key; a refused key is neither copied nor
        // returned, so moveFiles leaves it in place. A null filter keeps every key.
        FromToList copyList = new FromToList();
        for (FromToListElement item : S3CopyRenameHelper.getCopyOrRenameList(
                new S3CopyRenameHelper.S3CopyListProvider(AWSConnection.getS3Connection()), sourceBucket, sourcePath,
                destBucket, destPath)) {
            if (filter == null || filter.accept(item.getFromPath())) {
                copyList.add(item);
            }
        }

        Set<String> checkedParentFolders = new HashSet<>();

        //copy each element, creating folders and their parents in the destination as needed
        for (FromToListElement item : copyList) {
            // The set records destination keys already handled, so the same key does not trigger a
            // second upward walk.
            if (!checkedParentFolders.contains(item.getToPath())) {
                ensureParentFoldersExist(destBucket, item.getToPath());
                checkedParentFolders.add(item.getToPath());
            }

            // A source key ending in "/" is a folder marker, so it is recreated as an empty marker
            // rather than copied. createFolder throws when that marker already exists at the
            // destination, and that aborts the copy.
            if (item.getFromPath().endsWith("/")) {
                try {
                    createFolder(destBucket, item.getToPath());
                } catch (FolderCreateException e) {
                    log.error("Error creating folder during copy [" + item.getToPath() + "]", e);
                    throw new CopyRenameException("Error creating folder during copy:");
                }
            } else {
                AWSConnection.getS3Connection().copyObject(sourceBucket, item.getFromPath(), destBucket,
                        item.getToPath());
            }
        }

        return copyList;
    }

    public static FromToList moveFiles(String sourceBucket, String sourcePath, NameFilter filter, String destBucket,
            String destPath) throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException,
            CopyRenameException {

        // All copies finish before any source is deleted. If a copy fails, the exception leaves
        // every source object in place.
        FromToList copied = copyFiles(sourceBucket, sourcePath, filter, destBucket, destPath);

        //delete old copies

        S3ReliabilityLayer s3con = AWSConnection.getS3Connection();
        DeleteObjectsRequest.Builder dor = DeleteObjectsRequest.builder().bucket(sourceBucket);
        List<ObjectIdentifier> toDeleteKeys = new ArrayList<>();
        for (int i = 0; i < copied.size(); i++) {
            toDeleteKeys.add(ObjectIdentifier.builder().key(copied.get(i).getFromPath()).build());
            // A batch is flushed at 901 keys, which keeps each request under the DeleteObjects
            // limit of 1000 keys. The builder is reused, and each delete() call replaces the
            // previous batch.
            if (toDeleteKeys.size() > 900) {
                dor.delete(Delete.builder().objects(toDeleteKeys).build());
                s3con.deleteObjects(dor.build());
                toDeleteKeys.clear();
            }
        }

        //anything left delete
        if (toDeleteKeys.size() > 0) {
            dor.delete(Delete.builder().objects(toDeleteKeys).build());
            s3con.deleteObjects(dor.build());
        }

        return copied;
    }

    /**
     * 
     * @param bucket
     * @param folderName
     * @throws S3InterfacingException
     * @throws AmazonFailedException
     * @throws FolderCreateException
     */
    public static void createFolder(String bucket, String folderName)
            throws S3ReliabilityLayer.S3InterfacingException, S3ReliabilityLayer.AmazonFailedException,
            FolderCreateException {
        // Existing folders are reported by exception, which ensureParentFoldersExist relies on.
        // Ancestors are created before this marker, so markers are written from the top down.
        if (folderExists(bucket, folderName)) {
            throw new FolderCreateException("Folder already exists");
        }

        ensureParentFoldersExist(bucket, folderName);

        // The slash is appended after the existence check, which is fine because folderExists
        // appends it too.
        if (!folderName.endsWith("/")) {
            folderName = folderName + "/";
        }

        PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(bucket).key(folderName)
                .contentLength(0L).build();

        // an empty object whose key ends with "/" represents the folder
        RequestBody rb = RequestBody.empty();

        S3ReliabilityLayer s3con = AWSConnection.getS3Connection();
        s3con.putObject(putObjectRequest, rb);
    }

    /**
     * Handles encoding/decoding of S3 metadata using a user specific DataCoder.
     */
    public static class AWSMetaDataCoder {
        /**
         * S3 metadata cannot hold null, so a null value is stored as this marker, encoded like any
         * other value. A real value equal to the marker string also reads back as null.
         */
        private static final String NULL_MARKER = "[[NULL]]";

        public static Map<String, String> encode(Map<String, String> map, DataCoder coder) {
            Map<String, String> result = null;

            if (map != null) {
                result = new HashMap<>();

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    result.put(entry.getKey(), encode(entry.getValue(), coder));
                }
            }

            return result;
        }

        /**
         * Returns null for a null map. Keys are copied unchanged and only values are decoded.
         */
        public static Map<String, String> decode(Map<String, String> map, DataCoder coder) {
            Map<String, String> result = null;

            if (map != null) {
                result = new HashMap<>();

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    result.put(entry.getKey(), decode(entry.getValue(), coder));
                }
            }

            return result;
        }

        /**
         * The coder must not be null here. Encoding failures are rethrown unchecked, so they are
         * not covered by the checked exceptions callers declare.
         */
        private static String encode(String value, DataCoder coder) {
            try {
                if (value == null) {
                    return coder.encode(NULL_MARKER);
                } else {
                    return coder.encode(value);
                }
            } catch (DataCoder.BadCodingException e) {
                throw new IllegalStateException("Unexpected:", e);
            }
        }

        /**
         * If decoding fails, the raw value is used as is, so metadata written without this coder
         * can still be read.
         */
        private static String decode(String value, DataCoder coder) {
            if (value == null) {
                return null;
            }

            try {
                value = coder.decode(value);
            } catch (DataCoder.BadCodingException e) {
                log.warn("Could not decode value, using as is", e);
            }

            if (NULL_MARKER.equals(value)) {
                return null;
            } else {
                return value;
            }
        }
    }

    /**
     * Just used internally - for the case where the listFiles code is getting the children of
     * a folder at a specific level - it needs the real full S3 key so it can go and get OMD for that,
     * but we don't actually want to show people that actual key in the UI, we are only showing the filename,
     * so the real S3 key is kept around internally in the objects.
     */
    static class S3ListItemWithRealKey extends S3ListItem {

        //each item that is a folder (or actually inserted prefix) will need it's OMD looked up 
        //to find the modified date and meta data
        private final String realS3Key;

        public S3ListItemWithRealKey(String realS3Key, String key, Date lastModified, long size, S3MetaData metaData) {
            super(key, lastModified, size, metaData);
            this.realS3Key = realS3Key;
        }

        public String getRealS3Key() {
            return realS3Key;
        }
    }
    
    /**
     * Loaded by name, so this class has no compile-time dependency on the adapter. The adapter
     * needs a public no-argument constructor. Any failure yields null.
     */
    private static PropertiesProvider getPropertiesProvider() {
        String adapter = "com.lanrarix.web.service.init.ServicePropertiesPropertiesProviderAdapter";
        
        try {
            return (PropertiesProvider) Class.forName(adapter).newInstance();
        } catch (Exception e) {
            log.error("Unable to create properties adapter", e);
            return null;
        } 
    }
}
