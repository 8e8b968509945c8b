/*
 * Checks that the record store keeps one row per day, that a second insert on the same day keeps
 * the earlier values, and that each update overwrites the day's count and time in milliseconds.
 * The message rounds time down to whole minutes: 179999 / 60000 is 2.99, so 2 minutes, and 250
 * words give 125 words a minute.
 */
package cwm.jhy.cwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import record.RecordDatabase;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStores();
    }

    @Test
    public void oneRowADayHoldsTheLastCountAndTimeInWholeMinutes() {
        assertTrue(RecordDatabase.insertTodayRecord());
        assertTrue(RecordDatabase.updateRecord(100, 30000));
        // Same day: the call returns true yet leaves the count and time already stored.
        assertTrue(RecordDatabase.insertTodayRecord());
        assertEquals(100, RecordDatabase.getTodayCount());
        assertEquals(30000, RecordDatabase.getTodayUseTime());
        assertTrue(RecordDatabase.updateRecord(250, 179999));
        assertEquals(250, RecordDatabase.getTodayCount());
        assertEquals(179999, RecordDatabase.getTodayUseTime());

        List<Map<String, Object>> records = RecordDatabase.getRecords();
        assertEquals(1, records.size());
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), records.get(0).get("Data"));
        assertEquals("这天我码了 250 字，总用时2分钟，平均速度125字/分钟", records.get(0).get("Message"));
    }
}
