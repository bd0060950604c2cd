/*
 * Builds one Retrofit adapter whose endpoint URL is computed on demand, so a later change to the
 * Kodi host or port reaches the existing service without rebuilding it.
 */
package com.solvonix.sabconnect.RetrofitServices.Kodi;

import com.solvonix.sabconnect.GlobalSettings;

import retrofit.Endpoint;
import retrofit.RestAdapter;

/** Retrofit client of Kodi's JSON-RPC at http://KODI_IPADDRESS:KODI_PORT, read from GlobalSettings for each call. */
public class KodiRestClient {
	private KodiApiService apiService;

	public KodiRestClient() {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(new Endpoint() {
					public String getUrl() {
						String host = GlobalSettings.KODI_IPADDRESS.replaceFirst("(?i)^https?://", "");
						return "http://" + host + ":" + GlobalSettings.KODI_PORT;
					}

					public String getName() {
						return "Kodi";
					}
				})
				.build();
		apiService = restAdapter.create(KodiApiService.class);
	}

	public KodiApiService getApiService() {
		return apiService;
	}
}
