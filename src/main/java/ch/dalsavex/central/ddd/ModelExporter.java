/*
 * Writes Print3DModels as one binary STL: an 80-byte zero header, a little-endian triangle count
 * summed over all models, then for each triangle a normal, three vertices and a two-byte attribute
 * field. The File overload wraps the stream overload in a buffered stream that it closes.
 * exportAsSTL exports a single model with its scale and world matrix applied.
 */
package ch.dalsavex.central.ddd;

import com.badlogic.gdx.math.Vector3;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;

import javafx.collections.ObservableFloatArray;
import javafx.scene.shape.ObservableFaceArray;

public class ModelExporter {

	public static void exportManyAsSTL(final Collection<Print3DModel> print3Dmodels, final File file, final boolean exportWithTransformsApplied) throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			exportManyAsSTL(print3Dmodels, bos, exportWithTransformsApplied);
		}
	}

	public static void exportManyAsSTL(final Collection<Print3DModel> print3Dmodels, final OutputStream outputStream, final boolean exportWithTransformsApplied) throws IOException {
		final LittleEndianDataOutputStream lout = new LittleEndianDataOutputStream(outputStream);
		lout.write(new byte[80]); // empty header.

		// For example, two models with 12 and 18 face ints give 30 / 6 = 5 triangles.
		lout.writeInt(print3Dmodels.stream().map(p3dm -> p3dm.getPrintTriangleMesh().getFaces().size()).reduce(0,
				(i, u) -> i + u) / 6); // six face ints (point and texture index per vertex) make one triangle

		for (Print3DModel printModel : print3Dmodels) {
			final ObservableFaceArray faces = printModel.getPrintTriangleMesh().getFaces();
			final ObservableFloatArray points = printModel.getPrintTriangleMesh().getPoints();
			final float sx = (float) printModel.getSx();
			final float sy = (float) printModel.getSy();
			final float sz = (float) printModel.getSz();
			// Only the point indices at offsets 0, 2 and 4 are read; each index selects three
			// consecutive floats x, y, z in the points array.
			for (int i = 0; i < faces.size(); i += 6) {
				final int id = faces.get(i);
				final Vector3 v1 = new Vector3(points.get(id * 3), points.get(id * 3 + 1), points.get(id * 3 + 2));
				final int id2 = faces.get(i + 2);
				final Vector3 v2 = new Vector3(points.get(id2 * 3), points.get(id2 * 3 + 1), points.get(id2 * 3 + 2));
				final int id3 = faces.get(i + 4);
				final Vector3 v3 = new Vector3(points.get(id3 * 3), points.get(id3 * 3 + 1), points.get(id3 * 3 + 2));

				// Import transforms are always applied; scale and then the world matrix are
				// applied only when requested.
				printModel.applyImportTransforms(v1, v2, v3);

				if (exportWithTransformsApplied) {
					v1.scl(sx, sy, sz);
					v2.scl(sx, sy, sz);
					v3.scl(sx, sy, sz);
					v1.mul(printModel.getScaledWorldMatrix());
					v2.mul(printModel.getScaledWorldMatrix());
					v3.mul(printModel.getScaledWorldMatrix());
				}

				// Every vertex is lifted by the same amount, so the normal computed below from
				// vertex differences is unchanged.
				v1.z += (float) (Math.PI / 100f);
				v2.z += (float) (Math.PI / 100f);
				v3.z += (float) (Math.PI / 100f);

				// The normal is (v3 - v2) x (v1 - v2), normalised to unit length.
				Vector3 normal = v3.cpy().sub(v2).crs(v1.cpy().sub(v2));
				normal.nor();

				lout.writeFloat(normal.x);
				lout.writeFloat(normal.y);
				lout.writeFloat(normal.z);
				lout.writeFloat(v1.x);
				lout.writeFloat(v1.y);
				lout.writeFloat(v1.z);
				lout.writeFloat(v2.x);
				lout.writeFloat(v2.y);
				lout.writeFloat(v2.z);
				lout.writeFloat(v3.x);
				lout.writeFloat(v3.y);
				lout.writeFloat(v3.z);
				lout.write(new byte[2]);// attribute byte count, left empty
			}
		}
	}

	public static void exportAsSTL(final Print3DModel model, final File file) throws IOException {
		exportManyAsSTL(Collections.singleton(model), file, true);
	}
}
