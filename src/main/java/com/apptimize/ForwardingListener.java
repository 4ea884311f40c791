/*
 * Forwards each experiment listener callback to the EventReporter unchanged: an experiment change
 * becomes a heartbeat, a device id change becomes an identity report, and a custom event is passed
 * on with its key and properties.
 */
package com.apptimize;

import java.util.Map;

class ForwardingListener implements ExperimentEventListener {
	final EventReporter reporter;
	private ForwardingListener(EventReporter reporter) {
		this.reporter = reporter;
	}
	@Override
	public void onExperimentChanged(long time) {
		reporter.sendHeartbeat(time);
	}

	@Override
	public void onDeviceIdChanged(String deviceId) {
		reporter.sendIdentity(deviceId);
	}

	@Override
	public void onEvent(String event, CustomEventKey identifier,
						Map<String, Object> properties) {
		reporter.sendEvent(event, identifier, properties);
	}

	ForwardingListener(EventReporter reporter, AccessMarker marker) {
		this(reporter);
	}
}
