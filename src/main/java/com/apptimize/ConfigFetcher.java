package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class responsible for reaching over the network to fetch and retrieve
 * application configuration.
 * 
 */
public class ConfigFetcher {
  static final String logTag = ConfigFetcher.class.getSimpleName();

  final FetcherSettings settings;
  final Random random;
  private final AppVersion appVersion;
  final String apiKey;
  private final Environment stats;
  /**
   * Used to decide whether we should do anything at all
   */
  private final NetworkChecker networkState;

  public static boolean skipRetry = false;

  private static final String[] lookupStrings;
  static {
    // Masked string table, unmasked with a repeating five-value XOR key
    String[] strings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    final int[] mask = { 104, 55, 11, 53, 69 };
    for (int n = 0; n < strings.length; n++) {
      char[] chars = strings[n].toCharArray();
      for (int i = 0; i < chars.length; i++)
        chars[i] = (char) (chars[i] ^ mask[i % 5]);
      strings[n] = new String(chars).intern();
    }
    lookupStrings = strings;
  }

  /**
   * Construct a ConfigFetcher.
   * 
   * @param settings the settings store
   * @param random a random number generator
   */
  public ConfigFetcher(FetcherSettings settings, Random random, AppVersion appVersion, String apiKey, Environment stats, NetworkChecker networkState) {
    this.settings = settings;
    this.random = random;
    this.appVersion = appVersion;
    this.apiKey = apiKey;
    this.stats = stats;
    this.networkState = networkState;
  }

  JSONObject parseJsonStream(InputStream in) {
    try {
      return new JSONObject(new String(IoUtil.readAll(in), lookupStrings[22]));
    } catch (JSONException e) {
      Logger.error(logTag, lookupStrings[23], e);
      return null;
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  private void applyHeaders(HttpURLConnection urlConnection, String ifChangedSince) {
    String userAgent = lookupStrings[7] + appVersion.version + lookupStrings[6] + InstallIdProvider.getInstallId();
    urlConnection.setRequestProperty(lookupStrings[8], userAgent);
    urlConnection.setRequestProperty(lookupStrings[3], apiKey);
    urlConnection.setRequestProperty(lookupStrings[2], lookupStrings[4]);
    urlConnection.setRequestProperty(lookupStrings[1], lookupStrings[0]);
    if (ifChangedSince != null)
      urlConnection.setRequestProperty(lookupStrings[5], ifChangedSince);
  }

  private synchronized <T> void performRequest(RequestSpec<T> spec, ResponseCallback<T> response) {
    if (networkState.isOffline()) {
      response.onSkipped(); 
      return;
    }
    
    Logger.verbose(logTag, lookupStrings[13] + spec.debugPath + lookupStrings[10] + spec.url);
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(spec.url);
      urlConnection = openConnection(url);

      applyHeaders(urlConnection, spec.lastVerifyDate);
      urlConnection.setRequestMethod(lookupStrings[18]);

      if (spec.body != null) {
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod(lookupStrings[16]);
        urlConnection.setRequestProperty(lookupStrings[20], lookupStrings[9]);
        DataOutputStream bodyWriter = new DataOutputStream(urlConnection.getOutputStream());
        byte[] bodyBytes = IoUtil.readAll(spec.body);
        if (bodyBytes.length == 0)
          stats.getEventLog().record(EventType.EMPTY_REQUEST_BODY);
        bodyWriter.write(bodyBytes);
        bodyWriter.flush();
        bodyWriter.close();
      }

      int responseCode = urlConnection.getResponseCode();

      if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        Logger.debug(logTag, lookupStrings[17] + spec.debugPath);
        response.onNotModified();
        return;
      }

      if (responseCode == HttpURLConnection.HTTP_OK) {
        InputStream is = new BufferedInputStream(urlConnection.getInputStream());
        response.onSuccess(spec.parse(is), urlConnection);
        return;
      }

      Logger.warn(logTag, lookupStrings[14] + spec.debugPath + lookupStrings[11] + responseCode);
      response.onFailure();

    } catch (MalformedURLException e) {
      Logger.error(logTag, lookupStrings[21] + spec.debugPath + lookupStrings[12], e);
      response.onFailure();
    } catch (IOException e) {
      Logger.error(logTag, lookupStrings[19] + spec.debugPath + lookupStrings[15], e);
      response.onFailure();
    } finally {
      if (urlConnection != null)
        urlConnection.disconnect();
    }
  }

  public HttpURLConnection openConnection(URL url) {
    try {
      return (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  public synchronized HttpURLConnection requestConnection(String trackId, String data) {
    RequestSpec<HttpURLConnection> spec = new SyncRequest(this, trackId, data);
    AtomicReference<HttpURLConnection> ref = new AtomicReference<HttpURLConnection>();
    performRequest(spec, new ConnectionCapture(this, ref));
    return ref.get();
  }

  /**
   * Requests the set of experiment keys.
   * 
   * @param keysUrl
   *          The URL to request the keys from
   * @param response
   *          Receives the outcome of the request
   */
  public synchronized void fetchKeys(String keysUrl, ResponseCallback<Set<String>> response) {
    performRequest(new FetchKeysRequest(this, keysUrl), response);
  }

  /**
   * Requests a JSON representation of the experiments.
   * 
   * @param url The URL to request the experiments from
   * @param userData Data sent along with the request
   * @param responseCallback Receives the outcome of the request
   */
  public synchronized void fetchExperiments(final String url, String userData,
      ResponseCallback<JSONObject> responseCallback) {
    performRequest(new FetchExperimentsRequest(this, url, userData), responseCallback);
  }

  /**
   * Requests a JSON representation of the settings.
   * 
   * @param settingsURL The URL to request the settings from
   * @param userData Data sent along with the request
   * @param responseCallback Receives the outcome of the request
   */
  public synchronized void fetchSettings(String settingsURL, String userData, ResponseCallback<JSONObject> responseCallback) {
    performRequest(new FetchSettingsRequest(this, settingsURL, userData), responseCallback);
  }

  /**
   * Asks the server for the uid of a user; the request is identified by its guid.
   */
  public void requestUid(String userId, String guid, ResponseCallback<JSONObject> responseCallback) {
    JSONObject userData = new JSONObject();
    try {
      userData.put("userId", userId);
      userData.put("guid", guid);
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
    fetchSettings(settings.getUploadUrl(), userData.toString(), responseCallback);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
