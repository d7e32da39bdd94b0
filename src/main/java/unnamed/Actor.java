package unnamed;

/**
 * sprite that fires projectiles; direction 0..3 means +x, +y, -x, -y as the velocity cases show
 */
public class Actor extends Sprite2 {
    public int shotCount;
    public int ammo;
    public int speed;
    public int range;
    public int reloadTime;
    public int burstSize;
    public int cooldown;
    public int health;
    public int aimMode;
    public Sprite2 target;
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
        // must follow super.init, which prepares bodyBox
        this.homeY = this.bodyBox[1];
    }

    public boolean isInRange(final Sprite2 sprite2) {
        if (sprite2 == null) {
            return false;
        }
        final int n = this.posX - sprite2.posX;
        final int n2 = this.posY - sprite2.posY;
        // compares squared distances to avoid a square root; the bound is inclusive, e.g. dx 30,
        // dy 40, range 50 is in range
        if (n * n + n2 * n2 > this.range * this.range) {
            return false;
        }
        return true;
    }

    /**
     * n is the direction, n2/n3 the start position and n4 the projectile type; 16384 is the full
     * axis velocity
     */
    public Unit fireInDirection(final int n, int n2, int n3, int n4) {
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = this.speed;
        switch (n4) {
            case 6: {
                switch (n) {
                    case 0: {
                        // type 6 sprays forward: 4096..8192 along the axis, up to 4096 sideways,
                        // starting from the player body box shifted 4 down
                        n5 = 8192 + GameUtils.randomInRange(-4096, 0);
                        n6 = GameUtils.randomInRange(-4096, 4096);
                        break;
                    }
                    case 1: {
                        n5 = GameUtils.randomInRange(-4096, 4096);
                        n6 = 8192 + GameUtils.randomInRange(-4096, 0);
                        break;
                    }
                    case 2: {
                        n5 = -8192 + GameUtils.randomInRange(0, 4096);
                        n6 = GameUtils.randomInRange(-4096, 4096);
                        break;
                    }
                    case 3: {
                        n5 = GameUtils.randomInRange(-4096, 4096);
                        n6 = -8192 + GameUtils.randomInRange(0, 4096);
                        break;
                    }
                }
                final int n9 = 3;
                n2 += Player.sprayOffsets[n][0];
                n3 += Player.sprayOffsets[n][1] + 4;
                return this.level2.spawnEffect(n4, n2, n3, n5, n6, n, n9, this.range, this);
            }
            case 10: {
                n8 = 100;
                break;
            }
            case 11: {
                n8 = 100;
                break;
            }
            case 2: {
                // starts from the vertical middle of the body box
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                // spread of four side shots; the centre shot is returned below
                switch (n) {
                    case 0: {
                        n5 = 16384;
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 - 8192, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 - 4096, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 + 4096, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 + 8192, n, this.speed, this.range, this);
                        break;
                    }
                    case 1: {
                        n6 = 16384;
                        this.level2.spawnEffect(n4, n2, n3, n5 - 8192, n6, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5 - 4096, n6, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5 + 4096, n6, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5 + 8192, n6, n, this.speed, this.range, this);
                        break;
                    }
                    case 2: {
                        n5 = -16384;
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 - 8192, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 - 4096, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 + 4096, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5, n6 + 8192, n, this.speed, this.range, this);
                        break;
                    }
                    case 3: {
                        n6 = -16384;
                        this.level2.spawnEffect(n4, n2, n3, n5 - 8192, n6, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5 - 4096, n6, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5 + 4096, n6, n, this.speed, this.range, this);
                        this.level2.spawnEffect(n4, n2, n3, n5 + 8192, n6, n, this.speed, this.range, this);
                        break;
                    }
                }
                // only the centre shot is returned to the caller
                return this.level2.spawnEffect(n4, n2, n3, n5, n6, n, this.speed, this.range, this);
            }
            case 13: {
                switch (n) {
                    case 0: {
                        n5 = 16384;
                        // shifting by 10 scales the random step to units of 1024
                        n6 = GameUtils.randomInRange(-1, 1) << 10;
                        break;
                    }
                    case 1: {
                        // vertical shots carry the actor's own horizontal velocity
                        n5 = this.velX + (GameUtils.randomInRange(-1, 1) << 10);
                        n6 = 16384;
                        break;
                    }
                    case 2: {
                        n5 = -16384;
                        n6 = GameUtils.randomInRange(-1, 1) << 10;
                        break;
                    }
                    case 3: {
                        n5 = this.velX + (GameUtils.randomInRange(-1, 1) << 10);
                        n6 = -16384;
                        break;
                    }
                }
                n8 = 40;
                break;
            }
            default: {
                switch (n) {
                    case 0: {
                        n5 = 16384;
                        n6 = GameUtils.randomInRange(-1, 2) << 10;
                        break;
                    }
                    case 1: {
                        n5 = GameUtils.randomInRange(-1, 2) << 10;
                        n6 = 16384;
                        break;
                    }
                    case 2: {
                        n5 = -16384;
                        n6 = GameUtils.randomInRange(-1, 2) << 10;
                        break;
                    }
                    case 3: {
                        n5 = GameUtils.randomInRange(-1, 2) << 10;
                        n6 = -16384;
                        break;
                    }
                }
                n8 = this.speed;
                break;
            }
        }
        n7 = Sprite2.directionOf(n5, n6);
        // these actor types fire from the vertical middle of the body box instead of n3
        switch (this.type) {
            case 45: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 94: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 95: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 97: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 106: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 107: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 108: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 15: {
                n3 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
        }
        return this.level2.spawnEffect(n4, n2, n3, n5, n6, n7, n8, this.range, this);
    }

    /**
     * aims from the middle of this body box to the middle of the target's; with no target it fires
     * along aimMode
     */
    public Unit fireAt(final Sprite2 sprite2, int n, int n2, final int n3) {
        if (sprite2 == null) {
            return this.fireInDirection(this.aimMode, n, n2, n3);
        }
        final int n4 = n + (this.bodyBox[0] + this.bodyBox[2]) / 2;
        final int n5 = n2 + (this.bodyBox[1] + this.bodyBox[3]) / 2;
        final int n6 = sprite2.posX + (sprite2.bodyBox[0] + sprite2.bodyBox[2]) / 2;
        final int n7 = sprite2.posY + (sprite2.bodyBox[1] + sprite2.bodyBox[3]) / 2;
        int n8 = 0;
        int n9 = 0;
        int speed = 0;
        switch (n3) {
            case 4: {
                // subtraction binds before the shift, so this is (dx << 10) / 12, e.g. dx 24 gives
                // 2048
                n8 = (n6 - n4 << 10) / 12;
                n9 = (n7 - n5 << 10) / 12;
                speed = 100;
                break;
            }
            case 5: {
                n8 = (n6 - n4 << 10) / 12;
                n9 = (n7 - n5 << 10) / 12;
                speed = 0;
                break;
            }
            case 0:
            case 1: {
                final int n10 = FixedMath.toFixed(n6 - n4);
                final int n11 = FixedMath.toFixed(n7 - n5);
                // length is always 16384 whatever the distance; only the angle follows the target
                n8 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(FixedMath.angleOf(n10, n11))));
                n9 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(FixedMath.angleOf(n10, n11))));
                speed = this.speed;
                break;
            }
            case 3: {
                final int n12 = FixedMath.toFixed(n6 - n4);
                final int n13 = FixedMath.toFixed(n7 - n5);
                n8 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.sin(FixedMath.angleOf(n12, n13))));
                n9 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(16384), FixedMath.cos(FixedMath.angleOf(n12, n13))));
                speed = this.speed;
                break;
            }
            case 12: {
                final int n14 = FixedMath.toFixed(n6 - n4);
                final int n15 = FixedMath.toFixed(n7 - n5);
                // the target distance is passed in the range slot, at double velocity, from the
                // unshifted origin
                final int int1 = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed((n6 - n4) * (n6 - n4) + (n7 - n5) * (n7 - n5))));
                final int int2 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(32768), FixedMath.sin(FixedMath.angleOf(n14, n15))));
                final int int3 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(32768), FixedMath.cos(FixedMath.angleOf(n14, n15))));
                return this.level2.spawnEffect(n3, n, n2, int2, int3, 0, 100, int1, this);
            }
        }
        final int direction = Sprite2.directionOf(n8, n9);
        switch (this.type) {
            case 45: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 94: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 95: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 97: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 106: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 107: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 108: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
            case 15: {
                n2 += (this.bodyBox[1] + this.bodyBox[3]) / 2;
                break;
            }
        }
        return this.level2.spawnEffect(n3, n, n2, n8, n9, direction, speed, this.range, this);
    }

    public boolean isBlockingTile(final int n) {
        // tile 11 always blocks; tiles 1..4 block only while the actor stands on a different one
        // of 1..4, not on -1 or 5..10 or 15
        return super.isBlockingTile(n) || n == 11 || (n > 0 && n < 5 && this.tileType != n && this.tileType != -1 && this.tileType != 5 && this.tileType != 15 && this.tileType != 7 && this.tileType != 8 && this.tileType != 9 && this.tileType != 10 && this.tileType != 6);
    }

    public void updateTerrain() {
        super.updateTerrain();
        final int tile = this.tileAt(this.posX, this.posY);
        if (tile > 0 && tile < 5) {
            // tiles 1..4 put the actor on draw layer 0..3
            this.layer = tile - 1;
        }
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
