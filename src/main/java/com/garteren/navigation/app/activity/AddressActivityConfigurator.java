package com.garteren.navigation.app.activity;

import android.text.InputType;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.SearchKind;
import com.garteren.navigation.segin.models.SearchModelType;

/**
 * Gives the texts, input settings and views of the address screens for each step of the address
 * search (town, street, house number): AddressSearchActivity configures its input field with it,
 * AddressSummaryActivity finds the summary section that shows a step's result.
 */
public final class AddressActivityConfigurator {

	/**
	 * How the search screen looks for one search step, and where the summary shows that step.
	 */
	public static class AddressSearchModelConfig {
		private final int actionBarTitleId;
		private final int inputDefaultId;
		private final int inputType;
		private final int maxLength;
		private final int summarySectionId;

		AddressSearchModelConfig(int actionBarTitleId, int inputDefaultId, int inputType, int maxLength,
				int summarySectionId) {
			this.actionBarTitleId = actionBarTitleId;
			this.inputDefaultId = inputDefaultId;
			this.inputType = inputType;
			this.maxLength = maxLength;
			this.summarySectionId = summarySectionId;
		}

		/** @return string id of the action bar title of the search screen */
		public int getActionBarTitleId() {
			return actionBarTitleId;
		}

		/** @return string id of the hint shown in the empty input field */
		public int getInputDefaultId() {
			return inputDefaultId;
		}

		/** @return the InputType flags of the input field */
		public int getInputType() {
			return inputType;
		}

		/** @return the maximum input length, -1 for no limit */
		public int getMaxLength() {
			return maxLength;
		}

		/** @return view id of the section of the summary screen that shows this step */
		public int getSummarySectionId() {
			return summarySectionId;
		}
	}

	/**
	 * Where the summary screen shows a search result of one kind.
	 */
	public static class AddressSearchResultConfig {
		private final int summaryTextInputId;
		private final int summaryTextInputTitleId;
		private final int summaryTextInputTitleTextId;
		private final int summarySectionId;

		AddressSearchResultConfig(int summaryTextInputId, int summaryTextInputTitleId,
				int summaryTextInputTitleTextId, int summarySectionId) {
			this.summaryTextInputId = summaryTextInputId;
			this.summaryTextInputTitleId = summaryTextInputTitleId;
			this.summaryTextInputTitleTextId = summaryTextInputTitleTextId;
			this.summarySectionId = summarySectionId;
		}

		/** @return view id of the text view that shows the result */
		public int getSummaryTextInputId() {
			return summaryTextInputId;
		}

		/** @return view id of the title above that text view */
		public int getSummaryTextInputTitleId() {
			return summaryTextInputTitleId;
		}

		/** @return string id of that title */
		public int getSummaryTextInputTitleTextId() {
			return summaryTextInputTitleTextId;
		}

		/** @return view id of the section that holds title and text view */
		public int getSummarySectionId() {
			return summarySectionId;
		}
	}

	/**
	 * The three search steps differ only in their strings and summary section. All use
	 * TYPE_CLASS_TEXT with no length limit (-1), so the house number field takes plain text too,
	 * not a number input class.
	 */
	private static final AddressSearchModelConfig TOWN_MODEL = new AddressSearchModelConfig(
			R.string.dlg_address_search_town_title, R.string.dlg_address_search_town_hint,
			InputType.TYPE_CLASS_TEXT, -1, R.id.townSection);

	private static final AddressSearchModelConfig STREET_MODEL = new AddressSearchModelConfig(
			R.string.dlg_address_search_street_title, R.string.dlg_address_search_street_hint,
			InputType.TYPE_CLASS_TEXT, -1, R.id.streetSection);

	private static final AddressSearchModelConfig HNR_MODEL = new AddressSearchModelConfig(
			R.string.dlg_address_search_housenr_title, R.string.dlg_address_search_housenr_hint,
			InputType.TYPE_CLASS_TEXT, -1, R.id.houseNrSection);

	/**
	 * Each result config names the same summary section as the model config of its step (for
	 * example, R.id.townSection in both TOWN_MODEL and TOWN_RESULT). Keep the two in step when
	 * changing either.
	 */
	private static final AddressSearchResultConfig TOWN_RESULT = new AddressSearchResultConfig(
			R.id.townInputTextView, R.id.townInputTitle, R.string.dlg_address_summary_town, R.id.townSection);

	private static final AddressSearchResultConfig STREET_RESULT = new AddressSearchResultConfig(
			R.id.streetInputTextView, R.id.streetInputTitle, R.string.dlg_address_summary_street, R.id.streetSection);

	private static final AddressSearchResultConfig HNR_RESULT = new AddressSearchResultConfig(
			R.id.houseNrInputTextView, R.id.houseNrInputTitle, R.string.dlg_address_summary_housenr, R.id.houseNrSection);

	/**
	 * Never instantiated; only the static lookups are used.
	 */
	private AddressActivityConfigurator() {
	}

	/**
	 * @param type the type of a search model
	 * @return the configuration of that search step, or null for a type that is no search step
	 */
	public static AddressSearchModelConfig getModelConfig(SearchModelType type) {
		// A null type throws NullPointerException from the enum switch. It does not return null.
		switch (type) {
		case TOWN:
			return TOWN_MODEL;
		case STREET:
			return STREET_MODEL;
		case HNR:
			return HNR_MODEL;
		default:
			return null;
		}
	}

	/**
	 * @param kind the kind of a search result
	 * @return where the summary shows a result of that kind, or null for a kind that is no address
	 *         part
	 */
	public static AddressSearchResultConfig getResultConfig(SearchKind kind) {
		// The unsorted and sorted street searches both map to the street section. A null kind
		// throws NullPointerException, as in getModelConfig.
		switch (kind) {
		case SDK_SK_TOWNBYNAME:
			return TOWN_RESULT;
		case SDK_SK_STREETBYNAME:
		case SDK_SK_STREETBYNAME_SORTED:
			return STREET_RESULT;
		case SDK_SK_HOUSENR:
			return HNR_RESULT;
		default:
			return null;
		}
	}
}
