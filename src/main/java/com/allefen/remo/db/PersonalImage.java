/*
 * Holds one background image's row values in memory, passed between the database helper and its
 * callers. The database helper fills these objects from table rows and writes them back. Identity
 * is the file path: equality and hashCode use it alone, and the helper stores the path's hash as
 * the row id. copy produces an independent object with the same field values.
 */
package com.allefen.remo.db;

public class PersonalImage {
	private int id;
	private String path;
	/**
	 * -1 means never shown, as written by addBackground; getShowCount relies on that value.
	 */
	private int showCount;
	private int megaPix;
	/**
	 * Stored in the table's blacklist column as 1 for true and 0 for false.
	 */
	private boolean isFaceAlgoDone;
	private int orientation;
	/**
	 * Written as the isselfie column by addBackground; the helper's read methods do not set it, so
	 * loaded objects report false.
	 */
	private boolean selfie;
	private long capturedTime;
	
	public int getId() {
		return id;
	}
	
	public PersonalImage(){
		
	}

	public PersonalImage(int id, String path, int showCount, int megaPix,
			boolean isFaceAlgoDone, int orientation, boolean selfie,long capturedTime) {
		this.id = id;
		this.path = path;
		this.showCount = showCount;
		this.megaPix = megaPix;
		this.isFaceAlgoDone = isFaceAlgoDone;
		this.orientation = orientation;
		this.selfie = selfie;
		this.capturedTime= capturedTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getShowCount() {
		return showCount;
	}

	public void setShowCount(int showCount) {
		this.showCount = showCount;
	}

	public int getMegaPix() {
		return megaPix;
	}

	public void setMegaPix(int megaPix) {
		this.megaPix = megaPix;
	}

	public boolean isFaceAlgoDone() {
		return isFaceAlgoDone;
	}

	public void setFaceAlgoDone(boolean isFaceAlgoDone) {
		this.isFaceAlgoDone = isFaceAlgoDone;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public boolean isSelfie() {
		return selfie;
	}

	public void setSelfie(boolean selfie) {
		this.selfie = selfie;
	}
	
	public long getCapturedTime() {
		return capturedTime;
	}

	public void setCapturedTime(long capturedTime) {
		this.capturedTime = capturedTime;
	}

	@Override
	public boolean equals(Object o) {
		// Two images are equal when their paths are equal. A null path on this side throws
		// NullPointerException.
		if (o instanceof PersonalImage) {
			PersonalImage bgImage = (PersonalImage) o;
			return this.path.equals(bgImage.getPath());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
	
	/**
	 * Copies all eight fields into a new object; the path string is shared, which is harmless
	 * because strings are immutable.
	 */
	public static PersonalImage copy(PersonalImage image) {
		PersonalImage retValue = new PersonalImage();
		retValue.id = image.id;
		retValue.path = image.path;
		retValue.showCount = image.showCount;
		retValue.megaPix = image.megaPix;
		retValue.isFaceAlgoDone = image.isFaceAlgoDone;
		retValue.orientation = image.orientation;
		retValue.selfie = image.selfie;
		retValue.capturedTime = image.capturedTime;
		return retValue;
	}
}
