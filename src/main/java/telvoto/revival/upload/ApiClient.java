/*
 * Builds the Retrofit instance on the first call and reuses it afterwards, while each call returns
 * a fresh UploadApi proxy. Responses are parsed with Gson, and calls return RxJava 2 types.
 */
package telvoto.revival.upload;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;

    public static UploadApi createUploadApi() {
        if (retrofit == null){
            Retrofit.Builder builder = new Retrofit.Builder();
            // Relative paths such as upload.php resolve against this base, and Retrofit requires
            // it to end with a slash.
            builder.baseUrl("https://uploads.example/gospel/");
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofit = builder.build();
        }
        return retrofit.create(UploadApi.class);
    }
}
