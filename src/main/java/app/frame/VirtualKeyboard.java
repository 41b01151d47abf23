/*
 * Draws a key panel from an image and a tab-separated map of key rectangles, and turns mouse
 * presses, releases, drags and exits into calls to the subclass's onPress and onRelease. load
 * picks the image and map files beside basicPath when they exist and otherwise falls back to
 * classpath resources; loadMap then builds the key regions, a ring linking keys that share a code,
 * and a per-key state array. paintComponent draws the image and darkens every key whose state is
 * nonzero. setStates drives six virtual keys from outside, and init clears only state 1. load, or
 * the five-argument constructor, must run before painting or mouse input, because regions and
 * keyStates are created there.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;
import hal8999.editor.KeyMap;
import hal8999.editor.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class VirtualKeyboard extends JPanel implements MouseListener, MouseMotionListener {

	/**
	 * Black at alpha 0x80 out of 0xFF, so a pressed key shows the image at about half brightness.
	 */
	private static final Color overlayColor = new Color(0, 0, 0, 0x80);

	private int width;
	private int height;
	protected Image image; // フルカラーキーマップイメージ（キーパッドとして使用）
	private KeyMap regions;
	private int[] sameCodeIndex; // 同一キーコードを持つ次のインデックスを格納（循環）
	private int[] virtualKeyIndex; // 最大6つの仮想キーに対応するキーマップインデックスを格納
	protected int pressedIndex = -1; // 最後に押されたキーのインデックス
	/**
	 * One entry per map key, indexed like regions: 0 is drawn plain, and any other value gets the
	 * overlay. setStates writes 2 and init clears 1.
	 */
	protected int[] keyStates;

	protected EmulatorControl device;

	/**
	 * Loads nothing, so load must follow before the panel is painted or clicked. Key events are
	 * routed to the frame, not handled here.
	 */
	public VirtualKeyboard(EmulatorFrame client, EmulatorControl device) {
		this.device = device;
		super.setOpaque(true);
		super.setDoubleBuffered(false);
		super.enableInputMethods(false);
		super.addKeyListener(client);
		super.addMouseListener(this);
		super.addMouseMotionListener(this);
	}

	public VirtualKeyboard(EmulatorFrame frame, EmulatorControl device, String basePath, String basicPath, Color background) {
		this(frame, device);
		load(basePath, basicPath, background);
	}

	/**
	 * The image comes from basicPath when it names an existing regular file. The map is read from
	 * the same path with a .map extension whenever that file opens, even if the image then came
	 * from the resource basePath.png. An unopenable map file falls back to the resource
	 * basePath.map.
	 */
	public final void load(String basePath, String basicPath, Color background) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		this.image = null;
		String mapPath = null;
		if(basicPath != null) {
			File f = new File(basicPath);
			if(f.exists() && f.isFile()) {
				image = SwingUtil.loadImage(basicPath, this);
				mapPath = AppUtil.replaceExtension(basicPath, ".map");
			}
		}
		if(image == null) {
			image = SwingUtil.waitForImage(toolkit.getImage(getClass().getResource(basePath + ".png")), this);
		}
		InputStream input = null;
		if(mapPath != null) {
			try {
				input = new FileInputStream(mapPath);
			} catch(FileNotFoundException e) {
			}
		}
		if(input == null) {
			input = getClass().getResourceAsStream(basePath + ".map");
		}
		loadMap(input, background);
	}

	/**
	 * 参照の外見イメージに対してキーごとのマップを読み込みます。
	 */
	protected final void loadMap(InputStream input, Color background) {
		this.width = image.getWidth(null);
		this.height = image.getHeight(null);
		// regions and virtualKeyIndex are created on the first load and reused afterwards, so a
		// reload clears the old keys instead of reallocating.
		if(regions == null) {
			// 負のキーコード -1～-6 に対応する仮想キー
			regions = new KeyMap(width, height);
			virtualKeyIndex = new int[6];
		} else {
			regions.clear();
		}
		// Resets all six slots so a reload whose map lacks a virtual key does not keep the
		// previous index.
		Arrays.fill(virtualKeyIndex, -1);

		String buffer;
		BufferedReader reader = null;
		try {
			// キーコードテーブルから列 x, y, w, h, keycode (//=コメント)
			reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			int lastX = 0, lastY = 0;
			while((buffer = reader.readLine()) != null) {
				if(buffer.length() == 0) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(buffer, "\t");
				if(!st.hasMoreTokens()) {
					continue;
				}
				// The first tab field is either a // comment line, a ## line whose second field is
				// printed followed by a newline, or the x coordinate.
				buffer = st.nextToken();
				if(buffer.startsWith("//")) {
					continue;
				} else if(buffer.startsWith("##")) {
					if(st.hasMoreTokens()) {
						AppUtil.print(st.nextToken());
					}
					AppUtil.print("\n");
					continue;
				}
				int x = Integer.parseInt(buffer);
				int y = Integer.parseInt(st.nextToken());
				final int w = Integer.parseInt(st.nextToken());
				final int h = Integer.parseInt(st.nextToken());
				// Long.decode accepts decimal, 0x or # hex, and a leading minus, so codes such as
				// -3 can be written.
				final long keycode = Long.decode(st.nextToken());
				// 負の座標は直前のキーの右隣を表す
				if(x < 0) x = lastX;
				if(y < 0) y = lastY;
				final int index = this.regions.addKey(x, y, w, h, keycode, "TEST");
				// Codes -1 to -6 map to slots 0 to 5 (-3 gives -1 - (-3) = 2). Other negative
				// codes become ordinary keys with no virtual slot.
				if(keycode < 0 && -1 - (int)keycode < virtualKeyIndex.length) {
					virtualKeyIndex[-1 - (int)keycode] = index;
				}
				// After a key at x=10, w=30, y=20, a line with x=-1 and y=-1 starts at x=40, y=20.
				lastX = x + w;
				lastY = y;
			}
		} catch(IOException e) {
			// A read or parse error stops reading at that line, but the keys added before it are
			// kept and the tables below are still built from them.
			AppUtil.warnException("VKEY", e);
		} catch(NoSuchElementException e) {
			AppUtil.warnException("VKEY", e);
		} catch(IndexOutOfBoundsException e) {
			AppUtil.warnException("VKEY", e);
		} catch(NumberFormatException e) {
			AppUtil.warnException("VKEY", e);
		} finally {
			// 注意：getResourceAsStreamの場合は絶対にnullになってはならない
			if(reader != null) try {
				reader.close();
			} catch(IOException e) {
				AppUtil.exitOnException("VKEY", e);
			}
		}

		// Links each key to the next later key with the same code, else to the first earlier one,
		// else to itself, so equal codes form a cycle. For keys 1, 4 and 7 sharing a code, this
		// gives 1→4, 4→7 and 7→1.
		final int length = regions.length();
		// Both arrays are reallocated, so every key state returns to 0 on each load.
		keyStates = new int[length];
		sameCodeIndex = new int[length];
		for(int index = 0; index < length; index++) {
			sameCodeIndex[index] = index;
			long keycode = regions.getKeyCode(index);
			for(int j = index + 1; j < length; j++) {
				if(regions.getKeyCode(j) == keycode) {
					sameCodeIndex[index] = j;
					break;
				}
			}
			if(sameCodeIndex[index] == index) {
				for(int j = 0; j < index; j++) {
					if(regions.getKeyCode(j) == keycode) {
						sameCodeIndex[index] = j;
						break;
					}
				}
			}
		}

		super.setOpaque(true);
		super.setDoubleBuffered(false);
		super.enableInputMethods(false);
		// The panel's minimum, maximum and preferred sizes are all fixed to the image size.
		Dimension prefSize = new Dimension(this.width, this.height);
		super.setMaximumSize(prefSize);
		super.setMinimumSize(prefSize);
		super.setPreferredSize(prefSize);
		super.setBackground(background);
		super.repaint();
	}

	public final int getBoardWidth() {
		return width;
	}

	/**
	 * states needs at least six entries. true becomes 2 rather than 1, so init does not clear keys
	 * driven from here. Slots with no mapped key are skipped.
	 */
	public final void setStates(boolean[] states) {
		for(int i = 0, index; i < 6; i++) {
			if((index = virtualKeyIndex[i]) != -1) {
				keyStates[index] = states[i] ? 2 : 0;
			}
		}
		super.repaint();
	}

	/**
	 * Clears only state 1 and leaves the 2s written by setStates.
	 */
	public final void init() {
		for(int i = 0; i < keyStates.length; i++) {
			if(keyStates[i] == 1) {
				keyStates[i] = 0;
			}
		}
		super.repaint();
	}

	/**
	 * When onPress returns false, the key's rectangle is repainted synchronously so its overlay
	 * appears at once; returning true skips that repaint.
	 */
	private void pressKey(int index, boolean insert) {
		if(onPress(index, regions.getKeyCode(index), insert)) return;
		Rectangle region = regions.getBounds(index);
		super.paintImmediately(region);
	}

	protected abstract boolean onPress(int index, long keycode, boolean insert);

	private void releaseKey(int index, boolean insert) {
		if(onRelease(index, regions.getKeyCode(index), insert)) return;
		Rectangle region = regions.getBounds(index);
		super.paintImmediately(region);
	}

	protected abstract boolean onRelease(int index, long keycode, boolean insert);

	/**
	 * Walks the ring from the key after index back to index. It returns true when every other key
	 * with the same code is in state 0; the key's own state is not checked, and a key with a
	 * unique code is always free.
	 */
	protected final boolean isFree(int index) {
		for(int code = sameCodeIndex[index]; code != index; code = sameCodeIndex[code]) {
			if(keyStates[code] != 0) return false;
		}
		return true;
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);

		g.drawImage(image, 0, 0, width, height, 0, 0, width, height, null);

		g.setColor(overlayColor);
		// paintImmediately from pressKey and releaseKey limits the clip to one key, so only keys
		// overlapping it are filled.
		Rectangle clip = g.getClipBounds();
		for(int i = 0; i < keyStates.length; i++) {
			if(keyStates[i] == 0) continue;
			Rectangle rect = regions.getBounds(i).intersection(clip);
			if(rect.isEmpty()) continue;
			g.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
	}

	public final void mouseClicked(MouseEvent e) {
	}

	public final void mousePressed(MouseEvent e) {
		int code = regions.findIndex(e.getX(), e.getY());
		// insert is true when the event's modifiers include the left button. A press outside every
		// key does nothing.
		if(code != -1) pressKey(code, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		e.consume();
	}

	public final void mouseReleased(MouseEvent e) {
		int code = regions.findIndex(e.getX(), e.getY());
		if(code != -1) releaseKey(code, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		e.consume();
	}

	public final void mouseEntered(MouseEvent e) {
	}

	public final void mouseExited(MouseEvent e) {
		// Releases only the key recorded in pressedIndex, a field that subclasses maintain; this
		// class only reads it.
		if(pressedIndex != -1) releaseKey(pressedIndex, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		e.consume();
	}

	public final void mouseMoved(MouseEvent e) {
	}

	/**
	 * Dragging onto another key releases the old key and then presses the new one. Dragging onto
	 * empty space only releases. With no key recorded as pressed, dragging onto a key presses it.
	 */
	public final void mouseDragged(MouseEvent e) {
		if(pressedIndex != -1) {
			int code = regions.findIndex(e.getX(), e.getY());
			if(code != pressedIndex) {
				releaseKey(pressedIndex, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
				if(code != -1) pressKey(code, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
			}
		} else {
			int code = regions.findIndex(e.getX(), e.getY());
			if(code != -1) pressKey(code, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}

}
