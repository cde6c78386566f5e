package ch.dalsavex.central.ddd;

import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.iteration.FacetIterator;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.Collection;
import java.util.NoSuchElementException;

import javafx.collections.ObservableFloatArray;
import javafx.scene.shape.ObservableFaceArray;

/**
 * Walks the model's triangles once, in face order, and yields one array of a normal and three
 * vertices per triangle.
 */
public final class Print3DModelFacetIterator implements FacetIterator {

  private final Print3DModel model;

  private final boolean exportWithTransformsApplied;
  private final Collection<Placement> placements;

  /**
   * Offset of the current triangle in the face array. It advances by 6 per triangle while
   * remaining drops by 1.
   */
  private int faceOffset;
  private int remaining;

  Print3DModelFacetIterator(Print3DModel model, Collection<Placement> placements, boolean exportWithTransformsApplied) {
    this.model = model;
    this.exportWithTransformsApplied = exportWithTransformsApplied;
    this.placements = placements;
    // six face entries per triangle
    this.remaining = model.getPrintTriangleMesh().getFaces().size() / 6;
  }

  @Override
  public final boolean hasNext() {
    return remaining > 0;
  }

  /**
   * The function for which this class was created.
   *
   * @return An array of floats that defines a triangle; normal first, then the 9 vertice floats, xyz for the 3 vertices.
   * @throws NoSuchElementException If no facets remain.
   */
  @Override
  public final float[] next() throws NoSuchElementException {
    float[] facets;
    try {
      ObservableFaceArray faceArray = model.getPrintTriangleMesh().getFaces();
      ObservableFloatArray vertices = model.getPrintTriangleMesh().getPoints();

      // TODO make model instance method for this
      int i2;
      Vector3 v1, v2, v3;
      i2 = 3 * faceArray.get(this.faceOffset);
      v1 = new Vector3(vertices.get(i2 + 0), vertices.get(i2 + 1), vertices.get(i2 + 2));
      i2 = 3 * faceArray.get(this.faceOffset + 2);
      v2 = new Vector3(vertices.get(i2 + 0), vertices.get(i2 + 1), vertices.get(i2 + 2));
      i2 = 3 * faceArray.get(this.faceOffset + 4);
      v3 = new Vector3(vertices.get(i2 + 0), vertices.get(i2 + 1), vertices.get(i2 + 2));

      // The order matters: import rotation and centring, then scale, then the unscaled world
      // matrix. This reproduces the scene transform of the node.
      model.applyImportTransforms(v1, v2, v3);

      if (exportWithTransformsApplied) {
        float scaleX = (float) model.getSx();
        float scaleY = (float) model.getSy();
        float scaleZ = (float) model.getSz();

        v1.scl(scaleX, scaleY, scaleZ);
        v2.scl(scaleX, scaleY, scaleZ);
        v3.scl(scaleX, scaleY, scaleZ);
        Matrix4 worldMatrix = model.getWorldMatrix();

        v1.mul(worldMatrix);
        v2.mul(worldMatrix);
        v3.mul(worldMatrix);
      }
      // The shift applies whether or not transforms are applied. It is the same for all three
      // vertices, so it leaves the normal unchanged.
      if (Print3DModel.DO_Z_FUZZYING_ON_EXPORT) {
        v1.z += Print3DModel.Z_FUZZY;
        v2.z += Print3DModel.Z_FUZZY;
        v3.z += Print3DModel.Z_FUZZY;
      }

      Vector3 uCandidate, vCandidate;
      // Uses the same winding as the smart-rotation search, (v3 - v2) × (v1 - v2), normalised.
      Vector3 vectorNormal = ((vCandidate = v3.cpy().sub(v2)).crs(uCandidate = v1.cpy().sub(v2))).nor();

      // in the end, it should look like this:
      // @formatter:off
      // normal x y z
      // vertex 1 x y z
      // vertex 2 x y z
      // vertex 3 x y z
      // @formatter:on

      facets = new float[4 * 3];
      facets[0] = vectorNormal.x;
      facets[1] = vectorNormal.y;
      facets[2] = vectorNormal.z;
      facets[3] = v1.x;
      facets[4] = v1.y;
      facets[5] = v1.z;
      facets[6] = v2.x;
      facets[7] = v2.y;
      facets[8] = v2.z;
      facets[9] = v3.x;
      facets[10] = v3.y;
      facets[11] = v3.z;

      this.faceOffset += 6;
      remaining--;
    } catch (IndexOutOfBoundsException ex) {
      // make sure this is never called again
      remaining = 0;
      // Reached when next() is called after the last triangle. With remaining set to 0, hasNext()
      // reports the end from then on.
      throw new NoSuchElementException();
    }
    return facets;
  }

  /**
   * @return The number of facets not yet returned.
   */
  @Override
  public final int remainingEstimate() {
    return remaining; //remaining number of facets
  }

  /**
   * @return The {@link Placement}s provided for the model at construction time.
   */
  @Override
  public final Collection<Placement> getPlacements() {
    // The placements are only handed back to the caller. next() emits each triangle once, however
    // many placements there are.
    return placements;
  }
}
