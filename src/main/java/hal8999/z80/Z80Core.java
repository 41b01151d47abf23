package hal8999.z80;

import hal8999.device.T88Listener;
import hal8999.editor.AppUtil;

public final class Z80Core extends AbstractProcessor {
    private static final int[] szpFlags = new int[256];
    private static final int[] szpHalfFlags = new int[256];
    // Indexed [carry][operand][accumulator]; each entry holds the result in bits 8-15 and the flags in bits 0-7
    private static final int[][][] addTables = new int[2][256][256];
    private static final int[][][] subTables = new int[2][256][256];

    private static final int[][] addNoCarry = addTables[0];
    private static final int[][] subNoCarry = subTables[0];
    private static final int[] incFlags = addNoCarry[1];
    private static final int[] decFlags = subNoCarry[1];

    static {
        for (int val = 0; val < 256; val++) {
            int parity = 1;
            for (int bit = 0; bit < 8; bit++)
                parity ^= val >>> bit;
            szpFlags[val] = val & 0x80 | (parity & 1) << 2 | 0x02;
            szpHalfFlags[val] = szpFlags[val] | 0x10;
        }
        szpFlags[0] |= 0x40;
        szpHalfFlags[0] |= 0x40;

        for (int init = 0; init < 256; init++)
            for (int acc = 0; acc < 256; acc++) {
                int res = acc + init;
                int flags = res >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | (szpFlags[res & 0xff] & 0x04) | res & 0x80;
                addTables[0][init][acc] = (res & 0xff) << 8 | flags | ((res & 0x0f) < (acc & 0x0f) ? 0x10 : 0) | 0x02;
                res++;
                flags = res >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | szpFlags[res & 0xff] & 0x04 | res & 0x80;
                addTables[1][init][acc] = (res & 0xff) << 8 | flags | ((res & 0x0f) - (acc & 0x0f) <= 0 ? 0x10 : 0) | 0x02;

                res = acc - init;
                flags = (res & 0x100) >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | szpFlags[res & 0xff] & 0x04 | res & 0x80;
                subTables[0][init][acc] = (res & 0xff) << 8 | flags | ((res & 0x0f) > (acc & 0x0f) ? 0x10 : 0) | 0x02;
                res--;
                flags = (res & 0x100) >>> 8 | ((res & 0xff) == 0 ? 0x40 : 0) | szpFlags[res & 0xff] & 0x04 | res & 0x80;
                subTables[1][init][acc] = (res & 0xff) << 8 | flags | ((acc & 0x0f) - (res & 0x0f) <= 0 ? 0x10 : 0) | 0x02;
            }
    }

    public Z80Core(T88Listener timer, AbstractChannel primary, PortAccess primaryStream) {
        this(timer, primary, primaryStream, (byte) 0);
    }

    private Z80Core(T88Listener timer, AbstractChannel primary, PortAccess primaryStream, byte ignored) {
        AppUtil.logEntry("CPU", "uCOM-80F");
        this.timer = timer;
        this.primary = primary;
        this.primaryStream = primaryStream;
        id = 0;
        decoder = new Disassembler8080(this, primary, primaryStream);
    }

    public void reset() {
        value = 0x00;
        portALow = portALow & 0xd7 | 0x02;
        state = 0x00;
        pending = ready = false;
    }

    public int stepInstruction() {
        if (pending) {
            // Accept the interrupt: leave HALT, push PC and jump to the restart vector
            if (ready) {
                value++;
                value &= 0xffff;
                ready = false;
            }
            active.beginBatch();
            int pos = timer.getPosition();
            state = 0;
            pending = false;
            pushPc();
            value = pos & 0x38;
            return 704;
        } else {
            pending = state == 8 && timer.isPaused();
            int opcode = active.readRaw(value++);
            value &= 0xffff;
            switch (opcode) {
                case 0x00: {
                    return 256;
                }
                case 0x01: {
                    portBLow = fetchByte();
                    portBHigh = fetchByte();
                    return 640;
                }
                case 0x02: {
                    active.write3(portBHigh << 8 | portBLow, portAHigh);
                    return 448;
                }
                case 0x03: {
                    int sum = portBLow + 1;
                    portBHigh += sum >>> 8;
                    portBHigh &= 0xff;
                    portBLow = sum & 0xff;
                    return 320;
                }
                case 0x04: {
                    portBHigh = inc8(portBHigh);
                    return 320;
                }
                case 0x05: {
                    portBHigh = dec8(portBHigh);
                    return 320;
                }
                case 0x06: {
                    portBHigh = fetchByte();
                    return 448;
                }
                case 0x07: {
                    int carry = portAHigh >>> 7;
                    portAHigh = (portAHigh << 1 | carry) & 0xff;
                    portALow = portALow & 0xd6 | carry;
                    return 256;
                }
                case 0x08: {
                    return 256;
                }
                case 0x09: {
                    addHl(portBHigh << 8 | portBLow);
                    return 640;
                }
                case 0x0a: {
                    portAHigh = active.read(portBHigh << 8 | portBLow);
                    return 448;
                }
                case 0x0b: {
                    int sum = portBLow - 1;
                    portBHigh += sum >>> 8;
                    portBHigh &= 0xff;
                    portBLow = sum & 0xff;
                    return 320;
                }
                case 0x0c: {
                    portBLow = inc8(portBLow);
                    return 320;
                }
                case 0x0d: {
                    portBLow = dec8(portBLow);
                    return 320;
                }
                case 0x0e: {
                    portBLow = fetchByte();
                    return 448;
                }
                case 0x0f: {
                    int carry = portAHigh & 0x01;
                    portAHigh = carry << 7 | portAHigh >>> 1;
                    portALow = portALow & 0xd6 | carry;
                    return 256;
                }
                case 0x10: {
                    return 256;
                }
                case 0x11: {
                    portCLow = fetchByte();
                    portCHigh = fetchByte();
                    return 640;
                }
                case 0x12: {
                    active.write3(portCHigh << 8 | portCLow, portAHigh);
                    return 448;
                }
                case 0x13: {
                    int sum = portCLow + 1;
                    portCHigh += sum >>> 8;
                    portCHigh &= 0xff;
                    portCLow = sum & 0xff;
                    return 320;
                }
                case 0x14: {
                    portCHigh = inc8(portCHigh);
                    return 320;
                }
                case 0x15: {
                    portCHigh = dec8(portCHigh);
                    return 320;
                }
                case 0x16: {
                    portCHigh = fetchByte();
                    return 448;
                }
                case 0x17: {
                    int carry = portAHigh >>> 7;
                    portAHigh = (portAHigh << 1 | portALow & 0x01) & 0xff;
                    portALow = portALow & 0xd6 | carry;
                    return 256;
                }
                case 0x18: {
                    return 256;
                }
                case 0x19: {
                    addHl(portCHigh << 8 | portCLow);
                    return 640;
                }
                case 0x1a: {
                    portAHigh = active.read(portCHigh << 8 | portCLow);
                    return 448;
                }
                case 0x1b: {
                    int sum = portCLow - 1;
                    portCHigh += sum >>> 8;
                    portCHigh &= 0xff;
                    portCLow = sum & 0xff;
                    return 320;
                }
                case 0x1c: {
                    portCLow = inc8(portCLow);
                    return 320;
                }
                case 0x1d: {
                    portCLow = dec8(portCLow);
                    return 320;
                }
                case 0x1e: {
                    portCLow = fetchByte();
                    return 448;
                }
                case 0x1f: {
                    int carry = portAHigh & 0x01;
                    portAHigh = (portALow & 0x01) << 7 | portAHigh >>> 1;
                    portALow = portALow & 0xd6 | carry;
                    return 256;
                }
                case 0x20: {
                    return 256;
                }
                case 0x21: {
                    portDLow = fetchByte();
                    portDHigh = fetchByte();
                    return 640;
                }
                case 0x22: {
                    int addr = fetchWord();
                    active.write3(addr, portDLow);
                    active.write3(addr + 1 & 0xffff, portDHigh);
                    return 1024;
                }
                case 0x23: {
                    int sum = portDLow + 1;
                    portDHigh += sum >>> 8;
                    portDHigh &= 0xff;
                    portDLow = sum & 0xff;
                    return 320;
                }
                case 0x24: {
                    portDHigh = inc8(portDHigh);
                    return 320;
                }
                case 0x25: {
                    portDHigh = dec8(portDHigh);
                    return 320;
                }
                case 0x26: {
                    portDHigh = fetchByte();
                    return 448;
                }
                case 0x27: {
                    int flags = portALow & 0x17;
                    if ((portAHigh & 0x0f) > 0x09 || (portALow & 0x10) != 0) {
                        flags |= 0x10;
                        portAHigh += 0x06;
                    }
                    if (portAHigh > 0x9f || (portALow & 0x01) == 0x01) {
                        flags |= 0x01;
                        portAHigh = (portAHigh + 0x60) & 0xff;
                    }
                    portALow = flags | szpFlags[portAHigh];
                    return 256;
                }
                case 0x28: {
                    return 256;
                }
                case 0x29: {
                    addHl(portDHigh << 8 | portDLow);
                    return 640;
                }
                case 0x2a: {
                    int addr = fetchWord();
                    portDLow = active.read(addr);
                    portDHigh = active.read(addr + 1 & 0xffff);
                    return 1024;
                }
                case 0x2b: {
                    int sum = portDLow - 1;
                    portDHigh += sum >>> 8;
                    portDHigh &= 0xff;
                    portDLow = sum & 0xff;
                    return 320;
                }
                case 0x2c: {
                    portDLow = inc8(portDLow);
                    return 320;
                }
                case 0x2d: {
                    portDLow = dec8(portDLow);
                    return 320;
                }
                case 0x2e: {
                    portDLow = fetchByte();
                    return 448;
                }
                case 0x2f: {
                    portAHigh = ~portAHigh & 0xff;
                    return 256;
                }
                case 0x30: {
                    return 256;
                }
                case 0x31: {
                    extra = fetchWord();
                    return 640;
                }
                case 0x32: {
                    active.write3(fetchWord(), portAHigh);
                    return 832;
                }
                case 0x33: {
                    extra++;
                    extra &= 0xffff;
                    return 320;
                }
                case 0x34: {
                    int addr = portDHigh << 8 | portDLow;
                    active.write3(addr, inc8(active.read(addr)));
                    return 640;
                }
                case 0x35: {
                    int addr = portDHigh << 8 | portDLow;
                    active.write3(addr, dec8(active.read(addr)));
                    return 640;
                }
                case 0x36: {
                    active.write3(portDHigh << 8 | portDLow, fetchByte());
                    return 640;
                }
                case 0x37: {
                    portALow |= 0x01;
                    return 256;
                }
                case 0x38: {
                    return 256;
                }
                case 0x39: {
                    addHl(extra);
                    return 640;
                }
                case 0x3a: {
                    portAHigh = active.read(fetchWord());
                    return 832;
                }
                case 0x3b: {
                    extra--;
                    extra &= 0xffff;
                    return 320;
                }
                case 0x3c: {
                    portAHigh = inc8(portAHigh);
                    return 320;
                }
                case 0x3d: {
                    portAHigh = dec8(portAHigh);
                    return 320;
                }
                case 0x3e: {
                    portAHigh = fetchByte();
                    return 448;
                }
                case 0x3f: {
                    portALow ^= 0x01;
                    return 256;
                }
                case 0x40: {
                    return 320;
                }
                case 0x41: {
                    portBHigh = portBLow;
                    return 320;
                }
                case 0x42: {
                    portBHigh = portCHigh;
                    return 320;
                }
                case 0x43: {
                    portBHigh = portCLow;
                    return 320;
                }
                case 0x44: {
                    portBHigh = portDHigh;
                    return 320;
                }
                case 0x45: {
                    portBHigh = portDLow;
                    return 320;
                }
                case 0x46: {
                    portBHigh = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x47: {
                    portBHigh = portAHigh;
                    return 320;
                }
                case 0x48: {
                    portBLow = portBHigh;
                    return 320;
                }
                case 0x49: {
                    return 320;
                }
                case 0x4a: {
                    portBLow = portCHigh;
                    return 320;
                }
                case 0x4b: {
                    portBLow = portCLow;
                    return 320;
                }
                case 0x4c: {
                    portBLow = portDHigh;
                    return 320;
                }
                case 0x4d: {
                    portBLow = portDLow;
                    return 320;
                }
                case 0x4e: {
                    portBLow = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x4f: {
                    portBLow = portAHigh;
                    return 320;
                }
                case 0x50: {
                    portCHigh = portBHigh;
                    return 320;
                }
                case 0x51: {
                    portCHigh = portBLow;
                    return 320;
                }
                case 0x52: {
                    return 320;
                }
                case 0x53: {
                    portCHigh = portCLow;
                    return 320;
                }
                case 0x54: {
                    portCHigh = portDHigh;
                    return 320;
                }
                case 0x55: {
                    portCHigh = portDLow;
                    return 320;
                }
                case 0x56: {
                    portCHigh = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x57: {
                    portCHigh = portAHigh;
                    return 320;
                }
                case 0x58: {
                    portCLow = portBHigh;
                    return 320;
                }
                case 0x59: {
                    portCLow = portBLow;
                    return 320;
                }
                case 0x5a: {
                    portCLow = portCHigh;
                    return 320;
                }
                case 0x5b: {
                    return 320;
                }
                case 0x5c: {
                    portCLow = portDHigh;
                    return 320;
                }
                case 0x5d: {
                    portCLow = portDLow;
                    return 320;
                }
                case 0x5e: {
                    portCLow = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x5f: {
                    portCLow = portAHigh;
                    return 320;
                }
                case 0x60: {
                    portDHigh = portBHigh;
                    return 320;
                }
                case 0x61: {
                    portDHigh = portBLow;
                    return 320;
                }
                case 0x62: {
                    portDHigh = portCHigh;
                    return 320;
                }
                case 0x63: {
                    portDHigh = portCLow;
                    return 320;
                }
                case 0x64: {
                    return 320;
                }
                case 0x65: {
                    portDHigh = portDLow;
                    return 320;
                }
                case 0x66: {
                    portDHigh = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x67: {
                    portDHigh = portAHigh;
                    return 320;
                }
                case 0x68: {
                    portDLow = portBHigh;
                    return 320;
                }
                case 0x69: {
                    portDLow = portBLow;
                    return 320;
                }
                case 0x6a: {
                    portDLow = portCHigh;
                    return 320;
                }
                case 0x6b: {
                    portDLow = portCLow;
                    return 320;
                }
                case 0x6c: {
                    portDLow = portDHigh;
                    return 320;
                }
                case 0x6d: {
                    return 320;
                }
                case 0x6e: {
                    portDLow = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x6f: {
                    portDLow = portAHigh;
                    return 320;
                }
                case 0x70: {
                    active.write3(portDHigh << 8 | portDLow, portBHigh);
                    return 448;
                }
                case 0x71: {
                    active.write3(portDHigh << 8 | portDLow, portBLow);
                    return 448;
                }
                case 0x72: {
                    active.write3(portDHigh << 8 | portDLow, portCHigh);
                    return 448;
                }
                case 0x73: {
                    active.write3(portDHigh << 8 | portDLow, portCLow);
                    return 448;
                }
                case 0x74: {
                    active.write3(portDHigh << 8 | portDLow, portDHigh);
                    return 448;
                }
                case 0x75: {
                    active.write3(portDHigh << 8 | portDLow, portDLow);
                    return 448;
                }
                case 0x76: {
                    // HALT: stay on this instruction until an interrupt arrives
                    ready = true;
                    value--;
                    value &= 0xffff;
                    return 448;
                }
                case 0x77: {
                    active.write3(portDHigh << 8 | portDLow, portAHigh);
                    return 448;
                }
                case 0x78: {
                    portAHigh = portBHigh;
                    return 320;
                }
                case 0x79: {
                    portAHigh = portBLow;
                    return 320;
                }
                case 0x7a: {
                    portAHigh = portCHigh;
                    return 320;
                }
                case 0x7b: {
                    portAHigh = portCLow;
                    return 320;
                }
                case 0x7c: {
                    portAHigh = portDHigh;
                    return 320;
                }
                case 0x7d: {
                    portAHigh = portDLow;
                    return 320;
                }
                case 0x7e: {
                    portAHigh = active.read(portDHigh << 8 | portDLow);
                    return 448;
                }
                case 0x7f: {
                    return 320;
                }
                case 0x80: {
                    addA(portBHigh);
                    return 256;
                }
                case 0x81: {
                    addA(portBLow);
                    return 256;
                }
                case 0x82: {
                    addA(portCHigh);
                    return 256;
                }
                case 0x83: {
                    addA(portCLow);
                    return 256;
                }
                case 0x84: {
                    addA(portDHigh);
                    return 256;
                }
                case 0x85: {
                    addA(portDLow);
                    return 256;
                }
                case 0x86: {
                    addA(active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0x87: {
                    addA(portAHigh);
                    return 256;
                }
                case 0x88: {
                    adcA(portBHigh);
                    return 256;
                }
                case 0x89: {
                    adcA(portBLow);
                    return 256;
                }
                case 0x8a: {
                    adcA(portCHigh);
                    return 256;
                }
                case 0x8b: {
                    adcA(portCLow);
                    return 256;
                }
                case 0x8c: {
                    adcA(portDHigh);
                    return 256;
                }
                case 0x8d: {
                    adcA(portDLow);
                    return 256;
                }
                case 0x8e: {
                    adcA(active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0x8f: {
                    adcA(portAHigh);
                    return 256;
                }
                case 0x90: {
                    subA(portBHigh);
                    return 256;
                }
                case 0x91: {
                    subA(portBLow);
                    return 256;
                }
                case 0x92: {
                    subA(portCHigh);
                    return 256;
                }
                case 0x93: {
                    subA(portCLow);
                    return 256;
                }
                case 0x94: {
                    subA(portDHigh);
                    return 256;
                }
                case 0x95: {
                    subA(portDLow);
                    return 256;
                }
                case 0x96: {
                    subA(active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0x97: {
                    subA(portAHigh);
                    return 256;
                }
                case 0x98: {
                    sbcA(portBHigh);
                    return 256;
                }
                case 0x99: {
                    sbcA(portBLow);
                    return 256;
                }
                case 0x9a: {
                    sbcA(portCHigh);
                    return 256;
                }
                case 0x9b: {
                    sbcA(portCLow);
                    return 256;
                }
                case 0x9c: {
                    sbcA(portDHigh);
                    return 256;
                }
                case 0x9d: {
                    sbcA(portDLow);
                    return 256;
                }
                case 0x9e: {
                    sbcA(active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0x9f: {
                    sbcA(portAHigh);
                    return 256;
                }
                case 0xa0: {
                    andA(portAHigh &= portBHigh);
                    return 256;
                }
                case 0xa1: {
                    andA(portAHigh &= portBLow);
                    return 256;
                }
                case 0xa2: {
                    andA(portAHigh &= portCHigh);
                    return 256;
                }
                case 0xa3: {
                    andA(portAHigh &= portCLow);
                    return 256;
                }
                case 0xa4: {
                    andA(portAHigh &= portDHigh);
                    return 256;
                }
                case 0xa5: {
                    andA(portAHigh &= portDLow);
                    return 256;
                }
                case 0xa6: {
                    andA(portAHigh &= active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0xa7: {
                    andA(portAHigh);
                    return 256;
                }
                case 0xa8: {
                    xorOrA(portAHigh ^= portBHigh);
                    return 256;
                }
                case 0xa9: {
                    xorOrA(portAHigh ^= portBLow);
                    return 256;
                }
                case 0xaa: {
                    xorOrA(portAHigh ^= portCHigh);
                    return 256;
                }
                case 0xab: {
                    xorOrA(portAHigh ^= portCLow);
                    return 256;
                }
                case 0xac: {
                    xorOrA(portAHigh ^= portDHigh);
                    return 256;
                }
                case 0xad: {
                    xorOrA(portAHigh ^= portDLow);
                    return 256;
                }
                case 0xae: {
                    xorOrA(portAHigh ^= active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0xaf: {
                    portAHigh = 0;
                    xorOrA(0);
                    return 256;
                }
                case 0xb0: {
                    xorOrA(portAHigh |= portBHigh);
                    return 256;
                }
                case 0xb1: {
                    xorOrA(portAHigh |= portBLow);
                    return 256;
                }
                case 0xb2: {
                    xorOrA(portAHigh |= portCHigh);
                    return 256;
                }
                case 0xb3: {
                    xorOrA(portAHigh |= portCLow);
                    return 256;
                }
                case 0xb4: {
                    xorOrA(portAHigh |= portDHigh);
                    return 256;
                }
                case 0xb5: {
                    xorOrA(portAHigh |= portDLow);
                    return 256;
                }
                case 0xb6: {
                    xorOrA(portAHigh |= active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0xb7: {
                    xorOrA(portAHigh);
                    return 256;
                }
                case 0xb8: {
                    cpA(portBHigh);
                    return 256;
                }
                case 0xb9: {
                    cpA(portBLow);
                    return 256;
                }
                case 0xba: {
                    cpA(portCHigh);
                    return 256;
                }
                case 0xbb: {
                    cpA(portCLow);
                    return 256;
                }
                case 0xbc: {
                    cpA(portDHigh);
                    return 256;
                }
                case 0xbd: {
                    cpA(portDLow);
                    return 256;
                }
                case 0xbe: {
                    cpA(active.read(portDHigh << 8 | portDLow));
                    return 448;
                }
                case 0xbf: {
                    cpA(portAHigh);
                    return 256;
                }
                case 0xc0: {
                    if ((portALow & 0x40) == 0x40)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xc1: {
                    portBLow = popByte();
                    portBHigh = popByte();
                    return 640;
                }
                case 0xc2: {
                    int addr = fetchWord();
                    if ((portALow & 0x40) == 0)
                        value = addr;
                    return 640;
                }
                case 0xc3: {
                    value = active.read(value) | active.read(value + 1 & 0xffff) << 8;
                    return 640;
                }
                case 0xc4: {
                    int addr = fetchWord();
                    if ((portALow & 0x40) == 0x40)
                        return 704;
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xc5: {
                    pushWord(portBLow, portBHigh);
                    return 704;
                }
                case 0xc6: {
                    addA(fetchByte());
                    return 448;
                }
                case 0xc7: {
                    pushPc();
                    value = 0x00;
                    return 704;
                }
                case 0xc8: {
                    if ((portALow & 0x40) == 0x00)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xc9: {
                    value = popWord();
                    return 640;
                }
                case 0xca: {
                    int addr = fetchWord();
                    if ((portALow & 0x40) == 0x40)
                        value = addr;
                    return 640;
                }
                case 0xcb: {
                    return 256;
                }
                case 0xcc: {
                    int addr = fetchWord();
                    if ((portALow & 0x40) == 0x00)
                        return 704;
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xcd: {
                    int addr = fetchWord();
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xce: {
                    adcA(fetchByte());
                    return 448;
                }
                case 0xcf: {
                    pushPc();
                    value = 0x08;
                    return 704;
                }
                case 0xd0: {
                    if ((portALow & 0x01) == 0x01)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xd1: {
                    portCLow = popByte();
                    portCHigh = popByte();
                    return 640;
                }
                case 0xd2: {
                    int addr = fetchWord();
                    if ((portALow & 0x01) == 0)
                        value = addr;
                    return 640;
                }
                case 0xd3: {
                    activeStream.write2(fetchByte(), portAHigh);
                    return 640;
                }
                case 0xd4: {
                    int addr = fetchWord();
                    if ((portALow & 0x01) == 0x01)
                        return 704;
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xd5: {
                    pushWord(portCLow, portCHigh);
                    return 704;
                }
                case 0xd6: {
                    subA(fetchByte());
                    return 448;
                }
                case 0xd7: {
                    pushPc();
                    value = 0x10;
                    return 704;
                }
                case 0xd8: {
                    if ((portALow & 0x01) == 0x00)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xd9: {
                    return 256;
                }
                case 0xda: {
                    int addr = fetchWord();
                    if ((portALow & 0x01) == 0x01)
                        value = addr;
                    return 640;
                }
                case 0xdb: {
                    portAHigh = activeStream.read(fetchByte());
                    return 640;
                }
                case 0xdc: {
                    int addr = fetchWord();
                    if ((portALow & 0x01) == 0x00)
                        return 704;
                    pushPc();
                    value = addr;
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
                    value = 0x18;
                    return 704;
                }
                case 0xe0: {
                    if ((portALow & 0x04) == 0x04)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xe1: {
                    portDLow = popByte();
                    portDHigh = popByte();
                    return 640;
                }
                case 0xe2: {
                    int addr = fetchWord();
                    if ((portALow & 0x04) == 0)
                        value = addr;
                    return 640;
                }
                case 0xe3: {
                    int addr1 = extra + 1 & 0xffff;
                    int reg1 = active.read(extra);
                    active.write3(extra, portDLow);
                    portDLow = reg1;
                    int reg2 = active.read(addr1);
                    active.write3(addr1, portDHigh);
                    portDHigh = reg2;
                    return 1152;
                }
                case 0xe4: {
                    int addr = fetchWord();
                    if ((portALow & 0x04) == 0x04)
                        return 704;
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xe5: {
                    pushWord(portDLow, portDHigh);
                    return 704;
                }
                case 0xe6: {
                    andA(portAHigh &= fetchByte());
                    return 448;
                }
                case 0xe7: {
                    pushPc();
                    value = 0x20;
                    return 704;
                }
                case 0xe8: {
                    if ((portALow & 0x04) == 0x00)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xe9: {
                    value = portDHigh << 8 | portDLow;
                    return 320;
                }
                case 0xea: {
                    int addr = fetchWord();
                    if ((portALow & 0x04) == 0x04)
                        value = addr;
                    return 640;
                }
                case 0xeb: {
                    int reg1 = portCHigh;
                    portCHigh = portDHigh;
                    portDHigh = reg1;
                    reg1 = portCLow;
                    portCLow = portDLow;
                    portDLow = reg1;
                    return 256;
                }
                case 0xec: {
                    int addr = fetchWord();
                    if ((portALow & 0x04) == 0x00)
                        return 704;
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xed: {
                    return 256;
                }
                case 0xee: {
                    xorOrA(portAHigh ^= fetchByte());
                    return 448;
                }
                case 0xef: {
                    pushPc();
                    value = 0x28;
                    return 704;
                }
                case 0xf0: {
                    if ((portALow & 0x80) == 0x80)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xf1: {
                    portALow = popByte() & 0xd7 | 0x02;
                    portAHigh = popByte();
                    return 640;
                }
                case 0xf2: {
                    int addr = fetchWord();
                    if ((portALow & 0x80) == 0)
                        value = addr;
                    return 640;
                }
                case 0xf3: {
                    state = 0;
                    pending = false;
                    return 256;
                }
                case 0xf4: {
                    int addr = fetchWord();
                    if ((portALow & 0x80) == 0x80)
                        return 704;
                    pushPc();
                    value = addr;
                    return 1088;
                }
                case 0xf5: {
                    pushWord(portALow, portAHigh);
                    return 704;
                }
                case 0xf6: {
                    xorOrA(portAHigh |= fetchByte());
                    return 448;
                }
                case 0xf7: {
                    pushPc();
                    value = 0x30;
                    return 704;
                }
                case 0xf8: {
                    if ((portALow & 0x80) == 0x00)
                        return 320;
                    value = popWord();
                    return 704;
                }
                case 0xf9: {
                    extra = portDHigh << 8 | portDLow;
                    return 320;
                }
                case 0xfa: {
                    int addr = fetchWord();
                    if ((portALow & 0x80) == 0x80)
                        value = addr;
                    return 640;
                }
                case 0xfb: {
                    state = 0x08;
                    return 256;
                }
                case 0xfc: {
                    int addr = fetchWord();
                    if ((portALow & 0x80) == 0x00)
                        return 704;
                    pushPc();
                    value = addr;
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
                    value = 0x38;
                    return 704;
                }
                default: {
                    return 256;
                }
            }
        }
    }

    private int fetchByte() {
        int addr = value;
        value = addr + 1 & 0xffff;
        return active.read(addr);
    }

    private int fetchWord() {
        int addr = value;
        value = addr + 2 & 0xffff;
        return active.read(addr) | active.read(addr + 1 & 0xffff) << 8;
    }

    private int popByte() {
        int addr = extra;
        extra = addr + 1 & 0xffff;
        return active.read(addr);
    }

    private int popWord() {
        int addr = extra;
        extra = addr + 2 & 0xffff;
        return active.read(addr) | active.read(addr + 1 & 0xffff) << 8;
    }

    private void pushWord(int low, int high) {
        active.write3(extra - 1 & 0xffff, high);
        active.write3(extra = extra - 2 & 0xffff, low);
    }

    private void pushPc() {
        active.write3(extra - 1 & 0xffff, value >>> 8);
        active.write3(extra = extra - 2 & 0xffff, value & 0xff);
    }

    private int inc8(int val) {
        int res = incFlags[val];
        portALow = portALow & 0x01 | res & 0xfe;
        return res >>> 8;
    }

    private int dec8(int val) {
        int res = decFlags[val];
        portALow = portALow & 0x01 | res & 0xfe;
        return res >>> 8;
    }

    private void addA(int val) {
        int res = addNoCarry[val][portAHigh];
        portALow = res & 0xff;
        portAHigh = res >>> 8;
    }

    private void adcA(int val) {
        int res = addTables[portALow & 0x01][val][portAHigh];
        portALow = res & 0xff;
        portAHigh = res >>> 8;
    }

    private void subA(int val) {
        int res = subNoCarry[val][portAHigh];
        portALow = res & 0xff;
        portAHigh = res >>> 8;
    }

    private void sbcA(int val) {
        int res = subTables[portALow & 0x01][val][portAHigh];
        portALow = res & 0xff;
        portAHigh = res >>> 8;
    }

    private void cpA(int val) {
        portALow = subNoCarry[val][portAHigh] & 0xff;
    }

    private void addHl(int arg) {
        int res = (portDHigh << 8 | portDLow) + arg;
        portALow = portALow & 0xd6 | res >>> 16;
        portDHigh = res >>> 8 & 0xff;
        portDLow = res & 0xff;
        active.endBatch();
    }

    private void andA(int val) {
        portALow = szpHalfFlags[val];
    }

    private void xorOrA(int val) {
        portALow = szpFlags[val];
    }

    @Override
    public int getCpuType() {
        return 0;
    }

    @Override
    public int lookup(String name, int index) {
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
        // Only the interrupt acknowledge entry is allowed without an index
        if (index == -1 && type != 0)
            return -1;
        return type;
    }

    @Override
    public int getCount() {
        if (useDecoder) {
            decoder.startInstruction(state == 8, pending ? 0 : -1);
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

    @Override
    public int combine(int index, int value) {
        if (index == 10)
            value = value & 0xffd7 | 0x02;
        return super.combine(index, value);
    }
}
