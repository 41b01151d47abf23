/*
 * Emulates an 8-bit processor one instruction at a time. stepInstruction fetches an opcode from
 * the active memory channel, applies it to the inherited register fields and returns a cost count,
 * which getCount passes back to its caller. Flags come from lookup tables built once in the static
 * block, so each add, subtract, compare, increment and decrement is a single array read that
 * yields both the result byte and the flag byte. An interrupt is sampled at the start of an
 * ordinary step and taken at the start of the next call, which pushes PC and jumps to a restart
 * address chosen by the acknowledging device. Memory traffic goes through active and port I/O
 * through activeStream, and getCount can first copy the register state into the decoder.
 */
package hal8999.z80;

import hal8999.device.T88Listener;
import hal8999.editor.AppUtil;

/**
 * Register, PC, SP and interrupt fields are inherited from AbstractProcessor. F is kept with bit 1
 * set and bits 3 and 5 clear by reset, by the flag pop at 0xf1 and by combine.
 */
public final class Z80Core extends AbstractProcessor {
    /**
     * Flag byte for each value 0-255 after a logical result: the value's bit 7 as sign, 0x40 for
     * zero, 0x04 when the count of set bits is even, and bit 1 always set. Carry and 0x10 stay
     * clear.
     */
    private static final int[] szpFlags = new int[256];
    /**
     * Same as szpFlags with 0x10 added; used for AND results, which set that bit and clear carry.
     */
    private static final int[] szpHalfFlags = new int[256];
    // Indexed [carry][operand][accumulator]; each entry holds the result in bits 8-15 and the flags in bits 0-7
    private static final int[][][] addTables = new int[2][256][256];
    /**
     * Same layout as addTables but holds acc minus operand, with carry index 1 subtracting one
     * more. Bit 0 of the flags is the borrow.
     */
    private static final int[][][] subTables = new int[2][256][256];

    /**
     * Shortcuts into the carry-0 planes, so plain add, subtract and compare skip the carry index.
     */
    private static final int[][] addNoCarry = addTables[0];
    private static final int[][] subNoCarry = subTables[0];
    /**
     * Row for operand 1: incFlags[v] holds v+1 with its flags and decFlags[v] holds v-1 with its
     * flags, so increment and decrement reuse the add and subtract tables. Example: incFlags[0xFF]
     * is 0x0057, which is result 0x00 with carry, zero, parity, 0x10 and bit 1 set.
     */
    private static final int[] incFlags = addNoCarry[1];
    private static final int[] decFlags = subNoCarry[1];

    static {
        for (int val = 0; val < 256; val++) {
            // parity starts at 1 and is XORed with every shift of val, so its bit 0 ends as 1 when
            // val has an even count of set bits. Example: val 0x03 gives entry 0x06, and val 0x01
            // gives 0x02.
            int parity = 1;
            for (int bit = 0; bit < 8; bit++)
                parity ^= val >>> bit;
            szpFlags[val] = val & 0x80 | (parity & 1) << 2 | 0x02;
            szpHalfFlags[val] = szpFlags[val] | 0x10;
        }
        // Only value 0 gets the zero flag; with its even parity the entry becomes 0x46 (0x56 in
        // szpHalfFlags).
        szpFlags[0] |= 0x40;
        szpHalfFlags[0] |= 0x40;

        // Fills every accumulator/operand pair for both carry planes, so each later 8-bit add or
        // subtract is one array read.
        for (int operand = 0; operand < 256; operand++)
            for (int acc = 0; acc < 256; acc++) {
                int res = acc + operand;
                // res is at most 0x1FF, so res >>> 8 is the carry out in bit 0; zero, parity and
                // sign come from the low byte.
                int flags = res >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | (szpFlags[res & 0xff] & 0x04) | res & 0x80;
                // 0x10 is set when the low nibble of the sum is smaller than the accumulator's,
                // which happens only if the nibble overflowed. Example: 0x0F + 0x01 = 0x10, and
                // nibble 0 < 0xF, so 0x10 is set.
                addTables[0][operand][acc] = (res & 0xff) << 8 | flags | ((res & 0x0f) < (acc & 0x0f) ? 0x10 : 0) | 0x02;
                // Carry-in plane: the same operands plus one.
                res++;
                flags = res >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | szpFlags[res & 0xff] & 0x04 | res & 0x80;
                // With the extra one, the sum nibble can equal the accumulator's after a full
                // wrap, so the test is <=. Example: 0x05 + 0x0F + 1 = 0x15, and 5 - 5 = 0, so 0x10
                // is set; 0x05 + 0x00 + 1 gives 6 - 5 = 1, so it stays clear.
                addTables[1][operand][acc] = (res & 0xff) << 8 | flags | ((res & 0x0f) - (acc & 0x0f) <= 0 ? 0x10 : 0) | 0x02;

                // res may go negative; its two's complement low byte is the result. Example: 0x00
                // - 0x01 = -1, whose low byte is 0xFF.
                res = acc - operand;
                // Bit 8 is set for every negative difference down to -256, so it becomes the
                // borrow in bit 0; it stays clear when acc >= operand.
                flags = (res & 0x100) >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | szpFlags[res & 0xff] & 0x04 | res & 0x80;
                // 0x10 marks a borrow out of the low nibble: the difference nibble comes out
                // larger than the accumulator's only when it wrapped. Example: 0x10 - 0x01 = 0x0F,
                // and 0xF > 0.
                subTables[0][operand][acc] = (res & 0xff) << 8 | flags | ((res & 0x0f) > (acc & 0x0f) ? 0x10 : 0) | 0x02;
                // Borrow-in plane: subtracts one more.
                res--;
                flags = (res & 0x100) >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | szpFlags[res & 0xff] & 0x04 | res & 0x80;
                // With the extra one, the nibble can come back equal to the accumulator's after a
                // full borrow, hence <=. Example: 0x05 - 0x0F - 1 leaves nibble 5, equal to the
                // accumulator's, so 0x10 is set.
                subTables[1][operand][acc] = (res & 0xff) << 8 | flags | ((acc & 0x0f) - (res & 0x0f) <= 0 ? 0x10 : 0) | 0x02;
            }
    }

    /**
     * Forwards to the private constructor, which does all the setup.
     */
    public Z80Core(T88Listener interruptSource, AbstractChannel primary, PortAccess primaryStream) {
        this(interruptSource, primary, primaryStream, (byte) 0);
    }

    /**
     * Stores the interrupt source, memory channel and port access, logs a "CPU" entry and builds
     * the decoder over the same memory and ports for getCount to fill. The byte parameter is not
     * read.
     */
    private Z80Core(T88Listener interruptSource, AbstractChannel primary, PortAccess primaryStream, byte ignored) {
        AppUtil.logEntry("CPU", "uCOM-80F");
        this.interruptSource = interruptSource;
        this.primary = primary;
        this.primaryStream = primaryStream;
        id = 0;
        decoder = new Disassembler8080(this, primary, primaryStream);
    }

    /**
     * Restarts execution at address 0 with interrupts disabled and no HALT or pending interrupt. F
     * keeps its other bits but gets bits 3 and 5 cleared and bit 1 set. SP and the general
     * registers are left as they are.
     */
    public void reset() {
        pc = 0x00;
        regF = regF & 0xd7 | 0x02;
        interruptEnable = 0x00;
        interruptPending = halted = false;
    }

    /**
     * Either takes a pending interrupt or executes one opcode, and returns the count for that
     * step. Every count here is a multiple of 64, for example 448 = 7 × 64.
     */
    public int stepInstruction() {
        if (interruptPending) {
            // Accept the interrupt: leave HALT, push PC and jump to the restart vector
            if (halted) {
                // HALT left PC on its own opcode; stepping past it makes the pushed return address
                // the following instruction.
                pc++;
                pc &= 0xffff;
                halted = false;
            }
            active.beginBatch();
            // The device's value is masked with 0x38, so only the eight addresses 0x00, 0x08 ...
            // 0x38 can be reached. Example: 0xFF jumps to 0x38.
            int vector = interruptSource.acknowledgeInterrupt();
            // Interrupts stay disabled until the handler runs 0xfb again.
            interruptEnable = 0;
            interruptPending = false;
            pushPc();
            pc = vector & 0x38;
            // Taking an interrupt costs the same 704 as a restart opcode.
            return 704;
        } else {
            // Sampled before this instruction runs and acted on at the next call. After 0xfb, the
            // step that runs it still sees interruptEnable 0, the next step samples and executes
            // one more instruction, and only the step after that takes the interrupt. A sample
            // taken here is dropped if this opcode is 0xf3.
            interruptPending = interruptEnable == 8 && interruptSource.checkInterrupt();
            // The opcode is read through readRaw, while operands and data use read; PC is masked
            // to 16 bits after the increment.
            int opcode = active.readRaw(pc++);
            pc &= 0xffff;
            switch (opcode) {
                // 0x00 and the unassigned opcodes 0x08, 0x10, 0x18, 0x20, 0x28, 0x30, 0x38, 0xcb,
                // 0xd9, 0xdd, 0xed and 0xfd do nothing but cost 256.
                case 0x00: {
                    return 256;
                }
                // The immediate word arrives low byte first, into C and then B.
                case 0x01: {
                    regC = fetchByte();
                    regB = fetchByte();
                    return 640;
                }
                case 0x02: {
                    // Stores A at the address formed from B (high) and C (low).
                    active.write(regB << 8 | regC, regA);
                    return 448;
                }
                // Register-pair increment with no flag change; the carry out of C (sum >>> 8 is 0
                // or 1) is added into B. Example: B=0x12, C=0xFF gives B=0x13, C=0x00.
                case 0x03: {
                    int sum = regC + 1;
                    regB += sum >>> 8;
                    regB &= 0xff;
                    regC = sum & 0xff;
                    return 320;
                }
                case 0x04: {
                    // inc8 keeps carry and sets the other flags from the table.
                    regB = inc8(regB);
                    return 320;
                }
                case 0x05: {
                    regB = dec8(regB);
                    return 320;
                }
                case 0x06: {
                    regB = fetchByte();
                    return 448;
                }
                // Rotates A left, with bit 7 going to both bit 0 and carry. Mask 0xd6 clears carry
                // and bits 3 and 5 and keeps the rest. Example: A=0x81 gives A=0x03 with carry 1.
                case 0x07: {
                    int carry = regA >>> 7;
                    regA = (regA << 1 | carry) & 0xff;
                    regF = regF & 0xd6 | carry;
                    return 256;
                }
                case 0x08: {
                    return 256;
                }
                case 0x09: {
                    // 16-bit add of BC into HL; among the flags only carry changes.
                    addHl(regB << 8 | regC);
                    return 640;
                }
                case 0x0a: {
                    // Loads A from the address in BC.
                    regA = active.read(regB << 8 | regC);
                    return 448;
                }
                // Decrement of BC. When C is 0, sum is -1 and sum >>> 8 is 0x00FFFFFF, which after
                // the mask subtracts 1 from B. Example: B=0x12, C=0x00 gives B=0x11, C=0xFF.
                // Otherwise sum >>> 8 is 0 and B is unchanged.
                case 0x0b: {
                    int sum = regC - 1;
                    regB += sum >>> 8;
                    regB &= 0xff;
                    regC = sum & 0xff;
                    return 320;
                }
                case 0x0c: {
                    regC = inc8(regC);
                    return 320;
                }
                case 0x0d: {
                    regC = dec8(regC);
                    return 320;
                }
                case 0x0e: {
                    regC = fetchByte();
                    return 448;
                }
                // Rotates A right, with bit 0 going to bit 7 and to carry. Example: A=0x01 gives
                // A=0x80 with carry 1.
                case 0x0f: {
                    int carry = regA & 0x01;
                    regA = carry << 7 | regA >>> 1;
                    regF = regF & 0xd6 | carry;
                    return 256;
                }
                case 0x10: {
                    return 256;
                }
                case 0x11: {
                    regE = fetchByte();
                    regD = fetchByte();
                    return 640;
                }
                case 0x12: {
                    active.write(regD << 8 | regE, regA);
                    return 448;
                }
                case 0x13: {
                    int sum = regE + 1;
                    regD += sum >>> 8;
                    regD &= 0xff;
                    regE = sum & 0xff;
                    return 320;
                }
                case 0x14: {
                    regD = inc8(regD);
                    return 320;
                }
                case 0x15: {
                    regD = dec8(regD);
                    return 320;
                }
                case 0x16: {
                    regD = fetchByte();
                    return 448;
                }
                // Rotate left through carry: the old carry enters bit 0 and the old bit 7 becomes
                // carry. carry is read before A changes.
                case 0x17: {
                    int carry = regA >>> 7;
                    regA = (regA << 1 | regF & 0x01) & 0xff;
                    regF = regF & 0xd6 | carry;
                    return 256;
                }
                case 0x18: {
                    return 256;
                }
                case 0x19: {
                    addHl(regD << 8 | regE);
                    return 640;
                }
                case 0x1a: {
                    regA = active.read(regD << 8 | regE);
                    return 448;
                }
                case 0x1b: {
                    int sum = regE - 1;
                    regD += sum >>> 8;
                    regD &= 0xff;
                    regE = sum & 0xff;
                    return 320;
                }
                case 0x1c: {
                    regE = inc8(regE);
                    return 320;
                }
                case 0x1d: {
                    regE = dec8(regE);
                    return 320;
                }
                case 0x1e: {
                    regE = fetchByte();
                    return 448;
                }
                // Rotate right through carry: the old carry enters bit 7 and the old bit 0 becomes
                // carry.
                case 0x1f: {
                    int carry = regA & 0x01;
                    regA = (regF & 0x01) << 7 | regA >>> 1;
                    regF = regF & 0xd6 | carry;
                    return 256;
                }
                case 0x20: {
                    return 256;
                }
                case 0x21: {
                    regL = fetchByte();
                    regH = fetchByte();
                    return 640;
                }
                // Stores L at the direct address and H at the next one, wrapping 0xFFFF to 0x0000.
                case 0x22: {
                    int addr = fetchWord();
                    active.write(addr, regL);
                    active.write(addr + 1 & 0xffff, regH);
                    return 1024;
                }
                case 0x23: {
                    int sum = regL + 1;
                    regH += sum >>> 8;
                    regH &= 0xff;
                    regL = sum & 0xff;
                    return 320;
                }
                case 0x24: {
                    regH = inc8(regH);
                    return 320;
                }
                case 0x25: {
                    regH = dec8(regH);
                    return 320;
                }
                case 0x26: {
                    regH = fetchByte();
                    return 448;
                }
                // Decimal adjust of A. It starts from the old flags masked to 0x17, ORs in 0x10
                // and carry when each correction applies, then adds the sign, zero and parity of
                // the adjusted A. Example: A=0x9A has low nibble 0xA > 9, which gives 0xA0; that
                // is above 0x9F, so 0x60 is added and the result masks to 0x00 with carry set.
                case 0x27: {
                    int flags = regF & 0x17;
                    if ((regA & 0x0f) > 0x09 || (regF & 0x10) != 0) {
                        flags |= 0x10;
                        regA += 0x06;
                    }
                    // After the first correction A can reach 0x105 (from 0xFF), but any value
                    // above 0xFF is also above 0x9F, so this branch masks it back into 0-255
                    // before szpFlags is indexed.
                    if (regA > 0x9f || (regF & 0x01) == 0x01) {
                        flags |= 0x01;
                        regA = (regA + 0x60) & 0xff;
                    }
                    regF = flags | szpFlags[regA];
                    return 256;
                }
                case 0x28: {
                    return 256;
                }
                case 0x29: {
                    addHl(regH << 8 | regL);
                    return 640;
                }
                // Loads L from the direct address and H from the next one.
                case 0x2a: {
                    int addr = fetchWord();
                    regL = active.read(addr);
                    regH = active.read(addr + 1 & 0xffff);
                    return 1024;
                }
                case 0x2b: {
                    int sum = regL - 1;
                    regH += sum >>> 8;
                    regH &= 0xff;
                    regL = sum & 0xff;
                    return 320;
                }
                case 0x2c: {
                    regL = inc8(regL);
                    return 320;
                }
                case 0x2d: {
                    regL = dec8(regL);
                    return 320;
                }
                case 0x2e: {
                    regL = fetchByte();
                    return 448;
                }
                // Complements A with no flag change.
                case 0x2f: {
                    regA = ~regA & 0xff;
                    return 256;
                }
                case 0x30: {
                    return 256;
                }
                case 0x31: {
                    sp = fetchWord();
                    return 640;
                }
                case 0x32: {
                    active.write(fetchWord(), regA);
                    return 832;
                }
                // SP increment with 16-bit wrap and no flags.
                case 0x33: {
                    sp++;
                    sp &= 0xffff;
                    return 320;
                }
                // Read-modify-write of the byte at HL; flags come from inc8, with carry kept.
                case 0x34: {
                    int addr = regH << 8 | regL;
                    active.write(addr, inc8(active.read(addr)));
                    return 640;
                }
                case 0x35: {
                    int addr = regH << 8 | regL;
                    active.write(addr, dec8(active.read(addr)));
                    return 640;
                }
                case 0x36: {
                    // The immediate byte is fetched before it is written at HL.
                    active.write(regH << 8 | regL, fetchByte());
                    return 640;
                }
                // Sets carry; 0x3f below flips it.
                case 0x37: {
                    regF |= 0x01;
                    return 256;
                }
                case 0x38: {
                    return 256;
                }
                case 0x39: {
                    addHl(sp);
                    return 640;
                }
                case 0x3a: {
                    regA = active.read(fetchWord());
                    return 832;
                }
                case 0x3b: {
                    sp--;
                    sp &= 0xffff;
                    return 320;
                }
                case 0x3c: {
                    regA = inc8(regA);
                    return 320;
                }
                case 0x3d: {
                    regA = dec8(regA);
                    return 320;
                }
                case 0x3e: {
                    regA = fetchByte();
                    return 448;
                }
                case 0x3f: {
                    regF ^= 0x01;
                    return 256;
                }
                // Moves a register onto itself, so nothing changes beyond the count. The same
                // holds for 0x49, 0x52, 0x5b, 0x64, 0x6d and 0x7f.
                case 0x40: {
                    return 320;
                }
                case 0x41: {
                    regB = regC;
                    return 320;
                }
                case 0x42: {
                    regB = regD;
                    return 320;
                }
                case 0x43: {
                    regB = regE;
                    return 320;
                }
                case 0x44: {
                    regB = regH;
                    return 320;
                }
                case 0x45: {
                    regB = regL;
                    return 320;
                }
                case 0x46: {
                    // Loads B from the byte addressed by HL.
                    regB = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x47: {
                    regB = regA;
                    return 320;
                }
                case 0x48: {
                    regC = regB;
                    return 320;
                }
                case 0x49: {
                    return 320;
                }
                case 0x4a: {
                    regC = regD;
                    return 320;
                }
                case 0x4b: {
                    regC = regE;
                    return 320;
                }
                case 0x4c: {
                    regC = regH;
                    return 320;
                }
                case 0x4d: {
                    regC = regL;
                    return 320;
                }
                case 0x4e: {
                    regC = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x4f: {
                    regC = regA;
                    return 320;
                }
                case 0x50: {
                    regD = regB;
                    return 320;
                }
                case 0x51: {
                    regD = regC;
                    return 320;
                }
                case 0x52: {
                    return 320;
                }
                case 0x53: {
                    regD = regE;
                    return 320;
                }
                case 0x54: {
                    regD = regH;
                    return 320;
                }
                case 0x55: {
                    regD = regL;
                    return 320;
                }
                case 0x56: {
                    regD = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x57: {
                    regD = regA;
                    return 320;
                }
                case 0x58: {
                    regE = regB;
                    return 320;
                }
                case 0x59: {
                    regE = regC;
                    return 320;
                }
                case 0x5a: {
                    regE = regD;
                    return 320;
                }
                case 0x5b: {
                    return 320;
                }
                case 0x5c: {
                    regE = regH;
                    return 320;
                }
                case 0x5d: {
                    regE = regL;
                    return 320;
                }
                case 0x5e: {
                    regE = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x5f: {
                    regE = regA;
                    return 320;
                }
                case 0x60: {
                    regH = regB;
                    return 320;
                }
                case 0x61: {
                    regH = regC;
                    return 320;
                }
                case 0x62: {
                    regH = regD;
                    return 320;
                }
                case 0x63: {
                    regH = regE;
                    return 320;
                }
                case 0x64: {
                    return 320;
                }
                case 0x65: {
                    regH = regL;
                    return 320;
                }
                case 0x66: {
                    // The address is formed from the old H before H is overwritten.
                    regH = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x67: {
                    regH = regA;
                    return 320;
                }
                case 0x68: {
                    regL = regB;
                    return 320;
                }
                case 0x69: {
                    regL = regC;
                    return 320;
                }
                case 0x6a: {
                    regL = regD;
                    return 320;
                }
                case 0x6b: {
                    regL = regE;
                    return 320;
                }
                case 0x6c: {
                    regL = regH;
                    return 320;
                }
                case 0x6d: {
                    return 320;
                }
                case 0x6e: {
                    regL = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x6f: {
                    regL = regA;
                    return 320;
                }
                case 0x70: {
                    active.write(regH << 8 | regL, regB);
                    return 448;
                }
                case 0x71: {
                    active.write(regH << 8 | regL, regC);
                    return 448;
                }
                case 0x72: {
                    active.write(regH << 8 | regL, regD);
                    return 448;
                }
                case 0x73: {
                    active.write(regH << 8 | regL, regE);
                    return 448;
                }
                // Writes H (and 0x75 writes L) to the byte that HL itself addresses.
                case 0x74: {
                    active.write(regH << 8 | regL, regH);
                    return 448;
                }
                case 0x75: {
                    active.write(regH << 8 | regL, regL);
                    return 448;
                }
                case 0x76: {
                    // HALT: stay on this instruction until an interrupt arrives
                    halted = true;
                    // Backs PC onto the HALT opcode, so each later step refetches it and returns
                    // 448 until an interrupt is taken.
                    pc--;
                    pc &= 0xffff;
                    return 448;
                }
                case 0x77: {
                    active.write(regH << 8 | regL, regA);
                    return 448;
                }
                case 0x78: {
                    regA = regB;
                    return 320;
                }
                case 0x79: {
                    regA = regC;
                    return 320;
                }
                case 0x7a: {
                    regA = regD;
                    return 320;
                }
                case 0x7b: {
                    regA = regE;
                    return 320;
                }
                case 0x7c: {
                    regA = regH;
                    return 320;
                }
                case 0x7d: {
                    regA = regL;
                    return 320;
                }
                case 0x7e: {
                    regA = active.read(regH << 8 | regL);
                    return 448;
                }
                case 0x7f: {
                    return 320;
                }
                // Adds to A without carry; addA replaces all flags from the table.
                case 0x80: {
                    addA(regB);
                    return 256;
                }
                case 0x81: {
                    addA(regC);
                    return 256;
                }
                case 0x82: {
                    addA(regD);
                    return 256;
                }
                case 0x83: {
                    addA(regE);
                    return 256;
                }
                case 0x84: {
                    addA(regH);
                    return 256;
                }
                case 0x85: {
                    addA(regL);
                    return 256;
                }
                case 0x86: {
                    addA(active.read(regH << 8 | regL));
                    return 448;
                }
                case 0x87: {
                    addA(regA);
                    return 256;
                }
                // These add-with-carry variants pick the table plane by the current carry.
                case 0x88: {
                    adcA(regB);
                    return 256;
                }
                case 0x89: {
                    adcA(regC);
                    return 256;
                }
                case 0x8a: {
                    adcA(regD);
                    return 256;
                }
                case 0x8b: {
                    adcA(regE);
                    return 256;
                }
                case 0x8c: {
                    adcA(regH);
                    return 256;
                }
                case 0x8d: {
                    adcA(regL);
                    return 256;
                }
                case 0x8e: {
                    adcA(active.read(regH << 8 | regL));
                    return 448;
                }
                case 0x8f: {
                    adcA(regA);
                    return 256;
                }
                // Subtract without borrow.
                case 0x90: {
                    subA(regB);
                    return 256;
                }
                case 0x91: {
                    subA(regC);
                    return 256;
                }
                case 0x92: {
                    subA(regD);
                    return 256;
                }
                case 0x93: {
                    subA(regE);
                    return 256;
                }
                case 0x94: {
                    subA(regH);
                    return 256;
                }
                case 0x95: {
                    subA(regL);
                    return 256;
                }
                case 0x96: {
                    subA(active.read(regH << 8 | regL));
                    return 448;
                }
                case 0x97: {
                    subA(regA);
                    return 256;
                }
                // Subtract with borrow taken from the carry flag.
                case 0x98: {
                    sbcA(regB);
                    return 256;
                }
                case 0x99: {
                    sbcA(regC);
                    return 256;
                }
                case 0x9a: {
                    sbcA(regD);
                    return 256;
                }
                case 0x9b: {
                    sbcA(regE);
                    return 256;
                }
                case 0x9c: {
                    sbcA(regH);
                    return 256;
                }
                case 0x9d: {
                    sbcA(regL);
                    return 256;
                }
                case 0x9e: {
                    sbcA(active.read(regH << 8 | regL));
                    return 448;
                }
                case 0x9f: {
                    sbcA(regA);
                    return 256;
                }
                // The AND into A happens inside the argument; andA then sets flags from
                // szpHalfFlags, which clears carry and sets 0x10. Example: A=0xF0 AND 0x0F gives
                // A=0x00 and F=0x56.
                case 0xa0: {
                    andA(regA &= regB);
                    return 256;
                }
                case 0xa1: {
                    andA(regA &= regC);
                    return 256;
                }
                case 0xa2: {
                    andA(regA &= regD);
                    return 256;
                }
                case 0xa3: {
                    andA(regA &= regE);
                    return 256;
                }
                case 0xa4: {
                    andA(regA &= regH);
                    return 256;
                }
                case 0xa5: {
                    andA(regA &= regL);
                    return 256;
                }
                case 0xa6: {
                    andA(regA &= active.read(regH << 8 | regL));
                    return 448;
                }
                // A AND A is A, so only the flags change.
                case 0xa7: {
                    andA(regA);
                    return 256;
                }
                // XOR into A; xorOrA clears carry and 0x10.
                case 0xa8: {
                    xorOrA(regA ^= regB);
                    return 256;
                }
                case 0xa9: {
                    xorOrA(regA ^= regC);
                    return 256;
                }
                case 0xaa: {
                    xorOrA(regA ^= regD);
                    return 256;
                }
                case 0xab: {
                    xorOrA(regA ^= regE);
                    return 256;
                }
                case 0xac: {
                    xorOrA(regA ^= regH);
                    return 256;
                }
                case 0xad: {
                    xorOrA(regA ^= regL);
                    return 256;
                }
                case 0xae: {
                    xorOrA(regA ^= active.read(regH << 8 | regL));
                    return 448;
                }
                // A XOR A is always 0, so A is cleared and F becomes 0x46.
                case 0xaf: {
                    regA = 0;
                    xorOrA(0);
                    return 256;
                }
                // OR into A, with the same flag rule as XOR.
                case 0xb0: {
                    xorOrA(regA |= regB);
                    return 256;
                }
                case 0xb1: {
                    xorOrA(regA |= regC);
                    return 256;
                }
                case 0xb2: {
                    xorOrA(regA |= regD);
                    return 256;
                }
                case 0xb3: {
                    xorOrA(regA |= regE);
                    return 256;
                }
                case 0xb4: {
                    xorOrA(regA |= regH);
                    return 256;
                }
                case 0xb5: {
                    xorOrA(regA |= regL);
                    return 256;
                }
                case 0xb6: {
                    xorOrA(regA |= active.read(regH << 8 | regL));
                    return 448;
                }
                case 0xb7: {
                    xorOrA(regA);
                    return 256;
                }
                // Compare: flags are set as for a subtraction, and A is unchanged.
                case 0xb8: {
                    cpA(regB);
                    return 256;
                }
                case 0xb9: {
                    cpA(regC);
                    return 256;
                }
                case 0xba: {
                    cpA(regD);
                    return 256;
                }
                case 0xbb: {
                    cpA(regE);
                    return 256;
                }
                case 0xbc: {
                    cpA(regH);
                    return 256;
                }
                case 0xbd: {
                    cpA(regL);
                    return 256;
                }
                case 0xbe: {
                    cpA(active.read(regH << 8 | regL));
                    return 448;
                }
                case 0xbf: {
                    cpA(regA);
                    return 256;
                }
                // Returns when the zero flag (0x40) is clear. Not taken costs 320; taken pops PC
                // and costs 704.
                case 0xc0: {
                    if ((regF & 0x40) == 0x40)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                // Pops C and then B, so the low byte comes from the lower address.
                case 0xc1: {
                    regC = popByte();
                    regB = popByte();
                    return 640;
                }
                // The address is always fetched, so PC moves past the operand even when the jump
                // is not taken.
                case 0xc2: {
                    int addr = fetchWord();
                    if ((regF & 0x40) == 0)
                        pc = addr;
                    return 640;
                }
                // The unconditional jump reads the target at PC without advancing PC, since PC is
                // replaced anyway.
                case 0xc3: {
                    pc = active.read(pc) | active.read(pc + 1 & 0xffff) << 8;
                    return 640;
                }
                // Conditional call. The target is fetched first, so the pushed return address
                // points past the 3-byte instruction. Not taken costs 704; taken costs 1088.
                case 0xc4: {
                    int addr = fetchWord();
                    if ((regF & 0x40) == 0x40)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xc5: {
                    // pushWord puts B at SP-1 and C at SP-2, so 0xc1 restores them in the same
                    // order.
                    pushWord(regC, regB);
                    return 704;
                }
                case 0xc6: {
                    addA(fetchByte());
                    return 448;
                }
                // Restart: pushes PC, which already points past this one-byte opcode, and jumps to
                // 0x00. Opcodes 0xcf to 0xff in steps of 0x08 do the same for 0x08 to 0x38.
                case 0xc7: {
                    pushPc();
                    pc = 0x00;
                    return 704;
                }
                case 0xc8: {
                    if ((regF & 0x40) == 0x00)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                case 0xc9: {
                    pc = popWord();
                    return 640;
                }
                case 0xca: {
                    int addr = fetchWord();
                    if ((regF & 0x40) == 0x40)
                        pc = addr;
                    return 640;
                }
                case 0xcb: {
                    return 256;
                }
                case 0xcc: {
                    int addr = fetchWord();
                    if ((regF & 0x40) == 0x00)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xcd: {
                    int addr = fetchWord();
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xce: {
                    adcA(fetchByte());
                    return 448;
                }
                case 0xcf: {
                    pushPc();
                    pc = 0x08;
                    return 704;
                }
                // Conditions on 0xd0-0xdf test carry (0x01).
                case 0xd0: {
                    if ((regF & 0x01) == 0x01)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                case 0xd1: {
                    regE = popByte();
                    regD = popByte();
                    return 640;
                }
                case 0xd2: {
                    int addr = fetchWord();
                    if ((regF & 0x01) == 0)
                        pc = addr;
                    return 640;
                }
                // Outputs A, through activeStream, to the port number in the next byte.
                case 0xd3: {
                    activeStream.write(fetchByte(), regA);
                    return 640;
                }
                case 0xd4: {
                    int addr = fetchWord();
                    if ((regF & 0x01) == 0x01)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xd5: {
                    pushWord(regE, regD);
                    return 704;
                }
                case 0xd6: {
                    subA(fetchByte());
                    return 448;
                }
                case 0xd7: {
                    pushPc();
                    pc = 0x10;
                    return 704;
                }
                case 0xd8: {
                    if ((regF & 0x01) == 0x00)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                case 0xd9: {
                    return 256;
                }
                case 0xda: {
                    int addr = fetchWord();
                    if ((regF & 0x01) == 0x01)
                        pc = addr;
                    return 640;
                }
                // Reads A, through activeStream, from the port number in the next byte.
                case 0xdb: {
                    regA = activeStream.read(fetchByte());
                    return 640;
                }
                case 0xdc: {
                    int addr = fetchWord();
                    if ((regF & 0x01) == 0x00)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xdd: {
                    return 256;
                }
                case 0xde: {
                    sbcA(fetchByte());
                    return 448;
                }
                case 0xdf: {
                    pushPc();
                    pc = 0x18;
                    return 704;
                }
                // Conditions on 0xe0-0xef test 0x04, which szpFlags sets for even parity; this
                // opcode returns when that bit is clear.
                case 0xe0: {
                    if ((regF & 0x04) == 0x04)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                case 0xe1: {
                    regL = popByte();
                    regH = popByte();
                    return 640;
                }
                case 0xe2: {
                    int addr = fetchWord();
                    if ((regF & 0x04) == 0)
                        pc = addr;
                    return 640;
                }
                // Swaps HL with the word at the top of the stack: L with the byte at SP and H with
                // the byte at SP+1. SP itself does not change.
                case 0xe3: {
                    int addr1 = sp + 1 & 0xffff;
                    int reg1 = active.read(sp);
                    active.write(sp, regL);
                    regL = reg1;
                    int reg2 = active.read(addr1);
                    active.write(addr1, regH);
                    regH = reg2;
                    return 1152;
                }
                case 0xe4: {
                    int addr = fetchWord();
                    if ((regF & 0x04) == 0x04)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xe5: {
                    pushWord(regL, regH);
                    return 704;
                }
                case 0xe6: {
                    andA(regA &= fetchByte());
                    return 448;
                }
                case 0xe7: {
                    pushPc();
                    pc = 0x20;
                    return 704;
                }
                case 0xe8: {
                    if ((regF & 0x04) == 0x00)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                // Jumps to the address in HL.
                case 0xe9: {
                    pc = regH << 8 | regL;
                    return 320;
                }
                case 0xea: {
                    int addr = fetchWord();
                    if ((regF & 0x04) == 0x04)
                        pc = addr;
                    return 640;
                }
                // Swaps DE with HL byte by byte through one temporary.
                case 0xeb: {
                    int reg1 = regD;
                    regD = regH;
                    regH = reg1;
                    reg1 = regE;
                    regE = regL;
                    regL = reg1;
                    return 256;
                }
                case 0xec: {
                    int addr = fetchWord();
                    if ((regF & 0x04) == 0x00)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xed: {
                    return 256;
                }
                case 0xee: {
                    xorOrA(regA ^= fetchByte());
                    return 448;
                }
                case 0xef: {
                    pushPc();
                    pc = 0x28;
                    return 704;
                }
                // Conditions on 0xf0-0xff test sign (0x80).
                case 0xf0: {
                    if ((regF & 0x80) == 0x80)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                // Pops the flags first from the lower address, forcing bit 1 set and bits 3 and 5
                // clear, then pops A. This mirrors 0xf5, which pushes F low and A high.
                case 0xf1: {
                    regF = popByte() & 0xd7 | 0x02;
                    regA = popByte();
                    return 640;
                }
                case 0xf2: {
                    int addr = fetchWord();
                    if ((regF & 0x80) == 0)
                        pc = addr;
                    return 640;
                }
                // Disables interrupts and also drops any interrupt sampled at the start of this
                // step.
                case 0xf3: {
                    interruptEnable = 0;
                    interruptPending = false;
                    return 256;
                }
                case 0xf4: {
                    int addr = fetchWord();
                    if ((regF & 0x80) == 0x80)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xf5: {
                    pushWord(regF, regA);
                    return 704;
                }
                case 0xf6: {
                    xorOrA(regA |= fetchByte());
                    return 448;
                }
                case 0xf7: {
                    pushPc();
                    pc = 0x30;
                    return 704;
                }
                case 0xf8: {
                    if ((regF & 0x80) == 0x00)
                        return 320;
                    pc = popWord();
                    return 704;
                }
                // Loads SP from HL.
                case 0xf9: {
                    sp = regH << 8 | regL;
                    return 320;
                }
                case 0xfa: {
                    int addr = fetchWord();
                    if ((regF & 0x80) == 0x80)
                        pc = addr;
                    return 640;
                }
                // Only the value 0x08 in interruptEnable lets the next step sample the interrupt
                // source.
                case 0xfb: {
                    interruptEnable = 0x08;
                    return 256;
                }
                case 0xfc: {
                    int addr = fetchWord();
                    if ((regF & 0x80) == 0x00)
                        return 704;
                    pushPc();
                    pc = addr;
                    return 1088;
                }
                case 0xfd: {
                    return 256;
                }
                case 0xfe: {
                    cpA(fetchByte());
                    return 448;
                }
                case 0xff: {
                    pushPc();
                    pc = 0x38;
                    return 704;
                }
                // The cases above cover every opcode 0x00-0xFF, so this is reached only for a
                // value outside that range, which is treated as a no-op.
                default: {
                    return 256;
                }
            }
        }
    }

    /**
     * Reads the byte at PC and advances PC with 16-bit wrap.
     */
    private int fetchByte() {
        int addr = pc;
        pc = addr + 1 & 0xffff;
        return active.read(addr);
    }

    /**
     * Reads a little-endian word at PC: bytes 0x34, 0x12 give 0x1234. At PC 0xFFFF the high byte
     * comes from 0x0000. PC advances by 2.
     */
    private int fetchWord() {
        int addr = pc;
        pc = addr + 2 & 0xffff;
        return active.read(addr) | active.read(addr + 1 & 0xffff) << 8;
    }

    /**
     * Reads the byte at SP and moves SP up by one.
     */
    private int popByte() {
        int addr = sp;
        sp = addr + 1 & 0xffff;
        return active.read(addr);
    }

    /**
     * Pops a little-endian word and moves SP up by 2, wrapping at 0xFFFF.
     */
    private int popWord() {
        int addr = sp;
        sp = addr + 2 & 0xffff;
        return active.read(addr) | active.read(addr + 1 & 0xffff) << 8;
    }

    /**
     * The stack grows downward: high goes to SP-1, low to SP-2, and SP ends at SP-2. Example: SP
     * 0x0000 writes 0xFFFF and 0xFFFE and leaves SP at 0xFFFE. Callers pass the low register
     * first.
     */
    private void pushWord(int low, int high) {
        active.write(sp - 1 & 0xffff, high);
        active.write(sp = sp - 2 & 0xffff, low);
    }

    /**
     * Same as pushWord with PC's two bytes; popWord reads them back in the matching order.
     */
    private void pushPc() {
        active.write(sp - 1 & 0xffff, pc >>> 8);
        active.write(sp = sp - 2 & 0xffff, pc & 0xff);
    }

    /**
     * The table entry holds the result in bits 8-15. The table's own carry bit is masked off with
     * 0xfe, so the old carry is kept.
     */
    private int inc8(int val) {
        int res = incFlags[val];
        regF = regF & 0x01 | res & 0xfe;
        return res >>> 8;
    }

    /**
     * Same as inc8 for decrement. dec8(0x00) returns 0xFF with sign, parity, 0x10 and bit 1 set
     * and carry unchanged.
     */
    private int dec8(int val) {
        int res = decFlags[val];
        regF = regF & 0x01 | res & 0xfe;
        return res >>> 8;
    }

    /**
     * The table's flags replace F entirely.
     */
    private void addA(int val) {
        int res = addNoCarry[val][regA];
        regF = res & 0xff;
        regA = res >>> 8;
    }

    /**
     * The carry bit of F (0 or 1) selects the plane. Example: A=0xFF, operand 0x00, carry 1 gives
     * A=0x00 with carry and zero set.
     */
    private void adcA(int val) {
        int res = addTables[regF & 0x01][val][regA];
        regF = res & 0xff;
        regA = res >>> 8;
    }

    private void subA(int val) {
        int res = subNoCarry[val][regA];
        regF = res & 0xff;
        regA = res >>> 8;
    }

    /**
     * The borrow in is the carry bit of F, which selects the plane as in adcA.
     */
    private void sbcA(int val) {
        int res = subTables[regF & 0x01][val][regA];
        regF = res & 0xff;
        regA = res >>> 8;
    }

    /**
     * Only the flags change; A is unchanged.
     */
    private void cpA(int val) {
        regF = subNoCarry[val][regA] & 0xff;
    }

    /**
     * res is a 17-bit sum of HL and arg, so res >>> 16 is the carry. Mask 0xd6 clears carry and
     * bits 3 and 5 and keeps the other flags. Example: HL=0xFFFF plus 1 gives HL=0x0000 with carry
     * 1.
     */
    private void addHl(int arg) {
        int res = (regH << 8 | regL) + arg;
        regF = regF & 0xd6 | res >>> 16;
        regH = res >>> 8 & 0xff;
        regL = res & 0xff;
        active.endBatch();
    }

    /**
     * Flags only; callers have already written the AND result into A.
     */
    private void andA(int val) {
        regF = szpHalfFlags[val];
    }

    /**
     * Flags only; shared by XOR and OR, whose callers have already updated A.
     */
    private void xorOrA(int val) {
        regF = szpFlags[val];
    }

    @Override
    public int getCpuType() {
        return 0;
    }

    /**
     * Maps a name by its prefix to a type code 0 or 2-7, and returns -1 for other names; code 1 is
     * never returned.
     */
    @Override
    public int lookup(String name, int address) {
        int type;
        if (name.startsWith("IM:0"))
            type = 0;
        else if (name.startsWith("M1"))
            type = 2;
        else if (name.startsWith("MR"))
            type = 3;
        else if (name.startsWith("MW"))
            type = 4;
        else if (name.startsWith("PC"))
            type = 5;
        else if (name.startsWith("IN"))
            type = 6;
        else if (name.startsWith("OT"))
            type = 7;
        else
            return -1;
        // Only the interrupt acknowledge entry is allowed without an address
        if (address == -1 && type != 0)
            return -1;
        return type;
    }

    /**
     * Fills the decoder first when useDecoder is set, then runs one step and returns its count
     * unchanged.
     */
    @Override
    public int getCount() {
        if (useDecoder) {
            // Passes whether interrupts are enabled, and 0 when an interrupt was already sampled
            // as pending or -1 when not.
            decoder.startInstruction(interruptEnable == 8, interruptPending ? 0 : -1);
            // Register values go in a fixed order, PC, SP, A, F, B, C, D, E, H, L at indices 0-9,
            // and are captured before the step runs.
            decoder.regValues[0] = pc;
            decoder.regValues[1] = sp;
            decoder.regValues[2] = regA;
            decoder.regValues[3] = regF;
            decoder.regValues[4] = regB;
            decoder.regValues[5] = regC;
            decoder.regValues[6] = regD;
            decoder.regValues[7] = regE;
            decoder.regValues[8] = regH;
            decoder.regValues[9] = regL;
        }
        return stepInstruction();
    }

    /**
     * For index 10 the value is masked with 0xffd7 and given bit 1 before it is passed on, the
     * same rule reset and 0xf1 apply to F. Other indices pass through unchanged.
     */
    @Override
    public int combine(int index, int value) {
        if (index == 10)
            value = value & 0xffd7 | 0x02;
        return super.combine(index, value);
    }
}
