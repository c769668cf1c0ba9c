/*
 * Edits an 8051 assembly program line by line: each program line is a horizontal LinearLayout of
 * EditTexts inside linesContainer, and one row of buttons, buttonRow, is kept directly after
 * whichever line is current. Choosing a mnemonic reshapes the current line's operand fields. Each
 * code line's label hint holds its address, computed from the nearest code line above plus that
 * instruction's byte size, with ORG directives setting the count directly. Adding, deleting,
 * finishing or leaving a line validates it and then recomputes the addresses below in
 * top-to-bottom order, because each address depends on the one just refreshed above it. Before a
 * run, checkProgram builds label and EQU tables and checks operands; CompileTask then stores each
 * code line with operands resolved through those tables and opens Run. Programs are saved through
 * SavedFileManager or written to a text file on a worker thread, and CompileBalance decides
 * whether a new line may be added.
 */
package com.BrasaLor.The_8051_Simulator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BrasaLor.The_8051_Simulator.storage.CompileBalance;
import com.BrasaLor.The_8051_Simulator.storage.SavedFileManager;
import com.BrasaLor.The_8051_Simulator.storage.UserCodeDao;
import com.BrasaLor.The_8051_Simulator.storage.UserCodeOpenHelper.UserCodeLine;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;
import com.google.android.gms.ads.i;
import com.google.android.gms.ads.k;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class MainScreen extends android.support.v7.app.AppCompatActivity implements View.OnClickListener,
        com.google.android.gms.ads.d.c {

    /**
     * An alias of the activity, so anonymous listeners and dialogs can pass a Context without
     * writing MainScreen.this.
     */
    Context context = this;
    /**
     * Static, so it starts false and becomes true only when the callback in verifySignature gets
     * the expected response; any other response sets it false and finishes the activity.
     */
    public static boolean validated = false;
    /**
     * Id of the program loaded in the editor, as reported by SavedFileManager; saveProgram treats
     * 1 specially, and onResume restarts the activity when the stored id no longer equals this
     * one.
     */
    int currentFileId = 0;
    public static String expectedSignature = "";
    /**
     * The label, operand and mnemonic references below point into the current code line, and the
     * directive references into the current directive line; setActiveLine rebinds them whenever
     * another line becomes current, so a reference kept across a change of line still points at
     * the old line.
     */
    private EditText labelInput;
    private EditText operand1Input;
    private EditText operand2Input;
    private EditText operand3Input;
    private EditText directiveLabel;
    private EditText directiveOperand;
    private AutoCompleteTextView mnemonicInput;
    private AutoCompleteTextView directiveMnemonic;
    /**
     * The row being edited; the child-count checks read it, and it is validated before another
     * line is added or focus moves away.
     */
    private LinearLayout currentLine;
    /**
     * Moved by setActiveLine to sit right after the current line; loops over linesContainer skip
     * it by identity, and new lines are inserted at its index, so they land right after the
     * current line.
     */
    private LinearLayout buttonRow;
    /**
     * Vertical container whose children are the program lines in order plus buttonRow; a line's
     * position here is its position in the program.
     */
    private LinearLayout linesContainer;
    /**
     * Read by the text-save thread when it runs, so it has to be set before saveThread.start().
     */
    private String fileName;
    /**
     * Last address read from a previous line's label hint inside computeAddress.
     */
    private String currentAddress;
    /**
     * Incremented before each inflated line receives it as its view id; onCreate starts it at 1,
     * so the first added line gets id 2.
     */
    private int lineIdCounter;
    /**
     * Shared by saveToTextFile and runProgram; each one replaces it with a new dialog, and the
     * save thread, savedNotifier and CompileTask all update whichever dialog is stored here at
     * that moment.
     */
    private ProgressDialog progressDialog;
    private Thread saveThread;
    /**
     * Parallel lists rebuilt by checkProgram: labelNames[i] and labelValues[i] pair a label with
     * its address hint, equNames[i] and equValues[i] pair an EQU name with its operand text;
     * checkAddressOperands, checkRelTargets and resolveOperand look names up by index.
     */
    private ArrayList<String> labelNames;
    private ArrayList<String> equNames;
    private ArrayList<String> labelValues;
    private ArrayList<String> equValues;
    /**
     * Created in onCreate and used only by verifySignature.
     */
    private Encryptor updateChecker;
    /**
     * The reward ad
     */
    private com.google.android.gms.ads.d.b rewardedAd;
    /**
     * Requests for it go through loadFullScreenAd, and its b() call happens only in
     * showInterstitialIfReady.
     */
    private h fullScreenAd;
    /**
     * The banner ad
     */
    NativeExpressAdView bannerAd;
    /**
     * The complete mnemonic set: autocomplete suggestions and the names isMnemonic accepts. The
     * lists below classify these names, and updateLineFields tests them in the order
     * singleByteOps, addrMnemonics, bitOrDirectOps, falling back to three operand fields; of the
     * names here only CJNE reaches that fallback.
     */
    private String mnemonics[] = {
            "ACALL", "ADD", "ADDC", "AJMP", "ANL", "CJNE", "CLR", "CPL", "DA", "DEC", "DIV", "DJNZ", "INC", "JB",
            "JBC", "JC", "JMP", "JNB", "JNC", "JNZ", "JZ", "LCALL", "LJMP", "MOV", "MOVC", "MOVX", "MUL", "NOP", "ORL",
            "POP", "PUSH", "RET", "RETI", "RL", "RLC", "RR", "RRC", "SETB", "SJMP", "SUBB", "SWAP", "XCH", "XCHD", "XRL"};
    /**
     * Mnemonics with no operand fields: updateLineFields strips the line to label and mnemonic,
     * and computeNextAddress sizes them at one byte.
     */
    private String singleByteOps[] = {"NOP", "RET", "RETI",};
    /**
     * Mnemonics whose single operand is fixed; defaultOperand maps each by position to the text
     * placed in the disabled first operand field, so index 1, DIV, gives AB.
     */
    private String singleAccOps[] = {"DA", "DIV", "MUL", "RL", "RLC", "RR", "RRC", "SWAP", "JMP",};
    /**
     * Mnemonics given exactly one operand field. The first 16 entries line up by index with
     * operandHints; the last nine are all in singleAccOps, whose operand is filled in instead, so
     * no hint is looked up past index 15.
     */
    private String addrMnemonics[] = {
            "ACALL", "AJMP", "CLR", "CPL", "DEC", "INC", "JC", "JNC", "JNZ", "JZ", "LCALL", "LJMP", "POP", "PUSH",
            "SETB", "SJMP", "DA", "DIV", "MUL", "RL", "RLC", "RR", "RRC", "SWAP", "JMP",};
    /**
     * Hint per addrMnemonics index, so index 10, LCALL, gives addr16. checkAddressOperands picks
     * fields by the hints rel, addr11 and addr16, and computeNextAddress uses these entries
     * through hintFor to choose the operand check.
     */
    private String operandHints[] = {
            "addr11", "addr11", "Acc/Bit", "Acc/Bit", "byte", "byte/DPTR", "rel", "rel",
            "rel", "rel", "addr16", "addr16", "direct", "direct", "bit", "rel"
    };
    /**
     * Mnemonics given two operand fields. The first nine line up with destHints and srcHints; the
     * last six are exactly indirectOps, which take their source hint from indirectHints instead.
     */
    private String bitOrDirectOps[] = {
            "ANL", "DJNZ", "JB", "JBC", "JNB", "MOV", "MOVX", "ORL", "XRL",
            "ADD", "ADDC", "MOVC", "SUBB", "XCH", "XCHD"
    };
    /**
     * Destination hints for the first nine bitOrDirectOps entries, paired by index with srcHints;
     * index 2, JB, gives bit and rel.
     */
    private String destHints[] = {"dest", "byte", "bit", "bit", "bit", "dest", "dest", "dest", "dest"};
    private String srcHints[] = {"src", "rel", "rel", "rel", "rel", "src", "src", "src", "src"};
    private String indirectOps[] = {"ADD", "ADDC", "MOVC", "SUBB", "XCH", "XCHD",};
    /**
     * Source hint for each indirectOps entry at the same index.
     */
    private String indirectHints[] = {"byte", "byte", "@A+base", "byte", "byte", "@Ri"};
    /**
     * Directive names used for autocomplete and by isDirective.
     */
    private String directives[] = {"ORG", "EQU", "END"};
    private String implicitOps[] = {
            "DA", "DIV", "JMP", "MOVC", "MUL", "NOP", "RET", "RETI", "RL", "RLC",
            "RR", "RRC", "SWAP", "XCHD"
    };
    /**
     * Mnemonics sized at two bytes once their single operand passes the check named by its
     * operandHints entry.
     */
    private String relOrAddrOps[] = {"ACALL", "AJMP", "JC", "JNC", "JNZ", "JZ", "POP", "PUSH", "SJMP"};
    /**
     * Mnemonics sized at three bytes when their operands pass the checks in computeNextAddress.
     */
    private String threeByteOps[] = {"CJNE", "JB", "JBC", "JNB", "LCALL", "LJMP",};
    /**
     * Register names accepted as direct addresses by isDirectAddress and refused as labels and as
     * addr11, addr16 or rel operands.
     */
    private String sfrNames[] = {
            "B", "PSW", "IP", "P3", "IE", "P2", "SCON", "SBUF",
            "P1", "TCON", "TMOD", "TL0", "TL1", "TH0", "TH1", "P0", "SP", "DPL", "DPH", "PCON"
    };
    /**
     * Prefixes isBitNotation accepts before a dot and an octal bit number, as in P1.3.
     */
    private String bitAddressableRegs[] = {"P0", "P1", "P2", "P3", "TCON", "SCON", "IP", "IE", "PSW", "A", "B"};
    /**
     * Set after a successful check from the Run menu item; CompileTask opens Run only while it is
     * true and clears it afterwards.
     */
    private Boolean runRequested = false;

    /**
     * Posted to the UI thread once the text file is flushed and closed; the dialog stays open
     * until its OK button is pressed.
     */
    private Runnable savedNotifier = new Runnable() {

        public void run() {
            progressDialog.setMessage("Saved");

        }
    };

    /**
     * The child-count tests read currentLine only. A full code line has five children (label,
     * mnemonic, three operands); two, three or four children mean updateLineFields has removed
     * operand fields.
     */
    private boolean hasTwoFields() {
        if (currentLine.getChildCount() == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A direct byte address is exactly two hex digits without a prefix, such as 30, or an SFR name
     * such as PSW; a bare A does not match.
     */
    private boolean isDirectAddress(String sequence) {
        if ((sequence.length() == 2 && isHexValue(sequence)) || isSfrName(sequence)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasThreeFields() {
        if (currentLine.getChildCount() == 3) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isThreeByteOp(String st) {
        boolean b = false;
        for (int i = 0; i < threeByteOps.length; i++) {
            if (st.equalsIgnoreCase(threeByteOps[i])) {
                b = true;
                break;
            }
        }
        return b;
    }

    private boolean hasFourFields() {
        if (currentLine.getChildCount() == 4) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isRelOrAddrOp(String st) {
        boolean b = false;
        for (int i = 0; i < relOrAddrOps.length; i++) {
            if (st.equalsIgnoreCase(relOrAddrOps[i])) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Reads the id SavedFileManager currently holds for the open program.
     */
    private void loadCurrentFileId() {
        currentFileId = SavedFileManager.getCurrentOpenFileId(this);
    }

    private boolean isImplicitOp(String st) {
        boolean b = false;
        for (int i = 0; i < implicitOps.length; i++) {
            if (st.equalsIgnoreCase(implicitOps[i])) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Builds a request with c_2.a and hands it to fullScreenAd; the listener set in onCreate calls
     * this again from its a() callback.
     */
    private void loadFullScreenAd() {
        c_2.a adRequestBuilder = new c_2.a();
        fullScreenAd.a(adRequestBuilder.a());
    }

    /**
     * True when the whole string parses as a base-16 long; an empty string or a non-hex character,
     * as in 3G, gives false.
     */
    private boolean isHexValue(String sequence) {
        boolean b = false;
        try {
            Long.parseLong(sequence, 16);
            b = true;
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Uses the unit id from resources; showRewardPrompt calls this again when rewardedAd.a()
     * reports false.
     */
    private void loadRewardedAd() {
        c_2 adRequest = new c_2.a().a();
        rewardedAd.a(getString(R.string.rewarded_ad), adRequest);
    }

    /**
     * The visibility check stops repeat calls from sending a new request while the banner is
     * already visible; deleteLine calls this on every delete from six children or fewer.
     */
    private void showBannerAd() {
        if (findViewById(R.id.adView1).getVisibility() != View.VISIBLE) {
            findViewById(R.id.adView1).setVisibility(View.VISIBLE);
            c_2 adRequest = new c_2.a().a();
            bannerAd.a(adRequest);
        }
    }

    /**
     * Called by addCodeLine once the container holds more than four children and after a reward;
     * GONE also gives up the view's layout space.
     */
    private void hideBannerAd() {
        bannerAd.c();
        findViewById(R.id.adView1).setVisibility(View.GONE);
    }

    /**
     * The stored validation flag, false when absent, is passed on to Run through setRunFlag.
     */
    private void loadValidationStatus() {
        String keyPref = getString(R.string.pref_apk_validation_status);
        setRunFlag(PreferenceStore.getBooleanPref(context, keyPref, false));
    }

    /**
     * Each signature of this package is passed as its character string to
     * updateChecker.encryptAsync, and the callback compares the response with a fixed expected
     * string. A match sets validated; a mismatch, an error callback or missing package info
     * finishes the activity.
     */
    private void verifySignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                String value = signature.toCharsString();
                updateChecker.encryptAsync(value, new Encryptor.EncryptionCallback() {
                    public void onSuccess(String response) {
                        if (response.equals("2bUrWWQFt6aAok8XiGWxYWe4ND3ij880nDekzTfZEr9iCbZEBYLK2SeiYtZKeK9NERWJZWSQH20o\nlbYKQKLNyH6wrv5wbQ/sgy/JozsI/lZSFwAnAC0BPEEiCPRMD/x4hPjD/0jFDYOBkpBWBuuFc2ai\n9SrcMO85gMJ1rqd5golDPjGTnCOavhjP4QTrKmQTVwlCaWMtxjl4pNR44PSCKQk25q/4Oj0DuGpG\nspug+YZwxr+Fo44aDeYmCkTJpcE+dQdv7aR4v5OjoTgBxp83R00WlNhZqJe0vQmTHEzr2vTe0LS7\nDKoCBFidG3erGua2bhkHIqPSgTJ23gf6DY2k0CGALq5oi6Rm3tzn/dr93NgOdc5maa4Wi/Qc23Bj\nD2uTJwxfQLLy7RG6AqWm9DuHdCiIcG/WZrBk+BbSpVmpJzmksIEKSl9y0SI98xMd9IIm1BMHetZS\nLm8KWVzPvxXZ8NzgIqSF7t/lpe+6vNod8Az3xFfgHpyRnO5i073m6RBGKJ3QhcY5G9UJmuAGf5Y6\nRujXkB2hd0VN7qCTf6pAqRfP+32D7WiGgdLYNdzRWePfDsTZTwVjKvFrhwJYnD/e6UsGmSC1VPWy\nte2Lc+IXkO0GVaqIiLJqBS3XZeV3LcFIdTGVHCba0AHog8B4r2tADqRJX7iJtNKC4ioidG1+21Z+\nZTJ8UFgJORyJ8V0QsIa+Sn4Ej/RozlseOUESQYvN0xr+YyXt3ok5MHbTYFOTtoNWqo7Q3fmGnJ7k\nt+7TaFKZod18xPOL1kQGw8vI3cPc9cD6b5jLfHsTsF5n1+lmtX61yVwrMyJngNeutMW3g7phlwgC\n0FJAguxSqBt2ACYZzFeovodrggTCz3MqQwgg5RV1E/8cTMqnbZLizclA//a/2SUp58vj0YvWrGJo\nS+9OYOejSwCbD5kkyInZ5ddID5OCuJI6EF1Hsfe83p4BkwTFjG1ANIGNnQI2oEj3G6HuHJLBTGbh\nUWaWflE1zKYGg+IUrIyqv7vbuQ0AuZEB6Uq5DT5ZZ0E+ygAUrQbvXp+T1/JwWS+CWksLQhUA5dRP\nnSvCefhUt70IN67du0Ef/ZzCS9S7e36gujCEcc94RjCVrh3ofhKME/dLqSAfw8yccsLuWy5eNZxj\nY+BN2NGEykBKF4H60hXBGUReD3uMkAbNdcZMCivncq79ubXO4IyX8KGX9FNLGiT8CGhfKplSukhE\ni/X+GFlxap5u67+OA04geGi/0sufkZmY3+WTtmY4Ou/5MHfBDIpuvhrF27Iatpl6VCGIplYwnMif\n1L5P2ukwLtgNpnO87hzZ8SmaBOMVKi88dME3ClYh5Mm1yo+P/hiH/wlU0gvrj89YuTaumNXhzZYG\nydO9n4/ovUFyH2pDWL/TpJrT+XtyraueWx9ODxCDg76mzFLkkUkVdcCLSWAuSgJqleWH5IJtZji/\nWy179/at+c/GBu970Vrza2xiq9zgXqGvqDfRLnUS2L6jnlE7ICiIBM4VWDWXdQXWPGwmh0OLiMN5\nYqfa2ENVU8W6ZU23FGkCS3+z5Xu2DSoln+yQFPt6w7KbVg+rvRtndbh3KHi7QqigOvGIDHC+69Hz\nzDARE9H5Hcv3c1Id69CrnYKJarlxAmysYZvnI7yTRNFE9ChQzK6yR34NmAguwkbDdtyl0RlPA/af\nBxjhlXG/OJBwOSQUOPVQgZJlVRXsisg7jwzlVIwBtciRSeRi6IH0lmgeL7sqh1X7n1G06uVRBVOm\nsDcwrYjCXzdA+Mco6n711bmEmU/roiKH7I6NbOaYE405uE+UxUci3ZqVFJO2kKzba1OyhFFK9G4O\n9GNccTZmBS1GuSn4TOM8+5DblWeBmfNolLY1gxQOykuMBG0nu0fBR4tWdQ20nEL5xOcqDa0u/SCt\nQn/s/A7rDL3e4CtZzTYCh15IWzbx24cu16wnZmrKHv+gtE2ocgKcsQbIf50rvs5234hQwLk/kjBr\n5SfseCb3CVO3j8NRGCJVXZw/9N505LBPC40kP4qWzRiMmoMVyFyJbgMxA6MHYQ1YJCHIg3u25NTl\nL3K7WQMPaLkeEI/I5+wH87Tm/47Jkla9OGmEMAm8K9xNmPL0qDogkLPcxW1j9qckR/I/F3c7TXZ7\nnHELrV9oSttX3VkzmDOtf22qPS8b7yWDQ+yt2snMVV5hOkHTHsaT9gheo17cALRf6zwCw6CpS4bC\n4OLjFXfwYzVo9/0=\n")) {
                            validated = true;
                        } else {
                            validated = false;
                            finish();
                        }
                    }

                    public void onError(Exception ex) {
                        finish();
                    }
                }, context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            finish();
        }
    }

    /**
     * Program id 1 is saved under the fixed name Write Pad Temp; any other id is saved under its
     * own id with null for the name. Both saves run on the calling thread.
     */
    private void saveProgram() {
        if (currentFileId == 1) {
            SavedFileManager.saveLayout(this, "Write Pad Temp", linesContainer, 1);
        } else {
            SavedFileManager.saveLayout(this, null, linesContainer, currentFileId);
        }
    }

    /**
     * The save runs on a worker thread. Dismissing the dialog and reloading currentFileId happen
     * on the main thread, so later saves use the new program's id.
     */
    private void showSaveAsDialog() {
        DialogHelper.InputCallback callback = new DialogHelper.InputCallback() {
            @Override
            public void onInput(final String name) {
                // save to internal storage
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage("Please wait");
                dialog.setTitle("Saving to internal");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SavedFileManager.saveLayout(MainScreen.this, name, linesContainer, 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(MainScreen.this,
                                        "Saved as " + name, Toast.LENGTH_SHORT).show();
                                loadCurrentFileId();
                            }
                        });
                    }
                }).start();
            }
        };
        DialogHelper.showInputDialog(this,
                "Save as new program",
                "Enter a name", callback);
    }


    /**
     * Builds the tag compared with the stored prevVersion in onCreate: a versionCode of 12 gives
     * version12.
     */
    public static String buildVersionTag(Context context) throws PackageManager.NameNotFoundException {
        int version = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionCode;
        return "version" + String.valueOf(version);
    }

    /**
     * Without force, the current time in milliseconds must be even, so about half of the calls go
     * on to test fullScreenAd.a() and call b(); the text-save OK button passes true and the save
     * button false.
     */
    private void showInterstitialIfReady(boolean force) {
        if (force || System.currentTimeMillis() % 2 == 0) {
            if (fullScreenAd.a()) {
                fullScreenAd.b();
            }
        }
    }

    /**
     * Writes the flag into Run's static field aB by reflection: setAccessible lets a private field
     * be written, the object argument is ignored for a static field, and any failure, such as no
     * field by that name, is swallowed.
     */
    private void setRunFlag(boolean result) {
        try {
            Field field = Run.class.getDeclaredField("aB");
            field.setAccessible(true);
            field.set(Run.class, result);
        } catch (Exception ex) {

        }
    }

    /**
     * Pads with zeros and keeps the last four hex digits: 26 gives 1a, then 00001a, then 0x001a.
     * Anything past 0xffff returns Rom full!, which has no 0x prefix, so computeAddress passes it
     * down unchanged to every line below.
     */
    private String formatAddress(int in) {
        String address = "";
        if (in > 0xffff) {
            address = "Rom full!";
        } else {
            address = Integer.toHexString(in);
            address = "0x" + ("0000" + address).substring(address.length());
        }
        return address;
    }

    /**
     * Type 1 sets a single-operand hint from operandHints; type 2 sets destination and source
     * hints from destHints and srcHints, or only the source hint from indirectHints when
     * isIndirect is true. Names missing from the searched list fall back to index 0.
     */
    private void updateOperandHints(String s, int type, boolean isIndirect) {
        if (type == 1) {
            int index = 0;
            for (index = 0; index < addrMnemonics.length; index++) {
                if (s.equalsIgnoreCase(addrMnemonics[index])) {
                    break;
                }
            }
            // unknown mnemonics fall back to the first entry
            if (index == addrMnemonics.length) {
                index = 0;
            }
            operand1Input.setHint(operandHints[index]);
        }
        int index = 0;
        String destHint = "";
        if (type == 2 && !isIndirect) {
            for (index = 0; index < bitOrDirectOps.length; index++) {
                if (s.equalsIgnoreCase(bitOrDirectOps[index])) {
                    break;
                }
            }
            if (index == bitOrDirectOps.length) {
                index = 0;
            }
            destHint = destHints[index];
            operand1Input.setHint(destHint);
            operand2Input.setHint(srcHints[index]);

        }
        if (type == 2 && isIndirect) {
            for (index = 0; index < indirectOps.length; index++) {
                if (s.equalsIgnoreCase(indirectOps[index])) {
                    break;
                }
            }
            if (index == indirectOps.length) {
                index = 0;
            }
            operand2Input.setHint(indirectHints[index]);
        }
    }

    private boolean isOperand(String value) {
        if (isRegister(value) || isDirectAddress(value)
                || isIndirectRegister(value) || isHexImmediate8(value) || isHexImmediate16(value) || isBitAddress(value)
                || value.equalsIgnoreCase("a") || value.equalsIgnoreCase("c") || value.equalsIgnoreCase("DPTR") || value.equalsIgnoreCase("@A+DPTR")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the operandHints entry at the mnemonic's addrMnemonics index, or an empty string for
     * a name not in that list.
     */
    private String hintFor(String mnemonic) {
        String result = "";
        for (int i = 0; i < addrMnemonics.length; i++) {
            if (mnemonic.equalsIgnoreCase(addrMnemonics[i])) {
                result = operandHints[i];
                break;
            }
        }
        return result;
    }

    /**
     * Tells the two line layouts apart by the hint of child 1: Directive marks a directive line
     * and mnemonic a code line; any other hint shows a toast and counts as a code line. Callers
     * skip buttonRow first, and a null line throws here.
     */
    private boolean isCodeLine(LinearLayout line) {
        boolean result = false;
        EditText view = (EditText) line.getChildAt(1);
        if (view.getHint().toString().equalsIgnoreCase("Directive")) {
            result = false;
        } else if (view.getHint().toString().equalsIgnoreCase("mnemonic")) {
            result = true;
        } else {
            Toast.makeText(this, "Unexpected error restart Application", Toast.LENGTH_SHORT).show();
            result = true;
        }
        return result;
    }

    /**
     * Case-insensitive match against sfrNames.
     */
    private boolean isSfrName(String value) {
        boolean result = false;
        for (int i = 0; i < sfrNames.length; i++) {
            if (value.equalsIgnoreCase(sfrNames[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * # followed by exactly four hex digits, such as #1234.
     */
    private boolean isHexImmediate16(String value) {
        return value.startsWith("#") && value.length() == 5 && isHexValue(value.substring(1));
    }

    /**
     * # followed by exactly two hex digits, such as #3F.
     */
    private boolean isHexImmediate8(String value) {
        return value.startsWith("#") && value.length() == 3 && isHexValue(value.substring(1));
    }

    /**
     * 0x followed by exactly four hex digits, such as 0x1234; every other input, SFR names
     * included, gives false.
     */
    private boolean isHexAddr16(String value) {
        boolean result = false;
        if (value.startsWith("0x") && value.length() == 6 && isHexValue(value.substring(2))) {
            result = true;
        } else if (!value.startsWith("0x") && isSfrName(value)) {
            result = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Numeric addr11 form: 0x0, one octal digit, then two hex digits, so 0x07FF passes and 0x08FF
     * fails on the 8, covering 0x0000 to 0x07FF. Every other input gives false.
     */
    private boolean isAddr11(String value) {
        boolean result = false;
        if (value.startsWith("0x0") && value.length() == 6) {
            try {
                Long.parseLong(value.substring(3, 4), 8);
            } catch (Exception e) {
                return result;
            }
            if (isHexValue(value.substring(4))) {
                result = true;
            }
        } else if (!value.startsWith("0x") && isSfrName(value)) {
            result = false;
        }
        return result;
    }

    /**
     * 0x followed by exactly two hex digits, such as 0x3A.
     */
    private boolean isHexAddr8(String value) {
        boolean result = false;
        if (value.startsWith("0x") && value.length() == 4 && isHexValue(value.substring(2))) {
            result = true;
        } else if (!value.startsWith("0x") && isSfrName(value)) {
            result = false;
        }
        return result;
    }

    /**
     * The addr11 check used when sizing a line: the numeric form passes, and so does any non-empty
     * word without 0x, taken as a label. An SFR name fails with a toast, as does any other 0x
     * value.
     */
    private boolean isAddr11Operand(String value) {
        boolean result = false;
        if (value.startsWith("0x0") && value.length() == 6) {
            try {
                Long.parseLong(value.substring(3, 4), 8);
            } catch (Exception e) {
                return result;
            }
            if (isHexValue(value.substring(4))) {
                result = true;
            }
        } else if (!value.startsWith("0x")) {
            if (isSfrName(value)) {
                Toast.makeText(getApplicationContext(), "Reserved Key Word At addr11", Toast.LENGTH_LONG).show();
            } else if (value.equalsIgnoreCase("")) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * addr16 check: 0x plus four hex digits passes, other 0x values fail, an SFR name fails with a
     * toast, an empty string fails, and any other word passes as a label.
     */
    private boolean isAddr16Operand(String value) {
        boolean result = true;
        if (value.startsWith("0x") && value.length() == 6 && isHexValue(value.substring(2))) {
            result = true;
        } else if (value.startsWith("0x")) {
            result = false;
        } else {
            if (isSfrName(value)) {
                Toast.makeText(getApplicationContext(), "Reserved Key Word At addr16", Toast.LENGTH_LONG).show();
                result = false;
            } else if (value.equalsIgnoreCase("")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * rel check in the same shape as isAddr16Operand but with two hex digits after 0x, so 0x10
     * passes and 0x100 fails.
     */
    private boolean isRelOperand(String value) {
        boolean result = true;
        if (value.startsWith("0x") && value.length() == 4 && isHexValue(value.substring(2))) {
            result = true;
        } else if (value.startsWith("0x")) {
            result = false;
        } else {
            if (isSfrName(value)) {
                Toast.makeText(getApplicationContext(), "Reserved Key Word At rel", Toast.LENGTH_LONG).show();
                result = false;
            } else if (value.equalsIgnoreCase("")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Either REG.n notation, or two hex digits whose first digit is 0 to 7, so 2F passes and 8F
     * fails on the 8, limiting the plain form to 00 through 7F.
     */
    private boolean isBitAddress(String value) {
        boolean result = true;
        if (!isBitNotation(value)) {
            if (value.length() == 2) {
                if (isHexValue(value)) {
                    try {
                        Long.parseLong(value.substring(0, 1), 8);
                    } catch (Exception e) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Tries the prefixes in bitAddressableRegs in order and stops at the first one found with its
     * dot; the text after the first dot must parse as octal, so P1.3 passes and P1.8 fails.
     */
    private boolean isBitNotation(String value) {
        boolean result = false;
        for (int i = 0; i < bitAddressableRegs.length; i++) {
            if (value.startsWith(bitAddressableRegs[i] + ".")) {
                try {
                    Long.parseLong(value.substring(value.indexOf(".") + 1), 8);
                    result = true;
                } catch (Exception e) {

                }
                break;
            }
        }
        return result;
    }

    /**
     * Membership in singleByteOps.
     */
    private boolean isNoOperandOp(String mnemonic) {
        boolean result = false;
        for (int i = 0; i < singleByteOps.length; i++) {
            if (mnemonic.equalsIgnoreCase(singleByteOps[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    protected boolean isBitOrDirectOp(String mnemonic) {
        boolean result = false;
        for (int i = 0; i < bitOrDirectOps.length; i++) {
            if (mnemonic.equalsIgnoreCase(bitOrDirectOps[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isIndirectOp(String mnemonic) {
        boolean result = false;
        for (int i = 0; i < indirectOps.length; i++) {
            if (mnemonic.equalsIgnoreCase(indirectOps[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    private CharSequence defaultOperand(String mnemonic) {
        int index = 0;
        String def = "";
        for (index = 0; index < singleAccOps.length; index++) {
            if (mnemonic.equalsIgnoreCase(singleAccOps[index])) {
                break;
            }
        }
        if (index == singleAccOps.length) {
            index = 0;
        }
        switch (index) {
            case 0:
                def = "A";
                break;
            case 1:
                def = "AB";
                break;
            case 2:
                def = "AB";
                break;
            case 3:
                def = "A";
                break;
            case 4:
                def = "A";
                break;
            case 5:
                def = "A";
                break;
            case 6:
                def = "A";
                break;
            case 7:
                def = "A";
                break;
            case 8:
                def = "@A+DPTR";
                break;
            default:
                def = "";
        }
        return def;
    }

    private boolean isSingleAccOp(String mnemonic) {
        boolean result = false;
        for (int i = 0; i < singleAccOps.length; i++) {
            if (mnemonic.equalsIgnoreCase(singleAccOps[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Accepts # followed by one or more characters of any kind, so both #1234 and an EQU reference
     * such as #LIMIT pass; a lone # fails.
     */
    private Boolean isImmediateValue(String val) {
        if (val.startsWith("#") && val.length() == 5 && isHexValue(val.substring(1))) {
            return true;
        } else if (val.startsWith("#") && val.length() > 1) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Same acceptance as isImmediateValue: #05 and #COUNT both pass, a lone # fails.
     */
    private Boolean isImmediate8Value(String val) {
        if (val.startsWith("#") && val.length() == 3 && isHexValue(val.substring(1))) {
            return true;
        } else if (val.startsWith("#") && val.length() > 1) {

            return true;
        } else {

            return false;
        }
    }

    private Boolean isIndirectRegister(String val) {
        if (val.equalsIgnoreCase("@R1") || val.equalsIgnoreCase("@R0")) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * An upper-case R followed by one octal digit, that is R0 to R7; R8 fails the octal parse and
     * r0 fails the prefix test.
     */
    private Boolean isRegister(String val) {
        if (val.startsWith("R") && val.length() == 2) {
            try {
                Long.parseLong(val.substring(1), 8);

            } catch (Exception e) {

                return false;
            }
            return true;
        } else {

            return false;
        }
    }

    /**
     * Deletes the current line. When a line sits two above buttonRow, that line becomes current
     * first, which moves buttonRow so the line to delete is right after it. When the first line is
     * current and more follow, the next line becomes current and the first line is removed. A lone
     * remaining line is removed without an address refresh.
     */
    private void deleteLine() {
        // The banner returns once six or fewer children remain, the counterpart of the hide in
        // addCodeLine.
        if (linesContainer.getChildCount() <= 6) {
            showBannerAd();
        }
        // With L0, L1, L2 current, buttonRow, L3: L1 becomes current, giving L0, L1, buttonRow,
        // L2, L3, and index 3, which is L2, is removed.
        if (linesContainer.getChildAt(0) != buttonRow && linesContainer.indexOfChild(buttonRow) >= 2) {
            View v = linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) - 2);
            if (isCodeLine((LinearLayout) v)) {
                setActiveLine((ViewParent) linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) - 2), true);
            } else {
                setActiveLine((ViewParent) linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) - 2), false);
            }
            linesContainer.removeViewAt(linesContainer.indexOfChild(buttonRow) + 1);
        } else if (linesContainer.indexOfChild(buttonRow) == 1 && linesContainer.getChildCount() - 1 > 1) {
            View v = linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) + 1);
            if (isCodeLine((LinearLayout) v)) {
                setActiveLine((ViewParent) linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) + 1), true);
            } else {
                setActiveLine((ViewParent) linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) + 1), false);
            }
            linesContainer.removeViewAt(linesContainer.indexOfChild(buttonRow) - 2);
        } else {
            if (linesContainer.indexOfChild(buttonRow) == 1) {
                linesContainer.removeViewAt(linesContainer.indexOfChild(buttonRow) - 1);
            }
            return;
        }
        // The line that became current and the lines after it may have moved, so their addresses are
        // recomputed.
        updateLinesFrom(linesContainer.indexOfChild(buttonRow) - 1);
    }

    /**
     * Rejects a label that is an SFR name or reads as a bit address, such as PSW or 2F; an empty
     * label passes. It reads child 0 of currentLine, so it serves code and directive lines alike.
     */
    protected boolean isLabelValid() {
        EditText view = (EditText) currentLine.getChildAt(0);
        String label = view.getText().toString();
        boolean result = true;

        if (isSfrName(label) || isBitAddress(label)) {
            result = false;
        }
        return result;
    }

    /**
     * Validates the current line as addCodeLine does, then inserts a directive line right after it
     * and makes the new line current. With buttonRow at index 0 there is no current line and
     * validation is skipped.
     */
    private void addDirectiveLine() {
        if (linesContainer.indexOfChild(buttonRow) > 0) {
            if (isCodeLine(currentLine) == true) {
                if (!isLabelValid()) {
                    labelInput.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                    return;

                } else if (!isMnemonic(mnemonicInput.getText().toString())) {
                    mnemonicInput.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "Invalid mnemonic", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // A valid line turns blue and its own address is recomputed from the lines
                    // above before the new line goes in.
                    mnemonicInput.setTextColor(Color.BLUE);
                    String nextAddress = computeAddress(currentLine);
                    labelInput.setHint(nextAddress);


                }
            } else {
                // On a directive line the name is checked before the label; an empty name passes
                // isDirective.
                if (!isDirective(directiveMnemonic.getText().toString())) {
                    directiveMnemonic.setTextColor(Color.RED);
                    directiveMnemonic.setEnabled(true);
                    return;
                } else if (!isLabelValid()) {
                    directiveLabel.setTextColor(Color.RED);
                    directiveMnemonic.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        lineIdCounter++;
        LinearLayout directiveLine = (LinearLayout) getLayoutInflater().inflate(R.layout.directiveline, null);
        directiveLine.setId(lineIdCounter);
        linesContainer.addView(directiveLine, linesContainer.indexOfChild(buttonRow));
        View v = linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) - 1);
        setActiveLine((ViewParent) v, false);
        // Starts one past buttonRow, so only the code lines after the new directive are refreshed;
        // a directive carries no address of its own.
        updateLinesFrom(linesContainer.indexOfChild(buttonRow) + 1);
    }

    /**
     * Same validation as addDirectiveLine, gated first by CompileBalance.canAddLine; when that
     * refuses, the reward prompt appears and nothing is added.
     */
    private void addCodeLine() {
        // The banner is hidden once the container holds more than four children; deleteLine shows
        // it again at six or fewer.
        if (linesContainer.getChildCount() > 4) {
            hideBannerAd();
        }
        if (CompileBalance.canAddLine(context, linesContainer)) {
            if (linesContainer.indexOfChild(buttonRow) > 0) {
                if (isCodeLine(currentLine) == true) {
                    if (!isLabelValid()) {
                        labelInput.setTextColor(Color.RED);
                        Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                        return;

                    } else if (!isMnemonic(mnemonicInput.getText().toString())) {
                        mnemonicInput.setTextColor(Color.RED);
                        Toast.makeText(getApplicationContext(), "Invalid mnemonic", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        mnemonicInput.setTextColor(Color.BLUE);
                        String nextAddress = computeAddress(currentLine);
                        labelInput.setHint(nextAddress);


                    }
                } else {
                    if (!isDirective(directiveMnemonic.getText().toString())) {
                        directiveMnemonic.setTextColor(Color.RED);
                        directiveMnemonic.setEnabled(true);
                        return;
                    } else if (!isLabelValid()) {
                        directiveLabel.setTextColor(Color.RED);
                        directiveMnemonic.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            lineIdCounter++;
            LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.codeline, null);
            line.setId(lineIdCounter);
            linesContainer.addView(line, linesContainer.indexOfChild(buttonRow));
            View v = linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) - 1);
            setActiveLine((ViewParent) v, true);
            // setActiveLine has just rebound currentLine and labelInput to the new line, so this
            // address and hint belong to it.
            String nextAddress = computeAddress(currentLine);
            currentLine.getChildAt(0).requestFocus();
            labelInput.setHint(nextAddress);
            // Lines past buttonRow are refreshed top to bottom, each from the hint just set above
            // it.
            updateLinesFrom(linesContainer.indexOfChild(buttonRow) + 1);
        } else {
            showRewardPrompt();
        }

    }

    /**
     * Shown when canAddLine refuses. Watch Now calls rewardedAd.b() when rewardedAd.a() reports
     * true; otherwise a toast appears and a new request goes out. The granted reward arrives
     * through a(RewardItem).
     */
    private void showRewardPrompt() {
        DialogHelper.createConfirmDialog(
                context,
                "Max Lines limit reached",
                "You do not have sufficient rewarded lines" +
                        " balance.\nWatch a video ad and get 5 more lines to write for an" +
                        " hour.",
                "Watch Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (rewardedAd.a()) {
                            rewardedAd.b();
                        } else {
                            Toast.makeText(
                                    context,
                                    "Unable to load video, try again later",
                                    Toast.LENGTH_SHORT).show();
                            loadRewardedAd();
                        }
                    }
                }, "Back", null).show();
    }

    /**
     * Validates the current line like addCodeLine without adding one, then refreshes the code
     * lines after it; a failed check marks the offending field red and leaves the lines below as
     * they were.
     */
    private void finishLine() {

        if (linesContainer.indexOfChild(buttonRow) > 0) {
            if (isCodeLine(currentLine) == true) {
                if (!isLabelValid()) {
                    labelInput.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                    return;

                } else if (!isMnemonic(mnemonicInput.getText().toString())) {
                    mnemonicInput.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "Invalid mnemonic", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    mnemonicInput.setTextColor(Color.BLUE);
                    String nextAddress = computeAddress(currentLine);
                    labelInput.setHint(nextAddress);


                }
            } else {
                if (!isDirective(directiveMnemonic.getText().toString())) {
                    directiveMnemonic.setTextColor(Color.RED);
                    directiveMnemonic.setEnabled(true);
                    return;
                } else if (!isLabelValid()) {
                    directiveLabel.setTextColor(Color.RED);
                    directiveMnemonic.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        updateLinesFrom(linesContainer.indexOfChild(buttonRow) + 1);
    }

    /**
     * Reshapes the current line for its mnemonic, ending with two children for no-operand
     * mnemonics, three for addrMnemonics, four for bitOrDirectOps and five otherwise. From five
     * children it removes fields; from fewer it adds back the detached operand views setActiveLine
     * prepared. A directive line instead enables label and operand for EQU, only the operand for
     * ORG, and neither otherwise.
     */
    protected void updateLineFields() {
        if (isCodeLine(currentLine)) {
            ((EditText) currentLine.getChildAt(1)).setTextColor(Color.BLUE);
            if (!hasTwoFields() && !hasThreeFields() && !hasFourFields()) {
                if (isNoOperandOp(mnemonicInput.getText().toString())) {
                    // Removes the three operand fields at indices 2 to 4, as after choosing NOP or
                    // RET.
                    currentLine.removeViews(2, 3);
                } else if (isAddrMnemonic(mnemonicInput.getText().toString())) {
                    currentLine.removeViews(3, 2);

                    // Single-accumulator mnemonics get their fixed operand, so DIV gets AB, and
                    // the field is disabled against editing.
                    if (isSingleAccOp(mnemonicInput.getText().toString())) {
                        operand1Input.setText(defaultOperand(mnemonicInput.getText().toString()));
                        operand1Input.setEnabled(false);

                    } else {
                        operand1Input.setEnabled(true);
                        operand1Input.setText("");
                        updateOperandHints(mnemonicInput.getText().toString(), 1, false);
                    }
                } else if (isBitOrDirectOp(mnemonicInput.getText().toString())) {
                    // Only the third operand goes; indirect mnemonics then get A as a forced,
                    // disabled first operand.
                    currentLine.removeViewAt(4);
                    if (isIndirectOp(mnemonicInput.getText().toString())) {
                        operand1Input.setText("A");
                        operand1Input.setEnabled(false);
                        updateOperandHints(mnemonicInput.getText().toString(), 2, true);
                    } else {
                        operand1Input.setEnabled(true);
                        operand1Input.setText("");
                        updateOperandHints(mnemonicInput.getText().toString(), 2, false);
                    }
                } else {
                    // Among the listed mnemonics only CJNE, or an empty mnemonic, reaches this
                    // branch and keeps three operand fields.
                    operand1Input.setEnabled(true);
                    operand1Input.setHint("dest");
                    operand2Input.setHint("sour");
                    operand3Input.setHint("rel");
                }
            } else if (hasTwoFields()) {
                if (!isNoOperandOp(mnemonicInput.getText().toString())) {
                    if (isAddrMnemonic(mnemonicInput.getText().toString())) {
                        // The operand views added from here on are the detached ones created in
                        // setActiveLine, which share the layout params taken there.
                        currentLine.addView(operand1Input);
                        if (isSingleAccOp(mnemonicInput.getText().toString())) {
                            operand1Input.setText(defaultOperand(mnemonicInput.getText().toString()));
                            operand1Input.setEnabled(false);
                            operand1Input.setHint("dest");

                        } else {
                            operand1Input.setEnabled(true);
                            updateOperandHints(mnemonicInput.getText().toString(), 1, false);
                        }
                    } else if (isBitOrDirectOp(mnemonicInput.getText().toString())) {
                        currentLine.addView(operand1Input);
                        currentLine.addView(operand2Input);

                        if (isIndirectOp(mnemonicInput.getText().toString())) {
                            operand1Input.setText("A");
                            operand1Input.setEnabled(false);
                            operand1Input.setHint("dest");
                            updateOperandHints(mnemonicInput.getText().toString(), 2, true);
                        } else {
                            operand1Input.setEnabled(true);
                            updateOperandHints(mnemonicInput.getText().toString(), 2, false);
                        }
                    } else {
                        currentLine.addView(operand1Input);
                        currentLine.addView(operand2Input);
                        currentLine.addView(operand3Input);
                        operand1Input.setEnabled(true);
                        operand1Input.setHint("dest");
                        operand2Input.setHint("sour");
                        operand3Input.setHint("rel");
                    }
                }
            } else if (hasThreeFields()) {
                if (isNoOperandOp(mnemonicInput.getText().toString())) {
                    currentLine.removeViews(2, 1);
                } else if (isAddrMnemonic(mnemonicInput.getText().toString())) {
                    if (isSingleAccOp(mnemonicInput.getText().toString())) {
                        operand1Input.setText(defaultOperand(mnemonicInput.getText().toString()));
                        operand1Input.setEnabled(false);
                        operand1Input.setHint("dest");

                    } else {
                        operand1Input.setEnabled(true);
                        updateOperandHints(mnemonicInput.getText().toString(), 1, false);
                    }
                } else if (isBitOrDirectOp(mnemonicInput.getText().toString())) {

                    currentLine.addView(operand2Input);

                    if (isIndirectOp(mnemonicInput.getText().toString())) {
                        operand1Input.setText("A");
                        operand1Input.setEnabled(false);
                        operand1Input.setHint("dest");
                        updateOperandHints(mnemonicInput.getText().toString(), 2, true);
                    } else {
                        operand1Input.setEnabled(true);
                        updateOperandHints(mnemonicInput.getText().toString(), 2, false);
                    }
                } else {
                    currentLine.addView(operand2Input);
                    currentLine.addView(operand3Input);
                    operand1Input.setEnabled(true);
                    operand1Input.setHint("dest");
                    operand2Input.setHint("sour");
                    operand3Input.setHint("rel");
                }
            } else if (hasFourFields()) {
                if (isNoOperandOp(mnemonicInput.getText().toString())) {
                    currentLine.removeViews(2, 2);
                } else if (isAddrMnemonic(mnemonicInput.getText().toString())) {
                    currentLine.removeViewAt(3);

                    if (isSingleAccOp(mnemonicInput.getText().toString())) {
                        operand1Input.setText(defaultOperand(mnemonicInput.getText().toString()));
                        operand1Input.setEnabled(false);

                    } else {
                        operand1Input.setEnabled(true);
                        updateOperandHints(mnemonicInput.getText().toString(), 1, false);
                    }
                } else if (isBitOrDirectOp(mnemonicInput.getText().toString())) {

                    if (isIndirectOp(mnemonicInput.getText().toString())) {
                        operand1Input.setText("A");
                        operand1Input.setEnabled(false);
                        updateOperandHints(mnemonicInput.getText().toString(), 2, true);
                    } else {
                        operand1Input.setEnabled(true);
                        updateOperandHints(mnemonicInput.getText().toString(), 2, false);
                    }
                } else {
                    currentLine.addView(operand3Input);
                    operand1Input.setEnabled(true);
                    operand1Input.setHint("dest");
                    operand2Input.setHint("sour");
                    operand3Input.setHint("rel");
                }
            }
        } else {
            ((EditText) currentLine.getChildAt(1)).setTextColor(Color.BLUE);
            // ORG takes an address and no label, EQU a label and a value, and END or an empty name
            // neither field.
            if (directiveMnemonic.getText().toString().equalsIgnoreCase("org")) {
                directiveLabel.setEnabled(false);
                directiveOperand.setEnabled(true);
                directiveOperand.setHint("addr");
            } else if (directiveMnemonic.getText().toString().equalsIgnoreCase("equ")) {
                directiveLabel.setEnabled(true);
                directiveOperand.setEnabled(true);
                directiveOperand.setHint("value");
            } else {
                directiveLabel.setEnabled(false);
                directiveOperand.setEnabled(false);
            }
        }
    }

    /**
     * Membership in addrMnemonics.
     */
    protected boolean isAddrMnemonic(String value) {
        boolean result = false;
        for (int i = 0; i < addrMnemonics.length; i++) {
            if (value.equalsIgnoreCase(addrMnemonics[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * An empty mnemonic is accepted as well, so a blank code line passes validation.
     */
    protected boolean isMnemonic(String value) {
        boolean result = false;
        for (int i = 0; i < mnemonics.length; i++) {
            if (value.equalsIgnoreCase(mnemonics[i])) {
                result = true;
                break;
            }
        }
        if (value.equalsIgnoreCase("")) {
            result = true;
        }
        return result;
    }

    /**
     * An empty name is accepted as well, as in isMnemonic.
     */
    protected boolean isDirective(String value) {
        boolean result = false;
        for (int i = 0; i < directives.length; i++) {
            if (value.equalsIgnoreCase(directives[i])) {
                result = true;
                return result;
            }
        }
        if (value.equalsIgnoreCase("")) {
            result = true;
        }
        return result;
    }

    /**
     * Recomputes the address hint of every code line from index to the end, skipping buttonRow and
     * directive lines. Going downward matters: computeAddress reads the hint of the nearest code
     * line above, which this loop has just refreshed. An index at or past the child count does
     * nothing.
     */
    private void updateLinesFrom(int index) {
        String nextAddress = "";
        if ((index + 1) <= linesContainer.getChildCount()) {
            for (int i = 0; i <= linesContainer.getChildCount() - index - 1; i++) {
                if (linesContainer.getChildAt(index + i) != buttonRow && isCodeLine((LinearLayout) linesContainer.getChildAt(index + i))) {
                    nextAddress = computeAddress((LinearLayout) linesContainer.getChildAt(index + i));
                    EditText l = (EditText) ((LinearLayout) linesContainer.getChildAt(index + i)).getChildAt(0);
                    l.setHint(nextAddress);
                }
            }
        }
    }

    /**
     * Walks upward from the line above the given one to find where this line starts. The first
     * code line met supplies its hint plus its size from computeNextAddress; an ORG supplies its
     * operand; EQU and END lines and buttonRow are stepped over. A previous line hinted 0x0000
     * holding MOV A, #05 gives 0x0002.
     */
    private String computeAddress(LinearLayout line) {

        String nextAdress = "Invalid!";
        int lineNumber = 0;
        // valid turns false only just before a break or return, so the loop ends as soon as a
        // result is set.
        Boolean valid = true;
        while (true) {
            // Walking past the first child makes getChildAt return null, and isCodeLine then
            // throws on it. The catch below turns that into the starting address. Any other
            // exception thrown in this loop lands in the same catch.
            try {
                if (valid) {
                    // Index of the row being inspected: lineNumber counts the rows above the given
                    // line already passed over.
                    if (linesContainer.getChildAt(linesContainer.indexOfChild(line) - 1 - lineNumber) != buttonRow) {
                        if (isCodeLine((LinearLayout) linesContainer.getChildAt(linesContainer.indexOfChild(line) - 1 - lineNumber)) == true) {
                            LinearLayout lineToCheck = (LinearLayout) linesContainer.getChildAt(linesContainer.indexOfChild(line) - 1 - lineNumber);
                            EditText previousLabel = (EditText) lineToCheck.getChildAt(0);
                            EditText previousMnemonic = (EditText) lineToCheck.getChildAt(1);

                            if (!isMnemonic(previousMnemonic.getText().toString())) {
                                valid = false;
                                Toast.makeText(getApplicationContext(), "Invalid mnemonic", Toast.LENGTH_SHORT).show();
                                // An invalid mnemonic above ends the walk; lines further down then
                                // find Invalid! in this line's hint and pass it on.
                                return nextAdress = "Invalid!";
                            }
                            currentAddress = previousLabel.getHint().toString();
                            // A previous line without an address passes its error on.
                            if (!currentAddress.startsWith("0x")) {
                                return currentAddress;
                            }
                            // The previous line's shape is inferred from its mnemonic, and
                            // operands are read from the matching children: one for addrMnemonics,
                            // two for bitOrDirectOps, three for the rest.
                            if (isNoOperandOp(previousMnemonic.getText().toString())) {
                                nextAdress = computeNextAddress(currentAddress, previousMnemonic.getText().toString(), null, null, null, 0);
                            } else if (isAddrMnemonic(previousMnemonic.getText().toString())) {
                                EditText op1 = (EditText) lineToCheck.getChildAt(2);
                                nextAdress = computeNextAddress(currentAddress, previousMnemonic.getText().toString(), op1.getText().toString(), null, null, 1);
                            } else if (isBitOrDirectOp(previousMnemonic.getText().toString())) {
                                EditText op1 = (EditText) lineToCheck.getChildAt(2);
                                EditText op2 = (EditText) lineToCheck.getChildAt(3);
                                nextAdress = computeNextAddress(currentAddress, previousMnemonic.getText().toString(), op1.getText().toString(), op2.getText().toString(), null, 2);
                            } else {
                                EditText op1 = (EditText) lineToCheck.getChildAt(2);
                                EditText op2 = (EditText) lineToCheck.getChildAt(3);
                                EditText op3 = (EditText) lineToCheck.getChildAt(4);
                                nextAdress = computeNextAddress(currentAddress, previousMnemonic.getText().toString(), op1.getText().toString(), op2.getText().toString(), op3.getText().toString(), 3);
                            }

                            // formatAddress writes lower case, so 0x001a becomes 0x001A; error
                            // texts without 0x are left as they are.
                            if (nextAdress.startsWith("0x")) {
                                nextAdress = "0x" + nextAdress.substring(2).toUpperCase(Locale.ENGLISH);
                            }

                            valid = false;
                            break;
                        } else {
                            LinearLayout lineToCheck = (LinearLayout) linesContainer.getChildAt(linesContainer.indexOfChild(line) - 1 - lineNumber);
                            // Directive lines keep the name in child 1 and the operand in child 2.
                            EditText directiveInput = (EditText) lineToCheck.getChildAt(1);
                            EditText directiveOperand = (EditText) lineToCheck.getChildAt(2);
                            if (isDirective(directiveInput.getText().toString())) {

                                // An ORG sets this line's start from its operand, so ORG 0x0100
                                // gives 0x0100 for the next code line.
                                if (directiveInput.getText().toString().equalsIgnoreCase("org")) {
                                    nextAdress = directiveOperand.getText().toString();
                                    if (nextAdress.startsWith("0x") && nextAdress.length() == 6 && isHexValue(nextAdress.substring(2))) {
                                        // the ORG value is the address itself
                                    } else {
                                        nextAdress = "Invalid!!";
                                        Toast.makeText(getApplicationContext(), "Value for ORG must be 16bit hex value with 0x prefix", Toast.LENGTH_LONG).show();
                                    }
                                    valid = false;
                                    break;
                                } else if (directiveInput.getText().toString().equalsIgnoreCase("equ")) {
                                    // A valid EQU occupies no program memory, so the walk
                                    // continues upward past it; its value must be two or four hex
                                    // digits, such as 3F or 1234.
                                    String operandValue = directiveOperand.getText().toString();
                                    if (operandValue.length() == 2 || operandValue.length() == 4) {
                                        if (!isHexValue(operandValue)) {
                                            Toast.makeText(getApplicationContext(), "Value for EQU must be (8bit or 16bit) hex value with no 0x prefix", Toast.LENGTH_LONG).show();
                                            nextAdress = "Invalid!!";
                                            valid = false;
                                            break;
                                        }

                                    } else {
                                        Toast.makeText(getApplicationContext(), "Value for EQU must be (8bit or 16bit) hex value with no 0x prefix", Toast.LENGTH_LONG).show();
                                        nextAdress = "Invalid!!";
                                        valid = false;
                                        break;
                                    }
                                }
                            } else {
                                // A directive line with an unknown name yields Error.
                                nextAdress = "Error";
                                valid = false;
                                break;
                            }
                            lineNumber++;
                        }
                    } else {
                        lineNumber++;
                    }
                } else {
                    nextAdress = "Error";
                    break;
                }
            } catch (Exception e) {
                // reaching before the first line starts the program at address zero
                nextAdress = "0x0000";
                valid = false;
                break;
            }
        }


        return nextAdress;

    }

    /**
     * Returns the address following an instruction at address, or Invalid!! with a toast when the
     * operands fit none of the checked encodings. Groups are tried in order: implicit one-byte,
     * two-byte, three-byte, single-operand, indirect, then two-operand rules. INC DPTR at 0x0010
     * gives 0x0011, and INC 30 gives 0x0012.
     */
    private String computeNextAddress(String address, String mnemonic, String op1, String op2, String op3, int type) {
        String nextAddress = "Invalid!!";
        // Integer.decode reads the 0x prefix as hex; computeAddress only calls this with a hint
        // starting with 0x.
        int current = Integer.decode(address);
        if (isImplicitOp(mnemonic)) {
            // The mnemonic tests come first, so op2 is read only for MOVC and XCHD, which arrive
            // with two operands; single-operand and no-operand mnemonics pass null operands that
            // are never read here.
            if ((mnemonic.equalsIgnoreCase("MOVC") && (op2.equalsIgnoreCase("@A+DPTR") || op2.equalsIgnoreCase("@A+PC")))
                    || (mnemonic.equalsIgnoreCase("XCHD") && isIndirectRegister(op2))
                    || isSingleAccOp(mnemonic) || isNoOperandOp(mnemonic)) {
                nextAddress = formatAddress(current + 1);
            } else {
                Toast.makeText(getApplicationContext(), "Error in previous line mnemonic", Toast.LENGTH_SHORT).show();
            }
        } else if (isRelOrAddrOp(mnemonic)) {
            // The operandHints entry picks the check: SJMP has rel, so SJMP 0x10 or SJMP LOOP
            // gives two bytes, while PUSH needs a direct address such as 30 or SP.
            String hint = hintFor(mnemonic);
            if ((hint.equalsIgnoreCase("addr11") && isAddr11Operand(op1))
                    || (hint.equalsIgnoreCase("rel") && isRelOperand(op1))
                    || (hint.equalsIgnoreCase("direct") && isDirectAddress(op1))) {
                nextAddress = formatAddress(current + 2);
            } else {
                Toast.makeText(getApplicationContext(), "Error in previous line", Toast.LENGTH_SHORT).show();
            }
        } else if (isThreeByteOp(mnemonic)) {
            boolean valid;
            if ((mnemonic.equalsIgnoreCase("LCALL") || mnemonic.equalsIgnoreCase("LJMP")) && isAddr16Operand(op1)) {
                valid = true;
            } else if (mnemonic.equalsIgnoreCase("CJNE") && isRelOperand(op3)) {
                // CJNE is three bytes with A and a direct or immediate source, or with Rn or @Ri
                // and an immediate, each with a rel third operand.
                valid = (op1.equalsIgnoreCase("A") && (isDirectAddress(op2) || isImmediate8Value(op2)))
                        || ((isRegister(op1) || isIndirectRegister(op1)) && isImmediate8Value(op2));
            } else {
                // Otherwise only JB, JBC and JNB qualify, with a bit address and a rel target; an
                // LCALL or LJMP whose target fails also lands here and is rejected.
                valid = (mnemonic.equalsIgnoreCase("JB") || mnemonic.equalsIgnoreCase("JBC") || mnemonic.equalsIgnoreCase("JNB"))
                        && isBitAddress(op1) && isRelOperand(op2);
            }
            if (valid) {
                nextAddress = formatAddress(current + 3);
            } else {
                Toast.makeText(getApplicationContext(), "Error in previous line", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (isAddrMnemonic(mnemonic)) {
                // CLR and CPL on A or C take one byte; on a bit address, two.
                if (mnemonic.equalsIgnoreCase("CLR") || mnemonic.equalsIgnoreCase("CPL")) {
                    if (!op1.equalsIgnoreCase("A") && !op1.equalsIgnoreCase("C")) {
                        if (isBitAddress(op1)) {
                            return formatAddress(current + 2);
                        }
                        Toast.makeText(getApplicationContext(), "Invalid operand in previous line", Toast.LENGTH_SHORT).show();
                        return "Invalid!!";
                    }
                    return formatAddress(current + 1);
                }
                // INC and DEC on Rn, @Ri or A, and INC DPTR, take one byte; on a direct address,
                // two.
                if (mnemonic.equalsIgnoreCase("DEC") || mnemonic.equalsIgnoreCase("INC")) {
                    if (!isRegister(op1) && !isIndirectRegister(op1) && !op1.equalsIgnoreCase("A")
                            && (!mnemonic.equalsIgnoreCase("INC") || !op1.equalsIgnoreCase("DPTR"))) {
                        if (isDirectAddress(op1)) {
                            return formatAddress(current + 2);
                        }
                        Toast.makeText(getApplicationContext(), "Invalid operand in previous line", Toast.LENGTH_SHORT).show();
                        return "Invalid!!";
                    }
                    return formatAddress(current + 1);
                }
                // SETB C is one byte and SETB on a bit address two.
                if (mnemonic.equalsIgnoreCase("setb")) {
                    if (op1.equalsIgnoreCase("C")) {
                        return formatAddress(current + 1);
                    }
                    if (isBitAddress(op1)) {
                        return formatAddress(current + 2);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
            } else {
                // These have A as destination: an Rn or @Ri source is one byte, a direct or
                // immediate source two.
                if (isIndirectOp(mnemonic)) {
                    if (!isRegister(op2) && !isIndirectRegister(op2)) {
                        if (!isDirectAddress(op2) && !isImmediate8Value(op2)) {
                            Toast.makeText(getApplicationContext(), "Invalid operand2 in previous line", Toast.LENGTH_SHORT).show();
                            return "Invalid!!";
                        }
                        return formatAddress(current + 2);
                    }
                    return formatAddress(current + 1);
                }
                if (!isBitOrDirectOp(mnemonic)) {
                    Toast.makeText(getApplicationContext(), "Error in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
                // ORL C, bit and ANL C, bit are two bytes.
                if ((mnemonic.equalsIgnoreCase("ORL") || mnemonic.equalsIgnoreCase("ANL")) && op1.equalsIgnoreCase("C") && isBitAddress(op2)) {
                    return formatAddress(current + 2);
                }
                // MOV DPTR, #data is three bytes; isImmediateValue accepts any # text, so #1234
                // and #NAME both count.
                if (mnemonic.equalsIgnoreCase("MOV") && op1.equalsIgnoreCase("DPTR") && isImmediateValue(op2)) {
                    return formatAddress(current + 3);
                }
                if (mnemonic.equalsIgnoreCase("MOV") && op1.equalsIgnoreCase("C")) {
                    if (isBitAddress(op2)) {
                        return formatAddress(current + 2);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand 2 in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
                if (mnemonic.equalsIgnoreCase("MOV") && op2.equalsIgnoreCase("C")) {
                    if (isBitAddress(op1)) {
                        return formatAddress(current + 2);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand 1 in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
                if (mnemonic.equals("ORL") && op1.equalsIgnoreCase("C")) {
                    if (isBitAddress(op2)) {
                        return formatAddress(current + 2);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand 2 in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
                // A with Rn or @Ri is one byte; A with a direct or immediate source, or a direct
                // destination with A, two; a direct destination with an immediate, three.
                if (mnemonic.equalsIgnoreCase("XRL") || mnemonic.equalsIgnoreCase("ORL") || mnemonic.equalsIgnoreCase("ANL")) {
                    if (op1.equalsIgnoreCase("A") && (isRegister(op2) || isIndirectRegister(op2))) {
                        return formatAddress(current + 1);
                    }
                    if (op1.equalsIgnoreCase("A") && (isDirectAddress(op2) || isImmediate8Value(op2))) {
                        return formatAddress(current + 2);
                    }
                    if (isDirectAddress(op1) && op2.equalsIgnoreCase("A")) {
                        return formatAddress(current + 2);
                    }
                    if (isDirectAddress(op1) && isImmediate8Value(op2)) {
                        return formatAddress(current + 3);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
                // DJNZ Rn, rel is two bytes and DJNZ direct, rel three.
                if (mnemonic.equalsIgnoreCase("DJNZ")) {
                    if (isRegister(op1) && isRelOperand(op2)) {
                        return formatAddress(current + 2);
                    }
                    if (isDirectAddress(op1) && isRelOperand(op2)) {
                        return formatAddress(current + 3);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
                // MOV A, R3 is one byte, MOV R3, #05 two and MOV 30, 40 three. A direct-to-direct
                // move with identical operand text, as in MOV 30, 30, matches no rule and reaches
                // the error below.
                if (mnemonic.equalsIgnoreCase("MOV")) {
                    if (op1.equalsIgnoreCase("A") && (isRegister(op2) || isIndirectRegister(op2))) {
                        return formatAddress(current + 1);
                    }
                    if (op1.equalsIgnoreCase("A") && (isDirectAddress(op2) || isImmediate8Value(op2))) {
                        return formatAddress(current + 2);
                    }
                    if (isRegister(op1)) {
                        if (op2.equalsIgnoreCase("A")) {
                            return formatAddress(current + 1);
                        }
                        if (isDirectAddress(op2) || isImmediate8Value(op2)) {
                            return formatAddress(current + 2);
                        }
                    } else if (isDirectAddress(op1)) {
                        if (op2.equalsIgnoreCase("A") || isRegister(op2) || isIndirectRegister(op2)) {
                            return formatAddress(current + 2);
                        }
                        if (isDirectAddress(op2) && !op1.equalsIgnoreCase(op2) || isImmediate8Value(op2)) {
                            return formatAddress(current + 3);
                        }
                    } else if (isIndirectRegister(op1)) {
                        if (op2.equalsIgnoreCase("A")) {
                            return formatAddress(current + 1);
                        }
                        if (isDirectAddress(op2) || isImmediate8Value(op2)) {
                            return formatAddress(current + 2);
                        }
                    }
                } else if (mnemonic.equalsIgnoreCase("ORL") || mnemonic.equalsIgnoreCase("XRL")) {
                    if (isDirectAddress(op1) && op2.equalsIgnoreCase("A")) {
                        return formatAddress(current + 2);
                    }
                    if (isDirectAddress(op1) && isImmediate8Value(op2)) {
                        return formatAddress(current + 3);
                    }
                    Toast.makeText(getApplicationContext(), "Invalid operand in previous line", Toast.LENGTH_SHORT).show();
                    return "Invalid!!";
                }
            }
            // Reached by any combination the rules above did not accept; nextAddress still holds
            // Invalid!!.
            Toast.makeText(getApplicationContext(), "Error in previous line", Toast.LENGTH_SHORT).show();
        }
        return nextAddress;
    }

    /**
     * Wires autocomplete and reshaping to the current mnemonicInput; setActiveLine calls it for
     * each code line that becomes current, since every line has its own mnemonic view. Picking a
     * suggestion hides the keyboard, then reshapes; the Done action reshapes and returns false so
     * the default handling still runs.
     */
    private void setupMnemonicInput() {
        // auto complete
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1, mnemonics);
        // Suggestions appear after the first typed character.
        mnemonicInput.setThreshold(1);
        mnemonicInput.setTextColor(Color.BLACK);
        mnemonicInput.setAdapter(adapter);
        mnemonicInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long position) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mnemonicInput.getWindowToken(), 0);
                updateLineFields();
            }
        });
        mnemonicInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        updateLineFields();
                }
                return false;
            }
        });
    }

    /**
     * Same wiring for the current directive line, suggesting only ORG, EQU and END.
     */
    private void setupDirectiveInput() {
        // auto complete
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1, directives);
        directiveMnemonic.setThreshold(1);
        directiveMnemonic.setTextColor(Color.BLACK);
        directiveMnemonic.setAdapter(adapter);
        directiveMnemonic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long position) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mnemonicInput.getWindowToken(), 0);
                updateLineFields();
            }
        });
        directiveMnemonic.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        updateLineFields();
                }
                return false;
            }
        });
    }

    /**
     * Puts one shared listener on each child of currentLine. Focus arriving in another line first
     * settles the old current line, marking it blue and refreshing addresses from it when valid,
     * then makes the new line current. Focus moving to an operand within the same line validates
     * label and mnemonic and reshapes the fields.
     */
    private void setupFocusListeners() {
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (currentLine != v.getParent()) {
                        // Of the directives, only ORG shifts later addresses, so only it triggers
                        // a refresh; other valid directives are just marked blue. An invalid old
                        // line gets no colour change, but focus still moves.
                        if (!isCodeLine(currentLine) && directiveMnemonic.getText().toString().equalsIgnoreCase("org") && isLabelValid()) {
                            directiveMnemonic.setTextColor(Color.BLUE);
                            updateLinesFrom(linesContainer.indexOfChild(currentLine));
                        } else if (!isCodeLine(currentLine) && isDirective(directiveMnemonic.getText().toString()) && isLabelValid()) {
                            directiveMnemonic.setTextColor(Color.BLUE);
                        } else if (isCodeLine(currentLine) && isLabelValid() && isMnemonic(mnemonicInput.getText().toString())) {
                            mnemonicInput.setTextColor(Color.BLUE);
                            updateLinesFrom(linesContainer.indexOfChild(currentLine));
                        }
                        // The parent of the focused view is the line just touched; its address is
                        // recomputed as it becomes current.
                        if (isCodeLine((LinearLayout) v.getParent())) {
                            setActiveLine(v.getParent(), true);
                            String nextAddress = computeAddress(currentLine);
                            labelInput.setHint(nextAddress);
                        } else {
                            setActiveLine(v.getParent(), false);
                        }
                    } else {
                        // Moving between label and mnemonic does not reshape; only focus on
                        // another field of the line does, after label and mnemonic pass.
                        if (v != mnemonicInput && v != labelInput && currentLine == v.getParent() && isCodeLine(currentLine)) {
                            if (!isLabelValid()) {
                                labelInput.setTextColor(Color.RED);
                                Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                                return;

                            } else if (!isMnemonic(mnemonicInput.getText().toString())) {
                                mnemonicInput.setTextColor(Color.RED);
                                Toast.makeText(getApplicationContext(), "Invalid mnemonic", Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                updateLineFields();
                            }
                        } else if (v != directiveMnemonic && v != directiveLabel && currentLine == v.getParent() && !isCodeLine(currentLine)) {
                            if (!isDirective(directiveMnemonic.getText().toString())) {
                                directiveMnemonic.setTextColor(Color.RED);
                                directiveMnemonic.setEnabled(true);
                                return;
                            } else if (!isLabelValid()) {
                                directiveLabel.setTextColor(Color.RED);
                                directiveMnemonic.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Reserved Key Word", Toast.LENGTH_LONG).show();
                                return;
                            } else if (isLabelValid() && isDirective(directiveMnemonic.getText().toString())) {
                                updateLineFields();
                            }
                        }
                    }
                }
            }
        };

        // Only children attached at this moment receive the listener.
        for (int i = 0; i < currentLine.getChildCount(); i++) {
            currentLine.getChildAt(i).setOnFocusChangeListener(listener);
        }
    }

    /**
     * Asks for a name, then writes each line to the folder 8051 codes on external storage as
     * name.txt, on saveThread, with the horizontal dialog advancing once per child. Each field
     * contributes its text, or its hint when empty, so a code line with no label becomes 0x0000:
     * MOV A, #05; and a CR LF.
     */
    private void saveToTextFile() {
        progressDialog = new ProgressDialog(this);
        // The maximum counts buttonRow too, matching the loop, which advances once for every
        // child.
        progressDialog.setMax(linesContainer.getChildCount());
        progressDialog.setMessage("Saving..");
        progressDialog.setTitle("Saving to Text");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(ProgressDialog.BUTTON1, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                showInterstitialIfReady(true);
            }
        });

        saveThread = new Thread(new Runnable() {

            @SuppressLint({"NewApi", "WorldReadableFiles"})
            @SuppressWarnings("deprecation")
            public void run() {
                final int linesCount = linesContainer.getChildCount();
                LinearLayout line;
                EditText temp;
                String value = "";
                String address = "";
                // mkdir may fail when the folder already exists; only a failure to open the writer
                // reports Error.
                File sdCard = new File(Environment.getExternalStorageDirectory().toString() + "/8051 codes");
                sdCard.mkdir();
                File myFile = new File(sdCard, fileName + ".txt");
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(myFile.getAbsoluteFile());
                } catch (Exception e) {

                }
                if (fileWriter != null) {
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    for (int i = 0; i < linesCount; i++) {
                        line = (LinearLayout) linesContainer.getChildAt(i);
                        if (line != buttonRow) {
                            for (int j = 0; j < line.getChildCount(); j++) {
                                temp = (EditText) line.getChildAt(j);
                                address = temp.getHint().toString();
                                value = temp.getText().toString();
                                // Separators by position: a colon after the label, a space before
                                // the mnemonic and the first operand, and a comma before each
                                // later operand.
                                if (j == 0) {
                                    if (!value.equalsIgnoreCase("")) {
                                        try {
                                            bufferedWriter.write(value + ":");
                                        } catch (Exception e) {

                                        }
                                    } else {
                                        try {
                                            bufferedWriter.write(address + ":");
                                        } catch (Exception e) {

                                        }
                                    }
                                } else if (j > 2) {
                                    if (!value.equalsIgnoreCase("")) {
                                        try {
                                            bufferedWriter.write(", " + value);
                                        } catch (Exception e) {

                                        }
                                    } else {
                                        try {
                                            bufferedWriter.write(", " + address);
                                        } catch (Exception e) {

                                        }
                                    }
                                } else {
                                    if (!value.equalsIgnoreCase("")) {
                                        try {
                                            bufferedWriter.write(" " + value);
                                        } catch (Exception e) {

                                        }
                                    } else {
                                        try {
                                            bufferedWriter.write(" " + address);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                            try {
                                bufferedWriter.write(";\r\n");
                            } catch (IOException e) {

                            }
                        }
                        progressDialog.incrementProgressBy(1);
                    }
                    try {
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        // Saved is shown only after flush and close succeed; an IOException there
                        // sets the message to Error instead.
                        runOnUiThread(savedNotifier);
                    } catch (IOException e1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.setMessage("Error");
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainScreen.this.getBaseContext(), "Error", Toast.LENGTH_LONG).show();
                        }
                    });
                    progressDialog.dismiss();
                }
            }
        });
        // Enter replaces this with the typed text, even an empty one, before the thread starts.
        fileName = "code";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter file name");
        builder.setMessage("Do not include .txt or .asm");
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fileName = input.getText().toString();
                progressDialog.show();
                saveThread.start();

            }
        });
        builder.create().show();

    }

    /**
     * Makes line v current: moves buttonRow directly after it, rebinds the field references and
     * listeners to its children, and focuses its label unless focus is already inside it. For a
     * code line with fewer than five children, the missing operand slots get new detached
     * EditTexts that updateLineFields can add later.
     */
    protected void setActiveLine(ViewParent v, boolean isCodeLine) {
        if (isCodeLine) {
            linesContainer.removeView(buttonRow);
            int i;
            i = linesContainer.indexOfChild((View) v) + 1;

            linesContainer.addView(buttonRow, i);
            currentLine = (LinearLayout) linesContainer.getChildAt(linesContainer.indexOfChild((View) v));
            labelInput = (EditText) currentLine.getChildAt(0);

            mnemonicInput = (AutoCompleteTextView) currentLine.getChildAt(1);
            setupMnemonicInput();
            // Taken from the previous current line's operand1Input before it is replaced, so the
            // new fields share its layout params.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) operand1Input.getLayoutParams();
            if (hasTwoFields() || hasThreeFields() || hasFourFields()) {
                if (hasTwoFields()) {
                    operand1Input = new EditText(this);
                    operand2Input = new EditText(this);
                    operand3Input = new EditText(this);
                    operand1Input.setLayoutParams(params);
                    operand2Input.setLayoutParams(params);
                    operand3Input.setLayoutParams(params);
                } else if (hasThreeFields()) {
                    operand1Input = (EditText) currentLine.getChildAt(2);
                    operand2Input = new EditText(this);
                    operand3Input = new EditText(this);
                    operand2Input.setLayoutParams(params);
                    operand3Input.setLayoutParams(params);
                } else if (hasFourFields()) {
                    operand1Input = (EditText) currentLine.getChildAt(2);
                    operand2Input = (EditText) currentLine.getChildAt(3);
                    operand3Input = new EditText(this);
                    operand3Input.setLayoutParams(params);
                }
            } else {
                operand1Input = (EditText) currentLine.getChildAt(2);
                operand2Input = (EditText) currentLine.getChildAt(3);
                operand3Input = (EditText) currentLine.getChildAt(4);
            }
            setupFocusListeners();

        } else {
            linesContainer.removeView(buttonRow);

            int i;
            i = linesContainer.indexOfChild((View) v) + 1;
            linesContainer.addView(buttonRow, i);
            currentLine = (LinearLayout) linesContainer.getChildAt(linesContainer.indexOfChild((View) v));
            directiveLabel = (EditText) currentLine.getChildAt(0);

            directiveMnemonic = (AutoCompleteTextView) currentLine.getChildAt(1);
            setupDirectiveInput();
            directiveOperand = (EditText) currentLine.getChildAt(2);
            setupFocusListeners();
        }
        if (!currentLine.hasFocus()) {
            currentLine.getChildAt(0).requestFocus();
        }
    }

    /**
     * Routes the button row's buttons; saveProg saves on the main thread, confirms with a toast
     * and passes false to showInterstitialIfReady.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newline:
                addCodeLine();
                break;
            case R.id.adddirective:
                addDirectiveLine();
                break;
            case R.id.done:
                finishLine();
                break;
            case R.id.saveProg:
                saveProgram();
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                showInterstitialIfReady(false);
                break;
            case R.id.delete:
                deleteLine();
        }
    }

    /**
     * Builds the editor around the first line from the layout, restores the last open program,
     * then runs the signature and validation checks, the ad setup and the version check.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_screen);
        lineIdCounter = 1;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        currentLine = (LinearLayout) findViewById(R.id.line1);
        labelInput = (EditText) findViewById(R.id.label);
        buttonRow = (LinearLayout) findViewById(R.id.buttons);
        linesContainer = (LinearLayout) findViewById(R.id.lines);
        operand1Input = (EditText) findViewById(R.id.operand1);
        operand2Input = (EditText) findViewById(R.id.operand2);
        operand3Input = (EditText) findViewById(R.id.operand3);
        // Placeholders, so the directive fields are not null before a directive line first becomes
        // current.
        directiveLabel = new EditText(this);
        directiveOperand = new EditText(this);
        directiveMnemonic = new AutoCompleteTextView(this);

        Button done = (Button) findViewById(R.id.done);
        Button newLine = (Button) findViewById(R.id.newline);
        Button addDirectiveButton = (Button) findViewById(R.id.adddirective);
        Button deletebutton = (Button) findViewById(R.id.delete);
        done.setOnClickListener(this);
        newLine.setOnClickListener(this);
        addDirectiveButton.setOnClickListener(this);
        deletebutton.setOnClickListener(this);
        mnemonicInput = (AutoCompleteTextView) findViewById(R.id.mnemonic);

        setupMnemonicInput();
        setupFocusListeners();
        // restoreCurrentFile refills linesContainer and returns the id of the program it loaded.
        currentFileId = SavedFileManager.restoreCurrentFile(this,
                linesContainer);
        if (linesContainer.getChildCount() > 1) {
            // Every restored line gets the focus listeners, so a tap on any of them makes it current.
            for (int line = 0; line < linesContainer.indexOfChild(buttonRow); line++) {
                currentLine = (LinearLayout) linesContainer.getChildAt(line);
                setupFocusListeners();
            }
            // The line just above buttonRow becomes current and is bound as a code line here.
            View v = linesContainer.getChildAt(linesContainer.indexOfChild(buttonRow) - 1);
            setActiveLine((ViewParent) v, true);
        }
        // verify the signatures
        updateChecker = Encryptor.create(getString(R.string.compiler_update_url),
                getString(R.string.compiler_update_url_suffix), new byte[16]);
        verifySignature();
        loadValidationStatus();
        // show the ads
        i.a(this, getString(R.string.ad_app_id));
        bannerAd = (NativeExpressAdView) findViewById(R.id.adView1);
        k videoOptions =
                new k.a()
                        .a(true)
                        .a();
        bannerAd.setVideoOptions(videoOptions);
        showBannerAd();
        // rewarded ad
        rewardedAd = i.a(this);
        rewardedAd.a((com.google.android.gms.ads.d.c) this);
        loadRewardedAd();

        fullScreenAd = new h(this);
        fullScreenAd.a(getString(R.string.save_full_screen_ad));
        fullScreenAd.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a() {
                super.a();
                // load another fullscreen ad
                loadFullScreenAd();
            }
        });
        loadFullScreenAd();
        // When buildVersionTag throws, the tag stays empty and is compared as such.
        String currentVersion = "";
        try {
            currentVersion = buildVersionTag(context);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String prevVersion = PreferenceStore.getStringPref(context, "prevVersion", "");
        // On a version change the stored pref_compiler_balance_bytes is cleared, a welcome dialog
        // appears and the new tag is stored, so this runs once per version.
        if (!prevVersion.equals(currentVersion)) {
            PreferenceStore.putStringPref(context, "pref_compiler_balance_bytes", "");
            DialogHelper.createConfirmDialog(context,
                    "Welcome",
                    "Enjoy the update which has bug fixes and exciting new features, don't forget to rate app and let us know your review",
                    "Ok", null, "back", null).show();

            PreferenceStore.putStringPref(context, "prevVersion", currentVersion);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        rewardedAd.c(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_upgrade:
                // Opens the store listing through a market URI; when nothing handles it,
                // startActivity throws and the same listing opens as a web address.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                try {
                    goToMarket.setData(Uri.parse("market://details?id="
                            + "com.example.The_8051_Simulator_Pro"));
                    startActivity(goToMarket);
                } catch (Exception e) {
                    goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                            + "com.example.The_8051_Simulator_Pro"));
                    startActivity(goToMarket);
                }
                break;
            case R.id.action_rate:
                Intent goToMarket2 = new Intent(Intent.ACTION_VIEW);
                try {
                    goToMarket2.setData(Uri.parse("market://details?id="
                            + getPackageName()));
                    startActivity(goToMarket2);
                } catch (Exception e) {
                    goToMarket2.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                            + getPackageName()));
                    startActivity(goToMarket2);
                }
                break;
            case R.id.action_openSavedFiles:
                startActivity(new Intent(this, SavedPrograms.class));
                break;
            case R.id.action_check_error:

                checkProgram();
                break;
            case R.id.action_exit:
                finish();
                break;
            case R.id.action_help:
                startActivity(new Intent(this, Help.class));
                break;
            case R.id.action_about:
                startActivity(new Intent(this, About.class));
                break;
            // runRequested is set after runProgram starts the task, which is in time because
            // onPostExecute runs on the main thread only after this handler returns.
            case R.id.action_run:
                if (checkProgram()) {
                    runProgram();
                    runRequested = true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Error in code fix it first", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_saveAsInternal:
                showSaveAsDialog();
                break;
            case R.id.action_savetotext:
                saveToTextFile();
                break;
            case R.id.action_settings:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Enter XTAL frequency");
                builder.setMessage("The value be in MHz");
                final EditText input = new EditText(this);
                // The frequency is kept as text, 12 MHz when unset, limited to seven characters of
                // decimal input; Enter stores whatever was typed, an empty string included.
                String name = PreferenceStore.getStringPref(context, "XTAL freq", "12");
                input.setHint("Current value:- " + name + " Mhz");
                InputFilter filter = new InputFilter.LengthFilter(7);
                input.setFilters(new InputFilter[]{filter});
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                builder.setView(input);
                builder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        PreferenceStore.putStringPref(MainScreen.this.context, "XTAL freq", name);
                    }
                });
                builder.create().show();
                break;
        }

        return true;
    }

    @Override
    public void o() {

    }

    @Override
    public void m() {

    }

    @Override
    public void c(int amount) {

    }

    @Override
    public void a(com.google.android.gms.ads.reward.RewardItem reward) {
        // The granted reward is handed to CompileBalance, the same store canAddLine is asked
        // before each new line.
        CompileBalance.addReward(context, reward);
        hideBannerAd();
    }


    @Override
    public void l() {

    }

    @Override
    public void n() {

    }

    @Override
    public void p() {

    }

    @Override
    protected void onPause() {
        rewardedAd.a((Context) this);
        super.onPause();
    }

    /**
     * When SavedFileManager reports another open file than the one loaded, the activity restarts
     * itself so onCreate restores that file.
     */
    @Override
    protected void onResume() {
        rewardedAd.b(this);
        super.onResume();
        if (currentFileId != SavedFileManager.getCurrentOpenFileId(this)) {
            Intent i = new Intent(context, MainScreen.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Save and exit runs saveProgram before finish; exit finishes without saving.
        DialogHelper.createConfirmDialog(
                context,
                "Are you sure want to exit?",
                "Any unsaved changes will be lost!",
                "Save and exit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProgram();
                        finish();
                    }
                },
                "exit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        ).show();

    }

    /**
     * Rebuilds the label and EQU tables, then runs checkAddressOperands, checkRelTargets and
     * checkAfterEnd in that order, stopping at the first failure. Every code line adds an entry,
     * including unlabelled lines under the empty name. The tables stay filled afterwards, and
     * CompileTask's resolveOperand depends on them, so runProgram follows a checkProgram call.
     */
    private boolean checkProgram() {
        labelNames = new ArrayList<String>();
        equNames = new ArrayList<String>();
        labelValues = new ArrayList<String>();
        equValues = new ArrayList<String>();
        final int linesCount = linesContainer.getChildCount();
        LinearLayout line;
        EditText labelInput;
        EditText directiveInput;

        for (int i = 0; i < linesCount; i++) {
            line = (LinearLayout) linesContainer.getChildAt(i);
            if (line != buttonRow && isCodeLine(line)) {
                labelInput = (EditText) line.getChildAt(0);
                // A label's value is the address in its hint as of the last refresh.
                String addr = labelInput.getHint().toString();
                String label = labelInput.getText().toString();
                labelNames.add(label);
                labelValues.add(addr);

            } else if (line != buttonRow && !isCodeLine(line)) {
                directiveInput = (EditText) line.getChildAt(1);
                // Only EQU directives enter the table: the name comes from the label field and the
                // value from the operand, so LIMIT EQU 3F maps LIMIT to 3F.
                if (directiveInput.getText().toString().equalsIgnoreCase("EQU")) {
                    labelInput = (EditText) line.getChildAt(0);
                    String val = ((EditText) line.getChildAt(2)).getText().toString();
                    String label = labelInput.getText().toString();
                    equNames.add(label);
                    equValues.add(val);
                }
            }
        }
        boolean result = checkAddressOperands();

        if (result) {
            result = checkRelTargets();
        }

        if (result) {
            result = checkAfterEnd();
        }

        return result;
    }

    /**
     * Index of the first END directive, or the child count when there is none, in which case
     * checkAfterEnd finds no lines after it.
     */
    private int findEndLine() {
        final int childCount = linesContainer.getChildCount();
        LinearLayout line;
        for (int i = 0; i < childCount; i++) {
            line = (LinearLayout) linesContainer.getChildAt(i);
            if (line != buttonRow && !isCodeLine(line) && ((EditText) line.getChildAt(1)).getText().toString().equalsIgnoreCase("END")) {
                return linesContainer.indexOfChild(line);

            }
        }

        return linesContainer.getChildCount();
    }

    /**
     * Turns every field of every line after the first END red and fails when any such line exists;
     * buttonRow is skipped if it sits there. With END at index 5 of 8 children, indices 6 and 7
     * are checked.
     */
    private Boolean checkAfterEnd() {
        Boolean result = false;
        int a = findEndLine();
        final int childCount = linesContainer.getChildCount();
        Boolean error = false;

        LinearLayout line;
        EditText inputField;
        for (int i = a + 1; i < childCount; i++) {
            line = (LinearLayout) linesContainer.getChildAt(i);
            if (line != buttonRow) {
                for (int j = 0; j < line.getChildCount(); j++) {
                    inputField = (EditText) line.getChildAt(j);
                    inputField.setTextColor(Color.RED);
                    error = true;
                }
            }
        }
        if (error) {
            Toast.makeText(getApplicationContext(), "Delete lines after END they are of no use",
                    Toast.LENGTH_SHORT).show();
        }
        if (error == false) {
            result = true;
        }
        return result;
    }

    /**
     * Checks the code-line operands whose hints are not rel, addr11 or addr16. A literal form from
     * isOperand passes; otherwise it must be #NAME for an EQU whose value with # prepended passes
     * isImmediateValue on a MOV line or isHexImmediate8 elsewhere. ADD with #LIMIT where LIMIT EQU
     * 3F passes; with LIMIT EQU 1234 it fails. Anything else, an empty field included, turns red.
     */
    private boolean checkRelTargets() {
        final int childCount = linesContainer.getChildCount();
        boolean result = true;
        LinearLayout line;
        EditText operand;
        for (int i = 0; i < childCount; i++) {
            line = (LinearLayout) linesContainer.getChildAt(i);
            if (line != buttonRow && isCodeLine(line)) {
                for (int j = 2; j < line.getChildCount(); j++) {
                    operand = (EditText) line.getChildAt(j);
                    String val = operand.getText().toString();
                    String hint = operand.getHint().toString();
                    if (!hint.equalsIgnoreCase("rel") && !hint.equalsIgnoreCase("addr11") && !hint.equalsIgnoreCase("addr16") && !isOperand(val)) {
                        if (val.startsWith("#") && equNames.contains(val.substring(1))) {
                            String equValue = "#" + equValues.get(equNames.indexOf(val.substring(1)));

                            String mnemonic = ((EditText) line.getChildAt(1)).getText().toString();
                            if (isImmediateValue(equValue) && mnemonic.equalsIgnoreCase("MOV")) {

                                operand.setTextColor(Color.BLACK);
                            } else if (isHexImmediate8(equValue)) {
                                operand.setTextColor(Color.BLACK);
                            } else {
                                Toast.makeText(getApplicationContext(), "Value of " + val.substring(1) + " is Invalid", Toast.LENGTH_SHORT).show();
                                operand.setTextColor(Color.RED);
                                result = false;
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Value of " + val + " not found", Toast.LENGTH_SHORT).show();
                            operand.setTextColor(Color.RED);
                            result = false;
                        }
                    } else {
                        operand.setTextColor(Color.BLACK);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks operands hinted rel, addr11 or addr16 on any line: a known label or any of the forms
     * 0xnn, numeric addr11 or 0xnnnn passes, whatever the hint; otherwise the field turns red with
     * a toast. The hints set by updateOperandHints, not the mnemonic, decide which fields are
     * checked.
     */
    private boolean checkAddressOperands() {
        final int childCount = linesContainer.getChildCount();
        boolean result = true;
        LinearLayout line;
        EditText operand;
        for (int i = 0; i < childCount; i++) {
            line = (LinearLayout) linesContainer.getChildAt(i);
            if (line != buttonRow) {
                for (int j = 2; j < line.getChildCount(); j++) {
                    operand = (EditText) line.getChildAt(j);
                    String hint = operand.getHint().toString();
                    String val = operand.getText().toString();
                    if (hint.equalsIgnoreCase("rel") || hint.equalsIgnoreCase("addr11") || hint.equalsIgnoreCase("addr16")) {
                        // Unlabelled lines are in the table under "", which names no target.
                        if (!val.equals("") && labelNames.contains(val)) {
                            operand.setTextColor(Color.BLACK);
                        } else if (isHexAddr8(val) || isAddr11(val) || isHexAddr16(val)) {
                            operand.setTextColor(Color.BLACK);
                        } else {
                            operand.setTextColor(Color.RED);
                            Toast.makeText(getApplicationContext(), "Value of " + val + " is Invalid", Toast.LENGTH_SHORT).show();
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps an operand to the text stored for the compiled line: literal forms come back unchanged,
     * a label becomes its address hint, #NAME becomes # plus the EQU value, and anything else an
     * empty string. LOOP on a line hinted 0x0004 gives 0x0004.
     */
    protected String resolveOperand(String value) {
        if (!isRegister(value) && !isIndirectRegister(value) && !isDirectAddress(value)
                && !isBitAddress(value) && !isAddr11(value) && !isHexAddr16(value) && !isHexImmediate16(value)
                && !isHexImmediate8(value) && !isHexAddr8(value) && !value.equalsIgnoreCase("a") && !value.equalsIgnoreCase("c") && !value.equalsIgnoreCase("DPTR") && !value.equalsIgnoreCase("@A+DPTR")) {
            if (labelNames.contains(value)) {
                return labelValues.get(labelNames.indexOf(value));
            } else if (value.startsWith("#") && equNames.contains(value.substring(1))) {
                return "#" + equValues.get(equNames.indexOf(value.substring(1)));
            } else {
                return "";
            }
        } else {
            return value;
        }

    }

    /**
     * Writes each code line to UserCodeDao as address, mnemonic and up to three resolved operands,
     * numbered from 1 over code lines only; a line is inserted only when updating its number
     * changes no rows. Progress advances once per child, directives and buttonRow included,
     * matching the dialog maximum.
     */
    private class CompileTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            int lineIndex = 1;
            LinearLayout line;
            EditText temp;
            for (int i = 0; i < linesContainer.getChildCount(); i++) {
                line = (LinearLayout) linesContainer.getChildAt(i);

                if (line != buttonRow && isCodeLine(line)) {
                    // Slots for operand fields the line lacks stay as empty strings.
                    String[] code = {"", "", "", "", ""};
                    for (int j = 0; j < line.getChildCount(); j++) {
                        temp = (EditText) line.getChildAt(j);
                        if (j == 0) {
                            code[j] = temp.getHint().toString();
                        } else if (j == 1) {
                            code[j] = temp.getText().toString();
                        } else {
                            code[j] = resolveOperand(temp.getText().toString());
                        }
                    }
                    UserCodeLine userCode = UserCodeDao.newCode(code[0], code[1], code[2], code[3], code[4]);
                    userCode.setLineNumber(lineIndex);
                    if (UserCodeDao.updateUserCode(context, userCode) == 0) {
                        UserCodeDao.insertUserCode(context, userCode);
                    }
                    lineIndex++;
                }
                publishProgress(0);
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.incrementProgressBy(1);
        }

        /**
         * Runs on the main thread after the loop; Run opens only for a run request, and the flag
         * is cleared either way.
         */
        @Override
        protected void onPostExecute(Long aLong) {
            progressDialog.dismiss();
            if (runRequested) {
                Intent run = new Intent(getBaseContext(), Run.class);
                startActivity(run);
            }
            runRequested = false;
        }
    }

    /**
     * Replaces the shared progressDialog with one sized to the child count, then starts
     * CompileTask.
     */
    private void runProgram() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(linesContainer.getChildCount());
        progressDialog.setMessage("");
        progressDialog.setTitle("Running..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        CompileTask task = new CompileTask();
        task.execute();
    }
}
