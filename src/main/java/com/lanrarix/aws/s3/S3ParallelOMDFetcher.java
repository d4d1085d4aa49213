package com.lanrarix.aws.s3;

import com.lanrarix.aws.s3.S3Helper.AWSMetaDataCoder;
import com.lanrarix.aws.s3.S3Helper.S3ListItemWithRealKey;
import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3NotFoundException;
import com.lanrarix.util.DataCoder;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * Process-wide singleton that fills in meta-data for listed items with one metadata request per
 * item, run either on the calling thread or split across a shared pool. init must run before
 * addMetaData.
 */
public class S3ParallelOMDFetcher {
    private static final Logger log = LogManager.getLogger(S3ParallelOMDFetcher.class);

    // Singleton instance
    private static S3ParallelOMDFetcher _instance;

    /**
     * Number of chunks a list longer than this is split into. It must be at least 1 for a
     * non-empty list, or the chunk-size division fails.
     */
    private final int nThreadsPerRequest;
    private final ThreadPoolExecutor threadPool;
    private final boolean poolEnabled;

    private static class S3ListItemsWithConsistencyFlag {
        List<S3ListItem> items = new ArrayList<>();
        boolean inconsistentItemsFound = false;

        public void add(S3ListItem s3ListItem) {
            items.add(s3ListItem);
        }
    }

    /**
     * Runs the same per-item steps as the serial path in _addMetaData, over one chunk. Chunks are
     * disjoint ranges of the list, so each task sets meta-data only on its own items.
     */
    private static class FetchMetaDataAndPlugIn implements Callable<S3ListItemsWithConsistencyFlag> {
        private final List<S3ListItemWithRealKey> items;
        private final S3ReliabilityLayer s3con;
        private final DataCoder coder;
        private final String bucketName;

        public FetchMetaDataAndPlugIn(List<S3ListItemWithRealKey> itemsToFetch, S3ReliabilityLayer s3conn, DataCoder coder, String bucketName) {
            this.items = itemsToFetch;
            this.s3con = s3conn;
            this.coder = coder;
            this.bucketName = bucketName;
        }

        @Override
        public S3ListItemsWithConsistencyFlag call() throws AmazonFailedException, S3InterfacingException {
            S3ListItemsWithConsistencyFlag newItems = new S3ListItemsWithConsistencyFlag();

            for (S3ListItemWithRealKey item : items) {
                Map<String, String> customProps = null;

                HeadObjectResponse s3omd = null;

                boolean metaDataCantGet = false;
                // With no coder, no request is made. s3omd and customProps both stay null, and the
                // item is kept.
                if (coder != null) {
                    try {
                        // get meta data, in whatever form it is in S3
                        s3omd = s3con.getObjectMetadata(bucketName, item.getRealS3Key());

                        // if meta-data found, decode it
                        if (s3omd != null) {
                            customProps = AWSMetaDataCoder.decode(s3omd.metadata(), coder);
                        }
                    } catch (S3NotFoundException e) {
                        // Only a missing object is tolerated. Any other S3 failure ends the whole
                        // task and reaches the caller through its Future.
                        metaDataCantGet = true;
                    }
                }

                // if we cant get the meta data (file might be deleted) then mark the list as inconsistent & don't add it to the list
                if (metaDataCantGet) {
                    newItems.inconsistentItemsFound = true;
                    continue;
                }

                // Else, if there is s3meta, add standard meta-data along with the decoded custom meta-data
                if (s3omd != null) {
                    item.setMetaData(new S3MetaData(customProps, s3omd.metadata(),
                            s3omd.contentType(),
                            s3omd.contentLength(),
                            Date.from(s3omd.lastModified()),
                            s3omd.eTag()));
                } else {
                    if (item.getMetaData() != null) {
                        // existing meta data: just set the custom meta data on it
                        item.getMetaData().setStandardS3Metadata(customProps);
                    } else {
                        // no meta data yet: create it
                        item.setMetaData(new S3MetaData(customProps));
                    }
                }

                // add item to reconstructed list of items, only when we have all the requisite meta-data
                newItems.add(item);
            }

            return newItems;
        }
    }

    /**
     * The queue holds threadPoolIdealSize tasks, so that value must be at least 1 when the pool is
     * enabled. Extra threads up to threadPoolMaxSize start only once the queue is full. Past that,
     * or once the pool is shut down, the task runs on the submitting thread, so submission is never
     * rejected and no task is dropped.
     */
    private S3ParallelOMDFetcher(int nThreadsPerRequest,
                                 int threadPoolIdealSize,
                                 int threadPoolMaxSize,
                                 int threadKeepAliveSeconds,
                                 boolean poolEnabled) {
        this.nThreadsPerRequest = nThreadsPerRequest;
        this.poolEnabled = poolEnabled;

        if (poolEnabled) {
            this.threadPool = new ThreadPoolExecutor(threadPoolIdealSize,
                                                 threadPoolMaxSize,
                                                 threadKeepAliveSeconds,
                                                 TimeUnit.SECONDS,
                                                 new ArrayBlockingQueue<>(threadPoolIdealSize),
                                                 (task, pool) -> task.run());
        } else {
            this.threadPool = null;
        }
    }

    /**
     * Only the first call takes effect. Later settings are ignored until shutdown clears the
     * instance.
     */
    public static synchronized void init(int nThreadsPerRequest,
                                     int threadPoolIdealSize,
                                     int threadPoolMaxSize,
                                     int threadKeepAliveSeconds,
                                     boolean poolEnabled) {
        if (_instance == null) {
            _instance = new S3ParallelOMDFetcher(nThreadsPerRequest, threadPoolIdealSize, threadPoolMaxSize, threadKeepAliveSeconds, poolEnabled);
        }
    }

    /**
     * Tasks already submitted still run. addMetaData throws IllegalStateException until init is
     * called again.
     */
    public static synchronized void shutdown() {
        if (_instance != null) {
            if (_instance.threadPool != null) {
                _instance.threadPool.shutdown();
            }
            _instance = null;
        }
    }

    public static synchronized boolean isInitialised() {
        return _instance != null;
    }

    /**
     * Puts meta-data into items of a list and returns the ammended list.  Each item will have its meta-data updated according to what is found for it.
     * @param items list to be processed
     * @param folderNames list of items that should just be added as-is to the list
     * @param s3con S3 network connection
     * @param coder Data coder to decode passes data with
     * @param bucketName bucket all items are meant to be in
     * @throws AmazonFailedException
     * @throws S3InterfacingException
     */
    public static S3ListContainer addMetaData(List<S3ListItemWithRealKey> items, Collection<S3ListItemWithRealKey> folderNames, S3ReliabilityLayer s3con, DataCoder coder, String bucketName) throws AmazonFailedException, S3InterfacingException {
        // Read once, so a shutdown between the check and the call can't leave it null.
        S3ParallelOMDFetcher instance = _instance;
        if (instance == null) {
            throw new IllegalStateException("Not initialised");
        }

        return instance._addMetaData(items, folderNames, s3con, coder,bucketName);
    }

    /**
     * Returned order is the items in their original order, minus any whose object has gone,
     * followed by folderNames. The flag is set if any item was dropped.
     */
    private S3ListContainer _addMetaData(List<S3ListItemWithRealKey> items,  Collection<S3ListItemWithRealKey> folderNames, S3ReliabilityLayer s3con, DataCoder coder, String bucketName) throws AmazonFailedException, S3InterfacingException {
        List<S3ListItem> newList = new ArrayList<>(items.size());
        boolean inconsistentItemsFound = false;

        if (!poolEnabled) {
            for (S3ListItemWithRealKey item : items) {
                Map<String, String> customProps = null;

                HeadObjectResponse s3omd = null;

                boolean metaCantGet = false;
                if (coder != null) {
                    try {
                        // get meta data, in whatever form it is in S3
                        s3omd = s3con.getObjectMetadata(bucketName, item.getRealS3Key());

                        // if meta-data found, decode it
                        if (s3omd != null) {
                            customProps = AWSMetaDataCoder.decode(s3omd.metadata(), coder);
                        }
                    } catch (S3NotFoundException e) {
                        metaCantGet = true;
                    }
                }

                // if we cant get the meta data (file might be deleted) then mark the list as inconsistent & don't add it to the list
                if (metaCantGet) {
                    inconsistentItemsFound = true;
                    continue;
                }

                // Else, if there is s3meta, add standard meta-data along with the decoded custom meta-data
                if (s3omd != null) {
                    item.setMetaData(new S3MetaData(customProps, s3omd.metadata(),
                            s3omd.contentType(),
                            s3omd.contentLength(),
                            Date.from(s3omd.lastModified()),
                            s3omd.eTag()));
                } else {
                    if (item.getMetaData() != null) {
                        // existing meta data: just set the custom meta data on it
                        item.getMetaData().setStandardS3Metadata(customProps);
                    } else {
                        // no meta data yet: create it
                        item.setMetaData(new S3MetaData(customProps));
                    }
                }

                newList.add(item);
            }
        } else {
            List<FetchMetaDataAndPlugIn> parallelItems = splitIntoParallelTasks(items, s3con, coder, bucketName);

            List<Future<S3ListItemsWithConsistencyFlag>> executing = new ArrayList<>();
            for (FetchMetaDataAndPlugIn task : parallelItems) {
                // Under the caller-runs policy a chunk may run right here during submission, before
                // later chunks are submitted. This instance's own pool is used, even if a shutdown
                // has since cleared _instance.
                executing.add(threadPool.submit(task));
            }

            // Futures are read in submission order and chunks are contiguous ranges, so newList
            // keeps the input order.
            for (Future<S3ListItemsWithConsistencyFlag> f : executing) {
                try {
                    S3ListItemsWithConsistencyFlag partialResult = f.get();
                    inconsistentItemsFound |= partialResult.inconsistentItemsFound;

                    // it's not harmful to synchronize newList even if we don't have to because if we don't have to
                    // we're a single thread calling in so we completely own it, and if we do have to then we hold
                    // the lock so we're safe
                    synchronized (newList) {
                        newList.addAll(partialResult.items);
                    }
                } catch (InterruptedException e) {
                    log.error("Fetching S3 meta data interrupted", e);
                    throw new S3InterfacingException(e);
                } catch (ExecutionException e) {
                    // Known S3 exceptions are rethrown unwrapped, so callers see the same types as
                    // on the serial path.
                    if (e.getCause() instanceof AmazonFailedException) {
                        throw ((AmazonFailedException)e.getCause());
                    } else  if (e.getCause() instanceof S3InterfacingException) {
                        throw ((S3InterfacingException)e.getCause());
                    }
                    log.error("Unexpected error from fetcher", e);
                    throw new RuntimeException("Unexpected error from fetcher", e);
                }
            }
        }

        // Folder entries are added as given, with no meta-data lookup.
        if (folderNames != null) {
            newList.addAll(folderNames);
        }
        return new S3ListContainer(newList, inconsistentItemsFound);
    }

    private List<FetchMetaDataAndPlugIn> splitIntoParallelTasks(List<S3ListItemWithRealKey> items, S3ReliabilityLayer s3con, DataCoder coder, String bucketName) {
        List<FetchMetaDataAndPlugIn> callables = new ArrayList<>();

        if (items.size() <= nThreadsPerRequest) {
            callables.add(new FetchMetaDataAndPlugIn(items, s3con, coder, bucketName));
        } else {
            // Here items.size() > nThreadsPerRequest, so itemsPerChunk is at least 1. Example: 10
            // items over 4 threads gives 2, and chunks take up to 3, so sizes are 3, 3, 3, 1. With
            // 9 items and 8 threads the chunks are 2, 2, 2, 2, 1, then three empty ones, which
            // just return empty results. nThreadsPerRequest chunks of itemsPerChunk + 1 always
            // exceed the list size, so every item is taken.
            int itemsPerChunk = items.size() / nThreadsPerRequest;
            // items.size() may not be an exact multiple of nThreadsPerRequest, so each chunk takes up to one item
            // more than itemsPerChunk so that no items are left over, and a separate counter tracks the position
            // in the source list.
            int sourceIdx = 0;
            for (int i = 0; i < nThreadsPerRequest; i++) {
                // create a new item list for this thread
                List<S3ListItemWithRealKey> parallelisedItemList = new ArrayList<>();

                // take one more than the chunk size so the remainder is covered, stopping at the end of the source list
                for (int j = 0; j < itemsPerChunk + 1 && sourceIdx < items.size(); j++) {
                    parallelisedItemList.add(items.get(sourceIdx++));
                }

                callables.add(new FetchMetaDataAndPlugIn(parallelisedItemList, s3con, coder, bucketName));
            }
        }

        return callables;
    }
}
