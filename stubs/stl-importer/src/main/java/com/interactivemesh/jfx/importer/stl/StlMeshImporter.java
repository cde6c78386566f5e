// Stand-in for the STL importer library com.interactivemesh.jfx.importer.stl, which no registry
// serves: only the members that the program calls.
package com.interactivemesh.jfx.importer.stl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;

/**
 * Reads a binary or ASCII STL file into a POINT_TEXCOORD {@link TriangleMesh}
 * in the file's units, turned 180° about X, three points per facet, faces p,t,p,t,p,t.
 */
public class StlMeshImporter {

    private TriangleMesh mesh;

    public void setOptions(StlImportOption... options) {
    }

    public void read(File file) {
        try {
            parse(Files.readAllBytes(file.toPath()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void read(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("URL is null");
        }
        try (InputStream in = url.openStream()) {
            parse(in.readAllBytes());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public TriangleMesh getImport() {
        return mesh;
    }

    private void parse(byte[] bytes) {
        float[] points = isBinary(bytes) ? parseBinary(bytes) : parseAscii(bytes);
        if (points.length == 0) {
            throw new IllegalArgumentException("STL holds no facet");
        }
        // The mesh comes turned 180° about X (y and z negated): its callers turn every imported
        // mesh 180° about X back to the file's orientation.
        for (int i = 0; i < points.length; i += 3) {
            points[i + 1] = -points[i + 1];
            points[i + 2] = -points[i + 2];
        }
        TriangleMesh result = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        result.getPoints().setAll(points);
        result.getTexCoords().setAll(0, 0);
        int[] faces = new int[points.length / 3 * 2];
        for (int p = 0; p < points.length / 3; p++) {
            faces[2 * p] = p;
        }
        result.getFaces().setAll(faces);
        mesh = result;
    }

    /** A binary STL is exactly 84 bytes plus 50 per facet counted in its header. */
    private static boolean isBinary(byte[] bytes) {
        if (bytes.length < 84) {
            return false;
        }
        long count = ByteBuffer.wrap(bytes, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
        return 84 + 50 * count == bytes.length;
    }

    private static float[] parseBinary(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int count = buffer.getInt(80);
        float[] points = new float[count * 9];
        for (int f = 0; f < count; f++) {
            int offset = 84 + f * 50 + 12;
            for (int i = 0; i < 9; i++) {
                points[f * 9 + i] = buffer.getFloat(offset + i * 4);
            }
        }
        return points;
    }

    private static float[] parseAscii(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.US_ASCII);
        if (!text.trim().startsWith("solid")) {
            throw new IllegalArgumentException("Not an STL file");
        }
        float[] points = new float[64];
        int n = 0;
        try (Scanner scanner = new Scanner(new ByteArrayInputStream(bytes), "US-ASCII")) {
            while (scanner.hasNext()) {
                if ("vertex".equals(scanner.next())) {
                    if (n + 3 > points.length) {
                        points = java.util.Arrays.copyOf(points, points.length * 2);
                    }
                    for (int i = 0; i < 3; i++) {
                        points[n++] = Float.parseFloat(scanner.next());
                    }
                }
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Malformed STL vertex", ex);
        }
        if (n % 9 != 0) {
            throw new IllegalArgumentException("Incomplete STL facet");
        }
        return java.util.Arrays.copyOf(points, n);
    }
}
