/*
 * Tests the link between app and module at three levels. At the bottom, `DorriTecMessageParser`
 * feeds a real `HappyService` from raw text. Next, `DorriTecSettingsMessage` formats and parses
 * setting numbers and values. At the top, the service's frame builders are checked against what
 * the simulated module receives. The parser test registers a callback to tell requested answers
 * (`A-` frames) apart from live values (`O-` frames), which are only stored.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorritec.bluetooth.HappyService;
import com.soltalio.dorritec.common.activities.CallbackActivity;
import com.soltalio.dorritec.common.data.DorriTecSettingsMessage;
import com.soltalio.dorritec.common.service.DorriTecMessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The frames between the app and the module: parsing, settings values, frame builders. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    @Test
    public void theParserJoinsSplitFramesSkipsJunkAndTellsAnswersFromLiveValues() {
        HappyService service = Robolectric.buildService(HappyService.class).create().get();
        final List<String> answers = new ArrayList<>();
        service.registerCallback(new CallbackActivity() {
            // Collects requested answers as "key=value". Live values never reach this list.
            public void receiveRequested(int identifier, String value) {
                answers.add(identifier + "=" + value);
            }

            // Left empty on purpose: live values are checked through `getValue` instead.
            public void receive(int identifier, String value) {
            }
        });
        DorriTecMessageParser parser = new DorriTecMessageParser(service);

        // The first chunk carries a frame cut in half after leading junk. The next chunk completes
        // it as `O-03-06|50` before more junk and a whole frame.
        parser.parse("xx O-03-0");
        parser.parse("6|50|E junk O-01-01|12.5|E");
        parser.parse("A-03-05|000-GA_2.0|E");

        // A value's key is group·100 + id, so `O-03-06` is stored under 306 and `O-01-01` under
        // 101.
        assertEquals("50", service.getValue(306));
        assertEquals("12.5", service.getValue(101));
        // The `A-03-05` answer goes to `receiveRequested` with its whole value. The stored value
        // under 305 is "0", not that string.
        assertEquals(Arrays.asList("305=000-GA_2.0"), answers);
        assertEquals("0", service.getValue(305));
    }

    @Test
    public void settingsValuesReadAndWriteThreeAndFiveDigits() {
        // The number is padded to three digits and the value to five: 12, 345 gives "012-00345".
        assertEquals("012-00345", new DorriTecSettingsMessage(12, 345).getValueString());
        DorriTecSettingsMessage read = new DorriTecSettingsMessage("274-00001");
        assertEquals(274, read.getStelle());
        assertEquals(1, read.getWert());
    }

    @Test
    public void windowAndDimmableLightFramesReachTheModule() {
        AppHost host = AppHost.start("GA_2.0");
        host.connect();

        // Arguments outside the usual range, such as −3, still produce a frame.
        host.service.windowRequest(0, 1, 2, -3);
        host.service.dimmableLowbeam(100, 0);
        host.service.dimmableRearLight(-5, 142);
        // The 300 ms wait lets the three frames reach the module before the check.
        host.run(300);

        // `dimmableRearLight(-5, 142)` arrives as levels 000 and 100, so the levels are limited to
        // 0–100.
        assertTrue(host.module.received.containsAll(Arrays.asList(
                "I-02-06|011115345|E", "I-02-03|01100000|E", "I-02-03|03000100|E")));
    }
}
