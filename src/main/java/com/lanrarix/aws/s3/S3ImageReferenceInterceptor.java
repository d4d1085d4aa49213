package com.lanrarix.aws.s3;

import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorException;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * This is an interceptor for handling images found in S3, as distinct to handling those found in templates.
 */
public class S3ImageReferenceInterceptor implements StringInterceptor {
    private static final Logger log = LogManager.getLogger(S3ImageReferenceInterceptor.class);

    private final S3ReliabilityLayer s3Connection;
    private final boolean missingImagesFatal;

    /**
     * When missingImagesFatal is false, S3 failures loading an image are logged and skipped
     * instead of failing population. Local file errors fail either way.
     */
    public S3ImageReferenceInterceptor(S3ReliabilityLayer s3conn, boolean missingImagesFatal) {
        this.s3Connection = s3conn;
        this.missingImagesFatal = missingImagesFatal;
    }

    /**
     * Returns true when the value was an S3 reference and has been dealt with, even if no image
     * could be loaded. Returns false, leaving the value alone, for null or any other string.
     */
    @Override
    public boolean process(String key, String value, MutableDataProvider dataDest)
            throws StringInterceptorException {

        if (value == null) {
            return false;
        }

        log.info("Getting Image for " + value);

        S3Item s3ImageItem = null;

        // Any value in a DataSource read that starts with s3: will be interpreted as
        // having a reference to an S3 image that should now be loaded and used instead of the string

        // Note that loading the image may fail, including through S3 errors.
        // Unless missing images are fatal, such a failure is just logged and processing carries on.

        if (value.startsWith("s3:") || value.startsWith("S3:")) {
            try {
                // "s3:" and "S3:" are both three characters, so this strips either prefix.
                s3ImageItem = S3Item.splitString(value.substring("s3:".length()), "image ref:");
            } catch (IllegalS3ReferenceException e) {
                // don't just state "illegal folder" here because this interceptor gets called for
                // fetching both images and data sources. Tell them what we're on about.
                throw new StringInterceptorException(e, true);
            }

            // Stays null if getObject fails, so the finally block only closes a stream that was
            // actually opened.
            ResponseInputStream<GetObjectResponse> item = null;

            try {
                item = s3Connection.getObject(s3ImageItem.bucket, s3ImageItem.key);

                File tmp = FileUtilities.createTempFile("dms3", "img");
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(tmp);
                    FileUtilities.streamOut(item, out, new byte[8192]);
                } catch (IOException e) {
                    // The temp file is not handed on, so it is removed before the error goes on.
                    FileUtilities.close(out);
                    tmp.delete();
                    throw e;
                }
                finally {
                    // Closed even when streaming fails, so the temp file's handle is not left
                    // open.
                    FileUtilities.close(out);
                }

                dataDest.setImage(key, new FileUtilities.FileCleanupOnFinalize(tmp.getPath()));

                return true;
            } catch (AmazonFailedException e) {
                if (missingImagesFatal) {
                    throw new StringInterceptorException(e, false);
                } else {
                    log.warn("Ignoring failed attempt to load image [" + value + "].  Message=" + ExceptionUtils.getRootCause(e).getMessage());
                    // Still true: the reference counts as handled even though no image was set for
                    // the key.
                    return true;
                }
            } catch (S3InterfacingException e) {
                if (missingImagesFatal) {
                    throw new StringInterceptorException(e, false);
                } else {
                    log.warn("Ignoring failed attempt to load image [" + value + "].  Message=" + ExceptionUtils.getRootCause(e).getMessage());
                    return true;
                }
            } catch (IOException e) {
                // Local file errors are fatal whatever missingImagesFatal says.
                throw new StringInterceptorException(e, false);
            } finally {
                if (item != null) {
                    FileUtilities.close(item);
                }
            }

        }
        return false;
    }
}
