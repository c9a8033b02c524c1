/*
 * Wraps the list_countries layout: inflate builds the view tree and hands its root to bind, which
 * finds a button, a text view and a list view by id and keeps them in public fields beside the
 * LinearLayout root. Callers either inflate fresh views or bind a tree that is already inflated.
 * In both cases every field is non-null once a binding exists, because bind throws instead of
 * returning a partial one.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class ListCountriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button butDownload;

  @NonNull
  public final TextView countriesTitle;

  @NonNull
  public final ListView listCountries;

  /**
   * Private, so bind is the only way to create an instance, and its null checks always run first.
   */
  private ListCountriesBinding(@NonNull LinearLayout rootView, @NonNull Button butDownload,
      @NonNull TextView countriesTitle, @NonNull ListView listCountries) {
    this.rootView = rootView;
    this.butDownload = butDownload;
    this.countriesTitle = countriesTitle;
    this.listCountries = listCountries;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListCountriesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container, and attachToParent must be
    // false here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListCountriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because with attachment it would return the parent
    // rather than the layout root. The parent only supplies layout params, and addView below does
    // the attaching; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.list_countries, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListCountriesBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      id = R.id.but_download;
      Button butDownload = rootView.findViewById(id);
      if (butDownload == null) {
        break missingId;
      }

      id = R.id.countries_title;
      TextView countriesTitle = rootView.findViewById(id);
      if (countriesTitle == null) {
        break missingId;
      }

      id = R.id.list_countries;
      ListView listCountries = rootView.findViewById(id);
      if (listCountries == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast throws ClassCastException.
      return new ListCountriesBinding((LinearLayout) rootView, butDownload, countriesTitle,
          listCountries);
    }
    // id still holds the lookup that failed: with the button found but countries_title absent, the
    // message names countries_title, in the package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
