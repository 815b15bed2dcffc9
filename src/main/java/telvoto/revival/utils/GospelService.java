package telvoto.revival.utils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit interface DownloadService uses to fetch an attachment by its full URL; the body is
 * streamed so large files are not held in memory.
 */
public interface GospelService {

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
