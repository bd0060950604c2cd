/*
 * Retrofit interface that posts a JSON-RPC request to Kodi's /jsonrpc endpoint and delivers the
 * reply through the Callback.
 */
package com.solvonix.sabconnect.RetrofitServices.Kodi;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface KodiApiService {
	@POST("/jsonrpc")
	void sendPathToKodi(@Body Rpc rpc, Callback<Rpc> r);
}
