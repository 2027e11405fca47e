/*
 * Holds sign-up input, either a name, email and password or a Google id token, plus a company
 * name. It builds the account request body from this data and reads the new subdomain and account
 * id back from the response. It moves between Android components as a Parcelable, and the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.fenvirio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import api.request.NetworkHelper;

import org.json.JSONObject;

/**
 * Class representing the data needed for a signup account request,
 * a response from that request and all necessary auth data.
 */
public class SignUpData implements Parcelable {
	/**
	 * Android uses this creator to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SignUpData> CREATOR = new Creator<SignUpData>() {
		@Override
		public SignUpData createFromParcel(Parcel source) {
			return new SignUpData(source);
		}

		@Override
		public SignUpData[] newArray(int size) {
			return new SignUpData[size];
		}
	};
	/**
	 * Stays null until updateFromResponse finds a non-zero id.
	 */
	private Long accountId;
	private String companyName;
	private String email;
	private boolean emailIsReconciled;
	private String firstName;
	private String googleIdToken;
	private String lastName;
	private String password;
	private boolean reconciledPasswordFailed;
	private String subdomain;

	/**
	 * Use this for Google accounts
	 */
	public SignUpData(String googleIdToken, String companyName) {
		// On this path the names, email and password stay null; toJSONRequestBody then sends only
		// the token in the user object.
		this.googleIdToken = googleIdToken;
		this.companyName = companyName;
	}

	public SignUpData(String firstName, String lastName, String companyName, String email, String password) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.companyName = companyName;
		this.email = email;
		this.password = password;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them. An account id that was null before
	 * parceling comes back as 0L, not null.
	 */
	protected SignUpData(Parcel in) {
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.companyName = in.readString();
		this.email = in.readString();
		this.password = in.readString();
		this.subdomain = in.readString();
		this.emailIsReconciled = in.readByte() != 0;
		this.reconciledPasswordFailed = in.readByte() != 0;
		this.accountId = in.readLong();
		this.googleIdToken = in.readString();
	}

	public boolean emailIsReconciled() {
		return emailIsReconciled;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPassword() {
		return password;
	}

	public String getSubdomain() {
		return subdomain;
	}

	public boolean reconciledPasswordFailed() {
		return reconciledPasswordFailed;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmailIsReconciled(boolean emailIsReconciled) {
		this.emailIsReconciled = emailIsReconciled;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setReconciledPasswordFailed(boolean reconciledPasswordFailed) {
		this.reconciledPasswordFailed = reconciledPasswordFailed;
	}

	/**
	 * Create the JSON request body for a signup account API call
	 */
	public JsonObject toJSONRequestBody() {
		// The result has the shape
		// {"user":{...},"company":{...},"format":"json","generate_subdomain":true}. Only a null
		// token selects the password fields.
		JsonObject userData = new JsonObject();
		JsonObject companyData = new JsonObject();
		JsonObject requestBody;
		if (this.googleIdToken == null) {
			userData.addProperty("first_name", firstName);
			userData.addProperty("last_name", lastName);
			userData.addProperty("email", email);
			userData.addProperty("password", password);
		}
		else {
			userData.addProperty("google_id_token", this.googleIdToken);
		}

		companyData.addProperty("name", companyName);
		// The company settings are fixed values. Only the name comes from this object and the
		// referrer from the user agent.
		companyData.addProperty("color_scheme_id", 1);
		companyData.addProperty("timezone", "Eastern Time (US & Canada)");
		companyData.addProperty("currency", "United States Dollars - USD");
		companyData.addProperty("pricing_version", 3);
		companyData.addProperty("trial_type", "mobile_android");
		companyData.addProperty("signup_referrer", NetworkHelper.getUserAgent());
		companyData.addProperty("landing_page", "https://landing.example/Android-direct-signup");

		requestBody = new JsonObject();
		requestBody.add("user", userData);
		requestBody.add("company", companyData);
		requestBody.addProperty("format", "json");
		requestBody.addProperty("generate_subdomain", Boolean.TRUE);

		return requestBody;
	}

	/**
	 * Extract all useful data from the account API call response
	 */
	public void updateFromResponse(JSONObject jsonObject) {
		// optJSONObject returns null when the key is absent, so if there is no company object, the
		// fields are left unchanged. optLong returns 0 and optString returns "" for missing keys.
		JSONObject responseCompany = jsonObject.optJSONObject("company");
		if (responseCompany != null) {
			this.subdomain = responseCompany.optString("subdomain");
			this.accountId = responseCompany.optLong("identity_account_id");

			// sometimes we have a sub-company object that needs to be unpacked
			if (this.accountId == 0) {
				this.accountId = null;
				this.subdomain = null;
				responseCompany = responseCompany.optJSONObject("company");
				if (responseCompany != null) {
					this.subdomain = responseCompany.optString("subdomain");
					this.accountId = responseCompany.optLong("identity_account_id");
				}
			}
		}
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.companyName);
		dest.writeString(this.email);
		dest.writeString(this.password);
		dest.writeString(this.subdomain);
		dest.writeByte(emailIsReconciled ? (byte) 1 : (byte) 0);
		dest.writeByte(reconciledPasswordFailed ? (byte) 1 : (byte) 0);
		// no account id is known before a response was handled
		dest.writeLong(this.accountId != null ? this.accountId : 0L);
		dest.writeString(this.googleIdToken);
	}
}
