/*
 * Lets a merchant edit their shop profile. onCreate fills the form from the "gag_preferences"
 * store, offers to fill the position from GPSTracker, and wires the photo and validate buttons.
 * Tapping the photo opens the gallery, and onActivityResult keeps the chosen path in mediaPath;
 * when the user comes back from location settings, it reads the GPS position again. Validating
 * calls uploadFile, which picks the plain or the multipart Retrofit call depending on whether
 * mediaPath is set, and on a 206 reply saves the returned Commerce through the shared preferences
 * editor. The action bar menu opens the promotion or number-change screens, and any other item
 * closes the activity.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.GPSTracker;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The widgets are kept as fields so the location dialog, the activity-result handler and the
 * asynchronous network callbacks can all reach them after onCreate has bound them.
 */
public class MarchandActivity extends AppCompatActivity {
    EditText nom, description, siege, email, site, facebook, latitude, longitude, tauxMin, tauxMax, telephone;
    Button btnValider;
    CoordinatorLayout coordinatorLayout;
    ProgressBar loading;
    TextView nomFichier, categorie;
    /**
     * onActivityResult uses this code to tell the location settings screen apart from the gallery
     * pick, which uses 0, so the two codes must stay different.
     */
    static final int LOCATION_SETTINGS_REQUEST = 1;
    ImageView photo;
    /**
     * Filesystem path of the picked image, read from the MediaStore DATA column. It stays null
     * until a pick succeeds, and while it is null uploadFile sends the profile without a photo.
     */
    String mediaPath;
    /**
     * Replaced by a new tracker each time the user returns from location settings, so the
     * availability check runs again with the new settings.
     */
    public GPSTracker gps;
    /**
     * Last position read from the tracker, starting at 0. It is only copied into the latitude and
     * longitude fields, and those fields, not these doubles, are what uploadFile parses and sends.
     */
    public double lati = 0, longi = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marchand);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // To get the localisation
        gps = new GPSTracker(this);

        getSupportActionBar().setTitle("Profil");

        //Initialisation des widgets
        photo = findViewById(R.id.photo);
        loading = findViewById(R.id.loading);
        nom = findViewById(R.id.nom);
        description = findViewById(R.id.description);
        siege = findViewById(R.id.siege);
        email = findViewById(R.id.email);
        site = findViewById(R.id.site);
        facebook = findViewById(R.id.facebook);
        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        tauxMin = findViewById(R.id.tauxMin);
        tauxMax = findViewById(R.id.tauxMax);
        telephone = findViewById(R.id.telephone);
        loading = findViewById(R.id.loading);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        nomFichier = findViewById(R.id.filename1);

        categorie = findViewById(R.id.categorie);

        //récupérer les valeurs sauvegardées
        SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        //assignaation des variables

        categorie.setText(preferences.getString("categorie", ""));
        telephone.setText(preferences.getString("entrepriseTelephone", ""));
        //Affichage de la photo
        if (!preferences.getString("entreprisePhoto", "").equals(""))
            Glide.with(photo.getContext()).load(preferences.getString("entreprisePhoto", "")).fallback(R.mipmap.loadphoto).into(photo);
        nom.setText(preferences.getString("entrepriseNom", ""));
        description.setText(preferences.getString("description", ""));
        email.setText(preferences.getString("entrepriseEmail", ""));
        siege.setText(preferences.getString("siege", ""));
        site.setText(preferences.getString("site", ""));
        facebook.setText(preferences.getString("facebook", ""));
        // getFloat returns a float, and concatenating it with "" gives its decimal text, so a
        // stored 4.25 shows as "4.25". These four keys must hold floats, because
        // SharedPreferences.getFloat throws ClassCastException when a key holds another type.
        longitude.setText(preferences.getFloat("longitude", 0) + "");
        latitude.setText(preferences.getFloat("latitude", 0) + "");
        tauxMin.setText(preferences.getFloat("tauxMin", 0) + "");
        tauxMax.setText(preferences.getFloat("tauxMax", 0) + "");

        //AlertDialog.Builder
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The dialog is built and shown on every onCreate, so it appears again whenever the
        // activity is recreated, for example after a rotation.
        adb.setTitle("Autoriser la géolocalisation");
        adb.setIcon(R.drawable.ic_pin_drop_black_24dp);
        adb.setMessage("Activez votre géolocalisaton et donnez à votre boutique une grande visibilité.");
        adb.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When a position is available, it is written straight into the two fields and
                // replaces the values loaded from the preferences. Otherwise an indefinite
                // snackbar offers to open the system location settings.
                if (gps.canGetLocation()) {
                    lati = gps.getLatitude();
                    longi = gps.getLongitude();
                    latitude.setText(lati+"");
                    longitude.setText(longi+"");
                } else {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, "GPS INACTIF ! Veuillez l'activer", Snackbar.LENGTH_INDEFINITE)
                            .setAction("ACTIVER", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intentRedirectionGPSSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // NO_HISTORY keeps the settings screen out of the back stack
                                    // once the user leaves it. The return is handled in
                                    // onActivityResult under LOCATION_SETTINGS_REQUEST.
                                    intentRedirectionGPSSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivityForResult(intentRedirectionGPSSettings, LOCATION_SETTINGS_REQUEST);
                                }
                            });
                    // Changing action button text color
                    snackbar.setActionTextColor(Color.RED);

                    View sbView = snackbar.getView();

                    // To change snackbar background
                    sbView.setBackgroundColor(Color.CYAN);
                    // snackbar_text is the design library's id for the message view inside a
                    // Snackbar. Looking it up lets the code put the pin icon on the right of the
                    // message and turn the text black so it stays readable on the cyan background.
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pin_drop_black_24dp, 0);
                    textView.setTextColor(Color.BLACK);

                    snackbar.show();//fin snackbar
                }
            }
        });
        adb.setNegativeButton("NON", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();//annuler le Alert Dialog
            }
        });
        adb.show();//afficher le Alert Dialog
        
        btnValider = findViewById(R.id.btn_valider);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the external images URI returns a content URI for the chosen
                // picture. Request code 0 is what onActivityResult checks to recognise this pick.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // Start the Intent
                startActivityForResult(galleryIntent, 0);
            }
        });

        //Mettre à jour le profil
        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position must hold numbers; an empty or mistyped one is refused here.
                if (Utils.nombre(latitude) == null || Utils.nombre(longitude) == null) {
                    Snackbar.make(coordinatorLayout, "Veuillez entrer une latitude et une longitude correctes!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }
                // An empty email is accepted. A non-empty one must pass Utils.isValidEmail before
                // anything is sent.
                if (email.getText().toString().trim().equals(""))
                    uploadFile();//envoyer la requete sans l'email
                else if (Utils.isValidEmail(email.getText().toString().trim())) {
                    uploadFile();//envoyer la requeteavec l'email verifié
                } else
                    Snackbar.make(coordinatorLayout, "Veuillez entrer un email correct!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();//email invalid
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCATION_SETTINGS_REQUEST)//si on revient des pramètres GPS
        {
            // resultCode is not checked, because the settings screen is only opened to let the
            // user switch location on. A fresh tracker is built and the fields are refilled only
            // if it can now locate; otherwise they keep their current values and no message is
            // shown.
            gps = new GPSTracker(this);//Localisation
            if (gps.canGetLocation()) {
                lati = gps.getLatitude();
                longi = gps.getLongitude();
                latitude.setText(lati+"");
                longitude.setText(longi+"");
            }
        } else {
            // Any exception from the query, the cursor or the bitmap decode lands in the catch
            // below and shows a generic error toast instead of crashing the screen.
            try {
                // A result counts as a pick only when it has code 0, RESULT_OK and a non-null
                // intent. A cancelled pick shows the no-image toast.
                if (requestCode == 0 && resultCode == RESULT_OK && null != data) {

                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Move to first row
                    assert cursor != null;
                    cursor.moveToFirst();

                    try {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // mediaPath keeps this path for uploadFile. A later cancelled pick goes to
                        // the toast branch and leaves the earlier path, and the photo it points
                        // to, in place.
                        mediaPath = cursor.getString(columnIndex);
                        // Set the Image in ImageView for Previewing the Media
                        nomFichier.setText(mediaPath);
                        photo.setImageBitmap(BitmapFactory.decodeFile(mediaPath));
                    } finally {
                        // The finally block closes the cursor whether or not reading the path or
                        // decoding the preview throws.
                        cursor.close();
                    }
                } else {
                    Toast.makeText(this, "Vous n'avez pas choisi d'image", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Erreur! Veuillez réessayer", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the form to the server. With no photo picked it uses profilEntreprise1; with a photo
     * it uses the multipart profilEntreprise, which adds the image part and its name. Both calls
     * take the same trimmed fields in the same order, with latitude and longitude parsed to float.
     * enqueue runs the request in the background, and the progress bar shown here is hidden again
     * in every response and failure branch.
     */
    private void uploadFile() {
        //préference
        SharedPreferences preferences = getSharedPreferences("gag_preferences", MODE_PRIVATE);
        // The editor is created before the request so the callback can write into the same
        // "gag_preferences" store that onCreate reads.
        final SharedPreferences.Editor editor = preferences.edit();//objet permettant de stocker une valeur
        loading.setVisibility(View.VISIBLE);
        // Without a chosen photo, send the profile without a file
        if (mediaPath == null) {
            // Latitude and longitude hold text that Float.parseFloat accepts (checked on
            // validate), such as the "0.0" that onCreate fills in. The rates are sent as raw text.
            Call<Commerce> ProfilEntreprise = Utils.retrofitBuilder()
                    .profilEntreprise1(nom.getText().toString().trim(),
                            description.getText().toString().trim(), siege.getText().toString().trim(),
                            telephone.getText().toString().trim(),
                            Float.parseFloat(latitude.getText().toString().trim()),
                            Float.parseFloat(longitude.getText().toString().trim()),
                            email.getText().toString().trim(),
                            site.getText().toString().trim(), facebook.getText().toString().trim(),
                            tauxMin.getText().toString().trim(),
                            tauxMax.getText().toString().trim());
            ProfilEntreprise.enqueue(new Callback<Commerce>() {
                @Override
                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                    // Only HTTP 206 (HTTP_PARTIAL) counts as success. Any other status, 200
                    // included, goes to the failure snackbar, so this check and the server's reply
                    // code must agree.
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        loading.setVisibility(View.GONE);
                        // The editor and the returned Commerce go to Utils.saveEntreprise before
                        // the editor is written, so whatever it stores in gag_preferences is what
                        // onCreate loads next time.
                        Utils.saveEntreprise(editor, response.body());
                        editor.apply();
                        editor.commit();

                        // The indefinite snackbar keeps the user on the form until they tap OK. OK
                        // opens AccueilMarchandActivity and closes this activity.
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Succès, Modification du profil effectué avec succès!", Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        startActivity(new Intent(MarchandActivity.this, AccueilMarchandActivity.class));
                                        finish();
                                    }
                                });

                        // Changing action button text color
                        snackbar.setActionTextColor(Color.RED);

                        View sbView = snackbar.getView();

                        // To change snackbar background
                        sbView.setBackgroundColor(Color.CYAN);
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.BLACK);
                        snackbar.show();
                    } else {
                        loading.setVisibility(View.GONE);
                        // Non-206 replies reuse the connection-failure message, so the user sees a
                        // server rejection the same way as a network error.
                        Snackbar.make(coordinatorLayout, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }

                @Override
                public void onFailure(Call<Commerce> call, Throwable t) {
                    // Retrofit calls this when the request cannot be completed, for example on a
                    // network error. The progress bar is hidden and the user can press validate
                    // again.
                    loading.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });

        } else {
            File file = new File(mediaPath);

            //create RequestBody instance from file
            RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);

            //creating request body for file
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), file.getName());

            // Takes the same arguments as the call without a photo, preceded by the image part and
            // its name. A latitude field holding 48.8566123 is sent as the nearest float, about
            // 48.85661, since a float keeps roughly seven significant digits.
            Call<Commerce> ProfilEntreprise = Utils.retrofitBuilder()
                    .profilEntreprise(body, filename, nom.getText().toString().trim(),
                            description.getText().toString().trim(), siege.getText().toString().trim(),
                            telephone.getText().toString().trim(),
                            Float.parseFloat(latitude.getText().toString().trim()),
                            Float.parseFloat(longitude.getText().toString().trim()),
                            email.getText().toString().trim(),
                            site.getText().toString().trim(), facebook.getText().toString().trim(),
                            tauxMin.getText().toString().trim(),
                            tauxMax.getText().toString().trim());

            ProfilEntreprise.enqueue(new Callback<Commerce>() {
                @Override
                public void onResponse(Call<Commerce> call, Response<Commerce> response) {
                    // Uses the same 206-only success rule and the same messages as the branch
                    // without a photo, so a change to one callback must be made to the other as
                    // well.
                    if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                        loading.setVisibility(View.GONE);

                        Utils.saveEntreprise(editor, response.body());
                        editor.apply();
                        editor.commit();

                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Succès, Modification du profil effectué avec succès!", Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        startActivity(new Intent(MarchandActivity.this, AccueilMarchandActivity.class));
                                        finish();
                                    }
                                });

                        // Changing action button text color
                        snackbar.setActionTextColor(Color.RED);

                        View sbView = snackbar.getView();

                        // To change snackbar background
                        sbView.setBackgroundColor(Color.CYAN);
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.BLACK);
                        snackbar.show();
                    } else {
                        loading.setVisibility(View.GONE);
                        Snackbar.make(coordinatorLayout, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }

                @Override
                public void onFailure(Call<Commerce> call, Throwable t) {
                    loading.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profil_marchand, menu);
        // Returning true makes the items inflated from menu_profil_marchand appear in the action
        // bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

       // The add item opens AddPromotionActivity and changerNumero opens ChangeActivity, and both
       // leave this screen on the stack. Every other item finishes the activity, including the
       // home arrow enabled in onCreate.
       if (id == R.id.add) {
            startActivity(new Intent(this, AddPromotionActivity.class));
        }else if (id == R.id.changerNumero) {
            startActivity(new Intent(this, ChangeActivity.class));
        }else
            finish();
        return true;
    }
}
