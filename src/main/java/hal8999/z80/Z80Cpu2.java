/*
 * Emulates an 8-bit processor one instruction at a time. stepInstruction either enters a pending
 * interrupt or fetches an opcode through the inherited active accessor, decodes it in one large
 * switch, updates the register fields and returns the cycle count multiplied by 64. Arithmetic
 * flags come from lookup tables built once in the static initialiser; each entry packs the result
 * byte in bits 8 to 15 and the whole flag byte in bits 0 to 7, so helpers such as add8 and sbc8
 * need only one array read. Interrupt state carries across calls: checkInterrupt is polled before
 * each opcode, and its answer is acted on at the start of the next call. getCount can copy the
 * registers into the disassembler before stepping.
 */
package hal8999.z80;

import hal8999.device.EmulatorControl;
import hal8999.device.T88Listener;
import hal8999.editor.AppUtil;

/**
 * This is the uCOM-85 CPU instance.
 * Arithmetic flags are taken from precomputed
 * result tables.
 */
public final class Z80Cpu2 extends AbstractProcessor {
    
    /**
     * Per-byte flags for logical results. Bit 0x80 copies the sign bit, 0x04 is set for an even
     * count of one bits and 0x40 only for zero. Bit 0x02 is set in every entry, and carry and 0x10
     * stay clear.
     */
    private static final int[] flagTable;
    /**
     * Same as flagTable with 0x10 added to every entry. and8 uses it, so AND results set that bit
     * while OR and XOR leave it clear.
     */
    private static final int[] logicFlagTable;
    /**
     * Indexed as [carryIn][operand][accumulator]. Each int holds the 8-bit result shifted left by
     * 8, with the complete flag byte below it. The two 256 by 256 planes give 131072 entries.
     */
    private static final int[][][] adcTable = new int[2][256][256];
    /**
     * Subtraction counterpart of adcTable with the same indexing; here the first index is the
     * borrow-in.
     */
    private static final int[][][] sbcTable = new int[2][256][256];
    
    /**
     * Carry-in plane 0 serves plain ADD. subTable, taken the same way from sbcTable, serves SUB
     * and CP.
     */
    private static final int[][] addTable = adcTable[0];
    private static final int[][] subTable = sbcTable[0];
    /**
     * Row for operand 1, so incTable[x] is the packed result of x + 1 and decTable[x] that of x -
     * 1. inc8 and dec8 then keep the old carry instead of the table's.
     */
    private static final int[] incTable = addTable[1];
    private static final int[] decTable = subTable[1];
    static {
       flagTable = new int[256];
       logicFlagTable = new int[256];
       int par;
       
       // Parity: par starts at 1 and each of the eight shifts XORs one more bit into bit 0, so par
       // & 1 ends as 1 for an even number of set bits. Example 0x03: 1 ^ 1 ^ 1 leaves 1, so the
       // entry gets 0x04; 0x01 gets none.
       for (int b = 0; b < 256; b++) {
          par = 1;
          for (int i = 0; i < 8; i++)
              par ^= b >>> i;
          flagTable[b] = (b & 0x80) | ((par & 1) << 2) | 2;
          logicFlagTable[b] = flagTable[b] | 0x10;
       }
       // Only a zero result sets 0x40, so the bit is added after the loop, for index 0 alone, in
       // both tables.
       flagTable[0] |= 0x40;
       logicFlagTable[0] |= 0x40;
       
       for (int b = 0; b < 256; b++) {
          for (int a = 0; a < 256; a++) {
             // The sum is formed twice: as unsigned bytes for the carry and result, and
             // sign-extended for bit 0x02. That bit is set when bits 7 and 8 of the signed sum
             // differ, which happens when the sum leaves -128..127. Example 0x7F + 0x01 gives a
             // signed sum of 128, with bit 7 set and bit 8 clear, so 0x02 is set.
             int signedResult = (byte) a + (byte) b;
             int result = a + b;
             // overflow is taken from the result without carry in both tables
             int overflow = ((a & b | a & result | b & result) & 0x80) >>> 2;
             
             // Carry is result >>> 8, which is 0 or 1 because the sum is at most 0x1FF. 0x10 is
             // set when the low nibble of the sum is below that of a, meaning the nibble wrapped.
             // Bit 0x20 comes from overflow: it is set when at least two of bit 7 of a, of b and
             // of the sum are set. Worked example a=0x7F, b=0x01: result 0x80 with flags 0x80 |
             // 0x10 | 0x02 = 0x92, so the entry is 0x8092.
             adcTable[0][b][a] =
                 ((result & 0xFF) << 8) | (result >>> 8) | ((result & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[result & 0xFF] & 0x04) | (result & 0x80) |
                 overflow |
                 (((signedResult >>> 6) ^ (signedResult >>> 7)) & 0x02) |
                 ((result & 0x0F) < (a & 0x0F) ? 0x10 : 0);
             // With a carry-in, the nibble test becomes (low of sum) - (low of a) <= 0, because
             // adding b plus one wraps the nibble exactly when the new nibble does not land above
             // a's. Example a=0x05, b=0x0F: the sum is 0x15 and 5 - 5 = 0, so 0x10 is set.
             result++;
             signedResult++;
             adcTable[1][b][a] =
                 ((result & 0xFF) << 8) | (result >>> 8) | ((result & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[result & 0xFF] & 0x04) | (result & 0x80) |
                 overflow |
                 (((signedResult >>> 6) ^ (signedResult >>> 7)) & 0x02) |
                   (((result & 0x0F) - (a & 0x0F)) <= 0 ? 0x10 : 0);

             // The difference can go negative. In two's complement, bit 8 of result is then set,
             // so (result & 0x100) >>> 8 yields the borrow. Example 0x10 - 0x20 = -0x10: bit 8 is
             // set, giving carry 1 and result byte 0xF0.
             result = a - b;
             signedResult = (byte) a - (byte) b;
             // Same majority rule as for addition, but with b inverted, since a - b is treated
             // here as a plus the complement of b.
             overflow = ((a & (b ^ 0xFF) | a & result | (b ^ 0xFF) & result) & 0x80) >>> 2;
             // 0x10 marks a borrow out of the low nibble, detected when the result's low nibble is
             // greater than a's.
             sbcTable[0][b][a] =
                 ((result & 0xFF) << 8) | ((result & 0x100) >>> 8) 
                 | ((result & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[result & 0xFF] & 0x04) | (result & 0x80) |
                 overflow |
                 (((signedResult >>> 6) ^ (signedResult >>> 7)) & 0x02) |
                 ((result & 0x0F) > (a & 0x0F) ? 0x10 : 0);
             // With a borrow-in, the nibble test becomes (low of a) - (low of result) <= 0, the
             // mirror of the add case.
             result--;
             signedResult--;
             sbcTable[1][b][a] =
                 ((result & 0xFF) << 8) | ((result & 0x100) >>> 8) | ((result & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[result & 0xFF] & 0x04) | (result & 0x80) |
                 overflow |
                 (((signedResult >>> 6) ^ (signedResult >>> 7)) & 0x02) |
                   (((a & 0x0F) - (result&0x0F)) <= 0 ? 0x10 : 0);
          }
       }

    }
    
    /**
     * Device used by RIM and SIM: RIM reads bit 7 from it and SIM writes bit 7 to it.
     */
    private EmulatorControl ioPort;
    /**
     * Interrupt enable bit as reported by RIM.
     */
    private int rimInterruptEnable;
    
    /**
     * This constructor initialises the processor.
     * @param interruptSource the interrupt source
     * @param mainStream the main stream adapter
     * @param ioStream the IO stream adapter
     * @param ioPort the object supplying the IO signals
     */
    public Z80Cpu2 (T88Listener interruptSource, AbstractChannel mainStream, PortAccess ioStream,
            EmulatorControl ioPort) {
        // Delegates to the private constructor, which does all the setup.
        this(interruptSource, mainStream, ioStream, ioPort, (byte) 0);
    }
    
    private Z80Cpu2 (T88Listener interruptSource, AbstractChannel mainStream, PortAccess ioStream,
            EmulatorControl ioPort,byte t) {
        // Logs the processor name, then stores the interrupt source, memory channel and IO
        // adapter. The decoder is built over the same two streams, so disassembly sees the memory
        // and ports the CPU uses.
        AppUtil.logEntry("CPU", "uCOM-85");
        this.interruptSource = interruptSource;
        this.primary = mainStream;
        this.primaryStream = ioStream;
        this.ioPort = ioPort;
        this.id = 0;
        this.decoder = new Disassembler8080(this, mainStream, ioStream);
    }
    
    /**
    * This function executes the RESET method.
    */
    public final void reset () {
        // Resets only PC, bit 0x08 of F, the interrupt enable state, the pending flag and the halt
        // state. A to L and SP keep their values.
        pc = 0;
        regF &= 0xF7;
        interruptEnable=0;
        rimInterruptEnable = 0;
        interruptPending = false;
        halted = false;
    }


    /**
     * Runs one interrupt entry or one instruction and returns its cycle count multiplied by 64;
     * for example, the 4 cycles of NOP give 256. The temporaries a, b and c are reused across
     * cases, and b ends as the cycle count in every case.
     */
    public final int stepInstruction () {
        int a;
        int b;
        int c;
        
        // interruptPending was set by checkInterrupt during the previous call, so an interrupt is
        // entered only between instructions. That check runs before decoding and uses the enable
        // state from before the instruction, so after EI at least one more instruction runs before
        // an interrupt is taken.
        if (interruptPending) {
            // Interrupt pending: handle it
            if(halted) {
                // HLT left PC pointing at itself. Stepping past it makes the pushed return address
                // the instruction after HLT.
                pc = (pc+1) & 0xFFFF;
                halted=false;
            }

            active.beginBatch();
     
            // Interrupts are disabled and the pending flag is cleared on entry, so the handler
            // must execute EI before another interrupt can be entered.
            a = interruptSource.acknowledgeInterrupt(); // high byte selects the interrupt vector
            interruptEnable = 0; interruptPending = false;
            // High bytes 4 down to 1 map to the fixed vectors 0x24, 0x2C, 0x34 and 0x3C. Any other
            // high byte above 4 matches no case: nothing is pushed and PC stays, though interrupts
            // are still disabled and 12 cycles are charged.
            switch (a >>> 8) {
               case 0x04:
                  pushPc();
                  pc = 0x24;
                  break;

               case 0x03:
                  pushPc();
                  pc = 0x2C;
                  break;

               case 0x02:
                  pushPc();
                  pc = 0x34;
                  break;

               case 0x01:
                  pushPc();
                  pc = 0x3C;
                  break;

               case 0x00:
                  pushPc();
                  // High byte 0 takes the vector from bits 3 to 5 of the low byte, as an RST
                  // opcode would. Example: low byte 0xEF gives 0x28.
                  pc = a & 0x38;
                  break;
            }
            // Every interrupt entry costs 12 cycles, returned as 768.
            b = 12;
            return b << 6;
            
        } else {
           // No interrupt: execute the next instruction
           interruptPending = interruptSource.checkInterrupt(interruptEnable != 8);
           // a keeps the opcode address while PC moves on, so operand fetches start at the byte
           // after the opcode.
           a = pc;
           pc = (pc + 1) & 0xFFFF;
           // Opcodes without a case of their own fall to default and act like NOP. The opcode is
           // read with readRaw, while operands and data use read.
           switch (active.readRaw(a)) {

              /*-- No Operation ---------------------------------------*/
              default:
              case 0x00: //NOP
                 b = 0x04;
                 break;

              case 0x01: // LD BC,nn
                 // Operands are little-endian, so the first byte fetched is the low half and goes
                 // to C.
                 regC=fetchByte();
                 regB=fetchByte();
                 b = 0x0A;
                 break;

              case 0x02: // LD (BC),A
                 active.write((regB << 8) | regC, regA);
                 b = 0x07;
                 break;

              case 0x03: // INC BC
                 // Register-pair increments set no result flag except 0x20, which marks a wrap
                 // from 0xFFFF to 0; mask 0xD7 also clears bit 0x08. The decrement cases mark a
                 // wrap from 0 to 0xFFFF the same way.
                 c = (((regB << 8) | regC) + 1) & 0xffff;
                 regB = c >>> 8;
                 regC = c & 0xff;
                 regF &= 0xD7;
                 regF |= c == 0 ? 0x20 : 0;
                 b = 0x06;
                 break;

              case 0x04: //INC B
                 regB = inc8(regB);
                 b = 0x4;
                 break;
              
              case 0x05: // DEC B
                 regB = dec8(regB);
                 b = 0x4;
                 break;

              case 0x06: // LD B,n
                 regB = fetchByte();
                 b = 0x7;
                 break;

              case 0x07: // RLCA
                 // The bit shifted out of bit 7 both re-enters at bit 0 and becomes the carry.
                 // Mask 0xF6 clears carry and bit 0x08 and keeps the other flags.
                 c = regA >>> 7;
                 regA = ((regA << 1) | c) & 0xFF;
                 regF &= 0xF6;
                 regF |= c;
                 b = 0x04;
                 break;
                 
                 
              case 0x08: // DSUB: HL = HL - BC
                 // The 16-bit difference may be negative, and masking with 0xFF after the shift
                 // yields its two's complement bytes. F is replaced whole: 0xA0 when negative,
                 // 0x40 when zero, and no carry. Example HL=1, BC=2: c=-1, so HL becomes 0xFFFF
                 // and F becomes 0xA0.
                 c = ((regH << 8) | regL) - ((regB << 8) | regC);
                 regH = (c >>> 8) & 0xFF;
                 regL = c & 0xFF;
                 regF = (c < 0 ? 0xA0 : 0) | (c == 0 ? 0x40 : 0);
                 b=0x0A;
                 break;

              case 0x09: // ADD HL,BC
                 addHl((regB << 8) | regC);
                 b = 0x0A;
                 break;

              case 0x0A: // LD A,(BC)    
                 regA = active.read((regB << 8) | regC);
                 b = 0x7;
                 break;

              case 0x0B: // DEC BC 
                 c = (((regB << 8) | regC) - 1) & 0xffff;
                 regB = c >>> 8;
                 regC = c & 0xff;
                 regF &= 0xD7;
                 regF |= c == 0xFFFF ? 0x20 : 0;
                 b=0x6;
                 break;
                 
              case 0x0C: //INC C 
                 regC = inc8(regC);
                 b = 0x4;
                 break;
              
              case 0x0D: // DEC C
                 regC = dec8(regC);
                 b = 0x4;
                 break;
                 
              case 0x0E: // LD C,n
                 regC = fetchByte();
                 b = 0x7;
                 break;

              case 0x0F: // RRCA
                 c = regA & 0x01;
                 regA = (regA >>> 1) | (c << 7);
                 regF &= 0xF6;
                 regF |= c;
                 b=0x4;
                 break;

              case 0x10: // ARHL: arithmetic shift right of HL
                 c = (regH << 8) | regL;
                 // Carry receives bit 0 before the shift, and OR-ing back bit 15 keeps the sign.
                 // Example: 0x8001 becomes 0xC000 with carry 1.
                 regF = (regF & 0xFE) | (c & 0x01);
                 c = (c & 0x8000) | (c >>> 1);
                 regH = c >>> 8;
                 regL = c & 0xFF;
                 b=0x07;
                 break;

              case 0x11: // LD DE,NN
                 regE = fetchByte();
                 regD = fetchByte();
                 b = 0x0A;
                 break;

              case 0x12: // LD (DE),A
                 active.write((regD << 8) | regE, regA);
                 b = 0x07;
                 break;

              case 0x13: // INC DE
                 c = (((regD << 8) | regE) + 1)&0xffff;
                 regD = c >>> 8;
                 regE = c & 0xFF;
                 regF &= 0xD7;
                 regF |= c == 0 ? 0x20 : 0;
                 b=0x06;
                 break;

              case 0x14: //INC D
                 regD = inc8(regD);
                 b = 0x4;
                 break;
              
              case 0x15: // DEC D
                 regD = dec8(regD);
                 b = 0x4;
                 break;
                 
              case 0x16: // LD D,n
                 regD = fetchByte();
                 b = 0x7;
                 break;

              case 0x17: // RLA
                 c = regA >>> 7;
                 // Unlike RLCA, bit 0 comes from the old carry, which is why c is saved before F
                 // is changed.
                 regA = ((regA << 1) | (regF & 0x01)) & 0xFF;
                 regF &= 0xF6;
                 regF |= c;
                 b = 0x04;
                 break;


              case 0x18: // RDEL: rotate DE left through carry
                 // c holds up to 17 bits: DE shifted left with the old carry in bit 0. Carry is
                 // taken from the old bit 7 of D before D is overwritten.
                 c = (((regD << 8) | regE) << 1) | (regF & 0x01);
                 regF = (regF & 0xFE) | (regD >>> 7);
                 regD = (c >>> 8) & 0xFF;
                 regE = c & 0xFF;
                 b = 0x0A;
                 break;

              case 0x19: // ADD HL,DE    
                 addHl((regD << 8) | regE);
                 b = 0x0A;
                 break;

              case 0x1A: // LD A,(DE) 
                 regA = active.read((regD << 8) | regE);
                 b = 0x7;
                 break;

              case 0x1B: // DEC DE
                 c=(((regD << 8) | regE) - 1) & 0xffff;
                 regD = c >>> 8;
                 regE = c & 0xff;
                 regF &= 0xD7;
                 regF |= c == 0xFFFF ? 0x20 : 0;
                 b = 0x06;
                 break;

              case 0x1C: // INC E
                 regE = inc8(regE);
                 b = 0x4;
                 break;
              
              case 0x1D: // DEC E
                 regE = dec8(regE);
                 b = 0x4;
                 break;
              
              case 0x1E: // LD E,n
                 regE = fetchByte();
                 b = 0x07;
                 break;
                 
              case 0x1F: // RRA
                 c = regA & 0x01;
                 regA = (regA >>> 1) | ((regF & 0x01) << 7);
                 regF &= 0xF6;
                 regF |= c;
                 b = 0x04;
                 break;

              case 0x20: // RIM
                 // Packs bit 7 of the IO port input, the enable bit (8 after EI, 0 after DI or
                 // reset) and the mask bits reported by the interrupt source.
                 regA=((ioPort.read())&0x80)|rimInterruptEnable|interruptSource.getMask();
                 b = 0x4;
                 break;

              case 0x21: // LD HL,NN
                 regL = fetchByte();
                 regH = fetchByte();
                 b = 0x0A;
                 break;

              case 0x22: // LD (NN), HL
                 // b holds the target address first and the cycle count afterwards. The high byte
                 // goes to the next address, which wraps at 0xFFFF.
                 b = fetchWord();
                 active.write(b, regL); 
                 active.write((b+1) & 0xFFFF, regH); 
                 b = 0x10;
                 break;

              case 0x23: // INC HL
                 c = (((regH << 8) | regL) + 1)&0xffff;
                 regH = c >>> 8;
                 regL = c & 0xFF;
                 regF &= 0xD7;
                 regF |= c == 0 ? 0x20 : 0;
                 b=0x6;
                 break;

              case 0x24: // INC H
                 regH = inc8(regH);
                 b = 0x4;
                 break;
              
              case 0x25: // DEC H
                 regH = dec8(regH);
                 b = 0x4;
                 break;

              case 0x26: // LD H,n
                 regH = fetchByte();
                 b = 0x07;
                 break;

              case 0x27: // DAA
                 // Mask 0x31 keeps aux carry, bit 0x20 and carry for the decisions below and
                 // clears the rest. Example A=0x9A: the low nibble is 10, so 6 is added to give
                 // 0xA0; that exceeds 0x9F, so carry is set and A becomes 0x00 with the zero flag
                 // from flagTable. The final mask also keeps regA a valid index when the first
                 // step pushed it past 0xFF.
                 regF &= 0x31;
                 if ((regA & 0xF) > 9 || (regF & 0x10) == 0x10)
                    regA += 0x06;
                 if (regA > 0x9F || (regF & 0x01) == 0x01) {
                    regF |= 0x01;
                    regA = (regA + 0x60) & 0xFF;
                 }
                 regF |= flagTable[regA];
                 b = 0x4;
                 break;

              case 0x28: // LDHI: DE = HL + n
                 b = fetchByte();
                 // No flags change. c can exceed 0xFFFF, and only its low 16 bits reach DE.
                 c = ((regH << 8) | regL) + b;
                 regD = (c >>> 8) & 0xFF;
                 regE = c & 0xFF;
                 b = 0x0A;
                 break;
                 

              case 0x29: // ADD HL,HL    
                 addHl((regH << 8) | regL);
                 b = 0x0A;
                 break;

              case 0x2A: // LD HL,(NN)
                 b = fetchWord();
                 regL = active.read(b);
                 regH = active.read((b+1) & 0xFFFF);
                 b = 0x10;
                 break;

              case 0x2B: // DEC HL
                 c = (((regH << 8) | regL) - 1)&0xffff;
                 regH = c >>> 8;
                 regL = c & 0xFF;
                 regF &= 0xD7;
                 regF |= c == 0xFFFF ? 0x20 : 0;
                 b = 0x06;
                 break;
                 
              case 0x2C: // INC L
                 regL = inc8(regL);
                 b = 0x4;
                 break;
              
              case 0x2D: // DEC L
                 regL = dec8(regL);
                 b = 0x4;
                 break;
                 
              case 0x2E: // LD L,n
                 regL = fetchByte();
                 b = 0x07;
                 break;

              case 0x2F: // CPL
                 // The complement of A changes no flags.
                 regA ^= 0xFF;
                 b = 0x04;
                 break;
                 
              
              case 0x30: // SIM
                 // Bit 6 of A gates the write of bit 7 to the IO port, while the full A is always
                 // handed to setMask.
                 if ((regA & 0x40) == 0x40)
                    ioPort.write(regA&0x80);
                 interruptSource.setMask(regA);
                 b = 0x4;
                 break;
                 
                 
              case 0x31: // LD SP,NN
                 sp = fetchWord();
                 b=0x0A;
                 break;

              case 0x32: // LD (NN), A
                 b = fetchWord();
                 active.write(b, regA); 
                 b = 0x0D;
                 break;

              case 0x33: // INC SP
                 sp = (sp + 1)&0xffff;
                 regF &= 0xD7;
                 regF |= sp == 0 ? 0x20 : 0;
                 b=0x6;
                 break;

              case 0x34: //INC (HL)
                 // Reads, updates through inc8 and writes back at the same HL address. Flags
                 // follow inc8, and carry is kept.
                 c = (regH << 8) | regL;
                 b = active.read(c);
                 active.write(c, inc8(b));
                 b = 0x0A;
                 break;
                 
              case 0x35: // DEC (HL)
                 c = (regH << 8) | regL;
                 b = active.read(c);
                 active.write(c, dec8(b));
                 b = 0x0A;
                 break;

              case 0x36: // LD (HL),n
                 active.write((regH << 8) | regL, fetchByte());
                 b = 0x0A;
                 break;


              case 0x37: // SC
                 regF |= 0x01;
                 b = 0x04;
                 break;

              case 0x38: // LDSI: DE = SP + n
                 b = fetchByte();
                 // Like LDHI but based on SP. No flags change, and only the low 16 bits of c reach
                 // DE.
                 c = sp + b;
                 regD = (c >>> 8) & 0xFF;
                 regE = c & 0xFF;
                 b=0x0A;
                 break;
                 

              case 0x39: // ADD HL,SP    
                 addHl(sp);
                 b = 0x0A;
                 break;

              case 0x3A: // LD A,(NN)
                 b = fetchWord();
                 regA = active.read(b);
                 b = 0x0D;
                 break;

              case 0x3B: // DEC SP
                 sp = (sp - 1) & 0xffff;
                 regF &= 0xD7;
                 regF |= sp == 0xFFFF ? 0x20 : 0;
                 b = 0x06;
                 break;
                 
              case 0x3C: //INC A
                 regA = inc8(regA);
                 b = 0x4;
                 break;

              case 0x3D: // DEC A
                 regA = dec8(regA);
                 b = 0x4;
                 break;
                 
              case 0x3E: // LD A,n
                 regA = fetchByte();
                 b = 0x07;
                 break;

              case 0x3F: // CC
                 // Toggles only the carry.
                 regF ^= 0x01;
                 b = 0x04;
                 break;

              case 0x40: // LD B,B
                 b = 0x4;
                 break;

              case 0x41: // LD B,C
                 regB = regC;
                 b = 0x4;
                 break;

              case 0x42: // LD B,D
                 regB = regD;
                 b = 0x4;
                 break;

              case 0x43: // LD B,E
                 regB = regE;
                 b = 0x4;
                 break;

              case 0x44: // LD B,H
                 regB = regH;
                 b = 0x4;
                 break;

              case 0x45: // LD B,L
                 regB = regL;
                 b = 0x4;
                 break;

              case 0x46: // LD B,(HL)
                 regB = active.read((regH << 8) | regL);
                 b = 0x7;
                 break;

              case 0x47: // LD B,A
                 regB = regA;
                 b = 0x4;
                 break;

              case 0x48: // LD C,B
                 regC = regB;
                 b = 0x4;
                 break;

              case 0x49: // LD C,C
                 b = 0x4;
                 break;

              case 0x4A: // LD C,D
                 regC = regD;
                 b = 0x4;
                 break;

              case 0x4B: //  LD C,E
                 regC = regE;
                 b = 0x4;
                 break;

              case 0x4C: // LD C,H
                 regC = regH;
                 b=4;
                 break;

              case 0x4D: // LD C,L
                 regC = regL;
                 b = 0x4;
                 break;

              case 0x4E: // LD C,(HL)
                 regC =  active.read((regH << 8) | regL);
                 b = 0x7;
                 break;

              case 0x4F: // LD C,A
                 regC = regA;
                 b = 0x4;
                 break;

              case 0x50: // LD D,B
                 regD = regB;
                 b = 0x4;
                 break;


              case 0x51: // LD D,C
                 regD = regC;
                 b = 0x4;
                 break;
              
              case 0x52: // LD D,D
                 b=4;
                 break;

              case 0x53: // LD D,E
                 regD = regE;
                 b = 0x4;
                 break;

              case 0x54: // LD D,H
                 regD = regH;
                 b=4;
                 break;

              case 0x55: // LD D,L
                 regD = regL;
                 b = 0x4;
                 break;

              case 0x56: // LD D,(HL)
                 regD =  active.read((regH << 8) | regL);
                 b = 0x7;
                 break;

              case 0x57: // LD D,A
                 regD = regA;
                 b = 0x4;
                 break;

              case 0x58: //LD E,B
                 regE = regB;
                 b=4;
                 break; 

              case 0x59: //LD E,C
                 regE = regC;
                 b=4;
                 break;


              case 0x5A: //LD E,D
                 regE = regD;
                 b=4;
                 break;
                 
              case 0x5B: //LD E,E
                 b=4;
                 break;

              case 0x5C: //LD E,H
                 regE= regH;
                 b=4;
                 break;

              case 0x5D: // LD E,L
                 regE = regL;
                 b = 0x4;
                 break;

              case 0x5E: // LD E,(HL)
                 regE = active.read((regH << 8) | regL);
                 b = 0x7;
                 break;


              case 0x5F: // LD E,A
                 regE = regA;
                 b = 0x4;
                 break;


              case 0x60: // LD H,B
                 regH = regB;
                 b = 0x4;
                 break;


              case 0x61: // LD H,C
                 regH = regC;
                 b = 0x4;
                 break;

              case 0x62: // LD H,D
                 regH = regD;
                 b=4;
                 break;

              case 0x63: // LD H,E
                 regH = regE;
                 b = 0x4;
                 break;

              case 0x64: // LD H,H
                 b=4;
                 break;

              case 0x65: // LD H,L
                 regH = regL;
                 b = 0x4;
                 break;

              case 0x66: // LD H,(HL)
                 // The address is formed from the old H before the load replaces it.
                 regH =  active.read((regH << 8) | regL);
                 b = 0x7;
                 break;

              case 0x67: // LD H,A
                 regH = regA;
                 b = 0x4;
                 break;

              case 0x68: // LD L,B
                 regL = regB;
                 b = 0x4;
                 break;

              case 0x69: // LD L,C
                 regL = regC;
                 b = 0x4;
                 break;

              case 0x6A: // LD L,D
                 regL = regD;
                 b=4;
                 break;

              case 0x6B: // LD L,E
                 regL = regE;
                 b = 0x4;
                 break;

              case 0x6C: // LD L,H
                 regL = regH;
                 b=4;
                 break;

              case 0x6D: // LD L,L
                 b= 0x4;
                 break;

              case 0x6E: // LD L,(HL)
                 regL = active.read((regH << 8) | regL);
                 b = 0x7;
                 break;

              case 0x6F: // LD L,A
                 regL = regA;
                 b = 0x4;
                 break;

              case 0x70: // LD (HL), B
                 active.write((regH << 8) | regL, regB);
                 b = 7;
                 break;

              case 0x71: // LD (HL), C
                 active.write((regH << 8) | regL, regC);
                 b = 7;
                 break;

              case 0x72: // LD (HL), D
                 active.write((regH << 8) | regL, regD);
                 b = 7;
                 break;

              case 0x73: // LD (HL), E
                 active.write((regH << 8) | regL, regE);
                 b = 7;
                 break;

              case 0x74: // LD (HL), H
                 active.write((regH << 8) | regL, regH);
                 b = 7;
                 break;

              case 0x75: // LD (HL), L
                 active.write((regH << 8) | regL, regL);
                 b = 7;
                 break;

              case 0x76: // HLT
                 // PC is moved back onto the HLT opcode, so each later step runs HLT again for 5
                 // cycles. This lasts until an interrupt entry clears halted and steps PC past the
                 // opcode.
                 halted=true;
                 pc=(pc-1)&0xffff;
                 b=5;
                 break;
               
              case 0x77: // LD (HL), A
                 active.write(((regH << 8) | regL), regA);
                 b=7;
                 break;

              case 0x78: // LD A,B
                 regA = regB;
                 b = 0x4;
                 break;

              case 0x79: // LD A,C
                 regA = regC;
                 b = 0x4;
                 break;

              case 0x7A: // LD A,D
                 regA = regD;
                 b = 0x4;
                 break;

              case 0x7B: // LD A,E
                 regA = regE;
                 b = 0x4;
                 break;

              case 0x7C: // LD A,H
                 regA = regH;
                 b = 0x4;
                 break;

              case 0x7D: // LD A,L
                 regA = regL;
                 b = 0x4;
                 break;

              case 0x7E: // LD A,(HL)
                 regA = active.read((regH << 8) | regL);
                 b = 0x07;
                 break;

              case 0x7F: // LD A, A
                 b = 0x4;
                 break;


              case 0x80: // ADD B
                 add8(regB);
                 b = 0x4;
                 break;

              case 0x81: // ADD C
                 add8(regC);
                 b = 0x4;
                 break;

              case 0x82: // ADD D
                 add8(regD);
                 b = 0x4;
                 break;

              case 0x83: // ADD E
                 add8(regE);
                 b = 0x4;
                 break;
                 
              case 0x84: // ADD H
                 add8(regH);
                 b = 0x4;
                 break;

              case 0x85: // ADD L
                 add8(regL);
                 b = 0x4;
                 break;

              case 0x86: // ADD (HL)
                 add8(active.read((regH << 8) | regL));
                 b = 0x07;
                 break;
                 
              case 0x87: // ADD A
                 add8(regA);
                 b = 0x4;
                 break;
                 
              case 0x88: // ADDC B
                 adc8(regB);
                 b = 0x4;
                 break;

              case 0x89://ADDC C
                 adc8(regC);
                 b = 0x4;
                 break;

              case 0x8A: // ADDC D
                 adc8(regD);
                 b = 0x4;
                 break;

              case 0x8B: // ADDC E
                 adc8(regE);
                 b = 0x4;
                 break;
                 
              case 0x8C: // ADDC H
                 adc8(regH);
                 b = 0x4;
                 break;

              case 0x8D: // ADDC L
                 adc8(regL);
                 b = 0x4;
                 break;

              case 0x8E: // ADDC (HL)
                 adc8(active.read((regH << 8) | regL));
                 b = 0x07;
                 break;
                 
              case 0x8F: // ADDC A
                 adc8(regA);
                 b = 0x4;
                 break;

              case 0x90: // SUB B
                 sub8(regB);
                 b = 0x4;
                 break;

              case 0x91: // SUB C
                 sub8(regC);                 
                 b = 0x4;
                 break;

              case 0x92: // SUB D
                 sub8(regD);
                 b = 0x4;
                 break;

              case 0x93: // SUB E
                 sub8(regE);
                 b = 0x4;
                 break;

              case 0x94: // SUB H
                 sub8(regH);
                 b = 0x4;
                 break;

              case 0x95: // SUB L
                 sub8(regL);
                 b = 0x4;
                 break;

              case 0x96: // SUB (HL)
                 sub8(active.read((regH << 8) | regL));
                 b = 0x07;
                 break;

              case 0x97: // SUB A
                 sub8(regA);
                 b = 0x4;
                 break;
                 
              case 0x98: // SUBB B
                 sbc8(regB);
                 b = 0x4;
                 break;

              case 0x99: // SUBB C
                 sbc8(regC);                 
                 b = 0x4;
                 break;

              case 0x9A: // SUBB D
                 sbc8(regD);
                 b = 0x4;
                 break;

              case 0x9B: // SUBB E
                 sbc8(regE);
                 b = 0x4;
                 break;

              case 0x9C: // SUBB H
                 sbc8(regH);
                 b = 0x4;
                 break;

              case 0x9D: // SUBB L
                 sbc8(regL);
                 b = 0x4;
                 break;

              case 0x9E: // SUBB (HL)
                 sbc8(active.read((regH << 8) | regL));
                 b = 0x07;
                 break;

              case 0x9F: // SUBB A
                 sbc8(regA);
                 b = 0x4;
                 break;
                 
              case 0xA0: // AND A,B
                 // The result is computed into A first and then passed to and8, which only sets
                 // flags.
                 regA &= regB;
                 and8(regA);
                 b = 0x4;
                 break;

              case 0xA1: // AND A,C
                 regA &= regC;
                 and8(regA);
                 b = 0x4;
                 break;

              case 0xA2: // AND A,D
                 regA &= regD;
                 and8(regA);
                 b = 0x4;
                 break;

              case 0xA3: // AND A,E
                 regA &= regE;
                 and8(regA);
                 b = 0x4;
                 break;
                 
              case 0xA4: // AND A,H
                 regA &= regH;
                 and8(regA);
                 b = 0x4;
                 break;

              case 0xA5: // AND A,L
                 regA &= regL;
                 and8(regA);
                 b = 0x4;
                 break;

              case 0xA6: // AND A,(HL)
                 regA &= active.read((regH << 8) | regL);
                 and8(regA);
                 b = 0x07;
                 break;

              case 0xA7: // AND
                 and8(regA);
                 b = 0x4;
                 break;
                 
                 
              case 0xA8: // XOR A,B
                 // orXor8 clears carry and 0x10, keeps 0x20, and takes the rest from flagTable.
                 regA ^= regB;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xA9: // XOR A,C
                 regA ^= regC;
                 orXor8(regA);                 
                 b = 0x4;
                 break;

              case 0xAA: // XOR A,D
                 regA ^= regD;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xAB: // XOR A,E
                 regA ^= regE;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xAC: // XOR A,H
                 regA ^= regH;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xAD: // XOR A,L
                 regA ^= regL;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xAE: // XOR A,(HL)
                 regA ^= active.read((regH << 8) | regL);
                 orXor8(regA);
                 b = 0x07;
                 break;

              case 0xAF: // XOR A,A
                 // A XOR A is always 0, so A is set directly; the flags then show zero and even
                 // parity.
                 regA = 0;
                 orXor8(regA);
                 b = 0x4;
                 break;
                 
              case 0xB0: // OR A,B
                 regA |= regB;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xB1: // OR A,C
                 regA |= regC;
                 orXor8(regA);                 
                 b = 0x4;
                 break;

              case 0xB2: // OR A,D
                 regA |= regD;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xB3: // OR A,E
                 regA |= regE;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xB4: // OR A,H
                 regA |= regH;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xB5: // OR A,L
                 regA |= regL;
                 orXor8(regA);
                 b = 0x4;
                 break;

              case 0xB6: // OR A,(HL)
                 regA |= active.read((regH << 8) | regL);
                 orXor8(regA);
                 b = 0x07;
                 break;

              case 0xB7: // OR A
                 orXor8(regA);
                 b = 0x4;
                 break;
                 

              case 0xB8: // CP B
                 // Gives the same flags as SUB from the subtraction table, but A keeps its value.
                 cp8(regB);
                 b = 0x4;
                 break;

              case 0xB9: // CP C
                 cp8(regC);
                 b = 0x4;
                 break;

              case 0xBA: // CP D
                 cp8(regD);
                 b = 0x4;
                 break;

              case 0xBB: // CP E
                 cp8(regE);
                 b = 0x4;
                 break;

              case 0xBC: // CP H
                 cp8(regH);
                 b = 0x4;
                 break;

              case 0xBD: // CP L
                 cp8(regL);
                 b = 0x4;
                 break;

              case 0xBE: // CP (HL)
                 cp8(active.read((regH << 8) | regL));
                 b = 0x07;
                 break;

              case 0xBF: // CP A
                 cp8(regA);
                 b = 0x4;
                 break;
                 
              case 0xC0: // RET NZ
                 // Conditional returns cost 12 cycles when taken and 6 when not; PC comes from the
                 // stack little-endian.
                 if ((regF & 0x40) != 0x40) {
                    pc = popWord();
                    b=12;
                 } else
                    b=6;
                 break;

              case 0xC1: // POP BC
                 // Pops in the reverse order of PUSH, taking the low byte at SP first.
                 regC = popByte();
                 regB = popByte();
                 b = 0x0A;
                 break;

              case 0xC2: // JMP NZ
                 // jumpIf consumes the two-byte operand either way and returns 10 or 7 cycles.
                 b=jumpIf((regF & 0x40) == 0x00);
                 break;

              case 0xC3: // *JMP
                 // The operand is read at PC directly, without advancing PC, because PC is then
                 // overwritten by the target.
                 pc = active.read((pc) )
                    | (active.read((pc + 1) & 0xFFFF ) << 8);
                 b = 0x0A;
                 break;

              case 0xC4: // CALL NZ
                 // The operand is fetched before the test, so PC already points past the
                 // instruction and pushPc saves the right return address. The call costs 18 cycles
                 // when taken and 9 when not.
                 b = fetchWord();
                 if((regF&0x40)!=0x40) {
                    pushPc();
                    pc = b;
                    b=18;
                 } else {
                    b= 9;
                 }
                 break;

              case 0xC5: // PUSH
                 // B goes to SP-1 and C to SP-2, matching POP BC, which reads C first.
                 pushWord(regC, regB);
                 b = 0xC;
                 break;

              case 0xC6: // ADD A,n
                 add8(fetchByte());
                 b = 0x07;
                 break;

              case 0xC7: // RST 0
                 // PC already points past the one-byte opcode, so the return address is the next
                 // instruction. RST n jumps to n times 8.
                 pushPc(); 
                 pc = 0; 
                 b = 12;
                 break;
                 

              case 0xC8: // RET EQ
                 if ((regF & 0x40) != 0x00) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xC9: // RET
                 pc = popWord();
                 b = 0x0A;
                 break;

              case 0xCA: // JMP EQ
                 b = jumpIf((regF & 0x40) == 0x40);
                 break;
              

              case 0xCB: // RSTV
                 // Traps to 0x40 only when flag 0x02 is set; otherwise it costs 6 cycles and
                 // leaves the stack unchanged.
                 if ((regF & 0x02)!=0x02) {b=6;break;}
                 pushPc(); 
                 pc = 0x40;
                 b=12;
                 break;


              case 0xCC: // CALL EQ
                 b=fetchWord();
                 if((regF&0x40)!=0x00) {
                    pushPc();
                    pc = b;
                    b=18;
                 } else {
                    b= 9;
                 }
                 break;
                 

              case 0xCD: // CALL
                 b = fetchWord();
                 pushPc();
                 pc = b;
                 b = 0x12;
                 break;
              
              case 0xCE: // ADDC A,n
                 adc8(fetchByte());
                 b = 0x07;
                 break;
                 
              case 0xCF: // RST 1
                 pushPc(); 
                 pc = 0x08; 
                 b = 12;
                 break;
                 

              case 0xD0: // RET NC
                 if ((regF & 0x01) != 0x01) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xD1: // POP DE
                 regE = popByte();
                 regD = popByte();
                 b = 0x0A;
                 break;

              case 0xD2: // JMP NC
                 b = jumpIf((regF & 0x01) == 0x00);
                 break;

              case 0xD3: // OUT n
                 // The port number is the operand byte, and the access goes through activeStream
                 // rather than the memory accessor.
                 activeStream.write(fetchByte(), regA);
                 b = 0x0A;
                 break;

              case 0xD4: // CALL NC
                 b=fetchWord();
                 if((regF&0x01)!=0x01) {
                    pushPc();
                    pc = b;
                    b=18;
                 } else {
                    b= 9;
                 }
                 break;

              case 0xD5: // PUSH DE
                 pushWord(regE, regD);
                 b = 0xC;
                 break;

              case 0xD6: // SUB n
                 sub8(fetchByte());
                 b = 0x07;
                 break;
              
              case 0xD7: // RST 2
                 pushPc(); 
                 pc = 0x10; 
                 b = 12;
                 break;

              case 0xD8: // RET CY
                 if ((regF & 0x01) != 0x00) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xD9: // SHLX: (DE) = HL
                 // Stores L at DE and H at DE+1, wrapping at 0xFFFF; LHLX at 0xED reverses it.
                 b = (regD << 8) | regE ;
                 active.write(b,regL); 
                 active.write((b+1) & 0xFFFF,regH); 
                 b = 0x0A; 
                 break;

              case 0xDA: // JMP CY
                 b = jumpIf((regF & 0x01) == 0x01);
                 break;

              case 0xDB: // IN n
                 // Reads the port named by the operand byte into A without touching the flags.
                 regA=activeStream.read(fetchByte());
                 b = 0x0A;
                 break;

              case 0xDC: // CALL CY
                 b = fetchWord();
                 if((regF&0x01)!=0x00) {
                    pushPc();
                    pc = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 }
                 break;

              case 0xDD: // JNK: jump if bit 0x20 clear
                 // Bit 0x20 is set by register-pair increments and decrements on wrap, by ADD HL
                 // on carry, by DSUB on a negative result and by the add and subtract tables.
                 b = jumpIf((regF & 0x20) == 0x00);
                 break;

              case 0xDE: // SUBB n
                 sbc8(fetchByte());
                 b = 0x07;
                 break;
                 
              case 0xDF: // RST 3
                 pushPc(); 
                 pc = 0x18; 
                 b = 12;
                 break;
                 

              case 0xE0: // RET PO
                 if ((regF & 0x04) != 0x04) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xE1: // POP HL
                 regL = popByte();
                 regH = popByte();
                 b = 0x0A;
                 break;

              case 0xE2: // JMP PO
                 b = jumpIf((regF & 0x04) == 0x00);
                 break;


              case 0xE3: // EXTS
                 // Addition binds tighter than &, so a is SP+1 masked to 16 bits. L swaps with the
                 // byte at SP and H with the byte at SP+1; each byte is read before its write.
                 a = sp+1 & 0xffff; 
                 b = active.read(sp); 
                 active.write(sp, regL);
                 regL = b; 
                 b = active.read(a); 
                 active.write(a, regH);
                 regH = b; 
                 b = 0x10; 
                 break;

              case 0xE4: // CALL PO
                 b = fetchWord();
                 if((regF&0x04)!=0x04) {
                    pushPc();
                    pc = b;
                    b= 0x12;
                 } else {
                    b = 0x09;
                 }
                 break;

              case 0xE5: // PUSH HL
                 pushWord(regL, regH);
                 b = 0xC;
                 break;


              case 0xE6: // AND n
                 regA &= fetchByte();
                 and8(regA);
                 b = 0x07;
                 break;
                 
              case 0xE7: // RST 4
                 pushPc(); 
                 pc = 0x20; 
                 b = 12;
                 break;
                 

              case 0xE8: // RET PE
                 if ((regF & 0x04) != 0x00) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xE9: // JMP
                 // Loads PC from HL with no operand fetch.
                 pc = (regH << 8) | regL;
                 b = 0x6;
                 break;

              case 0xEA: // JMP PE
                 b = jumpIf((regF & 0x04) == 0x04);
                 break;

              case 0xEB: // XCHG
                 // b serves as the swap temporary before it is set to the cycle count.
                 b=regD; regD=regH; regH=b;
                 b=regE; regE=regL; regL=b;
                 b = 0x04;
                 break;
                 
              case 0xEC: // CALL PE
                 b = fetchWord();
                 if((regF&0x04)!=0x00) {
                    pushPc();
                    pc = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 }
                 break;
                 

              case 0xED: // LHLX: HL = (DE)
                 // Reads L from DE and H from DE+1, wrapping at 0xFFFF, the reverse of SHLX.
                 b = (regD << 8) | regE ;
                 regL = active.read(b); 
                 regH = active.read((b+1) & 0xFFFF); 
                 b = 0x0A; 
                 break;

              case 0xEE: // XOR n
                 regA ^= fetchByte();
                 orXor8(regA);
                 b = 0x07;
                 break;
                 
              case 0xEF: // RST 5
                 pushPc(); 
                 pc = 0x28; 
                 b = 12;
                 break;
                 
              case 0xF0: // RET P
                 if ((regF & 0x80)!=0x80) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xF1: // POP S.AC
                 // F is the lower-address byte. Bit 0x08 is cleared on the way in, as reset and
                 // combine also do for that bit.
                 regF = popByte() & 0xF7;
                 regA = popByte();
                 b = 0x0A;
                 break;

              case 0xF2: // JMP P
                 b = jumpIf((regF & 0x80) == 0x00);
                 break;

              case 0xF3: // DI
                 // Also drops a request that checkInterrupt reported earlier in this same step, so
                 // it is not entered on the next call.
                 interruptEnable = 0;
                 rimInterruptEnable = 0;
                 interruptPending = false;
                 b=0x04;
                 break;

              case 0xF4: // CALL P
                 b = fetchWord();
                 if((regF&0x80)!=0x80) {
                    pushPc();
                    pc = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 } 
                 break;
                 

              case 0xF5: // PUSH A,S
                 // F lands at the lower address and A above it, the order that POP at 0xF1 reads
                 // back.
                 pushWord(regF, regA);
                 b = 0xC;
                 break;

              case 0xF6: // OR n
                 regA |= fetchByte();
                 orXor8(regA);
                 b = 0x07;
                 break;
                 
              case 0xF7: // RST 6
                 pushPc(); 
                 pc = 0x30; 
                 b = 12;
                 break;
                 

              case 0xF8: // RET <0
                 if ((regF & 0x80)!=0x00) {
                    pc = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xF9: // LD SP,HL
                 sp = (regH << 8) | regL ;
                 b = 0x6;
                 break;


              case 0xFA: // JMP M
                 b = jumpIf((regF & 0x80) == 0x80);
                 break;

              case 0xFB: // EI
                 // Sets no pending flag. The next step's checkInterrupt sees the enabled state, so
                 // an interrupt can be entered after that following instruction.
                 interruptEnable = 8;
                 rimInterruptEnable = 8;
                 b = 0x04;
                 break;

              case 0xFC: // CALL M
                 b = fetchWord();
                 if((regF&0x80)!=0x00) {
                    pushPc();
                    pc = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 } 
                 break;
                 

              case 0xFD: // JK: jump if bit 0x20 set
                 // Counterpart of 0xDD, taken when bit 0x20 is set.
                 b = jumpIf((regF & 0x20) == 0x20);
                 break;
                 

              case 0xFE: // CP n
                 cp8(fetchByte());
                 b = 0x07;
                 break;
                 
              case 0xFF: // RST 7
                 pushPc(); 
                 pc = 0x38; 
                 b = 12;
                 break;
           }
           // Every case leaves b as the cycle count, which is scaled by 64 like the interrupt
           // path.
           return b << 6;
         }
    }
    
   /**
    * Reads the byte at PC and advances PC, wrapping at 0xFFFF.
    */
   private int fetchByte() {
      int a = pc;
      pc = (pc+1)&0xffff;
      return active.read(a);       
   }
    
   /**
    * Reads a little-endian word at PC. Example PC=0xFFFF: the bytes at 0xFFFF (low) and 0x0000
    * (high) are read, and PC becomes 0x0001.
    */
   private int fetchWord() {
      int a = pc;
      pc = (pc+2) & 0xFFFF;
      return active.read( (a))
          | (active.read((a + 1) & 0xFFFF) << 8);
   }

   /**
    * Expects PC on the operand. When taken, PC becomes the little-endian target and the cost is 10
    * cycles; otherwise PC skips the two bytes for 7 cycles.
    */
   private int jumpIf(boolean f) {
      int a = pc;
      
      if(f) {
         pc = (active.read(a) | (active.read((a + 1) & 0xFFFF) << 8));
         return 0x0A;
      } else {
         // On the not-taken path both operand bytes are still visited, through peek rather than
         // read.
         active.peek(a);
         active.peek((a + 1) & 0xFFFF);
         pc = (a+2)&0xffff;
         return 0x07;
      } 
   }
    
    /**
    * Pops one byte from the stack.
    * @return the byte popped from the stack
    */
   private int popByte() {
       int a = sp;
       // SP wraps from 0xFFFF to 0.
       sp = (sp+1)&0xffff;
       return active.read(a);       
   }
    
  /**
  * Pops a little-endian word from the stack.
  * @return the word popped from the stack
  */
  private int popWord() {
      int a = sp;
      sp = (sp+2)&0xffff;
      // Low byte at SP, high byte at SP+1; SP advances by two with wrap.
      return active.read(a)| (active.read((a+1)&0xffff) << 8);
  }

  /**
  * Pushes two bytes onto the stack.
  * @param c the byte stored at the lower address
  * @param b the byte stored at the higher address
  */
  private void pushWord(int c, int b) {
      // The higher-address byte is written first, and SP is updated by two only in the second
      // write. Example SP=0x0000: b goes to 0xFFFF, c to 0xFFFE, and SP ends at 0xFFFE.
      active.write(((sp-1)&0xFFFF), b);
      active.write(sp = ((sp-2)&0xFFFF), c);
  }
  /**
   * Same layout as pushWord, with PC's high byte above its low byte so that popWord rebuilds it.
   */
  private void pushPc() {
      active.write(((sp-1)&0xFFFF), (pc >>> 8));
      active.write(sp = ((sp-2)&0xFFFF), (pc & 0xFF));
  }
  private int inc8(int operand) {
     // Looks up the packed entry for operand+1. Its flag byte replaces F except carry, which keeps
     // its old value. Example operand 0xFF: the result is 0x00 with zero set and carry unchanged.
     int b = incTable[operand];
     regF = regF&1 | (b&0xFE);
     return b >>> 8;
  }

  private int dec8(int operand) {
     // Works like inc8 with the entry for operand - 1. Example 0x00 gives 0xFF, and carry stays as
     // it was even though the table entry records a borrow.
     int b = decTable[operand];
     regF = regF&1 | (b&0xFE);
     return b >>> 8;
  }

  private void add8(int b) {
     // The first index is the operand and the second the accumulator; F is replaced entirely by
     // the table's flag byte.
     int a = addTable[b][regA];
     regF = a & 0xFF;
     regA = a >>> 8;
  }
  
  private void adc8(int b) {
     // The current carry chooses the table plane. Example A=0xFF, operand 0, carry 1: the result
     // is 0x00 with carry and zero set.
     int a = adcTable[regF&1][b][regA];
     
     regF = a & 0xFF;
     regA = a >>> 8;
  }
  
  private void sub8(int b) {
     // Example A=0x10, operand 0x20: the result is 0xF0 with carry set for the borrow.
     int a = subTable[b][regA];
     
     regF = a & 0xFF;
     regA = a >>> 8;
  }
  
  private void sbc8(int b) {
     // The current carry acts as the borrow-in and picks the sbcTable plane.
     int a = sbcTable[regF&1][b][regA];
     
     regF = a & 0xFF;
     regA = a >>> 8;
  }
  
  private void cp8(int b) {
     // Only the flag byte is used and A is untouched, so CP sets the flags SUB would.
     int a = subTable[b][regA];
     
     regF = a & 0xFF;
  }

  private void addHl(int a) {
      int c;
      // c is a sum of up to 17 bits. Mask 0xD6 clears carry, 0x08 and 0x20; bit 16 of the sum then
      // sets both carry and 0x20, while sign, zero and parity stay. Example HL=0xFFFF, a=1: HL
      // becomes 0 with carry and 0x20 set.
      c = ((regH << 8) | regL) + a;
      regF &= 0xD6;
      regF |= c >>> 16;
      regF |= (c & 0x10000) >>> 11;
      regH = (c >>> 8) & 0xFF;
      regL = c & 0xFF;
      // Each ADD HL ends by calling endBatch on the memory accessor; the interrupt path is where
      // beginBatch is called.
      active.endBatch();
  }

  private void and8(int b) {
     // Keeps only 0x20 and clears carry; logicFlagTable supplies sign, zero, parity, 0x02 and
     // 0x10.
     regF &= 0x20;
     regF |= logicFlagTable[b];
  }
  
  private void orXor8(int b) {
     // Same as and8, except flagTable leaves 0x10 clear.
     regF &= 0x20;
     regF |= flagTable[b];
  }
    /**
     * This function returns the processor type.
     * @return the processor type
     */
    public final int getCpuType() { return 0x2; }
    
    /**
    * This method implements the CPU-specific
    * break name lookup method.
    * Without an address only IM:0 and IM:1 are accepted.
    * @param n found name
    * @param address the address given, or -1
    * @return the break type, or -1
    */
    public final int lookup (String n, int address) {
        // Names are matched by prefix in the order below, so any name starting with IM:0 gives 0,
        // and a name matching none stays -1.
        int i = -1;
        
        
        if (n.startsWith("IM:0")) {
            i = 0;
        } else if (n.startsWith("IM:1")) {
            i = 1; 
        } else if (n.startsWith("M1")) {
            i = 2; 
        } else if (n.startsWith("MR")) {
            i = 3; 
        } else if (n.startsWith("MW")) {
            i = 4; 
        } else if (n.startsWith("PC")) {
            i = 5; 
        } else if (n.startsWith("IN")) {
            i = 6; 
        } else if (n.startsWith("OT")) {
            i = 7; 
        } 
        // Codes 0 and 1 stand alone, while codes 2 to 7 need an address. Example: lookup("MR", -1)
        // is -1, lookup("MR", 0x100) is 3, and lookup("IM:1", -1) is 1.
        return i != -1 && (address != -1 || i == 0 || i == 1) ? i : -1;
    }
    
   /**
    * Hands the register state to the decoder when it is
    * enabled and executes one step.
    * @return the cycle count of the step
    */
   public final int getCount () {
      if (useDecoder) {
         // Passes whether interrupts are enabled and, when one is pending, its vector from the
         // interrupt source; otherwise -1.
         decoder.startInstruction(interruptEnable == 8, interruptPending
               ? interruptSource.getPendingVector() : -1);
         // Registers go into fixed slots 0 to 9 (PC, SP, A, F, B, C, D, E, H, L) and are captured
         // before the step runs.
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
       // The step runs whether or not the decoder is in use, and its count comes back multiplied
       // by 64.
       return stepInstruction();
    }
   
    /** 
    * Clears bit 3 of the value when register 10 is written.
    * @param index the index of the register
    * @param value the value to be written
    */
   public final int combine (int index, int value) {
      // Clears bit 3 (0x08) of value for index 10 only, the same bit that reset and POP clear in
      // F. Other indices pass through unchanged.
      if(index==10) value&=0xFFF7 ;
      return super.combine(index, value);
   }
}
