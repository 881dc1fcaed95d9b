/*
 * Carries the outcome of an update through a Parcel: only the HTTP status code, the four SOAP
 * fault strings and the exception's message travel, and the reading constructor rebuilds a bare
 * response, a fault and a plain Exception from them.
 */
package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

/**
 * Outcome of a properties edit, handed back to the list in an activity result: the status of the
 * update call (its HTTP status and SOAP fault) as call.
 */
public class UpdateListItemResult extends SettingsHolder implements Parcelable {

	public UpdateListItemResult() {
	}

	public UpdateListItemResult(Parcel in) {
		// Reads in writeToParcel's order: status, fault flag, the fault's four strings only when
		// the flag is 1, then the message; changing one side alone misreads every field after it.
		int statusCode = in.readInt();
		// no status means no response arrived
		if (statusCode > 0) {
			call.response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, null);
		}
		if (in.readInt() == 1) {
			call.soapFault = new SoapFault();
			call.soapFault.faultCode = in.readString();
			call.soapFault.faultString = in.readString();
			call.soapFault.errorString = in.readString();
			call.soapFault.errorCode = in.readString();
		}
		String error = in.readString();
		if (error != null) {
			call.exception = new Exception(error);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(call.getStatusCode());
		dest.writeInt(call.soapFault != null ? 1 : 0);
		if (call.soapFault != null) {
			dest.writeString(call.soapFault.faultCode);
			dest.writeString(call.soapFault.faultString);
			dest.writeString(call.soapFault.errorString);
			dest.writeString(call.soapFault.errorCode);
		}
		// String.valueOf turns a null message into "null", so an exception without a message still
		// comes back as an Exception; its type and stack trace are not kept.
		dest.writeString(call.exception != null ? String.valueOf(call.exception.getMessage()) : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UpdateListItemResult> CREATOR = new Parcelable.Creator<UpdateListItemResult>() {
		@Override
		public UpdateListItemResult createFromParcel(Parcel in) {
			return new UpdateListItemResult(in);
		}

		@Override
		public UpdateListItemResult[] newArray(int size) {
			return new UpdateListItemResult[size];
		}
	};
}
