/*
 * Presents the parent POI layer list with the layers named in poiLayersToFilterOut hidden, by
 * remapping indices. The constructor records once which parent index each kept layer has; count,
 * select, getSelected, activation and the getters translate every filtered index through that
 * list, so layers the parent gains later are not shown.
 */
package com.garteren.navigation.segin.models;

import java.util.ArrayList;

public class POILayerFilteredModel extends POILayerModel {

    /**
     * Maps each filtered position to a parent index: parent layers [A, SafetyLayer, B] give [0,
     * 2], so filtered index 1 reaches parent index 2.
     */
    private ArrayList<Integer> poiLayerIndices = new ArrayList<Integer>();
    private ArrayList<String> poiLayersToFilterOut = new ArrayList<String>();
    
    public POILayerFilteredModel(String mPoiFavsFile) {
        super(mPoiFavsFile);  
		
		poiLayersToFilterOut.add("SafetyLayer");
		
		for (int i = 0; i < super.count(); i++) {
			if (!poiLayersToFilterOut.contains(super.getPoiLayer(i))) {
				poiLayerIndices.add(i);
			}
		}
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    @Override
    public int count() {
        return poiLayerIndices.size();
    }

    @Override
    public void activatePoiLayer(int idx, boolean active) {
        // An index outside 0 to count()-1 throws IndexOutOfBoundsException from the list.
        super.activatePoiLayer(poiLayerIndices.get(idx), active);
        
    }
    
    @Override
    public int getSelected() {
        int selectedIndex = super.getSelected();
        // If the parent has a hidden layer selected, indexOf gives -1 and the first visible layer
        // is reported instead.
        int result = poiLayerIndices.indexOf(selectedIndex);
        if (result < 0) {
            result = 0;
        }
        return result;
    }
    
    @Override
    public void select(int idx) {
        super.select(poiLayerIndices.get(idx));
    }
    
    @Override
    public String getPoiLayer(int idx) {
    	return super.getPoiLayer(poiLayerIndices.get(idx));
    }
    
    @Override
    public String getPoiLayerImage(int idx) {
        return super.getPoiLayerImage(poiLayerIndices.get(idx));
    }
    
}
