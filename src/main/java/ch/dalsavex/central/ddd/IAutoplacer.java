package ch.dalsavex.central.ddd;

import java.util.Optional;

import javafx.geometry.Point3D;

import lombok.Data;

public interface IAutoplacer {
	@Data
	public static final class PlacingCuboid {
		private final double front;
		private final double left;
		private final double bottom;
		private final double width;
		private final double depth;
		private final double height;

		final double getTop() {
			return bottom + height;
		}

		final double getBack() {
			return front + depth;
		}

		final double getRight() {
			return left + width;
		}
	};

	/**
	 * here the autoplacement takes place
	 *
	 * @param frontLeftFloor starting world coordinate on where the new model is
	 *        placed
	 * @param newModel new model about to be placed
	 * @return world coordinates where the new model should be placed, or
	 *         Optional.empty()
	 */
	Optional<Point3D> autoplace(final PlacingCuboid frontLeftFloor, final Print3DModel newModel);
}
