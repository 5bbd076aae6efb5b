/*
 * Robolectric checks of three small app pieces: ad loading answered through a QueryCallback,
 * LogWriter sending text to Android's log a line at a time, and the random provider. Each test
 * builds its own objects, and ShadowLog collects what LogWriter writes under its tag so the counts
 * can be read back.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import adtypes.AdKind;
import adtypes.AdOptions;
import app.ads.AdQuery;
import app.logging.LogWriter;
import app.random.ThreadLocalRandomProvider;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void loadAdAnswersWithARequestIdFromKindAndOptions() {
        List<String> ids = new ArrayList<>();
        AdQuery.loadAd(RuntimeEnvironment.getApplication(), AdKind.BANNER,
                new AdOptions().put("keywords", "matte"), query -> ids.add(query.getRequestId()));
        AdQuery.loadAd(RuntimeEnvironment.getApplication(), AdKind.REWARDED, null,
                query -> ids.add(query.getRequestId()));
        // The ids follow QueryTask's format: the kind name, then "&name=value" for each option, so
        // null options leave "REWARDED" alone. The check right after the calls needs both
        // callbacks to have run by then.
        assertEquals(List.of("BANNER&keywords=matte", "REWARDED"), ids);
    }

    @Test
    public void logWriterLogsEachFinishedLineAndTheRestOnFlush() throws Exception {
        LogWriter writer = new LogWriter("MatteLog");
        writer.write("a\nb");
        // Only the finished line "a" is logged at write; "b" has no newline yet and waits.
        assertEquals(1, ShadowLog.getLogsForTag("MatteLog").size());
        assertEquals("a", ShadowLog.getLogsForTag("MatteLog").get(0).msg);
        writer.flush();
        assertEquals("b", ShadowLog.getLogsForTag("MatteLog").get(1).msg);
        writer.close();
        // Flush already emptied the buffer, so the test expects close to add no third entry.
        assertEquals(2, ShadowLog.getLogsForTag("MatteLog").size());
    }

    @Test
    public void randomIsTheCallingThreadsGenerator() {
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getImpl());
    }
}
