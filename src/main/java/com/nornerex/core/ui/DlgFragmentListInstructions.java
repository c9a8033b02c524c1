/*
 * Shows a full-screen dialog listing route instructions passed as JSON strings in the fragment
 * arguments, highlighting the one given as nearest and scrolling to it. onCreate reads the list,
 * the nearest index and the imperial-units preference, and onCreateView inflates the layout, then
 * calls setInstructionList to attach the adapter and click listener. Each row is parsed from its
 * JSON string into an AlminavInstruction when drawn, showing icon, text with name, length and
 * distance in metric or imperial units. Tapping a row hands its JSON string and index to the
 * registered InfaInstruction and closes the dialog.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.utils.Utils;
import com.graphhopper.util.Instruction;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment showing the list of route instructions.
 * The list is shown within a UI list
 */

public class DlgFragmentListInstructions extends DialogFragment {

    MyLog myLog;
    /**
     * True unless the imperial-units setting is on; passed to both distance formatters.
     */
    private boolean gbMetric;
    private ListView mListView;

    /**
     * Receiver of tapped rows; while it is null, taps do nothing and the dialog stays open.
     */
    private InfaInstruction infaInstruction;
    public void setInfaInstruction(InfaInstruction infaInstruction) {
        this.infaInstruction = infaInstruction;
    }

    /**
     * One JSON string per row; the adapter parses entries from here by position.
     */
    private ArrayList<String> mInstructionList;

    /**
     * Row that is highlighted and scrolled to; 0 when the argument is absent.
     */
    private int mNearestInstruction = 0;

    // constructor
    public DlgFragmentListInstructions() {
        myLog = new MyLog(false);
    }

    /**
     * Needs mListView from onCreateView and mInstructionList from onCreate, so it may only run
     * after both.
     */
    public void setInstructionList() {

        myLog.i("nearestInstruction$ " + mNearestInstruction);
        myLog.i("mInstructionList.size() " + mInstructionList.size());
        InstructionsAdapter instructionsAdapter = new InstructionsAdapter(getContext(), mInstructionList);
        mListView.setAdapter(instructionsAdapter);

        mListView.setSelection(mNearestInstruction);

        // add listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                myLog.i("onItemClick " + position);

                // call to instruction
                if(infaInstruction != null) {

                    // Passes the unparsed JSON string together with its row index.
                    infaInstruction.setPosition(mInstructionList.get(position), position);

                    dismiss();

                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // reading from bundle
        Bundle bundle = this.getArguments();
        // The caller must supply these keys through setArguments; getInt yields 0 if the index key
        // is missing.
        mNearestInstruction = bundle.getInt("arg.nearest.instruction");
        mInstructionList = bundle.getStringArrayList("arg.instruction.list");
        myLog.i("mNearestInstruction$ " + mNearestInstruction);
        final SharedPreferences tempPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference stores the imperial flag, so metric is its negation and an absent
        // preference means metric.
        gbMetric = !tempPreferences.getBoolean("setting.imperial.units", false); // default == metric

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myLog.i("mInstructionList.size() " + mInstructionList.size());
        View view = inflater.inflate(R.layout.frag_instructions, container, false);

        mListView = view.findViewById(R.id.instructions_list);
        TextView title = view.findViewById(R.id.instruction_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Runs after mListView is assigned above, which setInstructionList depends on.
        setInstructionList();

        return view;
    }


    //////////////////////////////////////////////////////////////////

    class InstructionsAdapter extends ArrayAdapter<Instruction> {

        /**
         * The super constructor receives no items, so this count, taken from the JSON list, tells
         * the ListView how many rows exist, and getView reads mInstructionList directly by
         * position.
         */
        int mCount = 0;

        public InstructionsAdapter(Context context, ArrayList<String> instructions) {
            super(context, R.layout.instruction_item);
            myLog.i("instructions.size() " + instructions.size());
            mCount = instructions.size();
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // initialize LayoutInflater
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a new row from instruction_item.
            View v = inflater.inflate(R.layout.instruction_item, parent, false);

            AlminavInstruction instruction = null;
            try {
                // On malformed JSON the stack trace is printed and instruction stays null, leading
                // to the error row below.
                JSONObject jsonObject = new JSONObject(mInstructionList.get(position));
                instruction = new AlminavInstruction(getContext(), jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(instruction != null) {
                Drawable icon = instruction.getIcon();
                String iconText = instruction.getText();

                TextView iconTextV = v.findViewById(R.id.instruction_text);
                TextView length = v.findViewById(R.id.instruction_length);
                TextView distance = v.findViewById(R.id.instruction_dist);

                // Shown as "<instruction text> <street name>" separated by one space, formatted
                // with Locale.ENGLISH.
                iconTextV.setText(String.format(Locale.ENGLISH, "%s %s", iconText, instruction.getName()));
                // Put the image on the TextView
                iconTextV.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                double lengthDouble = instruction.getLengthM();
                double distanceDouble = instruction.getDistanceM();

                // Length goes through formatDistM and distance through formatDist, both honouring
                // the unit setting.
                length.setText(Utils.formatDistM(lengthDouble, gbMetric));
                distance.setText(Utils.formatDist(distanceDouble, gbMetric));

                // highlight the nearest instruction
                if(position == mNearestInstruction) {
                    v.setBackgroundColor(Color.YELLOW);
                }else {
                    v.setBackgroundColor(Color.WHITE);
                }

            }else {
                // Fallback row shows only the generic error string.
                TextView iconTextV = v.findViewById(R.id.instruction_text);
                iconTextV.setText(R.string.error_error);
            }
            return v;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Call back
    public interface InfaInstruction {
        /**
         * Receives the tapped row's raw JSON string and its index in the list.
         */
        void setPosition(String instruction, int position);
    }

}
