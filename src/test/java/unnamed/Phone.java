package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game on a 240x320 MicroEmulator phone, in this JVM and with no screen (java.awt.headless), set up
 * as org.microemu.app.Headless does. RMS is in memory, so each JVM starts with none; surefire runs each
 * test class in its own JVM (reuseForks=false), so each class gets a fresh phone and empty RMS.
 * Keys go through the emulator's own keypad path (J2SEInputMethod), as a player's presses do.
 */
public final class Phone {
    /** Keys: the game actions of javax.microedition.lcdui.Canvas, and the key codes of the other keys. */
    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    /**
     * Set once by boot; non-null means the device and the in-memory RMS are already set up, so
     * boot returns at once.
     */
    private static Common emulator;
    private static NoUiDisplayComponent screen;
    /**
     * Raised on the emulator's repaint thread and read by the test thread, hence volatile; the
     * repaint listener is the only writer.
     */
    private static volatile int frames;
    /**
     * The first throwable that escaped any thread; once set, every waitUntil fails at once with it
     * as the cause.
     */
    private static volatile Throwable crash;

    private final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Sets up the emulator's device and an empty in-memory RMS, once per JVM. Tests with no MIDlet call
     * it alone; a test may also call it to put records in the RMS (RecordStorage) before start().
     */
    public static synchronized void boot() {
        if (emulator != null) return;
        // Set before the display component, fonts and images are made, so that AWT runs with no
        // screen.
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            // Later crashes are only printed, so the failure reported is the earliest one.
            if (crash == null) crash = e;
        });
        screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(image -> frames++);
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash are looked up from the classpath root, not from
                // this class's package.
                return Phone.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            // No call or browser on this phone: every platformRequest is refused.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        init("--rms", "memory", "--resizableDevice", "240", "320");
    }

    private static void init(String... params) {
        emulator.initParams(new ArrayList<String>(Arrays.asList(params)), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /**
     * Starts com.MyMidlet (startApp) and waits until its canvas has drawn its first frame. Once per JVM:
     * the game keeps its state in statics, so each test class gets one run of the game.
     */
    public static synchronized Phone start() {
        boot();
        // A second start would find the first MIDlet still registered with the bridge.
        if (MIDletBridge.getCurrentMIDlet() != null) throw new IllegalStateException("one game per JVM (per test class)");
        init("--usesystemclassloader", "com.MyMidlet");
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("com.MyMidlet")) {
            // The first crash, if any, becomes the cause, to show why startApp failed.
            throw new AssertionError("com.MyMidlet did not start", crash);
        }
        Phone phone = new Phone(midlet);
        phone.waitUntil("the first frame", () -> frames > 0, 10000);
        return phone;
    }

    /**
     * The game canvas now shown: {@code GameMain g = (GameMain) phone.game();} (typed GameCanvas so that
     * this class compiles while GameMain does not).
     */
    public GameCanvas game() {
        Displayable current = display().getCurrent();
        // An AssertionError rather than a ClassCastException, so the message names what shows
        // instead (the Form of interrupt, say).
        if (!(current instanceof GameCanvas)) throw new AssertionError("the screen shows " + current);
        return (GameCanvas) current;
    }

    /** True while com.MyMidlet has not been destroyed (notifyDestroyed or destroyApp). */
    public boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /**
     * Presses one key and keeps it down: a game action (UP..FIRE) or SOFT_LEFT, SOFT_RIGHT, STAR, POUND.
     * Returns once the game's keyPressed has run.
     */
    public void press(int key) {
        // No typed character goes with the press; the button alone names the key.
        input().buttonPressed(button(key), '\0');
        settle();
    }

    /** Lets go of a key pressed with press. Returns once the game's keyReleased has run. */
    public void release(int key) {
        input().buttonReleased(button(key), '\0');
        sleep(100); // the emulator delivers a release 50 ms late, so a quick re-press can become a repeat
        settle();
    }

    /** Presses and releases each key in turn, each held for one tick and followed by two ticks. */
    public void tap(int... keys) {
        for (int key : keys) {
            press(key);
            ticks(1);
            release(key);
            ticks(2);
        }
    }

    /**
     * Waits until the game has drawn n more frames (one frame a game tick), or the MIDlet ended; fails
     * after n seconds + 10 s. No frame is drawn while another screen hides the game (interrupt).
     */
    public void ticks(int n) {
        // Fixed before waiting, so frames drawn during the wait count toward n: with frames at 40
        // and n 3, it returns once frames reaches 43.
        final int until = frames + n;
        // The time-out grows with n, 15000 ms for n 5; a destroyed MIDlet ends the wait instead of
        // hanging it.
        waitUntil(n + " ticks", () -> frames >= until || !running(), 10000L + 1000L * n);
    }

    /**
     * Waits until the condition holds, checking it every 10 ms. A condition that throws (say, while the
     * game switches scenes) counts as not yet. Fails after timeoutMs, or at once when a thread crashed;
     * on a time-out the screen is saved to target/phone-timeout.png.
     */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Throwable last = null;
        while (true) {
            // Checked before the condition, so a crash fails the wait even when the condition
            // already holds.
            if (crash != null) throw new AssertionError("a thread crashed while waiting for " + what, crash);
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException | AssertionError e) {
                // Only the latest failure is kept; it becomes the cause of a time-out.
                last = e;
            }
            // The condition gets its check before the deadline test, so one that holds on the last
            // pass still returns.
            if (System.currentTimeMillis() > end) {
                saveScreen(new File("target/phone-timeout.png"));
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what, last);
            }
            sleep(10);
        }
    }

    /** As when a call comes in: another screen hides the game (hideNotify), then pauseApp. */
    public void interrupt() {
        // While this Form shows, the canvas draws no frames, so ticks would wait out its time-out.
        display().setCurrent(new Form("call"));
        settle();
        settle(); // the game's hideNotify is queued by the first
        // pauseApp comes only after hideNotify has run, as on a phone taking a call.
        access().pauseApp();
    }

    /** As when the call ends: startApp again, which shows the game again (showNotify). */
    public void resume() throws Exception {
        access().startApp();
        settle();
    }

    /** A copy of what the phone's 240x320 screen shows now. */
    public BufferedImage screen() {
        java.awt.Image shown = ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        // Fixed at the device's 240x320; TYPE_INT_RGB drops any alpha.
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    /** Writes the screen to a PNG file, for a person to look at. */
    public void saveScreen(File file) {
        try {
            // The absolute form has a parent even for a bare name such as "x.png", whose relative
            // getParentFile is null.
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(screen(), "png", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Destroys the MIDlet (destroyApp(true)), as the phone does on leaving. */
    public void stop() throws Exception {
        // Does nothing when the MIDlet was already destroyed.
        if (running()) access().destroyApp(true);
    }

    /** Waits until the emulator's event thread has handled every event queued so far, or the MIDlet ended. */
    private void settle() {
        // Set on the event thread, read by waitUntil on this one.
        final AtomicBoolean done = new AtomicBoolean();
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        // With no MIDlet or no display there is no queue to wait for.
        if (display == null) return;
        // The event thread runs this in turn after the events queued before it, so done marks
        // those as handled.
        display.getDisplay().callSerially(() -> done.set(true));
        waitUntil("the event queue", () -> done.get() || !running(), 10000);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting a wait short without notice.
            throw new AssertionError(e);
        }
    }

    private MIDletAccess access() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context == null) throw new AssertionError("com.MyMidlet is not running");
        return context.getMIDletAccess();
    }

    private DisplayAccess display() {
        return access().getDisplayAccess();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int key) {
        ButtonName name;
        switch (key) {
        case UP: name = ButtonName.UP; break;
        case DOWN: name = ButtonName.DOWN; break;
        case LEFT: name = ButtonName.LEFT; break;
        case RIGHT: name = ButtonName.RIGHT; break;
        // FIRE is the centre key of the pad.
        case FIRE: name = ButtonName.SELECT; break;
        case SOFT_LEFT: name = ButtonName.SOFT1; break;
        case SOFT_RIGHT: name = ButtonName.SOFT2; break;
        case STAR: name = ButtonName.KEY_STAR; break;
        case POUND: name = ButtonName.KEY_POUND; break;
        // Any other value, a digit's key code included, is refused.
        default: throw new IllegalArgumentException("no such key: " + key);
        }
        return J2SEDeviceButtonsHelper.getButton(name);
    }
}
