/*
 * Runs a penalty shoot-out as a phase machine: update advances the current phase once per frame,
 * and render draws the matching scene. Shots alternate between the player's turn and the
 * opponent's turn; each shot has aiming, a run-up, ball flight to step 12, and then the keeper
 * landing and the result. evaluateRound may end a match early, and finishMatch then either moves
 * on to the next of five named rounds or sets MainCanvas.mode. Keeper and aim positions are 8.8
 * fixed point, so shifting right by 8 gives pixels. Scores and goal counts are static fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PenaltyGame {


    private MainCanvas controller;

    private ArcMover ball;

    public static SpriteSheet[] digits;
    private SpriteSheet background;
    private SpriteSheet target1;
    private SpriteSheet target2;
    private SpriteSheet target3;
    private SpriteSheet ballShadow;
    private SpriteSheet scoreboard;
    private SpriteSheet goalText;
    private SpriteSheet missText;
    private SpriteSheet[] targetGlowFrames;
    private SpriteSheet[] ballFrames;
    private SpriteSheet[] shooterFrames;
    private SpriteSheet[] xoFrames;
    /**
     * aimer gives the point the ball is launched at and the point tested by inGoalArea.
     * targetAimer is drawn as a glow, and aimAt uses it as the keeper's target when humanControl
     * is false.
     */
    private Chaser aimer;
    private Chaser targetAimer;

    /**
     * 0 is aiming on the player's turn and 1 is aiming otherwise, 2 is the run-up, 3 is ball
     * flight until step 12, 4 or 5 is the keeper landing, and 6 is the round intro panel.
     */
    private int phase;
    /**
     * shuffleNames draws five distinct entries from these 23 names.
     */
    private static final String[] nameList = new String[]{
            "England", "Denmark",		// 0, 1
            "Sweden", "Norway",			// 2, 3
            "Finland", "Germany",		 // 4, 5
            "Japan", "Brazil",			// 6, 7
            "Italy", "USA",				// 8, 9
            "Korea Republic",			// 10
            "Turkey",					// 11
            "France", "Spain",			// 12, 13
            "Argentina", "Netherlands",	// 14, 15
            "Mexico", "Switzerland",	// 16, 17
            "Cameroon", "Scotland",		// 18, 19
            "Belgium", "Rep. of Ireland", // 20, 21
            "Portugal"					// 22
    };
    /**
     * drawResult prints shuffledNames[roundIndex] for the current round.
     */
    private String[] shuffledNames;

    /**
     * Set when the shot fires, from the aimer's pixel position. A goal needs both this flag and
     * phase 5.
     */
    public boolean shotOnTarget;

    private int shooterX;
    private int shooterY;
    private int shooterFrame;
    /**
     * Read position in shooterPath; it advances by three for each run-up step.
     */
    private int animIndex;
    // run-up steps: x, y and frame per step
    private static final short[] shooterPath = new short[]{
            39, 89, 0,
            40, 86, 0,
            41, 84, 1,
            42, 82, 1,
            43, 80, 2,
            44, 79, 2,
            45, 78, 3,
            46, 77, 3,
            47, 76, 4,
            48, 75, 4,
            48, 75, 4,
            48, 75, 5,
            48, 75, 5,
            48, 75, 5,
            48, 75, 5,
            48, 75, 5,
            48, 75, 6
    };

    private SpriteSheet keeperShadow;

    private SpriteSheet[] currentFrames;
    private SpriteSheet[] standFrames;
    private SpriteSheet[] stand2Frames;
    private SpriteSheet[] middleFrames;
    private SpriteSheet[] topFrames;
    private SpriteSheet[] bottomFrames;
    private SpriteSheet[] armsUpFrames;
    private SpriteSheet[] groundFrames;

    /**
     * cycleAim steps through these keeper frames, giving a sway of 0,0,0,1,2,2,2,1 before
     * repeating.
     */
    private static final int[] aimCycle = new int[]{0, 0, 0, 1, 2, 2, 2, 1};

    /**
     * The keeper's bottom-centre point in 8.8. 16128 >> 8 = 63 across and 20224 >> 8 = 79 down,
     * which is the start point and also the ground row used by updateFlight.
     */
    private int keeperPosX;
    private int keeperPosY;

    /**
     * Clamped keeper target from aimAt. recordShot rewards its distance from the ball's last
     * control point.
     */
    private int targetX;
    private int targetY;

    /**
     * Half the frame width and the full frame height in 8.8, so drawKeeper anchors each frame at
     * the keeper's feet.
     */
    private int frameCenterX;
    private int frameCenterY;

    private int frameIndex;
    /**
     * Shared by two users: cycleAim uses it as the aimCycle index while aiming, and updateFlight
     * uses it to count updates after step 12. setupShot and updateKeeper reset it when the use
     * changes.
     */
    private int counter;

    /**
     * Keeper movement per update in 8.8, set by aimAt and decayed by updateFlight.
     */
    private int velocityX;
    private int velocityY;

    /**
     * Decides which marker aimAt follows. At step 12 it also picks phase 4, where the ball moves
     * with the keeper, or phase 5, where the shot can score.
     */
    public boolean humanControl;

    /**
     * Dive kind from 1 to 7, chosen by aimAt from the target zone. updateKeeper and updateFlight
     * choose the keeper pose and the ball's behaviour from it.
     */
    private int shotType;

    private int roundIndex;
    /**
     * Count of finished shot pairs in this match. It goes up after each opponent shot, up to 5,
     * and sets the tally row in recordShot.
     */
    private int stage;
    /**
     * Countdown that starts at 10000 and drops by 60 per aiming update, about 167 updates in all.
     * It is shown as timeLeft / 1000, and a player goal adds timeLeft / 10 to the score.
     */
    private int timeLeft;
    /**
     * On the opponent's turn the shot fires once timeLeft drops below this value.
     */
    private int threshold;

    private boolean playerTurn;
    public static int playerGoals;
    public static int opponentGoals;
    /**
     * 0 shows no banner, 1 shows goalText and 2 shows missText.
     */
    private int resultKind;
    public static int score;
    /**
     * Frames left for the blinking arrow; setupShot sets it to 22.
     */
    private int messageTimer;

    /**
     * Off-screen copy of the scoreboard. recordShot draws the X/O marks into it, and startRound
     * redraws it blank.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;

    /**
     * Top edge of the scoreboard overlay. At 128 it sits below the 128-pixel view; update slides
     * it 2 pixels per frame.
     */
    private int scrollY;

    /**
     * 41x12 cached image of the score digits, changed only by drawScore.
     */
    private Image scoreImage;
    private Graphics scoreGraphics;

    /**
     * Lets the first render of the intro panel draw the whole scene; later renders in mode 1
     * redraw only the panel.
     */
    public boolean roundIntro;

    /**
     * Loads all sprites, builds the two markers and the ball, then starts a fresh run. startRound
     * needs scoreboard, bufferGraphics, scoreGraphics, shuffledNames and the markers, so that call
     * must stay last.
     */
    public PenaltyGame(MainCanvas controller) {
        this.controller = controller;
        background = new SpriteSheet("background.png");
        shooterFrames = new SpriteSheet("shooter.png")
                .split(22, 48);
        ballFrames = new SpriteSheet("ball.png")
                .split(8, 8);
        ballShadow = new SpriteSheet("ball_shadow.png");
        digits = new SpriteSheet("font.png")
                .split(7, 11);
        bottomFrames = new SpriteSheet("gk_bottom.png")
                .split(38, 19);
        keeperShadow = new SpriteSheet("gk_shadow.png");
        standFrames = new SpriteSheet("gk_stand.png")
                .split(29, 26);
        stand2Frames = new SpriteSheet("gk_stand2.png")
                .split(29, 26);
        armsUpFrames = new SpriteSheet("gk_armsup.png")
                .split(15, 32);
        topFrames = new SpriteSheet("gk_top.png")
                .split(27, 29);
        middleFrames = new SpriteSheet("gk_middle.png")
                .split(11, 38);
        groundFrames = new SpriteSheet("gk_ground.png")
                .split(31, 11);
        scoreboard = new SpriteSheet("scoreboard.png");
        target1 = new SpriteSheet("target_1.png");
        target2 = new SpriteSheet("target_2.png");
        target3 = new SpriteSheet("target_3.png");
        targetGlowFrames = new SpriteSheet("target_g.png")
                .split(9, 9);
        goalText = new SpriteSheet("text_goal.png");
        missText = new SpriteSheet("text_miss.png");

        xoFrames = new SpriteSheet("xo.png")
                .split(6, 6);

        scoreImage = Image.createImage(41, 12);
        scoreGraphics = scoreImage.getGraphics();

        aimer = new Chaser(this, null, 63, 52, 0);

        targetAimer = new Chaser(this, targetGlowFrames, 63, 52, 4);

        ball = new ArcMover(this, ballFrames, ballShadow, 64, 115, 4);

        // Sized to the scoreboard so it can be drawn whole at scrollY.
        bufferImage = Image.createImage(scoreboard.width, scoreboard.height);
        bufferGraphics = bufferImage.getGraphics();

        shuffledNames = new String[5];

        startRound(true);
    }

    /**
     * Starts a match of up to five shot pairs. With fullReset it also begins a new run of five
     * rounds: new names, score 0, the scoreboard hidden and the intro panel shown. finishMatch
     * calls it with false between rounds and sets the intro itself.
     */
    public void startRound(boolean fullReset) {
        if (fullReset) {
            shuffleNames();
            score = 0;
            drawScore();
            roundIndex = 0;
            scrollY = 128;
        }

        // Redrawing the blank scoreboard into the buffer wipes the previous match's X/O marks.
        scoreboard.drawClipped(bufferGraphics, 0, 0);

        // Chaser.trailSize is static, so the value covers both markers. Difficulty 0 or 2 gives 4,
        // and any other value gives 3.
        if (MainCanvas.difficulty == 0) {
            Chaser.trailSize = 4;
        } else if (MainCanvas.difficulty == 2) {
            Chaser.trailSize = 4;
        } else {
            Chaser.trailSize = 3;
        }

        playerTurn = true;
        // Both goal counters are static and reset for every match. Stage 0 puts the first tallies
        // on row 11.
        opponentGoals = playerGoals = 0;
        stage = 0;
        setupShot();

        if (fullReset) {
            phase = 6;
            roundIntro = true;
        }
    }

    /**
     * Resets the run-up, keeper, markers, ball and countdown for one shot. It then sets the phase
     * and marker speeds through prepareAttack or prepareDefense, depending on playerTurn.
     */
    private void setupShot() {
        messageTimer = 22;
        shooterX = 39;
        shooterY = 89;
        shooterFrame = 0;
        animIndex = 0;
        setKeeperFrames(standFrames, 0);
        counter = 0;
        // Start at pixel (63, 79), the same ground row where updateFlight lands the keeper.
        keeperPosX = 16128;
        keeperPosY = 20224;
        resultKind = 0;

        aimer.reset();
        targetAimer.reset();

        ball.reset();
        // Must be set before prepareDefense, which derives threshold from it.
        timeLeft = 10000;

        if (playerTurn) {
            prepareAttack();
        } else {
            prepareDefense();
        }

        MainCanvas.clearKeys();
        MusicCanvas.playTrack(3);
    }

    /**
     * Picks five distinct names. The first r slots of idx hold the indices not yet picked; each
     * pick takes slot k, removeElement closes the gap, and r shrinks. Example: a first pick of k =
     * 5 takes Germany, and idx becomes 0,1,2,3,4,6,7 and so on. This expects randomAbs(r) to
     * return a value below r.
     */
    private void shuffleNames() {
        int n = nameList.length;
        int r = n;
        int[] idx = new int[n];
        while (n-- != 0) {
            idx[n] = n;
        }
        for (int i = 5; i-- != 0;) {
            int k = MainCanvas.randomAbs(r);
            shuffledNames[i] = nameList[idx[k]];
            removeElement(idx, k);
            r--;
        }
    }

    private static void removeElement(int[] data, int k) {
        // Shifts the tail after k left by one. The last slot keeps its old value, which now lies
        // past the shrinking r.
        System.arraycopy(data, k + 1, data, k, data.length - (k + 1));
    }

    /**
     * Player's turn: update steers aimer from keys at speed 128, and targetAimer follows its trail
     * at 80. Difficulty picks the aimer image.
     */
    private void prepareAttack() {
        phase = 0;

        aimer.speed = 128;

        if (MainCanvas.difficulty == 0) {
            aimer.setFrame(target1);
        } else if (MainCanvas.difficulty == 1) {
            aimer.setFrame(target2);
        } else if (MainCanvas.difficulty == 2) {
            aimer.setFrame(target3);
        }

        targetAimer.speed = 80;
        playerTurn = true;
    }

    /**
     * Opponent's turn: update makes aimer chase targetAimer at 80, and targetAimer moves with keys
     * at 128. The difficulty-to-image order is the reverse of prepareAttack.
     */
    private void prepareDefense() {
        phase = 1;

        aimer.speed = 80;

        if (MainCanvas.difficulty == 0) {
            aimer.setFrame(target3);
        } else if (MainCanvas.difficulty == 1) {
            aimer.setFrame(target2);
        } else if (MainCanvas.difficulty == 2) {
            aimer.setFrame(target1);
        }

        targetAimer.speed = 128;
        // Three quarters of timeLeft: (10000 >> 1) + (10000 >> 2) = 7500. Subtracting
        // randomAbs(7500) varies the moment the shot fires.
        threshold = (timeLeft >> 1) + (timeLeft >> 2);
        threshold -= MainCanvas.randomAbs(threshold);
        playerTurn = false;
    }

    /**
     * Draws only the characters '0' to '9' and steps by the width of digit 0, so all digit frames
     * are taken to have the same width. Other characters are skipped without moving x.
     */
    private void drawDigits(Graphics g, String s, int x, int y) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            char chr = c[i];
            if (chr < '0' || chr > '9') {
                continue;
            }
            digits[c[i] - '0'].drawClipped(g, x, y);
            x += digits[0].width;
        }
    }

    /**
     * Marks the shot in the scoreboard buffer: column x is 1 for the player and 9 for the
     * opponent, row y is stage*7+11, and frame 1 means a goal. A player goal scores timeLeft / 10
     * plus the x and y gaps, in 8.8 units, between the keeper target and the last two
     * controlPoints entries. Example: timeLeft 4000 with gaps 512 and 256 adds 400 + 768.
     */
    private void recordShot(int team, boolean success) {
        int x = (team == 0) ? 1 : 9;
        int y = stage * 7 + 11;
        xoFrames[success ? 1 : 0].drawClipped(bufferGraphics, x, y);

        if (success) {
            if (team == 0) {
                ++playerGoals;

                score += (timeLeft / 10);
                int dx = Math.abs(targetX - ball.controlPoints[ball.controlPoints.length - 2]);
                int dy = Math.abs(targetY - ball.controlPoints[ball.controlPoints.length - 1]);
                score += (dx + dy);

                drawScore();
            } else if (team == 1) {
                ++opponentGoals;
            }
        }
    }

    private void drawScore() {
        // Widens the clip to the whole image so that no clip left from earlier drawing cuts off
        // the fill or the digits.
        scoreGraphics.setClip(0, 0, 128, 128);
        scoreGraphics.setColor(0xFCA000);
        scoreGraphics.fillRect(0, 0, 41, 12);
        drawDigits(scoreGraphics, String.valueOf(score), 0, 0);
    }

    /**
     * Draws in layers: background, countdown seconds at the top right, then keeper, markers and
     * ball in an order set by the phase, then the arrow or result panel, the shooter and its
     * shadow, and the banner. The score and the sliding scoreboard come last so they stay on top.
     */
    public void render(Graphics g) {
        // In mode 1, once the intro's first frame is done, only the panel is redrawn over the
        // previous frame and the scene is skipped.
        if (phase == 6 && MainCanvas.mode == 1) {
            if (roundIntro) {
                roundIntro = false;
            } else {
                drawResult(g);
                return;
            }
        }

        background.drawClipped(g, 0, 0);

        // At the start of a shot, 10000 is shown as 10.
        drawDigits(g, String.valueOf(timeLeft / 1000), 128 - 18, 6);

        switch (phase) {
            case 0:
                drawKeeper(g);
                aimer.draw(g);
                targetAimer.drawTrail(g);
                ball.draw(g);
                break;
            case 1:
                drawKeeper(g);
                aimer.draw(g);
                targetAimer.draw(g);
                ball.draw(g);
                break;
            case 2:
            case 3:
            case 4:
                drawKeeper(g);
                ball.draw(g);
                break;
            case 5:
                // Phase 5 draws the ball first so the keeper covers it.
                ball.draw(g);
                drawKeeper(g);
                break;
            case 6:
                drawKeeper(g);
                ball.draw(g);
                break;
        }

        if (phase != 6) {
            if (messageTimer > 0) {
                messageTimer--;
                if (playerTurn) {
                    // Bit 2 of the falling timer blinks the arrow: two frames on, two frames off.
                    // It points at the shooter on the player's turn and at a fixed spot otherwise.
                    if ((messageTimer & 2) != 0) {
                        controller.arrowImages[0].drawClipped(g, shooterX + 4, shooterY - 8 - 3);
                    }
                } else if ((messageTimer & 2) != 0) {
                    controller.arrowImages[0].drawClipped(g, 57, 35);
                }
            }
        } else {
            drawResult(g);
        }

        if (phase != 0 && phase != 1) {
            // Once aiming ends, keeperShadow is reused under the shooter, centred on the frame and
            // near its bottom.
            keeperShadow.drawClipped(g,
                    shooterX + (shooterFrames[shooterFrame].width >> 1) - (keeperShadow.width >> 1),
                    shooterY - (keeperShadow.height >> 1) + shooterFrames[shooterFrame].height - 2);
        }
        shooterFrames[shooterFrame].drawClipped(g, shooterX, shooterY);

        if (resultKind != 0) {
            // Bobs the banner by 0 or 2 pixels.
            int y = MainCanvas.frameCounter & 2;
            if (resultKind == 1) {
                goalText.drawClipped(g,
                        (128 - goalText.width) >> 1,
                        ((128 - goalText.height) >> 1) + y);
            } else {
                missText.drawClipped(g,
                        (128 - missText.width) >> 1,
                        ((128 - missText.height) >> 1) + y);
            }
        }

        // Resets the clip so that no clip left by earlier drawing cuts the overlays.
        g.setClip(0, 0, 128, 128);
        g.drawImage(scoreImage, 6, 6, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bufferImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances one frame of the current phase. When paused, or when key 2048 is consumed, it opens
     * the settings menu instead and returns before any phase logic. The sound entry in that menu
     * shows the current soundEnabled state.
     */
    public void update(int key) {
        if (MainCanvas.consumeKey(2048) || controller.paused) {
            controller.settingsMenu = new String[]{
                GameMidlet.texts[9],
                MusicCanvas.soundEnabled ? GameMidlet.texts[12] : GameMidlet.texts[13],
                GameMidlet.texts[14]
            };
            controller.setMenu(controller.settingsMenu, (short) 14);
            controller.paused = false;
            return;
        }

        switch (phase) {
            case 0:
                cycleAim();

                // The shot fires on key 1024 or when time runs out. The ball always flies to the
                // aimer's point; humanControl only changes which marker the keeper dives toward.
                if (MainCanvas.consumeKey(1024) || timeLeft == 0) {
                    int x = aimer.posX;
                    int y = aimer.posY;
                    shotOnTarget = inGoalArea(x >> 8, y >> 8);
                    aimAt(humanControl ? x : targetAimer.posX, humanControl ? y : targetAimer.posY);
                    ball.launch(x, y);
                    phase = 2;
                    return;
                } else {
                    aimer.steer(key);
                    targetAimer.followTrail(aimer);
                    // Clamping to 0 makes the timeLeft == 0 test fire on the next update.
                    timeLeft -= 60;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                }
                break;
            case 1:
                cycleAim();

                // No key fires this shot; the clock does. The timeLeft == 0 test still catches it
                // when threshold is 0 or less.
                if (timeLeft == 0 || timeLeft < threshold) {
                    int x = aimer.posX;
                    int y = aimer.posY;
                    shotOnTarget = inGoalArea(x >> 8, y >> 8);
                    aimAt(humanControl ? x : targetAimer.posX, humanControl ? y : targetAimer.posY);
                    ball.launch(x, y);
                    phase = 2;
                    return;
                } else {
                    aimer.chase(targetAimer);
                    targetAimer.steerWithKeys(aimer, key);
                    timeLeft -= 60;
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                }
                break;
            case 2:
                // During the run-up, updateKeeper holds the keeper's pose until ball step 7, while
                // the shooter animates.
                updateKeeper();
                animateShooter();
                break;
            case 3:
                updateKeeper();
                ball.update();
                break;
            case 4:
                updateFlight();
                break;
            case 5:
                // Phase 5 keeps moving the ball past the keeper. updateFlight returns false after
                // evaluateRound, which skips that last ball move.
                if (updateFlight()) {
                    ball.update();
                }
                break;
            case 6:
                // Slides the scoreboard back down out of view. Setting phase 0 is right here
                // because startRound always makes it the player's turn.
                if (scrollY < 128) {
                    scrollY += 2;
				}
                if (MainCanvas.consumeKey(1024) || key != 0) {
                    phase = 0;
                }
                break;
        }

        // Returning here keeps the slide-up below from fighting the slide-down of phase 6.
        if (phase == 6) {
            return;
		}

        // In every other phase the scoreboard rises 2 pixels per frame, clamped at 128 - height.
        if (scrollY > 128 - scoreboard.height) {
            scrollY -= 2;
            if (scrollY < 128 - scoreboard.height) {
				scrollY = 128 - scoreboard.height;
			}
        }
    }

    /**
     * Panel at y 37 with texts[26] plus the round number and texts[27] plus the opponent's name.
     * texts[2] blinks on bit 8 of frameCounter, eight frames on and eight off.
     */
    private void drawResult(Graphics g) {
        final int y = 37;
        MainCanvas.drawPanel(g, y, 46 + 8);
        MainCanvas.drawShadowText(g, new StringBuffer().append(GameMidlet.texts[26]).append(roundIndex + 1).toString(), 64, y + 5, Graphics.TOP | Graphics.HCENTER);
        MainCanvas.drawShadowText(g, new StringBuffer().append(GameMidlet.texts[27]).append(" ").append(shuffledNames[roundIndex]).toString(), 64, y + 5 + 11, Graphics.TOP | Graphics.HCENTER);
        if ((MainCanvas.frameCounter & 8) != 0) {
            MainCanvas.drawShadowText(g, GameMidlet.texts[2], 64, y + 5 + 22 + 11, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The shadow sits on fixed row 75 under the keeper's x, so it stays on the ground during a
     * dive. The frame is drawn with the keeper's feet at keeperPos.
     */
    private void drawKeeper(Graphics g) {
        keeperShadow.drawClipped(g,
                (keeperPosX >> 8) - (keeperShadow.width >> 1),
                75 - (keeperShadow.height >> 2));
        currentFrames[frameIndex].drawClipped(g,
                (keeperPosX - frameCenterX) >> 8,
                (keeperPosY - frameCenterY) >> 8);
    }

    /**
     * Keys the dive to ball.step. Early on the keeper holds frame 3, and types 4 to 7 switch to
     * stand2 from step 3. At step 7 the dive pose is set, and from then on velocity is added each
     * update. At step 12 it clears vertical speed and counter and moves to phase 4 or 5 with a new
     * track.
     */
    private void updateKeeper() {

        if (shotType == 1) {
            if (ball.step <= 6) {
                frameIndex = 3;
            } else {
                if (ball.step == 7) {
                    setKeeperFrames(middleFrames, 0);

                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }

        } else if (shotType == 2) {
            if (ball.step <= 6) {
                frameIndex = 3;
            } else {
                if (ball.step == 7) {
                    setKeeperFrames(armsUpFrames, 0);
                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }
        } else if (shotType == 3) {
            if (ball.step <= 6) {
                frameIndex = 3;
            } else {
                if (ball.step == 7) {
                    frameIndex = 4;
                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }
        } else if (shotType == 4) {
            if (ball.step <= 2) {
                frameIndex = 3;
            } else if (ball.step <= 6) {
                setKeeperFrames(stand2Frames, 0);
            } else {
                if (ball.step == 7) {
                    setKeeperFrames(topFrames, 0);
                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }
        } else if (shotType == 6) {
            if (ball.step <= 2) {
                frameIndex = 3;
            } else if (ball.step <= 6) {
                setKeeperFrames(stand2Frames, 1);
            } else {
                if (ball.step == 7) {
                    setKeeperFrames(topFrames, 1);
                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }
        } else if (shotType == 5) {
            if (ball.step <= 2) {
                frameIndex = 3;
            } else if (ball.step <= 6) {
                setKeeperFrames(stand2Frames, 0);
            } else {
                if (ball.step == 7) {
                    setKeeperFrames(bottomFrames, 0);
                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }
        } else if (shotType == 7) {
            if (ball.step <= 2) {
                frameIndex = 3;
            } else if (ball.step <= 6) {
                setKeeperFrames(stand2Frames, 1);
            } else {
                if (ball.step == 7) {
                    setKeeperFrames(bottomFrames, 1);
                }
                keeperPosX += velocityX;
                keeperPosY += velocityY;
            }
        }

        if (ball.step == 12) {
            // velocityX carries into updateFlight, while the vertical speed restarts at zero under
            // gravity.
            velocityY = 0;
            counter = 0;
            if (humanControl) {
                phase = 4;
                MusicCanvas.playTrack(2);
            } else {
                phase = 5;
                MusicCanvas.playTrack(1);
            }
        }
    }

    /**
     * Runs after step 12 with counter rising each update. At 15 it decides and tallies the shot;
     * past 35 it hands over to evaluateRound and returns false. Otherwise the keeper falls with
     * 130 of gravity per update to the ground row 20224. Horizontal speed drops to 3/4 of its
     * value in the air and to 1/2 on the ground. With humanControl, the ball is carried or knocked
     * on according to shotType.
     */
    private boolean updateFlight() {
        boolean goal;
        ++counter;

        if (counter == 15) {
            // Only phase 5 can be a goal; phase 4 is always tallied as a miss.
            goal = phase == 5 && shotOnTarget;
            if (goal) {
                resultKind = 1;
            } else {
                resultKind = 2;
            }
            recordShot(playerTurn ? 0 : 1, goal);
        } else if (counter > 35) {
            evaluateRound();
            return false;
        }

        velocityY += 130;
        keeperPosY += velocityY;
        if (keeperPosY >= 20224) {
            velocityX >>= 1;
            keeperPosX += velocityX;
            keeperPosY = 20224;
        } else {
            // Example: velocityX of -509 becomes -255 + -128 = -383 on each airborne update.
            velocityX = (velocityX >> 1) + (velocityX >> 2);
            keeperPosX += velocityX;
        }

        // Arithmetic right shifts of a negative speed stop at -1 and never reach 0, so this brings
        // it to rest.
        if (velocityX == -1) {
            velocityX = 0;
        }

        // Type 3 moves the ball 2 pixels per update toward a point 12 pixels above the keeper's
        // feet. It snaps onto that point when it overshoots.
        if (shotType == 3) {
            if (humanControl) {
                int y = ball.posY;
                int ty = keeperPosY - 3072;
                if (ty > y) {
                    ball.translate(0, 512);
                    if (ty < ball.posY) {
                        ball.setPosition(keeperPosX, keeperPosY - 3072);
                    }
                } else if (ty < y) {
                    ball.translate(0, -512);
                    if (ty > ball.posY) {
                        ball.setPosition(keeperPosX, keeperPosY - 3072);
                    }
                }
            }
        } else if (shotType == 2) {
            // Type 2 holds the ball 28 pixels up while the keeper is in the air. Once grounded,
            // the keeper stands and the ball drops to 12 pixels.
            if (keeperPosY == 20224) {
                if (currentFrames != standFrames) {
                    setKeeperFrames(standFrames, 4);
                }
                if (humanControl) {
                    ball.setPosition(keeperPosX, keeperPosY - 3072);
                }
            } else if (humanControl) {
                ball.setPosition(keeperPosX, keeperPosY - 7168);
            }
        } else if (shotType == 1) {
            if (keeperPosY == 20224) {
                // Holds the arms-up pose with the ball 36 pixels high while counter is below 4.
                // The extra increment shortens that hold.
                if (counter < 4) {
                    if (currentFrames != armsUpFrames) {
                        setKeeperFrames(armsUpFrames, 0);
                    }
                    if (humanControl) {
                        ball.setPosition(keeperPosX, keeperPosY - 7168);
                    }
                    counter++;
                } else {
                    if (currentFrames != standFrames) {
                        setKeeperFrames(standFrames, 4);
                    }
                    if (humanControl) {
                        ball.setPosition(keeperPosX, keeperPosY - 3072);
                    }
                }
            } else if (humanControl) {
                ball.setPosition(keeperPosX, keeperPosY - 9216);
            }
        } else if (shotType == 4 || shotType == 5) {
            // Types 4 to 7 leave the keeper lying flat on landing. With humanControl, the ball's
            // frame steps back and wraps from 2 to 5. The ball moves 4 pixels toward the dive side
            // and rises by 600 units for types 4 and 6, or 150 for types 5 and 7.
            if (keeperPosY == 20224 && currentFrames != groundFrames) {
                setKeeperFrames(groundFrames, 0);
            }
            if (humanControl) {
                if (--ball.frameIndex == 2) {
                    ball.frameIndex = 5;
				}
                ball.translate(-1024, -600 >> (shotType == 4 ? 0 : 2));
            }
        } else if (shotType == 6 || shotType == 7) {
            if (keeperPosY == 20224 && currentFrames != groundFrames) {
                setKeeperFrames(groundFrames, 1);
			}
            if (humanControl) {
                if (--ball.frameIndex == 2) {
					ball.frameIndex = 5;
				}
                ball.translate(1024, -600 >> (shotType == 6 ? 0 : 2));
            }
        }
        return true;
    }

    /**
     * Advances only on odd frameCounter values, so each aimCycle entry lasts two frames.
     */
    private void cycleAim() {
        if ((MainCanvas.frameCounter & 1) != 0) {
            if (counter < aimCycle.length - 1) {
                counter++;
            } else {
                counter = 0;
            }

            frameIndex = aimCycle[counter];
        }
    }

    /**
     * Takes the anchor from frame 0's size, so every frame in a set is treated as that size.
     */
    private void setKeeperFrames(SpriteSheet[] frames, int current) {
        currentFrames = frames;
        frameCenterX = ((frames[0].width >> 1) << 8);
        frameCenterY = (frames[0].height << 8);
        frameIndex = current;
    }

    /**
     * Picks the keeper's dive toward (x, y). First it clamps the target to 12 to 115 pixels across
     * and at least 30 pixels down. Within 15 pixels of centre x 63, above row 43 gives type 1,
     * above row 55 gives type 2, and lower gives type 3. On the left or right side, above row 52
     * gives type 4 or 6, and lower gives type 5 or 7. Each velocity is the gap to a pose offset
     * split into sixths.
     */
    private void aimAt(int x, int y) {
        targetX = x;
        targetY = y;

        // clamp the target (8.8 fixed point)
        if (targetX < 3072) {
            targetX = 3072;
        } else if (targetX > 29440) {
            targetX = 29440;
        }

        if (targetY < 7680) {
            targetY = 7680;
        }

        if (Math.abs(16128 - targetX) < 3840) {
            if (targetY < 11008) {
                velocityX = (targetX - keeperPosX) / 6;
                // The 9216 offset (36 pixels) matches the 36-pixel ball hold used for type 1 in
                // updateFlight.
                velocityY = (targetY - keeperPosY + 9216) / 6;
                shotType = 1;
            } else if (targetY < 14080) {
                velocityX = (targetX - keeperPosX) / 6;
                velocityY = (targetY - keeperPosY + 7168) / 6;
                shotType = 2;
            } else {
                // The extra 256 pulls the target 1 pixel toward the centre line.
                velocityX = (targetX - keeperPosX + (16128 > targetX ? 256 : -256)) / 6;
                velocityY = 0;
                shotType = 3;
            }
        } else if (16128 > targetX) {
			if (targetY < 13312) {
				// Example: targetX 10000 and targetY 9000 give type 4, with velocityX
				// (10000-16128+3072)/6 = -509 and velocityY (9000-20224+6912)/6 = -718, since Java
				// division truncates toward zero.
				velocityX = (targetX - keeperPosX + 3072) / 6;
				velocityY = (targetY - keeperPosY + 6912) / 6;
				shotType = 4;
			} else {
				velocityX = (targetX - keeperPosX + 3840) / 6;
				velocityY = (targetY - keeperPosY + 3584) / 6;
				shotType = 5;
			}
		} else if (16128 < targetX) {
			if (targetY < 13312) {
				velocityX = (targetX - keeperPosX - 3072) / 6;
				velocityY = (targetY - keeperPosY + 6912) / 6;
				shotType = 6;
			} else {
				velocityX = (targetX - keeperPosX - 3840) / 6;
				velocityY = (targetY - keeperPosY + 3584) / 6;
				shotType = 7;
			}
		}
    }

    /**
     * Called after each shot's result. It may end the match early; otherwise it switches turns,
     * sets up the next shot and counts a finished pair. Checks run after pair 3 (stage 2, opponent
     * shot), during pair 4 (stage 3, after either shot) and in pair 5 (stage 4). After the
     * opponent's fifth shot the match always ends.
     */
    private void evaluateRound() {
        if (stage == 2) {
            if (!playerTurn) {
                if (playerGoals == 3 && opponentGoals == 0) {
                    finishMatch();
                    return;
                } else if (opponentGoals == 3 && playerGoals == 0) {
                    finishMatch();
                    return;
                }
            }
        } else if (stage == 3) {
            if (playerTurn) {
                if (playerGoals - opponentGoals >= 3) {
                    finishMatch();
                    return;
                }
				if (opponentGoals - playerGoals >= 2) {
					finishMatch();
					return;
				}

            } else {
				if (playerGoals - opponentGoals >= 2) {
					finishMatch();
					return;
				}

                if (opponentGoals - playerGoals >= 2) {
                    finishMatch();
                    return;
                }
            }
        } else if (stage == 4) {
            if (!playerTurn) {
                if (playerGoals > opponentGoals) {
                    finishMatch();
                } else if (opponentGoals > playerGoals) {
                    finishMatch();
                } else {
                    finishMatch();
                }
                return;
            } else {
                if (playerGoals > opponentGoals + 1) {
                    finishMatch();
                    return;
                }
                if (opponentGoals > playerGoals) {
                    finishMatch();
                    return;
                }
            }
        }

        // setupShot must run after the toggle so it calls the right prepare method. Stage stops
        // rising at 5.
        playerTurn = !playerTurn;
        setupShot();
        if (playerTurn && stage < 5) {
            stage++;
        }
    }

    /**
     * A player lead moves on to the next of five rounds with the intro panel, or sets mode 21
     * after the fifth round. Any other result, a draw included, sets mode 3.
     */
    private void finishMatch() {
        if (playerGoals > opponentGoals) {
            if (roundIndex < 4) {
                roundIndex++;
                startRound(false);
                phase = 6;
                roundIntro = true;
            } else {
                MainCanvas.mode = 21;
            }
        } else {
            MainCanvas.mode = 3;
        }
    }

    /**
     * Plays the 17 run-up steps, one per update. The ball starts moving at the ninth step, where
     * the frame reaches 4, so it gets nine updates during the run-up. After the last step, phase 3
     * begins.
     */
    private void animateShooter() {
        if (animIndex < shooterPath.length - 2) {
            shooterX = shooterPath[animIndex++];
            shooterY = shooterPath[animIndex++];
            shooterFrame = shooterPath[animIndex++];
            if (shooterFrame >= 4) {
				ball.update();
			}
        } else {
			phase = 3;
		}
    }

    /**
     * True for pixel x from 15 to 112 and y from 30 to 68, inclusive.
     */
    private boolean inGoalArea(int x, int y) {
        if (x < 10 + 5) {
			return false;
		}
        if (x > 127 - 10 - 5) {
			return false;
		}
        if (y < 30) {
			return false;
		}
        if (y > 89 - 21) {
			return false;
		}

        return true;
    }
}
