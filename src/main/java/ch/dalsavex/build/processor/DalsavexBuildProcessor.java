/*
 * Turns facet sources such as STL files into a PrintBuild by running each source through a
 * sequence of steps: slicing into cross sections, offsetting their boundaries, computing infill
 * boundaries and hatching, and filling in empty layers. The slicer and offsetter implementations
 * are found through ServiceLoader, and each step reports to one shared BuildProgressTracker. Every
 * source yields one CrossSectionStack. After all stacks are built, the Z values and layer
 * multiples of all sections are shifted so the lowest placed section sits at Z zero.
 */
package ch.dalsavex.build.processor;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.Processable3DObject;
import ch.dalsavex.build.api.buildprocessor.BuildProcessor;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorProgress;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorState;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.RegularHatching;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.crosssection.CrossSectionBase;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.build.api.processingcomponents.Offsetter;
import ch.dalsavex.build.api.processingcomponents.Slicer;
import ch.dalsavex.build.processor.stl.StlFacetIterator;
import ch.dalsavex.build.processor.hatching.HatcherLegacy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DalsavexBuildProcessor implements BuildProcessor {

	private static final Logger log = LoggerFactory.getLogger(DalsavexBuildProcessor.class);
	/**
	 * Copied from usingSequence when the processor is constructed, so assigning usingSequence
	 * later affects only processors created afterwards.
	 */
	private final BuildProcessorState[] sequence = usingSequence;
    private BuildProcessorState state;
    private final BuildProgressTracker progress = new BuildProgressTracker();
    public static final BuildProcessorState[] DEFAULT_SEQUENCE;
    public static final BuildProcessorState[] NO_HATCHING_SEQUENCE;
    public static final BuildProcessorState[] ONLY_SLICE;
    public static BuildProcessorState[] usingSequence;

    static {
        DEFAULT_SEQUENCE = new BuildProcessorState[]{BuildProcessorState.SLICING, BuildProcessorState.BOUNDARY_OFFSETTING, BuildProcessorState.INFILLING, BuildProcessorState.POSTPROCESSING};
        NO_HATCHING_SEQUENCE = new BuildProcessorState[]{BuildProcessorState.SLICING, BuildProcessorState.BOUNDARY_OFFSETTING, BuildProcessorState.POSTPROCESSING};
        ONLY_SLICE = new BuildProcessorState[]{BuildProcessorState.SLICING};
        usingSequence = DEFAULT_SEQUENCE;
    }

	public DalsavexBuildProcessor() {

	}

	public Build processSTL(File stl, BuildProcessorConfig config) throws IOException, FileNotFoundException, BuildProcessorException {
		assert (stl != null);

		return buildFromIterators(Collections.singleton(new StlFacetIterator(stl)), config);
	}

	public Build process(Collection<FacetIterator> facetIterators, BuildProcessorConfig config) throws IOException, BuildProcessorException {
		return buildFromIterators(facetIterators, config);
	}

	private Build buildFromIterators(Collection<FacetIterator> facetIterators, BuildProcessorConfig config) throws IOException, BuildProcessorException {
		long startTime = System.nanoTime();

		List<Processable3DObject> processable3DObjects = new ArrayList<>();

		// Each iterator becomes one processable object, kept in the collection's iteration order;
		// a failing source aborts the whole build.
		for (FacetIterator fi : facetIterators) {
			processable3DObjects.add(processIterator(fi, config));
		}

		Build iso = new PrintBuild(processable3DObjects, config);

		// Normalization runs once over all objects together, so every object shares the same zero.
		normalizeZ(iso, config);

		long endTime = System.nanoTime();

		log.info("Built print instruction. Took " + ((endTime - startTime) * 1e-9) + "s");

		return iso;
	}

	/**
	 * Throws if no Offsetter service is found or if any offset call throws. The slices list
	 * stays null when the sequence has no SLICING step.
	 */
	private Processable3DObject processIterator(FacetIterator facetIterator, BuildProcessorConfig config) throws IOException, BuildProcessorException {

		ArrayList<CrossSection> slices = null;
                
        long lastEncounteredPolylineX = config.getMinimumVectorLength();
        long lastEncounteredpolylineY = config.getMinimumVectorLength();

		Offsetter offsetter;
		try {

            // The first Offsetter found by ServiceLoader is used. A missing one is logged and then
            // propagated as a ServiceConfigurationError.
            final ServiceLoader<Offsetter> offsetterImpl = ServiceLoader.load(Offsetter.class);
            final Iterator<Offsetter> it = offsetterImpl.iterator();
            
            if(it.hasNext()){
                offsetter = it.next();
            } else {
                throw new ServiceConfigurationError("No offsetter found");
            }
        } catch (ServiceConfigurationError ex) {
            log.error("Did not find offsetter implementation", ex);
            throw ex;
        }

        // The counter starts at -1 so the first CHANGING_STATE pass pre-increments it to index 0.
        // With DEFAULT_SEQUENCE (length 4), the loop runs SLICING, BOUNDARY_OFFSETTING, INFILLING
        // and POSTPROCESSING, and once the counter is 3 the next CHANGING_STATE pass ends the
        // loop.
        int sequenceCounter = -1;
        boolean next = true;
        state=BuildProcessorState.CHANGING_STATE;

		while (next) {
			switch (state) {
				case CHANGING_STATE:
					if(sequenceCounter<sequence.length-1){
						state= sequence[++sequenceCounter];
					}
					else{
						next = false;
					}
					break;
				case SLICING:
					progress.enterState(state);
                    // Like the offsetter, a missing Slicer escapes as a
                    // ServiceConfigurationError.
                    final ServiceLoader<Slicer> slicerImpl = ServiceLoader.load(Slicer.class);
                    final Iterator<Slicer> sli = slicerImpl.iterator();
                    if(sli.hasNext()){
                        Slicer sl= sli.next();
                        // The slicer reports its own progress through the callback, and the step
                        // is forced to 1.0 once it returns.
                        slices = sl.slice(facetIterator, config, value -> progress.setStepProgress(value.doubleValue()));
					state = BuildProcessorState.CHANGING_STATE;
					progress.setStepProgress(1.0D);
                    } else {
                        throw new ServiceConfigurationError("No Slicer found");
					}
					break;
				case BOUNDARY_OFFSETTING:
					progress.enterState(state);
					// Without slices this step only enters the state, leaving its progress at the
					// 0 set by enterState, and moves on.
					if (slices != null && !slices.isEmpty()) {

						progress.setStepProgress(0);
						// Each offset slice adds an equal share; for example, 4 slices advance
						// progress by 0.25 each to reach 1.0.
						double progressUnit = 1d / slices.size();

						for (Iterator<CrossSection> it = slices.iterator(); it.hasNext();) {
							CrossSection slice = it.next();
							
							try {
								// The offset boundaries are appended to the slice's boundary
								// offsets, so the original boundaries stay available for infill
								// below.
								List parameterOffset=offsetter.offset( slice.getBoundariesOriginal(), config);
								slice.getBoundaryOffsets().addAll(parameterOffset);
								progress.setStepProgress(progress.getCurrentStepProgress() + progressUnit);
							} catch (BuildProcessorException ex) {
                                log.error("offsetting exception", ex);
								throw ex;
							}
						}
						state = BuildProcessorState.CHANGING_STATE;
					}else{
						state = BuildProcessorState.CHANGING_STATE;
					}
					break;

				case INFILLING:
					progress.enterState(state);
					// Infill needs both slices and an infill strategy; otherwise the step is
					// skipped.
					if (slices != null && !slices.isEmpty() && null!=config.getInfillStrategy()) {



						for (Iterator<CrossSection> it = slices.iterator(); it.hasNext();) {
							CrossSection slice = it.next();


							try {
									// Each slice's original boundaries are offset once by the
									// strategy's single infill offset, uniformly, with the minimum
									// vector length passed squared (a length of 5 gives 25).
									List	infillOffset=  offsetter.offset(
										new int[]{ config.getInfillStrategy().getInfillOffset()},
										slice.getBoundariesOriginal(),
                                        Offsetter.OutputBoundaryOrder.SAME_LEVEL__OUTSIDE_TO_INSIDE,
                                        Offsetter.Modus.UNIFORM_OFFSET,
										config.isEnforceMinimumVectorLength(),
										config.getMinimumVectorLength() * config.getMinimumVectorLength());

									slice.getInfillBoundary().addAll(infillOffset);

						} catch (BuildProcessorException e) {
                                log.error("offsetting exception during infill offsetting", e);
							throw e;
						}
						}

						HatcherLegacy h = new HatcherLegacy();
						// The cast requires the infill strategy to be a RegularHatching; any other
						// type fails here with ClassCastException.
						h.hatchLayers(slices, (RegularHatching) config.getInfillStrategy(), progress);
                        
                        // Original boundaries are cleared only after the infill offsetting that
                        // reads them, and only when the boundary strategy does not ask to draw
                        // them.
                        if (!config.getBoundaryStrategy().isDrawOriginalBoundary()) {
                            slices.stream().forEach(s -> s.getBoundariesOriginal().clear());
                        }
                        
                        state = BuildProcessorState.CHANGING_STATE;
                    } else {
                        state = BuildProcessorState.CHANGING_STATE;
                    }
 					
                    break;
				case POSTPROCESSING:
					progress.enterState(state);
					progress.setStepProgress(0.0d);
					
					// Depends on the slices produced by SLICING, which both predefined sequences
					// containing this step run first.
					fillMissingLayers(slices, config);
					
					state = BuildProcessorState.CHANGING_STATE;
					progress.setStepProgress(1.0d);
					break;
			}
		}

		return new CrossSectionStack(slices, facetIterator.getPlacements());

	}
	public BuildProcessorProgress getProgress() {
        return this.progress;
    }
 

/**
 * Inserts an empty CrossSectionBase for each skipped layer multiple between neighbouring slices.
 * For example, multiples 3 and 6, with the slice at 3 having z 1.0 and a layer thickness of 100,
 * gain layer 4 at z 1.1 and layer 5 at z 1.2. The new layers are appended and the list is
 * re-sorted by multiple, which the index arithmetic of CrossSectionStack needs. Gaps are found by
 * comparing each slice only with the previous one in list order.
 */
private static void fillMissingLayers(ArrayList<CrossSection> slices,  BuildProcessorConfig config) {
	if (slices.isEmpty()){
		return;
	}
	int lastDelta=slices.get(0).getDeltaZMultiple();
	float lastSliceZ=slices.get(0).getZ();
	ArrayList<CrossSection> missingLayers = new ArrayList<>();
	for (Iterator<CrossSection> it = slices.iterator(); it.hasNext();) {
		CrossSection cs = it.next();
		final int currentDelta = cs.getDeltaZMultiple();
		if(lastDelta+1<currentDelta){
			// Lets fill out
			int step=1;
			for(int i=lastDelta+1;i<currentDelta;i++){
				CrossSection emptyLayer=new CrossSectionBase(config, lastSliceZ+step*config.getLayerThickness()/1000.0F, i);
				missingLayers.add(emptyLayer);
				step++;
			}
		}
		lastSliceZ=cs.getZ();
		lastDelta=currentDelta;
	}
	if(!missingLayers.isEmpty()){
		slices.addAll(missingLayers);
		slices.sort(Comparator.comparingInt(CrossSection::getDeltaZMultiple));
	}
	
}

/**
 * Finds two minima and subtracts both from every section of every object. The lowest Z is taken
 * across all objects and placements, where each placement lifts an object's first section by
 * offset times layer thickness / 1000 (z 2.5, offset 3 and thickness 100 give 2.8). The lowest
 * multiple is taken from the first sections alone, without placement offsets. Each object needs at
 * least one cross section for the get(0) calls.
 */
private static void normalizeZ(final Build iso, BuildProcessorConfig config) {
	// Find "Zero" so we can normalize it
	float normalizeZ = Float.MAX_VALUE;
	int normalizeDeltaZ = Integer.MAX_VALUE;

	for (Processable3DObject processable : iso.getProcessable3DObjects()) {

		for (Placement pm : processable.getPlacements()) {
			float placementNormalizeZ = processable.getInernalSingleCrossSections().get(0).getZ() + pm.getDzMultipleOffset() * config.getLayerThickness() / 1000f;

			int placementNormalizeDeltaZ = processable.getInernalSingleCrossSections().get(0).getDeltaZMultiple();

			normalizeZ = placementNormalizeZ < normalizeZ ? placementNormalizeZ : normalizeZ;
			normalizeDeltaZ = placementNormalizeDeltaZ < normalizeDeltaZ ? placementNormalizeDeltaZ : normalizeDeltaZ;
		}
	}
	// Actually normalize
	final float normz = normalizeZ;
	final int normdz = normalizeDeltaZ;
	iso.getProcessable3DObjects().stream()
			.flatMap(p -> p.getInernalSingleCrossSections().stream())
			.forEach(s -> {
				s.setZ(s.getZ() - normz);
				s.setDeltaZMultiple(s.getDeltaZMultiple() - normdz);
			});
}
}
