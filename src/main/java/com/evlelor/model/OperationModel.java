package com.evlelor.model;

/**  @file OperationModel.java
 *   @brief One step of a band command: the characteristic it goes to, "Write" or "ReadWrite",
 *   and the name makeRequest builds the bytes for.
 */
public class OperationModel {

	private String serviceUUID;
	private String charUUID;
	private String operation;
	private String operationName;

	public String getServiceUUID() {
		return serviceUUID;
	}
	public void setServiceUUID(String serviceUUID) {
		this.serviceUUID = serviceUUID;
	}
	public String getCharUUID() {
		return charUUID;
	}
	public void setCharUUID(String charUUID) {
		this.charUUID = charUUID;
	}
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
}
