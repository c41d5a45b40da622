/*
 * Lets a customer edit his name, first name, email and photo; the phone number is only shown, and
 * changing it goes through ChangeActivity. A photo is picked from the gallery, and
 * onActivityResult records its file path in mediaPath. The validate button checks the email, then
 * calls uploadFile, which builds a multipart request or a plain one depending on whether mediaPath
 * is set. On success an OK action restarts the app at OnboardingActivity.
 */
package com.selnolix.globalachatgratuit.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.activities.ChangeActivity;
import com.selnolix.globalachatgratuit.activities.OnboardingActivity;
import com.selnolix.globalachatgratuit.models.User;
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
 * Customer profile edit screen, the customer's version of MarchandActivity. Fields are filled from
 * "gag_preferences", sent to the server, and the server's reply is written back under the same keys.
 */
public class ProfilUserFragment extends Fragment {
    /**
     * Bound in onCreateView; uploadFile sends their trimmed text.
     */
    EditText nom, prenom, email;
    /**
     * A TextView, so the number can't be edited here, though its text is still sent with each
     * update.
     */
    TextView telephone;
    ImageView photo;
    ProgressBar loading;
    View rootView;
    /**
     * File path of the picked photo. It stays null until a photo is picked, and uploadFile then
     * sends the profile without a file.
     */
    String mediaPath;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profil_user, container, false);
        photo = rootView.findViewById(R.id.photo);
        nom = rootView.findViewById(R.id.nom);
        prenom = rootView.findViewById(R.id.prenom);
        email = rootView.findViewById(R.id.email);
        telephone = rootView.findViewById(R.id.telephone);
        loading = rootView.findViewById(R.id.loading);

        SharedPreferences preferences = getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
        // The photo is loaded only when a URL is stored; otherwise the image keeps its layout
        // default.
        if (!preferences.getString("photo", "").equals(""))
            Glide.with(photo.getContext()).load(preferences.getString("photo", "")).fallback(R.mipmap.loadphoto).into(photo);
        nom.setText(preferences.getString("nom", ""));
        prenom.setText(preferences.getString("prenom", ""));
        email.setText(preferences.getString("email", ""));
        telephone.setText(preferences.getString("telephone", ""));

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
            }
        });
        rootView.findViewById(R.id.changerNumero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ChangeActivity.class));
            }
        });
        rootView.findViewById(R.id.btn_valider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty email is accepted. A non-empty one must pass Utils.isValidEmail.
                if (email.getText().toString().trim().equals("") || Utils.isValidEmail(email.getText().toString().trim()))
                    uploadFile();
                else
                    Snackbar.make(rootView, "Veuillez entrer un email correct!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled picker or a null intent shows the "no image" Toast and leaves any
            // earlier mediaPath in place.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                // The MediaStore DATA column gives the file path that uploadFile opens as a File.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // Any exception in this block, a failed query included, ends in the generic error
                // Toast below.
                assert cursor != null;
                cursor.moveToFirst();
                // The path is stored before the preview is drawn, so the next upload uses it even
                // if the preview step fails.
                mediaPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                photo.setImageBitmap(BitmapFactory.decodeFile(mediaPath));
                cursor.close();
            } else {
                Toast.makeText(getActivity(), "Vous n'avez pas choisi d'image", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Erreur! Veuillez réessayer", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the profile: multipart through addProfil with a picked photo, else addProfil1.
     */
    private void uploadFile() {
        loading.setVisibility(View.VISIBLE);
        // Each field is read now and trimmed; a name typed as "  Ali " is sent as "Ali".
        Call<User> addProfil;
        if (mediaPath == null) {
            addProfil = Utils.retrofitBuilder().addProfil1(nom.getText().toString().trim(), prenom.getText().toString().trim(),
                    email.getText().toString().trim(), telephone.getText().toString().trim());
        } else {
            File file = new File(mediaPath);
            // The file goes under the form field "photo" with a wildcard media type and its own
            // file name; that name is also sent as a separate text part.
            RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), file.getName());
            addProfil = Utils.retrofitBuilder().addProfil(body, filename, nom.getText().toString().trim(), prenom.getText().toString().trim(),
                    email.getText().toString().trim(), telephone.getText().toString().trim());
        }
        addProfil.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                loading.setVisibility(View.GONE);
                // Only status 206 is success; any other code, 200 included, shows the failure
                // Snackbar.
                if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
                    // commit writes synchronously, so the stored profile is updated before
                    // OnboardingActivity restarts. The fragment must still be attached when the
                    // reply arrives, because getActivity is used here.
                    getActivity().getSharedPreferences("gag_preferences", Context.MODE_PRIVATE).edit()
                            .putString("nom", response.body().getNom())
                            .putString("prenom", response.body().getPrenom())
                            .putString("email", response.body().getEmail())
                            .putString("telephone", response.body().getTelephone())
                            .putString("photo", response.body().getPhoto())
                            .commit();

                    // LENGTH_INDEFINITE keeps the message on screen until OK is tapped.
                    Snackbar snackbar = Snackbar.make(rootView, "Succès, Modification du profil effectué avec succès!", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Back to a fresh home of the stored role, whose drawer header shows the new profile.
                                    startActivity(new Intent(getActivity(), OnboardingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    getActivity().finish();
                                }
                            });
                    snackbar.setActionTextColor(Color.RED);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(Color.CYAN);
                    ((TextView) sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.BLACK);
                    snackbar.show();
                } else {
                    Snackbar.make(rootView, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                loading.setVisibility(View.GONE);
                Snackbar.make(rootView, "Echec, Vérifier votre connexion internet et réessayer", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }
}
