/*
 * Binds the activity_kurulum layout: inflate loads it and passes the root to bind, which finds
 * twenty-nine child views by ID and hands them, with the FrameLayout root, to the private
 * constructor that fills the public final fields. Besides framework widgets, the fields hold two
 * RadarGorunumu views and one AnlatimGorunumu, typed with those classes so callers can use their
 * own methods without casting. Instances come only from bind, so every field is non-null once an
 * instance exists. The layout must supply every listed ID with a matching view class.
 */
package tr.lanritia.teslamirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tr.lanritia.teslamirror.R;
import tr.lanritia.teslamirror.gorsel.AnlatimGorunumu;
import tr.lanritia.teslamirror.gorsel.RadarGorunumu;

public final class ActivityKurulumBinding implements ViewBinding {
  /**
   * The layout's outer view, under which bind searches for every child. getRoot returns it for the
   * caller to display.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView adimBaslik;

  @NonNull
  public final TextView adimEtiket;

  @NonNull
  public final ScrollView adimKutu;

  @NonNull
  public final TextView adimNeden;

  @NonNull
  public final TextView adimNo;

  /**
   * Custom view class from the gorsel package. The typed assignment in bind casts whatever view
   * carries R.id.anlatim to AnlatimGorunumu, so the layout must declare that class for this ID.
   */
  @NonNull
  public final AnlatimGorunumu anlatim;

  @NonNull
  public final TextView bittiAlt;

  @NonNull
  public final TextView bittiBaslik;

  @NonNull
  public final LinearLayout bittiKutu;

  @NonNull
  public final RadarGorunumu bittiRadar;

  /**
   * btnAtla, btnCik and btnYardim are declared as TextView, while btnBirincil, btnIkincil and
   * btnSesliAnlat are Button. Code that treats all six alike must stick to TextView members, which
   * Button inherits.
   */
  @NonNull
  public final TextView btnAtla;

  @NonNull
  public final Button btnBirincil;

  @NonNull
  public final TextView btnCik;

  @NonNull
  public final Button btnIkincil;

  @NonNull
  public final Button btnSesliAnlat;

  @NonNull
  public final TextView btnYardim;

  @NonNull
  public final TextView durumSatiri;

  @NonNull
  public final FrameLayout icerik;

  @NonNull
  public final TextView karsilamaAlt;

  @NonNull
  public final TextView karsilamaBaslik;

  @NonNull
  public final LinearLayout karsilamaKutu;

  @NonNull
  public final RadarGorunumu karsilamaRadar;

  @NonNull
  public final LinearLayout nasilKutu;

  @NonNull
  public final LinearLayout noktalar;

  @NonNull
  public final LinearLayout sorunKutu;

  @NonNull
  public final LinearLayout ustSerit;

  @NonNull
  public final VideoView video;

  @NonNull
  public final TextView videoEtiket;

  @NonNull
  public final FrameLayout videoKutu;

  /**
   * Private, so instances come only from bind after all twenty-nine lookups succeed. Arguments
   * follow the alphabetical field order, and swapping two of the same type, such as two TextViews,
   * would still compile but wire the fields to the wrong views.
   */
  private ActivityKurulumBinding(@NonNull FrameLayout rootView, @NonNull TextView adimBaslik,
      @NonNull TextView adimEtiket, @NonNull ScrollView adimKutu, @NonNull TextView adimNeden,
      @NonNull TextView adimNo, @NonNull AnlatimGorunumu anlatim, @NonNull TextView bittiAlt,
      @NonNull TextView bittiBaslik, @NonNull LinearLayout bittiKutu,
      @NonNull RadarGorunumu bittiRadar, @NonNull TextView btnAtla, @NonNull Button btnBirincil,
      @NonNull TextView btnCik, @NonNull Button btnIkincil, @NonNull Button btnSesliAnlat,
      @NonNull TextView btnYardim, @NonNull TextView durumSatiri, @NonNull FrameLayout icerik,
      @NonNull TextView karsilamaAlt, @NonNull TextView karsilamaBaslik,
      @NonNull LinearLayout karsilamaKutu, @NonNull RadarGorunumu karsilamaRadar,
      @NonNull LinearLayout nasilKutu, @NonNull LinearLayout noktalar,
      @NonNull LinearLayout sorunKutu, @NonNull LinearLayout ustSerit, @NonNull VideoView video,
      @NonNull TextView videoEtiket, @NonNull FrameLayout videoKutu) {
    this.rootView = rootView;
    this.adimBaslik = adimBaslik;
    this.adimEtiket = adimEtiket;
    this.adimKutu = adimKutu;
    this.adimNeden = adimNeden;
    this.adimNo = adimNo;
    this.anlatim = anlatim;
    this.bittiAlt = bittiAlt;
    this.bittiBaslik = bittiBaslik;
    this.bittiKutu = bittiKutu;
    this.bittiRadar = bittiRadar;
    this.btnAtla = btnAtla;
    this.btnBirincil = btnBirincil;
    this.btnCik = btnCik;
    this.btnIkincil = btnIkincil;
    this.btnSesliAnlat = btnSesliAnlat;
    this.btnYardim = btnYardim;
    this.durumSatiri = durumSatiri;
    this.icerik = icerik;
    this.karsilamaAlt = karsilamaAlt;
    this.karsilamaBaslik = karsilamaBaslik;
    this.karsilamaKutu = karsilamaKutu;
    this.karsilamaRadar = karsilamaRadar;
    this.nasilKutu = nasilKutu;
    this.noktalar = noktalar;
    this.sorunKutu = sorunKutu;
    this.ustSerit = ustSerit;
    this.video = video;
    this.videoEtiket = videoEtiket;
    this.videoKutu = videoKutu;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent-derived layout params and stays unattached until the
   * caller installs it.
   */
  @NonNull
  public static ActivityKurulumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKurulumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_kurulum, parent, false);
    // Attaching here rather than through the inflater keeps the returned View as the layout root.
    // With attach set to true, the inflater would return parent instead, and bind would search
    // from the wrong view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKurulumBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. A break leaves it on the ID whose view was missing.
    int id;
    // Labeled block: any break skips the return and falls through to the exception code, so a
    // successful bind never reaches that code.
    missingId: {
      id = R.id.adimBaslik;
      TextView adimBaslik = ViewBindings.findChildViewById(rootView, id);
      if (adimBaslik == null) {
        break missingId;
      }

      id = R.id.adimEtiket;
      TextView adimEtiket = ViewBindings.findChildViewById(rootView, id);
      if (adimEtiket == null) {
        break missingId;
      }

      id = R.id.adimKutu;
      ScrollView adimKutu = ViewBindings.findChildViewById(rootView, id);
      if (adimKutu == null) {
        break missingId;
      }

      id = R.id.adimNeden;
      TextView adimNeden = ViewBindings.findChildViewById(rootView, id);
      if (adimNeden == null) {
        break missingId;
      }

      id = R.id.adimNo;
      TextView adimNo = ViewBindings.findChildViewById(rootView, id);
      if (adimNo == null) {
        break missingId;
      }

      id = R.id.anlatim;
      AnlatimGorunumu anlatim = ViewBindings.findChildViewById(rootView, id);
      if (anlatim == null) {
        break missingId;
      }

      id = R.id.bittiAlt;
      TextView bittiAlt = ViewBindings.findChildViewById(rootView, id);
      if (bittiAlt == null) {
        break missingId;
      }

      id = R.id.bittiBaslik;
      TextView bittiBaslik = ViewBindings.findChildViewById(rootView, id);
      if (bittiBaslik == null) {
        break missingId;
      }

      id = R.id.bittiKutu;
      LinearLayout bittiKutu = ViewBindings.findChildViewById(rootView, id);
      if (bittiKutu == null) {
        break missingId;
      }

      id = R.id.bittiRadar;
      RadarGorunumu bittiRadar = ViewBindings.findChildViewById(rootView, id);
      if (bittiRadar == null) {
        break missingId;
      }

      id = R.id.btnAtla;
      TextView btnAtla = ViewBindings.findChildViewById(rootView, id);
      if (btnAtla == null) {
        break missingId;
      }

      id = R.id.btnBirincil;
      Button btnBirincil = ViewBindings.findChildViewById(rootView, id);
      if (btnBirincil == null) {
        break missingId;
      }

      id = R.id.btnCik;
      TextView btnCik = ViewBindings.findChildViewById(rootView, id);
      if (btnCik == null) {
        break missingId;
      }

      id = R.id.btnIkincil;
      Button btnIkincil = ViewBindings.findChildViewById(rootView, id);
      if (btnIkincil == null) {
        break missingId;
      }

      id = R.id.btnSesliAnlat;
      Button btnSesliAnlat = ViewBindings.findChildViewById(rootView, id);
      if (btnSesliAnlat == null) {
        break missingId;
      }

      id = R.id.btnYardim;
      TextView btnYardim = ViewBindings.findChildViewById(rootView, id);
      if (btnYardim == null) {
        break missingId;
      }

      id = R.id.durumSatiri;
      TextView durumSatiri = ViewBindings.findChildViewById(rootView, id);
      if (durumSatiri == null) {
        break missingId;
      }

      id = R.id.icerik;
      FrameLayout icerik = ViewBindings.findChildViewById(rootView, id);
      if (icerik == null) {
        break missingId;
      }

      id = R.id.karsilamaAlt;
      TextView karsilamaAlt = ViewBindings.findChildViewById(rootView, id);
      if (karsilamaAlt == null) {
        break missingId;
      }

      id = R.id.karsilamaBaslik;
      TextView karsilamaBaslik = ViewBindings.findChildViewById(rootView, id);
      if (karsilamaBaslik == null) {
        break missingId;
      }

      id = R.id.karsilamaKutu;
      LinearLayout karsilamaKutu = ViewBindings.findChildViewById(rootView, id);
      if (karsilamaKutu == null) {
        break missingId;
      }

      id = R.id.karsilamaRadar;
      RadarGorunumu karsilamaRadar = ViewBindings.findChildViewById(rootView, id);
      if (karsilamaRadar == null) {
        break missingId;
      }

      id = R.id.nasilKutu;
      LinearLayout nasilKutu = ViewBindings.findChildViewById(rootView, id);
      if (nasilKutu == null) {
        break missingId;
      }

      id = R.id.noktalar;
      LinearLayout noktalar = ViewBindings.findChildViewById(rootView, id);
      if (noktalar == null) {
        break missingId;
      }

      id = R.id.sorunKutu;
      LinearLayout sorunKutu = ViewBindings.findChildViewById(rootView, id);
      if (sorunKutu == null) {
        break missingId;
      }

      id = R.id.ustSerit;
      LinearLayout ustSerit = ViewBindings.findChildViewById(rootView, id);
      if (ustSerit == null) {
        break missingId;
      }

      id = R.id.video;
      // As with every lookup here, a view carrying R.id.video that is not a VideoView throws
      // ClassCastException at this assignment instead of yielding null.
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.videoEtiket;
      TextView videoEtiket = ViewBindings.findChildViewById(rootView, id);
      if (videoEtiket == null) {
        break missingId;
      }

      id = R.id.videoKutu;
      FrameLayout videoKutu = ViewBindings.findChildViewById(rootView, id);
      if (videoKutu == null) {
        break missingId;
      }

      // Reached only when all twenty-nine views were found. The cast of rootView to FrameLayout
      // throws ClassCastException if the layout's top element is another type.
      return new ActivityKurulumBinding((FrameLayout) rootView, adimBaslik, adimEtiket, adimKutu,
          adimNeden, adimNo, anlatim, bittiAlt, bittiBaslik, bittiKutu, bittiRadar, btnAtla,
          btnBirincil, btnCik, btnIkincil, btnSesliAnlat, btnYardim, durumSatiri, icerik,
          karsilamaAlt, karsilamaBaslik, karsilamaKutu, karsilamaRadar, nasilKutu, noktalar,
          sorunKutu, ustSerit, video, videoEtiket, videoKutu);
    }
    // Lookups run alphabetically and stop at the first null. If adimNo and video are both absent,
    // only adimNo is reported. If only videoKutu is absent, twenty-eight lookups succeed before
    // the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the resource name in package:id/name form, which tells
    // which required ID the inflated layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
