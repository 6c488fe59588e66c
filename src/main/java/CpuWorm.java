/**
 * Drives a worm from code instead of keys: at the start of each turn it rolls a plan from random
 * numbers, its health and how close its teammates stand, and update then carries that plan out
 * over later ticks. A plan moves through the aiMode values: walk toward or away from the nearest
 * enemy, turn the aim to a random angle on the enemy's side, then charge to the power
 * searchBestPower picked and fire. It sets Worm's state to the same walk, aim and charge codes
 * that key presses would set, so Worm.update does the actual movement, and its empty key handlers
 * make input do nothing. beginTurn must run before update in each turn, because it sets
 * decideTime, aiTimer and aiMode.
 */
public class CpuWorm extends Worm {
    /**
     * Codes for aiMode; 0 means aim straight away, and -1 means no plan between turns.
     */
    public final int aiWalkToward = 1;
    public final int aiWalkAway = 3;
    public final int aiPhaseC = 4;
    public final int aiAim = 5;
    public final int aiFire = 6;

    public int aiMode;
    /**
     * Launch angle, in Worm's degrees, that the aim turns toward before firing.
     */
    public int targetAngle;
    public long decideTime;
    /**
     * 0 when the nearest enemy is to the left (smaller x), 1 when it is to the right.
     */
    public int enemySide;
    public int bestDistance;
    /**
     * Walking ticks left; each walking tick in update takes one off.
     */
    public int aiTimer;
    public int lastState;
    /**
     * Charge level, on getChargeLevel's 0 to 100 scale, at which the charging worm fires.
     */
    public int bestPower;
    public int unusedA;
    public CpuWorm(boolean red, int teamIndex, boolean freeAim) {
        super(red, teamIndex, freeAim);
        aiMode = -1;
        super.showArrow = false;
    }

    /**
     * Picks 100 to 139 degrees when the enemy is on the left and 40 to 79 when it is on the right,
     * so the shot goes upward and leans toward the enemy under Worm's convention that 0 points
     * right, 90 up and 180 left.
     */
    private void chooseAimAngle() {
        findNearestEnemy();
        if (enemySide == 0) {
            targetAngle = 100 + Math.abs(random.nextInt()) % 40;
        } else {
            targetAngle = 40 + Math.abs(random.nextInt()) % 40;
        }
    }

    /**
     * Clearing aiMode stops update from acting on a stale plan until the next beginTurn, and
     * updateState returns the worm to its standing pose.
     */
    public void endTurn() {
        super.endTurn();
        aiMode = -1;
        updateState();
    }

    /**
     * Tries every charge level from 22 up to 99 and keeps in bestPower the one whose predicted
     * flight, at targetAngle and the current wind, passes closest to the other team.
     */
    private void searchBestPower() {
        int frac = 0;
        int fracStep = 128;
        int lastDistance = Integer.MAX_VALUE;
        int power = 22;
        while (power < maxChargeSteps) {
            int d;
            // Halving matches fire(), which launches with getChargeLevel() / 2; for example, power
            // 22 gives 22 * 128 >> 8 = 11.
            frac = power * fracStep >> 8;
            d = Trajectory.minDistance(x, y, game.wind, frac, targetAngle, game.team[teamIndex ^ 1]);
            // Strict comparison keeps the lowest power when several powers give the same distance.
            if (d < lastDistance) {
                lastDistance = d;
                bestPower = power;
            }
            power++;
        }
    }

    /**
     * Measures horizontal distance only; teamIndex ^ 1 selects the other of the two teams. On a
     * tie the earlier worm wins, and with no entries enemySide keeps its old value while
     * bestDistance stays 200000.
     */
    public void findNearestEnemy() {
        bestDistance = 200000;
        for (int i = 0; i < game.team[teamIndex ^ 1].activeWorms.length; i++) {
            int dx = game.team[teamIndex ^ 1].activeWorms[i].x - x;
            if (Math.abs(dx) < bestDistance) {
                if (dx < 0) {
                    enemySide = 0;
                } else {
                    enemySide = 1;
                }
                bestDistance = Math.abs(dx);
            }
        }
    }

    /**
     * Reads entries 0 and 1 of the own team, so that team needs at least two worms. It is true
     * only when both are alive and stand less than 50 pixels apart.
     */
    private boolean isTeamClose() {
        if (game.team[teamIndex].activeWorms[0].isDead() || game.team[teamIndex].activeWorms[1].isDead()) {
            return false;
        }
        if (Math.abs(game.team[teamIndex].activeWorms[0].x - game.team[teamIndex].activeWorms[1].x) < 50) {
            return true;
        }
        return false;
    }

    /**
     * The values array is not used; placement is left to Worm.start.
     */
    public void setupAi(GameScreen game, Terrain terrain, int spawnX, int[] values) {
        super.start(game, terrain, spawnX);
        aiMode = -1;
    }

    public void beginTurn() {
        super.beginTurn();
        aiming = false;
        // update waits until 2000 ms have passed since this moment before acting on the plan.
        decideTime = Worms.elapsedTime();
        // Draws one value and throws it away, only moving the generator on.
        Math.abs(random.nextInt());
        findNearestEnemy();
        // Walks last 20 to 69 ticks.
        aiTimer = Math.abs(random.nextInt()) % 50 + 20;
        // With health above 20 there is a 20 in 30 chance to aim straight away and otherwise walk
        // toward the enemy; a weak worm retreats.
        if (health > 20) {
            if (Math.abs(random.nextInt()) % 30 < 20) {
                aiMode = 0;
                chooseAimAngle();
            } else {
                aiMode = aiWalkToward;
            }
        } else {
            aiMode = aiWalkAway;
        }
        // Overrides the choice above: one in five retreat, otherwise one in five advance.
        if (Math.abs(random.nextInt()) % 5 == 0) {
            aiMode = aiWalkAway;
        } else if (Math.abs(random.nextInt()) % 5 == 0) {
            aiMode = aiWalkToward;
        }
        // When teammates stand together this decides last: one in four retreat for half as long,
        // otherwise advance.
        if (isTeamClose()) {
            if (Math.abs(random.nextInt()) % 4 == 0) {
                aiMode = aiWalkAway;
                aiTimer /= 2;
            } else {
                aiMode = aiWalkToward;
            }
        }
    }

    private void startAiming() {
        aiMode = aiAim;
        chooseAimAngle();
    }

    public boolean update() {
        if (super.update()) {
            // While falling, nothing is decided.
            if (moving) {
                return true;
            }
            // Same effect as keyPressed on the first key: attacking is set, and clearing
            // turnActive stops the bobbing arrow.
            if (Worms.elapsedTime() - decideTime > 2000L) {
                attacking = true;
                turnActive = false;
                if (aiMode == 0) {
                    startAiming();
                } else if (aiMode == aiWalkToward) {
                    aiTimer--;
                    int frontX;
                    // Probes 15 pixels ahead in the current walking direction.
                    if (state == walkRight) {
                        frontX = 15;
                    } else {
                        frontX = -15;
                    }
                    // Walking stops when the timer runs out, Worm.update reported a blocked step,
                    // or the surface row ahead is below 5.
                    if (aiTimer <= 0 || blocked || terrain.getSurfaceRow(x + frontX) < 5) {
                        // If teammates are still close, it keeps walking away from them instead of
                        // aiming.
                        if (!isTeamClose()) {
                            startAiming();
                        } else {
                            aiMode = aiWalkAway;
                        }
                    }
                    // The walk direction is set even on the tick the mode changed; the new mode
                    // takes over on the next tick.
                    if (enemySide == 0) {
                        state = walkLeft;
                    } else {
                        state = walkRight;
                    }
                    lastState = state;
                } else if (aiMode == aiWalkAway) {
                    aiTimer--;
                    int frontX;
                    if (state == walkRight) {
                        frontX = 15;
                    } else {
                        frontX = -15;
                    }
                    if (aiTimer <= 0 || blocked || terrain.getSurfaceRow(x + frontX) < 5) {
                        aiTimer = 0;
                        startAiming();
                    }
                    if (enemySide == 0) {
                        state = walkRight;
                    } else {
                        state = walkLeft;
                    }
                    lastState = state;
                } else if (aiMode == aiAim) {
                    // A tolerance of 4 matches Worm.update turning 4 degrees a tick, so the aim
                    // cannot step past the target forever.
                    if (Math.abs(angle - targetAngle) < 4) {
                        aiming = false;
                        aiMode = aiFire;
                    } else if (angle < targetAngle) {
                        aiming = true;
                        state = aimAnticlockwise;
                    } else {
                        aiming = true;
                        state = aimClockwise;
                    }
                } else if (aiMode == aiFire) {
                    // chargeStart is -1 from beginTurn, so the power search and the start of the
                    // charge run once per turn.
                    if (chargeStart == -1L) {
                        searchBestPower();
                        chargeStart = Worms.elapsedTime();
                        state = charging;
                    }
                    // The level reaches bestPower after bestPower * 10 ms; for example, 60 fires
                    // after 600 ms.
                    if (state == charging && getChargeLevel() >= bestPower) {
                        fire();
                        // After weapon 4 the worm walks away from the enemy for 60 ticks; any
                        // other weapon returns it to the standing pose.
                        if (weapon != 4) {
                            if (facing == 0) {
                                state = 0;
                            } else {
                                state = 1;
                            }
                        } else {
                            aiTimer = 60;
                            aiMode = aiWalkAway;
                        }
                    }
                }
            }
        }
        // Always true, unlike Worm.update, which can return false.
        return true;
    }

    public void keyReleased(int keyCode) {}

    public void keyPressed(int keyCode) {}

}
