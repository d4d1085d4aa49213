package com.lanrarix.aws.s3;

import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.GetBucketEncryptionRequest;
import software.amazon.awssdk.services.s3.model.GetBucketEncryptionResponse;
import software.amazon.awssdk.services.s3.model.GetBucketVersioningRequest;
import software.amazon.awssdk.services.s3.model.GetBucketVersioningResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectAclRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryptionRule;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

public class S3ReliabilityLayer {

    private static final Logger log = LogManager.getLogger(S3ReliabilityLayer.class);

    private final S3Client s3Connection;
    private final int maxRetries;
    private final long minBackoffDuration;
    private final long maxBackoffDuration;

    private final Method methodListObjects;
    private final Method methodListNextBatchOfObjects;
    private final Method methodGetObject;
    private final Method methodGetObjectMetadata;
    private final Method methodPutObject;
    private final Method methodDeleteObject;
    private final Method methodDeleteObjects;
    private final Method methodCopyObject;
    private final Method methodSetObjectAcl;
    private final Method methodGetBucketLocation;
    private final Method methodGetBucketVersioningConfiguration;
    private final Method methodGetBucketEncryption;
    private final Method methodDoesObjectExist;

    public S3ReliabilityLayer(final S3Client s3Connection, final int maxRetries, final long minBackoffDuration, final long maxBackoffDuration) throws S3InterfacingException {
        this.s3Connection = s3Connection;
        this.maxRetries = maxRetries;
        this.minBackoffDuration = minBackoffDuration;
        this.maxBackoffDuration = maxBackoffDuration;

        // Each call is resolved from the runtime class of the given client. A null client or any
        // missing method fails construction here as S3InterfacingException.
        try {
            methodListObjects = s3Connection.getClass().getMethod("listObjectsV2", ListObjectsV2Request.class);
            // Resolves to the same listObjectsV2 method as methodListObjects. Paging is controlled
            // only by the request passed in.
            methodListNextBatchOfObjects = s3Connection.getClass().getMethod("listObjectsV2", ListObjectsV2Request.class);
            methodGetObject = s3Connection.getClass().getMethod("getObject", GetObjectRequest.class);
            methodGetObjectMetadata = s3Connection.getClass().getMethod("headObject", HeadObjectRequest.class);
            methodPutObject = s3Connection.getClass().getMethod("putObject", PutObjectRequest.class, RequestBody.class);
            methodDeleteObject = s3Connection.getClass().getMethod("deleteObject", DeleteObjectRequest.class);
            methodDeleteObjects = s3Connection.getClass().getMethod("deleteObjects", DeleteObjectsRequest.class);
            methodCopyObject = s3Connection.getClass().getMethod("copyObject", CopyObjectRequest.class);
            methodSetObjectAcl = s3Connection.getClass().getMethod("putObjectAcl", PutObjectAclRequest.class);
            methodGetBucketLocation = s3Connection.getClass().getMethod("headBucket", HeadBucketRequest.class);
            methodGetBucketVersioningConfiguration = s3Connection.getClass().getMethod("getBucketVersioning", GetBucketVersioningRequest.class);
            methodGetBucketEncryption = s3Connection.getClass().getMethod("getBucketEncryption", GetBucketEncryptionRequest.class);
            // Same headObject method as methodGetObjectMetadata. It is kept separate so existence
            // checks and metadata reads each have their own handle.
            methodDoesObjectExist = s3Connection.getClass().getMethod("headObject", HeadObjectRequest.class);
        } catch (final Exception e) {
            throw new S3InterfacingException(e);
        }
    }

    /**
     * Returns a list of summary information about the objects in this
     * bucket.
     *
     * @param bucketName
     *            The name of the bucket to use.
     * @param prefix
     *            The prefix string for filtering the list of objects returned.
     *
     * @return A list of summary information about the objects in the specified
     *         bucket.
     *
     * @throws AmazonFailedException
     *
     * @see ListObjectsV2Request
     */
    public ListObjectsV2Response listObjects(final String bucketName, final String prefix) throws AmazonFailedException, S3InterfacingException {
        // Returns only the first page of results. Use listNextBatchOfObjects with a continuation
        // token for the rest.
        final ListObjectsV2Request lor = ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix).build();
        return (ListObjectsV2Response) invokeS3Method(methodListObjects, lor);
    }

    /**
     * Returns a list of (some) summary information about the objects in this
     * bucket.
     *
     * @return A list of summary information about the objects in this bucket
     * @param lor
     *            The object that specifies all of the parameters for this
     *            listing
     * @throws AmazonFailedException
     *
     * @see ListObjectsV2Request
     */
    public ListObjectsV2Response listObjects(final ListObjectsV2Request lor) throws AmazonFailedException, S3InterfacingException {
        return (ListObjectsV2Response) invokeS3Method(methodListObjects, lor);
    }
    /**
     * Returns a list of (some) summary information about the objects in this
     * bucket, as specified by the supplied listing request.
     *
     * @return A list of summary information about the objects in this bucket
     * @param prevListing
     *            The object that specifies all of the request parameters to be
     *            used for this request.
     *
     * @throws AmazonFailedException
     *
     * @see ListObjectsV2Request
     */
    public ListObjectsV2Response listNextBatchOfObjects(final ListObjectsV2Request prevListing) throws AmazonFailedException, S3InterfacingException {
        // This only issues the request it is given. The caller must set the continuation token
        // from the previous response, or else the first page is returned again.
        return (ListObjectsV2Response) invokeS3Method(methodListNextBatchOfObjects, prevListing);
    }



    /**
     * Generates a presigned URL which can be used to access the specified
     * object in Amazon S3 without authentication. The URL will expire at the
     * time specified by the expiration date.
     *
     * @param bucketName
     *            The name of the bucket containing the desired object.
     * @param key
     *            The key in the specified bucket under which the desired object
     *            is stored.
     * @param expiration
     *            The time at which the generated presigned URL will expire.
     * @return A presigned URL which will expire at the time specified by the
     *         expiration parameter.
     * @see URL
     */
    public URL generatePresignedUrl(final String bucketName, final String key, final Date expiration) throws AmazonFailedException, S3InterfacingException {
        final Date now = new Date();
        // The duration is measured from this moment, not from when signing happens. An expiration
        // that has already passed gives a zero or negative duration.
        final long diffInMillies = expiration.getTime() - now.getTime();
        // A separate presigner with default region and credential settings is built on every call,
        // independent of s3Connection. Presigning is done locally, so this path has no retries or
        // status mapping.
        final S3Presigner presigner = S3Presigner.create();

        final GetObjectRequest getObjectRequest =GetObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
        final GetObjectPresignRequest getObjectPresignRequest =GetObjectPresignRequest.builder()
                .signatureDuration(Duration.ofMillis(diffInMillies))
                .getObjectRequest(getObjectRequest)
                .build();
        final PresignedGetObjectRequest presignedGetObjectRequest;
        try {
            presignedGetObjectRequest = presigner.presignGetObject(getObjectPresignRequest);
        } finally {
            // The presigner is closed before the URL is returned, also when presigning fails. The
            // URL is already computed, so closing does not affect it.
            presigner.close();
        }
        return presignedGetObjectRequest.url();
    }

    /**
     * Gets the object stored in Amazon S3 under the specified bucket and key,
     * as a stream of its contents.
     *
     * @param bucketName
     *            The name of the bucket containing the desired object.
     * @param key
     *            The key under which the desired object is stored in the
     *            specified bucket.
     *
     * @return A stream of the object's contents.
     * @throws AmazonFailedException
     * @throws S3NotFoundException
     * @throws S3NoPermissionException
     */
    public ResponseInputStream<GetObjectResponse> getObject(final String bucketName, final String key) throws AmazonFailedException, S3InterfacingException, S3NotFoundException, S3NoPermissionException {
        final GetObjectRequest objectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
        // The returned stream holds the HTTP connection open, so the caller must close it. A
        // missing key arrives as S3NotFoundException through the 404 mapping.
        return (ResponseInputStream<GetObjectResponse>) invokeS3Method(methodGetObject, objectRequest);
    }
    /**
     * Gets the object metadata for the object stored in Amazon S3 under the
     * specified bucket and key.
     *
     * @param bucketName
     *            The name of the bucket containing the desired object.
     * @param key
     *            The key in the specified bucket under which the object is
     *            stored.
     *
     * @return The metadata for the specified object.
     */
    public HeadObjectResponse getObjectMetadata(final String bucketName, final String key) throws AmazonFailedException, S3InterfacingException {
        final HeadObjectRequest hor =HeadObjectRequest.builder().bucket(bucketName).key(key).build();
        return (HeadObjectResponse) invokeS3Method(methodGetObjectMetadata, hor);
    }
    /**
     * Uploads the specified file to Amazon S3 under the specified bucket and
     * key name.
     *
     * @param bucketName
     *            The name of an existing bucket, to which the object will be
     *            uploaded.
     * @param key
     *            The key under which to store the specified file.
     * @param file
     *            The file containing the data to be uploaded to Amazon S3.
     *
     * @return A {@link PutObjectResponse} object containing the information
     *         returned by Amazon S3 for the newly created object.
     */
    public PutObjectResponse putObject(final String bucketName, final String key, final File file) throws S3InterfacingException, AmazonFailedException {
        final PutObjectRequest por = PutObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
        final RequestBody rb = RequestBody.fromFile(file);
        return (PutObjectResponse) invokeS3Method(methodPutObject, por, rb);
    }

    /**
     * Uploads the specified input stream and object metadata to Amazon S3 under
     * the specified bucket and key name.
     *
     * @param bucketName
     *            The name of an existing bucket, to which the object will be
     *            uploaded.
     * @param key
     *            The path through the hierarchy to the object's new key.
     * @param input
     *            The stream containing the data to be uploaded to Amazon S3.
     * @param contentLength
     *            The number of bytes to be read from the stream.
     * @param metadata
     *            The object metadata.
     *
     * @return A {@link PutObjectResponse} object containing the information
     *         returned by Amazon S3 for the newly created object.
     */
    public PutObjectResponse putObject(final String bucketName, final String key, final InputStream input, final long contentLength, final Map<String, String> metadata) throws S3InterfacingException, AmazonFailedException {
        final PutObjectRequest por = PutObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .metadata(metadata)
                .build();
        // contentLength must equal the number of bytes the stream will supply, because it is sent
        // as the object's length.
        final RequestBody rb = RequestBody.fromInputStream(input,contentLength);
        return (PutObjectResponse) invokeS3Method(methodPutObject, por, rb);
    }
    public PutObjectResponse putObject(final PutObjectRequest request, final File file) throws S3InterfacingException, AmazonFailedException {
        final RequestBody rb = RequestBody.fromFile(file);
        return (PutObjectResponse) invokeS3Method(methodPutObject, request, rb);
    }
    public PutObjectResponse putObject(final PutObjectRequest request, final RequestBody rb) throws S3InterfacingException, AmazonFailedException {
        return (PutObjectResponse) invokeS3Method(methodPutObject, request, rb);
    }
    public PutObjectResponse putObject(final PutObjectRequest request, final InputStream input, final long contentLength) throws S3InterfacingException, AmazonFailedException {
        final RequestBody rb = RequestBody.fromInputStream(input, contentLength);
        return (PutObjectResponse) invokeS3Method(methodPutObject, request, rb);
    }

    /**
     * Deletes the specified object in the specified bucket.
     *
     * @param bucketName
     *            The name of the bucket in which the specified key resides.
     * @param key
     *            The object to delete.
     */
    public void deleteObject(final String bucketName, final String key) throws S3InterfacingException, AmazonFailedException  {
        final DeleteObjectRequest dor = DeleteObjectRequest.builder().bucket(bucketName).key(key).build();
        invokeS3Method(methodDeleteObject, dor);
    }
    public void deleteObject(final DeleteObjectRequest dor) throws S3InterfacingException, AmazonFailedException  {
        invokeS3Method(methodDeleteObject, dor);
    }

    /**
     * Deletes the specified objects in the specified bucket.
     *
     * @param dor
     *            The {@link DeleteObjectsRequest} indicating which objects to
     *            delete.
     *
     * @return A {@link DeleteObjectsResponse} indicating which of the requested
     *         objects were successfully deleted.
     *
     * @see DeleteObjectsRequest
     * @see DeleteObjectsResponse
     */
    public DeleteObjectsResponse deleteObjects(final DeleteObjectsRequest dor) throws S3InterfacingException, AmazonFailedException  {
        // Per-key failures are reported inside the response's error list, not thrown, so callers
        // must inspect it.
        return (DeleteObjectsResponse) invokeS3Method(methodDeleteObjects, dor);
    }
    /**
     * Copies a source object to a new destination in S3.
     *
     * @param sourceBucketName
     *            The name of the bucket containing the source object to copy.
     * @param sourceKey
     *            The key in the source object's bucket.
     * @param destinationBucketName
     *            The name of the bucket to copy the source object into
     * @param destinationKey
     *            The key in the destination bucket under which to store the
     *            copied object.
     */
    public void copyObject(final String sourceBucketName, final String sourceKey, final String destinationBucketName, final String destinationKey) throws S3NotFoundException, S3InterfacingException, AmazonFailedException {
        // A missing source object comes back as a 404 and surfaces as S3NotFoundException.
        final CopyObjectRequest cor =CopyObjectRequest.builder().sourceBucket(sourceBucketName).sourceKey(sourceKey).destinationBucket(destinationBucketName).destinationKey(destinationKey).build();
        invokeS3Method(methodCopyObject, cor);
    }
    /**
     * Sets the specified object's ACL to the ACL specified. This method can be
     * used to change the permission of an object after initial upload.
     *
     * @param bucketName
     *            The name of the bucket containing the object whose ACL is
     *            being set.
     * @param key
     *            The key of the object whose ACL is being set.
     * @param acl
     *            The ACL to apply to the specified object.
     */
    public void setObjectAcl(final String bucketName, final String key, final ObjectCannedACL acl) throws S3InterfacingException, AmazonFailedException {
        final PutObjectAclRequest poaclr = PutObjectAclRequest.builder().bucket(bucketName).key(key).acl(acl).build();
        invokeS3Method(methodSetObjectAcl, poaclr);
    }

    /**
     * Gets the name of the region where the specified Amazon S3 bucket resides.
     *
     * @param bucketName
     *            The name of the bucket for which the region will be returned.
     *
     */
    public String getBucketLocation(final String bucketName) throws S3InterfacingException, AmazonFailedException {
        final HeadBucketRequest hbr = HeadBucketRequest.builder().bucket(bucketName).build();
        final HeadBucketResponse hbres = (HeadBucketResponse) invokeS3Method(methodGetBucketLocation, hbr);
        // A HEAD on the bucket is used to read the region header. A response without a region is
        // reported as AmazonFailedException, not as null.
        if ((hbres != null) && (hbres.bucketRegion() != null)) {
            return hbres.bucketRegion();
        }
        throw new AmazonFailedException("Unable to determine region for bucket:" + bucketName);
    }

    /**
     * For a supplied bucket will return true if versioning is turned on.
     *
     * @param bucketName
     *            The name of the bucket to be queried
     */
    public boolean isBucketVersioningEnabled(final String bucketName) throws S3InterfacingException, AmazonFailedException {
        final GetBucketVersioningRequest gbvr = GetBucketVersioningRequest.builder().bucket(bucketName).build();
        final GetBucketVersioningResponse config = (GetBucketVersioningResponse) invokeS3Method(methodGetBucketVersioningConfiguration, gbvr);
        // The status is null when versioning was never configured, and SUSPENDED is also not
        // ENABLED, so both give false.
        return BucketVersioningStatus.ENABLED.equals(config.status());
    }
    /**
     * For a supplied bucket will return true if default encryption is turned on.
     *
     * @param bucketName
     *            The name of the bucket to be queried
     */
    public boolean isBucketEncryptionEnabled(final String bucketName) throws S3InterfacingException, AmazonFailedException {
        try {
            final GetBucketEncryptionRequest gber = GetBucketEncryptionRequest.builder().bucket(bucketName).build();
            final GetBucketEncryptionResponse encry = (GetBucketEncryptionResponse) invokeS3Method(methodGetBucketEncryption, gber);
            // A present configuration with an empty rule list still counts as not enabled.
            final List<ServerSideEncryptionRule> rules = encry.serverSideEncryptionConfiguration().rules();
            return !rules.isEmpty();
        } catch (final S3InterfacingException e) {
            // The missing-configuration error comes back with a 404 status, so invokeS3Method
            // throws it as S3NotFoundException. Its cause is the InvocationTargetException, and
            // the S3Exception is the target inside that, so both layers have to be unwrapped to
            // read the error code.
            if (e.getCause() instanceof InvocationTargetException) {
                final InvocationTargetException ite = (InvocationTargetException) e.getCause();
                if (ite.getTargetException() instanceof S3Exception) {
                    final S3Exception as3e = (S3Exception) ite.getTargetException();
                    // Only a bucket with no default encryption configuration maps to false. Every
                    // other failure is rethrown unchanged.
                    if ("ServerSideEncryptionConfigurationNotFoundError".equals(as3e.awsErrorDetails().errorCode())) {
                        return false;
                    }
                }
            }
            throw e;
        }catch (final AmazonFailedException e) {
            System.out.println(e);
            throw e;
        }

    }


    /**
     * Uses HEAD, so no object body is transferred. A 404 gives false. A 403 stays
     * S3NoPermissionException and is rethrown, so a caller without rights gets an exception
     * instead of an answer.
     */
    public boolean doesObjectExist(final String bucketName, final String key) throws AmazonFailedException, S3InterfacingException, S3NotFoundException, S3NoPermissionException  {
        final HeadObjectRequest hor = HeadObjectRequest.builder().bucket(bucketName).key(key).build();
        try {
            invokeS3Method(methodDoesObjectExist, hor);
            return true;
        } catch (final S3InterfacingException e) {
            if (e instanceof S3NotFoundException) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Calls the reflected client method with up to maxRetries attempts. A 404, 403 or 400 service
     * status fails at once with no retry. Other AwsServiceException or SdkClientException failures
     * are retried after a random sleep. Any other failure is wrapped in S3InterfacingException. If
     * maxRetries is zero or less the loop never runs, and null is returned with no exception.
     */
    private Object invokeS3Method(final Method m, final Object ... args) throws S3InterfacingException, AmazonFailedException, S3NotFoundException {
        Exception recordedProblem = null;
        Object result = null;
        for (int i = 0; i < maxRetries; i++) {
            // This is cleared at the start of each attempt, so a success after earlier failures
            // returns its result instead of throwing.
            recordedProblem = null;
            try {
                m.setAccessible(true);
                result = m.invoke(s3Connection, args);
                break;
            } catch (final InvocationTargetException e) {
                // S3 errors reach here wrapped by Method.invoke, so the status has to be read from
                // getCause(), not from the caught exception.
                if ((e.getCause() instanceof AwsServiceException)||(e.getCause() instanceof SdkClientException)) {
                    if (e.getCause() instanceof AwsServiceException) {
                        int statusCode =((AwsServiceException) e.getCause()).statusCode();
                        // Client errors cannot succeed on a retry, so they are turned into
                        // specific subclasses of S3InterfacingException and leave the loop at
                        // once.
                        if (statusCode==404) {
                            throw new S3NotFoundException(e);
                        } else if (statusCode==403) {
                            throw new S3NoPermissionException(e);
                        } else if (statusCode==400) {
                            throw new S3BadRequestException(e);
                        }
                    }
                    recordedProblem = e;
                    // The sleep also follows the last failed attempt, so a request that fails
                    // every time costs maxRetries sleeps before AmazonFailedException is thrown.
                    randomBackoff();
                    final StringBuffer sb = new StringBuffer();
                    final Throwable rootCause = ExceptionUtils.getRootCause(e);
                    sb.append(rootCause.getClass().getName());
                    if (rootCause.getMessage()!=null) {
                        sb.append(':').append(rootCause.getMessage());
                    }
                    log.warn("Backing off after Amazon error managed:"+sb.toString(), e);
                } else {
                    throw new S3InterfacingException(e);
                }
            }  catch (final NoSuchKeyException e) {
                throw new S3InterfacingException(e);
            } catch (final IllegalArgumentException e) {
                throw new S3InterfacingException(e);
            } catch (final IllegalAccessException e) {
                throw new S3InterfacingException(e);
            } catch (final Exception e) {
                throw new S3InterfacingException(e);
            }
        }
        // This is reached only when the final attempt failed with a retryable error. It holds the
        // last InvocationTargetException, not the first one.
        if (recordedProblem != null) {
            throw new AmazonFailedException("Amazon request ("+m.getName()+") failed.", recordedProblem);
        }
        return result;
    }

    private final void randomBackoff() {
        // Picks a uniform value in [min, max). For example, min 1000 and max 5000 gives 1000 to
        // 4999 ms. If max is less than min, the value falls between the two bounds instead.
        final long duration = (long) (Math.random() * (maxBackoffDuration - minBackoffDuration)) + minBackoffDuration;
        try {
            log.debug("sleep:"+duration);
            Thread.sleep(duration);
        } catch (final InterruptedException e1) {
            log.info("Sleep interrupted");
            // The flag is set again so that the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Thrown when retries are exhausted or a bucket region cannot be determined. It is not a
     * subclass of S3InterfacingException, so callers must catch it separately.
     */
    public static class AmazonFailedException extends Exception {
        public AmazonFailedException() {
            super();
        }
        public AmazonFailedException(final String message, final Throwable cause) {
            super(message, cause);
        }
        public AmazonFailedException(final String message) {
            super(message);
        }
        public AmazonFailedException(final Throwable cause) {
            super(cause);
        }
    }
    /**
     * Base class for non-retryable failures. Catching it also catches the not-found, permission
     * and bad-request subclasses.
     */
    public static class S3InterfacingException extends Exception {
        public S3InterfacingException(final Throwable cause) {
            super(cause);
        }
    }
    /**
     * Raised for a 404 status. Its cause is the InvocationTargetException from the reflective
     * call.
     */
    public static class S3NotFoundException extends S3InterfacingException {
        public S3NotFoundException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Raised for a 403 status, without any retry.
     */
    public static class S3NoPermissionException extends S3InterfacingException {
        public S3NoPermissionException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Raised for a 400 status, without any retry.
     */
    public static class S3BadRequestException extends S3InterfacingException {
        public S3BadRequestException(Throwable cause) {
            super(cause);
        }
    }
}
