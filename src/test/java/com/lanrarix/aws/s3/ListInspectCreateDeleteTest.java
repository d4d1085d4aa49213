/*
 * Tests listing, inspecting, creating and deleting with S3Helper on trees built by tree(). Each
 * listing test starts S3ParallelOMDFetcher itself, with metadata fetched either serially or on its
 * pool, and the fetcher is shut down after every test so the next test starts without one. Listed
 * keys are relative to the listed prefix.
 */
package com.lanrarix.aws.s3;

import static com.lanrarix.aws.s3.TestS3.BUCKET;
import static com.lanrarix.aws.s3.TestS3.CODER;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListInspectCreateDeleteTest {

	@BeforeAll
	static void connect() {
		TestS3.connect();
	}

	@AfterEach
	void stopFetcher() {
		// Leaves no fetcher running, which the test that expects a refused listing depends on.
		S3ParallelOMDFetcher.shutdown();
	}

	/** root/docs/ with a.txt, b.txt (metadata), sub/c.txt and the sibling root/docsx.txt. */
	private static String tree(String root) throws Exception {
		// docsx.txt shares the docs prefix but has no slash after it, so it shows whether listings
		// and deletes stop at the folder boundary.
		for (String name : new String[] {"docs/a.txt", "docs/b.txt", "docs/sub/c.txt", "docsx.txt"}) {
			S3Helper.uploadFile(new S3Item(BUCKET, root + "/" + name), TestS3.file(name),
					new S3MetaData(Map.of("name", name)), CODER, "text/plain", false);
		}
		return root + "/docs";
	}

	private static List<String> keys(S3ListContainer list) {
		List<String> keys = new ArrayList<>();
		for (S3ListItem item : list.getItems()) {
			keys.add(item.getKey());
		}
		return keys;
	}

	private static Set<String> existing(String prefix) throws Exception {
		return new TreeSet<>(TestS3.realKeys(prefix));
	}

	@Test
	void job4ListOneLevelAndBelow() throws Exception {
		S3ParallelOMDFetcher.init(2, 2, 2, 5, false);
		String docs = tree("list");
		// One level under docs/ gives the files and the sub/ folder, with docsx.txt outside the
		// prefix; it all fits on one page, so there is no next token.
		S3ListContainer one = S3Helper.listFiles(BUCKET, docs + "/", false, null, null);
		assertEquals(List.of("a.txt", "b.txt", "sub/"), keys(one));
		assertTrue(one.isAnyResultFound());
		assertNull(one.getNextPageToken());

		// Recursive listing adds sub/c.txt after its folder.
		assertEquals(List.of("a.txt", "b.txt", "sub/", "sub/c.txt"),
				keys(S3Helper.listFiles(BUCKET, docs + "/", true, null, null)));
		// The filter drops b.txt from the listing.
		assertEquals(List.of("a.txt", "sub/"),
				keys(S3Helper.listFiles(BUCKET, docs + "/", false, null, name -> !name.endsWith("b.txt"))));
	}

	@Test
	void job4PagingWalksEveryPage() throws Exception {
		S3ParallelOMDFetcher.init(2, 2, 2, 5, false);
		String docs = tree("paged");
		List<String> seen = new ArrayList<>();
		String token = null;
		do {
			// The last two arguments are the page token and a page size of 1; the loop ends when
			// no next token comes back.
			S3ListContainer page = S3Helper.listFiles(BUCKET, docs + "/", false, null, null, true, token, 1);
			seen.addAll(keys(page));
			token = page.getNextPageToken();
		} while (token != null);
		// S3Mock repeats the common prefixes on every page; the files come one a page
		assertEquals(List.of("a.txt", "sub/", "b.txt", "sub/"), seen);
	}

	@Test
	void job4MetadataSerialAndOnThePool() throws Exception {
		String docs = tree("meta");
		for (boolean pool : new boolean[] {false, true}) {
			// The last flag picks the pool; both runs must give the same keys and metadata.
			S3ParallelOMDFetcher.init(2, 2, 4, 5, pool);
			S3ListItem[] items = S3Helper.listFiles(BUCKET, docs + "/", true, CODER, null).getItems();
			assertEquals(List.of("a.txt", "b.txt", "sub/", "sub/c.txt"), keys(new S3ListContainer(items)));
			// Index 2 is the folder sub/, so c.txt's metadata is at index 3.
			assertEquals("docs/a.txt", items[0].getMetaData().getMap().get("name"));
			assertEquals("docs/b.txt", items[1].getMetaData().getMap().get("name"));
			assertEquals("docs/sub/c.txt", items[3].getMetaData().getMap().get("name"));
			assertEquals("text/plain", items[3].getMetaData().getContentType());
			S3ParallelOMDFetcher.shutdown();
		}
	}

	@Test
	void job4VanishedObjectIsStripped() throws Exception {
		String docs = tree("gone");
		for (boolean pool : new boolean[] {false, true}) {
			S3ParallelOMDFetcher.init(1, 1, 1, 5, pool);
			S3Helper.uploadFile(new S3Item(BUCKET, docs + "/tmp.txt"), TestS3.file("t"), false, null);
			// the object vanishes between the listing and the metadata fetch
			S3ListContainer list = S3Helper.listFiles(BUCKET, docs + "/", false, CODER, name -> {
				// Deleting tmp.txt from inside the filter makes it vanish after it was listed but
				// before its metadata is fetched.
				if (name.endsWith("tmp.txt")) {
					TestS3.delete(name);
				}
				return true;
			});
			// The vanished key is dropped from the result, and the container reports that it
			// dropped one.
			assertEquals(List.of("a.txt", "b.txt", "sub/"), keys(list));
			assertTrue(list.isInconsistentObjectsStripped());
			S3ParallelOMDFetcher.shutdown();
		}
	}

	@Test
	void job4ListingBeforeFetcherInitIsRefused() {
		// No fetcher is running here, so listing throws.
		assertThrows(IllegalStateException.class, () -> S3Helper.listFiles(BUCKET, "", false, null, null));
	}

	@Test
	void job5InspectFilesAndFolders() throws Exception {
		String docs = tree("inspect");
		S3ListItem details = S3Helper.getFileDetails(BUCKET, docs + "/a.txt", CODER);
		// The assertion expects 10 bytes, the length of the text "docs/a.txt" passed to
		// TestS3.file.
		assertEquals("docs/a.txt".length(), details.getSize());
		assertEquals("text/plain", details.getMetaData().getContentType());
		assertEquals(Map.of("name", "docs/a.txt"), details.getMetaData().getMap());
		// A missing file gives an S3NotFoundException, not a null or a false.
		assertThrows(S3ReliabilityLayer.S3NotFoundException.class,
				() -> S3Helper.getFileDetails(BUCKET, docs + "/none.txt", CODER));

		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, docs + "/a.txt")));
		assertFalse(S3Helper.fileExists(new S3Item(BUCKET, docs + "/none.txt")));
		assertTrue(S3Helper.folderExists(BUCKET, docs + "/sub"));
		assertFalse(S3Helper.folderExists(BUCKET, docs + "/none"));

		System.setProperty(S3Helper.PROP_S3_CREATE_FOLDERS_AS_REQUIRED, "false");
		try {
			S3Helper.uploadFile(new S3Item(BUCKET, "inspect/implied/x.txt"), TestS3.file("x"), false, null);
		} finally {
			System.clearProperty(S3Helper.PROP_S3_CREATE_FOLDERS_AS_REQUIRED);
		}
		// A folder implied only by a file under it, with no marker, isn't reported as existing.
		assertFalse(S3Helper.folderExists(BUCKET, "inspect/implied"));
	}

	@Test
	void job6CreateFolderWithAncestors() throws Exception {
		// Markers are written for every missing ancestor as well as for the folder itself.
		S3Helper.createFolder(BUCKET, "mk/a/b");
		assertEquals(Set.of("mk/", "mk/a/", "mk/a/b/"), existing("mk"));
		// Creating a folder that already exists throws.
		assertThrows(FolderCreateException.class, () -> S3Helper.createFolder(BUCKET, "mk/a/b"));
	}

	@Test
	void job9DeleteFileAndPath() throws Exception {
		String docs = tree("del");
		S3Helper.deleteFile(new S3Item(BUCKET, docs + "/b.txt"));
		assertFalse(S3Helper.fileExists(new S3Item(BUCKET, docs + "/b.txt")));

		// The fetcher is started before deletePath here; deleteFile above ran without it.
		S3ParallelOMDFetcher.init(2, 2, 2, 5, false);
		// Without recursion only the docs/ marker and a.txt go, b.txt having been deleted already;
		// sub/ and docsx.txt stay.
		String[] top = S3Helper.deletePath(new S3Item(BUCKET, docs), false);
		assertEquals(Set.of("del/docs/a.txt", "del/docs/"), Set.copyOf(Arrays.asList(top)));
		assertEquals(Set.of("del/", "del/docs/sub/", "del/docs/sub/c.txt", "del/docsx.txt"), existing("del"));

		// The recursive call removes what the first call left under docs, and docsx.txt still
		// survives.
		String[] rest = S3Helper.deletePath(new S3Item(BUCKET, docs), true);
		assertEquals(Set.of("del/docs/sub/", "del/docs/sub/c.txt"), Set.copyOf(Arrays.asList(rest)));
		assertEquals(Set.of("del/", "del/docsx.txt"), existing("del"));
	}
}
