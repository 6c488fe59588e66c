/*
 * Runs the single projectile in flight, all in static state. launch turns angle and power into
 * fixed-point velocities, and each update moves the shot one tick under gravity and wind, turns
 * the rocket sprite toward its heading and records a fading trail. In phase 0 it traces the
 * segment since the last tick against the terrain. A hit calls explode, which carves the terrain,
 * starts the blast animation and queues damage on nearby worms. Once the shot has hit or left the
 * play area, checkFinished waits for the blast and trail to fade, then ends the turn.
 * loadResources must run before launch.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Shot
{
  public static final int NO_TIME = -1;
  public static final int ZERO = 0;
  public static final int GRAVITY = -2501;
  public static final int OFF = 0;
  public static final int ON = 1;
  public static int state;
  public static int unusedA;
  public static int unusedB;
  public static int curX;
  public static int curY;
  public static int prevX;
  public static int prevY;
  public static Sprite shotSprite;
  public static final int TRAIL_SIZE = 10;
  public static Terrain terrain;
  public static int startX;
  public static int startY;
  public static int timeScale;
  public static int velScale;
  /**
   * Position and velocity use 16 fractional bits; update reads only element 0.
   */
  public static int[] velY = new int[4];
  public static int[] velX = new int[4];
  public static int[] posY = new int[4];
  public static int[] posX = new int[4];
  public static int[] fallVel = new int[4];
  public static int[] gravityStep = new int[4];
  public static long startTime;
  public static int unusedC;
  /**
   * 0 checks collisions each tick; -1 means the flight is over and update only waits for the
   * effects to fade.
   */
  public static int phase;
  public static GameScreen world;
  public static Random random = new Random();
  public static int[] targetX = new int[4];
  public static int[] targetY = new int[4];
  public static int[] targetAngle = new int[4];
  public static boolean[] targetSet = new boolean[4];
  public static int explodeX;
  public static int explodeY;
  public static long explodeTime;
  public static Sprite explosionSprite;
  public static int power;
  public static int angle;
  public static int lastX;
  public static int lastY;
  public static int sampleX;
  public static int sampleY;
  public static int deltaX;
  public static int deltaY;
  public static int targetFrame;
  public static int windAccum;
  public static int wind;
  /**
   * Each trail slot holds a past position and a life that counts down from 10 to 0.
   */
  public static int[] trailX = new int[15];
  public static int[] trailY = new int[15];
  public static int[] trailLife = new int[15];
  public static int trailIndex;
  public static int stepCount;
  public static Worm owner;

  public static void loadResources() {
    shotSprite = Resources.loadSprite("w_rocket.kspr").createRotations(18);
    explosionSprite = Resources.loadSprite("expl1.kspr");
  }

  public static void launch(GameScreen game, Terrain ground, Worm shooter, int phase, int sx, int sy, int windIn, int power, int angle, boolean resetStart)
  {
    shotSprite.setVisible(true);
    owner = shooter;
    wind = windIn;
    world = game;
    Shot.phase = phase;

    // Power below 22 is raised to 22.
    if (power < 22) {
      power = 22;
    }
    state = ON;
    terrain = ground;
    stepCount = 0;

    startX = lastX = prevX = curX = sx;
    startY = lastY = prevY = curY = sy;

    windAccum = 0;

    Shot.power = power;
    Shot.angle = angle;
    shotSprite.setFrame((angle + 270) % Resources.sinTable.length / 20);
    if (resetStart)
      startTime = Worms.elapsedTime();
    // Clearing the blast time arms explode for this shot.
    explodeTime = NO_TIME;

    velScale = 30;

    // Vertical speed uses sin(angle), horizontal uses the table shifted by 90 steps, each scaled
    // by power and then velScale.
    velY[0] = (Resources.sinTable[(angle % Resources.sinTable.length)] * power);
    velX[0] = (Resources.sinTable[((angle + 90) % Resources.sinTable.length)] * power);
    timeScale = 60;
    velY[0] *= velScale;
    velX[0] *= velScale;
    posY[0] = 0;
    posX[0] = 0;
    gravityStep[0] = (GRAVITY * velScale);
    fallVel[0] = (0 * velScale);

    explosionSprite.setVisible(false);

    // A trail slot of -1 is skipped by paint until the slot is filled.
    for (int i = 0; i < trailX.length; i++) {
      trailX[i] = -1;
      trailY[i] = -1;
    }
    trailIndex = 0;
  }

  private static void explode(int hitX, int hitY, Sprite blast)
  {
    // The rocket is hidden even when a blast is already running.
    shotSprite.setVisible(false);

    // Only the first hit starts a blast; later calls return until paint clears explodeTime after
    // the last frame.
    if (explodeTime != NO_TIME) {
      return;
    }
    try
    {
      if (MainMenu.isVibrationOn())
        DeviceControl.startVibra(1, 100L);
    }
    catch (Exception localException) {
    }
    blast.setVisible(true);
    explodeX = hitX;
    explodeY = hitY;
    // Carves with the blast sprite centred on the hit point.
    terrain.carve(blast, explodeX - blast.width / 2, explodeY - blast.height / 2);
    explodeTime = Worms.elapsedTime();

    blast.setVisible(true);

    int blastRadius = 25;
    int blastRadiusSq = blastRadius * blastRadius;
    int damageScale = 3276;

    // worms near the blast take damage, more the closer they are
    for (int g = 0; g < world.team.length; g++) {
      for (int i = 0; i < world.team[g].activeWorms.length; i++) {
        Worm worm = world.team[g].activeWorms[i];
        int wormDx = worm.x - explodeX;
        int wormDy = worm.y - explodeY;
        int wormDistSq = wormDx * wormDx + wormDy * wormDy;
        if (wormDistSq < blastRadiusSq) {
          // Damage falls off with squared distance: at distance 0, 625*3276>>16 = 31; at distance
          // 20, 225*3276>>16 = 11.
          int damage = (blastRadiusSq - wormDistSq) * damageScale >> 16;
          worm.lastBlastTime = Worms.elapsedTime();
          // Damage adds to any amount already pending, and the worm is stamped with the blast
          // time.
          worm.pendingDamage += damage;
        }
      }
    }
  }

  /**
   * The turn ends only when no blast is animating and every trail dot has faded to zero.
   */
  private static void checkFinished() {
    boolean finished = true;
    if (explodeTime != NO_TIME) {
      finished = false;
    }
    for (int i = 0; i < trailLife.length; i++) {
      if (trailLife[i] != 0) {
        finished = false;
      }
    }
    if (finished) {
      state = OFF;
      world.endTurn(true);
    }
  }

  public static void update()
  {
    if (state == OFF) {
      return;
    }
    // Trail dots fade every tick, even after the shot has stopped moving.
    for (int i = 0; i < trailLife.length; i++) {
      trailLife[i] -= 1;
      if (trailLife[i] < 0) {
        trailLife[i] = 0;
      }
    }
    if (phase == -1)
    {
      checkFinished();
      return;
    }
    stepCount += 1;
    prevX = curX;
    prevY = curY;
    // The integer part of the position plus the wind drift (windAccum/256) gives screen x.
    curX = startX + (posX[0] >> 16) + (windAccum >> 8);
    // Since + binds tighter than >>, the gravity term is added before shifting; the result is
    // subtracted because screen y grows downward.
    curY = startY - (posY[0] + (fallVel[0] >> 9) * timeScale >> 16);
    // The pre-step position, in the same units, is kept so the step's direction can be measured
    // below.
    sampleX = posX[0] + (windAccum >> 8);
    sampleY = posY[0] + (fallVel[0] * timeScale >> 9);
    timeScale += velScale;
    windAccum += wind;
    posY[0] += velY[0];
    posX[0] += velX[0];
    fallVel[0] += gravityStep[0];
    deltaX = posX[0] - sampleX;
    deltaY = posY[0] + (fallVel[0] * timeScale >> 9) - sampleY;
    // Shifting by 15 shrinks the step to a small range for the 20x20 angle table lookup.
    deltaX >>= 15;
    deltaY >>= 15;

    // choose the sprite frame from the quadrant of the flight direction
    if ((deltaY > 0) && (deltaX >= 0)) {
      if (deltaX > 19) {
        deltaX = 19;
      }
      if (deltaY > 19) {
        deltaY = 19;
      }
      targetFrame = 17 - Resources.angleTable[(deltaY * 20 + deltaX)] / 5120;
    } else if ((deltaY <= 0) && (deltaX >= 0)) {
      deltaY = -deltaY;

      if (deltaX > 19) {
        deltaX = 19;
      }
      if (deltaY > 19) {
        deltaY = 19;
      }
      targetFrame = 9 + Resources.angleTable[(deltaY * 20 + deltaX)] / 5120;
    } else if ((deltaY > 0) && (deltaX < 0)) {
      deltaX = -deltaX;

      if (deltaX > 19) {
        deltaX = 19;
      }
      if (deltaY > 19) {
        deltaY = 19;
      }
      targetFrame = Resources.angleTable[(deltaY * 20 + deltaX)] / 5120;
    } else if ((deltaY <= 0) && (deltaX < 0)) {
      deltaY = -deltaY;
      deltaX = -deltaX;

      if (deltaX > 19) {
        deltaX = 19;
      }
      if (deltaY > 19) {
        deltaY = 19;
      }
      targetFrame = 9 - Resources.angleTable[(deltaY * 20 + deltaX)] / 5120;
    }

    // The sprite turns at most one frame per tick toward the target, so sharp turns are smoothed.
    if (shotSprite.getFrame() < targetFrame) {
      shotSprite.setFrame(shotSprite.getFrame() + 1);
    }
    else if (shotSprite.getFrame() > targetFrame) {
      shotSprite.setFrame(shotSprite.getFrame() - 1);
    }

    lastX = curX;
    lastY = curY;
    // Trail slots are reused cyclically.
    trailIndex += 1;
    trailIndex %= trailX.length - 1;
    trailX[trailIndex] = curX;
    trailY[trailIndex] = curY;
    // The shot stays live only from x -30 to 240 and above the terrain bottom; outside that window
    // no trail or collision is recorded and the turn may end.
    if ((curX >= -(60 / 2)) && (curX <= 240) && (curY < Terrain.HEIGHT)) {
      trailLife[trailIndex] = 10;
      terrain.setCameraTarget(curX, curY);
      if (phase == 0) {
        boolean hit = false;
        // For the first seven ticks the shooter is skipped so the shot cannot hit its own worm at
        // launch.
        if (stepCount < 8)
        {
          hit = LineTracer.trace(prevX, prevY, curX, curY, terrain, owner);
        }
        else hit = LineTracer.trace(prevX, prevY, curX, curY, terrain, null);

        if (hit)
        {
          // The shot snaps to the exact hit point before the blast starts there.
          curX = LineTracer.hitX;
          curY = LineTracer.hitY;
          explode(curX, curY, explosionSprite);
          phase = -1;
        }
      }
    } else {
      checkFinished();
    }
  }

  public static boolean isActive() {
    if (state != ON) {
      return false;
    }
    return true;
  }

  public static void paint(Graphics graphics, DirectGraphics dg) {
    // World coordinates become screen coordinates by adding the camera offsets.
    shotSprite.setPosition(
      curX - shotSprite.width / 2 + Terrain.cameraX,
      curY - shotSprite.height / 2 + Terrain.cameraY);

    for (int i = trailX.length - 1; i > 0; i--) {
      if ((trailX[i] != -1) && (trailLife[i] <= 8)) {
        // Gray shade and dot size follow life: life 8 gives 235 and an 8-pixel dot, life 1 gives
        // 165 and a 1-pixel dot.
        graphics.setColor(255 - (10 - trailLife[i]) * 10, 255 - (10 - trailLife[i]) * 10, 255 - (10 - trailLife[i]) * 10);

        graphics.fillArc(trailX[i] + Terrain.cameraX - trailLife[i] / 2, trailY[i] + Terrain.cameraY - trailLife[i] / 2, trailLife[i], trailLife[i], 0, 360);
      }

    }

    if (state == ON) {
      shotSprite.draw(graphics, dg);
    }

    int explodeFrame;
    if (explodeTime != NO_TIME)
    {
      long currentTime = Worms.elapsedTime();
      // The blast advances one frame per 50 ms since it started.
      explodeFrame = (int)(currentTime - explodeTime) / 50;
      explosionSprite.setFrame(explodeFrame);
      if ((explodeFrame < explosionSprite.frameCount) && (explodeFrame >= 0)) {
        explosionSprite.setPosition(
          explodeX + Terrain.cameraX - explosionSprite.width / 2,
          explodeY + Terrain.cameraY - explosionSprite.height / 2);
        explosionSprite.draw(graphics, dg);
        return;
      }

      // After the last frame the blast time is cleared, which lets checkFinished end the turn.
      if (explodeFrame >= explosionSprite.frameCount)
        explodeTime = NO_TIME;
    }
  }
}
