package com.evdazo.android.common.util.device;

/**
 * The message queues of a project.
 */
public class MessageQueueRepository {
}
