/*
 * Response envelope: a code, a millis string and OperationData entries.
 */
package com.landerel.app.model;

public class OperationDataResponse {
	public String code;
	public OperationData[] data;
	public String millis;
}
