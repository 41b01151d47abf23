/*
 * A printer slot with nothing attached: it logs an empty board when built and reports itself as
 * not connected.
 */
package hal8999.u80.audio;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;

public final class PrinterDevice implements EmulatorControl {

    public PrinterDevice(final byte dip) {
        AppUtil.logEntry("PRN", "== Null Board ==");
    }

    public final String getName2() {
        return "PRN : == NC ==";
    }

}
