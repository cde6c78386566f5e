/*
 * Forwards the start and end of each Bullet contact, given as the two colliding objects' user
 * values, to the placing world held by the collision world passed in.
 */
package ch.dalsavex.central.ddd;

import com.badlogic.gdx.physics.bullet.collision.ContactListener;

final class CollisionContactListener extends ContactListener {
	private CollisionWorld collisionWorld;
	
	CollisionContactListener(CollisionWorld collisionWorld, final PlacingWorld3D placingWorld) {
		this.collisionWorld = collisionWorld;
	}

	@Override
	public final void onContactEnded(final int userValue0, final int userValue1) {
		// Both user values go on unchanged and in the order Bullet reports them.
		collisionWorld.placingWorld.onCollisionEnded(userValue0, userValue1);
	}

	@Override
	public final void onContactStarted(final int userValue0, final int userValue1) {
		collisionWorld.placingWorld.onCollisionStarted(userValue0, userValue1);
	}

}
