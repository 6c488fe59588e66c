import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import static org.junit.Assert.fail;

/**
 * The game as its users start it: the MIDlet Worms in MicroEmulator's Headless runner, loaded by its own
 * class loader, driven by its screens, commands and keys. Its classes are not the test's copies: they are
 * reached by reflection, by name.
 */
public class Phone
{
    /**
     * Key codes the game gets for the soft keys and for left and right.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4;

    /** what the game's thread printed (the stand-ins print a line when they vibrate or play a sound) */
    public static final StringBuffer printed = new StringBuffer();
    /**
     * Set on the test's thread and read by the log appender on any thread.
     */
    private static volatile Thread game;

    static
    {
        Logger.removeAllAppenders();
        Logger.addAppender( e -> {
            // Only the game thread's lines count, so output from the test or the emulator never
            // matches.
            if( Thread.currentThread() == game ) printed.append( e.getMessage() ).append( '\n' );
            // Stack traces are printed whichever thread logged them.
            if( e.getThrowable() != null ) e.getThrowable().printStackTrace();
        } );
    }

    public final MIDlet midlet;

    private Phone()
    {
        midlet = MIDletBridge.getCurrentMIDlet();
        // Each phone starts with an empty log.
        printed.setLength( 0 );
        game = (Thread) get( midlet, "thread" );
    }

    /** a new phone, with an empty record store */
    public static Phone start()
    {
        // Headless runs the MIDlet class Worms from target/classes and leaves it as the current
        // MIDlet.
        Headless.main( new String[] { "--appclasspath", "target/classes", "Worms" } );
        return new Phone();
    }

    /** the MIDlet started again on this phone, with its record store */
    public Phone restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet( true );
        return new Phone();
    }

    public static boolean printed( String text )
    {
        return printed.indexOf( text ) >= 0;
    }

    // -- screens, commands and keys

    public Displayable current()
    {
        return Display.getDisplay( midlet ).getCurrent();
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
    }

    public void press( int key )
    {
        display().keyPressed( key );
        // Waits until the display has handled the key, so its effect can be checked right away.
        handled();
    }

    public void release( int key )
    {
        display().keyReleased( key );
        handled();
    }

    /** waits until the display has handled the events posted so far */
    private void handled()
    {
        CountDownLatch latch = new CountDownLatch( 1 );
        // callSerially runs after the events already queued, so the latch opens only once they
        // have been handled.
        Display.getDisplay( midlet ).callSerially( latch::countDown );
        waitFor( "the display's events", () -> latch.getCount() == 0 );
    }

    public void key( int key )
    {
        press( key );
        release( key );
    }

    /** selects the item of the current implicit list, once the list shows */
    public void choose( String item )
    {
        // Screens change asynchronously, so this waits until the list shows with that item.
        waitFor( item, () -> current() instanceof List && index( (List) current(), item ) >= 0 );
        List list = (List) current();
        list.setSelectedIndex( index( list, item ), true );
        // An implicit list reports a selection as SELECT_COMMAND.
        display().commandAction( List.SELECT_COMMAND, list );
    }

    private static int index( List list, String item )
    {
        for( int i = 0; i < list.size(); i++ )
        {
            if( list.getString( i ).equals( item ) ) return i;
        }
        return -1;
    }

    /** the current screen's Back command */
    public void back()
    {
        // The first BACK command found is used. The test fails if there is none.
        Vector commands = (Vector) call( current(), "getCommands" );
        for( int i = 0; i < commands.size(); i++ )
        {
            Command command = (Command) commands.elementAt( i );
            if( command.getCommandType() == Command.BACK )
            {
                display().commandAction( command, current() );
                return;
            }
        }
        fail( "no Back command" );
    }

    /** the screen of that title, once it shows */
    public Displayable showing( String title )
    {
        waitFor( title, () -> title.equals( title() ) );
        return current();
    }

    public String title()
    {
        return current() == null ? null : current().getTitle();
    }

    public static String[] items( List list )
    {
        String[] items = new String[list.size()];
        for( int i = 0; i < items.length; i++ ) items[i] = list.getString( i );
        return items;
    }

    /** skips the intro on its last splash: the language list */
    public Phone skipIntro()
    {
        // Splash index 2 is the last of the three, which the key skips.
        waitFor( "the last splash", () -> "IntroCanvas".equals( name( current() ) ) && (Integer) get( current(), "index" ) == 2 );
        key( '0' );
        showing( "Language" );
        return this;
    }

    /**
     * English, Start and a play mode: the round's GameScreen, running. A round whose terrain drops a worm into
     * the water as it starts is quit from the pause menu and started again, as the tests need all four worms.
     */
    public Object play( String mode )
    {
        skipIntro().choose( "English" );
        // Loops until a round starts with all four worms alive.
        while( true )
        {
            choose( "Start" );
            choose( mode );
            waitFor( "the round", () -> "GameScreen".equals( name( current() ) ) && (Boolean) get( current(), "painted" ) );
            Object game = current();
            boolean dead = false;
            for( Object team : (Object[]) get( game, "team" ) )
                for( Object worm : (Object[]) get( team, "activeWorms" ) ) dead |= (Boolean) call( worm, "isDead" );
            if( !dead ) return game;
            // The result form's Back returns to the main menu. The log is cleared so the dropped
            // round's output does not count.
            quit();
            back();
            printed.setLength( 0 );
        }
    }

    /** the pause menu's quit, selected with 5: the round's result form */
    public void quit()
    {
        // RIGHT_SOFT opens the pause menu, LEFT selects the quit icon, and 5 confirms.
        key( RIGHT_SOFT );
        key( LEFT );
        key( '5' );
        waitFor( "the result", () -> current() instanceof Form );
    }

    public static String name( Object o )
    {
        return o == null ? null : o.getClass().getName();
    }

    /** the canvas as it draws itself on a 128x128 screen */
    public static int[] screen( Object canvas )
    {
        Image image = Image.createImage( 128, 128 );
        // Paints straight into a 128x128 image, not through the display.
        call( canvas, "paint", image.getGraphics() );
        int[] rgb = new int[128 * 128];
        image.getRGB( rgb, 0, 128, 0, 0, 128, 128 );
        return rgb;
    }

    public static void waitFor( String what, BooleanSupplier condition )
    {
        // Polls every 20 ms and gives up after 15 seconds. fail throws, which ends the wait.
        long end = System.currentTimeMillis() + 15000;
        while( !condition.getAsBoolean() )
        {
            if( System.currentTimeMillis() > end ) fail( "waited in vain for " + what );
            sleep( 20 );
        }
    }

    public static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch( InterruptedException e )
        {
            throw new RuntimeException( e );
        }
    }

    // -- the running game's members, by name

    /** the game's class of that name, as the MIDlet loaded it */
    public Class<?> type( String name )
    {
        try
        {
            // Uses the MIDlet's class loader, which yields the running game's classes, not the
            // test's copies.
            return Class.forName( name, true, midlet.getClass().getClassLoader() );
        }
        catch( ClassNotFoundException e )
        {
            throw new AssertionError( e );
        }
    }

    /** a field (static where target is a Class), along a path such as "gameScreen.team" */
    public static Object get( Object target, String path )
    {
        // Each dot-separated name reads a field of the value found by the previous one.
        for( String name : path.split( "\\." ) )
        {
            Field field = field( target, name );
            try
            {
                target = field.get( target instanceof Class ? null : target );
            }
            catch( IllegalAccessException e )
            {
                throw new AssertionError( e );
            }
        }
        return target;
    }

    public static void set( Object target, String name, Object value )
    {
        try
        {
            field( target, name ).set( target instanceof Class ? null : target, value );
        }
        catch( IllegalAccessException e )
        {
            throw new AssertionError( e );
        }
    }

    private static Field field( Object target, String name )
    {
        // Searches from the class up through its superclasses, so a subclass field hides a
        // superclass field of the same name.
        for( Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass() )
        {
            for( Field f : c.getDeclaredFields() )
            {
                if( f.getName().equals( name ) )
                {
                    f.setAccessible( true );
                    return f;
                }
            }
        }
        throw new AssertionError( "no field " + name );
    }

    public static Object call( Object target, String name, Object... args )
    {
        for( Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass() )
        {
            for( Method m : c.getDeclaredMethods() )
            {
                // The first method whose name and arguments fit is the one invoked.
                if( m.getName().equals( name ) && fits( m.getParameterTypes(), args ) )
                {
                    m.setAccessible( true );
                    try
                    {
                        return m.invoke( target instanceof Class ? null : target, args );
                    }
                    catch( Exception e )
                    {
                        throw new AssertionError( e );
                    }
                }
            }
        }
        throw new AssertionError( "no method " + name );
    }

    private static boolean fits( Class<?>[] types, Object[] args )
    {
        if( types.length != args.length ) return false;
        for( int i = 0; i < args.length; i++ )
        {
            // Only int and boolean map to their wrappers. A parameter of any other primitive type
            // fits only a null argument.
            Class<?> type = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
            // A null argument fits any parameter type.
            if( args[i] != null && !type.isInstance( args[i] ) ) return false;
        }
        return true;
    }
}
