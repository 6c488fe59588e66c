/**
 * Runs the same fixed-point flight steps as Shot.update, with gravity and wind, but without
 * terrain. It returns the smallest squared distance between any flight point and a living worm of
 * the given team. The run stops once a point passes the left or right edge or drops below the
 * bottom; all working values are left in shared statics.
 */
public class Trajectory
{
  public static final int GRAVITY = -2501;
  public static int unusedB;
  public static int unusedC;
  public static int curX;
  public static int curY;
  public static int unusedF;
  public static int unusedG;
  public static int startX;
  public static int startY;
  public static int timeScale;
  public static int velScale;
  public static int velY;
  public static int velX;
  public static int posY;
  public static int posX;
  public static int fallVel;
  public static int gravityStep;
  public static int speed;
  public static int angle;
  public static int unusedT;
  public static int unusedU;
  public static int unusedV;
  public static int unusedW;
  public static int unusedX;
  public static int unusedY;
  public static int windAccum;
  public static int wind;

  public static int minDistance(int x, int y, int windIn, int speedIn, int angleIn, Team team)
  {
    wind = windIn;
    startX = x;
    unusedT = x;
    unusedF = x;
    curX = startX;

    startY = y;
    unusedU = y;
    unusedG = y;
    curY = startY;

    windAccum = 0;

    speed = speedIn;
    angle = angleIn;
    velScale = 30;

    // Angles index the sine table modulo 360; the +90 entry gives the horizontal part.
    velY = (Resources.sinTable[(angle % 360)] * speed);
    velX = (Resources.sinTable[((angle + 90) % 360)] * speed);
    timeScale = 60;
    velY *= velScale;
    velX *= velScale;
    posY = 0;
    posX = 0;
    gravityStep = (GRAVITY * velScale);
    fallVel = (0 * velScale);

    boolean inAir = true;
    // Stays at Integer.MAX_VALUE when the team has no living worm.
    int minDist = 2147483647;

    // simulate the flight and track the closest squared distance to a living worm
    while (inAir) {
      // The position is sampled before the step, so the launch point itself is measured first.
      curX = (startX + (posX >> 16) + (windAccum >> 8));
      curY = (startY - (posY + (fallVel >> 9) * timeScale >> 16));

      timeScale += velScale;
      windAccum += wind;
      posY += velY;
      posX += velX;
      fallVel += gravityStep;

      for (int j = 0; j < team.activeWorms.length; j++) {
        if (!team.activeWorms[j].isDead()) {
          int distX = curX - team.activeWorms[j].x;
          int distY = curY - team.activeWorms[j].y;
          // Squared distance avoids a square root, e.g. offsets 3 and 4 give 25.
          int localDist = distX * distX + distY * distY;
          if (localDist < minDist) {
            minDist = localDist;
          }
        }
      }

      // A point above the top does not stop the loop; gravity eventually brings it below the
      // bottom.
      if ((curX < 0) || (curX > Terrain.WIDTH) || (curY > Terrain.HEIGHT)) {
        inAir = false;
      }
    }
    return minDist;
  }
}
