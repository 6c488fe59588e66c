/*
 * Holds a destructible 210x100 landscape of 16-bit ARGB 4444 pixels, each tested by its top nibble
 * against Resources.OPAQUE or TRANSPARENT. generate builds it from a texture, a midpoint-displaced
 * height line, an edge and stamped props; carve cuts holes, isSolid and getSurfaceRow answer
 * collision queries, and render blits it at the camera offset. The static camera is shared:
 * setCameraTarget computes an offset that applyCamera, called each game tick, copies into cameraX
 * and cameraY.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Terrain
{

	public final static int WIDTH = 210;
	public final static int HEIGHT = 100;

	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public short[] pixels;

	/**
	 * One height per column, counted up from the bottom row.
	 */
	public int[] lines;
	public Random r;

	public Team[] team;

	public Sprite textureSprite;

	public Sprite propSprite = new Sprite();
	public int extra;
	public static short holeColor = 1470;
	public short[] edgeColors = {0,3153,3153,3153,3153};
	public Terrain() 
	{

		pixels = new short[WIDTH*HEIGHT];		
		long millis = Worms.elapsedTime();
		r = new Random(millis);
		lines = new int [WIDTH];
		propSprite = Resources.loadSprite("entities.kspr");
	}




	private void midpointDisplace(int first, int last)
	{
		if (Math.abs(first - last) <= 1)
			return; 
		int range = Math.abs(first - last);		
		// delta/100 is (0..99)*range-2, e.g. range 209 and a draw of 50 add 10448, about 20 rows
		// after the later >>9; a positive offset above 35200 is flipped.
		int delta = ((((Math.abs(r.nextInt())) % (100))*range*100)-200);
		if ((((lines[first] + lines[ last]) / 2)+delta/100) > 35200 && delta > 0)
			delta = -delta;
		int m = ((lines[first] + lines[ last]) / 2)+delta/100;
		lines[(first + last) / 2] = m;
		midpointDisplace(first, (first + last) / 2);
		midpointDisplace(last, (first + last) / 2);
	}

	private void flattenUnderProp(int ind, int dy)
	{
		if (ind >= Terrain.WIDTH-45)
			return;
		int endExtent = propSprite.width;

		// The prop's columns are levelled to the height at ind, and every column right of them
		// drops by the difference, keeping the line continuous.
		int delta = lines[ind+endExtent]-lines[ind];

		for (int i = ind; i < ind + endExtent; ++i)
			lines[i] = lines[ind];
		for (int i = ind + endExtent; i < Terrain.WIDTH; ++i)
			lines[i] -= delta;
	}

	public void stampSprite(int x, int y, Sprite s, int findex)
	{
		if (x >= Terrain.WIDTH-45)
			return;
		int w = s.width;
		int h = s.height;
		// Each stamp is mirrored at random; only non-transparent pixels within the array's rows
		// are written, and the sprite's bottom row lands at y-1.
		int mirr = (Math.abs(r.nextInt())&1);

		for (int i = 0; i < h; ++i)
		{
			for (int j = 0; j < w; ++j)
			{
				int yy = y-h+i;
				int xx = j+x;
				short c;
				if (mirr == 0)
				{
					c = s.pixels[findex][i*w+j];
					if (((c>>12)&0xF) != Resources.TRANSPARENT)
						if (yy >= 0 && yy < HEIGHT)		
							pixels[yy*WIDTH+xx] = c;
				}
				else
				{
					c = s.pixels[findex][i*w+(w-1-j)];
					if (((c>>12)&0xF) != Resources.TRANSPARENT)
						if (yy >= 0 && yy < HEIGHT)		
							pixels[yy*WIDTH+xx] = c;
				}
			}
		}
	}


	public void generate(Team[] team)
	{
		this.team = team;
		textureSprite = Resources.loadSprite("textures.kspr");

		for (int ty = 0; ty < HEIGHT; ty += textureSprite.height)
			for (int tx = 0; tx < WIDTH; tx += textureSprite.width)
			{
				short[] src = textureSprite.pixels[0];
				for (int i = 0; i < textureSprite.height; ++i)
					for (int j = 0; j < textureSprite.width; ++j)
						if ((ty+i < HEIGHT) && tx+j < WIDTH)
							pixels[(ty+i)*WIDTH+j+tx] = src[i*textureSprite.width+j];
			}

		midpointDisplace(0, lines.length - 1);
		// >>9 turns fixed-point heights into rows, which are then clamped to at least 15 and at
		// most the height minus the prop height minus 2.
		for (int i = 0; i < lines.length - 1; ++i)
			lines[i] = lines[i] >> 9;

		for (int i = 0; i < lines.length - 1; ++i)
			if (lines[i] < 15)
				lines[i] = 15;

		for (int i = 0; i < lines.length - 1; ++i)
			if (lines[i] > ((HEIGHT-propSprite.height-2)))
				lines[i] = ((HEIGHT-propSprite.height-2));


		// Both ends ramp to zero over 30 columns in 8-bit fixed point with noise of -2 to 1: if
		// lines[30] is 60, step0 is 512 and column 15 gets 30.
		int step0 = (lines[30] << 8)/30;
		for (int i = 0; i < 30; ++i)
			lines[i] = ((i*step0)>>8)+((Math.abs(r.nextInt())%4)-2);

		int step1 = (lines[lines.length-30] << 8)/30;
		for (int i = 0; i < 30; ++i)
			lines[lines.length-i-1] = ((i*step1)>>8)+((Math.abs(r.nextInt())%4)-2);

		// The first prop spot lies in columns 0..104 and each next one 45 to 104 further right.
		int []xc = {(Math.abs(r.nextInt())%Terrain.WIDTH)/2, 0,0,0};
		for (int i = 1; i < xc.length; ++i)
			xc[i] = xc[i-1]+45+(Math.abs(r.nextInt())%60);
		for (int i = 0; i < xc.length; ++i)
			flattenUnderProp(xc[i], 0);


		// Rows from the top down to HEIGHT-1-lines[x] become transparent sky; five opaque edge
		// rows then rise from that row in columns x and x+1.
		for (int x = 0; x < Terrain.WIDTH; ++x)
			for (int y = Terrain.HEIGHT-1; y >= lines[x]; --y)
				if (y < HEIGHT && y >= 0)
				{
					int index = (HEIGHT-1-y)*WIDTH+x;
					pixels[index] = (short)(Resources.TRANSPARENT<<12);
				}

		for (int x = 0; x < Terrain.WIDTH-1; ++x)
		{

			for (int i = 0; i < edgeColors.length; ++i)
			{
				int y = (HEIGHT-1-lines[x])-i;
				if (y >= 0 && y < HEIGHT)	
				{
					pixels[y*WIDTH+x] = (short)((edgeColors[i])+(Resources.OPAQUE<<12));
					pixels[y*WIDTH+x+1] = (short)((edgeColors[i])+(Resources.OPAQUE<<12));
				}
			}				
		}


		for (int i = 0; i < xc.length; ++i)
		{
			if (xc[i] < lines.length)
			{			
				stampSprite(xc[i],(HEIGHT-1)-lines[xc[i]],  this.propSprite, 0);
			}
		}
	}


	// function which returns highest row
	public int getSurfaceRow(int x)
	{
		// Counts the opaque rows from the bottom up to the first gap: 0 if the bottom pixel is
		// clear, HEIGHT if the whole column is solid.
		if (x < 0) x = 0;
		if (x >= WIDTH) x = WIDTH-1;
		int y = HEIGHT-1;
		while (y >= 0 && ((pixels[y*WIDTH+x]>>12)&0xF) == Resources.OPAQUE)
		{
			--y;
		}
		return HEIGHT-1-y;
	}

	public void setCameraTarget(int x, int y)
	{
		// The point is centred on the 128-pixel screen, y capped at -18 and x held in -30..112,
		// then both are negated into a drawing offset; e.g. x 200 gives 136, clamped to 112, so
		// cameraX becomes -112.
		cameraTargetY = y - 64;
		if (cameraTargetY > -18)
			cameraTargetY = -18;

		cameraTargetX = x - 64;
		if (cameraTargetX < -30 )
			cameraTargetX = -30;
		if (cameraTargetX > Terrain.WIDTH-256/2+30 )
			cameraTargetX = Terrain.WIDTH-256/2+30;

		cameraTargetX = -cameraTargetX;
		cameraTargetY = -cameraTargetY;
	}

	public void applyCamera()
	{
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
	}


	public boolean isSolid(int x, int y, boolean checkTeams, Worm exclude)
	{    	
		if ((x >= 0 && x < WIDTH) && (y >= 0 && y < HEIGHT))		
		{
			if (((pixels[x+y*WIDTH]>>12)&0xF) == Resources.OPAQUE)  
				return true;
			// Each worm except exclude is tested through its body sprite's current frame, centred
			// on the worm, reading the frame mirrored when the transform is non-zero; points
			// outside the array are never solid.
			if (checkTeams)
				for (int teamIndex = 0; teamIndex < team.length; ++teamIndex)
				{
					for (int wormsIndex = 0; wormsIndex < team[teamIndex].activeWorms.length; ++wormsIndex)
					{
						Worm worm = team[teamIndex].activeWorms[wormsIndex];
						if (worm != exclude)
						{
							int w = worm.bodySprite.getWidth();
							int h = worm.bodySprite.getHeight();
							int xx = worm.x-(w>>1);
							int yy = worm.y-(h>>1);
							if (x >= xx && x-xx < w) 			    				
								if (y >= yy && y-yy < h)
								{
									int dx = x-xx;
									int dy = y-yy;
									short[] src = worm.bodySprite.pixels[worm.bodySprite.getFrame()];
									if (worm.bodySprite.getTransform() == 0)
									{
										if (((src[dx+(dy)*w]>>12)&0xF) == Resources.OPAQUE)  
											return true;
									}
									else
									{
										if (((src[w-1-dx+(dy)*w]>>12)&0xF) == Resources.OPAQUE)  
											return true;
									}
								}
						}
					}
				}
			return false;
		}
		else 
			return false;
	}
	public int findFreeAbove(int ox, int oy)
	{
		int y = -1;
		if (isSolid(ox,oy, true, null))
		{
			// Only a solid point has the rows one and two above tried; -1 means neither was free
			// or the point was clear.
			for (int i = 1; i < 3; ++i)
			{
				if (isSolid(ox,oy-i, true, null) == false)
				{
					y = oy-i;
					break;				
				}
			}
		}
		return y;
	}

	public void carve(Sprite t, int dx, int dy)
	{
		short []src = t.pixels[0];
		int w = t.width;
		int h = t.height;
		int i = 0;
		int x, y;
		x = dx;
		y = dy;
		// index steps even over cells outside the array and jumps WIDTH-w per row; only opaque
		// terrain under opaque pixels of stencil frame 0 becomes holeColor.
		int index = x+WIDTH*y;

		for (int ty = 0; ty < h; ++ty)
		{
			for (int tx = 0; tx < w; ++tx)
			{
				if ((ty+y >= 0) && ty+y < HEIGHT)		
					if (tx+x >= 0 && tx+x < WIDTH)
						if (((src[i]>>12)&0xF) == Resources.OPAQUE)
							if (((pixels[index]>>12)&0xF) == Resources.OPAQUE)
								pixels[index] = holeColor;
				++i;
				++index;
			}
			index += WIDTH - w;
		}
	}

	public void render(Graphics g)
	{
		DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, WIDTH, Terrain.cameraX, Terrain.cameraY, WIDTH, HEIGHT, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}


}
