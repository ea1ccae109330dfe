package com.evdazo.messaging;

import com.evdazo.IMclIoTriggerListener;
import com.evdazo.IMclIoTriggerProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IO trigger provider of the messaging topics (EMPMSG:&lt;topic&gt;): one MessagingTopicListener per
 * topic a script listens to.
 */
public class MclIoTriggerMessagingProvider implements IMclIoTriggerProvider {

	private static final String PREFIX = "EMPMSG";

	private final Map<String, MessagingTopicListener> topicListeners = new ConcurrentHashMap<>();

	public String GetPrefix() {
		return PREFIX;
	}

	@Override
	public boolean Setup(long id, String name, String config) {
		return true;
	}

	@Override
	public void OnInterpreterDetach(long id) {
	}

	/**
	 * The setting is the topic: its listener is created on first use, later calls hand it the new
	 * listener.
	 */
	@Override
	public boolean StartListener(String setting, IMclIoTriggerListener listener) {
		synchronized (topicListeners) {
			MessagingTopicListener topicListener = topicListeners.get(setting);
			if (topicListener == null) {
				topicListener = new MessagingTopicListener(this);
			}
			boolean started = topicListener.start(listener, setting);
			// put after start: a subscriber thread that ended meanwhile has unregistered its topic
			topicListeners.put(setting, topicListener);
			return started;
		}
	}

	@Override
	public boolean StopListener(IMclIoTriggerListener listener) {
		boolean stopped = false;
		for (MessagingTopicListener topicListener : topicListeners.values()) {
			IMclIoTriggerListener current = topicListener.getIoTriggerListener();
			if (current != null && current.areSame(listener)) {
				stopped = topicListener.stop();
			}
		}
		return stopped;
	}

	/**
	 * Called by a topic's subscriber thread when it ends.
	 */
	public void unregisterMe(String topic) {
		topicListeners.remove(topic);
	}
}
