/*
 * Lists the saved programs from SavedFileManager in a single-choice list, with the currently open
 * program pre-checked. The options menu then opens, deletes or renames whichever row is checked.
 * Opening records the choice through SavedFileManager and leaves the screen; delete and rename ask
 * the user first and reload the list afterward. Leaving, whether by opening or by back, goes
 * through interstitialAd: when its a() returns true its b() runs instead, and the listener set in
 * onCreate finishes the activity from its own a() callback.
 */
package com.BrasaLor.The_8051_Simulator;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.BrasaLor.The_8051_Simulator.storage.SavedFileManager;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;

import java.util.ArrayList;
import java.util.HashMap;

public class SavedPrograms extends android.support.v7.app.AppCompatActivity {

    ListView listView;
    /**
     * One list object lasts for the screen's lifetime and the SimpleAdapter holds it, so reloads
     * must change its contents in place rather than assign a new list.
     */
    ArrayList<HashMap<String,String>> programs;
    Activity activity;
    SimpleAdapter adapter;
    private h interstitialAd;
    /**
     * Stored so the anonymous listeners below can pass the activity as a context.
     */
    public SavedPrograms() {
        activity = this;
    }

    private void reloadPrograms() {
        programs.clear();
        programs.addAll(SavedFileManager.listFileMaps(activity));
        adapter.notifyDataSetChanged();

        // Checks the row whose rowid string equals the open file id. For example, with open id 3
        // the row with rowid "3" is checked, and if no row matches none is checked. Every map must
        // contain a rowid key, or equals throws NullPointerException.
        if (programs.size() > 0) {
            int openFileId = SavedFileManager.getCurrentOpenFileId(activity);
            for (int i = 0; i < programs.size(); i++) {
                if (programs.get(i).get("rowid").equals(String.valueOf(openFileId))) {
                    listView.setItemChecked(i,true);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // When a() is false, back behaves as usual. Otherwise b() runs, and closing is left to the
        // listener set in onCreate.
        if (interstitialAd.a())
            interstitialAd.b();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_programs);
        listView = (ListView)findViewById(R.id.savedProgramsList);
        programs = new ArrayList<>();
        adapter = new SimpleAdapter(activity, programs, android.R.layout.simple_list_item_single_choice,
                                            new String[]{"title"} , new int[]{android.R.id.text1});
        listView.setAdapter(adapter);
        reloadPrograms();

        interstitialAd = new h(this);
        interstitialAd.a(getString(R.string.save_full_screen_ad));
        // This override of a() calls finish(), which closes the activity after b() was run from
        // the back or open paths.
        interstitialAd.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a() {
                super.a();
                finish();
            }
        });
        c_2 adRequest = new  c_2.a().a();
        interstitialAd.a(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.saved_prog_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Position and rowid are read before the menu item is examined, so with no row checked,
        // as in an empty list, no action is taken.
        final int checkedItemPosition = listView.getCheckedItemPosition();
        if (checkedItemPosition == ListView.INVALID_POSITION)
            return true;
        final HashMap<String,String> program = programs.get(checkedItemPosition);
        // rowid is parsed as an int, so a non-numeric value throws NumberFormatException here.
        final int rowId = Integer.parseInt(program.get("rowid"));

        switch (item.getItemId()) {
            case R.id.action_modify_internal:
                // Records the chosen id before leaving, so later code can read it through
                // SavedFileManager.
                SavedFileManager.setCurrentOpenFileId(activity ,rowId);
                if (interstitialAd.a())
                    interstitialAd.b();
                else
                    finish();
                break;

            case R.id.action_delete_internal:
                DialogHelper
                        .createConfirmDialog(activity, "Are you sure?", "Delete program "+program.get("title") + "?", "Proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                    SavedFileManager.deleteFile(activity, rowId);
                                    reloadPrograms();
                            }
                        }, "Back", null)
                        .show();

                break;

            case R.id.action_rename_internal:
                // Row id 1 is refused with a toast. Any other id is renamed to the text exactly as
                // entered, which may be empty.
                if(rowId != 1) {
                    DialogHelper.showInputDialog(this, "Enter new name", "Rename " + program.get("title") + " to", new DialogHelper.InputCallback() {
                        @Override
                        public void onInput(String result) {
                            SavedFileManager.renameEntry(activity, rowId, result);
                            reloadPrograms();
                        }
                    });
                } else {
                    Toast.makeText(activity, "Its a system temporary file, cannot be renamed", Toast.LENGTH_SHORT).show();
                }


                break;
        }
        return true;
    }
}
