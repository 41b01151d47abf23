/*
 * Configures RegisterEditor for six two-byte register pairs named PC, SP, PSW, BC, DE and HL. It
 * picks a flag-name set from the CPU type and makes a double-click on the status label advance PC
 * by one.
 */
package app.frame;

import hal8999.device.EmulatorControl;

public final class PswEditor extends RegisterEditor {

    /**
     * Index 10 equals RegisterEditor's flag register index, so the PSW field drives the flag check
     * boxes.
     */
    private static final int[] pairIndexes = { 0, 1, 10, 11, 12, 13 };

    private static final String[] pairNames =  { "PC ", "SP ", "PSW ", "BC ", "DE ", "HL " };

    private static final int[] pairSizes = { 2, 2, 2, 2, 2, 2 }; // 2 byte each

    /**
     * These are (gridx, gridy) pairs. All six labels sit on row 1 at even columns, with each value
     * field in the next odd column.
     */
    private static final int[] pairBitPositions = { 0, 1, 2, 1, 4, 1, 6, 1, 8, 1, 10, 1 };

    private static final String[] standardFlagNames = { "S", "Z", null, "CY4", null, "P", null, "C\u200b" };
    private static final String[] subtractFlagNames = { "S", "Z", "SUB", "CY4", null, "P", null, "C\u200b" };
    private static final String[] x5FlagNames =       { "S", "Z", "X5", "AC", null, "P", "V", "C\u200b" };

    public PswEditor(EmulatorControl regs) {
        this(regs, (byte) 0);
    }

    private PswEditor(EmulatorControl regs, byte ign) {
        super(regs,
              pairIndexes, pairSizes,
              pairBitPositions, pairNames,
              (regs.getCpuType() == 1) ? subtractFlagNames 
                                       : ((regs.getCpuType() == 2) 
                                          ? x5FlagNames : standardFlagNames),
              null);
    }

    /**
     * Wraps at 16 bits, so 0xFFFF becomes 0x0000.
     */
    protected final int adjustValue(int value) {
        return ((value + 1) & 0xffff);
    }
}
