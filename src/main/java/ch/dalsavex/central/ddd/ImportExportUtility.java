package ch.dalsavex.central.ddd;

import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.tools.file.OsFileTools;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes print jobs as {@code .stec} files: a zip holding each
 * model's original STL file and a manifest with its file name and its pose
 * (translation, rotation, scale), so that an import restores the plate as it
 * was saved.
 */
public final class ImportExportUtility {

    private static final Logger log = LoggerFactory.getLogger(ImportExportUtility.class);

    private static final String MANIFEST = "manifest.json";

    private ImportExportUtility() {
        throw new AssertionError();
    }

    /** One model of the manifest. */
    private static final class ModelEntry {
        String entry;
        String fileName;
        double tx, ty, tz;
        double roll, pitch, yaw;
        double sx, sy, sz;
    }

    /**
     * Writes the models to a {@code .stec} file.
     */
    public static void exportModels(Collection<Print3DModel> models, File stec) {
        List<ModelEntry> manifest = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stec))) {
            int i = 0;
            for (Print3DModel model : models) {
                ModelEntry e = new ModelEntry();
                e.entry = "models/" + (i++) + ".stl";
                e.fileName = model.getOriginalFileName();
                e.tx = model.getTx();
                e.ty = model.getTy();
                e.tz = model.getTz();
                e.roll = model.getRoll();
                e.pitch = model.getPitch();
                e.yaw = model.getYaw();
                e.sx = model.getSx();
                e.sy = model.getSy();
                e.sz = model.getSz();
                manifest.add(e);
                zip.putNextEntry(new ZipEntry(e.entry));
                Files.copy(model.getOriginalFile().toPath(), zip);
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry(MANIFEST));
            OutputStreamWriter writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
            new Gson().toJson(manifest.toArray(new ModelEntry[0]), writer);
            writer.flush();
            zip.closeEntry();
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not write " + stec, ex);
        }
        log.info("Exported {} models to {}", manifest.size(), stec);
    }

    /**
     * Reads the models of a {@code .stec} file, each at its saved pose.
     */
    public static Collection<Print3DModel> importModels(File stec) {
        List<Print3DModel> models = new ArrayList<>();
        try (ZipFile zip = new ZipFile(stec)) {
            File folder = Files.createTempDirectory(new File(OsFileTools.getTempPath64()).toPath(), "stec").toFile();
            for (ModelEntry e : readManifest(zip)) {
                // the STL keeps its name, and stays as the model's original file for a later save
                File stl = new File(Files.createTempDirectory(folder.toPath(), "model").toFile(), FilenameUtils.getName(e.fileName));
                Files.copy(zip.getInputStream(zip.getEntry(e.entry)), stl.toPath());
                Print3DModel model = Print3DModel.fromSTL(stl, FilenameUtils.getBaseName(e.fileName), true);
                if (model == null) {
                    throw new IllegalStateException("Could not read " + e.fileName + " in " + stec.getName());
                }
                model.setRotation(e.roll, e.pitch, e.yaw);
                model.setScaling(e.sx, e.sy, e.sz);
                model.setTranslation(e.tx, e.ty, e.tz);
                models.add(model);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not read " + stec, ex);
        }
        return models;
    }

    private static ModelEntry[] readManifest(ZipFile zip) throws IOException {
        ZipEntry manifest = zip.getEntry(MANIFEST);
        if (manifest == null) {
            throw new IOException("No manifest in " + zip.getName());
        }
        try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(manifest), StandardCharsets.UTF_8)) {
            ModelEntry[] entries = new Gson().fromJson(reader, ModelEntry[].class);
            if (entries == null) {
                throw new IOException("Empty manifest in " + zip.getName());
            }
            return entries;
        } catch (JsonParseException ex) {
            throw new IOException("Unreadable manifest in " + zip.getName(), ex);
        }
    }

    /**
     * No older {@code .stec} generation exists to convert: a {@code .stec}
     * file that cannot be read is refused with a message to the user.
     *
     * @return true when the import stops here
     */
    public static boolean offerOldStecConversion(File file) {
        if (!"stec".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            readManifest(zip);
            return false;
        } catch (IOException ex) {
            log.warn("Unreadable print job {}", file, ex);
            ShowDialog.showAndLogInfo("The print job " + file.getName() + " cannot be read by this version of Dalsavex Central.");
            return true;
        }
    }
}
