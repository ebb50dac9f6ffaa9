/*
 * Binds the views of the activity_ayarlar layout to typed fields, with a ScrollView as the root.
 * inflate creates the layout and passes its root to bind. bind looks up each of the thirty
 * required children by id in a fixed order and builds the object through the private constructor
 * only when all of them are found. The first missing id stops the lookups and becomes a
 * NullPointerException naming that id's resource.
 */
package tr.lanritia.teslamirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tr.lanritia.teslamirror.R;

/** View binding for activity_ayarlar: a ScrollView root and its required children. */
public final class ActivityAyarlarBinding implements ViewBinding {
  /**
   * The root stays private and is exposed through getRoot, so callers get it typed as ScrollView
   * rather than as a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final and non-null once bind has returned, so it can be used without null
   * checks for as long as the binding is held.
   */
  @NonNull
  public final Switch ayrintiliAnlat;

  /**
   * Field types match the widget classes expected in the layout; if a view with the id has another
   * class, the assignment inside bind throws ClassCastException at bind time instead of at a later
   * use.
   */
  @NonNull
  public final Button btnDestek;

  @NonNull
  public final Button btnKaydet;

  @NonNull
  public final Button btnPolisSesi;

  @NonNull
  public final Button btnSesDene;

  @NonNull
  public final Button btnYedekAl;

  @NonNull
  public final Button btnYedekYukle;

  @NonNull
  public final Button btnYolDenetimi;

  /**
   * The cal fields are Buttons and the tur fields further down are Switches with the same five
   * suffixes: Calisma, Cisim, Kaza, Polis, Yavaslama.
   */
  @NonNull
  public final Button calCalisma;

  @NonNull
  public final Button calCisim;

  @NonNull
  public final Button calKaza;

  @NonNull
  public final Button calPolis;

  @NonNull
  public final Button calYavaslama;

  /**
   * cbTitresim is the only CheckBox among the children.
   */
  @NonNull
  public final CheckBox cbTitresim;

  /**
   * digerSesi, kismaPil and uyariSesi are the three EditText fields; this class reads no text from
   * them, and any parsing or checking of their contents happens elsewhere.
   */
  @NonNull
  public final EditText digerSesi;

  @NonNull
  public final Switch ekranKis;

  /**
   * gunluk and surumSatiri are the only two plain TextViews; the rest are buttons, switches, the
   * checkbox and the edit fields.
   */
  @NonNull
  public final TextView gunluk;

  @NonNull
  public final Switch kaplama;

  @NonNull
  public final Switch kaplamaAlta;

  @NonNull
  public final EditText kismaPil;

  @NonNull
  public final Switch rotaSor;

  @NonNull
  public final Switch sesTelefondan;

  @NonNull
  public final TextView surumSatiri;

  @NonNull
  public final Switch teslayaGonder;

  @NonNull
  public final Switch turCalisma;

  @NonNull
  public final Switch turCisim;

  @NonNull
  public final Switch turKaza;

  @NonNull
  public final Switch turPolis;

  @NonNull
  public final Switch turYavaslama;

  @NonNull
  public final EditText uyariSesi;

  /**
   * The constructor is private, so instances come only from bind, after every argument has been
   * found; parameters follow the alphabetical field order.
   */
  private ActivityAyarlarBinding(@NonNull ScrollView rootView, @NonNull Switch ayrintiliAnlat,
      @NonNull Button btnDestek, @NonNull Button btnKaydet, @NonNull Button btnPolisSesi,
      @NonNull Button btnSesDene, @NonNull Button btnYedekAl, @NonNull Button btnYedekYukle,
      @NonNull Button btnYolDenetimi, @NonNull Button calCalisma, @NonNull Button calCisim,
      @NonNull Button calKaza, @NonNull Button calPolis, @NonNull Button calYavaslama,
      @NonNull CheckBox cbTitresim, @NonNull EditText digerSesi, @NonNull Switch ekranKis,
      @NonNull TextView gunluk, @NonNull Switch kaplama, @NonNull Switch kaplamaAlta,
      @NonNull EditText kismaPil, @NonNull Switch rotaSor, @NonNull Switch sesTelefondan,
      @NonNull TextView surumSatiri, @NonNull Switch teslayaGonder, @NonNull Switch turCalisma,
      @NonNull Switch turCisim, @NonNull Switch turKaza, @NonNull Switch turPolis,
      @NonNull Switch turYavaslama, @NonNull EditText uyariSesi) {
    // Only assignments happen here: no lookups, listeners or view changes, so building the binding
    // does not alter the views.
    this.rootView = rootView;
    this.ayrintiliAnlat = ayrintiliAnlat;
    this.btnDestek = btnDestek;
    this.btnKaydet = btnKaydet;
    this.btnPolisSesi = btnPolisSesi;
    this.btnSesDene = btnSesDene;
    this.btnYedekAl = btnYedekAl;
    this.btnYedekYukle = btnYedekYukle;
    this.btnYolDenetimi = btnYolDenetimi;
    this.calCalisma = calCalisma;
    this.calCisim = calCisim;
    this.calKaza = calKaza;
    this.calPolis = calPolis;
    this.calYavaslama = calYavaslama;
    this.cbTitresim = cbTitresim;
    this.digerSesi = digerSesi;
    this.ekranKis = ekranKis;
    this.gunluk = gunluk;
    this.kaplama = kaplama;
    this.kaplamaAlta = kaplamaAlta;
    this.kismaPil = kismaPil;
    this.rotaSor = rotaSor;
    this.sesTelefondan = sesTelefondan;
    this.surumSatiri = surumSatiri;
    this.teslayaGonder = teslayaGonder;
    this.turCalisma = turCalisma;
    this.turCisim = turCisim;
    this.turKaza = turKaza;
    this.turPolis = turPolis;
    this.turYavaslama = turYavaslama;
    this.uyariSesi = uyariSesi;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view that bind received, cast to ScrollView, which is the view to pass to
    // setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityAyarlarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root's layout attributes have no parent to resolve
    // against until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAyarlarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached and attached by hand afterwards, so the call returns
    // the layout's own root instead of the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_ayarlar, parent, false);
    // Precondition: passing true for attachToParent needs a non-null parent, since addView is
    // called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAyarlarBinding bind(@NonNull View rootView) {
    // id always holds the id of the most recent lookup, so after a break it names the view that
    // was not found.
    int id;
    // missingId is a labeled block: a failed lookup breaks out of it, which skips the return and
    // falls through to the throw below.
    missingId: {
      id = R.id.ayrintiliAnlat;
      // findChildViewById searches the views below rootView for the id; lookups run in
      // alphabetical order, so when btnKaydet and uyariSesi are both missing the error names
      // btnKaydet.
      Switch ayrintiliAnlat = ViewBindings.findChildViewById(rootView, id);
      if (ayrintiliAnlat == null) {
        break missingId;
      }

      id = R.id.btnDestek;
      Button btnDestek = ViewBindings.findChildViewById(rootView, id);
      if (btnDestek == null) {
        break missingId;
      }

      id = R.id.btnKaydet;
      Button btnKaydet = ViewBindings.findChildViewById(rootView, id);
      if (btnKaydet == null) {
        break missingId;
      }

      id = R.id.btnPolisSesi;
      Button btnPolisSesi = ViewBindings.findChildViewById(rootView, id);
      if (btnPolisSesi == null) {
        break missingId;
      }

      id = R.id.btnSesDene;
      Button btnSesDene = ViewBindings.findChildViewById(rootView, id);
      if (btnSesDene == null) {
        break missingId;
      }

      id = R.id.btnYedekAl;
      Button btnYedekAl = ViewBindings.findChildViewById(rootView, id);
      if (btnYedekAl == null) {
        break missingId;
      }

      id = R.id.btnYedekYukle;
      Button btnYedekYukle = ViewBindings.findChildViewById(rootView, id);
      if (btnYedekYukle == null) {
        break missingId;
      }

      id = R.id.btnYolDenetimi;
      Button btnYolDenetimi = ViewBindings.findChildViewById(rootView, id);
      if (btnYolDenetimi == null) {
        break missingId;
      }

      id = R.id.calCalisma;
      Button calCalisma = ViewBindings.findChildViewById(rootView, id);
      if (calCalisma == null) {
        break missingId;
      }

      id = R.id.calCisim;
      Button calCisim = ViewBindings.findChildViewById(rootView, id);
      if (calCisim == null) {
        break missingId;
      }

      id = R.id.calKaza;
      Button calKaza = ViewBindings.findChildViewById(rootView, id);
      if (calKaza == null) {
        break missingId;
      }

      id = R.id.calPolis;
      Button calPolis = ViewBindings.findChildViewById(rootView, id);
      if (calPolis == null) {
        break missingId;
      }

      id = R.id.calYavaslama;
      Button calYavaslama = ViewBindings.findChildViewById(rootView, id);
      if (calYavaslama == null) {
        break missingId;
      }

      id = R.id.cbTitresim;
      CheckBox cbTitresim = ViewBindings.findChildViewById(rootView, id);
      if (cbTitresim == null) {
        break missingId;
      }

      id = R.id.digerSesi;
      EditText digerSesi = ViewBindings.findChildViewById(rootView, id);
      if (digerSesi == null) {
        break missingId;
      }

      id = R.id.ekranKis;
      Switch ekranKis = ViewBindings.findChildViewById(rootView, id);
      if (ekranKis == null) {
        break missingId;
      }

      id = R.id.gunluk;
      TextView gunluk = ViewBindings.findChildViewById(rootView, id);
      if (gunluk == null) {
        break missingId;
      }

      id = R.id.kaplama;
      Switch kaplama = ViewBindings.findChildViewById(rootView, id);
      if (kaplama == null) {
        break missingId;
      }

      id = R.id.kaplamaAlta;
      Switch kaplamaAlta = ViewBindings.findChildViewById(rootView, id);
      if (kaplamaAlta == null) {
        break missingId;
      }

      id = R.id.kismaPil;
      EditText kismaPil = ViewBindings.findChildViewById(rootView, id);
      if (kismaPil == null) {
        break missingId;
      }

      id = R.id.rotaSor;
      Switch rotaSor = ViewBindings.findChildViewById(rootView, id);
      if (rotaSor == null) {
        break missingId;
      }

      id = R.id.sesTelefondan;
      Switch sesTelefondan = ViewBindings.findChildViewById(rootView, id);
      if (sesTelefondan == null) {
        break missingId;
      }

      id = R.id.surumSatiri;
      TextView surumSatiri = ViewBindings.findChildViewById(rootView, id);
      if (surumSatiri == null) {
        break missingId;
      }

      id = R.id.teslayaGonder;
      Switch teslayaGonder = ViewBindings.findChildViewById(rootView, id);
      if (teslayaGonder == null) {
        break missingId;
      }

      id = R.id.turCalisma;
      Switch turCalisma = ViewBindings.findChildViewById(rootView, id);
      if (turCalisma == null) {
        break missingId;
      }

      id = R.id.turCisim;
      Switch turCisim = ViewBindings.findChildViewById(rootView, id);
      if (turCisim == null) {
        break missingId;
      }

      id = R.id.turKaza;
      Switch turKaza = ViewBindings.findChildViewById(rootView, id);
      if (turKaza == null) {
        break missingId;
      }

      id = R.id.turPolis;
      Switch turPolis = ViewBindings.findChildViewById(rootView, id);
      if (turPolis == null) {
        break missingId;
      }

      id = R.id.turYavaslama;
      Switch turYavaslama = ViewBindings.findChildViewById(rootView, id);
      if (turYavaslama == null) {
        break missingId;
      }

      id = R.id.uyariSesi;
      EditText uyariSesi = ViewBindings.findChildViewById(rootView, id);
      if (uyariSesi == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a ScrollView; any other root throws
      // ClassCastException here, after all lookups succeeded.
      return new ActivityAyarlarBinding((ScrollView) rootView, ayrintiliAnlat, btnDestek, btnKaydet,
          btnPolisSesi, btnSesDene, btnYedekAl, btnYedekYukle, btnYolDenetimi, calCalisma, calCisim,
          calKaza, calPolis, calYavaslama, cbTitresim, digerSesi, ekranKis, gunluk, kaplama,
          kaplamaAlta, kismaPil, rotaSor, sesTelefondan, surumSatiri, teslayaGonder, turCalisma,
          turCisim, turKaza, turPolis, turYavaslama, uyariSesi);
    }
    // getResourceName gives the package:type/name form, such as
    // tr.lanritia.teslamirror:id/btnKaydet, so the message names the exact layout id.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws instead of returning null, which keeps the NonNull promise of bind for
    // every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
