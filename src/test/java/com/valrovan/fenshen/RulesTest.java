/*
 * Checks the rules the clone jobs build on, calling the store and the engine adapter directly
 * rather than through the screen.
 */
package com.valrovan.fenshen;

import com.valrovan.fenshen.modeb.BlackBoxAdapter;
import com.valrovan.fenshen.model.CloneEntry;
import com.valrovan.fenshen.store.CloneStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.niunaijun.blackbox.BlackBoxCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: engine user ids, the engine adapter's base-APK choice and split checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void nextVirtualUserIdCountsModeBOnly() {
        CloneStore store = CloneApp.getCloneStore();
        // An empty store starts at 0; afterwards the next id is one past the highest mode-B user,
        // here 3 + 1 = 4, while the mode-A record's 7 is ignored.
        assertEquals(0, store.nextVirtualUserId());
        store.add(CloneEntry.create("com.demo.a", "a", "A", 7));
        store.add(CloneEntry.create("com.demo.b", "b", "B", 0));
        store.add(CloneEntry.create("com.demo.b", "b", "B", 3));
        assertEquals(4, store.nextVirtualUserId());
    }

    private static File junk(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void splitInstallPicksBaseAndCountsSplits() throws Exception {
        BlackBoxAdapter engine = (BlackBoxAdapter) CloneApp.getVirtualEngine();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules");
        File named = TestSupport.apk(new File(dir, "named"), "com.demo.named", "名字");
        File base = new File(named.getParentFile(), "BASE.APK");
        // Renamed to an upper-case BASE.APK, it is still taken as the base although the 1 MiB
        // split is far larger, so the name match ignores case.
        named.renameTo(base);
        File bigSplit = junk(dir, "split_big.apk", 1 << 20);
        assertTrue(engine.installSplitApks(Arrays.asList(bigSplit, base), 0));
        assertTrue(BlackBoxCore.get().isInstalled("com.demo.named", 0));

        File largest = TestSupport.apk(new File(dir, "largest"), "com.demo.largest", "最大");
        // With no file named base, the largest file is the base: the real APK, not the 10-byte
        // a.apk.
        assertTrue(engine.installSplitApks(Arrays.asList(junk(dir, "a.apk", 10), largest), 1));
        assertTrue(BlackBoxCore.get().isInstalled("com.demo.largest", 1));

        new File(dir, "x").mkdirs();
        File twin = junk(new File(dir, "x"), "a.apk", 10);
        // Two splits share the name a.apk from different folders; the engine keeps only one, so
        // the install fails with the count message.
        assertFalse(engine.installSplitApks(Arrays.asList(largest, junk(dir, "a.apk", 10), twin), 2));
        assertEquals("分包没拷全：提供了 2 个分包，引擎里只有 1 个", engine.lastError);
    }

    @Test
    public void hostInstallWithMissingSplitsIsUndone() throws Exception {
        BlackBoxAdapter engine = (BlackBoxAdapter) CloneApp.getVirtualEngine();
        android.content.pm.ApplicationInfo ai = TestSupport.installApp("com.demo.twin", "双", 1);
        File other = new File(new File(ai.sourceDir).getParentFile(), "other");
        other.mkdirs();
        File twin = new File(other, new File(ai.splitSourceDirs[0]).getName());
        Files.write(twin.toPath(), new byte[]{9});
        // The host's split list now holds two files with the same name in different folders.
        ai.splitSourceDirs = new String[]{ai.splitSourceDirs[0], twin.getPath()};

        assertFalse(engine.installPackageAsUser("com.demo.twin", 0));
        assertEquals("分包没装全：宿主有 2 个分包，引擎只装了 1 个，删掉重装一次试试", engine.lastError);
        // A short install is rolled back, leaving the package absent from the engine.
        assertFalse(BlackBoxCore.get().isInstalled("com.demo.twin", 0));
        // A package missing from the main profile fails with its own message.
        assertFalse(engine.installPackageAsUser("com.demo.none", 0));
        assertEquals("主资料里没有这个应用了", engine.lastError);
    }
}
