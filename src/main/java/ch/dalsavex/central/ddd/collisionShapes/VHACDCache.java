/*
 * Computes convex decompositions of meshes with VHACD and keeps them in a Guava cache keyed by the
 * mesh's internal name, behind a single lazily created instance. On a miss loadCollisionShape
 * takes the mesh from MeshCache, copies every face's three vertices into a flat triangle list
 * after applying the optional import rotation and translation, runs VHACD and hands the hulls to
 * buildHulls. buildHulls turns each hull into a native convex hull child of one compound shape
 * plus a JavaFX mesh for display, packed as a HullGroup. When an entry leaves the cache its native
 * shape is disposed under a one-permit semaphore.
 */
package ch.dalsavex.central.ddd.collisionShapes;

import ch.dalsavex.central.ddd.MeshCache;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.tools.file.OsFileTools;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCompoundShape;
import com.badlogic.gdx.physics.bullet.collision.btConvexHullShape;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import javafx.collections.ObservableFloatArray;
import javafx.scene.shape.ObservableFaceArray;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vhacd.VHACD;
import vhacd.VHACDParameters;
import vhacd.VHACDResults;

/**
 * A cache for VHACD convex decompositions, keyed by the mesh's internal name.
 */
public class VHACDCache {

    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    private static VHACDCache instance = null;
    private final static Logger log = LoggerFactory.getLogger(VHACDCache.class);
    private int loadCount = 0;
    private final String tempPath;
    /**
     * acquired before a removed entry is disposed
     */
    private final Semaphore loadLock;

    /**
     * Maps internal mesh names to computed hull groups; all lookups pass their own loader.
     */
    private final LoadingCache<String, HullGroup> cache;

    static VHACDCache getInstance() {
        if (instance == null) instance = new VHACDCache();
        return instance;
    }

    private VHACDCache() {
        tempPath = OsFileTools.getTempPath64();
        loadLock = new Semaphore(1);


        // No size or expiry bound is set, so an entry stays until it is invalidated or replaced,
        // which is also when the removal listener disposes it.
        cache = CacheBuilder.newBuilder()
                .concurrencyLevel(2)
                .removalListener(notification -> {
                    try {
                        loadLock.acquire();
                        // Disposes the native shape of a removed entry. Any VHACDCollisionShape
                        // still holding it must not be used afterwards. If interrupted, the entry
                        // is disposed without holding the lock.
                        try {
                            HullGroup hullGroup = (HullGroup) notification.getValue();
                            hullGroup.dispose();
                        } finally {
                            // Released in finally so a failing dispose still frees the single
                            // permit.
                            loadLock.release();
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that acquire cleared so code further up can
                        // see it.
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        ((HullGroup) notification.getValue()).dispose();
                    }
                })
                .build(new CacheLoader<String, HullGroup>() {
                    @Override
                    public HullGroup load(String key) {
                        // Plain get(key) would end here, so every lookup must go through get(key,
                        // loader).
                        throw new IllegalStateException("must supply loader in get");
                    }
                });
    }

    /**
     * Returns the cached decomposition of the mesh or computes it.
     */
    public HullGroup loadCollisionShape(String nameInternal, Print3DModel.MeshImportTransforms meshImportTransforms) throws ExecutionException {
        // Guava runs the loader once per missing key while concurrent callers for the same key
        // wait; a checked exception from it arrives as ExecutionException. The key is the name
        // alone, so meshImportTransforms only count on the first load: later calls with other
        // transforms get the hulls computed with the first ones.
        return cache.get(nameInternal, () -> {
            log.debug("calculating vhacd");
            // The mesh comes from MeshCache under the same name, not from a mesh held by the
            // caller.
            TriangleMesh triangleMesh = MeshCache.getInstance().triangleMeshesCache.get(nameInternal);

            Print3DModel.MeshImportTransforms importTransforms = meshImportTransforms;

            String nameInternalOuter = nameInternal;
            TriangleMesh triangleMeshOuter = triangleMesh;
            float[] points;
            VHACDCache vhacdCache = this;
            {
                // These VHACD settings are fixed for every mesh.
                VHACDParameters parameters = new VHACDParameters();
                parameters.setVoxelResolution(1000000);
                parameters.setClippingDepth(10);
                parameters.setMaxVerticesPerHull(80);
                long startTime = System.currentTimeMillis();

                ObservableFloatArray triPoints = triangleMeshOuter.getPoints();
                ObservableFaceArray faces = triangleMeshOuter.getFaces();

                // Each face holds six ints, three vertices, nine floats; faces.size() / 2 * 3 is
                // that total, e.g. two faces: 12 ints, 6 vertices, 18 floats.
                points = new float[(faces.size() / 2) * 3];
                int faceSize = 6;
                int plusPointStart = 0;
                int plusX = 0;
                int plusY = 1;
                int plusZ = 2;

                // pT is the next write position in points, advancing by three per vertex.
                int pF = 0, pT = 0; // points of face, points of modell
                while (pF < faces.size()) {
                    {

                        { // p1
                            // Offset 0 of the face is its first point index, 2 and 4 below are the
                            // other two, and the texcoord indices at 1, 3 and 5 are skipped.
                            // Vertices are copied per face, so one shared by several faces is
                            // written once for each.
                            int i = 0;
                            {
                                float xx = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusX);
                                float yy = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusY);
                                float zz = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusZ);

                                Vector3 vector3 = new Vector3(xx, yy, zz);
                                if (importTransforms != null) {
                                    // Rotation is applied before translation, so the translation
                                    // is not rotated; either may be null and is then skipped.
                                    if (importTransforms.initialRotateAtOrego != null)
                                        vector3.mul(importTransforms.initialRotateAtOrego);
                                    if (importTransforms.initialTranslateToOrego != null)
                                        vector3.add(importTransforms.initialTranslateToOrego);
                                }

                                points[pT++] = vector3.x;
                                points[pT++] = vector3.y;
                                points[pT++] = vector3.z;
                            }
                        }
                        { // p2
                            int i = 2;
                            {
                                float xx = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusX);
                                float yy = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusY);
                                float zz = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusZ);

                                Vector3 vector3 = new Vector3(xx, yy, zz);
                                if (importTransforms != null) {
                                    if (importTransforms.initialRotateAtOrego != null)
                                        vector3.mul(importTransforms.initialRotateAtOrego);
                                    if (importTransforms.initialTranslateToOrego != null)
                                        vector3.add(importTransforms.initialTranslateToOrego);
                                }

                                points[pT++] = vector3.x;
                                points[pT++] = vector3.y;
                                points[pT++] = vector3.z;
                            }
                        }
                        { // p3
                            int i = 4;
                            {
                                float xx = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusX);
                                float yy = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusY);
                                float zz = triPoints.get((faces.get(pF + plusPointStart + i)) * 3 + plusZ);

                                Vector3 vector3 = new Vector3(xx, yy, zz);
                                if (importTransforms != null) {
                                    if (importTransforms.initialRotateAtOrego != null)
                                        vector3.mul(importTransforms.initialRotateAtOrego);
                                    if (importTransforms.initialTranslateToOrego != null)
                                        vector3.add(importTransforms.initialTranslateToOrego);
                                }

                                points[pT++] = vector3.x;
                                points[pT++] = vector3.y;
                                points[pT++] = vector3.z;
                            }
                        }
                    }
                    pF += faceSize;
                }
                // Checked only when assertions are enabled: every slot of points was written.
                assert ((faces.size() / 2) * 3 == pT);
                // Since vertices were written as a flat list, the triangle indices are just 0, 1,
                // 2 and so on in order, e.g. two faces give [0, 1, 2, 3, 4, 5].
                int[] triangles = new int[points.length / 3];
                for (int i = 0; i < triangles.length; i++) {
                    triangles[i] = i;
                }
                //     3d-model -> vhacd
                VHACDResults results = VHACD.compute(points, triangles, parameters);

                long time = System.currentTimeMillis() - startTime;
                log.debug("computation took {} ms", time);
                log.debug("DONE! number of approx. convex hulls: " + results.size());


                log.debug("creating visualisation...");
                {
                    //create convex-hull for visualization.
                    int hullCount = results.size();
                    float[][] positions = new float[hullCount][];
                    int[][] indicies = new int[hullCount][];

                    // Each result's positions are flat xyz triples and its indexes are point
                    // indices that buildHulls uses three per triangle.
                    for (int i = 0; i < results.size(); i++) {
                        positions[i] = results.get(i).positions;
                        indicies[i] = results.get(i).indexes;
                    }
                    return vhacdCache.buildHulls(positions, indicies, nameInternalOuter);
                }
            }
        });
    }

    /**
     * Uses identity child transforms, so every hull keeps the coordinates VHACD returned, which
     * already include the import transforms.
     */
    private static HullGroup buildHulls(float[][] positions, int[][] indicies, String nameInternal) {
        Matrix4 defaultMatrix = new Matrix4();
        // The second argument is the initial child capacity, one per hull.
        btCompoundShape shape = new btCompoundShape(true, positions.length);

        List<TriangleMesh> list = new ArrayList<>();
        for (int h = 0; h < positions.length; h++) {

            TriangleMesh triangleMesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
            btConvexHullShape convexHullShape = new btConvexHullShape();

            for (int pointIndex = 0; pointIndex < positions[h].length; pointIndex += 3) {
                {

                    Vector3 vector = new Vector3(positions[h][pointIndex], positions[h][pointIndex + 1], positions[h][pointIndex + 2]);
                    triangleMesh.getPoints().addAll(vector.x, vector.y, vector.z);
                    // false defers the bounding box update until recalcLocalAabb runs once after
                    // all points.
                    convexHullShape.addPoint(vector, false);

                }


                // One texcoord is added per point, keeping the mesh's lists aligned; the faces
                // below all use texcoord 0.
                triangleMesh.getTexCoords().addAll(0, 0);

            }
            for (int a : indicies[h]) {  //showing convex-hull
                // Each index becomes a (point, texcoord 0) pair, so three consecutive indices form
                // one displayed triangle.
                triangleMesh.getFaces().addAll(a, 0);
            }
            list.add(triangleMesh);
            convexHullShape.recalcLocalAabb();
            shape.addChildShape(defaultMatrix, convexHullShape);
        }
        log.debug("visualisation computed");
        return new HullGroup(shape, nameInternal, list);
    }
}
