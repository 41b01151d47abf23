/*
 * Turns the pointer and mouse wheel over the screen panel into paddle values from 0 to 1023.
 * Hovering and dragging update originX and originY, and getScaledX and getScaledY scale those
 * pixels to 0 to 1023. Wheel turns add to wheelValue, clamped to that range. A wheel listener is
 * attached only while a non-zero step is set.
 */
package hal8999.panel;

import app.frame.AppConfig;
import app.frame.ScreenPanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public final class WheelControl extends ScreenPanel implements MouseWheelListener
{
    private int stepBase;
    private int stepScale;
    private int wheelValue;

    public WheelControl(Machine parent, AppConfig appCfg)
    {
        super(parent, appCfg);
    }

    public final void mouseEntered(MouseEvent me)
    {
        // Hover positions are stored unclamped; only drags are clamped.
        originX = me.getX();
        originY = me.getY();
    }
    public final void mouseMoved(MouseEvent me)
    {
        originX = me.getX();
        originY = me.getY();
    }
    public final void mouseDragged(MouseEvent me)
    {
        // a drag goes on past the screen's edges; the paddle stops at them (0 to 1023)
        originX = Math.max(0, Math.min(me.getX(), width - 1));
        originY = Math.max(0, Math.min(me.getY(), height - 1));
    }

    public final void setTracking(boolean enabled)
    {
        setMouseListening(2, enabled);
    }
    public final int getScaledX()
    {
        // Shifting left by 10 before dividing scales to 0 to 1023. For example, with a width of
        // 256 and x = 128, 131072 / 256 = 512.
        return (originX << 10) / width;
    }
    public final int getScaledY()
    {
        return (originY << 10) / height;
    }

    public final void mouseWheelMoved(MouseWheelEvent mwe)
    {
        int value;
        int wheelMoved;
        // Each turn moves by a fixed base plus scale times the rotation. With base 8 and scale 4,
        // a rotation of -2 gives wheelValue - 8 - 8.
        if ((wheelMoved = mwe.getWheelRotation()) < 0)
        {
            value = wheelValue - stepBase + (stepScale * wheelMoved);
        }
        else if (wheelMoved > 0)
        {
            value = wheelValue + stepBase + (stepScale * wheelMoved);
        }
        else value = wheelValue;
        if (value < 0) wheelValue = 0;
        else if (value > 1023) wheelValue = 1023;
        else wheelValue = value;
    }
    public final void setWheelStep(int sBase, int sScale)
    {
        int listening;
        // The listener is added or removed only when the step pair switches between all zero and
        // not all zero. If the runtime lacks the wheel-listener methods, the steps are zeroed so
        // the wheel stays off.
        if ((listening = sBase == 0 & sScale == 0 ? 0 : 1) != (stepBase == 0 & stepScale == 0 ? 0 : 1))
        {
            try
            {
                if (listening != 0) addMouseWheelListener(this);
                else removeMouseWheelListener(this);
                stepBase = sBase;
                stepScale = sScale;
            }
            catch (NoSuchMethodError nsme)
            {
                stepBase = stepScale = 0;
            }
        }
        else
        {
            stepBase = sBase;
            stepScale = sScale;
        }
    }
    public final int getWheelValue()
    {
        return wheelValue;
    }
}
