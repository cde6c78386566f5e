package ch.dalsavex.central.ddd;

import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.central.ddd.collisionShapes.BoxCollisionShapeFactory;
import ch.dalsavex.central.ddd.collisionShapes.CollisionShape;
import ch.dalsavex.central.ddd.collisionShapes.CollisionShapeFactory;
import ch.dalsavex.central.framework.threading.ExecutionState;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableFloatArray;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.ObservableFaceArray;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.TransformChangedEvent;
import javafx.scene.transform.Translate;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One printable mesh with its scene node, its Bullet collision object and its placement.
 * Translation, scale and the yaw, pitch and roll properties drive everything else. Every change to
 * them rebuilds the rotation, both matrices and the collision transform through
 * onTransformChanged.
 */
public final class Print3DModel {
  // <editor-fold defaultstate="collapsed" desc="members">
  // transform related

  private final Translate translation;
  private final Scale scale;

  private final DoubleProperty yaw;
  private final DoubleProperty pitch;
  private final DoubleProperty roll;

  private final Rotate rotation;
  /**
   * Holds translation and rotation only. The Bullet object receives this one, and scale reaches
   * Bullet by rescaling the collision shape instead.
   */
  private Matrix4 worldMatrix;
  /**
   * Same as worldMatrix with the current scale applied on top.
   */
  private Matrix4 scaledWorldMatrix;

  private CollisionShape collisionShape;

  /**
   * if you want to use a different shape, just swap the factory!
   *
   */
  private static CollisionShapeFactory collisionShapeFactory = new BoxCollisionShapeFactory();

  private static final Vector3 unitScale = new Vector3(1f, 1f, 1f);

  public static final boolean DO_IMPORT_TRANSFORMS = true;
  public static final boolean DO_Z_FUZZYING_ON_EXPORT = true;
  public static final float Z_FUZZY = 0.03141593F;

  private final static Logger logger = LoggerFactory.getLogger(Print3DModel.class);

  private final TriangleMesh mesh;
  private final MeshView meshView;

  private final Group node = new Group();


  // file related
  /**
   * @see SelectionFlags
   */
  private final int fileSource;

  /**
   * md5-tag
   */
  private final String nameInternal;

  private final String originalFileName;
  private final PhongMaterial defaultMaterial = new PhongMaterial(Color.rgb(0b10101101, 0b10101101, 0b10101101)); // 0xADADAD

  private final MeshImportTransforms importTransforms;
  private final File originalFile;

  // selection state
  private boolean selected;
  // selection effects
  private Material collisionMaterial = new PhongMaterial(Color.rgb(0b11111111, 0b10011001, 0b10011001)); // 0xFF9999
  private Material normalMaterial = defaultMaterial;
  private Material selectedMaterial = new PhongMaterial(Color.rgb(0b01010000, 0b11100011, 0b11000010)); // 0x50E3C2
  private boolean selectionHighlightEnabled = true;
  private boolean boundingBoxUpdatingWhenColliding = true;
  private boolean toggleMaterialWhenColliding = true;

  //state
  private static Map<String, Quaternion> smartRotations = new ConcurrentHashMap<>();
  /**
   * Counts the partners currently overlapping this model. Only the transitions from 0 to 1 and
   * from 1 to 0 switch the material and the box visibility.
   */
  private int collisionCount = 0;
  private btCollisionObject collisionObject;
  // </editor-fold>

  private void onTransformChanged(Object event) {
    // transform has changed
    Quaternion quaternion = (new Quaternion()).setEulerAngles((float) getYaw(), (float) getPitch(), (float) getRoll());

    // The Euler angles in degrees become one quaternion. JavaFX needs that rotation as an axis
    // plus an angle, so it is converted here.
    Vector3 axis = new Vector3();
    double angle = quaternion.getAxisAngle(axis);
    rotation.setAxis(new Point3D(axis.x, axis.y, axis.z));
    rotation.setAngle(angle);

    Vector3 scaleVector = new Vector3((float) scale.getX(), (float) scale.getY(), (float) scale.getZ());
    worldMatrix = new Matrix4(
            new Vector3((float) translation.getTx(), (float) translation.getTy(), (float) translation.getTz()),
            quaternion,
            unitScale
    );

    // Needs the collision object to exist, so both constructors call initCollisionObject before
    // the first call to this method.
    collisionObject.setWorldTransform(worldMatrix);
    scaledWorldMatrix = worldMatrix.cpy().scale(scaleVector.x, scaleVector.y, scaleVector.z);

    // Only scale events rescale the shape. The initial call with null, and changes to translation
    // or angles, leave the shape as it is.
    if (event instanceof TransformChangedEvent && ((TransformChangedEvent) event).getSource() == scale) {
      // scale has changed
      // we need to rescale the bounding box as it does not happen automatically to the bullet shape
      collisionShape.rescale(scaleVector);
    }
  }

  public final Translate getTranslation() {
    return translation;
  }

  public final Scale getScale() {
    return scale;
  }

  public final double getYaw() {
    return yaw.get();
  }

  public final DoubleProperty yawProperty() {
    return yaw;
  }

  public final void setYaw(double yaw) {
    this.yaw.set(yaw);
  }

  public final double getPitch() {
    return pitch.get();
  }

  public final DoubleProperty pitchProperty() {
    return pitch;
  }

  public final void setPitch(double pitch) {
    this.pitch.set(pitch);
  }

  public final double getRoll() {
    return roll.get();
  }

  public final DoubleProperty rollProperty() {
    return roll;
  }

  public final void setRoll(double roll) {
    this.roll.set(roll);
  }

  public final String getOriginalFileName() {
    return originalFileName;
  }

  public final File getOriginalFile() {
    return originalFile;
  }

  final Vector3 getTranslationVector() {
    return new Vector3((float) getTx(), (float) getTy(), (float) getTz());
  }

  /**
   * The world transformation matrix built from translation and rotation, without scale.
   *
   * @return The world transformation matrix.
   */
  final Matrix4 getWorldMatrix() {
    return worldMatrix;
  }

  final CollisionShape getCollisionShape2() {
    return collisionShape;
  }

  /**
   * Creates a {@link Print3DModel} from a stl-file.
   *
   * @param stl         The STL file.
   * @param stlName     The name of the file, used as internal name if the file cannot be hashed.
   * @param translateBack true to undo the import centering, otherwise the model is lifted by half its max extent.
   * @return A print3DModel, or null if the mesh could not be loaded.
   */
  public static Print3DModel fromSTL(File stl, String stlName, boolean translateBack) {

    // The MD5 of the file content keys both the mesh cache and the smart-rotation cache, so files
    // with identical bytes share both. If the file cannot be read, the given name is used as the
    // key instead.
    String meshHash;
    try {
      try (InputStream in2 = new BufferedInputStream(new FileInputStream(stl))) {
        // hash the file to identify the mesh
        meshHash = DigestUtils.md5Hex(in2);
      }
    } catch (IOException e) {
      logger.error("unable to hash stl-file... t");
      meshHash = stlName;
    }
    final String fileHash = meshHash;
    TriangleMesh mesh = null;
    try {
      mesh = MeshCache.getInstance().obtainTriangleMesh(stl, fileHash);
    } catch (ExecutionException | InterruptedException e) {
      logger.warn("loading mesh from failed", e);
    }

    // An interrupt during loading also yields null, so callers must handle a null model.
    if (null == mesh || Thread.currentThread().isInterrupted()) {
      return null;
    }

    MeshView mv = new MeshView(mesh);

    CollisionShape shape;

    BoundingBox bb = CollisionShape.findExtrema(mesh);

    // The mesh is turned 180° about X around the origin, then shifted so the box centre lands at
    // the origin. The shift is the negated centre, rotated: a centre of (10, 20, 5) gives (-10,
    // 20, 5).
    Vector3 initialRotationAxis = Vector3.X;
    int initialRotationDegrees = 180;
    Quaternion initialRotation = new Quaternion(initialRotationAxis, initialRotationDegrees);
    Vector3 initialTranslate = new Vector3();
    bb.getCenter(initialTranslate).scl(-1).mul(initialRotation);

    MeshImportTransforms importTransforms = new MeshImportTransforms(initialRotation, initialTranslate);
    Rotate rotate;
    (rotate = new Rotate()).setAxis(new Point3D(initialRotationAxis.x, initialRotationAxis.y, initialRotationAxis.z));
    rotate.setAngle(initialRotationDegrees);
    Translate translate = new Translate(initialTranslate.x, initialTranslate.y, initialTranslate.z);
    // JavaFX composes this list left to right, so points are rotated first and translated second.
    // applyImportTransforms uses the same order for export.
    mv.getTransforms().addAll(translate, rotate);
    shape = collisionShapeFactory.createCollisionShape(mesh, fileHash, importTransforms);

    Print3DModel mdl = new Print3DModel(mesh, mv, shape, importTransforms, SelectionFlags.FIRST, fileHash, stl);
    // undo the import centering
    if (translateBack) {
      // The constructor starts the translation at initialTranslate. Setting its negation cancels
      // the centring offset and leaves the mesh at its rotated file coordinates. Otherwise the
      // centred model is raised by half its largest extent.
      mdl.setTranslation(-initialTranslate.x, -initialTranslate.y, -initialTranslate.z);
    } else {
      // or lift it above by half the max extent
      mdl.setTranslation(0, 0, +mdl.collisionShape.getMaxExtent() / 2d);
    }
    return mdl;
  }

  //if some fields present, the others need to be set aswell
  private Print3DModel(final TriangleMesh triangleMesh, final MeshView triangleMeshView, CollisionShape collisionShape2, final MeshImportTransforms meshImportTransforms, final int filesource, String nameInternal, File originalFile) {
    mesh = triangleMesh;
    this.nameInternal = nameInternal;
    this.originalFile = originalFile;
    this.originalFileName = originalFile.getName();
    meshView = triangleMeshView;
    fileSource = filesource;

    importTransforms = meshImportTransforms;
    collisionShape = collisionShape2;

    translation = new Translate(meshImportTransforms.initialTranslateToOrego.x, meshImportTransforms.initialTranslateToOrego.y, meshImportTransforms.initialTranslateToOrego.z);
    scale = new Scale(1, 1, 1);
    rotation = new Rotate();
    yaw = new SimpleDoubleProperty(0);
    pitch = new SimpleDoubleProperty(0);
    roll = new SimpleDoubleProperty(0);

    // In this order the mesh is scaled first, then rotated, then moved, which matches the scaled
    // world matrix.
    node.getTransforms().addAll(translation, rotation, scale);

    triangleMeshView.setMaterial(defaultMaterial);
    // This must come before onTransformChanged(null), because that call writes the world transform
    // into this object.
    initCollisionObject();
    node.getChildren().add(meshView);

    // Listeners are registered only after every field is assigned, so no event can reach a
    // half-built model.
    translation.setOnTransformChanged(event -> onTransformChanged(event));
    scale.setOnTransformChanged(event -> onTransformChanged(event));
    yawProperty().addListener(this::onTransformChanged);
    pitchProperty().addListener(this::onTransformChanged);
    rollProperty().addListener(this::onTransformChanged);
    // No listener has fired yet, so this builds the rotation, both matrices and the Bullet
    // transform for the first time.
    onTransformChanged(null);
  }

  /**
   * The copy shares the mesh, the import transforms and the mesh-view transform objects with the
   * source. The collision shape, placement transforms and angles are copied, so moving the copy
   * leaves the source in place.
   */
  private Print3DModel(Print3DModel toCopy) {

    mesh = toCopy.mesh;
    this.nameInternal = toCopy.nameInternal;
    this.originalFile = toCopy.originalFile;
    this.originalFileName = originalFile.getName();

    meshView = new MeshView(toCopy.mesh);
    // just copy all transforms, but we will keep the references, after all it's all bound to the same mesh anyways
    meshView.getTransforms().addAll(toCopy.meshView.getTransforms());

    fileSource = toCopy.fileSource;

    importTransforms = toCopy.importTransforms;
    collisionShape = toCopy.collisionShape.cpy();

    // initial properties
    this.translation = toCopy.translation.clone();
    this.scale = toCopy.scale.clone();
    this.rotation = toCopy.rotation.clone();

    yaw = new SimpleDoubleProperty(toCopy.getYaw());
    pitch = new SimpleDoubleProperty(toCopy.getPitch());
    roll = new SimpleDoubleProperty(toCopy.getRoll());

    node.getTransforms().addAll(translation, rotation, scale);
    meshView.setMaterial(defaultMaterial);
    initCollisionObject();
    node.getChildren().add(meshView);

    translation.setOnTransformChanged(event -> onTransformChanged(event));
    scale.setOnTransformChanged(event -> onTransformChanged(event));
    yaw.addListener(this::onTransformChanged);
    pitch.addListener(this::onTransformChanged);
    roll.addListener(this::onTransformChanged);
    onTransformChanged(null);
    // The copied shape starts unscaled, so it gets the copied scale here.
    collisionShape.rescale(new Vector3((float) scale.getX(), (float) scale.getY(), (float) scale.getZ()));
  }

  public final Print3DModel copy() {
    return new Print3DModel(this);
  }

  /**
   * A new {@link FacetIterator} including projections to the given list.
   *
   * @param print3DModel                   The Model we want to project.
   * @param placements                     The {@link Placement}s we want to output
   * @param exportWithTransformsApplied true, if transformations (Translate, Scale and Rotation) should be applied
   * @return A facet iterator with all the projections, from the printModel
   */
  public static FacetIterator facetIteratorManyPlacements(Print3DModel print3DModel, Collection<Placement> placements, boolean exportWithTransformsApplied) {
    return new Print3DModelFacetIterator(print3DModel, placements, exportWithTransformsApplied);
  }

  /**
   * @param exportWithTransformsApplied true, if transformations (Translate, Scale and Rotation) should be applied
   * @return A facet iterator, NOT projected.
   */
  public final FacetIterator facetIterator(boolean exportWithTransformsApplied) {
    return new Print3DModelFacetIterator(this, Collections.singleton(Placement.NO_TRANSFORMS), exportWithTransformsApplied);
  }

  public final void dispose() {
    if (null != collisionObject) {
      collisionObject.dispose();
    }
    collisionShape.close();
  }

  public final Group getNode() {
    return node;
  }

  public final String getNameInternal() {
    return nameInternal;
  }

  public final MeshView getPrintModelMeshView() {
    return meshView;
  }

  public final TriangleMesh getPrintTriangleMesh() {
    return mesh;
  }

  /**
   * While colliding with toggleMaterialWhenColliding set, the collision material wins over both
   * the selected and the normal material. Otherwise selection decides, but only when highlighting
   * is enabled.
   */
  public final void setSelected(boolean selected) {
    this.selected = selected;

    if (selected && selectionHighlightEnabled) {
      if (collisionCount > 0 && toggleMaterialWhenColliding) {
        meshView.setMaterial(collisionMaterial);
      } else {
        meshView.setMaterial(selectedMaterial);
      }
    } else {
      if (collisionCount > 0 && toggleMaterialWhenColliding) {
        meshView.setMaterial(collisionMaterial);
      } else {
        meshView.setMaterial(normalMaterial);
      }
    }
  }

  public final double getTx() {
    return translation.getX();
  }

  public final double getTy() {
    return translation.getY();
  }

  public final double getTz() {
    return translation.getZ();
  }

  public final double getSx() {
    return scale.getX();
  }

  public final double getSy() {
    return scale.getY();
  }

  public final double getSz() {
    return scale.getZ();
  }

  final Matrix4 getScaledWorldMatrix() {
    return scaledWorldMatrix;
  }

  /**
   * This is the axis-aligned extent of the Bullet shape under the unscaled world matrix. Scale is
   * already inside the shape through rescale. A new vector is returned on each call.
   */
  final com.badlogic.gdx.math.Vector3 getBoundingBoxSize() {
    Vector3 min = new Vector3();
    Vector3 max = new Vector3();
    getCollisionObjectBT().getCollisionShape().getAabb(worldMatrix, min, max);
    return max.sub(min); //TODO move to scratch pad cache vector
  }

  public final void setMaterialCollision(Material materialCollision) {
    this.collisionMaterial = materialCollision;
  }

  public final void setMaterialNormal(Material materialNormal) {
    this.normalMaterial = materialNormal;
  }

  public final void setMaterialSelected(Material materialSelected) {
    this.selectedMaterial = materialSelected;
  }

  /**
   * Control if the bounding box visibility is updated when colliding.
   *
   * @param toggleBoundingBoxVisibilityUpdatingWhenColliding false will not update it in that case.
   */
  public final void setToggleBoundingBoxVisibilityUpdatingWhenColliding(boolean toggleBoundingBoxVisibilityUpdatingWhenColliding) {
    this.boundingBoxUpdatingWhenColliding = toggleBoundingBoxVisibilityUpdatingWhenColliding;

    // Only hiding happens here. After enabling it again, the box shows at the next collision that
    // starts from zero.
    if (!toggleBoundingBoxVisibilityUpdatingWhenColliding) {
      // it will not be set off automatically, so we'll do that.
      collisionShape.getNode().setVisible(false);
    }
  }

  /**
   * Control if material should toggle when colliding.
   *
   * @param toggleMaterialWhenColliding true allows the material swap.
   */
  public final void setToggleMaterialWhenColliding(boolean toggleMaterialWhenColliding) {
    this.toggleMaterialWhenColliding = toggleMaterialWhenColliding;
    // Re-applies the material so the new flag takes effect at once.
    setSelected(selected);
  }

  /**
   * @return If a smart rotation is cached for this mesh hash and the scaling is uniform.
   */
  public final boolean smartRoationAvailable() {
    // Uniform scaling keeps normal directions and area ratios, so a result found at one uniform
    // scale fits any other. With non-uniform scaling the rotation is always recomputed. The cache
    // is static, keyed by nameInternal, and shared by every model and copy of the same file.
    return smartRotations.containsKey(nameInternal) && getSx() == getSy() && getSy() == getSz(); // avoid the skewed scaling really...
  }

  /**
   * Finds an orientation to print this model with. Models with the same mesh hash get the same orientation,
   * which is cached as long as the scaling is uniform.
   * <p>
   * The search is brute force over a grid of yaw and pitch angles: for each candidate down axis the area-weighted
   * projection of the face normals onto that axis is summed separately for both sides, and the smallest sum wins.
   *
   * @param executionState A {@link ExecutionState} that is always required to check for cancellation.
   * @return A {@link Quaternion} rotation for a good orientation to (possibly) print this model.
   */
  public final Quaternion getSmartRotation(ExecutionState executionState) {
    Quaternion smartRotation;
    if (!smartRoationAvailable()) {
      float[] areas;
      Vector3[] normals;
      ObservableFaceArray faceArray;
      ObservableFloatArray vertices;
      Print3DModel printModel = this;

      faceArray = printModel.getPrintTriangleMesh().getFaces();
      vertices = printModel.getPrintTriangleMesh().getPoints();

      // A point index times 3 is the offset of its x in the points array. For example, point 4
      // reads floats 12, 13 and 14.
      assert faceArray.size() % 6 == 0;
      int numberOfTriangles = faceArray.size() / 6; // six face entries per triangle
      areas = new float[numberOfTriangles];
      normals = new Vector3[numberOfTriangles];

      float scaleX = (float) printModel.getSx();
      float scaleY = (float) printModel.getSy();
      float scaleZ = (float) printModel.getSz();
      for (int i = 0; i < faceArray.size(); i += 6) {
        // each face holds point/texcoord index pairs: p0 t0 p1 t1 p2 t2
        int i2;
        Vector3 v1, v2, v3;
        i2 = 3 * faceArray.get(i);
        v1 = new Vector3(vertices.get(i2 + 0), vertices.get(i2 + 1), vertices.get(i2 + 2));
        i2 = 3 * faceArray.get(i + 2);
        v2 = new Vector3(vertices.get(i2 + 0), vertices.get(i2 + 1), vertices.get(i2 + 2));
        i2 = 3 * faceArray.get(i + 4);
        v3 = new Vector3(vertices.get(i2 + 0), vertices.get(i2 + 1), vertices.get(i2 + 2));
        // Scale is applied before the cross product, so areas and normals match the model as it is
        // currently scaled.
        v1.scl(scaleX, scaleY, scaleZ);
        v2.scl(scaleX, scaleY, scaleZ);
        v3.scl(scaleX, scaleY, scaleZ);

        Vector3 n = v3.cpy().sub(v2).crs(v1.cpy().sub(v2)); // cross product gives vector orthogonal to both vectors; its length is twice the triangle area
        // With v1 (1,0,0), v2 (0,0,0) and v3 (0,1,0), n is (0,0,-1): length 1, area 0.5. A
        // degenerate triangle has area 0 and carries no weight in the search.
        float area = n.len() * .5f;
        areas[i / 6] = area;
        normals[i / 6] = n.nor();
      }

      // Both angles run 0, 7, …, 175, which is 26 values each. That makes 676 orientations, and
      // each one is a full pass over all triangles.
      int maxRuns = 180;
      int skipDegrees = 7;
      double bestOrientationValue = Double.MAX_VALUE; // we minimize this
      byte bestOnXYPlane = 0;
      Quaternion bestOrientation = new Quaternion();
      // brute force...
      for (int pitch = 0; pitch < maxRuns; pitch += skipDegrees) {
        // Cancellation is checked once per pitch row, so a cancel waits until the current row of
        // 26 orientations finishes.
        executionState.checkCancellation();
        executionState.setProgress((double) pitch / maxRuns);
        for (int yaw = 0; yaw < maxRuns; yaw += skipDegrees) {

          Quaternion q = (new Quaternion()).setEulerAngles(yaw, pitch, 0);

          // canonic down axis to sample along
          Vector3 down = new Vector3(0, 0, -1).mul(q);

          // Two sums are kept per axis: one for faces whose normals point along down, one for
          // faces pointing the opposite way. A face perpendicular to the axis adds nothing to
          // either.
          double errorLargest = 0;
          double errorLargest2 = 0;
          for (int i = 0; i < numberOfTriangles; i++) {
            // downness of normal, weighted by the face area
            float downness = down.dot(normals[i]);
            if (downness > 0) {
              errorLargest += downness * areas[i];
            } else {
              errorLargest2 += -downness * areas[i];
            }
          }
          // The strict comparison keeps the first orientation found on a tie. bestOnXYPlane
          // records which of the two sums won.
          if (errorLargest < bestOrientationValue) {
            bestOrientationValue = errorLargest;
            bestOrientation = q;
            bestOnXYPlane = 0;
          }
          if (errorLargest2 < bestOrientationValue) {
            bestOrientationValue = errorLargest2;
            bestOrientation = q;
            bestOnXYPlane = 1;
          }
        }
      }

      bestOrientation.setEulerAngles(bestOrientation.getYaw(), -bestOrientation.getPitch(), bestOrientation.getRoll());
      if (bestOnXYPlane != 0) {
        // the opposite side won, so negate all angles
        bestOrientation = (new Quaternion()).setEulerAngles(-bestOrientation.getYaw(), -bestOrientation.getPitch(), -bestOrientation.getRoll());
      }

      smartRotation = bestOrientation;
      // Only uniform scaling is cached, per the rule in smartRoationAvailable.
      if (getSx() == getSy() && getSy() == getSz()) {// only cache for uniform scaling
        smartRotations.put(nameInternal, smartRotation);
      }
    } else {
      smartRotation = smartRotations.get(nameInternal);
    }

    return smartRotation;
  }

  /**
   * Absolute mode, positions the {@link Print3DModel}.
   *
   * @param x Target x position.
   * @param y Target y position.
   * @param z Target z position.
   */
  public final void setTranslation(double x, double y, double z) {
    // Each setter fires its own change event. The matrices and the Bullet transform are therefore
    // rebuilt three times, and observers can see a partly moved state in between.
    translation.setX(x);
    translation.setY(y);
    translation.setZ(z);
  }

  /**
   * Absolute mode, rotates the {@link Print3DModel}.
   *
   * @param roll  The roll angle.
   * @param pitch The pitch angle.
   * @param yaw   The yaw angle.
   */
  public final void setRotation(double roll, double pitch, double yaw) {
    // The parameters come in roll, pitch, yaw order, while the setters run yaw, pitch, roll. Each
    // setter recomputes the transforms.
    setYaw(yaw);
    setPitch(pitch);
    setRoll(roll);
  }

  /**
   * Absolute mode, scales the {@link Print3DModel}.
   *
   * @param scaleX Target scale in x-direction.
   * @param scaleY Target scale in y-direction.
   * @param scaleZ Target scale in z-direction.
   */
  public final void setScaling(double scaleX, double scaleY, double scaleZ) {
    // Each axis fires a scale event, so the collision shape is rescaled three times.
    scale.setX(scaleX);
    scale.setY(scaleY);
    scale.setZ(scaleZ);
  }

  public final Vector3 getInitialTranslation() {
    // Returns a copy, so callers cannot change the shared import offset.
    return importTransforms.initialTranslateToOrego.cpy();
  }

  public final int getCollisionObjectUserValue() {
    return collisionObject.getUserValue();
  }


  /**
   * Only the first collision switches the material and shows the box. Later calls just count.
   */
  public final void addCollision() {
    if (collisionCount <= 0) {
      if (toggleMaterialWhenColliding) {
        meshView.setMaterial(collisionMaterial);
      }
      if (boundingBoxUpdatingWhenColliding) {
        collisionShape.getNode().setVisible(true);
      }
    }
    collisionCount++;
  }

  public final void removeCollision() {
    // Only the removal that takes the count from 1 to 0 restores the selection-based material and
    // hides the box.
    if (1 == collisionCount) {
      // just ended
      if (toggleMaterialWhenColliding) {
        if (selectionHighlightEnabled && selected) {
          meshView.setMaterial(selectedMaterial);
        } else {
          meshView.setMaterial(normalMaterial);
        }
      }

      if (boundingBoxUpdatingWhenColliding) {
        collisionShape.getNode().setVisible(false);
      }
    }

    // Extra removals clamp at zero, so the count never goes negative.
    if (--collisionCount < 0) {
      collisionCount = 0;
    }
  }

  final int getCollisionCount() {
    return collisionCount;
  }

  public final btCollisionObject getCollisionObjectBT() {
    return collisionObject;
  }

  private void initCollisionObject() {
    collisionObject = new btCollisionObject();
    // The box node starts hidden and is shown only while colliding.
    collisionObject.setCollisionShape(collisionShape.getCollisionShape());
    collisionShape.getNode().setVisible(false);
    node.getChildren().add(collisionShape.getNode());
  }

  /**
   * Applies all recorded {@link MeshImportTransforms} to the vertices, in place.
   *
   * @param v1 First vertex of a facet.
   * @param v2 Second vertex of a facet.
   * @param v3 Third vertex of a facet.
   */
  final void applyImportTransforms(Vector3 v1, Vector3 v2, Vector3 v3) {
    // Rotation comes first, then translation, the same order as the mesh-view transforms set up in
    // fromSTL. Any part that is null is skipped.
    if (null != importTransforms) {
      // apply mdl transforms
      if (null != importTransforms.initialRotateAtOrego) {
        v1.mul(importTransforms.initialRotateAtOrego);
        v2.mul(importTransforms.initialRotateAtOrego);
        v3.mul(importTransforms.initialRotateAtOrego);
      }
      if (null != importTransforms.initialTranslateToOrego) {
        v1.add(importTransforms.initialTranslateToOrego);
        v2.add(importTransforms.initialTranslateToOrego);
        v3.add(importTransforms.initialTranslateToOrego);
      }
    }
  }

  // <editor-fold defaultstate="collapsed" desc="model specific classes">
  public static class MeshImportTransforms {
    public final Vector3 initialTranslateToOrego;
    public final Quaternion initialRotateAtOrego;

    //Some additional transforms that may be introduced when you import an stl that had it's origin not at the object center but in edge
    //or weird places
    private MeshImportTransforms(Quaternion initialRotate, Vector3 initialTranslate) {
      this.initialTranslateToOrego = initialTranslate;
      this.initialRotateAtOrego = initialRotate;
    }

  }

  static final class AxisFlags {
    public static final int FIRST = 1;
    private static int SECOND = 2;
    private static int THIRD = 3;
    private static final int[] VALUES = new int[]{FIRST, SECOND, THIRD};
  }

  /**
   * FlagBits to describe the source of a {@link Print3DModel}.
   *
   */
  static final class SelectionFlags {

    /**
     * From an STL-file.
     */
    public static final int FIRST = 1;
    private static int SECOND = 2;

    private static final int[] VALUES = new int[]{FIRST, SECOND};

  }
  // </editor-fold>

}
