/*
 * Retrofit interface for a multipart POST to upload.php that sends a userid part and one file
 * part; the Single emits the raw response body.
 */
package telvoto.revival.upload;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadApi {
    @Multipart
    @POST("upload.php")
    Single<ResponseBody> uploadFile(
            @Part("userid") RequestBody userId,
            @Part MultipartBody.Part file);
}
