/*
 * Wraps the activity_destekol layout: inflate loads it and passes the root to bind, which finds
 * eight child views by ID, and the private constructor stores them with the ScrollView root in
 * public final fields. A caller inflates or binds once, shows getRoot(), and then reaches each
 * child through its field instead of searching the tree again. A layout that lacks any of the
 * eight IDs fails inside bind, not at a later use.
 */
package tr.lanritia.teslamirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tr.lanritia.teslamirror.R;

public final class ActivityDestekolBinding implements ViewBinding {
  /**
   * Returned by getRoot(). Because bind casts the view it is given to ScrollView, the layout's top
   * element must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout basamakKutu;

  @NonNull
  public final Button btnGeriYukle;

  /**
   * Declared as a TextView, unlike btnGeriYukle and btnWeb, so only TextView members can be
   * reached through this field.
   */
  @NonNull
  public final TextView btnKapat;

  @NonNull
  public final Button btnWeb;

  @NonNull
  public final TextView durum;

  @NonNull
  public final TextView tesekkurBaslik;

  @NonNull
  public final LinearLayout tesekkurKutu;

  @NonNull
  public final TextView tesekkurYazi;

  private ActivityDestekolBinding(@NonNull ScrollView rootView, @NonNull LinearLayout basamakKutu,
      @NonNull Button btnGeriYukle, @NonNull TextView btnKapat, @NonNull Button btnWeb,
      @NonNull TextView durum, @NonNull TextView tesekkurBaslik, @NonNull LinearLayout tesekkurKutu,
      @NonNull TextView tesekkurYazi) {
    this.rootView = rootView;
    this.basamakKutu = basamakKutu;
    this.btnGeriYukle = btnGeriYukle;
    this.btnKapat = btnKapat;
    this.btnWeb = btnWeb;
    this.durum = durum;
    this.tesekkurBaslik = tesekkurBaslik;
    this.tesekkurKutu = tesekkurKutu;
    this.tesekkurYazi = tesekkurYazi;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDestekolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attach set to false lets the inflater build layout params from parent
   * while leaving attachment to the addView step. When attachToParent is true, parent must not be
   * null, because addView is called on it.
   */
  @NonNull
  public static ActivityDestekolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_destekol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDestekolBinding bind(@NonNull View rootView) {
    // id is set before every lookup, so after a break it still holds the ID whose view came back
    // null.
    int id;
    missingId: {
      id = R.id.basamakKutu;
      LinearLayout basamakKutu = ViewBindings.findChildViewById(rootView, id);
      if (basamakKutu == null) {
        break missingId;
      }

      id = R.id.btnGeriYukle;
      Button btnGeriYukle = ViewBindings.findChildViewById(rootView, id);
      if (btnGeriYukle == null) {
        break missingId;
      }

      id = R.id.btnKapat;
      TextView btnKapat = ViewBindings.findChildViewById(rootView, id);
      if (btnKapat == null) {
        break missingId;
      }

      id = R.id.btnWeb;
      Button btnWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnWeb == null) {
        break missingId;
      }

      id = R.id.durum;
      TextView durum = ViewBindings.findChildViewById(rootView, id);
      if (durum == null) {
        break missingId;
      }

      id = R.id.tesekkurBaslik;
      TextView tesekkurBaslik = ViewBindings.findChildViewById(rootView, id);
      if (tesekkurBaslik == null) {
        break missingId;
      }

      id = R.id.tesekkurKutu;
      LinearLayout tesekkurKutu = ViewBindings.findChildViewById(rootView, id);
      if (tesekkurKutu == null) {
        break missingId;
      }

      id = R.id.tesekkurYazi;
      TextView tesekkurYazi = ViewBindings.findChildViewById(rootView, id);
      if (tesekkurYazi == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned a view. A root that is not a ScrollView
      // throws ClassCastException here.
      return new ActivityDestekolBinding((ScrollView) rootView, basamakKutu, btnGeriYukle,
          btnKapat, btnWeb, durum, tesekkurBaslik, tesekkurKutu, tesekkurYazi);
    }
    // Checks run in alphabetical field order and stop at the first null. If btnWeb and durum are
    // both absent, only btnWeb is named, in the package:id/name form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
