/*
 * Carries a picked color and the three picker positions that produced it, and converts them to and
 * from a comma-separated string and a Parcel. toString and fromString handle the four ints in the
 * fixed order color, wheel, color space, opacity. writeToParcel and the Parcel constructor use
 * that same order.
 */
package com.calrevio.gmailwidget.preference;

import android.os.Parcel;
import android.os.Parcelable;

public class LobsterPickerColor implements Parcelable {
    private static final String DIVIDER = ",";
    private int mResultingColor;
    private int mWheelPosition;
    private int mColorSpacePosition;
    private int mOpacityPosition;

    public int getResultingColor() {
        return mResultingColor;
    }

    public void setResultingColor(int resultingColor) {
        mResultingColor = resultingColor;
    }

    public int getWheelPosition() {
        return mWheelPosition;
    }

    public void setWheelPosition(int wheelPosition) {
        mWheelPosition = wheelPosition;
    }

    public int getColorSpacePosition() {
        return mColorSpacePosition;
    }

    public void setColorSpacePosition(int colorSpacePosition) {
        mColorSpacePosition = colorSpacePosition;
    }

    public int getOpacityPosition() {
        return mOpacityPosition;
    }

    public void setOpacityPosition(int opacityPosition) {
        mOpacityPosition = opacityPosition;
    }

    @Override
    public String toString() {
        return mResultingColor + DIVIDER +
                mWheelPosition + DIVIDER +
                mColorSpacePosition + DIVIDER +
                mOpacityPosition;
    }

    /**
     * Example: "10,1,2,3" yields color 10, wheel 1, color space 2 and opacity 3; a null input
     * throws inside split.
     */
    public static LobsterPickerColor fromString(String str) {
        LobsterPickerColor color = new LobsterPickerColor();
        String[] split = str.split(DIVIDER);
        // Any field count other than four is rejected, including "1,2,3," because String.split
        // drops trailing empty strings and leaves three. A non-numeric field fails later in
        // Integer.parseInt with NumberFormatException.
        if (split.length != 4)
            throw new IllegalArgumentException("Incorrect format for input string: "+str);

        color.setResultingColor(Integer.parseInt(split[0]));
        color.setWheelPosition(Integer.parseInt(split[1]));
        color.setColorSpacePosition(Integer.parseInt(split[2]));
        color.setOpacityPosition(Integer.parseInt(split[3]));

        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four ints in the same order the Parcel constructor reads them; changing one order
     * without the other scrambles restored values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mResultingColor);
        dest.writeInt(this.mWheelPosition);
        dest.writeInt(this.mColorSpacePosition);
        dest.writeInt(this.mOpacityPosition);
    }

    public LobsterPickerColor() {
    }

    protected LobsterPickerColor(Parcel in) {
        this.mResultingColor = in.readInt();
        this.mWheelPosition = in.readInt();
        this.mColorSpacePosition = in.readInt();
        this.mOpacityPosition = in.readInt();
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<LobsterPickerColor> CREATOR = new Parcelable.Creator<LobsterPickerColor>() {
        @Override
        public LobsterPickerColor createFromParcel(Parcel source) {
            return new LobsterPickerColor(source);
        }

        @Override
        public LobsterPickerColor[] newArray(int size) {
            return new LobsterPickerColor[size];
        }
    };
}
