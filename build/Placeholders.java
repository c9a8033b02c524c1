/*
 * Turns each row of TABLE into one icon file. main walks the rows, art builds the icon's geometry
 * as an Area in a square of 4 px per dp, and fit shrinks and slides the word until it lies inside
 * its room. The same Area is then either painted into a PNG or turned by pathData into a single
 * vector path, so the vector viewport uses the PNG's pixel units. Output paths are relative to the
 * working folder, and existing files are overwritten.
 */
import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder drawables of the controls that show only an icon: one solid shape in its
 * colour with a short word cut out of it (the control's background shows through, so the word stays
 * readable where a control tints its icon). A ring keeps its hole and gets the word inside, in the
 * ring's colour. PNGs go to res/drawable-xxxhdpi (4 px per dp); "xml" rows stay vector drawables
 * (the code loads them with VectorDrawableCompat) in res/drawable.
 * Run from the project folder: java -Djava.awt.headless=true build/Placeholders.java
 */
public class Placeholders {
    /**
     * Each row needs a dp that parses as an int, six hex digits of colour with no alpha, and a
     * shape that art knows; any kind other than "png" falls to the vector branch.
     */
    static final String[][] TABLE = {
        // name, shape, colour, word, dp, kind
        {"ic_baseline_list_24", "square", "546E7A", "List", "24", "png"},
        {"ic_navigation_black_24dp", "up", "212121", "Nav", "24", "png"},
        {"ic_polygon_white_24", "diamond", "FFFFFF", "Route", "24", "png"},
        {"ic_baseline_preview_white_24", "square", "FFFFFF", "View", "24", "png"},
        {"ic_placemark_24", "down", "FB8C00", "Mark", "24", "png"},
        {"ic_minus_white_24dp", "bar", "FFFFFF", "\u2212", "24", "png"},
        {"ic_add_white_24dp", "square", "FFFFFF", "+", "24", "png"},
        {"ic_my_location_white_24dp", "circle", "FFFFFF", "GPS", "24", "png"},
        {"ic_my_location_red_24dp", "circle", "E53935", "GPS", "24", "png"},
        {"ic_baseline_grid_24", "square", "3949AB", "Map+", "24", "png"},
        {"ic_baseline_grid_red_24", "square", "E53935", "Grid", "24", "png"},
        {"ic_baseline_grid_white_24", "square", "FFFFFF", "Grid", "24", "png"},
        {"ic_baseline_arrow_drop_down_24", "down", "424242", "Down", "24", "png"},
        {"ic_baseline_arrow_drop_up_24", "up", "424242", "Up", "24", "png"},
        {"ic_arrow_back_white_24dp", "left", "FFFFFF", "Back", "24", "png"},
        {"ic_arrow_back_white_24", "left", "FFFFFF", "Back", "24", "png"},
        {"ic_baseline_select_all_32", "square", "7E57C2", "All", "32", "png"},
        {"ic_baseline_radio_button_checked_24", "circle", "43A047", "Pick", "24", "png"},
        {"ic_baseline_gesture_white_24", "circle", "FFFFFF", "Trip", "24", "png"},
        {"ic_alarm_bell_off", "circle", "9E9E9E", "Bell", "24", "png"},
        {"ic_alarm_bell_on", "circle", "FFB300", "Bell", "24", "png"},
        {"ic_city_white_24dp", "square", "FFFFFF", "City", "24", "png"},
        {"ic_baseline_storage_24", "circle", "8D6E63", "POI", "24", "png"},
        {"ic_baseline_language_24", "circle", "00897B", "Maps", "24", "png"},
        {"ic_baseline_cloud_download_24", "circle", "1E88E5", "Get", "24", "png"},
        {"ic_cross_shaped_target", "diamond", "757575", "Here", "24", "png"},
        {"ic_directions_walk_black_24dp", "circle", "212121", "Walk", "24", "png"},
        {"ic_directions_walk_white_24dp", "circle", "FFFFFF", "Walk", "24", "png"},
        {"ic_directions_bike_black_24dp", "up", "212121", "Bike", "24", "png"},
        {"ic_directions_bike_white_24dp", "up", "FFFFFF", "Bike", "24", "png"},
        {"ic_directions_bike_fast_black_24dp", "diamond", "212121", "Bike+", "24", "png"},
        {"ic_directions_bike_fast_white_24dp", "diamond", "FFFFFF", "Bike+", "24", "png"},
        {"ic_directions_car_black_24dp", "square", "212121", "Car", "24", "png"},
        {"ic_directions_car_white_24dp", "square", "FFFFFF", "Car", "24", "png"},
        {"ic_directions_car_fast_black_24dp", "ring", "212121", "Car+", "24", "png"},
        {"ic_directions_car_fast_white_24dp", "ring", "FFFFFF", "Car+", "24", "png"},
        {"ic_directions_airplane_24_black", "left", "212121", "Fly", "24", "png"},
        {"ic_directions_airplane_24_white", "left", "FFFFFF", "Fly", "24", "png"},
        {"ic_close_black_24dp", "diamond", "212121", "Del", "24", "xml"},
        {"ic_baseline_search_black_24", "circle", "212121", "Find", "24", "xml"},
        {"ic_arrow_back_white_36dp", "left", "FFFFFF", "Back", "36", "xml"},
        {"ic_refresh_white_36dp", "ring", "FFFFFF", "Redo", "36", "xml"},
        {"ic_gps_red_arrow_30dp", "up", "E53935", "GPS", "30", "xml"},
    };

    public static void main(String[] args) throws Exception {
        for (String[] row : TABLE) {
            // Pixel size at 4 px per dp: 24 dp gives 96 and 36 dp gives 144; the same number
            // serves as the vector viewport, so path coordinates need no scaling.
            int s = 4 * Integer.parseInt(row[4]);
            Area art = art(row[1], row[3], s);
            if (row[5].equals("png")) {
                // ARGB starts fully transparent, so everything outside the Area, the cut-out word
                // included, stays see-through.
                BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Color(int) ignores the top byte, so the six hex digits give an opaque colour;
                // "FB8C00" parses to 0xFB8C00.
                g.setColor(new Color(Integer.parseInt(row[2], 16)));
                g.fill(art);
                g.dispose();
                ImageIO.write(img, "png", new File("src/main/res/drawable-xxxhdpi/" + row[0] + ".png"));
            } else {
                // Width and height stay in dp while the viewport is in pixels of s, so Android
                // scales a 96-unit path down to 24 dp.
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                        + "    android:width=\"" + row[4] + "dp\" android:height=\"" + row[4] + "dp\"\n"
                        + "    android:viewportWidth=\"" + s + "\" android:viewportHeight=\"" + s + "\">\n"
                        + "    <path android:fillColor=\"#" + row[2] + "\"\n        android:pathData=\"" + pathData(art) + "\" />\n"
                        + "</vector>\n";
                // writeString encodes UTF-8, matching the declared encoding, and replaces any
                // existing file.
                Files.writeString(new File("src/main/res/drawable/" + row[0] + ".xml").toPath(), xml);
            }
        }
    }

    /** The shape in an s x s square (margin s/12), less the word; a ring gets the word in its hole. */
    static Area art(String shape, String word, int s) {
        // Margin, centre and far edge: for s = 96 these are 8, 48 and 88, so full-size shapes span
        // 80 px.
        double m = s / 12.0, c = s / 2.0, e = s - m;
        Shape outline = switch (shape) {
            case "square" -> new Rectangle2D.Double(m, m, e - m, e - m);
            // Full width, middle third in height: 32 to 64 at s = 96.
            case "bar" -> new Rectangle2D.Double(m, s / 3.0, e - m, s / 3.0);
            case "circle", "ring" -> new Ellipse2D.Double(m, m, e - m, e - m);
            // Arguments are x,y pairs. The diamond runs top, right, bottom, left; each triangle is
            // named for the direction of its apex, so up has its apex at (48, 8) and its base on y
            // = 88 at s = 96.
            case "diamond" -> polygon(c, m, e, c, c, e, m, c);
            case "up" -> polygon(c, m, e, e, m, e);
            case "down" -> polygon(m, m, e, m, c, e);
            case "left" -> polygon(m, c, e, m, e, e);
            // An unknown shape aborts the run; files of earlier rows are already written.
            default -> throw new IllegalArgumentException(shape);
        };
        Area area = new Area(outline);
        // room is where the word must fit. It is the outline itself, except for a ring, where it
        // is only the hole: an ellipse of diameter s/2 (24 to 72 at s = 96) cut out of the disc.
        Shape room = outline;
        if (shape.equals("ring")) {
            room = new Ellipse2D.Double(c - s / 4.0, c - s / 4.0, s / 2.0, s / 2.0);
            area.subtract(new Area(room));
        }
        // Only "left" slides the word along x, because that triangle's height grows with x; the
        // others slide it along y.
        Area text = fit(word, room, s, shape.equals("left"));
        // A ring's word is added back as ink inside the hole; every other shape has the word
        // removed, leaving transparent letters.
        if (shape.equals("ring")) area.add(text); else area.subtract(text);
        return area;
    }

    /** The word in DejaVu Sans Bold, as large as fits in the room with a margin, nearest its centre. */
    static Area fit(String word, Shape room, int s, boolean alongX) {
        // Identity transform with antialiasing and fractional metrics, so outlines come out in the
        // same unscaled pixels as room.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Rectangle2D r = room.getBounds2D();
        // At s = 96 the word keeps 2 px clear of the room's edge, and both size and offset move in
        // 1 px steps.
        double pad = s / 48.0, step = s / 96.0;
        // Largest first: sizes start at 0.4 s (38.4 at s = 96) and shrink by step, so the first
        // fit found is the biggest; sizes of 4 or less are never tried.
        for (double size = s * 0.4; size > 4; size -= step) {
            // A fresh outline per size from the logical sans-serif bold font; its bounds are
            // relative to the baseline origin, hence the centring below.
            Shape glyphs = new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont((float) size)
                    .createGlyphVector(frc, word).getOutline();
            Rectangle2D b = glyphs.getBounds2D();
            // tried from the centre outwards, along the axis a triangle widens to
            for (double d = 0; d < s / 2.0; d = d > 0 ? -d : -d + step) {
                // The translation puts the glyph bounds' centre on the centre of room's bounding
                // box, then shifts it by d along one axis.
                double x = r.getCenterX() - b.getCenterX() + (alongX ? d : 0);
                double y = r.getCenterY() - b.getCenterY() + (alongX ? 0 : d);
                // The padded glyph box must lie wholly inside room, which is tighter than the
                // bounding box for a triangle, diamond or circle.
                if (room.contains(b.getX() + x - pad, b.getY() + y - pad, b.getWidth() + 2 * pad, b.getHeight() + 2 * pad)) {
                    // One progress line per row: the word, the chosen size and the offset.
                    System.out.printf("%-6s %.1f px at %+.0f%n", word, size, d);
                    return new Area(AffineTransform.getTranslateInstance(x, y).createTransformedShape(glyphs));
                }
            }
        }
        // Reached only if no size above 4 fits at any offset; the run stops here.
        throw new IllegalStateException("no room for " + word);
    }

    static Shape polygon(double... xy) {
        Path2D p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        // One moveTo, then one lineTo per further x,y pair, closed back to the start, so
        // polygon(c, m, e, e, m, e) is a three-corner triangle.
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.closePath();
        return p;
    }

    /** The outline as SVG path data (Area's outline fills right with the nonZero rule). */
    static String pathData(Shape shape) {
        StringBuilder sb = new StringBuilder();
        double[] p = new double[6];
        // With a null transform the coordinates come out as stored, in pixels of s.
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(p);
            // Segment types SEG_MOVETO to SEG_CLOSE are 0 to 4 and pick the absolute commands M,
            // L, Q, C and Z.
            sb.append("MLQCZ".charAt(type));
            // Coordinate counts per segment type; Z takes none.
            for (int i = 0; i < new int[] {2, 2, 4, 6, 0}[type]; i++) {
                // The first number gets no separator, x and y are joined by a comma and pairs by a
                // space. Locale.ROOT forces a dot, and a trailing ".0" is dropped, so 88.0 becomes
                // 88 and 47.5 stays, giving e.g. "M8,8L88,8".
                sb.append(i % 2 == 0 && i > 0 ? " " : i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.1f", p[i]).replace(".0", ""));
            }
        }
        return sb.toString();
    }
}
