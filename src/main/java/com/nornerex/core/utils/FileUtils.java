/*
 * Static file helpers for copying files, streams and whole directory trees, and for emptying a
 * directory. copyDirectory recurses through subdirectories and hands each plain file to copyFile.
 * deleteDirContents recurses the other way, emptying each subdirectory before deleting it.
 */
package com.nornerex.core.utils;

import com.nornerex.core.MyLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

	private static final MyLog myLog = new MyLog(false);

//-------------- copy file ------------------------
	public static void copyFile(File sourceFile, File targetFile) throws IOException {

		try (
				FileInputStream inStream = new FileInputStream(sourceFile);
				FileOutputStream outStream = new FileOutputStream(targetFile);
				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();) {

			// A single transferTo call is asked for the whole source size; the byte count it
			// returns is only logged and is not compared with that size.
			long transferred = inChannel.transferTo(0, inChannel.size(), outChannel);

			myLog.i(sourceFile.getPath() + " to " + targetFile.getPath() + " transferred " + transferred + " bytes");
		}
	}


//-------------- copy InputStream (from e.g. asset) to file ------------------------
	public static void copyInputStreamToFile( InputStream in, File file ) throws IOException {
		OutputStream out = null;

		try {
			out = new FileOutputStream( file );
			// Copies in 16 KiB chunks until read returns 0 or -1 at the end of the stream.
			byte[] buf = new byte[0x4000];
			int len;
			while( (len = in.read(buf ) ) > 0 ) {
				out.write(buf, 0, len );
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
			// A failed copy removes the partial target file before the error is rethrown to the
			// caller.
			file.delete();
			throw e;
		}
		finally {
			try {
				if( out != null ) {
					out.close();
				}
				// The input stream is closed here too, so the caller gives up ownership of it on
				// every path.
				in.close();
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}

//------------------ copy a directory ------------------------
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		myLog.i(sourceLocation.getPath() + " ==> " + targetLocation.getPath());

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// mkdir creates a single level only, so the parent of targetLocation must already
				// exist; deeper levels are created as the recursion descends.
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			if (children != null){
				for (int i = 0; i < sourceLocation.list().length; i++) {
					copyDirectory(new File(sourceLocation, children[i]),
							new File(targetLocation, children[i]));
				}
			}
			else {
				myLog.i(sourceLocation.getPath() + " has no files");
			}
		}
		else {
			copyFile(sourceLocation, targetLocation);
		}
	}


//-------------------- delete contents of a directory ----------------------
	public static boolean deleteDirContents(File dirFile){
		// Keeps trying the remaining entries after a failed delete and returns false if any
		// failed. dirFile itself is never deleted. A path that is not a readable directory makes
		// listFiles return null, and the method then returns true.
		boolean result = true;
		File[] dirContents = dirFile.listFiles();
		if (dirContents != null) {
			for (File dirContent : dirContents) {
				if (dirContent.isDirectory()) {
					result &= deleteDirContents(dirContent);
				}
				if (!dirContent.delete()) {
					myLog.I("Failed to delete " + dirContent.getPath());
					result = false;
				}
			}
		}
		return result;
	}

//-------------------- close a stream and ignore any error ----------------------
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}

}
