/*
 * Static helpers shared across the game: resource and image loading, integer trigonometry from a
 * quarter-wave table, random numbers and in-place shuffles, integer geometry tests for rectangles
 * and segments, flight-path points, text wrapping by font width, alpha fills, shadowed text, and a
 * 300-slot particle pool used by the snow and rain effects. All state is static: the Random seeded
 * at class load, and the particles array, which addParticle creates on first use, the weather draw
 * methods advance on each call, and clearParticles drops. The geometry methods build on each
 * other: intersectionPoint calls segmentIntersection, and nearestIntersection calls
 * intersectionPoint once for each rectangle edge it tests.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {
	public static int counter = 0;
	
	public final static String[] blendModeNames = {
		"普通","灰色","1/3渐白","2/3渐白","全白",
		"1/3渐黑","2/3渐黑","全黑","反色","做旧"
	};
	
	/**
	 * Quarter-wave sine scaled by 256, one entry per index step; sinOf mirrors it over 72 steps
	 * per full turn, so index 18 is the peak of 256.
	 */
	public final static int[] sineTable = { 0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196,
			209, 221, 232, 240, 247, 252, 255, 256 };
	
	private static Random random = new Random(System.currentTimeMillis());
	
	public static int[] emptyInts = new int[0];
	public static short[][] particles;
	
	/**
	 * On IOException the error screen is shown and null is returned; the finally block also shows
	 * a message whenever no image was produced, which includes that failure path.
	 */
	public static Image loadImage(String imagePath) {
		Image im = null;

		try {
			im = Image.createImage(imagePath);
		} catch (IOException e) {
			GameLoop.showErrorScreen("CreatImage error!|path = " + imagePath, e);
		} finally {
			if (im == null) {
				GameLoop.showMessage("CreatImage error!|path = " + imagePath);
			}
		}
		return im;
	}
	

	/**
	 * Builds a big-endian unsigned 32-bit value: each byte is masked so its sign does not spread,
	 * and the top byte is widened to long before shifting, so results at or above 0x80000000 stay
	 * positive. Example: 0x12, 0x34, 0x56, 0x78 give 0x12345678.
	 */
	public static long combineBytes(byte b3, byte b2, byte b1, byte b0) {
		return (long) (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8
				| b0 & 0xff;
	}
	
	
	public static byte[] readResource(String path) {
		byte[] res = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The lookup goes through the String class, so a path starting with '/' resolves from
			// the classpath root. The loop reads one byte at a time until read() returns -1,
			// buffering the whole resource in memory.
			InputStream is = path.getClass().getResourceAsStream(path);

			int c;
			while (-1 < (c = is.read()))
				baos.write(c);

			res = baos.toByteArray();
			is.close();
			is = null;
			baos.close();
			baos = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays null when an IOException occurred.
		return res;
	}
	
	
	
	/**
	 * Overwrites patch.length bytes of the resource starting at offset before decoding; offset
	 * plus patch.length must not exceed the resource length.
	 */
	public static Image loadPatchedImage(String resPath, int offset, byte[] patch) {
		byte[] data = GameUtils.readResource(resPath);
		for (int i = 0; i < patch.length; i++) {
			data[offset + i] = patch[i];
		}
		return Image.createImage(data, 0, data.length);
	}
	
	/**
	 * Only type 0 loads an image; any other type returns null.
	 */
	public static Image loadImageOfType(int type, String imagePath) {
		switch (type) {
		case 0:
			return loadImage(imagePath);
		default:
		}
		return null;
	}

	/**
	 * Angles are in 5-degree steps, 72 to a turn. Indices 0-18 read the table directly, 19-36 read
	 * it mirrored, and 37-54 and 55-71 negate those two. Example: index 40 gives -sineTable[4] =
	 * -87. index must not be negative, since % keeps the sign of its left operand.
	 */
	public static int sinOf(int index) {
		index = index % 72;
		if (index <= 18)
			return sineTable[index];
		if (index <= 36)
			return sineTable[36 - index];
		if (index <= 54)
			return -sineTable[index - 36];
		return -sineTable[72 - index];
	}

	/**
	 * Shifting by 18 steps, a quarter turn, turns sine into cosine.
	 */
	public static int cosOf(int index) {
		return sinOf(index + 18);
	}
	
	/**
	 * Comparisons are strict, so rectangles that only share an edge do not count. Each rectangle
	 * is given by corners with x1 < x2 and y1 < y2.
	 */
	public static boolean rectsIntersect(int ax1, int ay1, int ax2, int ay2,
			int bx1, int by1, int bx2, int by2) {
		return (ax1<bx2 && ax2>bx1 && ay1<by2 && ay2>by1);
	}
	/**
	 * Bounds given in reverse are swapped, so clamp(5, 10, 0) returns 5 and clamp(15, 10, 0)
	 * returns 10.
	 */
	public static int clamp(int val, int min, int max) {
		int a = min;
		int b = max;
		if (a > b) {
			b = min;
			a = max;
		}

		if (val > b)
			return b;
		if (val < a)
			return a;
		return val;
	}
	
	/*
	 * check if in [min,max]
	 */
	public static boolean inRange(int val, int min, int max) {
		return (val >= min && val <= max);
	}

	
	/**
	 * Inclusive on both ends and accepts the bounds in either order. Example: (4, 2) becomes c=2,
	 * d=4, so a non-negative value mod 3 plus 2 gives 2, 3 or 4.
	 */
	public static int randomInRange(int a, int b) {
		int c=a;
		int d=b;
		if (b<a) {
			c=b;
			d=a;
		}
		return Math.abs(random.nextInt())%(d-c+1) + c;
	}

	/**
	 * Returns a value from 0 to a inclusive.
	 */
	public static int randomUpTo(int a) {
		return Math.abs(random.nextInt())%(a+1);	
	}
	
	/**
	 * Shuffles in place and returns the same array. Each position swaps with another one 1 to n-1
	 * steps ahead, wrapping around, so no swap pairs a slot with itself. Null and arrays shorter
	 * than two come back unchanged.
	 */
	public static int[] shuffleInts(int[] array) {
		if (array==null || array.length <2) return array;
		int c = 0;
		int n = array.length;
		for (int aIndex=0; aIndex<n; aIndex++) {
			c= randomInRange(1,n-1);
			int tmp=array[aIndex];
			array[aIndex]=array[(aIndex+c)%n];
			array[(aIndex+c)%n]=tmp;
		}
		return array;
	}
	
	/**
	 * Same in-place swap walk as shuffleInts, applied to object arrays.
	 */
	public static Object[] shuffleObjects(Object[] array) {
		if (array==null || array.length <2) return array;
		int c = 0;
		int n = array.length;
		for (int aIndex=0; aIndex<n; aIndex++) {
			c= randomInRange(1,n-1);
			Object tmp=array[aIndex];
			array[aIndex]=array[(aIndex+c)%n];
			array[(aIndex+c)%n]=tmp;
		}
		return array;
	}
	
	
	
	
	/**
	 * No square root is taken, so the result is in squared units; large coordinate differences can
	 * exceed the int range.
	 */
	public static int distanceSquared(int x1,int y1,int x2,int y2) {
		return (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2);
	}
	
	
	//a^b
	public static int powInt(int a, int b) {
		// Multiplies b-1 more times, and b=0 gives 1. Example: powInt(3, 4) goes 3, 9, 27, 81.
		if (b==0) return 1;
		int ab = a;
		for (int i=1;i<b;i++) {
			ab=ab*a;
		}
		return ab;
	}
	
	/**
	 * The first segment runs from (ax1,ay1) to (bx1,by1) and the second from (ax2,ay2) to
	 * (bx2,by2). The four bounding-box tests reject pairs whose extents do not overlap before any
	 * products are computed.
	 */
	public static boolean segmentsIntersect(int ax1, int ay1, int bx1, int by1,
			int ax2, int ay2, int bx2, int by2) {
		if (Math.max(ax2, bx2) < Math.min(ax1, bx1))
			return false;
		if (Math.max(ay2, by2) < Math.min(ay1, by1))
			return false;
		if (Math.min(ax2, bx2) > Math.max(ax1, bx1))
			return false;
		if (Math.min(ay2, by2) > Math.max(ay1, by1))
			return false;
		// v1 and v2 cross the first segment's direction with the vectors to each endpoint of the
		// second, so their signs tell which side of the first line each endpoint lies on; v3 and
		// v4 do the same from the second segment.
		int v1 = (ax2 - ax1) * (by1 - ay1) - (bx1 - ax1) * (ay2 - ay1);
		int v2 = (bx2 - ax1) * (by1 - ay1) - (bx1 - ax1) * (by2 - ay1);
		int v3 = (ax1 - ax2) * (by2 - ay2) - (bx2 - ax2) * (ay1 - ay2);
		int v4 = (bx1 - ax2) * (by2 - ay2) - (bx2 - ax2) * (by1 - ay2);
		// Cross-product signs must differ (xor < 0) or be zero on both segments. A zero product
		// means an endpoint is collinear with the other segment's line.
		if (((v1 ^ v2) < 0 || v1 == 0 || v2 == 0) && ((v3 ^ v4) < 0 || v3 == 0 || v4 == 0))
			return true;
		return false;
	}
	

	// 1:has intersection;0:no intersection;Integer.MAX_VALUE:overlap
	public static int segmentIntersection(int ax1, int ay1, int bx1, int by1,
			int ax2, int ay2, int bx2, int by2) {
		// Uses the same bounding-box rejection and cross-product tests as segmentsIntersect.
		if (Math.max(ax2, bx2) < Math.min(ax1, bx1))
			return 0;
		if (Math.max(ay2, by2) < Math.min(ay1, by1))
			return 0;
		if (Math.min(ax2, bx2) > Math.max(ax1, bx1))
			return 0;
		if (Math.min(ay2, by2) > Math.max(ay1, by1))
			return 0;
		int v1 = (ax2 - ax1) * (by1 - ay1) - (bx1 - ax1) * (ay2 - ay1);
		int v2 = (bx2 - ax1) * (by1 - ay1) - (bx1 - ax1) * (by2 - ay1);
		int v3 = (ax1 - ax2) * (by2 - ay2) - (bx2 - ax2) * (ay1 - ay2);
		int v4 = (bx1 - ax2) * (by2 - ay2) - (bx2 - ax2) * (by1 - ay2);
		if (((v1 ^ v2) < 0 || v1 == 0 || v2 == 0) && ((v3 ^ v4) < 0 || v3 == 0 || v4 == 0)) {
			// Both products zero on either side means all four points lie on one line, which is
			// reported as Integer.MAX_VALUE instead of a single crossing.
			if ((v1 == 0 && v2 == 0) || (v3 == 0 && v4 == 0))
				return Integer.MAX_VALUE;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Computes a point only when segmentIntersection returns 1; collinear overlap and no
	 * intersection both leave p as null.
	 */
	public static short[] intersectionPoint(int ax1, int ay1, int bx1, int by1,
			int ax2, int ay2, int bx2, int by2) {
		int intrs = segmentIntersection(ax1, ay1, bx1, by1, ax2, ay2, bx2, by2);
		short[] p = null;
		if (intrs == 1) {
			// Solves the two line equations with integer division, so each coordinate is truncated
			// toward zero before the cast to short; results must fit in a short.
			int y = (((bx2 - bx1) * (by2 - ay2) * (ay1 - by1) + by1 * (ax1 - bx1) * (by2 - ay2) - by2 * (ax2 - bx2) * (by1 - ay1))
					/ ((ax1 - bx1) * (by2 - ay2) - (ay1 - by1) * (bx2 - ax2)));
			int x = (((ay1 - ay2) * (bx1 - ax1) * (bx2 - ax2) + ax2 * (by2 - ay2) * (bx1 - ax1) - ax1 * (by1 - ay1) * (bx2 - ax2))
					/ ((bx2 - ax2) * (ay1 - by1) - (ax1 - bx1) * (by2 - ay2)));
			p = new short[] { (short) x, (short) y };
		} else if (intrs == 0) {
			p = null;
		}
		return p;
	}
	
	/**
	 * True when either endpoint lies inside the rectangle, bounds inclusive, or the segment
	 * crosses an edge. An edge is tested only when it lies on the side facing the first point,
	 * judged by lx1 or ly1; for example, the edge at rx1 is tested only when rx1 >= lx1.
	 */
	public static boolean lineIntersectsRect(int lx1,int ly1,int lx2,int ly2,
			int rx1, int ry1, int rx2, int ry2) {
		if ((rx1 <= lx1 && lx1 <= rx2 && ry1 <= ly1 && ly1 <= ry2)
				|| (rx1 <= lx2 && lx2 <= rx2 && ry1 <= ly2 && ly2 <= ry2))
			return true;
		if (rx1 >= lx1
				&& segmentsIntersect(lx1, ly1, lx2, ly2, rx1, ry1, rx1, ry2))
			return true;
		if (rx2 <= lx1
				&& segmentsIntersect(lx1, ly1, lx2, ly2, rx2, ry1, rx2, ry2))
			return true;
		if (ry1 >= ly1
				&& segmentsIntersect(lx1, ly1, lx2, ly2, rx1, ry1, rx2, ry1))
			return true;
		if (ry2 <= ly1
				&& segmentsIntersect(lx1, ly1, lx2, ly2, rx1, ry2, rx2, ry2))
			return true;
		return false;
	}
	
	/**
	 * Tests the segment from (px,py) to (lx,ly) against each edge facing the start point, using
	 * the same side filter as lineIntersectsRect, and keeps the crossing with the smallest squared
	 * distance from (px,py). Returns null when no tested edge gives a single crossing point; a
	 * collinear overlap with an edge gives no point.
	 */
	public static short[] nearestIntersection(int px,int py,int lx,int ly,
			int rx1, int ry1, int rx2, int ry2) {
		// Starts at Integer.MAX_VALUE so the first crossing found replaces it.
		int minDist = 2147483647;
		short[] res = null;
		int distnow=0;
		// vertical edge at rx1
		short[] nPoint = null;
		if (rx1 >= px) {
			nPoint = GameUtils.intersectionPoint(px, py, lx, ly,
					rx1, ry1, rx1, ry2);
			if (nPoint != null) {
				distnow = (px - nPoint[0]) * (px - nPoint[0])
						+ (py - nPoint[1]) * (py - nPoint[1]);
				if (distnow < minDist) {
					minDist = distnow;
					res=nPoint;
				}
				nPoint=null;
			}
		}
		// vertical edge at rx2
		if (rx2 <= px) {
			nPoint = GameUtils.intersectionPoint(px, py, lx, ly,
					rx2, ry1, rx2, ry2);
			if (nPoint != null) {
				distnow = (px - nPoint[0]) * (px - nPoint[0])
						+ (py - nPoint[1]) * (py - nPoint[1]);
				if (distnow < minDist) {
					minDist = distnow;
					res=nPoint;
				}
				nPoint=null;
			}
		}
		// horizontal edge at ry1
		if (ry1 >= py) {
			nPoint = GameUtils.intersectionPoint(px, py, lx, ly,
					rx1, ry1, rx2, ry1);
			if (nPoint != null) {
				distnow = (px - nPoint[0]) * (px - nPoint[0])
						+ (py - nPoint[1]) * (py - nPoint[1]);
				if (distnow < minDist) {
					minDist = distnow;
					res=nPoint;
				}
				nPoint=null;
			}
		}
		// horizontal edge at ry2
		if (ry2 <= py) {
			nPoint = GameUtils.intersectionPoint(px, py, lx, ly,
					rx1, ry2, rx2, ry2);
			if (nPoint != null) {
				distnow = (px - nPoint[0]) * (px - nPoint[0])
						+ (py - nPoint[1]) * (py - nPoint[1]);
				if (distnow < minDist) {
					minDist = distnow;
					res=nPoint;
				}
				nPoint=null;
			}
		}
		return res;
	}
	
	
	/**
	 * The returned path holds one (x,y) pair per step, beginning one step after (x0,y0), so the
	 * start point itself is not included.
	 */
	public static short[][] generatePoints(int x0,int y0,int vx,int vy,int liftSpeed,int gravity) {
		int lift=liftSpeed;
		int x=x0;
		int y=y0;
		int i=0;
		// The point count is twice the steps needed for the vertical speed liftSpeed to reach zero
		// under gravity. Example: liftSpeed=-2048 and gravity=512 give 4*2=8 points. gravity must be
		// nonzero and -liftSpeed/gravity must not be negative.
		short[][] points=new short[(-liftSpeed/gravity) * 2][2];
		for(int k=0;k<points.length;k++) {
			// Velocities carry 10 fractional bits, so vx=2048 moves 2 pixels per point. lift is the
			// vertical speed, and gravity is added to it at every step.
			x+=vx>>10;
			y+=vy>>10;
			y+=lift>>10;
			lift+=gravity;
			// Positions are stored as short, so they must fit that range.
			points[k][0]=(short)(x);
			points[k][1]=(short)(y);
		}
		return points;
	}
	
	/**
	 * Breaks lines at the split character, at newlines and, when lineWidth is non-zero, before the
	 * character that would bring the width to lineWidth or beyond; lineWidth 0 turns width breaks
	 * off. A first pass counts lines to size the array and a second pass fills it. Null text
	 * returns null.
	 */
	public static String[] wrapText(String text,Font font,char split,int lineWidth) {
		if (text==null) return null;
		int lines=1;
		int width=0;
		int wordsLen=0;
		int textLen=text.length();
		for(int i=0;i<textLen;i++) {
			if (text.charAt(i)==split || text.charAt(i)=='\n'||(lineWidth!=0&&width+font.charWidth(text.charAt(i)) >= lineWidth)) {
				lines+=1;
				width=0;
			}
			width+=font.charWidth(text.charAt(i));
		}
		String[] texts=new String[lines];
		texts[0]="";
		int index=0;
		width=0;
		int lastWordStart=0;
		int lastWordLen=0;
		int line=0;
		int p=0;
		int lastP=0;
		while (p<textLen) {
			while(p<textLen && text.charAt(p)!=split && text.charAt(p)!='\n' && (lineWidth==0||(lineWidth!=0&&width + font.charWidth(text.charAt(p))<lineWidth))) {
				width+=font.charWidth(text.charAt(p));
				p++;
			}
			texts[line]=text.substring(lastP,p);
			line++;
			width=0;
			// A separator is consumed and belongs to neither line; a width break consumes nothing,
			// so the next line starts with the character that did not fit.
			if (p<textLen&&(text.charAt(p)==split||text.charAt(p)=='\n')) {
				p++;
			}
			lastP=p;
		}
		// The count pass can give more lines than were filled, so null entries are dropped from
		// the end, copying into an array one shorter each time.
		while (texts[texts.length-1]==null) {
			String[] texts_=new String[texts.length-1];
			arrayCopy(texts,0,texts_,0,texts_.length);
			texts=texts_;
			texts_=null;
		}
		return texts;
	}
	
	/**
	 * Thin wrapper over System.arraycopy; src and dst must be arrays of compatible types.
	 */
	public static void arrayCopy(Object src,int srcStart,Object dst, int dstStart,int count) {
		System.arraycopy(src, srcStart, dst, dstStart, count);
	}
	
	/**
	 * Fully opaque colors use fillRect; partly transparent ones fill a width*height ARGB buffer
	 * drawn with alpha processing. An alpha byte of zero draws nothing.
	 */
	public static final void fillRectWithAlpha(Graphics g, int x, int y,
			int width, int height, int color) {

		if (width <= 0 || height <= 0)
			return;

		if ((color & 0xff000000) == 0xff000000) {
			// because there's no alpha, use the fill rect.
			g.setColor(color);
			g.fillRect(x, y, width, height);
		} else if ((color & 0xff000000) != 0) {
			// because we're using alpha, use drawRGB()
			int rgb[] = new int[width * height];

			// fill the array by repeatedly doubling the already filled part
			rgb[0] = color;
			int start;
			// Example: for 10 pixels the copies are 1, 2, 4 and then the remaining 2, filling the
			// buffer in four arraycopy calls.
			for (start = 1; start < rgb.length;) {
				int copyLength;
				if ((start + start) > rgb.length) {
					copyLength = rgb.length - start;
				} else {
					copyLength = start;
				}
				System.arraycopy(rgb, 0, rgb, start, copyLength);
				start += copyLength;
			}

			g.drawRGB(rgb, 0, width, x, y, width, height, true);
		}
	}
	
	/**
	 * Three copies in shadowC at one-pixel offsets right, down and down-right, then the text in c
	 * on top, so the shadow shows to the lower right; the color is left as c.
	 */
	public static void drawStringShadow(Graphics g, String txt, int x, int y, int shadowC, int c, int anchor) {
		g.setColor(shadowC);
		GameScreen.drawAlignedString(g, txt, x+1,y+1, anchor);
		GameScreen.drawAlignedString(g, txt, x+1,y, anchor);
		GameScreen.drawAlignedString(g, txt, x,y+1, anchor);
		g.setColor(c);
		GameScreen.drawAlignedString(g, txt, x, y, anchor);
	}
	
	/**
	 * Four copies in shadowC at the diagonal one-pixel offsets, then the text in c on top, which
	 * gives an outline; the color is left as c.
	 */
	public static void drawStringOutline(Graphics g, String txt, int x, int y, int shadowC, int c, int anchor) {
		g.setColor(shadowC);
		GameScreen.drawAlignedString(g, txt, x-1,y-1, anchor);
		GameScreen.drawAlignedString(g, txt, x+1,y-1, anchor);
		GameScreen.drawAlignedString(g, txt, x-1,y+1, anchor);
		GameScreen.drawAlignedString(g, txt, x+1,y+1, anchor);
		g.setColor(c);
		GameScreen.drawAlignedString(g, txt, x, y, anchor);		
	}
	

	/**
	 * Each row holds x, y, dx, dy, size and remaining frames as shorts. A new particle takes the
	 * first slot whose frame count is zero or less; when all 300 slots are live, it is dropped
	 * silently.
	 */
	public static void addParticle(int x,int y,int dx,int dy,int size,int frames) {
		if (particles==null) particles=new short[300][6];
		for(int i=0;i<300;i++) {
			if (particles[i][5]<=0) {
				particles[i][0]=(short)x;
				particles[i][1]=(short)y;
				particles[i][2]=(short)dx;
				particles[i][3]=(short)dy;
				particles[i][4]=(short)size;
				particles[i][5]=(short)frames;
				break;
			}
		}
	}
	
	/**
	 * Spawns two flakes per call in a margin around the view, then draws each live particle as a
	 * filled circle relative to (x0,y0), moves it by its velocity and counts down its frames.
	 */
	public static void drawSnowflakes(Graphics g, int x0,int y0,int width, int height,int layer) {
		addParticle(randomInRange(x0-120,x0+width+120),
				randomInRange(y0-160,y0+height+160),
				randomInRange(-2,2),randomInRange(2,4),randomInRange(3,5),randomInRange(80,120));
		addParticle(randomInRange(x0-120,x0+width+120),
				randomInRange(y0-160,y0+height+160),
				randomInRange(-2,2),randomInRange(2,4),randomInRange(3,5),randomInRange(80,120));
		// Sets a fixed 240 by 320 clip, replacing any clip the caller had set.
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		for(int a=0;a<300;a++) {
			if (particles[a][5]>0) {
				g.fillArc(particles[a][0]-x0, particles[a][1]-y0, particles[a][4],particles[a][4], 0, 360);
				particles[a][0]+=particles[a][2];
				particles[a][1]+=particles[a][3];
				particles[a][5]--;
				// Clamps the count at zero so addParticle treats the slot as free.
				if (particles[a][5]<=0) particles[a][5]=0;					
			}
		}					
	}
	
	/**
	 * Spawns eight drops per call, each moving by (-10,21) per frame for 20 frames, and draws each
	 * live particle as a line from its position to size pixels left and twice size down. Snow and
	 * rain share one particle pool.
	 */
	public static void drawRain(Graphics g, int x0,int y0,int width, int height,int layer) {
		for(int p=0;p<8;p++) {
			addParticle(randomInRange(x0-60,x0+width+60),
					randomInRange(y0-160,y0+height-80),
					-10,21,randomInRange(4,6),20);
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		for(int a=0;a<300;a++) {
			if (particles[a][5]>0) {
				g.drawLine(particles[a][0]-x0, particles[a][1]-y0, 
						particles[a][0]-x0-particles[a][4], particles[a][1]-y0+particles[a][4]*2);
				particles[a][0]+=particles[a][2];
				particles[a][1]+=particles[a][3];
				particles[a][5]--;
				if (particles[a][5]<=0) particles[a][5]=0;					
			}
		}			
	}
	
	/**
	 * Drops the pool so the next addParticle allocates a fresh one with every slot free.
	 */
	public static void clearParticles() {
		if (particles!=null) {
			for(int a=0;a<particles.length;a++) {
				particles[a]=null;
			}
			particles=null;
		}
	}
	
}
