/*
 * Drives the whole MIDlet end to end. Each test starts it in the emulator through Phone and moves
 * through the splashes, lists and commands as a user would. It then reads or sets the running
 * game's fields by name, because the game's classes come from the MIDlet's own class loader. The
 * game runs on its own thread, so checks on changing state go through Phone.waitFor, which polls
 * every 20 ms for up to 15 s. The helpers below turn reflected fields into teams, worms and screen
 * pixels, and Phone.printed tells whether the game logged a sound or a vibration.
 */
import java.lang.reflect.Array;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/JOBS.md, on the game as MicroEmulator runs it. */
public class JobsTest
{
    /**
     * Item texts of the Start list exactly as the English list shows them; choose and play match
     * them with equals, so a changed label makes the lookup time out.
     */
    static final String PVP = "Player vs. Player", PVPHONE = "Player vs. Phone";

    /**
     * Array.get reads the reflected team array whatever its element class, which belongs to the
     * game's loader and cannot be named in a cast here.
     */
    static Object team( Object game, int index )
    {
        return Array.get( Phone.get( game, "team" ), index );
    }

    /**
     * The worm whose turn it is: activeTeam picks the team, and that team's currentWorm method
     * picks the worm.
     */
    static Object worm( Object game )
    {
        return Phone.call( team( game, (Integer) Phone.get( game, "activeTeam" ) ), "currentWorm" );
    }

    /**
     * Reads the activeWorms slot directly, so it returns the worm even when it is dead; the tests
     * use slots 0 and 1.
     */
    static Object worm( Object game, int team, int index )
    {
        return Array.get( Phone.get( team( game, team ), "activeWorms" ), index );
    }

    /**
     * Phone.screen returns 128 by 128 ARGB pixels row by row, so the centre (64, 64) is index
     * 64*128+64 = 8256.
     */
    static int at( int[] screen, int x, int y )
    {
        return screen[y * 128 + x];
    }

    /**
     * Counts exact 32-bit matches, so the colour must carry the 0xFF alpha that getRGB gives
     * opaque pixels.
     */
    static int count( int[] screen, int color )
    {
        int n = 0;
        for( int pixel : screen ) if( pixel == color ) n++;
        return n;
    }

    /**
     * The top nibble of an ARGB4444 pixel is its alpha, and 0 marks a transparent pixel. The short
     * is sign-extended before the shift, which is why the mask is needed: 0xF852 is -1966, shifts
     * to -1, and the mask leaves 15, so it is not a hole.
     */
    static int holes( short[] pixels )
    {
        int n = 0;
        for( short pixel : pixels ) if( (pixel >> 12 & 0xF) == 0 ) n++;
        return n;
    }

    /**
     * Joins the items' texts with no separator; every item must be a StringItem or the cast
     * throws.
     */
    static String text( Form form )
    {
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < form.size(); i++ ) text.append( ((StringItem) form.get( i )).getText() );
        return text.toString();
    }

    /**
     * The intro canvas is recognised by its class name and each splash by the colour of its centre
     * pixel: the first at once, then thqsplash.kspr and splash.kspr, each within waitFor's 15 s.
     */
    @Test
    public void startShowsTheThreeSplashesSavesTheDefaultsAndAKeySkipsTheLast() throws Exception
    {
        Phone phone = Phone.start();
        Phone.waitFor( "the intro", () -> "IntroCanvas".equals( Phone.name( phone.current() ) ) );
        Object intro = phone.current();
        assertEquals( 0xFF00AA00, at( Phone.screen( intro ), 64, 64 ) );
        Phone.waitFor( "thqsplash.kspr", () -> at( Phone.screen( intro ), 64, 64 ) == 0xFF0000AA );
        Phone.waitFor( "splash.kspr", () -> at( Phone.screen( intro ), 64, 64 ) == 0xFFAA6600 );
        Phone.waitFor( "the intro sound", () -> Phone.printed( "sound:" ) );

        // Opening with false throws when the store is missing, so this also checks that the
        // defaults were written. Records alternate a setting's name and its value, and the fourth
        // byte of each value must be 1.
        RecordStore store = RecordStore.openRecordStore( "Worms.7650", false );
        assertEquals( "worms.setup.sound", new String( store.getRecord( 1 ) ) );
        assertEquals( 1, store.getRecord( 2 )[3] );
        assertEquals( "worms.setup.vibration", new String( store.getRecord( 3 ) ) );
        assertEquals( 1, store.getRecord( 4 )[3] );
        store.closeRecordStore();

        // The clock starts before the key, so the 3 s limit covers the key's handling and the
        // language list's appearance.
        long shown = System.currentTimeMillis();
        phone.key( '0' );
        phone.showing( "Language" );
        assertTrue( System.currentTimeMillis() - shown < 3000 );
    }

    @Test
    public void aLanguageChosenShowsTheMainMenuInIt()
    {
        Phone phone = Phone.start().skipIntro();
        // The languages in the order the list offers them; choosing Deutsch must relabel all five
        // main menu entries.
        assertArrayEquals( new String[] { "English", "\u0420\u0443\u0441\u0441\u043A\u0438\u0439", "Espanol", "Deutsch" }, Phone.items( (List) phone.current() ) );
        phone.choose( "Deutsch" );
        assertArrayEquals( new String[] { "Start", "Optionen", "Anleitung", "Info", "Beenden" }, Phone.items( (List) phone.showing( "Worms" ) ) );
    }

    @Test
    public void theMainMenuOffersItsFiveChoices()
    {
        Phone phone = Phone.start().skipIntro();
        phone.choose( "English" );
        assertArrayEquals( new String[] { "Start", "Options", "Instructions", "About", "Exit" }, Phone.items( (List) phone.showing( "Worms" ) ) );
    }

    @Test
    public void optionsAreStoredAndReadBackAndSilenceTheGame()
    {
        Phone phone = Phone.start().skipIntro();
        phone.choose( "English" );
        phone.choose( "Options" );
        List options = (List) phone.showing( "Options" );
        // Both boxes start checked; clearing them and leaving with Back must store them.
        assertTrue( options.isSelected( 0 ) && options.isSelected( 1 ) );
        options.setSelectedFlags( new boolean[] { false, false } );
        phone.back();
        phone.showing( "Worms" );

        // restart keeps the record store, unlike start, so the new MIDlet must read back the two
        // cleared options.
        Phone next = phone.restart();
        Object game = next.play( PVP );
        // No "sound:" line as the round starts shows the sound option took effect.
        assertFalse( Phone.printed( "sound:" ) );
        Object worm = worm( game );
        // x -1 is left of the terrain, where nothing is solid, so the worm falls into the water
        // and dies; with vibration off, that death must print no "vibra:" line.
        Phone.set( worm, "x", -1 );
        Phone.waitFor( "the worm in the water", () -> (Boolean) Phone.call( worm, "isDead" ) );
        assertFalse( Phone.printed( "vibra:" ) );
        // quit ends on the result form and Back returns to the menu, where the Options list must
        // still show both boxes cleared.
        next.quit();
        next.back();
        next.choose( "Options" );
        options = (List) next.showing( "Options" );
        assertFalse( options.isSelected( 0 ) || options.isSelected( 1 ) );
    }

    @Test
    public void instructionsAndAboutShowTheLanguagesTextAndBackReturns()
    {
        Phone phone = Phone.start().skipIntro();
        phone.choose( "Espanol" );
        phone.choose( "Instrucciones" );
        // Both screens must take the chosen language, and Back from each must bring back the Worms
        // menu.
        assertTrue( text( (Form) phone.showing( "Instrucciones" ) ).startsWith( "Estas al mando de un peloton" ) );
        phone.back();
        phone.choose( "Acerca de" );
        assertTrue( text( (Form) phone.showing( "Acerca de" ) ).contains( "Desarrollado por Nordbyte" ) );
        phone.back();
        phone.showing( "Worms" );
    }

    @Test
    public void exitEndsTheMidlet()
    {
        Phone phone = Phone.start().skipIntro();
        phone.choose( "English" );
        phone.choose( "Exit" );
        // Exiting must clear the static instance field of the game's Worms class and leave the
        // emulator on a MIDlet other than this one.
        Phone.waitFor( "the end", () -> Phone.get( phone.type( "Worms" ), "instance" ) == null );
        assertNotEquals( phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet() );
    }

    @Test
    public void startOffersTheTwoModesAndBackAndStartsARound()
    {
        Phone phone = Phone.start().skipIntro();
        phone.choose( "English" );
        phone.choose( "Start" );
        assertArrayEquals( new String[] { PVP, PVPHONE }, Phone.items( (List) phone.showing( "Start" ) ) );
        // Back from the mode list must return to the menu before Start is chosen again.
        phone.back();
        phone.choose( "Start" );
        phone.choose( PVPHONE );
        Phone.waitFor( "the round", () -> "GameScreen".equals( Phone.name( phone.current() ) ) );
        Object game = phone.current();
        // Against the phone, team 0's first worm must be a CpuWorm and team 1's a plain Worm; the
        // class names carry no package.
        assertEquals( "CpuWorm", Phone.name( worm( game, 0, 0 ) ) );
        assertEquals( "Worm", Phone.name( worm( game, 1, 0 ) ) );
    }

    @Test
    public void aRoundShowsTerrainWormsOnTheSurfaceAndTheHud()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        // play returns only once the game has painted and all four worms are alive, and the round
        // must then be running unpaused.
        assertFalse( "paused", (Boolean) Phone.get( game, "paused" ) );
        Object terrain = Phone.get( game, "terrain" );
        for( int t = 0; t < 2; t++ )
        {
            for( int w = 0; w < 2; w++ )
            {
                Object worm = worm( game, t, w );
                int x = (Integer) Phone.get( worm, "x" ), y = (Integer) Phone.get( worm, "y" );
                // A worm's feet lie 11 rows below its y: the pixel at y+11 must be solid ground
                // and the one at y+10 free, with worms not counted as solid.
                assertTrue( (Boolean) Phone.call( terrain, "isSolid", x, y + 11, false, null ) );
                assertFalse( (Boolean) Phone.call( terrain, "isSolid", x, y + 10, false, null ) );
            }
        }
        int wind = (Integer) Phone.get( game, "wind" );
        // The wind lies in [-256, 256).
        assertTrue( wind >= -256 && wind < 256 );

        int[] screen = Phone.screen( game );
        // Colour counts on one painted frame; 1000 sky pixels is a loose bound on the 16384-pixel
        // screen.
        assertTrue( "sky", count( screen, 0xFF5DBFE3 ) > 1000 );
        assertTrue( "terrain", count( screen, 0xFF885522 ) + count( screen, 0xFFCC5511 ) > 0 ); // it may lie low, behind the water
        assertTrue( "water", count( screen, 0xFF2266CC ) > 100 );
        assertEquals( "health", 0xFFFFFFFF, at( screen, 5, 7 ) );
        assertTrue( "countdown", count( screen, 0xFFFFFF00 ) > 20 );
        // The turn clock reads 26 to 30 when first read and must then go down.
        int force = (Integer) Phone.get( game, "timeLeft" );
        assertTrue( force > 25 && force <= 30 );
        Phone.waitFor( "the countdown", () -> (Integer) Phone.get( game, "timeLeft" ) < force );
        // The icon counts only once all 16*16 = 256 of its pixels show.
        Phone.waitFor( "the player icon", () -> count( Phone.screen( game ), 0xFF00FFFF ) == 16 * 16 );
        // Only the first cloud's x is watched; any change shows that the clouds move.
        int clouds = ((int[]) Phone.get( game, "cloudsX" ))[0];
        Phone.waitFor( "the clouds", () -> ((int[]) Phone.get( game, "cloudsX" ))[0] != clouds );
    }

    @Test
    public void keysWalkAimChargeAndFire()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        Object worm = worm( game );
        // The worm may still be settling as the round starts, so keys are sent only once it
        // stands.
        Phone.waitFor( "the worm on the ground", () -> !(Boolean) Phone.get( worm, "moving" ) );
        // Index of the ground pixel under the worm's feet, at 210 pixels a row: for x = 100 and y
        // = 50 it is 61*210+100 = 12910.
        int x = (Integer) Phone.get( worm, "x" ), feet = ((Integer) Phone.get( worm, "y" ) + 11) * 210 + x;
        short[] pixels = (short[]) Phone.get( game, "terrain.pixels" );
        // Copies that ground pixel into the ten columns left of the feet on every row from the
        // feet down, so the step to the left lands on ground.
        for( int row = feet; row < pixels.length; row += 210 ) Arrays.fill( pixels, row - 10, row, pixels[feet] ); // no pit to the left
        phone.press( '4' );
        assertEquals( 2, Phone.get( worm, "state" ) );
        // Either the worm moves left or it reports being blocked; the test accepts both.
        Phone.waitFor( "a step", () -> (Integer) Phone.get( worm, "x" ) < x || (Boolean) Phone.get( worm, "blocked" ) );
        phone.release( '4' );
        // Walking left must leave it facing 0.
        assertEquals( 0, Phone.get( worm, "facing" ) );
        Phone.waitFor( "the worm on the ground", () -> !(Boolean) Phone.get( worm, "moving" ) );
        int angle = (Integer) Phone.get( worm, "angle" );
        phone.press( '2' );
        // Holding 2 must lower the angle.
        Phone.waitFor( "the aim", () -> (Integer) Phone.get( worm, "angle" ) < angle );
        phone.release( '2' );
        // Pressing 5 must put the worm in state 6; releasing it after 200 ms fires, and the game
        // loader's Shot class must then report a shot active.
        phone.press( '5' );
        assertEquals( 6, Phone.get( worm, "state" ) );
        Phone.sleep( 200 );
        phone.release( '5' );
        assertTrue( (Boolean) Phone.get( worm, "fired" ) );
        assertTrue( (Boolean) Phone.call( phone.type( "Shot" ), "isActive" ) );
    }

    @Test
    public void theShotExplodesCutsACraterAndHurtsTheWormsNearby()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        Object worm = worm( game );
        Phone.waitFor( "the worm on the ground", () -> !(Boolean) Phone.get( worm, "moving" ) );
        // Sets state 4 directly and aims one degree off 270 on the worm's own side, 269 for facing
        // 0 and 271 for facing 1, so the rocket lands close under the worm.
        Phone.set( worm, "state", 4 );
        Phone.set( worm, "angle", 269 + 2 * (Integer) Phone.get( worm, "facing" ) );
        short[] pixels = (short[]) Phone.get( game, "terrain.pixels" );
        // Transparent pixels before the shot; the later count reads the same array and must find
        // over 100 more.
        int holes = holes( pixels );
        phone.press( '5' );
        phone.release( '5' );
        Class<?> shot = phone.type( "Shot" );
        // explodeTime is a static field of the game's Shot and stays -1 until the shot explodes.
        Phone.waitFor( "the explosion", () -> (Long) Phone.get( shot, "explodeTime" ) != -1 );
        Phone.waitFor( "its animation", () -> count( Phone.screen( game ), 0xFFFF8800 ) > 0 );
        assertTrue( holes( pixels ) > holes + 100 );
        assertTrue( Phone.printed( "vibra:" ) );
        // Health falls some time after the explosion, so the check waits.
        Phone.waitFor( "the damage", () -> (Integer) Phone.call( worm, "getHealth" ) < 100 );
    }

    @Test
    public void aWormFallsIntoTheWaterAndAWormWithoutHealthLeavesItsGrave()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        Object worm = worm( game );
        // At 210 pixels a row, x 210 is the first column past the right edge, where nothing is
        // solid, so the worm falls into the water.
        Phone.set( worm, "x", 210 );
        Phone.waitFor( "the worm in the water", () -> (Boolean) Phone.call( worm, "isDead" ) );
        assertEquals( 0, Phone.call( worm, "getHealth" ) );

        // A worm of the team not playing: health 1 with 5 pending damage must kill it once the
        // damage is applied.
        Object other = worm( game, 1 - (Integer) Phone.get( game, "activeTeam" ), 0 );
        int x = (Integer) Phone.get( other, "x" ), y = (Integer) Phone.get( other, "y" );
        Phone.set( other, "health", 1 );
        Phone.set( other, "pendingDamage", 5 );
        Phone.waitFor( "the other's death", () -> (Boolean) Phone.call( other, "isDead" ) );
        short[] pixels = (short[]) Phone.get( game, "terrain.pixels" );
        // The opaque pixel 0xF888 must appear 8 rows below where that worm stood.
        assertEquals( (short) 0xF888, pixels[(y + 8) * 210 + x] );
    }

    @Test
    public void theTurnPassesToTheOtherTeamsNextLivingWorm()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        int first = (Integer) Phone.get( game, "activeTeam" );
        Object other = team( game, 1 - first );
        // The worm after the other team's active one, wrapping from slot 1 to 0; it is set to
        // state 8, and the turn must go to the other worm instead.
        Object next = worm( game, 1 - first, ((Integer) Phone.get( other, "activeIndex" ) + 1) % 2 );
        Phone.set( next, "state", 8 );
        // turnStartTime is static on Worm; moving it 30000 ms into the past must end the running
        // turn.
        Phone.set( phone.type( "Worm" ), "turnStartTime", (Long) Phone.call( phone.type( "Worms" ), "elapsedTime" ) - 30000 );
        Phone.waitFor( "the other team's turn", () -> (Integer) Phone.get( game, "activeTeam" ) != first );
        Object worm = worm( game );
        assertNotEquals( next, worm );
        // The worm now playing must have begun its turn.
        assertTrue( (Boolean) Phone.get( worm, "turnStarted" ) );
    }

    @Test
    public void thePhonesWormFiresByItself()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVPHONE );
        // Team 0 is the phone's; if the player's team starts, endTurn(false) passes the turn over.
        if( (Integer) Phone.get( game, "activeTeam" ) != 0 )
        {
            Phone.call( game, "endTurn", false );
            Phone.waitFor( "the phone's turn", () -> (Integer) Phone.get( game, "activeTeam" ) == 0 );
        }
        Object worm = worm( game );
        // No key is sent: the phone's worm must fire alone within waitFor's 15 s.
        Phone.waitFor( "the phone's shot", () -> (Boolean) Phone.get( worm, "fired" ) );
    }

    @Test
    public void pauseResumesAndQuits()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        assertTrue( count( Phone.screen( game ), 0xFF5DBFE3 ) > 1000 );
        // The right soft key toggles the pause; paused, the frame must show no sky colour and must
        // draw the banner and icons.
        phone.key( Phone.RIGHT_SOFT );
        assertTrue( (Boolean) Phone.get( game, "paused" ) );
        int[] screen = Phone.screen( game );
        assertEquals( "dark", 0, count( screen, 0xFF5DBFE3 ) );
        assertTrue( "banner and icons", count( screen, 0xFF880088 ) > 0 && count( screen, 0xFFFF00FF ) > 0 );
        phone.key( Phone.RIGHT_SOFT );
        assertFalse( (Boolean) Phone.get( game, "paused" ) );

        Object worm = worm( game );
        Phone.waitFor( "the worm on the ground", () -> !(Boolean) Phone.get( worm, "moving" ) );
        // Key 2, the pause, then 5: 5 must resume the game without also reaching the worm as a
        // fire key.
        phone.key( '2' );
        phone.key( Phone.RIGHT_SOFT );
        phone.key( '5' );
        assertFalse( (Boolean) Phone.get( game, "paused" ) );
        assertFalse( "the resuming key fired", (Boolean) Phone.get( worm, "fired" ) );

        // Showing another screen must pause the game and clear wasShown; showing the game again
        // sets wasShown but must leave it paused.
        Display.getDisplay( phone.midlet ).setCurrent( new Form( "call" ) );
        Phone.waitFor( "the pause when hidden", () -> (Boolean) Phone.get( game, "paused" ) && !(Boolean) Phone.get( game, "wasShown" ) );
        Display.getDisplay( phone.midlet ).setCurrent( (Displayable) game );
        Phone.waitFor( "the game shown", () -> (Boolean) Phone.get( game, "wasShown" ) );
        Display.getDisplay( phone.midlet ).setCurrent( new Form( "call" ) );
        Phone.waitFor( "the game hidden", () -> !(Boolean) Phone.get( game, "wasShown" ) );
        assertTrue( "hidden while paused", (Boolean) Phone.get( game, "paused" ) );
        Display.getDisplay( phone.midlet ).setCurrent( (Displayable) game );
        // LEFT, then the left soft key, picks the pause menu's left entry, which must stop the
        // round and show the result form.
        phone.key( Phone.LEFT );
        phone.key( Phone.LEFT_SOFT );
        assertFalse( (Boolean) Phone.get( game, "running" ) );
        Phone.waitFor( "the result", () -> phone.current() instanceof Form );
    }

    @Test
    public void aTeamWipedOutEndsTheRoundWithItsResultAndStartPlaysAgain()
    {
        Phone phone = Phone.start();
        Object game = phone.play( PVP );
        // Cleared so the "sound:" check below only sees sounds from the round's end.
        Phone.printed.setLength( 0 );
        // Both team 1 worms go off the left edge, leaving team 0, and the result must read "Red
        // team won!".
        Phone.set( worm( game, 1, 0 ), "x", -1 );
        Phone.set( worm( game, 1, 1 ), "x", -1 );
        Phone.waitFor( "the result", () -> phone.current() instanceof Form );
        assertEquals( "Red team won!", text( (Form) phone.current() ) );
        assertTrue( Phone.printed( "sound:" ) );
        // Start again must reuse the same GameScreen, running once more.
        phone.back();
        phone.choose( "Start" );
        phone.choose( PVP );
        Phone.waitFor( "the next round", () -> (Boolean) Phone.get( game, "running" ) && phone.current() == game );
    }
}
