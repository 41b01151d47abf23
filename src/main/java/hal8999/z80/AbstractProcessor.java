/*
 * Base processor that exposes 8080-style registers through EmulatorControl by numeric index and
 * routes memory and port access through swappable channels. primary and primaryStream hold the
 * normal channels, and setLimit points active and activeStream either at them or at the
 * disassembler's relaying readers, depending on the debug flag. setLimit also sets useDecoder to
 * match. Queries such as toggle, getCommand and getPosition go to the Disassembler8080 in decoder.
 * setLimit reads the debug flag, so setDebug must come first for the switch to take effect.
 */
package hal8999.z80;

import hal8999.device.EmulatorControl;
import hal8999.device.T88Listener;

public abstract class AbstractProcessor implements EmulatorControl {


	public final int getId() { return 0; }

	protected T88Listener interruptSource; // 割り込み・クロック源

	protected AbstractChannel primary; // 本来の処理チャンネル
	protected AbstractChannel active; // デバッグ時の処理チャンネル

	protected PortAccess primaryStream; // 本来のポート入出力
	protected PortAccess activeStream; // デバッグ時のポート入出力
	
	// プロセッサ内部状態
	protected int regA;
	protected int regF;
	protected int regB;
	protected int regC;
	protected int regD;
	protected int regE;
	protected int regH;
	protected int regL;
	protected int pc;
	protected int sp;
	protected int interruptEnable;
	protected boolean interruptPending;
	protected boolean halted;
	protected int id;

	protected Disassembler8080 decoder;


	public final void setLabels(String[] labels) {decoder.setLabels(labels);}
	
	public final void setEnabled2(boolean enabled) {decoder.setTrace(enabled);}
	
	public final String getPath() {return decoder.getPath();}

	/**
	 * Read by setLimit to choose the channels; isBusy reports it as is.
	 */
	private boolean debug;

	public final void setDebug(boolean debug) {this.debug = debug;}

	public final boolean isBusy() {return debug;}

	public final void setRect(int x, int y, int width, int height) {decoder.setRect(x, y, width, height);}

	public final void setLabelsAt(int page, int first, int last, String[] labels) {decoder.setLabelsAt( page, first, last, labels);}

	public final void commit() {decoder.commit();}

	/**
	 * True only while setLimit has routed access through the decoder; toggle consults the decoder
	 * only when this is set.
	 */
	protected boolean useDecoder;

	public final void setLimit(int limitAddress) {
		// This branch uses decoder without a null check, so a decoder must exist whenever debug is
		// true.
		if(debug) {
			// 逆アセンブラ経由の入出力に切り替え
			active = decoder.codeReader; // 逆アセンブラ中継モード
			activeStream = decoder.portReader;	// 逆アセンブラ中継モード
			decoder.setLimit(limitAddress);
			useDecoder = true;	// プロセッサ内部の逆アセンブラ使用
		} else {
			active = primary;	// 通常のコードリーダ
			activeStream = primaryStream;	// 通常のコードリーダ
			// A limit of -2 marks the decoder as stopped, and any other value clears that state.
			if(decoder != null) decoder.setStopped(limitAddress == -2);
			// プロセッサ内部の逆アセンブラ未使用
			useDecoder = false;
		}
	}
	
	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final boolean toggle(boolean force) {
		// The short-circuit keeps the decoder untouched when it is not in use, so this returns
		// false without asking it.
		if(useDecoder && decoder.endInstruction(force)) return true;
		return false;
	}


	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final int getCommand() {
		return decoder.getCommand();
	}

	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final int getPosition() {
		return decoder.getPosition();
	}

	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final boolean hasNext() {return halted;}

	
	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final boolean canUndo2() {if(interruptEnable == 8) return true; else return false;}


	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final int getOffset(int index) {
		// Indices 0-9 return single registers, and 10-13 return pairs with the high byte first.
		// For example, regA 0x12 and regF 0x34 give 0x1234 for index 10. Any other index falls
		// back to regF.
		switch(index) {
			case 0: return pc;
			case 1: return sp;
			case 2: return regA;
			case 3: return regF;
			case 4: return regB;
			case 5: return regC;
			case 6: return regD;
			case 7: return regE;
			case 8: return regH;
			case 9: return regL;
			case 10: return (regA << 8) | regF;
			case 11: return (regB << 8) | regC;
			case 12: return (regD << 8) | regE;
			case 13: return (regH << 8) | regL;
		}
		return regF;
	}

	public abstract void reset();
	
	public abstract int stepInstruction();
	
	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public int combine(int index, int value) {
		// Only indices 0, 1 and 10-13 change state. Others, including the single-register indices
		// 2-9, leave the registers as they are but still return value. Pairs split as value >>> 8
		// and value & 0xff, so value is expected in 0..0xFFFF.
		switch(index) {
			case 0:
				this.pc = value;
				// Setting pc clears halted, so hasNext then reports false.
				halted = false;
				break;
			case 1:
				sp = value;
				break;
			case 10:
				regA = value >>> 8;
				regF = value & 0xff;
				break;
			case 11:
				regB = value >>> 8;
				regC = value & 0xff;
				break;
			case 12:
				regD = value >>> 8;
				regE = value & 0xff;
				break;
			case 13:
				regH = value >>> 8;
				regL = value & 0xff;
				break;
		}
		return value;
	}


	/**
	 * @see hal8999.device.EmulatorControl
	 */
	public final int appendValues(final StringBuffer out, final int[] mem, final int offset, final int baseAddr) {
		// This is a static call and does not involve this instance's decoder field.
		return Disassembler8080.disassembleOne(out, mem, offset, baseAddr, false);
	}

}
