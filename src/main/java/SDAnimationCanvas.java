/*
 * Runs one street-driving game on a MIDP canvas, where paint both moves and draws every object:
 * barrels, one oncoming car, a pair of roadside posts, a checkpoint line, the countdown and the
 * skid after a crash. The constructor loads the sprites and starts a java.util.Timer that runs an
 * SDAnimateTimerTask every 100 ms. showNotify lays out a 110 by 110 play area centred on the
 * screen and resets score, time and distance, so it has to run before paint can place anything
 * correctly. Key handlers change userSpeed and userX, and paint reads them on its next call. All
 * game state is held in fields shared by paint, the key handlers and the timer task, with reset
 * and display flags marking where each object is in its spawn, move and despawn cycle; gameOver
 * and reStartSA replace the timer, and the Close command stops it and hands the score to the
 * midlet.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as both the game model and its view, and is also its own command listener for the single
 * Close command.
 */
public class SDAnimationCanvas extends Canvas
  implements CommandListener {
  /**
   * Source of the random lane drift picked for each new barrel and each new car.
   */
  private Random random;
  private StreetDriver midlet;

  private Command cmClose;

  /**
   * Top strip of the scenery, drawn at bckTopX after the road objects so it covers anything behind
   * it; bckGrey is the full background drawn first each frame.
   */
  Image bck = null;
  Image bckGrey= null;
  Image user = null;
  Image userStraight = null;
  Image userRight = null;
  Image userLeft = null;
  Image leftPost = null;
  Image rightPost = null;
  Image speed1 = null;
  Image speed2 = null;
  Image speed3 = null;
  Image speed4 = null;
  Image car1Small = null;
  Image car1Medium = null;
  Image car1Large = null;
  Image car1LeftMedium = null;
  Image car1LeftLarge = null;
  Image car1RightMedium = null;
  Image car1RightLarge = null;
  /**
   * Current sprite of the oncoming car, always one of the car1 images and picked by depth band
   * each frame; the barrel collision test compares it by identity with car1Small, car1Medium and
   * car1Large.
   */
  Image car1 = null;
  Image post1 = null;
  Image post2 = null;
  Image post3 = null;
  Image post4 = null;
  Image post5 = null;
  Image bckBottom = null;
  Image smokeRight1 = null;
  Image smokeRight2 = null;
  Image smokeRight3 = null;
  Image smokeRight4 = null;
  Image smoke = null;
  Image smokeLeft1 = null;
  Image smokeLeft2 = null;
  Image smokeLeft3 = null;
  Image smokeLeft4 = null;
  Image gameover = null;
  Image checkpoint = null;
  Image finishLine = null;
  Image barrelSmall = null;
  Image barrelMedium = null;
  Image barrelLarge = null;
  /**
   * Current barrel sprite, picked by depth band; the user can only hit the barrel while this holds
   * barrelLarge.
   */
  Image barrel = null;
  /**
   * A cancelled java.util.Timer cannot schedule again, so gameOver and reStartSA build a new Timer
   * and task instead of reusing these.
   */
  private Timer tm;
  private Timer m_scheduler;
  /**
   * keyPressed, keyRepeated and keyReleased write repeatKey and m_keyCode on this task, so it must
   * be non-null before any key event arrives.
   */
  private SDAnimateTimerTask tt;
  
  private int width;
  private int height;
  int keyTest;
  /**
   * Half of how much the screen is shorter than 110 pixels, or 0 on taller screens; it is
   * subtracted from every vertical position so the scene shifts up. Height 100 gives (110 - 100) /
   * 2 = 5.
   */
  private int heightDiff;
  int upperY;
  int lowerY;
  int rightX;
  int leftX;
  int bckgrndX;
  int bckgrndY;
  int bckgrndY2;
  int actualSizeX;
  int actualSizeY;
  /**
   * Clip rectangle applied in paint, set by showNotify to the 110-pixel play area centred on the
   * screen.
   */
  int startClipX = 0;
  int xSize = 0;
  int startClipY = 0;
  int ySize = 0;

  Font theFont;
  /**
   * Formatted into stringTheLife only when changeDisplay is set.
   */
  int theLife;
  String stringTheLife;
  int scorePosX;
  int scorePosX2;
  int scorePosY;
  int theScore;
  String stringTheScore;
  /**
   * Dirty flag for the text shown on screen: the score, life and countdown strings are rebuilt
   * from their ints only at the end of a paint where this is true.
   */
  boolean changeDisplay = false;

  int minUserX;
  int maxUserX;
  int leftLightStartX;
  int lightStartY;
  int rightLightStartX;
  int rightLightLimitX;
  int userX;
  int userY;

  int speedX;
  int speedY;

  /**
   * True while the user is pressing against a side limit; keyReleased then leaves the turned
   * sprite in place instead of switching back to the straight one.
   */
  boolean userEdge = false;
  int leftLightX;
  int leftLightY;
  boolean displayLeftLight = false;
  /**
   * The left post cycles reset, then placed at its start point, then moving outward, then off the
   * left edge and reset again; this flag starts the next cycle, but only while userSpeed is
   * non-zero.
   */
  boolean resetLeftLight = true;
  int rightLightX;
  int rightLightY;
  boolean displayRightLight = false;
  boolean resetRightLight = true;
  /**
   * Depth bands on screen Y, ascending smallLevel < mediumLevel < largeLevel < bottomLevel
   * (offsets 28, 38, 55 and 110 from upperY); the band an object is in picks its sprite size and
   * movement.
   */
  int smallLevel;
  int mediumLevel;
  int largeLevel;
  int bottomLevel;

  /**
   * Allows one gear change per key press: UP and DOWN clear it, and keyReleased or the end of a
   * skid set it again, so holding the key does not keep shifting.
   */
  boolean changeGear = true;
  /**
   * Gear from 0 (stopped) to 3; keyPressed keeps it in that range, and a collision forces it to 1
   * and then to 0 when the skid ends.
   */
  int userSpeed;
  /**
   * Finish-line distance only grows while this is true; UP sets it and a DOWN press at speed 0
   * clears it.
   */
  boolean userDriving = false;
  int laneX;
  int car1StartY;
  int spareX;
  int spareY;
  int finishLineEndY;
  int finishLineStartY;
  int barrelStartY;
  int car1X;
  int car1Y;
  boolean displayCar1 = false;
  boolean resetCar1 = false;
  /**
   * Random 0 to 3 for the current car: 0 drifts right and 3 drifts left by the full speed step,
   * while 1 drifts left and 2 right at half the step, and only in the medium band.
   */
  int carDirection;
  int postL5;
  int postL4;
  int postL3;
  int postL2;
  int postL1;
  int bckBottomY;
  int bckTopX;
  int bckTopY;
  int proxCarX;
  int proxCarY;
  /**
   * True from the frame the user touches the car until the skid ends eight frames later; while
   * set, key input cannot steer or shift.
   */
  boolean hasHit = false;
  int skidCycle;
  /**
   * Frames since the collision; paint advances the smoke image every two counts and ends the skid
   * at 8.
   */
  int skidCycleCounter;
  /**
   * 0 when the user was right of the car, so the sprite turns right and the smoke appears on the
   * right; 1 for the left side.
   */
  int hitDirection;
  int smokeX;
  int smokeY;
  boolean displaySmoke = false;
  /**
   * Remaining time shown on screen; paint lowers it by one every eleventh call and adds 22 for
   * each checkpoint reached.
   */
  int countDown;
  String countDownString;

  /**
   * Distance left to the next checkpoint, counted up from -4300 by 5, 10 or 20 per frame at speeds
   * 1, 2 and 3. With upperY and heightDiff both 0, finishLineStartY is 0, so at speed 3 the line
   * appears after 4300 / 20 = 215 frames, about 21.5 s at 100 ms a frame.
   */
  int finishLineDistance;
  int finishLineCounter;
  int finishLineX;
  int finishLineY;
  boolean displayFinishLine = false;
  boolean displayCheckPointMess = false;
  /**
   * Frames the checkpoint banner has been shown; it clears once this passes 10.
   */
  int messageCounter;
  boolean gameOver = false;
  int speed1X;
  int speed1Y;
  int scorePos2Y;
  int barrelX;
  int barrelY;
  boolean displayBarrel = false;
  boolean resetBarrel = true;
  int barrelDirection;
  int barrelProxX;
  int barrelProxY;
  boolean displayBarrelImage = false;
  /**
   * Delay before the next car spawns: counts up to 60 while countCar1 is set, then triggers
   * resetCar1.
   */
  int car1Counter;
  boolean countCar1 = true;
  /**
   * Frame counter driving countDown: it climbs 0 to 10 over ten calls and the eleventh call lowers
   * countDown and sets it back to 0.
   */
  int countDownSecs;

  /**
   * Loads the images before the timer starts, so the task never sees null sprites from an
   * unfinished load; the layout is left to showNotify.
   */
  public SDAnimationCanvas(StreetDriver midlet) {
    this.midlet = midlet;
    width = getWidth();
    height = getHeight();
    random = new Random();
    cmClose = new Command("Close", Command.SCREEN, 1);
    addCommand(cmClose);

    setCommandListener(this);
    initialiseItems();

    tm = new Timer();
    tt = new SDAnimateTimerTask(this);

    // schedule the TimerTask for execution to call the run() method
    // in the TimerTask, after a delay of 0 ms., then repeat the call
    // every 100 ms.
    tm.schedule(tt, 0L, 100L);
  }//end of constructor

  protected void showNotify() {
/**
 * -x is left of screen and x is right of screen, center of screen is bckgrndX and bckgrndY - images are drawn centered on the given x, y
 * -y is top of clipped screen and y is bottom of screen display
 *
 */

    theFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // For example a 100-pixel-high screen gives heightDiff 5, and every position built from
    // heightDiff below moves up by 5.
    if (height < 110) {//screen height smaller than foreground image height
      heightDiff = 110 - height;
      heightDiff = heightDiff / 2;
    }//end of if (height < 110)
    else//screen height larger than foreground image height
      heightDiff = 0;

    // Left edge of the 110-pixel play area; width 128 gives (128 - 110) / 2 = 9 and xSize 110,
    // while an odd excess such as width 129 gives 9 and xSize 111.
    actualSizeX = (width - 110) / 2;//background image width set at 110, so where image displayed horizontally is calculated
    startClipX = actualSizeX;
    xSize = width - (actualSizeX * 2);
    // Same centring vertically; on a screen shorter than 110 the result is negative, e.g. height
    // 100 gives -5 and ySize 110, so the clip reaches above the top of the screen.
    actualSizeY = (height - 110) / 2;//background image height set at 110, so where image displayed is calculated vertically
    startClipY = actualSizeY;
    ySize = height - (actualSizeY * 2);

    // These four edges bound the play area; all following positions are offsets from leftX or
    // upperY, so the scene keeps its shape on any screen size.
    upperY = startClipY;
    lowerY = startClipY + ySize;
    leftX = startClipX;
    rightX = startClipX + xSize;
    bckgrndX = width / 2;
    // Centre used to draw the background; it is raised by heightDiff so the road stays lined up
    // with the positions below.
    bckgrndY = (height / 2) - heightDiff;
    bckBottomY = bckgrndY + 15;
    bckTopX = bckgrndX;//center of bck top is the center of the screen
    bckTopY = bckgrndY - 40;//it sits 40 pixels above the center of the background
    scorePosY = bckgrndY - 15;
    scorePosX = leftX + 90;
    scorePosX2 = leftX + 80;
    scorePos2Y = bckgrndY - 25;
    stringTheScore = "0";
    theScore = 0;
    theLife = 100;
    stringTheLife = "100";
    // keyPressed checks the limit before moving 5 pixels, so from the start at leftX + 55 the user
    // can reach leftX + 10 on the left and leftX + 100 on the right.
    minUserX = leftX + 15;//minimum start for user is front left of road
    maxUserX = leftX + 95;
    userX = bckgrndX;
    // With upperY -5 and heightDiff 5 on a 100-pixel screen this is -5 + 90 = 85, near the bottom
    // of the visible area.
    userY = upperY + (95 - heightDiff);//put user center near bottom of screen
    leftLightStartX = leftX + 54;
    lightStartY = upperY + (26 - heightDiff);
    rightLightStartX = leftX + 56;
    rightLightLimitX = leftX + 110;
    // Band edges for depth: above smallLevel an object counts as far off, and below bottomLevel it
    // has left the screen.
    smallLevel = upperY + (28 - heightDiff);
    mediumLevel = upperY + (38 - heightDiff);
    largeLevel = upperY + (55 - heightDiff);
    bottomLevel = upperY + (110 - heightDiff);
    userSpeed = 0;
    // Horizontal spawn point shared by every new car and barrel.
    laneX = leftX + 55;
    car1StartY = upperY + (30 - heightDiff);
    // Post sprite thresholds on Y, from postL5 farthest to postL1 nearest; paint compares the
    // posts' Y with postL4 to postL1 to pick post5 down to post1.
    postL5 = upperY + (29 - heightDiff);
    postL4 = upperY + (37 - heightDiff);
    postL3 = upperY + (45 - heightDiff);
    postL2 = upperY + (53 - heightDiff);
    postL1 = upperY + (62 - heightDiff);
    skidCycle = 0;
    skidCycleCounter = 0;
    // Starting time; at one unit per eleven 100-ms frames, 24 units last about 26 seconds.
    countDown = 24;
    countDownString = "24";
    finishLineDistance = -4300;
    finishLineCounter = 0;
    // The checkpoint line runs down from finishLineStartY to finishLineEndY, one play-area height
    // of 110 pixels.
    finishLineEndY = upperY + (110 - heightDiff);
    finishLineStartY = finishLineEndY - 110;
    speedX = leftX + 17;
    speedY = bckgrndY - 13;
    // Barrels start 100 pixels above the play area and stay hidden until they reach the small
    // band; at speed 3 that takes about 128 / 7, or 19 frames.
    barrelStartY = upperY - 100;
    car1Counter = 0;
  }//end of protected void showNotify

  

  /**
   * Builds the finish line as a white 100 by 3 bar in code, then loads the other sprites in one
   * try block. If any load throws, the error is printed and the loads after it are skipped,
   * leaving those fields null, but the default sprites below are still assigned.
   */
  public void initialiseItems() {
    finishLine = Image.createImage(100, 3);//create blank image
    Graphics grap = finishLine.getGraphics();//create graphics for it to paint on to
    grap.setColor(255, 255, 255);
    grap.fillRect(0, 0, 100, 3);
    try {
      bckGrey = Image.createImage("/bck3.png");
      bck = Image.createImage("/bckTop1.png");
      userStraight = Image.createImage("/carStraight.png");
      userRight = Image.createImage("/userRight.png");
      userLeft = Image.createImage("/userLeft.png");
      barrelSmall = Image.createImage("/barrelSmall1.png");
      barrelMedium = Image.createImage("/barrelMedium1.png");
      barrelLarge = Image.createImage("/barrelLarge1.png");
      speed1 = Image.createImage("/speedD1.png");
      speed2 = Image.createImage("/speedD2.png");
      speed3 = Image.createImage("/speedD3.png");
      speed4 = Image.createImage("/speedD4.png");
      car1Small = Image.createImage("/car2StraightSmall.png");
      car1Medium = Image.createImage("/car2StraightMed.png");
      car1Large = Image.createImage("/car2Straight.png");
      post1 = Image.createImage("/P1.png");
      post2 = Image.createImage("/P2.png");
      post3 = Image.createImage("/P3.png");
      post4 = Image.createImage("/P4.png");
      post5 = Image.createImage("/P5.png");
      bckBottom = Image.createImage("/bck1Bottom.png");
      car1LeftMedium = Image.createImage("/car2LeftMedium.png");
      car1LeftLarge = Image.createImage("/car2Left.png");
      car1RightMedium = Image.createImage("/car2RightMedium.png");
      car1RightLarge = Image.createImage("/car2Right.png");
      smokeRight1 = Image.createImage("/smokeRight1.png");
      smokeRight2 = Image.createImage("/smokeRight2.png");
      smokeRight3 = Image.createImage("/smokeRight3.png");
      smokeRight4 = Image.createImage("/smokeRight4.png");
      smokeLeft1 = Image.createImage("/smokeLeft1.png");
      smokeLeft2 = Image.createImage("/smokeLeft2.png");
      smokeLeft3 = Image.createImage("/smokeLeft3.png");
      smokeLeft4 = Image.createImage("/smokeLeft4.png");
      checkpoint = Image.createImage("/checkpoint1.png");
      gameover = Image.createImage("/gameover.png");
    }//end of try
    catch (Exception e) {
      System.out.println("error with image load: " + e);
    }//end of catch
    // Starting sprites: straight user car, farthest posts, and small car and barrel, which is what
    // the depth bands expect for new objects.
    user = userStraight;
    leftPost = post5;
    rightPost = post5;
    car1 = car1Small;
    barrel = barrelSmall;
  }//end of public void initialiseItems

  /**
   * Advances the game by one frame and draws it, in this order: background, countdown and
   * game-over check, barrel, car spawn, movement and collision, skid, posts, checkpoint distance,
   * then the top strip, text, gauge, posts, car, user, smoke and banners. Draw order is also
   * stacking order, so the barrel drawn early is covered by the top strip, while posts, car and
   * user are not.
   */
  public void paint(Graphics g) {

    // Fills the whole screen before setting the clip, so the area outside the play area stays
    // black.
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, width, height);//fill screen with black in preparation for drawing road
    // Everything drawn after this point is cut to the play area computed in showNotify.
    g.setClip(startClipX, startClipY, xSize, ySize);//relates to the image dimensions used in showNotify

    g.drawImage(bckGrey, bckgrndX, bckgrndY, Graphics.HCENTER | Graphics.VCENTER);//draw centered on center of screen
    // The finish line is drawn before bckBottom so the bottom image sits over it.
    if (displayFinishLine)
      g.drawImage(finishLine, finishLineX, finishLineY, Graphics.HCENTER |
                  Graphics.VCENTER);
    g.drawImage(bckBottom, bckgrndX, bckBottomY, Graphics.HCENTER |
                Graphics.VCENTER);

    // count down one unit every 10 frames
    if (countDownSecs >= 10) {
      countDown--;
      changeDisplay = true;
      countDownSecs = 0;
    }
    else
      countDownSecs++;

    // Single & evaluates both sides. While this holds, every paint calls gameOver again, which
    // cancels the timer and restarts the 100-second one-shot delay; countDown is clamped at 0 so
    // the text never shows a negative time.
    if ((countDown <= 0) & (finishLineDistance < finishLineEndY)) {
      if (countDown < 0)
        countDown = 0;
      changeDisplay = true;
      g.drawImage(gameover, bckgrndX, bckgrndY, Graphics.HCENTER |
                  Graphics.VCENTER);
      gameOver = true;
      gameOver();
    }//end of if ((countDown <= 0) & ...
    // New barrel at the lane's spawn point above the screen, with a fresh drift direction and the
    // small sprite.
    if (resetBarrel) {
      barrelX = laneX;
      barrelY = barrelStartY;
      resetBarrel = false;
      displayBarrel = true;
      // The unsigned shift clears the sign bit so the remainder is never negative; any nextInt
      // value, including a negative one, gives 0, 1, 2 or 3.
      barrelDirection = (random.nextInt() >>> 1) % 4;//barrelDirection will be a random value from 0 to 3
      barrel = barrelSmall;
    }

    // Drawn at the position from the previous frame, since the move happens below.
    if (displayBarrelImage) {
      g.drawImage(barrel, barrelX, barrelY, Graphics.HCENTER |
                  Graphics.VCENTER);
    }
    // Barrels only move while the user is moving, so at speed 0 the barrel stays where it is.
    if (displayBarrel & (userSpeed != 0)) {
      // A car covering the barrel removes it; the hit box grows with the car sprite, from 8 by 5
      // pixels at small to 17 by 11 at large. Only the straight sprites are tested, so while the
      // car shows a turned medium or large image none of these branches matches.
      if (displayCar1 & displayBarrelImage) {
        barrelProxX = Math.abs(barrelX - car1X);
        barrelProxY = Math.abs(barrelY - car1Y);
        if (car1 == car1Small) {
          if ( (barrelProxX < 8) & (barrelProxY < 5)) {
            resetBarrel = true;
            displayBarrel = false;
          }
        }
        else if (car1 == car1Medium) {
          if ( (barrelProxX < 12) & (barrelProxY < 7)) {
            resetBarrel = true;
            displayBarrel = false;
          }
        }
        else if (car1 == car1Large) {
          if ( (barrelProxX < 17) & (barrelProxY < 11)) {
            resetBarrel = true;
            displayBarrel = false;
          }
        }
      }
      // The user can only collect the barrel in its nearest band; for example a barrel 10 pixels
      // across and 12 down from the user is inside the 17 by 14 box, and it gives 25 points and
      // respawns.
      if (barrel == barrelLarge) {
        barrelProxX = Math.abs(barrelX - userX);
        barrelProxY = Math.abs(barrelY - userY);
        if ( (barrelProxX < 17) & (barrelProxY < 14)) {
          resetBarrel = true;
          displayBarrel = false;
          theScore += 25;
          changeDisplay = true;
        }
      }

      // Band checks use the barrel's Y before this frame's downward step below; directions 0 and 3
      // drift left and right by 3, 5 or 7 with speed, while 1 and 2 drift a fixed 2 pixels.
      if ( (barrelY > smallLevel) & (barrelY <= mediumLevel)) {
        displayBarrelImage = true;
        if (barrel != barrelSmall) {
          barrel = barrelSmall;
        }
        if (barrelDirection == 0) {
          if (userSpeed == 1)
            barrelX -= 3;
          else if (userSpeed == 2)
            barrelX -= 5;
          else if (userSpeed == 3)
            barrelX -= 7;
        }//end of if (barrelDirection == 0)
        else if (barrelDirection == 1) {
          barrelX -= 2;
        }
        else if (barrelDirection == 2) {
          barrelX += 2;
        }
        else if (barrelDirection == 3) {
          if (userSpeed == 1)
            barrelX += 3;
          else if (userSpeed == 2)
            barrelX += 5;
          else if (userSpeed == 3)
            barrelX += 7;
        }
      }
      else if ( (barrelY > mediumLevel) & (barrelY <= largeLevel)) {
        if (barrel != barrelMedium) {
          barrel = barrelMedium;
        }
        if (barrelDirection == 0) {
          if (userSpeed == 1)
            barrelX -= 3;
          else if (userSpeed == 2)
            barrelX -= 5;
          else if (userSpeed == 3)
            barrelX -= 7;
        }//end of if (barrelDirection == 0)
        else if (barrelDirection == 1) {
          barrelX -= 2;
        }
        else if (barrelDirection == 2) {
          barrelX += 2;
        }
        else if (barrelDirection == 3) {
          if (userSpeed == 1)
            barrelX += 3;
          else if (userSpeed == 2)
            barrelX += 5;
          else if (userSpeed == 3)
            barrelX += 7;
        }
      }
      else if ( (barrelY > largeLevel) & (barrelY <= bottomLevel)) {
        if (barrel != barrelLarge) {
          barrel = barrelLarge;
        }
        if (barrelDirection == 0) {
          if (userSpeed == 1)
            barrelX -= 3;
          else if (userSpeed == 2)
            barrelX -= 5;
          else if (userSpeed == 3)
            barrelX -= 7;
        }//end of if (barrelDirection == 0)
        else if (barrelDirection == 1) {
          barrelX -= 2;
        }
        else if (barrelDirection == 2) {
          barrelX += 2;
        }
        else if (barrelDirection == 3) {
          if (userSpeed == 1)
            barrelX += 3;
          else if (userSpeed == 2)
            barrelX += 5;
          else if (userSpeed == 3)
            barrelX += 7;
        }
      }
      else if (barrelY > bottomLevel) {
        resetBarrel = true;
        displayBarrel = false;
        displayBarrelImage = false;
      }
      // Vertical step grows with speed, so a faster user closes on the barrel sooner.
      if (userSpeed == 1) {
        barrelY += 3;
      }
      else if (userSpeed == 2) {
        barrelY += 5;
      }
      else if (userSpeed == 3) {
        barrelY += 7;
      }
    }//end of if (displayBarrel & ...

    // Cool-down between cars: starting from 0, sixty calls bring the counter to 60 and the
    // sixty-first starts a new car, about 6 seconds at 100 ms a frame.
    if (countCar1) {
      if (car1Counter < 60)
        car1Counter++;
      else {
        car1Counter = 0;
        countCar1 = false;
        resetCar1 = true;
      }
    }
    // A new car only appears while the user is moving; it starts in the small band at laneX with a
    // fresh random direction.
    if ( (resetCar1) && (userSpeed != 0)) {
      resetCar1 = false;
      displayCar1 = true;
      car1X = laneX;
      car1Y = car1StartY;
      car1 = car1Small;
      // Same unsigned-shift trick as for the barrel, giving 0 to 3.
      carDirection = (random.nextInt() >>> 1) % 4; //carDirection will be a random value from 0 to 3
      car1Counter = 0;
      countCar1 = false;
    }//end of if (resetCar1)
    // The car moves down the screen as the user drives toward it and moves up by 4 when the user
    // stops. It spawns just inside the small band, so stopping quickly pushes it to or above
    // smallLevel, where it is dropped and flagged to respawn as soon as the user moves again.
    if (displayCar1) {
      if (car1Y <= smallLevel) {
        resetCar1 = true;
        displayCar1 = false;
      }
      else if ( (car1Y > smallLevel) & (car1Y <= mediumLevel)) {
        if (car1 != car1Small) {
          car1 = car1Small;
        }
        if (userSpeed == 1)
          car1Y += 2;
        else if (userSpeed == 2)
          car1Y += 4;
        else if (userSpeed == 3)
          car1Y += 6;
        else if (userSpeed == 0)
          car1Y -= 4;
      }
      else if ( (car1Y > mediumLevel) & (car1Y <= largeLevel)) {//so we're in medium area
        // Medium band: directions 0 and 3 show the turned sprites and drift sideways by the full
        // step; 1 and 2 keep the straight sprite and drift by half the step.
        if (carDirection == 0) {
          if (car1 != car1LeftMedium)
            car1 = car1LeftMedium;
        }
        else if ( (carDirection == 1) | (carDirection == 2)) {
          if (car1 != car1Medium)
            car1 = car1Medium;
        }
        else if (carDirection == 3) {
          if (car1 != car1RightMedium)
            car1 = car1RightMedium;
        }
        if (userSpeed == 1) {
          car1Y += 2;
          if (carDirection == 0)
            car1X += 2;
          else if (carDirection == 3)
            car1X -= 2;
          else if (carDirection == 1)
            car1X--;
          else if (carDirection == 2)
            car1X++;
        }
        else if (userSpeed == 2) {
          car1Y += 4;
          if (carDirection == 0)
            car1X += 4;
          else if (carDirection == 3)
            car1X -= 4;
          else if (carDirection == 1)
            car1X -= 2;
          else if (carDirection == 2)
            car1X += 2;
        }
        else if (userSpeed == 3) {
          car1Y += 6;
          if (carDirection == 0)
            car1X += 6;
          else if (carDirection == 3)
            car1X -= 6;
          else if (carDirection == 1)
            car1X -= 3;
          else if (carDirection == 2)
            car1X += 3;
        }
        else if (userSpeed == 0) {
          // When stopped, the car slides back toward laneX while moving up; each side only moves
          // while the car is still on its drift side of the lane.
          car1Y -= 4;
          if (carDirection == 0) {
            if (car1X >= laneX)
              car1X -= 4;
          }//end of if (carDirection == 0)
          else if (carDirection == 3) {
            if (car1X <= laneX)
              car1X += 4;
          }
          else if (carDirection == 1) {
            if (car1X <= laneX)
              car1X += 2;
          }
          else if (carDirection == 2) {
            if (car1X >= laneX)
              car1X -= 2;
          }
        }

      }
      else if ( (car1Y > largeLevel) & (car1Y <= bottomLevel)) { //so we're in large area
        // Collision is tested once per crash: a car within 21 by 19 pixels of the user starts a
        // skid at speed 1, with smoke drawn 12 pixels to the side and 10 below the user.
        if (!hasHit) {
          proxCarX = Math.abs(userX - car1X);
          proxCarY = Math.abs(userY - car1Y);
          if ( (proxCarX < 21) & (proxCarY < 19)) {
            hasHit = true;
            userSpeed = 1;
            skidCycle = 0;
            skidCycleCounter = 0;
            // Ties, where userX equals car1X, count as the user being left of the car.
            if (userX > car1X) {//user is right of the car
              hitDirection = 0;
              smokeX = userX + 12;
              smokeY = userY + 10;
            }
            else if (userX <= car1X) {//user is left of the car
              hitDirection = 1;
              smokeX = userX - 12;
              smokeY = userY + 10;
            }
            displaySmoke = true;
          }//end of if ((proxCarX < 21) & (proxCarY < 19))
        }//end of if (!hasHit
        // Large band keeps the turned sprites for 0 and 3 and the straight one for 1 and 2.
        if (carDirection == 0) {
          if (car1 != car1LeftLarge)
            car1 = car1LeftLarge;
        }
        else if ( (carDirection == 1) | (carDirection == 2)) {
          if (car1 != car1Large)
            car1 = car1Large;
        }
        else if (carDirection == 3) {
          if (car1 != car1RightLarge)
            car1 = car1RightLarge;
        }

        // After a hit the car backs up 4 pixels a frame and recentres, as if the user had stopped.
        if (hasHit) {
          car1Y -= 4;
          if (carDirection == 0) {
            if (car1X >= laneX)
              car1X -= 4;
          }//end of if (carDirection == 0)
          else if (carDirection == 3) {
            if (car1X <= laneX)
              car1X += 4;
          }
          else if (carDirection == 1) {
            if (car1X <= laneX)
              car1X += 2;
          }
          else if (carDirection == 2) {
            if (car1X >= laneX)
              car1X -= 2;
          }
        }
        else {
          // In the near band only directions 0 and 3 drift sideways; 1 and 2 move straight down.
          if (userSpeed == 1) {
            car1Y += 2;
            if (carDirection == 0)
              car1X += 2;
            else if (carDirection == 3)
              car1X -= 2;
          }
          else if (userSpeed == 2) {
            car1Y += 4;
            if (carDirection == 0)
              car1X += 4;
            else if (carDirection == 3)
              car1X -= 4;
          }
          else if (userSpeed == 3) {
            car1Y += 6;
            if (carDirection == 0)
              car1X += 6;
            else if (carDirection == 3)
              car1X -= 6;
          }
          else if (userSpeed == 0) {
            car1Y -= 4;
            if (carDirection == 0) {
              if (car1X >= laneX)
                car1X -= 4;
            }//end of if (carDirection == 0)
            else if (carDirection == 3) {
              if (car1X <= laneX)
                car1X += 4;
            }
            else if (carDirection == 1) {
              if (car1X <= laneX)
                car1X += 2;
            }
            else if (carDirection == 2) {
              if (car1X >= laneX)
                car1X -= 2;
            }
          }//end of else if (userSpeed == 0
        }//end of else (hasHit
      }//end of else if (car1Y associated with large level)
      else if (car1Y > bottomLevel) {
        countCar1 = true;
        resetCar1 = false;
        car1Counter = 0;
        displayCar1 = false;
      }
    }
    // Skid runs eight frames. The counter goes up before the checks, so the first smoke image
    // shows for one frame (count 1), the next three for two frames each, and at count 8 the user
    // straightens, stops and may shift again.
    if (hasHit) {
      skidCycleCounter++;
      if (hitDirection == 0) {
        if (user != userRight)
          user = userRight;
      }
      else if (hitDirection == 1) {
        if (user != userLeft)
          user = userLeft;
      }
      if (skidCycleCounter < 2) {
        if (hitDirection == 0)
          smoke = smokeRight1;
        else if (hitDirection == 1)
          smoke = smokeLeft1;
      }
      else if ( (skidCycleCounter >= 2) & (skidCycleCounter < 4)) {
        //cycle for 2nd level of smoke
        if (hitDirection == 0)
          smoke = smokeRight2;
        else if (hitDirection == 1)
          smoke = smokeLeft2;
      }//end of else if ((s >= 2) & (s < 4))
      else if ( (skidCycleCounter >= 4) & (skidCycleCounter < 6)) {
        //cycle for 3rd level of smoke
        if (hitDirection == 0)
          smoke = smokeRight3;
        else if (hitDirection == 1)
          smoke = smokeLeft3;
      }
      else if ( (skidCycleCounter >= 6) & (skidCycleCounter < 8)) {
        //cycle for final level of smoke
        if (hitDirection == 0)
          smoke = smokeRight4;
        else if (hitDirection == 1)
          smoke = smokeLeft4;
      }
      else if (skidCycleCounter >= 8) {
        hasHit = false;
        skidCycleCounter = 0;
        changeGear = true;
        user = userStraight; //change back to straight pointing user image
        displaySmoke = false;
        userSpeed = 0; //change userSpeed back to stationary
      }//end of else if(s >= 8
    }//end of if (hasHit

    // Like the car, the left post only starts its next run while the user is moving.
    if (resetLeftLight & (userSpeed != 0)) {
      leftLightX = leftLightStartX;
      leftLightY = lightStartY;
      resetLeftLight = false;
      displayLeftLight = true;
    }//end of if (resetLeftLight)
    // The left post slides down and to the left by the same 3, 5 or 7 pixels each way, swapping to
    // a larger sprite as its Y passes each postL threshold. At speed 1 from lightStartY (offset
    // 26), it shows post5 at 26, 29, 32 and 35 and turns post4 at 38.
    if (displayLeftLight & (userSpeed != 0)) {
      if (leftLightY <= postL4) {
        if (leftPost != post5)
          leftPost = post5;
        if (userSpeed == 1) {
          leftLightY += 3;
          leftLightX -= 3;
        }
        else if (userSpeed == 2) {
          leftLightY += 5;
          leftLightX -= 5;
        }
        else if (userSpeed == 3) {
          leftLightY += 7;
          leftLightX -= 7;
        }
      }//end of if (leftLightY <= postL4
      else if ( (leftLightY > postL4) & (leftLightY <= postL3)) {
        if (leftPost != post4)
          leftPost = post4;
        if (userSpeed == 1) {
          leftLightY += 3;
          leftLightX -= 3;
        }
        else if (userSpeed == 2) {
          leftLightY += 5;
          leftLightX -= 5;
        }
        else if (userSpeed == 3) {
          leftLightY += 7;
          leftLightX -= 7;
        }
      }//end of else if (leftLightY <= postL3
      else if ( (leftLightY > postL3) & (leftLightY <= postL2)) {
        if (leftPost != post3)
          leftPost = post3;
        if (userSpeed == 1) {
          leftLightY += 3;
          leftLightX -= 3;
        }
        else if (userSpeed == 2) {
          leftLightY += 5;
          leftLightX -= 5;
        }
        else if (userSpeed == 3) {
          leftLightY += 7;
          leftLightX -= 7;
        }
      }//end of else if (leftLightY <= postL2
      else if ( (leftLightY > postL2) & (leftLightY <= postL1)) {
        if (leftPost != post2)
          leftPost = post2;
        if (userSpeed == 1) {
          leftLightY += 3;
          leftLightX -= 3;
        }
        else if (userSpeed == 2) {
          leftLightY += 5;
          leftLightX -= 5;
        }
        else if (userSpeed == 3) {
          leftLightY += 7;
          leftLightX -= 7;
        }
      }//end of else if (leftLightY <= postL1
      else if ( (leftLightY > postL1) & (leftLightX >= leftX)) {
        if (leftPost != post1)
          leftPost = post1;
        if (userSpeed == 1) {
          leftLightY += 3;
          leftLightX -= 3;
        }
        else if (userSpeed == 2) {
          leftLightY += 5;
          leftLightX -= 5;
        }
        else if (userSpeed == 3) {
          leftLightY += 7;
          leftLightX -= 7;
        }
      }//end of else if (leftLightY > postL1 & leftLightX >= leftX
      else if (leftLightX < leftX) {
        resetLeftLight = true;
        displayLeftLight = false;
      }
    }//end of if (displayLeftLight)

    // Mirror of the left post: it starts 2 pixels to the right and moves down and to the right.
    if (resetRightLight & (userSpeed != 0)) {
      rightLightX = rightLightStartX;
      rightLightY = lightStartY;
      resetRightLight = false;
      displayRightLight = true;
    }//end of if (resetRightLight)
    if (displayRightLight & (userSpeed != 0)) {
      if (rightLightY <= postL4) {
        if (rightPost != post5)
          rightPost = post5;
        if (userSpeed == 1) {
          rightLightY += 3;
          rightLightX += 3;
        }
        else if (userSpeed == 2) {
          rightLightY += 5;
          rightLightX += 5;
        }
        else if (userSpeed == 3) {
          rightLightY += 7;
          rightLightX += 7;
        }
      }//end of if (rightLightY <= postL4
      else if ( (rightLightY > postL4) & (rightLightY <= postL3)) {
        if (rightPost != post4)
          rightPost = post4;
        if (userSpeed == 1) {
          rightLightY += 3;
          rightLightX += 3;
        }
        else if (userSpeed == 2) {
          rightLightY += 5;
          rightLightX += 5;
        }
        else if (userSpeed == 3) {
          rightLightY += 7;
          rightLightX += 7;
        }
      }//end of else if (rightLightY <= postL3
      else if ( (rightLightY > postL3) & (rightLightY <= postL2)) {
        if (rightPost != post3)
          rightPost = post3;
        if (userSpeed == 1) {
          rightLightY += 3;
          rightLightX += 3;
        }
        else if (userSpeed == 2) {
          rightLightY += 5;
          rightLightX += 5;
        }
        else if (userSpeed == 3) {
          rightLightY += 7;
          rightLightX += 7;
        }
      }//end of else if (rightLightY <= postL2
      else if ( (rightLightY > postL2) & (rightLightY <= postL1)) {
        if (rightPost != post2)
          rightPost = post2;
        if (userSpeed == 1) {
          rightLightY += 3;
          rightLightX += 3;
        }
        else if (userSpeed == 2) {
          rightLightY += 5;
          rightLightX += 5;
        }
        else if (userSpeed == 3) {
          rightLightY += 7;
          rightLightX += 7;
        }
      }//end of else if (rightLightY <= postL1
      else if ( (rightLightY > postL1) & (rightLightX <= rightLightLimitX)) {
        if (rightPost != post1)
          rightPost = post1;
        if (userSpeed == 1) {
          rightLightY += 3;
          rightLightX += 3;
        }
        else if (userSpeed == 2) {
          rightLightY += 5;
          rightLightX += 5;
        }
        else if (userSpeed == 3) {
          rightLightY += 7;
          rightLightX += 7;
        }
      }//end of else if (rightLightY > postL1 & rightLightX <= rightLightLimitX)
      else if (rightLightX > rightLightLimitX) {
        resetRightLight = true;
        displayRightLight = false;
      }
    }//end of if (displayRightLight)

    // Distance only accumulates while userDriving is set, using the same step as the on-screen
    // line once that line appears.
    if (userDriving) {
      if (userSpeed == 1) {
        finishLineDistance += 5;
      }
      else if (userSpeed == 2) {
        finishLineDistance += 10;
      }
      else if (userSpeed == 3) {
        finishLineDistance += 20;
      }
      if (displayFinishLine) {
        if (userSpeed == 1)
          finishLineY += 5;
        else if (userSpeed == 2)
          finishLineY += 10;
        else if (userSpeed == 3)
          finishLineY += 20;
        // Reaching the bottom of the play area counts as passing the checkpoint: 22 more time
        // units, 50 points, the banner, and a new 4300-unit distance to the next line.
        if ( (finishLineY > finishLineEndY) & displayFinishLine) {
        	finishLineDistance = -4300;//reset the distance to the next check point
          finishLineCounter = 0;
          
          countDown += 22;//extra time for reaching the check point
          displayFinishLine = false;
          displayCheckPointMess = true;
          messageCounter = 0;
          theScore += 50;
          changeDisplay = true;
        }//end of if (finishLineY...         
      }//end of if (displayFinishLine)
      // The line appears once the distance enters the on-screen range and then moves on its own
      // finishLineY; the check on displayFinishLine stops it from being placed again on later
      // frames.
      if ( (finishLineDistance > finishLineStartY) & (finishLineDistance <
          finishLineEndY)) {
        if (!displayFinishLine) {
          displayFinishLine = true;
          finishLineX = bckgrndX;
          finishLineY = finishLineStartY;
        }
      }

    }//end of if (userDriving)
    // The banner stays for 11 paints: the setting frame and the following ones count
    // messageCounter from 0 up to 11, and the twelfth paint clears it.
    if (displayCheckPointMess)
      if (messageCounter > 10) {
        displayCheckPointMess = false;
        messageCounter = 0;
      }//end of if (messageCounter > 10
      else
        messageCounter++;

    // Drawn after the barrel, so the barrel is hidden wherever this image covers it.
    g.drawImage(bck, bckTopX, bckTopY, Graphics.HCENTER | Graphics.VCENTER);//draw top part of page
    g.setColor(0, 0, 0);
    g.setFont(theFont);
    // These strings were rebuilt at the end of the previous paint, so a score or time change shows
    // one frame after it happens.
    g.drawString(countDownString, scorePosX, scorePosY, Graphics.TOP |
                 Graphics.LEFT);
    g.drawString(stringTheScore, scorePosX2, scorePos2Y, Graphics.TOP |
                 Graphics.LEFT);
    // Gauge image for gears 0 to 3, from speed1 up to speed4.
    if (userSpeed == 0)
      g.drawImage(speed1, speedX, speedY, Graphics.HCENTER | Graphics.VCENTER);
    else if (userSpeed == 1)
      g.drawImage(speed2, speedX, speedY, Graphics.HCENTER | Graphics.VCENTER);
    else if (userSpeed == 2)
      g.drawImage(speed3, speedX, speedY, Graphics.HCENTER | Graphics.VCENTER);
    else if (userSpeed == 3)
      g.drawImage(speed4, speedX, speedY, Graphics.HCENTER | Graphics.VCENTER);

    // Posts are anchored by their bottom inner corner, so bigger sprites grow outward away from
    // the road. They are drawn every frame whatever the display flags say, at their last position.
    g.drawImage(leftPost, leftLightX, leftLightY, Graphics.BOTTOM |
                Graphics.RIGHT);
    g.drawImage(rightPost, rightLightX, rightLightY, Graphics.BOTTOM |
                Graphics.LEFT);
    if (displayCar1)
      g.drawImage(car1, car1X, car1Y, Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(user, userX, userY, Graphics.HCENTER | Graphics.VCENTER);
    if (displaySmoke)
      g.drawImage(smoke, smokeX, smokeY, Graphics.HCENTER | Graphics.VCENTER);
    // Runs after the text has been drawn, so the new strings are used from the next paint on.
    if (changeDisplay) {
      stringTheScore = Integer.toString(theScore);
      stringTheLife = Integer.toString(theLife);
      countDownString = Integer.toString(countDown);
      changeDisplay = false;
    }//end of if(changeDisplay
    if (displayCheckPointMess) {
      g.setColor(0, 255, 0);
      g.drawImage(checkpoint, bckgrndX, bckgrndY, Graphics.HCENTER |
                  Graphics.VCENTER);
    }//end of if (displayCheckPointMess
    // Drawn last so it sits over every other sprite.
    if (gameOver)
      g.drawImage(gameover, bckgrndX, bckgrndY, Graphics.HCENTER |
                  Graphics.VCENTER);

  }//end of public void paint...

  /**
   * Stops the 100-ms loop and schedules a single run of a new task after 100 seconds; a new Timer
   * is needed because the cancelled one cannot take new tasks.
   */
  public void gameOver() {
    tt.cancel();//stop the repeating task
    tm.cancel();
    tm = new Timer();
    tt = new SDAnimateTimerTask(this);
    //run once after 100 seconds
    tm.schedule(tt, 100000L);
  }//end of public void gameOver()

  /**
   * Starts a new 100-ms timer and clears every display and reset flag to its starting value.
   * Score, time, distance and positions are not touched here; showNotify sets those.
   */
  public void reStartSA() {
    tm = new Timer();
    tt = new SDAnimateTimerTask(this);
    //run every 100ms
    tm.schedule(tt, 0L, 100L);
    changeDisplay = false;
    userEdge = false;
    displayLeftLight = false;
    resetLeftLight = true;
    displayRightLight = false;
    resetRightLight = true;
    changeGear = true;
    userDriving = false;
    displayCar1 = false;
    resetCar1 = false;
    hasHit = false;
    displaySmoke = false;
    displayFinishLine = false;
    displayCheckPointMess = false;
    gameOver = false;
    displayBarrel = false;
    resetBarrel = true;
    displayBarrelImage = false;
    countCar1 = true;
    user = userStraight;
    leftPost = post5;
    rightPost = post5;
    car1 = car1Small;
    barrel = barrelSmall;
  }//end of public void reStartSA 

  protected void hideNotify() {
  }

  /**
   * Close stops the timer first, then passes theScore to the midlet with RRScore before calling
   * RMSScore.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == cmClose) {
      tt.cancel();
      tm.cancel();
      hideNotify();
      //hand the score back to the StreetDriver midlet
      midlet.RRScore(theScore);
      midlet.RMSScore();
    }//end of if (c == cmClose)

  }//end of public commandAction

  /**
   * Only devices reporting repeat events use this path.
   */
  protected void keyRepeated(int key) {
    if (hasRepeatEvents()) {
      tt.repeatKey = true;
      tt.m_keyCode = key;
    }
  }

  /**
   * Maps the key to a game action and applies it at once; the changes are drawn on the next paint.
   */
  protected void keyPressed(int key) {
    keyTest = getGameAction(key); //translate key to game action
    switch (keyTest) {
      case UP:
        // One gear per press: changeGear is false until the key is released, and no change is
        // allowed during a skid. Speed is capped at 3 and the first UP starts distance counting.
        if ( (!hasHit) & changeGear) {
          changeGear = false;
          if (userSpeed < 3)
            userSpeed++;
          if (!userDriving)
            userDriving = true;
        }
        break;
      case DOWN:
        // At speed 0 a further DOWN press clears userDriving instead of lowering the gear.
        if ( (!hasHit) & changeGear) {
          changeGear = false;
          if (userSpeed > 0)
            userSpeed--;
          else {
            if (userDriving)
              userDriving = false;
          }//end of else
        }
        break;
      case RIGHT:
        if (!hasHit) {
          // At the right limit the user does not move and shows the left-turned sprite. Otherwise
          // the user moves 5 pixels right and the top strip moves 1 pixel left, against the
          // movement.
          if (userX > maxUserX) {
            if (!userEdge)
              userEdge = true;
            if (user != userLeft)
              user = userLeft; //keep pointing left so user straight doesn't overwrite between keypresses
          }
          else {
            if (user != userRight)
              user = userRight;
            userEdge = false;

            userX += 5;
            bckTopX -= 1;
          }//end of else
        }//end of if (!hasHit)
        break;
      case LEFT:
        if (!hasHit) {
          // Mirror of RIGHT: at the left limit the right-turned sprite is shown, otherwise the
          // user moves 5 pixels left and the top strip 1 pixel right.
          if (userX < minUserX) {
            if (!userEdge)
              userEdge = true;
            if (user != userRight)
              user = userRight; //keep pointing right so user straight doesn't overwrite between keypresses
          }
          else {
            if (user != userLeft)
              user = userLeft;
            userEdge = false;

            userX -= 5;
            bckTopX += 1;
          }//end of else
        }//end of if (!hasHit)
        break;
    }//end of switch

    //set up key repeat in the timer task
    tt.repeatKey = true;
    // The raw key code is stored, not the game action, and this runs for every key, including ones
    // the switch ignored.
    tt.m_keyCode = key;
  }//end of protected void keyPressed

  protected void keyReleased(int key) {
    /* Key has been released, so stop taking repeated key presses from keyRepeated() */
    tt.repeatKey = false;
    // The straight sprite returns unless the user is against a side limit; during a skid, paint
    // sets the turned sprite again on the next frame.
    if (!userEdge)
      user = userStraight;
    // Allows the next UP or DOWN press to change gear.
    changeGear = true;
  }//end of protected void keyReleased
}
