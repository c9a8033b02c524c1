/*
 * A mapsforge Polygon overlay that carries a name and is drawn only from a minimum zoom level
 * upward.
 */
package com.nornerex.map2d.data;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Polygon;

public class PolygonNamed extends Polygon {

    private final byte mStartZoom;
    private final String name;

    public String getName() { return name;}

    public PolygonNamed(Paint paintFill, Paint paintStroke, GraphicFactory graphicFactory,
                        String name, byte startZoom) {
        super(paintFill, paintStroke, graphicFactory);
        mStartZoom = startZoom;
        this.name = name;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Below mStartZoom nothing is painted; with startZoom 12 the polygon appears at zoom 12
        // and stays hidden at 11.
        if (zoomLevel >= mStartZoom) {
            super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
    }

}
