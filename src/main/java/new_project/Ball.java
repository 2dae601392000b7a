/*
 * Simulates the balls on a table in fixed point with 14 fractional bits. One class stands for
 * balls, pockets, cushion segments, corner points, marker objects and the cue stick; they are told
 * apart by type, and the hand sprite by index 66. The constructor chains each object onto a
 * per-type static list. simulate cuts a span of time at the earliest predicted contacts:
 * findNextCollision sweeps each ball's displacement against other balls, pockets, cushions and
 * corner points and keeps up to seven contacts in candidateTimes, and each step runs updateMotion
 * and then integrate before the contact is passed by type to a response method. Helpers that
 * borrow scratch vectors from vectorStack pop them before returning, and update turns the
 * resulting state into sprite animations and screen positions.
 */
package new_project;

public final class Ball {
    /**
     * Bit position of this ball in activeMask; 66 selects the hand branch of update. The copy
     * constructor leaves it 0, and copyFrom sets it.
     */
    public int index;
    public Ball nextBall;
    /**
     * Link in the per-type list the constructor pushed this object onto; new objects go at the
     * head, so each list runs newest first.
     */
    public Ball nextInList;
    /**
     * Copy of a type-1 ball made at construction and kept on the mirrorHead list; syncMirrors
     * refreshes it through copyFrom.
     */
    public Ball mirror;

    /**
     * Head of the type-1 list walked by simulate, overlapsAny and syncMirrors.
     */
    public static Ball ballHead;
    /**
     * Pocket this ball was potted into; update halves the ball's offset to it on each call.
     */
    public Ball target;
    public static Ball mirrorHead;

    public static Ball cushionHead;

    private static Ball cornerHead;

    public static Ball pocketHead;
    /**
     * Type-128 object passed to handleCollision when a delayed ball ends outside the bounds;
     * constructing it runs case 128, which already makes it the head of this chain.
     */
    private static Ball offTableMarker = new Ball(128, null);

    /**
     * Type 256 has no constructor case, so this marker joins no list and has null vectors; it is
     * passed when a delayed ball ends inside the bounds.
     */
    private static Ball onTableMarker = new Ball(256, null);

    /**
     * Pair of the best contact most recently found by findNextCollision; the second object's type
     * picks the response.
     */
    public static Ball firstCollisionBall;
    public static Ball secondCollisionBall;

    /**
     * Indexed 0..23 by the cushion loop of findNextCollision: entries 0–17 share mask bits 0–5
     * three at a time, and entries 18–23 take bits 6–11 one each.
     */
    public static Ball[] cushions = new Ball[24];
    /**
     * Point obstacles selected by mask bits 12..23; entries 0..5 also give the x and y limits that
     * narrow candidateMask.
     */
    public static Ball[] cornerPoints = new Ball[12];

    /**
     * Row i holds the pair whose contact time is candidateTimes[i].
     */
    private static Ball[][] pairCandidates = new Ball[7][2];
    public Animation sprite;
    /**
     * Set once a potted ball's animation 1 reaches its last frame; after that findNextCollision no
     * longer sets its movingMask bit.
     */
    public boolean finished;
    /**
     * 1 ball, 2 pocket, 8 cushion, 16 corner point, 128 and 256 markers, 512 cue stick; the
     * constructor allocates vectors and picks a list from it.
     */
    public int type;
    /**
     * y is negative on the table, so screen positions use −(y >> 14); the bounds are x
     * 147456..1064960 and −y 147456..1933312.
     */
    public int x;
    public int y;
    /**
     * Start point of a cushion segment; for the carried ball in update, the place it is steered
     * to.
     */
    public int[] cornerMin;
    /**
     * Direction that is divided by speed after every change, so velocity·speed >> 14 gives the
     * motion per time unit.
     */
    public int[] velocity;
    public int[] cornerMax;
    /**
     * Cushion normal used for the approach test and for the reflection.
     */
    public int[] normal;
    /**
     * Lowered by integrate at 192 per time unit and zeroed once below 16384.
     */
    public int speed;
    public boolean potted;
    /**
     * Movement planned for the current step; updateMotion writes it and integrate applies it.
     */
    public int[] displacement;
    /**
     * Added to the velocity on each integrate and worn down by friction in proportion to the step.
     */
    public int[] spin;
    /**
     * Sideways amount added at the next cushion contact, then cleared.
     */
    public int pendingSpin;
    /**
     * Countdown during which the ball moves at a third of its rate and takes no part in contact
     * tests; when it runs out, the landing is checked against pockets and bounds.
     */
    public int delay;
    public int delayBase;
    /**
     * Marks a displacement computed for an older span; findNextCollision recomputes it for the new
     * span before testing.
     */
    private boolean dirty;
    /**
     * Used as both pair margin and wall margin in findNextCollision; every constructor sets it to
     * 515328.
     */
    private static int threshold;
    /**
     * findNextCollision ORs in one bit per ball that is still moving, by list position.
     */
    public static int movingMask;
    private static int candidateMask;
    // scratch vectors, taken with ++vectorTop and released by lowering vectorTop again
    public static int[][] vectorStack = new int[7][2];
    
    /**
     * −1 means no scratch vector is taken.
     */
    public static int vectorTop = -1;
    /**
     * Ascending times of the recorded contacts; after compaction the unused slots hold
     * Integer.MAX_VALUE.
     */
    private static int[] candidateTimes = new int[7];
    public static int lastPottedIndex;
    /**
     * −1 means every ball is searched; otherwise the bits, set by index, pick the balls whose
     * contacts must be searched again.
     */
    private static int activeMask;
    private static int candidateCount;
    /**
     * −1 until the list first overflows after a reset. It is then set to 7 and counted down once
     * per handled contact, and at 0 it forces a full search, since contacts dropped from a full
     * list are kept nowhere.
     */
    private static int skipCount;

    /**
     * Picks the animation for a type-1 ball from its state, and places the sprite at x >> 14 +
     * tableOffsetX, −(y >> 14).
     */
    public final void update() {
        if (this.type == 1) {
            int animIndex;
            // While a delay runs, the animation is 3 above twice delayBase, 4 between delayBase
            // and twice it, and 3 below. For example, with delayBase 100, delay 250 gives 3, 150
            // gives 4 and 50 gives 3.
            if (this.delay > 0) {
                if (this.delay > (this.delayBase << 1)) {
                    animIndex = 3;
                } else if (this.delay > this.delayBase) {
                    animIndex = 4;
                } else {
                    animIndex = 3;
                }
                this.sprite.setAnimation(animIndex);
            } else if (this.potted) {
                if (!this.finished) {
                    if (this.sprite.animation == 1) {
                        if (!this.finished && this.sprite.isLastFrame()) {
                            this.finished = true;
                        }
                    } else if (this.target != null) {
                        int[] diff;
                        (diff = vectorStack[++vectorTop])[0] = this.target.x - this.x;
                        diff[1] = this.target.y - this.y;
                        int distSq = GameCanvas.vectorLengthSquared(diff);
                        vectorTop--;
                        // Each call halves the offset to the target until the squared distance
                        // drops under 123904, then starts animation 1. For example, an x offset of
                        // 400000 moves the ball 200000 and leaves 200000.
                        if ((distSq < 123904 ? 1 : 0) == 0) {
                            int dx = this.target.x - this.x;
                            int dy = this.target.y - this.y;
                            this.x += dx >> 1;
                            this.y += dy >> 1;
                        } else {
                            this.sprite.setAnimation(1);
                        }
                    } else {
                        this.sprite.setAnimation(1);
                    }
                }
            } else if (this.speed == 0 && this.spin[0] == 0 && this.spin[1] == 0) {
                if (this.sprite.animation == 0) {
                    animIndex = this.sprite.firstNumber <= 8 ? 2 : (GameCanvas.random.nextInt() & 3) + 2;
                    this.sprite.setAnimation(animIndex);
                }
            } else if (this.sprite.animation != 0) {
                animIndex = 0;
                this.sprite.setAnimation(animIndex);
            }
            // Pixel x is shifted by tableOffsetX, and y is negated so that negative world y maps
            // to positive screen rows.
            this.sprite.setPosition((this.x >> 14) + GameCanvas.tableOffsetX, -(this.y >> 14));
            return;
        }
        if (this.index == 66) {
            switch (this.sprite.animation) {
                // The sprite closes a third of the pixel gap plus one each call; a gap of 30 moves
                // it 11. Integer division makes the step 0 only for gaps of −3 to −5 (−3/3 + 1 =
                // 0), and when both axes reach that the sprite snaps onto the ball and switches to
                // animation 1.
                case 0:
                    {
                        int dx = ((GameCanvas.carriedBall.x >> 14) + GameCanvas.tableOffsetX - this.sprite.x) / 3 + 1;
                        int dy = (-(GameCanvas.carriedBall.y >> 14) - this.sprite.y) / 3 + 1;
                        this.sprite.setPosition(this.sprite.x + dx, this.sprite.y + dy);
                        if (dx == 0 && dy == 0) {
                            this.sprite.setPosition((GameCanvas.carriedBall.x >> 14) + GameCanvas.tableOffsetX, -(GameCanvas.carriedBall.y >> 14));
                            this.sprite.setAnimation(1);
                            return;
                        }
                        break;
                    }
                // Until delivery, the ball itself is carried a third of the way toward cornerMin
                // each call, with the sprite one pixel to its right.
                case 1:
                    if (!GameCanvas.ballDelivered) {
                        int dx = ((GameCanvas.carriedBall.cornerMin[0] >> 14) + GameCanvas.tableOffsetX - this.sprite.x) / 3 + 1;
                        int dy = (-(GameCanvas.carriedBall.cornerMin[1] >> 14) - this.sprite.y) / 3;
                        // The screen step dy is negated before shifting into world units, because
                        // world y runs opposite to screen rows.
                        GameCanvas.carriedBall.setPosition(GameCanvas.carriedBall.x + (dx << 14), GameCanvas.carriedBall.y + (-dy << 14));
                        if (GameCanvas.carriedBall != null && this.sprite != null) {
                            this.sprite.setPosition((GameCanvas.carriedBall.x >> 14) + GameCanvas.tableOffsetX + 1, -(GameCanvas.carriedBall.y >> 14));
                        }
                        // On arrival, cornerMin is clamped to x 184320..1028096 and y
                        // −1896448..−184320, which is one 36864 margin inside the table bounds,
                        // and the ball is placed there.
                        if (dx == 0 && dy == 0) {
                            if (GameCanvas.carriedBall.cornerMin[0] > 1028096) {
                                GameCanvas.carriedBall.cornerMin[0] = 1028096;
                            } else if (GameCanvas.carriedBall.cornerMin[0] < 184320) {
                                GameCanvas.carriedBall.cornerMin[0] = 184320;
                            }
                            if (GameCanvas.carriedBall.cornerMin[1] > -184320) {
                                GameCanvas.carriedBall.cornerMin[1] = -184320;
                            } else if (GameCanvas.carriedBall.cornerMin[1] < -1896448) {
                                GameCanvas.carriedBall.cornerMin[1] = -1896448;
                            }
                            GameCanvas.carriedBall.setPosition(GameCanvas.carriedBall.cornerMin[0], GameCanvas.carriedBall.cornerMin[1]);
                            GameCanvas.ballDelivered = true;
                            return;
                        }
                        return;
                    }
                    // After delivery the sprite just follows the ball at an offset of (+2, +1).
                    this.sprite.setPosition((GameCanvas.carriedBall.x >> 14) + GameCanvas.tableOffsetX + 2, -(GameCanvas.carriedBall.y >> 14) + 1);
                    break;
            }
            return;
        }
        if (this.type == 512) {
            switch (GameCanvas.cueStickPhase) {
                case 3:
                    // Phase 3 draws the cue back by 32768 per call.
                    GameCanvas.cueDistance += 32768;
                    break;
                // Phase 4 drives the cue in by 1638400 per call when hardStroke is set, and by
                // 245760 otherwise.
                case 4:
                    // cueDistance never drops below 36864.
                    if ((GameCanvas.cueDistance -= !GameCanvas.hardStroke ? 245760 : 1638400) < 36864) {
                        GameCanvas.cueDistance = 36864;
                    }
                    break;
                // Phase 5 sets the gap from shotPower; for example, shotPower 1000 gives 131072 +
                // 30000 = 161072.
                case 5:
                    GameCanvas.cueDistance = 131072;
                    GameCanvas.cueDistance = 131072 + GameCanvas.shotPower * 30;
                    break;
                // Phases 8 and 9 move the cue in and out by 40960 per call, with the same 36864
                // floor on the way in.
                case 8:
                    if ((GameCanvas.cueDistance -= 40960) < 36864) {
                        GameCanvas.cueDistance = 36864;
                    }
                    break;
                case 9:
                    GameCanvas.cueDistance += 40960;
                    break;
                case 10:
                    // Counts strokeHoldMs down by frameTime and moves to tick 11 once it reaches 0
                    // or less.
                    if ((GameCanvas.strokeHoldMs -= GameCanvas.frameTime) <= 0) {
                        GameCanvas.cueStickPhase = 11;
                    }
                    break;
            }
            // During phases 10 and 11 cueTipX and cueTipY keep their last values.
            if (GameCanvas.cueStickPhase != 10 && GameCanvas.cueStickPhase != 11) {
                int[] offset;
                // The point lies cueDistance behind the cue ball, opposite to aimVec, in screen
                // pixels.
                GameCanvas.normalizeVector(offset = GameCanvas.copyVector(GameCanvas.aimVec));
                GameCanvas.scaleVector(offset, -GameCanvas.cueDistance);
                GameCanvas.cueTipX = (GameCanvas.cueBall.x + offset[0] >> 14) + GameCanvas.tableOffsetX;
                GameCanvas.cueTipY = -(GameCanvas.cueBall.y + offset[1] >> 14);
            }
        }
    }

    public Ball(int type, Animation sprite) {
       
        this.type = type;
        threshold = 515328;
        // Allocates only the vectors each type reads and pushes the object onto its type's list; a
        // type with no case keeps null vectors and joins no list.
        switch (this.type) {
            case 1:
                this.velocity = GameCanvas.makeVector(0, 0);
                this.displacement = new int[2];
                this.spin = new int[2];
                this.cornerMin = new int[2];
                this.cornerMax = new int[2];
                // A ball also gets a mirror, pushed onto the mirror list.
                this.nextInList = ballHead;
                ballHead = this;
                // The mirror is made before sprite and index are set below, so it has a null
                // sprite and index 0 until copyFrom runs through syncMirrors.
                this.mirror = new Ball(this);
                this.mirror.nextInList = mirrorHead;
                mirrorHead = this.mirror;
                break;
            case 2:
                this.cornerMin = new int[2];
                this.nextInList = pocketHead;
                pocketHead = this;
                break;
            case 8:
                this.cornerMin = new int[2];
                this.cornerMax = new int[2];
                this.normal = new int[2];
                this.velocity = GameCanvas.makeVector(0, 0);
                this.nextInList = cushionHead;
                cushionHead = this;
                break;
            case 16:
                this.nextInList = cornerHead;
                cornerHead = this;
                break;
            case 128:
                this.nextInList = offTableMarker;
                offTableMarker = this;
                break;
            case 512:
                this.cornerMin = new int[2];
                this.cornerMax = new int[2];
        }
        // Without a sprite, index stays 0.
        if (sprite != null) {
            this.sprite = sprite;
            // index starts as sprite.firstNumber; the hand's 66 is checked in update.
            this.index = this.sprite.firstNumber;
        }
    }

    /**
     * Takes the plain fields and each non-null vector through GameCanvas.copyVector; index,
     * nextInList and mirror are not taken.
     */
    private Ball(Ball other) {
        this.sprite = other.sprite;
        this.nextBall = other.nextBall;
        this.finished = other.finished;
        this.type = other.type;
        this.x = other.x;
        this.y = other.y;
        this.potted = other.potted;
        this.delay = other.delay;
        this.delayBase = other.delayBase;
        this.pendingSpin = other.pendingSpin;
        this.target = other.target;
        threshold = 515328;
        this.speed = other.speed;
        if (other.velocity != null) {
            this.velocity = GameCanvas.copyVector(other.velocity);
        }
        if (other.displacement != null) {
            this.displacement = GameCanvas.copyVector(other.displacement);
        }
        if (other.spin != null) {
            this.spin = GameCanvas.copyVector(other.spin);
        }
        if (other.cornerMin != null) {
            this.cornerMin = GameCanvas.copyVector(other.cornerMin);
        }
        if (other.cornerMax != null) {
            this.cornerMax = GameCanvas.copyVector(other.cornerMax);
        }
        if (other.normal != null) {
            this.normal = GameCanvas.copyVector(other.normal);
        }
    }

    /**
     * Writes into this object's existing arrays, so for type 1 they must already be allocated, as
     * the copy constructor does for a mirror. nextInList is not copied, so the mirror list keeps
     * its own links.
     */
    public final void copyFrom(Ball other) {
        this.index = other.index;
        this.sprite = other.sprite;
        this.nextBall = other.nextBall;
        this.finished = other.finished;
        this.type = other.type;
        this.x = other.x;
        this.y = other.y;
        switch (this.type) {
            case 1:
                this.speed = other.speed;
                this.velocity[0] = other.velocity[0];
                this.velocity[1] = other.velocity[1];
                this.potted = other.potted;
                this.delay = other.delay;
                this.delayBase = other.delayBase;
                this.pendingSpin = other.pendingSpin;
                this.target = other.target;
                this.displacement[0] = other.displacement[0];
                this.displacement[1] = other.displacement[1];
                this.spin[0] = other.spin[0];
                this.spin[1] = other.spin[1];
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    private void updateMotion(int step) {
        if (this.delay == 0) {
            // velocity·speed >> 14 gives the motion per time unit, and ·step >> 10 gives it for
            // this span. For example, velocity (16384, 0), speed 32768 and step 512 give 32768·512
            // >> 10 = 16384 on x.
            this.displacement[0] = (int) ((long) this.velocity[0] * this.speed >> 14) * step >> 10;
            this.displacement[1] = (int) ((long) this.velocity[1] * this.speed >> 14) * step >> 10;
            return;
        }
        // The delay ends within this step.
        if (this.delay <= step) {
            this.delay = 0;
            this.delayBase = 0;
            // pocketContactTime with time 0 (delay has just been set to 0) is an overlap test,
            // here of GameCanvas.cueBall against each pocket.
            for (Ball candidate = pocketHead; candidate != null; candidate = candidate.nextInList) {
                if (pocketContactTime(this.delay, GameCanvas.cueBall, candidate) == 0) {
                    GameCanvas.handleCollision(GameCanvas.cueBall, candidate);
                    pocketBall(GameCanvas.cueBall, candidate);
                    this.potted = true;
                    break;
                }
            }
            // Landing within 36864 of a bound stops the ball and reports the off-table marker.
            if (!this.potted && (this.x - 36864 <= 147456 || this.x + 36864 >= 1064960 || -this.y - 36864 <= 147456 || -this.y + 36864 >= 1933312)) {
                this.speed = 0;
                GameCanvas.handleCollision(GameCanvas.cueBall, offTableMarker);
                this.potted = true;
            } else if (!this.potted) {
                // Otherwise the landing is reported with onTableMarker and the speed is halved.
                GameCanvas.handleCollision(GameCanvas.cueBall, onTableMarker);
                this.speed >>= 1;
            }
        } else {
            this.delay -= step;
        }
        // While a delay runs, and on the step where it ends, the ball covers a third of the usual
        // distance.
        this.displacement[0] = (int) ((long) this.velocity[0] * this.speed >> 14) / 3 * step >> 10;
        this.displacement[1] = (int) ((long) this.velocity[1] * this.speed >> 14) / 3 * step >> 10;
    }

    /**
     * Applies the displacement from updateMotion, so it must follow updateMotion for the same
     * span. scaled is step << 14 >> 10, that is, step·16.
     */
    private void integrate(int step) {
        this.x += this.displacement[0];
        this.y += this.displacement[1];
        int scaled = step << 14 >> 10;
        if (this.speed != 0) {
            // Speed loss is 196608·scaled >> 14 = 12·scaled = 192·step; a step of 16 takes 3072
            // off.
            this.speed -= (int) (196608L * scaled >> 14);
            // Clearing displacement too stops a later integrate without a fresh updateMotion from
            // moving the ball.
            if (this.speed < 16384) {
                this.speed = 0;
                this.displacement[0] = 0;
                this.displacement[1] = 0;
            }
        }
        if (this.spin[0] != 0 || this.spin[1] != 0) {
            int spinLen;
            if ((spinLen = GameCanvas.vectorLength(this.spin)) != 0) {
                int[] opposite;
                (opposite = vectorStack[++vectorTop])[0] = -this.spin[0];
                opposite[1] = -this.spin[1];
                GameCanvas.divideVector(opposite, spinLen);
                // Spin friction is 2457600·scaled >> 14 = 150·scaled, against the spin direction;
                // if it exceeds the spin length, the spin stops rather than reversing.
                int friction = (int) (2457600L * scaled >> 14);
                GameCanvas.scaleVector(opposite, friction);
                if (friction > spinLen) {
                    this.spin[0] = 0;
                    this.spin[1] = 0;
                } else {
                    GameCanvas.addVector(this.spin, opposite);
                }
                vectorTop--;
            } else {
                this.spin[0] = 0;
                this.spin[1] = 0;
            }
            int[] spinStep;
            (spinStep = vectorStack[++vectorTop])[0] = this.spin[0];
            spinStep[1] = this.spin[1];
            GameCanvas.scaleVector(spinStep, scaled);
            GameCanvas.scaleVector(this.velocity, this.speed);
            GameCanvas.addVector(this.velocity, spinStep);
            this.speed = GameCanvas.vectorLength(this.velocity);
            if (this.speed != 0) {
                GameCanvas.divideVector(this.velocity, this.speed);
            }
            vectorTop--;
        }
    }

    /**
     * spin is allocated only for type 1, so this needs a ball.
     */
    public final boolean isMoving() {
        if (this.speed == 0 && this.spin[0] == 0 && this.spin[1] == 0) {
            return false;
        }
        return true;
    }

    public static final void simulate(int time) {
		Ball cur = ballHead;
		int left = time;
        // Starts with an empty candidate list and every ball active.
        resetCollisions();
        while (left > 0) {
            findNextCollision(cur, left, true, true, true);
            int step = candidateTimes[0];
            firstCollisionBall = pairCandidates[0][0];
            secondCollisionBall = pairCandidates[0][1];
            // A contact counts only if one is recorded and it falls within the time left;
            // otherwise the rest of the span is run with no contact.
            int hasHit = candidateCount > 0 && step <= left ? 1 : 0;
            // On a contact every ball is moved to its time; otherwise balls finish the span and
            // their sprites are refreshed. Either way the displacement is stale for the next span,
            // hence dirty.
            for (Ball ball = cur; ball != null; ball = ball.nextInList) {
                if (hasHit != 0) {
                    ball.updateMotion(step);
                    ball.integrate(step);
                } else {
                    ball.integrate(left);
                    ball.update();
                }
                ball.dirty = true;
            }
            if (hasHit == 0) break;
            // Types 8, 32 and 64 share the cushion response, 16 bounces off a point, 2 pots and 1
            // is a ball pair.
            GameCanvas.handleCollision(firstCollisionBall, secondCollisionBall);
            switch (secondCollisionBall.type) {
                case 1:
                    resolveCollision(firstCollisionBall, secondCollisionBall);
                    break;
                case 2:
                    pocketBall(firstCollisionBall, secondCollisionBall);
                    break;
                case 8:
                    applyCushion(firstCollisionBall, secondCollisionBall);
                    break;
                case 16:
                    bounceOffPoint(firstCollisionBall, secondCollisionBall);
                    break;
                case 32:
                    applyCushion(firstCollisionBall, secondCollisionBall);
                    break;
                case 64:
                    applyCushion(firstCollisionBall, secondCollisionBall);
                    break;
            }
            // After an overflow, each handled contact counts down skipCount, and at 0 the list is
            // discarded for a full search.
            if (skipCount != -1 && --skipCount == 0) {
                resetCollisions();
                left -= step;
            } else {
                // only the balls of the handled pair need a fresh search
                activeMask = 1 << pairCandidates[0][0].index;
                if (pairCandidates[0][1].type == 1) {
                    activeMask |= 1 << pairCandidates[0][1].index;
                }
                Ball pairA = pairCandidates[0][0];
                Ball pairB = pairCandidates[0][1];
                // Drops entry 0 and any later entry whose second member is pairA, or that includes
                // pairB when pairB is a ball; the rest move to the front with step taken off. For
                // example, with times 5, 9, 12 for (A,B), (C,A), (D,E) and step 5, only (D,E) is
                // left, at 7.
                int read = 0;
                int count = candidateCount;
                int write = 0;
                while (write < count) {
                    for (read++; read < count && (pairCandidates[read][1] == pairA || pairB.type == 1 && (pairCandidates[read][0] == pairB || pairCandidates[read][1] == pairB)); candidateCount--) {
                        read++;
                    }
                    if (read == count) {
                        while (write < count) {
                            candidateTimes[write] = Integer.MAX_VALUE;
                            write++;
                        }
                        break;
                    }
                    candidateTimes[write] = candidateTimes[read] - step;
                    pairCandidates[write][0] = pairCandidates[read][0];
                    pairCandidates[write][1] = pairCandidates[read][1];
                    write++;
                }
                // Accounts for entry 0, the contact just handled.
                candidateCount--;
                left -= step;
            }
        }
    }

    private static void resetCollisions() {
        activeMask = -1;
        candidateCount = 0;
        skipCount = -1;
    }

    /**
     * Keeps candidateTimes[0..candidateCount) ascending, with the Ball pairs in pairCandidates at the
     * same positions and at most 7 entries. A new time goes after any equal times. When the list
     * is full, a time no earlier than the last is dropped; otherwise the last entry is pushed out.
     */
    private static void insertCandidate(int time, Ball a, Ball b) {
        // Starts at the last used slot, or at the one before it when the list is full. For
        // example, with times 1..7 and a new 4, the 6 and the 5 move up, the 7 falls off, and the
        // new 4 lands at index 4, after the old 4.
        int slot = candidateCount - 1;
        if (candidateCount == 7) {
            if (skipCount == -1) {
                skipCount = 7;
            }
            if (time >= candidateTimes[slot]) {
                return;
            }
            slot--;
        }
        while (slot >= 0 && time < candidateTimes[slot]) {
            candidateTimes[slot + 1] = candidateTimes[slot];
            pairCandidates[slot + 1][0] = pairCandidates[slot][0];
            pairCandidates[slot + 1][1] = pairCandidates[slot][1];
            slot--;
        }
        slot++;
        candidateTimes[slot] = time;
        pairCandidates[slot][0] = a;
        pairCandidates[slot][1] = b;
        if (candidateCount < 7) {
            candidateCount++;
        }
    }

    /**
     * Without recording, it returns the earliest contact time within time, or Integer.MAX_VALUE,
     * and returns at once on a zero-time contact. With recording, best is reset after each mover's
     * contact is inserted, so the candidate list holds the result, and firstCollisionBall and
     * secondCollisionBall hold only the last pair found.
     */
    public static final int findNextCollision(Ball start, int time, boolean updateDirty, boolean searchStatic, boolean recordCandidates) {
        int wallMargin = threshold;
        int pairMargin = threshold;
        int best = Integer.MAX_VALUE;
        int bit = 1;
        for (Ball mover = start; mover != null; mover = mover.nextInList) {
            // movingMask bits follow list position, starting at 2 for the first ball, while
            // activeMask bits follow index.
            bit <<= 1;
            // A stale displacement is recomputed for this span before any test.
            if (updateDirty && mover.dirty) {
                mover.updateMotion(time);
                mover.dirty = false;
            }
            // Inserts the previous mover's best before this mover is searched.
            if (recordCandidates && best != Integer.MAX_VALUE) {
                insertCandidate(best, firstCollisionBall, secondCollisionBall);
                best = Integer.MAX_VALUE;
            }
            if (recordCandidates && (activeMask & 1 << mover.index) == 0) continue;
            // Potted but unfinished balls and delayed balls count as moving but are not tested.
            if (mover.potted) {
                if (!mover.finished) {
                    movingMask |= bit;
                }
            } else if (mover.delay > 0) {
                movingMask |= bit;
            } else {
                int hasVelocity;
                if ((hasVelocity = mover.speed != 0 || mover.spin[0] != 0 || mover.spin[1] != 0 ? 1 : 0) != 0) {
                    movingMask |= bit;
                }
                // Swept box from the current position to position + displacement.
                int maxX = mover.displacement[0] > 0 ? mover.x + mover.displacement[0] : mover.x;
                int minX = mover.displacement[0] > 0 ? mover.x : mover.x + mover.displacement[0];
                int maxY = mover.displacement[1] > 0 ? mover.y + mover.displacement[1] : mover.y;
                int minY = mover.displacement[1] > 0 ? mover.y : mover.y + mover.displacement[1];
                Ball other;
                // In restricted mode an active mover scans the whole list, and a pair of two
                // active balls is tested only when the mover has the higher index, so it is not
                // inserted twice; in full mode each pair is visited once by starting after the
                // mover.
                if (recordCandidates && activeMask != -1) {
                    other = start;
                } else {
                    other = mover.nextInList;
                }
                for (; other != null; other = other.nextInList) {
                    if (recordCandidates && activeMask != -1 && mover.index <= other.index && (activeMask & 1 << other.index) != 0) continue;
                    if (updateDirty && other.dirty) {
                        other.updateMotion(time);
                        other.dirty = false;
                    }
                    // Skips potted balls, itself, delayed balls and pairs where both are at rest.
                    if (other.potted || other == mover || other.delay > 0 || (other.speed == 0 && other.spin[0] == 0 && other.spin[1] == 0 && hasVelocity == 0)) continue;
                    // When shotInPlay is set, pairs further apart than threshold on either axis are
                    // rejected cheaply.
                    if (GameCanvas.shotInPlay && ((mover.y - other.y >= 0 ? mover.y - other.y : -(mover.y - other.y)) > pairMargin || (mover.x - other.x >= 0 ? mover.x - other.x : -(mover.x - other.x)) > pairMargin)) continue;
                    int otherMaxX = other.displacement[0] > 0 ? other.x + other.displacement[0] : other.x;
                    int otherMinX = other.displacement[0] > 0 ? other.x : other.x + other.displacement[0];
                    int otherMaxY = other.displacement[1] > 0 ? other.y + other.displacement[1] : other.y;
                    int otherMinY = other.displacement[1] > 0 ? other.y : other.y + other.displacement[1];
                    int pairTime;
                    // Both swept boxes, each grown by 36864, must overlap before the exact
                    // estimate runs.
                    if (maxX + 36864 >= otherMinX - 36864 && otherMaxX + 36864 >= minX - 36864 && maxY + 36864 >= otherMinY - 36864 && otherMaxY + 36864 >= minY - 36864 && (pairTime = estimateCollisionTime(time, mover, other)) < Integer.MAX_VALUE) {
                        if (pairTime < best) {
                            best = pairTime;
                            firstCollisionBall = mover;
                            secondCollisionBall = other;
                        }
                        if (best == 0 && !recordCandidates) {
                            return best;
                        }
                    }
                }
                // Once a mover finds no ball contact, searchStatic becomes true and stays true for
                // later movers.
                if (best == Integer.MAX_VALUE) {
                    searchStatic = true;
                }
                // Static obstacles are skipped for a ball at rest, when searchStatic is false, or,
                // after introDone, when the ball is more than wallMargin inside every bound.
                if (hasVelocity == 0 || !searchStatic || GameCanvas.introDone && -mover.y > wallMargin + 147456 && -mover.y < 1933312 - wallMargin && mover.x > wallMargin + 147456 && mover.x < 1064960 - wallMargin) continue;

                for (Ball pocket = pocketHead; pocket != null; pocket = pocket.nextInList) {
                    // Type-2 objects are cheaply rejected by the shotInPlay distance and by a box test
                    // that uses 81920 as their extent.
                    if (GameCanvas.shotInPlay && ((mover.y - pocket.y >= 0 ? mover.y - pocket.y : -(mover.y - pocket.y)) > wallMargin || (mover.x - pocket.x >= 0 ? mover.x - pocket.x : -(mover.x - pocket.x)) > wallMargin) || maxX + 36864 < pocket.x - 81920 || pocket.x + 81920 < minX - 36864 || maxY + 36864 < pocket.y - 81920 || pocket.y + 81920 < minY - 36864) continue;
                    int cTime;
                    if ((cTime = pocketContactTime(time, mover, pocket)) >= Integer.MAX_VALUE) continue;
                    if (cTime < best) {
                        best = cTime;
                        firstCollisionBall = mover;
                        secondCollisionBall = pocket;
                    }
                    if (best == 0 && !recordCandidates) {
                        return best;
                    }
                }
                // bits 0..11 select cushion groups, bits 12..23 select corner points, by position and direction
                candidateMask = 16777215;
                int rightEdge = mover.x + 36864;
                int leftEdge = mover.x - 36864;
                int topEdge = mover.y + 36864;
                int bottomEdge = mover.y - 36864;
                // Direction of travel and edge position against cornerPoints[0..5] narrow the 24-bit
                // mask before any exact test.
                if (mover.velocity[0] < 0) {
                    candidateMask &= rightEdge >= cornerPoints[1].x ? 16776831 : 16260728;
                } else {
                    candidateMask &= leftEdge <= cornerPoints[0].x ? 16774143 : 517063;
                }
                if (mover.velocity[1] < 0) {
                    if (topEdge < cornerPoints[4].y) {
                        candidateMask &= 0x1e070c;
                    } else if (topEdge < cornerPoints[3].y) {
                        candidateMask &= 0x3f071e;
                    } else if (topEdge < cornerPoints[2].y) {
                        candidateMask &= 0x7f8f9e;
                    } else {
                        candidateMask &= 0xffffbf;
                    }
                } else if (bottomEdge > cornerPoints[3].y) {
                    candidateMask &= 0x8078e1;
                } else if (bottomEdge > cornerPoints[4].y) {
                    candidateMask &= 0xc0f8f3;
                } else if (bottomEdge > cornerPoints[5].y) {
                    candidateMask &= 0xe1fdf3;
                } else {
                    candidateMask &= 0xfffdff;
                }
                // Maps cushions to mask bits: idx 0–2 use slot 0, 3–5 slot 1, and so on up to
                // 15–17 at slot 5; from idx 18 the slot grows by one each time, so 18–23 use slots
                // 6–11.
                int slot = -1;
                for (int idx = 0; idx < 24; idx++) {
                    if (slot >= 6 || idx % 3 == 0) {
                        slot++;
                    }
                    if ((candidateMask & 1 << slot) == 0) continue;
                    Ball cushion = cushions[idx];
                    // Skipped only when y is beyond wallMargin from either end and x is too.
                    if (GameCanvas.shotInPlay && ((mover.y - cushion.cornerMin[1] >= 0 ? mover.y - cushion.cornerMin[1] : -(mover.y - cushion.cornerMin[1])) > wallMargin || (mover.y - cushion.cornerMax[1] >= 0 ? mover.y - cushion.cornerMax[1] : -(mover.y - cushion.cornerMax[1])) > wallMargin) && ((mover.x - cushion.cornerMin[0] >= 0 ? mover.x - cushion.cornerMin[0] : -(mover.x - cushion.cornerMin[0])) > wallMargin || (mover.x - cushion.cornerMax[0] >= 0 ? mover.x - cushion.cornerMax[0] : -(mover.x - cushion.cornerMax[0])) > wallMargin)) continue;
                    int cushionMaxX = cushion.cornerMin[0] > cushion.cornerMax[0] ? cushion.cornerMin[0] : cushion.cornerMax[0];
                    int cushionMinX = cushion.cornerMin[0] > cushion.cornerMax[0] ? cushion.cornerMax[0] : cushion.cornerMin[0];
                    int cushionMaxY = cushion.cornerMin[1] > cushion.cornerMax[1] ? cushion.cornerMin[1] : cushion.cornerMax[1];
                    int cushionMinY = cushion.cornerMin[1] > cushion.cornerMax[1] ? cushion.cornerMax[1] : cushion.cornerMin[1];
                    if (maxX + 36864 < cushionMinX || cushionMaxX < minX - 36864 || maxY + 36864 < cushionMinY || cushionMaxY < minY - 36864) continue;
					int[] pivotVec;
					(pivotVec = vectorStack[++vectorTop])[0] = cushion.normal[0];
					pivotVec[1] = cushion.normal[1];
					int[] hitDisp;
					(hitDisp = vectorStack[++vectorTop])[0] = mover.displacement[0];
					hitDisp[1] = mover.displacement[1];
					// Counts scratch vectors to pop: two now, plus one each for startRel and
					// hitPos.
					int pushed = 2;
					int bestT = Integer.MAX_VALUE;
					int approachDot;
					// Only motion along the normal, with a positive dot, can reach this cushion.
					// diffDot is the gap along the normal to cornerMin, less the 36864 margin.
					if ((approachDot = GameCanvas.dotProduct(pivotVec, hitDisp)) > 0) {
						int[] startRel;
						(startRel = vectorStack[++vectorTop])[0] = cushion.cornerMin[0] - mover.x;
						startRel[1] = cushion.cornerMin[1] - mover.y;
						pushed++;
						int diffDot;
						int fraction;
						// fraction is diffDot / approachDot as a 14-bit fraction of this step. For
						// example, diffDot at half of approachDot gives fraction = 8192 and a hit at
						// time/2.
						if ((diffDot = GameCanvas.dotProduct(pivotVec, startRel) - 36864) < approachDot && (fraction = (int) (((long) diffDot << 28) / approachDot >> 14)) >= 0) {
							// hitDisp scaled to the contact fraction gives the centre at contact,
							// and adding normal·36864 gives the touching point on the cushion
							// line.
							GameCanvas.scaleVector(hitDisp, fraction);
							int[] hitPos;
							(hitPos = vectorStack[++vectorTop])[0] = mover.x + hitDisp[0];
							hitPos[1] = mover.y + hitDisp[1];
							pushed++;
							GameCanvas.scaleVector(pivotVec, 36864);
							GameCanvas.addVector(hitPos, pivotVec);
							// The point must lie strictly between the ends on x or on y; on an
							// axis-aligned segment one axis is equal at both ends, so only the
							// other decides.
							if ((cushion.cornerMin[0] >= cushion.cornerMax[0] ? cushion.cornerMax[0] < hitPos[0] && hitPos[0] < cushion.cornerMin[0] : cushion.cornerMin[0] < hitPos[0] && hitPos[0] < cushion.cornerMax[0]) || (cushion.cornerMin[1] >= cushion.cornerMax[1] ? cushion.cornerMax[1] < hitPos[1] && hitPos[1] < cushion.cornerMin[1] : cushion.cornerMin[1] < hitPos[1] && hitPos[1] < cushion.cornerMax[1])) {
								// For example, time 1024 and fraction 8192 give 512; a negative
								// product becomes 1.
								if ((bestT = time * fraction >> 14) < 0) {
									bestT = 1;
								}
							}
						}
					}
					vectorTop -= pushed;
					if (bestT < Integer.MAX_VALUE) {
						if (bestT < best) {
							best = bestT;
							firstCollisionBall = mover;
							secondCollisionBall = cushion;
						}
						if (best == 0 && !recordCandidates) {
							return best;
						}
					}
                }
                // Bit 12 + i selects cornerPoints[i].
                int pointIndex = 0;
                int pointBit = 12;
                while (pointIndex < 12) {
                    if ((candidateMask & 1 << pointBit) != 0) {
                        Ball point = cornerPoints[pointIndex];
                        if ((!GameCanvas.shotInPlay || (mover.y - point.y >= 0 ? mover.y - point.y : -(mover.y - point.y)) <= wallMargin && (mover.x - point.x >= 0 ? mover.x - point.x : -(mover.x - point.x)) <= wallMargin) && maxX + 36864 >= point.x && point.x >= minX - 36864 && maxY + 36864 >= point.y && point.y >= minY - 36864) {
							int[] mPos = vectorStack[++vectorTop];
							int[] pPos = vectorStack[++vectorTop];
							mPos[0] = mover.x;
							mPos[1] = mover.y;
							pPos[0] = point.x;
							pPos[1] = point.y;
							int[] mDisp = mover.displacement;
							// 82944 equals 36864·36864 >> 14, so a contact means the centre comes
							// within 36864 of the point.
							int limit = 82944;
							int hitT;
							GameCanvas.subtractVector(pPos, mPos);
							int dispLenSq = GameCanvas.vectorLengthSquared(mDisp);
							int distSq;
							// Quick reject: the point is out of reach when its squared distance
							// minus limit exceeds the squared displacement.
							if ((distSq = GameCanvas.vectorLengthSquared(pPos)) - limit > dispLenSq) {
								hitT = Integer.MAX_VALUE;
							} else {
								int[] tmp;
								(tmp = vectorStack[++vectorTop])[0] = mDisp[0];
								tmp[1] = mDisp[1];
								int dispLen = GameCanvas.fixedSqrt(dispLenSq);
								GameCanvas.divideVector(tmp, dispLen);
								// A negative projection puts the point behind the ball's path.
								int proj = GameCanvas.dotProduct(tmp, pPos);
								vectorTop--;
								if (proj < 0) {
									hitT = Integer.MAX_VALUE;
								} else {
									int disc;
									// disc is the squared distance from the point to the line of
									// travel; above limit, the path misses.
									if ((disc = distSq - (int) ((long) proj * proj >> 14)) > limit) {
										hitT = Integer.MAX_VALUE;
									} else {
										int off;
										// off is the distance along the path to the first touch;
										// beyond dispLen it falls after this step, and when
										// negative (already touching) tt becomes 1.
										if ((off = proj - GameCanvas.fixedSqrt(limit - disc)) > dispLen) {
											hitT = Integer.MAX_VALUE;
										} else {
											int tt;
											if ((tt = time * (int) (((long) off << 28) / dispLen >> 14) >> 14) < 0) {
												tt = 1;
											}
											hitT = tt;
										}
									}
								}
							}
							// Pops mPos and pPos.
							vectorTop = --vectorTop - 1;
							if (hitT < Integer.MAX_VALUE) {
								if (hitT < best) {
									best = hitT;
									firstCollisionBall = mover;
									secondCollisionBall = point;
								}
								if (best == 0 && !recordCandidates) {
									return best;
								}
							}
                        }
                    }
                    pointIndex++;
                    pointBit++;
                }
            }
        }
        // Inserts the last mover's best.
        if (recordCandidates && best != Integer.MAX_VALUE) {
            insertCandidate(best, firstCollisionBall, secondCollisionBall);
        }
        return best;
    }

    /**
     * Returns the time within time at which the centres first come within the squared reach 331776
     * (73728² >> 14, twice 36864), sweeping first's displacement relative to second's, or
     * Integer.MAX_VALUE; with time 0 it only tests present overlap.
     */
    public static final int estimateCollisionTime(int time, Ball first, Ball second) {
        int best = Integer.MAX_VALUE;
        int slots = 0;
        slots++;
        int[] rel;
        (rel = vectorStack[++vectorTop])[0] = second.x - first.x;
        rel[1] = second.y - first.y;
        int distSq = GameCanvas.vectorLengthSquared(rel);
        if (time == 0) {
            if (distSq < 331776) {
                best = 0;
            }
        } else {
            slots++;
            int[] relVel;
            (relVel = vectorStack[++vectorTop])[0] = first.displacement[0];
            relVel[1] = first.displacement[1];
            GameCanvas.subtractVector(relVel, second.displacement);
            // Only a pair that is approaching is swept.
            if (GameCanvas.dotProduct(rel, relVel) > 0) {
                int relVelSq = GameCanvas.vectorLengthSquared(relVel);
                if (GameCanvas.dotProduct(relVel, rel) > 0) {
                    slots++;
                    int[] dir;
                    (dir = vectorStack[++vectorTop])[0] = relVel[0];
                    dir[1] = relVel[1];
                    int len = GameCanvas.fixedSqrt(relVelSq);
                    GameCanvas.divideVector(dir, len);
                    int proj = GameCanvas.dotProduct(dir, rel);
                    int disc;
                    int off;
                    // For example, time 1024 with off a quarter of len gives fraction 4096 and
                    // 256. An approaching pair that already overlaps has a negative off and gets
                    // 1, not 0.
                    if ((disc = distSq - (int) ((long) proj * proj >> 14)) <= 331776 && (off = proj - GameCanvas.fixedSqrt(331776 - disc)) <= len && (best = time * (int) (((long) off << 28) / len >> 14) >> 14) < 0) {
                        best = 1;
                    }
                }
            }
        }
        vectorTop -= slots;
        return best;
    }

    /**
     * Equal-mass exchange: the component of (va − vb) along the line of centres moves from a to b,
     * and the tangential parts stay. A ball moving at (16384, 0) onto a resting ball straight to
     * its right stops, and the other takes (16384, 0).
     */
    private static void resolveCollision(Ball a, Ball b) {
        int[] rel = vectorStack[++vectorTop];
        int[] relDir = vectorStack[++vectorTop];
        GameCanvas.scaleVector(a.velocity, a.speed);
        GameCanvas.scaleVector(b.velocity, b.speed);
        int[] va = a.velocity;
        int[] vb = b.velocity;
        relDir[0] = b.x - a.x;
        relDir[1] = b.y - a.y;
        GameCanvas.normalizeVector(relDir);
        int impulse = GameCanvas.dotProduct(relDir, va) - GameCanvas.dotProduct(relDir, vb);
        rel[0] = relDir[0];
        rel[1] = relDir[1];
        GameCanvas.scaleVector(rel, impulse);
        GameCanvas.subtractVector(va, rel);
        GameCanvas.addVector(vb, rel);
        // After breakDone, both keep 15360/16384 = 0.9375 of their velocity.
        if (GameCanvas.breakDone) {
            GameCanvas.scaleVector(va, 15360);
            GameCanvas.scaleVector(vb, 15360);
        }
        // Speed and direction are rebuilt; a zero speed leaves velocity as the zero vector.
        a.speed = GameCanvas.vectorLength(va);
        if (a.speed != 0) {
            GameCanvas.divideVector(va, a.speed);
        }
        b.speed = GameCanvas.vectorLength(vb);
        if (b.speed != 0) {
            GameCanvas.divideVector(vb, b.speed);
        }
        vectorTop -= 2;
    }

    /**
     * Sends the ball toward the pocket at 5734/16384 of the offset, split into speed and
     * direction, clears its spin and makes the pocket its target for the glide in update.
     */
    private static void pocketBall(Ball ball, Ball pocket) {
        ball.velocity[0] = (int) ((pocket.x - ball.x) * 5734L >> 14);
        ball.velocity[1] = (int) ((pocket.y - ball.y) * 5734L >> 14);
        ball.speed = GameCanvas.vectorLength(ball.velocity);
        if (ball.speed != 0) {
            GameCanvas.divideVector(ball.velocity, ball.speed);
        }
        Ball.lastPottedIndex = ball.index;
        ball.spin[0] = 0;
        ball.spin[1] = 0;
        ball.target = pocket;
        ball.potted = true;
        GameCanvas.recordPocketed(ball.index);
        System.out.println(new StringBuffer().append("ballindex ======= ").append(Ball.lastPottedIndex).toString());
        Camera.pocketTimer = 0;
        // Potting index 0 sets cueBallState to −1.
        if (Ball.lastPottedIndex == 0) {
            Camera.cueBallState = -1;
        }
        // pocketedShots rises at most once per shot because pocketedThisShot guards it.
        if (!Camera.pocketedThisShot) {
            Camera.pocketedShots++;
            Camera.pocketedThisShot = true;
        }
    }

    /**
     * Reflects the velocity about cush.normal, adds pendingSpin sideways, and damps the result.
     * pendingSpin is used up on the first cushion hit.
     */
    private static void applyCushion(Ball ball, Ball cush) {
        if (ball.speed != 0) {
            int[] rel = vectorStack[++vectorTop];
            int[] relVel = vectorStack[++vectorTop];
            GameCanvas.scaleVector(ball.velocity, ball.speed);
            int[] t = ball.velocity;
            rel[0] = cush.velocity[0];
            rel[1] = cush.velocity[1];
            relVel[0] = cush.normal[0];
            relVel[1] = cush.normal[1];
            int dot;
            // corr = 16384 − (dot/speed)/2 at 14 bits. Head-on (dot = speed) gives 8192 and halves
            // the speed, while a grazing hit keeps corr near 16384. It uses dot from before the
            // reflection.
            int corr = 16384 - (int) ((long) (int) (((long) (dot = GameCanvas.dotProduct(t, relVel)) << 28) / ball.speed >> 14) << 13 >> 14);
            // Adding −2·dot·normal mirrors the velocity about the cushion line.
            GameCanvas.scaleVector(relVel, -(dot << 1));
            GameCanvas.addVector(t, relVel);
            rel[0] = t[0];
            rel[1] = t[1];
            // The perpendicular of the reflected velocity, scaled by pendingSpin, gives the
            // sideways push.
            GameCanvas.perpendicularVector(rel);
            GameCanvas.scaleVector(rel, ball.pendingSpin);
            GameCanvas.addVector(t, rel);
            ball.pendingSpin = 0;
            GameCanvas.scaleVector(t, corr);
            ball.speed = GameCanvas.vectorLength(t);
            if (ball.speed != 0) {
                GameCanvas.divideVector(t, ball.speed);
            }
            vectorTop -= 2;
        }
    }

    /**
     * Mirrors the velocity about the direction from ball to point, then damps it with the same
     * corr as applyCushion, using the dot taken before reflection.
     */
    private static void bounceOffPoint(Ball ball, Ball cush) {
        if (ball.speed != 0) {
            int[] rel;
            (rel = vectorStack[++vectorTop])[0] = cush.x - ball.x;
            rel[1] = cush.y - ball.y;
            GameCanvas.normalizeVector(rel);
            GameCanvas.scaleVector(ball.velocity, ball.speed);
            int dot = GameCanvas.dotProduct(rel, ball.velocity);
            GameCanvas.scaleVector(rel, -(dot << 1));
            GameCanvas.addVector(ball.velocity, rel);
            int corr = 16384 - (int) ((long) (int) (((long) dot << 28) / ball.speed >> 14) << 13 >> 14);
            GameCanvas.scaleVector(ball.velocity, corr);
            ball.speed = GameCanvas.vectorLength(ball.velocity);
            if (ball.speed != 0) {
                GameCanvas.divideVector(ball.velocity, ball.speed);
            }
            vectorTop--;
        }
    }

    /**
     * Like estimateCollisionTime, but only the ball moves, and the squared reach is 409600 (81920²
     * >> 14); with time 0 it tests present overlap.
     */
    private static int pocketContactTime(int time, Ball ball, Ball other) {
        int best = Integer.MAX_VALUE;
        int slots = 0;
        slots++;
        int[] rel;
        (rel = vectorStack[++vectorTop])[0] = other.x - ball.x;
        rel[1] = other.y - ball.y;
        int distSq = GameCanvas.vectorLengthSquared(rel);
        if (time == 0) {
            if (distSq < 409600) {
                best = 0;
            }
        } else {
            int[] disp;
            int relSq = GameCanvas.vectorLengthSquared(disp = ball.displacement);
            // Quick reject when the squared distance less the reach exceeds the squared
            // displacement.
            if (distSq - 409600 <= relSq) {
                slots++;
                int[] dispCopy;
                (dispCopy = vectorStack[++vectorTop])[0] = disp[0];
                dispCopy[1] = disp[1];
                int len = GameCanvas.fixedSqrt(relSq);
                GameCanvas.divideVector(dispCopy, len);
                int proj;
                int disc;
                int off;
                // proj must be positive, so a pocket behind the path is never hit; a negative off
                // (already inside) gives 1.
                if ((proj = GameCanvas.dotProduct(dispCopy, rel)) > 0 && (disc = distSq - (int) ((long) proj * proj >> 14)) <= 409600 && (off = proj - GameCanvas.fixedSqrt(409600 - disc)) <= len && (best = time * (int) (((long) off << 28) / len >> 14) >> 14) < 0) {
                    best = 1;
                }
            }
        }
        vectorTop -= slots;
        return best;
    }

    /**
     * Tests present overlap against every unpotted ball and every pocket.
     */
    public static final boolean overlapsAny(Ball ball) {
        for (Ball candidate = ballHead; candidate != null; candidate = candidate.nextInList) {
            if (candidate != ball && !candidate.potted && estimateCollisionTime(0, ball, candidate) == 0) {
                return true;
            }
        }
        for (Ball candidate = pocketHead; candidate != null; candidate = candidate.nextInList) {
            if (candidate != ball && pocketContactTime(0, ball, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    public static final void syncMirrors() {
        for (Ball candidate = ballHead; candidate != null; candidate = candidate.nextInList) {
            candidate.mirror.copyFrom(candidate);
        }
    }

    /**
     * Moves the balls from start by up to time, stopping at the first contact without recording
     * candidates. A negative return means no contact within time; otherwise the contact has been
     * answered and the time left is returned. For example, time 100 with a contact at 40 returns
     * 60, and no contact gives 100 − Integer.MAX_VALUE, which is negative.
     */
    public static final int advanceBalls(Ball start, int time, boolean searchStatic) {
        int moved = findNextCollision(start, time, true, searchStatic, false);
        int remain;
        if ((remain = time - moved) < 0) {
            for (Ball ball = start; ball != null; ball = ball.nextInList) {
                // remain + moved equals time, so every ball covers the full span.
                ball.integrate(remain + moved);
                ball.dirty = true;
            }
        } else {
            for (Ball ball = start; ball != null; ball = ball.nextInList) {
                ball.updateMotion(moved);
                ball.integrate(moved);
                ball.dirty = true;
            }
            // Dispatches on the second object's type in the same way as simulate.
            GameCanvas.handleCollision(firstCollisionBall, secondCollisionBall);
            switch (secondCollisionBall.type) {
                case 1:
                    resolveCollision(firstCollisionBall, secondCollisionBall);
                    break;
                case 2:
                    pocketBall(firstCollisionBall, secondCollisionBall);
                    break;
                case 8:
                    applyCushion(firstCollisionBall, secondCollisionBall);
                    break;
                case 16:
                    bounceOffPoint(firstCollisionBall, secondCollisionBall);
                    break;
                case 32:
                    applyCushion(firstCollisionBall, secondCollisionBall);
                    break;
                case 64:
                    applyCushion(firstCollisionBall, secondCollisionBall);
                    break;
            }
        }
        return remain;
    }

    public static final int clampStop(int pos, int vel) {
        // len is sqrt(pos² + 2·a·vel) with a = 196608 (12.0 at 14 bits, the factor integrate uses
        // for speed loss), so lo and hi are the roots t of a·t²/2 + pos·t = vel in 14-bit fixed
        // point.
        int len = GameCanvas.fixedSqrt((int) ((long) pos * pos >> 14) + (int) ((long) (int) (196608L * vel >> 14) << 15 >> 14));
        int lo = (int) (((long) (-pos + len) << 28) / 196608L >> 14);
        int hi = (int) (((long) (-pos - len) << 28) / 196608L >> 14);
        // With both roots negative the result is 0.
        if (lo < 0 && hi < 0) {
            return 0;
        }
        // Prefers lo and falls back to hi when only lo is negative.
        if (lo < 0) {
            lo = hi;
        }
        // Returns pos + a·(root >> 8) >> 14.
        return pos + (int) ((lo >> 8) * 196608L >> 14);
    }
}
