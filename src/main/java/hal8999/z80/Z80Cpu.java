/*
 * Emulates an 8-bit processor with the registers A, F, B, C, D, E, H, L, SP and PC. Each
 * stepInstruction call either services a pending interrupt or fetches one opcode through active,
 * runs it in a single switch, and returns its count shifted left by four. Arithmetic flags come
 * from tables built once in the static block. Each table entry holds the result byte above the
 * flag byte, so add, subtract, increment and compare are single lookups. Fetch, stack and push
 * helpers mask every address to 16 bits and store words low byte first, and every write to F keeps
 * bits 1 and 3 set.
 */
package hal8999.z80;

import hal8999.device.T88Listener;
import hal8999.editor.AppUtil;

public final class Z80Cpu extends AbstractProcessor {
    
    /**
     * Public entry point; the extra byte argument only selects the private overload, so every
     * construction runs the same setup.
     */
    public Z80Cpu(T88Listener interruptSource, AbstractChannel primary, PortAccess primaryStream) {
        this(interruptSource, primary, primaryStream, (byte) 0);
    }

    /**
     * Stores the interrupt source, memory channel and port access, sets id to zero and builds a
     * Disassembler8080 bound to this instance. No register or pc value is assigned here; reset is
     * what puts pc at zero and the fixed bits into F.
     */
    private Z80Cpu(T88Listener interruptSource, AbstractChannel primary, PortAccess primaryStream, byte dummy) {
        AppUtil.logEntry("CPU", "uCOM-80");
        this.interruptSource = interruptSource;
        this.primary = primary;
        this.primaryStream = primaryStream;

        id = 0;
        decoder = new Disassembler8080(this, primary, primaryStream);
    }
    /**
     * Indexed by a byte value. Each entry copies bit 7 of the value as sign, sets bit 2 when the
     * value has an even number of one bits, always sets bits 1 and 3, and sets bit 6 for zero
     * alone. For example 0x03 gives 0x0E and 0x00 gives 0x4E. The OR, XOR, AND and DAA paths take
     * their sign, zero and parity from here.
     */
    private static final int szpFlags[] = new int[256];        
    // Result in the high byte, flags in the low byte
    private static final int andFlags[]= szpFlags;
    /**
     * Entries are indexed as [carry in][operand][accumulator]. Each int holds the 8-bit result in
     * bits 8 to 15 and the flag byte in bits 0 to 7, so callers split it with >>> 8 and & 0xFF.
     */
    private static final int addFlags[][][] = new int[2][256][256]; // [carry][operand][accumulator]
    /**
     * Same layout as addFlags, but for A minus operand minus borrow. Every entry has bit 5 set,
     * which DAA reads to choose its subtraction branch.
     */
    private static final int subFlags[][][] = new int[2][256][256]; // [carry][operand][accumulator]
    /**
     * Carry-in-zero slices, used for ADD, SUB and CP, where the old carry must not take part.
     */
    private static final int addTable[][]= addFlags[0];
    private static final int subTable[][]= subFlags[0];
    /**
     * Row for operand 1 of the plain add table, indexed by the value being incremented, so
     * incFlags[v] packs v + 1 and its flags. For 0xFF the entry is 0x005F: result zero with carry,
     * zero, parity and half carry set.
     */
    private static final int incFlags[]= addTable[1];
    /**
     * Row for operand 1 of the plain subtract table, so decFlags[v] packs v - 1. For 0x00 the
     * entry is 0xFFBF: result 0xFF with carry, sign, parity, half carry and the subtraction bit
     * set.
     */
    private static final int decFlags[]= subTable[1];
    static {
        // Sign, zero and parity flags of each byte, bits 1 and 3 are always set
        for (int i = 0; i < 256; i++) {
            // parity starts at 1 and each of the eight shifted copies of i is XORed in, so bit 0
            // ends as 1 exactly when i has an even number of one bits. For 0x07 the three set bits
            // flip it to 0, and bit 2 stays clear.
            int parity=1;
            for (int k=0;k<8;k++)
                parity^= i >>> k;
            // Bits 4, 5 and 6 are left clear here; only the zero entry gets bit 6, just below.
            szpFlags[i]= (i & 0x80) | ((parity & 1) << 2 ) | 0x02 | 0x08;                
        }    
        szpFlags[0]|= 0x40;
        
        // Fills all 65536 accumulator and operand pairs for both carry states. x is the
        // accumulator and y the operand, which is why each store uses [y][x] to match the
        // [operand][accumulator] order.
        for (int x=0;x<256;x++)
            for (int y=0;y<256;y++){
                int temp=x+y;
                // The plain sum is at most 0x1FE, so temp >>> 8 is 0 or 1 and lands in bit 0 as
                // the carry.
                int fl= (temp >>> 8) // carry
                    | ((temp & 0xFF) == 0 ? 64 : 0) // zero
                    | (szpFlags[temp & 0xFF] & 4) // parity
                    | (temp & 128); // sign
                // Half carry is set when the low nibble of the sum is smaller than the
                // accumulator's low nibble, which happens only when bits 0 to 3 overflowed. For
                // 0x0F + 0x01 the sum nibble 0 is below 15, so bit 4 is set.
                addFlags[0][y][x]= (temp & 0xFF) << 8 // ADD
                    | fl
                    | (((temp & 15) < (x & 15)) ? 16 : 0) 
                    | 0x0A;

                // Adding one to the same sum gives the ADC entry for carry in; the total is at
                // most 0x1FF, so the carry still fits in bit 0.
                temp++;
                fl= (temp >>> 8) | ((temp & 0xFF) == 0 ? 64 : 0) | (szpFlags[temp & 0xFF] & 4) | (temp & 128);
                // With the extra one, a wrapped nibble is at most equal to the accumulator's
                // nibble, hence the <= 0 test. For 0x0F + 0x00 + 1 the nibble is 0, and 0 - 15 is
                // negative, so bit 4 is set.
                addFlags[1][y][x]= (temp & 0xFF) << 8 // ADC
                    | fl
                    | (((temp & 15) - (x & 15) <= 0) ? 16 : 0)
                    | 0x0A;
                
                // A negative difference has bit 8 set after >>> 8, so (temp >>> 8) & 1 gives the
                // borrow. For 0x00 - 0x01, temp is -1, the result is 0xFF and carry is set.
                temp= x-y;
                fl= ((temp >>> 8) & 1)
                    | ((temp & 0xFF) == 0 ? 64 : 0) 
                    | (szpFlags[temp & 0xFF] & 4) 
                    | (temp & 128);
                // Half borrow is set when the result's low nibble is larger than the
                // accumulator's, meaning bits 0 to 3 needed a borrow.
                subFlags[0][y][x]= (temp & 0xFF) << 8 // SUB
                    | fl
                    | (((temp & 15) > (x & 15)) ? 16 : 0)
                    | 0x2A; // bit 5 marks a subtraction
                
                // The SBC entry subtracts one more from the same difference, for the case where a
                // borrow comes in.
                temp--;
                fl= ((temp >>> 8) & 1)
                    | ((temp & 0xFF) == 0 ? 64 : 0) 
                    | (szpFlags[temp & 0xFF] & 4) 
                    | (temp & 128);
                // Here the accumulator nibble minus the result nibble is tested. For 0x00 - 0x00 -
                // 1 the result nibble is 15, and 0 - 15 is negative, so bit 4 is set.
                subFlags[1][y][x]= (temp & 0xFF) << 8 // SBC
                    | fl
                    | (((x & 15) - (temp & 15) <= 0) ? 16 : 0)
                    | 0x2A;
            }
    }

    /**
     * Puts pc at zero, forces flag bits 1 and 3 on, and clears the enable flag, the pending
     * request and the halt state. The other registers and sp keep whatever they held.
     */
    public final void reset(){
        pc= 0;
        regF|= 10;
        interruptEnable= 0;
        interruptPending= false;
        halted= false;
    }
        
    /**
     * Runs one step and returns its count shifted left by four; for example 16 << 4, which is 256,
     * for a plain register move. A request sampled on the previous call is serviced in place of
     * fetching an opcode.
     */
    public final int stepInstruction() {
        // The pending flag was set during the previous call, so a request is only taken after the
        // instruction that was running when it was sampled has finished.
        if (interruptPending){
            // an interrupt is pending
            if (halted){
                // step past a HALT
                pc= (pc + 1) & 0xFFFF;
                // HALT left pc on its own opcode; adding one makes the pushed return address point
                // past it.
                halted= false;
            }
            // beginBatch is called on the memory channel before the acknowledge and the stack
            // writes of the interrupt; the only endBatch call in this class is in addToHl.
            active.beginBatch();
            // Only bits 3 to 5 of the acknowledged vector are used below, so the target is one of
            // the restart addresses 0, 8, up to 56. A vector of 0xFF leads to 0x38, and 0xCF leads
            // to 0x08.
            int vector = interruptSource.acknowledgeInterrupt();
            // Enable and pending are cleared before the push, so no further request is taken until
            // EI runs again.
            interruptEnable= 0;
            interruptPending= false;
            pushProgramCounter();
            pc= vector & 0x38;
            // An interrupt costs 44 << 4, the same count as an RST instruction.
            return 44 << 4;
        }
        
        // The only possible value for the interrupt enable flag at this point is zero or eight
        interruptPending= (interruptEnable == 8) && interruptSource.checkInterrupt();
        // The pending check above runs before the opcode, while EI sets the enable flag only when
        // it executes. So after EI at least one more instruction runs before a request can be
        // serviced. 16 << 4 is the count for every opcode that sets no other value.
        int result= 16 << 4;
        
        // pc is advanced past the opcode before the switch, so operand fetches and pushed return
        // addresses already see the next byte. A byte with no case, such as 0x28, only moves pc
        // and returns the default count.
        int address = pc;
        pc= (address + 1) & 0xFFFF;
        // The opcode byte is read with readRaw, while operands and data go through read and write.
        int opcode = active.readRaw(address);
        switch(opcode){
            case 0x00: break; // NOP
            case 0x01: // LD BC,NN
                regC= fetchByte();
                regB= fetchByte();
                // Operands come low byte first: C from the first byte after the opcode, B from the
                // second.
                result= 40 << 4;
                break;        
            case 0x02: // LD (BC),A
                active.write(regB << 8 | regC, regA);
                result= 28 << 4;
                break;
            case 0x03: // INC BC
                // BC is stepped as a pair, with the carry out of C (temp >>> 8) added to B. With C
                // at 0xFF and B at 0x12, C becomes 0x00 and B becomes 0x13.
                int temp= regC + 1;
                regB= (regB + (temp >>> 8)) & 0xFF;
                regC= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x04: // INC B
                regB= increment(regB ); 
                result= 20 << 4;
                break;        
            case 0x05: // DEC B
                regB= decrement(regB);
                result= 20 << 4;
                break;        
            case 0x06: // LD B,N
                regB= fetchByte();
                result= 28 << 4;
                break;        
            case 0x07: // RLCA
                // Bit 7 moves both into bit 0 and into the carry: 0x81 becomes 0x03 with carry
                // set. Only bit 0 of F changes.
                temp= regA >>> 7;
                regA= ((regA << 1) | temp) & 0xFF;
                regF= (regF & 0xFE) | temp; 
                break;
            case 0x08: // undocumented NOP
                break;
            case 0x09: // ADD HL,BC
                // addToHl changes only carry and bit 5 of F, unlike the 8-bit adds, which replace
                // F entirely.
                addToHl(regB << 8 | regC);                
                result= 44 << 4;
                break;        
            case 0x0A: // LD A,(BC)
                regA= active.read(regB << 8 | regC);
                result= 28 << 4;
                break;        
            case 0x0B: // DEC BC
                // When C is 0, temp is -1 and temp >>> 8 is 0x00FFFFFF. Added to B and masked, it
                // acts as minus one, so BC 0x1200 becomes 0x11FF.
                temp= regC - 1;
                regB= (regB + (temp >>> 8)) & 0xFF;
                regC= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x0C: // INC C
                regC= increment(regC); 
                result= 20 << 4;
                break;        
            case 0x0D: // DEC C
                regC= decrement(regC); 
                result= 20 << 4;
                break;        
            case 0x0E: // LD C,N
                regC= fetchByte();
                result= 28 << 4;
                break;        
            case 0x0F: // RRCA 
                // Bit 0 goes to bit 7 and to the carry: 0x01 becomes 0x80 with carry set. No mask
                // is needed because A only shifts right.
                temp= regA & 1;
                regA= (temp << 7) | (regA >>> 1);
                regF= (regF & 0xFE) | temp; 
                break;
            case 0x10: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x11: // LD DE,NN
                regE= fetchByte();
                regD= fetchByte();
                result= 40 << 4;
                break;
            case 0x12: // LD (DE), A
                active.write(regD << 8 | regE, regA);
                result= 28 << 4;
                break;
            case 0x13: // INC DE
                temp= regE + 1;
                regD= (regD + (temp >>> 8)) & 0xFF;
                regE= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x14: // INC D
                regD= increment(regD ); 
                result= 20 << 4;
                break;        
            case 0x15: // DEC D
                regD= decrement(regD );
                result= 20 << 4;
                break;        
            case 0x16: // LD D,N
                regD= fetchByte();
                result= 28 << 4;
                break;        
            case 0x17: // RLA
                temp= regA >>> 7;
                // The old carry enters bit 0 while bit 7 leaves into the carry, making a 9-bit
                // rotate. 0x80 with carry clear gives 0x00 with carry set.
                regA= ((regA << 1) | (regF & 1)) & 0xFF;
                regF= (regF & 0xFE) | temp;                
                break;
            case 0x18: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x19: // ADD HL,DE
                addToHl(regD << 8 | regE);                
                result= 44 << 4;
                break;        
            case 0x1A: // LD A,(DE)
                regA= active.read(regD << 8 | regE);
                result= 28 << 4;
                break;        
            case 0x1B: // DEC DE
                temp= regE - 1;
                regD= (regD + (temp >>> 8)) & 0xFF;
                regE= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x1C: // INC E
                regE= increment(regE); 
                result= 20 << 4;
                break;        
            case 0x1D: // DEC E
                regE= decrement(regE); 
                result= 20 << 4;
                break;        
            case 0x1E: // LD E,N
                regE= fetchByte();
                result= 28 << 4;
                break;        
            case 0x1F: // RRA
                temp= regA & 1;
                // The old carry becomes bit 7 and bit 0 becomes the new carry, so 0x01 with carry
                // set gives 0x80 with carry set.
                regA= ((regF & 1) << 7) | (regA >>> 1) ;
                regF= (regF & 0xFE) | temp;                
                break;
            case 0x20: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x21: // LD HL,NN
                regL= fetchByte();
                regH= fetchByte();
                result= 40 << 4;
                break;
            case 0x22: // LD (NN),HL
                // The word is stored low byte first: L at NN and H at NN + 1, with the address
                // wrapping past 0xFFFF.
                temp= fetchWord();
                active.write(temp, regL);        
                active.write((temp + 1) & 0xFFFF, regH); // Note 16-bit write
                result= 64 << 4;
                break;
            case 0x23: // INC HL
                temp= regL + 1;
                regH= (regH + (temp >>> 8)) & 0xFF;
                regL= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x24: // INC H
                regH= increment(regH ); 
                result= 20 << 4;
                break;        
            case 0x25: // DEC H
                regH= decrement(regH );
                result= 20 << 4;
                break;        
            case 0x26: // LD H,N
                regH= fetchByte();
                result= 28 << 4;
                break;        
            case 0x27: // DAA
                // 0x3B keeps carry, half carry, bit 5 and the fixed bits 1 and 3. Sign, zero and
                // parity are rebuilt from szpFlags once A is adjusted.
                temp= regF & 0x3B; // keep all but the S, Z and P flags
                // Bit 5, set by the subtraction tables and clear in the addition tables, picks the
                // branch. After an addition, 6 corrects the low digit and 0x60 the high digit;
                // carry can be set here but is never cleared. Binary 0x15 + 0x06 = 0x1B becomes
                // 0x21.
                if ((regF & 0x20) == 0) { // after an addition
                    if ((regA & 15) > 9 || (regF & 0x10) == 0x10)
                        regA+= 6;
                    if (regA > 0x9F || (regF & 1) == 1) {
                        temp|= 1;
                        regA += 0x60;
                        regA&=0xFF;
                    }
                } else { // after a subtraction
                    // After a subtraction each digit is corrected on its own, with no borrow
                    // between them. 0x21 - 0x03 gives 0x1E with half borrow, so the low digit
                    // becomes 0x8 and A becomes 0x18.
                    int h= regA & 15;
                    int l= regA & 0xF0;
                    if ((regF & 0x10) == 0x10)
                        h= (h - 6) & 15;
                    if ((regF & 1) == 1)
                        l= (l - 96) & 0xF0;
                    regA= h | l;
                }
                // The flags are rebuilt from the adjusted A plus the bits kept in temp; no
                // arithmetic table takes part here.
                regF= temp | szpFlags[regA];
                break;
            case 0x29: // ADD HL,HL
                addToHl(regH << 8 | regL);                
                result= 44 << 4;
                break;        
            case 0x2A: // LD HL,(NN)
                temp= fetchWord();
                regL= active.read(temp);
                regH= active.read((temp + 1) & 0xFFFF); // Note 16-bit input
                result= 64 << 4;
                break;        
            case 0x2B: // DEC HL
                temp= regL - 1;
                regH= (regH + (temp >>> 8)) & 0xFF;
                regL= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x2C: // INC L
                regL= increment(regL); 
                result= 20 << 4;
                break;        
            case 0x2D: // DEC L
                regL= decrement(regL); 
                result= 20 << 4;
                break;        
            case 0x2E: // LD L,N
                regL= fetchByte();
                result= 28 << 4;
                break;        
            case 0x2F: // CPL
                regA^= 0xFF;
                break;
            case 0x30: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x31: // LD SP,NN
                sp= fetchWord();
                result= 40 << 4;
                break;        
            case 0x32: // LD (NN), A
                // fetchWord moves pc past both operand bytes before the write happens.
                active.write(fetchWord(), regA);
                result= 52 << 4;
                break;        
            case 0x33: // INC SP
                // Note: No flags or alternative operations
                sp= (sp + 1) & 0xFFFF;
                result= 20 << 4;
                break;        
            case 0x34: // INC (HL)
                temp= regH << 8 | regL;
                // The byte at HL is read, passed through the increment table and written back to
                // the same address; carry keeps its old value.
                active.write(temp, increment(active.read(temp)));
                result= 40 << 4;
                break;        
            case 0x35: // DEC (HL)
                temp= regH << 8 | regL;
                active.write(temp, decrement(active.read(temp)));
                result= 40 << 4;
                break;        
            case 0x36: // LD (HL), N
                active.write(regH << 8 | regL, fetchByte());
                result= 40 << 4;
                break;        
            case 0x37: // SCF
                // SCF and CCF touch only bit 0, so half carry and the other flags keep their old
                // state.
                regF|= 1;
                break;
            case 0x38: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x39: // ADD HL,SP
                addToHl(sp);
                result= 44 << 4;
                break;        
            case 0x3A: // LD A, (NN)
                regA= active.read(fetchWord());
                result= 52 << 4;
                break;        
            case 0x3B: // DEC SP
                sp= (sp - 1) & 0xFFFF;
                result= 20 << 4;
                break;        
            case 0x3C: // INC A
                regA= increment(regA ); 
                result= 20 << 4;
                break;        
            case 0x3D: // DEC A
                regA= decrement(regA);
                result= 20 << 4;
                break;
            case 0x3E: // LD A,N
                regA= fetchByte();
                result= 28 << 4;
                break;
            case 0x3F: // CCF
                regF^= 1;
                break;
            case 0x40: // LD B,B
                break;
            case 0x41: // LD B,C
                regB= regC;
                break;
            case 0x42: // LD B,D
                regB= regD;
                break;
            case 0x43: // LD B,E
                regB= regE;
                break;
            case 0x44: // LD B,H
                regB= regH;
                break;
            case 0x45: // LD B,L
                regB= regL;
                break;
            case 0x46: // LD B,(HL)
                regB= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x47: // LD B,A
                regB= regA;
                break;
            case 0x48: // LD C,B
                regC= regB;
                break;
            case 0x49: // LD C,C
                break;
            case 0x4A: // LD C,D
                regC= regD;
                break;
            case 0x4B: // LD C,E
                regC= regE;
                break;
            case 0x4C: // LD C,H
                regC= regH;
                break;
            case 0x4D: // LD C,L
                regC= regL;
                break;
            case 0x4E: // LD C,(HL)
                regC= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x4F: // LD C,A
                regC= regA;
                break;
            case 0x50: // LD D,B
                regD= regB;
                break;
            case 0x51: // LD D,C
                regD= regC;
                break;
            case 0x52: // LD D,D
                break;
            case 0x53: // LD D,E
                regD= regE;
                break;
            case 0x54: // LD D,H
                regD= regH;
                break;
            case 0x55: // LD D,L
                regD= regL;
                break;
            case 0x56: // LD D,(HL)
                regD= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x57: // LD D,A
                regD= regA;
                break;
            case 0x58: // LD E,B
                regE= regB;
                break;
            case 0x59: // LD E,C
                regE= regC;
                break;
            case 0x5A: // LD E,D
                regE= regD;
                break;
            case 0x5B: // LD E,E
                break;
            case 0x5C: // LD E,H
                regE= regH;
                break;
            case 0x5D: // LD E,L
                regE= regL;
                break;
            case 0x5E: // LD E,(HL)
                regE= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x5F: // LD E,A
                regE= regA;
                break;
            case 0x60: // LD H,B
                regH= regB;
                break;
            case 0x61: // LD H,C
                regH= regC;
                break;
            case 0x62: // LD H,D
                regH= regD;
                break;
            case 0x63: // LD H,E
                regH= regE;
                break;
            case 0x64: // LD H,H
                break;
            case 0x65: // LD H,L
                regH= regL;
                break;
            case 0x66: // LD H,(HL)
                regH= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x67: // LD H,A
                regH= regA;
                break;
            case 0x68: // LD L,B
                regL= regB;
                break;
            case 0x69: // LD L,C
                regL= regC;
                break;
            case 0x6A: // LD L,D
                regL= regD;
                break;
            case 0x6B: // LD L,E
                regL= regE;
                break;
            case 0x6C: // LD L,H
                regL= regH;
                break;
            case 0x6D: // LD L,L
                break;
            case 0x6E: // LD L,(HL)
                regL= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x6F: // LD L,A
                regL= regA;
                break;
            case 0x70: // LD (HL), B
                active.write(regH << 8 | regL, regB);
                result= 28 << 4;
                break;
            case 0x71: // LD (HL), C
                active.write(regH << 8 | regL, regC);
                result= 28 << 4;
                break;
            case 0x72: // LD (HL), D
                active.write(regH << 8 | regL, regD);
                result= 28 << 4;
                break;
            case 0x73: // LD (HL), E
                active.write(regH << 8 | regL, regE);
                result= 28 << 4;
                break;
            case 0x74: // LD (HL), H
                active.write(regH << 8 | regL, regH);
                result= 28 << 4;
                break;
            case 0x75: // LD (HL), L
                active.write(regH << 8 | regL, regL);
                result= 28 << 4;
                break;
            case 0x76: // HALT, repeats itself until an interrupt
                halted= true;
                // Backing pc up makes every following step fetch this HALT again. Each repeat
                // returns 28 << 4 until the interrupt path steps past it.
                pc= (pc - 1) & 0xFFFF;
                result= 28 << 4;
                break;
            case 0x77: // LD (HL), A
                active.write(regH << 8 | regL, regA);
                result= 28 << 4;
                break;        
            case 0x78: // LD A,B
                regA= regB;
                break;
            case 0x79: // LD A,C
                regA= regC;
                break;
            case 0x7A: // LD A,D
                regA= regD;
                break;
            case 0x7B: // LD A,E
                regA= regE;
                break;
            case 0x7C: // LD A,H
                regA= regH;
                break;
            case 0x7D: // LD A,L
                regA= regL;
                break;
            case 0x7E: // LD A,(HL)
                regA= active.read(regH << 8 | regL);
                result= 28 << 4;
                break;
            case 0x7F: // LD A,A
                break;
            case 0x80: // ADD A,B
                addAccumulator(regB); 
                break;        
            case 0x81: // ADD A,C
                addAccumulator(regC); 
                break;        
            case 0x82: // ADD A,D
                addAccumulator(regD); 
                break;        
            case 0x83: // ADD A,E
                addAccumulator(regE); 
                break;        
            case 0x84: // ADD A,H
                addAccumulator(regH); 
                break;        
            case 0x85: // ADD A,L
                addAccumulator(regL); 
                break;        
            case 0x86: // ADD A,(HL)
                addAccumulator(active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0x87: // ADD A,A
                addAccumulator(regA); 
                break;        
            case 0x88: // ADC A,B
                addWithCarry(regB); 
                break;        
            case 0x89: // ADC A,C
                addWithCarry(regC); 
                break;        
            case 0x8A: // ADC A,D
                addWithCarry(regD); 
                break;        
            case 0x8B: // ADC A,E
                addWithCarry(regE); 
                break;        
            case 0x8C: // ADC A,H
                addWithCarry(regH); 
                break;        
            case 0x8D: // ADC A,L
                addWithCarry(regL); 
                break;        
            case 0x8E: // ADC A,(HL)
                addWithCarry(active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0x8F: // ADC A,A
                addWithCarry(regA); 
                break;        
            case 0x90: // SUB A,B
                subtractAccumulator(regB); 
                break;        
            case 0x91: // SUB A,C
                subtractAccumulator(regC); 
                break;        
            case 0x92: // SUB A,D
                subtractAccumulator(regD); 
                break;        
            case 0x93: // SUB A,E
                subtractAccumulator(regE); 
                break;        
            case 0x94: // SUB A,H
                subtractAccumulator(regH); 
                break;        
            case 0x95: // SUB A,L
                subtractAccumulator(regL); 
                break;        
            case 0x96: // SUB A,(HL)
                subtractAccumulator(active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0x97: // SUB A,A
                subtractAccumulator(regA); 
                break;        
            case 0x98: // SBC A,B
                subtractWithBorrow(regB); 
                break;        
            case 0x99: // SBC A,C
                subtractWithBorrow(regC); 
                break;        
            case 0x9A: // SBC A,D
                subtractWithBorrow(regD); 
                break;        
            case 0x9B: // SBC A,E
                subtractWithBorrow(regE); 
                break;        
            case 0x9C: // SBC A,H
                subtractWithBorrow(regH); 
                break;        
            case 0x9D: // SBC A,L
                subtractWithBorrow(regL); 
                break;        
            case 0x9E: // SBC A,(HL)
                subtractWithBorrow(active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0x9F: // SBC A,A
                subtractWithBorrow(regA); 
                break;
            case 0xA0: // AND A,B
                // The assignment inside the argument updates A first, so the flags describe the
                // new A. AND A,A passes A unchanged.
                andAccumulator(regA &= regB); 
                break;        
            case 0xA1: // AND A,C
                andAccumulator(regA &= regC); 
                break;        
            case 0xA2: // AND A,D
                andAccumulator(regA &= regD); 
                break;        
            case 0xA3: // AND A,E
                andAccumulator(regA &= regE); 
                break;        
            case 0xA4: // AND A,H
                andAccumulator(regA &= regH); 
                break;        
            case 0xA5: // AND A,L
                andAccumulator(regA &= regL); 
                break;        
            case 0xA6: // AND A,(HL)
                andAccumulator(regA &= active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0xA7: // AND A,A
                andAccumulator(regA); 
                break;        
            case 0xA8: // XOR A,B
                // XOR shares the OR flag routine, since both take sign, zero and parity from the
                // result and clear the carry.
                orAccumulator(regA ^= regB); 
                break;        
            case 0xA9: // XOR A,C
                orAccumulator(regA ^= regC); 
                break;        
            case 0xAA: // XOR A,D
                orAccumulator(regA ^= regD); 
                break;        
            case 0xAB: // XOR A,E
                orAccumulator(regA ^= regE); 
                break;        
            case 0xAC: // XOR A,H
                orAccumulator(regA ^= regH); 
                break;        
            case 0xAD: // XOR A,L
                orAccumulator(regA ^= regL); 
                break;        
            case 0xAE: // XOR A,(HL)
                orAccumulator(regA ^= active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0xAF: // XOR A,A
                // A is set straight to zero, so F becomes 0x4E plus whatever bits 4 and 5 held.
                orAccumulator((regA= 0)); 
                break;        
            case 0xB0: // OR A,B
                orAccumulator((regA |= regB)); 
                break;        
            case 0xB1: // OR A,C
                orAccumulator((regA |= regC)); 
                break;        
            case 0xB2: // OR A,D
                orAccumulator((regA |= regD)); 
                break;        
            case 0xB3: // OR A,E
                orAccumulator((regA |= regE)); 
                break;        
            case 0xB4: // OR A,H
                orAccumulator((regA |= regH)); 
                break;        
            case 0xB5: // OR A,L
                orAccumulator((regA |= regL)); 
                break;        
            case 0xB6: // OR A,(HL)
                orAccumulator(regA |= active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0xB7: // OR A,A
                orAccumulator(regA); 
                break;        
            case 0xB8: // CP A,B
                compareAccumulator(regB); 
                break;        
            case 0xB9: // CP A,C
                compareAccumulator(regC); 
                break;        
            case 0xBA: // CP A,D
                compareAccumulator(regD); 
                break;        
            case 0xBB: // CP A,E
                compareAccumulator(regE); 
                break;        
            case 0xBC: // CP A,H
                compareAccumulator(regH); 
                break;        
            case 0xBD: // CP A,L
                compareAccumulator(regL); 
                break;        
            case 0xBE: // CP A,(HL)
                compareAccumulator(active.read(regH << 8 | regL)); 
                result= 28 << 4;
                break;        
            case 0xBF: // CP A,A
                compareAccumulator(regA); 
                break;        
            case 0xC0: // RET NZ
                // A conditional return costs 20 << 4 when not taken and 44 << 4 when the return
                // address is popped.
                if ((regF & 0x40) == 0x40) 
                    result=20 << 4;
                else{            
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;
            case 0xC1: //POP BC
                regC= popByte();
                regB= popByte();                
                result= 40 << 4;
                break;        
            case 0xC2: // JP NZ,NN
                // The operand is always fetched, so pc moves past it whether or not the jump is
                // taken; the count is 40 << 4 either way.
                temp= fetchWord();
                if ((regF & 0x40) == 0)
                    pc= temp;
                result= 40 << 4;
                break;
            case 0xC3: // JP NN
                // The target is read straight from the two bytes at pc without advancing pc, since
                // pc is overwritten. Because + binds tighter than &, the second address is (pc +
                // 1) & 0xFFFF.
                pc= active.read(pc) | active.read(pc + 1 & 0xFFFF) << 8;
                result= 40 << 4;
                break;
            case 0xC4: // CALL NZ,NN
                // Fetching first leaves pc at the next instruction, which is the return address
                // pushed when the call is taken. Not taken costs 44 << 4; taken costs 68 << 4.
                temp= fetchWord();
                if ((regF & 0x40) == 0x40)
                    result=44 << 4;
                else {
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xC5: // PUSH BC
                // pushWord puts B at SP - 1 and C at SP - 2, so POP BC, which reads C first,
                // restores the pair.
                pushWord(regC, regB);
                result= 44 << 4;
                break;        
            case 0xC6: // ADD A,N
                addAccumulator(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xC7: // RST 0
                pushProgramCounter();
                pc= 0;           
                result= 44 << 4;
                break;        
            case 0xC8: // RET Z
                if ((regF & 0x40) == 0) 
                    result=20 << 4;
                else{             
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xC9: // RET
                pc= popWord();
                result= 44 << 4;
                break;
            case 0xCA: // JP Z,NN
                temp= fetchWord();
                if ((regF & 0x40) == 0x40)
                    pc= temp;       
                result= 40 << 4;
                break;        
            case 0xCB: // undocumented NOP
                break;        
            case 0xCC: // CALL Z,NN
                temp= fetchWord();
                if ((regF & 0x40) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xCD: // CALL NN
                temp= fetchWord();
                pushProgramCounter();
                pc= temp;
                result= 68 << 4;
                break;        
            case 0xCE: // ADC A,N
                addWithCarry(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xCF: // RST 8
                pushProgramCounter();
                pc= 8;           
                result= 44 << 4;
                break;
            case 0xD0: // RET NC
                if ((regF & 1) == 1) 
                    result=20 << 4;
                else{            
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;
            case 0xD1: // POP DE
                regE= popByte();
                regD= popByte();                
                result= 40 << 4;
                break;        
            case 0xD2: // JP NC,NN
                temp= fetchWord();
                if ((regF & 1) == 0)
                    pc= temp;
                result= 40 << 4;
                break;
            case 0xD3: // OUT N,A
                // The operand byte is the port number and A the data, written through
                // activeStream. IN at 0xDB reads into A the same way.
                activeStream.write(fetchByte(), regA);
                result= 40 << 4;
                break;
            case 0xD4: // CALL NC,NN
                temp= fetchWord();
                if ((regF & 1) == 1)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xD5: // PUSH DE
                pushWord(regE, regD);
                result= 44 << 4;
                break;        
            case 0xD6: // SUB A,N
                subtractAccumulator(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xD7: // RST 16
                pushProgramCounter();
                pc= 16;           
                result= 44 << 4;
                break;        
            case 0xD8: // RET CY
                if ((regF & 1) == 0) 
                    result=20 << 4;
                else{         
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xD9: // undocumented NOP
                break;        
            case 0xDA: // JP CY,NN
                temp= fetchWord();
                if ((regF & 1) == 1)
                    pc= temp;         
                result= 40 << 4;
                break;        
            case 0xDB: // IN A,N
                regA= activeStream.read(fetchByte());
                result= 40 << 4;
                break;        
            case 0xDC: // CALL CC,NN
                temp= fetchWord();
                if ((regF & 1) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xDD: // undocumented NOP
                break;       
            case 0xDE: // SBC A,N
                subtractWithBorrow(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xDF: // RST 24
                pushProgramCounter();
                pc= 24;           
                result= 44 << 4;
                break;        
            case 0xE0: // RET PO
                if ((regF & 4) == 4) 
                    result=20 << 4;
                else{          
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xE1: // POP HL
                regL= popByte();
                regH= popByte();                
                result= 40 << 4;
                break;        
            case 0xE2: // JP PO,NN
                temp= fetchWord();
                if ((regF & 4) == 0)
                    pc= temp;
                result= 40 << 4;
                break;
            case 0xE3: // EX (SP),HL
                // The two stack bytes are swapped with L and H, and sp itself does not move. Each
                // byte is read before its slot is overwritten.
                temp= (sp + 1) & 0xFFFF;
                int p2= active.read(sp);
                active.write(sp,regL);
                regL=p2;
                p2= active.read(temp);
                active.write(temp,regH);
                regH= p2;
                result= 68 << 4;
                break;        
            case 0xE4: // CALL PO,NN
                temp= fetchWord();
                if ((regF & 4) == 4)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xE5: // PUSH HL
                pushWord(regL, regH);
                result= 44 << 4;
                break;        
            case 0xE6: // AND A,N
                andAccumulator(regA &=fetchByte());
                result= 28 << 4;
                break;        
            case 0xE7: // RST 32
                pushProgramCounter();
                pc= 32;           
                result= 44 << 4;
                break;        
            case 0xE8: // RET PE
                if ((regF & 4) == 0) 
                    result=20 << 4;
                else {           
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xE9: // JP HL
                pc=  this.regH << 8 | this.regL;
                result= 20 << 4;
                break;        
            case 0xEA: // JP PE,NN
                temp= fetchWord();
                if ((regF & 4) == 4)
                    pc= temp;
                result= 40 << 4;
                break;        
            case 0xEB: // EX DE,HL
                temp= regD;
                regD= regH;
                regH= temp;                
                temp= regE;
                regE= regL;
                regL= temp;                
                break;        
            case 0xEC: // CALL PE,NN
                temp= fetchWord();
                if ((regF & 4) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xED: // undocumented NOP
                break;       
            case 0xEE: // XOR A,N
                orAccumulator(regA ^=fetchByte());
                result= 28 << 4;
                break;        
            case 0xEF: // RST 40
                pushProgramCounter();
                pc= 40;           
                result= 44 << 4;
                break;        
            case 0xF0: // RET P
                if ((regF & 0x80) == 0x80) 
                    result=20 << 4;
                else {           
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;
            case 0xF1: // POP A,Flags
                // Bits 1 and 3 are forced on whatever byte was stored, so F keeps its fixed bits
                // after POP AF.
                regF= popByte() | 0x0A;
                regA= popByte();                
                result= 40 << 4;
                break;
            case 0xF2: // JP P,NN
                temp= fetchWord();
                if ((regF & 0x80) == 0)
                    pc= temp;
                result= 40 << 4;
                break;
            case 0xF3: // DI
                // Clearing pending as well drops a request sampled at the start of this step.
                interruptEnable=0;
                interruptPending=false;
                break;
            case 0xF4: // CALL P,NN
                temp= fetchWord();
                if ((regF & 0x80) == 0x80)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xF5: // PUSH A,Flags
                // F becomes the low byte at SP - 2 and A the high byte at SP - 1, matching the
                // order POP AF reads back.
                pushWord(regF, regA);
                result= 44 << 4;
                break;        
            case 0xF6: // OR A,N
                orAccumulator(regA |=fetchByte());
                result= 28 << 4;
                break;        
            case 0xF7: // RST 48
                pushProgramCounter();
                pc= 48;           
                result= 44 << 4;
                break;        
            case 0xF8: // RET M
                if ((regF & 0x80) == 0) 
                    result=20 << 4;
                else{             
                    pc= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xF9: // LD SP,HL
                // HL is at most 0xFFFF, so no mask is needed. The default count of 16 << 4
                // applies.
                sp=  this.regH << 8 | this.regL;
                break;        
            case 0xFA: // JP M,NN
                temp= fetchWord();
                if ((regF & 0x80) == 0x80)
                    pc= temp;
                result= 40 << 4;
                break;        
            case 0xFB: // EI
                // Only 0 and 8 are ever stored here, and the pending check compares against 8.
                interruptEnable=8; 
                break;
            case 0xFC: // CALL M,NN
                temp= fetchWord();
                if ((regF & 0x80) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    pc= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xFD: // undocumented NOP
                break;        
            case 0xFE: // CP A,N
                compareAccumulator(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xFF: // RST 56
                pushProgramCounter();
                // 7 << 3 is 56, the highest restart address.
                pc= 7 << 3;           
                result= 44 << 4;
                break;
        } // switch
        return result;
    }

    /**
     * Reads the byte at pc and moves pc on by one, wrapping from 0xFFFF to 0.
     */
    private int fetchByte(){
        int temp=pc;
        pc= (temp + 1) & 0xFFFF;
        return active.read(temp);    
    }

    /**
     * Little-endian: the byte at pc is the low half and the next byte, wrapped, is the high half;
     * pc moves by two. Bytes 0x34, 0x12 give 0x1234.
     */
    private int fetchWord(){
        int temp=pc;
        pc= (temp + 2) & 0xFFFF;
        return         
            active.read(temp) | 
            (active.read((temp + 1) & 0xFFFF) << 8);
    }
    
    /**
     * The stack grows downward, so popping reads at sp and then raises sp by one, wrapping at
     * 0xFFFF.
     */
    private int popByte(){
        int temp= sp;
        sp= (temp + 1) & 0xFFFF;
        return active.read(temp);
    }
    
    /**
     * Low byte from sp, high byte from sp + 1, then sp rises by two, matching two popByte calls.
     */
    private int popWord(){
        int temp= sp;
        sp= (temp + 2) & 0xFFFF;
        return 
            active.read(temp) | 
            active.read((temp + 1) & 65535) << 8;
    }
    
    /**
     * data goes to the lower address and data2 to the higher, and sp drops by two, so callers pass
     * the low register first.
     */
    private void pushWord(int data, int data2){
        int temp= (sp - 1) & 0xFFFF;
        active.write(temp, data2);
        active.write(sp= (sp - 2) & 0xFFFF, data);
    }    
    
    /**
     * Same layout as pushWord, applied to pc: high byte at SP - 1, low byte at SP - 2. popWord
     * therefore reads the return address back intact.
     */
    private void pushProgramCounter(){
        int temp= (sp - 1) & 0xFFFF;
        active.write(temp, pc >>> 8);
        active.write(sp= (sp - 2) & 0xFFFF, pc & 0xFF);
    }
    
    /**
     * Takes result and flags from incFlags but keeps the old carry in bit 0. The argument must lie
     * in 0 to 255, since it indexes a 256-entry row.
     */
    private int increment(int argument){
        int temp= incFlags[argument];
        regF= regF & 0x01 | temp & 0xFE;
        return temp >>> 8;
    }
    
    /**
     * Same as increment but through decFlags, again keeping the old carry.
     */
    private int decrement(int argument){
        int temp= decFlags[argument];
        regF= regF & 0x01 | temp & 0xFE;
        return temp >>> 8;
    }    
    
    /**
     * A is both the table index and the destination, so the lookup happens before A is
     * overwritten; F is replaced entirely.
     */
    private void addAccumulator(int operand){
        int temp= addTable[operand][regA];
        regF= temp & 0xFF;
        regA= temp >>> 8;
    }

    /**
     * The current carry, bit 0 of F, selects the table plane, so an ADC with carry set uses the
     * sum-plus-one entries.
     */
    private void addWithCarry(int operand){
        int temp= addFlags[regF & 1][operand][regA];
        regF= temp & 0xFF;
        regA= temp >>> 8;
    }
    
    private void subtractAccumulator(int operand){
        int temp= subTable[operand][regA];
        regF= temp & 0xFF;
        regA= temp >>> 8;
    }

    /**
     * The current carry selects the plane whose entries subtract one more, giving SBC its borrow
     * in.
     */
    private void subtractWithBorrow(int operand){
        int temp= subFlags[regF & 1][operand][regA];
        regF= temp & 0xFF;
        regA= temp >>> 8;
    }

    /**
     * Uses the SUB entry for flags only; A keeps its value.
     */
    private void compareAccumulator(int operand){
        regF= subTable[operand][regA] & 0xFF; // Results are dropped
    }
    
    private void addToHl(int operand){
        // The 16-bit sum is at most 0x1FFFE, so temp >>> 16 is the carry. 0xDE clears bit 0 and
        // bit 5 and keeps sign, zero, parity, half carry and the fixed bits. HL 0xFFFF plus 1
        // gives HL 0 with carry set.
        int temp=(this.regH << 8 | this.regL) + operand;
        regF= (regF & 0xDE) | temp >>> 16;
        regH= temp >>> 8 & 0xFF;
        regL= 0xFF & temp;
        // endBatch is called on the memory channel after every HL addition.
        active.endBatch();
    }
    
    /**
     * Bits 4 and 5 of F survive, and the rest comes from szpFlags, which has bit 0 clear, so carry
     * always ends up cleared. The operand is the already-updated A.
     */
    private void orAccumulator(int operand){
        regF= regF & 0x30 | szpFlags[operand];
    }
    
    /**
     * andFlags is the same array as szpFlags, so AND gives the same flags as OR for the same
     * result.
     */
    private void andAccumulator(int operand){
        regF= regF & 0x30 | andFlags[operand];
    }
  
    @Override
    public final int getCpuType(){
        // Fixed type code 1 for this processor class.
        return 1;
    }

    @Override    
    public final int lookup(String text, int address){
        // Maps a text prefix to a code: IM:0 gives 0, M1 gives 2, MR 3, MW 4, PC 5, IN 6 and OT 7,
        // and 1 is never returned. Any other text gives -1. An address of -1 is accepted only with
        // IM:0; every other prefix then returns -1.
        int type;
        if (text.startsWith("IM:0"))
            type = 0;
        else if (text.startsWith("M1"))
            type = 2;
        else if (text.startsWith("MR"))
            type = 3;
        else if (text.startsWith("MW"))
            type = 4;
        else if (text.startsWith("PC"))
            type = 5;
        else if (text.startsWith("IN"))
            type = 6;
        else if (text.startsWith("OT"))
            type = 7;  
        else
            return -1;
        
        if (address==-1 && type!=0) 
            return -1;
        
        return type;
    }    
       
    @Override
    public final int getCount(){
        // hand the registers to the disassembler before each instruction
        if (useDecoder){
            // The first argument tells whether interrupts are enabled; the second is 0 when a
            // request is pending and -1 otherwise.
            decoder.startInstruction(interruptEnable==8,interruptPending?0:-1);

            // Slots 0 to 9 hold pc, sp, A, F, B, C, D, E, H and L in that order, captured before
            // the instruction runs.
            decoder.regValues[0]= pc;
            decoder.regValues[1]= sp;
            decoder.regValues[2]= regA;
            decoder.regValues[3]= regF;
            decoder.regValues[4]= regB;
            decoder.regValues[5]= regC;
            decoder.regValues[6]= regD;
            decoder.regValues[7]= regE;
            decoder.regValues[8]= regH;
            decoder.regValues[9]= regL;
        }

        // The count from stepInstruction is returned unchanged, whether or not the decoder was
        // fed.
        return stepInstruction();
    }

    @Override
    public final int combine(int index, int value){
        // Values for index 10 get bits 1 and 3 forced on, the same fixed bits F keeps elsewhere,
        // before the superclass combines them.
        if (index==10)
            value|=0x0A;
        return super.combine(index,value);
    }
}
