/*
 * Holds the user-editable expert build parameters (layer thickness, boundary count and offset,
 * infill offset, hatch spacing) and stores them as a small XML file, while every other build
 * setting is a fixed constant. The constructor turns the five integers into a custom boundary
 * strategy with one equal offset per boundary and a 4x90 hatch infill. saveToXML writes a config
 * element with a version attribute and a nested params element holding the five values, and
 * loadFromXML reads them back. When the default file is absent, the values are taken from the
 * PA12CB preset instead. Saving and loading synchronize on one static lock, so they never
 * interleave within the process.
 */
package ch.dalsavex.central.printers.kit.config.presets;

import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.basics.BoundaryCustom;
import ch.dalsavex.build.api.config.basics.Hatch4x90;
import ch.dalsavex.tools.file.OsFileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper and trivial storage for the config parameters of the expert KIT-mode 
 * config settings.
 */
public class KitExpertConfig implements BuildProcessorConfig {
    
    private static final Logger log = LoggerFactory.getLogger(KitExpertConfig.class);
    
    /**
     * Static, so one lock is shared by all instances and by the static load methods; a save on any
     * instance excludes every load.
     */
    private static final Object[] LOCK = new Object[]{};
    
    /**
     * getDefaultFile joins this name with the config path and adds ".xml".
     */
    private static final String CONFIG_FILE_NAME = "KitExpertCof";
    
    private final boolean enablePostscaling = false;
    private final float[] scalingFactors = new float[]{
        1f, 1f, 1f
    };
    private final DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill = DrawingSequenceBoundaryInfill.BOUNDARIES_BEFORE_INFILL;
    
    /** 
     * Boundary strategy is created from number of and distance between 
     * boundaries.
     */
    private final BoundaryCustom boundaryStrategy;
    
    private final int layerThickness;
    
    private final int maxNumEmptyLayers = 20;
    
    private final Hatch4x90 infillStrategy;
    private final LayerApplyRatioMode layerApplyRatioMode = LayerApplyRatioMode.RATIO_ONE;
    private final CrossSectionSequence crossSectionSequence = CrossSectionSequence.CROSSSECTIONS_FUSED;
    private final boolean enforceMinimumVectorLength = true;
    private final int minimumVectorLength = 25;
    private final int infillToBoundaryOffset;
    private final int hatchingSpacing;
    private final int numberOffBoundaries;
    private final int boundaryOffset;
    
    /**
     * loadFromXML rejects only files whose version is higher than this; equal or lower versions
     * are read with the current attribute names.
     */
    private static final Integer CONFIG_VERSION = 2;
    private static final String CONFIG_STARTELEMENT = "config";
    private static final String CONFIG_VERSION_ATTRIBUTE = "version";
    private static final String PARAMETERS_STARTELEMENT = "params";
    private static final String LAYERTHICKNESS_ATTRIBUTE = "layerThickness";
    private static final String NUMBER_OF_BOUNDARIES_ATTRIBUTE = "numberOfBoundaries";
    private static final String BOUNDARYOFFSET_ATTRIBUTE = "boundaryOffset";
    private static final String INFILLTOBOUNDARYOFFSET_ATTRIBUTE = "infillToBoundaryOffset";
    private static final String HATCHINGSPACING_ATTRIBUTE = "hatchingSpacing";

    /**
     * Creates a new data model wrapper for the given layer, boundary and infill parameters.
     * Every boundary uses the same offset.
     */
    public KitExpertConfig(int layerThickness, int numberOffBoundaries, int boundaryOffset, int infillOffset, int hatchingSpacing) {
        this.layerThickness = layerThickness;
        // Builds one offset per boundary, all equal: 3 boundaries with offset 200 give {200, 200,
        // 200}. A count of 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        final int[] boundarryOffsets = new int[numberOffBoundaries];
        for (int i = 0; i < numberOffBoundaries; i++) {
            boundarryOffsets[i] = boundaryOffset;
        }
        this.boundaryStrategy = new BoundaryCustom(boundarryOffsets, false, BoundaryStrategy.BoundaryDrawingSequence.DRAW_OUTERMOST_FIRST);
        this.infillStrategy = new Hatch4x90(infillOffset, false, hatchingSpacing);
        // The raw inputs are kept so that saveToXML can write back exactly what was passed in.
        this.boundaryOffset = boundaryOffset;
        this.numberOffBoundaries = numberOffBoundaries;
        this.infillToBoundaryOffset = infillOffset;
        this.hatchingSpacing = hatchingSpacing;
    }
    
    private static File getDefaultFile() {
        // The path is plain string concatenation, and no separator is added here.
        return new File(OsFileTools.getConfigPath64() + CONFIG_FILE_NAME + ".xml");
    }
    
    public boolean saveToXML() {
        return saveToXML(getDefaultFile());
    }
    
    /**
     * Truncates and overwrites the target file, and returns false on any stream or I/O error
     * instead of throwing.
     */
    public boolean saveToXML(File target) {
        synchronized (LOCK) {
            try (FileOutputStream fos = new FileOutputStream(target)) {
                XMLOutputFactory xof = XMLOutputFactory2.newInstance();
                // No namespaces are written, so namespace repairing is switched off.
                xof.setProperty("javax.xml.stream.isRepairingNamespaces", false);
                XMLStreamWriter xsw = xof.createXMLStreamWriter(fos, "UTF-8");
                xsw.writeStartDocument("UTF-8", "1.0");
                // Puts the root element on its own line after the XML declaration.
                xsw.writeCharacters("\n");
                xsw.writeStartElement(CONFIG_STARTELEMENT);
                xsw.writeAttribute(CONFIG_VERSION_ATTRIBUTE, CONFIG_VERSION.toString());
                xsw.writeStartElement(PARAMETERS_STARTELEMENT);
                xsw.writeAttribute(LAYERTHICKNESS_ATTRIBUTE, String.valueOf(layerThickness));
                xsw.writeAttribute(NUMBER_OF_BOUNDARIES_ATTRIBUTE, String.valueOf(numberOffBoundaries));
                xsw.writeAttribute(BOUNDARYOFFSET_ATTRIBUTE, String.valueOf(boundaryOffset));
                xsw.writeAttribute(INFILLTOBOUNDARYOFFSET_ATTRIBUTE, String.valueOf(infillToBoundaryOffset));
                xsw.writeAttribute(HATCHINGSPACING_ATTRIBUTE, String.valueOf(hatchingSpacing));
                xsw.writeEndElement();
                // Closes the still-open config element, since writeEndElement above closed only
                // params.
                xsw.writeEndDocument();
                xsw.flush();
                xsw.close();
                fos.flush();
            } catch (XMLStreamException | IOException ex) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Returns the default preset values when no file exists, without writing them to disk. It
     * returns null only when the file exists but can't be used.
     */
    public static KitExpertConfig loadFromXML() {
        final File defaultFile = getDefaultFile();
        if (defaultFile.exists()) {
            return loadFromXML(defaultFile);
        }
        return createDefaultConfig();
    }
    
    /**
     * Loads the config from the given file. If the file cannot be read or
     * holds no usable parameters, it is deleted and null is returned.
     */
    public static KitExpertConfig loadFromXML(File toLoad) {
        synchronized (LOCK) {
            // A missing file is reported as null and nothing is deleted.
            if (toLoad.exists() == false) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(toLoad)) {
                XMLInputFactory xif = XMLInputFactory2.newInstance();
                // DTD processing and external entities are off, so the parser reads the file's own
                // markup only.
                xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader xsr = xif.createXMLStreamReader(fis, "UTF-8");
                while (xsr.hasNext()) {
                    if (xsr.isStartElement()) {
                        if (xsr.getLocalName().equals(CONFIG_STARTELEMENT)) {
                            try {
                                // A missing or non-numeric version makes parseInt throw
                                // NumberFormatException, which leaves the loop and leads to the
                                // delete. For example, version="3" exceeds 2 and returns null at
                                // once.
                                final Integer version = Integer.parseInt(xsr.getAttributeValue(null, CONFIG_VERSION_ATTRIBUTE));
                                if (version > CONFIG_VERSION) {
                                    log.warn("could not load KitExpertConfig due to differing version support");
                                    // Returning here skips the delete below, so a
                                    // newer-version file is kept.
                                    return null;
                                }
                            } catch (NumberFormatException ex) {
                                break;
                            }
                        }
                        // Checked on every start element, whether or not a config element came
                        // first, so a params element is loaded even without a valid config
                        // wrapper.
                        if (xsr.getLocalName().equals(PARAMETERS_STARTELEMENT)) {
                            // load config
                            try {
                                // A missing or non-numeric attribute makes Integer.valueOf throw,
                                // which ends the loop and leads to the delete below.
                                return new KitExpertConfig(
                                        Integer.valueOf(xsr.getAttributeValue(null, LAYERTHICKNESS_ATTRIBUTE)),
                                        Integer.valueOf(xsr.getAttributeValue(null, NUMBER_OF_BOUNDARIES_ATTRIBUTE)),
                                        Integer.valueOf(xsr.getAttributeValue(null, BOUNDARYOFFSET_ATTRIBUTE)),
                                        Integer.valueOf(xsr.getAttributeValue(null, INFILLTOBOUNDARYOFFSET_ATTRIBUTE)),
                                        Integer.valueOf(xsr.getAttributeValue(null, HATCHINGSPACING_ATTRIBUTE)));
                            } catch (NullPointerException | NumberFormatException ex) {
                                break;
                            }
                        }
                    }
                    // Advances to the next parse event; the checks above look only at the current
                    // one.
                    xsr.next();
                }
            } catch (FileNotFoundException | XMLStreamException ex) {
            } catch (IOException ex) {
            }
            // Reached after a parse or I/O error, a bad attribute, or the end of the document
            // without a params element. The file is made writable first so that the delete can
            // succeed.
            toLoad.setWritable(true);
            toLoad.delete();
            return null;
        }
    }
    
    /**
     * The boundary count is the length of the preset's offset array and the offset is its first
     * element. The preset's single offset {200} gives 1 boundary at 200, and an empty array would
     * throw here.
     */
    private static KitExpertConfig createDefaultConfig() {
        final KitPA12CB_Z100 s = new KitPA12CB_Z100();
        return new KitExpertConfig(s.getLayerThickness(), s.getBoundaryStrategy().getBoundaryOffsets().length, s.getBoundaryStrategy().getBoundaryOffsets()[0], s.getInfillStrategy().getInfillOffset(), s.getInfillStrategy().getHatchingSpacing());
    }

    /**
     * 
     * @return false
     */
    public boolean isEnablePostscaling() {
        // Always false; postscaling can't be enabled through this config.
        return enablePostscaling;
    }

    /**
     * Returns the field's own array, so a caller's changes to it are seen by this config.
     */
    public float[] getScalingFactors() {
        return scalingFactors;
    }

    public DrawingSequenceBoundaryInfill getDrawingSequenceBoundaryInfill() {
        return drawingSequenceBoundaryInfill;
    }

    @Override
    public BoundaryCustom getBoundaryStrategy() {
        return boundaryStrategy;
    }

    @Override
    public int getLayerThickness() {
        return layerThickness;
    }

    public int getBoundaryOffset() {
        return boundaryOffset;
    }

    /**
     * Fixed at 20 and never written to or read from the XML file.
     */
    public int getMaxNumEmptyLayers() {
        return maxNumEmptyLayers;
    }

    @Override
    public Hatch4x90 getInfillStrategy() {
        return infillStrategy;
    }

    /**
     * Fixed to RATIO_ONE, unlike the AUTO_RATIO used by both fixed presets.
     */
    public LayerApplyRatioMode getLayerApplyRatioMode() {
        return layerApplyRatioMode;
    }

    public CrossSectionSequence getCrossSectionSequence() {
        return crossSectionSequence;
    }

    public boolean isEnforceMinimumVectorLength() {
        return enforceMinimumVectorLength;
    }

    /**
     * Fixed at 25 like the other constant settings; only the five constructor values are
     * persisted.
     */
    public int getMinimumVectorLength() {
        return minimumVectorLength;
    }
    
}
