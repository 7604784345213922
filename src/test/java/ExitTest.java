/*
 * Selecting EXIT and pressing fire destroys the MIDlet; the emulator bridge then no longer reports
 * the same MIDlet instance.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.boot();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.canvas.entry = 3;
        Phone.press(Phone.FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
