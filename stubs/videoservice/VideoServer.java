// Stand-in for the video service, which cannot be reached from here: a small HTTP server on
// 127.0.0.1 that does the service's work for real. It logs its users in, opens uploads into its
// own bucket with a policy and signature that it makes itself, keeps the chunks posted to the
// bucket under their keys, and joins them into videos saved in a folder under each video id.
// The example and the tests start it in-process; the app reaches it only through the
// baseApiUrl and endpoints that storeConfigurations stores.
package videoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VideoServer {
  public static final String AUTHENTICATE = "/auth/login";
  public static final String ME = "/auth/me";
  public static final String CREATE_VIDEO = "/videos/uploads/";
  public static final String COMPLETE_VIDEO = "/videos/complete/";
  public static final String UPLOAD = "/bucket";

  private static final String BUCKET = "videos";

  private final HttpServer server;
  private final Map<String, String> users;
  private final File folder;
  private final File bucketFolder;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final Map<Integer, Upload> uploads = new ConcurrentHashMap<>();
  private final AtomicInteger lastUploadId = new AtomicInteger();
  private final AtomicInteger lastVideoId = new AtomicInteger();
  private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
  private final List<String> accessLog = Collections.synchronizedList(new ArrayList<>());

  private static class Upload {
    final String key;
    final String accessKeyId;
    final String policy;

    Upload(String key, String accessKeyId, String policy) {
      this.key = key;
      this.accessKeyId = accessKeyId;
      this.policy = policy;
    }
  }

  /** Starts on a free port of 127.0.0.1; users maps each email to its password. */
  public VideoServer(Map<String, String> users, File folder) throws IOException {
    this.users = users;
    this.folder = folder;
    this.bucketFolder = new File(folder, "bucket");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The paths of this service, as storeConfigurations takes them. */
  public Map<String, Object> endpoints() {
    Map<String, Object> endpoints = new HashMap<>();
    endpoints.put("authenticate", AUTHENTICATE);
    endpoints.put("me", ME);
    endpoints.put("createVideo", CREATE_VIDEO);
    endpoints.put("completeVideo", COMPLETE_VIDEO);
    return endpoints;
  }

  /** The videos made so far, each the one file in the folder of its id. */
  public Map<Integer, File> videos() {
    Map<Integer, File> videos = new HashMap<>();
    File[] folders = new File(folder, "videos").listFiles();
    for (File videoFolder : folders == null ? new File[0] : folders) {
      videos.put(Integer.valueOf(videoFolder.getName()), videoFolder.listFiles()[0]);
    }
    return videos;
  }

  /** One line a request: method, path and status, such as "POST /bucket 204". */
  public List<String> accessLog() {
    return new ArrayList<>(accessLog);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    byte[] body = exchange.getRequestBody().readAllBytes();
    int status;
    String answer = null;
    try {
      if (method.equals("POST") && path.equals(AUTHENTICATE)) {
        JSONObject credentials = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String email = credentials.optString("email");
        status = credentials.optString("password").equals(users.get(email)) ? 200 : 401;
        if (status == 200) {
          String session = UUID.randomUUID().toString();
          sessions.add(session);
          exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
      } else if (method.equals("GET") && path.equals(ME)) {
        status = liveSession(exchange) ? 200 : 401;
      } else if (method.equals("POST") && path.startsWith(CREATE_VIDEO)) {
        String briefId = path.substring(CREATE_VIDEO.length());
        boolean intro = briefId.isEmpty() && "intro=true".equals(exchange.getRequestURI().getQuery());
        if (!liveSession(exchange)) {
          status = 401;
        } else if (!intro && !briefId.matches("\\d+")) {
          status = 404;
        } else if (new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("title").isEmpty()) {
          status = 400;
        } else {
          status = 200;
          answer = openUpload().toString();
        }
      } else if (method.equals("POST") && path.equals(UPLOAD)) {
        status = keepChunk(exchange.getRequestHeaders().getFirst("Content-Type"), body);
      } else if (method.equals("PUT") && path.startsWith(COMPLETE_VIDEO)) {
        Upload upload = uploads.get(parseId(path.substring(COMPLETE_VIDEO.length())));
        if (!liveSession(exchange)) {
          status = 401;
        } else if (upload == null) {
          status = 404;
        } else {
          int videoId = completeUpload(upload, query(exchange.getRequestURI()));
          status = videoId < 0 ? 400 : 200;
          answer = videoId < 0 ? null : "{\"id\":" + videoId + "}";
        }
      } else {
        status = 404;
      }
    } catch (JSONException | GeneralSecurityException exception) {
      status = 400;
    }
    accessLog.add(method + " " + path + " " + status);
    byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
    if (answer != null) {
      exchange.getResponseHeaders().add("Content-Type", "application/json");
    }
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private boolean liveSession(HttpExchange exchange) {
    List<String> cookies = exchange.getRequestHeaders().get("Cookie");
    for (String header : cookies == null ? Collections.<String>emptyList() : cookies) {
      for (String cookie : header.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        if (pair[0].equals("JSESSIONID") && pair.length == 2 && sessions.contains(pair[1])) {
          return true;
        }
      }
    }
    return false;
  }

  private JSONObject openUpload() throws JSONException, GeneralSecurityException {
    int uploadId = lastUploadId.incrementAndGet();
    String key = "uploads/" + uploadId + "/" + UUID.randomUUID();
    String accessKeyId = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    String conditions = "{\"expiration\":\"" + java.time.Instant.now().plusSeconds(86400)
        + "\",\"conditions\":[{\"bucket\":\"" + BUCKET + "\"},[\"starts-with\",\"$key\",\"" + key + "/\"]]}";
    String policy = Base64.getEncoder().encodeToString(conditions.getBytes(StandardCharsets.UTF_8));
    uploads.put(uploadId, new Upload(key, accessKeyId, policy));
    return new JSONObject()
        .put("uploadId", uploadId)
        .put("key", key)
        .put("bucket", BUCKET)
        .put("endpoint", baseUrl())
        .put("accessKeyId", accessKeyId)
        .put("policy", policy)
        .put("signature", sign(policy))
        .put("url", baseUrl() + UPLOAD);
  }

  private String sign(String policy) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(secret, "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
  }

  /** Checks a signed form post against the upload it was issued for and keeps its file. */
  private int keepChunk(String contentType, byte[] body) throws IOException, GeneralSecurityException {
    Map<String, byte[]> form = parseForm(contentType, body);
    String policy = text(form.get("policy"));
    String key = text(form.get("key"));
    for (Upload upload : uploads.values()) {
      // The policy is matched only as the exact string this server issued, and the key only by its
      // prefix. The expiration and the bucket condition encoded in the policy are never read, so
      // an expired policy is still accepted here. S3 instead rejects a post with 403 when its
      // policy has expired or when a form field breaks one of the policy's conditions.
      if (upload.policy.equals(policy)
          && upload.accessKeyId.equals(text(form.get("AWSAccessKeyId")))
          && MessageDigest.isEqual(sign(policy).getBytes(StandardCharsets.UTF_8),
              String.valueOf(text(form.get("signature"))).getBytes(StandardCharsets.UTF_8))
          && key != null && key.startsWith(upload.key + "/") && !key.contains("..")
          && form.get("file") != null) {
        File object = new File(bucketFolder, key);
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), form.get("file"));
        return 204;
      }
    }
    // A post that matches no issued upload gets 403 with an empty body, whereas S3 sends an XML
    // error document with its errors.
    return 403;
  }

  /** Joins chunks 1 to N of the upload into a new video; -1 when a chunk is missing. */
  private int completeUpload(Upload upload, Map<String, String> query) throws IOException {
    int chunks = parseId(query.get("chunks"));
    if (chunks < 1) {
      return -1;
    }
    ByteArrayOutputStream video = new ByteArrayOutputStream();
    for (int chunk = 1; chunk <= chunks; chunk++) {
      File object = new File(bucketFolder,
          upload.key + "/source." + query.get("extension") + "." + chunk);
      if (!object.isFile()) {
        return -1;
      }
      video.write(Files.readAllBytes(object.toPath()));
    }
    int videoId = lastVideoId.incrementAndGet();
    File videoFolder = new File(new File(folder, "videos"), String.valueOf(videoId));
    videoFolder.mkdirs();
    Files.write(new File(videoFolder, "video." + query.get("extension")).toPath(), video.toByteArray());
    return videoId;
  }

  private static int parseId(String text) {
    return text != null && text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
  }

  private static String text(byte[] value) {
    return value == null ? null : new String(value, StandardCharsets.UTF_8);
  }

  private static Map<String, String> query(URI uri) {
    Map<String, String> query = new HashMap<>();
    if (uri.getQuery() != null) {
      for (String parameter : uri.getQuery().split("&")) {
        String[] pair = parameter.split("=", 2);
        query.put(pair[0], pair.length == 2 ? pair[1] : "");
      }
    }
    return query;
  }

  /** Reads a multipart/form-data body into its fields, by name. */
  private static Map<String, byte[]> parseForm(String contentType, byte[] body) {
    Map<String, byte[]> form = new HashMap<>();
    int at = contentType == null ? -1 : contentType.indexOf("boundary=");
    if (at < 0) {
      return form;
    }
    byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).replace("\"", "").trim())
        .getBytes(StandardCharsets.ISO_8859_1);
    byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    // The body starts with the delimiter less its line break; each part ends at the next one.
    int partStart = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length;
    int contentStart = indexOf(body, headerEnd, partStart);
    int end = indexOf(body, delimiter, partStart);
    while (partStart >= delimiter.length && contentStart >= 0 && end > contentStart) {
      String headers = new String(body, partStart, contentStart - partStart, StandardCharsets.UTF_8);
      int name = headers.indexOf("name=\"");
      // Each named part is kept wherever it falls in the body, whereas S3 ignores any form fields
      // that come after the file field.
      if (name >= 0) {
        form.put(headers.substring(name + 6, headers.indexOf('"', name + 6)),
            Arrays.copyOfRange(body, contentStart + headerEnd.length, end));
      }
      partStart = end + delimiter.length + 2;
      contentStart = indexOf(body, headerEnd, partStart);
      end = indexOf(body, delimiter, partStart);
    }
    return form;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
