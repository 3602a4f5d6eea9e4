/*
 * Callback that receives the WebResponseModel a WebAsyncTask produces when it finishes.
 */
package com.evlelor.webservice;

import com.evlelor.model.WebResponseModel;

public interface WebInterfaceComplete {

	public void onTaskComplete(WebResponseModel Model);
}
