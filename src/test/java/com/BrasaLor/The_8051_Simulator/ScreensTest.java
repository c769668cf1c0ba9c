/*
 * Exercises the app's secondary screens under Robolectric. Each test asks an Editor wrapped around
 * a MainScreen to pick a menu item, checks which Activity class the resulting intent names, then
 * builds that Activity from the same intent and inspects its views. The saved-program tests first
 * create two programs with twoPrograms and share saved-file storage. In that storage program 1,
 * listed as "Write Pad Temp", is a system temporary file that refuses delete and rename.
 */
package com.BrasaLor.The_8051_Simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.BrasaLor.The_8051_Simulator.storage.SavedFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Opens the screen that a MainScreen menu item starts. */
    private static <T extends Activity> T openFromMenu(Editor e, int item, Class<T> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees
        // only starts made after the previous one.
        e.menu(item);
        Intent started = shadowOf(e.main).getNextStartedActivity();
        // Comparing class names fails at once if the menu item opened a different screen, before
        // building a wrong Activity.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building from the captured intent hands the screen the same extras MainScreen sent;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Program 1 holds MOV A,#12; program 2, "Blink", holds NOP and is the open one. */
    private static void twoPrograms(Editor e) throws Exception {
        e.program("MOV A,#12").click(R.id.saveProg);
        e.code("", "NOP");
        e.menu(R.id.action_saveAsInternal);
        // The name goes into the dialog that save-as opens, and the wait holds until the
        // confirming toast, so lists read afterwards include Blink.
        Editor.answer("Blink");
        Editor.waitFor(() -> ShadowToast.showedToast("Saved as Blink"));
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getItemAtPosition returns Object; each row here is a Map whose "title" entry is the
            // shown name.
            titles.add(((Map<?, ?>) list.getItemAtPosition(i)).get("title").toString());
        }
        return titles;
    }

    @Test
    public void savedProgramsListsAndOpens() throws Exception {
        Editor.installWithoutCertificates();
        // The controller is kept, not just the Activity, because MainScreen is paused and resumed
        // later to make it restart.
        ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
        Editor e = new Editor(main.get());
        SavedPrograms none = openFromMenu(e, R.id.action_openSavedFiles, SavedPrograms.class);
        // With only the temporary program present, the modify item must leave the screen open
        // rather than finish it.
        shadowOf(none).clickMenuItem(R.id.action_modify_internal);
        assertFalse(none.isFinishing());
        twoPrograms(e);

        SavedPrograms saved = openFromMenu(e, R.id.action_openSavedFiles, SavedPrograms.class);
        ListView list = saved.findViewById(R.id.savedProgramsList);
        assertEquals(List.of("Write Pad Temp", "Blink"), titles(list));
        // Row 1, Blink, is checked because it is the open program.
        assertEquals(1, list.getCheckedItemPosition());

        // Selecting row 0 and then modifying finishes SavedPrograms so that MainScreen can load
        // program 1.
        shadowOf(list).performItemClick(0);
        shadowOf(saved).clickMenuItem(R.id.action_modify_internal);
        assertTrue(saved.isFinishing());
        // MainScreen reacts on resume by finishing and starting itself again; the test follows
        // that restart intent into a fresh Editor.
        main.pause().resume();
        assertTrue(e.main.isFinishing());
        Intent restart = shadowOf(e.main).getNextStartedActivity();
        Editor reopened = new Editor(Robolectric.buildActivity(MainScreen.class, restart).setup().get());
        // The mnemonic MOV in row 0, column 1 shows program 1's MOV A,#12 was loaded rather than
        // Blink's NOP.
        assertEquals("MOV", reopened.field(0, 1).getText().toString());
    }

    @Test
    public void savedProgramsDeleteAndRenameSpareProgramOne() throws Exception {
        Editor e = new Editor();
        twoPrograms(e);
        SavedPrograms saved = openFromMenu(e, R.id.action_openSavedFiles, SavedPrograms.class);
        ListView list = saved.findViewById(R.id.savedProgramsList);

        // Rename acts on the checked row, Blink, so only that title changes.
        shadowOf(saved).clickMenuItem(R.id.action_rename_internal);
        Editor.answer("Blinky");
        assertEquals(List.of("Write Pad Temp", "Blinky"), titles(list));

        shadowOf(saved).clickMenuItem(R.id.action_delete_internal);
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After the confirmed delete, the open-file id falls back to 1 and the check moves to row
        // 0, the only row left.
        Editor.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Write Pad Temp"), titles(list));
        assertEquals(1, SavedFileManager.getCurrentOpenFileId(saved));
        assertEquals(0, list.getCheckedItemPosition());

        // Program 1 is now checked; delete and rename both answer with a toast and leave the list
        // as it was.
        shadowOf(saved).clickMenuItem(R.id.action_delete_internal);
        Editor.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Its a system temporary file, cannot be deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(saved).clickMenuItem(R.id.action_rename_internal);
        assertEquals("Its a system temporary file, cannot be renamed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Write Pad Temp"), titles(list));
    }

    @Test
    public void helpShowsItsTopicsAndLinks() {
        Help help = openFromMenu(new Editor(), R.id.action_help, Help.class);
        ExpandableListView topics = help.findViewById(R.id.helpparent);
        ExpandableListAdapter adapter = topics.getExpandableListAdapter();
        assertEquals(10, adapter.getGroupCount());
        assertEquals("IMP Notes", adapter.getGroup(0));
        assertEquals("Instruction Set", adapter.getGroup(2));
        assertEquals("Reference & Support", adapter.getGroup(9));
        // Group 2 has 44 children, indices 0 to 43, and the last one, XRL, confirms the list's
        // full length.
        assertEquals(44, adapter.getChildrenCount(2));
        assertEquals("XRL", adapter.getChild(2, 43));
        // A null convertView makes the adapter inflate a new view for group 1's first child.
        TextView example = (TextView) adapter.getChildView(1, 0, false, null, topics);
        assertTrue(example.getText().toString().startsWith("0x0000: MOV A, #12"));

        topics.expandGroup(9);
        // Flat positions count visible rows: groups 0 to 8 are collapsed and take positions 0 to
        // 8, and group 9's header takes 9. So 10 is its first child and 11 its second.
        topics.performItemClick(null, 10, 0);
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.atmel.in/Images/doc0509.pdf", link.getDataString());
        topics.performItemClick(null, 11, 0);
        // The mail intent arrives wrapped in a chooser and is unwrapped from EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        About about = openFromMenu(new Editor(), R.id.action_about, About.class);
        // innerText gathers the text of every view under the decor view, so the name passes
        // wherever the layout places it.
        assertTrue(shadowOf(about.getWindow().getDecorView()).innerText().contains("8051 Simulator"));
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
