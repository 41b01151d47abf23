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
    
    private static final int[] flagTable;
    private static final int[] logicFlagTable;
    private static final int[][][] adcTable = new int[2][256][256];
    private static final int[][][] sbcTable = new int[2][256][256];
    
    private static final int[][] addTable = adcTable[0];
    private static final int[][] subTable = sbcTable[0];
    private static final int[] incTable = addTable[1];
    private static final int[] decTable = subTable[1];
    static {
       flagTable = new int[256];
       logicFlagTable = new int[256];
       int par;
       
       for (int b = 0; b < 256; b++) {
          par = 1;
          for (int i = 0; i < 8; i++)
              par ^= b >>> i;
          flagTable[b] = (b & 0x80) | ((par & 1) << 2) | 2;
          logicFlagTable[b] = flagTable[b] | 0x10;
       }
       flagTable[0] |= 0x40;
       logicFlagTable[0] |= 0x40;
       
       for (int b = 0; b < 256; b++) {
          for (int a = 0; a < 256; a++) {
             int b21 = (byte) a + (byte) b;
             int a21 = a + b;
             // overflow is taken from the result without carry in both tables
             int overflow = ((a & b | a & a21 | b & a21) & 0x80) >>> 2;
             
             adcTable[0][b][a] =
                 ((a21 & 0xFF) << 8) | (a21 >>> 8) | ((a21 & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[a21 & 0xFF] & 0x04) | (a21 & 0x80) |
                 overflow |
                 (((b21 >>> 6) ^ (b21 >>> 7)) & 0x02) |
                 ((a21 & 0x0F) < (a & 0x0F) ? 0x10 : 0);
             a21++;
             b21++;
             adcTable[1][b][a] =
                 ((a21 & 0xFF) << 8) | (a21 >>> 8) | ((a21 & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[a21 & 0xFF] & 0x04) | (a21 & 0x80) |
                 overflow |
                 (((b21 >>> 6) ^ (b21 >>> 7)) & 0x02) |
                   (((a21 & 0x0F) - (a & 0x0F)) <= 0 ? 0x10 : 0);

             a21 = a - b;
             b21 = (byte) a - (byte) b;
             overflow = ((a & (b ^ 0xFF) | a & a21 | (b ^ 0xFF) & a21) & 0x80) >>> 2;
             sbcTable[0][b][a] =
                 ((a21 & 0xFF) << 8) | ((a21 & 0x100) >>> 8) 
                 | ((a21 & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[a21 & 0xFF] & 0x04) | (a21 & 0x80) |
                 overflow |
                 (((b21 >>> 6) ^ (b21 >>> 7)) & 0x02) |
                 ((a21 & 0x0F) > (a & 0x0F) ? 0x10 : 0);
             a21--;
             b21--;
             sbcTable[1][b][a] =
                 ((a21 & 0xFF) << 8) | ((a21 & 0x100) >>> 8) | ((a21 & 0xFF) == 0 ? 0x40 : 0) |
                 (flagTable[a21 & 0xFF] & 0x04) | (a21 & 0x80) |
                 overflow |
                 (((b21 >>> 6) ^ (b21 >>> 7)) & 0x02) |
                   (((a & 0x0F) - (a21&0x0F)) <= 0 ? 0x10 : 0);
          }
       }

    }
    
    private EmulatorControl ioPort;
    /**
     * Interrupt enable bit as reported by RIM.
     */
    private int pendingIntBits;
    
    /**
     * This constructor initialises the processor.
     * @param timer the position and trace stream
     * @param mainStream the main stream adapter
     * @param ioStream the IO stream adapter
     * @param ioPort the object supplying the IO signals
     */
    public Z80Cpu2 (T88Listener timer, AbstractChannel mainStream, PortAccess ioStream,
            EmulatorControl ioPort) {
        this(timer, mainStream, ioStream, ioPort, (byte) 0);
    }
    
    private Z80Cpu2 (T88Listener timer, AbstractChannel mainStream, PortAccess ioStream,
            EmulatorControl ioPort,byte t) {
        AppUtil.logEntry("CPU", "uCOM-85");
        this.timer = timer;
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
        value = 0;
        portALow &= 0xF7;
        state=0;
        pendingIntBits = 0;
        pending = false;
        ready = false;
    }


    public final int stepInstruction () {
        int a;
        int b;
        int c;
        
        if (pending) {
            // Interrupt pending: handle it
            if(ready) {
                value = (value+1) & 0xFFFF;
                ready=false;
            }

            active.beginBatch();
     
            a = timer.getPosition(); // high byte selects the interrupt vector
            state = 0; pending = false;
            switch (a >>> 8) {
               case 0x04:
                  pushPc();
                  value = 0x24;
                  break;

               case 0x03:
                  pushPc();
                  value = 0x2C;
                  break;

               case 0x02:
                  pushPc();
                  value = 0x34;
                  break;

               case 0x01:
                  pushPc();
                  value = 0x3C;
                  break;

               case 0x00:
                  pushPc();
                  value = a & 0x38;
                  break;
            }
            b = 12;
            return b << 6;
            
        } else {
           // No interrupt: execute the next instruction
           pending = timer.checkBreak(state != 8);
           a = value;
           value = (value + 1) & 0xFFFF;
           switch (active.readRaw(a)) {

              /*-- No Operation ---------------------------------------*/
              default:
              case 0x00: //NOP
                 b = 0x04;
                 break;

              case 0x01: // LD BC,nn
                 portBLow=fetchByte();
                 portBHigh=fetchByte();
                 b = 0x0A;
                 break;

              case 0x02: // LD (BC),A
                 active.write3((portBHigh << 8) | portBLow, portAHigh);
                 b = 0x07;
                 break;

              case 0x03: // INC BC
                 c = (((portBHigh << 8) | portBLow) + 1) & 0xffff;
                 portBHigh = c >>> 8;
                 portBLow = c & 0xff;
                 portALow &= 0xD7;
                 portALow |= c == 0 ? 0x20 : 0;
                 b = 0x06;
                 break;

              case 0x04: //INC B
                 portBHigh = inc8(portBHigh);
                 b = 0x4;
                 break;
              
              case 0x05: // DEC B
                 portBHigh = dec8(portBHigh);
                 b = 0x4;
                 break;

              case 0x06: // LD B,n
                 portBHigh = fetchByte();
                 b = 0x7;
                 break;

              case 0x07: // RLCA
                 c = portAHigh >>> 7;
                 portAHigh = ((portAHigh << 1) | c) & 0xFF;
                 portALow &= 0xF6;
                 portALow |= c;
                 b = 0x04;
                 break;
                 
                 
              case 0x08: // DSUB: HL = HL - BC
                 c = ((portDHigh << 8) | portDLow) - ((portBHigh << 8) | portBLow);
                 portDHigh = (c >>> 8) & 0xFF;
                 portDLow = c & 0xFF;
                 portALow = (c < 0 ? 0xA0 : 0) | (c == 0 ? 0x40 : 0);
                 b=0x0A;
                 break;

              case 0x09: // ADD HL,BC
                 addHl((portBHigh << 8) | portBLow);
                 b = 0x0A;
                 break;

              case 0x0A: // LD A,(BC)    
                 portAHigh = active.read((portBHigh << 8) | portBLow);
                 b = 0x7;
                 break;

              case 0x0B: // DEC BC 
                 c = (((portBHigh << 8) | portBLow) - 1) & 0xffff;
                 portBHigh = c >>> 8;
                 portBLow = c & 0xff;
                 portALow &= 0xD7;
                 portALow |= c == 0xFFFF ? 0x20 : 0;
                 b=0x6;
                 break;
                 
              case 0x0C: //INC C 
                 portBLow = inc8(portBLow);
                 b = 0x4;
                 break;
              
              case 0x0D: // DEC C
                 portBLow = dec8(portBLow);
                 b = 0x4;
                 break;
                 
              case 0x0E: // LD C,n
                 portBLow = fetchByte();
                 b = 0x7;
                 break;

              case 0x0F: // RRCA
                 c = portAHigh & 0x01;
                 portAHigh = (portAHigh >>> 1) | (c << 7);
                 portALow &= 0xF6;
                 portALow |= c;
                 b=0x4;
                 break;

              case 0x10: // ARHL: arithmetic shift right of HL
                 c = (portDHigh << 8) | portDLow;
                 portALow = (portALow & 0xFE) | (c & 0x01);
                 c = (c & 0x8000) | (c >>> 1);
                 portDHigh = c >>> 8;
                 portDLow = c & 0xFF;
                 b=0x07;
                 break;

              case 0x11: // LD DE,NN
                 portCLow = fetchByte();
                 portCHigh = fetchByte();
                 b = 0x0A;
                 break;

              case 0x12: // LD (DE),A
                 active.write3((portCHigh << 8) | portCLow, portAHigh);
                 b = 0x07;
                 break;

              case 0x13: // INC DE
                 c = (((portCHigh << 8) | portCLow) + 1)&0xffff;
                 portCHigh = c >>> 8;
                 portCLow = c & 0xFF;
                 portALow &= 0xD7;
                 portALow |= c == 0 ? 0x20 : 0;
                 b=0x06;
                 break;

              case 0x14: //INC D
                 portCHigh = inc8(portCHigh);
                 b = 0x4;
                 break;
              
              case 0x15: // DEC D
                 portCHigh = dec8(portCHigh);
                 b = 0x4;
                 break;
                 
              case 0x16: // LD D,n
                 portCHigh = fetchByte();
                 b = 0x7;
                 break;

              case 0x17: // RLA
                 c = portAHigh >>> 7;
                 portAHigh = ((portAHigh << 1) | (portALow & 0x01)) & 0xFF;
                 portALow &= 0xF6;
                 portALow |= c;
                 b = 0x04;
                 break;


              case 0x18: // RDEL: rotate DE left through carry
                 c = (((portCHigh << 8) | portCLow) << 1) | (portALow & 0x01);
                 portALow = (portALow & 0xFE) | (portCHigh >>> 7);
                 portCHigh = (c >>> 8) & 0xFF;
                 portCLow = c & 0xFF;
                 b = 0x0A;
                 break;

              case 0x19: // ADD HL,DE    
                 addHl((portCHigh << 8) | portCLow);
                 b = 0x0A;
                 break;

              case 0x1A: // LD A,(DE) 
                 portAHigh = active.read((portCHigh << 8) | portCLow);
                 b = 0x7;
                 break;

              case 0x1B: // DEC DE
                 c=(((portCHigh << 8) | portCLow) - 1) & 0xffff;
                 portCHigh = c >>> 8;
                 portCLow = c & 0xff;
                 portALow &= 0xD7;
                 portALow |= c == 0xFFFF ? 0x20 : 0;
                 b = 0x06;
                 break;

              case 0x1C: // INC E
                 portCLow = inc8(portCLow);
                 b = 0x4;
                 break;
              
              case 0x1D: // DEC E
                 portCLow = dec8(portCLow);
                 b = 0x4;
                 break;
              
              case 0x1E: // LD E,n
                 portCLow = fetchByte();
                 b = 0x07;
                 break;
                 
              case 0x1F: // RRA
                 c = portAHigh & 0x01;
                 portAHigh = (portAHigh >>> 1) | ((portALow & 0x01) << 7);
                 portALow &= 0xF6;
                 portALow |= c;
                 b = 0x04;
                 break;

              case 0x20: // RIM
                 portAHigh=((ioPort.read())&0x80)|pendingIntBits|timer.getMask();
                 b = 0x4;
                 break;

              case 0x21: // LD HL,NN
                 portDLow = fetchByte();
                 portDHigh = fetchByte();
                 b = 0x0A;
                 break;

              case 0x22: // LD (NN), HL
                 b = fetchWord();
                 active.write3(b, portDLow); 
                 active.write3((b+1) & 0xFFFF, portDHigh); 
                 b = 0x10;
                 break;

              case 0x23: // INC HL
                 c = (((portDHigh << 8) | portDLow) + 1)&0xffff;
                 portDHigh = c >>> 8;
                 portDLow = c & 0xFF;
                 portALow &= 0xD7;
                 portALow |= c == 0 ? 0x20 : 0;
                 b=0x6;
                 break;

              case 0x24: // INC H
                 portDHigh = inc8(portDHigh);
                 b = 0x4;
                 break;
              
              case 0x25: // DEC H
                 portDHigh = dec8(portDHigh);
                 b = 0x4;
                 break;

              case 0x26: // LD H,n
                 portDHigh = fetchByte();
                 b = 0x07;
                 break;

              case 0x27: // DAA
                 portALow &= 0x31;
                 if ((portAHigh & 0xF) > 9 || (portALow & 0x10) == 0x10)
                    portAHigh += 0x06;
                 if (portAHigh > 0x9F || (portALow & 0x01) == 0x01) {
                    portALow |= 0x01;
                    portAHigh = (portAHigh + 0x60) & 0xFF;
                 }
                 portALow |= flagTable[portAHigh];
                 b = 0x4;
                 break;

              case 0x28: // LDHI: DE = HL + n
                 b = fetchByte();
                 c = ((portDHigh << 8) | portDLow) + b;
                 portCHigh = (c >>> 8) & 0xFF;
                 portCLow = c & 0xFF;
                 b = 0x0A;
                 break;
                 

              case 0x29: // ADD HL,HL    
                 addHl((portDHigh << 8) | portDLow);
                 b = 0x0A;
                 break;

              case 0x2A: // LD HL,(NN)
                 b = fetchWord();
                 portDLow = active.read(b);
                 portDHigh = active.read((b+1) & 0xFFFF);
                 b = 0x10;
                 break;

              case 0x2B: // DEC HL
                 c = (((portDHigh << 8) | portDLow) - 1)&0xffff;
                 portDHigh = c >>> 8;
                 portDLow = c & 0xFF;
                 portALow &= 0xD7;
                 portALow |= c == 0xFFFF ? 0x20 : 0;
                 b = 0x06;
                 break;
                 
              case 0x2C: // INC L
                 portDLow = inc8(portDLow);
                 b = 0x4;
                 break;
              
              case 0x2D: // DEC L
                 portDLow = dec8(portDLow);
                 b = 0x4;
                 break;
                 
              case 0x2E: // LD L,n
                 portDLow = fetchByte();
                 b = 0x07;
                 break;

              case 0x2F: // CPL
                 portAHigh ^= 0xFF;
                 b = 0x04;
                 break;
                 
              
              case 0x30: // SIM
                 if ((portAHigh & 0x40) == 0x40)
                    ioPort.write(portAHigh&0x80);
                 timer.setMask(portAHigh);
                 b = 0x4;
                 break;
                 
                 
              case 0x31: // LD SP,NN
                 extra = fetchWord();
                 b=0x0A;
                 break;

              case 0x32: // LD (NN), A
                 b = fetchWord();
                 active.write3(b, portAHigh); 
                 b = 0x0D;
                 break;

              case 0x33: // INC SP
                 extra = (extra + 1)&0xffff;
                 portALow &= 0xD7;
                 portALow |= extra == 0 ? 0x20 : 0;
                 b=0x6;
                 break;

              case 0x34: //INC (HL)
                 c = (portDHigh << 8) | portDLow;
                 b = active.read(c);
                 active.write3(c, inc8(b));
                 b = 0x0A;
                 break;
                 
              case 0x35: // DEC (HL)
                 c = (portDHigh << 8) | portDLow;
                 b = active.read(c);
                 active.write3(c, dec8(b));
                 b = 0x0A;
                 break;

              case 0x36: // LD (HL),n
                 active.write3((portDHigh << 8) | portDLow, fetchByte());
                 b = 0x0A;
                 break;


              case 0x37: // SC
                 portALow |= 0x01;
                 b = 0x04;
                 break;

              case 0x38: // LDSI: DE = SP + n
                 b = fetchByte();
                 c = extra + b;
                 portCHigh = (c >>> 8) & 0xFF;
                 portCLow = c & 0xFF;
                 b=0x0A;
                 break;
                 

              case 0x39: // ADD HL,SP    
                 addHl(extra);
                 b = 0x0A;
                 break;

              case 0x3A: // LD A,(NN)
                 b = fetchWord();
                 portAHigh = active.read(b);
                 b = 0x0D;
                 break;

              case 0x3B: // DEC SP
                 extra = (extra - 1) & 0xffff;
                 portALow &= 0xD7;
                 portALow |= extra == 0xFFFF ? 0x20 : 0;
                 b = 0x06;
                 break;
                 
              case 0x3C: //INC A
                 portAHigh = inc8(portAHigh);
                 b = 0x4;
                 break;

              case 0x3D: // DEC A
                 portAHigh = dec8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0x3E: // LD A,n
                 portAHigh = fetchByte();
                 b = 0x07;
                 break;

              case 0x3F: // CC
                 portALow ^= 0x01;
                 b = 0x04;
                 break;

              case 0x40: // LD B,B
                 b = 0x4;
                 break;

              case 0x41: // LD B,C
                 portBHigh = portBLow;
                 b = 0x4;
                 break;

              case 0x42: // LD B,D
                 portBHigh = portCHigh;
                 b = 0x4;
                 break;

              case 0x43: // LD B,E
                 portBHigh = portCLow;
                 b = 0x4;
                 break;

              case 0x44: // LD B,H
                 portBHigh = portDHigh;
                 b = 0x4;
                 break;

              case 0x45: // LD B,L
                 portBHigh = portDLow;
                 b = 0x4;
                 break;

              case 0x46: // LD B,(HL)
                 portBHigh = active.read((portDHigh << 8) | portDLow);
                 b = 0x7;
                 break;

              case 0x47: // LD B,A
                 portBHigh = portAHigh;
                 b = 0x4;
                 break;

              case 0x48: // LD C,B
                 portBLow = portBHigh;
                 b = 0x4;
                 break;

              case 0x49: // LD C,C
                 b = 0x4;
                 break;

              case 0x4A: // LD C,D
                 portBLow = portCHigh;
                 b = 0x4;
                 break;

              case 0x4B: //  LD C,E
                 portBLow = portCLow;
                 b = 0x4;
                 break;

              case 0x4C: // LD C,H
                 portBLow = portDHigh;
                 b=4;
                 break;

              case 0x4D: // LD C,L
                 portBLow = portDLow;
                 b = 0x4;
                 break;

              case 0x4E: // LD C,(HL)
                 portBLow =  active.read((portDHigh << 8) | portDLow);
                 b = 0x7;
                 break;

              case 0x4F: // LD C,A
                 portBLow = portAHigh;
                 b = 0x4;
                 break;

              case 0x50: // LD D,B
                 portCHigh = portBHigh;
                 b = 0x4;
                 break;


              case 0x51: // LD D,C
                 portCHigh = portBLow;
                 b = 0x4;
                 break;
              
              case 0x52: // LD D,D
                 b=4;
                 break;

              case 0x53: // LD D,E
                 portCHigh = portCLow;
                 b = 0x4;
                 break;

              case 0x54: // LD D,H
                 portCHigh = portDHigh;
                 b=4;
                 break;

              case 0x55: // LD D,L
                 portCHigh = portDLow;
                 b = 0x4;
                 break;

              case 0x56: // LD D,(HL)
                 portCHigh =  active.read((portDHigh << 8) | portDLow);
                 b = 0x7;
                 break;

              case 0x57: // LD D,A
                 portCHigh = portAHigh;
                 b = 0x4;
                 break;

              case 0x58: //LD E,B
                 portCLow = portBHigh;
                 b=4;
                 break; 

              case 0x59: //LD E,C
                 portCLow = portBLow;
                 b=4;
                 break;


              case 0x5A: //LD E,D
                 portCLow = portCHigh;
                 b=4;
                 break;
                 
              case 0x5B: //LD E,E
                 b=4;
                 break;

              case 0x5C: //LD E,H
                 portCLow= portDHigh;
                 b=4;
                 break;

              case 0x5D: // LD E,L
                 portCLow = portDLow;
                 b = 0x4;
                 break;

              case 0x5E: // LD E,(HL)
                 portCLow = active.read((portDHigh << 8) | portDLow);
                 b = 0x7;
                 break;


              case 0x5F: // LD E,A
                 portCLow = portAHigh;
                 b = 0x4;
                 break;


              case 0x60: // LD H,B
                 portDHigh = portBHigh;
                 b = 0x4;
                 break;


              case 0x61: // LD H,C
                 portDHigh = portBLow;
                 b = 0x4;
                 break;

              case 0x62: // LD H,D
                 portDHigh = portCHigh;
                 b=4;
                 break;

              case 0x63: // LD H,E
                 portDHigh = portCLow;
                 b = 0x4;
                 break;

              case 0x64: // LD H,H
                 b=4;
                 break;

              case 0x65: // LD H,L
                 portDHigh = portDLow;
                 b = 0x4;
                 break;

              case 0x66: // LD H,(HL)
                 portDHigh =  active.read((portDHigh << 8) | portDLow);
                 b = 0x7;
                 break;

              case 0x67: // LD H,A
                 portDHigh = portAHigh;
                 b = 0x4;
                 break;

              case 0x68: // LD L,B
                 portDLow = portBHigh;
                 b = 0x4;
                 break;

              case 0x69: // LD L,C
                 portDLow = portBLow;
                 b = 0x4;
                 break;

              case 0x6A: // LD L,D
                 portDLow = portCHigh;
                 b=4;
                 break;

              case 0x6B: // LD L,E
                 portDLow = portCLow;
                 b = 0x4;
                 break;

              case 0x6C: // LD L,H
                 portDLow = portDHigh;
                 b=4;
                 break;

              case 0x6D: // LD L,L
                 b= 0x4;
                 break;

              case 0x6E: // LD L,(HL)
                 portDLow = active.read((portDHigh << 8) | portDLow);
                 b = 0x7;
                 break;

              case 0x6F: // LD L,A
                 portDLow = portAHigh;
                 b = 0x4;
                 break;

              case 0x70: // LD (HL), B
                 active.write3((portDHigh << 8) | portDLow, portBHigh);
                 b = 7;
                 break;

              case 0x71: // LD (HL), C
                 active.write3((portDHigh << 8) | portDLow, portBLow);
                 b = 7;
                 break;

              case 0x72: // LD (HL), D
                 active.write3((portDHigh << 8) | portDLow, portCHigh);
                 b = 7;
                 break;

              case 0x73: // LD (HL), E
                 active.write3((portDHigh << 8) | portDLow, portCLow);
                 b = 7;
                 break;

              case 0x74: // LD (HL), H
                 active.write3((portDHigh << 8) | portDLow, portDHigh);
                 b = 7;
                 break;

              case 0x75: // LD (HL), L
                 active.write3((portDHigh << 8) | portDLow, portDLow);
                 b = 7;
                 break;

              case 0x76: // HLT
                 ready=true;
                 value=(value-1)&0xffff;
                 b=5;
                 break;
               
              case 0x77: // LD (HL), A
                 active.write3(((portDHigh << 8) | portDLow), portAHigh);
                 b=7;
                 break;

              case 0x78: // LD A,B
                 portAHigh = portBHigh;
                 b = 0x4;
                 break;

              case 0x79: // LD A,C
                 portAHigh = portBLow;
                 b = 0x4;
                 break;

              case 0x7A: // LD A,D
                 portAHigh = portCHigh;
                 b = 0x4;
                 break;

              case 0x7B: // LD A,E
                 portAHigh = portCLow;
                 b = 0x4;
                 break;

              case 0x7C: // LD A,H
                 portAHigh = portDHigh;
                 b = 0x4;
                 break;

              case 0x7D: // LD A,L
                 portAHigh = portDLow;
                 b = 0x4;
                 break;

              case 0x7E: // LD A,(HL)
                 portAHigh = active.read((portDHigh << 8) | portDLow);
                 b = 0x07;
                 break;

              case 0x7F: // LD A, A
                 b = 0x4;
                 break;


              case 0x80: // ADD B
                 add8(portBHigh);
                 b = 0x4;
                 break;

              case 0x81: // ADD C
                 add8(portBLow);
                 b = 0x4;
                 break;

              case 0x82: // ADD D
                 add8(portCHigh);
                 b = 0x4;
                 break;

              case 0x83: // ADD E
                 add8(portCLow);
                 b = 0x4;
                 break;
                 
              case 0x84: // ADD H
                 add8(portDHigh);
                 b = 0x4;
                 break;

              case 0x85: // ADD L
                 add8(portDLow);
                 b = 0x4;
                 break;

              case 0x86: // ADD (HL)
                 add8(active.read((portDHigh << 8) | portDLow));
                 b = 0x07;
                 break;
                 
              case 0x87: // ADD A
                 add8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0x88: // ADDC B
                 adc8(portBHigh);
                 b = 0x4;
                 break;

              case 0x89://ADDC C
                 adc8(portBLow);
                 b = 0x4;
                 break;

              case 0x8A: // ADDC D
                 adc8(portCHigh);
                 b = 0x4;
                 break;

              case 0x8B: // ADDC E
                 adc8(portCLow);
                 b = 0x4;
                 break;
                 
              case 0x8C: // ADDC H
                 adc8(portDHigh);
                 b = 0x4;
                 break;

              case 0x8D: // ADDC L
                 adc8(portDLow);
                 b = 0x4;
                 break;

              case 0x8E: // ADDC (HL)
                 adc8(active.read((portDHigh << 8) | portDLow));
                 b = 0x07;
                 break;
                 
              case 0x8F: // ADDC A
                 adc8(portAHigh);
                 b = 0x4;
                 break;

              case 0x90: // SUB B
                 sub8(portBHigh);
                 b = 0x4;
                 break;

              case 0x91: // SUB C
                 sub8(portBLow);                 
                 b = 0x4;
                 break;

              case 0x92: // SUB D
                 sub8(portCHigh);
                 b = 0x4;
                 break;

              case 0x93: // SUB E
                 sub8(portCLow);
                 b = 0x4;
                 break;

              case 0x94: // SUB H
                 sub8(portDHigh);
                 b = 0x4;
                 break;

              case 0x95: // SUB L
                 sub8(portDLow);
                 b = 0x4;
                 break;

              case 0x96: // SUB (HL)
                 sub8(active.read((portDHigh << 8) | portDLow));
                 b = 0x07;
                 break;

              case 0x97: // SUB A
                 sub8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0x98: // SUBB B
                 sbc8(portBHigh);
                 b = 0x4;
                 break;

              case 0x99: // SUBB C
                 sbc8(portBLow);                 
                 b = 0x4;
                 break;

              case 0x9A: // SUBB D
                 sbc8(portCHigh);
                 b = 0x4;
                 break;

              case 0x9B: // SUBB E
                 sbc8(portCLow);
                 b = 0x4;
                 break;

              case 0x9C: // SUBB H
                 sbc8(portDHigh);
                 b = 0x4;
                 break;

              case 0x9D: // SUBB L
                 sbc8(portDLow);
                 b = 0x4;
                 break;

              case 0x9E: // SUBB (HL)
                 sbc8(active.read((portDHigh << 8) | portDLow));
                 b = 0x07;
                 break;

              case 0x9F: // SUBB A
                 sbc8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0xA0: // AND A,B
                 portAHigh &= portBHigh;
                 and8(portAHigh);
                 b = 0x4;
                 break;

              case 0xA1: // AND A,C
                 portAHigh &= portBLow;
                 and8(portAHigh);
                 b = 0x4;
                 break;

              case 0xA2: // AND A,D
                 portAHigh &= portCHigh;
                 and8(portAHigh);
                 b = 0x4;
                 break;

              case 0xA3: // AND A,E
                 portAHigh &= portCLow;
                 and8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0xA4: // AND A,H
                 portAHigh &= portDHigh;
                 and8(portAHigh);
                 b = 0x4;
                 break;

              case 0xA5: // AND A,L
                 portAHigh &= portDLow;
                 and8(portAHigh);
                 b = 0x4;
                 break;

              case 0xA6: // AND A,(HL)
                 portAHigh &= active.read((portDHigh << 8) | portDLow);
                 and8(portAHigh);
                 b = 0x07;
                 break;

              case 0xA7: // AND
                 and8(portAHigh);
                 b = 0x4;
                 break;
                 
                 
              case 0xA8: // XOR A,B
                 portAHigh ^= portBHigh;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xA9: // XOR A,C
                 portAHigh ^= portBLow;
                 orXor8(portAHigh);                 
                 b = 0x4;
                 break;

              case 0xAA: // XOR A,D
                 portAHigh ^= portCHigh;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xAB: // XOR A,E
                 portAHigh ^= portCLow;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xAC: // XOR A,H
                 portAHigh ^= portDHigh;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xAD: // XOR A,L
                 portAHigh ^= portDLow;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xAE: // XOR A,(HL)
                 portAHigh ^= active.read((portDHigh << 8) | portDLow);
                 orXor8(portAHigh);
                 b = 0x07;
                 break;

              case 0xAF: // XOR A,A
                 portAHigh = 0;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0xB0: // OR A,B
                 portAHigh |= portBHigh;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xB1: // OR A,C
                 portAHigh |= portBLow;
                 orXor8(portAHigh);                 
                 b = 0x4;
                 break;

              case 0xB2: // OR A,D
                 portAHigh |= portCHigh;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xB3: // OR A,E
                 portAHigh |= portCLow;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xB4: // OR A,H
                 portAHigh |= portDHigh;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xB5: // OR A,L
                 portAHigh |= portDLow;
                 orXor8(portAHigh);
                 b = 0x4;
                 break;

              case 0xB6: // OR A,(HL)
                 portAHigh |= active.read((portDHigh << 8) | portDLow);
                 orXor8(portAHigh);
                 b = 0x07;
                 break;

              case 0xB7: // OR A
                 orXor8(portAHigh);
                 b = 0x4;
                 break;
                 

              case 0xB8: // CP B
                 cp8(portBHigh);
                 b = 0x4;
                 break;

              case 0xB9: // CP C
                 cp8(portBLow);
                 b = 0x4;
                 break;

              case 0xBA: // CP D
                 cp8(portCHigh);
                 b = 0x4;
                 break;

              case 0xBB: // CP E
                 cp8(portCLow);
                 b = 0x4;
                 break;

              case 0xBC: // CP H
                 cp8(portDHigh);
                 b = 0x4;
                 break;

              case 0xBD: // CP L
                 cp8(portDLow);
                 b = 0x4;
                 break;

              case 0xBE: // CP (HL)
                 cp8(active.read((portDHigh << 8) | portDLow));
                 b = 0x07;
                 break;

              case 0xBF: // CP A
                 cp8(portAHigh);
                 b = 0x4;
                 break;
                 
              case 0xC0: // RET NZ
                 if ((portALow & 0x40) != 0x40) {
                    value = popWord();
                    b=12;
                 } else
                    b=6;
                 break;

              case 0xC1: // POP BC
                 portBLow = popByte();
                 portBHigh = popByte();
                 b = 0x0A;
                 break;

              case 0xC2: // JMP NZ
                 b=jumpIf((portALow & 0x40) == 0x00);
                 break;

              case 0xC3: // *JMP
                 value = active.read((value) )
                    | (active.read((value + 1) & 0xFFFF ) << 8);
                 b = 0x0A;
                 break;

              case 0xC4: // CALL NZ
                 b = fetchWord();
                 if((portALow&0x40)!=0x40) {
                    pushPc();
                    value = b;
                    b=18;
                 } else {
                    b= 9;
                 }
                 break;

              case 0xC5: // PUSH
                 pushWord(portBLow, portBHigh);
                 b = 0xC;
                 break;

              case 0xC6: // ADD A,n
                 add8(fetchByte());
                 b = 0x07;
                 break;

              case 0xC7: // RST 0
                 pushPc(); 
                 value = 0; 
                 b = 12;
                 break;
                 

              case 0xC8: // RET EQ
                 if ((portALow & 0x40) != 0x00) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xC9: // RET
                 value = popWord();
                 b = 0x0A;
                 break;

              case 0xCA: // JMP EQ
                 b = jumpIf((portALow & 0x40) == 0x40);
                 break;
              

              case 0xCB: // RSTV
                 if ((portALow & 0x02)!=0x02) {b=6;break;}
                 pushPc(); 
                 value = 0x40;
                 b=12;
                 break;


              case 0xCC: // CALL EQ
                 b=fetchWord();
                 if((portALow&0x40)!=0x00) {
                    pushPc();
                    value = b;
                    b=18;
                 } else {
                    b= 9;
                 }
                 break;
                 

              case 0xCD: // CALL
                 b = fetchWord();
                 pushPc();
                 value = b;
                 b = 0x12;
                 break;
              
              case 0xCE: // ADDC A,n
                 adc8(fetchByte());
                 b = 0x07;
                 break;
                 
              case 0xCF: // RST 1
                 pushPc(); 
                 value = 0x08; 
                 b = 12;
                 break;
                 

              case 0xD0: // RET NC
                 if ((portALow & 0x01) != 0x01) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xD1: // POP DE
                 portCLow = popByte();
                 portCHigh = popByte();
                 b = 0x0A;
                 break;

              case 0xD2: // JMP NC
                 b = jumpIf((portALow & 0x01) == 0x00);
                 break;

              case 0xD3: // OUT n
                 activeStream.write2(fetchByte(), portAHigh);
                 b = 0x0A;
                 break;

              case 0xD4: // CALL NC
                 b=fetchWord();
                 if((portALow&0x01)!=0x01) {
                    pushPc();
                    value = b;
                    b=18;
                 } else {
                    b= 9;
                 }
                 break;

              case 0xD5: // PUSH DE
                 pushWord(portCLow, portCHigh);
                 b = 0xC;
                 break;

              case 0xD6: // SUB n
                 sub8(fetchByte());
                 b = 0x07;
                 break;
              
              case 0xD7: // RST 2
                 pushPc(); 
                 value = 0x10; 
                 b = 12;
                 break;

              case 0xD8: // RET CY
                 if ((portALow & 0x01) != 0x00) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xD9: // SHLX: (DE) = HL
                 b = (portCHigh << 8) | portCLow ;
                 active.write3(b,portDLow); 
                 active.write3((b+1) & 0xFFFF,portDHigh); 
                 b = 0x0A; 
                 break;

              case 0xDA: // JMP CY
                 b = jumpIf((portALow & 0x01) == 0x01);
                 break;

              case 0xDB: // IN n
                 portAHigh=activeStream.read(fetchByte());
                 b = 0x0A;
                 break;

              case 0xDC: // CALL CY
                 b = fetchWord();
                 if((portALow&0x01)!=0x00) {
                    pushPc();
                    value = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 }
                 break;

              case 0xDD: // JNK: jump if bit 0x20 clear
                 b = jumpIf((portALow & 0x20) == 0x00);
                 break;

              case 0xDE: // SUBB n
                 sbc8(fetchByte());
                 b = 0x07;
                 break;
                 
              case 0xDF: // RST 3
                 pushPc(); 
                 value = 0x18; 
                 b = 12;
                 break;
                 

              case 0xE0: // RET PO
                 if ((portALow & 0x04) != 0x04) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xE1: // POP HL
                 portDLow = popByte();
                 portDHigh = popByte();
                 b = 0x0A;
                 break;

              case 0xE2: // JMP PO
                 b = jumpIf((portALow & 0x04) == 0x00);
                 break;


              case 0xE3: // EXTS
                 a = extra+1 & 0xffff; 
                 b = active.read(extra); 
                 active.write3(extra, portDLow);
                 portDLow = b; 
                 b = active.read(a); 
                 active.write3(a, portDHigh);
                 portDHigh = b; 
                 b = 0x10; 
                 break;

              case 0xE4: // CALL PO
                 b = fetchWord();
                 if((portALow&0x04)!=0x04) {
                    pushPc();
                    value = b;
                    b= 0x12;
                 } else {
                    b = 0x09;
                 }
                 break;

              case 0xE5: // PUSH HL
                 pushWord(portDLow, portDHigh);
                 b = 0xC;
                 break;


              case 0xE6: // AND n
                 portAHigh &= fetchByte();
                 and8(portAHigh);
                 b = 0x07;
                 break;
                 
              case 0xE7: // RST 4
                 pushPc(); 
                 value = 0x20; 
                 b = 12;
                 break;
                 

              case 0xE8: // RET PE
                 if ((portALow & 0x04) != 0x00) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xE9: // JMP
                 value = (portDHigh << 8) | portDLow;
                 b = 0x6;
                 break;

              case 0xEA: // JMP PE
                 b = jumpIf((portALow & 0x04) == 0x04);
                 break;

              case 0xEB: // XCHG
                 b=portCHigh; portCHigh=portDHigh; portDHigh=b;
                 b=portCLow; portCLow=portDLow; portDLow=b;
                 b = 0x04;
                 break;
                 
              case 0xEC: // CALL PE
                 b = fetchWord();
                 if((portALow&0x04)!=0x00) {
                    pushPc();
                    value = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 }
                 break;
                 

              case 0xED: // LHLX: HL = (DE)
                 b = (portCHigh << 8) | portCLow ;
                 portDLow = active.read(b); 
                 portDHigh = active.read((b+1) & 0xFFFF); 
                 b = 0x0A; 
                 break;

              case 0xEE: // XOR n
                 portAHigh ^= fetchByte();
                 orXor8(portAHigh);
                 b = 0x07;
                 break;
                 
              case 0xEF: // RST 5
                 pushPc(); 
                 value = 0x28; 
                 b = 12;
                 break;
                 
              case 0xF0: // RET P
                 if ((portALow & 0x80)!=0x80) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xF1: // POP S.AC
                 portALow = popByte() & 0xF7;
                 portAHigh = popByte();
                 b = 0x0A;
                 break;

              case 0xF2: // JMP P
                 b = jumpIf((portALow & 0x80) == 0x00);
                 break;

              case 0xF3: // DI
                 state = 0;
                 pendingIntBits = 0;
                 pending = false;
                 b=0x04;
                 break;

              case 0xF4: // CALL P
                 b = fetchWord();
                 if((portALow&0x80)!=0x80) {
                    pushPc();
                    value = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 } 
                 break;
                 

              case 0xF5: // PUSH A,S
                 pushWord(portALow, portAHigh);
                 b = 0xC;
                 break;

              case 0xF6: // OR n
                 portAHigh |= fetchByte();
                 orXor8(portAHigh);
                 b = 0x07;
                 break;
                 
              case 0xF7: // RST 6
                 pushPc(); 
                 value = 0x30; 
                 b = 12;
                 break;
                 

              case 0xF8: // RET <0
                 if ((portALow & 0x80)!=0x00) {
                    value = popWord();
                    b = 12;
                 } else
                    b = 6;
                 break;

              case 0xF9: // LD SP,HL
                 extra = (portDHigh << 8) | portDLow ;
                 b = 0x6;
                 break;


              case 0xFA: // JMP M
                 b = jumpIf((portALow & 0x80) == 0x80);
                 break;

              case 0xFB: // EI
                 state = 8;
                 pendingIntBits = 8;
                 b = 0x04;
                 break;

              case 0xFC: // CALL M
                 b = fetchWord();
                 if((portALow&0x80)!=0x00) {
                    pushPc();
                    value = b;
                    b = 0x12;
                 } else {
                    b = 0x09;
                 } 
                 break;
                 

              case 0xFD: // JK: jump if bit 0x20 set
                 b = jumpIf((portALow & 0x20) == 0x20);
                 break;
                 

              case 0xFE: // CP n
                 cp8(fetchByte());
                 b = 0x07;
                 break;
                 
              case 0xFF: // RST 7
                 pushPc(); 
                 value = 0x38; 
                 b = 12;
                 break;
           }
           return b << 6;
         }
    }
    
   private int fetchByte() {
      int a = value;
      value = (value+1)&0xffff;
      return active.read(a);       
   }
    
   private int fetchWord() {
      int a = value;
      value = (value+2) & 0xFFFF;
      return active.read( (a))
          | (active.read((a + 1) & 0xFFFF) << 8);
   }

   private int jumpIf(boolean f) {
      int a = value;
      
      if(f) {
         value = (active.read(a) | (active.read((a + 1) & 0xFFFF) << 8));
         return 0x0A;
      } else {
         active.peek(a);
         active.peek((a + 1) & 0xFFFF);
         value = (a+2)&0xffff;
         return 0x07;
      } 
   }
    
    /**
    * Pops one byte from the stack.
    * @return the byte popped from the stack
    */
   private int popByte() {
       int a = extra;
       extra = (extra+1)&0xffff;
       return active.read(a);       
   }
    
  /**
  * Pops a little-endian word from the stack.
  * @return the word popped from the stack
  */
  private int popWord() {
      int a = extra;
      extra = (extra+2)&0xffff;
      return active.read(a)| (active.read((a+1)&0xffff) << 8);
  }

  /**
  * Pushes two bytes onto the stack.
  * @param c the byte stored at the lower address
  * @param b the byte stored at the higher address
  */
  private void pushWord(int c, int b) {
      active.write3(((extra-1)&0xFFFF), b);
      active.write3(extra = ((extra-2)&0xFFFF), c);
  }
  private void pushPc() {
      active.write3(((extra-1)&0xFFFF), (value >>> 8));
      active.write3(extra = ((extra-2)&0xFFFF), (value & 0xFF));
  }
  private int inc8(int operand) {
     int b = incTable[operand];
     portALow = portALow&1 | (b&0xFE);
     return b >>> 8;
  }

  private int dec8(int operand) {
     int b = decTable[operand];
     portALow = portALow&1 | (b&0xFE);
     return b >>> 8;
  }

  private void add8(int b) {
     int a = addTable[b][portAHigh];
     portALow = a & 0xFF;
     portAHigh = a >>> 8;
  }
  
  private void adc8(int b) {
     int a = adcTable[portALow&1][b][portAHigh];
     
     portALow = a & 0xFF;
     portAHigh = a >>> 8;
  }
  
  private void sub8(int b) {
     int a = subTable[b][portAHigh];
     
     portALow = a & 0xFF;
     portAHigh = a >>> 8;
  }
  
  private void sbc8(int b) {
     int a = sbcTable[portALow&1][b][portAHigh];
     
     portALow = a & 0xFF;
     portAHigh = a >>> 8;
  }
  
  private void cp8(int b) {
     int a = subTable[b][portAHigh];
     
     portALow = a & 0xFF;
  }

  private void addHl(int a) {
      int c;
      c = ((portDHigh << 8) | portDLow) + a;
      portALow &= 0xD6;
      portALow |= c >>> 16;
      portALow |= (c & 0x10000) >>> 11;
      portDHigh = (c >>> 8) & 0xFF;
      portDLow = c & 0xFF;
      active.endBatch();
  }

  private void and8(int b) {
     portALow &= 0x20;
     portALow |= logicFlagTable[b];
  }
  
  private void orXor8(int b) {
     portALow &= 0x20;
     portALow |= flagTable[b];
  }
    /**
     * This function returns the processor type.
     * @return the processor type
     */
    public final int getCpuType() { return 0x2; }
    
    /**
    * This method implements the CPU-specific
    * registers lookup method.
    * Without an ID only IM:0 and IM:1 are accepted.
    * @param n found name
    * @param id specified ID
    * @return the register index, or -1
    */
    public final int lookup (String n, int id) {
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
        return i != -1 && (id != -1 || i == 0 || i == 1) ? i : -1;
    }
    
   /**
    * Hands the register state to the decoder when it is
    * enabled and executes one step.
    * @return the cycle count of the step
    */
   public final int getCount () {
      if (useDecoder) {
         decoder.startInstruction(state == 8, pending
               ? timer.getLength() : -1);
         decoder.regValues[0] = value;
         decoder.regValues[1] = extra;
         decoder.regValues[2] = portAHigh;
         decoder.regValues[3] = portALow;
         decoder.regValues[4] = portBHigh;
         decoder.regValues[5] = portBLow;
         decoder.regValues[6] = portCHigh;
         decoder.regValues[7] = portCLow;
         decoder.regValues[8] = portDHigh;
         decoder.regValues[9] = portDLow;
       }
       return stepInstruction();
    }
   
    /** 
    * Clears bit 3 of the value when register 10 is written.
    * @param m the id of the register
    * @param value the value to be written
    */
   public final int combine (int m, int value) {
      if(m==10) value&=0xFFF7 ;
      return super.combine(m, value);
   }
}
