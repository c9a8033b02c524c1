/*
 * Lists the named route layers passed in as a map, one row per name, each tinted with that layer's
 * line colour. Tapping a name asks the callback to zoom to it, the row menu hands the layer to
 * showMore, and a long press removes the layers through MapHandler and reports whether other
 * routes remain. Header buttons remove all routes or load one, and every action closes the sheet
 * afterwards.
 */
package com.nornerex.vtm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nornerex.vtm.data.PathLayerNamed;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;

public class BotDlgVisibleRoutes extends BottomSheetDialog {
    private InfaVisibleRoutes infaVisibleRoutes;
    /**
     * Held by reference and keyed by route name; rows look layers up by name, so every listed name
     * must remain a key while the sheet is open.
     */
    private final HashMap<String, PathLayerNamed> mVisibleRoutes;

    public void setInfaVisibleRoutes(InfaVisibleRoutes infaVisibleRoutes) {
        this.infaVisibleRoutes = infaVisibleRoutes;
    }

    public BotDlgVisibleRoutes(@NonNull Context context, HashMap<String, PathLayerNamed> visibleRoutes) {
        super(context);
        this.mVisibleRoutes = visibleRoutes;
    }

    @SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_visible_routes);

        ListView lvListing = findViewById(R.id.routes_list);
        // Names are taken once; their order follows the HashMap's iteration order, which is not
        // sorted.
        final String[] routeNames = mVisibleRoutes.keySet().toArray(new String[0]);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.visible_route_list_item, R.id.visible_route_name, routeNames) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView inflates or recycles the row view, so the listeners below are
                // attached again on every call to tie them to this row's name.
                View view = super.getView(position, convertView, parent);
                TextView tvName = view.findViewById(R.id.visible_route_name);
                final String routeName = routeNames[position];
                tvName.setText(routeName);

                // Each row carries the same colour as its layer's line.
                int iColor = mVisibleRoutes.get(routeName).getLineColor();
                view.setBackgroundColor(iColor);

                view.findViewById(R.id.visible_route_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes this row's layer to showMore with a position of 0, whatever the
                        // row index.
                        if (infaVisibleRoutes != null)
                            infaVisibleRoutes.showMore(mVisibleRoutes.get(routeName), 0);
                        dismiss();
                    }
                });

                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PathLayerNamed pln = mVisibleRoutes.get(routeName);
                        if (infaVisibleRoutes != null)
                            infaVisibleRoutes.zoomToPln(pln);
                        dismiss();
                    }
                });
                tvName.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The layers are removed here before the callback runs, and the markers
                        // are reset for this route's layer.
                        MapHandler.getInstance().removePathLayers(routeName);
                        MapHandler.getInstance().resetStartEndMarkers(mVisibleRoutes.get(routeName));

                        // routeNames.length still counts the removed route, so more than one means
                        // at least one other remains: with names A and B, removing A reports true.
                        if (infaVisibleRoutes != null)
                            infaVisibleRoutes.routeRemoved(routeName, routeNames.length > 1);
                        dismiss();
                        return false;
                    }
                });
                return view;
            }
        };
        lvListing.setAdapter(arrayAdapter);

        final ImageButton removeLayers = findViewById(R.id.but_remove_layers);
        removeLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaVisibleRoutes != null)
                    infaVisibleRoutes.removeAllRoutes();
                dismiss();
            }
        });

        ImageButton loadRoute = findViewById(R.id.but_load_route);
        loadRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaVisibleRoutes != null)
                    infaVisibleRoutes.loadRoute();
                dismiss();
            }
        });

        // With no routes the remove-all button is hidden, leaving only load.
        if (routeNames.length == 0)
            removeLayers.setVisibility(View.GONE);
    }

    public interface InfaVisibleRoutes {
        void zoomToPln(PathLayerNamed pln);

        void routeRemoved(String routeName, boolean otherRoutesLeft);

        void removeAllRoutes();

        void loadRoute();

        void showMore(PathLayerNamed pathLayerNamed, int pos);
    }
}
