/*
 * Drives MainScreen the way a user does in Robolectric tests. open installs an empty certificate
 * list and builds the screen, and the instance methods locate lines by their position among the
 * children of the lines layout. The buttons row always sits right below the line being edited,
 * which makes that line the current one. code types into the current line's fields, and program
 * turns source text into a run of button clicks and code calls. The static helpers answer and
 * press dialogs, and waitAndIdle and waitFor let background work finish and post its results to
 * the main looper.
 */
package com.BrasaLor.The_8051_Simulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives MainScreen as its user does, behind the certificate checks: the package gets the empty
 * certificate list a host without the author's key gives it.
 */
class Editor {
    final MainScreen main;
    final LinearLayout lines;

    Editor() {
        this(open());
    }

    Editor(MainScreen main) {
        this.main = main;
        this.lines = main.findViewById(R.id.lines);
    }

    static MainScreen open() {
        // Has to run before the activity is built, so the certificate list is in place when setup
        // drives the screen's lifecycle.
        installWithoutCertificates();
        return Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    /** The host's part: Robolectric gives the package no certificate list at all. */
    static void installWithoutCertificates() {
        installSignedWith();
    }

    static void installSignedWith(Signature... certificates) {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the signatures on the shadow package info. When called with no arguments, the
        // varargs array is empty, which gives the empty list that installWithoutCertificates
        // relies on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                certificates;
    }

    /** Lets java.util.Timer, AsyncTask and worker threads run, then runs what they posted. */
    static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, for 10 s at most, until the threads have brought about what the test looks for. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of a 10 ms sleep cap the wait at about 10 s. A timeout returns silently, so
        // the caller must assert the outcome itself.
        for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
            waitAndIdle(10);
        }
    }

    LinearLayout line(int index) {
        return (LinearLayout) lines.getChildAt(index);
    }

    LinearLayout current() {
        return line(lines.indexOfChild(main.findViewById(R.id.buttons)) - 1);
    }

    EditText field(int line, int column) {
        return (EditText) line(line).getChildAt(column);
    }

    /**
     * A line's address is shown as the hint of its first field, not as its text.
     */
    String address(int line) {
        return field(line, 0).getHint().toString();
    }

    Editor click(int id) {
        main.findViewById(id).performClick();
        return this;
    }

    void menu(int id) {
        shadowOf(main).clickMenuItem(id);
    }

    /**
     * Taps each field of a code or directive line and types into it; after the mnemonic or
     * directive the keyboard's Done lets the line reshape.
     */
    Editor code(String label, String mnemonic, String... operands) {
        type(0, label);
        type(1, mnemonic);
        ((AutoCompleteTextView) current().getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        for (int i = 0; i < operands.length; i++) {
            type(2 + i, operands[i]);
        }
        return this;
    }

    private void type(int column, String text) {
        EditText field = (EditText) current().getChildAt(column);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Writes a program a line at a time, "LABEL: MNEMONIC op1,op2", "NAME EQU 3F", "ORG 0x0100" or
     * "END", adding each next line with New line or Directive.
     */
    Editor program(String... source) {
        // The screen opens with a code line, so a program that starts with a directive removes
        // that line first and then adds every line, the first included, with a button.
        if (isDirective(source[0])) {
            click(R.id.delete);
        }
        for (int n = 0; n < source.length; n++) {
            if (n > 0 || isDirective(source[0])) {
                click(isDirective(source[n]) ? R.id.adddirective : R.id.newline);
            }
            String text = source[n];
            String label = "";
            if (text.contains(":")) {
                label = text.substring(0, text.indexOf(':')).trim();
                text = text.substring(text.indexOf(':') + 1).trim();
            }
            // Splitting into at most three words lets "CNT EQU 3F" yield name, EQU and value; for
            // code lines only the first word is used as the mnemonic.
            String[] words = text.split(" ", 3);
            if (words.length > 1 && words[1].equals("EQU")) {
                code(words[0], "EQU", words[2]);
            } else if (isDirective(text)) {
                code(label, words[0], words.length > 1 ? words[1] : "");
            } else {
                // Everything after the first space is split on commas, so "MOV A,#12" gives the
                // operands A and #12.
                code(label, words[0], text.contains(" ") ? text.substring(text.indexOf(' ') + 1).split(",") : new String[0]);
            }
        }
        return this;
    }

    private static boolean isDirective(String text) {
        // Looks at the text as given, so a labelled line such as "X: ORG ..." is not treated as a
        // directive.
        return text.startsWith("ORG") || text.startsWith("END") || text.contains(" EQU ");
    }

    /** Types into the latest dialog's text field and presses its Enter button. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs whatever the listener posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
