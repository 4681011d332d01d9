/*
 * Drives one patrolling enemy as a tick-based state machine: watch (1), attack (2), walk (3),
 * dying (4), turn (5), descend (6), ascend (7) and recoil (8). draw is the per-frame entry point:
 * it recomputes the tile cell from pixel coordinates, runs updateState, then paints the sprite,
 * the strike image and a health bar. scanAhead reads the GameCanvas map and hero cell to choose
 * states. onHit is called from outside to lower health.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

public class Walker
{

  public byte kind;
  public boolean active;
  public byte startLayer;
  public int startX;
  public int x = 0;
  public int startY;
  public int y;
  public int tileX;
  public int tileY;
  /**
   * Selects matching entries of xOffsets and yOffsets; nothing here changes it, so frames start at
   * index 0 and the body is drawn 8 px higher.
   */
  private byte frameIndex = 0;
  /**
   * -1 faces left and 1 faces right; a walk step moves direction times 2 px, and drawing mirrors
   * the sprite when it is 1.
   */
  private byte direction = -1;
  private byte[] frameSequence;

  public byte health;
  public byte maxHealth;
  byte state;
  byte cooldown = 0;
  /**
   * Ticks spent in the current state; updateState adds one before acting, so the first tick in a
   * new state sees 1.
   */
  private int timer;
  /**
   * Walk steps from the spawn point, kept between 0 and range by walking and recoil.
   */
  private int offset;
  /**
   * scanAhead checks probeLength - 1 columns ahead on each of reach rows.
   */
  private byte probeLength;
  private byte reach;

  public byte layer;
  public boolean hitting;
  public byte hitStage;
  public int hitDirection;
  /**
   * Drawn frames left to blink after a hit.
   */
  private byte flashTicks;
  private Image[] frames;
  /**
   * cycleLength is the tick gap between strikes, and delay is the wait before a layer move starts.
   */
  private byte cycleLength;
  private byte delay;
  public boolean canTurn;

  /**
   * Upper bound for offset, and the most ticks one walk lasts.
   */
  public int range;
  private byte[] xOffsets;
  private final byte[] yOffsets = new byte[] { -8, -6, -6 };

  public Walker(int x, int y, byte kind, Image[] images, int range, byte health, byte layer, boolean canTurn)
  {
    this.startX = 0;
    this.startY = 0;
    this.startLayer = 0;
    this.kind = 0;
    this.maxHealth = 0;
    this.y = 0;
    this.tileX = 0;
    this.tileY = 0;
    this.state = 0;
    this.timer = 0;
    this.probeLength = 6;
    this.reach = 4;
    this.health = 3;
    this.layer = 1;
    this.cycleLength = 30;
    this.delay = 10;
    this.flashTicks = 0;
    this.canTurn = true;
    this.range = 0;
    this.hitting = false;
    this.hitStage = 0;
    this.hitDirection = 0;
    this.offset = 0;
    this.active = true;
    this.xOffsets = new byte[] { 0, 8, 16 };
    this.frameSequence = new byte[] { 4, 5, 4, 6 };

    this.x = x;
    this.y = y;
    this.tileX = (this.x / 16);
    this.tileY = (this.y / 16);
    this.frames = images;
    this.state = 1;
    this.range = range;
    this.health = health;
    this.layer = layer;

    this.startX = x;
    this.startY = y;
    this.startLayer = layer;
    this.canTurn = canTurn;

    this.maxHealth = health;

    // Any other kind keeps the defaults of 30 and 10 set above.
    if ((kind == 0) || (kind == 1))
    {
      this.cycleLength = 30;
      this.delay = 10;
    }
    else if (kind == 2)
    {
      this.cycleLength = 15;
      this.delay = 5;
    }
    else if (kind == 3)
    {
      this.cycleLength = 5;
      this.delay = 1;
    }

    this.kind = kind;
  }

  public void updateState()
  {
    this.timer += 1;
    switch (this.state)
    {
      case 1:
        // Seeing the hero starts an attack; otherwise, after 15 ticks of watching, it turns round.
        if (scanAhead(this.direction))
        {
          this.timer = 0;
          this.state = 2;
        }
        if (this.timer >= 15)
        {
          this.timer = 0;
          this.state = 5;
        }
        break;
      case 3:
        // Each tick moves 2 px and one offset step, and the walk ends when offset reaches 0 or
        // range, or after range ticks; with range 5, walking right from offset 0, offsets 1 to 4
        // keep walking and 5 stops.
        if (this.timer < this.range)
        {
          this.x += (this.direction << 1);
          this.offset += this.direction;
          if ((this.offset <= 0) || (this.offset >= this.range))
            this.state = 1;
        }
        else
        {
          this.timer = 0;
          this.state = 1;
        }
        // The scan runs even after the walk has ended, so spotting the hero overrides the return
        // to watch.
        if (scanAhead(this.direction))
        {
          this.timer = 0;
          this.state = 2;
        }
        break;
      case 6:
        // After delay idle ticks, ticks delay+1 to delay+8 each move 4 px down, 32 px in all, and
        // tick delay+9 lands on layer 2; with delay 10 the move spans ticks 11 to 18.
        if ((this.timer > this.delay) && (this.timer < this.delay + 9))
        {
          this.hitting = false;
          this.y += 4;
        }
        else if (this.timer == this.delay + 8)
        {
          this.y += 1;
        }
        else if (this.timer == this.delay + 9)
        {
          this.state = 1;
          this.timer = 0;
          this.layer = 2;
        }
        break;
      case 7:
        // Same timing as the descent, but 32 px up and back to layer 1.
        if ((this.timer > this.delay) && (this.timer < this.delay + 9))
        {
          this.hitting = false;
          this.y -= 4;
        }
        else if (this.timer == this.delay + 8)
        {
          this.y -= 1;
        }
        else if (this.timer == this.delay + 9)
        {
          this.state = 1;
          this.timer = 0;
          this.layer = 1;
        }
        break;
      case 8:
        boolean flag = false;
        // Recoil pushes the walker back against its facing until the 8-tick cooldown ends or
        // a step would take offset out of 0..range. At the edge it returns to attack without
        // striking.
        this.cooldown -= 1;
        if ((this.offset - this.direction >= 0) && (this.offset - this.direction <= this.range))
        {
          this.x -= (this.direction << 1);
          this.offset -= this.direction;
        }
        else
        {
          this.cooldown = 0;
          flag = true;
        }
        if (this.cooldown == 0)
        {
          this.state = 2;
          if ((!this.hitting) && (!flag))
            startHit();
        }
        break;
      case 5:
        // Flips facing, starts a walk and nudges 4 px in the new direction; offset does not count
        // the nudge.
        if (this.direction == 1)
          this.direction = -1;
        else
          this.direction = 1;
        this.timer = 0;
        this.state = 3;
        this.x += (this.direction << 2);
        break;
      case 4:
        // The sound plays on tick 1, draw flickers the walker meanwhile, and on tick 5 it is
        // removed.
        if (this.timer == 1)
          GameCanvas.playSound((byte)7, 7);
        if (this.timer < 5)
          break;
        // draw returns early once active is false, so through draw the rest of this block runs
        // once.
        this.active = false;
        // the drop goes into the tile the walker faced
        int ahead = 0;
        // ahead is 1 only when facing right, so the cell is tileX + 1 facing right and tileX
        // itself facing left; at tileX 5 that is column 6 or column 5.
        if (this.direction == 1)
          ahead = 1;
        // Each cell holds three interleaved layers, so the index is (row * mapCols + column) * 3 +
        // currentLayer. An empty cell gets tile 88; an occupied one adds a coin instead.
        if (GameCanvas.mapData[((this.tileY * GameCanvas.mapCols * 3) + (this.tileX + ahead * this.direction) * 3 + GameCanvas.currentLayer)] == 0)
          GameCanvas.mapData[((this.tileY * GameCanvas.mapCols * 3) + (this.tileX + ahead * this.direction) * 3 + GameCanvas.currentLayer)] = 88;
        else
        {
          GameCanvas.coinCount += 1;
          GameCanvas.playSound((byte)5, 5);
        }
        break;
      case 2:
        if (scanAhead(this.direction))
        {
          // timer wraps to 0 right after reaching cycleLength, so with cycleLength 30 a strike
          // starts every 30 ticks while none is running.
          if ((this.timer % this.cycleLength == 0) && (!this.hitting))
            startHit();
        }
        else if (this.state == 2)
        {
          this.state = 1;
        }
        if (this.timer >= this.cycleLength)
          this.timer = 0;
        // Contact on the hero's row starts an 8-tick recoil: facing left, the hero must share the
        // walker's column; facing right, the hero must be one column to its right.
        if ((this.tileY == GameCanvas.heroRow) && (this.cooldown == 0))
        {
          if ((this.tileX == GameCanvas.heroCol) && (this.direction == -1))
          {
            this.state = 8;
            this.cooldown = 8;
          }
          if ((this.tileX == GameCanvas.heroCol - 1) && (this.direction == 1))
          {
            this.state = 8;
            this.cooldown = 8;
          }
        }
        break;
    }
  }

  /**
   * Plays sound 6 and records the facing at strike time in hitDirection; draw shows the strike
   * image only while hitting is true and hitStage is 1 or 2.
   */
  private void startHit()
  {
    GameCanvas.playSound((byte)6, 6);
    this.hitting = true;
    this.hitStage = 1;
    this.hitDirection = this.direction;
  }

  /**
   * Ignored during a layer move. Each hit costs 1 health and sets 3 blink frames. At 0 health it
   * counts a death, adds 50 to totalScore and starts dying; a hit taken mid-walk makes the walker
   * turn round.
   */
  public void onHit()
  {
    if ((this.state == 6) || (this.state == 7))
      return;
    this.health = (byte)(this.health - 1);
    this.flashTicks = 3;
    if (this.health == 0)
    {
      GameCanvas.deathCount += 1;
      this.state = 4;
      this.timer = 0;
      GameCanvas.totalScore += 50;
    }
    else if (this.state == 3)
    {
      this.state = 5;
    }
  }

  public final void draw(int cameraX, int cameraY)
  {
    if (!this.active)
      return;
    // Cells are refreshed before updating, so scanAhead and the contact test see the current
    // position; x 37 gives tileX 2.
    this.tileX = (this.x / 16);
    this.tileY = (this.y / 16);
    byte frameIdx = 0;
    byte bodyFrame = 0;
    // Outside the window of x -32 to 159 and y 1 to 159 nothing is drawn, and the walker keeps
    // updating only while it is within 4 tiles of the hero in both row and column.
    if ((cameraX + this.x < -32) || (cameraX + this.x >= 160) || (cameraY + this.y >= 160) || (cameraY + this.y <= 0))
    {
      if ((Math.abs(GameCanvas.heroRow - this.tileY) >= 5) || (Math.abs(GameCanvas.heroCol - this.tileX) >= 5))
        return;
      updateState();
      return;
    }
    updateState();
    switch (this.state)
    {
      case 1:
        frameIdx = (byte)(this.xOffsets[this.frameIndex] + 4);
        bodyFrame = (byte)(this.xOffsets[this.frameIndex] + 1);
        break;
      case 5:
        bodyFrame = (byte)(this.xOffsets[this.frameIndex] + 7);
        break;
      case 2:
        frameIdx = (byte)(this.xOffsets[this.frameIndex] + 4);
        bodyFrame = (byte)(this.xOffsets[this.frameIndex] + 2);
        break;
      case 3:
      case 8:
        // Walking and recoil cycle the first frame through frameSequence 4, 5, 4, 6, chosen by
        // timer % 4.
        frameIdx = (byte)(this.xOffsets[this.frameIndex] + this.frameSequence[(this.timer % 4)]);
        bodyFrame = (byte)(this.xOffsets[this.frameIndex] + 1);
        break;
      case 6:
      case 7:
        // During a layer move the walking frames show only after tick 10.
        if (this.timer > 10)
        {
          frameIdx = (byte)(this.xOffsets[this.frameIndex] + this.frameSequence[(this.timer % 4)]);
          bodyFrame = (byte)(this.xOffsets[this.frameIndex] + 1);
        }
        else
        {
          frameIdx = (byte)(this.xOffsets[this.frameIndex] + 4);
          bodyFrame = (byte)(this.xOffsets[this.frameIndex] + 1);
        }break;
    }
    if ((this.state != 4) && (this.state != 5))
    {
      // blink while recently hit
      if ((this.timer % 2 == 0) || (this.flashTicks == 0))
      {
        // flashTicks drops only on drawn frames, and while it is above 0 only even ticks draw, so
        // 3 flash frames spread over about 6 ticks.
        if (this.flashTicks > 0)
          this.flashTicks = (byte)(this.flashTicks - 1);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT; facing right uses DirectGraphics with
        // 8192, its horizontal flip, and moves the body and strike image to the other side.
        if (this.direction == -1)
        {
          GameCanvas.g.drawImage(this.frames[frameIdx], cameraX + this.x, cameraY + this.y, 36);
          GameCanvas.g.drawImage(this.frames[bodyFrame], cameraX + this.x - 1, cameraY + this.y + this.yOffsets[this.frameIndex], 36);
          if ((this.hitStage > 0) && (this.hitStage < 3) && (this.hitting))
            GameCanvas.g.drawImage(GameCanvas.objectImages[10], cameraX + this.x - 4, cameraY + this.y + this.yOffsets[this.frameIndex] - 10, 36);
        }
        else if (this.direction == 1)
        {
          GameCanvas.directGraphics.drawImage(this.frames[frameIdx], cameraX + this.x, cameraY + this.y, 36, 8192);
          GameCanvas.directGraphics.drawImage(this.frames[bodyFrame], cameraX + this.x + 1, cameraY + this.y + this.yOffsets[this.frameIndex], 36, 8192);
          if ((this.hitStage > 0) && (this.hitStage < 3) && (this.hitting))
            GameCanvas.g.drawImage(GameCanvas.objectImages[10], cameraX + this.x + 27, cameraY + this.y + this.yOffsets[this.frameIndex] - 10, 36);
        }
      }
    }
    else if (this.state == 5)
    {
      if ((this.timer % 2 == 0) || (this.flashTicks == 0))
      {
        if (this.flashTicks > 0)
          this.flashTicks = (byte)(this.flashTicks - 1);
        if (this.direction == -1)
        {
          GameCanvas.g.drawImage(this.frames[bodyFrame], cameraX + this.x, cameraY + this.y, 36);
        }
        else if (this.direction == 1)
        {
          GameCanvas.directGraphics.drawImage(this.frames[bodyFrame], cameraX + this.x, cameraY + this.y, 36, 8192);
        }
      }
    }
    else if ((this.state == 4) && (this.timer % 2 == 0))
    {
      if (this.direction == -1)
      {
        GameCanvas.g.drawImage(this.frames[this.xOffsets[this.frameIndex]], cameraX + this.x + 12, cameraY + this.y + 5, 36);
      }
      else if (this.direction == 1)
      {
        GameCanvas.directGraphics.drawImage(this.frames[this.xOffsets[this.frameIndex]], cameraX + this.x - 20, cameraY + this.y + 5, 36, 8192);
      }
    }
    // No bar is drawn once health reaches 0.
    if (this.health <= 0)
      return;
    int shift = 0;
    // The bar is 9 px wide and healthBar is its filled part: 2 of 3 health gives 2 * 9 / 3 = 6 px
    // in the first color and 3 px in the second.
    int healthBar = this.health * 9 / this.maxHealth;
    if (this.direction == -1)
      shift = 7;
    // Black lines at -31 and -29 frame the colored row at -30, shifted 7 px right when facing
    // left.
    GameCanvas.g.setColor(0);
    GameCanvas.g.drawLine(cameraX + this.x + 5 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 29, cameraX + this.x + 14 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 29);
    GameCanvas.g.drawLine(cameraX + this.x + 5 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 31, cameraX + this.x + 14 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 31);
    GameCanvas.g.setColor(3776468);
    if (this.maxHealth == this.health)
    {
      GameCanvas.g.drawLine(cameraX + this.x + 5 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 30, cameraX + this.x + 14 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 30);
    }
    else
    {
      GameCanvas.g.drawLine(cameraX + this.x + 5 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 30, cameraX + this.x + 5 + healthBar + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 30);
      GameCanvas.g.setColor(5505281);
      GameCanvas.g.drawLine(cameraX + this.x + 5 + healthBar + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 30, cameraX + this.x + 14 + shift, cameraY + this.y + this.yOffsets[this.frameIndex] - 30);
    }
  }

  /**
   * Searches reach rows, from the walker's row upward, and on each row the probeLength - 1 columns
   * in front; with the defaults, a walker at tileX 10 facing left checks columns 9 to 5 on rows
   * tileY to tileY - 3. It returns whether the hero's cell matched, but returns false when it
   * starts a layer move.
   */
  private final boolean scanAhead(byte dir)
  {
    boolean spotted = false;
    byte step = 1;
    for (byte row = 0; row < this.reach; row = (byte)(row + 1))
    {
      while (step < this.probeLength)
      {
        byte tile = GameCanvas.mapData[((this.tileY - row) * GameCanvas.mapCols * 3 + (this.tileX + step * dir) * 3 + GameCanvas.currentLayer)];
        // Tile 125 or 94 cuts the row short: step goes to 0 and row advances, so this pass tests
        // the walker's own column on the next row and the sweep restarts there.
        if ((tile == 125) || (tile == 94))
        {
          step = 0;
          row = (byte)(row + 1);
        }
        // The hero may be row tiles above or below, though only rows above are read from the map;
        // once spotted is set it stays true.
        if (((this.tileY - row == GameCanvas.heroRow) || (this.tileY + row == GameCanvas.heroRow)) && (this.tileX + step * dir == GameCanvas.heroCol))
          spotted = true;
        // A hero seen on the other layer makes a turnable, attacking walker change layer: from
        // layer 1 it goes down to a hero below, from layer 2 up to a hero above.
        if ((GameCanvas.currentLayer != this.layer) && (spotted) && (this.canTurn) && (this.state == 2))
        {
          if ((this.layer == 1) && (this.tileY + row == GameCanvas.heroRow) && (GameCanvas.currentLayer != this.layer))
          {
            this.timer = 0;
            this.state = 6;
            return false;
          }
          if ((this.layer == 2) && (this.tileY - row == GameCanvas.heroRow) && (GameCanvas.currentLayer != this.layer))
          {
            this.timer = 0;
            this.state = 7;
            return false;
          }
        }
        step += 1;
      }
      step = 1;
    }
    return spotted;
  }
}
