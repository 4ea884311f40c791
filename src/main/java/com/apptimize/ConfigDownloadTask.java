/*
 * Runs two fetches in a row against the same URL and user id, each with its own Outcome callback,
 * and the flag on Outcome decides where a successful body goes. Skipped, not-modified and failed
 * responses are only logged with the URL.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Downloads the experiments and the settings from the setup's URL: the experiments' answer goes to the
 * state manager, which commits the config or reports it, the settings' allow and force-enable lists to
 * the device switch.
 */
class ConfigDownloadTask extends Callback {
    static final String TAG = ConfigDownloadTask.class.getSimpleName();

    final ConfigFetcher fetcher;
    final String url;
    final ExperimentManager experiments;
    final DeviceSwitch deviceSwitch;
    final Environment env;

    ConfigDownloadTask(ConfigFetcher fetcher, String url, ExperimentManager experiments, DeviceSwitch deviceSwitch,
                       Environment env) {
        this.fetcher = fetcher;
        this.url = url;
        this.experiments = experiments;
        this.deviceSwitch = deviceSwitch;
        this.env = env;
    }

    @Override
    public void run() {
        // Experiments are requested before settings, and the user id is read again for each
        // request.
        fetcher.fetchExperiments(url, experiments.getUserId(), new Outcome(true));
        fetcher.fetchSettings(url, experiments.getUserId(), new Outcome(false));
    }

    private class Outcome implements ResponseCallback<JSONObject> {
        /**
         * True for the experiments request and false for the settings request.
         */
        private final boolean experimentsConfig;

        Outcome(boolean experimentsConfig) {
            this.experimentsConfig = experimentsConfig;
        }

        @Override
        public void onSkipped() {
            Logger.debug(TAG, url);
        }

        @Override
        public void onNotModified() {
            Logger.debug(TAG, url);
        }

        @Override
        public void onSuccess(JSONObject value, HttpURLConnection connection) {
            if (!experimentsConfig) {
                // The settings body is passed to the device switch as it is.
                deviceSwitch.updateFromJson(value);
                return;
            }
            try {
                // A null body reaches the data manager as null rather than as an empty map, and a
                // body that cannot be turned into a map is reported as a parse error instead.
                experiments.getDataManager().onConfigReceived(value != null ? JsonUtils.toMap(value) : null);
            } catch (JSONException e) {
                env.getErrorReporter().report(EventType.PARSE_ERROR, e);
            }
        }

        @Override
        public void onFailure() {
            Logger.warn(TAG, url);
        }
    }
}
