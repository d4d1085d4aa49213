/*
 * Tests copying and moving files and folders through S3Helper, within one bucket and across to
 * OTHER, and the refusals of S3CopyRenameHelper.getCopyOrRenameList. The refusal cases run against
 * a list provider over a fixed key list rather than S3, so they check only how the copy list is
 * built. Folder results are compared as sets of keys relative to the folder root.
 */
package com.lanrarix.aws.s3;

import static com.lanrarix.aws.s3.TestS3.BUCKET;
import static com.lanrarix.aws.s3.TestS3.OTHER;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CopyMoveTest {
	/**
	 * A copied or moved folder seen from its root: "" is the root's own marker and sub/ is the
	 * subfolder's marker.
	 */
	private static final Set<String> FOLDER = Set.of("", "a.txt", "sub/", "sub/c.txt");

	@BeforeAll
	static void connect() {
		TestS3.connect();
	}

	/** root/ with a.txt and sub/c.txt, markers included. */
	private static void folder(String root) throws Exception {
		// This upload overload writes the folder markers, which is what gives the "" and "sub/"
		// entries in FOLDER.
		S3Helper.uploadFile(new S3Item(BUCKET, root + "/a.txt"), TestS3.file("a"), false, null);
		S3Helper.uploadFile(new S3Item(BUCKET, root + "/sub/c.txt"), TestS3.file("c"), false, null);
	}

	/** The keys under root/, relative to it; "" is root's own marker. */
	private static Set<String> under(String bucket, String root) throws Exception {
		Set<String> keys = new TreeSet<>();
		// Lists with the slash so that a sibling sharing the name's start is left out; cutting off
		// root and its slash turns cd/copy/sub/c.txt into sub/c.txt and cd/copy/ into "".
		for (var o : AWSConnection.getS3Connection().listObjects(bucket, root + "/").contents()) {
			keys.add(o.key().substring(root.length() + 1));
		}
		return keys;
	}

	@Test
	void job7CopyFileIntoFolderAndToNewName() throws Exception {
		folder("cf/src");
		S3Helper.createFolder(BUCKET, "cf/dst");
		// cf/dst exists as a folder, so the file is copied into it under its own name.
		S3Helper.copyFiles(BUCKET, "cf/src/a.txt", null, BUCKET, "cf/dst");
		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, "cf/dst/a.txt")));

		FromToList renamed = S3Helper.copyFiles(BUCKET, "cf/src/a.txt", null, BUCKET, "cf/src/b.txt");
		// cf/src/b.txt didn't exist, so the copy works as a rename; getAllElements gives the from
		// path, then the to path.
		assertEquals(List.of("cf/src/a.txt", "cf/src/b.txt"), renamed.getAllElements());
		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, "cf/src/b.txt")));
		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, "cf/src/a.txt")));

		// the same key in another bucket is no copy onto itself
		S3Helper.copyFiles(BUCKET, "cf/src/a.txt", null, OTHER, "cf/src/a.txt");
		assertTrue(S3Helper.fileExists(new S3Item(OTHER, "cf/src/a.txt")));
		// a move into its own folder would copy the file onto itself, then delete it
		assertThrows(CopyRenameException.class, () -> S3Helper.moveFiles(BUCKET, "cf/src/a.txt", null, BUCKET, "cf/src/"));
		// The refused move left the source in place.
		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, "cf/src/a.txt")));
	}

	@Test
	void job7CopyFolderInAndAcrossBuckets() throws Exception {
		folder("cd/src");
		S3Helper.copyFiles(BUCKET, "cd/src", null, BUCKET, "cd/copy");
		assertEquals(FOLDER, under(BUCKET, "cd/copy"));
		// A copy leaves the source folder as it was.
		assertEquals(FOLDER, under(BUCKET, "cd/src"));

		S3Helper.copyFiles(BUCKET, "cd/src", null, OTHER, "cd/copy");
		assertEquals(FOLDER, under(OTHER, "cd/copy"));
		// The parent marker cd/ is written in the target bucket too.
		assertTrue(S3Helper.folderExists(OTHER, "cd"));
	}

	@Test
	void job8MoveFolder() throws Exception {
		folder("mv/src");
		FromToList moved = S3Helper.moveFiles(BUCKET, "mv/src", null, BUCKET, "mv/dst");
		// There are four entries, one per key in FOLDER, and the source is emptied, its marker
		// included.
		assertEquals(4, moved.size());
		assertEquals(FOLDER, under(BUCKET, "mv/dst"));
		assertEquals(Set.of(), under(BUCKET, "mv/src"));
	}

	@Test
	void filterLeavesRefusedKeysOutOfCopyAndMove() throws Exception {
		folder("fl/src");
		// Refuses any key ending in a.txt; the folders and sub/c.txt still pass.
		NameFilter noA = name -> !name.endsWith("a.txt");
		FromToList copied = S3Helper.copyFiles(BUCKET, "fl/src", noA, BUCKET, "fl/copy");
		assertFalse(copied.getFromElements().contains("fl/src/a.txt"));
		assertEquals(Set.of("", "sub/", "sub/c.txt"), under(BUCKET, "fl/copy"));

		S3Helper.moveFiles(BUCKET, "fl/src", noA, BUCKET, "fl/dst");
		// Only a.txt stays under fl/src: the refused key is neither copied nor deleted, while the
		// root marker was moved.
		assertEquals(Set.of("a.txt"), under(BUCKET, "fl/src"));
	}

	@Test
	void slashedSourceWithOneUnmarkedFileIsAFolder() throws Exception {
		// Uploaded without markers, so solo/ exists only as the prefix of only.txt; the trailing
		// slash still makes the source count as a folder.
		S3Helper.uploadFile(BUCKET, "solo/only.txt", TestS3.file("o"), false, true, null);
		FromToList copied = S3Helper.copyFiles(BUCKET, "solo/", null, BUCKET, "solo-copy");
		assertEquals(List.of("solo-copy/only.txt"), copied.getToElements());
		assertTrue(S3Helper.fileExists(new S3Item(BUCKET, "solo-copy/only.txt")));
	}

	private static String refusal(List<String> keys, String from, String to) {
		// Answers with the keys equal to the folder or under it: for "a/b" that is a/b/ and
		// a/b/x.txt, but not a key such as a/bc.
		S3CopyRenameHelper.S3ListProvider provider = (bucket, folder) -> {
			List<String> found = new ArrayList<>();
			for (String key : keys) {
				if (key.equals(folder) || key.startsWith(folder.endsWith("/") ? folder : folder + "/")) {
					found.add(key);
				}
			}
			return found;
		};
		return assertThrows(CopyRenameException.class,
				() -> S3CopyRenameHelper.getCopyOrRenameList(provider, BUCKET, from, BUCKET, to)).getMessage();
	}

	@Test
	void job7CopyRenameRefusals() throws Exception {
		// a/h has files but no a/h/ marker; c.txt is a file at the top level.
		List<String> keys = List.of("a/", "a/b/", "a/b/x.txt", "a/f.txt", "a/g/", "a/g/y.txt", "a/h/1", "a/h/2", "c.txt");
		assertEquals("Source file/folder not found", refusal(keys, "a/none", "a/z"));
		assertEquals("Can't copy file onto itself", refusal(keys, "a/f.txt", "a/f.txt"));
		// a/b/c lies inside a/b.
		assertEquals("Can't copy folder into itself", refusal(keys, "a/b", "a/b/c"));
		// a folder without its marker, moved onto itself, would be copied onto itself and then deleted
		assertEquals("Can't copy folder into itself", refusal(keys, "a/h", "a/h"));
		// The slashed form of the same source is refused in the same way.
		assertEquals("Can't copy folder into itself", refusal(keys, "a/h/", "a/h"));
		assertEquals("Can't copy folder, a file already exists with target name", refusal(keys, "a/b", "c.txt"));
		// a/g/ already exists, so a/b can't take that name.
		assertEquals("Can't copy folder, a folder already exists with target name", refusal(keys, "a/b", "a/g"));

		// "a/bc" only shares the prefix: allowed
		S3CopyRenameHelper.S3ListProvider provider = (bucket, folder) -> folder.equals("a/b") ? keys.subList(1, 3) : List.of();
		FromToList list = S3CopyRenameHelper.getCopyOrRenameList(provider, BUCKET, "a/b", BUCKET, "a/bc");
		// The target starts with a/b's letters but isn't inside it, so its keys get the a/bc
		// prefix.
		assertEquals(List.of("a/bc/", "a/bc/x.txt"), list.getToElements());
	}
}
