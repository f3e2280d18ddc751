/*
 * Enqueues SampleData straight into a started DeviceDataStream, idles the DATA looper and checks
 * what the listener gets: samples with their derived fields, plus AFib and Pause events. A second
 * test has SampleDataParser read the text log format back into samples.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.data.parse.SampleDataParser;
import app.thread.LooperPool;
import app.thread.LooperType;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.data.stream.afib.EventHandler;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device's sample stream: its interceptors, AFib/Pause detection and the sample log file. */
@RunWith(RobolectricTestRunner.class)
public class StreamEventsTest {
    final Device device = new Device("C8:FD:19:00:00:02", "Vitalscout_0002", -40);
    final List<SampleData> samples = new ArrayList<>();
    final List<Event> events = new ArrayList<>();

    /**
     * Sorts each callback by key, a sample under data and an event under event; one callback may
     * carry both.
     */
    final DataReceiveListener listener = new DataReceiveListener() {
        @Override
        public void onReceiveData(Device device, Map<String, Object> data) {
            if (data.get("data") != null) {
                samples.add((SampleData) data.get("data"));
            }
            if (data.get("event") != null) {
                events.add((Event) data.get("event"));
            }
        }
    };

    /**
     * A lead-on sample with the given RR intervals in ms and a fixed three-point ECG.
     */
    static SampleData sample(long time, int... rri) {
        SampleData sample = new SampleData();
        sample.putData("time", time);
        sample.putData("leadOn", true);
        sample.putData("flash", false);
        sample.putData("rri", rri);
        sample.putData("ecg", new int[]{10, 20, 30});
        return sample;
    }

    /**
     * EventHandler's start condition is static, so a test's change is put back to 10, 5 for the
     * other tests.
     */
    @After
    public void restoreCondition() {
        EventHandler.setStartCondition(10, 5);
    }

    @Test
    public void afibStartsAndEndsAndALongBeatIsAPause() {
        EventHandler.setStartCondition(3, 2);
        DeviceDataStream stream = new DeviceDataStream(device, listener);
        stream.start(false);
        long time = 1_000_000L;
        // Twelve samples one second apart, each with five intervals alternating between 500 and
        // 1000 ms, an irregular rhythm.
        for (int i = 0; i < 12; i++, time += 1000) {
            stream.enqueue(sample(time, 500, 1000, 500, 1000, 500));
        }
        // a repeated packet is dropped
        stream.enqueue(sample(time - 1000, 500, 1000, 500, 1000, 500));
        // Twelve regular samples at 800 ms follow, and the AFib event ends during them.
        for (int i = 0; i < 12; i++, time += 1000) {
            stream.enqueue(sample(time, 800, 800, 800, 800, 800));
        }
        // A 2600 ms interval after an 800 ms one becomes a Pause lasting exactly that interval.
        stream.enqueue(sample(time, 800, 2600));
        shadowOf(LooperPool.getLooper(LooperType.DATA)).idle();

        // 12 + 12 + 1 samples arrive, because the repeated one is not delivered.
        assertEquals(25, samples.size());
        SampleData regular = samples.get(12);
        // Index 12 is the first regular sample; an RR of 800 ms gives an HR of 60000 / 800 = 75.
        assertEquals(800f, (Float) regular.getData("RR"), 0.01f);
        assertEquals(75, regular.getData("HR"));
        assertEquals(false, regular.getData("activity"));
        assertEquals(0L, regular.getData("key_package_lost"));

        assertEquals(3, events.size());
        Event start = events.get(0);
        assertEquals(Event.EventType.AFib, start.eventType);
        assertEquals(Event.Tag.Start, start.eventTag);
        // the window of 50 intervals is full after ten samples; three positives start the event
        assertEquals(1_009_000L, start.startTime);
        Event end = events.get(1);
        assertEquals(Event.Tag.End, end.eventTag);
        // The end event shares the start event's eventId, so the two can be matched.
        assertEquals(start.eventId, end.eventId);
        Event pause = events.get(2);
        assertEquals(Event.EventType.Pause, pause.eventType);
        assertEquals(2600L, pause.endTime - pause.startTime);
    }

    @Test
    public void sampleLogFileGivesOneSamplePerRecord() throws Exception {
        // One well-formed record and one whose header has no key=value fields. The broken record
        // and the ECG line after it yield no sample.
        String text = "SampleData time=5000, date=x, leadOn=true, flash=false, HR=72, RR=0.8, activity=false, magnification=1\n"
                + "RWL : 1, 2\nRRI : 800, 810\nECG : 10, -20, 30\nXYZ : \n1 2 3, 4 5 6\n"
                + "SampleData broken header\nECG : 1\n";
        List<SampleData> list = SampleDataParser.parse(new ByteArrayInputStream(text.getBytes()));
        assertEquals(1, list.size());
        SampleData sample = list.get(0);
        assertEquals(5000L, sample.getData("time"));
        assertEquals(72, sample.getData("HR"));
        assertArrayEquals(new int[]{10, -20, 30}, (int[]) sample.getData("ecg"));
        Motion[] acc = (Motion[]) sample.getData("acc");
        // The XYZ line itself is empty, and the next line holds space-separated triples split by
        // commas. Here that gives two Motion values, the second with z = 6.
        assertEquals(2, acc.length);
        assertEquals(6, acc[1].z);
        assertTrue((Boolean) sample.getData("leadOn"));
        assertNull(sample.getData("event"));
    }
}
