package com.garteren.navigation.download;

import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Narrows an ambiguous license list to at most one candidate per license duration. Registered
 * licenses win over unregistered ones, and subscription licenses win over the rest.
 */
public class AmbiguousLicenseListFilter {

	/**
	 * Class for holding a feature-license-combination. (Just a
	 * package.)
	 * 
	 */
	public static class LicenseCandidate {
		public LicenseCandidate( FeatureVersion featureVersion, License license ) {
			this.featureVersion = featureVersion;
			this.license = license;
		}

		public final FeatureVersion featureVersion;
		public final License license;
	}

	/**
	 * Try to find for every license duration the best license
	 * 
	 * @return a possibly shortened license list
	 */
	public List<LicenseCandidate> filterLicenseList( List<LicenseCandidate> licenseCandidateList ) {
		List<LicenseCandidate> registeredLicenses = getRegisteredLicenses( licenseCandidateList );

		//give all registered licenses precedence to the unregistered ones
		if ( !registeredLicenses.isEmpty() ) {
			// This replaces the list only when at least one registered license exists. If none are
			// registered, all candidates stay in play.
			licenseCandidateList = registeredLicenses;
		}
		
		//give all license which are of the type subscription precedence to the other licenses
		List<LicenseCandidate> subscriptionLicenses = getSubscriptionLicenses(licenseCandidateList);
		if(!subscriptionLicenses.isEmpty())
		{
			// The subscription filter runs on the list that is already narrowed, so registration
			// is checked first and subscription second.
			licenseCandidateList = subscriptionLicenses;
		}
		
		// This is keyed by duration. Two candidates with the same duration are reduced to the one
		// the comparison below prefers.
		Map<Integer, LicenseCandidate> licenseMap = new HashMap<>();
		for ( LicenseCandidate license : licenseCandidateList ) {
			Integer licenseDuration = license.license.getDuration();
			if ( licenseMap.containsKey( licenseDuration ) ) {
				LicenseCandidate oldLicense = licenseMap.get( licenseDuration );
				LicenseCandidate newLicense = getPreferedLicenceRespectingMaintenanceContractDateAndSubscriptionLicenses( oldLicense, license );
				license = newLicense;
			}
			licenseMap.put( licenseDuration, license );
		}

		List<LicenseCandidate> filteredList = new ArrayList<>();
		// HashMap order is not defined, so the result order does not follow the input order.
		for ( LicenseCandidate singlePreferredLicense : licenseMap.values() ) {
			filteredList.add( singlePreferredLicense );
		}

		return filteredList;
	}

	/**
	 * @return all licenses marked "registered" in the given list.
	 */
	private List<LicenseCandidate> getRegisteredLicenses( List<LicenseCandidate> licenseCandidateList ) {
		List<LicenseCandidate> registeredLicenses = new ArrayList<>();
		for ( LicenseCandidate license : licenseCandidateList ) {
			if ( license.license.isRegistered() ) {
				registeredLicenses.add( license );
			}
		}
		return registeredLicenses;
	}
	
	/**
	 * @return all licenses marked "subscription license" in the given list.
	 */
	private List<LicenseCandidate> getSubscriptionLicenses(List<LicenseCandidate> licenseCandidateList)
	{
		List<LicenseCandidate> subscriptionLicenses = new ArrayList<>();
		for ( LicenseCandidate license : licenseCandidateList ) {
			if ( license.license.isSubscriptionLicense() ) {
				subscriptionLicenses.add( license );
			}
		}
		return subscriptionLicenses;
	}

	/**
	 * First compare by date of license creation, then by the maintenance contract expiry date (if available).
	 * If the candidates are symmetrical in creation and maintenance date, give precedence to the first one.
	 */
	private LicenseCandidate getPreferedLicenceRespectingMaintenanceContractDateAndSubscriptionLicenses( LicenseCandidate a, LicenseCandidate b ) {
		//Use the date of license creation to decide between the two
		int creationDateComparasion = a.license.getCreationDate().compareTo( b.license.getCreationDate() );
		if( creationDateComparasion != 0 )
		{
			// The later creation date wins. For example, if a was created before b, the comparison
			// is negative and b is returned.
			return creationDateComparasion <= 0 ? b : a ;
		}
		
		Date aMaintenanceDate = a.license.getMaintenanceContractExpiryDate();
		Date bMaintenanceDate = b.license.getMaintenanceContractExpiryDate();
		Date currentDate = new Date();
		// Neither license has a maintenance contract, so give precedence
		// to the first one.
		if ( aMaintenanceDate == null && bMaintenanceDate == null ) {
			return a;

		}
		// a has maintenance, b does not, pick a
		else if ( aMaintenanceDate != null && bMaintenanceDate == null ) {
			return a;
		}
		// b has maintenance, a does not, pick b
		else if ( aMaintenanceDate == null && bMaintenanceDate != null ) {
			return b;
		} else if ( aMaintenanceDate.before( currentDate ) && !bMaintenanceDate.before( currentDate ) ) {
			return b;
		} else if ( bMaintenanceDate.before( currentDate ) && !aMaintenanceDate.before( currentDate ) ) {
			return a;
		} else if ( !aMaintenanceDate.before( bMaintenanceDate ) ) {
			return b;
		} else {
			return a;
		}
	}

}
