/*
 * Simulates and draws cars, pickups and scripted moving barriers in 16.16 fixed point, with world
 * units of 24 pixels and ticks of 83 ms. A controller instance (type 0 reads input bits, type 1
 * steers along waypoints, type 2 replays stored split times) writes throttle and turn modes into
 * its linked body. The body's update turns those modes into drift, speed, jumps, wall sliding,
 * skid and spray effects and checkpoint progress. Item instances are set up by spawn or deploy and
 * moved by advanceProjectile. Scripted instances play a byte script through tickAnimation and push
 * cars back in resolveCollision, while race-wide state is read from FixedMath statics.
 */
import javax.microedition.lcdui.Graphics;

final class RaceCar {
	    /**
	     * Indexed by the heading quarter (0..3) that directionFrame computes, so every quarter of
	     * the circle reuses the same eight body frames under a different draw transform.
	     */
	    private static int[] quarterTransforms = {
				0, 6, 3, 5
			};
	    /**
	     * Set to 255 by setVariant, 224 by spawn, 254 by setupScript and slot - 1 for a replay
	     * controller in reset; the code here only writes it.
	     */
	    protected int level;
	    /**
	     * Bit 2 holds type 8 and 9 items still in advanceProjectile and is set on scripted movers
	     * while their script runs; bit 16 is set for some item types in spawn.
	     */
	    private int flags;
	    /**
	     * Meaning depends on the role: a controller uses 0 player, 1 waypoint AI, 2 replay; a body
	     * uses it as the typeStats row (0..4) and paletteAssets block; items and scripted movers
	     * use it as their kind.
	     */
	    protected int type;
	    /**
	     * For a controller 1 means racing and 0 idle; for a scripted mover it holds the last
	     * opcode read by readNextCommand.
	     */
	    private int state;
	    /**
	     * World position in 16.16 units. For a car body it is the centre (draw subtracts half the
	     * span); for a scripted mover it is the top-left corner, since advance adds spanX and
	     * spanY to it.
	     */
	    protected int posX;
	    protected int posY;
	    /**
	     * Height above the track in 16.16 units; 196608 (3.0) is the height of the raised ground
	     * level and of a ramp launch.
	     */
	    protected int altitude;
	    /**
	     * Sprite size in world units: pixel size shifted left 16 and divided by 24.
	     */
	    protected int spanX;
	    protected int spanY;
	    /**
	     * Horizontal velocity for cars and items; scripted movers reuse it as their current scalar
	     * speed along their axis.
	     */
	    protected int velX;
	    /**
	     * Items count this down in milliseconds (83 per tick); scripted movers reuse it as the
	     * speed cap read by readSpeed.
	     */
	    private int lifetime;
	    protected int velY;
	    private int spriteAsset;
	    private int spriteTransform;
	    /**
	     * One row per body type, read by loadStats as: 0 top speed, 1 acceleration, 2 turn rate, 3
	     * grip ratio, 4 boost fuel, 5 reverse speed, 6 deceleration. Columns 5 and 6 are negative,
	     * so braking pushes speed down and reverse speed is a floor below zero. There are five
	     * rows, so a body type outside 0..4 throws.
	     */
	    public static final int[][] typeStats = {
			{
				334233, 13107, 8388608, 31457, 0, -137625, -16384
			}, {
				340787, 11796, 8323072, 32768, 0, -144179, -18350
			}, {
				327680, 10485, 8519680, 34078, 0, -131072, -18350
			}, {
				327680, 9175, 8454144, 35389, 0, -131072, -16384
			}, {
				347340, 10485, 8060928, 30146, 196608, -131072, -16384
			}
		};
	    /**
	     * Amount added per modifier step to typeStats columns 0 to 4, in the same column order.
	     */
	    private static int[] statScales = {
			8519, 655, 91750, 1310, 131072
		};
	    public static final int[] defaultStats = {
			262144, 6553, 7536640, 26214, 0
		};
	    /**
	     * 174080 is 2.65625 in 16.16, which is (2 × 0.4375)² + (2 × 0.6875)², the squared diagonal
	     * of the car box built in updateCorners; half its root is the centre-to-corner distance.
	     */
	    private static final int boundingRadius = FixedMath.sqrtFixed(174080) / 2;
	    /**
	     * Squared distance (about 2.656 units², back near 174080) beyond which two car boxes
	     * cannot touch, so collidesWith can skip the edge tests; the long product keeps the square
	     * from overflowing before the shift.
	     */
	    private static final int collisionRadiusSq = (int)((long)(2 * boundingRadius) * (2 * boundingRadius) >> 16);
	    
	    /**
	     * Three entries per body type, indexed by type * 3 + variant; -1 means the plain sheet 50
	     * + type is used with no palette swap.
	     */
	    private static int[] paletteAssets = {
			56, -1, 55, 
			57, -1, 58, 
			60, -1, 59, 
			62, -1, 61, 
			64, -1, 63
		};
	    
	    private int topSpeed;
	    private int reverseSpeed;
	    private int acceleration;
	    private int deceleration;
	    private int turnRate;
	    /**
	     * Multiplied by turnRate in loadStats to give grip, the per-tick rate at which travelAngle
	     * or the airborne angle catches up.
	     */
	    private int gripRatio;
	    private int grip;
	    public int maxBoostFuel;
	    /**
	     * The three surface factors are re-sampled from FixedMath at the car's position on each
	     * grounded update and scale top speed, acceleration and turning.
	     */
	    private int surfaceSpeedFactor;
	    private int surfaceAccelFactor;
	    private int surfaceTurnFactor;
	    /**
	     * Drained by 5439 per tick while boosting; reset fills it from maxBoostFuel.
	     */
	    public int boostFuel;
	    /**
	     * 0 coast, 1 accelerate, 2 brake or reverse, 3 and 4 coast with a speed floor; written by
	     * the controller through setThrottleMode.
	     */
	    private int throttleMode;
	    /**
	     * -2 and 2 turn at full rate, -1 and 1 at half, 0 not at all; negative values increase
	     * angle and positive ones decrease it.
	     */
	    private int turnMode;
	    protected boolean boosting;
	    /**
	     * Scalar speed along travelAngle in 16.16 units per tick; it goes negative when reversing.
	     */
	    public int speed;
	    /**
	     * Direction of motion. It lags behind angle, the facing, and the gap between them is the
	     * drift used for skid marks and the drift-coast throttle mode.
	     */
	    private int travelAngle;
	    private int velZ;
	    /**
	     * Facing in 16.16 degrees, kept in 0..360 by rotate.
	     */
	    private int angle;
	    /**
	     * Slots 0 and 1 are the front corners and 2 and 3 the rear ones, in order round the box;
	     * slots 4 and 5 hold last tick's rear corners for skid marks.
	     */
	    private int[] cornerX = new int[6];
	    private int[] cornerY = new int[6];
	    /**
	     * False after an update in which a wall turned the car; nudge does nothing then.
	     */
	    private boolean unobstructed;
	    public int raceRank;
	    public int lapsDone;
	    /**
	     * -1 after reset, so the first region 0 reached counts as checkpoint 0 (the next one)
	     * rather than a lap.
	     */
	    public int checkpoint;
	    /**
	     * Reset to Integer.MAX_VALUE and set to the race time at each counted checkpoint.
	     */
	    public int checkpointTime;
	    /**
	     * Last region the car was found in, or -1 before the first; passCheckpoint compares new
	     * regions against it.
	     */
	    private int trackSegment;
	    protected int lapQuarters;
	    protected int finishTime;
	    /**
	     * 0 or 196608 depending on the surface level under the car; altitude above it means
	     * airborne.
	     */
	    private int groundLevel;
	    /**
	     * -1 until the first surface level is read after reset, so that first reading is stored
	     * without moving the car.
	     */
	    private int lastSurface;
	    public boolean visible;
	    public boolean active;
	    /**
	     * Ticks left to show the time-penalty label over the car.
	     */
	    private int penaltyTimer;
	    /**
	     * Remaining time in milliseconds in race mode 1; drains 83 per tick and gains time
	     * bonuses.
	     */
	    public int timeLeft;
	    /**
	     * The controller that drives this body; update, toggleBoost and passCheckpoint dereference
	     * it, so a body must have one.
	     */
	    protected RaceCar owner;
	    private int spriteId;
	    private int variant;
	    private boolean occluded;
	    private int animFrame;
	    private boolean blocked;
	    protected RaceCar body;
	    /**
	     * Bit mask from setInput: 2 brake, 4 and 8 steer, 0x10 toggle boost.
	     */
	    private int input;
	    private int nextSplitTime;
	    /**
	     * From FixedMath.trackStat; in race mode 1 it packs laps * 4 + quarters, otherwise it is a
	     * time.
	     */
	    private int recordedResult;
	    /**
	     * Waypoint ring for an AI controller: slot 0 is the current target, slots 1 and 2 the ones
	     * passed before it; the seven arrays move together.
	     */
	    private int[] waypointIds = new int[3];
	    private int[] waypointXs = new int[3];
	    private int[] waypointYs = new int[3];
	    private int[] minXs = new int[3];
	    private int[] minYs = new int[3];
	    private int[] maxXs = new int[3];
	    private int[] maxYs = new int[3];
	    /**
	     * Milliseconds of AI boost left; when it reaches 0 boost is toggled off.
	     */
	    private int boostTimer;

	    /**
	     * Per-tick speed gain of a scripted mover, indexed by its kind (0 or 1).
	     */
	    private static final int[] moverAcceleration = {
			5439, 5439
		};
	    
	    /**
	     * Outward unit normals in 16.16 for the top, right, bottom and left edges of a scripted
	     * mover's box, in the order resolveCollision tests them.
	     */
	    private static final int[] wallNormals = {
			0, -65536, 65536, 0, 0, 65536, -65536, 0
		};
	    /**
	     * x, y and frame given to setupScript, restored by initPlayback when the script restarts
	     * from opcode 5.
	     */
	    private int[] spawnPose;
	    /**
	     * Milliseconds left in the current script wait; tickAnimation takes 83 per tick.
	     */
	    private int waitTimer;
	    private boolean waitingForTrigger;
	    private int triggerMode;
	    private int triggerId;
	    /**
	     * Index of the last script byte read; -1 before the first command.
	     */
	    private int scriptPos;
	    private byte[] scriptData;
	    private byte[] frameSeq;
	    /**
	     * Sign of motion along the mover's axis, +1 for opcode 0 and -1 for opcode 1.
	     */
	    private int dir;
	    /**
	     * Unit axis of the mover, set from its frame in initPlayback; one of the two is always 0.
	     */
	    private int dirX;
	    private int dirY;
	    private int segmentAsset;
	    /**
	     * Right and bottom of the mover box, refreshed by advance for resolveCollision.
	     */
	    private int rightEdge;
	    private int bottomEdge;
	    
	    
	    /**
	     * The transform is reset to 0 before measuring, so spanX and spanY are the untransformed
	     * size: a 48-pixel frame gives (48 << 16) / 24 = 131072, or 2.0 units.
	     */
	    private void setSprite(int sprite) {
	        spriteAsset = sprite;
	        spriteTransform = 0;
	        int spriteHandle = FixedMath.ensureSheetLoaded(spriteAsset);
	        spanX = (FixedMath.getTransformedWidth(spriteHandle, spriteTransform) << 16) / 24;
	        spanY = (FixedMath.getTransformedHeight(spriteHandle, spriteTransform) << 16) / 24;
	    }

	    private void setPosition(int x, int y) {
	        posX = x;
	        posY = y;
	    }

	    public final boolean hasFlag(int mask) {
	        return (flags & mask) != 0;
	    }
	    
	    private void setFlag(int mask, boolean enabled) {
	        // -1 - mask equals ~mask in two's complement, so clearing removes only the mask bits.
	        if (enabled)
	            flags |= mask;
	        else
	            flags &= -1 - mask;
	    }

	    /**
	     * Used on a body: reset later picks its palette from paletteAssets[type * 3 + variant], so
	     * variant must be 0..2.
	     */
	    public final void setVariant(int type, int variant) {
	        level = 255;
	        this.type = type;
	        this.variant = variant;
	    }

	    /**
	     * Draws shadow, surface effects, boost flames, body and penalty label in that order, under
	     * a clip that hides the part of a grounded car covered by an occluder rectangle; the
	     * caller's clip is restored at the end.
	     */
	    public final void draw(Graphics renderer) {
	        if (visible) {
	            int oldClipX = renderer.getClipX();
	            int oldClipY = renderer.getClipY();
	            int oldClipWidth = renderer.getClipWidth();
	            int oldClipHeight = renderer.getClipHeight();
	            // The clip starts as a 320-pixel band from the camera top in world pixels and is
	            // converted to screen space when setClip is called.
	            int clipY = FixedMath.cameraTop;
	            int clipHeight = 320;
	            int pixelX = FixedMath.toPixels(posX - spanX / 2);
	            int pixelY = FixedMath.toPixels(posY - spanY / 2);
	            int pixelWidth = FixedMath.toPixels(spanX);
	            int pixelHeight = FixedMath.toPixels(spanY);
	            int[] occluders;
				// occluderRects holds four ints per rectangle (x, y, width, height); the loop
				// walks them from the last one back.
				int boxIndex = (occluders = FixedMath.occluderRects).length;
	            for (int remaining = occluders.length / 4; --remaining >= 0;) {
	                boxIndex -= 4;
	                // Only cars on the ground are clipped; airborne cars draw over occluders.
	                if (altitude != 0)
	                    continue;
	                if (!FixedMath.rectsOverlap(occluders[boxIndex + 0], occluders[boxIndex + 1], occluders[boxIndex + 2], occluders[boxIndex + 3], pixelX, pixelY, pixelWidth, pixelHeight)) {
	                    occluded = false;
	                    continue;
	                }
	                occluded = true;
	                // If the occluder starts below the car's top, the clip ends at the occluder's
	                // top so only the part above it shows.
	                if (occluders[boxIndex + 1] > pixelY) {
	                    clipHeight = occluders[boxIndex + 1] - clipY;
	                    break;
	                }
	                // The occluder covers the car's bottom too, so nothing is drawn; setClip has
	                // not been called yet, so the caller's clip is still intact.
	                if (occluders[boxIndex + 1] + occluders[boxIndex + 3] >= pixelY + pixelHeight)
	                    return;
	                // Otherwise the clip starts at the occluder's bottom edge so only the part
	                // below it shows.
	                clipHeight = clipY + 320 - (occluders[boxIndex + 1] + occluders[boxIndex + 3]);
	                clipY = occluders[boxIndex + 1] + occluders[boxIndex + 3];
	                break;
	            }

	            int drawX = pixelX - FixedMath.cameraLeft;
	            int drawY = pixelY - FixedMath.cameraTop;
	            renderer.setClip(oldClipX, clipY - FixedMath.cameraTop, oldClipWidth, clipHeight);
	            int shadowOffsetX = 0;
	            int shadowOffsetY = 0;
	            // The shadow slides down-right as the car rises: altitude / 15.0 picks a point
	            // from 0 to a quarter unit, capped once altitude reaches 983040.
	            if (isAirborne())
	                shadowOffsetX = shadowOffsetY = FixedMath.min(16384, FixedMath.lerpFixed(0, 16384, FixedMath.divFixed(altitude, 983040)));
	            // directionFrame is evaluated before the last argument, so the spriteTransform
	            // passed here already matches this tick's heading.
	            FixedMath.drawFrameAt(FixedMath.ensureSheetLoaded(49), renderer, directionFrame(), drawX - 1 + FixedMath.toPixels(shadowOffsetX), drawY + 2 + FixedMath.toPixels(shadowOffsetY), spriteTransform);
	            int effectSprite = FixedMath.ensureSheetLoaded(41);
	            int effectRadius = FixedMath.getFrameHeight(effectSprite) / 2;
	            // Rounds the facing down to a multiple of 11 degrees, so effect positions move in
	            // steps rather than with every small turn.
	            int snappedAngle = angle - angle % 720896;
	            int headX = FixedMath.sinFixed(snappedAngle);
	            int headY = FixedMath.cosFixed(snappedAngle);
	            // Lengthwise offset matches the car's half-length in updateCorners; subtracting it
	            // moves backwards, because forward is (-sin, -cos).
	            int wheelOffsetX = 14336;
	            int wheelOffsetY = -45056;
	            int tireDx = FixedMath.mulFixed(wheelOffsetX, headY);
	            int tireDy = FixedMath.mulFixed(wheelOffsetX, headX);
	            int axleDx = FixedMath.mulFixed(wheelOffsetY, headX);
	            int axleDy = FixedMath.mulFixed(wheelOffsetY, headY);
	            // Both points sit behind the centre, one on each side; each is shifted by half the
	            // effect frame height so the frame is centred.
	            int rearWheelX = FixedMath.toScreenX(posX - axleDx - tireDx) - effectRadius;
	            int rearWheelY = FixedMath.toScreenY(posY + tireDy - axleDy) - effectRadius;
	            int frontWheelX = FixedMath.toScreenX(posX + tireDx - axleDx) - effectRadius;
	            int frontWheelY = FixedMath.toScreenY(posY - axleDy - tireDy) - effectRadius;
	            // Dust effects show only at two thirds or more of the current top speed; the
	            // surface is sampled midway between last tick's rear corners.
	            if (!isAirborne() && speed >= 2 * maxSpeedNow() / 3) {
	                int surfaceAtPoint = FixedMath.getSurfaceType((cornerX[5] + cornerX[4]) / 2, (cornerY[5] + cornerY[4]) / 2);
	                // Surfaces 6 and 7 get spray from update instead of an effect here.
	                if (surfaceAtPoint != 6 && surfaceAtPoint != 7) {
	                    int surfaceType = FixedMath.surfaceEffects[surfaceAtPoint];
	                    if (surfaceType == 2) {
	                        // Sheet 41 keeps three frames per effect kind: kind 2 at frames 3 to
	                        // 5, stepped by animFrame / 2.
	                        FixedMath.drawFrame(effectSprite, renderer, (surfaceType - 1) * 3 + animFrame / 2, rearWheelX, rearWheelY);
	                        FixedMath.drawFrame(effectSprite, renderer, (surfaceType - 1) * 3 + animFrame / 2, frontWheelX, frontWheelY);
	                    } else {
	                        // Other kinds draw one effect centred behind the car, 1.1 units back,
	                        // or about 0.917 for kinds 1 and 3.
	                        int markerAdvance = -72089;
	                        if (surfaceType == 1 || surfaceType == 3)
	                            markerAdvance = -60074;
	                        int markerX = posX - FixedMath.mulFixed(markerAdvance, FixedMath.sinFixed(snappedAngle));
	                        int markerY = posY - FixedMath.mulFixed(markerAdvance, FixedMath.cosFixed(snappedAngle));
	                        FixedMath.drawFrame(effectSprite, renderer, (surfaceType - 1) * 3 + animFrame / 2, FixedMath.toScreenX(markerX) - effectRadius, FixedMath.toScreenY(markerY) - effectRadius);
	                    }
	                }
	            }
	            if (boosting) {
	                // Boost flames use frames from 30 of the same sheet at both rear points.
	                FixedMath.drawFrame(effectSprite, renderer, 30 + animFrame / 2, rearWheelX, rearWheelY);
	                FixedMath.drawFrame(effectSprite, renderer, 30 + animFrame / 2, frontWheelX, frontWheelY);
	            }
	            FixedMath.drawFrameAt(spriteId, renderer, directionFrame(), drawX, drawY, spriteTransform);
	            // Shows a "+" and the formatted 2000 penalty while penaltyTimer runs after a type
	            // 8 item is dropped.
	            if (penaltyTimer > 0)
	                FixedMath.drawString(FixedMath.ensureFontLoaded(75), renderer, (new StringBuffer()).append("+").append(FixedMath.formatTime(2000)).toString(), drawX + pixelWidth / 2, drawY + pixelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	            renderer.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	        }
	    }

	    /**
	     * angle is in 16.16 degrees. (angle*8/90)>>16 gives the 11.25-degree step 0..31; step%8
	     * is the drawn frame, and step/8 gives the quarter 0..3 for the quarterTransforms lookup.
	     */
	    private final int directionFrame() {
	        // Example: angle 100 degrees is 6553600; shifted left 3 and divided by 90 gives
	        // 582542, and >> 16 gives step 8, so quarter 1 (transform 6) and frame 0. The largest
	        // angle, 360 degrees, shifts to 188743680, which fits in an int.
	        int step = (angle << 3) / 90;
	        spriteTransform = quarterTransforms[(step = step >> 16) / 8];
	        return step % 8;
	    }

	    /**
	     * Turns boost off if on, or on only when fuel remains; does nothing in the air.
	     */
	    private void toggleBoost() {
	        if (isAirborne())
	        	return;
	        if (boosting) {
	            boosting = false;
	            return;
	        }
	        if (boostFuel > 0) {
	            boosting = true;
	            if (owner.isPlayer())
	                FixedMath.vibrateHint();
	        }
	    }

	    /**
	     * Order matters. Boost fuel is drained first, then corners 2 and 3 are saved into 4 and 5
	     * as last tick's rear points for skid marks, then steering and speed run, then walls slide
	     * the move, and only after that is position committed and the surface and checkpoint
	     * checked.
	     */
	    public final void update() {
	        if (boosting) {
	            // When fuel hits 0 boost is turned off through toggleBoost, which skips the change
	            // while airborne.
	            boostFuel = FixedMath.max(0, boostFuel - 5439);
	            if (boostFuel == 0)
	                toggleBoost();
	        }
	        // Animation counter for the effect frames draw picks with animFrame / 2.
	        animFrame = FixedMath.wrapValue(animFrame + 1, 0, 6);
	        int oldX = posX;
	        int oldY = posY;
	        cornerX[4] = cornerX[2];
	        cornerY[4] = cornerY[2];
	        cornerX[5] = cornerX[3];
	        cornerY[5] = cornerY[3];
	        // In the air only the drawn angle turns, toward travelAngle at grip/2 per tick. It
	        // snaps to the target once the gap is smaller than one step. Speed is not changed in
	        // the air.
	        if (isAirborne()) {
	            if (!FixedMath.nearlyEqual(travelAngle, angle)) {
	                int angleDelta = FixedMath.angleDiff(travelAngle, angle);
	                int turnStep = grip / 2;
	                if (angleDelta > 0)
	                    angle = angleDelta < turnStep ? travelAngle : FixedMath.normalizeAngle(angle + turnStep);
	                else
	                    angle = FixedMath.abs(angleDelta) < turnStep ? travelAngle : FixedMath.normalizeAngle(angle - turnStep);
	            }
	        } else {
	            // Sampled at the position before this tick's move.
	            surfaceSpeedFactor = FixedMath.getSurfaceSpeedFactor(posX, posY);
	            surfaceTurnFactor = FixedMath.getSurfaceTurnFactor(posX, posY);
	            if (!FixedMath.nearlyEqual(travelAngle, angle)) {
	                // Per-tick catch-up of travelAngle: grip scaled by the surface, so slippery
	                // surfaces keep the car drifting longer.
	                int gripScaledSlope = FixedMath.mulFixed(surfaceTurnFactor, grip);
	                int angleDelta;
	                // 6553600 is 100 degrees. If travelAngle has fallen more than that behind
	                // angle, it is pulled back to exactly 100 degrees. Otherwise it drifts toward
	                // angle by gripScaledSlope per tick and snaps to it when close. This is the
	                // drift model.
	                if ((angleDelta = FixedMath.angleDiff(angle, travelAngle)) > 6553600)
	                    travelAngle = angleDelta - gripScaledSlope <= 6553600 ? FixedMath.normalizeAngle(travelAngle + gripScaledSlope) : FixedMath.normalizeAngle((travelAngle + angleDelta) + -6553600);
	                else if (angleDelta < -6553600)
	                    travelAngle = angleDelta + gripScaledSlope >= -6553600 ? FixedMath.normalizeAngle(travelAngle - gripScaledSlope) : FixedMath.normalizeAngle(travelAngle + angleDelta + 6553600);
	                else if (angleDelta >= 0)
	                    travelAngle = angleDelta >= gripScaledSlope ? FixedMath.normalizeAngle(travelAngle + gripScaledSlope) : angle;
	                else
	                    travelAngle = FixedMath.abs(angleDelta) >= gripScaledSlope ? FixedMath.normalizeAngle(travelAngle - gripScaledSlope) : angle;
	            }
	            surfaceAccelFactor = FixedMath.getSurfaceAccelFactor(posX, posY);
	            if (throttleMode == 0) {
	                // Mode 0 coasts: deceleration is negative in typeStats, so speed decays to 0
	                // and never below. Modes 3 and 4 coast as well, but do not drop under 2/3 or
	                // 3/4 of topSpeed.
	                speed = FixedMath.max(0, speed + FixedMath.mulFixed(3 * deceleration / 2, surfaceAccelFactor));
	            } else if (throttleMode == 1) {
	                // Boost multiplies the gain by 1.5 (98304); accelerate then caps speed at the
	                // boosted maximum.
	                int amount = FixedMath.mulFixed(acceleration, surfaceAccelFactor);
	                if (boosting)
	                    amount = FixedMath.mulFixed(amount, 98304);
	                accelerate(amount);
	            } else if (throttleMode == 2) {
	                // deceleration is negative, so braking goes through the negative branch of
	                // accelerate and can take speed down to the reverse floor.
	                int amount = FixedMath.mulFixed(deceleration, surfaceAccelFactor);
	                if (boosting)
	                    amount = FixedMath.mulFixed(amount, 98304);
	                accelerate(amount);
	            } else if (throttleMode == 3) {
	                speed = FixedMath.max(2 * topSpeed / 3, speed + FixedMath.mulFixed(deceleration, surfaceAccelFactor) / 4);
	            } else if (throttleMode == 4) {
	                speed = FixedMath.max(3 * topSpeed / 4, speed + FixedMath.mulFixed(deceleration, surfaceAccelFactor) / 4);
	            }
	            // Turning scales with speed / topSpeed, so a stopped car cannot turn and reversing
	            // turns the other way; at half top speed the turn is half turnRate times the
	            // surface factor.
	            int turn = FixedMath.mulFixed(FixedMath.mulFixed(turnRate, FixedMath.divFixed(speed, topSpeed)), surfaceTurnFactor);
	            if (turnMode < 0)
	                rotate(turnMode == -1 ? turn / 2 : turn);
	            else if (turnMode > 0)
	                rotate(turnMode == 1 ? -turn / 2 : -turn);
	        }
	        // Velocity follows travelAngle, not the facing, which is what makes a drifting car
	        // slide sideways. At travelAngle 0 the car moves towards smaller y.
	        velX = -FixedMath.mulFixed(speed, FixedMath.sinFixed(travelAngle));
	        velY = -FixedMath.mulFixed(speed, FixedMath.cosFixed(travelAngle));
	        int[] ramp;
	        int rampAngle;
	        // Looks for a ramp around the half-step point within the half-step's squared length. A
	        // ramp launches only if the car faces within 25 degrees (1638400) of the ramp
	        // direction; travelAngle then snaps to it and velZ comes from speed * 10 scaled by
	        // ramp[2].
	        if ((ramp = FixedMath.findRamp(posX + velX / 2, posY + velY / 2, FixedMath.squareFixed(velX / 2) + FixedMath.squareFixed(velY / 2))) != null && FixedMath.abs(FixedMath.angleDiff(rampAngle = FixedMath.vectorAngle(ramp[0], ramp[1]), angle)) <= 1638400) {
	            travelAngle = rampAngle;
	            velZ = FixedMath.mulFixed(speed * 10, ramp[2]);
	            altitude = 196608;
	        }
	        altitude += velZ;
	        // Gravity takes 27197 off velZ per tick while above ground. Landing clamps altitude to
	        // groundLevel, or to 0 if that is lower, and zeroes velZ.
	        if (altitude > groundLevel)
	            velZ -= 27197;
	        if (altitude < groundLevel) {
	            altitude = FixedMath.max(0, groundLevel);
	            velZ = 0;
	        }
	        // Held in an array so applyBarriers and the wall loop can trim the move in place.
	        int moveDelta[] = {
				velX, velY
			};
	        FixedMath.applyBarriers(this, moveDelta);
	        int[] walls = FixedMath.wallEdges;
	        // Below 3.0 altitude walls need layer bit 1, at or above it bit 2, so a car on the
	        // raised level ignores walls of the lower one.
	        int obstacleLayer = altitude < 196608 ? 1 : 2;
	        // Only walls listed for the cell at the destination are tested.
	        short[] nearbyWalls = FixedMath.getCellShapes(posX + moveDelta[0], posY + moveDelta[1]);
	        // Facing vector at the current speed, used to tell whether the car is pointing into a
	        // wall or only sliding along it.
	        int facingX = -FixedMath.mulFixed(speed, FixedMath.sinFixed(angle));
	        int facingY = -FixedMath.mulFixed(speed, FixedMath.cosFixed(angle));
	        int hitSide = 0;
	        // each wall is stored as 7 ints: segment, normal and layer mask
	        for (int wall = nearbyWalls.length; --wall >= 0;) {
	            int base = nearbyWalls[wall] * 7;
	            if ((obstacleLayer & walls[base + 6]) != 0) {
	                int endY = walls[base + 3];
	                int endX = walls[base + 2];
	                int startY = walls[base + 1];
	                // Tests whether the destination lies within 30976 (about 0.47 units) of the
	                // wall segment.
	                if (FixedMath.isWithinRadius(walls[base], startY, endX, endY, posX + moveDelta[0], posY + moveDelta[1], 30976)) {
	                    int normalY = walls[base + 5];
	                    int normalX = walls[base + 4];
	                    int dot;
	                    // Only a move against the normal is trimmed, so a car can always drive
	                    // away from a wall.
	                    if ((dot = FixedMath.dotProduct(moveDelta[0], moveDelta[1], normalX, normalY)) < 0) {
	                        if (FixedMath.dotProduct(facingX, facingY, normalX, normalY) < 0)
	                            hitSide = FixedMath.mulFixed(moveDelta[0], normalY) - FixedMath.mulFixed(moveDelta[1], normalX) <= 0 ? 2 : 1;
	                        // Removing the normal component slides the car along the wall: moving
	                        // (1, 0) into a wall with normal (-1, 0) gives dot -1 and leaves (0,
	                        // 0).
	                        moveDelta[0] -= FixedMath.mulFixed(dot, normalX);
	                        moveDelta[1] -= FixedMath.mulFixed(dot, normalY);
	                    }
	                }
	            }
	        }
	        if (hitSide == 0) {
	            unobstructed = true;
	        } else {
	            unobstructed = false;
	            // A hit facing into the wall turns the car 15 degrees away, ends any drift by
	            // aligning travelAngle, and cuts speed to 70%; corners are rebuilt for the new
	            // angle before move.
	            rotate(hitSide != 1 ? 983040 : -983040);
	            travelAngle = angle;
	            speed = 7 * speed / 10;
	            updateCorners();
	        }
	        // Position is committed only here, after barriers and walls have trimmed the step.
	        move(moveDelta[0], moveDelta[1]);
	        // Skid marks and spray are added only for grounded cars that are on screen and not
	        // under an occluder.
	        if (!occluded && FixedMath.isOnScreen(this) && !isAirborne()) {
	            int leftTrackSurface = FixedMath.getSurfaceType(cornerX[2], cornerY[2]);
	            int rightTrackSurface = FixedMath.getSurfaceType(cornerX[3], cornerY[3]);
	            int drift;
	            // Skid marks need a drift between 15 and 345 degrees; each runs from a rear corner
	            // now to where it was last tick.
	            if ((drift = FixedMath.wrapDistance(travelAngle, angle)) > 983040 && drift < 22609920) {
	                FixedMath.addSkidMark(cornerX[2], cornerY[2], cornerX[4], cornerY[4], FixedMath.skidColors[leftTrackSurface]);
	                FixedMath.addSkidMark(cornerX[3], cornerY[3], cornerX[5], cornerY[5], FixedMath.skidColors[rightTrackSurface]);
	            }
	            if (speed >= 2 * maxSpeedNow() / 3) {
	                // Spray goes from front corners 0 and 1 onto surfaces 6 and 7. The flag bits
	                // record which corner is further left (8 or 4), surface 7 (2), or for surface
	                // 6 whether corner 1 is above corner 3 (16 or 32).
	                int sprayDirection = cornerY[1] <= cornerY[3] ? 16 : 32;
	                int wheelSurface;
	                if ((wheelSurface = FixedMath.getSurfaceType(cornerX[0], cornerY[0])) == 7 || wheelSurface == 6) {
	                    int sprayFlags = 0;
	                    if (cornerX[0] < cornerX[1])
	                        sprayFlags |= 8;
	                    else
	                        sprayFlags |= 4;
	                    if (wheelSurface == 7)
	                        sprayFlags |= 2;
	                    else
	                        sprayFlags |= sprayDirection;
	                    FixedMath.addSpray(FixedMath.surfaceEffects[wheelSurface], cornerX[0], cornerY[0], sprayFlags);
	                }
	                if ((wheelSurface = FixedMath.getSurfaceType(cornerX[1], cornerY[1])) == 7 || wheelSurface == 6) {
	                    int sprayFlags = 0;
	                    if (cornerX[0] > cornerX[1])
	                        sprayFlags |= 8;
	                    else
	                        sprayFlags |= 4;
	                    if (wheelSurface == 7)
	                        sprayFlags |= 2;
	                    else
	                        sprayFlags |= sprayDirection;
	                    FixedMath.addSpray(FixedMath.surfaceEffects[wheelSurface], cornerX[1], cornerY[1], sprayFlags);
	                }
	            }
	        }
	        // Surface and checkpoint checks run only when the halved step squares to a nonzero
	        // value, so a car that has not moved keeps its ground level and region.
	        int stepX = (posX - oldX) / 2;
	        int stepY = (posY - oldY) / 2;
	        if (FixedMath.squareFixed(stepX) + FixedMath.squareFixed(stepY) > 0) {
	            // Level 1 is the raised surface at 3.0, other levels are the ground at 0, and -1
	            // means no surface was found and nothing changes.
	            int surfaceLevel = FixedMath.surfaceLevelAt(posX, posY, 30976);
	            if (surfaceLevel != -1) {
	                if (lastSurface != -1) {
	                    if (lastSurface != surfaceLevel) {
	                        // A grounded car is moved straight onto the new level; an airborne one
	                        // only gets a new groundLevel and lands through gravity.
	                        int grounded = isAirborne() ? 0 : 1;
	                        if (surfaceLevel == 1)
	                            groundLevel = 196608;
	                        else
	                            groundLevel = 0;
	                        if (grounded != 0)
	                            altitude = groundLevel;
	                        lastSurface = surfaceLevel;
	                    }
	                } else {
	                    lastSurface = surfaceLevel;
	                }
	            }
	            // Checkpoints count only while the owning controller is racing.
	            if (owner.state == 1)
	                passCheckpoint(FixedMath.findRegion(posX, posY, 30976, trackSegment), FixedMath.raceTime);
	        }
	        // Counts down once per tick, so the label from deploy lasts 12 ticks.
	        if (penaltyTimer > 0)
	            penaltyTimer--;
	        // In game mode 1, after race phase 5, timeLeft drains by 83 per tick. The owner is
	        // stopped when it reaches zero.
	        if (FixedMath.raceMode == 1 && FixedMath.gameState >= 5 && timeLeft > 0) {
	            timeLeft = FixedMath.max(0, timeLeft - 83);
	            if (timeLeft == 0)
	                owner.stop();
	        }
	    }

	    /**
	     * Being on the raised level is not airborne, because groundLevel rises with it.
	     */
	    private boolean isAirborne() {
	        return altitude > groundLevel;
	    }

	    /**
	     * Example: base bonus 10000 with 4 laps done gives (100 - 20) * 10000 / 100 = 8000.
	     * trackSegment is still the previous region here, so the first region entered after reset
	     * gives no bonus.
	     */
	    private void awardBonus(int segmentId) {
	        int bonusTime;
	        // The bonus is the segment's base value cut by 5% for each lap done. From 20 laps on
	        // there is no bonus and lapQuarters is left as it is.
	        if (FixedMath.raceMode == 1 && trackSegment != -1 && (bonusTime = (100 - lapsDone * 5) * FixedMath.findTimeBonus(segmentId) / 100) > 0) {
	            // lapQuarters counts bonus regions passed in the current lap and restarts at
	            // region 0.
	            if (segmentId == 0)
	                lapQuarters = 0;
	            else
	                lapQuarters++;
	            timeLeft += bonusTime;
	            if (owner.isPlayer()) {
	                FixedMath.flashBadge(300, 13419008);
	                FixedMath.showMessage(3000, FixedMath.getLabel(0));
	            }
	        }
	    }

	    /**
	     * Checkpoints must be taken in order. Segment 0 counts as a lap only when checkpoint and
	     * trackSegment are both FixedMath.lastCheckpoint. Out-of-order entry warns the player only and
	     * does not reset progress. Re-entering the current segment does nothing.
	     */
	    private void passCheckpoint(int segmentId, int checkpointTime) {
	        // -1 means the car is in no region.
	        if (segmentId != -1 && segmentId != trackSegment) {
	            // In-order entry, including region 0 straight after reset while checkpoint is
	            // still -1.
	            if (segmentId == checkpoint + 1) {
	                checkpoint++;
	                this.checkpointTime = checkpointTime;
	                // sortRacers runs after checkpoint and checkpointTime are updated, so the new
	                // progress is ranked.
	                FixedMath.sortRacers();
	                awardBonus(segmentId);
	            } else if (segmentId == 0 && checkpoint == FixedMath.lastCheckpoint && trackSegment == FixedMath.lastCheckpoint) {
	                checkpoint = 0;
	                this.checkpointTime = checkpointTime;
	                FixedMath.completeLap(this);
	                FixedMath.sortRacers();
	                awardBonus(segmentId);
	            } else if (segmentId != checkpoint && (trackSegment != FixedMath.lastCheckpoint && segmentId != trackSegment + 1 || trackSegment == FixedMath.lastCheckpoint && segmentId != 0) && owner.isPlayer())
	                FixedMath.showBanner(3);
	            // trackSegment follows every region entered, counted or not, so the warning test
	            // compares against the last region seen.
	            trackSegment = segmentId;
	            FixedMath.triggerBarriers(trackSegment, owner.isPlayer());
	        }
	    }

	    /**
	     * Half-width 28672 (0.4375 units) and half-length 45056 (0.6875). lengthX and lengthY
	     * point forward, so 0 and 1 are the front corners and 2 and 3 the rear; walking 0, 1, 2, 3
	     * goes round the box, which collidesWith relies on.
	     */
	    private final void updateCorners() {
	        int headX = FixedMath.sinFixed(angle);
	        int headY = FixedMath.cosFixed(angle);
	        int sideX = FixedMath.mulFixed(28672, headY);
	        int sideY = FixedMath.mulFixed(28672, headX);
	        int lengthX = FixedMath.mulFixed(-45056, headX);
	        int lengthY = FixedMath.mulFixed(-45056, headY);
	        cornerX[0] = posX + lengthX + sideX;
	        cornerY[0] = posY + lengthY - sideY;
	        cornerX[2] = posX - lengthX - sideX;
	        cornerY[2] = posY + sideY - lengthY;
	        cornerX[1] = posX + lengthX - sideX;
	        cornerY[1] = posY + lengthY + sideY;
	        cornerX[3] = posX + sideX - lengthX;
	        cornerY[3] = posY - lengthY - sideY;
	    }

	    /**
	     * Pushes the body 13107 (0.2 units) along the forward direction of pushAngle, or against
	     * it when backward is set; the player feels the vibration even if the push is skipped.
	     */
	    public final void nudge(int pushAngle, boolean backward) {
	        vibrateIfPlayer();
	        if (!blocked && unobstructed) {
	            int nudgeSpeed = 13107;
	            int dx = -FixedMath.mulFixed(FixedMath.sinFixed(pushAngle), nudgeSpeed);
	            int dy = -FixedMath.mulFixed(FixedMath.cosFixed(pushAngle), nudgeSpeed);
	            if (backward) {
	                dx = -dx;
	                dy = -dy;
	            }
	            move(dx, dy);
	        }
	    }

	    /**
	     * Keeps the corners in step with the position, since collisions and effects read them.
	     */
	    private final void move(int dx, int dy) {
	        posX += dx;
	        posY += dy;
	        updateCorners();
	    }

	    /**
	     * Cheap tests first: overlapping height bands of 1.0 and centres closer than
	     * collisionRadiusSq. Then each of the four box edges is tested against each of the other
	     * car's four, 16 segment tests in all.
	     */
	    public final boolean collidesWith(RaceCar other) {
	        if (!active || !other.active)
	            return false;
	        if (!FixedMath.rangesOverlap(altitude, 65536, other.altitude, 65536) || FixedMath.squareFixed(posX - other.posX) + FixedMath.squareFixed(posY - other.posY) >= collisionRadiusSq)
	            return false;
	        int prev = 4;
	        for (int edge = 4; --edge >= 0;) {
	            // Edge runs from corner edge to edge - 1, with corner 0 pairing with 3 so the box
	            // closes.
	            prev = edge != 0 ? edge - 1 : 3;
	            int otherPrev = 4;
	            for (int otherEdge = 4; --otherEdge >= 0;) {
	                otherPrev = otherEdge != 0 ? otherEdge - 1 : 3;
	                if (FixedMath.segmentsIntersect(cornerX[edge], cornerY[edge], cornerX[prev], cornerY[prev], other.cornerX[otherEdge], other.cornerY[otherEdge], other.cornerX[otherPrev], other.cornerY[otherPrev]))
	                    return true;
	            }
	        }
	        return false;
	    }

	    public final boolean isNear(RaceCar other) {
	        if (FixedMath.rangesOverlap(altitude, 65536, other.altitude, 65536)) {
	            long dx = posX - other.posX;
	            long dy = posY - other.posY;
	            // 3774873600 is 61440², and 61440 is 0.9375 of a unit in 16.16 (22.5 pixels at 24
	            // pixels a unit). The longs keep the squares from overflowing.
	            return dx * dx + dy * dy < 3774873600L;
	        }
	        return false;
	    }

	    /**
	     * Launches the item 45 degrees (2949120) to a random side of the facing at 21757 units per
	     * tick for 1000 ms. Clearing flag 2 lets advanceProjectile move it. Dropping a type 8 item
	     * also costs a 2000 penalty and shows the label for 12 ticks.
	     */
	    public final void deploy(RaceCar item) {
	        item.setFlag(2, false);
	        int sideOffset = FixedMath.randomBool() ? 2949120 : -2949120;
	        int launchAngle = angle + sideOffset;
	        int launchSpeed;
	        item.velX = -FixedMath.mulFixed(launchSpeed = 21757, FixedMath.sinFixed(launchAngle));
	        item.velY = -FixedMath.mulFixed(launchSpeed, FixedMath.cosFixed(launchAngle));
	        item.lifetime = 1000;
	        if (item.type == 8) {
	            penaltyTimer = 12;
	            FixedMath.addPenalty(2000);
	            if (owner.isPlayer())
	                FixedMath.flashBadge(150, 14031136);
	        }
	    }

	    public final void setBlocked(boolean paused) {
	        this.blocked = paused;
	        if (paused)
	            vibrateIfPlayer();
	    }

	    private void vibrateIfPlayer() {
	        if (owner.isPlayer())
	            FixedMath.vibrateHint();
	    }

	    /**
	     * Above the current maximum, an excess of up to 6553 (0.1) snaps back to the maximum;
	     * larger excess loses a third per call. Example: maximum 4.0, speed 5.0 gives 4.667. A
	     * negative amount is handled the same way against the reverse floor.
	     */
	    private void accelerate(int amount) {
	        speed += amount;
	        int excess;
	        if (amount >= 0) {
	            if ((excess = speed - maxSpeedNow()) > 0) {
	                if (excess <= 6553)
	                    speed -= excess;
	                else
	                    speed -= excess / 3;
	            }
	        } else {
	            // The reverse floor is scaled by the surface and, while boosting, by 1.3 (85196),
	            // like the forward maximum.
	            int minSpeed = FixedMath.mulFixed(reverseSpeed, surfaceSpeedFactor);
	            if (boosting)
	                minSpeed = FixedMath.mulFixed(minSpeed, 85196);
	            if ((excess = speed - minSpeed) < 0) {
	                if (excess >= -6553)
	                    speed -= excess;
	                else
	                    speed -= excess / 3;
	            }
	        }
	    }

	    /**
	     * Top speed scaled by the surface factor and by 1.3 while boosting.
	     */
	    private final int maxSpeedNow() {
	        int maxSpeed = FixedMath.mulFixed(topSpeed, surfaceSpeedFactor);
	        if (boosting)
	            maxSpeed = FixedMath.mulFixed(maxSpeed, 85196);
	        return maxSpeed;
	    }

	    private void rotate(int delta) {
	        // Keeps angle in 0..360 degrees in 16.16 (23592960).
	        angle = FixedMath.wrapValue(angle + delta, 0, 23592960);
	    }

	    /**
	     * Stats are per-type bases plus modifier steps times statScales. The factor 83/1000
	     * changes per-second figures into per-tick ones at 83 ms a tick. gripRatio and maxBoostFuel are not
	     * scaled. grip depends on the scaled turnRate, so turnRate must be set first.
	     */
	    public final void loadStats(int[] modifiers) {
	        // Example: type 0 with no modifier gives 83 * 334233 / 1000 = 27741, about 0.42 units
	        // per tick. modifiers needs at least five entries, and type must be 0..4.
	        topSpeed = 83 * (typeStats[type][0] + modifiers[0] * statScales[0]) / 1000;
	        reverseSpeed = 83 * typeStats[type][5] / 1000;
	        acceleration = 83 * (typeStats[type][1] + modifiers[1] * statScales[1]) / 1000;
	        deceleration = 83 * typeStats[type][6] / 1000;
	        turnRate = 83 * (typeStats[type][2] + modifiers[2] * statScales[2]) / 1000;
	        gripRatio = typeStats[type][3] + modifiers[3] * statScales[3];
	        grip = FixedMath.mulFixed(turnRate, gripRatio);
	        maxBoostFuel = typeStats[type][4] + modifiers[4] * statScales[4];
	    }

	    /**
	     * Index must be 0..4 here and for getSkinName, and 0..2 for getBrandName; labels are
	     * fetched on every call.
	     */
	    public static final String getModelName(int index) {
	        String names[] = {
	            FixedMath.getLabel(1), FixedMath.getLabel(2), FixedMath.getLabel(3), FixedMath.getLabel(4), FixedMath.getLabel(5)
	        };
	        return names[index];
	    }

	    public static final String getSkinName(int index) {
	        String names[] = {
	            FixedMath.getLabel(6), FixedMath.getLabel(7), FixedMath.getLabel(8), FixedMath.getLabel(9), FixedMath.getLabel(10)
	        };
	        return names[index];
	    }

	    public static final String getBrandName(int index) {
	        String names[] = {
	            FixedMath.getLabel(11), FixedMath.getLabel(12), FixedMath.getLabel(13)
	        };
	        return names[index];
	    }

	    /**
	     * Sets this controller's type and gives it a fresh body; unlike attachBody it does not set
	     * the body's owner.
	     */
	    public final void createBody(int type) {
	        this.type = type;
	        body = new RaceCar();
	    }

	    /**
	     * Links both ways, which update and processControl need.
	     */
	    public final void attachBody(RaceCar newBody) {
	        body = newBody;
	        newBody.owner = this;
	    }

	    /**
	     * Prepares a controller and its body for a race on grid slot slot. A replay (type 2) only
	     * resets timing fields, while other types also load the body's sprite, place it on the
	     * grid and clear its motion.
	     */
	    public final void reset(int slot) {
	        state = 0;
	        boostTimer = 0;
	        if (type == 2) {
	            body.timeLeft = FixedMath.raceMode == 1 ? FixedMath.timeAllowance : 0;
	            body.lapsDone = 0;
	            body.lapQuarters = 0;
	            body.trackSegment = -1;
	            body.checkpoint = -1;
	        } else {
	            int paletteAsset;
	            // A palette entry of -1 loads the plain sheet; otherwise the sheet is loaded
	            // recoloured with that palette.
	            if ((paletteAsset = paletteAssets[body.type * 3 + body.variant]) == -1) {
	                body.spriteId = FixedMath.ensureSheetLoaded(50 + body.type);
	            } else {
	                int paletteSlot = FixedMath.loadPalette(paletteAsset);
	                body.spriteId = FixedMath.loadImage(50 + body.type, FixedMath.getPalette(paletteSlot));
	            }
	            body.spriteTransform = 0;
	            body.spanX = (FixedMath.getTransformedWidth(body.spriteId, body.spriteTransform) << 16) / 24;
	            body.spanY = (FixedMath.getTransformedHeight(body.spriteId, body.spriteTransform) << 16) / 24;
	            body.throttleMode = 0;
	            body.turnMode = 0;
	            body.trackSegment = -1;
	            body.checkpoint = -1;
	            body.velY = 0;
	            body.velX = 0;
	            body.speed = 0;
	            body.raceRank = 0;
	            body.velZ = 0;
	            body.groundLevel = 0;
	            body.altitude = 0;
	            body.lapQuarters = 0;
	            body.lapsDone = 0;
	            // Starts at Integer.MAX_VALUE until the first counted checkpoint sets a real time.
	            body.checkpointTime = 0x7fffffff;
	            body.finishTime = 0;
	            body.penaltyTimer = 0;
	            body.boostFuel = body.maxBoostFuel;
	            body.boosting = false;
	            // Facing and travel match on the grid, so there is no drift at the start.
	            body.angle = body.travelAngle = FixedMath.getGridAngle(slot);
	            body.setPosition(FixedMath.getGridX(slot), FixedMath.getGridY(slot));
	            body.updateCorners();
	            body.active = true;
	            body.visible = true;
	            body.lastSurface = -1;
	            body.timeLeft = FixedMath.raceMode == 1 ? FixedMath.timeAllowance : 0;
	            body.animFrame = 0;
	        }
	        // Seeds slot 0 with waypoint 0; advanceWaypoint then shifts it to slot 1 and targets
	        // the waypoint after it, leaving slot 2 at -1.
	        if (type == 1) {
				waypointIds[0] = 0;
				waypointIds[1] = -1;
				waypointIds[2] = -1;
	            advanceWaypoint();
	            return;
	        }
	        if (type == 2) {
	            this.level = slot - 1;
	            // In race mode 1 the result is laps * 4 + quarters: 13 gives 3 laps and 1 quarter.
	            recordedResult = FixedMath.trackStat(FixedMath.raceId, this.level);
	            if (FixedMath.raceMode == 1) {
	                body.lapsDone = recordedResult / 4;
	                body.lapQuarters = recordedResult % 4;
	                body.checkpoint = FixedMath.getTimeBonusCheckpoint(body.lapQuarters);
	            } else {
	                body.checkpoint = -1;
	                // Other modes replay split times, starting with the stored time for region 0.
	                nextSplitTime = FixedMath.regionStat(0, this.level);
	            }
	        }
	    }

	    /**
	     * Racing state lets processControl steer and update count checkpoints.
	     */
	    public final void start() {
	        state = 1;
	        setThrottleMode(1);
	    }

	    /**
	     * Coasting and idle state are set before the body is reported as finished.
	     */
	    public final void stop() {
	        setThrottleMode(0);
	        state = 0;
	        FixedMath.finishRacer(body);
	    }

	    public final void applyRecordedResult() {
	        // Fills in the stored result as the body's finishing values, using the same laps * 4 +
	        // quarters split in race mode 1.
	        body.checkpointTime = body.finishTime = recordedResult;
	        if (FixedMath.raceMode == 1) {
	            body.lapsDone = recordedResult / 4;
	            body.checkpoint = FixedMath.getTimeBonusCheckpoint(recordedResult % 4);
	        } else {
	            body.lapsDone = FixedMath.lapCount;
	            body.checkpoint = 0;
	        }
	    }

	    /**
	     * input is cleared to -1 after each read. Until setInput is called again the next tick
	     * sees every bit set, so it steers left, brakes and toggles boost.
	     */
	    public final void processControl() {
	        if (state == 1)
	            if (type == 0) {
	                if ((input & 4) != 0)
	                    setTurnMode(-2);
	                else
	                if ((input & 8) != 0)
	                    setTurnMode(2);
	                else
	                    setTurnMode(0);
	                if ((input & 2) != 0) {
	                    setThrottleMode(2);
	                } else if (FixedMath.weather == 0 && FixedMath.abs(FixedMath.angleDiff(body.travelAngle, body.angle)) > 0x3c0000) {
	                    setThrottleMode(4);
	                } else {
	                    setThrottleMode(1);
	                }
	                if ((input & 0x10) != 0)
	                    body.toggleBoost();
	                input = -1;
	            } else {
	                if (type == 1) {
	                    // Bearing from the direction of travel to the target waypoint, 0..360
	                    // degrees: 10 to 180 turns one way, 180 to 350 the other, and within 10 of
	                    // straight ahead there is no turn.
	                    int bearing = FixedMath.wrapDistance(body.travelAngle, FixedMath.vectorAngle(waypointXs[0] - body.posX, waypointYs[0] - body.posY));
	                    setThrottleMode(1);
	                    if (bearing > 655360 && bearing <= 11796480) {
	                        // Over 60 degrees off (or under 300 on the other side) it turns at
	                        // full rate and coasts with a 2/3 floor; 20 to 60 degrees (300 to 340)
	                        // turns at full rate; smaller errors turn at half rate.
	                        if (bearing > 0x3c0000) {
	                            setTurnMode(-2);
	                            setThrottleMode(3);
	                        } else if (bearing > 0x140000) {
	                            setTurnMode(-2);
	                        } else {
	                            setTurnMode(-1);
	                        }
	                    } else if (bearing > 11796480 && bearing < 22937600) {
	                        if (bearing < 19660800) {
	                            setTurnMode(2);
	                            setThrottleMode(3);
	                        } else if (bearing < 22282240) {
	                            setTurnMode(2);
	                        } else {
	                            setTurnMode(1);
	                        }
	                    } else {
	                        setTurnMode(0);
	                    }
	                    if (boostTimer > 0) {
	                        // Counts 83 ms per control tick; reaching 0 toggles boost off, or on
	                        // if it was already off.
	                        boostTimer = FixedMath.max(boostTimer - 83, 0);
	                        if (boostTimer == 0)
	                            body.toggleBoost();
	                    }
	                    // The 294912 (4.5) gate tolerance decides a pass. Passing a boost-kind
	                    // waypoint fires boost and arms boostTimer for 1–4 s, and when it runs
	                    // out boost is toggled off again.
	                    if (FixedMath.isWithinRadius(minXs[0], minYs[0], maxXs[0], maxYs[0], body.posX, body.posY, 294912)) {
	                        if (FixedMath.isBoostKind(FixedMath.getWaypointKind(waypointIds[0]))) {
	                            body.toggleBoost();
	                            // Example: randomInt(1, 4) returning 3 keeps boost on for 3000 ms.
	                            boostTimer = FixedMath.randomInt(1, 4) * 1000;
	                        }
	                        advanceWaypoint();
	                    } else {
	                        // If the car is back at the oldest gate in slot 2, the ring shifts the
	                        // other way: slots 1 and 2 become 0 and 1, and slot 2 takes the
	                        // waypoint before it, so the target steps back one gate.
	                        boolean reachedOldest = waypointIds[2] != -1 ? FixedMath.isWithinRadius(minXs[2], minYs[2], maxXs[2], maxYs[2], body.posX, body.posY, 294912) : false;
	                        if (reachedOldest) {
	                            int previousWaypoint = FixedMath.findPreviousWaypoint(waypointIds[2]);
	                            waypointIds[0] = waypointIds[1];
	                            waypointIds[1] = waypointIds[2];
	                            waypointXs[0] = waypointXs[1];
	                            waypointXs[1] = waypointXs[2];
	                            waypointYs[0] = waypointYs[1];
	                            waypointYs[1] = waypointYs[2];
	                            minXs[0] = minXs[1];
	                            minXs[1] = minXs[2];
	                            minYs[0] = minYs[1];
	                            minYs[1] = minYs[2];
	                            maxXs[0] = maxXs[1];
	                            maxXs[1] = maxXs[2];
	                            maxYs[0] = maxYs[1];
	                            maxYs[1] = maxYs[2];
	                            waypointIds[2] = previousWaypoint;
	                            waypointXs[2] = FixedMath.getWaypointX(previousWaypoint);
	                            waypointYs[2] = FixedMath.getWaypointY(previousWaypoint);
	                            minXs[2] = FixedMath.getWaypointLeft(previousWaypoint);
	                            minYs[2] = FixedMath.getWaypointTop(previousWaypoint);
	                            maxXs[2] = FixedMath.getWaypointRight(previousWaypoint);
	                            maxYs[2] = FixedMath.getWaypointBottom(previousWaypoint);
	                        }
	                    }
	                } else if (type == 2 && FixedMath.raceMode != 1 && state != 0) {
	                    // The replayed car passes each region at its stored split time, not the
	                    // current time.
	                    if (FixedMath.raceTime >= nextSplitTime) {
	                        int splitTime = nextSplitTime;
	                        // The following split is read before passCheckpoint raises checkpoint,
	                        // hence checkpoint + 2, capped at lastCheckpoint + 1.
	                        nextSplitTime = FixedMath.regionStat(FixedMath.min(body.checkpoint + 2, 1 + FixedMath.lastCheckpoint), level);
	                        // checkpoint + 1 wraps to 0 after lastCheckpoint, which passCheckpoint
	                        // counts as a lap; from -1 at start the first pass is region 0.
	                        body.passCheckpoint(FixedMath.wrapValue(body.checkpoint + 1, 0, 1 + FixedMath.lastCheckpoint), splitTime);
	                    }
	                }
	            }
	    }

	    private final void advanceWaypoint() {
	        int nextWaypoint = FixedMath.pickNextWaypoint(waypointIds[0]);
	        // Copies from the top slot down so each value moves before it is overwritten; the old
	        // slot 2 is dropped.
	        for (int slot = 3; --slot > 0;) {
	            waypointIds[slot] = waypointIds[slot - 1];
	            waypointXs[slot] = waypointXs[slot - 1];
	            waypointYs[slot] = waypointYs[slot - 1];
	            minXs[slot] = minXs[slot - 1];
	            minYs[slot] = minYs[slot - 1];
	            maxXs[slot] = maxXs[slot - 1];
	            maxYs[slot] = maxYs[slot - 1];
	        }
	        waypointIds[0] = nextWaypoint;
	        waypointXs[0] = FixedMath.getWaypointX(nextWaypoint);
	        waypointYs[0] = FixedMath.getWaypointY(nextWaypoint);
	        minXs[0] = FixedMath.getWaypointLeft(nextWaypoint);
	        minYs[0] = FixedMath.getWaypointTop(nextWaypoint);
	        maxXs[0] = FixedMath.getWaypointRight(nextWaypoint);
	        maxYs[0] = FixedMath.getWaypointBottom(nextWaypoint);
	    }

	    /**
	     * Writes to body, so only a controller with a body may call this or setTurnMode.
	     */
	    private void setThrottleMode(int mode) {
	        body.throttleMode = mode;
	    }

	    private void setTurnMode(int mode) {
	        body.turnMode = mode;
	    }

	    public final boolean isPlayer() {
	        return type == 0;
	    }

	    public final boolean isAi() {
	        return type == 1 || type == 2;
	    }

	    public final void setInput(int input) {
	        this.input = input;
	    }

	    public final void setSteering(int direction) {
	        input = direction;
	    }

	    /**
	     * Types 8 and 9 start with flag 2 set, which holds them in place. For types 6 and up, the
	     * integer part of altitudeOrFrame gives the frame and altitude is forced to 0.
	     */
	    public final void spawn(int type, int x, int y, int altitudeOrFrame) {
	        level = 224;
	        this.type = type;
			setFlag(2, type == 8 || type == 9);
	        // Types 14 and up share sheet 45 and use type - 14 as their frame in drawItem.
	        if (type >= 14) {
	            setSprite(45);
	            setFlag(16, true);
	        } else {
	        	// Types 11 to 13 use sheets 42 to 44; all lower types use sheet 39.
	        	setSprite(type >= 11 ? type + 42 - 11 : 39);
	        	setFlag(16, type == 6 || type == 7 || type == 12);
	        }
	        if (type >= 6) {
	            // Example: altitudeOrFrame 196608 gives frame 3.
	            spriteTransform = altitudeOrFrame >> 16;
	            altitudeOrFrame = 0;
	        }
	        setPosition(x, y);
	        altitude = altitudeOrFrame;
	    }

	    /**
	     * Types 0 to 4 are drawn with a shadow and lifted towards the camera; types 5 to 9 centred
	     * with a frame from their type; higher types anchored at their position.
	     */
	    public final void drawItem(Graphics renderer) {
	        int itemSprite = FixedMath.ensureSheetLoaded(spriteAsset);
	        if (type <= 4) {
	            // Moves the drawn point towards the camera centre by altitude / 150 of its offset:
	            // 10 units off centre at altitude 3.0 moves it 0.2 units.
	            int liftedX = posX - (int) (((posX - FixedMath.cameraCenterX) * (long) altitude) / 9830400);
	            int liftedY = posY - (int) (((posY - FixedMath.cameraCenterY) * (long) altitude) / 9830400);
	            int shadowX = FixedMath.toScreenX(posX) - (3 * FixedMath.getFrameWidth(itemSprite)) / 5;
	            int shadowY = FixedMath.toScreenY(posY) - FixedMath.getFrameHeight(itemSprite) / 4;
	            // Snaps the shadow down to an even absolute screen pixel, counting the renderer's
	            // translation.
	            int alignedShadowX = shadowX - FixedMath.abs(shadowX + renderer.getTranslateX()) % 2;
	            int alignedShadowY = shadowY - FixedMath.abs(shadowY + renderer.getTranslateY()) % 2;
	            // Frame is type / 2: types 0 and 1 use frame 0, 2 and 3 frame 1, 4 frame 2.
	            FixedMath.drawFrame(FixedMath.ensureSheetLoaded(40), renderer, type / 2, alignedShadowX, alignedShadowY);
	            FixedMath.drawFrame(itemSprite, renderer, type / 2, FixedMath.toScreenX(liftedX) - FixedMath.getFrameWidth(itemSprite) / 2, FixedMath.toScreenY(liftedY) - FixedMath.getFrameHeight(itemSprite) / 2);
	        } else if (type <= 9)
	            FixedMath.drawFrameAt(itemSprite, renderer, (type != 9 ? type : 8) - 3, FixedMath.toScreenX(posX) - FixedMath.getFrameWidth(itemSprite) / 2, FixedMath.toScreenY(posY) - FixedMath.getFrameHeight(itemSprite) / 2, spriteTransform);
	        else if (type >= 14)
	            FixedMath.drawFrameAt(itemSprite, renderer, type - 14, FixedMath.toScreenX(posX), FixedMath.toScreenY(posY), spriteTransform);
	        else
	            FixedMath.drawFrameAt(itemSprite, renderer, 0, FixedMath.toScreenX(posX), FixedMath.toScreenY(posY), spriteTransform);
	    }

	    /**
	     * Only released type 8 and 9 items move; they travel at a fixed velocity and are removed
	     * from both lists once their 1000 ms run out.
	     */
	    public final void advanceProjectile() {
	        if ((type == 8 || type == 9) && !hasFlag(2)) {
	        	posX += velX;
	            posY += velY;
	            if ((lifetime -= 83) <= 0) {
	                FixedMath.removeActive(this);
	                FixedMath.removeKnockable(this);
	                return;
	            }
	        }
	    }	    

	    /**
	     * kindId becomes type and indexes moverAcceleration, so it must be 0 or 1. Kind 0 uses
	     * sheet 48 for head and segments, others sheet 46 for the head and 47 for segments.
	     */
	    public final void setupScript(int kindId, int x, int y, int frameCode,
	            int syncType, int syncId, int altitude, byte[] framePattern, byte[] data) {
	        level = 254;
	        type = kindId;
	        scriptData = data;
	        frameSeq = framePattern;
	        spawnPose = new int[]{x, y, frameCode};
	        triggerMode = syncType;
	        triggerId = syncId;
	        if (kindId == 0) {
	            spriteAsset = 48;
	            segmentAsset = 48;
	        } else {
	            spriteAsset = 46;
	            segmentAsset = 47;
	        }
	        this.altitude = altitude;
	        initPlayback();
	    }

	    /**
	     * Clears flag 2 and restores the spawn pose before the box is measured. Used by
	     * setupScript and by script opcode 5.
	     */
	    private final void initPlayback() {
	        flags = flags & ~2;
	        setPosition(spawnPose[0], spawnPose[1]);
	        spriteTransform = spawnPose[2];
	        int baseId = FixedMath.ensureSheetLoaded(segmentAsset);
	        int headId = FixedMath.ensureSheetLoaded(spriteAsset);
	        // The box spans the head plus one segment per frameSeq byte; the shift is done in
	        // long, so only the final quotient must fit in an int.
	        spanX = (int) (((long) (frameSeq.length * FixedMath.getFrameWidth(baseId)
	                + FixedMath.getFrameWidth(headId)) << 16) / 24L);
	        spanY = (FixedMath.getFrameHeight(headId) << 16) / 24;
	        int oldSpanY = spanY;
	        // Frames 5 and 6 lie vertically, so width and length are swapped. Frames 5 and 3 also
	        // move the origin back by the box's length, and the axis is set to +y, +x, -y or
	        // (frame 0) -x.
	        if (spriteTransform == 5) {
	            spanY = spanX;
	            spanX = oldSpanY;
	            posY -= spanY;
	            dirX = 0;
	            dirY = 1;
	        } else if (spriteTransform == 3) {
	            posX -= spanX;
	            dirX = 1;
	            dirY = 0;
	        } else if (spriteTransform == 6) {
	            spanY = spanX;
	            spanX = oldSpanY;
	            dirX = 0;
	            dirY = -1;
	        } else {
	            dirX = -1;
	            dirY = 0;
	        }
	        velX = 0;
	        // A zero step only refreshes rightEdge and bottomEdge.
	        advance(0, 0);
	        waitingForTrigger = true;
	        // Trigger mode 0 starts at once; other modes wait for onTrigger.
	        if (triggerMode == 0) {
	            startScript();
	        }
	    }

	    /**
	     * Trims the car's move delta in place against the mover's box, widened by 0.5 above and
	     * below, and reports whether any edge was touched. The first rectangle test uses a square
	     * of half-size 0.34375 around the car.
	     */
	    public final boolean resolveCollision(RaceCar other, int[] delta) {
	        boolean hit = false;
	        if (!FixedMath.rangesOverlap(altitude, 65536, other.altitude, 65536)) {
	            return false;
	        }
	        if (!FixedMath.rectsOverlap(posX, posY - 32768, spanX, spanY + 65536,
	                other.posX - 22528, other.posY - 22528, 45056, 45056)) {
	            return false;
	        }
	        int nx = wallNormals[0];
	        int ny = wallNormals[1];
	        int dot;
			
	        // Each edge trims only a move into the box (dot below 0) whose destination lies within
	        // 30976 of the edge. Example: moving (0, 0.3) onto the top edge with normal (0, -1)
	        // gives dot -0.3 and leaves (0, 0). Later edges see the delta already trimmed.
	        if (FixedMath.isWithinRadius(posX, posY - 32768, rightEdge, posY - 32768,
	                other.posX + delta[0], other.posY + delta[1], 30976)
	                && (dot = FixedMath.dotProduct(delta[0], delta[1], nx, ny)) < 0) {
	            delta[0] -= FixedMath.mulFixed(dot, nx);
	            delta[1] -= FixedMath.mulFixed(dot, ny);
	            hit = true;
	        }
	        nx = wallNormals[2];
	        ny = wallNormals[3];
	        if (FixedMath.isWithinRadius(rightEdge, posY - 32768, rightEdge, bottomEdge + 32768,
	                other.posX + delta[0], other.posY + delta[1], 30976)
	                && (dot = FixedMath.dotProduct(delta[0], delta[1], nx, ny)) < 0) {
	            delta[0] -= FixedMath.mulFixed(dot, nx);
	            delta[1] -= FixedMath.mulFixed(dot, ny);
	            hit = true;
	        }
	        nx = wallNormals[4];
	        ny = wallNormals[5];
	        if (FixedMath.isWithinRadius(rightEdge, bottomEdge + 32768, posX, bottomEdge + 32768,
	                other.posX + delta[0], other.posY + delta[1], 30976)
	                && (dot = FixedMath.dotProduct(delta[0], delta[1], nx, ny)) < 0) {
	            delta[0] -= FixedMath.mulFixed(dot, nx);
	            delta[1] -= FixedMath.mulFixed(dot, ny);
	            hit = true;
	        }
	        nx = wallNormals[6];
	        ny = wallNormals[7];
	        if (FixedMath.isWithinRadius(posX, bottomEdge + 32768, posX, posY - 32768,
	                other.posX + delta[0], other.posY + delta[1], 30976)
	                && (dot = FixedMath.dotProduct(delta[0], delta[1], nx, ny)) < 0) {
	            delta[0] -= FixedMath.mulFixed(dot, nx);
	            delta[1] -= FixedMath.mulFixed(dot, ny);
	            hit = true;
	        }
	        return hit;
	    }

	    /**
	     * Mode 2 completes on any matching trigger. Other non-zero modes complete only when
	     * byPlayer is true. Calls are ignored once the script is already running.
	     */
	    public final void onTrigger(int id, boolean byPlayer) {
	        if (!waitingForTrigger || triggerMode == 0) {
	            return;
	        }
	        if (id != triggerId) {
	            return;
	        }
	        if (triggerMode == 2) {
	            startScript();
	        } else if (byPlayer) {
	            startScript();
	        }
	    }

	    /**
	     * Sets flag 2 while the script runs and rewinds to before byte 0, then reads the first
	     * command at once.
	     */
	    private final void startScript() {
	        flags = flags | 2;
	        waitingForTrigger = false;
	        scriptPos = -1;
	        readNextCommand();
	    }

	    /**
	     * Frames 0 and 3 lay out horizontally and 5 and 6 vertically. For frames 3 and 6 the head
	     * is drawn at the far end and the segments step back toward the origin.
	     */
	    public final void drawFrames(Graphics g) {
	        // Segment and head sizes are measured under the current transform, so rotated sheets
	        // advance by their on-screen size. Each frameSeq byte is the frame of one segment.
	        int x = FixedMath.toScreenX(posX);
	        int y = FixedMath.toScreenY(posY);
	        int count = frameSeq.length;
	        int baseId = FixedMath.ensureSheetLoaded(segmentAsset);
	        int headId = FixedMath.ensureSheetLoaded(spriteAsset);
	        if (spriteTransform == 0 || spriteTransform == 3) {
	            int headSize = FixedMath.getTransformedWidth(headId, spriteTransform);
	            int segmentSize = FixedMath.getTransformedWidth(baseId, spriteTransform);
	            if (spriteTransform == 3) {
	                x += count * segmentSize;
	                FixedMath.drawFrameAt(headId, g, 0, x, y, spriteTransform);
	                for (int i = 0; i < count; i++) {
	                    x -= segmentSize;
	                    FixedMath.drawFrameAt(baseId, g, frameSeq[i], x, y, spriteTransform);
	                }
	            } else {
	                FixedMath.drawFrameAt(headId, g, 0, x, y, spriteTransform);
	                x += headSize;
	                for (int i = 0; i < count; i++) {
	                    FixedMath.drawFrameAt(baseId, g, frameSeq[i], x, y, spriteTransform);
	                    x += segmentSize;
	                }
	            }
	        } else {
	            int headSize = FixedMath.getTransformedHeight(headId, spriteTransform);
	            int segmentSize = FixedMath.getTransformedHeight(baseId, spriteTransform);
	            if (spriteTransform == 5) {
	                FixedMath.drawFrameAt(headId, g, 0, x, y, spriteTransform);
	                y += headSize;
	                for (int i = 0; i < count; i++) {
	                    FixedMath.drawFrameAt(baseId, g, frameSeq[i], x, y, spriteTransform);
	                    y += segmentSize;
	                }
	            } else {
	                y += count * segmentSize;
	                FixedMath.drawFrameAt(headId, g, 0, x, y, spriteTransform);
	                for (int i = 0; i < count; i++) {
	                    y -= segmentSize;
	                    FixedMath.drawFrameAt(baseId, g, frameSeq[i], x, y, spriteTransform);
	                }
	            }
	        }
	    }

	    /**
	     * waitTimer counts down on every call, even while waitingForTrigger, so a wait that is already
	     * overdue ends on the first step after the trigger fires.
	     */
	    public final void tickAnimation() {
	        waitTimer -= 83;
	        if (waitingForTrigger) {
	            return;
	        }
	        boolean step = false;
	        // States 0 and 1 speed up by moverAcceleration[type] each tick, capped at lifetime, and step
	        // once the wait runs out. State 2 slows by a fifth of that rate and steps only when it
	        // stops. type must be 0 or 1 here, because moverAcceleration has just two entries.
	        if (state == 0 || state == 1) {
	            velX = FixedMath.clampValue(velX + moverAcceleration[type], 0, lifetime);
	            // Both components get the same speed; dirX and dirY zero the one off the mover's
	            // axis.
	            advance(velX, velX);
	            step = waitTimer <= 0;
	        } else if (state == 3) {
	            // Opcode 3 waits without moving.
	            step = waitTimer <= 0;
	        } else if (state == 2) {
	            velX = FixedMath.max(0, velX - moverAcceleration[type] / 5);
	            advance(velX, velX);
	            step = velX == 0;
	        }
	        if (step) {
	            readNextCommand();
	        }
	    }

	    /**
	     * Example: dirX -1, dir 1 and a step of 0.5 moves posX back by 0.5; dir -1 reverses it.
	     */
	    private final void advance(int dx, int dy) {
	        posX += dx * dirX * dir;
	        posY += dy * dirY * dir;
	        rightEdge = posX + spanX;
	        bottomEdge = posY + spanY;
	    }

	    /**
	     * Two bytes, high first, in steps of 100 ms: bytes 0 and 5 give 500.
	     */
	    private final int readWaitTime() {
	        int b1 = scriptData[++scriptPos] & 255;
	        int b2 = scriptData[++scriptPos] & 255;
	        return 100 * (b1 << 8 | b2);
	    }

	    /**
	     * The byte is tenths of a unit per second turned into 16.16 units per 83 ms tick: 120
	     * gives 65273, about 1.0. The largest byte, 255, shifts to 1387069440, which fits in an
	     * int.
	     */
	    private final int readSpeed() {
	        int b = scriptData[++scriptPos] & 255;
	        b *= 83;
	        return (b << 16) / 10000;
	    }

	    /**
	     * Reads one opcode byte and acts on it: 0 and 1 read a wait time and a speed cap and set
	     * travel direction +1 or -1, 3 reads only a wait, 4 restarts the script through
	     * startScript(), 5 replays from the spawn pose. Any other value is stored in state and
	     * nothing else happens, so tickAnimation never steps again for it.
	     */
	    private final void readNextCommand() {
	        // A command uses 4 bytes for opcodes 0 and 1, 3 for opcode 3 and 1 otherwise; reading
	        // past the end of scriptData throws.
	        state = scriptData[++scriptPos] & 255;
	        if (state == 0) {
	            waitTimer = readWaitTime();
	            lifetime = readSpeed();
	            dir = 1;
	        } else if (state == 1) {
	            waitTimer = readWaitTime();
	            lifetime = readSpeed();
	            dir = -1;
	        } else if (state == 3) {
	            waitTimer = readWaitTime();
	        } else if (state == 4) {
	            startScript();
	        } else if (state == 5) {
	            initPlayback();
	        }
	    }
}
