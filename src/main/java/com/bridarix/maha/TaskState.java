package com.bridarix.maha;

/**
 * Life cycle of a background task; CANCELLED is set from the main thread while it runs.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
