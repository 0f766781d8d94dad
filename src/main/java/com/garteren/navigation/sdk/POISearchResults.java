package com.garteren.navigation.sdk;

/** The hits of a POI search, fetched from the SDK by index. */
public class POISearchResults extends BaseSearchResults<POISearchResult> {

	protected POISearchResults(int handle, int size, int error) {
		super(handle, size, error);
	}

	@Override
	protected void destroy() throws NavigationException {
		// Releases the result set that the SDK holds under handle.
		NavigationSDK.destroyPOISearchResult(handle);
	}

	@Override
	public POISearchResult get(int i) throws NavigationRuntimeException {
		// Fetches through the SDK on every call. Nothing is cached in this class.
		return NavigationSDK.getPOIResult(handle, i).getResult();
	}
}
