/*
 * Draws a radar-style chart of Wi-Fi access points, with one horizontal band per channel and one
 * oval per live network, sized by signal level and labelled at its edge. setSettings must run
 * before the first draw, because it sets the channel range and the extra channel mappings that
 * onMeasure and onDraw read. setNetworkInformation and updateWifiState then replace or adjust the
 * list and invalidate. onDraw keeps one BlobItem per network id across frames, lays the blobs out
 * per channel, advances their fade, move and resize animations, and posts another frame while any
 * is still changing. A rolling seed records which blobs appeared in the current frame, so the rest
 * are marked dirty and rebuilt if they show up again.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import org.ixtero.WifiManager.APList.Item;
import org.ixtero.WifiManager.fonts.AppContextProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanRadarView extends View {
	
	private static final boolean PROFILE = false;
	
	/**
	 * Each animation interpolates linearly over its duration in milliseconds, measured from the
	 * start time stored in the blob.
	 */
	private static final int MOVE_DURATION_MS = 1000;
	private static final int RESIZE_DURATION_MS = 1000;
	private static final int FADE_IN_DURATION_MS = 1000;
	
	/**
	 * calculateOvalSize clamps levels to this dBm range and maps it onto scales 2 to 5 in 5 dBm
	 * steps.
	 */
	private static final int OVAL_MIN_LEVEL = -85;
	private static final int OVAL_MAX_LEVEL = -55;
	
	private static final float OVAL_MIN_SCALE = 2;
	private static final float OVAL_LEVEL_STEP = 5;
	private static final float OVAL_MAX_SCALE = 5;
	
	private static final String DBM = "dbm";
	
	private int mMinChannel = 1;
	/**
	 * Channel count is mMaxChannel - mMinChannel + 1, so the default gives 12 bands; setSettings
	 * replaces the upper bound with channelRange24.
	 */
	private int mMaxChannel = 11 + 1;
	
	private int mTextColor;
	private int mTextShadowColor;
	/**
	 * Only the top byte is used as alpha; it is ORed into every palette colour and taken as the
	 * full alpha for fade-in.
	 */
	private int mBlobAlpha;
	private int[] mBlobColors;
	
	/**
	 * Extra channels listed after the 2.4 GHz range; their count adds bands in onMeasure and
	 * onDraw.
	 */
	private ChannelList mChannelMappings;
	
	/**
	 * Keyed by the list item id and kept between frames, so a network keeps its colour and
	 * animation state from one draw to the next.
	 */
	private final android.support.v4.util.LongSparseArray<BlobItem> mItemList;
	private int mUpdateSeed;
	/**
	 * Indexed from 1 to the total channel count, with slot 0 unused; the array is reused and only
	 * grows.
	 */
	private ChannelLine[] mChannelLines;
	private APState mAPState;
	private List<Item> mAPList;
	
	private Paint[] mPaintSolid;
	private Paint[] mPaintCheckered;
	private Paint[] mPaintBright;
	private Paint mPaintChannelText;
	private Paint mPaintNetName;
	private Paint mPaintNetConnected;
	private Paint mPaintNetDbmValue;
	private Paint mPaintNetDbmSuffix;
	private Paint mPaintHorzLines;
	private Paint.FontMetrics mFmChannelText;
	private Paint.FontMetrics mFmNetName;
	private int mDbmSuffixSpacing;
	private int mDbmValueSpacing;
	private Rect mRectNetName;
	private int mNextColorIndex;
	
	private final AdvancedOptions mAdvancedOptions;
	private final SparseArray<String> mChannelLabelCache;
	private final NumberFormat mNumberFormat;
	private AppSettings mSettings;
	
	/**
	 * RGB values only; the alpha comes from mBlobAlpha when the paints are built.
	 */
	private static final int[] gDefaultBlobColors = new int[] {
		0x3366CC, 0x669900, 0xFF9900, 0xCC0000
	};
	
	/**
	 * Per-network drawing state; stateFlags holds the animation bits, plus 0x100 for a blob not
	 * yet placed and BIT_DIRTY for one to rebuild on its next sighting.
	 */
	private static class BlobItem {
		static final int BIT_FADE_IN = 1;
		static final int BIT_POS_CHANGE = 2;
		static final int BIT_DIRTY = 4;
		static final int BIT_SIZE_CHANGE = 8;

		final String ssid;
		final String bssid;
		final String customLabel;
		final String displayName;
		int fillMode;
		int signalLevel;
		int colorIndex;
		int stateFlags;
		/**
		 * For each from/to/cur group, advance moves cur from the from value toward the to value;
		 * animY is the current centre y.
		 */
		float curX, toX, fromX;
		float toY, fromY;	
		float animY;
		float curRadiusX, toRadiusX, fromRadiusX;
		float curRadiusY, toRadiusY, fromRadiusY;
		int fromSlot, toSlot;
		float slotPos;
		long startTime;
		long posStart;
		long moveStart;
		int alpha;
		int labelAlpha;
		int lastSeenSeed;
		float textWidth;
		
		BlobItem(String ssid, String bssid, Paint textPaint, int colorIndex, 
				String customLabel) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.customLabel = customLabel;
			// 0x100 marks a blob that onDraw has not placed yet; the first layout replaces it with
			// BIT_FADE_IN.
			stateFlags = 0x100;
			displayName = this.customLabel != null ? this.customLabel : ssid;
			// Measured once with the network-name paint and later used to place the dBm text after
			// the name.
			textWidth = textPaint.measureText(displayName);
			this.colorIndex = colorIndex;
		}
		
		/**
		 * Returns false only when no flag is set, so the frame on which an animation finishes
		 * still returns true and onDraw schedules one more frame.
		 */
		boolean advance(long now, int maxAlpha) {
			
			if (stateFlags == 0)
				return false;
				
			if ((stateFlags & BIT_FADE_IN) != 0) {
				// Animations still in progress
				if (startTime + FADE_IN_DURATION_MS <= now) {
					// This is the last fade-in frame.
					stateFlags &= ~BIT_FADE_IN;
					alpha = maxAlpha;
					labelAlpha = 0xFF;

				} else {
					// Animation still in progress
					alpha = (int) (maxAlpha * (now - startTime) / FADE_IN_DURATION_MS);
					if (alpha > maxAlpha) alpha = maxAlpha; 
					labelAlpha = (int) (((now - startTime) * 0xFF) / FADE_IN_DURATION_MS);
					if (labelAlpha > 0xFF) labelAlpha = 0xFF;					
				}
			}

			if ((stateFlags & BIT_POS_CHANGE) != 0) {
				// Animations still in progress
				if (posStart + MOVE_DURATION_MS <= now) {
					// This is the last move frame.
					stateFlags &= ~BIT_POS_CHANGE;
					// Snapping from to the target makes the next move start from the final
					// position.
					curX = fromX = toX;
					animY = fromY = toY;
					slotPos = fromSlot = toSlot;

				} else {
					// Animation still in progress
					float scale = (float) (now - posStart) / MOVE_DURATION_MS;
					if (scale >= 1.0f)
						scale = 1.0f;
					// For example, 500 ms into a move from x=100 to x=200 gives scale 0.5 and curX
					// 150.
					curX = fromX + scale * (toX - fromX);
					animY = fromY + scale * (toY - fromY);
					slotPos = fromSlot + scale * (toSlot - fromSlot);
				}
			}
			
			if ((stateFlags & BIT_SIZE_CHANGE) != 0) {
				// Animations still in progress
				if (moveStart + RESIZE_DURATION_MS <= now) {
					// This is the last resize frame.
					stateFlags &= ~BIT_SIZE_CHANGE;
					// Same snapping as the move: the next resize starts from the reached size.
					curRadiusX = fromRadiusX = toRadiusX;
					curRadiusY = fromRadiusY = toRadiusY;

				} else {
					// Animation still in progress
					float scale = (float) (now - moveStart) / RESIZE_DURATION_MS;
					if (scale >= 1.0f)
						scale = 1.0f;
					curRadiusX = fromRadiusX + scale * (toRadiusX - fromRadiusX);
					curRadiusY = fromRadiusY + scale * (toRadiusY - fromRadiusY);
				}
			}			
			
			return true;
		}
		
		void toRect(RectF rect) {
			rect.set(curX - curRadiusX, animY - curRadiusY, curX + curRadiusX, animY + curRadiusY);			
		}
		
		float getLeft() {
			return curX - curRadiusX;
		}
		
		/**
		 * slotPos alternates between +1 and -1 for neighbouring blobs, so the label edge is one
		 * vertical radius below or above the centre; during a slot change it passes through 0.
		 */
		float getTop() {
			return animY + (curRadiusY * slotPos);
		}
	}
		
	private static class ChannelLine {
		final List<BlobItem> items = new ArrayList<BlobItem>();
	}

	/**
	 * Uses the WifiTheme attributes blob alpha, blob color array, text color and text shadow
	 * color.
	 */
	public ScanRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, 
				Attrs.Styleables.WifiTheme);
		mTextColor = a.getColor(R.styleable.WifiTheme_radarTextColor, Color.BLACK);
		mTextShadowColor = a.getColor(R.styleable.WifiTheme_radarTextShadowColor, 0);
		// getColor reads the attribute as a packed colour so that its top byte can serve as alpha;
		// the default gives alpha 0x80.
		mBlobAlpha = a.getColor(R.styleable.WifiTheme_radarBlobAlpha, 0x80000000);
		final int blobColorRes = a.getResourceId(R.styleable.WifiTheme_radarBlobColors, 0);
		a.recycle();
		// In edit mode the resource array is not read and the default palette is used.
		if (blobColorRes != 0 && !isInEditMode())
			mBlobColors = context.getResources().getIntArray(blobColorRes);
		if (mBlobColors == null || mBlobColors.length == 0)
			mBlobColors = gDefaultBlobColors;
		mItemList = new android.support.v4.util.LongSparseArray<BlobItem>();
		mAdvancedOptions = AdvancedOptions.getInstance(context);
		mChannelLabelCache = new SparseArray<String>();
		mNumberFormat = NumberFormat.getNumberInstance();
		mNumberFormat.setGroupingUsed(false);
		// Needs mBlobColors and mBlobAlpha to be set first, because a paint set is built for each
		// palette entry.
		createPaintObjects(context);
		setContentDescription(context.getString(R.string.menu_radar));
	}

    public void setSettings(AppSettings settings) {
        mSettings = settings;
        mMaxChannel = mSettings.channelRange24;
        mChannelMappings = ChannelList.forBand(mSettings.channelRange5);
        // Marks every known blob dirty, so labels and options are resolved again on the next draw.
        resetKnownItems();
        // The channel count may have changed, which changes the height onMeasure asks for.
        setMinimumHeight(0);
        requestLayout();
    }
	
	public void resetNetworkList() {
		resetKnownItems();
	}
	
	public void setNetworkInformation(APState state, APList aps) {
		mAPState = state;
		mAPList = aps.getItemsWithKnown(state, null, mSettings.assumeHiddenLive);
		// Sorted by descending level, so -50 comes before -70 and the strongest network in each
		// channel is laid out first, at the left.
		Collections.sort(mAPList, (lhs, rhs) -> rhs.level - lhs.level);
		
		invalidate();
	}
	
	public void updateWifiState(APState state) {
		// Only when the state is 15 are list items matching the state given its rssi as their
		// level.
		if (mAPList != null && state.state == 15) {
			for (Item srcItem : mAPList) {
				if (state.matchesListItem(srcItem))
					srcItem.level = state.rssi;
			}
		}
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero spec is passed to super unchanged.
		if (heightMeasureSpec != 0) {
			final int w = MeasureSpec.getSize(widthMeasureSpec);
			final int h = MeasureSpec.getSize(heightMeasureSpec);
			
			int cellSize;
			boolean callSuper = false;
			
			final int channelCount = mMaxChannel - mMinChannel + 1;
			// The height is split into channelCount + 1.5 cells; for example, 12 channels and
			// h=1000 give (999)/13.5 = 74.
			cellSize = (int) ((h - 1.0f) / (channelCount + 1.5f));
			
			if (w > h) {
				// View is being laid out horizontally.
				callSuper = true;
				// A wide view sizes its cells from the width instead, so the height grows to fit.
				cellSize = (int) ((w - 1.0f) / (channelCount + 1.5f));
			}
			
			final int additionalChannels = mChannelMappings != null ? mChannelMappings.size() : 0;
			if (additionalChannels != 0) {
				callSuper = true;
				// For example, w=800 and h=600 with 12 channels give cell 59; with 5 extra
				// channels it becomes 47, and the height becomes max(600, 1+47*18.5) = 870.
				cellSize *= 0.8f;
			}
			
			if (callSuper) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.max(h,
						1 + cellSize * (channelCount + additionalChannels + 1.5f)), 
						MeasureSpec.getMode(heightMeasureSpec));
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The seed changes on each frame, so a lastSeenSeed that differs from it means the blob
		// was not seen in this frame.
		mUpdateSeed = (mUpdateSeed + 7) % 0xFFFFF;
		
		final Resources res = getContext().getResources();
		final int leftMargin = res.getDimensionPixelOffset(R.dimen.radar_mode_offset_2_4ghz);

		final long time_now = System.currentTimeMillis();
		
		// Dereferences the mappings set by setSettings.
		final int additionalChannels = mChannelMappings.size();
		final int totalChannels = mMaxChannel - mMinChannel + 1 + additionalChannels;
		int leftX = leftMargin;
		if (additionalChannels != 0)
			leftX = res.getDimensionPixelOffset(R.dimen.radar_mode_offset_5_ghz);
		boolean cont = false;
		
		if (mChannelLines == null || mChannelLines.length < totalChannels + 1) {
			mChannelLines = new ChannelLine[totalChannels + 1];
		} else {
			for (ChannelLine channel : mChannelLines) {
				if (channel != null)
					channel.items.clear();
			}
		}
		final ChannelLine[] channels = mChannelLines;
		
		if (mAPList != null) {
			
			for (Item srcItem : mAPList) {
				if (srcItem.live) {
					// Returns a 1-based band position; items outside 1..totalChannels are not
					// drawn.
					final int chan = ChannelList.positionOf(srcItem.channel, 
							mMinChannel, mMaxChannel, mChannelMappings);
					if (chan > 0 && chan <= totalChannels) {
						final ChannelLine channel;
						if (channels[chan] == null) {
							channel = new ChannelLine();
							channels[chan] = channel;
						} else {
							channel = channels[chan];
						}
						BlobItem blob = mItemList.get(srcItem.id);
						// A dirty blob is rebuilt but keeps its colour index, so the network's
						// colour stays stable; the new blob fades in again and forces another
						// frame.
						if (blob == null || (blob.stateFlags & BlobItem.BIT_DIRTY) != 0) {
							final int colorIndex = blob != null ? blob.colorIndex : nextColorIndex();
							final AdvancedOptions.AdvancedItem resolved = mAdvancedOptions
									.resolveOption(srcItem.ssid, srcItem.bssid);
							final String customLabel = resolved != null
									&& !TextUtils.isEmpty(resolved.description) ? resolved.description
									: null;
							blob = new BlobItem(srcItem.ssid, srcItem.bssid,
									mPaintNetName, colorIndex, customLabel);
							mItemList.put(srcItem.id, blob);
							cont = true;
							
						}
						blob.signalLevel = srcItem.level;
						blob.fillMode = srcItem.security;
						blob.lastSeenSeed = mUpdateSeed;
						channel.items.add(blob);
					}
				}
			}
			
			// Assignment, not OR, drops any running animation bits of a blob absent from this
			// frame; the blob stays in the map.
			for (int i = mItemList.size() - 1; i >= 0; --i) {
				final BlobItem dead = mItemList.valueAt(i);
				if (dead.lastSeenSeed != mUpdateSeed) {
					// Stale item, mark as dirty.
					dead.stateFlags = BlobItem.BIT_DIRTY;
				}
			}
		}
		
		final int w = getWidth();
		final int h = getHeight();
		
		// Ascent is negative, so half of ascent + descent shifts the channel label to sit
		// vertically centred on its line.
		final float text_y_offset = mFmChannelText.ascent + mFmChannelText.descent;
		// Uses the same band split as onMeasure, with the first line at 1.25 bands.
		final float band_height = (h - 1.0f) / (totalChannels + 1.5f);

		float annotation_top = band_height * 1.25f;
		
		for (int chan = 1; chan <= totalChannels; ++chan) {
			canvas.drawLine(leftX, annotation_top, w, annotation_top, mPaintHorzLines);
			
			canvas.drawText(getChannelLabel(ChannelList.channelAt(chan, mMinChannel, mMaxChannel,
					mChannelMappings)), 0.5f, annotation_top - text_y_offset / 2, mPaintChannelText);
			
			final ChannelLine channel = channels[chan];
			if (channel == null) {
				annotation_top += band_height;
				continue;
			}
			
			final PointF tmpSize = new PointF();
			final List<BlobItem> blobs = channel.items;
			// Each next oval starts at 75% of the previous width and sits 5% of its height higher,
			// and the slot sign alternates so labels alternate below and above.
			float curx = leftX + 10;
			float cury = annotation_top;
			int slot = 1;
			
			for (BlobItem blob : blobs) {
				calculateOvalSize(tmpSize, w, band_height, blob.signalLevel);
				final float x = curx + tmpSize.x / 2;
				final float rx = tmpSize.x / 2;
				final float ry = tmpSize.y / 2; 
				// On first placement the blob is put straight at its target and only fades in.
				if (blob.stateFlags == 0x100) {
					// New item to be animated
					blob.fromX = blob.toX = blob.curX = x;
					blob.fromY = blob.toY = cury;
					blob.animY = cury;
					blob.fromSlot = blob.toSlot = slot;
					blob.slotPos = slot;
					blob.toRadiusX = blob.curRadiusX = blob.fromRadiusX = rx;
					blob.toRadiusY = blob.curRadiusY = blob.fromRadiusY = ry;
					blob.stateFlags = BlobItem.BIT_FADE_IN;
					blob.startTime = time_now;
				} else {
					// Item already in animation.
					if (Math.abs(blob.toX - x) >= 0.5f || Math.abs(blob.toY - cury) >= 0.5f
							|| blob.toSlot != slot) {
						blob.toX = x;
						blob.toY = cury;
						blob.toSlot = slot;
						// A running move continues from where the oval is now.
						blob.fromX = blob.curX;
						blob.fromY = blob.animY;
						blob.stateFlags |= BlobItem.BIT_POS_CHANGE;
						blob.posStart = time_now;
					}
					
					if (blob.toRadiusX != rx || blob.toRadiusY != ry) {
						blob.toRadiusX = rx;
						blob.toRadiusY = ry;
						// A running resize continues from the current size.
						blob.fromRadiusX = blob.curRadiusX;
						blob.fromRadiusY = blob.curRadiusY;
						blob.stateFlags |= BlobItem.BIT_SIZE_CHANGE;
						blob.moveStart = time_now;
					}
				}
				curx += tmpSize.x * 0.75f;
				cury -= tmpSize.y * 0.05f;
				slot = -slot;
			}
			
			// next channel
			annotation_top += band_height;
		}
		
		final RectF rect = new RectF();
		// For example, 0x80000000 gives a full alpha of 128.
		final int fullAlpha = (mBlobAlpha >>> 24);
		for (int chan = 1; chan <= totalChannels; ++chan) {
			final ChannelLine channel = channels[chan];
			if (channel == null)
				continue;
			
			for (BlobItem blob : channel.items) {
				// Colour indices grow without bound, so they are wrapped onto the palette here.
				final int colorIndex = blob.colorIndex % mBlobColors.length;
				// Any blob still animating keeps the redraw loop going.
				cont |= blob.advance(time_now, fullAlpha);
				blob.toRect(rect);
				// fillMode 0 uses the checkered fill and any other value a solid fill.
				final Paint paint = blob.fillMode == 0 ? mPaintCheckered[colorIndex]
						: mPaintSolid[colorIndex];
				paint.setAlpha(blob.alpha);
				canvas.drawOval(rect, paint);
				// When the state is 15, an outline at full alpha is added on the oval matching the
				// state's SSID and BSSID.
				if (mAPState.state == 15
						&& mAPState.matchesSsidBssid(blob.ssid, blob.bssid)) {
					final Paint brightp = mPaintBright[colorIndex];
					brightp.setAlpha(255);
					canvas.drawOval(rect, brightp);
				}
			}
		}

		/* Prime the paint objects */
		mPaintNetName.measureText(" ");
		mPaintNetDbmValue.measureText(" ");

		// The matching blob's label is drawn last with the connected paint, so it lies on top; if
		// several match, the earlier ones get the normal paint.
		BlobItem connected = null;
		for (int chan = 1; chan <= totalChannels; ++chan) {
			final ChannelLine channel = channels[chan];
			if (channel == null)
				continue;
			for (BlobItem blob : channel.items) {
				if (mAPState.state == 15
						&& mAPState.matchesSsidBssid(blob.ssid, blob.bssid)) {
					if (connected != null)
						drawNetName(canvas, connected, false);
					connected = blob;
				} else {
					drawNetName(canvas, blob, false);
				}
			}
		}
		if (connected != null) {
			drawNetName(canvas, connected, true);
		}
		
		if (cont) {
			postInvalidate();
		}
	}
	
	/**
	 * Draws the label at the oval's left edge, below or above it depending on the slot. When
	 * radarDbm is set, the signal value and "dbm" follow. The connected paint keeps its own
	 * alpha; other labels fade in with labelAlpha.
	 */
	private void drawNetName(Canvas canvas, BlobItem blob, boolean connected) {
		final Paint p;
		if (connected) {
			p = mPaintNetConnected;
		} else {
			p = mPaintNetName;
			p.setAlpha(blob.labelAlpha);
		}
		final float left = blob.getLeft();
		final float top = blob.getTop();
		p.getTextBounds(blob.displayName, 0, blob.displayName.length(), 
				mRectNetName);

		final float baseline;
		// Below the centre, the baseline sits one descent under the lower edge; above it, the
		// bounds in mRectNetName put the glyph tops one descent above the upper edge.
		if (top > blob.animY)
			baseline = top + mFmNetName.descent;
		else
			baseline = top - mRectNetName.top - mFmNetName.descent;
		
		canvas.drawText(blob.displayName, left, baseline, p);
		
		if (mSettings != null && mSettings.radarDbm) {
			// The value starts one space width after the stored name width.
			float valueLeft = left + (blob.textWidth + mDbmValueSpacing);
			final String dbmValue = mNumberFormat.format(blob.signalLevel);
			canvas.drawText(dbmValue, valueLeft, baseline, mPaintNetDbmValue);
			
			float suffixLeft = valueLeft + (mPaintNetDbmValue.measureText(dbmValue)
					+ mDbmSuffixSpacing);
			canvas.drawText(DBM, suffixLeft, baseline, mPaintNetDbmSuffix);
		}
	}
	
	private void calculateOvalSize(PointF dest, int w, float band_height, int level) {
		final float scale;
		if (level <= OVAL_MIN_LEVEL)
			scale = OVAL_MIN_SCALE;
		else if (level >= OVAL_MAX_LEVEL)
			scale = OVAL_MAX_SCALE;
		else {
			// For example, -70 dBm gives round(15/5)=3, so 3*5*3/30 = 1.5 and scale 3.5; -72 dBm
			// rounds to the same step.
			scale = OVAL_MIN_SCALE + Math.round((level - OVAL_MIN_LEVEL) / OVAL_LEVEL_STEP) * OVAL_LEVEL_STEP
					* (OVAL_MAX_SCALE - OVAL_MIN_SCALE) / (OVAL_MAX_LEVEL - OVAL_MIN_LEVEL);
		}
		
		// The result is a full size: a height of band*scale/2.5 and a width 2.25 times that;
		// onDraw halves both to get radii.
		final float radius_y = band_height * scale / 2.5f;
		dest.set(2.25f * radius_y, radius_y);		
	}

	private void createPaintObjects(Context context) {
		final Resources res = context.getResources();
		final int numColors = mBlobColors.length;
		mPaintSolid = new Paint[numColors];
		mPaintCheckered = new Paint[numColors];
		mPaintBright = new Paint[numColors];

		for (int i = 0; i < numColors; ++i) {
			// Palette RGB combined with the alpha byte of mBlobAlpha.
			final int color = (mBlobColors[i] & 0xFFFFFF) | mBlobAlpha;
			Paint p = new Paint();
			p.setColor(color);
			p.setAntiAlias(true);
			p.setStyle(Style.FILL);
			mPaintSolid[i] = p;

			p = new Paint();
			// A 2x2 bitmap with alternating transparent and coloured pixels, tiled and scaled by
			// 3, gives a checkerboard of 3-pixel squares.
			final Shader shader = new BitmapShader(Bitmap.createBitmap(
					new int[] {
							0, color, color, 0
					}, 2, 2, Bitmap.Config.ARGB_8888), Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			final Matrix matrix = new Matrix();
			matrix.setScale(3, 3);
			shader.setLocalMatrix(matrix);
			p.setShader(shader);
			p.setStyle(Style.FILL);
			mPaintCheckered[i] = p;

			// Raises the alpha byte by 0x20, for example 0x80 to 0xA0; onDraw then sets this
			// paint's alpha to 255 before drawing.
			final int brightColor = (color & 0xFFFFFF) | (mBlobAlpha + 0x20000000);
			p = new Paint();
			p.setColor(brightColor);
			p.setAntiAlias(true);
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(res.getDimension(R.dimen.radar_mode_thick_paint_size));
			mPaintBright[i] = p;
		}
		
		final AppContextProvider acxProvider = AppContextProvider.getInstance(context);

		mPaintChannelText = new Paint();
		// The OR forces text to be opaque whatever alpha the theme colour has.
		mPaintChannelText.setColor(0xFF000000 | mTextColor);
		mPaintChannelText.setTypeface(acxProvider.regularTypeface);
		mPaintChannelText.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_channel));
		mPaintChannelText.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintNetDbmValue = new Paint(mPaintChannelText);
		mPaintNetDbmValue.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_dbm_value));
		mPaintNetDbmSuffix = new Paint(mPaintChannelText);
		mPaintNetDbmSuffix.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_dbm_suffix));
		
		mPaintNetName = new Paint();
		mPaintNetName.setColor(0xFF000000 | mTextColor);
		mPaintNetName.setTypeface(Typeface.DEFAULT);
		mPaintNetName.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_network));
		mPaintNetName.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaintNetConnected = new Paint(mPaintNetName);
		mPaintNetConnected.setTypeface(acxProvider.boldTypeface);
		final int style = acxProvider.boldTypeface.getStyle();
		// Fake bold is used when the bold typeface's style has none of the bits in boldStyleMask.
		if ((acxProvider.boldStyleMask & style) == 0) {
			mPaintNetConnected.setFakeBoldText(true);
		}
		mPaintNetConnected.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_current));

		if (mTextShadowColor != 0) {
			final float radius = res.getDimension(R.dimen.radar_mode_text_shadow_size);
			mPaintNetName.setShadowLayer(radius, 0.0f, 0.0f, mTextShadowColor);
			mPaintNetConnected.setShadowLayer(radius, 0.0f, 0.0f, mTextShadowColor);
		}
		
		// Rounded to the nearest pixel: one name-paint space before the value and half a
		// value-paint space before the suffix.
		mDbmValueSpacing = (int) (mPaintNetName.measureText(" ") + 0.5f);
		mDbmSuffixSpacing = (int) (mPaintNetDbmValue.measureText(" ") / 2.0f + 0.5f);
		
		mFmChannelText = mPaintChannelText.getFontMetrics();
		mFmNetName = mPaintNetName.getFontMetrics();
		mRectNetName = new Rect();
		
		mPaintHorzLines = new Paint();
		mPaintHorzLines.setColor(0x80808080);
	}
	
	/**
	 * Returns increasing indices, wrapping to 0 after passing 65536; callers reduce them modulo
	 * the palette size.
	 */
	private int nextColorIndex() {
		final int index = mNextColorIndex++;
		if (mNextColorIndex > 65536) {
			// Wrap around.
			mNextColorIndex = 0;
		}
		return index;
	}

	private void resetKnownItems() {
		for (int i = mItemList.size() - 1; i >= 0; --i) {
			mItemList.valueAt(i).stateFlags |= BlobItem.BIT_DIRTY;
		}
	}
	
	/**
	 * Caches formatted channel numbers so that a draw reuses the same strings; grouping is off, so
	 * 5180 prints as "5180".
	 */
	private String getChannelLabel(int channel) {
		final String cached = mChannelLabelCache.get(channel);
		if (cached != null)
			return cached;
		final String value = mNumberFormat.format(channel);
		mChannelLabelCache.put(channel, value);
		return value;
	}
}
