package com.garteren.navigation.download;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.segin.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Collects the features found in a download folder
 *
 */
public class DownloadFolder implements Iterable<Feature> {

	/**
	 * Each feature directory is named type_featureVersionId_featureId, and that name is built by
	 * getFeatureVersionFolder.
	 */
	private File folder;
	private List<Feature.Type> filterByType;
	private boolean includePartiallyDownloaded;
	private Set<Integer> partiallyDownloadedFeatureVersionIDs;

	public DownloadFolder( File folder, boolean includePartiallyDownloaded ) {
		this.folder = folder;
		this.includePartiallyDownloaded = includePartiallyDownloaded;
		filterByType = null;
		partiallyDownloadedFeatureVersionIDs = new HashSet<Integer>();

		//remember the feature versions which are not verified yet
		for(Feature f : Application.getFeatureDBAccess().getUnverifiedFeatureVersions()) {
			FeatureVersion featureVersion = f.getFeatureVersionWithAnActiveOrPausedDownloadStatus();
			partiallyDownloadedFeatureVersionIDs.add( featureVersion.getFeatureVersionId() );
		}
	}

	public DownloadFolder(File folder, boolean includePartiallyDownloaded, List<Feature.Type> filterByType) {
		this( folder, includePartiallyDownloaded );
		this.filterByType = filterByType;
	}

	@SuppressLint( "DefaultLocale" )
	private Feature fromDirectory( File file ) {
		Feature f = null;
		// skipFile has already confirmed three "_" separated parts. Non-numeric IDs are caught
		// below and return null.
		String[] values = file.getName().split( "_" );
		String typeValue = values[0].toLowerCase();
		try {
			int featureVersionId = Integer.parseInt( values[1] );
			int featureId = Integer.parseInt( values[2] );
			f = new FeatureDBAccess().getFeatureWithFeatureVersion( featureVersionId );

			//when parsing the local folder we didn't know that a certain feature is installed, so lets complement this information now
			if(f== null)	{
				FeatureVersion fv = new FeatureVersion( featureVersionId );
				f = new Feature( featureId );
				f.setType( Feature.Type.fromName( typeValue ) );
				f.addFeatureVersion( fv );

				//we have to diff this because we may want to list the unfinished downloads to calculate the occupied disk space
				if( !includePartiallyDownloaded ) {
					fv.setStatus( FeatureVersion.DownloadStatus.Installed );
				} else if( partiallyDownloadedFeatureVersionIDs.contains( featureVersionId ) ) {
					fv.setStatus( FeatureVersion.DownloadStatus.Paused );
				} else{
					fv.setStatus( FeatureVersion.DownloadStatus.Installed );
				}
			}
		} catch ( Exception e ) {
			f = null;
			Log.e( "PTV Navigator", "invalid directory name " + file.getName() );
		}

		return f;
	}

	/**
	 * Get the folder used to store the given feature version
	 * @param version the feature version to look for
	 * @return the folder containing the given feature
	 */
	public File getFeatureVersionFolder( FeatureVersion version ) {
		return getFeatureVersionFolder( folder,
				version.getFeatureAttributes().id,
				version.getFeatureVersionId(),
				version.getFeatureAttributes().type );
	}

	/**
	 * Get the folder used to store the given feature version
	 * @param rootFolder the parent folder under which to find the one we're looking for
	 * @param featureId the feature id of the feature's feature
	 * @param featureVersionId the feature version id of the feature we're looking for
	 * @param featureType the type of the feature we're looking for (which is part of the search pattern of the folder)
	 * @return the folder used for the given feature data
	 */
	public static File getFeatureVersionFolder( File rootFolder, int featureId, int featureVersionId, Feature.Type featureType ) {
		// For example, a feature of type "map" with version 12 and feature 3 gives the folder
		// "map_12_3". The fromDirectory parser depends on this order.
		return new File( rootFolder, featureType.toName() + "_" + featureVersionId + "_" + featureId );
	}

	/**
	 *
	 * Check if the given file should be included in our feature list returned by the iterator.
	 * The criteria currently are:
	 *  - It should be a directory.
	 *  - It should not be named 'cache'.
	 *  - It's filename should have three parts separated by '_', indicating that it is a correctly named feature.
	 * @return true if the file should be skipped, false otherwise.
	 */
	private boolean skipFile( File file ) {
		if ( !file.isDirectory() ) {
			return true;
		}

		if ( "cache".equals( file.getName() ) ) {
			return true;
		}

		if ( file.getName().split( "_" ).length != 3 ) {
			Log.e( "PTV Navigator", "invalid directory name " + file.getName() );
			return true;
		}
		return false;
	}

	@Override
	public Iterator<Feature> iterator() {

		final SparseArray<Feature> features = new SparseArray<Feature>();
		// listFiles returns null if the folder is missing or cannot be read.
		File[] files = folder.listFiles();
		for( File file : files != null ? files : new File[0] ) {
			if (skipFile( file ) ) {
				continue;
			}

			Feature feature = fromDirectory( file );
			if( feature == null || ( filterByType != null && !filterByType.contains( feature.getType() ) ) ) {
				continue;
			}


			//we have to diff this because we may want to list the unfinished downloads to calculate the used diskspace
			if( !includePartiallyDownloaded && partiallyDownloadedFeatureVersionIDs.contains(feature.getAnyFeatureVersion().getFeatureVersionId()) ) {
				continue;
			}

			//maybe we have more than one feature version of the same region -> then just add the existing information
			final Feature element = features.get(feature.getFeatureId());
			if( element!=null ) {
				element.addFeatureVersion(feature.getAnyFeatureVersion());
			} else {
				features.put(feature.getFeatureId(), feature);
			}
		}
		// The iterator walks a snapshot built when iterator() is called, in the SparseArray's
		// ascending key order.
		return new Iterator<Feature>() {
			private int currentIndex = 0;

			@Override
			public boolean hasNext() {
				return features.size() > currentIndex;
			}

			@Override
			public Feature next() {
				if( features.size() > currentIndex ) {
					Feature element = features.valueAt( currentIndex );
					currentIndex++;
					return element;
				} else {
					throw new NoSuchElementException( "No element in FeatureList in class DownloadFolder " );
				}
			}

			@Override
			public void remove() {
				throw new RuntimeException("Remove method not implemented");
			}
		};
	}
}
