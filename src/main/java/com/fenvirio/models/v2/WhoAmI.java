/*
 * The signed-in user's identity and accounts, grouped by product, parsed from and written to JSON
 * through the shared Gson instance. Account lists can be filtered by their active and hidden
 * flags.
 */
package com.fenvirio.models.v2;

import android.text.TextUtils;

import app.sync.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class WhoAmI  {
	public static class AccountInfo {
		public String name;
		public String status;
		public String until;
	}
	
	public static class Account {
		public Long id;

		public String name;
		public String product;
		public String url;

		public boolean isActive;
		public boolean isHidden;

		public String expirationMessage;

		public AccountInfo info;
	}
	
	public static class ProductAccounts {
		public List<Account> accounts;
		public boolean more;
	}
	
	public static class Accounts {
		public ProductAccounts harvest;
		public ProductAccounts forecast;
	}
	
	private final static String PRODUCT_HARVEST = "harvest";
	private final static String PRODUCT_FORECAST = "forecast";
	
	public Long id;
	public String email;
	public Accounts accounts;
	public String firstName;
	public String lastName;
	
	/**
	 * Null or empty input returns null rather than being parsed.
	 */
	public static WhoAmI fromJson(String data) {
		if (!TextUtils.isEmpty(data)) {
			return ApiClient.getGson().fromJson(data, WhoAmI.class);
		} else {
			return null;
		}
	}
	
	/**
	 * Needs accounts to be non-null; a missing harvest group or list gives an empty list. An
	 * account is dropped if it is inactive and excludeInactive is set, or if it is hidden and
	 * excludeHidden is set.
	 */
	public List<Account> getHarvestAccounts(boolean excludeInactive, boolean excludeHidden) {
		List<Account> accounts = new ArrayList<Account>();
		
		ProductAccounts harvest = this.accounts.harvest;
		if (harvest != null && harvest.accounts != null) {
			for (Account account : harvest.accounts) {
				if (!((!account.isActive && excludeInactive) || (account.isHidden && excludeHidden))) {
					accounts.add(account);
				}
			}
		}
		
		return accounts;
	}
	
	/**
	 * Returns the harvest group's more flag, or false when that group is absent; accounts must be
	 * non-null.
	 */
	public boolean hasUnscopedHarvestAccounts() {
		ProductAccounts harvest = this.accounts.harvest;
		if (harvest != null) {
			return harvest.more;
		} else {
			return false;
		}
	}

	public String toJson() {
		return ApiClient.getGson().toJson(this);
	}

}
