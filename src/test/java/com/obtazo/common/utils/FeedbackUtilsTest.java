/*
 * Checks that opening feedback starts an intent that wraps an ACTION_SEND whose subject starts
 * with "[NWFS]". The message must attach a zip holding today's debug log, and that log must
 * contain a line logged just before. LoggerManager's static logger is cleared first, so logging is
 * set up again as on a fresh start.
 */
package com.obtazo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.obtazo.AppTestRunner;
import com.obtazo.common.log.LoggerManager;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(AppTestRunner.class)
public class FeedbackUtilsTest {
    /** As in a fresh process, where the application's start creates the day's log. */
    @BeforeClass
    public static void freshProcess() throws Exception {
        // logger is a static field, so it is read and cleared with a null target, and
        // setAccessible is needed because the field is not public.
        Field logger = LoggerManager.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
    }

    @Test
    public void feedbackAttachesTheDaysLog() throws Exception {
        Logger.getLogger(FeedbackUtilsTest.class).info("feedback from the log");
        Application app = RuntimeEnvironment.getApplication();
        FeedbackUtils.openFeedback(app);
        // The started activity carries the actual send intent in EXTRA_INTENT, so that inner
        // intent is the one checked.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[NWFS]"));
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Locale.ENGLISH keeps the yyyyMMdd date in ASCII digits, matching the expected start of
        // the entry name.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip.getPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // Copies the current zip entry up to its end, so each entry's text is checked on
                // its own.
                in.transferTo(text);
                // The results are OR-ed together, so one matching entry among several is enough.
                found |= entry.getName().startsWith(today) && entry.getName().endsWith("_debug.txt")
                        && text.toString("UTF-8").contains("feedback from the log");
            }
        }
        assertTrue(found);
    }
}
