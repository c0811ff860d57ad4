package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the MIDlet in MicroEmulator's windowless host, once per test JVM, and plays keys
final class Emulator {
    static MIDlet midlet;

    static WormsCanvas start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Worms.WormsMidlet"});
            await(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof WormsCanvas);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return (WormsCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A key pressed, held for ms and let go.
     */
    static void hold(WormsCanvas canvas, int code, long ms) throws InterruptedException {
        canvas.keyPressed(code);
        Thread.sleep(ms);
        canvas.keyReleased(code);
    }

    static void press(WormsCanvas canvas, int code) throws InterruptedException {
        hold(canvas, code, 120);
    }

    /**
     * The canvas as it paints now, a row after another.
     */
    static int[] screen(WormsCanvas canvas) {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[canvas.screenWidth * canvas.screenHeight];
        image.getRGB(rgb, 0, canvas.screenWidth, 0, 0, canvas.screenWidth, canvas.screenHeight);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /**
     * The colour at x, y of the canvas as it paints now.
     */
    static int pixel(WormsCanvas canvas, int x, int y) {
        return screen(canvas)[y * canvas.screenWidth + x];
    }
}
