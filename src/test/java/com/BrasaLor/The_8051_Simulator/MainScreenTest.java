/*
 * Exercises the editor screen through Editor: adding, reshaping, checking and deleting lines; the
 * address each line gets; saving, restoring and exporting programs; dialogs; and the line limit. A
 * test that saves and then builds a second MainScreen relies on the open program being restored
 * into the new screen.
 */
package com.BrasaLor.The_8051_Simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.AutoCompleteTextView;

import com.BrasaLor.The_8051_Simulator.storage.SavedFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Skips the buttons row, which sits among the lines, so the list holds one address per program
     * line in screen order.
     */
    private List<String> addresses(Editor e) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < e.lines.getChildCount(); i++) {
            if (e.line(i).getId() != R.id.buttons) {
                result.add(e.address(i));
            }
        }
        return result;
    }

    /**
     * A failed read gives "", so a waitFor on the file's content keeps polling until the
     * background write has finished.
     */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void newLineGoesBelowWithTheNextAddress() {
        Editor e = new Editor();
        e.code("", "MOV", "A", "#12").click(R.id.newline);
        // Three children means two program lines plus the buttons row below the new current line.
        assertEquals(3, e.lines.getChildCount());
        assertEquals(e.line(1), e.current());
        // MOV A,#12 takes two bytes, so the next line starts at 0x0002; LJMP then takes three,
        // putting the third line at 2 + 3 = 0x0005.
        assertEquals("0x0002", e.address(1));
        e.code("", "LJMP", "0x0100").click(R.id.newline);
        assertEquals("0x0005", e.address(2));
    }

    @Test
    public void directivesSetOrTakeNoSpace() {
        Editor e = new Editor();
        e.main.a(() -> 5);
        e.program("MOV A,#12", "ORG 0x0100", "NOP", "CNT EQU 3F", "NOP", "ORG 100", "NOP");
        assertEquals(List.of("0x0000", "0x0100", "0x0101", "Invalid!!"),
                List.of(e.address(0), e.address(2), e.address(4), e.address(6)));
        assertTrue(ShadowToast.showedToast("Value for ORG must be 16bit hex value with 0x prefix"));
    }

    @Test
    public void choosingAMnemonicReshapesTheLine() {
        Editor e = new Editor();
        // Each operand gets one field after the label and mnemonic fields: NOP has none, RL has a
        // fixed, disabled A, ADD has A plus a byte, SJMP has one rel, and CJNE has three ending in
        // rel.
        e.code("", "NOP");
        assertEquals(2, e.current().getChildCount());
        e.code("", "RL");
        assertEquals(3, e.current().getChildCount());
        assertEquals("A", e.field(0, 2).getText().toString());
        assertFalse(e.field(0, 2).isEnabled());
        e.code("", "ADD");
        assertEquals(4, e.current().getChildCount());
        assertFalse(e.field(0, 2).isEnabled());
        assertEquals("byte", e.field(0, 3).getHint().toString());
        e.code("", "SJMP");
        assertEquals(3, e.current().getChildCount());
        assertEquals("rel", e.field(0, 2).getHint().toString());
        e.code("", "CJNE");
        assertEquals(5, e.current().getChildCount());
        assertEquals("rel", e.field(0, 4).getHint().toString());
    }

    @Test
    public void doneChecksTheLineAndRecomputesTheAddressesBelow() {
        Editor e = new Editor();
        // An unknown mnemonic turns the mnemonic field red, and a reserved word used as a label,
        // such as P1, turns the label field red.
        e.code("", "MOVE").click(R.id.done);
        assertEquals(Color.RED, e.field(0, 1).getCurrentTextColor());
        assertEquals("Invalid mnemonic", ShadowToast.getTextOfLatestToast());
        e.code("P1", "NOP").click(R.id.done);
        assertEquals(Color.RED, e.field(0, 0).getCurrentTextColor());
        assertEquals("Reserved Key Word", ShadowToast.getTextOfLatestToast());

        e.program("MOV A,#12", "NOP", "NOP");
        e.field(0, 3).requestFocus();
        e.code("", "MOV", "DPTR", "#1234").click(R.id.done);
        assertEquals(Color.BLUE, e.field(0, 1).getCurrentTextColor());
        assertEquals(List.of("0x0000", "0x0003", "0x0004"), addresses(e));
    }

    @Test
    public void deleteRemovesTheCurrentLineAndRecomputesAddresses() {
        Editor e = new Editor().program("MOV A,#12", "NOP", "NOP");
        e.field(0, 3).requestFocus();
        e.click(R.id.delete);
        assertEquals(List.of("0x0000", "0x0001"), addresses(e));
        assertEquals(e.line(0), e.current());

        e = new Editor().program("ORG 0x0100", "MOV A,#12");
        // Deletes the MOV added last, which leaves only the ORG line; its adapter still offers ORG
        // first, so it is still a directive line.
        e.click(R.id.delete);
        assertEquals(1, addresses(e).size());
        assertEquals("ORG", ((AutoCompleteTextView) e.field(0, 1)).getAdapter().getItem(0));
    }

    @Test
    public void aRevisitedLineReshapedToSwapIsCheckedAndRestored() {
        Editor e = new Editor().program("NOP", "INC A");
        e.field(0, 1).requestFocus();
        e.code("", "SWAP");
        ShadowToast.reset();
        e.menu(R.id.action_check_error);
        assertEquals(0, ShadowToast.shownToastCount());
        // Saving and then building a new screen shows the fixed A operand of SWAP is stored and
        // restored along with the mnemonic.
        e.click(R.id.saveProg);

        Editor restored = new Editor(Robolectric.buildActivity(MainScreen.class).setup().get());
        assertEquals("SWAP", restored.field(0, 1).getText().toString());
        assertEquals("A", restored.field(0, 2).getText().toString());
        assertEquals("INC", restored.field(1, 1).getText().toString());
    }

    @Test
    public void aJumpLineChangedToAnAccumulatorOpPassesTheCheck() {
        Editor e = new Editor().program("LOOP: SJMP LOOP");
        // The check stays quiet although the line last held SJMP with a rel operand pointing to
        // its own label.
        e.code("LOOP", "ADD", "A", "#01");
        ShadowToast.reset();
        e.menu(R.id.action_check_error);
        assertEquals(0, ShadowToast.shownToastCount());

        e = new Editor().program("LOOP: SJMP LOOP");
        e.code("LOOP", "NOP");
        e.code("LOOP", "RL");
        ShadowToast.reset();
        e.menu(R.id.action_check_error);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aTappedLineOfAReopenedProgramIsTheOneDeleted() {
        new Editor().program("ORG 0x0100", "MAIN: MOV A,P1", "CPL A", "MOV P2,A", "SJMP MAIN", "END")
                .click(R.id.saveProg);
        Editor e = new Editor(Robolectric.buildActivity(MainScreen.class).setup().get());
        e.field(2, 1).requestFocus();
        e.click(R.id.delete);
        assertEquals("MOV", e.field(3, 1).getText().toString());
        assertEquals("END", e.field(5, 1).getText().toString());
        assertEquals(List.of("0x0100", "0x0102", "0x0104"), List.of(e.address(1), e.address(3), e.address(4)));
    }

    @Test
    public void checkErrorsHasThreePasses() {
        // Three cases follow: a label with no definition, an EQU name lookup, and code after END.
        // Once the LOOP label exists, the rel field returns to black.
        Editor e = new Editor().program("NOP", "SJMP LOOP");
        e.menu(R.id.action_check_error);
        assertEquals(Color.RED, e.field(1, 2).getCurrentTextColor());
        assertEquals("Value of LOOP is Invalid", ShadowToast.getTextOfLatestToast());
        e.field(0, 0).setText("LOOP");
        e.menu(R.id.action_check_error);
        assertEquals(Color.BLACK, e.field(1, 2).getCurrentTextColor());

        e = new Editor().program("CNT EQU 3F", "MOV A,#CNT", "MOV A,#XYZ");
        e.menu(R.id.action_check_error);
        assertEquals(Color.BLACK, e.field(1, 3).getCurrentTextColor());
        assertEquals(Color.RED, e.field(2, 3).getCurrentTextColor());
        assertEquals("Value of #XYZ not found", ShadowToast.getTextOfLatestToast());

        e = new Editor().program("NOP", "END", "NOP");
        e.menu(R.id.action_check_error);
        assertEquals(Color.RED, e.field(2, 1).getCurrentTextColor());
        assertEquals("Delete lines after END they are of no use", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkErrorsAcceptsJmpAndLowerCaseMovOfAWideEqu() {
        // Accepts a lower-case mov, a 16-bit EQU value used with DPTR, and a JMP with no operand.
        Editor e = new Editor().program("ADDR EQU 1234", "mov DPTR,#ADDR", "JMP");
        ShadowToast.reset();
        e.menu(R.id.action_check_error);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Color.BLACK, e.field(1, 3).getCurrentTextColor());
        assertEquals(Color.BLACK, e.field(2, 2).getCurrentTextColor());
    }

    @Test
    public void saveStoresProgramOneAndANewScreenRestoresIt() {
        Editor e = new Editor().program("LOOP: MOV A,#12", "SJMP LOOP");
        e.click(R.id.saveProg);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The first save stores the program under the title Write Pad Temp with rowid 1.
        assertEquals("Write Pad Temp", SavedFileManager.listFileMaps(e.main).get(0).get("title"));
        assertEquals("1", SavedFileManager.listFileMaps(e.main).get(0).get("rowid"));

        Editor restored = new Editor(Robolectric.buildActivity(MainScreen.class).setup().get());
        // Three children: the two restored lines plus the buttons row.
        assertEquals(3, restored.lines.getChildCount());
        assertEquals("LOOP", restored.field(0, 0).getText().toString());
        assertEquals("MOV", restored.field(0, 1).getText().toString());
        assertEquals("#12", restored.field(0, 3).getText().toString());
        assertEquals("SJMP", restored.field(1, 1).getText().toString());
        assertEquals("LOOP", restored.field(1, 2).getText().toString());
    }

    @Test
    public void saveAsNewProgramMakesItTheOpenOne() throws Exception {
        Editor e = new Editor().program("NOP").click(R.id.saveProg);
        e.menu(R.id.action_saveAsInternal);
        Editor.answer("Blink");
        Editor.waitFor(() -> ShadowToast.showedToast("Saved as Blink"));
        assertEquals("Saved as Blink", ShadowToast.getTextOfLatestToast());
        // Save as adds a new row and makes it the open file, so the open id moves away from 1.
        int open = SavedFileManager.getCurrentOpenFileId(e.main);
        assertNotEquals(1, open);
        assertTrue(SavedFileManager.listFileMaps(e.main).stream()
                .anyMatch(p -> p.get("title").equals("Blink") && p.get("rowid").equals(String.valueOf(open))));
    }

    @Test
    public void saveToTextWritesALinePerEditorLine() throws Exception {
        Editor e = new Editor().program("MOV A,#12", "LOOP: SJMP LOOP");
        e.menu(R.id.action_savetotext);
        Editor.answer("blink");
        File file = new File(Environment.getExternalStorageDirectory(), "8051 codes/blink.txt");
        Editor.waitFor(() -> text(file).endsWith("SJMP LOOP;\r\n"));
        // Each line ends in ";\r\n", and operands are joined by ", ". An unlabelled line starts
        // with its address, while a labelled line starts with its label.
        assertEquals("0x0000: MOV A, #12;\r\nLOOP: SJMP LOOP;\r\n", text(file));
    }

    @Test
    public void settingsStoreTheXtal() {
        Editor e = new Editor();
        e.menu(R.id.action_settings);
        Editor.answer("24");
        // The crystal value is stored as the string preference "XTAL freq".
        assertEquals("24", PreferenceStore.getStringPref(e.main, "XTAL freq", ""));
    }

    @Test
    public void backAsksToSaveAndExitOrExit() {
        Editor e = new Editor().program("NOP");
        e.main.onBackPressed();
        assertEquals("Are you sure want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The positive button saves and exits, which leaves one stored program; the negative
        // button, used next, exits without saving.
        Editor.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(e.main.isFinishing());
        assertEquals(1, SavedFileManager.listFileMaps(e.main).size());

        e = new Editor();
        e.main.onBackPressed();
        Editor.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(e.main.isFinishing());

        e = new Editor();
        e.menu(R.id.action_rate);
        Intent rate = shadowOf(e.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens a market link for this package's own id.
        assertEquals("market://details?id=com.BrasaLor.The_8051_Simulator", rate.getDataString());
        e.menu(R.id.action_upgrade);
        assertTrue(shadowOf(e.main).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        e.menu(R.id.action_exit);
        assertTrue(e.main.isFinishing());
    }

    @Test
    public void welcomeShowsOncePerVersion() {
        new Editor();
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.reset();
        // A second screen with the same versionCode shows no welcome; raising versionCode to 2
        // shows it again.
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void moreThanSixLinesNeedARewardedBalance() {
        Editor e = new Editor().program("NOP", "NOP", "NOP", "NOP", "NOP");
        // Five NOPs plus the buttons row make six children, and New line is refused with the limit
        // dialog instead of adding a line.
        e.click(R.id.newline);
        assertEquals(6, e.lines.getChildCount());
        assertEquals("Max Lines limit reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Editor.press(DialogInterface.BUTTON_POSITIVE);
        // Pressing the dialog's positive button reports that the video could not be loaded.
        assertEquals("Unable to load video, try again later", ShadowToast.getTextOfLatestToast());

        e.main.a(() -> 5);
        e.click(R.id.newline);
        assertEquals(7, e.lines.getChildCount());
    }

    @Test
    public void instructionSizes() {
        Editor e = new Editor();
        e.main.a(() -> 30);
        // Sizes in bytes run 1, 2, 3, 3, 3, 2, 1, 2, 3, 3, 2, 3, 1, 2, 1, 1, 2, 1, 2, 3, 2, 3, 1.
        // Summed in order, they give the addresses listed, for example 0x0014 + 3 for DJNZ R0 =
        // 0x0017.
        e.program("MOV A,R0", "MOV A,23", "MOV 23,#45", "MOV 23,24", "mov DPTR,#1234", "MOV C,P1.0",
                "MOV @R0,A", "ACALL 0x0100", "LCALL 0x0100", "CJNE A,#12,0x10", "DJNZ R0,0x10",
                "DJNZ 30,0x10", "SETB C", "SETB P1.2", "CLR A", "INC DPTR", "INC 30", "ADD A,R1",
                "ADD A,#05", "ANL 30,#01", "ORL C,P1.0", "JB P1.0,0x10", "JMP", "NOP");
        assertEquals(List.of("0x0000", "0x0001", "0x0003", "0x0006", "0x0009", "0x000C", "0x000E",
                "0x000F", "0x0011", "0x0014", "0x0017", "0x0019", "0x001C", "0x001D", "0x001F",
                "0x0020", "0x0021", "0x0023", "0x0024", "0x0026", "0x0029", "0x002B", "0x002E",
                "0x002F"), addresses(e));

        e = new Editor().program("ORG 0xFFFF", "NOP", "NOP");
        // The first NOP sits at 0xFFFF, so the next address would exceed 16 bits.
        assertEquals("Rom full!", e.address(2));
        e = new Editor().program("MOV R0,R1", "NOP");
        // MOV R0,R1 is not a valid form, so the line after it gets Invalid!! instead of an
        // address.
        assertEquals("Invalid!!", e.address(1));
    }
}
