package com.lanrarix.aws.s3;

import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * This handles the business logic for copying and renaming files and folders inside an S3 bucket.
 *
 * It throws exceptions on failure, so clients should catch the exceptions and handle them.
 */
public class S3CopyRenameHelper {

    /**
     * Interface to handle listing S3 objects.
     */
    public interface S3ListProvider {
        /**
         * Get a list of S3 keys, of objects that either match exactly, or have the passed prefix followed by a forward
         * slash.  This is specifically to support the case where the path ends with a filename, in which case it would
         * match exactly, or a folder, in which case the artificial folder key ends with a slash.
         *
         * @param bucket  The bucket
         * @param folder  folder, filename, or nothing
         * @return  List of items found in bucket matching criteria
         * @throws AmazonFailedException
         * @throws S3InterfacingException
         */
        List<String> getS3FileList(String bucket, String folder) throws AmazonFailedException, S3InterfacingException;
    }

    /**
     * Implementation of S3ListProvider for copying and renaming within a bucket
     */
    static class S3CopyListProvider implements S3ListProvider {
        private final S3ReliabilityLayer s3Connection;

        public S3CopyListProvider(S3ReliabilityLayer s3con) {
            this.s3Connection = s3con;
        }

        /**
         * Pages through the listing with the continuation token until none is returned, so the
         * result holds every matching key rather than just the first page.
         */
        @Override
        public List<String> getS3FileList(String bucket, String folder) throws AmazonFailedException, S3InterfacingException {
            List<String> items = new ArrayList<>();

            // This is only an upper bound per page. The loop below follows continuation tokens
            // whatever page size S3 actually returns.
            int maxKeys = 10000; // number of items to fetch per round trip to S3
            // Filter prefix with exactly one trailing slash: "a/b" and "a/b/" both give "a/b/". The
            // empty folder, the bucket root, stays "" so that every key matches.
            String folderAsPrefix = (folder.isEmpty() || folder.endsWith("/"))? folder : folder + "/";
            String token = null;

            do {
                // The raw folder, not folderAsPrefix, is the listing prefix, so the exact key
                // "a/b" comes back too; the filter below trims the extra matches. A null token on
                // the first pass starts the listing at the beginning.
                ListObjectsV2Request lor = ListObjectsV2Request.builder().bucket(bucket).prefix(folder).continuationToken(token).maxKeys(maxKeys).build();
                ListObjectsV2Response ol = s3Connection.listObjects(lor);
                List<S3Object> summaries = ol.contents();
                for (S3Object s3os : summaries) {
                    String foundKey = s3os.key();

                    // S3 lists on prefix, meaning it also returns keys that merely start with the passed path.
                    // That means if we pass in "a/b" we'll get back items matching "a/b/c" but also "a/bc".
                    // So we only keep the exact match and the items inside the folder.
                    if (foundKey.equals(folder) || foundKey.startsWith(folderAsPrefix)) {
                        items.add(s3os.key());
                    }
                }
                // A null token means the last page has been read and ends the loop.
                token = ol.nextContinuationToken();
            } while(token != null );

            return items;
        }
    }

    /**
     * Given the source bucket and path and the request destination bucket and path (which might be identical) this
     * will return a list of all the elements that need to be copied.  For example, if the source specifies "src/folder1/subfolder"
     * and that's mapped to "a/b/c/folder1/subfolder" in S3 and the destination is "dest/folder5" and that maps
     * to "x/y/folder5" in S3 then this would copy the folder structure from:
     *
     * a/b/c/folder1/subfolder/file-in-subfolder.txt
     * a/b/c/folder1/subfolder/subfolder2/file-in-subfolder2.txt
     *
     * to
     *
     * x/y/folder5/file-in-subfolder.txt
     * x/y/folder5/subfolder2/file-in-subfolder2.txt
     *
     * A folder can't be copied onto an existing file or folder of the target name.  A file is copied into the target
     * if the target is a folder, otherwise the target is taken as the new file name.
     *
     * This will throw an error if the user tries to copy a folder into itself (or even into a subdirectory of itself)
     * or a file onto itself, but is perfectly happy with copying a file into the same folder as itself, as it changes
     * the name.
     *
     * It doesn't verify if the destination bucket itself exists.  It also doesn't create any of the S3 objects if it
     * runs but the calling code is expected to fail gracefully if the bucket doesn't exist.
     *
     * @param s3listProvider  A strategy for listing S3 objects
     * @param sourceBucket     The source bucket name
     * @param sourceFileOrDir  The file or folder to copy
     * @param destinationBucket The destination or target bucket name
     * @param destinationFileOrDir The target file or folder path
     * @return A list mapping from source to destination of the files that need to be copied
     * @throws CopyRenameException If sanity checks fail, such as mixed file/folder names where we will overwrite data
     * @throws AmazonFailedException If something goes wrong listing items on S3
     * @throws S3InterfacingException If something goes wrong listing items on S3
     */
    public static FromToList getCopyOrRenameList(S3ListProvider s3listProvider,
                                                 String sourceBucket, String sourceFileOrDir,
                                                 String destinationBucket, String destinationFileOrDir) throws CopyRenameException, AmazonFailedException, S3InterfacingException {
        // Nothing is copied here. Both sides are only listed and the from/to pairs built, and any
        // failed check throws before a list is returned.
        List<String> sourceList = s3listProvider.getS3FileList(sourceBucket, sourceFileOrDir);

        if (sourceList.isEmpty()) {
            throw new CopyRenameException("Source file/folder not found");
        }

        FromToList fromToList = new FromToList();

        // If we find more than 1 item then we're copying a folder.
        // If we don't find more than 1 item then we're copying (or renaming) a file.
        // In theory we might find 1 item and it actually be a folder - this is the case where the user creates a
        // folder using the AWS "Create Directory" button or via the S3 command line.  In this case we treat it as a folder.
        // So we test for the odd case, but only after testing the common case.

        // test the common case
        boolean sourceIsFolder = sourceList.size() > 1;

        // test the odd case
        if (!sourceIsFolder) {
            // Reached only with exactly one key. Source "f" or "f/" with the single key "f/x", or
            // source "f/" with only the marker "f/", counts as a folder; source "f" with only the
            // key "f" stays a file.
            for (String s : sourceList) {
                // the found item is either the folder marker itself or an item inside the folder
                if ((s.equals(sourceFileOrDir) && sourceFileOrDir.endsWith("/")) ||
                    s.startsWith(sourceFileOrDir.endsWith("/") ? sourceFileOrDir : sourceFileOrDir + "/")) {

                    sourceIsFolder = true;
                    break;
                }
            }
        }

        if (sourceIsFolder) {
            // copying a folder.  If there are any sub-elements, we know we have a folder (first test).  If there
            // aren't any sub-elements, then people can still create empty folders on AWS by creating
            // objects with nothing but an object key that ends with a slash (second test).

            // Cases to consider for the target:
            // 1.  The target has a sub-element named the same as the source.  In this case we fail and ask the user
            //     to rename or delete the bad happenings at the target.
            // 2.  That's it.  There's no step 2.

            List<String> destList = s3listProvider.getS3FileList(destinationBucket, destinationFileOrDir);
            // Only a key equal to the target, or to the target plus "/", blocks the copy. Keys
            // deeper inside the target path do not.
            for (String s: destList) {
                if (s.equals(destinationFileOrDir) || s.equals(destinationFileOrDir + "/")) {
                    // fail on both folders and files as they're the same thing technically

                    if (!s.endsWith("/")) { // not a folder, named exactly as us
                        throw new CopyRenameException("Can't copy folder, a file already exists with target name");
                    } else {
                        throw new CopyRenameException("Can't copy folder, a folder already exists with target name");
                    }
                }
            }
            // Extra test - if source and destination are on same bucket, can't copy into self or descendant
            // (the slash added to the destination makes "a/b" onto "a/b" itself match too)
            if (sourceBucket.equals(destinationBucket) &&
                ((sourceFileOrDir.endsWith("/") && (destinationFileOrDir + "/").startsWith(sourceFileOrDir)) ||
                 (!sourceFileOrDir.endsWith("/") && (destinationFileOrDir + "/").startsWith(sourceFileOrDir + "/")))) {

                // Example: "a/b" into "a/b/c" or onto "a/b" ends here, while "a/b" into "a/bc"
                // passes, because the match needs "a/b/" as the prefix.
                throw new CopyRenameException("Can't copy folder into itself");
            }

            // no conflicts at the target.  Map each source item to its destination.
            // Note that if sourceFileOrDir does not end with "/" then foundSourcePathSansPrefix starts with "/",
            // as in "folder1" matching "folder1/file1", while if it does end with "/" then it doesn't, as in
            // "folder1/" matching "folder1/file1", so we have to be prepared for both situations.
            for (String s: sourceList) {
                // Worked cases: source "folder1" with key "folder1/file1" gives "/file1". The
                // marker "folder1/" gives "/" for source "folder1" and "" for source "folder1/".
                // With destination "folder2" or "folder2/", every branch below joins these with
                // one slash, so a source marker always becomes the marker "folder2/".
                String foundSourcePathSansPrefix = s.substring(sourceFileOrDir.length());
                String toPath;

                if (destinationFileOrDir.endsWith("/") && foundSourcePathSansPrefix.startsWith("/")) {
                    // avoid a double slash from a trailing slash on the destination plus a leading slash on the item
                    toPath = destinationFileOrDir + foundSourcePathSansPrefix.substring(1);
                } else if (!destinationFileOrDir.endsWith("/") && !foundSourcePathSansPrefix.startsWith("/")) {
                    // illustrative example - source is "folder1/deep/realdeep/" and we're copying out "folder1/deep/realdeep/file1"
                    // and that becomes stripped down to "file1".  if we're copying to "folder2" then
                    // we need a new slash inserted
                    toPath = destinationFileOrDir + "/" + foundSourcePathSansPrefix;
                } else {
                    // destination is "a/b/c/" and source includes "x", give "a/b/c/x"
                    // destination is "a/b/c" and source includes "/x", give "a/b/c/x"
                    toPath = destinationFileOrDir + foundSourcePathSansPrefix;
                }

                // Pairs keep the order of the source listing.
                FromToListElement fte = new FromToListElement(s, toPath);
                fromToList.add(fte);
            }
        } else { // renaming or copying a file, not a folder

            // A trailing slash from the caller is taken as a folder without checking that one
            // exists.
            boolean destinationIsFolder = destinationFileOrDir.endsWith("/");

            // If user didn't hint that we're copying into a folder by entering a trailing slash, then we have to deduce it.
            // If a folder marker (the target name with a trailing slash) exists at the destination, then the target
            // is treated as a folder rather than a file name.
            if (!destinationIsFolder) {
                // list items at the destination with the target name as the prefix
                List<String> destinationFiles = s3listProvider.getS3FileList(destinationBucket, destinationFileOrDir);
                // Only the marker "name/" makes the target a folder. Keys such as "name/x" with no
                // marker do not, so the file is then written under the key "name" itself.
                for (String foundTarget: destinationFiles) {
                    if (foundTarget.equals(destinationFileOrDir + "/")) {
                        destinationIsFolder = true;
                    }
                }
            }

            // Exactly one key reaches this branch, so it is the whole source.
            String sourceFormattedForFTE = sourceList.get(0);

            String destinationFormattedForFTE;

            if (destinationIsFolder) {
                // The name appended under the destination folder comes from the source key, joined
                // to the folder with exactly one slash.
                String sourceName = StringUtilities.stripDirectoryFromPath(sourceFormattedForFTE);
                // destination might not end in a slash if user tried taking a short cut and we caught it above
                destinationFormattedForFTE = (destinationFileOrDir.endsWith("/"))
                        ? destinationFileOrDir + sourceName
                        : destinationFileOrDir + "/" + sourceName;
            } else {
                destinationFormattedForFTE = destinationFileOrDir;
            }

            // test for insane case, if the destination and the file we found are the same, fail
            // we allow the case of copying src1/file1.txt to src2/file1.txt (same name but in different dirs)
            // but don't allow src1/file1.txt to src1/file1.txt, nor src1/file1.txt into its own folder src1/
            // (a copy to the same key in another bucket is allowed)
            if (sourceBucket.equals(destinationBucket) && destinationFormattedForFTE.equals(sourceFormattedForFTE)) {
                throw new CopyRenameException("Can't copy file onto itself");
            }

            FromToListElement fte = new FromToListElement(sourceFormattedForFTE, destinationFormattedForFTE);
            fromToList.add(fte);
        }

        return fromToList;
    }
}
