/*
 * Gives a sprite combat behaviour: a squared-distance range test, shot spawning, and tile rules
 * that move it between draw layers. fireAt aims at another sprite's body-box centre. When there is
 * no target it falls back to fireInDirection with aimMode. Both methods pick a velocity and power
 * by shot type, then pass the shot to level2.spawnEffect with this actor as owner and, for most
 * types, range as its reach. Direction codes 0, 1, 2 and 3 mean +x, +y, -x and -y. isBlockingTile
 * and updateTerrain extend the superclass terrain handling by comparing the tile under the actor
 * with tileType and prevTileType.
 */
package unnamed;

public class Actor extends Sprite2 {
    public int shotCount;
    public int hitPoints;
    /**
     * Default power handed to spawnEffect. Type 2 spreads and the default shot type use it, while
     * types 6, 10, 11, 12 and 13 use fixed values instead.
     */
    public int shotPower;
    /**
     * Radius in posX/posY units. isInRange compares squared distances against its square, and most
     * shots carry it as their range argument.
     */
    public int range;
    public int reloadTime;
    public int burstSize;
    public int cooldown;
    public int health;
    /**
     * Direction code 0..3 that fireAt uses when it has no sprite to aim at. Both constructors
     * start it at 0, which means +x.
     */
    public int aimMode;
    public Sprite2 target;
    /**
     * Copy of bodyBox[1] taken in init.
     */
    public short homeY;

    public Actor() {
        this.aimMode = 0;
    }

    public Actor(final Level2 level2) {
        super(level2);
        this.aimMode = 0;
    }

    public void init() {
        super.init();
        // Read after super.init, so it captures bodyBox[1] as the superclass leaves it.
        this.homeY = this.bodyBox[1];
    }

    /**
     * Compares the squared distance with range squared, so no square root is needed. A sprite
     * exactly on the boundary counts as in range: dx 3, dy 4 and range 5 give 25, which is not
     * above 25, so the result is true. A null sprite is never in range.
     */
    public boolean isInRange(final Sprite2 other) {
        if (other == null) {
            return false;
        }
        final int dx = this.posX - other.posX;
        final int dy = this.posY - other.posY;
        if (dx * dx + dy * dy > this.range * this.range) {
            return false;
        }
        return true;
    }

    /**
     * x, y is the start position; 16384 is the full axis velocity
     */
    public Unit fireInDirection(final int direction, int x, int y, int shotType) {
        int shotVelX = 0;
        int shotVelY = 0;
        // Starts as shotPower. Types 10, 11 and 13 overwrite it, and types 6 and 2 return early
        // with their own power, so only the default branch spawns with this starting value.
        int power = this.shotPower;
        switch (shotType) {
            case 6: {
                switch (direction) {
                    case 0: {
                        // type 6 sprays forward: 4096..8192 along the axis, up to 4096 sideways,
                        // starting from the player's spray offset shifted 4 down
                        shotVelX = 8192 + GameUtils.randomInRange(-4096, 0);
                        shotVelY = GameUtils.randomInRange(-4096, 4096);
                        break;
                    }
                    case 1: {
                        shotVelX = GameUtils.randomInRange(-4096, 4096);
                        shotVelY = 8192 + GameUtils.randomInRange(-4096, 0);
                        break;
                    }
                    case 2: {
                        shotVelX = -8192 + GameUtils.randomInRange(0, 4096);
                        shotVelY = GameUtils.randomInRange(-4096, 4096);
                        break;
                    }
                    case 3: {
                        shotVelX = GameUtils.randomInRange(-4096, 4096);
                        shotVelY = -8192 + GameUtils.randomInRange(0, 4096);
                        break;
                    }
                }
                x += Player.sprayOffsets[direction][0];
                y += Player.sprayOffsets[direction][1] + 4;
                // Type 6 returns here with power 3 and the raw direction code. It skips both the
                // directionOf step and the actor-type y offset below.
                return this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY, direction, 3, this.range, this);
            }
            // Types 10 and 11 set no velocity, so they spawn at rest with power 100 and a
            // direction derived from (0, 0).
            case 10: {
                power = 100;
                break;
            }
            case 11: {
                power = 100;
                break;
            }
            case 2: {
                // Type 2 fires from the vertical middle of the body box. The centre shot moves at
                // 16384 along the axis; it and its side shots all use shotPower and the raw
                // direction code.
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                // spread of four side shots; the centre shot is returned below
                switch (direction) {
                    case 0: {
                        shotVelX = 16384;
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY - 8192, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY - 4096, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY + 4096, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY + 8192, direction, this.shotPower, this.range, this);
                        break;
                    }
                    case 1: {
                        shotVelY = 16384;
                        this.level2.spawnEffect(shotType, x, y, shotVelX - 8192, shotVelY, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX - 4096, shotVelY, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX + 4096, shotVelY, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX + 8192, shotVelY, direction, this.shotPower, this.range, this);
                        break;
                    }
                    case 2: {
                        shotVelX = -16384;
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY - 8192, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY - 4096, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY + 4096, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY + 8192, direction, this.shotPower, this.range, this);
                        break;
                    }
                    case 3: {
                        shotVelY = -16384;
                        this.level2.spawnEffect(shotType, x, y, shotVelX - 8192, shotVelY, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX - 4096, shotVelY, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX + 4096, shotVelY, direction, this.shotPower, this.range, this);
                        this.level2.spawnEffect(shotType, x, y, shotVelX + 8192, shotVelY, direction, this.shotPower, this.range, this);
                        break;
                    }
                }
                // Returns before the actor-type offset below, so type 2 is shifted down only once.
                return this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY, direction, this.shotPower, this.range, this);
            }
            // Type 13 keeps the axis speed at 16384 with a sideways jitter in steps of 1024 (the
            // random value shifted left by 10). For vertical shots the actor's own velX is added,
            // so the shot carries the actor's horizontal motion. Power is fixed at 40.
            case 13: {
                switch (direction) {
                    case 0: {
                        shotVelX = 16384;
                        shotVelY = GameUtils.randomInRange(-1, 1) << 10;
                        break;
                    }
                    case 1: {
                        shotVelX = this.velX + (GameUtils.randomInRange(-1, 1) << 10);
                        shotVelY = 16384;
                        break;
                    }
                    case 2: {
                        shotVelX = -16384;
                        shotVelY = GameUtils.randomInRange(-1, 1) << 10;
                        break;
                    }
                    case 3: {
                        shotVelX = this.velX + (GameUtils.randomInRange(-1, 1) << 10);
                        shotVelY = -16384;
                        break;
                    }
                }
                power = 40;
                break;
            }
            // Every other shot type uses the same 16384 axis speed, a jitter from
            // randomInRange(-1, 2) shifted left by 10, and power shotPower.
            default: {
                switch (direction) {
                    case 0: {
                        shotVelX = 16384;
                        shotVelY = GameUtils.randomInRange(-1, 2) << 10;
                        break;
                    }
                    case 1: {
                        shotVelX = GameUtils.randomInRange(-1, 2) << 10;
                        shotVelY = 16384;
                        break;
                    }
                    case 2: {
                        shotVelX = -16384;
                        shotVelY = GameUtils.randomInRange(-1, 2) << 10;
                        break;
                    }
                    case 3: {
                        shotVelX = GameUtils.randomInRange(-1, 2) << 10;
                        shotVelY = -16384;
                        break;
                    }
                }
                power = this.shotPower;
                break;
            }
        }
        // The direction handed to spawnEffect is derived from the final velocity, not from the
        // requested code.
        final int shotDir = Sprite2.directionOf(shotVelX, shotVelY);
        // these actor types fire from y moved down by the vertical middle of the body box
        switch (this.type) {
            case 45: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 94: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 95: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 97: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 106: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 107: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 108: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 15: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
        }
        return this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY, shotDir, power, this.range, this);
    }

    /**
     * Aims from the centre of this actor's body box, offset by x and y, at the centre of aimed's
     * body box; the shot itself still spawns at x, y. Shot types not handled below spawn with zero
     * velocity and power 0.
     */
    public Unit fireAt(final Sprite2 aimed, int x, int y, final int shotType) {
        if (aimed == null) {
            return this.fireInDirection(this.aimMode, x, y, shotType);
        }
        // Body-box centres average indices 0 and 2 for x and 1 and 3 for y, so a box (2, 4, 10,
        // 20) gives (6, 12).
        final int fromX = x + (this.bodyBox[0] + this.bodyBox[2]) / 2;
        final int fromY = y + (this.bodyBox[1] + this.bodyBox[3]) / 2;
        final int toX = aimed.posX + (aimed.bodyBox[0] + aimed.bodyBox[2]) / 2;
        final int toY = aimed.posY + (aimed.bodyBox[1] + aimed.bodyBox[3]) / 2;
        int shotVelX = 0;
        int shotVelY = 0;
        int power = 0;
        switch (shotType) {
            case 4: {
                // Shift binds looser than subtraction, so this is (toX - fromX) << 10, then
                // divided by 12. A gap of 24 gives 24576 / 12 = 2048, so the speed grows with the
                // distance instead of being fixed.
                shotVelX = (toX - fromX << 10) / 12;
                shotVelY = (toY - fromY << 10) / 12;
                power = 100;
                break;
            }
            // Type 5 aims exactly like type 4 but carries power 0.
            case 5: {
                shotVelX = (toX - fromX << 10) / 12;
                shotVelY = (toY - fromY << 10) / 12;
                power = 0;
                break;
            }
            case 0:
            case 1: {
                // Types 0, 1 and 3 fire at the fixed speed 16384 along the angle to the target.
                // sin gives the x part and cos the y part, matching the angle convention
                // FixedMath.angleOf is used with here.
                final int dxFixed = FixedMath.toFixed(toX - fromX);
                final int dyFixed = FixedMath.toFixed(toY - fromY);
                shotVelX = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(FixedMath.angleOf(dxFixed, dyFixed))));
                shotVelY = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(FixedMath.angleOf(dxFixed, dyFixed))));
                power = this.shotPower;
                break;
            }
            case 3: {
                final int dxFixed = FixedMath.toFixed(toX - fromX);
                final int dyFixed = FixedMath.toFixed(toY - fromY);
                shotVelX = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(FixedMath.angleOf(dxFixed, dyFixed))));
                shotVelY = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(FixedMath.angleOf(dxFixed, dyFixed))));
                power = this.shotPower;
                break;
            }
            case 12: {
                final int dxFixed = FixedMath.toFixed(toX - fromX);
                final int dyFixed = FixedMath.toFixed(toY - fromY);
                // Type 12 moves at twice the normal speed, 32768, and passes the straight-line
                // distance to the target as its range instead of range; a gap of 30 by 40 gives
                // 50. It returns with direction 0 and power 100, skipping the y offset below.
                final int distance = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY))));
                final int fastVelX = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(32768), FixedMath.sin(FixedMath.angleOf(dxFixed, dyFixed))));
                final int fastVelY = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(32768), FixedMath.cos(FixedMath.angleOf(dxFixed, dyFixed))));
                return this.level2.spawnEffect(shotType, x, y, fastVelX, fastVelY, 0, 100, distance, this);
            }
        }
        final int direction = Sprite2.directionOf(shotVelX, shotVelY);
        // Same actor-type y offset as in fireInDirection. It moves the spawn point, not the aim
        // point computed above.
        switch (this.type) {
            case 45: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 94: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 95: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 97: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 106: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 107: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 108: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 15: {
                y += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
        }
        return this.level2.spawnEffect(shotType, x, y, shotVelX, shotVelY, direction, power, this.range, this);
    }

    public boolean isBlockingTile(final int tile) {
        // tile 11 always blocks; tiles 1..4 block unless the actor stands on that same tile or on
        // -1, 5..10 or 15
        return super.isBlockingTile(tile) || tile == 11 || (tile > 0 && tile < 5 && this.tileType != tile && this.tileType != -1 && this.tileType != 5 && this.tileType != 15 && this.tileType != 7 && this.tileType != 8 && this.tileType != 9 && this.tileType != 10 && this.tileType != 6);
    }

    public void updateTerrain() {
        super.updateTerrain();
        // Sampled after the superclass update, at posX, posY itself rather than at the body box.
        final int tile = this.tileAt(this.posX, this.posY);
        if (tile > 0 && tile < 5) {
            // tiles 1..4 put the actor on draw layer 0..3
            this.layer = tile - 1;
        }
        // In zone 4, stepping onto tile 10 from a layer tile 1..4 keeps that tile's layer, so
        // prevTileType 3 gives layer 2. Arriving on tile 10 from any other tile drops one layer
        // instead.
        if (this.zoneIndex == 4 && tile == 10 && this.prevTileType != 10 && this.prevTileType > 0 && this.prevTileType < 5) {
            this.layer = this.prevTileType - 1;
        } else if (this.zoneIndex == 4 && tile == 10 && this.prevTileType != 10) {
            --this.layer;
        } else if (this.zoneIndex == 4 && tile > 0 && tile < 5) {
            this.layer = this.tileType - 1;
        } else if (tile == 6 && this.prevTileType == 10) {
            ++this.layer;
        }
    }
}
