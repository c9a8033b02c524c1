/*
 * Supplies the bundled mapsforge render themes. Each constant carries a classpath path, and
 * getRenderThemeAsStream opens that resource for the renderer, while getRelativePathPrefix tells
 * it where files named inside the XML are found. The menu hooks do nothing: the setter discards
 * its argument and the getter always answers null.
 */
package com.nornerex.map2d.data;

import com.nornerex.map2d.utils.MyLog;

import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public enum InternalRenderTheme implements XmlRenderTheme {
    SIMPLYHIKE("/assets/render_simplyhike/render.xml"),
    OSMARENDER("/assets/mapsforge/osmarender.xml"),
    MILITARY("/assets/render_simplyhike/military.xml"),
    CONTRAST("/assets/render_contrast/render.xml"),
    REDNIGHT("/assets/render_simplyhike/render_rednighty.xml");

    private final MyLog myLog = new MyLog(false);
    private final String path;

    InternalRenderTheme(String path) { this.path = path;  myLog.i(path);}

    @Override
    public InputStream getRenderThemeAsStream() {
        myLog.i(path);
        // The leading slash makes Class.getResourceAsStream search from the classpath root, and a
        // missing resource yields null rather than an exception.
        return getClass().getResourceAsStream(this.path);
    }

    @Override
    public String getRelativePathPrefix() {
        // Hard coded !!!
        // Resources referenced from inside every theme XML resolve against this shared prefix.
        return "/assets/";
    }

    // render theme without menu
    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {

    }

    // render theme without menu
    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return null;
    }
}
