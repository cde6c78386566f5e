/*
 * Turns facet data into cross sections in three stages. It builds a topology from the facets and
 * slices it at the configured layer thickness. A factory then turns the combined edges into a
 * LayerBuilder, which assembles the layers. Progress goes to the optional callback as 0.3 after
 * the topology, 0.5 after slicing, and then from the LayerBuilder.
 */
package ch.dalsavex.build.jslicer.fulltopology;

import ch.dalsavex.build.api.buildprocessor.BuildProcessorException;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.crosssection.CrossSection;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.build.api.processingcomponents.Slicer;
import ch.dalsavex.build.jslicer.fulltopology.slicing.TopologyBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Creates CrossSections and its Boundaries from a model
 */
public class FastSlicer implements Slicer {

    /**
     * Creates CrossSections and its Boundaries from a model
     */
    public ArrayList<CrossSection> slice(FacetIterator facetIterator, BuildProcessorConfig config, Consumer<Double> callback) throws IOException, BuildProcessorException {

        // build topology
        TopologyBuilder topologyBuilder = new TopologyBuilder(facetIterator).build();
        if (callback!=null)
            callback.accept(0.3);
        // Example: a layer thickness of 100 gives sliceAt(0.1).
        topologyBuilder.sliceAt(config.getLayerThickness()/1000f);
        if (callback!=null)
            callback.accept(0.5);
        // build the layers from the combined edges of the sliced topology
        LayerBuilderFactory layerBuilderFactory = new LayerBuilderFactory(topologyBuilder.getCombinedEdges(), config);
        LayerBuilder layerBuilder = layerBuilderFactory.create();
        // A null builder would fail on the next call, so it is reported as a
        // BuildProcessorException instead.
        if (layerBuilder == null) {
            throw new BuildProcessorException("Edge traveler returned null crosssection builder");
        }

        // The callback is passed on so that progress continues from 0.5 toward 1.0.
        return layerBuilder.build(true,callback);
    }
}
