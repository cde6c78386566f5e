package ch.dalsavex.central.ddd;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.interactivemesh.jfx.importer.stl.StlImportOption;
import com.interactivemesh.jfx.importer.stl.StlMeshImporter;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javafx.scene.shape.TriangleMesh;

/**
 *
 * caches TriangleMeshes in memory
 */
public final class MeshCache {
	/**
	 * Soft values let the GC drop meshes under memory pressure, and at most 20 meshes are kept.
	 */
	public final LoadingCache<String, TriangleMesh> triangleMeshesCache = CacheBuilder.newBuilder().softValues().concurrencyLevel(4).maximumSize(20).build(new CacheLoader<String, TriangleMesh>() {
		@Override
		public final TriangleMesh load(final String name) throws Exception {
			throw new IllegalStateException();// meshes are only loaded through obtainTriangleMesh
		}
	});

	/**
	 *
	 * @param nameInternal cache key of the mesh
	 * @param stl file the mesh is in
	 * @return the triangle mesh
	 */
	public final TriangleMesh obtainTriangleMesh(final File stl, final String nameInternal) throws ExecutionException, InterruptedException {
		// The STL is read only on a miss, so a different file under a key that is already cached
		// returns the cached mesh.
		return triangleMeshesCache.get(nameInternal, () -> {
			StlMeshImporter stlImporter = new StlMeshImporter();
			stlImporter.setOptions(StlImportOption.NONE);
			stlImporter.read(stl);
			return stlImporter.getImport();
		});

	}

	private static MeshCache instance;

	private MeshCache() {
	}

	public static MeshCache getInstance() {
		// Created on the first call.
		if (instance == null)
			instance = new MeshCache();
		return instance;
	}

}
