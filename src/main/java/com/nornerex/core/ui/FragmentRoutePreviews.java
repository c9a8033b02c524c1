/*
 * Shows the route previews kept as .jpg files in the app's "routes" folder as a filterable,
 * single-selection list. In each image, the EXIF image description holds a distance in meters and
 * the user comment holds a KML string. listRouteItems scans the folder and builds one PreviewItem
 * per image, with a bitmap, a formatted distance and an elevation chart. setupUi then binds the
 * adapter and the load, delete and send buttons. mPreviewItems, mItemChecked, nameFilter and
 * mFilterHits are shared by the adapter and the listeners. The overflow menu builds a PDF of all
 * previews, exports them as a zip to share, or imports a zip into the folder.
 */
package com.nornerex.core.ui;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.SendZipBroadcastReceiver;
import com.nornerex.core.data.LatLongH;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.model.PointValue;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.PdfUtil;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.CheckableLinearLayout;
import com.nornerex.core.views.History_AutoCompleteTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The load button acts only after setCallBacks has supplied a receiver. Without one, selecting a
 * row and pressing load does nothing.
 */
public class FragmentRoutePreviews extends Fragment {
    /**
     * Used both as the read chunk and as the BufferedInputStream size when each preview is copied
     * into the export zip.
     */
    private final static int ZIP_BUFFER_SIZE =2048;
    /**
     * Typing this word, in any case, into the filter and then closing the filter bar wipes the
     * saved search history and empties the field.
     */
    private static final String CLEAR = "clear";
    private final MyLog mL =new MyLog(false);
    private ArrayAdapter<PreviewItem> mAdapter;
    /**
     * Position in mPreviewItems of the checked row, or -1 when none is checked. getView, the item
     * click listener and the action buttons all read or reset it.
     */
    private final int[] mItemChecked ={-1};

    private ListView mListItems;

    /**
     * Maps a preview name (file name without ".jpg") to the KML text from its EXIF user comment.
     * It is filled during listRouteItems, and the load button reads it. Names whose comment is
     * missing or empty get no entry.
     */
    private final HashMap<String,String> hmapKmlString=new HashMap<>();
    /**
     * The same list instance is handed to the ArrayAdapter and to PdfUtil, so any change here
     * followed by notifyDataSetChanged is what the list shows.
     */
    private final ArrayList<PreviewItem> mPreviewItems=new ArrayList<>();
    /**
     * Derived from mRouteFolderPath in onCreateView. Every preview, delete and send path is
     * resolved against it.
     */
    private File mItemsDir;
    private String mRouteFolderPath;

    /**
     * Null while the filter bar is hidden, and then every row is enabled. When non-null, rows
     * whose name does not contain it (ignoring case) stay in the list but are disabled and lose
     * their image.
     */
    private String nameFilter;
    /**
     * Ascending positions in mPreviewItems whose name matches the filter. getFirstVisibleItem
     * rebuilds it on each text change.
     */
    private final ArrayList<Integer> mFilterHits =new ArrayList<>();
    /**
     * Index into mFilterHits when there are hits; otherwise it is used directly as a list
     * position. onScroll also overwrites it while the filter text is empty, so the arrow buttons
     * continue from the row at the top.
     */
    private int mFilterHit$ =-1;
    private boolean mbMetric =true;
    private View mRootView;
    /**
     * Receives the chosen route from the load button. It stays null until setCallBacks is called.
     */
    private IFDlgFragmentPreviewRoutes ifDlgFragmentPreviewRoutes;


    // bundle
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Read back in onCreateView when the view is recreated.
        bundle.putString("mRouteFolderPath", mRouteFolderPath);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(getContext());
        // Distances and heights are shown in metric units unless "setting.imperial.units" is
        // true. The default is metric.
        mbMetric =!preferences.getBoolean("setting.imperial.units",false);
    }

    @Override
    public void onDestroy() {
        // Keeps a non-empty filter text in the search history, so the drop-down can offer it
        // again.
        super.onDestroy();
        History_AutoCompleteTextView editFilter=mRootView.findViewById(R.id.routename_filter);
        if (editFilter.getText() != null){
            if (!TextUtils.isEmpty(editFilter.getText().toString())){
                editFilter.saveSearch(getContext());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null){
            // Restores the folder path stored by onSaveInstanceState.
            mRouteFolderPath =savedInstanceState.getString("mRouteFolderPath");
        }

        mRootView =inflater.inflate(R.layout.fragment_route_previews, container, false);

        // Previews always live in a "routes" folder under the app's internal files directory.
        mRouteFolderPath = getContext().getFilesDir().getPath()+ File.separator+"routes";
        mItemsDir=new File(mRouteFolderPath);

        mListItems=mRootView.findViewById(R.id.routes_list);

        LinearLayout ll_filter=mRootView.findViewById(R.id.ll_filter);
        final History_AutoCompleteTextView editFilter=mRootView.findViewById(R.id.routename_filter);
        final Button butInc =mRootView.findViewById(R.id.incfilter);
        final Button butDec =mRootView.findViewById(R.id.decfilter);
        final TextView txtFilter =mRootView.findViewById(R.id.txtfilter);
        // The filter bar starts hidden. The search button toggles it, and that also switches
        // nameFilter between null and the field's text.
        ll_filter.setVisibility(View.GONE);

        // Steps forward through the hits and wraps to the first one. Example: hits [2, 5, 9] with
        // mFilterHit$ at 2 becomes 3, wraps to 0, selects row 2 and shows "1/3". With no hits it
        // steps through all rows the same way.
        butInc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFilterHit$++;
                if (mFilterHits.size() > 0){
                    if (mFilterHit$ >= mFilterHits.size()){
                        mFilterHit$ =0;
                    }
                    mListItems.setSelection(mFilterHits.get(mFilterHit$));
                    txtFilter.setText(String.format("%s/%s", mFilterHit$ +1, mFilterHits.size()));
                    mL.i("setSelection " + mFilterHits.get(mFilterHit$));
                } else {
                    if (mFilterHit$ >= mPreviewItems.size()){
                        mFilterHit$ =0;
                    }
                    mListItems.setSelection(mFilterHit$);
                    txtFilter.setText(String.format("%s/%s", mFilterHit$ +1, mPreviewItems.size()));
                    mL.i("setSelection " + mFilterHit$);
                }
            }
        });

        // Steps backward and wraps to the last entry. Example: hits [2, 5, 9] with mFilterHit$ at
        // 0 becomes -1, wraps to 2, selects row 9 and shows "3/3". With no hits it wraps to the
        // last row of mPreviewItems.
        butDec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mFilterHit$--;
                if (mFilterHits.size() > 0){
                    if (mFilterHit$ < 0){
                        mFilterHit$ = mFilterHits.size() - 1;
                    }
                    mListItems.setSelection(mFilterHits.get(mFilterHit$));
                    txtFilter.setText(String.format("%s/%s", mFilterHit$ +1, mFilterHits.size()));
                    mL.i("setSelection " + mFilterHits.get(mFilterHit$));
                } else {
                    if (mFilterHit$ < 0){
                        mFilterHit$ = mPreviewItems.size() - 1;
                    }
                    mListItems.setSelection(mFilterHit$);
                    mL.i("setSelection " + mFilterHit$);
                    txtFilter.setText(String.format("%s/%s", mFilterHit$ +1, mPreviewItems.size()));
                }
            }
        });

        // Clears the stored history and closes its drop-down. Returning false leaves the long
        // click unconsumed, so the text field still gets its default long-press handling.
        editFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editFilter.clearSearch_history(getContext());
                editFilter.dismissDropDown();
                return false;
            }
        });

        editFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saves the typed text to the history whenever the field loses focus.
                if (!hasFocus){
                    editFilter.saveSearch(getContext());
                }
            }
        });

        editFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On each keystroke the rows are re-enabled or disabled, the hits are rebuilt and
                // the list jumps to the first hit. Example: typing "al" over [Alps, Bern, Valley]
                // gives hits [0, 2], selects row 0 and shows "1/2". With no hits, position 0 is
                // selected, the arrows hide and the counter reads "0/0".
                nameFilter =s.toString();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                int firstVisibleItem= getFirstVisibleItem(nameFilter);
                mL.i("" + nameFilter + " setSelection " + firstVisibleItem);
                mL.i("mFilterHits " + mFilterHits.size());
                mListItems.setSelection(firstVisibleItem);
                if (mFilterHits.size() ==0){
                    butInc.setVisibility(View.GONE);
                    butDec.setVisibility(View.GONE);
                    txtFilter.setVisibility(View.VISIBLE);
                    txtFilter.setText(String.format("%s/%s", 0, 0));
                } else {
                    butInc.setVisibility(View.VISIBLE);
                    butDec.setVisibility(View.VISIBLE);
                    txtFilter.setVisibility(View.VISIBLE);
                    txtFilter.setText(String.format("%s/%s", mFilterHit$ +1, mFilterHits.size()));
                }
            }
        });

        ImageButton butSearch=mRootView.findViewById(R.id.but_search);
        butSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mAdapter != null){
                    // Hiding the bar sets nameFilter to null so every row is shown enabled again.
                    // The typed text stays in the field unless it is the clear word.
                    if (ll_filter.getVisibility() == View.VISIBLE){
                        ll_filter.setVisibility(View.GONE);
                        String sSearch = editFilter.getText().toString();
                        if (sSearch.equalsIgnoreCase(CLEAR)) {
                            editFilter.clearSearch_history(getContext());
                            editFilter.setText("");
                        }
                        nameFilter = null;
                        mAdapter.notifyDataSetChanged();
                    } else {
                        ll_filter.setVisibility(View.VISIBLE);
                        // Showing the bar applies the field's current text as the filter at once.
                        // mFilterHits keeps its last contents until the text changes.
                        nameFilter = editFilter.getText().toString();
                        mAdapter.notifyDataSetChanged();
                    }
                }else {
                    // The adapter exists only after the background load has finished, so pressing
                    // search earlier only logs.
                    mL.I("adapter is not yet initialized");
                }
            }
        });

        mListItems.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While no filter text is typed, the counter follows the first visible row.
                // Example: row index 4 at the top of 20 rows shows "5/20".
                if (TextUtils.isEmpty(editFilter.getText())){
                    txtFilter.setText(String.format("%s/%s", firstVisibleItem+1, mPreviewItems.size()));
                    mFilterHit$ = firstVisibleItem;
                }
            }
        });

        final ImageButton butMore=mRootView.findViewById(R.id.but_more);
        butMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPopupMoreMenu(butMore);
            }
        });

        mL.i("mPreviewItems.size() "+ mPreviewItems.size());
        // The folder is scanned only when no adapter exists yet. Otherwise the fragment instance
        // survived and only the view was rebuilt, which is logged as an orientation change.
        if (mAdapter == null){
            listRouteItems();
        } else{
            mL.i("Orientation change");
        }

        return mRootView;
    }

    /**
     * Lists every position whose name contains the filter, ignoring case, then resets mFilterHit$
     * to 0 and returns the first hit, or 0 when none match. An empty filter matches every row. The
     * filter must be non-null, because toLowerCase is called on it.
     */
    private int getFirstVisibleItem(String filter){
        mFilterHits.clear();
        for (int i = 0; i< mPreviewItems.size(); i++){
            if (mPreviewItems.get(i).name.toLowerCase().contains(filter.toLowerCase())){
                mFilterHits.add(i);
            }
        }
        mFilterHit$ =0;
        int result=0;
        if (mFilterHits.size() >0){
            result= mFilterHits.get(mFilterHit$);
        }
        return result;
    }

    private void sendPreview(File file){
        // FileProvider.getUriForFile requires the authority to match a provider declared by the
        // app and the file to lie under one of its configured paths. If either fails, it throws
        // IllegalArgumentException.
        Uri fileUri= FileProvider.getUriForFile(getContext(), "map2d.file.provider",file);

        Intent shareIntent=new Intent(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("image/jpeg");
        // setFlags replaces any earlier flags before the persistable flag is added. The read grant
        // is what lets the receiving app open the content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(shareIntent);
    }

    // create route adapter
    // ---------------------------------------------------------------------------------------------
    private static class ViewHolder{
        private CheckableLinearLayout checkllRoutename;
        private TextView tvRouteName;
        private TextView tvRouteDist;
        private ImageView ivRoutePreview;
        private LineChartView lineChartView;
    }

    /**
     * One list row. image is whatever BitmapFactory returns, which is null if decoding fails.
     * textDist is a formatted distance, or the marker "0". lineChartdata is null when the route
     * has no usable elevation profile.
     */
    public static class PreviewItem {
        public final String name;
        public final Bitmap image;
        public final String textDist;
        private final LineChartData lineChartdata;
        public PreviewItem(String name, Bitmap image, String sDist, LineChartData lineChartdata ){
            this.name=name;
            this.image=image;
            this.textDist=sDist;
            this.lineChartdata=lineChartdata;
        }
    }

    private ArrayAdapter<PreviewItem> createAdapter(){
        mL.i("mPreviewItems "+mPreviewItems.size());
        // Passing mPreviewItems itself, not a copy, is what lets removals in the delete button
        // show after notifyDataSetChanged.
        return new ArrayAdapter<PreviewItem>(getContext(), R.layout.route_preview_item, mPreviewItems){

            // Rows are recycled, so every visual state is set again on each call. Otherwise a
            // reused row could keep the checked state, enabled state or visibility of the item it
            // showed before.
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null){
                    mL.i("" + position + " convertView = null");
                    LayoutInflater li =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView =li.inflate(R.layout.route_preview_item, parent, false);

                    holder=new ViewHolder();
                    holder.checkllRoutename=convertView.findViewById(R.id.checkll_routename);
                    holder.tvRouteName=convertView.findViewById(R.id.preview_routename);
                    holder.tvRouteDist=convertView.findViewById(R.id.preview_routedist);
                    holder.ivRoutePreview=convertView.findViewById(R.id.preview_routeimage);
                    holder.lineChartView=convertView.findViewById(R.id.elevation_chart);
                    convertView.setTag(holder);
                } else {
                    holder=(ViewHolder) convertView.getTag();
                }

                mL.i("" + position + " " + mPreviewItems.get(position).name);
                // "0" is the marker loadPreview sets for a missing or unparseable distance. The
                // distance view is cleared in that case.
                if (mPreviewItems.get(position).textDist.equalsIgnoreCase("0")){
                    holder.tvRouteName.setText(mPreviewItems.get(position).name);
                    holder.tvRouteDist.setText("");
                } else {
                    holder.tvRouteName.setText(mPreviewItems.get(position).name);
                    holder.tvRouteDist.setText(mPreviewItems.get(position).textDist);
                }
                holder.ivRoutePreview.setImageBitmap(mPreviewItems.get(position).image);
                holder.lineChartView.setLineChartData(mPreviewItems.get(position).lineChartdata);
                if (mPreviewItems.get(position).lineChartdata ==null){
                    holder.lineChartView.setVisibility(View.GONE);
                }
                // Each branch below sets the chart's visibility again, so the chart is shown only
                // on the checked row.
                if (nameFilter != null){
                    if (mPreviewItems.get(position).name.toLowerCase().contains(nameFilter.toLowerCase())){
                        holder.checkllRoutename.setEnabled(true);
                        holder.ivRoutePreview.setVisibility(View.VISIBLE);
                        if (position == mItemChecked[0]){
                            holder.checkllRoutename.setChecked(true);
                            holder.lineChartView.setVisibility(View.VISIBLE);
                        } else {
                            holder.checkllRoutename.setChecked(false);
                            holder.lineChartView.setVisibility(View.GONE);
                        }
                    } else {
                        // Filtered-out rows keep their place but are disabled. The item click
                        // listener ignores disabled rows, so they cannot be selected.
                        holder.checkllRoutename.setEnabled(false);
                        holder.ivRoutePreview.setVisibility(View.GONE);
                        holder.checkllRoutename.setChecked(false);
                        holder.lineChartView.setVisibility(View.GONE);
                    }
                }else{
                    // With no filter, the checked row alone is marked and shows its chart. All
                    // rows are enabled and show their image.
                    if (position == mItemChecked[0]){
                        holder.checkllRoutename.setChecked(true);
                        holder.lineChartView.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkllRoutename.setChecked(false);
                        holder.lineChartView.setVisibility(View.GONE);
                    }
                    holder.checkllRoutename.setEnabled(true);
                    holder.ivRoutePreview.setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };
    }

    /**
     * Returns null when the .jpg is missing or its EXIF cannot be read. The caller skips such
     * entries.
     */
    private PreviewItem loadPreview(String filename){
        String lFileName =String.format("%s%s%s%s", mItemsDir, File.separator, filename, ".jpg");
        File f=new File(lFileName);
        if (f.exists()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory
            // held for a folder of previews. It has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            int dist=0;
            ExifInterface exifInterface;
            try {
                exifInterface = new ExifInterface(f.getPath());
                String value = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
                if (value != null) {
                    try {
                        // The description holds a whole number of meters. Example: "12345" gives
                        // formatDist(12345.0), which returns "12.3 km" in metric. Text such as
                        // "12.5" fails to parse and falls back to the marker "0".
                        dist = Integer.parseInt(value);
                        value =formatDist(dist);
                    } catch (NumberFormatException e) {
                        mL.I("NumberFormatException " + value);
                        value=0+"";
                    }
                }else{
                    value=0+"";
                }
                // The chart opens the same file's EXIF again to read the KML. Its data may be
                // null, and getView handles that.
                return new PreviewItem(filename, bitmap, value, loadRouteChartData(filename));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // callbacks to dialog caller
    // ---------------------------------------------------------------------------------------------
    public interface IFDlgFragmentPreviewRoutes {
        void finishCaller();
        void loadRoute(String filename, String kmlString);
    }

    /**
     * Stores the receiver that the load button calls. Call it before the user can press load.
     */
    public void setCallBacks(IFDlgFragmentPreviewRoutes callbacks) {
        ifDlgFragmentPreviewRoutes = callbacks;
    }

    // fill the list view
    // ---------------------------------------------------------------------------------------------
    public void setRouteFolderName(String routeFolderPath) {
        // Stores the folder path, which onSaveInstanceState then writes out.
        mRouteFolderPath = routeFolderPath;
    }

    /**
     * Sorts by lower-cased name, so "bern" comes before "Zug". A plain compareTo would put every
     * upper-case initial first.
     */
    private void sortByName(){
        Collections.sort(mPreviewItems, new Comparator<PreviewItem>() {
            @Override
            public int compare(PreviewItem o1, PreviewItem o2) {
                return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
            }
        });
    }

    /**
     * Does nothing when the routes folder does not exist. In that case no adapter is created and
     * the list stays empty.
     */
    private void listRouteItems() {
        mL.i(""+ mItemsDir.getPath());
        if (mItemsDir.exists()) {
            final int prevOrientation = requireActivity().getRequestedOrientation();
            // Locks rotation while the scan runs, so the activity keeps its layout until loading
            // ends. The previous setting is restored afterwards unless it was already LOCKED.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
            final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
            final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
            ll_progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressText.setText(getString(R.string.initialization));
            // Loaded off the list's data, which the UI thread swaps in when loading is done.
            final ArrayList<PreviewItem> loaded = new ArrayList<>();
            new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
                @Override
                public void onPostExecute() {
                    ll_progressBar.setVisibility(View.GONE);
                    if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                        requireActivity().setRequestedOrientation(prevOrientation);
                    }
                    // Clearing first makes a reload after an import replace the rows instead of
                    // appending duplicates.
                    mPreviewItems.clear();
                    mPreviewItems.addAll(loaded);
                    sortByName();
                    // Each load builds a new adapter and binds the button and row listeners again.
                    setupUi();
                }
            }) {
                @Override
                public void doInBackground() {
                    super.doInBackground();
                    // listFiles returns null if the path is not a readable directory, which the
                    // check below handles.
                    File[] image_files = mItemsDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".jpg");
                        }
                    });
                    if (image_files != null) {
                        for (File f : image_files) {
                            // The name without the lower-case ".jpg" suffix is the key shared by
                            // PreviewItem.name, hmapKmlString and every later file lookup.
                            String sFileName = f.getName().replace(".jpg", "");

                            if (loadPreview(sFileName) != null) {
                                loaded.add(loadPreview(sFileName));
                            }
                            // read the kml string
                            ExifInterface exifInterface;
                            try {
                                exifInterface = new ExifInterface(f.getPath());
                                // The KML route is kept in the image's EXIF user comment. Images
                                // without one are listed, but the load button ignores them.
                                String value = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
                                if ((value != null) && (!value.isEmpty())) {
                                    hmapKmlString.put(sFileName, value);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Progress counts loaded previews against all .jpg files found.
                            // Example: 3 of 12 loaded gives 25. Files that fail to load keep the
                            // bar below 100.
                            progressBar.setProgress(loaded.size() * 100 / image_files.length);
                            mL.i("progress " + loaded.size() * 100 / image_files.length);
                        }
                    }
                }
            }.execute();
        }
    }

    private void setupUi(){
        // The adapter must exist before the buttons are wired, since delete and the row click call
        // notifyDataSetChanged on it.
        mAdapter = createAdapter();

        mListItems.setAdapter(mAdapter);

        final LinearLayout ll_actionButtons =mRootView.findViewById(R.id.ll_action_buttons);
        final LinearLayout ll_commonButtons =mRootView.findViewById(R.id.ll_common_buttons);

        ImageButton butLoadRoute= mRootView.findViewById(R.id.but_display);
        ImageButton butDel=mRootView.findViewById(R.id.but_remove);
        ImageButton butSend=mRootView.findViewById(R.id.but_send);

        butLoadRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no row is checked, so the button does nothing.
                if (mItemChecked[0] != -1) {
                    String lFileToLoadKey = mPreviewItems.get(mItemChecked[0]).name;
                    if (ifDlgFragmentPreviewRoutes != null) {
                        // load the kml data
                        String kmlString;
                        List<String> listRouteFiles = new ArrayList<>();
                        // The route is handed over only when its image had a KML comment.
                        kmlString = hmapKmlString.get(lFileToLoadKey);
                        if (kmlString != null) {
                            listRouteFiles.add(lFileToLoadKey);
                            ifDlgFragmentPreviewRoutes.loadRoute(listRouteFiles.get(0), hmapKmlString.get(lFileToLoadKey));
                        }
                    }
                }
            }
        });

        butDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed from the list first, and then its .jpg is deleted. The result
                // of the delete is only logged, so the row disappears even if the file stays.
                if (mItemChecked[0] != -1) {
                    PreviewItem previewItemToRemove = mPreviewItems.get(mItemChecked[0]);
                    String filename = previewItemToRemove.name;
                    File f = new File(mItemsDir, filename+".jpg");
                    mPreviewItems.remove(previewItemToRemove);
                    boolean deleted = f.delete();
                    mL.i(f.getPath() + " delete " + deleted);
                }
                // Selection is reset and the common buttons return even when nothing was checked.
                // The empty-list text shows once the last row is gone.
                mItemChecked[0] = -1;
                mAdapter.notifyDataSetChanged();
                ll_actionButtons.setVisibility(View.GONE);
                ll_commonButtons.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.tv_no_items).setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        butSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the checked preview image only if its file still exists.
                if (mItemChecked[0] != -1) {
                    PreviewItem previewItem= mPreviewItems.get(mItemChecked[0]);
                    File file = new File(mItemsDir, previewItem.name +".jpg");
                    if (file.exists()){
                        sendPreview(file);
                    }
                }
            }
        });

        // A tap toggles the tapped row. Because getView re-applies checked state from
        // mItemChecked, the redraw unchecks any other row. Example: row 3 is checked and row 5 is
        // tapped; mItemChecked becomes 5 and row 3 is drawn unchecked. Unchecking swaps the action
        // buttons back to the common ones.
        mListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                CheckableLinearLayout checkllRoutename = view.findViewById(R.id.checkll_routename);
                if (checkllRoutename.isEnabled()) {
                    checkllRoutename.setChecked(!checkllRoutename.isChecked());
                    if (checkllRoutename.isChecked()) {
                        mItemChecked[0] = position;
                        ll_actionButtons.setVisibility(View.VISIBLE);
                        ll_commonButtons.setVisibility(View.GONE);
                    } else {
                        mItemChecked[0] = -1;
                        ll_actionButtons.setVisibility(View.GONE);
                        ll_commonButtons.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        TextView tv_notItems=mRootView.findViewById(R.id.tv_no_items);
        // Shows the empty-list text when the folder yielded no previews.
        tv_notItems.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes meters and prints kilometers, or applies Const.KM_TO_MILES and prints miles. Precision
     * drops as the value grows: below 10000 two decimals ("2500" gives "2.50 km"), below 100000
     * one, else none ("150000" gives "150 km"). String.format uses the default locale, so the
     * decimal separator follows the device.
     */
    private String formatDist(double dist){
        String unit="km";
        if (!mbMetric) {
            dist = dist * Const.KM_TO_MILES;  // miles
            unit="mi";
        }
        String sDist; // distance
        if (dist < 10000) {
            sDist = String.format("%.2f %s", (dist / 1000), unit);
        } else if (dist < 100000) {
            sDist = String.format("%.1f %s", (dist / 1000), unit);
        } else {
            sDist = String.format("%.0f %s", (dist / 1000), unit);
        }
        return sDist;
    }

    // chart
    // ---------------------------------------------------------------------------------------------
    private LineChartData loadRouteChartData(String route){
        String lFileName =String.format("%s%s%s%s", mItemsDir, File.separator, route, ".jpg");
        File lRouteFile=new File(lFileName);
        List<LatLongH> listLlhCheckPoints=new ArrayList<>();
        try {
            ExifInterface exifInterface=new ExifInterface(lRouteFile.getPath());
            String sKml=exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
            if ((sKml != null) && (!sKml.isEmpty())) {
                // Utils.kmlString2Lllh may return null, which the check below treats as no points.
                listLlhCheckPoints = Utils.kmlString2Lllh(sKml);
            }
        } catch (IOException e) {
            mL.I(e.getMessage());
            e.printStackTrace();
        }
        LineChartData data=null;
        if ((listLlhCheckPoints != null) && (!listLlhCheckPoints.isEmpty())){
            data=generateChartData(listLlhCheckPoints);
        }
        return data;
    }

    /**
     * X is the running sum of Utils.getDistanceKm between consecutive points, in km or converted
     * to miles. Y is each point's height in meters or feet. Example (metric): points with heights
     * 100 and 150, 2.5 km apart, give (0, 100) and (2.5, 150). The list must be non-empty because
     * the first point is read unconditionally, and loadRouteChartData guarantees this.
     */
    private LineChartData generateChartData(List<LatLongH> listLlhCheckPoints){
        double dist=0;
        List<Line> lineList=new ArrayList<>();
        List<PointValue> valuesLine1=new ArrayList<>();

        double altitude;
        double maxAltitude;
        double distIncrement;
        if (!mbMetric) {
            altitude=listLlhCheckPoints.get(0).h * Const.M_TO_FT; // feet
        } else {
            altitude=listLlhCheckPoints.get(0).h;
        }
        PointValue pv=new PointValue(0,(float) altitude);
        pv.setLabel("");
        valuesLine1.add(pv);
        // The running maximum is kept as a truncated int. Only a maximum above zero yields a
        // chart, so routes whose heights never exceed zero get null and show no chart.
        maxAltitude=(int)listLlhCheckPoints.get(0).h;

        double distIncrementKm;
        for (int i=1;i<listLlhCheckPoints.size();i++){
            // Distance is accumulated in km first. The mile conversion is applied to the running
            // total for each point, not to each step.
            distIncrementKm=Utils.getDistanceKm(listLlhCheckPoints.get(i).getLatitude(),listLlhCheckPoints.get(i).getLongitude(),
                    listLlhCheckPoints.get(i-1).getLatitude(),listLlhCheckPoints.get(i-1).getLongitude());
            dist+=distIncrementKm;

            if (!mbMetric) {
                distIncrement=dist*Const.KM_TO_MILES;
                altitude=listLlhCheckPoints.get(i).h*Const.M_TO_FT;
            } else {
                distIncrement=dist;
                altitude=listLlhCheckPoints.get(i).h;
            }
            pv=new PointValue((float) distIncrement, (float) altitude);
            pv.setLabel("");
            valuesLine1.add(pv);
            if (maxAltitude < altitude){
                maxAltitude=(int)altitude;
            }
        }
        if (maxAltitude > 0){
            Line line1 = new Line(valuesLine1);
            line1.setColor(ChartUtils.COLORS[0]);
            line1.setStrokeWidth(2);
            line1.setCubic(false);
            line1.setFilled(false);
            line1.setPointRadius(1);
            line1.setHasLabels(true);
            line1.setHasLines(true);
            line1.setHasPoints(true);
            lineList.add(line1);

            LineChartData chartData=new LineChartData(lineList);

            Axis axisBottom = new Axis();
            Axis axisLeft = new Axis();

            String heightUnit="m";
            // Axis titles follow the same unit choice as the point values: m and km, or ft and mi.
            String positionUnit="km";
            if (!mbMetric) {
                heightUnit="ft";
                positionUnit="mi";
            }

            axisLeft.setHasLines(true);
            axisLeft.setName(getString(R.string.altitude)+ " "+heightUnit);
            axisBottom.setName(positionUnit);
            chartData.setAxisYLeft(axisLeft);
            chartData.setAxisXBottom(axisBottom);
            // fill the bottom area
            chartData.setBaseValue(Float.NEGATIVE_INFINITY);

            return chartData;
        }else {
            return null;
        }
    }

    // pdf create zip import
    // ---------------------------------------------------------------------------------------------
    private void showPopupMoreMenu(final View view) {
        mL.i("");
        // The menu holds the PDF, zip export, zip import and placemark toggle entries.
        PopupMenu popupMenuMore = new PopupMenu(getContext(), view, Gravity.END);
        popupMenuMore.inflate(R.menu.menu_pdf);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The check mark mirrors the stored preference, which defaults to true. Toggling only
        // writes the preference; nothing else in this fragment reads it.
        boolean bShowRoutePlacemarks = sharedPreferences.getBoolean("pref.show.route.placemarks", true);
        popupMenuMore.getMenu().findItem(R.id.menu_show_route_placemarks).setChecked(bShowRoutePlacemarks);
        popupMenuMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                int menuItem=item.getItemId();
                if (menuItem ==R.id.menu_create_pdf){
                    createRoutesOverviewPdf();
                } else if (menuItem ==R.id.menu_show_route_placemarks){
                    item.setChecked(!item.isChecked());
                    sharedPreferences.edit().putBoolean("pref.show.route.placemarks",item.isChecked()).apply();
                    // show/hide the routes placemarks
                } else if (menuItem ==R.id.menu_create_zip){
                    createZipBackGround();
                } else if (menuItem ==R.id.menu_import_zip){
                    askLaunchImportZip();
                }
                return false;
            }
        });
        popupMenuMore.show();
    }

    private void createRoutesOverviewPdf() {
        // The PDF is built from the same internal routes folder and the current mPreviewItems,
        // with the fragment's unit choice.
        String routePath = getContext().getFilesDir().getPath() + File.separator + "routes";

        final int prevOrientation = requireActivity().getRequestedOrientation();
        // Rotation stays locked until PdfUtil reports finished. That callback restores the
        // previous orientation and offers to share the file.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        PdfUtil.InfaPdfUtil ifPdfUtil = new PdfUtil.InfaPdfUtil() {
            @Override
            public void finished(final String filename) {
                mL.i( getString(R.string.route_pdf_ready));
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.route_pdf_ready);
                builder.setPositiveButton(getString(R.string.share_), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendPdf(filename);
                    }
                });
                builder.setNegativeButton(getString(R.string.uc_close), null);
                builder.show();
            }
        };

        PdfUtil mapPdf = new PdfUtil(routePath, mbMetric, ifPdfUtil, mPreviewItems);
        mapPdf.createPdf(getActivity());
    }

    /**
     * Shares the finished PDF through the same FileProvider authority as the previews. A missing
     * file is only logged.
     */
    private void sendPdf(String fileName){
        File file=new File(fileName);
        if (file.exists()){

            Uri fileUri= FileProvider.getUriForFile(getContext(), "map2d.file.provider", file);

            Intent shareIntent=new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            shareIntent.setType("application/pdf");
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivity(shareIntent);
        }else{
            mL.I(fileName+" not found");
        }
    }

    /**
     * The zip is built in doInBackground and handed to onPostExecute through the one-element
     * array. A null path there means nothing was exported and shows the "no files" toast.
     */
    private void createZipBackGround(){
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
        final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
        ll_progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressText.setText(getString(R.string.export_route_previews));
        final String[] zipFilePath = new String[1];
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                ll_progressBar.setVisibility(View.GONE);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                if (zipFilePath[0] != null) {
                    sendZipWithFeedback(zipFilePath[0]);
                }else{
                    Toast.makeText(getContext(), getString(R.string.no_files_to_export), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                zipFilePath[0] = createZip(progressBar);
            }
        }.execute();
    }

    /**
     * Writes every .jpg from the routes folder into one zip in the cache directory and returns its
     * path.
     */
    private String createZip(ProgressBar progressBar){
        String routePath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File routes=new File(routePath);
        File[] routeZipFiles = new File[]{};
        if (routes.exists()) {
            routeZipFiles = routes.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return  name.toLowerCase().endsWith(".jpg");
                }
            });
        }
        File fileZip=null;

        if ((routeZipFiles != null) && (routeZipFiles.length > 0)) {
            mL.i("" + routeZipFiles.length + " files will be compressed");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String datetime = sdf.format(new Date());
            // Name layout: the localized prefix, then "#" with the file count and "#", then a
            // yyyyMMdd_HHmmss timestamp. Example: 12 files give "<prefix>#12#<timestamp>".
            // importExternalZip splits a display name on "#" to recover that count for its
            // progress bar.
            String sZipFile = getContext().getString(R.string.route_previews_prefix_) + String.format(Locale.ENGLISH,"%s%s%s", "#", routeZipFiles.length, "#")+datetime;
            fileZip = new File(getContext().getCacheDir(), sZipFile + ".zip");
            try {
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileZip)));
                // no compression
                out.setLevel(0);
                byte[] data = new byte[ZIP_BUFFER_SIZE];
                for (int i = 0; i < routeZipFiles.length; i++) {
                    FileInputStream fi = new FileInputStream(routeZipFiles[i]);
                    BufferedInputStream bufInput = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);
                    ZipEntry entry = new ZipEntry(routeZipFiles[i].getName());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = bufInput.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                    bufInput.close();
                    mL.I(routeZipFiles[i].getName() + " Zipping done");
                    // show progress
                    progressBar.setProgress(i * 100 / routeZipFiles.length);
                }
                out.close();
                mL.i("Zipping done " + fileZip.getPath());
            } catch (IOException e) {
                mL.I(e.getMessage());
                e.printStackTrace();
                // A failed write removes the partial zip, and null is returned so the caller
                // reports that nothing was exported.
                fileZip.delete();
                fileZip = null;
            }
        }
        if (fileZip != null) {
            return fileZip.getPath();
        }
        // Null when the routes folder is missing or holds no .jpg file, or when writing the zip
        // failed. onPostExecute then shows the "no files" toast.
        return null;
    }

    /**
     * Opens a share chooser for the zip. When a target is picked, the chooser fires previewIntent.
     */
    private void sendZipWithFeedback(String fileName){
        File file=new File(fileName);
        if (file.exists()) {
            Uri fileUri = FileProvider.getUriForFile(getContext(), "map2d.file.provider", file);

            Intent shareIntent=new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("application/zip");
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // The broadcast carries the zip name and the preference key
            // "pref.last.export.routepreviews", which askLaunchImportZip reads back.
            Intent broadcastIntent = new Intent(getContext(), SendZipBroadcastReceiver.class);
            broadcastIntent.putExtra("export.zipfile.name", file.getName());
            broadcastIntent.putExtra("pref.last.export.key", "pref.last.export.routepreviews");
            // FLAG_MUTABLE lets the system fill the chosen component into this intent.
            // FLAG_UPDATE_CURRENT with the fixed request code 999 replaces the extras of any
            // earlier pending intent with that code.
            PendingIntent previewIntent = PendingIntent.getBroadcast(getContext(), 999, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.export_, file.getName()), previewIntent.getIntentSender()));
        }else{
            mL.I(fileName+" not found");
        }
    }

    /**
     * Takes a persistable grant for the picked document, reads its display name and starts
     * extraction. The expected count comes from the "#" layout that createZip writes.
     */
    private void importExternalZip(Intent resultData) throws FileNotFoundException {
        Uri lUri = Uri.parse(resultData.getDataString());
        DocumentFile documentFile= DocumentFile.fromSingleUri(getContext(), lUri);
        if (documentFile != null){
            ContentResolver contentResolver=getContext().getContentResolver();
            // Only the read and write grant bits from the result are kept, because
            // takePersistableUriPermission accepts only those.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            contentResolver.takePersistableUriPermission(lUri, takeFlags);
            Cursor cursor = contentResolver.query(lUri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            String displayName = cursor.getString(nameIndex);
            cursor.close();
            if (displayName == null) displayName = lUri.getPath();
            mL.i("uri "+lUri+" " + displayName);
            // Example: "prefix#12#timestamp.zip" splits into three parts, and "12" gives a count
            // of 12. Any other shape, or a non-digit middle part, leaves the count at 0.
            String[] splits=displayName.split("#");
            mL.i("splits.length "+splits.length);
            int files$=0;
            if (splits.length == 3){
                mL.i("splits[1] "+splits[1]);
                if (TextUtils.isDigitsOnly(splits[1])){
                    files$=Integer.parseInt(splits[1]);
                }
            }
            mL.i("files$ "+files$);
            unzipExternalZipBackGround(contentResolver.openInputStream(lUri), files$, displayName);
        }
    }

    /**
     * A count of 0 means the number of entries is unknown, so the bar spins indeterminately
     * instead of showing a percentage.
     */
    private void unzipExternalZipBackGround(final InputStream zipInput, final int files$, String displayName){
        final int prevOrientation = requireActivity().getRequestedOrientation();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        final View ll_progressBar = mRootView.findViewById(R.id.ll_progress);
        final ProgressBar progressBar = mRootView.findViewById(R.id.pb_init);
        final TextView progressText = mRootView.findViewById(R.id.tv1_progress);
        ll_progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(files$ == 0);
        progressText.setText(getString(R.string.import_route_previews,displayName));
        // Carries the number of extracted files from the background step to onPostExecute.
        final int[] newFiles$={0};
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override
            public void onPostExecute() {
                ll_progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                    requireActivity().setRequestedOrientation(prevOrientation);
                }
                // The list is reloaded only when something new arrived.
                if (newFiles$[0] > 0) {
                    mL.i("newFiles$ " + newFiles$[0]);
                    listRouteItems();
                    Toast.makeText(getContext(), getString(R.string.newroutes, newFiles$[0]), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.nonewroutes), Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public void doInBackground() {
                super.doInBackground();
                newFiles$[0] = unzipExternalZip(zipInput, progressBar, files$);
            }
        }.execute();
    }

    /**
     * Copies new zip entries into the routes folder and returns how many were written. If an entry
     * fails partway, its partial file is deleted, the exception ends the loop, and the count so
     * far is returned.
     */
    private int unzipExternalZip(InputStream zipInput, ProgressBar progressBar, int files$) {
        String routePath = getContext().getFilesDir().getPath() + File.separator + "routes";
        int newFiles$=0;
        mL.i("Starting unzip to " + routePath);
        // Try-with-resources closes the zip stream, and with it the content resolver's input
        // stream, on every exit.
        try (ZipInputStream zin = new ZipInputStream(zipInput)) {
            ZipEntry ze;
            ByteArrayOutputStream bout;
            int j = 0;
            int count;
            byte[] buffer = new byte[32 * 1024];
            // The trailing separator makes the prefix test reject sibling folders whose names
            // merely start with "routes".
            String routeDirCanonical = new File(routePath).getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {
                mL.i("Unzipping " + ze.getName().toLowerCase());
                File extractedFile = new File(routePath, ze.getName());
                // entries must stay inside the routes folder
                boolean insideRouteDir = extractedFile.getCanonicalPath().startsWith(routeDirCanonical);
                // An entry such as "../x.jpg" resolves outside the folder and is skipped. So is a
                // name that already exists: imports never overwrite a file.
                if (insideRouteDir && !(extractedFile.exists())) {
                    mL.i("uncompress file " + ze.getName());
                    FileOutputStream fout = new FileOutputStream(extractedFile);
                    try {
                        bout = new ByteArrayOutputStream();
                        // Each chunk read from the current entry is copied to the output file.
                        // read returns -1 at the end of the entry, not of the whole zip.
                        while ((count = zin.read(buffer)) != -1) {
                            bout.write(buffer, 0, count);
                            byte[] uncomp = bout.toByteArray();
                            fout.write(uncomp);
                            bout.reset();
                        }
                    } catch (IOException e) {
                        fout.close();
                        extractedFile.delete();
                        throw e;
                    }
                    fout.close();
                    newFiles$++;
                    // Skipped entries need no explicit close, because getNextEntry moves past the
                    // unread rest of the current entry.
                    zin.closeEntry();
                } else {
                    mL.i(ze.getName()+" skipped");
                }
                // j counts every entry, skipped or not. Example: an expected count of 12 gives 25
                // after the third entry.
                j++;
                // show progress
                if (files$ > 0) {
                    progressBar.setProgress(j * 100 / files$);
                    mL.i("progress "+progressBar.getProgress());
                }
            }
            zin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFiles$;
    }

    // import
    // ---------------------------------------------------------------------------------------------
    private void handleImportZipResult(ActivityResult activityResult){
        mL.i("");
        if (activityResult.getData() != null){
            importZip(activityResult.getData());
        }
    }

    /**
     * Only a document whose name ends in ".zip" (any case) is imported. Anything else shows a
     * toast instead.
     */
    public void importZip(Intent resultData) {
        Uri uri = resultData.getData();
        if (uri != null) {
            DocumentFile documentFile= DocumentFile.fromSingleUri(getContext(), uri);
            mL.i("documentFile: " + documentFile.getName());
            String name=documentFile.getName();
            if (name.toLowerCase().endsWith(".zip")){
                try {
                    importExternalZip(resultData);
                } catch (FileNotFoundException e) {
                    mL.I(e.getMessage());
                    e.printStackTrace();
                }
            } else {
                mL.I(name+" "+getString(R.string.no_zip_file));
                Toast.makeText(getContext(), getString(R.string.no_zip_file), Toast.LENGTH_LONG).show();
            }
        }else{
            mL.I("resultData.getData() = null");
        }
    }

    /**
     * If an earlier export was recorded, its stored value is shown first, and the picker opens
     * only when the user chooses import. Without a record, the picker opens at once.
     */
    private void askLaunchImportZip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String lastExportTime=prefs.getString("pref.last.export.routepreviews", null);
        if (lastExportTime != null){
            AlertDialog.Builder alertDialog=new AlertDialog.Builder(getContext());
            alertDialog.setTitle(getString(R.string.last_export));
            alertDialog.setMessage(lastExportTime);
            alertDialog.setPositiveButton(getString(R.string.import__), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    launchImportZip();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.uc_close),null);
            alertDialog.show();
        }else{
            launchImportZip();
        }
    }

    /**
     * The picker accepts any type. The ".zip" check is done afterwards in importZip.
     */
    private void launchImportZip() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportZipResultLauncher.launch(intent);
    }

    /**
     * Created as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment reaches the created state.
     */
    ActivityResultLauncher<Intent> mImportZipResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    handleImportZipResult(activityResult);
                }
            }
    );

}
