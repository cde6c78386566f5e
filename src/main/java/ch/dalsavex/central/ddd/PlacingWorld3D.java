/*
 * Shows 3D print models inside a printer volume in JavaFX and keeps a Bullet collision world
 * beside the scene graph. The constructor builds the printer cuboid drawings, the camera transform
 * chain, the transform handles, the overlay buttons, the axis cube and the warning boxes, then the
 * six wall collision objects that BulletAutoplacer also receives. addPrint3DModel gives each model
 * a collision user value, places it, registers its mesh and node, and selects it; selectedModels
 * drives listeners that mark models selected, move SelectionState forward and reposition the
 * handles. Model changes step the collision simulation and recompute the outside-volume flags
 * bound to the warnings, while the collision callbacks count contacts to switch the collision
 * button. Camera buttons run one 500 ms animation at a time, guarded by a semaphore and a tool
 * swap.
 */
package ch.dalsavex.central.ddd;

import ch.dalsavex.central.ddd.IAutoplacer.PlacingCuboid;
import ch.dalsavex.central.ddd.history.PlacingCommand;
import ch.dalsavex.central.ddd.history.PlacingHistory;
import ch.dalsavex.central.ddd.selection.SelectionState;
import ch.dalsavex.central.ddd.tools.EmpyTool;
import ch.dalsavex.central.ddd.tools.IdleTool;
import ch.dalsavex.central.ddd.tools.PlacingTool;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.SystemExit;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.gui.windowapi.tools.Xform;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.interactivemesh.jfx.importer.stl.StlImportOption;
import com.interactivemesh.jfx.importer.stl.StlMeshImporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.scene.AmbientLight;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.PickResult;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;
import javafx.util.Duration;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pane of stacked layers: the world subscene, the handle subscene, the top-left camera controls,
 * the bottom bar and the bottom-right warnings. The constructor adds them in that order, and a
 * StackPane draws later children above earlier ones, so the overlays sit on top of the 3D view.
 */
@SuppressWarnings("deprecation")
public class PlacingWorld3D extends StackPane {
    private final static Logger                        logger                        = LoggerFactory.getLogger(PlacingWorld3D.class);

    /**
     * Supplies the four warning and help strings read in the constructor for the two WarningBox
     * rows.
     */
    private static final ImmutableConfiguration        config                        = ConfigManager.addReadOnlyConfig("localisation.ddd.config", '^');

    /**
     * Filled by submitCommand and stepped by undo and redo.
     */
    private final PlacingHistory                       history                       = new PlacingHistory();

    /**
     * Each add or remove in selectedModels replaces this value with the state returned by a
     * transitionOn method; onSelectionChanged then moves the handle listeners from the old state
     * to the new one.
     */
    private final ReadOnlyObjectWrapper<SelectionState>  selection                   = new ReadOnlyObjectWrapper<>(SelectionState.createInitial(this));
    /**
     * Its listener onModelsChanged marks models selected or unselected, attaches or detaches
     * modelChangeListener, advances the selection state and refreshes the info text.
     */
    private final ObservableList<Print3DModel>         selectedModels                = FXCollections.observableArrayList();

    /**
     * Set to an EmpyTool while a camera animation runs and to a new IdleTool when it finishes.
     */
    private PlacingTool activeTool = new IdleTool(this);

    /**
     * Lets checkPickResult turn a picked MeshView back into its model; the collision callbacks
     * also scan its values to find models by user value.
     */
    HashMap<MeshView, Print3DModel> meshToModel                   = new HashMap<>();
    /**
     * Keeps insertion order; the previous and next buttons cycle through this order, and the
     * volume checks iterate it.
     */
    private ArrayList<Print3DModel>                    models                        = new ArrayList<>();

    /**
     * Built at the end of the constructor as a BulletAutoplacer over the wall objects and the
     * collision world.
     */
    private final IAutoplacer                          autoplacer;

    /**
     * Starts centred on x and y with its bottom at z = 0; setPreferredPrinterCuboid replaces it
     * and rebuilds its drawing. calculatePlacement and the preferred-volume warning read it.
     */
    private IAutoplacer.PlacingCuboid                  preferredPrinterCuboid;

    /**
     * Full printer volume, centred on x and y and resting on z = 0; fixed after construction and
     * used for the max-volume warning.
     */
    private final IAutoplacer.PlacingCuboid            printerCuboid;

    /**
     * Holds the drawing of the preferred cuboid; it is shown and takes part in layout only while
     * prefVolumeWarningShowing is true.
     */
    private final Group                                preferredPrinterGroup         = new Group();
    private final BooleanProperty                      modelsOutsidePrefVolume       = new SimpleBooleanProperty(false);
    private final BooleanProperty                      modelsOutsideMaxVolume        = new SimpleBooleanProperty(false);
    private final BooleanProperty                      prefVolumeEnabled             = new SimpleBooleanProperty(true);
    /**
     * True only when the preferred volume is enabled and at least one model reaches outside it; it
     * drives both the preferred cuboid drawing and its warning row.
     */
    private final BooleanBinding                       prefVolumeWarningShowing      = prefVolumeEnabled.and(modelsOutsidePrefVolume);
    /**
     * Set true on every add and set to whether models is non-empty on every remove.
     */
    private final ReadOnlyBooleanWrapper               hasModels                     = new ReadOnlyBooleanWrapper(false);

    /**
     * Renders worldGroup through perspectiveCamera or parallelCamera, whichever
     * setParallelCameraActive last chose.
     */
    private SubScene                                   subScene;
    private final Group                                worldGroup                    = new Group();
    /**
     * Holds the printer drawings, the handles and every model node, so all of them share the scale
     * set in parallel camera mode.
     */
    private final Xform                                modelsXform                   = new Xform();
    private final PerspectiveCamera                    perspectiveCamera             = new PerspectiveCamera(true);
    private final ParallelCamera                       parallelCamera                = new ParallelCamera();
    /**
     * Outer orbit transform: rx tilts and rz turns the view, and its z translation sets the pivot
     * height. The chain is cameraXform, then cameraPanXform, then cameraRig, which holds the
     * cameras.
     */
    private final Xform                                cameraXform                   = new Xform();
    /**
     * Pan offsets along x and z; every camera animation drives them back to 0.
     */
    private final Xform                                cameraPanXform                = new Xform();
    /**
     * Fixed x rotation of -90 set in the constructor; in parallel mode its x and z translation
     * also offsets the camera by half the pane size.
     */
    private final Xform                                cameraRig                     = new Xform();
    /**
     * Default distance; the perspective camera sits at its negation on its local z, and animations
     * and the perspective reset return it there.
     */
    private final double                               cameraDistanceNegZ;
    /**
     * True while the perspective camera is in the subscene; set false when
     * setParallelCameraActive(false) installs the parallel camera, and true again on the way back.
     */
    private boolean                                    parallelCameraActive          = true;

    /**
     * Attached only while the parallel camera is in use; passing 1 or 2 makes updateCameraLayout
     * re-centre only the axis whose size changed before it rescales.
     */
    private final ChangeListener<Number>               widthListener                 = (value, oldValue, newValue) -> updateCameraLayout(1);
    private final ChangeListener<Number>               heightListener                = (value, oldValue, newValue) -> updateCameraLayout(2);

    /**
     * Largest of the three printer dimensions, used by updateCameraLayout to fit the whole volume
     * into the pane.
     */
    private final double                               maxDimension;
    private final double                               printerWidth;
    private final double                               printerDepth;
    private final double                               printerHeight;

    /**
     * Cross-section of each box that draws a cuboid edge.
     */
    private final double                               edgeDiameter;
    /**
     * Distance between bed grid lines; gridWidth is the thickness of each line and gridHeight its
     * vertical size.
     */
    private final double                               gridSpacing;
    private final double                               gridWidth;
    private final double                               gridHeight;

    private static final PhongMaterial                 printerMaterial               = new PhongMaterial(Color.rgb(220, 220, 220));
    private static final PhongMaterial                 preferredMaterial             = new PhongMaterial(Color.rgb(165, 201, 196));

    /**
     * Contains the preferred drawing first and the full printer drawing second.
     */
    private final Group                                printerCuboidsGroup           = new Group();
    private final HBox                                 bottomBar                     = new HBox();
    /**
     * Bound to the bottom-bar label: empty with no selection, the file name with one model, or a
     * count such as "3 models".
     */
    private final StringProperty                       infoText                      = new SimpleStringProperty("");
    private final VBox                                 warningsBox                   = new VBox();

    private Pane                                       controlsPane;

    // Animation fields
    private final Interpolator                         interpolator                  = Interpolator.EASE_BOTH;
    /**
     * Both pan targets are 0, so every camera animation also cancels any pan.
     */
    private final KeyValue                             panXKeyValue                  = new KeyValue(cameraPanXform.txProperty(), 0, interpolator);
    private final KeyValue                             panZKeyValue                  = new KeyValue(cameraPanXform.tzProperty(), 0, interpolator);
    /**
     * Built in the constructor because its target, the negated default distance, is only known
     * there.
     */
    private final KeyValue                             cameraZKeyValue;
    /**
     * One permit: animateToAngles takes it with tryAcquire, so clicks during a running animation
     * are dropped, and onAnimationFinished hands it back.
     */
    private final Semaphore                            animationLock                 = new Semaphore(1);
    /**
     * Frees the animation permit and restores an IdleTool in place of the EmpyTool installed when
     * the animation started.
     */
    private final EventHandler<ActionEvent>            onAnimationFinished           = event -> {
                                                                                         animationLock.release();
                                                                                         setActiveTool(new IdleTool(this));
                                                                                     };

    /**
     * Flipped by both collision buttons and passed to setCollisionVisuals.
     */
    private boolean                                    collisionVisualsEnabled       = false;

    /**
     * Handle materials use alpha 0.6, so the models behind the handles stay visible.
     */
    private final PhongMaterial                        zHandleMaterial               = new PhongMaterial(Color.rgb(80, 227, 194, 0.6));
    private final PhongMaterial                        rollHandleMaterial            = new PhongMaterial(Color.rgb(27, 56, 255, 0.6));
    private final PhongMaterial                        pitchHandleMaterial           = new PhongMaterial(Color.rgb(255, 3, 2, 0.6));
    private final PhongMaterial                        yawHandleMaterial             = new PhongMaterial(Color.rgb(7, 105, 83, 0.6));

    private MeshView                                   rollHandle;
    private MeshView                                   yawHandle;
    private MeshView                                   pitchHandle;
    /**
     * checkPickResult matches these four mesh views by identity to report which handle was picked.
     */
    private MeshView                                   zHandle;
    /**
     * Moved to the centre of the selected models by updateHandlePosition; holds the z arrow and
     * the rotation rings.
     */
    private Xform                                      handlesXform;
    private Xform                                      zHandleXform;
    private Xform                                      rotationHandlesXform;
    private SubScene                                   handleSubScene;
    private Group                                      handleGroup;
    /**
     * Starts false and is flipped by the rotate-atom button; the rings need it,
     * gimbalHandlesVisible and a rotate-enabled selection all true to show.
     */
    private final BooleanProperty                      rotateHandlesVisible          = new SimpleBooleanProperty();
    private final BooleanProperty                      translateHandlesVisible       = new SimpleBooleanProperty(true);
    private final BooleanProperty                      gimbalHandlesVisible          = new SimpleBooleanProperty(true);
    /**
     * The z arrow needs this, translateHandlesVisible and a translate-enabled selection all true
     * to show.
     */
    private final BooleanProperty                      zArrowHandleVisible           = new SimpleBooleanProperty(true);

    /**
     * Attached to the translation, rotation and scale properties of each selected model; any
     * change steps the collision simulation and recomputes the warning flags.
     */
    private final InvalidationListener                 modelChangeListener           = observable -> updateCollisionState();

    /**
     * These three are attached to the properties of the current SelectionState and moved by
     * onSelectionChanged; each ignores its argument, which lets the class call them with null.
     */
    private final InvalidationListener                 handlePositionListener        = this::updateHandlePosition;
    private final InvalidationListener                 handleScaleListener           = this::updateRotationHandleScale;
    private final InvalidationListener                 handleRotationListener        = this::updateRotationHandles;

    private CollisionWorld                             collisionWorld;
    private PrinterCuboidWalls                         collisionWalls;

    /**
     * Stays null when no MainPane exists or it has no stage; showCursor then does nothing.
     */
    private Stage                                      primaryStage                  = null;
    private Print3DModel                               lastRemovedModel;

    // highest collision user value taken by the printer walls
    private static final int firstCollisionId = Math.max(5, 0);
    /**
     * Static, so user values grow across all instances and are never handed out twice: the walls
     * take 0 to 5, firstCollisionId evaluates to 5, and the first model added gets 6, the next 7,
     * and so on.
     */
    private static int nextCollisionId = firstCollisionId + 1;

    /**
     * Number of collision starts minus collision ends reported through the two callbacks.
     */
    int collisionCount = 0;

    /**
     * Turns true when collisionCount reaches 1 and false when it drops back to 0; its listener
     * decides which collision button is shown.
     */
    final BooleanProperty collisionDetectionEnabled = new SimpleBooleanProperty(false);

    /**
     * Builds the whole pane from the config: camera chain, printer drawings, handles, bottom bar,
     * collision walls, overlay controls and warnings, then the autoplacer and the selection
     * listeners. The autoplacer needs the walls and the collision world, so it comes after both
     * exist.
     */
    protected PlacingWorld3D(PreviewWorld3DConfig testConfig) {
        printerWidth = testConfig.getPrintcuboidDX();
        printerDepth = testConfig.getPrintcuboidDY();
        printerHeight = testConfig.getPrintcuboidDZ();

        edgeDiameter = testConfig.getPrintcuboidEdgesDiam();
        gridSpacing = testConfig.getBottomgridSpacing();
        gridWidth = testConfig.getBottomgridWidth();
        gridHeight = testConfig.getBottomgridHeight();

        cameraDistanceNegZ = testConfig.getPerspectiveCameraDefaultNegZDistance();
        cameraZKeyValue = new KeyValue(perspectiveCamera.translateZProperty(), -cameraDistanceNegZ, Interpolator.EASE_BOTH);

        // For example, 200 by 180 by 150 gives 200.
        maxDimension = Math.max(printerHeight, Math.max(printerWidth, printerDepth));

        MainPane mainPane = MainPane.getDefault();
        if (mainPane != null) {
            primaryStage = mainPane.getPrimaryStage();
        }

        if (primaryStage == null) {
            System.err.println("Couldn't find primary stage.");
        }

        worldGroup.getChildren().add(modelsXform);
        // Created with a depth buffer so models and frame occlude each other correctly; unmanaged
        // so the StackPane does not lay it out, while the size bindings keep it as large as the
        // pane.
        subScene = new SubScene(worldGroup, 500, 300, true, SceneAntialiasing.BALANCED);
        subScene.setCamera(perspectiveCamera);
        subScene.setManaged(false);
        subScene.widthProperty().bind(widthProperty());
        subScene.heightProperty().bind(heightProperty());

        // Setup camera transforms
        worldGroup.getChildren().add(cameraXform);
        // Each level applies its own transform on top of the one above, so orbit, pan and the
        // fixed rig rotation compose in that order.
        cameraXform.getChildren().add(cameraPanXform);
        cameraPanXform.getChildren().add(cameraRig);
        cameraRig.getChildren().add(perspectiveCamera);

        // The orbit itself never touches this rotation; only cameraXform rx and rz change with
        // user input and animations.
        cameraRig.setRotateX(-90);
        // Places the orbit pivot at half the printer height, so the default view orbits the middle
        // of the volume rather than the bed.
        cameraXform.t.setZ(printerHeight / 2);

        perspectiveCamera.setNearClip(0.1);
        perspectiveCamera.setFarClip(10000.0);
        // Initial tilt of -40 degrees, the same value the home button returns to.
        cameraXform.rx.setAngle(-40);
        cameraXform.rz.setAngle(0);
        cameraPanXform.setTx(0);
        cameraPanXform.setTz(0);
        perspectiveCamera.setTranslateZ(-cameraDistanceNegZ);


        // build the printer cuboid representation
        preferredPrinterCuboid = new PlacingCuboid(-testConfig.getPrintcuboidPrefDX() / 2.0, // left
                        -testConfig.getPrintcuboidPrefDY() / 2.0, // front
                        0, // bottom so that we start on the bed
                        testConfig.getPrintcuboidPrefDX(),
                        testConfig.getPrintcuboidPrefDY(),
                        testConfig.getPrintcuboidPrefDZ());
        // Built before the full cuboid so that printerCuboidsGroup lists the preferred drawing
        // first.
        preferredPrinterGroup.getChildren().add(buildCuboidGroup(preferredPrinterCuboid, preferredMaterial));

        printerCuboid = new PlacingCuboid(-printerWidth / 2, // left
                        -printerDepth / 2, // front
                        0, // bottom so that we start on the bed
                        printerWidth,
                        printerDepth,
                        printerHeight);

        // Both drawings end up in modelsXform, so they scale with the models in parallel mode.
        printerCuboidsGroup.getChildren().addAll(preferredPrinterGroup, buildCuboidGroup(printerCuboid, printerMaterial));

        modelsXform.getChildren().add(printerCuboidsGroup);

        // Both bindings are needed: visible alone would hide the group but keep it in layout.
        preferredPrinterGroup.visibleProperty().bind(prefVolumeWarningShowing);
        preferredPrinterGroup.managedProperty().bind(prefVolumeWarningShowing);
        
        // The same torus mesh is loaded three times with different materials and turned by
        // different Xform rotations into three rings, one for each rotation axis; separate
        // MeshView instances let checkPickResult tell them apart.
        rollHandle = loadStlMesh("/torus2.stl", rollHandleMaterial);
        Xform rollHandleXform = new Xform(rollHandle);
        yawHandle = loadStlMesh("/torus2.stl", yawHandleMaterial);
        Xform yawHandleXform = new Xform(yawHandle);
        yawHandleXform.setRy(90);
        yawHandleXform.setRz(-90);
        pitchHandle = loadStlMesh("/torus2.stl", pitchHandleMaterial);
        Xform pitchHandleXform = new Xform(pitchHandle);
        pitchHandleXform.setRz(-90);
        pitchHandleXform.setRx(90);

        // The arrow is shrunk to 0.7 of its mesh size and lifted above the selection by
        // updateHandlePosition.
        zHandle = loadStlMesh("/3dArrow.stl", zHandleMaterial);
        zHandleXform = new Xform(zHandle);
        zHandleXform.setScale(0.7, 0.7, 0.7);

        // Its only dependency is the selection property, so it recomputes when a new
        // SelectionState is set, not when the same state changes internally.
        BooleanBinding translatedEnabledOnSelection = Bindings.createBooleanBinding(() -> getSelection().isTranslateEnabled(), selection);

        BooleanBinding zHandleVisible = translatedEnabledOnSelection.and(translateHandlesVisible).and(zArrowHandleVisible);
        zHandleXform.visibleProperty().bind(zHandleVisible);
        zHandleXform.managedProperty().bind(zHandleVisible);

        rotationHandlesXform = new Xform();
        rotationHandlesXform.getChildren().addAll(rollHandleXform, pitchHandleXform, yawHandleXform);

        BooleanBinding rotateEnabledOnSelection = Bindings.createBooleanBinding(() -> getSelection().isRotateEnabled(), selection);

        // The rings show only when the selection allows rotation, the rotate-atom toggle is on and
        // setGimballHandlesVisible has not turned them off.
        BooleanBinding rotationVisible = rotateEnabledOnSelection.and(rotateHandlesVisible).and(gimbalHandlesVisible);

        rotationHandlesXform.visibleProperty().bind(rotationVisible);
        rotationHandlesXform.managedProperty().bind(rotationVisible);

        handlesXform = new Xform();
        handlesXform.getChildren().add(zHandleXform);
        handlesXform.getChildren().add(rotationHandlesXform);
        // Placed inside modelsXform, so the handles follow the same scale as the models in
        // parallel mode.
        modelsXform.getChildren().add(handlesXform);

        handleGroup = new Group();
        // Sized with the pane like the world subscene and left unmanaged for the same reason.
        handleSubScene = new SubScene(handleGroup, 500, 300, true, SceneAntialiasing.BALANCED);
        handleSubScene.setManaged(false);
        handleSubScene.widthProperty().bind(widthProperty());
        handleSubScene.heightProperty().bind(heightProperty());
        PerspectiveCamera pc = new PerspectiveCamera(true);
        pc.setNearClip(0.1);
        pc.setFarClip(10000.0);
        // Bound rather than copied, so this camera follows every distance change of the
        // perspective camera, including animations.
        pc.translateZProperty().bind(perspectiveCamera.translateZProperty());
        handleSubScene.setCamera(pc);

        cameraRig.getChildren().add(pc);

        // Bottom bar
        Button selectPrevButton = createViewButton("/forward_lightmetal.png", 180);
        selectPrevButton.setOnAction(event -> selectPreviousModel());

        Button selectNextButton = createViewButton("/forward_lightmetal.png", 0);
        // Nothing happens with no models or with several selected. With one selected the next
        // model in insertion order is chosen, wrapping to the start: with 3 models and index 2
        // selected, (2 + 1) % 3 gives 0. With none selected the first model is chosen.
        selectNextButton.setOnAction(event -> {
            if (meshToModel.isEmpty() || selectedModels.size() > 1) {
                return;
            }

            if (selectedModels.size() == 1) {
                int newIndex = (models.indexOf(selectedModels.get(0)) + 1) % models.size();
                // clear() and add() fire two separate changes, a removal and then an addition,
                // each handled by onModelsChanged.
                selectedModels.clear();
                selectedModels.add(models.get(newIndex));
            } else {
                selectedModels.add(models.get(0));
            }
        });

        Label info = new Label();
        info.setStyle("-fx-text-fill: #7D7D8A;");
        info.textProperty().bind(infoText);

        bottomBar.getChildren().addAll(selectPrevButton, selectNextButton, info);
        bottomBar.getStyleClass().add("kitgui-bottom-bar-topline");
        bottomBar.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the StackPane keeps the bar at its
        // preferred size instead of stretching it over the view.
        bottomBar.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        StackPane.setAlignment(bottomBar, Pos.BOTTOM_LEFT);

        // The collision world and the printer walls, on every system.
        {
            // Created with this pane.
            collisionWorld = new CollisionWorld(this);

            // Half-thickness of every wall, so each wall is one unit thick; btBoxShape takes half
            // extents.
            float sy = 0.5f;

            float halfWidth = ((float) printerWidth) * 0.5f;
            float halfDepth = ((float) printerDepth) * 0.5f;
            float halfHeight = ((float) printerHeight) * 0.5f;

            // Each side wall is pushed out by its half-thickness so its inner face lies on the
            // printer boundary: with depth 200, halfDepth is 100 and the front wall centre is at y
            // = -100.5, spanning -101 to -100.
            btBoxShape frontShape = new btBoxShape(new Vector3(halfWidth, sy, halfHeight));
            btCollisionObject frontWall = new btCollisionObject();
            frontWall.setCollisionShape(frontShape);
            Matrix4 frontWallTransform = new Matrix4();
            frontWallTransform.setToTranslation(0, -(halfDepth + sy), halfHeight);
            // Walls carry the user values 0 to 5, below every value handed to models, so the
            // collision callbacks never match a wall to a model.
            frontWall.setUserValue(0);
            frontWall.setWorldTransform(frontWallTransform);

            btBoxShape backShape = new btBoxShape(new Vector3(halfWidth, sy, halfHeight));
            btCollisionObject backWall = new btCollisionObject();
            backWall.setCollisionShape(backShape);
            Matrix4 backWallTransform = new Matrix4();
            backWallTransform.setToTranslation(0, halfDepth + sy, halfHeight);
            backWall.setUserValue(1);
            backWall.setWorldTransform(backWallTransform);

            btBoxShape rightShape = new btBoxShape(new Vector3(sy, halfDepth, halfHeight));
            btCollisionObject rightWall = new btCollisionObject();
            rightWall.setCollisionShape(rightShape);
            Matrix4 rightWallTransform = new Matrix4();
            rightWallTransform.setToTranslation(halfWidth + sy, 0, halfHeight);
            rightWall.setUserValue(2);
            rightWall.setWorldTransform(rightWallTransform);

            btBoxShape leftShape = new btBoxShape(new Vector3(sy, halfDepth, halfHeight));
            btCollisionObject leftWall = new btCollisionObject();
            leftWall.setCollisionShape(leftShape);
            Matrix4 leftWallTransform = new Matrix4();
            leftWallTransform.setToTranslation(-(halfWidth + sy), 0, halfHeight);
            leftWall.setUserValue(3);
            leftWall.setWorldTransform(leftWallTransform);

            btBoxShape topShape = new btBoxShape(new Vector3(halfWidth, halfDepth, sy));
            btCollisionObject topWall = new btCollisionObject();
            topWall.setCollisionShape(topShape);
            Matrix4 topWallTransform = new Matrix4();
            // Centred one unit above the printer height: with height 180 the centre is at 181 and
            // the slab spans 180.5 to 181.5.
            topWallTransform.setToTranslation(0, 0, halfHeight * 2 + 1);
            topWall.setUserValue(4);
            topWall.setWorldTransform(topWallTransform);

            btBoxShape bottomShape = new btBoxShape(new Vector3(halfWidth, halfDepth, sy));
            btCollisionObject bottomWall = new btCollisionObject();
            bottomWall.setCollisionShape(bottomShape);
            Matrix4 bottomWallTransform = new Matrix4();
            // Centred one unit below the bed, so with the 0.5 half-thickness it spans -1.5 to
            // -0.5.
            bottomWallTransform.setToTranslation(0, 0, -1);
            bottomWall.setUserValue(5);
            bottomWall.setWorldTransform(bottomWallTransform);

            // Arguments follow the field order of PrinterCuboidWalls, left before right; the float
            // sizes widen to double.
            collisionWalls = new PrinterCuboidWalls(frontWall,
                                            backWall,
                                            leftWall,
                                            rightWall,
                                            topWall,
                                            bottomWall,
                                            (float) printerWidth,
                                            (float) printerDepth,
                                            (float) printerHeight);

            collisionWorld.addObject(collisionWalls.front);
            collisionWorld.addObject(collisionWalls.back);
            collisionWorld.addObject(collisionWalls.right);
            collisionWorld.addObject(collisionWalls.left);
            collisionWorld.addObject(collisionWalls.top);
            collisionWorld.addObject(collisionWalls.bottom);

            // At exit the walls are first removed from the world, then their shapes and the wall
            // objects are disposed, and the world last, so the world holds no disposed objects
            // when it is freed. Any exception is logged and reported by returning false; success
            // returns true.
            SystemExit.addExitOperation(() -> {
                logger.info("Exit operation - Disposing Bullet objects");

                try {
                    collisionWorld.removeObject(collisionWalls.front);
                    collisionWorld.removeObject(collisionWalls.back);
                    collisionWorld.removeObject(collisionWalls.right);
                    collisionWorld.removeObject(collisionWalls.left);
                    collisionWorld.removeObject(collisionWalls.top);
                    collisionWorld.removeObject(collisionWalls.bottom);

                    collisionWalls.left.getCollisionShape().dispose();
                    collisionWalls.right.getCollisionShape().dispose();
                    collisionWalls.front.getCollisionShape().dispose();
                    collisionWalls.back.getCollisionShape().dispose();
                    collisionWalls.bottom.getCollisionShape().dispose();
                    collisionWalls.top.getCollisionShape().dispose();

                    collisionWalls.left.dispose();
                    collisionWalls.right.dispose();
                    collisionWalls.front.dispose();
                    collisionWalls.back.dispose();
                    collisionWalls.bottom.dispose();
                    collisionWalls.top.dispose();

                    collisionWorld.dispose();

                    collisionWalls = null;
                } catch (Exception e) {
                    logger.error("Exit operation - Error during Bullet object disposing", e);
                    return false;
                }

                return true;
            });
        }

        // 2D overlay scenegraph buttons

        Button rotateCamButtonLeft = createViewButton("/forward_lightmetal.png", 180);
        // Turns the view to the next lower multiple of 90 degrees on rz. Java's % keeps the sign:
        // rz 30 gives rest 30 and target 0; rz 90 gives target 0; rz -30 gives rest -30 and target
        // -30 - 60 = -90; rz -90 gives target -180.
        rotateCamButtonLeft.setOnAction(event -> {
            double zAngle = cameraXform.getRz();
            double rest = zAngle % 90.0;
            if (zAngle < 0) {
                if (0 == rest) {
                    zAngle -= 90;
                } else {
                    zAngle -= 90 + rest;
                }
            } else if (0 == rest) {
                zAngle -= 90;
            } else {
                zAngle -= rest;
            }

            // Passes the multiple of 360 nearest the current rx as the tilt target.
            animateToAngles(getWrappedRotationX(), zAngle);
        });

        Button rotateCamButtonRight = createViewButton("/forward_lightmetal.png", 0);
        // Turns the view to the next higher multiple of 90 degrees on rz: rz 30 gives 30 + 60 =
        // 90, rz 0 gives 90, rz -30 gives -30 - (-30) = 0, rz -90 gives 0.
        rotateCamButtonRight.setOnAction(event -> {
            double zAngle = cameraXform.getRz();
            double rest = zAngle % 90.0;
            if (zAngle < 0) {
                if (0 == rest) {
                    zAngle += 90;
                } else {
                    zAngle -= rest;
                }
            } else if (0 == rest) {
                zAngle += 90;
            } else {
                zAngle += 90 - rest;
            }

            animateToAngles(getWrappedRotationX(), zAngle);
        });

        Button rotateCamButtonUp = createViewButton("/forward_lightmetal.png", -90);
        // Shifts rx by 90, snaps it to the nearest multiple of 360 and shifts back, and snaps rz
        // to its nearest multiple of 360. For rx -40 the shifted value is 50, below 180, so it
        // snaps to 0 and the target rx is -90; rz 270 is 180 or more and snaps up to 360; rz -100
        // snaps to 0.
        rotateCamButtonUp.setOnAction(event -> {
            double xSign = Math.signum(cameraXform.getRx() + 90);
            double xRemainder = (cameraXform.getRx() + 90) % 360;
            double angleTo360x = xSign * xRemainder;
            double newAngleTo0x = (angleTo360x < 180) ? ((cameraXform.getRx() + 90) - xSign * angleTo360x) : ((cameraXform.getRx() + 90) + xSign * (360 - angleTo360x));
            double ySign = Math.signum(cameraXform.getRz());
            double yRemainder = (cameraXform.getRz()) % 360;
            double angleTo360y = ySign * yRemainder;
            double newAngleTo0y = (angleTo360y < 180) ? ((cameraXform.getRz()) - ySign * angleTo360y) : ((cameraXform.getRz()) + ySign * (360 - angleTo360y));

            animateToAngles(newAngleTo0x - 90, newAngleTo0y);
        });

        Button home = createViewButton("/home32.png", 0);
        home.setStyle("-fx-background-color:transparent; -fx-text-fill:lightgrey;");
        // Same snapping as the up button, but around the initial tilt of -40: rx -90 gives a
        // difference of -50, which snaps to 0, so the target rx is -40, while rz snaps to the
        // nearest multiple of 360.
        home.setOnAction(event -> {
            double initialX = -40;
            double xSign = Math.signum(cameraXform.getRx() - initialX);
            double xRemainder = (cameraXform.getRx() - initialX) % 360;
            double angleTo360x = xSign * xRemainder;
            double newAngleTo0x = (angleTo360x < 180) ? ((cameraXform.getRx() - initialX) - xSign * angleTo360x) : ((cameraXform.getRx() - initialX) + xSign * (360 - angleTo360x));
            double ySign = Math.signum(cameraXform.getRz());
            double yRemainder = (cameraXform.getRz()) % 360;
            double angleTo360y = ySign * yRemainder;
            double newAngleTo0y = (angleTo360y < 180) ? ((cameraXform.getRz()) - ySign * angleTo360y) : ((cameraXform.getRz()) + ySign * (360 - angleTo360y));

            animateToAngles(newAngleTo0x + initialX, newAngleTo0y);
        });
        home.setTooltip(new Tooltip("set camera to initial position"));

        Button camToggleButton = createViewButton("/cam32.png", 0);
        camToggleButton.setTooltip(new Tooltip("toogle between perspective and parallel camera"));
        camToggleButton.setStyle("-fx-background-color:transparent; -fx-text-fill:lightgrey;");
        // Holds its own flag starting true; the first click passes false and installs the parallel
        // camera, the second passes true and restores the perspective camera. The flag stays in
        // step with parallelCameraActive because this handler is the only caller of
        // setParallelCameraActive.
        camToggleButton.setOnAction(new EventHandler<ActionEvent>() {

            private boolean enabled = true;

            @Override
            public final void handle(ActionEvent event) {
                enabled = !enabled;
                setParallelCameraActive(enabled);
            }
        });

        Button collisionLightButton = createViewButton("/collision32.png", 0);
        collisionLightButton.setTooltip(new Tooltip("toggle collision detection"));
        Button collisionPinkButton = createViewButton("/collision_pink32.png", 0);
        Button rotateAtomButton = createViewButton("/rotate_atom_grey.png", 0);
        rotateAtomButton.setTooltip(new Tooltip("toggle transform handles"));

        rotateAtomButton.setOnAction(event -> rotateHandlesVisible.set(!rotateHandlesVisible.get()));
        // Flips collision visuals; if contacts exist at that moment, it swaps itself for the pink
        // button.
        collisionLightButton.setOnAction(event -> {
            collisionVisualsEnabled = !collisionVisualsEnabled;
            setCollisionVisuals(collisionVisualsEnabled);

            if (collisionCount > 0) {
                collisionPinkButton.setVisible(true);
                collisionPinkButton.setManaged(true);

                collisionLightButton.setVisible(false);
                collisionLightButton.setManaged(false);
            }
        });
        // Flips collision visuals and shows itself only while they are on, with the light button
        // shown otherwise.
        collisionPinkButton.setOnAction(event -> {
            collisionVisualsEnabled = !collisionVisualsEnabled;
            setCollisionVisuals(collisionVisualsEnabled);

            collisionPinkButton.setVisible(collisionVisualsEnabled);
            collisionPinkButton.setManaged(collisionVisualsEnabled);

            collisionLightButton.setVisible(!collisionVisualsEnabled);
            collisionLightButton.setManaged(!collisionVisualsEnabled);
        });
        // Hidden and out of layout at start, when no contacts have been reported.
        collisionPinkButton.setVisible(false);
        collisionPinkButton.setManaged(false);

        // Whenever contacts appear or all end, this listener overrides the button choice made by
        // the click handlers: pink while contacts exist, light otherwise.
        collisionDetectionEnabled.addListener((obsValue, wasEnabled, isEnabled) -> {
            collisionPinkButton.setVisible(isEnabled);
            collisionPinkButton.setManaged(isEnabled);

            collisionLightButton.setVisible(!isEnabled);
            collisionLightButton.setManaged(!isEnabled);
        });

        // Separate small subscene showing an orientation cube; its camera rig copies the main
        // orbit through bindings on rx and rz, so the cube always turns with the main view.
        Group axisGroup = new Group();
        SubScene axisSubScene = new SubScene(axisGroup, 120, 120, true, SceneAntialiasing.BALANCED);
        PerspectiveCamera axisPerspectiveCamera = new PerspectiveCamera(true);
        axisSubScene.setCamera(axisPerspectiveCamera);
        Xform axisCameraXform = new Xform();
        Xform axisCameraXform2 = new Xform();
        axisGroup.getChildren().add(axisCameraXform);
        axisCameraXform.getChildren().add(axisCameraXform2);
        axisCameraXform2.getChildren().add(axisPerspectiveCamera);
        // Matches the main camera rig, so the cube's orientation corresponds to the main view.
        axisCameraXform2.setRotateX(-90);
        axisCameraXform.rxProperty().bind(cameraXform.rxProperty());
        axisCameraXform.rzProperty().bind(cameraXform.rzProperty());

        AmbientLight axisAmbientLight = new AmbientLight();
        axisGroup.getChildren().add(axisAmbientLight);

        // Half the cube edge: the face meshes are placed at plus and minus 5, and the centre box
        // edge is 2 * 5 - 0.1 = 9.9, just inside them.
        double axisRefDim = 5;
        axisPerspectiveCamera.setTranslateZ(-35);

        MeshView edgesCube = loadStlMesh("/edgecube.stl", new PhongMaterial(Color.rgb(30, 30, 30)));
        // Drawn as wireframe so only the cube edges show.
        edgesCube.setDrawMode(DrawMode.LINE);

        PhongMaterial axisPrintCuboidMat = new PhongMaterial(Color.rgb(60, 60, 60));

        MeshView frontIntersection = loadStlMesh("/front.stl", axisPrintCuboidMat);
        Xform frontElement = new Xform(frontIntersection);
        frontElement.setTy(-axisRefDim);
        frontElement.setRx(90);

        MeshView backIntersection = loadStlMesh("/back.stl", axisPrintCuboidMat);
        Xform backElement = new Xform(backIntersection);
        backElement.setTy(axisRefDim);
        backElement.setRx(90);
        backElement.setRz(180);

        MeshView leftIntersection = loadStlMesh("/left.stl", axisPrintCuboidMat);
        Xform leftElement = new Xform(leftIntersection);
        leftElement.setTx(-axisRefDim);
        leftElement.setRx(90);
        leftElement.setRz(-90);

        MeshView rightIntersection = loadStlMesh("/right.stl", axisPrintCuboidMat);
        Xform rightElement = new Xform(rightIntersection);
        rightElement.setTx(axisRefDim);
        rightElement.setRx(90);
        rightElement.setRz(90);

        MeshView topIntersection = loadStlMesh("/top.stl", axisPrintCuboidMat);
        Xform topElement = new Xform(topIntersection);
        topElement.setTz(axisRefDim);

        MeshView bottomIntersection = loadStlMesh("/bottom.stl", axisPrintCuboidMat);
        Xform bottomElement = new Xform(bottomIntersection);
        bottomElement.setTz(-axisRefDim);
        bottomElement.setRx(180);

        Box centerBox = new Box(axisRefDim * 2 - 0.1, axisRefDim * 2 - 0.1, axisRefDim * 2 - 0.1);
        centerBox.setMaterial(new PhongMaterial(Color.rgb(245, 246, 250)));

        axisGroup.getChildren().addAll(centerBox, edgesCube, frontElement, backElement, leftElement, rightElement, topElement, bottomElement);

        HBox cameraControlButtons = new HBox(rotateCamButtonLeft,
                        rotateCamButtonUp,
                        rotateCamButtonRight,
                        home,
                        camToggleButton,
                        collisionLightButton,
                        collisionPinkButton,
                        rotateAtomButton);

        // Buttons above the axis cube, pinned top-left.
        controlsPane = new VBox(cameraControlButtons, axisSubScene);
        controlsPane.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        controlsPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        controlsPane.setStyle("-fx-padding: 0.2em 0 0 0;");
        StackPane.setAlignment(controlsPane, Pos.TOP_LEFT);

        //warningsBox
        StackPane.setAlignment(warningsBox, Pos.BOTTOM_RIGHT);
        warningsBox.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        warningsBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        warningsBox.setAlignment(Pos.CENTER_RIGHT);

        // Shown while any model reaches outside the full printer volume.
        WarningBox maxSizeWarningBox = new WarningBox(new Warning(config.getString("outsidePrinterWarning"),
                        config.getString("outsidePrinterHelpText")), "/warn.png", modelsOutsideMaxVolume);

        // Bound to prefVolumeWarningShowing rather than modelsOutsidePrefVolume, so disabling the
        // preferred volume also hides this warning.
        WarningBox preferredSizeWarningBox = new WarningBox(new Warning(config.getString("outsidePrefPrinterWarning"),
                        config.getString("outsidePrefPrinterHelpText")),
                        "/warn.png",
                        prefVolumeWarningShowing);

        warningsBox.getChildren().addAll(maxSizeWarningBox, preferredSizeWarningBox);

        // final wiring of the overall scenegraph
        getChildren().addAll(subScene, handleSubScene, controlsPane, bottomBar, warningsBox);

        // Needs the walls and the collision world built above.
        autoplacer = new BulletAutoplacer(collisionWalls, collisionWorld.world);

        // Registered after every handle and binding exists; from here on each change to
        // selectedModels runs onModelsChanged.
        selectedModels.addListener(this::onModelsChanged);

        selectionProperty().addListener((v, old, s) -> onSelectionChanged(v, old, s));
    }

    /**
     * Moves the handle listeners from the replaced SelectionState to the new one; without the
     * removal the old state would keep repositioning, rescaling and rotating the handles. Both
     * states must be non-null, which the assertions check when assertions are enabled.
     */
    private void onSelectionChanged(ObservableValue<? extends SelectionState> v, SelectionState old, SelectionState s) {
        assert old != null;
        assert s != null;

        old.xProperty().removeListener(handlePositionListener);
        old.yProperty().removeListener(handlePositionListener);
        old.zProperty().removeListener(handlePositionListener);
        old.scaleProperty().removeListener(handleScaleListener);
        old.yawProperty().removeListener(handleRotationListener);
        old.pitchProperty().removeListener(handleRotationListener);
        old.rollProperty().removeListener(handleRotationListener);

        s.xProperty().addListener(handlePositionListener);
        s.yProperty().addListener(handlePositionListener);
        s.zProperty().addListener(handlePositionListener);
        s.scaleProperty().addListener(handleScaleListener);
        s.yawProperty().addListener(handleRotationListener);
        s.pitchProperty().addListener(handleRotationListener);
        s.rollProperty().addListener(handleRotationListener);
    }

    /**
     * Processes every sub-change in order. Added models are marked selected, get
     * modelChangeListener on all nine transform properties and advance the selection through
     * transitionOnAdd one at a time. Removed models lose those listeners and are unmarked.
     * Afterwards the handles are repositioned from the new selection and the info text is rebuilt.
     */
    private void onModelsChanged(ListChangeListener.Change<? extends Print3DModel> c) {
        while (c.next()) {
            if (c.wasAdded()) {
                c.getAddedSubList().forEach(model -> {
                    model.setSelected(true);
                    model.getTranslation().xProperty().addListener(modelChangeListener);
                    model.getTranslation().yProperty().addListener(modelChangeListener);
                    model.getTranslation().zProperty().addListener(modelChangeListener);
                    model.yawProperty().addListener(modelChangeListener);
                    model.pitchProperty().addListener(modelChangeListener);
                    model.rollProperty().addListener(modelChangeListener);
                    model.getScale().xProperty().addListener(modelChangeListener);
                    model.getScale().yProperty().addListener(modelChangeListener);
                    model.getScale().zProperty().addListener(modelChangeListener);
                    selection.set(getSelection().transitionOnAdd(model));                    
                });
            }
            if (c.wasRemoved()) {
                c.getRemoved().forEach((model) -> {
                    model.getTranslation().xProperty().removeListener(modelChangeListener);
                    model.getTranslation().yProperty().removeListener(modelChangeListener);
                    model.getTranslation().zProperty().removeListener(modelChangeListener);
                    model.yawProperty().removeListener(modelChangeListener);
                    model.pitchProperty().removeListener(modelChangeListener);
                    model.rollProperty().removeListener(modelChangeListener);
                    model.getScale().xProperty().removeListener(modelChangeListener);
                    model.getScale().yProperty().removeListener(modelChangeListener);
                    model.getScale().zProperty().removeListener(modelChangeListener);
                    model.setSelected(false);
                });
                
                // Only an empty result after removing more than one model counts as a clear.
                // Clearing a single selected model therefore goes through transitionOnRemove: size
                // 0 but removed size 1.
                if (selectedModels.size() == 0 && c.getRemovedSize() > 1) {
                    // Remove All
                    selection.set(getSelection().transitionOnClear(c.getRemoved()));
                } else {
                    // Remove a single model
                    assert c.getRemovedSize() == 1;
                    // Any other removal must be of exactly one model, as the assertion states, and
                    // only the first removed model is passed on.
                    selection.set(getSelection().transitionOnRemove(c.getRemoved().get(0)));
                }
            }
        }

        // The three update methods ignore their argument, so null is passed.
        updateHandlePosition(null);
        updateRotationHandleScale(null);
        updateRotationHandles(null);
        if (selectedModels.size() == 0) {
            infoText.set("");
        } else if (selectedModels.size() == 1) {
            // One model shows its original file name; two or more show a count such as "2 models".
            infoText.set(selectedModels.get(0).getOriginalFileName());
        } else {
            infoText.set(String.format("%d models", selectedModels.size()));
        }
    }

    /**
     * Records the command in history; with execute true it is applied at once through redo(), with
     * false it is only recorded, so its effect must already be in place.
     */
    public void submitCommand(PlacingCommand command, boolean execute) {
        history.addCommand(command);

        if (execute) {
            command.redo();
        }
    }

    public IAutoplacer getAutoplacer() {
        return autoplacer;
    }

    /**
     * Adds the provided model to the world.
     * 
     * @param print3DModel
     *            The model to add to the world.
     * @param calculatePlacement
     *            If true: the model is placed automatically, preferably
     *            within the currently defined preferred printer volume. If
     *            false: the caller is expected to set the model's position
     *            beforehand.
     */
    public void addPrint3DModel(Print3DModel print3DModel,
                                            boolean calculatePlacement) {
        // Clearing first means the new model ends up as the only selected one when it is added at
        // the end.
        selectedModels.clear();
        // Takes the next value from the static counter, so the first model gets 6 and later models
        // count upward.
        int collisionShapeId = nextCollisionId++;
        print3DModel.getCollisionObjectBT().setUserValue(collisionShapeId);
        collisionWorld.addObject(print3DModel.getCollisionObjectBT());

        if (calculatePlacement) {
            // Placement happens after the collision object is in the world.
            calculatePlacement(print3DModel);
        }

        // Registered for picking and listing only after placement, and before
        // updateCollisionState, which needs the model in models for the warning flags.
        meshToModel.put(print3DModel.getPrintModelMeshView(), print3DModel);
        models.add(print3DModel);
        modelsXform.getChildren().add(print3DModel.getNode());

        // Steps the simulation and refreshes the outside-volume warnings, now that the model is
        // in models.
        updateCollisionState();

        // Adding to selectedModels last runs onModelsChanged, which attaches the change listeners
        // and moves the handles to this model.
        hasModels.set(true);
        selectedModels.add(print3DModel);
    }

    /**
     * Asks the autoplacer for a spot inside the preferred cuboid. If it returns nothing, the model
     * is put to the right of the printer: width 200 and a 30 by 20 by 10 box give (100 + 30 + 2,
     * 0, 10 + 2) = (132, 0, 12), which lies outside the printer volume and so raises the
     * max-volume warning.
     */
    private void calculatePlacement(Print3DModel model) {
        Vector3 modelBBsize = model.getBoundingBoxSize();
        Optional<Point3D> placement = autoplacer.autoplace(preferredPrinterCuboid, model);
        Point3D position = placement.orElse(new Point3D(printerWidth / 2 + modelBBsize.x + 2, 0f, modelBBsize.z + 2f));

        
        model.setTranslation(position.getX(), position.getY(), position.getZ());
    }

    public ReadOnlyBooleanProperty hasPrint3DModels() {
        return hasModels;
    }

    public void removePrint3DModel(Print3DModel print3DModel) {
        // Removing from the selection first runs onModelsChanged, which detaches the listeners; a
        // model that is not selected leaves the list unchanged and fires no change.
        selectedModels.removeAll(print3DModel);
        // The model's collision object leaves the world, but the simulation is not stepped here;
        // only the warning flags are recomputed below.
        collisionWorld.removeObject(print3DModel.getCollisionObjectBT());
        meshToModel.remove(print3DModel.getPrintModelMeshView());
        models.remove(print3DModel);
        modelsXform.getChildren().remove(print3DModel.getNode());
        // Turns false only when the last model is removed.
        hasModels.set(!models.isEmpty());

        if (print3DModel == null) {
            lastRemovedModel = null;
        }

        updateWarningFlags();
    }

    /**
     * Returns the internal list itself, not a copy, so callers see later additions and removals.
     */
    public Collection<Print3DModel> getAllPrint3DModels() {
        return models;
    }

    /**
     * Steps the collision simulation first so contact callbacks run, then recomputes both
     * outside-volume flags.
     */
    private void updateCollisionState() {
        collisionWorld.stepSimulation();

        updateWarningFlags();
    }

    /**
     * Mirrors the next button: nothing with no models or several selected. With one selected it
     * moves one step back in insertion order, wrapping from index 0 to the last index; with 3
     * models, index 0 goes to 2. With none selected it picks the last model.
     */
    protected final void selectPreviousModel() {
        if (meshToModel.isEmpty()) {
            return;
        }

        if (selectedModels.size() > 1) {
            return;
        }

        if (selectedModels.size() == 1) {
            int index = models.indexOf(selectedModels.get(0));
            int newIndex = (index == 0) ? (models.size() - 1) : (index - 1);
            selectedModels.clear();
            selectedModels.add(models.get(newIndex));
        } else {
            selectedModels.add(models.get(models.size() - 1));
        }
    }

    /**
     * Does something only when the requested camera differs from the current one, so repeated
     * calls with the same value are ignored.
     */
    private synchronized void setParallelCameraActive(boolean active) {
        if (parallelCameraActive & !active) {
            // Resize listeners are attached only in parallel mode, because only the parallel
            // layout depends on the pane size.
            widthProperty().addListener(widthListener);
            heightProperty().addListener(heightListener);
            cameraRig.getChildren().remove(perspectiveCamera);
            cameraRig.getChildren().add(parallelCamera);
            subScene.setCamera(parallelCamera);

            // Pivot height is zeroed here and then set again by updateCameraLayout from the
            // computed scale.
            cameraXform.t.setZ(0);

            updateCameraLayout(0);

            parallelCameraActive = false;
        } else if (!parallelCameraActive && active) {
            widthProperty().removeListener(widthListener);
            heightProperty().removeListener(heightListener);
            cameraRig.getChildren().remove(parallelCamera);
            cameraRig.getChildren().add(perspectiveCamera);
            // Undoes every change the parallel layout made: model scale, pivot height, pan and rig
            // offsets, then the default distance.
            modelsXform.setScale(1);
            cameraXform.t.setZ(printerHeight / 2);
            cameraPanXform.t.setX(0);
            cameraPanXform.t.setZ(0);
            cameraRig.t.setX(0);
            cameraRig.t.setZ(0);
            perspectiveCamera.setTranslateZ(-cameraDistanceNegZ);

            subScene.setCamera(perspectiveCamera);
            parallelCameraActive = true;
        }
    }

    /**
     * Dimension code 0 re-centres both axes, 1 only x and 2 only z, by offsetting the rig by half
     * the pane width and height. The scale then uses the shorter pane side over 1.38 times
     * maxDimension and is reduced when the side ratio exceeds 0.6.
     */
    private void updateCameraLayout(int dim) {
        double workWidth = 0.0;
        double workHeight = 0.0;
        switch (dim) {
            case 0:
                cameraRig.t.setX(-getWidth() * 0.5);
                cameraRig.t.setZ(getHeight() * 0.5);
                break;
            case 1:
                cameraRig.t.setX(-getWidth() * 0.5);
                break;
            case 2:
                cameraRig.t.setZ(getHeight() * 0.5);
                break;
            default:
                break;
        }

        // workWidth ends up as the shorter side and workHeight as the longer, so ratio is at most
        // 1.
        if (getWidth() > getHeight()) {
            workWidth = getHeight();
            workHeight = getWidth();
        } else {
            workWidth = getWidth();
            workHeight = getHeight();
        }

        // A zero shorter side would give a zero scale, so scaling is skipped until the pane has a
        // size.
        if (0 != workWidth) {
            // Worked example: pane 800 by 600, maxDimension 200. Scale is 600 / 276 = 2.174, ratio
            // 600 / 800 = 0.75, compensation 1 - 0.15 * 1.7 = 0.745, so the models scale by about
            // 1.62 and the pivot rises to 1.62 * 200 * 0.5, about 162.
            double scale = workWidth / (maxDimension * 1.38);

            double ratio = workWidth / workHeight;
            double compensation = 1.0;
            if (ratio > 0.6) {
                compensation -= Math.abs(ratio - 0.6) * 1.7;
            }

            modelsXform.setScale(compensation * scale);
            cameraXform.t.setZ(compensation * scale * maxDimension * 0.5);
        }
    }

    public boolean isParallelCameraActive() {
        return parallelCameraActive;
    }

    public double getPerspectiveCameraTranslateZ() {
        return perspectiveCamera.getTranslateZ();
    }

    public void setPerspectiveCameraTranslateZ(double value) {
        perspectiveCamera.setTranslateZ(value);
    }

    public double getCameraDistanceNegZPerspective() {
        return cameraDistanceNegZ;
    }

    public Xform getCameraXform() {
        return cameraXform;
    }

    /**
     * Returns the pan transform nested under getCameraXform.
     */
    public Xform getCameraXform2() {
        return cameraPanXform;
    }

    /**
     * Draws a cuboid as four vertical corner edges and four top edges, plus a bed grid; a null
     * material falls back to printerMaterial. The grid always spans the full printer footprint
     * from printerWidth and printerDepth, whatever cuboid is passed.
     */
    private Group buildCuboidGroup(PlacingCuboid prefCuboid, Material prefMaterial) {
        Material material = (prefMaterial == null) ? printerMaterial : prefMaterial;
        Xform printerGroup = new Xform();

        // vertical corner edges
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, edgeDiameter, edgeDiameter, prefCuboid.getHeight())).setTranslate(prefCuboid.getLeft(),
                        prefCuboid.getFront(),
                        prefCuboid.getBottom() + prefCuboid.getHeight() / 2));
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, edgeDiameter, edgeDiameter, prefCuboid.getHeight())).setTranslate(prefCuboid.getRight(),
                        prefCuboid.getFront(),
                        prefCuboid.getBottom() + prefCuboid.getHeight() / 2));
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, edgeDiameter, edgeDiameter, prefCuboid.getHeight())).setTranslate(prefCuboid.getLeft(),
                        prefCuboid.getBack(),
                        prefCuboid.getBottom() + prefCuboid.getHeight() / 2));
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, edgeDiameter, edgeDiameter, prefCuboid.getHeight())).setTranslate(prefCuboid.getRight(),
                        prefCuboid.getBack(),
                        prefCuboid.getBottom() + prefCuboid.getHeight() / 2));

        // front and back top edges of printer frame
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, prefCuboid.getWidth(), edgeDiameter, edgeDiameter)).setTranslate(prefCuboid.getLeft() + prefCuboid.getWidth() / 2,
                        prefCuboid.getFront(),
                        prefCuboid.getTop()));
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, prefCuboid.getWidth(), edgeDiameter, edgeDiameter)).setTranslate(prefCuboid.getLeft() + prefCuboid.getWidth() / 2,
                        prefCuboid.getBack(),
                        prefCuboid.getTop()));

        // left and right top edges of printer frame
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, edgeDiameter, prefCuboid.getDepth(), edgeDiameter)).setTranslate(prefCuboid.getLeft(),
                        prefCuboid.getFront() + prefCuboid.getDepth() / 2,
                        prefCuboid.getTop()));
        printerGroup.getChildren().add(new Xform(new MaterialBox(material, edgeDiameter, prefCuboid.getDepth(), edgeDiameter)).setTranslate(prefCuboid.getRight(),
                        prefCuboid.getFront() + prefCuboid.getDepth() / 2,
                        prefCuboid.getTop()));

        Group printerBrickPattern = new Group();
        // One line per spacing step including both ends: width 200 and spacing 10 give x from 0 to
        // 20, 21 lines from -100 to 100.
        for (int x = 0; x <= printerWidth / gridSpacing; x++) {
            Xform xPlane = new Xform(new MaterialBox(material, gridWidth, printerDepth, gridHeight));
            xPlane.setTx(-printerWidth / 2 + x * gridSpacing);
            // Grid lines are centred one gridHeight below z = 0, so they lie under the bed rather
            // than in the build volume.
            xPlane.setTz(-gridHeight);
            printerBrickPattern.getChildren().add(xPlane);
        }
        for (int y = 0; y <= printerDepth / gridSpacing; y++) {
            Xform yPlane = new Xform(new MaterialBox(material, printerWidth, gridWidth, gridHeight));
            yPlane.setTy(-printerDepth / 2 + y * gridSpacing);
            yPlane.setTz(-gridHeight);
            printerBrickPattern.getChildren().add(yPlane);
        }

        return new Group(printerGroup, printerBrickPattern);
    }

    public IAutoplacer.PlacingCuboid getPreferredPrinterCuboid() {
        return preferredPrinterCuboid;
    }

    /**
     * Replaces the cuboid used by later autoplacement and the preferred-volume warning, rebuilds
     * its drawing inside the same group so the existing visibility bindings still apply, and
     * recomputes both warning flags.
     */
    public void setPreferredPrinterCuboid(IAutoplacer.PlacingCuboid printerCuboid) {
        preferredPrinterCuboid = printerCuboid;
        preferredPrinterGroup.getChildren().clear();
        preferredPrinterGroup.getChildren().add(buildCuboidGroup(printerCuboid, preferredMaterial));

        updateWarningFlags();
        logger.trace("set preferredPrinterCuboid to {}", printerCuboid);
    }

    /**
     * Returns false without side effects when there is nothing to undo; otherwise steps back one
     * command and re-syncs the handles with the current selection.
     */
    public boolean undo() {
        if (!history.canUndo()) {
            return false;
        }

        history.undo();

        updateHandlePosition(null);
        updateRotationHandleScale(null);
        updateRotationHandles(null);
        return true;
    }

    /**
     * Returns false without side effects when there is nothing to redo; otherwise reapplies one
     * command and re-syncs the handles.
     */
    public boolean redo() {
        if (!history.canRedo()) {
            return false;
        }

        history.redo();

        updateHandlePosition(null);
        updateRotationHandleScale(null);
        updateRotationHandles(null);
        return true;
    }

    /**
     * Starts a 500 ms eased animation only if no other is running; a click during an animation is
     * dropped. xAngle goes to cameraXform rx and yAngle to rz, while the same key frame returns
     * the pan to 0 and the camera distance to its default.
     */
    private void animateToAngles(double xAngle, double yAngle) {
        if (animationLock.tryAcquire()) {
            // An EmpyTool is active for the whole animation; onAnimationFinished replaces it with
            // a new IdleTool.
            setActiveTool(new EmpyTool(this));

            Timeline timeline = new Timeline();
            timeline.setCycleCount(1);
            KeyValue panZValue = new KeyValue(cameraXform.rzProperty(), yAngle, interpolator);
            KeyValue xValue = new KeyValue(cameraXform.rxProperty(), xAngle, interpolator);
            KeyFrame zeroFrame = new KeyFrame(Duration.millis(500), panXKeyValue, panZKeyValue, cameraZKeyValue, xValue, panZValue);
            timeline.getKeyFrames().add(zeroFrame);

            timeline.play();

            // Installed after play(), which is enough because the timeline runs for 500 ms before
            // it can finish.
            timeline.setOnFinished(onAnimationFinished);
        }
    }

    /**
     * Returns the multiple of 360 nearest the current rx: -40 gives 0, 200 gives 360 and -200
     * gives -360. The left and right buttons use it as their target tilt.
     */
    private double getWrappedRotationX() {
        double sign = Math.signum(cameraXform.getRx());
        double remainder = (cameraXform.getRx()) % 360;
        double angleTo360x = sign * remainder;
        double newAngleTo0x = (angleTo360x < 180) ? (cameraXform.getRx() - sign * angleTo360x) : (cameraXform.getRx() + sign * (360 - angleTo360x));

        return newAngleTo0x;
    }

    /**
     * The image is scaled to 22 by 22 and rotated by angle, so a single arrow image serves all
     * directions.
     */
    private static Button createViewButton(String path, double angle) {
        Button button = new Button();
        ImageView imageView = new ImageView(new Image(PlacingWorld3D.class.getResourceAsStream(path)));
        imageView.setFitHeight(22.0);
        imageView.setFitWidth(22.0);
        imageView.setRotate(angle);
        button.setGraphic(imageView);
        button.getStyleClass().add("view-move-button");
        return button;
    }

    public void setGimballHandlesVisible(boolean visible) {
        gimbalHandlesVisible.set(visible);
    }

    public void setArrowZHandleVisible(boolean visible) {
        zArrowHandleVisible.set(visible);
    }

    /**
     * Converts the selection's yaw, pitch and roll into one axis and angle for the ring group;
     * libGDX setEulerAngles takes degrees and getAxisAngle returns degrees, matching the degrees
     * JavaFX rotate expects.
     */
    private void updateRotationHandles(Object ignored) {
        Quaternion q = new Quaternion().setEulerAngles((float) getSelection().getYaw(),
                        (float) getSelection().getPitch(),
                        (float) getSelection().getRoll());
        Vector3 axis = new Vector3();
        float angle = q.getAxisAngle(axis);
        rotationHandlesXform.setRotationAxis(new Point3D(axis.x, axis.y, axis.z));
        rotationHandlesXform.setRotate(angle);
    }

    /**
     * Only with exactly one selected model is the ring scale updated; otherwise the previous scale
     * stays. Example: a max extent of 40 and a selection scale of 1.5 give 20 * 1.5 = 30.
     */
    private void updateRotationHandleScale(Object ignored) {
        if (getSelectedModels().size() == 1) {
            double boundingBox = getSelectedModels().get(0).getCollisionShape2().getMaxExtent();
            double radius = boundingBox / 2.0;
            double scale = radius * getSelection().getScale();
            rotationHandlesXform.setScale(scale);
        }
    }

    /**
     * Centres the handles on the combined box of all selected models and lifts the z arrow 40
     * units above its top face: a box from z 0 to 50 has centre z 25, so the arrow sits at 25 + 40
     * above the centre.
     */
    private void updateHandlePosition(Object ignored) {
        BoundingBox bounds = computeBounds(selectedModels);
        Vector3 center = bounds.getCenter(new Vector3());
        handlesXform.setTranslate(center.x, center.y, center.z);

        float zSize = bounds.max.z - center.z;
        zHandleXform.setTz(zSize + 40f);
    }

    /**
     * A model mesh wins over handles; otherwise the picked mesh is matched by identity against the
     * four handle meshes. Anything else, including no node, returns null.
     */
    public PlacingPickResult checkPickResult(PickResult pickResult) {
        Node intersectedNode = pickResult.getIntersectedNode();
        if (intersectedNode != null && intersectedNode instanceof MeshView) {
            MeshView intersectedMesh = (MeshView) intersectedNode;
            Print3DModel model = meshToModel.get(intersectedNode);

            if (model != null) {
                return new PlacingPickResult(model, null);
            } else {
                // Check if we intersected one of the transform handles
                if (yawHandle == intersectedMesh) {
                    return new PlacingPickResult(null, PlacingPickResult.Handle.YAW);
                } else if (pitchHandle == intersectedMesh) {
                    return new PlacingPickResult(null, PlacingPickResult.Handle.PITCH);
                } else if (rollHandle == intersectedMesh) {
                    return new PlacingPickResult(null, PlacingPickResult.Handle.ROLL);
                } else if (zHandle == intersectedMesh) {
                    return new PlacingPickResult(null, PlacingPickResult.Handle.Z);
                }
            }
        }

        return null;
    }

    /**
     * Hides the pointer on the whole scene of the primary stage, not only over this pane.
     */
    public void showCursor(boolean show) {
        if (primaryStage == null) {
            return;
        }

        if (show) {
            primaryStage.getScene().setCursor(Cursor.DEFAULT);
        } else {
            primaryStage.getScene().setCursor(Cursor.NONE);
        }
    }

    /**
     * Keeps every model whose box, taken as half its bounding size on each side of its
     * translation, overlaps the full printer volume at all. Width 200 and a model at x 105 with
     * box width 20 give min x 95, below the right edge 100, so the model is kept.
     */
    public Set<Print3DModel> getPrint3DModelsWithinPrinterCuboid() {
        Set<Print3DModel> list = new HashSet<>(models.size());
        for (Print3DModel model : models) {
            Vector3 modelBBsize = model.getBoundingBoxSize().scl(0.5f);
            Vector3 max = new Vector3((float) model.getTx(), (float) model.getTy(), (float) model.getTz()).add(modelBBsize);
            Vector3 min = new Vector3((float) model.getTx(), (float) model.getTy(), (float) model.getTz()).sub(modelBBsize);
            if (-printerWidth / 2 > max.x || printerWidth / 2 < min.x)
                continue;
            if (-printerDepth / 2 > max.y || printerDepth / 2 < min.y)
                continue;
            if (0 > max.z || printerHeight < min.z)
                continue;
            list.add(model);
        }

        return list;
    }

    /**
     * Folds the selected models into one axis-aligned box by mutating a seed whose min starts at
     * Float.MAX_VALUE and max at -Float.MAX_VALUE. With an empty collection the seed comes back
     * unchanged; the combiner is used only by parallel streams.
     */
    final BoundingBox computeBounds(Collection<Print3DModel> models) {
        final Bounds result = models.stream().reduce(new Bounds(new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE), new Vector3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)),
                        (acc, m) -> {
                            Vector3 modelBBsize = m.getBoundingBoxSize().scl(0.5f);
                            Vector3 max = m.getTranslationVector().add(modelBBsize);
                            Vector3 min = m.getTranslationVector().sub(modelBBsize);

                            if (max.x > acc.max.x)
                                acc.max.x = max.x;
                            if (max.y > acc.max.y)
                                acc.max.y = max.y;
                            if (max.z > acc.max.z)
                                acc.max.z = max.z;

                            if (min.x < acc.min.x)
                                acc.min.x = min.x;
                            if (min.y < acc.min.y)
                                acc.min.y = min.y;
                            if (min.z < acc.min.z)
                                acc.min.z = min.z;

                            return acc;
                        }, (first, second) -> second);
        BoundingBox bounds = new BoundingBox(result.min, result.max);
        return bounds;
    }

    /**
     * True as soon as one model overlapping the printer volume has a positive collision count.
     */
    public boolean hasCollisionsWithinPrinterArea() {
        Set<Print3DModel> models = getPrint3DModelsWithinPrinterCuboid();
        for (Print3DModel model : models) {
            if (model.getCollisionCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads an STL file from the classpath next to this class and flips it 180 degrees about x;
     * that rotation comes before any Xform the caller wraps the mesh in.
     */
    private MeshView loadStlMesh(String path, Material material) {
        StlMeshImporter importer = new StlMeshImporter();
        importer.setOptions(StlImportOption.NONE);
        importer.read(getClass().getResource(path));
        TriangleMesh tmesh = ((TriangleMesh) importer.getImport());
        MeshView mesh = new MeshView(tmesh);
        mesh.setMaterial(material);
        mesh.getTransforms().add(new Rotate(180, new Point3D(1, 0, 0)));
        return mesh;
    }

    /**
     * Uses the collision world's enabled state as the visuals flag, so a call matching the current
     * state does nothing. A real change steps the simulation once and then sets both collision
     * displays on every model.
     */
    protected final void setCollisionVisuals(boolean visible) {
        if (collisionWorld.isEnabled() == visible) {
            return;
        }

        collisionWorld.setEnabled(visible);

        updateCollisionState();

        for (Print3DModel model : models) {
            model.setToggleBoundingBoxVisibilityUpdatingWhenColliding(visible);
            model.setToggleMaterialWhenColliding(visible);
        }
    }

    /**
     * Returns true at the first model whose box pokes through any face of the cuboid; with no
     * models it returns false. Left face -100 and a model at x -95 of width 20 give min x -105, so
     * that model is outside.
     */
    private boolean anyModelOutside(PlacingCuboid cuboid) {
        for (Print3DModel model : getAllPrint3DModels()) {
            boolean isOutside = false;
            Vector3 modelBBsize = model.getBoundingBoxSize().scl(0.5f);
            Vector3 mp = new Vector3((float) model.getTx(), (float) model.getTy(), (float) model.getTz());
            Vector3 min = mp.cpy().sub(modelBBsize);
            Vector3 max = mp.cpy().add(modelBBsize);
            isOutside |= min.x < cuboid.getLeft();
            isOutside |= min.y < cuboid.getFront();
            isOutside |= min.z < cuboid.getBottom();
            isOutside |= max.x > cuboid.getRight();
            isOutside |= max.y > cuboid.getBack();
            isOutside |= max.z > cuboid.getTop();
            if (isOutside) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both flags feed the warning rows through bindings, so recomputing them here is what shows or
     * hides the warnings.
     */
    private void updateWarningFlags() {
        modelsOutsidePrefVolume.set(anyModelOutside(preferredPrinterCuboid));
        modelsOutsideMaxVolume.set(anyModelOutside(printerCuboid));
    }

    public boolean isModelsOutsidePrefVolume() {
        return modelsOutsidePrefVolume.get();
    }

    public boolean isModelsOutsidePrefVolumeWarningShowing() {
        return prefVolumeWarningShowing.get();
    }

    public BooleanProperty modelsOutsidePrefVolumeProperty() {
        return modelsOutsidePrefVolume;
    }

    public boolean isModelsOutsideMaxVolume() {
        return modelsOutsideMaxVolume.get();
    }

    public BooleanProperty modelsOutsideMaxVolumeProperty() {
        return modelsOutsideMaxVolume;
    }

    /**
     * Same value as isModelsOutsidePrefVolumeWarningShowing, boxed.
     */
    public Boolean getModelsOutsidePrefVolumeWarningShowing() {
        return prefVolumeWarningShowing.get();
    }

    public BooleanBinding modelsOutsidePrefVolumeWarningShowingProperty() {
        return prefVolumeWarningShowing;
    }
    public SelectionState getSelection() {
        return selection.get();
    }

    public ReadOnlyObjectProperty<SelectionState> selectionProperty() {
        return selection.getReadOnlyProperty();
    }

    public PlacingTool getActiveTool() {
        return activeTool;
    }
    
    /**
     * Replaces the tool with no cleanup of the previous one.
     */
    public void setActiveTool(PlacingTool tool) {
        this.activeTool = tool;
    }

    public ObservableList<Print3DModel> getSelectedModels() {
        return selectedModels;
    }

    // Marks the models with either collision user value as no longer colliding.
    void onCollisionEnded(int userValue0, int userValue1) {
        // Wall user values 0 to 5 match no model, so for a wall contact only the model side is
        // updated.
        meshToModel.values().stream()
                        .filter(model -> model.getCollisionObjectUserValue() == userValue0 || model.getCollisionObjectUserValue() == userValue1)
                        .forEach(Print3DModel::removeCollision);
        // Reaching 0 hides the pink collision button through collisionDetectionEnabled.
        collisionCount--;
        if (collisionCount == 0) {
            collisionDetectionEnabled.set(false);
        }
    }

    // Marks the models with either collision user value as colliding.
    void onCollisionStarted(int userValue0, int userValue1) {
        meshToModel.values().stream()
                        .filter(model -> model.getCollisionObjectUserValue() == userValue0 || model.getCollisionObjectUserValue() == userValue1)
                        .forEach(Print3DModel::addCollision);
        // The first contact, taking the count from 0 to 1, shows the pink collision button.
        collisionCount++;
        if (collisionCount == 1) {
            collisionDetectionEnabled.set(true);
        }
    }

    /**
     * Holds exactly one of a model or a handle; the constructor throws IllegalStateException when
     * both or neither are given.
     */
    public static class PlacingPickResult {
        public enum Handle {
            Z,
            ROLL,
            PITCH,
            YAW
        }

        private final Print3DModel model;
        private final Handle       handle;

        public PlacingPickResult(Print3DModel model, Handle handle) {
            if (model == null && handle == null || model != null && handle != null) {
                throw new IllegalStateException();
            }
            this.model = model;
            this.handle = handle;
        }

        public Print3DModel getPrint3DModel() {
            return model;
        }

        public Handle getHandle() {
            return handle;
        }
    }

    @Value
    static class PrinterCuboidWalls {
        private btCollisionObject front;
        private btCollisionObject back;
        private btCollisionObject left;
        private btCollisionObject right;
        private btCollisionObject top;
        private btCollisionObject bottom;
        private double            xLen;
        private double            yLen;
        private double            zLen;
    }

    /**
     * Mutable accumulator for computeBounds: the vectors themselves are changed in place while the
     * references stay fixed.
     */
    final class Bounds {
        final Vector3 min;
        final Vector3 max;

        Bounds(Vector3 min, Vector3 max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Box that takes its material in the constructor; width runs along x, height along y and depth
     * along z.
     */
    static final class MaterialBox extends Box {

        public MaterialBox(Material material, double width, double height, double depth) {
            super(width, height, depth);
            setMaterial(material);
        }

    }

    @EqualsAndHashCode
    @ToString
    final class Warning {
        @NonNull
        String msg;
        String helpTextFull;

        public Warning(@NonNull String msg, String helpTextFull) {
            this.msg = msg;
            this.helpTextFull = helpTextFull;
        }
    }

    /**
     * One warning row: icon, message text and a "help" link that opens the full help text through
     * ShowDialog.
     */
    static final class WarningBox extends HBox {
        WarningBox(Warning w, String icon, BooleanExpression visibility) {
            // The help handler is built here so that it can capture the warning's help text.
            this(w, icon, visibility, event -> ShowDialog.showAndLogInfo(w.helpTextFull));
        }

        private WarningBox(Warning w, String icon, BooleanExpression visibility, EventHandler<ActionEvent> h) {
            Hyperlink helpTextLink = new Hyperlink("help");
            helpTextLink.setOnAction(h);

            // Loaded at 16 by 16 pixels, keeping the aspect ratio with smooth scaling.
            Image warnImg = new Image(icon, 16, 16, true, true);

            ImageView warnImageView = new ImageView(warnImg);

            TextFlow text = new TextFlow(new Text(w.msg), helpTextLink);

            this.setSpacing(3);

            this.getChildren().addAll(warnImageView, text);

            PlacingWorld3D.setAlignment(text, Pos.CENTER_LEFT);

            // Binding managed as well as visible removes the row from layout when hidden, so the
            // other warning moves into its place.
            this.managedProperty().bind(visibility);
            this.visibleProperty().bind(visibility);
        }
    }
}
