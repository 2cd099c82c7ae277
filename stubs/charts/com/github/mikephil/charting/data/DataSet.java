// Stand-in for MPAndroidChart's DataSet (MPAndroidChart is served by no registry here): the entries of one labelled series.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
	private final List<T> mEntries;
	private final String mLabel;
	private int mColor = Color.rgb(140, 234, 255);

	public DataSet(ArrayList<T> entries, String label) {
		mEntries = entries;
		mLabel = label;
	}

	public List<T> getEntries() {
		return mEntries;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
