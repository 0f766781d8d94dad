/*
 * Finds voice packages on storage and keeps the list of speakers for the engine type chosen in
 * preferences. searchForSpeakers lists subdirectories with a matching name, and getSpeakerFromDir
 * reads each one's speaker.uni file through readFromUni. The resulting Speakers are stored with
 * setSpeakers, and lookups by ISO code and name then run over that stored list. Subclasses
 * implement initEngine, and shutDownEngine shuts down and clears whatever engine speakerEngine
 * holds.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public abstract class SpeakerEngineManager {
	
	/**
	 * Each type carries a numeric id, which is what the constructor reads back from preferences,
	 * plus a label.
	 */
	public enum SpeakerEngineType {
		TTS_ANDROID (0, "tts_android"),	
		TTS_NAVIGATOR (1, "tts_navigator"),
		WAV(2, "wav");
		
		private static Map<Integer, SpeakerEngineType> idToSpeakerEngineTypeMapping;
		private int id;
		private String label;
		
		private SpeakerEngineType(int id, String label) {
			this.id = id;
			this.label = label;
		}

		public int getId() {
			return id;
		}
		
		/**
		 * Builds the id-to-type map on first use; an id with no matching type, such as 3, returns
		 * null.
		 */
		public static SpeakerEngineType getStatus(int i) {
			if(idToSpeakerEngineTypeMapping == null) {
				initMapping();
			}
			return idToSpeakerEngineTypeMapping.get(i);
		}
	 
		private static void initMapping() {
			idToSpeakerEngineTypeMapping = new HashMap<Integer, SpeakerEngineType>();
	        for (SpeakerEngineType s : values()) {
	        	idToSpeakerEngineTypeMapping.put(s.id, s);
	        }
	    }
	}
	
	protected SpeakerEngine speakerEngine;
	protected List<File> searchDirectories = new ArrayList<File>();
	protected ArrayList<Speaker> speakerList = new ArrayList<Speaker>();
	protected SpeakerEngineType speakerEngineType;
	
	/**
	 * Reads the engine id stored under system_speaker_engine, defaulting to TTS_ANDROID's id 0,
	 * and maps it to a type; an unknown stored id leaves the type null.
	 */
	public SpeakerEngineManager() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		int engineType = settings.getInt("system_speaker_engine", SpeakerEngineType.TTS_ANDROID.getId());
		speakerEngineType = SpeakerEngineManager.SpeakerEngineType.getStatus(engineType);
	}

	public SpeakerEngine getEngine() {
		return speakerEngine;
	}
	
	public SpeakerEngineType getEngineType() {
		return speakerEngineType;
	}
	
	public abstract void initEngine(Context context);
	
	public void shutDownEngine() {
		if(this.speakerEngine != null) {
			this.speakerEngine.shutdown();
			this.speakerEngine = null;
		}
	}
	
	/**
	 * Determine the search path for lingware depending on the speaker engine type.
	 */
	static File getLingwareDir(SpeakerEngineType engineType) {
		// WAV and a null type use the ogg directory, and both TTS types use svox, each under the
		// SD card path from Kernel.
		String dirName = "ogg";
		if(engineType == SpeakerEngineType.TTS_ANDROID || engineType == SpeakerEngineType.TTS_NAVIGATOR) {
			dirName = "svox";
		}
		
		return new File(Kernel.getInstance().getSdCardPath(), dirName);
	}

	public ArrayList<Speaker> searchForSpeakers(final File lingwarePath) {
		ArrayList<Speaker> speakers = new ArrayList<Speaker>();
		// Keeps only subdirectories named as two lowercase letters, a hyphen, two uppercase
		// letters, an underscore, four characters, an underscore and then anything, e.g.
		// en-GB_ab12_voice.
		String[] res = lingwarePath.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir + "/" + filename);
				return filename.matches("[a-z]{2}[-][A-Z]{2}_.{4}_.*") && file.isDirectory();
			}
		});
		// File.list returns null when the path cannot be listed as a directory, and an empty list
		// is returned in that case.
		if (res == null) {
			return speakers;
		}
		for (String path : res) {
			Speaker speaker = getSpeakerFromDir(lingwarePath, path);
			if(speaker != null) {
				speakers.add(speaker);
			}
		}
		return speakers;
	}
	
	/**
	 * Collects speakers whose language ISO code equals the argument exactly; the TreeSet keeps
	 * them sorted by name.
	 */
	public TreeSet<Speaker> getSpeakersForIsoCode(String ttsIsoCode2) {
		TreeSet<Speaker> speakers = new TreeSet<Speaker>(); 
		for(Speaker speaker : speakerList) {
			if(speaker.getLanguage().getIsoCode().equals(ttsIsoCode2)) {
				speakers.add(speaker);
			}
		}
    	return speakers;
	}

	/**
	 * analyses a directory to see if there is a speaker with the given name in it
	 * @param dir to search in
	 * @param dirName name of the directory to search for
	 * @return Speaker if a speaker.uni file was found in the directory, otherwise null
	 */
	protected Speaker getSpeakerFromDir(File dir, String dirName) {
		
		Speaker speaker = null;
		
		FilenameFilter fileSortFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.equals("speaker.uni")) {
					return true;
				}
				return false;
			}
		};
		
		File file = new File(dir.getAbsolutePath() + "/" + dirName);
		String[] files = file.list(fileSortFilter);
		
		String lang = getIsoCodeFromPath(dirName);
		
		if(files != null && files.length > 0) {
			// The filter admits only the exact name speaker.uni, so files holds at most that one
			// entry, and each readFromUni call reopens and rescans it.
			String engineName = readFromUni(file, files[0], "Language");
			String speakerName = readFromUni(file, files[0], "SpeakerName");
			String lib1 = readFromUni(file, files[0], "Lib1");
			String lingwarePath = file.getAbsolutePath();
			Language language= new Language(lang, engineName);
			
			// A missing key gives an empty string and a read failure gives null; both make
			// parseInt throw, so typeInt stays 0, which maps to TTS_ANDROID.
			String type = readFromUni(file, files[0], "SpeakerType");
			int typeInt = 0;
			try {
				typeInt = Integer.parseInt(type);
			} catch(Exception e) {}
			
			speaker = new Speaker(language, lingwarePath, lib1, speakerName, SpeakerEngineType.getStatus(typeInt));
		}	
		
		return speaker;
	}
	
	/**
	 * gets the ISO code from Lingware path
	 * @return richtiger ISO Code
	 */
	protected String getIsoCodeFromPath(String path) {
		// The limit of 3 keeps any further underscores in the third part: en-GB_ab12_voice_x
		// splits into en-GB, ab12 and voice_x, and en-GB is returned because it has five
		// characters. A path with fewer than two underscores gives null.
		String[] split = path.split("_", 3);
		String isoCode = null;
		if (split != null && split.length == 3) {
			isoCode = split[0];
		}
		if (isoCode != null && isoCode.length() == 5) {
			return isoCode;
		} else {
			return null;
		}
	}

	private String readFromUni(File file, String uni, String key) {
		String result = "";
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file.getAbsolutePath() + "/" +uni);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-16"));
			String line;  
			while((line = reader.readLine()) != null) {  
				// The value is everything after the first '=' of the first line starting with the
				// key, so SpeakerName=voice1 gives voice1. If no line matches, the empty string is
				// returned; if the file cannot be opened or read, null is returned.
				if(line.startsWith(key)) {
					int index = -1;
					if((index = line.indexOf("=")) > -1) {
						result = line.substring(index+1);
						break;
					}
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * extracts ISO language code from an ISO code
	 */
	protected String getLanguageFromIsoCode(String ttsIsoCode) {
		// Accepts only the form xx-XX, so de-AT gives de; anything else, including null, gives
		// null.
		if(ttsIsoCode == null || !ttsIsoCode.matches("[a-z]{2}[-][A-Z]{2}")) {
			return null;
		}
		return ttsIsoCode.substring(0,2);
	}
	
	/**
	 * If there's any speaker available
	 */
	public boolean hasSpeakers() {
		return speakerList.size() > 0;
	}
	
	/**
	 * Get speaker object by isoCode and name
	 */
	public Speaker getSpeaker(String ttsIsoCode, String speakerName) {
		// Speakers whose names are equal under compareTo collapse into one entry in the TreeSet,
		// so only the first such speaker can be found.
		TreeSet<Speaker> speakers = getSpeakersForIsoCode(ttsIsoCode);
		for(Speaker speaker : speakers) {
			if(speaker.getName().equals(speakerName)) {
				return speaker;
			}
		}
		return null;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller affect later lookups.
	 */
	public ArrayList<Speaker> getAllSpeakers() {
		return speakerList;
	}

	public void setSpeakers(ArrayList<Speaker> speakers) {
		this.speakerList = speakers;
	}
	
	public void clearSpeakerSearchDirectories() {
		searchDirectories.clear();
	}
	
	public void addSpeakerSearchDirectories(File directory) {
		searchDirectories.add(directory);
	}
	
	public void removeSpeakerSearchDirectories(File directory) {
		searchDirectories.remove(directory);
	}
}
