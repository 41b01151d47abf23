package hal8999.device.ppi;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;

/**
 * Intel 8255相当の周辺装置 (PPI) をシミュレーションするクラスです。
 * 3つの8ビットポートを持ち、グループごとのモード設定とポートCのビット単位設定を扱います。
 */
public final class Ppi8255 {

	/** Group Aのモード */
	private int groupAMode;
	/** Group Bのモード */
	private int groupBMode;
	/** ポートCのアクセスマスク */
	private int controlMask;

	/**
	 * ポートAの入出力設定
	 */
	private boolean portAInput;
	/** ポートBの入出力設定  */
	private boolean portBInput;
	/** ポートCの上位ビットの入出力設定 */
	private boolean portCHighInput;
	/** ポートCの下位ビットの入出力設定 */
	private boolean portCLowInput;

	/**
	 * 内部ポートA
	 */
	private int portALatch;
	/**
	 * 内部ポートB 
	 */
	private int portBLatch;
	/** 内部ポートC */
	private int portCLatch;

	/** debug用名称(デフォルト:null) */
	private String name;
	/** 制御対象デバイス */
	private EmulatorControl device;
	/** debug用デバッグ表示フラグ(デフォルト:false) */
	private boolean debug;

	/** 
	 * 8255実装インデックス(デフォルト:-1) 
	 */
	private int index = -1;

	/**
	 * インデックス指定をしない場合のコンストラクタです。
	 * 
	 * @param device 実装するハードウェア
	 * @param name デバッグターゲットとする場合のdebug用名称
	 */
	public Ppi8255(EmulatorControl device,String name) {
		configure(-1, device, name);
	}

	/**
	 * インデックスを指定する場合のコンストラクタです。
	 * 
	 * @param index 実装するインデックス (基点0)
	 * @param device 実装するハードウェア
	 * @param name デバッグターゲットとする場合のデバッグ用名称
	 */
	public Ppi8255(int index, EmulatorControl device, String name) {
		configure(index, device, name);
	}

	/**
	 * インスタンスの初期化を行います。
	 * 
	 * @param index 実装するインデックス (基点0)
	 * @param device 実装するハードウェア
	 * @param name デバッグターゲットとする場合のデバッグ用名称
	 */
	private void configure(int index, EmulatorControl device, String name) {
		this.index = index;
		this.device = device;
		if(name == null) 
			this.name = index == -1 ? "8255" : "8255#" + index;
		else {
			this.name = name;
			debug = true;
		}
		init();
	}

	private void init() {
		// 全ポートを入力モードに
		groupAMode = groupBMode = 0;
		portAInput = portBInput = true;
		portCHighInput = portCLowInput = true;
		controlMask = 0xff; // PC0～PC7を入力

		// 出力時の初期値は0
		portALatch = portBLatch = portCLatch = 0x0;
	}

	/**
	 * PPIをリセットします。
	 * 各グループ共に入力モードへ移行し、データ/コントロールポートの内部ラッチをリセットし、プロセッサへも通知します(SYNC)
	 */
	public final void reset() {
		init();
		dumpState(-1); // debug用
		device.sync();
	}


	/**
	 * データポートAを経由してPPIよりデータを入力します．
	 * Group Aのモードによってはポートの実装が存在せず期待してはいけない値が入力されます．
	 * 
	 * @return ポートAからの入力値
	 *
	 * @see #writePortA(int)
	 */
	public final int readPortA() {
		switch(groupAMode) {
		case 0: 
		case 1: 
			return portAInput ? device.getSize2() : portALatch;
		case 2: 
			return 0;
		}
		return portAInput ? device.getSize2() : portALatch;
	}

	/**
	 * データポートBを経由してPPIよりデータを入力します．
	 * Group Bのモードによってはポートの実装が存在せず期待してはいけない値が入力されます．
	 * 
	 * @return ポートBからの入力値
	 *
	 * @see #writePortB(int)
	 */
	public final int readPortB() {
		switch(groupBMode) {
		case 0: 
		case 1: 
			return portBInput ? device.getIndex() : portBLatch;
		}
		return portBInput ? device.getIndex() : portBLatch;
	}

	/**
	 * データポートCを経由してPPIよりデータを入力します．
	 * ポートCより上位ビットはGroup A、下位ビットはGroup Bの設定内容に基づき、
	 * 入力モード選択時は外部からのデータが入力され、他の場合は内部の出力データが入力されます。
	 * 入力ビットは外部の値、その他のビットは内部ラッチの値を返します．
	 * 
	 * @return ポートCから読み込んだ値
	 *
	 * @see #writePortC(int)
	 */
	public final int readPortC() {
		final int c = portCLatch;
		boolean input = false;
		switch(groupAMode) {
		case 0: 
			input = portCHighInput | input; 
			break;
		case 1: 
			input = portAInput | input; 
			break;
		}
		switch(groupBMode) {
		case 0: 
			input = portCLowInput | input; 
			break;
		case 1: 
			input = portBInput | input; 
			break;
		}
		if(input)	
			return (c & ~controlMask) | (device.getChecksum() & controlMask);
		else 
			return c;
	}

	/**
	 * データポートAよりPPIへデータを出力します．
	 * 
	 * @param value データポートAからの出力値
	 */
	public final void writePortA(int value) {
		switch(groupAMode) {
		case 0: 
			portALatch = value;
			if(!portAInput) 
				device.setSlot(value);
			break;
		case 1:
			break;
		case 2: // Port Aは実装せず
			break;
		}
	}

	/**
	 * データポートBよりPPIへデータを出力します．
	 * 　Group Bのモードによっては出力は無視されます．
	 * 
	 * 
	 * @param value データポートBからの出力値
	 */
	public final void writePortB(int value) {
		switch(groupBMode) {
		case 0: 
			portBLatch = value;
			if(!portBInput) device.setStep(value);
			break;
		case 1:
			break;
		}
	}

	/**
	 * データポートCよりPPIへデータを出力します．
	 * 　出力モードのビットがある場合のみ外部へ出力します．
	 * 
	 * @param value データポートCからの出力値
	 */
	public final void writePortC(int value) {
		boolean out = false; // 出力モードのビットがあるか
		switch(groupAMode) {
		case 0: 
			portCLatch = value & 0xf0 | portCLatch & 0xf;
			out = !portCHighInput | out; 
			break;
		case 1:
			out = !portAInput | out; 
			break;
		}
		switch(groupBMode) {
		case 0: 
			portCLatch = portCLatch & 0xf0 | value & 0xf;
			out = !portCLowInput | out; 
			break;
		case 1:
			out = !portBInput | out; 
			break;
		}
		if(out)
			// ポートCを通して出力
			device.setBlock(value, controlMask);
	}

	/**
	 * コントロールポートへのコントロールデータを出力します。この実装は、全体RESET、
	 * Group A/Bのモード指定、ポートCのシングルビット設定・リセットからなります。
	 * モード指定時はリセットされ、出力ラッチは0になります。
	 * 
	 * @param value コントロールデータ
	 */
	public final void writeControl(int value) {
		if((value & 0x80) == 0) {
			// Single Bit Set/Reset Mode
			int i = 1 << (value >>> 1 & 7);
			if((value & 1) == 0) writePortC(portCLatch & ~i); // Bit Clear
			else writePortC(portCLatch | i); // Bit Set
			return;
		}
		// Mode Select
		reset();
		// Group A 
		groupAMode = value >>> 5 & 3;
		switch(groupAMode) {
		case 0: 
			// Port A Input/Output 
			portAInput = (value & 0x10) == 0x10;
			// Port C Upper Input/Output 
			portCHighInput = (value & 8) == 8;
			controlMask = (portCHighInput ? 0xf0 : 0) | controlMask & 0xf; 
			break;
		case 1: 
			// Port A Input/Output
			portAInput = (value & 0x10) == 0x10;
			break;
		case 2: 
			// Not implemented
			break;
		}
		// Group B
		groupBMode = value >>> 2 & 1;
		switch(groupBMode) {
		case 0: 
			// Port B Input/Output 
			portBInput = (value & 2) == 2;
			// Port C Lower Input/Output 
			portCLowInput = (value & 1) == 1;
			controlMask = controlMask & 0xf0 | (portCLowInput ? 0xf : 0); 
			break;
		case 1: // Port B Input/Output
			portBInput = (value & 2) == 2;
			break;
		}
		dumpState(value); // debug用
	}

	/**
	 * 指定されたコントロールデータの内容を表示します。
	 *
	 * @param controlWord コントロールデータ
	 *
	 */
	private void dumpState(int controlWord) {
		if(!debug) return;
		if (controlWord == -1) 
			System.out.println("\n" + name + " : RESET");
		else
			System.out.println("\n" + name + " : Control Word [0x" +  AppUtil.toHexBytes(controlWord, 1) + "]");
		// Group A
		System.out.print("\t< Group A - mode " + groupAMode);
		switch(groupAMode) {
		case 0: 
			System.out.println(" >\n\t  Port A  : " + (portAInput ? "Input" : "Output"));
			System.out.println("\t  Port Ch : " + (portCHighInput ? "Input" : "Output"));
			break;
		case 1: 
			System.out.println(" ( 簡易実装 ) >");
			System.out.println("\t  Port A  : " + (portAInput ? "Input" : "Output"));
			break;
		case 2: 
			System.out.println(" ( 未実装 ) >"); 
			break;
		}
		// Group B
		System.out.print("\t< Group B - mode " + groupBMode);
		switch(groupBMode) {
		case 0: 
			System.out.println(" >\n\t  Port B  : " + (portBInput ? "Input" : "Output"));
			System.out.println("\t  Port Cl : " + (portCLowInput ? "Input" : "Output"));
			break;
		case 1: 
			System.out.println(" ( 簡易実装 ) >");
			System.out.println("\t  Port B  : " + (portBInput ? "Input" : "Output"));
			break;
		}
	}

}
