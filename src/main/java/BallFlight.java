/*
 * Moves a ball sprite along a quadratic Bezier curve in 8.8 fixed point and draws it with a
 * shadow. launch builds the curve from the current position to a target and zeroes step. Each
 * advance then samples the curve at step/12 until step passes 12. After that the ball either drops
 * and bounces, when the game's scored flag is set, or keeps its last per-call motion with the
 * shadow hidden. reset restores the start position but leaves step and curvePoints alone, and the
 * game reads or changes step, posY, frameIndex and curvePoints directly.
 */
import javax.microedition.lcdui.Graphics;

public final class BallFlight {
   private PenaltyShootout game;
   private SpriteSheet[] frames;
   private SpriteSheet shadow;
   private int posX;
   private int fallSpeed;
   public int posY;
   private int deltaX;
   private int deltaY;
   private int baseOffset;
   private final int startX;
   private final int startY;
   public int frameIndex;
   private int height;
   private boolean visible;
   /**
    * Control points already multiplied by their binomial coefficients 1, 2, 1, so the last pair is
    * the end point as given.
    */
   public int[] curvePoints;
   /**
    * Sample index 0..12; any value above 12 means the flight is over.
    */
   public int step;

   public BallFlight(PenaltyShootout game, SpriteSheet[] frames, SpriteSheet shadow, int x, int y, int offset) {
      this.game = game;
      this.frames = frames;
      this.shadow = shadow;
      this.startX = x << 8;
      this.startY = y << 8;
      this.baseOffset = offset << 8;
   }

   public final void reset() {
      this.posX = this.startX;
      this.posY = this.startY;
      this.frameIndex = 0;
      this.height = 0;
      this.visible = true;
   }

   public final void render(Graphics g) {
      if (this.visible) {
         // The shadow stays on startY's line, raised by height pixels, and is skipped once the
         // ball has flown past.
         this.shadow
            .drawClipped(
               g, (this.posX - this.baseOffset >> 8) + 2, (this.startY - this.baseOffset >> 8) + 7 - this.height
            );
      }

      this.frames[this.frameIndex].drawClipped(g, this.posX - this.baseOffset >> 8, this.posY - this.baseOffset >> 8);
   }

   public final void advance() {
      if (this.step <= 12) {
         int[] point = new int[2];
         // t goes 0..256 in twelve steps: step 6 gives 128 and step 12 gives 256, which lands
         // exactly on the end point.
         this.sampleCurve(3, this.curvePoints, point, (this.step << 8) / 12);
         // The previous position is kept so deltaX and deltaY hold this step's movement for the
         // miss branch below.
         this.deltaX = this.posX;
         this.deltaY = this.posY;
         this.posX = point[0];
         this.posY = point[1];
         this.deltaX = this.posX - this.deltaX;
         this.deltaY = this.posY - this.deltaY;
         this.frameIndex = this.step >> 1;
         if (this.frameIndex >= this.frames.length) {
            this.frameIndex = this.frames.length - 1;
         }

         // Lift grows 4 px per step, or 3.5 px with playerControls, so it reaches 48 or 42 px at
         // step 12.
         if (!this.game.playerControls) {
            this.height = this.step << 2;
         } else {
            this.height = (this.step << 1) + this.step + (this.step >> 1);
         }

         ++this.step;
      } else if (this.game.scored) {
         // Ball drops and bounces inside the net.
         this.fallSpeed += 160;
         this.posY += this.fallSpeed;
         // 17408 is 68 << 8; there the ball bounces back at half speed, so 1280 down becomes 640
         // up.
         if (this.posY > 17408) {
            this.posY = 17408;
            this.fallSpeed = -(this.fallSpeed >> 1);
         }
      } else {
         this.posX += this.deltaX;
         this.posY += this.deltaY;
         this.visible = false;
      }
   }

   public final void launch(int targetX, int targetY) {
      this.buildCurve(this.posX, this.posY, targetX, targetY);
      this.fallSpeed = 0;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void translate(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   private final void buildCurve(int fromX, int fromY, int toX, int toY) {
      // Control x is the midpoint pushed 6144 (24 px) toward larger x, and control y is the
      // vertical midpoint: from 16128 to 25600 gives 16128 + 4736 + 6144 = 27008.
      int controlX = Math.max(fromX, toX) - Math.min(fromX, toX) >> 1;
      controlX = toX > fromX ? fromX + controlX + 6144 : fromX - controlX + 6144;
      int[] points = new int[]{fromX, fromY, controlX, toY + (fromY - toY >> 1), toX, toY};
      this.curvePoints = new int[points.length];
      this.scaleControlPoints(3, points, this.curvePoints);
      this.step = 0;
   }

   // Multiplies each control point by its binomial coefficient.
   private final void scaleControlPoints(int count, int[] points, int[] scaled) {
      int coefficient = 0;
      int degree = count - 1;

      for(int i = 0; i <= degree; ++i) {
         // Pascal's rule builds each coefficient from the last; degree 2 gives 1, 2, 1.
         if (i == 0) {
            coefficient = 1;
         } else if (i == 1) {
            coefficient = degree;
         } else {
            coefficient = coefficient * (degree - i + 1) / i;
         }

         scaled[i * 2] = points[i * 2] * coefficient;
         scaled[i * 2 + 1] = points[i * 2 + 1] * coefficient;
      }
   }

   // Evaluates the Bezier curve at t (0..256).
   private final void sampleCurve(int count, int[] points, int[] result, int t) {
      int[] weighted = new int[points.length];
      int degree = count - 1;
      int weight = t;
      weighted[0] = points[0];
      weighted[1] = points[1];

      for(int i = 1; i <= degree; ++i) {
         weighted[i * 2] = points[i * 2] * weight >> 8;
         weighted[i * 2 + 1] = points[i * 2 + 1] * weight >> 8;
         weight = weight * t >> 8;
      }

      result[0] = weighted[degree * 2];
      result[1] = weighted[degree * 2 + 1];
      // degree is reused here to hold u = 256 - t.
      weight = degree = 256 - t;

      // Adds each term times u^(n-i): at t = 128 the result is P0/4 + P1/2 + P2/4, and at t = 256
      // u is 0, so only the end point remains.
      for(int i = count - 2; i >= 0; --i) {
         result[0] += weighted[i * 2] * weight >> 8;
         result[1] += weighted[i * 2 + 1] * weight >> 8;
         weight = weight * degree >> 8;
      }
   }
}
