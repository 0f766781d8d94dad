package com.garteren.navigation.sdk;

/**
 * The hits of a town, street, crossing, house number or postcode search, fetched from the SDK by
 * index.
 */
public class SearchResults extends BaseSearchResults<SearchResult> {

	protected SearchResults(int handle, int size, int error) {
		super(handle, size, error);
	}

	@Override
	protected void destroy() throws NavigationException {
		// Releases the result set that the SDK holds under handle.
		NavigationSDK.destroySearchResult(handle);
	}

	@Override
	public SearchResult get(int i) throws NavigationRuntimeException {
		// Fetches through the SDK on every call. Nothing is cached in this class.
		return NavigationSDK.getResult(handle, i, false).getResult();
	}
}
