package com.bridarix.maha;

/**
 * Why a playlist moves to another track.
 */
public enum AdvanceReason {
	MANUAL
}
