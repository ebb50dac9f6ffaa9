/*
 * Binds the views of the activity_main layout to typed fields, with a ScrollView as the root.
 * inflate inflates the layout detached, attaches it only on request and passes the root to bind.
 * bind looks up the twenty-two required children in alphabetical order and builds the object only
 * after all of them are found. Otherwise it throws a NullPointerException that names the first
 * missing id.
 */
package tr.lanritia.teslamirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tr.lanritia.teslamirror.R;
import tr.lanritia.teslamirror.gorsel.RadarGorunumu;

/** View binding for activity_main: a ScrollView root and its required children. */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root is private and reached through getRoot, typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAyarlar;

  @NonNull
  public final Button btnHaritalar;

  @NonNull
  public final Button btnKurulum;

  /**
   * destekKutu, durumKart, guncellemeKutu, kurulumKart, panoKutu and yedekKutu are the six
   * LinearLayout containers; the binding exposes them as they are and adds or hides nothing inside
   * them.
   */
  @NonNull
  public final LinearLayout destekKutu;

  @NonNull
  public final TextView destekRozet;

  @NonNull
  public final TextView durumAciklama;

  @NonNull
  public final TextView durumBaslik;

  @NonNull
  public final LinearLayout durumKart;

  @NonNull
  public final TextView gecmis;

  @NonNull
  public final LinearLayout guncellemeKutu;

  /**
   * The ist fields are three of the eleven TextViews; the binding sets no text on any of them.
   */
  @NonNull
  public final TextView istBugun;

  @NonNull
  public final TextView istRadar;

  @NonNull
  public final TextView istToplam;

  @NonNull
  public final TextView kurulumAciklama;

  @NonNull
  public final TextView kurulumBaslik;

  @NonNull
  public final LinearLayout kurulumKart;

  @NonNull
  public final LinearLayout panoKutu;

  /**
   * The only field of a class from the app's own gorsel package; its lookup and cast work the same
   * way as for the platform widgets, and inflation fails if the class cannot be created from the
   * layout.
   */
  @NonNull
  public final RadarGorunumu radar;

  /**
   * radarHizli is the single Switch in this layout.
   */
  @NonNull
  public final Switch radarHizli;

  @NonNull
  public final TextView radarOzet;

  @NonNull
  public final TextView surumRozet;

  @NonNull
  public final LinearLayout yedekKutu;

  /**
   * Reached only from bind once every view has been found, so no argument is null; parameter order
   * follows the alphabetical field list.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAyarlar,
      @NonNull Button btnHaritalar, @NonNull Button btnKurulum, @NonNull LinearLayout destekKutu,
      @NonNull TextView destekRozet, @NonNull TextView durumAciklama, @NonNull TextView durumBaslik,
      @NonNull LinearLayout durumKart, @NonNull TextView gecmis,
      @NonNull LinearLayout guncellemeKutu, @NonNull TextView istBugun, @NonNull TextView istRadar,
      @NonNull TextView istToplam, @NonNull TextView kurulumAciklama,
      @NonNull TextView kurulumBaslik, @NonNull LinearLayout kurulumKart,
      @NonNull LinearLayout panoKutu, @NonNull RadarGorunumu radar, @NonNull Switch radarHizli,
      @NonNull TextView radarOzet, @NonNull TextView surumRozet, @NonNull LinearLayout yedekKutu) {
    this.rootView = rootView;
    this.btnAyarlar = btnAyarlar;
    this.btnHaritalar = btnHaritalar;
    this.btnKurulum = btnKurulum;
    this.destekKutu = destekKutu;
    this.destekRozet = destekRozet;
    this.durumAciklama = durumAciklama;
    this.durumBaslik = durumBaslik;
    this.durumKart = durumKart;
    this.gecmis = gecmis;
    this.guncellemeKutu = guncellemeKutu;
    this.istBugun = istBugun;
    this.istRadar = istRadar;
    this.istToplam = istToplam;
    this.kurulumAciklama = kurulumAciklama;
    this.kurulumBaslik = kurulumBaslik;
    this.kurulumKart = kurulumKart;
    this.panoKutu = panoKutu;
    this.radar = radar;
    this.radarHizli = radarHizli;
    this.radarOzet = radarOzet;
    this.surumRozet = surumRozet;
    this.yedekKutu = yedekKutu;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Hands back the ScrollView given to bind, ready to be set as activity content.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent and no attaching, which suits a view that will become the
    // activity's content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout's root rather than the
    // parent; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: attachToParent true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so when a lookup fails it already holds the id that was
    // not found.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor call and
    // reaching the throw.
    missingId: {
      id = R.id.btnAyarlar;
      // Lookups stop at the first null: if btnAyarlar is missing, none of the other twenty-one ids
      // is searched, and the error names btnAyarlar.
      Button btnAyarlar = ViewBindings.findChildViewById(rootView, id);
      if (btnAyarlar == null) {
        break missingId;
      }

      id = R.id.btnHaritalar;
      Button btnHaritalar = ViewBindings.findChildViewById(rootView, id);
      if (btnHaritalar == null) {
        break missingId;
      }

      id = R.id.btnKurulum;
      Button btnKurulum = ViewBindings.findChildViewById(rootView, id);
      if (btnKurulum == null) {
        break missingId;
      }

      id = R.id.destekKutu;
      LinearLayout destekKutu = ViewBindings.findChildViewById(rootView, id);
      if (destekKutu == null) {
        break missingId;
      }

      id = R.id.destekRozet;
      TextView destekRozet = ViewBindings.findChildViewById(rootView, id);
      if (destekRozet == null) {
        break missingId;
      }

      id = R.id.durumAciklama;
      TextView durumAciklama = ViewBindings.findChildViewById(rootView, id);
      if (durumAciklama == null) {
        break missingId;
      }

      id = R.id.durumBaslik;
      TextView durumBaslik = ViewBindings.findChildViewById(rootView, id);
      if (durumBaslik == null) {
        break missingId;
      }

      id = R.id.durumKart;
      LinearLayout durumKart = ViewBindings.findChildViewById(rootView, id);
      if (durumKart == null) {
        break missingId;
      }

      id = R.id.gecmis;
      TextView gecmis = ViewBindings.findChildViewById(rootView, id);
      if (gecmis == null) {
        break missingId;
      }

      id = R.id.guncellemeKutu;
      LinearLayout guncellemeKutu = ViewBindings.findChildViewById(rootView, id);
      if (guncellemeKutu == null) {
        break missingId;
      }

      id = R.id.istBugun;
      TextView istBugun = ViewBindings.findChildViewById(rootView, id);
      if (istBugun == null) {
        break missingId;
      }

      id = R.id.istRadar;
      TextView istRadar = ViewBindings.findChildViewById(rootView, id);
      if (istRadar == null) {
        break missingId;
      }

      id = R.id.istToplam;
      TextView istToplam = ViewBindings.findChildViewById(rootView, id);
      if (istToplam == null) {
        break missingId;
      }

      id = R.id.kurulumAciklama;
      TextView kurulumAciklama = ViewBindings.findChildViewById(rootView, id);
      if (kurulumAciklama == null) {
        break missingId;
      }

      id = R.id.kurulumBaslik;
      TextView kurulumBaslik = ViewBindings.findChildViewById(rootView, id);
      if (kurulumBaslik == null) {
        break missingId;
      }

      id = R.id.kurulumKart;
      LinearLayout kurulumKart = ViewBindings.findChildViewById(rootView, id);
      if (kurulumKart == null) {
        break missingId;
      }

      id = R.id.panoKutu;
      LinearLayout panoKutu = ViewBindings.findChildViewById(rootView, id);
      if (panoKutu == null) {
        break missingId;
      }

      id = R.id.radar;
      RadarGorunumu radar = ViewBindings.findChildViewById(rootView, id);
      if (radar == null) {
        break missingId;
      }

      id = R.id.radarHizli;
      Switch radarHizli = ViewBindings.findChildViewById(rootView, id);
      if (radarHizli == null) {
        break missingId;
      }

      id = R.id.radarOzet;
      TextView radarOzet = ViewBindings.findChildViewById(rootView, id);
      if (radarOzet == null) {
        break missingId;
      }

      id = R.id.surumRozet;
      TextView surumRozet = ViewBindings.findChildViewById(rootView, id);
      if (surumRozet == null) {
        break missingId;
      }

      id = R.id.yedekKutu;
      LinearLayout yedekKutu = ViewBindings.findChildViewById(rootView, id);
      if (yedekKutu == null) {
        break missingId;
      }

      // The cast requires the bound root to be a ScrollView; any other root throws
      // ClassCastException here.
      return new ActivityMainBinding((ScrollView) rootView, btnAyarlar, btnHaritalar, btnKurulum,
          destekKutu, destekRozet, durumAciklama, durumBaslik, durumKart, gecmis, guncellemeKutu,
          istBugun, istRadar, istToplam, kurulumAciklama, kurulumBaslik, kurulumKart, panoKutu,
          radar, radarHizli, radarOzet, surumRozet, yedekKutu);
    }
    // The resource name has the package:type/name form, for example
    // tr.lanritia.teslamirror:id/radar.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends binding with this exception, so a caller never receives a binding with
    // an absent child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
