/*
 * Shows three splash images one after another on a full-screen canvas, each centred on a white
 * 128x128 area for a fixed time. playIntro runs on the caller's thread and repaints every 20 ms,
 * while paint draws whichever sprite the shared index points at. When the last image starts, the
 * intro sound plays, and during that image a key press sets skipped to end the wait early. release
 * is meant to follow playIntro; it drops the sprites, after which paint draws nothing.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class IntroCanvas extends FullCanvas
{
    public Sprite[] sprites=new Sprite[3];
    /**
     * Display times in milliseconds, matched to sprites by position.
     */
    public int[] durations={1000,1000,6000};
    /**
     * Written by playIntro and read by paint and keyPressed, so it ties the timing loop to what is
     * drawn.
     */
    public int index;

    public Sound snd;
    
    public boolean skipped = false;
            
    public IntroCanvas()
    {
        snd = Resources.loadSound("/res/worms_intro.snd");
        
        // A failed load leaves that slot and any later slots null, and paint then returns without
        // drawing for them.
        try
        {
            sprites[0]=Resources.loadSprite("team17.kspr");
            sprites[1]=Resources.loadSprite("thqsplash.kspr");
            sprites[2]=Resources.loadSprite("splash.kspr");
        }
        
        catch (Exception e) { }
    }

    public void paint( Graphics g )
    {
        // Sprites become null after release, and paint may still be called after that.
        if (sprites == null)
            return;
        
        if (index >= sprites.length)
            return;
        
        if (sprites[index] == null)
            return;
        
        // Once skipped, the canvas stops being redrawn.
        if (skipped)
            return;
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, 128, 128 );

        // Centres on the 128x128 screen; for example, a 100-pixel-wide sprite gets x = (128-100)/2
        // = 14.
        sprites[index].setPosition( ( 128-sprites[index].getWidth() )/2, ( 128-sprites[index].getHeight() )/2 );
        sprites[index].draw( g, dg );
    }

    public void release()
    {
        for( int r=0; r<sprites.length; r++ )
        {
            sprites[r]=null;
        }
        sprites=null;
        System.gc();
    }

    public void playIntro()
    {
        index=0;
        for( int r=0; r<sprites.length; r++ )
        {
            index=r;
            long mark=System.currentTimeMillis();
            // Sound only starts when the last image begins, and it is stopped after the loop.
            if( r==sprites.length-1 )
            {
                try
                {
                    if( MainMenu.isSoundOn() )
                    {
                        snd.play(1);
                    }
                }
                catch( Exception e )
                {
                }
            }
            // Waits until this image's duration has passed or the intro is skipped; skipped can
            // only become true during the last image.
            while( System.currentTimeMillis()-mark<durations[r] && !skipped )
            {
                repaint();
                try
                {
                    Thread.sleep( 20 );
                }
                catch( Exception e )
                {
                }
            }
        }
        
        try
        {
            if ( snd == null ) return;
            snd.stop();
        }
        catch (Exception e) { }
    }
    
    public void keyPressed(int key)
    {
        if (sprites == null)
            return;
        // Only the final screen can be skipped; key presses on earlier screens are ignored.
        if (index == sprites.length - 1)
        {
            skipped = true;
        }
    }
}
