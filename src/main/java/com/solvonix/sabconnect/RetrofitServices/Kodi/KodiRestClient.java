package com.solvonix.sabconnect.RetrofitServices.Kodi;

import com.solvonix.sabconnect.GlobalSettings;

import retrofit.RestAdapter;

/** Retrofit client of Kodi's JSON-RPC at http://KODI_IPADDRESS:KODI_PORT, read from GlobalSettings. */
public class KodiRestClient {
	private KodiApiService apiService;

	public KodiRestClient() {
		String host = GlobalSettings.KODI_IPADDRESS.replaceFirst("(?i)^https?://", "");
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint("http://" + host + ":" + GlobalSettings.KODI_PORT)
				.build();
		apiService = restAdapter.create(KodiApiService.class);
	}

	public KodiApiService getApiService() {
		return apiService;
	}
}
