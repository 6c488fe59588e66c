/*
 * Models one worm on the terrain: where it stands, its health, its aim and charge, and how it
 * walks, falls, takes damage and draws itself. The start method places it, and each tick's update
 * applies gravity, drains pending damage, counts down the 30-second turn, turns the aim and moves
 * one pixel while walking. The key handlers only change state, facing and angle, and update acts
 * on those. Everything hinges on the state code (0 and 1 standing left or right, 2 to 8 the named
 * constants), which keys, update, fire and draw all read and write. The static turnStartTime is
 * shared by every worm, so beginTurn, endTurn and start on any worm reset it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Worm {

    public Terrain terrain;
    public boolean fired;
    public final int solidCode = 1;
    public Random random;
    public int x;
    public int y;
    public boolean landed;
    public GameScreen game;

    /**
     * 0 stands facing left, 1 stands facing right, and 2 to 8 are the walk, aim, charge, fire and
     * dead codes.
     */
    public int state;
    public Sprite bodySprite;
    public Sprite armSprite;
    public Sprite ripSprite;
    public Sprite arrowSprite;
    public Sprite crosshairSprite;
    public Sprite labelSprite;
    /**
     * Aim in degrees, kept within 0 to 359; the crosshair maths in draw puts 0 to the right, 90
     * straight up and 180 to the left.
     */
    public int angle;
    public int weapon;

    public int teamIndex;

    public final int walkLeft = 2;
    public final int walkRight = 3;
    public final int charging;
    public final int aimClockwise;
    public final int firing;
    public final int dead;

    public final int kind = 1;

    public boolean moving;
    public final int aimAnticlockwise;
    public boolean showArrow;

    public boolean turnActive;

    public long chargeStart;

    public boolean red;
    public boolean freeAim;
    /**
     * Vertical offset of the turn arrow; update moves it between -2 and 12.
     */
    public int bobOffset;
    public boolean blocked;
    public boolean attacking;

    public int health;

    public int bobDir;

    /**
     * 0 faces left, 1 faces right.
     */
    public int facing;

    public boolean aiming;
    public final int maxChargeSteps = 100;

    /**
     * Health still to be lost, one point a tick; start sets it to -1, and draw hides the health
     * label until it becomes 0 or more.
     */
    public int pendingDamage;

    public boolean turnStarted;
    public int extraInt;
    public int counter;
    public static long turnStartTime;
    public long lastDamageTime;
    /**
     * Pending damage only drains once 1000 ms have passed since this time.
     */
    public long lastBlastTime;

    public Worm(boolean red, int teamIndex, boolean freeAim) {
        this.freeAim = freeAim;
        this.teamIndex = teamIndex;
        random = new Random();

        aimAnticlockwise = 4;
        aimClockwise = 5;
        charging = 6;
        firing = 7;
        dead = 8;
        this.red = red;

        labelSprite = null;
        bodySprite = null;
        armSprite = null;
        arrowSprite = null;
        crosshairSprite = null;
        ripSprite = null;

        labelSprite = Resources.loadSprite("medic.kspr");
        bodySprite = Resources.loadSprite("wleft.kspr");
        armSprite = Resources.loadSprite("wbaz_left.kspr");
        ripSprite = Resources.loadSprite("rip.kspr");
        arrowSprite = Resources.loadSprite("arrow.kspr");
        // The crosshair is copied before tinting, so the team colour is applied to this worm's own
        // instance.
        crosshairSprite = Resources.loadSprite("crosshair.kspr").copy();

        if (red) {
            crosshairSprite.tint(26, 0, 10, 0, 0, 0);
        } else {
            crosshairSprite.tint(10, 0, 26, 0, 0, 0);
        }
        showArrow = true;
        angle = 90;
        blocked = false;
    }

    /**
     * Resets health, turn flags and aim for a new game, then drops the worm onto the ground below
     * spawnX.
     */
    public void start(GameScreen game, Terrain terrain, int spawnX) {
        this.game = game;
        this.terrain = terrain;

        pendingDamage = -1;
        health = 100;
        moving = false;
        weapon = 0;
        turnStarted = false;
        turnActive = false;
        turnStartTime = -1L;
        facing = 0;
        state = 0;
        angle = 140;
        // Worms spawning left of x 105 start facing right with the aim at 40 degrees, and the
        // others face left at 140.
        if (spawnX < 105) {
            facing = 1;
            state = 1;
            angle = 40;
        }
        y = 99;
        // Finds the topmost non-transparent pixel in the column (bits 12 to 15 hold the pixel
        // class) and puts y 11 above it, where the feet are tested. If the column has no such
        // pixel, y stays 99 and x keeps its old value.
        for (int checkY = 0; checkY < Terrain.HEIGHT; checkY++) {
            if (((terrain.pixels[spawnX + checkY * Terrain.WIDTH] >> 12) & 0xF) != Resources.TRANSPARENT) {
                x = spawnX;
                y = checkY - 11;
                break;
            }
        }
    }

    /**
     * chargeStart = -1 marks that no charge has started; CpuWorm relies on this to detect its
     * first firing tick.
     */
    public void beginTurn() {
        lastDamageTime = -1L;
        turnStartTime = Worms.elapsedTime();
        turnStarted = true;
        attacking = false;
        turnActive = true;
        fired = false;
        chargeStart = -1L;
        terrain.setCameraTarget(x, y);
    }

    /**
     * A dead worm keeps its state; any other worm goes back to standing in its facing direction,
     * which ends any walking or aiming.
     */
    public void updateState() {
        if (state == dead) {
            return;
        }
        if (facing == 0) {
            state = 0;
        } else {
            state = 1;
        }
    }

    public int getWeapon() {
        return weapon;
    }

    public int getHealth() {
        return health;
    }

    public void setWeapon(int value) {
        weapon = value;
    }

    public void endTurn() {
        turnStarted = false;
        turnActive = false;
        turnStartTime = -1L;
    }

    /**
     * Each 10 ms of holding adds one step, capped at 100; for example, 450 ms gives 45, and fire
     * then launches with 22.
     */
    public int getChargeLevel() {
        long heldTime = (Worms.elapsedTime() - chargeStart) / 10L;
        if (heldTime > maxChargeSteps) {
            heldTime = maxChargeSteps;
        }
        return (int) heldTime;
    }

    /**
     * Launches at half the charge level, from the worm's position, along angle, with the current
     * wind.
     */
    public void fire() {
        state = firing;
        fired = true;
        Shot.launch(game, this.terrain, this, weapon, x, y, game.wind, 
                getChargeLevel() / 2, angle, true);
    }

    /**
     * Ignored outside this worm's turn, while it is falling, and while damage is still draining.
     */
    public void keyReleased(int keyCode) {
        if (!turnStarted) {
            return;
        }
        if (moving) {
            return;
        }
        if (pendingDamage > 0) {
            return;
        }
        // releasing select while charging fires the shot
        if ((state == charging) && Worms.contains(keyCode, Worms.selectKeys)) {
            fire();
            if (facing == 0) {
                state = 0;
            } else {
                state = 1;
            }
        }
        // Releasing a direction key ends walking or aiming by returning to the standing pose.
        if (Worms.contains(keyCode, Worms.leftKeys)) {
            updateState();
        }
        if (Worms.contains(keyCode, Worms.rightKeys)) {
            updateState();
        }

        // Clearing aiming stops update from turning the angle even if the state is still an aim
        // code.
        if (Worms.contains(keyCode, Worms.upKeys)) {
            aiming = false;
        }
        if (Worms.contains(keyCode, Worms.downKeys)) {
            aiming = false;
        }
    }

    /**
     * Refused while charging, so a charge only ends by releasing select or by the automatic fire
     * at full power.
     */
    public void keyPressed(int keyCode) {
        if (!turnStarted) {
            return;
        }
        if (moving) {
            return;
        }
        if (pendingDamage > 0) {
            return;
        }
        if (state == charging) {
            return;
        }
        // The first key press hides the bobbing arrow, because draw and update only use it while
        // turnActive is set.
        attacking = true;
        turnActive = false;
        if (!fired) {
            // Up and down map to opposite rotations depending on facing, so up always raises the
            // aim.
            if (Worms.contains(keyCode, Worms.downKeys)) {
                if (facing == 0) {
                    state = aimAnticlockwise;
                } else {
                    state = aimClockwise;
                }
                aiming = true;
            }
            if (Worms.contains(keyCode, Worms.upKeys)) {
                if (facing == 1) {
                    state = aimAnticlockwise;
                } else {
                    state = aimClockwise;
                }
                aiming = true;
            }
        }
        if (Worms.contains(keyCode, Worms.leftKeys)) {
            state = walkLeft;
            // Turning around mirrors the aim, to 120 when turning left and 60 when turning right,
            // so it stays in front.
            if (facing == 1) {
                angle = 120;
            }
            facing = 0;
        }
        if (Worms.contains(keyCode, Worms.rightKeys)) {
            state = walkRight;
            if (facing == 0) {
                angle = 60;
            }
            facing = 1;
        }
        // Charging can only start from an aim state and only until the single shot of the turn has
        // been fired.
        if (Worms.contains(keyCode, Worms.selectKeys)
                && (!fired) && ((state == aimAnticlockwise) || (state == aimClockwise))) {
            state = charging;
            chargeStart = Worms.elapsedTime();
        }
    }

    /**
     * Counts how many pixels, going up from the feet row (y + 11), are not transparent, which is
     * the step height a walk would have to climb; off the map it gives 0.
     */
    public int countFreeAbove() {
        if (x < 0 || x >= Terrain.WIDTH) {
            return 0;
        }
        int steps = 0;
        while (true) {
            int probeY = y + 11 - steps;
            if (probeY < Terrain.HEIGHT && probeY >= 0) {
                if (((terrain.pixels[x + probeY * Terrain.WIDTH] >> 12) & 0xF) == Resources.TRANSPARENT) {
                    break;
                }
                steps++;
                continue;
            }
            break;
        }
        return steps;
    }

    /**
     * Counts the non-opaque pixels below the feet, down to the first opaque one or the map edge,
     * which is the drop a walk could step down.
     */
    public int countFreeBelow() {
        if (x < 0 || x >= Terrain.WIDTH) {
            return 0;
        }
        int steps = 0;
        while (true) {
            int probeY = y + 11 + steps;
            if (probeY < Terrain.HEIGHT && probeY >= 0) {
                if (((terrain.pixels[x + probeY * Terrain.WIDTH] >> 12) & 0xF) == Resources.OPAQUE) {
                    break;
                }
                steps++;
                continue;
            }
            break;
        }
        return steps;
    }

    /**
     * Tests the terrain at body height, xOffset pixels to the side, with the probe clamped into
     * the map so edges count as their border pixels.
     */
    public boolean isBlocked(int xOffset) {
        int probeX = xOffset + x;
        if (probeX < 0) {
            probeX = 0;
        }
        if (probeX >= Terrain.WIDTH) {
            probeX = Terrain.WIDTH - 1;
        }
        int probeY = y;
        if (probeY >= Terrain.HEIGHT) {
            probeY = 209;
        }
        if (probeY < 0) {
            probeY = 0;
        }
        return ((terrain.pixels[probeX + probeY * Terrain.WIDTH] >> 12) & 0xF) == Resources.OPAQUE;
    }

    /**
     * Runs each tick and returns true only when the worm is alive, standing, in its turn and not
     * timed out; CpuWorm uses that to decide whether to act.
     */
    public boolean update() {
        random.nextInt();
        if (state == dead) {
            return false;
        }
        moving = false;
        // With no ground under the feet the worm falls 3 pixels a tick and nothing else is
        // processed this tick.
        if (!terrain.isSolid(x, y + 11, false, null)) {
            y += 3;
            terrain.setCameraTarget(x, y);
            landed = false;
            moving = true;
            // Falling below the map kills outright, and any damage still pending is dropped.
            if (y > Terrain.HEIGHT) {
                state = dead;
                pendingDamage = 0;
                health = 0;
                try {
                    if (MainMenu.isVibrationOn()) {
                        DeviceControl.startVibra(1, 150L);
                    }
                } catch (Exception e) {
                }
                // If this worm was taking its turn, the game ends the turn at once.
                if (turnStarted) {
                    game.endTurn(true);
                }
            }
            return false;
        }
        boolean settled = true;
        // Damage waits while the worm is airborne or within 1000 ms of the last blast, so the
        // number counts down once things settle.
        if (Worms.elapsedTime() - lastBlastTime < 1000L) {
            settled = false;
        }
        if ((pendingDamage > 0) && (!moving) && settled) {
            pendingDamage--;
            health--;
            lastDamageTime = Worms.elapsedTime();
            if (health <= 0) {
                try {
                    if (MainMenu.isVibrationOn()) {
                        DeviceControl.startVibra(1, 150L);
                    }
                } catch (Exception e) {
                }
                state = dead;
                // The tombstone is stamped into the terrain bitmap, so it stays after the worm
                // stops drawing.
                terrain.stampSprite(x - ripSprite.width / 2, ripSprite.height / 2 + y + 8, ripSprite, 0);
                pendingDamage = 0;
                health = 0;
            }
        }
        // The first tick on the ground after a fall returns it to the standing pose.
        if (!landed && !moving) {
            updateState();
            landed = true;
        }
        if (!turnStarted) {
            return false;
        }
        // The 30-second countdown is only refreshed while no shot is in flight; the total is still
        // measured from turnStartTime.
        if (!Shot.isActive()) {
            game.timeLeft = 30 - (int) (Worms.elapsedTime() - turnStartTime) / 1000;
            if (game.timeLeft <= 0) {
                turnStarted = false;
                turnStartTime = Worms.elapsedTime();
                game.timeLeft = 30;
                endTurn();
                game.endTurn(false);
                return false;
            }
        }
        // Holding the charge to the cap fires automatically.
        if ((state == charging) && getChargeLevel() == maxChargeSteps) {
            fire();
        }
        if (turnActive) {
            // The offset rises by 2 until it passes 10 and falls by 2 until it drops below 0, so
            // it swings between -2 and 12.
            if (bobDir == 0) {
                bobOffset += 2;
                if (bobOffset > 10) {
                    bobDir ^= 1;
                }
            } else {
                bobOffset -= 2;
                if (bobOffset < 0) {
                    bobDir ^= 1;
                }
            }
        }
        if ((state == aimAnticlockwise) && aiming) {
            angle += 4;
        }
        if ((state == aimClockwise) && aiming) {
            angle -= 4;
        }
        // Rotation can leave 0 to 359 by up to 4 degrees, so one wrap in each direction is enough.
        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 360) {
            angle -= 360;
        }
        // Without free aim, a left-facing worm keeps 91 to 269 degrees.
        if (!freeAim) {
            if (facing == 0) {
                if (angle <= 90) {
                    angle = 91;
                }
                if (angle >= 270) {
                    angle = 269;
                }
            } else if ((angle >= 0) && (angle <= 95)) {
                if (angle < 0) {
                    angle = 1;
                }
                if (angle >= 89) {
                    angle = 89;
                }
            } else {
                if (angle < 271) {
                    angle = 271;
                }
                if (angle >= 359) {
                    angle = 1;
                }
            }
        }
        // While aiming, exactly 90 and 270 are nudged off, keeping the aim from pointing straight
        // up or down.
        if ((state == aimAnticlockwise) || (state == aimClockwise)) {
            if (facing == 0) {
                if (angle == 90) {
                    angle = 91;
                }
                if (angle == 269) {
                    angle = 268;
                }
            } else {
                if (angle == 90) {
                    angle = 89;
                }
                if (angle == 270) {
                    angle = 271;
                }
            }
        }
        // Steps 1 pixel left; a rise under 7 pixels with no wall 5 pixels ahead is climbed,
        // otherwise the step is undone and blocked is set for CpuWorm.
        if (state == walkLeft) {
            blocked = false;
            x -= 1;
            terrain.setCameraTarget(x, y);
            int climb = countFreeAbove();
            if ((climb < 7) && (!isBlocked(-5))) {
                y -= climb;
            } else {
                blocked = true;
                x += 1;
            }
            // Drops under 7 pixels are followed at once; deeper ones are left to the gravity check
            // on the next tick.
            int fall = countFreeBelow();
            if (fall < 7) {
                y += fall;
            }
        }
        if (state == walkRight) {
            blocked = false;
            x += 1;
            int climb = countFreeAbove();
            if ((climb < 7) && (!isBlocked(5))) {
                y -= climb;
            } else {
                blocked = true;
                x -= 1;
            }
            int fall = countFreeBelow();
            if (fall < 7) {
                y += fall;
            }
            terrain.setCameraTarget(x, y);
        }
        return true;
    }

    /**
     * A worm that took no damage this turn can always act; after damage it must wait more than
     * 1500 ms.
     */
    public boolean canAct() {
        if (lastDamageTime == -1L) {
            return true;
        }
        if (Worms.elapsedTime() - lastDamageTime > 1500L) {
            return true;
        }
        return false;
    }

    public boolean isDead() {
        if (state == dead) {
            return true;
        }
        return false;
    }

    /**
     * Dead worms draw nothing; their tombstone is already part of the terrain.
     */
    public void draw(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (state == dead) {
            return;
        }

        bodySprite.setFrame(0);
        // Walking swaps between frames 1 and 2 every two game frames; standing uses frame 0, and
        // facing right mirrors the sprite.
        if ((state == walkLeft) || (state == 0)) {
            if (state == walkLeft) {
                bodySprite.setFrame((GameScreen.frame / 2 & 1) + 1);
            } else if (state == 0) {
                bodySprite.setFrame(0);
            }
        }
        if ((state == walkRight) || (state == 1)) {
            if (state == walkRight) {
                bodySprite.setFrame((GameScreen.frame / 2 & 1) + 1);
            } else if (state == 0) {
                bodySprite.setFrame(0);
            }
        }
        if ((state == walkLeft) || (state == 0)) {
            bodySprite.setTransform(0);
            bodySprite.setPosition(x + Terrain.cameraX - bodySprite.width / 2, y + Terrain.cameraY - bodySprite.height / 2);
            bodySprite.draw(g, dg);
        }
        if ((state == walkRight) || (state == 1)) {
            bodySprite.setTransform(DirectGraphics.FLIP_HORIZONTAL);
            bodySprite.setPosition(x + Terrain.cameraX - bodySprite.width / 2, y + Terrain.cameraY - bodySprite.height / 2);
            bodySprite.draw(g, dg);
        }

        if ((state == aimClockwise) || (state == aimAnticlockwise) 
                || (state == firing) || (state == charging)) {
            armSprite.setTransform(0);
            if ((angle <= 90) || (angle >= 270)) {
                armSprite.setTransform(DirectGraphics.FLIP_HORIZONTAL);
            }
            armSprite.setPosition(x + Terrain.cameraX - armSprite.width / 2, y + Terrain.cameraY - armSprite.height / 2);
            if ((angle >= 90) && (angle <= 270)) {
                // Maps the angle onto the arm frames; with 32 frames, 180 gives 16, 0 gives 16, 89
                // gives 31 and 271 gives 0.
                armSprite.setFrame((180 - (angle - 90)) * armSprite.frameCount / 180);
            } else if (angle < 90) {
                armSprite.setFrame(armSprite.frameCount / 2 + angle * armSprite.frameCount / 180);
            } else {
                armSprite.setFrame(-armSprite.frameCount / 2 + (angle - 180) * armSprite.frameCount / 180);
            }
            armSprite.draw(g, dg);
            if (state == charging) {
                int chargeStep = getChargeLevel();
                int dotIndex = 0;
                // One dot for every 8 charge steps, so a full charge of 100 shows 12 dots, each 3
                // pixels further along the aim and 1 pixel wider.
                while (dotIndex < chargeStep / 8) {
                    int dotX = Resources.sinTable[(angle + 90) % 360] * (dotIndex * 3 + 11) >> 8;
                    int dotY = Resources.sinTable[(angle + 180) % 360] * (dotIndex * 3 + 11) >> 8;
                    int red = 0xFF;
                    // Green grows by 25 per dot, so the dots shade from red to yellow; the twelfth
                    // dot would reach 275 and is clamped to 255.
                    int green = dotIndex * 25;
                    int blue = 0x00;
                    if (red < 0) {
                        red = 0;
                    }
                    if (red > 0xFF) {
                        red = 0xFF;
                    }
                    if (green < 0) {
                        green = 0;
                    }
                    if (green > 0xFF) {
                        green = 0xFF;
                    }
                    if (blue < 0) {
                        blue = 0;
                    }
                    if (blue > 0xFF) {
                        blue = 0xFF;
                    }
                    g.setColor(red, green, blue);
                    g.fillArc(x + Terrain.cameraX + dotX - dotIndex / 2, y + Terrain.cameraY + dotY - dotIndex / 2, 5 + dotIndex, 5 + dotIndex, 0, 360);
                    dotIndex++;
                }
            }
            if (state != firing) {
                // Adding 90 and 180 to the index turns the sine table into the cosine and the
                // negated sine, placing the crosshair 35 pixels along the aim with screen y
                // pointing down.
                int crossX = Resources.sinTable[(angle + 90) % 360] * 35 >> 8;
                int crossY = Resources.sinTable[(angle + 180) % 360] * 35 >> 8;
                crosshairSprite.setPosition(x - crosshairSprite.width / 2 + crossX + Terrain.cameraX, y - crosshairSprite.height / 2 + crossY + Terrain.cameraY);
                crosshairSprite.draw(g, dg);
            }

        }
        if (turnActive && showArrow) {
            if (red) {
                arrowSprite.setFrame(0);
            } else {
                arrowSprite.setFrame(1);
            }
            arrowSprite.setPosition(x - arrowSprite.width / 2 
                    + Terrain.cameraX, y - arrowSprite.height - 43
                    + bobOffset + Terrain.cameraY);
            arrowSprite.draw(g, dg);
        }
        // Health shows during the turn, or after the worm has been hit (pendingDamage 0 or more)
        // while it is standing still.
        if (turnActive || ((pendingDamage >= 0) && (!moving))) {
            int textX = 7 + x - BitmapFont.measureWidth(String.valueOf(health)) / 2 + Terrain.cameraX;
            BitmapFont.drawText(dg, String.valueOf(health), textX, y + Terrain.cameraY - 25);
            labelSprite.setPosition(textX - 13, y + Terrain.cameraY - 24);
            labelSprite.draw(g, dg);
        }
    }
}
