/*
 * Moves one figure on the pitch in coordinates scaled by 256 (a value of 256 is one pixel). The
 * figure can be driven by key bits, by a roaming routine that heads for random targets, or by
 * pushing toward another Chaser, and it can test whether it overlaps another Chaser. reset must
 * run first, because it places the figure at home, allocates the position trail and picks the
 * first target. Each update then calls one of steer, chase, steerWithKeys or followTrail, which
 * change velX/velY and posX/posY and clamp them. steerWithKeys and followTrail also set
 * stage.humanControl and the animation frame from the overlap test.
 */
import javax.microedition.lcdui.Graphics;

public class Chaser {

    private PenaltyGame stage;
    private SpriteSheet[] frames;

    private int frameIndex;

    public int posX;
    public int posY;
    private int homeX;                    // initial position, also drifted back to while idle
    private int homeY;
    private int halfSize;                 // collision radius, also used as drawing offset
    private int velX;
    private int velY;
    /**
     * Acceleration added per update on an axis that has input; axes with no input slow down by
     * twice this amount.
     */
    public int speed;
    private int lastDirX;
    private int lastDirY;
    private int idleCount;                // drift speed towards home while idle
    private int targetX;                  // roaming target, a new one is picked once reached
    private int targetY;
    private int pauseTimer;               // delay countdown before chasing resumes
    /**
     * Number of past positions kept. It is read only in reset, so a change takes effect at the
     * next reset.
     */
    public static int trailSize = 3;
    private int[] trail;                  // recent positions; the oldest one is drawn and tested
    private int trailIndex;
    private int errorTerm;                // error & target tracking for stepping along a straight line
    private int lastTargetX;
    private int lastTargetY;

    /**
     * Home and size are given in pixels and shifted left by 8 into the same scaled units as
     * posX/posY.
     */
    public Chaser(PenaltyGame stage, SpriteSheet[] images, int initX, int initY, int size) {
        this.stage = stage;
        this.frames = images;
        this.homeX = initX << 8;
        this.homeY = initY << 8;
        this.halfSize = size << 8;
    }


    /**
     * Switches to a single sprite and derives the radius from its width, e.g. width 16 gives
     * (16<<8)>>1 = 2048, which is 8 pixels.
     */
    public void setFrame(SpriteSheet frame) {
        this.frames = new SpriteSheet[] { frame };
        this.halfSize = (frame.width << 8) >> 1;
    }

    public void reset() {
        posX = homeX;
        posY = homeY;
        velX = velY = 0;
        pauseTimer = 0;
        // Two ints per entry, so the default trailSize of 3 gives 6 slots. Every entry starts at
        // home so the oldest one is valid at once.
        trail = new int[trailSize << 1];
        trailIndex = 0;
        for (int t = 0; t < trail.length; ) {
            trail[t++] = posX;
            trail[t++] = posY;
        }
        idleCount = 0;
        lastDirY = lastDirX = 0;
        frameIndex = 0;
        pickTarget();
    }

    private void pickTarget() {
        int area = 12;
        // Target pixel coordinates are offset by 12 plus the margin area (24 in X) and by 30 plus
        // the margin (42 in Y) before scaling.
        targetX = (12 + area + MainCanvas.randomAbs(103 - (area << 1))) << 8;
        targetY = (30 + area + MainCanvas.randomAbs(45 - (area << 1))) << 8;
    }

    public void draw(Graphics g) {
        frames[frameIndex].drawClipped(g, (posX - halfSize) >> 8, (posY - halfSize) >> 8);
    }

    /**
     * trailIndex always points at the next slot to overwrite, which is also the oldest stored
     * position.
     */
    public void drawTrail(Graphics g) {
        frames[frameIndex].drawClipped(g, (trail[trailIndex] - halfSize) >> 8, (trail[trailIndex + 1] - halfSize) >> 8);
    }

    public void steer(int buttons) {
        int dX = 0;
        int dY = 0;

        // key masks: 8 left, 0x10 right, 2 up, 4 down, 0x2000..0x10000 diagonals
        if ((buttons & 8) != 0) {
            dX = -speed;
        } else if ((buttons & 0x10) != 0) {
            dX = speed;
        }

        // The diagonal bits are checked only when neither up nor down is held, and they replace
        // any X set by left or right.
        if ((buttons & 2) != 0) {
            dY = -speed;
        } else if ((buttons & 4) != 0) {
            dY = speed;
        } else if ((buttons & 0x2000) != 0) {
            dX = -speed;
            dY = -speed;
        } else if ((buttons & 0x4000) != 0) {
            dX = speed;
            dY = -speed;
        } else if ((buttons & 0x8000) != 0) {
            dX = -speed;
            dY = speed;
        } else if ((buttons & 0x10000) != 0) {
            dX = speed;
            dY = speed;
        }

        // The cap 48<<4 = 768 is 3 pixels per update.
        applyVelocity(dX, dY, 48 << 4);

    }

    /**
     * Roams toward targetX/targetY and ignores the target argument. Bit 1 of direction records
     * that the target lay to the left, and bit 2 records that it lay below.
     */
    public void chase(Chaser target) {
        int dX = 0;
        int dY = 0;
        int direction = 0;
        boolean paused = pauseTimer > 0;

        if (paused) {
            pauseTimer--;
        } else {
            if (targetX < posX) {
                direction |= 1;
                dX = -speed;
            } else if (targetX > posX) {
                dX = speed;
            }
            if (targetY > posY) {
                dY = speed;
                direction |= 2;
            } else if (targetY < posY) {
                dY = -speed;
            }

        }

        // The roaming cap 64<<4 = 1024 (4 pixels per update) is higher than the cap used for keys.
        // During a pause dX and dY are 0, so applyVelocity applies friction and the idle drift.
        applyVelocity(dX, dY, 64 << 4);

        // Check if the chaser has gone past its target on each axis; once both are reached,
        // pause for a while and pick a new target.
        boolean reachedX = ((direction & 1) != 0 && targetX >= posX) |
                           ((direction & 1) == 0 && targetX <= posX);
        boolean reachedY = ((direction & 2) != 0 && targetY <= posY) |
                           ((direction & 2) == 0 && targetY >= posY);

        // while paused, direction tells nothing of the target's side
        if (!paused && reachedX && reachedY) {
            // About 12 updates without acceleration follow before heading to the newly picked
            // target.
            pauseTimer = 12;
            pickTarget();
        }

    }

    /**
     * Speeds up by speed per update toward the held direction, up to ±768. Pressing the opposite
     * way from the last update stops that axis at once. With no key, the axis slows by 2*speed
     * toward zero without passing it.
     */
    public void steerWithKeys(Chaser target, int buttons) {
        int diagX = 0;
        int diagY = 0;

        if ((buttons & 8) != 0) {
            diagX = -1;
        } else if ((buttons & 0x10) != 0) {
            diagX = 1;
        }

        if ((buttons & 2) != 0) {
            diagY = -1;
        } else if ((buttons & 4) != 0) {
            diagY = 1;
        } else if ((buttons & 0x2000) != 0) {
            diagX = -1;
            diagY = -1;
        } else if ((buttons & 0x4000) != 0) {
            diagX = 1;
            diagY = -1;
        } else if ((buttons & 0x8000) != 0) {
            diagX = -1;
            diagY = 1;
        } else if ((buttons & 0x10000) != 0) {
            diagX = 1;
            diagY = 1;
        }

        if (diagX == 1) {
            if (lastDirX == -1) {
                velX = 0;
            } else {
                velX += speed;
                if (velX > 48 << 4) {
                    velX = 48 << 4;
                }
            }
        } else if (diagX == -1) {
            if (lastDirX == 1) {
                velX = 0;
            } else {
                velX -= speed;
                if (velX < -(48 << 4)) {
                    velX = -(48 << 4);
                }
            }
        } else if (velX > 0) {
            velX -= speed << 1;
            if (velX < 0) {
                velX = 0;
            }
        } else if (velX < 0) {
            velX += speed << 1;
            if (velX > 0) {
                velX = 0;
            }
        }

        if (diagY == 1) {
            if (lastDirY == -1) {
                velY = 0;
            } else {
                velY += speed;
                if (velY > 48 << 4) {
                    velY = 48 << 4;
                }
            }
        } else if (diagY == -1) {
            if (lastDirY == 1) {
                velY = 0;
            } else {
                velY -= speed;
                if (velY < -(48 << 4)) {
                    velY = -(48 << 4);
                }
            }
        } else if (velY > 0) {
            velY -= speed << 1;
            if (velY < 0) {
                velY = 0;
            }
        } else if (velY < 0) {
            velY += speed << 1;
            if (velY > 0) {
                velY = 0;
            }
        }

        // Unlike applyVelocity, this path adds no random jitter and has no idle drift, and it
        // clamps to the narrower pitch box.
        posX += velX;
        posY += velY;
        clampToBounds();
        lastDirX = diagX;
        lastDirY = diagY;

        // Overlap selects frame 2, otherwise frame 0. The line below adds 1 on alternating pairs
        // of frames, so frames 0/1 or 2/3 take turns every 2 ticks.
        if (isNear(posX, posY, target)) {
            frameIndex = 2;
            stage.humanControl = true;
        } else {
            frameIndex = 0;
            stage.humanControl = false;
        }
        frameIndex += (MainCanvas.frameCounter >> 1) & 1;

    }

    /**
     * Pushes toward the target's current position, but the overlap test and drawTrail use the
     * position from trailSize updates earlier, so contact shows up with a delay.
     */
    public void followTrail(Chaser target) {
        pushFrom(target.posX, target.posY);
        clampToBounds();
        trail[trailIndex++] = posX;
        trail[trailIndex++] = posY;
        if (trailIndex >= trailSize << 1) {
            trailIndex = 0;
        }
        // After the index has advanced, this entry is the oldest one, not the position just
        // written.
        if (isNear(trail[trailIndex], trail[trailIndex + 1], target)) {
            frameIndex = 2;
            stage.humanControl = true;
        } else {
            frameIndex = 0;
            stage.humanControl = false;
        }
        frameIndex += (MainCanvas.frameCounter >> 1) & 1;
    }

    /**
     * Only velX is built up here, and it is passed to moveTowards as the step size for both axes.
     * velY is only zeroed when the Y direction reverses.
     */
    private void pushFrom(int fromX, int fromY) {

        if (fromX > posX) {
            if (lastDirX == -1) {
                velX = 0;      // stop when the direction changes
            }
            lastDirX = 1;
        } else if (fromX < posX) {
            if (lastDirX == 1) {
                velX = 0;      // stop when the direction changes
            }
            lastDirX = -1;
        }

        if (fromY > posY) {
            if (lastDirY == -1) {
                velY = 0;      // stop when the direction changes
            }
            lastDirY = 1;
        } else if (fromY < posY) {
            if (lastDirY == 1) {
                velY = 0;      // stop when the direction changes
            }
            lastDirY = -1;
        }

        // Once moveTowards snaps onto the point, velX decays by 2*speed per call. Until then it
        // grows by speed per call, up to 1024.
        if (moveTowards(velX, fromX, fromY)) {
            if (velX > 0) {
                velX -= speed << 1;
                if (velX < 0) {
                    velX = 0;
                }
            } else if (velX < 0) {
                velX += speed << 1;
                if (velX > 0) {
                    velX = 0;
                }
            }
        } else {
            velX += speed;
            if (velX > 1024) {
                velX = 1024;
            }
        }

    }

    /**
     * Shared movement for steer and chase: accelerate, cap, apply friction, move, add idle drift
     * toward home, add jitter, then clamp to the field.
     */
    private void applyVelocity(int dX, int dY, int maxSpeed) {

        // Acceleration is added to velocity, with diagonal accelerations scaled down, then velocity is
        // limited to maxSpeed.  Axes without acceleration slow down, then the velocity is applied.
        if (dX == 0 || dY == 0) {
            velX += dX;
            velY += dY;
        } else {
            // Diagonal input is scaled to 3/4 on each axis, e.g. dX = 256 adds 128 + 64 = 192.
            velX += (dX >> 1) + (dX >> 2);
            velY += (dY >> 1) + (dY >> 2);
        }

        if (velX > maxSpeed) {
            velX = maxSpeed;
        } else if (velX < -maxSpeed) {
            velX = -maxSpeed;
        }
        if (velY > maxSpeed) {
            velY = maxSpeed;
        } else if (velY < -maxSpeed) {
            velY = -maxSpeed;
        }
        // Friction applies after the cap and only on axes with no input this update.
        if (dX == 0) {
            if (velX > 0) {
                velX -= speed << 1;
                if (velX < 0) {
                    velX = 0;
                }
            } else if (velX < 0) {
                velX += speed << 1;
                if (velX > 0) {
                    velX = 0;
                }
            }
        }
        if (dY == 0) {
            if (velY > 0) {
                velY -= speed << 1;
                if (velY < 0) {
                    velY = 0;
                }
            } else if (velY < 0) {
                velY += speed << 1;
                if (velY > 0) {
                    velY = 0;
                }
            }
        }

        posX += velX;
        posY += velY;

        // When fully stopped, the figure drifts home. idleCount is the step size, growing by
        // speed/2 per idle update until it reaches maxSpeed, and any movement resets it to 0.
        if (velX == 0 && velY == 0) {
            moveTowards(idleCount, homeX, homeY);
            // idle drift speed grows up to maxSpeed
            if (idleCount < maxSpeed) {
                idleCount += speed >> 1;
            }
        } else {
            idleCount = 0;
        }

        posX += MainCanvas.randomInt(256);
        posY += MainCanvas.randomInt(256);

        // The field here is 0..128 pixels by 0..68 pixels, wider than the clampToBounds box.
        if (posX < 0) {
            posX = 0;
            velX = 0;
        } else if (posX > 512 << 6) {
            posX = 512 << 6;
            velX = 0;
        }
        if (posY < 0) {
            posY = 0;
            velY = 0;
        } else if (posY > 272 << 6) {
            posY = 272 << 6;
            velY = 0;
        }

    }

    /**
     * Tests for circle overlap without a square root: the squared distance between centres against
     * the squared sum of the radii. For example, two radii of 1536 give a limit of 3072² =
     * 9437184.
     */
    private boolean isNear(int x, int y, Chaser player) {
        return (square(x - player.posX) + square(y - player.posY) <= (square(halfSize + player.halfSize)));
    }

    private int square(int value) {
        return value * value;
    }

    /**
     * Keeps the figure inside the pixel box 12..115 by 30..75 and stops the axis that hit an edge.
     */
    private void clampToBounds() {

        if (posX < 3072) {
            posX = 3072;
            velX = 0;
        } else if (posX > 29440) {
            posX = 29440;
            velX = 0;
        }
        if (posY < 7680) {
            posY = 7680;
            velY = 0;
        } else if (posY > 19200) {
            posY = 19200;
            velY = 0;
        }

    }


    /**
     * Returns true only when it snaps onto the target. Otherwise it moves one Bresenham step of
     * maxVelocity along the major axis, and along the minor axis only when the error term is not
     * negative.
     */
    private boolean moveTowards(int maxVelocity, int targetX, int targetY) {

        // the movement logic identifies the dx and dy values that are furthest from zero, then
        // determines how much of the slope to donate to the minor axis, which is the axis with the smallest dx/dy
        // value.  Error is accumulated per step, while the target coordinates are tracked to detect when a new line
        // needs to be started.

        // snap to the target when it is within one step
        if (Math.abs(posX - targetX) < maxVelocity && Math.abs(posY - targetY) < maxVelocity) {
            // Both axes must be within one step, so a figure close in X but far in Y keeps
            // stepping.
            posX = targetX;
            posY = targetY;
            return true;
        }

        // reset error on new target
        boolean newLine = false;
        // errorTerm persists between calls so that successive steps follow one line. A changed
        // target starts a new line.
        if (this.lastTargetX != targetX || this.lastTargetY != targetY) {
            lastTargetX = targetX;
            lastTargetY = targetY;
            newLine = true;
        }

        // find dx and dy
        int dx;
        int dy;
        int incrx;
        int incry;

        if (targetX >= posX) {
            dx = targetX - posX;
            incrx = maxVelocity;
        } else {
            dx = posX - targetX;
            incrx = -maxVelocity;
        }

        if (targetY >= posY) {
            dy = targetY - posY;
            incry = maxVelocity;
        } else {
            dy = posY - targetY;
            incry = -maxVelocity;
        }

        int dxx2 = dx << 1;
        int dyx2 = dy << 1;

        // step along the line
        if (dx >= dy) {
            if (newLine) {
                // Example: dx = 2048, dy = 1024 gives an error of 0. The first call steps both
                // axes and leaves -2048, the second steps X only and returns to 0, so Y moves on
                // every other call.
                errorTerm = dyx2 - dx;
            }
            if (errorTerm >= 0) {
                posY += incry;
                errorTerm -= dxx2;
            }
            errorTerm += dyx2;
            posX += incrx;
        } else {
            if (newLine) {
                errorTerm = dxx2 - dy;
            }
            if (errorTerm >= 0) {
                posX += incrx;
                errorTerm -= dyx2;
            }
            errorTerm += dxx2;
            posY += incry;
        }
        return false;
    }

}
