package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int width;
    static int height;
    static int state = 0;
    static int frame;
    static Image backgroundImage;
    static Image tableImage;
    static Image cueImage;
    static Image ballImage;
    static Image[] mapImages = new Image[3];
    static Image[] thumbImages = new Image[19];
    static Image menuImage;
    static Image titleImage;
    static Image[] iconImages = new Image[7];
    static Image logoImage;
    static Random random = new Random();
    static Ball cueBall;
    private static Ball currentBall;
    private static int shotFlags;
    private static int[] ballMasks = new int[8];
    private static int searchLevel;
    private static int searchStep;
    private static int[] aiParams;
    private static int[][] levelRanges = new int[5][2];
    private static int bestScore;
    private static int bestShot;
    // Shot tree nodes: [0] ball, [1] position, [2] direction, [3] parent node, [4] cached evaluation
    private static Object[][] shotNodes = new Object[60][5];
    private static int nodeCount;
    // Candidate shots, three ints each: node index, power, flag factor
    private static int[] shotSlots = new int[24];
    private static int shotCount;
    private static boolean considerAll;
    private static int previewIndex;
    static int mode;
    private static byte targetBall;
    static int pathCount;
    static int curPlayer;
    static int[] playerLevels = new int[2];
    private static int skippedMask = 0;

    // Evaluates a node against its parent chain; the result is cached in node[4]
    private static int trySolve(Object[] node) {
        if (node[4] != null) {
            return ((int[]) node[4])[0];
        }
        int[] result = new int[4];
        // The result is cached before the recursive call, so each node is evaluated once and later
        // visits from sibling branches read node[4].
        node[4] = result;
        Object[] parent = (Object[]) node[3];
        result[0] = trySolve(parent);
        if (result[0] == 0) {
            result[0] = 0;
            return 0;
        }
        int[] parentResult = (int[]) parent[4];
        int[] direction = copy((int[]) node[2]);
        Ball parentBall = (Ball) parent[0];
        int[] parentDirection = copy((int[]) parent[2]);
        result[1] = mag(direction);
        result[2] = parentResult[2];
        normalise(direction);
        normalise(parentDirection);
        int cosine = 16384;
        if (parentBall.type == 8) {
            // A cushion bounce doubles the parent's factor. Shifting by 28, dividing by 8192 and
            // shifting back by 14 gives parentResult[2] * 2, so 1638 becomes 3276.
            result[2] = (int) (((long) parentResult[2] << 28) / 8192L >> 14);
        } else if (parentBall.type == 1) {
            if (parentDirection[0] != 0 || parentDirection[1] != 0) {
                cosine = dot(direction, parentDirection);
            }
            // A non-positive cosine means the ball would have to be struck from its far side, so
            // the node is unreachable.
            if (cosine <= 0) {
                result[0] = 0;
                return 0;
            }
            // Dividing by the cosine makes thin cuts costlier: at 8192 (0.5 in Q14) the factor
            // doubles, while result[0] is scaled down by the same cosine.
            result[2] = (int) (((long) result[2] << 28) / cosine >> 14);
            result[0] = (int) ((long) parentResult[0] * cosine >> 14);
        }
        result[2] = Ball.clampStop(result[2], result[1]);
        result[1] += parentResult[1];
        // A factor above 2.0 in Q14 rejects the node. The cached result keeps the zero for later
        // visits.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        node[4] = result;
        return result[0];
    }

    /**
     * Scores the candidate in a slot. 0 means rejected; otherwise the value is the solved value
     * times the bank, distance, hop and flag factors in Q14.
     */
    private static int pickBall(int slot) {
        int base = slot * 3;
        Object[] node = shotNodes[shotSlots[base]];
        Ball previous = (Ball) ((Object[]) node[3])[0];
        shotSlots[base + 1] = trySolve(node);
        if (shotSlots[base + 1] == 0) {
            shotSlots[base + 2] = 0;
            return 0;
        }
        // aiParams holds 14 ints per player level. Entry 6 is the minimum solved value; entries 2
        // and 5 feed randomizePower.
        if (shotSlots[base + 1] < aiParams[playerLevels[curPlayer] * 14 + 6]) {
            shotSlots[base + 2] = 0;
            return 0;
        }
        int banked = 0;
        // Starting at -1 makes hops count links rather than nodes.
        int hops = -1;
        int distance = 0;
        Object[] current = shotNodes[shotSlots[base]];
        pathCount = 0;
        for (; current != null; current = (Object[]) current[3]) {
            Ball ball = (Ball) current[0];
            distance += mag((int[]) current[2]);
            hops++;
            if (ball.type == 8) {
                banked = 1;
            }
            if (previous != null && ball != null) {
                if (ball.type != 1) {
                    addBall(previous, ball);
                    ball = previous;
                } else {
                    addBall(ball, previous);
                }
            }
            previous = ball;
        }
        resolvePath();
        // The flag factor starts at 1.0. Bit 8 quadruples it, the other flags halve or quarter it,
        // and 0x10 without 0x20 rejects the shot.
        shotSlots[base + 2] = 16384;
        if ((shotFlags & 8) != 0) {
            shotSlots[base + 2] <<= 2;
        } else {
            if ((shotFlags & 0x40) != 0) {
                shotSlots[base + 2] >>= 1;
            }
            if ((shotFlags & 0x2000) == 0 && mode != 2) {
                shotSlots[base + 2] >>= 1;
            } else if ((shotFlags & 0x2000) == 0 && (shotFlags & 0x20000) == 0 && mode == 2) {
                shotSlots[base + 2] >>= 1;
            }
            if ((shotFlags & 0x40000) != 0 || (shotFlags & 0x4000) != 0) {
                shotSlots[base + 2] >>= 1;
            }
            if ((shotFlags & 2) != 0) {
                shotSlots[base + 2] >>= 1;
            }
            if ((shotFlags & 0x20) != 0) {
                shotSlots[base + 2] >>= 2;
            } else if ((shotFlags & 0x10) != 0) {
                shotSlots[base + 2] = 0;
                return 0;
            }
        }
        if (banked != 0) {
            shotSlots[base + 1] = (int) ((long) shotSlots[base + 1] << 13 >> 14);
        }
        if (distance > 0) {
            // distance << 28 / 2^24 >> 14 is distance / 1024, so the factor is 1.0 minus
            // distance/1024 in Q14. A path of 4194304 units gives 16384 - 4096 = 12288, which is
            // 0.75.
            shotSlots[base + 1] = (int) ((long) shotSlots[base + 1] * (16384 - (int) (((long) distance << 28) / 16777216L >> 14)) >> 14);
        }
        if (hops > 1) {
            // hops - 1 << 14 parses as (hops - 1) << 14, so 2^42 divided by it and shifted by 14
            // gives 16384 / (hops - 1) in Q14. Two hops keep the score, three halve it and four
            // leave a third.
            shotSlots[base + 1] = (int) ((long) shotSlots[base + 1] * (int) (4398046511104L / (hops - 1 << 14) >> 14) >> 14);
        }
        int score = shotSlots[base + 1];
        // This runs only for i = 2, so the score is the value times the flag factor.
        for (int i = 2; i < 3; i++) {
            score = (int) ((long) score * shotSlots[base + i] >> 14);
        }
        return score;
    }

    // Checks whether the ball's ghost can travel along its velocity without a collision
    private static boolean moveCue(Ball ball) {
        ball.ghost.testing = 1;
        int clearance;
        // A long vertical move is tested in two halves, from the start and from the midpoint. The
        // velocity is doubled back afterwards, so an odd component loses its lowest bit.
        if (Math.abs(ball.ghost.velocity[1]) > 1769472) {
            setVector(ball.ghost.velocity, ball.ghost.velocity[0] >> 1, ball.ghost.velocity[1] >> 1);
            if ((clearance = Ball.isColliding(Ball.testBall, 1024, false, true, false)) >= 1016) {
                ball.ghost.setPosition(ball.ghost.x + ball.ghost.velocity[0], ball.ghost.y + ball.ghost.velocity[1]);
                clearance = Ball.isColliding(Ball.testBall, 1024, false, true, false);
                ball.ghost.setPosition(ball.x, ball.y);
            }
            setVector(ball.ghost.velocity, ball.ghost.velocity[0] << 1, ball.ghost.velocity[1] << 1);
        } else {
            clearance = Ball.isColliding(Ball.testBall, 1024, false, true, false);
        }
        ball.ghost.testing = 0;
        // The move counts as clear only when the collision test returns at least 1016, with 1024
        // passed as the limit.
        if (clearance >= 1016) {
            return true;
        }
        return false;
    }

    // Tries bank shots off each of the four cushions towards the target node
    private static void pickRegion(Ball ball, Object[] target) {
        ball.ghost.x = ball.x;
        ball.ghost.y = ball.y;
        ball.ghost.velocity[0] = 0;
        ball.ghost.velocity[1] = 0;
        int[] targetPos;
        if ((targetPos = (int[]) target[1])[0] >= 184320 && targetPos[0] <= 1028096 && targetPos[1] >= -1896448 && targetPos[1] <= -184320) {
            int[] hit = new int[2];
            for (int side = 0; side < 4; side++) {
                // Each bank attempt adds a cushion node and a shot node, so two of the 60 entries
                // must stay free.
                if (nodeCount >= 58) {
                    ball.ghost.velocity[0] = 0;
                    ball.ghost.velocity[1] = 0;
                    return;
                }
                ball.ghost.setPosition(ball.x, ball.y);
                switch (side) {
                    case 0:
                        {
                            int delta = targetPos[1] - ball.ghost.y;
                            int toCushion;
                            // The cushion point comes from mirroring: the hit point splits delta
                            // in proportion to the ball's and the target's distances from the
                            // cushion. With ball x 300000 and target x 500000 against the cushion
                            // at 184320, toCushion is -115680 and total is -431360, so the hit
                            // lies about 0.27 of the way along. Both terms share a sign while both
                            // points are inside the bounds.
                            int total = (toCushion = 184320 - ball.ghost.x) + 184320 - targetPos[0];
                            hit[0] = 184320;
                            hit[1] = ball.ghost.y + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 1:
                        {
                            int delta = targetPos[0] - ball.ghost.x;
                            int toCushion;
                            int total = (toCushion = -184320 - ball.ghost.y) - 184320 - targetPos[1];
                            hit[0] = ball.ghost.x + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            hit[1] = -184320;
                            break;
                        }
                    case 2:
                        {
                            int delta = targetPos[1] - ball.ghost.y;
                            int toCushion;
                            int total = (toCushion = 1028096 - ball.ghost.x) + 1028096 - targetPos[0];
                            hit[0] = 1028096;
                            hit[1] = ball.ghost.y + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 3:
                        {
                            int delta = targetPos[0] - ball.ghost.x;
                            int toCushion;
                            int total = (toCushion = -1896448 - ball.ghost.y) + (-1896448 - targetPos[1]);
                            hit[0] = ball.ghost.x + (int) ((long) delta * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            hit[1] = -1896448;
                            break;
                        }
                    default:
                        break;
                }
                if (side != 0 && side != 2
                        || hit[1] <= -393216 && (hit[1] >= -1228800 || hit[1] <= -1507328) && hit[1] >= -2048000) {
                    if (side != 1 && side != 3 || hit[0] >= 393216 && hit[0] <= 1392640) {
                        if (hit[0] >= 184320 && hit[0] <= 1028096 && hit[1] >= -1896448 && hit[1] <= -184320) {
                            setVector(ball.ghost.velocity, hit[0] - ball.ghost.x, hit[1] - ball.ghost.y);
                            if (hit[0] > 147456 && hit[0] < 1064960 && hit[1] > -1933312 && hit[1] < -147456 && moveCue(ball)) {
                                ball.ghost.setPosition(hit[0], hit[1]);
                                setVector(ball.ghost.velocity, targetPos[0] - hit[0], targetPos[1] - hit[1]);
                                if (moveCue(ball)) {
                                    ball.ghost.setPosition(hit[0], hit[1]);
                                    setVector(ball.ghost.velocity, targetPos[0] - hit[0], targetPos[1] - hit[1]);
                                    int cushionNode = addNode(Ball.cushion, hit, ball.ghost.velocity, null, target);
                                    ball.ghost.setPosition(ball.x, ball.y);
                                    setVector(ball.ghost.velocity, hit[0] - ball.ghost.x, hit[1] - ball.ghost.y);
                                    int shotNode = addNode(ball, null, ball.ghost.velocity, null, shotNodes[cushionNode]);
                                    if (ball == cueBall && shotCount < 8) {
                                        int slot;
                                        int score;
                                        if ((score = pickBall(slot = storeShot(shotNode))) != 0) {
                                            if (bestScore < score) {
                                                bestScore = score;
                                                bestShot = slot;
                                            }
                                            continue;
                                        }
                                        // A zero score drops the stored candidate. Falling through
                                        // then pops both nodes.
                                        shotCount--;
                                    } else {
                                        int[] landing = (int[]) shotNodes[shotNode][1];
                                        setVector(ball.ghost.velocity, hit[0] - ball.ghost.x, hit[1] - ball.ghost.y);
                                        ball.ghost.x = ball.x;
                                        ball.ghost.y = ball.y;
                                        assign(landing, ball.ghost.velocity);
                                        normalise(landing);
                                        // landing is the point 73728 units behind the ball,
                                        // against its travel, written into the shot node's
                                        // position. The node stays only if that point is inside
                                        // the cushion bounds.
                                        scale(landing, -73728);
                                        setVector(landing, ball.ghost.x + landing[0], ball.ghost.y + landing[1]);
                                        if (landing[0] >= 184320 && landing[0] <= 1028096 && landing[1] >= -1896448
                                                && landing[1] <= -184320) {
                                            continue;
                                        }
                                    }
                                    // Pops the cushion node and the shot node when neither branch
                                    // keeps the shot.
                                    nodeCount -= 2;
                                }
                            }
                        } else {
                            setVector(ball.ghost.velocity, 0, 0);
                        }
                    } else {
                        setVector(ball.ghost.velocity, 0, 0);
                    }
                } else {
                    setVector(ball.ghost.velocity, 0, 0);
                }
            }
            ball.ghost.x = ball.x;
            ball.ghost.y = ball.y;
            setVector(ball.ghost.velocity, 0, 0);
        }
    }

    // Tries a direct shot towards the target node
    private static void def(Ball ball, Object[] target) {
        ball.ghost.x = ball.x;
        ball.ghost.y = ball.y;
        ball.ghost.velocity[0] = 0;
        ball.ghost.velocity[1] = 0;
        int[] targetPos = (int[]) target[1];
        setVector(ball.ghost.velocity, targetPos[0] - ball.ghost.x, targetPos[1] - ball.ghost.y);
        if (moveCue(ball)) {
            int shotNode = addNode(ball, null, ball.ghost.velocity, null, target);
            if (ball == cueBall) {
                int slot;
                int score;
                if ((score = pickBall(slot = storeShot(shotNode))) != 0) {
                    if (bestScore < score) {
                        bestScore = score;
                        bestShot = slot;
                    }
                } else {
                    shotCount--;
                    nodeCount--;
                }
            } else {
                int[] landing;
                (landing = (int[]) shotNodes[shotNode][1])[0] = ball.ghost.velocity[0];
                landing[1] = ball.ghost.velocity[1];
                normalise(landing);
                scale(landing, -73728);
                landing[0] = ball.ghost.x + landing[0];
                landing[1] = ball.ghost.y + landing[1];
                if (landing[0] < 184320 || landing[0] > 1028096 || landing[1] < -1896448 || landing[1] > -184320) {
                    nodeCount--;
                }
            }
        }
        ball.ghost.velocity[0] = 0;
        ball.ghost.velocity[1] = 0;
    }

    // Scales the power by the player's level settings and adds a random spread
    private static int randomizePower(int power) {
        int result;
        if ((result = (int) ((long) power * aiParams[playerLevels[curPlayer] * 14 + 2] >> 14)
                + (int) ((long) aiParams[playerLevels[curPlayer] * 14 + 5] * ((random.nextInt() & 0x3ff) << 14 >> 10) >> 14)) < 0) {
            result = 819;
        } else if (result > 16384) {
            result = 16384;
        }
        return result;
    }

    // Creates one root node per pocket
    private static void initRootNodes() {
        int last = 0;
        // All pockets share this one array: weight 1.0, zero distance and factor 1638. Because
        // node[4] is already set, trySolve's recursion stops at the roots.
        int[] rootResult = {16384, 0, 1638, 16384};
        nodeCount = 0;
        for (Ball pocket = Ball.pockets; pocket != null; pocket = pocket.nextInList) {
            last = addNode(pocket, pocket.position, null, rootResult, null);
        }
        // Level 0 always starts at node 0, so for every other level a start of 0 marks it as
        // empty.
        levelRanges[0][0] = 0;
        levelRanges[0][1] = last;
    }

    private static void invade(int level, boolean banked) {
        if (levelRanges[level][0] != 0) {
            for (int n = levelRanges[level][0]; n <= levelRanges[level][1] && nodeCount < 60 && shotCount < 8; n++) {
                Object[] node;
                Ball ball;
                if ((ball = (Ball) (node = shotNodes[n])[0]).type == 1) {
                    int index = ball.index;
                    // ballMasks holds four ints per player. An object-ball node is used only if
                    // its bit is set in the second one.
                    if ((ballMasks[(curPlayer << 2) + 1] & 1 << index) == 0) {
                        continue;
                    }
                }
                if ((Ball) node[0] != Ball.cushion) {
                    if (banked) {
                        pickRegion(cueBall, node);
                    } else {
                        def(cueBall, node);
                    }
                }
            }
        }
        // The level advances even when it was empty or the pools were full.
        searchLevel++;
        searchStep = 0;
    }

    // Expands one node of the parent level by trying every ball against it
    private static void sawFrom(int level, int parentLevel, boolean banked) {
        if (searchStep == 0) {
            levelRanges[level][0] = nodeCount;
        }
        // Each call expands one parent node, and searchStep carries the position across calls. For
        // an empty parent level, the end test below finishes the level on the first call.
        int n = searchStep + levelRanges[parentLevel][0];
        if (levelRanges[parentLevel][0] != 0 || parentLevel == 0) {
            Object[] node = shotNodes[n];
            int bit = 1;
            currentBall = Ball.balls;
            while (currentBall != null) {
                // The bit is shifted before use, so the first ball in the list owns bit 2.
                bit <<= 1;
                int index = currentBall.index;
                check: {
                    // considerAll admits every ball, including pocketed ones and the cue ball
                    // against a pocket.
                    if (!currentBall.pocketed && (bit & skippedMask) == 0 && currentBall != node[0] && (parentLevel != 0 || index != 0) || considerAll) {
                        switch (mode) {
                            case 0:
                            case 1:
                                {
                                    Ball target;
                                    if ((target = (Ball) node[0]).type == 1) {
                                        int targetIndex = target.index;
                                        if (index == 0 && (ballMasks[(curPlayer << 2) + 1] & 1 << targetIndex) != 0) {
                                            // A rejected ball is kept in skippedMask, so the
                                            // remaining parent nodes of this level skip it. The
                                            // mask is cleared when the level ends.
                                            skippedMask |= bit;
                                            break check;
                                        }
                                    }
                                    if (parentLevel == 0 && (ballMasks[curPlayer << 2] & 1 << index) == 0) {
                                        skippedMask |= bit;
                                        break check;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Ball target;
                                    if ((target = (Ball) node[0]).type == 1) {
                                        int targetIndex = target.index;
                                        if (index == 0 && targetIndex != targetBall) {
                                            break check;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (nodeCount >= 60 || shotCount >= 8) {
                            // This break leaves the ball loop once the node pool or the eight shot
                            // slots are full.
                            break;
                        }
                        if (banked) {
                            pickRegion(currentBall, node);
                        } else {
                            def(currentBall, node);
                        }
                    }
                }
                currentBall = currentBall.nextInList;
            }
        }
        if (n >= levelRanges[parentLevel][1]) {
            // A level that added no nodes is stored as 0..0, the empty marker.
            if (levelRanges[level][0] == nodeCount) {
                levelRanges[level][0] = 0;
                levelRanges[level][1] = 0;
            } else {
                levelRanges[level][1] = nodeCount - 1;
            }
            searchLevel++;
            searchStep = 0;
            skippedMask = 0;
            return;
        }
        searchStep++;
    }

    // Steps the cue ball along the next first-level shot until it leaves the table or stops
    private static void nine() {
        int start;
        if ((start = levelRanges[1][0]) != 0) {
            Object[] node;
            Ball ball;
            if (mode == 2) {
                int n = start + previewIndex;
                ball = (Ball) (node = shotNodes[n])[0];
                if (n > levelRanges[1][1]) {
                    previewIndex = -1;
                }
                if (ball == null || ball.index != targetBall || previewIndex == -1) {
                    return;
                }
            } else {
                int n;
                if ((n = start + previewIndex) > levelRanges[1][1]) {
                    previewIndex = -1;
                    return;
                }
                ball = (Ball) (node = shotNodes[n])[0];
            }
            int[] step;
            normalise(step = copy((int[]) node[2]));
            // Steps of 147456 units run backwards along the shot, away from the ball.
            scale(step, -147456);
            cueBall.setPosition(ball.x, ball.y);
            while (step != null && previewIndex != -1) {
                cueBall.x += step[0];
                cueBall.y += step[1];
                // y is negative on the table, so it is negated for the bound test. Leaving the
                // bounds moves on to the next shot and recurses.
                if (-cueBall.y <= 184320 || -cueBall.y >= 1896448 || cueBall.x <= 184320 || cueBall.x >= 1028096) {
                    previewIndex++;
                    step = null;
                    nine();
                }
                if (!Ball.checkMove(cueBall)) {
                    break;
                }
            }
            return;
        }
        // -1 marks the preview as finished.
        previewIndex = -1;
    }
}
