package com.allefen.remo.db;

import java.util.List;

interface IPowerWallBackground {
	
	/**
	 * isOnlySelfieReq
	 * true - only selfies are to be loaded 
	 * false - all backgrounds are loaded from db
	 * */
	List<PersonalImage> getAllBackgrounds(boolean isOnlySelfieReq);
	
	/**
	 * Returns null when no selfie row has an existing file. May delete rows whose file is missing.
	 */
	PersonalImage getTopBackground();
	boolean addBackground(PersonalImage bgImage);
	boolean updateBackground(PersonalImage bgImage);
	boolean deleteBackground(PersonalImage bgImage);
	long getCount();
	boolean deleteAllBackgrounds();

}
