/*
 * Declares the backend's HTTP API as a Retrofit interface. Each method maps one relative path
 * under ENDPOINT to a request and returns a Call, and nothing is sent until the caller enqueues or
 * executes it. Arguments go as form fields for @FormUrlEncoded methods, as multipart parts plus
 * URL query parameters for @Multipart ones, and as query parameters otherwise.
 * FirebaseMessagingService, for example, calls entreprise through Utils.retrofitBuilder() and
 * enqueues it.
 */
package com.selnolix.globalachatgratuit;

import com.selnolix.globalachatgratuit.models.Bonis;
import com.selnolix.globalachatgratuit.models.Categorie;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Note;
import com.selnolix.globalachatgratuit.models.Notification;
import com.selnolix.globalachatgratuit.models.Promotion;
import com.selnolix.globalachatgratuit.models.ResetPin;
import com.selnolix.globalachatgratuit.models.Statistique;
import com.selnolix.globalachatgratuit.models.Sugestion;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.models.TransactionEntreprise;
import com.selnolix.globalachatgratuit.models.User;
import com.selnolix.globalachatgratuit.models.Virement;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface GagService {
    /**
     * Base URL for every path below. It ends with a slash, so relative paths such as "registrer"
     * resolve beneath it instead of replacing its last segment.
     */
    String ENDPOINT = "https://backend.example/";

    @FormUrlEncoded
    @POST("registrer")
    Call<User> registrer(@Field("telephone") String telephone, @Field("phoneID") String phoneID);

    @FormUrlEncoded
    @POST("registrer-validate")
    Call<User> registrerValidate(@Field("telephone") String telephone);

    /**
     * GET with query parameters only, so userId and code are sent in the URL.
     */
    @GET("reset")
    Call<ResetPin> reset(@Query("userId") long userId, @Query("code") String code);

    /**
     * Multipart upload: fichier is an already-named file part and photo is a part named photo,
     * while the profile text goes in the query string rather than in parts.
     */
    @Multipart
    @POST("add-profil")
    Call<User> addProfil(@Part MultipartBody.Part fichier, @Part("photo") RequestBody photo, @Query("nom") String nom, @Query("prenom") String prenom, @Query("email") String email, @Query("telephone") String telephone);

    /**
     * Same path as addProfil without the two parts; every value travels in the query string.
     */
    @POST("add-profil")
    Call<User> addProfil1(@Query("nom") String nom, @Query("prenom") String prenom, @Query("email") String email, @Query("telephone") String telephone);

    @FormUrlEncoded
    @POST("pass")
    Call<User> pass(@Field("telephone") String telephone, @Field("pass") String pass);

    @GET("changer-numero")
    Call<User> changerNumero(@Query("oldTelephone") String oldTelephone, @Query("newTelephone") String newTelephone, @Query("token") String token);

    @FormUrlEncoded
    @POST("add-note")
    Call<Note> addNote(@Field("userId") long userId, @Field("entrepriseId") long entrepriseId, @Field("note") float note, @Field("commentaire") String commentaire);

    /**
     * Parameter order is entrepriseId then userId, the reverse of addNote; a swapped call still
     * compiles because both are long.
     */
    @GET("check-note")
    Call<Note> checkNote(@Query("entrepriseId") long entrepriseId, @Query("userId") long userId);

    /**
     * Serves the business lookup that FirebaseMessagingService makes, which acts only on a 206
     * status and reads getEtat() from the body.
     */
    @GET("entreprise")
    Call<Commerce> entreprise(@Query("entrepriseId") long entrepriseId);

    /**
     * taux is a boxed Float, so a null value is left out of the form instead of being sent; the
     * amount goes as a String.
     */
    @FormUrlEncoded
    @POST("add-transaction")
    Call<Transaction> addTransaction(@Field("telephone") String telephone, @Field("montant") String montant, @Field("entrepriseId") long entrepriseId, @Field("taux") Float taux);

    @GET("annuler-transaction")
    Call<Transaction> annulerTransaction(@Query("transactionId") long transactionId);

    @GET("valider-transaction")
    Call<Transaction> validerTransaction(@Query("transactionId") long transactionId);

    @GET("valider-notification")
    Call<Notification> validerNotification(@Query("notifId") long notifId);

    @GET("valider-sugestion")
    Call<Sugestion> validerSugestion(@Query("sugestionId") long sugestionId);

    @GET("valider-reset")
    Call<ResetPin> validerReset(@Query("resetId") long resetId);

    @GET("afficher-notification")
    Call<User> afficherNotification(@Query("userId") long userId);

    @GET("list-notification")
    Call<ArrayList<Notification>> listNotification(@Query("userId") long userId);

    @GET("list-reset")
    Call<ArrayList<ResetPin>> listReset();

    @GET("group-transaction-entreprise")
    Call<ArrayList<TransactionEntreprise>> entrepriseTransaction();

    @GET("group-transaction-user")
    Call<ArrayList<TransactionEntreprise>> entrepriseTransactionUser(@Query("userId") long userId);

    @GET("list-transaction-user")
    Call<ArrayList<Transaction>> listTransUser(@Query("userId") long userId);

    @GET("list-transaction-entreprise")
    Call<ArrayList<Transaction>> listTransEntreprise(@Query("entrepriseId") long entrepriseId);

    /**
     * Both rates are boxed Floats and a null one is omitted from the form, so a call can leave
     * either rate out of the request.
     */
    @FormUrlEncoded
    @POST("modify-entreprise")
    Call<Commerce> modifyEntreprise(@Field("tauxMin") Float tauxMin, @Field("tauxMax") Float tauxMax, @Field("entrepriseId") long entrepriseId);

    @FormUrlEncoded
    @POST("create-entreprise")
    Call<Commerce> addEntreprise(@Field("telephone") String telephone, @Field("nom") String nom, @Field("siege") String siege, @Field("categorie") String categorie, @Field("tauxMin") Float tauxMin, @Field("tauxMax") Float tauxMax);

    @FormUrlEncoded
    @POST("update-entreprise")
    Call<Commerce> updateEntreprise(@Field("entrepriseTelephone") String entrepriseTelephone, @Field("telephone") String telephone, @Field("nom") String nom, @Field("siege") String siege, @Field("categorie") String categorie, @Field("tauxMin") Float tauxMin, @Field("tauxMax") Float tauxMax);

    @GET("list-transaction")
    Call<ArrayList<Transaction>> listTransaction();

    /**
     * duree is an int and type a String, and this pair recurs in the filtered list calls below,
     * always appended to the query.
     */
    @GET("solde-entreprise")
    Call<ArrayList<TransactionEntreprise>> soldeEntreprise(@Query("duree") int duree, @Query("type") String type);

    @GET("solde-entreprise-user")
    Call<ArrayList<TransactionEntreprise>> soldeEntrepriseUser(@Query("duree") int duree, @Query("type") String type, @Query("userId") long userId);

    @GET("transaction-user")
    Call<ArrayList<Transaction>> transactionUser(@Query("duree") int duree, @Query("type") String type, @Query("userId") long userId);

    @GET("transaction-entreprise")
    Call<ArrayList<Transaction>> transactionEntreprise(@Query("duree") int duree, @Query("type") String type, @Query("entrepriseId") long entrepriseId);

    /**
     * Four query parameters with two longs side by side; passing them in the wrong order compiles
     * without complaint.
     */
    @GET("transaction-user-entreprise")
    Call<ArrayList<Transaction>> transactionUserEntreprise(@Query("duree") int duree, @Query("type") String type ,@Query("entrepriseId") long entrepriseId, @Query("userId") long userId);

    @GET("transaction")
    Call<ArrayList<Transaction>> transaction(@Query("duree") int duree, @Query("type") String type);

    @FormUrlEncoded
    @POST("add-sugestion")
    Call<Sugestion> addSugestion(@Field("userId") long userId, @Field("nom") String nom, @Field("numero") String numero);

    /**
     * Takes its id as a String, unlike the long ids elsewhere; Retrofit sends either form as query
     * text.
     */
    @GET("list-sugestion")
    Call<ArrayList<Sugestion>> listSugestion(@Query("userId") String userId);

    @GET("total-bonis")
    Call<Bonis> totalBonis(@Query("userId") long userId);

    @GET("list-note-entreprise")
    Call<ArrayList<Note>> listNoteEntreprise(@Query("entrepriseId") long entrepriseId);

    /**
     * Multipart variant of add-entreprise: the file goes in the file part and everything else in
     * the query. The double coordinates are sent in their string form and the rates as Strings.
     */
    @Multipart
    @POST("add-entreprise")
    Call<Commerce> profilEntreprise(@Part MultipartBody.Part fichier, @Part("photo") RequestBody photo, @Query("nom") String nom, @Query("description") String description, @Query("siege") String siege, @Query("telephone") String telephone, @Query("latitude") double latitude, @Query("longitude") double longitude, @Query("email") String email, @Query("site") String site, @Query("facebook") String facebook, @Query("tauxMin") String tauxMin, @Query("tauxMax") String tauxMax);

    /**
     * Same path and query parameters as profilEntreprise, without the file and photo parts.
     */
    @POST("add-entreprise")
    Call<Commerce> profilEntreprise1(@Query("nom") String nom, @Query("description") String description, @Query("siege") String siege, @Query("telephone") String telephone, @Query("latitude") double latitude, @Query("longitude") double longitude, @Query("email") String email, @Query("site") String site, @Query("facebook") String facebook, @Query("tauxMin") String tauxMin, @Query("tauxMax") String tauxMax);

    @GET("supprimer-entreprise")
    Call<Commerce> supprimerEntreprise(@Query("entrepriseId") long entrepriseId);

    @GET("desactiver-entreprise")
    Call<Commerce> desactiverEntreprise(@Query("entrepriseId") long entrepriseId);

    @GET("check-entreprise")
    Call<Commerce> checkEntreprise(@Query("telephone") String telephone);

    @FormUrlEncoded
    @POST("add-categorie")
    Call<Categorie> addCategorie(@Field("libelle") String libelle);

    @GET("list-categorie")
    Call<ArrayList<Categorie>> listCategorie();

    /**
     * Filters by category and position; latitude and longitude are primitives, so they are always
     * sent, even when zero.
     */
    @GET("list-entreprise")
    Call<ArrayList<Commerce>> listEntreprise(@Query("categorieId") long categorieId, @Query("latitude") double latitude, @Query("longitude") double longitude, @Query("type") String type);

    @Multipart
    @POST("add-promotion")
    Call<Promotion> addPromotion(@Part MultipartBody.Part fichier, @Part("photo") RequestBody photo, @Query("nom") String nom, @Query("description") String description, @Query("entrepriseId") long entrepriseId);

    @FormUrlEncoded
    @POST("modify-categorie")
    Call<Categorie> modifyCategorie(@Field("nom") String nom, @Field("categorieId") long categorieId);

    @GET("statistiques")
    Call<Statistique> statistiques();

    /**
     * The only form-encoded POST among the virement calls; validerVirement and checkVirement send
     * their id in the query instead.
     */
    @FormUrlEncoded
    @POST("envoyer-virement")
    Call<Virement> envoyerVirement(@Field("virementId") long virementId);

    @GET("valider-virement")
    Call<Virement> validerVirement(@Query("virementId") long virementId);

    /**
     * Like listSugestion, takes its id as a String, while checkVirement takes the same
     * entrepriseId as a long.
     */
    @GET("list-virement")
    Call<ArrayList<Virement>> listVirement(@Query("entrepriseId") String entrepriseId);

    @GET("check-virement")
    Call<Virement> checkVirement(@Query("entrepriseId") long entrepriseId);
}
