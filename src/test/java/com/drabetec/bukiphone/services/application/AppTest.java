/*
 * Checks that App.getAppContext returns the application object Robolectric created. It also checks
 * that exceptions escaping threads are written to the log file under BukiConstants.LOG_BASE, with
 * two crashes appended one after the other rather than overwriting each other.
 */
package com.drabetec.bukiphone.services.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.util.BukiConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void uncaughtExceptionsAreAppendedToTheLogFile() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), App.getAppContext());
        crash("first lesson broke");
        crash("second lesson broke");
        String log = TestSupport.read(TestSupport.root(BukiConstants.LOG_BASE));
        // each exception once, with the thread it ended
        assertEquals(1, log.split("IllegalStateException: first lesson broke", -1).length - 1);
        assertEquals(1, log.split("IllegalStateException: second lesson broke", -1).length - 1);
        // (?m) makes $ match at every line end, so this counts lines that end with the thread name
        // " worker". Two crashes must give exactly 2.
        assertEquals(2, log.split("(?m) worker$", -1).length - 1);
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        thread.start();
        // join returns only after the thread has died of its exception, and the uncaught-exception
        // handler runs before that. The log is therefore complete before the test reads it.
        thread.join();
    }
}
