/*
 * Holds multi-frame images as 16-bit ARGB 4444 pixels, one short array per frame, and draws the
 * current frame through DirectGraphics at its position and transform. tint recolours every frame
 * in place. copy duplicates the pixel arrays, while the copy constructor shares them.
 * createRotations builds a new sprite whose frames are frame 0 turned through n evenly spaced
 * angles, with sample giving bilinear filtering in 16.16 fixed point.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public boolean visible=true;

    /**
     * One row-major array of width*height pixels per frame, with nibbles alpha, red, green, blue
     * from high to low.
     */
    public short[][] pixels;
    public int width;
    public int height;
    public int frameCount;
    public Image image;

    public int frame;
    public int x,y;
    public int transform;

    public Sprite()
    {
    }

    public void setVisible( boolean visible )
    {
        this.visible=visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getFrame()
    {
        return frame;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public Sprite( Sprite sprite )
    {
        // Shares the pixel arrays, so tint on either sprite changes both; position, frame and
        // transform start at their defaults.
        this.pixels=sprite.pixels;
        this.frameCount=sprite.frameCount;
        this.width=sprite.width;
        this.height=sprite.height;
    }

    public void setPosition( int x, int y )
    {
        this.x = x;
        this.y = y;
    }

    public void setFrame( int frame )
    {
        this.frame=frame;
    }

    public void tint( int fr, int fg, int fb, int dr, int dg, int db )
    {
        int color;

        for( int frame=0; frame<frameCount; frame++ )
        {
            for( int r=0; r<pixels[frame].length; r++ )
            {
                color=pixels[frame][r];
                int a=(color>>12)&0xF;
                int red=(color>>8)&0xF;
                int green=(color>>4)&0xF;
                int blue=(color>>0)&0xF;

                // Each channel is scaled by f/16, offset by d and clamped to 0 to 15, and alpha is
                // kept. For example, red 10 with fr 8 and dr 2 becomes (80>>4)+2 = 7.
                red=(red*fr)>>4;
                green=(green*fg)>>4;
                blue=(blue*fb)>>4;
                red+=dr;
                green+=dg;
                blue+=db;
                if( red>15 ) red=15;
                if( green>15 ) green=15;
                if( blue>15 ) blue=15;
                if( red<0 ) red=0;
                if( green<0 ) green=0;
                if( blue<0 ) blue=0;
                color=(a<<12)+(red<<8)+(green<<4)+(blue);

                pixels[frame][r]=(short)color;
            }
        }
    }

    public Sprite copy()
    {
        Sprite copy=new Sprite();
        copy.width=this.width;
        copy.height=this.height;
        copy.frameCount=this.frameCount;
        // New frame arrays, so tinting the copy leaves this sprite unchanged.
        copy.pixels=new short[frameCount][];
        for( int r=0; r<frameCount; r++ )
        {
            copy.pixels[r]=new short[this.pixels[r].length];
            System.arraycopy( pixels[r], 0, copy.pixels[r], 0, this.pixels[r].length );
        }
        return copy;
    }

    private final short sample( short[] map, int w, int h, int fx, int fy )
    {
        // integer part of the 16.16 fixed point coordinates
        int x2=(fx>>16);
        int y2=(fy>>16);

        // fractional part, reduced to 8 bits
        fx&=0xFFFF;
        fx>>=8;
        fy&=0xFFFF;
        fy>>=8;

        // bilinear interpolation weights
        int c11=(256-fx)*(256-fy);
        // The four weights always sum to 65536, so shifting right by 16 brings each channel back
        // to 0 to 15; at fx=fy=128 each weight is 16384.
        int c12=fx*(256-fy);
        int c21=(256-fx)*fy;
        int c22=fx*fy;

        x2%=w;
        y2%=h;

        // s1 is the top-left texel and s2 the one a row below; s3 and s4 are the same pair one
        // column to the right, with the column wrapped by w.
        int off1=(x2)+(y2*w);
        short s1=map[off1];
        // wrap at the end of the map
        short s2=map[((x2+(y2*w))+w)%(map.length-1)];

        off1=((x2+1)%w)+(y2*w);
        short s3=map[off1];
        short s4=map[((((x2+1)%w)+(y2*w))+w)%(map.length-1)];

        // s2 and s4 lie a row down, so they take the fy-weighted terms c21 and c22. Each sum is
        // shifted back to a nibble and then moved to its channel position.
        int a=((s1>>12)&0xF)*c11+((s2>>12)&0xF)*c21+((s3>>12)&0xF)*c12+((s4>>12)&0xF)*c22;
        a>>=16;
        a<<=12;

        int r=((s1>>8)&0xF)*c11+((s2>>8)&0xF)*c21+((s3>>8)&0xF)*c12+((s4>>8)&0xF)*c22;
        r>>=16;
        r<<=8;

        int g=((s1>>4)&0xF)*c11+((s2>>4)&0xF)*c21+((s3>>4)&0xF)*c12+((s4>>4)&0xF)*c22;
        g>>=16;
        g<<=4;

        int b=(s1&0xF)*c11+(s2&0xF)*c21+(s3&0xF)*c12+(s4&0xF)*c22;
        b>>=16;

        return (short)(a+r+g+b);
    }

    public Sprite createRotations( int n)
    {
        Sprite rotations=new Sprite();

        // A 13x13 output holds a 6x11 sprite at any angle, since its diagonal is about 12.5; other
        // sizes get 30 and a printed message.
        int size=30;
        if( width==6 && height==11 )
            size=13;
        else
            System.out.println("missing def. "+width+"  "+height);
        
        rotations.width=size;
        rotations.height=size;
        rotations.frameCount=n;
        rotations.pixels=new short[n][];

        for( int frame=0; frame<n; frame++ )
        {
            rotations.pixels[frame]=new short[rotations.width*rotations.height];

            // The step is whole degrees, so n=16 gives 22-degree steps, ending at 330 rather than
            // 337.5.
            int angle=frame*(360/n);
            int h=height;
            int w=width;
            // width and height are set to the output size for the loops below and must be restored
            // at the end of each frame.
            width=rotations.width;
            height=width;

            int ox_end=width/2;  // new w/2
            int oy_end=w/2;      // w/2
            int ix_end=h/2;      // h/2
            
            int sin=Resources.sinTable[angle%360]<<8;
            // Cosine is read as the sine of angle+90 from the same table.
            int cos=Resources.sinTable[(angle+90)%360]<<8;

            int ox=0;
            // Starting at minus half the output size maps the output centre onto the source centre
            // (oy_end, ix_end).
            int y=-ox_end*cos;
            int dy2=-ox_end*sin;

            // transparent color
            for( int i=0; i<rotations.pixels[frame].length; i++ ) rotations.pixels[frame][i]=(short)(Resources.TRANSPARENT<<12);

            for( int oy_count=0; oy_count<height; oy_count++ )
            {
                int x=-ox_end*cos;
                int dx2=-ox_end*sin;

                for( int ox_count=0; ox_count<width; ox_count++ )
                {
                    // Each output pixel is rotated back into source coordinates; pixels that land
                    // outside the source keep the transparent fill.
                    int xi=((x-dy2)>>16)+oy_end;
                    int yi=((y+dx2)>>16)+ix_end;
                    if( (xi>=0 && yi>=0) && ((yi<h) && (xi<w)) )
                    {
                        rotations.pixels[frame][ox]=sample( pixels[0], w, h, x-dy2+(oy_end<<16), y+dx2+(ix_end<<16) );
                    }
                    x+=cos;
                    dx2+=sin;
                    ox++;
                }

                y+=cos;
                dy2+=sin;

                ox=ox-width+rotations.width;
            }
            height=h;
            width=w;
        }
        return rotations;
    }

    public void setTransform( int transform )
    {
        this.transform=transform;
    }

    public int getTransform()
    {
        return transform;
    }

    public void draw( Graphics g, DirectGraphics direct )
    {
        // Invisible sprites draw nothing.
        if( !visible ) return;

        int f=frame;
        // Clamps an out-of-range frame to the first or last frame.
        if( f<0 ) f=0;
        if( f>=frameCount ) f=frameCount-1;

        // draw the direct image
        direct.drawPixels( pixels[f], true, 0, width, x, y, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB );
    }
}
