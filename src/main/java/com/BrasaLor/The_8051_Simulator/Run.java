/*
 * Simulates an 8051 on an Android screen. Program rows from UserCodeDao, stored as mnemonic and
 * operand strings, are interpreted one at a time. RAM and SFRs are kept as two-digit hex strings
 * in one 256-entry list, and the program counter is a string. A background ExecutionTask runs each
 * instruction through a handler that updates memory, the PC and the machine-cycle count, then
 * advances timers, serial output, interrupts and parity by the cycles that instruction used.
 * Buttons set the flags the task polls, reset rebuilds state under the activity's lock, and
 * updateDisplay copies registers to the views. Creation also passes the package signatures through
 * an Encryptor.
 */
package com.BrasaLor.The_8051_Simulator;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.BrasaLor.The_8051_Simulator.storage.UserCodeDao;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All simulator state lives in fields that both the UI thread and the task's background thread
 * touch. The only synchronized blocks are in the reset button handler and in doInBackground, so
 * updateDisplay and the RAM viewer read memory without the lock.
 */
public class Run extends AppCompatActivity implements View.OnClickListener {

    private static final boolean enabled = true;
    /**
     * verifySignature compares the Encryptor output with this value when it is non-empty, and
     * otherwise with MainScreen.expectedSignature. onCreate assigns it only when MainScreen's
     * value is empty.
     */
    public static String expectedSignature = "";
    /**
     * Created in onCreate before verifySignature runs. verifySignature calls encryptAsync on it,
     * so that order must hold.
     */
    protected Encryptor updateChecker;

    /**
     * Display-only views that updateDisplay refreshes. The R0–R7 views show whichever register
     * bank PSW selects at refresh time, not fixed addresses.
     */
    private TextView nextInstructionView,
            cycleCountView,
            timeView,
            instructionCountView,
            accView,
            bView,
            pswView,
            dphView,
            dplView,
            ieView,
            ipView,
            pconView,
            spView,
            r5View,
            tmodView,
            tconView,
            th0View,
            tl0View,
            th1View,
            tl1View,
            sconView,
            sbufView,
            pcView,
            r6View,
            r0View,
            r1View,
            r2View,
            r3View,
            r4View,
            r7View,
            ramValueView;

    /**
     * The port boxes are both input and output. readPortInputs parses them into P0–P3 before every
     * instruction, and updateDisplay writes the port bytes back into them. ramLocationInput holds
     * a hex address for the RAM viewer.
     */
    private EditText ramLocationInput,
            p0Input,
            p1Input,
            p2Input,
            p3Input;

    /**
     * Has 65536 slots indexed by code address. Each slot is {mnemonic, operand1, operand2,
     * operand3}, and slots never loaded all share the one emptyLine array.
     */
    private ArrayList<String[]> program;
    private ArrayList<String> memory;
    /**
     * Shared placeholder row. Its empty mnemonic matches no entry in mnemonics, so
     * executeInstruction runs it as a one-cycle NOP and updateDisplay shows it as NOP.
     */
    private String[] emptyLine;
    /**
     * Usually "0xHHHH" as produced by toHexAddress, but jumps store the raw target operand.
     * parseNumber accepts both forms, e.g. "0x0020" and "20" both give 32. The substring calls in
     * pushProgramCounter and the call handlers need the "0xHHLL" form.
     */
    private String programCounter;
    /**
     * Parallel to sfrNames by index: sfrAddress finds a name's position there and returns the
     * address at the same position. Both arrays must be reordered together, e.g. index 17 pairs
     * "SP" with 0x81.
     */
    private int[] sfrAddresses = {0xE0, 0xF0, 0xD0, 0xB8, 0xB0,
            0xA8, 0xA0, 0x98, 0x99,
            0x90, 0x88, 0x89, 0x8A,
            0x8B, 0x8C, 0x8D, 0x80,
            0x81, 0x82, 0x83, 0x87};

    /**
     * Each mnemonic's position is its case number in executeInstruction's switch, from ACALL at 0
     * to XRL at 43. Inserting or reordering entries changes which handler runs.
     */
    private String[] mnemonics = {
            "ACALL",
            "ADD", "ADDC",
            "AJMP", "ANL",
            "CJNE", "CLR",
            "CPL", "DA",
            "DEC", "DIV",
            "DJNZ", "INC",
            "JB", "JBC",
            "JC", "JMP",
            "JNB", "JNC",
            "JNZ", "JZ",
            "LCALL", "LJMP",
            "MOV", "MOVC",
            "MOVX", "MUL",
            "NOP", "ORL",
            "POP", "PUSH",
            "RET", "RETI",
            "RL", "RLC",
            "RR", "RRC",
            "SETB", "SJMP",
            "SUBB", "SWAP",
            "XCH", "XCHD",
            "XRL"};

    /**
     * Also decides which operands isDirectAddress and isSfrName accept as symbolic addresses.
     * Matching is case-insensitive, so "psw" and "PSW" both resolve to 0xD0.
     */
    private String[] sfrNames = {"A", "B",
            "PSW", "IP",
            "P3", "IE",
            "P2", "SCON",
            "SBUF", "P1",
            "TCON", "TMOD",
            "TL0", "TL1",
            "TH0", "TH1",
            "P0", "SP",
            "DPL", "DPH",
            "PCON"};

    /**
     * The prefixes accepted in NAME.bit notation. isBitNotation, getBitByteName and getBitIndex
     * scan them in this order and stop at the first name that is followed by a dot.
     */
    private String[] bitAddressableNames = {"P0", "P1",
            "P2", "P3",
            "TCON", "SCON",
            "IP", "IE",
            "PSW", "A",
            "B"};

    /**
     * Total machine cycles. Each handler adds its own count, and updateDisplay converts the total
     * to microseconds.
     */
    private int cycleCount = 0;
    /**
     * Holds the total before an instruction, then the difference after it. tickTimers and
     * transmitSerial loop once per cycle in that difference.
     */
    private int lastInstructionCycles = 0;
    /**
     * Modes 0–3 from TMOD, refreshed by readTimerModes after each instruction. A TMOD write
     * therefore changes counting from the following instruction onward.
     */
    private int timer1Mode = 0;
    private int timer0Mode = 0;
    /**
     * Mode 0–3 from SCON bits 7 and 6, refreshed by readSerialMode after each instruction.
     */
    private int serialMode = 0;
    /**
     * How many bits of the current frame have been written to P3.1. It is set back to 0 when
     * checkSerialTransmit starts a frame.
     */
    private int serialBitIndex = 0;
    /**
     * Counts timer 1 mode-2 overflows while a frame is busy and is zeroed on overflows when idle.
     * Serial modes 1 and 3 send one bit each time it reaches 32, or 16 with SMOD set.
     */
    private int serialCycles = 0;
    private int instructionCount = 0;
    /**
     * Crystal frequency in MHz from the "XTAL freq" preference. updateDisplay multiplies cycles by
     * 12 / xtalFrequency.
     */
    private float xtalFrequency = 12;
    /**
     * Mirror TCON TR1 and TR0. readTimerFlags refreshes them after each instruction.
     */
    private Boolean timer1Running = false;
    private Boolean timer0Running = false;
    /**
     * True from the SBUF write that starts a frame until its last bit is out and TI is set.
     */
    private Boolean serialBusy = false;
    /**
     * Tracks the level last written to P3.0 as a shift clock. Successive bits alternate between
     * writing 0 and 1.
     */
    private Boolean serialToggle = false;
    /**
     * Step or Run sets this to release the task's wait loop. The task clears it before waiting
     * again.
     */
    private Boolean stepRequested = false;
    /**
     * True in Run mode. The task then skips its wait between instructions and refreshes the views
     * only about every 100 instructions.
     */
    private Boolean running = false;
    /**
     * True from execute(), which runs onPreExecute, until onPostExecute. onClick starts the task
     * only while this is false.
     */
    private Boolean executing = false;
    /**
     * SBUF as captured just before each instruction. checkSerialTransmit treats any difference
     * afterwards as a write, so writing the same value again starts nothing.
     */
    private String previousSbuf = "00";
    /**
     * The interrupt in service: the TCON flag RETI should clear, "IE0", "TF0", "IE1" or "TF1", or
     * "TI" for the serial interrupt, whose flag is left to the program. It is empty when no
     * interrupt is in service; no other is taken until RETI empties it.
     */
    private String pendingInterrupt = "";

    /**
     * An AsyncTask executes only once, so onPostExecute and the reset button replace this with a
     * fresh ExecutionTask for the next Step or Run.
     */
    private ExecutionTask simulationTask;
    /**
     * Passed to UserCodeDao, PreferenceStore and the Encryptor call.
     */
    Context context = this;

    /**
     * Accepts only an uppercase R followed by one octal digit. R0–R7 pass, while "r3" fails the
     * case-sensitive startsWith and "R8" fails the base-8 parse.
     */
    private Boolean isRegister(String operand) {
        Boolean result = false;

        if (operand.startsWith("R") && operand.length() == 2) {

            try {
                Long.parseLong(operand.substring(1), 8);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * RL A. The byte is expanded to eight binary characters and rotated so the top bit wraps to
     * bit 0, then stored back. For example, 81 becomes 03. Carry is not touched.
     */
    private void rotateAccLeft() {
        String accValue = readMemory(sfrAddress("A"));
        String accBinary = toBinaryByte(accValue);
        String rotatedBinary = rotateLeftBits(accBinary);
        // The rotated string is always eight characters, so it parses to 0–255 and toHexByte only
        // pads it.
        int rotatedDecimal = Integer.parseInt(rotatedBinary, 2);
        String rotatedHex = toHexByte(rotatedDecimal);

        memory.set(sfrAddress("A"), rotatedHex);
        advancePc(1);
        cycleCount += 1;
    }

    private Boolean isIndirectRegister(String operand) {

        return operand.equalsIgnoreCase("@R1") || operand.equalsIgnoreCase("@R0") ? true : false;
    }

    /**
     * RETI pops the return address in the layout pushProgramCounter and the call methods use. The
     * high byte is at SP, the low byte at SP-1, and SP then drops by two. Example: SP=09, [09]=01,
     * [08]=23 gives PC 0x0123 and SP 07.
     */
    private void returnFromInterrupt() {
        int spValue = parseNumber(readMemory(sfrAddress("SP")));
        String addressHigh = memory.get(spValue);
        String newSpHex = toHexByte(spValue - 1);

        memory.set(sfrAddress("SP"), newSpHex);

        String addressLow = memory.get(spValue - 1);
        programCounter = "0x" + addressHigh + addressLow;

        newSpHex = toHexByte(spValue - 2);
        memory.set(sfrAddress("SP"), newSpHex);
        cycleCount += 2;

        // Clear interrupt flags when returning
        switch (pendingInterrupt) {
            case "IE0":
                writeBit(sfrAddress("TCON"), 1, '0');
                break;

            case "TF0":
                writeBit(sfrAddress("TCON"), 5, '0');
                break;

            case "IE1":
                writeBit(sfrAddress("TCON"), 3, '0');
                break;

            case "TF1":
                writeBit(sfrAddress("TCON"), 7, '0');
                break;
        }
        pendingInterrupt = "";
    }

    /**
     * RET uses the same layout as RETI: high byte at SP, low byte at SP-1, then SP drops by two.
     * Unlike RETI it leaves pendingInterrupt alone, so a routine entered through an interrupt and
     * ending in RET keeps further interrupts blocked.
     */
    private void returnFromSubroutine() {
        int spValue = parseNumber(readMemory(sfrAddress("SP")));
        String addressHigh = memory.get(spValue);
        String newSpHex = toHexByte(spValue - 1);

        memory.set(sfrAddress("SP"), newSpHex);

        String addressLow = memory.get(spValue - 1);
        // The two stored bytes are joined behind "0x", giving the "0xHHLL" form that advancePc and
        // the call handlers expect.
        programCounter = "0x" + addressHigh + addressLow;

        newSpHex = toHexByte(spValue - 2);
        memory.set(sfrAddress("SP"), newSpHex);
        cycleCount += 2;
    }

    /**
     * Two hex digits such as "30" or any SFR name count as direct. "A" is an SFR name and
     * therefore passes too, which is why the handlers test for "A" before calling this.
     */
    private boolean isDirectAddress(String operand) {
        boolean result = false;

        if (operand.length() == 2 && isHexValue(operand)) {
            result = true;
        } else if (isSfrName(operand)) {
            result = true;
        }

        return result;
    }

    /**
     * Handles NOP, and also MOVC, MOVX and every unmatched or empty mnemonic. It always moves one
     * byte and counts one cycle.
     */
    private void nop() {
        advancePc(1);
        cycleCount += 1;
    }

    /**
     * Any text that Long.parseLong accepts in base 16 counts, including a leading sign. Length
     * limits are left to callers such as isDirectAddress and isImmediate.
     */
    private boolean isHexValue(String operand) {
        boolean result = false;

        try {
            Long.parseLong(operand, 16);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * MUL AB puts the low byte of the product in A and the high byte in B, clears CY and sets OV
     * when the product exceeds FF. For example, A 50 times B A0 is 12800 = 0x3200, so A becomes
     * 00, B becomes 32 and OV is set.
     */
    private void multiply() {
        String aValue = readMemory(sfrAddress("A"));
        String bValue = readMemory(sfrAddress("B"));
        int aDec = parseNumber(aValue);
        int bDec = parseNumber(bValue);
        int product = aDec * bDec;
        // The product is at most 255 × 255 = 65025, so toHexAddress never wraps it here.
        // substring(4) is the low byte and substring(2, 4) the high byte.
        String productHex = toHexAddress(product);
        String newA = productHex.substring(4);
        String newB = productHex.substring(2, 4);

        memory.set(sfrAddress("A"), newA);
        memory.set(sfrAddress("B"), newB);

        if (product > 255) {
            writeBit(sfrAddress("PSW"), 2, '1');
        } else {
            writeBit(sfrAddress("PSW"), 2, '0');
        }

        writeBit(sfrAddress("PSW"), 7, '0');
        advancePc(1);
        cycleCount += 4;
    }

    private boolean isSfrName(String operand) {
        boolean result = false;

        for (int sfrIndex = 0; sfrIndex < sfrNames.length; sfrIndex++) {
            if (operand.equalsIgnoreCase(sfrNames[sfrIndex])) {
                result = true;
                break;
            }
        }

        return result;
    }

    private int sfrAddress(String sfrName) {
        int address = 0;

        for (int sfrIndex = 0; sfrIndex < sfrNames.length; sfrIndex++) {
            if (sfrName.equalsIgnoreCase(sfrNames[sfrIndex])) {
                address = sfrAddresses[sfrIndex];
                break;
            }
        }

        return address;
    }

    private void jumpIndirect() {
        String dpValue = readMemory(sfrAddress("DPH")) + readMemory(sfrAddress("DPL"));
        String aValue = readMemory(sfrAddress("A"));
        programCounter = toHexAddress(parseNumber(dpValue) + parseNumber(aValue));

        cycleCount += 2;
    }

    /**
     * DIV AB puts the quotient in A and the remainder in B and clears OV and CY. For example, A 0F
     * and B 04 give A 03 and B 03.
     */
    private void divide() {
        String aValue = readMemory(sfrAddress("A"));
        String bValue = readMemory(sfrAddress("B"));
        int aDec = parseNumber(aValue);
        int bDec = parseNumber(bValue);
        int a = 0;
        int b = 0;

        // When B is 0 the integer division throws ArithmeticException. The catch sets OV, clears
        // CY, loads FF into both A and B, and still moves one byte and counts four cycles.
        try {
            a = aDec / bDec;
            b = aDec % bDec;
        } catch (Exception e) {
            writeBit(sfrAddress("PSW"), 2, '1');
            writeBit(sfrAddress("PSW"), 7, '0');
            String newA = toHexByte(255);
            String newB = toHexByte(255);

            memory.set(sfrAddress("A"), newA);
            memory.set(sfrAddress("B"), newB);
            advancePc(1);
            cycleCount += 4;
            return;
        }

        String newA = toHexByte(a);
        String newB = toHexByte(b);

        memory.set(sfrAddress("A"), newA);
        memory.set(sfrAddress("B"), newB);

        writeBit(sfrAddress("PSW"), 7, '0');
        writeBit(sfrAddress("PSW"), 2, '0');
        advancePc(1);
        cycleCount += 4;
    }

    /**
     * Exactly "#" plus two hex digits, e.g. "#3C". "#3" fails, and "#1234" fails here and is left
     * to isImmediate16.
     */
    private boolean isImmediate(String operand) {
        boolean result = false;

        if (operand.startsWith("#") && operand.length() == 3 && isHexValue(operand.substring(1))) {
            result = true;
        }

        return result;
    }

    /**
     * DA A adds 06 when the low nibble exceeds 9 or AC is set, then adds 60 when the high nibble
     * exceeds 9 or CY is set. A sum above FF sets CY, but CY is never cleared here.
     */
    private void decimalAdjust() {
        // cStr is PSW bit 6 (AC) and cyStr is bit 7 (CY).
        String cStr = getBit(sfrAddress("PSW"), 6);
        String cyStr = getBit(sfrAddress("PSW"), 7);
        String aValue = readMemory(sfrAddress("A"));
        int originalADec = parseNumber(aValue);
        int a = 0;
        // A is a two-character string, so the first character is the high nibble and the second is
        // the low nibble.
        String aHexStr = aValue.substring(1);
        String aHigherHexStr = aValue.substring(0, 1);
        int aLowerNibble = parseNumber(aHexStr);
        int aHigherNibble = parseNumber(aHigherHexStr);

        if (aLowerNibble > 9 || cStr.equalsIgnoreCase("1")) {
            a = parseNumber("06") + originalADec;

            String newA0 = toHexByte(a);

            if (a > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            }

            memory.set(sfrAddress("A"), newA0);
        }

        // A and CY are read again so that the high-nibble test sees the result and carry of the
        // low-nibble step.
        cyStr = getBit(sfrAddress("PSW"), 7);
        aValue = readMemory(sfrAddress("A"));
        originalADec = parseNumber(aValue);
        aHigherHexStr = aValue.substring(0, 1);
        aHigherNibble = parseNumber(aHigherHexStr);

        // Example: A 9B. The low nibble B exceeds 9, so A becomes A1. Its high nibble A then
        // exceeds 9, so 60 is added to give 101, which sets CY and stores 01.
        if (aHigherNibble > 9 || cyStr.equalsIgnoreCase("1")) {
            a = parseNumber("60") + originalADec;

            String newA = toHexByte(a);

            if (a > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            }

            memory.set(sfrAddress("A"), newA);
        }

        advancePc(1);
        cycleCount += 1;
    }

    /**
     * Accepts NAME.bit notation, or two hex digits whose first is 0–7. That covers bit addresses
     * 00–7F, which writeDirectBit, toggleDirectBit and readBit map into bytes 0x20–0x2F.
     */
    private boolean isBitAddress(String operand) {
        boolean bitAddress = true;

        if (!isBitNotation(operand)) {
            if (operand.length() == 2) {

                if (isHexValue(operand)) {

                    try {
                        Long.parseLong(operand.substring(0, 1), 8);
                    } catch (Exception e) {
                        bitAddress = false;
                    }
                } else {
                    bitAddress = false;
                }
            } else {
                bitAddress = false;
            }
        }

        return bitAddress;
    }

    /**
     * Returns the address of R0 in the register bank that PSW's RS1 and RS0 bits select: 0, 8, 16
     * or 24.
     */
    private int registerBankBase() {
        String pswByte = readMemory(sfrAddress("PSW"));
        int pswDec = parseNumber(pswByte);
        String pswBinary = Integer.toBinaryString(pswDec);

        // Prepending eight zeros and then dropping as many leading characters as the binary had
        // leaves exactly the last eight, so the result is left-padded.
        pswBinary = ("00000000" + pswBinary).substring(pswBinary.length());
        // Characters 3 and 4 are PSW bits 4 and 3 (RS1, RS0). For example, PSW 18 gives
        // "00011000", bits "11" and base 24, so R2 is at address 26.
        pswBinary = pswBinary.substring(3, 5);
        int baseAddress = 0;

        if (pswBinary.equalsIgnoreCase("00")) {
            baseAddress = 0;

        } else if (pswBinary.equalsIgnoreCase("01")) {
            baseAddress = 8;

        } else if (pswBinary.equalsIgnoreCase("10")) {
            baseAddress = 16;

        } else if (pswBinary.equalsIgnoreCase("11")) {
            baseAddress = 24;
        }

        return baseAddress;
    }

    /**
     * Needs a listed name, a dot and an octal number, e.g. "P1.7". "P1.8" fails because 8 is not
     * an octal digit, and "XX.1" fails because no name matches.
     */
    private boolean isBitNotation(String operand) {
        boolean result = false;

        for (int byteIndex = 0; byteIndex < bitAddressableNames.length; byteIndex++) {

            if (operand.startsWith(bitAddressableNames[byteIndex] + ".")) {

                try {
                    String reg = operand.substring(operand.indexOf(".") + 1);
                    Long.parseLong(reg, 8);
                    result = true;
                } catch (Exception e) {
                }

                break;
            }
        }

        return result;
    }

    /**
     * Returns the matching prefix name, or an empty string when none matches. sfrAddress then
     * turns an empty name into 0.
     */
    private String getBitByteName(String operand) {
        String result = "";

        for (int byteIndex = 0; byteIndex < bitAddressableNames.length; byteIndex++) {

            if (operand.startsWith(bitAddressableNames[byteIndex] + ".")) {
                result = bitAddressableNames[byteIndex];
                break;
            }
        }

        return result;
    }

    /**
     * Reads stored rows 1 to count. Each row is {address, mnemonic, op1, op2, op3} and is put into
     * program at its hex address, so a later row for the same address replaces an earlier one.
     */
    private void loadProgram() {
        int codeCount = UserCodeDao.countUserCode(context);

        for (int pos = 1; pos <= codeCount; pos++) {
            String[] codeString = UserCodeDao.loadUserCode(context, String.valueOf(pos));

            // A row that comes back as a single null element ends loading early, and the rows
            // after it are not read.
            if (Arrays.equals(codeString, new String[]{null})) {
                break;
            }

            String address = codeString[0];
            // The address is hex text, so "0010" lands in slot 16.
            int addressValue = parseNumber(address);
            String[] code = new String[4];

            code[0] = codeString[1];
            code[1] = codeString[2];
            code[2] = codeString[3];
            code[3] = codeString[4];

            program.set(addressValue, code);
        }
    }

    /**
     * Returns the octal number after the dot, e.g. 7 for "P1.7", or 0 when no listed name prefixes
     * the operand. Callers test isBitNotation first.
     */
    private int getBitIndex(String operand) {
        int bitIndex = 0;

        for (int byteIndex = 0; byteIndex < bitAddressableNames.length; byteIndex++) {

            if (operand.startsWith(bitAddressableNames[byteIndex] + ".")) {

                String reg = operand.substring(operand.indexOf(".") + 1);
                long bit = Long.parseLong(reg, 8);

                bitIndex = (int) bit;
                break;
            }
        }

        return bitIndex;
    }

    /**
     * All 65536 program slots refer to the same emptyLine array, so emptyLine must be assigned
     * before this runs. loadProgram puts new arrays into slots rather than editing the shared one.
     */
    private void initMemory() {
        memory = new ArrayList<String>();
        program = new ArrayList<String[]>();

        for (int pos = 0; pos < 65536; pos++) {
            program.add(emptyLine);
        }

        // All 256 bytes start at "00". The callers then set SP and the ports themselves.
        for (int pos = 0; pos < 256; pos++) {
            memory.add("00");
        }
    }

    /**
     * Restores power-on state: counters and flags are cleared, memory is rebuilt, and the program
     * is reloaded from storage. It then sets PC 0000, SP 07 and the ports to FF and redraws the
     * views. The reset button calls it on the UI thread inside its synchronized block.
     */
    private void reset() {
        cycleCount = 0;
        lastInstructionCycles = 0;
        timer1Mode = 0;
        timer0Mode = 0;
        serialMode = 0;
        serialBitIndex = 0;
        serialCycles = 0;
        instructionCount = 0;
        timer1Running = false;
        timer0Running = false;
        serialBusy = false;
        serialToggle = false;
        stepRequested = false;
        running = false;
        previousSbuf = "00";
        pendingInterrupt = "";
        // A fresh emptyLine array is made before initMemory, so the new program list shares it.
        emptyLine = new String[]{"", "", "", ""};
        initMemory();
        loadProgram();
        // The PC must be a valid address string before updateDisplay, which looks up the
        // instruction at it.
        programCounter = "0x0000";
        memory.set(sfrAddress("SP"), "07");

        memory.set(sfrAddress("P0"), "FF");
        memory.set(sfrAddress("P1"), "FF");
        memory.set(sfrAddress("P2"), "FF");
        memory.set(sfrAddress("P3"), "FF");
        updateDisplay();
    }

    /**
     * Only MOV DPTR uses this. "#1234" passes, while "#12" does not.
     */
    private boolean isImmediate16(String operand) {
        boolean result = false;

        // Format: #NNNN (16-bit immediate)
        if (operand.startsWith("#") && operand.length() == 5 && isHexValue(operand.substring(1))) {
            result = true;
        }

        return result;
    }

    /**
     * Flips a stored "0" to '1' and a "1" to '0'. getBit returns only those two strings for
     * well-formed bytes.
     */
    private void toggleBit(int byteAddress, int bitIndex) {
        String bit = getBit(byteAddress, bitIndex);

        if (bit.equalsIgnoreCase("0")) {
            writeBit(byteAddress, bitIndex, '1');
        } else if (bit.equalsIgnoreCase("1")) {
            writeBit(byteAddress, bitIndex, '0');
        }
    }

    /**
     * bitIndex must be 0–7. Bit 7 is the first character of the binary string, so index 7 -
     * bitIndex picks the bit. For example, writing '1' at bit 7 of "00" gives "10000000", which is
     * stored as "80".
     */
    private void writeBit(int byteAddress, int bitIndex, char bitValue) {
        String byteValue = readMemory(byteAddress);
        String byteBinary = toBinaryByte(byteValue);

        char[] bits = byteBinary.toCharArray();
        bits[7 - bitIndex] = bitValue;
        byteBinary = String.valueOf(bits);
        String hex = toHexByte(Integer.parseInt(byteBinary, 2));

        memory.set(byteAddress, hex);
    }

    private void exchangeLowNibble(String operand) {
        String aValue = readMemory(sfrAddress("A"));
        String aLowerHex = aValue.substring(1);
        String pointerStr = operand.substring(2);
        // The operand is "@R0" or "@R1", so the digit after the first two characters picks the
        // register that holds the RAM pointer.
        int pointerIdx = Integer.valueOf(pointerStr);
        int pointerAddress = parseNumber(readMemory(registerBankBase() + pointerIdx));
        String ramValue = readMemory(pointerAddress);
        String ramLowerHex = ramValue.substring(1);
        String newRam = ramValue.substring(0, 1) + aLowerHex;
        String newA = aValue.substring(0, 1) + ramLowerHex;

        memory.set(sfrAddress("A"), newA);
        memory.set(pointerAddress, newRam);
        advancePc(1);
        cycleCount += 1;
    }

    /**
     * Bit addresses 0–127 select byte 0x20 + address / 8 and bit address % 8. For example, bit 2B
     * (43) is bit 3 of byte 0x25.
     */
    private void writeDirectBit(String operand, char value) {
        int originalBit = parseNumber(operand);
        int byteAddress = 0;
        int bitAddress = originalBit;

        if (originalBit <= 7) {
            byteAddress = 0x20;
            bitAddress = originalBit - 0;

        } else if (originalBit > 7 && originalBit <= 15) {
            byteAddress = 0x21;
            bitAddress = originalBit - 8;

        } else if ((originalBit > 15 && originalBit <= 23)) {
            byteAddress = 0x22;
            bitAddress = originalBit - 16;

        } else if ((originalBit > 23 && originalBit <= 31)) {
            byteAddress = 0x23;
            bitAddress = originalBit - 24;

        } else if ((originalBit > 31 && originalBit <= 39)) {
            byteAddress = 0x24;
            bitAddress = originalBit - 32;

        } else if ((originalBit > 39 && originalBit <= 47)) {
            byteAddress = 0x25;
            bitAddress = originalBit - 40;

        } else if ((originalBit > 47 && originalBit <= 55)) {
            byteAddress = 0x26;
            bitAddress = originalBit - 48;

        } else if ((originalBit > 55 && originalBit <= 63)) {
            byteAddress = 0x27;
            bitAddress = originalBit - 56;

        } else if ((originalBit > 63 && originalBit <= 71)) {
            byteAddress = 0x28;
            bitAddress = originalBit - 64;

        } else if ((originalBit > 71 && originalBit <= 79)) {
            byteAddress = 0x29;
            bitAddress = originalBit - 72;

        } else if ((originalBit > 79 && originalBit <= 87)) {
            byteAddress = 0x2A;
            bitAddress = originalBit - 80;

        } else if ((originalBit > 87 && originalBit <= 95)) {
            byteAddress = 0x2B;
            bitAddress = originalBit - 88;

        } else if ((originalBit > 95 && originalBit <= 103)) {
            byteAddress = 0x2C;
            bitAddress = originalBit - 96;

        } else if ((originalBit > 103 && originalBit <= 111)) {
            byteAddress = 0x2D;
            bitAddress = originalBit - 104;

        } else if ((originalBit > 111 && originalBit <= 119)) {
            byteAddress = 0x2E;
            bitAddress = originalBit - 112;

        } else if ((originalBit > 119 && originalBit <= 127)) {
            byteAddress = 0x2F;
            bitAddress = originalBit - 120;

        } else {
            bitAddress = 0;
        }

        writeBit(byteAddress, bitAddress, value);
    }

    private void logicalXor(String operand1, String operand2) {
        if (operand1.equalsIgnoreCase("A")) {

            if (isRegister(operand2)) {
                int accDec = parseNumber(readMemory(sfrAddress("A")));
                String regStr = operand2.substring(1);
                int regIdx = Integer.valueOf(regStr);
                // Rn is read at registerBankBase() + n, so the same name reaches a different byte
                // after RS1 and RS0 change.
                int regDec = parseNumber(readMemory(registerBankBase() + regIdx));
                int xorDec = accDec ^ regDec;
                String xorHex = toHexByte(xorDec);

                memory.set(sfrAddress("A"), xorHex);

                advancePc(1);
                cycleCount += 1;

            } else if (isIndirectRegister(operand2)) {
                int accDec = parseNumber(readMemory(sfrAddress("A")));
                String pointerStr = operand2.substring(2);
                int pointerIdx = Integer.valueOf(pointerStr);
                // @Ri reads the register first and uses its value as the RAM address. For example,
                // R1 holding 40 makes the operand byte 0x40.
                int pointerAddress = parseNumber(readMemory(registerBankBase() + pointerIdx));
                int ramDec = parseNumber(readMemory(pointerAddress));
                int xorDec = accDec ^ ramDec;
                String xorHex = toHexByte(xorDec);

                memory.set(sfrAddress("A"), xorHex);

                advancePc(1);
                cycleCount += 1;

            } else if (isDirectAddress(operand2)) {
                int accDec = parseNumber(readMemory(sfrAddress("A")));
                String directHex;

                // An SFR name resolves through sfrAddress, and anything else is parsed as a hex
                // RAM address.
                if (isSfrName(operand2)) {
                    directHex = readMemory(sfrAddress(operand2));
                } else {
                    directHex = readMemory(parseNumber(operand2));
                }

                int directDec = parseNumber(directHex);
                int xorDec = directDec ^ accDec;
                String xorHex = toHexByte(xorDec);

                memory.set(sfrAddress("A"), xorHex);
                advancePc(2);
                cycleCount += 1;

            } else if (isImmediate(operand2)) {
                int accDec = parseNumber(readMemory(sfrAddress("A")));
                String dataHex = operand2.substring(1);
                int dataDec = parseNumber(dataHex);
                int xorDec = accDec ^ dataDec;
                String xorHex = toHexByte(xorDec);

                memory.set(sfrAddress("A"), xorHex);

                advancePc(2);
                cycleCount += 1;
            }
        } else if (isDirectAddress(operand1)) {
            // Both the old value and the target index are taken before the result is written, so
            // the XOR is applied in place to that byte.
            String byteHex;
            int address;

            if (isSfrName(operand1)) {
                byteHex = readMemory(sfrAddress(operand1));
                address = sfrAddress(operand1);
            } else {
                byteHex = readMemory(parseNumber(operand1));
                address = parseNumber(operand1);
            }

            int byteDec = parseNumber(byteHex);

            if (operand2.equalsIgnoreCase("A")) {
                int accDec = parseNumber(readMemory(sfrAddress("A")));
                int xorDec = byteDec ^ accDec;
                String xorHex = toHexByte(xorDec);

                memory.set(address, xorHex);

                advancePc(2);
                cycleCount += 1;

            } else if (isImmediate(operand2)) {
                String dataHex = operand2.substring(1);
                int dataDec = parseNumber(dataHex);
                int xorDec = byteDec ^ dataDec;
                String xorHex = toHexByte(xorDec);

                memory.set(address, xorHex);

                advancePc(3);
                cycleCount += 2;
            }
        }
    }

    /**
     * CJNE jumps to operand3 when the two values differ, and sets CY when the first is smaller.
     * Equal values leave CY unchanged and fall through by three bytes. For example, A 05 against
     * #07 sets CY and jumps, and A 07 against #05 clears CY and jumps.
     */
    private void compareAndJump(String operand1, String operand2, String operand3) {
        String destination = operand3;

        if (operand1.equalsIgnoreCase("A")) {
            int accDec = parseNumber(readMemory(sfrAddress("A")));
            String compareHex = null;

            // The direct test comes first. "#07" is three characters and not an SFR name, so it
            // reaches the immediate branch.
            if (isDirectAddress(operand2)) {

                if (isSfrName(operand2)) {
                    compareHex = readMemory(sfrAddress(operand2));
                } else {
                    compareHex = readMemory(parseNumber(operand2));
                }

            } else if (isImmediate(operand2)) {
                compareHex = operand2.substring(1);
            }

            int compareDec = parseNumber(compareHex);

            if (accDec != compareDec) {
                if (accDec > compareDec) {
                    writeBit(sfrAddress("PSW"), 7, '0');
                } else {
                    writeBit(sfrAddress("PSW"), 7, '1');
                }

                // The advance is replaced by the destination, so only the fall-through path keeps
                // PC + 3.
                advancePc(3);
                programCounter = destination;
                cycleCount += 2;

            } else {
                advancePc(3);
                cycleCount += 2;
            }

        } else if (isRegister(operand1) || isIndirectRegister(operand1)) {
            int registerDec = 0;

            if (isRegister(operand1)) {
                String registerStr = operand1.substring(1);
                int registerIdx = Integer.valueOf(registerStr);
                registerDec = parseNumber(readMemory(registerBankBase() + registerIdx));
            } else {
                String registerStr = operand1.substring(2);
                int registerIdx = Integer.valueOf(registerStr);
                int registerAddress = parseNumber(readMemory(registerBankBase() + registerIdx));
                registerDec = parseNumber(readMemory(registerAddress));
            }

            // The register and @Ri forms compare only with an immediate. Any other second operand
            // is compared with 00.
            String compareHex = "00";

            if (isImmediate(operand2)) {
                compareHex = operand2.substring(1);
            }

            int compareDec = parseNumber(compareHex);

            if (registerDec != compareDec) {
                if (registerDec > compareDec) {
                    writeBit(sfrAddress("PSW"), 7, '0');
                } else {
                    writeBit(sfrAddress("PSW"), 7, '1');
                }

                advancePc(3);
                programCounter = destination;
                cycleCount += 2;

            } else {
                advancePc(3);
                cycleCount += 2;
            }
        }
    }

    /**
     * Finds the mnemonic's index in mnemonics, ignoring case, and dispatches on it. An unknown or
     * empty mnemonic leaves the index at 44, past every case, so the default branch runs it as a
     * one-cycle NOP.
     */
    private void executeInstruction(String[] instruction) {
        // Slots are {mnemonic, operand1, operand2, operand3}, and unused operands are empty
        // strings.
        String mnemonic = instruction[0];
        String operand1 = instruction[1];
        String operand2 = instruction[2];
        String operand3 = instruction[3];
        int mnemonicIndex = 0;

        while (mnemonicIndex < mnemonics.length) {
            if (mnemonic.equalsIgnoreCase(mnemonics[mnemonicIndex])) {
                break;
            }
            mnemonicIndex++;
        }

        if (mnemonicIndex == 100) {
            return;
        }

        switch (mnemonicIndex) {
            case 0: // ACALL
                absoluteCall(operand1);
                break;

            // ADD, ADDC, XCH and XCHD pass only operand2, because their handlers treat A as the
            // first operand without reading operand1.
            case 1: // ADD
                add(operand2);
                break;

            case 2: // ADDC
                addWithCarry(operand2);
                break;

            case 3: // AJMP
                absoluteJump(operand1);
                break;

            case 4: // ANL
                logicalAnd(operand1, operand2);
                break;

            case 5: // CJNE
                compareAndJump(operand1, operand2, operand3);
                break;

            case 6: // CLR
                clear(operand1);
                break;

            case 7: // CPL
                complement(operand1);
                break;

            case 8: // DA
                decimalAdjust();
                break;

            case 9: // DEC
                decrement(operand1);
                break;

            case 10: // DIV
                divide();
                break;

            case 11: // DJNZ
                decrementAndJump(operand1, operand2);
                break;

            case 12: // INC
                increment(operand1);
                break;

            case 13: // JB
                jumpIfBitSet(operand1, operand2);
                break;

            case 14: // JBC
                jumpIfBitSetAndClear(operand1, operand2);
                break;

            case 15: // JC
                jumpIfCarry(operand1);
                break;

            case 16: // JMP
                jumpIndirect();
                break;

            case 17: // JNB
                jumpIfBitNotSet(operand1, operand2);
                break;

            case 18: // JNC
                jumpIfNoCarry(operand1);
                break;

            case 19: // JNZ
                jumpIfAccNotZero(operand1);
                break;

            case 20: // JZ
                jumpIfAccZero(operand1, operand2);
                break;

            case 21: // LCALL
                longCall(operand1);
                break;

            case 22: // LJMP
                longJump(operand1);
                break;

            case 23: // MOV
                move(operand1, operand2);
                break;

            // MOVC and MOVX read or write no memory here. They only move one byte and count one
            // cycle.
            case 24: // MOVC
                nop();
                break;

            case 25: // MOVX
                nop();
                break;

            case 26: // MUL
                multiply();
                break;

            case 27: // NOP
                nop();
                break;

            case 28: // ORL
                logicalOr(operand1, operand2);
                break;

            case 29: // POP
                pop(operand1);
                break;

            case 30: // PUSH
                push(operand1);
                break;

            case 31: // RET
                returnFromSubroutine();
                break;

            case 32: // RETI
                returnFromInterrupt();
                break;

            case 33: // RL
                rotateAccLeft();
                break;

            case 34: // RLC
                rotateAccLeftThroughCarry();
                break;

            case 35: // RR
                rotateAccRight();
                break;

            case 36: // RRC
                rotateAccRightThroughCarry();
                break;

            case 37: // SETB
                setBit(operand1);
                break;

            case 38: // SJMP
                shortJump(operand1);
                break;

            // subtractWithBorrow takes operand1 but reads only operand2 and always subtracts from
            // A.
            case 39: // SUBB
                subtractWithBorrow(operand1, operand2);
                break;

            // SWAP acts on A whatever operand1 holds.
            case 40: // SWAP
                swapNibbles(operand1);
                break;

            case 41: // XCH
                exchange(operand2);
                break;

            case 42: // XCHD
                exchangeLowNibble(operand2);
                break;

            case 43: // XRL
                logicalXor(operand1, operand2);
                break;

            default: // Unknown mnemonic
                nop();
                break;
        }
    }

    /**
     * Returns "0" or "1" as a string, with bitIndex 0–7. Bit 7 is the first character of the
     * padded binary.
     */
    private String getBit(int byteAddress, int bitIndex) {
        String byteValue = readMemory(byteAddress);
        String byteBinary = toBinaryByte(byteValue);

        char[] bits = byteBinary.toCharArray();
        char bitValue = bits[7 - bitIndex];

        return String.valueOf(bitValue);
    }

    private void exchange(String operand) {
        if (isRegister(operand)) {
            String aValue = readMemory(sfrAddress("A"));
            int originalRegIndex = Integer.valueOf(operand.substring(1));
            int registerIndex = registerBankBase() + originalRegIndex;
            String registerValue = readMemory(registerIndex);

            memory.set(sfrAddress("A"), registerValue);
            memory.set(registerIndex, aValue);
            advancePc(1);
            cycleCount += 1;

        } else if (isIndirectRegister(operand)) {
            String aValue = readMemory(sfrAddress("A"));
            int originalRegIndex = Integer.valueOf(operand.substring(2));
            // The @Ri register's value is the RAM address exchanged with A, not the register's own
            // slot.
            int registerIndex = parseNumber(readMemory(registerBankBase() + originalRegIndex));
            String registerValue = readMemory(registerIndex);

            memory.set(sfrAddress("A"), registerValue);
            memory.set(registerIndex, aValue);
            advancePc(1);
            cycleCount += 1;

        } else if (isDirectAddress(operand)) {
            String aValue = readMemory(sfrAddress("A"));
            String byteValue;
            int byteIndex;

            if (isSfrName(operand)) {
                byteValue = readMemory(sfrAddress(operand));
                byteIndex = sfrAddress(operand);
            } else {
                byteValue = readMemory(parseNumber(operand));
                byteIndex = parseNumber(operand);
            }

            memory.set(sfrAddress("A"), byteValue);
            memory.set(byteIndex, aValue);
            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * SUBB subtracts the operand and CY from A. CY becomes the borrow and AC the borrow out of the
     * low nibble, and OV depends on CY. For example, A 10 minus #20 with CY 0 gives -16, stored as
     * f0, with CY 1, AC 0 and OV 1.
     */
    private void subtractWithBorrow(String operand1, String operand2) {
        // CY is captured first because the flag writes below overwrite it before the AC test uses
        // the carry value.
        int carry = Integer.valueOf(getBit(sfrAddress("PSW"), 7));

        if (isRegister(operand2)) {
            int dec0 = parseNumber(readMemory(sfrAddress("A")));
            String regHex = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(1)));
            int dec1 = parseNumber(regHex);
            int result = dec0 - dec1 - carry;
            // toHexByte wraps negative results to one byte through two's complement, so -1 becomes
            // "ff".
            String hex = toHexByte(result);

            if (result < 0) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            // A is written only at the end, so this still reads the low nibble of the original A.
            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleReg = parseNumber(regHex.substring(1));

            if (lowerNibbleA - lowerNibbleReg - carry < 0) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            // With a borrow, Byte.parseByte succeeds only for 00–7F, so OV is set for results
            // 80–FF. Without a borrow, OV is set for results below 80.
            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }

            } else if (255 - parseNumber(hex) > 127) {
                writeBit(sfrAddress("PSW"), 2, '1');
            } else {
                writeBit(sfrAddress("PSW"), 2, '0');
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(1);
            cycleCount += 1;

        } else if (isIndirectRegister(operand2)) {
            int dec0 = parseNumber(readMemory(sfrAddress("A")));
            String regHex = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(2)));
            String ramHex = readMemory(parseNumber(regHex));
            int dec1 = parseNumber(ramHex);
            int result = dec0 - dec1 - carry;
            String hex = toHexByte(result);

            if (result < 0) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleRam = parseNumber(ramHex.substring(1));

            if (lowerNibbleA - lowerNibbleRam - carry < 0) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }

            } else if (255 - parseNumber(hex) > 127) {
                writeBit(sfrAddress("PSW"), 2, '1');
            } else {
                writeBit(sfrAddress("PSW"), 2, '0');
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(1);
            cycleCount += 1;

        } else if (isDirectAddress(operand2)) {
            int dec0 = parseNumber(readMemory(sfrAddress("A")));
            String byteHex;

            if (isSfrName(operand2)) {
                byteHex = readMemory(sfrAddress(operand2));
            } else {
                byteHex = readMemory(parseNumber(operand2));
            }

            int dec1 = parseNumber(byteHex);
            int result = dec0 - dec1 - carry;
            String hex = toHexByte(result);

            if (result < 0) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleByte = parseNumber(byteHex.substring(1));

            if (lowerNibbleA - lowerNibbleByte - carry < 0) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }

            } else if (255 - parseNumber(hex) > 127) {
                writeBit(sfrAddress("PSW"), 2, '1');
            } else {
                writeBit(sfrAddress("PSW"), 2, '0');
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(2);
            cycleCount += 1;

        } else if (isImmediate(operand2)) {
            int dec0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex = operand2.substring(1);
            int dec1 = parseNumber(immHex);
            int result = dec0 - dec1 - carry;
            String hex = toHexByte(result);

            if (result < 0) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA - lowerNibbleImm - carry < 0) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }

            } else if (255 - parseNumber(hex) > 127) {
                writeBit(sfrAddress("PSW"), 2, '1');
            } else {
                writeBit(sfrAddress("PSW"), 2, '0');
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * Swaps the two hex characters, so "3C" becomes "C3". The operand is not read.
     */
    private void swapNibbles(String operand) {
        String hex = readMemory(sfrAddress("A"));
        String swappedHex = hex.substring(1) + hex.substring(0, 1);

        memory.set(sfrAddress("A"), swappedHex);
        advancePc(1);
        cycleCount += 1;
    }

    private void logicalOr(String operand1, String operand2) {
        if (operand1.equalsIgnoreCase("A")) {

            if (isRegister(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                String byteHex = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(1)));
                int dec1 = parseNumber(byteHex);
                int orDec = dec1 | dec0;
                String orHex = toHexByte(orDec);

                memory.set(sfrAddress("A"), orHex);

                advancePc(1);
                cycleCount += 1;

            } else if (isIndirectRegister(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                // The register named by @Ri holds the RAM address whose byte is ORed into A.
                int index = parseNumber(readMemory(registerBankBase() + Integer.valueOf(operand2.substring(2))));
                String byteHex = readMemory(index);
                int dec1 = parseNumber(byteHex);
                int orDec = dec1 | dec0;
                String orHex = toHexByte(orDec);

                memory.set(sfrAddress("A"), orHex);

                advancePc(1);
                cycleCount += 1;

            } else if (isDirectAddress(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                String byteHex;

                if (isSfrName(operand2)) {
                    byteHex = readMemory(sfrAddress(operand2));
                } else {
                    byteHex = readMemory(parseNumber(operand2));
                }

                int dec1 = parseNumber(byteHex);
                int orDec = dec0 | dec1;
                String orHex = toHexByte(orDec);

                memory.set(sfrAddress("A"), orHex);

                advancePc(2);
                cycleCount += 1;

            } else if (isImmediate(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                String dataHex = operand2.substring(1);
                int dec1 = parseNumber(dataHex);
                int orDec = dec0 | dec1;
                String orHex = toHexByte(orDec);

                memory.set(sfrAddress("A"), orHex);

                advancePc(2);
                cycleCount += 1;
            }
        } else if (isDirectAddress(operand1)) {
            String byteHex;
            int index;

            // The target address is taken from the same operand as the value, so the result goes
            // back to the byte it came from.
            if (isSfrName(operand1)) {
                byteHex = readMemory(sfrAddress(operand1));
                index = sfrAddress(operand1);
            } else {
                byteHex = readMemory(parseNumber(operand1));
                index = parseNumber(operand1);
            }

            int dec0 = parseNumber(byteHex);

            if (operand2.equalsIgnoreCase("A")) {
                int dec1 = parseNumber(readMemory(sfrAddress("A")));
                int orDec = dec0 | dec1;
                String orHex = toHexByte(orDec);

                memory.set(index, orHex);
                advancePc(2);
                cycleCount += 1;

            } else if (isImmediate(operand2)) {
                String dataHex = operand2.substring(1);
                int dec1 = parseNumber(dataHex);
                int orDec = dec0 | dec1;
                String orHex = toHexByte(orDec);

                memory.set(index, orHex);
                advancePc(3);
                cycleCount += 2;
            }
        } else if (operand1.equalsIgnoreCase("C") && isBitAddress(operand2)) {
            int dec0;

            if (isBitNotation(operand2)) {
                dec0 = Integer.valueOf(getBit(sfrAddress(getBitByteName(operand2)), getBitIndex(operand2)));
            } else {
                dec0 = Integer.valueOf(readBit(operand2));
            }

            int dec1 = Integer.valueOf(getBit(sfrAddress("PSW"), 7));
            int orDec = dec1 | dec0;
            String orStr = String.valueOf(orDec);

            writeBit(sfrAddress("PSW"), 7, orStr.charAt(0));
            advancePc(2);
            cycleCount += 2;
        }
    }

    private boolean isEven(int number) {
        return (number % 2) == 0;
    }

    /**
     * The format call builds a string of eight '1' characters, which parses to 255, so the XOR
     * inverts every bit. For example, 5A becomes A5.
     */
    private void complementRegister(int index) {
        int bits = 8;
        int dec0 = parseNumber(memory.get(index));
        int maximum = Integer.parseInt(String.format("%" + bits + "s", "").replace(" ", "1"), 2);
        int result = maximum ^ dec0;
        String hex = toHexByte(result);

        memory.set(index, hex);
    }

    /**
     * SJMP stores the destination operand as the PC text. No relative offset is computed:
     * parseNumber later reads the operand as an absolute hex address.
     */
    private void shortJump(String operand) {
        advancePc(2);
        programCounter = operand;
        cycleCount += 2;
    }

    private void move(String operand1, String operand2) {
        if (operand1.equalsIgnoreCase("A")) {

            if (isRegister(operand2)) {
                // The register's value is copied as its stored string, so no parsing or padding
                // happens on this path.
                String registerHex = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(1)));
                memory.set(sfrAddress("A"), registerHex);
                advancePc(1);
                cycleCount += 1;
            } else if (isIndirectRegister(operand2)) {
                // MOV A,@Ri reads the register's value as the RAM address and copies that byte
                // into A.
                String registerHex = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(2)));
                String ramHex = readMemory(parseNumber(registerHex));
                memory.set(sfrAddress("A"), ramHex);
                advancePc(1);
                cycleCount += 1;
            } else if (isDirectAddress(operand2)) {
                String byteHex;

                if (isSfrName(operand2)) {
                    byteHex = readMemory(sfrAddress(operand2));
                } else {
                    byteHex = readMemory(parseNumber(operand2));
                }

                memory.set(sfrAddress("A"), byteHex);
                advancePc(2);
                cycleCount += 1;
            } else if (isImmediate(operand2)) {
                // The immediate text is stored as written, keeping its letter case. Later
                // comparisons such as JZ's use equalsIgnoreCase.
                String hex = operand2.substring(1);
                memory.set(sfrAddress("A"), hex);
                advancePc(2);
                cycleCount += 1;
            }

        } else if (isRegister(operand1)) {
            // The register slot is fixed once from the current bank before the source is read.
            int registerIndex = registerBankBase() + Integer.valueOf(operand1.substring(1));

            if (operand2.equalsIgnoreCase("A")) {
                String aValue = readMemory(sfrAddress("A"));
                memory.set(registerIndex, aValue);
                advancePc(1);
                cycleCount += 1;
            } else if (isDirectAddress(operand2)) {
                String byteHex;

                if (isSfrName(operand2)) {
                    byteHex = readMemory(sfrAddress(operand2));
                } else {
                    byteHex = readMemory(parseNumber(operand2));
                }

                memory.set(registerIndex, byteHex);
                advancePc(2);
                cycleCount += 2;
            } else if (isImmediate(operand2)) {
                String hex = operand2.substring(1);
                memory.set(registerIndex, hex);
                advancePc(2);
                cycleCount += 1;
            }

        } else if (isDirectAddress(operand1) && !operand2.equalsIgnoreCase("C")) {
            int byteAddress;

            if (isSfrName(operand1)) {
                byteAddress = sfrAddress(operand1);
            } else {
                byteAddress = parseNumber(operand1);
            }

            // A direct destination such as 30 or an SFR name takes the source byte unchanged. The
            // byte and cycle counts differ by source form.
            if (operand2.equalsIgnoreCase("A")) {
                String aValue = readMemory(sfrAddress("A"));
                memory.set(byteAddress, aValue);
                advancePc(2);
                cycleCount += 1;
            } else if (isRegister(operand2)) {
                String registerValue = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(1)));
                memory.set(byteAddress, registerValue);
                advancePc(2);
                cycleCount += 2;
            } else if (isIndirectRegister(operand2)) {
                String registerValue = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(2)));
                int ramAddress = parseNumber(registerValue);
                String ramValue = readMemory(ramAddress);
                memory.set(byteAddress, ramValue);
                advancePc(2);
                cycleCount += 2;
            } else if (isDirectAddress(operand2)) {
                String byteHex;

                if (isSfrName(operand2)) {
                    byteHex = readMemory(sfrAddress(operand2));
                } else {
                    byteHex = readMemory(parseNumber(operand2));
                }

                memory.set(byteAddress, byteHex);
                advancePc(3);
                cycleCount += 2;
            } else if (isImmediate(operand2)) {
                String hex = operand2.substring(1);
                memory.set(byteAddress, hex);
                advancePc(3);
                cycleCount += 2;
            }

        } else if (isIndirectRegister(operand1)) {
            // The @Ri destination register holds the RAM address that is written. For example, R0
            // holding 40 sends the value to byte 0x40.
            int registerValue = parseNumber(readMemory(registerBankBase() + Integer.valueOf(operand1.substring(2))));

            if (operand2.equalsIgnoreCase("A")) {
                String aValue = readMemory(sfrAddress("A"));
                memory.set(registerValue, aValue);
                advancePc(1);
                cycleCount += 1;
            } else if (isDirectAddress(operand2)) {
                int byteAddress;
                String byteHex;

                if (isSfrName(operand2)) {
                    byteAddress = sfrAddress(operand2);
                    byteHex = readMemory(byteAddress);
                } else {
                    byteAddress = parseNumber(operand2);
                    byteHex = readMemory(byteAddress);
                }

                memory.set(registerValue, byteHex);
                advancePc(2);
                cycleCount += 2;
            } else if (isImmediate(operand2)) {
                String hex = operand2.substring(1);
                memory.set(registerValue, hex);
                advancePc(2);
                cycleCount += 1;
            }

        } else if (operand1.equalsIgnoreCase("C") && isBitAddress(operand2)) {
            String bitValue;

            if (isBitNotation(operand2)) {
                bitValue = getBit(sfrAddress(getBitByteName(operand2)), getBitIndex(operand2));
            } else {
                bitValue = readBit(operand2);
            }

            writeBit(sfrAddress("PSW"), 7, bitValue.charAt(0));
            advancePc(2);
            cycleCount += 2;
        } else if (operand2.equalsIgnoreCase("C") && isBitAddress(operand1)) {
            String bitToCopy = getBit(sfrAddress("PSW"), 7);

            if (isBitNotation(operand1)) {
                writeBit(sfrAddress(getBitByteName(operand1)), getBitIndex(operand1), bitToCopy.charAt(0));
            } else {
                writeDirectBit(operand1, bitToCopy.charAt(0));
            }

            advancePc(2);
            cycleCount += 2;
        } else if (operand1.equalsIgnoreCase("DPTR") && isImmediate16(operand2)) {
            // "#1234" splits as DPH "12" and DPL "34".
            String dptlHex = operand2.substring(3);
            String dpthHex = operand2.substring(1, 3);
            memory.set(sfrAddress("DPL"), dptlHex);
            memory.set(sfrAddress("DPH"), dpthHex);
            advancePc(3);
            cycleCount += 2;
        }
    }

    /**
     * Parses the PC text, adds the byte count and writes it back in "0xHHHH" form, wrapping past
     * FFFF. For example, "0xFFFF" plus 1 gives "0x0000", and a raw jump target "20" plus 2 gives
     * "0x0022".
     */
    private void advancePc(int steps) {
        programCounter = toHexAddress(parseNumber(programCounter) + steps);
    }

    /**
     * SETB C is one byte long. SETB on a named or numeric bit is two bytes, and both forms count
     * one cycle.
     */
    private void setBit(String operand) {
        if (operand.equalsIgnoreCase("C")) {
            writeBit(sfrAddress("PSW"), 7, '1');
            advancePc(1);
            cycleCount += 1;
        } else {

            if (isBitNotation(operand)) {
                writeBit(sfrAddress(getBitByteName(operand)), getBitIndex(operand), '1');
            } else {
                writeDirectBit(operand, '1');
            }

            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * JZ takes its target from operand1, and operand2 is not used. A is compared as text with
     * "00", ignoring case.
     */
    private void jumpIfAccZero(String operand1, String operand2) {
        String aValue = readMemory(sfrAddress("A"));
        String destination = operand1;

        if (aValue.equalsIgnoreCase("00")) {
            programCounter = destination;
            cycleCount += 2;

        } else {
            advancePc(2);
            cycleCount += 2;
        }
    }

    /**
     * A plain list lookup. Any index outside 0–255 throws IndexOutOfBoundsException.
     */
    private String readMemory(int index) {
        return memory.get(index);
    }

    /**
     * Each character takes its left neighbour's value and the first takes the last, so "10000001"
     * becomes "11000000". builder2 keeps the original string, so the shift never reads characters
     * it has already changed.
     */
    private String rotateRightBits(String bits) {
        StringBuilder builder1 = new StringBuilder(bits);
        StringBuilder builder2 = new StringBuilder(bits);
        char c;

        for (int index = 0; index < builder1.length(); index++) {
            if (index == 0) {
                c = builder2.charAt(builder1.length() - 1);
                builder1.setCharAt(index, c);
            } else {
                c = builder2.charAt(index - 1);
                builder1.setCharAt(index, c);
            }
        }

        return builder1.toString();
    }

    /**
     * JNB jumps to operand2 when the bit is 0 and otherwise steps over its three bytes. Both paths
     * count two cycles.
     */
    private void jumpIfBitNotSet(String operand1, String operand2) {
        String bit;
        String destination = operand2;

        if (isBitNotation(operand1)) {
            bit = getBit(sfrAddress(getBitByteName(operand1)), getBitIndex(operand1));
        } else {
            bit = readBit(operand1);
        }

        if (bit.equalsIgnoreCase("1")) {
            advancePc(3);
            cycleCount += 2;
        } else if (bit.equalsIgnoreCase("0")) {
            programCounter = destination;
            cycleCount += 2;
        }
    }

    /**
     * Values above 255 are reduced by 256 on each recursive call, e.g. 300 gives "2c". Negative
     * values come out as the low byte of their two's-complement hex, e.g. -1 gives "ff". Letters
     * are lowercase.
     */
    private String toHexByte(int decimal) {
        String hex = "";

        if (decimal > 255) {
            hex = toHexByte(decimal - 255 - 1);
        } else {

            hex = Integer.toHexString(decimal);
            hex = ("00" + hex).substring(hex.length());
        }

        return hex;
    }

    /**
     * Each character takes its right neighbour's value and the last takes the first, so "10000001"
     * becomes "00000011". builder2 keeps the original so no shifted value is read twice.
     */
    private String rotateLeftBits(String bits) {
        StringBuilder builder1 = new StringBuilder(bits);
        StringBuilder builder2 = new StringBuilder(bits);
        char c;

        for (int index = 0; index < builder1.length(); index++) {
            if (index + 1 == builder1.length()) {
                c = builder2.charAt(0);
                builder1.setCharAt(index, c);
            } else {
                c = builder2.charAt(index + 1);
                builder1.setCharAt(index, c);
            }
        }

        return builder1.toString();
    }

    /**
     * JBC clears the bit only on the taken path, then jumps to operand2. When the bit is 0 it
     * steps over three bytes.
     */
    private void jumpIfBitSetAndClear(String operand1, String operand2) {
        if (isBitNotation(operand1)) {
            String bit = getBit(sfrAddress(getBitByteName(operand1)), getBitIndex(operand1));

            if (bit.equalsIgnoreCase("0")) {
                advancePc(3);
                cycleCount += 2;

            } else if (bit.equalsIgnoreCase("1")) {
                writeBit(sfrAddress(getBitByteName(operand1)), getBitIndex(operand1), '0');
                programCounter = operand2;
                cycleCount += 2;
            }

        } else {
            String bit = readBit(operand1);
            String destination = operand2;

            if (bit.equalsIgnoreCase("0")) {
                advancePc(3);
                cycleCount += 2;

            } else if (bit.equalsIgnoreCase("1")) {
                writeDirectBit(operand1, '0');
                programCounter = destination;
                cycleCount += 2;
            }
        }
    }

    /**
     * PUSH increments SP, then stores at the new SP. For example, SP 07 with A 3C leaves SP 08 and
     * byte 08 holding 3C.
     */
    private void push(String operand) {
        String value;

        if (isSfrName(operand)) {
            int byteAddress = sfrAddress(operand);
            value = memory.get(byteAddress);
        } else {
            int byteAddress = parseNumber(operand);
            value = memory.get(byteAddress);
        }

        // SP is raised before the byte is stored, so the stack grows upward from the reset value
        // 07.
        int spValue = parseNumber(readMemory(sfrAddress("SP"))) + 1;
        String spHex = toHexByte(spValue);

        memory.set(sfrAddress("SP"), spHex);
        memory.set(spValue, value);
        advancePc(2);
        cycleCount += 2;
    }

    /**
     * JB jumps to operand2 when the bit is 1 and otherwise steps over its three bytes.
     */
    private void jumpIfBitSet(String operand1, String operand2) {
        String bit;

        if (isBitNotation(operand1)) {
            String byteName = getBitByteName(operand1);
            int byteIndex = sfrAddress(byteName);
            int bitIndex = getBitIndex(operand1);
            bit = getBit(byteIndex, bitIndex);

        } else {
            bit = readBit(operand1);
        }

        String destination = operand2;

        if (bit.equalsIgnoreCase("0")) {
            advancePc(3);
            cycleCount += 2;
        } else if (bit.equalsIgnoreCase("1")) {
            programCounter = destination;
            cycleCount += 2;
        }
    }

    /**
     * Always returns "0x" plus four lowercase hex digits. Values above 65535 lose 65536 on each
     * call, and negatives wrap through two's complement, so -1 gives "0xffff".
     */
    private String toHexAddress(int decimal) {
        String hex = "";

        if (decimal > 65535) {
            hex = toHexAddress(decimal - 65535 - 1);
        } else {
            hex = Integer.toHexString(decimal);
            hex = ("0000" + hex).substring(hex.length());
            hex = "0x" + hex;
        }

        return hex;
    }

    /**
     * POP copies the byte at SP to the target, then lowers SP. For example, SP 08 with byte 08
     * holding 3C loads 3C and leaves SP 07.
     */
    private void pop(String operand) {
        int byteAddress;

        if (isSfrName(operand)) {
            byteAddress = sfrAddress(operand);
        } else {
            byteAddress = parseNumber(operand);
        }

        // POP SP (address 81) stores the popped byte as the new SP and skips the decrement.
        if (byteAddress == parseNumber("81")) {
            int spValue = parseNumber(readMemory(sfrAddress("SP")));
            String ramValue = memory.get(spValue);

            memory.set(byteAddress, ramValue);
            advancePc(2);
            cycleCount += 2;

        } else {
            int spValue = parseNumber(readMemory(sfrAddress("SP")));
            String ramValue = memory.get(spValue);

            memory.set(byteAddress, ramValue);

            spValue = spValue - 1;

            String newSpHex = toHexByte(spValue);

            memory.set(sfrAddress("SP"), newSpHex);
            advancePc(2);
            cycleCount += 2;
        }
    }

    /**
     * DJNZ stores the decremented value and jumps to operand2 unless the value reached zero. For
     * example, R2 at 01 becomes 00 and falls through, while R2 at 00 becomes -1, is stored as ff,
     * and jumps.
     */
    private void decrementAndJump(String operand1, String operand2) {
        String destination = operand2;

        if (isRegister(operand1)) {
            int byteAddress = registerBankBase() + Integer.valueOf(operand1.substring(1));
            int decimal0 = parseNumber(readMemory(byteAddress)) - 1;

            if (decimal0 == 0) {
                String hex0 = toHexByte(decimal0);
                memory.set(byteAddress, hex0);

                advancePc(2);
                cycleCount += 2;

            } else {
                String hex0 = toHexByte(decimal0);
                memory.set(byteAddress, hex0);
                advancePc(2);
                programCounter = destination;
                cycleCount += 2;
            }

        } else if (isDirectAddress(operand1)) {

            if (isSfrName(operand1)) {
                int decimal0 = parseNumber(readMemory(sfrAddress(operand1))) - 1;
                String hex0 = toHexByte(decimal0);

                if (decimal0 == 0) {
                    hex0 = toHexByte(decimal0);
                    memory.set(sfrAddress(operand1), hex0);

                    // A direct operand falls through by three bytes, while on the jump path the
                    // advance is replaced by the destination.
                    advancePc(3);
                    cycleCount += 2;

                } else {
                    memory.set(sfrAddress(operand1), hex0);
                    advancePc(2);
                    programCounter = destination;
                    cycleCount += 2;
                }

            } else {
                int decimal0 = parseNumber(readMemory(parseNumber(operand1))) - 1;
                String hex0 = toHexByte(decimal0);

                if (decimal0 == 0) {
                    hex0 = toHexByte(decimal0);
                    memory.set(parseNumber(operand1), hex0);

                    advancePc(3);
                    cycleCount += 2;

                } else {
                    memory.set(parseNumber(operand1), hex0);
                    advancePc(2);
                    programCounter = destination;
                    cycleCount += 2;
                }
            }
        }
    }

    /**
     * Copies the four port boxes into P0–P3 before every instruction, on the task's background
     * thread. An empty box reads as 00, and toHexByte reduces larger values to one byte, so "1FF"
     * becomes "ff".
     */
    public void readPortInputs() {
        // Port 0 => P0
        // Port 1 => P1
        // Port 2 => P2
        // Port 3 => P3
        int p0Index = sfrAddress("P0");
        int p1Index = sfrAddress("P1");
        int p2Index = sfrAddress("P2");
        int p3Index = sfrAddress("P3");
        String p0Input = this.p0Input.getText().toString();
        String p1Input = this.p1Input.getText().toString();
        String p2Input = this.p2Input.getText().toString();
        String p3Input = this.p3Input.getText().toString();
        String p0Hex, p1Hex, p2Hex, p3Hex;

        if (p0Input.equalsIgnoreCase("")) {
            p0Hex = "00";
        } else {
            p0Hex = p0Input;
        }

        if (p1Input.equalsIgnoreCase("")) {
            p1Hex = "00";
        } else {
            p1Hex = p1Input;
        }

        if (p2Input.equalsIgnoreCase("")) {
            p2Hex = "00";
        } else {
            p2Hex = p2Input;
        }

        if (p3Input.equalsIgnoreCase("")) {
            p3Hex = "00";
        } else {
            p3Hex = p3Input;
        }

        // parseNumber reads the box text as hex, so "10" means 16.
        int p0Decimal = parseNumber(p0Hex);
        int p1Decimal = parseNumber(p1Hex);
        int p2Decimal = parseNumber(p2Hex);
        int p3Decimal = parseNumber(p3Hex);

        p0Hex = toHexByte(p0Decimal);
        p1Hex = toHexByte(p1Decimal);
        p2Hex = toHexByte(p2Decimal);
        p3Hex = toHexByte(p3Decimal);

        memory.set(p0Index, p0Hex);
        memory.set(p1Index, p1Hex);
        memory.set(p2Index, p2Hex);
        memory.set(p3Index, p3Hex);
    }

    /**
     * PSW bit 0 becomes 1 when A holds an odd number of one bits. For example, A 07 (three ones)
     * sets it and A 03 (two ones) clears it.
     */
    public void updateParityFlag() {
        if (isParityEven()) {
            writeBit(sfrAddress("PSW"), 0, '0');
        } else {
            writeBit(sfrAddress("PSW"), 0, '1');
        }
    }

    /**
     * Shows the instruction at the PC, with an empty slot shown as NOP and operands joined by
     * commas. It then shows the counters, SFRs, the current bank's R0–R7, the port bytes, and the
     * RAM byte named in the location box.
     */
    public void updateDisplay() {
        int pcDecimal = parseNumber(programCounter);
        String[] instruction = program.get(pcDecimal);
        String mnemonic = instruction[0];
        String operand0 = instruction[1];
        String operand1 = instruction[2];
        String operand2 = instruction[3];

        if(mnemonic.equalsIgnoreCase("")) {
            nextInstructionView.setText("NOP");

        } else if(operand0.equalsIgnoreCase("")) {
            nextInstructionView.setText(mnemonic);

        } else if(operand1.equalsIgnoreCase("")) {
            nextInstructionView.setText(mnemonic + " " + operand0);

        } else if(operand2.equalsIgnoreCase("")) {
            nextInstructionView.setText(mnemonic + " " + operand0 + "," + operand1);

        } else {
            nextInstructionView.setText(mnemonic + " " + operand0 + "," + operand1 + "," + operand2);
        }

        cycleCountView.setText(String.valueOf(cycleCount));

        // Each machine cycle is twelve crystal clocks. With xtalFrequency in MHz, the time is
        // therefore in microseconds; 100 cycles at 11.0592 give 108.507uS.
        float factor = 12 / xtalFrequency;
        float time = factor * cycleCount;

        String timeStr = String.format("%.3f", time);
        timeView.setText(timeStr + "uS");

        instructionCountView.setText(String.valueOf(instructionCount));
        accView.setText(readMemory(sfrAddress("A")));
        bView.setText(readMemory(sfrAddress("B")));
        pswView.setText(readMemory(sfrAddress("PSW")));
        dphView.setText(readMemory(sfrAddress("DPH")));
        dplView.setText(readMemory(sfrAddress("DPL")));
        ieView.setText(readMemory(sfrAddress("IE")));
        ipView.setText(readMemory(sfrAddress("IP")));
        pconView.setText(readMemory(sfrAddress("PCON")));
        spView.setText(readMemory(sfrAddress("SP")));

        // The register views follow the bank PSW selects at the time of the refresh.
        int registerAddress = registerBankBase();

        r5View.setText(readMemory(registerAddress + 5));
        tmodView.setText(readMemory(sfrAddress("TMOD")));
        tconView.setText(readMemory(sfrAddress("TCON")));
        th0View.setText(readMemory(sfrAddress("TH0")));
        tl0View.setText(readMemory(sfrAddress("TL0")));
        th1View.setText(readMemory(sfrAddress("TH1")));
        tl1View.setText(readMemory(sfrAddress("TL1")));
        sconView.setText(readMemory(sfrAddress("SCON")));
        sbufView.setText(readMemory(sfrAddress("SBUF")));
        pcView.setText(programCounter);
        r6View.setText(readMemory(registerAddress + 6));
        // Writing the ports back into the boxes means the next readPortInputs reads the same bytes
        // unless the user edits a box.
        p0Input.setText(readMemory(sfrAddress("P0")));
        p1Input.setText(readMemory(sfrAddress("P1")));
        p2Input.setText(readMemory(sfrAddress("P2")));
        p3Input.setText(readMemory(sfrAddress("P3")));
        r0View.setText(readMemory(registerAddress + 0));
        r1View.setText(readMemory(registerAddress + 1));
        r2View.setText(readMemory(registerAddress + 2));
        r3View.setText(readMemory(registerAddress + 3));
        r4View.setText(readMemory(registerAddress + 4));
        r7View.setText(readMemory(registerAddress + 7));

        String ramLocation = ramLocationInput.getText().toString();

        // An empty location box shows byte 00.
        if (ramLocation.equalsIgnoreCase("")) {
            ramLocation = "00";
        }

        int ramIndex = parseNumber(ramLocation);
        String ramValue = readMemory(ramIndex);

        ramValueView.setText(ramValue);
    }

    private void increment(String operand) {
        if (operand.equalsIgnoreCase("DPTR")) {
            // DPH and DPL are joined into four hex digits and incremented as one 16-bit value. For
            // example, 00FF becomes DPH 01 and DPL 00, and FFFF wraps to 0000.
            int dptrValue = parseNumber(readMemory(sfrAddress("DPH")) + readMemory(sfrAddress("DPL"))) + 1;
            String dptrHex = toHexAddress(dptrValue);
            // Dropping "0x" leaves four digits: the first two go to DPH and the last two to DPL.
            dptrHex = dptrHex.substring(2);

            String dptlHex = dptrHex.substring(2);
            String dpthHex = dptrHex.substring(0, 2);

            memory.set(sfrAddress("DPH"), dpthHex);
            memory.set(sfrAddress("DPL"), dptlHex);
            advancePc(1);
            cycleCount += 2;

        } else if (operand.equalsIgnoreCase("A")) {
            int decimalValue = parseNumber(readMemory(sfrAddress("A")));
            String hexValue = toHexByte(decimalValue + 1);
            memory.set(sfrAddress("A"), hexValue);
            advancePc(1);
            cycleCount += 1;

        } else if (isRegister(operand) || isIndirectRegister(operand)) {

            if (isRegister(operand)) {
                int index = registerBankBase() + Integer.valueOf(operand.substring(1));
                int decimalValue = parseNumber(readMemory(index));
                String hexValue = toHexByte(decimalValue + 1);

                memory.set(index, hexValue);
                advancePc(1);
                cycleCount += 1;

            } else {
                // INC @Ri raises the byte the register points to, not the register itself.
                int index = parseNumber(readMemory(registerBankBase() + Integer.valueOf(operand.substring(2))));
                int decimalValue = parseNumber(readMemory(index));
                String hexValue = toHexByte(decimalValue + 1);

                memory.set(index, hexValue);
                advancePc(1);
                cycleCount += 1;
            }

        } else if (isDirectAddress(operand)) {
            int index;
            int decimalValue;
            String hexValue;

            if (isSfrName(operand)) {
                index = sfrAddress(operand);
                decimalValue = parseNumber(readMemory(index));
                hexValue = toHexByte(decimalValue + 1);

                memory.set(index, hexValue);

            } else {
                index = parseNumber(operand);
                decimalValue = parseNumber(readMemory(index));
                hexValue = toHexByte(decimalValue + 1);

                memory.set(index, hexValue);
            }

            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * Runs after every instruction, and only when EA (IE bit 7) is set and no interrupt is in
     * service. The first pending source is taken, in the fixed order IE0, TF0, IE1, TF1, serial;
     * IP is not consulted. An external source counts as pending when its TCON flag is set or its
     * P3.2 / P3.3 pin reads 0. The current PC is pushed and execution continues at the vector.
     */
    private void checkInterrupts() {
        if (!pendingInterrupt.equals("")) {
            return;
        }
        // TCON bit 1 is IE0, bit 3 IE1, bit 5 TF0 and bit 7 TF1, and SCON bit 1 is TI. P3.2 and
        // P3.3 come from the values readPortInputs copied in, so entering a port value with either
        // bit clear requests that external interrupt.
        String ie0 = getBit(sfrAddress("TCON"), 1);
        String int0Pin = getBit(sfrAddress("P3"), 2);
        String tf0 = getBit(sfrAddress("TCON"), 5);
        String ie1 = getBit(sfrAddress("TCON"), 3);
        String int1Pin = getBit(sfrAddress("P3"), 3);
        String tf1 = getBit(sfrAddress("TCON"), 7);
        String ti = getBit(sfrAddress("SCON"), 1);
        // IE bit 7 is EA, 4 ES, 3 ET1, 2 EX1, 1 ET0 and 0 EX0.
        String ea = getBit(sfrAddress("IE"), 7);
        String es = getBit(sfrAddress("IE"), 4);
        String et1 = getBit(sfrAddress("IE"), 3);
        String ex1 = getBit(sfrAddress("IE"), 2);
        String et0 = getBit(sfrAddress("IE"), 1);
        String ex0 = getBit(sfrAddress("IE"), 0);

        if(ea.equalsIgnoreCase("1")) {
            if(ex0.equalsIgnoreCase("1")) {
                if(ie0.equalsIgnoreCase("1") || int0Pin.equalsIgnoreCase("0")) {
                    // The PC is pushed as it stands after the instruction, so RETI resumes at the
                    // next one. No cycles are added for entering the interrupt.
                    pushProgramCounter();
                    programCounter = "0x0003";
                    pendingInterrupt = "IE0";
                    return;
                }
            }

            if(et0.equalsIgnoreCase("1")) {
                if(tf0.equalsIgnoreCase("1")) {
                    pushProgramCounter();
                    programCounter = "0x000B";
                    pendingInterrupt = "TF0";
                    return;
                }
            }

            if(ex1.equalsIgnoreCase("1")) {
                if(ie1.equalsIgnoreCase("1") || int1Pin.equalsIgnoreCase("0")) {
                    pushProgramCounter();
                    programCounter = "0x0013";
                    pendingInterrupt = "IE1";
                    return;
                }
            }

            if(et1.equalsIgnoreCase("1")) {
                if(tf1.equalsIgnoreCase("1")) {
                    pushProgramCounter();
                    programCounter = "0x001B";
                    pendingInterrupt = "TF1";
                    return;
                }
            }

            if(es.equalsIgnoreCase("1")) {
                if(ti.equalsIgnoreCase("1")) {
                    pushProgramCounter();
                    programCounter = "0x0023";
                    pendingInterrupt = "TI";
                    return;
                }
            }
        } else {
            return;
        }
    }

    private void decrement(String operand) {
        if (operand.equalsIgnoreCase("A")) {
            int decimalValue = parseNumber(readMemory(sfrAddress("A")));
            String hexValue = toHexByte(decimalValue - 1);
            memory.set(sfrAddress("A"), hexValue);
            advancePc(1);
            cycleCount += 1;

        } else if (isRegister(operand) || isIndirectRegister(operand)) {

            if (isRegister(operand)) {
                int index = registerBankBase() + Integer.valueOf(operand.substring(1));
                int decimalValue = parseNumber(readMemory(index));
                String hexValue = toHexByte(decimalValue - 1);

                memory.set(index, hexValue);
                advancePc(1);
                cycleCount += 1;

            } else {
                // DEC @Ri lowers the byte at the address held in the register.
                int index = parseNumber(readMemory(registerBankBase() + Integer.valueOf(operand.substring(2))));
                int decimalValue = parseNumber(readMemory(index));
                String hexValue = toHexByte(decimalValue - 1);

                memory.set(index, hexValue);
                advancePc(1);
                cycleCount += 1;
            }

        } else if (isDirectAddress(operand)) {
            int index;
            int decimalValue;
            String hexValue;

            if (isSfrName(operand)) {
                index = sfrAddress(operand);
                decimalValue = parseNumber(readMemory(index));
                hexValue = toHexByte(decimalValue - 1);

                memory.set(index, hexValue);

            } else {
                index = parseNumber(operand);
                decimalValue = parseNumber(readMemory(index));
                hexValue = toHexByte(decimalValue - 1);

                memory.set(index, hexValue);
            }

            advancePc(2);
            cycleCount += 1;
        }
    }

    // Pushes the program counter (low byte first) onto the stack
    private void pushProgramCounter() {
        // For example, SP 07 with PC 0x0123 stores 23 at 08 and 01 at 09 and leaves SP 09. That is
        // the layout RETI reads back.
        int spValue = parseNumber(readMemory(sfrAddress("SP"))) + 1;
        String spHex = toHexByte(spValue);
        memory.set(sfrAddress("SP"), spHex);
        // substring(4) and substring(2, 4) take the low and high bytes from the "0xHHLL" form that
        // advancePc produces.
        String pcLowerHex = programCounter.substring(4);
        memory.set(spValue, pcLowerHex);
        spValue = spValue + 1;

        String pcHigherHex = programCounter.substring(2, 4);
        memory.set(spValue, pcHigherHex);

        spHex = toHexByte(spValue);
        memory.set(sfrAddress("SP"), spHex);
    }

    /**
     * CPL A inverts all eight bits of A. CPL C and CPL bit flip one bit through toggleBit, and the
     * bit form is two bytes long.
     */
    private void complement(String operand) {
        if (operand.equalsIgnoreCase("A")) {
            complementRegister(sfrAddress("A"));
            advancePc(1);
            cycleCount += 1;

        } else if (operand.equalsIgnoreCase("C")) {
            toggleBit(sfrAddress("PSW"), 7);
            advancePc(1);
            cycleCount += 1;

        } else {

            if (isBitNotation(operand)) {
                toggleBit(sfrAddress(getBitByteName(operand)), getBitIndex(operand));
            } else {
                toggleDirectBit(operand);
            }

            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * SCON bit 7 (SM0) and bit 6 (SM1) form a two-bit mode. For example, SCON 40 gives "01", which
     * is mode 1.
     */
    private void readSerialMode() {
        String bit1 = getBit(sfrAddress("SCON"), 7);
        String bit2 = getBit(sfrAddress("SCON"), 6);
        String modeString = bit1 + bit2;
        int mode = Integer.parseInt(modeString, 2);
        serialMode = mode;
    }

    /**
     * Uses the same 0x20–0x2F mapping as writeDirectBit.
     */
    private void toggleDirectBit(String operand) {
        int originalBit = parseNumber(operand);
        int byteAddress = 0;
        int bitAddress = originalBit;

        if (originalBit <= 7) {
            byteAddress = 0x20;
            bitAddress = originalBit - 0;

        } else if (originalBit > 7 && originalBit <= 15) {
            byteAddress = 0x21;
            bitAddress = originalBit - 8;

        } else if ((originalBit > 15 && originalBit <= 23)) {
            byteAddress = 0x22;
            bitAddress = originalBit - 16;

        } else if ((originalBit > 23 && originalBit <= 31)) {
            byteAddress = 0x23;
            bitAddress = originalBit - 24;

        } else if ((originalBit > 31 && originalBit <= 39)) {
            byteAddress = 0x24;
            bitAddress = originalBit - 32;

        } else if ((originalBit > 39 && originalBit <= 47)) {
            byteAddress = 0x25;
            bitAddress = originalBit - 40;

        } else if ((originalBit > 47 && originalBit <= 55)) {
            byteAddress = 0x26;
            bitAddress = originalBit - 48;

        } else if ((originalBit > 55 && originalBit <= 63)) {
            byteAddress = 0x27;
            bitAddress = originalBit - 56;

        } else if ((originalBit > 63 && originalBit <= 71)) {
            byteAddress = 0x28;
            bitAddress = originalBit - 64;

        } else if ((originalBit > 71 && originalBit <= 79)) {
            byteAddress = 0x29;
            bitAddress = originalBit - 72;

        } else if ((originalBit > 79 && originalBit <= 87)) {
            byteAddress = 0x2A;
            bitAddress = originalBit - 80;

        } else if ((originalBit > 87 && originalBit <= 95)) {
            byteAddress = 0x2B;
            bitAddress = originalBit - 88;

        } else if ((originalBit > 95 && originalBit <= 103)) {
            byteAddress = 0x2C;
            bitAddress = originalBit - 96;

        } else if ((originalBit > 103 && originalBit <= 111)) {
            byteAddress = 0x2D;
            bitAddress = originalBit - 104;

        } else if ((originalBit > 111 && originalBit <= 119)) {
            byteAddress = 0x2E;
            bitAddress = originalBit - 112;

        } else if ((originalBit > 119 && originalBit <= 127)) {
            byteAddress = 0x2F;
            bitAddress = originalBit - 120;

        } else {
            bitAddress = 0;
        }

        toggleBit(byteAddress, bitAddress);
    }

    /**
     * Starts a frame when SBUF differs from its value before the instruction and no frame is in
     * progress. A write during a frame does not restart it.
     */
    private void checkSerialTransmit() {
        String sbuf = readMemory(sfrAddress("SBUF"));

        // Serial transmit requested
        if (!sbuf.equalsIgnoreCase(previousSbuf)) {
            if (!serialBusy) {
                serialBitIndex = 0;
                serialBusy = true;
            }
        }
    }

    /**
     * CLR A stores "00" directly. CLR C and CLR bit write a single '0', and the bit form is two
     * bytes long.
     */
    private void clear(String operand) {
        if (operand.equalsIgnoreCase("A")) {
            memory.set(sfrAddress("A"), "00");
            advancePc(1);
            cycleCount += 1;

        } else if (operand.equalsIgnoreCase("C")) {
            writeBit(sfrAddress("PSW"), 7, '0');
            advancePc(1);
            cycleCount += 1;

        } else {

            if (isBitNotation(operand)) {
                writeBit(sfrAddress(getBitByteName(operand)), getBitIndex(operand), '0');
            } else {
                writeDirectBit(operand, '0');
            }

            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * Uses the same 0x20–0x2F mapping as writeDirectBit.
     */
    private String readBit(String operand) {
        int originalBit = parseNumber(operand);
        int bitAddress = originalBit;
        String bit = "";

        if (originalBit <= 7) {
            bit = getBit(0x20, bitAddress - 0);

        } else if (originalBit > 7 && originalBit <= 15) {
            bit = getBit(0x21, bitAddress - 8);

        } else if ((originalBit > 15 && originalBit <= 23)) {
            bit = getBit(0x22, bitAddress - 16);

        } else if ((originalBit > 23 && originalBit <= 31)) {
            bit = getBit(0x23, bitAddress - 24);

        } else if ((originalBit > 31 && originalBit <= 39)) {
            bit = getBit(0x24, bitAddress - 32);

        } else if ((originalBit > 39 && originalBit <= 47)) {
            bit = getBit(0x25, bitAddress - 40);

        } else if ((originalBit > 47 && originalBit <= 55)) {
            bit = getBit(0x26, bitAddress - 48);

        } else if ((originalBit > 55 && originalBit <= 63)) {
            bit = getBit(0x27, bitAddress - 56);

        } else if ((originalBit > 63 && originalBit <= 71)) {
            bit = getBit(0x28, bitAddress - 64);

        } else if ((originalBit > 71 && originalBit <= 79)) {
            bit = getBit(0x29, bitAddress - 72);

        } else if ((originalBit > 79 && originalBit <= 87)) {
            bit = getBit(0x2A, bitAddress - 80);

        } else if ((originalBit > 87 && originalBit <= 95)) {
            bit = getBit(0x2B, bitAddress - 88);

        } else if ((originalBit > 95 && originalBit <= 103)) {
            bit = getBit(0x2C, bitAddress - 96);

        } else if ((originalBit > 103 && originalBit <= 111)) {
            bit = getBit(0x2D, bitAddress - 104);

        } else if ((originalBit > 111 && originalBit <= 119)) {
            bit = getBit(0x2E, bitAddress - 112);

        } else if ((originalBit > 119 && originalBit <= 127)) {
            bit = getBit(0x2F, bitAddress - 120);

        } else {
            // Bit addresses above 127 read as "0".
            bit = "0";
        }

        return bit;
    }

    /**
     * Shifts SBUF out on P3.1 while toggling P3.0 per bit, taking bits from the end of the string
     * so the least significant goes first. Modes 0 and 2 send one bit per machine cycle of the
     * last instruction. Modes 1 and 3 send one bit when serialCycles reaches the count SMOD
     * selects. After the final bit, TI is set, P3.0 is left high and serialBusy is cleared.
     */
    private void transmitSerial() {
        if (serialBusy) {
            if (serialMode == 0) {
                // Shift out one bit per machine cycle of the last instruction
                for(int cycle = 1; cycle <= lastInstructionCycles; cycle++) {

                    // SBUF is re-read on every cycle, so a write to it during a frame changes the
                    // bits still to be sent.
                    String eightBitBinary = toBinaryByte(readMemory(sfrAddress("SBUF")));

                    if (serialBitIndex < eightBitBinary.length()) {
                        // For example, with SBUF 41 ("01000001"), bit index 0 takes the last
                        // character, 1, and index 6 takes the second character, also 1.
                        writeBit(sfrAddress("P3"), 1, eightBitBinary.charAt(eightBitBinary.length() - 1 - serialBitIndex));
                        serialBitIndex++;

                        if (serialToggle) {
                            writeBit(sfrAddress("P3"), 0, '1');
                            serialToggle = false;
                        } else {
                            writeBit(sfrAddress("P3"), 0, '0');
                            serialToggle = true;
                        }

                    } else {
                        writeBit(sfrAddress("SCON"), 1, '1');
                        writeBit(sfrAddress("P3"), 0, '1');
                        serialBusy = false;
                        serialToggle = false;
                    }
                }

            } else if (serialMode == 1) {
                String smod = getBit(sfrAddress("PCON"), 7);
                int baud = 32;

                // The condition holds only when SMOD (PCON bit 7) is 1, which halves the wait from
                // 32 counts to 16.
                if (!smod.equalsIgnoreCase("0") && smod.equalsIgnoreCase("1")) {
                    baud = 16;
                }

                if (serialCycles >= baud) {
                    String eightBitBinary = toBinaryByte(readMemory(sfrAddress("SBUF")));
                    // In the mode 1 frame the trailing "0" is the start bit and goes out first,
                    // then data from bit 0, then the leading "1" as the stop bit. That makes ten
                    // bits in all.
                    eightBitBinary = "1" + eightBitBinary + "0";

                    if (serialBitIndex < eightBitBinary.length()) {
                        writeBit(sfrAddress("P3"), 1, eightBitBinary.charAt(eightBitBinary.length() - 1 - serialBitIndex));
                        serialBitIndex++;

                        if (serialToggle) {
                            writeBit(sfrAddress("P3"), 0, '1');
                            serialToggle = false;
                        } else {
                            writeBit(sfrAddress("P3"), 0, '0');
                            serialToggle = true;
                        }

                    } else {
                        writeBit(sfrAddress("SCON"), 1, '1');
                        writeBit(sfrAddress("P3"), 0, '1');
                        serialBusy = false;
                        serialToggle = false;
                    }

                    // serialCycles restarts after each bit, so the next bit waits for another full
                    // count.
                    serialCycles = 0;
                }

            } else if (serialMode == 2) {
                for(int cycle = 1; cycle <= lastInstructionCycles; cycle++) {
                    String eightBitBinary = readMemory(sfrAddress("SBUF"));

                    // Modes 2 and 3 put TB8 (SCON bit 3) in front, so it goes out ninth, after the
                    // eight data bits.
                    String nineBitBinary = getBit(sfrAddress("SCON"), 3) + toBinaryByte(eightBitBinary);

                    if (serialBitIndex < nineBitBinary.length()) {
                        writeBit(sfrAddress("P3"), 1, nineBitBinary.charAt(nineBitBinary.length() - 1 - serialBitIndex));
                        serialBitIndex++;

                        if (serialToggle) {
                            writeBit(sfrAddress("P3"), 0, '1');
                            serialToggle = false;
                        } else {
                            writeBit(sfrAddress("P3"), 0, '0');
                            serialToggle = true;
                        }

                    } else {
                        writeBit(sfrAddress("SCON"), 1, '1');
                        writeBit(sfrAddress("P3"), 0, '1');
                        serialBusy = false;
                        serialToggle = false;
                    }
                }

            } else if (serialMode == 3) {
                String smod = getBit(sfrAddress("PCON"), 7);
                int baud = 32;

                if (!smod.equalsIgnoreCase("0") && smod.equalsIgnoreCase("1")) {
                    baud = 16;
                }

                if (serialCycles >= baud) {
                    String eightBitBinary = readMemory(sfrAddress("SBUF"));

                    String nineBitBinary = getBit(sfrAddress("SCON"), 3) + toBinaryByte(eightBitBinary);

                    if (serialBitIndex < nineBitBinary.length()) {
                        writeBit(sfrAddress("P3"), 1, nineBitBinary.charAt(nineBitBinary.length() - 1 - serialBitIndex));
                        serialBitIndex++;

                        if (serialToggle) {
                            writeBit(sfrAddress("P3"), 0, '1');
                            serialToggle = false;
                        } else {
                            writeBit(sfrAddress("P3"), 0, '0');
                            serialToggle = true;
                        }

                    } else {
                        writeBit(sfrAddress("SCON"), 1, '1');
                        writeBit(sfrAddress("P3"), 0, '1');
                        serialBusy = false;
                        serialToggle = false;
                    }

                    serialCycles = 0;
                }
            }
        }
    }

    /**
     * TMOD bits 1 and 0 (M1, M0) set timer 0's mode, and bits 5 and 4 set timer 1's. For example,
     * TMOD 21 gives timer 0 mode 1 and timer 1 mode 2.
     */
    private void readTimerModes() {
        String m00 = getBit(sfrAddress("TMOD"), 1);
        String m01 = getBit(sfrAddress("TMOD"), 0);
        String m10 = getBit(sfrAddress("TMOD"), 5);
        String m11 = getBit(sfrAddress("TMOD"), 4);

        String timer0ModeString = m00 + m01;
        String timer1ModeString = m10 + m11;

        int timer0Mode = Integer.parseInt(timer0ModeString, 2);
        int timer1Mode = Integer.parseInt(timer1ModeString, 2);

        this.timer0Mode = timer0Mode;
        this.timer1Mode = timer1Mode;
    }

    /**
     * AJMP replaces the PC with operand1. The preceding advance does not survive.
     */
    private void absoluteJump(String operand1) {
        advancePc(2);
        programCounter = operand1;
        cycleCount += 2;
    }

    /**
     * TCON bit 6 (TR1) and bit 4 (TR0) start or stop counting from the next instruction, because
     * tickTimers runs before this.
     */
    private void readTimerFlags() {
        String tr1 = getBit(sfrAddress("TCON"), 6);
        String tr0 = getBit(sfrAddress("TCON"), 4);

        if (tr1.equalsIgnoreCase("1")) {
            timer1Running = true;
        } else {
            timer1Running = false;
        }

        if (tr0.equalsIgnoreCase("1")) {
            timer0Running = true;
        } else {
            timer0Running = false;
        }
    }

    /**
     * ADDC adds A, the operand and CY, and CY also counts in the AC and carry tests. For example,
     * A FF plus #00 with CY 1 gives 100, stored as 00, with CY 1, AC 1 and OV 1.
     */
    private void addWithCarry(String operand) {
        // CY is read before the flag writes below overwrite it.
        int carry = Integer.valueOf(getBit(sfrAddress("PSW"), 7));

        if (isRegister(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex = readMemory(registerBankBase() + Integer.valueOf(operand.substring(1)));
            int decimal1 = parseNumber(immHex);
            int result = decimal0 + decimal1 + carry;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA + lowerNibbleImm + carry > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            // With a carry, OV is set when the stored byte is below 80. Without one, OV is set
            // when Byte.parseByte rejects the byte, which happens for 80–FF.
            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {
                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(1);
            cycleCount += 1;

        } else if (isIndirectRegister(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String regHex = readMemory(registerBankBase() + Integer.valueOf(operand.substring(2)));
            String ramHex = readMemory(parseNumber(regHex));
            int decimal1 = parseNumber(ramHex);
            int result = decimal0 + decimal1 + carry;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleRam = parseNumber(ramHex.substring(1));

            if (lowerNibbleA + lowerNibbleRam + carry > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {
                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(1);
            cycleCount += 1;

        } else if (isDirectAddress(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex;

            if (isSfrName(operand)) {
                immHex = readMemory(sfrAddress(operand));
            } else {
                immHex = readMemory(parseNumber(operand));
            }

            int decimal1 = parseNumber(immHex);
            int result = decimal0 + decimal1 + carry;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA + lowerNibbleImm + carry > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(2);
            cycleCount += 1;

        } else if (isImmediate(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex = operand.substring(1);
            int decimal1 = parseNumber(immHex);
            int result = decimal0 + decimal1 + carry;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA + lowerNibbleImm + carry > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * Advances each running timer once per machine cycle of the last instruction. TH and TL are
     * read and written in memory on each step, so an overflow partway through is seen by the next
     * step.
     */
    private void tickTimers() {
        if (timer1Running || timer0Running) {

            // Timer 1
            if (timer1Running) {
                for(int cycle = 1; cycle <= lastInstructionCycles; cycle++) {

                    if (timer1Mode == 0) {
                        // Mode 0 counts TH1:TL1 as one value from 0 up to 1FFF. Passing 1FFF sets
                        // TF1 (TCON bit 7) and restarts the count at 0000.
                        int value = parseNumber(readMemory(sfrAddress("TH1")) + readMemory(sfrAddress("TL1")));
                        int newValue = value + 1;
                        String hex;
                        int maximum0 = parseNumber("1FFF");

                        if (newValue > maximum0) {
                            writeBit(sfrAddress("TCON"), 7, '1');
                            newValue = 0;
                        }

                        hex = toHexAddress(newValue);

                        String hexL = hex.substring(4);
                        String hexH = hex.substring(2, 4);

                        memory.set(sfrAddress("TH1"), hexH);
                        memory.set(sfrAddress("TL1"), hexL);

                    } else if (timer1Mode == 1) {
                        // Mode 1 counts the full 16 bits. For example, FFFE after a two-cycle
                        // instruction becomes FFFF and then 0000, with TF1 set.
                        int value = parseNumber(readMemory(sfrAddress("TH1")) + readMemory(sfrAddress("TL1")));
                        int newValue = value + 1;
                        String hex;
                        int maximum1 = parseNumber("FFFF");

                        if (newValue > maximum1) {
                            writeBit(sfrAddress("TCON"), 7, '1');
                            newValue = 0;
                        }

                        hex = toHexAddress(newValue);

                        String hexL = hex.substring(4);
                        String hexH = hex.substring(2, 4);

                        memory.set(sfrAddress("TH1"), hexH);
                        memory.set(sfrAddress("TL1"), hexL);

                    } else if (timer1Mode == 2) {

                        String th1 = readMemory(sfrAddress("TH1"));
                        int value = parseNumber(readMemory(sfrAddress("TL1")));
                        int newValue = value + 1;
                        String hex;
                        int maximum2 = parseNumber("FF");

                        // Mode 2 reloads TL1 from TH1 on overflow. Each overflow during a busy
                        // frame adds one to serialCycles, which sets the bit rate of serial modes
                        // 1 and 3.
                        if (newValue > maximum2) {
                            writeBit(sfrAddress("TCON"), 7, '1');

                            if (serialBusy) {
                                serialCycles++;
                            } else {
                                serialCycles = 0;
                            }

                            newValue = parseNumber(th1);
                        }

                        hex = toHexByte(newValue);
                        memory.set(sfrAddress("TL1"), hex);

                    } else if (timer1Mode == 3) {

                        String th1 = readMemory(sfrAddress("TH1"));
                        String tl1 = readMemory(sfrAddress("TL1"));

                        int tl1Decimal = parseNumber(tl1);
                        int th1Decimal = parseNumber(th1);

                        String hex;

                        // In mode 3, TL1 counts while TCON bit 4 is set and overflows into bit 5.
                        // TH1 counts while bit 6 is set and overflows into bit 7.
                        if (getBit(sfrAddress("TCON"), 4).equalsIgnoreCase("1")) {
                            tl1Decimal += 1;
                            int maximum3 = parseNumber("FF");

                            if (tl1Decimal > maximum3) {
                                writeBit(sfrAddress("TCON"), 5, '1');
                                tl1Decimal = 0;
                            }

                            hex = toHexByte(tl1Decimal);
                            memory.set(sfrAddress("TL1"), hex);
                        }

                        if (getBit(sfrAddress("TCON"), 6).equalsIgnoreCase("1")) {
                            th1Decimal += 1;
                            int maximum3 = parseNumber("FF");

                            if (th1Decimal > maximum3) {
                                writeBit(sfrAddress("TCON"), 7, '1');
                                th1Decimal = 0;
                            }

                            hex = toHexByte(th1Decimal);
                            memory.set(sfrAddress("TH1"), hex);
                        }
                    }
                }
            }

            // Timer 0
            if (timer0Running) {
                for(int cycle = 1; cycle <= lastInstructionCycles; cycle++) {

                    // Timer 0 follows the same mode rules, with TF0 as TCON bit 5.
                    if (timer0Mode == 0) {
                        int value = parseNumber(readMemory(sfrAddress("TH0")) + readMemory(sfrAddress("TL0")));
                        int newValue = value + 1;
                        String hex;
                        int maximum0 = parseNumber("1FFF");

                        if (newValue > maximum0) {
                            writeBit(sfrAddress("TCON"), 5, '1');
                            newValue = 0;
                        }

                        hex = toHexAddress(newValue);

                        String hexL = hex.substring(4);
                        String hexH = hex.substring(2, 4);

                        memory.set(sfrAddress("TH0"), hexH);
                        memory.set(sfrAddress("TL0"), hexL);

                    } else if (timer0Mode == 1) {
                        int value = parseNumber(readMemory(sfrAddress("TH0")) + readMemory(sfrAddress("TL0")));
                        int newValue = value + 1;
                        String hex;
                        int maximum1 = parseNumber("FFFF");

                        if (newValue > maximum1) {
                            writeBit(sfrAddress("TCON"), 5, '1');
                            newValue = 0;
                        }

                        hex = toHexAddress(newValue);

                        String hexL = hex.substring(4);
                        String hexH = hex.substring(2, 4);

                        memory.set(sfrAddress("TH0"), hexH);
                        memory.set(sfrAddress("TL0"), hexL);

                    } else if (timer0Mode == 2) {
                        // Mode 2 reloads TL0 from TH0 on overflow. Unlike timer 1 in mode 2, it
                        // does not feed serialCycles.
                        String th0 = readMemory(sfrAddress("TH0"));
                        int value = parseNumber(readMemory(sfrAddress("TL0")));
                        int newValue = value + 1;
                        String hex;
                        int maximum2 = parseNumber("FF");

                        if (newValue > maximum2) {
                            writeBit(sfrAddress("TCON"), 5, '1');
                            newValue = parseNumber(th0);
                        }

                        hex = toHexByte(newValue);
                        memory.set(sfrAddress("TL0"), hex);

                    } else if (timer0Mode == 3) {
                        String th0 = readMemory(sfrAddress("TH0"));
                        String tl0 = readMemory(sfrAddress("TL0"));

                        int tl0Decimal = parseNumber(tl0);
                        int th0Decimal = parseNumber(th0);

                        String hex;

                        // Timer 0 mode 3 uses the same TCON bits as timer 1's mode 3: TL0 goes
                        // with TR0 and TF0, TH0 with TR1 and TF1.
                        if (getBit(sfrAddress("TCON"), 4).equalsIgnoreCase("1")) {
                            tl0Decimal += 1;
                            int maximum3 = parseNumber("FF");

                            if (tl0Decimal > maximum3) {
                                writeBit(sfrAddress("TCON"), 5, '1');
                                tl0Decimal = 0;
                            }

                            hex = toHexByte(tl0Decimal);
                            memory.set(sfrAddress("TL0"), hex);
                        }

                        if (getBit(sfrAddress("TCON"), 6).equalsIgnoreCase("1")) {
                            th0Decimal += 1;
                            int maximum3 = parseNumber("FF");

                            if (th0Decimal > maximum3) {
                                writeBit(sfrAddress("TCON"), 7, '1');
                                th0Decimal = 0;
                            }

                            hex = toHexByte(th0Decimal);
                            memory.set(sfrAddress("TH0"), hex);
                        }
                    }
                }
            }
        }
    }

    /**
     * ADD sets CY for sums above FF and AC when the low nibbles sum past F. OV follows the same
     * two-way rule as ADDC. For example, A 70 plus #20 gives 90 with CY 0, AC 0 and OV 1.
     */
    private void add(String operand) {
        if (isRegister(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex = readMemory(registerBankBase() + Integer.valueOf(operand.substring(1)));
            int decimal1 = parseNumber(immHex);
            int result = decimal0 + decimal1;
            // hex is the sum wrapped to one byte. A is written only at the end, so the nibble test
            // below still reads the original A.
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA + lowerNibbleImm > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(1);
            cycleCount += 1;

        } else if (isIndirectRegister(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String regHex = readMemory(registerBankBase() + Integer.valueOf(operand.substring(2)));
            String ramHex = readMemory(parseNumber(regHex));
            int decimal1 = parseNumber(ramHex);
            int result = decimal0 + decimal1;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleRam = parseNumber(ramHex.substring(1));

            if (lowerNibbleA + lowerNibbleRam > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(1);
            cycleCount += 1;

        } else if (isDirectAddress(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex;

            if (isSfrName(operand)) {
                immHex = readMemory(sfrAddress(operand));
            } else {
                immHex = readMemory(parseNumber(operand));
            }

            int decimal1 = parseNumber(immHex);
            int result = decimal0 + decimal1;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA + lowerNibbleImm > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(2);
            cycleCount += 1;

        } else if (isImmediate(operand)) {
            int decimal0 = parseNumber(readMemory(sfrAddress("A")));
            String immHex = operand.substring(1);
            int decimal1 = parseNumber(immHex);
            int result = decimal0 + decimal1;
            String hex = toHexByte(result);

            if (result > 255) {
                writeBit(sfrAddress("PSW"), 7, '1');
            } else {
                writeBit(sfrAddress("PSW"), 7, '0');
            }

            int lowerNibbleA = parseNumber(readMemory(sfrAddress("A")).substring(1));
            int lowerNibbleImm = parseNumber(immHex.substring(1));

            if (lowerNibbleA + lowerNibbleImm > 15) {
                writeBit(sfrAddress("PSW"), 6, '1');
            } else {
                writeBit(sfrAddress("PSW"), 6, '0');
            }

            if (Integer.valueOf(getBit(sfrAddress("PSW"), 7)) == 1) {

                if (255 - parseNumber(hex) > 127) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                } else {
                    writeBit(sfrAddress("PSW"), 2, '0');
                }

            } else {

                try {
                    byte test = Byte.parseByte(hex, 16);
                    writeBit(sfrAddress("PSW"), 2, '0');
                } catch (Exception e) {
                    writeBit(sfrAddress("PSW"), 2, '1');
                }
            }

            memory.set(sfrAddress("A"), hex);
            advancePc(2);
            cycleCount += 1;
        }
    }

    /**
     * Always returns eight characters. The padding keeps the last eight, so a value above FF loses
     * its higher bits; "3C" gives "00111100".
     */
    private String toBinaryByte(String hexByte) {
        String eightBit = Integer.toBinaryString(parseNumber(hexByte));
        eightBit = ("00000000" + eightBit).substring(eightBit.length());

        return eightBit;
    }

    /**
     * RRC A rotates the nine bits CY:A right. For example, CY 0 and A 01 give CY 1 and A 00.
     */
    private void rotateAccRightThroughCarry() {
        String aValue = readMemory(sfrAddress("A"));
        String aBinary = toBinaryByte(aValue);
        String carry = getBit(sfrAddress("PSW"), 7);

        // CY is put in front to make nine bits. After the rotation the first character is the new
        // CY and the other eight are the new A.
        aBinary = carry + aBinary;
        aBinary = rotateRightBits(aBinary);

        String cyStr = aBinary.substring(0, 1);
        String a9str = aBinary.substring(1);
        int a9decimal = Integer.parseInt(a9str, 2);

        aValue = toHexByte(a9decimal);
        memory.set(sfrAddress("A"), aValue);
        writeBit(sfrAddress("PSW"), 7, cyStr.charAt(0));
        advancePc(1);
        cycleCount += 1;
    }

    /**
     * RR A rotates the eight bits right without touching CY, so 01 becomes 80.
     */
    private void rotateAccRight() {
        String accValue = readMemory(sfrAddress("A"));
        String accBinary = toBinaryByte(accValue);
        String rotatedBinary = rotateRightBits(accBinary);
        int rotatedDecimal = Integer.parseInt(rotatedBinary, 2);
        String rotatedHex = toHexByte(rotatedDecimal);

        memory.set(sfrAddress("A"), rotatedHex);
        advancePc(1);
        cycleCount += 1;
    }

    /**
     * ACALL runs advancePc(2) first. That makes the pushed return address point at the next
     * instruction and puts the PC in "0xHHLL" form for the substring calls. The stack layout
     * matches pushProgramCounter.
     */
    private void absoluteCall(String operand1) {
        String destination = operand1;

        advancePc(2);

        int spValue = parseNumber(readMemory(sfrAddress("SP")));
        String pcLowerHex = programCounter.substring(4);

        spValue = spValue + 1;

        String spHex = toHexByte(spValue);
        memory.set(sfrAddress("SP"), spHex);
        memory.set(spValue, pcLowerHex);
        spValue = spValue + 1;

        String pcHigherHex = programCounter.substring(2, 4);

        memory.set(spValue, pcHigherHex);

        spHex = toHexByte(spValue);
        memory.set(sfrAddress("SP"), spHex);
        // The destination operand becomes the PC text exactly as written.
        programCounter = destination;
        cycleCount += 2;
    }

    /**
     * RLC A rotates the nine bits CY:A left. For example, CY 0 and A 80 give "100000000", which is
     * CY 1 and A 00.
     */
    private void rotateAccLeftThroughCarry() {
        String aValue = readMemory(sfrAddress("A"));
        String aBinary = toBinaryByte(aValue);
        String carry = getBit(sfrAddress("PSW"), 7);

        aBinary = carry + aBinary;
        aBinary = rotateLeftBits(aBinary);

        String cyStr = aBinary.substring(0, 1);
        String a0str = aBinary.substring(1);
        int a0decimal = Integer.parseInt(a0str, 2);

        aValue = toHexByte(a0decimal);
        memory.set(sfrAddress("A"), aValue);
        writeBit(sfrAddress("PSW"), 7, cyStr.charAt(0));
        advancePc(1);
        cycleCount += 1;
    }

    /**
     * Reads hex with or without a "0x" prefix, so "1F" and "0x1F" both give 31. Text that
     * Integer.decode rejects yields 255.
     */
    private int parseNumber(String number) {
        int decimal;

        // The literal "Label:" maps to address 0, and as a side effect also resets programCounter
        // to "0x0000".
        if (number.equalsIgnoreCase("Label:")) {
            programCounter = "0x0000";
            return 0;
        }

        // 255 is the fallback kept when decode throws. A "0x" prefix is added when missing so that
        // decode reads the text as hex.
        if (number.startsWith("0x") || number.length() == 0) {
            decimal = 255;
        } else {
            number = "0x" + number;
            decimal = 255;
        }

        try {
            decimal = Integer.decode(number);
        } catch (Exception e) {
        }

        return decimal;
    }

    /**
     * Counts the '1' characters in A's eight-bit string and reports whether the count is even.
     */
    private Boolean isParityEven() {
        String aByte = toBinaryByte(readMemory(sfrAddress("A")));
        int ones = 0;

        for (int index = 0; index < aByte.length(); index++) {
            if (aByte.charAt(index) == '1') {
                ones++;
            }
        }

        if (isEven(ones) || ones == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Because mnemonics contains ADD as its second entry, the body runs on every call. It stores
     * serialCycles divided by serialBitIndex in lastInstructionCycles and returns. Integer
     * division throws ArithmeticException when serialBitIndex is 0.
     */
    private void checkIntegrity() {
        // Simple integrity test
        for(String str : mnemonics) {
            if (str.equals("ADD")) {
                lastInstructionCycles = serialCycles / serialBitIndex;
                return;
            }
        }
    }

    /**
     * Reads the package signatures with PackageManager.GET_SIGNATURES and passes each one's char
     * string to updateChecker.encryptAsync. On success the result is compared with
     * expectedSignature, or with MainScreen.expectedSignature when that field is empty. A match
     * redraws the display. A mismatch, an error callback or a missing package runs checkIntegrity.
     */
    private void verifySignature() {
        try {
            // Get the package signatures
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            // Verify each signature
            for (Signature signature : signatures) {
                String sign = signature.toCharsString();

                // One asynchronous request is made per signature, each with its own callback.
                updateChecker.encryptAsync(sign, new Encryptor.EncryptionCallback() {

                    @Override
                    public void onError(Exception exception) {
                        checkIntegrity();
                    }

                    @Override
                    public void onSuccess(String encryptedString) {
                        if(encryptedString.equals(!expectedSignature.equals("") ? expectedSignature : MainScreen.expectedSignature)) {
                            // Signature verified
                            updateDisplay();
                        } else {
                            // Signature verification failed
                            checkIntegrity();
                        }
                    }
                }, context);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Unable to extract package information
            checkIntegrity();
        }
    }

    /**
     * JNC reads CY (PSW bit 7) and jumps to operand1 when it is 0. Otherwise it steps over two
     * bytes, and both paths count two cycles.
     */
    private void jumpIfNoCarry(String operand1) {
        String carry = getBit(sfrAddress("PSW"), 7);

        if (carry.equalsIgnoreCase("0")) {
            programCounter = operand1;
            cycleCount += 2;

        } else if (carry.equalsIgnoreCase("1")) {
            advancePc(2);
            cycleCount += 2;
        }
    }

    /**
     * JC mirrors JNC: CY 1 jumps to operand1, and CY 0 steps over two bytes.
     */
    private void jumpIfCarry(String operand1) {
        String carry = getBit(sfrAddress("PSW"), 7);

        if (carry.equalsIgnoreCase("1")) {
            programCounter = operand1;
            cycleCount += 2;

        } else if (carry.equalsIgnoreCase("0")) {
            advancePc(2);
            cycleCount += 2;
        }
    }

    /**
     * Handles ANL in the same forms as logicalOr, with a bitwise AND. For example, A 3C with #0F
     * gives 0C.
     */
    private void logicalAnd(String operand1, String operand2) {
        if (operand1.equalsIgnoreCase("A")) {

            if (isRegister(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                String registerHex = readMemory(registerBankBase() + Integer.valueOf(operand2.substring(1)));
                int dec1 = parseNumber(registerHex);
                int andDec = dec0 & dec1;
                String andHex = toHexByte(andDec);

                memory.set(sfrAddress("A"), andHex);

                advancePc(1);
                cycleCount += 1;

            } else if (isIndirectRegister(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                int registerIndex = parseNumber(readMemory(registerBankBase() + Integer.valueOf(operand2.substring(2))));
                String registerHex = readMemory(registerIndex);
                int dec1 = parseNumber(registerHex);
                int andDec = dec0 & dec1;
                String andHex = toHexByte(andDec);

                memory.set(sfrAddress("A"), andHex);

                advancePc(1);
                cycleCount += 1;

            } else if (isDirectAddress(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                String byteHex;

                if (isSfrName(operand2)) {
                    byteHex = readMemory(sfrAddress(operand2));
                } else {
                    byteHex = readMemory(parseNumber(operand2));
                }

                int dec1 = parseNumber(byteHex);
                int andDec = dec1 & dec0;
                String andHex = toHexByte(andDec);

                memory.set(sfrAddress("A"), andHex);

                advancePc(2);
                cycleCount += 1;

            } else if (isImmediate(operand2)) {
                int dec0 = parseNumber(readMemory(sfrAddress("A")));
                String immHex = operand2.substring(1);
                int dec1 = parseNumber(immHex);
                int andDec = dec0 & dec1;
                String andHex = toHexByte(andDec);

                memory.set(sfrAddress("A"), andHex);

                advancePc(2);
                cycleCount += 1;
            }

        } else if (isDirectAddress(operand1)) {
            String byteHex;
            int index;

            if (isSfrName(operand1)) {
                byteHex = readMemory(sfrAddress(operand1));
                index = sfrAddress(operand1);
            } else {
                byteHex = readMemory(parseNumber(operand1));
                index = parseNumber(operand1);
            }

            int dec0 = parseNumber(byteHex);

            if (operand2.equalsIgnoreCase("A")) {
                int dec1 = parseNumber(readMemory(sfrAddress("A")));
                int andDec = dec0 & dec1;
                String andHex = toHexByte(andDec);

                memory.set(index, andHex);

                advancePc(2);
                cycleCount += 1;

            } else if (isImmediate(operand2)) {
                String immHex = operand2.substring(1);
                int dec1 = parseNumber(immHex);
                int andDec = dec0 & dec1;
                String andHex = toHexByte(andDec);

                memory.set(index, andHex);

                advancePc(3);
                cycleCount += 2;
            }
        } else if (operand1.equalsIgnoreCase("C") && isBitAddress(operand2)) {
            int dec0;

            if (isBitNotation(operand2)) {
                dec0 = Integer.valueOf(getBit(sfrAddress(getBitByteName(operand2)), getBitIndex(operand2)));
            } else {
                dec0 = Integer.valueOf(readBit(operand2));
            }

            int dec1 = Integer.valueOf(getBit(sfrAddress("PSW"), 7));
            int andDec = dec1 & dec0;
            String andStr = String.valueOf(andDec);
            char andStr0 = andStr.charAt(0);

            writeBit(sfrAddress("PSW"), 7, andStr0);
            advancePc(2);
            cycleCount += 2;
        }
    }

    /**
     * LCALL advances past its three bytes first, so the pushed address is the next instruction. It
     * then pushes low byte and high byte as pushProgramCounter does and jumps. For example, a call
     * at 0100 with SP 07 stores 03 at 08 and 01 at 09 and leaves SP 09.
     */
    private void longCall(String operand1) {
        String destination = operand1;

        advancePc(3);

        int spValue = parseNumber(readMemory(sfrAddress("SP")));

        spValue = spValue + 1;

        String spHex = toHexByte(spValue);
        memory.set(sfrAddress("SP"), spHex);
        String pcLowerHex = programCounter.substring(4);
        memory.set(spValue, pcLowerHex);

        spValue = spValue + 1;
        String pcHigherHex = programCounter.substring(2, 4);

        memory.set(spValue, pcHigherHex);

        spHex = toHexByte(spValue);
        memory.set(sfrAddress("SP"), spHex);
        programCounter = destination;
        cycleCount += 2;
    }

    /**
     * JNZ jumps to operand1 when A is not "00", ignoring case. Otherwise it steps over two bytes.
     */
    private void jumpIfAccNotZero(String operand1) {
        String aValue = readMemory(sfrAddress("A"));
        String destination = operand1;

        if (!aValue.equalsIgnoreCase("00")) {
            programCounter = destination;
            cycleCount += 2;

        } else {
            advancePc(2);
            cycleCount += 2;
        }
    }

    /**
     * LJMP replaces the PC with operand1. The three-byte advance before it does not survive.
     */
    private void longJump(String operand1) {
        String destination = operand1;

        advancePc(3);
        programCounter = destination;
        cycleCount += 2;
    }

    /**
     * Step and Run set the flags the task polls, then start the task only when it is not already
     * executing, so its first instruction already sees them. Step sets running=false and
     * stepRequested=true, which releases the wait for exactly one instruction. Run sets both to
     * true, so the loop stops waiting. Stop clears both, so the loop waits after the current
     * instruction.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.resetbutton:
                // The PC and flags change before the lock is taken, so a task parked in its wait
                // loop stays parked until the cancel below reaches it.
                programCounter = "0x0000";
                running = false;
                stepRequested = false;
                // Waits for the instruction the task may be running, stops that task before the
                // lists are replaced, and leaves a fresh one for the next Step or Run.
                synchronized (this) {
                    // A cancelled AsyncTask does not call onPostExecute. That is why executing is
                    // cleared and the task replaced here.
                    simulationTask.cancel(true);
                    simulationTask = new ExecutionTask();
                    executing = false;
                    reset();
                }
                break;

            case R.id.stepbutton:
                running = false;
                stepRequested = true;

                if (!executing) {
                    simulationTask.execute();
                }
                break;

            case R.id.runbutton:
                running = true;
                stepRequested = true;

                if (!executing) {
                    simulationTask.execute();
                }
                break;

            case R.id.stopbutton:
                running = false;
                stepRequested = false;
                break;

            case R.id.ramdone: {
                String ramLocation = ramLocationInput.getText().toString();
                // Reads the RAM viewer byte on demand. An empty box shows byte 00.
                String ramValue = readMemory(parseNumber(ramLocation.equalsIgnoreCase("") ? "00" : ramLocation));
                ramValueView.setText(ramValue);
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.run);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The crystal frequency preference is text that defaults to "12" (MHz). Anything
        // Float.parseFloat rejects falls back to 12 and shows a toast.
        String xtal = PreferenceStore.getStringPref(this.context, "XTAL freq", "12");

        try {
            xtalFrequency = Float.parseFloat(xtal);
        } catch (Exception e) {
            xtalFrequency = 12.0F;
            Toast.makeText(this, "Invalid XTAL, using 12mhz", Toast.LENGTH_LONG).show();
        }

        // This repeats reset()'s memory setup inline because reset() ends with updateDisplay,
        // which needs the views bound below.
        emptyLine = new String[]{"", "", "", ""};
        initMemory();
        loadProgram();
        programCounter = "0x0000";
        memory.set(sfrAddress("SP"), "07");
        memory.set(sfrAddress("P0"), "FF");
        memory.set(sfrAddress("P1"), "FF");
        memory.set(sfrAddress("P2"), "FF");
        memory.set(sfrAddress("P3"), "FF");

        nextInstructionView = (TextView) findViewById(R.id.nxtinstruction);
        cycleCountView = (TextView) findViewById(R.id.noofcycles);
        timeView = (TextView) findViewById(R.id.time);
        instructionCountView = (TextView) findViewById(R.id.instructions);
        accView = (TextView) findViewById(R.id.ACCvalue);
        bView = (TextView) findViewById(R.id.Bvalue);
        pswView = (TextView) findViewById(R.id.pswvalue);
        dphView = (TextView) findViewById(R.id.dphvalue);
        dplView = (TextView) findViewById(R.id.dplvalue);
        ieView = (TextView) findViewById(R.id.ievalue);
        ipView = (TextView) findViewById(R.id.ipvalue);
        pconView = (TextView) findViewById(R.id.pconvalue);
        spView = (TextView) findViewById(R.id.spvalue);
        r5View = (TextView) findViewById(R.id.R5value);
        tmodView = (TextView) findViewById(R.id.TMODvalue);
        tconView = (TextView) findViewById(R.id.TCONvalue);
        th0View = (TextView) findViewById(R.id.Th0value);
        tl0View = (TextView) findViewById(R.id.Tl0value);
        th1View = (TextView) findViewById(R.id.Th1value);
        tl1View = (TextView) findViewById(R.id.Tl1value);
        sconView = (TextView) findViewById(R.id.sconvalue);
        sbufView = (TextView) findViewById(R.id.sbufvalue);
        pcView = (TextView) findViewById(R.id.pcvalue);
        r6View = (TextView) findViewById(R.id.R6value);
        p0Input = (EditText) findViewById(R.id.P0value);
        p1Input = (EditText) findViewById(R.id.P1value);
        p2Input = (EditText) findViewById(R.id.P2value);
        p3Input = (EditText) findViewById(R.id.P3value);
        r0View = (TextView) findViewById(R.id.R0value);
        r1View = (TextView) findViewById(R.id.R1value);
        r2View = (TextView) findViewById(R.id.R2value);
        r3View = (TextView) findViewById(R.id.R3value);
        r4View = (TextView) findViewById(R.id.R4value);
        r7View = (TextView) findViewById(R.id.R7value);
        ramValueView = (TextView) findViewById(R.id.ramvalue);
        ramLocationInput = (EditText) findViewById(R.id.ramlocation);
        // Focus starts in the RAM location box.
        ramLocationInput.requestFocus();

        Button resetButton = (Button) findViewById(R.id.resetbutton);
        Button stepButton = (Button) findViewById(R.id.stepbutton);
        Button stopButton = (Button) findViewById(R.id.stopbutton);
        Button runButton = (Button) findViewById(R.id.runbutton);
        Button ramDoneButton = (Button) findViewById(R.id.ramdone);

        resetButton.setOnClickListener(this);
        stepButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        runButton.setOnClickListener(this);
        ramDoneButton.setOnClickListener(this);

        // The task and memory both exist before this first updateDisplay and before any button can
        // be pressed.
        simulationTask = new ExecutionTask();
        updateDisplay();

        // When MainScreen holds no expected value, this class's static field is filled from a
        // fixed string, which verifySignature then prefers.
        if (MainScreen.expectedSignature.equals("")) {
            expectedSignature = "CRnerMNy3+NH+c8Ky75TT8B2oBxgrkADrKe+o+ZChxUVRLr2CI3joxSwlEIwCVIcis51iM6pjc1Y\n7LGIs2MYUPbF4eVOZ1x5oDZJmhJ6Aw/+1CsFpfP6MWeTcwZjMSZpfKdt1k9N4GumxQYLMrugfHSZ\nZ/KiiaXdmis8gBsxlHB5DmRof2l262gDuwqaWPtlT4zlzoym1drrciXH/DYHI6ORcDO0ij6lC6GV\nb1EbQMZZrEFyz4JGvVvrjmRmlmpNe4eMiZBDESs9QIjX9v68j3x0frxaPglMOuKDLyXAV5OL3HaD\n6BKZvgwYhcoShzr0dXVe2u2fbdlvkSZUWBOkJANAJHTE3d9p4YC7QmTWoMZznxcLioATbz/uCNsR\nl1WPId/uPvBy3TW8mKl5Npp2FiCXoV3vonsMj6P2y3ZaoWBvnnLAm7tdUCcLoor63lXpLFk13GI0\noIqjT7Q8W890yOwVlXCw8lMj7DxBZ+PFe1LDt7VnrzlltY6ewxehXSPchWVV4AoeLUiak9QO9K6/\nfOjBc7XnpayfreojQZrhvhznM5rlHSLEKwf/162zq1xLpmV7ZnkVZdizT5VEL+52yoglMZC05DP7\ncUWzRkv7kSyIwi1YsYLlL8QSsoUXJkYeO1z/h9ymgIWDYn5BR2wiOvYUIDCeZnvONhXB0aZo+i4m\nQ7AbE1FIyuZYQRfIPhm34zn3JCjIceETFoICm7WE6S3hgfKhtP+jse/1lk8+eMoKbYpUKv6+xjLt\nAG/+mBSXIsSSQjq/btUO23URIgRYiamknF9Q0o2RcV4ALN2uj0BW3hLxVLlSnkFVGOGOLAcwbYqj\nC6Iu9rpkHpOx5aSWdwUKe6FOMg9GDvPw7TfUuzLG/JGmacP7Av+g7BC2SKtftIeJtzfLeV5X688K\nANtObbdSS6lcchP2fUVFXMajlvgtK4eSIBXVcvKM6MNBIvOAvwN7Xpi4eSr7/hGNsRgG7eKdhhRY\nKd3OwZM96N5Ax57BspuazIAH4WZJ5p0frab45K7hXtjqq+6Ognj+CoBgtgwmcxBVH1YupRCQUAuu\nurSE0D0b62QInYSL3Zj4ZGwOhvIW9pp5AFcmVKhAI5yD0hboYqmVxGuiog7lW5Hgr/lUq1KNuQZk\nzNYZ94VeSW1dR61eWW8LTwjSS2beaMnBDd/78Nhx/zmo89RxZPqaEXIceU3n91YCUVZfNT9xoXsz\nmczsJj0nGfyuSSpbhgy9qvsfxDZgjNdBOA1x/lpfbP6pa1vreRSwFYXuiBU4x5NFaBzoYql97QKy\nKcuCI3/o6lQQfi7Jsmxlp157lmrgrg+L9eblp0m87zrqKZRzYIJ8UYbJb0x2VnQxDK9UlqlYRWr9\nDO21EWtWYnoHzWZQW54hqTp/X1VsZ0otkzHUVA9H27diLpmmNIco38i2TPpQm0DBPI6plv3jJSlu\nH/Kz3v7cLV+yohpaQ9rLpNqSX+x7aGxVbtGXeINKqOltoxHsQeyo42+skAB2GW+l6jEtmAVrXK7J\nyL77a7lLYk0Y6UxLNwTuHqr4L3+fNs3UB2PrCTrfyDcik4Dl/LGxeVsK42VrvmYb1NtbtfXwVDeS\nFmoNvlKiFgILiQje+1yeFtr2AT+ISgBpXYYJmNrMHzwB2orB49WAifWg+GmFpwNDtSTXdIFgGFoW\nrxWlVEjqJv6q4eO4jdH3NXz6r1Bc4LoFuvRT2iP15rwTv/sDYpSE78IClZ5v1xkHlmKogtzZuYn3\njlorAwVvxYIYV+EL2qhYs0kKjZsDff10uMVx5Aat3LgR0HkPVKkpq8Hm4euDlJVv+h4opdrB1xIi\nmvlx44WUSmPqJR3H93EkEOQHrXF9ugsw0J4NEvQjxUXQhq5iBuNd06bTdmvPbTJ2A0jKe8fH8trG\nitZ5NbMrfLVABITX/ssulUAJQr2mYmWt+bBtf+JBwLjAZRPIWhPV/vwLjcdmPBmAlZVIqY0t735j\nr19FDS4IbzqMqnASCtvZjF3hCjOb4UcYM6vcLriihpya5ur3G0JzgJ59SwH88O2pgT7yk3DQ+cba\np424I+IeJFgGHEjNsOYHfC/hxNq3p7lAt590lmMkJZ2uK6uaOjLMJDjaPpgHhwZBg5LYVZsnvcPh\nFc4Qg960DYXv2EFNRYvo8zKtVcyV7KBhPWAV3L8sNjF3U2DSAR2+KJlfMZqhH5BiGLy2alMp6cDP\nVN2ccAFJJFwPptc=\n";
        }

        // updateChecker has to exist before verifySignature runs, because that method calls
        // encryptAsync on it.
        updateChecker = Encryptor.create(getString(R.string.compiler_update_url_alternate),
                getString(R.string.compiler_update_suffix_Alternate), new byte[16]);
        verifySignature();
    }

    /**
     * Cancels the task, so its loop returns at the next cancellation check, then deletes the user
     * code database through UserCodeDao.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        simulationTask.cancel(true);
        UserCodeDao.deleteUserCodeDatabase(context);
    }

    /**
     * These only call through. The AsyncTask keeps running while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Runs the program on a background thread, one instruction per iteration
    private class ExecutionTask extends AsyncTask<Void, Integer, Long> {

        @Override
        protected void onPreExecute() {
            executing = true;
        }

        /**
         * Runs on a background thread. Each pass executes one instruction inside
         * synchronized(Run.this) and waits outside it, so the reset button can take the lock
         * between instructions.
         */
        @Override
        protected Long doInBackground(Void... voids) {
            // nextAddress only bounds the loop. It ends once the parsed PC reaches 65536 or more,
            // which toHexAddress never produces but a raw jump operand such as "10000" does.
            int nextAddress = parseNumber(programCounter);
            int stepsSinceUpdate = 0;

            while (nextAddress < 65536) {
                // Reset replaces the lists only between instructions, and a task it stopped runs
                // no further one.
                synchronized (Run.this) {
                    if (isCancelled()) {
                        return 0L;
                    }
                    // For each instruction, the ports are read, the cycle total is recorded, and
                    // SBUF is remembered. The instruction then runs, and the peripherals advance
                    // by the cycles it used.
                    int address = parseNumber(programCounter);
                    readPortInputs();
                    String[] instruction = program.get(address);
                    // The field briefly holds the old total, so the subtraction after
                    // executeInstruction gives this instruction's cycles; a total of 40 then 42
                    // gives 2.
                    lastInstructionCycles = cycleCount;
                    previousSbuf = readMemory(sfrAddress("SBUF"));
                    executeInstruction(instruction);
                    nextAddress = parseNumber(programCounter);
                    lastInstructionCycles = cycleCount - lastInstructionCycles;
                    // tickTimers and transmitSerial use the modes, run flags and serial mode read
                    // after the previous instruction, because the read calls come after them.
                    tickTimers();
                    readTimerFlags();
                    readTimerModes();
                    transmitSerial();
                    checkSerialTransmit();
                    readSerialMode();
                    // Interrupts are checked after the timer and serial flags are updated, so an
                    // overflow caused by this instruction can vector before the next one runs.
                    checkInterrupts();
                    updateParityFlag();
                    instructionCount++;
                }

                // In step mode the views refresh after every instruction, and in run mode roughly
                // every 100. publishProgress delivers the refresh to onProgressUpdate on the UI
                // thread.
                if (!running || stepsSinceUpdate >= 100) {
                    publishProgress(1);
                    stepsSinceUpdate = 0;
                }

                // In step mode, wait until the next step is requested
                if (!running) {
                    // Clearing the flag before waiting means each Step press releases at most one
                    // instruction.
                    stepRequested = false;

                    // Polls every 10 ms. cancel(true) interrupts the sleep, and the next
                    // isCancelled check returns.
                    while (!stepRequested) {
                        if (isCancelled()) {
                            return 0L;
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                stepsSinceUpdate++;

                // A cancel that arrives during the wait or the unlocked part stops the loop before
                // the next instruction.
                if (isCancelled()) {
                    return 0L;
                }
            }

            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread once the loop ends without a cancel. It redraws, clears
            // executing and installs a fresh task, because an AsyncTask cannot execute twice.
            updateDisplay();
            executing = false;
            simulationTask = new ExecutionTask();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread for each publishProgress and reads memory without the lock
            // while the background loop may still be running.
            updateDisplay();
        }
    }
}
