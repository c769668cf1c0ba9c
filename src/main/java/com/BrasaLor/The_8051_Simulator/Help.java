/*
 * Shows a landscape, fullscreen help screen as an expandable list of ten fixed topics. Each
 * topic's hard-coded text entries are built in populateTopics and handed to ExpandableHelpAdapter.
 * Tapping either entry under the last topic leaves the app: the first opens a document in an
 * external viewer and the second opens a mail chooser with a subject and body filled in. The click
 * handler picks these rows by position, so the order of the topics and of those two entries must
 * stay as built.
 */
package com.BrasaLor.The_8051_Simulator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Help extends android.support.v7.app.AppCompatActivity{
    ExpandableListView helpList;
    ExpandableHelpAdapter adapter;
    List<String>topics;
    HashMap<String,List<String>> topicContent;
    /**
     * The 44 mnemonics listed under Instruction Set, in alphabetical order; the keyword notes tell
     * users these names cannot serve as labels.
     */
    private String[] reservedWords={"ACALL","ADD","ADDC","AJMP","ANL","CJNE","CLR","CPL","DA","DEC","DIV","DJNZ","INC",
            "JB","JBC","JC","JMP","JNB","JNC","JNZ","JZ","LCALL","LJMP","MOV","MOVC","MOVX","MUL","NOP","ORL","POP","PUSH","RET",
            "RETI","RL","RLC","RR","RRC","SETB","SJMP","SUBB","SWAP","XCH","XCHD","XRL"};
    /**
     * Creates new collections on each call, so a second call replaces the content rather than
     * appending to it. The order of the titles added here is the order the groups appear in, and
     * index 9 must stay the reference topic for the click handler.
     */
    private void populateTopics()
    {
        topics=new ArrayList<>();
        topicContent=new HashMap<>();
        topics.add("IMP Notes");
        topics.add("Example Code");
        topics.add("Instruction Set");
        topics.add("Directives");
        topics.add("Error Solving");
        topics.add("Reserve Keywords");
        topics.add("Data Types Supported");
        topics.add("Limitations Of Simulator");
        topics.add("Saving To Text");
        topics.add("Reference & Support");


       // The put calls at the end decide which list shows under which title.
       List<String> notes=new ArrayList<>();
        List<String> exampleCode=new ArrayList<>();
        List<String> directives=new ArrayList<>();
        List<String> errorSolving=new ArrayList<>();
        List<String> keywordRules=new ArrayList<>();
        List<String> dataTypes=new ArrayList<>();
        List<String> limitations=new ArrayList<>();
        List<String> savingToText=new ArrayList<>();
        List<String> referenceAndSupport=new ArrayList<>();
        List<String> instructionSet=new ArrayList<>();
        // Each string becomes one list row, shown verbatim with its embedded line breaks.
        notes.add("To address a direct ram location only two characters are needed one is heigher hex and other is lower hex\n" +
                "Eg:- To move data in A to a ram location 54h simply write\n MOV 54,A ");
        notes.add("Do not use EQU directive for representing a direct address, the assembler only supports" +
                " representation of constant hex values by EQU\n" +
                "Eg:- Assuming Count being an EQU already assigned\n MOV A,#Count is valid" +"\n MOV A,Count is invalid" +
                " since EQU cannot be used to point to a address");
        notes.add("The Simulator only supports values in hex as input and output,"+
                " using anyother format would result in error\n"+
                "Eg:- MOV A,#23 is valid(23 is taken as 23H)\nNote: Do not include Letter H at end or 0x at the start after hex data\n  MOV A,#255 is invalid ");
        notes.add("No label should match with the reserved key words\nPlease check the list of reserved keywords");

        // The whole five-line example is one row; the next string explains it step by step.
        exampleCode.add("0x0000: MOV A, #12\n0x0002: MOV 23, #45\n0x0005: MOV B, A\n0x0007: MOV P0, 23\n0x000A: SETB C");
        exampleCode.add("First step copies hex value 12 into A\nSecond step copies hex value 45 into Ram location 23\nThird step copies value in A into B"+
                    "\nFourth step copies hex value at ram location 23 into P0\nFifth step sets the carry flag to 1"+
                    "\nFinal output A=12,B=12,PSW=80,P0=45");

        errorSolving.add("Make sure you pressed done after editing one of the previous lines\nOr Simply check the hints of all labels if any says invalid check its previous line");
        errorSolving.add("Check all lines for extra spaces(even at end of data)\nEg:- MOV A,#32<space> will give error remove space at end");
        errorSolving.add("Check No. of Characters at all operands\nEg:- MOV A,#054 will result in error use MOV A,#54 instead");
        errorSolving.add("To access any bit of sfrs use format (SFR).n n=0:7\nEg:- SETB TCON.5 is valid while\n SETB TF0 is invalid");

        keywordRules.add("All Mnemonics i.e ACALL,ADD...XCHD are reserved key words using these will result in unexpected errors");
        keywordRules.add("A Label or EQU should not start with number, it can though end with number");

        dataTypes.add("Currently only hex data type is supported stay tune to updates as in future compatbility will be added");

        limitations.add("Since there is no room for simulation of external memory devices the instruction\n MOVX dest,src is invalid and will be treated as NOP if at all encountered");
        limitations.add("Also Since there is no support for DB directive, the instruction\n MOVC A,@A+DPTR is invalid and will be treated as NOP if at all encountered");

        savingToText.add("The Save to text button in main menu, creates a text file(.txt) into a folder" +
                " named 8051 Codes in internal or external memory of the phone depending upon the phone environment");
        savingToText.add("Putting .asm at end may result in unexpected results");

        // Copies the mnemonics in array order, so the displayed list keeps the array's
        // alphabetical order.
        for(int i=0;i<reservedWords.length;i++)
            instructionSet.add(reservedWords[i]);
        directives.add("ORG--> Eg:- ORG 0x0000");
        directives.add("EQU--> Eg:- count EQU 12");
        directives.add("END");
        // This entry's text is only shown as a label. The click handler opens its own copy of the
        // address, so changing one does not change the other.
        referenceAndSupport.add("http://www.atmel.in/Images/doc0509.pdf");
        referenceAndSupport.add("Mail query(Click to send email to support)");
        topicContent.put(topics.get(0),notes);
        topicContent.put(topics.get(1),exampleCode);
        topicContent.put(topics.get(2),instructionSet);
        topicContent.put(topics.get(3),directives);
        topicContent.put(topics.get(4),errorSolving);
        topicContent.put(topics.get(5),keywordRules);
        topicContent.put(topics.get(6),dataTypes);
        topicContent.put(topics.get(7),limitations);
        topicContent.put(topics.get(8),savingToText);
        topicContent.put(topics.get(9),referenceAndSupport);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView(R.layout.help);
        // On a portrait device, forcing landscape can recreate the activity, in which case
        // onCreate runs again and rebuilds the topics.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        helpList=(ExpandableListView)findViewById(R.id.helpparent);
        // Must run before the adapter is built, because the adapter stores these list and map
        // references directly.
        populateTopics();
        adapter=new ExpandableHelpAdapter(this,topics,topicContent);
        helpList.setAdapter(adapter);
        helpList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group 9 is the reference topic: child 0 is the document row and child 1 is the
                // mail row. No other row does anything when tapped.
                if(groupPosition==9 && childPosition==0)
                {
                    Intent i= new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.atmel.in/Images/doc0509.pdf"));
                    startActivity(i);
                }
                else if(groupPosition==9 && childPosition==1)
                {
                    // The extras fill in the recipient, subject and body. The chooser lets the
                    // user pick an app, and when none can take the intent a short toast is shown
                    // instead.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "8051 Simulator Help");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Problem:- ");
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send mail using.."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
    }
}
