package com.garteren.navigation.segin;

/**
 * An entry of the assistant drawer: its shown name, the name of its icon, and the value stored as
 * the active split screen assistant.
 */
public class Assistant {
	/**
	 * All fields are final, so an entry never changes after construction.
	 */
	private final String name;
	private final String icon;
	/**
	 * This can differ from name, so the stored setting should be compared with value and not with
	 * the shown name.
	 */
	private final String value;

	public Assistant(String name, String icon, String value) {
		this.name = name;
		this.icon = icon;
		this.value = value;
	}

	/** The name shown in the drawer. */
	public String getName() {
		return name;
	}

	/** The name of the icon shown beside the name. */
	public String getIcon() {
		return icon;
	}

	/** The value stored under "active_splitscreen_assistant" when this assistant is chosen. */
	public String getValue() {
		return value;
	}
}
