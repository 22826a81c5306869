/*
 * Receives one of four update-check outcomes: accepted, cancelled, failed, or already current.
 */
package com.telrira.utils;

public interface UpdateInterface {
	void onSuccess();
	void onCancel();
	void onFail();
	void onContinue();
}
