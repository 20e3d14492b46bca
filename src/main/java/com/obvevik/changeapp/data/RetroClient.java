/*
 * Builds one Retrofit client for the app's REST API and declares every endpoint in
 * RetroClientInterface. Each getInstance call first refreshes the static bearer token from
 * AuthService. Only the first call builds the OkHttp client, with a 10 MiB response cache and two
 * interceptors, reads the base URL from a string resource and adds Gson and RxJava 2 adapters. The
 * first interceptor adds the auth headers and raises AuthService's loading flag; the second lowers
 * it when the response or failure comes back. Endpoints return a Call, used with enqueue or
 * execute, or an Observable.
 */
package com.obvevik.changeapp.data;

import android.content.res.Resources;

import com.obvevik.changeapp.ChApp;
import com.obvevik.changeapp.R;
import com.obvevik.changeapp.auth.AuthService;
import com.obvevik.changeapp.auth.CustomerResponse;
import com.obvevik.changeapp.auth.UserResponse;
import com.obvevik.changeapp.screens.Achievement.data.ScoreRankDetails;
import com.obvevik.changeapp.screens.chat.data.MarkAsReadResponse;
import com.obvevik.changeapp.screens.chat.data.MessageResponse;
import com.obvevik.changeapp.screens.chat.data.SendMessageResponse;
import com.obvevik.changeapp.screens.contact.data.ContactResponse;
import com.obvevik.changeapp.screens.home.data.FeedItemResponse;
import com.obvevik.changeapp.screens.module.course.data.ContractCourse;
import com.obvevik.changeapp.screens.module.data.ModuleResponse;
import com.obvevik.changeapp.screens.module.duel.data.QuizData;
import com.obvevik.changeapp.screens.module.lesson.data.InputFinishedResponse;
import com.obvevik.changeapp.screens.module.lesson.data.LessonResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.Note;
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.NoteDeletedResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.data.AudioImageResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.data.FollowResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentPostResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentResponse;
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingResponse;
import com.obvevik.changeapp.screens.module.questions.data.UserAnswer;
import com.obvevik.changeapp.screens.news.NewsResponse;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Verwaltet die API Endpoint-Abfragen. Daten werden hier Serverseitig per REST Abgefragt .
 * Von diesem Punkt aus wird die Haupt-Url definiert und alle benoetigten API calls
 * spezifiziiert. Die Rückgabetypen sind als Response Objekte definiert. Diese werden in
 * Form eines Retrofit Call Objekts (bzw. eines RxJava Observables) umgeben, um per .enqueue() oder .excute()
 * einen asyncronen bzw synchronen Call zu machen
 */
public class RetroClient {

    /**
     * The header interceptor reads this field anew for each request, so a token refreshed by a
     * later getInstance call also applies to the already built client; until the next getInstance
     * call, requests keep the last value.
     */
    public static String token;

    public static RetroClientInterface getInstance() {

        // This runs before the null check, so every call refreshes the token, even when the client
        // already exists; if the LiveData holds no value, string concatenation makes the header
        // read "Bearer null".
        token = AuthService.INSTANCE.getBearerToken().getValue();

        // Later calls skip all of this setup and return the cached proxy; changes to the cache,
        // interceptors or base URL apply only to the first build.
        if(clientInstance == null) {
            File httpCacheDirectory = new File(ChApp.Companion.getInstance().getApplicationContext().getCacheDir(), "responses");
            // 10 * 1024 * 1024 = 10,485,760 bytes; OkHttp removes older entries once the
            // "responses" folder goes past this size.
            int cacheSize = 10 * 1024 * 1024; // 10 MiB
            Cache cache = new Cache(httpCacheDirectory, cacheSize);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);


            // Application interceptors run in the order they are added: the header interceptor
            // runs first, and its chain.proceed goes through the loading-flag interceptor before
            // the network call.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor( chain -> {
                        // newBuilder copies the original request; addHeader appends, so a request
                        // that already carries either header would send it twice.
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Tim-Auth-Token", "YOUR_TIM_AUTH_TOKEN")
                                .addHeader("Authorization","Bearer "+token)
                                .build();

                        // postValue rather than setValue because interceptors run on OkHttp worker
                        // threads; LiveData hands the value to observers on the main thread later.
                        AuthService.INSTANCE.isLoading().postValue(true);

                        return chain.proceed(newRequest);
                    } )
                    .addInterceptor(chain -> {
                        // The flag is cleared as soon as the response headers arrive, before the
                        // body is read or converted, or when the request fails.
                        Response response;
                        try {
                            response = chain.proceed(chain.request());
                        } finally {
                            // Because it sits in finally, the flag is also lowered when proceed
                            // throws; the IOException then goes on to the caller.
                            AuthService.INSTANCE.isLoading().postValue(false);
                        }

                        response.code();
                        return response;
                    })
                    .cache(cache)
                    .build();

            // Every relative path in the interface is resolved against this URL; Retrofit rejects
            // a base URL that does not end in "/".
            Resources resources = ChApp.Companion.getInstance().getResources();
            String baseUrl = resources.getString(R.string.api_endpoint_url);

            // Gson turns JSON bodies into the response classes, and the RxJava 2 adapter backs the
            // Observable return types; Call return types need no adapter.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();

            // create returns a dynamic proxy that builds each HTTP request from the annotations of
            // the method called.
            clientInstance = retrofit.create(RetroClientInterface.class);
        }
        return clientInstance;
    }

    /**
     * Null until the first getInstance call; from then on every caller gets this same proxy.
     */
    private static RetroClientInterface clientInstance;

    public interface RetroClientInterface {

                /**
                 * These two requests carry no id; the only information sent with them is the
                 * headers added by the interceptor.
                 */
                @GET("customer/") Call<CustomerResponse> getCustomerById();
                @GET("user") Call<UserResponse> getUserById();
                @GET("modules") Call<ArrayList<ModuleResponse>> getModules();
                /**
                 * Retrofit URL-encodes the id before putting it into the path segment.
                 */
                @GET("module/{id}") Call<ModuleResponse> getModuleById(@Path("id") String id);
                @GET("challenges") Call<ArrayList<ChallengeResponse>> getChallenges();
                @GET("challenge/{id}") Call<ChallengeResponse> getChallengeById(@Path("id") String id);
                @GET("lessons") Call<ArrayList<LessonResponse>> getLessons();
                @GET("lesson/{id}") Call<LessonResponse> getLessonById(@Path("id") String id);
                @GET("processings") Call<ArrayList<ProcessingResponse>> getProcessings();
                @GET("processing/{id}") Call<ProcessingResponse> getProcessingById(@Path("id") String id);
                @GET("processing-comments") Call<ArrayList<ProcessingCommentResponse>> getComments();
                @GET("processing-comment/{id}") Call<ProcessingCommentResponse> getProcessingCommentById(@Path("id") String id);
                @GET("audio-images") Call<ArrayList<AudioImageResponse>> getAudioImages();
                @GET("ranks") Call<ArrayList<ScoreRankDetails>> getRanks();
                @GET("contacts") Call<ArrayList<ContactResponse>> getContacts();
                @GET("messages") Call<ArrayList<MessageResponse>> getMessages();
                @GET("news") Call<ArrayList<NewsResponse>> getNews();
                @GET("news/{id}") Call<NewsResponse> getNewsById(@Path("id") String id);
                @GET Observable<retrofit2.Response<QuizData>> getQuizData(@Url String url);
                @GET("feed") Call<ArrayList<FeedItemResponse>> feed();
                /**
                 * A bare body type makes the Observable fail with an HttpException on any non-2xx
                 * status.
                 */
                @GET("processing-comments-by-processing/{id}") Observable<List<ProcessingCommentResponse>> getProcessingCommentsById(@Path("id") String id);
                @GET("courses") Observable<List<ContractCourse>> getCourses();
                @GET("courses/{id}") Observable<ContractCourse> getCourseById(@Path("id") String id);

                /**
                 * lastUuid goes as a form field in a POST to the same path as feed().
                 */
                @POST("feed") @FormUrlEncoded Call<ArrayList<FeedItemResponse>> feedSublist(@Field("lastUuid") String lastUuid);

                /**
                 * Retrofit sends each form value as its toString text and leaves out null fields,
                 * so a null finished sends no finished field at all.
                 */
                @POST("user-progress") @FormUrlEncoded Call<UserResponse> setUserProgress(
                    @Field("challenge") String challengeId,
                    @Field("startTime") String startTime,
                    @Field("finishTime") String finishTime,
                    @Field("finished") Boolean finished
                );

                /**
                 * The list goes as a JSON body through the Gson converter, not as form fields.
                 */
                @POST("question-user-answer") Observable<retrofit2.Response<ResponseBody>> sendUserAnswers(@Body List<UserAnswer> list);

                @POST("course-get-certificate/{uuid}") Observable<retrofit2.Response<ResponseBody>> resendCertificate(@Path("uuid") String uuid );

                @POST("finished-input") @FormUrlEncoded Observable<InputFinishedResponse> setInputFinished(
                    @Field("lesson") String lessonId,
                    @Field("finishTime") String finishTime
                );

                @POST("processing-comment") @FormUrlEncoded Call<ProcessingCommentPostResponse> postCommentForProcessingId(
                    @Field("comment") String comment,
                    @Field("processing") String processingId
                );

                /**
                 * Same endpoint as the method above, with the extra parent field.
                 */
                @POST("processing-comment") @FormUrlEncoded Call<ProcessingCommentPostResponse> postCommentForProcessingIdWithParent(
                    @Field("comment") String comment,
                    @Field("processing") String processingId,
                    @Field("parent") String parent
                );

                @POST("report-comment") @FormUrlEncoded Call<ProcessingCommentPostResponse> postReportComment(
                    @Field("comment") String commentId,
                    @Field("type") int reportId
                );

                @POST("message") @FormUrlEncoded Call<SendMessageResponse> sendMessage(
                    @Field("message") String message,
                    @Field("contact") int contact
                );
                @POST("read-messages") @FormUrlEncoded Call<MarkAsReadResponse> markAsRead(@Field("contact") int contact);
                @POST("note") @FormUrlEncoded Observable<ProcessingCommentPostResponse> addNote(
                    @Field("note") String note,
                    @Field("challenge") String challenge
                );

                /**
                 * Deletion goes by POST, with the note id taken from the path.
                 */
                @POST("note-delete/{noteUuid}") Observable<NoteDeletedResponse> deleteNote(@Path("noteUuid") String noteId);

                @GET("notes-by-challenge/{challengeUuid}")Observable<List<Note>> getNotesByChallenge(@Path("challengeUuid") String id);

                @POST("follow") @FormUrlEncoded Observable<FollowResponse> followComment(@Field("processing") String processingId,@Field("comment") String commentId);

                @POST("stop-follow") @FormUrlEncoded Observable<NoteDeletedResponse> unfollowComment(@Field("processing") String processingId,@Field("comment") String commentId);

                @Streaming
                @GET
                Observable<ResponseBody> downloadFile(@Url String fileUrl);
            }

}
