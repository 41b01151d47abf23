package hal8999.z80;

import hal8999.device.T88Listener;
import hal8999.editor.AppUtil;

public final class Z80Cpu extends AbstractProcessor {
    
    public Z80Cpu(T88Listener device, AbstractChannel channels, PortAccess controller) {
        this(device, channels, controller, (byte) 0);
    }

    private Z80Cpu(T88Listener device, AbstractChannel channels, PortAccess controller, byte dummy) {
        AppUtil.logEntry("CPU", "uCOM-80");
        timer = device;
        this.primary = channels;
        this.primaryStream = controller;

        id = 0;
        decoder = new Disassembler8080(this, channels, controller);
    }
    private static final int szpFlags[] = new int[256];        
    // Result in the high byte, flags in the low byte
    private static final int andFlags[]= szpFlags;
    private static final int addFlags[][][] = new int[2][256][256]; // [carry][operand][accumulator]
    private static final int subFlags[][][] = new int[2][256][256]; // [carry][operand][accumulator]
    private static final int addTable[][]= addFlags[0];
    private static final int subTable[][]= subFlags[0];
    private static final int incFlags[]= addTable[1];
    private static final int decFlags[]= subTable[1];
    static {
        // Sign, zero and parity flags of each byte, bits 1 and 3 are always set
        for (int i = 0; i < 256; i++) {
            int parity=1;
            for (int k=0;k<8;k++)
                parity^= i >>> k;
            szpFlags[i]= (i & 0x80) | ((parity & 1) << 2 ) | 0x02 | 0x08;                
        }    
        szpFlags[0]|= 0x40;
        
        for (int x=0;x<256;x++)
            for (int y=0;y<256;y++){
                int temp=x+y;
                int fl= (temp >>> 8) // carry
                    | ((temp & 0xFF) == 0 ? 64 : 0) // zero
                    | (szpFlags[temp & 0xFF] & 4) // parity
                    | (temp & 128); // sign
                addFlags[0][y][x]= (temp & 0xFF) << 8 // ADD
                    | fl
                    | (((temp & 15) < (x & 15)) ? 16 : 0) 
                    | 0x0A;

                temp++;
                fl= (temp >>> 8) | ((temp & 0xFF) == 0 ? 64 : 0) | (szpFlags[temp & 0xFF] & 4) | (temp & 128);
                addFlags[1][y][x]= (temp & 0xFF) << 8 // ADC
                    | fl
                    | (((temp & 15) - (x & 15) <= 0) ? 16 : 0)
                    | 0x0A;
                
                temp= x-y;
                fl= ((temp >>> 8) & 1)
                    | ((temp & 0xFF) == 0 ? 64 : 0) 
                    | (szpFlags[temp & 0xFF] & 4) 
                    | (temp & 128);
                subFlags[0][y][x]= (temp & 0xFF) << 8 // SUB
                    | fl
                    | (((temp & 15) > (x & 15)) ? 16 : 0)
                    | 0x2A; // bit 5 marks a subtraction
                
                temp--;
                fl= ((temp >>> 8) & 1)
                    | ((temp & 0xFF) == 0 ? 64 : 0) 
                    | (szpFlags[temp & 0xFF] & 4) 
                    | (temp & 128);
                subFlags[1][y][x]= (temp & 0xFF) << 8 // SBC
                    | fl
                    | (((x & 15) - (temp & 15) <= 0) ? 16 : 0)
                    | 0x2A;
            }
    }

    public final void reset(){
        value= 0;
        portALow|= 10;
        state= 0;
        pending= false;
        ready= false;
    }
        
    public final int stepInstruction() {
        if (pending){
            // an interrupt is pending
            if (ready){
                // step past a HALT
                value= (value + 1) & 0xFFFF;
                ready= false;
            }
            active.beginBatch();
            int position = timer.getPosition();
            state= 0;
            pending= false;
            pushProgramCounter();
            value= position & 0x38;
            return 44 << 4;
        }
        
        // The only possible value for the state flag at this point is zero or eight
        pending= (state == 8) && timer.isPaused();
        int result= 16 << 4;
        
        int address = value;
        value= (address + 1) & 0xFFFF;
        int opcode = active.readRaw(address);
        switch(opcode){
            case 0x00: break; // NOP
            case 0x01: // LD BC,NN
                portBLow= fetchByte();
                portBHigh= fetchByte();
                result= 40 << 4;
                break;        
            case 0x02: // LD (BC),A
                active.write3(portBHigh << 8 | portBLow, portAHigh);
                result= 28 << 4;
                break;
            case 0x03: // INC BC
                int temp= portBLow + 1;
                portBHigh= (portBHigh + (temp >>> 8)) & 0xFF;
                portBLow= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x04: // INC B
                portBHigh= increment(portBHigh ); 
                result= 20 << 4;
                break;        
            case 0x05: // DEC B
                portBHigh= decrement(portBHigh);
                result= 20 << 4;
                break;        
            case 0x06: // LD B,N
                portBHigh= fetchByte();
                result= 28 << 4;
                break;        
            case 0x07: // RLCA
                temp= portAHigh >>> 7;
                portAHigh= ((portAHigh << 1) | temp) & 0xFF;
                portALow= (portALow & 0xFE) | temp; 
                break;
            case 0x08: // undocumented NOP
                break;
            case 0x09: // ADD HL,BC
                addToHl(portBHigh << 8 | portBLow);                
                result= 44 << 4;
                break;        
            case 0x0A: // LD A,(BC)
                portAHigh= active.read(portBHigh << 8 | portBLow);
                result= 28 << 4;
                break;        
            case 0x0B: // DEC BC
                temp= portBLow - 1;
                portBHigh= (portBHigh + (temp >>> 8)) & 0xFF;
                portBLow= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x0C: // INC C
                portBLow= increment(portBLow); 
                result= 20 << 4;
                break;        
            case 0x0D: // DEC C
                portBLow= decrement(portBLow); 
                result= 20 << 4;
                break;        
            case 0x0E: // LD C,N
                portBLow= fetchByte();
                result= 28 << 4;
                break;        
            case 0x0F: // RRCA 
                temp= portAHigh & 1;
                portAHigh= (temp << 7) | (portAHigh >>> 1);
                portALow= (portALow & 0xFE) | temp; 
                break;
            case 0x10: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x11: // LD DE,NN
                portCLow= fetchByte();
                portCHigh= fetchByte();
                result= 40 << 4;
                break;
            case 0x12: // LD (DE), A
                active.write3(portCHigh << 8 | portCLow, portAHigh);
                result= 28 << 4;
                break;
            case 0x13: // INC DE
                temp= portCLow + 1;
                portCHigh= (portCHigh + (temp >>> 8)) & 0xFF;
                portCLow= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x14: // INC D
                portCHigh= increment(portCHigh ); 
                result= 20 << 4;
                break;        
            case 0x15: // DEC D
                portCHigh= decrement(portCHigh );
                result= 20 << 4;
                break;        
            case 0x16: // LD D,N
                portCHigh= fetchByte();
                result= 28 << 4;
                break;        
            case 0x17: // RLA
                temp= portAHigh >>> 7;
                portAHigh= ((portAHigh << 1) | (portALow & 1)) & 0xFF;
                portALow= (portALow & 0xFE) | temp;                
                break;
            case 0x18: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x19: // ADD HL,DE
                addToHl(portCHigh << 8 | portCLow);                
                result= 44 << 4;
                break;        
            case 0x1A: // LD A,(DE)
                portAHigh= active.read(portCHigh << 8 | portCLow);
                result= 28 << 4;
                break;        
            case 0x1B: // DEC DE
                temp= portCLow - 1;
                portCHigh= (portCHigh + (temp >>> 8)) & 0xFF;
                portCLow= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x1C: // INC E
                portCLow= increment(portCLow); 
                result= 20 << 4;
                break;        
            case 0x1D: // DEC E
                portCLow= decrement(portCLow); 
                result= 20 << 4;
                break;        
            case 0x1E: // LD E,N
                portCLow= fetchByte();
                result= 28 << 4;
                break;        
            case 0x1F: // RRA
                temp= portAHigh & 1;
                portAHigh= ((portALow & 1) << 7) | (portAHigh >>> 1) ;
                portALow= (portALow & 0xFE) | temp;                
                break;
            case 0x20: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x21: // LD HL,NN
                portDLow= fetchByte();
                portDHigh= fetchByte();
                result= 40 << 4;
                break;
            case 0x22: // LD (NN),HL
                temp= fetchWord();
                active.write3(temp, portDLow);        
                active.write3((temp + 1) & 0xFFFF, portDHigh); // Note 16-bit write
                result= 64 << 4;
                break;
            case 0x23: // INC HL
                temp= portDLow + 1;
                portDHigh= (portDHigh + (temp >>> 8)) & 0xFF;
                portDLow= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x24: // INC H
                portDHigh= increment(portDHigh ); 
                result= 20 << 4;
                break;        
            case 0x25: // DEC H
                portDHigh= decrement(portDHigh );
                result= 20 << 4;
                break;        
            case 0x26: // LD H,N
                portDHigh= fetchByte();
                result= 28 << 4;
                break;        
            case 0x27: // DAA
                temp= portALow & 0x3B; // keep all but the S, Z and P flags
                if ((portALow & 0x20) == 0) { // after an addition
                    if ((portAHigh & 15) > 9 || (portALow & 0x10) == 0x10)
                        portAHigh+= 6;
                    if (portAHigh > 0x9F || (portALow & 1) == 1) {
                        temp|= 1;
                        portAHigh += 0x60;
                        portAHigh&=0xFF;
                    }
                } else { // after a subtraction
                    int h= portAHigh & 15;
                    int l= portAHigh & 0xF0;
                    if ((portALow & 0x10) == 0x10)
                        h= (h - 6) & 15;
                    if ((portALow & 1) == 1)
                        l= (l - 96) & 0xF0;
                    portAHigh= h | l;
                }
                portALow= temp | szpFlags[portAHigh];
                break;
            case 0x29: // ADD HL,HL
                addToHl(portDHigh << 8 | portDLow);                
                result= 44 << 4;
                break;        
            case 0x2A: // LD HL,(NN)
                temp= fetchWord();
                portDLow= active.read(temp);
                portDHigh= active.read((temp + 1) & 0xFFFF); // Note 16-bit input
                result= 64 << 4;
                break;        
            case 0x2B: // DEC HL
                temp= portDLow - 1;
                portDHigh= (portDHigh + (temp >>> 8)) & 0xFF;
                portDLow= temp & 0xFF;
                result= 20 << 4;
                break;        
            case 0x2C: // INC L
                portDLow= increment(portDLow); 
                result= 20 << 4;
                break;        
            case 0x2D: // DEC L
                portDLow= decrement(portDLow); 
                result= 20 << 4;
                break;        
            case 0x2E: // LD L,N
                portDLow= fetchByte();
                result= 28 << 4;
                break;        
            case 0x2F: // CPL
                portAHigh^= 0xFF;
                break;
            case 0x30: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x31: // LD SP,NN
                extra= fetchWord();
                result= 40 << 4;
                break;        
            case 0x32: // LD (NN), A
                active.write3(fetchWord(), portAHigh);
                result= 52 << 4;
                break;        
            case 0x33: // INC SP
                // Note: No flags or alternative operations
                extra= (extra + 1) & 0xFFFF;
                result= 20 << 4;
                break;        
            case 0x34: // INC (HL)
                temp= portDHigh << 8 | portDLow;
                active.write3(temp, increment(active.read(temp)));
                result= 40 << 4;
                break;        
            case 0x35: // DEC (HL)
                temp= portDHigh << 8 | portDLow;
                active.write3(temp, decrement(active.read(temp)));
                result= 40 << 4;
                break;        
            case 0x36: // LD (HL), N
                active.write3(portDHigh << 8 | portDLow, fetchByte());
                result= 40 << 4;
                break;        
            case 0x37: // SCF
                portALow|= 1;
                break;
            case 0x38: // undocumented NOP
                result= 16 << 4;
                break;
            case 0x39: // ADD HL,SP
                addToHl(extra);
                result= 44 << 4;
                break;        
            case 0x3A: // LD A, (NN)
                portAHigh= active.read(fetchWord());
                result= 52 << 4;
                break;        
            case 0x3B: // DEC SP
                extra= (extra - 1) & 0xFFFF;
                result= 20 << 4;
                break;        
            case 0x3C: // INC A
                portAHigh= increment(portAHigh ); 
                result= 20 << 4;
                break;        
            case 0x3D: // DEC A
                portAHigh= decrement(portAHigh);
                result= 20 << 4;
                break;
            case 0x3E: // LD A,N
                portAHigh= fetchByte();
                result= 28 << 4;
                break;
            case 0x3F: // CCF
                portALow^= 1;
                break;
            case 0x40: // LD B,B
                break;
            case 0x41: // LD B,C
                portBHigh= portBLow;
                break;
            case 0x42: // LD B,D
                portBHigh= portCHigh;
                break;
            case 0x43: // LD B,E
                portBHigh= portCLow;
                break;
            case 0x44: // LD B,H
                portBHigh= portDHigh;
                break;
            case 0x45: // LD B,L
                portBHigh= portDLow;
                break;
            case 0x46: // LD B,(HL)
                portBHigh= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x47: // LD B,A
                portBHigh= portAHigh;
                break;
            case 0x48: // LD C,B
                portBLow= portBHigh;
                break;
            case 0x49: // LD C,C
                break;
            case 0x4A: // LD C,D
                portBLow= portCHigh;
                break;
            case 0x4B: // LD C,E
                portBLow= portCLow;
                break;
            case 0x4C: // LD C,H
                portBLow= portDHigh;
                break;
            case 0x4D: // LD C,L
                portBLow= portDLow;
                break;
            case 0x4E: // LD C,(HL)
                portBLow= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x4F: // LD C,A
                portBLow= portAHigh;
                break;
            case 0x50: // LD D,B
                portCHigh= portBHigh;
                break;
            case 0x51: // LD D,C
                portCHigh= portBLow;
                break;
            case 0x52: // LD D,D
                break;
            case 0x53: // LD D,E
                portCHigh= portCLow;
                break;
            case 0x54: // LD D,H
                portCHigh= portDHigh;
                break;
            case 0x55: // LD D,L
                portCHigh= portDLow;
                break;
            case 0x56: // LD D,(HL)
                portCHigh= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x57: // LD D,A
                portCHigh= portAHigh;
                break;
            case 0x58: // LD E,B
                portCLow= portBHigh;
                break;
            case 0x59: // LD E,C
                portCLow= portBLow;
                break;
            case 0x5A: // LD E,D
                portCLow= portCHigh;
                break;
            case 0x5B: // LD E,E
                break;
            case 0x5C: // LD E,H
                portCLow= portDHigh;
                break;
            case 0x5D: // LD E,L
                portCLow= portDLow;
                break;
            case 0x5E: // LD E,(HL)
                portCLow= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x5F: // LD E,A
                portCLow= portAHigh;
                break;
            case 0x60: // LD H,B
                portDHigh= portBHigh;
                break;
            case 0x61: // LD H,C
                portDHigh= portBLow;
                break;
            case 0x62: // LD H,D
                portDHigh= portCHigh;
                break;
            case 0x63: // LD H,E
                portDHigh= portCLow;
                break;
            case 0x64: // LD H,H
                break;
            case 0x65: // LD H,L
                portDHigh= portDLow;
                break;
            case 0x66: // LD H,(HL)
                portDHigh= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x67: // LD H,A
                portDHigh= portAHigh;
                break;
            case 0x68: // LD L,B
                portDLow= portBHigh;
                break;
            case 0x69: // LD L,C
                portDLow= portBLow;
                break;
            case 0x6A: // LD L,D
                portDLow= portCHigh;
                break;
            case 0x6B: // LD L,E
                portDLow= portCLow;
                break;
            case 0x6C: // LD L,H
                portDLow= portDHigh;
                break;
            case 0x6D: // LD L,L
                break;
            case 0x6E: // LD L,(HL)
                portDLow= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x6F: // LD L,A
                portDLow= portAHigh;
                break;
            case 0x70: // LD (HL), B
                active.write3(portDHigh << 8 | portDLow, portBHigh);
                result= 28 << 4;
                break;
            case 0x71: // LD (HL), C
                active.write3(portDHigh << 8 | portDLow, portBLow);
                result= 28 << 4;
                break;
            case 0x72: // LD (HL), D
                active.write3(portDHigh << 8 | portDLow, portCHigh);
                result= 28 << 4;
                break;
            case 0x73: // LD (HL), E
                active.write3(portDHigh << 8 | portDLow, portCLow);
                result= 28 << 4;
                break;
            case 0x74: // LD (HL), H
                active.write3(portDHigh << 8 | portDLow, portDHigh);
                result= 28 << 4;
                break;
            case 0x75: // LD (HL), L
                active.write3(portDHigh << 8 | portDLow, portDLow);
                result= 28 << 4;
                break;
            case 0x76: // HALT, repeats itself until an interrupt
                ready= true;
                value= (value - 1) & 0xFFFF;
                result= 28 << 4;
                break;
            case 0x77: // LD (HL), A
                active.write3(portDHigh << 8 | portDLow, portAHigh);
                result= 28 << 4;
                break;        
            case 0x78: // LD A,B
                portAHigh= portBHigh;
                break;
            case 0x79: // LD A,C
                portAHigh= portBLow;
                break;
            case 0x7A: // LD A,D
                portAHigh= portCHigh;
                break;
            case 0x7B: // LD A,E
                portAHigh= portCLow;
                break;
            case 0x7C: // LD A,H
                portAHigh= portDHigh;
                break;
            case 0x7D: // LD A,L
                portAHigh= portDLow;
                break;
            case 0x7E: // LD A,(HL)
                portAHigh= active.read(portDHigh << 8 | portDLow);
                result= 28 << 4;
                break;
            case 0x7F: // LD A,A
                break;
            case 0x80: // ADD A,B
                addAccumulator(portBHigh); 
                break;        
            case 0x81: // ADD A,C
                addAccumulator(portBLow); 
                break;        
            case 0x82: // ADD A,D
                addAccumulator(portCHigh); 
                break;        
            case 0x83: // ADD A,E
                addAccumulator(portCLow); 
                break;        
            case 0x84: // ADD A,H
                addAccumulator(portDHigh); 
                break;        
            case 0x85: // ADD A,L
                addAccumulator(portDLow); 
                break;        
            case 0x86: // ADD A,(HL)
                addAccumulator(active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0x87: // ADD A,A
                addAccumulator(portAHigh); 
                break;        
            case 0x88: // ADC A,B
                addWithCarry(portBHigh); 
                break;        
            case 0x89: // ADC A,C
                addWithCarry(portBLow); 
                break;        
            case 0x8A: // ADC A,D
                addWithCarry(portCHigh); 
                break;        
            case 0x8B: // ADC A,E
                addWithCarry(portCLow); 
                break;        
            case 0x8C: // ADC A,H
                addWithCarry(portDHigh); 
                break;        
            case 0x8D: // ADC A,L
                addWithCarry(portDLow); 
                break;        
            case 0x8E: // ADC A,(HL)
                addWithCarry(active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0x8F: // ADC A,A
                addWithCarry(portAHigh); 
                break;        
            case 0x90: // SUB A,B
                subtractAccumulator(portBHigh); 
                break;        
            case 0x91: // SUB A,C
                subtractAccumulator(portBLow); 
                break;        
            case 0x92: // SUB A,D
                subtractAccumulator(portCHigh); 
                break;        
            case 0x93: // SUB A,E
                subtractAccumulator(portCLow); 
                break;        
            case 0x94: // SUB A,H
                subtractAccumulator(portDHigh); 
                break;        
            case 0x95: // SUB A,L
                subtractAccumulator(portDLow); 
                break;        
            case 0x96: // SUB A,(HL)
                subtractAccumulator(active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0x97: // SUB A,A
                subtractAccumulator(portAHigh); 
                break;        
            case 0x98: // SBC A,B
                subtractWithBorrow(portBHigh); 
                break;        
            case 0x99: // SBC A,C
                subtractWithBorrow(portBLow); 
                break;        
            case 0x9A: // SBC A,D
                subtractWithBorrow(portCHigh); 
                break;        
            case 0x9B: // SBC A,E
                subtractWithBorrow(portCLow); 
                break;        
            case 0x9C: // SBC A,H
                subtractWithBorrow(portDHigh); 
                break;        
            case 0x9D: // SBC A,L
                subtractWithBorrow(portDLow); 
                break;        
            case 0x9E: // SBC A,(HL)
                subtractWithBorrow(active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0x9F: // SBC A,A
                subtractWithBorrow(portAHigh); 
                break;
            case 0xA0: // AND A,B
                andAccumulator(portAHigh &= portBHigh); 
                break;        
            case 0xA1: // AND A,C
                andAccumulator(portAHigh &= portBLow); 
                break;        
            case 0xA2: // AND A,D
                andAccumulator(portAHigh &= portCHigh); 
                break;        
            case 0xA3: // AND A,E
                andAccumulator(portAHigh &= portCLow); 
                break;        
            case 0xA4: // AND A,H
                andAccumulator(portAHigh &= portDHigh); 
                break;        
            case 0xA5: // AND A,L
                andAccumulator(portAHigh &= portDLow); 
                break;        
            case 0xA6: // AND A,(HL)
                andAccumulator(portAHigh &= active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0xA7: // AND A,A
                andAccumulator(portAHigh); 
                break;        
            case 0xA8: // XOR A,B
                orAccumulator(portAHigh ^= portBHigh); 
                break;        
            case 0xA9: // XOR A,C
                orAccumulator(portAHigh ^= portBLow); 
                break;        
            case 0xAA: // XOR A,D
                orAccumulator(portAHigh ^= portCHigh); 
                break;        
            case 0xAB: // XOR A,E
                orAccumulator(portAHigh ^= portCLow); 
                break;        
            case 0xAC: // XOR A,H
                orAccumulator(portAHigh ^= portDHigh); 
                break;        
            case 0xAD: // XOR A,L
                orAccumulator(portAHigh ^= portDLow); 
                break;        
            case 0xAE: // XOR A,(HL)
                orAccumulator(portAHigh ^= active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0xAF: // XOR A,A
                orAccumulator((portAHigh= 0)); 
                break;        
            case 0xB0: // OR A,B
                orAccumulator((portAHigh |= portBHigh)); 
                break;        
            case 0xB1: // OR A,C
                orAccumulator((portAHigh |= portBLow)); 
                break;        
            case 0xB2: // OR A,D
                orAccumulator((portAHigh |= portCHigh)); 
                break;        
            case 0xB3: // OR A,E
                orAccumulator((portAHigh |= portCLow)); 
                break;        
            case 0xB4: // OR A,H
                orAccumulator((portAHigh |= portDHigh)); 
                break;        
            case 0xB5: // OR A,L
                orAccumulator((portAHigh |= portDLow)); 
                break;        
            case 0xB6: // OR A,(HL)
                orAccumulator(portAHigh |= active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0xB7: // OR A,A
                orAccumulator(portAHigh); 
                break;        
            case 0xB8: // CP A,B
                compareAccumulator(portBHigh); 
                break;        
            case 0xB9: // CP A,C
                compareAccumulator(portBLow); 
                break;        
            case 0xBA: // CP A,D
                compareAccumulator(portCHigh); 
                break;        
            case 0xBB: // CP A,E
                compareAccumulator(portCLow); 
                break;        
            case 0xBC: // CP A,H
                compareAccumulator(portDHigh); 
                break;        
            case 0xBD: // CP A,L
                compareAccumulator(portDLow); 
                break;        
            case 0xBE: // CP A,(HL)
                compareAccumulator(active.read(portDHigh << 8 | portDLow)); 
                result= 28 << 4;
                break;        
            case 0xBF: // CP A,A
                compareAccumulator(portAHigh); 
                break;        
            case 0xC0: // RET NZ
                if ((portALow & 0x40) == 0x40) 
                    result=20 << 4;
                else{            
                    value= popWord();
                    result= 44 << 4;
                } 
                break;
            case 0xC1: //POP BC
                portBLow= popByte();
                portBHigh= popByte();                
                result= 40 << 4;
                break;        
            case 0xC2: // JP NZ,NN
                temp= fetchWord();
                if ((portALow & 0x40) == 0)
                    value= temp;
                result= 40 << 4;
                break;
            case 0xC3: // JP NN
                value= active.read(value) | active.read(value + 1 & 0xFFFF) << 8;
                result= 40 << 4;
                break;
            case 0xC4: // CALL NZ,NN
                temp= fetchWord();
                if ((portALow & 0x40) == 0x40)
                    result=44 << 4;
                else {
                    pushProgramCounter();
                    value= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xC5: // PUSH BC
                pushWord(portBLow, portBHigh);
                result= 44 << 4;
                break;        
            case 0xC6: // ADD A,N
                addAccumulator(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xC7: // RST 0
                pushProgramCounter();
                value= 0;           
                result= 44 << 4;
                break;        
            case 0xC8: // RET Z
                if ((portALow & 0x40) == 0) 
                    result=20 << 4;
                else{             
                    value= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xC9: // RET
                value= popWord();
                result= 44 << 4;
                break;
            case 0xCA: // JP Z,NN
                temp= fetchWord();
                if ((portALow & 0x40) == 0x40)
                    value= temp;       
                result= 40 << 4;
                break;        
            case 0xCB: // undocumented NOP
                break;        
            case 0xCC: // CALL Z,NN
                temp= fetchWord();
                if ((portALow & 0x40) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xCD: // CALL NN
                temp= fetchWord();
                pushProgramCounter();
                value= temp;
                result= 68 << 4;
                break;        
            case 0xCE: // ADC A,N
                addWithCarry(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xCF: // RST 8
                pushProgramCounter();
                value= 8;           
                result= 44 << 4;
                break;
            case 0xD0: // RET NC
                if ((portALow & 1) == 1) 
                    result=20 << 4;
                else{            
                    value= popWord();
                    result= 44 << 4;
                } 
                break;
            case 0xD1: // POP DE
                portCLow= popByte();
                portCHigh= popByte();                
                result= 40 << 4;
                break;        
            case 0xD2: // JP NC,NN
                temp= fetchWord();
                if ((portALow & 1) == 0)
                    value= temp;
                result= 40 << 4;
                break;
            case 0xD3: // OUT N,A
                activeStream.write2(fetchByte(), portAHigh);
                result= 40 << 4;
                break;
            case 0xD4: // CALL NC,NN
                temp= fetchWord();
                if ((portALow & 1) == 1)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xD5: // PUSH DE
                pushWord(portCLow, portCHigh);
                result= 44 << 4;
                break;        
            case 0xD6: // SUB A,N
                subtractAccumulator(fetchByte()); 
                result= 28 << 4;
                break;        
            case 0xD7: // RST 16
                pushProgramCounter();
                value= 16;           
                result= 44 << 4;
                break;        
            case 0xD8: // RET CY
                if ((portALow & 1) == 0) 
                    result=20 << 4;
                else{         
                    value= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xD9: // undocumented NOP
                break;        
            case 0xDA: // JP CY,NN
                temp= fetchWord();
                if ((portALow & 1) == 1)
                    value= temp;         
                result= 40 << 4;
                break;        
            case 0xDB: // IN A,N
                portAHigh= activeStream.read(fetchByte());
                result= 40 << 4;
                break;        
            case 0xDC: // CALL CC,NN
                temp= fetchWord();
                if ((portALow & 1) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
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
                value= 24;           
                result= 44 << 4;
                break;        
            case 0xE0: // RET PO
                if ((portALow & 4) == 4) 
                    result=20 << 4;
                else{          
                    value= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xE1: // POP HL
                portDLow= popByte();
                portDHigh= popByte();                
                result= 40 << 4;
                break;        
            case 0xE2: // JP PO,NN
                temp= fetchWord();
                if ((portALow & 4) == 0)
                    value= temp;
                result= 40 << 4;
                break;
            case 0xE3: // EX (SP),HL
                temp= (extra + 1) & 0xFFFF;
                int p2= active.read(extra);
                active.write3(extra,portDLow);
                portDLow=p2;
                p2= active.read(temp);
                active.write3(temp,portDHigh);
                portDHigh= p2;
                result= 68 << 4;
                break;        
            case 0xE4: // CALL PO,NN
                temp= fetchWord();
                if ((portALow & 4) == 4)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xE5: // PUSH HL
                pushWord(portDLow, portDHigh);
                result= 44 << 4;
                break;        
            case 0xE6: // AND A,N
                andAccumulator(portAHigh &=fetchByte());
                result= 28 << 4;
                break;        
            case 0xE7: // RST 32
                pushProgramCounter();
                value= 32;           
                result= 44 << 4;
                break;        
            case 0xE8: // RET PE
                if ((portALow & 4) == 0) 
                    result=20 << 4;
                else {           
                    value= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xE9: // JP HL
                value=  this.portDHigh << 8 | this.portDLow;
                result= 20 << 4;
                break;        
            case 0xEA: // JP PE,NN
                temp= fetchWord();
                if ((portALow & 4) == 4)
                    value= temp;
                result= 40 << 4;
                break;        
            case 0xEB: // EX DE,HL
                temp= portCHigh;
                portCHigh= portDHigh;
                portDHigh= temp;                
                temp= portCLow;
                portCLow= portDLow;
                portDLow= temp;                
                break;        
            case 0xEC: // CALL PE,NN
                temp= fetchWord();
                if ((portALow & 4) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xED: // undocumented NOP
                break;       
            case 0xEE: // XOR A,N
                orAccumulator(portAHigh ^=fetchByte());
                result= 28 << 4;
                break;        
            case 0xEF: // RST 40
                pushProgramCounter();
                value= 40;           
                result= 44 << 4;
                break;        
            case 0xF0: // RET P
                if ((portALow & 0x80) == 0x80) 
                    result=20 << 4;
                else {           
                    value= popWord();
                    result= 44 << 4;
                } 
                break;
            case 0xF1: // POP A,Flags
                portALow= popByte() | 0x0A;
                portAHigh= popByte();                
                result= 40 << 4;
                break;
            case 0xF2: // JP P,NN
                temp= fetchWord();
                if ((portALow & 0x80) == 0)
                    value= temp;
                result= 40 << 4;
                break;
            case 0xF3: // DI
                state=0;
                pending=false;
                break;
            case 0xF4: // CALL P,NN
                temp= fetchWord();
                if ((portALow & 0x80) == 0x80)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
                    result= 68 << 4;
                }
                break;        
            case 0xF5: // PUSH A,Flags
                pushWord(portALow, portAHigh);
                result= 44 << 4;
                break;        
            case 0xF6: // OR A,N
                orAccumulator(portAHigh |=fetchByte());
                result= 28 << 4;
                break;        
            case 0xF7: // RST 48
                pushProgramCounter();
                value= 48;           
                result= 44 << 4;
                break;        
            case 0xF8: // RET M
                if ((portALow & 0x80) == 0) 
                    result=20 << 4;
                else{             
                    value= popWord();
                    result= 44 << 4;
                } 
                break;        
            case 0xF9: // LD SP,HL
                extra=  this.portDHigh << 8 | this.portDLow;
                break;        
            case 0xFA: // JP M,NN
                temp= fetchWord();
                if ((portALow & 0x80) == 0x80)
                    value= temp;
                result= 40 << 4;
                break;        
            case 0xFB: // EI
                state=8; 
                break;
            case 0xFC: // CALL M,NN
                temp= fetchWord();
                if ((portALow & 0x80) == 0)
                    result=44 << 4;
                else { // PUSH PC AND CALL
                    pushProgramCounter();
                    value= temp;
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
                value= 7 << 3;           
                result= 44 << 4;
                break;
        } // switch
        return result;
    }

    private int fetchByte(){
        int temp=value;
        value= (temp + 1) & 0xFFFF;
        return active.read(temp);    
    }

    private int fetchWord(){
        int temp=value;
        value= (temp + 2) & 0xFFFF;
        return         
            active.read(temp) | 
            (active.read((temp + 1) & 0xFFFF) << 8);
    }
    
    private int popByte(){
        int temp= extra;
        extra= (temp + 1) & 0xFFFF;
        return active.read(temp);
    }
    
    private int popWord(){
        int temp= extra;
        extra= (temp + 2) & 0xFFFF;
        return 
            active.read(temp) | 
            active.read((temp + 1) & 65535) << 8;
    }
    
    private void pushWord(int data, int data2){
        int temp= (extra - 1) & 0xFFFF;
        active.write3(temp, data2);
        active.write3(extra= (extra - 2) & 0xFFFF, data);
    }    
    
    private void pushProgramCounter(){
        int temp= (extra - 1) & 0xFFFF;
        active.write3(temp, value >>> 8);
        active.write3(extra= (extra - 2) & 0xFFFF, value & 0xFF);
    }
    
    private int increment(int argument){
        int temp= incFlags[argument];
        portALow= portALow & 0x01 | temp & 0xFE;
        return temp >>> 8;
    }
    
    private int decrement(int argument){
        int temp= decFlags[argument];
        portALow= portALow & 0x01 | temp & 0xFE;
        return temp >>> 8;
    }    
    
    private void addAccumulator(int operand){
        int temp= addTable[operand][portAHigh];
        portALow= temp & 0xFF;
        portAHigh= temp >>> 8;
    }

    private void addWithCarry(int operand){
        int temp= addFlags[portALow & 1][operand][portAHigh];
        portALow= temp & 0xFF;
        portAHigh= temp >>> 8;
    }
    
    private void subtractAccumulator(int operand){
        int temp= subTable[operand][portAHigh];
        portALow= temp & 0xFF;
        portAHigh= temp >>> 8;
    }

    private void subtractWithBorrow(int operand){
        int temp= subFlags[portALow & 1][operand][portAHigh];
        portALow= temp & 0xFF;
        portAHigh= temp >>> 8;
    }

    private void compareAccumulator(int operand){
        portALow= subTable[operand][portAHigh] & 0xFF; // Results are dropped
    }
    
    private void addToHl(int operand){
        int temp=(this.portDHigh << 8 | this.portDLow) + operand;
        portALow= (portALow & 0xDE) | temp >>> 16;
        portDHigh= temp >>> 8 & 0xFF;
        portDLow= 0xFF & temp;
        active.endBatch();
    }
    
    private void orAccumulator(int operand){
        portALow= portALow & 0x30 | szpFlags[operand];
    }
    
    private void andAccumulator(int operand){
        portALow= portALow & 0x30 | andFlags[operand];
    }
  
    @Override
    public final int getCpuType(){
        return 1;
    }

    @Override    
    public final int lookup(String text, int alternatives){
        int voice;
        if (text.startsWith("IM:0"))
            voice = 0;
        else if (text.startsWith("M1"))
            voice = 2;
        else if (text.startsWith("MR"))
            voice = 3;
        else if (text.startsWith("MW"))
            voice = 4;
        else if (text.startsWith("PC"))
            voice = 5;
        else if (text.startsWith("IN"))
            voice = 6;
        else if (text.startsWith("OT"))
            voice = 7;  
        else
            return -1;
        
        if (alternatives==-1 && voice!=0) 
            return -1;
        
        return voice;
    }    
       
    @Override
    public final int getCount(){
        // hand the registers to the disassembler before each instruction
        if (useDecoder){
            decoder.startInstruction(state==8,pending?0:-1);

            decoder.regValues[0]= value;
            decoder.regValues[1]= extra;
            decoder.regValues[2]= portAHigh;
            decoder.regValues[3]= portALow;
            decoder.regValues[4]= portBHigh;
            decoder.regValues[5]= portBLow;
            decoder.regValues[6]= portCHigh;
            decoder.regValues[7]= portCLow;
            decoder.regValues[8]= portDHigh;
            decoder.regValues[9]= portDLow;
        }

        int result=        stepInstruction();
        return result;
    }

    @Override
    public final int combine(int labelIndex, int Hz){
        if (labelIndex==10)
            Hz|=0x0A;
        return super.combine(labelIndex,Hz);
    }
}
