/*
 * Lets the user pick a gallery photo, type a title and description, and send them in one multipart
 * call to Utils.retrofitBuilder().addPromotion. Tapping the photo starts the picker, and
 * onActivityResult turns the returned Uri into a file path in mediaPath. The submit button uploads
 * only once mediaPath and a non-blank title are set. The id sent comes from "entrepriseId" in
 * "gag_preferences". The screen closes only on a 206 reply; any other reply or a failure shows a
 * snackbar and keeps the form.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Promotion;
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
 * Adds a promotion (title, description and a photo from the gallery) to the stored merchant.
 */
public class AddPromotionActivity extends AppCompatActivity {
    EditText nom, description;
    ImageView photo;
    ProgressBar loading;
    CoordinatorLayout coordinatorLayout;
    /**
     * File path of the picked photo; the endpoint has no variant without a file.
     */
    String mediaPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_promotion);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nouvelle promotion");

        nom = findViewById(R.id.nom);
        description = findViewById(R.id.description);
        photo = findViewById(R.id.photo);
        loading = findViewById(R.id.loading);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(galleryIntent, 0);
            }
        });

        findViewById(R.id.btn_valider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // trim makes a title of only spaces count as empty; the description may stay
                // empty.
                if (mediaPath == null || nom.getText().toString().trim().equals(""))
                    Snackbar.make(coordinatorLayout, "Veuillez choisir une photo et entrer un titre!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                else
                    uploadFile();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any other result, a cancelled pick included, shows the no-image toast and keeps the
            // previous mediaPath.
            if (requestCode == 0 && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                // The DATA column holds a file path, which File and BitmapFactory.decodeFile below
                // need in place of the Uri.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                assert cursor != null;
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                mediaPath = cursor.getString(columnIndex);
                photo.setImageBitmap(BitmapFactory.decodeFile(mediaPath));
                cursor.close();
            } else {
                Toast.makeText(this, "Vous n'avez pas choisi d'image", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Erreur! Veuillez réessayer", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The photo part is named "photo" and carries the file's own name. That name is also sent
     * again as a separate plain-text part.
     */
    private void uploadFile() {
        // The spinner stays visible until one of the two callbacks hides it.
        loading.setVisibility(View.VISIBLE);
        File file = new File(mediaPath);
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);
        RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), file.getName());

        Call<Promotion> addPromotion = Utils.retrofitBuilder().addPromotion(body, filename,
                nom.getText().toString().trim(), description.getText().toString().trim(),
                getSharedPreferences("gag_preferences", MODE_PRIVATE).getLong("entrepriseId", 0));
        addPromotion.enqueue(new Callback<Promotion>() {
            @Override
            public void onResponse(Call<Promotion> call, Response<Promotion> response) {
                loading.setVisibility(View.GONE);
                // Success is HTTP 206 (HTTP_PARTIAL) only. Any other code, 200 and 201 included,
                // shows the failure snackbar.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    Toast.makeText(AddPromotionActivity.this, "Succès, promotion ajoutée!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Snackbar.make(coordinatorLayout, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }

            @Override
            public void onFailure(Call<Promotion> call, Throwable t) {
                loading.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * The item id is never checked, so every action bar item finishes the activity and reports it
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen
        finish();
        return true;
    }
}
