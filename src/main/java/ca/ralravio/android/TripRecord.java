/*
 * Holds the text, time bounds and reading bounds of one trip, derives a non-negative duration and
 * reading span, and serialises itself through Android's Parcel mechanism. writeToParcel writes the
 * fields in a fixed order and CREATOR reads them back in that same order: five strings, then four
 * longs, then the summary. Any added or reordered field must change in both places.
 */
package ca.ralravio.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Metadata for a recorded trip (title, note, mode, category, subtitle, timestamps, min/max readings, summary).
 * Implements {@link android.os.Parcelable}.
 */
public final class TripRecord implements Parcelable {

	private String title;
	private String note;
	private String mode;
	private String category;
	private String summary;
	private String subtitle;
	private long startTime;
	private long endTime;
	private long minReading;
	private long maxReading;
	

    /**
     * Sets mode to "first" and category and summary to empty strings. Title, note and subtitle
     * stay null.
     */
    public TripRecord() {
		this.startTime = 0l;
		this.endTime = 0l;
		this.minReading = 0l;
		this.maxReading = 0l;
		this.mode = "first";
		this.category = "";
		this.summary = "";
		this.subtitle=null;
	}

    public String getSummary() {
		return summary;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Returns the difference only when end is after start. For example, start 1000 and end 4000
	 * give 3000, while end 900 gives 0.
	 */
	public long getDuration() {
		if( endTime <= startTime ) return 0;
		return endTime-startTime;
	}

	public String getTitle() {
		return title;
	}

	

	public String getCategory() {
		return category;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Uses the same clamp as getDuration but for readings. For example, max 50 and min 20 give 30,
	 * and an inverted or equal pair gives 0.
	 */
	public long getReadingSpan() {
		if( maxReading - minReading <=0 ) return 0;
		return (maxReading-minReading);
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setMinReading(long minReading) {
		this.minReading = minReading;
	}

	public void setMaxReading(long maxReading) {
		this.maxReading = maxReading;
	}

	public String getNote() {
		return note;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getMode() {
		return mode;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	
	public void setCategory(String category) {
		this.category = category;
	}

    // Parcelling part
    public int describeContents() {
        // Zero flags no special contents, such as file descriptors, in the parcel.
        return 0;
    }

    /**
     * Summary goes last, after the four longs, to match the order of reads in createFromParcel.
     * Anything thrown while writing is caught and not rethrown.
     */
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(this.title);
            out.writeString(this.note);
            out.writeString(this.mode);
            out.writeString(this.category);
            out.writeString(this.subtitle);
            out.writeLong(this.startTime);
            out.writeLong(this.endTime);
            out.writeLong(this.minReading);
            out.writeLong(this.maxReading);
            out.writeString(this.summary);
        } catch (Throwable t) {
        }
    }

    /**
     * Starts from the no-argument constructor's defaults, then overwrites every field from the
     * parcel. Mode therefore ends up as whatever string was written, including null.
     */
    public static final Parcelable.Creator<TripRecord> CREATOR = new Parcelable.Creator<TripRecord>() {
            public TripRecord createFromParcel(Parcel in) {
                TripRecord v = new TripRecord();
                v.setTitle(in.readString());
                v.setNote(in.readString());
                v.setMode(in.readString());
                v.setCategory(in.readString());
                v.setSubtitle(in.readString());

                v.setStartTime( in.readLong() );
                v.setEndTime( in.readLong() );
                v.setMinReading( in.readLong() );
                v.setMaxReading( in.readLong() );
                v.setSummary(in.readString());

                return v;
            }

            // Returns an array of null slots for the framework to fill.
            public TripRecord[] newArray(int size) {
                return new TripRecord[size];
            }
        };

}
