package ch.dalsavex.central.ddd;

import com.badlogic.gdx.physics.bullet.collision.ContactListener;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionWorld;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;

/**
 * Wrapper class for the btCollisionWorld and all the stuff
 * needed for it to work.
 * An instance of this class is used to place models and check for any
 * collisions.
 *
 */
class CollisionWorld {

	final btCollisionWorld world;
	private final btDefaultCollisionConfiguration configuration;
	private final btCollisionDispatcher dispatcher;
	private final btDbvtBroadphase broadphase;

	private final ContactListener contactListener;

	final PlacingWorld3D placingWorld;

	/**
	 * if the simulation is enabled or not
	 */
	private boolean enabled;

	/**
	 * The dispatcher and world are built from the configuration and broadphase created just
	 * before, so the order matters.
	 */
	protected CollisionWorld(final PlacingWorld3D placingWorld) {
		this.placingWorld = placingWorld;
		this.enabled = true;
		configuration = new btDefaultCollisionConfiguration();
		dispatcher = new btCollisionDispatcher(configuration);
		broadphase = new btDbvtBroadphase();
		world = new btCollisionWorld(dispatcher, broadphase, configuration);
		contactListener = new CollisionContactListener(this, placingWorld);
	}

	/**
	 * The world is disposed before the broadphase, dispatcher and configuration it uses. These
	 * native objects are not freed by garbage collection.
	 */
	protected void dispose() {
		world.dispose();
		broadphase.dispose();
		dispatcher.dispose();
		configuration.dispose();
		contactListener.dispose();
	}

	protected void addObject(final btCollisionObject bt) {
		if(bt != null) {
			// Null objects are skipped here and in removeObject. Existing flags are kept, and the
			// custom material callback flag is added.
			bt.setCollisionFlags(bt.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_CUSTOM_MATERIAL_CALLBACK);
			world.addCollisionObject(bt);
		}
	}

	protected void removeObject(final btCollisionObject bt) {
		if(bt != null) {
			world.removeCollisionObject(bt);
		}
	}

	/**
	 * @return if the simulation is enabled
	 */
	protected boolean isEnabled() {
		return enabled;
	}

	/**
	 * enables or disables the physics simulation (not the whole physics engine!)
	 * @param enabled new state
	 */
	void setEnabled(final boolean enabled) {
		// The contact listener is toggled as well, so no contact events reach the placing world
		// while disabled.
		this.enabled = enabled;
		if(enabled) {
			contactListener.enable();
		} else {
			contactListener.disable();
		}
	}

	/**
	 * performs a discrete collision detection if the simulation is enabled.
	 */
	protected void stepSimulation() {
		if(enabled) {
			world.performDiscreteCollisionDetection();
		}
	}

}
