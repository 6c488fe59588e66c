import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Caches sprites by name and holds the trig tables shared by the game's fixed-point maths.
 */
public class Resources
{
    // alpha nibble of the ARGB4444 pixels: transparent (sky, holes) and opaque (ground, bodies, font)
    public static final int TRANSPARENT = 0;
    public static final int OPAQUE = 15;

    /** sin(a degrees) x 256 */
    public static int[] sinTable = new int[360];
    /** index dy*20+dx: the angle in degrees x 256 between the vertical and (dx, dy) */
    public static int[] angleTable = new int[400];

    static
    {
        for( int a=0; a<sinTable.length; a++ )
        {
            // Rounds to the nearest 1/256: sin 30° = 0.5 gives 128, sin 90° gives 256, sin 210°
            // gives floor(-127.5) = -128.
            sinTable[a]=(int)Math.floor( Math.sin( Math.toRadians(a) )*256+0.5 );
        }
        for( int r=0; r<angleTable.length; r++ )
        {
            // dx = r%20 and dy = r/20 both run 0..19. The cast truncates toward zero. For example,
            // r = 21 is (1, 1), which gives 45 x 256 = 11520, and r = 0 gives atan2(0, 0) = 0.
            angleTable[r]=(int)( Math.toDegrees( Math.atan2( r%20, r/20 ) )*256 );
        }
    }

    private static Hashtable sprites = new Hashtable();

    /**
     * drops the sprites kept so far, so that they can be collected.
     */
    public static void setSpriteMemory( int mode )
    {
        // The mode does not affect this. Every later loadSprite reads its file again and returns a
        // new instance.
        sprites.clear();
    }

    /**
     * reads /res/<name>: width, height and frame count, then the frames' ARGB4444 pixels, all shorts.
     * A sprite is loaded once and shared by name.
     */
    public static Sprite loadSprite( String name )
    {
        Sprite sprite=(Sprite)sprites.get( name );
        // Every caller of a name gets the same instance, so changes to its frames are seen by all
        // of them.
        if( sprite!=null ) return sprite;
        try
        {
            DataInputStream in=new DataInputStream( Resources.class.getResourceAsStream( "/res/"+name ) );
            sprite=new Sprite();
            sprite.width=in.readShort();
            sprite.height=in.readShort();
            sprite.frameCount=in.readShort();
            // Each frame holds width*height shorts in a row. A 16x16 sprite of 3 frames reads 3 +
            // 768 shorts.
            sprite.pixels=new short[sprite.frameCount][sprite.width*sprite.height];
            for( int f=0; f<sprite.frameCount; f++ )
            {
                for( int r=0; r<sprite.pixels[f].length; r++ )
                {
                    sprite.pixels[f][r]=in.readShort();
                }
            }
            in.close();
        }
        catch( Exception e )
        {
            System.out.println( "Cannot load sprite "+name );
            // A missing resource fails at the first readShort. Failures are not cached, so a later
            // call tries again.
            return null;
        }
        // Cached only after every frame has been read, so a partly read sprite is never shared.
        sprites.put( name, sprite );
        return sprite;
    }

    /**
     * returns the whole resource as a Sound, or null where it is missing.
     */
    public static Sound loadSound( String path )
    {
        InputStream in=Resources.class.getResourceAsStream( path );
        if( in==null ) return null;
        try
        {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            int c;
            // Copies byte by byte up to the end of the stream, because the resource length is not
            // known beforehand.
            while( (c=in.read())!=-1 )
            {
                bytes.write( c );
            }
            in.close();
            return new Sound( bytes.toByteArray(), Sound.FORMAT_TONE );
        }
        catch( Exception e )
        {
            return null;
        }
    }
}
