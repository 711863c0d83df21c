/*
 * Drives the server side of a video upload over HTTP with OkHttp. It signs in with the stored
 * credentials, registers a video to obtain upload bucket details, and, after the chunks are sent,
 * reports completion and records the returned video ID. Each endpoint URL is built from the
 * default SharedPreferences: baseApiUrl followed by a per-call endpoint key. The session ID is
 * shared mutable state: authenticate overwrites it from response cookies, and later requests send
 * it as the JSESSIONID cookie. Firebase analytics events are logged when the upload starts,
 * completes or fails.
 */
package com.gartalin.uploader.video;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gartalin.R;
import com.gartalin.uploader.UploadCompleteListener;
import com.gartalin.uploader.UploadService;
import com.gartalin.uploader.model.ChunkedUploadException;
import com.gartalin.uploader.model.FileType;
import com.gartalin.uploader.model.UploadBucket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoWebResourceManager implements PostVideoApi, UploadCompleteListener {

    /**
     * The upload descriptor. createVideo stores the bucket on it, onUploadComplete stores the
     * video ID, and it is then handed on to the service.
     */
    private final FileType file;
    /**
     * Replaced by authenticate when the server sets a JSESSIONID cookie; read by every request
     * that sends a cookie.
     */
    private String sessionId;
    private String sessionSSO;
    private final String username;
    private final String password;
    private UploadService context;

    public VideoWebResourceManager(String sessionId, String sessionSSO, UploadService context, String username, String password, FileType fileType) {
        this.sessionId = sessionId;
        this.sessionSSO = sessionSSO;
        this.context = context;
        this.username = username;
        this.password = password;
        this.file = fileType;
    }

    /**
     * Probes the me endpoint with the current session cookie, and any 2xx status counts as logged
     * in. A null session returns false without making a request. A non-2xx status returns false,
     * while network failures propagate as IOException.
     */
    @Override
    public boolean isLoggedIn() throws IOException {
        Log.w("synevel", "Checking session status with /me API request");
        boolean loggedIn = false;
        String cookie = "JSESSIONID=" + sessionId;
        if (sessionId == null) {
            return loggedIn;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String meUrl = preferences.getString("baseApiUrl", "") + preferences.getString("endpoint.me", "");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(meUrl)
                .addHeader("Cookie", cookie)
                .addHeader("Content-Type", "application/json")
                .get()
                .build();

        Response response = client.newCall(request).execute();
        // Only the status code is needed, so the response is closed at once; isSuccessful reads
        // the already stored code.
        response.close();

        if (response.isSuccessful()) {
            Log.w("synevel", "user is logged in");
            loggedIn = true;
        } else {
            Log.w("synevel", "User is not logged in...");
        }

        return loggedIn;
    }

    /**
     * Reads the whole stream as text using the platform default charset, appending a newline after
     * every line including the last, then closes the stream. For example, two lines a and b become
     * a, newline, b, newline.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            buffer.append(line).append('\n');
        }
        is.close();
        return buffer.toString();
    }


    /**
     * Posts email and password as JSON to the authenticate endpoint. On a 2xx status it scans
     * every Set-Cookie header and keeps the JSESSIONID value; if no such cookie is present, the
     * old session ID stays. It never returns false: a non-2xx status logs UPLOAD_ERROR without an
     * upload ID and throws with the status code.
     */
    @Override
    public boolean authenticate() throws IOException, ChunkedUploadException {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String authenticateUrl = preferences.getString("baseApiUrl", "") + preferences.getString("endpoint.authenticate", "");

        JSONObject authenticationBody = new JSONObject();
        try {
            authenticationBody.put("email", username);
            authenticationBody.put("password", password);
        } catch (JSONException ex) {
            Log.w("synevel", "Unable to authenticate to service with exception: " + ex.getMessage());
            throw new ChunkedUploadException(ex.getLocalizedMessage(), file);
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, authenticationBody.toString());
        Request request = new Request.Builder().url(authenticateUrl)
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();
        Response response = client.newCall(request).execute();
        response.close();
        Log.w("synevel", "Authenticating user through the authentication API request");
        if (response.isSuccessful()) {
            Headers headers = response.headers();
            List<String> cookieSplitted = headers.values("Set-Cookie");
            for (String cookie : cookieSplitted) {
                // Example: the header JSESSIONID=abc; Path=/; HttpOnly splits on the semicolon
                // into JSESSIONID=abc, then on the equals sign into key JSESSIONID and value abc.
                String[] splittedCookie = cookie.split(";");
                String[] keyValue = splittedCookie[0].split("=");
                String key = keyValue[0];
                if (key.equals("JSESSIONID")) {
                    sessionId = keyValue[1];
                }
            }
            Log.w("synevel", "Authenticated");
            return true;
        } else {
            submitGAEvent(file, "UPLOAD_ERROR", null);
            Log.w("synevel", "Unable to authenticate to service" );
            throw new ChunkedUploadException("Unable to authenticate to service: " + response.code(), file);
        }

    }

    /**
     * Registers the video and fills in its upload bucket. The default URL is the createVideo
     * endpoint plus the brief ID, but intro videos use a fixed uploads path with intro=true. The
     * request carries both the session and SSO cookies. The same FileType instance is updated and
     * returned, and UPLOAD_STARTED is logged with the new upload ID.
     */
    @Override
    public FileType createVideo() throws IOException, ChunkedUploadException {
        String createVideoUrl = getCreateVideoUrl();
        if(file.getIntroVideo()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            createVideoUrl = preferences.getString("baseApiUrl", "") + "/videos/uploads/?intro=true";
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject videoCreate = new JSONObject();
        try {
            videoCreate.put("title", file.getVideoName());
        } catch (JSONException ex) {
            submitGAEvent(file, "UPLOAD_ERROR", file.getUploadBucket());
            Log.w("synevel", "There was an error in the attempt to create the video");
            throw new ChunkedUploadException(ex.getLocalizedMessage(), file);
        }

        RequestBody requestBody = RequestBody.create(JSON, videoCreate.toString());
        Request request = new Request.Builder().url(createVideoUrl)
                .addHeader("Cookie", "JSESSIONID=" + sessionId + ";JSESSIONIDSSO=" + sessionSSO)
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();
        Log.w("synevel", "Creating new video to API for briefId: "+ file.getBriefId());
        if (response.isSuccessful()) {
            // readStream also closes the body stream, which releases the response on this path.
            String bodyResponse = readStream(response.body().byteStream());
            try {
                // A missing or mistyped field in the reply raises JSONException here, which is
                // rethrown as ChunkedUploadException.
                UploadBucket uploadBucket = buildVideoObject(bodyResponse);
                file.setUploadBucket(uploadBucket);
                submitGAEvent(file, "UPLOAD_STARTED", file.getUploadBucket());
                return file;

            } catch (JSONException ex) {
                submitGAEvent(file, "UPLOAD_ERROR", null);
                Log.w("synevel", "There was an error in the attempt to create the video");
                throw new ChunkedUploadException(ex.getLocalizedMessage(), file);
            }

        } else {
            // No body is read on the failure path, so the response is closed explicitly.
            response.close();
            submitGAEvent(file, "UPLOAD_ERROR", null);
            Log.w("synevel", "There was an error in the attempt to create the video");
            throw new ChunkedUploadException("There was an error in the attempt to create the video", file);
        }
    }

    /**
     * Builds the analytics payload with briefId and user every time, and uploadId only when bucket
     * details are passed in, so events sent before a bucket exists carry no upload ID.
     */
    private void submitGAEvent(FileType file, String event, UploadBucket bucketInfo) {
        Bundle bundle = new Bundle();

        if(bucketInfo != null) {
            bundle.putString("uploadId", String.valueOf(bucketInfo.getUploadId()));
        }
        bundle.putString("briefId", String.valueOf(file.getBriefId()));
        bundle.putString("user", username);
        logEvent(event, bundle);
    }

    /**
     * Requires all eight fields in the reply: uploadId as an int and the rest as strings, or
     * JSONException is thrown. The UploadBucket constructor takes them in a different order from
     * the reads: key, accessKeyId, policy, signature, bucket, endpoint, uploadId, url.
     */
    private UploadBucket buildVideoObject(String input) throws JSONException {
        JSONObject jsonResponse = new JSONObject(input);
        Integer uploadId = jsonResponse.getInt("uploadId");
        String key = jsonResponse.getString("key");
        String bucket = jsonResponse.getString("bucket");
        String endpoint = jsonResponse.getString("endpoint");
        String signature = jsonResponse.getString("signature");
        String policy = jsonResponse.getString("policy");
        String accessKeyId = jsonResponse.getString("accessKeyId");
        String url = jsonResponse.getString("url");
        return new UploadBucket(key, accessKeyId, policy, signature, bucket, endpoint, uploadId, url);

    }

    /**
     * Finishes an upload once all chunks are sent. The session check runs first because it may
     * re-authenticate and replace sessionId, which the PUT below then sends. A non-2xx status, or
     * a reply without an integer id, logs UPLOAD_ERROR and throws a localized message that holds
     * the status code. On success the id becomes the file's video ID, UPLOAD_COMPLETED is logged,
     * and the service is notified.
     */
    @Override
    public void onUploadComplete(Integer uploadId) throws IOException, ChunkedUploadException {
        boolean loggedIn = checkSessionStatus();

        if (!loggedIn) {
            throw new ChunkedUploadException(context.getResources().getString(R.string.session_lost), file);
        }

        StringBuilder queryStringParams = new StringBuilder();
        // Example: 3 chunks, extension mp4 and device model M give
        // ?chunks=3&extension=mp4&deviceName=M, before any location parameters.
        queryStringParams.append("?chunks=")
                .append(file.getChunksLength())
                .append("&extension=")
                .append(file.getFileExtension())
                .append("&deviceName=")
                .append(Build.MODEL);
        Log.w("synevel", "Making API request to complete video upload");
        addLocationParams(queryStringParams);
        String urlToCall = getUrl(uploadId, queryStringParams);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body is an empty JSON object; everything the call needs is carried in the path and
        // query string.
        RequestBody requestBody = RequestBody.create(JSON, "{}");
        // Unlike createVideo, only the JSESSIONID cookie is sent here.
        Request request = new Request.Builder().url(urlToCall)
                .addHeader("Cookie", "JSESSIONID=" + sessionId)
                .addHeader("Content-Type", "application/json")
                .put(requestBody)
                .build();
        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            response.close();
            submitGAEvent(file, "UPLOAD_ERROR", file.getUploadBucket());
            throw new ChunkedUploadException(context.getResources().getString(R.string.video_complete_error, response.code()), file);
        }

        try {
            // OkHttp's string() reads the whole body and closes it, which releases the response on
            // this path.
            JSONObject responseJson = new JSONObject(response.body().string());
            file.setVideoId(String.valueOf(responseJson.getInt("id")));
            submitGAEvent(file, "UPLOAD_COMPLETED", file.getUploadBucket());
            fileUploadCompleted(file);

        } catch (JSONException e) {
            submitGAEvent(file, "UPLOAD_ERROR", file.getUploadBucket());
            throw new ChunkedUploadException(context.getResources().getString(R.string.video_complete_error, response.code()), file);
        }
    }

    /**
     * Joins base URL, completeVideo endpoint, upload ID and query string with no separators. For
     * example, upload ID 42 and query ?chunks=3 end in 42?chunks=3, so any slash before the ID
     * must already be part of the endpoint value.
     */
    public  String getUrl(Integer uploadId, StringBuilder queryStringParams) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("baseApiUrl", "") + preferences.getString("endpoint.completeVideo", "") + uploadId.toString() + queryStringParams;
    }

    /**
     * Hands the finished file back to the owning UploadService.
     */
    public void fileUploadCompleted(FileType file) {
        context.fileUploadCompleted(file);
    }

    /**
     * Sends the event through the Firebase instance tied to the service context.
     */
    public void logEvent(String event, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * The brief ID is appended directly after the endpoint value, with no separator.
     */
    public String getCreateVideoUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("baseApiUrl", "") + preferences.getString("endpoint.createVideo", "") + file.getBriefId();
    }

    /**
     * Runs the cheaper me check first and signs in again only if it fails. Because authenticate
     * returns true or throws, this method in practice returns true or throws.
     */
    private boolean checkSessionStatus() throws IOException, ChunkedUploadException {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn) {
            loggedIn = authenticate();
        }
        return loggedIn;
    }

    /**
     * A coordinate of exactly 0 is treated as absent and skipped; for example, lat 0 and lng 12.5
     * append only &long=12.5. Longitude is sent under the name long.
     */
    private void addLocationParams(StringBuilder url) {
        if (file.getLat() != 0) {
            url.append("&lat=").append(file.getLat());
        }

        if (file.getLng() != 0) {
            url.append("&long=").append(file.getLng());
        }
    }
}
