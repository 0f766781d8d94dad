/*
 * Presents map information entries as a search result list whose entries are fetched on demand
 * from NavigationSDK by index.
 */
package com.garteren.navigation.sdk;

public class MapInformationResults extends BaseSearchResults<MapInformation> {

    protected MapInformationResults(int handle, int count, int total) {
        super(handle, count, total);
    }

    @Override
	protected void destroy() throws NavigationException {
		
	}

	@Override
	public MapInformation get(int i) throws NavigationRuntimeException {
		// Each call asks NavigationSDK again; nothing is cached here.
		return NavigationSDK.getMapInformation(i).getResult();
	}
}
