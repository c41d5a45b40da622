/*
 * Shows a message passed in the launching intent and, when the user confirms, validates a transfer
 * and then its notification on the server through two chained asynchronous calls. The device
 * vibrates for one second as the screen opens. The notification call is sent only after the
 * transfer call answers HTTP 206. The success snackbar, whose OK action leads to the admin home,
 * appears only when the second call also answers 206. Every other outcome hides the spinner and
 * shows an error snackbar, while cancelling or picking any menu item just closes the screen.
 */
package com.selnolix.globalachatgratuit.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.Virement;
import com.selnolix.globalachatgratuit.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        // Start vibration for 1s
        v.vibrate(1000);

        final Intent intent = getIntent();
        // The transfer id defaults to 0 when the extra is absent, and that 0 is then sent to the
        // server as is.
        final long id = intent.getLongExtra("id", 0);
        final TextView message = findViewById(R.id.message);
        final Button btn_valider= findViewById(R.id.btn_valider);
        final Button btn_annuler= findViewById(R.id.btn_annuler);

        message.setText(intent.getStringExtra("message"));

        btn_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The spinner is looked up on each click and captured by every callback below, and
                // each path through them hides it again.
                final ProgressBar loading = findViewById(R.id.loading);
                loading.setVisibility(View.VISIBLE);

                // On Android, Retrofit delivers enqueue callbacks on the main thread, which is why
                // the callbacks can change views directly.
                Call<Virement> validerVirement = Utils.retrofitBuilder().validerVirement(id);

                validerVirement.enqueue(new Callback<Virement>() {
                    @Override
                    public void onResponse(final Call<Virement> call, final Response<Virement> virementResponse) {


                        // Only HTTP 206 counts as success here. Any other status, 200 included,
                        // goes to the error branch and the notification is never validated.
                        if(virementResponse.code() == HttpURLConnection.HTTP_PARTIAL){

                            Log.e("noooo",intent.getLongExtra("notif", 0)+"");

                            // The notification id comes from the "notif" extra and defaults to 0.
                            // This second request is issued only after the transfer has been
                            // accepted.
                            Call<Notification> validerNotification = Utils.retrofitBuilder().validerNotification(intent.getLongExtra("notif", 0));

                            validerNotification.enqueue(new Callback<Notification>() {
                                @Override
                                public void onResponse(final Call<Notification> call, Response<Notification> response) {


                                    if(response.code() == HttpURLConnection.HTTP_PARTIAL){


                                        // LENGTH_INDEFINITE keeps the confirmation on screen until
                                        // it is dismissed, so the OK action stays available.
                                        Snackbar snackbar = Snackbar
                                                .make(view, "Validation effectuée avec succès", Snackbar.LENGTH_INDEFINITE)
                                                .setAction("OK", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // Only an admin validates transfers: back to his home.
                                                        // Finishing before starting the home screen removes
                                                        // this confirmation from the back stack.
                                                        VirementActivity.this.finish();
                                                        Intent intent = new Intent(VirementActivity.this, AccueilAdminActivity.class);
                                                        VirementActivity.this.startActivity(intent);


                                                    }
                                                });

                                        snackbar.setActionTextColor(Color.RED);
                                        View sbView = snackbar.getView();
                                        sbView.setBackgroundColor(Color.CYAN);
                                        // The text view id belongs to the support design library;
                                        // it is needed here to set black text on the cyan
                                        // background.
                                        TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
                                        textView.setTextColor(Color.BLACK);

                                        snackbar.show();

                                        loading.setVisibility(View.GONE);

                                    }
                                    else {
                                        loading.setVisibility(View.GONE);

                                        // The server's status message is placed directly in front
                                        // of the error text, with no separator between them.
                                        Snackbar.make(view, response.message()+"Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }


                                }

                                @Override
                                public void onFailure(Call<Notification> call, Throwable t) {
                                    loading.setVisibility(View.GONE);
                                    // Network or conversion failures of the notification call end
                                    // up here, after the transfer itself was already accepted.
                                    Snackbar.make(view, "Erreur de connexion, veuillez réessayer.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });

                        }
                        else {
                            loading.setVisibility(View.GONE);

                            Snackbar.make(view, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }


                    }

                    @Override
                    public void onFailure(Call<Virement> call, Throwable t) {
                        loading.setVisibility(View.GONE);

                        Snackbar.make(view, "Erreur! Veuillez réessayer", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
            }
        });

        // Cancelling closes the screen without any server call.
        btn_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VirementActivity.this.finish();
            }
        });
    }



    /**
     * Every menu item, the toolbar up arrow included, closes the screen, and returning true marks
     * the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.finish();
        return true;
    }

}
