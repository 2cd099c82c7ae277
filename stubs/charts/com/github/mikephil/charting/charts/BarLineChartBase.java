// Stand-in for MPAndroidChart's BarLineChartBase (MPAndroidChart is served by no registry here): a plain View
// that draws its data's x labels, y labels, grid and limit lines, leaves the series to the subclass, and on a
// tap reports the entry at the tapped x slot to its OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.LimitLine;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
	private static final int Y_LABELS = 5;

	protected T mData;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mDescription = "";
	private String mNoDataText = "";
	private String mUnit = "";
	private boolean mDrawUnitsInChart;
	private boolean mHighlightIndicator;
	private boolean mStartAtZero;
	private boolean mHighlightEnabled = true;
	private boolean mTouchEnabled = true;
	protected boolean mDrawYValues = true;
	private boolean mDrawYLabels = true;
	private boolean mDrawGridBackground = true;
	private boolean mDrawHorizontalGrid = true;
	private boolean mDrawVerticalGrid = true;
	private OnChartValueSelectedListener mListener;
	private Entry mHighlighted;
	private float mYMin, mYMax;

	public BarLineChartBase(Context context) {
		super(context);
		setClickable(true);
	}

	public void setDescription(String desc) { mDescription = desc; }
	public void setNoDataTextDescription(String text) { mNoDataText = text; }
	public void setUnit(String unit) { mUnit = unit; }
	public void setDrawUnitsInChart(boolean draw) { mDrawUnitsInChart = draw; }
	public void setHighlightIndicatorEnabled(boolean enabled) { mHighlightIndicator = enabled; }
	public void setStartAtZero(boolean startAtZero) { mStartAtZero = startAtZero; }
	public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
	public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
	public void setDrawYValues(boolean draw) { mDrawYValues = draw; }
	public void setDrawYLabels(boolean draw) { mDrawYLabels = draw; }
	public void setDrawGridBackground(boolean draw) { mDrawGridBackground = draw; }
	public void setDrawHorizontalGrid(boolean draw) { mDrawHorizontalGrid = draw; }
	public void setDrawVerticalGrid(boolean draw) { mDrawVerticalGrid = draw; }

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		mListener = l;
	}

	public void setData(T data) {
		mData = data;
		invalidate();
	}

	public T getData() {
		return mData;
	}

	/** The stand-in draws at once, with no animation. */
	public void animateX(int durationMillis) {
		invalidate();
	}

	/**
	 * As with animateX here, the duration is ignored and the chart just redraws, while
	 * MPAndroidChart animates over the given time.
	 */
	public void animateY(int durationMillis) {
		invalidate();
	}

	protected RectF getContentRect() {
		return new RectF(50, 30, getWidth() - 40, getHeight() - 30);
	}

	protected float getXPos(int xIndex) {
		RectF r = getContentRect();
		return r.left + (xIndex + 0.5f) * getSlotWidth();
	}

	protected float getSlotWidth() {
		int n = mData == null ? 0 : mData.getXVals().size();
		return n == 0 ? 0 : getContentRect().width() / n;
	}

	protected float getYPos(float val) {
		RectF r = getContentRect();
		return mYMax == mYMin ? r.bottom : r.bottom - (val - mYMin) / (mYMax - mYMin) * r.height();
	}

	private void computeYRange() {
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (DataSet<? extends Entry> set : mData.getDataSets()) {
			for (Entry e : set.getEntries()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		for (LimitLine l : mData.getLimitLines()) {
			min = Math.min(min, l.getLimit());
			max = Math.max(max, l.getLimit());
		}
		if (min > max) {
			min = 0;
			max = 1;
		}
		mYMin = mStartAtZero ? Math.min(0, min) : min;
		mYMax = max + (max - mYMin) * 0.1f;
		if (mYMax == mYMin) {
			mYMax = mYMin + 1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setTextSize(20);
		mPaint.setTextAlign(Paint.Align.CENTER);
		if (mData == null || mData.getEntryCount() == 0) {
			mPaint.setColor(Color.rgb(247, 189, 51));
			canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
			if (mData == null) {
				return;
			}
		}
		computeYRange();
		RectF r = getContentRect();
		if (mDrawGridBackground) {
			mPaint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(r, mPaint);
		}
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(1f);
		canvas.drawLine(r.left, r.bottom, r.right, r.bottom, mPaint);
		for (int i = 0; i <= Y_LABELS; i++) {
			float v = mYMin + (mYMax - mYMin) * i / Y_LABELS;
			float y = getYPos(v);
			if (mDrawHorizontalGrid) {
				canvas.drawLine(r.left, y, r.right, y, mPaint);
			}
			if (mDrawYLabels) {
				mPaint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(String.valueOf(Math.round(v * 10) / 10f), r.left - 4, y, mPaint);
			}
		}
		List<String> xVals = mData.getXVals();
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < xVals.size(); i++) {
			float x = getXPos(i);
			if (mDrawVerticalGrid) {
				canvas.drawLine(x, r.top, x, r.bottom, mPaint);
			}
			canvas.drawText(xVals.get(i), x, r.bottom + 22, mPaint);
		}
		for (LimitLine l : mData.getLimitLines()) {
			mPaint.setColor(l.getLineColor());
			mPaint.setStrokeWidth(l.getLineWidth());
			float y = getYPos(l.getLimit());
			canvas.drawLine(r.left, y, r.right, y, mPaint);
			if (l.isDrawValueEnabled()) {
				mPaint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(String.valueOf(l.getLimit()), r.right, y - 4, mPaint);
			}
		}
		mPaint.setStrokeWidth(1f);
		drawData(canvas);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.LEFT);
		if (mDrawUnitsInChart) {
			canvas.drawText(mUnit, 4, 22, mPaint);
		}
		if (mHighlighted != null && mHighlightIndicator) {
			mPaint.setColor(Color.rgb(255, 187, 115));
			float x = getXPos(mHighlighted.getXIndex());
			canvas.drawLine(x, r.top, x, r.bottom, mPaint);
		}
		mPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(mDescription, getWidth() - 4, getHeight() - 4, mPaint);
	}

	protected abstract void drawData(Canvas canvas);

	/**
	 * Unlike MPAndroidChart, this stub has no drag or pinch zoom. Only a lifted finger (ACTION_UP)
	 * selects: it picks the x slot under the finger, and then the entry in that slot whose y lies
	 * nearest.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchEnabled) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && mHighlightEnabled && mData != null) {
			float slot = getSlotWidth();
			int xIndex = slot == 0 ? -1 : (int) ((event.getX() - getContentRect().left) / slot);
			Entry hit = null;
			int hitSet = -1;
			for (int s = 0; s < mData.getDataSets().size(); s++) {
				for (Entry e : mData.getDataSets().get(s).getEntries()) {
					if (e.getXIndex() == xIndex && (hit == null
							|| Math.abs(getYPos(e.getVal()) - event.getY()) < Math.abs(getYPos(hit.getVal()) - event.getY()))) {
						hit = e;
						hitSet = s;
					}
				}
			}
			mHighlighted = hit;
			invalidate();
			if (mListener != null) {
				if (hit != null) {
					mListener.onValueSelected(hit, hitSet);
				} else {
					mListener.onNothingSelected();
				}
			}
		}
		return true;
	}
}
