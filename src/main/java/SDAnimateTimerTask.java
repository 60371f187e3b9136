import java.util.TimerTask;

/**
 * The game's clock. Each run asks the canvas for a repaint, and each paint is one frame. While a
 * key is held (repeatKey), the stored raw key code is first handed back to the canvas's
 * keyPressed, so a held LEFT or RIGHT keeps steering.
 */
public class SDAnimateTimerTask extends TimerTask {
  private SDAnimationCanvas canvas;
  boolean repeatKey = false;
  int m_keyCode;

  public SDAnimateTimerTask(SDAnimationCanvas canvas) {
    this.canvas = canvas;
  }//end of constructor

  public void run() {
    // The held key is replayed before the repaint request, so the next frame already shows its
    // effect.
    if (repeatKey)
      canvas.keyPressed(m_keyCode);
    canvas.repaint();
  }//end of public void run
}
