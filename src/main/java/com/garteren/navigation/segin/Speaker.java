/*
 * Holds one voice: its language, the directory and library file name of its lingware, its display
 * name, the engine type it needs, and whether it is in use. Instances sort by name, which is how
 * TreeSets of speakers are ordered.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.segin.SpeakerEngineManager.SpeakerEngineType;

public class Speaker implements Comparable<Speaker> {
	
	private SpeakerEngineType type;
	private Language language;
	private String lingwarePath;
	private String lingwareFileName;
	private String speakerName;
	
	// if this speaker is used
	private boolean isActive;

	public SpeakerEngineType getType() {
		return type;
	}

	public void setType(SpeakerEngineType type) {
		this.type = type;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getLingwareFileName() {
		return lingwareFileName;
	}

	public void setLingwareFilename(String lingwareFilename) {
		this.lingwareFileName = lingwareFilename;
	}

	public String getName() {
		return speakerName;
	}

	public void setSpeakerName(String speakerName) {
		this.speakerName = speakerName;
	}

	public String getLingwarePath() {
		return lingwarePath;
	}

	public void setLingwarePath(String lingwarePath) {
		this.lingwarePath = lingwarePath;
	}

	public Speaker(Language language, String lingwarePath, String lingwareFilename, String speakerName,
			SpeakerEngineType type) {
		this.language = language;
		this.lingwarePath = lingwarePath;
		this.lingwareFileName = lingwareFilename;
		this.speakerName = speakerName;
		this.type = type;
	}

	/**
	 * Orders by speaker name only, so a TreeSet treats two speakers with equal names as duplicates
	 * and keeps only the first one added.
	 */
	@Override
	public int compareTo(Speaker another) {
		return this.getName().compareTo(another.getName());
	}
	
	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean checked) {
		this.isActive = checked;
	}

}
