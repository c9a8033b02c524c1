package com.nornerex.map2d.views;

import java.util.Map;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.layer.overlay.Grid;
import org.mapsforge.map.model.DisplayModel;

/**
 * The latitude/longitude grid layer: mapsforge's Grid with a line spacing in degrees per zoom level.
 */
public class GeographicalGrid extends Grid {

    public GeographicalGrid(GraphicFactory graphicFactory, DisplayModel displayModel,
                            Map<Byte, Double> spacingConfig) {
        super(graphicFactory, displayModel, spacingConfig);
    }
}
