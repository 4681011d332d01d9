/*
 * Runs as a timer task that loads images, level tiles and level data with a garbage collection
 * after each step, then sets the hero's start limits and marks loading done.
 */
import java.util.TimerTask;

class GameCanvasTask extends TimerTask
{
  private final GameCanvas canvas;
  
  GameCanvasTask(GameCanvas owner)
  {
    this.canvas = owner;
  }
  
  public void run()
  {
    canvas.loadImages();
    Runtime.getRuntime().gc();
    canvas.loadLevelTiles();
    Runtime.getRuntime().gc();
    System.out.println("free memory before Create Enemy " + Runtime.getRuntime().freeMemory());
    SaveStore.loadLevel();
    Runtime.getRuntime().gc();
    canvas.startX = (42 - canvas.heroImages[0].getWidth());
    canvas.topLimit = (64 - canvas.heroImages[0].getHeight());
    // Set last, so the flag goes up only after every field above is filled.
    canvas.loadingComplete = true;
  }
}
