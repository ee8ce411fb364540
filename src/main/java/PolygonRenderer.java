/*
 * Draws filled and outlined polygons on a Graphics surface, and cubic Bézier splines flattened
 * into polygons. A fill collects, for each screen row (or each column when the shape is taller
 * than it is wide), the places where polygon edges cross it, sorts them and fills the spans
 * between pairs. The crossing table, the crossing counts and the spline point buffers are static
 * and shared by all instances: the first constructor allocates them, reset drops them, and the
 * next constructor allocates them again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Ferramenta de desenho de polígonos preenchidos.
 */
final public class PolygonRenderer {

  private static boolean initialized;

  /**
   * Thickness of each filled span. Fills step over rows or columns by this amount, so a value
   * above 1 paints only every lineWidth-th line, at lineWidth thickness.
   */
  public static int lineWidth = 1;

  private Graphics graphics;


  public PolygonRenderer(Graphics graphics) {
    if (!initialized) {
      // The table is sized by the larger screen side, so the same rows serve as screen rows in
      // fillScanlines and as screen columns in fillColumns, each with maxIntersections slots.
      scanlines = new int[Math.max(Canvas.screenWidth, Canvas.screenHeight)][maxIntersections];
      crossingCounts = new int[Math.max(Canvas.screenWidth, Canvas.screenHeight)];
      // Each Bézier segment adds at most MAX_STEPS points, plus one slot for the final control
      // point.
      pointsX = new int[MAX_POINTS * MAX_STEPS + 1];
      pointsY = new int[MAX_POINTS * MAX_STEPS + 1];
      initialized = true;
    }
    this.graphics = graphics;
  }


  public static void reset() {
    scanlines = null;
    crossingCounts = null;
    pointsX = null;
    pointsY = null;
    initialized = false;
  }


  /**
   * A colour of -1 skips the fill or the outline. A fill needs at least three points and is
   * skipped when the bounding box lies entirely off screen.
   */
  public final void drawPolygon(short[] x, short[] y, boolean close, int fillColor, int outlineColor) {
    if (x == null || y == null || x.length != y.length) {
      throw new IllegalArgumentException();
    }

    if (fillColor != -1) {
      if (x.length < 3) {
        throw new IllegalArgumentException();
      }

      int i = x.length,
              j;

      int left = x[0],
              right = left;
      for (j = i; --j > 0; ) {
        int value;
        if ((value = x[j]) < left) {
          left = value;
        } else if (value > right) {
          right = value;
        }
      }

      int top = y[0],
              bottom = top;
      for (j = i; --j > 0; ) {
        int value;
        if ((value = y[j]) < top) {
          top = value;
        } else if (value > bottom) {
          bottom = value;
        }
      }

      if (right > 0 && left < Canvas.screenWidth && bottom > 0 && top < Canvas.screenHeight) {
        // Only the far sides are clamped here; each fill method clamps top or left to zero itself.
        if (right > Canvas.screenWidth) {
          right = Canvas.screenWidth;
        }
        if (bottom > Canvas.screenHeight) {
          bottom = Canvas.screenHeight;
        }

        graphics.setColor(fillColor);

        // Walking along the longer side keeps the number of lines low: a 100 by 20 box is filled
        // as 20 rows instead of 100 columns.
        if (right - left > bottom - top) {
          fillScanlines(x, y, top, bottom);
        } else {
          fillColumns(x, y, left, right);
        }
      }
    }

    if (outlineColor != -1) {
      graphics.setColor(outlineColor);
      // Each step draws the edge from point i to point i-1, with point 0 wrapping to the last
      // point. Three closed points give edges 2-1, 1-0 and 0-2; an open outline stops after 1-0.
      for (int i = x.length,
                     j = (close ? 0 : 1); --i >= j; ) {
        graphics.drawLine(x[i], y[i], x[(i > 0 ? i : x.length) - 1], y[(i > 0 ? i : x.length) - 1]);
      }
    }
  }


  /**
   * Number of points each Bézier segment is flattened into, capped at MAX_STEPS.
   */
  public static int curveSteps = 5;

  /**
   * Ferramenta de desenho de curvas de Bézier interpoladas.
   */
  private static int[] pointsX;
  private static int[] pointsY;
  private static int pointCount;

  /**
   * The point buffers are static, so their contents are copied into new arrays before drawPolygon;
   * a filled spline needs the flattening to produce at least three points.
   */
  public final void drawSpline(short[] x, short[] y, boolean close, int fillColor, int outlineColor) {
    subdivideCurve(x, y);

    short newPointsX[] = new short[pointCount],
            newPointsY[] = new short[newPointsX.length];
    for (int i = newPointsX.length; --i >= 0; ) {
      newPointsX[i] = (short) pointsX[i];
      newPointsY[i] = (short) pointsY[i];
    }

    drawPolygon(newPointsX, newPointsY, close, fillColor, outlineColor);
  }


  /**
   * Control points come in groups of 3n+1. Each cubic segment uses four points and shares its last
   * point with the first point of the next segment, so i moves on only three places per segment.
   */
  private static void subdivideCurve(short[] x, short[] y) {
    if (x == null || y == null || x.length != y.length || x.length < 4 || (x.length - 1) % 3 != 0) {
      throw new IllegalArgumentException();
    }

    pointCount = 0;
    int i = 0,
            j = x.length,
            numSteps = (curveSteps < MAX_STEPS ? curveSteps : MAX_STEPS);
    while (i < j - 1) {
      short[] p = new short[]{x[i], y[i++], x[i], y[i++], x[i], y[i++], x[i], y[i]};

      // t is in 16.16 fixed point. With 5 steps, step is 13107 and points come at about 0.2, 0.4,
      // 0.6 and 0.8 after the segment's start point; the segment's end point is added by the next
      // segment or by the final check.
      int step = 65536 / numSteps,
              t = 0;
      pointsX[pointCount] = p[0];
      pointsY[pointCount++] = p[1];
      for (int k = 1; k < numSteps; k++) {
        t += step;
        // Coeficientes de Bernstein em ponto fixo (t com 16 bits fracionários)
        int a = (int) (((long) (65536 - t) * (65536 - t) * (65536 - t)) >> 32),
                b = (int) (((long) t * (65536 - t) * (65536 - t) * 3L) >> 32),
                c = (int) (((long) t * t * (65536 - t) * 3L) >> 32),
                d = (int) (((long) t * t * t) >> 32);
        // Each coefficient is scaled by 65536 and together they sum to about 65536; at t = 32768
        // they are 8192, 24576, 24576 and 8192. Shifting by 15, adding 1 and shifting by 1 divides
        // by 65536 with rounding to nearest.
        pointsX[pointCount] = (((a * p[0] + b * p[2] + c * p[4] + d * p[6]) >> 15) + 1) >> 1;
        pointsY[pointCount++] = (((a * p[1] + b * p[3] + c * p[5] + d * p[7]) >> 15) + 1) >> 1;
      }
    }
    // The last control point is added unless it is the first point again, as on a closed curve.
    if (x[0] != x[j - 1] || y[0] != y[j - 1]) {
      pointsX[pointCount] = x[j - 1];
      pointsY[pointCount++] = y[j - 1];
    }
  }

  private static int[][] scanlines;
  private static int maxIntersections = 20;

  private static int[] crossingCounts;

  /**
   * Rows from top (clamped to 0) up to bottom, exclusive, are cleared first. Then each edge,
   * including the closing edge from point 0 to the last point, adds one x crossing to each row it
   * spans.
   */
  private final void fillScanlines(short[] x, short[] y, int top, int bottom) {
    int a, b, c, d, e, f;

    if (top < 0) {
      top = 0;
    }
    for (int i = top; i < bottom; i++) {
      crossingCounts[i] = 0;
    }

    for (int i = x.length,
                   j; --i >= 0; ) {
      j = (i > 0 ? i : x.length) - 1;

      int y0 = y[i],
              y1 = y[j],
              x0 = x[i],
              x1 = x[j];

      // Recorta a aresta na borda superior
      if (y0 <= 0 && y1 <= 0) {
        continue;
      } else if (y0 < 0) {
        // The point where the edge meets row 0 is found by linear interpolation, so only the part
        // at or below the top of the screen is walked.
        x0 += -y0 * (x1 - x0) / (y1 - y0);
        y0 = 0;
      } else if (y1 < 0) {
        x1 += -y1 * (x0 - x1) / (y0 - y1);
        y1 = 0;
      }

      // A horizontal edge adds no crossings, and skipping it avoids a division by zero below.
      if (y0 == y1) {
        continue;
      }

      // An edge covers rows from its lower y up to, but not including, its higher y, so a vertex
      // the outline passes straight through vertically adds one crossing, not two. x is tracked in
      // 16.16 fixed point: from (10,0) to (20,5) it steps by 2 per row, giving 10, 12, 14, 16 and
      // 18.
      if (y0 < y1) {
        a = y0;
        b = (y1 > scanlines.length ? scanlines.length : y1);
        c = x0 << 16;
        d = (x1 << 16) - c;
        e = y1 - y0;
      } else {
        a = y1;
        b = (y0 > scanlines.length ? scanlines.length : y0);
        c = x1 << 16;
        d = (x0 << 16) - c;
        e = y0 - y1;
      }

      // Crossings past maxIntersections on a row are dropped; the rest of the edge still counts.
      for (; a < b; a++) {
        if (crossingCounts[a] < maxIntersections) {
          scanlines[a][(crossingCounts[a]++)] = ((c >> 15) + 1) >> 1;
        }
        c += d / e;
      }
    }

    for (int i = top; i < bottom; i += lineWidth) {
      a = (b = crossingCounts[i]);
      // Two crossings and four crossings are the common cases and are handled without the general
      // sort.
      if (b == 2) {
        f = scanlines[i][0];
        e = scanlines[i][1];
        if (f < e) {
          graphics.fillRect(f, i, e - f, lineWidth);
        } else {
          graphics.fillRect(e, i, f - e, lineWidth);
        }
      } else if (b == 4) {
        e = scanlines[i][0];
        d = scanlines[i][1];
        c = scanlines[i][2];
        b = scanlines[i][3];
        // These six compare-and-swap steps sort the four values into e <= d <= c <= b, so the
        // spans filled are e..d and c..b.
        if (d < e) {
          f = e;
          e = d;
          d = f;
        }
        if (c < e) {
          f = e;
          e = c;
          c = f;
        }
        if (b < e) {
          f = e;
          e = b;
          b = f;
        }
        if (c < d) {
          f = d;
          d = c;
          c = f;
        }
        if (b < d) {
          f = d;
          d = b;
          b = f;
        }
        if (b < c) {
          f = c;
          c = b;
          b = f;
        }

        graphics.fillRect(e, i, d - e, lineWidth);
        graphics.fillRect(c, i, b - c, lineWidth);
      } else {
        // Ordenação por seleção das interseções
        for (int p = 0; p < a - 1; p++) {
          f = scanlines[i][p];
          e = p;
          for (int q = p + 1; q < a; q++) {
            if (scanlines[i][q] < f) {
              f = scanlines[i][q];
              e = q;
            }
          }
          if (e > p) {
            scanlines[i][e] = scanlines[i][p];
            scanlines[i][p] = f;
          }
        }

        // Sorted crossings are taken in pairs 0-1, 2-3 and so on, each pair filling one span; a
        // row with no crossings draws nothing.
        for (int p = 0;
             p < a; ) {
          f = scanlines[i][p++];
          graphics.fillRect(f, i, scanlines[i][p++] - f, lineWidth);
        }
      }
    }
  }

  /**
   * Mirrors fillScanlines with the axes swapped: it collects y crossings per column from left
   * (clamped to 0) to right, clips edges at the left side of the screen, skips vertical edges and
   * fills lineWidth-wide vertical spans.
   */
  private final void fillColumns(short[] x, short[] y, int left, int right) {
    int a, b, c, d, e, f;

    if (left < 0) {
      left = 0;
    }
    for (int i = left; i < right; i++) {
      crossingCounts[i] = 0;
    }

    for (int i = y.length,
                   j; --i >= 0; ) {
      j = (i > 0 ? i : x.length) - 1;

      int x0 = x[i],
              x1 = x[j],
              y0 = y[i],
              y1 = y[j];

      // Recorta a aresta na borda esquerda
      if (x0 <= 0 && x1 <= 0) {
        continue;
      } else if (x0 < 0) {
        y0 += -x0 * (y1 - y0) / (x1 - x0);
        x0 = 0;
      } else if (x1 < 0) {
        y1 += -x1 * (y0 - y1) / (x0 - x1);
        x1 = 0;
      }

      if (x0 == x1) {
        continue;
      }

      if (x0 < x1) {
        a = x0;
        b = (x1 > scanlines.length ? scanlines.length : x1);
        c = y0 << 16;
        d = (y1 << 16) - c;
        e = x1 - x0;
      } else {
        a = x1;
        b = (x0 > scanlines.length ? scanlines.length : x0);
        c = y1 << 16;
        d = (y0 << 16) - c;
        e = x0 - x1;
      }

      for (; a < b; a++) {
        if (crossingCounts[a] < maxIntersections) {
          scanlines[a][(crossingCounts[a]++)] = ((c >> 15) + 1) >> 1;
        }
        c += d / e;
      }
    }

    for (int i = left; i < right; i += lineWidth) {
      a = (b = crossingCounts[i]);
      if (b == 2) {
        f = scanlines[i][0];
        e = scanlines[i][1];
        if (f < e) {
          graphics.fillRect(i, f, lineWidth, e - f);
        } else {
          graphics.fillRect(i, e, lineWidth, f - e);
        }
      } else if (b == 4) {
        e = scanlines[i][0];
        d = scanlines[i][1];
        c = scanlines[i][2];
        b = scanlines[i][3];
        if (d < e) {
          f = e;
          e = d;
          d = f;
        }
        if (c < e) {
          f = e;
          e = c;
          c = f;
        }
        if (b < e) {
          f = e;
          e = b;
          b = f;
        }
        if (c < d) {
          f = d;
          d = c;
          c = f;
        }
        if (b < d) {
          f = d;
          d = b;
          b = f;
        }
        if (b < c) {
          f = c;
          c = b;
          b = f;
        }

        graphics.fillRect(i, e, lineWidth, d - e);
        graphics.fillRect(i, c, lineWidth, b - c);
      } else {
        // Ordenação por seleção das interseções
        for (int p = 0; p < a - 1; p++) {
          f = scanlines[i][p];
          e = p;
          for (int q = p + 1; q < a; q++) {
            if (scanlines[i][q] < f) {
              f = scanlines[i][q];
              e = q;
            }
          }
          if (e > p) {
            scanlines[i][e] = scanlines[i][p];
            scanlines[i][p] = f;
          }
        }

        for (int p = 0;
             p < a; ) {
          f = scanlines[i][p++];
          graphics.fillRect(i, f, lineWidth, scanlines[i][p++] - f);
        }
      }
    }
  }


  /**
   * These cap curveSteps and set the size of the spline point buffers allocated in the
   * constructor.
   */
  private final static int MAX_STEPS = 15,
          MAX_POINTS = 15;

}
