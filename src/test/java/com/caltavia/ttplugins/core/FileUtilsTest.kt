/*
 * Exercises TTPFileUtils against real app storage under Robolectric. It covers reading and copying
 * assets, with a CRC check on the copy, and writing, appending, reading, copying and removing
 * files and directories below getCacheDir.
 */
package com.caltavia.ttplugins.core

import android.app.Activity
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPFileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val utils = TTPFileUtils()

    @Test
    fun missingAssetGivesEmptyConfigurationAndCopyFails() {
        val info = TTPAppInfo(activity)
        // A missing asset gives an empty JSON object instead of throwing, and copying it returns
        // false.
        assertEquals(0, utils.getConfiguration("absent.json", info).length())
        assertFalse(utils.copyFromAssets("absent.json", "/copy/absent.json", info))
        // copyFromAssets accepts either TTPAppInfo or a Context; matching CRCs of the copy and the
        // asset stream show the bytes came through unchanged.
        assertTrue(utils.copyFromAssets("psdk.json", "/copy/psdk.json", activity))
        assertEquals(utils.calcFileCRC(utils.getCacheDir(activity) + "/copy/psdk.json"),
            utils.calcCRC(activity.assets.open("psdk.json")))
    }

    @Test
    fun filesAreWrittenAppendedReadCopiedAndRemoved() {
        val dir = utils.getCacheDir(activity) + "/a/b"
        utils.makeDir(dir)
        val path = "$dir/f.txt"
        // Reading a file that does not exist yet returns null.
        assertNull(utils.getStringFromFile(path))
        assertTrue(utils.saveStringToFile(path, "one"))
        assertTrue(utils.appendLine(path, "two"))
        // "one" followed by an appended "two" reads back as "onetwo", so getStringFromFile shows
        // no separator between them.
        assertEquals("onetwo", utils.getStringFromFile(path))
        // The copy is recursive: a/b/f.txt ends up at c/b/f.txt.
        assertTrue(utils.copyDirContent(utils.getCacheDir(activity) + "/a", utils.getCacheDir(activity) + "/c"))
        assertEquals("onetwo", utils.getStringFromFile(utils.getCacheDir(activity) + "/c/b/f.txt"))
        utils.removeDir(utils.getCacheDir(activity) + "/a")
        // removeDir also deletes the nested b directory and its file.
        assertFalse(utils.isFileExist(path))
    }
}
