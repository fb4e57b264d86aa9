import javax.microedition.lcdui.Graphics;

public class ArcMover {

    private PenaltyGame stage;
    private SpriteSheet[] frames;
    private SpriteSheet shadow;       // shadow is its own separate SpriteSheet
    private int posX;                 // location and velocity of ball as it follows its path
    public int posY;
    private int velX;
    private int velY;
    private int halfSize;
    private final int startX;         // initial location of ball
    private final int startY;
    public int frameIndex;            // selected animation item for current movement stage
    private int fallSpeed;            // vertical speed of ball once the arc has finished
    private int shadowOffset;         // how far the shadow is behind the ball, increasing with altitude
    private boolean moving;           // flag that indicates the ball is in mid-flight
    public int[] controlPoints;       // coordinates that define the curve path
    public int step;                  // number of steps completed in movement animation

    public ArcMover(PenaltyGame stage, SpriteSheet[] frames, SpriteSheet shadow, int x, int y, int halfSize) {
        this.stage = stage;
        this.frames = frames;
        this.shadow = shadow;
        this.startX = x << 8;
        this.startY = y << 8;
        this.halfSize = halfSize << 8;
    }

    public void reset() {
        posX = startX;
        posY = startY;
        frameIndex = 0;
        shadowOffset = 0;
        moving = true;
    }

    public void draw(Graphics g) {
        if (moving) {
            shadow.drawClipped(g, ((posX - halfSize) >> 8) + 2, ((startY - halfSize) >> 8) + 7 - shadowOffset);
        }
        frames[frameIndex].drawClipped(g, (posX - halfSize) >> 8, (posY - halfSize) >> 8);
    }

    public void update() {
        if (step <= 12) {
            // In the arc phase of movement, use Bezier Curve to track 'step' of 12 along arc path, where 0 represent
            // the path's starting coordinate, 12 is the end coordinate, and values in-between interpolate (blend)
            // between the path's control points.
            int[] point = new int[2];
            int t = (step << 8) / 12;
            evaluateAt(3, controlPoints, point, t);
            velX = posX;
            velY = posY;
            posX = point[0];
            posY = point[1];
            velX = posX - velX;
            velY = posY - velY;
            frameIndex = step >> 1;
            if (frameIndex >= frames.length) {
                frameIndex = frames.length - 1;
            }
            if (!stage.humanControl) {
                shadowOffset = step << 2;
            } else {
                shadowOffset = ((step << 1) + step + (step >> 1));
            }
            step++;
        } else {
            // After the arc, the ball either keeps its last velocity in a straight line, or falls and bounces.
            if (!stage.shotOnTarget) {
                posX += velX;
                posY += velY;
                moving = false;
            } else {
                // afterwards, the projectile continues in free fall with acceleration rate of gravity.
                // when it reaches the ground it bounces back up with half its speed.
                fallSpeed += 160;
                posY += fallSpeed;
                if (posY > 17408) {
                    posY = 17408;
                    fallSpeed = -(fallSpeed >> 1);
                }
            }
        }
    }

    public void launch(int startX, int startY) {
        buildCurve(posX, posY, startX, startY);
        fallSpeed = 0;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        posY = y;
    }

    public void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public void buildCurve(int x, int y, int targetX, int targetY) {
        // uses 3 points to construct a Bezier Curve, with the middle one being a control point that warps the curve
        // such that it arcs while travelling from the first point to the last.
        int hStep = (Math.max(x, targetX) - Math.min(x, targetX)) >> 1;

        // midpoint lies halfway between the ends horizontally, shifted by a fixed offset
        int cfX;
        if (targetX > x) {
            cfX = x + hStep + (24 << 8);
        } else {
            cfX = x - hStep + (24 << 8);
        }
        int cfY = (y - targetY) >> 1;
        int[] points = new int[] { x, y, cfX, (targetY + cfY), targetX, targetY };
        controlPoints = new int[points.length];
        scaleByBinomial(3, points, controlPoints);
        step = 0;
    }

    public void scaleByBinomial(int n, int[] sourcePoints, int[] destPoints) {
        int binomialCoeff = 0;
        int n2 = n - 1;
        for (int k = 0; k <= n2; k++) {
            if (k == 0) {
                binomialCoeff = 1;
            } else if (k == 1) {
                binomialCoeff = n2;
            } else {
                // recurrence relationship to calculate the binomial coefficients
                binomialCoeff = (binomialCoeff * (n2 - k + 1)) / k;
            }
            destPoints[k * 2] = sourcePoints[k * 2] * binomialCoeff;
            destPoints[(k * 2) + 1] = sourcePoints[(k * 2) + 1] * binomialCoeff;
        }
    }

    public void evaluateAt(int n, int[] scaledPoints, int[] result, int t) {
        // To express a point on the curve as a linear interpolation, the bezier curve formula is split into two
        // parts. B(t) = t^i * (1-t)^(n-i).
        // The first part is the control point multiplied by t^i, when t=0, t^i = 1;
        // the 2nd part is control point multiplied by (1-t)^(n-i), when t=1, (1-1)^(n-1) = 0
        int[] scratch = new int[scaledPoints.length];
        int tMul = t;
        n -= 1;
        scratch[0] = scaledPoints[0];
        scratch[1] = scaledPoints[1];
        for (int i = 1; i <= n; i++) {
            scratch[i * 2] = (scaledPoints[i * 2] * tMul) >> 8;
            scratch[(i * 2) + 1] = (scaledPoints[(i * 2) + 1] * tMul) >> 8;
            tMul = (tMul * t) >> 8;
        }
        result[0] = scratch[n * 2];                         // (* 1^i)
        result[1] = scratch[(n * 2) + 1];
        t = 0x100 - t;               // reverse t so it approaches 1 from t = 0
        tMul = t;
        for (int i = n - 1; i >= 0; i--) {
            result[0] += (scratch[i * 2] * tMul) >> 8;      // (* (1 - t)^i)
            result[1] += (scratch[(i * 2) + 1] * tMul) >> 8;
            tMul = (tMul * t) >> 8;
        }
    }

}
