/*
 * Runs the game inside MicroEmulator and drives it like a player would: helpers wait for a screen,
 * fire soft-key commands, tap keys, stop the timer and paint frames by hand, then read canvas
 * fields and screen pixels. Every test shares one MIDlet, one canvas and one record store, so a
 * test either starts a fresh game with newGame or goes on from whatever state the previous test
 * left. The tests run in name order, which lets test09 rely on the lower best scores of earlier
 * games and lets test11, which exits the MIDlet, run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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
  /**
   * Set once in startHost and used by every helper to find the MIDlet's display.
   */
  static StreetDriver midlet;

  /**
   * Runs once for the whole class, so every test shares this single running MIDlet.
   */
  @BeforeClass
  public static void startHost() {
    // Loads the MIDlet with the system class loader, so the cast below and the test's direct field
    // reads work on the same classes the test is compiled against.
    Headless.main(new String[] {"--usesystemclassloader", "StreetDriver"});
    midlet = (StreetDriver) MIDletBridge.getCurrentMIDlet();
  }

  /** Waits for the host to show a displayable of the given type. */
  static Displayable shown(Class type) throws InterruptedException {
    // Polls 100 times at 50 ms, giving up after about 5 s; isShown is also checked, because
    // getCurrent can change before the screen is actually shown.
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
    // Only the commands of the screen now shown are searched, and the first one whose label
    // matches is fired.
    Vector commands = da.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label)) {
        // Sends the command through the emulator's display so it reaches the listener of the
        // current screen, for example StreetDriver.commandAction for Play or Exit on the score
        // form.
        da.commandAction(c, da.getCurrent());
        return;
      }
    }
    fail("no command " + label);
  }

  /** The game canvas, played again from the score screen where that is shown. */
  static SDAnimationCanvas canvas() throws InterruptedException {
    // On the score form, Play calls reStartSA and shows the canvas again, so the same canvas
    // object comes back.
    if (Display.getDisplay(midlet).getCurrent() instanceof Form)
      press("Play");
    return (SDAnimationCanvas) shown(SDAnimationCanvas.class);
  }

  /** A new game: Close, then Play from the score screen. */
  static SDAnimationCanvas newGame() throws InterruptedException {
    // Makes sure the canvas is showing first, so that its Close command can be found.
    canvas();
    press("Close");
    shown(Form.class);
    return canvas();
  }

  /** Stops the 100 ms clock the way the game does; the test then paints frame by frame. */
  static Image stopClock(SDAnimationCanvas c) throws InterruptedException {
    // After this the timer no longer paints, so frames and countdown change only through the paint
    // helper, which keeps the counts exact.
    c.gameOver();
    Thread.sleep(200);//let a repaint already asked for finish
    return Image.createImage(c.getWidth(), c.getHeight());
  }

  static void paint(SDAnimationCanvas c, Image screen, int frames) {
    for (int i = 0; i < frames; i++)
      c.paint(screen.getGraphics());
  }

  /** Presses and releases the key of a game action, n times. */
  static void tap(SDAnimationCanvas c, int action, int n) {
    for (int i = 0; i < n; i++) {
      c.keyPressed(c.getKeyCode(action));
      c.keyReleased(c.getKeyCode(action));
    }
  }

  static int pixel(Image screen, int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // getRGB returns ARGB; the mask removes alpha so the value can be compared with 0xRRGGBB
    // constants.
    return rgb[0] & 0xffffff;
  }

  /** Grows by one each paint: countDownSecs counts 0..10, then countDown drops. */
  static int frames(SDAnimationCanvas c) {
    // Example: countDownSecs 10 with countDown 22 gives 10 - 242 = -232; on the next paint
    // countDownSecs is 0 and countDown 21, giving 0 - 231 = -231.
    return c.countDownSecs - 11 * c.countDown;
  }

  static String scoreScreen() throws InterruptedException {
    Form f = (Form) shown(Form.class);
    // Form.append(String) adds a StringItem, so items 0 and 1 are the score line and the best
    // line.
    return ((StringItem) f.get(0)).getText() + ((StringItem) f.get(1)).getText();
  }

  @Test
  public void test01StartShowsTheRoad() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    assertEquals(0, c.theScore);
    assertTrue(c.countDown > 20 && c.countDown <= 24);
    assertTrue("the last image loaded", c.gameover != null);
    Image screen = Image.createImage(c.getWidth(), c.getHeight());
    c.paint(screen.getGraphics());
    assertEquals("grey road", 0xa0a0a0, pixel(screen, c.bckgrndX - 30, c.bckgrndY + 25));
    assertEquals("gear indicator", 0x202020, pixel(screen, c.speedX, c.speedY));
  }

  @Test
  public void test02FrameClockTicksEvery100ms() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    int start = frames(c);
    Thread.sleep(1000);
    int ran = frames(c) - start;
    // About 10 frames are expected at 100 ms; the wide range allows for timer jitter.
    assertTrue("frames in 1 s: " + ran, ran >= 5 && ran <= 15);

    Image screen = stopClock(c);
    c.countDownSecs = 0;
    int countDown = c.countDown;
    // Starting from countDownSecs 0, ten paints bring it to 10 without changing countDown; the
    // eleventh paint decrements countDown.
    paint(c, screen, 10);
    assertEquals(countDown, c.countDown);
    paint(c, screen, 1);
    assertEquals(countDown - 1, c.countDown);
  }

  @Test
  public void test03GearsStepOnePressAtATime() throws InterruptedException {
    SDAnimationCanvas c = newGame();
    c.keyPressed(c.getKeyCode(Canvas.UP));
    Thread.sleep(350);//the timer task repeats the held key
    assertEquals(1, c.userSpeed);
    c.keyReleased(c.getKeyCode(Canvas.UP));
    // From gear 1, three taps would give 4, but the gear stops at 3.
    tap(c, Canvas.UP, 3);
    assertEquals("top gear", 3, c.userSpeed);
    tap(c, Canvas.DOWN, 3);
    assertEquals(0, c.userSpeed);
    assertTrue(c.userDriving);
    tap(c, Canvas.DOWN, 1);
    assertEquals(0, c.userSpeed);
    assertFalse("DOWN in gear 0 stops driving", c.userDriving);
  }

  @Test
  public void test04SteeringStepsToTheRoadEdges() throws InterruptedException {
    SDAnimationCanvas c = newGame();
    int x = c.userX;
    tap(c, Canvas.RIGHT, 1);
    assertEquals(x + 5, c.userX);
    assertTrue("release straightens", c.user == c.userStraight);
    c.keyPressed(c.getKeyCode(Canvas.RIGHT));
    assertTrue(c.user == c.userRight);
    Thread.sleep(350);//the timer task repeats the held key
    c.keyReleased(c.getKeyCode(Canvas.RIGHT));
    // Each step moves 5 pixels, so 350 ms of repeats at 100 ms gives at least three steps.
    assertTrue("held key keeps steering: " + c.userX, c.userX >= x + 15);
    tap(c, Canvas.RIGHT, 30);
    // The car ends above maxUserX by at most one step, so one last 5-pixel move past the bound is
    // allowed.
    assertTrue(c.userX > c.maxUserX && c.userX <= c.maxUserX + 5);
    tap(c, Canvas.LEFT, 40);
    assertTrue(c.userX < c.minUserX && c.userX >= c.minUserX - 5);
  }

  @Test
  public void test05TrafficAndTheSkid() throws InterruptedException {
    SDAnimationCanvas c = newGame();
    Image screen = stopClock(c);
    paint(c, screen, 70);
    assertFalse("nothing comes while stopped", c.displayLeftLight | c.displayCar1);
    tap(c, Canvas.UP, 1);
    paint(c, screen, 1);
    assertTrue(c.displayLeftLight & c.displayRightLight & c.displayCar1);
    int carY = c.car1Y;
    paint(c, screen, 1);
    assertTrue("the car comes down", c.car1Y > carY);

    for (int side = -1; side <= 1; side += 2) {//the car left, then right of the user
      c.resetCar1 = false;
      c.displayCar1 = true;
      c.carDirection = 1;
      c.car1X = c.userX + 10 * side;
      c.car1Y = c.userY - 10;//in the large band
      paint(c, screen, 1);
      assertTrue(c.hasHit & c.displaySmoke);
      // Car on the left (side -1) puts smoke at userX + 12; car on the right puts it at userX -
      // 12.
      assertEquals("smoke away from the car", -12 * side, c.smokeX - c.userX);
      tap(c, Canvas.UP, 1);
      assertEquals("no gear change in a skid", 1, c.userSpeed);
      // Together with the first paint, the skid lasts seven paints and ends on the eighth.
      paint(c, screen, 6);
      assertTrue(c.hasHit);
      paint(c, screen, 1);
      assertFalse(c.hasHit | c.displaySmoke);
      assertEquals("stopped after the skid", 0, c.userSpeed);
      // Puts the car back in gear 1 so the second pass checks the same skid from the same gear.
      tap(c, Canvas.UP, 1);
    }
  }

  @Test
  public void test06BarrelScores25Once() throws InterruptedException {
    SDAnimationCanvas c = newGame();
    Image screen = stopClock(c);
    tap(c, Canvas.UP, 1);
    c.resetBarrel = false;
    c.displayBarrel = true;
    c.barrelDirection = 1;
    c.barrelX = c.userX + 5;
    c.barrelY = c.userY - 20;//large band, just ahead of the user
    // Twelve paints let the barrel stay over the car for several frames, yet only one 25 is
    // scored.
    paint(c, screen, 12);
    assertEquals(25, c.theScore);

    c.resetBarrel = false;//a car meets the barrel
    c.displayBarrel = true;
    c.displayBarrelImage = true;
    c.barrelY = c.mediumLevel + 5;
    c.resetCar1 = false;
    c.displayCar1 = true;
    c.car1 = c.car1Medium;
    c.car1X = c.barrelX;
    c.car1Y = c.barrelY;
    paint(c, screen, 1);
    assertFalse("the car removes the barrel", c.displayBarrel);
    assertEquals(25, c.theScore);
  }

  @Test
  public void test07CheckpointAddsTimeAndScore() throws InterruptedException {
    SDAnimationCanvas c = newGame();
    Image screen = stopClock(c);
    tap(c, Canvas.UP, 3);
    // With countDownSecs at 0, up to ten paints cannot decrement countDown, so the +22 below is
    // exact.
    c.countDownSecs = 0;
    int countDown = c.countDown;
    c.finishLineDistance = c.finishLineStartY - 20;
    for (int i = 0; i < 10 && !c.displayCheckPointMess; i++)
      paint(c, screen, 1);
    assertTrue(c.displayCheckPointMess);
    assertEquals(countDown + 22, c.countDown);
    assertEquals(50, c.theScore);
    assertEquals("checkpoint message", 0x20c020, pixel(screen, c.bckgrndX, c.bckgrndY));
    assertTrue("the line is not shown again", !c.displayFinishLine && c.finishLineDistance < 0);
  }

  @Test
  public void test08GameOverStopsTheClock() throws InterruptedException {
    SDAnimationCanvas c = newGame();
    Image screen = stopClock(c);
    c.countDown = 0;
    c.finishLineDistance = c.finishLineEndY;//the line is being passed
    paint(c, screen, 1);
    // With the finish line being passed, a countdown of zero does not end the game.
    assertFalse(c.gameOver);

    c = newGame();
    c.countDown = 0;
    // This time the timer is running, so the game-over check happens within a few ticks.
    Thread.sleep(300);
    assertTrue(c.gameOver);
    int stopped = frames(c);
    Thread.sleep(300);
    assertEquals("the clock stops", stopped, frames(c));
    c.paint(screen.getGraphics());
    assertEquals("game-over image", 0xc02020, pixel(screen, c.bckgrndX, c.bckgrndY));
  }

  @Test
  public void test09CloseKeepsTheBestScore() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    c.theScore = 900;
    press("Close");
    // 900 is higher than any score from earlier tests, so it becomes the stored best.
    assertEquals("Score: 900\nBest: 900", scoreScreen());
    int stopped = frames(c);
    Thread.sleep(300);
    assertEquals("the game stops", stopped, frames(c));

    c = canvas();
    c.theScore = 10;
    press("Close");
    // The lower score leaves record 1 unchanged.
    assertEquals("Score: 10\nBest: 900", scoreScreen());
  }

  @Test
  public void test10PlayAgainStartsANewGame() throws InterruptedException {
    SDAnimationCanvas c = canvas();
    c.theScore = 5;
    c.countDown = 3;
    // Playing again reuses the same canvas object and resets it instead of building a new one.
    assertTrue(c == newGame());
    assertEquals(0, c.theScore);
    assertTrue(c.countDown > 20);
    int start = frames(c);
    Thread.sleep(300);
    assertTrue("the clock runs", frames(c) > start);
  }

  @Test
  public void test11ExitEndsTheMidlet() throws InterruptedException {
    canvas();
    press("Close");
    shown(Form.class);
    press("Exit");
    // Exit calls notifyDestroyed, after which the bridge no longer reports this MIDlet.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
