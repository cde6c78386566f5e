/*
 * A tool with no behaviour: every handler is the inherited no-op, and finish() has no next tool to
 * switch to.
 */
package ch.dalsavex.central.ddd.tools;

import ch.dalsavex.central.ddd.PlacingWorld3D;

public class EmpyTool extends PlacingTool {

	public EmpyTool(PlacingWorld3D placingWorld3D) {
		super(placingWorld3D);
	}
}
