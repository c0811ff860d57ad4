package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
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

    /**
     * Started, English chosen, splashes and title passed: the menu shows.
     */
    static WormsCanvas toMenu() throws Exception {
        WormsCanvas canvas = start();
        await(() -> canvas.ready);
        press(canvas, -5);
        await(() -> canvas.state == 8);
        press(canvas, -5);
        return canvas;
    }

    /**
     * From the menu, item 0 (against the computer) or 1 (two players), until the battle runs.
     */
    static BattleScreen battle(WormsCanvas canvas, int item) throws Exception {
        for (int i = 0; i < item; i++) {
            press(canvas, -2);
        }
        press(canvas, -5);
        await(() -> canvas.state == 11);
        return canvas.battle;
    }

    /**
     * Makes the land flat, solid from y 200 down, and stands team t's worm w at x 100 + 40 w
     * + 160 t, so that what follows does not hang on the random landscape.
     */
    static void flatten() {
        for (int row = 0; row < 128; row++) {
            for (int word = 0; word < 7; word++) {
                Terrain.bits[row][word] = row < 100 ? 0 : -1;
            }
        }
        for (int t = 0; t < Game.teamCount; t++) {
            for (int w = 0; w < Game.teams[t].worms.size(); w++) {
                Trajectory body = ((Worm) Game.teams[t].worms.elementAt(w)).trajectory;
                body.position.x = Fixed.fromInt(100 + 40 * w + 160 * t);
                body.position.y = Fixed.fromInt(198);
                body.velocity.x = 0;
                body.velocity.y = 0;
            }
        }
    }

    /**
     * Makes the land solid from x fromX to toX, from row fromRow down to the bottom.
     */
    static void solid(int fromX, int toX, int fromRow) {
        for (int c = fromX >> 1; c < toX >> 1; c++) {
            for (int row = fromRow; row < 128; row++) {
                Terrain.bits[row][c >> 5] |= 1 << (c & 31);
            }
        }
    }

    static Worm current() {
        return Game.teams[BattleScreen.currentIndex].currentWorm;
    }

    static int x(Worm worm) {
        return Fixed.toInt(worm.trajectory.position.x);
    }

    /**
     * A private static field, read or set.
     */
    static Object field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * Each key in turn, pressed and let go.
     */
    static void press(WormsCanvas canvas, int... codes) throws InterruptedException {
        for (int code : codes) {
            hold(canvas, code, 120);
        }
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
