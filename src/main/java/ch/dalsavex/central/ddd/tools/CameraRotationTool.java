/*
 * Orbits the camera during a drag: horizontal mouse movement turns the camera transform's z
 * rotation and vertical movement turns its x rotation.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;

public class CameraRotationTool extends MouseDragTool {

	public CameraRotationTool(PlacingWorld3D placingWorld3D, PlacingTool nextTool, double mouseSceneStartX,
			double mouseSceneStartY) {
		super(placingWorld3D, nextTool, mouseSceneStartX, mouseSceneStartY);
	}

	@Override
	final void applyDrag(double dx, double dy, double s) {
		// Each pixel turns the camera 0.2 degrees at normal speed (0.1 × 2.0 × 1.0) and 0.02 with
		// shift held; a drag to the right lowers the z angle.
		placingWorld.getCameraXform().rz.setAngle(placingWorld.getCameraXform().rz.getAngle() - dx * 0.1 * s * 2.0);
		placingWorld.getCameraXform().rx.setAngle(placingWorld.getCameraXform().rx.getAngle() - dy * 0.1 * s * 2.0);
	}

}
