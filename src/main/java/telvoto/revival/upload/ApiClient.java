package telvoto.revival.upload;

import j.s;
import j.x.a.h_2;

public class ApiClient {

    /**
     * Built lazily on the first call and shared after that; no locking guards the null check.
     */
    private static s retrofit = null;

    public static UploadApi createUploadApi() {
        if (retrofit == null){
            s.b_2 builder = new s.b_2();
            builder.c("https://uploads.example/gospel/");
            builder.b(j.y.a.a_2.f());
            builder.a(h_2.d());
            retrofit = builder.e();
        }
        return retrofit.b(UploadApi.class);
    }
}
