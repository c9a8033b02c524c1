/*
 * Builds a per-tile SQLite table of named points from one of several sources: a pipe-separated CSV
 * of tagged points, a KML of placemarks, a KML of cities, or the named edges of a GraphHopper
 * graph. Each loader compiles the same eight-column insert and binds the name, a category prefix,
 * the longitude and latitude as text, integer Mercator values, and those values divided by 1000,
 * all inside one transaction. The constructor checks once whether the CSV exists, and that result
 * sends the POI load to the CSV path. The helper creates the table on first open.
 * initStreetsFromGh works on the field set by open(), while the other loaders get their own
 * writable handle. Progress goes to an optional callback.
 */
package com.nornerex.core.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.City;
import com.nornerex.core.graphhopper.GhWrapper;
import com.graphhopper.routing.util.AllEdgesIterator;
import com.graphhopper.storage.NodeAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PoisDbInitialization {

	private final MyLog myLog = new MyLog(false);

	/**
	 * Static, so each construction overwrites these for every instance; they must be assigned
	 * before DatabaseHelper is built, because its super call reads them.
	 */
	private static String mDatabaseName;
	private static int databaseVersion;

    public static final String KEY_NAME 		= "name";		// poi text
    public static final String KEY_CATEGORY 	= "category";	// poi category, prefix up to _

	public static final String LAT 		  		= "lat";
	public static final String LON          	= "lon";
	public static final String MERCATORX 		= "mercatorX";
	public static final String MERCATORY        = "mercatorY";
    /**
     * Coarse columns holding the Mercator values after integer division by 1000, e.g. 523456
     * becomes 523; together with name and category they form the table's unique key.
     */
    public static final String KEY_MERCATORX	= "mercatorXkm";
    public static final String KEY_MERCATORY 	= "mercatorYkm";

	private final DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static String DATABASE_CREATE;
	/**
	 * Set to false when table creation throws in onCreate and never set back to true here, so one
	 * failure stays visible for the rest of the process.
	 */
	public static Boolean bCreationSuccess = true;
	/**
	 * Placeholder order is name, category, lon, lat, mercatorX, mercatorY, mercatorXkm,
	 * mercatorYkm; every bind index 1 to 8 in the loaders depends on this order.
	 */
	private final String mInsertSql="INSERT INTO pois ("
			+ KEY_NAME + ", "
			+ KEY_CATEGORY + ", "
			+ LON + ", "
			+ LAT + ", "
			+ MERCATORX + ", "
			+ MERCATORY + ", "
			+ KEY_MERCATORX + ", "
			+ KEY_MERCATORY + ") values (?, ?, ?, ?, ?, ?, ?, ?);";

	private final String mTileName;
	private final String mData;

	private final File rootFolder;

	private final File mCacheFile;

	/**
	 * Decided once in the constructor, so a CSV that appears later is not noticed by this
	 * instance.
	 */
	private boolean mbPoiCsvFound = false;

	/**
	 * Only flags that the helper ran onUpgrade; nothing in this class migrates or rebuilds the
	 * table when it is set.
	 */
	public boolean bUpgrade = false;
	
	/**
	 * Parallel resource arrays: CSV tag indices select an entry of poi_tagnames, and a row is kept
	 * only if that name also appears in poi_tagfilter.
	 */
	private final String[] poi_tagnames;
	private final String[] poi_tagfilter;

	/**
	 * Constructor.
     * @param context context
     * @param tile_name tile name used for the database and file names
     * @param data label used in progress logs
     * @param database_version database_version
     */
	public PoisDbInitialization(Context context, String tile_name, String data, int database_version) {
		
		super();
		
		mTileName=tile_name;
		mData = data;
		
		mDatabaseName = "pois_" + tile_name;

		databaseVersion = database_version;
		
		mDbHelper = new DatabaseHelper(context);

		rootFolder = context.getFilesDir();

		mCacheFile = new File(context.getCacheDir(), "pois_"+ tile_name + ".kml");

		// ON CONFLICT IGNORE drops rows that repeat name, category and the same 1000-unit Mercator
		// cell, so such inserts are skipped instead of throwing, and executeInsert reports them as
		// not inserted.
		DATABASE_CREATE = "CREATE TABLE " + "pois" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_NAME + " TEXT NOT NULL, "
			+ KEY_CATEGORY + " TEXT NOT NULL, "
			+ LON + " TEXT NOT NULL, "
			+ LAT + " TEXT NOT NULL, "
			+ MERCATORX + " INTEGER NULL, "
			+ MERCATORY + " INTEGER NULL, "
			+ KEY_MERCATORX + " INTEGER NULL, "
			+ KEY_MERCATORY + " INTEGER NULL, "
			+ "UNIQUE (" + KEY_NAME + ", " + KEY_CATEGORY + ", " + KEY_MERCATORX + ", "	+ KEY_MERCATORY +") ON CONFLICT IGNORE);";	
			
		poi_tagnames = context.getResources().getStringArray(R.array.poi_tagnames);
		poi_tagfilter = context.getResources().getStringArray(R.array.poi_tagfilter);

		File poiFile = new File(rootFolder + File.separator + "pois" + File.separator + "pois_" + tile_name + ".csv");
		mbPoiCsvFound = poiFile.exists();
		
	}

	private class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context) {
			super(context, mDatabaseName, null, databaseVersion);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet, inside the first
			// getWritableDatabase call.
			myLog.I(DATABASE_CREATE);
			
			try{
				
				db.execSQL(DATABASE_CREATE);

			}catch(SQLiteException e){
				e.printStackTrace();
				// A failure is not rethrown; the helper still opens the database, and later
				// compileStatement calls on the missing table fail and make the loaders return
				// false.
				bCreationSuccess = false;
				myLog.I(DATABASE_CREATE + " failed");
				myLog.I(e.getMessage());
			}
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			myLog.i(oldVersion + " --> " + newVersion);
			// SQLiteOpenHelper calls this only when the requested version is higher than the
			// stored one.
			bUpgrade = true;
		}
		
	}

	public void setInfaPoisDbInitialization(InfaPoisDbInitialization infaPoisDbInitialization) {
		this.infaPoisDbInitialization = infaPoisDbInitialization;
	}

	/**
	 * Receives a percentage computed from the zero-based item index, so for n items it runs from 0
	 * up to (n-1)*100/n, e.g. 99 for 100 items, and never reaches 100.
	 */
	public interface InfaPoisDbInitialization{
		void publishProgress(int i);
	}
	
	private InfaPoisDbInitialization infaPoisDbInitialization;
	
	public void open(){
		
		// Stores the handle that initStreetsFromGh and confirmStreetsInitialization use; call this
		// before those methods.
		mDb = mDbHelper.getWritableDatabase();

		myLog.i("mDb.open Version " + mDb.getVersion());
	}
	
	public void close(){
		if(mDbHelper!=null){
			myLog.i("mDbHelper.close()");
			mDbHelper.close();
		}
	}

	/**
	 * Method to initialize pois in db structure from kml, or from csv if one is found
	 * @return boolean initialized or not
	 * @throws IOException in case of error
	 */
	public boolean initPoisFromKml() throws IOException{

		// When the CSV exists, it takes precedence and the KML file is never read.
		if(mbPoiCsvFound){
			return initPoisFromCsv();
		}
		
		File poiFile =  new File(rootFolder, "pois" + File.separator + "pois_" + mTileName + ".kml");
		if(!poiFile.exists()){
			myLog.I(poiFile.getPath() + " not found");
			return false;
		}else{
			myLog.i(poiFile.getPath());
		}

		FileInputStream fileInputStream = new FileInputStream(poiFile);

		myLog.i("mCacheFile " + mCacheFile.getPath());
		FileOutputStream fos = new FileOutputStream(mCacheFile);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));

		Document document;
		
		try {
			InputStream inputStream = new FileInputStream(poiFile);
			// The whole KML is buffered in memory so it can be re-read line by line as UTF-8.
			byte[] myBuffer = new byte[8000];
			int bytesRead;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((bytesRead = inputStream.read(myBuffer)) != -1) {
				baos.write(myBuffer, 0, bytesRead);
			}
			inputStream.close();

			byte[] bytes = baos.toByteArray();

			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
			String line;
			// Each cleaned line is copied into the cache file, and that copy, not the original
			// KML, is what the parser reads.
			while( (line = reader.readLine()) != null){
				// strip the characters '#', '$', '%' and '&'
				line = line.replaceAll("[\\x23-\\x26]", "");
				writer.write(line);
				writer.newLine();
			}
			writer.close();
			reader.close();
			
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document  = db.parse(mCacheFile);

		} catch (Exception e) {
			myLog.i("Exception " + e.getMessage());
			e.printStackTrace();
			fileInputStream.close();
			return false;
		}

		if(document == null)
			return false;


		Element rootElement = document.getDocumentElement();
		
		// Matches Placemark elements at any depth, in document order.
		NodeList nodes = rootElement.getElementsByTagName("Placemark");
		myLog.i("Placemark items " + nodes.getLength());
		
		// This local is not the field mDb; the field keeps whatever open() set.
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		// All inserts share one transaction; an early return calls endTransaction without marking
		// success, so nothing from this run is committed.
		database.beginTransaction();
				
		SQLiteStatement insertStmt;

		int poi_count=0, poi_count_err=0;

		try {

			insertStmt = database.compileStatement(mInsertSql);

		} catch (SQLiteException e) {
			myLog.I(e.getMessage());
			database.endTransaction();
			fileInputStream.close();
			return false;
		}

		for (int i=0; i<nodes.getLength(); i++){

			Node node = nodes.item(i);
			NodeList args = node.getChildNodes();

			// Collects every valid coordinate line of the Point, but only the first one is stored.
			List<LatLong> items= new ArrayList<>();
			String category = "";
			String name = "";

			for (int j=0; j<args.getLength(); j++){

				Node current = args.item(j);
                String nodeName = current.getNodeName();

				if (nodeName.equalsIgnoreCase("name")) {
					// Because the cached copy has no '%' characters left, decoding here mainly
					// turns '+' into spaces.
					name = URLDecoder.decode(current.getTextContent(), "UTF-8");
				}
				
				if (nodeName.equalsIgnoreCase("description")) {
					category = URLDecoder.decode(current.getTextContent(), "UTF-8");
				}

				if (nodeName.equalsIgnoreCase("point")){

					for (Node item = current.getFirstChild(); item != null; item = item.getNextSibling()) {
						if (item.getNodeType() == Node.ELEMENT_NODE) {								
							if ( item.getNodeName().equalsIgnoreCase("coordinates") ) {

								String content = item.getTextContent();

								ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
								BufferedReader mReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

								String mLine;
								while (( mLine = mReader.readLine()) != null) {

									// KML lists longitude before latitude; an optional altitude
									// third field is ignored.
									String[] pair = mLine.split(",");

									if(pair.length > 1){
										double longitude = Double.parseDouble(pair[0]);
										double latitude = Double.parseDouble(pair[1]);

										try{
											LatLong position = new LatLong(latitude, longitude);
											items.add(position);
										}catch (IllegalArgumentException e){
											// Coordinates that LatLong rejects are logged and
											// skipped, and the remaining lines are still read.
											myLog.I("LatLong IllegalArgumentException, skip " + pair[0] + " " + pair[1]);
										}

									}

								}
							}
						}	
					}
				}

			}
			
			// Keeps the text up to and including the first underscore, e.g. "shop_bakery" gives
			// indexOf 4, end 5, "shop_"; with no underscore, indexOf is -1, the end is 0, and the
			// category becomes empty.
			int categoryIndexEnd = category.indexOf("_")+1;
			category = category.substring(0, categoryIndexEnd);
			
			// Placemarks without a usable coordinate insert nothing, but they still advance the
			// progress value.
			if (items.size() > 0) {

				insertStmt.bindString(1, name);
				insertStmt.bindString(2, category);
				insertStmt.bindString(3, String.valueOf(items.get(0).longitude));
				insertStmt.bindString(4, String.valueOf(items.get(0).latitude));
				
				// The int cast truncates the Mercator value, and the km columns below divide that
				// truncated value.
				int mercatorX = (int)Utils.getMercatorX(items.get(0).longitude);
				int mercatorY = (int)Utils.getMercatorY(items.get(0).latitude);
				
				insertStmt.bindLong(5, mercatorX);
				insertStmt.bindLong(6, mercatorY);
				
				insertStmt.bindLong(7, mercatorX/1000);
				insertStmt.bindLong(8, mercatorY/1000);
				
				// executeInsert returns -1 when the unique constraint ignores the row, so
				// duplicates are counted as errors.
				long insert=insertStmt.executeInsert();

				if (insert>0){
					poi_count++;
				}else{
					myLog.i(name + " insert failed");
					poi_count_err++;
				}
				
			}

			// Clears the bound values before the next placemark, including after skipped ones.
			insertStmt.clearBindings();

			// Example: with 250 placemarks, index 125 gives 125*100/250 = 50.
			int progress = (int)(i*100d/nodes.getLength());
			// Also logs on every pass while nothing has been inserted yet, because 0 % 100 is 0.
			if(poi_count%100==0){
				myLog.i(mData + " publishProgress " + progress);
			}
			if(infaPoisDbInitialization!=null)
				infaPoisDbInitialization.publishProgress(progress);

		}

		fileInputStream.close();

		database.setTransactionSuccessful();
		database.endTransaction();

		// Closing the helper also closes the cached database, including the one open() stored in
		// mDb, so open() is needed again before initStreetsFromGh.
		mDbHelper.close();
		
		myLog.I("Pois added to db " + poi_count);
		myLog.I("Pois with error " + poi_count_err);

		return true;
		
	}

	/**
	 * Method to initialize cities in db structure from kml
	 * @throws IOException in case of error
	 */
	public boolean initCitiesFromKml() throws IOException, ParserConfigurationException, SAXException{
		
		myLog.I("");
		
		if(mbPoiCsvFound){
			// With a CSV present, this reports success without reading the city file.
			return true;
		}

		File file =  new File(rootFolder, "pois" + File.separator + "cities_"+mTileName+".kml");
		if(!file.exists()){
			myLog.I(file.getPath() + " not found");
			return false;
		}
		
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		FileInputStream fileInputStream = new FileInputStream(file);
		Document document = null;
		try {
			// Only parse errors are caught here; other SAXException and IOException cases
			// propagate to the caller as declared.
			document = db.parse(fileInputStream);
		} catch (SAXParseException e) {
			e.printStackTrace();
			myLog.i("SAXParseException");
		}

		if(document == null){
			fileInputStream.close();
			return false;
		}

		Element rootElement = document.getDocumentElement();
		
		NodeList nodes = rootElement.getElementsByTagName("Placemark");

		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		database.beginTransaction();
				
		SQLiteStatement insertStmt;
		
		int poi_count=0, poi_count_err=0;
		
		try {

			insertStmt = database.compileStatement(mInsertSql);

		} catch (SQLiteException e) {
			myLog.I(e.getMessage());
			database.endTransaction();
			fileInputStream.close();
			return false;
		}
			
		for (int i=0; i<nodes.getLength(); i++){
			
			Node node = nodes.item(i);
			NodeList args = node.getChildNodes();

			// A placemark without a Point keeps these zeros and is still inserted at latitude 0,
			// longitude 0.
			double longitude = 0;
			double latitude = 0;
			String name = "";

			for (int j=0; j<args.getLength(); j++){

				Node current = args.item(j);
                String nodeName = current.getNodeName();

				if (nodeName.equalsIgnoreCase("name")) {
					name = URLDecoder.decode(current.getTextContent(), "UTF-8");
				}
				
				if (nodeName.equalsIgnoreCase("point")){
					
					for (Node item = current.getFirstChild(); item != null; item = item.getNextSibling()) {
						if (item.getNodeType() == Node.ELEMENT_NODE) {
							
							if ( item.getNodeName().equalsIgnoreCase("coordinates") ) {

								String content = item.getTextContent();
								// Splits the whole coordinates text on commas, so "12.5,41.9,0"
								// gives longitude 12.5 and latitude 41.9; any further points are
								// ignored.
								String[] pair = content.split(",");
								longitude = Double.parseDouble(pair[0]);
								latitude = Double.parseDouble(pair[1]);
							}
						}	
					}
				}

			}

			City city = new City(name, new LatLong(latitude, longitude));
			
			insertStmt.bindString(1, city.name);
			// Cities share the pois table and are told apart only by this fixed category.
			insertStmt.bindString(2, "LOCATION_");
			insertStmt.bindString(3, String.valueOf(city.latlong.longitude));
			insertStmt.bindString(4, String.valueOf(city.latlong.latitude));
			
			int mercatorX = (int)Utils.getMercatorX(city.latlong.longitude);
			int mercatorY = (int)Utils.getMercatorY(city.latlong.latitude);
			
			insertStmt.bindLong(5, mercatorX);
			insertStmt.bindLong(6, mercatorY);
			
			insertStmt.bindLong(7, mercatorX/1000);
			insertStmt.bindLong(8, mercatorY/1000);
			
			long insert=insertStmt.executeInsert();
			insertStmt.clearBindings();
			
			if (insert>0){
				poi_count++;
			}else{
				myLog.i(name + " insert failed");
				poi_count_err++;
			}

			int progress = (int)(i*100d/nodes.getLength());
			if(poi_count%100==0){
				myLog.i(mData + " publishProgress " + progress);
			}
			if(infaPoisDbInitialization!=null)
				infaPoisDbInitialization.publishProgress(progress);

		}

		fileInputStream.close();

		database.setTransactionSuccessful();
		database.endTransaction();

		mDbHelper.close();
		
		myLog.I("Cities added to db " + poi_count);
		myLog.I("Cities with error " + poi_count_err);
		
		return true;
		
	}	

	/**
	 * Method to initialize street db structure using graphhopper
	 */
	public boolean initStreetsFromGh(GhWrapper ghWrapper){
		
		myLog.I("");
		
		if(ghWrapper == null){
			myLog.I("Graphhopper is not initialized");
			return false;
		}
		
		BoundingBox bbox = Utils.getTileBbox(mTileName);
		
		int poi_count=0;
		
		myLog.i(ghWrapper.mapName);
		
		// The first pass only counts edges to get the progress denominator; a fresh iterator is
		// fetched afterwards because this one is exhausted.
		AllEdgesIterator allEdges = ghWrapper.gh.getGraph().getAllEdges();
		
		int counter=0;
		
		while (allEdges.next())
			counter++;
		
		myLog.i("GH streets " + counter);
		
		allEdges = ghWrapper.gh.getGraph().getAllEdges();
		
		NodeAccess nodeAccess = ghWrapper.gh.getGraph().getNodeAccess();
		
		int pos=0;
		
		// Uses mDb, so open() must have been called after any earlier helper close.
		SQLiteStatement insertStmt = mDb.compileStatement(mInsertSql);
		mDb.beginTransaction();
		
		while(allEdges.next()){			
			// pos is read before it is incremented, so progress runs from 0 to below 100, e.g. pos
			// 500 of 2000 edges gives 25; pos*100 stays within int only while pos is below about
			// 21.4 million.
			int progress = pos*100/counter;
			pos++;
			
			if(pos%1000==0){
				myLog.i(mData + " publishProgress " + progress);
			}
			
			if(infaPoisDbInitialization!=null)
				infaPoisDbInitialization.publishProgress(progress);
			
			double latitude = nodeAccess.getLat(allEdges.getBaseNode());
			double longitude = nodeAccess.getLon(allEdges.getBaseNode());
			
			// skip edges whose base node is outside the tile
			if(!bbox.contains(latitude, longitude)){
				
				continue;
				
			}
			
			int mercatorX = (int)Utils.getMercatorX(longitude);
			int mercatorY = (int)Utils.getMercatorY(latitude);
			
			// Unnamed edges are skipped after the bounding-box test, so they store nothing.
			if( (allEdges.getName()==null || allEdges.getName().length()==0))
				continue;
			
			insertStmt.bindString(1, allEdges.getName());
			insertStmt.bindString(2, "STREET_");
			insertStmt.bindString(3, String.valueOf(longitude));
			insertStmt.bindString(4, String.valueOf(latitude));
			insertStmt.bindLong(5, mercatorX);
			insertStmt.bindLong(6, mercatorY);
			insertStmt.bindLong(7, mercatorX/1000);
			insertStmt.bindLong(8, mercatorY/1000);

			// Edges of one street that share a 1000-unit Mercator cell collapse into a single row
			// through the unique constraint, so poi_count counts distinct rows rather than edges.
			long insert = insertStmt.executeInsert();
			insertStmt.clearBindings();
			
			if (insert>0){				
				poi_count++;
			}
						
		}	

		myLog.I("Streets added to db " + poi_count);

		// Committed before the marker table is written, so the street rows persist even if the
		// marker insert fails.
		mDb.setTransactionSuccessful();
		mDb.endTransaction();		
		
		confirmStreetsInitialization();
		
		return true;
		
	}
	
	/**
	 * Records the tile name in STREETS_GH as a marker that streets were loaded, then closes mDb
	 * and the helper; later database use needs open() again.
	 */
	void confirmStreetsInitialization(){
		
		try{
			
			mDb.execSQL("CREATE TABLE IF NOT EXISTS STREETS_GH (_id INTEGER PRIMARY KEY AUTOINCREMENT, map TEXT NOT NULL);");
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("map", mTileName);
			
			long insert = mDb.insert("STREETS_GH", null, initialValues);
			
			myLog.i("Insert STREETS_GH " + ( (insert==1)?"OK":"FAILED" ) );
			
		}catch(SQLiteException e){
			e.printStackTrace();
			myLog.I(e.getMessage());
		}

		mDb.close();
		
		mDbHelper.close();	
		
	}
	
	/**
	 * Unlike the KML loaders, this neither publishes progress to the callback nor closes the
	 * helper.
	 */
	private boolean initPoisFromCsv() throws IOException{
		
		File poiFile =  new File(rootFolder + File.separator + "pois" + File.separator + "pois_" + mTileName + ".csv");
		if(!poiFile.exists()){
			myLog.I(poiFile.getPath() + " not found");
			return false;
		}else{
			myLog.I(poiFile.getPath() + " found");
		}
		
		ArrayList<String> filter = new ArrayList<>(Arrays.asList(poi_tagfilter));
		
		// The file size in bytes divided by 100 is used only for the logged percentage; files
		// under 100 bytes give 0, and the double division then yields infinity, which casts to
		// Integer.MAX_VALUE.
		int progressperitem = (int)(poiFile.length()/100);
		
		int poi_count=0;
					
		SQLiteStatement insertStmt;
		
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		
		database.beginTransaction();
		
		try {
			insertStmt = database.compileStatement(mInsertSql);			
		} catch (SQLiteException e) {
			myLog.I(e.getMessage());
			database.endTransaction();
			return false;
		}

		myLog.i(poiFile.getPath());
		
		try (FileInputStream fileInputStream = new FileInputStream(poiFile);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {
			
			String line = reader.readLine();
			
			// line format: tagindex|?|latitude|longitude|name
			while (line != null) {
				
				// The pipe is escaped because split takes a regex. Trailing empty fields are
				// dropped, so a line ending in "|" with an empty name has 4 parts and is rejected.
				String[] split = line.split("\\|");
				
				if(split.length!=5){
					myLog.I(poiFile.getPath() + " poi has wrong format, split " + split.length + " " + line);
				}else{
									
					try{
						
						double latitude = Double.parseDouble(split[2]);
						double longitude = Double.parseDouble(split[3]);
						
						int tagindex = Integer.parseInt(split[0]);
						
						String name = split[4];
						
						// The tag index chooses the category name; only names also in the filter
						// list are inserted.
						String category = poi_tagnames[tagindex];
						
						if(filter.contains(category)){
							
							insertStmt.bindString(1, name);
							
							int categoryIndexEnd = category.indexOf("_")+1;
							category = category.substring(0, categoryIndexEnd);
							insertStmt.bindString(2, category);
							
							// The original text from the file is stored, not the parsed doubles,
							// and longitude goes in slot 3 before latitude, matching the insert.
							insertStmt.bindString(3, split[3]);
							insertStmt.bindString(4, split[2]);
							
							int mercatorX = (int)Utils.getMercatorX(longitude);
							int mercatorY = (int)Utils.getMercatorY(latitude);
							
							insertStmt.bindLong(5, mercatorX);
							insertStmt.bindLong(6, mercatorY);
							
							insertStmt.bindLong(7, mercatorX/1000);
							insertStmt.bindLong(8, mercatorY/1000);
							
							long insert=insertStmt.executeInsert();
							
							if (insert>0)
								poi_count++;
														
							insertStmt.clearBindings();							
						}
						
					}catch(NumberFormatException e){
						myLog.I(poiFile.getPath() + " poi has wrong format " + line);
					}									
					
				}
				
				line = reader.readLine();

				// Only logs; the callback is not notified on this path.
				if(poi_count%100==0){
					int progress = (int)(poi_count*100d/progressperitem);
					myLog.i("publishProgress " + progress);
				}
			}
			
		} catch (IOException e) {
			myLog.I(e.getMessage());
			e.printStackTrace();
			
			// On a read error, the rows inserted so far are still committed, even though the
			// method returns false.
			database.setTransactionSuccessful();
			database.endTransaction();
			
			return false;
		}
		
		database.setTransactionSuccessful();
		database.endTransaction();
		
		return true;
		
	}	
	
}
