/*
 * One layer of a tiled background, read from a stream and drawn relative to a camera position.
 * read fills the fields in a layout that depends on the type byte; loadImage then fetches the
 * image through GameLoop, and release returns it and clears the data. Types 0 and 1 are single
 * images, static or moving and scroll-repeating respectively; types 2 and 3 are grids of
 * map.mapCols by map.mapRows entries stored as shorts or bytes. The owning TiledBackground
 * supplies grid size, tile size, view size and frame counter; update moves type 0 layers, and draw
 * renders types 0 to 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLayer {
	public TiledBackground map;
	
	public byte type;
	public String imagePath;
	public Image image;
	public boolean patched=false;
	public int patchOffset;
	public byte[] patchData;
	public int x,y;
	public int startX,startY;
	public int timer;
	public boolean forward=true;
	public int cacheId;
	public int hiddenTime,shownTime;
	
	public short[] data;
	
	public byte[] tileData;
	
	public MapLayer(TiledBackground bg) {
		map=bg;
	}
	
	/**
	 * The order is image path, patched flag and optional patch (offset and length as shorts, then
	 * the bytes), then the type and its body. Types 2 and 3 need map.mapCols and map.mapRows
	 * already set; an unknown type reads no body.
	 */
	public void read(DataInputStream dis) throws IOException {
		imagePath=dis.readUTF();
		patched=dis.readBoolean();
		if (patched) {
			patchOffset=dis.readShort();
			patchData = new byte[dis.readShort()];
			dis.readFully(patchData);
		}
		type=dis.readByte();
		switch(type) {
		case 0:
		case 1:
			x=dis.readShort();
			y=dis.readShort();
			startX=x;
			startY=y;
			hiddenTime = dis.readShort();
			shownTime = dis.readShort();
			int len=(type==0?6:2);
			data=new short[len];
			for(int i=0;i<len;i++) {
				data[i]=dis.readShort();
			}
			break;
		case 2:
			data=new short[map.mapCols*map.mapRows];
			for(int i=0;i<data.length;i++) {
				data[i]=dis.readShort();
			}
			break;
		case 3:
			tileData=new byte[map.mapCols*map.mapRows];
			for(int i=0;i<tileData.length;i++) {
				tileData[i]=dis.readByte();
			}
			break;
		}
	}
	/**
	 * Type 3 layers load no image.
	 */
	public void loadImage() {
		if (type!=3) {
			if (patched) {
				image=GameLoop.getImageFromBytes(0, imagePath, patchOffset, patchData);
			} else {
				image=GameLoop.getImage(0, imagePath);
			}
		}
	}
	public void release() {
		if (patched) GameLoop.removeBytesImage(imagePath, cacheId, patchOffset, patchData);
		else GameLoop.removeImage(imagePath, cacheId);
		imagePath=null;
		image=null;
		data=null;
		tileData=null;
	}
	
	public void draw(Graphics g, int cx, int cy) {
		// With both times set, the layer repeats a cycle of shownTime+hiddenTime frames, drawn for the
		// first shownTime frames and hidden for the rest. Example: shown=10 and hidden=5 give frames
		// 0-9 drawn and 10-14 hidden.
		if (hiddenTime > 0 && shownTime > 0 && (map.frameCount % (hiddenTime+shownTime)) >= shownTime) {
			return;
		}
		if (type==0) drawStatic(g, cx, cy);
		else if (type==1) drawScrolling(g,cx,cy);
		else if (type==2) drawTiles(g,cx,cy);
	}
	
	public void drawStatic(Graphics g,int cx, int cy) {
		g.setClip(0,0,240,320);
		int x0=x-cx;
		int y0=y-cy;
		if (GameUtils.rectsIntersect(x, y, x+image.getWidth(), y+image.getHeight(),cx, cy, cx+map.viewWidth, cy+map.viewHeight)) {
			// Bits 0x01 and 0x02 of data[0] become the two flags passed to GameScreen.toBits; a
			// result of 0 draws the image unchanged.
			int transform=GameScreen.toBits((data[0]&0x01)!=0, (data[0]&0x02)!=0);
			if (transform==0)
			g.drawImage(image, x0, y0, 0);
			else
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x0, y0, 0);			
		}
	}
	
	public void drawScrolling(Graphics g,int cx,int cy) {
		g.setClip(0,0,240,320);
		boolean repeH=(data[0]&0x01)!=0;
		boolean repeV=(data[0]&0x02)!=0;
		short scrollRatio=data[1];
		int dw=image.getWidth();
		int dh=image.getHeight();
		int sx=0;
		int sy=0;
		if (repeH || repeV) {
			if (repeH) {
				// The camera distance is scaled by scrollRatio percent. Example: camera 200 pixels
				// past x with scrollRatio 50 gives sx=-100.
				sx=-((cx-x)*scrollRatio/100);
				int sy0=-((cy-y)*scrollRatio/100);
				while(sx<map.viewWidth) {
					if (repeV) {
						sy=sy0;
						while (sy<map.viewHeight) {
							g.drawImage(image, sx, sy, 0);
							sy+=dh;
						}						
					}
					else {
						sy=-y;
						g.drawImage(image, sx, sy, 0);
					}
					sx+=dw;
				}
			}
			else {
				if (!repeH && repeV) {
					sx=-((cx-x)*scrollRatio/100);
					sy=-((cy-y)*scrollRatio/100);
					while (sy<map.viewHeight) {
						g.drawImage(image, sx, sy, 0);
						sy+=dh;
					}
				}
			}
		} else {
			drawStatic(g, cx, cy);
		}		 
	}
	
	public void drawTiles(Graphics g,int cx,int cy) {
		int cx0=g.getClipX();
		int cy0=g.getClipY();
		int cw=g.getClipWidth();
		int ch=g.getClipHeight();		
		// sx and sy start at minus the camera's offset inside its tile. Example: tileWidth 16 and
		// cx 40 give sx=-8 and first column 2.
		int sx=(cx%(map.tileWidth))!=0?-(cx%(map.tileWidth)):0;
		int sy=(cy%(map.tileHeight))!=0?-(cy%(map.tileHeight)):0;
		for(int ty=cy/map.tileHeight;ty<=(cy+map.viewHeight)/map.tileHeight;ty++) {
			if (ty<map.mapRows) {
				sx=(cx%(map.tileWidth))!=0?-(cx%(map.tileWidth)):0;
				for(int tx=cx/map.tileWidth;tx<=(cx+map.viewWidth)/map.tileWidth;tx++) {
					if (tx<map.mapCols) {
						short tileNo=-1;
						if (type==2) {
							tileNo=data[ty*map.mapCols+tx];			
						} else if (type==3) {
							tileNo=tileData[ty*map.mapCols+tx];
						}
						// Bits 0x4000 and 0x2000 give the transform, and the low 12 bits index
						// tiles left to right, top to bottom in the image.
						if (tileNo!=-1) {
							int trans=GameScreen.toBits((tileNo & 0x4000) != 0,
									(tileNo & 0x2000) != 0);							
							tileNo&=0x0fff;
							int imgTcols=image.getWidth()/map.tileWidth;
							int srcX=(tileNo%imgTcols)*map.tileWidth;
							int srcY=(tileNo/imgTcols)*map.tileHeight;
							g.setClip(sx, sy, map.tileWidth,map.tileHeight);
							g.clipRect(sx, sy, map.tileWidth,map.tileHeight);
							// Without a transform, the whole image is drawn shifted so the tile
							// lands at (sx,sy) and the clip hides the rest; anchor 20 is TOP|LEFT.
							if (trans==0)
							g.drawImage(image, sx-srcX, sy-srcY, 20);
							else g.drawRegion(image, srcX, srcY, map.tileWidth, map.tileHeight, trans, sx, sy, 0);
						}
						sx+=map.tileWidth;
					}
				}
				sy+=map.tileHeight;
			}
		}
		// Restores the caller's clip saved on entry.
		g.setClip(cx0, cy0, cw, ch);	
		g.clipRect(cx0, cy0, cw, ch);
	}
	
	/**
	 * Only type 0 moves. With data[1]=1 it moves data[2],data[3] per frame for data[4] frames,
	 * then data[5] holds (0), reverses (1) or restarts (2). With data[1]=2 it circles the start
	 * with radius data[2], advancing timer by data[4] each frame.
	 */
	public void update() {
		if (type==0) {
			if (data[1]==1) {
				timer++;
				if (timer==data[4]) {
					if (data[5]==0) timer--;
					else if (data[5]==1) {
						timer=0;
						forward=!forward;
					} else if (data[5]==2){
						timer=0;
					}
				}
				x=startX+(forward?timer*data[2]:(data[4]-timer)*data[2]);
				y=startY+(forward?timer*data[3]:(data[4]-timer)*data[3]);
			} else if (data[1]==2) {
				// A timer of zero or below gets 360, five full turns of 72, added so sinOf
				// receives a non-negative index.
				int tmpTime=(timer>0?timer:timer+360);
				x=(short)(((startX<<8))+(data[2]*GameUtils.sinOf(tmpTime)) >> 8);
				y=(short)(((startY<<8))+(data[2]*GameUtils.cosOf(tmpTime)) >> 8);
				timer+=data[4];		
			}
		}
	}
}
