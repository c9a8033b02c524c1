/*
 * Binds the dialog_save_route layout: an EditText for the route name, a RadioGroup with rb_gpx and
 * rb_kml, a create_preview button, a positive ImageButton and a but_exit TextView. inflate builds
 * the tree and hands it to bind. bind finds all seven ids in order and returns the holder only
 * when each is present, otherwise throwing with the first absent id.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class DialogSaveRouteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed TextView, so any TextView subclass with id but_exit satisfies bind.
   */
  @NonNull
  public final TextView butExit;

  @NonNull
  public final Button createPreview;

  @NonNull
  public final ImageButton positiveButton;

  /**
   * rbGpx and rbKml are found by their own ids; bind does not check that they are children of
   * rgFileformat.
   */
  @NonNull
  public final RadioButton rbGpx;

  @NonNull
  public final RadioButton rbKml;

  @NonNull
  public final RadioGroup rgFileformat;

  /**
   * Typed EditText, so the view with id tv_routename must be an EditText or subclass.
   */
  @NonNull
  public final EditText tvRoutename;

  private DialogSaveRouteBinding(@NonNull LinearLayout rootView, @NonNull TextView butExit,
      @NonNull Button createPreview, @NonNull ImageButton positiveButton,
      @NonNull RadioButton rbGpx, @NonNull RadioButton rbKml, @NonNull RadioGroup rgFileformat,
      @NonNull EditText tvRoutename) {
    this.rootView = rootView;
    this.butExit = butExit;
    this.createPreview = createPreview;
    this.positiveButton = positiveButton;
    this.rbGpx = rbGpx;
    this.rbKml = rbKml;
    this.rgFileformat = rgFileformat;
    this.tvRoutename = tvRoutename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSaveRouteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so getRoot() must then be added to a container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSaveRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflate call returns the new root rather than parent; the
    // manual addView then attaches it.
    View root = inflater.inflate(R.layout.dialog_save_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSaveRouteBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      id = R.id.but_exit;
      TextView butExit = rootView.findViewById(id);
      if (butExit == null) {
        break missingId;
      }

      id = R.id.create_preview;
      Button createPreview = rootView.findViewById(id);
      if (createPreview == null) {
        break missingId;
      }

      id = R.id.positive_button;
      ImageButton positiveButton = rootView.findViewById(id);
      if (positiveButton == null) {
        break missingId;
      }

      // If rb_gpx is absent, rb_kml and the later ids are never checked, and the message names
      // rb_gpx.
      id = R.id.rb_gpx;
      RadioButton rbGpx = rootView.findViewById(id);
      if (rbGpx == null) {
        break missingId;
      }

      id = R.id.rb_kml;
      RadioButton rbKml = rootView.findViewById(id);
      if (rbKml == null) {
        break missingId;
      }

      id = R.id.rg_fileformat;
      RadioGroup rgFileformat = rootView.findViewById(id);
      if (rgFileformat == null) {
        break missingId;
      }

      id = R.id.tv_routename;
      EditText tvRoutename = rootView.findViewById(id);
      if (tvRoutename == null) {
        break missingId;
      }

      // Casting rootView fails with ClassCastException if the layout root is not a LinearLayout.
      return new DialogSaveRouteBinding((LinearLayout) rootView, butExit, createPreview,
          positiveButton, rbGpx, rbKml, rgFileformat, tvRoutename);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
