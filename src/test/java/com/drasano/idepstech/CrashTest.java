/*
 * Checks that CrashHandler is the default uncaught-exception handler after start-up, writes the
 * throwable to a crash file and then passes it on to the handler it wraps. The wrapped handler
 * sits in the private defaultHandler field; it is read and replaced by reflection with a recorder
 * for the test and put back afterwards, because the singleton outlives the test.
 */
package com.drasano.idepstech;

import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.FileManager;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CrashTest extends AppTestBase {
    private Object handedOnBefore;

    @After
    public void restoreHandler() throws Exception {
        // Only a test that swapped the handler sets this field; otherwise there is nothing to
        // restore.
        if (handedOnBefore != null) {
            handedOn().set(CrashHandler.getInstance(), handedOnBefore);
        }
    }

    @Test
    public void crashIsWrittenThenHandedOnAndBuglyRuns() throws Exception {
        // Bugly must report this app id, which shows it was set up at start-up.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);

        // The next handler (Bugly's, which would end the process) is swapped for a recorder.
        final List<Throwable> handed = new ArrayList<>();
        handedOnBefore = handedOn().get(handler);
        handedOn().set(handler, new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handed.add(e);
            }
        });
        RuntimeException crash = new RuntimeException("test crash");
        // Called directly on this thread, so the test thread keeps running.
        handler.uncaughtException(Thread.currentThread(), crash);

        ArrayList<String> files = FileManager.getInstance().getCrashFiles();
        // Exactly one file means the crash folder held none before; it is deleted at the end so no
        // later test finds it.
        assertEquals(1, files.size());
        String text = new String(Files.readAllBytes(new File(files.get(0)).toPath()), "UTF-8");
        assertTrue(text.contains("java.lang.RuntimeException: test crash"));
        assertSame(crash, handed.get(0));
        new File(files.get(0)).delete();
    }

    private static Field handedOn() throws Exception {
        Field field = CrashHandler.class.getDeclaredField("defaultHandler");
        field.setAccessible(true);
        return field;
    }
}
