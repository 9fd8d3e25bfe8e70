/*
 * Describes an image volume: its width, height and depth, its subset bounds, its multiframe and
 * subset flags, its names, and a hex-encoded thumbnail. XStream fills the fields from the aliased
 * element names, or the second constructor reads them from a JDOM element. getThumbnailBitmap
 * turns the stored hex text into an Android Bitmap.
 */
package com.jalnetia.resmd.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.jdom.Element;

@XStreamAlias("Volume")
public class ResmdVolume implements Cloneable {

	@XStreamAlias("SubsetEnd")
	private String subsetEnd;
	
	@XStreamAlias("IsMultiframe")
	private boolean isMultiframe;
	
	@XStreamAlias("IsSubset")
	private boolean isSubset;
	
	@XStreamAlias("Depth")
	private int depth;
	
	@XStreamAlias("SubsetStart")
	private String subsetStart;
	
	@XStreamAlias("Thumbnail")
	private String thumbnailString;
	
	@XStreamAlias("SourceVolume")
	private String sourceVolume;
	
	@XStreamAlias("Name")
	private String name;
	
	@XStreamAlias("Ordinal")
	private String volumeOrdinal;
	
	@XStreamAlias("Height")
	private int height;
	
	@XStreamAlias("Width")
	private int width;
	
	public ResmdVolume() {}
	
	/**
	 * A null element leaves every field at its default. Otherwise all eleven child elements must
	 * be present, since JDOM's getChild returns null for a missing one. Depth, Height and Width
	 * must parse as int, or NumberFormatException is thrown. The two flags are true only for the
	 * text true, ignoring case.
	 */
	public ResmdVolume(Element volume) {
		if (volume != null) {
			subsetEnd = volume.getChild("SubsetEnd").getValue();
			subsetStart = volume.getChild("SubsetStart").getValue();
			thumbnailString = volume.getChild("Thumbnail").getValue();
			isMultiframe = Boolean.parseBoolean(volume.getChild("IsMultiframe").getValue());
			isSubset = Boolean.parseBoolean(volume.getChild("IsSubset").getValue());
			depth = Integer.parseInt(volume.getChild("Depth").getValue());
			sourceVolume = volume.getChild("SourceVolume").getValue();
			name = volume.getChild("Name").getValue();
			volumeOrdinal = volume.getChild("Ordinal").getValue();
			height = Integer.parseInt(volume.getChild("Height").getValue());
			width = Integer.parseInt(volume.getChild("Width").getValue());
		}
	}
	
	public String getThumbnailString() {
		return thumbnailString;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnailString = thumbnail;
	}
	
	public String getSubsetEnd() {
		return subsetEnd;
	}

	public int getWidth() {
		return width;
	}
	
	public boolean isMultiframe() {
		return isMultiframe;
	}

	public boolean isSubset() {
		return isSubset;
	}

	public int getDepth() {
		return depth;
	}

	public String getSubsetStart() {
		return subsetStart;
	}

	public String getSourceVolume() {
		return sourceVolume;
	}

	public String getName() {
		return name;
	}

	public String getVolumeOrdinal() {
		return volumeOrdinal;
	}

	public int getHeight() {
		return height;
	}

	public void setSubsetEnd(String subsetEnd) {
		this.subsetEnd = subsetEnd;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setMultiframe(boolean isMultiframe) {
		this.isMultiframe = isMultiframe;
	}

	public void setSubset(boolean isSubset) {
		this.isSubset = isSubset;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setSubsetStart(String subsetStart) {
		this.subsetStart = subsetStart;
	}

	public void setSourceVolume(String sourceVolume) {
		this.sourceVolume = sourceVolume;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVolumeOrdinal(String volumeOrdinal) {
		this.volumeOrdinal = volumeOrdinal;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public Bitmap getThumbnailBitmap() {
		// Needs a thumbnail string of at least two characters; it drops the first two and decodes
		// the rest as hex. BitmapFactory returns null when the bytes are not an image it can
		// decode.
		byte[] thumbnailBytes = hexStringToByteArray(thumbnailString.substring(2)); 
		return BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first: 4a gives 4*16+10 = 74, and ff
	 * gives 255, stored as -1. The input needs an even length, because with an odd length the last
	 * pair reads past the end.
	 */
	public byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	/**
	 * super.clone already copies every field, so the copy shares the same immutable String
	 * objects, and the primitive assignments repeat what it has already done.
	 */
	@Override
	public Object clone() {
		ResmdVolume output = null; 
		try {
			output = (ResmdVolume)super.clone();
			output.isMultiframe = this.isMultiframe;
			output.isSubset = this.isSubset;
			output.depth = this.depth;
			output.height = this.height;
			output.width = this.width;
		} catch (CloneNotSupportedException e) {
	    	// This should never happen
	    }
	    return output;
	}
}
