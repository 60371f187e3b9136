import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The game as its host runs it: MicroEmulator starts StreetDriver headless in this JVM, with its
 * record store in memory, and each test works on what StreetDriver shows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreetDriverTest {
  static StreetDriver midlet;

  @BeforeClass
  public static void startHost() {
    Headless.main(new String[] {"--usesystemclassloader", "StreetDriver"});
    midlet = (StreetDriver) MIDletBridge.getCurrentMIDlet();
  }

  /** Waits for the host to show a displayable of the given type. */
  static Displayable shown(Class type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      Displayable d = Display.getDisplay(midlet).getCurrent();
      if (type.isInstance(d) && d.isShown())
        return d;
      Thread.sleep(50);
    }
    throw new AssertionError("not shown: " + type);
  }

  /** Fires the command with this label, as the host does when its soft key is pressed. */
  static void press(String label) {
    DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    Vector commands = da.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label)) {
        da.commandAction(c, da.getCurrent());
        return;
      }
    }
    fail("no command " + label);
  }

  /** The game canvas, played again from the score screen where that is shown. */
  static SDAnimationCanvas canvas() throws InterruptedException {
    if (Display.getDisplay(midlet).getCurrent() instanceof Form)
      press("Play");
    return (SDAnimationCanvas) shown(SDAnimationCanvas.class);
  }

  /** Grows by one each paint: countDownSecs counts 0..10, then countDown drops. */
  static int frames(SDAnimationCanvas c) {
    return c.countDownSecs - 11 * c.countDown;
  }

  static String scoreScreen() throws InterruptedException {
    Form f = (Form) shown(Form.class);
    return ((StringItem) f.get(0)).getText() + ((StringItem) f.get(1)).getText();
  }

  @Test
  public void job01StartShowsTheRoad() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    assertEquals(0, c.theScore);
    assertTrue(c.countDown > 20 && c.countDown <= 24);
    assertTrue("the last image loaded", c.gameover != null);
    Image screen = Image.createImage(c.getWidth(), c.getHeight());
    c.paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, c.bckgrndX - 30, c.bckgrndY + 25, 1, 1);
    assertEquals("grey road", 0xa0a0a0, pixel[0] & 0xffffff);
    screen.getRGB(pixel, 0, 1, c.speedX, c.speedY, 1, 1);
    assertEquals("gear indicator", 0x202020, pixel[0] & 0xffffff);
  }

  @Test
  public void job02FrameClockTicksEvery100ms() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    int start = frames(c);
    Thread.sleep(1000);
    int ran = frames(c) - start;
    assertTrue("frames in 1 s: " + ran, ran >= 5 && ran <= 15);

    c.gameOver();//stop the clock, then paint frame by frame
    Image screen = Image.createImage(c.getWidth(), c.getHeight());
    c.countDownSecs = 0;
    int countDown = c.countDown;
    for (int i = 0; i < 10; i++)
      c.paint(screen.getGraphics());
    assertEquals(countDown, c.countDown);
    c.paint(screen.getGraphics());
    assertEquals(countDown - 1, c.countDown);
  }

  @Test
  public void job09CloseKeepsTheBestScore() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    c.theScore = 900;
    press("Close");
    assertEquals("Score: 900\nBest: 900", scoreScreen());
    int stopped = frames(c);
    Thread.sleep(300);
    assertEquals("the game stops", stopped, frames(c));

    c = canvas();
    c.theScore = 10;
    press("Close");
    assertEquals("Score: 10\nBest: 900", scoreScreen());
  }

  @Test
  public void job10PlayAgainStartsANewGame() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    c.theScore = 5;
    c.countDown = 3;
    press("Close");
    shown(Form.class);
    press("Play");
    shown(SDAnimationCanvas.class);
    assertEquals(0, c.theScore);
    assertTrue(c.countDown > 20);
    int start = frames(c);
    Thread.sleep(300);
    assertTrue("the clock runs", frames(c) > start);
  }

  @Test
  public void job11ExitEndsTheMidlet() throws InterruptedException {
    canvas();
    press("Close");
    shown(Form.class);
    press("Exit");
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
