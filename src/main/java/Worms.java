/*
 * MIDlet entry point. The constructor creates the intro canvas and starts a thread whose run plays
 * the intro, frees its sprites, loads the font and the game screen, then loops forever between the
 * main menu and a game round. startApp shows the intro canvas and loads settings from
 * RecordStorage, storing 1 for sound and vibration on first run, then copies them into
 * MainMenu.optionFlags. The key arrays map digit keys and negative device codes to actions for
 * contains.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Worms extends MIDlet implements Runnable
{
    public static Worms instance=null;

    // Keyboard mappings
    public static int[] leftKeys = {'4', -3};
    public static int[] rightKeys = {'6', -4};
    public static int[] upKeys = {'2', -1};
    public static int[] downKeys = {'8', -2};
    public static int[] selectKeys = {'5', -6};
    public static int[] leftSoftKeys = {-6};
    public static int[] rightSoftKeys = {-7};
    
    /**
     * Returns true if the key is one of the given key codes.
     */
    public static boolean contains( int key, int[] vec )
    {
        for( int r=0; r<vec.length; r++ )
        {
            if( vec[r]==key ) return true;
        }
        return false;
    }

    public static long pauseStart;
    public static long startTime;
    
    /**
     * Milliseconds since startTime.
     */
    public static long elapsedTime()
    {
        return System.currentTimeMillis()-startTime;
    }

    public Thread thread;

    public GameScreen gameScreen;
    public MainMenu menu;

    public IntroCanvas canvas;

    public Worms()
    {
        instance=this;
        // Called with 0 before the intro sprites load; run calls it with 1 after releasing them.
        Resources.setSpriteMemory(0);
        canvas=new IntroCanvas();
        thread=new Thread( this );
        // The intro thread starts here, before startApp shows the canvas or loads settings.
        thread.start();
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent( canvas );

        // -- Load settings
        if( !RecordStorage.load() )
        {
            // Default options
            RecordStorage.setInt( "worms.setup.sound", 1 );
            RecordStorage.setInt( "worms.setup.vibration", 1 );
            RecordStorage.save();
        }
        // Sound
        MainMenu.optionFlags[0] = false;
        // Any stored value other than 1 turns the option off, including the 0 that getInt returns
        // for a missing key or a failed check.
        if( RecordStorage.getInt("worms.setup.sound")==1 )
        {
            MainMenu.optionFlags[0] = true;
        }
        // Vibration
        MainMenu.optionFlags[1] = false;
        if( RecordStorage.getInt("worms.setup.vibration")==1 )
        {
            MainMenu.optionFlags[1] = true;
        }
    }


    public void run()
    {
        canvas.playIntro();
        canvas.release();
        Resources.setSpriteMemory(1);
        BitmapFont.loadFont();
        gameScreen=new GameScreen();

        // main loop
        menu=new MainMenu();
        // Never exits: each pass blocks in the menu, resets the round with the chosen mode, then
        // runs the game loop until it returns.
        while( true )
        {
            menu.showAndWait();
            gameScreen.resetRound( menu.playerVsPlayer );
            gameScreen.runLoop();
        }
    }

    public void pauseApp()
    {
        // Pausing ends the application rather than suspending it.
        destroyApp( true );
    }

    public void destroyApp( boolean force )
    {
        notifyDestroyed();
        instance=null;
    }
}
