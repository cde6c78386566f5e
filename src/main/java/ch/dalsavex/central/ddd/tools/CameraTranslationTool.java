/*
 * Pans the camera during a drag by moving the translation of the second camera transform:
 * horizontal drag changes its X and vertical drag changes its Z.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;

public class CameraTranslationTool extends MouseDragTool {

	public CameraTranslationTool(PlacingWorld3D placingWorld3D, PlacingTool nextTool, double mouseSceneStartX,
			double mouseSceneStartY) {
		super(placingWorld3D, nextTool, mouseSceneStartX, mouseSceneStartY);
	}

	@Override
	final void applyDrag(double dx, double dy, double s) {
		// Each pixel moves the camera 0.1 units at normal speed and 0.01 with shift; X moves
		// opposite to the drag and Z moves with it.
		placingWorld.getCameraXform2().t.setX(placingWorld.getCameraXform2().t.getX() - dx * 0.1 * s);
		placingWorld.getCameraXform2().t.setZ(placingWorld.getCameraXform2().t.getZ() + dy * 0.1 * s);
	}

}
