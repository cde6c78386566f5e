package ch.dalsavex.central.ddd;

import ch.dalsavex.central.framework.ConfigManager;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseProxy;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionWorld;
import com.badlogic.gdx.physics.bullet.collision.btOverlapFilterCallback;
import com.badlogic.gdx.physics.bullet.collision.btPersistentManifold;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Point3D;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places models on the printer.
 * <p>
 * This will try out all drop points from an internal list of drop
 * locations and pick the collision free {@link Point3D} with the lowest
 * height (z value) and, on a tie, the smallest distance to the center of the
 * placing cuboid.
 */
class BulletAutoplacer implements IAutoplacer {

	private static final Logger logger = LoggerFactory.getLogger(BulletAutoplacer.class);

	private final double printerWidth;
	private final double printerDepth;
	private final double printerHeight;

	private final btCollisionWorld collisionWorld;

	/**
	 * the time we should continue to search for alternative print
	 * locations.
	 */
	private final long timeoutMillis;

	/**
	 * a fixed set of locations to try out when dropping the model. These
	 * locations are evenly distributed within the {@link PlacingCuboid}.
	 */
	private final List<Point3D> dropLocations = new ArrayList<>(FIXED_COLLISION_SIZE);

	/**
	 * distance in z to a given part to come to a stop
	 */
	private final double paddingZ;

	/**
	 * the free space kept between the drop locations in x and y.
	 */
	private final double paddingXY;

	/** never place part closer to plate then this value */
	private final double paddingFromGround;

	/** the expected maximal number of drop locations */
	private final static int FIXED_COLLISION_SIZE = 1 << 7;

	/**
	 * 	Create an autoplacer for the given printer.
	 *	@param printerCuboidWalls walls of printer
	 * 	@param collisionWorld the shared collision world to which all
	 * 						models that are 'on the printer' have their
	 * 						bounding boxes registered to.
	 */
	BulletAutoplacer(final PlacingWorld3D.PrinterCuboidWalls printerCuboidWalls, final btCollisionWorld collisionWorld) {
		// sorts models by their largest extent, biggest first
		final Comparator<Print3DModel> largestFirst = (model0, model1) -> {
			final Vector3 size0 = model0.getBoundingBoxSize();
			final Vector3 size1 = model1.getBoundingBoxSize();
			return Float.compare(Math.max(size1.x, Math.max(size1.y, size1.z)),
					Math.max(size0.x, Math.max(size0.y, size0.z)));
		};
		this.collisionWorld = collisionWorld;

		printerWidth = printerCuboidWalls.getXLen();
		printerDepth = printerCuboidWalls.getYLen();
		printerHeight = printerCuboidWalls.getZLen();

		// getDouble/getLong without a default throw if a key is missing, so construction fails
		// unless every autoplacer key is configured.
		final ImmutableConfiguration c = ConfigManager.addReadOnlyConfig("ddd.config").immutableSubset("autoplacer");

		paddingZ = c.getDouble("paddingZ");
		paddingXY = c.getDouble("paddingXY");
		paddingFromGround = c.getDouble("paddingFromGround");

		// A timeout of 0 or less means no time limit (see placeAtBestSpot).
		timeoutMillis = c.getLong("timeout");
	}

	/**
	 * Puts the given {@link Print3DModel} within the placingCuboid, without
	 * any collisions, or returns {@code Optional.empty()}. If this
	 * optional identifies a Point, it is where the list of drop locations shows a collision-free
	 * location for the p3d with minimal z (and distance from center) value.
	 * <p/>
	 * The search runs at most {@link #timeoutMillis}; then the best point found so far is returned.
	 */
	@Override
	public Optional<Point3D> autoplace(final PlacingCuboid placingCuboid, final Print3DModel toPlace) {
		// cpy() keeps scl() from changing the vector returned by getBoundingBoxSize().
		final Vector3 halfExtents = toPlace.getBoundingBoxSize().cpy().scl(.5f);

		logger.trace("placing cuboid is set to {}", placingCuboid);

		boolean plausibleAutoplacement = true;
		// A model larger than the cuboid on any axis can never fit, so the search is skipped.
		if (halfExtents.z * 2 > placingCuboid.getHeight()
				|| halfExtents.x * 2 > placingCuboid.getWidth()
				|| halfExtents.y * 2 > placingCuboid.getDepth()) {
			logger.debug("cannot place p3d within given placing cuboid");
			plausibleAutoplacement = false;
		} else {
			// The printer is centred on x/y 0 with z from 0 upwards. Lying partly outside it is
			// only logged; only a cuboid top above printerHeight rejects the placement.
			if (-printerWidth  / 2 > placingCuboid.getLeft()
					|| -printerDepth  / 2> placingCuboid.getFront()
					|| 0 > placingCuboid.getBottom()
					|| printerWidth  / 2 < placingCuboid.getLeft() + placingCuboid.getWidth()
					|| printerDepth  / 2< placingCuboid.getFront() + placingCuboid.getDepth()
					|| printerHeight < placingCuboid.getBottom() + placingCuboid.getHeight())
			{
				logger.debug("placing cuboid doesn't fit within printer cuboid");
			}
			if (placingCuboid.getBottom() + placingCuboid.getHeight() > printerHeight) {
				plausibleAutoplacement = false;
				logger.info("placing cuboid too high!");
			}
		}

		if (!plausibleAutoplacement) {
			return Optional.empty();
		}

		//create list of drop locations
		final int left = (int) Math.round(placingCuboid.getLeft());
		// Rounding to int can shift the grid by up to half a unit from the cuboid edges.
		final int front = (int) Math.round(placingCuboid.getFront());
		final int floor = (int) Math.round(placingCuboid.getBottom());
		final double width = placingCuboid.getWidth();
		final double depth = placingCuboid.getDepth();
		final double placingCuboidHeight = placingCuboid.getHeight();

		final int xStepRaster = 24; // how many raster points in an axis
		// With 24 cells per axis, e.g. a 240 wide printer gives cells of 10.
		final double chessRasterRectSize = Math.max(printerWidth, printerDepth) / xStepRaster;
		final double chessRasterShrinkageX;
		if (halfExtents.x <= chessRasterRectSize) {
			chessRasterShrinkageX = 1;
		} else {
			chessRasterShrinkageX = chessRasterRectSize / halfExtents.x;
		}
		final double chessRasterShrinkageY;
		if (halfExtents.y <= chessRasterRectSize) {
			chessRasterShrinkageY = 1.;
		} else {
			chessRasterShrinkageY = chessRasterRectSize / halfExtents.y;
		}

		// Every branch gives a cell size equal to chessRasterRectSize. E.g. rect 10 and half
		// extent 25 give 25 * (10 / 25) = 10.
		final double chessRasterCellSizeX;
		if (halfExtents.x < chessRasterRectSize) {
			chessRasterCellSizeX = chessRasterRectSize * chessRasterShrinkageX;
		} else {
			chessRasterCellSizeX = halfExtents.x * chessRasterShrinkageX;
		}
		final double chessRasterCellSizeY;
		if (halfExtents.y < chessRasterRectSize) {
			chessRasterCellSizeY = chessRasterRectSize * chessRasterShrinkageY;
		}else {
			chessRasterCellSizeY = halfExtents.y * chessRasterShrinkageY;
		}

		final double chessRasterCellSizeXPadding = paddingXY;
		final double chessRasterCellSizeYPadding = paddingXY;

		// dropLocations is an instance field shared between calls, so calls must not overlap.
		dropLocations.clear();
		// add the middle point, half way up the placing cuboid to the drop locations
		dropLocations.add(new Point3D(left + width / 2, front + depth / 2, floor + placingCuboidHeight / 2));

		// Box centre at which its top sits paddingZ below the cuboid top.
		final double dropZ = floor + placingCuboidHeight - halfExtents.z - paddingZ;
		// Column i starts at 2i*cell + padding*(i+1), and a column is added only while the box
		// still fits. E.g. cell 10, padding 5, half x 20, width 100 gives starts 5, 30, 55, so
		// centres at left+25, 50, 75.
		for (int i = 0; (2 * i) * chessRasterCellSizeX + chessRasterCellSizeXPadding * (i + 1) + 2 * halfExtents.x < width; i++) {
			for (int j = 0; (2 * j) * chessRasterCellSizeY + chessRasterCellSizeYPadding * (j + 1) + 2 * halfExtents.y < depth; j++) {
				final double x = (2 * i) * chessRasterCellSizeX + chessRasterCellSizeXPadding * (i + 1);
				final double y = (2 * j) * chessRasterCellSizeY + chessRasterCellSizeYPadding * (j + 1);
				dropLocations.add(new Point3D(left + x + halfExtents.x, front + y + halfExtents.y, dropZ));
			}
		}

		// An extra column against the right edge covers the strip the grid may not reach.
		final double evalx = left + width - chessRasterCellSizeXPadding - halfExtents.x;
		for (int j = 0; (2 * j) * chessRasterCellSizeY + chessRasterCellSizeYPadding * (j + 1) + 2 * halfExtents.y < depth; j++) {
			final double y = (2 * j) * chessRasterCellSizeY + chessRasterCellSizeYPadding * (j + 1);
			dropLocations.add(new Point3D(evalx, front + y + halfExtents.y, dropZ));
		}

		// An extra row against the back edge, for the same reason.
		final double evaly = front + depth - chessRasterCellSizeYPadding - halfExtents.y;
		for (int i = 0; (2 * i) * chessRasterCellSizeX + chessRasterCellSizeXPadding * (i + 1) + 2 * halfExtents.x < width; i++) {
			final double x = (2 * i) * chessRasterCellSizeX + chessRasterCellSizeXPadding * (i + 1);
			dropLocations.add(new Point3D(left + x + halfExtents.x, evaly, dropZ));
		}

		dropLocations.add(new Point3D(evalx, evaly, dropZ));

		logger.trace("droplocations size={}", dropLocations.size());
		// Exceeding the expected count is only logged. The list grows past its initial capacity.
		if (dropLocations.size() >= FIXED_COLLISION_SIZE) {
			logger.trace("used more droplocations than expected!"
					+ " is {} should be < {}", dropLocations.size(), FIXED_COLLISION_SIZE);
		}

		return placeAtBestSpot(toPlace, placingCuboid, timeoutMillis);
	}



	/**
	 * @param p3dToDrop drop this one at best possible spot found.
	 * @param placingCuboid the cuboid to place the model into, to find the center to drop to.
	 * @param maxDroppingTimeMillis maximal time to run before returning
	 * @return the best spot found, or empty if none was found
	 */
	private Optional<Point3D> placeAtBestSpot(final Print3DModel p3dToDrop, final PlacingCuboid placingCuboid, final long maxDroppingTimeMillis) {
		// autoplace always adds the centre point, so this only fires if called without building
		// the list.
		if (dropLocations.size() == 0) {
			throw new IllegalStateException();
		}

		final long startTime = System.currentTimeMillis();
		final float oldX = (float) p3dToDrop.getTx();
		final float oldY = (float) p3dToDrop.getTy();
		final float oldZ = (float) p3dToDrop.getTz();

		final double centerX = placingCuboid.getLeft() +  placingCuboid.getWidth() / 2.0;
		final double centerY = placingCuboid.getFront() +  placingCuboid.getDepth() / 2.0;

		final float boxHalfHeight = p3dToDrop.getBoundingBoxSize().cpy().scl(.5f).z;
		final Info info = new Info(
				p3dToDrop.getCollisionObjectBT(),
				p3dToDrop.getWorldMatrix().cpy(),
				boxHalfHeight * 2,
				boxHalfHeight);

		// The filter is installed on the shared pair cache, so other pairs make no manifolds
		// during the search. It is removed again after the loop.
		final OverlapFilter of = new OverlapFilter();
		collisionWorld.getPairCache().setOverlapFilterCallback(of);

		// This keeps the filter group, not a mask, so it can be restored after the loop.
		final int oldMask = p3dToDrop.getCollisionObjectBT().getBroadphaseHandle().getCollisionFilterGroup();

		// mark the part being placed, so the overlap filter only lets pairs involving it through
		p3dToDrop.getCollisionObjectBT()
				.getBroadphaseHandle()
				.setCollisionFilterGroup((short) (of.PART_INVISIBLE));

		// The start values are the cuboid top and its squared diagonal. The failure value
		// printerHeight + 10 exceeds any top that passed the check above, so a failed point is
		// never chosen.
		double minZ = placingCuboid.getBottom() + placingCuboid.getHeight();
		double minDistXY = placingCuboid.getWidth() * placingCuboid.getWidth() + placingCuboid.getDepth() * placingCuboid.getDepth();
		Point3D bestPoint = null;

		// Candidates are ordered by distance from the printer origin, not the cuboid centre. Under
		// a timeout, points near the origin are tried first.
		dropLocations.sort(Comparator.comparingDouble(p -> p.getX() * p.getX() + p.getY() * p.getY()));

		final Iterator<Point3D> iter = dropLocations.iterator();
		while (iter.hasNext()) {
			// Elapsed time is checked before each candidate, so a timeout that has already elapsed
			// yields empty.
			if (maxDroppingTimeMillis > 0
					&& System.currentTimeMillis() - startTime >= maxDroppingTimeMillis) {
				break;
			}
			final Point3D dropLoc = iter.next();
			// Only x and y of a drop location are used here. The height is searched over the whole
			// cuboid.
			final double z = findFreeHeight(info,
					(float) dropLoc.getX(),
					(float) dropLoc.getY(),
					(float) placingCuboid.getBottom(),
					(float) (placingCuboid.getBottom() + placingCuboid.getHeight()));

			final double distXY = (centerX - dropLoc.getX()) * (centerX - dropLoc.getX()) + (centerY - dropLoc.getY()) * (centerY - dropLoc.getY());
			// Lower z wins. On equal z, the point nearer the cuboid centre wins.
			if (z < minZ
					|| (z == minZ && distXY < minDistXY)
					) {
				minZ = z;
				minDistXY = distXY;
				bestPoint = new Point3D(dropLoc.getX(), dropLoc.getY(), z);
			}
		}

		// The search moved the collision object around, so it is put back to the model's world
		// matrix. The shape carries the scale itself.
		p3dToDrop.getCollisionObjectBT().setWorldTransform(p3dToDrop.getWorldMatrix());
		collisionWorld.getPairCache().setOverlapFilterCallback(null);
		p3dToDrop.getCollisionObjectBT().getBroadphaseHandle().setCollisionFilterGroup(oldMask);
		dropLocations.clear();

		logger.trace("time after cleanup {} ms", System.currentTimeMillis() - startTime);
		// Empty when every candidate collided or the timeout came first.
		return Optional.ofNullable(bestPoint);
	}


	/**
	 * Finds the minimal height at which the given model can be put into the
	 * printer without collisions.
	 * <p>
	 * Ranges larger than twice the model height are split in halves, the
	 * lower one searched first. Otherwise the bounding box is placed at minZ
	 * and moved upwards in steps until there is no collision.
	 *
	 * @param info the model to place
	 * @param dropPointX x of the drop point
	 * @param dropPointY y of the drop point
	 * @param minZ    lowest z to search from
	 * @param maxZ    highest z to search to
	 * @return the z coordinate representing the found free space of said model or a value above the printer height.
	 */
	private double findFreeHeight(final Info info,
			final float dropPointX, final float dropPointY, float minZ,
			final float maxZ) {
		// Large ranges are split: search the lower half, then move minZ up to the midpoint. E.g.
		// height 10 on 0..100 tries 0..50, 50..75, 75..87.5, then steps through 87.5..100.
		if (maxZ - minZ > info.getModelHeight() * 2) {
			for (; maxZ - minZ > info.getModelHeight() * 2; minZ += (maxZ - minZ) / 2) {
				final double returnValue = findFreeHeight(info, dropPointX, dropPointY, minZ, minZ + (maxZ - minZ) / 2 + info.getModelHeight());
				// Any result below printerHeight is a hit. A miss comes back as printerHeight +
				// 10.
				if (returnValue < printerHeight) {
					return returnValue;
				}
			}
		}

		/* start at the lowest height, move up to the next collision free value */
		float currentZ;
		// Coarse upward step of a quarter of the model height.
		double iterationStepsize = info.getModelheight05() / 2;
		// lets start at min height
		currentZ = minZ + info.modelheight05;

		// The collision object is moved to each tested position before every collision check.
		info.modelMatrix.setTranslation(dropPointX, dropPointY, currentZ);
		info.getP3dCollisionObject().setWorldTransform(info.modelMatrix);
		boolean colFree = this.isCollisionFree(info.getP3dCollisionObject());
		if(!colFree) {

			// Step upward until collision free or the box top would pass maxZ.
			do {// look upwards in steps to find next free space to dock
				currentZ += iterationStepsize;
				info.modelMatrix.setTranslation(dropPointX, dropPointY, currentZ);
				info.getP3dCollisionObject().setWorldTransform(info.modelMatrix);
			} while (!(colFree = this.isCollisionFree(info.getP3dCollisionObject())) && currentZ <= maxZ - info.modelheight05);

			// After overshooting the top, step back down in quarter-size steps while still free,
			// then one step back up.
			iterationStepsize /= 4;
			if(currentZ > maxZ - info.modelheight05 && iterationStepsize > .5) {
				do {
					currentZ -= iterationStepsize;
					info.modelMatrix.setTranslation(dropPointX, dropPointY, currentZ);
					info.getP3dCollisionObject().setWorldTransform(info.modelMatrix);
				}while((colFree = this.isCollisionFree(info.getP3dCollisionObject())) && currentZ >= minZ + info.modelheight05);

				currentZ += iterationStepsize;
				info.modelMatrix.setTranslation(dropPointX, dropPointY, currentZ);
				info.getP3dCollisionObject().setWorldTransform(info.modelMatrix);
			}
		}

		// Only checked when assertions are enabled.
		assert currentZ >= minZ + info.modelheight05;

		// printerHeight + 10 lies above any valid height, so callers read it as failure.
		if(currentZ > maxZ - info.modelheight05 || !this.isCollisionFree(info.getP3dCollisionObject())){
			return printerHeight + 10d;
		} else if(currentZ - info.modelheight05 <= paddingFromGround) {
			return paddingFromGround + info.modelheight05;
		}else {
			return currentZ;
		}
	}

	private boolean isCollisionFree(final btCollisionObject bto) {
		// Each probe runs detection on the whole world. The installed filter keeps this limited to
		// pairs with the placed part.
		collisionWorld.performDiscreteCollisionDetection();
		final int num = collisionWorld.getDispatcher().getNumManifolds();

		// Bodies are matched by user value, so user values must be unique per object. Manifolds
		// without contact points do not count as collisions.
		final int usedId = bto.getUserValue();
		for (int i = 0; i < num; i++) {
			final btPersistentManifold contactManifold = collisionWorld.getDispatcher().getManifoldByIndexInternal(i);
			if (contactManifold.getNumContacts() > 0
					&& (contactManifold.getBody0().getUserValue() == usedId
					|| contactManifold.getBody1().getUserValue() == usedId)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Lets only those broadphase pairs through in which one of the proxies
	 * carries the collision filter group of the part being placed.
	 */
	final class OverlapFilter extends btOverlapFilterCallback {

        /** collision filter group marking the part being placed */
        public final short PART_INVISIBLE = 55;

		@Override
		public final boolean needBroadphaseCollision(final btBroadphaseProxy proxy0, final btBroadphaseProxy proxy1) {
			// Any other proxy that also carries group 55 would pass this filter too.
			return (proxy0.getCollisionFilterGroup() == PART_INVISIBLE || proxy1.getCollisionFilterGroup() == PART_INVISIBLE);
		}
	}



	/**
	 * Lombok generates the getters. This class also reads the fields directly.
	 */
	@lombok.Value
	@lombok.AllArgsConstructor
	@lombok.ToString
	static final class Info {
		private final btCollisionObject p3dCollisionObject;
		private final Matrix4 modelMatrix;
		private final float modelHeight;
		private final float modelheight05;
	}

}
