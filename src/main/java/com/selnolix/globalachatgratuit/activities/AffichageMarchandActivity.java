/*
 * Shows one merchant's page and lets the signed-in person act on it according to the account type
 * saved in the "gag_preferences" shared preferences. onCreate gets the merchant either from the
 * server by id or from a cached JSON list. bind then fills the views and wires every click
 * handler, and the admin options menu is built only after currentCommerce is set. Users rate and
 * comment, admins edit rates, edit, delete or toggle the merchant, and every account type can
 * reach the merchant by SMS, call, messaging, email or web. Every server call goes through
 * Utils.retrofitBuilder() asynchronously and counts only HTTP 206 as success. The show and dialog
 * fields hold an outer dialog and an inner one stacked above it, so callbacks can close the right
 * one.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.MapActivity;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.RecyclerItemClickListener;
import com.selnolix.globalachatgratuit.adapters.PromoAdapter;
import com.selnolix.globalachatgratuit.models.Categorie;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Note;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listeners created in bind read the fields below when they fire, not when they are made, so they
 * always act on the merchant and account type current at tap time.
 */
public class AffichageMarchandActivity extends AppCompatActivity {
    /**
     * Kept as a field because the merchant callback later reads the "notif" extra from it, after
     * onCreate has returned.
     */
    public Intent intent;
    /**
     * Account type read from preferences in bind; it is null until bind runs, and the listeners
     * compare it with "user" and "admin" to pick their behaviour.
     */
    public String type;
    public TextView nom;
    public TextView description;
    public TextView siege;
    public TextView distance;
    public TextView taux;
    public TextView categorie;
    public TextView contact;
    public TextView noter;
    public TextView commenter;
    /**
     * Null until loaded; bind does nothing while it is null, and onCreateOptionsMenu only inflates
     * the admin menu once it is set.
     */
    public Commerce currentCommerce;
    LinearLayout block_promotion;
    LinearLayout block_note;
    /**
     * Spinner labels for the merchant form: index 0 is a blank placeholder and index i+1 holds the
     * label of category i, so three categories give an array of four.
     */
    public String[] cats;
    ImageView img_favori;
    ProgressBar  loading ;
    /**
     * Last category list read from the cache or received from the server in loadAddEntreprise.
     */
    private ArrayList<Categorie> categories;
    /**
     * Inner dialog (PIN, rating or new category) stacked over an outer one; reassigned on every
     * open, so each cancel() closes the most recent of them.
     */
    private AlertDialog dialog;
    /**
     * Outer dialog, either the rate editor or the merchant form; retry and add-category handlers
     * cancel it before opening a fresh form.
     */
    private AlertDialog show;
    ImageView image ;
    private CoordinatorLayout coordinatorLayout;


    /**
     * Label and icon pair for the contact chooser; the ArrayAdapter writes toString() into text1
     * by default, and the getView override adds the icon next to it.
     */
    public static class Item{
        public final String text;
        public final int icon;
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
        @Override
        public String toString() {
            return text;
        }
    }
    /**
     * Set in onCreate, so getInstance returns the most recently created page, or null before any
     * page has been created.
     */
    static AffichageMarchandActivity instance;
    public static AffichageMarchandActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affichage_marchand);
        // Registered right after the layout is set, before any network call is queued.
        instance=this;
        loading =findViewById(R.id.loading) ;
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar =getSupportActionBar();
        // Never null here because the toolbar was installed as the action bar on the line above;
        // tapping the up arrow reaches onOptionsItemSelected, which ends in finish() for it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        intent=getIntent();
        // These preferences, editor and Gson are handed to bind, so bind writes "entrepriseId"
        // through this same editor.
        SharedPreferences preferences = getSharedPreferences("gag_preferences",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // An empty "cat" extra means the page was opened by merchant id and must fetch the
        // merchant; any other value means it was opened from a list and can read the cached copy.
        if(intent.getStringExtra("cat").equals("")){
            loading.setVisibility(View.VISIBLE);
            // The "marchandId" long extra defaults to 0 when absent, and that 0 is sent as the id.
            Call<Commerce> entreprise = Utils.retrofitBuilder().entreprise(intent.getLongExtra("marchandId",0));
            entreprise.enqueue(new Callback<Commerce>() {
                @Override
                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                    // Only 206 counts as success here; any other code, including 200, goes to the
                    // else branch and closes the page.
                    if(response.code()== HttpURLConnection.HTTP_PARTIAL ){
                        Log.e("enfinir",response.body().getNom());
                        loading.setVisibility(View.GONE);
                        // currentCommerce must be set before bind, because bind returns at once
                        // while it is null.
                        currentCommerce =response.body();
                        bind(preferences, editor, gson);
                        // onCreateOptionsMenu ran while the merchant was still null and inflated
                        // nothing; this makes it run again so the admin menu can appear.
                        invalidateOptionsMenu();
                        // Once the merchant is shown, the "notif" extra (default 0) is sent to
                        // validerNotification; its outcome only decides whether an error snackbar
                        // appears, and the page stays open either way.
                        Call<Notification> validerNotification =Utils.retrofitBuilder().validerNotification(intent.getLongExtra("notif",0));
                        validerNotification.enqueue(new Callback<Notification>() {
                            @Override
                            public void onResponse(Call<Notification> call, Response<Notification> response) {
                                // Nothing to do on success; every other code shows the server
                                // message followed by the connection error text.
                                if(response.code()== HttpURLConnection.HTTP_PARTIAL){}else {
                                    Snackbar.make(coordinatorLayout,response.message()+"Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }

                            @Override
                            public void onFailure(Call<Notification> call, Throwable t) {
                                Snackbar.make(coordinatorLayout,"Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        });
                    }else{
                        // A non-206 reply ends the page just like a network failure in onFailure
                        // below.
                        Snackbar.make(coordinatorLayout,"Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<Commerce> call, Throwable t) {
                    Snackbar.make(coordinatorLayout,"Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    finish();
                }
            });

        }else{
            // The extra is parsed and lowered by one (for example "3" gives 2), and the result is
            // only logged; a non-numeric value throws NumberFormatException.
            int cat = Integer.parseInt(intent.getStringExtra("cat"))-1;
            String name =intent.getStringExtra("nom");
            // Each time the page opens from a list, the "action" preference is reset to a single
            // space.
            editor.putString("action"," ");
            editor.apply();
            editor.commit();
            // The merchant list is cached as JSON under "listMarchands0"; when that key is
            // missing, currentCommerce stays null and the page is never bound.
            String jsonMarchands = preferences.getString("listMarchands0", null);
            Log.e("cat",""+cat);
            if (jsonMarchands!= null) {
                ArrayList<Commerce>listMarchands=gson.fromJson(jsonMarchands,new TypeToken<ArrayList<Commerce>>() {}.getType());
                // The "id" extra is an index into the cached list, and an index past its end
                // throws IndexOutOfBoundsException; the name check that follows catches a list
                // whose order changed since the index was taken.
                Commerce marchand=listMarchands.get(Integer.parseInt(intent.getStringExtra("id")));
                if(marchand!=null){
                    if(marchand.getNom().equals(name)){
                        currentCommerce=marchand;
                    }else{
                        // The fallback scan has no break, so the last entry with a matching name
                        // wins: names [A, B, A] with id "1" and nom "A" find B at index 1, and the
                        // scan picks index 2; with no match the merchant stays null.
                        int  nbMarchands =listMarchands.size();
                        for (int i =0 ;i<nbMarchands ;i++ )
                            if(listMarchands.get(i).getNom().equals(name)){
                                currentCommerce=listMarchands.get(i);
                            }
                    }
                }
            }

        }

        // In the network path the queued callback has not run yet, because Retrofit delivers it on
        // the main thread after onCreate returns, so only the cached path binds here.
        if(currentCommerce!=null){
            bind(preferences, editor, gson);
        }
    }

    /** Shows the merchant's page; called once currentCommerce is known. */
    private void bind(final SharedPreferences preferences, final SharedPreferences.Editor editor, final Gson gson) {
        // Every view lookup and listener below depends on currentCommerce, so the method does
        // nothing until it is set.
        if(currentCommerce!=null){

            categorie=findViewById(R.id.categorie);
            block_promotion=findViewById(R.id.block_promo);
            block_note=findViewById(R.id.block_note);
            nom=findViewById(R.id.nom);
            description=findViewById(R.id.description);
            siege=findViewById(R.id.siege);
            taux=findViewById(R.id.taux);
            distance=findViewById(R.id.distance);
            contact=findViewById(R.id.contact);
            noter=findViewById(R.id.note);
            commenter=findViewById(R.id.comment);
            image =findViewById(R.id.logo);
            img_favori=findViewById(R.id.img_favori);
            // The stored account type picks one of four layouts for the rating block below: user,
            // admin, owning merchant or anyone else.
            type =preferences.getString("type",null);
            if (type.equals("user")){
                block_note.setVisibility(View.VISIBLE);
                Long userId=preferences.getLong("id",0);
                Log.e("enfinir",""+userId);
                Log.e("enfinir",""+currentCommerce.getId());
                // A user's own review is cached per user and merchant under "note" followed by
                // both ids, for example user 12 and merchant 7 give "note127"; the rating dialog's
                // success handler writes the same key.
                String jsonNote = preferences.getString("note"+userId+currentCommerce.getId(), null);

                if (jsonNote!= null) {
                    Note note=gson.fromJson(jsonNote,new TypeToken<Note>() {}.getType());

                    // The star is full only above 2.5, so 3.0 shows a full star and 2.5 shows a
                    // half star.
                    if(note.getNote()>2.5){
                        img_favori.setImageResource(R.drawable.ic_star_black_24dp);
                    }else
                    {
                        img_favori.setImageResource(R.drawable.ic_star_half_black_24dp);
                    }
                    commenter.setVisibility(View.VISIBLE);
                    commenter.setText(note.getCommentaire());
                    // The label thresholds are above 2.5 "Bien", below 1.5 "Mauvais", otherwise
                    // "Passable": 3.0 gives Bien, 2.5 and 1.5 give Passable, and 1.0 gives
                    // Mauvais.
                    if(note.getNote()>2.5){
                        noter.setText("Bien");
                    }else
                    if(note.getNote()<1.5){
                        noter.setText("Mauvais");
                    }else
                    {
                        noter.setText("Passable");
                    }
                    // Checked last so that 5.0, already labelled Bien above, is overwritten with
                    // "Excellent".
                    if(note.getNote()==5.0){
                        noter.setText("Excellent");
                    }

                }
                else{
                    // With no cached review the star is empty, the label invites a rating and the
                    // comment line is hidden.
                    img_favori.setImageResource(R.drawable.ic_star_border_black_24dp);
                    noter.setText("Donner Votre avis");
                    commenter.setVisibility(View.GONE);
                }

            }else
            if (type.equals("admin")){
                block_note.setVisibility(View.VISIBLE);
                noter.setText("Voir les avis des Utilisateurs");
                commenter.setVisibility(View.GONE);
            }else
            if (preferences.getString("telephone","").equals(currentCommerce.getTelephone())){
                block_note.setVisibility(View.VISIBLE);
                noter.setText("Voir les avis des Utilisateurs");
                commenter.setVisibility(View.GONE);
            }else{
                // Any other account type sees no rating block at all.
                block_note.setVisibility(View.GONE);
            }

            // The action bar title is the merchant's name, set on every bind.
            getSupportActionBar().setTitle(currentCommerce.getNom());
            // The id of the merchant on display is saved as "entrepriseId" each time the details
            // are bound, except for a merchant, whose "entrepriseId" stays his own shop.
            if(!type.equals("marchand"))
                editor.putLong("entrepriseId",currentCommerce.getId());
            editor.apply();
            editor.commit();
            categorie.setText(currentCommerce.getCategorie());
            nom.setText(currentCommerce.getNom());
            description.setText(currentCommerce.getDescription());
            siege.setText(currentCommerce.getSiege());
            // Only the maximum is tested, so an empty maximum shows "Non précisé" even when a
            // minimum is stored.
            if(currentCommerce.getTauxMax().equals("")){
                taux.setText("Non précisé");
            }
            else{
                // The rates are compared as strings: "5" and "5" show "5 % ", while "5" and "10"
                // show "Entre 5 %  et 10 % ", and "5" and "5.0" also fall into the range form.
                if(currentCommerce.getTauxMax().equals(currentCommerce.getTauxMin())){
                    taux.setText(currentCommerce.getTauxMin()+" % ");
                }else{
                    taux.setText("Entre "+currentCommerce.getTauxMin()+" %  et "+currentCommerce.getTauxMax()+" % ");
                }

            }
            // The listener is attached for every account type but acts only for admins; for anyone
            // else a tap on the rate does nothing.
            taux.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rate editor opens as the outer dialog (show); after validation a PIN
                    // dialog opens as the inner one (dialog).
                    if(type.equals("admin")){
                        LayoutInflater factory = LayoutInflater.from(AffichageMarchandActivity.this);
                        final View alertView = factory.inflate(R.layout.dialog_modify_entreprise, null);

                        AlertDialog.Builder adb= new AlertDialog.Builder(AffichageMarchandActivity.this);

                        final EditText tauxMin = alertView.findViewById(R.id.tauxMin);
                        final EditText tauxMax = alertView.findViewById(R.id.tauxMax);
                        final ProgressBar loadingTaux =alertView.findViewById(R.id.loading);
                        Button btn_val=alertView.findViewById(R.id.btn_valider);
                        Button btn_an=alertView.findViewById(R.id.btn_annuler);
                        adb.setView(alertView);
                        btn_val.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                loadingTaux.setVisibility(View.VISIBLE);
                                // fields that hold no number (empty, or only ".") stay null and are
                                // reported below
                                final Float  value_taux_min=Utils.nombre(tauxMin);
                                final Float  value_taux_max=Utils.nombre(tauxMax);
                                // The checks run in order, minimum missing, maximum missing, then
                                // minimum above maximum; for example minimum 10 and maximum 5 are
                                // rejected, and equal values pass.
                                if(value_taux_min==null){
                                    Snackbar.make(alertView,"Entrez le taux de ristourne minimum pour ce marchand", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }else if(value_taux_max==null){
                                    Snackbar.make(alertView,"Entrez le taux de ristourne maximum pour ce marchand", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }else if(value_taux_min>value_taux_max){
                                    Snackbar.make(alertView,"Erreur! Taux minimum supérieur au taux maximum, Veullez corriger.", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }else{
                                    // The PIN dialog is stacked over the rate editor and keeps the
                                    // validated floats, captured as finals, for the later modify
                                    // call.
                                    final View alertDialogView = factory.inflate(R.layout.dialog_add_pin, null);

                                    AlertDialog.Builder adb= new AlertDialog.Builder(AffichageMarchandActivity.this);

                                    final EditText pin =alertDialogView.findViewById(R.id.pin);
                                    Button btn_valider=alertDialogView.findViewById(R.id.btn_valider);
                                    Button btn_annuler=alertDialogView.findViewById(R.id.btn_annuler);
                                    adb.setView(alertDialogView);
                                    btn_valider.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            String codePin=pin.getText().toString().trim();

                                            // A PIN is accepted only with 1 to 6 characters after
                                            // trimming: "1234567" and an empty field both get the
                                            // same error and send no request.
                                            if(codePin.length()>6)
                                            {
                                                pin.setError(getString(R.string.error_pin));
                                                return;
                                            }
                                            if (TextUtils.isEmpty(codePin))
                                            {
                                                pin.setError(getString(R.string.error_pin));
                                                return;
                                            }

                                            final  ProgressBar loading =alertDialogView.findViewById(R.id.loading);
                                            SharedPreferences preferences = getSharedPreferences("gag_preferences",MODE_PRIVATE);
                                            String telephone =preferences.getString("telephone","");
                                            String password=preferences.getString("password","");
                                            // The local check runs before any request: with no
                                            // saved password, or one equal to the typed PIN, the
                                            // server is asked; any other PIN gets an error without
                                            // a network call.
                                            if(password.equals("")||password.equals(codePin)){
                                                loading.setVisibility(View.VISIBLE);
                                                // The server checks the typed PIN against the
                                                // telephone saved in preferences, and only a 206
                                                // reply lets the rate change go through.
                                                final Call<User> pass = Utils.retrofitBuilder().pass(telephone,codePin);
                                                pass.enqueue(new Callback<User>() {
                                                    @Override
                                                    public void onResponse(Call<User> call, Response<User> response) {
                                                        if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                                            loading.setVisibility(View.GONE);
                                                            // The PIN dialog is closed before the rates are
                                                            // sent, so the result snackbar appears on the rate
                                                            // editor, which is still open.
                                                            dialog.cancel();
                                                            // The new rates are sent as floats together with the
                                                            // merchant id.
                                                            Call<Commerce > modifyEntreprise = Utils.retrofitBuilder().modifyEntreprise(value_taux_min,value_taux_max,currentCommerce.getId());
                                                            modifyEntreprise.enqueue(new Callback<Commerce>() {
                                                                @Override
                                                                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                                                    if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                                                        loadingTaux.setVisibility(View.GONE);
                                                                        // The label is always rebuilt in range form from the
                                                                        // floats, even when they are equal, so 5 and 10 give
                                                                        // "Entre 5.0 %  et 10.0 % " and 5 and 5 give "Entre
                                                                        // 5.0 %  et 5.0 % ".
                                                                        taux.setText("Entre "+String.valueOf(value_taux_min)+" %  et "+String.valueOf(value_taux_max)+" % ");
                                                                        // The success snackbar stays up until OK is pressed,
                                                                        // and OK closes the rate editor.
                                                                        Snackbar snackbar=Snackbar.make(alertView,"Modification éffectuée succès" , Snackbar.LENGTH_INDEFINITE);
                                                                        snackbar.setAction("OK", new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                show.cancel();
                                                                            }
                                                                        });
                                                                        // The red action, cyan background and black text are
                                                                        // applied through the snackbar's own text view,
                                                                        // found by the design library's snackbar_text id.
                                                                        snackbar.setActionTextColor(Color.RED) ;
                                                                        View snackbarView =snackbar.getView();
                                                                        snackbarView.setBackgroundColor(Color.CYAN);
                                                                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                                                        textView.setTextColor(Color.BLACK);
                                                                        snackbar.show();


                                                                    }else{
                                                                        Snackbar.make(alertView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                                .setAction("Action",null).show();

                                                                    }
                                                                }
                                                                @Override
                                                                public void onFailure(Call<Commerce> call, Throwable t) {
                                                                    Snackbar.make(alertView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                            .setAction("Action",null).show();
                                                                }
                                                            });
                                                        }else{
                                                            Snackbar.make(alertDialogView,response.message()+"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                    .setAction("Action",null).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<User> call, Throwable t) {
                                                        Snackbar.make(alertDialogView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                                .setAction("Action",null).show();
                                                    }
                                                });
                                            }else{
                                                // This message is anchored to the pressed button's
                                                // view, and the PIN dialog stays open so the user
                                                // can try again.
                                                Snackbar.make(view,"Erreur! Veuillez renseigner le bon code", Snackbar.LENGTH_LONG)
                                                        .setAction("Action",null).show();
                                            }
                                        }
                                    });
                                    // Cancelling closes only the PIN dialog and leaves the rate
                                    // editor open.
                                    btn_annuler.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.cancel();
                                        }
                                    });

                                    // Reassigned on every validation that passes, so dialog always
                                    // refers to the latest PIN dialog.
                                    dialog =adb.create();
                                    dialog.show();
                                }
                            }

                        });
                        btn_an.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                show.cancel();
                            }
                        });
                        // Assigned before the user can press anything, so the OK and cancel
                        // handlers that call show.cancel() find this editor.
                        show = adb.create();
                        show.show();
                    }

                }
            });

            // Glide loads the photo into the logo asynchronously, and only when the photo string
            // is non-empty; otherwise the logo keeps the image from the layout.
            if(! currentCommerce.getPhoto().isEmpty()){

                Glide.with(image.getContext())
                        .load(currentCommerce.getPhoto())
                        .fallback(R.drawable.side_nav_bar)
                        .into(image);
            }
            nom.setText(currentCommerce.getNom());
            // Both 0.0 and 1.0 count as an unknown distance and get no tap handler; any other
            // value, such as 3.2, shows "Situé(e) à 3.2 km" and opens the map on tap.
            if(currentCommerce.getDistance()==0.0)
                distance.setText("Non précisé");
            else if(currentCommerce.getDistance()==1.0)
                distance.setText("Non précisé");
            else {
                distance.setText("Situé(e) à "+currentCommerce.getDistance()+" km");
                distance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every extra is turned into a string by concatenation with "", so the map
                        // page receives coordinates as text, and a null field arrives as "null".
                        Intent intent = new Intent(AffichageMarchandActivity.this, MapActivity.class);
                        intent.putExtra("lati",""+currentCommerce.getLatitude());
                        intent.putExtra("longi",""+currentCommerce.getLongitude());
                        intent.putExtra("nom",""+currentCommerce.getNom());
                        intent.putExtra("siege",""+currentCommerce.getSiege());
                        intent.putExtra("photo",""+currentCommerce.getPhoto());
                        startActivity(intent);
                    }
                });
            }
            // The same label opens two different things: the rating dialog for users, and the
            // review list for everyone else.
            noter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a "user" account rates; admins and the owning merchant fall through to
                    // ListNoteActivity.
                    if(type.equals("user")){
                        SharedPreferences preferences = getSharedPreferences("gag_preferences",MODE_PRIVATE);

                        LayoutInflater factory = LayoutInflater.from(AffichageMarchandActivity.this);
                        final  View alertDialogView = factory.inflate(R.layout.dialog_note_entreprise, null);
                        final AlertDialog.Builder adb= new AlertDialog.Builder(AffichageMarchandActivity.this);
                        final TextView textNote=alertDialogView.findViewById(R.id.text_note);
                        final TextView titre =alertDialogView.findViewById(R.id.section_action);
                        final EditText comment=alertDialogView.findViewById(R.id.commentaire);
                        titre.setText(titre.getText()+" "+currentCommerce.getNom());
                        final RatingBar rating =alertDialogView.findViewById(R.id.ratingBar);
                        final ProgressBar loading =alertDialogView.findViewById(R.id.loading);
                        final  Long id =preferences.getLong("id",0);
                        // The dialog reads the same key as bind, with "" rather than null meaning
                        // no review yet, so a returning user sees the earlier rating.
                        String note = preferences.getString("note"+id+currentCommerce.getId(), "");
                        final Gson gson = new Gson();
                        if(!note.equals("")){
                            Note noteValue=gson.fromJson(note,new TypeToken<Note>() {}.getType());
                            // The label below is worked out from the value the bar reports back
                            // after setRating, using the same thresholds as bind.
                            rating.setRating(noteValue.getNote());

                            if(rating.getRating()>2.5){
                                textNote.setText("Bien");
                            }else
                            if(rating.getRating()<1.5){
                                textNote.setText("Mauvais");
                            }else
                            {
                                textNote.setText("Passable");
                            }
                            if(rating.getRating()==5.0){
                                textNote.setText("Excellent");
                            }
                        }

                        // Every change of the bar recomputes the label with the same thresholds,
                        // so moving from 3.0 to 5.0 turns Bien into Excellent.
                        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                            @Override
                            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                                if(rating.getRating()>2.5){
                                    textNote.setText("Bien");
                                }else
                                if(rating.getRating()<1.5){
                                    textNote.setText("Mauvais");
                                }else
                                {
                                    textNote.setText("Passable");
                                }
                                if(rating.getRating()==5.0){
                                    textNote.setText("Excellent");
                                }
                            }
                        });
                        Button btn_valider=alertDialogView.findViewById(R.id.btn_valider);
                        Button btn_annuler=alertDialogView.findViewById(R.id.btn_annuler);
                        adb.setView(alertDialogView);
                        btn_valider.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loading.setVisibility(View.VISIBLE);
                                final String  commentaire=comment.getText().toString().trim();
                                // Only the comment is required; the rating is sent as the bar
                                // holds it, which can be 0 if the user never touched it.
                                if(TextUtils.isEmpty(commentaire)){
                                    Snackbar.make(alertDialogView,"Veuillez ajouter un commentaire", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }else{
                                    // The review is sent with the user id saved in preferences,
                                    // the merchant id, the bar rating and the trimmed comment.
                                    Call<Note > addNote = Utils.retrofitBuilder().addNote(preferences.getLong("id",0),currentCommerce.getId(),rating.getRating(),commentaire);
                                    addNote.enqueue(new Callback<Note>() {
                                        @Override
                                        public void onResponse(Call<Note> call, Response<Note> response) {
                                            // Only a 206 reply saves the review; any other code
                                            // keeps the dialog open with the server message.
                                            if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                                loading.setVisibility(View.GONE);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                String  jsonNote =gson.toJson(response.body());
                                                // The returned Note is cached under the same "note"
                                                // key that bind and this dialog read, so a later
                                                // visit shows it without a request.
                                                editor.putString("note"+preferences.getLong("id",0)+currentCommerce.getId(), jsonNote).apply();
                                                editor.commit();
                                                Snackbar snackbar=Snackbar.make(alertDialogView,"Avis donné avec succès" , Snackbar.LENGTH_INDEFINITE);
                                                // The page is refreshed only when OK is pressed: the
                                                // handler reads the cached review back, redraws the
                                                // star, label and comment as bind does, then closes
                                                // the rating dialog.
                                                snackbar.setAction("OK", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Long userId=preferences.getLong("id",0);
                                                        String jsonNote = preferences.getString("note"+userId+currentCommerce.getId(), null);

                                                        if (jsonNote!= null) {
                                                            Note note=gson.fromJson(jsonNote,new TypeToken<Note>() {}.getType());

                                                            if(note.getNote()>2.5){
                                                                img_favori.setImageResource(R.drawable.ic_star_black_24dp);
                                                            }else
                                                            {
                                                                img_favori.setImageResource(R.drawable.ic_star_half_black_24dp);
                                                            }
                                                            commenter.setVisibility(View.VISIBLE);
                                                            commenter.setText(note.getCommentaire());
                                                            if(note.getNote()>2.5){
                                                                noter.setText("Bien");
                                                            }else
                                                            if(note.getNote()<1.5){
                                                                noter.setText("Mauvais");
                                                            }else
                                                            {
                                                                noter.setText("Passable");
                                                            }
                                                            if(note.getNote()==5.0){
                                                                noter.setText("Excellent");
                                                            }

                                                        }
                                                        else{

                                                            img_favori.setImageResource(R.drawable.ic_star_border_black_24dp);
                                                            noter.setText("Donner votre Avis");
                                                            comment.setVisibility(View.GONE);
                                                        }
                                                        dialog.cancel();
                                                    }
                                                });
                                                snackbar.setActionTextColor(Color.RED) ;
                                                View snackbarView =snackbar.getView();
                                                snackbarView.setBackgroundColor(Color.CYAN);
                                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                                textView.setTextColor(Color.BLACK);
                                                snackbar.show();


                                            }else{
                                                // The dialog stays open on error so the user can
                                                // resend the same rating and comment.
                                                Snackbar.make(alertDialogView,response.message()+"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                        .setAction("Action",null).show();

                                            }
                                        }
                                        @Override
                                        public void onFailure(Call<Note> call, Throwable t) {
                                            Snackbar.make(alertDialogView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                    .setAction("Action",null).show();
                                        }
                                    });
                                }
                            }
                        });
                        btn_annuler.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });

                        dialog =adb.create();
                        dialog.show();
                    }else{
                        // The review list is started from the pressed view's context, and this
                        // page stays open beneath it.
                        Intent intent = new Intent(view.getContext(),ListNoteActivity.class);
                        view.getContext().startActivity(intent);
                    }

                }
            });
            // The phone number shown here is the one the SMS, call and messaging options below
            // dial.
            contact.setText("Contact : "+currentCommerce.getTelephone());
            RecyclerView mRecyclerView = findViewById(R.id.list);
            // An empty promotion list hides both the section header and the grid; otherwise
            // PromoAdapter fills a two-column grid.
            if (currentCommerce.getPromotions().isEmpty()){
                block_promotion.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);

            }else{
                mRecyclerView.setHasFixedSize(true);
                // Two columns laid out vertically; setHasFixedSize above holds because the grid's
                // size does not depend on its items.
                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(manager);
                PromoAdapter adapter = new PromoAdapter(currentCommerce.getPromotions(),AffichageMarchandActivity.this);
                mRecyclerView.setAdapter(adapter);
                mRecyclerView.addOnItemTouchListener(
                        new RecyclerItemClickListener(AffichageMarchandActivity.this, new RecyclerItemClickListener.OnItemClickListener() {

                            @Override public void onItemClick(View view, int position) {

                            }
                        })
                );
            }


            // The contact button works for every account type and is wired again each time bind
            // runs.
            FloatingActionButton fab = findViewById(R.id.action_marchand);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order of this array fixes the indices 0 to 4 that the click handler
                    // below tests, so the two must be changed together.
                    final Item[] items={
                            new Item("Par SMS", R.mipmap.sms),
                            new Item("Par Appel",R.drawable.ic_call_black_24dp ),
                            new Item("Par Whatsapp", R.mipmap.whatsap),
                            new Item("Par Email", R.drawable.ic_email_black_24dp),
                            new Item("Par Site Web", R.drawable.ic_public_black_24dp),
                    };

                    ListAdapter adapter = new ArrayAdapter<Item>(
                            AffichageMarchandActivity.this,
                            android.R.layout.select_dialog_item,
                            android.R.id.text1,
                            items){
                        // The default binding writes Item.toString() into text1; this override
                        // then enlarges the text, indents it and adds the icon of the same
                        // position.
                        public View getView(int position, View convertView, ViewGroup parent) {

                            View v = super.getView(position, convertView, parent);

                            TextView tv = v.findViewById(android.R.id.text1);
                            tv.setTextSize(16);
                            tv.setPadding(80, 0, 0, 0);
                            // The icon is placed at the left of the label, and the other three
                            // sides get none.
                            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                            // 25 dp is turned into pixels and truncated by the int cast: density
                            // 2.0 gives 50.9, so 50; density 1.5 gives 38.4, so 38.
                            int dp25 = (int) (25 * getResources().getDisplayMetrics().density + 0.9f);
                            tv.setCompoundDrawablePadding(dp25);

                            return v;
                        }
                    };
                    new AlertDialog.Builder(AffichageMarchandActivity.this)
                            .setTitle("Joindre "+currentCommerce.getNom())
                            .setIcon(R.drawable.ic_chat_black_24dp)
                            .setAdapter(adapter, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int item){
                                    // The item value is the row position, matching the order of
                                    // the items array above.
                                    if(item == 0){
                                        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" +currentCommerce.getTelephone() ));
                                        sms.putExtra("sms_body","Bonjour, je vous contacte via l'application Global Achat Gratuit");
                                        startActivity(sms);
                                    }else if(item == 1) {
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in; the user still places the call.
                                        Intent appel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +currentCommerce.getTelephone() ));
                                        startActivity(appel);
                                    }
                                    else  if(item == 2) {
                                        // The same smsto intent as the SMS option, limited to one
                                        // package and sent through a chooser with an empty title.
                                        Uri uri = Uri.parse("smsto:" +currentCommerce.getTelephone());
                                        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                                        i.setPackage("com.whatsapp");
                                        i.putExtra("sms_body","Bonjour, je vous contacte via l'application Global Achat Gratuit");
                                        startActivity(Intent.createChooser(i, ""));
                                    }
                                    else  if(item == 3) {
                                        // The mailto URI carries no address; the recipient goes in
                                        // EXTRA_EMAIL in the form "Name <email>".
                                        Intent intent = new Intent(Intent.ACTION_SENDTO)
                                                .setData(new Uri.Builder().scheme("mailto").build())
                                                .putExtra(Intent.EXTRA_EMAIL, new String[] {currentCommerce.getNom()+" <"+currentCommerce.getEmail()+">"})
                                                .putExtra(Intent.EXTRA_SUBJECT, "Interessé par votre Profil sur Global Achat Gratuit")
                                                .putExtra(Intent.EXTRA_TEXT, "Bonjour, je vous contacte via l' application mobile Global Achat Gratuit");

                                        // Checked before starting anything, so a phone with no
                                        // mail app gets a toast rather than an exception.
                                        ComponentName emailApp = intent.resolveActivity(getApplicationContext().getPackageManager());
                                        // When no app handles the intent it can resolve to the
                                        // platform's fallback activity, so a match with this
                                        // component counts as no mail app.
                                        ComponentName unsupportedAction = ComponentName.unflattenFromString("com.android.fallback/.Fallback");
                                        if (emailApp != null && !emailApp.equals(unsupportedAction))
                                            try {
                                                Intent chooser = Intent.createChooser(intent, "Send email with");
                                                startActivity(chooser);
                                                // Returning skips the toast below, which is reached
                                                // only when no real app was found or the chooser
                                                // failed to start.
                                                return;
                                            }
                                            catch (ActivityNotFoundException ignored) {
                                            }
                                        // Uses the application context, which stays valid even
                                        // while the chooser or dialog is being dismissed.
                                        Toast.makeText(getApplicationContext(), "Impossible de trouver une application et un compte de messagerie", Toast.LENGTH_LONG).show();
                                    }
                                    else  if(item == 4) {
                                        // An empty or null website address makes this option do
                                        // nothing.
                                        String url =currentCommerce.getSiteWeb();
                                        if(!TextUtils.isEmpty(url)) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            // A phone with no app for the URL leaves the tap
                                            // without any effect or message.
                                            try {
                                                startActivity(i);
                                            }
                                            catch (ActivityNotFoundException ignored) {
                                            }
                                        }
                                    }


                                }
                            }).show();
                }
            });
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences preferences = getSharedPreferences("gag_preferences",MODE_PRIVATE);
        // The menu appears only for an admin with a merchant loaded; in the network path the first
        // call finds null, and the invalidateOptionsMenu call in the callback runs it again.
        if(preferences.getString("type","").equals("admin") && currentCommerce!=null){
            getMenuInflater().inflate(R.menu.menu_affichage_marchand, menu);
            // The third menu item is the activation toggle, and its icon shows the action a tap
            // will take: cancel while "activé", check otherwise.
            if(currentCommerce.getEtat().equals("activé"))
                menu.getItem(2).setIcon(R.drawable.ic_cancel_black_24dp);
            else
                menu.getItem(2).setIcon(R.drawable.ic_check_circle_black_24dp);
        }
        // Returning true for every account type keeps the menu enabled even when nothing was
        // inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        SharedPreferences preferences = getSharedPreferences("gag_preferences",MODE_PRIVATE);
        // Any item chosen by a non-admin, including the up arrow, just closes the page.
        if(preferences.getString("type","").equals("admin")){
            int id = item.getItemId();
            if (id == R.id.supprimer) {
                // The progress bar is shown before confirmation; choosing NON hides it again.
                loading.setVisibility(View.VISIBLE);

                AlertDialog.Builder adb= new AlertDialog.Builder(AffichageMarchandActivity.this);
                adb.setTitle("Supression");
                adb.setIcon(R.drawable.ic_delete_blue_24dp);
                adb.setMessage("Etes vous sur de vouloir supprimer le marchand "+currentCommerce.getNom());
                adb.setPositiveButton  ("OUI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete request carries only the merchant id.
                        Call<Commerce> supprimerEntreprise = Utils.retrofitBuilder().supprimerEntreprise(currentCommerce.getId());
                        supprimerEntreprise.enqueue(new Callback<Commerce>() {
                            @Override
                            public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                // A 206 reply and an error reply both close the page and open a
                                // home page, and only the toast text differs; a network failure
                                // only closes the page.
                                if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                    loading.setVisibility(View.GONE);
                                    finish();
                                    Toast.makeText(AffichageMarchandActivity.this, "Succès! Le marchand "+currentCommerce.getNom()+" a été supprimé avec succès", Toast.LENGTH_LONG).show();
                                        finish();
                                        // The type is read again here; in this admin-only branch
                                        // it opens the admin home unless the stored type changed
                                        // in the meantime.
                                        if(preferences.getString("type","").equals("admin"))
                                            startActivity(new Intent(AffichageMarchandActivity.this,AccueilAdminActivity.class));
                                        else
                                            startActivity(new Intent(AffichageMarchandActivity.this,AccueilUserActivity.class));
                                }else{
                                    Toast.makeText(AffichageMarchandActivity.this, "Erreur! Le marchand "+currentCommerce.getNom()+" n' a pas été supprimée, Réessayer", Toast.LENGTH_LONG).show();
                                    finish();
                                    finish();
                                    if(preferences.getString("type","").equals("admin"))
                                        startActivity(new Intent(AffichageMarchandActivity.this,AccueilAdminActivity.class));
                                    else
                                        startActivity(new Intent(AffichageMarchandActivity.this,AccueilUserActivity.class));

                                }
                            }
                            @Override
                            public void onFailure(Call<Commerce> call, Throwable t) {
                                Toast.makeText(AffichageMarchandActivity.this, "Erreur! Le marchand "+currentCommerce.getNom()+"n' a pas été supprimée, Réessayer", Toast.LENGTH_LONG).show();
                                // A network failure closes the page without opening a home page,
                                // so the previous screen in the back stack shows.
                                finish();
                            }
                        });

                    }
                });
                adb.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress bar was shown when delete was chosen, so it is hidden here
                        // before the dialog goes away.
                        loading.setVisibility(View.GONE);
                        dialog.cancel();
                    }
                });
                adb.show();
            }else if (id == R.id.activer) {
                AlertDialog.Builder adb= new AlertDialog.Builder(AffichageMarchandActivity.this);
                // The dialog wording and icon follow the merchant's "etat" at the time of the tap.
                if(currentCommerce.getEtat().equals("activé"))
                {
                    adb.setTitle("Désactivation");
                    adb.setMessage("Etes vous sur de vouloir désactiver le marchand "+currentCommerce.getNom());
                    adb.setIcon(R.drawable.ic_cancel_black_24dp);
                }else
                {
                    adb.setTitle("Activation");
                    adb.setMessage("Etes vous sur de vouloir activer le marchand "+currentCommerce.getNom());
                    adb.setIcon(R.drawable.ic_check_circle_black_24dp);
                }
                adb.setPositiveButton  ("OUI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The icon is set from the current state before the request is sent; the
                        // page is closed by every reply anyway.
                        if(currentCommerce.getEtat().equals("activé"))
                            item.setIcon(R.drawable.ic_cancel_black_24dp);
                        else
                            item.setIcon(R.drawable.ic_check_circle_black_24dp);
                        loading.setVisibility(View.VISIBLE);
                        // The same call, with only the merchant id, serves for both activating and
                        // deactivating.
                        Call<Commerce> desactiverEntreprise = Utils.retrofitBuilder().desactiverEntreprise(currentCommerce.getId());
                        desactiverEntreprise.enqueue(new Callback<Commerce>() {
                            @Override
                            public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                    loading.setVisibility(View.GONE);
                                    finish();
                                    Toast.makeText(AffichageMarchandActivity.this, "Succès! Opération effectuée avec succès", Toast.LENGTH_LONG).show();
                                    finish();
                                    if(preferences.getString("type","").equals("admin"))
                                        startActivity(new Intent(AffichageMarchandActivity.this,AccueilAdminActivity.class));
                                    else
                                        startActivity(new Intent(AffichageMarchandActivity.this,AccueilUserActivity.class));

                                }else{
                                    Toast.makeText(AffichageMarchandActivity.this, "Erreur! Echec de l'opération", Toast.LENGTH_LONG).show();
                                    finish();
                                    finish();
                                    if(preferences.getString("type","").equals("admin"))
                                        startActivity(new Intent(AffichageMarchandActivity.this,AccueilAdminActivity.class));
                                    else
                                        startActivity(new Intent(AffichageMarchandActivity.this,AccueilUserActivity.class));
                                }
                            }
                            @Override
                            public void onFailure(Call<Commerce> call, Throwable t) {
                                Toast.makeText(AffichageMarchandActivity.this, "Erreur! Echec de l'opération", Toast.LENGTH_LONG).show();
                                // A network failure closes the page without opening a home page,
                                // just as for delete.
                                finish();
                                loading.setVisibility(View.GONE);

                            }
                        });

                    }
                });
                adb.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        loading.setVisibility(View.GONE);
                    }
                });
                adb.show();
            }else if (id == R.id.modifier) {
                // Editing happens in the form built by loadAddEntreprise, which becomes the outer
                // dialog.
                loadAddEntreprise();
            }else{
                // Any other admin item, including the up arrow, closes the page.
                finish();
            }
        }else{
            finish();
        }
        return true;
    }

    /**
     * Builds the merchant form as the outer dialog (show), filled from currentCommerce, with
     * categories taken from the cache first and then refreshed from the server. Retry,
     * add-category and cancel paths call it again, and each call builds a fresh form.
     */
    private void loadAddEntreprise() {
        LayoutInflater factory = LayoutInflater.from(AffichageMarchandActivity.this);
        final View alertDialogView = factory.inflate(R.layout.dialog_add_entreprise, null);
        final ProgressBar loading =alertDialogView.findViewById(R.id.loading);
        final TextView titre=alertDialogView.findViewById(R.id.section_action);
        titre.setText("Modifier Marchand");
        final Spinner spinCategorie=alertDialogView.findViewById(R.id.categorie);
        final SharedPreferences preferences = getSharedPreferences("gag_preferences",MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final Gson gson = new Gson();
        String jsonCategories = preferences.getString("listCategories", null);
        // The progress bar is hidden only when the server returns a non-empty list, or when a
        // category is added successfully; the cache alone leaves it visible.
        loading.setVisibility(View.VISIBLE);
        // Filling the spinner from the cache first lets the form be used before the server
        // answers.
        if (jsonCategories!= null) {
            ArrayList<Categorie> listCategories=gson.fromJson(jsonCategories,new TypeToken<ArrayList<Categorie>>() {}.getType());
            categories=listCategories;
            cats=new String[categories.size() + 1];
            // Position 0 is a blank placeholder meaning that no category is chosen, and validation
            // rejects it. Categories are matched to the merchant by label, not id.
            cats[0]=" ";
            for(int i=0;i<categories.size();i++){
                String cat=categories.get(i).getLibelle();
                Log.e("dieu",""+categories.get(i).getId());
                Log.e("dieu",categories.get(i).getLibelle());
                Log.e("dieu",""+i);
                cats[i + 1]=cat;
            }
            ArrayAdapter<String> catArrayAdapter = new  ArrayAdapter<>(AffichageMarchandActivity.this,
                    android.R.layout.simple_spinner_item, cats);
            catArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
            spinCategorie.setAdapter(catArrayAdapter);
            // The merchant's category is found by label with no break, so the last equal label
            // wins: [" ", "Alimentation", "Mode"] with "Mode" selects position 2, and no match
            // leaves position 0, which validation rejects.
            for(int i=0;i<cats.length;i++){
                if(currentCommerce.getCategorie().equals(cats[i]))
                {
                    spinCategorie.setSelection(i);
                }
            }
        }
        // The refresh can replace the spinner's adapter after the user has already chosen; the new
        // adapter then selects the merchant's stored category again.
        final Call<ArrayList<Categorie>> list = Utils.retrofitBuilder().listCategorie();
        list.enqueue(new Callback<ArrayList<Categorie>>() {
            @Override
            public void onResponse(Call<ArrayList<Categorie>> call, Response<ArrayList<Categorie>> response) {
                if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                    ArrayList<Categorie> data  =response.body();
                    // categories is replaced even by an empty list, while the spinner keeps
                    // whatever the cache put in it.
                    categories=data;
                    // An empty reply leaves the progress bar visible, since only the non-empty
                    // branch hides it.
                    if(data.isEmpty()){
                        // An empty server list is cached as "[]", and the spinner is left as it
                        // was.
                        editor.putString("listCategories", "[]").apply();
                        editor.commit();
                    }else{
                        String jsonCategories = gson.toJson(data);
                        editor.putString("listCategories",jsonCategories).apply();
                        editor.commit();
                        cats=new String[data.size() + 1];
                        cats[0]=" ";
                        for(int i=0;i<data.size();i++){
                            String cat=data.get(i).getLibelle();
                            cats[i + 1]=cat;
                        }
                        ArrayAdapter<String> catArrayAdapter = new  ArrayAdapter<>(AffichageMarchandActivity.this,
                                android.R.layout.simple_spinner_item, cats);
                        catArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
                        spinCategorie.setAdapter(catArrayAdapter);
                        for(int i=0;i<cats.length;i++){
                            if(currentCommerce.getCategorie().equals(cats[i]))
                            {
                                spinCategorie.setSelection(i);
                            }

                        }
                        loading.setVisibility(View.GONE);
                    }
                }else{
                    // Retry cancels show and rebuilds the form; show already points to this form
                    // because it is assigned at the end of this method, before any callback can
                    // run.
                    Snackbar.make(alertDialogView,"Erreur de chargement des catégories, Réessayer", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show.cancel();
                            loadAddEntreprise();
                        }
                    }).show();
                }
            }
            @Override
            public void onFailure(Call<ArrayList<Categorie>> call, Throwable t) {
                Snackbar.make(alertDialogView,"Erreur de chargement des catégories, Réessayer", Snackbar.LENGTH_INDEFINITE).setAction("Réessayer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show.cancel();
                        loadAddEntreprise();
                    }
                }).show();
            }
        });
        final EditText telephone = alertDialogView.findViewById(R.id.numero);
        final EditText tauxMin = alertDialogView.findViewById(R.id.tauxMin);
        final EditText tauxMax = alertDialogView.findViewById(R.id.tauxMax);
        final EditText nom = alertDialogView.findViewById(R.id.nom);
        final EditText siege = alertDialogView.findViewById(R.id.siege);
        Button btn_valider=alertDialogView.findViewById(R.id.btn_valider);
        Button btn_annuler=alertDialogView.findViewById(R.id.btn_annuler);
        final ImageView add_categorie=alertDialogView.findViewById(R.id.add);

        // Only phone, rates, name and seat are prefilled; the category comes from the spinner
        // selection above.
        telephone.setText(currentCommerce.getTelephone());
        tauxMin.setText(currentCommerce.getTauxMin());
        tauxMax.setText(currentCommerce.getTauxMax());
        nom.setText(currentCommerce.getNom());
        siege.setText(currentCommerce.getSiege());
        add_categorie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form is closed before the category dialog opens, and the new dialog is
                // stored in dialog while show keeps the closed form.
                show.cancel();
                LayoutInflater factory = LayoutInflater.from(view.getContext());
                final View alertDialogView = factory.inflate(R.layout.dialog_add_categorie, null);

                AlertDialog.Builder adb= new AlertDialog.Builder(view.getContext());

                final EditText cat =alertDialogView.findViewById(R.id.libelle);
                Button btn_valider=alertDialogView.findViewById(R.id.btn_valider);
                Button btn_annuler=alertDialogView.findViewById(R.id.btn_annuler);
                adb.setView(alertDialogView);
                btn_valider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label is trimmed, and an empty one gets a message without any
                        // request.
                        String  libelle=cat.getText().toString().trim();
                        if(TextUtils.isEmpty(libelle)){
                            Snackbar.make(alertDialogView,"Entrez le libellé de la catégorie", Snackbar.LENGTH_LONG)
                                    .setAction("Action",null).show();
                        }else{
                            // A new category is sent by label only.
                            Call<Categorie > addCategorie = Utils.retrofitBuilder().addCategorie(libelle);
                            addCategorie.enqueue(new Callback<Categorie>() {
                                @Override
                                public void onResponse(Call<Categorie> call, Response<Categorie> response) {
                                    if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                        loading.setVisibility(View.GONE);
                                        // Reopening the form fetches the category list again, so
                                        // the new label can appear; loadAddEntreprise never
                                        // assigns dialog, so the cancel on the next line still
                                        // closes the category dialog.
                                        loadAddEntreprise();
                                        dialog.cancel();
                                    }else{
                                        Snackbar.make(alertDialogView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                                .setAction("Action",null).show();

                                    }
                                }
                                @Override
                                public void onFailure(Call<Categorie> call, Throwable t) {
                                    Snackbar.make(alertDialogView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }
                            });
                        }
                    }
                });
                btn_annuler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling also reopens the form, because it was closed when this dialog
                        // opened.
                        dialog.cancel();
                        loadAddEntreprise();
                    }
                });

                dialog =adb.create();
                dialog.show();
            }
        });

        // Found by the same id in the same inflated view, so this is the same progress bar as
        // loading.
        final ProgressBar load =alertDialogView.findViewById(R.id.loading);
        AlertDialog.Builder adb= new AlertDialog.Builder(AffichageMarchandActivity.this);

        adb.setView(alertDialogView);
        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and only the first failure is shown: category, phone,
                // name, maximum rate, minimum rate, then seat.
                load.setVisibility(View.VISIBLE);
                final String text_telephone=telephone.getText().toString().trim();
                final String text_nom=nom.getText().toString().trim();
                final String text_siege=siege.getText().toString().trim();
                // Position 0 is the blank placeholder, so a form with no category chosen is
                // rejected.
                if(spinCategorie.getSelectedItemPosition()==0){
                    Snackbar.make(alertDialogView,"Choisissez la catégorie du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }else if(TextUtils.isEmpty(text_telephone)){
                    Snackbar.make(alertDialogView,"Entrez le numéro de téléphone du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }else if(TextUtils.isEmpty(text_nom)){
                    Snackbar.make(alertDialogView,"Entrez le nom du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }else if(Utils.nombre(tauxMax)==null){
                    Snackbar.make(alertDialogView,"Entrez le taux de ristourne maximum", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }else if(Utils.nombre(tauxMin)==null){
                    Snackbar.make(alertDialogView,"Entrez le taux de ristourne minimum", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }else if(TextUtils.isEmpty(text_siege)){
                    Snackbar.make(alertDialogView,"Entrez le siège du marchand", Snackbar.LENGTH_LONG)
                            .setAction("Action",null).show();
                }else{
                    // Both fields are known to hold a number here.
                    final Float  value_tauxMin=Float.parseFloat(tauxMin .getText().toString().trim());
                    final Float  value_tauxMax=Float.parseFloat(tauxMax .getText().toString().trim());
                    // Only a minimum above the maximum is rejected, so 5 and 5 are accepted.
                    if(value_tauxMin>value_tauxMax){
                        Snackbar.make(alertDialogView,"Entrez le taux de ristourne minimum doit etre inférieur au taux de ristourne maximum", Snackbar.LENGTH_LONG)
                                .setAction("Action",null).show();
                    }else{
                        // The merchant's current phone identifies it, while the typed phone may
                        // differ from it; the category is sent as the label shown in the spinner.
                        Call<Commerce>  updateEntreprise = Utils.retrofitBuilder().updateEntreprise(currentCommerce.getTelephone(),text_telephone,text_nom,text_siege,spinCategorie.getSelectedItem().toString(),value_tauxMin,value_tauxMax);
                        updateEntreprise.enqueue(new Callback<Commerce>() {
                            @Override
                            public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                                // On success the page closes and the admin home opens, so the
                                // changed merchant is not shown here again.
                                if(response.code()== HttpURLConnection.HTTP_PARTIAL){
                                    load.setVisibility(View.GONE);
                                    Toast.makeText(AffichageMarchandActivity.this, "Modification effectuée avec succès ! ", Toast.LENGTH_LONG).show();
                                    finish();
                                    Intent intent = new Intent(AffichageMarchandActivity.this,AccueilAdminActivity.class);
                                    startActivity(intent);
                                    show.cancel();
                                }else{
                                    Snackbar.make(alertDialogView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                            .setAction("Action",null).show();
                                }
                            }
                            @Override
                            public void onFailure(Call<Commerce> call, Throwable t) {
                                Snackbar.make(alertDialogView,"Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                        .setAction("Action",null).show();
                            }
                        });
                    }
                }
            }
        });
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.cancel();
            }
        });
        // Assigned before any request callback or button handler can run, so every show.cancel()
        // in this method closes this form.
        show =adb.create();
        show.show();
    }

}
