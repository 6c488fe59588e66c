/**
 * Walks the integer points of a segment with Bresenham-style stepping along the longer axis,
 * asking the terrain whether each point is solid. The first solid point is stored in hitX and
 * hitY, which the caller reads after a true result. The start point is tested too, and the skip
 * worm is passed through to the terrain test.
 */
public class LineTracer
{
  public static int hitX;
  public static int hitY;

  public static int sign(int n)
  {
    if (n < 0) {
      return -1;
    }
    if (n > 0) {
      return 1;
    }
    return 0;
  }

  public static boolean trace(int x0, int y0, int x1, int y1, Terrain terrain, Worm skip)
  {
    int dx = x1 - x0;
    int dy = y1 - y0;
    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    int sx = sign(dx);
    int sy = sign(dy);

    // Error accumulators start at half the major span so the minor axis steps at the rounded
    // midpoint.
    int offset2 = ay >> 1;
    int offset1 = ax >> 1;
    int xNew = x0;
    int yNew = y0;

    if (terrain.isSolid(xNew, yNew, true, skip))
    {
      hitX = xNew;
      hitY = yNew;
      return true;
    }if (ax >= ay)
    {
      // E.g. (0,0) to (4,2): ax=4, ay=2, offset1 starts at 2 and visits (1,1), (2,1), (3,2),
      // (4,2).
      for (int i = 0; i < ax; i++) {
        offset1 += ay;
        if (offset1 >= ax) {
          offset1 -= ax;
          yNew += sy;
        }
        xNew += sx;

        if (terrain.isSolid(xNew, yNew, true, skip))
        {
          hitX = xNew;
          hitY = yNew;
          return true;
        }
      }

    } else {
      for (int i = 0; i < ay; i++) {
        offset2 += ax;
        if (offset2 >= ay) {
          offset2 -= ay;
          xNew += sx;
        }
        yNew += sy;

        if (terrain.isSolid(xNew, yNew, true, skip))
        {
          hitX = xNew;
          hitY = yNew;
          return true;
        }
      }
    }

    // On a miss hitX and hitY keep their earlier values.
    return false;
  }
}
