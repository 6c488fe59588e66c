/*
 * Checks the game's rules one class at a time, on the test's own copies of the game classes. Each
 * test builds a round or a terrain directly, then steps the update methods by hand, so results are
 * exact and need no waiting. Rounds come from round, which flattens the terrain at GROUND_ROW and
 * puts the four worms at fixed columns. Shot and LineTracer keep their state in static fields such
 * as phase, targetFrame, hitX and hitY, which the tests read after each flight or trace.
 */
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the jobs, on the test's own copies of the game's classes (their record store and
 * display are those of the emulator that Phone starts).
 */
public class RulesTest
{
    /**
     * GROUND_ROW is the first ground row of the flat test terrain; SOIL has alpha nibble 15, so it
     * is opaque ground.
     */
    static final int GROUND_ROW = 70, SOIL = 0xF852;

    /**
     * Runs once for the class, so record store and display calls have an emulator behind them.
     */
    @BeforeClass
    public static void emulator()
    {
        Phone.start();
    }

    /** a round of the given mode on a flat terrain: ground from GROUND_ROW down */
    static GameScreen round( boolean playerVsPlayer )
    {
        GameScreen game = new GameScreen();
        // resetRound builds the teams and terrain for the mode; the pixels are then overwritten:
        // rows 0 to 69 transparent, rows from 70 down SOIL.
        game.resetRound( playerVsPlayer );
        for( int i = 0; i < game.terrain.pixels.length; i++ ) game.terrain.pixels[i] = (short) (i / Terrain.WIDTH < GROUND_ROW ? 0 : SOIL);
        for( int t = 0; t < 2; t++ )
        {
            // Team 0 gets x 190 and 170, team 1 gets x 30 and 10, so the teams stand 140 pixels
            // apart at their nearest.
            for( int w = 0; w < 2; w++ ) place( game.team[t].activeWorms[w], 190 - 20 * w - 160 * t );
        }
        return game;
    }

    /** a worm standing on the flat ground at x */
    static void place( Worm worm, int x )
    {
        worm.x = x;
        // Feet sit at y+11, so y = 70-11 = 59 puts them on the ground; landed lets the worm stand
        // without a first fall.
        worm.y = GROUND_ROW - 11;
        worm.landed = true;
    }

    static void fill( Terrain terrain, int x0, int x1, int y0 )
    {
        // Solid from row y0 to the bottom in columns x0 to x1-1, so a larger y0 makes a lower
        // floor.
        for( int x = x0; x < x1; x++ )
        {
            for( int y = y0; y < Terrain.HEIGHT; y++ ) terrain.pixels[y * Terrain.WIDTH + x] = (short) SOIL;
        }
    }

    static void flyUntilItHits()
    {
        // At most 500 updates; phase -1 means the shot has ended, and a shot that never hits fails
        // the assertion.
        for( int i = 0; i < 500 && Shot.phase != -1; i++ ) Shot.update();
        assertEquals( "the rocket's hit", -1, Shot.phase );
    }

    // -- RecordStorage

    @Test
    public void intsKeepTheirCheckByteAndComeBackFromTheRecordStore()
    {
        // A store of its own, apart from the game's Worms.7650.
        RecordStorage.storeName = "rules";
        RecordStorage.setInt( "Sound", -123456789 );
        RecordStorage.setInt( "vibration", 1 );
        RecordStorage.setInt( "vibration", 0 );
        // Keys match without regard to case, as "Sound" is read back as "sound"; the second
        // vibration write replaces the first instead of adding a key.
        assertEquals( -123456789, RecordStorage.getInt( "sound" ) );
        RecordStorage.save();
        RecordStorage.setInt( "other", 7 );
        RecordStorage.save();

        // Emptying the vectors before load proves the three values come from the store.
        RecordStorage.keys.removeAllElements();
        RecordStorage.values.removeAllElements();
        assertTrue( RecordStorage.load() );
        assertEquals( -123456789, RecordStorage.getInt( "sound" ) );
        assertEquals( 0, RecordStorage.getInt( "vibration" ) );
        assertEquals( 7, RecordStorage.getInt( "other" ) );
        assertEquals( 3, RecordStorage.keys.size() );

        // getBytes returns the record's own bytes; changing byte 4 breaks the check, and getInt
        // must then give 0.
        RecordStorage.getBytes( "other" )[4]++;
        assertEquals( "a record whose check byte fails", 0, RecordStorage.getInt( "other" ) );
    }

    // -- Resources and the languages

    @Test
    public void spritesAreSharedByNameUntilTheMemoryIsSet()
    {
        Sprite rip = Resources.loadSprite( "rip.kspr" );
        assertSame( rip, Resources.loadSprite( "rip.kspr" ) );
        // The mode is ignored and any call clears the cache, so the next load reads the file again
        // and returns a new Sprite.
        Resources.setSpriteMemory( 1 );
        assertNotSame( rip, Resources.loadSprite( "rip.kspr" ) );
    }

    @Test
    public void eachLanguageFileHoldsEveryStringInTheKeysOrder()
    {
        Phone phone = Phone.start();
        // The game loader's Language class on a fresh phone, so the language calls act on the
        // game's copy.
        Class<?> language = phone.type( "Language" );
        String[] keys = { "Start", "Options", "Instructions", "About", "Exit", "Player vs. Player", "Player vs. Phone", "Back", "Sound", "Vibration", "Red team won!", "Blue team won!" };
        // Each of the four language ids must load a non-empty string for every key, and the 12
        // keys must give 12 distinct strings.
        for( int id = 0; id < 4; id++ )
        {
            Phone.call( language, "setLanguage", id );
            Phone.call( language, "loadStrings" );
            java.util.Set<Object> strings = new java.util.HashSet<>();
            for( String key : keys )
            {
                Object string = Phone.call( language, "get", key );
                assertNotEquals( "", string );
                strings.add( string );
            }
            assertEquals( keys.length, strings.size() );
        }
    }

    // -- Terrain and LineTracer

    @Test
    public void generatedTerrainHasSkyOnTopPropsAndItsSurfaceRowsToTheRightEdge()
    {
        Terrain terrain = new GameScreen().terrain;
        terrain.generate( null );
        int props = 0;
        for( int x = 0; x < Terrain.WIDTH; x++ )
        {
            // The top row is sky in every column.
            assertEquals( 0, terrain.pixels[x] >> 12 & 0xF );
            int height = 0;
            while( height < Terrain.HEIGHT && (terrain.pixels[(Terrain.HEIGHT - 1 - height) * Terrain.WIDTH + x] >> 12 & 0xF) == 15 ) height++;
            assertEquals( "column " + x, height, terrain.getSurfaceRow( x ) );
            // Pixels of 0xF963 count as props, and at least one must exist.
            for( int y = 0; y < Terrain.HEIGHT; y++ ) if( terrain.pixels[y * Terrain.WIDTH + x] == (short) 0xF963 ) props++;
        }
        assertTrue( props > 0 );
        // A column solid to the top gives the full Terrain.HEIGHT.
        fill( terrain, 5, 6, 0 );
        assertEquals( "a column solid to the top", Terrain.HEIGHT, terrain.getSurfaceRow( 5 ) );
    }

    @Test
    public void isSolidOnGroundAndOnWormsButNotInTheSkyNorOutside()
    {
        GameScreen game = round( true );
        Terrain terrain = game.terrain;
        Worm worm = game.team[0].activeWorms[0];
        // The third argument makes worms count as solid and the fourth names a worm to leave out;
        // outside the width nothing is solid.
        assertTrue( terrain.isSolid( 100, GROUND_ROW, false, null ) );
        assertFalse( terrain.isSolid( 100, GROUND_ROW - 1, true, null ) );
        assertFalse( terrain.isSolid( -1, GROUND_ROW, false, null ) );
        assertFalse( terrain.isSolid( Terrain.WIDTH, GROUND_ROW, false, null ) );
        assertTrue( terrain.isSolid( worm.x, worm.y, true, null ) );
        assertFalse( terrain.isSolid( worm.x, worm.y, false, null ) );
        assertFalse( terrain.isSolid( worm.x, worm.y, true, worm ) );
    }

    @Test
    public void theTracerStopsAtTheFirstSolidPixel()
    {
        GameScreen game = round( true );
        // A vertical trace stops at (100, 70). The second line drops one row every two columns and
        // reaches row 70 at x = 100, with one pixel allowed for rounding. The third never goes
        // below row 30, so it hits nothing.
        assertTrue( LineTracer.trace( 100, 0, 100, 99, game.terrain, null ) );
        assertEquals( 100, LineTracer.hitX );
        assertEquals( GROUND_ROW, LineTracer.hitY );
        assertTrue( LineTracer.trace( 80, 60, 120, 80, game.terrain, null ) );
        assertEquals( GROUND_ROW, LineTracer.hitY );
        assertTrue( Math.abs( LineTracer.hitX - 100 ) <= 1 );
        assertFalse( LineTracer.trace( 0, 0, 200, 30, game.terrain, null ) );
    }

    // -- Shot

    @Test
    public void theRocketsFirstFrameMatchesItsFlightInAllFourQuadrants()
    {
        GameScreen game = round( true );
        for( int angle = 30; angle < 360; angle += 90 )
        {
            // Angles 30, 120, 210 and 300, one per quadrant: the frame shown at launch must be
            // within one of the frame the first update aims for.
            Shot.launch( game, game.terrain, game.team[0].activeWorms[0], 1, 105, 50, 0, 40, angle, true );
            int first = Shot.shotSprite.getFrame();
            Shot.update();
            assertTrue( "angle " + angle, Math.abs( Shot.targetFrame - first ) <= 1 );
        }
        // Launched 200 rows above the top at 89 degrees; after 80 updates it must show the falling
        // frame (270+270)%360/20 = 9.
        Shot.launch( game, game.terrain, game.team[0].activeWorms[0], 1, 105, -200, 0, 22, 89, true );
        for( int i = 0; i < 80; i++ ) Shot.update();
        assertEquals( "falling", (270 + 270) % 360 / 20, Shot.shotSprite.getFrame() );
    }

    @Test
    public void anExplosionCutsItsCraterAndHurtsTheWormsWithin25Pixels()
    {
        GameScreen game = round( true );
        Worm near = game.team[0].activeWorms[0], nearer = game.team[1].activeWorms[0], far = game.team[1].activeWorms[1];
        // Worms 8, 15 and 26 pixels right of x 100, where the rocket lands.
        place( nearer, 108 );
        place( near, 115 );
        place( far, 126 );
        // Straight down at 270 from (100, 0) onto the ground at (100, 70).
        Shot.launch( game, game.terrain, game.team[0].activeWorms[1], 0, 100, 0, 0, 22, 270, true );
        flyUntilItHits();
        assertEquals( 100, LineTracer.hitX );
        assertEquals( GROUND_ROW, LineTracer.hitY );
        assertEquals( 0, game.terrain.pixels[GROUND_ROW * Terrain.WIDTH + 100] >> 12 & 0xF );
        // The crater clears (100, 70) but must not reach (130, 70), 30 pixels away.
        assertEquals( (short) SOIL, game.terrain.pixels[GROUND_ROW * Terrain.WIDTH + 130] );
        // Damage must grow as the distance shrinks; the worm 26 pixels away keeps pendingDamage
        // -1.
        assertTrue( nearer.pendingDamage > near.pendingDamage );
        assertTrue( near.pendingDamage > 0 );
        assertEquals( -1, far.pendingDamage );
    }

    // -- Worm

    @Test
    public void aWormWalksClimbsSmallStepsStopsAtWallsAndFollowsDrops()
    {
        GameScreen game = round( true );
        Worm worm = game.team[0].activeWorms[0];
        place( worm, 100 );
        worm.beginTurn();
        // A step 5 rows high over x 103 to 109, then a wall 12 rows high from x 110.
        fill( game.terrain, 103, 110, GROUND_ROW - 5 );
        fill( game.terrain, 110, 120, GROUND_ROW - 12 );
        worm.keyPressed( '6' );
        for( int i = 0; i < 20; i++ ) worm.update();
        // Walking right climbs the step, feet on row 65 so y = 70-5-11 = 54, and stops at 109
        // against the wall.
        assertEquals( "climbed", GROUND_ROW - 5 - 11, worm.y );
        assertEquals( "stopped by the wall", 109, worm.x );
        assertTrue( worm.blocked );

        worm.keyPressed( '4' );
        // Seven updates to the left move one column each, 109 to 102, and the worm steps back down
        // to y 59.
        for( int i = 0; i < 7; i++ ) worm.update();
        assertEquals( "stepped down", GROUND_ROW - 11, worm.y );
        assertEquals( 102, worm.x );
    }

    @Test
    public void aWormFallsWhenTheGroundIsGoneAndDiesInTheWater()
    {
        GameScreen game = round( true );
        Worm worm = game.team[0].activeWorms[0];
        place( worm, 100 );
        worm.beginTurn();
        // A 15-row hole over x 90 to 109, with ground again from row 85.
        fill( game.terrain, 90, 110, GROUND_ROW + 15 );
        for( int x = 90; x < 110; x++ )
        {
            for( int y = GROUND_ROW; y < GROUND_ROW + 15; y++ ) game.terrain.pixels[y * Terrain.WIDTH + x] = Terrain.holeColor;
        }
        // One update must start the fall; ten more must land it with feet on row 85, y = 85-11 =
        // 74.
        worm.update();
        assertTrue( worm.moving );
        for( int i = 0; i < 10; i++ ) worm.update();
        assertEquals( "landed on the lower ground", GROUND_ROW + 15 - 11, worm.y );
        assertFalse( worm.isDead() );

        // Off the left edge it must fall into the water within 40 updates, and its death must end
        // the turn.
        worm.x = -1;
        for( int i = 0; i < 40; i++ ) worm.update();
        assertTrue( worm.isDead() );
        assertEquals( 0, worm.getHealth() );
        assertTrue( "the turn ends", game.ending );
    }

    @Test
    public void theAimStaysOnTheSideTheWormFaces()
    {
        GameScreen game = round( true );
        Worm worm = game.team[0].activeWorms[0];
        worm.beginTurn();
        // Each case: facing key, aim key, then the lowest and highest angle the aim may end at
        // after 60 updates. An angle below 90 or above 270 counts as right, so the aim stops at 89
        // or 271 facing right and at 91 or 268 to 269 facing left.
        int[][] cases = { { '4', '2', 91, 91 }, { '4', '8', 268, 269 }, { '6', '2', 89, 89 }, { '6', '8', 271, 271 } };
        for( int[] c : cases )
        {
            worm.keyPressed( c[0] );
            worm.keyReleased( c[0] );
            worm.keyPressed( c[1] );
            for( int i = 0; i < 60; i++ )
            {
                worm.update();
                boolean right = worm.angle < 90 || worm.angle > 270;
                assertEquals( "facing " + (char) c[0] + ", angle " + worm.angle, c[0] == '6', right );
            }
            assertTrue( "aim " + (char) c[1] + " ends at " + worm.angle, worm.angle >= c[2] && worm.angle <= c[3] );
            worm.keyReleased( c[1] );
        }

        // The phone's worm, aiming by itself in state 4, may cross the vertical but must stay
        // within 0 to 359.
        CpuWorm cpu = (CpuWorm) round( false ).team[0].activeWorms[0];
        cpu.beginTurn();
        cpu.state = 4;
        cpu.aiming = true;
        for( int i = 0; i < 100; i++ )
        {
            cpu.update();
            assertTrue( "free aim at " + cpu.angle, cpu.angle >= 0 && cpu.angle < 360 );
        }
    }

    @Test
    public void aFullChargeFiresByItself()
    {
        GameScreen game = round( true );
        Worm worm = game.team[0].activeWorms[0];
        worm.beginTurn();
        worm.keyPressed( '2' );
        worm.keyReleased( '2' );
        worm.keyPressed( '5' );
        assertEquals( 6, worm.state );
        // Backdating chargeStart by a second must make the charge full, so one update fires it.
        worm.chargeStart -= 1000;
        worm.update();
        assertTrue( worm.fired );
        assertTrue( Shot.isActive() );
    }

    // -- CpuWorm

    @Test
    public void thePhoneFindsThePowerThatHitsWithTrajectory() throws Exception
    {
        GameScreen game = round( false );
        // No wind, so only angle and power decide the flight.
        game.wind = 0;
        CpuWorm cpu = (CpuWorm) game.team[0].activeWorms[0];
        cpu.targetAngle = 135;
        // searchBestPower is private and runs by reflection; it sets bestPower for targetAngle
        // 135, on the left-facing side, toward team 1 at x 30 and 10.
        Method search = CpuWorm.class.getDeclaredMethod( "searchBestPower" );
        search.setAccessible( true );
        search.invoke( cpu );
        // The rocket goes from the phone's worm with bestPower / 2 as its power, and must land
        // within 25 pixels of team 1's first worm.
        Shot.launch( game, game.terrain, cpu, 0, cpu.x, cpu.y, game.wind, cpu.bestPower / 2, cpu.targetAngle, true );
        flyUntilItHits();
        Worm enemy = game.team[1].activeWorms[0];
        int dx = LineTracer.hitX - enemy.x, dy = LineTracer.hitY - enemy.y;
        assertTrue( "hit " + LineTracer.hitX + "," + LineTracer.hitY, dx * dx + dy * dy < 25 * 25 );
    }

    // -- GameScreen's pause

    @Test
    public void thePauseStopsTheClockAndTheKeysAndItsLeftIconQuits()
    {
        GameScreen game = round( true );
        Worm worm = game.team[game.activeTeam].currentWorm();
        game.running = true;
        game.keyPressed( Phone.RIGHT_SOFT );
        long paused = Worms.elapsedTime();
        // Paused, key 4 must not start the walk.
        game.keyPressed( '4' );
        assertNotEquals( 2, worm.state );
        Phone.sleep( 300 );
        // RIGHT then 5 must leave the pause, and the clock must have moved under 100 ms across the
        // 300 ms sleep.
        game.keyPressed( Phone.RIGHT );
        game.keyPressed( '5' );
        assertFalse( game.paused );
        assertTrue( Worms.elapsedTime() - paused < 100 );

        game.keyPressed( Phone.RIGHT_SOFT );
        game.keyPressed( Phone.LEFT );
        // Moving between the icons must not quit; only the left soft key ends the round.
        game.keyPressed( Phone.RIGHT );
        game.keyPressed( Phone.LEFT );
        assertTrue( game.running );
        game.keyPressed( Phone.LEFT_SOFT );
        assertFalse( game.running );
        // result must be 1 when the player's worm is red and 0 otherwise.
        assertEquals( worm.red ? 1 : 0, GameScreen.result );
    }
}
