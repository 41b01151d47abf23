/*
 * Shows a clickable keypad picture and turns clicks on its keys into emulator input. The static
 * helpers map a model number to the keyboard choices it offers, a layout index to a picture path,
 * and a selection to a key colour. The constructor either loads a stock keypad picture or builds
 * one image from a keyboard picture and a hex-pad picture, then loads the matching key map.
 * onPress and onRelease split key codes into four ranges. Codes of 0 and up go to the device.
 * Codes from -1 to -15 go to the owner as keys that latch on a single click. A code of -16 resets
 * the machine on release, and lower codes drive the owner's switches.
 */
package hal8999.panel;

import hal8999.device.EmulatorControl;
import app.frame.VirtualKeyboard;
import hal8999.editor.OptionList;
import hal8999.editor.SwingUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

public final class KeyboardPanel extends VirtualKeyboard
{
    /**
     * Picture base paths (no extension) by layout index 0 to 4: indexes 0 and 1 use the KB-02
     * picture and 2 to 4 the BS one.
     */
    private static final String[] keyboardImages = {
        "/res/keyboard/kb02",
        "/res/keyboard/kb02",
        "/res/keyboard/bskey",
        "/res/keyboard/bskey",
        "/res/keyboard/bskey"
    };
    /**
     * Default key colours, by the same layout index as keyboardImages.
     */
    private static final Color[] defaultColors = {
        new Color(0xA0B8B8), new Color(0xD2B48C), new Color(0x303030), new Color(0x303030), new Color(0xD03000)
    };
    private Machine owner;

    /**
     * A null label marks a layout that the model does not offer. Models other than 4, 5, 6, 10 and
     * 11 fall through and get null.
     */
    public static final OptionList createLabelSet(int model)
    {
        OptionList keyLabels = null;
        switch (model)
        {
        case 4:
        case 10:
            keyLabels = new OptionList(new String[] {"KB-02", "KB-02 (user)", null, null, null}, 0);
            break;
        case 5:
        case 11:
            keyLabels = new OptionList(new String[] {null, null, "BS Keyboard", "BS Keyboard (user)", "COMPO BS/80"},
                                       2);
            break;
        case 6:
            keyLabels = new OptionList(new String[] {null, null, null, "BS Keyboard (user)", "COMPO BS/80"},
                                       4);
            break;
        }
        return keyLabels;
    }
    public static final String getImagePath(int layout)
    {
        return keyboardImages[layout];
    }
    public static final Color getKeyColor(int selection, int preDefined)
    {
        // A preDefined value of -1 means no user colour, so the built-in default for the selection
        // is used.
        if (preDefined == -1) return defaultColors[selection];
        else return new Color(preDefined);
    }

    private static final Color pickColor(Machine2 config)
    {
        Color defaultColor;
        // Only when hexFull is above -2 does a KB-02 or BS keyboard use the user colour at
        // virtualKey, falling back to its default when that entry is -1. Otherwise the colour
        // depends only on whether the machine is an MTK-80.
        if ((config.isTk80Kb02 || config.isTk85Kb02) && config.hexFull > -2)
        {
            if (config.keyColors[config.virtualKey] == -1)
                defaultColor = defaultColors[config.virtualKey];
            else defaultColor = new Color(config.keyColors[config.virtualKey]);
        }
        else if ((config.isTk80bs || config.isTk85bs) && config.hexFull > -2)
        {
            if (config.keyColors[config.virtualKey] == -1)
                defaultColor = defaultColors[config.virtualKey];
            else defaultColor = new Color(config.keyColors[config.virtualKey]);
        }
        else
        {
            if (config.isMtk80) defaultColor = Machine.altKey;
            else defaultColor = Machine.lightKey;
        }
        return defaultColor;
    }

    public KeyboardPanel(Machine parent, EmulatorControl device, Machine2 config)
    {
        super(parent, device);
        this.owner = parent;
        // With no keyboard chosen (virtualKey -1), or with hexFull at -2, a stock keypad is
        // loaded. Its picture is chosen by machine flag in the order 8085, TK-80A, MTK-80, then
        // plain TK-80.
        if (config.virtualKey == -1 || config.hexFull == -2)
            load(config.is8085 ? "/res/keyboard/tk85" : config.isTk80a ? "/res/keyboard/tk80a" :
                 config.isMtk80 ? "/res/keyboard/mtk80" : "/res/keyboard/tk80", config.hexImage,
                 pickColor(config));
        else
        {
            Image kbImage = null, kbImage2 = null;
            Toolkit kit = Toolkit.getDefaultToolkit();
            File file;
            // A user keyboard picture is read only when its path names an existing regular file.
            if (config.keyLabels[config.virtualKey] != null &&
                (file = new File(config.keyLabels[config.virtualKey])).exists() &&
                file.isFile())
                kbImage = SwingUtil.loadImage(config.keyLabels[config.virtualKey], this);
            // When kbImage is still null, the bundled KB-02 or BS picture is loaded.
            if (kbImage == null)
                kbImage = SwingUtil.waitForImage(kit.getImage(
                                                     getClass().getResource(!config.isTk80Kb02 && !config.isTk85Kb02 ? "/res/keyboard/bskey.png" :
                                                                            "/res/keyboard/kb02.png")), this);
            if (config.hexImage != null && (file = new File(config.hexImage)).exists() &&
                file.isFile())
                kbImage2 = SwingUtil.loadImage(config.hexImage, this);
            if (kbImage2 == null)
                kbImage2 = SwingUtil.waitForImage(kit.getImage(
                                                      getClass().getResource(config.is8085 ? "/res/keyboard/tk85_full.png" :
                                                                             "/res/keyboard/tk80_full.png")), this);
            // The composite is 704 x 176 for KB-02 variants and 640 x 176 otherwise.
            image = new BufferedImage(!config.isTk80Kb02 && !config.isTk85Kb02 ? 640 : 704, 176, BufferedImage.TYPE_INT_ARGB);
            Graphics g;
            (g = image.getGraphics()).drawImage(kbImage2, !config.isTk80Kb02 && !config.isTk85Kb02 ?
                                                (!config.isTk80bs && !config.isTk85bs ? 0 : 470) : 528, 0, null);
            g.drawImage(kbImage, !config.isTk80Kb02 && !config.isTk85Kb02 ?
                        (!config.isTk80bs && !config.isTk85bs ? 0 : -18) : 7, 0, null);
            g.dispose();
            loadMap(getClass().getResourceAsStream(config.isTk80Kb02 ? "/res/keyboard/kb02_hex.map" :
                                                   config.isTk85Kb02 ? "/res/keyboard/kb02_h85.map" : config.isTk85bs ? "/res/keyboard/bskey_h85.map" :
                                                   "/res/keyboard/bskey_hex.map"), pickColor(config));
        }
    }

    public KeyboardPanel(Machine parent, EmulatorControl device, String layoutFile, String imageFile,
                         Color invAreaClr)
    {
        super(parent, device, layoutFile, imageFile, invAreaClr);
        owner = parent;
    }

    /**
     * keyStates holds 0 for up, 1 for pressed and 2 for latched. For device codes, pressedIndex
     * changes only on a master event.
     */
    protected final boolean onPress(int xIndex, long keyCode, boolean master)
    {
        if (keyCode >= 0)
        {
            device.setTime(keyCode);
            keyStates[xIndex] = 1;
            if (master) pressedIndex = xIndex;
        }
        else if (keyCode > -16)
        {
            owner.setKey((int)keyCode, true);
            // A click on a latched key sends the key down again and returns true, leaving the
            // state at 2 so the following release unlatches it.
            if (keyStates[xIndex] == 2) return true;
            keyStates[xIndex] = 1;
            pressedIndex = xIndex;
        }
        else if (keyCode == -16)
        {
            keyStates[xIndex] = 1;
            pressedIndex = xIndex;
        }
        else
        {
            keyStates[xIndex] = 1;
            pressedIndex = xIndex;
            owner.setSwitch((int)keyCode + 0x10, true);
        }
        return false;
    }
    protected final boolean onRelease(int xIndex, long keyCode, boolean master)
    {
        pressedIndex = -1;
        if (keyCode >= 0)
        {
            // A non-master release of a device key returns early, leaving its state untouched.
            if (!master) return true;
            else if (isFree(xIndex)) device.setCounter(keyCode);
        }
        else if (keyCode > -16)
        {
            // Walk-through: the first press sets state 1 and the key goes down. Its release sets
            // state 2 and returns true, so the key stays held. The second press keeps state 2. Its
            // release, when master and free, lets the key go and clears the state to 0.
            if (keyStates[xIndex] == 2)
            {
                if (!master) return true;
                else if (isFree(xIndex)) owner.setKey((int)keyCode, false);
            }
            else
            {
                keyStates[xIndex] = 2;
                return true;
            }
        }
        else if (keyCode == -16)
        {
            // Reset fires on release, not on press.
            owner.reset();
        }
        else
        {
            // The same 0x10 offset as in onPress, so press and release reach the same switch.
            owner.setSwitch((int)keyCode + 0x10, false);
        }
        keyStates[xIndex] = 0;
        return false;
    }
}
