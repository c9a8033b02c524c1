/*
 * Looks up terrain height for a coordinate in one .hgt tile of 1201 by 1201 big-endian 16-bit
 * samples at 3 arc-second spacing. getElevationFromHgt loads the file once into a per-reader cache
 * keyed by its path. readElevation then maps the coordinate's fraction within the tile to the
 * nearest sample. A failure, a void sample or an index past the data all give NO_ELEVATION.
 */
package com.nornerex.core.data;

import com.nornerex.core.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.mapsforge.core.model.LatLong;

public class HgtReader {

	private static final int SECONDS_PER_MINUTE = 60;
	private static final int HGT_VOID           = -32768;
	private static final int HGT_ROW_LENGTH     = 1201;
	private static final int HGT_RES            = 3;		// 3 arcseconds
	/**
	 * Returned whenever no height can be given; it lies far outside the range of any short sample.
	 */
	public static double NO_ELEVATION          = (double)Integer.MIN_VALUE;

	private final MyLog				myLog = new MyLog(false);
	private final File					mHgtFile;
	private final HashMap<String, ShortBuffer> cache = new HashMap<>();

	public HgtReader(final File hgtfile) {
		mHgtFile = hgtfile;
		myLog.i(hgtfile.getPath()+ " "+ hgtfile.exists());
	}

	public double getElevationFromHgt(final LatLong coor) {
		try {
			// read file into cache
			if(!cache.containsKey(mHgtFile.getPath())) {
				//not in cache -> create
				cache.put(mHgtFile.getPath(), null);
				// The null entry stored just before means a missing or unreadable file is not
				// tried again; later calls go straight to readElevation and get NO_ELEVATION.
				if(mHgtFile.exists()) {
					ShortBuffer buf = readHgtFile(mHgtFile.getPath());
					cache.put(mHgtFile.getPath(), buf);
					myLog.i("cache put "+ mHgtFile.getPath());
				}
				else {
					myLog.i(mHgtFile.getPath() + " not found");
				}
			}
			else {
				myLog.i("cache contains " + mHgtFile.getPath());
			}
			return readElevation(coor);
		}
		catch(final FileNotFoundException e) {
			myLog.I("Get elevation from HGT "+coor+" failed: => "+ e.getMessage());
		}
		catch(final Exception e) {
			myLog.I(e.getMessage());
			e.printStackTrace(System.err);
		}
		return NO_ELEVATION;
	}

	private ShortBuffer readHgtFile(final String filename) throws Exception {
		FileChannel fc = null;
		try {
			FileInputStream fin = new FileInputStream(filename);
			fc = fin.getChannel();
			// The buffer is sized to the whole file, and the loop keeps reading because one read
			// call may fill only part of it.
			ByteBuffer buf = ByteBuffer.allocateDirect((int)fc.size());	// 2 bytes per element
			while (buf.remaining() > 0) {
				fc.read(buf);
			}
			((Buffer) buf).flip();					// wieder zurück zum Anfang!!!!!!!
			// Samples are stored high byte first; asShortBuffer takes its byte order from this
			// buffer, so the order must be set before that call.
			buf.order(ByteOrder.BIG_ENDIAN);
			return buf.asShortBuffer();	// view as short (2 bytes)
		}
		finally {
			if (fc != null) {
				fc.close();						// closes file input stream too
			}
		}
	}

	/**
	 * Works only after getElevationFromHgt has filled the cache; before that it returns
	 * NO_ELEVATION.
	 */
	public double readElevation(final LatLong coordinate) {

		double latitude  = coordinate.getLatitude();
		double longitude = coordinate.getLongitude();
		ShortBuffer shortBuf = null;
		String key = mHgtFile.getPath();
		shortBuf = cache.get(key);
		if(shortBuf == null) {
			myLog.i("cache.get("+key+") = null");
			return NO_ELEVATION;
		}

		// Fractional part of the coordinates within the tile
		latitude = frac(latitude);
		longitude = frac(longitude);
		// The degree fraction becomes minutes here; the * 60 below turns it into seconds, and /
		// HGT_RES turns that into a sample step.
		latitude *= SECONDS_PER_MINUTE; // coordinate units in minutes
		longitude *= SECONDS_PER_MINUTE;

		// index of the nearest sample; rows run from north to south
		int nw	= (HGT_ROW_LENGTH - (int)Math.round(latitude * 60 / HGT_RES) - 1)
		* HGT_ROW_LENGTH + (int)Math.round(longitude * 60 / HGT_RES);

		// Example: latitude 47.5 and longitude 8.25 give fractions 0.5 and 0.25, so 30 and 15
		// minutes and steps 600 and 300. The row is 1201 - 600 - 1 = 600, and nw = 600 * 1201 +
		// 300 = 720900. This check keeps a short file from being read past its end.
		if(nw < shortBuf.limit()) {
			short elevation = shortBuf.get(nw);

			if (elevation == HGT_VOID) {
				return NO_ELEVATION;
			}
			else {
				return elevation;
			}
		}
		else {
			return NO_ELEVATION;
		}
	}

	/**
	 * Position within the tile from its south-west corner: -12.3 gives 0.7.
	 */
	private static double frac(double f) {
		return f - Math.floor(f);
	}
}
