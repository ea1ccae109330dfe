package com.evdazo.messaging;

import com.evdazo.IMclEventCallback;

/**
 * The engine's answer to a messaging event: a handled event marks the topic listener's message as
 * delivered (so it is acknowledged on the next request); either way the listener stops waiting.
 */
public class MclEventCallbackImpl implements IMclEventCallback {

	private final MessagingTopicListener topicListener;

	public MclEventCallbackImpl(MessagingTopicListener topicListener) {
		this.topicListener = topicListener;
	}

	@Override
	public void OnEventDone(boolean handled) {
		if (handled) {
			topicListener.markDelivered();
		}
		topicListener.decreaseLatch();
	}
}
