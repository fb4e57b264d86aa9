/*
 * Moves a figure in 8.8 fixed-point coordinates, where 256 units make one pixel, and draws a
 * sprite-sheet frame centred on that position. It can be steered by key bits (moveWithKeys,
 * applyInput), wander between random targets, or chase another Actor. These share the velocity,
 * the last-direction memory and the clamping helpers. reset() must run before any update or trail
 * draw, because it sets the position and allocates the trail buffer. applyInput and followLeader
 * choose an animation frame pair and set game.playerControls according to contact with the leader.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Only written to: applyInput and followLeader set its playerControls flag on each call.
     */
    private PenaltyShootout game;
    
    private SpriteSheet[] frames;
    
    /**
     * Index into frames; applyInput and followLeader set it to 0..3, and no other method in the
     * file changes it.
     */
    private int frameIndex;
    
    /**
     * Centre position in 8.8 fixed point; it stays unset until reset() copies the start position
     * in.
     */
    public int posX, posY;
    
    private int startX, startY;

    /**
     * Half the sprite width in 8.8 fixed point, used both to centre drawing and as the collision
     * radius.
     */
    private int halfSize;

    /**
     * Per-update displacement in 8.8 fixed point; a value of 768 moves 3 pixels a call.
     */
    private int velX, velY;

    /**
     * Acceleration step per call; the constructor does not set it, so it stays 0 and nothing
     * accelerates until a caller assigns it.
     */
    public int speed;

    /**
     * Last direction per axis as -1, 0 or 1, used to detect a reversal and drop velocity to zero.
     */
    private int prevDirX, prevDirY;

    /**
     * Grows while at rest and is passed to stepTowards as the step size for drifting home.
     */
    private int idleCount;

    private int targetX, targetY;

    private int pauseTimer;

    /**
     * Shared by all actors and read only in reset(), so a change takes effect on the next reset.
     */
    public static int trailLength = 3;

    /**
     * Ring buffer of interleaved x,y pairs; trailIndex is always even.
     */
    private int[] trail;

    private int trailIndex;

    /**
     * Bresenham error term carried between stepTowards calls while the goal stays the same.
     */
    private int lineError;

    private int lastX, lastY;
    
    public Actor(PenaltyShootout game, SpriteSheet[] frames, int posX, int posY, int halfSize)
   {
        this.game = game;
        this.frames = frames;
        // Start and size are stored pre-shifted into fixed point, e.g. posX 20 becomes 5120.
        this.startX = posX << 8;
        this.startY = posY << 8;
        this.halfSize = halfSize << 8;
    }     

    public final void setTarget(final SpriteSheet frame)
    {
        frames = new SpriteSheet[] {frame};
        // Keeps the collision radius in step with the new frame, e.g. width 10 gives 5 pixels,
        // 1280.
        halfSize = (frame.width << 8) >> 1;
    }

    public final void reset()
    {
        posX = startX;
        posY = startY;

        velX = 0;
        velY = 0;

        pauseTimer = 0;

        // Filling every slot with the start position keeps drawTrail from drawing stale
        // coordinates before the buffer has wrapped once.
        trail = new int[trailLength << 1];
        trailIndex = 0;

        for (int i = 0; i < trail.length; )
        {
            trail[i++] = posX;
            trail[i++] = posY;
        }

        idleCount = 0;
        prevDirY = prevDirX = 0;
        frameIndex = 0;
        randomizeTarget();
    }

    private final void randomizeTarget()
    {
        // Target is a pixel coordinate offset by a random amount from MainCanvas, then shifted
        // into fixed point.
        targetX = (24 + MainCanvas.nextPositiveRandom(79)) << 8;
        targetY = (42 + MainCanvas.nextPositiveRandom(21)) << 8;
    }

    public final void draw(final Graphics g)
    {
        // Subtracting halfSize turns the centre into the top-left corner, e.g. posX 5120 and
        // halfSize 1024 draw at x=16.
        frames[frameIndex].drawClipped(g, (posX - halfSize) >> 8, (posY - halfSize) >> 8);
    }

    public final void drawTrail(final Graphics g)
    {
        // After followLeader advances trailIndex, it points at the oldest stored pair, so with
        // trailLength 3 the copy lags two updates behind.
        frames[frameIndex].drawClipped(g, (trail[trailIndex] - halfSize) >> 8, (trail[trailIndex + 1] - halfSize) >> 8);
    }    

    // key bits: 8 left, 0x10 right, 2 up, 4 down, 0x2000..0x10000 diagonals
    public final void moveWithKeys(final int keyState)
    {
        int wx = 0;
        int wy = 0;

        // Left wins over right and up over down; a diagonal bit counts only when neither up nor
        // down is set, and it then overrides the horizontal choice.
        if ((keyState & 8) != 0)
        {
            wx = -speed;
        }
        else if ((keyState & 0x10) != 0)
        {
            wx = speed;
        }

        if ((keyState & 2) != 0)
        {
            wy = -speed;
        }
        else if ((keyState & 4) != 0)
        {
            wy = speed;
        }
        else if ((keyState & 0x2000) != 0)
        {
            wx = -speed;
            wy = -speed;
        }
        else if ((keyState & 0x4000) != 0)
        {
            wx = speed;
            wy = -speed;
        }
        else if ((keyState & 0x8000) != 0)
        {
            wx = -speed;
            wy = speed;
        }
        else if ((keyState & 0x10000) != 0)
        {
            wx = speed;
            wy = speed;
        }

        applyVelocity(wx, wy, 768);
    }

    public final void wander(final Actor leader)
    {
        int sx = 0;
        int sy = 0;
        int dir = 0;
        // Captured before the decrement so the reached-target test below sees the state from the
        // start of the call.
        final boolean paused = pauseTimer > 0;

        if (paused)
        {
            --pauseTimer;
        }
        else
        {
            if (targetX < posX)
            {
                sx = -speed;
                // Bit 1 records moving left and bit 2 records moving down, so after the move the
                // target can be checked for having been passed.
                dir |= 1;
            }
            else if (targetX > posX)
            {
                sx = speed;
            }

            if (targetY > posY)
            {
                sy = speed;
                dir |= 2;
            }
            else if (targetY < posY)
            {
                sy = -speed;
            }
        }

        applyVelocity(sx, sy, 1024);

        int okX = 0;
        int okY = 0;

        // Reached means equal or overshot on both axes: while moving left, targetX at or right of
        // posX; otherwise, targetX at or left of posX.
        if (((dir & 1) != 0 && targetX >= posX) || ((dir & 1) == 0 && targetX <= posX))
        {
            okX = 1;
        }

        if (((dir & 2) != 0 && targetY <= posY) || ((dir & 2) == 0 && targetY >= posY))
        {
            okY = 1;
        }

        // While paused dir tells nothing of the target's side, so no target counts as reached.
        if (!paused && okX != 0 && okY != 0)
        {
            // The actor rests for 12 calls, coasting to a stop under friction, before steering
            // towards the new target.
            pauseTimer = 12;
            randomizeTarget();
        }
    }

    public final void applyInput(final Actor leader, final int keyState)
    {
        int dirX = 0;
        int dirY = 0;

        if ((keyState & 8) != 0)
        {
            dirX = -1;
        }
        else if ((keyState & 0x10) != 0)
        {
            dirX = 1;
        }

        if ((keyState & 2) != 0)
        {
            dirY = -1;
        }
        else if ((keyState & 4) != 0)
        {
            dirY = 1;
        }
        else if ((keyState & 0x2000) != 0)
        {
            dirX = -1;
            dirY = -1;
        }
        else if ((keyState & 0x4000) != 0)
        {
            dirX = 1;
            dirY = -1;
        }
        else if ((keyState & 0x8000) != 0)
        {
            dirX = -1;
            dirY = 1;
        }
        else if ((keyState & 0x10000) != 0)
        {
            dirX = 1;
            dirY = 1;
        }

        if (dirX == 1)
        {
            // A reversal zeroes velocity for this call instead of braking through zero, giving an
            // instant stop before turning.
            if (prevDirX == -1)
            {
                velX = 0;
            }
            else
            {
                velX += speed;

                if (velX > 768)
                {
                    velX = 768;
                }
            }
        }
         else
            if (dirX == -1)
            {
                if (prevDirX == 1)
                {
                    velX = 0;
                }
                else
                {
                    velX -= speed;

                    if (velX < -768)
                    {
                        velX = -768;
                    }
                }
            }
             else
                if (velX > 0)
                {
                    // With no input, braking uses twice the acceleration and never crosses zero;
                    // speed 64 takes 768 to 0 in six calls.
                    velX -= speed << 1;

                    if (velX < 0)
                    {
                        velX = 0;
                    }
                }
                else
                    if (velX < 0)
                    {
                        velX += speed << 1;

                        if (velX > 0)
                        {
                            velX = 0;
                        }
                    }

        if (dirY == 1)
        {
            if (prevDirY == -1)
            {
                velY = 0;
            }
            else
            {
                velY += speed;

                if (velY > 768)
                {
                    velY = 768;
                }
            }
        }
         else
            if (dirY == -1)
            {
                if (prevDirY == 1)
                {
                    velY = 0;
                }
                else
                {
                    velY -= speed;

                    if (velY < -768)
                    {
                        velY = -768;
                    }
                }
            }
             else
                 if (velY > 0)
                {
                    velY -= speed << 1;

                    if (velY < 0)
                    {
                        velY = 0;
                    }
                }
                else
                    if (velY < 0)
                    {
                        velY += speed << 1;

                        if (velY > 0)
                        {
                            velY = 0;
                        }
                    }

        posX += velX;
        posY += velY;
        // Position is clamped to the playing area after the move, which also kills velocity on the
        // blocked axis.
        clampPosition();

        prevDirX = dirX;
        prevDirY = dirY;

        // Touching the leader selects frames 2/3 and sets game.playerControls; otherwise frames 0/1
        // are used.
        if (isColliding(posX, posY, leader))
        {
            frameIndex = 2;
            game.playerControls = true;
        }
        else
        {
            frameIndex = 0;
            game.playerControls = false;
        }

        // Adds 0 or 1, alternating every two frames: frameCounter values 0 and 1 give +0, while 2
        // and 3 give +1.
        frameIndex += (MainCanvas.frameCounter >> 1) & 1;
    }

    public final void followLeader(final Actor leader)
    {
        // Only velX serves as the step size; limitMove grows it while the leader is not yet
        // reached.
        limitMove(leader.posX, leader.posY);
        clampPosition();

        trail[trailIndex++] = posX;
        trail[trailIndex++] = posY;

        if (trailIndex >= trailLength << 1)
        {
            trailIndex = 0;
        }

        // Contact is tested at the oldest trail position, not at the current one, so the result
        // lags the real contact.
        if (isColliding(trail[trailIndex], trail[trailIndex + 1], leader))
        {
            frameIndex = 2;
            game.playerControls = true;
        }
        else
        {
            frameIndex = 0;
            game.playerControls = false;
        }

        frameIndex += (MainCanvas.frameCounter >> 1) & 1;
    }

    private final void applyVelocity(final int wx, final int wy, final int maxVel)
    {
        if (wx != 0 && wy != 0)
        {
            // A diagonal input adds 3/4 on each axis to roughly match straight-line speed, e.g. 64
            // becomes 32+16=48.
            velX += (wx >> 1) + (wx >> 2);
            velY += (wy >> 1) + (wy >> 2);
        }
        else
        {
            velX += wx;
            velY += wy;
        }

        if (velX > maxVel)
        {
            velX = maxVel;
        }
        else if (velX < -maxVel)
        {
            velX = -maxVel;
        }

        if (velY > maxVel)
        {
            velY = maxVel;
        }
        else if (velY < -maxVel)
        {
            velY = -maxVel;
        }

        // Friction applies only on axes with no input, and it brakes at twice the acceleration
        // without passing zero.
        if (wx == 0)
        {
            if (velX > 0)
            {
                velX -= speed << 1;

                if (velX < 0)
                {
                    velX = 0;
                }
            }
            else
                if (velX < 0)
                {
                    velX += speed << 1;

                    if (velX > 0)
                    {
                        velX = 0;
                    }
                }
        }

        if (wy == 0)
        {
            if (velY > 0)
            {
                velY -= speed << 1;

                if (velY < 0)
                {
                    velY = 0;
                }
            }
            else
                if (velY < 0)
                {
                    velY += speed << 1;

                    if (velY > 0)
                    {
                        velY = 0;
                    }
                }
        }

        posX += velX;
        posY += velY;

        // when at rest, drift back towards the start position; otherwise reset the idle counter
        if (velX == 0 && velY == 0)
        {
            // idleCount acts as the step size: it is 0 on the first idle call, so nothing moves,
            // and then grows by speed/2 up to maxVel.
            stepTowards(idleCount, startX, startY);

            if (idleCount < maxVel)
            {
                idleCount += speed >> 1;
            }
        }
        else
        {
            idleCount = 0;
        }

        // Random jitter is added every call, even at rest.
        posX += MainCanvas.nextRandom(256);
        posY += MainCanvas.nextRandom(256);

        // These bounds, 0..128 pixels by 0..68 pixels, are wider than those in clampPosition.
        if (posX < 0)
        {
            posX = 0;
            velX = 0;
        }
        else if (posX > 32768)
        {
            posX = 32768;
            velX = 0;
        }

        if (posY < 0)
        {
            posY = 0;
            velY = 0;
        }
        else if (posY > 17408)
        {
            posY = 17408;
            velY = 0;
        }
    }

    private final void limitMove(final int tx, final int ty)
    {
        if (tx > posX)
        {
            // On a reversal towards the target the old velocity is discarded, so the chase
            // restarts from a standstill.
            if (prevDirX == -1)
            {
                velX = 0;
            }

            prevDirX = 1;
        }
        else if (tx < posX)
        {
            if (prevDirX == 1)
            {
                velX = 0;
            }

            prevDirX = -1;
        }

        if (ty > posY)
        {
            if (prevDirY == -1)
            {
                velY = 0;
            }

            prevDirY = 1;
        }
        else if (ty < posY)
        {
            if (prevDirY == 1)
            {
                velY = 0;
            }

            prevDirY = -1;
        }

        // velX is used as an unsigned step length; stepTowards picks the sign. Once the goal is
        // reached velX brakes, and otherwise it grows by speed up to 4 pixels, 1024.
        if (stepTowards(velX, tx, ty))
        {
            if (velX > 0)
            {
                velX -= speed << 1;

                if (velX < 0)
                {
                    velX = 0;
                }
            }
            else
                if (velX < 0)
                {
                    velX += speed << 1;

                    if (velX > 0)
                    {
                        velX = 0;
                    }
                }
        }
        else
        {
            velX += speed;

            if (velX > 1024)
            {
                velX = 1024;
            }
        }
    }

    private final void clampPosition()
    {
        // The area runs from 12 to 115 pixels across and from 30 to 75 pixels down.
        if (posX < 3072)
        {
            posX = 3072;
            velX = 0;
        }
        else if (posX > 29440)
        {
            posX = 29440;
            velX = 0;
        }

        if (posY < 7680)
        {
            posY = 7680;
            velY = 0;
        }
        else if (posY > 19200)
        {
            posY = 19200;
            velY = 0;
        }
    }

    // one Bresenham-style step towards (gx, gy); returns true once the goal is reached
    private final boolean stepTowards(final int speed, final int gx, final int gy)
    {
        int ax = Math.abs(posX - gx);
        int ay = Math.abs(posY - gy);

        // Within one step of the goal on both axes, the position snaps onto it and the call
        // returns true.
        if (ax < speed && ay < speed)
        {
            posX = gx;
            posY = gy;

            return true;
        }

        int sameTarget;

        // The error term is kept only while the goal is unchanged; a moving leader restarts it
        // each call.
        if (lastX == gx && lastY == gy)
        {
            sameTarget = 1;
        }
        else
        {
            lastX = gx;
            lastY = gy;
            sameTarget = 0;
        }

        int dx, sx, dy, sy;

        if (gx >= posX)
        {
            dx = gx - posX;
            sx = speed;
        }
        else
        {
            dx = posX - gx;
            sx = -speed;
        }

        if (gy >= posY)
        {
            dy = gy - posY;
            sy = speed;
        }
        else
        {
            dy = posY - gy;
            sy = -speed;
        }

        // The major axis always moves by speed; the minor one moves when the error is
        // non-negative. For example, from (0,0) to (1024,512) with speed 256, the first call sets
        // error 0, steps y, then leaves error -1024 and x at 256.
        if (dx >= dy)
        {
            dy <<= 1;

            if (sameTarget == 0)
            {
                lineError = dy - dx;
            }

            ax = dx << 1;

            if (lineError >= 0)
            {
                posY += sy;
                lineError -= ax;
            }

            lineError += dy;
            posX += sx;
        }
        else
        {
            dx <<= 1;

            if (sameTarget == 0)
            {
                lineError = dx - dy;
            }

            ax = dy << 1;

            if (lineError >= 0)
            {
                posX += sx;
                lineError -= ax;
            }

            lineError += dx;
            posY += sy;
        }

        return false;
    }

    private final boolean isColliding(final int vx, final int vy, final Actor b)
    {
        // Squared distances avoid a square root, and exact touching counts: two 4-pixel radii
        // collide when centres are 8 pixels apart.
        if (square(vx - b.posX) + square(vy - b.posY) <= square(halfSize + b.halfSize))
        {
            return true;
        }

        return false;
    }

    private final int square(final int v)
    {
        return v * v;
    }
}
