/*
 * Covers the error-code screen under Maintenance, plus the two parsers behind it. Each UI test
 * enters through `errorCodes()`, which clears the list, then starts a module test. In that test
 * the module answers one `A-04-00` frame per module and ends with `LS-END`. The bus titles and
 * reachable modules then fill the RecyclerView that `rows` flattens to text. Read, delete, scan
 * all, save and load are checked against the `I-04-xx` frames sent and the progress overlay. The
 * last test calls `DorriTecErrorModulData` and `DorriTecCarError` directly on answer strings.
 */
package com.dorritec;

import static com.dorritec.MaintenanceTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorritec.activities.ErrorCodes;
import com.dorritec.activities.adapter.ErrorCodeAdapter;
import com.soltalio.dorritec.common.data.DorriTecCarError;
import com.soltalio.dorritec.common.data.DorriTecErrorModulData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Maintenance's error codes: module test, reading, clearing, scan all, save and load. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest {

    private static AppHost errorCodes() {
        AppHost host = MaintenanceTest.connected();
        host.tap("Maintenance");
        // Opening the screen sends `I-01-00|0|E`, which the first test checks.
        host.tap("Error codes");
        assertTrue(host.top() instanceof ErrorCodes);
        return host;
    }

    /** Runs the module test; the module answers these modules, then END. */
    private static void moduleTest(AppHost host, String... modules) {
        host.tap("Start module test");
        for (String modul : modules) {
            // The modules are sent in the order given, followed by `LS-END`. No arguments gives an
            // empty module test that only ends.
            host.module.send("A-04-00|" + modul + "|E");
        }
        host.module.send("A-04-00|LS-END|E");
        // One second lets the screen handle the answers and hide the progress overlay.
        host.run(1000);
    }

    /** The texts of the list's rows, top down. */
    private static List<String> rows(AppHost host) {
        RecyclerView list = (RecyclerView) host.top().findViewById(R.id.error_codes_inner_layout_ls);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Title rows have `error_code_item_title`, and module rows have name and errors
            // instead. A row with neither view would throw on `name`.
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.error_code_item_title);
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.error_code_item_name);
            TextView errors = (TextView) list.getChildAt(i).findViewById(R.id.error_code_item_errors);
            // A module row becomes "name: errors" only when the errors view is visible. Otherwise
            // it is just the name, as for a module that has not been read.
            rows.add(title != null ? title.getText().toString()
                    : name.getText() + (errors.isShown() ? ": " + errors.getText() : ""));
        }
        return rows;
    }

    @Test
    public void moduleTestListsTheAnsweringModulesThenAModuleIsReadAndCleared() {
        AppHost host = errorCodes();
        assertTrue(host.module.received.contains("I-01-00|0|E"));
        // HS-02 answers with a trailing 0 and is left out of the rows. The others answer with 1
        // and are listed under their bus title.
        moduleTest(host, "HS-01-1", "HS-02-0", "LS-01-1", "LS-04-1");
        // Ending the module test sends `I-04-00|1|E`.
        assertTrue(host.module.received.contains("I-04-00|1|E"));
        assertFalse(shown(host, R.id.relativeLayout_progress));
        assertEquals(List.of("High speed bus (HS)", "HS module 01", "Low speed bus (LS)", "LS module 04"), rows(host));

        host.tap("Read");
        // Read goes to the first module listed, HS-01, and shows the progress overlay until its
        // END answer.
        assertTrue(host.module.received.contains("I-04-01|HS-01|E"));
        assertTrue(shown(host, R.id.relativeLayout_progress));
        host.module.send("A-04-01|HS-01-01-0420017-1|E");
        host.module.send("A-04-01|HS-01-01-C012345-0|E");
        host.module.send("A-04-01|HS-01-END|E");
        host.run(1000);
        assertFalse(shown(host, R.id.relativeLayout_progress));
        // Each code answer ends in 1 (active) or 0 (stored). The codes are joined one per line in
        // the order they were received.
        assertEquals("HS module 01: P0420017 (active)\nU0012345 (stored)", rows(host).get(1));

        host.tap("Delete");
        host.tap("Yes");
        // Deleting sends `I-04-02` for the module and then shows it as having no error codes.
        assertTrue(host.module.received.contains("I-04-02|HS-01|E"));
        assertEquals("HS module 01: No error codes", rows(host).get(1));
    }

    @Test
    public void scanAllReadsEachModuleInTurnAndAReadWithoutAnswerTimesOut() throws InterruptedException {
        AppHost host = errorCodes();
        moduleTest(host, "HS-03-1", "LS-12-1");
        host.menu("scan_all_ecus");
        assertTrue(host.module.received.contains("I-04-01|HS-03|E"));
        // Scan all reads one module at a time. LS-12 is not asked until HS-03 has ended.
        assertFalse(host.module.received.contains("I-04-01|LS-12|E"));
        // HS-03 ends just after one of its 400 ms polls (the app's clock stands while the answer
        // comes in), so the scan reads LS-12 before HS-03's read would poll again
        host.run(150);
        host.module.send("A-04-01|HS-03-END|E");
        // A real sleep, not `host.run`, so that wall-clock time passes.
        Thread.sleep(300);
        host.run(1000);
        assertTrue(host.module.received.contains("I-04-01|LS-12|E"));
        assertTrue(shown(host, R.id.relativeLayout_progress));
        // LS-12 does not answer: its read gives up after 4.4 s
        host.run(2500);
        assertTrue(shown(host, R.id.relativeLayout_progress));
        host.run(2500);
        assertFalse(shown(host, R.id.relativeLayout_progress));
        assertEquals(List.of("High speed bus (HS)", "HS module 03: No error codes", "Low speed bus (LS)", "LS module 12"), rows(host));
    }

    @Test
    public void aModuleTestWithoutAnswerTimesOutAndOffersTheTestAgain() {
        AppHost host = errorCodes();
        host.tap("Start module test");
        assertTrue(shown(host, R.id.relativeLayout_progress));
        // Six seconds with no answer to the module test. The overlay hides, a toast is shown and
        // the start button comes back.
        host.run(6000);
        assertFalse(shown(host, R.id.relativeLayout_progress));
        assertEquals("No response from the car.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(host, R.id.error_codes_start_module_test));
    }

    @Test
    public void scanAllWithNoModulesReadsNothingAndLeavingStopsTheScan() {
        AppHost host = errorCodes();
        moduleTest(host);
        host.menu("scan_all_ecus");
        // With no modules, scan all leaves just the two bus titles.
        assertEquals(List.of("High speed bus (HS)", "Low speed bus (LS)"), rows(host));

        host.top().onBackPressed();
        host.run(500);
        host.tap("Error codes");
        moduleTest(host, "HS-01-1", "HS-05-1");
        host.menu("scan_all_ecus");
        // Leaving right after starting the scan stops it. The first module was asked, and the
        // second was never asked, even after 6 s.
        host.top().onBackPressed();
        host.run(6000);
        assertTrue(host.module.received.contains("I-04-01|HS-01|E"));
        assertFalse(host.module.received.contains("I-04-01|HS-05|E"));
    }

    @Test
    public void savedModulesComeBackAndWithNoneSavedTheExampleModulesAreOffered() {
        AppHost host = errorCodes();
        // Removes any saved list so that loading falls back to the example modules.
        Help.getPref().edit().remove("saved_ecus").commit();
        host.menu("load_all_ecus");
        host.tap("OK");
        ErrorCodeAdapter list = (ErrorCodeAdapter) ((RecyclerView) host.top().findViewById(R.id.error_codes_inner_layout_ls)).getAdapter();
        // Example keys are bus·100 + module: 1xx for HS and 2xx for LS.
        assertEquals(List.of(101, 102, 103, 132, 204, 207, 212), list.getEcus());

        host.top().onBackPressed();
        host.run(500);
        host.tap("Error codes");
        moduleTest(host, "HS-07-1", "LS-09-1");
        host.menu("save_all_ecus");
        host.top().onBackPressed();
        host.run(500);
        host.tap("Error codes");
        host.menu("load_all_ecus");
        assertEquals(List.of("High speed bus (HS)", "HS module 07", "Low speed bus (LS)", "LS module 09"), rows(host));
        // Removes the saved list again so no later test loads it.
        Help.getPref().edit().remove("saved_ecus").commit();
    }

    @Test
    public void answersAreParsedIntoModulesAndCodesUnderTheirKeys() {
        DorriTecErrorModulData ls = new DorriTecErrorModulData("LS-12-1");
        assertTrue(ls.isReachable());
        // LS-12 maps to key 212, with LS as 2 and module number 12.
        assertEquals(212, ls.getKey());
        assertFalse(new DorriTecErrorModulData("HS-02-0").isReachable());
        assertTrue(new DorriTecErrorModulData("LS-END").isEND());
        // A key built from a bus number alone, like 200, is a title. 105 is a module.
        assertTrue(new DorriTecErrorModulData(200).isTitle());
        assertFalse(new DorriTecErrorModulData(105).isTitle());
        assertEquals(105, new DorriTecErrorModulData(105).getKey());

        DorriTecCarError code = new DorriTecCarError("LS-12-01-9123450-1");
        // The last field 1 marks the code as active, as in the UI rows.
        assertTrue(code.isSuccess() && code.isError() && code.isActiv());
        assertEquals(212, code.getKey());
        assertEquals("B1123450", code.getValue());
        DorriTecCarError end = new DorriTecCarError("LS-12-END");
        assertTrue(end.isSuccess());
        assertFalse(end.isError());
        // A code answer that has no status field after the code does not parse.
        assertFalse(new DorriTecCarError("LS-12-01-912345").isSuccess());
    }
}
