/*
 * Creates the game canvas on the first start and records the total score as a high score when the
 * app is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
  extends MIDlet
{
  public GameCanvas game = null;
  Display display = null;
  public static GameMIDlet instance;
  
  public GameMIDlet()
  {
    this.display = Display.getDisplay(this);
  }
  
  public void destroyApp(boolean flag)
  {
    // The score is stored before notifyDestroyed ends the app.
    SaveStore.addHighScore(GameCanvas.totalScore);
    notifyDestroyed();
  }
  
  public void pauseApp() {}
  
  public void startApp()
  {
    // instance is refreshed on every start, resumes included.
    instance = this;
    // a resume after pauseApp keeps the running canvas
    if (this.game != null)
      return;
    GameCanvas.gameState = 9;
    this.game = new GameCanvas(this.display);
  }
}
