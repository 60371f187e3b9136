import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet the host starts. It shows the game canvas and, when the game is closed, the score of
 * that game beside the best score, which is kept in a record store.
 */
public class StreetDriver extends MIDlet
  implements CommandListener {
  private Display display;
  private SDAnimationCanvas canvas;
  private Command cmPlay;
  private Command cmExit;
  private int theScore;
  private int bestScore;

  public void startApp() {
    display = Display.getDisplay(this);
    // Made only once, so a startApp after a pause keeps the running game and the same Command
    // objects that commandAction compares by identity.
    if (canvas == null) {
      canvas = new SDAnimationCanvas(this);
      cmPlay = new Command("Play", Command.SCREEN, 1);
      cmExit = new Command("Exit", Command.EXIT, 1);
    }
    display.setCurrent(canvas);
  }//end of public void startApp

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  /**
   * Takes the score of the game that was closed.
   */
  public void RRScore(int score) {
    theScore = score;
  }//end of public void RRScore

  /**
   * Keeps the best score in record 1 of the record store, then shows this game's score and the
   * best.
   */
  public void RMSScore() {
    try {
      RecordStore rs = RecordStore.openRecordStore("StreetDriver", true);
      // An empty store means there is no best yet; -1 lets any score, even 0, win, and marks that
      // record 1 must be added, not set.
      if (rs.getNumRecords() == 0)
        bestScore = -1;
      else
        bestScore = Integer.parseInt(new String(rs.getRecord(1)));
      if (theScore > bestScore) {
        byte[] data = Integer.toString(theScore).getBytes();
        if (bestScore < 0)
          rs.addRecord(data, 0, data.length);
        else
          rs.setRecord(1, data, 0, data.length);
        bestScore = theScore;
      }
      rs.closeRecordStore();
    }//end of try
    catch (RecordStoreException e) {
      // On a store failure the score screen still shows, with whatever bestScore last held.
      System.out.println("error with record store: " + e);
    }//end of catch
    Form scoreForm = new Form("StreetDriver");
    scoreForm.append("Score: " + theScore + "\n");
    scoreForm.append("Best: " + bestScore);
    scoreForm.addCommand(cmPlay);
    scoreForm.addCommand(cmExit);
    scoreForm.setCommandListener(this);
    display.setCurrent(scoreForm);
  }//end of public void RMSScore

  public void commandAction(Command c, Displayable d) {
    if (c == cmPlay) {
      canvas.reStartSA();
      display.setCurrent(canvas);
    }
    else if (c == cmExit) {
      // notifyDestroyed does not call destroyApp, so it is called here first.
      destroyApp(true);
      notifyDestroyed();
    }
  }//end of public commandAction
}
