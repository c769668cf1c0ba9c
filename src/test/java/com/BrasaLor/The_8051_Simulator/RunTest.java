/*
 * Drives the Run screen from a program written in the editor. open types the program, picks the
 * Run menu, waits for the started intent and builds Run from it; the controller is kept so close
 * can tear Run down after each test. step presses Step and waits until the instruction counter
 * changes, and assertShows reads register views by their id names. The tests cover compiling,
 * stepping, running, resetting, RAM lookup, timing, the stack, flags and timers.
 */
package com.BrasaLor.The_8051_Simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import com.BrasaLor.The_8051_Simulator.storage.UserCodeDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /**
     * Kept so close can take Run through pause, stop and destroy, which also triggers deleting the
     * compiled database.
     */
    private ActivityController<Run> controller;
    private Run run;

    /** Writes the program, compiles it with the Run menu and opens the Run screen it starts. */
    private Run open(String... program) throws Exception {
        return open(new Editor(), program);
    }

    private Run open(Editor e, String... program) throws Exception {
        e.main.a(() -> 30);
        e.program(program).menu(R.id.action_run);
        // Compiling runs in the background, so the test polls for the intent that starts Run.
        Editor.waitFor(() -> shadowOf(e.main).peekNextStartedActivity() != null);
        Intent started = shadowOf(e.main).getNextStartedActivity();
        assertEquals(Run.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so Run receives whatever the editor put into it.
        controller = Robolectric.buildActivity(Run.class, started).setup();
        run = controller.get();
        return run;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        run.findViewById(id).performClick();
        // The 50 ms pause lets the worker run before its posted updates are idled onto the screen.
        Editor.waitAndIdle(50);
    }

    /** Presses Step and waits until the screen shows the instruction done. */
    private void step(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            String before = text(R.id.instructions);
            click(R.id.stepbutton);
            // A press counts as done only once the instruction counter text has changed; a press
            // that changes nothing makes this wait the full 10 s.
            Editor.waitFor(() -> !text(R.id.instructions).equals(before));
        }
    }

    private void assertShows(String... idsAndValues) {
        for (int i = 0; i < idsAndValues.length; i += 2) {
            // Resolves each view by its id name, so callers pass names such as "ACCvalue" in pairs
            // with the expected text.
            int id = run.getResources().getIdentifier(idsAndValues[i], "id", run.getPackageName());
            assertEquals(idsAndValues[i], idsAndValues[i + 1], text(id));
        }
    }

    @Test
    public void runMenuCompilesResolvedLinesAndOpensRun() throws Exception {
        open("CNT EQU 3F", "LOOP: MOV A,#CNT", "SJMP LOOP");
        // The EQU line takes no row, leaving two. CNT is replaced by #3F and LOOP by its address,
        // 0x0000, and the absent row 3 loads as {null}.
        assertEquals(2, UserCodeDao.countUserCode(run));
        assertEquals(Arrays.asList("0x0000", "MOV", "A", "#3F", ""), Arrays.asList(UserCodeDao.loadUserCode(run, "1")));
        assertEquals(Arrays.asList("0x0002", "SJMP", "0x0000", "", ""), Arrays.asList(UserCodeDao.loadUserCode(run, "2")));
        assertArrayEquals(new String[]{null}, UserCodeDao.loadUserCode(run, "3"));
        assertShows("nxtinstruction", "MOV A,#3F", "pcvalue", "0x0000");

        Editor e = new Editor().program("SJMP NOWHERE");
        e.menu(R.id.action_run);
        Editor.waitAndIdle(200);
        // A label that cannot be resolved stops compilation with a toast, and no Run screen is
        // started.
        assertEquals("Error in code fix it first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(e.main).getNextStartedActivity());
    }

    @Test
    public void stepRunsHelpsExampleOneInstructionAPress() throws Exception {
        open("MOV A,#12", "MOV 23,#45", "MOV B,A", "MOV P0,23", "SETB C");
        step(1);
        // MOV A,#12 is two bytes and one cycle, so PC reaches 0x0002 and the time shows 1.000uS at
        // the default 12 MHz.
        assertShows("ACCvalue", "12", "pcvalue", "0x0002", "nxtinstruction", "MOV 23,#45", "instructions", "1",
                "noofcycles", "1", "time", "1.000uS");
        step(4);
        // PSW 80 is the carry set by SETB C, and P0 took 45 from RAM address 23.
        assertShows("ACCvalue", "12", "Bvalue", "12", "pswvalue", "80", "P0value", "45", "spvalue", "07",
                "R0value", "00", "instructions", "5");
    }

    @Test
    public void runGoesOnUntilStopAndResetStartsAgain() throws Exception {
        open("LOOP: INC A", "SJMP LOOP");
        click(R.id.runbutton);
        Editor.waitAndIdle(500);
        click(R.id.stopbutton);
        Editor.waitAndIdle(200);
        String stopped = text(R.id.instructions);
        assertTrue(Integer.parseInt(stopped) > 2);
        Editor.waitAndIdle(300);
        // The counter stays unchanged 300 ms after Stop, so running has ended.
        assertEquals(stopped, text(R.id.instructions));

        click(R.id.resetbutton);
        assertShows("instructions", "0", "noofcycles", "0", "pcvalue", "0x0000", "ACCvalue", "00",
                "nxtinstruction", "INC A");
    }

    @Test
    public void quickStepsAndResetWhileRunningKeepOneTask() throws Exception {
        open("LOOP: INC A", "SJMP LOOP");
        // Another task holds the serial executor, as a busy device delays the worker's start.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        run.findViewById(R.id.stepbutton).performClick();
        run.findViewById(R.id.stepbutton).performClick();
        busy.countDown();
        Editor.waitFor(() -> !text(R.id.instructions).equals("0"));
        // Each round must show exactly one instruction per Step after Reset, so no earlier run or
        // step task is still running.
        for (int i = 0; i < 5; i++) {
            click(R.id.runbutton);
            Editor.waitAndIdle(100);
            click(R.id.resetbutton);
            assertShows("instructions", "0", "ACCvalue", "00", "pcvalue", "0x0000");
            step(1);
            assertShows("instructions", "1", "ACCvalue", "01");
        }
    }

    @Test
    public void ramLookupAndPorts() throws Exception {
        open("MOV 23,#45", "MOV A,P1", "MOV PCON,#80");
        ((EditText) run.findViewById(R.id.P1value)).setText("3C");
        step(3);
        // The 3C typed into P1 is read by MOV A,P1, and the screen shows it in lower case.
        assertShows("ACCvalue", "3c", "pconvalue", "80");
        ((EditText) run.findViewById(R.id.ramlocation)).setText("23");
        click(R.id.ramdone);
        assertShows("ramvalue", "45");
        ((EditText) run.findViewById(R.id.ramlocation)).setText("87");
        click(R.id.ramdone);
        // Looking up 87, the address PCON is at, shows the 80 just written to PCON.
        assertShows("ramvalue", "80");
        ((EditText) run.findViewById(R.id.ramlocation)).setText("");
        click(R.id.ramdone);
        // An empty location shows 00.
        assertShows("ramvalue", "00");
        ((EditText) run.findViewById(R.id.ramlocation)).setText("234");
        click(R.id.ramdone);
        // The three-digit "234" is cut to "23" and shows the byte stored there.
        assertShows("ramlocation", "23", "ramvalue", "45");
    }

    @Test
    public void timeFollowsTheXtalSetting() throws Exception {
        Editor settings = new Editor();
        settings.menu(R.id.action_settings);
        Editor.answer("24");
        open(settings, "MOV A,#12", "MUL AB");
        step(2);
        // At 24 MHz each cycle takes half as long: MOV A,#12 (1 cycle) plus MUL AB (4) make 5
        // cycles, or 2.500uS.
        assertShows("noofcycles", "5", "time", "2.500uS");
        close();

        settings = new Editor();
        settings.menu(R.id.action_settings);
        Editor.answer("fast");
        open(settings, "NOP");
        // A crystal value that is not a number falls back to 12 MHz, so one NOP again takes
        // 1.000uS.
        assertEquals("Invalid XTAL, using 12mhz", ShadowToast.getTextOfLatestToast());
        step(1);
        assertShows("time", "1.000uS");
    }

    @Test
    public void leavingRunDeletesTheCompiledProgram() throws Exception {
        open("MOV A,#12", "MOV B,#34", "MOV R0,#56");
        close();
        open("MOV A,#01");
        step(3);
        // B and R0 stay 00, so the rows of the first program were removed when Run closed.
        assertShows("ACCvalue", "01", "Bvalue", "00", "R0value", "00");
    }

    @Test
    public void jumpsCallsAndTheStack() throws Exception {
        open("MOV R0,#03", "LOOP: INC A", "DJNZ R0,LOOP", "ACALL SUB", "MOV B,A", "HERE: SJMP HERE",
                "SUB: MOV A,#42", "RET");
        step(7);
        // MOV R0,#03 plus three rounds of INC A and DJNZ make seven steps. The addresses 2, 1, 2,
        // 2, 2 and 2 bytes put SUB at 0x000B.
        assertShows("ACCvalue", "03", "R0value", "00", "nxtinstruction", "ACALL 0x000B");
        step(1);
        // ACALL pushes a two-byte return address, which moves SP from 07 to 09.
        assertShows("pcvalue", "0x000B", "spvalue", "09");
        step(2);
        // RET pops the address 0x0007 of MOV B,A and restores SP to 07.
        assertShows("pcvalue", "0x0007", "spvalue", "07");
        step(1);
        assertShows("Bvalue", "42");
    }

    @Test
    public void arithmeticFlags() throws Exception {
        open("MOV A,#09", "ADD A,#09", "DA A", "ADD A,#70", "ADDC A,#80", "ADDC A,#01", "MOV A,#00",
                "SUBB A,#81", "MOV B,#10", "MUL AB", "DIV AB", "MOV B,#00", "DIV AB");
        step(2);
        // 09 + 09 = 12 carries out of the low nibble, which sets AC (40).
        assertShows("ACCvalue", "12", "pswvalue", "40");
        step(1);
        assertShows("ACCvalue", "18");
        step(1);
        // DA A adds 6 to 12 to give 18. 18 + 70 = 88 overflows in signed terms, setting OV (04).
        assertShows("ACCvalue", "88", "pswvalue", "04");
        step(1);
        // 88 + 80 = 108 leaves 08 with CY and OV set, and the odd number of one bits in 08 adds P,
        // giving 85.
        assertShows("ACCvalue", "08", "pswvalue", "85");
        step(1);
        assertShows("ACCvalue", "0a", "pswvalue", "00");
        step(2);
        // 00 - 81 borrows, which sets CY and AC; 7f has seven one bits, which sets P, giving c1.
        assertShows("ACCvalue", "7f", "pswvalue", "c1");
        step(2);
        // 7f × 10 = 7f0 puts f0 in A and 07 in B, and a nonzero B sets OV.
        assertShows("ACCvalue", "f0", "Bvalue", "07", "pswvalue", "44");
        step(1);
        // f0 ÷ 07 is 0x22 remainder 2.
        assertShows("ACCvalue", "22", "Bvalue", "02", "pswvalue", "40");
        step(2);
        // Dividing by B = 00 leaves ff in both registers and sets OV.
        assertShows("ACCvalue", "ff", "Bvalue", "ff", "pswvalue", "44");
    }

    @Test
    public void timerZeroOverflowInterrupts() throws Exception {
        open("SJMP MAIN", "ORG 0x000B", "INC R7", "RETI", "ORG 0x0030", "MAIN: MOV TMOD,#01", "MOV TH0,#FF",
                "MOV TL0,#F0", "MOV IE,#82", "SETB TCON.4", "HERE: SJMP HERE");
        step(6);
        // The first six steps run SJMP and the five setup lines, and SETB TCON.4 shows as TCON 10.
        assertShows("TMODvalue", "01", "ievalue", "82", "TCONvalue", "10");
        step(8);
        // The timer, started from FFF0, overflows while HERE loops, which sets TCON bit 5 (30).
        // The jump to 0x000B pushes two bytes, moving SP to 09.
        assertShows("pcvalue", "0x000B", "spvalue", "09", "TCONvalue", "30");
        step(2);
        // RETI returns to HERE at 0x003E and clears the overflow bit; the addresses from 0x0030
        // are 3, 3, 3, 3 and 2 bytes.
        assertShows("R7value", "01", "pcvalue", "0x003E", "spvalue", "07", "TCONvalue", "10");
    }

    @Test
    public void timerModeThreeCountsThInItsOwnRegister() throws Exception {
        open("MOV TMOD,#33", "MOV TL0,#05", "MOV TH0,#FF", "MOV TL1,#05", "MOV TH1,#F0", "MOV TCON,#50", "NOP");
        step(7);
        // TH0 rolls from FF to 00 and sets TCON bit 7, taking 50 to d0, while TL0 only moves from
        // 05 to 06; timer 1 moves TL1 and TH1 each by one.
        assertShows("Tl0value", "06", "Th0value", "00", "TCONvalue", "d0", "Tl1value", "06", "Th1value", "f1");
    }
}
