/*
 * Reads triangles from a binary or ASCII STL file and hands each one out as a float[12] holding
 * the normal followed by three vertices. The constructor copies the input to a temporary file,
 * picks the format from its first line, opens the matching reader and seeds the remaining count.
 * That count comes from the header in binary files and from the line count in ASCII ones. hasNext
 * and next both work off that count; once it reaches zero, the reader is closed and the temporary
 * copy deleted. For ASCII input hasNext parses one facet ahead and buffers it, and next hands that
 * facet out before parsing more.
 */
package ch.dalsavex.build.processor.stl;

import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.iteration.FacetIterator;

import com.badlogic.gdx.math.Vector3;
import com.google.common.io.LittleEndianDataInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facet Iterator for standard STL Binary or Ascii Files.
 */
public final class StlFacetIterator implements FacetIterator {
    private final static Logger LOG = LoggerFactory.getLogger(StlFacetIterator.class);

    static final class StlFormat {
        public static final int BINARY = 1;
        public static final int ASCII = 2;
        private static final int[] CODES = {BINARY, ASCII};

        /**
         * Hands out a clone so callers cannot change the shared code array.
         */
        public static int[] copyCodes() {
            return CODES.clone();
        }
    }

    private final File tempFile;
    private final Collection<Placement> placements;
    private float[] currentFacet;
    /**
     * True while currentFacet holds a look-ahead result not yet returned by next. It also stays
     * true after a failed look-ahead, so later hasNext calls answer false without reading again.
     */
    private boolean facetReady = false;
    private int format;
    /**
     * Stores the number of remaining facets in the stl file. We read it from the header.
     * But since stl standards are not followed all the time we use this number only as a estimate.
     */
    private int remaining;
    private LittleEndianDataInputStream binaryStream;
    private BufferedReader asciiReader;
    /**
     * Advances only while searching for a facet header, so it counts neither the skipped first
     * line nor the lines inside a facet.
     */
    private int lineNumber = 0;

    public StlFacetIterator(File stlFile) throws FileNotFoundException, IOException {
        this.tempFile = File.createTempFile("buildtmp", "stl");
        this.tempFile.deleteOnExit();
        this.placements = Collections.singleton(Placement.NO_TRANSFORMS);
        String ext = FilenameUtils.getExtension(stlFile.toString());
        // Only the exact extensions stl and STL pass; a mixed-case one such as Stl is rejected.
        if (!ext.equals("stl") && !ext.equals("STL"))
            throw new IOException("Expected file with extension STL or stl, but found + " + ext);
        FileUtils.copyFile(stlFile, this.tempFile);

        String firstLine;
        BufferedReader br = new BufferedReader(new FileReader(this.tempFile));
        firstLine = br.readLine();
        br.close();
        // Any file whose first line, trimmed and lowercased, starts with solid is read as ASCII;
        // everything else is read as binary.
        if (firstLine != null && firstLine.trim().toLowerCase().matches("solid.*")) {
            this.format = StlFormat.ASCII;
            this.asciiReader = new BufferedReader(new FileReader(this.tempFile));
            this.asciiReader.readLine();
            this.remaining = 1; //there should be at least one additional line
            // Each ASCII facet spans seven lines and two lines are taken off for solid and
            // endsolid; for example 16 newline characters give (16 - 2) / 7 = 2. The long count is
            // narrowed to int before dividing, so a count beyond int range can wrap negative,
            // which the next check rejects.
            this.remaining = (int) (countLines(this.tempFile.getPath()) - 2) / 7;
            if (this.remaining < 0)
                throw new IOException("To many triangles");
            try {
                // Pre-reads the first facet. readAsciiFacet lowers remaining, and the increment
                // restores it because the facet is only buffered. With no facet, the iterator
                // starts without a buffered one.
                this.currentFacet = readAsciiFacet();
                this.remaining++;
                this.facetReady = true;
            } catch (NoSuchElementException nee) {
                // no facet available yet
            }
        }
        else {
            this.format = StlFormat.BINARY;
            this.binaryStream = new LittleEndianDataInputStream(new BufferedInputStream(new FileInputStream(this.tempFile)));
            // Skips the 80-byte header. The little-endian 32-bit value after it is the declared
            // triangle count, and a negative value is rejected after the stream is closed.
            this.binaryStream.read(new byte[80]); //read 80 bytes and ignore them according to stl standard
            this.remaining = this.binaryStream.readInt();
            if (this.remaining < 0) {
                this.closeReader();
                throw new IOException("To many triangles");
            }
        }
    }

    @Override
    public int remainingEstimate() {
        return remaining;
    }

    @Override
    public boolean hasNext() {
        switch (this.format) {
            case StlFormat.BINARY:
                // Binary iteration relies on the header count alone; at zero the stream is closed
                // and the temporary file deleted.
                if (this.remaining > 0)
                    return true;
                closeQuietly();
                return false;
            case StlFormat.ASCII:
                // ASCII iteration also stops once the count reaches zero, even when the file holds
                // more facets than the line-based estimate.
                if (this.remaining <= 0) {
                    closeQuietly();
                    return false;
                }
                if (this.facetReady) {
                    if (this.currentFacet != null) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    // Reads ahead and restores the count the read lowered. On failure the facet
                    // becomes null and the reader is closed. The finally block still marks the
                    // result ready, so repeated calls keep returning false.
                    try {
                        this.currentFacet = readAsciiFacet();
                        this.remaining++;
                    } catch (NoSuchElementException nee) {
                        this.currentFacet = null;
                        closeQuietly();
                        return false;
                    } finally {
                        this.facetReady = true;
                    }
                    return true;
                }
        }
        return false;
    }

    @Override
    public float[] next() {
        switch (this.format) {
            case StlFormat.BINARY:
                return readBinaryFacet();
            case StlFormat.ASCII:
                return readAsciiFacet();
        }
        throw new NoSuchElementException();
    }

    @Override
    public Collection<Placement> getPlacements() {
        return this.placements;
    }

    private float[] readBinaryFacet() throws NoSuchElementException {
        // The count drops before reading, so the read that takes it below zero is refused and the
        // stream closed. Any failure while closing still ends in NoSuchElementException.
        this.remaining--;
        if (this.remaining < 0) {
            try {
                this.closeReader();
            } catch (IOException e) {
                throw new NoSuchElementException("Reached end");
            } catch (Throwable t) {
                throw new NoSuchElementException("Reached end");
            }
            throw new NoSuchElementException("Reached end");
        }
        // Normal x, y, z first, then x, y, z of each of three vertices; the two-byte attribute
        // field after them is read and dropped.
        float[] vertices = new float[12];
        try {
            for (int i = 0; i < 12; i++) {
                vertices[i] = this.binaryStream.readFloat();
            }
            this.binaryStream.read(new byte[2]); //read 2 bytes and ignore them according to stl standard
        } catch (IOException e) {
            LOG.error("Couldn't read next binary facet", e);
            throw new NoSuchElementException(e.getMessage());
        }
        return vertices;
    }

    private float[] readAsciiFacet() throws NoSuchElementException {
        this.remaining--;
        if (this.facetReady) {
            this.facetReady = false;
            return this.currentFacet;
        }
        this.currentFacet = null;
        this.facetReady = false;
        float[] vertices = new float[12];
        try {
            String line;
            while (true) {
                // Lines before the next header are skipped, including the previous facet's
                // endfacet; end of file here closes the reader and signals no more facets.
                if (null == (line = this.asciiReader.readLine())) {
                    this.closeReader();
                    throw new NoSuchElementException();
                }
                this.lineNumber++;
                if (line.matches("\\s*facet\\s+normal.*")) {
                    break;
                }
            }
            System.out.println(line);
            Vector3 normal = new Vector3();
            // The last three tokens form the normal, and the fourth from last must be normal. For
            // facet normal 0 0 1, the five tokens give (0, 0, 1). With fewer than five tokens the
            // normal stays zero.
            String[] normalsstring = line.split("\\s+");
            if (normalsstring.length >= 5) {
                if (!normalsstring[normalsstring.length - 4].matches("normal")) {
                    throw new IOException("expected keyword 'normal' in stl file at line " + this.lineNumber + ", did not encounter it");
                }
                normal.set(Float.parseFloat(normalsstring[normalsstring.length - 3]), Float.parseFloat(normalsstring[normalsstring.length - 2]), Float.parseFloat(normalsstring[normalsstring.length - 1]));
                vertices[0] = normal.x;
                vertices[1] = normal.y;
                vertices[2] = normal.z;
            }
            int numberOfVertices = 0;
            while (true) {
                if (null == (line = this.asciiReader.readLine())) {
                    throw new IOException("incorrect STL ascii format, reached end of file witout encountering 'endloop'");
                }
                // Vertex k fills indexes 3 + 3k to 5 + 3k from the line's last three tokens, and
                // lines such as outer loop are ignored. Extra vertex lines are counted but not
                // stored, so the check below rejects any loop without exactly three.
                if (line.matches("\\s*vertex.*")) {
                    String[] vertexstring = line.split("\\s+");
                    if (numberOfVertices < 3) {
                        vertices[3 + numberOfVertices * 3] = Float.parseFloat(vertexstring[vertexstring.length - 3]);
                        vertices[3 + numberOfVertices * 3 + 1] = Float.parseFloat(vertexstring[vertexstring.length - 2]);
                        vertices[3 + numberOfVertices * 3 + 2] = Float.parseFloat(vertexstring[vertexstring.length - 1]);
                    }
                    numberOfVertices++;
                }
                if (line.matches("\\s*endloop\\s*")) {
                    break;
                }
            }
            if (numberOfVertices != 3) {
                throw new IOException("incorrect number of vertices in ascii stl file in loop line number " + this.lineNumber);
            }
        } catch (IOException | NumberFormatException e) {
            LOG.error("could not read ascii stl input", e);
            throw new NoSuchElementException();
        }
        return vertices;
    }

    /**
     * Closes the reader of the current format, then deletes the temporary copy; with no format set
     * it only zeroes the count.
     */
    private void closeReader() throws IOException {
        switch (this.format) {
        case StlFormat.ASCII:
            this.asciiReader.close();
            break;
        case StlFormat.BINARY:
            this.binaryStream.close();
            break;
        default:
            this.remaining = 0;
        }
        this.tempFile.delete();
    }

    private void closeQuietly() {
        try {
            this.closeReader();
        } catch (IOException e) {
            LOG.warn("Couldn't close stl input", e);
        }
    }

    /**
     * Counts newline bytes in 1024-byte chunks, so a last line without a trailing newline is
     * missed unless the file has no newline at all. Two lines with a final newline give 2, without
     * it 1, and an empty file gives 0.
     */
    private static long countLines(String filename) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024];
            long count = 0;
            int readChars = 0;
            boolean empty = true;
            while ((readChars = is.read(c)) != -1) {
                empty = false;
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
            }
            return (count == 0 && !empty) ? 1 : count;
        } finally {
            is.close();
        }
    }
}
