/*
 * Base game object: a pixel position moved by a fixed-point velocity, attack and body boxes stored
 * as edge offsets from that position, animation playback over the sequences of a shared AnimFrame,
 * and a flag word. update moves the sprite, handles the target-seek flag and refreshes onScreen,
 * and advanceFrame steps the animation. checkCollisions reports box overlaps with the level's
 * priority object, and between flagged sprites, as level triggers 4 to 7. The tile methods read
 * the map's collision layer to set tileType and layer or to push the sprite out of blocking tiles.
 * pushPlayer pushes the priority object out of this sprite's attack box.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	public int		posX;
	public int		posY;
	public int		prevX;
	public int		prevY;
	/**
	 * Destination that update uses only while flag bit 13 is set.
	 */
	public int		targetX;
	public int		targetY;
	public int		moveSpeed;
	public int		velX;		//	velocity (fixed 22.10)
	public int		velY;
	/**
	 * Velocity before the last change made through setAnimationVelocity.
	 */
	public int 	prevVelX;
	public int 	prevVelY;
	/**
	 * Each box holds left, top, right and bottom offsets from posX and posY; readFrom fills them.
	 */
	public short[]	attackBox = new short[0];
	public short[] bodyBox = new short[0];
	public short[] extraData = new short[0];
	public short	type;
	public short	objectIndex;
	public int		animIndex;
	public int 	prevAnimIndex;
	public int 	queuedAnim = -1;
	public int		frameIndex;
	/**
	 * Frame to draw, taken from the low 10 bits of the current sequence entry.
	 */
	public int 	frameId;
	public int		frameTick;
	public boolean looping = true;
	public boolean animFinished;
	public int		layer;
	public int 	tileType;
	public int 	prevTileType;
	/**
	 * Bits other than the five kept in boolean fields; bit 13 marks a move toward the target, and
	 * bit 0x200 enables sprite-to-sprite tests.
	 */
	public int		flags;
	public boolean flipX;
	public boolean flipY;
	public boolean active = true;
	public boolean inPlay;
	public boolean leaveOnEnd;
	public boolean onScreen = true;
	public AnimFrame animation;
	public Level2	level;
	public Sprite()
	{
	}

	/**
	 * If loading fails, the trace is printed and animation stays null.
	 */
	public Sprite( int animIndex, int variant )
	{
		try
		{
			animation = AnimFrame.loadFrame( animIndex, variant );
			animation.loadWithVariant( 0 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public Sprite( Level2 owner )
	{
		level = owner;
	}

	/**
	 * Reads type, animation index, layer, position, both boxes and a counted list of extra shorts,
	 * in that stream order.
	 */
	public void readFrom( DataInputStream in ) throws IOException
	{
		type = (short) in.readUnsignedByte();
		animIndex = in.readUnsignedByte();
		layer = in.readByte();
		flipX = ( flags & 0x01 ) != 0;
		flipY = ( flags & 0x02 ) != 0;
		inPlay = ( flags & 0x04 ) != 0;
		active = ( flags & 0x08 ) != 0;
		leaveOnEnd = ( flags & 0x100 ) != 0;
		posX = in.readShort();
		posY = in.readShort();
		attackBox = new short[4];
		attackBox[0] = in.readShort();
		attackBox[1] = in.readShort();
		attackBox[2] = in.readShort();
		// Boxes arrive as x, y, width and height and are turned into edges here: x -8 with width
		// 16 gives a right edge of 8.
		attackBox[2] = (short) ( attackBox[0] + attackBox[2] );
		attackBox[3] = in.readShort();
		attackBox[3] = (short) ( attackBox[1] + attackBox[3] );
		bodyBox = new short[4];
		bodyBox[0] = in.readShort();
		bodyBox[1] = in.readShort();
		bodyBox[2] = in.readShort();
		bodyBox[2] = (short) ( bodyBox[0] + bodyBox[2] );
		bodyBox[3] = in.readShort();
		bodyBox[3] = (short) ( bodyBox[1] + bodyBox[3] );
		byte extraCount = in.readByte();

		// With a count of zero or less, extraData keeps its current array.
		if( extraCount > 0 )
		{
			extraData = new short[extraCount];

			for( int i = 0; i < extraCount; i++ )
			{
				extraData[i] = in.readShort();
			}
		}
	}

	public Sprite copy()
	{
		return copyOf( this );
	}

	/**
	 * Shares the animation object but copies the three box arrays. Previous position, target,
	 * previous velocities, prevTileType, objectIndex, moveSpeed and queuedAnim are not carried
	 * over.
	 */
	public Sprite copyOf( Sprite source )
	{
		Sprite out = new Sprite();
		out.level = source.level;
		out.type = source.type;
		out.animation = source.animation;
		out.animIndex = source.animIndex;
		out.prevAnimIndex = source.prevAnimIndex;
		out.frameIndex = source.frameIndex;
		out.frameId = source.frameId;
		out.frameTick = source.frameTick;
		out.looping = source.looping;
		out.animFinished = source.animFinished;
		out.layer = source.layer;
		out.tileType = source.tileType;
		out.flags = source.flags;
		out.flipX = source.flipX;
		out.flipY = source.flipY;
		out.inPlay = source.inPlay;
		out.onScreen = source.onScreen;
		out.active = source.active;
		out.leaveOnEnd = source.leaveOnEnd;
		out.posX = source.posX;
		out.posY = source.posY;
		out.velX = source.velX;
		out.velY = source.velY;
		out.attackBox = new short[source.attackBox.length];
		System.arraycopy( source.attackBox, 0, out.attackBox, 0, source.attackBox.length );
		out.bodyBox = new short[source.bodyBox.length];
		System.arraycopy( source.bodyBox, 0, out.bodyBox, 0, source.bodyBox.length );
		out.extraData = new short[source.extraData.length];
		System.arraycopy( source.extraData, 0, out.extraData, 0, source.extraData.length );
		return out;
	}

	/**
	 * After release, the sprite must not be drawn, updated or collision-tested, because those
	 * steps read the box arrays and the animation.
	 */
	public void release()
	{
		if( animation != null )
		{
			animation.release();
			animation = null;
		}

		attackBox = null;
		bodyBox = null;
		extraData = null;
	}

	/**
	 * Bits 0 to 3 and 8 go to their boolean fields and do not change flags; any other bit goes to
	 * the flags word. getFlag() must keep the same mapping.
	 */
	public void setFlag( int bit, boolean enabled )
	{
		if( bit == 0 )
		{
			flipX = enabled;
		}
		else if( bit == 1 )
		{
			flipY = enabled;
		}
		else if( bit == 2 )
		{
			// Bits 2 and 3 go through setInPlay and setActive, which subclasses may override.
			setInPlay( enabled );
		}
		else if( bit == 3 )
		{
			setActive( enabled );
		}
		else if( bit == 8 )
		{
			leaveOnEnd = enabled;
		}
		else if( enabled )
		{
			flags |= 1 << bit;
		}
		else
		{
			flags &= ~( 1 << bit );
		}
	}

	public boolean getFlag( int bit )
	{
		if( bit == 0 )
		{
			return flipX;
		}

		if( bit == 1 )
		{
			return flipY;
		}

		if( bit == 2 )
		{
			return inPlay;
		}

		if( bit == 3 )
		{
			return active;
		}

		if( bit == 8 )
		{
			return leaveOnEnd;
		}

		return ( flags & ( 1 << bit ) ) != 0;
	}

	public void setActive( boolean value )
	{
		active = value;
	}

	public void setInPlay( boolean value )
	{
		inPlay = value;
	}

	public void setExtraData( int index, int value )
	{
		if( index >= extraData.length )
		{
			return;
		}

		extraData[index] = (short) value;
	}

	public short getExtraData( int index )
	{
		if( index >= extraData.length )
		{
			return -1;
		}

		return extraData[index];
	}

	public void enterPlay()
	{
		inPlay = true;
		active = true;
	}

	public void leavePlay()
	{
		inPlay = false;
		active = false;
		onScreen = false;
	}

	/**
	 * With reset false, asking for the current animation changes nothing; with reset true,
	 * playback restarts at frame 0. prevAnimIndex only changes when the index changes. A negative
	 * index changes nothing.
	 */
	public void setAnimation( int index, boolean reset )
	{
		if( !reset && animIndex == index || index < 0 )
		{
			return;
		}

		if( animIndex != index )
		{
			prevAnimIndex = animIndex;
		}

		animIndex = index;
		frameIndex = 0;

		if( animIndex >= 0 )
		{
			if( animIndex >= animation.sequences.length )
			{
				// An index past the end wraps by modulo.
				animIndex %= animation.sequences.length;
			}

			if( animation.sequences[animIndex].length != 0 )
			{
				// Each sequence entry keeps the frame id in its low 10 bits and the frame
				// duration in the bits above; an empty sequence keeps the old frameId.
				frameId = animation.sequences[animIndex][0] & 0x03FF;
			}
		}

		frameTick = 0;
		animFinished = false;
	}

	public void setAnimationLooped( int index, boolean loop, boolean reset )
	{
		setAnimation( index, reset );
		looping = loop;
	}

	public void setAnimationVelocity( int index, int vx, int vy, boolean loop, boolean reset )
	{
		setAnimation( index, reset );

		// prevVelX and prevVelY change only when the velocity differs, so they keep the last
		// different value.
		if( velX != vx || velY != vy )
		{
			prevVelX = velX;
			prevVelY = velY;
		}

		velX = vx;
		velY = vy;
		looping = loop;
	}

	public void setFrame( int frame )
	{
		// The frame wraps by the sequence length: frame 6 in a 4-frame sequence becomes 2.
		int req = frame % animation.sequences[animIndex].length;
		frameIndex = req;
		frameId = animation.sequences[animIndex][req] & 0x03FF;
		frameTick = 0;
	}

	public void playAnimationAt( int anim, int frame )
	{
		setAnimation( anim, true );
		setFrame( frame );
	}

	public void advanceFrame()
	{
		// frameTick counts calls spent on the current frame.
		frameTick++;

		if( animation != null && frameIndex < animation.sequences[animIndex].length )
		{
			// The duration sits in bits 10 to 15 of the entry: 0x0C05 holds frame 5 shown for 3
			// ticks. A duration of 0 or 1 advances on every call.
			if( frameTick >= ( ( animation.sequences[animIndex][frameIndex] & 0xFFFF ) >> 10 ) )
			{
				frameIndex++;

				//	loop sequence
				if( frameIndex >= animation.sequences[animIndex].length )
				{
					animFinished = true;

					if( leaveOnEnd && animFinished )
					{
						setInPlay( false );
					}

					// A looping sequence restarts at frame 0; otherwise the last frame is held and
					// animFinished stays true until setAnimation clears it.
					if( looping )
					{
						frameIndex = 0;
					}
					else
					{
						frameIndex--;
					}
				}

				frameId = animation.sequences[animIndex][frameIndex] & 0x3FF;
				frameTick = 0;
			}
		}
	}

	public void draw( Graphics g, int camX, int camY )
	{
		int drawX = posX - camX;
		int drawY = posY - camY;
		animation.draw( g, drawX, drawY, flipX, flipY, frameId );
	}

	public void update()
	{
		prevX = posX;
		prevY = posY;
		// The arithmetic shift drops the 10 fraction bits and floors: 8192 moves 8 px and -512
		// moves -1 px.
		posX += velX >> 10;
		posY += velY >> 10;

		if( this == level.priorityObject )
		{
			// The priority object is held so that its attack box stays inside the camera view.
			posX = GameUtils.clamp( posX, level.cameraX - attackBox[0], level.cameraX + level.viewWidth - attackBox[2] );
			posY = GameUtils.clamp( posY, level.cameraY - attackBox[1], level.cameraY + level.viewHeight - attackBox[3] );
		}

		//	flag 0x2000: moving toward the target position
		if( getFlag( 13 ) )
		{
			// Snapping to the target once it is within one step stops overshoot: at 8 px per step,
			// a move landing on 103 with targetX 100 snaps to 100.
			if( Math.abs( posX - targetX ) <= Math.abs( velX >> 10 ) )
			{
				posX = targetX;
			}

			if( Math.abs( posY - targetY ) <= Math.abs( velY >> 10 ) )
			{
				posY = targetY;
			}

			// Velocity is cleared and the flag dropped only when both axes have arrived.
			if( posX == targetX && posY == targetY )
			{
				velX = 0;
				velY = 0;
				setFlag( 13, false );
			}
		}

		// onScreen is true when the body box overlaps the camera view.
		onScreen = posX + bodyBox[2] >= level.cameraX
					&& posX + bodyBox[0] <= level.cameraX + level.viewWidth
					&& posY + bodyBox[3] >= level.cameraY
					&& posY + bodyBox[1] <= level.cameraY + level.viewHeight;
	}

	public void updateTerrain()
	{
		int result = tileAt( posX, posY );

		// Off-map (-1) and zero results leave tileType and prevTileType as they were.
		if( result > 0 )
		{
			prevTileType = tileType;
			tileType = result;
		}
	}

	public boolean attackHits( Sprite other, boolean ignoreTile )
	{
		if( other == null )
		{
			return false;
		}

		// Compares attack boxes at the current positions; unless ignoreTile is set, both sprites
		// must also share tileType.
		boolean hit = GameUtils.rectsIntersect( posX + attackBox[0], posY + attackBox[1], posX + attackBox[2], posY + attackBox[3], other.posX + other.attackBox[0], other.posY + other.attackBox[1], other.posX + other.attackBox[2], other.posY + other.attackBox[3] );

		if( ignoreTile )
		{
			return hit;
		}

		return tileType == other.tileType && hit;
	}

	public boolean prevAttackHits( Sprite other, boolean ignoreTile )
	{
		if( other == null )
		{
			return false;
		}

		// Same test at the previous positions, so a caller can tell a new overlap from a
		// continuing one.
		boolean hit = GameUtils.rectsIntersect( prevX + attackBox[0], prevY + attackBox[1], prevX + attackBox[2], prevY + attackBox[3], other.prevX + other.attackBox[0], other.prevY + other.attackBox[1], other.prevX + other.attackBox[2], other.prevY + other.attackBox[3] );

		if( ignoreTile )
		{
			return hit;
		}

		return tileType == other.tileType && hit;
	}

	public boolean bodyHits( Sprite other, boolean ignoreLayer )
	{
		if( other == null )
		{
			return false;
		}

		boolean hit = GameUtils.rectsIntersect( posX + bodyBox[0], posY + bodyBox[1], posX + bodyBox[2], posY + bodyBox[3], other.posX + other.bodyBox[0], other.posY + other.bodyBox[1], other.posX + other.bodyBox[2], other.posY + other.bodyBox[3] );

		if( ignoreLayer )
		{
			return hit;
		}

		// bodyHits filters by layer rather than by tileType.
		return layer == other.layer && hit;
	}

	public void init()
	{
	}

	public void checkCollisions()
	{
		// Triggers 4 and 5 report attack-box and body-box overlap with the priority object, after
		// naming this sprite as the source.
		if( attackHits( level.priorityObject, true ) )
		{
			level.setTriggerSource( type, objectIndex, animIndex );
			level.fireTrigger( 4 );
		}

		if( bodyHits( level.priorityObject, true ) )
		{
			level.setTriggerSource( type, objectIndex, animIndex );
			level.fireTrigger( 5 );
		}

		// Only sprites with bit 0x200 and inPlay test against each other, never against itself.
		if( ( flags & 0x200 ) != 0 )
		{
			for( int i = 0; i < level.objectCount; i++ )
			{
				if( level.objects[i] != null && level.objects[i] != this && level.objects[i].inPlay && ( level.objects[i].flags & 0x200 ) != 0 )
				{
					if( attackHits( level.objects[i], true ) )
					{
						level.setTriggerSource( type, objectIndex, animIndex );
						// Triggers 6 and 7 also name the other sprite as the attack or body
						// target.
						level.setAttackTarget( level.objects[i].type, level.objects[i].objectIndex, level.objects[i].animIndex );
						level.fireTrigger( 6 );
					}

					if( bodyHits( level.objects[i], true ) )
					{
						level.setTriggerSource( type, objectIndex, animIndex );
						level.setBodyTarget( level.objects[i].type, level.objects[i].objectIndex, level.objects[i].animIndex );
						level.fireTrigger( 7 );
					}
				}
			}
		}
	}

	public void collide()
	{
		checkCollisions();
	}

	public boolean enterTerrain()
	{
		// Returns false and changes nothing for any other tile, including off-map -1.
		int tile = tileAt( posX, posY );

		// Tile types 1 to 4 also set the layer; types 9 to 11 only set tileType.
		if( tile > 0 && tile < 5 || tile == 9 || tile == 10 || tile == 11 )
		{
			if( tile > 0 && tile < 5 )
			{
				layer = tile;
			}

			tileType = tile;
			return true;
		}
		else
		{
			return false;
		}
	}

	public int tileAt( int worldX, int worldY )
	{
		if( level.map == null || level.map.collisionLayer == null )
		{
			return -1;
		}
		
		// Integer division truncates toward zero, so x from -15 to -1 with 16 px tiles still maps
		// to column 0 and passes the bounds test.
		int col = worldX / level.map.tileWidth;
		int row = worldY / level.map.tileHeight;

		if( col >= level.map.mapCols || row >= level.map.mapRows || col < 0 || row < 0 )
		{
			return -1;
		}
		else
		{
			// Collision tiles are stored row-major, with mapCols entries per row.
			return level.map.collisionLayer.tileData[row * level.map.mapCols + col];
		}
	}

	public int tileAtGrid( int col, int row )
	{
		if( level.map == null || level.map.collisionLayer == null )
		{
			return -1;
		}
		else if( col >= level.map.mapCols || row >= level.map.mapRows || col < 0 || row < 0 )
		{
			return -1;
		}
		else
		{
			return level.map.collisionLayer.tileData[row * level.map.mapCols + col];
		}
	}

	public void resolveTileCollision()
	{
		// The attack box is converted to a tile span and clamped to the map, so a box partly off
		// the map tests only edge tiles.
		int worldLeft = posX + attackBox[0];
		int worldRight = posX + attackBox[2];
		int worldTop = posY + attackBox[1];
		int worldBottom = posY + attackBox[3];
		int leftCol = worldLeft / level.map.tileWidth;
		int topRow = worldTop / level.map.tileHeight;
		int rightCol = worldRight / level.map.tileWidth;
		int bottomRow = worldBottom / level.map.tileHeight;
		int minCol = GameUtils.clamp( leftCol, 0, level.map.mapCols - 1 );
		int maxCol = GameUtils.clamp( rightCol, 0, level.map.mapCols - 1 );
		int minRow = GameUtils.clamp( topRow, 0, level.map.mapRows - 1 );
		int maxRow = GameUtils.clamp( bottomRow, 0, level.map.mapRows - 1 );

		for( int col = minCol; col <= maxCol; col++ )
		{
			for( int row = minRow; row <= maxRow; row++ )
			{
				byte targetType = level.map.collisionLayer.tileData[row * level.map.mapCols + col];

				// A tile blocks when it is 0 or 6, or when it is 1 to 4 and differs from the
				// sprite's own tileType, unless that tileType is -1 or 6 to 10.
				if( targetType == 0 || targetType > 0 && targetType < 5 && tileType != targetType && tileType != -1 && tileType != 7 && tileType != 8 && tileType != 9 && tileType != 10 && tileType != 6 || targetType == 6 )
				{
					// Only edges moving into the tile are pushed back. With 16 px tiles, moving
					// left with minCol 2 puts the left edge at 48, the first pixel of column 3;
					// moving right with maxCol 5 puts the right edge at 79, the last pixel of
					// column 4.
					if( col == minCol && velX < 0 )
					{
						posX = ( col + 1 ) * level.map.tileWidth - attackBox[0];
					}

					if( col == maxCol && velX > 0 )
					{
						posX = col * level.map.tileWidth - attackBox[2] - 1;
					}

					if( row == minRow && velY < 0 )
					{
						posY = ( row + 1 ) * level.map.tileHeight - attackBox[1];
					}

					if( row == maxRow && velY > 0 )
					{
						posY = row * level.map.tileHeight - attackBox[3] - 1;
					}
				}
			}
		}
	}

	public void pushPlayer( boolean ignoreTile )
	{
		// Off-screen or inactive sprites do not push.
		if( !onScreen || !active )
		{
			return;
		}

		// The push happens only on the first call with overlap, when the previous positions did
		// not overlap.
		if( attackHits( level.priorityObject, ignoreTile ) && !prevAttackHits( level.priorityObject, ignoreTile ) )
		{
			// The priority object is set flush against the side it was moving into. Horizontal
			// motion wins over vertical, and with no velocity nothing moves.
			if( level.priorityObject.velX > 0 )
			{
				level.priorityObject.posX = posX + attackBox[0] - level.priorityObject.attackBox[2];
			}
			else if( level.priorityObject.velX < 0 )
			{
				level.priorityObject.posX = posX + attackBox[2] - level.priorityObject.attackBox[0];
			}
			else if( level.priorityObject.velY > 0 )
			{
				level.priorityObject.posY = posY + attackBox[1] - level.priorityObject.attackBox[3];
			}
			else if( level.priorityObject.velY < 0 )
			{
				level.priorityObject.posY = posY + attackBox[3] - level.priorityObject.attackBox[1];
			}

			// Setting the previous position to the corrected one makes the next call's
			// prevAttackHits start from there.
			level.priorityObject.prevX = level.priorityObject.posX;
			level.priorityObject.prevY = level.priorityObject.posY;
		}
	}
}
