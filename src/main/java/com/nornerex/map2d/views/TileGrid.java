/*
 * A mapsforge layer that, at zoom levels found in a spacing map, draws a latitude/longitude grid
 * over the visible area with degree labels, and a tile name for the view centre. The constructor
 * builds six paints scaled by the display's scale factor. draw snaps the view bounds outward to
 * grid multiples and converts degrees to screen pixels by Mercator projection, relative to the
 * top-left point. Every line and label is drawn twice, first with a wider white stroke and then in
 * blue on top. The tile name goes to a callback, replaceable through setInfaTileGrid, and is drawn
 * only when that callback returns true.
 */
package com.nornerex.map2d.views;

import com.nornerex.core.utils.Utils;
import com.nornerex.map2d.DownloadFragment;
import com.nornerex.map2d.utils.MyLog;

import java.util.Map;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

/**
 * Show tile grid
 */
public class TileGrid extends Layer {
    MyLog myLog;
    /**
     * Maps a zoom level to the grid spacing in degrees; nothing is drawn at zoom levels missing
     * from the map.
     */
    private final Map<Byte, Double> spacingConfig;
	/**
	 * When false, draw still paints the degree labels but skips all grid lines.
	 */
	private final boolean drawLines;
	private final Paint lineBack;
	private final Paint lineFront;
	private final Paint textBack;
	private final Paint textFront;
	private final Paint textBack14;
	private final Paint textFront14;

	/**
	 * A null callback means the tile name is neither reported nor drawn.
	 */
	private DownloadFragment.infaTileGrid infaTileGrid;

	public TileGrid(GraphicFactory graphicFactory, DisplayModel displayModel, Map<Byte, Double> spacingConfig, DownloadFragment.infaTileGrid infaTileGrid, boolean drawLines) {
        myLog = new MyLog(false);
        myLog.i("");
		// displayModel is inherited from Layer rather than declared here; draw reads its tile
		// size, so it has to be assigned in the constructor.
		this.displayModel = displayModel;
		this.spacingConfig = spacingConfig;
		this.infaTileGrid = infaTileGrid;
		this.drawLines = drawLines;
		this.lineBack = createLineBack(graphicFactory, displayModel);
		this.lineFront = createLineFront(graphicFactory, displayModel);
		this.textBack = createTextBack(graphicFactory, displayModel);
		this.textFront = createTextFront(graphicFactory, displayModel);
		this.textBack14 = createTextBack14(graphicFactory, displayModel);
		this.textFront14 = createTextFront14(graphicFactory, displayModel);
	}

	private Paint createLineFront(GraphicFactory graphicFactory, DisplayModel displayModel) {
		final Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(2 * displayModel.getScaleFactor());
		paint.setStyle(Style.STROKE);
		return paint;
	}

	/**
	 * The stroke width is 4 against the front's 2, so the white line shows one scaled unit on each
	 * side of the blue line drawn over it.
	 */
	private Paint createLineBack(GraphicFactory graphicFactory, DisplayModel displayModel) {
		final Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(4 * displayModel.getScaleFactor());
		paint.setStyle(Style.STROKE);
		return paint;
	}

	private Paint createTextFront(GraphicFactory graphicFactory, DisplayModel displayModel) {
		final Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.BLUE);
		paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		paint.setTextSize(20 * displayModel.getScaleFactor());
		return paint;
	}

	/**
	 * Stroking the text at width 4 gives the white outline that sits behind the blue fill of
	 * textFront.
	 */
	private Paint createTextBack(GraphicFactory graphicFactory, DisplayModel displayModel) {
		final Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		paint.setTextSize(20 * displayModel.getScaleFactor());
		paint.setStrokeWidth(4 * displayModel.getScaleFactor());
		paint.setStyle(Style.STROKE);
		return paint;
	}

	/**
	 * The size 14 pair is used for the degree labels, while the size 20 pair is used for the tile
	 * name.
	 */
	private Paint createTextBack14(GraphicFactory graphicFactory, DisplayModel displayModel) {
		final Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		paint.setTextSize(14 * displayModel.getScaleFactor());
		paint.setStrokeWidth(4 * displayModel.getScaleFactor());
		paint.setStyle(Style.STROKE);
		return paint;
	}

	private Paint createTextFront14(GraphicFactory graphicFactory, DisplayModel displayModel) {
		final Paint paint = graphicFactory.createPaint();
		paint.setColor(Color.BLUE);
		paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
		paint.setTextSize(14 * displayModel.getScaleFactor());
		return paint;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        myLog.i("zoomLevel " + zoomLevel);
		// Any zoom level not in the map turns the whole call into a no-op.
		if (this.spacingConfig.containsKey(zoomLevel)) {
			final double spacing = this.spacingConfig.get(zoomLevel);
			final long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
			// Bounds are rounded outward so the grid covers the full view. For example, with
			// spacing 1.0, minLongitude 12.3 becomes 12.0 and maxLongitude 14.2 becomes 15.0,
			// giving meridians at 12, 13, 14 and 15.
			final double firstMeridian = spacing * Math.floor(boundingBox.minLongitude / spacing);
			final double lastMeridian = spacing * Math.ceil(boundingBox.maxLongitude / spacing);
			final double firstParallel = spacing * Math.floor(boundingBox.minLatitude / spacing);
			final double lastParallel = spacing * Math.ceil(boundingBox.maxLatitude / spacing);

			LatLong center = boundingBox.getCenterPoint();
			String tileName = Utils.getTileName(center.latitude, center.longitude);
			// This centres the name on the canvas. It measures with textFront, which has the same
			// size as textBack.
			int textX=(canvas.getWidth() - this.textFront.getTextWidth(tileName)) / 2;
			int textY=(canvas.getHeight() - this.textFront.getTextHeight(tileName)) / 2;

            if(infaTileGrid!=null) {
                // The callback decides whether the name is shown: it is drawn only when the
                // callback returns true.
                if(infaTileGrid.sendTileName(tileName)) {
                    canvas.drawText(tileName, textX, textY, this.textBack);
                    canvas.drawText(tileName, textX, textY, this.textFront);
                }
            }

			// These are the pixel ends of the outermost grid lines, which bound the length of
			// every parallel and meridian. Higher latitudes give smaller y values.
			int y1 = (int) (MercatorProjection.latitudeToPixelY(firstParallel, mapSize) - topLeftPoint.y);
			int y2 = (int) (MercatorProjection.latitudeToPixelY(lastParallel, mapSize) - topLeftPoint.y);
			int x1 = (int) (MercatorProjection.longitudeToPixelX(firstMeridian, mapSize) - topLeftPoint.x);
			int x2 = (int) (MercatorProjection.longitudeToPixelX(lastMeridian, mapSize) - topLeftPoint.x);

			// All white lines go down before any blue line, so at crossings no white border covers
			// a blue line.
			if (drawLines) {
				for (double latitude = firstParallel; latitude <= lastParallel; latitude += spacing) {
					int y = (int) (MercatorProjection.latitudeToPixelY(latitude, mapSize) - topLeftPoint.y);
					canvas.drawLine(x1, y, x2, y, this.lineBack);
				}
				for (double longitude = firstMeridian; longitude <= lastMeridian; longitude += spacing) {
					int x = (int) (MercatorProjection.longitudeToPixelX(longitude, mapSize) - topLeftPoint.x);
					canvas.drawLine(x, y1, x, y2, this.lineBack);
				}
				for (double latitude = firstParallel; latitude <= lastParallel; latitude += spacing) {
					int y = (int) (MercatorProjection.latitudeToPixelY(latitude, mapSize) - topLeftPoint.y);
                    canvas.drawLine(x1, y, x2, y, this.lineFront);
				}
				for (double longitude = firstMeridian; longitude <= lastMeridian; longitude += spacing) {
					int x = (int) (MercatorProjection.longitudeToPixelX(longitude, mapSize) - topLeftPoint.x);
                    canvas.drawLine(x, y1, x, y2, this.lineFront);
				}
			}

			for (double mlatitude = firstParallel; mlatitude <= lastParallel; mlatitude += spacing) {
				// The (int) cast truncates toward zero, so 12.5 prints as 12° and -0.5 prints as
				// 0°.
				String text1 = (int) mlatitude + "\u00B0";
				int x = (canvas.getWidth() - this.textFront14.getTextWidth(text1)) / 2;
				// Each latitude label is centred horizontally on the canvas and sits on its
				// parallel, shifted down by half the text height.
				int y = (int) (MercatorProjection.latitudeToPixelY(mlatitude, mapSize) - topLeftPoint.y) + this.textFront14.getTextHeight(text1) / 2;
				canvas.drawText(text1, x, y, this.textBack14);
				canvas.drawText(text1, x, y, this.textFront14);
			}

			for (double mlongitude = firstMeridian; mlongitude <= lastMeridian; mlongitude += spacing) {
				String text2 = (int) mlongitude + "\u00B0";
				// Each longitude label is centred on its meridian. Its baseline lies half a text
				// height below the canvas's vertical middle.
				int x = (int) (MercatorProjection.longitudeToPixelX(mlongitude, mapSize) - topLeftPoint.x) - this.textFront14.getTextWidth(text2) / 2;
				int y = (canvas.getHeight() + this.textFront14.getTextHeight(text2)) / 2;
				canvas.drawText(text2, x, y, this.textBack14);
				canvas.drawText(text2, x, y, this.textFront14);
			}
		}
	}

    /**
     * This swaps the callback used by later draw calls; passing null stops the tile name from
     * being drawn.
     */
    public void setInfaTileGrid(DownloadFragment.infaTileGrid infaTileGrid) {
        this.infaTileGrid = infaTileGrid;
    }
}
