package com.telledex.proxy;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The caching proxy's list of downloaded ranges of one remote file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheBlockListTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void leadingBytesMissedAfterASeekAreFetchedNext() throws Exception {
        CacheBlockList list = new CacheBlockList(dir.getRoot().getPath(), "/v/movie.qsv");
        list.setFileLength(1000);
        list.writeCache(new byte[500], 500);
        assertEquals("bytes=0-500", list.getNextBlankRange());
    }

    @Test(timeout = 10000)
    public void aFolderInTheCacheDoesNotStallAnOversizedFile() throws Exception {
        new File(dir.newFolder("old"), "part").createNewFile();
        CacheBlockList list = new CacheBlockList(dir.getRoot().getPath(), "/v/movie.qsv");
        list.setFileLength(3L * 1024 * 1024 * 1024);
        assertEquals(3L * 1024 * 1024 * 1024, list.getFileLength());
    }
}
