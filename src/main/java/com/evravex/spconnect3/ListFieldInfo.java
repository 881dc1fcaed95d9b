/*
 * Holds the schema of one list field so it can cross Android component boundaries as a Parcelable
 * or be written with Java serialization. The Parcel constructor and writeToParcel must read and
 * write the same fields in the same order. Each boolean travels as a single byte, 1 or 0, and any
 * new field needs the same position on both sides. The field-by-field constructor covers every
 * field except hidden, and toString gives a one-line text for logging.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ListFieldInfo - This class encapsulates the metadata for each field (column) in a SharePoint List.
 */
public class ListFieldInfo implements Serializable, Parcelable {

    public String fieldId, name, displayName, type;
    public boolean readonly, required;
    /**
     * Boxed, but writeToParcel unboxes it through writeInt, so it must be non-null when parceling.
     * The field constructor's int parameter always fills it.
     */
    public Integer maxLength;
    public String min, max;
    public boolean percentage;
    /**
     * Unlike maxLength, null is allowed here because the value travels as a Serializable.
     */
    public Integer decimals;
    public String format;
    public String resultType, defaultValue;
    public boolean fillInChoice;
    /**
     * After unparceling this is always a non-null list, since the reader fills a freshly created
     * ArrayList in place.
     */
    public ArrayList<String> choices;
    public String lookupSourceListId, lookupSourceFieldName;
    public String taxTermStoreId, taxTermSetId, taxHiddenFieldName;
    public String lcid;
    public boolean richText;
    // kept from the schema's Hidden attribute by ContentType; the item form leaves hidden fields out
    public boolean hidden;

    /**
     * Reads in exactly writeToParcel's order. A mismatch shifts every later value, for example
     * reading name's string into displayName.
     */
    public ListFieldInfo(Parcel in) {
        fieldId = in.readString();
        name = in.readString();
        displayName = in.readString();
        type = in.readString();
        // Only an exact byte of 1 reads as true, which matches the 1/0 bytes that writeToParcel
        // emits.
        readonly = in.readByte() == 1;
        required = in.readByte() == 1;
        maxLength = in.readInt();
        min = in.readString();
        max = in.readString();
        percentage = in.readByte() == 1;
        // The cast matches the Integer, or null, that writeSerializable stored.
        decimals = (Integer) in.readSerializable();
        format = in.readString();
        resultType = in.readString();
        defaultValue = in.readString();
        fillInChoice = in.readByte() == 1;
        // readStringList appends into the list it is given, so the list has to exist first.
        choices = new ArrayList<>();
        in.readStringList(choices);
        lookupSourceListId = in.readString();
        lookupSourceFieldName = in.readString();
        taxTermStoreId = in.readString();
        taxTermSetId = in.readString();
        taxHiddenFieldName = in.readString();
        lcid = in.readString();
        richText = in.readByte() == 1;
        hidden = in.readByte() == 1;
    }

    /**
     * Android finds this static CREATOR by name when it unparcels a ListFieldInfo.
     */
    public static final android.os.Parcelable.Creator<ListFieldInfo> CREATOR = new DCreator();

    @Override
    public String toString() {
        // Debug text of the parsed attributes; hidden is not included.
        return

                "_ID=" + fieldId +
                        ", _Name = " + name +
                        ", _DisplayName = " + displayName +
                        ", _Type = " + type +
                        ", _Readonly = " + readonly +
                        ", _IsRequired = " + required +
                        ", _MaxLength = " + maxLength +
                        ", _Min = " + min +
                        ", _Max = " + max + "" +
                        "_IsPercentage = " + percentage +
                        ", _Decimals = " + decimals +
                        ", _Format = " + format +
                        ", _ResultType = " + resultType +
                        ", _DefaultVal = " + defaultValue + "" +
                        "_FillInChoice = " + fillInChoice +
                        ", _Choices = " + choices +
                        ", _LookupSourceListID = " + lookupSourceListId +
                        ", _LookupSourceFieldName = " + lookupSourceFieldName +
                        ", _TaxTermStoreId = " + taxTermStoreId +
                        ", _TaxTermSetId = " + taxTermSetId +
                        ", _TaxHiddenFieldName = " + taxHiddenFieldName +
                        ", _LCID = " + lcid +
                        ", _IsRichText = " + richText
                ;
    }

    /**
     * ListFieldInfo - Constructor that sets each attribute.
     */
    public ListFieldInfo(String fieldId, String name, String displayName, String type,
                         boolean readonly, boolean required, int maxLength, String min,
                         String max, boolean percentage, Integer decimals, String format,
                         String resultType, String defaultValue, boolean fillInChoice,
                         ArrayList<String> choices, String lookupSourceListId,
                         String lookupSourceFieldName, String taxTermStoreId,
                         String taxTermSetId, String taxHiddenFieldName, String lcid,
                         boolean richText) {
        // hidden is not a parameter, so a field built here starts with hidden false and has to be
        // set afterwards if the schema marks it hidden.
        this.fieldId = fieldId;
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.readonly = readonly;
        this.required = required;
        this.maxLength = maxLength;
        this.min = min;
        this.max = max;
        this.percentage = percentage;
        this.decimals = decimals;
        this.format = format;
        this.resultType = resultType;
        this.defaultValue = defaultValue;
        this.fillInChoice = fillInChoice;
        this.choices = choices;
        this.lookupSourceListId = lookupSourceListId;
        this.lookupSourceFieldName = lookupSourceFieldName;
        this.taxTermStoreId = taxTermStoreId;
        this.taxTermSetId = taxTermSetId;
        this.taxHiddenFieldName = taxHiddenFieldName;
        this.lcid = lcid;
        this.richText = richText;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fieldId);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(type);
        dest.writeByte((byte) (readonly ? 1 : 0));
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeInt(maxLength);
        dest.writeString(min);
        dest.writeString(max);
        dest.writeByte((byte) (percentage ? 1 : 0));
        // writeSerializable keeps a null decimals null on the read side.
        dest.writeSerializable(decimals);
        dest.writeString(format);
        dest.writeString(resultType);
        dest.writeString(defaultValue);
        dest.writeByte((byte) (fillInChoice ? 1 : 0));
        dest.writeStringList(choices);
        dest.writeString(lookupSourceListId);
        dest.writeString(lookupSourceFieldName);
        dest.writeString(taxTermStoreId);
        dest.writeString(taxTermSetId);
        dest.writeString(taxHiddenFieldName);
        dest.writeString(lcid);
        dest.writeByte((byte) (richText ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
    }
}
