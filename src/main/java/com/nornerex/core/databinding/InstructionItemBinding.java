/*
 * Binds the instruction_item layout, three TextViews under a LinearLayout root, to typed fields.
 * inflate inflates the layout and passes the root to bind. bind looks the three up by id in order,
 * throws naming the first id not found, and otherwise builds the binding.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class InstructionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView instructionDist;

  @NonNull
  public final TextView instructionLength;

  @NonNull
  public final TextView instructionText;

  private InstructionItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView instructionDist, @NonNull TextView instructionLength,
      @NonNull TextView instructionText) {
    this.rootView = rootView;
    this.instructionDist = instructionDist;
    this.instructionLength = instructionLength;
    this.instructionText = instructionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params are not built for any container and the
   * view is left unattached.
   */
  @NonNull
  public static InstructionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InstructionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the inflated LinearLayout, which bind casts,
    // rather than the parent.
    View root = inflater.inflate(R.layout.instruction_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InstructionItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.instruction_dist;
      TextView instructionDist = rootView.findViewById(id);
      if (instructionDist == null) {
        break missingId;
      }

      id = R.id.instruction_length;
      TextView instructionLength = rootView.findViewById(id);
      if (instructionLength == null) {
        break missingId;
      }

      id = R.id.instruction_text;
      TextView instructionText = rootView.findViewById(id);
      if (instructionText == null) {
        break missingId;
      }

      // The LinearLayout cast happens only here, after all three lookups. Example: if
      // instruction_length is missing, id holds R.id.instruction_length at the break and this line
      // is never reached.
      return new InstructionItemBinding((LinearLayout) rootView, instructionDist, instructionLength,
          instructionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
