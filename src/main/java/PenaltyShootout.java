/*
 * Runs a penalty shootout against five opponents in turn, with update(keys) and render(g) called
 * once per frame. update drives a state machine over the kick phases. Aiming fixes a shot point
 * and a keeper target, and launch starts the BallFlight. The shooter's scripted run-up and the
 * ball's step counter then pace the keeper's dive. stepBall settles the keeper, decides goal or
 * miss at a fixed tick and hands over to checkRoundEnd. Kicks alternate between player and
 * computer until checkRoundEnd calls finishMatch, which resets for the next opponent or switches
 * the canvas state. BallFlight reads this object's scored and playerControls flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PenaltyShootout {
   private MainCanvas canvas;
   private BallFlight ball;
   /**
    * Digit glyphs indexed by value; drawDigits looks them up with ch - '0' and steps 7 px per
    * glyph.
    */
   public static SpriteSheet[] digitFont;
   private SpriteSheet background;
   private SpriteSheet target1;
   private SpriteSheet target2;
   private SpriteSheet target3;
   private SpriteSheet ballShadow;
   private SpriteSheet scoreboard;
   private SpriteSheet goalText;
   private SpriteSheet missText;
   private SpriteSheet[] goalTargets;
   private SpriteSheet[] ballFrames;
   private SpriteSheet[] shooterFrames;
   private SpriteSheet[] xoMarks;
   /**
    * Marker that sets the shot point; its 8.8 posX and posY are read when the kick starts.
    */
   private Actor shotAimer;
   /**
    * Its position becomes the keeper's dive target unless playerControls is set.
    */
   private Actor keeperAimer;
   /**
    * Kick phase: 0 player aims, 1 computer aims while the keys steer keeperAimer, 2 shooter
    * run-up, 3 ball in flight, 4 or 5 after the ball arrives (4 when playerControls), 6 round intro
    * panel.
    */
   private int state;
   private static final String[] countryNames = new String[]{
      "England",
      "Denmark",
      "Sweden",
      "Norway",
      "Finland",
      "Germany",
      "Japan",
      "Brazil",
      "Italy",
      "USA",
      "Korean Rep.",
      "Turkey",
      "France",
      "Spain",
      "Argentina",
      "Netherlands",
      "Mexico",
      "Switzerland",
      "Cameroon",
      "Scotland",
      "Belgium",
      "Rep. Ireland",
      "Portugal"
   };
   /**
    * One opponent per round, indexed by round 0..4 in drawResults.
    */
   private String[] opponentNames;
   /**
    * Set at kick time by isInGoal on the shot point. A goal also needs state 5, and BallFlight
    * reads this flag to choose the drop-into-net path.
    */
   public boolean scored;
   /**
    * Pixel position and frame index into shooterFrames, fed from shooterScript; these are not fixed
    * point.
    */
   private int shooterX;
   private int shooterY;
   private int shooterFrame;
   /**
    * Index of the next shooterScript triple, stepped by 3.
    */
   private int scriptIndex;
   // Run-up animation as (x, y, frame) triples.
   private static final short[] shooterScript = new short[]{
      39,
      89,
      0,
      40,
      86,
      0,
      41,
      84,
      1,
      42,
      82,
      1,
      43,
      80,
      2,
      44,
      79,
      2,
      45,
      78,
      3,
      46,
      77,
      3,
      47,
      76,
      4,
      48,
      75,
      4,
      48,
      75,
      4,
      48,
      75,
      5,
      48,
      75,
      5,
      48,
      75,
      5,
      48,
      75,
      5,
      48,
      75,
      5,
      48,
      75,
      6
   };
   /**
    * Also drawn under the shooter in render.
    */
   private SpriteSheet keeperShadow;
   /**
    * Keeper sprite set in use; change it only through setFrames so the anchor offsets match it.
    */
   private SpriteSheet[] currentFrames;
   private SpriteSheet[] standFrames;
   private SpriteSheet[] stand2Frames;
   private SpriteSheet[] middleFrames;
   private SpriteSheet[] topFrames;
   private SpriteSheet[] bottomFrames;
   private SpriteSheet[] armsUpFrames;
   private SpriteSheet[] groundFrames;
   /**
    * cycleIdle walks this every other frame, so one loop takes 16 frames.
    */
   private static final int[] idleSequence = new int[]{0, 0, 0, 1, 2, 2, 2, 1};
   // Positions and velocities below are 8.8 fixed point.
   private int keeperPosX;
   private int keeperPosY;
   /**
    * Keeper target after clamping in chooseKeeperMove; finishShot compares it with the shot point.
    */
   private int targetX;
   private int targetY;
   /**
    * Anchor offsets from setFrames, half the frame width and the full frame height, so keeperPos
    * is the bottom centre of the sprite.
    */
   private int frameCenterX;
   private int frameCenterY;
   private int frameIndex;
   /**
    * Shared counter: the idle frame position in states 0 and 1, then frames since the ball arrived
    * in states 4 and 5.
    */
   private int tick;
   /**
    * Per-frame keeper motion. chooseKeeperMove sets a sixth of the distance to cover, and stepBall
    * later adds gravity and friction.
    */
   private int velX;
   private int velY;
   public boolean playerControls;
   /**
    * Dive kind 1..7 from chooseKeeperMove: 1, 2, 3 in the central band from upper to lower, 4 and
    * 5 on the smaller-x side, 6 and 7 on the larger-x side, upper before lower.
    */
   private int action;
   private int round;
   /**
    * Kick pair number within a match, raised when the player's turn comes round again and capped
    * at 5; it picks the scoreboard row for marks.
    */
   private int kickIndex;
   /**
    * Countdown from 10000 each kick, lowered by 60 per aiming frame. The HUD shows budget / 1000,
    * and a player goal adds budget / 10 to score.
    */
   private int budget;
   /**
    * The computer shoots once budget falls below this.
    */
   private int budgetThreshold;
   private boolean playerKick;
   public static int playerGoals;
   public static int opponentGoals;
   /**
    * 0 shows nothing, 1 the goal text, 2 the miss text.
    */
   private int resultState;
   public static int score;
   /**
    * Frames left for the blinking arrow after a kick starts.
    */
   private int flashTimer;
   /**
    * Off-screen scoreboard that keeps the X/O marks between frames; reset paints the plain
    * scoreboard over it.
    */
   private Image scoreboardImage;
   private Graphics scoreboardGraphics;
   /**
    * Top edge of the scoreboard on screen; 176 puts it just below the 176 px screen.
    */
   private int scoreboardY;
   /**
    * 41x12 image holding the score digits, redrawn only by updateScoreboard.
    */
   private Image overlayImage;
   private Graphics overlayGraphics;
   /**
    * Raised when state 6 begins; render clears it after drawing the full scene once.
    */
   public boolean showIntro;

   public PenaltyShootout(MainCanvas canvas) {
      this.canvas = canvas;
      this.background = new SpriteSheet("background.png");
      this.shooterFrames = new SpriteSheet("shooter.png").split(22, 48);
      this.ballFrames = new SpriteSheet("ball.png").split(8, 8);
      this.ballShadow = new SpriteSheet("ball_shadow.png");
      digitFont = new SpriteSheet("font.png").split(7, 11);
      this.bottomFrames = new SpriteSheet("gk_bottom.png").split(38, 19);
      this.keeperShadow = new SpriteSheet("gk_shadow.png");
      this.standFrames = new SpriteSheet("gk_stand.png").split(29, 26);
      this.stand2Frames = new SpriteSheet("gk_stand2.png").split(29, 26);
      this.armsUpFrames = new SpriteSheet("gk_armsup.png").split(15, 32);
      this.topFrames = new SpriteSheet("gk_top.png").split(27, 29);
      this.middleFrames = new SpriteSheet("gk_middle.png").split(11, 38);
      this.groundFrames = new SpriteSheet("gk_ground.png").split(31, 11);
      this.scoreboard = new SpriteSheet("scoreboard.png");
      this.target1 = new SpriteSheet("target_1.png");
      this.target2 = new SpriteSheet("target_2.png");
      this.target3 = new SpriteSheet("target_3.png");
      this.goalTargets = new SpriteSheet("target_g.png").split(9, 9);
      this.goalText = new SpriteSheet("text_goal.png");
      this.missText = new SpriteSheet("text_miss.png");
      this.xoMarks = new SpriteSheet("xo.png").split(6, 6);
      this.overlayImage = Image.createImage(41, 12);
      this.overlayGraphics = this.overlayImage.getGraphics();
      this.shotAimer = new Actor(this, null, 63, 52, 0);
      this.keeperAimer = new Actor(this, this.goalTargets, 63, 52, 4);
      this.ball = new BallFlight(this, this.ballFrames, this.ballShadow, 63, 115, 4);
      this.scoreboardImage = Image.createImage(this.scoreboard.width, this.scoreboard.height);
      this.scoreboardGraphics = this.scoreboardImage.getGraphics();
      this.opponentNames = new String[5];
      // reset(true) must run last: it draws into both off-screen images and resets the actors and
      // ball created above.
      this.reset(true);
   }

   /**
    * Starts a match. newGame also reshuffles the opponents, zeroes score and round and parks the
    * scoreboard below the screen. startRound sets state 0 for the player's first kick, which a new
    * game then replaces with the intro state 6.
    */
   public final void reset(boolean newGame) {
      if (newGame) {
         shuffleNames();
         score = 0;
         updateScoreboard();
         this.round = 0;
         this.scoreboardY = 176;
      }

      // Repainting the plain scoreboard erases the previous match's marks.
      this.scoreboard.drawClipped(this.scoreboardGraphics, 0, 0);
      // Levels 0 and 2 get trail length 4, any other level 3.
      if (MainCanvas.selectedLevel == 0) {
         Actor.trailLength = 4;
      } else if (MainCanvas.selectedLevel == 2) {
         Actor.trailLength = 4;
      } else {
         Actor.trailLength = 3;
      }

      this.playerKick = true;
      opponentGoals = 0;
      playerGoals = 0;
      this.kickIndex = 0;
      this.startRound();
      if (newGame) {
         this.state = 6;
         this.showIntro = true;
      }
   }

   /**
    * Prepares one kick: the shooter goes back to the first script triple, the keeper stands at
    * (63, 79) px, and the markers, ball and budget are reset before the side-specific setup.
    */
   private final void startRound() {
      this.flashTimer = 22;
      this.shooterX = 39;
      this.shooterY = 89;
      this.shooterFrame = 0;
      this.scriptIndex = 0;
      this.setFrames(this.standFrames, 0);
      this.tick = 0;
      this.keeperPosX = 16128;
      this.keeperPosY = 20224;
      this.resultState = 0;
      this.shotAimer.reset();
      this.keeperAimer.reset();
      this.ball.reset();
      // budget must be refilled before setupKeeperKick, which derives budgetThreshold from it.
      this.budget = 10000;
      if (this.playerKick) {
         this.setupPlayerKick();
      } else {
         this.setupKeeperKick();
      }

      // Pending keys are dropped so a press from the last kick does not act on this one.
      MainCanvas.clearKeys();
      MidiCanvas.playMidi(3);
   }

   /**
    * Fills opponentNames with five distinct countries, so countryNames must hold at least five.
    */
   private final void shuffleNames() {
      int remaining = countryNames.length;
      int[] indices = new int[remaining];
      int i = remaining;

      while(i-- != 0) {
         indices[i] = i;
      }

      i = 5;

      // Each pass takes a slot among the first remaining indices, uses that name and closes the
      // gap, so no country repeats; names fill opponentNames from index 4 down to 0.
      while(i-- != 0) {
         int pick = MainCanvas.nextPositiveRandom(remaining);
         this.opponentNames[i] = countryNames[indices[pick]];
         removeIndex(indices, pick);
         --remaining;
      }
   }

   /**
    * Shifts every later entry down one place over the removed one; System.arraycopy handles the
    * overlapping range as if through a temporary copy, and the final slot keeps its old value.
    */
   private static final void removeIndex(int[] values, int index) {
      System.arraycopy(values, index + 1, values, index, values.length - (index + 1));
   }

   /**
    * Player aims: shotAimer moves at 128 and keeperAimer at 80, and levels 0, 1, 2 use target1,
    * target2, target3.
    */
   private final void setupPlayerKick() {
      this.state = 0;
      this.shotAimer.speed = 128;
      if (MainCanvas.selectedLevel == 0) {
         this.shotAimer.setTarget(this.target1);
      } else if (MainCanvas.selectedLevel == 1) {
         this.shotAimer.setTarget(this.target2);
      } else if (MainCanvas.selectedLevel == 2) {
         this.shotAimer.setTarget(this.target3);
      }

      this.keeperAimer.speed = 80;
      this.playerKick = true;
   }

   /**
    * Computer aims: the two speeds are swapped and the level-to-target order is reversed.
    */
   private final void setupKeeperKick() {
      this.state = 1;
      this.shotAimer.speed = 80;
      if (MainCanvas.selectedLevel == 0) {
         this.shotAimer.setTarget(this.target3);
      } else if (MainCanvas.selectedLevel == 1) {
         this.shotAimer.setTarget(this.target2);
      } else if (MainCanvas.selectedLevel == 2) {
         this.shotAimer.setTarget(this.target1);
      }

      this.keeperAimer.speed = 128;
      // With budget at 10000 this is 7500 minus nextPositiveRandom(7500). If that returns 0,
      // budget is 7480 after 42 aiming frames, and the next frame shoots.
      this.budgetThreshold =
         (this.budget >> 1) + (this.budget >> 2) - MainCanvas.nextPositiveRandom((this.budget >> 1) + (this.budget >> 2));
      this.playerKick = false;
   }

   private final void drawDigits(Graphics g, String text, int x, int y) {
      char[] chars = text.toCharArray();

      // Characters other than 0 to 9 are skipped and take no space.
      for(int i = 0; i < chars.length; ++i) {
         char ch = chars[i];
         if (ch >= '0' && ch <= '9') {
            digitFont[ch - '0'].drawClipped(g, x, y);
            x += 7;
         }
      }
   }

   /**
    * Records one kick, side 0 for the player and 1 for the computer. The mark goes in column x 1
    * or 9 and row kickIndex * 7 + 11, using xoMarks[1] for a goal and xoMarks[0] for a miss.
    */
   private final void finishShot(int side, boolean goal) {
      int markX = side == 0 ? 1 : 9;
      int markY = this.kickIndex * 7 + 11;
      this.xoMarks[goal ? 1 : 0].drawClipped(this.scoreboardGraphics, markX, markY);
      if (goal) {
         if (side == 0) {
            ++playerGoals;
            score += this.budget / 10;
            // The last curvePoints pair is the shot point unscaled (coefficient 1), so dx + dy is
            // the 8.8 gap between keeper target and shot. Example: budget 6000 and a 10 px
            // horizontal gap add 600 + 2560.
            int dx = Math.abs(this.targetX - this.ball.curvePoints[this.ball.curvePoints.length - 2]);
            int dy = Math.abs(this.targetY - this.ball.curvePoints[this.ball.curvePoints.length - 1]);
            score += dx + dy;
            updateScoreboard();
         } else if (side == 1) {
            ++opponentGoals;
         }
      }
   }

   private final void updateScoreboard() {
      this.overlayGraphics.setClip(0, 0, 132, 176);
      this.overlayGraphics.setColor(0xFCA000);
      // The whole 41x12 image is filled first so a shorter number leaves no old digits.
      this.overlayGraphics.fillRect(0, 0, 41, 12);
      this.drawDigits(this.overlayGraphics, String.valueOf(score), 0, 0);
   }

   public final void render(Graphics g) {
      // In state 6 with MainCanvas.state 1, the first frame draws the whole scene plus the panel
      // and clears showIntro; later frames redraw only the panel.
      if (this.state == 6 && MainCanvas.state == 1) {
         if (!this.showIntro) {
            this.drawResults(g);
            return;
         }

         this.showIntro = false;
      }

      this.background.drawClipped(g, 0, 0);
      // Budget is shown in thousands: 10000 shows 10 and 9999 shows 9.
      this.drawDigits(g, String.valueOf(this.budget / 1000), 114, 6);
      // Everything up to the matching translate below is drawn relative to the pitch origin at (2,
      // 22).
      g.translate(2, 22);
      switch(this.state) {
         case 0:
            this.drawKeeper(g);
            this.shotAimer.draw(g);
            this.keeperAimer.drawTrail(g);
            this.ball.render(g);
            break;
         case 1:
            this.drawKeeper(g);
            this.shotAimer.draw(g);
            this.keeperAimer.draw(g);
            this.ball.render(g);
            break;
         case 2:
         case 3:
         case 4:
            this.drawKeeper(g);
            this.ball.render(g);
            break;
         // In state 5 the ball is drawn before the keeper so the keeper covers it; in state 4 the
         // keeper holds the ball, so it is drawn on top.
         case 5:
            this.ball.render(g);
            this.drawKeeper(g);
            break;
         case 6:
            this.drawKeeper(g);
            this.ball.render(g);
            break;
         default:
            break;
      }

      // The shadow is centred under the shooter, with its centre two pixels above the current
      // frame's bottom edge.
      this.keeperShadow
         .drawClipped(
            g,
            this.shooterX + (this.shooterFrames[this.shooterFrame].width >> 1) - (this.keeperShadow.width >> 1),
            this.shooterY - (this.keeperShadow.height >> 1) + this.shooterFrames[this.shooterFrame].height - 2
         );
      this.shooterFrames[this.shooterFrame].drawClipped(g, this.shooterX, this.shooterY);
      // The arrow blinks while flashTimer counts down from 22, two frames shown and two hidden
      // (bit 1). It appears above the shooter on the player's kick and at (57, 35) otherwise.
      if (this.state != 6 && this.flashTimer > 0) {
         --this.flashTimer;
         if (this.playerKick) {
            if ((this.flashTimer & 2) != 0) {
               this.canvas
                  .scrollArrows[0]
                  .drawClipped(g, this.shooterX + 4, this.shooterY - 8 - 3);
            }
         } else if ((this.flashTimer & 2) != 0) {
            this.canvas.scrollArrows[0].drawClipped(g, 57, 35);
         }
      }

      g.translate(-2, -22);
      if (this.resultState != 0) {
         // frameCounter bit 1 bobs the result text by 0 or 2 px.
         int bob = MainCanvas.frameCounter & 2;
         if (this.resultState == 1) {
            this.goalText.drawClipped(g, 132 - this.goalText.width >> 1, (176 - this.goalText.height >> 1) + bob);
         } else {
            this.missText.drawClipped(g, 132 - this.missText.width >> 1, (176 - this.missText.height >> 1) + bob);
         }
      }

      if (this.state == 6) {
         this.drawResults(g);
      }

      // The clip is reset to the full 132x176 screen before the score overlay and the sliding
      // scoreboard are drawn.
      g.setClip(0, 0, 132, 176);
      g.drawImage(this.overlayImage, 6, 6, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.scoreboardImage, 0, this.scoreboardY, Graphics.TOP | Graphics.LEFT);
   }

   public final void update(int keys) {
      // Key 2048 or a pending optionsMenuRequested flag opens the options menu instead of running
      // the frame. The flag is cleared so it acts once.
      if (MainCanvas.consumeKey(2048) || MainCanvas.optionsMenuRequested) {
         this.canvas.optionsMenu = new String[]{
            AppMidlet.strings[10], MidiCanvas.musicEnabled ? AppMidlet.strings[13] : AppMidlet.strings[14], AppMidlet.strings[15]
         };
         this.canvas.setMenu(this.canvas.optionsMenu, (short)14);
         MainCanvas.optionsMenuRequested = false;
      } else {
         switch(this.state) {
            case 0:
               this.cycleIdle();
               // consumeKey runs first, so the fire key (1024) is taken even when budget is 0.
               // Without fire, aiming goes on: at 60 per frame budget reaches 0 after 167 frames,
               // and the next frame shoots.
               if (!MainCanvas.consumeKey(1024) && this.budget != 0) {
                  this.shotAimer.moveWithKeys(keys);
                  this.keeperAimer.followLeader(this.shotAimer);
                  this.budget -= 60;
                  if (this.budget < 0) {
                     this.budget = 0;
                  }
                  break;
               }

               int aimX = this.shotAimer.posX;
               int aimY = this.shotAimer.posY;
               // isInGoal works in pixels, so the 8.8 aim point is shifted down first.
               this.scored = this.isInGoal(aimX >> 8, aimY >> 8);
               // With playerControls the keeper goes to the real shot point; otherwise it goes to
               // keeperAimer, which only trails shotAimer.
               this.chooseKeeperMove(this.playerControls ? aimX : this.keeperAimer.posX, this.playerControls ? aimY : this.keeperAimer.posY);
               this.ball.launch(aimX, aimY);
               this.state = 2;
               // Returning skips this frame's scoreboard slide.
               return;
            case 1:
               this.cycleIdle();
               // The computer shoots once budget drops below its threshold, or at 0.
               if (this.budget == 0 || this.budget < this.budgetThreshold) {
                  int shotX = this.shotAimer.posX;
                  int shotY = this.shotAimer.posY;
                  this.scored = this.isInGoal(shotX >> 8, shotY >> 8);
                  this.chooseKeeperMove(this.playerControls ? shotX : this.keeperAimer.posX, this.playerControls ? shotY : this.keeperAimer.posY);
                  this.ball.launch(shotX, shotY);
                  this.state = 2;
                  return;
               }

               // Until then shotAimer moves by itself, with keeperAimer passed in.
               this.shotAimer.wander(this.keeperAimer);
               // Here the keys steer keeperAimer, which is where the keeper will dive.
               this.keeperAimer.applyInput(this.shotAimer, keys);
               this.budget -= 60;
               if (this.budget < 0) {
                  this.budget = 0;
               }
               break;
            case 2:
               this.animateKeeper();
               this.advanceScript();
               break;
            // animateKeeper runs before ball.advance because it reacts to the step the ball has
            // reached, and it switches to state 4 or 5 at step 12.
            case 3:
               this.animateKeeper();
               this.ball.advance();
               break;
            case 4:
               // In state 4 the ball moves only through stepBall, which keeps it with the keeper.
               this.stepBall();
               break;
            case 5:
               // ball.advance is skipped once stepBall returns false: checkRoundEnd has already
               // reset the ball for the next kick, and advancing would move it off its start.
               if (this.stepBall()) {
                  this.ball.advance();
               }
               break;
            case 6:
               // The intro slides the scoreboard down 2 px per frame until it reaches 176, and any
               // key or a fire press starts play.
               if (this.scoreboardY < 176) {
                  this.scoreboardY += 2;
               }

               if (!MainCanvas.consumeKey(1024) && keys == 0) {
                  break;
               }

               // Falls out of the switch so the scoreboard starts sliding up this same frame.
               this.state = 0;
         }

         // Outside state 6 the scoreboard rises 2 px per frame until its bottom edge sits at 176.
         if (this.state != 6 && this.scoreboardY > 176 - this.scoreboard.height) {
            this.scoreboardY -= 2;
            if (this.scoreboardY < 176 - this.scoreboard.height) {
               this.scoreboardY = 176 - this.scoreboard.height;
            }
         }
      }
   }

   private final void drawResults(Graphics g) {
      MainCanvas.drawPanel(g, 59, 58);
      // Round is shown 1-based; x 66 centres the text on the 132 px screen.
      MainCanvas.drawShadowText(g, AppMidlet.strings[27] + (this.round + 1), 66, 64, Graphics.TOP | Graphics.HCENTER);
      MainCanvas.drawShadowText(g, AppMidlet.strings[28] + " " + this.opponentNames[this.round], 66, 64 + 12, Graphics.TOP | Graphics.HCENTER);
      // frameCounter bit 3 blinks the prompt, 8 frames on and 8 off.
      if ((MainCanvas.frameCounter & 8) != 0) {
         MainCanvas.drawShadowText(g, AppMidlet.strings[2], 66, 64 + 36, Graphics.TOP | Graphics.HCENTER);
      }
   }

   private final void drawKeeper(Graphics g) {
      // The shadow's x follows the keeper but its y is fixed, so it stays on the ground during a
      // dive.
      this.keeperShadow
         .drawClipped(
            g, (this.keeperPosX >> 8) - (this.keeperShadow.width >> 1), 75 - (this.keeperShadow.height >> 2)
         );
      // Subtracting the anchor offsets places keeperPos at the frame's bottom centre.
      this.currentFrames[this.frameIndex].drawClipped(g, this.keeperPosX - this.frameCenterX >> 8, this.keeperPosY - this.frameCenterY >> 8);
   }

   /**
    * Paces the dive by ball.step. The keeper holds frame 3 of the current set, and side dives 4 to
    * 7 switch to stand2Frames from step 3. From step 7 the dive set is picked once and velX and
    * velY are added every frame.
    */
   private final void animateKeeper() {
      if (this.action == 1) {
         if (this.ball.step <= 6) {
            this.frameIndex = 3;
         } else {
            if (this.ball.step == 7) {
               this.setFrames(this.middleFrames, 0);
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      } else if (this.action == 2) {
         if (this.ball.step <= 6) {
            this.frameIndex = 3;
         } else {
            if (this.ball.step == 7) {
               this.setFrames(this.armsUpFrames, 0);
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      } else if (this.action == 3) {
         if (this.ball.step <= 6) {
            this.frameIndex = 3;
         } else {
            if (this.ball.step == 7) {
               this.frameIndex = 4;
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      } else if (this.action == 4) {
         if (this.ball.step <= 2) {
            this.frameIndex = 3;
         } else if (this.ball.step <= 6) {
            // Runs on each frame of steps 3 to 6, setting the same set and frame each time.
            this.setFrames(this.stand2Frames, 0);
         } else {
            if (this.ball.step == 7) {
               this.setFrames(this.topFrames, 0);
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      } else if (this.action == 6) {
         if (this.ball.step <= 2) {
            this.frameIndex = 3;
         } else if (this.ball.step <= 6) {
            this.setFrames(this.stand2Frames, 1);
         } else {
            if (this.ball.step == 7) {
               this.setFrames(this.topFrames, 1);
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      } else if (this.action == 5) {
         if (this.ball.step <= 2) {
            this.frameIndex = 3;
         } else if (this.ball.step <= 6) {
            this.setFrames(this.stand2Frames, 0);
         } else {
            if (this.ball.step == 7) {
               this.setFrames(this.bottomFrames, 0);
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      } else if (this.action == 7) {
         if (this.ball.step <= 2) {
            this.frameIndex = 3;
         } else if (this.ball.step <= 6) {
            this.setFrames(this.stand2Frames, 1);
         } else {
            if (this.ball.step == 7) {
               this.setFrames(this.bottomFrames, 1);
            }

            this.keeperPosX += this.velX;
            this.keeperPosY += this.velY;
         }
      }

      // At step 12 the ball has reached the shot point. velY is cleared so stepBall's gravity
      // starts from rest, tick restarts as stepBall's timer, and playerControls picks the holding
      // state 4 over state 5.
      if (this.ball.step == 12) {
         this.velY = 0;
         this.tick = 0;
         if (this.playerControls) {
            this.state = 4;
         } else {
            this.state = 5;
         }
      }
   }

   /**
    * Runs once a frame after the ball arrives and returns false when the kick is over. The kick is
    * decided at tick 15 and checkRoundEnd runs after tick 35, so the result text shows for about
    * 20 frames.
    */
   private final boolean stepBall() {
      ++this.tick;
      if (this.tick == 15) {
         boolean goal;
         // Only state 5 can score, so under playerControls the result is always a miss.
         if (goal = this.state == 5 && this.scored) {
            this.resultState = 1;
            MidiCanvas.playMidi(2);
         } else {
            this.resultState = 2;
            MidiCanvas.playMidi(1);
         }

         this.finishShot(this.playerKick ? 0 : 1, goal);
      } else if (this.tick > 35) {
         this.checkRoundEnd();
         return false;
      }

      this.velY += 130;
      this.keeperPosY += this.velY;
      if (this.keeperPosY >= 20224) {
         this.velX >>= 1;
         this.keeperPosX += this.velX;
         this.keeperPosY = 20224;
      } else {
         this.velX = (this.velX >> 1) + (this.velX >> 2);
         this.keeperPosX += this.velX;
      }

      // Right shift rounds toward negative infinity, so halving a negative velX stops at -1 (-1 >>
      // 1 is -1); snapping it to 0 ends the drift.
      if (this.velX == -1) {
         this.velX = 0;
      }

      // With playerControls each pose also places the ball: 3072, 7168 and 9216 are 12, 28 and 36
      // px above the keeper's feet.
      if (this.action == 3) {
         if (this.playerControls) {
            int ballY = this.ball.posY;
            int handsY;
            // The ball moves 2 px (512) a frame toward hand height and snaps to the keeper once it
            // passes it.
            if ((handsY = this.keeperPosY - 3072) > ballY) {
               this.ball.translate(0, 512);
               if (handsY < this.ball.posY) {
                  this.ball.setPosition(this.keeperPosX, this.keeperPosY - 3072);
               }
            } else if (handsY < ballY) {
               this.ball.translate(0, -512);
               if (handsY > this.ball.posY) {
                  this.ball.setPosition(this.keeperPosX, this.keeperPosY - 3072);
               }
            }
         }
      } else if (this.action == 2) {
         if (this.keeperPosY == 20224) {
            if (this.currentFrames != this.standFrames) {
               this.setFrames(this.standFrames, 4);
            }

            if (this.playerControls) {
               this.ball.setPosition(this.keeperPosX, this.keeperPosY - 3072);
            }
         } else if (this.playerControls) {
            this.ball.setPosition(this.keeperPosX, this.keeperPosY - 7168);
         }
      } else if (this.action == 1) {
         if (this.keeperPosY == 20224) {
            // While tick is under 4 on the ground, the extra increment shortens the arms-up hold;
            // after it the keeper stands in frame 4 with the ball 12 px up.
            if (this.tick < 4) {
               if (this.currentFrames != this.armsUpFrames) {
                  this.setFrames(this.armsUpFrames, 0);
               }

               if (this.playerControls) {
                  this.ball.setPosition(this.keeperPosX, this.keeperPosY - 7168);
               }

               ++this.tick;
            } else {
               if (this.currentFrames != this.standFrames) {
                  this.setFrames(this.standFrames, 4);
               }

               if (this.playerControls) {
                  this.ball.setPosition(this.keeperPosX, this.keeperPosY - 3072);
               }
            }
         } else if (this.playerControls) {
            this.ball.setPosition(this.keeperPosX, this.keeperPosY - 9216);
         }
      } else if (this.action != 4 && this.action != 5) {
         if (this.action == 6 || this.action == 7) {
            if (this.keeperPosY == 20224 && this.currentFrames != this.groundFrames) {
               this.setFrames(this.groundFrames, 1);
            }

            if (this.playerControls) {
               // The ball frame counts down and wraps from 2 to 5, so it cycles 5, 4, 3. Meanwhile
               // the ball drifts 4 px a frame toward larger x and rises 600 for an upper dive, or
               // 150 (-600 >> 2) for a lower one.
               if (--this.ball.frameIndex == 2) {
                  this.ball.frameIndex = 5;
               }

               this.ball.translate(1024, -600 >> (this.action == 6 ? 0 : 2));
            }
         }
      } else {
         // Actions 4 and 5: as above, but with frame 0 and the ball drifting toward smaller x.
         if (this.keeperPosY == 20224 && this.currentFrames != this.groundFrames) {
            this.setFrames(this.groundFrames, 0);
         }

         if (this.playerControls) {
            if (--this.ball.frameIndex == 2) {
               this.ball.frameIndex = 5;
            }

            this.ball.translate(-1024, -600 >> (this.action == 4 ? 0 : 2));
         }
      }

      return true;
   }

   private final void cycleIdle() {
      // Advances only on odd frameCounter values, wrapping tick from 7 back to 0.
      if ((MainCanvas.frameCounter & 1) != 0) {
         if (this.tick < idleSequence.length - 1) {
            ++this.tick;
         } else {
            this.tick = 0;
         }

         this.frameIndex = idleSequence[this.tick];
      }
   }

   /**
    * The anchor offsets use frames[0]'s size, so every frame in a set shares one anchor.
    */
   private final void setFrames(SpriteSheet[] frames, int frame) {
      this.currentFrames = frames;
      this.frameCenterX = frames[0].width >> 1 << 8;
      this.frameCenterY = frames[0].height << 8;
      this.frameIndex = frame;
   }

   /**
    * Picks action and the per-frame velocity for a dive toward (x, y) in 8.8.
    */
   private final void chooseKeeperMove(int x, int y) {
      this.targetX = x;
      this.targetY = y;
      // The target is clamped to x 12..115 px and to y of at least 30 px.
      if (this.targetX < 3072) {
         this.targetX = 3072;
      } else if (this.targetX > 29440) {
         this.targetX = 29440;
      }

      if (this.targetY < 7680) {
         this.targetY = 7680;
      }

      // Central band: within 15 px (3840) of x 63 px (16128).
      if (Math.abs(16128 - this.targetX) < 3840) {
         if (this.targetY < 11008) {
            this.velX = (this.targetX - this.keeperPosX) / 6;
            // Adding 9216, or 7168 for action 2, aims the feet that far below the target, the same
            // offsets stepBall uses to hold the ball in these poses.
            this.velY = (this.targetY - this.keeperPosY + 9216) / 6;
            this.action = 1;
         } else if (this.targetY < 14080) {
            this.velX = (this.targetX - this.keeperPosX) / 6;
            this.velY = (this.targetY - this.keeperPosY + 7168) / 6;
            this.action = 2;
         } else {
            // Action 3 stays on the ground (velY 0) and stops 1 px (256) short of the target on
            // the centre side.
            this.velX = (this.targetX - this.keeperPosX + (16128 > this.targetX ? 256 : -256)) / 6;
            this.velY = 0;
            this.action = 3;
         }
      } else if (16128 > this.targetX) {
         if (this.targetY < 13312) {
            this.velX = (this.targetX - this.keeperPosX + 3072) / 6;
            this.velY = (this.targetY - this.keeperPosY + 6912) / 6;
            this.action = 4;
         } else {
            this.velX = (this.targetX - this.keeperPosX + 3840) / 6;
            this.velY = (this.targetY - this.keeperPosY + 3584) / 6;
            this.action = 5;
         }
      } else if (16128 < this.targetX) {
         // Example: target (100, 40) px is (25600, 10240), which lies past the band on the larger
         // side with y below 13312. That gives action 6 with velX = (25600 - 16128 - 3072) / 6 =
         // 1066 and velY = (10240 - 20224 + 6912) / 6 = -512, 2 px up per frame.
         if (this.targetY < 13312) {
            this.velX = (this.targetX - this.keeperPosX - 3072) / 6;
            this.velY = (this.targetY - this.keeperPosY + 6912) / 6;
            this.action = 6;
         } else {
            this.velX = (this.targetX - this.keeperPosX - 3840) / 6;
            this.velY = (this.targetY - this.keeperPosY + 3584) / 6;
            this.action = 7;
         }
      }
   }

   /**
    * Called when a kick ends. It ends the match early once the trailing side cannot catch up,
    * otherwise it swaps the kicker and starts the next kick. kickIndex counts from 0, so index 2
    * is the third pair.
    */
   private final void checkRoundEnd() {
      if (this.kickIndex == 2) {
         if (!this.playerKick) {
            // After three kicks each, a 3-0 lead either way cannot be matched with two kicks left.
            if (playerGoals == 3 && opponentGoals == 0) {
               this.finishMatch();
               return;
            }

            if (opponentGoals == 3 && playerGoals == 0) {
               this.finishMatch();
               return;
            }
         }
      } else if (this.kickIndex == 3) {
         if (this.playerKick) {
            // After the player's fourth kick the opponent has two kicks left and the player one,
            // so a 3-goal lead or a 2-goal deficit decides it.
            if (playerGoals - opponentGoals >= 3) {
               this.finishMatch();
               return;
            }

            if (opponentGoals - playerGoals >= 2) {
               this.finishMatch();
               return;
            }
         } else {
            // After four kicks each, one kick remains per side, so any 2-goal gap decides.
            if (playerGoals - opponentGoals >= 2) {
               this.finishMatch();
               return;
            }

            if (opponentGoals - playerGoals >= 2) {
               this.finishMatch();
               return;
            }
         }
      } else if (this.kickIndex == 4) {
         // After the computer's fifth kick the match ends whatever the score; a draw also reaches
         // finishMatch.
         if (!this.playerKick) {
            if (playerGoals > opponentGoals) {
               this.finishMatch();
               return;
            }

            if (opponentGoals > playerGoals) {
               this.finishMatch();
               return;
            }

            this.finishMatch();
            return;
         }

         // After the player's fifth kick only the opponent can still score, and only once.
         if (playerGoals > opponentGoals + 1) {
            this.finishMatch();
            return;
         }

         if (opponentGoals > playerGoals) {
            this.finishMatch();
            return;
         }
      }

      this.playerKick = !this.playerKick;
      this.startRound();
      // kickIndex is raised after startRound, which does not read it; finishShot uses it for the
      // next mark row.
      if (this.playerKick && this.kickIndex < 5) {
         ++this.kickIndex;
      }
   }

   private final void finishMatch() {
      // A win moves on to the next of the five opponents with the intro panel, or sets canvas
      // state 21 after the fifth; anything but a player lead, a draw included, sets canvas state
      // 3.
      if (playerGoals > opponentGoals) {
         if (this.round < 4) {
            ++this.round;
            // reset(false) keeps score and scoreboardY but clears the goals and marks.
            this.reset(false);
            this.state = 6;
            this.showIntro = true;
         } else {
            this.canvas.setState((short)21);
         }
      } else {
         this.canvas.setState((short)3);
      }
   }

   private final void advanceScript() {
      // Continues while a whole triple remains. Triples with frame 4 or more also advance the
      // ball, so it is already partway along its curve when state 3 begins.
      if (this.scriptIndex < shooterScript.length - 2) {
         this.shooterX = shooterScript[this.scriptIndex++];
         this.shooterY = shooterScript[this.scriptIndex++];
         this.shooterFrame = shooterScript[this.scriptIndex++];
         if (this.shooterFrame >= 4) {
            this.ball.advance();
         }
      } else {
         this.state = 3;
      }
   }

   /**
    * Pixel rectangle x 15..112, y 30..68 inclusive; 68 px is also where BallFlight's drop stops
    * (17408).
    */
   private final boolean isInGoal(int x, int y) {
      if (x < 15) {
         return false;
      } else if (x > 112) {
         return false;
      } else if (y < 30) {
         return false;
      } else {
         return y <= 68;
      }
   }
}
